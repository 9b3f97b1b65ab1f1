/*
 * Produces square thumbnails for the file picker on two shared daemon worker threads, checking
 * first a per-instance memory cache, then a PNG on disk, before decoding the source. loadBitmap
 * derives the key from path and last-modified time, returns at once on a memory hit, and otherwise
 * decodes in the pool and posts the result to the main thread. setCacheImageList has to be fed the
 * keys known to be on disk, because decode reads a disk PNG only for keys in that list.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ScreenInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads file picker thumbnails off the UI thread. A thumbnail is kept in memory and as a PNG at
 * <external files dir>/tempCache/<md5(path + lastModified)>.png, the key the adapters store in the
 * cache database. A decoded thumbnail is set only if the image view still shows the same position.
 */
class BitmapLoadingProcess {
    static final String CACHE_DIR = "tempCache";

    private final Context mContext;
    private final int mThumbSize = ScreenInfo.getDPIvalue(96);
    /**
     * The limit is in bytes, a sixteenth of the heap ceiling: with a 256 MB maxMemory, about 16 MB
     * of thumbnails stay before the least recently used are evicted.
     */
    private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Guarded by its own monitor because setCacheImageList replaces it while pool threads read it
     * in decode.
     */
    private final List<String> mCacheImageList = new ArrayList<>();
    // Shared by all pickers; daemon threads, so a pending thumbnail never keeps the process alive.
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FilePickerThumbnails");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    BitmapLoadingProcess(Context context) {
        mContext = context;
    }

    /**
     * The keys whose PNG is already on disk for the folder being shown.
     */
    void setCacheImageList(List<String> keys) {
        synchronized (mCacheImageList) {
            mCacheImageList.clear();
            mCacheImageList.addAll(keys);
        }
    }

    void loadBitmap(final String path, final long lastModified, final ImageView imageView, final int position, final FilePickerUtil.FileMimeType mimeType) {
        // lastModified is part of the key, so an edited file gets a new key instead of its old
        // thumbnail.
        final String key = AppUtils.md5(path + lastModified);
        Bitmap cached = mMemoryCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, key, mimeType);
                if (bitmap == null) {
                    return;
                }
                mMemoryCache.put(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter has to tag the view with its Integer position; if the view
                        // was recycled for another row meanwhile, the tag differs and the bitmap
                        // stays only in the memory cache.
                        if (Integer.valueOf(position).equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    void clearCache() {
        // Only the memory cache is emptied; PNGs on disk stay until CacheUtils.clearCacheFolder
        // deletes them.
        mMemoryCache.evictAll();
    }

    private Bitmap decode(String path, String key, FilePickerUtil.FileMimeType mimeType) {
        File dir = mContext.getExternalFilesDir(null);
        File cacheFile = dir == null ? null : new File(dir, CACHE_DIR + "/" + key + ".png");
        boolean isCached;
        synchronized (mCacheImageList) {
            isCached = mCacheImageList.contains(key);
        }
        // A listed key whose PNG is missing or does not decode falls through to decoding the
        // source again.
        if (isCached && cacheFile != null && cacheFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }

        Bitmap bitmap;
        if (mimeType == FilePickerUtil.FileMimeType.video) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Doubles the sample size while the halved image still covers the thumbnail on both
            // sides. With mThumbSize 288 and a 4000x3000 photo, 2000x1500, 1000x750 and 500x375
            // pass and 250x187 fails, so sample is 8. A failed bounds decode leaves the sizes at
            // -1 and sample at 1.
            while (options.outWidth / (sample * 2) >= mThumbSize && options.outHeight / (sample * 2) >= mThumbSize) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap == null) {
            return null;
        }
        // Center-crops and scales to an mThumbSize square whatever the source's aspect ratio.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, mThumbSize, mThumbSize);

        if (cacheFile != null) {
            cacheFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A failed write removes the partial file, so no truncated PNG is left under the
                // key.
                cacheFile.delete();
            }
        }
        return bitmap;
    }
}
