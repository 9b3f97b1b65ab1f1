/*
 * Runs the call screen for one call session. initialView uses the static session id to load the
 * call object and its contact, then updateView redraws the views from the call's state each time
 * that state changes. Taps reach onFlash either directly, through TouchFlash, or through
 * CustomAnim when an animation ends; onFlash sends them to accept, hangup and the hold, mute,
 * speaker, video and flip handlers. Each of these calls Moca.instance() and, for hold, mute,
 * speaker and pause, flips the matching call flag only when the status is OK. Video views arrive
 * through the OnMocaVideoListener callbacks and are moved into holder layouts, and
 * setVideoListener attaches or detaches this fragment under a reason string. Static fields hold
 * the attached instance, the session, contact, timer and proximity flag for the static queries,
 * and the lifecycle methods pause video, cancel posted Runnables, close dialogs and release the
 * proximity wake lock.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.OnMocaVideoListener;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.DisplayTimer;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.OnSwipeTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.ToneManager;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click, flash, animation-end, video and sensor callbacks, so the fragment itself
 * is the listener handed to views, TouchFlash, CustomAnim, Moca.setVideoListener and the
 * SensorManager.
 */
public class CallViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, OnMocaVideoListener, SensorEventListener {

    /**
     * Set as the view id of the remote video ImageView each time onUpdateRemoteView places it in
     * the remote holder.
     */
    private final static int REMOTE_IMAGEVIEW_TAG = 740528154;
    private final static String TAG = CallViewFragment.class.getSimpleName();

    /**
     * A proximity reading from -4 to 4 inclusive counts as near in onSensorChanged and takes the
     * wake lock. For example, 0.0 is near and 5.0 is far.
     */
    private static final int SENSOR_SENSITIVITY = 4;

    /**
     * The call on screen. initialView and every updateView reload it from AppDataManager by
     * session id. It is null when the id is empty or no call matches, and several methods return
     * early on null.
     */
    AppCommon.CallObj mCallObj = null;

    /**
     * Static so that isActive, isMatch and getThis can reach the attached instance. onAttach sets
     * it, and nothing here resets it on detach.
     */
    private static CallViewFragment mThis = null;
    /**
     * Set through setInitValues before the view is created. initialView and updateView read it,
     * and being static it outlives a recreated fragment.
     */
    private static String mSessionId;
    /**
     * Resolved in initialView and never left null there. The static isMatch reads it to compare
     * phone numbers and group ids.
     */
    private static AppCommon.MyContact mContact = null;
    /**
     * One shared DisplayTimer. setTimer(true) creates it the first time, and setTimer(false) stops
     * it and sets it back to null.
     */
    private static DisplayTimer mTimer = null;
    /**
     * Stops the proximity listener from being registered twice. setDefaultIfProximityOff clears it
     * again after unregistering.
     */
    private static boolean mIsProximityRegistered = false;

    private RelativeLayout mRlRootView = null;
    private LinearLayout mLlHeaderHolder = null;
    private TextView mTvCallType = null;
    private TextView mTvDisplayName = null;
    private ImageView mIvIncomingBuddy = null;
    private TextView mTvStatus = null;
    private TextView mTvTimer = null;
    private ImageView mIvBgIcon = null;
    private TextView mTvSpotlight = null;
    private LinearLayout mLlRxAcceptReject = null;
    private LinearLayout mLlExtraOptions = null;
    private LinearLayout mLlExtraOptionBg = null;
    private ImageView mIvAccept = null;
    private ImageView mIvReject = null;
    private ImageView mIvHangup = null;
    private ImageView mIvChatNew = null;
    private ImageView mIvHold = null;
    private ImageView mIvRemoteZoom = null;
    private SeekBar mSbZoomCtrl = null;
    private FrameLayout mFlZoomCtrl = null;
    private LinearLayout mLlFlipCamera = null;
    private RelativeLayout mRlVideoHolder = null;
    private LinearLayout mLlRemoteVideoHolder = null;
    private RelativeLayout mRlLocalVideoFlipHolder = null;
    private LinearLayout mLlLocalVideoHolder = null;
    private CallViewExtraOptions mCallViewExtraOptions = null;
    private TextView mTvVideoPauseNotify = null;
    private RelativeLayout mRlSpotlight = null;
    private LinearLayout mLlSpotlight = null;
    private ImageView mIvSpotlight = null;
    private LinearLayout mLlMediaQtyHolder = null;
    private ImageView mIvMediaQtyAudio = null;
    private ImageView mIvMediaQtyVideo = null;
    private ImageView mIvViewModes = null;
    private ImageView mIvNextLayout = null;
    private ImageView mIvPrevLayout = null;

    /**
     * A PROXIMITY_SCREEN_OFF wake lock, created in onCreateView only when a call object was found.
     * onSensorChanged acquires and releases it from the sensor readings.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private SensorManager mSensorManager = null;

    /**
     * Milliseconds between a tap that reveals the controls on remote video and mDelayHideInfo
     * hiding them again.
     */
    private final long AUTO_HIDE_INFO_DURATION = 8000;

    /**
     * Name of the last lifecycle step. onStart compares it with "onPause", "onStop" and
     * "onCreateView" to decide whether to run initialView again.
     */
    private String mViewState = "";

    /**
     * The last text given to setCallStateText, so updateCallStateText can redraw it after hold or
     * transfer flags change.
     */
    private String mStateText = "";
    /**
     * Suffix that setCallStateText draws right after the state text.
     */
    private String mStateProgressText = "";

    /**
     * 128 dp on NORMAL screens and 256 dp on others, turned into pixels by ScreenInfo.getDPIvalue.
     * The buddy image in onCreateView is sized to 60% of it.
     */
    private final int CALL_VIEW_BG_ICON_SIZE = ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 128 : 256);

    /**
     * Every delayed Runnable in this class is posted to this handler, which onPause cancels by
     * name. The one exception is the connected-video attach, which goes to MainActivity's handler.
     */
    private final Handler mHandler = new Handler();

    /**
     * Hides the header and extra options only for video calls. Audio calls keep them on screen
     * when this fires.
     */
    private final Runnable mDelayHideInfo = new Runnable() {
        public void run() {
            if (mCallObj != null && mCallObj.isVideo()) {
                setAutoHide(true);
            }
        }
    };

    /**
     * Hides both the remote zoom button and the zoom slider.
     */
    private final Runnable mDelayHideZoomCtr = new Runnable() {
        public void run() {
            setVisibleZoomCtrl(false, false);
        }
    };

    /**
     * Double taps on the remote video toggle this flag. When it is false the local preview is
     * INVISIBLE and setFlipCameraVisible will not show the flip button.
     */
    private boolean mIsLocalVideoVisible = true;

    /**
     * The engine's local preview layout, kept from onUpdateLocalView. Double taps and margin
     * updates change its visibility.
     */
    private LinearLayout mLlLocalVideo = null;

    /**
     * The last reason given to setVideoListener. A repeated reason is ignored, so the engine is
     * not called twice for the same cause.
     */
    private String mVideoState = null;

    /**
     * Posted 2 s after a camera event whose state lacks "start". It re-attaches the video listener
     * only if the call is still an active video call that is neither held nor paused.
     */
    private final Runnable mAddDropCamIssueCorrection = new Runnable() {
        @Override
        public void run() {
            if (mCallObj != null && mCallObj.isActive() && mCallObj.isVideo() && !mCallObj.isHold && !mCallObj.isPause) {
                // If the last reason was already "addDrop", setVideoListener skips the engine
                // call, but the UI pause flag is still cleared.
                setVideoListener("addDrop", true);
                mIsUiVideoPaused = false;
            }
        }
    };

    /**
     * The local preview size is bounded here: at least 9x16 dp, and at most 288x352 dp on LARGE or
     * XLARGE screens or 144x176 dp on others, all in pixels.
     */
    private final int LOCAL_VIDEO_MIN_WIDTH = ScreenInfo.getDPIvalue(9);
    private final int LOCAL_VIDEO_MIN_HEIGHT = ScreenInfo.getDPIvalue(16);

    private final int LOCAL_VIDEO_MAX_WIDTH_TABLET = ScreenInfo.getDPIvalue(288);
    private final int LOCAL_VIDEO_MAX_HEIGHT_TABLET = ScreenInfo.getDPIvalue(352);

    private final int LOCAL_VIDEO_MAX_WIDTH_MOBILE = ScreenInfo.getDPIvalue(144);
    private final int LOCAL_VIDEO_MAX_HEIGHT_MOBILE = ScreenInfo.getDPIvalue(176);

    /**
     * ID_REMOTE_VIDEO is turned into the GestureListener id string and compared again in onTap.
     * ID_LOCAL_VIDEO is passed as an argument when the reply menu is built.
     */
    private final int ID_LOCAL_VIDEO = 1001;
    private final int ID_REMOTE_VIDEO = 1002;

    /**
     * Sends the current feccScaleFactor once the debounce in postFeccZoomInOut runs out. It does
     * nothing if the call is no longer active video or is held.
     */
    private final Runnable mDelayFeccSend = new Runnable() {
        public void run() {
            if (mCallObj != null && mCallObj.isActive() && mCallObj.isVideo() && !mCallObj.isHold) {
                Moca.instance().feccZoomInOut(mCallObj.callId, mCallObj.feccScaleFactor);
            }
        }
    };

    /**
     * Fires 5 s after the flip button appears, or at once when hold begins, and records the button
     * as hidden.
     */
    private final Runnable mDelayHideFlipCamera = new Runnable() {
        public void run() {
            mLlFlipCamera.setVisibility(View.GONE);
            mIsFlipCameraVisible = false;
        }
    };

    /**
     * Flip animation in two halves. _isFirstHalf toggles on every "end" event, so the first, third
     * and later odd ends run the first branch and the even ends run the second.
     */
    private final CustomAnim.OnCustomAnimListener mFlipCamAnim = new CustomAnim.OnCustomAnimListener() {
        boolean _isFirstHalf = false;

        public void onCustomAnim(String type, View view) {
            try {
                if (type.equals("end")) {
                    _isFirstHalf = !_isFirstHalf;
                    if (_isFirstHalf) {
                        // Finishing the first half of animation, resume after flipping ...
                        Moca.instance().pause(mCallObj.callId);
                        ViewPropertyAnimator viewPropertyAnimator = mRlLocalVideoFlipHolder.animate();
                        CustomAnim.setListener(mRlLocalVideoFlipHolder, viewPropertyAnimator, mFlipCamAnim);
                        viewPropertyAnimator.setDuration(750).rotationY(0);
                    } else {
                        // Finishing the second half of animation ...
                        Moca.instance().flipCamera(mCallObj.callId);

                        Moca.instance().resume(mCallObj.callId);

                        ViewPropertyAnimator viewPropertyAnimator = mRlLocalVideoFlipHolder.animate();
                        CustomAnim.setListener(mRlLocalVideoFlipHolder, viewPropertyAnimator, null);

                        // Hides the flip button once the flip has completed.
                        if (mIsFlipCameraVisible) {
                            setFlipCameraVisible("anim", false);
                        }
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    };

    /**
     * Mirrors whether mLlFlipCamera is VISIBLE, as recomputed at the end of setFlipCameraVisible.
     */
    private boolean mIsFlipCameraVisible = false;
    private int mTempCount = 0;
    private final boolean ENABLE_FLIP_ANIM = false;

    /**
     * Enables the flip button again after the delay that setFlipCamDisabled posts, 4000 ms from
     * clickOnFlipCamera, but only while the call is still video.
     */
    private final Runnable mDelayEnabledFlipCam = new Runnable() {
        public void run() {
            if (mLlFlipCamera != null && mCallObj != null && mCallObj.isVideo()) {
                mLlFlipCamera.setEnabled(true);
            }
        }
    };

    /**
     * Timestamp for isBlocked. Because it starts at construction, a hangup in the first 750 ms
     * after the fragment is created is ignored.
     */
    private long mOnClickAt = System.currentTimeMillis();

    private AlertDialog mEndConfAlertDialog = null;
    private CustomPopupMenu mCustomUserMenu = null;
    /**
     * Each menu list below is cleared and filled again every time its popup is built, so no item
     * carries over between openings.
     */
    private final List<CustomPopupMenu.CustomPopupMenuItem> mMenuItems = new ArrayList<>();
    private boolean mIsExtraOptionVisible = false;

    private CustomPopupMenu mCallMorePopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mCallMorePopupMenuItems = new ArrayList<>();

    private CustomPopupMenu mSwitchDevicePopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mSwitchDevicePopupMenuItems = new ArrayList<>();

    private AlertDialog mCustomMsgDialog = null;

    private CustomPopupMenu mLayoutChangePopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mLayoutChangePopupMenuItems = new ArrayList<>();

    /**
     * Set by setUiPause so that its work runs once. It is cleared only where the video listener is
     * attached again for a connected call or by the camera correction.
     */
    private boolean mIsUiVideoPaused = false;

    /**
     * The fragment type given to MainActivity.showHideFabIcon and, as an ordinal, to every
     * ToastMgr.add call here.
     */
    public CallViewFragment() {
        mFragmentType = AppCommon.FragmentType.CallView;
    }

    /**
     * Inflates the layout, binds every view, applies theme colours and sizes, then loads the call
     * through initialView. It locks orientation and creates the wake lock only when a call object
     * was found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewState = "onCreateView";

        View view = inflater.inflate(R.layout.call_view_fragment, container, false);

        mRlRootView = (RelativeLayout) view.findViewById(R.id.callvfRlRoot);
        mLlHeaderHolder = (LinearLayout) view.findViewById(R.id.callvfLlHeader);
        RelativeLayout rlBody = (RelativeLayout) view.findViewById(R.id.callvfRlBody);
        mLlExtraOptionBg = (LinearLayout) view.findViewById(R.id.callvfLlExtraOptionBg);
        mLlExtraOptions = (LinearLayout) view.findViewById(R.id.callvfLlExtraOptions);
        // A shown-again screen gets a new view: the options are bound to it anew.
        mCallViewExtraOptions = null;
        mLlLocalVideoHolder = (LinearLayout) view.findViewById(R.id.callvfLlLocalVideoHolder);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.callLlTitle);
        mTvCallType = (TextView) view.findViewById(R.id.callvfTvTitle);
        mTvDisplayName = (TextView) view.findViewById(R.id.callvfTvDisplayName);

        mIvIncomingBuddy = (ImageView) view.findViewById(R.id.cvfIvIncomingBuddy);
        // Clips the buddy picture to its background outline, so the picture takes the background's
        // shape.
        mIvIncomingBuddy.setClipToOutline(true);

        mTvStatus = (TextView) view.findViewById(R.id.callvfTvStatus);
        mTvSpotlight = (TextView) view.findViewById(R.id.callvfTvSpotlight);
        mTvTimer = (TextView) view.findViewById(R.id.callvfTvTimer);
        mIvBgIcon = (ImageView) view.findViewById(R.id.callvfIvBgIcon);
        mTvVideoPauseNotify = (TextView) view.findViewById(R.id.callvfTvVideoPauseNotify);
        mRlSpotlight = (RelativeLayout) view.findViewById(R.id.callvfRlSpotlight);
        mLlSpotlight = (LinearLayout) view.findViewById(R.id.callvfLLSpotlight);
        mIvSpotlight = (ImageView) view.findViewById(R.id.callvfIvSpotlight);

        mLlRxAcceptReject = (LinearLayout) view.findViewById(R.id.callvfLlAcceptReject);
        mIvAccept = (ImageView) view.findViewById(R.id.callvfIvAccept);
        mIvReject = (ImageView) view.findViewById(R.id.callvfIvReject);
        mIvHangup = (ImageView) view.findViewById(R.id.callvfIvHangup);
        mIvChatNew = (ImageView) view.findViewById(R.id.callvfIvChatNew);
        mIvHold = (ImageView) view.findViewById(R.id.callvfIvHold);
        mIvRemoteZoom = (ImageView) view.findViewById(R.id.callvfIvRemoteZoom);
        mFlZoomCtrl = (FrameLayout) view.findViewById(R.id.callvfFlRemoteZoom);
        mSbZoomCtrl = (SeekBar) view.findViewById(R.id.callvfSbRemoteZoom);
        mLlFlipCamera = (LinearLayout) view.findViewById(R.id.callvfLlCameraFlip);
        mRlVideoHolder = (RelativeLayout) view.findViewById(R.id.callvfRlVideoHolder);
        mLlRemoteVideoHolder = (LinearLayout) view.findViewById(R.id.callvfLlRemoteVideoHolder);
        mRlLocalVideoFlipHolder = (RelativeLayout) view.findViewById(R.id.callvfRlLocalVideoFlipHolder);

        mIvViewModes = (ImageView) view.findViewById(R.id.callvfIvViewModes);
        mIvNextLayout = (ImageView) view.findViewById(R.id.callvfIvNextLayout);
        mIvPrevLayout = (ImageView) view.findViewById(R.id.callvfIvPrevLayout);

        mLlMediaQtyHolder = (LinearLayout) view.findViewById(R.id.cvfLlMediaQty);
        mIvMediaQtyAudio = (ImageView) view.findViewById(R.id.cvfIvMediaQtyAudio);
        mIvMediaQtyVideo = (ImageView) view.findViewById(R.id.cvfIvMediaQtyVideo);

        // The white theme draws white text over a transparent header and a grey body. Other themes
        // colour the header and body with MainActivity's primary colours.
        if (CustomTheme.isWhiteTheme()) {
            mTvCallType.setTextColor(Color.WHITE);
            mTvDisplayName.setTextColor(Color.WHITE);
            mTvStatus.setTextColor(Color.WHITE);
            mTvSpotlight.setTextColor(Color.WHITE);
            mTvTimer.setTextColor(Color.WHITE);
            mLlHeaderHolder.setBackgroundColor(Color.TRANSPARENT);
            rlBody.setBackgroundColor(Color.parseColor("#AAAAAA"));
        } else {
            mLlHeaderHolder.setBackgroundColor(MainActivity.getColorPrimary());
            rlBody.setBackgroundColor(MainActivity.getColorPrimaryDark());
        }

        // Moves the header and quality bars to the end of the RelativeLayout's child order so they
        // are drawn over the video holder.
        mLlHeaderHolder.bringToFront();
        mLlMediaQtyHolder.bringToFront();

        RelativeLayout.LayoutParams rlParams = null;
        LinearLayout.LayoutParams llParams = null;

        rlParams = (RelativeLayout.LayoutParams) mIvBgIcon.getLayoutParams();
        rlParams.width = rlParams.height = CALL_VIEW_BG_ICON_SIZE;

        // The buddy image gets 60% of the icon size, truncated. For example, an icon of 256 px
        // gives 153 px (256 × 0.6 = 153.6).
        int tmp = (int) (CALL_VIEW_BG_ICON_SIZE * 0.6);
        llParams = (LinearLayout.LayoutParams) mIvIncomingBuddy.getLayoutParams();
        llParams.height = llParams.width = tmp;

        // One centred WRAP_CONTENT params object is given to the title row, display name and
        // status. They share the same instance, so editing it later would affect all three.
        llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(llParams);

        mTvDisplayName.setLayoutParams(llParams);
        mTvStatus.setLayoutParams(llParams);

        mIvIncomingBuddy.setScaleType(ImageView.ScaleType.CENTER_CROP);

        initialView();

        // With no call there is nothing to lock or guard, so the bare view is returned and
        // orientation is left as it was.
        if (mCallObj == null) return view;

        // Portrait is locked for the call. onDetach sets orientation back to unspecified.
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PowerManager pm = (PowerManager) MainActivity.getThis().getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            // The wake lock is only created here. onSensorChanged acquires it while the sensor
            // reads near, which lets the system turn the screen off.
            mWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, MainActivity.class.getSimpleName());
        }

        return view;
    }

    /**
     * Expects a String session id and throws ClassCastException for any other type. It must run
     * before the view is created, because initialView reads the id.
     */
    public void setInitValues(Object initVal) {
        mSessionId = (String) initVal;
    }

    /**
     * Registers the static instance before super.onAttach, so getThis and isActive can see this
     * fragment from attach onward.
     */
    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    /**
     * Wires the handlers each time initialView runs and reads mCallObj.isGroup, so it needs a call
     * object. Views wired through CustomAnim.setOnAnimListener reach onFlash via onCustomAnim when
     * their animation ends.
     */
    private void setListeners() {
        CustomAnim.setOnAnimListener(mIvHangup, R.anim.bounce, this);
        mIvChatNew.setOnClickListener(this);
        mIvHold.setOnClickListener(this);

        // The display name is clickable only in group calls, where onFlash opens the conference
        // party list.
        if (mCallObj.isGroup) {
            mTvDisplayName.setOnClickListener(this);
        }

        CustomAnim.setOnAnimListener(mLlFlipCamera, R.anim.zoom_in_out_btn_click, this);

        mIvViewModes.setVisibility(View.GONE);

        CustomAnim.setOnAnimListener(mIvPrevLayout, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mIvNextLayout, R.anim.zoom_in_out_btn_click, this);

        LinearLayout.LayoutParams params = null;

        params = (LinearLayout.LayoutParams) mIvAccept.getLayoutParams();
        params.gravity = Gravity.CENTER;

        params = (LinearLayout.LayoutParams) mIvReject.getLayoutParams();
        params.gravity = Gravity.CENTER;

        CustomAnim.setOnAnimListener(mIvAccept, R.anim.bounce, this);
        CustomAnim.setOnAnimListener(mIvReject, R.anim.bounce, this);

        // Places the remote zoom button centred just above the extra options row, sized to the
        // footer hangup icon dimension and tinted white.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int imgWidthHeight = (int) MainActivity.getThis().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size);
        rlParams.height = rlParams.width = imgWidthHeight;
        rlParams.addRule(RelativeLayout.ABOVE, R.id.callvfLlExtraOptions);
        mIvRemoteZoom.setLayoutParams(rlParams);
        mIvRemoteZoom.setColorFilter(Color.WHITE);
        mIvRemoteZoom.setOnClickListener(this);

        mRlLocalVideoFlipHolder.setOnClickListener(this);

        // Only changes made by the user send a zoom value. The setProgress(0) in setFeccReset
        // arrives with fromUser false and sends nothing.
        mSbZoomCtrl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mCallObj != null) {
                    mCallObj.feccScaleFactor = progress;
                    Moca.instance().feccZoomInOut(mCallObj.callId, mCallObj.feccScaleFactor);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Lets the user drag the local preview, snaps it to the nearest corner on release, and
        // treats a touch shorter than 100 ms as a tap that toggles the flip button.
        mRlLocalVideoFlipHolder.setOnTouchListener(new View.OnTouchListener() {
            final int MARGIN = ScreenInfo.getDPIvalue(10);
            float dX;
            float dY;
            float downX;
            float downY;
            long startAt;
            boolean lastPosTop = false;
            boolean lastPosLeft = true;
            int boundaryWidth;
            int boundaryHeight;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches are ignored while the extra options show or the call is inactive.
                // Returning false leaves the event for the click listener.
                if (mIsExtraOptionVisible || mCallObj == null || !mCallObj.isActive()) {
                    return false;
                }

                float videoWidth = mRlLocalVideoFlipHolder.getWidth();
                float videoHeight = mRlLocalVideoFlipHolder.getHeight();
                boolean posLeft = false;
                boolean posTop = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancels any snap animation still running, so the drag starts from where
                        // the preview is now.
                        mRlLocalVideoFlipHolder.clearAnimation();
                        mRlLocalVideoFlipHolder.animate().cancel();

                        startAt = System.currentTimeMillis();
                        downX = event.getRawX();
                        downY = event.getRawY();

                        // dX and dY hold the offset from the finger's raw position to the view's
                        // position, so the view keeps the same grab point while it moves.
                        dX = mRlLocalVideoFlipHolder.getX() - event.getRawX();
                        dY = mRlLocalVideoFlipHolder.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mIsFlipCameraVisible) {
                            setFlipCameraVisible("move", false);
                        }

                        float newX = event.getRawX() + dX;
                        float newY = event.getRawY() + dY;
                        // Moves that would put the preview's left or top at or below 0, or its
                        // right or bottom at or past the holder's edge, are dropped. For example,
                        // with a holder 1080 px wide and a preview 300 px wide, newX must be
                        // strictly between 0 and 780.
                        if (newX <= 0 || newY <= 0) {
                            break;
                        }

                        if (newX >= (mRlVideoHolder.getWidth() - videoWidth)) {
                            break;
                        }

                        if (newY >= (mRlVideoHolder.getHeight() - videoHeight)) {
                            break;
                        }

                        // A zero-length animation moves the view at once. The null listener
                        // removes any flip listener left on this view's animator.
                        mRlLocalVideoFlipHolder.animate().x(event.getRawX() + dX).y(event.getRawY() + dY).setDuration(0).setListener(null).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        // startAt is reused to hold the elapsed time. A touch under 100 ms toggles
                        // the flip button and returns false, so the event is not consumed.
                        startAt = System.currentTimeMillis() - startAt;
                        if (startAt < 100) {
                            setFlipCameraVisible("up", !mIsFlipCameraVisible);
                            return false;
                        }

                        boundaryWidth = mRlVideoHolder.getWidth();
                        boundaryHeight = mRlVideoHolder.getHeight();

                        // The corner is chosen by where the preview's top-left would fall against
                        // the holder's halves. For example, with a holder of 1080x1920 and a
                        // top-left at (600, 400), posLeft is false and posTop is true, so the
                        // preview snaps top-right.
                        posLeft = (event.getRawX() + dX) < (boundaryWidth / 2);
                        posTop = (event.getRawY() + dY) < (boundaryHeight / 2);

                        if (lastPosLeft == posLeft && lastPosTop == posTop) {
                            MyUtils.getDirection(downX, downY, event.getRawX(), event.getRawY());
                            startAt = System.currentTimeMillis() - startAt;
                        }
                        // Remembers the corner just chosen for comparison on the next release.
                        lastPosLeft = posLeft;
                        lastPosTop = posTop;

                        ViewPropertyAnimator viewPropertyAnimator = mRlLocalVideoFlipHolder.animate();
                        if (posLeft) {
                            if (posTop) {
                                viewPropertyAnimator.x(MARGIN).y(MARGIN);
                            } else {
                                viewPropertyAnimator.x(MARGIN).y(boundaryHeight - videoHeight - MARGIN);
                            }
                        } else {
                            if (posTop) {
                                // The top-right corner sits an extra 40 dp below the top margin,
                                // so y = 10 dp + 40 dp, while x = holder width - preview width -
                                // 10 dp.
                                viewPropertyAnimator.x(boundaryWidth - videoWidth - MARGIN).y(MARGIN + ScreenInfo.getDPIvalue(40));
                            } else {
                                viewPropertyAnimator.x(boundaryWidth - videoWidth - MARGIN).y(boundaryHeight - videoHeight - MARGIN);
                            }
                        }

                        // Stores the corner as the strings "true"/"false" under two view ids used
                        // as tag keys. showHideLocalVideo reads them back with MyUtils.getBoolean
                        // to pick a bottom margin.
                        mRlLocalVideoFlipHolder.setTag(R.id.callvfLlLocalVideoHolder, "" + posLeft);
                        mRlLocalVideoFlipHolder.setTag(R.id.callvfRlLocalVideoFlipHolder, "" + posTop);

                        viewPropertyAnimator.setDuration(250).start();
                        break;
                    default:
                        return false;
                }

                // Down, move and long releases are consumed so that later events in the same
                // gesture keep arriving.
                return true;
            }
        });

        // The GestureListener is created on the first touch rather than earlier because its
        // constructor needs getActivity(). Every touch on the remote video is consumed.
        mLlRemoteVideoHolder.setOnTouchListener(new View.OnTouchListener() {
            GestureListener gestureDetector = null;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (gestureDetector == null) {
                    gestureDetector = new GestureListener(ID_REMOTE_VIDEO);
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Turns a pinch on the remote video into fecc zoom steps, a single tap into showing or hiding
     * the controls, and a double tap into showing or hiding the local preview.
     */
    private class GestureListener extends OnSwipeTouchListener {
        /**
         * Starts at construction, so a double tap within 1000 ms of the last accepted one, or of
         * creation, is ignored.
         */
        private long mDoubleTabAt = System.currentTimeMillis();
        /**
         * The previous pinch value, compared with the new one to pick the zoom direction.
         */
        private float _scaleFactor = 0;

        GestureListener(int id) {
            super(CallViewFragment.this.getActivity(), "" + id);
        }

        @Override
        public boolean onSwipe(String viewId, String gestureType) {
            return false;
        }

        @Override
        public boolean onPinch(String viewId, float scaleFactor) {
            // Pinches are ignored in group calls and unless the extra options are visible. A
            // smaller factor than last time subtracts it and a larger or equal one adds it. For
            // example, going from 1.2 to 1.1 calls addFeccScaleFactor(-1.1). The result is sent
            // after the 500 ms debounce.
            if (mCallObj == null || mCallObj.isGroup) return false;

            if (!mIsExtraOptionVisible) return false;

            if (_scaleFactor > scaleFactor) {
                mCallObj.addFeccScaleFactor(-scaleFactor);
            } else {
                mCallObj.addFeccScaleFactor(scaleFactor);
            }
            _scaleFactor = scaleFactor;

            postFeccZoomInOut();

            return true;
        }

        @Override
        public boolean onTap(String viewId, String gestureType, MotionEvent ev) {
            // Turns the view id string back into an int, or -1 if it is not a number. Only taps on
            // the remote video are handled.
            int id = MyUtils.getInt(viewId, -1);

            if (id != ID_REMOTE_VIDEO) return false;

            try {
                // Taps do nothing unless the call is an active video call. The exception handler
                // below absorbs a null call object.
                if (!mCallObj.isActive() || !mCallObj.isVideo()) return false;

                if (gestureType.equals("double")) {
                    long timer = 1000;
                    long diff = System.currentTimeMillis() - mDoubleTabAt;
                    if (diff < timer) {
                        return false;
                    }
                    mDoubleTabAt = System.currentTimeMillis();

                    // Showing the preview makes it visible before the scale-up animation. Hiding
                    // it waits for the scale-down to end, when showHideLocalVideo makes it
                    // INVISIBLE.
                    mIsLocalVideoVisible = !mIsLocalVideoVisible;
                    int anim = (mIsLocalVideoVisible ? R.anim.cam_scale_up : R.anim.cam_scale_down);

                    if (mIsLocalVideoVisible && mLlLocalVideo != null) {
                        mLlLocalVideo.setVisibility(View.VISIBLE);
                    }

                    CustomAnim.start(mRlLocalVideoFlipHolder, anim, new CustomAnim.OnCustomAnimListener() {
                        @Override
                        public void onCustomAnim(String type, View view) {
                            if (type.equals("end")) {
                                showHideLocalVideo();
                            }
                        }
                    });

                } else {
                    // A single tap with the controls shown hides them and the zoom controls and
                    // cancels auto-hide. Otherwise it shows them and schedules mDelayHideInfo
                    // after 8 s.
                    if (mIsExtraOptionVisible) {
                        setAutoHide(true);
                        setVisibleZoomCtrl(false, false);
                        mHandler.removeCallbacks(mDelayHideInfo);
                    } else {
                        setAutoHide(false);
                        mHandler.removeCallbacks(mDelayHideInfo);
                        mHandler.postDelayed(mDelayHideInfo, AUTO_HIDE_INFO_DURATION);
                    }
                }
            } catch (Exception e) {
            }

            return true;
        }
    }

    /**
     * Restores speaker routing, the proximity sensor and the screen-awake state. The view is
     * rebuilt after onPause or onStop, and also on the first start, since onCreateView leaves the
     * state as "onCreateView".
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean isReConstruct = mViewState.equals("onPause") || mViewState.equals("onStop") || mViewState.equals("onCreateView");
        mViewState = "onStart";

        if (mCallObj == null) return;

        // If the engine's speakerphone state differs from the one stored on the call object, the
        // stored value is applied again.
        if (mCallObj.isActive()) {
            boolean isSpeaker = Moca.instance().isSpeakerphoneOn();

            if (isSpeaker != mCallObj.isSpeaker) {
                MocaBridge.setSpeakerphoneOn(mCallObj.isSpeaker);
            }
        }

        registerProximitySensor();

        MainActivity.getThis().showHideFabIcon(mFragmentType);

        if (isReConstruct) {
            initialView();
        }

        // Video calls keep the screen awake through AppUtils.setWakeLock. An active group video
        // call also shows the layout buttons.
        if (mCallObj != null && mCallObj.isVideo()) {
            AppUtils.setWakeLock(MainActivity.getThis(), true, true);

            if (mCallObj.isActive() && mCallObj.isGroup){
                showConfVideoPrevNext();
            }
        }
    }

    /**
     * Caches the SensorManager and registers only while the static flag is false. registerListener
     * returns false when there is no proximity sensor, which leaves the flag false, so the next
     * onStart tries again.
     */
    private void registerProximitySensor() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) MainActivity.getThis().getSystemService(Context.SENSOR_SERVICE);
        }
        Sensor mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (!mIsProximityRegistered) {
            mIsProximityRegistered = mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Loads the call by session id. If the id is empty or no call is found, it leaves through
     * onBackPressed, but only when the call view is the current fragment. The refresh steps that
     * follow need both mCallObj and mContact.
     */
    private void initialView() {
        if (TextUtils.isEmpty(mSessionId)) {
            if (MainActivity.mCrntFragmentType == AppCommon.FragmentType.CallView) {
                MainActivity.getThis().onBackPressed();
            }
            return;
        }

        mCallObj = AppDataManager.getInstance().getCallObj(mSessionId, null);

        if (mCallObj == null) {
            if (MainActivity.mCrntFragmentType == AppCommon.FragmentType.CallView) {
                MainActivity.getThis().onBackPressed();
            }
            return;
        }

        // A group call under the user's own number uses the self contact. Any other call looks up
        // its contact and adds one if it is missing, so mContact is non-null from here on.
        if (mCallObj.isGroup && MainActivity.isSelf(mCallObj.phoneNumber)) {
            mContact = AppCommon.MyContact.getSelf(false);
        } else {
            mContact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
            if (mContact == null) {
                mContact = AppDataManager.getInstance().addContact(mCallObj.phoneNumber, null, null);
            }
        }

        mContact.normalize();

        // setListeners runs first because later steps rely on views it sets up. updateView then
        // reloads the call and draws the state.
        setListeners();
        updateTextInfo();
        setAdhocResumeOnHold(true, false);
        setImage();
        showExtraOptions(false);
        updateView();
        updateLocalVideoSize(false);
        updateSpotlight();
    }

    /**
     * The title row shows the app name plus the call kind. For groups the name line becomes "X's
     * Conference", where X is the user's own display name on outgoing calls and the contact's
     * otherwise. A scheduled meeting with stored info shows its title instead.
     */
    public void updateTextInfo() {
        String callTypeInfo = MainActivity.getAppName();
        String meetingTitle = null;

        if (mCallObj.isGroup) {
            String tmp = mCallObj.isOutgoing() ? MainActivity.mLoginInfo.displayName : mContact.displayName;
            meetingTitle = String.format("%s's Conference", tmp);

            if (mCallObj.isScheduled) {
                callTypeInfo += Lang.getText("", " Scheduled Meeting");

                AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(mCallObj.callId);
                if (meetingInfo != null) {
                    meetingTitle = meetingInfo.title;
                }
            } else {
                callTypeInfo += " " + Lang.getText("", " Conference");
            }
        } else {
            callTypeInfo += (" " + (mCallObj.isVideo() ? Lang.getText("D82", "Video call") : Lang.getText("V444", "Audio call")) + "");
            meetingTitle = mContact.uiDisplayName;
        }

        mTvCallType.setText(callTypeInfo);
        mTvDisplayName.setText(meetingTitle);
    }

    /**
     * An active group call shows the active speaker's name in the spotlight, or "You" when the
     * speaker is empty or the user. Group video also refreshes the layout buttons. Other calls
     * hide the spotlight.
     */
    public void updateSpotlight() {
        if (mCallObj.isGroup && mCallObj.isActive()) {
            mRlSpotlight.setVisibility(View.VISIBLE);
            mLlSpotlight.setVisibility(View.VISIBLE);
            mIvSpotlight.setVisibility(View.GONE);

            String phone = mCallObj.getActiveSpeaker();
            if (!TextUtils.isEmpty(phone) && !MainActivity.isSelf(phone)) {
                String name = MocaBridge.getContactDisplayName(phone);
                mTvSpotlight.setText(name);
            } else {
                mTvSpotlight.setText(Lang.getText("V394", "You"));
            }

            if (mCallObj.isVideo()){
                showConfVideoPrevNext();
            }
        } else {
            mRlSpotlight.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the last stored state text, so the transfer and hold checks in setCallStateText run
     * again.
     */
    public void updateCallStateText() {
        setCallStateText(mStateText, false);
    }

    /**
     * Stores the text and draws it with the progress suffix, then applies overrides. Transferring
     * replaces everything and returns before the hold icon is updated. Otherwise remote hold wins
     * over local hold, and a referer name is appended last.
     */
    private void setCallStateText(String text, boolean withProgressText) {
        mStateText = text;

        mTvStatus.setText(String.format("%s%s", text, mStateProgressText));

        if (mCallObj.isCallTransfering) {
            mTvStatus.setText(Lang.getText("V330", "transferring"));
            return;
        }

        if (mCallObj.isRemoteHold) {
            mTvStatus.setText(Lang.getText("V395", "remote hold"));
        } else if (mCallObj.isHold) {
            mTvStatus.setText(Lang.getText("", "hold"));
        }
        setVisibleHold();

        if (mCallObj.mFeaturedCallInfo != null && !TextUtils.isEmpty(mCallObj.mFeaturedCallInfo.contactDisplay)) {
            // Appends the referer to whichever status text is showing at this point.
            mTvStatus.append(". Referer - " + mCallObj.mFeaturedCallInfo.contactDisplay);
        }
    }

    /**
     * The picture path is tried in order: the downloaded path, then the self picture or the group
     * or contact picture from Moca, then photoUri if the result is still not a valid image. Both
     * image views load the same path.
     */
    private void setImage() {
        if (mContact == null) return;

        String path = mContact.downloadedPath;
        if (!FileUtils.isValidFile(path)) {
            if (MainActivity.isSelf(mContact.phoneNumber)) {
                path = MainActivity.mLoginInfo.selfPicPath;
            } else {
                if (mContact.isGroup) {
                    path = Moca.instance().getGroupPicture(mContact.gid, false);
                } else {
                    path = Moca.instance().getContactPicture(mContact.phoneNumber, false);
                }
            }
        }
        if (!BitmapUtils.isValidImage(path)) {
            path = mContact.photoUri;
        }

        // The background picture fills the screen only in these pre-call or connected states and
        // only when the path is a valid image. Otherwise it is wrap-sized.
        boolean loadBuddyPicture =
            mCallObj.state == AppCommon.CallStatus.Incoming ||
                mCallObj.state == AppCommon.CallStatus.Calling ||
                mCallObj.state == AppCommon.CallStatus.Ringing ||
                mCallObj.state == AppCommon.CallStatus.Connecting ||
                mCallObj.state == AppCommon.CallStatus.Connected ||
                mCallObj.state == AppCommon.CallStatus.WaitingInLobby;

        MainActivity.mBmLoader.loadBitmap(mIvIncomingBuddy, path, R.drawable.no_buddy_xlarge, false);
        MainActivity.mBmLoader.loadBitmap(mIvBgIcon, path, R.drawable.no_buddy_xlarge, false);

        mIvBgIcon.setVisibility(View.VISIBLE);

        if (!BitmapUtils.isValidImage(path)) {
            loadBuddyPicture = false;
        }

        if (loadBuddyPicture) {
            mIvBgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mIvBgIcon.setScaleY(1.0f);

            // The incoming state draws the full-size picture at 30% alpha. Every other state draws
            // it at full alpha.
            if (mCallObj.state == AppCommon.CallStatus.Incoming) {
                mIvBgIcon.setAlpha(0.3f);
            } else {
                mIvBgIcon.setAlpha(1.0f);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvBgIcon.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mIvBgIcon.setLayoutParams(params);
        } else {
            mIvBgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mIvBgIcon.setAlpha(1.0f);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvBgIcon.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mIvBgIcon.setLayoutParams(params);
        }

        // Video calls hide the background picture in every state, after the sizing above.
        if (mCallObj.isVideo()) {
            mIvBgIcon.setVisibility(View.GONE);
        }

        // The buddy picture shows for video calls while incoming, ringing, connecting or calling.
        // For audio calls it shows only on calls that are not outgoing, while incoming, ringing or
        // connecting.
        if (
            (mCallObj.isVideo() && (mCallObj.state == AppCommon.CallStatus.Incoming || mCallObj.state == AppCommon.CallStatus.Ringing || mCallObj.state == AppCommon.CallStatus.Connecting || mCallObj.state == AppCommon.CallStatus.Calling))
                || (mCallObj.isAudio() && (mCallObj.state == AppCommon.CallStatus.Incoming || mCallObj.state == AppCommon.CallStatus.Ringing || mCallObj.state == AppCommon.CallStatus.Connecting) && !mCallObj.isOutgoing())
            ) {
            mIvIncomingBuddy.setVisibility(View.VISIBLE);
        } else {
            mIvIncomingBuddy.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding on a video call removes the header, remote zoom and hangup buttons. On an audio call
     * the header stays. Either way the extra options are set to the opposite of hide.
     */
    private void setAutoHide(boolean hide) {
        if (hide) {
            if (mCallObj.isVideo()) {
                mLlHeaderHolder.setVisibility(View.GONE);
                mIvRemoteZoom.setVisibility(View.GONE);
                mIvHangup.setVisibility(View.GONE);
            } else {
                mLlHeaderHolder.setVisibility(View.VISIBLE);
            }
        } else {
            mLlHeaderHolder.setVisibility(View.VISIBLE);
        }
        showExtraOptions(!hide);
    }

    private void setVisibleZoomCtrl(boolean showRemoteZoom, boolean showZoomCtrl) {
        mIvRemoteZoom.setVisibility(showRemoteZoom ? View.VISIBLE : View.GONE);
        mFlZoomCtrl.setVisibility(showZoomCtrl ? View.VISIBLE : View.GONE);
    }

    /**
     * "general" means the caller supplies no status text, so only the state switch decides the
     * text.
     */
    public void updateView() {
        updateView("general");
    }

    /**
     * Reloads the call and switches to Contacts if it has gone. Any other extraInfo cancels
     * auto-hide and becomes the status. The state switch below sets its own text for Incoming,
     * Calling, Ringing, Connecting, WaitingInLobby, Connected, Rejected and End, so the extraInfo
     * text stays only for states that reach the default branch.
     */
    public void updateView(String extraInfo) {
        try {
            mCallObj = AppDataManager.getInstance().getCallObj(mSessionId, null);
            if (mCallObj == null) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Contacts);
                return;
            }

            if (!extraInfo.equals("general")) {
                mHandler.removeCallbacks(mDelayHideInfo);
                // "transferring" redraws the previous text instead, so the isCallTransfering
                // override in setCallStateText takes effect.
                if (extraInfo.equals("transferring")) {
                    updateCallStateText();
                } else {
                    setCallStateText(extraInfo, false);
                }
            }

            // After video is added or removed, the speaker route and titles are applied again. An
            // open More menu is closed and rebuilt 100 ms later so its items match the new call
            // type.
            if (extraInfo.equals("Video added") || extraInfo.equals("Video removed")) {
                setSpeaker();
                updateTextInfo();

                if (mCallMorePopupMenu != null && mCallMorePopupMenu.isShowing()) {
                    showMorePopupMenu(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMorePopupMenu(true);
                        }
                    }, 100);
                }

                if (mCallObj.isActive() && mCallObj.isGroup && mCallObj.isVideo()){
                    showConfVideoPrevNext();
                }

                // Recording the event as the video state makes a later setVideoListener with the
                // same reason a no-op.
                mVideoState = extraInfo;

                if (extraInfo.equals("Video removed")){
                    mCallObj.resetVideoVariables();
                }

                updateReconnectInfo();
            }

            // Resets the common controls before the switch, which then shows only what each state
            // needs.
            setVisibleZoomCtrl(false, false);
            mLlFlipCamera.setVisibility(View.GONE);
            mIvChatNew.setVisibility(View.GONE);
            mIvViewModes.setVisibility(View.GONE);
            mIvHangup.setVisibility(View.VISIBLE);

            switch (mCallObj.state) {
                // Incoming shows the accept/reject row and the reply button in place of hangup.
                // Video attaches the listener under "incoming", and audio draws the picture
                // instead.
                case Incoming:
                    updateLocalVideoSize(false);

                    mLlRxAcceptReject.setVisibility(View.VISIBLE);
                    if (mCallObj.isVideo()) {
                        if (mCallObj.isGroup) {
                            setCallStateText("incoming video conference", false);
                        } else {
                            setCallStateText("would like a video call with you", false);
                        }
                        mRlVideoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("incoming", true);
                    } else {
                        setImage();
                        setCallStateText("incoming call", false);
                        mRlVideoHolder.setVisibility(View.GONE);
                    }
                    mIvChatNew.setVisibility(View.VISIBLE);
                    mIvHangup.setVisibility(View.GONE);
                    break;
                case Calling:
                case Ringing:
                    updateLocalVideoSize(false);

                    mLlRxAcceptReject.setVisibility(View.GONE);
                    if (mCallObj.isGroup) {
                        setCallStateText("Connecting", true);
                    } else {
                        setCallStateText(mCallObj.state == AppCommon.CallStatus.Ringing ? "Ringing" : "Calling", true);
                    }
                    if (mCallObj.isVideo()) {
                        setImage();
                        mRlVideoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("calling", true);
                    } else {
                        setImage();
                        mRlVideoHolder.setVisibility(View.GONE);
                    }
                    break;
                case Connecting:
                case WaitingInLobby:
                    // joiningState picks the text: "trying" shows Trying, "waiting" shows Waiting
                    // in lobby, and anything else shows Connecting.
                    updateLocalVideoSize(false);

                    mLlRxAcceptReject.setVisibility(View.GONE);
                    if (mCallObj.joiningState.equals("trying")) {
                        setCallStateText("Trying", false);
                    } else {
                        if (mCallObj.joiningState.equals("waiting")) {
                            setCallStateText("Waiting in lobby", false);
                        } else {
                            setCallStateText("Connecting", true);
                        }
                    }
                    if (mCallObj.isVideo()) {
                        mRlVideoHolder.setVisibility(View.VISIBLE);
                        setVideoListener("connecting", true);
                    } else {
                        mRlVideoHolder.setVisibility(View.GONE);
                    }
                    break;
                case Connected:
                    // The preview shrinks with an animation only when extraInfo ends with
                    // "active", as in updateView("active") from clickOnHold. Otherwise it is sized
                    // directly.
                    updateLocalVideoSize(extraInfo.endsWith("active"));

                    mLlRxAcceptReject.setVisibility(View.GONE);
                    if (mCallObj.joiningState.equals("trying")) {
                        setCallStateText("Trying", false);
                    } else {
                        if (mCallObj.joiningState.equals("waiting")) {
                            setCallStateText("Waiting in lobby", false);
                        } else {
                            setCallStateText("Connected", false);
                        }
                    }
                    if (mCallObj.isVideo()) {
                        mRlVideoHolder.setVisibility(View.VISIBLE);
                        // The listener is attached 750 ms later on MainActivity's handler, and
                        // only if this view is still showing the same call id then.
                        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallObj != null && isActive(mCallObj.callId)) {
                                    setVideoListener("connected", true);
                                    mIsUiVideoPaused = false;
                                }
                            }
                        }, 750);
                    } else {
                        mRlVideoHolder.setVisibility(View.GONE);
                    }
                    // Starts or resynchronises the timer from connectedAt.
                    setTimer(true);

                    if (mCallObj.isVideo()) {
                        setAutoHide(true);

                        if (mCallObj.isActive() && mCallObj.isGroup){
                            showConfVideoPrevNext();
                        }
                    } else {
                        setAutoHide(false);
                        setImage();
                        showExtraOptions(true);
                    }

                    updateSpotlight();
                    // The screen is kept on whenever any active video call exists, not only this
                    // one.
                    AppDataManager.getInstance().checkScreenLock();

                    if (AppDataManager.getInstance().isActiveVideoCall()) {
                        setKeepScreenOn(true);
                    }
                    break;
                case Rejected:
                case End:
                    // Ended and rejected calls stop the timer and hide the video, answer controls
                    // and hangup.
                    setTimer(false);
                    mRlVideoHolder.setVisibility(View.GONE);
                    mLlRxAcceptReject.setVisibility(View.GONE);
                    mIvHangup.setVisibility(View.GONE);

                    if (mCallObj.state == AppCommon.CallStatus.Rejected) {
                        setCallStateText("Rejected", false);
                    } else {
                        setCallStateText("End", false);
                    }
                    break;
                default:
                    break;
            }

            // Quality bars appear only while Connected: the video bar for video calls and the
            // audio bar otherwise. Any other state greys both and hides the holder.
            if (mCallObj.state == AppCommon.CallStatus.Connected) {
                updateMediaQuality(true, mCallObj.audioQty);
                updateMediaQuality(false, mCallObj.videoQty);
                mIvMediaQtyAudio.setVisibility(mCallObj.isVideo() ? View.GONE : View.VISIBLE);
                mIvMediaQtyVideo.setVisibility(mCallObj.isVideo() ? View.VISIBLE : View.GONE);

                mLlMediaQtyHolder.setVisibility(View.VISIBLE);
                updateReconnectInfo();
            } else {
                updateMediaQuality(true, "disabled");
                updateMediaQuality(false, "disabled");
                mLlMediaQtyHolder.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first start creates and starts the single timer. Every start resets its base to
     * connectedAt, so reopening the screen mid-call continues counting from the connect time. A
     * stop discards the timer.
     */
    private void setTimer(boolean start) {
        if (start) {
            if (mTimer == null) {
                mTimer = new DisplayTimer(TAG, mTvTimer, true);
                mTimer.startTimer();
            }

            mTimer.resetStartTimer(mCallObj.connectedAt);
            mTimer.updateTimerTextView(mTvTimer);
        } else {
            if (mTimer != null) {
                mTimer.stopTimer();
                mTimer = null;
            }
        }
    }

    /**
     * Accept, reject, hangup and chat go to TouchFlash with this fragment as its flash listener.
     * Hold runs directly, a click on the preview toggles the flip button, and the flip button
     * flashes only while visible. Other ids go straight to onFlash.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.callvfIvAccept:
            case R.id.callvfIvReject:
            case R.id.callvfIvHangup:
            case R.id.callvfIvChatNew:
                TouchFlash.setClick(view, 0, this);
                break;
            case R.id.callvfIvHold:
                clickOnHold();
                break;
            case R.id.callvfRlLocalVideoFlipHolder:
                setFlipCameraVisible("click", !mIsFlipCameraVisible);
                break;
            case R.id.callvfLlCameraFlip:
                if (mLlFlipCamera.getVisibility() == View.VISIBLE) {
                    TouchFlash.setClick(mLlFlipCamera, -1, 0, this);
                }
                break;
            default:
                onFlash(view);
        }
    }

    /**
     * Views wired through CustomAnim.setOnAnimListener act only when their animation reports
     * "end".
     */
    public void onCustomAnim(String type, View view) {
        if (type.equals("end")) {
            onFlash(view);
        }
    }

    /**
     * Carries out the action for a view id. Nothing happens without a call object.
     */
    public void onFlash(View view) {
        if (mCallObj == null) return;

        switch (view.getId()) {
            case R.id.callvfIvAccept:
                accept();
                break;
            case R.id.callvfIvReject:
                hangup("reject");
                break;
            case R.id.callvfIvHangup:
                hangup("end");
                break;
            case R.id.callvfIvChatNew:
                // In Connected or Connecting one-to-one calls, chat opens with the contact. The
                // reply menu is then shown in every state.
                switch (mCallObj.state) {
                    case Connected:
                    case Connecting:
                        if (!mCallObj.isGroup) {
                            MainActivity.getThis().doMcChat(mContact.phoneNumber);
                        }
                        break;
                    default:
                        break;
                }

                showCustomReplyByImUserMenu();
                break;
            case R.id.callvfTvDisplayName:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ConfPartyList, mCallObj.sessionId);
                break;
            case R.id.callvfIvRemoteZoom:
                // Makes the options row INVISIBLE, so its space is kept, and shows both the zoom
                // button and the slider.
                if (mCallObj.isVideo() && mCallObj.isActive()) {
                    mLlExtraOptions.setVisibility(View.INVISIBLE);
                    setVisibleZoomCtrl(true, true);
                }
                break;
            case R.id.callvfLlCameraFlip:
                clickOnFlipCamera();
                break;
            case R.id.callvfIvPrevLayout:
                // Sends the current layout name with the direction "prev" or "next". A non-OK
                // status shows a retry toast.
                if (Moca.instance().conferenceVideoTransitionChange(mCallObj.callId, mCallObj.videoLayout, "prev") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
                break;
            case R.id.callvfIvNextLayout:
                if (Moca.instance().conferenceVideoTransitionChange(mCallObj.callId, mCallObj.videoLayout, "next") != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
                break;
            case R.id.callvfIvViewModes:
                toggleViewModes();
                break;
        }
    }

    /**
     * The hold icon is hidden unless either hold flag is set. Remote hold wins and tints it grey;
     * local hold tints it white.
     */
    private void setVisibleHold() {
        if (mCallObj == null) return;

        if (!mCallObj.isRemoteHold && !mCallObj.isHold) {
            mIvHold.setVisibility(View.GONE);
            return;
        }

        mIvHold.setVisibility(View.VISIBLE);
        mIvHold.setImageResource(R.drawable.hold);

        if (mCallObj.isRemoteHold) {
            mIvHold.setColorFilter(Color.GRAY);
        } else {
            if (mCallObj.isHold) {
                mIvHold.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * Engine callback. The holder is always emptied first, so a null view simply removes the
     * remote video.
     */
    @Override
    public void onUpdateRemoteView(ImageView remoteView) {
        try {
            mLlRemoteVideoHolder.removeAllViews();

            if (remoteView == null) return;

            // A view can have only one parent, and Android throws IllegalStateException on addView
            // otherwise, so the view is detached from its old parent first.
            if (remoteView.getParent() != null) {
                ((ViewGroup) remoteView.getParent()).removeView(remoteView);
            }
            mLlRemoteVideoHolder.addView(remoteView);
            remoteView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            remoteView.setId(REMOTE_IMAGEVIEW_TAG);

            // After being added to a LinearLayout the view carries LinearLayout params.
            // MATCH_PARENT is the same constant across layout param classes.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) remoteView.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            remoteView.setLayoutParams(params);
        } catch (Exception e) {
        }
    }

    /**
     * Engine callback for the local preview. It keeps a reference for visibility changes, moves
     * the view into this holder, rounds its corners through the curved background and outline
     * clipping, and sizes the holder.
     */
    @Override
    public void onUpdateLocalView(LinearLayout llLocalVideo) {
        try {
            mLlLocalVideoHolder.removeAllViews();

            if (llLocalVideo == null) return;

            mLlLocalVideo = llLocalVideo;

            if (llLocalVideo.getParent() != null) {
                ((ViewGroup) llLocalVideo.getParent()).removeView(llLocalVideo);
            }

            mLlLocalVideoHolder.addView(llLocalVideo);

            mLlLocalVideo.setBackgroundResource(R.drawable.xml_curved_rectangle);
            mLlLocalVideo.setClipToOutline(true);

            updateLocalVideoSize(false);
        } catch (Exception e) {
        }
    }

    /**
     * Ignores an empty reason or one equal to the last reason. The reason is recorded before the
     * engine call: true attaches this fragment and false detaches it. For example, "connected"
     * twice calls the engine once, while "pause" followed by "connected" attaches again.
     */
    private void setVideoListener(String reason, boolean val) {
        if (TextUtils.isEmpty(reason) || reason.equals(mVideoState)) return;
        if (mCallObj == null) return;

        mVideoState = reason;
        Moca.instance().setVideoListener(mCallObj.callId, (val) ? this : null);
    }

    /**
     * Event and state are lowercased, and any pending correction is cancelled. A camera event with
     * "start" resizes the preview, and any other camera state schedules the re-attach in 2 s.
     * Non-camera events only cancel.
     */
    public void onUpdateVideoInfo(String event, String state) {
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(state)) {
            return;
        }

        event = event.toLowerCase();
        state = state.toLowerCase();

        mHandler.removeCallbacks(mAddDropCamIssueCorrection);

        if (event.contains("camera")) {
            if (state.contains("start")) {
                updateLocalVideoSize(false);
            } else {
                mHandler.postDelayed(mAddDropCamIssueCorrection, 2000);
            }
        }
    }

    /**
     * Returns {width, height} in pixels, or null before the root has been laid out. It takes 30%
     * of the shorter side and derives the other side from the max aspect ratio, then clamps.
     */
    private int[] getLocalVideoSize() {
        if (mRlRootView.getWidth() == 0 || mRlRootView.getHeight() == 0) {
            return null;
        }

        int w = 0;
        int h = 0;
        int maxW = 0;
        int maxH = 0;

        if (ScreenInfo.LARGE || ScreenInfo.XLARGE) {
            maxW = LOCAL_VIDEO_MAX_WIDTH_TABLET;
            maxH = LOCAL_VIDEO_MAX_HEIGHT_TABLET;
        } else {
            maxW = LOCAL_VIDEO_MAX_WIDTH_MOBILE;
            maxH = LOCAL_VIDEO_MAX_HEIGHT_MOBILE;
        }

        float percent = 0.3f;
        // Comparing 30% of each side picks the shorter one. For example, a 1080x1920 root with
        // maxima of 432x528 px gives w = 324 and h = 528 / 432 × 324 = 396.
        if ((int) (mRlRootView.getWidth() * percent) > (int) (mRlRootView.getHeight() * percent)) {
            h = (int) (mRlRootView.getHeight() * percent);
            w = (int) ((float) maxW / maxH * h);
        } else {
            w = (int) (mRlRootView.getWidth() * percent);
            h = (int) ((float) maxH / maxW * w);
        }

        int[] size = new int[2];

        // If either side exceeds its maximum the full maximum pair is used, and if either falls
        // below its minimum the minimum pair is used, so the ratio changes to 9:16.
        if (h > maxH || w > maxW) {
            size[0] = maxW;
            size[1] = maxH;
        } else if (h < LOCAL_VIDEO_MIN_HEIGHT || w < LOCAL_VIDEO_MIN_WIDTH) {
            size[0] = LOCAL_VIDEO_MIN_WIDTH;
            size[1] = LOCAL_VIDEO_MIN_HEIGHT;
        } else {
            size[0] = w;
            size[1] = h;
        }

        return size;
    }

    /**
     * No-op for audio calls. bigToSmall plays the zoom-out animation and then calls this again
     * with false.
     */
    private void updateLocalVideoSize(boolean bigToSmall) {
        if (!mCallObj.isVideo()) return;

        if (bigToSmall) {
            mLlLocalVideo.setClipToOutline(true);

            CustomAnim.start(mRlLocalVideoFlipHolder, R.anim.cam_zoom_out, new CustomAnim.OnCustomAnimListener() {
                @Override
                public void onCustomAnim(String type, View view) {
                    if (type.equals("end")) {
                        updateLocalVideoSize(false);

                        mLlLocalVideo.setClipToOutline(true);
                    }
                }
            });

            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRlLocalVideoFlipHolder.getLayoutParams();

        // While Connected the preview takes the computed small size, leaving it unchanged if
        // layout has not happened yet. In every other state it fills the holder.
        if (mCallObj.state == AppCommon.CallStatus.Connected) {
            int[] xy = getLocalVideoSize();
            if (xy == null) return;

            params.width = xy[0];
            params.height = xy[1];
        } else {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        mRlLocalVideoFlipHolder.setLayoutParams(params);
        // Keeps the flip button drawn over the resized preview.
        mLlFlipCamera.bringToFront();
    }

    /**
     * Applies the preview's visibility. For an active call it then sets the bottom margin from the
     * stored corner and whether the extra options show, so the preview clears the options row.
     */
    private void showHideLocalVideo() {
        if (mLlLocalVideo == null || !mCallObj.isVideo()) return;

        mLlLocalVideo.setVisibility(mIsLocalVideoVisible ? View.VISIBLE : View.INVISIBLE);

        if (!mCallObj.isActive()) return;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRlLocalVideoFlipHolder.getLayoutParams();

        // Before any drag the tags are unset and read as false, so the bottom-corner branch
        // applies.
        boolean posLeft = MyUtils.getBoolean(mRlLocalVideoFlipHolder.getTag(R.id.callvfLlLocalVideoHolder), false);
        boolean posTop = MyUtils.getBoolean(mRlLocalVideoFlipHolder.getTag(R.id.callvfRlLocalVideoFlipHolder), false);

        if (posTop) {
            // A top corner with the options shown uses a negative bottom margin of 35 dp. Top-left
            // uses 85 dp on phones and 110 dp on LARGE or XLARGE screens.
            if (mIsExtraOptionVisible) {
                int margin = ScreenInfo.getDPIvalue(35);
                if (posLeft && (ScreenInfo.LARGE || ScreenInfo.XLARGE)) {
                    margin = ScreenInfo.getDPIvalue(85);
                    margin += ScreenInfo.getDPIvalue(25);
                } else if (posLeft) {
                    margin = ScreenInfo.getDPIvalue(85);
                }
                params.bottomMargin = -margin;
            } else {
                params.bottomMargin = 0;
            }
        } else {
            int margin = 0;
            // A bottom corner with the options shown is raised by three hangup icon heights plus
            // 10 dp on NORMAL screens or 30 dp on others. For example, a 60 px icon at 3x density
            // on a NORMAL screen gives 180 + 30 = 210 px.
            if (mIsExtraOptionVisible) {
                margin = (int) (MainActivity.getThis().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3);
                margin += ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 10 : 30);
            }
            params.bottomMargin = margin;
        }

        mRlLocalVideoFlipHolder.setLayoutParams(params);
    }

    /**
     * Static, so it can be read without the instance.
     */
    static public String getSessionId() {
        return mSessionId;
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // MOCA_ACCEPT_CALL_PERMISSION is the request code used by accept() and
        // MOCA_ADD_VIDEO_PERMISSION the one used for adding video. Other codes are not for this view.
        if (!(requestCode == AppPermission.MOCA_ACCEPT_CALL_PERMISSION || requestCode == AppPermission.MOCA_ADD_VIDEO_PERMISSION)) return;

        // Any denied permission rejects a still-incoming call and stops.
        for (int i : grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                if (mCallObj != null && mCallObj.state == AppCommon.CallStatus.Incoming) {
                    hangup("reject");
                }
                return;
            }
        }

        // Once granted, accept is retried through performClick, which goes through the same click
        // path, as long as RECORD_AUDIO is held. For the add-video code, clickOnAddDropVideo runs
        // again once CAMERA is held.
        if (requestCode == AppPermission.MOCA_ACCEPT_CALL_PERMISSION) {
            if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                mIvAccept.performClick();
            }
        } else {
            if (AppPermission.has(AppPermissionType.CAMERA, false)) {
                clickOnAddDropVideo();
            }
        }
    }

    /**
     * With no calls the proximity handling is torn down. Otherwise only an active audio call
     * reacts: near readings hold the wake lock and far readings release it.
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;

        if (AppDataManager.getInstance().getCallIds().size() == 0) {
            setDefaultIfProximityOff();
            return;
        }
        AppCommon.CallObj callObj = AppDataManager.getInstance().getActiveCallObj();
        if (callObj == null || callObj.type != AppCommon.CallType.Audio) return;

        if (event.values[0] >= -SENSOR_SENSITIVITY && event.values[0] <= SENSOR_SENSITIVITY) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Safe to call before the view exists; it does nothing then.
     */
    public void setKeepScreenOn(boolean val) {
        if (mRlRootView != null) {
            mRlRootView.setKeepScreenOn(val);
        }
    }

    /**
     * Debounces zoom sends. For example, pinch events 100 ms apart produce one send, 500 ms after
     * the last of them.
     */
    private void postFeccZoomInOut() {
        mHandler.removeCallbacks(mDelayFeccSend);
        mHandler.postDelayed(mDelayFeccSend, 500);
    }

    /**
     * Gated by isOnClickAllowed("mute"). A held call leaves the status null, so nothing happens
     * and no toast appears. Groups use conference self mute and unmute, and the flag flips only on
     * OK.
     */
    private void clickOnMute() {
        if (!mCallObj.isOnClickAllowed("mute")) return;

        MOCA_STATUS_CODE status = null;

        if (!mCallObj.isHold) {
            if (mCallObj.isGroup) {
                if (!mCallObj.isMute) {
                    status = Moca.instance().conferenceSelfMute(mCallObj.callId);
                } else {
                    status = Moca.instance().conferenceSelfUnmute(mCallObj.callId);
                }
            } else {
                if (!mCallObj.isMute) {
                    status = Moca.instance().callMute(mCallObj.callId);
                } else {
                    status = Moca.instance().callUnmute(mCallObj.callId);
                }
            }
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mCallObj.isMute = !mCallObj.isMute;
        } else {
            if (status != null) {
                ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
        }
    }

    /**
     * Same pattern as mute but with no click gate: a held call does nothing, and isSpeaker flips
     * only when the route change returns OK.
     */
    private void clickOnSpeaker() {
        MOCA_STATUS_CODE status = null;

        if (!mCallObj.isHold) {
            status = MocaBridge.setSpeakerphoneOn(!mCallObj.isSpeaker);
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mCallObj.isSpeaker = !mCallObj.isSpeaker;
        } else {
            if (status != null) {
                ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
        }
    }

    private void clickOnHold() {
        if (!mCallObj.isOnClickAllowed("hold")) return;

        // Taking a call off hold is refused while another audio or video call is active.
        if (mCallObj.isHold && AppDataManager.getInstance().isActiveAnotherAVCall(mCallObj.callId)) {
            ToastMgr.add(Lang.getText("", "Another call is active"), mFragmentType.ordinal());
            return;
        }

        MOCA_STATUS_CODE status = null;
        if (mCallObj.isGroup) {
            status = !mCallObj.isHold ? Moca.instance().conferenceHold(mCallObj.callId) : Moca.instance().conferenceUnHold(mCallObj.callId);
        } else {
            status = !mCallObj.isHold ? Moca.instance().callHold(mCallObj.callId) : Moca.instance().callUnhold(mCallObj.callId);
        }

        // On OK the flag is flipped and the icon and text are redrawn. A video call coming off
        // hold resets fecc. Video hides the controls, while audio shows its options again.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mCallObj.isHold = !mCallObj.isHold;
            setVisibleHold();
            updateCallStateText();

            if (!mCallObj.isHold && mCallObj.isVideo()) {
                Moca.instance().feccReset(mCallObj.callId, false);
            }

            if (mCallObj.isVideo()) {
                mHandler.removeCallbacks(mDelayHideInfo);
                setAutoHide(true);
            } else {
                mCallViewExtraOptions.show(true, mCallObj);
            }

            // Set only when the screen opened on a held video call. Resuming then runs
            // updateView("active"), which plays the preview shrink animation. The flag is cleared
            // right after.
            if (mAdhocResumeOnHold && !mCallObj.isHold) {
                updateView("active");
            }

            setAdhocResumeOnHold(false, true);

            // Starting hold hides a visible flip button at once through the hide Runnable.
            if (mCallObj.isHold && mLlFlipCamera.getVisibility() == View.VISIBLE) {
                mHandler.post(mDelayHideFlipCamera);
            }
        } else {
            ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
        }
    }

    /**
     * Gated by isOnClickAllowed("pause") and skipped while held. Groups use conference pause and
     * resume, and one-to-one calls use pause and resume. Resuming resets fecc.
     */
    private void clickOnVideoPause() {
        if (!mCallObj.isOnClickAllowed("pause")) return;

        MOCA_STATUS_CODE status = null;

        if (!mCallObj.isHold) {
            if (mCallObj.isGroup) {
                if (mCallObj.isPause) {
                    status = Moca.instance().conferenceResumeVideo(mCallObj.callId);
                } else {
                    status = Moca.instance().conferencePauseVideo(mCallObj.callId);
                }
            } else {
                if (mCallObj.isPause) {
                    status = Moca.instance().resume(mCallObj.callId);
                } else {
                    status = Moca.instance().pause(mCallObj.callId);
                }
            }
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mCallObj.isPause = !mCallObj.isPause;

            if (!mCallObj.isPause) {
                Moca.instance().feccReset(mCallObj.callId, false);
            }
        } else {
            if (status != null) {
                ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
        }
    }

    /**
     * Only for active video calls. The button can show only while the preview is visible and the
     * call is neither paused nor held, and once shown it hides itself after 5 s.
     */
    private void setFlipCameraVisible(String reason, boolean makeVisible) {
        if (mCallObj == null) return;

        if (!mCallObj.isVideo() || !mCallObj.isActive()) return;

        mHandler.removeCallbacks(mDelayHideFlipCamera);
        if (mIsLocalVideoVisible && !mCallObj.isPause && !mCallObj.isHold) {
            mLlFlipCamera.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
            mLlFlipCamera.setEnabled(makeVisible);

        } else {
            mLlFlipCamera.setVisibility(View.GONE);
        }

        mIsFlipCameraVisible = (mLlFlipCamera.getVisibility() == View.VISIBLE);

        if (mIsFlipCameraVisible) {
            mHandler.postDelayed(mDelayHideFlipCamera, 5000);
        }
    }

    /**
     * Optionally sends the current zoom again after the debounce, then puts the slider back at 0
     * without a send, because fromUser is false.
     */
    public void setFeccReset(boolean sendRequest) {
        if (mCallObj == null) return;

        if (sendRequest) {
            postFeccZoomInOut();
        }

        mSbZoomCtrl.setProgress(0);
    }

    /**
     * A one-to-one call with a local zoom other than 1.0 resets fecc first. The button is then
     * disabled for 4 s so repeated taps cannot start overlapping flips.
     */
    private void clickOnFlipCamera() {
        if (!mCallObj.isOnClickAllowed("flip")) return;

        if (!mCallObj.isGroup) {
            if (mCallObj.feccLocalScaleFactor != 1.0f) {
                Moca.instance().feccReset(mCallObj.callId, true);
                mCallObj.addFeccLocalScaleFactor(1.0f);
            }
        }

        setFlipCamDisabled(4000);

        if (Moca.instance().flipCamera(mCallObj.callId) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
        }
    }

    /**
     * Any pending enable is cancelled first. A delay of 0 or less leaves the button disabled until
     * something enables it.
     */
    private void setFlipCamDisabled(long delay) {
        mHandler.removeCallbacks(mDelayEnabledFlipCam);

        if (mCallObj == null || !mCallObj.isVideo()) return;

        mLlFlipCamera.setEnabled(false);

        if (delay > 0) {
            mHandler.postDelayed(mDelayEnabledFlipCam, delay);
        }
    }

    /**
     * Drops video from a video call and adds it to an audio call. Adding without CAMERA requests
     * it and returns, and the grant comes back through onRequestPermissionResult. A one-to-one add
     * is refused while the remote side holds.
     */
    private void clickOnAddDropVideo() {
        if (!mCallObj.isOnClickAllowed("adddropvideo")) return;

        MOCA_STATUS_CODE status = null;
        if (mCallObj.isGroup) {
            if (mCallObj.isVideo()) {
                status = Moca.instance().conferenceDropVideo(mCallObj.callId);
            } else {
                if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
                    AppPermission.requestPermission(AppPermission.MOCA_ADD_VIDEO_PERMISSION, AppPermissionType.CAMERA);
                    return;
                }

                status = Moca.instance().conferenceAddVideo(mCallObj.callId, "both");
            }
        } else {
            if (mCallObj.isVideo()) {
                status = Moca.instance().callRemoveVideo(mCallObj.callId);
            } else {
                if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
                    AppPermission.requestPermission(AppPermission.MOCA_ADD_VIDEO_PERMISSION, AppPermissionType.CAMERA);
                    return;
                }

                if (mCallObj.isRemoteHold) {
                    ToastMgr.add(Lang.getText("", "Unable to process due to remote party hold"), mFragmentType.ordinal());
                    return;
                }

                status = Moca.instance().callAddVideo(mCallObj.callId);
            }
        }

        // On OK, fecc is reset if the call object reports video, and group calls redraw at once.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            if (mCallObj.isVideo()) {
                Moca.instance().feccReset(mCallObj.callId, false);
            }

            if (mCallObj.isGroup) {
                updateView();
            }
        } else {
            ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
        }
    }

    /**
     * Skipped while held or while a headset is plugged in (count above 0). Video forces the
     * speaker on. Audio restores preSpeakerState and then clears it to false. An OK status redraws
     * the options.
     */
    private void setSpeaker() {
        MOCA_STATUS_CODE status = null;

        if (mCallObj.isHold || MocaBridge.mHeadsetPlugged > 0) {
            return;
        }

        if (mCallObj.isVideo()) {
            status = MocaBridge.setSpeakerphoneOn(true);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                mCallObj.isSpeaker = true;
            }
        } else {
            status = MocaBridge.setSpeakerphoneOn(mCallObj.preSpeakerState);
            if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                mCallObj.isSpeaker = mCallObj.preSpeakerState;
                mCallObj.preSpeakerState = false;
            }
        }

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            showExtraOptions(true);
        } else {
            if (status != null) {
                ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
        }
    }

    /**
     * Opens the contact picker for a group call of the matching media type, passing the contact's
     * group id and the call id.
     */
    private void clickOnAddParty() {
        ContactsPickerRecyclerviewFragment.Type type;
        if (mCallObj.isVideo()) {
            type = ContactsPickerRecyclerviewFragment.Type.GroupVideoCall;
        } else {
            type = ContactsPickerRecyclerviewFragment.Type.GroupAudioCall;
        }

        ContactsPickerRecyclerviewFragment.move(type, mContact.gid, mCallObj.callId, "add participant", "");
    }

    /**
     * Gated by isOnClickAllowed("accept"). Video needs CAMERA and RECORD_AUDIO and audio needs
     * RECORD_AUDIO. A missing permission is requested under the accept code and the method stops.
     */
    private void accept() {
        if (!mCallObj.isOnClickAllowed("accept")) return;

        if (mCallObj.isVideo()) {
            boolean allow = true;
            if (!AppPermission.has(AppPermissionType.CAMERA, false) || !AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                allow = false;
            }

            if (!allow) {
                AppPermission.requestPermission(AppPermission.MOCA_ACCEPT_CALL_PERMISSION, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
                return;
            }
        } else {
            if (!AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                AppPermission.requestPermission(AppPermission.MOCA_ACCEPT_CALL_PERMISSION, AppPermissionType.RECORD_AUDIO);
                return;
            }
        }

        MOCA_STATUS_CODE status = null;
        if (mCallObj.isGroup) {
            // Groups join the conference with the call's video flag, and one-to-one calls accept.
            status = Moca.instance().conferenceJoin(mCallObj.callId, mCallObj.isVideo());
        } else {
            status = Moca.instance().callAccept(mCallObj.callId);
        }

        // The call notification is cleared whatever the status.
        MainActivity.getThis().clearNotificationById(MainActivity.getNotificationId(mCallObj.phoneNumber, mCallObj.getTypeName(), mCallObj.gid));

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // On OK the state is set to Connecting before any engine event, so the screen redraws
            // at once.
            mCallObj.state = AppCommon.CallStatus.Connecting;
            updateView();
            OnBriveRaListener.getThis().fcmDeadCallEnd();
        } else {
            ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
        }
    }

    /**
     * A 750 ms debounce. Blocked clicks do not move the timestamp, so the window counts from the
     * last accepted click. For example, clicks at 0, 500 and 800 ms: 500 is blocked and 800
     * passes.
     */
    private boolean isBlocked() {
        long diff = System.currentTimeMillis() - mOnClickAt;
        if (diff < 750) {
            return true;
        }

        mOnClickAt = System.currentTimeMillis();
        return false;
    }

    /**
     * Public entry point that acts only when callId matches the call shown, and reports whether it
     * did.
     */
    public boolean hangup(String callId, String type) {
        if (mCallObj != null && mCallObj.callId.equals(callId)) {
            hangup(type);
            return true;
        }
        return false;
    }

    /**
     * Debounced and ignored without a call. The controls are hidden, and a connected video call
     * has its listener detached before the engine is asked to end.
     */
    private void hangup(String type) {
        if (isBlocked()) return;
        if (mCallObj == null) return;

        setAutoHide(true);

        if (mCallObj.isVideo() && mCallObj.state == AppCommon.CallStatus.Connected) {
            setVideoListener("hangup", false);
        }

        MOCA_STATUS_CODE status = null;
        if (mCallObj.isGroup) {
            // Any type starting with "reject", such as "rejectreplybyim", rejects the call. A
            // scheduled group where the user can invite gets the leave/end dialog instead of an
            // immediate end.
            if (type.startsWith("reject")) {
                status = Moca.instance().conferenceReject(mCallObj.callId);
            } else {
                if (mCallObj.isScheduled && mCallObj.canMake("invite")) {
                    showConfirmationEnd(type);
                    return;
                } else {
                    status = Moca.instance().conferenceEnd(mCallObj.callId);
                }
            }
        } else {
            if (type.startsWith("reject")) {
                status = Moca.instance().callReject(mCallObj.callId);
            } else {
                status = Moca.instance().callEnd(mCallObj.callId);
            }
        }

        endUi(type, status);
    }

    /**
     * Notifications are cleared for every status. Only an OK status runs the end steps, and any
     * other non-null status shows a toast.
     */
    private void endUi(final String type, MOCA_STATUS_CODE status) {
        MainActivity.getThis().dismissNotification("ss", mCallObj.callId, null);
        MainActivity.getThis().clearNotificationById(MainActivity.getNotificationId(mCallObj.phoneNumber, mCallObj.getTypeName(), mCallObj.gid));

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // Removes the call's tone, resets the speaker setting, records the end type, logs
            // one-to-one calls and marks the state End before redrawing.
            ToneManager.getInstance().remove(mCallObj.sessionId, "audio");
            MainActivity.getThis().setSpeakerSetting("reset");
            mCallObj.endType = type;

            if (!mCallObj.isGroup) {
                AppDataManager.getInstance().saveCallLog(mCallObj);
            }

            mCallObj.state = AppCommon.CallStatus.End;
            setTimer(false);
            updateView();

            AppDataManager.getInstance().checkScreenLock();

            // Counted before the delayed removal, so a size of 1 means this call is the last one
            // and busy-on-connect is turned off.
            if (AppDataManager.getInstance().getCallIds().size() == 1) {
                MocaBridge.setBusyOnCallConnect(false);
            }

            // After 250 ms the call object is removed. Proximity is released if no other audio or
            // video call remains. Then a reply-by-IM end opens the chat, and any other end goes
            // back.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCallObj == null) return;

                    mCallObj.state = AppCommon.CallStatus.None;
                    AppDataManager.getInstance().removeCallObj(mCallObj.sessionId);

                    if (!AppDataManager.getInstance().isThereActiveAVCall()) {
                        setDefaultIfProximityOff();
                    }

                    if (type.contains("replybyim")) {
                        MainActivity.getThis().doMcChat(mContact.phoneNumber);
                    } else {
                        MainActivity.getThis().onBackPressed();
                    }
                }
            }, 250);
        } else {
            if (status != null) {
                ToastMgr.add(Lang.getText("T90", "Unable to process."), mFragmentType.ordinal());
            }
        }
    }

    /**
     * Only one dialog at a time. The positive button leaves the meeting, the negative one ends it
     * for everyone, and neutral cancels. Both end buttons pass their status to endUi.
     */
    private void showConfirmationEnd(final String type) {
        if (mEndConfAlertDialog != null && mEndConfAlertDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = null;
        if (CustomTheme.isDarkTheme()) {
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), android.R.style.Theme_DeviceDefault_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }

        alertDialogBuilder.setMessage(Lang.getText("D196", "End Meeting?"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D198", "Leave Meeting"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                MOCA_STATUS_CODE status = Moca.instance().conferenceLeave(mCallObj.callId);
                endUi(type, status);
            }
        });

        alertDialogBuilder.setNegativeButton(Lang.getText("D197", "End All"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                MOCA_STATUS_CODE status = Moca.instance().conferenceEnd(mCallObj.callId);
                endUi(type, status);
            }
        });

        alertDialogBuilder.setNeutralButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();
            }
        });

        // Cancelling keeps the call, so the video listener detached by hangup is attached again.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCallObj != null && mCallObj.isVideo() && mCallObj.state == AppCommon.CallStatus.Connected) {
                    setVideoListener("cancelend", true);
                }
            }
        });

        mEndConfAlertDialog = alertDialogBuilder.create();
        // Back or an outside tap cancels, which re-attaches the video listener. Every dismissal,
        // whichever button caused it, shows the extra options again.
        mEndConfAlertDialog.setCancelable(true);

        mEndConfAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showExtraOptions(true);
            }
        });

        mEndConfAlertDialog.show();
        // The background is applied after show(), once the dialog's window has been set up.
        CustomTheme.getInstance().setDialogBackground(mEndConfAlertDialog.getWindow());
    }

    /**
     * Dismisses the dialog if it is showing and drops the reference, so the next confirmation
     * builds a new one.
     */
    private void dismissEndConfDialog() {
        if (mEndConfAlertDialog != null) {
            if (mEndConfAlertDialog.isShowing()) {
                mEndConfAlertDialog.dismiss();
            }
            mEndConfAlertDialog = null;
        }
    }

    /**
     * Builds the quick-reply menu afresh each time. Items "1" to "4" send their title as the
     * message, and "5" opens the free-text dialog. The width is 425 dp on XLARGE screens and 310
     * dp otherwise.
     */
    private void showCustomReplyByImUserMenu() {
        mMenuItems.clear();

        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("1", -1, Lang.getText("D178", "Can't talk now. What's up?")));
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("2", -1, Lang.getText("D179", "I'll call you right back.")));
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("3", -1, Lang.getText("D180", "I'll call you later.")));
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("4", -1, Lang.getText("D181", "Can't talk now. Call me later?")));
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("5", -1, Lang.getText("D182", "Custom message...")));

        mCustomUserMenu = new CustomPopupMenu(getActivity(), ID_LOCAL_VIDEO, null, null);
        mCustomUserMenu.setItems(mMenuItems,
            new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
                @Override
                public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item) {
                    if (selected) {
                        if (!item.id.equals("5")) {
                            String msg = item.title;
                            sendReplyIm(msg);
                        } else {
                            showCustomMessage();
                        }
                    }
                }
            });

        if (ScreenInfo.XLARGE) {
            mCustomUserMenu.setWidth(ScreenInfo.getDPIvalue(425));
        } else {
            mCustomUserMenu.setWidth(ScreenInfo.getDPIvalue(310));
        }

        mCustomUserMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));

        mCustomUserMenu.setOutsideTouchable(true);
        mCustomUserMenu.showAsDialog();
    }

    private void dismissCustomUserMenu() {
        if (mCustomUserMenu != null) {
            mCustomUserMenu.dismiss();
            mCustomUserMenu = null;
        }
    }

    /**
     * Free-text reply dialog. An empty message shows only a toast and sends nothing, and a
     * non-empty one goes to sendReplyIm.
     */
    private void showCustomMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.getThis());
        alert.setTitle("Custom message");

        LayoutInflater inflater = MainActivity.getThis().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.custom_message, null);

        final EditText editText = (EditText) dialoglayout.findViewById(R.id.cmEtInputText);
        editText.setHint(Lang.getText("", "Custom message"));

        alert.setView(dialoglayout);

        alert.setNegativeButton(Lang.getText("", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.setPositiveButton(Lang.getText("", "Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String msg = editText.getText().toString();
                if (TextUtils.isEmpty(msg)) {
                    ToastMgr.add("Message cannot be empty", mFragmentType.ordinal());
                    return;
                }

                sendReplyIm(msg);

                dialog.dismiss();
            }
        });

        mCustomMsgDialog = alert.create();
        mCustomMsgDialog.show();
        CustomTheme.getInstance().setDialogBackground(mCustomMsgDialog.getWindow());
    }

    private void dismissCustomMsgDialog() {
        if (mCustomMsgDialog != null && mCustomMsgDialog.isShowing()) {
            mCustomMsgDialog.dismiss();
        }
    }

    /**
     * refId is filled by sendIM and becomes the chat message id. The message is stored as Sending,
     * with the group's number for groups or the contact's info otherwise. The call is then
     * rejected as "rejectreplybyim", so endUi opens the chat afterwards.
     */
    private void sendReplyIm(String msg) {
        StringBuffer refId = new StringBuffer();

        MOCA_STATUS_CODE status = Moca.instance().sendIM(msg, mCallObj.phoneNumber, null, refId);
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();

            if (mCallObj.isGroup) {
                chatMsg.phoneNumber = mCallObj.phoneNumber;
            } else {
                chatMsg.setReqContactInfo(mContact);
            }
            chatMsg.id = refId.toString();
            chatMsg.msg = msg;
            chatMsg.msgAt = System.currentTimeMillis();
            chatMsg.type = AppCommon.ChatType.Msg;
            chatMsg.status = AppCommon.ChatStatus.Sending;
            AppDataManager.getInstance().addChatMsg(chatMsg, false);

            hangup("rejectreplybyim");
        } else {
            ToastMgr.add(Lang.getText("W111", "Unable to send im"), mFragmentType.ordinal());
        }
    }

    public void updateReconnectInfo() {
        // "Trying to reconnect" wins over "Reconnecting". The pause notice is shown only on video
        // calls. The spotlight is hidden only while reconnecting.
        if (mCallObj.tryingToReconnecting) {
            mTvVideoPauseNotify.setText(Lang.getText("", "Trying to reconnect..."));
            updateMediaQuality(true, mCallObj.audioQty);
            updateMediaQuality(false, mCallObj.videoQty);
            setCallStateText("Trying to reconnect..", false);
            mTvVideoPauseNotify.setVisibility(mCallObj.isVideo() ? View.VISIBLE : View.GONE);
        } else if (mCallObj.reconnecting) {
            mTvVideoPauseNotify.setText(Lang.getText("", "Reconnecting..."));
            setCallStateText(Lang.getText("", "Reconnecting..."), false);
            mTvVideoPauseNotify.setVisibility(mCallObj.isVideo() ? View.VISIBLE : View.GONE);
        } else if (!mCallObj.videoPausedViaQtyBarInfo) {
            mTvVideoPauseNotify.setVisibility(View.GONE);
        }
        if (mCallObj.tryingToReconnecting || mCallObj.reconnecting) {
            mRlSpotlight.setVisibility(View.GONE);
        }
    }

    /**
     * A null quality or either reconnect flag greys both bars. Otherwise the poor-network notice
     * follows videoPausedViaQtyBarInfo on video calls, and only the bar matching the call type is
     * updated.
     */
    public void updateMediaQuality(boolean isAudio, String quality) {
        int resId = R.drawable.bar_disabled;

        if (quality == null || mCallObj.tryingToReconnecting || mCallObj.reconnecting) {
            mIvMediaQtyAudio.setImageResource(resId);
            mIvMediaQtyVideo.setImageResource(resId);
            return;
        }

        if (mCallObj.isVideo() && mCallObj.videoPausedViaQtyBarInfo) {
            mTvVideoPauseNotify.setText(Lang.getText("", "Video paused due to poor network.."));
            mTvVideoPauseNotify.setVisibility(View.VISIBLE);
        } else {
            mTvVideoPauseNotify.setVisibility(View.GONE);
        }

        // Video calls ignore audio updates and audio calls ignore video updates, so only one bar
        // ever changes.
        if (mCallObj.isVideo()) {
            if (isAudio) return;
        } else {
            if (!isAudio) return;
        }

        int idx = -1;
        // Each known code maps to an index and then to a drawable. "videoresume" shares the
        // drawable of "gm", and "disabled" and "videopause" share the grey bar. "nd" and unknown
        // codes reach the default case and leave the bar unchanged.
        switch (quality) {
            case "rl":
                idx = 0;
                break;
            case "rm":
                idx = 1;
                break;
            case "rh":
                idx = 2;
                break;
            case "gl":
                idx = 3;
                break;
            case "gm":
                idx = 4;
                break;
            case "gh":
                idx = 5;
                break;
            case "yl":
                idx = 6;
                break;
            case "ym":
                idx = 7;
                break;
            case "yh":
                idx = 8;
                break;
            case "lowresl":
                idx = 9;
                break;
            case "lowresm":
                idx = 10;
                break;
            case "lowresh":
                idx = 11;
                break;
            case "disabled":
                idx = 12;
                break;
            case "videopause":
                idx = 13;
                break;
            case "videoresume":
                idx = 14;
                break;
            case "nd":
                idx = 15;
                break;
        }

        switch (idx) {
            case 0:
                resId = R.drawable.bar_rl;
                break;
            case 1:
                resId = R.drawable.bar_rm;
                break;
            case 2:
                resId = R.drawable.bar_rh;
                break;
            case 3:
                resId = R.drawable.bar_gl;
                break;
            case 4:
            case 14:
                resId = R.drawable.bar_gm;
                break;
            case 5:
                resId = R.drawable.bar_gh;
                break;
            case 6:
                resId = R.drawable.bar_yl;
                break;
            case 7:
                resId = R.drawable.bar_ym;
                break;
            case 8:
                resId = R.drawable.bar_yh;
                break;
            case 9:
                resId = R.drawable.bar_ol;
                break;
            case 10:
                resId = R.drawable.bar_om;
                break;
            case 11:
                resId = R.drawable.bar_oh;
                break;
            case 12:
            case 13:
                resId = R.drawable.bar_disabled;
                break;
            default:
                return;
        }

        if (isAudio) {
            mIvMediaQtyAudio.setImageResource(resId);
        } else {
            mIvMediaQtyVideo.setImageResource(resId);
        }
    }

    /**
     * On video calls an unchanged visibility returns at once. Only an active call may show the
     * options. The options object is created on first show and bound to mLlExtraOptions, and
     * onCreateView resets it so a new view gets a new binding.
     */
    private void showExtraOptions(boolean visible) {
        if (mCallObj == null) return;

        if (mIsExtraOptionVisible == visible && mCallObj.isVideo()) {
            return;
        }

        if (visible && !mCallObj.isActive()) {
            visible = false;
        }

        mIsExtraOptionVisible = visible;

        if (visible && mCallViewExtraOptions == null) {
            mCallViewExtraOptions = new CallViewExtraOptions(getActivity(), new CallViewExtraOptions.OnCallViewExtraOptionsListener() {
                @Override
                public void onCallViewExtraOption(CustomPopupMenu.CustomPopupMenuItem item) {
                    // Titles are lowercased with spaces removed before matching. For example, "Add
                    // Party" becomes "addparty" and "More Options" becomes "moreoptions".
                    String title = item.title.toLowerCase().replace(" ", "");

                    switch (title) {
                        case "mute":
                            if (mCallObj.isGroup && mCallObj.isScheduled) {
                                AppCommon.ConfPartyInfo info = mCallObj.getConfSelfParty();

                                // In a scheduled group where the user cannot invite and the host
                                // has muted them, a toast explains and no unmute is tried.
                                if (!mCallObj.canMake("invite") && info != null) {
                                    if (info.hostMuted) {
                                        ToastMgr.add(Lang.getText("", "You have been muted by Host"));
                                        return;
                                    }
                                }
                            }
                            clickOnMute();
                            break;
                        case "hold":
                            clickOnHold();
                            break;
                        case "speaker":
                            clickOnSpeaker();
                            break;
                        case "addparty":
                            if (!mCallObj.isOnClickAllowed("addparty")) return;

                            if (mCallObj.isGroup) {
                                if (mCallObj.canMake("addparty")) {
                                    clickOnAddParty();
                                }
                            } else {
                                ContactsPickerRecyclerviewFragment.Type type = null;
                                if (mCallObj.isVideo()) {
                                    type = ContactsPickerRecyclerviewFragment.Type.GroupVideoCall;
                                } else {
                                    type = ContactsPickerRecyclerviewFragment.Type.GroupAudioCall;
                                }

                                ContactsPickerRecyclerviewFragment.move(type, "", mCallObj.sessionId, "add participant", "");
                            }
                            break;
                        case "video":
                            clickOnAddDropVideo();
                            break;
                        case "pause":
                            clickOnVideoPause();
                            break;
                        case "hang":
                            hangup("end");
                            break;
                        case "moreoptions":
                            showMorePopupMenu(true);
                            break;
                    }

                    // After the action, audio calls other than hang show the options again. Video
                    // calls and hang cancel auto-hide and hide the controls.
                    if (!mCallObj.isVideo() && !title.equals("hang")) {
                        if (!mCallObj.isVideo()) {
                            mCallViewExtraOptions.show(true, mCallObj);
                        }
                    } else {
                        mHandler.removeCallbacks(mDelayHideInfo);
                        setAutoHide(true);
                    }
                }
            });
            mCallViewExtraOptions.init(mLlExtraOptions);
        }
        if (mCallViewExtraOptions != null) {
            mCallViewExtraOptions.show(visible, mCallObj);
        }
        mLlExtraOptions.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        // For an active group call with a speaker, the spotlight is lifted over the options by
        // three icon heights plus 25 or 75 dp on video, or by -50 or -5 dp on audio, depending on
        // whether the screen is NORMAL.
        if (mCallObj.isGroup && mCallObj.isActive() && !TextUtils.isEmpty(mCallObj.getActiveSpeaker())) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRlSpotlight.getLayoutParams();
            if (visible) {
                int margin = 0;
                if (mIsExtraOptionVisible) {
                    margin = (int) (MainActivity.getThis().getResources().getDimension(R.dimen.call_view_footer_hangup_icon_size) * 3);
                    margin += mCallObj.isVideo() ? ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 25 : 75) : ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? -50 : -5);
                }
                params.bottomMargin = margin;
            } else {
                params.bottomMargin = 0;
            }
            mRlSpotlight.setLayoutParams(params);
        }

        // Recomputes the preview margin, because it depends on whether the options show.
        if (mIsLocalVideoVisible) {
            showHideLocalVideo();
        }

        // While the options show, the hangup button is hidden because the options carry their own
        // hang item. Otherwise it shows only while calling, ringing or connecting.
        if (mIsExtraOptionVisible) {
            mIvHangup.setVisibility(View.GONE);
        } else {
            if (mCallObj.state == AppCommon.CallStatus.Calling || mCallObj.state == AppCommon.CallStatus.Ringing || mCallObj.state == AppCommon.CallStatus.Connecting) {
                mIvHangup.setVisibility(View.VISIBLE);
            } else {
                mIvHangup.setVisibility(View.GONE);
            }
        }

        boolean showRemoteZoom = false;
        boolean showZoomCtrl = false;
        // The zoom button is shown only for an active one-to-one video call with the options
        // visible. showZoomCtrl stays false, so the slider stays hidden. When the button is not
        // shown, its current visibility is left untouched here.
        if (mIsExtraOptionVisible && mCallObj.isVideo() && mCallObj.isActive()) {
            showRemoteZoom = !mCallObj.isGroup;

            mLlExtraOptionBg.setVisibility(View.VISIBLE);
            mLlExtraOptionBg.setBackgroundColor(Color.parseColor("#05000000"));
        } else {
            mLlExtraOptionBg.setVisibility(View.GONE);
        }

        if (showRemoteZoom) {
            setVisibleZoomCtrl(showRemoteZoom, showZoomCtrl);
        }
    }

    /**
     * Any open menu is always closed first, and false stops there. A held call gets only "Remove
     * hold". Otherwise video and audio calls get their own base items plus the extras from
     * prepareCallViewMoreMenu.
     */
    final void showMorePopupMenu(boolean show) {
        if (mCallMorePopupMenu != null) {
            mCallMorePopupMenu.dismiss();
            mCallMorePopupMenu = null;
        }
        if (!show) return;

        mCallMorePopupMenuItems.clear();

        if (mCallObj.isHold) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("hold", -1, Lang.getText("", "Remove hold")));
        } else {
            if (mCallObj.isVideo()) {
                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("addvideo", -1, Lang.getText("", "Drop video")));

                // This branch runs only when the call is not held, so the label resolves to
                // "Hold".
                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("hold", -1, mCallObj.isHold ? Lang.getText("", "Remove hold") : Lang.getText("", "Hold")));

                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("pausevideo", -1, Lang.getText("", mCallObj.isPause ? "Resume video" : "Pause video")));

                prepareCallViewMoreMenu();
            } else {
                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("addvideo", -1, Lang.getText("", "Add video")));

                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("hold", -1, mCallObj.isHold ? Lang.getText("", "Remove hold") : Lang.getText("", "Hold")));

                prepareCallViewMoreMenu();
            }
        }

        if (mCallMorePopupMenuItems.size() == 0) return;

        mCallMorePopupMenu = new CustomPopupMenu(getActivity(), -1, null, Lang.getText("V190", "More Options"));
        mCallMorePopupMenu.setItems(mCallMorePopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item) {
                // Matches on the item ids built above. Only the screen share case sets status, so
                // only it can raise the retry toast. The menu closes after any click.
                if (selected) {
                    MOCA_STATUS_CODE status = null;
                    switch (item.id) {
                        case "self mute":
                            clickOnMute();
                            break;
                        case "add participant":
                            if (!mCallObj.isOnClickAllowed("addparty")) return;

                            if (mCallObj.isGroup) {
                                if (mCallObj.canMake("addparty")) {
                                    clickOnAddParty();
                                }
                            } else {
                                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                                    ContactsPickerRecyclerviewFragment.Type type = null;
                                    if (mCallObj.isVideo()) {
                                        type = ContactsPickerRecyclerviewFragment.Type.GroupVideoCall;
                                    } else {
                                        type = ContactsPickerRecyclerviewFragment.Type.GroupAudioCall;
                                    }

                                    ContactsPickerRecyclerviewFragment.move(type, "", mCallObj.sessionId, "add participant", "");
                                } else {
                                    AppUtils.showSubscribeDialog();
                                }
                            }
                            break;
                        case "call transfer":
                            if (!mCallObj.isOnClickAllowed("transfer")) return;

                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer)) {
                                ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.CallTransfer, null, mCallObj.sessionId);
                            } else {
                                AppUtils.showSubscribeDialog();
                            }
                            break;
                        case "addvideo":
                            clickOnAddDropVideo();
                            break;
                        case "dropselfvideo":
                            clickOnAddDropVideo();
                            break;
                        case "addselfvideo":
                            clickOnAddDropVideo();
                            break;
                        case "hold":
                            clickOnHold();
                            break;
                        case "change video layout":
                            showLayoutChangePopupMenu(true);
                            break;
                        case "screen share":
                            // A share that is already connecting or connected opens its screen.
                            // Otherwise a join is requested, and the share state is marked
                            // Connecting on OK.
                            if (mCallObj.ssState == AppCommon.CallStatus.Connecting || mCallObj.ssState == AppCommon.CallStatus.Connected) {
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ScreenShare, mCallObj.sessionId);
                            } else {
                                if (!mCallObj.isOnClickAllowed("ssjoin")) return;

                                status = Moca.instance().conferenceSharingJoin(mCallObj.callId);
                                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    mCallObj.ssState = AppCommon.CallStatus.Connecting;
                                }
                            }
                            break;
                        case "end meeting":
                            hangup("end");
                            break;
                        case "active sessions":
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ActiveSessions, "activesession");
                            break;
                        case "switch device":
                            if (!mCallObj.isOnClickAllowed("switch")) return;

                            showSwitchDevicesPopupMenu(true);
                            break;
                        case "merge calls":
                            if (!mCallObj.isOnClickAllowed("merge")) return;

                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
                                // Toggles the merge request on the call before opening active
                                // sessions with a "mergecalls::" argument carrying the session id.
                                mCallObj.mergeRequest = !mCallObj.mergeRequest;
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ActiveSessions, "mergecalls::" + mCallObj.sessionId);
                            } else {
                                AppUtils.showSubscribeDialog();
                            }
                            break;
                        case "pausevideo":
                            clickOnVideoPause();
                            break;
                    }

                    if (status != null && status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                }
                showMorePopupMenu(false);
            }
        });

        mCallMorePopupMenu.setWidth(ScreenInfo.getDPIvalue(350));
        mCallMorePopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));

        mCallMorePopupMenu.setOutsideTouchable(true);
        mCallMorePopupMenu.showAsDialog();
    }

    /**
     * Appends the optional items. Self mute appears for a scheduled group muted by the host. Add
     * participant appears when allowed or on one-to-one calls, and transfer on one-to-one calls.
     * Switch device needs more than one active device, active sessions more than one call, and
     * merge more than one one-to-one audio or video call. Screen share appears for groups with
     * sharing available.
     */
    private void prepareCallViewMoreMenu() {
        if (mCallObj.isGroup && mCallObj.isScheduled) {
            AppCommon.ConfPartyInfo info = mCallObj.getConfSelfParty();

            if (info != null && info.hostMuted) {
                mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("self mute", -1, Lang.getText("", info.isMuted ? "Self unmute" : "Self mute")));
            }
        }

        if (mCallObj.canMake("addparty") || !mCallObj.isGroup) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add participant", android.R.drawable.ic_menu_add, Lang.getText("D176", "Add Participant")));
        }

        if (!mCallObj.isGroup) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("call transfer", -1, Lang.getText("", "Call Transfer")));
        }

        List<String> callIds = AppDataManager.getInstance().getCallIds();
        List<String> list = new ArrayList<>();
        for (String key : callIds) {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(key, key);
            if (callObj != null && callObj.isAv() && !callObj.isGroup) {
                list.add(key);
            }
        }

        // Switching needs another device of this account.
        if (!mCallObj.isGroup && AppDataManager.getInstance().getActiveDevices().size() > 1) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("switch device", -1, Lang.getText("D318", "Switch Device")));
        }

        if (callIds.size() > 1) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("active sessions", -1, Lang.getText("V192", "Active Sessions")));
        }

        if (list.size() > 1) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("merge calls", -1, Lang.getText("V193", "Merge Calls")));
        }

        boolean supportSS = mCallObj.isGroup;

        if (mCallObj.isGroup && mCallObj.isSharingAvailable()) {
            mCallMorePopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("screen share", -1, Lang.getText("D317", "Screen share")));
        }
    }

    /**
     * Rebuilds the device menu only if it is open, so it shows the current device list.
     */
    public void updateDevicesList() {
        if (mSwitchDevicePopupMenu != null && mSwitchDevicePopupMenu.isShowing()) {
            showSwitchDevicesPopupMenu(false);
            showSwitchDevicesPopupMenu(true);
        }
    }

    /**
     * Each item id is the device's index in the list obtained when the menu was built. The first
     * device whose name equals the user's device name is disabled and marked "[You]"; later
     * devices with the same name stay enabled.
     */
    private void showSwitchDevicesPopupMenu(boolean show) {
        if (mSwitchDevicePopupMenu != null) {
            mSwitchDevicePopupMenu.dismiss();
            mSwitchDevicePopupMenu = null;
        }
        if (!show) return;

        mSwitchDevicePopupMenuItems.clear();

        final List<MOCA_DEVICE_INFO> regDevices = AppDataManager.getInstance().getActiveDevices();

        boolean markMyDevice = true;
        for (int i = 0; i < regDevices.size(); i++) {
            CustomPopupMenu.CustomPopupMenuItem item = new CustomPopupMenu.CustomPopupMenuItem("" + i, -1, regDevices.get(i).name);

            if (markMyDevice) {
                if (item.title.equals(MainActivity.mLoginInfo.deviceName)) {
                    item.isEnabled = false;
                    item.title = String.format("%s [You]", item.title);
                    markMyDevice = false;
                }
            }
            mSwitchDevicePopupMenuItems.add(item);
        }

        mSwitchDevicePopupMenu = new CustomPopupMenu(getActivity(), -1, null, Lang.getText("D318", "Switch Device"));
        mSwitchDevicePopupMenu.setItems(mSwitchDevicePopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean selected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (selected) {
                    if (!item.isEnabled)
                        return;

                    // The id is parsed back to an index into that same list. On OK the call's
                    // extras are tagged with "tagswitchdevice". A subscription-required status
                    // opens the subscribe dialog.
                    MOCA_STATUS_CODE status = Moca.instance().switchDevice(mCallObj.callId, regDevices.get(Integer.parseInt(item.id)).id);
                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mCallObj.extras.put("tagswitchdevice", "true");
                        ToastMgr.add(Lang.getText("D318", "Switch device to '" + item.title + "'"), mFragmentType.ordinal());
                    } else {
                        if (status == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
                            AppUtils.showSubscribeDialog();
                        } else {
                            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                        }
                    }
                }
                showSwitchDevicesPopupMenu(false);
            }
        });

        mSwitchDevicePopupMenu.setWidth(ScreenInfo.getDPIvalue(350));
        mSwitchDevicePopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));

        mSwitchDevicePopupMenu.setOutsideTouchable(true);
        mSwitchDevicePopupMenu.showAsDialog();
    }

    private void toggleViewModes() {
    }

    /**
     * The prev and next buttons follow canMake. The local preview holder is hidden in the "slide"
     * and "grid" layouts, compared without case, and shown otherwise.
     */
    final void showConfVideoPrevNext(){
        mIvPrevLayout.setVisibility(mCallObj.canMake("prevlayout") ? View.VISIBLE : View.GONE);
        mIvNextLayout.setVisibility(mCallObj.canMake("nextlayout") ? View.VISIBLE : View.GONE);

        if (mCallObj.videoLayout.equalsIgnoreCase("slide") || mCallObj.videoLayout.equalsIgnoreCase("grid")) {
            mLlLocalVideoHolder.setVisibility(View.INVISIBLE);
        } else {
            mLlLocalVideoHolder.setVisibility(View.VISIBLE);
        }
    }

    private void showLayoutChangePopupMenu(boolean show) {
    }

    /**
     * Runs once per connected video call until the listener is attached again. It resets the fecc
     * zoom to 0, detaches the video listener under "pause" and cancels the zoom hide.
     */
    private void setUiPause() {
        if (mCallObj == null || mCallObj.state != AppCommon.CallStatus.Connected || !mCallObj.isVideo() || mIsUiVideoPaused) return;

        mIsUiVideoPaused = true;
        mCallObj.feccScaleFactor = 0;
        Moca.instance().feccZoomInOut(mCallObj.callId, mCallObj.feccScaleFactor);

        setVideoListener("pause", false);
        mHandler.removeCallbacks(mDelayHideZoomCtr);
    }

    @Override
    public void onResume() {
        super.onResume();

        mViewState = "onResume";

        // A connected, unheld video call resets fecc before the view is redrawn.
        if (mCallObj != null && mCallObj.state == AppCommon.CallStatus.Connected && mCallObj.isVideo() && !mCallObj.isHold) {
            Moca.instance().feccReset(mCallObj.callId, false);
        }

        updateView();
        setAdhocResumeOnHold(true, false);
    }

    /**
     * reset clears the flag. On resume it is true only for a held video call. Otherwise it is
     * cleared only when the call is no longer a held video call, so an existing true value
     * survives.
     */
    private void setAdhocResumeOnHold(boolean isOnResume, boolean reset) {
        if (reset) {
            mAdhocResumeOnHold = false;
        } else {
            if (isOnResume) {
                if (mCallObj != null && mCallObj.isVideo() && mCallObj.isHold) {
                    mAdhocResumeOnHold = true;
                } else {
                    mAdhocResumeOnHold = false;
                }
            } else {
                if (mCallObj == null || !mCallObj.isVideo() || !mCallObj.isHold) {
                    mAdhocResumeOnHold = false;
                }
            }
        }
    }

    /**
     * Static, so the flag outlives a recreated fragment.
     */
    private static boolean mAdhocResumeOnHold = false;

    /**
     * Pauses the video, clears the resume-on-hold flag and releases the screen lock, then returns
     * false.
     */
    public boolean onBackPressed() {
        mViewState = "onBackPressed";
        setUiPause();
        setAdhocResumeOnHold(false, true);
        MainActivity.getThis().setScreenLock(false);
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        mViewState = "onPause";

        // Cancels every Runnable posted to mHandler and stops the timer, which setTimer
        // resynchronises when the call is next drawn as Connected. Open dialogs are dismissed.
        setUiPause();

        mHandler.removeCallbacks(mDelayFeccSend);
        mHandler.removeCallbacks(mDelayHideFlipCamera);
        mHandler.removeCallbacks(mAddDropCamIssueCorrection);

        mHandler.removeCallbacks(mDelayHideZoomCtr);
        mHandler.removeCallbacks(mDelayHideInfo);

        setTimer(false);

        AppUtils.dismissSubscribeDialog();
        dismissCustomMsgDialog();
    }

    @Override
    public void onStop() {
        mViewState = "onStop";

        // Closes every menu and dialog, releases the screen-awake lock and the fecc dialog, and
        // turns off the proximity handling before super.onStop.
        dismissCustomUserMenu();
        dismissEndConfDialog();
        showSwitchDevicesPopupMenu(false);
        showMorePopupMenu(false);
        showLayoutChangePopupMenu(false);
        AppUtils.setWakeLock(MainActivity.getThis(), false, false);

        if (OnBriveRaListener.getThis() != null) {
            OnBriveRaListener.getThis().dismissFeccDialog();
        }

        setDefaultIfProximityOff();

        super.onStop();
    }

    @Override
    public void onDetach() {
        // Undoes the portrait lock set in onCreateView.
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onDetach();
    }

    /**
     * Releases the wake lock if held and unregisters the sensor. It drops the manager so the next
     * registerProximitySensor fetches it again.
     */
    public void setDefaultIfProximityOff() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mIsProximityRegistered = false;
            mSensorManager = null;
        }
    }

    /**
     * False when there is no instance or contact, when both ids are empty, or when the view is
     * inactive. A given gid matches only a group contact's gid, so a gid with a non-group contact
     * is false. A phone number is compared only when no gid is given.
     */
    public static boolean isMatch(String phoneNumber, String gid) {
        if (mThis == null || mContact == null) return false;

        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(gid)) {
            return false;
        }

        if (!mThis.isActiveView()) {
            return false;
        }

        if (!TextUtils.isEmpty(gid)) {
            if (mContact.isGroup) {
                return mContact.gid.equals(gid);
            }
        } else {
            if (!TextUtils.isEmpty(phoneNumber)) {
                return mContact.phoneNumber.equals(phoneNumber);
            }
        }
        return false;
    }

    /**
     * An empty callId asks only whether the call view is active. Otherwise the id must equal the
     * call shown.
     */
    public static boolean isActive(String callId) {
        if (mThis == null || !mThis.isActiveView()) return false;

        if (TextUtils.isEmpty(callId)) {
            return true;
        }

        if (mThis.mCallObj != null && mThis.mCallObj.callId.equals(callId)) {
            return true;
        }

        return false;
    }

    /**
     * Called from onAttach with the attaching fragment.
     */
    static private void setThis(CallViewFragment thiz) {
        mThis = thiz;
    }

    /**
     * Returns the last attached instance, or null before any attach.
     */
    static public CallViewFragment getThis() {
        return mThis;
    }
}
