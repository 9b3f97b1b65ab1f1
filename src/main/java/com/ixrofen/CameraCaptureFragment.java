/*
 * A camera screen built on Camera2Fragment that switches between still-picture mode and timed
 * video mode. Every tap goes through onClick. The record icon reaches onCameraControlClick after a
 * one-second delay; that method starts recording along with a CountDownTimer. The timer ending, or
 * a tap on Stop, Send or Cancel, leads to cameraStopped, which stores the video path and restores
 * the controls. Picture results arrive in onCaptureCompletedListener. Results are reported to the
 * listener given to init, so init must run before Send, Cancel or the audio icon is tapped. The
 * flags mIsVideo, mIsImageCaptured and mIsIconsVisible decide how the shared buttons behave.
 */
package com.ixrofen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.videorecorder.Camera2Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera screen for taking pictures and recording short videos.
 */

public class CameraCaptureFragment extends Camera2Fragment implements View.OnClickListener {
    private static final String TAG = "CameraCaptureFragment";
    /**
     * Padding in pixels, computed once from 7 dp when the class loads.
     */
    private static final int ICON_PADDING = ScreenInfo.getDPIvalue(7);
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
    private OnVideoRecorderListener mListener;
    private RelativeLayout mRlHeader;
    private ImageView mIvStartStop, mIvFlipCamera, mIvPickVideo, mIvPickImage, mIvTakePicture, mIvPreviewPicture, mIvAudioRecorder;
    private TextView mTvTimer;
    private Spinner mSpDuration;
    /**
     * Tick interval in milliseconds, so the timer label changes once per second.
     */
    private long COUNT_DOWN_INTERVAL = 1000;
    /**
     * First holds the seconds parsed from the spinner; setCountDownTimer then turns it into
     * milliseconds.
     */
    private long mDuration = 0;
    private CountDownTimer mCountDownTimer = null;
    /**
     * Bound to the Looper of the thread that creates the fragment. It runs the delayed record,
     * Send and Cancel actions, the preview-tap toggle and the icon auto-hide.
     */
    private Handler mHandler = new Handler();
    private Button mBtnSend, mBtnCancel;
    /**
     * True from a finished capture until resetCapturedIcon. It makes Send and Cancel act on the
     * still image instead of the video.
     */
    private boolean mIsImageCaptured = false;
    private boolean mIsIconsVisible = false;
    private LinearLayout mLlDuration;
    private ProgressBar mPbLoader;
    private String mImagePath, mVideoPath;
    private long mLastClickTime = 0;
    /**
     * The pending preview-tap toggle, kept so that a newer tap can cancel it.
     */
    private Runnable mRunnable = null;
    /**
     * Starts false, so the screen opens in picture mode.
     */
    private boolean mIsVideo = false;

    /**
     * Only the listener is kept. The Send, Cancel and audio paths call it directly.
     */
    public void init(Activity activity, OnVideoRecorderListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_capture_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRlHeader = view.findViewById(R.id.ccfRlHeader);
        mIvStartStop = view.findViewById(R.id.ccfIvRecord);
        mIvFlipCamera = view.findViewById(R.id.ccfIvFlipCamera);
        mIvPickVideo = view.findViewById(R.id.ccfIvPickVideo);
        mIvPickImage = view.findViewById(R.id.ccfIvPickImage);
        mIvTakePicture = view.findViewById(R.id.ccfIvTakePicture);
        mIvPreviewPicture = view.findViewById(R.id.ccfIvPreviewPicture);
        ImageView ivResize = view.findViewById(R.id.ccfIvResize);
        mIvAudioRecorder = view.findViewById(R.id.ccfIvAudioRecorder);
        TextView tvDuration = view.findViewById(R.id.ccfTvDuration);
        mSpDuration = view.findViewById(R.id.ccfSpDuration);
        mTvTimer = view.findViewById(R.id.ccfTvTimer);
        mPbLoader = view.findViewById(R.id.vd_progressBar);
        LinearLayout llFooter = view.findViewById(R.id.ccfLlFooter);
        mBtnSend = view.findViewById(R.id.ccfBtnSend);
        mBtnCancel = view.findViewById(R.id.ccfBtnCancel);
        mLlDuration = view.findViewById(R.id.ccfLlDuration);
        TextureView txvPreview = view.findViewById(R.id.ccfTxVPreview);

        // Button labels come from Lang, with the English text as the fallback.
        mBtnSend.setText(Lang.getText("", "DONE"));
        mBtnCancel.setText(Lang.getText("D22", "CANCEL"));

        mIvStartStop.setOnClickListener(this);
        mIvFlipCamera.setOnClickListener(this);
        mIvTakePicture.setOnClickListener(this);
        mIvPickImage.setOnClickListener(this);
        mIvPickVideo.setOnClickListener(this);
        ivResize.setOnClickListener(this);
        mIvAudioRecorder.setOnClickListener(this);

        mBtnSend.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        txvPreview.setOnClickListener(this);

        // Send stays disabled until a recording starts or a picture is captured.
        mBtnSend.setEnabled(false);
        mTvTimer.setTextColor(MainActivity.getColorAppDisplaySubText());
        tvDuration.setTextColor(MainActivity.getColorAppDisplaySubText());
        tvDuration.setText(Lang.getText("D257", "Duration:"));
        ivResize.setColorFilter(MainActivity.getColorAppDisplaySubText());
        // The resize icon gets a listener but starts hidden.
        ivResize.setVisibility(View.GONE);

        AppUtils.setBackgroundBg(mIvTakePicture, false);
        AppUtils.setBackgroundBg(mIvPickImage, true);
        AppUtils.setBackgroundBg(mIvPickVideo, true);

        // These labels are parsed later. The digits give seconds ("15 Secs" gives 15), and any
        // label containing "Min" is forced to 60000 ms in setCountDownTimer.
        List<String> list = new ArrayList<>();
        list.add("15 Secs");
        list.add("30 Secs");
        list.add("01 Min");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getThis(),
                android.R.layout.simple_spinner_item, list) {
            // Pads each item by 5 dp on all sides and applies the app text colour.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = v.findViewById(android.R.id.text1);
                tv.setPadding(
                        ScreenInfo.getDPIvalue(5)
                        , ScreenInfo.getDPIvalue(5)
                        , ScreenInfo.getDPIvalue(5)
                        , ScreenInfo.getDPIvalue(5)
                );
                tv.setTextColor(MainActivity.getColorAppDisplayText());
                return v;
            }
        };
        mSpDuration.setPopupBackgroundResource(CustomTheme.isDarkTheme() ? R.drawable.dark_theme_spinner_background : R.drawable.colored_theme_spinner_background);
        mSpDuration.setAdapter(adapter);

        mSpDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Recolours the shown selection to suit the theme: black on the white theme, white
                // otherwise.
                if (CustomTheme.isWhiteTheme()) {
                    ((TextView) view).setTextColor(Color.BLACK);
                } else {
                    ((TextView) view).setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mRlHeader.setBackgroundColor(MainActivity.getColorPrimary());
        llFooter.setBackgroundColor(MainActivity.getColorAppBg());
        if (CustomTheme.isWhiteTheme()) {
            mIvAudioRecorder.setBackgroundColor(Color.LTGRAY);
        } else {
            mIvAudioRecorder.setBackgroundColor(MainActivity.getColorAppBg());
        }

        mIvAudioRecorder.setColorFilter(MainActivity.getColorAppIcon(false));
        // Applies the starting mode; with mIsVideo false this shows the shutter and hides the
        // header.
        showIconsForVideo(mIsVideo);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.ccfIvResize:
                // Flips the maximised state and refits the preview to it.
                mIsViewMaximised = !mIsViewMaximised;//toggle
                customizeHeightWidth(mIsViewMaximised);
                break;

            case R.id.ccfIvRecord:
                // Enabled at once so that a recording can be sent as soon as it starts.
                mBtnSend.setEnabled(true);
                // Strips the non-digits from the label, so "30 Secs" gives 30 and "01 Min" gives
                // 1.
                mDuration = Integer.parseInt(mSpDuration.getSelectedItem().toString().replaceAll("[^0-9]", ""));
                // After one second, onCameraControlClick starts or stops recording depending on
                // isRecording. The same icon therefore serves as both start and stop.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onCameraControlClick();
                    }
                }, 1000);
                break;

            case R.id.ccfIvFlipCamera:
                // Cycles front, then back, then the value 2 when more than two cameras exist, then
                // front again. With two or fewer cameras, back returns straight to front.
                if (getCameraFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                    setCameraFacing(CameraCharacteristics.LENS_FACING_BACK);
                    flipUpdate();
                    if (getTotalCameras() > 2) {
                        ToastMgr.add(Lang.getText("", "Rear Camera-1"), -1);
                    }
                } else if (getCameraFacing() == CameraCharacteristics.LENS_FACING_BACK) {
                    if (getTotalCameras() > 2) {
                        setCameraFacing(2);
                        ToastMgr.add(Lang.getText("", "Rear Camera-2"), -1);
                    } else {/*restore front camera*/
                        setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
                    }
                    flipUpdate();
                } else if (getCameraFacing() == 2) {/*for Multiple camera*/
                    setCameraFacing(CameraCharacteristics.LENS_FACING_FRONT);
                    flipUpdate();
                }
                break;
            case R.id.ccfIvPickImage:
            case R.id.ccfIvPickVideo:
                // Both pick icons flip the same flag, so tapping either one switches the mode.
                mIsVideo = !mIsVideo;//toggle
                showIconsForVideo(mIsVideo);
                break;
            case R.id.ccfIvTakePicture:
                // The shutter stays hidden until progressBar(true) shows it again.
                mIvTakePicture.setVisibility(View.GONE);
                takePicture();
                break;

            case R.id.ccfBtnCancel:
                // With a captured image, Cancel only discards the image and the screen stays open.
                if (mIsImageCaptured) {
                    resetCapturedIcon();
                } else {
                    if (isRecording()) {
                        cameraStopped();
                    } else {
                        MainActivity.getThis().onBackPressed();
                    }
                    // Disabled so that repeated taps do not queue more cancel callbacks. After 10
                    // ms the listener gets isCancel true with a null path, and the screen is
                    // dismissed.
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

            case R.id.ccfBtnSend:
                // Sending an image reports its path with isVideo false and leaves the screen open.
                if (mIsImageCaptured) {
                    resetCapturedIcon();
                    mListener.onVideoRecorder(false, false, mImagePath);
                } else {
                    // Stopping first lets cameraStopped store mVideoPath before the delayed
                    // callback reports it.
                    if (isRecording()) {
                        cameraStopped();
                    }
                    mBtnSend.setEnabled(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onVideoRecorder(false, true, mVideoPath);
                            dismiss();
                        }
                    }, 10);
                }
                break;
            case R.id.ccfIvAudioRecorder:
                // Closes this screen, then hands over to the audio recorder through the listener.
                dismiss();
                mListener.onAudioRecorder();
                break;
            case R.id.ccfTxVPreview:
                // Debounce: each tap cancels the pending toggle and schedules a new one after 250
                // ms. Three taps within 250 ms therefore toggle the icons only once.
                mHandler.removeCallbacks(mRunnable);
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setIconsVisible(!mIsIconsVisible);
                        mIsIconsVisible = !mIsIconsVisible;
                    }
                };
                mHandler.postDelayed(mRunnable, 250);
                break;
        }
    }

    @Override
    public void progressBar(final boolean isDismiss) {
        // Posted to the view, so the change runs on the UI thread whatever thread calls in. The
        // loader and the shutter are never shown together.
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
        File file = null;
        try {
            // Builds a timestamped name under the sent-video folder. Any exception is swallowed
            // and null is returned.
            String pathname = FileUtils.getVideoSentDir() + "VID-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".mp4";
            // getPath keeps only the path part of the parsed string.
            Uri uri = Uri.parse(pathname);
            file = new File(uri.getPath());
        } catch (Exception e) {
        }
        return file;
    }

    @Override
    public void onCaptureCompletedListener(final String imagePath) {
        // Stored before the post, so Send can use the path even before the preview is drawn.
        mImagePath = imagePath;
        mIvPreviewPicture.post(new Runnable() {
            @Override
            public void run() {
                // Decodes the file at full size for the preview image.
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                mIvPreviewPicture.setImageBitmap(bitmap);
                mIvPreviewPicture.setClickable(false);
                mIvPreviewPicture.setVisibility(View.VISIBLE);
                mIsImageCaptured = true;
                mBtnSend.setEnabled(true);
            }
        });
    }

    /**
     * Highlights the chosen pick icon and shows the record icon or the shutter. The header holding
     * the duration picker is visible only in video mode.
     */
    private void showIconsForVideo(boolean isVideo) {
        if (isVideo) {
            AppUtils.setBackgroundBg(mIvPickVideo, true);
            AppUtils.setBackgroundBg(mIvPickImage, false);
            mIvStartStop.setVisibility(View.VISIBLE);
            mIvTakePicture.setVisibility(View.GONE);
            mRlHeader.setVisibility(View.VISIBLE);
        } else {
            AppUtils.setBackgroundBg(mIvPickImage, true);
            AppUtils.setBackgroundBg(mIvPickVideo, false);
            mIvStartStop.setVisibility(View.GONE);
            mIvTakePicture.setVisibility(View.VISIBLE);
            mRlHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refits the preview after rotation, and in onResume, keeping the current maximised state.
        customizeHeightWidth(mIsViewMaximised);
    }

    @Override
    public void onResume() {
        super.onResume();
        customizeHeightWidth(mIsViewMaximised);
    }

    public void onCameraControlClick() {
        if (isRecording()) {/*stop the video*/
            cameraStopped();
        } else {/*start the video*/
            // Shows the stop icon and hides the flip, duration and audio controls while recording.
            // Locking the spinner keeps the timer length fixed.
            mIvStartStop.setImageResource(R.drawable.record_stop);
            startRecordingVideo();
            setCountDownTimer();
            mSpDuration.setEnabled(false);
            mTvTimer.setVisibility(View.VISIBLE);
            mIvFlipCamera.setVisibility(View.GONE);
            mLlDuration.setVisibility(View.GONE);
            mIvAudioRecorder.setVisibility(View.GONE);
            mBtnSend.setEnabled(true);
        }
    }

    private void setCountDownTimer() {
        // A "Min" label overrides the parsed value. "30 Secs" gives 30000 ms, and "01 Min" gives
        // 60000 ms instead of 1000.
        if (mSpDuration.getSelectedItem().toString().contains("Min")) {
            mDuration = 60 * 1000;//set time in milli seconds
        } else {
            mDuration = mDuration * 1000;//set time in milli seconds
        }

        mCountDownTimer = new CountDownTimer(mDuration, COUNT_DOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 45500 ms left gives 45 seconds, 0 minutes, and the label "0:45".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                mTvTimer.setText(minutes + ":" + String.format("%02d", seconds));
            }

            @Override
            public void onFinish() {
                mTvTimer.setText("00:00");
                // When time runs out, recording stops just as a manual stop would.
                cameraStopped();
            }
        }.start();
    }

    private void customizeHeightWidth(boolean resize) {
        ScreenInfo.DisplayArea d = ScreenInfo.getDisplayAreaSize();
        int height = d.height;
        int width = d.width;
        int headerHeight;
        // Maximised uses 95% of each side; a 1080x2000 area gives 1026x1900.
        if (resize) {/*full screen*/
            setAspectRatioTextureView((int) (width * .95), (int) (height * .95), true);
        } else {/*small screen*/
            if (width > height) {
                // Takes a fifth of the shorter side (80% of it, then divided by 4), so a shorter
                // side of 1080 gives 216.
                headerHeight = ((height * 80) / 100) / 4;
                setAspectRatioTextureView(width, height, false);
            } else {
                headerHeight = ((width * 80) / 100) / 4;
                setAspectRatioTextureView(width, height, false);
            }
        }
    }

    /**
     * Restores the shutter icon and clears the captured flag. Send then stays enabled only while a
     * recording is running.
     */
    private void resetCapturedIcon() {
        mIvTakePicture.setImageResource(R.drawable.camera);
        mIvTakePicture.setClickable(true);
        mIsImageCaptured = false;
        mBtnSend.setEnabled(isRecording());
    }

    @Override
    public void stopRecording() {
        // Stops through the same path as the stop button, then shows a notice.
        cameraStopped();
        ToastMgr.add(Lang.getText("W214", "Your recording has been stopped.."), -1);
    }

    private void cameraStopped() {
        // Clears any captured image and stores the current file path for Send. It then stops
        // recording and cancels the timer so that onFinish cannot run again.
        resetCapturedIcon();
        mVideoPath = getCurrentFilePath();
        mIvStartStop.setImageResource(R.drawable.record);
        stopRecordingVideo();
        mCountDownTimer.cancel();
        mSpDuration.setEnabled(true);
        mTvTimer.setVisibility(View.GONE);
        mBtnSend.setVisibility(View.VISIBLE);
        mLlDuration.setVisibility(View.VISIBLE);
        mIvFlipCamera.setVisibility(View.VISIBLE);
        mIvAudioRecorder.setVisibility(View.VISIBLE);
        mBtnSend.setEnabled(true);
    }

    /**
     * A cancel passes a null path; a sent image passes isVideo false with the image path.
     */
    public interface OnVideoRecorderListener {
        /*isCancel, isVideo, filePath*/
        void onVideoRecorder(boolean isCancel, boolean isVideo, String filePath);

        void onAudioRecorder();
    }

    private void setIconsVisible(boolean visible) {
        // The flip icon changes only when not recording, so it stays hidden while a recording
        // runs.
        if (!isRecording()) {
            mIvFlipCamera.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (visible) {/*postDelayed removeIcons*/
            // Showing the icons restarts a single 3-second auto-hide, dropping any earlier one.
            mHandler.removeCallbacks(mRemoveIcons);
            mHandler.postDelayed(mRemoveIcons, 3000);
        }
    }

    Runnable mRemoveIcons = new Runnable() {
        @Override
        public void run() {
            // Hides only when the icons are shown, then records the new state.
            if (mIsIconsVisible) {
                setIconsVisible(!mIsIconsVisible);
                mIsIconsVisible = !mIsIconsVisible;
            }
        }
    };

    @Override
    public int getTextureResource() {
        return R.id.ccfTxVPreview;
    }
}
