/*
 * Runs the remote-video display for one ImageView. createDisplay builds a MocaVideoCanvas, Java
 * pixel arrays are copied into that canvas, and view refreshes are posted to a Handler bound to
 * the thread that constructed the object. The listener is told of display events with type
 * "remotedisplay" and a status of "created", "recreated-N" or "reset". After removeCallbacks(true)
 * the handler is dropped, so later redraws and pixel refreshes do nothing.
 */
package com.brivera.android;

import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Arrays;

final class MocaVideoIncoming {

    private static final String TAG = "MocaVideoIncoming";
    private MocaVideoCanvas mVideoCanvas;
    private Handler mHandler;
    private int mFbWidth;
    private int mFbHeight;
    private int mBgColor;
    private ImageView mImageView;
    private final Redraw mRedraw = new Redraw();

    /**
     * One Runnable is reused for every post, and removing its callbacks at the end of run drops
     * any copies still queued, so a burst of posts collapses into a single updateView that uses
     * the last receiverCount written.
     */
    private class Redraw implements Runnable {

        private int receiverCount = -2;

        @Override
        public void run() {
            if (mVideoCanvas == null || mImageView == null || mHandler == null) {
                return;
            }

            mVideoCanvas.updateView(mImageView, receiverCount);
            mHandler.removeCallbacks(mRedraw);
        }
    }

    protected MocaVideoIncoming(ImageView imageView,
            OnMocaVideoIncomingListener mocaVideoIncomingListener) {

        // The Handler binds to the Looper of the constructing thread, so the constructor must run
        // on a thread that has one.
        mHandler = new Handler();
        mBgColor = Color.BLACK;
        mImageView = imageView;
        mListener = mocaVideoIncomingListener;
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView.setBackgroundColor(mBgColor);
        }
    }

    protected void createDisplay(final String callId, final int width, final int height,
            final String party, final int increaseId) {

        mFbWidth = width;
        mFbHeight = height;

        try {
            mVideoCanvas = null;
            mVideoCanvas = new MocaVideoCanvas(callId, mImageView, width, height, party);
            setDefaultBgColor(mBgColor);
            // An increaseId of 3 reports "recreated-3", while 0 or a negative value reports
            // "created".
            mListener.onMocaVideoIncoming("remotedisplay", increaseId > 0 ? ("recreated-" + increaseId) : "created");
        } catch (Exception e) {
        }
    }

    protected void removeCallbacks(final boolean isCallEnded) {
        mListener.onMocaVideoIncoming("remotedisplay", "reset");

        if (mHandler != null) {
            mHandler.removeCallbacks(mRedraw);
            if (isCallEnded) {
                // With the handler gone, redraw and this method skip all further work.
                mHandler = null;
            } else {
                // Clear the display to the background color
                final int pixels[] = new int[mFbWidth * mFbHeight];
                Arrays.fill(pixels, mBgColor);
                setPixelsRaw(pixels);
            }
        }
    }

    protected void redraw(int receiverCount) {
        if (mHandler != null) {
            mRedraw.receiverCount = receiverCount;
            mHandler.post(mRedraw);
        }
    }

    protected void setPixelsRaw(final int[] pixels) {
        setPixelsRaw(pixels, mFbWidth, mFbHeight);
    }

    private void setPixelsRaw(final int[] pixels, final int width, final int height) {
        try {
            if (mVideoCanvas == null) {
                return;
            }
            mVideoCanvas.updateBitmap(pixels, width, height);
            redraw(-1);
        } catch (Exception e) {
        }
    }

    private void setDefaultBgColor(final int bgColor) {
        mBgColor = bgColor;
        if (mVideoCanvas != null) {
            mVideoCanvas.setDefaultBgColor(mBgColor);
            redraw(-1);
        }
    }

    public interface OnMocaVideoIncomingListener {

        void onMocaVideoIncoming(String type, String status);
    }

    private OnMocaVideoIncomingListener mListener;
}
