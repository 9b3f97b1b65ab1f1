/*
 * Shows and edits the signed-in user's own profile: photo, phone number, display name, status
 * message, presence, map sharing and registered devices, mostly read from the shared login info in
 * MainActivity. onCreate builds and themes the views and wires the tappable ones to onClick.
 * onStart fills the views in and starts a background picture load, which onStop cancels. Most taps
 * finish this activity and hand control to a fragment in MainActivity. A static instance set in
 * onCreate and an active flag toggled by onStart and onStop let other code reach the live screen
 * through getThis and isActive, push refreshes through update, and deliver picked pictures to
 * onActivityResults.
 */
package com.ixrofen;

import static com.ixrofen.MainActivity.mIsNwAvailable;
import static com.ixrofen.MainActivity.mLoginInfo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.exifinterface.media.ExifInterface;

import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.UpdatePictureAsyncTask;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.subtitlecollapingtoolbar.CollapsingToolbarLayout;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Last created instance, assigned in onCreate through setThis; getThis and isActive read it,
     * so both can see null before any onCreate has run.
     */
    private static ProfileActivity mThis;
    public static boolean mIsRemoveCustomPic;
    private final static String TAG = ProfileActivity.class.getSimpleName();

    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    /**
     * Both flags are written only by the picture task's callback. Together they decide whether
     * tapping the photo opens the full image or the edit popup, and whether that popup is told a
     * picture exists.
     */
    private boolean mIsPicPathAvailable = false, mIsValidUri = false;
    private ImageView mIvPhoto, mIvEditPhoto, mIvMap;
    private RelativeLayout mRlProfileImageHolder;
    private TextView mTvBuddyDisplayChar;
    /**
     * The picture loader currently running; cancelUpdatePicture cancels it and clears the field,
     * so setProfileImage never leaves two loaders behind.
     */
    private UpdatePictureAsyncTask mPicUpdate = null;

    private ProgressBar mProgressBar;
    private TextView mTvDisplayName, mTvStatus, mTvPhoneNumber, mTvActiveUser;
    /**
     * Last display name shown, used as the prefilled value when the name editor is opened from
     * onClick.
     */
    private String mDisplayName;
    private TextView mTvRegDevices, mTvLabelRegDevices;

    /**
     * Handed to ImagePreviewViewPagerFragment in onActivityResults. When a preview is accepted, it
     * sends the payload through MocaBridge and runs setCustomPicture, which may rotate the file
     * and send it again. It then pops the preview and scribble fragments from MainActivity's stack
     * and goes back.
     */
    private final ProfileFullImageFragment.OnCustomPicListener listener = new ProfileFullImageFragment.OnCustomPicListener() {
        @Override
        public void onCustomPic(AppCommon.ImagePreview object) {
            MocaBridge.setCustomPic(null, null, object.payload);
            setCustomPicture(object.payload);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImagePreview);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImageScribble);
            MainActivity.getThis().onBackPressed(TAG + "=>OnCustomPicListener=>onCustomPic");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Registered first so getThis already returns this instance when listeners and callbacks
        // created below run.
        ProfileActivity.setThis(this);
        // The observer is built from this activity's result registry and added to the lifecycle
        // during onCreate, before startActivityForResult can route any request through it.
        mObserver = new ActivityLifeCycleObserver(getActivityResultRegistry());
        getLifecycle().addObserver(mObserver);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (null != Moca.instance()) Moca.instance().updateContext(this);
        ToastMgr.init(this);
        AppLifeCycle.setState("active");

        Toolbar toolbar = findViewById(R.id.apfToolbar);
        setSupportActionBar(toolbar);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.apfCoordinatorLayout);
        mCollapsingToolbarLayout = findViewById(R.id.apfCollapseToolbarLayout);
        mCollapsingToolbarLayout.setExpandedTitleMargin(ScreenInfo.getDPIvalue(20), 0, 0, ScreenInfo.getDPIvalue(-220));
        mCollapsingToolbarLayout.setScrimAnimationDuration(300);
        mCollapsingToolbarLayout.setContentScrimColor(MainActivity.getColorPrimary());
        mCollapsingToolbarLayout.setScrimsShown(false, true);

        mRlProfileImageHolder = findViewById(R.id.apfRlProfileImageHolder);
        mIvPhoto = findViewById(R.id.apfIvPhoto);
        mTvBuddyDisplayChar = findViewById(R.id.apfTvChar);
        mProgressBar = findViewById(R.id.apfProgressBar);
        mIvEditPhoto = findViewById(R.id.apfIvEditPhoto);
        LinearLayout llShowOnMap = findViewById(R.id.profilefLlShowOnMap);
        LinearLayout llRegDevices = findViewById(R.id.profilefLlRegDevices);
        LinearLayout llSwitchUser = findViewById(R.id.profilefLlSwitchUser);
        mIvMap = findViewById(R.id.apfIvMap);
        ScrollView svRoot = findViewById(R.id.profilefRlRoot);
        LinearLayout llParentHolder = findViewById(R.id.pfLlParentHolder);
        LinearLayout llDetails = findViewById(R.id.profilefLlDetails);
        RelativeLayout rlPhoneNumber = findViewById(R.id.profilefRlPhoneNumber);
        LinearLayout llDisplayName = findViewById(R.id.profilefLlDisplayName);
        TextView tvLabelPhoneNumber = findViewById(R.id.profilefTvLabelPhoneNumber);
        mTvPhoneNumber = findViewById(R.id.profilefTvPhoneNumber);
        TextView tvLabelDisplayName = findViewById(R.id.profilefTvLabelDisplayName);
        mTvDisplayName = findViewById(R.id.profilefTvDisplayName);
        ImageView ivEditDisplayName = findViewById(R.id.profilefIvEditDisplayName);
        LinearLayout llStatus = findViewById(R.id.profilefLlStatus);
        LinearLayout llPresence = findViewById(R.id.profilefLlPresence);
        ImageView ivEditStatus = findViewById(R.id.profilefIvStatus);
        TextView tvLabelStatus = findViewById(R.id.profilefTvLabelStatus);
        mTvStatus = findViewById(R.id.profilefTvStatus);
        TextView tvLabelPresence = findViewById(R.id.profilefTvLabelPresence);
        final Spinner spPresence = findViewById(R.id.profilefSpPresence);
        TextView tvLabelShowOnMap = findViewById(R.id.profilefTvLabelShowOnMap);
        TextView tvShowOnMap = findViewById(R.id.profilefTvShowOnMap);
        TextView tvLabelRegDevices = findViewById(R.id.profilefTvLabelRegDevices);
        mTvLabelRegDevices = tvLabelRegDevices;
        TextView tvRegDevices = findViewById(R.id.profilefTvRegDevices);
        mTvRegDevices = tvRegDevices;

        OnBriveRaListener onBriveRaListener = OnBriveRaListener.getThis();
        if (null != onBriveRaListener) {
            onBriveRaListener.getRegisteredUsers().size();
        }
        // The switch-user row is hidden here, though its click is still wired to onClick below.
        llSwitchUser.setVisibility(View.GONE);
        TextView tvLabelSwitchUser = findViewById(R.id.profilefTvLabelSwitchUser);
        mTvActiveUser = findViewById(R.id.profilefTvActiveUser);

        // presenceTexts and presenceOptions are parallel lists in the order Online, Offline, Away,
        // Busy. Index i holds the translated label and the raw presence name for the same state,
        // so a spinner position maps straight back to a value.
        final List<String> presenceTexts = new ArrayList<>();
        final List<String> presenceOptions = new ArrayList<>();
        presenceTexts.add(Lang.getText("D8", MOCA_USER_PRESENCE.Online.toString()));//online
        presenceTexts.add(Lang.getText("D11", MOCA_USER_PRESENCE.Offline.toString()));//offline
        presenceTexts.add(Lang.getText("D10", MOCA_USER_PRESENCE.Away.toString()));//away
        presenceTexts.add(Lang.getText("D9", MOCA_USER_PRESENCE.Busy.toString()));//busy

        presenceOptions.add(MOCA_USER_PRESENCE.Online.toString());
        presenceOptions.add(MOCA_USER_PRESENCE.Offline.toString());
        presenceOptions.add(MOCA_USER_PRESENCE.Away.toString());
        presenceOptions.add(MOCA_USER_PRESENCE.Busy.toString());

        // Both views are recoloured with the app's display text colour so the labels follow the
        // theme. The drop-down rows are also built through super.getView, then padded on all four
        // sides.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, presenceTexts) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextColor(MainActivity.getColorAppDisplayText());
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);
                tv.setTextColor(MainActivity.getColorAppDisplayText());
                final int val = ScreenInfo.getDPIvalue(10);
                tv.setPaddingRelative(val, val, val, val);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The popup background and the arrow tint below both switch on the dark theme.
        spPresence.setPopupBackgroundResource(CustomTheme.isDarkTheme() ? R.drawable.dark_theme_spinner_background : R.drawable.colored_theme_spinner_background);
        Drawable background = spPresence.getBackground();
        // SRC_ATOP tints the spinner's own background drawable: white on the dark theme, black
        // otherwise.
        background.setColorFilter(CustomTheme.isDarkTheme() ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        spPresence.setAdapter(adapter);
        tvLabelPresence.setText(Lang.getText("D5", "Presence"));
        tvShowOnMap.setText(Lang.getText("V298", "Show me on map"));
        tvLabelRegDevices.setText(Lang.getText("", "Active registered devices"));
        tvLabelSwitchUser.setText(Lang.getText("", "Switch user"));

        mIvEditPhoto.setOnClickListener(ProfileActivity.this);
        mIvMap.setOnClickListener(ProfileActivity.this);
        llShowOnMap.setOnClickListener(ProfileActivity.this);
        llRegDevices.setOnClickListener(ProfileActivity.this);
        llSwitchUser.setOnClickListener(ProfileActivity.this);
        mIvPhoto.setOnClickListener(ProfileActivity.this);
        mTvBuddyDisplayChar.setOnClickListener(ProfileActivity.this);
        ivEditDisplayName.setOnClickListener(ProfileActivity.this);
        ivEditStatus.setOnClickListener(ProfileActivity.this);

        // A long press on the phone row copies the number shown; returning false reports the long
        // press as not consumed.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.copyToClipboard(getThis(), mTvPhoneNumber.getText().toString(), true);
                return false;
            }
        };

        rlPhoneNumber.setOnLongClickListener(onLongClickListener);

        spPresence.setDropDownWidth(ScreenInfo.getDPIvalue(256));
        // Picks the row by the enum ordinal, so this depends on MOCA_USER_PRESENCE declaring
        // Online, Offline, Away and Busy in the same order as the lists above.
        spPresence.setSelection(mLoginInfo.presence.ordinal());
        // A Spinner also reports its initial selection. Because that row equals the current
        // presence, the comparison below prevents a redundant profile update.
        spPresence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While the login is not active, picking a row changes only the spinner and sends
                // nothing.
                if (mLoginInfo.IsActive) {
                    // The raw name at the chosen position is converted, with the current presence
                    // passed as the second argument.
                    final MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.getPresence(presenceOptions.get(position), mLoginInfo.presence);
                    if (mLoginInfo.presence != presence) {
                        // Only the presence changes; the existing status message is sent back
                        // unchanged.
                        Moca.instance().setProfileInfo(presence, mLoginInfo.statusMsg);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        svRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        llParentHolder.setBackgroundColor(MainActivity.getColorAppBgLite());

        // The white theme uses light grey behind the image holder, details and coordinator; other
        // themes use the app's lite background.
        if (CustomTheme.isWhiteTheme()) {
            llDetails.setBackgroundColor(Color.LTGRAY);
            mRlProfileImageHolder.setBackgroundColor(Color.LTGRAY);
            coordinatorLayout.setBackgroundColor(Color.LTGRAY);
        } else {
            mRlProfileImageHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
            llDetails.setBackgroundColor(MainActivity.getColorAppBgLite());
            coordinatorLayout.setBackgroundColor(MainActivity.getColorAppBgLite());
        }

        Window window = getWindow();
        // setStatusBarColor below has an effect only while the window draws the system bar
        // backgrounds, so this flag must be added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(MainActivity.getColorPrimaryDark());

        rlPhoneNumber.setBackgroundColor(MainActivity.getColorAppBg());
        llDisplayName.setBackgroundColor(MainActivity.getColorAppBg());
        llStatus.setBackgroundColor(MainActivity.getColorAppBg());
        llShowOnMap.setBackgroundColor(MainActivity.getColorAppBg());
        llRegDevices.setBackgroundColor(MainActivity.getColorAppBg());
        llSwitchUser.setBackgroundColor(MainActivity.getColorAppBg());
        llPresence.setBackgroundColor(MainActivity.getColorAppBg());
        tvLabelPhoneNumber.setTextColor(Color.GRAY);
        tvLabelDisplayName.setTextColor(Color.GRAY);
        tvLabelStatus.setTextColor(Color.GRAY);
        tvLabelPresence.setTextColor(Color.GRAY);
        tvLabelShowOnMap.setTextColor(Color.GRAY);
        tvLabelRegDevices.setTextColor(Color.GRAY);
        mTvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
        mTvPhoneNumber.setTextColor(MainActivity.getColorAppDisplayText());
        mTvStatus.setTextColor(MainActivity.getColorAppDisplayText());
        tvShowOnMap.setTextColor(MainActivity.getColorAppDisplayText());
        tvRegDevices.setTextColor(MainActivity.getColorAppDisplayText());
        mTvActiveUser.setTextColor(MainActivity.getColorAppDisplayText());

        llShowOnMap.setVisibility(View.VISIBLE);
        llShowOnMap.setOnClickListener(ProfileActivity.this);

        // Both edit icons share one tint: the sub-text colour on the dark theme, otherwise the app
        // icon colour.
        int color = CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false);
        ivEditStatus.setColorFilter(color);
        ivEditDisplayName.setColorFilter(color);

        // The map and edit-photo icons start hidden. onStart may show the map icon, and the photo
        // tap can still trigger the hidden edit icon through performClick.
        mIvMap.setVisibility(View.GONE);
        mIvEditPhoto.setVisibility(View.GONE);
    }

    /**
     * Falls back in three steps: Moca's profile name, then the login display name, then the app
     * name. TextUtils.isEmpty treats null and "" alike, so if Moca returns "" and the login name
     * is null, the app name is shown.
     */
    private void updateDisplayName() {
        mDisplayName = Moca.instance().getProfileDisplayName();
        if (TextUtils.isEmpty(mDisplayName)) {
            mDisplayName = mLoginInfo.displayName;
        }
        if (TextUtils.isEmpty(mDisplayName)) {
            mDisplayName = MainActivity.getAppName();
        }
        mTvDisplayName.setText(mDisplayName);
    }

    /**
     * A status that HyperlinkUtil recognises as a link is styled in a fixed blue, and a tap opens
     * the link options dialog. Any other status is set as plain text.
     */
    private void updateStatusMsg() {
        final String statusMsg = mLoginInfo.getStatusMsg();
        if (HyperlinkUtil.isHyperLink(statusMsg)) {
            HyperlinkUtil.setHyperlink(mTvStatus, statusMsg, Color.parseColor("#138eca"));
            mTvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HyperlinkUtil.showHyperLinkOptionDialog(ProfileActivity.getThis(), statusMsg);
                }
            });
        } else {
            mTvStatus.setText(statusMsg);
        }
    }

    /**
     * Runs each time the screen becomes visible, so every field is re-read from the login info and
     * Moca instead of being kept from an earlier showing.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read by isActive and cleared again in onStop.
        mIsActiveView = true;

        setProfileImage(false);
        mTvPhoneNumber.setText(mLoginInfo.mobileNo);
        updateDisplayName();
        // The subtitle is the presence label only while the network is available. Otherwise the
        // empty string makes setActionBarTitle clear it.
        setActionBarTitle(Lang.getText("V32", "Profile"), mIsNwAvailable ? AppDataManager.getInstance().getPresence("" + mLoginInfo.presence) : "");
        updateStatusMsg();
        if (mLoginInfo.broadcastGeo) {
            mIvMap.setVisibility(View.VISIBLE);
            // updatePin hides the map icon again, so after onStart the icon is hidden whichever
            // branch is taken.
            updatePin();
        } else {
            mIvMap.setVisibility(View.GONE);
        }

        updateRegDevices(true);

        // The display name is followed directly by the mobile number in square brackets, with no
        // space.
        mTvActiveUser.setText(mLoginInfo.displayName + "[" + mLoginInfo.mobileNo + "]");
    }

    /**
     * With update true, looks up this device among the active devices and puts counts in the
     * label. If no entry is marked isSelf, or update is false, the name comes from
     * AppUtils.getDeviceName using the country code and the number without it.
     */
    private void updateRegDevices(boolean update) {

        String deviceName = null;
        if (update) {
            final List<MOCA_DEVICE_INFO> activeDevices = AppDataManager.getInstance().getActiveDevices();
            // Stops at the first device marked isSelf, so only that entry's name is used.
            for (MOCA_DEVICE_INFO device : activeDevices) {
                if (device.isSelf) {
                    deviceName = device.name;
                    break;
                }
            }
            // Example: with 3 registered and 2 active, the label ends in "(2/3)". With a
            // registered count of 1 or less, only the active count is shown, such as "(1)".
            if (mLoginInfo.regDeviceCount > 1) {
                mTvLabelRegDevices.setText(Lang.getText("", "Active registered devices(" + activeDevices.size() + "/" + mLoginInfo.regDeviceCount + ")"));
            } else {
                mTvLabelRegDevices.setText(Lang.getText("", "Active registered devices" + "(" + activeDevices.size() + ")"));
            }
        } else {
            mTvLabelRegDevices.setText(Lang.getText("", "Active registered devices"));
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = AppUtils.getDeviceName(mLoginInfo.ccode, mLoginInfo.mobileNoWithoutCCode());
        }
        mTvRegDevices.setText(deviceName);
    }

    /**
     * AppPermission sees the result before the base activity does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The link options dialog opened from the status text is closed whenever the screen
        // pauses.
        HyperlinkUtil.dismissHyperLinkOptionDialog();
    }

    /**
     * Only hides the map icon; it places no pin.
     */
    private void updatePin() {
        mIvMap.setVisibility(View.GONE);
    }

    /**
     * Returns early when the collapsing toolbar is not yet bound. An empty title keeps the
     * previous one. An empty or null subtitle clears it on both the support action bar and the
     * collapsing toolbar, so the two always show the same subtitle.
     */
    private void setActionBarTitle(String title, String subTitle) {

        if (null == mCollapsingToolbarLayout) return;

        if (!TextUtils.isEmpty(title)) {
            mCollapsingToolbarLayout.setTitle(title);
        }
        if (!TextUtils.isEmpty(subTitle)) {
            if (null != getSupportActionBar()) {
                getSupportActionBar().setSubtitle(subTitle);
            }
            mCollapsingToolbarLayout.setSubtitle(subTitle);
        } else {
            if (null != getSupportActionBar()) {
                getSupportActionBar().setSubtitle("");
            }
            mCollapsingToolbarLayout.setSubtitle("");
        }
    }

    /**
     * Cancels any running loader, then builds a new one for the self contact. The calls run in
     * order: init with the views and callback, then setRequest, then execute. Every call in this
     * class passes false.
     */
    private void setProfileImage(boolean makeWorkerFreeToStart) {

        cancelUpdatePicture();

        mPicUpdate = new UpdatePictureAsyncTask(false, AppCommon.MyContact.getSelf(true));
        mPicUpdate.init(mProgressBar, mIvPhoto, mTvBuddyDisplayChar, new UpdatePictureAsyncTask.OnUpdatePictureAsyncTaskListener() {
            @Override
            public void onUpdatePictureAsyncTask(boolean isValid, boolean isPicPathAvailable, boolean isValidUri) {
                // Invalid results are ignored, leaving both picture flags at their previous
                // values.
                if (isValid) {
                    mIsPicPathAvailable = isPicPathAvailable;
                    mIsValidUri = isValidUri;
                    if (mProgressBar.getVisibility() == View.VISIBLE) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    // With a stored picture, the photo fills the holder and is centre-cropped.
                    // Without one, if no display character is available, the photo is centred at
                    // its natural size on the app background. When a character is available, this
                    // callback changes nothing further.
                    if (mIsValidUri || mIsPicPathAvailable) {
                        mIvPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mIvPhoto.setLayoutParams(layoutParams);
                    } else {
                        //Set default buddy icon based on character display
                        final String defDisplayChar = AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName);
                        if (TextUtils.isEmpty(defDisplayChar)) {
                            mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            mIvPhoto.setLayoutParams(layoutParams);
                            mRlProfileImageHolder.setBackgroundColor(MainActivity.getColorAppBg());
                        }
                    }
                }
            }
        });
        mPicUpdate.setRequest(makeWorkerFreeToStart);
        mPicUpdate.execute();
    }

    /**
     * cancel(true) asks the task to stop, interrupting it if running. Clearing the field keeps a
     * later call from cancelling it twice.
     */
    private void cancelUpdatePicture() {
        if (mPicUpdate != null) {
            mPicUpdate.cancel(true);
            mPicUpdate = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profilefLlSwitchUser:
                // Each navigating case finishes this activity first, then asks MainActivity to
                // show the target fragment.
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.RegisteredUsers);
                break;
            case R.id.apfIvEditPhoto:
                // The popup is told whether a current picture exists.
                CustomPicturePopup.show(getThis(), false, mIsPicPathAvailable || mIsValidUri, null);
                break;

            case R.id.apfIvPhoto:
            case R.id.apfTvChar:
                // With a picture, the full-size view opens. Otherwise the tap is forwarded to the
                // edit icon, which still runs its click listener although it is hidden.
                if (mIsPicPathAvailable || mIsValidUri) {
                    finish();
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ProfileFullImage, AppCommon.MyContact.getSelf(false));
                } else {
                    mIvEditPhoto.performClick();
                }
                break;

            case R.id.apfIvMap:
            case R.id.profilefLlShowOnMap:
                finish();
                // Looks up the self entry under "Self"; if none exists yet, one is created with
                // empty strings before the map opens.
                MapInfo mapInfo = ContactMapFragment.getMapInfoByUserId("Self");
                if (null == mapInfo) mapInfo = ContactMapFragment.addSelfInfo("", "");
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactMap, mapInfo);
                break;

            case R.id.profilefIvEditDisplayName:
                finish();
                // The name editor opens prefilled with the current display name; -1 is passed as
                // the last argument.
                UserInputFragment.setInputInfo(AppCommon.UserInputType.DisplayName, "Enter your name", mDisplayName, -1);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                break;
            case R.id.profilefIvStatus:
                finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Status);
                break;
            case R.id.profilefLlRegDevices:
                finish();
                // The settings fragment opens with type set to "regdevices".
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Settings, SettingsRecyclerviewFragment.prepareInitValues("type", "regdevices"));
                break;

            default:
                break;
        }
    }

    /**
     * The Picture, DisplayName and ActiveDevices types each refresh one part of the screen. Every
     * other type refreshes the status message and the title with its presence subtitle.
     */
    public void update(AppCommon.PageUpdateType updateType) {
        switch (updateType) {
            case Picture:
                setProfileImage(false);
                break;
            case DisplayName:
                updateDisplayName();
                break;
            case ActiveDevices:
                updateRegDevices(true);
                break;
            default:
                updateStatusMsg();
                setActionBarTitle(Lang.getText("V32", "Profile"), mIsNwAvailable ? AppDataManager.getInstance().getPresence("" + mLoginInfo.presence) : "");
                break;
        }
    }

    private ActivityLifeCycleObserver mObserver;

    /**
     * The picture pickers started from here answer through the observer, as MainActivity's do.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // super is not called, so every request from this activity goes through mObserver,
        // whatever its request code.
        mObserver.startActivityForRequest(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MainActivity handles the result before the base activity.
        MainActivity.getThis().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1106 and 1107 queue the picture for preview and open the ImagePreview
     * fragment. Any other code applies the payload at once through setCustomPicture.
     */
    public void onActivityResults(int requestCode, String payload) {

        switch (requestCode) {
            case 1106:
            case 1107:
                AppCommon.ImagePreview object = new AppCommon.ImagePreview(AppCommon.ChatType.FtImage);
                // Appending the current time in milliseconds gives each queued preview its own id.
                object.id = "override" + System.currentTimeMillis();
                object.payload = payload;
                object.file = new File(payload);
                AppDataManager.getInstance().addImagePreviewList(object);
                // The fragment opens only when the preview list is not empty after the add; the
                // request code travels with it as a string.
                if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {
                    Map<String, String> initValueMap = new HashMap<>();
                    initValueMap.put("requestcode", String.valueOf(requestCode));
                    finish();
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, initValueMap);
                    // The listener is attached after the switch, and it is what applies the
                    // picture once the preview is accepted.
                    ImagePreviewViewPagerFragment.setCustomPicListener(listener);
                }
                return;
            default:
                setCustomPicture(payload);
                break;
        }
    }

    /**
     * Reads the EXIF orientation, which is 0 when the tag is absent. Any non-zero value, including
     * ORIENTATION_NORMAL, rewrites the file in place, since source and target are the same path.
     * Any exception is swallowed. The finally block always sends the payload through MocaBridge,
     * and a true result shows the progress bar, which the picture loader's callback hides again.
     */
    private void setCustomPicture(String payload) {
        try {
            ExifInterface exif = new ExifInterface(payload);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (0 != orientation) {
                BitmapUtils.resizeAndExifRotate(payload, payload, -1, -1);
            }
        } catch (Exception e) {
            // the picture is still set when the orientation cannot be fixed
        } finally {
            if (MocaBridge.setCustomPic(null, null, payload)) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Clears the active flag, closes both picture dialogs and stops the loader before the base
     * activity stops.
     */
    @Override
    protected void onStop() {
        mIsActiveView = false;
        CustomPicturePopup.dismiss();
        CustomPicturePopup.dismissDialogRemoveConfirm();
        cancelUpdatePicture();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The base call finishes this activity, then the back press is forwarded to MainActivity
        // as well.
        super.onBackPressed();
        MainActivity.getThis().onBackPressed();
    }

    /**
     * True only between onStart and onStop.
     */
    private boolean mIsActiveView = false;

    /**
     * Returns false when no instance has been created yet.
     */
    public static boolean isActive() {
        boolean isActive = false;
        if (null != mThis) {
            isActive = mThis.mIsActiveView;
        }
        return isActive;
    }

    private static void setThis(ProfileActivity mThis) {
        ProfileActivity.mThis = mThis;
    }

    /**
     * May return null before the first onCreate.
     */
    public static ProfileActivity getThis() {
        return mThis;
    }
}
