/*
 * Captures camera preview frames for a video call and forwards them to a native video interface,
 * while showing the preview in a host layout. init attaches the view, and the SurfaceHolder
 * callbacks open the camera (surfaceCreated) and configure and start it (surfaceChanged). A plain
 * preview callback measures the first frame's size and then switches to a single reused callback
 * buffer; each buffered frame goes to sendVideo, which may rescale NV21 data before handing it
 * over. stop, start and changeCamera post their camera work to a Handler, so camera release and
 * preview start happen later on that handler's thread. Several flags are static and therefore
 * shared by every instance.
 */
package com.brivera.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance registers itself as its own surface callback. The camera is opened when the
 * surface is created and released in stop or when the surface is destroyed.
 */
final class MocaVideoCamera extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = MocaVideoCamera.class.getSimpleName();
    private static final int MAX_RECONNECT_COUNT = 5;
    /**
     * Set only when the device reports exactly one camera and it is front-facing;
     * updateSendingDataOrientation treats this like camera id 1.
     */
    private static boolean mIsFrontOnly = false;
    /**
     * Index of the camera opened by getCameraInstance, or -1 when nothing could be opened.
     */
    private static int mCameraId = -1;
    /**
     * Surface lifecycle marker shared across instances: -1 initially, 0 after create, 1 after
     * change, 2 after destroy; each callback returns early when the state it would set is already
     * in place.
     */
    private static int mSurfaceState = -1;
    /**
     * Grows across calls with every distinct supported preview size seen; it is only written here,
     * never used to pick a size.
     */
    private static final List<Camera.Size> mAvailableCameraResolution = new ArrayList<Camera.Size>();
    /**
     * Minimum milliseconds between two successful init calls; also reused nowhere else for timing.
     */
    protected static final int PREVIEW_INTERVAL = 1000;
    protected static int mLastCapturedWidth = 0;
    protected static int mLastCapturedHeight = 0;
    private static boolean mStopCalled = false;
    private OnMocaVideoCameraListener mListener = null;
    private LinearLayout mLlCapturedVideo = null;

    private String mCallId = null;
    private Handler mHandler = null;
    private MocaVideoInterface mNativeVideo = null;
    private Camera mCamera;
    private int mReqPreviewWidth;
    private int mReqPreviewHeight;
    private int mFrameRate;
    /**
     * Counts buffered preview frames since init; sendVideo's frame skipping depends on its
     * remainder modulo 3.
     */
    private int mPreviewCallbackCount = 0;
    private boolean mPreparingToStop = false;
    private boolean mStartSuccess = false;
    private boolean mPauseVideoOn = false;
    /**
     * -1 lets the first init pass the throttle; start resets it to -1 when it cannot proceed.
     */
    private long mLastInit = -1;
    private boolean mFFCameraOn = true;

    /**
     * The Handler is bound to the looper of the constructing thread, so every posted camera
     * operation later runs there.
     */
    protected MocaVideoCamera(final String tag, String callId, Context context, LinearLayout ll,
            MocaVideoInterface nativeVideo, OnMocaVideoCameraListener listener) {
        super(context);
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mNativeVideo = nativeVideo;
        mLlCapturedVideo = ll;
        mHandler = new Handler();
        mCallId = callId;
        mListener = listener;
    }

    /**
     * Returns false, leaving all settings untouched, when called again within PREVIEW_INTERVAL.
     * For example, a call at 5600 ms after one at 5000 ms is rejected because 600 < 1000.
     */
    protected boolean init(final String tag, String callId, int previewWidth, int previewHeight,
            int frameRate, boolean ffCameraOn) {
        try {
            long now = System.currentTimeMillis();
            if (now - mLastInit < PREVIEW_INTERVAL) {
                return false;
            }
            mLastInit = System.currentTimeMillis();

            mReqPreviewWidth = previewWidth;
            mReqPreviewHeight = previewHeight;
            mCallId = callId;
            mFFCameraOn = ffCameraOn;
            mFrameRate = frameRate;
            // Restarting the count makes the drop pattern in the buffered callback begin again
            // from the first frame.
            mPreviewCallbackCount = 0;

            if (mLlCapturedVideo != null) {
                // A view may have only one parent, so it is removed before being added again to
                // the same layout; adding it is what lets its surface be created.
                mLlCapturedVideo.removeAllViews();
                mLlCapturedVideo.addView(this);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The requested facing is stored even on the early return, so the next surfaceCreated opens
     * that camera. Always returns true, whatever happens later.
     */
    protected boolean changeCamera(boolean ffCameraOn, final boolean startVideo) {
        mFFCameraOn = ffCameraOn;
        if (mPreparingToStop || mStopCalled)
            return true;
        // stop posts the camera release to mHandler; the init below is delayed 50 ms, so it runs
        // after that release.
        stop("changeCamera");
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Frame rate 17 is passed here instead of the stored mFrameRate. If init is
                // refused by its throttle, no start follows.
                if (init("changeCamera", mCallId, mReqPreviewWidth, mReqPreviewHeight,
                        17, mFFCameraOn)) {
                    if (startVideo) {
                        // start returns false without posting anything if no camera has been
                        // reopened within these 200 ms.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                start(false);
                            }
                        }, 200);
                    }
                }
            }
        }, 50);
        return true;
    }

    /**
     * Ignored while the state is 0 or 1, so a camera is opened once per create/destroy cycle.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceState == 0 || mSurfaceState == 1)
            return;
        mSurfaceState = 0;
        try {
            try {
                mHandler.removeCallbacks(mRunableReconnectCamera); // 이전 요청 제거

                // Keeps any still-open camera; otherwise picks one by facing and falls back to the
                // default camera.
                mCamera = getCameraInstance(mCamera, mFFCameraOn);
                if (mCamera == null)
                    mCamera = Camera.open();

                if (mCamera == null)
                    mCameraId = -1;

                setCallbacks();
            } catch (RuntimeException ex) {
                // camera could not be opened
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Replays create, change and start with the current pause setting; the first two do nothing
     * unless mSurfaceState allows them.
     */
    private final Runnable mRunableReconnectCamera = new Runnable() {
        public void run() {
            surfaceCreated(getHolder());
            surfaceChanged(getHolder(), ImageFormat.NV21, mReqPreviewWidth, mReqPreviewHeight);
            start(mPauseVideoOn);
        }
    };

    private int mRemainingReconnectCount = MAX_RECONNECT_COUNT;

    /**
     * Walks cameras in index order and keeps the first one of the wanted facing that opens; a
     * camera that throws on open is skipped. Returns the given camera unchanged if not null, or
     * null if none opened.
     */
    private static Camera getCameraInstance(Camera cam, boolean ffCameraOn) {
        if (cam == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int NCam = Camera.getNumberOfCameras();
            for (int i = 0; i < NCam; i++) {
                Camera.getCameraInfo(i, info);
                if (ffCameraOn) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        try {
                            cam = Camera.open(i); // attempt to get a Camera instance
                            mCameraId = i;
                            if (NCam == 1) {
                                mIsFrontOnly = true;
                            }
                            break;
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        try {
                            cam = Camera.open(i); // attempt to get a Camera instance
                            mCameraId = i;
                            break;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return cam;
    }

    /**
     * Installs a one-shot plain preview callback whose only job is to learn the frame byte size.
     * The error callback only logs.
     */
    private void setCallbacks() {
        if (mCamera == null)
            return;
        // Cleared so the next delivered frame rebuilds the buffer with the current frame size.
        mPreviewCallbackBufferAdded = false;

        mCamera.setPreviewCallback(null);
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (data == null)
                    return;
                // For NV21 this is width*height*3/2, e.g. 640x480 gives 460800 bytes.
                setFrameCbWithBuffer(data.length);
            }
        });

        mCamera.setErrorCallback(null);
        mCamera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                Dlog.logE(TAG, "setErrorCallback error : " + error);
                if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                    Dlog.logE(TAG, "errorCallback : CAMERA_ERROR_SERVER_DIED");
                } else if (error == Camera.CAMERA_ERROR_UNKNOWN) {
                    Dlog.logE(TAG, "errorCallback : CAMERA_ERROR_UNKNOWN");
                } else {
                    Dlog.logE(TAG, "errorCallback : UNKNOWN");
                }
            }
        });
    }

    private byte[] mPreviewCbBuffer = null;
    private boolean mPreviewCallbackBufferAdded = false;

    /**
     * Runs once per setCallbacks. With buffered callbacks the camera drops frames when no buffer
     * is queued, so the single buffer is re-queued at the start of each delivery.
     */
    private void setFrameCbWithBuffer(int length) {
        if (mPreviewCallbackBufferAdded)
            return;
        mPreviewCallbackBufferAdded = true;
        mCamera.setPreviewCallback(null);
        mPreviewCbBuffer = new byte[length];
        mCamera.setPreviewCallbackWithBuffer(null);
        mCamera.addCallbackBuffer(mPreviewCbBuffer);
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (data == null)
                    return;
                mCamera.addCallbackBuffer(mPreviewCbBuffer);
                // Counted even while paused or stopping, so the skip pattern keeps running through
                // those periods.
                ++mPreviewCallbackCount;
                if (mPauseVideoOn || mPreparingToStop)
                    return;

                // skip every third frame to lower the frame rate
                if (mPreviewCallbackCount % 3 == 1) {
                    return;
                }
                sendVideo(data);
            }
        });
    }

    /**
     * The format, w and h arguments are ignored; the preview size is chosen from the size
     * requested in init.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mSurfaceState == 1)
            return;
        mSurfaceState = 1;

        try {
            if (mCamera != null) {
                mCamParams = mCamera.getParameters();
                mCamParams.set("zoom", 0);

                // szPreview carries the request and szRet receives the chosen supported size.
                Camera.Size szPreview = mCamera.new Size(mReqPreviewWidth, mReqPreviewHeight);
                Camera.Size szRet = mCamera.new Size(mReqPreviewWidth, mReqPreviewHeight);
                getSupportPreviewSize(mCamParams.getSupportedPreviewSizes(), szPreview, szRet);
                mCamParams.setPreviewSize(szRet.width, szRet.height);
                setFrameRate();

                // Read back from the parameters not yet applied, i.e. the size
                // getSupportPreviewSize picked.
                mCapturedPreviewWidth = mCamParams.getPreviewSize().width;
                mCapturedPreviewHeight = mCamParams.getPreviewSize().height;

                // MocaImpl.mContext is cast to Activity inside, so it must be one.
                updateLocalVideoOrientation(MocaImpl.mContext, mCameraId, mCamera);
                updateSendingDataOrientation();

                // Parameters are applied before attaching the display and starting preview, as the
                // camera requires settings in place before preview runs.
                mCamera.setParameters(mCamParams);
                mCamera.setPreviewDisplay(holder);

                mLastCapturedWidth = mCapturedPreviewWidth;
                mLastCapturedHeight = mCapturedPreviewHeight;
                mCamMaxZoom = mCamParams.getMaxZoom();
                // When paused, the camera is fully configured but preview stays off until
                // start(false).
                if (!mPauseVideoOn) {
                    setCallbacks();
                    mCamera.startPreview(); // Camera start
                    mStartSuccess = true;
                    mPreparingToStop = false;
                    mStopCalled = false;
                    if (mListener != null) {
                        mListener.onMocaVideoCamera("camera", "started");
                    }
                }

                mCamParams.getPictureFormat();
                mCamParams.getPreviewFormat();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * FPS ranges are in thousandths of frames per second, so 15 becomes 15000. An exact fixed
     * range wins; next, the first range with min <= request < max. Otherwise the first or last
     * reported range is used when the request lies below every minimum or at or above every
     * maximum, and if neither applies the range is left unchanged.
     */
    private void setFrameRate() {
        int reqFrameRate = mFrameRate * 1000;
        List<int[]> listFps = mCamParams.getSupportedPreviewFpsRange();

        int minFps = 999 * 1000;
        int maxFps = -1;

        for (int[] index : listFps) {
            if (index[0] == reqFrameRate && index[1] == reqFrameRate) {
                mCamParams.setPreviewFpsRange(index[0], index[0]);
                return;
            }
        }

        // Example: ranges [7500,30000] and [30000,30000] with request 15000 have no exact match,
        // so [7500,30000] is chosen here.
        for (int[] index : listFps) {
            if (index[0] <= reqFrameRate && index[1] > reqFrameRate) {
                mCamParams.setPreviewFpsRange(index[0], index[1]);
                return;
            }
            if (minFps > index[0])
                minFps = index[0];

            if (maxFps < index[1])
                maxFps = index[1];
        }

        // The min/max values are complete here, because the loop above only finishes without
        // returning after scanning every range.
        if (reqFrameRate <= minFps) {
            int[] fps = listFps.get(0);
            mCamParams.setPreviewFpsRange(fps[0], fps[1]);
        } else if (reqFrameRate >= maxFps) {
            int[] fps = listFps.get(listFps.size() - 1);
            mCamParams.setPreviewFpsRange(fps[0], fps[1]);
        }
    }

    /**
     * Filled in surfaceChanged and reused by setZoom, which changes and re-applies the same
     * object.
     */
    private Camera.Parameters mCamParams = null;
    /**
     * Stays 0 until surfaceChanged runs, so setZoom returns false before then.
     */
    private int mCamMaxZoom = 0;
    private int mLocalVideoOrientation = -1;
    private int mRemoteVideoOrientation = -1;

    // frames are not sent to native while preview mode is on
    private boolean mIsPreviewModeOn = true;

    public void setPreviewModeOn(final String tag, boolean isOn) {
        mIsPreviewModeOn = isOn;
    }

    /**
     * zoomLevel is a percentage of the camera's maximum zoom: 50 with a max of 30 gives
     * (int)(50*30/100) = 15. Negative levels return false.
     */
    public boolean setZoom(float zoomLevel) {
        boolean res = false;
        int targetZoomV = 0;
        int zoomMax = 0;
        float targetZoom = 0;
        try {
            if (mCamMaxZoom > 0) {
                if (zoomLevel < 0)
                    return res;
                mCamParams.getZoom();
                targetZoom = zoomLevel;
                zoomMax = mCamMaxZoom;

                targetZoomV = (int) (targetZoom * zoomMax / 100);
                // Autofocus is cancelled before the new zoom is applied.
                mCamera.cancelAutoFocus();
                mCamParams.setZoom(targetZoomV);
                mCamera.setParameters(mCamParams);

                res = true;
            }
        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * A cameraId of -1 is looked up as camera 1. For a front camera with sensor orientation 270
     * and display rotation 90: (270+90)%360 = 0, then (360-0)%360 = 0. For a back camera with
     * orientation 90 and rotation 0: (90-0+360)%360 = 90.
     */
    private void updateLocalVideoOrientation(Context context, int cameraId, Camera cam) {
        if (cameraId == -1)
            cameraId = 1;

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        WindowManager wm = ((Activity) context).getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();

        int degree = 0;
        switch (rotation) {
        case Surface.ROTATION_0:
            degree = 0;
            break;
        case Surface.ROTATION_90:
            degree = 90;
            break;
        case Surface.ROTATION_180:
            degree = 180;
            break;
        case Surface.ROTATION_270:
            degree = 270;
            break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            //front
            mLocalVideoOrientation = (info.orientation + degree) % 360;
            mLocalVideoOrientation = (360 - mLocalVideoOrientation) % 360; // compensate the mirror
        } else {
            //back
            mLocalVideoOrientation = (info.orientation - degree + 360) % 360;
        }


        cam.setDisplayOrientation(mLocalVideoOrientation);
    }

    /**
     * The value sent to the native side starts as the display orientation. The swap is decided by
     * camera id 1 or the single-camera flag, not by the facing field; for example, local 90
     * becomes 270.
     */
    private void updateSendingDataOrientation() {
        // apply new orientation
        mRemoteVideoOrientation = mLocalVideoOrientation;

        // front camera: swap 90 and 270
        if (mIsFrontOnly || mCameraId == 1) {
            if (mLocalVideoOrientation == 90)
                mRemoteVideoOrientation = 270;
            else if (mLocalVideoOrientation == 270)
                mRemoteVideoOrientation = 90;
        }

        if (mNativeVideo != null) {
            mNativeVideo.setFlipCamera(mRemoteVideoOrientation);
        }
    }

    /**
     * Returns through szRet. An empty or null list yields the requested size. Otherwise an exact
     * match wins, then 320x240 if offered, then the narrowest width above the request (below 1920)
     * with height at least the smallest height above the request (below 1080). Anything else, or
     * an exception, falls back to the requested size.
     */
    private static void getSupportPreviewSize(List<Camera.Size> szList, Camera.Size szPreview,
            Camera.Size szRet) {
        try {
            if (szList == null || szList.size() <= 0) {
                szRet.width = szPreview.width;
                szRet.height = szPreview.height;
                return;
            }

            int size = mAvailableCameraResolution.size();
            if (size < 1) {
                mAvailableCameraResolution.addAll(szList);
            } else {
                boolean isAvailable;
                for (Camera.Size size1 : szList) {
                    isAvailable = true;
                    for (Camera.Size size2 : mAvailableCameraResolution) {
                        if (size2.width == size1.width && size2.height == size1.height) {
                            isAvailable = false;
                            break;
                        }
                    }
                    if (isAvailable) {
                        mAvailableCameraResolution.add(size1);
                    }
                }
            }

            String strLog = "";
            int minResolutionWidth = 1920;
            int minResolutionHeight = 1080;
            boolean resolution_320_240 = false;
            // Example: a request of 352x288 with sizes 640x480, 320x240 and 1280x720 has no exact
            // match, and 320x240 is offered, so 320x240 is returned even though it is smaller.
            for (Camera.Size sz : szList) {
                strLog += sz.width + " x " + sz.height + ", ";

                if (sz.width == szPreview.width && sz.height == szPreview.height) {
                    szRet.width = sz.width;
                    szRet.height = sz.height;
                    return;
                }
                if (sz.width > szPreview.width && sz.width < minResolutionWidth) {
                    minResolutionWidth = sz.width;
                }
                if (sz.height > szPreview.height && sz.height < minResolutionHeight) {
                    minResolutionHeight = sz.height;
                }
                if (sz.width == 320 && sz.height == 240) {
                    resolution_320_240 = true;
                }
            }

            if (resolution_320_240) {
                szRet.width = 320;
                szRet.height = 240;
                return;
            }
            // Example: a request of 480x360 with sizes 640x480 and 1280x720 gives minimum width
            // 640 and minimum height 480, so 640x480 is chosen.
            for (Camera.Size sz : szList) {
                if (sz.width == minResolutionWidth && sz.height >= minResolutionHeight) {
                    szRet.width = sz.width;
                    szRet.height = sz.height;
                    return;
                }
            }

        } catch (Exception ex) {
        }
        szRet.width = szPreview.width;
        szRet.height = szPreview.height;
        return;
    }


    private int mCapturedPreviewWidth = 0;
    private int mCapturedPreviewHeight = 0;
    private boolean mPrevFrameSent = false;
    private int mSendFailed = 0;

    /**
     * Increments the shared sending counter before any early return. An exact size match sends as
     * is; captures smaller than 640x480 on both sides are also sent unscaled at their own size.
     * Larger ones are scaled to the requested size and sent with the scaled flag true, e.g. a
     * 1280x720 capture with a 640x480 request.
     */
    private void sendVideo(byte[] data) {
        MocaVideoImplCB.mSendingFrame++;

        if (mIsPreviewModeOn)
            return;

        if (!MocaImpl.mUserAccount.isActive())
            return;

        if (mCapturedPreviewWidth == mReqPreviewWidth
                && mCapturedPreviewHeight == mReqPreviewHeight) {
            mPrevFrameSent = mNativeVideo.sendCapturedFrame(mCallId, data, data.length, false,
                    mCapturedPreviewWidth, mCapturedPreviewHeight);
        } else {
            // 640 X 480보다 작으면 스케일 안함.
            if (mCapturedPreviewWidth < 640 && mCapturedPreviewHeight < 480) {
                mPrevFrameSent = mNativeVideo.sendCapturedFrame(mCallId, data, data.length, false,
                        mCapturedPreviewWidth, mCapturedPreviewHeight);
            } else {
                byte[] data2 = Scale(data, mCapturedPreviewWidth, mCapturedPreviewHeight,
                        mReqPreviewWidth, mReqPreviewHeight);
                mPrevFrameSent = mNativeVideo.sendCapturedFrame(mCallId, data2, data2.length, true,
                        mReqPreviewWidth, mReqPreviewHeight);
            }
        }

    }

    protected boolean isStarted() {
        return mStartSuccess;
    }

    /**
     * Compares against the requested size, not the size the camera actually delivers.
     */
    protected boolean isCameraResolutionMatch(int width, int height) {
        return mStartSuccess && mReqPreviewWidth == width && mReqPreviewHeight == height;
    }

    /**
     * Flags are set at once, so the frame callback stops sending immediately; release and view
     * removal happen later on the handler thread. Always returns true.
     */
    protected boolean stop(final String tag) {

        mPreparingToStop = true;
        mStopCalled = true;
        try {

            if (mCamera != null) {
                // Release runs on the handler thread; if surfaceDestroyed released the camera
                // first, the null check skips this.
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (mCamera != null) {
                                mCamera.setPreviewCallback(null); // Remove Preview CallBacks
                                mCamera.stopPreview();
                                mCamera.release();
                                mCamera = null;
                                if (mListener != null)
                                    mListener.onMocaVideoCamera("camera", "stopped");
                            }

                        } catch (Exception ex) {
                        }
                    }
                });
            }
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // Detaching the view lets its surface be destroyed; surfaceDestroyed then
                        // sees mStopCalled and does not call stop again.
                        if (mLlCapturedVideo != null) {
                            mLlCapturedVideo.removeAllViews();
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Returns true once the work is posted, not when preview is running; isStarted stays false
     * until the posted block succeeds. Clearing mLastInit lets the next init skip the throttle.
     */
    protected boolean start(final boolean isPause) {

        mPauseVideoOn = isPause;
        mStartSuccess = false;

        if (mHandler == null) {
            mLastInit = -1; // For next capture
            return false;
        }

        if (mCamera == null) {
            mLastInit = -1; // For next capture
            return false;
        }

        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if (mCamera == null) {
                        mLastInit = -1; // For next capture
                    } else if (isPause) {
                        mCamera.stopPreview();
                        if (mListener != null)
                            mListener.onMocaVideoCamera("camera", "paused");
                    } else {
                        setCallbacks();
                        mCamera.startPreview();
                        mStartSuccess = true;
                        mPreparingToStop = false;
                        mStopCalled = false;
                        if (mListener != null)
                            mListener.onMocaVideoCamera("camera", "started");
                    }
                } catch (Exception ex) {
                }
            }
        });
        return true;
    }

    /**
     * Runs stop if needed, then releases the camera synchronously on the callback thread, ahead of
     * the release stop posted.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceState == 2)
            return;
        if (!mStopCalled)
            stop("surfaceDestroyed");
        mSurfaceState = 2;
        try {
            mStartSuccess = false;
            if (mCamera != null) {
                mCamera.setPreviewCallback(null); // Remove Preview CallBacks
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                if (mListener != null)
                    mListener.onMocaVideoCamera("camera", "stopped");
            }
        } catch (Exception ex) {
        }
    }


    /**
     * The output holds Y followed by two quarter-size chroma planes: 640x480 needs 640*480*3/2 =
     * 460800 bytes. A failure in ScaleY leaves the remaining bytes zero.
     */
    private byte[] Scale(byte[] data, int srcw, int srch, int destw, int desth) {
        byte[] res = new byte[destw * desth * 3 / 2];

        try {
            // Ypixel
            ScaleY(data, srcw, srch, res, destw, desth);

            ScaleUV(data, srcw, srch, res, destw, desth);

        } catch (Exception ex) {
        }

        return res;
    }

    /**
     * Nearest-neighbour sampling: with srcw 1280 and destw 640, scalex is 0.5, so destination x =
     * 3 reads source x = 6.
     */
    private void ScaleY(byte[] data, int srcw, int srch, byte[] res, int destw, int desth)
            throws Exception {
        double scaley = (double) desth / srch;
        double scalex = (double) destw / srcw;

        // Ypixel
        for (int y = 0; y < desth; y++)
            for (int x = 0; x < destw; x++)
                res[y * destw + x] = data[(int) (y / scaley) * srcw + (int) (x / scalex)];

    }

    /**
     * NV21 chroma follows the Y plane as interleaved V,U pairs. Odd bytes (U) go to the block
     * starting at y_offset, which equals destSize, and even bytes (V) go to the block at
     * destSize*5/4. Example with scalex 0.5: x = 5 maps to pair 10, i.e. source offsets 20 (V) and
     * 21 (U) within the row.
     */
    private void ScaleUV(byte[] data, int srcw, int srch, byte[] res, int destw, int desth) {
        double scaley = (double) desth / srch;
        double scalex = (double) destw / srcw;

        int srcSize = srcw * srch;
        int destSize = destw * desth;
        int y_offset = destSize;
        int v_offset = destSize * 5 / 4;
        try {
            // UV pixel
            for (int y = 0; y < desth / 2; y++) {
                for (int x = 0; x < destw / 2; x++) {
                    res[y_offset + y * destw / 2 + x] = data[srcSize
                            + (int) (y / scaley) * srcw / 2 * 2 + (int) (x / scalex) * 2 + 1];
                    res[v_offset + y * destw / 2 + x] = data[srcSize
                            + (int) (y / scaley) * srcw / 2 * 2 + (int) (x / scalex) * 2];
                }
            }
        } catch (Exception ex) {

        }
    }

    private FileOutputStream mLocalFileWrite = null;

    /**
     * Any exception from the write is swallowed.
     */
    private void writeData(byte[] data) {
        /***
         * Write local YUV image to as file
         */
        try {

            mLocalFileWrite.write(data, 0, data.length);
        } catch (Exception ex) {
        }
    }

    /**
     * Receives event "camera" with message "started", "paused" or "stopped", from surface
     * callbacks or handler-posted work.
     */
    public interface OnMocaVideoCameraListener {
        void onMocaVideoCamera(String event, String msg);
    }
}
