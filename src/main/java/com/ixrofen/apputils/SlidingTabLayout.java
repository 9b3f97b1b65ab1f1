/*
 * setViewPager clears the strip, registers an internal page listener on the pager, and builds one
 * tab view per adapter page. The pager's scroll position and offset then flow through that
 * listener into TabStrip, which stores them and redraws the indicator, and into scrollToTab, which
 * keeps the tab in view. After that the events go on to the outside listener. setDistributeEvenly
 * has to be called before setViewPager, because tab layout params are fixed when the tabs are
 * built; the colorizer can change at any time.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip for a ViewPager: one title per page, an indicator under the selected tab that
 * follows the scrolling, and a tap on a tab opens its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for the tab at position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private boolean mDistributeEvenly = false;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the visible width, so evenly weighted tabs
        // spread across the whole bar when they are few.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        // The strip is this scroll view's only child, and every tab view lives in it.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // TabStrip reads the colorizer only while drawing, so invalidating is enough to show the
        // new colour.
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // This is read only while tabs are built, so it affects only the tabs made by a later
        // setViewPager.
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Receives the pager's page events after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        // With a null pager the strip is left empty, and updateTitles does nothing.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Reads every tab's title from the adapter again.
     */
    public void updateTitles() {
        if (mViewPager == null || mViewPager.getAdapter() == null) return;

        PagerAdapter adapter = mViewPager.getAdapter();
        // The loop stops at whichever count is smaller. Pages added since the tabs were built get
        // no tab here, and only setViewPager rebuilds the set.
        for (int i = 0; i < mTabStrip.getChildCount() && i < adapter.getCount(); i++) {
            ((TextView) mTabStrip.getChildAt(i)).setText(adapter.getPageTitle(i));
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) return;

        // This is 12dp in pixels. At density 2.0 it gives 24 px above and below, and padding / 3 =
        // 8 px on each side.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setTextColor(Color.WHITE);
            tabView.setAllCaps(true);
            // Narrow side padding, so the home tabs fit side by side on a small screen.
            tabView.setPadding(padding / 3, padding, padding / 3, padding);
            tabView.setText(adapter.getPageTitle(i));

            // Weight 1 on every tab splits any spare strip width equally among them. Without a
            // weight, each tab keeps the width of its text.
            LinearLayout.LayoutParams lp = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A final copy of i is captured, so each tab's click opens its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView, lp);
        }
        // This sets the indicator under the pager's current page at once, rather than under tab 0
        // until the first page event arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The tab's left edge, moved on by offset times its width, is scrolled to the view's
            // left edge. For example, a tab at left 300, 200 wide, at offset 0.5 gives
            // scrollTo(400).
            scrollTo(selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth()), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * This holds the last scroll state reported by the pager. Its initial 0 equals
         * SCROLL_STATE_IDLE, so a selection made before any scrolling still moves the strip.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the visible area, and positionOffset (0 to under
            // 1) is how far the pager has moved toward the next page.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page set without dragging gets no scroll events, so the strip moves here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tab views; draws the selected tab's indicator along its bottom edge.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this call the indicator would
            // never be drawn.
            setWillNotDraw(false);
            mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // This skips drawing when the stored position has no tab, for example after the strip
            // was cleared.
            if (getChildCount() == 0 || mSelectedPosition >= getChildCount()) return;

            View selected = getChildAt(mSelectedPosition);
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = (mColorizer != null) ? mColorizer.getIndicatorColor(mSelectedPosition) : Color.WHITE;

            // Between two tabs the indicator slides from one to the other.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View next = getChildAt(mSelectedPosition + 1);
                // The edges are blended linearly. At offset 0.25, a selected tab at left 0 and a
                // next tab at left 100 give left = 25.
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }

            mIndicatorPaint.setColor(color);
            // The bar is 3dp tall, measured up from the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}
