/*
 * Shows a small draggable window for the current audio or video call on top of the app's fragment
 * container. One eagerly created instance and static view fields are shared by all methods, and
 * init must run before show, setTopBar's bounds or any touch handling, because those read the
 * cached views. show(true) picks the first call whose object reports isAv, makes the window
 * visible, registers this object for Moca video callbacks on a video call, and fills the window
 * with remote video or a contact picture or initial. Dragging moves it within bounds measured by
 * onConfigurationChanged, a short tap opens the call view, and dropping it low dismisses it.
 */
package com.ixrofen;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.Moca;
import com.brivera.android.OnMocaVideoListener;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.ScreenInfo;

public class FloatingVideoView implements OnMocaVideoListener, View.OnTouchListener {
    private static final String TAG = "FloatingVideoView";

    /**
     * Single instance behind the static entry points; its SCREEN_HEIGHT is read once, when the
     * class is first loaded.
     */
    private static FloatingVideoView mThis = new FloatingVideoView();
    public static boolean mIsShowing = false;
    /**
     * True until a show animates the window to its start spot; set true again after a drag-dismiss
     * so the next show repositions it.
     */
    private static boolean mResetPosition = true;
    /**
     * Once false, every _show returns at once until setVisible(true) is called.
     */
    private static boolean mIsVisible = true;
    /**
     * Stay -1 until the runnable posted by onConfigurationChanged runs; with -1, newX >= -1 -
     * width holds for any positive x, so every drag move is rejected until the container is
     * measured.
     */
    private static int mMaxWidth = -1, mMaxHeight = -1;
    private static FrameLayout mFlFragmentContainer;
    private static RelativeLayout mRlSingleActiveSession;
    private static RelativeLayout mRlVideoHolder, mRlLocalVideoFlipHolder;
    private static LinearLayout mLlLocalVideoHolder;
    private static LinearLayout mLlRemoteVideoHolder;
    private LinearLayout mLlLocalVideo = null;
    private static TextView mTvDisplayChar;
    private static AppCommon.CallObj mCallObj;
    private final int SCREEN_HEIGHT = ScreenInfo.getDisplayAreaSize().height;

    /**
     * Caches the child views and starts hidden. Both ternaries give 175 dp on NORMAL screens and
     * 250 dp otherwise, so the window is always square.
     */
    public static void init(RelativeLayout relativeLayout, FrameLayout flFragmentContainer) {
        mRlSingleActiveSession = relativeLayout;
        mFlFragmentContainer = flFragmentContainer;

        mTvDisplayChar = relativeLayout.findViewById(R.id.cmTvDisplayChar);
        mRlVideoHolder = relativeLayout.findViewById(R.id.cmRlVideoHolder);
        mLlRemoteVideoHolder = relativeLayout.findViewById(R.id.cmLlRemoteVideoHolder);
        mRlLocalVideoFlipHolder = relativeLayout.findViewById(R.id.cmRlLocalVideoFlipHolder);
        mLlLocalVideoHolder = relativeLayout.findViewById(R.id.cmLlLocalVideoHolder);

        relativeLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRlSingleActiveSession.getLayoutParams();
        layoutParams.width = ScreenInfo.getDPIvalue((ScreenInfo.NORMAL)?(175):(250));
        layoutParams.height = ScreenInfo.getDPIvalue((!ScreenInfo.NORMAL)?(250):(175));
        mRlSingleActiveSession.setLayoutParams(layoutParams);
    }

    public static void show(boolean show) {
        mThis._show(show);
    }

    private void _show(boolean show) {
        // No-op when the requested state equals the current one, or after the user has dismissed
        // the window by dragging.
        if (mIsShowing == show || !mIsVisible) {
            return;
        }
        if (show) {
            boolean success = false;
            // Takes the first call, in getCallIds order, whose object reports isAv; if none does,
            // show becomes false and the window is hidden. mCallObj keeps its old value in that
            // case.
            for (String callId : AppDataManager.getInstance().getCallIds()) {
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
                if (callObj.isAv()) {
                    success = true;
                    mCallObj = callObj;
                    break;
                }
            }
            show = success;
        }
        mIsShowing = show;
        if (!show || mCallObj == null) {
            hide();
        } else {
            if (show) {
                // Refreshes the drag bounds; the new sizes arrive only after the container's next
                // layout pass.
                onConfigurationChanged();
                if (mCallObj != null) {
                    mRlSingleActiveSession.setVisibility(View.VISIBLE);
                    mRlSingleActiveSession.bringToFront();
                    mRlSingleActiveSession.setOnTouchListener(this);
                    // Keeps the screen awake only for video calls; hide turns this off again.
                    mRlSingleActiveSession.setKeepScreenOn(mCallObj.isVideo());

                    if (mResetPosition) {
                        mResetPosition = false;
                        // Glides to 100 dp by 100 dp over one second, only on the first show after
                        // a reset.
                        mRlSingleActiveSession.animate()
                                .x(ScreenInfo.getDPIvalue(100))
                                .y(ScreenInfo.getDPIvalue(100))
                                .setDuration(1000).start();
                    }

                    if (mCallObj.isVideo()) {
                        // Routes this call's remote view, local view and track updates to the
                        // onUpdate methods below; hide unregisters it.
                        Moca.instance().setVideoListener(mCallObj.callId, this);
                        MainActivity.getThis().mHandler.removeCallbacks(mAddDropCamIssueCorrection);
                        mRlVideoHolder.setVisibility(View.VISIBLE);
                        mTvDisplayChar.setVisibility(View.GONE);
                        updateRemoteVideo();
                    } else {
                        updateAudioView();
                    }
                }
            } else {
                MainActivity.getThis().mHandler.removeCallbacks(mAddDropCamIssueCorrection);
                if (mCallObj != null && mCallObj.isVideo()) {
                    Moca.instance().setVideoListener(mCallObj.callId, null);
                }
                mRlSingleActiveSession.setKeepScreenOn(false);
                mRlSingleActiveSession.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only sets the flag; it neither shows nor hides the window.
     */
    public static void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    // Returns null when the display character should be shown instead of a picture.
    private ImageView setActiveSessionImage(String phoneNumber) {
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        String filepath;
        // Chooses the picture path: the login picture for the user's own number, the group picture
        // for groups, otherwise the contact picture. A valid file is preferred over the contact's
        // photoUri.
        if (MainActivity.isSelf(phoneNumber)) {
            filepath = MainActivity.mLoginInfo.selfPicPath;
            myContact = AppCommon.MyContact.getSelf(true);
        } else if (myContact.isGroup) {
            filepath = Moca.instance().getGroupPicture(myContact.gid, false);
        } else {
            filepath = Moca.instance().getContactPicture(myContact.phoneNumber, false);
        }
        String photoUri = myContact.photoUri;

        Bitmap bitmapImage = null;
        ImageView imageView = new ImageView(MainActivity.getThis());
        // Crop radius passed to getRoundedCroppedBitmap: 350 on NORMAL screens, 450 otherwise.
        int radius = (ScreenInfo.NORMAL)?(350):(450);

        if (BitmapUtils.isValidImage(filepath)) {
            bitmapImage = BitmapUtils.decodeBitmapFromFilepath(filepath, -1, -1);
        } else if (photoUri != null) {
            bitmapImage = BitmapUtils.decodeBitmapFromUri(Uri.parse(photoUri));
        }

        if (bitmapImage != null) {
            bitmapImage = BitmapUtils.getRoundedCroppedBitmap(bitmapImage, radius);
            imageView.setImageBitmap(bitmapImage);
            return imageView;
        }else {
            String sDisplayName = MainActivity.isSelf(mCallObj.phoneNumber) ?
                    AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName) :
                    AppCommon.getCharForCustomPic(mCallObj.displayName);
            // A non-empty display character wins over the default icon; null tells updateAudioView
            // to show the text.
            if (!TextUtils.isEmpty(sDisplayName)) {
                return null;
            }

            // No picture and no display character: fall back to the default buddy icon
            mTvDisplayChar.setVisibility(View.GONE);
            mRlVideoHolder.setVisibility(View.VISIBLE);
            bitmapImage = BitmapUtils.decodeBitmapFromResource(R.drawable.no_buddy_xlarge, -1, -1);
            imageView.setColorFilter(MainActivity.getColorAppIcon(true));
            imageView.setBackground(BitmapUtils.getColoredCircle(BitmapUtils.
                    lighten(MainActivity.getColorPrimaryDark(), 0.25), imageView.getHeight()/2));
            imageView.setClipToOutline(true);
            imageView.setImageBitmap(bitmapImage);
        }
        return imageView;
    }

    /**
     * Hides the window and opens the full call view for the session, only for an AV call.
     */
    private void moveToCallView() {
        mRlSingleActiveSession.setVisibility(View.GONE);
        if (mCallObj != null && mCallObj.isAv()) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, mCallObj.sessionId);
        }
    }

    /**
     * Offsets between the view position and the finger at ACTION_DOWN; mStartAt holds the down
     * time, then the press duration.
     */
    private static float mDownX = 0, mDownY = 0;
    private static long mStartAt;
    private static int TOP_BAR;
    public static void setTopBar(boolean topBar) {
        // Reserves 40 dp at the top when a top bar is shown, so drags cannot go above it.
        TOP_BAR = (topBar) ? (ScreenInfo.getDPIvalue(40)) : (0);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.cmRlSingleActiveSession) {
            float width = v.getWidth(), height = v.getHeight();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartAt = System.currentTimeMillis();
                    // Example: view at x=300, finger at rawX=350 gives mDownX=-50; the finger
                    // moving to 400 then puts the view at x=350, keeping the grab point under the
                    // finger.
                    mDownX = (v.getX() - event.getRawX());
                    mDownY = (v.getY() - event.getRawY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newX = event.getRawX() + mDownX, newY = event.getRawY() + mDownY;
                    // A move is applied only when the whole window stays strictly inside
                    // 0..mMaxWidth-width and TOP_BAR..mMaxHeight-height; otherwise that frame is
                    // skipped and the view stays where it was.
                    if (!(newX <= 0 || newY <= TOP_BAR ||
                            newX >= (mMaxWidth - width) || newY >= (mMaxHeight-height))) {

                        v.animate()
                                .x(event.getRawX() + mDownX)
                                .y(event.getRawY() + mDownY)
                                .setDuration(0)
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Dropped below the screen: dismiss the floating view
                    float bottomY = event.getRawY() + height;
                    // Uses the finger's raw Y plus the full view height. Example: SCREEN_HEIGHT
                    // 2000, TOP_BAR 0 and height 500 dismiss on release below y=1500.
                    if (bottomY > (TOP_BAR + SCREEN_HEIGHT)) {
                        // Blocks later show calls and makes the next show re-animate the start
                        // position.
                        mIsVisible = false;
                        mResetPosition = true;
                        mThis.hide();
                    } else {
                        // A short tap opens the call view
                        mStartAt = (System.currentTimeMillis() - mStartAt);
                        // A press shorter than 200 ms counts as a tap; returning false here leaves
                        // the event unconsumed, while every other path returns true.
                        if(mStartAt < 200) {
                            moveToCallView();
                            return false;
                        }
                    }
                // ACTION_UP without a tap falls through to here and just breaks.
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Set as the view id of the remote video ImageView.
     */
    private static final int REMOTE_IMAGEVIEW_TAG = 740528154;
    @Override
    public void onUpdateRemoteView(ImageView ivRemote) {
        if (mCallObj != null) {
            // Group calls without video keep the picture or initial shown by updateAudioView.
            if (mCallObj.isGroup && !mCallObj.isHasVideo()) {
                return;
            }
            try {
                mLlRemoteVideoHolder.removeAllViews();
                if (ivRemote != null) {
                    // A view can have only one parent, so it is detached first; addView would
                    // otherwise throw.
                    if (ivRemote.getParent() != null) {
                        ((ViewGroup) ivRemote.getParent()).removeView(ivRemote);
                    }
                    mLlRemoteVideoHolder.addView(ivRemote);
                    ivRemote.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivRemote.setId(REMOTE_IMAGEVIEW_TAG);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivRemote.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ivRemote.setLayoutParams(layoutParams);
                    // Stretches the remote image vertically by 1.75 inside the holder; any
                    // exception while reparenting is swallowed.
                    ivRemote.setScaleY(1.75f);
                }
            } catch (Exception e) { }
        }
    }

    @Override
    public void onUpdateLocalView(LinearLayout llLocal) {
        try {
            mLlLocalVideoHolder.removeAllViews();
            if (llLocal != null) {
                // Kept so updateLocalVideoSize can resize and clip the preview later.
                mLlLocalVideo = llLocal;
                if (mLlLocalVideo.getParent() != null) {
                    ((ViewGroup) llLocal.getParent()).removeView(llLocal);
                }
                mLlLocalVideoHolder.addView(llLocal);
                mLlLocalVideo.setClipToOutline(true);
                updateLocalVideoSize(false);
            }
        } catch (Exception e) { }
    }

    @Override
    public void onUpdateVideoInfo(String trackName, String trackInfo) {
        // Matches case-insensitively. Each call cancels any pending correction runnable, so at
        // most the latest one stays scheduled; a camera "start" resizes the preview at once, while
        // other camera info schedules the runnable after 2000 ms.
        if(!TextUtils.isEmpty(trackName) && !TextUtils.isEmpty(trackInfo)) {
            trackInfo = trackInfo.toLowerCase(); trackName = trackName.toLowerCase();
            MainActivity.getThis().mHandler.removeCallbacks(mAddDropCamIssueCorrection);
            if(trackName.contains("camera")) {
                if(trackInfo.contains("start")) {
                    updateLocalVideoSize(false);
                } else {
                    MainActivity.getThis().mHandler.postDelayed(mAddDropCamIssueCorrection, 2000);
                }
            }
        }
    }

    private void updateLocalVideoSize(boolean scale) {
        // Only for video calls; it needs mCallObj set and, on the scale path, mLlLocalVideo set.
        if (!mCallObj.isVideo()) {
            return;
        }
        if (scale) {
            mLlLocalVideo.setClipToOutline(true);
            // Plays the zoom-out animation on the flip holder, then runs this method again without
            // scaling when the animation reports "end".
            CustomAnim.start(mRlLocalVideoFlipHolder, R.anim.cam_zoom_out, new CustomAnim.OnCustomAnimListener() {
                @Override
                public void onCustomAnim(String type, View view) {
                    if (type.equals("end")) {
                        updateLocalVideoSize(false);
                        mLlLocalVideo.setClipToOutline(true);
                    }
                }
            });
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRlLocalVideoFlipHolder.getLayoutParams();
            int newSizeInDP;
            // An active call shrinks the local preview to a 5 dp square; otherwise it fills its
            // parent.
            if (mCallObj.isActive()) {
                newSizeInDP = 5;
                layoutParams.height = layoutParams.width = ScreenInfo.getDPIvalue(newSizeInDP);
            } else {
                newSizeInDP = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = newSizeInDP;
                layoutParams.width = newSizeInDP;
            }
            mRlLocalVideoFlipHolder.setLayoutParams(layoutParams);
        }
    }

    private void updateRemoteVideo() {
        if (mCallObj == null) return;
        // Only group calls change anything here: with video the video holder shows, without video
        // the picture or initial does.
        if (mCallObj.isGroup) {
            if (mCallObj.isHasVideo()) {
                mRlVideoHolder.setVisibility(View.VISIBLE);
                mTvDisplayChar.setVisibility(View.GONE);
            } else {
                mRlVideoHolder.setVisibility(View.GONE);
                mTvDisplayChar.setVisibility(View.VISIBLE);
                updateAudioView();
            }
        }
    }

    private final Runnable mAddDropCamIssueCorrection = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Shows the initial as text when setActiveSessionImage returns null; otherwise replaces the
     * remote holder contents with the image and clears both holder backgrounds.
     */
    private void updateAudioView() {
        ImageView imageView = setActiveSessionImage(mCallObj.phoneNumber);
        if (imageView == null) {
            String sDisplayName = MainActivity.isSelf(mCallObj.phoneNumber) ?
                    AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName) :
                    AppCommon.getCharForCustomPic(mCallObj.displayName);
            mTvDisplayChar.setText(sDisplayName);
            mTvDisplayChar.setVisibility(View.VISIBLE);
            mRlVideoHolder.setVisibility(View.GONE);
        } else {
            mTvDisplayChar.setVisibility(View.GONE);
            mRlVideoHolder.setVisibility(View.VISIBLE);
            mLlRemoteVideoHolder.removeAllViews();
            mLlRemoteVideoHolder.addView(imageView);
            mLlRemoteVideoHolder.setBackgroundColor(AppUtils.getResourceColor(android.R.color.transparent));
            mLlRemoteVideoHolder.setBackground(null);
            mRlVideoHolder.setBackgroundColor(AppUtils.getResourceColor(android.R.color.transparent));
            mRlVideoHolder.setBackground(null);
        }
    }

    public static boolean isActive(String sCallId) {
        if (mThis == null) return false;
        // A null or empty id returns true. Otherwise it compares with the last chosen call, which
        // hide does not clear.
        if (TextUtils.isEmpty(sCallId)) return true;
        return mCallObj != null && mCallObj.callId.equals(sCallId);
    }

    public static void onConfigurationChanged() {
        // Posting to the container defers the read until its queued layout work has run, when its
        // width and height are set.
        mFlFragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                mMaxWidth = mFlFragmentContainer.getWidth();
                mMaxHeight = mFlFragmentContainer.getHeight();
            }
        });
    }

    /**
     * Unregisters the video listener, cancels the pending runnable and releases the screen-on
     * flag; mCallObj stays set for isActive.
     */
    private void hide() {
        mIsShowing = false;
        MainActivity.getThis().mHandler.removeCallbacks(mAddDropCamIssueCorrection);
        if (mCallObj != null && mCallObj.isVideo()) {
            Moca.instance().setVideoListener(mCallObj.callId, null);
        }
        mRlSingleActiveSession.setKeepScreenOn(false);
        mRlSingleActiveSession.setVisibility(View.GONE);
    }
}
