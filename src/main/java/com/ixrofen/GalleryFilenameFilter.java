/*
 * Accepts file names that end with any of the given extensions, ignoring case.
 */
package com.ixrofen;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

class GalleryFilenameFilter implements FilenameFilter {
    private List<String> mExts = new ArrayList<>();

    public GalleryFilenameFilter(final String[] exts)
    {
        for (String ext: exts) {
            mExts.add(ext.toLowerCase());
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        for (String ext: mExts) {
            // A plain suffix match: with "jpg", both "a.jpg" and "ajpg" match; with ".jpg", only
            // the first does.
            if (name.toLowerCase().endsWith(ext)) {
                return true;
            }
        }

        return false;
    }
}
