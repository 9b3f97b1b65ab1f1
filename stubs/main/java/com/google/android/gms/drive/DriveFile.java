/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId mDriveId;

    DriveFile(DriveId driveId) {
        mDriveId = driveId;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    /** The held file with this id, or null once deleted. */
    Metadata getMetadata() {
        synchronized (DriveResourceClient.FILES) {
            for (Metadata m : DriveResourceClient.FILES) {
                if (m.getDriveId().equals(mDriveId)) {
                    return m;
                }
            }
        }
        return null;
    }
}
