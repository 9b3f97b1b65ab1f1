package com.ixrofen.filepicker;

/**
 * A row of the thumbnail cache's path table (SQLiteHandler): the cache key of one image, its
 * folder row and the image's last-modified time.
 */
public class CachePathObject {
    private int mId;
    private String mPathName;
    private long mLastMod;
    private int mParentId;

    public CachePathObject() {
    }

    public CachePathObject(String pathName, long lastMod) {
        mPathName = pathName;
        mLastMod = lastMod;
    }

    public CachePathObject(int id, String pathName, int parentId) {
        mId = id;
        mPathName = pathName;
        mParentId = parentId;
    }

    public int getID() {
        return mId;
    }

    public void setID(int id) {
        mId = id;
    }

    public String getPathName() {
        return mPathName;
    }

    public void setPathName(String pathName) {
        mPathName = pathName;
    }

    public long getLastMod() {
        return mLastMod;
    }

    public void setLastMod(long lastMod) {
        mLastMod = lastMod;
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int parentId) {
        mParentId = parentId;
    }
}
