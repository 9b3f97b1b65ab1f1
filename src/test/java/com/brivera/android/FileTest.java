/*
 * Checks that a file sent to a contact can be fetched again byte for byte. Sending refuses a path
 * with no file behind it and succeeds once the bytes are written. The test waits for the
 * transfer's Complete status and the sent-message callback, then deletes the local copy. It then
 * downloads by the same id and compares the original bytes with those read from the path that the
 * next Complete status reports.
 */
package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class FileTest extends EngineTestBase {

    /** The path of the file in the first transfer of it the listener is told is complete. */
    private String completed(String fileId) {
        // Discards status callbacks for other ids or other stages; in the one that matches, index
        // 4 holds the path that is returned.
        while (true) {
            Object[] status = awaitCall("onFileStatus");
            if (status[3].equals(fileId) && "Complete".equals(status[5])) return (String) status[4];
        }
    }

    @Test
    public void fileUploadedCanBeDownloadedAgain() throws Exception {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        File file = new File(activity.getCacheDir(), "pic.jpg");
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, moca.sendFileToContact(BOB, file.getAbsolutePath(), "", "", new StringBuffer()));
        byte[] data = "JPEG bytes 0123456789".getBytes();
        Files.write(file.toPath(), data);
        StringBuffer id = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendFileToContact(BOB, file.getAbsolutePath(), "", "", id));
        completed(id.toString());
        assertArrayEquals(new Object[]{"onSentIM", BOB, id.toString(), "success"}, awaitCall("onSentIM"));
        file.delete();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.downloadFile(id.toString()));
        assertArrayEquals(data, Files.readAllBytes(new File(completed(id.toString())).toPath()));
    }
}
