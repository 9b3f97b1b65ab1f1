/*
 * Takes camera and display requests from the video engine through the MocaVideoCB overrides and
 * forwards each one to the MocaVideoBridge registered for that call id. Camera start and resume
 * share one delayed task on the bridge handler, so a newer request replaces one still pending.
 * Display creation is posted to the MocaImpl handler. Static fields hold process-wide state: the
 * native-bitmap flag read by MocaVideoCanvas, a count of received frames, and a switch that drops
 * frame updates.
 */
package com.brivera.android;

import android.os.Build;
import android.text.TextUtils;

final class MocaVideoImplCB extends MocaVideoCB {

    public static final String TAG = "MocaVideoImplCB";

    protected static int mSendingFrame;
    /**
     * MocaVideoCanvas reads this flag when it picks its bitmap config and decides whether to hand
     * the bitmap to native code, so a change through SetNativeBitmap only affects canvases created
     * afterwards.
     */
    protected static boolean ENABLED_RX_NATIVE_BITMAP = true;
    protected static String mDeviceModel;
    private static boolean mStopReceivingFrame = false;

    /**
     * Counts every UpdateView call, including calls dropped while receiving is stopped or with a
     * null call id; the running total is what the bridge receives.
     */
    private static int mReceiveFrame = 0;


    /**
     * One reused instance holds the parameters of the latest request, and run reads them only when
     * the delay has passed.
     */
    private static class DelayCameraStart implements Runnable {

        String callId = "";
        int width;
        int height;
        int frameRate;
        boolean isResume = false;

        protected void set(String callId, int width, int height, int frameRate, boolean isResume) {
            this.callId = callId;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.isResume = isResume;
        }

        @Override
        public void run() {
            mSendingFrame = 0;

            final MocaVideoBridge videoCallController = MocaVideoBridge.getVideoBridge(callId);
            if (videoCallController == null) {
                return;
            }

            videoCallController.startCamera(callId, width, height, frameRate, isResume);
        }
    }

    /**
     * Because this single instance is removed before each re-post, a StartCamera followed by a
     * ResumeCamera within one second leads to a single startCamera call with isResume true.
     */
    private final DelayCameraStart mDelayCameraStart = new DelayCameraStart();
    private String mRetryCallId = "";

    @Override
    protected String GetCameraInfo() {
        // QCIF is always offered, CIF only on devices known to support it
        String codec = MocaVideoCodec.NOCODEC.ordinal() + "";

        String width1 = "176";
        String height1 = "144";

        // hwCodec is the ordinal of NOCODEC, so each camera entry carries "0" as its codec value.
        String qcif = MocaXmlUtils.getXmlMultiTagValues(
                "width", width1,
                "height", height1,
                "framerate", MocaAppDeviceInfo.getEncodeFrameRate() + "",
                "hwCodec", codec
        );

        String cameraInfo = MocaXmlUtils.getXmlTagValue("cameraInfo", qcif);

        String cif = "";
        if (isCIFSupported()) {
            String width2 = "352";
            String height2 = "288";
            cif = MocaXmlUtils.getXmlMultiTagValues(
                    "width", width2,
                    "height", height2,
                    "framerate", MocaAppDeviceInfo.getEncodeFrameRate() + "",
                    "hwCodec", codec
            );
            cif = MocaXmlUtils.getXmlTagValue("cameraInfo", cif);
        }

        // Yields, for example,
        // "<cameraInfos><cameraInfo><width>176</width><height>144</height><framerate>F</framerate><hwCodec>0</hwCodec></cameraInfo></cameraInfos>",
        // where F is the encode frame rate, with a second cameraInfo for 352x288 appended when CIF
        // is supported.
        return MocaXmlUtils.getXmlTagValue("cameraInfos", cameraInfo + cif);
    }

    @Override
    protected void StartCamera(String callId, int width, int height, int frameRate) {
        MocaVideoBridge.mHandler.removeCallbacks(mDelayCameraStart);
        mDelayCameraStart.set(callId, width, height, frameRate, false);
        MocaVideoBridge.mHandler.postDelayed(mDelayCameraStart, 1000);
    }

    @Override
    protected void ResumeCamera(String callId, int width, int height, int frameRate) {
        MocaVideoBridge.mHandler.removeCallbacks(mDelayCameraStart);
        mDelayCameraStart.set(callId, width, height, frameRate, true);
        MocaVideoBridge.mHandler.postDelayed(mDelayCameraStart, 1000);
    }

    @Override
    protected void StopCamera(String callId) {
        final MocaVideoBridge videoCallController = MocaVideoBridge.getVideoBridge(callId);
        if (videoCallController == null) {
            return;
        }

        videoCallController.stopCamera();
    }

    @Override
    protected void SetNativeBitmap(boolean enable) {
        ENABLED_RX_NATIVE_BITMAP = enable;
    }

    @Override
    protected void CreateDisplay(final String callId, final int width, final int height,
            final int ssrc) {
        final MocaVideoBridge videoCallController = MocaVideoBridge.getVideoBridge(callId);
        if (videoCallController == null) {
            return;
        }

        MocaImpl.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new display gets ssrc -1 and false, while RecreateDisplay passes the real ssrc
                // and true.
                videoCallController.createDisplay(width, height, -1, false);
            }
        });
    }

    @Override
    protected void RecreateDisplay(final String callId, final int width, final int height,
            final int ssrc) {
        final MocaVideoBridge videoCallController = MocaVideoBridge.getVideoBridge(callId);
        if (videoCallController == null) {

            // Retry once after a delay; give up if the bridge is still missing
            if (!TextUtils.isEmpty(mRetryCallId) && mRetryCallId.equals(callId)) {
                mRetryCallId = "";
            } else {
                mRetryCallId = callId;

                MocaImpl.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecreateDisplay(callId, width, height, ssrc);
                    }
                }, 2000);
            }

            return;
        }

        // Clearing the stored id on success lets a later miss for the same call get its own retry.
        mRetryCallId = "";

        MocaImpl.mHandler.post(new Runnable() {
            @Override
            public void run() {
                videoCallController.createDisplay(width, height, ssrc, true);
            }
        });
    }

    @Override
    protected void UpdateView(String callId, boolean display, int delta) {
        try {
            // The counter is incremented before the stop and null checks, so dropped frames are
            // counted too.
            mReceiveFrame++;

            if (mStopReceivingFrame) {
                return;
            }

            if (callId == null) {
                return;
            }

            final MocaVideoBridge videoCallController = MocaVideoBridge.getVideoBridge(callId);
            if (videoCallController != null) {
                videoCallController.updateView(mReceiveFrame);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads Build.MODEL once and caches it, then compares it without regard to case against two
     * fixed model names.
     */
    protected static boolean isCIFSupported() {
        if (mDeviceModel == null) {
            mDeviceModel = Build.MODEL;
        }
        return mDeviceModel.equalsIgnoreCase("Nexus 7") || mDeviceModel
                .equalsIgnoreCase("SGH-T999");
    }

    @Override
    protected void stopReceivingFrames(boolean b) {
        mStopReceivingFrame = b;
    }
}
