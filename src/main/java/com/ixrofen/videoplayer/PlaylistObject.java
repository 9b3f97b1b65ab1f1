package com.ixrofen.videoplayer;

/**
 * One entry of a media player's play list: the file and the details shown for it.
 */
public class PlaylistObject {
    private final String mPath;
    private final String mTitle;
    private final String mExtension;
    private final String mReadableSize;
    private final long mLastModified;
    private final String mDate;

    public PlaylistObject(String path, String title, String extension, String readableSize, long lastModified, String date) {
        mPath = path;
        mTitle = title;
        mExtension = extension;
        mReadableSize = readableSize;
        mLastModified = lastModified;
        mDate = date;
    }

    public String getPath() {
        return mPath;
    }
}
