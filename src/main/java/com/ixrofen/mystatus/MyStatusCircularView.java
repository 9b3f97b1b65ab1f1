package com.ixrofen.mystatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring around a status picture: one arc per status, with a small gap between arcs, each in
 * its own colour (for example seen, unseen or failed). No portions draw nothing.
 */
public class MyStatusCircularView extends View {
    private static final float GAP_DEGREES = 6f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final List<Integer> mColors = new ArrayList<>();
    private int mDefaultColor = 0;

    public MyStatusCircularView(Context context) {
        this(context, null);
    }

    public MyStatusCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets how many arcs the ring has; new arcs take the colour last given to setPortionsColor.
     */
    public void setPortionsCount(int count) {
        while (mColors.size() > count) {
            mColors.remove(mColors.size() - 1);
        }
        while (mColors.size() < count) {
            mColors.add(mDefaultColor);
        }
        invalidate();
    }

    /**
     * Gives every arc, and arcs added later, this colour.
     */
    public void setPortionsColor(int color) {
        mDefaultColor = color;
        for (int i = 0; i < mColors.size(); i++) {
            mColors.set(i, color);
        }
        invalidate();
    }

    public void setPortionColorForIndex(int index, int color) {
        if (index >= 0 && index < mColors.size()) {
            mColors.set(index, color);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mColors.size();
        if (count == 0) {
            return;
        }
        float inset = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        mOval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);

        float gap = count > 1 ? GAP_DEGREES : 0;
        float sweep = 360f / count;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(mColors.get(i));
            // Arcs run clockwise from the top.
            canvas.drawArc(mOval, -90 + i * sweep + gap / 2, sweep - gap, false, mPaint);
        }
    }
}
