package com.ixrofen;

import android.Manifest;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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

        System.out.println("TMPDEBUG active=" + ChatViewRecyclerViewFragment.isActive() + " sel=" + adapter().getItem(row(id[0])).id);
        tap(row(id[0]));
        System.out.println("TMPDEBUG ft id=" + msg.ft.id + " path=" + msg.ft.path + " st=" + msg.ft.status + " listeners=" + ((RecyclerView) activity.findViewById(R.id.cvfLvChat)).findViewHolderForAdapterPosition(row(id[0])).itemView.findViewById(R.id.cviIvImage).hasOnClickListeners());
        waitFor(() -> msg.ft.path != null && new File(msg.ft.path).length() == data.length, "file downloaded");
        assertArrayEquals(data, Files.readAllBytes(new File(msg.ft.path).toPath()));
        row(id[0]);
    }
}
