/*
 * Receives each callback of the Moca SDK engine and turns it into changes to shared app state and
 * to whichever screen is showing. Registration and login callbacks move the static mSdkState and
 * mSdkCbRegError, fill MainActivity.mLoginInfo and the registered-user list, and route between
 * RegistrationFragment and the landing page. Contact, group, chat, status and file callbacks write
 * through AppDataManager or MyStatusManager and then refresh the first matching visible screen.
 * Call events start in onCallRequest or onReceivedConferenceRequest; end, reject, timeout, failure
 * and conference-end callbacks all go through handleCallEnd. Delayed work runs on one Handler, and
 * the named Runnables are removed before each repost so only the latest posting runs.
 */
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
import com.brivera.android.MOCA_CONTACT;
import com.ixrofen.addressbook.DeviceAddressBookObserver;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.MapInfo;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.whiteboard.WhiteboardFragment;
import android.os.Bundle;
import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.ixrofen.dialogs.ContactPopupDialog;
import com.brivera.android.MOCA_IM;
import com.brivera.android.MOCA_MYSTATUS_INFO;
import com.ixrofen.mystatus.MyStatusPlayerFragment;
import com.ixrofen.mystatus.MyStatusUpdateListFragment;
import java.util.Collections;
import java.util.HashMap;
import androidx.exifinterface.media.ExifInterface;
import com.brivera.android.MOCA_IM_TYPE;
import com.ixrofen.AppCommon.ChatHistory;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatStatus;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.DeviceInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.MyStatus;
import com.ixrofen.AppCommon.MyStatusHistory;
import com.ixrofen.apputils.BitmapUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.brivera.android.MOCA_MEDIA_QUALITY_INFO;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.ToneManager;
import android.view.View;
import android.widget.CheckBox;
import com.ixrofen.theme.CustomTheme;
import android.view.Window;
import com.brivera.android.MOCA_SCHEDULE_MEETING;
import com.ixrofen.apputils.ScreenInfo;

/**
 * Routes Moca SDK callbacks into AppDataManager, MyStatusManager and whichever fragment is active.
 */
// Receiver for SDK call and media events.
public class OnBriveRaListener implements OnMocaListener {

    /**
     * The same four texts also appear as string literals in onNetworkStatus and onErrorOccurred,
     * where incoming messages are compared against them by equals or contains.
     */
    private static final String NO_NETWORK_CONNECTION = "Check your network connection";
    protected static final String REGISTRATION_IS_NOT_SUCCESSFUL = "Registration is not successful";
    private static final String SERVER_NOT_REACHABLE = "Server not reachable";
    protected static final String SERVICE_TEMPORARILY_UNAVAILABLE = "Service Temporarily Unavailable";
    /**
     * TAG is also passed to MainActivity.onBackPressed in the delayed step after an account is
     * unregistered.
     */
    private static final String TAG = "OnBriveRaListener";

    /**
     * Registration stage shared with RegistrationFragment through setAuthRequired. It becomes
     * NewRegister on connect, RequiredAuthCode when a code is needed and LoggedIn on login.
     * ChangeNumber survives later auth requests, and unregistering resets it to None.
     */
    public static AppCommon.BriveRaState mSdkState = AppCommon.BriveRaState.None;
    /**
     * Text of the last registration step. An empty string clears it, "new" marks a new
     * registration, and otherwise it holds the raw auth status or change-number error.
     * onNeedAuthorization may store null here.
     */
    public static String mSdkCbRegError = "";
    /**
     * Filled from onServerInfo and onGatewayInfo and overwritten on every such callback; before
     * the first callback each is the empty string.
     */
    public static String mServerType = "", mServerDomain = "", mGatewayIp = "";
    /**
     * Contacts sync state read by other screens: -1 before any contacts progress event, 1 once a
     * batch is running, 0 after a batch reports done.
     */
    public static int mContactsProgressing = -1;

    public static LinkedHashMap<String, MocaSettings.DebugInfo> mSdkInfo = new LinkedHashMap<>();

    /**
     * Holds the instance most recently built. A second constructor call silently replaces the
     * first for every getThis caller.
     */
    private static OnBriveRaListener mThis = null;

    /**
     * These view references are only valid while the sync dialog is showing. They are set when
     * showProgressAlertDialog builds it and nulled when it closes itself on reaching its total.
     */
    private ProgressBar mProgressBar;
    private TextView mTvProgress;

    /**
     * Registered accounts with country-coded numbers. onSDKConnected and active logins clear and
     * refill it; getRegisteredUsers hands out this same list, not a copy.
     */
    private final List<AppCommon.LoginInfo> mRegisteredUsers = new ArrayList<>();


    /**
     * -1 until the first onSDKConnected, then 1 for connected or 0 for disconnected. setLoginOut
     * also sets 0. onErrorOccurred tells -1 apart from 0 to choose how to show an error.
     */
    private int mConnectedState = -1;
    /**
     * Set the first time onLoginStatus reports a status containing "fail"; no code shown here sets
     * it back to false.
     */
    private boolean mIsLoginFailure = false;

    /**
     * Starts the address book reader task with a callback that does nothing. Active logins and
     * network loss remove any pending posting of it.
     */
    private final Runnable mDelayedSyncAddrBookContact = () -> new AddressBookManager.AddressBookReaderAsyncTask(map -> {
    }).execute();

    // requests contacts presence and location only once per active login
    private final Runnable mDelayRequestOnLogin = () -> {
        // The flag is raised while a push call is being accepted or a call is reconnecting.
        // onReceivedCallConnected clears it and reposts this Runnable with no delay, so the
        // requests still happen once the call is up.
        if (AppConfig.mBlockLoginAction) {
            return;
        }
        // Reset to false by each onUserLoggedIn, so each login gets exactly one presence and
        // location request.
        if (MainActivity.mLoginInfo.isDelayRequestedOnLogin) {
            return;
        }
        if (!MainActivity.mLoginInfo.IsActive) {
            return;
        }
        // The flag is set before the two requests, so a second posting that runs later finds it
        // set and returns.
        MainActivity.mLoginInfo.isDelayRequestedOnLogin = true;
        Moca.instance().getContactsPresence();
        Moca.instance().getContactsLocation();
    };

    /**
     * Posted 5 s after every login and removed by onReconnect. The steps run in order, and an
     * exception in any of them skips the rest without a report.
     */
    private final Runnable mDelayActionOnLogin = () -> {
        try {
            AppDataManager.doWidgetAction();
            AppDataManager.doFcmCallClickAction();
            AppDataManager.doMainActivityIntentAction();
            AppDataManager.getInstance().doInviteScheduledMeeting();
            MainActivity.getThis().doNativeAction();
        } catch (Exception e) {
        }
    };

    /**
     * Posted 5 s after each REST-ready callback. Waiting downloads first, then pending status
     * uploads, other pending downloads and custom pictures, with the numeric arguments passed to
     * MocaBridge as they stand.
     */
    private final Runnable mDelayRestPost = () -> {
        MocaBridge.doDownloadWaitingChatsForRestSuccess();
        MocaBridge.startPendingUploadMyStatus(1);
        MocaBridge.startPendingDownloads(3);
        MocaBridge.autoDownloadCustomPicture(true);
    };

    /**
     * Created without a Looper argument, so it uses the Looper of the thread that builds this
     * listener. All delayed work here runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mLikeDislikeDelayUpdate = () -> {
    };

    // ends a call whose end was stored while handling an FCM message
    private final Runnable mFcmDeadCallEnd = () -> {
        // The key is removed before handleCallEnd runs, so a second posting finds nothing and does
        // nothing.
        String callId = SharedPref.read("KFENDCID", null);
        if (!TextUtils.isEmpty(callId)) {
            SharedPref.remove("KFENDCID");
            handleCallEnd(callId, "end");
        }
    };

    /**
     * The remote-zoom consent dialog. Only one may exist at a time: showFECCRequest returns while
     * it is showing, and dismissFeccDialog nulls it.
     */
    private AlertDialog mAlertDialog = null;
    /**
     * Last network status text, used by onNetworkStatus to skip the logout steps right after a
     * "Server not reachable" status.
     */
    private String mLastNwStatus = "";
    /**
     * Running total of processed contacts in the current batch; onProgressStatus adds to it and
     * resets it when the batch is done.
     */
    private int mProgressContactsCount = 0;
    private AlertDialog mProgressAlertDialog = null;
    /**
     * Set by the sync dialog's CLOSE button. From then on this instance never builds the
     * first-login sync dialog again.
     */
    private boolean mProgressAlertHideAndRemember = false;

    /**
     * Registering in the constructor makes the new instance what getThis returns.
     */
    public OnBriveRaListener() {
        setThis(this);
    }

    public boolean isConnected() {
        return mConnectedState == 1;
    }

    /**
     * Reads the shared login info, so it reflects what any callback last wrote there, not a field
     * of this object.
     */
    public boolean isActive() {
        return MainActivity.mLoginInfo.IsActive;
    }

    /**
     * Returns the live list, which later connect and login callbacks clear and refill under the
     * caller.
     */
    public List<AppCommon.LoginInfo> getRegisteredUsers() {
        return mRegisteredUsers;
    }

    public int getRegisteredUsersCount() {
        return mRegisteredUsers.size();
    }

    /**
     * cId is passed to the indicator as its text; onNetworkStatus passes the network status text
     * here.
     */
    public void setLoginOut(String cId) {
        mConnectedState = 0;
        MainActivity.mLoginInfo.IsActive = false;
        MainActivity.getThis().updateConnectionIndicator(cId, false);
    }

    @Override
    public void onServerInfo(String serverType, String serverDomain, String serverName) {
        // serverName is not stored. The version info on the registration screen is refreshed only
        // while that screen is showing.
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
        // A stored account with a number goes straight to the landing page. Otherwise the
        // registration screen gets an OK init status, or is opened if it is not already showing.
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
    public void onInitialized(MOCA_STATUS_CODE statusCode, MOCA_LOGIN_USER loginInfo) {
        /**
         * If loginInfo is not null then we already has one account
         */
        if (loginInfo != null && !TextUtils.isEmpty(loginInfo.mobileNo)) {
            setLoginInfo(loginInfo);
            // The flag is written true by every authorization callback and false by
            // onUserLoggedIn. If the app restarts before a login, it is still true here, and the
            // code entry flow resumes with a "pending" status instead of the landing page.
            if(SharedPref.read("AUTH_REQUIRED_FOR", false)){
                onNeedAuthorization(loginInfo.mobileNo, "pending");
            }else {
                MainActivity.getThis().moveToLandingPage("onInitialized");
            }
        } else {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onInitStatus(statusCode, true, loginInfo);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
            }
        }
    }

    @Override
    public void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> loginInfos) {
        // The list is rebuilt from loginInfos on every connect callback (and on every login). After
        // a disconnect it stays empty, so the indicator update at the end receives true.
        mRegisteredUsers.clear();
        // Written before any branch, so isConnected and onErrorOccurred see the new state even
        // when the UI steps below fail.
        mConnectedState = connected ? 1 : 0;

        if (connected) {
            // A successful connect restarts the registration stage and clears any earlier error
            // text.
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

            // With no accounts from the SDK the registration screen is opened; otherwise the list
            // is refilled from the callback.
            if(loginInfos == null || loginInfos.size()==0){
                if (!RegistrationFragment.isActive()) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
                }
            }else{
                addRegisteredUsers(loginInfos);
            }
        } else {
            if (RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().setProgress(false, Lang.getText("", "SDK Connect failed"));
            }
        }

        if (RegistrationFragment.isActive()) {
            if (mRegisteredUsers.size() != 0) {
                // With accounts present, the screen also gets the first one to prefill its fields.
                RegistrationFragment.getThis().setOnSdkConnected(connected, mRegisteredUsers.size(),mRegisteredUsers.get(0));
            } else {
                RegistrationFragment.getThis().setOnSdkConnected(connected, mRegisteredUsers.size());
            }
        }

        MainActivity.getThis().updateConnectionIndicator(null, mRegisteredUsers.size()==0);
    }

    /**
     * Appends without clearing, so callers clear first. Each number is rewritten through
     * getCCodePhone with the entry's ccode, which is the form getRegisteredUser compares against.
     */
    private void addRegisteredUsers(List<MOCA_LOGIN_USER> loginInfos) {
        for(MOCA_LOGIN_USER loginInfo : loginInfos){
            AppCommon.LoginInfo userInfo = new AppCommon.LoginInfo(loginInfo);
            userInfo.mobileNo =AppUtils.getCCodePhone(userInfo.mobileNo,userInfo.ccode);
            mRegisteredUsers.add(userInfo);
        }
    }

    @Override
    public void onCertVerifyStatus(boolean isValid, String errorMsg) {
        ToastMgr.add(Lang.getText("W251", "Certificate error"));
        RegistrationFragment.setCertError();
    }

    @Override
    public void onLicenseExpired(String cId) {
        RegistrationFragment.setLicenseExpired();
    }

    @Override
    public void onCancelRegistration(boolean success, String mobileNo) {
        // Matches either the raw number via isSelf or the country-coded form of the current login
        // number, and acts only while the registration screen is showing.
        if(success) {
            if ((MainActivity.isSelf(mobileNo) || mobileNo.equals(AppUtils.getCCodePhone(MainActivity.mLoginInfo.mobileNo)) )
                    && RegistrationFragment.isActive()) {
                RegistrationFragment.getThis().onCancelRegistration();
            }
        }
    }

    @Override
    public void onNewRegistration(String mobileNo) {
        // Writing the flag lets onInitialized resume the code entry step if the app restarts
        // before login.
        mSdkState = AppCommon.BriveRaState.RequiredAuthCode;
        mSdkCbRegError = "new";
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().setAuthRequired(mSdkState, mSdkCbRegError);
        } else {
            // The lookup returns null when the number is not in the list, and the registration
            // screen is then opened with no account info.
            AppCommon.LoginInfo loginInfo = getRegisteredUser(mobileNo);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, loginInfo);
        }
    }

    /**
     * Linear scan with an exact string compare; the first match wins. mobileNo must already be in
     * the country-coded form stored by addRegisteredUsers, or null is returned.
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
    public void onNeedAuthorization(String mobileNo, String status) {
        // A status of "fail" shows the invalid-code toast, text containing "Error:" is shown as
        // is, and any other value shows nothing. It is stored in mSdkCbRegError in every case,
        // including null.
        if(status!=null) {
            if (status.equalsIgnoreCase("fail")) {
                ToastMgr.add(Lang.getText("W158", "Please enter valid authorization code"));
            } else if (status.contains("Error:")) {
                ToastMgr.add(status);
            }
        }

        // A change-number flow keeps its ChangeNumber stage so the screen stays on that flow while
        // it waits for the code.
        if (mSdkState != AppCommon.BriveRaState.ChangeNumber) {
            mSdkState = AppCommon.BriveRaState.RequiredAuthCode;
        }

        mSdkCbRegError = status;
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            RegistrationFragment.getThis().setAuthRequired(mSdkState, mSdkCbRegError);
        } else {
            AppCommon.LoginInfo loginInfo = getRegisteredUser(mobileNo);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, loginInfo);
        }
    }

    @Override
    public void onAuthorizationTimer(String status, long startAt, long timeout) {

        // status must not be null. "stopped" shows the timeout toast. The start time goes to a
        // static setter on RegistrationFragment, so it is kept even while that screen is not
        // showing.
        if (status.equals("stopped")) {
            ToastMgr.add(Lang.getText("W159", "Authorization timeout"));
        }
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        RegistrationFragment.setAuthorizationTimer(status, startAt);
    }

    @Override
    public void onResendVerificationCode(String status) {
        SharedPref.write("AUTH_REQUIRED_FOR", true);
        if (RegistrationFragment.isActive()) {
            // Any status text containing "success" counts as a resend success; the full text is
            // passed on for display.
            RegistrationFragment.getThis().setResent(status.contains("success"),status);
        }
    }

    @Override
    public void onReceivedWelcomeUrl(String welcomeUrl) {
        if (!TextUtils.isEmpty(welcomeUrl)) {
            // The suffix is appended as is: a URL ending in "welcome" becomes
            // "welcome_english.html".
            RegistrationFragment.setWelcomePage(welcomeUrl + "_english.html");
        }
    }

    @Override
    public void onUserUnregistered(boolean isUnregistered, String mobileNo) {

        if (isUnregistered) {
            // The DELETE_ACCOUNT flag stays true until the next onUserLoggedIn clears it.
            SharedPref.write("DELETE_ACCOUNT", true);
            SharedPref.removeThemeCache(mobileNo);
            ToastMgr.add(Lang.getText("", "Account deleted successfully"));
            AppUtils.deleteSDKCache();
            if (AppCommon.mCloseAppAfterUnregister) {
                // When app closing after unregister is configured, closeApp is called before the
                // state below is reset.
                AppUtils.closeApp();
            }
        } else {
            ToastMgr.add(Lang.getText("", "Unable to delete the account"));
            // A failed unregister only toasts and returns, leaving the login state and the SDK
            // state untouched.
            return;
        }

        mSdkState = AppCommon.BriveRaState.None;
        mSdkCbRegError = "";
        MainActivity.mLoginInfo.IsActive = false;

        // History is cleared and the registration screen marked unregistered before the logout, so
        // no old chat data is shown after it.
        AppDataManager.getInstance().clearHistory();
        RegistrationFragment.setUnregister();
        MainActivity.getThis().doMcLogout();

        // The back press and app shutter wait 1 s, which lets the logout and the screen switch
        // below run first.
        mHandler.postDelayed(() -> {
            MainActivity.getThis().onBackPressed(TAG);
            MainActivity.getThis().runAppShutter();
        }, 1000);

        if (!RegistrationFragment.isActive()) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration);
        }
    }

    @Override
    public void onChangeMobileNo(boolean success, String countryCode, String mobileNo, String errorMsg) {
        if (success) {
            // If a new number is already pending on the registration screen, this success enters
            // the ChangeNumber stage with the old name and email and the new number and country
            // code.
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
                    // onStart is called directly to make the visible registration screen reread
                    // the new values.
                    RegistrationFragment.getThis().onStart();  // to refresh ui
                } else {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Registration, info);
                }
            } else {
                mSdkCbRegError = "";
                // Without a pending number, the number from this callback is stored on the
                // registration screen instead.
                RegistrationFragment.setNewNumber(countryCode, mobileNo);
            }
        } else {
            // The error text is kept in mSdkCbRegError and also shown as a non-fatal error on the
            // registration screen.
            mSdkCbRegError = errorMsg;
            RegistrationFragment.setGeneralError(false, errorMsg);
        }
    }

    @Override
    public void onReceivedUserStatus(String mobileNo, String status) {
        // A null or empty status returns before any lookup, so no screen is refreshed.
        if (TextUtils.isEmpty(status)) {
            return;
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(mobileNo);
        switch (status){
            case "registered":
            case "unregistered":
                if (myContact != null) {
                    // The stored picture is deleted with its thumbnail. If that delete fails, the
                    // thumbnail is removed by phone number instead.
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
                            if (deviceContactId != -1) {
                                myContact.abContactId = deviceContactId;
                            }
                        }
                    }
                    // Example: "unregistered" gives isActive false, presence Offline, and isTemp
                    // and isDeleted both true; "registered" clears those two flags only for
                    // address book contacts.
                    myContact.isActive = status.equals("registered");
                    myContact.presence = (myContact.isActive ? MOCA_USER_PRESENCE.Online : MOCA_USER_PRESENCE.Offline).name();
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
                    // The chat history is looked up by number with no gid, so only one-to-one
                    // chats get the new contact info.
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
                    // "enabled" gives isActive true, presence Online and isContactDisabled false;
                    // "disabled" gives the opposite of all three.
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
        // Only the first matching screen is refreshed. This runs for any non-empty status,
        // including ones the switch does not handle.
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
        // A version code that does not parse is stored as -1.
        MainActivity.mLoginInfo.latestVerCode = MyUtils.getInt(clientVerCode, -1);
        MainActivity.mLoginInfo.latestVerName = clientVerName;

        if (clientVerSupportLevel == null) {
            clientVerSupportLevel = "";
        }

        // Maps the status code to an action number: "3002" gives 1 and "3003" gives 2. Only those
        // two have branches below; every code is still stored at the end.
        int action = -1;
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
            // The difference is in milliseconds. 86400000 ms is 24 h, so with
            // the last toast shown at time t, the next one appears only after t + 86400000. The
            // default of -1 makes the first check always pass.
            long elapsedMillis = (System.currentTimeMillis() - toastTime);
            if (elapsedMillis > ChatUtils.ONE_DAY_IN_MILLIS) {
                SharedPref.write("lcvtoastat", System.currentTimeMillis());
                ToastMgr.add(clientVerMessage);
            }

            // The version info is stored for action 1 whether or not the toast was shown today.
            MainActivity.mLoginInfo.setClientVersionInfo(clientVerStatusCode, clientVerSupportLevel, clientVerMessage);

            // Only the "notify" and "warning" levels set the "KUAOC" flag and add the update row
            // to the chats list.
            if (clientVerSupportLevel.equals("notify") || clientVerSupportLevel.equals("warning")) {
                SharedPref.write("KUAOC", true);
                if (ChatsRecyclerviewFragment.isActive()) {
                    ChatsRecyclerviewFragment.getThis().setUpdateAvailRow();
                }
            }
        } else if (action == 2) {
            // Action 2 toasts, marks the client as unsupported on the registration screen and puts
            // the message into the connection indicator.
            ToastMgr.add(clientVerMessage);
            RegistrationFragment.setClientNotSupported(clientVerMessage);
            MainActivity.getThis().updateConnectionIndicator(clientVerMessage, false);
        }
        // Stored for every status code, including ones that map to no action.
        SharedPref.setClientVersionCode(clientVerStatusCode);
    }

    public boolean isLoginFailure() {
        return mIsLoginFailure;
    }

    @Override
    public void onLoginStatus(String status, MOCA_LOGIN_USER mocaLoginUser, String message) {

        // Any status containing "fail" counts as a login failure. message holds the text shown to
        // the user.
        if (status.contains("fail")) {
            mIsLoginFailure = true;
            ToastMgr.add(message);
            RegistrationFragment.setGeneralError(false,message);
        }
    }

    @Override
    public void onUserLoggedIn(MOCA_LOGIN_USER login) {
        // The login resets the registration stage and error text before the new account details
        // are stored.
        mSdkState = AppCommon.BriveRaState.LoggedIn;
        mSdkCbRegError = "";
        // Resetting these per-login flags lets the location send and the delayed presence request
        // happen again after this login.
        MainActivity.mLoginInfo.isLocationSent = false;
        MainActivity.mLoginInfo.isDelayRequestedOnLogin = false;
        setLoginInfo(login);

        // Only an active login with a number is saved as the last user and counts toward the
        // "KCSLIC" counter.
        if (!TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo) && MainActivity.mLoginInfo.IsActive) {
            // save current logged in user
            SharedPref.write("LAST_LOGGED_IN_USER", MainActivity.mLoginInfo.mobileNo, false);
            MainActivity.mLastLoggedInUserFromShared = MainActivity.mLoginInfo.mobileNo;
            // Push notices queued before login are loaded now and then cleared, so each is applied
            // once.
            List<AppCommon.ServerNotification> serverNotifications = AppDataManager.getInstance().getPushServerNotifies();
            if (serverNotifications.size() > 0) {
                AppDataManager.getInstance().loadPushServerNotifies(serverNotifications);
                AppDataManager.getInstance().clearPushServerNotifies();
            }
            SharedPref.write("KCSLIC", SharedPref.read("KCSLIC", 0, false) + 1, false);
        }

        // The finished login ends the auth flow, so a restart no longer resumes code entry.
        SharedPref.write("AUTH_REQUIRED_FOR", false);
        if (SharedPref.read("DELETE_ACCOUNT", false)) {
            SharedPref.write("DELETE_ACCOUNT", false);
        }

        // An active login loads the stored data and rebuilds the registered-user list from the
        // SDK's current accounts.
        if (login.IsActive) {
            RegistrationFragment.resetOnSuccessLogin();
            AppDataManager.getInstance().load();
            // The list holds a new or changed account from its login on, not only from the next connect.
            mRegisteredUsers.clear();
            addRegisteredUsers(Moca.instance().getRegisteredUsers());
        }

        // Read receipts, retry policy, group info and the app directory are applied for both
        // active and inactive logins.
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        MainActivity.mLoginInfo.isReadReceiptOn = settings.account.privacy.isReadReceipts;
        MainActivity.mLoginInfo.isStartWithChatPage = true;
        Moca.instance().setChatAndMediaRetry(settings.chatsAndCalls.retryMsg);
        SharedPref.loadGroupInfo();
        FileUtils.setAppDir(MainActivity.getThis(), MainActivity.getAppName());

        if (login.IsActive) {
            // Sends the location and marks the login before the first-login check, so an initial
            // privacy push happens with the account already marked.
            MocaBridge.sendLocationToServer(3, false);
            SharedPref.markLoggedIn();

            if (SharedPref.isFirstLogin()) {
                SettingsDataManager.getInstance().updatePrivacy(true);
            }
            // Screen routing for an active login: the registration or contacts screen moves to the
            // landing page unless the welcome page is showing; other screens get a targeted
            // refresh.
            if (RegistrationFragment.isActive() || ContactsFragment.isActive()) {
                if (!RegistrationFragment.isWelcomePage()) {
                    MainActivity.getThis().moveToLandingPage("onUserLoggedIn1");
                }
            } else if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.LoggedIn);
            } else if (ChatViewRecyclerViewFragment.isActive() && ChatViewRecyclerViewFragment.getThis().isUpdateRequired()) {
                ChatViewRecyclerViewFragment.getThis().updateIfRequired();
            } else if (MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Contacts)) {
                MainActivity.getThis().setActionBarTitle(true);
            }
            // Every call is told the login happened, matching the "networklost" notice sent when
            // the network drops.
            AppDataManager.getInstance().setAllCallsNetworkChange("loggedin");

        } else {
            // An inactive login leaves the welcome page alone; otherwise it moves to the landing
            // page, or only retitles it when already there.
            if (!RegistrationFragment.isWelcomePage()) {
                if (!MainActivity.isLandingPage()) {
                    MainActivity.getThis().moveToLandingPage("onUserLoggedIn2");
                } else {
                    MainActivity.getThis().setActionBarTitle(false);
                }
            }
        }

        /*
         * start gcm registration process
         */
        if (login.IsActive) {
            // An active login starts GCM registration after 3 s; an inactive one only handles the
            // clicked FCM user after 100 ms.
            mHandler.postDelayed(() -> MainActivity.getThis().startGcmRegistrationProcess(), 3000);
        } else {
            mHandler.postDelayed(() -> MainActivity.getThis().startGcmActionOnClickedUser(), 100);
        }

        if (login.IsActive) {
            // Video quality is first reset from settings, then forced to "120p" when the
            // connection type is 2g or 3g.
            settings.setVideoQuality(null);
            MocaBridge.updateConnectionType();
            if (MocaBridge.isConnectionType("2g", "3g")) {
                Moca.instance().setVideoQuality("120p");
            }

            // After 350 ms, an FCM click with response "nbcallback" starts a call back. A click
            // with no id, or of type "missed", handles the oldest waiting push call if any exist;
            // any other click is handled as that push call.
            mHandler.postDelayed(() -> {
                MyFcmInfo myFcmInfo = MainActivity.getThis().getFcmUserClick();
                if (myFcmInfo.getUserResponse().equalsIgnoreCase("nbcallback")) {
                    MocaBridge.callStart(myFcmInfo.getFrom(), myFcmInfo.isVideo());
                } else if (TextUtils.isEmpty(myFcmInfo.getId()) || myFcmInfo.getType().equalsIgnoreCase("missed")) {
                    if (MocaBridge.mRxPushCalls.size() != 0) {
                        pushCallRequest(MocaBridge.getActivePushCall());
                    }
                } else {
                    pushCallRequest(myFcmInfo);
                }
            }, 350);

            // The flag is checked again inside the task because it may change during the 2 s wait.
            if (MainActivity.mLoginInfo.broadcastGeo) {
                mHandler.postDelayed(() -> {
                    if (MainActivity.mLoginInfo.broadcastGeo) {
                        MapInfo mapInfo = ContactMapFragment.getMapInfoByUserId("Self");
                        if (mapInfo != null && MocaSettings.MOCA_LOCATION.isValid(mapInfo.getLatitude(), mapInfo.getLongitude())) {
                            Moca.instance().publishLocation(mapInfo.getLatitude(), mapInfo.getLongitude());
                        }
                    }
                }, 2000);
            }

            mHandler.removeCallbacks(mDelayedSyncAddrBookContact);

        } else {
            mHandler.postDelayed(() -> AppUtils.hideKeyboard(), 1500);
        }

        // Removing first means a burst of logins runs the post-login actions only once, 5 s after
        // the last one.
        mHandler.removeCallbacks(mDelayActionOnLogin);
        mHandler.postDelayed(mDelayActionOnLogin, 5000);

        MainActivity.getThis().updateConnectionIndicator(null, false);

        if (AboutFragment.isActive()) {
            AboutFragment.getThis().update();
        }
    }

    /**
     * Copies the SDK login into the shared login info. selfPicPath is only filled when it is
     * empty, and broadcastGeo comes from GPSTrack, not from the login.
     */
    private void setLoginInfo(MOCA_LOGIN_USER login) {
        AppUtils.setCCode(login.ccode);
        MainActivity.mLoginInfo.mobileNo = AppUtils.getCCodePhone(login.mobileNo);
        MainActivity.mLoginInfo.displayName = login.displayName;
        if (TextUtils.isEmpty(MainActivity.mLoginInfo.selfPicPath)) {
            MainActivity.mLoginInfo.selfPicPath = Moca.instance().getProfilePicture(true);
        }
        MainActivity.mLoginInfo.email = login.email;
        MainActivity.mLoginInfo.IsActive = login.IsActive;
        MainActivity.mLoginInfo.time = login.time;
        MainActivity.mLoginInfo.ccode = login.ccode;
        MainActivity.mLoginInfo.deviceName = login.deviceName;
        MainActivity.mLoginInfo.broadcastGeo = GPSTrack.isBroadcastGeo();
        MainActivity.mLoginInfo.statusMsg = login.statusMsg;
        MainActivity.mLoginInfo.presence = login.presence;
        // The base URL is the map URL with its service path cut out:
        // "server/app/rest/LocationService.php" becomes "server/app/".
        MainActivity.mLoginInfo.baseUrl = login.mapUrl.replace("rest/LocationService.php", "");
        MainActivity.mLoginInfo.serverNotifyUrl = login.serverNotifyUrl;
        MainActivity.mLoginInfo.isPriorityUser = login.isPriorityUser;
        MainActivity.mLoginInfo.mapUrl = login.mapUrl;
        MainActivity.mLoginInfo.wbUrl = login.wbUrl;
        MainActivity.mLoginInfo.staticMapUrl = login.staticMapUrl;
        MainActivity.mLoginInfo.regDeviceCount = login.regDeviceCount;
        // The login's contact, group and message counts are stored as the previous counts.
        MainActivity.mLoginInfo.private_userStats.setPreviousCount(login.private_userStats.getContacts(), login.private_userStats.getGroups(), login.private_userStats.getIms());
    }

    /**
     * Only a push call still known to MocaBridge is handled. Missed calls and calls with no user
     * response are dropped, and the FCM info is reset whenever a push call was found.
     */
    private void pushCallRequest(MyFcmInfo myFcmInfo) {
        MyFcmInfo myFcmNotify = MocaBridge.getPushCall(myFcmInfo.getId(), myFcmInfo.isGroup(), true);
        if (myFcmNotify != null) {
            boolean isMissed = myFcmInfo.getType().equalsIgnoreCase("missed");
            String userResponse = myFcmInfo.getUserResponse();
            if (userResponse != null && !isMissed) {
                // The compare is case-insensitive: "NBAVCALLACCEPT" lowercases to contain
                // "accept", so it blocks the login actions and is passed on. onCallRequest and
                // onReceivedConferenceRequest then accept it. "NBAVCONTENT" only passes on, which
                // leads to a notification.
                if (userResponse.toLowerCase().contains("accept") || userResponse.equals("NBAVCONTENT")) {
                    if (userResponse.toLowerCase().contains("accept")) {
                        AppConfig.mBlockLoginAction = true;
                    }
                    if (myFcmNotify.isGroup()) {
                        onReceivedConferenceRequest(
                                myFcmNotify.getId(),
                                myFcmNotify.isVideo() ? "video" : "audio",
                                myFcmNotify.getFrom(),
                                "pushcall",
                                userResponse);
                    } else {
                        onCallRequest(
                                myFcmNotify.getFrom(),
                                myFcmNotify.getId(),
                                myFcmNotify.isVideo(),
                                "pushcall",
                                null,
                                null,
                                userResponse);
                    }
                }
            }
            myFcmInfo.reset();
        }
    }

    @Override
    public void onServerTime(long clientTime, long serverTime, long timeDiff) {
        // The server time offset is kept in ChatUtils; the client and server times are not stored.
        ChatUtils.setServerTimeDiff(timeDiff);
    }

    @Override
    public void onProfileDetails(MocaSettings.ProfileDetail detail) {
        // The per-selection file count, size limit and validity days, and the group chat party
        // limit, come from the server profile.
        ChatUtils.setFtCountSize(detail.maxFtPerSelect, detail.maxFtSizeInMb, detail.maxFtValidDays);
        ContactsPickerFragment.setMaxGroupParties(detail.maxGroupChatParties);
    }

    @Override
    public void onPredefinedUiText(List<String> predefinedTexts) {
        // A null or empty list keeps the previously saved texts.
        if (predefinedTexts == null || predefinedTexts.size() == 0) {
            return;
        }
        AppDataManager.getInstance().savePredefinedUiTexts(predefinedTexts);
    }

    @Override
    public void onRestStatus(boolean isRestReady, String message) {
        // The flag is stored on every call, including false, so other code can wait for REST
        // readiness.
        MainActivity.mLoginInfo.isWebServerRestReady = isRestReady;
        if (isRestReady) {
            mHandler.removeCallbacks(mDelayRequestOnLogin);
            // The presence and location request waits 5 s on the first login and 2 s otherwise.
            // The REST follow-up always waits 5 s, and both are removed first so only the latest
            // posting runs.
            mHandler.postDelayed(mDelayRequestOnLogin, SharedPref.isFirstLogin() ? 5000 : 2000);
            mHandler.removeCallbacks(mDelayRestPost);
            mHandler.postDelayed(mDelayRestPost, 5000);

            if (ContactMapFragment.isActive()) {
                // An open map page reloads after 100 ms with the current GPS setting.
                mHandler.postDelayed(() -> ContactMapFragment.getThis().loadPage(GPSTrack.isEnabled()), 100);
            }
        }
    }

    @Override
    public void onContactList(List<MOCA_CONTACT> usersList, List<MOCA_CONTACT> inviteList) {
        // A null user list returns before the invite list is read, so invites are not replaced
        // either.
        if (usersList == null) {
            return;
        }

        List<AppCommon.MyContact> saveList = new ArrayList<>();
        for (MOCA_CONTACT contact : usersList) {
            AppCommon.MyContact myContact = new AppCommon.MyContact(false, contact);
            saveList.add(myContact);
        }
        AppDataManager.getInstance().setContacts(saveList);
        MocaBridge.saveContactDisplay(saveList);
        // Native contacts are synced only when the server returned at least one user.
        if (usersList.size() != 0) {
            NativeContact.syncNativeContact(true);
        }

        List<AppCommon.MyContact> inviteSaveList = new ArrayList<>();
        if (inviteList != null) {
            for (MOCA_CONTACT contact : inviteList) {
                AppCommon.MyContact myContact = new AppCommon.MyContact(true, contact);
                // Invite entries are always stored as inactive with the invite flag set.
                myContact.isActive = false;
                myContact.invite = true;
                inviteSaveList.add(myContact);
            }
        }
        AppDataManager.getInstance().setInviteContacts(inviteSaveList);
        // Only the first matching screen refreshes; the pending status buddy list is checked
        // afterwards in every case.
        if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getThis().updateListView("reload");
        } else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        } else if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.getThis().updateContactAction(true, true);
        } else if (InviteContactFragment.isActive()) {
            InviteContactFragment.getThis().updateListView(true);
        }
        MyStatusManager.checkPendingBuddyList();
    }

    @Override
    public void onContactInfo(String phoneNumber, String presence, String statusMsg, long lastSeen) {
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            // Whether the presence changed is worked out before the new value overwrites it.
            boolean isNewPresence = myContact.isNewPresence(presence);
            myContact.presence = presence;
            myContact.statusMsg = statusMsg;
            myContact.lastSeenAt = lastSeen;

            // The list refresh runs only when setContact returns true.
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "info", true, false);
            }
            // Presence-specific screens and the map pin are updated only when the presence value
            // changed.
            if (isNewPresence) {
                if (ConfPartyRecyclerviewFragment.isActive(null)) {
                    ConfPartyRecyclerviewFragment.getThis().updateListView("presence", phoneNumber);
                } else if (ConfPartyListFragment.isActive(null)) {
                    ConfPartyListFragment.getThis().updateListView("presence", phoneNumber);
                } else if (CreateMeetingFragment.isActive()) {
                    CreateMeetingFragment.getThis().updateListView(phoneNumber);
                } else if (ContactsFragment.isActive()) {
                    ContactsFragment.getThis().updatePresenceListView("presence", phoneNumber);
                } else if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, phoneNumber)) {
                    BuddyProfileActivity.getThis().updateContactStatusMsg();
                } else if (CallLogViewFragment.isActive(null, phoneNumber)) {
                    CallLogViewFragment.getThis().updateListView("presence");
                } else if (WhiteboardFragment.isActive()) {
                    WhiteboardFragment.getThis().updateView(phoneNumber, presence);
                }

                // update the map pin's presence
                MapInfo publicLocation = ContactMapFragment.getMapInfoByContactNo(phoneNumber);
                if (publicLocation != null) {
                    publicLocation.setPresence(presence);
                    publicLocation.setTitle(ContactMapFragment.UPDATE_PIN);
                    ContactMapFragment.updateMapInfo(publicLocation);
                }
            }
        }
    }

    @Override
    public void onLocations(List<MocaSettings.MOCA_LOCATION> locationList) {
        // The whole list is saved first, then each entry is applied to the map pins, and the map
        // shows every pin once at the end.
        AppDataManager.getInstance().saveContactsLocation(locationList);
        for (MocaSettings.MOCA_LOCATION location : locationList) {
            onLocation(location);
        }

        if (ContactMapFragment.isActive()) {
            ContactMapFragment.getThis().showAllPins(false);
        }
    }

    @Override
    public void onLocation(MocaSettings.MOCA_LOCATION location) {
        // Entries without a number or user id, or with coordinates MapInfo rejects, are dropped.
        if (TextUtils.isEmpty(location.mobile)
                || TextUtils.isEmpty(location.userId)) {
            return;
        }
        if (!MapInfo.isValidLocation(location.latitude, location.longitude)) {
            return;
        }

        MapInfo mapInfo;
        // The own location is stored under the fixed user id "Self"; contacts are stored under
        // their user id.
        if (MainActivity.isSelf(location.mobile)) {
            mapInfo = ContactMapFragment.getMapInfoByUserId("Self");
        } else {
            mapInfo = ContactMapFragment.getMapInfoByUserId(location.userId, false);
        }
        if (mapInfo != null) {
            // An existing pin at an unchanged location returns without an update; otherwise the
            // pin is moved.
            if (!mapInfo.isNewLocation(location.latitude, location.longitude)) {
                return;
            }
            mapInfo.setLatitude(location.latitude);
            mapInfo.setLongitude(location.longitude);
            mapInfo.setTitle(ContactMapFragment.MOVE_PIN);
            ContactMapFragment.updateMapInfo(mapInfo);
        } else {
            MapInfo pinInfo = new MapInfo();
            pinInfo.setLatitude(location.latitude);
            pinInfo.setLongitude(location.longitude);
            pinInfo.setTitle(ContactMapFragment.ADD_MAP);
            if (MainActivity.isSelf(location.mobile)) {
                pinInfo.setUserId("Self");
                pinInfo.setDisplayName(MainActivity.mLoginInfo.displayName);
                pinInfo.setPresence("" + MainActivity.mLoginInfo.presence);
            } else {
                pinInfo.setUserId(location.userId);
                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(location.mobile);
                if (myContact != null) {
                    pinInfo.setDisplayName(myContact.displayName);
                    // A contact whose presence equals the localized "Offline" text gets a pin with
                    // no presence.
                    if (!myContact.presence.equalsIgnoreCase(Lang.getText("D11", "Offline"))) {
                        pinInfo.setPresence(myContact.presence);
                    }
                } else {
                    pinInfo.setDisplayName(location.mobile);
                }
            }

            ContactMapFragment.updateMapInfo(pinInfo);

            if (!TextUtils.isEmpty(pinInfo.getPresence())) {
                // the added pin has a presence, so update the pin as well
                pinInfo.setTitle(ContactMapFragment.UPDATE_PIN);
                ContactMapFragment.updateMapInfo(pinInfo);
            }
        }
    }

    @Override
    public void onContactInvited(boolean result, String phoneNumber, String errMsg) {
        // A success shows the invite toast; a failure shows the server's error text when there is
        // one, and a generic message otherwise.
        if (result) {
            ToastMgr.add(Lang.getText("W162", "Contact invited"));
        } else if (!TextUtils.isEmpty(errMsg)) {
            ToastMgr.add(errMsg);
        } else {
            ToastMgr.add(Lang.getText("W163", "Contact invite failed"));
        }
    }

    @Override
    public void onContactAdded(boolean result, String phoneNumber, String displayName, String presence) {
        if (!result) {
            return;
        }
        // The returned contact is overwritten with the callback's name and presence and marked
        // active, not temporary and not deleted.
        AppCommon.MyContact myContact = AppDataManager.getInstance().addContact(phoneNumber, displayName, "");
        myContact.displayName = displayName;
        myContact.presence = presence;
        myContact.isTemp = false;
        myContact.isActive = true;
        myContact.isDeleted = false;

        updateContact(myContact);
    }

    /**
     * Tells the address book observer about the change, normalizes and stores the contact, copies
     * it into its one-to-one chat history, and refreshes the first matching screen.
     */
    private void updateContact(AppCommon.MyContact myContact) {
        DeviceAddressBookObserver.updatedContact(myContact.phoneNumber);

        myContact.normalize();
        AppDataManager.getInstance().setContact(myContact);
        String sessionId = AppDataManager.getInstance().getSessionId(myContact.phoneNumber, null);
        AppCommon.ChatHistory chatHis = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHis != null) {
            chatHis.setContactInfo(myContact.displayName, myContact);
        }
        TabTitleManager.getInstance().updateSessionContactDetails(myContact.phoneNumber);
        if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, myContact.phoneNumber)) {
            BuddyProfileActivity.getThis().updateContact(true);
        } else if (ChatViewRecyclerViewFragment.isMatch(myContact.phoneNumber, null)) {
            ChatViewRecyclerViewFragment.getThis().updateContactAction(true, false);
        } else if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        }
    }

    @Override
    public void onContactUpdated(boolean result, String phoneNumber, String displayName, String type) {
        if (!result) {
            return;
        }
        // Only the name and type change; other fields of the stored contact are kept.
        AppCommon.MyContact myContact = AppDataManager.getInstance().addContact(phoneNumber, displayName, "");
        myContact.displayName = displayName;
        myContact.type = type;
        updateContact(myContact);
    }

    @Override
    public void onContactBlocked(boolean result, String phoneNumber, boolean blocked) {
        if (!result) {
            return;
        }
        // The "Contact blocked" toast shows only when blocked is false and the number is not self.
        if (!MainActivity.isSelf(phoneNumber) && !blocked) {
            ToastMgr.add(Lang.getText("", "Contact blocked"));
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            // blocked true sets iAmBlocked and reloads the contact's picture path; blocked false
            // sets isBlocked.
            if (blocked) {
                myContact.iAmBlocked = true;
                myContact.downloadedPath = Moca.instance().getContactPicture(myContact.phoneNumber, true);
            } else {
                myContact.isBlocked = true;
            }
            // Screens refresh only when setContact returns true; the status list is refreshed
            // either way when it shows this number.
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "block", true, false);
            }

            if (MyStatusListFragment.isActive(phoneNumber)) {
                MyStatusListFragment.getThis().updateBuddyViews(true);
            }
        }
    }

    @Override
    public void onContactUnblocked(boolean result, String phoneNumber, boolean blocked) {
        if (!result) {
            return;
        }
        if (!MainActivity.isSelf(phoneNumber) && !blocked) {
            ToastMgr.add(Lang.getText("W164", "Contact unblocked"));
        }
        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (myContact != null) {
            // Clears the same flag that onContactBlocked set for this value of blocked, and
            // reloads the picture path in both cases.
            if (blocked) {
                myContact.iAmBlocked = false;
            } else {
                myContact.isBlocked = false;
            }
            myContact.downloadedPath = Moca.instance().getContactPicture(myContact.phoneNumber, true);
            if (AppDataManager.getInstance().setContact(myContact)) {
                updateUi(null, phoneNumber, "unblock", true, false);
            }

            if (MyStatusListFragment.isActive(phoneNumber)) {
                MyStatusListFragment.getThis().updateBuddyViews(true);
            }
        }
    }

    @Override
    public void onContactDeleted(boolean success, String contactNo) {
        // All messages of the contact are removed before the screens refresh.
        if(!success) return;

        AppDataManager.getInstance().removeAllChatMsgs(contactNo, null);

        if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        }
        else if(BuddyProfileActivity.mIsPerformedDeleteContact) {
            if (BuddyProfileActivity.isActive() && BuddyProfileActivity.isMatch(null, contactNo)) {
                BuddyProfileActivity.getThis().finish();
            }
            MainActivity.getThis().moveToLandingPage("onContactDeleted");
            BuddyProfileActivity.mIsPerformedDeleteContact = false;
        }

        TabTitleManager.getInstance().updateSessionContactDetails(contactNo);
    }

    @Override
    public void onReceivedContactPicture(String contactNo, String downloadedPath) {
        // A picture for an unknown number is ignored.
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(contactNo);
        if(contact == null) return;

        updateCustomPictureOfContact(contact, downloadedPath);
    }

    @Override
    public void onContactMuted(boolean success, String contactNo, MocaSettings.MOCA_NOTIFICATIONS notif) {
        // The profile screen takes precedence over the chats list; only one of them is refreshed.
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(null, contactNo, !notif.isMuteOn() ? "unmute" : "mute");
        }
        else if(ChatsRecyclerviewFragment.isActive()){
            ChatsRecyclerviewFragment.getThis().update(null, contactNo, !notif.isMuteOn() ? "unmute" : "mute");
        }
    }

    @Override
    public void onGroupMuted(boolean success, String groupId, MocaSettings.MOCA_NOTIFICATIONS notif) {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(groupId, null, !notif.isMuteOn() ? "unmute" : "mute");
        }
        else if(ChatsRecyclerviewFragment.isActive()){
            ChatsRecyclerviewFragment.getThis().update(groupId, null, !notif.isMuteOn() ? "unmute" : "mute");
        }
    }

    @Override
    public void onContactNumberChanged(String oldContactNo, String newContactNo) {
        // The old number is handled as an unregistration; the new number is not used here.
        onReceivedUserStatus(oldContactNo, "unregistered");
    }

    /**
     * Refreshes only the first showing screen in this order, then the contact popup. info names
     * the change, such as "block" or "grouprename", and each screen decides from it what to
     * refresh.
     */
    private void updateUi(String gid, String contactNo, String info, boolean success, boolean updateChatSession) {
        if (ContactsFragment.isActive()) {
            ContactsFragment.getThis().update(true);
        } else if (ChatsRecyclerviewFragment.isActive()) {
            // Group changes refresh the whole list
            if((success || updateChatSession) && info.contains("group")){
                ChatsRecyclerviewFragment.getThis().update();
            }else{
                ChatsRecyclerviewFragment.getThis().update(gid, contactNo, info);
            }
        } else if (ArchivedChatsFragment.isActive()) {
            if((success || updateChatSession) && info.contains("group")){
                ArchivedChatsFragment.getThis().update();
            }else{
                ArchivedChatsFragment.getThis().update(gid, contactNo, info);
            }
        } else if (CallsRecyclerviewFragment.isActive()) {
            CallsRecyclerviewFragment.getThis().update();
        } else if (CallsFragment.isActive()) {
            CallsFragment.getThis().update();
        } else if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.update(gid, contactNo, info);
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            if (ChatViewRecyclerViewFragment.isMatch(contactNo, gid)) {
                // A plain "info" change only refreshes the contact actions and returns before the
                // chat reload.
                if(info.equals("info")){
                    ChatViewRecyclerViewFragment.getThis().updateContactAction(success, false);
                    return;
                }
                // Otherwise the actions refresh with the session flag set when updateChatSession
                // is true or info contains "info", and the open chat reloads.
                ChatViewRecyclerViewFragment.getThis().updateContactAction(success, updateChatSession || info.contains("info"));
                ChatViewRecyclerViewFragment.update(true, gid, contactNo, false);
            }
        } else if (UserInputFragment.isActive()) {
            UserInputFragment.update(gid, contactNo);
        } else if (SettingsRecyclerviewFragment.isActive()) {
            // The settings screens refresh only for a successful change whose info contains
            // "block", covering both "block" and "unblock".
            if(success && info.contains("block")) {
                SettingsRecyclerviewFragment.update();
            }
        } else if (SettingsFragment.isActive()) {
            if(success && info.contains("block")) {
                SettingsFragment.update();
            }
        } else if (ContactsPickerFragment.isActive()) {
            ContactsPickerFragment.getThis().updateSingleItem(info, gid, contactNo);
        } else if (ProfileFullImageFragment.isActive()) {
            if(ProfileFullImageFragment.isMatch(contactNo, gid)) {
                // A group rename only retitles the full-size image screen; other changes reload
                // it.
                if(info.equalsIgnoreCase("grouprename"))
                    ProfileFullImageFragment.getThis().setTitle(true);
                else
                    ProfileFullImageFragment.getThis().update(true);
            }
        } else if (CallLogViewFragment.isActive(gid, contactNo)) {
            CallLogViewFragment.getThis().updateListView(info);
        }

        ContactPopupDialog.update(gid, contactNo, -1);
    }

    @Override
    public void onReceivedWebAccessStatus(boolean success){
        // The result word is passed to Lang.getText as an extra argument after the fallback text.
        ToastMgr.add(Lang.getText("W165", "Web access status - ", success ? "Success" : "Failure"));
    }

    @Override
    public void onReceivedQRStatus(boolean success) {
        ToastMgr.add(Lang.getText("W168", "QR status - %s", success ? "Success" : "Failure"));

        if(QRScannerFragment.isActive())
            QRScannerFragment.getThis().updateUI(success);
    }

    @Override
    public void onReceivedPrivacyStatus(boolean success, MocaSettings.MOCA_PRIVACY privacy) {
        // Any exception in the privacy update is swallowed, so a failure part way through leaves
        // the remaining steps undone without a message.
        try {
            if (success) {
                AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
                if (privacy != null) {
                    // Each privacy choice is stored as the ordinal of its enum value, which the
                    // NOBODY compare below relies on.
                    settings.privacy.lastseen = privacy.lastseen.ordinal();
                    settings.privacy.profilePicture = privacy.profilePicture.ordinal();
                    settings.privacy.statusMessage = privacy.statusMessage.ordinal();
                    settings.privacy.myStatus = privacy.myStatus.ordinal();
                    settings.privacy.messagingAndCalls = privacy.messagingAndCalls.ordinal();

                    SettingsDataManager.getInstance().updatePrivacy(false);
                    SettingsDataManager.getInstance().save();
                }

                // With the picture hidden from everyone, the current profile picture is copied to
                // the temp dir as the own number plus ".jpg"; for any other setting that copy is
                // deleted.
                if (settings.privacy.profilePicture == MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal()) {
                    String mocaProfilePicturePath = Moca.instance().getProfilePicture(false);
                    if (FileUtils.isValidFile(mocaProfilePicturePath))
                        FileUtils.copyFile(mocaProfilePicturePath, FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                }
                else
                    FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
            } else
                ToastMgr.add(Lang.getText("W169", "Unable to update privacy status"));
        }catch (Exception e) { }
    }

    @Override
    public void onReceivedCallForwardSetting(boolean success) {
        // Only a failure is reported; success is silent.
        if(!success) ToastMgr.add(Lang.getText("W170", "Unable to update call forward settings"));
    }

    @Override
    public void onReceivedPrivacyNotify(String contactNo, String type, String id){
        // An empty id is replaced by contact number + type + current millis, so each
        // notification still gets a distinct key.
        String ts = TextUtils.isEmpty(id) ? contactNo + type + System.currentTimeMillis() : id;
        AppCommon.PrivacyNotify privacyNotify = new AppCommon.PrivacyNotify(ts, contactNo, type);
        if(privacyNotify.isValid())
            AppDataManager.getInstance().addPrivacyNotify(privacyNotify);
    }

    @Override
    public void onActiveDevices(String msisdn, List<MOCA_DEVICE_INFO> deviceInfo, int regDeviceCount) {
        // The device list is always stored. An existing call screen takes the update and the
        // method returns before the settings and profile screens are checked.
        AppDataManager.getInstance().setActiveDevices(msisdn, deviceInfo);
        MainActivity.mLoginInfo.regDeviceCount = regDeviceCount;
        if(CallViewFragment.getThis() != null){
            CallViewFragment.getThis().updateDevicesList();
            return;
        }
        if(SettingsRecyclerviewFragment.isActive()){
            boolean isMatch = SettingsRecyclerviewFragment.isActive(AppCommon.SettingsIds.Account);
            isMatch = isMatch || SettingsRecyclerviewFragment.isActive(AppCommon.SettingsIds.Account_ActiveDevices) ? true: false;
            if(isMatch) SettingsRecyclerviewFragment.getThis().updateListView();
        }else if(SettingsFragment.isActive()){
            boolean isMatch = SettingsFragment.isActive(AppCommon.SettingsIds.Account);
            isMatch = isMatch || SettingsFragment.isActive(AppCommon.SettingsIds.Account_ActiveDevices) ? true: false;
            if(isMatch) SettingsFragment.getThis().updateListView();
        }else if(ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(AppCommon.PageUpdateType.ActiveDevices);
        }
    }

    @Override
    public void onGroupContactList(List<MOCA_GROUP_CONTACT> groups) {
        // A null group list keeps the stored groups.
        if (groups == null) return;

        List<AppCommon.MyGroup> groupList = new ArrayList<>();
        List<AppCommon.MyContact> groupContactList = new ArrayList<>();
        AppCommon.MyContact contact;
        String groupPhoneNo;
        for (MOCA_GROUP_CONTACT g : groups) {
            AppCommon.MyGroup group = new AppCommon.MyGroup(g);
            groupList.add(group);

            // Each group is mirrored as a contact keyed by the group's special phone number; a
            // missing contact is created with the group's name and id.
            groupPhoneNo = AppDataManager.getSpGroupPhoneNo(group.id);
            contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
            if(contact == null)
                contact = AppDataManager.getInstance().addContact(groupPhoneNo, group.name, group.id);

            contact.isGroup = true;
            contact.gid = group.id;
            contact.displayName = group.name;
            contact.downloadedPath = group.downloadedPath;
            contact.isDeleted = group.isDeleted;
            contact.role = group.role;
            // isGroupDisabled is the negation of the group's isEnabled.
            contact.isGroupDisabled = !group.isEnabled;

            AppDataManager.getInstance().setContact(contact);
            groupContactList.add(contact);
        }
        AppDataManager.getInstance().setGroups(groupList);
        MocaBridge.saveContactDisplay(groupContactList);

        // A pending FCM reopen opens that group chat once, then the id is cleared even when no
        // activity exists.
        if(!TextUtils.isEmpty(MainActivity.mFcmReopenGroupId)) {
            if (MainActivity.getThis() != null){
                MainActivity.getThis().doMcChat(MainActivity.mFcmReopenGroupId);
            }
            MainActivity.mFcmReopenGroupId = "";
        }
    }

    @Override
    public void onCreatedGroup(boolean success, String gid, String groupName) {
        if (!success) {
            return;
        }
        AppCommon.MyContact contact;
        // The contact made under a temporary id derived from the group name is looked up first,
        // then one under the real gid; only if both are missing is a new contact added.
        String tmpGid = AppUtils.getTempGid(groupName);
        contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(tmpGid));
        boolean isContactAdded = false;
        if(contact == null) {
            contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid));
            if(contact == null) {
                contact = AppDataManager.getInstance().addContact("", groupName, gid);
                isContactAdded = true;
            }
        }
        contact.gid = gid;
        // The phone number is rewritten to the real gid's special number, replacing the temporary
        // one.
        contact.phoneNumber = AppDataManager.getSpGroupPhoneNo(gid);
        contact.isGroup = true;
        contact.displayName = groupName;

        AppDataManager.getInstance().setGroupContact(contact);
        // The chat view opens only when an existing contact was reused; a newly added contact does
        // not open it.
        if(!isContactAdded)
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contact);
    }

    @Override
    public void onRenamedGroup(boolean success, String gid, String groupName) {
        if (success) {
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
            // getGroup is expected to find the group here; its name and the mirrored contact's
            // name both change.
            group.name = groupName;
            AppDataManager.getInstance().setGroup(group);

            String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(group.id);
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
            if (contact != null) {
                contact.displayName = group.name;
                AppDataManager.getInstance().setContact(contact);
            }
        } else {
            ToastMgr.add(Lang.getText("", "Group renamed - failed"));
        }
        // The screens refresh even after a failed rename.
        updateUi(gid, null, "grouprename", true, false);
    }

    @Override
    public void onDeletedGroup(boolean success, String gid, String deletedBy, boolean isMarkedDeleted) {
        if (!success) {
            return;
        }
        // A marked delete keeps the group with its deleted flag set; otherwise the group is
        // removed.
        if(isMarkedDeleted) {
            AppDataManager.getInstance().getGroup(gid).isDeleted = true;
        }else{
            AppDataManager.getInstance().deleteGroup(gid);
        }
        String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);

        Bundle params = new Bundle();
        params.putBoolean("markasdeleted", isMarkedDeleted);
        // The bundle tells the message update whether the group was only marked deleted.
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.DeleteGroup,
                groupPhoneNo, null, params, false);
        updateUi(gid, null, "groupdelete", true, false);

        // The mirrored contact is removed only for a full delete.
        if(!isMarkedDeleted){
            AppDataManager.getInstance().deleteContact(groupPhoneNo);
        }

        // Any whiteboard session of the group is marked deleted, and the group is taken out of the
        // pinned and archived chats.
        String sessionId = WhiteboardFragment.getWBSessionIdByContactNo(gid, true);
        WhiteboardFragment.updateWBInfo(AppCommon.WBAction.GROUP_DELETED, sessionId, "");
        AppDataManager.getInstance().removePinArchivedChats(groupPhoneNo);
    }

    @Override
    public void onContactAddedToGroup(boolean success, String gid, String contactNo, String addedBy) {
        // Being added to a group notifies the user, naming who added them.
        if (MainActivity.isSelf(contactNo)) {
            MainActivity.getThis().showNotification("groupadd", "gim", addedBy, gid, true);
        }
        updateUi(gid, contactNo, "groupcontactadd", true, false);
    }

    @Override
    public void onContactDeletedFromGroup(boolean success, String gid, String contactNo) {
        // When the user is removed from a group, every whiteboard call on that group ends and the
        // return-to-call bar is hidden.
        if(!TextUtils.isEmpty(contactNo) && MainActivity.isSelf(contactNo)) {
            List<String> callIds = AppDataManager.getInstance().getCallIds();
            if(callIds.size() > 0){
                for(String callId: callIds){
                    AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
                    if(callObj != null && callObj.isWb()){
                        if(callObj.gid.equals(gid)){
                            WhiteboardFragment.handleWbEnd(callId, false);
                            TabTitleManager.getInstance().setVisibleReturnToCall(false);
                        }
                    }
                }
            }
        }
        // The whiteboard notification is cleared for every removal, not only the user's own.
        MainActivity.getThis().clearNotificationById(MainActivity.getNotificationId("wb", "", ""));
        updateUi(gid, contactNo, "groupcontactdelete", true, false);
    }

    @Override
    public void onChangeGroupRole(String gid, String contactNo, MOCA_GROUP_ROLE groupRole) {
        AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
        // Only a role change for the user is stored on the group; other members' changes only
        // refresh the screens.
        if (MainActivity.isSelf(contactNo)) {
            group.role = groupRole;
        }
        updateUi(gid, contactNo, "grouprolechange", true, false);
    }

    @Override
    public void onChangeGroupStatus(String gid, String contactNo, String status){
        // Any status other than "enabled" or "disabled", compared case-insensitively, is refused
        // with a toast.
        if(status == null || (!status.equalsIgnoreCase("enabled") && !status.equalsIgnoreCase("disabled"))) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
            return;
        }
        AppCommon.MyGroup mGroup = AppDataManager.getInstance().getGroup(gid);
        if(mGroup == null) return;

        // The group flag and the mirrored contact's disabled flag are kept as opposites.
        mGroup.isEnabled = status.equalsIgnoreCase("enabled");
        String groupPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(groupPhoneNo);
        if(contact != null)
            contact.isGroupDisabled = !mGroup.isEnabled;

        // The whiteboard gets the gid with "disabled" or "enabled", and the screens get
        // "groupenabled" or "groupdisabled" as info.
        WhiteboardFragment.updateWBInfo(AppCommon.WBAction.GROUP_DISABLED, gid, !mGroup.isEnabled ? "disabled" : "enabled");
        updateUi(gid, contactNo, "group" + status, true, false);
    }

    @Override
    public void onExitedFromGroup(boolean success, String gid, String contactNo) {
        updateUi(gid, contactNo, "groupexit", true, false);
    }

    @Override
    public void onProfileInfoChanged(String displayName, MOCA_USER_PRESENCE presence, String statusMessage) {
        // An empty or null displayName never counts as a change, so the stored name is kept;
        // presence and status text are always overwritten.
        boolean isDisplayNameChanged = false;
        if(!TextUtils.isEmpty(displayName))
            isDisplayNameChanged = !MainActivity.mLoginInfo.displayName.equals(displayName);
        // Presence values are compared by reference, which is sufficient for enum constants.
        boolean isPresenceChanged = MainActivity.mLoginInfo.presence != presence;

        if (isDisplayNameChanged) {
            MainActivity.mLoginInfo.displayName = displayName;
        }

        MainActivity.mLoginInfo.presence = presence;
        MainActivity.mLoginInfo.statusMsg = statusMessage;

        if (StatusRecyclerviewFragment.isActive()) {
            StatusRecyclerviewFragment.getThis().update();
        } else if (StatusFragment.isActive()) {
            StatusFragment.getThis().update();
        } else if (ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(isDisplayNameChanged ? AppCommon.PageUpdateType.DisplayName : AppCommon.PageUpdateType.Other);
        }else if(ProfileFullImageFragment.isActive()){
            ProfileFullImageFragment.getThis().update(false);
        }

        // The own map pin and the tab title update only when the name or presence changed; the
        // whiteboard refreshes only for a presence change.
        if(isDisplayNameChanged || isPresenceChanged) {
            MapInfo selfMapInfo = ContactMapFragment.getMapInfoByUserId("Self");
            if (selfMapInfo != null) {
                selfMapInfo.setDisplayName("" + MainActivity.mLoginInfo.displayName);
                selfMapInfo.setPresence("" + MainActivity.mLoginInfo.presence);
                selfMapInfo.setTitle(ContactMapFragment.UPDATE_PIN);

                ContactMapFragment.updateMapInfo(selfMapInfo);
            }
            if(MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Contacts) || MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Chats))
                MainActivity.getThis().setActionBarTitle(true);

            if(isPresenceChanged){
                if (WhiteboardFragment.isActive()) {
                    WhiteboardFragment.getThis().updateView(null, null);
                }
            }
        }
    }

    @Override
    public void onProfilePictureChanged(boolean success, String filePath) {
        // Any exception in the picture update is swallowed.
        try {
            if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.Picture);
            }else if(ProfileFullImageFragment.isActive()){
                ProfileFullImageFragment.getThis().update(true);
            }

            if (success) {
                // A path containing the own number is taken as the own picture: its thumbnail is
                // deleted and, when the picture is hidden from everyone, the temp copy is kept in
                // step.
                if (!TextUtils.isEmpty(filePath) && filePath.contains(MainActivity.mLoginInfo.mobileNo)) {
                    FileUtils.deleteCustomPicThumbPath(filePath);
                    if (SettingsDataManager.getInstance().getSettings().privacy.profilePicture == MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal()) {
                        if(FileUtils.isValidFile(filePath)){
                            // ProfileActivity.mIsRemoveCustomPic means the picture was removed:
                            // the temp copy is deleted and the flag is consumed. Otherwise a valid
                            // file is copied over it.
                            if(ProfileActivity.mIsRemoveCustomPic){
                                FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                                ProfileActivity.mIsRemoveCustomPic = false;
                            } else
                                FileUtils.copyFile(filePath, FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                        } else{
                            if(ProfileActivity.mIsRemoveCustomPic){
                                FileUtils.deleteFile(FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg");
                                ProfileActivity.mIsRemoveCustomPic = false;
                            }
                        }
                    }
                } else
                    FileUtils.deleteCustomPicThumbPath(FileUtils.getCustomPicThumbPath(filePath));
            } else {
                // A failure is reported only while the login is active.
                if(MainActivity.mLoginInfo.IsActive)
                    ToastMgr.add(Lang.getText("W173", "Unable to update profile picture"));
            }
        }catch (Exception e) { }
    }

    @Override
    public void onGroupPictureChanged(boolean success, String gid, String filePath) {
        // The old thumbnail is deleted before the contact and group take the new path.
        if (success) {
            FileUtils.deleteFile(FileUtils.getCustomPicThumbPath(filePath));
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid));
            if (contact != null) {
                updateCustomPictureOfContact(contact, filePath);
            }
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(gid);
            if(group != null){
                group.downloadedPath = filePath;
                // Passing success false with updateChatSession true still makes the chats list
                // rebuild, because info contains "group".
                updateUi(gid, null, "grouppicchange", false, true);
            }
        } else {
            ToastMgr.add(Lang.getText("W174", "Unable to update group picture"));
            if (ProfileActivity.isActive()) {
                ProfileActivity.getThis().update(AppCommon.PageUpdateType.Picture);
            } else if (ProfileFullImageFragment.isActive()) {
                ProfileFullImageFragment.getThis().update(true);
            }
        }
    }

    /**
     * Deletes the thumbnail of the new path, or with an empty path the thumbnails keyed by the
     * contact's gid. It then stores the path and refreshes the chats list or the matching chat.
     */
    private void updateCustomPictureOfContact(AppCommon.MyContact contact, String path) {
        FileUtils.deleteFile(FileUtils.getCustomPicThumbPath(path));
        if (TextUtils.isEmpty(path) && contact != null) FileUtils.deleteCustomPicThumbPathByContact(contact.gid);
        else FileUtils.deleteCustomPicThumbPath(path);
        if (contact != null) {
            contact.downloadedPath = path;
            AppDataManager.getInstance().setContact(contact);
            String gid = contact.isGroup ? contact.gid : null;
            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().update(gid, contact.phoneNumber, "picreceive");
            } else if (ChatViewRecyclerViewFragment.isMatch(contact.phoneNumber, gid)) {
                ChatViewRecyclerViewFragment.getThis().updateContactAction(false, true);
            }
        }
    }

    @Override
    public void onReceivedMyStatusLikeDislikeInfo(boolean success, String mobileNo, String statusId, String likedMobiles, String dislikedMobiles) {
        // The status is found with the number as received, before it is given a country code
        // below.
        if (!success) return;

        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(mobileNo, statusId);
        if (mystatus == null) return;
        // A number without "+" gets "+" and the login's country code: with code "1", "5550"
        // becomes "+15550".
        if (!mobileNo.startsWith("+")) mobileNo = "+" + MainActivity.mLoginInfo.ccode + mobileNo;

        AppCommon.MyStatusViewerInfo info = new AppCommon.MyStatusViewerInfo(mobileNo);
        // likedMobiles wins over dislikedMobiles. The chosen value is looked up as a contact, and
        // the raw value is kept as the display name if no name is found.
        String tmp = (!TextUtils.isEmpty(likedMobiles)) ? likedMobiles : !TextUtils.isEmpty(dislikedMobiles) ? dislikedMobiles : null;
        String displayName = MocaBridge.getContactDisplayName(tmp);
        info.displayName = !TextUtils.isEmpty(displayName) ? displayName : tmp;
        info.when = System.currentTimeMillis();
        info.normalize();

        // Code 1 is set when likedMobiles is present and 2 when only dislikedMobiles is. With
        // neither, no view info is recorded, but the UI is still refreshed.
        if (!TextUtils.isEmpty(likedMobiles))        mystatus.setViewInfo(1, info);
        else if (!TextUtils.isEmpty(dislikedMobiles)) mystatus.setViewInfo(2, info);

        if (MyStatusUpdateListFragment.isActive()) {
            // The update list gets this number's history only if one exists; otherwise only the
            // status list refreshes.
            AppCommon.MyStatusHistory status_history = MyStatusManager.getMyStatusHistory(mobileNo);
            if (status_history != null) MyStatusUpdateListFragment.getThis().update(status_history);
        } else if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(false);
    }

    @Override
    public void onReceivedMyStatusViewCount(boolean success, String mobileNo, String statusId, int viewCount) {
        // Only a successful count for a known status is stored; the player refreshes only when it
        // shows this exact status.
        if (!success) return;
        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(mobileNo, statusId);
        if (mystatus == null) return;
        mystatus.setViewedCount(viewCount);

        if (MyStatusUpdateListFragment.isActive()) {
            MyStatusUpdateListFragment.getThis().update(null);
        } else if (MyStatusListFragment.isActive()) {
            MyStatusListFragment.getThis().updateBuddyViews(false);
        } else if (MyStatusPlayerFragment.isActive(mobileNo) && MyStatusPlayerFragment.isMatch(mobileNo, statusId)) {
            MyStatusPlayerFragment.getThis().updateViewCount();
        }
    }

    @Override
    public void onReceivedMyStatusViewDetails(boolean success, MOCA_MYSTATUS_INFO status) {
        if (!success || status == null) return;
        MyStatusManager.getMyStatus(status.mobile, status.id);
    }

    @Override
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> statusList) {
        MyStatusManager.setMyStatusList(false, statusList);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(true);
    }

    @Override
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> statusList) {
        MyStatusManager.setMyStatusList(false, statusList);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(true);
    }

    @Override
    public void onReceivedMyStatusDelete(boolean success, String phoneNo, String statusId) {
        // A failed delete is reported only for the user's own status.
        if (!success) {
            if (MainActivity.isSelf(phoneNo)) {
                ToastMgr.add(Lang.getText("", "Unable to delete MyStatus. Try again later"));
            }
            return;
        }
        // The pending delete and pending upload for this id are dropped before the local status is
        // looked up.
        AppDataManager.getInstance().removePendingDeleteMyStatus(statusId);
        AppDataManager.getInstance().removePendingMyStatus(statusId);

        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(phoneNo, statusId);
        if (mystatus == null) return;

        // A status already marked deleted is left alone, so its info is removed only once.
        if (!mystatus.isDeleted) {
            mystatus.isDeleted = true;
            MyStatusManager.removeMyStatusInfo(phoneNo, statusId);
        }
    }

    @Override
    public void onMyStatusUpdate(boolean success, String statusId) {
        // On success the pending upload is dropped; on failure the own status is marked failed and
        // queued again as pending.
        if (success) AppDataManager.getInstance().removePendingMyStatus(statusId);
        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(MainActivity.mLoginInfo.mobileNo, statusId);
        if (mystatus != null) {
            if (success) mystatus.state = AppCommon.MyStatusState.Success;
            else {
                mystatus.state = AppCommon.MyStatusState.Failed;
                if (MainActivity.isSelf(mystatus.phoneNumber)) {
                    AppDataManager.getInstance().addPendingMyStatus("failed", mystatus, true);
                }
            }
        }
        if (MyStatusUpdateListFragment.isActive()) MyStatusUpdateListFragment.getThis().update(null);
    }

    @Override
    public void onMyStatusMutedContacts(List<String> mutedUsersList) {
        // The muted list replaces the stored one, and the status list refreshes without the full
        // buddy rebuild.
        MyStatusManager.setMyStatusMutedContacts(mutedUsersList);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(false);
    }

    @Override
    public void onMessageList(List<MOCA_IM> messagesList) {
        // The engine's list is the recent messages of every chat, as a "recent" page; the key
        // matches neither "contact" nor "group", so only the chats list can be refreshed.
        onMessageList(false, true, "recent", null, messagesList);
    }

    /**
     * Converts engine messages into chat messages grouped by session id and stores them in one
     * call. The sent and received counts are cleared before the batch.
     */
    private void onMessageList(boolean searchMsg, boolean recentMsg, String key, String value, List<MOCA_IM> list) {
        AppDataManager.getInstance().clearSentReceivedCount();
        HashMap<String, List<AppCommon.ChatMsg>> sessionMsgs = new HashMap<>();
        for (MOCA_IM imInfo : list) {
            // Messages with neither a gid nor a number are skipped.
            if (TextUtils.isEmpty(imInfo.gid) && TextUtils.isEmpty(imInfo.mobileno)) continue;
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg(imInfo);
            // Compressed text is decompressed with the "oml" tag before normalizing.
            if (chatMsg.isCompressed) chatMsg.decompressText("oml");
            chatMsg.constructorNormalize();
            GeoMapFragment.updateExternalMarker(chatMsg);
            // special action messages are deleted instead of being listed
            if (ChatUtils.isSpActionIM(chatMsg.msg)) {
                Moca.instance().deleteMessageByImId(chatMsg.id);
                continue;
            }
            // Messages for the same session collect into one list in arrival order.
            String sessionId = AppDataManager.getInstance().getSessionId(chatMsg.phoneNumber, chatMsg.gid);
            List<AppCommon.ChatMsg> msgs = sessionMsgs.get(sessionId);
            if (msgs == null) msgs = new ArrayList<>();
            boolean isKnown;
            // Group messages without a number count as known. An unknown number is added as a
            // contact first so the message gets contact info.
            if (TextUtils.isEmpty(chatMsg.phoneNumber)) isKnown = true;
            else {
                AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(chatMsg.phoneNumber);
                if (contact == null) contact = AppDataManager.getInstance().addContact(chatMsg.phoneNumber, null, null);
                isKnown = contact.isKnownContact();
                chatMsg.setReqContactInfo(contact);
            }
            msgs.add(chatMsg);
            sessionMsgs.put(sessionId, msgs);
            // File messages from groups or known contacts wait until REST is ready; mDelayRestPost
            // later starts their downloads.
            if ((chatMsg.isGroup || isKnown) && chatMsg.isFt() && chatMsg.ft != null) {
                MocaBridge.addWaitingChatsForRestSuccess(chatMsg);
            }
        }
        AppDataManager.getInstance().setMessages(searchMsg, recentMsg, key, value, sessionMsgs);
        // Only the chats list or the matching open chat is refreshed. The open chat also sends
        // read reports and resends failed messages while the login is active.
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (ChatViewRecyclerViewFragment.isMatch(key.contains("contact") ? value : null,
                key.contains("group") ? value : null) && MainActivity.mLoginInfo.IsActive) {
            AppCommon.MyContact contact = ChatViewRecyclerViewFragment.getMyContact();
            if (contact != null) {
                MocaBridge.sendReadReports(contact.gid, contact.phoneNumber, null);
                MocaBridge.resendOnFailed(contact.gid, contact.phoneNumber);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onPaginationData(String requestId, int skip, int perPage, String chatType, String chatId,
                                 List<MOCA_IM> messagesList) {
        boolean searchMsg = false;
        boolean recentMsg = true;
        // The page is marked completed before its messages are processed, even when they are
        // dropped later.
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().setPaginationStatus(requestId, chatType, "completed", messagesList.size());
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.getThis().setPaginationStatus(requestId, "completed");
        }

        // "csearch" does not start with "search", so the two branches never overlap. Both reverse
        // the page before merging, while the "recent" chatType keeps the SDK order.
        if (requestId.startsWith("search")) {
            searchMsg = true; recentMsg = false;
            // A search page replaces the earlier search results of its chat. The history is looked
            // up by number or gid from the chat type, and must exist for the clear below.
            String sessionId = AppDataManager.getInstance().getSessionId((chatType.contains("contact")) ? chatId : null, (chatType.contains("group")) ? chatId : null);
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
            chatHistory.searchMsgs.clear();
            Collections.reverse(messagesList);
        } else if (requestId.startsWith("csearch")) {
            recentMsg = false;
            for(MOCA_IM imInfo : messagesList) {
                // Compressed search results are decompressed in place with the "opd" tag, so the
                // engine objects carry plain text.
                if (imInfo.isCompressed) {
                    AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg(imInfo);
                    chatMsg.decompressText("opd");
                    imInfo.message = chatMsg.msg;
                    imInfo.isCompressed = chatMsg.isCompressed;
                }
            }
            Collections.reverse(messagesList);
        } else {
            // Starred-message pages are stored, close the profile screen and open the starred
            // list, returning before any chat merge.
            if (chatType.contains("starmsg")) {
                AppDataManager.getInstance().setPaginationStarMessages(messagesList);
                if (StarredMessagesFragment.isActive()) StarredMessagesFragment.getThis().updateListView(true);
                if (BuddyProfileActivity.isActive()) BuddyProfileActivity.getThis().finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.StarMessages);
                return;
            } else if (chatType.contains("contact") || chatType.contains("group")) {
                if (messagesList.size() == 0) return;
                MOCA_IM imInfo = messagesList.get(0);
                String sessionId = AppDataManager.getInstance().getSessionId(imInfo.mobileno, imInfo.gid);
                AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
                if (chatHistory != null) {
                    // Each history message removes at most one page entry with the same id, so
                    // already-stored messages are not added twice.
                    for (int i = 0; i < chatHistory.messages.size(); i++) {
                        for (int j = 0; j < messagesList.size(); j++) {
                            if (chatHistory.messages.get(i).id.equals(messagesList.get(j).imId)) {
                                messagesList.remove(j); break;
                            }
                        }
                    }
                }
                if (messagesList.size() == 0) return; //return if all the data is duplicate
                recentMsg = false;
            } else if (chatType.equals("allstarmsg")) {
                AppDataManager.getInstance().setPaginationStarMessages(messagesList);
                if (StarredMessagesFragment.isActive()) StarredMessagesFragment.getThis().updateListView(true);
                return;
            } else if (!chatType.equals("recent")) Collections.reverse(messagesList);
        }
        // Search and context search pages are not recent; contact and group pages end up with
        // recentMsg false; everything else stays recent.
        onMessageList(searchMsg, recentMsg, chatType, chatId, messagesList);
    }

    //Moca SDK Callback
    @Override
    public void onMessageCount(String key, String subject, String sessionId, int count) {
        // A subject containing "group" means sessionId is a gid; otherwise it is a mobile number.
        boolean isGroup = subject.contains("group");
        String gid = isGroup ? sessionId : null;
        String mobileNo = isGroup ? null : sessionId;

        if (subject.contains("starmsg")) {
            // The count is saved as text under "starmsgcount" plus the sessionId.
            SharedPref.write("starmsgcount" + sessionId, "" + count);
            if (BuddyProfileActivity.isMatch(gid, mobileNo)) {
                // Example: a count of 3 shows "3" and a count of 0 shows "No starred message".
                String text = (count > 0) ? count + "" : "No starred message";
                BuddyProfileActivity.getThis().updateStarMsgCount(text);
            }
        }
    }

    private void updateTotalMsgsCountToHistory(String action, String receipient, int count) {
        // With action "group" the recipient is the gid; otherwise it is a number with an empty
        // gid. A missing history is skipped.
        String sessionId = (action.equals("group")) ? AppDataManager.getInstance().getSessionId("", receipient) :
                AppDataManager.getInstance().getSessionId(receipient, "");

        AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHistory != null) chatHistory.totalMsgsCount = count;
    }

    //Moca SDK Callback
    @Override
    public void onSentIM(String mobileNo, String imId, String status) {
        Bundle data = new Bundle();
        // The raw send status goes in the bundle under "sent" for the message update.
        data.putString("sent", status);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Sent, mobileNo, imId, data, false);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedIMRead(String mobileNo, String msgId, boolean isSelf) {
        // Direct read receipts for text and media take the same Read update.
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, null, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedMediaRead(String mobileNo, String msgId, boolean isSelf) {
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, null, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupIMRead(String gid, String mobileNo, String msgId, boolean isSelf) {
        // The reader goes in the bundle under "from", and the message is looked up under the
        // group's special number.
        Bundle data = new Bundle();
        data.putString("from", mobileNo);
        mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, data, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedIMsRead(String mobileNo, List<String> imIds, boolean isSelf) {
        // The whole batch of ids is marked read in one update.
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, imIds, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupIMsRead(String gid, List<String> imIds, boolean isSelf) {
        String mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, imIds, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupMediaRead(String gid, String mobileNo, String msgId, boolean isSelf) {
        Bundle data = new Bundle();
        data.putString("from", mobileNo);
        mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, data, isSelf);
    }

    //Moca SDK Callback
    @Override
    public void onStarIM(boolean success, String mobileNo, String msgId, String action) {
        if (success && !TextUtils.isEmpty(mobileNo)) {
            Bundle bundle = new Bundle();
            // Only "add" stars the message; any other action unstars it.
            bundle.putBoolean("star", action.equalsIgnoreCase("add"));
            AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Star, mobileNo, msgId, bundle, false);
        }
    }

    //Moca SDK Callback
    @Override
    public void onStarGroupIM(boolean success, String gid, String msgId, String action) {
        if (success && !TextUtils.isEmpty(gid)) {
            // Group stars apply only when the group's mirrored contact exists, and use that
            // contact's number as the key.
            String spGrpPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(spGrpPhoneNo);
            if (contact != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("star", action.equalsIgnoreCase("add"));
                AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Star, contact.phoneNumber, msgId, bundle, false);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onReceivedRecallIM(String gid, String mobileNo, String msgId, String status) {
        // Only the status text "true" recalls; any other value shows the failure toast.
        if (status.equals("true")) {
            AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mobileNo, gid, msgId);
            if (chatMsg == null) return;
            //update chat msg attributes
            chatMsg.isRecalled = true;
            // The message is marked recalled and reworded before any viewer is closed.
            chatMsg.updateAsRecallMsg();
            //stop media viewer fragments if its currently playing the media
            if (chatMsg.ft != null) closeViewerFragments(chatMsg);
            // The message leaves the URL list and the history's recent entry before its media file
            // is deleted.
            AppDataManager.getInstance().removeUrlMsg(chatMsg);
            AppDataManager.getInstance().updateRecentMsgInHistory(chatMsg.phoneNumber, chatMsg.gid, chatMsg.id);
            List<String> list = new ArrayList();
            list.add(msgId);
            // The clubbed image view drops the message only while it shows it.
            if (ClubbedImagesFragment.isActive(list)) ClubbedImagesFragment.getThis().update("delete", list);
            chatMsg.deleteMediaFromSdCard(false);
            // The open chat updates the single row; otherwise the chat list entry is refreshed.
            if (ChatViewRecyclerViewFragment.isMatch(mobileNo, gid)) ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            else AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            //update notification for latest msg
            if (chatMsg.status == AppCommon.ChatStatus.Received) {
                // A received message's notification is rebuilt so it shows the latest message
                // after the recall.
                if (chatMsg.isGroup) {
                    if (chatMsg.isFt())
                        MainActivity.getThis().showNotification("gft", "gft", null, chatMsg.gid, true);
                    else
                        MainActivity.getThis().showNotification("gim", "gim", null, chatMsg.gid, true);
                } else {
                    if (chatMsg.isFt())
                        MainActivity.getThis().showNotification(chatMsg.id, "ft", chatMsg.phoneNumber, null, true);
                    else
                        MainActivity.getThis().showNotification(chatMsg.id, "im", chatMsg.phoneNumber, null, true);
                }
            }
        } else {
            ToastMgr.add(Lang.getText("W176", "Unable to recall the message"));
        }
    }

    /**
     * Stops an audio message playing in its open chat, or closes the video and image viewer for
     * that file. Other message types change nothing.
     */
    public void closeViewerFragments(AppCommon.ChatMsg chatMsg) {
        if (chatMsg.type == AppCommon.ChatType.FtAudio) {
            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid))
                ChatViewRecyclerViewFragment.onDeletedAudioFT(chatMsg.ft.path, chatMsg.id);
        } else if (chatMsg.type == AppCommon.ChatType.FtVideo || chatMsg.type == AppCommon.ChatType.FtImage) {
            if (MediaViewerFragment.isActive()) MediaViewerFragment.onDeletedFt(chatMsg.type, chatMsg.ft.path, chatMsg.ft.id);
        }
    }

    //Moca SDK Callback
    @Override
    public void onReceivedDeleteIM(boolean success, String mobileNo, String msgId) {
        // A single deleted id is wrapped in a list for the shared removal.
        List<String> imIds = new ArrayList();
        imIds.add(msgId);
        AppDataManager.getInstance().removeAllChatMsgs(mobileNo, imIds);
    }

    //Moca SDK Callback
    @Override
    public void onDeleteIMByContact(boolean success, String mobileNo, boolean clearConversation) {
        if (success) {
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(mobileNo);
            // Clearing records the clear time even when nothing is loaded. It then drops the
            // loaded messages by id behind a placeholder. A plain delete also removes the
            // cleared-chat and pin/archive state.
            if (clearConversation) {
                AppDataManager.getInstance().addClearedChat(mobileNo, System.currentTimeMillis());
                if (chatHistory == null || chatHistory.messages.size() == 0) return;
                List<String> imIds = new ArrayList();
                for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                    imIds.add(chatMsg.id);
                }
                if (chatHistory.recentMessages.size() != 0) chatHistory.recentMessages.clear();
                AppDataManager.getInstance().createTempClearChatMsg(mobileNo);
                AppDataManager.getInstance().removeAllChatMsgs(mobileNo, imIds);
            } else {
                AppDataManager.getInstance().removeClearedChat(mobileNo);
                AppDataManager.getInstance().removeAllChatMsgs(mobileNo, null);
                AppDataManager.getInstance().removePinArchivedChats(mobileNo);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onDeleteIMByGid(boolean success, String gid, boolean clearConversation) {
        if (success) {
            // Group messages are keyed by the group's special number.
            String mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(mobileNo);
            List<String> imIds = null;
            if (clearConversation) {
                imIds = new ArrayList();
                if (chatHistory != null && chatHistory.messages.size() != 0) {
                    for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                        imIds.add(chatMsg.id);
                    }
                }
                AppDataManager.getInstance().addClearedChat(mobileNo, System.currentTimeMillis());
            } else AppDataManager.getInstance().removeClearedChat(mobileNo);
            // Clearing passes the collected id list, which may be empty, and keeps the session.
            // Otherwise null clears the whole session.
            AppDataManager.getInstance().removeAllChatMsgs(mobileNo, (clearConversation) ? imIds : null);
        }
    }

    @Override
    public void onReceivedIM(String fromMobile, String imId, MOCA_IM im) {
        // Incoming one-to-one messages are normalized and tied to a contact. An unknown sender is
        // added first so blocking and display info can be applied.
        ChatMsg msg = new ChatMsg(im);
        msg.constructorNormalize();
        String blockPn = msg.phoneNumber;
        MyContact blockContact = AppDataManager.getInstance().getMyContact(blockPn);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(blockPn, null, null);
        }
        msg.setReqContactInfo(blockContact);
        String sessionId = AppDataManager.getInstance().getSessionId(msg.phoneNumber, msg.gid);
        ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        // The unread count only changes when this chat had no unread messages yet
        boolean sendNotification = chatHistory == null || chatHistory.unreadCount == 0;
        // When addChatMsg returns true, read reports are sent for the message instead of a
        // notification.
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);

        // Only text messages get map markers, notifications and count updates; other types are
        // only stored.
        if (im.type == MOCA_IM_TYPE.Text) {
            GeoMapFragment.updateExternalMarker(msg);
            if (moved) {
                MocaBridge.sendReadReports(null, blockContact.phoneNumber, msg);
            } else {
                // A notification shows only for a live received message that did not come through
                // FCM and whose chat is not archived.
                if (!im.isFcm && im.isReceived) {
                    if(!MocaBridge.isArchivedChat(msg.phoneNumber,"")){
                        MainActivity.getThis().showNotification(msg.id, "im", msg.phoneNumber, null, true);
                    }
                }
                if (sendNotification) {
                    int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedIM", false);
                    SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                    MainActivity.getThis().updateChatsCount();
                }
            }
        }
    }

    @Override
    public void onReceivedUiFeatureMsg(boolean isBit, String mophone, String fromMobile, String content) {
      if(TextUtils.isEmpty(content)){
          return ;
      }
      // The content is base64 text that decodes to an XML document; its root element name picks
      // the action.
      String base64DecodedContent = AppUtils.base64Decode(content);
      Document doc = UnrollXml.getDocument(base64DecodedContent);
      if (doc != null) {

        Element docE = doc.getDocumentElement();
        if (docE != null) {

          switch (docE.getNodeName()) {
            case "device":
              // A device request, with either an open or an empty request element, is answered
              // with this device's info under a new "dia" id. Any other device message is stored
              // as the sender's device info.
              if(base64DecodedContent.contains("<request>")||base64DecodedContent.contains("<request/>")){

                Moca.instance().sendUiFeatureMsg("dia"+System.currentTimeMillis(),mophone,DeviceInfo.answer());
              } else {
                DeviceInfo deviceInfo =DeviceInfo.accept(mophone,base64DecodedContent);
                AppDataManager.getInstance().addBuddyDevice(deviceInfo);
                if( BuddyProfileActivity.isMatchAdhocOnlyUser(mophone)){
                  BuddyProfileActivity.getThis().updateDeviceInfo(false);
                }
              }
              break;
            case "mergecalls":
              // These cases pass on the still-encoded content, not the decoded XML.
              MocaBridge.markRxMergeCallsAccept(content);
              break;
            case "p2pconvert":
              MocaBridge.markRxEscalation(content);
              break;
            case "uiringing":
              MocaBridge.markCallAsRinging(content);
              break;
            case "logout":
              // Remote logout and ringtone requests are ignored while an audio or video call is
              // active.
              if(!AppDataManager.getInstance().isThereActiveAVCall()) {
                MocaBridge.markLogoutMoDevices(content);
              }
              break;
            case "playtone":
                if(!AppDataManager.getInstance().isThereActiveAVCall()) {
                    MocaBridge.markPlayRingtone(content);
                }
              break;
            case "lowbattery":
                // The sender's number is read from the content, and the warning uses its display
                // name.
                String mophoneNumber= ChatUtils.getReceivedLowBatteryPhoneNumber(content);
                String buddyName=MocaBridge.getContactDisplayName(mophoneNumber);
                String  lowBatteryMsg = Lang.getText("", "%s's battery level is low, Call may end soon",buddyName);
                ToastMgr.add(lowBatteryMsg);
                AppUtils.showLowBatteryDialog(MainActivity.getThis(), lowBatteryMsg);
                break;

          }
        }

      }
    }

    @Override
    public void onReceivedEditIM(String mobileNo, String imId, MOCA_IM im) {
        // An edit is looked up by mobileNo with an empty gid. An edit for an unknown message is
        // dropped.
        ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mobileNo, "", im.imId);

        // The edited text replaces the message body, and the message is marked edited and
        // delivered before it is normalized again.
        if (chatMsg != null) {
            // Compressed edits are decompressed with the "rxeditim" tag and the message id.
            if (im.isCompressed) {
                chatMsg.msg = Moca.instance().decompressText("rxeditim", imId, im.message);
            } else {
                chatMsg.msg = im.message;
            }
            chatMsg.isEdited = true;
            chatMsg.status = ChatStatus.Delivered;
            chatMsg.constructorNormalize(true);
            chatMsg.normalizeUiMsg();

            if (ChatViewRecyclerViewFragment.isMatch(mobileNo, null)) {
                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            } else {

                // Chat is not open: refresh it in the chat history list
                AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            }

            // The open chat sends a read report for the edit; otherwise the unread count is
            // recomputed and stored.
            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {

                MocaBridge.sendReadReports(null, chatMsg.phoneNumber, chatMsg);
            } else {

                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedEditIm", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();
            }
        }

    }

    @Override
    public void onReceiveIMTypingStatus(boolean typing, String phoneNumber) {
        // Typing events without a number, or involving a contact blocked in either direction, are
        // dropped.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
        if (contact != null && (contact.isBlocked || contact.iAmBlocked)) {
            return;
        }
        if (ChatViewRecyclerViewFragment.isActive()) {
            if (ChatViewRecyclerViewFragment.isMatch(phoneNumber, null)) {
                ChatViewRecyclerViewFragment.onReceivedTypingStatus(null, phoneNumber, typing);
            }
        }
    }

    private static void refreshBuddyTitle() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().setActionBarTitle();
        }
    }

    @Override
    public void onReceiveIMGroupTypingStatus(boolean typing, String gid, String phoneNumber) {
        // The user's own typing is ignored. Others are forwarded only when the open chat matches
        // the number with no gid.
        if (MainActivity.isSelf(phoneNumber)) {
            return;
        }
        if (ChatViewRecyclerViewFragment.isActive()) {
            if (ChatViewRecyclerViewFragment.isMatch(phoneNumber, null)) {
                ChatViewRecyclerViewFragment.onReceivedTypingStatus(null, phoneNumber, typing);
            }
        }
    }

    private static void refreshGroupChatTitle() {

        ChatViewRecyclerViewFragment.getThis().setTitle();
    }

    private static void refreshGroupBuddyTitle() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().setActionBarTitle();
        }
    }

    @Override
    public void onSentGroupIM(String gid, String imId, String status) {
        Bundle bundle = null;

        // A successful group send passes no bundle; any other status is passed under "sent".
        if (!status.equals("success")) {
            bundle = new Bundle();
            bundle.putString("sent", status);

        }
        String blockPn = AppDataManager.getSpGroupPhoneNo(gid);

        AppDataManager.getInstance().updateChatMsg(
                AppDataManager.ChatMsgUpdateType.Sent,
                blockPn, imId, bundle, false);
    }

    @Override
    public void onReceivedGroupDeleteIM(boolean status, String gid, String msgId) {

        // Deletes for unknown groups are ignored.
        if (AppDataManager.getInstance().getGroup(gid) != null) {
            // The deleted id goes in a one-element list under the group's special number.
            List<String> moveToDeletedChatMsgIds = new ArrayList<>();
            moveToDeletedChatMsgIds.add(msgId);
            String blockPhoneNumber = AppDataManager.getSpGroupPhoneNo(gid);
            AppDataManager.getInstance().removeAllChatMsgs(blockPhoneNumber, moveToDeletedChatMsgIds);

        }
    }

    @Override
    public void onReceivedGroupIM(String gid, String imId, MOCA_IM im) {
        // The sender's contact is created if needed, so group messages from unknown members still
        // carry contact info.
        ChatMsg msg = new ChatMsg(im);
        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (im.type == MOCA_IM_TYPE.Text) {
            // Group text messages notify unless the chat is archived, and the unread count is
            // recomputed whenever addChatMsg returns false.
            if (moved) {
                MocaBridge.sendReadReports(gid, null, msg);
            } else {
                if (!MocaBridge.isArchivedChat("",msg.gid)) {
                    MainActivity.getThis().showNotification("gim", "gim", null, msg.gid, true);
                }
                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedGroupIM", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();

            }

        }

    }

    @Override
    public void onReceivedGroupEditIM(String gid, String imId, MOCA_IM im) {
        // Group edits are looked up with an empty number and the gid, and decompressed with the
        // "rxgeditim" tag.
        ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg("", gid, im.imId);
        if (chatMsg != null) {
            if (im.isCompressed) {
                chatMsg.msg = Moca.instance().decompressText("rxgeditim", imId, im.message);
            } else {
                chatMsg.msg = im.message;
            }
            chatMsg.constructorNormalize(true);
            chatMsg.isEdited = true;
            chatMsg.status = ChatStatus.Delivered;
            chatMsg.constructorNormalize(true);

            // The open group chat updates the single row; otherwise the chat list entry is
            // refreshed.
            if (ChatViewRecyclerViewFragment.isMatch(null, gid)) {
                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            } else {
                AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            }

            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {
                MocaBridge.sendReadReports(chatMsg.gid, chatMsg.phoneNumber, chatMsg);
            } else {

                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedGroupEditIM", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();
            }
        }
    }

    @Override
    public void onReceivedWBIM(String sessionId, String mobileNo, String imId, MOCA_IM im) {
        // Whiteboard messages are passed on unchanged, keyed by the whiteboard session id.
        WhiteboardFragment.setWBHistoryFromCallback(sessionId, im);
    }

    @Override
    public void onReceivedGroupWBIM(String sessionId, String gid, String imId, MOCA_IM im) {
        // Group whiteboard messages take the same path as one-to-one ones.
        WhiteboardFragment.setWBHistoryFromCallback(sessionId, im);
    }

    @Override
    public void onReceivedGroupHistory(String phoneNumber, String gid,
                                       boolean enabled) {
        // Only an enabled history for the group and number on the open profile screen refreshes
        // it.
        if (enabled) {
            if (BuddyProfileActivity.isActive()) {
                if (BuddyProfileActivity.isMatch(gid, phoneNumber)) {
                    updateUi(gid, phoneNumber, "history",
                            true, false);
                }
            }
        }
    }

    @Override
    public void onFileRequest(String fromMobile, MOCA_IM im) {
        // Document shares take their slide count from the file info before the message is stored.
        ChatMsg msg = new ChatMsg(im);
        if (msg.isDocShare()) {
            msg.ft.slideCount = im.fileInfo.slideCount;
        }

        // With the exchange feature enabled, the attached message text becomes the caption.
        if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
            if (msg.exChangeMsg != null) {
                msg.caption = msg.exChangeMsg.msg;
            }
        }


        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);
        // A notification shows only when addChatMsg returns false and the file arrived live, not
        // through FCM.
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (!moved) {
            if (!im.isFcm && im.isReceived) {
                MainActivity.getThis().showNotification("ft", "ft", msg.phoneNumber, null, true);
            }
        }

        // Files from unknown contacts are not downloaded automatically.
        if (blockContact.isKnownContact() && msg.isFt() && msg.ft != null) {
            MocaBridge.downloadFileByChat(msg);
        }
        // The unread count is recomputed and stored for every file request.
        int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onFileRequest", false);
        SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
        MainActivity.getThis().updateChatsCount();
    }

    @Override
    public void onFileRequestGroup(String gid, MOCA_IM im) {

        ChatMsg msg = new ChatMsg(im);

        if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
            if (msg.exChangeMsg != null) {
                msg.caption = msg.exChangeMsg.msg;
            }
        }
        if (msg.isDocShare()) {
            msg.ft.slideCount = im.fileInfo.slideCount;
        }
        // Group file messages are forced to Received with the group flag and gid set before
        // storing.
        msg.status = ChatStatus.Received;
        msg.isGroup = true;
        msg.gid = gid;
        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);

        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (moved != true) {
            if (!im.isFcm && im.isReceived) {

                MainActivity.getThis().showNotification("gft", "gft", null, msg.gid, true);
            }

        }
        // Group files download for any sender, known or not.
        if (msg.isFt() && msg.ft != null) {

            MocaBridge.downloadFileByChat(msg);
        }
        int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onFileRequestGroup", false);
        SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
        MainActivity.getThis().updateChatsCount();

    }

    @Override
    public void onFileStatus(String gid, String contactNo,
                             String histId, String filePath, String status, int slideCount,

                             String type) {
        // An empty status returns at once; with a non-empty status any exception below ends the
        // handling silently.
        if(TextUtils.isEmpty(status)){
            return;
        }
        // Any exception thrown below ends handling with no UI update. Examples are a null type or
        // filePath, or ExifInterface failing to read the file.
        try{
            // Status uploads are resolved through MyStatusManager by contactNo and histId.
            // They return before any chat message lookup.
            if (type.equalsIgnoreCase("mystatus")) {

                // A status upload without a history for the number, or without that status id, is
                // ignored.
                MyStatusHistory history = MyStatusManager
                        .getMyStatusHistory(contactNo);
                if (history == null) {
                    return;
                }
                MyStatus buddyStatus = history
                        .getBuddyStatuses(histId);
                if (buddyStatus == null) {
                    return;
                }
                // Status text is lowercased and mapped: "init" 0, "active" 1, "complete" 2,
                // "failure" 3, "failed" 4; anything else is -1 and changes nothing.
                int iStatus = -1;
                switch (status.toLowerCase()) {
                    case "init":
                        iStatus = 0;
                        break;
                    case "active":
                        iStatus = 1;
                        break;
                    case "complete":
                        iStatus = 2;
                        break;
                    case "failure":
                        iStatus = 3;
                        break;
                    case "failed":
                        iStatus = 4;
                        break;
                }
                switch (iStatus) {
                    case 0:
                    case 1:
                        if (MyStatusPlayerFragment.isActive(contactNo)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(true, histId);
                        }
                        break;

                    case 2:
                        // A completed status drops its pending entry and is marked downloaded
                        // before the list and player refresh.
                        AppDataManager.getInstance().removePendingMyStatus(histId);

                        buddyStatus.isDownloaded = true;
                        if (MyStatusListFragment.isActive()) {
                            MyStatusListFragment.getThis().updateBuddyViews(true);
                        }

                        if (MyStatusPlayerFragment.isActive(contactNo)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(false, histId);
                        }
                        break;
                    case 3:
                    case 4:
                        // A failed own status is queued again as pending.
                        buddyStatus.isDownloaded = false;
                        if (MainActivity.isSelf(buddyStatus.phoneNumber)) {

                            AppDataManager.getInstance().addPendingMyStatus("failed", buddyStatus, true);
                        }
                        if (MyStatusPlayerFragment.isActive(contactNo)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(false, histId);
                        }
                        break;
                }

                return;
            }

            // File status for chat messages applies only to a known message that has file info.
            ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(
                    contactNo, gid, histId);
            if (chatMsg != null && chatMsg.ft != null) {

                int iStatus = -1;
                switch (status.toLowerCase()) {
                    case "init":
                        iStatus = 0;
                        break;
                    case "active":
                        iStatus = 1;
                        break;
                    case "complete":
                        iStatus = 2;
                        break;
                    case "failure":
                        iStatus = 3;
                        break;
                    case "failed":
                        iStatus = 4;
                        break;
                }
                boolean refresh = true;
                switch (iStatus) {
                    case 0:
                        // Init records the size of the file at filePath, in the thumbnail total or
                        // the main total according to the path, and tracks own transfers as
                        // progressing.
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().addProgressingFt(chatMsg.id);
                        }
                        if (filePath.contains("_thumbnail.")) {
                            chatMsg.ft.thumbnailTotal = FileUtils.getFileSize(filePath);

                        } else {

                            chatMsg.ft.total = FileUtils.getFileSize(filePath);
                        }

                        break;
                    case 1:
                        // Active resets the transferred count to 0 and marks the transfer running.
                        chatMsg.ft.status = status;
                        chatMsg.ft.transferred = 0;

                        chatMsg.ft.isTransferActive = true;

                        break;
                    case 2:
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        // Completion is judged from the path: "photo_thumbnail.jpg" only stores
                        // the thumbnail and starts the full download, while "photo.jpg" marks the
                        // file completed.
                        chatMsg.ft.isCompleted=!filePath.contains("_thumbnail.");
                        if (filePath.contains("_thumbnail.")) {
                            // Only the thumbnail has arrived; fetch the full file next
                            chatMsg.ft.thumbnailPath = filePath;

                            MocaBridge.downloadFile(chatMsg, true);

                        } else {
                            // The full file path is normalized through FileUtils before the EXIF
                            // check.
                            chatMsg.ft.path = FileUtils.getFilePath(filePath);
                            if (chatMsg.ft.path.endsWith(".jpg")) {

                                // ExifInterface returns the default 0 when the orientation tag is
                                // missing. Any other value, including the normal value 1, rotates
                                // the image in place and may make a new thumbnail for received
                                // images.
                                ExifInterface exif = new ExifInterface(
                                        chatMsg.ft.path);
                                int orientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION, 0);
                                if (orientation != 0) {
                                    BitmapUtils.resizeAndExifRotate(chatMsg.ft.path, chatMsg.ft.path, -1,
                                            -1);
                                    if (!chatMsg.isSelf && !FileUtils.isValidFile(chatMsg.ft.thumbnailPath)) {
                                        chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageExifImageChat(chatMsg);
                                    }
                                }
                            }

                        }

                        if (!filePath.contains("_thumbnail.")) {

                            // Own files get a thumbnail when one is needed; received ones replace
                            // the old thumbnail with a new one.
                            if (chatMsg.isSelf) {
                                if (FileUtils.needThumbImage(chatMsg)) {
                                    chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageOfSelfChat(chatMsg);
                                }

                            } else {
                                if (FileUtils.needThumbImage(chatMsg, false)) {

                                    FileUtils.deleteFile(chatMsg.ft.thumbnailPath);

                                    chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageOfChat(chatMsg);
                                }
                            }
                        }
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().removeFromProgressingFt(chatMsg.id);
                        }
                        // A document share keeps its own slide count and only takes the callback's
                        // count when it has none.
                        if (chatMsg.type == ChatType.DocShare) {
                            if (chatMsg.ft.slideCount <= 0 && slideCount > 0) {
                                chatMsg.ft.slideCount = slideCount;
                            }
                        }

                        // Only full files are passed to the media scan, never thumbnails.
                        if (!filePath.contains("_thumbnail.")) {
                            FileUtils.fileScan(chatMsg.ft.path);
                        }
                        break;
                    case 3:
                    case 4:
                        // Failure marks the message SendFailed for own files or ReceiveFailed for
                        // received ones, and stops the transfer.
                        if (chatMsg.isSelf) {
                            chatMsg.status = ChatStatus.SendFailed;
                        } else {
                            chatMsg.status = ChatStatus.ReceiveFailed;
                        }
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().removeFromProgressingFt(chatMsg.id);
                        }
                        break;
                    // An unknown status leaves the message as it was and skips the screen refresh.
                    default:
                        refresh = false;
                }
                if (refresh) {
                    // The single-id list is used below to ask whether the clubbed image view shows
                    // this message.
                    List<String> moveToDeletedChatMsgIds = new ArrayList<>();

                    moveToDeletedChatMsgIds.add(chatMsg.id);
                    if (ChatViewRecyclerViewFragment.isMatch(contactNo, gid)) {
                        if (ChatViewRecyclerViewFragment.isActive()) {
                            if (ChatViewRecyclerViewFragment.isMatch(
                                    contactNo, gid)) {
                                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
                                // On completion the bar is set to full, total of total, for
                                // example 2048 of 2048, and a read report is sent.
                                if (status.equalsIgnoreCase("complete")) {

                                    ChatViewRecyclerViewFragment.updateProgressBar(histId,
                                            chatMsg.ft.total, chatMsg.ft.total);
                                    MocaBridge.sendReadReports(gid,
                                            contactNo, chatMsg);
                                }
                            }
                        }
                    } else if (ChatsRecyclerviewFragment.isActive()) {

                        // When the chat is not open, the chats list refreshes the row with
                        // "ftstatus".
                        ChatsRecyclerviewFragment.getThis().update(gid,
                                contactNo, "ftstatus");
                    } else if (ClubbedImagesFragment.isActive(moveToDeletedChatMsgIds)) {
                        // The clubbed image view only gets the full bar on completion.
                        if (status.equalsIgnoreCase("complete")) {

                            ClubbedImagesFragment.updateProgressBar(histId,
                                    chatMsg.ft.total, chatMsg.ft.total);
                        }

                    }
                }
            }
        }catch (Exception e){

        }

    }

    @Override
    public void onFileTransferStatus(String gid, String contactNo, String imId, String filePath, long currentBytes, long totalBytes, String category) {
        try {
            // Any exception in progress handling is swallowed, so a missing message or path drops
            // that update.
            AppDataManager dataMgr = AppDataManager.getInstance();

            // Status transfers only refresh the player for a known status; byte counts are not
            // stored for them.
            if (category.equalsIgnoreCase("mystatus")) {
                AppCommon.MyStatusHistory statusObj = MyStatusManager.getMyStatusHistory(contactNo);
                if (statusObj == null) return;

                if (statusObj.getBuddyStatuses(imId) == null) return;

                if (MyStatusPlayerFragment.isActive(contactNo)) {
                    MyStatusPlayerFragment.getThis().updateDownloadStatus(true, imId);
                }
                return;
            }

            AppCommon.ChatMsg msg = dataMgr.getChatMsg(contactNo, gid, imId);
            if (msg == null || msg.ft == null) return;
            // Bytes transferred are stored for every update; the total goes to the thumbnail or
            // main size according to the path.
            msg.ft.transferred = currentBytes;

            if (filePath.contains("_thumbnail.")) {
                msg.ft.thumbnailTotal = totalBytes;
            } else {
                msg.ft.total = totalBytes;
            }
            // The readable size is built from the main total, so thumbnail progress does not
            // change it.
            msg.ft.uiTotal = FileUtils.readableFileSize(msg.ft.total);

            List<String> messageIds = new ArrayList<>();
            messageIds.add(msg.id);

            // Only the first showing target gets the progress: the open chat, then the document
            // share view, then the clubbed image view.
            if (ChatViewRecyclerViewFragment.isMatch(contactNo, gid)) {
                ChatViewRecyclerViewFragment.updateProgressBar(imId, currentBytes, totalBytes);

            } else if (DocShareFragment.isActive(imId)) {
                // The document share view gets the progress as text, for example
                // "progress::512::2048".
                DocShareFragment.getThis().updateView("progress::" + currentBytes + "::" + totalBytes);

            } else if (ClubbedImagesFragment.isActive(messageIds)) {
                ClubbedImagesFragment.updateProgressBar(imId, currentBytes, totalBytes);

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO mediaQualityInfo) {
        // Quality events for unknown calls are ignored; audio and video events are stored on the
        // call.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, mediaQualityInfo.getCallId());
        if (callObj == null) return;

        if (mediaQualityInfo.isAudio()) {
            callObj.audioQty = mediaQualityInfo.getEvent();

        } else if (mediaQualityInfo.isVideo()) {
            callObj.videoQty = mediaQualityInfo.getEvent();
            // The pause flag follows only the "videopause" and "videoresume" events; other video
            // events leave it.
            if (mediaQualityInfo.getEvent().equalsIgnoreCase("videopause")) {
                callObj.videoPausedViaQtyBarInfo = true;

            } else if (mediaQualityInfo.getEvent().equalsIgnoreCase("videoresume")) {
                callObj.videoPausedViaQtyBarInfo = false;

            }
        }

        CallViewFragment callViewFragment = CallViewFragment.getThis();
        // The call screen is updated only when it is showing this call.
        if (callViewFragment == null || callViewFragment.isActiveView() == false) return;
        String sessionId = CallViewFragment.getSessionId();
        if (mediaQualityInfo.getCallId().equals(sessionId)) {
            callViewFragment.updateMediaQuality(mediaQualityInfo.isAudio(), mediaQualityInfo.getEvent());

        }
    }

    @Override
    public void onReceivedCallFailed(String sessionId, String reason) {
        // The reason is shown when given, otherwise a generic text; the call then ends as
        // "failed".
        ToastMgr.add(TextUtils.isEmpty(reason) ? Lang.getText("", "Call failed") : reason);
        handleCallEnd(sessionId, "failed");
    }

    @Override
    public void onReceivedPushCallRequest(String callId, String phoneNumber, boolean isVideo) {
        // Push calls are only queued here; onUserLoggedIn and pushCallRequest handle them later.
        MocaBridge.addPushCall(callId, phoneNumber, isVideo, false);
    }

    @Override
    public void onReceivedPushConferenceRequest(String callId, String phoneNumber, boolean isVideo) {
        MocaBridge.addPushCall(callId, phoneNumber, isVideo, true);
    }

    @Override
    public void onReceivedCallTransferring(String sessionId) {
        // Only a known call is marked as transferring, and only its own call screen is updated.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
        if (callObj == null) {
            return;
        }
        callObj.isCallTransfering = true;

        if (CallViewFragment.isActive(sessionId)) {
            CallViewFragment.getThis().updateView("transferring");

        }
    }

    @Override
    public void onReceivedCallTransfer(String toPhoneNumber, String sessionId, boolean isVideo,
                                       String feature, String from, String callId) {
        // Passing callId makes onCallRequest store it as the feature call id and skip the
        // incoming-call notification.
        onCallRequest(toPhoneNumber, sessionId, isVideo, feature, from, callId, null);

        if (CallViewFragment.isActive(callId)) {
            AppCommon.CallObj oldCallObj = AppDataManager.getInstance().getCallObj(callId, callId);
            // The old call screen is closed, and the new one opens after 2 s if the old call was
            // video or 1 s otherwise, unless it is already showing.
            long delay =
                oldCallObj != null && oldCallObj.isVideo()
                ? 2000 : 1000;

            CallViewFragment.getThis().onBackPressed();

            mHandler.postDelayed(() -> {
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
                if (callObj != null && CallViewFragment.isActive(sessionId) == false) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, sessionId);
                    MainActivity.getThis().dismissConferenceDialog();
                }
            }, delay);
        }
    }

    @Override
    public void onReceivedCallRequest(String phoneNumber, String sessionId, boolean isVideo,
                                      String feature, String transferredBy) {
        // Before handling the call, a ringing message is sent to the caller; if that send fails
        // the user sees a toast, but the call is still handled.
        String uiMessage183Ringing = ChatUtils.getUi183RingingMsg(phoneNumber, sessionId);

        MOCA_STATUS_CODE statusCode = Moca.instance().sendUiFeatureMsg("uir" + System.currentTimeMillis(), phoneNumber, uiMessage183Ringing);
        if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
        }

        onCallRequest(phoneNumber, sessionId, isVideo, feature, transferredBy, null, null);
    }

    private void onCallRequest(String phoneNumber, String sessionId, boolean isVideo,
                               String feature, String contactName, String callId, String pushRtcType) {
        try {
            // A call refused by rejectIncomingCall is rejected at the SDK and nothing else is
            // recorded.
            if (rejectIncomingCall(phoneNumber, feature, AppDataManager.getInstance().getActiveCallObj())) {
                Moca.instance().callReject(sessionId);
                return;
            }

            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
            if (contact == null)
                contact = AppDataManager.getInstance().addContact(phoneNumber, null, null);

            // The call counts as incoming when the caller is not the user.
            boolean isIncoming = (MainActivity.isSelf(phoneNumber) == false);

            // An existing call object for the session is reused; otherwise a one-to-one call is
            // created with the session id as both call id and session id.
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
            if (callObj == null) {
                callObj = AppDataManager.getInstance().createCallObj(contact.phoneNumber, contact.displayName, isIncoming);
                callObj.sessionId = sessionId;
                callObj.callId = sessionId;
                callObj.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
                callObj.isGroup = false;
                AppDataManager.getInstance().addCallObj(callObj);
            }

            // During a GSM call the call is logged as missed and ended. If the end succeeds, a
            // fixed reply is sent and stored as a chat message, and the method returns.
            if (GsmPhoneStateListener.isActive(false)) {
                callObj.direction = AppCommon.CallDirection.Missed;
                callObj.state = AppCommon.CallStatus.End;
                AppDataManager.getInstance().saveCallLog(callObj);

                if (Moca.instance().callEnd(sessionId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    StringBuffer strBuffer = new StringBuffer();
                    String chatMessage = "I will call you later, I am in GSM call";

                    if (Moca.instance().sendIM(chatMessage, phoneNumber, null, strBuffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        AppCommon.ChatMsg msg = ChatViewRecyclerViewFragment.prepareChatItem(contact, strBuffer.toString(), chatMessage, AppCommon.ChatType.Msg, null, null, -1);

                        AppDataManager.getInstance().addChatMsg(msg, true);
                        MainActivity.getThis().showNotification(callObj.sessionId
                            , (isVideo ? "video" : "call"), phoneNumber, null, false);
                    }
                    return;
                }
            }

            boolean isNotifyCall = false;

            // A push call accepts at once only with "NBAVCALLACCEPT". Other features record their
            // name, contact and call id on the call.
            if (TextUtils.isEmpty(feature) == false) {
                if (feature.equalsIgnoreCase("pushcall")) {
                    if (pushRtcType != null && pushRtcType.equalsIgnoreCase("NBAVCALLACCEPT")) {
                        acceptPushCallRequest(callObj);
                        isNotifyCall = true;
                    }
                } else {
                    // The feature info is created once per call; later requests only update its
                    // contact and call id.
                    if (callObj.mFeaturedCallInfo == null) {
                        callObj.mFeaturedCallInfo = new AppCommon.FeaturedCallInfo();
                        callObj.mFeaturedCallInfo.feature = feature;
                        if (TextUtils.isEmpty(contactName) == false)
                            callObj.mFeaturedCallInfo.setContact(contactName);
                    }
                    if (TextUtils.isEmpty(contactName) == false)
                        callObj.mFeaturedCallInfo.setContact(contactName);

                    if (TextUtils.isEmpty(callId) == false)
                        callObj.mFeaturedCallInfo.callId = callId;
                }
            }

            // The incoming-call notification is skipped for push calls being accepted and for
            // transferred calls, which carry a call id.
            if (isNotifyCall == false && TextUtils.isEmpty(callId)) {
                MainActivity.getThis().showNotification(callObj.sessionId
                    , (isVideo ? "video" : "call"), phoneNumber, null, isIncoming);
            }

            TabTitleManager.getInstance().updateCalls();

            MainActivity.getThis().dismissConferenceDialog();
        } catch (Exception e) {
        }
    }

    /**
     * PSTN and device-switch calls are never refused. Any other call is refused while an audio or
     * video call is active or an active call object exists.
     */
    private boolean rejectIncomingCall(String remotePhoneNumber, String feature, AppCommon.CallObj activeCallObj) {
        if ("pstncall".equals(feature)) {
            return false;

        } else if ("switchdevice".equals(feature)) {
            return false;

        }

        if (AppDataManager.getInstance().isThereActiveAVCall()) {
            return true;
        }

        if (activeCallObj != null) {
            return true;
        }

        return false;
    }

    /**
     * Marks the call as connecting and opens or refreshes its call screen. A missing camera or
     * microphone permission requests it with code 2017 and returns before the call is accepted.
     */
    public void acceptPushCallRequest(AppCommon.CallObj callObj) {
        callObj.state = AppCommon.CallStatus.Connecting;

        if (CallViewFragment.isActive(callObj.callId)) {
            CallViewFragment.getThis().updateView();
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);

            // Video calls need both camera and microphone; audio calls need only the microphone.
            if (callObj.isVideo()) {
                if (!AppPermission.has(AppPermissionType.CAMERA, false)
                    || !AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                    AppPermission.requestPermission(2017
                        , AppPermissionType.CAMERA
                        , AppPermissionType.RECORD_AUDIO
                    );
                    return;
                }
            } else if (!AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                AppPermission.requestPermission(2017, AppPermissionType.RECORD_AUDIO);
                return;
            }

            // Group calls join the conference with their media type; one-to-one calls are
            // accepted.
            MOCA_STATUS_CODE statusCode;
            if (callObj.isGroup) {
                statusCode = Moca.instance().conferenceJoin(callObj.callId, callObj.isVideo());
            } else {
                statusCode = Moca.instance().callAccept(callObj.callId);
            }
            if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
            } else {
                callObj.isAutoAccept = true;
            }

            // Any FCM-stored call end is checked 2 s after an accept attempt, whether or not it
            // succeeded.
            fcmDeadCallEnd();
        }
    }

    /**
     * Repeated calls within 2 s collapse into one run of the stored-end check.
     */
    public void fcmDeadCallEnd() {
        mHandler.removeCallbacks(mFcmDeadCallEnd);
        mHandler.postDelayed(mFcmDeadCallEnd, 2000);
    }

    @Override
    public void onReceivedCallAccepted(String sessionId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
            if (callObj == null) return;
            // An accept for a call that is already connected changes nothing.
            if (callObj.state == AppCommon.CallStatus.Connected) return;

            callObj.state = AppCommon.CallStatus.Connecting;

            // Without its call screen showing, the return-to-call bar appears.
            if (CallViewFragment.isActive(callObj.callId)) {
                CallViewFragment.getThis().updateView();
            } else {
                TabTitleManager.getInstance().setVisibleReturnToCall(true);
            }
            TabTitleManager.getInstance().updateCalls();
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedPreCallConnected(String sessionId, boolean isVideo) {
        onReceivedCallConnected(true, sessionId, isVideo);
    }

    @Override
    public void onReceivedCallConnected(String sessionId, boolean isVideo) {
        onReceivedCallConnected(false, sessionId, isVideo);
    }

    private void onReceivedCallConnected(boolean isPreConnect, String sessionId, boolean isVideo) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
            if (callObj == null) return;
            // The pre-connect flag is stored before the check, so it is recorded even for a call
            // that is already connected.
            callObj.preConnected = isPreConnect;
            // A pre-connect always runs the connect steps; a full connect for an already connected
            // call returns.
            if (isPreConnect == false && callObj.state == AppCommon.CallStatus.Connected) return;

            // The first connect after a blocked login clears the block and runs the delayed login
            // request at once.
            if (AppConfig.mBlockLoginAction) {
                AppConfig.mBlockLoginAction = false;
                mHandler.removeCallbacks(mDelayRequestOnLogin);
                mHandler.postDelayed(mDelayRequestOnLogin, 0);
            }

            ToneManager.getInstance().remove(sessionId, "audio");
            callObj.state = AppCommon.CallStatus.Connected;

            // connectedAt is -1 only before the first connect, so the battery warning runs once
            // per call.
            if (callObj.connectedAt == -1) {
                callObj.connectedAt = System.currentTimeMillis();
                int batteryLevelThreshold = 10;
                float batteryPercent = AppUtils.getBatteryPercentage(MainActivity.getThis());
                // The warning fires at or below 10 percent: 9.5 or 10.0 warns, 10.5 does not. The
                // other party is also sent a low-battery message.
                if (batteryPercent <= batteryLevelThreshold) {
                    ToastMgr.add(Lang.getText("", "Battery level is low, Call may end soon"));
                    AppUtils.showLowBatteryDialog(MainActivity.getThis(), Lang.getText("", "Battery level is low, Call may end soon"));

                    String uiMessage = ChatUtils.getLowBatteryMessage(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().sendUiFeatureMsg("" + System.currentTimeMillis(), callObj.phoneNumber, uiMessage);
                }
            }

            callObj.reconnecting = false;

            // An escalated group call reports the escalation as successful; a merged call adds its
            // participants.
            if (callObj.isGroup && callObj.extras.containsKey("p2pconvert")) {
                MocaBridge.setTxEscalation(sessionId, "success");
            } else if (callObj.extras.containsKey("mergecalls")) {
                MocaBridge.mergeCallsAddParticipants(sessionId);
            }

            // The speaker is turned on only for video with no headset plugged in, and the flag is
            // stored only when the SDK accepts the change.
            if (MocaBridge.setSpeakerphoneOn(callObj.isVideo() && MocaBridge.mHeadsetPlugged <= 0) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                callObj.isSpeaker = (callObj.isVideo() && MocaBridge.mHeadsetPlugged <= 0) ? true : false;
            }

            // With its call screen showing, that screen refreshes and the meeting tone plays;
            // otherwise a toast and the return-to-call bar show.
            if (CallViewFragment.isActive(callObj.callId)) {
                CallViewFragment.getThis().updateView("active");
                MainActivity.getThis().onPrepareOptionsMenu();

                MainActivity.getThis().playMeetingTone(sessionId, true);

                MainActivity.getThis().showNavigationDrawer();
            } else {
                ToastMgr.add(Lang.getText("W178", "Call Connected"));
                TabTitleManager.getInstance().setVisibleReturnToCall(true);
            }

            // The busy flag is set on every connect; handleCallEnd clears it when the last call
            // ends.
            MocaBridge.setBusyOnCallConnect(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedCallTerminated(String sessionId) {
        // A terminated call ends with type "timeout".
        handleCallEnd(sessionId, "timeout");
    }

    @Override
    public void onReceivedCallReject(String sessionId) {
        handleCallEnd(sessionId, "reject");
    }

    @Override
    public void onReceivedCallEnd(String sessionId, String reason) {
        handleCallEnd(sessionId, "end");
    }

    @Override
    public void onReceivedAddVideo(String sessionId) {
        // Without camera permission the request is remembered as "onReceivedAddVideo::" plus the
        // session id, and the permission is asked with code 2019 instead of adding video.
        if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
            AppPermission.mAppPermissionCallInfo = "onReceivedAddVideo::" + sessionId;
            AppPermission.requestPermission(2019, AppPermissionType.CAMERA);
        } else {
            doAddVideo("onReceivedAddVideo", sessionId);
        }
    }

    @Override
    public void onReceivedCallVideoAdded(String sessionId) {
        if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
            AppPermission.mAppPermissionCallInfo = "onReceivedCallVideoAdded::" + sessionId;
            AppPermission.requestPermission(2019, AppPermissionType.CAMERA);
        } else {
            doAddVideo("onReceivedCallVideoAdded", sessionId);
        }
    }

    /**
     * Switches a connected audio call to video; calls that are missing, not connected or already
     * video are skipped.
     */
    public void doAddVideo(String fromTag, String callIdOrCallSessionId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIdOrCallSessionId);
            if (callObj == null) return;
            if (callObj.state != AppCommon.CallStatus.Connected) return;
            if (callObj.isVideo()) return;

            // The speaker state before video is kept so it can be restored.
            callObj.preSpeakerState = callObj.isSpeaker;
            callObj.type = AppCommon.CallType.Video;

            if (CallViewFragment.isActive(callIdOrCallSessionId)) {
                CallViewFragment.getThis().updateView("Video added");
                MainActivity.getThis().onPrepareOptionsMenu();
            } else {
                ToastMgr.add(Lang.getText("W179", "Video added"));
                TabTitleManager.getInstance().setVisibleReturnToCall(true);

                // A floating video view for this call is shown again to pick up the change.
                if (FloatingVideoView.isActive(callIdOrCallSessionId)) {
                    FloatingVideoView.mIsShowing = false;
                    FloatingVideoView.show(true);
                }

                if (ActiveSessionsRecyclerviewFragment.isActive()) {
                    ActiveSessionsRecyclerviewFragment.getThis().updateListView();

                } else if (ActiveSessionsFragment.isActive()) {
                    ActiveSessionsFragment.getThis().updateListView();

                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedNetworkDropVideo(String sessionId) {
        // "self" and "remote" choose the poor-network toast; the two plain drop callbacks pass
        // null and show none.
        doDropVideo("onReceivedNetworkDropVideo", sessionId, "self");
    }

    @Override
    public void onReceivedNetworkVideoDropped(String sessionId) {
        doDropVideo("onReceivedNetworkVideoDropped", sessionId, "remote");
    }

    @Override
    public void onReceivedDropVideo(String sessionId) {
        doDropVideo("onReceivedDropVideo", sessionId, null);
    }

    @Override
    public void onReceivedCallVideoDropped(String sessionId) {
        doDropVideo("onReceivedCallVideoDropped", sessionId, null);
    }

    private void doDropVideo(String fromTag, String callIdOrCallSessionId, String remoteDropCause) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIdOrCallSessionId);
            if (callObj == null) return;
            if (callObj.state != AppCommon.CallStatus.Connected) return;
            if (callObj.isVideo() == false) return;

            // The remote toast names the call's display name; "self" uses the fixed own-network
            // text.
            if (remoteDropCause != null) {
                if (remoteDropCause.equals("self")) {
                    ToastMgr.add(Lang.getText("V467", "Video dropped because of poor network"));
                } else {
                    ToastMgr.add(Lang.getText("", "Video dropped because of %s's poor network", callObj.displayName));
                }
            }

            callObj.type = AppCommon.CallType.Audio;

            if (CallViewFragment.isActive(callIdOrCallSessionId)) {
                CallViewFragment.getThis().updateView("Video removed");
                MainActivity.getThis().onPrepareOptionsMenu();
            } else {
                TabTitleManager.getInstance().setVisibleReturnToCall(true);

                if (FloatingVideoView.isActive(callIdOrCallSessionId)) {
                    FloatingVideoView.mIsShowing = false;
                    FloatingVideoView.show(true);
                }

                if (ActiveSessionsRecyclerviewFragment.isActive()) {
                    ActiveSessionsRecyclerviewFragment.getThis().updateListView();

                } else if (ActiveSessionsFragment.isActive()) {
                    ActiveSessionsFragment.getThis().updateListView();

                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedFeccZoom(String callId, float zoomVal) {
        // Remote zoom applies only to an active video call.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        if (callObj == null || callObj.isActive() == false) return;
        if (callObj.isVideo() == false) return;

        // The fecc setting decides: 1 zooms at once, 3 asks once per call and then follows the
        // stored answer, and any other value such as 2 ignores the request.
        switch (SettingsDataManager.getInstance().getSettings().fecc) {
            case 1:
                doFeccAction(callObj, zoomVal);
                break;

            case 3:
                // Ask the user once, then follow the stored answer
                if (TextUtils.isEmpty(callObj.feccUserRespond)) {
                    showFECCRequest(callObj.callId);

                } else if (callObj.feccUserRespond.equalsIgnoreCase("yes")) {
                    // Only a stored "yes" zooms; "no" ignores later zoom requests for this call.
                    doFeccAction(callObj, zoomVal);

                }
                break;
        }
    }

    /**
     * Builds the zoom consent dialog. While one is showing, new requests are dropped.
     */
    private void showFECCRequest(final String callId) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        final AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        View dialogLayout = View.inflate(MainActivity.getThis(), R.layout.checkbox_dialog, null);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.cdCbShowZoom);
        checkBox.setText(Lang.getText("", "Remember my selection in all calls"));

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(Lang.getText("D85", "Do you wish to allow remote party to zoom control your camera?"));
        builder.setView(dialogLayout);
        // An answer is stored only if the call is still active video. With the box ticked, "Yes"
        // saves fecc as 1 and "No" saves it as 2 for all calls.
        builder.setPositiveButton(Lang.getText("D19", "Yes"), (dialog, which) -> {
            dismissFeccDialog();
            final AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj != null && callObj.isActive() && callObj.isVideo()) {
                callObj.feccUserRespond = "yes";
                if (checkBox.isChecked() && settings != null) {
                    settings.fecc = 1;
                    SettingsDataManager.getInstance().save();
                }
            }
        });
        builder.setNegativeButton(Lang.getText("D18", "No"), (dialog, which) -> {
            dismissFeccDialog();
            final AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj != null && callObj.isActive() && callObj.isVideo()) {
                callObj.feccUserRespond = "no";
                if (checkBox.isChecked() && settings != null) {
                    settings.fecc = 2;
                    SettingsDataManager.getInstance().save();
                }
            }
        });
        // Any earlier dialog is dismissed before the new one replaces it.
        dismissFeccDialog();
        mAlertDialog = builder.create();
        mAlertDialog.setCancelable(true);

        // Show Dialog
        mAlertDialog.show();
        CustomTheme.getInstance().setDialogBackground(mAlertDialog.getWindow());
    }

    public void dismissFeccDialog() {
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }
    }

    /**
     * The zoom delta is added to the call's local scale and passed to the SDK.
     */
    private void doFeccAction(AppCommon.CallObj active, float deltaValue) {
        active.addFeccLocalScaleFactor(deltaValue);
        Moca.instance().setLocalRemoteZoomScale(active.callId, deltaValue);
    }

    @Override
    public void onReceivedCallRetrying(String convId, String status) {
        // Retry status is shown only on the call screen of a known call.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, convId);
        if (callObj == null) {
            return;
        }
        if (CallViewFragment.isActive(convId)) {
            CallViewFragment.getThis().updateView(status);
        }
    }

    @Override
    public void onReceivedFeccReset(final String callId, final boolean isFeccResetNeeded) {
        // The reset flag goes only to the call screen of a known call.
        AppCommon.CallObj active = AppDataManager.getInstance().getCallObj(null, callId);
        if (active == null) {
            return;
        }
        if (CallViewFragment.isActive(callId)) {
            CallViewFragment.getThis().setFeccReset(isFeccResetNeeded);
        }
    }

    @Override
    public void onReceivedHold(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj == null) {
                return;
            }
            // Hold and unhold change the flag and toast only for connected calls.
            if (callObj.state == AppCommon.CallStatus.Connected) {
                callObj.isHold = true;
                ToastMgr.add(Lang.getText("W182", "%s is put on hold", callObj.displayName));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedUnHold(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj == null) {
                return;
            }
            if (callObj.state == AppCommon.CallStatus.Connected) {
                callObj.isHold = false;
                ToastMgr.add(Lang.getText("W183", "%s is active now", callObj.displayName));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedRemoteMute(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        } catch (Exception e) {
        }

    }

    @Override
    public void onReceivedRemoteUnMute(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedRemoteHold(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            // Remote hold applies only to connected calls; device switches and merged calls hold
            // silently.
            if (callObj == null || callObj.state != AppCommon.CallStatus.Connected) {
                return;
            }
            if (!callObj.extras.containsKey("tagswitchdevice") && !callObj.extras.containsKey("mergecalls")) {
                ToastMgr.add(Lang.getText("W184", "%s has put you on hold", MocaBridge.getContactDisplayName(callObj.phoneNumber)));
            }
            callObj.isRemoteHold = true;
            if (CallViewFragment.isActive(callId)) {
                CallViewFragment.getThis().updateCallStateText();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedRemoteUnHold(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj == null) {
                return;
            }
            // Remote unhold toasts and refreshes only for connected calls.
            if (callObj.state == AppCommon.CallStatus.Connected) {
                ToastMgr.add(Lang.getText("W183", "%s is active now", MocaBridge.getContactDisplayName(callObj.phoneNumber)));
                callObj.isRemoteHold = false;
                if (CallViewFragment.isActive(callId)) {
                    CallViewFragment.getThis().updateCallStateText();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedRemotePause(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedRemoteResume(String callId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj == null) {
                return;
            }
            if (callObj.state == AppCommon.CallStatus.Connected) {
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onConferenceJoined(String convId) {
        // Escalated and merged calls report success; other joins check camera and microphone
        // permission with requests allowed.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, convId);
        if (callObj == null) {
            return;
        }
        if (callObj.extras.containsKey("p2pconvert")) {
            MocaBridge.setTxEscalation(convId, "success");
        } else if (callObj.extras.containsKey("mergecalls")) {
            MocaBridge.setTxMergeCalls(convId, "success");
        } else {
            if (callObj.isVideo()) {
                AppPermission.has(AppPermissionType.CAMERA, true);
            }
            AppPermission.has(AppPermissionType.RECORD_AUDIO, true);
        }
        callObj.reconnecting = false;
        // Joining clears the reconnect flag and any lobby state.
        if (!TextUtils.isEmpty(callObj.joiningState)) {
            callObj.joiningState = "";
        }
        if (CallViewFragment.isActive(convId)) {
            CallViewFragment.getThis().updateView("join");
        }
        TabTitleManager.getInstance().setVisibleReturnToCall(false);
    }

    @Override
    public void onConferenceJoining(String convId, String joiningState) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, convId);
        if (callObj == null) {
            return;
        }
        // The joining tone stops. "waiting" puts the call in the lobby with its tone; any other
        // state only toasts "Trying".
        ToneManager.getInstance().remove(convId, "audio");
        callObj.joiningState = joiningState;
        if (joiningState.equals("waiting")) {
            ToastMgr.add(Lang.getText("V379", "Waiting in lobby"));
            callObj.state = AppCommon.CallStatus.WaitingInLobby;
            MainActivity.getThis().playWaitInLobbyTone(convId);
        } else {
            ToastMgr.add(Lang.getText("", "Trying"));
        }
        if (CallViewFragment.isActive(convId)) {
            CallViewFragment.getThis().updateView(joiningState);
        }
        TabTitleManager.getInstance().setVisibleReturnToCall(false);
    }

    @Override
    public void onReceivedConferenceRequest(String convId, String callType, String sender) {
        // The public variant has no push-call type or subtype.
        onReceivedConferenceRequest(convId, callType, sender, null, null);
    }

    private void onReceivedConferenceRequest(final String convId, final String callType,
                                             final String sender, final String type, final String subType) {
        try {
            // A conference request is rejected while an audio or video call or an active call
            // object exists.
            AppCommon.CallObj currentAVCallObj = AppDataManager.getInstance().getActiveCallObj();
            if (AppDataManager.getInstance().isThereActiveAVCall() || currentAVCallObj != null) {
                Moca.instance().conferenceReject(convId);
                return;
            }
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(sender);
            if (contact == null) {
                contact = AppDataManager.getInstance().addContact(sender, null, null);
            }
            boolean isRemote = !MainActivity.isSelf(sender);
            // An existing call object for the conference is reused; otherwise a group call is
            // created with the conference id as call id and session id.
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, convId);
            final boolean isVideo = callType.equalsIgnoreCase("video");
            if (callObj == null) {
                callObj = AppDataManager.getInstance().createCallObj(contact.phoneNumber, contact.displayName, isRemote);
                callObj.sessionId = convId;
                callObj.callId = convId;
                callObj.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
                callObj.isGroup = true;
                AppDataManager.getInstance().addCallObj(callObj);
            }
            // During a GSM call the conference is logged as missed and ended. If the end succeeds,
            // a fixed reply is sent and a notification shown.
            if (GsmPhoneStateListener.isActive(false)) {
                callObj.direction = AppCommon.CallDirection.Missed;
                callObj.state = AppCommon.CallStatus.End;
                AppDataManager.getInstance().saveCallLog(callObj);

                if (Moca.instance().callEnd(convId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    // send instant message
                    Moca.instance().sendIM("I will call you later,I am in GSM call", sender, null, new StringBuffer());
                    MainActivity.getThis().showNotification(
                            callObj.sessionId,
                            isVideo ? "groupvideo" : "groupaudio",
                            sender,
                            null,
                            false);
                    return;
                }
            }
            // A push conference with "NBAVCALLACCEPT" is accepted, "NBAVCONTENT" only notifies,
            // and any other subtype drops the call object.
            if (type != null && type.equals("pushcall")) {
                MainActivity.getThis().dismissConferenceDialog();
                if (subType != null && subType.equalsIgnoreCase("NBAVCALLACCEPT")) {
                    acceptPushCallRequest(callObj);
                } else if (subType != null && subType.equalsIgnoreCase("NBAVCONTENT")) {
                    MainActivity.getThis().showNotification(
                            callObj.sessionId,
                            isVideo ? "groupvideo" : "groupaudio",
                            sender,
                            null,
                            isRemote);
                } else {
                    AppDataManager.getInstance().removeCallObj(convId);
                }
                return;
            }
            final AppCommon.CallObj finalCallObj = callObj;
            final boolean finalIsRemote = isRemote;
            // After 1 s, escalation or merge requests join automatically and open the call screen
            // unless the app is in the background; other requests notify.
            mHandler.postDelayed(() -> {
                // escalation or merged-call requests are joined automatically
                if (MocaBridge.setRxEscalationJoin(convId, isVideo) || MocaBridge.setRxMergeCallsJoin(convId, isVideo)) {
                    if (!MainActivity.getThis().isBackgroundApp()) {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, finalCallObj.sessionId);
                        MainActivity.getThis().dismissConferenceDialog();
                    }
                    finalCallObj.isAutoAccept = true;
                    return;
                }
                MainActivity.getThis().showNotification(
                        finalCallObj.sessionId,
                        isVideo ? "groupvideo" : "groupaudio",
                        sender,
                        null,
                        finalIsRemote);
                MainActivity.getThis().dismissConferenceDialog();
            }, 1000);

            TabTitleManager.getInstance().updateCalls();
        } catch (Exception e) {
        }
    }

    @Override
    public void onConferenceParticipantStatus(final String convId, final String sessionType, final String status, final String participant) {
        // Participant events for unknown calls are ignored.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, convId);
        if (callObj == null) {
            return;
        }

        switch (status) {
            case "sessionstarted":
            case "sessionstopped":
                // Session start and stop events set the participant's session of the given type on
                // or off.
                callObj.setConfPartySession(participant, sessionType, status.equals("sessionstarted"));
                break;
            case "joined":
                callObj.setConfPartyStatus(participant, status);
                MainActivity.getThis().playMeetingTone(callObj.callId, true);
                // The joining tone stops when the call's own number joins while still joining.
                if (!TextUtils.isEmpty(callObj.joiningState) && callObj.phoneNumber.equals(participant)) {
                    ToneManager.getInstance().remove(callObj.callId, "audio");
                }
                break;
            case "left":
            case "removed":
            case "timeout":
            case "reject":
                MainActivity.getThis().playMeetingTone(callObj.callId, false);
                // Left, removed, timed-out and rejected participants are removed; only the first
                // entry with that number goes.
                if (callObj.confParties != null) {
                    for (AppCommon.ConfPartyInfo partyInfo : callObj.confParties) {
                        if (partyInfo.phoneNumber.equals(participant)) {
                            callObj.confParties.remove(partyInfo);
                            break;
                        }
                    }
                }
                break;
            case "mute":
            case "muted":
            case "unmuted":
            case "unmute":
                // Example: "muted" and "mute" set isMuted; "unmute" and "unmuted" clear it. When
                // setHostMuted returns false, no screen is refreshed.
                boolean isMuted = status.equals("mute") || status.equals("muted");
                if (!callObj.setHostMuted(participant, isMuted)) {
                    return;
                }
                // For scheduled calls the user's own host-mute state is kept on the call.
                if (callObj.isScheduled && MainActivity.isSelf(participant)) {
                    callObj.hostMuted = isMuted;
                }
                if (isMuted && MainActivity.isSelf(participant)) {
                    ToastMgr.add(Lang.getText("", "You have been muted by host"), -1);
                }
                break;
            case "speaking":
                callObj.setConfPartySpeaker(participant);
                break;
        }

        // Only the first showing screen for this call refreshes.
        if (ConfPartyRecyclerviewFragment.isActive(callObj.callId)) {
            ConfPartyRecyclerviewFragment.getThis().updateListView("partystatus", null);
        } else if (ConfPartyListFragment.isActive(callObj.callId)) {
            ConfPartyListFragment.getThis().updateListView("partystatus", null);
        } else if (CallViewFragment.isActive(callObj.callId)) {
            CallViewFragment.getThis().updateSpotlight();
            CallViewFragment.getThis().updateView(status);
        }
    }

    @Override
    public void onConferenceSharingStatus(String convId, String mobileNo, String status, String dataUrl) {
        // The conference is looked up by call id only.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, null);
        if (callObj == null) {
            return;
        }
        // On join the sharer URL is stored and loaded, opening the screen share view if it is not
        // showing.
        if (status.equalsIgnoreCase("joined")) {
            callObj.scrnSharerUrl = dataUrl;
            callObj.ssState = AppCommon.CallStatus.Connected;
            if (ScreenShareFragment.isActive(convId)) {
                ScreenShareFragment.getThis().loadUrl(dataUrl);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ScreenShare, callObj.sessionId);
            }
        } else if (status.equalsIgnoreCase("left") || status.equalsIgnoreCase("failed")) {
            // A failure with no URL yet tells the user the share is not available. Leave and
            // failure clear the share state and return to the call view.
            if (TextUtils.isEmpty(callObj.scrnSharerUrl) && status.equalsIgnoreCase("failed")) {
                ToastMgr.add(Lang.getText("", "Screenshare is not available to join"));
            }
            callObj.scrnSharerUrl = null;
            callObj.scrnSharerNumber = null;
            callObj.scrnSharerStatus = null;
            callObj.ssState = AppCommon.CallStatus.None;
            if (ScreenShareFragment.isActive(convId)) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
            }
        }
    }

    @Override
    public void onReceivedConferenceEnded(String callId) {
        handleCallEnd(callId, "end");
    }

    /**
     * Ends a call: stops tones and notifications, saves the log, sets the final state and removes
     * the call. The app then routes to another screen, or for an unanswered incoming call shows a
     * missed-call notice.
     */
    public void handleCallEnd(String callId, String endType) {
        String convId = null;
        String notificationType = null;
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        boolean isRequest = false;

        // Only audio or video calls run the end steps; other call ids skip to the routing below.
        if (callObj != null && callObj.isAv()) {
            if (callObj.isGroup) {
                if (callObj.isVideo()) {
                    notificationType = "groupvideo";
                } else {
                    notificationType = "groupaudio";
                }
            } else {
                if (callObj.isVideo()) {
                    notificationType = "video";
                } else {
                    notificationType = "call";
                }
            }
            ToneManager.getInstance().remove(callObj.sessionId, "audio");
            MainActivity.getThis().setSpeakerSetting("reset");
            MainActivity.getThis().dismissNotification(notificationType, callObj.phoneNumber, null);
            // A failed escalation or merge gives back the target conference id, used below to
            // switch to that call.
            if (callObj.isGroup && callObj.extras.containsKey("p2pconvert")) {
                convId = MocaBridge.getTxEscalation(callId);
                MocaBridge.setTxEscalation(callId, "failed");
            } else if (callObj.extras.containsKey("mergecalls")) {
                convId = MocaBridge.getTxMergeCalls(callId);
                MocaBridge.setTxMergeCalls(callId, "failed");
            }
            // An incoming call that ends with "end" was never answered, so it gets a missed-call
            // notice.
            if (callObj.state == AppCommon.CallStatus.Incoming && endType.equals("end")) {
                isRequest = true;
            }
            callObj.endType = endType;
            // A "preend" end is not logged.
            if (!endType.equals("preend")) {
                AppDataManager.getInstance().saveCallLog(callObj);
            }
            // "reject" sets Rejected; every other end type sets End and checks the screen lock.
            if (endType.equals("reject")) {
                callObj.state = AppCommon.CallStatus.Rejected;
            } else {
                callObj.state = AppCommon.CallStatus.End;
            }
            if (callObj.state == AppCommon.CallStatus.End) {
                AppDataManager.getInstance().checkScreenLock();
            }
            // This runs before the call object is removed below, so a count of 1 clears the busy
            // flag when this is the last call id.
            if (AppDataManager.getInstance().getCallIds().size() == 1) {
                MocaBridge.setBusyOnCallConnect(false);
            }
            if (CallViewFragment.isActive(callObj.callId)) {
                CallViewFragment.getThis().setKeepScreenOn(false);
                CallViewFragment.getThis().updateView();
            } else {
                if (FloatingVideoView.isActive(callId)) {
                    FloatingVideoView.show(false);
                }
                // Off the call screen, a group end always toasts; a one-to-one end toasts unless
                // it was escalated, terminated, merged, pre-ended or a pre-request.
                if (callObj.isGroup) {
                    ToastMgr.add(Lang.getText("W189", "Conference Call Ended"));
                } else if (!callObj.extras.containsKey("p2pconvert") &&
                        !callObj.extras.containsKey("p2pterminated") &&
                        !callObj.extras.containsKey("mergecalls") &&
                        !endType.equals("preend") &&
                        !callObj.isPreRequest) {
                    ToastMgr.add(Lang.getText("W190", "Call Ended"));
                }
            }
            MainActivity.getThis().dismissNotification(notificationType, callId, null);
            // The call object is removed before the missed-call notice and screen routing.
            AppDataManager.getInstance().removeCallObj(callObj.sessionId);
            if (!AppDataManager.getInstance().isThereActiveAVCall() && CallViewFragment.getThis() != null) {
                CallViewFragment.getThis().setDefaultIfProximityOff();
            }
            // A "preend" returns here without a missed-call notice or screen routing.
            if (endType.equals("preend")) {
                return;
            } else if (isRequest) {
                // Example: an unanswered group video call shows "video conference"; a one-to-one
                // audio call shows "call".
                String conversationType = null;
                if (callObj.isGroup) {
                    conversationType = callObj.isVideo() ? "video conference" : "audio conference";
                } else {
                    conversationType = callObj.isVideo() ? "video" : "call";
                }
                MainActivity.getThis().showNotification(callObj.sessionId, conversationType, callObj.phoneNumber, null, true);
            }
            // The state is End or Rejected at this point, so whenever the activity exists this
            // returns after moving to the landing page.
            if (MainActivity.getThis() != null
                    && (callObj.state == AppCommon.CallStatus.End || callObj.state == AppCommon.CallStatus.Rejected)) {
                if (CallViewFragment.isActive(callObj.callId)) {
                    CallViewFragment.getThis().updateView();
                }
                MainActivity.getThis().moveToLandingPage("handleCallEnd1");
                return;
            }
        }
        // This routing is reached only when the call object is missing or not an audio or video
        // call.
        if (callObj != null && callObj.isAv() &&
                (CallViewFragment.isActive(callObj.callId) ||
                        ConfPartyRecyclerviewFragment.isActive(callObj.callId) ||
                        ConfPartyListFragment.isActive(callObj.callId))) {
            if (!TextUtils.isEmpty(convId)) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, convId);
            } else if (isRequest) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Calls);
            } else {
                MainActivity.getThis().moveToLandingPage("handleCallEnd2");
            }
        } else {
            if (callObj != null && callObj.isAv() && TextUtils.isEmpty(convId) &&
                    isRequest && !MainActivity.isCurrentFragment(AppCommon.FragmentType.Calls)) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Calls);
            }
            TabTitleManager.getInstance().setVisibleReturnToCall(false);
        }
        TabTitleManager.getInstance().updateCalls();
    }
    /**
     * SHOW_PERCENT_STEP is the window shown for small counts and SHOW_NO_AFTER the count where the
     * window widens; onProgressStatus uses both.
     */
    private static final int SHOW_PERCENT_STEP = 1;
    private static final int SHOW_NO_AFTER = 50;

    /**
     * Only the constructor stores the instance.
     */
    private static void setThis(OnBriveRaListener listener) {
        mThis = listener;
    }

    public static OnBriveRaListener getThis () {
        return mThis;
    }

    @Override
    public void onProgressStatus(String key, String action, int processedItems, int totalItems , boolean isDone) {
        // Posted to the handler thread, so counts and dialogs change on one thread. The event is
        // dropped if no activity exists.
        mHandler.post(() -> {
            if (MainActivity.getThis() == null)
                return;

            // action must be non-null. Events that are not for contacts are ignored.
            if (action.equals("contacts")) {
                // isDone ends a contacts batch. It resets the running count, hides the refresh
                // indicator and closes the dialog.
                if (isDone) {
                    // A finished batch resets the count and marks sync done for other screens.
                    mProgressContactsCount = 0;
                    OnBriveRaListener.mContactsProgressing = 0;
                    MainActivity.getThis().showRefreshProgress(false, -1);
                } else {
                    // The refresh indicator starts once per batch, when the flag first moves from
                    // -1 or 0 to 1.
                    if (OnBriveRaListener.mContactsProgressing < 1) {
                        OnBriveRaListener.mContactsProgressing = 1;
                        MainActivity.getThis().showRefreshProgress(true, -1);
                    }
                    // processedItems accumulates across calls, and totalItems is not used.
                    mProgressContactsCount += processedItems;
                }

                // The sync dialog is used only on the first login, and not after the user pressed
                // CLOSE.
                if (SharedPref.isFirstLogin()) {
                    if (!isDone) {
                        if (!mProgressAlertHideAndRemember) {
                            // The dialog shows a trailing window, not totalItems. With a count
                            // of 30 it shows 29/30. With 120 it shows 70/120 (a step of 50 past
                            // SHOW_NO_AFTER). With 51 it shows 1/51.
                            int count = mProgressContactsCount;
                            int logicalMax = mProgressContactsCount;
                            int logicalMin = mProgressContactsCount - SHOW_PERCENT_STEP;
                            if (count > SHOW_NO_AFTER) {
                                logicalMax = mProgressContactsCount;
                                logicalMin = mProgressContactsCount - SHOW_NO_AFTER;
                            }
                            // never show a non-positive progress value
                            if (logicalMin <= 0)
                                logicalMin = count;
                            showProgressAlertDialog(true, logicalMin, logicalMax);
                        }
                    } else {
                        showProgressAlertDialog(false, -1, -1);
                    }
                }
            }
        });

    }

    /**
     * Shows, updates or closes the sync dialog. Showing needs network; with show false or no
     * network, the dialog is closed and dropped.
     */
    private void showProgressAlertDialog(boolean show, int progress, int total) {
        if (show && MainActivity.mIsNwAvailable) {
            // An existing dialog only moves its bar. Reaching the total closes it and drops the
            // view references, so the next call builds a new dialog.
            if (mProgressAlertDialog != null && mProgressAlertDialog.isShowing() && mProgressBar != null) {
                mProgressBar.setProgress(progress);
                if (progress >= total) {
                    mProgressAlertDialog.dismiss();
                    mTvProgress = null;
                    mProgressBar = null;
                } else {
                    mTvProgress.setText(progress + "/" + total);
                }
            } else {
                // Without an activity nothing is built.
                MainActivity activity = MainActivity.getThis();
                if (activity == null)
                    return;

                int darkStyle, lightStyle;
                darkStyle = android.R.style.Theme_DeviceDefault_Dialog_Alert;
                lightStyle = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, CustomTheme.isDarkTheme()? darkStyle : lightStyle);
                builder.setMessage(Lang.getText("", "Synchronizing..."));

                View view = MainActivity.getThis().getLayoutInflater().inflate(R.layout.dialog_show_progress, null);

                ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.dspPbProgress);
                TextView tvProgress = (TextView) view.findViewById(R.id.dspTvProgress);
                mProgressBar = progressBar;
                mTvProgress = tvProgress;

                // The bar's maximum is fixed when the dialog is built; later updates only move its
                // progress.
                progressBar.setMax(total);
                progressBar.setProgress(progress);
                tvProgress.setText(progress + "/" + total);

                builder.setView(view);
                // CLOSE hides the dialog for the rest of this instance; HIDE only dismisses it, so
                // the next progress builds a new one.
                builder.setNegativeButton(Lang.getText("", "CLOSE"), (dialog, which) -> {
                    mProgressAlertHideAndRemember = true;
                    dialog.dismiss();
                });

                builder.setPositiveButton(Lang.getText("", "HIDE"), (dialog, which) -> dialog.dismiss());

                mProgressAlertDialog = builder.create();
                // The dialog cannot be cancelled by back or an outside touch; only its buttons
                // close it.
                mProgressAlertDialog.setCancelable(false);
                mProgressAlertDialog.show();

                CustomTheme theme = CustomTheme.getInstance();
                theme.setDialogBackground(mProgressAlertDialog.getWindow());

                Window window = mProgressAlertDialog.getWindow();
                if (window != null){
                    // The window is sized to 320 by 190 in density-independent units.
                    window.setLayout(ScreenInfo.getDPIvalue(320), ScreenInfo.getDPIvalue(190));
                }
            }
        } else {
            if (mProgressAlertDialog != null) {
                if (mProgressAlertDialog.isShowing()) {
                    mProgressAlertDialog.dismiss();
                }
                mProgressAlertDialog = null;
            }
        }
    }

    @Override
    public void onNetworkStatus(boolean onoff, String info) {
        // With no device network the text becomes the no-connection text; "Unable to reach
        // server." is reworded to "Server not reachable".
        if (!AppUtils.isNetworkAvailable(MainActivity.getThis())) {
            info = "Check your network connection";
        } else {
            if (info.equals("Unable to reach server.")) {
                info = "Server not reachable";
            }
        }

        // The availability flag also gates the sync dialog in showProgressAlertDialog.
        MainActivity.mIsNwAvailable = onoff;

        // Losing the network while logged in marks the login inactive and offline, tells the
        // calls, and counts the event under "KCFCC"; the sync dialog and refresh indicator close
        // either way.
        if (!onoff) {
            if (MainActivity.mLoginInfo.IsActive) {
                MainActivity.mLoginInfo.IsActive = false;
                MainActivity.mLoginInfo.setPresence("Offline");
                AppDataManager.getInstance().setAllCallsNetworkChange("networklost");
                SharedPref.write("KCFCC", SharedPref.read("KCFCC", 0, false) + 1, false);
            }
            mHandler.removeCallbacks(mDelayedSyncAddrBookContact);
            showProgressAlertDialog(false, -1, -1);
            MainActivity.getThis().showRefreshProgress(false,-1);
        }

        // Only the first matching screen shows the new network state.
        if (ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(AppCommon.PageUpdateType.NetworkInfo);
        } else if (MainActivity.isCurrentFragment(AppCommon.FragmentType.Calls)
                || MainActivity.isCurrentFragment(AppCommon.FragmentType.Contacts)
                || MainActivity.isCurrentFragment(AppCommon.FragmentType.Chats)) {
            MainActivity.getThis().setActionBarTitle(true);
        } else if (AboutFragment.isActive()) {
            AboutFragment.getThis().update();
        }

        // Right after a "Server not reachable" status, the next status is only recorded and the
        // logout steps are skipped.
        if (mLastNwStatus.equals("Server not reachable")) {
            mLastNwStatus = info;
            return;
        }

        mLastNwStatus = info;
        if (RegistrationFragment.isActive()) {
            if (!onoff)
                RegistrationFragment.getThis().setMsg(info);
        }

        // Network loss counts again under "KCFCC", logs out, marks every contact offline and drops
        // the progressing transfers.
        if (!onoff) {
            SharedPref.write("KCFCC", SharedPref.read("KCFCC", 0, false) + 1, false);
            setLoginOut(info);
            AppDataManager.getInstance().setAllContactOffline();
            AppDataManager.getInstance().removeAllProgressingFts();
        }
        MainActivity.getThis().updateConnectionIndicator(info, false);
    }

    @Override
    public void onNotify(String key, String value, String key2, String value2) {
        // Unknown keys are ignored.
        switch (key) {
            case "activecallinfo":
                // The active call count arrives in value2. A value that does not parse gives -1
                // and leaves the busy flag alone.
                int activeCalls = MyUtils.getInt(value2, -1);
                if (activeCalls == 0) {
                    MocaBridge.setBusyOnCallConnect(false);
                }

                break;

            case "priorityuser":
                // Only the value "200" makes the user a priority user; any other value clears it.
                MainActivity.mLoginInfo.isPriorityUser = "200".equals(value);
                if (AboutFragment.isActive()) {
                    AboutFragment.getThis().update();
                }

                MainActivity.getThis().updateSdkConnectionIndicator(key, AppCommon.SdkStateIndicator.ExtraInfo, false);

                break;

            case "smsauth":
                // An "smsauth" value of "1001" is silent; any other value toasts key2.
                if (value.equals("1001"))
                    break;
                ToastMgr.add(key2);
                break;

            default:
                break;
        }
    }

    @Override
    public void onErrorOccurred(String from, int errorCode, String message) {
        // A null message is ignored.
        if (message == null)
            return;

        String lcm = message.toLowerCase();
        // Multi-login errors are shown as a fatal registration error whatever the connection
        // state.
        if (lcm.contains("multi-login")) {
            RegistrationFragment.setGeneralError(true, message);
            return;
        }

        // Network and service errors are handled only while not connected; once connected they
        // fall through to the registration check and show nothing.
        if (mConnectedState != 1){
            if (lcm.contains("Server not reachable".toLowerCase()) || lcm.contains("network disconnected")){
                if (RegistrationFragment.isActive()){
                    // Before the first connect the registration spinner stops with the message;
                    // after a disconnect only the message is set.
                    if (mConnectedState == -1){
                        RegistrationFragment.getThis().setProgress(false, message);
                    } else {
                        RegistrationFragment.getThis().setMsg(message);
                    }
                }
                return;
            }

            // The exact text resets the flag to 0 and is shown; a longer text containing it sets
            // the flag to 1 silently.
            if (message.contains("Service Temporarily Unavailable")){
                if (message.equals("Service Temporarily Unavailable")){
                    MainActivity.mServiceUnavailable = 0;
                    MainActivity.getThis().updateConnectionIndicator(message, false);
                    ToastMgr.add(message);
                } else {
                    MainActivity.mServiceUnavailable = 1;
                }
                return;
            }
        }

        // Registration failures are counted: -1 becomes 1, then each further failure adds one.
        if (message.equals("Registration is not successful")){
            if (MainActivity.mRegisterFailure == -1)
                MainActivity.mRegisterFailure = 1;
            else
                MainActivity.mRegisterFailure++;

            MainActivity.getThis().updateConnectionIndicator(message, false);
            ToastMgr.add(message);
        }
    }

    @Override
    public void onMessageUsers(String conference, String owner, List<String> users) {

    }

    @Override
    public void onConferenceSharingNotify(String convId, String sharer, String status) {
        // Who shares a screen in the conference, "on" or "off": the call view offers to view it.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, null);
        if (callObj != null) {
            callObj.scrnSharerNumber = sharer;
            callObj.scrnSharerStatus = status;
        }
    }

    @Override
    public void onReconnect(String state, String sessionId, boolean videoCall) {
        // Reconnect events for unknown calls are ignored.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
        if (callObj == null)
            return;

        // A null state means reconnection is over. Any other value disables quality, blocks login
        // actions and cancels the pending post-login run.
        if (state != null) {
            callObj.tryingToReconnecting = state.equals("tryingtoreconnect");
            callObj.reconnecting = state.equals("connecting");

            callObj.audioQty = "disabled";
            callObj.videoQty = "disabled";
            AppConfig.mBlockLoginAction = true;
            mHandler.removeCallbacks(mDelayActionOnLogin);

            if (state.equals("failed")) {
                ToastMgr.add(Lang.getText("", "Unable to reconnect"));
            }
        } else {
            callObj.reconnecting = false;
        }

        // The call screen refreshes only when it shows this session.
        CallViewFragment fragment = CallViewFragment.getThis();
        if (fragment != null) {
            if (fragment.isActiveView()) {
                if (sessionId.equals(CallViewFragment.getSessionId())){
                    fragment.updateReconnectInfo();
                }
            }
        }
    }

    @Override
    public void onContactClientInfo(boolean success, String phoneNumber, List<MocaSettings.ClientInfo> clients) {

    }

    @Override
    public void onDebugInfo(MocaSettings.DebugInfo debugInfo) {

    }

    @Override
    public void onDeviceToken(boolean success, String action){

    }

    @Override
    public void onMyStatusPrivacy(boolean success, MocaSettings.MOCA_PRIVACY_TYPE eventType, List<String> users) {

    }

    @Override
    public void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String gid, String conference, String imId, String comment) {

    }

    @Override
    public void onReceivedSubscription(String status, MocaSettings.MOCA_SUBSCRIBE subscribe) {

    }

    @Override
    public void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeeting) {
        // Meeting times arrive in GMT and are converted to local time before storing.
        AppCommon.MeetingInfo mi = new AppCommon.MeetingInfo(scheduleMeeting);
        mi.startTime = AppUtils.convertGMTMillisToLocalMillis(mi.startTime);
        mi.endTime = AppUtils.convertGMTMillisToLocalMillis(mi.endTime);

        // The user's own meetings are never pending. Meetings from others also refresh the meeting
        // list or show the scheduled meetings while the activity exists.
        if (MainActivity.getThis() != null) {
            if (MainActivity.isSelf(mi.host)) {
                mi.isPending = false;
            }
            AppDataManager.getInstance().addMeeting(mi);
            MainActivity.getThis().dismissConferenceDialog();

            if (!MainActivity.isSelf(mi.host)) {
                if (CreateMeetingFragment.isActive()) {
                    CreateMeetingFragment.getThis().updateMeetingsList(true);
                } else {
                    AppDataManager.getInstance().showScheduledMeetings(true, null);
                }
            }
        } else {
            // Without an activity the meeting is only stored.
            if (MainActivity.isSelf(mi.host)) {
                mi.isPending = false;
            }

            AppDataManager.getInstance().addMeeting(mi);
        }
    }

    @Override
    public void onReceivedHostNotify(String conferenceID, String notifyTo) {
        // Notices for unknown meetings are ignored.
        AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(conferenceID);
        if (meetingInfo == null)
            return;

        // Only a meeting hosted by the user records who was notified, each number once.
        if (MainActivity.isSelf(meetingInfo.host) && !meetingInfo.notifyParties.contains(notifyTo)) {
            meetingInfo.notifyParties.add(notifyTo);
        }
    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean success, String mobileNo, String gid, String imId, boolean isLiked) {

    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean success, String gid, String imId, List<String> likedUsers, List<String> dislikedUsers) {

    }

    @Override
    public void onReceivedPresentationShare(String contactNo, String gid, String fileId, int slideNo, int slideCount, byte[] slideContent) {

    }

    @Override
    public void onPresentationMoveToSlide(String mobileNo, String gid, String fileId, int slide) {
        // Slide changes apply only to document shares, and a move to the current slide is ignored.
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(mobileNo, gid, fileId);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            if (cm.docShareControl.slide == slide)
                return;

            cm.docShareControl.slide = slide;
            if (DocShareFragment.isActive(fileId))
                DocShareFragment.getThis().updateView("movetoslide");
        }
    }

    @Override
    public void onPresentationGrantControl(String mobileNo, String gid, String fileId, String fromMobile, String operation) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(mobileNo, gid, fileId);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            // An accepted request makes the user presenter and tells everyone; a request from
            // another user is queued once per number.
            switch (operation) {
                case "accept":
                    ToastMgr.add(Lang.getText("W191", "Your presentation request is accepted"));
                    cm.docShareControl.setPresenter(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().notifyPresenterToAll(fileId, cm.docShareControl.getPresenter());
                    break;

                case "reject":
                    ToastMgr.add(Lang.getText("W192", "Your presentation request is not accepted"));
                    break;

                case "request":
                    if (!cm.docShareControl.pendingGrantRequest.contains(fromMobile))
                        cm.docShareControl.pendingGrantRequest.add(fromMobile);

                    break;
            }

            if (DocShareFragment.isActive(fileId))
                DocShareFragment.getThis().updateView("grantcontrol");
        }
    }

    @Override
    public void onPresentationRevokeControl(String mobileNo, String gid, String fileId, String fromMobile, String operation) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(mobileNo, gid, fileId);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            // An accepted revoke makes the user presenter again; a revoke request is accepted at
            // once.
            switch (operation) {
                case "accept":
                    cm.docShareControl.setPresenter(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().notifyPresenterToAll(fileId, cm.docShareControl.getPresenter());
                    break;

                case "reject":
                    ToastMgr.add(Lang.getText("W192", "Your presentation request is not accepted"));
                    break;

                case "request":
                    Moca.instance().acceptRevokeControl(fileId, fromMobile);
                    break;
            }

            if (DocShareFragment.isActive(fileId))
                DocShareFragment.getThis().updateView("revokecontrol");
        }
    }

    @Override
    public void onPresenterNotify(String mobileNo, String gid, String fileId, String presenter) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(mobileNo, gid, fileId);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            // The presenter is stored only on document share messages.
            cm.docShareControl.setPresenter(presenter);
            if (DocShareFragment.isActive(fileId))
                DocShareFragment.getThis().updateView("presenternotify");
        }
    }

    @Override
    public void onPresentationStatus(String mobileNo, String gid, String fileId, String fromMobile, String event) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(mobileNo, gid, fileId);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            // A new participant is added once. The sharer names itself presenter when no presenter
            // is set yet.
            if (event.equals("join")) {
                if (!cm.docShareControl.participants.contains(fromMobile)) {
                    cm.docShareControl.participants.add(fromMobile);

                    if (cm.isSelf && TextUtils.isEmpty(cm.docShareControl.getPresenter())) {
                        Moca.instance().notifyPresenterToAll(fileId, MainActivity.mLoginInfo.mobileNo);
                    }
                }
            } else if (event.equals("endall") || event.equals("left")) {
                cm.docShareControl.participants.remove(fromMobile);
                // Only "endall" contains "all". "left" ends the share only for fromMobile.
                cm.docShareControl.setEnd(fromMobile, event.contains("all"));

                // A share that has ended is deleted at the SDK, and its slide images and document
                // folder are removed.
                if (cm.docShareControl.isEnded()) {
                    Moca.instance().deleteMessageByImId(cm.id);
                    MainActivity.getThis().closeOptionsMenu();
                    // Example: message id "m1" with 3 slides deletes "m1slide1.png" to
                    // "m1slide3.png" in both the DocShare and temp folders.
                    for (int i = 1; i <= cm.ft.slideCount; i++) {
                        String fileName =  cm.id + "slide" + i + ".png";
                        FileUtils.deleteFile(FileUtils.getAppDir() + "DocShare/" + fileName);
                        FileUtils.deleteFile(FileUtils.getTempDir() + cm.id + "slide" + i + ".png");
                    }
                    FileUtils.deleteDir(cm.ft.path);

                    if (DocShareFragment.isActive(fileId))
                        ToastMgr.add(Lang.getText("W193", "Document share end"));
                }
            }

            // An open share view closes when the share has ended, and refreshes otherwise.
            if (DocShareFragment.isActive(fileId)) {
                if (cm.docShareControl.isEnded()) {
                    MainActivity.getThis().onBackPressed();
                } else {
                    DocShareFragment.getThis().updateView("status");
                }
            }
        }
    }

    @Override
    public void onConferenceSpotlight(boolean success, String conferenceID, String mobileNo) {
        // Spotlight events apply only to an active call found by the conference id.
        AppCommon.CallObj co = AppDataManager.getInstance().getCallObj(conferenceID, conferenceID);
        if (co == null || !co.isActive())
            return;

        // A missing or self number falls back to the number that requested the spotlight.
        if (mobileNo == null || MainActivity.isSelf(mobileNo)){
            mobileNo = co.spotlightReqNumber;
        }

        // Success stores the number and a display name: "You" for the user, the contact's name
        // otherwise, and an empty name when no number is left.
        if (success) {
            co.spotlightNumber = mobileNo;
            if (TextUtils.isEmpty(mobileNo)) {
                co.spotlightDisp = "";
            } else {
                co.spotlightDisp = MainActivity.isSelf(mobileNo) ? Lang.getText("V394", "You") : MocaBridge.getContactDisplayName(mobileNo);
            }

            if (CallViewFragment.isActive(conferenceID)) {
                ToastMgr.add(Lang.getText("W92", "Spotlight %s", co.spotlightDisp), AppCommon.FragmentType.CallView.ordinal());
                CallViewFragment.getThis().updateSpotlight();
            }
        } else {
            // Failure toasts with the call view's fragment ordinal as the second argument.
            ToastMgr.add(Lang.getText("", "Unable to set spotlight"), AppCommon.FragmentType.CallView.ordinal());
        }
    }

    @Override
    public void onHttpProgress(String arg, String id, long cur, long total, long remaining, boolean os){

    }
}
