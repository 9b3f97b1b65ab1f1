/*
 * Wraps one MediaPlayer for a session's tone, taking its sound from a URI, a file path or a
 * resource, in that order of preference. startPlay builds and starts the player, optionally loops
 * by rebuilding it on completion, and arms a stop timer when a duration is set; stopPlay, the
 * timer and the error listener all end it. A listener hears error and completion events.
 */
package com.ixrofen.apputils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.brivera.android.Moca;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;

import java.io.File;

public class TonePlayer {

    public static interface TonePlayerListener {
        public void onTonePlayerResponse(String sessionId, String sessionType, String msg);
    }

    private final String TAG = getClass().getSimpleName();
    public String mSessionId;
    public String mSessionType;
    /**
     * Checked on each completion: true rebuilds and replays, false ends playback.
     */
    public boolean mLooping = true;
    public boolean mIsOutGoing = false;
    public boolean mIsVibratorOn = true;
    public int mResId;
    public int mDurationInMs;

    private MediaPlayer mMP;
    private boolean mIsCompleted = false;
    private Uri mUri = null;
    private Handler mHandler = new Handler();
    private TonePlayerListener mListener;
    public String mSongPath;

    public TonePlayer(String sessionId, String sessionType, Uri uri) {
        mSessionId = sessionId;
        mSessionType = sessionType;
        mUri = uri;
    }

    public TonePlayer(String sessionId, String sessionType, boolean isOutGoing, int resId, String fileName) {
        mSessionId = sessionId;
        mSessionType = sessionType;
        mIsOutGoing = isOutGoing;
        mResId = resId;
        mSongPath = fileName;
    }

    public TonePlayer(String sessionId, String sessionType, int resId, String fileName) {
        this(sessionId, sessionType, false, resId, fileName);
    }

    public void setLoop(boolean on) {
        mLooping = on;
    }

    public void setListener(TonePlayerListener listener) {
        mListener = listener;
    }

    /**
     * A file path is used only if the file exists and is non-empty, and a resource only when
     * mResId is not -1; otherwise false is returned without a player. Exceptions also yield false.
     */
    public boolean startPlay() {
        try {
			if (mUri != null) {
				mMP = MediaPlayer.create(MainActivity.getThis(), mUri);
			} else if (!TextUtils.isEmpty(mSongPath)) {
				final File file = new File(mSongPath);
				if (!file.exists() || file.length() == 0) {
					return false;
				}
				mMP = MediaPlayer.create(MainActivity.getThis(), Uri.parse(mSongPath));
			} else if (mResId != -1) {
				mMP = MediaPlayer.create(MainActivity.getThis(), mResId);
			} else {
				return false;
			}

			// Call-end tones, and chat tones when no call is active, go to the speaker unless a
			// headset is plugged in.
			if (mSessionType.equals("callend") || (mSessionType.equals("chat") && !AppDataManager.getInstance().isThereActiveCall())) {
				if (MocaBridge.mHeadsetPlugged > 0) {
					MocaBridge.setSpeakerphoneOn(false);
				} else {
					MocaBridge.setSpeakerphoneOn(true);
				}
			}
			mMP.start();
			mMP.setLooping(mLooping);
			mIsCompleted = false;
			mMP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mHandler.removeCallbacks(mTimerToStop);
					stopPlay();
					if (mListener != null) {
						mListener.onTonePlayerResponse(mSessionId, mSessionType, "onError{what:" + what + ",extra:" + extra + "}");
					}
					return false;
				}
			});
			mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (mp != null) {
						// The finished player is released here, so a looping restart creates a
						// fresh one via startPlay.
						mp.release();
					}
                    if (mListener != null) {
                        mListener.onTonePlayerResponse(mSessionId, mSessionType, "onCompletion{loop:" + mLooping + ",isComplete:" + mIsCompleted + "}");
                    }
					if (mLooping) {
						startPlay();
					} else {
						// Marking completion first makes stopPlay return before touching the
						// already released player.
						mIsCompleted = true;
						mHandler.removeCallbacks(mTimerToStop);
						stopPlay();
					}
				}
			});
			if (mDurationInMs > 0) {
				mHandler.postDelayed(mTimerToStop, mDurationInMs);
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

    /**
     * Clearing mLooping stops the completion listener from restarting playback.
     */
    public void stopPlay() {
        try {
            boolean noActiveCall = !GsmPhoneStateListener.isActive(false);
            if (noActiveCall && Moca.instance().isSpeakerphoneOn()) MocaBridge.setSpeakerphoneOn(Moca.instance().isSpeakerphoneOn());
            mLooping = false;
            if (mIsCompleted) return;

            if (mMP != null) {
                if (mMP.isPlaying()) {
                    mMP.stop();
                }
                mMP.release();
            }
            mHandler.removeCallbacks(mTimerToStop);
		} catch (Exception e) {
		}
	}

	/**
	 * Reports false after completion or if the player throws.
	 */
	public boolean isPlaying() {
		boolean returnOk = false;
		try {
			if (!mIsCompleted && mMP != null && mMP.isPlaying()) {
				returnOk = true;
			}
		} catch (Exception e) {
		}
		return returnOk;
	}

	/**
	 * Example: 5 seconds gives 5000 ms; only players started afterwards arm the stop timer.
	 */
	public void setDuration(int durationInSecond) {
		mDurationInMs = durationInSecond * 1000;
	}

	private Runnable mTimerToStop = new Runnable() {
		@Override
		public void run() {
			stopPlay();
		}
	};
}
