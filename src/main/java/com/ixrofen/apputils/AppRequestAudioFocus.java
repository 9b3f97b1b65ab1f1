/*
 * Wraps AudioManager focus requests for music playback and tracks whether focus is currently held.
 * init() must be called first, because both other methods use the AudioManager it stores.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.media.AudioManager;

public class AppRequestAudioFocus {
    private static final String TAG = "AppRequestAudioFocus";
    private static String SERVICE_CMD = "com.sec.android.app.music.musicservicecommand";
    private static final String CMD_NAME = "command";
    private static final String CMD_STOP = "pause";

    private AudioManager mAudioManager;
    public boolean mAudioFocusGranted = false;

    public void init(Context context){
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for lasting focus on the music stream. The flag is set on a grant but not cleared on
     * refusal, so this still returns true if an earlier grant was never abandoned.
     */
    public boolean requestAudioFocus( AudioManager.OnAudioFocusChangeListener focusListener ) {
        int result = mAudioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            mAudioFocusGranted = true;
        }
        return mAudioFocusGranted;
    }

    /**
     * Clears the flag only when AudioManager reports that the abandon succeeded.
     */
    public void abandonAudioFocus( AudioManager.OnAudioFocusChangeListener focusListener ) {
        int result =  mAudioManager.abandonAudioFocus( focusListener );
        if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            mAudioFocusGranted = false;
        }
    }
}
