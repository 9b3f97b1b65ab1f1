/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Filter;

public final class OpenFileActivityOptions {
    private final Filter mFilter;
    private final String mTitle;

    private OpenFileActivityOptions(Filter filter, String title) {
        mFilter = filter;
        mTitle = title;
    }

    public Filter getSelectionFilter() {
        return mFilter;
    }

    public String getActivityTitle() {
        return mTitle;
    }

    public static class Builder {
        private Filter mFilter;
        private String mTitle;

        public Builder setSelectionFilter(Filter filter) {
            mFilter = filter;
            return this;
        }

        public Builder setActivityTitle(String title) {
            mTitle = title;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(mFilter, mTitle);
        }
    }
}
