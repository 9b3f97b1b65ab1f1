/*
 * Wraps AudioManager for call audio. The constructor takes a snapshot of the user's speakerphone,
 * mode and call volume. The route methods all go through setAudioRoute, which picks the mode and
 * the speaker or Bluetooth path and records the resulting speaker state in mSpeakerOn.
 * revertToAppSettings reapplies that recorded state, and revertToUserSettings puts back the saved
 * call volume.
 */
package com.brivera.android;

import android.content.Context;
import android.media.AudioManager;

/**
 * This class manages audio device related settings at high level.
 * 1. At init the user settings are stored.
 * 2. The user's call volume and speaker settings can be restored.
 * 3. Audio is routed to standard speaker/headset/BT.
 */

final class MocaAudioDeviceControl {

    public static final String TAG = "MocaAudioDeviceControl";

    private boolean USER_DEVICE_SPEAKER_PHONE_ON;
    private int USER_DEVICE_MODE;
    private int USER_DEVICE_VOLUME_CALL;

    private final AudioManager mAudioManager;
    /**
     * Last speakerphone state read from AudioManager; revertToAppSettings applies it again.
     */
    private boolean mSpeakerOn = false;

    public MocaAudioDeviceControl(Context context) {
        mAudioManager = (AudioManager) (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        captureUserSettings();
    }

    private void captureUserSettings() {
        USER_DEVICE_SPEAKER_PHONE_ON = mAudioManager.isSpeakerphoneOn();
        USER_DEVICE_MODE = mAudioManager.getMode();
        USER_DEVICE_VOLUME_CALL = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public void revertToAppSettings() {
        // 70% of the maximum, truncated by the cast: a maximum of 7 gives 4.9 and then 4.
        int callVolume = (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 0.7F);
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                callVolume,
                0);
        mAudioManager.setSpeakerphoneOn(mSpeakerOn);
        if (mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * With bIsCall, the speaker ends up on, except when it is already on and the user's saved
     * state was off, in which case it is turned off. The saved call volume is restored either way.
     */
    public void revertToUserSettings(boolean bIsCall) {
        if (bIsCall) {
            if (mAudioManager.isSpeakerphoneOn() == false) {
                mAudioManager.setSpeakerphoneOn(true);
            } else {
                if (mAudioManager.isSpeakerphoneOn() != USER_DEVICE_SPEAKER_PHONE_ON) {
                    mAudioManager.setSpeakerphoneOn(USER_DEVICE_SPEAKER_PHONE_ON);
                }
            }
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, USER_DEVICE_VOLUME_CALL, 0);
    }

    /**
     * Only "tone" with toSpeaker leaves the mode untouched and gives way to an A2DP or wired
     * headset. "tone" without speaker sets MODE_NORMAL, and any other category sets
     * MODE_IN_COMMUNICATION.
     */
    private void setAudioRoute(String cat, boolean toSpeaker) {
        try {
            boolean routeSpeaker = toSpeaker;
            if (cat.equals("tone") && toSpeaker) {
                if (mAudioManager.isBluetoothA2dpOn()) {
                    routeSpeaker = false;
                } else if (mAudioManager.isWiredHeadsetOn()) {
                    routeSpeaker = false;
                }
            } else {
                int newAudioMode = mAudioManager.getMode();
                if (cat.equals("tone")) {
                    if (newAudioMode != AudioManager.MODE_NORMAL) {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                } else if (newAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }

            mSpeakerOn = mAudioManager.isSpeakerphoneOn();
            // Speaker route: SCO is switched off when A2DP is on, then the speaker is turned on if
            // needed. Otherwise A2DP moves audio to SCO, or a speaker that was on is switched off.
            if (routeSpeaker) {
                //turn off BT if it's ON and audio routine is routing to internal speaker or headset
                if (mAudioManager.isBluetoothA2dpOn()) {
                    mAudioManager.setBluetoothScoOn(false);
                }
                //Check if Speaker was already ON, else turn it ON
                if (!mSpeakerOn) {
                    mAudioManager.setSpeakerphoneOn(true);
                }
            } else {
                if (mAudioManager.isBluetoothA2dpOn()) {
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                } else if (mSpeakerOn) {
                    mAudioManager.setSpeakerphoneOn(false);
                }
                //Check if Speaker was already ON, then turn it OFF
            }
            // Reads the state back after the changes so mSpeakerOn matches what the device
            // applied; an exception skips this and leaves the earlier value.
            mSpeakerOn = mAudioManager.isSpeakerphoneOn();

        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the cached state from AudioManager before returning it.
     */
    public boolean isSpeakerphoneOn() {
        mSpeakerOn = mAudioManager.isSpeakerphoneOn();
        return mSpeakerOn;
    }

    public void audioRouteForVoiceCall(boolean toSpeaker) {
        setAudioRoute("voice", toSpeaker);
    }

    /**
     * Only toSpeaker reaches the routing.
     */
    public void audioRouteForTone(boolean inCall, boolean toSpeaker, boolean ring) {
        setAudioRoute("tone", toSpeaker);
    }

    public void audioRouteForDefault(boolean toSpeaker) {
        setAudioRoute("none", toSpeaker);
    }

    private void showMode(String lable) {
    }

}
