/*
 * Turns raw touch events into callbacks tagged with the listener's id: four-way swipes, single and
 * double taps, and pinch scale. The owner must pass each MotionEvent to onTouchEvent. That method
 * feeds the scale detector first, then the gesture detector, whose listeners call the abstract
 * methods. Swipe distance and velocity share one threshold value. The pinch factor builds up for
 * the life of the listener.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class OnSwipeTouchListener {
    private final static String TAG = "OnSwipeTouchListener";
    private int mSwipeVelocityThreshold;
    private int mSwipeThreshold;
    private final GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    /**
     * This is the running product of every pinch step. It is clamped to 0.1..25 and is not reset
     * between gestures.
     */
    private float mScaleFactor = 1.0f;

    private String mId;

    @SuppressWarnings("unused")
    public OnSwipeTouchListener(Context context, String id) {
        // The threshold is a quarter of the display width, truncated: a width of 1080 gives 270,
        // used for both distance in px and fling speed.
        mSwipeVelocityThreshold = mSwipeThreshold = (int) (ScreenInfo.getDisplayAreaSize().width *0.25);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mId = id;
    }

    public abstract boolean onSwipe(String id, String direction);
    public abstract boolean onPinch(String id, float scale);
    public abstract boolean onTap(String id, String tapType, MotionEvent event);

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The scale detector sees every event, but only the gesture detector's result is returned.
        mScaleDetector.onTouchEvent(motionEvent);
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    @SuppressWarnings("unused")
    public void setSwipeThreshold(int value) {
        mSwipeThreshold = mSwipeVelocityThreshold = value;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private PointF mDiff = new PointF();
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return onTap(mId, "single", event);
        }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return onTap(mId, "double", event);
        }

        @Override
        public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
            boolean result = false;
            if (motionEvent1 == null || motionEvent2 == null) return result;
            try {
                mDiff.x = motionEvent2.getX() - motionEvent1.getX();
                mDiff.y = motionEvent2.getY() - motionEvent1.getY();
                // The larger axis picks horizontal or vertical, and a tie goes vertical. Drift on
                // the other axis must stay within half the threshold. With 270, dx=400, dy=100,
                // vx=1000 reports "right", but dy=150 rejects the fling. The value onSwipe returns
                // is ignored.
                if (Math.abs(mDiff.y) < Math.abs(mDiff.x)) {
                    if ((mSwipeVelocityThreshold / 2) < Math.abs(mDiff.y)) return false;
                    if (Math.abs(mDiff.x) > mSwipeThreshold && Math.abs(velocityX) > mSwipeVelocityThreshold) {
                        if (mDiff.x > 0) {
                            onSwipe(mId, "right");
                        } else {
                            onSwipe(mId, "left");
                        }
                        result = true;
                    }
                } else {
                    if (Math.abs(mDiff.y) > mSwipeThreshold && Math.abs(velocityY) > mSwipeVelocityThreshold) {
                        if ((mSwipeVelocityThreshold / 2) < Math.abs(mDiff.x)) return false;
                        if (mDiff.y > 0) {
                            onSwipe(mId, "bottom");
                        } else {
                            onSwipe(mId, "top");
                        }
                        result = true;
                    }
                }
            } catch (Exception doNothing) {
            }
            return result;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 25.0f));
            // Dividing by the 25 ceiling maps the factor to 0.004..1.0, so an unscaled 1.0 reports
            // 0.04.
            onPinch(mId, mScaleFactor/25f);
            return true;
        }
    }
}
