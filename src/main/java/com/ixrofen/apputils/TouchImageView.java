/*
 * Zoom state lives in mScale and mMatrix. At scale 1 the view uses FIT_CENTER, and the first zoom
 * copies the fitted image matrix and switches to MATRIX. From then on, pinches, double taps and
 * drags post changes onto mMatrix, and applyMatrix keeps the image in place and shows it.
 * Returning to scale 1 restores FIT_CENTER and drops any pan. Every touch event is fed to both the
 * scale detector and the gesture detector.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch and double-tap zoom and panning while zoomed. A single tap is reported as
 * a click. A fling on the unzoomed image is reported to the swipe listener as "toleft" or
 * "toright".
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * This is a multiple of the fitted size, not of the image's pixel size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    public interface OnSwipeListener {
        void onSwipeResponse(String side);
    }

    private static OnSwipeListener mSwipeListener = null;

    private final Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isZoomed()) resetZoom();
                else zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isZoomed()) return false;
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings that are more horizontal than vertical count. A negative velocityX
                // means the finger moved toward the left.
                if (isZoomed() || mSwipeListener == null || Math.abs(velocityX) < Math.abs(velocityY)) return false;
                mSwipeListener.onSwipeResponse(velocityX < 0 ? "toleft" : "toright");
                return true;
            }
        });
    }

    /**
     * One listener for all instances.
     */
    public static void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    public boolean isZoomed() {
        // mScale is clamped to at least 1, so this is false only at exactly 1.
        return mScale > 1f;
    }

    /**
     * Returns true when the image was zoomed, i.e. the reset changed something.
     */
    public boolean resetZoom() {
        boolean wasZoomed = isZoomed();
        mScale = 1f;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
        return wasZoomed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor can call setImageDrawable before this class's field
        // initialisers run, so mMatrix may still be null here.
        if (mMatrix != null) resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed the parent (a pager) must not take the drag.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(isZoomed());
        // The view always returns true so it keeps receiving the rest of each gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) return;

        if (!isZoomed()) {
            // Start from the fitted position the view shows now
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // The scale is clamped to the range 1 to 4, and the factor is recomputed to what is left.
        // From scale 3 with factor 2, 6 is clamped to 4, so the matrix is scaled by 4/3.
        float newScale = Math.max(1f, Math.min(mScale * factor, MAX_SCALE));
        factor = newScale / mScale;
        mScale = newScale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        // When a pinch brings the scale back to 1, the view falls back to FIT_CENTER and discards
        // the matrix.
        if (!isZoomed()) resetZoom();
    }

    /**
     * Keeps the image covering the view, or centred along a side where it is smaller.
     */
    private void applyMatrix() {
        // Mapping the drawable's own bounds through the matrix gives its current rectangle in view
        // coordinates.
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        mMatrix.mapRect(rect);
        float dx = 0, dy = 0;
        // Take a view 1000 wide and an image 800 wide at left 50: dx = 100 − 50 = 50, which
        // centres it. A wider image is shifted only when a gap shows at its left or right edge.
        if (rect.width() <= getWidth()) dx = (getWidth() - rect.width()) / 2 - rect.left;
        else if (rect.left > 0) dx = -rect.left;
        else if (rect.right < getWidth()) dx = getWidth() - rect.right;
        if (rect.height() <= getHeight()) dy = (getHeight() - rect.height()) / 2 - rect.top;
        else if (rect.top > 0) dy = -rect.top;
        else if (rect.bottom < getHeight()) dy = getHeight() - rect.bottom;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }
}
