/*
 * Runs a push-to-talk voice recorder inside a dialog. Pressing the record button starts a
 * MediaRecorder that writes to a timestamped file in the app audio directory, and a label counts
 * up in minutes and seconds. If the button is released after more than one second, Send is
 * enabled. A shorter press is stopped and the dialog is reset with a fresh file path. Send passes
 * the file path to the listener, Cancel deletes the file and reports a cancellation, and the video
 * icon hands off to the listener. The recorder, timer handler and start timestamps are shared by
 * the touch handler, the delayed callbacks and the audio-focus listener. init() must be called
 * after construction.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AudioRecorderDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "AudioRecorderDialog";
    /**
     * One formatter shared by every instance, used to build the file name from the current time.
     */
    private static final DateFormat mDateFormat = new SimpleDateFormat("dd-M-yy hh-mm-ss");
    private final Context mContext;
    private final OnAudioRecorderListener mListener;
    private RelativeLayout mRlBodyHolder;
    private LinearLayout mFooterHolder;
    private TextView mTvCount;
    private ImageButton mIbBtnRecorder;
    private MediaRecorder mRecorder;
    private boolean isRecording = false;
    private Button mBtnCancel, mBtnSend;
    /**
     * Set by deleteExistsFile whenever the UI is reset, and used as the recorder output and the
     * Send/Cancel target.
     */
    private File mAudioFile = null;
    /**
     * Wall-clock time at which recording actually started, or -1 when no start has succeeded, in
     * which case onTouch treats the press as lasting zero.
     */
    private long mStartAt = -1;
    /**
     * Uptime base for the on-screen counter, separate from mStartAt.
     */
    private long mStartTime = 0;
    private final Handler mHandler = new Handler();
    private final Runnable mRunnableTimer = new Runnable() {

        @Override
        public void run() {
            // Elapsed uptime is split into minutes and seconds. For example, 75300 ms gives sec
            // 75, then min 1 and sec 15, shown as "1:15".
            int millis = (int) (0 + (SystemClock.uptimeMillis() - mStartTime));
            int sec = millis / 1000;
            int min = sec / 60;
            sec = sec % 60;
            mTvCount.setText(min + ":" + String.format("%02d", sec));
            // Reposts itself with no delay, so the label keeps refreshing until stopTimer removes
            // the callback.
            mHandler.postDelayed(this, 0);
        }
    };

    public AudioRecorderDialog(Context context, OnAudioRecorderListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        // Requested in the constructor because window features must be set before init() calls
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void init() {
        View view = View.inflate(mContext, R.layout.audio_recorder_layout, null);
        setContentView(view);
        findViewByIds();
        setListeners();
        initUi();
    }

    private void findViewByIds() {
        mRlBodyHolder = findViewById(R.id.arlRlBodyHolder);
        mFooterHolder = findViewById(R.id.arlFooterHolder);
        mTvCount = findViewById(R.id.arlTvRecordLabel);
        mBtnCancel = findViewById(R.id.arlBtnCancel);
        mBtnSend = findViewById(R.id.arlBtnSend);
        mIbBtnRecorder = findViewById(R.id.arlIbBtnRecorder);
        ImageView ivVideoRecorder = findViewById(R.id.arlIvVideoRecorder);
        ivVideoRecorder.setOnClickListener(this);
        ivVideoRecorder.setImageDrawable(BitmapUtils.getColorFilter(R.drawable.video_call_icon, Color.WHITE, MainActivity.getColorAppIcon(false)));
        if (CustomTheme.isWhiteTheme()) {
            ivVideoRecorder.setBackgroundColor(Color.LTGRAY);
        } else {
            ivVideoRecorder.setBackgroundColor(MainActivity.getColorAppBg());
        }
        mRlBodyHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        mFooterHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
        mBtnSend.setText(Lang.getText("D51", "SEND"));
        mBtnCancel.setText(Lang.getText("D22", "CANCEL"));
        // Send stays disabled until a press lasting more than one second has been released.
        mBtnSend.setEnabled(false);
    }

    private void setListeners() {
        mBtnCancel.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mIbBtnRecorder.setOnTouchListener(this);
    }

    private void initUi() {
        mTvCount.setText(Lang.getText("D50", "Hold and Talk"));
        mTvCount.setTextColor(MainActivity.getColorAppText());
        mIbBtnRecorder.setColorFilter(MainActivity.getColorAppText());
        mBtnCancel.setTextColor(MainActivity.getColorAppText());
        mBtnSend.setTextColor(MainActivity.getColorAppDisplaySubText());
        // Each reset points mAudioFile at a newly timestamped path.
        deleteExistsFile();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.arlBtnCancel: {
                if (mAudioFile.exists()) {
                    mAudioFile.delete();
                }
                setRecording(false);
                if (mListener != null) {
                    // Cancel reports isCancelled true with a null path. Send, below, reports false
                    // with the file's absolute path.
                    mListener.onAudioRecorder(true, null);
                }
                if (isShowing()) {
                    dismiss();
                }
                break;
            }

            case R.id.arlBtnSend: {
                setRecording(false);
                if (mListener != null) {
                    mListener.onAudioRecorder(false, mAudioFile.getAbsolutePath());
                }
                if (isShowing()) {
                    dismiss();
                }
                break;
            }
            case R.id.arlIvVideoRecorder: {
                if (mListener != null) {
                    mListener.onVideoRecorder();
                }
                if (isShowing()) {
                    dismiss();
                }
                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (R.id.arlIbBtnRecorder == view.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mIbBtnRecorder.setColorFilter(Color.RED);
                    startRecorder();
                    // Consuming the down event is what makes the matching UP or CANCEL event reach
                    // this handler.
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    long endTime = System.currentTimeMillis();
                    // A failed start leaves mStartAt at -1, which gives an elapsed time of 0 and
                    // takes the short-press branch.
                    long elapsedTime = mStartAt < 0 ? 0 : endTime - mStartAt;
                    if (elapsedTime > 1000) {
                        String colorCode = "#FF50AB48";
                        mIbBtnRecorder.setColorFilter(Color.parseColor(colorCode));
                        mTvCount.setTextColor(Color.parseColor(colorCode));
                        mBtnSend.setEnabled(true);
                        mBtnSend.setTextColor(MainActivity.getColorAppText());
                        // For a valid recording, the recorder is stopped after a further 250 ms.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopRecorder();
                            }
                        }, 250);
                    } else {
                        mIbBtnRecorder.setColorFilter(Color.GRAY);
                        mTvCount.setTextColor(Color.GRAY);
                        mBtnSend.setEnabled(false);
                        mBtnSend.setTextColor(MainActivity.getColorAppDisplaySubText());
                        // A short press is stopped once one full second has passed since the
                        // start, then the UI is reset. For example, a 400 ms hold schedules the
                        // stop 600 ms later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopRecorder();
                                initUi();

                            }
                        }, 1000 - elapsedTime);
                    }
                    return true;
                }
            }
        }

        // Any other view or action is left unhandled, so normal touch processing continues.
        return false;
    }


    private void deleteExistsFile() {
        try {
            // Builds the file name from the current time. An existing file with that name is
            // deleted; otherwise an empty file is created. Errors are ignored.
            String audioFileName = "rec" + (mDateFormat.format(new Date())) + ".wav";
            mAudioFile = new File(FileUtils.getAudioDir() + audioFileName);
            if (mAudioFile.exists()) {
                mAudioFile.delete();
            } else {
                mAudioFile.createNewFile();
            }
        } catch (Exception ex) {
        }
        String audioFile = mAudioFile.getAbsolutePath();
    }

    private void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }

    private void startRecorder() {
        // Cleared first so that a failure below leaves the "not started" marker in place.
        mStartAt = -1;
        try {
            // A recorder is configured only when none exists. stopRecorder nulls it, so each press
            // gets a new recorder bound to the current mAudioFile.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
                setRecording(true);
            }
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                }
            });
            mRecorder.prepare();
            mRecorder.start();
            mStartAt = System.currentTimeMillis();
            startTimer();
        } catch (Exception ex) {
            // On any failure the partly built recorder is released and dropped, so the next press
            // starts from scratch.
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            setRecording(false);
        }
    }

    private void startTimer() {
        mTvCount.setTextColor(Color.RED);
        mStartTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(mRunnableTimer, 0);
    }


    private void stopRecorder() {
        try {
            // The timer stops before the recorder so the label freezes at the final time. If
            // stop() throws, the catch still releases the recorder.
            stopTimer();
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            setRecording(false);
        } catch (Exception ex) {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    private void stopTimer() {
        mHandler.removeCallbacks(mRunnableTimer);
    }


    /**
     * Each call returns a new listener, and registering it with AudioManager is left to the
     * caller. Long loss schedules mDelayedStopRunnable in 30 seconds, transient loss calls stop()
     * at once, ducking does nothing, and gain calls start(). All errors are swallowed.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                try {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {//focus loss for long time. Stop recorder after 30 sec.
                        mHandler.postDelayed(mDelayedStopRunnable, TimeUnit.SECONDS.toMillis(30));
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (mRecorder != null) {
                            mRecorder.stop();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {// nothing to do while ducking
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {//Focus was gained. Resume recording
                        if (mRecorder != null) {
                            mRecorder.start();
                        }
                    }
                } catch (Exception ex) {

                }
            }
        };
    }

    /**
     * Stops the current recorder if there is one, ignoring errors; it does not release it or clear
     * the reference.
     */
    private final Runnable mDelayedStopRunnable
            = new Runnable() {

        @Override
        public void run() {
            try {
                if (mRecorder != null) {
                    mRecorder.stop();
                }
            } catch (Exception ex) {
            }
        }
    };

    public interface OnAudioRecorderListener {
        void onAudioRecorder(boolean isCancelled, String filePath);

        void onVideoRecorder();
    }

}
