package com.ixrofen.filepicker;

/**
 * A row of the thumbnail cache's parent table (SQLiteHandler): a folder known by its name and
 * last-modified time.
 */
public class CacheParentObject {
    private int mId;
    private String mParentName;
    private long mParentLastMod;

    public CacheParentObject() {
    }

    public CacheParentObject(String parentName, long parentLastMod) {
        mParentName = parentName;
        mParentLastMod = parentLastMod;
    }

    public void setID(int id) {
        mId = id;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public long getParentLastMod() {
        return mParentLastMod;
    }

    public void setParentLastMod(long parentLastMod) {
        mParentLastMod = parentLastMod;
    }
}
