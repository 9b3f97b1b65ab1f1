/*
 * Plays the video named by the intent's "path" extra in a VideoView and, on Android O and later,
 * moves the activity into picture-in-picture at a 16:9 ratio as soon as playback begins. Each
 * touch lift on the video toggles the MediaController. A press that comes within MAX_DURATION ms
 * of the previous lift also toggles play and pause, and the play icon shows only while paused.
 * Entering PiP hides the header and the controller, and leaving PiP shows them again. The close
 * button, the user-leave hint and playback errors finish the activity, while back and the resize
 * button go back into PiP. A static reference to the live instance, cleared on destroy, backs
 * isActive, getThis and closePipView.
 */
package com.ixrofen;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivera.android.Moca;
import com.ixrofen.apputils.ToastMgr;

public class PicInPicActivity extends AppCompatActivity implements View.OnClickListener {
	private static PicInPicActivity mThis = null;
	/**
	 * Tracks the last value passed to onPictureInPictureModeChanged; resize and closePipView read
	 * it.
	 */
	private boolean mIsInPictureInPictureMode;
	private boolean mIsActiveView = false;
	private static final String TAG = "PicInPicActivity";
	private RelativeLayout mRlHeader;
	private VideoView mVvPlayer;
	private MediaController mMediaController = null;
	/**
	 * Times in ms of the latest touch down and up on the video, used to detect a double tap.
	 */
	private long mDownTime, mUpTime;
	/**
	 * Largest gap in ms between a lift and the next press that still counts as a double tap.
	 */
	private final static int MAX_DURATION = 200;
	private ImageView mIvPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_in_pic_activity);
		Moca.instance().updateContext(this);
		ToastMgr.init(this);
		// Publishes this instance for the static accessors before playback starts.
		setThis(this);

		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.pipRlRoot);
		rlRoot.setBackgroundColor(Color.BLACK);
		mRlHeader = (RelativeLayout) findViewById(R.id.pipRlHeader);
		mVvPlayer = (VideoView) findViewById(R.id.pipVvVideo);
		mIvPlay = (ImageView) findViewById(R.id.pipIvPlay);
		ImageView ivClose = (ImageView) findViewById(R.id.pipIvClose);
		ImageView ivResize = (ImageView) findViewById(R.id.pipIvResize);
		ivClose.setOnClickListener(this);
		ivResize.setOnClickListener(this);
		ivResize.setColorFilter(Color.WHITE);
		ivClose.setColorFilter(Color.WHITE);
		Intent intent = getIntent();
		// With no intent there is no path, so the activity finishes, and the return skips wiring
		// the play button and touch listener.
		if (intent == null) {
			close();
			return;
		}
		// A missing or empty path returns early inside playVideo, leaving the activity open with
		// no video and without entering PiP.
		playVideo(intent.getStringExtra("path"));
		mIvPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});

		mVvPlayer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDownTime = System.currentTimeMillis();
						// Checking single or double tap for double duration
						if (mDownTime - mUpTime <= MAX_DURATION) {
							// Double tap
							playPause();
						}
						break;

					case MotionEvent.ACTION_UP:
						// Every lift toggles the controller, so a double tap shows and hides it
						// again while also toggling playback.
						mUpTime = System.currentTimeMillis();
						// Single tap
						showMediaController();
						break;
				}
				// Returning true consumes the event so the VideoView's own touch handling does not
				// run.
				return true;
			}
		});
	}

	private void playPause() {
		if (mVvPlayer == null) {
			return;
		}
		if (mVvPlayer.isPlaying()) {
			mVvPlayer.pause();
			// The play icon is visible only while paused and hidden during playback.
			mIvPlay.setVisibility(View.VISIBLE);
			mIvPlay.setImageResource(R.drawable.video_player_play);
		} else {
			mVvPlayer.start();
			mIvPlay.setImageResource(R.drawable.video_player_pause);
			mIvPlay.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsActiveView = true;
	}


	private void playVideo(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// PiP is requested before the player is set up, so where it is supported the video starts
		// in the small window.
		pictureInPictureMode();

		if (mVvPlayer == null) {
			return;
		}

		// A new controller is built on each call and anchored to the video view;
		// showMediaController and setMediaControllerHide do nothing until it exists.
		mMediaController = new MediaController(this);
		mMediaController.setAnchorView(mVvPlayer);
		mVvPlayer.setMediaController(mMediaController);
		mVvPlayer.setVideoURI(Uri.parse(path));
		mVvPlayer.requestFocus();
		mVvPlayer.start();
		mVvPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ToastMgr.add("Unable to play");
				close();
				// Returning true marks the error as handled, so VideoView does not show its own
				// error dialog.
				return true;
			}
		});
	}

	@Override
	public void onUserLeaveHint() {
		// Leaving through home or recents ends the activity instead of keeping it in a PiP window.
		close();
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		mIsInPictureInPictureMode = isInPictureInPictureMode;

		// Hide header if in pip mode otherwise show
		mRlHeader.setVisibility(mIsInPictureInPictureMode ? View.GONE : View.VISIBLE);
		// In PiP the controller is made invisible rather than gone, and it is made visible again
		// when the window returns to full size.
		setMediaControllerHide(mIsInPictureInPictureMode);
	}

	private void showMediaController() {
		if (mMediaController == null) {
			return;
		}
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	private void setMediaControllerHide(boolean isHide) {
		if (mMediaController == null) {
			return;
		}
		mMediaController.setVisibility(isHide ? View.INVISIBLE : View.VISIBLE);
	}

	private void pictureInPictureMode() {
		// Before O this does nothing, so the activity stays full screen.
		if (supportsPiPMode()) {
			PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
			builder.setAspectRatio(getPipRatio()).build();
			enterPictureInPictureMode(builder.build());
		}
	}

	public Rational getPipRatio() {
		return new Rational(16, 9);
	}

	public boolean supportsPiPMode() {
		// PictureInPictureParams and enterPictureInPictureMode with params need API 26, which is
		// O, hence this check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public void onBackPressed() {
		resize();
	}

	@Override
	protected void onStop() {
		mIsActiveView = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only if it still points here, so a newer instance created
		// before this one is destroyed keeps its entry.
		if (mThis == this) {
			setThis(null);
		}
		super.onDestroy();
	}

	public static boolean isActive() {
		// True only between onStart and onStop of the current instance.
		return mThis != null ? mThis.mIsActiveView : false;
	}

	private static void setThis(PicInPicActivity picInActivity) {
		mThis = picInActivity;
	}

	public static PicInPicActivity getThis() {
		return mThis;
	}

	public void closePipView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Both the system's PiP state and the tracked flag must be true, so a player shown
			// full screen is left open; the outer check covers isInPictureInPictureMode needing
			// API 24.
			if (isInPictureInPictureMode() && mIsInPictureInPictureMode) {
				close();
			}
		}
	}

	private void close() {
		finish();
	}

	private void resize() {
		// Enters PiP only from full screen, so while in PiP the back key and the resize button do
		// nothing.
		if (!mIsInPictureInPictureMode) {
			pictureInPictureMode();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pipIvClose:
				close();
				break;
			case R.id.pipIvResize:
				resize();
				break;
		}
	}
}
