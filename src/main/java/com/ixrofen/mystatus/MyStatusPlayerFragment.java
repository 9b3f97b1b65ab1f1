/*
 * Plays a sequence of status items (text, image or video) full screen, either the logged-in user's
 * own statuses or one contact's, with one horizontal progress bar per item that a CountDownTimer
 * fills before moving on. setInitValues chooses the history to play, onCreateView builds the
 * views, and load() creates the bars and calls showStatus. showStatus fills the screen through
 * updateMyStatusView or updateBuddyStatusView and starts a timer whose onFinish calls
 * showNextStatus. Touches, bottom-sheet callbacks, the popup menu and OnCDTStateChangeListener
 * events all pause and resume that timer through pauseCDT and resumeCDT. Those two share static
 * position, duration and pause fields, so the remaining time carries over from a pause to the
 * timer that replaces it.
 */
package com.ixrofen.mystatus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.ChatViewRecyclerViewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own touch, click, media-completion and CDT-state listener; initializeView registers
 * it for each of these roles.
 */
public class MyStatusPlayerFragment extends SuperFragment implements View.OnTouchListener,
        View.OnClickListener, MediaPlayerHolder.OnMediaPlayerListener, OnCDTStateChangeListener {
    private static final String TAG = "MyStatusPlayerFragment";
    /**
     * Timer length for text and image items, and the fallback for a video whose file is not valid.
     */
    private static final long MAX_IMAGE_DURATION = 5000L;
    /**
     * Upper bound on a video item's timer; the actual length is the shorter of this and the file's
     * duration.
     */
    private static final long MAX_VIDEO_DURATION = 30000L;

    /**
     * These are static, so they outlive one fragment instance; onCreate and onBackPressed reset
     * them. mItemPosition indexes mHistory.myStatuses and mMyStatusIds. mStatusListSize counts the
     * ids. mPositionFromMyStatuses is the start index when the player was opened for one chosen
     * status.
     */
    private static int mItemPosition, mStatusListSize, mPositionFromMyStatuses;
    /**
     * mCountDownDuration is the length given to the next timer. mCDTPausedDuration holds
     * millisUntilFinished from the last tick, and resumeCDT uses it as the next timer's length.
     */
    private static long mCountDownDuration, mCDTPausedDuration;
    /**
     * Holds one bar per status, or a single bar when mIsFromMyStatuses is true; every lookup uses
     * the index (mIsFromMyStatuses ? 0 : pos).
     */
    private ProgressBar[] mProgressBars = null;
    private RelativeLayout mRlBuddyStatusHolder, mRlViewerHolder, mRlReplyHolder;
    private LinearLayout mLlTitleHolder, mLlProgressBarContainer, mLlUploadContainer,
            mLlMsgContainer, mLlDownloadContainer, mLlReply,
            mLlViewerContainer, mLlBuddyReplyContainer;
    private CoordinatorLayout mClRoot;
    private MyStatusTouchImageView mIvImageStatus;
    private GifImageView mGifIvImageStatus;
    private SurfaceView mSvVideoStatus;
    private TextView mTvTextStatus, mTvRetry, mTvMsg, mTvExpandMsg, mTvViewerCount,
            mTvProfileChar, mTvName, mTvDate, mTvDownload, mTvViewedTitle, mTvStatusType, mTvBuddyName;
    private FrameLayout mFlSending;
    private ProgressBar mPbDownloading;
    private ImageView mIvProfileImage, mIvPolicy, mIvMenu, mIvLike, mIvDisLike,
            mIvDelete, mIvForward, mIvSend, mIvBuddyStatusPhoto;
    private boolean mIsFromMyStatuses = false, mIsFromViewer = false;
    /**
     * Read by the bottom-sheet callback to skip its pause and resume logic; showStatus clears it
     * once the next timer has been set up.
     */
    public boolean mIsStatusDelete = false;
    private CountDownTimer mCountDownTimer = null;
    /**
     * mHistory is the history being played. mHistories is a queue of further histories that
     * getHistories takes from the front when the current one runs out.
     */
    private AppCommon.MyStatusHistory mHistory = null;
    private ArrayList<AppCommon.MyStatusHistory> mHistories = new ArrayList<>();
    /**
     * Result of the last resend request made for a failed own status; resendMyStatus acts on it
     * from the timer ticks when it is OK.
     */
    private MOCA_STATUS_CODE mResendCode = null;
    /**
     * When true, the next setCountDownTimer keeps the bar's current progress instead of resetting
     * the bars.
     */
    private static boolean mIsCDTPaused;
    private MediaPlayerHolder mMediaPlayerHolder = null;
    private boolean mIsActiveView = false;
    /**
     * Time of the last ACTION_DOWN, used to tell a short tap (under 200 ms) from a long press.
     */
    private long mDownPress = 0;
    private final Handler mHandler = new Handler();
    /**
     * mPlayingStatusId is the id currently on screen and is compared by isMatch. mSelectedStatusId
     * is the id requested through setInitValues.
     */
    private String mPlayingStatusId, mSelectedStatusId = "";
    /**
     * Ids in playback order; the download and cancel clicks index it with mItemPosition.
     */
    private List<String> mMyStatusIds = new ArrayList<>();
    /**
     * Static reference to the attached instance, used by the static isActive and isMatch helpers.
     */
    private static MyStatusPlayerFragment mThis;
    /**
     * Set when setInitValues cannot find a history; load() then leaves the screen at once.
     */
    private boolean mIsInvalidInfo = false;
    private EditText mEtReply;
    private List<String> mDeletedMyStatusIds = new ArrayList<>();
    private MyStatusViewerAdapter mViewerAdapter;
    private BottomSheetBehavior mBottomSheetViewer;
    private View mSeparator;
    private ListView mLvViewer;

    /**
     * The fragment type set here is also passed to ToastMgr as the owner of this screen's toasts.
     */
    public MyStatusPlayerFragment(){
        mFragmentType = AppCommon.FragmentType.MyStatusPlayer;
    }

    /**
     * Must run before onCreateView, because load() and setBottomViewer read mHistory. Accepts
     * three shapes: one history, a list of histories to play in turn, or a map naming a phone
     * number and status id. The map is looked up through MyStatusManager.
     */
    public void setInitValues(Object data){
        // Defaults to the first status, unless the map branch finds the requested id.
        mPositionFromMyStatuses = 0;

        if(data instanceof AppCommon.MyStatusHistory) {
            mHistory = (AppCommon.MyStatusHistory)data;
            // A history passed in directly always plays all of its items, each with its own bar.
            mIsFromMyStatuses = false;
            String phoneNo = mHistory.phoneNumber;
        }
        else if(data instanceof ArrayList){
            mHistories = (ArrayList<AppCommon.MyStatusHistory>) data;
            getHistories(false);
        }
        else if(data instanceof HashMap){
            HashMap<String,Object> hashData = (HashMap<String,Object>) data;
            mSelectedStatusId = (String)hashData.get("statusId");
            String phoneNumber = (String)hashData.get("phoneNumber");

            // Only a key that is present changes mIsFromViewer, so without the key the earlier
            // value stays.
            if(hashData.containsKey("isFromViewer")){
                mIsFromViewer = MyUtils.getBoolean(hashData.get("isFromViewer"), false);
            }
            // Without an "isFromMyStatus" key the player treats the entry as coming from My
            // Statuses (single bar). With the key but no phone number, the logged-in user's own
            // number is used.
            if(hashData.containsKey("isFromMyStatus")){
                mIsFromMyStatuses = MyUtils.getBoolean(hashData.get("isFromMyStatus"), false);
                if(!hashData.containsKey("phoneNumber")){
                    phoneNumber = MainActivity.mLoginInfo.mobileNo;
                }
            }
            else{
                mIsFromMyStatuses = true;
            }

            mHistory = MyStatusManager.getMyStatusHistory(phoneNumber);
            // An unknown number leaves mHistory null and marks the data invalid, so load() backs
            // out instead of drawing.
            if(mHistory == null){
                mIsInvalidInfo = true;
                return;
            }

            // Sorted oldest first so that getStatusPos gives the same index that load() and the
            // bars use.
            MyStatusManager.sortListBasedOnTimeAscending(mHistory.myStatuses);

            if(!TextUtils.isEmpty(mSelectedStatusId)){
                // Stays -1 when the id is not in the list. load() then calls showStatus with -1,
                // which only resumes the timer instead of showing an item.
                mPositionFromMyStatuses = getStatusPos(mSelectedStatusId);
            }
        }
    }

    /**
     * Takes the next history off the front of the queue and returns how many remain, or -1 if the
     * queue was already empty. For example, a queue of three returns 2 on the first call. With
     * isLoad, it resets the per-history state, clears the old bars and plays the new history at
     * once.
     */
    private int getHistories(boolean isLoad){
        if(mHistories.size() == 0){
            return -1;
        }

        mHistory = mHistories.remove(0);

        if(isLoad){
            mIsFromMyStatuses = false;
            mIsCDTPaused = false;
            mIsActiveView = true;
            mItemPosition = 0;
            // Old bars must go before load() adds the new ones, or both sets would share the
            // container.
            mLlProgressBarContainer.removeAllViews();
            load();
        }

        return mHistories.size();
    }

    /**
     * Linear search by exact id match; returns -1 for an empty or unknown id.
     */
    private int getStatusPos(String statusId){
        if(!TextUtils.isEmpty(statusId)) {
            for (int i = 0; i < mHistory.myStatuses.size(); i++) {
                AppCommon.MyStatus myStatus = mHistory.myStatuses.get(i);
                if (myStatus.id.equals(statusId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private List<CustomPopupMenu.CustomPopupMenuItem> mUserPopupMenuItems = new ArrayList<>();
    private CustomPopupMenu mUserPopupMenu = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Publishes this instance so the static isActive and isMatch helpers can reach it.
        setThis(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static playback fields may still hold values from an earlier player, so a new
        // instance starts unpaused at the first item.
        mIsCDTPaused = false;
        mIsActiveView = true;
        mItemPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The player is full screen, so the activity's action bar is hidden while it is shown.
        MainActivity.getThis().setActionBarVisible(false);
        View view = inflater.inflate(R.layout.mystatus_player_fragment, container, false);
        initializeView(view);
        // load() depends on the views that initializeView has just looked up.
        load();
        return view;
    }

    /**
     * Rebuilds the header, bars and viewer list for mHistory and then shows the starting item. If
     * the data is invalid, it pops the screen instead.
     */
    private void load() {
        if(mIsInvalidInfo || (mHistory == null)){
            MainActivity.getThis().onBackPressed(TAG);
            return;
        }
        // Removing the runnable before posting it keeps a single date refresher running when
        // load() runs again for a queued history.
        mHandler.removeCallbacks(updateMyStatusDateToUI);
        mHandler.postDelayed(updateMyStatusDateToUI, 1000);

        mMyStatusIds.clear();
        mStatusListSize = 0;

        if (mHistory.isSelf) {
            mTvName.setText(Lang.getText("", "My Status"));
            mIvMenu.setVisibility(View.GONE);
            // For the user's own history, the profile image comes from the user's own picture and
            // the popup menu is hidden.
            MyStatusManager.setSelfProfileImage(mIvProfileImage, mTvProfileChar);
            mMyStatusIds.addAll(mHistory.getMyStatusIds());
        }
        else {
            mTvName.setText(mHistory.displayName);
            mIvMenu.setVisibility(View.VISIBLE);
            // A history flagged isPrivacyPolicy shows the app icon instead of a contact picture.
            if(mHistory.isPrivacyPolicy){
                mTvProfileChar.setVisibility(View.GONE);
                mIvPolicy.setImageResource(R.drawable.app_icon);
            }
            else{
                final AppCommon.MyContact selectedContact = AppDataManager.getInstance().getMyContact(mHistory.phoneNumber);
                if(selectedContact != null){
                    setBitmapPic(selectedContact, mIvProfileImage, mTvProfileChar);
                }
            }
            // Buddy statuses are sorted oldest first here, so the bars and the ids below follow
            // time order.
            MyStatusManager.sortListBasedOnTimeAscending(mHistory.myStatuses);
            mMyStatusIds.addAll(mHistory.getMyStatusIds());
        }
        mStatusListSize = mMyStatusIds.size();

        mLlTitleHolder.setBackgroundColor(MainActivity.getColorPrimary());
        mTvViewedTitle.setTextColor(CustomTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);
        // Each bar has weight 1, so a weight sum equal to the bar count splits the width evenly.
        // For example, four statuses give each bar a quarter of the width.
        mLlProgressBarContainer.setWeightSum(mIsFromMyStatuses ? 1 : mStatusListSize);
        mLlViewerContainer.setVisibility(mHistory.isSelf ? View.VISIBLE : View.GONE);
        mLlBuddyReplyContainer.setVisibility(mHistory.isSelf ? View.GONE : View.VISIBLE);
        mProgressBars = new ProgressBar[(mIsFromMyStatuses ? 1 : mStatusListSize)];

        if(!mHistory.isSelf){
            mRlViewerHolder.setVisibility(View.GONE);
        }

        // Bar i pairs with myStatuses.get(i). For the user's own history, each pass overwrites the
        // viewer list, so it briefly holds the last status's viewers until updateMyStatusView sets
        // it for the status actually shown.
        for (int i = 0; i < mProgressBars.length; i++) {
            createNewProgressBar(getActivity(), i);

            if(mHistory.isSelf) {
                final AppCommon.MyStatus myStatus = mHistory.myStatuses.get(i);

                if (mViewerAdapter == null) {
                    mViewerAdapter = new MyStatusViewerAdapter(getActivity());
                    mLvViewer.setAdapter(mViewerAdapter);
                }
                Collection values = myStatus.getViewerInfos().values();
                int viewedCount = values.size();
                mTvViewedTitle.setText(Lang.getText("", "Viewed by %s", viewedCount + ""));
                mLvViewer.setVisibility(viewedCount == 0 ? View.GONE : View.VISIBLE);
                mViewerAdapter.setData(new ArrayList<>(values));
                mViewerAdapter.notifyDataSetChanged();
            }

        }
        // Start position: the requested index when opened for one status, the first unviewed item
        // for a contact, and otherwise 0.
        int pos = 0;

        if(mIsFromMyStatuses) {
            pos = mPositionFromMyStatuses;
        }
        else if(!mIsFromMyStatuses && !mHistory.isSelf && (mHistory.myStatuses != null)){
            pos = mHistory.getNotViewedPos();
        }

        // The empty action leaves the other bars' progress untouched.
        showStatus("", pos);
    }

    /**
     * Starts an asynchronous load of a contact's full picture, keyed by phone number and gid. If
     * no picture is found, the loader can show the display character in the TextView instead.
     */
    private void setBitmapPic(AppCommon.MyContact selectedContact, ImageView eachImageView, TextView eachTextView){
        BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(selectedContact.phoneNumber+"_"+selectedContact.gid, 0, R.drawable.profile_icon);

        // Normalizes the contact before its path and uri are read into the load request.
        selectedContact.normalize();
        bmInfo.setDownloadPathOrUri(selectedContact.downloadedPath, selectedContact.photoUri);
        bmInfo.setDisplayChar(AppCommon.getCharForCustomPic(selectedContact.uiDisplayName));
        bmInfo.setLoadThumb(false);

        MainActivity.mBmLoader.loadBitmap(eachImageView, eachTextView, bmInfo);
    }

    @Override
    public void onResume(){
        super.onResume();
        mIsActiveView = true;

        if(mIsCDTPaused){
            resumeCDT(mItemPosition);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        mHandler.removeCallbacks(updateMyStatusDateToUI);
        mIsActiveView = false;
        pauseCDT();
        MyStatusManager.dismissMuteDialog(null);
    }

    /**
     * Clears the static playback state so the next player starts from scratch; the method returns
     * false in every case.
     */
    public boolean onBackPressed(){
        mCountDownDuration = mCDTPausedDuration = 0;
        mPositionFromMyStatuses = mStatusListSize = mItemPosition = 0;
        mIsCDTPaused = false;
        return false;
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mIsActiveView = false;
        removeCountDownTimer();
    }

    /**
     * Looks up every view, connects the listeners, and sets the default visibility that load() and
     * showStatus later change for each item.
     */
    private void initializeView(View view){
        mClRoot = view.findViewById(R.id.mpfClRoot);
        mIvImageStatus = view.findViewById(R.id.mpfIvImageStatus);
        mGifIvImageStatus = view.findViewById(R.id.mpfGifIvImageStatus);
        mTvTextStatus = view.findViewById(R.id.mpfTvTextStatus);
        mSvVideoStatus = view.findViewById(R.id.mpfSvVideoStatus);

        mLlUploadContainer = view.findViewById(R.id.mpfLlUploadContainer);
        mTvRetry = view.findViewById(R.id.mpfTvRetry);
        mFlSending = view.findViewById(R.id.mpfFlSending);

        mLlMsgContainer = view.findViewById(R.id.mpfLlMsgContainer);
        mTvMsg = view.findViewById(R.id.mpfTvMsg);
        mTvExpandMsg = view.findViewById(R.id.mpfTvExpandMsg);

        mLlViewerContainer = view.findViewById(R.id.mvfLlViewerCountContainer);
        mTvViewerCount = view.findViewById(R.id.mvfTvViewerCount);

        mLlBuddyReplyContainer = view.findViewById(R.id.mvfLlBuddyReplyContainer);

        mLlProgressBarContainer = view.findViewById(R.id.mpfLlProgressbarContainer);

        ImageView ivBack = view.findViewById(R.id.mpfIvBack);
        mIvProfileImage = view.findViewById(R.id.mpfIvProfileImage);
        mTvProfileChar = view.findViewById(R.id.mpfTvProfileChar);
        mTvName = view.findViewById(R.id.mpfTvName);
        mTvDate = view.findViewById(R.id.mpfTvDate);
        mIvMenu = view.findViewById(R.id.mpfIvMenu);
        mLlDownloadContainer = view.findViewById(R.id.mpfLlDownloadContainer);
        mTvDownload = view.findViewById(R.id.mpfTvDownload);
        mPbDownloading = view.findViewById(R.id.mpfPbDownloading);

        RelativeLayout rlContainer = view.findViewById(R.id.mpfRlMyStatusContainer);

        TextView tvPolicy = view.findViewById(R.id.mpfTvPolicy);
        mIvPolicy = view.findViewById(R.id.mpfIvPolicy);

        // The media holder draws into the video surface. updateMyStatusView and
        // updateBuddyStatusView recreate it if removeCountDownTimer has dropped it.
        mMediaPlayerHolder = new MediaPlayerHolder(mSvVideoStatus);
        RelativeLayout rlViewerRoot = view.findViewById(R.id.mvfRlRoot);
        mBottomSheetViewer = BottomSheetBehavior.from(rlViewerRoot);
        mLvViewer = view.findViewById(R.id.mvfLvViewer);
        mLvViewer.setBackgroundColor(MainActivity.getColorAppBgLite());
        mLlReply = view.findViewById(R.id.mvfLlFooter);
        mTvViewedTitle = view.findViewById(R.id.mvfTvTitle);
        mLlTitleHolder = view.findViewById(R.id.mvfLlReplyTitleHolder);
        mIvDelete = view.findViewById(R.id.mvfIvDelete);
        mIvForward = view.findViewById(R.id.mvfIvForward);
        mSeparator = view.findViewById(R.id.mvfVwSeparator);

        mRlViewerHolder = view.findViewById(R.id.mvfRlViewerHolder);
        mRlReplyHolder = view.findViewById(R.id.mvfRlReplyHolder);
        mEtReply = view.findViewById(R.id.mvfEtReply);
        mEtReply.setTextColor(MainActivity.getColorAppDisplayText());
        mIvSend = view.findViewById(R.id.mvfIvSend);
        mTvBuddyName = view.findViewById(R.id.mvfTvBuddyName);
        mTvStatusType = view.findViewById(R.id.mvfTvBuddyType);
        mIvBuddyStatusPhoto = view.findViewById(R.id.mvfIvPhoto);
        mRlBuddyStatusHolder = view.findViewById(R.id.mvfRlBuddyHolder);

        Drawable bg = BitmapUtils.getCurvedRect(AppUtils.getResourceColor(R.color.colorLightGrey), 5);
        mRlViewerHolder.setBackground(bg);

        // Touches on the media views drive tap-to-advance and the swipe gestures in onTouch.
        mClRoot.setOnTouchListener(this);
        mIvImageStatus.setOnTouchListener(this);
        rlContainer.setOnTouchListener(this);
        mSvVideoStatus.setOnTouchListener(this);
        mGifIvImageStatus.setOnTouchListener(this);
        ivBack.setOnClickListener(this);
        mLlViewerContainer.setOnClickListener(this);
        mLlBuddyReplyContainer.setOnClickListener(this);
        mTvRetry.setOnClickListener(this);
        mFlSending.setOnClickListener(this);
        mTvDownload.setOnClickListener(this);
        mPbDownloading.setOnClickListener(this);
        mTvExpandMsg.setOnClickListener(this);
        mIvMenu.setOnClickListener(this);
        mMediaPlayerHolder.setOnMediaListener(this);

        // Download, upload, caption-expand and menu controls start hidden; the per-item views show
        // them when they apply.
        mLlDownloadContainer.setVisibility(View.GONE);
        mLlUploadContainer.setVisibility(View.GONE);
        mTvExpandMsg.setVisibility(View.GONE);
        mIvMenu.setVisibility(View.GONE);

        int color = AppUtils.getResourceColor(R.color.white);
        mIvMenu.setColorFilter(color);

        mIvProfileImage.setClipToOutline(true);

        // Lets MyStatusManager send the pause, resume and swipe events that
        // onCDTStateChangeListener handles.
        MyStatusManager.setOnCDTStateChangeListener(this);

        rlViewerRoot.setVisibility(View.VISIBLE);
        tvPolicy.setVisibility(View.GONE);
        mIvPolicy.setVisibility(View.GONE);

        // Needs mHistory from setInitValues to choose between the viewer list and the reply box.
        setBottomViewer();
    }

    /**
     * Styles the bottom sheet's buttons and reply box, chooses the viewer list for the user's own
     * history or the reply preview for a contact, and registers the sheet callback that pauses and
     * resumes the timer.
     */
    private void setBottomViewer(){
        mIvForward.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mIvDelete.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        mIvForward.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
        mIvSend.setOnClickListener(this);
        mLlReply.setOnClickListener(this);

        Drawable bg = BitmapUtils.getCurvedRect(AppUtils.getResourceColor(R.color.grey), 5);
        mRlBuddyStatusHolder.setBackground(bg);

        mRlReplyHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorLightGrey));

        mIvSend.setImageResource(R.drawable.ic_menu_send);
        mEtReply.setTextColor(Color.BLACK);
        mEtReply.setHintTextColor(Color.GRAY);
        mEtReply.requestFocus();

        // Without a history, the sheet callback is never registered, so sheet moves do not affect
        // the timer.
        if(mHistory == null){
            return;
        }

        // The user's own history shows who viewed the status; a contact's history shows a reply
        // box with a preview of the current status.
        if(mHistory.isSelf){
            mRlReplyHolder.setVisibility(View.GONE);
            mLvViewer.setVisibility(View.VISIBLE);
        }
        else{
            mLvViewer.setVisibility(View.GONE);
            setCurrentBuddyStatus();
        }

        mBottomSheetViewer.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any state change other than dragging pauses the CDT
                if (newState != BottomSheetBehavior.STATE_DRAGGING && !mIsCDTPaused && mIsActiveView && !mIsStatusDelete) {
                    // On COLLAPSED this pause runs first and sets the paused flag, so the
                    // COLLAPSED case below then resumes with the remaining time. The net effect is
                    // a restart about 100 ms later.
                    pauseCDT();
                }

                switch (newState){
                    case BottomSheetBehavior.STATE_SETTLING: {
                        mLlReply.setVisibility(View.INVISIBLE);
                    }
                    break;

                    case BottomSheetBehavior.STATE_EXPANDED: {
                        mLlReply.setVisibility(View.INVISIBLE);

                        // Refreshes the preview so the reply box shows the item on screen when the
                        // sheet opens.
                        if(!mHistory.isSelf){
                            setCurrentBuddyStatus();
                        }
                    }
                    break;

                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        mLlReply.setVisibility(View.VISIBLE);

                        // Resumes only when the screen is active and no delete is in progress;
                        // this undoes the pause made by EXPANDED or by the line above.
                        if (mIsActiveView && mIsCDTPaused && !mIsStatusDelete) {
                            resumeCDT(mItemPosition);
                        }
                    }
                    break;
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Called after a status is removed, to rebuild the bars and show the item that now sits at the
     * current index. A null id is ignored.
     */
    public void update(String myStatusId){
        if(myStatusId == null){
            return;
        }
        if (mMyStatusIds.contains(myStatusId)) {
            mDeletedMyStatusIds.add(myStatusId);
        }

        // Only the user's own history refills the id list. For a contact the count drops to 0, so
        // the check below always closes the player.
        mMyStatusIds.clear();
        mStatusListSize = 0;

        if (mHistory.isSelf) {
            mMyStatusIds.addAll(mHistory.getMyStatusIds());
        }
        mStatusListSize = mMyStatusIds.size();

        // Closes the player when it was opened for a single status, or when the current index is
        // past the end. For example, with three items where index 2 was showing and one is
        // deleted, the count becomes 2, 2 > 1, and the player closes.
        if(mIsFromMyStatuses || (mItemPosition > mStatusListSize-1)){
            removeCountDownTimer();
            MainActivity.getThis().onBackPressed();
            return;
        }

        mLlTitleHolder.setBackgroundColor(MainActivity.getColorPrimary());
        mTvViewedTitle.setTextColor(CustomTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);
        mLlViewerContainer.setVisibility(mHistory.isSelf ? View.VISIBLE : View.GONE);
        mLlBuddyReplyContainer.setVisibility(mHistory.isSelf ? View.GONE : View.VISIBLE);
        mLlProgressBarContainer.removeAllViews();
        mLlProgressBarContainer.setWeightSum(mIsFromMyStatuses ? 1 : mStatusListSize);
        mProgressBars = new ProgressBar[(mIsFromMyStatuses ? 1 : mStatusListSize)];

        if(!mHistory.isSelf){
            mRlViewerHolder.setVisibility(View.GONE);
        }

        for (int i = 0; i < mProgressBars.length; i++) {
            createNewProgressBar(getActivity(), i);

            if(mHistory.isSelf) {
                final AppCommon.MyStatus myStatus = mHistory.myStatuses.get(i);

                if (mViewerAdapter == null) {
                    mViewerAdapter = new MyStatusViewerAdapter(getActivity());
                    mLvViewer.setAdapter(mViewerAdapter);
                }

                Collection values = myStatus.getViewerInfos().values();
                int viewedCount = values.size();
                mTvViewedTitle.setText(Lang.getText("", "Viewed by %s", viewedCount + ""));
                mLvViewer.setVisibility(viewedCount == 0 ? View.GONE : View.VISIBLE);
                mViewerAdapter.setData(new ArrayList<>(values));
                mViewerAdapter.notifyDataSetChanged();
            }
        }

        // Clearing the flag makes setCountDownTimer run updateProgressbar again instead of keeping
        // the old bar progress.
        if(mIsCDTPaused){
            mIsCDTPaused = false;
        }

        // The same index now holds the item that followed the deleted one.
        showStatus("", mItemPosition);
    }

    /**
     * Fills the reply box's preview with the contact's current item: the name and colour, the type
     * name with a thumbnail for media, or the decoded text for a text status.
     */
    private void setCurrentBuddyStatus() {
        mRlReplyHolder.setVisibility(View.VISIBLE);

        if(mHistory.myStatuses.size() == 0){
            return;
        }

        final AppCommon.MyStatus myStatus = mHistory.myStatuses.get(mItemPosition);
        if(myStatus == null){
            return;
        }

        int index = Math.abs(mHistory.phoneNumber.hashCode()) % AppUtils.CONF_PARTY_COLORS.length;
        // The colour is derived from the status's phone number, so the same contact always gets
        // the same name and separator colour.
        int color = AppDataManager.getHashColor(myStatus.phoneNumber);

        if (index <= AppUtils.CONF_PARTY_COLORS.length) {
            Drawable sep = BitmapUtils.getCurvedRectSide(color, 5, 0);
            mSeparator.setBackground(sep);
        }

        String name = Lang.getText("", "%s - Status", myStatus.displayName);
        mTvBuddyName.setText(name);
        mTvBuddyName.setTextColor(color);
        mTvStatusType.setTextColor(MainActivity.getColorAppDisplaySubText());

        if(myStatus.isMedia()){
            mTvStatusType.setText(myStatus.type.name());
            mIvBuddyStatusPhoto.setVisibility(View.VISIBLE);
            BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(myStatus.id, -1, R.drawable.profile_icon);

            // Prefers the small thumbnail file and falls back to the full media file when the
            // thumbnail is not valid.
            if(FileUtils.isValidFile(myStatus.thumbnail)){
                bmInfo.setDownloadPathOrUri(myStatus.thumbnail, null);
            }
            else{
                bmInfo.setDownloadPathOrUri(myStatus.filePath, null);
            }

            bmInfo.setSize(200, 200);
            MainActivity.mBmLoader.loadBitmap(mIvBuddyStatusPhoto, null, bmInfo);
        }
        else{
            // A text status keeps its body base64-encoded under the "msg" key of the payload.
            String base64Msg = MyUtils.getValue(myStatus.payload, "msg");
            String decodedPayload = AppUtils.base64Decode(base64Msg);
            mTvStatusType.setText(decodedPayload);
            mIvBuddyStatusPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Shows one of the user's own statuses. It sets the upload state, bar colour, date, viewer
     * list and timer length, then shows the matching media view. It returns null when the index is
     * out of range, and showStatus then stops.
     */
    private AppCommon.MyStatus updateMyStatusView(int pos){
        if(pos >= mHistory.myStatuses.size()){
            return null;
        }

        final AppCommon.MyStatus selfStatus = mHistory.myStatuses.get(pos);
        boolean isFailed = ((selfStatus.state == AppCommon.MyStatusState.Failed) ||
                (selfStatus.state == AppCommon.MyStatusState.CouldNotSend) ? true : false);

        if(selfStatus.state != AppCommon.MyStatusState.Success) {
            mLlUploadContainer.setVisibility(View.VISIBLE);

            if(isFailed) {
                // A failed upload is sent again each time the item is shown; resendMyStatus uses
                // the saved result from the timer ticks.
                mResendCode = MyStatusManager.updateToServer(true, selfStatus);
            }

            mTvRetry.setVisibility(isFailed ? View.VISIBLE : View.GONE);
            mFlSending.setVisibility(selfStatus.state == AppCommon.MyStatusState.Success ? View.VISIBLE : View.GONE);
            // The bar turns red while the status is failed and white otherwise.
            changeProgressBarColor(mProgressBars[(mIsFromMyStatuses ? 0 : pos)], !isFailed);
        }
        else{
            mLlUploadContainer.setVisibility(View.GONE);
            changeProgressBarColor(mProgressBars[(mIsFromMyStatuses ? 0 : pos)], true);
        }

        // The date line shows the state name for a failed upload, "Sending.." while time is 0, and
        // the formatted time once sent.
        mTvDate.setText(isFailed ? (selfStatus.state)+"" :
                selfStatus.time == 0 ? "Sending.." : MyStatusManager.formatDate(selfStatus.time));
        mTvViewerCount.setText(selfStatus.getViewerInfos().size() + "");
        // Reuses a single adapter and attaches it only if the list does not already use it.
        if (mViewerAdapter == null) {
            mViewerAdapter = new MyStatusViewerAdapter(getActivity());
        }
        if (mLvViewer.getAdapter() != mViewerAdapter) {
            mLvViewer.setAdapter(mViewerAdapter);
        }
        Collection viewerValues = selfStatus.getViewerInfos().values();
        mTvViewedTitle.setText(Lang.getText("", "Viewed by %s", viewerValues.size() + ""));
        mLvViewer.setVisibility(viewerValues.size() == 0 ? View.GONE : View.VISIBLE);
        mViewerAdapter.setData(new ArrayList<>(viewerValues));
        mViewerAdapter.notifyDataSetChanged();
        mPlayingStatusId = selfStatus.id;
        // Text and images run for 5 s; the Video case below may change this.
        mCountDownDuration = MAX_IMAGE_DURATION;
        // Every media view is hidden first so that only the one chosen by the switch is visible.
        mIvImageStatus.setVisibility(View.GONE);
        mGifIvImageStatus.setVisibility(View.GONE);
        mSvVideoStatus.setVisibility(View.GONE);
        mTvTextStatus.setVisibility(View.GONE);

        switch (selfStatus.type){
            case Text:
                MyStatusManager.setTextStatus(selfStatus.payload, mClRoot, mTvTextStatus, false, this);
                break;

            case Image:
                mClRoot.setBackgroundColor(Color.BLACK);
                thumbLoad(selfStatus);
                break;

            case Video:
                mClRoot.setBackgroundColor(Color.BLACK);
                if(FileUtils.isValidFile(selfStatus.filePath)){
                    // The timer follows the video length, capped at 30 s. A 12 s clip runs 12000
                    // ms, a 45 s clip runs 30000 ms, and an invalid file keeps 5000 ms.
                    mCountDownDuration = Math.min(FileUtils.getFileDurationMillis(selfStatus.filePath),MAX_VIDEO_DURATION);
                }

                if(mMediaPlayerHolder == null){
                    mMediaPlayerHolder = new MediaPlayerHolder(mSvVideoStatus);
                    mMediaPlayerHolder.setOnMediaListener(this);
                }
                mMediaPlayerHolder.loadMedia(selfStatus.filePath, true);

                // When the player was opened from the viewer list, the video is paused shortly
                // after loading, because no timer is started in that mode.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mIsFromViewer){
                            mMediaPlayerHolder.pauseVideo();
                        }
                    }
                },50);
                break;
        }

        // The caption container must be visible before setCaptionText, which returns without doing
        // anything when it is hidden.
        mLlMsgContainer.setVisibility(TextUtils.isEmpty(selfStatus.caption) ? View.GONE : View.VISIBLE);
        setCaptionText(selfStatus.caption);

        return selfStatus;
    }

    /**
     * Draws the thumbnail at once when one exists, then loads the full image shortly after. GIFs
     * skip the thumbnail and go straight to MyStatusManager.setImageStatus, which receives both
     * image views.
     */
    private void thumbLoad(final AppCommon.MyStatus selfStatus){
        FileUtils.getFileSize(selfStatus.filePath);
        // Show the thumbnail first while the full image is being loaded
        boolean isLoadingThumb = FileUtils.isValidFile(selfStatus.thumbnail) && !selfStatus.filePath.endsWith(".gif");

        if(isLoadingThumb){
            // The "_thumb" suffix keeps the thumbnail's cache key separate from the full image's
            // key.
            BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(selfStatus.id+"_thumb", -1, R.drawable.profile_icon);
            bmInfo.setDownloadPathOrUri(selfStatus.thumbnail, null);
            MainActivity.mBmLoader.loadBitmap(mIvImageStatus, null, bmInfo);
        }

        final Runnable imageLoadTask = new Runnable() {
            @Override
            public void run() {
                MyStatusManager.setImageStatus(selfStatus.id, selfStatus.filePath, mIvImageStatus, mGifIvImageStatus);
            }
        };

        mHandler.removeCallbacks(imageLoadTask);
        // The full image is loaded 100 ms later when a thumbnail was drawn first, and 5 ms later
        // otherwise.
        mHandler.postDelayed(imageLoadTask,(isLoadingThumb ? 100 : 5));
    }

    /**
     * Shows the full caption, then clamps it to three lines with an expand control if it is
     * longer; the expand click removes the clamp again.
     */
    private void setCaptionText(String caption) {
        if(mLlMsgContainer.getVisibility() == View.VISIBLE) {
            mTvMsg.setText(caption);
            mTvMsg.setMaxLines(Integer.MAX_VALUE);
            // The line count is only known after layout, so the check is posted to run once the
            // text has been measured.
            mTvMsg.post(new Runnable() {
                @Override public void run() {
                    if(mTvMsg.getLineCount() <= 3) {
                        mTvExpandMsg.setVisibility(View.GONE);
                    } else {
                        mTvExpandMsg.setVisibility(View.VISIBLE);
                        mTvMsg.setMaxLines(3);
                    }
                }
            });
        }
    }

    /**
     * Shows one of a contact's statuses. Until the media has been downloaded it shows the download
     * controls instead of the reply box and viewer list, and it reports the view once the item is
     * available.
     */
    private AppCommon.MyStatus updateBuddyStatusView(int pos){
        if((pos == -1) || (mHistory == null) || (pos >= mHistory.myStatuses.size())){
            return null;
        }

        final AppCommon.MyStatus buddyStatus = mHistory.myStatuses.get(pos);

        // A text status needs no file, so it counts as downloaded.
        if(buddyStatus.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text){
            buddyStatus.isDownloaded = true;
        }

        // While the download container is visible, showStatus does not start the timer; the timer
        // starts once updateDownloadStatus shows the item again.
        mLlDownloadContainer.setVisibility(buddyStatus.isDownloaded ? View.GONE : View.VISIBLE);
        mLlBuddyReplyContainer.setVisibility(buddyStatus.isDownloaded ? View.VISIBLE : View.GONE);
        mRlReplyHolder.setVisibility(buddyStatus.isDownloaded ? View.VISIBLE : View.GONE);
        mLvViewer.setVisibility(buddyStatus.isDownloaded ? View.VISIBLE : View.GONE);
        mTvDate.setText(MyStatusManager.formatDate(buddyStatus.time));
        mCountDownDuration = MAX_IMAGE_DURATION;
        mIvImageStatus.setVisibility(View.GONE);
        mGifIvImageStatus.setVisibility(View.GONE);
        mSvVideoStatus.setVisibility(View.GONE);
        mTvTextStatus.setVisibility(View.GONE);
        mPlayingStatusId = buddyStatus.id;

        switch (buddyStatus.type){
            case Text:
                MyStatusManager.setTextStatus(buddyStatus.payload, mClRoot, mTvTextStatus, false, this);
                break;

            case Image:
                mClRoot.setBackgroundColor(Color.BLACK);
                thumbLoad(buddyStatus);
                break;

            case Video:
                mClRoot.setBackgroundColor(Color.BLACK);
                if(FileUtils.isValidFile(buddyStatus.filePath)){
                    mCountDownDuration = Math.min(FileUtils.getFileDurationMillis(buddyStatus.filePath),MAX_VIDEO_DURATION);
                }

                if(mMediaPlayerHolder == null){
                    mMediaPlayerHolder = new MediaPlayerHolder(mSvVideoStatus);
                    mMediaPlayerHolder.setOnMediaListener(this);
                }
                mMediaPlayerHolder.loadMedia(buddyStatus.filePath, true);
                break;
        }

        mLlMsgContainer.setVisibility(TextUtils.isEmpty(buddyStatus.caption) ? View.GONE : View.VISIBLE);
        setCaptionText(buddyStatus.caption);

        if(!buddyStatus.isViewed && buddyStatus.isDownloaded){
            // The viewed flag is set only when the report succeeds, so a failed report is tried
            // again the next time the item is shown.
            if(Moca.instance().updateViewCountForMyStatus(buddyStatus.id) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                buddyStatus.isViewed = true;
            }
        }

        return buddyStatus;
    }

    /**
     * Reacts to download progress for an image or video, but only if the id is the item on screen.
     * Finishing with a valid file shows the item again, which starts its timer.
     */
    public void updateDownloadStatus(boolean isDonwloading, String myStatusId){
        if((mHistory == null) || (mItemPosition >= mHistory.myStatuses.size())){
            return;
        }

        AppCommon.MyStatus myStatus = mHistory.myStatuses.get(mItemPosition);
        if((myStatus == null) || !myStatus.id.equalsIgnoreCase(myStatusId)){
            return;
        }

        switch (myStatus.type){
            case Image:
            case Video: {
                if(isDonwloading){
                    mTvDownload.setVisibility(View.VISIBLE);
                    mTvDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);
                    mTvDownload.setText("Downloading "+myStatus.type.name());
                }
                else{
                    if(FileUtils.isValidFile(myStatus.filePath)){
                        mTvDownload.setVisibility(View.GONE);
                        // The "next" action fills every earlier bar and restarts the current bar
                        // from its first step.
                        showStatus("next", mItemPosition);
                    }
                    else{
                        mTvDownload.setVisibility(View.VISIBLE);
                        mTvDownload.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_status_download,0,0,0);
                        mTvDownload.setText("Download");
                    }
                }
            }
            break;

            default:
                mTvDownload.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Central entry for showing the item at num. A negative num only resumes the current timer.
     * Otherwise it updates the views and, unless the player was opened from the viewer list,
     * starts a fresh timer for the item.
     */
    public void showStatus(final String action, int num){
        if (mDeletedMyStatusIds.size() != 0){
            mDeletedMyStatusIds.clear();
        }

        if(num < 0){
            resumeCDT(mItemPosition);
            return;
        }

        // The position must be stored before the view update, because the methods below read
        // mItemPosition.
        mItemPosition = num;

        final AppCommon.MyStatus status = mHistory.isSelf ? updateMyStatusView(num) : updateBuddyStatusView(num);
        if(status == null){
            return;
        }

        if(!mHistory.isSelf){
            mTvDownload.setVisibility(FileUtils.isValidFile(status.filePath) ? View.GONE : View.VISIBLE);
        }

        // When opened from the viewer list, no timer runs; the sheet is toggled open instead, and
        // a later resumeCDT clears this mode.
        if (mIsFromViewer) {
            mLlReply.setVisibility(View.INVISIBLE);
            changeBottomSheetState();
        }
        else {
            mCountDownTimer = setCountDownTimer(action, num);
            // The timer is created either way but started only when no download is pending.
            if ((mCountDownTimer != null) && (mLlDownloadContainer.getVisibility() != View.VISIBLE)) {
                mCountDownTimer.start();
            }

            if (mIsStatusDelete){
                mIsStatusDelete = false;
            }
        }
    }

    /**
     * Builds, without starting, a timer that fills the item's bar over mCountDownDuration and
     * calls showNextStatus when it ends. After a pause it keeps the bar's progress instead of
     * resetting the bars.
     */
    private CountDownTimer setCountDownTimer(final String action, final int pos){
        int barIndex = -1;

        try {
            final ProgressBar progressBar =  mProgressBars[(mIsFromMyStatuses ? 0 : pos)];

            if (!mIsCDTPaused) {
                barIndex = (mIsFromMyStatuses ? 0 : pos);
                updateProgressbar(action, barIndex, progressBar);
            } else {
                mIsCDTPaused = false;
            }

            // The tick interval is one hundredth of the duration, so a fresh 5000 ms item ticks
            // every 50 ms and moves its bar from 1 toward 100. After a resume, progressValue
            // continues from the bar's current value.
            CountDownTimer tmpCDT = new CountDownTimer(mCountDownDuration, mCountDownDuration / 100) {
                int progressValue = progressBar.getProgress();

                @Override
                public void onTick(long millisUntilFinished) {
                    // Called after every __(interval)__ milliseconds.
                    progressBar.setProgress(++progressValue);
                    // Stores the time left so that pauseCDT followed by resumeCDT continues from
                    // this point.
                    mCDTPausedDuration = millisUntilFinished;
                    resendMyStatus();
                }

                @Override
                public void onFinish() {
                    // Fills the bar before advancing, because the last tick may not land exactly
                    // on 100.
                    progressBar.setProgress(100);
                    showNextStatus(pos);
                }
            };
            return tmpCDT;
        }
        catch (Exception e){

        }

        // Any exception here, such as an index outside mProgressBars, gives null, and callers then
        // skip starting a timer.
        return null;
    }

    /**
     * Runs on every tick but acts only after a resend returned OK. It then redraws the current
     * item as sent, with a white bar and a refreshed date, and lowers the manager's failure count
     * once.
     */
    private void resendMyStatus(){
        if((mResendCode == null) || (mResendCode != MOCA_STATUS_CODE.MOCA_STATUS_OK)){
            return;
        }

        AppCommon.MyStatusHistory myStatusHistory = MyStatusManager.getMyStatusHistory(MainActivity.mLoginInfo.mobileNo);
        // If the user's own list no longer reaches the current index, the saved result is dropped
        // without changing the views.
        if((myStatusHistory == null) || (myStatusHistory.myStatuses.size() == 0) ||
                (myStatusHistory.myStatuses.size() <= mItemPosition)){
            mResendCode = null;
            return;
        }

        final AppCommon.MyStatus selfStatus = myStatusHistory.myStatuses.get(mItemPosition);

        mLlUploadContainer.setVisibility(View.GONE);
        mLlMsgContainer.setVisibility(View.VISIBLE);
        mTvDate.setText(selfStatus.time == 0 ? (selfStatus.state)+"" : MyStatusManager.formatDate(selfStatus.time));
        ProgressBar progressBar =  mProgressBars[(mIsFromMyStatuses ? 0 : mItemPosition)];
        changeProgressBarColor(progressBar, true);

        MyStatusManager.mUpdateFailedCount--;
        // Clearing the code keeps the failure count from being lowered again on the next tick.
        mResendCode = null;
    }

    /**
     * Sets the bars for a move. "prev" empties the bar after pos and restarts pos. Any other
     * non-empty action, such as "next", fills every bar before pos and restarts pos. For example,
     * "next" to index 2 gives bars 0 and 1 the value 100 and bar 2 the value 1. An empty action
     * changes nothing.
     */
    private void updateProgressbar(String action, int pos, ProgressBar progressBar) {
        if (!TextUtils.isEmpty(action)) {
            if (action.equals("prev")) {
                // showPrevStatus passes pos-1 here, so pos+1 is the bar that was playing.
                mProgressBars[pos+1].setProgress(0);
                progressBar.setProgress(1);
            } else {
                if (pos != 0) {
                    for (int i = 0; i < pos; i++) {
                        ProgressBar bar = mProgressBars[i];
                        bar.setProgress(100);
                    }
                }
                progressBar.setProgress(1);
            }
        }
    }

    /**
     * The pause flag is set even when no timer exists, so the next resume or setCountDownTimer
     * treats the bar as paused. The video is only paused while a media player holder exists.
     */
    private void pauseCDT(){
        mIsCDTPaused = true;
        if(mCountDownTimer == null){
            return;
        }
        if (mMediaPlayerHolder != null) {
            mMediaPlayerHolder.pauseVideo();
        }
        // Cancelling stops the ticks, so mCDTPausedDuration keeps the time left at the last tick
        // for resumeCDT.
        mCountDownTimer.cancel();
        mCountDownTimer = null;
    }

    /**
     * Restarts the timer 100 ms later for pos, using the remaining time from the last tick. If a
     * timer already exists by then, it does nothing, so pause and resume calls that arrive close
     * together cannot start two timers.
     */
    private void resumeCDT(final int pos){
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(mCountDownTimer != null){
                    return;
                }

                if (mMediaPlayerHolder != null) {
                    mMediaPlayerHolder.play();
                }
                // Resuming leaves viewer mode, so later showStatus calls start timers again.
                mIsFromViewer = false;
                mCountDownDuration = mCDTPausedDuration;
                mCDTPausedDuration = 0;
                // mIsCDTPaused is still set at this point, so setCountDownTimer keeps the bar's
                // progress and then clears the flag.
                mCountDownTimer = setCountDownTimer("", pos);
                if(mCountDownTimer != null) {
                    mCountDownTimer.start();
                }
            }
        };
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Acts only when a timer exists. It stops and drops the video player, cancels the timer, and
     * returns the position to the first item.
     */
    private void removeCountDownTimer(){
        if (mCountDownTimer != null) {
            if (mMediaPlayerHolder != null) {
                mMediaPlayerHolder.stopVideo();
                mMediaPlayerHolder = null;
            }

            mCountDownTimer.cancel();
            mCountDownTimer = null;
            mItemPosition = 0;
        }
    }

    /**
     * Moves back one item. At index 0 it calls showStatus with -1, which only resumes the current
     * item. When the player was opened for one status, it goes to the next queued history instead,
     * or closes the player when the queue is empty.
     */
    private void showPrevStatus(int pos){
        if (mMediaPlayerHolder != null) {
            mMediaPlayerHolder.stopVideo();
        }

        if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
            changeBottomSheetState();
        }

        if(!mIsFromMyStatuses && (pos < mStatusListSize)){
            showStatus("prev",pos-1);
        }
        else{
            removeCountDownTimer();

            int retStatus = getHistories(true);

            if(retStatus < 0){
                MainActivity.getThis().onBackPressed();
            }
        }
    }

    /**
     * Moves forward one item or, after the last one, to the next queued history. For example, with
     * three items, pos 1 goes to 2, while pos 2 loads the next history or closes.
     */
    private void showNextStatus(int pos){
        if (mMediaPlayerHolder != null) {
            mMediaPlayerHolder.stopVideo();
        }

        if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
            changeBottomSheetState();
        }

        if(!mIsFromMyStatuses && (pos < (mStatusListSize-1))){
            showStatus("next",pos+1);
        }
        else{
            removeCountDownTimer();

            int retStatus = getHistories(true);

            // Closes only while the screen is active, so a timer that finishes during a pause or
            // after detach does not pop another screen.
            if((retStatus < 0) && isActive(null)){
                MainActivity.getThis().onBackPressed();
            }
        }
    }

    // Create New Dynamic Progressbar
    private void createNewProgressBar(Context context, int statusIndex) {
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams pbParam = new LinearLayout.LayoutParams(0, 6, 1.0f);
        pbParam.setMarginEnd(2);
        pbParam.setMargins(0,3,0,3);
        progressBar.setPaddingRelative(2,2,2,2);
        progressBar.setIndeterminate(false);
        changeProgressBarColor(progressBar, true);
        progressBar.setMax(100);
        progressBar.setId(statusIndex);
        mProgressBars[statusIndex] = progressBar;
        mLlProgressBarContainer.addView(progressBar, pbParam);
    }

    /**
     * Success gives white progress on a light track; failure gives red progress on a reddish
     * track.
     */
    private void changeProgressBarColor(ProgressBar progressBar, boolean isSuccess){
        if(isSuccess){
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EEEEEE")));
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFA6969")));
            progressBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
        }
    }

    /**
     * -1 means no ACTION_DOWN has been recorded since the last ACTION_UP.
     */
    private float mInitialY = -1;
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.mpfClRoot:
            case R.id.mpfIvImageStatus:
            case R.id.mpfRlMyStatusContainer:
            case R.id.mpfSvVideoStatus:
            case R.id.mpfGifIvImageStatus:
            case R.id.mpfTvTextStatus: {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mInitialY = event.getY();
                        mDownPress = System.currentTimeMillis();
                        pauseCDT();
                    }
                    // Returning true on DOWN keeps the following UP event coming to this listener.
                    return true;

                    case MotionEvent.ACTION_UP: {
                        // if image is zoomed, only collapse the sheet and resume the CDT
                        if(mIvImageStatus.isZoomed()){
                            if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
                                changeBottomSheetState();
                            }
                            resumeCDT(mItemPosition);
                            return false;
                        }

                        float swipeY = event.getY();
                        int deltaTime = (int)(System.currentTimeMillis()-mDownPress);

                        float distY = swipeY-mInitialY;
                        distY = (distY < 0) ? -distY : distY;

                        // Vertical movement under 150 px counts as a tap or a press, not a swipe.
                        if(distY < 150){
                            if(deltaTime < 200){
                                // short tap
                                if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
                                    mBottomSheetViewer.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                    resumeCDT(mItemPosition);
                                }
                                else {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    MainActivity.getThis().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    // The right half advances and the left half goes back. On a
                                    // 1080 px wide screen the split is at 540, so a tap at x 700
                                    // shows the next item.
                                    int width50Percent = displayMetrics.widthPixels * 50 / 100;
                                    if (event.getX() > width50Percent) {
                                        // Clearing the flag makes the new timer reset the bars
                                        // instead of keeping the paused progress.
                                        mIsCDTPaused = false;
                                        showNextStatus(mItemPosition);
                                    } else {
                                        mIsCDTPaused = false;
                                        showPrevStatus(mItemPosition);
                                    }
                                }
                            }
                            else{
                                // long press, resume the CDT
                                if (mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                                    changeBottomSheetState();
                                }
                                resumeCDT(mItemPosition);
                            }
                        }
                        else{
                            // vertical swipe
                            if(mInitialY != -1){
                                // A finger that ends higher than it started is a swipe up, which
                                // toggles the sheet and keeps the timer paused.
                                if (mInitialY > swipeY) {
                                    changeBottomSheetState();
                                    pauseCDT();
                                }
                                else if (mInitialY < swipeY){
                                    // A swipe down with the sheet closed leaves the player; with
                                    // the sheet open it collapses the sheet and resumes.
                                    if(mBottomSheetViewer.getState() != BottomSheetBehavior.STATE_EXPANDED){
                                        MainActivity.getThis().onBackPressed();
                                        return false;
                                    }

                                    changeBottomSheetState();
                                    resumeCDT(mItemPosition);
                                }
                                else{
                                    changeBottomSheetState();
                                    resumeCDT(mItemPosition);
                                }
                            }
                            else{
                                changeBottomSheetState();
                                pauseCDT();
                            }
                        }
                        // Cleared so that a later UP without a matching DOWN takes the no-origin
                        // branch.
                        mInitialY = -1;
                    }
                    break;
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.mpfIvBack:
                MainActivity.getThis().onBackPressed();
                break;

            case R.id.mvfIvForward:
                forwardChat();
                break;

            case R.id.mvfIvDelete: {
                // Delete goes through MyStatusManager's dialog; update() later rebuilds the player
                // if the status is removed.
                final AppCommon.MyStatus selfStatus = getSelfStatus();
                if (selfStatus != null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(selfStatus.id);
                    MyStatusManager.showMuteDialog(ids, mHistory, "Delete");
                }
            }
            break;

            case R.id.mvfLlBuddyReplyContainer:
                changeBottomSheetState();
                break;

            case R.id.mvfLlFooter:
                ToastMgr.add("click view", mFragmentType.ordinal());
                break;

            case R.id.mpfFlSending: {
                // Tapping the sending indicator switches the item back to its retry view.
                changeUploadingState(false);
            }
            break;

            case R.id.mvfIvSend: {
                String text = mEtReply.getText().toString();
                // The reply subtype must be set before sendIm builds the message; sendIm resets it
                // to None at the end.
                ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.Reply;
                if (TextUtils.isEmpty(text)) {
                    ToastMgr.add(Lang.getText("", "Please type text"), mFragmentType.ordinal());
                    return;
                }
                sendIm(text);
            }
            break;

            // Menu Button Action
            case R.id.mpfIvMenu:
                showUserPopupMenu(true);
                break;

            case R.id.mpfTvRetry: {
                // This handler only changes the views, showing the sending state for 2 s and then
                // the retry view again; the resend itself happens in updateMyStatusView.
                changeUploadingState(true);
                mTvRetry.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeUploadingState(false);
                    }
                }, 2000);
            }
            break;

            case R.id.mpfTvDownload: {
                mTvDownload.setVisibility(View.GONE);
                mPbDownloading.setVisibility(View.VISIBLE);
                final AppCommon.MyStatus buddyStatus = mHistory.myStatuses.get(mItemPosition);
                if (buddyStatus != null) {
                    if (!FileUtils.isValidFile(buddyStatus.filePath)) {
                        // Starts a download by the id at the same index; the result comes back
                        // through updateDownloadStatus.
                        Moca.instance().downloadFile(mMyStatusIds.get(mItemPosition));
                    }
                }
            }
            break;

            case R.id.mpfPbDownloading: {
                mTvDownload.setVisibility(View.VISIBLE);
                mPbDownloading.setVisibility(View.GONE);
                Moca.instance().cancelFile(mMyStatusIds.get(mItemPosition));
            }
            break;

            case R.id.mpfTvExpandMsg: {
                mTvExpandMsg.setVisibility(View.GONE);
                mTvMsg.setMaxLines(Integer.MAX_VALUE);
            }
            break;
        }
    }

    /**
     * With isShow it pauses the timer and opens a menu holding only a mute or unmute item. Any
     * selection or dismissal calls back with false, which closes the menu and resumes the timer.
     */
    private void showUserPopupMenu(boolean isShow){
        if(mUserPopupMenu != null){
            mUserPopupMenu.dismiss();
            mUserPopupMenu = null;
        }

        if(!isShow) {
            resumeCDT(mItemPosition);
            return;
        }

        pauseCDT();

        mUserPopupMenuItems.clear();
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("mute", -1, (mHistory.isMuted ? "Unmute" : "Mute")));

        mUserPopupMenu = new CustomPopupMenu(getActivity(), -1, null, null);
        mUserPopupMenu.setItems(mUserPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int pos, boolean isItemClick, CustomPopupMenu.CustomPopupMenuItem item) {
                if(isItemClick){
                    switch (item.id){
                        case "like": {
                            setLikeAndDislike(true);
                        }
                        break;

                        case "mute": {
                            MyStatusManager.showMuteDialog(null, mHistory, (mHistory.isMuted ? "Unmute" : "Mute"));
                        }
                        break;

                        case "dislike": {
                            setLikeAndDislike(false);
                        }
                        break;
                    }
                }
                showUserPopupMenu(false);
            }
        });
        mUserPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        mUserPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mUserPopupMenu.setGravity(Gravity.TOP | Gravity.END);
        mUserPopupMenu.setOutsideTouchable(true);
        mUserPopupMenu.showAsDialog();
    }
    
    /**
     * Sends a like or dislike for the contact's current item and shows a toast only when the call
     * returns OK.
     */
    private void setLikeAndDislike(boolean isLike){
        final AppCommon.MyStatus buddyStatus = mHistory.myStatuses.get(mItemPosition);
        if (Moca.instance().updateLikesForMyStatus(buddyStatus.id, isLike) ==  MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add((isLike ? "Liked" : "DisLiked"), mFragmentType.ordinal());
        }
    }

    /**
     * Sends a text reply to the contact's current item. On success it clears the box, closes the
     * sheet and stores a local chat message in the Sending state with a reply quote of the status.
     */
    private void sendIm(String text){
        if((mHistory == null) || (mHistory.myStatuses.size() <= mItemPosition)){
            return;
        }
        final AppCommon.MyStatus myStatus = mHistory.myStatuses.get(mItemPosition);
        if(myStatus == null) return;

        AppCommon.ChatMsg userMap = null;
        AppUtils.hideKeyboard();
        // The timer resumes before the send, and a failed send does not pause it again.
        resumeCDT(mItemPosition);

        String replyMsg = ReplyMsg.setReplyMsg(myStatus, userMap, text);
        // When the config flag is set, the reply text is wrapped in an exchange message and sent
        // as XML.
        if(AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX){
            AppCommon.ExChangeMsg xChangeMsg = new AppCommon.ExChangeMsg(replyMsg,0,ChatViewRecyclerViewFragment.mChatSubType,"");
            replyMsg = xChangeMsg.toXmlString();
        }

        StringBuffer replyId = new StringBuffer();

        // sendIM writes the new message's id into replyId, which becomes the local chat message's
        // id.
        MOCA_STATUS_CODE statusCode = Moca.instance().sendIM(replyMsg, mHistory.phoneNumber, null, replyId);
        if(statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("", "Sending Reply"), mFragmentType.ordinal());
            mEtReply.setText("");
            changeBottomSheetState();
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
            chatMsg.id = replyId.toString();
            chatMsg.msg = replyMsg;
            chatMsg.phoneNumber = mHistory.phoneNumber;
            chatMsg.displayName = mHistory.displayName;
            chatMsg.msgAt = System.currentTimeMillis();
            chatMsg.type = AppCommon.ChatType.Msg;
            chatMsg.status = AppCommon.ChatStatus.Sending;

            // A text status is quoted with its decoded text; a media status is quoted with its
            // file path.
            if(myStatus.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text){
                String textMsg = MyUtils.getValue(myStatus.payload,"msg");
                String decodedMsg = AppUtils.base64Decode(textMsg);
                chatMsg.replyMsg = new ReplyMsg(text, myStatus.type.name(), null, null, decodedMsg, mHistory.phoneNumber, mHistory.phoneNumber, myStatus.id, ReplyMsg.ReplyType.MyStatus, 0);
            }
            else {
                chatMsg.replyMsg = new ReplyMsg(text, myStatus.type.name(), null, myStatus.filePath, null, mHistory.phoneNumber, mHistory.phoneNumber, myStatus.id, ReplyMsg.ReplyType.MyStatus, 0);
            }

            AppDataManager.getInstance().addChatMsg(chatMsg, false);
        }

        // Reset whether or not the send succeeded, so later chats are not marked as replies.
        ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
    }

    /**
     * Builds one chat message from the user's own current status (decoded text, or an image or
     * video transfer of its file) and opens the contact picker with it.
     */
    private void forwardChat(){
        AppCommon.MyStatus myStatus = getSelfStatus();
        if(myStatus == null){
            return;
        }

        ArrayList<AppCommon.ChatMsg> gchatMsgs = new ArrayList<>();
        AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();

        switch (myStatus.type) {
            case Text:
                chatMsg.type = AppCommon.ChatType.Msg;
                String textMsg = MyStatusManager.getValue(myStatus.payload,"msg");
                String decodedMsg = AppUtils.base64Decode(textMsg);
                chatMsg.msg = decodedMsg;
                break;

            case Image:
                chatMsg.type = AppCommon.ChatType.FtImage;
                chatMsg.ft = new AppCommon.FileTransfer(true, myStatus.filePath);
                break;

            case Video:
                chatMsg.type = AppCommon.ChatType.FtVideo;
                chatMsg.ft = new AppCommon.FileTransfer(true, myStatus.filePath);
                break;
        }
        chatMsg.msgAt = System.currentTimeMillis();
        gchatMsgs.add(chatMsg);

        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, gchatMsgs);
    }

    /**
     * Reads the user's own history from MyStatusManager again, not from mHistory; returns null
     * when the index is past its end.
     */
    private AppCommon.MyStatus getSelfStatus(){
        AppCommon.MyStatusHistory myStatusHistory = MyStatusManager.getMyStatusHistory(MainActivity.mLoginInfo.mobileNo);
        if((myStatusHistory == null) || (myStatusHistory.myStatuses.size() <= mItemPosition)){
            return null;
        }

        return myStatusHistory.myStatuses.get(mItemPosition);
    }

    /**
     * Switches the current item between the sending look (white bar, spinner) and the retry look
     * (red bar, retry text), and shows the state name as the date.
     */
    private void changeUploadingState(boolean isProgress){
        AppCommon.MyStatusHistory myStatusHistory = MyStatusManager.getMyStatusHistory(MainActivity.mLoginInfo.mobileNo);
        if((myStatusHistory == null)){
            return;
        }

        AppCommon.MyStatusState state = myStatusHistory.myStatuses.get(mItemPosition).state;
        changeProgressBarColor(mProgressBars[(mIsFromMyStatuses ? 0 : mItemPosition)], isProgress);
        mTvRetry.setVisibility(isProgress ? View.GONE : View.VISIBLE);
        mFlSending.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        mTvDate.setText(""+state);
    }

    /**
     * Toggles only between expanded and collapsed; during dragging or settling the call does
     * nothing.
     */
    public void changeBottomSheetState(){
        int state = mBottomSheetViewer.getState();
        switch (state){
            case BottomSheetBehavior.STATE_EXPANDED:
                mBottomSheetViewer.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case BottomSheetBehavior.STATE_COLLAPSED:
                mBottomSheetViewer.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
    }

    @Override
    public void onCDTStateChangeListener(String msg){
        switch (msg){
            case "CDT Pause":
                pauseCDT();
                break;

            case "CDT Resume":
            {
                if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
                    changeBottomSheetState();
                }
                resumeCDT(mItemPosition);
            }
            break;

            case "Swipe Up":
            {
                if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_COLLAPSED){
                    mBottomSheetViewer.setState(BottomSheetBehavior.STATE_EXPANDED);
                    pauseCDT();
                }
            }
            break;

            case "CDT Clicked":
            {
                if(mBottomSheetViewer.getState() == BottomSheetBehavior.STATE_EXPANDED){
                    mBottomSheetViewer.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    resumeCDT(mItemPosition);
                }
                else {
                    mIsCDTPaused = false;
                    showNextStatus(mItemPosition);
                }
            }
            break;

            case "Swipe Down":
            {
                changeBottomSheetState();
                resumeCDT(mItemPosition);
            }
            break;
        }
    }

    @Override
    public void onMediaPlayerComplete(boolean isMediaPlayerCompleted) {
        if(isMediaPlayerCompleted){
            mMediaPlayerHolder.stopVideo();
        }
    }

    /**
     * Refreshes the date line every 30 s by reposting itself; onPause removes it, and load() posts
     * it again.
     */
    private Runnable updateMyStatusDateToUI = new Runnable() {
        @Override
        public void run() {
            setMyStatusDateText();
            mHandler.postDelayed(this,30*1000);
        }
    };

    /**
     * Rewrites the date for the user's own current item. It returns early unless a later item
     * exists, so with three items only indexes 0 and 1 are refreshed.
     */
    private void setMyStatusDateText(){
        if(mHistory.isSelf) {
            if(mItemPosition >= (mStatusListSize-1)){
                return;
            }
            AppCommon.MyStatusHistory myStatusHistory = MyStatusManager.getMyStatusHistory(MainActivity.mLoginInfo.mobileNo);
            if((myStatusHistory == null)){
                return;
            }

            AppCommon.MyStatus selfStatus = myStatusHistory.myStatuses.get(mItemPosition);
            if(selfStatus == null){
                return;
            }

            long time = selfStatus.time;
            mTvDate.setText(time == 0 ? (selfStatus.state)+"" : MyStatusManager.formatDate(time));
        }
    }

    public void setThis(MyStatusPlayerFragment mThis){
        MyStatusPlayerFragment.mThis = mThis;
    }
    /**
     * Returns null until an instance has been attached.
     */
    public static MyStatusPlayerFragment getThis(){
        return mThis;
    }

    /**
     * Reports whether the attached player is active. With no number it checks only that. For the
     * user's own history the number must belong to the logged-in user; for a contact it must equal
     * the history's number.
     */
    public static boolean isActive(String buddyNo){
        if(mThis != null){
            if(TextUtils.isEmpty(buddyNo)){
                return mThis.mIsActiveView;
            }
            else if(mThis.mHistory.isSelf) {
                if(MainActivity.isSelf(buddyNo)){
                    return mThis.mIsActiveView;
                }
            }
            else if(buddyNo.equals(mThis.mHistory.phoneNumber)){
                return mThis.mIsActiveView;
            }
        }
        return false;
    }

    /**
     * Matches when both the contact number and the status id on screen are equal to the arguments.
     * It expects an attached instance that has already shown an item.
     */
    public static boolean isMatch(String buddyNo, String myStatusId){
        if(buddyNo.equals(mThis.mHistory.phoneNumber) && (mThis.mPlayingStatusId.equals(myStatusId))){
            return true;
        }
        return false;
    }

    /**
     * Refreshes the viewer count of the item on screen; contact histories are left as they are.
     */
    public void updateViewCount(){
        if(mHistory.isSelf) {
            final AppCommon.MyStatus selfStatus = mHistory.myStatuses.get(mItemPosition);

            int viewedCount = selfStatus.getViewedCount();

            mTvViewerCount.setText(""+viewedCount);
        }
    }
}
