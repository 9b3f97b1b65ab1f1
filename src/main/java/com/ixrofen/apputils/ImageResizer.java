/*
 * Shrinks an image file below a byte limit on a background thread while a cancelable progress
 * dialog shows each step. onPreExecute shows the dialog, and doInBackground writes an EXIF-rotated
 * copy to a fixed temp file, then rewrites that file, scaling down and lowering quality until it
 * fits. onPostExecute closes the dialog and tells the listener. Results travel in fields, not in
 * the returned Bitmap, which is always null, and the listener gets mResizedPath whether or not the
 * resize succeeded.
 */
package com.ixrofen.apputils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class ImageResizer extends AsyncTask<Void, String, Bitmap> {
    private static final String TAG = "ImageResizer";
    public interface OnImageResizerListener {
        void onImageResizer(boolean success, String path);
    }
    private Context mContext;
    private final String mPath;
    private String mResizedPath;
    private final int mMinWidth;
    private final int mMinHeight;
    private final long mMaxFileSize;
    /**
     * Written on the UI thread by the dialog's cancel listener and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean mIsCancelled;
    private boolean mSuccess;
    private ProgressDialog mProgressDialog;
    private OnImageResizerListener mListener;
    public ImageResizer(Context context, String path, long max_filesize, int min_width, int min_height) {
        this.mIsCancelled = false;
        mContext = context;
        mPath = path;
        mMaxFileSize = max_filesize;
        mMinWidth = min_width;
        mMinHeight = min_height;
    }

    public void setListener(OnImageResizerListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(Lang.getText("", "Image Resizer"));
        mProgressDialog.setMessage(Lang.getText("", "Preparing"));
        // Cancelling the dialog only raises the flag; the task itself keeps running.
        mProgressDialog.setCanceledOnTouchOutside(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsCancelled = true;
            }
        });
        mProgressDialog.show();
    }
    @Override
    protected Bitmap doInBackground(Void... args) {
        try {
            // Both steps use this same file, so the second step shrinks the rotated copy in place.
            mResizedPath = FileUtils.getTempDir() + "tmpimgresize.jpg";
            publishProgress("Rotating if required");
            // Correct the image orientation and resize
            BitmapUtils.resizeAndExifRotate(mPath, mResizedPath, -1,-1);
            // Cancellation is checked only here; once the size loop starts it runs to its end, and
            // a cancel then only turns the reported result into failure.
            if (mIsCancelled) return null;
            publishProgress("Scale downing if required");
            mSuccess = resizeFileSizeTo(mResizedPath, mResizedPath,mMaxFileSize, mMinWidth, mMinHeight);
            publishProgress("Completed");
            return null;
        } catch (Exception e) {
        }
        // Reached only after an exception; mSuccess then stays false, so the listener is told of
        // failure.
        return null;
    }
    @Override
    protected void onProgressUpdate(String... message) {
        // Runs on the UI thread with the text given to publishProgress.
        mProgressDialog.setMessage(message[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if(mListener != null) {
                // Success needs both a true resize result and no cancel from the dialog.
                mListener.onImageResizer(mSuccess && !mIsCancelled, mResizedPath);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when resizedPath holds a file under maxFileSize bytes. A missing source gives
     * false, a source already under the limit is just copied, and otherwise the bitmap is decoded
     * and shrunk in passes.
     */
    private boolean resizeFileSizeTo(String srcPath, String resizedPath, long maxFileSize, int min_width, int min_height) {
        try {
            File inputFile = new File(srcPath);
            if (!(inputFile.exists() && inputFile.isFile())) {
                return false;
            }
            if (inputFile.length() < maxFileSize) {
                return FileUtils.copyFile(srcPath, resizedPath);
            }
            Bitmap bitmap = BitmapUtils.decodeBitmapFromFilepath(srcPath, -1, -1);
            if (bitmap == null) return false;
            // The format follows the source name; the temp path from doInBackground ends in .jpg,
            // so JPEG is used there. For PNG the quality value does not change the output, so only
            // scaling shrinks the file.
            Bitmap.CompressFormat bitmapFormat = srcPath.toLowerCase().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            int bitmapW = bitmap.getWidth();
            int bitmapH = bitmap.getHeight();
            // Files over five times the limit start from a quarter of each side; only the numbers
            // change here, and the bitmap is resized in the first pass. For example, a 4000x3000
            // image of 12 MB with a 2 MB limit starts from 1000x750, so the first pass asks for
            // 800x600.
            if (inputFile.length() > (5 * maxFileSize)) {
                bitmapW = (bitmapW * 25) / 100;
                bitmapH = (bitmapH * 25) / 100;
            }
            int scaleWidth = 0;
            int scaleHeight = 0;
            int step = 0;
            // Each pass scales down the previous result and lowers the quality by one
            for (int compressPercent = 100; compressPercent > 0; compressPercent--) {
                int targetWidth = (bitmapW * 80) / 100;
                // Each pass normally asks for 80% of the last result, as 800x600 then 640x480. If
                // that 80% figure equals the size asked for last time, because the last pass did
                // not reach it, 60% is used instead; height follows the same rule.
                if (scaleWidth == targetWidth) {
                    scaleWidth = (bitmapW * 60) / 100;
                } else {
                    scaleWidth = targetWidth;
                }
                int targetHeight = (bitmapH * 80) / 100;
                if (scaleHeight == targetHeight) {
                    scaleHeight = (bitmapH * 60) / 100;
                } else {
                    scaleHeight = targetHeight;
                }
                publishProgress((++step) + ") File size:" + FileUtils.readableFileSize(inputFile.length()) + ". Scale down to " + scaleWidth + "x" + scaleHeight);
                bitmap = BitmapUtils.resizeBitmap(bitmap, scaleWidth, scaleHeight);
                bitmapW = bitmap.getWidth();
                bitmapH = bitmap.getHeight();
                // Each pass overwrites resizedPath, and inputFile is pointed at it so the size
                // check and the next progress message see the new file.
                FileOutputStream fos = new FileOutputStream(resizedPath);
                bitmap.compress(bitmapFormat, compressPercent, fos); //100 is the best quality possibe
                fos.close();
                inputFile = new File(resizedPath);
                if (inputFile.length() < maxFileSize) {
                    break;
                }
            }
            // After at most 100 passes, a file still at or over the limit is deleted and false is
            // returned.
            if (inputFile.length() < maxFileSize) {
                return true;
            } else {
                new File(resizedPath).delete();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
}
