/*
 * Shows elapsed time since mStartTime in a TextView, updated about once a second. The thread
 * itself only loops and sleeps, posting mUpdateTimer to a Handler so that setText runs on the
 * thread the Handler was created on. The no-argument Handler binds to the constructing thread's
 * Looper, so the timer must be built on a looper thread such as the UI thread. startTimer sets the
 * flag and starts the thread, and stopTimer clears it so the loop ends within about 100 ms.
 */
package com.ixrofen.apputils;

import android.os.Handler;
import android.widget.TextView;

public class DisplayTimer extends Thread {
	private final String TAG = getClass().getSimpleName();
	private boolean 	 mTimerOn = false;
	private TextView 	 mDisplayTimer;
	private final Handler mTimerHandler;
	private long     	 mStartTime = 0;
	private final boolean mOmitZeroHours;
	private final String mFromTag;

	/**
	 * Example: 3,725,000 ms elapsed gives 3725 s, hours 1, seconds 3725 % 60 = 5, minutes 62 % 60
	 * = 2, so "01:02:05"; hours wrap at 24.
	 */
	private final Runnable mUpdateTimer = new Runnable() {
		public void run() {
			long start = mStartTime;
			long millis = System.currentTimeMillis() - start;
			int seconds = (int) (millis / 1000);
			int hours = seconds / 3600;

			seconds = seconds % 60;
			int minutes = (int) (millis / 60000 % 60);

			hours = hours % 24;
			String tm = getFormattedTime(hours, minutes, seconds);

			mDisplayTimer.setText(tm);
		};
	};

	public DisplayTimer(String fromTag, TextView textView, boolean omitZeroHours) {
		mFromTag = fromTag;
		mDisplayTimer = textView;
		mTimerHandler = new Handler();
		mOmitZeroHours = omitZeroHours;
	}

	/**
	 * Removes pending updates so none are queued for the old view; later ticks write to the new
	 * one.
	 */
	public void updateTimerTextView(TextView textView) {
		mTimerHandler.removeCallbacks(mUpdateTimer);
		mDisplayTimer = textView;
	}

	/**
	 * The start time is kept if the timer is already on, so a running count is not reset.
	 */
	public void startTimer() {
		if (!mTimerOn) {
			mStartTime = System.currentTimeMillis();
			mTimerOn = true;
		}
		this.start();
	}

	/**
	 * Takes an epoch-millisecond start, so the display can show time counted from an earlier
	 * moment; the next tick uses it.
	 */
	public void resetStartTimer(long startTime) {
		mTimerHandler.removeCallbacks(mUpdateTimer);
		mStartTime = startTime;
	}

	public void stopTimer() {
		mTimerHandler.removeCallbacks(mUpdateTimer);
		mTimerOn = false;
	}

	/**
	 * With mOmitZeroHours, zero hours are dropped ("02:05"), and non-zero hours are not padded
	 * ("1:02:05").
	 */
	private String getFormattedTime(int hours, int minutes, int seconds) {
		String fullMsg = "";
		try {
			if (mOmitZeroHours) {
				fullMsg = fullMsg + ((hours > 0) ? hours + ":" : "");
			} else {
				fullMsg = fullMsg + (hours > 9 ? hours : "0" + hours) + ":";
			}
			fullMsg = fullMsg + (minutes > 9 ? minutes : "0" + minutes) + ":";
			fullMsg = fullMsg + (seconds > 9 ? seconds : "0" + seconds);
		} catch (Exception e) {
		}
		return fullMsg;
	}

	private void refreshTimer() {
		mTimerHandler.post(mUpdateTimer);
	}

	@Override
	public void run() {
		try {

			// Each pass posts one update and then sleeps about a second; an interrupt or other
			// exception ends the thread silently.
			while (mTimerOn) {
				refreshTimer();
				smartSleep();
			}

		} catch (Exception e) {
		}
	}

	// Sleeps about one second in short steps so that stopTimer() takes effect quickly.
	private void smartSleep() throws Exception {
		final long SLEEPTIME = 100;
		final int LOOPCOUNT = 10;
		for (int i = 0; i < LOOPCOUNT; i++) {
			Thread.sleep(SLEEPTIME);
			if (!mTimerOn)
				break;
		}

	}
}
