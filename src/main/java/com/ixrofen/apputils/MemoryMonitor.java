/*
 * Thread subclass kept as a single static instance behind a private constructor, with static start
 * and stop entry points. getAvailableMemory asks the activity manager service to fill a MemoryInfo
 * with current system memory figures.
 */
package com.ixrofen.apputils;

import android.app.ActivityManager;

import com.ixrofen.MainActivity;

/**
 * <p/>
 * Usage:
 * MemoryMonitor.startThread()
 * ...
 * MemoryMonitor.stopThread()
 * <p/>
 */
public class MemoryMonitor extends Thread {

    private static final String TAG = "MemoryMonitor";

    private static final boolean ENABLE_MONITOR = false;

    private static MemoryMonitor mMemoryMonitor;

    private boolean mIsActive = false;
    private int mCounter = 0;
    private long mWhen = -1;

    private MemoryMonitor() {

    }

    @Override
    public void run() {
    }

    public static void startThread() {
    }

    public static void stopThread() {
    }

    private ActivityManager.MemoryInfo getAvailableMemory() {
        // Calls getSystemService on the result of MainActivity.getThis(), so that result must not
        // be null when this runs.
        ActivityManager am = (ActivityManager) MainActivity.getThis().getSystemService(MainActivity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return mi;
    }

    private void printInfo () {
    }

    private void smartSleep(long sleepTime) {
    }
}
