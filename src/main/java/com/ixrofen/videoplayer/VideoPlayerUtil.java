package com.ixrofen.videoplayer;

/**
 * Utility class used for the popup video player.
 */
public class VideoPlayerUtil {
    private VideoPlayerUtil() {
        // This utility class is not publicly instantiable
    }

	/*
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // The value is truncated to whole seconds first: 45,900 ms of 180,000 ms gives 45/180,
        // which is 25. A total under 1000 ms gives totalSec 0.
        long currentSec = (int) (currentDuration / 1000);
        long totalSec = (int) (totalDuration / 1000);

        // calculating percentage
        Double percentage1 = (((double) currentSec) / totalSec) * 100;

        // return percentage
        int percentage = percentage1.intValue();
        return percentage;
    }

	/*
	 * Function to change progress to timer
	 * @param progress
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */

    public static int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        // Example: 25 percent of 180,500 ms uses 180 s, giving 45 s, which is 45,000 ms.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
