/*
 * Shows pictures in list-row image views without decoding on the main thread. loadBitmap shows a
 * cached bitmap at once. Otherwise it shows the placeholder, records the view's cache key in
 * mPending and queues BitmapInfo.decode on a two-thread pool. The decoded bitmap is cached and
 * posted to the main thread, and shown only if mPending still holds the same key for that view, so
 * a recycled row never shows a late result for its earlier content. Rows with nothing to load fall
 * back to showDefault.
 */
package com.ixrofen.apputils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures into list rows off the main thread, with a memory cache. A row without a
 * picture shows its display character, or else its default icon.
 */
public class BitmapLoadingProcess {
    private static final String TAG = "BitmapLoadingProcess";
    private static final int THUMB_SIZE = 256;

    /**
     * The cache holds a sixteenth of the maximum heap, counted in bytes by sizeOf: a 256 MB heap
     * gives 16 MB, about four 1024x1024 ARGB_8888 bitmaps of 4 MB each.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    /**
     * Two daemon threads: at most two decodes run at once, further tasks wait in the queue, and
     * the threads do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Results are posted through this handler because the views may only be touched on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The key each view is waiting for, so a recycled row does not get an older row's picture.
     */
    private final Map<ImageView, String> mPending = new WeakHashMap<>();

    /**
     * What to show in one image view: the picture's file path or content uri, its size, the
     * fallback icon and display character.
     */
    public static class BitmapInfo {
        public String id;
        public int position;
        public int clubbedMoreCount = 0;
        private int mDefaultResId;
        private String mPath = null;
        private String mUri = null;
        private String mDisplayChar = null;
        /**
         * A width or height of zero or less means unset; decode then uses THUMB_SIZE.
         */
        private float mWidth = -1;
        private float mHeight = -1;
        private boolean mLoadThumb = true;
        private AppCommon.ChatType mType = AppCommon.ChatType.None;
        private ArrayList<AppCommon.ChatMsg> mClubbedChats = new ArrayList<>();

        public BitmapInfo(String id, int position, int defaultResId) {
            this.id = id;
            this.position = position;
            this.mDefaultResId = defaultResId;
        }

        /**
         * Either may be null; a valid file path takes precedence over the uri in getKey and
         * decode.
         */
        public void setDownloadPathOrUri(String path, String uri) {
            mPath = path;
            mUri = uri;
        }

        public void setDefaultResId(int resId) {
            mDefaultResId = resId;
        }

        public void setDisplayChar(String displayChar) {
            mDisplayChar = displayChar;
        }

        public void setSize(float width, float height) {
            mWidth = width;
            mHeight = height;
        }

        public void setType(AppCommon.ChatType type) {
            mType = type;
        }

        /**
         * true decodes a thumbnail of the set size (256 px without one); false the full picture.
         */
        public void setLoadThumb(boolean loadThumb) {
            mLoadThumb = loadThumb;
        }

        /**
         * The grid shows four chats; the rest are counted in clubbedMoreCount.
         */
        public void setClubbedChats(ArrayList<AppCommon.ChatMsg> clubbedChats) {
            mClubbedChats = (clubbedChats != null) ? clubbedChats : new ArrayList<AppCommon.ChatMsg>();
            // For example six chats give clubbedMoreCount 2, and three give 0.
            clubbedMoreCount = Math.max(0, mClubbedChats.size() - 4);
        }

        public ArrayList<AppCommon.ChatMsg> getClubbedChats() {
            return mClubbedChats;
        }

        public String getPath() {
            return mPath;
        }

        public boolean isPathAvail() {
            return FileUtils.isValidFile(mPath) || !TextUtils.isEmpty(mUri);
        }

        private String getKey() {
            // The source, width and thumb flag are in the key, so a thumbnail and a full decode of
            // one picture are cached apart; id "a", path "/x.jpg", width 100 and thumb true give
            // "a|/x.jpg|100.0|true".
            return id + "|" + (FileUtils.isValidFile(mPath) ? mPath : mUri) + "|" + mWidth + "|" + mLoadThumb;
        }

        private Bitmap decode() {
            // Float sizes are truncated, so 120.7 becomes 120.
            int width = (int) ((mWidth > 0) ? mWidth : THUMB_SIZE);
            int height = (int) ((mHeight > 0) ? mHeight : THUMB_SIZE);
            // -1 makes BitmapUtils choose a sample size of 1, decoding at full resolution.
            if (!mLoadThumb) width = height = -1;

            if (FileUtils.isValidFile(mPath)) {
                if (mType == AppCommon.ChatType.FtVideo) {
                    // Videos get a system MINI_KIND thumbnail, whatever the requested size or
                    // thumb flag.
                    return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
                }
                return BitmapUtils.decodeBitmapFromFilepath(mPath, width, height);
            }
            if (!TextUtils.isEmpty(mUri)) {
                return BitmapUtils.decodeBitmapFromUri(Uri.parse(mUri), width, height, -1);
            }
            return null;
        }
    }

    public BitmapLoadingProcess() {
    }

    /**
     * Shows path (a thumbnail when thumb is set) in imageView, with defaultResId until it is
     * loaded or when it cannot be.
     */
    public void loadBitmap(ImageView imageView, String path, int defaultResId, boolean thumb) {
        // The path doubles as id; with no charView a failure shows the default icon.
        BitmapInfo info = new BitmapInfo(path, 0, defaultResId);
        info.setDownloadPathOrUri(path, null);
        info.setLoadThumb(thumb);
        loadBitmap(imageView, null, info);
    }

    /**
     * A row whose info has a loadable path or uri shows the picture; otherwise the display
     * character in charView, or the default icon. A null info leaves the views as they are.
     */
    public void loadBitmap(final ImageView imageView, final TextView charView, final BitmapInfo info) {
        if (imageView == null || info == null) return;

        // Clearing the pending entry means a decode still running for this view's earlier row is
        // dropped when it arrives.
        if (!info.isPathAvail()) {
            synchronized (mPending) {
                mPending.remove(imageView);
            }
            showDefault(imageView, charView, info);
            return;
        }

        final String key = info.getKey();
        Bitmap cached = mCache.get(key);
        // A cache hit is shown at once and likewise cancels any pending result for the view.
        if (cached != null) {
            synchronized (mPending) {
                mPending.remove(imageView);
            }
            showBitmap(imageView, charView, cached);
            return;
        }

        // The latest call for a view replaces its key, so only the last request's result is shown.
        synchronized (mPending) {
            mPending.put(imageView, key);
        }
        // Placeholder while decoding; a resource id of zero or less clears the image.
        if (info.mDefaultResId > 0) {
            imageView.setImageResource(info.mDefaultResId);
        } else {
            imageView.setImageDrawable(null);
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = info.decode();
                // Failed decodes are not cached, so the next call for the key tries again.
                if (bitmap != null) mCache.put(key, bitmap);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mPending) {
                            // A view reassigned to another key, or cleared, discards this result;
                            // the bitmap stays in the cache.
                            if (!key.equals(mPending.get(imageView))) return;
                            mPending.remove(imageView);
                        }
                        if (bitmap != null) {
                            showBitmap(imageView, charView, bitmap);
                        } else {
                            showDefault(imageView, charView, info);
                        }
                    }
                });
            }
        });
    }

    private void showBitmap(ImageView imageView, TextView charView, Bitmap bitmap) {
        if (charView != null) charView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
    }

    private void showDefault(ImageView imageView, TextView charView, BitmapInfo info) {
        // The display character is used only with a charView and a non-empty character; otherwise
        // the default icon shows.
        if (charView != null && !TextUtils.isEmpty(info.mDisplayChar)) {
            imageView.setVisibility(View.GONE);
            charView.setText(info.mDisplayChar);
            charView.setVisibility(View.VISIBLE);
            return;
        }

        if (charView != null) charView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // profile_icon stands in when no default resource id is set.
        imageView.setImageResource(info.mDefaultResId > 0 ? info.mDefaultResId : R.drawable.profile_icon);
    }

    public void clearCache() {
        // Decodes still running afterwards put their bitmaps back into the cache.
        mCache.evictAll();
    }
}
