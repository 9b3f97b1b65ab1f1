/*
 * Shows the profile screen for one contact, a group, or a blast group: a square header picture
 * with a collapsing title, a phone row, a strip of shared media, mute and notification rows, a
 * block or disable row, and a short list of members or groups in common. onCreate binds and themes
 * the views. onStart and onNewIntent both call onStartView, which rebuilds every section from
 * mContact and starts a delayed background task that fills in the media thumbnails. A static mThis
 * reference, guarded by mIsActiveView (set in onStartView and onResume, cleared in onStop), lets
 * the static update, isMatch and setContactOffline methods push outside events into whichever
 * instance is showing. Most navigation actions call finish() first and then ask MainActivity to
 * switch to a fragment, so the profile does not stay on the back stack.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.UpdatePictureAsyncTask;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.subtitlecollapingtoolbar.AppBarStateChangeListener;
import com.ixrofen.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Every view registered with setOnClickListener(this) is handled by the single onClick switch
 * below. Permission results are passed to AppPermission before the framework sees them.
 */
public class BuddyProfileActivity extends AppCompatActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final boolean ENABLE_DELETE_CONTACT = false;
    /**
     * Caps how many rows the participant list shows. With 14 contacts the list shows 10 rows and
     * the "more" link reads "4 more"; the full list is reached through the GroupParticipants
     * fragment.
     */
    private static final int MAX_BUDDIES = 10;
    private static final String TAG = "BuddyProfileActivity";
    /**
     * Set to true only by the contact menu's delete path, when MocaBridge.deleteContact returns an
     * empty string; nothing in this class resets it.
     */
    public static boolean mIsPerformedDeleteContact;
    /**
     * Media items from the chat history in newest-first order, built by onStartView. Each entry
     * keeps a reference to its thumbnail ImageView so GalleryAsyncTask can replace the placeholder
     * icon, and the list is also the source for the image playlist built in generateImageList.
     */
    private final ArrayList<AppCommon.GalleryImage> mGalleryImageList = new ArrayList<>();
    /**
     * For groups, prepareGroupData fills this with member phone numbers other than the signed-in
     * user; updateBlastGroupInfo appends display names. The static isMatch and update methods test
     * membership here to decide whether an event with no group id concerns the shown group.
     */
    private final List<String> mGroupContactNos = new ArrayList<>();
    /**
     * Created with the activity on the main thread, so the delayed gallery runnable also runs on
     * the main thread and can start an AsyncTask from there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Phone numbers of every member whose role is not plain participant, which covers both owner
     * and moderators. Rebuilt by prepareGroupData and read by the add-participant check, the popup
     * menu and the adapters' role labels.
     */
    private final List<String> mSelectedModerators = new ArrayList<>();
    /**
     * Rows backing the participant list. This holds group members from prepareGroupData, groups in
     * common from commonGroupInfo, or blast members from updateBlastGroupInfo. Each builder clears
     * it first, and updateListView shows at most MAX_BUDDIES of its entries.
     */
    private final List<AppCommon.MyContact> mContacts = new ArrayList<>();
    /**
     * Posted 500 ms after the media strip is built, so decoding thumbnails starts after the first
     * layout pass instead of delaying it.
     */
    private final Runnable mGalleryRunnable = new Runnable() {
        @Override
        public void run() {
            refreshGalleryAsyncTask();
        }
    };
    /**
     * The instance that most recently ran onCreate or onResume; the static entry points at the
     * bottom read and modify it directly.
     */
    private static BuddyProfileActivity mThis;
    /**
     * Set from the picture task's callback. If either this flag or mIsValidUri is true, a real
     * picture exists: tapping the photo opens the full image, and the edit popup offers removal.
     */
    private boolean mIsPicPathAvailable = false;
    private boolean mIsValidUri = false;
    /**
     * The picture task currently running, if any. setImage cancels it before starting a new one,
     * and onPause cancels it as well.
     */
    private UpdatePictureAsyncTask mPicUpdate = null;
    private GalleryAsyncTask mGalleryAsyncTask = null;
    /**
     * Registered with ImagePreviewViewPagerFragment in onActivityResults. When the user confirms a
     * picked picture, it uploads the picture, removes the preview and scribble fragments from
     * MainActivity's stack, and then steps back once.
     */
    private final ProfileFullImageFragment.OnCustomPicListener listener = new ProfileFullImageFragment.OnCustomPicListener() {
        @Override
        public void onCustomPic(AppCommon.ImagePreview ip) {
            setCustomPicture(ip.payload);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImagePreview);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImageScribble);
            MainActivity.getThis().onBackPressed(TAG + "=>OnCustomPicListener=>onCustomPic");
        }
    };
    /**
     * Guards the static entry points: events that arrive while the screen is stopped are ignored.
     */
    private boolean mIsActiveView = false;
    /**
     * The signed-in user's role in the shown group, computed in updateGroupInfo. For single
     * contacts it keeps its participant default, which hides the group edit menu item and the
     * picture-change path.
     */
    private MOCA_GROUP_ROLE mContactRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
    /**
     * Follows the app bar's collapse state so onPrepareOptionsMenu can tint the menu icons to
     * contrast with the header behind them.
     */
    private boolean mIsCollapsed = true;
    private boolean mIsDeviceInfoUiRequested = false;
    private boolean mIsDeviceInfoSvrRequested = false;
    private AppCommon.MyContact mContact = null;
    /**
     * Starts as an empty string rather than null, so the equals and isSelf checks in the popup
     * menu and adapters work before any group data is loaded.
     */
    private String mGroupOwnerNo = "";
    private Context mContext;
    /**
     * Index of the tapped image within the list generateImageList returns; it is only meaningful
     * right after that call.
     */
    private int mCurrentImagePos;
    private ListView mLvGroupParticipants;
    private SwitchCompat mSwMute;
    private GroupContactsAdapter mAdapter;
    private ImageView mIvPhoto, mIvEditPhoto, mIvAddParticipant, mIvMap;
    private TextView mTvBuddyDisplayChar, mTvDisplayName, mTvPhoneNumber, mTvParticipantCount, mTvGroupDisabled, mTvTotCount;
    private RelativeLayout mRlMuteHolder;
    private LinearLayout mLlBlockContact, mLlMediaHolder, mLlNotificationHolder, mLlGalleryHolder, mLlNotification, mLlMute, mLlShowOnMap, mLlMessage, mLlPartyHolder, mLlPhoneHolder, mLlTotCount;
    private TextView mTvMutePeriod, mTvBlockContact, mTvNotificationOpt, mTvStarredMsgCount, mTvPartyTitle, mTvImageCount, mTvStatusMsg, mTvViewMore;
    private RecyclerView mRvGroupParticipants;
    /**
     * Notification settings for the shown contact or group. The contact branch of onStartView sets
     * it, as do updateGroupInfo and the static update methods. The blast branch returns before
     * setMuteOption reads it.
     */
    private MocaSettings.MOCA_NOTIFICATIONS mNotification;
    private ActivityLifeCycleObserver mObserver;
    private ProgressBar mProgressBar;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private Dialog mAddContactDialog;
    private GroupContactsRvAdapter mRvAdapter;
    private CustomPopupMenu mUserPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mUserPopupMenuItems = new ArrayList<>();
    private CustomPopupMenu mContactPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mContactPopupMenuItems = new ArrayList<>();
    private NestedScrollView mNsvContentBuddyProfile;

    public BuddyProfileActivity() {
    }

    /**
     * True only while a profile is visible and has a contact loaded; this uses the same three
     * checks as the guards in the static update methods.
     */
    public static boolean isActive() {
        return mThis != null && mThis.mIsActiveView && mThis.mContact != null;
    }

    /**
     * An empty title leaves the current title as it is, but the subtitle is always rewritten.
     * Returns early when called before onCreate has found the collapsing layout.
     */
    private void setActionBarTitle(String title, String subTitle) {
        if (mCollapsingToolbarLayout == null) {
            return;
        }
        if (!TextUtils.isEmpty(title)) {
            mCollapsingToolbarLayout.setTitle(title);
        }
        setActionBarSubTitle(subTitle);
    }

    /**
     * A null subtitle becomes an empty string, so a missing subtitle clears any earlier one in
     * both the support action bar and the collapsing layout.
     */
    public void setActionBarSubTitle(String subTitle) {
        if (subTitle == null) {
            subTitle = "";
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subTitle);
        }
        mCollapsingToolbarLayout.setSubtitle(subTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any other setup, so static callbacks that arrive during creation
        // already see this instance.
        setThis(this);

        setContentView(R.layout.activity_buddy_profile);
        // The observer is bound to this activity's result registry. The startActivityForResult
        // override routes requests through it, so picker results reach the observer instead of the
        // legacy result path.
        mObserver = new ActivityLifeCycleObserver(getActivityResultRegistry());
        getLifecycle().addObserver(mObserver);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;

        // When the Moca instance exists it is pointed at this activity as its context; otherwise a
        // toast is queued instead.
        if (Moca.instance() != null) {
            Moca.instance().updateContext(BuddyProfileActivity.this);
        } else {
            ToastMgr.add("Profile view..");
        }

        ToastMgr.init(this);
        AppLifeCycle.setState("active");

        final Toolbar toolbar = findViewById(R.id.abpToolbar);
        setSupportActionBar(toolbar);

        // The intent must carry the contact as a Serializable extra under "buddy_intent". If the
        // stored copy of the same number reports a different presence, the stored copy replaces
        // the one from the intent, so a stale extra does not show outdated presence.
        mContact = (AppCommon.MyContact) getIntent().getSerializableExtra("buddy_intent");
        AppCommon.MyContact tmpContact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
        if (tmpContact != null) {
            if (!tmpContact.presence.equalsIgnoreCase(mContact.presence)) {
                mContact = tmpContact;
            }
        }

        final CoordinatorLayout coordinatorLayout = findViewById(R.id.bpfCoordinatorLayout);
        final AppBarLayout appBarLayout = findViewById(R.id.bpfAppBarLayout);
        mCollapsingToolbarLayout = findViewById(R.id.bpfCollapseToolbarLayout);
        // The expanded title sits 20 dp from the start edge, with a bottom margin of minus 220 dp.
        // Both values are converted from dp by ScreenInfo.getDPIvalue.
        mCollapsingToolbarLayout.setExpandedTitleMargin(ScreenInfo.getDPIvalue(20), 0, 0, ScreenInfo.getDPIvalue(-220));
        mCollapsingToolbarLayout.setScrimAnimationDuration(300);
        mCollapsingToolbarLayout.setContentScrimColor(MainActivity.getColorPrimary());
        // The scrim starts hidden; the second argument animates the change when it is later shown
        // during collapse.
        mCollapsingToolbarLayout.setScrimsShown(false, true);

        final RelativeLayout fullImageHolder = findViewById(R.id.bpfRlProfileImageHolder);
        mIvPhoto = findViewById(R.id.bpfIvPhoto);
        mTvBuddyDisplayChar = findViewById(R.id.bpfTvChar);
        mProgressBar = findViewById(R.id.bpfProgressBar);
        mIvEditPhoto = findViewById(R.id.bpfIvEditPhoto);

        //show on map
        mIvMap = findViewById(R.id.bpfIvMap);

        mTvDisplayName = findViewById(R.id.bpfTvDisplayName);
        ScrollView scrollViewContent = findViewById(R.id.bpfSvRoot);
        mNsvContentBuddyProfile = findViewById(R.id.bpfNsvContentBuddyProfile);
        mLlGalleryHolder = findViewById(R.id.bpfLlGalleryHolder);

        //group status
        mTvGroupDisabled = findViewById(R.id.bpfTvGroupDisabled);

        //media
        mTvPartyTitle = findViewById(R.id.bpfTvPartyTitle);
        mLlMediaHolder = findViewById(R.id.bpfLlMediaHolder);
        final TextView lblMedia = findViewById(R.id.bpfTvMediaTitle);
        mTvImageCount = findViewById(R.id.bpfTvMediaCount);
        mRlMuteHolder = findViewById(R.id.bpfRlMute);
        mLlMute = findViewById(R.id.bpfLlMute);
        mSwMute = findViewById(R.id.bpfSwMute);
        final TextView lblMute = findViewById(R.id.bpfTvMuteTitle);
        final TextView lblNotification = findViewById(R.id.bpfTvNotificationTitle);
        final TextView lblShowOnMap = findViewById(R.id.bpfTvShowOnMap);
        final TextView lblStarredMessage = findViewById(R.id.bpfTvStarredMsgTitle);
        final TextView lblTotCount = findViewById(R.id.bpfTvTotCountTitle);
        final TextView lblCountAudio = findViewById(R.id.bpfTvAudio);
        final TextView lblCountText = findViewById(R.id.bpfTvChat);
        final TextView lblCountVideo = findViewById(R.id.bpfTvVideo);
        mTvMutePeriod = findViewById(R.id.bpfTvMutePeriod);
        mLlBlockContact = findViewById(R.id.bpfLlBlockContact);

        mLlShowOnMap = findViewById(R.id.bpfLlShowOnMap);
        mLlShowOnMap.setVisibility(View.VISIBLE);
        mTvBlockContact = findViewById(R.id.bpfTvBlockContact);
        mLlNotificationHolder = findViewById(R.id.bpfLlNotificationHolder);
        mLlNotification = findViewById(R.id.bpfLlNotification);
        mTvNotificationOpt = findViewById(R.id.bpfTvNotificationOpt);
        final LinearLayout llStarredMessage = findViewById(R.id.bpfLlStarredMsg);
        mTvStarredMsgCount = findViewById(R.id.bpfTvStarredMsgCount);

        //Phone tab
        final TextView lblMobileNo = findViewById(R.id.bpfTvPhoneTitle);
        mLlMessage = findViewById(R.id.bpfLlMessage);
        LinearLayout llAudioCall = findViewById(R.id.bpfLlAudioCall);
        LinearLayout llVideoCall = findViewById(R.id.bpfLlVideoCall);
        mTvPhoneNumber = findViewById(R.id.bpfTvPhoneNumber);
        // Long-pressing the number copies it like the copy icon does. Returning false reports the
        // long click as not consumed.
        mTvPhoneNumber.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.copyToClipboard(getThis(), mTvPhoneNumber.getText().toString(), true);
                return false;
            }
        });

        final ImageView ivCopyPhoneNumber = findViewById(R.id.bpfIvCopyPhoneNumber);
        mTvStatusMsg = findViewById(R.id.bpfTvStatusMsg);
        mLlPartyHolder = findViewById(R.id.bpfLlPartyHolder);
        mIvAddParticipant = findViewById(R.id.bpfIvAddParticipant);
        mTvParticipantCount = findViewById(R.id.bpfTvPartyCount);
        final ImageView ivSearchParticipant = findViewById(R.id.bpfIvSearchParticipant);
        mLvGroupParticipants = findViewById(R.id.bpfLvGroupParticipants);
        mRvGroupParticipants = findViewById(R.id.bpfRvGroupParticipants);
        mTvViewMore = findViewById(R.id.bpfTvViewMore);
        mLlPhoneHolder = findViewById(R.id.bpfLlPhoneHolder);
        mLlTotCount = findViewById(R.id.bpfLlTotCount);
        mTvTotCount = findViewById(R.id.bpfTvTotCount);


        // hide total count
        mLlTotCount.setVisibility(View.GONE);
        // hide starred messages
        llStarredMessage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        // All of these views share the activity's onClick switch, which branches on the view id.
        ivCopyPhoneNumber.setOnClickListener(this);
        mIvEditPhoto.setOnClickListener(this);
        mLlNotification.setOnClickListener(this);
        mIvMap.setOnClickListener(this);
        mLlShowOnMap.setOnClickListener(this);
        mIvPhoto.setOnClickListener(this);
        mTvBuddyDisplayChar.setOnClickListener(this);
        mLlBlockContact.setOnClickListener(this);
        mIvAddParticipant.setOnClickListener(this);
        ivSearchParticipant.setOnClickListener(this);
        mLlMessage.setOnClickListener(this);
        llAudioCall.setOnClickListener(this);
        llVideoCall.setOnClickListener(this);
        lblMedia.setOnClickListener(this);
        mTvViewMore.setOnClickListener(this);

        // custom theme
        if (CustomTheme.getInstance() == null) {
            CustomTheme.init(this);
        }

        // hide edit photo and map
        mIvEditPhoto.setVisibility(View.GONE);
        mIvMap.setVisibility(View.GONE);

        //make image a square
        final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The header becomes a square whose side is the shorter display dimension; on a 1080 by
        // 2160 display the app bar is 1080 by 1080.
        params.width = params.height = Math.min(ScreenInfo.getDisplayAreaSize().width, ScreenInfo.getDisplayAreaSize().height);
        appBarLayout.setLayoutParams(params);
        // IDLE, meaning partly scrolled, counts as expanded. Each change calls
        // invalidateOptionsMenu so onPrepareOptionsMenu re-tints the icons for the new background.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == AppBarStateChangeListener.State.EXPANDED || state == AppBarStateChangeListener.State.IDLE) {
                    mIsCollapsed = false;
                    invalidateOptionsMenu();
                } else if (state == AppBarStateChangeListener.State.COLLAPSED) {
                    mIsCollapsed = true;
                    invalidateOptionsMenu();
                }
            }
        });

        Window window = this.getWindow();

        // let the window draw the system bar backgrounds
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(MainActivity.getColorPrimaryDark());

        coordinatorLayout.setBackgroundColor(MainActivity.getColorAppBgLite());

        // The content scroll view background differs only between the dark theme and all other
        // themes.
        if (CustomTheme.isDarkTheme()) {
            scrollViewContent.setBackgroundColor(MainActivity.getColorPrimaryDark());
        } else {
            scrollViewContent.setBackgroundColor(MainActivity.getColorAppBgLite());
        }

        lblMedia.setTextColor(MainActivity.getColorAppIcon(false));
        lblMute.setTextColor(MainActivity.getColorAppDisplayText());
        lblNotification.setTextColor(MainActivity.getColorAppDisplayText());
        lblShowOnMap.setTextColor(MainActivity.getColorAppDisplayText());
        lblStarredMessage.setTextColor(MainActivity.getColorAppDisplayText());
        lblTotCount.setTextColor(MainActivity.getColorAppDisplayText());
        mTvPhoneNumber.setTextColor(MainActivity.getColorAppDisplayText());
        mTvImageCount.setTextColor(MainActivity.getColorAppDisplayText());
        mIvAddParticipant.setColorFilter(MainActivity.getColorAppDisplayText());

        mTvStatusMsg.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvMutePeriod.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvNotificationOpt.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvStarredMsgCount.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvTotCount.setTextColor(MainActivity.getColorAppDisplaySubText());
        lblCountText.setTextColor(MainActivity.getColorAppDisplaySubText());
        lblCountAudio.setTextColor(MainActivity.getColorAppDisplaySubText());
        lblCountVideo.setTextColor(MainActivity.getColorAppDisplaySubText());
        ivSearchParticipant.setColorFilter(MainActivity.getColorAppDisplaySubText());
        mTvViewMore.setTextColor(MainActivity.getColorAppDisplaySubText());
        // Recolors the white drop-down arrow to the sub-text color and places it at the start of
        // the "more" link.
        Drawable drawable = BitmapUtils.getColorFilter(R.drawable.drop_down, Color.WHITE, MainActivity.getColorAppDisplaySubText());
        mTvViewMore.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

        lblMobileNo.setTextColor(MainActivity.getColorAppDisplayOppText());
        // lblMedia was given the icon color above; this later call replaces it, so the media title
        // ends up in the opposite-text color.
        lblMedia.setTextColor(MainActivity.getColorAppDisplayOppText());
        mTvPartyTitle.setTextColor(MainActivity.getColorAppDisplayOppText());
        mTvParticipantCount.setTextColor(MainActivity.getColorAppDisplayOppText());

        // The section cards get the medium primary color in the dark theme and the app background
        // otherwise; the list and "more" link use the lighter background in light themes.
        if (CustomTheme.isDarkTheme()) {
            mLlMediaHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlNotificationHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlBlockContact.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlTotCount.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlPartyHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlPhoneHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLvGroupParticipants.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mRvGroupParticipants.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mTvViewMore.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        } else {
            mLlMediaHolder.setBackgroundColor(MainActivity.getColorAppBg());
            mLlNotificationHolder.setBackgroundColor(MainActivity.getColorAppBg());
            mLlBlockContact.setBackgroundColor(MainActivity.getColorAppBg());
            mLlTotCount.setBackgroundColor(MainActivity.getColorAppBg());
            mLlPartyHolder.setBackgroundColor(MainActivity.getColorAppBg());
            mLlPhoneHolder.setBackgroundColor(MainActivity.getColorAppBg());
            mLvGroupParticipants.setBackgroundColor(MainActivity.getColorAppBgLite());
            mRvGroupParticipants.setBackgroundColor(MainActivity.getColorAppBgLite());
            mTvViewMore.setBackgroundColor(MainActivity.getColorAppBgLite());
        }

        // The picture area behind the photo is light gray for the white theme, a dedicated
        // resource color for the dark theme, and the app background otherwise.
        if (CustomTheme.isWhiteTheme()) {
            fullImageHolder.setBackgroundColor(Color.LTGRAY);
        } else if (CustomTheme.isDarkTheme()) {
            fullImageHolder.setBackgroundColor(AppUtils.getResourceColor(getThis(), R.color.darkTheme_contact_popup_bg));
        } else {
            fullImageHolder.setBackgroundColor(MainActivity.getColorAppBg());
        }

        // edit picture button
        mIvEditPhoto.setColorFilter(MainActivity.getColorAppIcon(false));
    }

    @Override
    public void onStart() {
        super.onStart();
        onStartView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current for later reads. The contact is replaced only when the
        // new intent carries one, and the whole screen is rebuilt on this same instance.
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent.getSerializableExtra("buddy_intent") != null)
            mContact = (AppCommon.MyContact) intent.getSerializableExtra("buddy_intent");

        onStartView();
    }

    private void onStartView() {
        // Marked active before the null check, so a screen that navigates back here still counts
        // as active until onStop runs.
        mIsActiveView = true;
        if (mContact == null) {
            // Without a contact there is nothing to show, so MainActivity handles a back press and
            // no view is filled.
            MainActivity.getThis().onBackPressed();
            return;
        }
        ToastMgr.init(this);

        // The array supplies the title at index 0 and the subtitle at index 1. A null result stops
        // the rebuild before any section is touched.
        final String[] info = AppDataManager.getInstance().getContactInfo(mContact);
        if (info == null)
            return;

        setActionBarTitle(info[0], info[1]);

        // Passes true as the picture task's request flag; refreshes triggered by static events
        // pass false.
        setImage(true);
        mIvEditPhoto.setVisibility(View.GONE);
        mTvDisplayName.setVisibility(View.GONE);

        mTvPhoneNumber.setText(mContact.phoneNumber);

        updateDeviceInfo(false);

        updateContactStatusMsg();

        // Groups have no phone row. Blast groups hide it again in their own branch.
        mLlPhoneHolder.setVisibility(mContact.isGroup ? View.GONE : View.VISIBLE);

        // The blast branch returns early and hides every section that needs a chat history or
        // notification settings, so mNotification is never read for blast groups.
        if (mContact.isBlast) {
            updateBlastGroupInfo();
            mIvMap.setVisibility(View.GONE);
            mLlShowOnMap.setOnClickListener(null);
            mLlShowOnMap.setVisibility(View.GONE);
            mLlMediaHolder.setVisibility(View.GONE);
            mLlNotificationHolder.setVisibility(View.GONE);
            mLlPhoneHolder.setVisibility(View.GONE);
            mTvGroupDisabled.setVisibility(View.GONE);
            mLlMessage.setVisibility(View.GONE);
            mLlTotCount.setVisibility(View.GONE);
            return;
        } else if (mContact.isGroup) {
            // updateGroupInfo also sets mNotification from the group settings before the
            // notification row text below reads it.
            updateGroupInfo(true);
            mIvMap.setVisibility(View.GONE);
            mLlShowOnMap.setOnClickListener(null);
            mLlShowOnMap.setVisibility(View.GONE);
        } else {
            // Single contact: the list shows groups in common, and the notification settings are
            // looked up by phone number.
            commonGroupInfo();
            mNotification = Moca.instance().getNotificationsByContactNo(mContact.phoneNumber);

            // hide the block option for unknown contacts
            if (!mContact.isKnownContact()) {
                mLlBlockContact.setVisibility(View.GONE);
            }
            updateBlockOrUnblockLayout();
            mIvMap.setVisibility(View.VISIBLE);
            updatePin();
        }

        mTvNotificationOpt.setText(mNotification.isCustomizationOn() ? Lang.getText("V380", "Enabled") : Lang.getText("V381", "Disabled"));
        // Passing null shows the cached starred count and asks the server for a fresh one.
        updateStarMsgCount(null);
        // True attaches the mute switch listener; the static update paths pass false so no second
        // listener is installed.
        setMuteOption(true);
        final AppCommon.ChatHistory ch = AppDataManager.getInstance().getChatHistory(mContact.phoneNumber);
        if (ch != null && ch.messages.size() != 0) {
            // The cast requires the history's list to be an ArrayList at runtime; any other List
            // implementation would throw ClassCastException here.
            ArrayList<AppCommon.ChatMsg> messages = (ArrayList<AppCommon.ChatMsg>) ch.messages;
            // onStartView runs again after every onStart and onNewIntent, so the strip and list
            // are cleared first to avoid duplicate thumbnails.
            if (mLlGalleryHolder.getChildCount() > 0)
                mLlGalleryHolder.removeAllViews();
            mGalleryImageList.clear();

            // Walking backwards puts the newest media first in both the strip and
            // mGalleryImageList.
            for (int spi = messages.size() - 1; spi >= 0; spi--) {
                AppCommon.ChatMsg cm = messages.get(spi);
                // A message counts as media only if its ft path is non-empty and the message is
                // not deleted, not recalled and not unread.
                if (cm.ft != null && !TextUtils.isEmpty(cm.ft.path) && !cm.isDeleted && !cm.isRecalled && !cm.isUnread()) {
                    AppCommon.GalleryImage gi = new AppCommon.GalleryImage();
                    gi.id = cm.id;
                    // Message types outside the four file kinds hit continue, which inside this
                    // switch moves on to the next message of the enclosing loop, so no entry is
                    // created.
                    switch (cm.type) {
                        case FtVideo:
                            gi.fileType = AppCommon.GalleryFileType.Video;
                            break;
                        case FtImage:
                            gi.fileType = AppCommon.GalleryFileType.Image;
                            break;
                        case FtAudio:
                            gi.fileType = AppCommon.GalleryFileType.Audio;
                            break;
                        case FtFile:
                            gi.fileType = AppCommon.GalleryFileType.Other;
                            break;
                        default:
                            continue;
                    }
                    gi.path = cm.ft.path;
                    gi.thumbnailPath = cm.ft.thumbnailPath;
                    gi.senderName = cm.displayName;
                    gi.fileName = cm.ft.name;
                    mLlGalleryHolder.addView(addImageView(gi));
                    mGalleryImageList.add(gi);
                }
            }

            // The count is the number of kept items. A gallery task posted earlier and still
            // pending is not removed first.
            if (!mGalleryImageList.isEmpty()) {
                mTvImageCount.setText(mGalleryImageList.size() + "");
                mHandler.postDelayed(mGalleryRunnable, 500);
            } else {
                mLlMediaHolder.setVisibility(View.GONE);
            }
            updateCount();
            // Posted so the scroll reset runs after the newly added views are laid out; otherwise
            // the content could open scrolled down.
            mNsvContentBuddyProfile.post(new Runnable() {
                @Override
                public void run() {
                    mNsvContentBuddyProfile.scrollTo(0, 0);
                }
            });
        } else {
            // Without any chat history both the media section and the total count stay hidden.
            mLlMediaHolder.setVisibility(View.GONE);
            mLlTotCount.setVisibility(View.GONE);
        }
    }

    public void updateDeviceInfo(boolean requestToServer) {
        mTvPhoneNumber.setText(mContact.phoneNumber);
    }


    /**
     * An empty message means "refresh". A request tagged with a unique "starmsg" plus time id is
     * sent for the group or contact, and the cached count is shown meanwhile. For a contact
     * numbered 555 the cache key is "starmsgcount555", defaulting to "0". A non-empty message is
     * shown as it is.
     */
    public void updateStarMsgCount(String msg) {
        if (TextUtils.isEmpty(msg)) {
            final String who = "starmsg" + System.currentTimeMillis();
            String from = mContact.isGroup ? mContact.gid : mContact.phoneNumber;
            String action = mContact.isGroup ? "groupstarmsg" : "contactstarmsg";
            Moca.instance().requestMessageCount(who, action, from);

            if (mContact.isGroup) {
                msg = SharedPref.read("starmsgcount" + mContact.gid, "0");
            } else {
                msg = SharedPref.read("starmsgcount" + mContact.phoneNumber, "0");
            }
        }
        mTvStarredMsgCount.setText(msg);
    }

    /**
     * Re-reads title and subtitle from the stored contact info; a null info array leaves both
     * unchanged.
     */
    public void setActionBarTitle() {
        final String[] info = AppDataManager.getInstance().getContactInfo(mContact);
        if (info == null)
            return;
        setActionBarTitle(info[0], info[1]);
    }

    /**
     * A blast group that no longer exists closes the profile and shows the chat list. Otherwise
     * the member names become the subtitle: a group "Team" with members Ann and Bob is titled
     * "Team[Blast]" with subtitle "[Ann, Bob]". mGroupContactNos is appended to here without being
     * cleared.
     */
    private void updateBlastGroupInfo() {
        final AppCommon.BlastMsgGroup blastGroup = AppDataManager.getInstance().getBlastGroup(mContact.gid);
        if (blastGroup == null) {
            finish();
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Chats);
            return;
        }
        // Blast groups take their display name from uiDisplayName; the adapters later copy
        // displayName back into uiDisplayName.
        mContact.displayName = mContact.uiDisplayName;
        mLlBlockContact.setVisibility(View.GONE);
        mLlBlockContact.setOnClickListener(null);
        mLlMute.setVisibility(View.GONE);
        mIvAddParticipant.setVisibility(View.GONE);
        mContacts.clear();

        List<AppCommon.MyContact> blastGroupContact = AppDataManager.getInstance().getBlastGroupContact(mContact.gid);
        if (blastGroupContact != null) {
            for (AppCommon.MyContact myContacts : blastGroupContact) {
                mContacts.add(myContacts);
                mGroupContactNos.add(myContacts.displayName);
            }
        }
        setActionBarTitle(mContact.displayName + "[Blast]", mGroupContactNos.toString());
        if (mContacts.size() > 0) {
            mLlPartyHolder.setVisibility(View.VISIBLE);
            mRvGroupParticipants.setVisibility(View.VISIBLE);
            updateListView();
        } else {
            mLlPartyHolder.setVisibility(View.GONE);
            mRvGroupParticipants.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering on resume makes this instance the static target again if another profile
        // instance was created in between.
        mIsActiveView = true;
        setThis(this);
    }

    private void updatePin() {
        mIvMap.setVisibility(View.GONE);
    }

    /**
     * The status line shows only when the contact has a non-empty status and the signed-in user is
     * not blocked by them. Text that HyperlinkUtil recognises as a link is rendered as a coloured
     * link, and the title is refreshed afterwards.
     */
    public void updateContactStatusMsg() {

        if (mContact == null || mTvStatusMsg == null) return;

        if (!TextUtils.isEmpty(mContact.statusMsg) && !mContact.iAmBlocked) {
            mTvStatusMsg.setVisibility(View.VISIBLE);
            if (HyperlinkUtil.isHyperLink(mContact.statusMsg))
                HyperlinkUtil.setHyperlink(mTvStatusMsg, mContact.statusMsg, Color.parseColor("#138eca"));
            else
                mTvStatusMsg.setText(mContact.statusMsg);
        } else {
            mTvStatusMsg.setVisibility(View.GONE);
        }

        setActionBarTitle();
    }

    /**
     * Rebuilds everything group-specific. If the group is missing, the profile closes and
     * MainActivity returns to its landing page. The order matters: the role must be known before
     * the block row and menu are evaluated, and prepareGroupData must rebuild mSelectedModerators
     * before the add-participant check reads it.
     */
    private void updateGroupInfo(boolean onStart) {
        final AppCommon.MyGroup gi = AppDataManager.getInstance().getGroup(mContact.gid);
        if (gi == null) {
            finish();
            MainActivity.getThis().moveToLandingPage(TAG + "->updateGroupInfo");
            return;
        }

        mContact.displayName = mContact.uiDisplayName = gi.name;
        if (gi.isDeleted) {
            mLlNotification.setOnClickListener(null);
        }

        // The owner check comes first. Otherwise the member list is scanned for the signed-in
        // number, and if that number is not found, or the list is null, the role stays
        // participant.
        MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
        if (MainActivity.isSelf(gi.ownerNumber)) {
            role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER;
        } else {
            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(mContact.gid);
            if (contacts != null) {
                for (MOCA_GROUP_CONTACT contact : contacts) {
                    if (MainActivity.isSelf(contact.mobileNo)) {
                        role = contact.role;
                        break;
                    }
                }
            }
        }

        mContactRole = role;

        updateBlockOrUnblockLayout();
        mGroupOwnerNo = gi.ownerNumber;
        prepareGroupData();

        // The "disabled" label appears only for a group that is not deleted and not enabled; a
        // deleted group shows neither the label nor the add button.
        mTvGroupDisabled.setVisibility(gi.isDeleted || gi.isEnabled ? View.GONE : View.VISIBLE);

        if (gi.isDeleted || !gi.isEnabled) {
            mIvEditPhoto.setVisibility(View.GONE);
            mIvAddParticipant.setVisibility(View.INVISIBLE);
            mIvAddParticipant.setOnClickListener(null);
        } else if (gi.amIAdmin() || mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo)) {
            mIvAddParticipant.setVisibility(View.VISIBLE);
            mIvAddParticipant.setOnClickListener(this);
        } else {
            mIvAddParticipant.setVisibility(View.INVISIBLE);
            mIvAddParticipant.setOnClickListener(null);
        }

        // to show the menu item according to gi.isEnabled and mContactRole
        invalidateOptionsMenu();
        setActionBarTitle();
        // Group notifications are keyed by group id, whereas single contacts use their phone
        // number.
        mNotification = Moca.instance().getNotificationsByGroupId(mContact.gid);

        // onStart is true only on the onStartView path; static refreshes pass false.
        setImage(onStart);
        updateListView();
    }

    /**
     * For groups, only an owner or moderator of a group that is not deleted sees the row, labelled
     * DISABLE while the group is enabled and ENABLE while it is disabled. A missing group leaves
     * the row untouched. For contacts, the label follows the blocked flag and the listener is
     * always attached.
     */
    private void updateBlockOrUnblockLayout() {
        if (mContact.isGroup) {
            AppCommon.MyGroup gi = AppDataManager.getInstance().getGroup(mContact.gid);
            if (gi != null) {
                if (!gi.isDeleted && (mContactRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER || mContactRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR)) {
                    mTvBlockContact.setText(gi.isEnabled ? Lang.getText("V382", "DISABLE") : Lang.getText("V383", "ENABLE"));
                    mLlBlockContact.setVisibility(View.VISIBLE);
                    mLlBlockContact.setOnClickListener(this);
                } else {
                    mLlBlockContact.setVisibility(View.GONE);
                    mLlBlockContact.setOnClickListener(null);
                }
            }
        } else {
            mTvBlockContact.setText(mContact.isBlocked ? Lang.getText("V146", "UNBLOCK") : Lang.getText("V252", "BLOCK"));
            mLlBlockContact.setOnClickListener(this);
        }
    }

    /**
     * Lists the groups shared by the shown contact and the signed-in user, followed by blast
     * groups that include the contact. With no groups at all it hides the section and returns
     * before checking blast groups.
     */
    private void commonGroupInfo() {
        mContacts.clear();
        mTvGroupDisabled.setVisibility(View.GONE);
        mIvAddParticipant.setVisibility(View.INVISIBLE);
        mIvAddParticipant.setOnClickListener(null);

        final ArrayList<AppCommon.MyGroup> groups = AppDataManager.getInstance().getGroupList();
        if (groups.size() == 0) {
            mLlPartyHolder.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < groups.size(); i++) {
            final AppCommon.MyGroup gi = groups.get(i);
            if (gi.isDeleted)
                continue;
            List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(gi.id);
            if (contacts == null || contacts.size() == 0)
                continue;
            // gotMe marks the shown contact, not the signed-in user; gotSelf marks the signed-in
            // user. Once both are found the group is added once and the scan of that group stops.
            boolean gotMe = false;
            boolean gotSelf = false;
            for (MOCA_GROUP_CONTACT gc : contacts) {
                if (gc.mobileNo.equals(mContact.phoneNumber))
                    gotMe = true;
                else if (MainActivity.isSelf(gc.mobileNo))
                    gotSelf = true;
                if (gotMe && gotSelf) {
                    // The group row is looked up by the group's SP phone number and skipped if no
                    // stored contact exists for it.
                    AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gi.id));
                    if (contact != null) {
                        mContacts.add(contact);
                    }
                    break;
                }
            }
        }
        List<AppCommon.BlastMsgGroup> blastGroupsList = AppDataManager.getInstance().getBlastGroupList();

        if (blastGroupsList.size() != 0) {
            for (AppCommon.BlastMsgGroup blastGroup : blastGroupsList) {
                for (String quoteNumber : blastGroup.parties) {
                    // Blast parties carry one leading character before the number, so the first
                    // character is dropped before a case-insensitive compare; a party "x123"
                    // matches phone number "123".
                    if (quoteNumber.substring(1).equalsIgnoreCase(mContact.phoneNumber)) {
                        AppCommon.MyContact contact = AppCommon.MyContact.getBlastGroupMsgContact(blastGroup.displayName);
                        mContacts.add(contact);
                        break;
                    }
                }
            }
        }

        if (mContacts.size() > 0) {
            // The section title shows the count, for example "Groups in common(3)", and the
            // participant count label is hidden because the title already carries it.
            mTvPartyTitle.setText(Lang.getText("", "Groups in common(%s)", mContacts.size() + ""));
            mLlPartyHolder.setVisibility(View.VISIBLE);
            mRvGroupParticipants.setVisibility(View.VISIBLE);
            mTvParticipantCount.setVisibility(View.GONE);
            mTvParticipantCount.setVisibility(View.GONE);
            updateListView();
        } else {
            mLlPartyHolder.setVisibility(View.GONE);
            mRvGroupParticipants.setVisibility(View.GONE);
        }
    }

    private void updateListView() {
        // The adapter, layout manager, divider and touch listener are created only on the first
        // call; later calls only refresh data and sizes.
        if (mRvAdapter == null) {
            mRvAdapter = new GroupContactsRvAdapter(this);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            mRvGroupParticipants.setLayoutManager(layoutManager);
            mRvGroupParticipants.setAdapter(mRvAdapter);
            mRvGroupParticipants.addItemDecoration(new DividerItemDecoration(mRvGroupParticipants.getContext(), DividerItemDecoration.VERTICAL));
            // Row taps go through RecyclerTouchListener to the adapter's onItemClick, which opens
            // the member popup; long presses do nothing.
            mRvGroupParticipants.addOnItemTouchListener(new RecyclerTouchListener(this, mRvGroupParticipants, new RecyclerTouchListener.OnClickListener() {
                @Override
                public void onClick(View view, int position) {
                    mRvAdapter.onItemClick(position);
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
        }
        mTvParticipantCount.setText("(" + mContacts.size()+")");
        // The text is set on every call even when it is hidden; with 6 contacts it reads "-4 more"
        // but the view is GONE.
        mTvViewMore.setText(Lang.getText("", "%s more", String.valueOf(mContacts.size() - MAX_BUDDIES)));
        if (mContacts.size() > MAX_BUDDIES) {
            mTvViewMore.setVisibility(View.VISIBLE);
        } else {
            mTvViewMore.setVisibility(View.GONE);
        }
        final int totMember = Math.min(MAX_BUDDIES, mContacts.size());
        // Any open member popup is closed because its rows may no longer match the refreshed data.
        showUserPopupMenu(false, null);

        ViewGroup.LayoutParams params = mRvGroupParticipants.getLayoutParams();
        // The list is sized to fit its rows exactly, so the outer scroll view does all scrolling:
        // 3 rows on a NORMAL screen give 3 times 69 dp, which is 207 dp.
        params.height = ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 69 : 72) * totMember;

        // Only the first rows are passed, as a subList view of mContacts. The flag is true
        // whenever the shown contact is not a group, which hides the role labels for groups in
        // common and for blast rows.
        mRvAdapter.setData(mContacts.subList(0, totMember), !mContact.isGroup);
    }

    private void onParticipantItemClick(AdapterView<?> adapter, View view, int position, long id) {
        mAdapter.onItemClick(position);
    }

    /**
     * Rebuilds members, member numbers and moderators from MocaBridge. Any non-participant role
     * counts as a moderator, and the owner's number is recorded. Members other than the signed-in
     * user are mapped to stored contacts, creating a contact when none exists, and given the
     * member's history flag. The signed-in user is appended last only if still in the group.
     */
    private void prepareGroupData() {
        mContacts.clear();
        mGroupContactNos.clear();
        List<AppCommon.MyContact> contacts = MocaBridge.getContactsByGroupId(mContact.gid);
        mSelectedModerators.clear();
        for (int i = 0; i < contacts.size(); i++) {
            AppCommon.MyContact contact = contacts.get(i);
            if (contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
                mSelectedModerators.add(contact.phoneNumber);
                if (contact.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER) {
                    mGroupOwnerNo = contact.phoneNumber;
                }
            }
            if (contact.isGroup || !MainActivity.isSelf(contact.phoneNumber)) {
                AppCommon.MyContact group = AppDataManager.getInstance().getMyContact(contact.phoneNumber);
                if (group == null) {
                    group = AppDataManager.getInstance().addContact(contact.phoneNumber, null, null);
                }
                mGroupContactNos.add(group.phoneNumber);
                group.historyOn = contact.historyOn;
                mContacts.add(group);
            }
        }

        if (MocaBridge.amIInGroup(mContact.gid)) {
            AppCommon.MyContact group = AppCommon.MyContact.getSelf(false);
            group.phoneNumber = MainActivity.mLoginInfo.mobileNo;
            mContacts.add(group);
        }

    }

    /**
     * A missing or deleted contact hides both the mute and block rows. Otherwise the switch shows
     * the mute state, and the period reads "Until" plus the formatted expiry, or "Disabled".
     * Setting the checked state before attaching the listener keeps the first call from opening
     * the mute options.
     */
    private void setMuteOption(boolean changeListener) {
        if (mContact == null || mContact.isDeleted) {
            mRlMuteHolder.setVisibility(View.GONE);
            mLlBlockContact.setVisibility(View.GONE);
            mTvBlockContact.setOnClickListener(null);
            return;
        }

        mSwMute.setChecked(mNotification.isMuteActive());
        if (mNotification.isMuteActive()) {
            mTvMutePeriod.setText(Lang.getText("V384", "Until %s", AppUtils.formatLocaleDateTime(mNotification.getMuteExpireAt())));
        } else {
            mTvMutePeriod.setText(Lang.getText("V381", "Disabled"));
        }
        if (changeListener) {
            mSwMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showMute();
                }
            });
        }
    }

    /**
     * The placeholder is drawn first from the loader's cache or default icon, keyed by the group's
     * SP phone number for groups and the phone number otherwise. The picture task then checks for
     * a real picture and reports back. Any earlier task is cancelled first, so only the latest
     * callback changes the layout.
     */
    private void setImage(boolean request) {
        cancelUpdatePicture();
        final String buddyPhoneNumber = mContact.isGroup ? AppDataManager.getSpGroupPhoneNo(mContact.gid) : mContact.phoneNumber;
        BitmapLoadingProcess.BitmapInfo info = new BitmapLoadingProcess.BitmapInfo(buddyPhoneNumber, 0, R.drawable.profile_icon);
        final float size = getThis().getResources().getDimension(R.dimen.buddy_profile_icon_size);
        info.setSize(size, size);
        info.setDownloadPathOrUri(FileUtils.getCustomPicThumbPath(mContact.downloadedPath), null);
        MainActivity.mBmLoader.loadBitmap(mIvPhoto, mTvBuddyDisplayChar, info);

        mPicUpdate = new UpdatePictureAsyncTask(false, mContact);
        mPicUpdate.init(mProgressBar, mIvPhoto, mTvBuddyDisplayChar, new UpdatePictureAsyncTask.OnUpdatePictureAsyncTaskListener() {
            @Override
            public void onUpdatePictureAsyncTask(boolean success, boolean isPic, boolean isUri) {
                // A failed check leaves the flags and layout as they were.
                if (!success)
                    return;
                mIsPicPathAvailable = isPic;
                mIsValidUri = isUri;
                if (mProgressBar.getVisibility() == View.VISIBLE)
                    mProgressBar.setVisibility(View.GONE);

                // With no picture, groups and names without a display letter get a centred,
                // wrap-content icon. A real picture or URI fills the square header with centre
                // crop.
                if (!mIsValidUri && !mIsPicPathAvailable) {
                    if (TextUtils.isEmpty(AppCommon.getCharForCustomPic(mContact.uiDisplayName)) || mContact.isGroup) {
                        mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        mIvPhoto.setLayoutParams(params);
                    }
                } else {
                    mIvPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mIvPhoto.setLayoutParams(params);
                }
            }
        });
        mPicUpdate.setRequest(request);
        mPicUpdate.execute();
    }

    private void cancelUpdatePicture() {
        if (mPicUpdate != null) {
            mPicUpdate.cancel(true);
            mPicUpdate = null;
        }
    }

    /**
     * Opens the shared mute dialog for this conversation's history, after syncing the history's
     * muted flag with the current settings. Without a history for the session nothing opens.
     */
    private void showMute() {
        if (mContact == null)
            return;
        final List<AppCommon.ChatHistory> chs = new ArrayList<>();
        final String sessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
        AppCommon.ChatHistory ch = AppDataManager.getInstance().getChatHistory(sessionId);

        if (ch != null) {
            if (mNotification != null) {
                ch.isMuted = mNotification.isMuteActive();
            }
            chs.add(ch);
            AppDataManager.getInstance().showMuteOptions(chs);
        }
    }

    /**
     * setChecked notifies the listener installed by setMuteOption only when the state actually
     * changes.
     */
    public void updateMute(boolean flag) {
        mSwMute.setChecked(flag);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Disabled groups ignore the tap. For everyone else the profile closes first, and the
            // contact picker opens in add-to-group mode only for the owner or a moderator.
            case R.id.bpfIvAddParticipant:
                if (mContact.isGroup) {
                    final AppCommon.MyGroup g = AppDataManager.getInstance().getGroup(mContact.gid);
                    if (g != null && !g.isEnabled)
                        return;
                }
                finish();
                if (MainActivity.isSelf(mGroupOwnerNo) || mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo))
                    ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.AddContactToGroup, mContact.gid, null, "Already created group", null);
                break;
            case R.id.bpfIvCopyPhoneNumber:
                String phoneNumber = mTvPhoneNumber.getText().toString();
                AppUtils.copyToClipboard(getThis(), phoneNumber, true);
                break;
            case R.id.bpfIvEditPhoto:
                // The popup offers "remove" only when a real picture exists; mObserver is passed
                // so the picker's result comes back through this activity's registry.
                boolean remove = mIsPicPathAvailable || mIsValidUri;
                CustomPicturePopup.show(getThis(), false, remove, mContact, mObserver);
                break;
            case R.id.bpfIvMap:
            case R.id.bpfLlShowOnMap:
                // The map opens only when ContactMapFragment has location info for the number;
                // otherwise a toast explains it is unavailable.
                if (ContactMapFragment.getMapInfoByContactNo(mContact.phoneNumber) != null) {
                    finish();
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactMap, mContact);
                } else {
                    ToastMgr.add(Lang.getText("W70", "Contact location is not available."), -1);
                }
                break;
            case R.id.bpfIvPhoto:
                // With a real picture, tapping opens the full-size view. Otherwise a group owner
                // or moderator of an enabled group is sent down the edit path through
                // performClick, which runs the edit listener even though that icon is hidden.
                if (mIsPicPathAvailable || mIsValidUri) {
                    finish();
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ProfileFullImage, mContact);
                } else {
                    if (mContact.isGroup) {
                        final AppCommon.MyGroup g = AppDataManager.getInstance().getGroup(mContact.gid);

                        if (g != null && !g.isEnabled)
                            return;
                        // allow only owner and moderator to change group pic
                        if (!(mContactRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)) {
                            mIvEditPhoto.performClick();
                            return;
                        }
                    }
                }
                break;
            case R.id.bpfIvSearchParticipant:
                finish();
                // The search query marker tells the participants fragment to open in search mode;
                // "more" below opens the same fragment without it.
                mContact.searchQryStr = "search";
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.GroupParticipants, mContact);
                break;
            case R.id.bpfTvViewMore:
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.GroupParticipants, mContact);
                break;
            case R.id.bpfLlMessage:
                finish();
                MainActivity.getThis().doMcChat(mContact.phoneNumber);
                break;
            case R.id.bpfLlAudioCall:
            case R.id.bpfLlVideoCall:
                // Both call rows share this case. A blocked contact gets an unblock prompt instead
                // of a call, and the video flag comes from which row was tapped.
                if (mContact.isBlocked) {
                    String msg = Lang.getText("", "Unblock %s to place a %s call", mContact.displayName, MainActivity.getAppName());
                    String btn1 = Lang.getText("V146", "UNBLOCK");
                    String btn2 = Lang.getText("D22", "CANCEL");
                    MocaBridge.showBlockedContactDialog(getThis(), null, msg, btn1, btn2, mContact.phoneNumber);
                } else {
                    MocaBridge.callStart(mContact.phoneNumber, view.getId() == R.id.bpfLlVideoCall);
                }
                break;
            case R.id.bpfLlMute:
                showMute();
                break;
            case R.id.bpfLlNotification:
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Settings, mContact);
                break;
            case R.id.bpfLlBlockContact:
                if (mContact.isGroup) {
                    AppCommon.MyGroup gi = AppDataManager.getInstance().getGroup(mContact.gid);
                    // The confirm dialog receives 1 for a disabled group and 0 for an enabled one.
                    // For a contact it receives 3 when not blocked and 2 when blocked, with the
                    // contact's number.
                    ManageGroupDialog.showDialogBlockConfirm(BuddyProfileActivity.this, gi.id, !gi.isEnabled ? 1 : 0, gi.name, null);
                } else
                    ManageGroupDialog.showDialogBlockConfirm(BuddyProfileActivity.this, null, !mContact.isBlocked ? 3 : 2, mContact.uiDisplayName, mContact.phoneNumber);
                break;
            case R.id.bpfTvMediaTitle:
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ProfileGallery, mContact);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every popup, dialog and running picture task is closed on pause, so none stays attached
        // to a window that is leaving the screen.
        CustomPicturePopup.dismiss();
        CustomPicturePopup.dismissDialogRemoveConfirm();
        GroupOptionPopupMenu.dismissDialogExitRemoveConfirm();
        GroupOptionPopupMenu.dismissDialogBlastConfirm();
        GroupOptionPopupMenu.dismiss();
        showContactMenu(false);
        AppDataManager.getInstance().dismissMuteDialog();
        showAddContactDialog(false);
        showUserPopupMenu(false, null);
        cancelUpdatePicture();
        ManageGroupDialog.dismissDialog();
        HyperlinkUtil.dismissHyperLinkOptionDialog();
    }

    public void updateCount() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop so the static entry points ignore events until onStart or onResume run
        // again.
        mIsActiveView = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds one strip cell: a 250-pixel box holding a 220-pixel centre-cropped icon tagged with
     * the file path. The tapped cell checks the file still exists, closes the profile, and opens
     * the media viewer. Images get the whole image playlist and their position, audio and video
     * get a single path, and any other file is handed to an external app without switching
     * fragments.
     */
    private View addImageView(final AppCommon.GalleryImage galleryImage) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(250, 250));
        linearLayout.setGravity(Gravity.CENTER);

        final ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(220, 220));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tint colours the placeholder icons; GalleryAsyncTask removes it once a real image or
        // video thumbnail arrives.
        imageView.setColorFilter(CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false));
        imageView.setTag(galleryImage.path);
        galleryImage.imageView = imageView;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FileUtils.isValidFile(galleryImage.path)) {
                    ToastMgr.add(Lang.getText("", "File is not available in your internal storage"));
                    return;
                }

                getThis().finish();

                AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
                mediaViewer.phoneNumber = mContact.isGroup ? AppDataManager.getSpGroupPhoneNo(mContact.gid) : mContact.phoneNumber;
                switch (galleryImage.fileType) {
                    case Image:
                        ArrayList<AppCommon.GalleryImage> imagePlayList = generateImageList(galleryImage);
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Image;
                        mediaViewer.playList = imagePlayList;
                        // generateImageList sets mCurrentImagePos as a side effect, so it must run
                        // before this read.
                        mediaViewer.currentImagePos = mCurrentImagePos;
                        break;
                    case Audio:
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Audio;
                        mediaViewer.path = galleryImage.path;
                        break;
                    case Video:
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Video;
                        mediaViewer.path = galleryImage.path;
                        break;
                    default:
                        AppUtils.startActivityForFileOpen(getThis(), galleryImage.path);
                        return;
                }
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer, mediaViewer);
            }
        });
        switch (galleryImage.fileType) {
            case Image:
                imageView.setImageResource(R.drawable.filepicker_image_icon);
                break;
            case Audio:
                imageView.setImageResource(R.drawable.filepicker_audio_icon);
                break;
            case Video:
                imageView.setImageResource(R.drawable.filepicker_video_icon);
                break;
            default:
                imageView.setImageResource(R.drawable.filepicker_file_icon);
                break;
        }
        linearLayout.addView(imageView);
        return linearLayout;
    }

    /**
     * Keeps only image entries in strip order and records the tapped image's index by comparing
     * paths. For a strip of video, image A, audio, image B, tapping B returns [A, B] with position
     * 1. If several entries share the path, the last one wins.
     */
    private ArrayList<AppCommon.GalleryImage> generateImageList(AppCommon.GalleryImage galleryImage) {
        ArrayList<AppCommon.GalleryImage> imageList = new ArrayList<>();
        for (int getSize = 0; getSize < mGalleryImageList.size(); getSize++) {
            AppCommon.GalleryImage image = mGalleryImageList.get(getSize);
            if (image.fileType == AppCommon.GalleryFileType.Image)
                imageList.add(image);
        }

        // position of the clicked image in the image list
        for (int getSize = 0; getSize < imageList.size(); getSize++) {
            if (galleryImage.path.equals(imageList.get(getSize).path))
                mCurrentImagePos = getSize;
        }
        return imageList;
    }

    /**
     * Cancels any earlier task before starting a new one, so two tasks never update the same
     * thumbnails at once.
     */
    private void refreshGalleryAsyncTask() {
        if (mGalleryAsyncTask != null) {
            mGalleryAsyncTask.cancel(true);
            mGalleryAsyncTask = null;
        }
        mGalleryAsyncTask = new GalleryAsyncTask();
        mGalleryAsyncTask.execute();
    }

    /**
     * Decodes one bitmap per strip entry on a background thread and publishes each in turn. The
     * loop stores the current entry's view and file type in the two fields, and onProgressUpdate
     * reads them when applying the bitmap.
     */
    private class GalleryAsyncTask extends AsyncTask<Void, Bitmap, Void> {
        private ImageView imageView;
        private AppCommon.GalleryFileType fileType = AppCommon.GalleryFileType.Other;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (AppCommon.GalleryImage gi : mGalleryImageList) {
                    // cancel(true) also interrupts the sleep below; the resulting
                    // InterruptedException lands in the empty catch and ends the loop.
                    if (isCancelled())
                        break;

                    imageView = gi.imageView;
                    fileType = gi.fileType;
                    Bitmap bitmap = null;
                    switch (gi.fileType) {
                        case Image:
                            // Images are decoded from file at the cell's 220-pixel size; audio and
                            // other files use scaled-down icons instead.
                            bitmap = BitmapUtils.decodeBitmapFromFilepath(gi.path, 220, 220);
                            break;
                        case Audio:
                            bitmap = BitmapUtils.decodeBitmapFromResource(R.drawable.filepicker_audio_icon, 220, 220);
                            break;
                        case Video:
                            // Video frames come from the platform thumbnail helper at micro size;
                            // a null result leads to the placeholder branch in onProgressUpdate.
                            bitmap = ThumbnailUtils.createVideoThumbnail(gi.path, MediaStore.Video.Thumbnails.MICRO_KIND);
                            break;
                        case Other:
                            bitmap = BitmapUtils.decodeBitmapFromResource(R.drawable.filepicker_file_icon, 220, 220);
                            break;
                    }
                    publishProgress(bitmap);
                    // The short pause spaces out the progress callbacks so the UI thread can
                    // update one cell before the next arrives.
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmap) {
            if (bitmap != null) {
                // A null bitmap restores the image or video placeholder; audio and other cells
                // keep their current icon. Icon bitmaps keep the theme tint, while real thumbnails
                // have the tint removed so their colours show.
                if (bitmap[0] == null) {
                    switch (fileType) {
                        case Image:
                            imageView.setImageResource(R.drawable.filepicker_image_icon);
                            break;
                        case Video:
                            imageView.setImageResource(R.drawable.filepicker_video_icon);
                            break;
                    }
                } else {
                    imageView.setImageBitmap(bitmap[0]);
                    if (fileType == AppCommon.GalleryFileType.Audio || fileType == AppCommon.GalleryFileType.Other) {
                        imageView.setColorFilter(CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false));
                    } else {
                        imageView.setColorFilter(null);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * The picture pickers started from here answer through the observer, as MainActivity's do.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is handed to the observer, which launches the intent through the
        // activity result registry.
        mObserver.startActivityForRequest(intent, requestCode);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        // Results are forwarded to MainActivity first, then to this activity's own observer.
        if (MainActivity.getThis() != null)
            MainActivity.getThis().onActivityResult(reqCode, resCode, data);
        super.onActivityResult(reqCode, resCode, data);
    }

    /**
     * Request codes 1107 and 1106 send the picked picture to the image preview first: it is queued
     * with an "override" id and the path as payload, the profile closes, and the custom-picture
     * listener is registered so confirming uploads it. Any other code uploads the path directly.
     */
    public void onActivityResults(int reqCode, String path) {
        if (reqCode == 1107 || reqCode == 1106) {
            AppCommon.ImagePreview ip = new AppCommon.ImagePreview(AppCommon.ChatType.FtImage);
            ip.id = "override" + System.currentTimeMillis();
            ip.payload = path;
            ip.file = new File(ip.payload);
            AppDataManager.getInstance().addImagePreviewList(ip);

            if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {
                final HashMap<String, Object> fpInfo = new HashMap<>();
                // The preview fragment receives the request code as a string under "requestcode"
                // and the group id under "whom".
                fpInfo.put("requestcode", String.valueOf(reqCode));
                fpInfo.put("whom", mContact.gid);
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, fpInfo);
                ImagePreviewViewPagerFragment.setCustomPicListener(listener);
            }
        } else {
            setCustomPicture(path);
        }
    }

    /**
     * With refresh true the contact is reloaded by phone number, and a missing contact stops here.
     * The shown sections are enabled only when the contact is active, not disabled and not
     * deleted.
     */
    public void updateContact(boolean refresh) {
        if (refresh) {
            mContact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
        }
        if (mContact == null) {
            return;
        }
        setViewsEnable(mContact.isActive && !mContact.isContactDisabled && !mContact.isDeleted);
    }

    /**
     * Disabled sections fade to 30% opacity and stop taking clicks, and the block row reads
     * "DISABLED" with no action. Re-enabling restores the block row through
     * updateBlockOrUnblockLayout.
     */
    private void setViewsEnable(boolean enable) {
        mLlMediaHolder.setClickable(enable);
        mLlNotificationHolder.setClickable(enable);
        mLlTotCount.setClickable(enable);

        mLlMediaHolder.setEnabled(enable);
        mLlNotificationHolder.setEnabled(enable);
        mLlTotCount.setEnabled(enable);

        if (!enable) {
            mTvBlockContact.setText(Lang.getText("", "DISABLED"));
            mLlBlockContact.setOnClickListener(null);
        } else {
            updateBlockOrUnblockLayout();
        }

        mLlMediaHolder.setAlpha(enable ? 1.0f : 0.3f);
        mLlNotificationHolder.setAlpha(enable ? 1.0f : 0.3f);
        mLlTotCount.setAlpha(enable ? 1.0f : 0.3f);
    }

    public AppCommon.MyContact getContact() {
        return mContact;
    }

    /**
     * When the EXIF orientation is set, the file is rotated in place, using the same source and
     * destination path and -1 for both sizes. Any failure is ignored. The finally block always
     * uploads the path for the group id, and the spinner shows only when the upload call returns
     * true; the picture task's success callback hides it again.
     */
    private void setCustomPicture(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                BitmapUtils.resizeAndExifRotate(path, path, -1, -1);
            }
        } catch (Exception ignored) {
        } finally {
            if (MocaBridge.setCustomPic(null, mContact.gid, path)) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Always closes any open popup first, so calling with false just dismisses. "Message" and
     * "View" are always offered. Admin actions appear only when the shown contact is a group that
     * exists and is not deleted: the owner can toggle admin, remove and set history, and a
     * moderator can remove and set history for anyone but the owner.
     */
    private void showUserPopupMenu(boolean show, AppCommon.MyContact c) {
        if (mUserPopupMenu != null) {
            mUserPopupMenu.dismiss();
            mUserPopupMenu = null;
        }

        if (!show)
            return;

        mUserPopupMenuItems.clear();
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("message", -1, "Message " + c.displayName));
        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view", -1, "View " + c.displayName));
        final AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
        if (group != null && !group.isDeleted) {
            if (MainActivity.isSelf(mGroupOwnerNo)) {
                if (mSelectedModerators.contains(c.phoneNumber)) {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove group admin", -1, Lang.getText("", "Remove group admin")));
                } else {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("make group admin", -1, Lang.getText("", "Make group admin")));
                }

                mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", c.displayName)));
                // Offered only for members whose history is off, and only while the group has
                // messages or no history record exists.
                if (!c.historyOn && groupHasMessages())
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, Lang.getText("", c.historyOn ? "Group history off" : "Group history on")));
            } else if (mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo)) {
                if (!mGroupOwnerNo.equals(c.phoneNumber)) {
                    mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("", "Remove %s", c.displayName)));
                    if (!c.historyOn)
                        mUserPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("group history", -1, Lang.getText("", "Group history on")));
                }
            }
        }

        mUserPopupMenu = new CustomPopupMenu(BuddyProfileActivity.this, -1, null, null);
        mUserPopupMenu.setItems(mUserPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean okBtnClicked, CustomPopupMenu.CustomPopupMenuItem item) {
                if (okBtnClicked) {
                    // The code starts as OK, so the navigation items and ignored role changes
                    // never show the failure toast.
                    MOCA_STATUS_CODE code = MOCA_STATUS_CODE.MOCA_STATUS_OK;
                    switch (item.id) {
                        case "message":
                            finish();
                            // A row that is a blast group opens a chat addressed to all its
                            // members under the row's name; a row with no blast group behind it
                            // opens a normal chat.
                            AppCommon.BlastMsgGroup blastGroup = AppDataManager.getInstance().getBlastGroup(c.gid);
                            if (blastGroup != null) {
                                HashMap<String, List<AppCommon.MyContact>> recipientContacts = new HashMap<>();
                                List<AppCommon.MyContact> contactList = AppDataManager.getInstance().getBlastGroupContact(c.gid);
                                if (contactList != null) {
                                    recipientContacts.put(c.displayName, contactList);
                                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, recipientContacts);
                                }
                            } else {
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, c);
                            }
                            break;
                        case "view":
                            finish();
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, c);
                            break;
                        case "remove group admin":
                        case "make group admin":
                            // The owner check is repeated at click time. Membership in the
                            // moderator list decides whether the member is demoted to participant
                            // or promoted to moderator.
                            if (MainActivity.isSelf(mGroupOwnerNo)) {
                                if (mSelectedModerators.contains(c.phoneNumber)) {
                                    code = Moca.instance().changeGroupRole(mContact.gid, c.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
                                } else {
                                    code = Moca.instance().changeGroupRole(mContact.gid, c.phoneNumber, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR);
                                }
                            }
                            break;
                        case "remove":
                            if (MainActivity.isSelf(mGroupOwnerNo) || mSelectedModerators.contains(MainActivity.mLoginInfo.mobileNo)) {
                                code = Moca.instance().deleteContactFromGroup(mContact.gid, c.phoneNumber);
                            }
                            break;
                        case "group history":
                            // The local history flag is flipped only when the service reports
                            // success, so a failed call leaves the menu as it was.
                            code = Moca.instance().groupHistory(mContact.gid, c.phoneNumber, !c.historyOn);
                            if (code == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                c.historyOn = !c.historyOn;
                            }
                            break;
                        default:
                            break;
                    }
                    if (code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                    }
                }
                // Every click, confirmed or not, closes the popup.
                showUserPopupMenu(false, null);
            }
        });
        mUserPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 275 : 320));
        mUserPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mUserPopupMenu.setOutsideTouchable(true);
        mUserPopupMenu.showAsDialog();
    }

    /**
     * Returns true when the group's history is missing or has at least one message, and false for
     * non-groups or an empty group id.
     */
    private boolean groupHasMessages() {
        boolean hasMessages = false;
        if (mContact.isGroup && !TextUtils.isEmpty(mContact.gid)) {
            AppCommon.ChatHistory ch = AppDataManager.getInstance().getChatHistory(AppDataManager.getSpGroupPhoneNo(mContact.gid));
            hasMessages = ch == null || ch.messages.size() != 0;
        }
        return hasMessages;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_buddy_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mContact == null)
            return false;

        final AppCommon.MyGroup g = AppDataManager.getInstance().getGroup(mContact.gid);

        // "Add contact" shows only for a single, unknown, non-blast contact.
        MenuItem menuItem = menu.findItem(R.id.action_buddy_add).setTitle(Lang.getText("W38", "Add contact"));
        menuItem.setVisible(mContact == null || mContact.isGroup || mContact.isKnownContact() || mContact.isBlast ? false : true);

        // The more and edit icons are recoloured from white to the app icon colour over the
        // collapsed bar, or to black over the expanded picture.
        Drawable drawable = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, mIsCollapsed ? MainActivity.getColorAppIcon(true) : Color.BLACK);
        menuItem = menu.findItem(R.id.action_buddy_more).setTitle(Lang.getText("D45", "More"));
        menuItem.setIcon(drawable).setVisible(mContact.isGroup || mContact.isBlastMsgContact());

        drawable = BitmapUtils.getColorFilter(R.drawable.ic_menu_edit, Color.WHITE, mIsCollapsed ? MainActivity.getColorAppIcon(true) : Color.BLACK);

        // Renaming is offered only for an existing, enabled group where the signed-in user is not
        // a plain participant.
        boolean isVisible = g != null && !g.isDeleted && g.isEnabled && !(mContactRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);

        menu.findItem(R.id.action_buddy_edit_group_name)
                .setIcon(drawable)
                .setTitle(Lang.getText("", "Edit"))
                .setVisible(isVisible);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_buddy_add:
                if (mContact != null && !TextUtils.isEmpty(mContact.phoneNumber)) {
                    showAddContactDialog(true);
                }
                break;
            case R.id.action_buddy_edit_group_name:
                // The profile closes before the rename input opens. The group must still exist,
                // because its name is read here without a null check.
                finish();
                final AppCommon.MyGroup mgi = AppDataManager.getInstance().getGroup(mContact.gid);
                UserInputFragment.setInputInfo(AppCommon.UserInputType.RenameGroup, Lang.getText("D230", "Rename Group"), mgi.name, -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input, mgi);
                break;
            case R.id.action_buddy_more:
                // Groups and blast groups get their option menus; a single contact gets the
                // contact popup instead.
                if (mContact.isGroup) {
                    GroupOptionPopupMenu.show(this, true, false, mContact.gid);
                } else if (mContact.isBlast) {
                    GroupOptionPopupMenu.showBlast(this, true, false, mContact.gid);
                } else {
                    showContactMenu(true);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Passing false dismisses and forgets the dialog. Passing true builds a new one with the
     * device dialog style matching the theme. Both buttons start the system contacts flow from
     * MainActivity's present activity with request code 1001, as either a new contact or an edit
     * of an existing one.
     */
    private void showAddContactDialog(boolean show) {
        if (!show) {
            if (mAddContactDialog != null) {
                if (mAddContactDialog.isShowing())
                    mAddContactDialog.dismiss();
                mAddContactDialog = null;
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(Lang.getText("", "Create a new contact or add to an existing contact?"));
        builder.setPositiveButton(Lang.getText("", "New"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.addAsNewContactViaIntent(MainActivity.getPresentActivity(), 1001, "", mContact.phoneNumber);
            }
        });
        builder.setNegativeButton(Lang.getText("", "Existing"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.addToExistingContactViaIntent(MainActivity.getPresentActivity(), 1001, "", mContact.phoneNumber);
            }
        });
        mAddContactDialog = builder.create();
        mAddContactDialog.setCanceledOnTouchOutside(true);
        mAddContactDialog.show();

        // The theme's dialog background can only be applied after show(), once the dialog's window
        // exists.
        CustomTheme.getInstance().setDialogBackground(mAddContactDialog.getWindow());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors showUserPopupMenu: any open menu is closed first, and false only dismisses. Only
     * "delete contact" is added, and only for known single contacts.
     */
    private void showContactMenu(boolean show) {
        if (mContactPopupMenu != null) {
            if (mContactPopupMenu.isShowing())
                mContactPopupMenu.dismiss();
            mContactPopupMenu = null;
        }

        if (!show)
            return;

        mContactPopupMenuItems.clear();
        if (!mContact.isGroup && mContact.isKnownContact()) {
            mContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("delete contact", -1, Lang.getText("D117", "Delete contact")));
        }

        mContactPopupMenu = new CustomPopupMenu(BuddyProfileActivity.this, -1, null, null);
        mContactPopupMenu.setItems(mContactPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean okBtnClicked, CustomPopupMenu.CustomPopupMenuItem item) {
                if (okBtnClicked) {
                    int which = -1;
                    switch (item.id) {
                        case "delete contact":
                            which = 0;
                            break;
                        case "reqclientinfo1":
                            which = 1;
                            break;
                        case "reqclientinfo2":
                            which = 2;
                            break;
                    }
                    switch (which) {
                        case 0:
                            // An empty message from the delete call means success and sets the
                            // static flag; a non-empty one is shown as a toast.
                            String s = MocaBridge.deleteContact(mContact.phoneNumber);
                            if (!TextUtils.isEmpty(s))
                                ToastMgr.add(s, -1);
                            else
                                mIsPerformedDeleteContact = true;
                            break;

                        case 1:
                            updateDeviceInfo(true);
                            break;
                    }
                }
                showContactMenu(false);
            }
        });
        mContactPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 260));
        mContactPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mContactPopupMenu.setOutsideTouchable(true);
        mContactPopupMenu.setGravity(Gravity.TOP|Gravity.END);
        mContactPopupMenu.setAppBgColor(false);
        mContactPopupMenu.showAsDialog();
    }

    /**
     * Updates only the row label and the disabled marker; the click listener and visibility are
     * left as they are.
     */
    public void updateGroupEnable(String msg) {
        switch (msg) {
            case "DISABLE":
                mTvBlockContact.setText(Lang.getText("V38", "DISABLE"));
                mTvGroupDisabled.setVisibility(View.VISIBLE);
                break;
            case "ENABLE":
                mTvBlockContact.setText(Lang.getText("V383", "ENABLE"));
                mTvGroupDisabled.setVisibility(View.GONE);
                break;
            case "BLOCK":
                mTvBlockContact.setText(Lang.getText("V252", "BLOCK"));
                break;
            case "UNBLOCK":
                mTvBlockContact.setText(Lang.getText("V146", "UNBLOCK"));
                break;
        }
    }

    /**
     * Applies new notification settings from outside. The settings are taken only if the session's
     * history exists and appears in the full history list; that history's muted flag is updated,
     * and setMuteOption runs without adding another switch listener.
     */
    public static void update(String groupId, String mobileNo, MocaSettings.MOCA_NOTIFICATIONS notif) {
        if (mThis == null || !mThis.mIsActiveView || mThis.mContact == null)
            return;

        final List<AppCommon.ChatHistory> chatHistories = AppDataManager.getInstance().getHistories(true);
        final String sessionId = AppDataManager.getInstance().getSessionId(mobileNo, groupId);
        final AppCommon.ChatHistory tmpChatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        if (tmpChatHistory == null || chatHistories.size() <= 0)
            return;

        for (AppCommon.ChatHistory ch : chatHistories) {
            if (ch.sessionId.equalsIgnoreCase(tmpChatHistory.sessionId)) {
                ch.isMuted = notif.isMuteOn();
                mThis.mNotification = notif;
                mThis.setMuteOption(false);
                break;
            }
        }
    }

    /**
     * Routes outside events by kind. For groups, a matching group id reloads and rebuilds the
     * group; the "mute" and "picreceive" checks then run for any non-null group id. A member-only
     * event refreshes the list. For a contact, the groups in common are always rebuilt, and events
     * for the same number refresh status, block label and picture, the picture alone, or mute.
     */
    public static void update(String groupId, String mobileNo, String msg) {
        if (mThis == null || !mThis.mIsActiveView || mThis.mContact == null)
            return;
        if (mThis.mContact.isGroup) {
            if (groupId != null) {
                if (mThis.mContact.gid.equals(groupId)) {
                    // The group contact is reloaded by its SP phone number before updateGroupInfo
                    // reads it.
                    mThis.mContact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(groupId));
                    mThis.updateGroupInfo(false);
                }

                if (msg.contains("mute")) {
                    mThis.mNotification = Moca.instance().getNotificationsByGroupId(mThis.mContact.gid);
                    mThis.setMuteOption(false);
                } else if (msg.equalsIgnoreCase("picreceive")) {
                    mThis.setImage(false);
                }
            } else if (mThis.mGroupContactNos.contains(mobileNo)) {
                mThis.updateListView();
            }
        } else {
            mThis.commonGroupInfo();
            if (mThis.mContact.phoneNumber.equals(mobileNo)) {
                mThis.mContact = AppDataManager.getInstance().getMyContact(mobileNo);
                if (msg != null) {
                    mThis.mContact = AppDataManager.getInstance().getMyContact(mobileNo);
                    if (msg.contains("info")) {
                        mThis.updateContactStatusMsg();
                    } else if (msg.contains("block") || msg.contains("unblock")) {
                        // A block change refreshes the label and reloads the picture, which the
                        // picture task may show differently for a blocked contact.
                        mThis.mTvBlockContact.setText(mThis.mContact.isBlocked ? Lang.getText("V146", "UNBLOCK") : Lang.getText("V252", "BLOCK"));
                        mThis.setImage(false);
                    } else if (msg.equalsIgnoreCase("picreceive")) {
                        mThis.setImage(false);
                    } else if (msg.contains("mute")) {
                        mThis.mNotification = Moca.instance().getNotificationsByContactNo(mThis.mContact.phoneNumber);
                        mThis.setMuteOption(false);
                    }
                }
            }
        }
    }

    public static void setContactOffline() {
        if (mThis != null && mThis.mIsActiveView && mThis.mContact != null) {
            // Reuses the "info" event path for the shown contact, then refreshes the status line
            // once more.
            update(mThis.mContact.gid, mThis.mContact.phoneNumber, "info");
            mThis.updateContactStatusMsg();
        }
    }

    @Override
    public void onBackPressed() {
        // The framework call finishes this activity; MainActivity then handles its own back step.
        super.onBackPressed();
        if (MainActivity.getThis() != null)
            MainActivity.getThis().onBackPressed();
    }

    /**
     * True only while active, for a single contact whose number equals the given one; groups and
     * empty numbers give false.
     */
    public static boolean isMatchAdhocOnlyUser(String mobileNo) {
        if (mThis != null && mThis.mIsActiveView && mThis.mContact != null && !TextUtils.isEmpty(mobileNo)) {
            if (!mThis.mContact.isGroup && mobileNo.equals(mThis.mContact.phoneNumber))
                return mThis.mIsActiveView;
        }
        return false;
    }


    /**
     * With neither id given, the active state is returned. For a group, a given group id must
     * equal the group's id, and otherwise the number must be a member; these answers do not check
     * the active state. Every other case returns the active state.
     */
    public static boolean isMatch(String groupId, String mobileNo) {
        if (mThis != null && mThis.mContact != null) {
            if (TextUtils.isEmpty(groupId) && TextUtils.isEmpty(mobileNo))
                return mThis.mIsActiveView;
            if (mThis.mContact.isGroup) {
                if (groupId != null) {
                    return mThis.mContact.gid.equals(groupId);
                } else {
                    return mThis.mGroupContactNos.contains(mobileNo);
                }
            } else {
                if (mThis.mContact.phoneNumber.equals(mobileNo))
                    return mThis.mIsActiveView;
            }
            return mThis.mIsActiveView;
        }
        return false;
    }

    private static void setThis(BuddyProfileActivity th) {
        mThis = th;
    }

    public static BuddyProfileActivity getThis() {
        return mThis;
    }

    /**
     * A ListView variant of the list adapter. It fills rows the same way as GroupContactsRvAdapter
     * below, which is the one updateListView attaches.
     */
    private class GroupContactsAdapter extends BaseAdapter {
        private final List<AppCommon.MyContact> _contacts = new ArrayList<>();
        private final List<BitmapLoadingProcess.BitmapInfo> _bitmapInfos = new ArrayList<>();
        private final LayoutInflater _inflater;
        private final float PIC_SIZE;
        private boolean _isCommonGroup = false;

        private GroupContactsAdapter(Context context) {
            super();
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        /**
         * Rebuilds the rows and their bitmap requests together, so index i in both lists always
         * refers to the same contact. Each contact is modified in place: it is normalized,
         * uiDisplayName is overwritten with displayName, and statusMsg and groupRole are filled
         * in.
         */
        void setData(List<AppCommon.MyContact> cs, boolean isCommonGroup) {
            _isCommonGroup = isCommonGroup;
            _contacts.clear();
            _bitmapInfos.clear();

            if (cs == null || cs.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            for (int index = 0; index < cs.size(); index++) {
                AppCommon.MyContact c = cs.get(index);
                c.normalize();
                c.uiDisplayName = c.displayName;

                if (c.isGroup) {
                    final String[] info = AppDataManager.getInstance().getContactInfo(c);
                    if (info != null) {
                        c.statusMsg = info[1];
                    }
                } else if (c.isBlast) {
                    final AppCommon.BlastMsgGroup group = AppDataManager.getInstance().getBlastGroup(c.gid);
                    if (group != null) {
                        StringBuilder displayNameOfContacts = new StringBuilder();
                        for (String contact : group.parties) {
                            AppCommon.MyContact contactDetails = AppDataManager.getInstance().getMyContact(contact.substring(1));
                            if (contactDetails != null)
                                displayNameOfContacts.append(contactDetails.displayName).append(", ");
                        }
                        c.statusMsg = displayNameOfContacts.toString();
                    }
                } else {
                    //renew status msg incase if end user update the status msg for self
                    if (MainActivity.isSelf(c.phoneNumber)) {
                        c.statusMsg = MainActivity.mLoginInfo.statusMsg;
                    }

                    if (c.phoneNumber.equals(mGroupOwnerNo)) {
                        c.groupRole = "[Admin]";
                    } else if (mSelectedModerators.contains(c.phoneNumber)) {
                        c.groupRole = "[Moderator]";
                    } else {
                        c.groupRole = "";
                    }
                }
                _contacts.add(c);

                // The loader key combines number and group id, so a group row and a contact row
                // never share a cached bitmap.
                BitmapLoadingProcess.BitmapInfo info = new BitmapLoadingProcess.BitmapInfo(c.phoneNumber + "_" + c.gid, index, -1);
                info.setSize(PIC_SIZE, PIC_SIZE);
                if (c.isGroup) {
                    info.setDefaultResId(R.drawable.group);
                    info.setDownloadPathOrUri(c.downloadedPath, null);
                } else if (c.isBlast) {
                    info.setDefaultResId(R.drawable.group);
                    info.setDownloadPathOrUri(null, null);
                } else {
                    if (MainActivity.isSelf(c.phoneNumber)) {
                        info.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                    } else {
                        info.setDownloadPathOrUri(c.downloadedPath, c.photoUri);
                    }
                    info.setDisplayChar(AppCommon.getCharForCustomPic(c.uiDisplayName));
                }
                _bitmapInfos.add(info);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _contacts.size();
        }

        @Override
        public AppCommon.MyContact getItem(int i) {
            return _contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Tapping your own row opens nothing, except for blast rows.
         */
        void onItemClick(int position) {
            final AppCommon.MyContact c = getItem(position);
            if (!MainActivity.isSelf(c.phoneNumber) || c.isBlast)
                showUserPopupMenu(true, c);
        }

        /**
         * Reuses the holder stored in the view's tag. The name takes the full width, or 75% with
         * the role label taking the rest when a role is shown.
         */
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = _inflater.inflate(R.layout.buddy_profile_group_contact_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.vBuddyPresence = view.findViewById(R.id.bpgciVBuddyPresence);
                viewHolder.ivBlocked = view.findViewById(R.id.bpgciIvBlocked);
                viewHolder.ivContactPhoto = view.findViewById(R.id.bpgciIvPhoto);
                viewHolder.tvContactPhotoChar = view.findViewById(R.id.bpgciTvChar);
                viewHolder.tvDisplayName = view.findViewById(R.id.bpgciTvDisplayName);
                viewHolder.tvNumber = view.findViewById(R.id.bpgciTvMobileNumber);
                viewHolder.tvStatus = view.findViewById(R.id.bpgciTvStatus);
                viewHolder.tvGroupRole = view.findViewById(R.id.bpgciTvGroupRole);
                viewHolder.tvBuddyLoginName = view.findViewById(R.id.bpgciTvBuddyLoginName);

                viewHolder.ivContactPhoto.setClipToOutline(true);
                viewHolder.tvContactPhotoChar.setClipToOutline(true);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final AppCommon.MyContact contact = getItem(i);

            if (contact.isBlast) {
                viewHolder.tvDisplayName.setText(String.format("[Blast]%s", contact.uiDisplayName));
            } else {
                viewHolder.tvDisplayName.setText(contact.uiDisplayName);
            }
            viewHolder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
            viewHolder.tvNumber.setVisibility(View.GONE);
            if (TextUtils.isEmpty(contact.statusMsg)) {
                viewHolder.tvStatus.setVisibility(View.GONE);
            } else {
                viewHolder.tvStatus.setVisibility(View.VISIBLE);
                viewHolder.tvStatus.setText(contact.statusMsg);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (_isCommonGroup) {
                viewHolder.tvGroupRole.setVisibility(View.GONE);
                viewHolder.tvStatus.setText(contact.statusMsg);
                viewHolder.tvBuddyLoginName.setVisibility(View.GONE);
                params.weight = 1;
            } else {
                viewHolder.tvGroupRole.setText(contact.groupRole);
                if (!TextUtils.isEmpty(contact.groupRole)) {
                    viewHolder.tvGroupRole.setVisibility(View.VISIBLE);
                    params.weight = 0.75f;
                    LinearLayout.LayoutParams roleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    roleParams.weight = 0.25f;
                    roleParams.setMarginStart(3);
                    roleParams.setMarginEnd(3);
                    viewHolder.tvGroupRole.setLayoutParams(roleParams);
                    viewHolder.tvGroupRole.setTextColor(MainActivity.getColorAppDisplayText());
                } else {
                    params.weight = 1;
                    viewHolder.tvGroupRole.setVisibility(View.GONE);
                }
                viewHolder.tvBuddyLoginName.setVisibility(View.GONE);
            }
            viewHolder.tvDisplayName.setLayoutParams(params);

            viewHolder.ivContactPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainActivity.isSelf(contact.phoneNumber)) {
                        MainActivity.getThis().showContactPopupDialog(BuddyProfileActivity.getThis(), contact, contact.gid);
                    }
                }
            });

            viewHolder.tvContactPhotoChar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainActivity.isSelf(contact.phoneNumber)) {
                        MainActivity.getThis().showContactPopupDialog(BuddyProfileActivity.getThis(), contact, contact.gid);
                    }
                }
            });

            viewHolder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

            AppUtils.updateBuddyPresence(true, contact.isKnownContact(), viewHolder.vBuddyPresence, contact.presence);

            if (contact.extraOptResId != -1) {
                viewHolder.ivContactPhoto.setImageResource(contact.extraOptResId);
            } else {
                final BitmapLoadingProcess.BitmapInfo bitmapInfo = _bitmapInfos.get(i);
                MainActivity.mBmLoader.loadBitmap(viewHolder.ivContactPhoto, viewHolder.tvContactPhotoChar, bitmapInfo);
            }
            return view;
        }

        private class ViewHolder {
            private View vBuddyPresence;
            private ImageView ivContactPhoto, ivBlocked;
            private TextView tvBuddyLoginName, tvGroupRole, tvStatus, tvNumber, tvDisplayName, tvContactPhotoChar;
        }
    }

    /**
     * The adapter behind the participant list. setData prepares each row and its picture request;
     * binding sets text, role label, presence and picture, and row taps open the member popup.
     */
    private class GroupContactsRvAdapter extends RecyclerView.Adapter<GroupContactsRvAdapter.ViewHolder> {
        private final List<AppCommon.MyContact> _contacts = new ArrayList<>();
        private final List<BitmapLoadingProcess.BitmapInfo> _bitmapInfos = new ArrayList<>();
        private final LayoutInflater _inflater;
        private final float PIC_SIZE;
        private boolean _isCommonGroup = false;

        private GroupContactsRvAdapter(Context context) {
            super();
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        void setData(List<AppCommon.MyContact> cs, boolean isCommonGroup) {
            _isCommonGroup = isCommonGroup;
            _contacts.clear();
            _bitmapInfos.clear();

            if (cs == null || cs.size() == 0) {
                notifyDataSetChanged();
                return;
            }

            // Blast rows get a status built from their parties' names, each followed by ", ", so
            // Ann and Bob give "Ann, Bob, ". Unknown parties are skipped, and the first character
            // of each party is dropped before the lookup.
            for (int index = 0; index < cs.size(); index++) {
                AppCommon.MyContact c = cs.get(index);
                c.normalize();
                c.uiDisplayName = c.displayName;

                if (c.isGroup) {
                    final String[] info = AppDataManager.getInstance().getContactInfo(c);
                    if (info != null) {
                        c.statusMsg = info[1];
                    }
                } else if (c.isBlast) {
                    final AppCommon.BlastMsgGroup group = AppDataManager.getInstance().getBlastGroup(c.gid);
                    if (group != null) {
                        StringBuilder displayNameOfContacts = new StringBuilder();
                        for (String contact : group.parties) {
                            AppCommon.MyContact contactDetails = AppDataManager.getInstance().getMyContact(contact.substring(1));
                            if (contactDetails != null)
                                displayNameOfContacts.append(contactDetails.displayName).append(", ");
                        }
                        c.statusMsg = displayNameOfContacts.toString();
                    }
                } else {
                    //renew status msg incase if end user update the status msg for self
                    if (MainActivity.isSelf(c.phoneNumber)) {
                        c.statusMsg = MainActivity.mLoginInfo.statusMsg;
                    }

                    // Owner takes precedence over moderator: the owner's number is also in
                    // mSelectedModerators but is labelled "[Admin]".
                    if (c.phoneNumber.equals(mGroupOwnerNo)) {
                        c.groupRole = "[Admin]";
                    } else if (mSelectedModerators.contains(c.phoneNumber)) {
                        c.groupRole = "[Moderator]";
                    } else {
                        c.groupRole = "";
                    }
                }
                _contacts.add(c);

                BitmapLoadingProcess.BitmapInfo info = new BitmapLoadingProcess.BitmapInfo(c.phoneNumber + "_" + c.gid, index, -1);
                info.setSize(PIC_SIZE, PIC_SIZE);
                if (c.isGroup) {
                    info.setDefaultResId(R.drawable.group);
                    info.setDownloadPathOrUri(c.downloadedPath, null);
                } else if (c.isBlast) {
                    info.setDefaultResId(R.drawable.group);
                    info.setDownloadPathOrUri(null, null);
                } else {
                    if (MainActivity.isSelf(c.phoneNumber)) {
                        info.setDownloadPathOrUri(MainActivity.mLoginInfo.selfPicPath, "");
                    } else {
                        info.setDownloadPathOrUri(c.downloadedPath, c.photoUri);
                    }
                    info.setDisplayChar(AppCommon.getCharForCustomPic(c.uiDisplayName));
                }
                _bitmapInfos.add(info);
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater comes from the parent's context, not the _inflater field.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.buddy_profile_group_contact_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // Holders are recycled, so every text, visibility, layout parameter and listener is
            // set on each bind, never only once.
            final AppCommon.MyContact contact = _contacts.get(i);

            if (contact.isBlast) {
                holder.tvDisplayName.setText(String.format("[Blast]%s", contact.uiDisplayName));
            } else {
                holder.tvDisplayName.setText(contact.uiDisplayName);
            }
            holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
            holder.tvNumber.setVisibility(View.GONE);
            if (TextUtils.isEmpty(contact.statusMsg)) {
                holder.tvStatus.setVisibility(View.GONE);
            } else {
                holder.tvStatus.setVisibility(View.VISIBLE);
                holder.tvStatus.setText(contact.statusMsg);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (_isCommonGroup) {
                holder.tvGroupRole.setVisibility(View.GONE);
                holder.tvStatus.setText(contact.statusMsg);
                holder.tvBuddyLoginName.setVisibility(View.GONE);
                params.weight = 1;
            } else {
                holder.tvGroupRole.setText(contact.groupRole);
                if (!TextUtils.isEmpty(contact.groupRole)) {
                    holder.tvGroupRole.setVisibility(View.VISIBLE);
                    params.weight = 0.75f;
                    LinearLayout.LayoutParams roleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    roleParams.weight = 0.25f;
                    roleParams.setMarginStart(3);
                    roleParams.setMarginEnd(3);
                    holder.tvGroupRole.setLayoutParams(roleParams);
                    holder.tvGroupRole.setTextColor(MainActivity.getColorAppDisplayText());
                } else {
                    params.weight = 1;
                    holder.tvGroupRole.setVisibility(View.GONE);
                }
                holder.tvBuddyLoginName.setVisibility(View.GONE);
            }
            holder.tvDisplayName.setLayoutParams(params);

            // Tapping a picture opens MainActivity's contact popup for anyone but yourself,
            // separately from the row tap that opens the member menu.
            holder.ivContactPhoto.setOnClickListener(v -> {
                if (!MainActivity.isSelf(contact.phoneNumber)) {
                    MainActivity.getThis().showContactPopupDialog(BuddyProfileActivity.getThis(), contact, contact.gid);
                }
            });

            holder.tvContactPhotoChar.setOnClickListener(v -> {
                if (!MainActivity.isSelf(contact.phoneNumber)) {
                    MainActivity.getThis().showContactPopupDialog(BuddyProfileActivity.getThis(), contact, contact.gid);
                }
            });

            holder.ivBlocked.setVisibility(contact.isBlocked ? View.VISIBLE : View.GONE);

            AppUtils.updateBuddyPresence(true, contact.isKnownContact(), holder.vBuddyPresence, contact.presence);

            // A contact with an extra option resource shows that image directly and skips the
            // bitmap loader.
            if (contact.extraOptResId != -1) {
                holder.ivContactPhoto.setImageResource(contact.extraOptResId);
            } else {
                final BitmapLoadingProcess.BitmapInfo bitmapInfo = _bitmapInfos.get(i);
                MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, bitmapInfo);
            }
        }

        @Override
        public int getItemCount() {
            return _contacts.size();
        }

        /**
         * Same rule as the row tap in the list adapter: your own row opens no popup unless it is a
         * blast row.
         */
        void onItemClick(int position) {
            final AppCommon.MyContact c = _contacts.get(position);
            if (!MainActivity.isSelf(c.phoneNumber) || c.isBlast) {
                BuddyProfileActivity.this.showUserPopupMenu(true, c);
            }
        }

        /**
         * Looks up each child view once per holder; clipping to outline lets the picture and
         * letter follow their background shape.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            private View vBuddyPresence;
            private ImageView ivContactPhoto, ivBlocked;
            private TextView tvBuddyLoginName, tvGroupRole, tvStatus, tvNumber, tvDisplayName, tvContactPhotoChar;

            public ViewHolder(View itemView) {
                super(itemView);
                vBuddyPresence = itemView.findViewById(R.id.bpgciVBuddyPresence);
                ivBlocked = itemView.findViewById(R.id.bpgciIvBlocked);
                ivContactPhoto = itemView.findViewById(R.id.bpgciIvPhoto);
                tvContactPhotoChar = itemView.findViewById(R.id.bpgciTvChar);
                tvDisplayName = itemView.findViewById(R.id.bpgciTvDisplayName);
                tvNumber = itemView.findViewById(R.id.bpgciTvMobileNumber);
                tvStatus = itemView.findViewById(R.id.bpgciTvStatus);
                tvGroupRole = itemView.findViewById(R.id.bpgciTvGroupRole);
                tvBuddyLoginName = itemView.findViewById(R.id.bpgciTvBuddyLoginName);

                ivContactPhoto.setClipToOutline(true);
                tvContactPhotoChar.setClipToOutline(true);
            }
        }
    }

    /**
     * Sorts device records newest first: a record with when 5 sorts before one with when 3, and
     * equal times compare as 0.
     */
    private static class SortDevices implements Comparator<AppCommon.DeviceInfo> {
        @Override
        public int compare(AppCommon.DeviceInfo o0, AppCommon.DeviceInfo o1) {
            // reverse order
            if (o0.when > o1.when)
                return -1;
            else if (o0.when < o1.when)
                return 1;
            return 0;
        }
    }
}
