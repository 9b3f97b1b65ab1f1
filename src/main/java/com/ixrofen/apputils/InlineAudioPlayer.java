/*
 * Plays one audio file inline in a chat list row: it drives that row's play icon, seek bar and
 * time label, and posts a progress notification. init binds the row's views and the file. play,
 * resume, pause and stop move one MediaPlayer through its states. A Handler tick (mSeekRunnable)
 * polls the position every 150 ms to move the seek bar and notification. mMediaPlayerId holds the
 * hash of the file id being played, so a recycled row can tell whether it shows the active file.
 * Speakerphone is forced on while audio plays, and the earlier setting is put back on pause or
 * stop.
 */
package com.ixrofen.apputils;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brivera.android.Moca;
import com.ixrofen.ChatViewRecyclerViewAdapter;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;

public class InlineAudioPlayer implements MediaPlayer.OnCompletionListener
{
	private static final String TAG = "InlineAudioPlayer";
	
	/**
	 * Milliseconds per seek bar step, and also the tick period; a 9000 ms file gives a seek bar
	 * max of 60.
	 */
	private static final int SEEKBAR_UPDATE_DURATION = 150;
	
	private MediaPlayer mMediaPlayer = null;
	private OnInlineAudioPlayerListener mListener = null;
	private ImageView mIvPlay;
	public int mPlayingPos;
	private String mPlayingFileId;
	private String mFilePath = "";
	private NotificationCompat.Builder mBuilder = null;
	private final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(MainActivity.getThis());
	private SeekBar mSbSeekAudio;
	private TextView mTvPlayingDuration;
	private final Handler mHandler = new Handler();
	private ChatViewRecyclerViewAdapter.MyViewHolder mHolder;
	private float mPlayBackSpeed;
	
	private boolean mIsSpeaker = false;
	
	/**
	 * The hash of the file id whose playback was last started, or -1 when nothing is playing; it
	 * is set in play and resume and cleared in stop.
	 */
	private int mMediaPlayerId = -1;
	private void setMediaPlayerId(String id)
	{
		mMediaPlayerId = id.hashCode();
	}
	
	private int getMediaPlayerId()
	{
		return mMediaPlayerId;
	}
	
	private void resetMediaPlayerId()
	{
		mMediaPlayerId = -1;
	}
	
	public interface OnInlineAudioPlayerListener
	{
		void onCompleted(int pos);
	}
	
	public InlineAudioPlayer()
	{
		mMediaPlayer = new MediaPlayer();
	}
	
	/**
	 * Views are rebound on every call, but the seek bar, time label and icon are synced from the
	 * player only when the tracked hash equals this id. This lets a recycled row that shows the
	 * active file pick up its live position.
	 */
	public void init(ImageView ivPlay, SeekBar seekBar, TextView tvPlayingDuration, String filePath, String id, int pos)
	{
		mIvPlay = ivPlay;
		mSbSeekAudio = seekBar;
		mTvPlayingDuration = tvPlayingDuration;
		mFilePath = filePath;
		mPlayingFileId = id;
		mPlayingPos = pos;
		
		int playerId = getMediaPlayerId();
		if(playerId != -1)
		{
			if(playerId == mPlayingFileId.hashCode())
			{
				if (mMediaPlayer != null)
				{
					int currentPosition = mMediaPlayer.getCurrentPosition();
					
					mTvPlayingDuration.setText(FileUtils.milliSecondsToTimer(currentPosition));
					
					mSbSeekAudio.setMax(mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION);
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						mSbSeekAudio.setProgress(currentPosition / SEEKBAR_UPDATE_DURATION, true);
					else
						mSbSeekAudio.setProgress(currentPosition / SEEKBAR_UPDATE_DURATION);
					
					mIvPlay.setImageResource(mMediaPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
				}
			}
		}

		// The notification channel id is derived per file, and the same file-id hash is later used
		// as the notification id for notify and cancel.
		mBuilder = new NotificationCompat.Builder(MainActivity.getThis(), "channel" + mPlayingFileId);
		
		setListeners();
	}
	
	private void setListeners()
	{
		mSbSeekAudio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (mMediaPlayer != null && fromUser)
				{
					// A user drag to step 20 seeks to 20 * 150 = 3000 ms; programmatic progress
					// updates are ignored so that the ticks do not seek.
					mMediaPlayer.seekTo(progress * SEEKBAR_UPDATE_DURATION);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
	/**
	 * Always starts the file from the beginning on a new player, releasing any earlier one first;
	 * any exception is swallowed, leaving the views unchanged.
	 */
	public void play()
	{
		if(mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		
		try
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mFilePath);
			
			// keep original speaker mode and set speaker
			mIsSpeaker = Moca.instance().isSpeakerphoneOn();
			MocaBridge.setSpeakerphoneOn();
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
				{
					return false; // if false OnCompletionListener will be called
				}
			});
			// Prepares synchronously, so getDuration below is valid once start returns.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			
			mMediaPlayer.setOnCompletionListener(this);
			
			setMediaPlayerId(mPlayingFileId);
			
			mIvPlay.setImageResource(android.R.drawable.ic_media_pause);
			
			int maxProgress = mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION;
			mSbSeekAudio.setMax(maxProgress);
			
			showNotification(maxProgress, mMediaPlayer.getCurrentPosition());
			
			// Starts the polling loop that keeps the UI and notification in step with playback.
			mHandler.postDelayed(mSeekRunnable, SEEKBAR_UPDATE_DURATION);
		}
		catch (Exception ignored) {}
	}
	
	public void setPlaybackSpeed(float speed)
	{
		mPlayBackSpeed = speed;

		// Changes the speed of the current player through its existing playback params.
		mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(mPlayBackSpeed));
	}
	
	private void showNotification(int maxProgress, int curProgress)
	{
		if(mBuilder != null)
		{
			mBuilder.setContentTitle("Audio")
					.setContentText(FileUtils.milliSecondsToTimer(mMediaPlayer.getCurrentPosition()))
					.setSound(null)
					.setSmallIcon(R.drawable.app_icon_transparent)
					.setAutoCancel(true)
					.setShowWhen(false)
					.setPriority(NotificationCompat.PRIORITY_HIGH);
			mBuilder.setProgress(maxProgress, curProgress, false);
			// The file-id hash is the notification id, so repeated notify calls replace one
			// notification, and pause/stop cancel the same one.
			mNotificationManager.notify(mPlayingFileId.hashCode(), mBuilder.build());
		}
	}
	
	public boolean isPlaying()
	{
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}
	
	/**
	 * Each tick reschedules itself; if the phone is ringing, it pauses and ends the loop instead.
	 */
	private final Runnable mSeekRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (mMediaPlayer == null)
			{
				return;
			}
			
			if(GsmPhoneStateListener.isRinging(false))
			{
				pause();
				mHandler.removeCallbacks(mSeekRunnable);
				return;
			}
			else
				MocaBridge.setSpeakerphoneOn();
			
			mTvPlayingDuration.setText(FileUtils.milliSecondsToTimer(mMediaPlayer.getCurrentPosition()));
			int progress = mMediaPlayer.getCurrentPosition() / SEEKBAR_UPDATE_DURATION;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				mSbSeekAudio.setProgress(progress, true);
			else
				mSbSeekAudio.setProgress(progress);
			
			updateNotification(mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION, progress);
			
			// Removing pending callbacks before posting keeps a single tick chain even if another
			// path has also posted one.
			mHandler.removeCallbacks(mSeekRunnable);
			mHandler.postDelayed(this, SEEKBAR_UPDATE_DURATION);
		}
	};
	
	private void updateNotification(int maxProgress, int curProgress)
	{
		mBuilder.setContentTitle("Audio")
				.setContentText(FileUtils.milliSecondsToTimer(mMediaPlayer.getCurrentPosition()))
				.setSound(null)
				.setSmallIcon(R.drawable.app_icon_transparent)
				.setAutoCancel(true)
				.setShowWhen(false)
				.setPriority(NotificationCompat.PRIORITY_HIGH);
		mBuilder.setProgress(maxProgress, curProgress, false);
		mNotificationManager.notify(mPlayingFileId.hashCode(), mBuilder.build());
	}

	/**
	 * True only when both strings are non-empty and the tracked hash equals fileId's hash;
	 * filePath only needs to be non-empty.
	 */
	public boolean isSamePathAndId(String filePath, String fileId)
	{
		return !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileId) && getMediaPlayerId() != -1 && getMediaPlayerId() == fileId.hashCode();
	}
	
	public void resume()
	{
		// Does nothing while a call is ringing or active.
		if(GsmPhoneStateListener.isRinging(true) || GsmPhoneStateListener.isActive(true))
		{
			return;
		}
		
		if(mMediaPlayer == null)
		{
			return;
		}
		
		mIvPlay.setImageResource(android.R.drawable.ic_media_pause);
		
		// A paused player continues from its paused position; if it is already playing, play()
		// restarts the file from the start.
		if(!mMediaPlayer.isPlaying())
		{
			showNotification(mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION, mMediaPlayer.getCurrentPosition());
			
			// keep original speaker mode and set speaker
			mIsSpeaker = Moca.instance().isSpeakerphoneOn();
			MocaBridge.setSpeakerphoneOn();
			
			mMediaPlayer.start();
			
			mHandler.removeCallbacks(mSeekRunnable);
			mHandler.postDelayed(mSeekRunnable, SEEKBAR_UPDATE_DURATION);
			
			setMediaPlayerId(mPlayingFileId);
			
			mMediaPlayer.setOnCompletionListener(this);
		}
		else
			play();
	}

	/**
	 * After a 10 ms delay, re-syncs the seek bar to the position captured at call time, then
	 * restarts the tick loop.
	 */
	public void resetPlay()
	{
		if(mMediaPlayer == null)
		{
			return;
		}

		final int pausedPos = mMediaPlayer.getCurrentPosition();
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MocaBridge.setSpeakerphoneOn();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					mSbSeekAudio.setProgress(pausedPos / SEEKBAR_UPDATE_DURATION, true);
				else
					mSbSeekAudio.setProgress(pausedPos / SEEKBAR_UPDATE_DURATION);

				int duration = mMediaPlayer != null ? (mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION) : 0;
				mSbSeekAudio.setMax(duration);

				mHandler.removeCallbacks(mSeekRunnable);
				mHandler.postDelayed(mSeekRunnable, SEEKBAR_UPDATE_DURATION);
			}
		}, 10);
	}
	
	/**
	 * Cancels the notification and stops the ticks before pausing, then restores the speaker
	 * setting captured when playback began.
	 */
	public void pause()
	{
		if(mMediaPlayer == null)
			return;

		mIvPlay.setImageResource(android.R.drawable.ic_media_play);
		mNotificationManager.cancel(mPlayingFileId.hashCode());
		mHandler.removeCallbacks(mSeekRunnable);
		mMediaPlayer.pause();
		restoreSpeakerMode();
	}
	
	public void stop()
	{
		if(mMediaPlayer == null)
			return;
		
		mFilePath = "";
		// Duration is read here and below before release, since the player cannot be queried after
		// it is released; the label shows the full length.
		mTvPlayingDuration.setText(FileUtils.milliSecondsToTimer(mMediaPlayer.getDuration()));
		mNotificationManager.cancel(mPlayingFileId.hashCode());
		mSbSeekAudio.setMax(mMediaPlayer.getDuration() / SEEKBAR_UPDATE_DURATION);
		mMediaPlayer.stop();
		mMediaPlayer.release();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			mSbSeekAudio.setProgress(0, true);
		else
			mSbSeekAudio.setProgress(0);
		
		mIvPlay.setImageResource(android.R.drawable.ic_media_play);
		
		restoreSpeakerMode();
		
		resetMediaPlayerId();
		
		mHandler.removeCallbacks(mSeekRunnable);
		
		mPlayingFileId = null;
		mMediaPlayer = null;
		
		
		// The completion listener is detached, so a later file needs setListener again.
		setListener(null);
	}
	
	private void restoreSpeakerMode()
	{
		MocaBridge.setSpeakerphoneOn(mIsSpeaker);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Plays the end tone and reports the row position before stop clears mPlayingFileId and
		// the listener.
		MainActivity.getThis().playAudioEndTone(mPlayingFileId);
		
		if(mListener != null)
			mListener.onCompleted(mPlayingPos);
		
		stop();
	}
	
	public void setListener(OnInlineAudioPlayerListener listener)
	{
		mListener = listener;
	}
}
