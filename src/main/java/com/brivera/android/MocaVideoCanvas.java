/*
 * Keeps one off-screen bitmap sized to the incoming video and shows it in an ImageView through an
 * inner drawable that paints that bitmap at the origin. Pixels reach the bitmap in one of two
 * ways: from Java through updateBitmap, or, when the native-bitmap flag of MocaVideoImplCB is on,
 * from native code that is handed the bitmap in the constructor. Bitmap writes, background erases
 * and view refreshes are synchronized on the canvas instance, while the drawable's draw reads the
 * bitmap without that lock.
 */
package com.brivera.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.DrawableContainer;
import android.widget.ImageView;

class MocaVideoCanvas {

    private static final String TAG = "MocaVideoCanvas";
    private final Paint mNamePaint = new Paint();
    private final Paint mRectPaint = new Paint();
    private final Rect mNameRect = new Rect();
    private int mRxFrameRate = 0;
    private int mRxFrameBatchCount = 0;
    private int mRxCount = 0;
    private long mRxFrameRateAt = System.currentTimeMillis();
    private int mBitmapWidth;
    private int mBitmapHeight;
    private String mParty;
    private Bitmap mBitmap;
    private LargeBitmapDrawable mDrawable;

    protected MocaVideoCanvas(String callId, ImageView imageView, int width, int height,
            String party) {
        try {
            mBitmapWidth = width;
            mBitmapHeight = height;
            mParty = party;

            // Native mode uses RGB_565 at 2 bytes per pixel, and Java mode uses ARGB_8888 at 4, so
            // a 176x144 frame takes 50,688 bytes in native mode and 101,376 bytes in Java mode.
            mBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight,
                    MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);

            mDrawable = new LargeBitmapDrawable();
            imageView.setImageDrawable(mDrawable);

            // Let the native side render incoming frames straight into the bitmap
            if (MocaVideoImplCB.ENABLED_RX_NATIVE_BITMAP) {
                MocaVideoInterface videoInterface = MocaVideoBridge.getVideoInterface();
                videoInterface.setIncomingVideoBitmap(callId, mBitmap, mParty, 0);
                videoInterface.setCapturingView(callId, true, mParty);
            }
        } catch (Exception e) {
        }
    }

    protected synchronized void updateBitmap(final int[] buffer, int width, int height) {
        // Rows are strided by the bitmap width, so the buffer needs mBitmapWidth ints per row; a
        // width or height larger than the bitmap makes setPixels throw.
        mBitmap.setPixels(buffer, 0, mBitmapWidth, 0, 0, width, height);
    }

    protected synchronized void updateView(final ImageView imageView, final int receiverCount) {
        // Setting the same drawable again and invalidating it makes the ImageView repaint from
        // whatever the bitmap holds now.
        imageView.setImageDrawable(mDrawable);
        imageView.invalidateDrawable(mDrawable);
    }

    protected synchronized void setDefaultBgColor(final int bgColor) {
        if (mBitmap != null) {
            mBitmap.eraseColor(bgColor);
        }
    }

    /**
     * Reports the bitmap size as its intrinsic size, so the ImageView scales each frame according
     * to its own scale type.
     */
    private class LargeBitmapDrawable extends DrawableContainer {

        @Override
        public int getOpacity() {
            // Declaring the drawable opaque lets the framework skip drawing what lies beneath it.
            return PixelFormat.OPAQUE;
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                Paint paint = new Paint();
                canvas.drawBitmap(mBitmap, 0, 0, paint);
            } catch (Exception e) {
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mBitmapWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mBitmapHeight;
        }

        @Override
        public boolean isStateful() {
            return false;
        }
    }
}
