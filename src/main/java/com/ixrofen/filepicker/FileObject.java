/*
 * Mutable holder that pairs one File with the display data the picker adapters bind to a row or
 * cell: info and modified-time text, MIME category, icon resource id, an image flag and a
 * selection flag. Every field is set by the constructor and can be replaced later by its setter,
 * so adapters read whatever was stored last.
 */
package com.ixrofen.filepicker;

import java.io.File;

public class FileObject {

    private boolean mIsSelected, mIsImage;
    private File mFile;
    /**
     * Drawable resource id that the adapters set as the icon before any thumbnail is requested; 0
     * until set.
     */
    private int mImageRes = 0;
    private String mFileInfo,mFileModified;
    private FilePickerUtil.FileMimeType mFileMimeType;
/*
 * FileObject class is used to wrap the required
 * parameters which are accessed while working with 
 * FilePicker
 */
    public FileObject(File file, String fileinfo , String filemodified, FilePickerUtil.FileMimeType filemimetype, int imageRes,boolean isimage,boolean isSelect){
        this.mFile = file;
        this.mFileInfo = fileinfo;
        this.mFileModified = filemodified;
        this.mFileMimeType = filemimetype;
        this.mImageRes = imageRes;
        this.mIsImage = isimage;
        this.mIsSelected=isSelect;
    }
    public void setFilePath(File file){
        this.mFile = file;
    }
    public void setFileInfo(String fileinfo){      
        this.mFileInfo = fileinfo;
    }
    public void setFileModified(String filemodified){
        this.mFileModified = filemodified;
    }
    /**
     * The list adapter writes this flag when a check box changes and reads it back to restore the
     * check state on recycled rows.
     */
    public void setFileSelected(boolean isSelect){
        this.mIsSelected=isSelect;
    }
    public void setFileMimeType(FilePickerUtil.FileMimeType filemimetype){
        this.mFileMimeType = filemimetype;
    }
    public void setIsImage(boolean isimage){
        this.mIsImage = isimage;
    }
    public boolean getIsImage(){
        return mIsImage;
    }
    public FilePickerUtil.FileMimeType getFileMimeType(){
        return mFileMimeType;
    }
    public File getFilePath(){
        return this.mFile;
    }
    public String getFileInfo(){
        return mFileInfo;
    }
    public String getFileModifield(){
        return mFileModified;
    }
    public boolean getFileSelected(){
        return this.mIsSelected;
    }
    public void setImageRes(int imgRes){
        this.mImageRes = imgRes;
    }
    public int getImageRes(){
        return mImageRes;
    }
    @Override
    public String toString(){
        // Returns an empty string rather than a path, so a widget that displays the object through
        // toString shows nothing.
        return "";
    }
}
