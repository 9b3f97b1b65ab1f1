/*
 * Keeps one bridge per call ID in a static map and ties the native video interface to two views:
 * an ImageView for the remote picture and a LinearLayout for the local camera preview. Attaching a
 * listener and calling showVideoView leads to createDisplayArea, which stops any current capture
 * and posts mRunnableDelayVideoStart. That runnable rebuilds the incoming display and then starts
 * either the legacy camera or the Camera2 camera, chosen by a static flag. startCamera records the
 * negotiated size and posts DelayCameraStart. All delayed work runs on the one shared static
 * handler, so setHandler and setContext must be called before bridges are created or shown.
 */
package com.brivera.android;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The video bridge: Communication with Native and incoming and outgoing video support<br/>
 */
@SuppressWarnings("deprecation")
final class MocaVideoBridge implements MocaVideoCamera.OnMocaVideoCameraListener, MocaVideoIncoming.OnMocaVideoIncomingListener {

    /**
     * Used as the prefix of the caller label that is passed to setPreviewModeOn.
     */
    private static final String TAG = MocaVideoBridge.class.getSimpleName();

    /**
     * Shared by every bridge and read each time a camera start runs, so changing it does not
     * affect a camera object that already exists.
     */
    private static boolean ENABLE_CAMERA2 = false;

    /**
     * One instance is shared by every call, so stopReceivingFrames(true/false) from any bridge
     * gates this same object.
     */
    private static final MocaVideoCB mVideoCB = new MocaVideoImplCB();
    /**
     * Receives captured frames and capturing-view state, keyed by call ID, for all bridges.
     */
    protected static MocaVideoInterface mNativeVideo = new MocaVideoInterface();
    private OnMocaVideoListener mListener;
    private MocaVideoIncoming mIncomingVideo;
    private MocaVideoCamera mVideoOutgoing;
    private MocaVideoCamera2 mVideoOutgoing2;
    /**
     * Set through setHandler; most methods post to it without a null check, and only
     * createDisplayArea returns early when it is null.
     */
    protected static Handler  mHandler;
    private final String mCallId;
    private final boolean mIsConf;
    /**
     * Entries are added only in createVideoBridge and removed only in removeVideoCallBridge.
     */
    private static final Map<String,MocaVideoBridge> mVideoCallList = new HashMap<>();
    private LinearLayout mLlLocalVideo;
    private LinearLayout mLlLocalVideoBox;
    protected ImageView mIvIncomingVideoDisplay;
    private boolean mIsVideo = false;
    /**
     * -1 means no remote frame size is known yet; createDisplay uses this to choose between first
     * creation and recreation.
     */
    private int mRemoteVideoFbWidth = -1,mRemoteVideoFbHeight = -1;
    private boolean mPauseVideoOn = false,mPreparingToStop = false;
    /**
     * Size and frame rate recorded by startCamera; the non-preview start paths skip camera init
     * while mWidth is still -1.
     */
    private int mWidth = -1, mHeight = -1, mFrameRate = -1;
    private boolean mFFCameraOn = true;
    /**
     * Set by startCamera; it tells the start paths to use the recorded size and to push the
     * preview mode to a running camera.
     */
    private boolean mStartCameraOnViewCreation = false;
    /**
     * mIsActiveView is true while a listener is attached; both delayed camera starts return early
     * when it is false.
     */
    private boolean mIsHold = false,mIsActiveView = false;
    private String mUsername = "";
    /**
     * While true, the legacy path starts at a fixed 352x288 at 15 fps and Camera2 starts at
     * 352x288; startCamera clears it.
     */
    private boolean mIsPreviewOn = true;
    /**
     * Time of the last createDisplayArea call, or -1 when no delayed video start is pending.
     */
    private long mDelayCreateDisplayAt = -1;
    /**
     * Counts createDisplay calls with isFFCam set; the count is appended to the username to label
     * the incoming display.
     */
    private int mRecreateCount = 0;

    /**
     * Instances come only from createVideoBridge, which always passes false, so mIsConf is false
     * for every bridge made there.
     */
    private MocaVideoBridge(boolean isConf,final String callId) {
        mCallId = callId;
        mIsConf = isConf;
    }

    protected static void setContext(Activity ctx) {
        MocaImpl.mContext = ctx;
    }

    protected static void setHandler(Handler handler) {mHandler = handler;}

    /**
     * Returns an existing bridge unchanged, so isVideo and username are ignored on reuse. A null
     * username keeps the empty default. The views are built from MocaImpl.mContext, so setContext
     * must run first.
     */
    protected static MocaVideoBridge createVideoBridge(boolean isVideo,final String callId,final String username) {
        MocaVideoBridge videoCall = mVideoCallList.get(callId);
        if (videoCall == null) {
            videoCall = new MocaVideoBridge(false,callId);
            videoCall.mIsVideo = isVideo;
            videoCall.mIvIncomingVideoDisplay = new ImageView(MocaImpl.mContext);
            videoCall.mLlLocalVideo = new LinearLayout(MocaImpl.mContext);
            videoCall.mLlLocalVideoBox = new LinearLayout(MocaImpl.mContext);
            if (username != null) {
                videoCall.mUsername = username;
            }
            mVideoCallList.put(callId, videoCall);
        }
        return videoCall;
    }

    protected static MocaVideoBridge getVideoBridge(final String callId) {
        return mVideoCallList.get(callId);
    }

    /**
     * Clears the native capturing view before dropping the entry. reset only restores flags; it
     * does not release the camera objects or the incoming display.
     */
    protected static void removeVideoCallBridge(final String callId) {
        MocaVideoBridge videoCall = getVideoBridge(callId);
        if (videoCall == null) {
            return;
        }
        mNativeVideo.setCapturingView(callId,false,"");
        mVideoCallList.remove(callId);//call destroy
        videoCall.reset();
    }

    /**
     * Stops both directions at once, then resets the flags 250 ms later, but only if the call is
     * still registered at that time.
     */
    public static void resetOnHandoff(final String _callId) {
        final MocaVideoBridge videoCall = getVideoBridge(_callId);
        if (videoCall == null) {
            return;
        }
        videoCall.prepareToStop(true,true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MocaVideoBridge vc = getVideoBridge(_callId);
                if (vc == null) {
                    return;
                }
                vc.reset();
            }
        },250);
    }

    /**
     * Restores the per-session flags to their defaults; the camera objects, listener, views,
     * mRecreateCount and mDelayCreateDisplayAt are left as they are.
     */
    protected void reset() {
        mRemoteVideoFbWidth = mRemoteVideoFbHeight = -1;
        mPauseVideoOn = mPreparingToStop = false;
        mWidth = mHeight = mFrameRate = -1;
        mFFCameraOn = true;
        mStartCameraOnViewCreation = false;
        mIsHold = mIsActiveView = false;
        mIsPreviewOn = true;
    }

    protected static void setEnableCamera2(boolean enable) {
        ENABLE_CAMERA2 = enable;
    }
    /**
     * The mode is always stored, but it is pushed to a running camera only after startCamera has
     * been called; otherwise it is applied when the camera starts.
     */
    protected void setPreviewMode(boolean b) {
        mIsPreviewOn = b;
        if (mStartCameraOnViewCreation && isCameraStarted()) {
            if (mVideoOutgoing != null) {
                mVideoOutgoing.setPreviewModeOn(TAG + "=>setPreviewMode", mIsPreviewOn);
            }
            if (mVideoOutgoing2 != null) {
                mVideoOutgoing2.setPreviewModeOn(TAG + "=>setPreviewMode", mIsPreviewOn);
            }
        }
    }

    public boolean isPreviewMode() {return mIsPreviewOn;}

    /**
     * Tears down any existing capture and schedules a rebuild. For example, on a first show with
     * no camera and no incoming display, the rebuild runs after 1 ms. If either exists,
     * prepareToStop(true, true) runs first and the rebuild waits 350 ms.
     */
    protected void createDisplayArea() {
        try {
            if (mHandler == null) return;
            // Cancels a pending startCamera start so it cannot race the rebuild below.
            mHandler.removeCallbacks(mDelayCameraStart);
            mDelayCameraStart.setId("r1");

            long delayMs = 1;
            if (ENABLE_CAMERA2) {
                if (mVideoOutgoing2 !=null || mIncomingVideo != null) {
                    delayMs = 350;
                    if (!isPreparingToStop()){
                        // prepareToStop(true, true) clears mIsActiveView, so the value is saved
                        // and restored; otherwise the delayed camera start would bail out.
                        boolean isActive = mIsActiveView;
                        prepareToStop(true, true);
                        mIsActiveView = isActive;
                    }
                }
            }else {
                if(mVideoOutgoing !=null || mIncomingVideo != null) {
                    delayMs = 350;
                    if (!isPreparingToStop()){
                        boolean isActive = mIsActiveView;
                        prepareToStop(true, true);
                        mIsActiveView = isActive;
                    }
                }
            }
            // Marks a rebuild as pending; isPreparingToCameraStarted reports true until the
            // runnable clears it.
            mDelayCreateDisplayAt = System.currentTimeMillis();
            mHandler.removeCallbacks(mRunnableDelayVideoStart);
            mHandler.postDelayed(mRunnableDelayVideoStart, delayMs);

        }catch (OutOfMemoryError e) {
        }catch (Exception e) {
        }
    }

    /**
     * Gates frames off while the incoming display is replaced, gates them back on, and hands the
     * image view to the listener. It then stops any running camera, waits 100 ms if one was
     * stopped or 1 ms otherwise, and starts a fresh camera.
     */
    private final Runnable mRunnableDelayVideoStart = new Runnable() {
        @Override
        public void run() {
            try {
                mVideoCB.stopReceivingFrames(true);
                mIncomingVideo = null;
                mIncomingVideo = new MocaVideoIncoming(mIvIncomingVideoDisplay, MocaVideoBridge.this);

                // When the remote size is still unknown, the display is created later by
                // createDisplay once the first frame size arrives.
                if (mRemoteVideoFbWidth != -1) {
                    mIncomingVideo.createDisplay(mCallId,mRemoteVideoFbWidth, mRemoteVideoFbHeight, mUsername + "(" + mRecreateCount + ")", mRecreateCount);
                }
                mVideoCB.stopReceivingFrames(false);
                if (mListener != null) {
                    mListener.onUpdateRemoteView(mIvIncomingVideoDisplay);
                }

                long startCamTimeMs = 1;
                if (mVideoOutgoing != null && mVideoOutgoing.isStarted()) {
                    mVideoOutgoing.stop("mRunnableDelayVideoStart");
                    startCamTimeMs = 100;
                }
                if (mVideoOutgoing2 != null && mVideoOutgoing2.isStarted()) {
                    mVideoOutgoing2.stop();
                    startCamTimeMs = 100;
                }
                // Both references are dropped even if they were not started, because the start
                // methods always build new camera objects.
                mVideoOutgoing = null;
                mVideoOutgoing2 = null;
                mDelayCreateDisplayAt = -1;

                // These returns happen after mDelayCreateDisplayAt is cleared, so no camera starts
                // but the pending marker is already reset.
                if (MocaImpl.mContext == null) return;
                if (!mIsActiveView) return;

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ENABLE_CAMERA2) {
                            prepareAndStartCam2();
                        } else {
                            prepareAndStartCam();
                        }
                    }
                }, startCamTimeMs);

            }catch (Exception e) {
            }
        }
    };
    private Activity getActivity() {
        return MocaImpl.mContext;
    }

    /**
     * Redraws are skipped while the call is on hold.
     */
    protected void updateView(int rotationAngle) {
        if (mIsHold)return;
        if (mIncomingVideo != null) {
            mIncomingVideo.redraw(rotationAngle);
        }
    }

    /**
     * The local views are made visible before the permission check, so the preview area shows even
     * when the camera cannot start. With preview on, init uses a fixed 352x288 at 15 fps.
     * Otherwise init runs only if startCamera recorded a size. If neither applies, the camera
     * object exists but is never initialised.
     */
    private void prepareAndStartCam() {
        if (!mIsConf) {
            mLlLocalVideo.setVisibility(View.VISIBLE);
            mLlLocalVideoBox.setVisibility(View.VISIBLE);
        }
        if (!MocaResourcePermission.has(MocaResourcePermission.ResourceType.CAMERA)) {
            return;
        }

        mVideoOutgoing = new MocaVideoCamera("prepareAndStartCam",mCallId,MocaImpl.mContext, mLlLocalVideo, mNativeVideo, this);
        if (mIsPreviewOn) {
            if (mStartCameraOnViewCreation) {
                mVideoOutgoing.setPreviewModeOn(TAG + "=>prepareAndStartCam", true);
            }
            if (mVideoOutgoing.init("prepareAndStartCam", mCallId, 352, 288, 15, mFFCameraOn)) {
                startVideo();
            }
        } else if (mStartCameraOnViewCreation && mWidth != -1 && mCallId != null) {
            if (mVideoOutgoing.init("prepareAndStartCam", mCallId, mWidth, mHeight, mFrameRate, mFFCameraOn)) {
                startVideo();
            }
        }
    }
    /**
     * Replaces the local layout content with a new texture view. Each raw frame from the listener
     * is forwarded to the native interface with its byte length and size. With preview on, the
     * camera is started at 352x288; otherwise only recording is enabled here.
     */
    private void prepareAndStartCam2() {
        MocaVideoCamera2TextureView textureView = new MocaVideoCamera2TextureView(MocaImpl.mContext);
        mLlLocalVideo.removeAllViews();
        mLlLocalVideo.addView(textureView);
        mVideoOutgoing2 = new MocaVideoCamera2(MocaImpl.mContext,textureView);
        mVideoOutgoing2.setCameraFace(mFFCameraOn);
        mVideoOutgoing2.setListener(new MocaVideoCamera2.OnCustomCamera2Listener() {
            @Override
            public void onCamera2Status(String s) {
            }

            @Override
            public void onCamera2RawData(MocaVideoCamera2.RawDataInfo rawDataInfo) {
                if (mNativeVideo != null) {
                    // A static counter in MocaVideoImplCB that is bumped once per frame sent.
                    MocaVideoImplCB.mSendingFrame++;
                    mNativeVideo.sendCapturedFrame(mCallId, rawDataInfo.data, rawDataInfo.data.length, false, rawDataInfo.width, rawDataInfo.height);
                }
            }
        });
        // Camera2 gets the current display rotation once, at start; a later rotation is not passed
        // on from here.
        int rot = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mVideoOutgoing2.setRotation(rot);
        mVideoOutgoing2.setPreviewModeOn("prepareAndStartCam2",mIsPreviewOn);
        if (mIsPreviewOn) {
            mVideoOutgoing2.start(mFFCameraOn,352,288);
        } else {
            mVideoOutgoing2.setEnableRecording(true);
        }

    }

    /**
     * Starts the legacy camera unpaused, then after 250 ms reapplies hold or pause. Hold takes
     * precedence, and only the legacy camera is affected.
     */
    protected void startVideo() {
        if (mVideoOutgoing != null) {
            mVideoOutgoing.start(false);
            if (mIsHold) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoOutgoing != null) {
                            mVideoOutgoing.start(mIsHold);
                        }
                    }
                }, 250);
            } else if (mPauseVideoOn) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPauseVideo(mPauseVideoOn,true);
                    }
                }, 250);
            }
        }
    }

    /**
     * The legacy camera is checked first, so when both objects are set only its state is reported.
     */
    protected boolean isCameraStarted() {
        if (mVideoOutgoing != null) {
            return mVideoOutgoing.isStarted();
        }
        if (mVideoOutgoing2 != null) {
            return mVideoOutgoing2.isStarted();
        }
        return false;
    }
    protected boolean isCameraResolutionMatch(int width,int height) {
        if (mVideoOutgoing != null) {
            return mVideoOutgoing.isCameraResolutionMatch(width, height);
        }
        if (mVideoOutgoing2 != null) {
            return mVideoOutgoing2.isCameraResolutionMatch(width,height);
        }
        return false;
    }

    /**
     * True between a createDisplayArea call and the run of mRunnableDelayVideoStart.
     */
    protected boolean isPreparingToCameraStarted() {
        return mDelayCreateDisplayAt != -1;
    }
    /**
     * Records the negotiated size. If the current camera already matches it, the method only turns
     * preview off and reports a "-ignored" status. For example, startCamera(id, 640, 480, 15,
     * false) with a camera running at 352x288 stops it, reports "startsooner-250" and runs
     * DelayCameraStart after 250 ms.
     */
    protected void startCamera(final String callId,final int width,final int height,final int frameRate,boolean isResume) {
        try {
            mStartCameraOnViewCreation = true;
            mWidth = width;
            mHeight = height;
            mFrameRate = frameRate;
            long delayMs = 1;
            mHandler.removeCallbacks(mDelayCameraStart);
            mDelayCameraStart.setId("r2");
            if (isCameraResolutionMatch(width,height)) {
                if (mIsPreviewOn) {
                    mIsPreviewOn = false;
                    if (isCameraStarted()) {
                        if (mVideoOutgoing != null) {
                            mVideoOutgoing.setPreviewModeOn(TAG + "=>startCamera", false);
                        }
                    }
                    if (mVideoOutgoing2 != null) {
                        mVideoOutgoing2.setPreviewModeOn(TAG + "=>startCamera", false);
                    }
                }
                onMocaVideoCamera("camera",(isResume?"resume":"start")+"-ignored");
                return;//ignore same resolution
            }
            // A running camera needs time to release before restarting, hence the longer 250 ms
            // delay.
            if (isCameraStarted()) {
                if (mVideoOutgoing != null) {mVideoOutgoing.stop("startCamera");}
                if (mVideoOutgoing2 != null) {mVideoOutgoing2.stop();}
                delayMs = 250;
            }
            mIsPreviewOn = false;
            // Without an active view, the recorded size is kept; mRunnableDelayVideoStart uses it
            // later through prepareAndStartCam.
            if (!mIsActiveView) {
                return;
            }

            onMocaVideoCamera("camera",(isResume?"resume":"start")+"sooner-"+delayMs);

            // The ID is only a label; the shown code writes it but never branches on it.
            mDelayCameraStart.setId(MocaAppUtils.now("dd/MM/yy HH:mm:ss.SSS",System.currentTimeMillis()));
            mHandler.postDelayed(mDelayCameraStart, delayMs);

        }catch (Exception e) {
        }


    }

    /**
     * Stops both cameras but keeps the references, so isCameraStarted and setZoom still consult
     * them.
     */
    protected void stopCamera() {
        if (mVideoOutgoing2 != null) {
            mVideoOutgoing2.stop();
        }
        if (mVideoOutgoing != null) {
            mVideoOutgoing.stop("stopCamera");
        }
    }

    private boolean isPreparingToStop() {
        return mPreparingToStop;
    }

    /**
     * Clears the native capturing view, labelled with the username, and then gates the shared
     * callback.
     */
    private void stopReceivingFrames() {
        try {
            mNativeVideo.setCapturingView(mCallId, false, mUsername + "");
            mVideoCB.stopReceivingFrames(true);
        } catch (Exception e) {
        }
    }

    /**
     * When both flags are set, the view is marked inactive so that delayed starts bail out.
     * Stopped cameras are cleared 150 ms later, and only if the field still holds the same object
     * and it has not restarted, so a camera created in the meantime survives.
     */
    protected void prepareToStop(boolean isOutgoingVideo,boolean isIncomingVideo) {
        try {
            mPreparingToStop = true;
            if (isOutgoingVideo && isIncomingVideo) {
                mIsActiveView = false;
            }

            if (isIncomingVideo) {
                stopReceivingFrames();
            }
            if (isOutgoingVideo) {
                // Cancels a pending startCamera start so a stopped camera is not reopened.
                mHandler.removeCallbacks(mDelayCameraStart);
                mDelayCameraStart.setId("r3");
                if (mVideoOutgoing2 != null) {
                    mVideoOutgoing2.stop();
                    final MocaVideoCamera2 stoppedCamera2 = mVideoOutgoing2;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoOutgoing2 == stoppedCamera2 && !stoppedCamera2.isStarted()) {
                                mVideoOutgoing2 = null;
                            }
                        }
                    }, 150);
                }
                if (mVideoOutgoing != null) {
                    mVideoOutgoing.stop("prepareToStop");
                    final MocaVideoCamera stoppedCamera = mVideoOutgoing;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoOutgoing == stoppedCamera && !stoppedCamera.isStarted()) {
                                mVideoOutgoing = null;
                            }
                        }
                    }, 150);
                }
            }
            if (isIncomingVideo) {
                if (mIncomingVideo != null) {
                    // The false argument differs from reCreateDisplay, which passes true when it
                    // discards the display.
                    mIncomingVideo.removeCallbacks(false);
                }
            }
            mPreparingToStop = false;
        }catch (Exception e) {
        }
    }

    /**
     * Always stores the choice for the next start. Camera2 switches the face and reports true. The
     * legacy camera switches only if started, passing !mPauseVideoOn; otherwise the method returns
     * false.
     */
    protected boolean setFrontFacingCamera(boolean isFrontFacing) {
        mFFCameraOn = isFrontFacing;
        if (mVideoOutgoing2 != null) {
            mVideoOutgoing2.setCameraFace(mFFCameraOn);
            return true;
        } else if (isCameraStarted()) {
            return mVideoOutgoing.changeCamera(mFFCameraOn, !mPauseVideoOn);
        } else {
            return false;
        }
    }

    /**
     * The flag is always stored, but it is applied only while the call is active. Camera2 stops or
     * starts its preview, and the legacy camera is restarted with the paused flag.
     */
    protected void setPauseVideo(boolean isPaused,boolean isCallActive) {
        mPauseVideoOn = isPaused;
        if (isCallActive) {
            if (mVideoOutgoing2 != null) {
                if (mPauseVideoOn) {
                    mVideoOutgoing2.stopPreview();
                } else {
                    mVideoOutgoing2.startPreview();
                }
            }
            if (mVideoOutgoing != null) {
                mVideoOutgoing.start(mPauseVideoOn);
            }

        }
    }

    /**
     * The counter is bumped before the size check, so even ignored calls change the label. For
     * example, 640x480 first is stored and drawn, 640x480 again is ignored, and 1280x720
     * afterwards goes to reCreateDisplay.
     */
    protected void createDisplay(int width,int height,int rotationAngle,boolean isFFCam) {
        if (isFFCam) {
            mRecreateCount++;
        }
        try {
            if (mRemoteVideoFbWidth == width && mRemoteVideoFbHeight == height) {
                return;//ignored same as current view dimension
            }

            if (mRemoteVideoFbWidth != -1 && mRemoteVideoFbHeight != -1) {
                reCreateDisplay(width, height, rotationAngle, isFFCam);
                return;
            }
            mRemoteVideoFbWidth = width;
            mRemoteVideoFbHeight = height;

            // If no incoming display exists yet, mRunnableDelayVideoStart creates it later from
            // the stored size.
            if (mIncomingVideo != null) {
                mIncomingVideo.createDisplay(mCallId,width, height, mUsername + "(" + mRecreateCount + ")", isFFCam?1:0);
            }
        }catch (Exception e) {
        }
    }

    /**
     * Gates frames off at once, rebuilds the display on the handler, and gates them on again after
     * 500 ms. In a conference the old display is discarded and no new one is made. The nested
     * createDisplay call sees the size it just stored and returns, but it bumps mRecreateCount
     * again when isFFCam is true.
     */
    private void reCreateDisplay(final int width,final int height,final int rotationAngle,final boolean isFFCam) {
        mVideoCB.stopReceivingFrames(true);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mIncomingVideo != null) {
                            mIncomingVideo.removeCallbacks(true);
                        }
                        mIncomingVideo = null;

                        if (mIsConf) {
                            return;
                        }
                        mRemoteVideoFbWidth = width;
                        mRemoteVideoFbHeight = height;
                        mIncomingVideo = new MocaVideoIncoming(mIvIncomingVideoDisplay, MocaVideoBridge.this);

                        mIncomingVideo.createDisplay(mCallId,mRemoteVideoFbWidth, mRemoteVideoFbHeight, mUsername + "(" + mRecreateCount + ")", isFFCam?1:0);
                        createDisplay(width,height, rotationAngle,isFFCam);
                    } catch (Exception e) {
                    }
                }
            });

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoCB.stopReceivingFrames(false);
                }
            }, 500);
        }
    }

    /**
     * Applies only to video calls that are not paused. The Camera2 preview is stopped, and a
     * started legacy camera is restarted with the hold flag.
     */
    protected void setHold(boolean isHold) {
        mIsHold = isHold;
        if (mIsVideo && !mPauseVideoOn) {
            if (mVideoOutgoing2 != null) {
                mVideoOutgoing2.stopPreview();
            }
            if (mVideoOutgoing != null && mVideoOutgoing.isStarted()) {
                mVideoOutgoing.start(mIsHold);
            }
        }
    }

    protected static MocaVideoCB getVideoCB() {return mVideoCB;}
    protected static MocaVideoInterface getVideoInterface() {return mNativeVideo;}

    /**
     * Returns whether the listener changed.
     */
    protected boolean setVideoListener(OnMocaVideoListener l) {
        // The comparison is by identity. The active-view flag follows whether a listener is set,
        // and clearing the listener stops both directions. No display is created here;
        // showVideoView does that.
        boolean isNew = l != mListener;
        mListener = l;
        mIsActiveView = mListener != null;
        if (l == null) {
            prepareToStop(true,true);
        }
        return isNew;
    }

    /**
     * Schedules the rebuild asynchronously but hands both views to the listener at once; the image
     * view is the same object that the rebuilt incoming display later draws into.
     */
    protected void showVideoView() {
        mIsActiveView = mListener != null;
        if (mIsActiveView) {
            createDisplayArea();
            mListener.onUpdateRemoteView(mIvIncomingVideoDisplay);
            mListener.onUpdateLocalView(mLlLocalVideo);
        }
    }

    /**
     * Posted by startCamera and cancelled by createDisplayArea and prepareToStop through
     * removeCallbacks on this single instance.
     */
    private final DelayCameraStart mDelayCameraStart = new DelayCameraStart();
    private final class DelayCameraStart implements Runnable {
        private String id = "";
        public void setId(String newId) {id = newId;}
        @Override
        public void run() {
            if (!mIsActiveView) {
                return;
            }
            // The Camera2 path builds a new camera on each run. The legacy path reuses an existing
            // object and checks the permission only when it must create one.
            if (ENABLE_CAMERA2) {
                prepareAndStartCam2();
            } else {
                if (mVideoOutgoing == null) {
                    if (!mIsConf) {
                        mLlLocalVideo.setVisibility(View.VISIBLE);
                        mLlLocalVideoBox.setVisibility(View.VISIBLE);
                    }
                    if (!MocaResourcePermission.has(MocaResourcePermission.ResourceType.CAMERA)) {
                        return;
                    }
                    mVideoOutgoing = new MocaVideoCamera("mDelayCameraStart", mCallId, MocaImpl.mContext, mLlLocalVideo, mNativeVideo, MocaVideoBridge.this);
                }
                mVideoOutgoing.setPreviewModeOn(TAG + "=>mDelayCameraStart", mIsPreviewOn);
                // Init needs a size recorded by startCamera; without one, the camera is not
                // initialised.
                if (mWidth != -1 && mCallId != null && mVideoOutgoing.init("mDelayCameraStart", mCallId, mWidth, mHeight, mFrameRate, mFFCameraOn)) {
                    startVideo();
                }
            }
            mDelayCameraStart.setId("c");
        }
    }
    /**
     * The legacy camera is tried first; the method returns false when neither camera is started.
     */
    public boolean setZoom(float zoom) {
        if (mVideoOutgoing != null && mVideoOutgoing.isStarted()) {
            return mVideoOutgoing.setZoom(zoom);
        } else if (mVideoOutgoing2 != null && mVideoOutgoing2.isStarted()) {
            return mVideoOutgoing2.setZoom(zoom);
        }
        return false;
    }

    /**
     * On incoming video completed
     * @param status
     */
    @Override
    public void onMocaVideoIncoming(final String what,final String status) {
        // Reposts to the shared handler, so the listener is called on that handler's thread and is
        // read only when the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mListener != null) {
                        mListener.onUpdateVideoInfo(what,status);
                    }
                }catch (Exception e) {
                }
            }
        });
    }

    /**
     * Also called by startCamera to report ignored and delayed starts. When a camera reports
     * "started" (in any case) after startCamera, the stored preview mode is pushed to it. Every
     * status is forwarded to the listener.
     */
    @Override
    public void onMocaVideoCamera(final String what,final String status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mStartCameraOnViewCreation && status.equalsIgnoreCase("started")) {
                        if (mVideoOutgoing != null) {
                            mVideoOutgoing.setPreviewModeOn(TAG + "=>onMocaVideoCamera", mIsPreviewOn);
                        }
                        if (mVideoOutgoing2 != null) {
                            mVideoOutgoing2.setPreviewModeOn(TAG + "=>onMocaVideoCamera", mIsPreviewOn);
                        }
                    }
                    if (mListener != null) {
                        mListener.onUpdateVideoInfo(what,status);
                    }
                }catch (Exception e) {
                }

            }
        });
    }
}
