/*
 * Drives a sticker picker panel. init finds the grid inside the given layout, colours it and
 * starts a background task. That task copies each sticker that lacks files from the "stickers/"
 * assets into the temp directory and writes a JPEG thumbnail. On the UI thread it then installs an
 * ImageAdapter, which shows those thumbnails or grey squares. Tapping a cell passes the sticker's
 * encoded message to the listener; init must run before setSize, setVisible or
 * onConfigurationChanged.
 */
package com.ixrofen.scribble;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrofen.MainActivity;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.ScreenInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class StickerKeyboard {
    private static final String TAG = "StickerKeyboard";
    private RelativeLayout mParentView;
    private OnStickerKeyboardListener mListener;
    private GridView mGridView = null;
    private ImageAdapter mImageAdapter = null;
    /**
     * Static and shared with the static GIF helpers; it is taken from MainActivity on first need
     * or set by each new ImageAdapter.
     */
    private static AssetManager mAssetManager;
    /**
     * Kept so prepareData does not start a second copy pass while one is still running.
     */
    private DownloadStickerAsyncTask mDownloadStickerAsyncTask = null;

    public interface OnStickerKeyboardListener{
        /**
         * called when user picks a sticker to send.
         * @param isSticker whether the content is a sticker
         * @param text the message to send
         * @param mSticker the Sticker selected
         */
        boolean onStickerKeyboardSend(boolean isSticker, String text, Sticker mSticker);
        void onStickerKeyboardClose();
    }

    public void init(Context context, RelativeLayout parentView){

        mParentView = parentView;

        GifImageView gifImageView = new GifImageView(context);

        // The parent layout must contain a GridView with this id, or the next line fails.
        mGridView = (GridView) mParentView.findViewById(com.ixrofen.R.id.cvfGvStickers);
        mGridView.setBackgroundColor(MainActivity.getColorAppBg());

        mParentView.setBackgroundColor(MainActivity.getColorAppBg());

        // The grid has no adapter until the task finishes, so until then it shows nothing and no
        // item can be clicked, which keeps mImageAdapter non-null in the click handler.
        prepareData();

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(mListener != null){
                    Sticker mSticker = mImageAdapter.getItem(position);
                    String textToSend = mSticker.getSendMsg();
                    mListener.onStickerKeyboardSend(true, textToSend, mSticker);
                }
            }
        });
    }



    private void prepareData(){
        // A new task starts only if there is none yet or the last one has finished; onPostExecute
        // clears isRunning.
        if(mDownloadStickerAsyncTask == null || !mDownloadStickerAsyncTask.isRunning){
            mDownloadStickerAsyncTask = new DownloadStickerAsyncTask();
            mDownloadStickerAsyncTask.execute();
        }
    }

    public class DownloadStickerAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean isRunning = true;

        private DownloadStickerAsyncTask() {}

        protected Void doInBackground(Void... msgs) {
            // An exception ends the loop early, so later stickers keep their old paths, but the
            // task still completes and onPostExecute still runs.
            try {
                for (int i = 0; i < Sticker.ITEMS.size(); i++) {
                    Sticker mSticker = Sticker.ITEMS.get(i);
                    // Rebuilds a sticker when either file is missing, such as when the static
                    // setup left both paths null.
                    if(!com.ixrofen.apputils.FileUtils.isValidFile(mSticker.filePath) || !com.ixrofen.apputils.FileUtils.isValidFile(mSticker.thumbPath)){
                        // filePath is replaced before copying, so after a failed copy it names the
                        // temp location while thumbPath keeps its old value.
                        mSticker.filePath =  com.ixrofen.apputils.FileUtils.getTempDir()+mSticker.fileName;
                        if(mAssetManager == null){
                            mAssetManager = MainActivity.getThis().getAssets();
                        }
                        boolean isOk = com.ixrofen.apputils.FileUtils.copyFileFromAssets(mAssetManager.open("stickers/"+mSticker.fileName), mSticker.filePath);
                        if(isOk) {
                            mSticker.thumbPath = com.ixrofen.apputils.FileUtils.getTempDir() + "thumb_"+mSticker.fileName;
                            // The thumbnail is decoded within 150x150 and then written as a JPEG
                            // at quality 100.
                            Bitmap mBitmap = BitmapUtils.decodeBitmapFromFilepath(mSticker.filePath, 150, 150);
                            FileOutputStream out = new FileOutputStream(mSticker.thumbPath);
                            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            // Runs on the UI thread, so the adapter can be attached to the grid here.
            isRunning = false;
            mImageAdapter = new StickerKeyboard.ImageAdapter(MainActivity.getThis());
            mGridView.setAdapter( mImageAdapter );
        }
    }

    public void onConfigurationChanged(){
        // Gives the grid 120dp of height in landscape and 250dp in portrait, at full width.
        if(ScreenInfo.getDisplayAreaSize().isLandscape()) {
            setSize(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenInfo.getDPIvalue(120));
        }else{
            setSize(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenInfo.getDPIvalue(250));
        }
    }

    public void setListener(OnStickerKeyboardListener listener){
        mListener = listener;
    }

    public void setSize(int width, int keyboard_height){
        // Edits the grid's existing params object in place; the cast requires the grid's parent to
        // be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mGridView.getLayoutParams();
        params.width  = width;
        params.height = keyboard_height;
    }

    public void setVisible(boolean visible){
        // GONE also removes the panel's space from the layout, not just its drawing.
        mParentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isVisible(){
        return mParentView.getVisibility() == View.VISIBLE;
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Width and height of each cell, 100dp converted to pixels.
         */
        private int IMAGE_SIZE;

        public ImageAdapter(Context context) {
            mContext = context;
            // Replaces the shared static AssetManager with the one from this adapter's context.
            mAssetManager = mContext.getAssets();
            IMAGE_SIZE = ScreenInfo.getDPIvalue(100);
        }

        public int getCount() {
            return Sticker.ITEMS.size();
        }

        public Sticker getItem(int position) {
            return Sticker.ITEMS.get(position);
        }

        public long getItemId(int position) {
            // Uses the list position as the id, since stickers carry no numeric id.
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            // A recycled view is reused as it is; only new views get size, scaling, padding and
            // background.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(IMAGE_SIZE, IMAGE_SIZE));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setPaddingRelative(2, 2, 2, 2);
                imageView.setBackgroundColor(Color.WHITE);
            } else {
                imageView = (ImageView) convertView;
            }
            Sticker mSticker = getItem(position);
            // Checked on each bind, so a missing thumbnail shows a grey square instead of a stale
            // image.
            if(FileUtils.isValidFile(mSticker.thumbPath)) {
                MainActivity.mBmLoader.loadBitmap(imageView, mSticker.thumbPath, -1, true);
            }else{
                imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
            }

            return imageView;
        }

    }

    public static void setGifImage(Sticker mSticker, GifImageView gifImageView){
        setGifImage(mSticker, gifImageView, null);
    }
    /**
     * Reads the GIF from the "stickers/" assets by file name, not from filePath; any exception is
     * swallowed and the view is left unchanged.
     */
    public static void setGifImage(Sticker mSticker, GifImageView gifImageView, GifImageView.OnGifImageListener onGifImageListener){
        try {
            if(mAssetManager == null){
                mAssetManager = MainActivity.getThis().getAssets();
            }
            final String filename = "stickers/"+mSticker.fileName;
            gifImageView.setGifImageAssets(mAssetManager.open(filename), onGifImageListener);
        } catch (Exception e) {
        }

    }

    /**
     * Same as setGifImage, but it streams from any file path; an unreadable file leaves the view
     * unchanged.
     */
    public static void setGifImageFromPath(String filepath, GifImageView gifImageView, GifImageView.OnGifImageListener onGifImageListener){
        try {
            File f = new File(filepath);
            gifImageView.setGifImageAssets(new FileInputStream(f), onGifImageListener);
        } catch (Exception e) {
        }
    }


    public static Bitmap getBitmap(Sticker mSticker){
        // Decodes the temp-directory copy within 200x200, so it depends on the copy task having
        // set filePath.
        return BitmapUtils.decodeBitmapFromFilepath(mSticker.filePath, 200, 200);
    }

}
