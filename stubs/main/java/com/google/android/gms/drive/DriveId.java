/*
 * Stand-in for the Google Drive Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members GoogleDrive and DriveUploadFragment call. Chat backup to Drive is not offered to
 * users (SettingsDataManager hides it), so this is a plain local stand-in: files "uploaded" are held
 * in this process only (DriveResourceClient) and can be queried, opened and deleted again.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {
    private final long mId;

    DriveId(long id) {
        mId = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mId);
    }

    @Override
    public String toString() {
        return "DriveId:" + mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readLong());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
