/*
 * Keeps a fixed catalogue of GIF stickers in a shared static list, built once when the class loads
 * from seven asset file names. Each entry points at a copy and a thumbnail in the temp directory
 * when both already exist; otherwise both paths are null, left for StickerKeyboard to fill in. A
 * sticker travels as text: getSendMsg puts PREFIX_MSG before a Base64-encoded resource id, and get
 * strips the prefix, decodes, strips "res_id:" and looks up the file name.
 */
package com.ixrofen.scribble;

import com.ixrofen.MainActivity;
import com.ixrofen.apputils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class Sticker {
    /**
     * Public and mutable; StickerKeyboard's background task rewrites filePath and thumbPath on
     * these same objects after it copies the files.
     */
    public static List<Sticker> ITEMS = new ArrayList<>();

    private static final String TAG = "Sticker";
    /**
     * Evaluated once at class load, so MainActivity.getAppName must already give its final value
     * by then.
     */
    private static final String PREFIX_MSG = "[" + MainActivity.getAppName(1) + "_app_stickers]";
    private static final String PREFIX_RES_ID = "res_id:";

    public String  fileName;
    public String  title;
    public String  filePath;
    public String  thumbPath;
    public boolean isGif;
    public String resId;

    static {
        List<String> mItems = new ArrayList<>();
        mItems.add("b0212.gif");
        mItems.add("b0213.gif");
        mItems.add("b0216.gif");
        mItems.add("b0225.gif");
        mItems.add("b0231.gif");
        mItems.add("b0252.gif");
        mItems.add("b0259.gif");

        for (int i = 0; i < mItems.size(); i++) {
            String filePath = com.ixrofen.apputils.FileUtils.getTempDir() + mItems.get(i),
                    thumbPath = com.ixrofen.apputils.FileUtils.getTempDir() + "thumb_" + mItems.get(i);
            // A sticker counts as ready only when both the full file and its "thumb_" copy are
            // valid.
            if(com.ixrofen.apputils.FileUtils.isValidFile(filePath) && com.ixrofen.apputils.FileUtils.isValidFile(thumbPath)){
                Sticker mSticker = new Sticker(mItems.get(i), TAG, PREFIX_RES_ID + mItems.get(i), filePath, thumbPath);
                ITEMS.add(mSticker);
            }else{
                Sticker mSticker = new Sticker(mItems.get(i), TAG, PREFIX_RES_ID + mItems.get(i), null, null);
                ITEMS.add(mSticker);
            }
        }
    }
  
    public Sticker(String fileName, String title, String resId, String filePath, String thumbPath) {
        this.fileName = fileName;
        // Compared in lower case, so "B0212.GIF" also counts as a GIF.
        this.isGif    = fileName.toLowerCase().endsWith(".gif");
        this.title    = title;
        this.filePath = filePath;
        this.thumbPath = thumbPath;
        this.resId = resId;
    }

    public static Sticker getByFilename(String fileName){
        for (int i = 0; i < ITEMS.size(); i++) {
            Sticker mSticker = ITEMS.get(i);
            if (mSticker.fileName.equals(fileName)) {
                return mSticker;
            }
        }

        // An unknown name falls back to the first sticker; null comes back only when the list is
        // empty.
        if(ITEMS.size() != 0) {
            return ITEMS.get(0);
        }
        return null;
    }

    public static boolean isStickerMsg(String text){
        return (text != null && text.startsWith(PREFIX_MSG));
    }


    public static Sticker get(String text){
        boolean isError = false;
        try {
            if (text != null && text.startsWith(PREFIX_MSG)) {
                // Set before decoding, so any exception after the prefix matched yields the first
                // sticker rather than null.
                isError = true;
                text = text.replace(PREFIX_MSG, "");
                text = AppUtils.base64Decode(text);
                // For example, "res_id:b0212.gif" decodes and becomes "b0212.gif"; replace removes
                // every occurrence, not just a leading one.
                text = text.replace(PREFIX_RES_ID, "");
                return getByFilename(text);
            }
        }catch (Exception e){
            if(isError){
                return ITEMS.get(0);
            }
        }
        return null;
    }
    public String getSendMsg(){
        String encodedMsg = AppUtils.base64Encode(resId, true);
        return PREFIX_MSG + encodedMsg;
    }
}
