package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileTest extends EngineTestBase {

    /** The path of the first transfer of that file the listener was told is complete. */
    private String completed(String fileId) {
        while (true) {
            Object[] status = awaitCall("onFileStatus");
            System.out.println("FS " + Arrays.toString(status));
            if (status[3].equals(fileId) && "Complete".equals(status[5])) return (String) status[4];
        }
    }

    @Test
    public void fileUploadedCanBeDownloadedAgain() throws Exception {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        byte[] data = "JPEG bytes 0123456789".getBytes();
        File file = new File(activity.getCacheDir(), "pic.jpg");
        Files.write(file.toPath(), data);
        StringBuffer id = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendFileToContact(BOB, file.getAbsolutePath(), "", "", id));
        completed(id.toString());
        file.delete();

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.downloadFile(id.toString()));
        String path = completed(id.toString());
        System.out.println("PATH " + path);
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
    }
}
