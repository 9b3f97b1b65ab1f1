/*
 * Holds the app's lifecycle state as one shared static string and answers simple checks against
 * it.
 */
package com.ixrofen;

public class AppLifeCycle {

	private static final String TAG = "AppLifeCycle";
	/**
	 * Starts as None, and setState ignores null, so it is never null. isActive is true only for
	 * foreground, background and active, so None and killed count as inactive.
	 */
	private static String mState     = "None";

	public static void setState(String state) {
		if (state != null)
			mState = state;
	}

	public static String getState() {
		return mState;
	}

	public static boolean isForeground() {
		return mState != null && mState.equals("foreground");
	}

	public static boolean isBackground() {
		return mState != null && mState.equals("background");
	}

	public static boolean isActive() {
		if (mState != null) {
			if (mState.equals("foreground"))
				return true;
			else if (mState.equals("background"))
				return true;
			return mState.equals("active");
		}
		return false;
	}

	public static boolean isKilled() {
		return mState != null && mState.equals("killed");
	}

}
