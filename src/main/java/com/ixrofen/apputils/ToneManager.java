/*
 * Keeps one shared list of per-session tone players and decides, from a speaker flag and the
 * device ringer mode, whether each new entry rings, vibrates or stays silent. add registers a
 * TonePlayer and hands it to play, which either routes audio through setPlayRingtone or schedules
 * repeated vibration. remove, removeAll and ringerModeChanged stop players and then let
 * stopVibrator decide whether vibration continues for the players left. Two static helpers play
 * the default ringtone or post a notification for testing.
 */
package com.ixrofen.apputils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;

import java.util.ArrayList;

public class ToneManager {
    protected static final String TAG = "ToneManager";
    private static final String VIBRATE_WHEN_RING = "vibrate_when_ringing";
    private static ToneManager mThis;
    /**
     * Lookups by session id take the first match, so list order decides which player a session's
     * queries see.
     */
    private final ArrayList<TonePlayer> mMpList = new ArrayList<>();

    private Handler mHandler = new Handler();
    /**
     * Each run vibrates for 2000 ms; startVibrator posts it at 3000 ms spacing, leaving about one
     * second of pause between bursts.
     */
    private Runnable mVibrator = new Runnable() {
        @Override
        public void run() {
            Vibrator vr = (Vibrator) MainActivity.getThis().getSystemService(Context.VIBRATOR_SERVICE);
            vr.vibrate(2000);
        }
    };
    /**
     * Stopped and cleared at the start of every play, and by remove when its id and type match.
     */
    private TonePlayer mCallWaiting = null;

    private ToneManager() {
    }

    /**
     * The isOutGoing argument is not handed to the player, so its outgoing flag stays false;
     * adding before play lets later lookups and stopVibrator see it.
     */
    public void add(String sessionId, String sessionType, boolean isSpeaker, boolean isOutGoing, int resId, String fileName) {
        TonePlayer tp = new TonePlayer(sessionId, sessionType, resId, fileName);
        synchronized (mMpList) {
            mMpList.add(tp);
        }
        play(tp, sessionId, sessionType, isSpeaker);
    }

    /**
     * With the speaker flag set the tone plays whatever the ringer mode. Otherwise silent mode
     * does nothing, vibrate mode vibrates only while the player keeps its vibrate flag and
     * isVibratorMode agrees, and normal mode clears that flag and plays, so stopVibrator later
     * ignores this player.
     */
    private void play(TonePlayer tp, String sessionId, String sessionType, boolean isSpeaker) {
        if (mCallWaiting != null) {
            mCallWaiting.stopPlay();
            mCallWaiting = null;
        }
        if (tp == null) return;
        int ringerMode = getDeviceRingerMode();
        if (isSpeaker) {
            setPlayRingtone(tp, sessionId, true);
            return;
        }
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (tp.mIsVibratorOn && isVibratorMode(sessionType))
                    startVibrator();
                break;
            default:
                tp.mIsVibratorOn = false;
                setPlayRingtone(tp, sessionId, false);
                break;
        }
    }

    /**
     * Example: isSpeaker false, another audio/video call active and its call object on speaker
     * gives speakerOn true; isSpeaker true always yields false. A plugged headset (value 1) forces
     * the speakerphone off whenever isSpeaker is false.
     */
    private void setPlayRingtone(TonePlayer tp, String sessionId, boolean isSpeaker) {
        if (tp == null) return;
        boolean speakerOn;
        if (AppDataManager.getInstance().isActiveAnotherAVCall(sessionId)) {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getActiveCallObj();
            if (callObj == null) {
                speakerOn = !isSpeaker;
            } else {
                speakerOn = !isSpeaker && callObj.isSpeaker;
            }
        } else {
            speakerOn = !isSpeaker;
        }
        if (!isSpeaker && MocaBridge.mHeadsetPlugged == 1) {
            MocaBridge.setSpeakerphoneOn(false);
        } else {
            MocaBridge.setSpeakerphoneOn(speakerOn);
        }
        tp.startPlay();
    }

    public int getDeviceRingerMode() {
        AudioManager audioManager = (AudioManager) MainActivity.getThis().getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * True only with a vibrator present, a type other than lobby in any case, and either vibrate
     * mode or, in normal mode, the vibrate-when-ringing setting equal to 1 (absent counts as 0).
     * sessionType must not be null.
     */
    public static boolean isVibratorMode(String sessionType) {
        boolean returnOk = false;
        Vibrator vibrate = (Vibrator) MainActivity.getThis().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrate == null || !vibrate.hasVibrator()) return false;
        if (sessionType.equalsIgnoreCase("lobby")) return false;
        AudioManager am = (AudioManager) MainActivity.getThis().getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                returnOk = false;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                returnOk = true;
                break;
            default:
                returnOk = Settings.System.getInt(MainActivity.getThis().getApplicationContext().getContentResolver(), VIBRATE_WHEN_RING, 0) == 1;
                break;
        }
        return returnOk;
    }

    private void startVibrator() {
        // Clearing first keeps repeated calls from stacking schedules; ten posts at 0, 3000, ...,
        // 27000 ms give about 30 seconds of pulsing.
        mHandler.removeCallbacks(mVibrator);
        if (isVibratorMode(""))
            for (int i = 0; i < 10; i++)
                mHandler.postDelayed(mVibrator, 3000 * i);
    }

    /**
     * Always cancels pending bursts, then restarts the full schedule if vibration is allowed and
     * any remaining player still has its vibrate flag.
     */
    private void stopVibrator() {
        mHandler.removeCallbacks(mVibrator);
        if (mMpList.size() <= 0) return;
        if (isVibratorMode("")) {
            synchronized (mMpList) {
                for (TonePlayer tp : mMpList) {
                    if (tp.mIsVibratorOn) {
                        startVibrator();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lets later remove and isPlay calls find players after their session is renamed;
     * sessionId_old must not be null.
     */
    public void replaceSessionId(String sessionId_old, String sessionId_new) {
        synchronized (mMpList) {
            if (mMpList.size() <= 0) return;
            for (TonePlayer tp : mMpList) {
                if (sessionId_old.equals(tp.mSessionId)) tp.mSessionId = sessionId_new;
            }
        }
    }

    public void remove(String sessionId, String sessionType) {
        boolean isPlay = false;
        TonePlayer tpPlay = null;
        synchronized (mMpList) {
            if (mMpList.size() > 0) {
                // A type containing all drops every player of the session; otherwise only the
                // first match on id and type, ignoring case.
                if (sessionType.contains("all")) {
                    // Walking backwards keeps removals from shifting entries not yet visited.
                    for (int i = mMpList.size() - 1; i >= 0; i--) {
                        TonePlayer tp = mMpList.get(i);
                        if (tp.mSessionId.equals(sessionId)) {
                            tp.stopPlay();
                            mMpList.remove(tp);
                        }
                    }
                } else {
                    for (TonePlayer tp : mMpList) {
                        if (tp.mSessionId.equals(sessionId) && tp.mSessionType.equalsIgnoreCase(sessionType)) {
                            tp.stopPlay();
                            mMpList.remove(tp);
                            // Leaving at once keeps the for-each iterator from advancing over the
                            // changed list.
                            break;
                        }
                    }
                }
                if (mCallWaiting != null && mCallWaiting.mSessionId.equals(sessionId) && mCallWaiting.mSessionType.equalsIgnoreCase(sessionType)) {
                    mCallWaiting.stopPlay();
                    mCallWaiting = null;
                }
            }
        }
        stopVibrator();
        // A surviving call-waiting player makes the first entry of its session play again, with
        // that entry's outgoing flag passed as the speaker flag.
        if (mCallWaiting != null) {
            for (int i = 0; i < mMpList.size(); i++) {
                TonePlayer tp = mMpList.get(i);
                if (tp.mSessionId.equals(mCallWaiting.mSessionId)) {
                    tpPlay = tp;
                    isPlay = true;
                    break;
                }
            }
            if (isPlay) {
                play(tpPlay, tpPlay.mSessionId, tpPlay.mSessionType, tpPlay.mIsOutGoing);
            }
        }
    }

    /**
     * Returns the first player actually producing sound, or null when none is.
     */
    public String getPlayingSessionId() {
        synchronized (mMpList) {
            if (mMpList.size() == 0) return null;
            for (TonePlayer tp : mMpList) {
                if (tp.isPlaying()) return tp.mSessionId;
            }
            return null;
        }
    }

    public void removeAll() {
        synchronized (mMpList) {
            if (mMpList.size() > 0) {
                for (TonePlayer tp : mMpList) {
                    tp.stopPlay();
                }
                mMpList.clear();
            }
        }
        if (mCallWaiting != null) {
            mCallWaiting.stopPlay();
            mCallWaiting = null;
        }
        // The list is empty by now, so stopVibrator only cancels.
        stopVibrator();
    }

    public boolean isPlay(String sessionId) {
        boolean returnOk = false;
        synchronized (mMpList) {
            for (TonePlayer tp : mMpList) {
                // Only the first id match is checked, so a later player of the same session is
                // never consulted.
                if (tp.mSessionId.equalsIgnoreCase(sessionId)) {
                    returnOk = tp.isPlaying();
                    break;
                }
            }
        }
        return returnOk;
    }

    public static ToneManager getInstance() {
        // Created lazily on first call and reused afterwards.
        if (mThis == null) mThis = new ToneManager();
        return mThis;
    }

    public void ringerModeChanged() {
        stopVibrator();
    }

    /**
     * TESTING OPERATION
     */
    public static void testRingTone(final StringBuffer log, Context context, long delays, Handler handler) {
        // Plays the current default ringtone and stops it after delays ms when delays is positive
        // and a handler is given; any failure is swallowed.
        try {
            final Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
            ringtone.play();
            if (delays > 0 && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ringtone.stop();
                    }
                }, delays);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts an ongoing notification sounding the default ringtone, appends its URI and path to log
     * when given, and cancels it after delays ms.
     */
    public static void testNotification(final StringBuffer log, Context context, int resourceId, String title, String info, long delays, Handler handler) {
        try {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "notificationChannelId");
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mBuilder.setSound(uri);

            if (log != null) {
                log.append("\nTYPE:RINGTONE");
                log.append("\nURI:");
                log.append(uri);
                if (uri != null) {
                    log.append("\nPath:");
                    log.append(uri.getPath());
                } else {
                    log.append("\nPath:NULL");
                }
            }

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(info);
            mBuilder.setTicker(title + " : " + info);
            mBuilder.setWhen(System.currentTimeMillis());

            mBuilder.setSmallIcon(resourceId);
            mBuilder.setShowWhen(true);
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(true); //when user clicked
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id makes each call replace the previous test notification.
            int UNIQUE_NOTIFICATION_ID = 788267878;
            manager.notify(UNIQUE_NOTIFICATION_ID, mBuilder.build());

            if (delays > 0 && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.cancel(UNIQUE_NOTIFICATION_ID);
                    }
                }, delays);
            }
        } catch (Exception e) {
        }
    }
}
