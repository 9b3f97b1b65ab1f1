/*
 * Implements the Moca API by turning each call into a native engine call, an XML request through
 * MocaRequestBuilder, an HTTP request through MocaHttpManager, or a read or write of the SQLCipher
 * tables. The constructor records the app data and loads the native library. initialize unlocks
 * the engine, then initializeUnlocked opens the database keyed from the device id, wires
 * MocaImplCB and MocaHttpResponseParser, and activates the engine. Many actions require
 * mUserAccount.isActive(), which onLoggedIn sets. Message and file sends store their rows first,
 * so a failed request can mark them UiFailed. Answers arrive asynchronously through MocaImplCB,
 * and the Runnables posted here run on the main Looper through mHandler.
 */
package com.brivera.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The engine behind Moca. It joins the native engine (BriveRaInterface), the callback object
 * (MocaImplCB), the HTTP side (MocaHttpManager with MocaHttpResponseParser) and the local
 * database (DB_*). Requests go out as the XML MocaRequestBuilder builds or through the natives;
 * answers come back through MocaImplCB to the listener given to initialize.
 *
 * Built by Moca.create on the main thread: mHandler and the Handler inside MocaImplCB both run
 * on the main Looper, so every listener call arrives on the UI thread.
 */
final class MocaImpl extends Moca {
    private static final String TAG = "MocaImpl";

    // Statics shared with the other engine classes
    protected static Activity mContext;
    /**
     * Created in the constructor on the main Looper and replaced by each new MocaImpl. Every post
     * and postDelayed in this class, including the static showToast, goes through it.
     */
    protected static Handler mHandler;
    /**
     * The application label. DB_Database names its file after it when it is first loaded, so it
     * is set in the constructor, before the database exists.
     */
    protected static String mAppName = "";
    /**
     * Set in initializeUnlocked by comparing the version code stored under KEY_APP_VERSION with
     * mPlayStoreCode. It is true on a first run, when the stored default is -1, unless the version
     * code could not be read and is also -1.
     */
    protected static boolean mIsVersionChanged = false;
    /**
     * -1 until the constructor reads the package's versionCode; setClientVersion can replace it
     * and the name later.
     */
    protected static int mPlayStoreCode = -1;
    protected static String mPlayStoreName = "";
    /**
     * Not assigned in this class. cancelRegister falls back to it plus "/rest/" when the account
     * has no REST base address.
     */
    protected static String mServerDomain = "";
    protected static boolean mEnableSecureRest2 = false;
    protected static final boolean BYPASS_READ_FILE_CHECKER = false;
    /**
     * A single account object for the process, final so other engine classes can keep a reference.
     * setUserAccount resets and refills it in place instead of replacing it.
     */
    protected static final MocaCommon.MOCA_USER_ACCOUNT mUserAccount = new MocaCommon.MOCA_USER_ACCOUNT();
    /**
     * Its isConnected flag gates register, switchUser and the reactivation in setActivate.
     * finalize and setActivate clear it here.
     */
    protected static final MOCA_ENGINE mMocaEngine = new MOCA_ENGINE();
    /**
     * Goes IDLING → INITED → CONNECTION_REQUESTED during initializeUnlocked. deactivate,
     * deleteAccount and cancelAccount move it later, and finalize returns it to IDLING.
     */
    protected static MOCA_STATE mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
    protected static BriveRaInterface mBriveRaInterface;
    /**
     * Neither this nor mBriveRaInterface is cleared by finalize, so a later initialize takes the
     * restart path in initializeUnlocked.
     */
    protected static MocaImplCB mMocaJavaCB;

    // Members MocaImplCB and MocaHttpResponseParser use
    protected OnMocaListener mUiListener;
    /**
     * Numbers being invited (number -> {name, email}), until the user check tells whether each is
     * already a user.
     */
    protected final HashMap<String, String[]> mInviteContacts = new HashMap<>();
    /**
     * Null until initializeUnlocked creates it. isSpeakerphoneOn and setSpeakerphoneOn test for
     * that.
     */
    protected MocaAudioDeviceControl mAudioDeviceControl;
    /**
     * When true, a file sent with a caption stores the caption as its message text. Otherwise the
     * file name is stored, as sendFile decides.
     */
    protected boolean mIsFtWithMsg = true;

    /**
     * Preference keys. Changing one loses whatever earlier runs stored under the old key.
     */
    private static final String KEY_LAST_USER = "lstlgnusr";
    private static final String KEY_DEACTIVATED = "usrdeact";
    private static final String KEY_UDID = "mocaudid";
    private static final String KEY_APP_VERSION = "appvercode";
    /**
     * 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private static final long AUTH_TIMEOUT = 15 * 60 * 1000L;
    /**
     * Numbers per check-user request in checkUsersByBatch. For example, 1200 numbers go as batches
     * of 500, 500 and 200.
     */
    private static final int CHECK_USER_BATCH = 500;

    private final String mAppId;
    private final String mCustomerId;
    private DB_Database mDatabase;
    private MocaHttpResponseParser mHttpParser;
    private MocaAudioPlayerImpl mAudioPlayer;
    private MocaAudioRecorderImpl mAudioRecorder;
    /**
     * Address book rows as MOCA_CONTACT, keyed by number; reloaded by getMocaContact(true, null).
     */
    private final HashMap<String, MOCA_CONTACT> mContacts = new HashMap<>();
    /**
     * Whiteboard sessions by session id. addWbSession adds them and endWb removes them; sendWbIM
     * fails for an id not found here.
     */
    private final HashMap<String, MocaSettings.MocaWbSession> mWbSessions = new HashMap<>();
    /**
     * File ids whose thumbnail download failed. They are kept for the life of this object, so
     * downloadThumbnail refuses them until a new MocaImpl replaces it.
     */
    private final List<String> mDownloadFailures = new ArrayList<>();
    /**
     * Push entries that arrived before any account was set. loadFcm hands them back to
     * handleFcmMessages.
     */
    private final List<MOCA_FCM_INFO> mPendingFcm = new ArrayList<>();
    /**
     * When on, the "recent" page and the posted message list come from the recent-messages table.
     * When off, they are built from every stored message.
     */
    private boolean mRecentImTableOn = true;
    private boolean mEchoCancelerOn = true;
    /**
     * Lower-cased by setConnectionType and sent with low-bandwidth notices.
     */
    private String mConnectionType = "";
    /**
     * The last quality chosen with setVideoQuality. setLowBandwidthCall returns to it when the
     * link is no longer slow.
     */
    private String mVideoQuality = "";
    /**
     * Start time of the current authorization wait, reported again when mAuthTimeout fires.
     */
    private long mAuthTimerStartAt = -1;

    MocaImpl(Activity activity, String appId, String customerId, boolean wasCrashed) {
        // The statics are set first because other engine classes read mContext, mHandler and
        // mAppName.
        mContext = activity;
        mAppId = appId;
        mCustomerId = customerId;
        mHandler = new Handler(Looper.getMainLooper());
        mAppName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // A failed lookup leaves the code at -1 and the name empty; initializeUnlocked then
        // compares and stores these values.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            mPlayStoreCode = info.versionCode;
            mPlayStoreName = info.versionName;
        } catch (Exception ignored) {
        }
        try {
            System.loadLibrary("brivera");
        } catch (UnsatisfiedLinkError ignored) {
            // Without the library every native call fails; initialize then reports not unlocked.
        }
        // Created whether or not the library loaded. Its native calls then fail, which initialize
        // catches as UnsatisfiedLinkError.
        mBriveRaInterface = new BriveRaInterface();
        // wasCrashed comes from the caller and goes to the logger together with the cache
        // directory.
        Dlog.init(false, wasCrashed, activity.getCacheDir().getAbsolutePath());
    }

    // region Start-up

    @Override
    public MOCA_STATUS_CODE initialize(OnMocaListener mocaListener) {
        boolean unlocked;
        try {
            // The unlock payload is an <r> holding three <c> items: app id, customer id and
            // package name, in that order.
            unlocked = mBriveRaInterface.UnlockSDK("<r><c>" + mAppId + "</c><c>" + mCustomerId + "</c><c>" + mContext.getPackageName() + "</c></r>");
        } catch (UnsatisfiedLinkError e) {
            // A failed System.loadLibrary in the constructor only shows up as UnsatisfiedLinkError
            // when the first native method runs, so it is caught here.
            unlocked = false;
        }
        if (!unlocked) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_UNLOCKED;
        }
        return initializeUnlocked(mocaListener);
    }

    /**
     * Everything initialize does once the SDK is unlocked. A second call reports the state again
     * to the listener it is given, which takes over the events.
     */
    MOCA_STATUS_CODE initializeUnlocked(OnMocaListener mocaListener) {
        // A null listener is refused before anything changes, so a failed call keeps the previous
        // state.
        if (mocaListener == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_CONFIG;
        }
        // mMocaJavaCB is set only after the database has opened and finalize never clears it, so
        // its presence tells a restart from a first start.
        if (mMocaJavaCB != null) {
            // Started again (after finalize): the HTTP thread and the connection come back.
            mUiListener = mocaListener;
            mMocaJavaCB.setUiListener(mocaListener);
            // Restarts the HTTP thread that finalize stopped and gives it the same response parser
            // as before.
            MocaHttpManager.startThread();
            MocaHttpManager.getInstance().setListener(mHttpParser);
            if (mMocaEngine.isConnected) {
                // Still connected: the new listener hears the connection as the first one did. The
                // last account is not offered again; the app may have logged out to add another.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUiListener.onSDKConnected(true, getRegisteredUsers());
                    }
                });
            } else {
                // When not connected, the listener gets onInitialized with the last account, as on
                // a first start. That account is not opened again here.
                postInitialized(getLastLoggedInAccount());
            }
            // Network monitoring, which finalize turned off, resumes. setActivate(true, true) then
            // activates the engine unless it still counts as connected.
            mBriveRaInterface.MonitorNetwork(true);
            setActivate(true, true);
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        // Replaced on every initialize. The posted Runnables read this field when they run, so
        // events queued before a second initialize reach the new listener.
        mUiListener = mocaListener;

        // Falls back to the current time when the package info cannot be read. The value goes to
        // the preferences and to the database hook.
        long installTime = System.currentTimeMillis();
        try {
            installTime = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime;
        } catch (Exception ignored) {
        }
        MocaSharedPref.init(mContext, installTime, -1);
        // Read before the write below, which stores this version for the next start to compare
        // against.
        mIsVersionChanged = MocaSharedPref.getInt(false, KEY_APP_VERSION, -1) != mPlayStoreCode;
        MocaSharedPref.putInt(KEY_APP_VERSION, mPlayStoreCode);
        DB_Util.init();
        MocaAppDeviceInfo.init();
        // The app folder is the files directory plus the lower-cased label; a label "MyApp" gives
        // a folder named "myapp" under files.
        MocaFileUtil.setAppDir(mAppName, mContext.getFilesDir().getAbsolutePath() + "/" + mAppName.toLowerCase());

        mAudioDeviceControl = new MocaAudioDeviceControl(mContext);
        mAudioPlayer = new MocaAudioPlayerImpl();
        mAudioRecorder = new MocaAudioRecorderImpl(mContext, mAudioPlayer);
        MocaVideoBridge.setContext(mContext);
        MocaVideoBridge.setHandler(mHandler);

        // The key depends on the udid passed, which getUdid keeps in the preferences, so later
        // starts pass the same udid when opening the stored database.
        String dbKey = mBriveRaInterface.GenerateKeyForDB(mAppId, getUdid());
        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(mContext);
        mDatabase = new DB_Database();
        // A failed open returns before the callback object exists, so the next initialize is again
        // treated as a first start.
        if (!mDatabase.init(mContext, dbKey, DB_Util.prepareHook(mContext, installTime, dbKey))) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        mDatabase.initTables();

        // Built here, on the main thread, so its Handler runs on the main Looper.
        mMocaJavaCB = new MocaImplCB(this, mUiListener);

        // The parser needs the callback object, so it is created after it. MocaHttpManager gets it
        // as listener once the thread is started.
        mHttpParser = new MocaHttpResponseParser(this, mMocaJavaCB, mBriveRaInterface);
        MocaHttpManager.startThread();
        MocaHttpManager.getInstance().setListener(mHttpParser);

        // The engine is set up in this order: Init, the callback objects, the working folders, the
        // client version. Activate comes last, after onInitialized has been posted.
        mBriveRaInterface.Init(mContext);
        mBriveRaInterface.SetInterfaceObjects(mMocaJavaCB, MocaVideoBridge.getVideoCB(), mAudioRecorder);
        mBriveRaInterface.SetWorkingDir(MocaFileUtil.getTempDir(), MocaFileUtil.getCacheDir());
        mBriveRaInterface.setClientVersion(mPlayStoreCode, mPlayStoreName);
        mMocaState = MOCA_STATE.MOCA_STATE_INITED;

        // The last account is opened at once, so its stored data can be shown before it logs in.
        DB_Common.AccountValue last = getLastLoggedInAccount();
        // Opening the account here sets the tables' login number, so stored messages and contacts
        // are readable before the login answer arrives.
        if (last != null) {
            setUserAccount(last);
        }
        // Posted rather than called, so onInitialized reaches the listener after this method has
        // returned OK.
        postInitialized(last);

        mBriveRaInterface.MonitorNetwork(true);
        // The state changes before Activate is called.
        mMocaState = MOCA_STATE.MOCA_STATE_CONNECTION_REQUESTED;
        mBriveRaInterface.Activate();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    private void postInitialized(final DB_Common.AccountValue last) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // last was captured when posting. A null account gives onInitialized a null user.
                mUiListener.onInitialized(MOCA_STATUS_CODE.MOCA_STATUS_OK, last != null ? new MOCA_LOGIN_USER(last) : null);
            }
        });
    }

    /**
     * This device's id: kept in the preferences once made, from the Android id when there is one.
     */
    private String getUdid() {
        String udid = MocaSharedPref.getString(KEY_UDID, "");
        if (TextUtils.isEmpty(udid)) {
            udid = MocaUtil.getSecureAndroidId(mContext);
            if (TextUtils.isEmpty(udid)) {
                // The dashes of the generated GUID are removed before it is stored.
                udid = MocaUtil.GUID().replace("-", "");
            }
            // Stored before returning, so later starts and later accounts receive the same udid.
            MocaSharedPref.putString(KEY_UDID, udid);
        }
        return udid;
    }

    @Override
    public MOCA_STATUS_CODE finalize(String filePath) {
        // Refused before the first full start, when nothing has been started.
        if (mMocaJavaCB == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Drops every pending post on mHandler, including queued listener events, the
        // authorization timeout and the contact sync timer.
        mHandler.removeCallbacksAndMessages(null);
        MocaFtHandler.stop();
        MocaHttpManager.stopThread();
        MocaFifoHandler.clearAll();
        mBriveRaInterface.MonitorNetwork(false);
        mBriveRaInterface.Finalize();
        // Only runtime state is reset. The database, mUserAccount's fields and mMocaJavaCB stay,
        // which lets initializeUnlocked restart without reopening them.
        mUserAccount.setActive(false);
        mMocaEngine.isConnected = false;
        mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATE getMocaState() {
        return mMocaState;
    }

    @Override
    public MOCA_STATUS_CODE setBackgroundMode(boolean enabled) {
        // Sends 1 or 0 under the name "backgroundmode" to the native engine and maps its boolean
        // answer to OK or OPERATION_FAILED.
        return mBriveRaInterface.PostToJniMsg(enabled ? 1 : 0, "backgroundmode") ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public void setGatewayType(String gatewayType) {
        mBriveRaInterface.setGateway(gatewayType);
    }

    @Override
    public void setRest2(boolean rest2) {
        // Only stores the choice in the shared static.
        mEnableSecureRest2 = rest2;
    }

    @Override
    public void setClientVersion(int appVersion, String str) {
        // Overrides the package values read in the constructor, both for later comparisons and for
        // the native engine.
        mPlayStoreCode = appVersion;
        mPlayStoreName = str;
        mBriveRaInterface.setClientVersion(appVersion, str);
    }

    @Override
    public void updatePermissions() {
        // Only the contacts permission matters here. With it granted, the next address-book read
        // is set to run as a forced update.
        if (MocaResourcePermission.has(MocaResourcePermission.ResourceType.READ_CONTACTS)) {
            MocaUtilDeviceContacts.setForceUpdate();
        }
    }

    @Override
    public void updateContext(Activity context) {
        // Only the video side gets the new Activity; mContext keeps the one the constructor
        // received.
        MocaVideoBridge.setContext(context);
    }

    @Override
    public void updateBroadcastReceiver(Intent intent) {
    }

    @Override
    public String getDatabaseVersion() {
        return DB_Util.getSqlCipherVer(mContext, null);
    }

    @Override
    public long getDatabaseSize() {
        return DB_Database.getLength();
    }

    @Override
    public String getVersion(boolean appVersion) {
        return appVersion ? mPlayStoreName : null;
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    // endregion

    // region Registration and account

    @Override
    public MOCA_STATUS_CODE register(String countryCode, String phoneNo, String displayName, String email, String deviceName) {
        // Every caller passes the display name third, the e-mail fourth and the device name last.
        if (mDatabase == null) {
            // Registration needs the database that initializeUnlocked opens and a connected
            // engine.
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        if (!mMocaEngine.isConnected) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // A leading "+" is removed, so "+44" becomes "44". A null code becomes "" and fails the
        // check below.
        countryCode = MocaUtil.getNotNull(countryCode).replace("+", "");
        if (TextUtils.isEmpty(countryCode) || !MocaUtil.isValidPhoneNumber(phoneNo)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }

        // An existing row for this code and number gets the new names instead of a duplicate. It
        // is read back, so value holds every stored field.
        DB_Common.AccountValue value = DB_AccountTable.getInstance().get(countryCode, phoneNo);
        if (value == null) {
            value = new DB_Common.AccountValue();
            value.ccode = countryCode;
            value.mobileNo = phoneNo;
            value.udid = getUdid();
            value.displayName = MocaUtil.getNotNull(displayName);
            value.email = MocaUtil.getNotNull(email);
            value.deviceName = MocaUtil.getNotNull(deviceName);
            DB_AccountTable.getInstance().insert(value);
        } else {
            ContentValues values = new ContentValues();
            values.put(DB_AccountTable.Column.DisplayName.name(), MocaUtil.getNotNull(displayName));
            values.put(DB_AccountTable.Column.Email.name(), MocaUtil.getNotNull(email));
            values.put(DB_AccountTable.Column.DeviceName.name(), MocaUtil.getNotNull(deviceName));
            DB_AccountTable.getInstance().update(values, countryCode, phoneNo);
            value = DB_AccountTable.getInstance().get(countryCode, phoneNo);
        }

        // The account goes inactive before switching, so requests that need an active account are
        // refused until login completes.
        mUserAccount.setActive(false);
        setUserAccount(value);
        // Saved as "code|number" so the next start can reopen this account.
        saveLastLoggedInUser();
        // Registering clears a deactivation recorded by deactivate().
        MocaSharedPref.putBoolean(KEY_DEACTIVATED, false);
        mUserAccount.setSelfStatus("register", MocaCommon.SelfUserStatus.Registering);
        return MocaRequestBuilder.postRegister();
    }

    @Override
    public MOCA_STATUS_CODE authorize(String authorizationCode) {
        // Needs an account set by register or switchUser. An empty code is refused without sending
        // anything.
        if (TextUtils.isEmpty(mUserAccount.mobile) || TextUtils.isEmpty(authorizationCode)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return MocaRequestBuilder.postAuthorize(authorizationCode);
    }

    @Override
    public MOCA_STATUS_CODE resendAuthCode() {
        if (TextUtils.isEmpty(mUserAccount.mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return MocaRequestBuilder.postResendVerificationCode();
    }

    /**
     * Asks the server's REST side to drop the registration of an account not logged in yet; the
     * answer comes back through cancelAccount.
     */
    @Override
    public MOCA_STATUS_CODE cancelRegister() {
        if (mMocaJavaCB == null || TextUtils.isEmpty(mUserAccount.mobile) || mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Uses the account's REST base when the server gave one, otherwise mServerDomain plus
        // "/rest/". CancelRegister.php is appended to either base.
        String base = !TextUtils.isEmpty(mUserAccount.baseRestUrl) ? mUserAccount.baseRestUrl : mServerDomain + "/rest/";
        MocaUrlInfo info = MocaHttpBuilder.get(MocaHttpRequestType.CANCEL_REGISTER, base + "CancelRegister.php");
        // OK only means the request was queued; the result arrives later in cancelAccount.
        return MocaHttpManager.getInstance().add(info) ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public MOCA_STATUS_CODE changeNumber(String countryCode, String newNumber) {
        // Every caller passes the country code first and the new number second.
        if (!mUserAccount.isActive()) {
            // Only an active account can change its number.
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!MocaUtil.isValidPhoneNumber(newNumber)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The new code and number stay on the account until changeAccount uses and clears them.
        mUserAccount.changeCCode = MocaUtil.getNotNull(countryCode).replace("+", "");
        mUserAccount.changeMobile = newNumber;
        return MocaRequestBuilder.postChangeNumber(mUserAccount.mobile, newNumber);
    }

    @Override
    public MOCA_STATUS_CODE authorizeNewNumber(String countryCode, String authorizationCode, String newNumber) {
        // Every caller passes the country code, the code sent to the new number, then that number.
        if (TextUtils.isEmpty(mUserAccount.changeMobile) && !TextUtils.isEmpty(newNumber)) {
            // Taken only when changeNumber stored no number, so this call cannot replace a number
            // already being changed.
            mUserAccount.changeCCode = MocaUtil.getNotNull(countryCode).replace("+", "");
            mUserAccount.changeMobile = newNumber;
        }
        if (TextUtils.isEmpty(mUserAccount.changeMobile)) {
            // Without a pending number there is nothing to authorize.
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return MocaRequestBuilder.postAuthorizeNewNumber(authorizationCode, authorizationCode, mUserAccount.changeMobile);
    }

    @Override
    public MOCA_STATUS_CODE deactivate() {
        if (mMocaJavaCB == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Recorded in the preferences before the engine stops. isUserDeactivated reads it, and
        // register and onLoggedIn clear it.
        MocaSharedPref.putBoolean(KEY_DEACTIVATED, true);
        setActivate(false, false);
        mMocaState = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Accounts of this device that got past authorization, newest first.
     */
    @Override
    public ArrayList<MOCA_LOGIN_USER> getRegisteredUsers() {
        ArrayList<MOCA_LOGIN_USER> users = new ArrayList<>();
        // An empty list before the account table exists.
        if (DB_AccountTable.getInstance() == null) {
            return users;
        }
        // Rows come in the order DB_AccountTable.get gives for the Time column.
        List<DB_Common.AccountValue> rows = DB_AccountTable.getInstance().get(DB_AccountTable.Column.Time);
        if (rows != null) {
            for (DB_Common.AccountValue value : rows) {
                // Accounts still waiting for authorization (NotRegistered) are left out.
                if (value.state != DB_Common.ContactState.NotRegistered) {
                    users.add(new MOCA_LOGIN_USER(value));
                }
            }
        }
        return users;
    }

    /**
     * 1 removes the account from all its devices, 2 from this one (as the callers pass it).
     */
    @Override
    public MOCA_STATUS_CODE unregister(int deleteContact) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Set before the request goes, and it stays set even when the native call fails.
        mUserAccount.isReqUnregister = true;
        // deleteContact goes to the engine as its decimal text, "1" or "2".
        return mBriveRaInterface.UnRegisterAccount(mUserAccount.ccmobile(), String.valueOf(deleteContact))
                ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Logs in another account registered on this device; every caller passes its country code
     * and its number without that code.
     */
    @Override
    public MOCA_STATUS_CODE switchUser(String countryCode, String mobile) {
        DB_Common.AccountValue value = DB_AccountTable.getInstance() != null ? DB_AccountTable.getInstance().get(countryCode, mobile) : null;
        // Fails without any change when the account is unknown or the engine is not connected.
        if (value == null || !mMocaEngine.isConnected) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Order matters: the old account goes inactive, the new one is opened and saved as the
        // last user, then login is sent with its values.
        mUserAccount.setActive(false);
        setUserAccount(value);
        saveLastLoggedInUser();
        doLogin();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * The token is kept with a "DTADD||" mark until the server confirms it (MocaImplCB drops the
     * mark); while logged out it goes out at the next login.
     */
    @Override
    public MOCA_STATUS_CODE setDeviceToken(String deviceToken) {
        // Needs an account set up and a non-empty token before anything is stored.
        if (DB_AccountTable.getInstance() == null || TextUtils.isEmpty(mUserAccount.mobile) || TextUtils.isEmpty(deviceToken)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // A token "abc" is stored as "DTADD||abc". onLoggedIn strips the mark before it sends a
        // token that still has it.
        DB_AccountTable.getInstance().updateDeviceToken(mUserAccount, "DTADD||" + deviceToken);
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        return MocaRequestBuilder.postDeviceToken(deviceToken);
    }

    @Override
    public MOCA_STATUS_CODE deleteDeviceToken() {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Sends the same request with null in place of the token; the stored token stays as it is.
        return MocaRequestBuilder.postDeviceToken(null);
    }

    @Override
    public MOCA_STATUS_CODE updateQR(String data) {
        if (!mUserAccount.isActive() || TextUtils.isEmpty(data)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Template 1112 carries the QR data after the account's token, udid and number.
        return postSelfRequest(1112, data);
    }

    @Override
    public MOCA_STATUS_CODE updateWebAccess(String email) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Template 1113, with "" for a null e-mail.
        return postSelfRequest(1113, MocaUtil.getNotNull(email));
    }

    /**
     * The account's own parameters for a REST address, as the HTTP requests carry them.
     */
    @Override
    public Map<String, String> getSecureParams(String secureParams) {
        // LinkedHashMap keeps insertion order, so iteration yields mobile, ccode, udid and then
        // authtoken.
        Map<String, String> params = new LinkedHashMap<>();
        if (TextUtils.isEmpty(mUserAccount.mobile)) {
            return params;
        }
        params.put("mobile", mUserAccount.mobile);
        params.put("ccode", mUserAccount.ccode);
        params.put("udid", mUserAccount.udid);
        // The auth token is added only once the HTTP side has one.
        if (!TextUtils.isEmpty(MocaHttpBuilder.getAuthToken())) {
            params.put("authtoken", MocaHttpBuilder.getAuthToken());
        }
        return params;
    }

    /**
     * Paid features need a premium purchase of this account that is owned and not expired
     * (a purchase recorded without an expiry date keeps both dates equal).
     */
    @Override
    public boolean isSubscribed(MocaSettings.MOCA_FEATURE mocaFeature) {
        // Recomputed on every call from the purchase rows, and mUserAccount.isPremium keeps the
        // result.
        mUserAccount.isPremium = false;
        if (DB_PurchaseTable.getInstance() == null || TextUtils.isEmpty(mUserAccount.mobile)) {
            return false;
        }
        List<DB_Common.PurchaseValue> rows = DB_PurchaseTable.getInstance().getAll();
        if (rows != null) {
            long now = System.currentTimeMillis();
            for (DB_Common.PurchaseValue value : rows) {
                boolean owned = value.status == MocaSettings.MOCA_PURCHASE_RESULT.OK
                        || value.status == MocaSettings.MOCA_PURCHASE_RESULT.ITEM_ALREADY_OWNED;
                // Purchase with activation 1000 and expiry 1000 counts at any time. Expiry 5000
                // counts while now is below 5000. A later row can set the flag but never clear it.
                if (value.isPremium && owned && (value.expiryDate <= value.activateDate || value.expiryDate > now)) {
                    mUserAccount.isPremium = true;
                }
            }
        }
        return mUserAccount.isPremium;
    }

    /**
     * Records a purchase of this account and tells the server; the answer comes back as
     * onReceivedSubscription.
     */
    @Override
    public MOCA_STATUS_CODE subscribe(MocaSettings.MOCA_SUBSCRIBE mocaSubscribe) {
        if (DB_PurchaseTable.getInstance() == null || TextUtils.isEmpty(mUserAccount.mobile)
                || mocaSubscribe == null || TextUtils.isEmpty(mocaSubscribe.transactionId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Stored under this account's ccmobile value. A false insert returns NO_CHANGE and sends
        // nothing.
        DB_Common.PurchaseValue value = new DB_Common.PurchaseValue(mocaSubscribe);
        value.mobileNo = mUserAccount.ccmobile();
        if (!DB_PurchaseTable.getInstance().insert(value)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
        }
        // Refreshes isPremium with the new row before the server is told.
        isSubscribed(MocaSettings.MOCA_FEATURE.All);
        // While logged out the purchase is only stored.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OK;
        }
        // After the token, udid and number come the transaction id, feature type, validity as
        // text, status name and base64 remarks.
        return postSelfRequest(1114, mocaSubscribe.transactionId, mocaSubscribe.featureType,
                "" + mocaSubscribe.validity, mocaSubscribe.status.name(), MocaUtil.base64Encode(mocaSubscribe.remarks));
    }

    /**
     * Requests MocaRequestBuilder has no builder for (QR code 1112, web access 1113, subscription
     * 1114): the account's own token, udid and number, then the values, sent by template id.
     */
    private static MOCA_STATUS_CODE postSelfRequest(int templateId, String... values) {
        // Static, so it reads only statics: the request token from MocaRequestBuilder, the udid
        // and number from mUserAccount.
        StringBuilder sb = new StringBuilder("<r>");
        sb.append("<c>").append(MocaRequestBuilder.mCToken).append("</c>")
                .append("<c>").append(mUserAccount.udid).append("</c>")
                .append("<c>").append(mUserAccount.mobile).append("</c>");
        for (String value : values) {
            // Each value is HTML-escaped, so "<" becomes "&lt;" and cannot break the <c>
            // structure. A null value becomes "".
            sb.append("<c>").append(TextUtils.htmlEncode(MocaUtil.getNotNull(value))).append("</c>");
        }
        sb.append("</r>");
        return mBriveRaInterface.SendViaTemplate(templateId, sb.toString(), false)
                ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public void handleFcmMessages(Intent intent, final List<MOCA_FCM_INFO> fcmInfoList, boolean isOpenMsg) {
        // Ignored before the first full start, because mMocaJavaCB does not exist yet.
        if (fcmInfoList == null || mMocaJavaCB == null) {
            return;
        }
        // Pushes that arrive before an account is known wait for loadFcm.
        if (TextUtils.isEmpty(mUserAccount.mobile)) {
            // Queued until loadFcm replays them once an account is set.
            mPendingFcm.addAll(fcmInfoList);
            return;
        }
        for (MOCA_FCM_INFO info : fcmInfoList) {
            // Each payload becomes engine XML for this account. An empty result is skipped instead
            // of being posted.
            String xml = BriveRaInterface.PushNotificationData(mUserAccount.ccmobile(), info.payload);
            if (!TextUtils.isEmpty(xml)) {
                mMocaJavaCB.postFcm(xml, info);
            }
        }
    }

    protected void loadFcm(long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Copied and cleared before handling. An entry queued again by handleFcmMessages,
                // when there is still no account, lands in the emptied list and not in the one
                // being walked.
                List<MOCA_FCM_INFO> pending = new ArrayList<>(mPendingFcm);
                mPendingFcm.clear();
                handleFcmMessages(null, pending, false);
            }
        }, delay);
    }

    // endregion

    // region Account state (used by MocaImplCB and MocaHttpResponseParser)

    /**
     * Makes value the account in use and opens its tables.
     */
    private void setUserAccount(DB_Common.AccountValue value) {
        // reset comes first, so no field of the previous account survives among those not copied
        // below.
        mUserAccount.reset();
        mUserAccount.ccode = value.ccode;
        mUserAccount.mobile = value.mobileNo;
        // The udid is this device's own, not the value stored in the row.
        mUserAccount.udid = getUdid();
        mUserAccount.displayName = MocaUtil.getNotNull(value.displayName);
        mUserAccount.email = MocaUtil.getNotNull(value.email);
        mUserAccount.deviceName = MocaUtil.getNotNull(value.deviceName);
        mUserAccount.statusMsg = MocaUtil.getNotNull(value.statusMsg);
        mUserAccount.pictureUrl = value.pictureUrl;
        mUserAccount.isReadReceiptsOn = value.isReadReceiptsOn;
        // Any state but NotRegistered counts as Registered here; only onLoggedIn sets LoggedIn.
        mUserAccount.status = value.state == DB_Common.ContactState.NotRegistered ? MocaCommon.MOCA_USER_STATUS.NotRegister : MocaCommon.MOCA_USER_STATUS.Registered;
        mUserAccount.normalize();
        mUserAccount.setLastSyncContactsTime("init", value.lastSyncTime);
        // The tables switch their owner number here, so every read after this belongs to the new
        // account. The cached contacts are dropped for the same reason.
        mDatabase.setLoginMobileNo(mUserAccount);
        mContacts.clear();
        MocaUtilDeviceContacts.setCountryCode(value.ccode);
    }

    private void saveLastLoggedInUser() {
        // Code 44 and number 7000 are saved as "44|7000".
        MocaSharedPref.putString(KEY_LAST_USER, mUserAccount.ccode + "|" + mUserAccount.mobile);
    }

    private DB_Common.AccountValue getLastLoggedInAccount() {
        // split takes a regex, so the bar is escaped. Anything but exactly two parts returns null,
        // including the "" default, which splits into one.
        String[] last = MocaSharedPref.getString(KEY_LAST_USER, "").split("\\|");
        if (last.length != 2 || DB_AccountTable.getInstance() == null) {
            return null;
        }
        return DB_AccountTable.getInstance().get(last[0], last[1]);
    }

    protected void removeLastLoggedInUser() {
        MocaSharedPref.remove(KEY_LAST_USER);
    }

    protected boolean isUserDeactivated() {
        return MocaSharedPref.getBoolean(KEY_DEACTIVATED, false);
    }

    /**
     * On connect: logs in again the last account that had logged in before.
     */
    protected void loginWithLastUser() {
        DB_Common.AccountValue last = getLastLoggedInAccount();
        // Only an account whose row says LoggedIn is logged in again; one still registering waits
        // for the user.
        if (last == null || last.state != DB_Common.ContactState.LoggedIn) {
            return;
        }
        setUserAccount(last);
        doLogin();
    }

    protected void doLogin() {
        // Sets LoggingIn before the login request goes out.
        mUserAccount.setSelfStatus("dologin", MocaCommon.SelfUserStatus.LoggingIn);
        MocaRequestBuilder.postLogin();
    }

    protected void onLoggedIn(boolean loggedIn) {
        // false only clears the active flag; the stored state is left as it was.
        mUserAccount.setActive(loggedIn);
        if (!loggedIn) {
            return;
        }
        mUserAccount.status = MocaCommon.MOCA_USER_STATUS.LoggedIn;
        ContentValues values = new ContentValues();
        // The row's state becomes LoggedIn, which loginWithLastUser checks on the next connect.
        values.put(DB_AccountTable.Column.State.name(), DB_Common.ContactState.LoggedIn.ordinal());
        DB_AccountTable.getInstance().update(values, mUserAccount.ccode, mUserAccount.mobile);
        saveLastLoggedInUser();
        MocaSharedPref.putBoolean(KEY_DEACTIVATED, false);
        // Login ends the wait for the authorization code, so its timer stops.
        setAuthTimer(false, false);
        isSubscribed(MocaSettings.MOCA_FEATURE.All);

        // The listener hears of the login before presence and the device token go out.
        mUiListener.onUserLoggedIn(new MOCA_LOGIN_USER(mUserAccount));

        mUserAccount.autoPublishPresence = true;
        // Presence and status message are published from the account's values at each login, which
        // works because setActive(true) has already run.
        setProfileInfo(mUserAccount.presence, mUserAccount.statusMsg);
        String token = DB_AccountTable.getInstance().getDeviceToken(mUserAccount);
        // Only a token that still carries the mark goes out; a confirmed one is not sent again.
        if (!TextUtils.isEmpty(token) && token.startsWith("DTADD||")) {
            MocaRequestBuilder.postDeviceToken(token.replace("DTADD||", ""));
        }
    }

    /**
     * activate false stops the engine (certificate error, refused login); activate true with the
     * network down marks the account inactive until the network is back, when the engine is
     * activated again.
     */
    protected void setActivate(boolean activate, boolean isNetworkUp) {
        // Deactivation clears both flags and stops the engine.
        if (!activate) {
            mUserAccount.setActive(false);
            mMocaEngine.isConnected = false;
            mBriveRaInterface.Deactivate();
            return;
        }
        // Network down: both flags clear but the engine is left running.
        if (!isNetworkUp) {
            mUserAccount.setActive(false);
            mMocaEngine.isConnected = false;
            return;
        }
        // With the network up, setActivate(true, true) does nothing while connected and calls
        // Activate while not connected.
        if (!mMocaEngine.isConnected) {
            mBriveRaInterface.Activate();
        }
    }

    private final Runnable mAuthTimeout = new Runnable() {
        @Override
        public void run() {
            // Reports the end of the wait with its start time and full length.
            mUiListener.onAuthorizationTimer("stopped", mAuthTimerStartAt, AUTH_TIMEOUT);
        }
    };

    /**
     * Starts (or, with restart, starts again) the 15-minute wait for the authorization code. The
     * start time is kept per number, so a pending wait goes on after a restart.
     */
    protected void setAuthTimer(boolean start, boolean restart) {
        // Any pending timeout is removed first, so at most one is queued.
        mHandler.removeCallbacks(mAuthTimeout);
        if (!start) {
            return;
        }
        // The start time is stored per number, under "authtimer" followed by the account's
        // ccmobile value.
        String key = "authtimer" + mUserAccount.ccmobile();
        long now = System.currentTimeMillis();
        long startAt = MocaSharedPref.getLong(key, -1L);
        // A fresh start is taken when restart is asked, when none was stored, or when the stored
        // one is over 15 minutes old. A start stored 10 minutes ago is kept.
        if (restart || startAt <= 0 || now - startAt > AUTH_TIMEOUT) {
            startAt = now;
            MocaSharedPref.putLong(key, startAt);
            DB_AccountTable.getInstance().setAuthTimer(startAt);
        }
        mAuthTimerStartAt = startAt;
        mUiListener.onAuthorizationTimer("start", startAt, AUTH_TIMEOUT);
        // Delay = startAt + 900000 − now: 300000 ms when 10 minutes have passed, 900000 for a
        // fresh start.
        mHandler.postDelayed(mAuthTimeout, startAt + AUTH_TIMEOUT - now);
    }

    /**
     * After the new number is authorized: the stored account moves to it and logs in.
     */
    protected void changeAccount() {
        // Runs only while changeNumber's values are set. They are cleared below, so a second call
        // does nothing.
        if (TextUtils.isEmpty(mUserAccount.changeMobile)) {
            return;
        }
        // The tables move before mUserAccount changes. DB_ImTable.changeAccount, for one, finds
        // rows by the old login number.
        mDatabase.changeAccount(mUserAccount.changeCCode, mUserAccount.changeMobile);
        mUserAccount.ccode = mUserAccount.changeCCode;
        mUserAccount.mobile = mUserAccount.changeMobile;
        mUserAccount.changeCCode = "";
        mUserAccount.changeMobile = "";
        // The tables get the new number as their login after it is set on mUserAccount.
        mDatabase.setLoginMobileNo(mUserAccount);
        mContacts.clear();
        saveLastLoggedInUser();
        doLogin();
    }

    /**
     * The account was removed on the server: its rows go, the in-memory account stays for the
     * callback that follows.
     */
    protected void deleteAccount() {
        // Forgets the authorization start, so a new registration of this number waits the full
        // time.
        MocaSharedPref.putLong("authtimer" + mUserAccount.ccmobile(), -1L);
        mDatabase.deleteAccount();
        removeLastLoggedInUser();
        mContacts.clear();
        mMocaState = MOCA_STATE.MOCA_STATE_LOGGED_OUT;
    }

    /**
     * Answer to cancelRegister.
     */
    protected void cancelAccount(boolean success) {
        // The number is read before reset clears it, so the listener still receives it.
        String mobile = mUserAccount.ccmobile();
        if (success) {
            setAuthTimer(false, false);
            MocaSharedPref.putLong("authtimer" + mobile, -1L);
            DB_AccountTable.getInstance().delete(mUserAccount.ccode, mUserAccount.mobile);
            removeLastLoggedInUser();
            mUserAccount.reset();
            // With no account left, the state depends only on the engine link.
            mMocaState = mMocaEngine.isConnected ? MOCA_STATE.MOCA_STATE_CONNECTED : MOCA_STATE.MOCA_STATE_IDLING;
        }
        // Called for success and failure alike; a failed cancel keeps the account.
        mUiListener.onCancelRegistration(success, mobile);
    }

    /**
     * After the REST login: on success the account's priority and the server notice page are
     * asked for.
     */
    protected void onRestStatus(boolean ok, String message) {
        mUiListener.onRestStatus(ok, message);
        // The two requests go only when the REST login validated this account.
        if (ok && mUserAccount.isRestValidated) {
            MocaHttpManager.getInstance().add(MocaHttpBuilder.get(MocaHttpRequestType.PRIORITY_USER));
            MocaHttpManager.getInstance().add(MocaHttpBuilder.get(MocaHttpRequestType.SERVER_NOTIFY_PAGE));
        }
    }

    /**
     * After login: the contact list from the server (since the last sync), then the stored groups
     * and messages to the UI.
     */
    protected void doFullSync(boolean syncContacts, boolean syncConversations) {
        if (syncContacts) {
            long lastSync = mUserAccount.getLastSyncTime();
            // A last sync of 0 or less sends "". Otherwise the local time is converted to GMT and
            // formatted in the server's date format.
            String time = lastSync > 0 ? MocaUtil.SERVER_DATE_FORMAT.format(new java.util.Date(MocaUtil.convertLocalToGmt(lastSync))) : "";
            // The time the request went, recorded before posting.
            mUserAccount.lastSyncTimeSent = System.currentTimeMillis();
            mUserAccount.setSelfStatus("fullsync", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetUrl);
            MocaRequestBuilder.postGetAllContacts(time);
        }
        if (syncConversations) {
            // Groups and messages come from the stored tables. postMessagesToUi(0) posts without
            // delay.
            postGroupsToUi();
            postMessagesToUi(0L);
        }
    }

    private final Runnable mAutoSync = new Runnable() {
        @Override
        public void run() {
            // A timed sync passes false, so the address book is not forced to a full read.
            synchronizeContacts(false);
        }
    };

    protected void doAutoSyncContactsTime(long delay) {
        // Replacing the pending run means only the latest delay counts.
        mHandler.removeCallbacks(mAutoSync);
        mHandler.postDelayed(mAutoSync, delay);
    }

    // endregion

    // region Messages

    @Override
    public MOCA_STATUS_CODE sendIM(String text, String contactNo, String ttl, StringBuffer msgId) {
        // Every caller passes the text first, then the number, the auto-delete time and the id buffer.
        return sendText(false, contactNo, text, ttl, msgId);
    }

    /**
     * Same path as sendIM with the group flag set.
     */
    @Override
    public MOCA_STATUS_CODE sendGroupIM(String text, String groupId, String ttl, StringBuffer msgId) {
        // As sendIM, with the group id in place of the number.
        return sendText(true, groupId, text, ttl, msgId);
    }

    /**
     * The text is stored compressed, as the wire carries it, with status Sending; the server's
     * answer marks it Sent, a read receipt Read.
     */
    private MOCA_STATUS_CODE sendText(boolean isGroup, String to, String text, String ttl, StringBuffer msgId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(text)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        DB_Common.ImValue value = new DB_Common.ImValue();
        // The id is made here, so the stored row, the request and the caller's buffer share it.
        value.imId = MocaUtil.GUID();
        value.gid = isGroup ? to : "";
        // A group message keeps this account's own number in rmobileno; a direct message keeps the
        // contact's.
        value.rMobileNo = isGroup ? mUserAccount.ccmobile() : to;
        // convertChatMsg(true, …) gives the compressed text that is both stored and sent.
        value.message = MocaUtil.convertChatMsg(true, text);
        value.isCompressed = true;
        value.time = System.currentTimeMillis();
        value.status = MOCA_DIRECTION_STATUS.Sending;
        value.ttl = MocaUtil.getNotNull(ttl);
        // Stored before the request, so the message appears even when sending fails.
        DB_ImTable.getInstance().insert(false, value, false);
        // The buffer is appended to, so a caller must pass it empty to get just the id.
        msgId.append(value.imId);

        MOCA_STATUS_CODE status = isGroup
                ? MocaRequestBuilder.postGroupSendIm(to, mUserAccount.ccmobile(), value.imId, false, value.message, value.time)
                : MocaRequestBuilder.postSendIm(to, value.imId, "false", false, value.message, value.time);
        // Only a failure to queue the request marks UiFailed here; later delivery results come
        // through the callbacks.
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            setImStatus(value.imId, MOCA_DIRECTION_STATUS.UiFailed);
        }
        return status;
    }

    /**
     * Goes through DB_ImTable.update with the Status key, whose default case stores the ordinal as
     * text.
     */
    private void setImStatus(String imId, MOCA_DIRECTION_STATUS status) {
        ContentValues values = new ContentValues();
        values.put(DB_ImTable.Column.Status.name(), status.ordinal());
        DB_ImTable.getInstance().update(values, imId);
    }

    /**
     * editIM takes the text first, while editText takes the target first.
     */
    @Override
    public MOCA_STATUS_CODE editIM(String text, String contactNo, String imId) {
        // Every caller passes the new text, the number, then the id of the message edited.
        return editText(false, contactNo, text, imId);
    }

    @Override
    public MOCA_STATUS_CODE editGroupIM(String text, String groupId, String imId) {
        return editText(true, groupId, text, imId);
    }

    private MOCA_STATUS_CODE editText(boolean isGroup, String to, String text, String imId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Only a stored message sent from here, not a received one, can be edited.
        DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
        if (value == null || value.isReceived || TextUtils.isEmpty(text)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        String message = MocaUtil.convertChatMsg(true, text);
        ContentValues values = new ContentValues();
        // update base64-encodes Message. IsCompressed and IsEdited go in as Booleans, which update
        // stores as "1".
        values.put(DB_ImTable.Column.Message.name(), message);
        values.put(DB_ImTable.Column.IsCompressed.name(), true);
        values.put(DB_ImTable.Column.IsEdited.name(), true);
        // A long in milliseconds, which update formats as date text.
        values.put(DB_ImTable.Column.LastEditTime.name(), System.currentTimeMillis());
        // Back to Sending until the server answers the edit.
        values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sending.ordinal());
        DB_ImTable.getInstance().update(values, imId);
        // The group edit goes to the group id in the number's place.
        return MocaRequestBuilder.postEditIm(isGroup ? value.gid : to, imId, imId, message, false);
    }

    @Override
    public MOCA_STATUS_CODE resendIm(String imId, StringBuffer msgId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
        // Only outgoing text messages can be resent; files use resendFile.
        if (value == null || value.isReceived || value.type != MOCA_IM_TYPE.Text) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // An uncompressed stored text is compressed before sending; a compressed one goes as
        // stored.
        String message = value.isCompressed ? value.message : MocaUtil.convertChatMsg(true, value.message);
        setImStatus(imId, MOCA_DIRECTION_STATUS.Sending);
        // The buffer gets the old id because no new message is made.
        msgId.append(imId);
        MOCA_STATUS_CODE status = !TextUtils.isEmpty(value.gid)
                ? MocaRequestBuilder.postGroupSendIm(value.gid, mUserAccount.ccmobile(), imId, false, message, value.time)
                : MocaRequestBuilder.postSendIm(value.rMobileNo, imId, "false", false, message, value.time);
        // A request that cannot be queued marks the message UiFailed again.
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            setImStatus(imId, MOCA_DIRECTION_STATUS.UiFailed);
        }
        return status;
    }

    @Override
    public MOCA_STATUS_CODE recallIM(String groupId, String contactNo, String imId) {
        // Every caller passes the group id (empty for a direct chat), the number, then the id.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // A group recall is addressed to the group id, a direct one to the number.
        return MocaRequestBuilder.postRecallMsg(imId, TextUtils.isEmpty(groupId) ? contactNo : groupId);
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByImId(String imId) {
        // The stored row tells a group message from a direct one and, through isReceived, whether
        // this side sent it.
        DB_Common.ImValue value = DB_ImTable.getInstance() != null ? DB_ImTable.getInstance().getById(imId) : null;
        if (value == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!TextUtils.isEmpty(value.gid)) {
            return MocaRequestBuilder.postDeleteGroupIm(imId, value.gid);
        }
        // The last argument is true for a message this side sent.
        return MocaRequestBuilder.postDeleteImByImId(value.rMobileNo, "", imId, !value.isReceived);
    }

    /**
     * imOnly is read as the callers pass it: true clears the chat, false deletes it.
     */
    @Override
    public MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean imOnly) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteImByContact(contactNo, imOnly);
    }

    @Override
    public MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean imOnly) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteImByGroupId(groupId, imOnly);
    }

    @Override
    public MOCA_STATUS_CODE makeIMAsLike(String imId, String groupId, boolean like) {
        // Every caller passes the message id, its group id (empty in a direct chat), then like.
        DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
        if (value == null || !mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The like is stored in the more-info table under this account's number before the request
        // goes.
        DB_ImMoreInfo.getInstance().setLikeDislike(value, value.gid, mUserAccount.ccmobile(), like);
        // The stored gid, not the argument, picks the target: the group id, or rmobileno for a
        // direct message.
        return MocaRequestBuilder.postLikeMsg(imId, TextUtils.isEmpty(value.gid) ? value.rMobileNo : value.gid, like);
    }

    @Override
    public MOCA_STATUS_CODE setStarMessage(String imId) {
        // Starring goes through the native engine; this method does not write the isstarred
        // column.
        return mBriveRaInterface.StarredMessage(imId, true) ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public MOCA_STATUS_CODE removeStarMessage(String imId) {
        return mBriveRaInterface.StarredMessage(imId, false) ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    @Override
    public MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typingStatus) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postTypingStatus(contactNo, typingStatus);
    }

    @Override
    public MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typingStatus) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postGroupTypingStatus(groupId, typingStatus);
    }

    @Override
    public MOCA_STATUS_CODE sendUiFeatureMsg(String key, String contactNo, String value) {
        // Every caller passes a key, the number it goes to, then the text.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postUiFeature(contactNo, key, value);
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(String contactNo) {
        if (DB_ImTable.getInstance() == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Gathers every received message of the chat not yet read here, then marks them and
        // acknowledges them as text.
        return markRead(false, contactNo, false, unreadIds(DB_ImTable.getInstance().getP2pByMobileNo(contactNo, -1)));
    }

    @Override
    public MOCA_STATUS_CODE markIMsAsRead(boolean isAck, String contactNo, List<String> imIdList) {
        return markRead(false, contactNo, isAck, imIdList);
    }

    @Override
    public MOCA_STATUS_CODE markIMAsRead(boolean isAck, String contactNo, String imId) {
        // isAck is read as the callers pass it: true for a file, false for a text.
        List<String> ids = new ArrayList<>();
        // A single id goes through the same path as a list.
        ids.add(imId);
        return markRead(false, contactNo, isAck, ids);
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(String groupId) {
        if (DB_ImTable.getInstance() == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        return markRead(true, groupId, false, unreadIds(DB_ImTable.getInstance().getByGroupId(groupId, -1)));
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMsAsRead(boolean isAck, String groupId, List<String> imIdList) {
        return markRead(true, groupId, isAck, imIdList);
    }

    @Override
    public MOCA_STATUS_CODE markGroupIMAsRead(boolean isAck, String groupId, String imId) {
        List<String> ids = new ArrayList<>();
        ids.add(imId);
        return markRead(true, groupId, isAck, ids);
    }

    /**
     * Only received messages whose local status is not Read count, so a sent message never counts
     * as unread.
     */
    private static List<String> unreadIds(List<DB_Common.ImValue> rows) {
        List<String> ids = new ArrayList<>();
        for (DB_Common.ImValue value : rows) {
            if (value.isReceived && value.localStatus != MOCA_DIRECTION_STATUS.Read) {
                ids.add(value.imId);
            }
        }
        return ids;
    }

    /**
     * Marks the messages read here and sends the read receipt (when receipts are on).
     */
    private MOCA_STATUS_CODE markRead(boolean isGroup, String to, boolean isMedia, List<String> imIds) {
        // A null list is refused. An empty one returns NO_CHANGE without writing or sending.
        if (DB_ImTable.getInstance() == null || imIds == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        if (imIds.size() == 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NO_CHANGE;
        }
        // localOnly true: only the local status changes here, and Status and ReadTime stay as they
        // are.
        DB_ImTable.getInstance().markAsRead(true, imIds.toArray(new String[0]));
        // Ids a, b and c go to the server as "a,b,c".
        String ids = TextUtils.join(",", imIds);
        return isGroup ? MocaRequestBuilder.postGroupMakeAsRead(isMedia, to, ids) : MocaRequestBuilder.postMakeAsRead(isMedia, to, ids);
    }

    @Override
    public int getUnreadCount(boolean isGroup, String contactNo) {
        if (DB_ImTable.getInstance() == null) {
            return 0;
        }
        // Loads every message of the chat and counts them here; returns 0 before the table exists.
        return unreadIds(isGroup ? DB_ImTable.getInstance().getByGroupId(contactNo, -1) : DB_ImTable.getInstance().getP2pByMobileNo(contactNo, -1)).size();
    }

    @Override
    public boolean isUnreadCount(boolean isGroup, String contactNo) {
        return getUnreadCount(isGroup, contactNo) != 0;
    }

    @Override
    public boolean private_isUnreadCountImTable(boolean isGroup, String contactNo) {
        return false;
    }

    @Override
    public int private_getUnreadCountImTable(boolean isGroup, String contactNo) {
        return 0;
    }

    /**
     * Developer switch for the recent-messages table; every caller passes the switch first and
     * whether to empty the table second.
     */
    @Override
    public void private_setRecentImTable(boolean recentImTableOn, boolean reset) {
        // reset empties the table even when the switch is turned on.
        mRecentImTableOn = recentImTableOn;
        if (reset && DB_RecentImTable.getInstance() != null) {
            DB_RecentImTable.getInstance().deleteAll();
        }
    }

    @Override
    public MOCA_STATUS_CODE setChatAndMediaRetry(boolean enable) {
        mUserAccount.isChatAndMediaRetry = enable;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE private_setFtWithMsg(boolean enableFtWithMsg) {
        mIsFtWithMsg = enableFtWithMsg;
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setReadReceipts(boolean on) {
        if (DB_AccountTable.getInstance() == null || TextUtils.isEmpty(mUserAccount.mobile)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Kept on the account and stored locally; nothing is sent to the server here.
        mUserAccount.isReadReceiptsOn = on;
        ContentValues values = new ContentValues();
        values.put(DB_AccountTable.Column.ReadReceipts.name(), on);
        DB_AccountTable.getInstance().update(values, mUserAccount.ccode, mUserAccount.mobile);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public String decompressText(String tag, String id, String text) {
        // Every caller passes a tag, the message id, then the text.
        return MocaUtil.decompressText(text);
    }

    /**
     * The count of the session's messages, or of its starred, media or text ones when the
     * subject says so ("contact_starmsg", "groupmediamsg"...), as onMessageCount.
     */
    @Override
    public MOCA_STATUS_CODE requestMessageCount(final String key, final String subject, final String sessionId) {
        // Every caller passes a request key, the subject, then the number or group id.
        if (DB_ImTable.getInstance() == null || subject == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Counted on the main thread after this returns, so the number arrives as onMessageCount,
        // not as the return value.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (DB_Common.ImValue value : getSession(subject, sessionId)) {
                    // "groupmediamsg" counts a group's messages whose type is not Text, and
                    // "contact_starmsg" only starred ones. A subject with none of the three words
                    // counts every message.
                    if ((subject.contains("starmsg") && !value.isStarred)
                            || (subject.contains("mediamsg") && value.type == MOCA_IM_TYPE.Text)
                            || (subject.contains("textmsg") && value.type != MOCA_IM_TYPE.Text)) {
                        continue;
                    }
                    count++;
                }
                mUiListener.onMessageCount(key, subject, sessionId, count);
            }
        });
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Messages of one chat when chatType names a contact or group, else of all chats; newest
     * first.
     */
    private List<DB_Common.ImValue> getSession(String chatType, String sessionId) {
        // Tested in this order, so a type containing both words is read as a contact.
        if (chatType.contains("contact")) {
            return DB_ImTable.getInstance().getP2pByMobileNo(sessionId, -1);
        } else if (chatType.contains("group")) {
            return DB_ImTable.getInstance().getByGroupId(sessionId, -1);
        }
        // Without either word, as for "recent" or "allstarmsg", every message of the login is read
        // and sorted by MocaSort.
        List<DB_Common.ImValue> rows = DB_ImTable.getInstance().getAll();
        MocaSort.dbIms(rows, true);
        return rows;
    }

    @Override
    public MOCA_STATUS_CODE requestMessageUsers(String contactNo, String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    /**
     * Pages of stored messages, as onPaginationData. Every caller passes the request id, the
     * number of messages to skip, the page size (-1 for all), the chat type ("contact", "group",
     * "recent", "allstarmsg"...) and the number or group id.
     */
    @Override
    public MOCA_STATUS_CODE requestPaginationData(String requestId, int skip, int perPage, String chatType, String sessionId) {
        return paginate(requestId, skip, perPage, chatType, sessionId, null);
    }

    @Override
    public MOCA_STATUS_CODE searchPaginationData(String requestId, int skip, int perPage, String chatType, String sessionId, String searchString) {
        return paginate(requestId, skip, perPage, chatType, sessionId, searchString);
    }

    private MOCA_STATUS_CODE paginate(final String requestId, final int skip, final int perPage, final String chatType, final String sessionId, final String search) {
        // A null chat type is refused before anything is posted.
        if (DB_ImTable.getInstance() == null || chatType == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // The page is built on the main thread after this returns and delivered through
        // onPaginationData.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<MOCA_IM> page;
                // The recent table serves only "recent" without a search; a search reads every
                // message.
                if (chatType.equals("recent") && mRecentImTableOn && TextUtils.isEmpty(search)) {
                    page = getRecentIms(requestId, perPage);
                } else {
                    page = new ArrayList<>();
                    int index = 0;
                    for (DB_Common.ImValue value : getSession(chatType, sessionId)) {
                        if (chatType.contains("starmsg") && !value.isStarred) {
                            continue;
                        }
                        // Converted before the search and skip tests, so messages that are skipped
                        // are converted too.
                        MOCA_IM im = toUi(value);
                        // A search keeps text messages whose decompressed text contains the
                        // string, ignoring case. Other types never match.
                        if (!TextUtils.isEmpty(search) && (im.type != MOCA_IM_TYPE.Text
                                || !MocaUtil.decompressText(im.message).toLowerCase().contains(search.toLowerCase()))) {
                            continue;
                        }
                        // skip counts only messages that passed the filters. skip 20 with perPage
                        // 10 returns matches 21 to 30; perPage -1 returns everything after the
                        // first 20.
                        if (index++ < skip) {
                            continue;
                        }
                        // The loop ends once the page is full, so later messages are not
                        // converted.
                        if (perPage > 0 && page.size() >= perPage) {
                            break;
                        }
                        page.add(im);
                    }
                }
                mUiListener.onPaginationData(requestId, skip, perPage, chatType, sessionId, page);
            }
        });
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * The newest perPage messages of each chat, from the recent-messages table after it takes
     * in the messages stored since.
     */
    private List<MOCA_IM> getRecentIms(String requestId, int perPage) {
        List<MOCA_IM> all = new ArrayList<>();
        // Reads every message of the login on each call, so the cost grows with the whole history,
        // not with perPage.
        for (DB_Common.ImValue value : DB_ImTable.getInstance().getAll()) {
            all.add(new MOCA_IM(value, true));
        }
        // The same requestId identifies both the sync and the page read.
        DB_RecentImTable.getInstance().syncRecentIms(requestId, all);
        List<MOCA_IM> recent = new ArrayList<>();
        for (DB_Common.ImValue value : DB_RecentImTable.getInstance().getPaginationData(requestId, perPage, null)) {
            recent.add(toUi(value));
        }
        return recent;
    }

    /** A stored message for the UI, with its file's info when it is a file transfer. */
    private static MOCA_IM toUi(DB_Common.ImValue value) {
        MOCA_IM im = new MOCA_IM(value, true);
        // The file info is looked up by the message id, which for a file equals its file id
        // because sendFile makes them the same.
        im.fileInfo = MOCA_FILE_INFO.get(im.imId, im.type, false);
        return im;
    }

    @Override
    public MOCA_STATUS_CODE cancelPaginationRequest(String requestId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public void setPagination(boolean isPagination) {
    }

    @Override
    public MOCA_STATUS_CODE reviewIM(String contactNo, String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE getLikeDislikeMessages(String imId) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    private final Runnable mPostMessages = new Runnable() {
        @Override
        public void run() {
            if (mRecentImTableOn) {
                // The request id gets the current time appended, so each run is a separate
                // request.
                mUiListener.onMessageList(getRecentIms("recent" + System.currentTimeMillis(), 10));
                return;
            }
            List<MOCA_IM> list = new ArrayList<>();
            // Without the recent table, every message of the login goes out as one list, sorted as
            // getSession sorts it.
            for (DB_Common.ImValue value : getSession("all", null)) {
                list.add(toUi(value));
            }
            mUiListener.onMessageList(list);
        }
    };

    /**
     * The stored recent messages to the UI, once after the delay however often asked.
     */
    protected void postMessagesToUi(long delay) {
        mHandler.removeCallbacks(mPostMessages);
        mHandler.postDelayed(mPostMessages, delay);
    }

    // endregion

    // region Files and pictures

    // Every caller of the send methods passes the number or group id, the file path, the
    // auto-delete time, the caption, then the buffer for the file id.
    @Override
    public MOCA_STATUS_CODE sendFileToContact(String contactNo, String filePath, String ttl, String caption, StringBuffer fileId) {
        // Plain files; the document flag is false.
        return sendFile(false, false, contactNo, filePath, ttl, caption, fileId);
    }

    @Override
    public MOCA_STATUS_CODE sendFileToContact(String contactNo, String mimeType, String filePath, MOCA_IM_TYPE imType, String caption, StringBuffer fileId) {
        // No auto-delete time: ttl is sent as "".
        return sendFile(false, false, contactNo, filePath, "", caption, fileId);
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToContact(String contactNo, String filePath, String ttl, String caption, StringBuffer fileId) {
        // Documents go through the DocShare path, which needs a subscription.
        return sendFile(false, true, contactNo, filePath, ttl, caption, fileId);
    }

    @Override
    public MOCA_STATUS_CODE sendFileToGroup(String groupId, String filePath, String ttl, String caption, StringBuffer fileId) {
        return sendFile(true, false, groupId, filePath, ttl, caption, fileId);
    }

    @Override
    public MOCA_STATUS_CODE sendDocumentToGroup(String groupId, String filePath, String ttl, String caption, StringBuffer fileId) {
        return sendFile(true, true, groupId, filePath, ttl, caption, fileId);
    }

    /**
     * Stores the message and media rows, then asks for an upload key; MocaImplCB uploads once the
     * key comes (getkeyformedia) and tells the server when the upload is complete. A document is
     * sent for sharing as slides.
     */
    private MOCA_STATUS_CODE sendFile(boolean isGroup, boolean isDocument, String to, String filePath, String ttl, String caption, StringBuffer fileId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Documents need a DocShare subscription, which is checked before any file work.
        if (isDocument && !isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(filePath)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        MocaFileInfo info = new MocaFileInfo("upload", filePath);
        // A size of 0 or less is refused before anything is stored.
        if (info.getFileSize() <= 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // setDocShare decides from the extension whether the document can be shared; false gives
        // NOT_SUPPORTED.
        if (isDocument && !info.setDocShare(MocaFileUtil.getFileExt(filePath))) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
        }
        // One GUID serves as file id, message id and media row id.
        info.setId(MocaUtil.GUID());
        if (isGroup) {
            info.setGroupInfo(to, to);
        } else {
            info.setContactInfo(to, to);
        }
        info.setMime();
        info.setTtl(MocaUtil.getNotNull(ttl));
        info.setCaption(caption);
        info.setTime(System.currentTimeMillis());
        // The session controller tracks the transfer from here on; a failed request below removes
        // it again.
        MocaSessionController.updateFtInfo(info);

        DB_Common.ImValue im = new DB_Common.ImValue();
        im.imId = info.getId();
        im.gid = isGroup ? to : "";
        im.rMobileNo = isGroup ? mUserAccount.ccmobile() : to;
        // Caption "hi" with mIsFtWithMsg on stores the base64 of "hi". Without a caption, or with
        // the switch off, the file name is stored.
        im.message = MocaUtil.base64Encode(mIsFtWithMsg && !TextUtils.isEmpty(caption) ? caption : info.getFileName());
        im.type = info.getMimeType();
        im.time = info.getTime();
        im.status = MOCA_DIRECTION_STATUS.Sending;
        im.ttl = info.getTtl();
        // Message row and media row share the id. The media row keeps the local path that
        // resendFile needs.
        DB_ImTable.getInstance().insert(false, im, false);

        DB_Common.MediaValue media = new DB_Common.MediaValue();
        media.fileId = im.imId;
        media.rMobileNo = im.rMobileNo;
        media.gid = im.gid;
        media.displayName = mUserAccount.displayName;
        media.filePath = filePath;
        media.fileName = info.getFileName();
        media.fileSize = info.getFileSize();
        media.fileType = info.getMediaType();
        // Init until the transfer moves the status on.
        media.fileStatus = MocaCommon.MOCA_FILE_STATUS.Init;
        media.when = im.time;
        media.ttl = im.ttl;
        DB_MediaTable.getInstance().insert(media);
        // The id is appended only after both rows exist.
        fileId.append(im.imId);

        // A request that cannot be queued marks the message UiFailed and drops the tracked
        // transfer.
        MOCA_STATUS_CODE status = requestUpload(info);
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            setImStatus(im.imId, MOCA_DIRECTION_STATUS.UiFailed);
            MocaSessionController.removeFtInfo("sendfile", im.imId, false);
        }
        return status;
    }

    /**
     * The upload request, in the order MocaImplCB sends its completion: file id, number or
     * group id, file name, size, auto-delete time, time.
     */
    private MOCA_STATUS_CODE requestUpload(MocaFileInfo info) {
        // A group transfer is addressed to its gid, a direct one to the contact.
        String target = info.isGroup() ? info.getGid() : info.getContactNo();
        if (info.isDocShare()) {
            // Documents add the slide count and their share extension. Both forms send the size as
            // text and an empty last argument.
            return MocaRequestBuilder.postDocUploadRequest(info.isGroup(), info.getId(), target, info.getFileName(), "" + info.getFileSize(),
                    info.getTtl(), "" + info.getSlideCount(), info.getDocShareExtn(), info.getTime(), "");
        }
        return MocaRequestBuilder.postFileUploadRequest(info.isGroup(), info.getId(), target, info.getFileName(), "" + info.getFileSize(),
                info.getTtl(), info.getTime(), "");
    }

    @Override
    public MOCA_STATUS_CODE downloadFile(String fileId) {
        // -1 means no particular slide.
        return download(fileId, false, -1);
    }

    /**
     * The two-argument form is used for shared documents: the second argument is the slide.
     */
    @Override
    public MOCA_STATUS_CODE downloadFile(String fileId, int slideNo) {
        return download(fileId, false, slideNo);
    }

    @Override
    public MOCA_STATUS_CODE downloadThumbnail(String fileId) {
        // A thumbnail that failed once is not asked for again.
        if (mDownloadFailures.contains(fileId)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return download(fileId, true, -1);
    }

    protected void addDownloadFileFailure(String fileId, boolean isThumbnail) {
        // Only thumbnail failures are remembered, so a full file can be asked for again.
        if (isThumbnail && !mDownloadFailures.contains(fileId)) {
            mDownloadFailures.add(fileId);
        }
    }

    /**
     * Downloads a received file (media row) or a contact's status file from the address the
     * server gave; MocaImplCB stores the result.
     */
    private MOCA_STATUS_CODE download(String fileId, boolean thumbnail, int slideNo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        MocaFileInfo info;
        String url;
        // A media row is tried first. An id not found there is looked up among the statuses.
        DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(fileId);
        if (media != null) {
            info = new MocaFileInfo("download", media.fileName);
            info.setFileName(media.fileName);
            info.setFileSize(media.fileSize);
            info.setTtl(media.ttl);
            if (!TextUtils.isEmpty(media.gid)) {
                // The stored display name goes with the group or contact id.
                info.setGroupInfo(media.gid, media.displayName);
            } else {
                info.setContactInfo(media.rMobileNo, media.displayName);
            }
            // Only shared documents carry the slide to fetch and the slide count.
            if (media.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare) {
                info.setDocShare(MocaFileUtil.getFileExt(media.fileName));
                info.setSlideNo(slideNo);
                info.setSlideCount(media.slideCount);
            }
            // The address the server gave for the file; an empty one fails below.
            url = media.url;
        } else {
            DB_Common.MyStatusValue status = DB_MyStatus.getInstance().get(fileId);
            if (status == null) {
                return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
            }
            info = new MocaFileInfo("download", status.filename);
            info.isMyStatus = true;
            info.setFileName(status.filename);
            info.setFileSize(status.filesize);
            info.setContactInfo(status.mobileNo, status.mobileNo);
            url = status.url;
        }
        if (TextUtils.isEmpty(url)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        info.setId(fileId);
        info.setThumbnail(thumbnail);
        info.setMime();
        info.setType("download");
        info.setCToken("none");
        // A thumbnail uses the same address with "&thumbnail=true" appended as a further query
        // parameter.
        info.setDefaultUrl(thumbnail ? url + "&thumbnail=true" : url);
        info.setUploadUrl(null);
        info.setStatus("uploadurlfound");
        // The transfer handler is started before the file is queued to it.
        mMocaJavaCB.startFtHandler();
        // If the handler refuses, nothing is recorded; once accepted, the session controller
        // tracks the transfer.
        if (!MocaFtHandler.add(info)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        MocaSessionController.updateFtInfo(info);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE resendFile(String fileId, StringBuffer newFileId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(fileId);
        if (media == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // newFileId gets the same id, because a resend makes no new file.
        newFileId.append(fileId);
        // A received file is downloaded again instead of being uploaded.
        if (!media.isUpload) {
            return download(fileId, false, -1);
        }
        // An upload still known to the session controller keeps its info. Otherwise the info is
        // rebuilt from the media row, without a caption.
        MocaFileInfo info = MocaSessionController.getFtInfo(fileId, false);
        if (info == null) {
            info = new MocaFileInfo("upload", media.filePath);
            info.setId(fileId);
            if (!TextUtils.isEmpty(media.gid)) {
                info.setGroupInfo(media.gid, media.gid);
            } else {
                info.setContactInfo(media.rMobileNo, media.rMobileNo);
            }
            if (media.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare) {
                info.setDocShare(MocaFileUtil.getFileExt(media.filePath));
            }
            info.setMime();
            info.setTtl(media.ttl);
            info.setTime(media.when);
            MocaSessionController.updateFtInfo(info);
        }
        // Back to Sending before asking for a new upload key.
        setImStatus(fileId, MOCA_DIRECTION_STATUS.Sending);
        return requestUpload(info);
    }

    @Override
    public MOCA_STATUS_CODE cancelFile(String fileId) {
        MocaFileInfo info = MocaSessionController.getFtInfo(fileId, false);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // A transfer under way is stopped and reports itself; one still waiting for its key is
        // dropped here.
        if (!MocaFtHandler.cancel(info)) {
            MocaSessionController.removeFtInfo("cancelfile", fileId, false);
            // The status is set only when a message row exists. Picture and status uploads have
            // none.
            if (DB_ImTable.getInstance().getById(fileId) != null) {
                setImStatus(fileId, MOCA_DIRECTION_STATUS.UiCancelled);
            }
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setProfilePicture(String imagePath) {
        return uploadPicture(null, imagePath);
    }

    @Override
    public MOCA_STATUS_CODE setGroupPicture(String groupId, String imagePath) {
        return uploadPicture(groupId, imagePath);
    }

    /**
     * Uploads the picture file; MocaImplCB tells the server and the UI once it is up.
     */
    private MOCA_STATUS_CODE uploadPicture(String groupId, String imagePath) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        MocaFileInfo info = new MocaFileInfo("upload", MocaUtil.getNotNull(imagePath));
        if (info.getFileSize() <= 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Marks this transfer as a picture for the rest of the engine.
        info.isCustomPic = true;
        info.setId(MocaUtil.GUID("cp"));
        if (groupId != null) {
            info.setGroupInfo(groupId, groupId);
        } else {
            info.setContactInfo(mUserAccount.ccmobile(), mUserAccount.ccmobile());
        }
        info.setTime(System.currentTimeMillis());
        info.setMime();
        MocaSessionController.updateFtInfo(info);
        // A group picture has its own request. The own picture goes as an ordinary file upload to
        // this account's number, with no ttl.
        MOCA_STATUS_CODE status = groupId != null
                ? MocaRequestBuilder.postCustomPicFileUploadRequest(info.getId(), groupId, info.getFileName(), "" + info.getFileSize(), info.getTime())
                : MocaRequestBuilder.postFileUploadRequest(false, info.getId(), mUserAccount.ccmobile(), info.getFileName(), "" + info.getFileSize(), "", info.getTime(), "");
        if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // A request that cannot be queued drops the tracked transfer.
            MocaSessionController.removeFtInfo("picture", info.getId(), false);
        }
        return status;
    }

    @Override
    public MOCA_STATUS_CODE removeProfilePicture() {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteCustomPic();
    }

    @Override
    public MOCA_STATUS_CODE removeGroupPicture(String groupId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteGroupPic(groupId);
    }

    // The picture getters return the local file (null when there is none). Every caller passes
    // as second argument whether to fetch the picture again.

    @Override
    public String getProfilePicture(boolean refresh) {
        // The fetch runs asynchronously; this call returns what is on disk now.
        if (refresh && mUserAccount.isActive()) {
            MocaRequestBuilder.postGetCustomPic(mUserAccount.ccmobile(), true);
        }
        // pictureUrl is used when it names a valid file, otherwise the default path of the own
        // picture.
        if (MocaFileUtil.isValidFile(mUserAccount.pictureUrl)) {
            return mUserAccount.pictureUrl;
        }
        String path = MocaFileUtil.getFileNameSelf(true);
        return MocaFileUtil.isValidFile(path) ? path : null;
    }

    @Override
    public String getContactPicture(String contactNo, boolean refresh) {
        if (refresh) {
            MocaRequestBuilder.postGetCustomPic(contactNo, false);
        }
        String path = MocaFileUtil.getFileNameBuddy(contactNo, true);
        return MocaFileUtil.isValidFile(path) ? path : null;
    }

    @Override
    public String getGroupPicture(String groupId, boolean refresh) {
        if (refresh && mMocaJavaCB != null) {
            // A group picture is fetched through the callback object, not through a request made
            // here.
            mMocaJavaCB.handleCustomPicture(true, groupId);
        }
        String path = MocaFileUtil.getFileNameGroup(groupId, true);
        return MocaFileUtil.isValidFile(path) ? path : null;
    }

    // endregion

    // region Calls

    private static MOCA_STATUS_CODE result(boolean ok) {
        return ok ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    /**
     * Sets a call up ahead of callStart. The third argument is read as the callers pass it:
     * whether the call is a video call.
     */
    @Override
    public MOCA_STATUS_CODE callPreRequest(String contactNo, StringBuffer callId, boolean isVideo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // An id already in callId is reused; otherwise a new one is made.
        String id = callId.length() != 0 ? callId.toString() : MocaUtil.GUID();
        // canStartNewCall decides, for this id, whether another call may begin.
        if (!MocaSessionController.canStartNewCall(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        MocaCallInfo info = MocaSessionController.createCallInfo(id, contactNo, isVideo ? "video" : "audio");
        info.setCbState("preinit");
        info.callPreRequestAt = System.currentTimeMillis();
        // A native failure removes the call info created above.
        if (!mBriveRaInterface.CallPreRequest(id, isVideo ? "video" : "audio", false)) {
            MocaSessionController.removeCallInfo(id);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The id goes into the buffer only when it was made here.
        if (callId.length() == 0) {
            callId.append(id);
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Starts a call, or the one callPreRequest set up when its id is in callId. The engine gets
     * the call id as subject; its answers (preactive, accept, active...) come through MocaImplCB.
     */
    @Override
    public MOCA_STATUS_CODE callStart(String contactNo, StringBuffer callId, boolean isVideo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        String id = callId.length() != 0 ? callId.toString() : MocaUtil.GUID();
        if (!MocaSessionController.canStartNewCall(id)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        MocaCallInfo info = MocaSessionController.createCallInfo(id, contactNo, isVideo ? "video" : "audio");
        // The session type is set here, not in callPreRequest.
        info.setSession(isVideo ? "video" : "audio");
        info.setCbState("init");
        // Audio routing and the video bridge are prepared before the native start; on failure
        // prepareOnCallEnd undoes both.
        prepareOnCallStart(id, isVideo, true, contactNo);
        if (!mBriveRaInterface.CallStart("normal", contactNo, isVideo, id, mUserAccount.ccmobile())) {
            prepareOnCallEnd(id);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (callId.length() == 0) {
            callId.append(id);
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callAccept(String callId) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Routes audio and prepares the video bridge before accepting.
        prepareOnCallStart(callId, info.isVideo(), true, info.getContactNo());
        return result(mBriveRaInterface.CallAccept(callId, "", false, mUserAccount.ccmobile(), ""));
    }

    @Override
    public MOCA_STATUS_CODE callReject(String callId) {
        return callReject(callId, false, "");
    }

    /**
     * isTimeout tells a reject of an unanswered call from one by the user; both end it alike.
     */
    protected MOCA_STATUS_CODE callReject(String callId, boolean isTimeout, String reason) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // A transfer attempt on this call is turned down before the call itself.
        if (info.callTransfer != null) {
            MocaRequestBuilder.postCallTransferReject(info);
        }
        boolean ok = mBriveRaInterface.CallReject(callId, "", reason);
        // Cleanup runs even when the native reject fails.
        prepareOnCallEnd(callId);
        return result(ok);
    }

    @Override
    public MOCA_STATUS_CODE callEnd(String callId) {
        return callEnd(callId, "");
    }

    protected MOCA_STATUS_CODE callEnd(String callId, String reason) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // A conference id goes to conferenceEnd.
        if (info.isConference()) {
            return conferenceEnd(callId);
        }
        boolean ok = mBriveRaInterface.CallEnd(callId, reason);
        // The call is marked ended before its info is removed.
        info.setCbState("end");
        prepareOnCallEnd(callId);
        return result(ok);
    }

    @Override
    public MOCA_STATUS_CODE callHold(String callId) {
        return result(MocaSessionController.getCallInfo(callId) != null && mBriveRaInterface.CallHold(callId, true));
    }

    @Override
    public MOCA_STATUS_CODE callUnhold(String callId) {
        return result(MocaSessionController.getCallInfo(callId) != null && mBriveRaInterface.CallHold(callId, false));
    }

    @Override
    public MOCA_STATUS_CODE callMute(String callId) {
        return result(MocaSessionController.getCallInfo(callId) != null && mBriveRaInterface.CallMute(callId, true));
    }

    @Override
    public MOCA_STATUS_CODE callUnmute(String callId) {
        return result(MocaSessionController.getCallInfo(callId) != null && mBriveRaInterface.CallMute(callId, false));
    }

    @Override
    public MOCA_STATUS_CODE pause(String callId) {
        return pauseVideo(callId, true);
    }

    @Override
    public MOCA_STATUS_CODE resume(String callId) {
        return pauseVideo(callId, false);
    }

    private MOCA_STATUS_CODE pauseVideo(String callId, boolean pause) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null || !mBriveRaInterface.PauseVideo(callId, pause)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        MocaVideoBridge bridge = MocaVideoBridge.getVideoBridge(callId);
        if (bridge != null) {
            // The bridge changes its view only after the engine accepted the pause.
            bridge.setPauseVideo(pause, info.isActive());
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE callAddVideo(String callId) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // isNewCall false keeps the current audio route and only prepares the video bridge.
        prepareOnCallStart(callId, true, false, info.getContactNo());
        return result(mBriveRaInterface.CallAddRemoveVideo(callId, true));
    }

    @Override
    public MOCA_STATUS_CODE callRemoveVideo(String callId) {
        return result(MocaSessionController.getCallInfo(callId) != null && mBriveRaInterface.CallAddRemoveVideo(callId, false));
    }

    @Override
    public MOCA_STATUS_CODE callTransfer(String callId, String contactNo) {
        // The subscription is checked before the call is looked up.
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.CallTransfer)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null || !info.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // The transfer record stays on the call info; callReject sends a transfer reject while it
        // is set.
        info.callTransfer = new MocaCommon.CallTransfer();
        info.callTransfer.referCallId = callId;
        info.callTransfer.referTo = contactNo;
        info.callTransfer.referFrom = mUserAccount.ccmobile();
        info.callTransfer.status = "MO2STARTED";
        return MocaRequestBuilder.postCallTransfer(false, info, contactNo, null);
    }

    /**
     * Moves the call to another device of this account; every caller passes the call id, then the
     * id of that device.
     */
    @Override
    public MOCA_STATUS_CODE switchDevice(String callId, String deviceId) {
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.SwitchDevice)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null || !info.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        info.callTransfer = new MocaCommon.CallTransfer();
        info.callTransfer.referCallId = callId;
        // A device switch refers the call from this number to itself, and the device id picks the
        // target.
        info.callTransfer.referTo = mUserAccount.ccmobile();
        info.callTransfer.referFrom = mUserAccount.ccmobile();
        info.callTransfer.isSwitchDevice = true;
        info.callTransfer.status = "MO2STARTED";
        return MocaRequestBuilder.postCallTransfer(true, info, mUserAccount.ccmobile(), deviceId);
    }

    @Override
    public MOCA_STATUS_CODE flipCamera(String callId) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        MocaVideoBridge bridge = MocaVideoBridge.getVideoBridge(callId);
        if (info == null || bridge == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The camera choice is kept on the call info and handed to the bridge.
        info.isFFCam = !info.isFFCam;
        return result(bridge.setFrontFacingCamera(info.isFFCam));
    }

    @Override
    public MOCA_STATUS_CODE feccReset(String callId, boolean enable) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postFeccReset(callId, info.getContactNo(), enable);
    }

    @Override
    public MOCA_STATUS_CODE feccZoomInOut(String callId, float zoom) {
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postFecc(callId, info.getContactNo(), zoom);
    }

    @Override
    public MOCA_STATUS_CODE setLocalRemoteZoomScale(String callId, float zoom) {
        MocaVideoBridge bridge = MocaVideoBridge.getVideoBridge(callId);
        return result(bridge != null && bridge.setZoom(zoom));
    }

    @Override
    public MOCA_STATUS_CODE setVideoQuality(String quality) {
        // Remembered even when the engine refuses it, so setLowBandwidthCall can return to it.
        mVideoQuality = quality;
        return result(mBriveRaInterface.SetVideoQuality(quality));
    }

    @Override
    public MOCA_STATUS_CODE setVideoListener(String callId, OnMocaVideoListener mocaVideoListener) {
        MocaVideoBridge bridge = MocaVideoBridge.getVideoBridge(callId);
        MocaCallInfo info = MocaSessionController.getCallInfo(callId);
        if (bridge == null && info != null && info.isIncoming() && !info.isConference()) {
            // A ringing one-to-one video call gets its bridge for the preview; accept routes its audio.
            bridge = prepareOnCallStart(callId, info.isVideo(), false, info.getContactNo());
        }
        if (bridge == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // A new listener gets the views at once, whatever the call's state: the preview while
        // calling or incoming, the video once active.
        boolean isNew = bridge.setVideoListener(mocaVideoListener);
        // showVideoView runs only when setVideoListener reports true and the listener is not null.
        if (isNew && mocaVideoListener != null) {
            bridge.showVideoView();
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE setEnableCamera2(boolean isCam2) {
        MocaVideoBridge.setEnableCamera2(isCam2);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * A new call routes audio for the call (speaker for video); a video call gets its video
     * bridge, which is returned.
     */
    protected MocaVideoBridge prepareOnCallStart(String callId, boolean isVideo, boolean isNewCall, String contactNo) {
        if (isNewCall) {
            // Only a new call changes the audio route; adding video to a running call keeps it.
            mAudioDeviceControl.audioRouteForVoiceCall(isVideo);
        }
        // An audio call gets null.
        return isVideo ? MocaVideoBridge.createVideoBridge(true, callId, contactNo) : null;
    }

    /**
     * The call is forgotten with its video bridge, whose camera is stopped (a rejected or given-up
     * call's preview too); after the last call the user's audio settings come back.
     */
    protected void prepareOnCallEnd(String callId) {
        MocaVideoBridge bridge = MocaVideoBridge.getVideoBridge(callId);
        if (bridge != null) {
            bridge.prepareToStop(true, true);
        }
        MocaVideoBridge.removeVideoCallBridge(callId);
        MocaSessionController.removeCallInfo(callId);
        // Checked after removeCallInfo, so ending the last call finds no session left and restores
        // the user's audio.
        if (!MocaSessionController.isSessionActive()) {
            mAudioDeviceControl.revertToUserSettings(false);
        }
    }

    /**
     * A low link on a call lowers the video quality; notify tells the other party why.
     */
    protected void setLowBandwidthCall(boolean enable, MocaCallInfo info, boolean notify) {
        // 120p while the link is low, otherwise the last quality chosen with setVideoQuality.
        mBriveRaInterface.SetVideoQuality(enable ? "120p" : mVideoQuality);
        if (notify) {
            MocaRequestBuilder.postLowBandwidth(info.getContactNo(), info.getId(), mConnectionType);
        }
    }

    @Override
    public MOCA_STATUS_CODE setConnectionType(String connectionType) {
        mConnectionType = MocaUtil.toLowerCase(connectionType);
        // "3G" is lower-cased to "3g" and counts as low. "wifi" does not, and restores the chosen
        // quality on each active call without notifying.
        boolean low = mConnectionType.equals("2g") || mConnectionType.equals("3g");
        for (String id : MocaSessionController.getCallIds()) {
            MocaCallInfo info = MocaSessionController.getCallInfo(id);
            // Conferences and calls not yet active are left alone.
            if (info != null && !info.isConference() && info.isActive()) {
                setLowBandwidthCall(low, info, low);
            }
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setAudioVolume(int level) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Sets the voice-call stream directly; flags 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, 0);
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return mAudioDeviceControl != null && mAudioDeviceControl.isSpeakerphoneOn();
    }

    @Override
    public MOCA_STATUS_CODE setSpeakerphoneOn(boolean on) {
        if (mAudioDeviceControl == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // Reuses the call routing, whose true argument routes to the speaker as for video calls.
        mAudioDeviceControl.audioRouteForVoiceCall(on);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public void setEchoCancelerOn(boolean on) {
        mEchoCancelerOn = on;
    }

    @Override
    public boolean isEchoCancelerOn() {
        return mEchoCancelerOn;
    }

    @Override
    public boolean isEchoCancelerAvailable() {
        // Asks the platform whether the device offers an acoustic echo canceller.
        return AcousticEchoCanceler.isAvailable();
    }

    @Override
    public MOCA_STATUS_CODE private_setCallRoute(String callRoute) {
        return MocaRequestBuilder.postCallRoute(callRoute);
    }

    @Override
    public MOCA_STATUS_CODE private_setHttpProgressNotify(int type, int immediate) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE updateCallForward(String type, String forwardNumber) {
        // Every caller passes the forward type ("unconditionally", "noanswer", "off"), then the
        // number.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // This form sends no secure parameters.
        return MocaRequestBuilder.postUpdateCallForward(type, forwardNumber, null);
    }

    @Override
    public MOCA_STATUS_CODE updateCallForward(String forwardNumber, Map<String, String> mapSecure) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE setDebugInfo(String contactNo, String param, String value) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    // endregion

    // region Conferences, meetings, shared documents, whiteboard

    @Override
    public MOCA_STATUS_CODE conferenceStart(List<String> contactList, StringBuffer conferenceId, boolean startWithVideo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Conferences need a subscription, checked before the contact list.
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.Conference)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        // An empty list, or another call in progress, refuses before anything is created.
        if (contactList == null || contactList.size() == 0 || !MocaSessionController.canStartNewCall()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        String id = MocaUtil.GUID();
        MocaCallInfo info = MocaSessionController.createConferenceInfo(id, contactList, startWithVideo ? "video" : "audio");
        info.setConfOwner(mUserAccount.ccmobile());
        info.setCbState("init");
        // Prepared for this account's own number, because a conference has no single other party.
        prepareOnCallStart(id, startWithVideo, true, mUserAccount.ccmobile());
        // The GUID fills both of the first two arguments.
        if (!mBriveRaInterface.ConferenceStart(id, id, false, !startWithVideo)) {
            prepareOnCallEnd(id);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Parties are added only after the conference has started.
        for (String contact : contactList) {
            mBriveRaInterface.AddPartyToConf(id, contact, false);
        }
        conferenceId.append(id);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE escalateToConference(List<String> contactList, StringBuffer conferenceId, boolean escalateWithVideo) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE conferenceJoin(String conferenceId, boolean enableVideo) {
        MocaCallInfo info = MocaSessionController.getCallInfo(conferenceId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Routes audio and prepares video, when asked, before joining.
        prepareOnCallStart(conferenceId, enableVideo, true, info.getContactNo());
        return result(mBriveRaInterface.ConferenceJoin(conferenceId, false));
    }

    @Override
    public MOCA_STATUS_CODE conferenceEnd(String conferenceId) {
        return leaveConference(conferenceId, false);
    }

    @Override
    public MOCA_STATUS_CODE conferenceLeave(String conferenceId) {
        return leaveConference(conferenceId, true);
    }

    /**
     * End closes the conference for all, leave only for this user; either way this side drops
     * when the engine reports the end, which MocaImplCB passes on to the app.
     */
    private MOCA_STATUS_CODE leaveConference(String conferenceId, boolean isLeave) {
        MocaCallInfo info = MocaSessionController.getCallInfo(conferenceId);
        if (info == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The server is told first, with isLeave telling leave from end; then the engine ends the
        // conference on this side.
        MocaRequestBuilder.postConfEnd(conferenceId, info.getContactNo(), isLeave);
        return result(mBriveRaInterface.ConferenceEnd(conferenceId, false, true));
    }

    @Override
    public MOCA_STATUS_CODE conferenceReject(String conferenceId) {
        return conferenceReject(conferenceId, false, "");
    }

    protected MOCA_STATUS_CODE conferenceReject(String conferenceId, boolean isTimeout, String reason) {
        if (MocaSessionController.getCallInfo(conferenceId) == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The conference id fills both id arguments.
        boolean ok = mBriveRaInterface.ConferenceReject(conferenceId, conferenceId, mUserAccount.ccmobile());
        prepareOnCallEnd(conferenceId);
        return result(ok);
    }

    @Override
    public MOCA_STATUS_CODE conferenceHold(String conferenceId) {
        return result(mBriveRaInterface.ConferenceHold(conferenceId));
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnHold(String conferenceId) {
        return result(mBriveRaInterface.ConferenceUnHold(conferenceId));
    }

    @Override
    public MOCA_STATUS_CODE conferenceSpotlight(String conferenceId, String email) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteAll(String conferenceId) {
        return MocaRequestBuilder.postConfAction(conferenceId, "muteall", "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteAll(String conferenceId) {
        return MocaRequestBuilder.postConfAction(conferenceId, "unmuteall", "");
    }

    @Override
    public MOCA_STATUS_CODE conferenceMuteParticipant(String conferenceId, String contactNo) {
        return MocaRequestBuilder.postConfAction(conferenceId, "mute", contactNo);
    }

    @Override
    public MOCA_STATUS_CODE conferenceUnmuteParticipant(String conferenceId, String contactNo) {
        return MocaRequestBuilder.postConfAction(conferenceId, "unmute", contactNo);
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfMute(String conferenceId) {
        return result(mBriveRaInterface.ConferenceMute(conferenceId, true));
    }

    @Override
    public MOCA_STATUS_CODE conferenceSelfUnmute(String conferenceId) {
        return result(mBriveRaInterface.ConferenceMute(conferenceId, false));
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddParticipants(String conferenceId, List<String> contactList) {
        MocaCallInfo info = MocaSessionController.getCallInfo(conferenceId);
        if (info == null || contactList == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The list is stored on the call info before the engine adds the contacts.
        info.setParticipants(contactList);
        boolean ok = true;
        for (String contact : contactList) {
            // &= keeps going after a failure, so every contact is tried, and the result is
            // OPERATION_FAILED if any one failed.
            ok &= mBriveRaInterface.AddPartyToConf(conferenceId, contact, false);
        }
        return result(ok);
    }

    @Override
    public MOCA_STATUS_CODE conferenceRemoveParticipants(String conferenceId, List<String> contactList) {
        if (MocaSessionController.getCallInfo(conferenceId) == null || contactList == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        boolean ok = true;
        for (String contact : contactList) {
            ok &= mBriveRaInterface.RemoveParty(conferenceId, contact, false);
        }
        return result(ok);
    }

    @Override
    public MOCA_STATUS_CODE conferenceChangeRole(String conferenceId, String email, boolean isModerator) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoLayoutChange(String conferenceId, String layout) {
        // Every caller passes the conference id, then the layout ("VAD", "SLIDE", "GRID").
        return MocaRequestBuilder.postConfVideoLayoutChange(mUserAccount.ccmobile(), conferenceId, layout, null);
    }

    @Override
    public MOCA_STATUS_CODE conferenceVideoTransitionChange(String conferenceId, String layout, String transition) {
        // The same request as a layout change, with a transition added; the plain form sends null.
        return MocaRequestBuilder.postConfVideoLayoutChange(mUserAccount.ccmobile(), conferenceId, layout, transition);
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingJoin(String conferenceId) {
        // Sharing join and leave are conference actions naming this account's own number.
        return MocaRequestBuilder.postConfAction(conferenceId, "addas", mUserAccount.ccmobile());
    }

    @Override
    public MOCA_STATUS_CODE conferenceSharingLeave(String conferenceId) {
        return MocaRequestBuilder.postConfAction(conferenceId, "dropas", mUserAccount.ccmobile());
    }

    @Override
    public MOCA_STATUS_CODE conferenceAddVideo(String conferenceId, String email) {
        // Prepares the video bridge first and leaves the audio route as it is.
        prepareOnCallStart(conferenceId, true, false, mUserAccount.ccmobile());
        return result(mBriveRaInterface.ConferenceAddVideo(conferenceId));
    }

    @Override
    public MOCA_STATUS_CODE conferenceDropVideo(String conferenceId) {
        return result(mBriveRaInterface.ConferenceDropVideo(conferenceId));
    }

    @Override
    public MOCA_STATUS_CODE conferencePauseVideo(String conferenceId) {
        return pauseVideo(conferenceId, true);
    }

    @Override
    public MOCA_STATUS_CODE conferenceResumeVideo(String conferenceId) {
        return pauseVideo(conferenceId, false);
    }

    @Override
    public MOCA_STATUS_CODE conferenceLectureMode(String conferenceId, boolean lectureModeOn) {
        // Sent as "on" or "off".
        return MocaRequestBuilder.postConfAction(conferenceId, "lecturemode", lectureModeOn ? "on" : "off");
    }

    @Override
    public MOCA_STATUS_CODE createScheduleMeeting(MOCA_SCHEDULE_MEETING meetingInfo) {
        if (!mUserAccount.isActive() || meetingInfo == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postCreateScheduleMeeting(meetingInfo);
    }

    /**
     * Every caller passes the meeting id, whether to join with video, whether this user hosts
     * it, then the participants.
     */
    @Override
    public MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, boolean isVideo, boolean isHost, List<String> participantContactList) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!MocaSessionController.canStartNewCall()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // The meeting id also serves as conference id for the call info and the engine.
        MocaCallInfo info = MocaSessionController.createConferenceInfo(meetingId, participantContactList, isVideo ? "video" : "audio");
        info.isScheduled = true;
        if (isHost) {
            // Only the host is made moderator here.
            info.setModerator(mUserAccount.ccmobile());
        }
        info.setCbState("init");
        prepareOnCallStart(meetingId, isVideo, true, mUserAccount.ccmobile());
        if (!mBriveRaInterface.JoinScheduleConference(meetingId, isVideo, false, false, mUserAccount.ccmobile())) {
            // A failed join undoes the audio and video preparation.
            prepareOnCallEnd(meetingId);
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE notifyScheduledMeetingJoined(String conferenceId, String contactNo) {
        return MocaRequestBuilder.postNotifyScheduledMeetingJoined(conferenceId, contactNo);
    }

    /**
     * Shared-document controls: the id is the shared document's file id.
     */
    private MOCA_STATUS_CODE docShare(String fileId, MocaCommon.DocShareControl control, String data) {
        // Controls need a stored media row for the file and an active account.
        DB_Common.MediaValue media = DB_MediaTable.getInstance() != null ? DB_MediaTable.getInstance().getByFileId(fileId) : null;
        if (media == null || !mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postDocShareAction(media, control, data);
    }

    @Override
    public MOCA_STATUS_CODE notifyPresenterToAll(String fileId, String presenter) {
        return docShare(fileId, MocaCommon.DocShareControl.NotifyAll, presenter);
    }

    @Override
    public MOCA_STATUS_CODE presentationJoin(String fileId) {
        return docShare(fileId, MocaCommon.DocShareControl.Join, "");
    }

    @Override
    public MOCA_STATUS_CODE presentationLeave(String fileId) {
        // Leave and end use one control; the data text "false" or "true" tells them apart.
        return docShare(fileId, MocaCommon.DocShareControl.End, "false");
    }

    @Override
    public MOCA_STATUS_CODE presentationEnd(String fileId) {
        return docShare(fileId, MocaCommon.DocShareControl.End, "true");
    }

    @Override
    public MOCA_STATUS_CODE moveToSlide(String fileId, int slideNo) {
        // The slide number goes as text, so 3 is sent as "3".
        return docShare(fileId, MocaCommon.DocShareControl.Move, "" + slideNo);
    }

    @Override
    public MOCA_STATUS_CODE requestGrantControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.RequestGrant, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE acceptGrantControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.AcceptGrant, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE rejectGrantControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.RejectGrant, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE requestRevokeControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.RequestRevoke, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE acceptRevokeControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.AcceptRevoke, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE rejectRevokeControl(String fileId, String contactNo) {
        return docShare(fileId, MocaCommon.DocShareControl.RejectRevoke, contactNo);
    }

    @Override
    public MOCA_STATUS_CODE startWb(String contactNo, StringBuffer result) {
        return startWhiteboard(false, contactNo, result);
    }

    @Override
    public MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer result) {
        return startWhiteboard(true, groupId, result);
    }

    private MOCA_STATUS_CODE startWhiteboard(boolean isGroup, String id, StringBuffer sessionId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        // The session id is made from the group id or the number, placed in the matching argument
        // with null in the other.
        String sid = isGroup ? MocaSettings.MocaWbSession.GUID(id, null) : MocaSettings.MocaWbSession.GUID(null, id);
        // Stored before the id is returned, so sendWbIM finds it at once.
        addWbSession(true, isGroup, id, sid);
        sessionId.append(sid);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Keeps a whiteboard session: the number or group id it is with, under its session id.
     */
    protected void addWbSession(boolean isStartedHere, boolean isGroup, String id, String sessionId) {
        // A second session under the same id replaces the first.
        mWbSessions.put(sessionId, new MocaSettings.MocaWbSession(sessionId, isGroup, id));
    }

    @Override
    public MOCA_STATUS_CODE sendWbIM(String wbId, String imText, StringBuffer result) {
        MocaSettings.MocaWbSession session = mWbSessions.get(wbId);
        if (session == null || !mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        if (!isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED;
        }
        String id = MocaUtil.GUID();
        result.append(id);
        // A group message carries this account's number and then the group id; a direct one
        // carries the contact's number with null.
        return session.isGroup
                ? MocaRequestBuilder.postWbIm(mUserAccount.ccmobile(), session.user, id, imText)
                : MocaRequestBuilder.postWbIm(session.user, null, id, imText);
    }

    @Override
    public MOCA_STATUS_CODE endWb(String wbId) {
        return mWbSessions.remove(wbId) != null ? MOCA_STATUS_CODE.MOCA_STATUS_OK : MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
    }

    // endregion

    // region Contacts, presence, location

    @Override
    public MOCA_STATUS_CODE addContact(String phoneNo, String displayName, String type, String email) {
        // Every caller passes the number, the name, the number's type, then the e-mail.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!MocaUtil.isValidPhoneNumber(phoneNo)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // The name is base64-encoded; a null name, type or e-mail becomes "" first.
        return MocaRequestBuilder.postAddContact(phoneNo, MocaUtil.base64Encode(MocaUtil.getNotNull(displayName)), MocaUtil.getNotNull(type), MocaUtil.getNotNull(email));
    }

    @Override
    public MOCA_STATUS_CODE updateContact(String clientId, String phoneNo, String displayName, String type, String email) {
        // Every caller passes an unused id first, then the number, the name, the type and the e-mail.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // The fourth argument is sent empty, and the type moves to the last place.
        return MocaRequestBuilder.postUpdateContact(phoneNo, MocaUtil.base64Encode(MocaUtil.getNotNull(displayName)), MocaUtil.getNotNull(email), "", MocaUtil.getNotNull(type));
    }

    @Override
    public MOCA_STATUS_CODE deleteContact(String phoneNo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteContact(phoneNo);
    }

    @Override
    public MOCA_STATUS_CODE blockContact(String contactNo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postBlockContact(contactNo, true);
    }

    @Override
    public MOCA_STATUS_CODE unblockContact(String contactNo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postBlockContact(contactNo, false);
    }

    @Override
    public synchronized List<MOCA_CONTACT> getBlockedContacts() {
        List<MOCA_CONTACT> list = new ArrayList<>();
        if (DB_AddressBook.getInstance() == null) {
            return list;
        }
        // Reloads every contact from the table before filtering, under the lock that
        // getMocaContact also takes.
        getMocaContact(true, null);
        for (MOCA_CONTACT contact : mContacts.values()) {
            if (contact.isBlocked) {
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Every caller passes a name, the number, then an e-mail. The number is checked first: a
     * user of the service is added as a contact, anyone else gets an invitation.
     */
    @Override
    public MOCA_STATUS_CODE inviteContact(String name, String phoneNo, String email) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (!MocaUtil.isValidPhoneNumber(phoneNo)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Kept under the normalized number, the key that checkUserCbOnInvite matches the answer
        // with.
        String mobile = MocaUtil.normalizePhoneNumber(phoneNo);
        // An empty name is replaced by the number.
        mInviteContacts.put(mobile, new String[]{TextUtils.isEmpty(name) ? mobile : name, MocaUtil.getNotNull(email)});
        // The kind "invite" holds no "chkusr", so checkUser sends it at once.
        checkUser("invite", mobile);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Reads the device's address book (in batches, on its own thread), stores it and sends its
     * numbers to the server, which answers which of them are users.
     */
    @Override
    public MOCA_STATUS_CODE synchronizeContacts(boolean pollDedicatedContact) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Without contacts permission no read starts.
        if (!MocaResourcePermission.has(MocaResourcePermission.ResourceType.READ_CONTACTS)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_RESOURCE_PERMISSION_REQUIRED;
        }
        if (pollDedicatedContact) {
            MocaUtilDeviceContacts.setForceUpdate();
        }
        // Each call starts a new reader thread, whose batches arrive in mDeviceContactsListener.
        new MocaUtilDeviceContacts(mContext, "sync", mDeviceContactsListener).start();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Everything again from the server and the device; deleteAll forgets the last sync time
     * first, so the whole list comes.
     */
    @Override
    public MOCA_STATUS_CODE synchronizeAll(boolean deleteAll) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (deleteAll) {
            // Sets the last sync to -1 before doFullSync reads it.
            mUserAccount.setLastSyncContactsTime("syncall", -1L);
        }
        doFullSync(true, false);
        synchronizeContacts(true);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Device contacts by number from the last address-book read, served by getDeviceContact.
     */
    private final HashMap<String, MocaUtilDeviceContacts.Contact> mDeviceContacts = new HashMap<>();
    /**
     * Numbers gathered across batches until the read completes, then sent and cleared.
     */
    private final List<String> mSyncNumbers = new ArrayList<>();

    private final MocaUtilDeviceContacts.OnMocaUtilDeviceContactsListener mDeviceContactsListener = new MocaUtilDeviceContacts.OnMocaUtilDeviceContactsListener() {
        @Override
        public void onMocaUtilDeviceContacts(String id, int count, int maxCount, final List<MocaUtilDeviceContacts.Contact> list, final boolean completed) {
            // Each batch is handled in its own post on the main thread, so the two collections
            // above are touched from that thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each batch is stored before its numbers are gathered.
                    DB_AddressBook.getInstance().bulkInserts(mUserAccount.ccmobile(), list);
                    for (MocaUtilDeviceContacts.Contact contact : list) {
                        mDeviceContacts.put(contact.number, contact);
                        mSyncNumbers.add(contact.number);
                    }
                    if (completed) {
                        mUserAccount.lastSyncTimeSent = System.currentTimeMillis();
                        mUserAccount.setSelfStatus("devicecontacts", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetUrl);
                        // The numbers go as one comma list such as "a,b,c". If none were gathered,
                        // no request is sent.
                        if (mSyncNumbers.size() != 0) {
                            MocaRequestBuilder.postSyncContacts(TextUtils.join(",", mSyncNumbers));
                        }
                        mSyncNumbers.clear();
                        postContactsToUi(true);
                    }
                }
            });
        }

        @Override
        public void onMocaUtilDeviceContacts(String id, String status) {
        }
    };

    /**
     * The device's contact for a number, as the last read of the address book found it.
     */
    protected MocaUtilDeviceContacts.Contact getDeviceContact(String mobile) {
        return mDeviceContacts.get(mobile);
    }

    /**
     * The device's contact for a number, read again from the address book now.
     */
    protected MocaUtilDeviceContacts.Contact getUpdateContact(String mobile) {
        final List<MocaUtilDeviceContacts.Contact> found = new ArrayList<>();
        MocaUtilDeviceContacts reader = new MocaUtilDeviceContacts(mContext, "update", new MocaUtilDeviceContacts.OnMocaUtilDeviceContactsListener() {
            @Override
            public void onMocaUtilDeviceContacts(String id, int count, int maxCount, List<MocaUtilDeviceContacts.Contact> list, boolean completed) {
                found.addAll(list);
            }

            @Override
            public void onMocaUtilDeviceContacts(String id, String status) {
            }
        });
        List<String> numbers = new ArrayList<>();
        numbers.add(mobile);
        reader.setRequiredNumber("sub", numbers);
        reader.querySubContacts();
        // found is read right after querySubContacts returns, so only contacts the listener
        // delivered by then count.
        if (found.size() != 0) {
            // A match replaces the cached entry. Otherwise the cached entry, or null, is returned.
            mDeviceContacts.put(mobile, found.get(0));
        }
        return mDeviceContacts.get(mobile);
    }

    /**
     * The address book as MOCA_CONTACT: all reloads the kept list, a number returns its entry
     * (read from the table when not kept yet), null when unknown.
     */
    protected synchronized MOCA_CONTACT getMocaContact(boolean all, String mobile) {
        if (DB_AddressBook.getInstance() == null) {
            return null;
        }
        if (all) {
            // all rebuilds the cache from the table; a null row list leaves it empty.
            mContacts.clear();
            List<DB_Common.ContactValue> rows = DB_AddressBook.getInstance().getAll();
            if (rows != null) {
                for (DB_Common.ContactValue value : rows) {
                    mContacts.put(value.rMobileNo, new MOCA_CONTACT(value));
                }
            }
        }
        if (TextUtils.isEmpty(mobile)) {
            return null;
        }
        MOCA_CONTACT contact = mContacts.get(mobile);
        // A number not in the cache is read from the table once and cached.
        if (contact == null) {
            DB_Common.ContactValue value = DB_AddressBook.getInstance().get(mobile);
            if (value != null) {
                contact = new MOCA_CONTACT(value);
                mContacts.put(mobile, contact);
            }
        }
        return contact;
    }

    private final Runnable mPostContacts = new Runnable() {
        @Override
        public void run() {
            List<MOCA_CONTACT> users = new ArrayList<>();
            List<MOCA_CONTACT> others = new ArrayList<>();
            // The cache is rebuilt and read under the lock getMocaContact uses; sorting and the
            // listener call run outside it.
            synchronized (MocaImpl.this) {
                getMocaContact(true, null);
                for (MOCA_CONTACT contact : mContacts.values()) {
                    if (contact.isDeleted) {
                        continue;
                    }
                    // A server contact, or any state but NotRegister, goes to users. Deleted
                    // contacts go to neither list.
                    if (contact.isServerContact || contact.state != MocaCommon.MOCA_USER_STATUS.NotRegister) {
                        users.add(contact);
                    } else {
                        others.add(contact);
                    }
                }
            }
            MocaSort.contact(users);
            MocaSort.contact(others);
            mUiListener.onContactList(users, others);
        }
    };

    protected void postContactsToUi(boolean reload) {
        postContactsToUi(reload, 0L);
    }

    /**
     * The contact list to the UI: the users of the service, then the others (to invite). Asked
     * again before it went, it goes once.
     */
    protected void postContactsToUi(boolean reload, long delay) {
        mHandler.removeCallbacks(mPostContacts);
        mHandler.postDelayed(mPostContacts, delay);
    }

    protected void checkUser(String kind, String mobile) {
        // Checks of one number ("chkusr") take turns in MocaRequestBuilder's queue; other kinds go
        // at once.
        MocaRequestBuilder.postCheckUser(!kind.contains("chkusr"), kind, 0, mobile);
    }

    /**
     * Numbers are checked in batches; the last batch's kind ends with "last".
     */
    protected void checkUsersByBatch(String kind, List<String> mobiles) {
        // Ceiling division: 1001 numbers give (1001 + 499) / 500 = 3 batches, and an empty list
        // gives 0 and sends nothing.
        int batches = (mobiles.size() + CHECK_USER_BATCH - 1) / CHECK_USER_BATCH;
        for (int i = 0; i < batches; i++) {
            // subList is a view of mobiles, joined at once, so mobiles must not change while this
            // runs.
            List<String> batch = mobiles.subList(i * CHECK_USER_BATCH, Math.min(mobiles.size(), (i + 1) * CHECK_USER_BATCH));
            // The batch index is the third argument. With 3 batches the kinds are kind, kind and
            // kind + "last".
            MocaRequestBuilder.postCheckUser(false, kind + (i == batches - 1 ? "last" : ""), i, TextUtils.join(",", batch));
        }
    }

    /**
     * Answer to the check of a number being invited.
     */
    protected void checkUserCbOnInvite(boolean isMocaUser, String mobile) {
        // remove takes the entry out, so a repeated answer for the number does nothing.
        String[] invite = mInviteContacts.remove(mobile);
        if (invite == null) {
            return;
        }
        if (isMocaUser) {
            // An invited number that turns out to be a user is added as a "Mobile" contact.
            addContact(mobile, invite[0], "Mobile", invite[1]);
        } else {
            MocaRequestBuilder.postInviteFriend(mobile, "", invite[1]);
        }
    }

    /**
     * Answer to a batch check: users found are marked registered, the next queued batch goes.
     */
    protected void onCheckUserReceived(String kind, List<String> mocaUsers, List<String> nonMocaUsers) {
        for (String mobile : mocaUsers) {
            DB_Common.ContactValue value = DB_AddressBook.getInstance().get(mobile);
            // Only rows still NotRegistered change to Registered.
            if (value != null && value.state == DB_Common.ContactState.NotRegistered) {
                ContentValues values = new ContentValues();
                values.put(DB_AddressBook.Column.State.name(), DB_Common.ContactState.Registered.ordinal());
                DB_AddressBook.getInstance().update(values, mobile);
            }
        }
        // A false result while the account is in GetOnlyContactsReqCheckUser completes the sync
        // status.
        boolean more = MocaRequestBuilder.continueCheckUser("both");
        if (!more && mUserAccount.getSelfStatus() == MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser) {
            mUserAccount.setSelfStatus("checkuser", MocaCommon.SelfUserStatus.AllCompleted);
        }
        postContactsToUi(true);
    }

    @Override
    public MOCA_STATUS_CODE getContactsPresence() {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postGetContactsPresence();
    }

    @Override
    public MOCA_STATUS_CODE getContactPresence(String contactNo) {
        return MocaRequestBuilder.postGetContactPresence(contactNo);
    }

    @Override
    public MOCA_STATUS_CODE getContactClientInfo(String contactNo) {
        return MocaRequestBuilder.postGetContactClientInfo(contactNo);
    }

    @Override
    public MOCA_STATUS_CODE getContactsLocation() {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postGetContactsLocation();
    }

    @Override
    public MOCA_STATUS_CODE publishLocation(String latitude, String longitude) {
        // Every caller passes the latitude, then the longitude.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Invalid coordinates are refused before sending.
        if (!MocaUtil.isValidLocation(latitude, longitude)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postGeoInfo(latitude, longitude);
    }

    /**
     * The device's place (latitude, longitude, as the callers pass them), for the server to pick
     * the media relay near it.
     */
    @Override
    public MOCA_STATUS_CODE setLocation(String latitude, String longitude) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // The coordinates go to the account object's geo-based request; null is passed as its
        // third argument.
        return mUserAccount.requestGeoBasedTurnDetails(latitude, longitude, null);
    }

    @Override
    public MOCA_STATUS_CODE setNetworkPreference(boolean isChange) {
        return MOCA_STATUS_CODE.MOCA_STATUS_NOT_SUPPORTED;
    }

    // endregion

    // region Groups

    @Override
    public MOCA_STATUS_CODE createGroup(String groupName) {
        // Without a member list, null goes to the request.
        return createGroup(groupName, null);
    }

    /**
     * The server answers with the new group; MocaImplCB then adds the members one by one.
     */
    @Override
    public MOCA_STATUS_CODE createGroup(String groupName, List<String> contactList) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(groupName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postCreateGroup(groupName, contactList);
    }

    @Override
    public MOCA_STATUS_CODE deleteGroup(String groupId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteGroup(groupId);
    }

    /**
     * Removes a group this user has left from this device, and from the account's other devices.
     */
    @Override
    public MOCA_STATUS_CODE removeGroup(String groupId) {
        // Fails when the group is not stored here.
        if (DB_GroupTable.getInstance() == null || DB_GroupTable.getInstance().getByGroupId(groupId) == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Messages, members, the group row and the picture file go, in that order. The server is
        // told only while logged in, so a removal made offline stays local.
        DB_ImTable.getInstance().deleteByGroupId(groupId);
        DB_GroupContactTable.getInstance().deleteByGroupId(groupId);
        DB_GroupTable.getInstance().delete(groupId);
        MocaFileUtil.deleteFile(MocaFileUtil.getFileNameGroup(groupId, true));
        if (mUserAccount.isActive()) {
            MocaRequestBuilder.postRemoveGroup(groupId);
        }
        postGroupsToUi();
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE renameGroup(String groupId, String newGroupName) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postRenameGroup(groupId, newGroupName);
    }

    @Override
    public MOCA_STATUS_CODE exitFromGroup(String groupId, boolean isDeleteGroup) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postExitFromGroup(groupId);
    }

    @Override
    public MOCA_STATUS_CODE addContactToGroup(String groupId, String phoneNo, String displayName, String type, String email) {
        // Every caller passes the group id, the number, the name, the number's type, then the
        // e-mail.
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // The stored group supplies the name that the request carries, base64-encoded.
        DB_Common.GroupValue group = DB_GroupTable.getInstance().getByGroupId(groupId);
        if (group == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postAddContactToGroup(phoneNo, MocaUtil.base64Encode(MocaUtil.getNotNull(displayName)), MocaUtil.getNotNull(type),
                MocaUtil.getNotNull(email), groupId, MocaUtil.base64Encode(group.name), true, MocaUtil.GUID("tid_1_"));
    }

    @Override
    public MOCA_STATUS_CODE changeGroupRole(String groupId, String phoneNo, MOCA_GROUP_ROLE role) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postChangeGroupRole(groupId, phoneNo, role);
    }

    @Override
    public MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String phoneNo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postDeleteContactFromGroup(phoneNo, groupId);
    }

    /**
     * Lets a member see the group's past messages or not; every caller passes the group id, the
     * member, then whether to turn it on.
     */
    @Override
    public MOCA_STATUS_CODE groupHistory(String groupId, String phoneNo, boolean historyOn) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postGroupHistory(groupId, phoneNo, historyOn);
    }

    @Override
    public MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enable) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postSetGroupEnabled(groupId, enable);
    }

    @Override
    public List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId) {
        List<MOCA_GROUP_CONTACT> list = new ArrayList<>();
        if (DB_GroupContactTable.getInstance() == null) {
            return list;
        }
        // Each member gets the group's name when the group row exists.
        DB_Common.GroupValue group = DB_GroupTable.getInstance().getByGroupId(groupId);
        for (DB_Common.GroupContactValue value : DB_GroupContactTable.getInstance().getContactsByGroupId(groupId)) {
            MOCA_GROUP_CONTACT contact = new MOCA_GROUP_CONTACT(value);
            if (group != null) {
                contact.groupName = group.name;
            }
            list.add(contact);
        }
        return list;
    }

    final Runnable mPostGroups = new Runnable() {
        @Override
        public void run() {
            List<MOCA_GROUP_CONTACT> list = new ArrayList<>();
            List<DB_Common.GroupValue> rows = DB_GroupTable.getInstance().getAll();
            if (rows != null) {
                for (DB_Common.GroupValue value : rows) {
                    list.add(new MOCA_GROUP_CONTACT(value));
                }
            }
            mUiListener.onGroupContactList(list);
        }
    };

    protected void postGroupsToUi() {
        // Posted without delay; a burst of calls before the main thread runs still ends in one
        // post.
        mHandler.removeCallbacks(mPostGroups);
        mHandler.post(mPostGroups);
    }

    // endregion

    // region Profile, privacy, my status

    /**
     * Publishes presence and status message; the server's answer updates the account.
     */
    @Override
    public MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String presenceInfo) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // Presence name and text are both base64-encoded; a null text becomes "".
        return MocaRequestBuilder.postSetProfileInfo(MocaUtil.base64Encode(presence.name()), MocaUtil.base64Encode(MocaUtil.getNotNull(presenceInfo)));
    }

    @Override
    public String getProfileDisplayName() {
        return mUserAccount.displayName;
    }

    @Override
    public MOCA_STATUS_CODE setProfileDisplayName(String displayName) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(displayName)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // Sent as an update of kind "selfdisplayname"; mUserAccount.displayName is not changed
        // here.
        return MocaRequestBuilder.postUpdate(MocaUtil.GUID("sdn"), "selfdisplayname", displayName);
    }

    @Override
    public MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy) {
        if (!mUserAccount.isActive() || privacy == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postUpdatePrivacy(privacy);
    }

    @Override
    public MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE myStatusPrivacyType, List<String> contactList) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // The selected-contacts types need at least one contact.
        boolean needsList = myStatusPrivacyType == MocaSettings.MOCA_PRIVACY_TYPE.ONLY_SELECTED_CONTACTS
                || myStatusPrivacyType == MocaSettings.MOCA_PRIVACY_TYPE.EXCLUDE_SELECTED_CONTACTS;
        if (needsList && (contactList == null || contactList.size() == 0)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        return MocaRequestBuilder.postUpdateMyStatusPrivacy(myStatusPrivacyType, contactList);
    }

    /**
     * Every caller passes the type, the text or file path, the caption, then the status id (kept
     * when given). A text goes at once; a picture or video is uploaded first and MocaImplCB posts
     * the status once it is up.
     */
    @Override
    public MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE type, String payload, String caption, StringBuffer msgId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        if (TextUtils.isEmpty(payload)) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        // A given id is reused, and when a status with that id is already stored no second row is
        // added.
        String sid = msgId.length() != 0 ? msgId.toString() : MocaUtil.GUID("st");
        if (DB_MyStatus.getInstance().get(sid) == null) {
            DB_Common.MyStatusValue value = new DB_Common.MyStatusValue();
            value.sid = sid;
            value.mobileNo = mUserAccount.ccmobile();
            value.caption = MocaUtil.getNotNull(caption);
            value.type = type;
            value.time = System.currentTimeMillis();
            value.status = MOCA_DIRECTION_STATUS.Sending;
            // A text is kept in the row; a file is kept by path, name and size.
            if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
                value.text = payload;
            } else {
                value.filepath = payload;
                value.filename = MocaFileUtil.getFilename(payload);
                value.filesize = MocaFileUtil.getFileSize(payload);
            }
            DB_MyStatus.getInstance().insert(value);
        }
        if (msgId.length() == 0) {
            msgId.append(sid);
        }
        // A text goes out at once; a file continues below with an upload request.
        if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
            return MocaRequestBuilder.postMyStatus(sid, type, payload, MocaUtil.getNotNull(caption));
        }
        MocaFileInfo info = new MocaFileInfo("upload", payload);
        if (info.getFileSize() <= 0) {
            return MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        }
        info.isMyStatus = true;
        info.setId(sid);
        info.setContactInfo(mUserAccount.ccmobile(), mUserAccount.ccmobile());
        info.setCaption(caption);
        info.setTime(System.currentTimeMillis());
        info.setMime();
        MocaSessionController.updateFtInfo(info);
        // The upload is addressed to this account's number with no ttl.
        return MocaRequestBuilder.postFileUploadRequest(false, sid, mUserAccount.ccmobile(), info.getFileName(), "" + info.getFileSize(), "", info.getTime(), "");
    }

    @Override
    public MOCA_STATUS_CODE deleteMyStatus(String imId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postMyStatusDelete(imId);
    }

    /**
     * Mutes (or not) a contact's statuses here; every caller passes the contact's number. The
     * muted contacts then go to the UI.
     */
    @Override
    public MOCA_STATUS_CODE setMyStatusMute(String contactNo, boolean mute) {
        if (DB_MyStatus.getInstance() == null) {
            return MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE;
        }
        // A mute is a status row keyed "mute_" plus the number. The old row is deleted first, so
        // muting twice keeps one row.
        String sid = "mute_" + contactNo;
        DB_MyStatus.getInstance().delete(sid);
        if (mute) {
            DB_Common.MyStatusValue value = new DB_Common.MyStatusValue();
            value.sid = sid;
            value.mobileNo = contactNo;
            value.muteStartAt = System.currentTimeMillis();
            value.status = MOCA_DIRECTION_STATUS.None;
            DB_MyStatus.getInstance().insert(value);
        }
        List<String> muted = new ArrayList<>();
        List<DB_Common.MyStatusValue> rows = DB_MyStatus.getInstance().getMutedContacts();
        if (rows != null) {
            for (DB_Common.MyStatusValue value : rows) {
                muted.add(value.mobileNo);
            }
        }
        // The listener is called directly, not posted, so it runs on the caller's thread.
        mUiListener.onMyStatusMutedContacts(muted);
        return MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    @Override
    public MOCA_STATUS_CODE updateViewCountForMyStatus(String imId) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postMyStatusViewCount(imId);
    }

    @Override
    public MOCA_STATUS_CODE updateLikesForMyStatus(String imId, boolean isLike) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postMyStatusForLike(imId, isLike);
    }

    @Override
    public MOCA_STATUS_CODE getViewDetailsForMyStatus(String imId) {
        return MocaRequestBuilder.postMyStatusViewDetails(imId);
    }

    @Override
    public MOCA_STATUS_CODE getLikeDislikeDetailsForMyStatus(String imId) {
        return MocaRequestBuilder.postMyStatusForGetLike(imId);
    }

    // endregion

    // region Notification settings

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotifications() {
        return getNotifications(DB_Common.NotificationType.Default, "");
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId) {
        return getNotifications(DB_Common.NotificationType.Group, groupId);
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo) {
        return getNotifications(DB_Common.NotificationType.Contact, contactNo);
    }

    /**
     * The stored settings of the app, a contact or a group; a first ask stores the defaults.
     */
    protected MocaSettings.MOCA_NOTIFICATIONS getNotifications(DB_Common.NotificationType type, String id) {
        if (DB_NotificationTable.getInstance() == null) {
            return new MocaSettings.MOCA_NOTIFICATIONS();
        }
        DB_Common.NotificationInfo info = DB_NotificationTable.getInstance().get(type, id);
        if (info == null) {
            info = new DB_Common.NotificationInfo();
            info.type = type;
            // The app-wide default row has an empty id.
            info.rMobileOrGid = type == DB_Common.NotificationType.Default ? "" : MocaUtil.getNotNull(id);
            DB_NotificationTable.getInstance().insert(info);
        }
        info.normalize();
        return new MocaSettings.MOCA_NOTIFICATIONS(info);
    }

    @Override
    public MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notificationSetting) {
        if (notificationSetting == null || DB_NotificationTable.getInstance() == null) {
            return notificationSetting;
        }
        DB_Common.NotificationType type = notificationSetting.type;
        // Group settings are keyed by gid and the others by rMobile.
        String id = type == DB_Common.NotificationType.Group ? notificationSetting.gid : notificationSetting.rMobile;
        // Called for its side effect: it stores defaults when no row exists, so the get below
        // finds one.
        getNotifications(type, id);
        DB_Common.NotificationInfo info = DB_NotificationTable.getInstance().get(type, id);
        info.normalize();
        // The changed columns are built from the stored row and the new settings, and the answer
        // is read back from the table.
        DB_NotificationTable.getInstance().update(info.getContentValues(notificationSetting), type, id);
        return getNotifications(type, id);
    }

    @Override
    public MOCA_STATUS_CODE muteGroup(String groupId, boolean mute) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        // A group mute names the group with a null contact; a contact mute does the reverse.
        return MocaRequestBuilder.postMute(groupId, null, mute);
    }

    @Override
    public MOCA_STATUS_CODE muteContact(String contactNo, boolean mute) {
        if (!mUserAccount.isActive()) {
            return MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED;
        }
        return MocaRequestBuilder.postMute(null, contactNo, mute);
    }

    // endregion

    // region Statics the engine uses

    /**
     * True when the number is the logged-in account's own; a number without "+" is read with the
     * account's country code.
     */
    protected static boolean isSelf(String mobile) {
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(mUserAccount.mobile)) {
            return false;
        }
        return mUserAccount.ccmobile().equals(MocaUtil.getCCodePhone(mobile));
    }

    protected static void showToast(final String text) {
        // Posted, so it may be called from any thread; the toast shows on the main Looper using
        // mContext.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Files of the app's own folders need no permission; others need storage permission before
     * Android 10.
     */
    protected static boolean hasFileReadWritePermission(boolean isUpload, String fileName) {
        // The parent of the files directory is the app's data folder, so files under its cache or
        // databases folders count as well.
        if (!TextUtils.isEmpty(fileName) && fileName.startsWith(mContext.getFilesDir().getParent())) {
            return true;
        }
        // From Android 10 (API 29, VERSION_CODES.Q) this returns true without asking for storage
        // permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || MocaResourcePermission.has(MocaResourcePermission.ResourceType.WRITE_EXTERNAL_STORAGE);
    }

    // endregion
}
