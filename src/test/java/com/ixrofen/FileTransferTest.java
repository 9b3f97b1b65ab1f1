package com.ixrofen;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a received file downloaded from the chat; a failed upload resent from the chat. */
public class FileTransferTest extends AppTestBase {
    private static final String BOB = "+447700900456";

    private void registerAndOpenChatWithBob(Runnable beforeChat) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        beforeChat.run();
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "chat with Bob");
    }

    private ChatViewRecyclerViewAdapter adapter() {
        return (ChatViewRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.cvfLvChat)).getAdapter();
    }

    /** The position of the chat row with that id, or -1; fails when it is listed more than once. */
    private int row(String id) {
        int found = -1;
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (id.equals(adapter().getItem(i).id)) {
                assertEquals("listed once: " + id, -1, found);
                found = i;
            }
        }
        return found;
    }

    /** Taps the row's picture, as the user taps a file in the chat. */
    private void tap(int position) {
        RecyclerView list = activity.findViewById(R.id.cvfLvChat);
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cviIvImage).performClick();
        idle(300);
    }

    @Test
    public void receivedFileIsListedOnceAndDownloadsOnTap() throws Exception {
        byte[] data = "minutes of the meeting".getBytes("UTF-8");
        String[] id = new String[1];
        registerAndOpenChatWithBob(() -> id[0] = ShadowBriveRaInterface.incomingFile(BOB, "notes.txt", data));
        waitFor(() -> row(id[0]) >= 0, "file row in the chat");
        AppCommon.ChatMsg msg = adapter().getItem(row(id[0]));
        assertEquals(AppCommon.ChatType.FtFile, msg.type);

        idle(600); // the first unread message is highlighted (selected) for half a second
        tap(row(id[0]));
        waitFor(() -> msg.ft.path != null && new File(msg.ft.path).length() == data.length, "file downloaded");
        assertArrayEquals(data, Files.readAllBytes(new File(msg.ft.path).toPath()));
        row(id[0]);
    }

    @Test
    public void failedUploadIsResentFromTheChat() throws Exception {
        registerAndOpenChatWithBob(() -> { });
        File doc = new File(activity.getCacheDir(), "report.txt");
        byte[] data = "quarterly report".getBytes("UTF-8");
        Files.write(doc.toPath(), data);

        // Attachment button, Document, the system picker's file, sent from the preview: the server refuses it.
        ShadowBriveRaInterface.failNextUpload();
        click(R.id.cvfIvAttachment);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment)).performItemClick(null, 4, 4);
        idle(100);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("picked", Uri.fromFile(doc)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle(500);
        shown(ImagePreviewViewPagerFragment.class);
        click(R.id.ipvpfIvSend);
        waitFor(() -> file() != null && file().status == AppCommon.ChatStatus.SendFailed, "upload failed");
        String id = file().id;

        tap(row(id));
        waitFor(() -> file().status == AppCommon.ChatStatus.Sent, "file resent");
        assertEquals(id, file().id);
        assertArrayEquals(data, ShadowBriveRaInterface.storedFile(id));
    }

    /** The one file row of the chat, or null. */
    private AppCommon.ChatMsg file() {
        AppCommon.ChatMsg found = null;
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).type == AppCommon.ChatType.FtFile) {
                assertEquals("one file row", null, found);
                found = adapter().getItem(i);
            }
        }
        return found;
    }
}
