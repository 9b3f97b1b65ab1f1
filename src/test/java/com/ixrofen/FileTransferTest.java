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

/** A received file downloaded from the chat; a failed upload resent from the chat. */
public class FileTransferTest extends AppTestBase {
    private static final String BOB = "+447700900456";

    private ChatViewRecyclerViewAdapter adapter() {
        return (ChatViewRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.cvfLvChat)).getAdapter();
    }

    /** The one file row of the chat sent (self) or received, or null. */
    private AppCommon.ChatMsg file(boolean self) {
        AppCommon.ChatMsg found = null;
        for (int i = 0; i < adapter().getItemCount(); i++) {
            AppCommon.ChatMsg msg = adapter().getItem(i);
            if (msg.type == AppCommon.ChatType.FtFile && msg.isSelf == self) {
                assertEquals("listed once", null, found);
                found = msg;
            }
        }
        return found;
    }

    /** Taps the row's picture, as the user taps a file in the chat. */
    private void tap(AppCommon.ChatMsg msg) {
        idle(600); // the first unread message is highlighted (selected) for half a second
        RecyclerView list = activity.findViewById(R.id.cvfLvChat);
        int position = 0;
        while (adapter().getItem(position) != msg) position++;
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cviIvImage).performClick();
        idle(300);
    }

    @Test
    public void receivedFileDownloadsOnTapAndFailedUploadIsResent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");

        // Bob sends a file; it is listed once in the chat and downloaded when tapped.
        byte[] received = "minutes of the meeting".getBytes("UTF-8");
        String id = ShadowBriveRaInterface.incomingFile(BOB, "notes.txt", received);
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && file(false) != null, "file row in the chat");
        assertEquals(id, file(false).id);
        tap(file(false));
        waitFor(() -> new File(file(false).ft.path).length() == received.length, "file downloaded");
        assertArrayEquals(received, Files.readAllBytes(new File(file(false).ft.path).toPath()));

        // Attachment button, Document, the system picker's file, sent from the preview: the server refuses it.
        File doc = new File(activity.getCacheDir(), "report.txt");
        byte[] sent = "quarterly report".getBytes("UTF-8");
        Files.write(doc.toPath(), sent);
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
        waitFor(() -> file(true) != null && file(true).status == AppCommon.ChatStatus.SendFailed, "upload failed");

        // A tap on the failed file resends it under the same id, and the server then holds it.
        String sentId = file(true).id;
        tap(file(true));
        waitFor(() -> file(true).status == AppCommon.ChatStatus.Sent, "file resent");
        assertEquals(sentId, file(true).id);
        assertArrayEquals(sent, ShadowBriveRaInterface.storedFile(sentId));
    }
}
