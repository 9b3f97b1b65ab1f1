/*
 * Picks a video encoding frame rate from a one-time CPU and RAM probe held in static state. init()
 * must run first; until then getEncodeFrameRate() returns the default of 10.
 */
package com.brivera.android;

/**
 * Device information
 */
public class MocaAppDeviceInfo {

    public static int mEncodeFrameRate = 10;

    public static void init() {
        MocaAppDeviceInfo.updateSpec();
        // Becomes 15 only when both probes reach UNIT_GB: for example, 1,800,000 kHz and 2,900,000
        // kB qualify. A failed probe left at -1 keeps the rate at 10.
        if (MocaAppDeviceInfo.mIsAverageSpec) {
            mEncodeFrameRate = 15;
        }
    }

    public static int getEncodeFrameRate() {
        return mEncodeFrameRate;
    }


    private static void updateSpec() {
        try {
            // The probe runs only while both values are still -1, so later calls reuse the first
            // result.
            if (mSpeedKhz == -1 && mRamInKb == -1) {
                mSpeedKhz = MocaAppUtils.getProcessorSpeedInKHz();
                mRamInKb = MocaAppUtils.getTotalRamInKB();

                mIsAverageSpec = (mSpeedKhz >= 1 * UNIT_GB && mRamInKb >= 1 * UNIT_GB);
                if (mSpeedKhz >= (1.2 * UNIT_GB)) {
                    if (mRamInKb > (1.2 * UNIT_GB)) {
                    } else if (mRamInKb == (1.2 * UNIT_GB)) {
                    } else {
                    }
                }

                if (mSpeedKhz >= (2 * UNIT_GB)) {
                    if (mRamInKb < (2 * UNIT_GB)) {
                    } else if (mRamInKb == (2 * UNIT_GB)) {
                    } else {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 1,000,000 is 1 GHz in kHz and about 1 GB in kB, so one constant serves both thresholds.
     */
    private static final int UNIT_GB = 1000000;

    private static long mSpeedKhz = -1;
    private static long mRamInKb = -1;
    private static boolean mIsAverageSpec = false;

    public static long getClockSpeedInKHz() {
        return mSpeedKhz;

    }

    /**
     * Returns RAM in kilobytes, or -1 before init() or after a failed read.
     */
    public static long getRamInKHz() {
        return mRamInKb;

    }

}
