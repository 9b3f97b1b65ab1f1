/*
 * Swipes pages like a ViewPager, but stops paging while the current page's zoomable image is
 * zoomed or cannot be found. While paging is enabled, each touch reaching onTouchEvent or
 * onInterceptTouchEvent re-checks the current page, and setStatusFragment picks which image view
 * id that check looks for. Once disabled, both handlers return false without re-checking, so only
 * setPagingEnabled(true) turns paging back on.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixrofen.R;

public class CustomViewPager extends ViewPager {

	private boolean mIsEnabled = true;
	private boolean mIsFromStatus = false;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStatusFragment(boolean isStatusFrag) {
		mIsFromStatus = isStatusFrag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.mIsEnabled) {
			setSwipeEnabled();
			return super.onTouchEvent(event);
		}

		return false;
	}

	private void setSwipeEnabled() {

		TouchImageView parentImageView = null;
		// Pages must carry their position as a boxed Integer tag for this lookup to find them.
		View page = findViewWithTag(getCurrentItem());
		if (page != null) {
			if (mIsFromStatus) {
				parentImageView = page.findViewById(R.id.ipfIvTouchImageView);
			} else {
				parentImageView = page.findViewById(R.id.ivciTouchImageView);
			}
		}
		// A missing page or image view disables paging just as a zoomed image does.
		if (parentImageView == null || parentImageView.isZoomed()) {
			mIsEnabled = false;
		} else {
			mIsEnabled = true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (this.mIsEnabled) {
			setSwipeEnabled();
			return super.onInterceptTouchEvent(event);
		}

		// Returning false leaves touches to child views, such as the zoomed image.
		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.mIsEnabled = enabled;
	}

}
