/*
 * Drives an Android MediaPlayer that renders into a TextureView, keeps a seek bar and time labels
 * in step with it, and reports Play, Pause, Stop and Finish to an OnPlayerListener. init inflates
 * the layout, wires the listeners and creates the player. play and restart post a short delayed
 * task that calls prepare, which either resumes at mCurrentPos when mIsPause is set or loads the
 * source through initMediaPlayer. The flags mIsPause, mLastPlayerState, mIsDestroy, mIsSeekStart
 * and the saved positions carry state across pause, stop, completion, surface loss and
 * configuration changes. initMediaPlayer binds whatever mSurface the last
 * onSurfaceTextureAvailable created, and mUpdateTimeTask polls the position while playback runs.
 */
package com.ixrofen.videoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivera.android.Moca;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.io.IOException;

/**
 * Implements three listener interfaces so the instance itself receives surface lifecycle events,
 * playback completion and seek bar drags.
 */
public class VideoPlayer implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = VideoPlayer.class.getSimpleName();
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the delayed play and
     * restart tasks and mUpdateTimeTask all run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Position in milliseconds saved by pause, mediaPlayerDestroy or setCurrentPosition, which the
     * resume branch of prepare seeks to; onCompletion sets it to 0.
     */
    private int mCurrentPos = -1;
    /**
     * Set only when onConfigurationChanged pauses a playing video; -1 means there is nothing for
     * playWhereLeft to resume.
     */
    private int mAutoRotationCurrentPos = -1;
    /**
     * True after a pause, after the surface is lost mid-play, or after prepare parks a stopped
     * player; it selects the resume branch in prepare.
     */
    private boolean mIsPause;
    /**
     * Static, so one value is shared by every VideoPlayer; the next fresh prepare in any instance
     * consumes it and sets it back to -1.
     */
    private static int mStartVideoPos = -1;
    /**
     * True while the video is fitted at its own size; each full-screen click flips it.
     */
    private boolean mIsNormal = true;
    /**
     * Target dimensions read by adjustAspectRatio, taken from either the video or the display.
     */
    private int mVideoWidth, mVideoHeight;
    private LinearLayout mLlSeekBarHolder;
    private ImageView mIvEmptyView;
    private ImageView mIvPlay;
    private Context mContext;
    private Uri mTargetUri;
    /**
     * Set when the surface is destroyed while playing or paused; onSurfaceTextureAvailable
     * rebuilds playback only when it is set.
     */
    private boolean mIsDestroy;
    private TextView mTvCurrentDuration;
    private TextView mTvTotalDurationVideo;
    private SeekBar mVideoSeekBar;
    private SeekBar mSeekBarVolume;
    private TextureView mTextureView;
    private Surface mSurface;

    /**
     * Moca's speakerphone flag captured by a fresh prepare, handed back by restoreSpeakerMode on
     * stop and completion.
     */
    private boolean mIsSpeaker = false;

    private MediaPlayer mMediaPlayer;

    private ImageView mIvAudio;

    /**
     * Values passed to the listener, also reused for mLastPlayerState, where None means no saved
     * state and Stop means the player was stopped or finished.
     */
    public enum PlayerInfo {
        None, Play, Pause, Stop, Finish
    }

    // used when the app is backgrounded
    // to restore the player's state
    private PlayerInfo mLastPlayerState = PlayerInfo.None;

    /**
     * Used to show a video is an audio.
     */
    private boolean mIsAudioFile;

    /**
     * While scrubbing and resuming video player
     */
    private boolean mIsSeekStart;

    /**
     * Receives Play, Pause, Stop and Finish; no path in this class sends None.
     */
    public interface OnPlayerListener {
        public void onPlayerInfo(PlayerInfo info);
    }

    private OnPlayerListener mListener;

    /**
     * Only stop checks the listener for null; the other paths call it directly.
     */
    public VideoPlayer(OnPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Initialize video player view.
     *
     * @param context
     * @param llPlayer
     * @throws Exception
     */
    public void init(Context context, LinearLayout llPlayer) throws Exception {
        // Passes a null path on, and the play icon's click handler later gives that path to
        // FileUtils.isValidFile.
        init(context, llPlayer, null);
    }

    /**
     * Initialize video player view.
     *
     * @param context
     * @param llPlayer
     * @param path
     */
    public void init(Context context, LinearLayout llPlayer, final String path) {
        mContext = context;
        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.videoplayer_child, null);
        mLlSeekBarHolder = (LinearLayout) view.findViewById(R.id.vcLlSeekBarHolder);
        mTvCurrentDuration = (TextView) view.findViewById(R.id.vpChildTvCurrentDuration);
        mTvTotalDurationVideo = (TextView) view.findViewById(R.id.vpChildTvTotalDuration);
        mTextureView = (TextureView) view.findViewById(R.id.vpChildSurfaceView);
        ImageView ivFullScreen = (ImageView) view.findViewById(R.id.vpChildIvFullScreen);
        mIvEmptyView = (ImageView) view.findViewById(R.id.vpChildIvEmptyView);
        mIvPlay = (ImageView) view.findViewById(R.id.vcRlIvPlay);
        mIvAudio = (ImageView) view.findViewById(R.id.vcRlIvAudio);
        mIvAudio.setVisibility(View.GONE);

        // Registered before the view is added to llPlayer, so onSurfaceTextureAvailable can fire
        // once the TextureView is attached and laid out.
        mTextureView.setSurfaceTextureListener(this);
        // A player left from an earlier init is released before it is replaced.
        release();
        // The new player has no data source until initMediaPlayer sets one.
        mMediaPlayer = new MediaPlayer();
        mVideoSeekBar = (SeekBar) view.findViewById(R.id.vpChildSbVideo);
        mSeekBarVolume = (SeekBar) view.findViewById(R.id.vcRlSbVolumeControl);
        mMediaPlayer.setOnCompletionListener(this);
        mTvCurrentDuration.setTextColor(MainActivity.getColorPrimary());
        mTvTotalDurationVideo.setTextColor(MainActivity.getColorPrimary());

        // Each call to init adds another inflated child to llPlayer.
        llPlayer.addView(view);
        mIvPlay.setVisibility(View.GONE);
        resetPlayer();
        AppUtils.setBackgroundBg(mIvPlay, true);

        mVideoSeekBar.setOnSeekBarChangeListener(this);
        ivFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering full screen fits the display's ratio, for example 1080 by 2340 pixels,
                // instead of the video's; leaving takes the video's own size back.
                if (mIsNormal) {
                    DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
                    mVideoWidth = displaymetrics.widthPixels;
                    mVideoHeight = displaymetrics.heightPixels;
                } else {
                    mVideoWidth = mMediaPlayer.getVideoWidth();
                    mVideoHeight = mMediaPlayer.getVideoHeight();
                }
                mIsNormal = !mIsNormal;
                adjustAspectRatio();
            }
        });

        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (mIvPlay.getVisibility() == View.VISIBLE) {
                        mIvPlay.setVisibility(View.GONE);
                    }

                    // The path is the one captured by init; an invalid file only shows a toast,
                    // and any exception from play is swallowed.
                    if (FileUtils.isValidFile(path)) {
                        play(path);
                    } else {
                        ToastMgr.add(Lang.getText("W147", "Sorry, this media file doesn't exist on your internal storage."), -1);
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Returns 0 until the holder has been laid out.
     */
    public int getSeekBarHolderHeight() {
        return mLlSeekBarHolder.getHeight();
    }

    /**
     * Only sets range and position; this class attaches no change listener to the volume seek bar.
     */
    public void initSeekBarVolume(int maxVolume, int currentVolume) {
        mSeekBarVolume.setMax(maxVolume);
        mSeekBarVolume.setProgress(currentVolume);
    }

    public void setSeekBarVolumeProgress(int progress) {
        mSeekBarVolume.setProgress(progress);
    }

    /**
     * Handles visibility state of volume seek bar.
     *
     * @param visibility
     */
    public void setSeekBarVolumeVisibility(int visibility) {
        // 1 acts as a toggle request, because View.VISIBLE, INVISIBLE and GONE are 0, 4 and 8; any
        // other value is applied directly.
        if (visibility == 1) {
            if (mSeekBarVolume.getVisibility() == View.VISIBLE) {
                mSeekBarVolume.setVisibility(View.GONE);
            } else {
                mSeekBarVolume.setVisibility(View.VISIBLE);
            }
        } else {
            mSeekBarVolume.setVisibility(visibility);
        }
    }

    /**
     * Uses the same toggle rule as the volume bar: 1 flips the holder, any other value is applied
     * as a View visibility.
     */
    public void setSeekBarDurationVisibility(int visibility) {
        if (visibility == 1) {
            if (mLlSeekBarHolder.getVisibility() == View.VISIBLE) {
                mLlSeekBarHolder.setVisibility(View.GONE);
            } else {
                mLlSeekBarHolder.setVisibility(View.VISIBLE);
            }
        } else {
            mLlSeekBarHolder.setVisibility(visibility);
        }
    }

    /**
     * Resets only the flag and the UI; the MediaPlayer itself is untouched.
     */
    private void resetPlayer() {
        mIsDestroy = false;
        mVideoSeekBar.setProgress(0);
        mTvCurrentDuration.setText("0:00");
		mTvTotalDurationVideo.setText("0:00");
	}

    /**
     * For audio the embedded cover art is loaded first, so isAudioFile must be called before play.
     * The work is posted with a 1 ms delay, so it runs on the handler after the caller returns; it
     * pauses when playing and otherwise reports Play and calls prepare, which catches its own
     * exceptions, as pause does.
     */
    public void play(final String path) {
        if (mIsAudioFile) {
            setAudioMetaData(path);
        }

        mTargetUri = Uri.parse(path);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mTargetUri.toString().isEmpty()) {
                        if (isPlaying()) {
                            pause();
                        } else {
                            mListener.onPlayerInfo(PlayerInfo.Play);
                            prepare();
                        }
                    }
                } catch (Exception e1) {
                    showAlert(path);
                }
            }
        }, 1L);
    }


    /**
     * Stops and resets the player, records Stop as the last state and restores the speaker flag;
     * the seek bar stays disabled until a later prepare enables it, and mUpdateTimeTask ends
     * itself because the player no longer plays.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mIsPause = false;
            if (mListener != null) {
                mListener.onPlayerInfo(PlayerInfo.Stop);
            }
            mVideoSeekBar.setProgress(0);
            mVideoSeekBar.setEnabled(false);
            mTvCurrentDuration.setText("0:00");
            restoreSpeakerMode();
            resetLastState();

            // prepare the player again and go back to the start
            initMediaPlayer();
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Waits 100 ms, then stops and resets a playing or paused player and clears the pause flag and
     * saved state, so prepare takes its fresh branch unless mIsSeekStart is set; unlike play, Play
     * is reported after prepare.
     */
    public void restart(final String path) {
        mTargetUri = Uri.parse(path);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!mTargetUri.toString().isEmpty()) {
                        if (mMediaPlayer.isPlaying() || mIsPause) {
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                            mLastPlayerState = PlayerInfo.None;
                            mIsPause = false;
                        }
                        prepare();
                        mListener.onPlayerInfo(PlayerInfo.Play);
                    }
                } catch (Exception e1) {
                    showAlert(path);
                }
            }
        }, 100L);
    }

    /**
     * The configuration argument is not read; only a playing video is paused, its position goes to
     * a separate field, and neither mIsPause nor the listener is touched.
     */
    public void onConfigurationChanged(Configuration mConfig) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mAutoRotationCurrentPos = mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Resumes playback from the position saved on a configuration change.
     */
    public void playWhereLeft() {
        if (mAutoRotationCurrentPos == -1)
            return;

        try {
            // mIsPause is set here and stays true after start, so a later prepare takes its resume
            // branch.
            mIsPause = true;
            // Seeks only when setSeekStart flagged it; otherwise playback continues from the
            // position the pause left.
            if (mIsSeekStart) {
                mMediaPlayer.seekTo(mAutoRotationCurrentPos);
                mIsSeekStart = false;
            }
            mAutoRotationCurrentPos = -1;
            MocaBridge.setSpeakerphoneOn();
            mMediaPlayer.start();
            // First progress update after 100 ms; the task then reschedules itself.
            mHandler.postDelayed(mUpdateTimeTask, 100L);
            mListener.onPlayerInfo(PlayerInfo.Play);
            mVideoSeekBar.setEnabled(true);
        } catch (Exception e) {

        }
    }

    private void prepare() {
        // The flag is captured only on a fresh start, so a resume does not overwrite it with the
        // value forced on below.
        if (!mIsPause) {
            mIsSpeaker = Moca.instance().isSpeakerphoneOn();
        }
        MocaBridge.setSpeakerphoneOn();
        try {
            if (mIsPause) {
                mVideoSeekBar.setEnabled(true);
                // With None saved the player still holds its prepared source; any other saved
                // state means the source is loaded again first.
                if (mLastPlayerState != PlayerInfo.None) {
                    initMediaPlayer();
                }

                // restore the saved position
                mTvCurrentDuration.setText("" + FileUtils.milliSecondsToTimer(mCurrentPos));
                // The seek bar counts whole seconds, so a saved 83500 ms becomes progress 83.
                mVideoSeekBar.setProgress(mCurrentPos / 1000);
                mMediaPlayer.seekTo(mCurrentPos);

                // A saved Pause, from setPauseEnabled while paused, restores the position but
                // stays paused, reports Pause and clears the saved state.
                if (mLastPlayerState != PlayerInfo.Pause) {
                    mMediaPlayer.start();
                    mHandler.postDelayed(mUpdateTimeTask, 1000L);
                    mIsPause = false;
                } else {
                    mListener.onPlayerInfo(PlayerInfo.Pause);
                    mLastPlayerState = PlayerInfo.None;
                }
            } else {
                // A pending seek moves the already prepared player to mCurrentPos without loading
                // the source again.
                if (mIsSeekStart) {
                    mMediaPlayer.seekTo(mCurrentPos);
                    mIsSeekStart = false;
                } else {
                    initMediaPlayer();
                    // A start position of 45000 ms, for example, shows as progress 45 before the
                    // seek.
                    if (mStartVideoPos != -1) {
                        mVideoSeekBar.setProgress(mStartVideoPos / 1000);
                        mMediaPlayer.seekTo(mStartVideoPos);
                        mStartVideoPos = -1;
                    }
                    // The first update comes 1 s after loading; later ones follow every 100 ms.
                    mHandler.postDelayed(mUpdateTimeTask, 1000L);
                }
                // A Stop last state (after stop or completion) does not start playback.
                // It reports Pause, parks at 0 and sets mIsPause, so the next prepare takes the
                // paused branch and starts.
                if (mLastPlayerState == PlayerInfo.Stop) {
                    mListener.onPlayerInfo(PlayerInfo.Pause);
                    mMediaPlayer.seekTo(0);
                    mIsPause = true;
                } else {
                    mMediaPlayer.start();
                }
                mVideoSeekBar.setEnabled(true);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Records what was happening before pausing so a later prepare can restore it: Play, Pause, a
     * kept Stop, or else None. pause then changes nothing if the player was not playing.
     */
    public void setPauseEnabled() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mLastPlayerState = PlayerInfo.Play;
        } else if (mIsPause) {
            mLastPlayerState = PlayerInfo.Pause;
        } else if (mLastPlayerState != PlayerInfo.Stop) {
            mLastPlayerState = PlayerInfo.None;
        }
        pause();
    }

    private void resetLastState() {
        mLastPlayerState = PlayerInfo.Stop;
    }

    /**
     * Creates a player if release cleared it, then sets the stream, surface and source and
     * prepares synchronously, blocking the calling thread. An IOException reports Stop and shows
     * the alert; any other exception is swallowed.
     */
    private void initMediaPlayer() {
        try {
            if (null == mMediaPlayer) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setDataSource(mContext, mTargetUri);
            mMediaPlayer.prepare();

            // The duration is truncated to whole seconds for the seek bar: 125400 ms gives a
            // maximum of 125.
            int duration = mMediaPlayer.getDuration() / 1000;
            mVideoSeekBar.setMax(duration);
            mTvTotalDurationVideo.setText("" + FileUtils.milliSecondsToTimer(mMediaPlayer.getDuration()));
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
            adjustAspectRatio();
        } catch (IOException e) {
            mListener.onPlayerInfo(PlayerInfo.Stop);
            showAlert(mTargetUri.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Fits the video's own size again, leaving mIsNormal unchanged.
     */
    public void adjustAspectRatioOrientation() {
        if (mMediaPlayer != null) {
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
            adjustAspectRatio();
        }
    }

    /**
     * Sets audio file.
     *
     * @param aIsAudio Set "true" for audio and set "false" for video.
     */
    public void isAudioFile(boolean aIsAudio) {
        // Shows the placeholder image and audio icon in place of the TextureView for audio, and
        // the reverse for video.
        mIsAudioFile = aIsAudio;

        if (mIsAudioFile) {
            mIvEmptyView.setVisibility(View.VISIBLE);
            mTextureView.setVisibility(View.GONE);
            mIvAudio.setVisibility(View.VISIBLE);
        } else {
            mIvEmptyView.setVisibility(View.GONE);
            mTextureView.setVisibility(View.VISIBLE);
            mIvAudio.setVisibility(View.GONE);
        }
    }

    /**
     * A file without embedded art leaves the current image as it is; any exception falls back to
     * the default audio icon tinted with the theme's medium primary color.
     */
    private void setAudioMetaData(String path) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            byte[] imageAudio = mmr.getEmbeddedPicture();
            if (imageAudio == null)
                return;

            Bitmap bitmapAudio = BitmapFactory.decodeByteArray(imageAudio, 0, imageAudio.length);
            mIvEmptyView.setImageBitmap(bitmapAudio);
        } catch (Exception e) {
            mIvEmptyView.setImageResource(R.drawable.filepicker_audio_icon);
            mIvEmptyView.setColorFilter(MainActivity.getColorPrimaryMedium());
        }
    }

    public void setSeekStart(boolean start) {
        mIsSeekStart = start;
    }

    /**
     * Scales the texture view so the video keeps its aspect ratio inside the view.
     */
    public void adjustAspectRatio() {
        // Letterboxes by scaling the view: view 1080 by 1920 with video 1920 by 1080 gives ratio
        // 0.5625, newHeight 607 and newWidth 3413; since 1920 exceeds 607, newWidth becomes 1080,
        // yoff (1920 - 607) / 2 = 656 and scaleY 607/1920.
        int videoWidth = mVideoWidth;
        int videoHeight = mVideoHeight;

        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth, newHeight;
        newHeight = (int) (viewWidth * aspectRatio);
        newWidth = (int) (viewHeight / aspectRatio);
        // Calculate how high the video should be to fit
        if (viewHeight > newHeight) {
            newWidth = viewWidth;
        } else {
            newHeight = viewHeight;
        }

        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Matrix transformMatrix = new Matrix();
        mTextureView.getTransform(transformMatrix);
        float scaleX = (float) newWidth / viewWidth;
        float scaleY = (float) newHeight / viewHeight;
        transformMatrix.setScale(scaleX, scaleY);
        transformMatrix.postTranslate(xoff, yoff);
        mTextureView.setTransform(transformMatrix);
    }

    /**
     * Pause video play
     */
    public boolean pause() {
        try {
            if (mMediaPlayer.isPlaying()) {
                mListener.onPlayerInfo(PlayerInfo.Pause);
                mMediaPlayer.pause();
                mCurrentPos = mMediaPlayer.getCurrentPosition();
                mIsPause = true;
            }
        } catch (Exception e) {

        }
        return mIsPause;
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        mListener.onPlayerInfo(PlayerInfo.Finish);
        mCurrentPos = 0;
        mIsPause = false;
        mLastPlayerState = PlayerInfo.None;
        mMediaPlayer.stop();
        resetLastState();
        mMediaPlayer.reset();
        restoreSpeakerMode();
        mVideoSeekBar.setEnabled(false);
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    private void restoreSpeakerMode() {
        MocaBridge.setSpeakerphoneOn(mIsSpeaker);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);

        try {
            if (mIsDestroy) {
                mMediaPlayer.reset();
                if (mLastPlayerState == PlayerInfo.None) {
                    initMediaPlayer();
                }
                prepare();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mediaPlayerDestroy();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Snapshots the position so a later prepare resumes there.
     */
    public void setCurrentPosition() {
        mCurrentPos = mMediaPlayer.getCurrentPosition();
    }

    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mMediaPlayer != null && fromUser) {
            mMediaPlayer.seekTo(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * A playing video is paused, its position saved, Finish reported and the instance marked for
     * rebuild; a paused one is only marked; otherwise just the UI is reset.
     */
    public void mediaPlayerDestroy() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mCurrentPos = mMediaPlayer.getCurrentPosition();
            mIsPause = true;
            mListener.onPlayerInfo(PlayerInfo.Finish);
            mIsDestroy = true;
        } else if (mIsPause) {
            mIsDestroy = true;
        } else {
            resetPlayer();
        }
    }

    /**
     * After this, isPlaying returns false and initMediaPlayer creates a new player.
     */
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Stops rescheduling once playback is not running, so each start path must post it again;
     * every tick also calls MocaBridge.setSpeakerphoneOn and updates the label and the
     * seconds-based seek bar.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {

                return;
            }

            MocaBridge.setSpeakerphoneOn();

            mTvCurrentDuration.setText("" + FileUtils.milliSecondsToTimer(mMediaPlayer.getCurrentPosition()));
            mVideoSeekBar.setProgress(mMediaPlayer.getCurrentPosition() / 1000);

            // Running a handler every 100 ms
            mHandler.postDelayed(this, 100L);
        }
    };

    /**
     * Built once and reused for every later alert.
     */
    private AlertDialog.Builder mAlertDialogBuilder = null;

    /**
     * Swaps the TextureView for the placeholder image and clears the seek bar and labels before
     * showing the dialog; the fallback message includes the file name.
     */
    private void showAlert(final String path) {
        mTextureView.setVisibility(View.GONE);
        mIvEmptyView.setVisibility(View.VISIBLE);

        mVideoSeekBar.setProgress(0);
        mVideoSeekBar.setEnabled(false);

        mTvCurrentDuration.setText("0:00");
		mTvTotalDurationVideo.setText("0:00");
		if (mAlertDialogBuilder == null) {
            mAlertDialogBuilder = new AlertDialog.Builder(mContext, CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }
        // Setting Dialog Title
        mAlertDialogBuilder
                .setTitle(Lang.getText("D150", "Failed"))
        // Setting Dialog Message
                .setMessage(Lang.getText("W259", "Unable to play - " + new File(path).getName()))

        // Setting Positive "Yes" Button
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes only the reused builder, so it affects dialogs built later, not
                        // the one on screen.
                        mAlertDialogBuilder.setCancelable(true);

                    }
                })
                // Setting Icon to Dialog
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Static, so it applies to whichever instance next loads a source freshly.
     */
    public static void setVideoPos(int videoPos) {
        mStartVideoPos = videoPos;
    }

    /**
     * Shows the play icon, or hides it and sets the pause icon.
     *
     * @param isPlayState
     */
    public void setPlayPause(boolean isPlayState) {
        // false hides the icon but still sets the pause image, which is what it shows if made
        // visible again elsewhere.
        if (isPlayState) {
            mIvPlay.setVisibility(View.VISIBLE);
            mIvPlay.setImageResource(R.drawable.video_player_play);
        } else {
            mIvPlay.setVisibility(View.GONE);
            mIvPlay.setImageResource(R.drawable.video_player_pause);
        }
    }

}
