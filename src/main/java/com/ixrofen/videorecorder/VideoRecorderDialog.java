/*
 * Shows a camera dialog that records a video of 15 seconds, 30 seconds or one minute, or takes a
 * still picture, and hands the result to an OnVideoRecorderListener. Taps arrive in onClick;
 * starting and stopping both go through mRecordRunnable, which is posted one second after the
 * record tap and calls onCameraControlClick. That method starts recording and a CountDownTimer,
 * while cameraStopped undoes each of these steps and keeps the file path for Send. The
 * mIsImageCaptured flag decides whether Send and Cancel act on the captured picture or on the
 * video. customizeHeightWidth sizes the window for the maximised flag and reruns on resume and on
 * rotation.
 */
package com.ixrofen.videorecorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//***********************************************************************************************************************
// Here we implement the Dialog for RecordVideo feature.
//***********************************************************************************************************************
public class VideoRecorderDialog extends Camera2Fragment implements View.OnClickListener {

    private static final String TAG = "VideoRecorderDialog";
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;

    /**
     * Set by init and used with no null check, so init must run before Send, Cancel or the audio
     * button is tapped.
     */
    private OnVideoRecorderListener mListener;

    private ImageView mIvStartStop, mIvFlipCamera, mIvTakePicture, mIvAudioRecorder;
    private ProgressBar mPbLoader;
    private Spinner mSpDuration;
    private TextView mTvTimer;
    private Button mBtnSend, mBtnCancel;
    private LinearLayout mLlDuration;

    private long COUNT_DOWN_INTERVAL = 1000; //1 second for countdown interval
    /**
     * Holds whole seconds parsed from the spinner after a record tap, then milliseconds once
     * setCountDownTimer scales it.
     */
    private long mDuration = 0;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Bound to the looper of the thread that creates this object; every delayed action in this
     * class is posted here.
     */
    private Handler mHandler = new Handler();
    private String mVideoPath;
    private String mImagePath;
    private boolean mIsImageCaptured = false;
    private boolean mIsIconsVisible = false;
    private long mLastClickTime = 0;
    /**
     * Pending icon toggle from the last preview tap, kept so that a newer tap can remove it before
     * it runs.
     */
    private Runnable mRunnable = null;
    /**
     * Posted one second after a record tap; it starts recording if none is running, otherwise it
     * stops the current one.
     */
    private final Runnable mRecordRunnable = new Runnable() {
        @Override
        public void run() {
            onCameraControlClick();
        }
    };

    //-----------------------------------------------------------------------------------------------
    // This is the callback which informs the implementer about user actions.
    //-----------------------------------------------------------------------------------------------
    public interface OnVideoRecorderListener {
        /**
         * Cancel passes (true, false, null), a sent video passes (false, true, video path) and a
         * sent picture passes (false, false, image path).
         */
        void onVideoRecorder(boolean cancelled, boolean sent, String mVideoPath);
        /**
         * Called after the dialog has been dismissed, when the audio recorder icon is tapped.
         */
        void onAudioRecorder();
    }

    //===============================================================================================
    // Initializer
    //===============================================================================================
    public void init(Activity activity, OnVideoRecorderListener listener) {
        // Only the listener is kept.
        mListener = listener;
    }

    /**
     * Returns false when the fragment has no dialog yet or any longer.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            return (dialog.isShowing());
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.video_recorder_dialog, container, false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resizes again each time the fragment resumes, since the window may not have its final
        // size before this point.
        customizeHeightWidth(mIsViewMaximised);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout rlHeader = view.findViewById(R.id.vrdRlHeader);
        mIvStartStop = view.findViewById(R.id.vrdIvRecord);
        mIvFlipCamera = view.findViewById(R.id.vrdIvFlipCamera);
        mIvTakePicture = view.findViewById(R.id.vrdIvTakePicture);

        ImageView ivResize = view.findViewById(R.id.vrdIvResize);
        mIvAudioRecorder = view.findViewById(R.id.vrdIvAudioRecorder);
        TextView tvDuration = view.findViewById(R.id.vrdTvDuration);
        mSpDuration = view.findViewById(R.id.vrdSpDuration);
        mTvTimer = view.findViewById(R.id.vrdTvTimer);
        mPbLoader = view.findViewById(R.id.vd_progressBar);
        LinearLayout llFooter = view.findViewById(R.id.vrdLlFooter);
        mBtnSend = view.findViewById(R.id.vrdBtnSend);
        mBtnCancel = view.findViewById(R.id.vrdBtnCancel);
        mLlDuration = view.findViewById(R.id.vrdLlDuration);
        TextureView txvPreview = view.findViewById(R.id.vrdTxVPreview);

        mBtnSend.setText(Lang.getText("D51", "SEND"));
        mBtnCancel.setText(Lang.getText("D22", "CANCEL"));

        mIvStartStop.setOnClickListener(this);
        mIvFlipCamera.setOnClickListener(this);
        mIvTakePicture.setOnClickListener(this);
        ivResize.setOnClickListener(this);
        mIvAudioRecorder.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        txvPreview.setOnClickListener(this);

        // Send stays disabled until a recording starts or a picture is captured.
        mBtnSend.setEnabled(false);

        mTvTimer.setTextColor(CustomTheme.isWhiteTheme()? Color.BLACK: Color.WHITE);
        tvDuration.setTextColor(CustomTheme.isWhiteTheme()? Color.BLACK: Color.WHITE);

        ivResize.setColorFilter(CustomTheme.isWhiteTheme()? Color.BLACK: Color.WHITE);

        tvDuration.setText(Lang.getText("D257", "Duration:"));
        ivResize.setVisibility(View.VISIBLE);

        // Each label must hold its length as digits, because onClick strips every non-digit to get
        // the value; "01 Min" gives 1, and setCountDownTimer then turns any "Min" label into 60000
        // ms.
        List<String> durations = new ArrayList<>();
        durations.add("15 Secs");
        durations.add("30 Secs");
        durations.add("01 Min");

        // getView recolours only the closed spinner's text; the dropdown rows keep the default
        // layout's colours.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(MainActivity.getThis(), android.R.layout.simple_spinner_item, durations){
            @Override
            public View getView(int pos, View cView, ViewGroup parent){
                View v = super.getView(pos, cView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(MainActivity.getColorAppDisplayText());
                return v;
            }
        };

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpDuration.setPopupBackgroundResource(CustomTheme.isDarkTheme()? R.drawable.dark_theme_spinner_background: R.drawable.colored_theme_spinner_background);
        mSpDuration.getBackground().setColorFilter(CustomTheme.isWhiteTheme()? Color.BLACK: Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mSpDuration.setAdapter(dataAdapter);
        mSpDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Recolours the selected view to match the theme, because the adapter's colour is
            // replaced here on each selection.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(CustomTheme.isWhiteTheme()? Color.BLACK: Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rlHeader.setBackgroundColor(MainActivity.getColorPrimary());
        llFooter.setBackgroundColor(MainActivity.getColorAppBg());
        mIvAudioRecorder.setBackgroundColor(CustomTheme.isWhiteTheme()? Color.LTGRAY: MainActivity.getColorAppBg());
        mIvAudioRecorder.setColorFilter(MainActivity.getColorAppIcon(false));


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vrdIvRecord: {
                // Reads the state before the delayed toggle runs, so it reflects whether a
                // recording or picture already exists.
                mBtnSend.setEnabled(mIsImageCaptured || isRecording() || mVideoPath != null);
                // For "30 Secs" this yields 30, which setCountDownTimer later turns into 30000 ms.
                mDuration = Integer.parseInt(mSpDuration.getSelectedItem().toString().replaceAll("[^0-9]", ""));

                mHandler.postDelayed(mRecordRunnable, 1000);
                break;
            }

            case R.id.vrdIvFlipCamera: {
                // Cycles the facing value 0, then 1, then 2 when the device has more than two
                // cameras, and back to 0; with two cameras or fewer it alternates between 0 and 1.
                if (getCameraFacing() == 0) {
                    setCameraFacing(1);
                    flipUpdate();
                    if (getTotalCameras() > 2) {
                        ToastMgr.add(Lang.getText("", "Rear Camera-1"), -1);
                    }
                } else if (getCameraFacing() == 1) {
                    if (getTotalCameras() > 2) {
                        setCameraFacing(2);
                        ToastMgr.add(Lang.getText("", "Rear Camera-2"), -1);
                    } else {
                        setCameraFacing(0);
                    }
                    flipUpdate();
                } else if (getCameraFacing() == 2) {
                    setCameraFacing(0);
                    flipUpdate();
                }

                break;
            }

            case R.id.vrdIvTakePicture: {
                // Hidden until onCaptureCompletedListener shows it again with the thumbnail.
                mIvTakePicture.setVisibility(View.GONE);
                takePicture();

                break;
            }

            case R.id.vrdIvResize: {
                // mIsViewMaximised comes from the superclass and is reapplied by onResume and
                // onConfigurationChanged.
                mIsViewMaximised = !mIsViewMaximised;
                customizeHeightWidth(mIsViewMaximised);
                break;
            }

            case R.id.vrdIvAudioRecorder: {
                // Dismissed before the listener is told, so the listener's callback runs with this
                // dialog already closed.
                dismiss();
                mListener.onAudioRecorder();
                break;
            }

            case R.id.vrdBtnCancel: {
                // With a captured picture, Cancel only discards the thumbnail and leaves the
                // dialog open.
                if (mIsImageCaptured) {
                    resetCapturedIcon();
                } else {
                    if (isRecording()) {
                        cameraStopped();
                    }

                    // Removes a start or stop that is still waiting, so it cannot fire after the
                    // dialog is gone.
                    mHandler.removeCallbacks(mRecordRunnable);
                    // Disabled at once so that a second tap cannot queue a second cancel callback
                    // during the 10 ms delay.
                    mBtnCancel.setEnabled(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onVideoRecorder(true, false, null);

                            dismiss();

                            mBtnCancel.setVisibility(View.GONE);
                            mBtnSend.setVisibility(View.GONE);
                        }
                    }, 10);
                }

                break;
            }

            case R.id.vrdBtnSend: {
                // The picture is sent without dismissing, so the dialog stays open for more
                // captures or recording.
                if (mIsImageCaptured) {
                    resetCapturedIcon();
                    mListener.onVideoRecorder(false, false, mImagePath);
                } else {
                    if (isRecording()) {
                        cameraStopped();
                    }

                    mHandler.removeCallbacks(mRecordRunnable);
                    mBtnSend.setEnabled(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // mVideoPath is read when this runs, after cameraStopped above has
                            // stored the stopped file's path.
                            mListener.onVideoRecorder(false, true, mVideoPath);

                            dismiss();
                        }
                    }, 10);
                }

                break;
            }

            case R.id.vrdTxVPreview: {
                //Toggle the icons shortly after a tap on the preview.
                mHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean bShow = (!mIsIconsVisible);
                        setIconsVisible(bShow);
                        mIsIconsVisible = bShow;
                    }
                };
                mHandler.postDelayed(mRunnable, 250);

                break;
            }
        }
    }

    /**
     * Auto-hide step posted by setIconsVisible three seconds after the icons are shown; it does
     * nothing if they were already hidden.
     */
    Runnable mRemoveIcons = new Runnable() {
        @Override
        public void run() {
            if (mIsIconsVisible) {
                setIconsVisible(!mIsIconsVisible);
                mIsIconsVisible = !mIsIconsVisible;
            }
        }
    };

    @Override
    public void progressBar(final boolean isDismiss) {
        // Posted to the loader view so that callers on any thread can use it; true hides the
        // loader and restores the picture button, false does the reverse.
        mPbLoader.post(new Runnable() {
            @Override
            public void run() {
                if (isDismiss) {
                    mPbLoader.setVisibility(View.GONE);
                    mIvTakePicture.setVisibility(View.VISIBLE);
                } else {
                    mPbLoader.setVisibility(View.VISIBLE);
                    mIvTakePicture.setVisibility(View.GONE);
                }

            }
        });

    }

    @Override
    public File getVideoFile(Context context) {
        Uri uri = null;
        File file = null;

        try {
            // Names the file "VID-" followed by the current time as yyyyMMdd-HHmmssSSS and ".mp4"
            // inside the sent-video folder; any exception while building it yields null.
            uri = Uri.parse(FileUtils.getVideoSentDir() + "VID-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".mp4");
            file = new File(uri.getPath());
        } catch (Exception e) {
            file = null;
        }

        return file;
    }

    @Override
    public void onCaptureCompletedListener(final String imagePath) {
        mImagePath = imagePath;
        mIvTakePicture.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                mIvTakePicture.setImageBitmap(bitmap);
                // Not clickable while it shows a thumbnail; resetCapturedIcon restores the camera
                // icon and the click.
                mIvTakePicture.setClickable(false);
                mIvTakePicture.setVisibility(View.VISIBLE);
                mIsImageCaptured = true;
                mBtnSend.setEnabled(true);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        customizeHeightWidth(mIsViewMaximised);
    }

    public void onCameraControlClick() {
        if (isRecording()) {
            cameraStopped();
        } else {
            // The icon changes before recording starts, and setCountDownTimer follows, because it
            // needs mDuration as parsed by onClick.
            mIvStartStop.setImageResource(R.drawable.record_stop);
            startRecordingVideo();
            setCountDownTimer();
            mSpDuration.setEnabled(false);
            mTvTimer.setVisibility(View.VISIBLE);

            //When the recording is in action, the flipcamera and audio recorder icons must disappear.
            mIvFlipCamera.setVisibility(View.GONE);
            mLlDuration.setVisibility(View.GONE);
            mIvAudioRecorder.setVisibility(View.GONE);
            // Send is allowed during recording; tapping it stops the recording and sends the file.
            mBtnSend.setEnabled(true);
        }
    }

    private void setCountDownTimer() {
        // Any "Min" label is fixed at 60000 ms; other labels scale the parsed seconds, so 15
        // becomes 15000.
        if (mSpDuration.getSelectedItem().toString().contains("Min")) {
            mDuration = 60000;
        } else {
            mDuration *= 1000;
        }

        mCountDownTimer = new CountDownTimer(mDuration, COUNT_DOWN_INTERVAL) {
            public void onTick(long millisUntilFinished) {
                // With 14999 ms left, remaining is 14 and the text reads "0:14"; the whole part of
                // each second is shown.
                int remaining = (int) (millisUntilFinished / 1000);
                int minutes = remaining / 60;
                int seconds = remaining % 60;
                mTvTimer.setText(minutes + ":" + String.format("%02d", seconds));
            }

            public void onFinish() {
                mTvTimer.setText("00:00");
                // Stops the recording when the chosen duration runs out, just as a second record
                // tap would.
                cameraStopped();
            }
        }.start();
    }


    private void customizeHeightWidth(boolean isViewMaximized) {
        Dialog dialog = getDialog();

        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        if (isViewMaximized) {
            // Maximised keeps 95 percent of each side, so a 1920 x 1080 display gives 1824 x 1026.
            int newWidth = (int) (width * 0.95);
            int newHeight = (int) (height * 0.95);

            window.setLayout(newWidth, newHeight);

            setAspectRatioTextureView(newWidth, newHeight, true);
        } else {
            if (width > height) {
                // In landscape the window is a square of 80 percent of the height, so 1080 gives
                // 864 x 864; the width is rounded down to a multiple of 4.
                int newDim = height * 80 / 100;
                int newHeight = newDim;
                int newWidth = (newDim / 4) * 4;
                window.setLayout(newWidth, newHeight);

                setAspectRatioTextureView(width, height, false);

            } else {
                // In portrait the window is square too: width 1013 gives 810 wide and 808 high,
                // since only the height is rounded down to a multiple of 4.
                int newDim = width * 80 / 100;
                int newHeight = (newDim / 4) * 4;
                window.setLayout(newDim, newHeight);

                setAspectRatioTextureView(width, height, false);
            }
        }

        window.setGravity(Gravity.CENTER);
    }

    private void resetCapturedIcon() {
        mIvTakePicture.setImageResource(R.drawable.camera);
        mIvTakePicture.setClickable(true);
        mIsImageCaptured = false;
        // Once the picture is gone, Send stays usable only while a recording runs.
        mBtnSend.setEnabled(isRecording());
    }

    @Override
    public int getTextureResource() {
        return R.id.vrdTxVPreview;
    }

    @Override
    public void stopRecording() {
        // Calls cameraStopped, then shows a notice only if the dialog is still on screen.
        cameraStopped();

        if (isShowing()) {
            ToastMgr.add(Lang.getText("W214", "Your recording has been stopped.."), -1);
        }
    }

    private void cameraStopped() {
        // Clears any captured picture first, because resetCapturedIcon may disable Send, and the
        // last line here enables it again.
        resetCapturedIcon();

        // The path is taken before stopRecordingVideo runs; Send and Cancel read it afterwards.
        mVideoPath = getCurrentFilePath();
        mIvStartStop.setImageResource(R.drawable.record);
        stopRecordingVideo();
        mCountDownTimer.cancel();
        mSpDuration.setEnabled(true);
        mTvTimer.setVisibility(View.GONE);
        mBtnSend.setVisibility(View.VISIBLE);
        mLlDuration.setVisibility(View.VISIBLE);
        mBtnSend.setEnabled(true);
    }

    @Override
    public void dismiss() {
        Dialog dialog = getDialog();
        // Once the dialog is gone, further calls have no effect.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setIconsVisible(boolean bShow) {
        //Flip Camera button must always be hidden when the recording is in action.
        if (!isRecording()) {
            // While recording, the flip icon is left as onCameraControlClick set it and is not
            // shown again.
            mIvFlipCamera.setVisibility(bShow? View.VISIBLE: View.INVISIBLE);
        }
        mIvTakePicture.setVisibility(bShow? View.VISIBLE: View.INVISIBLE);

        if (bShow) {
            mHandler.removeCallbacks(mRemoveIcons);
            // Each show restarts the three-second auto-hide, so only the most recent show times
            // out.
            mHandler.postDelayed(mRemoveIcons, 3000);
        }
    }
} //End of VideoRecorderDialog class
