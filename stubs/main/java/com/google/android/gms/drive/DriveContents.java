/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final byte[] mRead;
    private final ByteArrayOutputStream mWrite = new ByteArrayOutputStream();

    DriveContents(byte[] read) {
        mRead = read;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mRead);
    }

    public OutputStream getOutputStream() {
        return mWrite;
    }

    byte[] getBytes() {
        return mWrite.toByteArray();
    }
}
