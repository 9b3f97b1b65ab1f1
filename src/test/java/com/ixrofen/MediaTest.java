package com.ixrofen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments, media screens and chat tools, from an open chat with a contact. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTestBase {
    private static final String BOB = "+447700900456";
    private static int sTests; // each test registers its own number: the engine's statics outlive a test

    /** Registers Alice, with the permissions granted, and opens her chat with Bob. */
    private void openChatWithBob() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start();
        try { register("44", "77009001" + (10 + sTests++), "Alice"); } catch (Throwable t) { System.out.println("FAILREG " + com.ixrofen.host.PhoneLauncher.fragmentsShown(activity) + " dlg=" + ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); com.ixrofen.host.PhoneLauncher.screenshot(activity, new File("/tmp/media/failreg.png")); throw t; }
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "chat with Bob");
    }

    /** A small JPEG in the app's cache, as a picker hands over. */
    private File jpeg(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Attachment button, the item at position, then the system picker answers with file. */
    private void attach(int position, File file) {
        click(R.id.cvfIvAttachment);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment);
        grid.performItemClick(null, position, position);
        idle(100);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(500);
    }

    private List<AppCommon.ChatMsg> messages(AppCommon.ChatType type) {
        ChatViewRecyclerViewAdapter adapter = (ChatViewRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.cvfLvChat)).getAdapter();
        List<AppCommon.ChatMsg> list = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) list.add(adapter.getItem(i));
        }
        return list;
    }

    /** Taps the menu entry showing text in the latest dialog. */
    private void tapMenu(String text) {
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("menu entry " + text, item);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        idle(300);
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pickedImageIsPreviewedAndSent() throws Exception {
        openChatWithBob();
        File photo = jpeg("photo.jpg");
        byte[] data = Files.readAllBytes(photo.toPath());

        attach(1, photo); // Gallery
        shown(ImagePreviewViewPagerFragment.class);
        click(R.id.ipvpfIvSend);
        waitFor(() -> messages(AppCommon.ChatType.FtImage).size() == 1
                && messages(AppCommon.ChatType.FtImage).get(0).status == AppCommon.ChatStatus.Sent, "image sent");

        shown(ChatViewRecyclerViewFragment.class);
        assertArrayEquals(data, ShadowBriveRaInterface.storedFile(messages(AppCommon.ChatType.FtImage).get(0).id));
    }

    @Test
    public void explore3() throws Exception {
        openChatWithBob();
        String id = ShadowBriveRaInterface.incomingFile(BOB, "beach.jpg", Files.readAllBytes(jpeg("b.jpg").toPath()));
        idle(2000); Thread.sleep(500); idle(1000);
        for (AppCommon.ChatMsg m : messages(AppCommon.ChatType.FtImage)) System.out.println("MSG " + m.id + " " + m.msg + " st=" + m.status + " ft=" + (m.ft == null ? null : m.ft.path));
        com.ixrofen.host.PhoneLauncher.screenshot(activity, new File("/tmp/media/incoming.png"));
        RecyclerView rv = activity.findViewById(R.id.cvfLvChat);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && ((ChatViewRecyclerViewAdapter) rv.getAdapter()).getItem(i).type == AppCommon.ChatType.FtImage) h.itemView.findViewById(R.id.cviIvImage).performClick();
        }
        idle(2000); Thread.sleep(500); idle(1000);
        System.out.println("SHOWN " + com.ixrofen.host.PhoneLauncher.fragmentsShown(activity));
        for (AppCommon.ChatMsg m : messages(AppCommon.ChatType.FtImage)) System.out.println("MSG " + m.id + " " + m.msg + " st=" + m.status + " ft=" + (m.ft == null ? null : m.ft.path));
        com.ixrofen.host.PhoneLauncher.screenshot(activity, new File("/tmp/media/incoming2.png"));
        if (visible(MediaViewerFragment.class) != null) activity.onBackPressed();
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        idle(300);
        com.ixrofen.host.PhoneLauncher.screenshot(activity, new File("/tmp/media/menu.png"));
        MediaTest.shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "menu");
        tapMenu("Clear chat");
        MediaTest.shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "clear");
    }

    static void shot(android.view.View root, String name) throws Exception {
        idle(100);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/media/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
