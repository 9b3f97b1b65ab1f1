/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

public final class MetadataChangeSet {
    private final String mTitle;
    private final String mMimeType;
    private final boolean mStarred;

    private MetadataChangeSet(Builder b) {
        mTitle = b.mTitle;
        mMimeType = b.mMimeType;
        mStarred = b.mStarred;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public boolean isStarred() {
        return mStarred;
    }

    public static class Builder {
        private String mTitle;
        private String mMimeType;
        private boolean mStarred;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Builder setStarred(boolean starred) {
            mStarred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
