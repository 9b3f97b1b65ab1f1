package com.brivera.android;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Takes raw engine callbacks and push messages and hands them to the Handler thread. There it
 * parses them, updates local tables and account state, and forwards results to the UI listener.
 * Certificate parsing is the only work done on another thread.
 */
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {
    private static final String TAG = "MocaImplCB";
    /**
     * Handler() binds to the Looper of the thread that constructs this object, so this object must
     * be created on a thread with a Looper. Every PostToUi, deferred termination and certificate
     * result then runs on that thread in posting order.
     */
    private final Handler mHandler = new Handler();

    private static final long CONNECTING_TIMEOUT = 30000L; // 30 seconds
    private static final long INCOMING_CONF_TIMEOUT = 45000L; // 45 seconds
    private static final long INCOMING_CALL_TIMEOUT = 20000L; // 20 seconds
    private final OnMocaListener mUiListener;
    private final MocaImpl mMocaImpl;

    /**
     * Static: shared by every instance of this class.
     */
    private static final HashMap<String, String> mCustomPics = new HashMap<>();
    private static final List<String> mPendingAutoDeleteIms = new ArrayList<>();
    private DelayTerminatedMsg mDelayTerminatedMsg;
    private final boolean IGNORE_GROUP_READ = true;
    private final List<String> mDiffCheckUsers = new ArrayList<>();
    /**
     * Pairs of ("gid,mobile", info message id) for owners added during a full group sync. A pair
     * is used up when an update removes that member. The list is cleared when a contact sync
     * completes.
     */
    private final List<Pair<String, String>> mGroupOwnerDeleteAccountPatch = new ArrayList<>();
    private final HashMap<String, Timeout> mTimeOut = new HashMap<>();
    private final HashMap<String, String> mDocSharePresenter = new HashMap<>();
    private final HashMap<String, String> mDocShareSlideNo = new HashMap<>();

    protected MocaImplCB(MocaImpl mocaImpl, OnMocaListener uiListener) {
        this.mMocaImpl = mocaImpl;
        this.mUiListener = uiListener;
    }


    /**
     * Static, so ids keep increasing across instances. Both Callback and postFcm advance it.
     */
    private static int mCallbackId;

    // Replays a terminated call callback after a delay
    private class DelayTerminatedMsg implements Runnable {
        private final int callbackId;
        private final MocaCommon.MOCA_CALLBACK_TYPE type;
        private final String message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.MOCA_CALLBACK_TYPE type, String message) {
            this.callbackId = callbackId;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            // The replayed message goes through the normal handler with no push info. Checks that
            // need fcm, such as the stale-request and missed-call steps, do not apply to it.
            handleCallback(callbackId, type, message, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Carries one raw message from the caller's thread to the Handler thread. The type is parsed
     * there, not at the caller.
     */
    private class PostToUi implements Runnable {
        private final int cbId;
        private final String message;
        private final MOCA_FCM_INFO fcm;

        PostToUi(int cbId, String message, MOCA_FCM_INFO fcm) {
            this.cbId = cbId;
            this.message = message;
            this.fcm = fcm;
        }

        @Override
        public void run() {
            // Any exception from parsing or handling is swallowed. A failing step drops the rest
            // of that one message's handling, and later callbacks are not affected.
            try {
                // The callback type is taken from the opening tag: the first 40 chars, up to and
                // including the first '>'. Example: a '>' at index 30 gives a 31-char tag. With no
                // '>' in the first 40 chars, indexOf gives -1, the cut falls at 0 and the tag is
                // empty.
                String start = message.substring(0, Math.min(message.length(), 40));
                MocaCommon.MOCA_CALLBACK_TYPE parse = MocaCommon.MOCA_CALLBACK_TYPE.parse(start.substring(0, start.indexOf(">") + 1));
                // Messages whose tag maps to no known type are dropped.
                if (parse == MocaCommon.MOCA_CALLBACK_TYPE.NONE) {
                    return;
                }
                handleCallback(cbId, parse, message, fcm);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected synchronized void Callback(String message) {
        // The id advances even for empty messages, so ids count calls, not dispatched callbacks.
        mCallbackId++;
        if (TextUtils.isEmpty(message)) return;

        PostToUi postToUi = new PostToUi(mCallbackId, message, null);
        mHandler.post(postToUi);
    }

    /**
     * Pushed messages take the same path as engine callbacks but keep their push info, which marks
     * the callback as fcm and supplies its timestamp. Unlike Callback, empty messages are not
     * skipped here.
     */
    protected void postFcm(final String message, final MOCA_FCM_INFO fcm) {
        mCallbackId++;
        mHandler.post(new PostToUi(mCallbackId, message, fcm));
    }

    /**
     * Handles a callback message from the Moca SDK on the UI thread.
     */
    private void handleCallback(int cbId, MocaCommon.MOCA_CALLBACK_TYPE cbType, String message, final MOCA_FCM_INFO fcm) {
        boolean isReadMore = false;
        // isReadMore is always false here.
        HashMap<String, String> hmCB = MocaUnrollXml.parse(cbType, isReadMore, message);
        String status = hmCB.get("status");
        boolean isFcm = false;
        // A callback counts as pushed when the parsed map already has an "fcm" key or push info
        // came with it. In the second case the key is added, so later readers of hmCB see it too.
        if (hmCB.containsKey("fcm")) isFcm = true;
        else if (fcm != null) {
            isFcm = true;
            hmCB.put("fcm", "fcm");
        }
        // Push callbacks are stamped with the push time, others with the time of handling. This is
        // the fallback time for messages without a usable timestamp.
        long when = fcm != null ? fcm.when : System.currentTimeMillis();
        boolean isSuccess;

        // Status is made lowercase and never null. The string switch under REGISTER therefore
        // cannot throw on a missing status, and every comparison uses lowercase literals.
        if (status == null) status = "";
        status = status.toLowerCase();
        isSuccess = status.equals("success");
        switch (cbType) {
            case MEDIA_READ:
            case GROUP_MEDIA_READ:
            case FILE_READ:
            case GROUP_FILE_READ:
            case GROUP_IM_READ:
            case IM_READ: {
                if (!isSuccess) break;

                boolean isMedia = cbType == MocaCommon.MOCA_CALLBACK_TYPE.MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.FILE_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_FILE_READ;
                String fromMobile = hmCB.get("mobile");
                if (TextUtils.isEmpty(fromMobile)) {
                    fromMobile = hmCB.get("frommobile");
                }
                boolean isSelf = MocaImpl.isSelf(fromMobile);
                // Group read receipts from other parties are ignored
                if (!isSelf && (cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_FILE_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_IM_READ)) {
                    return;
                }

                // Media and file receipts carry "fileid". When it is missing, "imid" is used
                // instead.
                String imId = hmCB.get(isMedia ? "fileid" : "imid");
                if (TextUtils.isEmpty(imId)) {
                    imId = hmCB.get("imid");
                }

                // A comma-separated id list is a batch receipt. All listed ids are marked read at
                // once. The UI then gets one group call and one direct call, with the ids not
                // already read locally. The first reported message's peer or group id is the
                // target for both calls. Example: ids "a,b", with a in group g1 and b direct,
                // report target g1 for both.
                if (!TextUtils.isEmpty(imId) && imId.contains(",")) {
                    String[] ids = imId.split(",");
                    List<DB_Common.ImValue> imValues = DB_ImTable.getInstance().getByImIds(ids);
                    // If none of the listed ids is stored, the batch is ignored.
                    if (imValues.size() != 0) {
                        DB_ImTable.getInstance().markAsRead(false, ids);
                        List<String> p2pIds = new ArrayList<>();
                        List<String> groupIds = new ArrayList<>();
                        String target = null;
                        for (DB_Common.ImValue value : imValues) {
                            // Received messages already read locally were reported before and are
                            // skipped.
                            if (value.isReceived && value.localStatus == MOCA_DIRECTION_STATUS.Read) continue;

                            if (!TextUtils.isEmpty(value.gid)) {
                                groupIds.add(value.imId);
                            } else {
                                p2pIds.add(value.imId);
                            }
                            if (target == null) {
                                target = TextUtils.isEmpty(value.gid) ? value.rMobileNo : value.gid;
                            }
                        }
                        if (groupIds.size() != 0) {
                            mUiListener.onReceivedGroupIMsRead(target, groupIds, isSelf);
                        }
                        if (p2pIds.size() != 0) {
                            mUiListener.onReceivedIMsRead(target, p2pIds, isSelf);
                        }
                    }
                    break;
                }

                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                if (imValue != null) {
                    // The group id comes from the receipt, not from the stored row. Without it the
                    // receipt is reported as a direct receipt to the stored peer.
                    String gid = hmCB.get("groupid");
                    ContentValues values = new ContentValues();
                    // Local status is set only when it is not already Read. imValue keeps the
                    // values from before this update, so the check below still sees the old local
                    // status.
                    if (imValue.localStatus != MOCA_DIRECTION_STATUS.Read) {
                        values.put(DB_ImTable.Column.LocalStatus.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                    }
                    values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                    values.put(DB_ImTable.Column.ReadTime.name(), System.currentTimeMillis());
                    DB_ImTable.getInstance().update(values, imId);

                    // A received message already read locally has its row refreshed, but no
                    // callback is sent.
                    if (imValue.isReceived && imValue.localStatus == MOCA_DIRECTION_STATUS.Read) break;

                    if (isMedia) {
                        if (!TextUtils.isEmpty(gid)) {
                            mUiListener.onReceivedGroupMediaRead(gid, fromMobile, imId, isSelf);
                        } else {
                            mUiListener.onReceivedMediaRead(imValue.rMobileNo, imId, isSelf);
                        }
                    } else {
                        if (!TextUtils.isEmpty(gid)) {
                            mUiListener.onReceivedGroupIMRead(gid, fromMobile, imId, isSelf);
                        } else {
                            mUiListener.onReceivedIMRead(imValue.rMobileNo, imId, isSelf);
                        }
                    }
                }
                break;
            }
            case NOTIFY: {
                handleNotify(cbType, message, hmCB, null, fcm);
                break;
            }
            case SERVER_INFO: {
                String type = hmCB.get("type");
                MocaImpl.mServerDomain = hmCB.get("domain");
                String name = hmCB.get("name");
                mUiListener.onServerInfo(type, MocaImpl.mServerDomain, name);
                break;
            }
            case CERTS: {
                // Certificate parsing and validation run off the Handler thread. Only the
                // validation result is posted back to it.
                new Thread() {
                    @Override
                    public void run() {
                        // A known common name with no recorded failure is confirmed valid at once,
                        // without parsing again.
                        if (!TextUtils.isEmpty(MocaImpl.mUserAccount.certMgr.getCommonName())
                                && !MocaImpl.mMocaEngine.isCertFailed) {
                            MocaImpl.mBriveRaInterface.UpdateCertValidation(true, "");
                        } else {
                            long start = System.currentTimeMillis();
                            // The manager is reset before parsing, so values from an earlier
                            // certificate do not survive. If parsing fails, nothing is reported.
                            MocaImpl.mUserAccount.certMgr.reset();
                            boolean parsed = MocaUnrollXml.parseCert(message);

                            if (!parsed) return;

                            String commonName = MocaImpl.mUserAccount.certMgr.getCommonName();
                            // The common name stands in for the server domain only when
                            // SERVER_INFO has not set one.
                            if (TextUtils.isEmpty(MocaImpl.mServerDomain)) MocaImpl.mServerDomain = commonName;

                            long lastCheckAt = MocaImpl.mUserAccount.certMgr.lastCheckAt();
                            // Validation runs at most once per 60000 ms (60 s); -1 means never
                            // checked. Example: a last check 45 s ago skips validation and reports
                            // nothing.
                            if (lastCheckAt == -1 || System.currentTimeMillis() - lastCheckAt > 60000L) {
                                final boolean isValid = MocaImpl.mUserAccount.certMgr.validate();
                                final String errorMsg = MocaImpl.mUserAccount.certMgr.getError();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MocaImpl.mBriveRaInterface.UpdateCertValidation(isValid, errorMsg);
                                    }
                                });
                            }
                        }
                    }
                }.start();
                break;
            }
            case CERT_VERIFY_STATUS: {
                String certStatus = MocaUnrollXml.getValue(message, "certverifystatus");
                boolean isValid = true;
                // Only the literal "failed" marks the certificate invalid. A missing or any other
                // value counts as valid.
                if (certStatus != null && certStatus.equals("failed")) {
                    isValid = false;
                }
                MocaImpl.mMocaEngine.isCertFailed = !isValid;
                String errorMsg = MocaImpl.mUserAccount.certMgr.getError();
                mUiListener.onCertVerifyStatus(isValid, errorMsg);

                // An invalid certificate deactivates the SDK and leaves it in the cert error
                // state.
                if (!isValid) {
                    mMocaImpl.setActivate(false, false);
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                break;
            }
            case REGISTER:
                switch (status) {
                    // An already registered account logs in directly.
                    case "registered": {
                        mMocaImpl.doLogin();
                        handleClientVersion(status, hmCB);
                        break;
                    }
                    // success, pending and smsoff all mean a new registration waiting for
                    // authorization, so each starts the auth timer.
                    case "success": {
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_REGISTER_PENDING;
                        MocaImpl.mUserAccount.setNewUser(true);
                        mMocaImpl.setAuthTimer(true, false);
                        mUiListener.onNewRegistration(MocaImpl.mUserAccount.ccmobile());
                        break;
                    }
                    case "smsoff":
                    case "pending": {
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_REGISTER_PENDING;
                        MocaImpl.mUserAccount.setNewUser(true);
                        mMocaImpl.setAuthTimer(true, false);
                        if (status.equals("smsoff")) {
                            String code = MocaUtil.getSmaller(hmCB.get("code"));
                            String message1 = hmCB.get("message");
                            // With smsoff, a code other than 1001 together with a non-empty
                            // message is reported as an error. Otherwise the UI gets no callback
                            // for this step.
                            boolean isError = !code.equals("1001") && !TextUtils.isEmpty(message1);
                            if (isError) {
                                // The message is base64 decoded. When decoding gives nothing, the
                                // raw text is shown.
                                String decode = MocaUtil.base64Decode(message1);
                                if (TextUtils.isEmpty(decode)) {
                                    decode = hmCB.get("message");
                                }
                                mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "Error: " + decode);
                            }
                        } else {
                            mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "pending");
                        }
                        break;
                    }
                    // busy also sets serverBusy and reports 503. The other failures report -1.
                    case "busy": {
                        mMocaImpl.setActivate(false, false);
                        MocaImpl.mMocaEngine.isConnected = false;
                        MocaImpl.mMocaEngine.serverBusy = true;
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                        mUiListener.onErrorOccurred("login", 503, "Server is busy");
                        break;
                    }
                    case "multi_login_not_supported": {
                        mMocaImpl.setActivate(false, false);
                        MocaImpl.mMocaEngine.isConnected = false;
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                        mUiListener.onErrorOccurred("login", -1, "Multi-login is not supported for basic user.");
                        break;
                    }
                    case "rejectclient": {
                        handleClientVersion(status, hmCB);
                        break;
                    }
                    default: {
                        // A failure with a message is reported as a login failure and returns
                        // before the deactivation below, so the SDK stays active. A failure
                        // without a message, or any unknown status, deactivates and reports a
                        // generic error.
                        if (status.equals("failure")) {
                            String errorMsg = hmCB.get("message");
                            if (!TextUtils.isEmpty(errorMsg)) {
                                MOCA_LOGIN_USER loginUser = new MOCA_LOGIN_USER(MocaImpl.mUserAccount);
                                String decode = MocaUtil.base64Decode(errorMsg);
                                if (TextUtils.isEmpty(decode)) {
                                    decode = hmCB.get("message");
                                }
                                // This one server text removes the stored account and the
                                // last-user record.
                                if ("Enter a valid mobile number".equalsIgnoreCase(decode)) {
                                    DB_AccountTable.getInstance().delete(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
                                    mMocaImpl.removeLastLoggedInUser();
                                }
                                mUiListener.onLoginStatus("fail", loginUser, "Error: " + decode);
                                return;
                            }
                        }
                        mMocaImpl.setActivate(false, false);
                        MocaImpl.mMocaEngine.isConnected = false;
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                        mUiListener.onErrorOccurred("login", -1, "Registration is not successful");
                        break;
                    }
                }
                break;
            case AUTHORIZE:
                if (isSuccess) {
                    MocaImpl.mUserAccount.setNewUser(true);
                    mMocaImpl.setAuthTimer(false, false);
                    mMocaImpl.doLogin();
                    String url = hmCB.get("welcomeurl");
                    if (!TextUtils.isEmpty(url)) {
                        // A welcome url ends the authorization wait. The stored auth timer is
                        // cleared to -1 in both preferences and the account table.
                        MocaSharedPref.putLong("authtimer" + MocaImpl.mUserAccount.ccmobile(), -1L);
                        DB_AccountTable.getInstance().setAuthTimer(-1L);
                        mUiListener.onReceivedWelcomeUrl(url);
                    }
                } else {
                    // Same rule as smsoff: code 1001 or an empty message gives a plain "fail".
                    // Anything else shows the server message raw, without base64 decoding.
                    String code = MocaUtil.getSmaller(hmCB.get("code"));
                    String anyError = hmCB.get("message");
                    boolean isError = !code.equals("1001") && !TextUtils.isEmpty(anyError);
                    if (isError) {
                        mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "Error: " + anyError);
                    } else {
                        mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "fail");
                    }
                }
                break;
            case RESEND_VERIFICATION_CODE: {
                // Both timer flags follow the result of the resend.
                mMocaImpl.setAuthTimer(isSuccess, isSuccess);
                if (isSuccess) {
                    mUiListener.onResendVerificationCode("success");
                    return;
                }

                String code = MocaUtil.getSmaller(hmCB.get("code"));
                String anyError = hmCB.get("message");
                if (!code.equals("1001") && !TextUtils.isEmpty(anyError)) {
                    mUiListener.onResendVerificationCode("Error: " + anyError);
                } else {
                    mUiListener.onResendVerificationCode("fail");
                }
                break;
            }
            case LOGIN:
                // ctoken is stored before the success check, so it is applied on failed logins
                // too.
                MocaRequestBuilder.setSelfInfo(hmCB.get("ctoken"));
                if (isSuccess) {
                    String atoken = hmCB.get("atoken");
                    String displayName = MocaUtil.base64Decode(hmCB.get("displayname"));
                    long now = System.currentTimeMillis();
                    long lastFetchedAt = MocaSharedPref.getLong("lstlgnat" + MocaImpl.mUserAccount.ccmobile(), -1L);
                    long firstLoginAt = MocaSharedPref.getLong("fstlgnat" + MocaImpl.mUserAccount.ccmobile(), -1L);
                    // fstlgnat is written once per account and never overwritten. lstlgnat is
                    // updated on every login.
                    if (firstLoginAt == -1) {
                        MocaSharedPref.putLong("fstlgnat" + MocaImpl.mUserAccount.ccmobile(), now);
                    }
                    MocaSharedPref.putLong("lstlgnat" + MocaImpl.mUserAccount.ccmobile(), now);

                    ContentValues values = new ContentValues();
                    // The preference value is replaced by the account row value. The row gets a
                    // first-login time only when it has none (<= 0).
                    firstLoginAt = DB_AccountTable.getInstance().get(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile).firstLoginAt;
                    if (firstLoginAt <= 0) {
                        values.put(DB_AccountTable.Column.FirstLoginAt.name(), now);
                    }
                    values.put(DB_AccountTable.Column.LastLoginAt.name(), now);
                    // The display name is written only when it decodes non-empty and differs from
                    // the cached one. The cached name itself is not changed here.
                    if (!TextUtils.isEmpty(displayName) && !MocaImpl.mUserAccount.displayName.equals(displayName)) {
                        values.put(DB_AccountTable.Column.DisplayName.name(), displayName);
                    }
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                    MocaImpl.mUserAccount.updateBaseUrl(hmCB);
                    MocaImpl.mMocaEngine.isRegistered = true;
                    MocaImpl.mUserAccount.resetOnNwReset = true;
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->login", MocaCommon.SelfUserStatus.LoggedIn);
                    MocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(hmCB.get("registereddevices"), MocaImpl.mUserAccount.regDeviceCount);

                    // A pending number change keeps the state at register pending and asks the UI
                    // to finish the change, instead of completing login.
                    boolean isChangeNumber = MocaImpl.mUserAccount.readChangeNumber();
                    if (isChangeNumber) {
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_REGISTER_PENDING;
                        mMocaImpl.setAuthTimer(true, false);
                        mUiListener.onChangeMobileNo(true, MocaImpl.mUserAccount.changeCCode, MocaImpl.mUserAccount.changeMobile, "");
                    } else {
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_ACTIVATED;
                        mMocaImpl.onLoggedIn(true);
                        if (TextUtils.isEmpty(displayName)) { // fetch the display name from the server when none is set
                            MocaRequestBuilder.postSelfDisplayName();
                        }

                        boolean syncAllContacts = true;
                        boolean syncAllConversations = true;
                        // With secure REST enabled, post-login work is queued as an HTTP request
                        // carrying the atoken. Otherwise a full sync of contacts and conversations
                        // starts at once and REST status is reported as "off".
                        if (MocaImpl.mEnableSecureRest2) {
                            MocaUrlInfo mocaUrlInfo = MocaHttpBuilder.get(MocaHttpRequestType.LOGIN, atoken);
                            MocaHttpManager.getInstance().add(mocaUrlInfo);
                        } else {
                            mMocaImpl.doFullSync(syncAllContacts, syncAllConversations);
                            mMocaImpl.onRestStatus(true, "off");
                        }
                    }

                    // Profile details and predefined texts are sent whether or not a number change
                    // is pending.
                    MocaSettings.ProfileDetail data = new MocaSettings.ProfileDetail();
                    data.set(hmCB);
                    mUiListener.onProfileDetails(data);

                    ArrayList<String> preDefinedTexts = MocaUtil.getList(MocaUtil.base64Decode(hmCB.get("clientpredefinedtexts")));
                    mUiListener.onPredefinedUiText(preDefinedTexts);
                } else {
                    mUiListener.onErrorOccurred("login", -1, "Login is not successful");
                }
                break;
            case UNREGISTER:
                if (isSuccess) {
                    // On success the device count is refreshed before the account is deactivated
                    // and deleted. The UI is told either way, with the mobile still read from the
                    // account.
                    MocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(hmCB.get("registereddevices"), MocaImpl.mUserAccount.regDeviceCount);
                    MocaImpl.mUserAccount.setActive(false);
                    MocaImpl.mUserAccount.activeDevices.clear();
                    mMocaImpl.deleteAccount();
                }
                mUiListener.onUserUnregistered(isSuccess, MocaImpl.mUserAccount.mobile);
                break;
            case CHANGE_NUMBER:
                if (isSuccess) {
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_REGISTER_PENDING;
                    // A failed change clears the pending target number.
                    MocaImpl.mUserAccount.saveChangeNumber(true);
                } else {
                    MocaImpl.mUserAccount.changeCCode = "";
                    MocaImpl.mUserAccount.changeMobile = "";
                }
                // No target number and a reply of at most two fields deactivates the account
                // without a UI callback. Any other reply is reported to the UI.
                if (TextUtils.isEmpty(MocaImpl.mUserAccount.changeMobile) && hmCB.size() <= 2) {
                    MocaImpl.mUserAccount.setActive(false);
                } else {
                    mMocaImpl.setAuthTimer(isSuccess, false);
                    String extra = hmCB.get("message");
                    if (!TextUtils.isEmpty(extra)) {
                        extra = "Error: " + extra;
                    }
                    mUiListener.onChangeMobileNo(isSuccess, MocaImpl.mUserAccount.changeCCode, MocaImpl.mUserAccount.changeMobile, extra);
                }
                break;
            case AUTHORIZE_NEW_NUMBER:
                // The same short reply with no target number is ignored here.
                if (TextUtils.isEmpty(MocaImpl.mUserAccount.changeMobile) && hmCB.size() <= 2) {
                    return;
                }

                // Successful authorization clears the auth timer in preferences and DB, drops the
                // saved change-number flag and switches accounts.
                if (isSuccess) {
                    mMocaImpl.setAuthTimer(false, false);
                    MocaSharedPref.putLong("authtimer" + MocaImpl.mUserAccount.ccmobile(), -1L);
                    DB_AccountTable.getInstance().setAuthTimer(-1L);
                    MocaImpl.mUserAccount.saveChangeNumber(false);
                    mMocaImpl.changeAccount();
                } else {
                    mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "fail");
                    mUiListener.onErrorOccurred("login", -1, "Change number authorization is not successful");
                }
                break;
            case SET_DEVICE_TOKEN:
                if (isSuccess) {// Update the DB
                    String token = DB_AccountTable.getInstance().getDeviceToken(MocaImpl.mUserAccount);
                    if (!TextUtils.isEmpty(token)) {
                        // A token stored with the "DTADD||" prefix is replaced, once the server
                        // confirms, by the token with every occurrence of that prefix removed.
                        if (token.startsWith("DTADD||"))
                            token = token.replace("DTADD||", "");
                        DB_AccountTable.getInstance().updateDeviceToken(MocaImpl.mUserAccount, token);
                    }
                }
                mUiListener.onDeviceToken(isSuccess, "add");
                break;
            case DELETE_DEVICE_TOKEN:
                // A deleted token is stored as an empty string.
                if (isSuccess) { // Update the DB
                    DB_AccountTable.getInstance().updateDeviceToken(MocaImpl.mUserAccount, "");
                }
                mUiListener.onDeviceToken(isSuccess, "delete");
                break;
            case SUBSCRIBE:
                mUiListener.onReceivedSubscription(isSuccess ? "updated" : "failed", null);
                break;
            case WEB_ACCESS:
                mUiListener.onReceivedWebAccessStatus(isSuccess);
                break;
            case QR_CODE:
                mUiListener.onReceivedQRStatus(isSuccess);
                break;
            case PRIVACY:
                if (isSuccess) {
                    if (hmCB.containsKey("empty")) {// server has no privacy settings yet, push the local ones
                        MocaRequestBuilder.postUpdatePrivacy(MocaImpl.mUserAccount.privacy);
                        // This break skips both the UI callback and the profile update below.
                        break;
                    } else
                        MocaImpl.mUserAccount.privacy.parse(hmCB);
                }
                // A reply carrying "statusmessage" sends the current privacy settings to the UI.
                // Any other reply sends null and, on success, publishes presence and status
                // message again.
                if (hmCB.containsKey("statusmessage")) {
                    mUiListener.onReceivedPrivacyStatus(isSuccess, MocaImpl.mUserAccount.privacy);
                } else {
                    mUiListener.onReceivedPrivacyStatus(isSuccess, null);
                }
                if (isSuccess && !hmCB.containsKey("statusmessage")) {
                    mMocaImpl.setProfileInfo(MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
                }
                break;
            case CF_SETTINGS:
                mUiListener.onReceivedCallForwardSetting(isSuccess);
                break;
            case GET_MY_DISPLAY_NAME:
                if (isSuccess) {
                    String name = MocaUtil.base64Decode(hmCB.get("displayname"));
                    // Only a decoded, non-empty name that differs from the cached one is stored
                    // and reported.
                    if (!TextUtils.isEmpty(name) && !MocaImpl.mUserAccount.displayName.equals(name)) {
                        ContentValues values = new ContentValues();
                        values.put(DB_AccountTable.Column.DisplayName.name(), name);
                        DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                        MocaImpl.mUserAccount.displayName = name;
                        mUiListener.onProfileInfoChanged(MocaImpl.mUserAccount.displayName, MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
                    }
                }
                break;
            case UPDATE: {
                if (!isSuccess) return;

                String requestType = MocaUtil.getSmaller(hmCB.get("requesttype"));
                // Only successful selfdisplayname updates are handled. Other request types are
                // dropped.
                if (!requestType.equals("selfdisplayname")) return;

                String name = MocaUtil.base64Decode(hmCB.get("data"));
                if (!TextUtils.isEmpty(name) && !MocaImpl.mUserAccount.displayName.equals(name)) {
                    ContentValues values = new ContentValues();
                    values.put(DB_AccountTable.Column.DisplayName.name(), name);
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                    MocaImpl.mUserAccount.displayName = name;
                    mUiListener.onProfileInfoChanged(MocaImpl.mUserAccount.displayName, MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
                }
                break;
            }
            case SELF_CUSTOM_MESSAGE:
                if (isSuccess) {
                    String name = MocaUtil.base64Decode(hmCB.get("statusmsg"));
                    if (!TextUtils.isEmpty(name) && !MocaImpl.mUserAccount.statusMsg.equals(name)) {
                        ContentValues values = new ContentValues();
                        values.put(DB_AccountTable.Column.StatusMsg.name(), name);
                        DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                        MocaImpl.mUserAccount.statusMsg = name;
                        mUiListener.onProfileInfoChanged(MocaImpl.mUserAccount.displayName, MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
                    }
                }
                break;
            case CHECK_USER:
                if (isSuccess) {
                    // Successful user checks are queued to MocaFifoHandler with the parsed map
                    // instead of being handled inline. Failures are dropped.
                    MocaFifoHandler.add(this, new MocaCommon.FifoInfo(cbId, cbType, isSuccess, message, hmCB));
                }
                break;
            case INVITE_FRIEND: {
                String mobileNo = hmCB.get("mobile");
                String text = hmCB.get("message");
                // A missing text is passed as an empty string. The mobile may be null.
                if (text == null) text = "";
                mUiListener.onContactInvited(isSuccess, mobileNo, text);
                break;
            }
            case ADD_CONTACT: {
                String contactNo = hmCB.get("contactmobile");
                // Replies without a contact number, and all failures, give no callback.
                if (TextUtils.isEmpty(contactNo)) return;

                String gid = hmCB.get("groupid");
                if (!isSuccess) {
                    return;
                }

                // The contact number is normalised with getCCodePhone before every lookup and
                // store.
                String contactMobile = MocaUtil.getCCodePhone(contactNo);
                String displayName = hmCB.get("displayname");
                String email = hmCB.get("emailid");
                displayName = MocaUtil.base64Decode(displayName);
                if (TextUtils.isEmpty(gid)) {
                    String presence = MocaUtil.base64Decode(hmCB.get("presence"));
                    String strLastSeen = hmCB.get("lastseen");
                    long lastSeenAt = MocaUtil.convertGmtToLocal(strLastSeen, -1L);
                    String statusMsg = MocaUtil.base64Decode(hmCB.get("statusmsg"));
                    String type = hmCB.get("contactnumbertype");

                    // Add into addressbook
                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    contact.mobileNo = contactMobile;
                    if (!TextUtils.isEmpty(displayName)) {
                        contact.displayName = displayName;
                    } else {
                        // Without a server name the number becomes the display name. A name
                        // containing the number is then replaced by the device contact name when
                        // one exists.
                        contact.displayName = contact.mobileNo;
                    }
                    contact.email = email;
                    contact.type = type;
                    if (TextUtils.isEmpty(contact.displayName) || contact.displayName.toLowerCase().contains(contact.mobileNo)) {
                        MocaUtilDeviceContacts.Contact localContact = mMocaImpl.getDeviceContact(contactMobile);
                        if (localContact != null) {
                            contact.displayName = localContact.name;
                        }
                    }
                    contact.presence = presence;
                    contact.lastSeenAt = lastSeenAt;
                    contact.statusMsg = statusMsg;
                    contact.state = MocaCommon.MOCA_USER_STATUS.Registered;
                    contact.isDeleted = false;
                    contact.isServerContact = true;

                    // The UI is told only when the address book insert or update reports success.
                    if (DB_AddressBook.getInstance().insertOrUpdate(contact)) {
                        mUiListener.onContactAdded(true, contactMobile, displayName, presence);
                    }
                } else {
                    DB_Common.GroupContactValue contact = DB_GroupContactTable.getInstance().getContact(gid, contactMobile);
                    // A member already stored returns early, so a repeated reply adds no second
                    // row or message.
                    if (contact != null) {
                        return;
                    }

                    // A missing name falls back to the address book name and may stay empty.
                    if (TextUtils.isEmpty(displayName)) {
                        String name = DB_AddressBook.getInstance().getDisplayName(contactMobile);
                        if (!TextUtils.isEmpty(name)) {
                            displayName = name;
                        }
                    }

                    contact = new DB_Common.GroupContactValue();
                    contact.gid = gid;
                    contact.rMobileNo = contactMobile;
                    contact.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                    contact.rDispName = displayName;
                    // The transaction id ties together the contacts added in one request.
                    // CREATE_GROUP sends one shared id for all participants.
                    String transactionId = MocaUtil.getNotNull(hmCB.get("transactionid"));
                    contact.transactionId = transactionId;
                    DB_GroupContactTable.getInstance().insert(contact);

                    // Inform UI for group contact added
                    if (!TextUtils.isEmpty(gid)) {
                        mUiListener.onContactAddedToGroup(true, gid, contactMobile, null);
                    }

                    // The transaction id doubles as the id of the summary message. If a message
                    // with that id is stored, it is rewritten to list every member stored under
                    // this transaction id. Example: adding A and then B under one id ends with
                    // "<b>You</b> have added<b> A, B</b> to this conversation". Otherwise a new
                    // info message is created, with the transaction id passed as its id.
                    String edit = null, eid = transactionId;
                    DB_Common.ImValue editIm = DB_ImTable.getInstance().getById(eid);
                    if (editIm != null) {
                        List<DB_Common.GroupContactValue> contacts = DB_GroupContactTable.getInstance().getContactsByTransactionId(gid, transactionId);
                        if (contacts != null && contacts.size() != 0) {
                            boolean isAlreadyHad = false;
                            StringBuilder builder = new StringBuilder();
                            builder.append("<b>You</b> have added<b> ");
                            for (DB_Common.GroupContactValue item : contacts) {
                                if (isAlreadyHad) {
                                    builder.append(", ");
                                }
                                builder.append(item.rDispName);
                                isAlreadyHad = true;
                            }
                            builder.append("</b> to this conversation");
                            edit = builder.toString();
                        }
                    }

                    if (!TextUtils.isEmpty(edit)) {
                        ContentValues values = new ContentValues();
                        values.put(DB_ImTable.Column.IsEdited.name(), true);
                        // The stored text is base64 encoded, while the UI copy keeps the plain
                        // text.
                        values.put(DB_ImTable.Column.Message.name(), MocaUtil.base64Encode(edit, true));
                        DB_ImTable.getInstance().update(values, eid);

                        MOCA_IM data = new MOCA_IM(editIm, true);
                        data.isEdited = true;
                        data.message = edit;
                        mUiListener.onReceivedGroupEditIM(data.gid, data.imId, data);
                    } else {
                        MOCA_IM data = createAndInsertGroupInfo(eid, gid, "<b>You</b> have added<b> " + displayName + "</b> to this conversation", when);
                        mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                    }
                }
                break;
            }
            case UPDATE_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                if (TextUtils.isEmpty(mobile)) {
                    mobile = hmCB.get("mobile");
                }

                // Updates about this user are ignored.
                if (!TextUtils.isEmpty(mobile) && !MocaImpl.isSelf(mobile)) {
                    String ccPhone = MocaUtil.getCCodePhone(mobile);
                    // The device contact is fetched before the success check. On success it fills
                    // any field the server left empty.
                    MocaUtilDeviceContacts.Contact localContact = mMocaImpl.getUpdateContact(ccPhone);
                    if (isSuccess) {
                        DB_Common.ContactValue contact = DB_AddressBook.getInstance().get(ccPhone);
                        // Updates for numbers not in the address book give no callback.
                        if (contact == null) {
                            return;
                        }

                        String name = hmCB.get("displayname");
                        name = MocaUtil.base64Decode(name);
                        String email = hmCB.get("emailid");
                        String type = hmCB.get("contactnumbertype");
                        ContentValues values = new ContentValues();
                        if (localContact != null) {
                            if (TextUtils.isEmpty(name)) {
                                name = localContact.name;
                            }
                            if (TextUtils.isEmpty(email)) {
                                email = localContact.email;
                            }
                            if (TextUtils.isEmpty(type)) {
                                type = localContact.type;
                            }
                        }
                        // Each field is written only when it is non-empty and changed according to
                        // MocaUtil.isUpdated. The UI gets the merged name and type.
                        if (!TextUtils.isEmpty(name) && MocaUtil.isUpdated(contact.rDisplayName, name)) {
                            values.put(DB_AddressBook.Column.RName.name(), name);
                            contact.rDisplayName = name;
                        }
                        if (!TextUtils.isEmpty(email) && MocaUtil.isUpdated(contact.email, email)) {
                            values.put(DB_AddressBook.Column.Email.name(), email);
                            contact.email = email;
                        }
                        if (!TextUtils.isEmpty(type) && MocaUtil.isUpdated(contact.rType, type)) {
                            values.put(DB_AddressBook.Column.RType.name(), type);
                            contact.rType = type;
                        }
                        DB_AddressBook.getInstance().update(values, ccPhone);
                        mUiListener.onContactUpdated(true, ccPhone, contact.rDisplayName, contact.rType);
                    } else {
                        mUiListener.onContactUpdated(false, ccPhone, "", "");
                    }
                }
                break;
            }
            case DELETE_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                if (isSuccess) {
                    MocaFileUtil.deleteFileNameBuddy(mobile);
                    // The p2p messages are fetched before the row is deleted. If any exist, the
                    // server is asked to delete them after the contact list is posted.
                    List<DB_Common.ImValue> p2p = DB_ImTable.getInstance().getP2pByMobileNo(mobile, -1);
                    DB_AddressBook.getInstance().delete(mobile);

                    // Update UI for contactlist
                    mMocaImpl.postContactsToUi(true);

                    if (p2p != null && p2p.size() != 0) {
                        MocaRequestBuilder.postDeleteImByContact(mobile, false);
                    }
                } else {
                    // Delete failed for contact
                    mMocaImpl.checkUser("chkusr", mobile);

                    // On a server failure only local contacts are cleaned up. One with messages is
                    // marked for delete; one without is removed. Server contacts are left as they
                    // are.
                    boolean isFoundByContact = DB_ImTable.getInstance().isFoundByContact(mobile);
                    DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(mobile);
                    if (contactValue != null && !contactValue.isServerContact) {
                        if (isFoundByContact) {
                            DB_AddressBook.getInstance().markForDelete(mobile);
                        } else {
                            DB_AddressBook.getInstance().delete(mobile);
                        }
                    }

                    // The reported result is recomputed. It is success only when the number has no
                    // messages and is not a server contact.
                    isSuccess = !isFoundByContact && (contactValue == null || !contactValue.isServerContact);
                }
                mUiListener.onContactDeleted(isSuccess, mobile);
                break;
            }
            case GET_CONTACTS:
            case GET_IMS:
            case GROUP_IMS:
                // Bulk results are queued to MocaFifoHandler whether or not they succeeded.
                MocaFifoHandler.add(this, new MocaCommon.FifoInfo(cbId, cbType, isSuccess, message, hmCB));
                break;
            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                boolean isBlocked = cbType == MocaCommon.MOCA_CALLBACK_TYPE.BLOCK_CONTACT;
                if (isSuccess) {
                    ContentValues values = new ContentValues();
                    // Blocking also forces presence to Offline, clears the stored picture path and
                    // deletes the picture file. Unblocking only clears the flag.
                    values.put(DB_AddressBook.Column.Blocked.name(), isBlocked);
                    if (isBlocked) {
                        values.put(DB_AddressBook.Column.Presence.name(), MOCA_USER_PRESENCE.Offline.name());
                        values.put(DB_AddressBook.Column.DownloadPath.name(), "");
                        MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mobile, true));
                    }
                    DB_AddressBook.getInstance().update(values, mobile);
                }

                // The UI gets the result before the follow-up steps. On block, the cached contact
                // is shown offline with no picture. On unblock, the contact list is refreshed and
                // presence and picture are requested again.
                if (isBlocked) {
                    mUiListener.onContactBlocked(isSuccess, mobile, false);
                } else {
                    mUiListener.onContactUnblocked(isSuccess, mobile, false);
                }

                if (isSuccess) {
                    if (isBlocked) {
                        MOCA_CONTACT contact = mMocaImpl.getMocaContact(false, mobile);
                        if (contact != null) {
                            contact.presence = MOCA_USER_PRESENCE.Offline.name();
                            mMocaImpl.getMocaContact(true, null);
                            mUiListener.onContactInfo(contact.mobileNo, contact.presence, contact.statusMsg, contact.lastSeenAt);
                            mUiListener.onReceivedContactPicture(mobile, null);
                        }
                    } else {
                        mMocaImpl.getMocaContact(true, null);
                        MocaRequestBuilder.postGetContactPresence(mobile);
                        MocaRequestBuilder.postGetCustomPic(mobile, false);
                    }
                }
                break;
            }
            case GET_CONTACTS_PRESENCE:
            case GET_CONTACTS_PRESENCE_REST: {
                String urlData = hmCB.get("uploadurl");
                // Presence, location, contact list and picture replies that carry a url go to
                // proceedSecureRest. Replies without one are dropped.
                if (isSuccess && !TextUtils.isEmpty(urlData)) {
                    proceedSecureRest(cbType, urlData, null);
                }
                break;
            }
            case LOCATION:
            case GET_CONTACTS_LOCATION:
            case GET_CONTACTS_LOCATION_REST: {
                if (isSuccess) {
                    String urlData = hmCB.get("uploadurl");
                    if (!TextUtils.isEmpty(urlData)) {
                        proceedSecureRest(cbType, urlData, null);
                    }
                }
                break;
            }
            case CONTACT_CLIENT_INFO: {
                List<MocaSettings.ClientInfo> infos = MocaUnrollXml.getContactClientInfo(message);
                String mobile = MocaXmlUtils.getValue(message, "tomobile");
                mUiListener.onContactClientInfo(isSuccess, mobile, infos);
                break;
            }
            case GET_ALL_CONTACTS: {
                String urlData = hmCB.get("url");
                if (isSuccess && !TextUtils.isEmpty(urlData)) {
                    proceedSecureRest(cbType, urlData, null);
                }
                break;
            }
            case SYNC_CONTACTS:
                if (isSuccess) {
                    // SYNC_CONTACTS prefers the url. Without one, inline contacts go to
                    // MocaFifoHandler.
                    String urlData = hmCB.get("url");
                    if (!TextUtils.isEmpty(urlData)) {
                        proceedSecureRest(cbType, urlData, null);
                    } else {
                        if (hmCB.containsKey("contact")) {
                            MocaFifoHandler.add(this, new MocaCommon.FifoInfo(cbId, cbType, isSuccess, message, hmCB));
                        }
                    }
                }
                break;
            case HTTP_SYNC_CONTACTS: {
                // Progress is keyed by callback id, e.g. "sync_12". A "completed" status marks
                // contacts synced, clears the owner patch list and posts messages to the UI after
                // 500 ms.
                String key = "sync_" + cbId;
                boolean isDone = MocaUtil.getNotNull(hmCB.get("status")).equals("completed");
                if (isDone) {
                    MocaImpl.mUserAccount.setSelfStatus(TAG + "->" + cbType, MocaCommon.SelfUserStatus.GetAllOrSyncContactsCompleted);
                }
                String action = "sync-" + hmCB.get("action");
                mUiListener.onProgressStatus(key, action, -1, -1, isDone);
                if (isDone) {
                    mGroupOwnerDeleteAccountPatch.clear();
                    mMocaImpl.postMessagesToUi(500L);
                }
                break;
            }
            case GROUPS:
            case GET_GROUPS: {
                List<MOCA_GROUP_CONTACT> list = null;
                boolean isUpdate = false;
                // GET_GROUPS is the full list. GROUPS is an update, which skips the delete pass
                // and leaves stored groups unchanged.
                if (cbType == MocaCommon.MOCA_CALLBACK_TYPE.GET_GROUPS) {
                    list = MocaUnrollXml.getGroups1(cbType, message);
                } else {
                    list = MocaUnrollXml.getGroups2(cbType, message);
                    isUpdate = true;
                }
                if (list != null) {
                    ArrayList<String> gids = new ArrayList<>();
                    // Duplicates are removed walking from the end, so the last entry for each
                    // group id is kept. Example: [g1(a), g2, g1(b)] becomes [g2, g1(b)].
                    for (int i = list.size() - 1; i >= 0; i--) {
                        MOCA_GROUP_CONTACT data = list.get(i);
                        if (gids.contains(data.groupId)) {
                            list.remove(i);
                        } else {
                            gids.add(data.groupId);
                        }
                    }

                    List<DB_Common.GroupValue> values = DB_GroupTable.getInstance().getAll();
                    // Only a full list may delete. Groups stored locally but missing from the list
                    // are marked deleted.
                    if (!isUpdate && values != null && values.size() != 0) { // To handle delete
                        List<String> groups = new ArrayList<>();
                        for (DB_Common.GroupValue value : values) {
                            groups.add(value.gid);
                        }
                        if (groups.size() != 0) {
                            for (int i = 0; i < list.size(); i++) {
                                groups.remove(list.get(i).groupId);
                            }
                        }

                        for (int i = 0; i < groups.size(); i++) {
                            final String gid = groups.get(i);

                            boolean delete = false;
                            for (DB_Common.GroupValue value : values) {
                                if (!value.gid.equals(gid)) continue;
                                // The element is removed during the for-each, and the break right
                                // after means the iterator is never advanced past that change.
                                values.remove(value);
                                // Groups already marked deleted are not processed again.
                                delete = !value.isDeleted;
                                break;
                            }

                            if (delete) {
                                DB_GroupTable.getInstance().setDelete(gid);
                                // "Removed you" is noted only when this user's member row was
                                // actually deleted.
                                boolean isUpdated = DB_GroupContactTable.getInstance().delete(gid, MocaImpl.mUserAccount.ccmobile());
                                if (isUpdated) {
                                    createAndInsertGroupInfo(null, gid, "Removed you", -1L);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < list.size(); i++) {
                        MOCA_GROUP_CONTACT contact = list.get(i);
                        boolean isNew = true;
                        String added = "", renamed = "";
                        if (values != null && values.size() != 0) {
                            for (DB_Common.GroupValue groupValue : values) {
                                if (groupValue.gid.equals(contact.groupId)) {
                                    isNew = false;
                                    // For an update only existence is checked. Stored fields are
                                    // not changed.
                                    if (isUpdate) {
                                        break;
                                    }

                                    // A group stored as deleted but live in the list means this
                                    // user was added back. The self member row is restored and
                                    // "Added you" is noted.
                                    if (groupValue.isDeleted && !contact.isDeleted) {
                                        added = "Added <b>you</b>";
                                    }

                                    if (!groupValue.name.equals(contact.groupName)) {
                                        renamed = "Renamed to <b>" + contact.groupName + "</b>";
                                    }

                                    ContentValues contentValues = groupValue.getContentValues(contact);
                                    if (contentValues.size() != 0) {
                                        DB_GroupTable.getInstance().update(contentValues, contact.groupId);
                                    }
                                    break;
                                }
                            }

                            if (!TextUtils.isEmpty(added)) { // insert self group contact values
                                List<String> contactNos1 = DB_GroupContactTable.getInstance().getContactNosByGroupId(contact.groupId);
                                if (contactNos1 == null || !contactNos1.contains(MocaImpl.mUserAccount.ccmobile())) {
                                    DB_Common.GroupContactValue values1 = new DB_Common.GroupContactValue();
                                    values1.gid = contact.groupId;
                                    values1.rMobileNo = MocaImpl.mUserAccount.ccmobile();
                                    values1.role = contact.role.ordinal();
                                    DB_GroupContactTable.getInstance().insert(values1);

                                    // No info messages are created while isFirstLogin is true. The
                                    // same rule holds for renames, creations, owner adds and
                                    // departures.
                                    boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                                    if (!isFirstLogin)
                                        createAndInsertGroupInfo(null, contact.groupId, added, -1L);
                                }
                            }

                            if (!TextUtils.isEmpty(renamed)) {
                                boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                                if (!isFirstLogin)
                                    createAndInsertGroupInfo(null, contact.groupId, renamed, -1L);
                            }

                        }

                        if (isNew) {
                            DB_Common.GroupValue groupValue = new DB_Common.GroupValue(contact);
                            DB_GroupTable.getInstance().insert(groupValue);

                            boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                            if (!isFirstLogin) {
                                // The creation note names the owner from the address book and
                                // takes the group's createdAt as its time.
                                String displayName = DB_AddressBook.getInstance().getDisplayName(contact.mobileNo);
                                final String creationTxt = "<b>" + displayName + "</b> has created <b>" + contact.groupName + "</b> conversation";
                                createAndInsertGroupInfo(null, contact.groupId, creationTxt, contact.createdAt);
                            }

                            // New groups join values for the rest of this pass.
                            if (values == null) {
                                values = new ArrayList<>();
                            }
                            values.add(groupValue);
                        }
                    }

                    if (isUpdate) {
                        for (int i = 0; i < list.size(); i++) {
                            MOCA_GROUP_CONTACT contact = list.get(i);
                            ArrayList<String> partycontacts = new ArrayList<>();
                            List<String> contacts = null;
                            if (!TextUtils.isEmpty(contact.moderators)) {
                                // Moderators are listed once: they are removed from the contacts
                                // list before the participant update. Both lists together form the
                                // member set.
                                contacts = MocaUtil.getList(contact.moderators);
                                partycontacts.addAll(contacts);
                                updateGroupPartyInfo(contact.groupId, contact.mobileNo, contacts, true, when);
                            }
                            if (!TextUtils.isEmpty(contact.contacts)) {
                                List<String> partycontacts1 = MocaUtil.getList(contact.contacts);
                                if (contacts != null && contacts.size() != 0) {
                                    for (String s : contacts) {
                                        partycontacts1.remove(s);
                                    }
                                }
                                partycontacts.addAll(partycontacts1);
                                updateGroupPartyInfo(contact.groupId, contact.mobileNo, partycontacts1, false, when);
                            }

                            if (!TextUtils.isEmpty(contact.historyOnContacts)) {
                                List<String> partyHistoryOnContacts = MocaUtil.getList(contact.historyOnContacts);
                                if (partyHistoryOnContacts != null && partyHistoryOnContacts.size() != 0) {
                                    List<String> tempList = DB_GroupContactTable.getInstance().getHistoryOnContactsByGroupId(contact.groupId);
                                    for (String party : partyHistoryOnContacts) {
                                        if (!tempList.contains(party)) {
                                            DB_GroupContactTable.getInstance().setHistory(contact.groupId, party);
                                        }
                                    }
                                }
                            }

                            // Stored members not in the new member set are removed. An empty set
                            // skips this step, so an update without member lists removes no one.
                            if (partycontacts.size() != 0) {
                                List<DB_Common.GroupContactValue> tempList = DB_GroupContactTable.getInstance().getContactsByGroupId(contact.groupId);
                                for (DB_Common.GroupContactValue value : tempList) {
                                    if (partycontacts.contains(value.rMobileNo)) continue;

                                    // To remove the imvalue for group owner delete his account in group
                                    boolean isPatched = false;
                                    // If the removed member was added as owner during a full sync,
                                    // that "Added" note is deleted and no "Left" note is written.
                                    // Keys are "gid,mobile", and each pair is used only once.
                                    Iterator<Pair<String, String>> iterator = mGroupOwnerDeleteAccountPatch.iterator();
                                    while (iterator.hasNext()) {
                                        Pair<String, String> pair = iterator.next();
                                        String[] keys = pair.first.split(",");
                                        if (keys[0].equals(contact.groupId) && keys[1].equals(value.rMobileNo)) {
                                            mGroupOwnerDeleteAccountPatch.remove(pair);
                                            DB_ImTable.getInstance().delete(pair.second, null);
                                            isPatched = true;
                                            break;
                                        }
                                    }

                                    boolean isRemoved = DB_GroupContactTable.getInstance().delete(contact.groupId, value.rMobileNo);
                                    if (!isPatched && isRemoved) {
                                        boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                                        if (!isFirstLogin) {
                                            String displayName = DB_AddressBook.getInstance().getDisplayName(value.rMobileNo);
                                            createAndInsertGroupInfo(null, contact.groupId, "<b>" + displayName + "</b> Left", -1L);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < list.size(); i++) {
                            MOCA_GROUP_CONTACT contact = list.get(i);
                            // Owner numbers without "+" get the country code prefix, using this
                            // account's code when none is given. Example: ccode "1" and number
                            // "5550100" become "+15550100". With no code at all, the number is
                            // left as it is.
                            if (contact.mobileNo != null && !contact.mobileNo.startsWith("+")) {
                                if (TextUtils.isEmpty(contact.ccode)) {
                                    contact.ccode = MocaImpl.mUserAccount.ccode;
                                }
                                if (!TextUtils.isEmpty(contact.ccode)) {
                                    contact.mobileNo = "+" + contact.ccode + contact.mobileNo;
                                }
                            }
                            //Participants
                            List<String> contacts = DB_GroupContactTable.getInstance().getContactNosByGroupId(contact.groupId);
                            // The owner is added as an OWNER member only when missing. Only in
                            // that case is this user's own row added as well, when the owner is
                            // someone else.
                            if (contacts == null || !contacts.contains(contact.mobileNo)) {
                                if (contacts == null) contacts = new ArrayList<>();

                                DB_Common.GroupContactValue values1 = new DB_Common.GroupContactValue();
                                values1.gid = contact.groupId;
                                values1.rMobileNo = contact.mobileNo;
                                values1.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                                DB_GroupContactTable.getInstance().insert(values1);
                                contacts.add(contact.mobileNo);

                                boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                                if (!isFirstLogin) {
                                    String displayName = DB_AddressBook.getInstance().getDisplayName(contact.mobileNo);
                                    // The owner's "Added" note gets a unique id of the form
                                    // "gid<groupId>_added<hash>_<millis>". The id is remembered
                                    // with "gid,mobile", so the note can be deleted if a later
                                    // update removes that member.
                                    String transactionId = "gid" + contact.groupId + "_added" + contact.mobileNo.hashCode() + "_" + System.currentTimeMillis();
                                    createAndInsertGroupInfo(transactionId, contact.groupId, "Added <b>" + displayName + "</b>", -1L);

                                    Pair<String, String> pair = new Pair<>(contact.groupId + "," + contact.mobileNo, transactionId);
                                    mGroupOwnerDeleteAccountPatch.add(pair);
                                }

                                // insert self group contact values
                                if (!MocaImpl.isSelf(contact.mobileNo)) {
                                    String ccmobile = MocaImpl.mUserAccount.ccmobile();
                                    if (!contacts.contains(ccmobile)) {
                                        DB_Common.GroupContactValue selfContact = new DB_Common.GroupContactValue();
                                        selfContact.gid = contact.groupId;
                                        selfContact.rMobileNo = ccmobile;
                                        selfContact.role = contact.role.ordinal();
                                        DB_GroupContactTable.getInstance().insert(selfContact);
                                    }
                                }
                            }
                        }
                    }
                }

                // Inform UI for GroupContactListChanged
                mMocaImpl.postGroupsToUi();
                break;
            }
            case CREATE_GROUP: {
                String gid = hmCB.get("groupid");
                String groupname = hmCB.get("groupname");
                groupname = MocaUtil.base64Decode(groupname);
                if (isSuccess) {
                    DB_Common.GroupValue value = DB_GroupTable.getInstance().getByGroupId(gid);
                    // A group already stored returns without any callback, so a repeated reply is
                    // silent.
                    if (value != null) {
                        return;
                    }

                    value = new DB_Common.GroupValue();
                    value.gid = gid;
                    value.name = groupname;
                    value.omobileNo = MocaImpl.mUserAccount.ccmobile();
                    DB_GroupTable.getInstance().insert(value);

                    // Insert into GroupContact table
                    List<String> gcontacts = DB_GroupContactTable.getInstance().getContactNosByGroupId(gid);
                    if (gcontacts == null || !gcontacts.contains(MocaImpl.mUserAccount.ccmobile())) {
                        DB_Common.GroupContactValue contact = new DB_Common.GroupContactValue();
                        contact.gid = gid;
                        contact.rMobileNo = MocaImpl.mUserAccount.ccmobile();
                        contact.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
                        DB_GroupContactTable.getInstance().insert(contact);
                    } else {
                        // If this user is already a member, the reply is also dropped without a
                        // callback.
                        return;
                    }
                }

                mUiListener.onCreatedGroup(isSuccess, gid, groupname);

                if (isSuccess) {
                    mMocaImpl.postGroupsToUi();
                    MOCA_IM data = createAndInsertGroupInfo(null, gid, "<b>You</b> have created <b>" + groupname + "</b> conversation", when);
                    mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                }

                if (isSuccess) {
                    List<String> contacts = new ArrayList<>();
                    String participants = hmCB.get("participants");
                    if (!TextUtils.isEmpty(participants))
                        contacts = MocaUtil.getList(participants);

                    if (contacts != null && contacts.size() != 0) {
                        // One transaction id is shared by all invites, so the ADD_CONTACT replies
                        // edit a single "You have added ..." message. Example: three participants
                        // give a GUID built from "tid_3_".
                        String transactionId = MocaUtil.GUID("tid_" + contacts.size() + "_");

                        for (String mobile : contacts) {
                            DB_Common.ContactValue contact = DB_AddressBook.getInstance().get(mobile);
                            // Participants not in the address book are invited with the number as
                            // name and "Mobile" as type.
                            String rName = contact != null ? contact.rDisplayName : mobile;
                            String rType = contact != null ? contact.rType : "Mobile";
                            String emailId = contact != null ? contact.email : "";
                            MocaRequestBuilder.postAddContactToGroup(mobile, MocaUtil.base64Encode(rName), rType, emailId, gid, MocaUtil.base64Encode(groupname), true, transactionId);
                        }
                    }
                }
                break;
            }
            case RENAME_GROUP: {
                String gid = hmCB.get("groupid");
                String groupname = hmCB.get("newgroupname");
                groupname = MocaUtil.base64Decode(groupname);
                // The info message is created only on success. The UI gets the result either way,
                // with the decoded new name.
                if (isSuccess) {
                    ContentValues values = new ContentValues();
                    values.put(DB_GroupTable.Column.GName.name(), groupname);
                    DB_GroupTable.getInstance().update(values, gid);

                    MOCA_IM data = createAndInsertGroupInfo(null, gid, "<b>You</b> have renamed the conversation to <b>" + groupname + "</b>", when);
                    mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                }

                mUiListener.onRenamedGroup(isSuccess, gid, groupname);
                break;
            }
            case EXIT_FROM_GROUP:
                existGroupBySelf(hmCB.get("groupid"), isSuccess, when);
                break;
            case DELETE_GROUP:
                deleteGroupBySelf(hmCB.get("groupid"), isSuccess);
                break;
            case DELETE_CONTACT_FROM_GROUP: {
                boolean isUpdated = false;
                String gid = hmCB.get("groupid");
                String contactNo = hmCB.get("contactmobile");
                if (isSuccess) {
                    isUpdated = DB_GroupContactTable.getInstance().delete(gid, contactNo);
                }

                mUiListener.onContactDeletedFromGroup(isSuccess, gid, contactNo);

                // The removal note is added only when a member row was actually deleted. The UI
                // gets the result first.
                if (isSuccess && isUpdated) {
                    String displayName = DB_AddressBook.getInstance().getDisplayName(contactNo);
                    MOCA_IM data = createAndInsertGroupInfo(null, gid, "<b>You</b> have removed <b>" + displayName + "</b> from this conversation", when);
                    mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                }
                break;
            }
            case CHANGE_GROUP_ROLE: {
                if (isSuccess) {
                    String gid = hmCB.get("groupid");
                    String mobile = hmCB.get("contactmobile");
                    // A missing or unparsable role means participant. The value must be a valid
                    // MOCA_GROUP_ROLE ordinal for the values() lookup.
                    int role = MocaUtil.parseInt(hmCB.get("role"), MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());
                    ContentValues values = new ContentValues();
                    values.put(DB_GroupContactTable.Column.Role.name(), role);
                    DB_GroupContactTable.getInstance().update(values, gid, mobile);
                    mUiListener.onChangeGroupRole(gid, mobile, MOCA_GROUP_ROLE.values()[role]);

                    postRoleChangedMsg(true, gid, mobile, role, when);
                }
                break;
            }
            case ENABLE_GROUP:
            case DISABLE_GROUP: {
                String gid = hmCB.get("groupid");
                String mobile = hmCB.get("frommobile");
                if (isSuccess) {
                    boolean enable = cbType == MocaCommon.MOCA_CALLBACK_TYPE.ENABLE_GROUP;
                    DB_GroupTable.getInstance().setEnabled(gid, enable);
                    mUiListener.onChangeGroupStatus(gid, mobile, enable ? "enabled" : "disabled");
                } else {
                    // Failures report "fail" with the group and mobile as received.
                    mUiListener.onChangeGroupStatus(gid, mobile, "fail");
                }
                break;
            }
            case GET_CUSTOM_PICTURE:
            case GET_GROUP_PICTURE: {
                String picData = hmCB.get("picdata");
                if (isSuccess && !TextUtils.isEmpty(picData)) {
                    proceedSecureRest(cbType, picData, null);
                }
                break;
            }
            case GET_CUSTOM_PICTURE_OLD:
                if (isSuccess) {
                    handleCustomPicture(false, hmCB);
                }
                break;
            case DELETE_CUSTOM_PICTURE: {
                // The file name is taken before the check, so the UI gets it on failure too.
                String fileName = MocaFileUtil.getFileNameSelf(true);
                if (isSuccess) {
                    MocaFileUtil.deleteFile(fileName);
                    MocaImpl.mUserAccount.pictureUrl = null;

                    ContentValues values = new ContentValues();
                    values.put(DB_AccountTable.Column.Picture.name(), "");
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
                }

                mUiListener.onProfilePictureChanged(isSuccess, fileName);
                break;
            }
            case DELETE_GROUP_PICTURE: {
                String groupId = hmCB.get("groupid");
                if (!TextUtils.isEmpty(groupId)) {
                    String fileName = MocaFileUtil.getFileNameGroup(groupId, true);
                    MocaFileUtil.deleteFile(fileName);
                    mUiListener.onGroupPictureChanged(isSuccess, groupId, null);
                }
                break;
            }
            case GET_GROUP_PICTURE_OLD:
                if (isSuccess) {
                    handleCustomPicture(true, hmCB);
                }
                break;
            case PRESENCE:
                if (isSuccess) {
                    String presenceCode = hmCB.get("value");
                    String statusMsg = hmCB.get("statusmsg");
                    updateSelfProfileInfo(presenceCode, statusMsg);

                    // autoPublishPresence is one-shot and is cleared on the first successful
                    // presence reply. If that reply leaves the user offline, presence is set to
                    // Online, with a default status text when none is stored.
                    if (MocaImpl.mUserAccount.autoPublishPresence) {
                        MocaImpl.mUserAccount.autoPublishPresence = false;
                        if (MocaImpl.mUserAccount.presence == MOCA_USER_PRESENCE.Offline) {
                            MOCA_USER_PRESENCE presence = MOCA_USER_PRESENCE.Online;
                            if (TextUtils.isEmpty(MocaImpl.mUserAccount.statusMsg)) {
                                MocaImpl.mUserAccount.statusMsg = "Hey there! I am using " + MocaImpl.mAppName + ".";
                            }
                            mMocaImpl.setProfileInfo(presence, MocaImpl.mUserAccount.statusMsg);
                        }
                    }
                }
                break;
            case MYSTATUS: {
                String statusId = hmCB.get("statusid");
                DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                // Replies for unknown status ids are dropped without a callback.
                if (value == null) return;

                ContentValues values = new ContentValues();
                if (isSuccess) {
                    values.put(DB_MyStatus.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                } else {
                    values.put(DB_MyStatus.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                }

                DB_MyStatus.getInstance().update(values, statusId);

                mUiListener.onMyStatusUpdate(isSuccess, statusId);
                break;
            }
            case CONTACT_STATUS:
                handleMyStatus(false, message);
                break;
            case LIKE_MYSTATUS_MESSAGE: {
                String statusId = hmCB.get("statusid");
                String like = hmCB.get("islike");
                String mobile = hmCB.get("mobile");

                // A missing flag counts as a like.
                boolean isLike = MocaUtil.parseBoolean(like, true);
                String sMobile = null, dMobile = null, tmpMobile = null;
                if (isSuccess) {
                    DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                    if (value != null) {
                        tmpMobile = value.mobileNo;
                        HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> listHashMap = DB_MyStatusMoreInfo.getInstance().getAll(statusId,
                                MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);

                        // Any stored like or dislike stops the insert. The UI then gets null for
                        // both the like and the dislike mobile.
                        boolean isUpdate = true;
                        if (listHashMap != null && listHashMap.size() != 0) {
                            List<DB_Common.MyStatusMoreInfoValue> likeDislikeValues = listHashMap.get(statusId);
                            if (likeDislikeValues != null && likeDislikeValues.size() != 0) {
                                for (DB_Common.MyStatusMoreInfoValue tmpValue : likeDislikeValues) {
                                    switch (tmpValue.type) {
                                        case Like: {
                                            if (!isLike) {
                                                ContentValues values = new ContentValues();
                                                values.put(DB_MyStatusMoreInfo.Column.Type.name(), tmpValue.type.ordinal());
                                                DB_MyStatusMoreInfo.getInstance().update(values, statusId);
                                            }
                                            isUpdate = false;
                                            break;
                                        }
                                        case Dislike: {
                                            if (isLike) {
                                                ContentValues values = new ContentValues();
                                                values.put(DB_MyStatusMoreInfo.Column.Type.name(), tmpValue.type.ordinal());
                                                DB_MyStatusMoreInfo.getInstance().update(values, statusId);
                                            }
                                            isUpdate = false;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                        if (isUpdate) {// Insert
                            DB_Common.MyStatusMoreInfoValue data = new DB_Common.MyStatusMoreInfoValue();
                            data.sid = statusId;
                            data.mobileNo = mobile;
                            data.time = System.currentTimeMillis();
                            if (isLike) {
                                sMobile = mobile;
                                data.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like;
                            } else {
                                dMobile = mobile;
                                data.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
                            }
                            DB_MyStatusMoreInfo.getInstance().insert(data);
                        }
                    }
                }

                mUiListener.onReceivedMyStatusLikeDislikeInfo(isSuccess, tmpMobile, statusId, sMobile, dMobile);
                break;
            }
            case GET_MYSTATUS_LIKEDISLIKE_DETAILS: {
                String statusId = hmCB.get("statusid");
                String like = hmCB.get("likedmobiles");
                String dislike = hmCB.get("dislikedmobiles");
                DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                String mobileNo = value != null ? value.mobileNo : null;
                mUiListener.onReceivedMyStatusLikeDislikeInfo(isSuccess, mobileNo, statusId, like, dislike);
                break;
            }
            case UPDATE_VIEW_FOR_MYSTATUS: {
                int viewCount = 0;
                String mobile = null, statusId = hmCB.get("statusid");

                String contactMobile = hmCB.get("mobile");
                // The view count is stored even when this viewer is already recorded. In that case
                // the method returns before the UI callback.
                viewCount = MocaUtil.parseInt(hmCB.get("views"), 0);
                contactMobile = MocaUtil.getCCodePhone(contactMobile);

                if (isSuccess) {
                    DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                    if (value != null) {
                        mobile = value.mobileNo;

                        ContentValues values = new ContentValues();
                        values.put(DB_MyStatus.Column.ViewCount.name(), viewCount);
                        DB_MyStatus.getInstance().update(values, statusId);

                        HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> listHashMap = DB_MyStatusMoreInfo.getInstance().
                                getAll(statusId, MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.View);
                        boolean isUpdate = true;
                        if (listHashMap != null && listHashMap.size() != 0) {
                            Iterator<String> iterator = listHashMap.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                List<DB_Common.MyStatusMoreInfoValue> viewValueMoreInfoValues = listHashMap.get(key);
                                if (viewValueMoreInfoValues != null && viewValueMoreInfoValues.size() != 0) {
                                    for (DB_Common.MyStatusMoreInfoValue infoValue : viewValueMoreInfoValues) {
                                        if (infoValue.type == MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.View && infoValue.mobileNo.equals(contactMobile)) {
                                            isUpdate = false;
                                            break;
                                        }
                                    }
                                }

                                if (!isUpdate) {
                                    break;
                                }
                            }
                        }

                        if (!isUpdate) {
                            return; // view already recorded
                        }

                        DB_Common.MyStatusMoreInfoValue dbVal = new DB_Common.MyStatusMoreInfoValue();
                        dbVal.sid = statusId;
                        dbVal.mobileNo = contactMobile;
                        dbVal.time = System.currentTimeMillis();
                        dbVal.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.View;
                        DB_MyStatusMoreInfo.getInstance().insert(dbVal);
                    }
                }
                mUiListener.onReceivedMyStatusViewCount(isSuccess, mobile, statusId, viewCount);
                break;
            }
            case GET_MYSTATUS_VIEWED_TS: {
                String statusId = hmCB.get("statusid");
                DB_Common.MyStatusValue myStatusValue = DB_MyStatus.getInstance().get(statusId);
                MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO(myStatusValue);
                mUiListener.onReceivedMyStatusViewDetails(isSuccess, info);
                break;
            }
            case DELETE_MYSTATUS_MESSAGE: {
                String statusId = hmCB.get("statusid");
                String mobile = hmCB.get("mobile");
                if (isSuccess) {
                    DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                    if (value != null) {
                        deleteMyStatus(statusId, value.isFt());
                    }
                }
                mUiListener.onReceivedMyStatusDelete(isSuccess, mobile, statusId);
                break;
            }
            case MYSTATUS_PRIVACY:
                mUiListener.onMyStatusPrivacy(isSuccess, null, null);
                break;
            case IM:
            case GROUP_IM: {
                String imId = hmCB.get("imid");
                if (isSuccess) {
                    String fromMobile = hmCB.get("frommobile");
                    String gid = hmCB.get("groupid");

                    // Only direct messages are checked for blocking. A blocked sender's message is
                    // deleted on the server and dropped.
                    if (TextUtils.isEmpty(gid)) {
                        boolean isBlocked = isBlockedContact(fromMobile);
                        if (isBlocked) {
                            MocaRequestBuilder.postDeleteImByImId(imId, fromMobile, "", false);
                            return;
                        }
                    }

                    // ttl may be replaced by the stored value for this user's own messages. A
                    // non-empty ttl at the end schedules auto delete.
                    String ttl = hmCB.get("ttl");

                    if (!TextUtils.isEmpty(fromMobile)) {// Receive IM
                        String msg = hmCB.get("msg");

                        if (TextUtils.isEmpty(msg))
                            msg = hmCB.get("text");
                        if (msg == null) msg = "";
                        if (gid == null) gid = "";

                        // A message from this user is an echo of a send, possibly made on another
                        // device.
                        boolean isSelf = MocaImpl.isSelf(fromMobile);
                        if (isSelf) {
                            DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                            if (imValue != null) {
                                // A message already marked Sent makes the echo a repeat, so it is
                                // dropped without the auto delete step.
                                if (imValue.status == MOCA_DIRECTION_STATUS.Sent) {
                                    return;
                                }
                                ttl = imValue.ttl;

                                ContentValues values = new ContentValues();
                                values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                                DB_ImTable.getInstance().update(values, imId);
                                if (!TextUtils.isEmpty(gid)) {
                                    mUiListener.onSentGroupIM(gid, imId, "success");
                                } else {
                                    mUiListener.onSentIM(fromMobile, imId, "success");
                                }
                            } else if (!TextUtils.isEmpty(msg)) {
                                String toMobile = hmCB.get("tomobile");
                                String timestamp = hmCB.get("timestamp");
                                long msgTime = MocaUtil.convertGmtToLocal(timestamp, when);

                                DB_Common.ImValue value = new DB_Common.ImValue();
                                value.imId = imId;
                                value.message = msg;
                                value.isCompressed = true;
                                // The row is stored as checkAndDecompress leaves it. Only the UI
                                // copy is decompressed.
                                DB_Common.checkAndDecompress(TAG + "->" + cbType, true, value);

                                // Received loopback
                                value.type = MOCA_IM_TYPE.Text;
                                value.time = msgTime;
                                value.status = MOCA_DIRECTION_STATUS.Sent;
                                value.ttl = ttl;

                                if (!TextUtils.isEmpty(gid)) {
                                    value.gid = gid;
                                    value.rMobileNo = fromMobile;
                                    if (!TextUtils.isEmpty(gid)) {// Multi device sync
                                        boolean isInserted = DB_ImTable.getInstance().insert(false, value, true);
                                        if (isInserted) {
                                            MOCA_IM data = new MOCA_IM(value, true);
                                            data.isFcm = isFcm;
                                            if (data.isCompressed) {
                                                data.isCompressed = false;
                                                data.message = MocaUtil.decompressText(data.message);
                                            }
                                            mUiListener.onReceivedGroupIM(gid, imId, data);
                                        }
                                    }
                                } else {
                                    if (TextUtils.isEmpty(toMobile))
                                        return;

                                    value.rMobileNo = toMobile;
                                    if (TextUtils.isEmpty(gid)) {// Multi device sync
                                        boolean isInserted = DB_ImTable.getInstance().insert(false, value, true);
                                        if (isInserted) {
                                            MOCA_IM data = new MOCA_IM(value, true);
                                            data.isFcm = isFcm;

                                            if (data.isCompressed) {
                                                data.isCompressed = false;
                                                data.message = MocaUtil.decompressText(data.message);
                                            }
                                            mUiListener.onReceivedIM(fromMobile, imId, data);
                                        }
                                    }
                                }
                            }
                        } else {
                            String timestamp = hmCB.get("timestamp");
                            long msgTime = MocaUtil.convertGmtToLocal(timestamp, when);
                            DB_Common.ImValue imValue = new DB_Common.ImValue();
                            // Messages from others are stored as Received. The UI is told only
                            // when the insert reports success.
                            imValue.setReceived(imId, gid, fromMobile, msg, msgTime, ttl);
                            imValue.status = MOCA_DIRECTION_STATUS.Received;
                            imValue.localStatus = MOCA_DIRECTION_STATUS.Received;
                            imValue.isCompressed = true;
                            DB_Common.checkAndDecompress(TAG + "->" + cbType, true, imValue);

                            boolean isInserted = DB_ImTable.getInstance().insert(false, imValue, true);
                            if (isInserted) {
                                MOCA_IM data = new MOCA_IM(imValue, true);
                                data.isFcm = isFcm;
                                if (data.isCompressed) {
                                    data.isCompressed = false;
                                    data.message = MocaUtil.decompressText(data.message);
                                }
                                if (!TextUtils.isEmpty(gid)) {
                                    mUiListener.onReceivedGroupIM(gid, imId, data);
                                } else {
                                    mUiListener.onReceivedIM(fromMobile, imId, data);
                                }
                            }
                        }
                    } else {
                        // With no frommobile, the reply is a server ack for a message sent from
                        // here. The row becomes Sent and takes the server time when the timestamp
                        // parses; -1 means it did not.
                        DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                        if (imValue != null) {
                            ttl = imValue.ttl;

                            String timestamp = hmCB.get("timestamp");
                            long msgTime = MocaUtil.convertGmtToLocal(timestamp, -1L);
                            ContentValues values = new ContentValues();
                            values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());

                            if (msgTime != -1) {
                                values.put(DB_ImTable.Column.Time.name(), msgTime);
                            }

                            DB_ImTable.getInstance().update(values, imId);

                            if (!TextUtils.isEmpty(gid)) {
                                mUiListener.onSentGroupIM(gid, imId, "success");
                            } else {
                                if (TextUtils.isEmpty(fromMobile)) {
                                    fromMobile = imValue.rMobileNo;
                                }
                                mUiListener.onSentIM(fromMobile, imId, "success");
                            }
                        }
                    }

                    // Auto delete is scheduled for any handled message with a ttl.
                    if (!TextUtils.isEmpty(ttl)) {
                        setAutoDelete(imId, null);
                    }
                } else {
                    // A failed send marks the row UiFailed. For direct messages to a server or
                    // registered contact, the user is checked again.
                    DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                    if (imValue != null) {
                        ContentValues values = new ContentValues();
                        values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                        DB_ImTable.getInstance().update(values, imId);

                        if (!TextUtils.isEmpty(imValue.gid)) {
                            mUiListener.onSentGroupIM(imValue.gid, imId, "fail");
                        } else {
                            mUiListener.onSentIM(imValue.rMobileNo, imId, "fail");
                        }
                    }

                    if (imValue != null && TextUtils.isEmpty(imValue.gid)) {
                        DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(imValue.rMobileNo);
                        if (contactValue != null) {
                            if (contactValue.isServerContact || contactValue.state == DB_Common.ContactState.Registered) {
                                mMocaImpl.checkUser("chkusr", imValue.rMobileNo);
                            }
                        }
                    }
                }
                break;
            }
            case IM_TYPING_STATUS:
            case GROUP_IM_TYPING_STATUS: {
                String fromMobile = hmCB.get("frommobile");
                // Typing from this user, or with no sender, is ignored. In direct chats blocked
                // contacts are ignored too; groups are not filtered.
                if (TextUtils.isEmpty(fromMobile)) return;

                boolean isSelf = MocaImpl.isSelf(fromMobile);
                if (isSelf) return;

                String gid = hmCB.get("groupid");
                String typing = hmCB.get("msgtyping");
                // A missing flag means not typing.
                boolean msgTyping = MocaUtil.parseBoolean(typing, false);

                if (!TextUtils.isEmpty(gid)) {
                    mUiListener.onReceiveIMGroupTypingStatus(msgTyping, gid, fromMobile);
                } else {
                    if (!isBlockedContact(fromMobile)) {
                        mUiListener.onReceiveIMTypingStatus(msgTyping, fromMobile);
                    }
                }
                break;
            }
            case IM_EDIT: {
                if (!isSuccess) return;

                String imId = hmCB.get("imid");
                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                if (imValue == null) {
                    return;
                }
                // Group edits are ignored; only direct messages are handled.
                if (!TextUtils.isEmpty(imValue.gid)) return;

                String fromMobile = hmCB.get("frommobile");
                MOCA_IM data = new MOCA_IM(imValue, true);
                ContentValues values = new ContentValues();
                if (!TextUtils.isEmpty(fromMobile)) {// Receive IM
                    String msg = hmCB.get("msg");
                    data.message = msg;
                    data.isCompressed = true;
                    DB_Common.checkAndDecompress(TAG + "=>IM_EDIT", true, data);
                    String timestamp = hmCB.get("timestamp");
                    data.lastEditTime = MocaUtil.convertGmtToLocal(timestamp, when);

                    // Update the DB
                    values.put(DB_ImTable.Column.IsCompressed.name(), data.isCompressed);
                    values.put(DB_ImTable.Column.Message.name(), data.message);
                    values.put(DB_ImTable.Column.LastEditTime.name(), data.lastEditTime);

                    // An edit from this user keeps a Read status and sends the read callback
                    // again; otherwise the row is set to Sent. An edit from the peer sets
                    // Received.
                    if (MocaImpl.isSelf(fromMobile)) {
                        // Update direction status/success
                        if (imValue.status == MOCA_DIRECTION_STATUS.Read) {
                            mUiListener.onReceivedIMRead(imValue.rMobileNo, imId, false);
                        } else {
                            values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                        }
                    } else {
                        // Update direction status/receive
                        values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Received.ordinal());
                    }

                    DB_ImTable.getInstance().update(values, imId);

                    if (data.isCompressed) {// Display
                        data.isCompressed = false;
                        data.message = MocaUtil.decompressText(data.message);
                    }
                    mUiListener.onReceivedEditIM(imValue.rMobileNo, imId, data);
                } else {
                    if (imValue.status == MOCA_DIRECTION_STATUS.Read) {
                        mUiListener.onReceivedIMRead(imValue.rMobileNo, imId, false);
                    } else {
                        values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                        DB_ImTable.getInstance().update(values, imId);
                    }

                    mUiListener.onSentIM(imValue.rMobileNo, imId, "success");
                }
                break;
            }
            case DELETE_IM: {
                String imId = hmCB.get("imid");
                String fromMobile = hmCB.get("frommobile");
                deleteIm(isFcm, fromMobile, imId, null, isSuccess);
                break;
            }
            case DELETE_IM_BY_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                String action = hmCB.get("action");// delete/clear

                action = MocaUtil.getSmaller(action);
                // Only "clear" sets isClear. Both actions delete every direct message with this
                // contact locally.
                boolean isClear = action.equals("clear");
                if (isSuccess) {// Delete IM Success
                    List<DB_Common.ImValue> values = DB_ImTable.getInstance().getP2pByMobileNo(mobile, -1);
                    if (values != null && values.size() != 0) {
                        List<String> ids = new ArrayList<>();
                        for (DB_Common.ImValue data : values) {
                            ids.add(data.imId);
                        }
                        DB_ImTable.getInstance().deleteByIds(ids, mobile, null, null);
                    }
                }
                mUiListener.onDeleteIMByContact(isSuccess, mobile, isClear);
                break;
            }
            case SET_IM_AS_FAVOURITE: {
                String mobile = null;
                String imId = hmCB.get("imid");

                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                String gid = null;
                // Unknown message ids still get a callback, as a direct message with a null
                // mobile.
                if (imValue != null) {
                    if (!TextUtils.isEmpty(imValue.gid)) {
                        gid = imValue.gid;
                    } else {
                        mobile = imValue.rMobileNo;
                    }

                    if (isSuccess)
                        DB_ImTable.getInstance().setStar(imId, true);
                }

                if (!TextUtils.isEmpty(gid)) {
                    mUiListener.onStarGroupIM(isSuccess, gid, imId, "add");
                } else {
                    mUiListener.onStarIM(isSuccess, mobile, imId, "add");
                }
                break;
            }
            case REMOVE_IM_AS_FAVOURITE: {
                String mobile = null;
                String imId = hmCB.get("imid");

                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                String gid = null;
                if (imValue != null) {
                    if (!TextUtils.isEmpty(imValue.gid)) {
                        gid = imValue.gid;
                    } else {
                        mobile = imValue.rMobileNo;
                    }

                    if (isSuccess)
                        DB_ImTable.getInstance().setStar(imId, false);
                }

                if (!TextUtils.isEmpty(gid)) {
                    mUiListener.onStarGroupIM(isSuccess, gid, imId, "remove");
                } else {
                    mUiListener.onStarIM(isSuccess, mobile, imId, "remove");
                }
                break;
            }
            case LIKE_MESSAGE: {
                // Only failures are reported here.
                if (!isSuccess) {
                    String imId = hmCB.get("imid");

                    DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                    if (imValue != null) {
                        String mobileNo = hmCB.get("mobile");
                        mUiListener.onReceivedLikeDislikeInfo(isSuccess, mobileNo, imValue.gid, imId, true);
                    }
                }
                break;
            }
            case GET_LIKE_DISLIKE_DETAILS: {
                DB_Common.ImValue imValue = null;
                ArrayList<String> likesList = null, dislikesList = null;
                String imId = hmCB.get("imid");

                // The lists are parsed only for a stored message. Otherwise the UI gets nulls.
                imValue = DB_ImTable.getInstance().getById(imId);
                String gid = null;
                if (imValue != null) {
                    String likes = hmCB.get("likedmobiles");
                    String dislikes = hmCB.get("dislikedmobiles");

                    likesList = MocaUtil.getList(likes);
                    dislikesList = MocaUtil.getList(dislikes);
                    gid = imValue.gid;
                }

                mUiListener.onReceivedLikeDislikeInfo(isSuccess, gid, imId, likesList, dislikesList);
                break;
            }
            case RECALL_IM: {
                String recallmobile = hmCB.get("mobile");
                String imId = hmCB.get("imid");
                recallIm(recallmobile, imId, isSuccess);
                break;
            }
            case REVIEW: {
                String imId = hmCB.get("imid");
                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                if (imValue != null) {
                    // The review result is reported only for a stored message. Success stores
                    // Submitted with this user as reviewer.
                    if (isSuccess) {
                        DB_ImTable.getInstance().setReviewStatus(imId, MocaSettings.ReviewStatus.Submitted, MocaImpl.mUserAccount.ccmobile());

                        mUiListener.onReceivedReviewIM(MocaSettings.ReviewStatus.Submitted, imValue.gid, imValue.rMobileNo, imValue.imId, MocaImpl.mUserAccount.ccmobile());
                    } else {
                        mUiListener.onReceivedReviewIM(MocaSettings.ReviewStatus.UiFailed, imValue.gid, imValue.rMobileNo, imValue.imId, MocaImpl.mUserAccount.ccmobile());
                    }
                }
                break;
            }
            case WBIM:
            case GROUP_WBIM: {
                handleWhiteboard(hmCB);
                break;
            }
            case GET_KEY_FOR_MEDIA: {
                String fileId = hmCB.get("fileid");
                MocaFileInfo ftInfo = MocaSessionController.getFtInfo(fileId, false);
                // Unknown transfers are ignored.
                if (ftInfo == null) return;

                String fileStatus = "";
                if (isSuccess) {
                    // On success the transfer handler is started before the info is added. An add
                    // that fails is reported as "failed".
                    startFtHandler();

                    String ctoken = hmCB.get("token");
                    String url = hmCB.get("url");
                    ftInfo.setCToken(ctoken);
                    ftInfo.setDefaultUrl(url);

                    boolean initialized = MocaFtHandler.add(ftInfo);
                    if (initialized) {
                        MocaSessionController.updateResendFile("ft_start", null, fileId);
                        fileStatus = "init";
                    } else {
                        fileStatus = "failed";
                    }
                } else {
                    fileStatus = "failed";
                }

                // Picture uploads end here. A failure is reported as a failed picture change, but
                // only when this call removed the transfer info. No message or media row is
                // touched.
                if (ftInfo.isCustomPic) {
                    if (fileStatus.equals("failed")) {
                        if (MocaSessionController.removeFtInfo("getkeyformedia", ftInfo.getId(), false)) {
                            if (ftInfo.isGroup()) {
                                mUiListener.onGroupPictureChanged(false, ftInfo.getGid(), null);
                            } else {
                                mUiListener.onProfilePictureChanged(false, null);
                            }
                        }
                    }
                    return;
                }

                // A failed key marks the message UiFailed and the media row Failed. A success
                // stores the url on the media row.
                if (fileStatus.equals("failed")) {
                    DB_Common.ImValue tmpVal = DB_ImTable.getInstance().getById(fileId);
                    if (tmpVal != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.UiFailed.ordinal());
                        DB_ImTable.getInstance().update(contentValues, fileId);
                    }

                    DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(fileId);
                    if (mediaValue != null) {
                        ContentValues values = new ContentValues();
                        values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Failed.ordinal());
                        DB_MediaTable.getInstance().update(values, fileId);
                    }
                } else {
                    DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(fileId);
                    if (mediaValue != null) {
                        ContentValues values = new ContentValues();
                        values.put(DB_MediaTable.Column.Url.name(), ftInfo.getDefaultUrl());
                        DB_MediaTable.getInstance().update(values, fileId);
                    }
                }

                mUiListener.onFileStatus(ftInfo.getGid(), ftInfo.getContactNo(), ftInfo.getId(), ftInfo.getPath(), fileStatus, ftInfo.getSlideCount(), ftInfo.getUiWhat());
                // Failed transfers are removed from the controller and the resend list after the
                // UI is notified.
                if (fileStatus.equals("failed")) {
                    MocaSessionController.removeFtInfo("getkeyformedia2", ftInfo.getId(), false);
                    MocaSessionController.removeResendFile(fileId);
                }
                break;
            }
            case GROUP_MEDIA:
            case MEDIA: {
                if (isSuccess) {
                    handleMedia(hmCB, cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA, when);
                } else {
                    String fileId = hmCB.get("fileid");
                    MocaFileInfo ftInfo = MocaSessionController.getFtInfo(fileId, false);
                    // When the transfer is no longer tracked, a minimal info is rebuilt from the
                    // media row so the UI still gets the status. The display name is used for both
                    // the group and the contact.
                    if (ftInfo == null) {
                        DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(fileId);
                        if (mediaValue != null) {
                            ftInfo = new MocaFileInfo(fileId, mediaValue.filePath);
                            ftInfo.setGroupInfo(mediaValue.gid, mediaValue.displayName);
                            ftInfo.setContactInfo(mediaValue.rMobileNo, mediaValue.displayName);
                        }
                    }

                    if (ftInfo != null) {
                        mUiListener.onFileStatus(ftInfo.getGid(), ftInfo.getContactNo(), ftInfo.getId(), ftInfo.getPath(), status + "", -1, ftInfo.getUiWhat());
                    }
                }
                break;
            }
            case CALL: {
                String callId = hmCB.get("callid");
                String strMobile = hmCB.get("mobile");
                String strSessionStatus, sessionType;
                sessionType = hmCB.get("sessiontype");
                strSessionStatus = hmCB.get("sessionstatus");

                sessionType = MocaUtil.getSmaller(sessionType);
                strSessionStatus = MocaUtil.getSmaller(strSessionStatus);

                MocaCallInfo info = null;
                if (strSessionStatus.equals("request")) {
                    if (fcm != null) {
                        long callDiff = System.currentTimeMillis() - fcm.when;
                        // A pushed call request older than 40000 ms (40 s) when handled is dropped
                        // as stale. Example: fcm.when 41 s ago gives callDiff 41000 > 40000, so
                        // nothing is shown.
                        if (callDiff > 40000L) return;
                    }
                    String callType = hmCB.get("calltype");
                    String referCallId = hmCB.get("refercallid");
                    callType = MocaUtil.getSmaller(callType);
                    referCallId = MocaUtil.getSmaller(referCallId);
                    // A transfer request names another call in refercallid. If that call is not
                    // tracked here, the request is ignored.
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallId)) {
                        if (MocaSessionController.getCallInfo(referCallId) == null) return;
                    }
                }

                // A call id ending in "$$video" reports on the video leg of an existing call. The
                // suffix is stripped so the base call is found, and the status is renamed:
                // "active" becomes "videoadded" and "failed" becomes "addvideofailed". Example:
                // callId "c1$$video" with status "active" is handled as call "c1" with status
                // "videoadded".
                if ((strSessionStatus.equals("active") || strSessionStatus.equals("failed")) && callId.endsWith("$$video")) {
                    callId = callId.replace("$$video", "");
                    if (strSessionStatus.equals("active")) {
                        strSessionStatus = "videoadded";
                    } else {
                        strSessionStatus = "addvideofailed";
                    }
                    info = null;
                } else if (strSessionStatus.contains("terminated")) {
                    info = MocaSessionController.getCallInfo(callId);
                    if (info != null) {
                        // Only one deferred termination is kept. Any pending replay is cancelled
                        // before a new terminated-type status is handled.
                        removeDelayTerminatedMsg();

                        switch (strSessionStatus) {
                            case "terminated": {
                                // The first plain "terminated" for a known call is not shown yet.
                                // The message is rewritten with the status "nowuiterminated",
                                // replacing every occurrence of the raw status value, and replayed
                                // after 45000 ms (45 s) through DelayTerminatedMsg. On replay the
                                // nowuiterminated case turns it back into "terminated". If the
                                // call becomes active again in between, the active step cancels
                                // the replay, so a call that recovers within 45 s never reports
                                // termination.
                                String tmpMsg = message.replace(hmCB.get("sessionstatus"), "nowuiterminated");
                                mDelayTerminatedMsg = new DelayTerminatedMsg(cbId, cbType, tmpMsg);
                                mHandler.postDelayed(mDelayTerminatedMsg, 45000L);
                                return;
                            }
                            case "nowuiterminated":
                                // The replayed message carries the rewritten status, so it is
                                // mapped back to "terminated" both in the map and in the local
                                // status before the state switches run.
                                hmCB.put("sessionstatus", "terminated");
                                strSessionStatus = "terminated";
                                break;
                            case "removeuiterminated":
                                // For a known call, removeuiterminated only cancels the pending
                                // replay above; nothing reaches the UI.
                                return;
                            default:
                                break;
                        }
                    }
                } else {
                    // Some replies carry no session status, only a general status. A "failure"
                    // there is treated as a failed call. Any other value leaves the status empty,
                    // and the gate switch below returns on it.
                    if (TextUtils.isEmpty(strSessionStatus)) {
                        String callStatus = MocaUtil.getSmaller(hmCB.get("status"));
                        if (callStatus.equals("failure")) strSessionStatus = "failed";
                    }
                    info = null;
                }

                // The video-leg and other branches cleared info, so the call is looked up here.
                // For terminated statuses the lookup done above is reused.
                if (info == null) info = MocaSessionController.getCallInfo(callId);
                // This first switch only gates. Statuses that need a tracked call end the engine
                // call or drop the callback when none exists. request and refer check blocking and
                // call capacity. Any status not listed returns, so the later switches only see
                // these values.
                switch (strSessionStatus) {
                    case "transferring": {
                        info.callTransfer = new MocaCommon.CallTransfer();
                        info.callTransfer.status = "MTRXTRANSFERRING";
                        setIncomingCallTimeout(callId, false, fcm);
                        mUiListener.onReceivedCallTransferring(callId);
                        return;
                    }
                    case "transferred":
                        // A transfer completion for a call that is no longer tracked still ends
                        // that id on the engine side and shows a toast. The switchdevice key only
                        // changes the toast text.
                        if (info == null) {
                            if (hmCB.containsKey("switchdevice"))
                                MocaImpl.showToast("Switch device completed");
                            else MocaImpl.showToast("Call transferred");
                            MocaImpl.mBriveRaInterface.CallEnd(callId, "");
                            return;
                        }
                        break;
                    case "preactive":
                    case "accept":
                    case "active":
                        // An answer or connect for an unknown call is ended on the engine side
                        // instead of being shown.
                        if (info == null) {
                            MocaImpl.mBriveRaInterface.CallEnd(callId, "");
                            return;
                        }
                        break;
                    case "networkvideodropped":
                    case "videoadded":
                    case "addvideo":
                    case "resume":
                    case "unhold":
                    case "unmute":
                    case "dropvideo":
                    case "hold":
                    case "mute":
                    case "pause":
                    case "videodropped":
                    case "addvideofailed":
                    case "networkdropvideo":
                        if (info == null) {
                            MocaImpl.mBriveRaInterface.CallEnd(callId, "");
                            return;
                        }

                        // Mid-call media, hold and mute changes are ignored unless the call is
                        // active.
                        if (!info.isActive()) return;
                        break;
                    case "timeout":
                    case "terminated":
                    case "failed":
                    case "reject":
                    case "end":
                    case "handoff":
                        if (info == null) return;
                        break;
                    case "refer":
                    case "request": {
                        // A request from a blocked contact is rejected at once and never reaches
                        // the UI.
                        boolean selfBlocked = !TextUtils.isEmpty(strMobile) && isBlockedContact(strMobile);
                        if (selfBlocked) {
                            MocaImpl.mBriveRaInterface.CallReject(strMobile, callId, "");
                            return;
                        }

                        String preInitCallId = MocaSessionController.getPreInitCallId();
                        // A pre-initialised call is ended with an empty reason. The break then
                        // continues with this request, so its call info is still created below.
                        if (!TextUtils.isEmpty(preInitCallId)) {
                            doEndCallById(preInitCallId, "");
                            break;
                        }

                        // When no new call can start, a repeat request for a call already held
                        // with the same destination is ended with the reason "forward". Any other
                        // request is rejected.
                        boolean isCall = MocaSessionController.canStartNewCall();
                        if (!isCall) {
                            MocaCallInfo tmpInfo = MocaSessionController.getCallInfo(callId);
                            String destMobile = hmCB.get("tomobile");
                            if (tmpInfo != null && tmpInfo.getContactNo().equals(destMobile)) {
                                doEndCallById(callId, "forward");
                            } else {
                                MocaImpl.mBriveRaInterface.CallReject(strMobile, callId, "");
                            }
                            return;
                        }
                        break;
                    }
                    default:
                        return;
                }

                if (strSessionStatus.equals("request") || strSessionStatus.equals("refer")) {
                    // Create call info
                    int sessionCount = MocaSessionController.getSessionCount();
                    // Any session type other than "video" (case-insensitive), including a missing
                    // one, creates an audio call.
                    info = MocaSessionController.createCallInfo(callId, strMobile, sessionType.equalsIgnoreCase("video") ? "video" : "audio");
                    mMocaImpl.mAudioDeviceControl.audioRouteForTone(sessionCount == 0, false, false);
                }

                switch (strSessionStatus) {
                    case "transferred":
                        // A transfer for a tracked call stops here, with no state change and no UI
                        // call.
                        return;
                    case "networkvideodropped":
                    case "videoadded":
                    case "addvideo":
                    case "dropvideo":
                    case "videodropped":
                    case "addvideofailed":
                    case "networkdropvideo":
                        info.setAddRemoveVideo(strSessionStatus);
                        if (strSessionStatus.equals("addvideo") || strSessionStatus.equals("videoadded")) {
                            info.setSession("video");
                        } else {
                            info.setSession("audio");
                        }

                        // After a video change the bridge follows the new session. A video session
                        // prepares the video bridge, and keeps it on hold when the change is an
                        // add on a held call. An audio session puts any existing bridge into
                        // preview, detaches its listener, stops it and resets it.
                        if (info.isVideo()) {
                            MocaVideoBridge vb = mMocaImpl.prepareOnCallStart(callId, true, false, info.getContactNo());
                            if (vb != null && strSessionStatus.contains("add") && info.isHold()) {
                                vb.setHold(true);
                            }
                        } else {
                            MocaVideoBridge vb = MocaVideoBridge.getVideoBridge(callId);
                            if (vb != null) {
                                vb.setPreviewMode(true);
                                vb.setVideoListener(null);
                                vb.prepareToStop(true, true);
                                vb.reset();
                            }
                        }
                        break;
                    case "refer":
                    case "preactive":
                    case "accept":
                    case "active":
                    case "request":
                        // A call that reaches an answer or active status again clears any handoff
                        // marker and cancels a deferred termination.
                        if (info.isActive()) {
                            info.handoff = null;
                            removeDelayTerminatedMsg();
                        }
                        info.setCbState(strSessionStatus);
                        break;
                    case "timeout":
                    case "terminated":
                    case "failed":
                    case "reject":
                    case "CallAcceptedOnOtherDevice":
                    case "end":
                        removeIncomingCallTimeout(callId);
                        mMocaImpl.prepareOnCallEnd(callId);
                        // An incoming call that ends without ever connecting (connectedAt <= 0) is
                        // recorded as a timeout rather than an end.
                        if (strSessionStatus.equals("end") && info.isIncoming()) {
                            if (info.getConnectedAt() <= 0) strSessionStatus = "timeout";
                        } else if (strSessionStatus.equals("failed") && info.isConference()) {
                            MocaImpl.mBriveRaInterface.ConferenceEnd(callId, false, true);
                        }
                        info.setCbState(strSessionStatus);
                        break;
                    case "resume":
                    case "pause":
                        // Pause/resume, hold/unhold and mute/unmute from this user update the
                        // local call state and go on to the state switch. From the other party
                        // they only notify the UI and return.
                        if (MocaImpl.isSelf(strMobile)) {
                            info.setVideoPause(strSessionStatus);
                            break;
                        }
                        if (strSessionStatus.equals("pause")) {
                            mUiListener.onReceivedRemotePause(callId);
                        } else {
                            mUiListener.onReceivedRemoteResume(callId);
                        }
                        return;
                    case "unhold":
                    case "hold":
                        if (MocaImpl.isSelf(strMobile)) {
                            info.setHold(strSessionStatus);
                            if (strSessionStatus.equals("hold")) {
                                mUiListener.onReceivedHold(callId);
                            } else {
                                mUiListener.onReceivedUnHold(callId);
                            }
                            break;
                        }
                        if (strSessionStatus.equals("hold")) {
                            mUiListener.onReceivedRemoteHold(callId);
                        } else {
                            mUiListener.onReceivedRemoteUnHold(callId);
                        }
                        return;
                    case "unmute":
                    case "mute":
                        if (MocaImpl.isSelf(strMobile)) {
                            info.setMute(strSessionStatus);
                            break;
                        }
                        if (strSessionStatus.equals("mute")) {
                            mUiListener.onReceivedRemoteMute(callId);
                        } else {
                            mUiListener.onReceivedRemoteUnMute(callId);
                        }
                        return;
                    case "handoff": {
                        // handoff records the mobile that handed off. "tryingtoreconnect" tells
                        // the UI to show reconnecting. "failed" tears the call down; for a
                        // conference it ends it and replays an "end" through handleConference,
                        // with confid set to this call id.
                        info.handoff = strMobile;
                        String extra = MocaUtil.getSmaller(hmCB.get("extra"));
                        if (extra.equals("tryingtoreconnect")) {
                            mUiListener.onReconnect(extra, callId, true);
                            break;
                        }
                        if (extra.equals("failed")) {
                            if (info.isConference()) {
                                mUiListener.onReconnect("failed", callId, false);
                                MocaImpl.mBriveRaInterface.ConferenceEnd(callId, false, true);
                                hmCB.put("confid", callId);
                                handleConference(true, "end", hmCB, fcm);
                                return;
                            }
                            removeIncomingCallTimeout(callId);
                            mMocaImpl.prepareOnCallEnd(callId);
                            info.setCbState("failed");
                        }
                        break;
                    }
                    default:
                        break;
                }

                switch (info.getState()) {
                    // Every incoming request or refer arms the incoming timeout first. Transfers
                    // and forwards return after their own UI call.
                    case Request: {
                        setIncomingCallTimeout(callId, false, fcm);

                        String callType = hmCB.get("calltype");
                        String referCallId = hmCB.get("refercallid");
                        callType = MocaUtil.getSmaller(callType);
                        referCallId = MocaUtil.getSmaller(referCallId);
                        boolean isSwitchDevice = hmCB.containsKey("switchdevice");
                        if (callType.equals("transfer")) {
                            // A refer on this device turns the referred call into a new basic
                            // call. The info gets a fresh GUID and the tomobile as contact, and
                            // the incoming timeout is re-armed under the new id. For switch-device
                            // transfers the referrer arrives base64 encoded and is decoded before
                            // display.
                            if (strSessionStatus.equals("refer")) {// For mobile
                                info.callTransfer = new MocaCommon.CallTransfer();
                                info.callTransfer.referCallId = callId;
                                info.callTransfer.referTo = hmCB.get("referto");
                                info.callTransfer.referFrom = hmCB.get("referrer");
                                info.callTransfer.status = "MO2RX";
                                info.callTransfer.isSwitchDevice = isSwitchDevice;

                                String basicCallId = MocaUtil.GUID();
                                info.setId(basicCallId);
                                info.setContactNo(hmCB.get("tomobile"));

                                String transferredBy = info.callTransfer.referFrom;
                                if (isSwitchDevice)
                                    transferredBy = MocaUtil.base64Decode(transferredBy);
                                removeIncomingCallTimeout(basicCallId);
                                setIncomingCallTimeout(basicCallId, false, fcm);
                                mUiListener.onReceivedCallRequest(info.getContactNo(), info.getId(), info.isVideo(), info.getCallType(), transferredBy);
                            } else {
                                // The receiving side of a transfer is accepted automatically. When
                                // the accept succeeds, the referred call is ended with the reason
                                // "switchdevice" or "transferred".
                                MocaCallInfo referInfo = MocaSessionController.getCallInfo(referCallId);
                                info.callTransfer = new MocaCommon.CallTransfer();
                                info.callTransfer.referCallId = referCallId;
                                info.callTransfer.referTo = info.getContactNo();
                                if (referInfo != null) {
                                    info.callTransfer.referFrom = referInfo.getContactNo();
                                    isSwitchDevice = info.isSwitchDevice();
                                }
                                info.callTransfer.status = "MTRX";
                                info.callTransfer.isSwitchDevice = isSwitchDevice;

                                mUiListener.onReceivedCallTransfer(info.getContactNo(), info.getId(), info.isVideo(), info.getCallType(), info.callTransfer.referFrom, referCallId);

                                // Auto accept
                                if (mMocaImpl.callAccept(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    info.callTransfer.status = "MTACCEPT";
                                    if (isSwitchDevice)
                                        doEndCallById(referCallId, "switchdevice");
                                    else doEndCallById(referCallId, "transferred");
                                }
                            }
                            return;
                        } else if (callType.equals("forward")) {
                            info.callTransfer = new MocaCommon.CallTransfer();
                            info.callTransfer.status = "forward";
                            info.callTransfer.referFrom = hmCB.get("forwardedby");
                            info.callTransfer.referTo = hmCB.get("forwardedto");
                            mUiListener.onReceivedCallRequest(info.getContactNo(), info.getId(), info.isVideo(), "forward", info.callTransfer.referFrom);
                            return;
                        } else {
                            // A pushed request only raises the push call UI and records the
                            // sender's udid. When the push says the user already missed the call,
                            // the incoming timeout is armed as well.
                            if (isFcm) {// To handle missed call
                                info.isFcm = true;
                                info.fromUdid = hmCB.get("udid");
                                mUiListener.onReceivedPushCallRequest(info.getId(), info.getContactNo(), info.isVideo());
                                if (fcm != null && fcm.userActionStatus != null && fcm.userActionStatus.equals("missed")) {
                                    setIncomingCallTimeout(info.getId(), false, fcm);
                                }
                            } else {
                                // A request flagged handoff is the same call reconnecting. The UI
                                // is told "connecting" instead of being shown a new call, and a
                                // video call's bridge is reset first.
                                boolean handoff = hmCB.containsKey("handoff");
                                if (handoff) {
                                    if (info.isVideo()) MocaVideoBridge.resetOnHandoff(callId);
                                    mUiListener.onReconnect("connecting", info.getId(), true);
                                } else {
                                    mUiListener.onReceivedCallRequest(info.getContactNo(), info.getId(), info.isVideo(), "normal", null);
                                }
                            }
                        }
                        break;
                    }
                    case PreActive:
                        mUiListener.onReceivedPreCallConnected(info.getId(), info.isVideo());
                        break;
                    case Rejected:
                        mUiListener.onReceivedCallReject(info.getId());
                        break;
                    case Terminated:
                        mUiListener.onReceivedCallTerminated(info.getId());
                        break;
                    case End:
                    case CallAcceptedOnOtherDevice:
                    case Timeout:
                        mUiListener.onReceivedCallEnd(info.getId(), "");
                        break;
                    case Connecting:
                        removeIncomingCallTimeout(callId);
                        // Acceptance swaps the incoming timeout for the connecting one and moves a
                        // started transfer to MO2ACTIVE.
                        setConnectingCallTimeout(callId, false);

                        if (info.callTransfer != null) {
                            if (info.compareCTState("MO2STARTED")) {
                                info.callTransfer.status = "MO2ACTIVE";
                            }
                        }
                        mUiListener.onReceivedCallAccepted(info.getId());
                        break;
                    case Active:
                        switch (strSessionStatus) {
                            case "addvideo":
                                mUiListener.onReceivedAddVideo(callId);
                                break;
                            case "videoadded":
                                mUiListener.onReceivedCallVideoAdded(callId);
                                break;
                            case "addvideofailed":
                                MocaImpl.showToast("Add video failed");
                                mUiListener.onReceivedCallVideoDropped(callId);
                                return;
                            case "videodropped":
                                mUiListener.onReceivedCallVideoDropped(callId);
                                break;
                            case "dropvideo":
                                mUiListener.onReceivedDropVideo(callId);
                                break;
                            case "networkvideodropped":
                                mUiListener.onReceivedNetworkVideoDropped(callId);
                                break;
                            case "networkdropvideo":
                                mUiListener.onReceivedNetworkDropVideo(callId);
                                break;
                            case "handoff": {
                                String extra = MocaUtil.getSmaller(hmCB.get("extra"));
                                if (TextUtils.isEmpty(extra)) break;

                                // On a handoff "connecting", a video call's bridge is reset before
                                // the UI shows reconnecting. An empty extra reports nothing.
                                if (info.isVideo() && extra.equals("connecting")) {
                                    MocaVideoBridge.resetOnHandoff(callId);
                                }
                                mUiListener.onReconnect(extra, info.getId(), false);
                                break;
                            }
                            default:
                                // Any other status reaching Active is a connect: the incoming
                                // timeout is dropped and the UI is told.
                                removeIncomingCallTimeout(info.getId());
                                mUiListener.onReceivedCallConnected(info.getId(), info.isVideo());
                                break;
                        }
                        break;
                    case Failed: {
                        String extra = hmCB.get("extra");
                        String reason = null;
                        extra = MocaUtil.getSmaller(extra);
                        switch (extra) {
                            // dtls and icegather failures carry no reason text. connectivity gets
                            // a fixed text. codec also ends the call on the engine side. Any other
                            // extra uses the server reason when present, else null.
                            case "dtls":
                            case "icegather":
                                break;
                            case "connectivity":
                                reason = "Call failed due to network connectivity";
                                break;
                            case "codec":
                                MocaImpl.mBriveRaInterface.CallEnd(info.getId(), "");
                                break;
                            default:
                                if (hmCB.containsKey("reason")) {
                                    reason = hmCB.get("reason");
                                }
                                break;
                        }
                        mUiListener.onReceivedCallFailed(info.getId(), reason);
                        break;
                    }
                    default:
                        break;
                }

                // For video calls, once accepted or active, the bridge leaves preview mode and
                // shows the video view unless the camera has already started.
                if (info.isVideo()) {
                    if (strSessionStatus.equals("accept") || strSessionStatus.equals("active")) {
                        MocaVideoBridge videoBridge = MocaVideoBridge.getVideoBridge(callId);
                        if (videoBridge != null) {
                            videoBridge.setPreviewMode(false);
                            if (!videoBridge.isCameraStarted())
                                videoBridge.showVideoView();
                        }
                    }
                }
                break;
            }
            case FECC: {
                String callId = hmCB.get("callid");
                MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);

                if (callInfo == null) return;

                if (!callInfo.isActive()) return;

                if (hmCB.containsKey("revoke")) {
                    mUiListener.onReceivedFeccReset(callId, true);
                } else if (hmCB.containsKey("reset")) {
                    mUiListener.onReceivedFeccReset(callId, false);
                } else {
                    String strScale = hmCB.get("scale");
                    float scale = MocaUtil.parseFloat(strScale, 1.0f);
                    mUiListener.onReceivedFeccZoom(callId, scale);
                }
                break;
            }
            case CREATE_CONFERENCE:
                handleConference(isSuccess, "create", hmCB, fcm);
                break;
            case CONF_INVITE:
                handleConference(isSuccess, "request", hmCB, fcm);
                break;
            case JOIN_CONF:
                handleConference(isSuccess, "joinconf", hmCB, fcm);
                break;
            case JOIN_SCHEDULED_CONF:
                handleConference(isSuccess, "joinscheduledconf", hmCB, fcm);
                break;
            case CONFERENCE: {
                // The SDP fields are removed, so they are not passed on to handleConference.
                hmCB.remove("audiosdp");
                hmCB.remove("videosdp");

                String confId = hmCB.get("confid");
                String mobile = hmCB.get("mobile");
                String action = hmCB.get("action");
                if (action == null) action = "";

                action = action.toLowerCase();
                switch (action) {
                    case "spotlight":
                        mUiListener.onConferenceSpotlight(isSuccess, confId, mobile);
                        break;
                    default:
                        // Sharing, sdp and media changes count only when they come from this user.
                        // From others, only mute and unmute are passed on.
                        if (MocaImpl.isSelf(mobile)) {
                            switch (action) {
                                case "addas":
                                case "dropas": {
                                    String dataUrl = hmCB.get("dataurl");
                                    String sharingStatus;
                                    if (isSuccess) {
                                        sharingStatus = action.equals("addas") ? "joined" : "left";
                                    } else {
                                        sharingStatus = "failed";
                                    }
                                    mUiListener.onConferenceSharingStatus(confId, mobile, sharingStatus, dataUrl);
                                    break;
                                }
                                case "sdp":
                                    mUiListener.onConferenceJoined(confId);
                                    break;
                                case "addvideo":
                                case "dropvideo":
                                case "active":
                                    handleConference(isSuccess, action, hmCB, fcm);
                                    break;
                                default:
                                    break;
                            }
                        } else if (action.equals("unmute") || action.equals("mute")) {
                            handleConference(isSuccess, action, hmCB, fcm);
                        }
                        break;
                }
                break;
            }
            case PARTICIPANT: {
                String confId = hmCB.get("confid");
                MocaCallInfo callInfo = MocaSessionController.getCallInfo(confId);
                if (callInfo == null) return;

                String participant = hmCB.get("participant");
                String participantStatus = hmCB.get("sessionstatus");
                String sessionType1 = hmCB.get("session");
                boolean isScreenShare = false;
                // A screen or app share session with a "sharer" key is reported with ":sharer"
                // appended, e.g. "screenshare:sharer". It is also reported as sharing on or off,
                // and is on only for "sessionstarted".
                if (!TextUtils.isEmpty(sessionType1) && (sessionType1.equalsIgnoreCase("appshare") || sessionType1.equalsIgnoreCase("screenshare"))
                        && hmCB.containsKey("sharer")) {
                    isScreenShare = true;
                    sessionType1 += ":sharer";
                }
                mUiListener.onConferenceParticipantStatus(confId, sessionType1, participantStatus, participant);
                if (isScreenShare) {
                    boolean isOn = false;
                    if (participantStatus != null && participantStatus.equalsIgnoreCase("sessionstarted")) {
                        isOn = true;
                    }
                    mUiListener.onConferenceSharingNotify(confId, participant, isOn ? "on" : "off");
                }
                break;
            }
            case REMOVE_PARTY:
                if (isSuccess) {
                    String confId = hmCB.get("confid");
                    MocaCallInfo callInfo = MocaSessionController.getCallInfo(confId);
                    if (callInfo == null) return;

                    String participant = hmCB.get("participant");
                    String sessionType1 = hmCB.get("sessiontype");

                    sessionType1 = MocaUtil.getSmaller(sessionType1);
                    // A missing participant falls back to "mobile", and a missing status means
                    // "removed".
                    if (TextUtils.isEmpty(participant)) participant = hmCB.get("mobile");
                    String participantStatus = hmCB.get("sessionstatus");

                    if (TextUtils.isEmpty(participantStatus)) participantStatus = "removed";
                    mUiListener.onConferenceParticipantStatus(confId, sessionType1, participantStatus, participant);
                }
                break;
            case END_CONF:
            case LEAVE_CONF:
                handleConference(isSuccess, "end", hmCB, fcm);
                break;
            case HANDLE_EVENT: {
                String callId = hmCB.get("callid");

                String tmpType = hmCB.get("event");
                // The event name comes from "event", else from "type".
                String type = tmpType == null ? hmCB.get("type") : tmpType;

                String data = hmCB.get("data");
                MocaCommon.EVENT_NOTIFY_TYPE notifyType = MocaCommon.EVENT_NOTIFY_TYPE.parse(type);

                // VIDEO_MEDIA_IFRAME_REQUEST is not reported.
                if (notifyType == MocaCommon.EVENT_NOTIFY_TYPE.VIDEO_MEDIA_IFRAME_REQUEST)
                    break;

                String shortType = MocaCommon.EVENT_NOTIFY_TYPE.parseShort(notifyType);
                String mediaType = "";
                if (notifyType.getCategory().equals("audio")) {
                    mediaType = "audio";
                } else if (notifyType.getCategory().equals("video")) {
                    mediaType = "video";
                }

                // Non-numeric data is reported as -1.
                int value = MocaUtil.parseInt(data, -1);

                MOCA_MEDIA_QUALITY_INFO info = new MOCA_MEDIA_QUALITY_INFO(mediaType, callId, shortType, value);
                mUiListener.onReceivedMediaQuality(info);

                switch (notifyType) {
                    case AUDIO_MEDIA_NOKA: {
                        String callEndReason = "Call dropped due to no packet flow";
                        // Loss of audio packets ends the call. A conference is left and any other
                        // call is ended with the reason; the UI then gets a failure with the same
                        // text.
                        MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);
                        if (callInfo != null && callInfo.isConference()) {
                            mMocaImpl.conferenceLeave(callInfo.getId());
                        } else {
                            doEndCallById(callId, callEndReason);
                        }

                        mUiListener.onReceivedCallFailed(callId, callEndReason);
                        break;
                    }
                    case VIDEO_MEDIA_NOKA:
                        mUiListener.onReceivedNetworkDropVideo(callId);
                        break;
                    default:
                        break;
                }
                break;
            }
            case LICENSE:
                if (status.equals("expired")) {
                    // The state is CONNECTION_FAILED only while the listeners run and ends as
                    // IDLING.
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaImpl.mMocaEngine.isLicenseExpired = true;
                    mUiListener.onLicenseExpired(MocaImpl.mUserAccount.ccmobile());
                    mUiListener.onErrorOccurred("login", -1, "License expired");
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                }
                break;
            case GET_GATEWAY:
                // Once the license has expired, gateway replies are ignored, so isConnected keeps
                // its last value.
                if (MocaImpl.mMocaEngine.isLicenseExpired) return;

                MocaImpl.mMocaEngine.isConnected = isSuccess;

                if (isSuccess) {
                    String gwIp = hmCB.get("gwip");
                    String gwPort = hmCB.get("gwport");
                    mUiListener.onGatewayInfo("", gwIp, MocaUtil.parseInt(gwPort, -1));
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CONNECTED;
                    ArrayList<MOCA_LOGIN_USER> registeredUsers = mMocaImpl.getRegisteredUsers();
                    // Both branches report connected. Only when the user is not deactivated is the
                    // last user logged in again.
                    if (mMocaImpl.isUserDeactivated()) {
                        mUiListener.onSDKConnected(true, registeredUsers);
                    } else {
                        mUiListener.onSDKConnected(true, registeredUsers);
                        mMocaImpl.loginWithLastUser();
                    }
                } else {
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    mUiListener.onErrorOccurred("connection", -1, "Connection closed or failed");
                }
                break;
            case TRANSPORT:
                if (status.equals("failure")) {
                    String error = hmCB.get("errorstring");
                    setTransportFailure(error);
                } else {
                    String code = MocaUtil.getSmaller(hmCB.get("code"));
                    if (code.equals("503")) {
                        // 503 replies are counted. The first two say "Retrying"; the third and
                        // later do not. Code 101 resets the count.
                        MocaImpl.mMocaEngine.serviceUnavailableCount++;
                        if (MocaImpl.mMocaEngine.serviceUnavailableCount < 3) {
                            mUiListener.onErrorOccurred("login", 503, "failure : Service Temporarily Unavailable - Retrying");
                        } else {
                            mUiListener.onErrorOccurred("login", 503, "failure : Service Temporarily Unavailable");
                        }
                    } else if (code.equals("101")) {
                        MocaImpl.mMocaEngine.serviceUnavailableCount = 0;
                    }
                }
                break;
            case NETWORK_DISCONNECTED: {
                MocaImpl.mMocaEngine.isNetworkFailed = true;
                setNetworkFailure();

                // onSDKConnected(false) is sent only when isConnected is already false.
                if (!MocaImpl.mMocaEngine.isConnected) {
                    mUiListener.onSDKConnected(false, null);
                }

                String understandable = "Network disconnected";
                mUiListener.onNetworkStatus(false, understandable);
                mUiListener.onErrorOccurred("connection", -1, "Network disconnected");
                break;
            }
            case NETWORK_CONNECTED: {
                // With an unsupported version, only failures are acted on, and success is ignored.
                if (MocaImpl.mMocaEngine.versionNotSupported) {
                    if (!isSuccess) {
                        MocaImpl.mMocaEngine.isTransportFailed = true;
                        MocaImpl.mMocaEngine.isNetworkFailed = true;

                        setNetworkFailure();
                        removeDelayTerminatedMsg();
                        mMocaImpl.setActivate(true, false);
                    }
                    return;
                }

                String understandable;
                if (isSuccess) {
                    MocaImpl.mMocaEngine.isTransportFailed = false;
                    MocaImpl.mMocaEngine.isNetworkFailed = false;
                    mMocaImpl.setActivate(true, true);

                    understandable = "Network connected";
                    mUiListener.onNetworkStatus(true, understandable);
                } else {
                    MocaImpl.mMocaEngine.isNetworkFailed = true;
                    setNetworkFailure();
                    removeDelayTerminatedMsg();
                    mMocaImpl.setActivate(true, false);

                    String msg = MocaUtil.getSmaller(hmCB.get("msg"));
                    // The failure text picks the UI message. "dns" reports the server as
                    // unreachable, "transport" goes through setTransportFailure, and anything else
                    // reports network disconnected. Push loading is scheduled after 3000 ms in
                    // every failure case.
                    if (msg.contains("dns")) {
                        understandable = "Unable to reach server.";
                        mUiListener.onNetworkStatus(false, understandable);
                    } else if (msg.contains("transport")) {
                        String error = "Unable to reach server.";
                        setTransportFailure(error);
                    } else {
                        understandable = "Network disconnected";
                        mUiListener.onNetworkStatus(false, understandable);
                    }

                    // Load FCM
                    mMocaImpl.loadFcm(3000L);
                }

                break;
            }
            case TURN_DETAILS: {// Get turn details
                String action = hmCB.get("action");
                // A missing action is sent as "empty".
                if (TextUtils.isEmpty(action)) action = "empty";
                MocaImpl.mUserAccount.requestGeoBasedTurnDetails(null, null, action);
                break;
            }
            case RELAY:
                if (!isSuccess) {
                    // Besides an exact "success", any status containing "success" counts.
                    isSuccess = MocaUtil.getSmaller(hmCB.get("status")).contains("success");
                }
                handleRelayMsg(isSuccess, hmCB, fcm);
                break;
            case MUTE:
            case UNMUTE: {
                boolean mute = cbType == MocaCommon.MOCA_CALLBACK_TYPE.MUTE;
                String toMobile = hmCB.get("tomobile");
                if (isSuccess) {
                    // The number is normalised before the notification lookup. Failures give no
                    // callback.
                    String mobileFile = MocaUtil.getCCodePhone(toMobile);
                    MocaSettings.MOCA_NOTIFICATIONS notifications = mMocaImpl.getNotifications(DB_Common.NotificationType.Contact, mobileFile);
                    notifications.setMute(mute);
                    mUiListener.onContactMuted(isSuccess, mobileFile, notifications);
                }
                break;
            }
            case MUTE_GROUP:
            case UNMUTE_GROUP: {
                boolean mute = cbType == MocaCommon.MOCA_CALLBACK_TYPE.MUTE_GROUP;
                String groupId2 = hmCB.get("groupid");
                // Failures give no callback.
                if (isSuccess) {
                    MocaSettings.MOCA_NOTIFICATIONS notifications = mMocaImpl.getNotifications(DB_Common.NotificationType.Group, groupId2);
                    notifications.setMute(mute);
                    mUiListener.onGroupMuted(isSuccess, groupId2, notifications);
                }
                break;
            }
            default:
                break;
        }
    }

}
