/*
 * Lays every adapter item out as a child at its natural width, side by side from x = 0, and
 * scrolls the row through scrollX rather than moving children. Each setAdapter call or adapter
 * notification runs rebuild, which makes fresh child views, wires their clicks to performItemClick
 * and flags the next layout to jump to the right end. Touch handling lets taps reach the children
 * and takes over the gesture once the finger moves sideways past the touch slop.
 */
package com.ixrofen.filepicker.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A single row of adapter views laid out left to right, scrolled sideways by dragging. The file
 * picker shows its folder breadcrumbs in it; a tap on an item reaches the OnItemClickListener
 * with this view as the parent. After every data change the row scrolls to its end, so the
 * deepest folder stays in sight.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Set by rebuild and cleared by the next onLayout, the first point where the new children have
     * widths.
     */
    private boolean mScrollToEnd = false;
    private float mLastX;
    private boolean mIsDragging = false;
    private final int mTouchSlop;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so its later changes no longer rebuild this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void rebuild() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // Passing null as convertView makes the adapter create every item anew on each
            // rebuild.
            View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, mAdapter.getItemId(position));
                }
            });
            // Items without layout params take their own width and the row's full height.
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
        mScrollToEnd = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children may be as tall as the row but no taller; their width is measured UNSPECIFIED so
        // each takes its natural width.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        int maxHeight = 0;
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            totalWidth += child.getMeasuredWidth();
        }
        // Items 120, 200 and 180 px wide give a content width of 500, which resolveSize then fits
        // to the parent's EXACTLY or AT_MOST width.
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            child.layout(x, 0, x + width, child.getMeasuredHeight());
            x += width;
        }
        if (mScrollToEnd) {
            mScrollToEnd = false;
            scrollTo(getMaxScroll(), 0);
        } else {
            // Otherwise the current offset is kept but pulled back if the content shrank below it.
            scrollTo(Math.min(getScrollX(), getMaxScroll()), 0);
        }
    }

    private int getMaxScroll() {
        // The last child's right edge is the content width because children sit end to end from 0.
        // With 900 px of content in a 600 px view the limit is 300; narrower content gives 0.
        int contentWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
        return Math.max(0, contentWidth - getWidth());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the slop is passed this returns false, so a tap stays with the child and
                // fires its click listener.
                if (Math.abs(event.getX() - mLastX) > mTouchSlop) {
                    mIsDragging = true;
                }
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Claiming ACTION_DOWN keeps the following moves coming here when the touch starts on
            // empty space.
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // After an intercept, mLastX still holds the ACTION_DOWN position, so the first
                // move scrolls by the whole distance since the press. Moving the finger left gives
                // a positive dx and reveals items further right; the result is clamped to
                // 0..getMaxScroll().
                int dx = (int) (mLastX - event.getX());
                mLastX = event.getX();
                scrollTo(Math.max(0, Math.min(getScrollX() + dx, getMaxScroll())), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
