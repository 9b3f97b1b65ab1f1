/*
 * Singleton that plays a number of 2-second vibrations spaced 3 seconds apart, according to a
 * vibrate mode. All bursts go through one Handler and one shared Runnable, so one removeCallbacks
 * cancels every pending burst. No pattern is posted when the device already vibrates for ringing.
 */
package com.ixrofen.apputils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import com.brivera.android.MocaSettings;
import com.ixrofen.MainActivity;

public class VibrateManager {

    protected static final String TAG = "VibrateManager";
    /**
     * Created without a Looper, so it binds to the looper of the thread that first loads this
     * class; that thread must have one.
     */
    private Handler mHandler = new Handler();

    private static final String VIBRATE_WHEN_RING = "vibrate_when_ringing";

    private Runnable mVibrator = new Runnable() {
        @Override
        public void run() {
            Vibrator vibrator = (Vibrator) MainActivity.getThis().getSystemService(Context.VIBRATOR_SERVICE);
            long milliseconds = 2000; // 2 seconds
            vibrator.vibrate(milliseconds);
        }
    };

    private VibrateManager() {
    }

    private static VibrateManager mInstance = new VibrateManager();

    public static VibrateManager getInstance() {
        return mInstance;
    }

    public void startVibrator(MocaSettings.MOCA_VIBRATE_MODE vibrateMode) {
        if (vibrateMode == MocaSettings.MOCA_VIBRATE_MODE.VIBRATE_MODE_OFF)
            return;

        // Clears earlier pending bursts so repeated starts do not stack.
        mHandler.removeCallbacks(mVibrator);
        if (isDeviceVibrateOn())
            return;
        int count = 0;
        switch (vibrateMode) {
            case VIBRATE_MODE_SHORT:
                count = 1;
                break;
            case VIBRATE_MODE_DEFAULT:
                count = 3;
                break;
            case VIBRATE_MODE_LONG:
                count = 5;
                break;
            default:
                count = 0;
                break;
        }

        // For example, VIBRATE_MODE_DEFAULT gives count 3, posted at 0, 3000 and 6000 ms; each
        // 2000 ms burst leaves a 1-second gap.
        for (int i = 0; i < count; i++) {
            long when = i * 3000;
            mHandler.postDelayed(mVibrator, when);
        }
    }

    public void stopVibrator() {
        mHandler.removeCallbacks(mVibrator);
    }

    /**
     * True only when the device has a vibrator and the ringer is in vibrate mode, or the ringer is
     * not silent and the system vibrate-when-ringing setting is 1, read with default 0.
     */
    private static boolean isDeviceVibrateOn() {
        Vibrator vibrator = (Vibrator) MainActivity.getThis().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
            return false;
        if (vibrator.hasVibrator()) {
            AudioManager audioManager = (AudioManager) MainActivity.getThis().getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                return true;
            } else if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                ContentResolver contentResolver = MainActivity.getThis().getApplicationContext().getContentResolver();
                boolean manualVibrator = Settings.System.getInt(contentResolver, VIBRATE_WHEN_RING, 0) == 1;
                if (manualVibrator) {
                    return true;
                }
            }
        }
        return false;
    }
}
