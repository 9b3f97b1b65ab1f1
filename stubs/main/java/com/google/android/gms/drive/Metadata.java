/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

import java.util.concurrent.atomic.AtomicLong;

public class Metadata {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final DriveId mDriveId = new DriveId(NEXT_ID.getAndIncrement());
    private final MetadataChangeSet mChangeSet;
    private final byte[] mBytes;

    Metadata(MetadataChangeSet changeSet, byte[] bytes) {
        mChangeSet = changeSet;
        mBytes = bytes;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public String getTitle() {
        return mChangeSet.getTitle();
    }

    public String getMimeType() {
        return mChangeSet.getMimeType();
    }

    public boolean isStarred() {
        return mChangeSet.isStarred();
    }

    byte[] getBytes() {
        return mBytes;
    }
}
