package com.ixrofen.filepicker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists folders and the files whose names end with one of the given extensions (".jpg" form),
 * ignoring case. Folders stay listed so the user can still browse into them while a filter is on.
 */
public class ExtensionFilenameFilter implements FilenameFilter {
    private final List<String> mExtensions = new ArrayList<>();

    public ExtensionFilenameFilter(String[] extensions) {
        if (extensions != null) {
            for (String ext : extensions) {
                mExtensions.add(ext.toLowerCase());
            }
        }
    }

    @Override
    public boolean accept(File dir, String name) {
        if (new File(dir, name).isDirectory()) {
            return true;
        }
        String lower = name.toLowerCase();
        for (String ext : mExtensions) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
