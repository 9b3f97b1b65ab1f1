/*
 * Caches screen facts taken from an Activity: a size class read from a string resource, the
 * display density scale, and three boolean flags derived from that size class. Call init before
 * anything else. Until then, getDPIvalue returns 0 for every input and getDisplayAreaSize
 * dereferences a null Activity.
 */
package com.ixrofen.apputils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.ixrofen.R;

public class ScreenInfo
{
	private static String mScreenType = "normal";
	/**
	 * Stays 0 until init runs, so dp conversions made earlier all yield 0.
	 */
	private static float mDensityScale = 0;
	private static Activity mActivity = null;

	public static boolean NORMAL = false;
	public static boolean LARGE = false;
	public static boolean XLARGE = false;

	private ScreenInfo()
	{
	}

	public static void init(Activity activity)
	{
		mActivity = activity;
		mScreenType = mActivity.getResources().getString(R.string.screen_size);
		mDensityScale = mActivity.getResources().getDisplayMetrics().density;
		// Called only for its side effects here; the returned area is discarded.
		getDisplayAreaSize();
		XLARGE = (mScreenType.compareTo("xlarge") == 0);
		LARGE = (mScreenType.compareTo("large") == 0);
		// "small" also counts as NORMAL; any other resource value leaves all three flags false.
		NORMAL = (mScreenType.compareTo("normal") == 0 || mScreenType.compareTo("small") == 0);
	}

	public static String getScreenType()
	{
		return mScreenType;
	}

	public static int getDPIvalue(int dp)
	{
		// Rounds to the nearest pixel, e.g. dp 3 at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dp * mDensityScale + 0.5f);
	}

	public static class DisplayArea
	{
		public int width = 0;
		public int height = 0;
		public int orientation;

		public boolean isPortrait()
		{
			return (orientation == Configuration.ORIENTATION_PORTRAIT);
		}

		public boolean isLandscape()
		{
			return (orientation == Configuration.ORIENTATION_LANDSCAPE);
		}

		public String toString()
		{
			String info = "";
			return info;
		}
	}

	public static DisplayArea getDisplayAreaSize()
	{
		DisplayArea area = new DisplayArea();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		area.width = displaymetrics.widthPixels;
		area.height = displaymetrics.heightPixels;
		// Orientation comes from the pixel dimensions, not from the Configuration, and a square
		// display counts as portrait.
		if (area.width > area.height) 
		{
			area.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		else
		{
			area.orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		return area;
	}
}
