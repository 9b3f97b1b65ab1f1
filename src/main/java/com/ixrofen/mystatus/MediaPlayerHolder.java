package com.ixrofen.mystatus;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Plays a status video on a SurfaceView. loadMedia prepares the file in the background and, when
 * asked, starts it once ready; play before that point starts it as soon as it is prepared. The
 * listener hears true when playback runs to the end and false when the file cannot be played.
 */
public class MediaPlayerHolder implements SurfaceHolder.Callback {

    public interface OnMediaPlayerListener {
        void onMediaPlayerComplete(boolean completed);
    }

    private final SurfaceView mSurfaceView;
    private MediaPlayer mMediaPlayer = null;
    private OnMediaPlayerListener mListener = null;
    private boolean mIsPrepared = false;
    private boolean mPlayWhenPrepared = false;

    public MediaPlayerHolder(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(this);
    }

    public void setOnMediaListener(OnMediaPlayerListener listener) {
        mListener = listener;
    }

    public void loadMedia(String path, boolean playWhenReady) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }
        mIsPrepared = false;
        mPlayWhenPrepared = playWhenReady;
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                if (mPlayWhenPrepared) {
                    mp.start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onMediaPlayerComplete(true);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mIsPrepared = false;
                if (mListener != null) {
                    mListener.onMediaPlayerComplete(false);
                }
                return true;
            }
        });
        // The screens hide the surface before each item; a video shows it again (a hidden
        // SurfaceView gets no surface to play on).
        mSurfaceView.setVisibility(View.VISIBLE);
        try {
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(this);
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                mMediaPlayer.setDisplay(holder);
            }
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onMediaPlayerComplete(false);
            }
        }
    }

    public void play() {
        if (mMediaPlayer == null) {
            return;
        }
        if (mIsPrepared) {
            mMediaPlayer.start();
        } else {
            mPlayWhenPrepared = true;
        }
    }

    public void pauseVideo() {
        mPlayWhenPrepared = false;
        if (mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases the player and lets go of the surface.
     */
    public void stopVideo() {
        mSurfaceView.getHolder().removeCallback(this);
        mPlayWhenPrepared = false;
        mIsPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Back to the idle state, ready for loadMedia.
     */
    public void reset() {
        mPlayWhenPrepared = false;
        mIsPrepared = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mIsPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
