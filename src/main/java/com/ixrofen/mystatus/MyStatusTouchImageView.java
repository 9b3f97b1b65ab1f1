package com.ixrofen.mystatus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture of an image status, zoomable with two fingers (up to 4x, around the fingers). The
 * gesture is read before the view's touch listener, so the player's tap and swipe handling keeps
 * working; a new picture starts unzoomed.
 */
public class MyStatusTouchImageView extends AppCompatImageView {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector mScaleDetector;

    public MyStatusTouchImageView(Context context) {
        this(context, null);
    }

    public MyStatusTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(getScaleX() * detector.getScaleFactor(), MAX_SCALE));
                if (getScaleX() == 1f) {
                    setPivotX(detector.getFocusX());
                    setPivotY(detector.getFocusY());
                }
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public boolean isZoomed() {
        return getScaleX() > 1f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setScaleX(1f);
        setScaleY(1f);
    }
}
