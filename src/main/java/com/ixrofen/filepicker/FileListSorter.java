/*
 * Orders files for the picker: directories always come before plain files, and within the same
 * kind the order follows the chosen FileSortType. Case-insensitive name comparison is the fallback
 * whenever the chosen key does not apply.
 */
package com.ixrofen.filepicker;

import java.io.File;
import java.util.Comparator;

/**
 * This class is used for sorting {@link java.io.File} lists
 */

public class FileListSorter implements Comparator<File> {

    public enum FileSortType{
        Name, LastModified, Size, Type
    }
    private FileSortType mFileSortType;
    
    public FileListSorter(FileSortType filesorttype){
        this.mFileSortType = filesorttype;
    }
    
    @Override
    public int compare(File arg0, File arg1) {
        // The same reference counts as equal before any file-system lookup is made.
        if(arg0 == arg1)
            return 0;
        
        // A directory against a file is decided here whatever the sort type, so a folder named "z"
        // still comes before "a.txt".
        if(arg0.isDirectory() && arg1.isFile())
            return -1;
        else if(arg0.isFile() && arg1.isDirectory())
            return 1;
        
        switch(mFileSortType){
        case Name:
            return arg0.getName().compareToIgnoreCase(arg1.getName());
        case LastModified:
            // Boxed so compareTo puts older timestamps first: 1000 against 2000 gives a negative
            // result.
            Long mod1=arg0.lastModified();
            Long mod2=arg1.lastModified();
            return mod1.compareTo(mod2);
        case Size:
            // Sizes are compared only between two files; two directories fall back to name order.
            if(arg0.isFile() && arg1.isFile()){
              Long len1=arg0.length();
              Long len2=arg1.length();
              return len1.compareTo(len2);
            }else
                return arg0.getName().compareToIgnoreCase(arg1.getName());
        case Type:
            if(arg0.isFile() && arg1.isFile()){
                String ext1=getExtension(arg0.getName());
                String ext2=getExtension(arg1.getName());
                int result = ext1.compareTo(ext2);
                if(result==0){
                    return arg0.getName().compareToIgnoreCase(arg1.getName());                   
                }
                else{
                    return result;
                }
            }else
                return arg0.getName().compareToIgnoreCase(arg1.getName());
        }
        return arg0.getName().compareToIgnoreCase(arg1.getName());
    }
    private static String getExtension(String filename){
        
        // Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1 and the
        // whole name is used, so "README" becomes "readme" and "a.TXT" becomes "txt".
        return filename.substring(filename.lastIndexOf(".")+1).toLowerCase();
    }
}
