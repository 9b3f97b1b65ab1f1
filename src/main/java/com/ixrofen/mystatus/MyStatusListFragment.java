/*
 * Shows the user's own status summary at the top and a list of other people's status histories
 * below, both built from MyStatusManager data. onCreateView stores the instance in a static field
 * and builds the views. setUpdateStateText rebuilds the buddy list, the self-status ring colours
 * and the header text, and updateBuddyViews binds that list to the adapter. While the fragment is
 * started, a Handler runnable repeats both steps, first after one second and then every 60
 * seconds, until onPause cancels it. Static helpers report whether the fragment is active and
 * whether a number was seen in the last rebuild, and a dialog offers a switch to another
 * registered login.
 */
package com.ixrofen.mystatus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.OnBriveRaListener;
import com.ixrofen.R;
import com.ixrofen.RegistrationFragment;
import com.ixrofen.SuperFragment;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyStatusListFragment extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "MyStatusListFragment";
    /**
     * Set by setThis from onCreateView, so it points at the fragment whose view was created most
     * recently; the static getThis and isActive methods read it.
     */
    private static MyStatusListFragment mThis = null;

    /**
     * Runs mContinueRefresh; onStart and onPause add and remove that callback on this same
     * handler.
     */
    private Handler mHandler = new Handler();

    private MyStatusCircularView mMyStatusCircularView;
    private ImageView mIvMyStatus, mIvMenu, mIvTextComposer, mIvCamera, mIvAddStatus;
    private TextView mTvName, mTvMyStatus, mTvUpdateState;
    private RelativeLayout mRlRoot,mRlMyStatusContainer;
    private ListView mLvBuddyList;

    /**
     * True only when the last rebuild found a self history, not under privacy policy, holding at
     * least one status; onClick uses it with mSelfStatusCount to choose between the picker and the
     * player.
     */
    private boolean mIsSelfMyStatusFound = false;

    public BuddyStatusAdapter mBuddyStatusAdapter = null;
    /**
     * Cleared and refilled by setUpdateStateText; updateBuddyViews hands this same list instance
     * to the adapter on every call.
     */
    private List<AppCommon.MyStatusHistory> mBuddyHistories = new ArrayList<>();
    private int mSelfStatusCount = 0;
    /**
     * Null whenever no login-switch dialog is held; showRegisteredUsers(false) dismisses it and
     * resets it to null.
     */
    private Dialog mRegUsersDialog;

    public MyStatusListFragment() {
        mFragmentType = AppCommon.FragmentType.MyStatusList;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void setInitValues(Object args) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mystatus_list_fragment,
                container, false);
        // Registered before initializeView so the static accessors already find this instance
        // while the first data rebuild runs.
        setThis(this);
        initializeView(v);
        return v;
    }

    private void initializeView(View view) {
        // root
        mRlRoot = (RelativeLayout) view.findViewById(R.id.mlfRlRoot);

        // find view ids
        mRlMyStatusContainer = (RelativeLayout) view.findViewById(R.id.mlfRlMyStatusContainer);
        mMyStatusCircularView = (MyStatusCircularView) view.findViewById(R.id.mlfMyStatusCircularView);
        mIvMyStatus = (ImageView) view.findViewById(R.id.mlfIvMyStatus);
        mTvName = (TextView) view.findViewById(R.id.mlfTvName);
        mTvMyStatus = (TextView) view.findViewById(R.id.mlfTvMyStatus);
        mTvUpdateState = (TextView) view.findViewById(R.id.mlfTvTime);
        mIvMenu = (ImageView) view.findViewById(R.id.mlfIvMenu);
        mLvBuddyList = (ListView) view.findViewById(R.id.mlfLvBuddyList);
        mIvTextComposer = (ImageView) view.findViewById(R.id.mlfIvTextCompose);
        mIvCamera = (ImageView) view.findViewById(R.id.mlfIvCamera);
        mIvAddStatus = (ImageView) view.findViewById(R.id.mlfIvAddStatus);

        //set data
        if(!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)){
            mIvTextComposer.setVisibility(View.VISIBLE);
            mIvCamera.setVisibility(View.VISIBLE);
        }
        mIvTextComposer.setOnClickListener(this);
        mIvCamera.setOnClickListener(this);
        mRlMyStatusContainer.setOnClickListener(this);
        mIvMenu.setOnClickListener(this);
        mLvBuddyList.setOnItemClickListener(this);
        mLvBuddyList.setOnItemLongClickListener(this);
        // Clips the image to its background outline, so status thumbnails take the round shape of
        // the background drawable.
        mIvMyStatus.setClipToOutline(true);
        mIvAddStatus.setClipToOutline(true);

        // Order matters: colours first, then setUpdateStateText rebuilds the data and header, and
        // only then is the fresh list bound to the adapter.
        changeIconBgColor();

        setUpdateStateText();
        updateBuddyViews(false);
    }

    /**
     * Chooses a fill colour for the round button backgrounds and a tint for the icons by theme:
     * white theme black on white, dark theme a lightened primary with display-text tint, any other
     * theme the app icon colour with white. The casts require the three button backgrounds to be
     * GradientDrawable instances.
     */
    private void changeIconBgColor(){
        int color;
        int color1;
        if(CustomTheme.isWhiteTheme()){
            color = AppUtils.getResourceColor(R.color.black);
            color1 = AppUtils.getResourceColor(R.color.white);
        }else if(CustomTheme.isDarkTheme()){
            color = BitmapUtils.lighten(MainActivity.getColorPrimary(),0.25);
            color1 = MainActivity.getColorAppDisplayText();
        }else{
            color = MainActivity.getColorAppIcon(false);
            color1 = AppUtils.getResourceColor(R.color.white);
        }
        ((GradientDrawable)mIvCamera.getBackground()).setColor(color);
        ((GradientDrawable)mIvTextComposer.getBackground()).setColor(color);
        ((GradientDrawable)mIvAddStatus.getBackground()).setColor(color);
        // SRC_ATOP recolours only the opaque pixels of each icon, so the icon shape stays and only
        // its colour changes.
        mIvMenu.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
        mIvAddStatus.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
        mIvCamera.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
        mIvTextComposer.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);

        mRlMyStatusContainer.setBackgroundColor(MainActivity.getColorAppBgLite());
        mLvBuddyList.setBackgroundColor(MainActivity.getColorAppBgLite());

        mTvName.setTextColor(MainActivity.getColorAppDisplayText());
        mRlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removing any pending callback first means a repeated onStart never runs two refresh
        // loops at once.
        mHandler.removeCallbacks(mContinueRefresh);
        mHandler.postDelayed(mContinueRefresh,1000);

        AppDataManager.getInstance().clearImagePreviewList();

        // Applies removals queued in MyStatusManager, passing each key with its list of status ids
        // to removeMyStatusId and then dropping that key from the queue.
        if (MyStatusManager.mRemoveBuddyStatusIds.size() > 0) {
            for (Map.Entry<String, List<String>> entry : MyStatusManager.mRemoveBuddyStatusIds.entrySet()) {
                String key = entry.getKey();
                MyStatusManager.removeMyStatusId(key,entry.getValue());
                MyStatusManager.mRemoveBuddyStatusIds.remove(key);
            }
        }
        // Passing false only re-binds the current list; the rebuilt data arrives with the first
        // refresh run one second later.
        updateBuddyViews(false);
    }

    /**
     * With a null status the self profile image is shown instead; otherwise both views are hidden
     * first and the one matching the status type is filled by MyStatusManager.
     */
    private void updateSelfStatus(AppCommon.MyStatus status) {
        if (status == null) {
            mIvMyStatus.setVisibility(View.VISIBLE);
            MyStatusManager.setSelfProfileImage(mIvMyStatus, mTvMyStatus);
        } else {
            mTvMyStatus.setTextSize(8f);
            mIvMyStatus.setVisibility(View.GONE);
            mTvMyStatus.setVisibility(View.GONE);

            switch (status.type) {
                case Text:
                    MyStatusManager.setTextStatus(status.payload, null, mTvMyStatus, true);
                    break;
                case Video:
                case Image:
                    // The local file path is preferred; the payload is the source only when
                    // filePath is empty.
                    String inputPath = TextUtils.isEmpty(status.filePath) ? status.payload : status.filePath;
                    // A missing or invalid thumbnail is regenerated from the input path and stored
                    // back on the status object, so later refreshes reuse it.
                    if(!FileUtils.isValidFile(status.thumbnail)) {
                        status.thumbnail = FileUtils.generateThumbForMyStatus(status.id, inputPath);
                    }
                    MyStatusManager.setImageStatus(status.id, status.getMediaFile(true), mIvMyStatus, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With forceUpdate true the data is rebuilt first; with false the existing mBuddyHistories is
     * only re-bound. The adapter is created once, and setAdapter is called only when the list does
     * not hold it yet. An empty list hides the ListView, and setDynamicHeight then runs on it.
     */
    public void updateBuddyViews(boolean forceUpdate) {

        if (forceUpdate) {
            setUpdateStateText();
        }

        if (mBuddyStatusAdapter == null) {
            mBuddyStatusAdapter = new BuddyStatusAdapter(MainActivity.getThis());
        }
        if (mLvBuddyList.getAdapter() != mBuddyStatusAdapter) {
            mLvBuddyList.setAdapter(mBuddyStatusAdapter);
        }
        mBuddyStatusAdapter.setData(mBuddyHistories);
        if (mBuddyHistories.size() != 0) {
            mLvBuddyList.setVisibility(View.VISIBLE);
        } else {
            mLvBuddyList.setVisibility(View.GONE);
        }
        MyStatusManager.setDynamicHeight(mLvBuddyList);
    }

    /**
     * Resets every derived value, including MyStatusManager.mUpdateFailedCount, which is a static
     * counter outside this fragment, before one pass over all histories.
     */
    private void setUpdateStateText() {
        mBuddyHistories.clear();
        mIsSelfMyStatusFound = false;
        mSelfStatusCount = 0;
        MyStatusManager.mUpdateFailedCount = 0;
        mAvailableContacts.clear();

        AppCommon.MyStatus latestSelfStatus = null;

        for (AppCommon.MyStatusHistory myStatusHistory : MyStatusManager.getMyStatusHistories()) {
            // Every history's number is recorded, whether self, buddy or under privacy policy, so
            // isActive(mobileNo) sees all of them.
            mAvailableContacts.add(myStatusHistory.phoneNumber);
            // Three cases: a self history not under privacy policy fills the header, any other
            // history not under privacy policy is listed only if its contact is known and blocked
            // in neither direction, and every privacy-policy history is listed, self ones
            // included.
            if (myStatusHistory.isSelf && (!myStatusHistory.isPrivacyPolicy)) {
                mSelfStatusCount = myStatusHistory.myStatuses.size();
                if (mSelfStatusCount != 0) {
                    latestSelfStatus = myStatusHistory.getLatestStatus();
                    mIsSelfMyStatusFound = true;
                    // One ring portion per status, in list order, so portion i is coloured by
                    // status i below.
                    mMyStatusCircularView.setPortionsCount(myStatusHistory.myStatuses.size());

                    int color;
                    for (int i = 0; i < myStatusHistory.myStatuses.size(); i++) {
                        AppCommon.MyStatus myStatus = myStatusHistory.myStatuses.get(i);
                        // Opaque black is used for the white theme. Failed and not-sent portions are
                        // overridden with opaque red.
                        color = CustomTheme.isWhiteTheme()?Color.BLACK:MainActivity.getColorPrimary();
                        // Example: three statuses with the second Failed give portions primary,
                        // red, primary in the dark theme and raise the failed count to 1.
                        if (myStatus.state == AppCommon.MyStatusState.CouldNotSend || myStatus.state == AppCommon.MyStatusState.Failed) {
                            MyStatusManager.mUpdateFailedCount += 1;
                            color = Color.RED;
                        }
                        mMyStatusCircularView.setPortionColorForIndex(i, color);
                    }
                }
            }else if (!myStatusHistory.isPrivacyPolicy) {
                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(myStatusHistory.phoneNumber);
                if(myContact == null || myContact.isBlocked || myContact.iAmBlocked){
                    continue;
                }
                mBuddyHistories.add(myStatusHistory);
            } else {
                mBuddyHistories.add(myStatusHistory);
            }
        }

        // The red header depends only on the latest status being failed, yet the number shown
        // counts every failed or unsent status; a failed latest one plus an older CouldNotSend one
        // reads "Couldn't send 2".
        if (latestSelfStatus != null && mIsSelfMyStatusFound) {
            mIvMenu.setVisibility(View.VISIBLE);
            mIvAddStatus.setVisibility(View.GONE);
            if (latestSelfStatus.state == AppCommon.MyStatusState.Failed || latestSelfStatus.state == AppCommon.MyStatusState.CouldNotSend) {
                mTvUpdateState.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_review, 0, 0, 0);
                mTvUpdateState.setGravity(Gravity.START);
                mTvUpdateState.setText("Couldn't send".concat(" ").concat("" + MyStatusManager.mUpdateFailedCount));
                mIvMenu.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            } else {
                mTvUpdateState.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                // A time of 0 shows the state's name instead of a formatted date.
                mTvUpdateState.setText(latestSelfStatus.time != 0 ? MyStatusManager.formatDate(latestSelfStatus.time) : latestSelfStatus.state.toString());
                int color;
                if(CustomTheme.isWhiteTheme()){
                    color = AppUtils.getResourceColor(R.color.black);
                }else if(CustomTheme.isDarkTheme()){
                    color = MainActivity.getColorAppDisplaySubText();
                }else{
                    color = MainActivity.getColorAppIcon(false);
                }

                mIvMenu.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

        } else {
            mIvMenu.setVisibility(View.GONE);
            mIvAddStatus.setVisibility(View.VISIBLE);
            mTvUpdateState.setText("Tap to add status update");
            // No self status: the ring is drawn with zero portions, and tapping the header opens
            // the picker.
            mMyStatusCircularView.setPortionsCount(0);
            mMyStatusCircularView.setPortionsColor(0);
        }

        // Receives null when no self status was found, which shows the profile image.
        updateSelfStatus(latestSelfStatus);
    }

    /**
     * Filled by setUpdateStateText with the number of every history seen; read by the static
     * isActive(mobileNo).
     */
    private final List<String> mAvailableContacts = new ArrayList<>();

    /**
     * False when no instance is registered or its view is not active; otherwise checks the number
     * against the contacts from the last rebuild.
     */
    public static boolean isActive(String mobileNo) {
        MyStatusListFragment myStatusListFragment = MyStatusListFragment.getThis();
        if(myStatusListFragment != null && myStatusListFragment.isActiveView()){
            return myStatusListFragment.mAvailableContacts.contains(mobileNo);
        }
        return false;
    }

    /**
     * Rebuilds the data, re-binds it and then schedules itself again 60000 ms later, so the loop
     * keeps going until removeCallbacks in onStart or onPause.
     */
    private Runnable mContinueRefresh = new Runnable() {
        @Override
        public void run() {
            setUpdateStateText();
            updateBuddyViews(false);
            mHandler.postDelayed(this,60000);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mlfIvMenu:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusUpdate);
                break;
            case R.id.mlfRlMyStatusContainer:
                // With no self status the media picker opens; otherwise the status player opens
                // with isFromMyStatus set to "false".
                if (mSelfStatusCount == 0 || !mIsSelfMyStatusFound) {
                    MyStatusManager.showMyStatusPickFilePopup(true);
                } else {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusPlayer,
                            ChatUtils.prepareInitValues("isFromMyStatus","false"));
                }
                break;
            case R.id.mlfIvTextCompose:
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusCompose);
                break;
            case R.id.mlfIvCamera: {
                // The camera button opens the same picker popup as tapping an empty header.
                MyStatusManager.showMyStatusPickFilePopup(true);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on the buddy list are handled; the adapter resolves the position to a history.
        switch (parent.getId()) {
            case R.id.mlfLvBuddyList:
                mBuddyStatusAdapter.onItemClick(position);
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true only for the buddy list, marking that long click as consumed; any other
        // view returns false.
        boolean result = false;
        switch (parent.getId()) {
            case R.id.mlfLvBuddyList:
                mBuddyStatusAdapter.onItemLongClick(position);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the refresh loop and closes the picker, recorder and login-switch dialog, so none
        // of them outlive the visible fragment.
        mHandler.removeCallbacks(mContinueRefresh);
        MyStatusManager.showMyStatusPickFilePopup(false);
        MyStatusManager.dismissRecorderDialog();
        showRegisteredUsers(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resumes the action that asked for the granted permission: camera, gallery or video recorder;
     * other request codes are ignored.
     */
    public void onRequestPermissionResult(int requestCode) {
        switch (requestCode) {
            case AppPermission.MOCA_STATUS_CAMERA_PERMISSION:
                MyStatusManager.openCamera();
                break;
            case AppPermission.MOCA_STATUS_STORAGE_PERMISSION:
                MyStatusManager.openDeviceGallery(MainActivity.getThis());
                break;
            case AppPermission.MOCA_STATUS_RECORD_VIDEO_PERMISSION:
                MyStatusManager.startVideoRecorder();
                break;
        }
    }

    private void setThis(MyStatusListFragment fragment) {
        MyStatusListFragment.mThis = fragment;
    }

    public static MyStatusListFragment getThis() {
        return mThis;
    }

    /**
     * False when no instance has been registered yet.
     */
    public static boolean isActive() {
        boolean isActive = false;
        if (mThis != null) {
            isActive = mThis.isActiveView();
        }
        return isActive;
    }

    /**
     * With show false the dialog is dismissed if showing and its reference dropped. With show
     * true, fewer than two registered users shows nothing; otherwise the current user is left out
     * and each other one is listed as "1) name [number]", "2) …".
     */
    public void showRegisteredUsers(boolean show) {
        if(!show){
            if(mRegUsersDialog != null){
                if(mRegUsersDialog.isShowing()) {
                    mRegUsersDialog.dismiss();
                }
                mRegUsersDialog = null;
            }
            return;
        }
        final List<AppCommon.LoginInfo> dispRegUsers = new ArrayList<>();
        List<AppCommon.LoginInfo> registeredUsers = OnBriveRaListener.getThis().getRegisteredUsers();
        if(registeredUsers.size() < 2){
            return;
        }
        for(AppCommon.LoginInfo loginInfo : registeredUsers){
            if(MainActivity.isSelf(loginInfo.mobileNo)){
                continue;
            }
            dispRegUsers.add(loginInfo);
        }
        String[] items = new String[dispRegUsers.size()];
        for(int i = 0 ; i < dispRegUsers.size() ; i++){
            AppCommon.LoginInfo user = dispRegUsers.get(i);
            items[i] = (i+1) + ") " + user.displayName + " [" + user.mobileNo + "]";
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme()?android.R.style.Theme_DeviceDefault_Dialog_Alert:android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
        alertBuilder.setTitle(Lang.getText("", "Login as"));
        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The current session is logged out before the switch; the chosen LoginInfo's
                // mobileNo is then rewritten in place to include its country code.
                MainActivity.getThis().doMcLogout();

                AppCommon.LoginInfo loginInfo = dispRegUsers.get(item);
                loginInfo.mobileNo = AppUtils.getCCodePhone(loginInfo.mobileNo,loginInfo.ccode);

                MOCA_STATUS_CODE status = Moca.instance().switchUser(loginInfo.ccode,loginInfo.mobileNoWithoutCCode());
                // RegistrationFragment.mUser is replaced only when switchUser returns
                // MOCA_STATUS_OK.
                if(status == MOCA_STATUS_CODE.MOCA_STATUS_OK){
                    RegistrationFragment.mUser = loginInfo;
                }
            }
        });
        mRegUsersDialog = alertBuilder.create();
        mRegUsersDialog.setCanceledOnTouchOutside(true);
        mRegUsersDialog.show();
        // The themed background is applied to the dialog window after show.
        CustomTheme.getInstance().setDialogBackground(mRegUsersDialog.getWindow());
    }
}
