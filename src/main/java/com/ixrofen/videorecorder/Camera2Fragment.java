/*
 * Runs a Camera2 preview in the subclass's TextureView, and records video and takes JPEG stills
 * from the same camera. On resume a background handler thread starts and the camera opens once the
 * TextureView's surface exists; openCamera picks a camera for the facing, chooses sizes and builds
 * the ImageReader and MediaRecorder, and onOpened then starts a preview session. A recording
 * closes that session, prepares the recorder and opens a new session that includes the recorder's
 * surface; stopping it returns to preview. Camera callbacks, sessions and image saving all run on
 * mBackgroundHandler, and mOpeningCameraId lets a late onOpened close a camera that is no longer
 * wanted.
 */
package com.ixrofen.videorecorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera2 preview, video recording and still capture for the recorder dialog (shown as a dialog)
 * and the camera screen (placed in a container). The subclass names its TextureView, the file a
 * recording goes to, and hears about a saved picture and the capture progress. The camera opens
 * on resume and closes on pause; a recording still running at pause is stopped through
 * stopRecording(). Facing 0 is the front camera, 1 the first back camera and 2 a second back
 * camera.
 */
public abstract class Camera2Fragment extends DialogFragment {
    /**
     * Caps the width of both the recorded video and the preview; stills use the wider cap below.
     */
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_PICTURE_WIDTH = 1920;

    /**
     * Only forwarded to setAspectRatioTextureView when the camera opens; the subclass sets it.
     */
    protected boolean mIsViewMaximised = false;

    private TextureView mTextureView;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mSession;
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Null until openCamera runs; setAspectRatioTextureView and configureTransform return early
     * while it is null.
     */
    private Size mPreviewSize;
    private Size mVideoSize;
    /**
     * Degrees the sensor is turned, 0 when the camera does not report it; getJpegOrientation uses
     * it for both stills and video.
     */
    private int mSensorOrientation;
    private MediaRecorder mMediaRecorder;
    private ImageReader mImageReader;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Set as soon as a recording is asked for, before its session is configured, so a second start
     * is ignored meanwhile.
     */
    private boolean mIsRecording = false;
    /**
     * True only once MediaRecorder.start has succeeded, so stopRecordingVideo calls stop() only on
     * a recorder that really started.
     */
    private boolean mIsRecorderStarted = false;
    /**
     * 0 front, 1 back and 2 the second back camera, as read by getCameraId; the default is the
     * back camera.
     */
    private int mCameraFacing = CameraCharacteristics.LENS_FACING_BACK;
    private String mCurrentFilePath;
    /**
     * -1 means no fit area has been given yet; the size check in setAspectRatioTextureView skips
     * it.
     */
    private int mFitWidth = -1, mFitHeight = -1;
    /**
     * Written on the calling thread and read in onOpened on the background thread, hence volatile;
     * closeCamera clears it so a camera that opens afterwards is closed at once.
     */
    private volatile String mOpeningCameraId;

    /**
     * Layout id of the TextureView, looked up in onViewCreated.
     */
    public abstract int getTextureResource();

    /**
     * Asked once per recording in setUpMediaRecorder; its parent folders are created there.
     */
    public abstract File getVideoFile(Context context);

    public abstract void onCaptureCompletedListener(String imagePath);

    /**
     * Called with false when a still is started and with true once it is saved, failed or refused.
     */
    public abstract void progressBar(boolean isDismiss);

    /**
     * Called from onPause while a recording runs, before the camera is closed.
     */
    public abstract void stopRecording();

    /**
     * Installed only when the surface is not ready at resume, so the camera opens as soon as it
     * is.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays null if the layout lacks that id; every camera step checks for null and then does
        // nothing.
        mTextureView = view.findViewById(getTextureResource());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread must exist before openCamera, because the camera, the session and the
        // ImageReader all post to mBackgroundHandler.
        startBackgroundThread();
        if (mTextureView != null) {
            if (mTextureView.isAvailable()) {
                openCamera();
            } else {
                mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            }
        }
    }

    @Override
    public void onPause() {
        // Order matters: the subclass stops the recording while the recorder still exists,
        // closeCamera then releases it, and only then does the thread quit.
        if (mIsRecording) {
            stopRecording();
        }
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureTransform();
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public int getCameraFacing() {
        return mCameraFacing;
    }

    public void setCameraFacing(int facing) {
        mCameraFacing = facing;
    }

    /**
     * Reopens the camera with the facing set last.
     */
    public void flipUpdate() {
        // closeCamera clears mCameraDevice, so the guard in openCamera passes and mCameraFacing is
        // read afresh.
        closeCamera();
        openCamera();
    }

    public int getTotalCameras() {
        try {
            // Counts cameras of every facing; any failure, including a missing activity, gives 0.
            return getCameraManager().getCameraIdList().length;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    /**
     * Sizes the preview to the largest area of the preview's shape that fits in width x height.
     * The caller has already sized the window, maximised or not, so the flag needs nothing more
     * here. Called before the camera is open, the size is applied once it is.
     */
    public void setAspectRatioTextureView(int width, int height, boolean isMaximised) {
        // Stored before the early return so openCamera can apply the same area once mPreviewSize
        // is known.
        mFitWidth = width;
        mFitHeight = height;
        if (mTextureView == null || mPreviewSize == null || width <= 0 || height <= 0) {
            return;
        }
        // The preview size is taken as wide, so in portrait its height over width is the view's
        // shape. For 1280x720 in portrait the ratio is 0.5625, and a 1080x1920 area (also 0.5625)
        // is not wider, so the height becomes round(1080 / 0.5625) = 1920.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        float ratio = portrait ? (float) mPreviewSize.getHeight() / mPreviewSize.getWidth()
                : (float) mPreviewSize.getWidth() / mPreviewSize.getHeight();
        int viewWidth = width, viewHeight = height;
        // Wider area than the preview: keep the height and narrow the width. In landscape a
        // 1920x1000 area has ratio 1.92 > 1.778, so the view becomes 1778x1000.
        if ((float) width / height > ratio) {
            viewWidth = Math.round(height * ratio);
        } else {
            viewHeight = Math.round(width / ratio);
        }
        ViewGroup.LayoutParams params = mTextureView.getLayoutParams();
        params.width = viewWidth;
        params.height = viewHeight;
        mTextureView.setLayoutParams(params);
    }

    private CameraManager getCameraManager() {
        // Assumes an attached activity; openCamera checks for one first, and getTotalCameras
        // catches the failure.
        return (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
    }

    private void startBackgroundThread() {
        // A new thread on every resume; stopBackgroundThread drops both references at pause.
        mBackgroundThread = new HandlerThread("Camera2Fragment");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            // Lets posts that are already due run, but does not wait for the thread to end.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }

    /**
     * The camera of the wanted facing: the first front one, the first back one, or for 2 the
     * second back one (else the first back one). Falls back to the first camera.
     */
    private String getCameraId(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        // For 2, back-facing cameras are searched and the first match is passed over. With ids "0"
        // back, "1" front and "2" back, "0" matches first while skip goes from 1 to 0, and "2"
        // matches next and breaks, so "2" is returned. With only one back camera that one is kept.
        int wanted = mCameraFacing == 2 ? CameraCharacteristics.LENS_FACING_BACK : mCameraFacing;
        int skip = mCameraFacing == 2 ? 1 : 0;
        String match = null;
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == wanted) {
                match = id;
                if (skip-- == 0) {
                    break;
                }
            }
        }
        // No camera of the wanted facing: the first camera of any facing; null only when there are
        // no cameras at all.
        if (match == null && ids.length != 0) {
            match = ids[0];
        }
        return match;
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        // Does nothing while a camera is open; during the asynchronous open mCameraDevice is still
        // null, so mOpeningCameraId tells onOpened which open is current.
        if (getActivity() == null || mTextureView == null || !mTextureView.isAvailable() || mCameraDevice != null) {
            return;
        }
        // No permission request is made here; the user only sees a toast.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ToastMgr.add(Lang.getText("", "Camera permission required"));
            return;
        }
        try {
            CameraManager manager = getCameraManager();
            String cameraId = getCameraId(manager);
            if (cameraId == null) {
                ToastMgr.add(Lang.getText("", "Camera open failed"));
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
            // The video size is chosen first, of any shape; preview and stills are then held to
            // the same shape, so the preview shows the recorded frame. With 1920x1080, 1280x720
            // and 640x480 offered, the video gets 1280x720 and the still 1920x1080.
            mVideoSize = chooseSize(map.getOutputSizes(MediaRecorder.class), MAX_VIDEO_WIDTH, null);
            mPreviewSize = chooseSize(map.getOutputSizes(SurfaceTexture.class), MAX_VIDEO_WIDTH, mVideoSize);
            Size pictureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), MAX_PICTURE_WIDTH, mVideoSize);
            // Up to two images can be held at once; onImageAvailable closes each one after saving.
            mImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
            // One recorder per open camera: reset after each recording and released in
            // closeCamera.
            mMediaRecorder = new MediaRecorder();
            // Applies a fit area given before mPreviewSize existed, and sets the rotation for the
            // new preview size.
            setAspectRatioTextureView(mFitWidth, mFitHeight, mIsViewMaximised);
            configureTransform();
            // Set before the request, so onOpened can tell this open from one that was closed or
            // replaced.
            mOpeningCameraId = cameraId;
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            ToastMgr.add(Lang.getText("", "Camera open failed"));
        }
    }

    /**
     * The largest size not wider than maxWidth, of the same shape as match when given; the
     * smallest offered size when none fits.
     */
    private static Size chooseSize(Size[] sizes, int maxWidth, Size match) {
        Size best = null;
        for (Size size : sizes) {
            // Same shape by cross-multiplying whole numbers, with no floating ratio: 1920x720 =
            // 1080x1280 = 1382400, so 1920x1080 matches 1280x720.
            boolean sameShape = match == null || size.getWidth() * match.getHeight() == size.getHeight() * match.getWidth();
            if (size.getWidth() <= maxWidth && sameShape && (best == null || size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        // Nothing fits the width and shape: the narrowest offered size, of any shape. An empty
        // array throws here, which openCamera turns into its failure toast.
        if (best == null) {
            best = sizes[0];
            for (Size size : sizes) {
                if (size.getWidth() < best.getWidth()) best = size;
            }
        }
        return best;
    }

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // A camera that opened after closeCamera cleared the id, or after another camera was
            // asked for, is closed at once and never used.
            if (!cameraDevice.getId().equals(mOpeningCameraId)) {
                cameraDevice.close();
                return;
            }
            mOpeningCameraId = null;
            mCameraDevice = cameraDevice;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // The camera is gone or failed; dropping the reference lets a later openCamera try
            // again.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
            mCameraDevice = null;
            ToastMgr.add(Lang.getText("", "Camera open failed"));
        }
    };

    private void closeCamera() {
        // Cleared first, so a camera still opening is closed in onOpened; the session is closed
        // before its device.
        mOpeningCameraId = null;
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private void closeSession() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
    }

    /**
     * The preview request targets only the TextureView, but the ImageReader surface joins the
     * session so takePicture can aim a still at it without a new session.
     */
    private void startPreview() {
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable()) {
            return;
        }
        try {
            // A camera runs one session at a time, so the old one is closed before building
            // another.
            closeSession();
            Surface previewSurface = getPreviewSurface();
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.addTarget(previewSurface);
            createSession(Arrays.asList(previewSurface, mImageReader.getSurface()), false);
        } catch (Exception e) {
            ToastMgr.add(Lang.getText("", "Camera open failed"));
        }
    }

    private Surface getPreviewSurface() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        // Makes the camera deliver frames at the chosen preview size rather than the view's size;
        // a new Surface is made on each call.
        texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(texture);
    }

    private void createSession(List<Surface> surfaces, final boolean startRecorder) throws CameraAccessException {
        mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // The camera closed while the session was being configured: the session is not
                // kept or used.
                if (mCameraDevice == null) {
                    return;
                }
                mSession = session;
                try {
                    mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    // The recorder starts only after the repeating request is running, so frames
                    // are already reaching its surface.
                    mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
                    if (startRecorder) {
                        mMediaRecorder.start();
                        mIsRecorderStarted = true;
                    }
                } catch (Exception e) {
                    // A failed start clears mIsRecording so recording can be asked for again;
                    // mIsRecorderStarted stays false, so stop() is never called on it.
                    if (startRecorder) {
                        mIsRecording = false;
                        ToastMgr.add(Lang.getText("", "Unable to record video"));
                    }
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                if (startRecorder) {
                    mIsRecording = false;
                }
                ToastMgr.add(Lang.getText("", "Camera open failed"));
            }
        }, mBackgroundHandler);
    }

    public void startRecordingVideo() {
        if (mCameraDevice == null || mTextureView == null || !mTextureView.isAvailable() || mIsRecording) {
            return;
        }
        mIsRecording = true;
        try {
            // The preview session is closed and the recorder prepared before getSurface, as
            // MediaRecorder needs prepare before its surface can be taken.
            closeSession();
            setUpMediaRecorder();
            Surface previewSurface = getPreviewSurface();
            Surface recorderSurface = mMediaRecorder.getSurface();
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            mPreviewBuilder.addTarget(previewSurface);
            mPreviewBuilder.addTarget(recorderSurface);
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(recorderSurface);
            // The ImageReader stays in the recording session, so stills can be taken while
            // recording.
            surfaces.add(mImageReader.getSurface());
            createSession(surfaces, true);
        } catch (Exception e) {
            mIsRecording = false;
            ToastMgr.add(Lang.getText("", "Unable to record video"));
        }
    }

    public void stopRecordingVideo() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        // The session is closed first, so no more frames go to the recorder while it stops.
        closeSession();
        if (mMediaRecorder != null) {
            try {
                if (mIsRecorderStarted) {
                    // stop() throws when the recorder got no frames; the recording is dropped and
                    // the state is still reset.
                    mMediaRecorder.stop();
                }
            } catch (Exception e) {
                // a recording stopped right after its start has no data
            }
            // reset returns the recorder to its idle state so the next setUpMediaRecorder can
            // configure it again.
            mMediaRecorder.reset();
        }
        mIsRecorderStarted = false;
        startPreview();
    }

    private void setUpMediaRecorder() throws Exception {
        File file = getVideoFile(getActivity());
        file.getParentFile().mkdirs();
        mCurrentFilePath = file.getAbsolutePath();
        // MediaRecorder needs this order: sources, then output format, then file, size, rate and
        // encoders, and prepare last. The video is 2,000,000 bits a second at 30 frames, at the
        // size chosen in openCamera.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setOutputFile(mCurrentFilePath);
        mMediaRecorder.setVideoEncodingBitRate(2000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Stored as a rotation flag in the MP4, the same angle a still would get.
        mMediaRecorder.setOrientationHint(getJpegOrientation());
        mMediaRecorder.prepare();
    }

    /**
     * Saves one still picture to the temporary folder; progressBar(false) while it is taken, then
     * onCaptureCompletedListener with its path and progressBar(true).
     */
    public void takePicture() {
        // Not ready: the indicator is dismissed at once, so the caller is not left waiting.
        if (mCameraDevice == null || mSession == null || mImageReader == null) {
            progressBar(true);
            return;
        }
        progressBar(false);
        try {
            CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(mImageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
            // A single capture; the image comes back through mOnImageAvailableListener, which ends
            // the progress.
            mSession.capture(builder.build(), null, mBackgroundHandler);
        } catch (Exception e) {
            progressBar(true);
        }
    }

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Named to the millisecond, so two pictures a second apart do not overwrite each
            // other.
            String path = FileUtils.getTempDir() + "IMG-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".jpg";
            boolean saved = false;
            // try-with-resources closes the image, freeing a slot in the reader, and the stream,
            // even when writing fails.
            try (Image image = reader.acquireNextImage(); FileOutputStream out = new FileOutputStream(path)) {
                // A JPEG image has one plane that holds the whole compressed file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.write(bytes);
                saved = true;
            } catch (Exception e) {
                ToastMgr.add(Lang.getText("", "Unable to take picture"));
            }
            if (saved) {
                onCaptureCompletedListener(path);
            }
            // Runs on success and on failure, so the indicator always goes away.
            progressBar(true);
        }
    };

    /**
     * Degrees the picture is turned so it is upright for the current screen rotation.
     */
    private int getJpegOrientation() {
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        // The display rotation constant, 0 to 3, in degrees.
        int degrees = rotation * 90;
        // Front: sensor plus screen angle, e.g. sensor 270 at ROTATION_90 gives (270 + 90) % 360 =
        // 0. Back, including facing 2: sensor minus screen angle, e.g. 90 at ROTATION_90 gives (90
        // - 90 + 360) % 360 = 0.
        if (mCameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return (mSensorOrientation + degrees) % 360;
        }
        return (mSensorOrientation - degrees + 360) % 360;
    }

    /**
     * In landscape the preview buffer is turned to match the screen.
     */
    private void configureTransform() {
        if (mTextureView == null || mPreviewSize == null || getActivity() == null) {
            return;
        }
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int viewWidth = mTextureView.getWidth();
        int viewHeight = mTextureView.getHeight();
        Matrix matrix = new Matrix();
        // Upright rotations keep the identity matrix, which also clears a transform left from
        // landscape.
        if (viewWidth > 0 && viewHeight > 0 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            // Width and height are swapped because the buffer is turned a quarter turn against the
            // view.
            RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scales to cover the view: view 1920x1080 with preview 1280x720 gives max(1080 / 720,
            // 1920 / 1280) = 1.5.
            float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(), (float) viewWidth / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 (1) turns the image by -90 degrees, ROTATION_270 (3) by 90.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        }
        mTextureView.setTransform(matrix);
    }
}
