/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive.query;

public final class Filters {
    private Filters() {
    }

    public static Filter not(Filter filter) {
        return m -> !filter.matches(m);
    }

    public static Filter eq(SearchableField field, String value) {
        return m -> value.equals(field.valueOf(m));
    }

    public static Filter contains(SearchableField field, String value) {
        return m -> field.valueOf(m) != null && field.valueOf(m).contains(value);
    }

    /** Every file here was created by this app, so none is shared with it. */
    public static Filter sharedWithMe() {
        return m -> false;
    }
}
