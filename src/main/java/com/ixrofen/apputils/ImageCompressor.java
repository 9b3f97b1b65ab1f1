/*
 * Shrinks image files with the Compressor library, either blocking or on an RxJava io thread. init
 * must run first, because compressToFile and compressToFileAsync build their Compressor from the
 * stored context, while customCompressToFile uses the MainActivity instance. compressToFile
 * reports its result by rewriting imgCompress.destPath, falling back to the source path when
 * compression is skipped or fails.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;

import id.zelory.compressor.Compressor;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class ImageCompressor {
    private static final String TAG = "ImageCompressor";
    /**
     * Images whose width and height are both at most this many pixels are left as they are:
     * 256x256 is skipped, 300x200 is compressed.
     */
    private static final int MIN_RESOLUTION_FOR_IMAGE_COMPRESS = 256;
    /**
     * Set by init and shared by every later call.
     */
    private static Context mContext;
    public interface ImageCompressorListener {
        void onImageCompressedAsync(File file);
    }

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Uses the MainActivity instance, not the stored context. Returns the compressed file in the
     * destPath folder, or null when none was written.
     */
    public static File customCompressToFile(final AppCommon.ImgCompress imgCompress) {
        try {
            return new Compressor(MainActivity.getThis())
                    .setDestinationDirectoryPath(imgCompress.destPath)
                    .compressToFile(new File(imgCompress.srcPath));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * With no observeOn, the listener runs on the io scheduler thread, not the main thread. On an
     * error the listener gets null.
     */
    public static void compressToFileAsync(final AppCommon.ImgCompress imgCompress, final ImageCompressorListener imageCompressorListener) {
        // destPath is not used here; the listener gets whatever file the Compressor emits, and
        // this call returns at once.
        new Compressor(mContext)
                .compressToFileAsFlowable(new File(imgCompress.srcPath))
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        imageCompressorListener.onImageCompressedAsync(file);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        imageCompressorListener.onImageCompressedAsync(null);
                    }
                });
    }

    /**
     * Callers read imgCompress.destPath afterwards. It keeps its value when the compressed copy
     * lands there, and is set to srcPath when the image is small, the copy fails or anything
     * throws.
     */
    public static void compressToFile(final AppCommon.ImgCompress imgCompress) {
        try {
            if(!needCompress(imgCompress.srcPath)) {
                imgCompress.destPath = imgCompress.srcPath;
                return;
            }
            File compressed = new Compressor(mContext)
                    .compressToFile(new File(imgCompress.srcPath));
            // The compressed temp file is deleted only after a successful copy to destPath.
            if(FileUtils.copyFile(compressed.getAbsolutePath(), imgCompress.destPath)) {
                FileUtils.deleteFile(compressed.getAbsolutePath());
            } else {
                imgCompress.destPath = imgCompress.srcPath;
            }
        } catch (Exception ex) {
            Log.w(TAG, "compressToFile failed, using source", ex);
            imgCompress.destPath = imgCompress.srcPath;
        }
    }

    /**
     * Decodes only the header, so no pixel memory is used. A file that cannot be decoded yields no
     * size above the limit and counts as small.
     */
    private static boolean needCompress(String filepath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int height = options.outHeight;
        int width= options.outWidth;
        return height > MIN_RESOLUTION_FOR_IMAGE_COMPRESS || width > MIN_RESOLUTION_FOR_IMAGE_COMPRESS;
    }

}
