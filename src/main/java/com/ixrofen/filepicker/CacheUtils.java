package com.ixrofen.filepicker;

import android.app.Activity;

import java.io.File;

/**
 * Clears the file picker's thumbnail cache: the PNG files under
 * <external files dir>/tempCache and the cache database rows that index them.
 */
public class CacheUtils {
    private final Activity mActivity;

    public CacheUtils(Activity activity) {
        mActivity = activity;
    }

    public void clearCacheFolder() {
        File dir = new File(mActivity.getExternalFilesDir(null), BitmapLoadingProcess.CACHE_DIR);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        SQLiteHandler handler = new SQLiteHandler(mActivity);
        handler.clearPathTable();
        handler.clearParentTable();
        handler.SQLClose();
    }
}
