package com.ixrofen;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.brivera.android.MOCA_LOGIN_USER;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.OnMocaListener;
import com.ixrofen.addressbook.AddressBookManager;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.nativeapp.NativeContact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OnBriveRaListener implements OnMocaListener {

    private static final String NO_NETWORK_CONNECTION = "Check your network connection";
    protected static final String REGISTRATION_IS_NOT_SUCCESSFUL = "Registration is not successful";
    private static final String SERVER_NOT_REACHABLE = "Server not reachable";
    protected static final String SERVICE_TEMPORARILY_UNAVAILABLE = "Service Temporarily Unavailable";
    private static final String TAG = "OnBriveRaListener";

    public static AppCommon.BriveRaState mSdkState = AppCommon.BriveRaState.None;
    public static String mSdkCbRegError = "";
    public static String mServerType = "", mServerDomain = "", mGatewayIp = "";
    public static int mContactsProgressing = -1;

    public static LinkedHashMap<String, MocaSettings.DebugInfo> mSdkInfo = new LinkedHashMap<>();

    /**
     * Each new instance replaces this reference through the constructor.
     */
    private static OnBriveRaListener mThis = null;

    private ProgressBar mProgressBar;
    private TextView mTvProgress;

    private final List<AppCommon.LoginInfo> mRegisteredUsers = new ArrayList<>();


    /**
     * -1 until the first connect callback, then 1 when connected and 0 when disconnected or logged
     * out.
     */
    private int mConnectedState = -1;
    private boolean mIsLoginFailure = false;

    private final Runnable mDelayedSyncAddrBookContact = () -> new AddressBookManager.AddressBookReaderAsyncTask(map -> {
    }).execute();

    // requests contacts presence and location only once per active login
    private final Runnable mDelayRequestOnLogin = () -> {
        if (AppConfig.mBlockLoginAction) {
            return;
        }
        if (MainActivity.mLoginInfo.isDelayRequestedOnLogin) {
            return;
        }
        // When not active the flag stays false, so a run after login still sends both requests.
        if (!MainActivity.mLoginInfo.IsActive) {
            return;
        }
        // The flag is set before the requests, so a second run of this runnable returns early
        // instead of requesting again.
        MainActivity.mLoginInfo.isDelayRequestedOnLogin = true;
        Moca.instance().getContactsPresence();
        Moca.instance().getContactsLocation();
    };

    private final Runnable mDelayActionOnLogin = () -> {
        // Any exception ends the sequence at that step, and the later actions are skipped without
        // notice.
        try {
            AppDataManager.doWidgetAction();
            AppDataManager.doFcmCallClickAction();
            AppDataManager.doMainActivityIntentAction();
            AppDataManager.getInstance().doInviteScheduledMeeting();
            MainActivity.getThis().doNativeAction();
        } catch (Exception e) {
        }
    };

    private final Runnable mDelayRestPost = () -> {
        MocaBridge.doDownloadWaitingChatsForRestSuccess();
        MocaBridge.startPendingUploadMyStatus(1);
        MocaBridge.startPendingDownloads(3);
        MocaBridge.autoDownloadCustomPicture(true);
    };

    private final Handler mHandler = new Handler();

    private final Runnable mLikeDislikeDelayUpdate = () -> {
    };

    // ends a call whose end was stored while handling an FCM message
    private final Runnable mFcmDeadCallEnd = () -> {
        String callId = SharedPref.read("KFENDCID", null);
        if (!TextUtils.isEmpty(callId)) {
            // The key is removed before ending the call, so a second run finds nothing and does
            // not end the same call twice.
            SharedPref.remove("KFENDCID");
            handleCallEnd(callId, "end");
        }
    };

    private AlertDialog mAlertDialog = null;
    private String mLastNwStatus = "";
    private int mProgressContactsCount = 0;
    private AlertDialog mProgressAlertDialog = null;
    private boolean mProgressAlertHideAndRemember = false;

    public OnBriveRaListener() {
        setThis(this);
    }

    /**
     * True only for state 1. The initial -1 counts as not connected.
     */
    public boolean isConnected() {
        return mConnectedState == 1;
    }

    public boolean isActive() {
        return MainActivity.mLoginInfo.IsActive;
    }

    public List<AppCommon.LoginInfo> getRegisteredUsers() {
        return mRegisteredUsers;
    }

    public int getRegisteredUsersCount() {
        return mRegisteredUsers.size();
    }

    /**
     * Marks both the connection and the login as down. cId is passed on to the connection
     * indicator.
     */
    public void setLoginOut(String cId) {
        mConnectedState = 0;
        MainActivity.mLoginInfo.IsActive = false;
        MainActivity.getThis().updateConnectionIndicator(cId, false);
    }

    @Override
    public void onServerInfo(String serverType, String serverDomain, String cId) {
        mServerDomain = serverDomain;
        mServerType = serverType;

        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().updateVersionInfo();
        }
    }

    @Override
    public void onGatewayInfo(String cId, String ip, int port) {
        mGatewayIp = ip;
    }

    @Override
    public void onInitializePreparing(MOCA_LOGIN_USER loginInfo) {
        // A non-empty number means an account exists. A null loginInfo or an empty number takes
        // the registration path.
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.mobileNo)) {
            // login required
            setLoginInfo(loginInfo);
            MainActivity.getThis().moveToLandingPage("onInitializePreparing");
        } else {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onInitStatus(MOCA_STATUS_CODE.MOCA_STATUS_OK, true, loginInfo);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
            }

        }
    }

    @Override
    public void onInitialized(MOCA_STATUS_CODE status_code, MOCA_LOGIN_USER loginInfo) {
        /**
         * If loginInfo is not null then we already has one account
         */
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.mobileNo)) {
            setLoginInfo(loginInfo);
            // AUTH_REQUIRED_FOR is written true by every auth-code callback below, so a restart
            // while waiting for a code resumes authorization instead of the landing page.
            // "pending" is neither "fail" nor contains "Error:", so no toast is shown, and it
            // becomes mSdkCbRegError.
            if(SharedPref.read("AUTH_REQUIRED_FOR", false)){
                onNeedAuthorization(loginInfo.mobileNo, "pending");
            }else {
                MainActivity.getThis().moveToLandingPage("onInitialized");
            }
        } else {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onInitStatus(status_code, true, loginInfo);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
            }
        }
    }

    @Override
    public void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> loginInfos) {
        // The list is rebuilt from loginInfos on every connect callback. After a disconnect it
        // stays empty, so the indicator update at the end receives true.
        mRegisteredUsers.clear();
        mConnectedState = connected ? 1 : 0;

        if (connected) {
            mSdkState = AppCommon.BriveRaState.NewRegister;
            mSdkCbRegError = "";

            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().setProgress(false, ""); // remove progress
                if (mRegisteredUsers.size() != 0) {
                    MainActivity.getThis().setActionBarTitle("Verify your phone number", "");
                }
                else {
                    MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), "");
                    MainActivity.getThis().invalidateOptionsMenu();
                }
            }

            if(loginInfos == null || loginInfos.size()==0){
                if (!RegistrationFragment.isActive()) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
                }
            }else{
                for(MOCA_LOGIN_USER loginInfo : loginInfos){
                    AppCommon.LoginInfo userInfo = new AppCommon.LoginInfo(loginInfo);
                    // Stored numbers are replaced by their country-code-prefixed form.
                    // getRegisteredUser compares with equals, so lookups must pass the same
                    // prefixed form.
                    userInfo.mobileNo =AppUtils.getCCodePhone(userInfo.mobileNo,userInfo.ccode);
                    mRegisteredUsers.add(userInfo);
                }
            }
        } else {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().setProgress(false, Lang.getText("", "SDK Connect failed"));
            }
        }

        if (RegistrationFragment.isActive()) {
            if (mRegisteredUsers.size() != 0) {
                // The first registered user is passed along only when the list is non-empty.
                RegistrationFragment.getThis().setOnSdkConnected(connected, mRegisteredUsers.size(),mRegisteredUsers.get(0));
            } else {
                RegistrationFragment.getThis().setOnSdkConnected(connected, mRegisteredUsers.size());
            }
        }

        MainActivity.getThis().updateConnectionIndicator(null, mRegisteredUsers.size()==0);
    }

    @Override
    public void onCertVerifyStatus(boolean status, String cId) {
        ToastMgr.add(Lang.getText("W251", "Certificate error"));
        RegistrationFragment.setCertError();
    }

    @Override
    public void onLicenseExpired(String cId) {
        RegistrationFragment.setLicenseExpired();
    }

    @Override
    public void onCancelRegistration(boolean status, String mobileNo) {
        if(status) {
            // Matches either the self check or the country-code-prefixed own number, and only acts
            // while the registration screen is shown.
            if ((MainActivity.isSelf(mobileNo) || mobileNo.equals(AppUtils.getCCodePhone(MainActivity.mLoginInfo.mobileNo)) )
                    && RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onCancelRegistration();
            }
        }
    }

    @Override
    public void onNewRegistration(String cId) {
        mSdkState = AppCommon.BriveRaState.RequiredAuthCode;
        mSdkCbRegError = "new";
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().setAuthRequired(mSdkState, mSdkCbRegError);
        } else {
            AppCommon.LoginInfo loginInfo = getRegisteredUser(cId);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, loginInfo);
        }
    }

    /**
     * Returns null when nothing matches, including before onSDKConnected has filled the list.
     * Callers then pass null to switchFragment.
     */
    private AppCommon.LoginInfo getRegisteredUser(String mobileNo){
        for(int i=0;i<mRegisteredUsers.size();i++){
            AppCommon.LoginInfo registerUser = mRegisteredUsers.get(i);
            if(registerUser.mobileNo.equals(mobileNo))
                return registerUser;
        }
        return null;
    }

    @Override
    public void onNeedAuthorization(String mobileNo, String cId) {
        // cId also carries a status here. "fail" shows the invalid-code toast, text containing
        // "Error:" is shown as is, and any other value shows nothing. It is stored in
        // mSdkCbRegError in every case, including null.
        if(cId!=null) {
            if (cId.equalsIgnoreCase("fail")) {
                ToastMgr.add(Lang.getText("W158", "Please enter valid authorization code"));
            } else if (cId.contains("Error:")) {
                ToastMgr.add(cId);
            }
        }

        // ChangeNumber is kept so that an auth request during a number change does not drop the
        // registration screen out of that flow.
        if (mSdkState != AppCommon.BriveRaState.ChangeNumber) {
            mSdkState = AppCommon.BriveRaState.RequiredAuthCode;
        }

        mSdkCbRegError = cId;
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().setAuthRequired(mSdkState, mSdkCbRegError);
        } else {
            AppCommon.LoginInfo loginInfo = getRegisteredUser(mobileNo);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, loginInfo);
        }
    }

    @Override
    public void onAuthorizationTimer(String status, long timeInterval, long timeout) {

        if (status.equals("stopped")) {
            ToastMgr.add(Lang.getText("W159", "Authorization timeout"));
        }
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        RegistrationFragment.setAuthorizationTimer(status, timeInterval);
    }

    @Override
    public void onResendVerificationCode(String status) {
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().setResent(status.contains("success"),status);
        }
    }

    @Override
    public void onReceivedWelcomeUrl(String welcomeUrl) {
        if (!TextUtils.isEmpty(welcomeUrl)) {
            // The received URL is a prefix, and the English page suffix is appended to it.
            RegistrationFragment.setWelcomePage(welcomeUrl + "_english.html");
        }
    }

    @Override
    public void onUserUnregistered(boolean isUnregistered, String cId) {

        // On failure, return early so the SDK state and login flag stay unchanged.
        if (isUnregistered) {
            SharedPref.write("DELETE_ACCOUNT", true);
            SharedPref.removeThemeCache(cId);
            ToastMgr.add(Lang.getText("", "Account deleted successfully"));
            AppUtils.deleteSDKCache();
            if (AppCommon.mCloseAppAfterUnregister) {
                AppUtils.closeApp();
            }
        } else {
            ToastMgr.add(Lang.getText("", "Unable to delete the account"));
            return;
        }

        mSdkState = AppCommon.BriveRaState.None;
        mSdkCbRegError = "";
        MainActivity.mLoginInfo.IsActive = false;

        AppDataManager.getInstance().clearHistory();
        RegistrationFragment.setUnregister();
        MainActivity.getThis().doMcLogout();

        // Back press and app shutter run 1000 ms later, after the switch to registration below has
        // been issued.
        mHandler.postDelayed(() -> {
            MainActivity.getThis().onBackPressed(TAG);
            MainActivity.getThis().runAppShutter();
        }, 1000);

        if (!RegistrationFragment.isActive()) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
        }
    }

    @Override
    public void onChangeMobileNo(boolean success, String countryCode, String mobileNo, String errorCode) {
        if (success) {
            // With no new number stored yet, a success only records countryCode and mobileNo. A
            // later success with a number stored moves into ChangeNumber and reopens registration
            // with the new number plus the current name and email.
            if (!TextUtils.isEmpty(RegistrationFragment.getNewNumber())) {
                mSdkState = AppCommon.BriveRaState.ChangeNumber;
                mSdkCbRegError = "";
                AppCommon.LoginInfo info = new AppCommon.LoginInfo();
                info.displayName = MainActivity.mLoginInfo.displayName;
                info.ccode = RegistrationFragment.getNewCCode();
                info.mobileNo = RegistrationFragment.getNewNumber();
                info.email = MainActivity.mLoginInfo.email;

                if (RegistrationFragment.isActive()) {
                    RegistrationFragment.getThis().setInitValues(info);
                    RegistrationFragment.getThis().onStart();  // to refresh ui
                } else {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, info);
                }
            } else {
                mSdkCbRegError = "";
                RegistrationFragment.setNewNumber(countryCode, mobileNo);
            }
        } else {
            mSdkCbRegError = errorCode;
            RegistrationFragment.setGeneralError(false, errorCode);
        }
    }

    @Override
    public void onReceivedUserStatus(String mobileNo, String status) {
        if (TextUtils.isEmpty(status)) {
            return;
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(mobileNo);
        // Statuses other than these four skip the contact update but still refresh the visible
        // screen below.
        switch (status){
            case "registered":
            case "unregistered":
                if (myContact != null) {
                    // If the custom picture file was deleted, its thumbnail is removed by path.
                    // Otherwise the thumbnail is looked up by phone number.
                    if (FileUtils.deleteFile(myContact.downloadedPath)) {
                        FileUtils.deleteCustomPicThumbPath(myContact.downloadedPath);
                    } else {
                        // or try to remove thumbnail image for the given number
                        FileUtils.deleteCustomPicThumbPathByContact(myContact.phoneNumber);
                    }
                    if (myContact.isAbContact) {
                        // update in device
                        int deviceContactId = NativeContact.updateContact(status, myContact.displayName, myContact.phoneNumber);
                        if (status.equals("registered")) {
                            // -1 means no device contact id was returned, so the previous id is
                            // kept.
                            if (deviceContactId != -1) {
                                myContact.abContactId = deviceContactId;
                            }
                        }
                    }
                    myContact.isActive = status.equals("registered");
                    myContact.presence = (myContact.isActive ? MOCA_USER_PRESENCE.Online : MOCA_USER_PRESENCE.Offline).name();
                    // Reactivation clears the temp and deleted flags only for address-book
                    // contacts. Others keep theirs.
                    if (myContact.isActive) {
                        if (myContact.isAbContact) {
                            myContact.isTemp = false;
                            myContact.isDeleted = false;
                        }
                    } else {
                        // need to treat offline user is like a temp user
                        myContact.isTemp = true;
                        myContact.isDeleted = true;
                    }
                    AppDataManager.getInstance().setContact(myContact);
                    String msgHistoryId = AppDataManager.getInstance().getSessionId(mobileNo, null);
                    AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(msgHistoryId);
                    if (chatHistory != null) {
                        chatHistory.setContactInfo(myContact.displayName, myContact);
                    }
                }
                break;
            case "enabled":
            case "disabled":
                if (myContact != null) {
                    myContact.isActive = status.equals("enabled");
                    myContact.isContactDisabled = status.equals("disabled");
                    myContact.presence = (myContact.isActive ? MOCA_USER_PRESENCE.Online : MOCA_USER_PRESENCE.Offline).name();
                    AppDataManager.getInstance().setContact(myContact);
                    String msgHistoryId = AppDataManager.getInstance().getSessionId(mobileNo, null);
                    AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(msgHistoryId);
                    if (chatHistory != null) {
                        // update in history
                        chatHistory.setContactInfo(myContact.displayName, myContact);
                    }
                }
                break;
        }
        // Only the first matching screen in this order is refreshed. An open chat with this
        // contact takes priority over the lists.
        if (myContact != null && ChatViewRecyclerViewFragment.isMatch(myContact.phoneNumber, null)) {
            ChatViewRecyclerViewFragment.getThis().setEnable(myContact.isActive, true);
        }else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        }
        else if (myContact != null && BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, myContact.phoneNumber)) {
            BuddyProfileActivity.getThis().updateContact(true);
        }
        else if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        }
        else if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getThis().updateListView(status, null, mobileNo);
        }
    }

    @Override
    public void onLatestClientInfo(String clientVerCode, String clientVerName, String
            clientVerSupportLevel, String clientVerStatusCode, String clientVerMessage) {
        // A code that does not parse is stored as -1.
        MainActivity.mLoginInfo.latestVerCode = MyUtils.getInt(clientVerCode, -1);
        MainActivity.mLoginInfo.latestVerName = clientVerName;

        // A null support level becomes "" so the equals checks below cannot throw.
        if (clientVerSupportLevel == null) {
            clientVerSupportLevel = "";
        }

        int action = -1;
        // Only actions 1 and 2 are handled below. Unlisted codes leave -1 and do nothing, but
        // every code is still saved at the end.
        switch (clientVerStatusCode) {
            case "3001":
                action = 4;
                break;
            case "3002":
                action = 1;
                break;
            case "3003":
                action = 2;
                break;
            case "3004":
                action = 0;
                break;
        }

        if (action == 1) {
            // show the update toast at most once a day
            long toastTime = SharedPref.readLong("lcvtoastat", -1);
            // Despite its name, the difference is in milliseconds. 86400000 ms is 24 h, so with
            // the last toast shown at time t, the next one appears only after t + 86400000. The
            // default of -1 makes the first check always pass.
            long hours = (System.currentTimeMillis() - toastTime);
            if (hours > 86400000L) {
                SharedPref.write("lcvtoastat", System.currentTimeMillis());
                ToastMgr.add(clientVerMessage);
            }

            MainActivity.mLoginInfo.setClientVersionInfo(clientVerStatusCode, clientVerSupportLevel, clientVerMessage);

            if (clientVerSupportLevel.equals("notify") || clientVerSupportLevel.equals("warning")) {
                SharedPref.write("KUAOC", true);
                if (ChatsRecyclerviewFragment.isActive()) {
                    ChatsRecyclerviewFragment.getThis().setUpdateAvailRow();
                }
            }
        } else if (action == 2) {
            ToastMgr.add(clientVerMessage);
            RegistrationFragment.setClientNotSupported(clientVerMessage);
            MainActivity.getThis().updateConnectionIndicator(clientVerMessage, false);
        }
        SharedPref.setClientVersionCode(clientVerStatusCode);
    }

    public boolean isLoginFailure() {
        return mIsLoginFailure;
    }

    @Override
    public void onLoginStatus(String status, MOCA_LOGIN_USER mocaLoginUser, String cId) {

        // Any status containing "fail" counts as a login failure. cId holds the text shown to the
        // user.
        if (status.contains("fail")) {
            mIsLoginFailure = true;
            ToastMgr.add(cId);
            RegistrationFragment.setGeneralError(false,cId);
        }
    }
}
