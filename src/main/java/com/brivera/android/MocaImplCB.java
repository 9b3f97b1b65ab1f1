package com.brivera.android;

import android.content.ContentValues;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// MOCA Interface
// UI callback class
/**
 * Takes raw engine callbacks and push messages and hands them to the Handler thread. There it
 * parses them, updates local tables and account state, and forwards results to the UI listener.
 * Certificate parsing is the only work done on another thread.
 *
 * Receives file-transfer callbacks and forwards them to mUiListener. Transfer callbacks are posted
 * to mHandler, so listener calls and database writes for them run on that handler's thread.
 */
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener {
    /**
     * Used as a label prefix in checkAndDecompress and setSelfStatus calls, for example TAG + "->"
     * + cbType, and as the log tag in handleMedia.
     */
    private static final String TAG = "MocaImplCB";
    /**
     * Created with no Looper argument, so it runs its work on the thread that constructs this
     * object. Parsed callbacks, file-transfer reports, call Timeouts, delayed termination replays
     * and auto-delete timers all run through it one at a time, in the order they become due.
     */
    private final Handler mHandler = new Handler();

    /**
     * Delay before a Timeout fires for a call that reached the Connecting state or is being
     * retried after low bandwidth; the Timeout then retries or ends the call.
     */
    private static final long CONNECTING_TIMEOUT = 30000L; // 30 seconds
    /**
     * Ring time for an incoming conference; handleConference also drops a pushed conference
     * request whose delivery time is older than this.
     */
    private static final long INCOMING_CONF_TIMEOUT = 45000L; // 45 seconds
    /**
     * Ring time for an incoming one-to-one call before Timeout rejects it. Pushed call requests
     * are dropped separately in the CALL branch once they are more than 40 seconds old.
     */
    private static final long INCOMING_CALL_TIMEOUT = 20000L; // 20 seconds
    /**
     * Receives every result. It is called without null checks, so it must be set before the first
     * callback is handled.
     */
    private OnMocaListener mUiListener;
    // MocaImplCB: holds reference to MocaImpl to use its non static methods/data
    private final MocaImpl mMocaImpl;

    /**
     * Static cache of custom-picture data keyed by "g" plus a group id or "c" plus a contact
     * number. addAllCustomPictures fills it and handleCustomPicture(boolean, String) reads it.
     * Being static, it is shared by every instance of this class.
     */
    private static final HashMap<String, String> mCustomPics = new HashMap<>();
    /**
     * Static list of message ids that deleteIm was asked to remove while no local row existed yet.
     * insertMsgWithMedia checks it, so a later sync does not store those messages again.
     */
    private static final List<String> mPendingAutoDeleteIms = new ArrayList<>();
    /**
     * The single pending replay of a terminated call. Only one is kept: removeDelayTerminatedMsg
     * cancels it before a new one is posted, when the call reports an active state again, and when
     * the network connection fails.
     */
    private DelayTerminatedMsg mDelayTerminatedMsg;
    private final boolean IGNORE_GROUP_READ = true;
    /**
     * Numbers whose server state differs from the local address book. They are collected while a
     * contact list is stored and then checked with checkUsersByBatch. When the check-user reply
     * arrives, those confirmed as users are added as contacts and the list is cleared.
     */
    private final List<String> mDiffCheckUsers = new ArrayList<>();
    /**
     * Pairs of "groupId,mobile" and the id of the "Added ..." info message created when a group
     * owner was inserted during a full group fetch. If a later group update drops that member, the
     * info message is deleted instead of posting a "Left" message. The list is cleared when a full
     * contact fetch or sync request is queued and when an HTTP contact sync completes.
     */
    private final List<Pair<String, String>> mGroupOwnerDeleteAccountPatch = new ArrayList<>();
    /**
     * Pending Timeout per call or conference id. Both set methods add only when no entry exists,
     * so at most one timer runs per id; removeIncomingCallTimeout cancels whichever kind is there.
     */
    private final HashMap<String, Timeout> mTimeOut = new HashMap<>();
    /**
     * Keeps the current slide number and presenter of each document-sharing session, keyed by call id,
     * so a participant who joins later can be told both.
     */
    // 각각의 세션 별로, 발표자 전화번호를 기록
    private final HashMap<String, String> mDocSharePresenter = new HashMap<>();
    // 세션 별 현재 슬라이드 번호를 기록
    private final HashMap<String, String> mDocShareSlideNo = new HashMap<>();

    /**
     * Neither argument is checked. The listener can be replaced later through setUiListener.
     */
    protected MocaImplCB(MocaImpl mocaImpl, OnMocaListener uiListener) {
        this.mMocaImpl = mocaImpl;
        this.mUiListener = uiListener;
    }

    /** The app's listener of a new initialize takes over the events. */
    protected void setUiListener(OnMocaListener uiListener) {
        // Runnables already queued on mHandler read the field when they run, so they report to the
        // new listener as well.
        this.mUiListener = uiListener;
    }


    /**
     * Static running id, advanced for every engine callback (even an empty one) and every push
     * message, so ids can skip. It becomes cbId in handleCallback, keys the HTTP contact sync
     * progress and travels in FifoInfo; it wraps around on int overflow.
     */
    private static int mCallbackId;

    // Replays a terminated call callback after a delay
    private class DelayTerminatedMsg implements Runnable {
        private final int callbackId;
        private final MocaCommon.MOCA_CALLBACK_TYPE type;
        /**
         * The original CALL XML with its session status value replaced by "nowuiterminated".
         */
        private final String message;

        private DelayTerminatedMsg(int callbackId, MocaCommon.MOCA_CALLBACK_TYPE type, String message) {
            this.callbackId = callbackId;
            this.type = type;
            this.message = message;
        }

        @Override
        public void run() {
            // Re-enters handleCallback with no push info, so the CALL branch sees
            // "nowuiterminated", switches it back to "terminated" and finishes ending the call
            // with the current time as event time.
            handleCallback(callbackId, type, message, null);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Runnable that carries one raw message to the handler thread and works out its callback type
     * there before calling handleCallback.
     */
    private class PostToUi implements Runnable {
        private final int cbId;
        private final String message;
        /**
         * Push delivery info, or null for engine callbacks; handleCallback takes its delivery time
         * as the event time.
         */
        private final MOCA_FCM_INFO fcm;

        PostToUi(int cbId, String message, MOCA_FCM_INFO fcm) {
            this.cbId = cbId;
            this.message = message;
            this.fcm = fcm;
        }

        @Override
        public void run() {
            // Any exception thrown while parsing or handling is swallowed here, including one
            // thrown by a listener. The handler thread therefore keeps processing later messages,
            // but the rest of that message's handling is lost.
            try {
                // The type tag is looked for only in the first 40 characters. For a message
                // starting "<abc><x>1</x>" the tag passed on is "<abc>". If no '>' appears within
                // 40 characters, indexOf gives -1 and the tag is empty.
                String start = message.substring(0, Math.min(message.length(), 40));
                MocaCommon.MOCA_CALLBACK_TYPE parse = MocaCommon.MOCA_CALLBACK_TYPE.parse(start.substring(0, start.indexOf(">") + 1));
                // Messages whose tag maps to no known type are dropped without any callback.
                if (parse == MocaCommon.MOCA_CALLBACK_TYPE.NONE) {
                    return;
                }
                handleCallback(cbId, parse, message, fcm);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Called by the engine, possibly from its own threads; synchronized so that one caller at a
     * time advances the static counter. An empty message still uses up an id but is not posted.
     */
    @Override
    protected synchronized void Callback(String message) {
        mCallbackId++;
        if (TextUtils.isEmpty(message)) return;

        PostToUi postToUi = new PostToUi(mCallbackId, message, null);
        // Returns at once; the message is parsed and handled later on mHandler's thread.
        mHandler.post(postToUi);
    }

    /**
     * Entry for push payloads. The running id is shared with Callback. The push info travels with
     * the message so that handleCallback can use its delivery time, mark the result as pushed, and
     * drop stale call or conference requests.
     */
    protected void postFcm(final String message, final MOCA_FCM_INFO fcm) {
        mCallbackId++;
        mHandler.post(new PostToUi(mCallbackId, message, fcm));
    }

    /**
     * Handles a callback message from the Moca SDK on the UI thread.
     */
    private void handleCallback(int cbId, MocaCommon.MOCA_CALLBACK_TYPE cbType, String message, final MOCA_FCM_INFO fcm) {
        // The message is parsed into a flat key-value map once here. Branches that need lists or
        // nested parts read the raw XML again instead. isReadMore is false on this path, while
        // handleNotify parses again with true.
        boolean isReadMore = false;
        HashMap<String, String> hmCB = MocaUnrollXml.parse(cbType, isReadMore, message);
        String status = hmCB.get("status");
        boolean isFcm = false;
        // A payload counts as pushed when the parsed map already has an "fcm" key or push info was
        // passed in. In the second case the key is added, so helpers that test containsKey("fcm"),
        // such as handleConference and handleMedia, see it too.
        if (hmCB.containsKey("fcm")) isFcm = true;
        else if (fcm != null) {
            isFcm = true;
            hmCB.put("fcm", "fcm");
        }
        // Event time for info messages, and the fallback when a timestamp cannot be parsed: the
        // push delivery time when present, otherwise now.
        long when = fcm != null ? fcm.when : System.currentTimeMillis();
        boolean isSuccess;

        // A missing status becomes "" and is lower-cased. "SUCCESS" and "success" therefore both
        // count as success, and the string switches below never see null.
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
                // Failed read receipts are ignored.
                if (!isSuccess) break;

                // Media and file receipts name the message by "fileid" and the others by "imid";
                // either falls back to "imid" when the first key is empty.
                boolean isMedia = cbType == MocaCommon.MOCA_CALLBACK_TYPE.MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.FILE_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_FILE_READ;
                // The reader's number comes from "mobile", or from "frommobile" when that is
                // empty.
                String fromMobile = hmCB.get("mobile");
                if (TextUtils.isEmpty(fromMobile)) {
                    fromMobile = hmCB.get("frommobile");
                }
                // True when the reader is this account's own number; the flag is passed on to the
                // listener.
                boolean isSelf = MocaImpl.isSelf(fromMobile);
                // Group read receipts from other parties are ignored
                if (!isSelf && (cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_FILE_READ
                        || cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_IM_READ)) {
                    return;
                }

                String imId = hmCB.get(isMedia ? "fileid" : "imid");
                if (TextUtils.isEmpty(imId)) {
                    imId = hmCB.get("imid");
                }

                // A comma-separated id list is handled as one batch. For "a,b,c" all three rows
                // are fetched and marked read, and the result goes out in at most two listener
                // calls: one for group messages and one for one-to-one messages.
                if (!TextUtils.isEmpty(imId) && imId.contains(",")) {
                    String[] ids = imId.split(",");
                    List<DB_Common.ImValue> imValues = DB_ImTable.getInstance().getByImIds(ids);
                    if (imValues.size() != 0) {
                        // The rows are marked read after they were fetched, so imValues still
                        // carries the previous local status for the filter below.
                        DB_ImTable.getInstance().markAsRead(false, ids);
                        List<String> p2pIds = new ArrayList<>();
                        List<String> groupIds = new ArrayList<>();
                        String target = null;
                        for (DB_Common.ImValue value : imValues) {
                            // Received messages that were already read locally are left out, so
                            // the UI is not told twice.
                            if (value.isReceived && value.localStatus == MOCA_DIRECTION_STATUS.Read) continue;

                            if (!TextUtils.isEmpty(value.gid)) {
                                groupIds.add(value.imId);
                            } else {
                                p2pIds.add(value.imId);
                            }
                            // The reported target is the peer or group of the first message that
                            // passes the filter, and every id in the batch is reported against it.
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

                // Single id: the stored message is updated, and one listener call follows unless
                // the message is unknown or was already read locally.
                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                if (imValue != null) {
                    String gid = hmCB.get("groupid");
                    ContentValues values = new ContentValues();
                    // Local status is written only when it changes; the delivery status and the
                    // read time are written every time.
                    if (imValue.localStatus != MOCA_DIRECTION_STATUS.Read) {
                        values.put(DB_ImTable.Column.LocalStatus.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                    }
                    values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Read.ordinal());
                    values.put(DB_ImTable.Column.ReadTime.name(), System.currentTimeMillis());
                    DB_ImTable.getInstance().update(values, imId);

                    // The check uses the values read before the update, so a received message that
                    // was already read locally causes no callback.
                    if (imValue.isReceived && imValue.localStatus == MOCA_DIRECTION_STATUS.Read) break;

                    if (isMedia) {
                        // Group receipts carry "groupid" and report the reader's number;
                        // one-to-one receipts report the stored peer number.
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
                // Passes null as the pre-parsed values, so handleNotify parses the XML again with
                // isReadMore set to true.
                handleNotify(cbType, message, hmCB, null, fcm);
                break;
            }
            case SERVER_INFO: {
                String type = hmCB.get("type");
                // The domain is stored statically. CERTS later copies the certificate common name
                // into it only when it is still empty.
                MocaImpl.mServerDomain = hmCB.get("domain");
                String name = hmCB.get("name");
                mUiListener.onServerInfo(type, MocaImpl.mServerDomain, name);
                break;
            }
            case CERTS: {
                // Certificate parsing and validation run on a new thread for each CERTS callback;
                // only the validate result is posted back to mHandler.
                new Thread() {
                    @Override
                    public void run() {
                        // When a common name is already known and the engine has not flagged a
                        // certificate failure, validation is reported as passed straight from this
                        // worker thread, without parsing again.
                        if (!TextUtils.isEmpty(MocaImpl.mUserAccount.certMgr.getCommonName())
                                && !MocaImpl.mMocaEngine.isCertFailed) {
                            MocaImpl.mBriveRaInterface.UpdateCertValidation(true, "");
                        } else {
                            long start = System.currentTimeMillis();
                            // Old certificate state is cleared before the new data is parsed. A
                            // failed parse ends the work without any report.
                            MocaImpl.mUserAccount.certMgr.reset();
                            boolean parsed = MocaUnrollXml.parseCert(message);

                            if (!parsed) return;

                            String commonName = MocaImpl.mUserAccount.certMgr.getCommonName();
                            if (TextUtils.isEmpty(MocaImpl.mServerDomain)) MocaImpl.mServerDomain = commonName;

                            long lastCheckAt = MocaImpl.mUserAccount.certMgr.lastCheckAt();
                            // Validation runs at most once a minute; -1 means it has never run. A
                            // check 30 seconds after the last one is skipped and nothing is
                            // reported, while one at 61 seconds goes ahead.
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
                // Only the exact value "failed" marks the certificate invalid; a missing value
                // counts as valid.
                String certStatus = MocaUnrollXml.getValue(message, "certverifystatus");
                boolean isValid = true;
                if (certStatus != null && certStatus.equals("failed")) {
                    isValid = false;
                }
                // Recorded on the engine, so the next CERTS callback parses again instead of
                // reporting success straight away.
                MocaImpl.mMocaEngine.isCertFailed = !isValid;
                String errorMsg = MocaImpl.mUserAccount.certMgr.getError();
                mUiListener.onCertVerifyStatus(isValid, errorMsg);

                // On failure the account is deactivated, and the state is set only after the
                // listener was told, so the listener still sees the previous state.
                if (!isValid) {
                    mMocaImpl.setActivate(false, false);
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CERT_ERROR;
                }
                break;
            }
            case REGISTER:
                // The status was lower-cased above, so each case matches whatever casing the
                // server used.
                switch (status) {
                    case "registered": {
                        // An account that is already registered goes straight to login; version
                        // information in the reply is checked afterwards.
                        mMocaImpl.doLogin();
                        handleClientVersion(status, hmCB);
                        break;
                    }
                    case "success": {
                        // A new registration waits for authorization: the state becomes
                        // REGISTER_PENDING and the auth timer starts before the UI is told.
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
                            String code = MocaUtil.toLowerCase(hmCB.get("code"));
                            String message1 = hmCB.get("message");
                            // Code "1001", or an empty message, is not treated as an error. For
                            // "smsoff" that means no listener call at all, although the state and
                            // the timer were already set.
                            boolean isError = !code.equals("1001") && !TextUtils.isEmpty(message1);
                            if (isError) {
                                // The message is base64-decoded; when decoding yields nothing, the
                                // raw text is shown instead.
                                String decode = MocaUtil.base64Decode(message1);
                                if (TextUtils.isEmpty(decode)) {
                                    decode = hmCB.get("message");
                                }
                                mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "Error: " + decode);
                            }
                        } else {
                            // For "pending" the listener receives the literal word "pending" as
                            // its reason.
                            mUiListener.onNeedAuthorization(MocaImpl.mUserAccount.ccmobile(), "pending");
                        }
                        break;
                    }
                    case "busy": {
                        // Marks the engine disconnected and the server busy, returns to idling and
                        // reports error 503 for login.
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
                        // A failure that carries a message is reported through onLoginStatus and
                        // returns early, leaving activation and connection state as they are.
                        if (status.equals("failure")) {
                            String errorMsg = hmCB.get("message");
                            if (!TextUtils.isEmpty(errorMsg)) {
                                // The login user is copied from the account before any deletion
                                // below, so the listener still receives the number.
                                MOCA_LOGIN_USER loginUser = new MOCA_LOGIN_USER(MocaImpl.mUserAccount);
                                String decode = MocaUtil.base64Decode(errorMsg);
                                if (TextUtils.isEmpty(decode)) {
                                    decode = hmCB.get("message");
                                }
                                // This exact decoded text, compared without case, removes the
                                // stored account row and the last logged-in user before the
                                // failure is reported.
                                if ("Enter a valid mobile number".equalsIgnoreCase(decode)) {
                                    DB_AccountTable.getInstance().delete(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
                                    mMocaImpl.removeLastLoggedInUser();
                                }
                                mUiListener.onLoginStatus("fail", loginUser, "Error: " + decode);
                                return;
                            }
                        }
                        // Other statuses, and failures without a message, deactivate the account,
                        // mark the engine disconnected and report a generic registration error.
                        mMocaImpl.setActivate(false, false);
                        MocaImpl.mMocaEngine.isConnected = false;
                        MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                        mUiListener.onErrorOccurred("login", -1, "Registration is not successful");
                        break;
                    }
                }
                break;
            case AUTHORIZE:
                // A successful authorization stops the auth timer and logs in. A welcome URL also
                // clears the stored timer in both shared preferences and the account table, using
                // -1 as the cleared value.
                if (isSuccess) {
                    MocaImpl.mUserAccount.setNewUser(true);
                    mMocaImpl.setAuthTimer(false, false);
                    mMocaImpl.doLogin();
                    String url = hmCB.get("welcomeurl");
                    if (!TextUtils.isEmpty(url)) {
                        MocaSharedPref.putLong("authtimer" + MocaImpl.mUserAccount.ccmobile(), -1L);
                        DB_AccountTable.getInstance().setAuthTimer(-1L);
                        mUiListener.onReceivedWelcomeUrl(url);
                    }
                } else {
                    // Failures follow the REGISTER rule: code "1001" or an empty message gives
                    // "fail", anything else gives "Error: " plus the message, here without base64
                    // decoding.
                    String code = MocaUtil.toLowerCase(hmCB.get("code"));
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
                // The auth timer is restarted only when the resend succeeded; both flags follow
                // the result.
                mMocaImpl.setAuthTimer(isSuccess, isSuccess);
                if (isSuccess) {
                    mUiListener.onResendVerificationCode("success");
                    return;
                }

                String code = MocaUtil.toLowerCase(hmCB.get("code"));
                String anyError = hmCB.get("message");
                if (!code.equals("1001") && !TextUtils.isEmpty(anyError)) {
                    mUiListener.onResendVerificationCode("Error: " + anyError);
                } else {
                    mUiListener.onResendVerificationCode("fail");
                }
                break;
            }
            case LOGIN:
                // The session token is stored before success is checked, so a failed login also
                // passes its "ctoken" value to setSelfInfo.
                MocaRequestBuilder.setSelfInfo(hmCB.get("ctoken"));
                if (isSuccess) {
                    String atoken = hmCB.get("atoken");
                    String displayName = MocaUtil.base64Decode(hmCB.get("displayname"));
                    long now = System.currentTimeMillis();
                    // Shared preferences keep per-number login times. For a ccmobile value N the
                    // keys are "fstlgnat" + N, written once, and "lstlgnat" + N, overwritten on
                    // every login.
                    long lastFetchedAt = MocaSharedPref.getLong("lstlgnat" + MocaImpl.mUserAccount.ccmobile(), -1L);
                    long firstLoginAt = MocaSharedPref.getLong("fstlgnat" + MocaImpl.mUserAccount.ccmobile(), -1L);
                    if (firstLoginAt == -1) {
                        MocaSharedPref.putLong("fstlgnat" + MocaImpl.mUserAccount.ccmobile(), now);
                    }
                    MocaSharedPref.putLong("lstlgnat" + MocaImpl.mUserAccount.ccmobile(), now);

                    ContentValues values = new ContentValues();
                    // The account row's own first-login time is checked separately. The returned
                    // row is used directly, so it must exist for the logged-in account.
                    firstLoginAt = DB_AccountTable.getInstance().get(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile).firstLoginAt;
                    if (firstLoginAt <= 0) {
                        values.put(DB_AccountTable.Column.FirstLoginAt.name(), now);
                    }
                    values.put(DB_AccountTable.Column.LastLoginAt.name(), now);
                    // The display name is written to the table only when the server sent a
                    // non-empty one that differs from the cached name.
                    if (!TextUtils.isEmpty(displayName) && !MocaImpl.mUserAccount.displayName.equals(displayName)) {
                        values.put(DB_AccountTable.Column.DisplayName.name(), displayName);
                    }
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                    // After these steps the engine counts as registered and the account as logged
                    // in. resetOnNwReset lets setNetworkFailure mark contacts offline once, on the
                    // next network loss.
                    MocaImpl.mUserAccount.updateBaseUrl(hmCB);
                    MocaImpl.mMocaEngine.isRegistered = true;
                    MocaImpl.mUserAccount.resetOnNwReset = true;
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->login", MocaCommon.SelfUserStatus.LoggedIn);
                    // A missing or unparsable device count keeps the current value.
                    MocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(hmCB.get("registereddevices"), MocaImpl.mUserAccount.regDeviceCount);

                    // A pending number change keeps the account in REGISTER_PENDING and asks the
                    // UI to finish the change, instead of completing login.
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
                        // With secure REST 2, a login request carrying the atoken is queued over
                        // HTTP. Otherwise a full sync of contacts and conversations starts here
                        // and REST status is reported as "off".
                        if (MocaImpl.mEnableSecureRest2) {
                            MocaUrlInfo mocaUrlInfo = MocaHttpBuilder.get(MocaHttpRequestType.LOGIN, atoken);
                            MocaHttpManager.getInstance().add(mocaUrlInfo);
                        } else {
                            mMocaImpl.doFullSync(syncAllContacts, syncAllConversations);
                            mMocaImpl.onRestStatus(true, "off");
                        }
                    }

                    // Profile details and the predefined UI texts are sent after every successful
                    // login, whichever branch ran above.
                    MocaSettings.ProfileDetail data = new MocaSettings.ProfileDetail();
                    data.set(hmCB);
                    mUiListener.onProfileDetails(data);

                    // The predefined texts arrive base64-encoded and are split into a list by
                    // MocaUtil.getList.
                    ArrayList<String> preDefinedTexts = MocaUtil.getList(MocaUtil.base64Decode(hmCB.get("clientpredefinedtexts")));
                    mUiListener.onPredefinedUiText(preDefinedTexts);
                } else {
                    mUiListener.onErrorOccurred("login", -1, "Login is not successful");
                }
                break;
            case UNREGISTER:
                // On success the device count is refreshed, active devices are cleared and the
                // local account is deleted. The listener is called with the number whatever the
                // result.
                if (isSuccess) {
                    MocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(hmCB.get("registereddevices"), MocaImpl.mUserAccount.regDeviceCount);
                    MocaImpl.mUserAccount.setActive(false);
                    MocaImpl.mUserAccount.activeDevices.clear();
                    mMocaImpl.deleteAccount();
                }
                mUiListener.onUserUnregistered(isSuccess, MocaImpl.mUserAccount.mobile);
                break;
            case CHANGE_NUMBER:
                // Success stores the pending change; failure clears the target number and country
                // code, so nothing stays pending.
                if (isSuccess) {
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_REGISTER_PENDING;
                    MocaImpl.mUserAccount.saveChangeNumber(true);
                } else {
                    MocaImpl.mUserAccount.changeCCode = "";
                    MocaImpl.mUserAccount.changeMobile = "";
                }
                // With no target number and at most two parsed fields, the account is only marked
                // inactive and no listener is called. Otherwise the auth timer follows the result,
                // and the UI gets the outcome with any server message prefixed "Error: ".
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
                // Same guard as CHANGE_NUMBER: a reply with no target number and at most two
                // fields is dropped.
                if (TextUtils.isEmpty(MocaImpl.mUserAccount.changeMobile) && hmCB.size() <= 2) {
                    return;
                }

                // Success clears the auth timer in memory, preferences and table, forgets the
                // pending change and switches the account.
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
                    // The stored token may carry a "DTADD||" prefix. Once the server accepts the
                    // token the prefix is removed and the token saved again, so "DTADD||abc"
                    // becomes "abc". The listener hears the result either way.
                    String token = DB_AccountTable.getInstance().getDeviceToken(MocaImpl.mUserAccount);
                    if (!TextUtils.isEmpty(token)) {
                        if (token.startsWith("DTADD||"))
                            token = token.replace("DTADD||", "");
                        DB_AccountTable.getInstance().updateDeviceToken(MocaImpl.mUserAccount, token);
                    }
                }
                mUiListener.onDeviceToken(isSuccess, "add");
                break;
            case DELETE_DEVICE_TOKEN:
                if (isSuccess) { // Update the DB
                    // A successful delete clears the stored token.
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
                    // An "empty" marker pushes the local privacy settings to the server and stops
                    // without a listener call.
                    if (hmCB.containsKey("empty")) {// server has no privacy settings yet, push the local ones
                        MocaRequestBuilder.postUpdatePrivacy(MocaImpl.mUserAccount.privacy);
                        break;
                    } else
                        MocaImpl.mUserAccount.privacy.parse(hmCB);
                }
                // The settings object goes to the listener only when the reply carries
                // "statusmessage"; otherwise null is passed.
                if (hmCB.containsKey("statusmessage")) {
                    mUiListener.onReceivedPrivacyStatus(isSuccess, MocaImpl.mUserAccount.privacy);
                } else {
                    mUiListener.onReceivedPrivacyStatus(isSuccess, null);
                }
                // A successful reply without "statusmessage" sends the current presence and status
                // message again.
                if (isSuccess && !hmCB.containsKey("statusmessage")) {
                    mMocaImpl.setProfileInfo(MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
                }
                break;
            case CF_SETTINGS:
                mUiListener.onReceivedCallForwardSetting(isSuccess);
                break;
            case GET_MY_DISPLAY_NAME:
                // The decoded name is stored and announced only when it is non-empty and differs
                // from the cached one.
                if (isSuccess) {
                    String name = MocaUtil.base64Decode(hmCB.get("displayname"));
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

                String requestType = MocaUtil.toLowerCase(hmCB.get("requesttype"));
                // Only replies to a self display name update are handled; other request types are
                // ignored.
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
                    // Same rule as for the display name: the decoded status message is saved only
                    // when it is non-empty and has changed.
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
                    // Successful check-user replies are queued on MocaFifoHandler with their
                    // parsed map; failed replies are dropped here.
                    MocaFifoHandler.add(this, new MocaCommon.FifoInfo(cbId, cbType, isSuccess, message, hmCB));
                }
                break;
            case INVITE_FRIEND: {
                String mobileNo = hmCB.get("mobile");
                String text = hmCB.get("message");
                // A missing message text becomes "" for the listener.
                if (text == null) text = "";
                mUiListener.onContactInvited(isSuccess, mobileNo, text);
                break;
            }
            case ADD_CONTACT: {
                String contactNo = hmCB.get("contactmobile");
                // Replies without a contact number, and failed replies, are dropped without a
                // callback.
                if (TextUtils.isEmpty(contactNo)) return;

                String gid = hmCB.get("groupid");
                if (!isSuccess) {
                    return;
                }

                String contactMobile = MocaUtil.getCCodePhone(contactNo);
                String displayName = hmCB.get("displayname");
                String email = hmCB.get("emailid");
                displayName = MocaUtil.base64Decode(displayName);
                // No group id means an address-book contact; otherwise the contact was added to a
                // group.
                if (TextUtils.isEmpty(gid)) {
                    String presence = MocaUtil.base64Decode(hmCB.get("presence"));
                    String strLastSeen = hmCB.get("lastseen");
                    long lastSeenAt = MocaUtil.convertGmtToLocal(strLastSeen, -1L);
                    String statusMsg = MocaUtil.base64Decode(hmCB.get("statusmsg"));
                    String type = hmCB.get("contactnumbertype");

                    // Add into addressbook
                    MOCA_CONTACT contact = new MOCA_CONTACT();
                    contact.mobileNo = contactMobile;
                    // An empty server name falls back to the number. A name that is then empty or
                    // contains the number is replaced by the device contact's name when one
                    // exists.
                    if (!TextUtils.isEmpty(displayName)) {
                        contact.displayName = displayName;
                    } else {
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

                    // The listener is called only when insertOrUpdate returns true, and it
                    // receives the decoded server name rather than the name taken from the device.
                    if (DB_AddressBook.getInstance().insertOrUpdate(contact)) {
                        mUiListener.onContactAdded(true, contactMobile, displayName, presence);
                    }
                } else {
                    DB_Common.GroupContactValue contact = DB_GroupContactTable.getInstance().getContact(gid, contactMobile);
                    // A number already in the group is ignored, so repeated replies add no
                    // duplicate rows or messages.
                    if (contact != null) {
                        return;
                    }

                    // An empty name falls back to the address book's display name for the number.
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
                    // A missing transaction id becomes "" through getNotNull; the id groups
                    // several additions made by one request.
                    String transactionId = MocaUtil.getNotNull(hmCB.get("transactionid"));
                    contact.transactionId = transactionId;
                    DB_GroupContactTable.getInstance().insert(contact);

                    // Inform UI for group contact added
                    if (!TextUtils.isEmpty(gid)) {
                        mUiListener.onContactAddedToGroup(true, gid, contactMobile, null);
                    }

                    // An info message whose id equals the transaction id is rewritten to list
                    // every contact added under that id; otherwise a new one is created with that
                    // id. After A is added the message says "You have added A to this
                    // conversation", and a second reply with the same id rewrites it to list "A,
                    // B".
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
                        // The stored message is base64-encoded with the true flag, while the
                        // listener receives the plain text.
                        values.put(DB_ImTable.Column.Message.name(), MocaUtil.base64Encode(edit, true));
                        DB_ImTable.getInstance().update(values, eid);

                        MOCA_IM data = new MOCA_IM(editIm, true);
                        data.isEdited = true;
                        data.message = edit;
                        mUiListener.onReceivedGroupEditIM(data.gid, data.imId, data);
                    } else {
                        // The transaction id becomes the new message's id, so a later reply with
                        // the same id finds and edits it. An empty id makes
                        // createAndInsertGroupInfo build one from the group id and the time.
                        MOCA_IM data = createAndInsertGroupInfo(eid, gid, "<b>You</b> have added<b> " + displayName + "</b> to this conversation", when);
                        mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                    }
                }
                break;
            }
            case UPDATE_CONTACT: {
                // The number comes from "contactmobile", or from "mobile" when that is empty;
                // empty numbers and this account's own number are ignored.
                String mobile = hmCB.get("contactmobile");
                if (TextUtils.isEmpty(mobile)) {
                    mobile = hmCB.get("mobile");
                }

                if (!TextUtils.isEmpty(mobile) && !MocaImpl.isSelf(mobile)) {
                    String ccPhone = MocaUtil.getCCodePhone(mobile);
                    // The device contact fills only the fields the server left empty, so device
                    // data never replaces a value the server sent.
                    MocaUtilDeviceContacts.Contact localContact = mMocaImpl.getUpdateContact(ccPhone);
                    if (isSuccess) {
                        // A contact missing from the address book stops handling without a
                        // callback.
                        DB_Common.ContactValue contact = DB_AddressBook.getInstance().get(ccPhone);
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
                        // Each field is written only when it is non-empty and differs from the
                        // stored value. The in-memory copy is updated too, so the listener sees
                        // the merged values.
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
                // The one-to-one messages are listed before the contact row is deleted; if any
                // existed, the server is asked to delete them too.
                if (isSuccess) {
                    MocaFileUtil.deleteFileNameBuddy(mobile);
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

                    // On failure the number is checked again with the server. A local-only contact
                    // is marked for delete when messages reference it, or deleted outright when
                    // none do.
                    boolean isFoundByContact = DB_ImTable.getInstance().isFoundByContact(mobile);
                    DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(mobile);
                    if (contactValue != null && !contactValue.isServerContact) {
                        if (isFoundByContact) {
                            DB_AddressBook.getInstance().markForDelete(mobile);
                        } else {
                            DB_AddressBook.getInstance().delete(mobile);
                        }
                    }

                    // The reported result is worked out again: a local-only contact with no
                    // messages counts as deleted even though the server call failed.
                    isSuccess = !isFoundByContact && (contactValue == null || !contactValue.isServerContact);
                }
                mUiListener.onContactDeleted(isSuccess, mobile);
                break;
            }
            case GET_CONTACTS:
            case GET_IMS:
            case GROUP_IMS:
                // These list types are queued whatever the status; the queued entry carries the
                // success flag.
                MocaFifoHandler.add(this, new MocaCommon.FifoInfo(cbId, cbType, isSuccess, message, hmCB));
                break;
            case BLOCK_CONTACT:
            case UNBLOCK_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                boolean isBlocked = cbType == MocaCommon.MOCA_CALLBACK_TYPE.BLOCK_CONTACT;
                // Blocking also forces the contact offline, clears its download path and deletes
                // its picture file; unblocking only clears the flag.
                if (isSuccess) {
                    ContentValues values = new ContentValues();
                    values.put(DB_AddressBook.Column.Blocked.name(), isBlocked);
                    if (isBlocked) {
                        values.put(DB_AddressBook.Column.Presence.name(), MOCA_USER_PRESENCE.Offline.name());
                        values.put(DB_AddressBook.Column.DownloadPath.name(), "");
                        MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mobile, true));
                    }
                    DB_AddressBook.getInstance().update(values, mobile);
                }

                // The listener hears the result before the follow-up steps; the last argument is
                // false because this account made the change.
                if (isBlocked) {
                    mUiListener.onContactBlocked(isSuccess, mobile, false);
                } else {
                    mUiListener.onContactUnblocked(isSuccess, mobile, false);
                }

                if (isSuccess) {
                    // After blocking, the cached contact is shown offline with no picture. After
                    // unblocking, presence and picture are requested again.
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
                // Presence and location replies carry their data location under "uploadurl";
                // proceedSecureRest schedules the matching HTTP fetch.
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
                // The client info list is read from the raw XML, because the flat map holds only
                // one value per key.
                List<MocaSettings.ClientInfo> infos = MocaUnrollXml.getContactClientInfo(message);
                String mobile = MocaXmlUtils.getValue(message, "tomobile");
                mUiListener.onContactClientInfo(isSuccess, mobile, infos);
                break;
            }
            case GET_ALL_CONTACTS: {
                // Full contact lists use the "url" key instead of "uploadurl".
                String urlData = hmCB.get("url");
                if (isSuccess && !TextUtils.isEmpty(urlData)) {
                    proceedSecureRest(cbType, urlData, null);
                }
                break;
            }
            case SYNC_CONTACTS:
                // A URL means the list is fetched over HTTP and an inline "contact" list is queued
                // instead; a reply with neither does nothing.
                if (isSuccess) {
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
                // Progress is keyed by the callback id, so id 42 gives "sync_42", and the action
                // is prefixed, so "add" becomes "sync-add".
                String key = "sync_" + cbId;
                // Completion is checked against the raw status value, compared with case here,
                // unlike the lower-cased status above.
                boolean isDone = MocaUtil.getNotNull(hmCB.get("status")).equals("completed");
                if (isDone) {
                    MocaImpl.mUserAccount.setSelfStatus(TAG + "->" + cbType, MocaCommon.SelfUserStatus.GetAllOrSyncContactsCompleted);
                }
                String action = "sync-" + hmCB.get("action");
                mUiListener.onProgressStatus(key, action, -1, -1, isDone);
                // Completion clears the owner patch list and refreshes messages after 500 ms.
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
                // GET_GROUPS carries the full list and GROUPS an update; only the full list
                // removes groups that are missing from it.
                if (cbType == MocaCommon.MOCA_CALLBACK_TYPE.GET_GROUPS) {
                    list = MocaUnrollXml.getAllGroups(cbType, message);
                } else {
                    list = MocaUnrollXml.getUpdatedGroups(cbType, message);
                    isUpdate = true;
                }
                if (list != null) {
                    ArrayList<String> gids = new ArrayList<>();
                    // Duplicates are removed walking backwards, so the last entry for a group id
                    // wins: [g1(a), g2, g1(b)] becomes [g2, g1(b)].
                    for (int i = list.size() - 1; i >= 0; i--) {
                        MOCA_GROUP_CONTACT data = list.get(i);
                        if (gids.contains(data.groupId)) {
                            list.remove(i);
                        } else {
                            gids.add(data.groupId);
                        }
                    }

                    List<DB_Common.GroupValue> values = DB_GroupTable.getInstance().getAll();
                    // Local groups absent from a full list are marked deleted and this account's
                    // membership row removed; "Removed you" is added only when that row existed.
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
                            // The local entry is taken out of values and the loop is left at once;
                            // the group is deleted only if it was not already flagged deleted.
                            for (DB_Common.GroupValue value : values) {
                                if (!value.gid.equals(gid)) continue;
                                values.remove(value);
                                delete = !value.isDeleted;
                                break;
                            }

                            if (delete) {
                                DB_GroupTable.getInstance().setDelete(gid);
                                boolean isUpdated = DB_GroupContactTable.getInstance().delete(gid, MocaImpl.mUserAccount.ccmobile());
                                if (isUpdated) {
                                    createAndInsertGroupInfo(null, gid, "Removed you", -1L);
                                }
                            }
                        }
                    }

                    // Each server group is matched with its local row. In update mode a match only
                    // marks the group as known; in full mode, rejoining and renaming are detected
                    // and the returned changes written.
                    for (int i = 0; i < list.size(); i++) {
                        MOCA_GROUP_CONTACT contact = list.get(i);
                        boolean isNew = true;
                        String added = "", renamed = "";
                        if (values != null && values.size() != 0) {
                            for (DB_Common.GroupValue groupValue : values) {
                                if (groupValue.gid.equals(contact.groupId)) {
                                    isNew = false;
                                    if (isUpdate) {
                                        break;
                                    }

                                    // A group deleted locally but live on the server means this
                                    // account was added back.
                                    if (groupValue.isDeleted && !contact.isDeleted) {
                                        added = "Added <b>you</b>";
                                    }

                                    if (!groupValue.name.equals(contact.groupName)) {
                                        renamed = "Renamed to <b>" + contact.groupName + "</b>";
                                    }

                                    // Nothing is written when the returned values are empty.
                                    ContentValues contentValues = groupValue.getContentValues(contact);
                                    if (contentValues.size() != 0) {
                                        DB_GroupTable.getInstance().update(contentValues, contact.groupId);
                                    }
                                    break;
                                }
                            }

                            // On rejoin, this account's membership row is added with the server's
                            // role when it is missing. Like the other group info messages in this
                            // branch, "Added you" is skipped on the first login.
                            if (!TextUtils.isEmpty(added)) { // insert self group contact values
                                List<String> contactNos1 = DB_GroupContactTable.getInstance().getContactNosByGroupId(contact.groupId);
                                if (contactNos1 == null || !contactNos1.contains(MocaImpl.mUserAccount.ccmobile())) {
                                    DB_Common.GroupContactValue values1 = new DB_Common.GroupContactValue();
                                    values1.gid = contact.groupId;
                                    values1.rMobileNo = MocaImpl.mUserAccount.ccmobile();
                                    values1.role = contact.role.ordinal();
                                    DB_GroupContactTable.getInstance().insert(values1);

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

                        // A new group is stored, given a creation message named after the owner
                        // and dated at its creation time, and appended to values.
                        if (isNew) {
                            DB_Common.GroupValue groupValue = new DB_Common.GroupValue(contact);
                            DB_GroupTable.getInstance().insert(groupValue);

                            boolean isFirstLogin = MocaImpl.mUserAccount.isFirstLogin();
                            if (!isFirstLogin) {
                                String displayName = DB_AddressBook.getInstance().getDisplayName(contact.mobileNo);
                                final String creationTxt = "<b>" + displayName + "</b> has created <b>" + contact.groupName + "</b> conversation";
                                createAndInsertGroupInfo(null, contact.groupId, creationTxt, contact.createdAt);
                            }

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
                            // Moderators are applied first and taken out of the contact list, so
                            // each number gets one role. With moderators a and b and contacts a, b
                            // and c, only c is added as a participant, while all three count as
                            // current members.
                            if (!TextUtils.isEmpty(contact.moderators)) {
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

                            // History is switched on only for listed parties that do not already
                            // have it.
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

                            // Local members missing from the current member list are removed from
                            // the group.
                            if (partycontacts.size() != 0) {
                                List<DB_Common.GroupContactValue> tempList = DB_GroupContactTable.getInstance().getContactsByGroupId(contact.groupId);
                                for (DB_Common.GroupContactValue value : tempList) {
                                    if (partycontacts.contains(value.rMobileNo)) continue;

                                    // To remove the imvalue for group owner delete his account in group
                                    boolean isPatched = false;
                                    // If the member was added as owner during a full fetch, that
                                    // "Added" info message is deleted instead of posting "Left".
                                    // The pair is removed and the loop left at once, so the list
                                    // is not walked again after the removal.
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
                                    // A "Left" message is added only when a row was really
                                    // removed, no patch matched and this is not the first login.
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
                            // Owner numbers without a leading plus get one with a country code,
                            // the account's own when none is set: ccode "82" and "1012345678"
                            // become "+821012345678".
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
                            // An owner missing from the membership table is inserted with the
                            // OWNER role.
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
                                    // The info message id is built from the group id, the owner
                                    // number's hash and the current time. The pair is remembered
                                    // in the patch list, so a later removal deletes this message
                                    // instead of adding "Left".
                                    String transactionId = "gid" + contact.groupId + "_added" + contact.mobileNo.hashCode() + "_" + System.currentTimeMillis();
                                    createAndInsertGroupInfo(transactionId, contact.groupId, "Added <b>" + displayName + "</b>", -1L);

                                    Pair<String, String> pair = new Pair<>(contact.groupId + "," + contact.mobileNo, transactionId);
                                    mGroupOwnerDeleteAccountPatch.add(pair);
                                }

                                // insert self group contact values
                                if (!MocaImpl.isSelf(contact.mobileNo)) {
                                    String ccmobile = MocaImpl.mUserAccount.ccmobile();
                                    // This account's own row is added, with the group's role for
                                    // it, when the owner is someone else and the row is missing.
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
                // The group name arrives base64-encoded and is decoded before use.
                String gid = hmCB.get("groupid");
                String groupname = hmCB.get("groupname");
                groupname = MocaUtil.base64Decode(groupname);
                if (isSuccess) {
                    DB_Common.GroupValue value = DB_GroupTable.getInstance().getByGroupId(gid);
                    // A group already stored, or one where this account is already a member, ends
                    // handling with no callback, so a repeated reply does nothing.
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
                        return;
                    }
                }

                // The group list goes to the UI first (now, not posted behind a pending screen
                // switch): the created group's chat opens on the group being known.
                if (isSuccess) {
                    mMocaImpl.mPostGroups.run();
                }
                mUiListener.onCreatedGroup(isSuccess, gid, groupname);

                if (isSuccess) {
                    MOCA_IM data = createAndInsertGroupInfo(null, gid, "<b>You</b> have created <b>" + groupname + "</b> conversation", when);
                    mUiListener.onReceivedGroupIM(data.gid, data.imId, data);
                }

                if (isSuccess) {
                    // Each listed participant is added with one shared transaction id from
                    // MocaUtil.GUID with the prefix "tid_" plus the count, for example "tid_3_"
                    // for three. ADD_CONTACT replies carrying that id then update one shared info
                    // message.
                    List<String> contacts = new ArrayList<>();
                    String participants = hmCB.get("participants");
                    if (!TextUtils.isEmpty(participants))
                        contacts = MocaUtil.getList(participants);

                    if (contacts != null && contacts.size() != 0) {
                        String transactionId = MocaUtil.GUID("tid_" + contacts.size() + "_");

                        for (String mobile : contacts) {
                            // Unknown participants are sent with their number as name, type
                            // "Mobile" and an empty email; names and the group name are
                            // base64-encoded.
                            DB_Common.ContactValue contact = DB_AddressBook.getInstance().get(mobile);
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
                // The new name is decoded, stored and announced in an info message on success; the
                // listener hears the result either way.
                groupname = MocaUtil.base64Decode(groupname);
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
                // The info message is added only when a membership row was actually deleted; the
                // listener hears the result first.
                if (isSuccess) {
                    isUpdated = DB_GroupContactTable.getInstance().delete(gid, contactNo);
                }

                mUiListener.onContactDeletedFromGroup(isSuccess, gid, contactNo);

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
                    // The role is an ordinal and defaults to participant when missing. A number
                    // outside the enum makes values()[role] throw after the database update, and
                    // PostToUi swallows the exception.
                    int role = MocaUtil.parseInt(hmCB.get("role"), MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal());
                    ContentValues values = new ContentValues();
                    values.put(DB_GroupContactTable.Column.Role.name(), role);
                    DB_GroupContactTable.getInstance().update(values, gid, mobile);
                    mUiListener.onChangeGroupRole(gid, mobile, MOCA_GROUP_ROLE.values()[role]);

                    // postRoleChangedMsg adds text only for the moderator and participant roles.
                    postRoleChangedMsg(true, gid, mobile, role, when);
                }
                break;
            }
            case ENABLE_GROUP:
            case DISABLE_GROUP: {
                String gid = hmCB.get("groupid");
                String mobile = hmCB.get("frommobile");
                if (isSuccess) {
                    // Enable and disable share this branch; a failure reports "fail" with the
                    // sender's number.
                    boolean enable = cbType == MocaCommon.MOCA_CALLBACK_TYPE.ENABLE_GROUP;
                    DB_GroupTable.getInstance().setEnabled(gid, enable);
                    mUiListener.onChangeGroupStatus(gid, mobile, enable ? "enabled" : "disabled");
                } else {
                    mUiListener.onChangeGroupStatus(gid, mobile, "fail");
                }
                break;
            }
            case GET_CUSTOM_PICTURE:
            case GET_GROUP_PICTURE: {
                String picData = hmCB.get("picdata");
                // The picture data is handed to proceedSecureRest as its URL with no parameter
                // map, so the request is built with a null contact or group id.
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
                String fileName = MocaFileUtil.getFileNameSelf(true);
                // The self picture path is computed first, so the listener receives it even on
                // failure; success deletes the file and clears the stored picture.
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
                    // The local group picture file is deleted whatever the result, while the
                    // listener gets the real result.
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
                    // Updates the cached and stored presence and status message from the reply.
                    updateSelfProfileInfo(presenceCode, statusMsg);

                    // Auto-publish runs once: the flag is cleared first. An offline account is
                    // then switched online, with a default status text naming mAppName when none
                    // is set.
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
                // Unknown status ids stop handling with no callback.
                if (value == null) return;

                ContentValues values = new ContentValues();
                // The stored status becomes Sent or UiFailed to match the result.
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
                // Contact statuses are stored and reported through onMyStatusList rather than as
                // newly received items.
                handleMyStatus(false, message);
                break;
            case LIKE_MYSTATUS_MESSAGE: {
                String statusId = hmCB.get("statusid");
                String like = hmCB.get("islike");
                String mobile = hmCB.get("mobile");

                // A missing "islike" counts as a like.
                boolean isLike = MocaUtil.parseBoolean(like, true);
                String likedBy = null, dislikedBy = null, ownerMobile = null;
                if (isSuccess) {
                    DB_Common.MyStatusValue value = DB_MyStatus.getInstance().get(statusId);
                    if (value != null) {
                        ownerMobile = value.mobileNo;
                        HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> listHashMap = DB_MyStatusMoreInfo.getInstance().getAll(statusId,
                                MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.LikeOrDislike);

                        // An existing like or dislike row is flipped when the opposite arrives,
                        // and nothing is inserted; the update is keyed by status id. likedBy and
                        // dislikedBy are set only for a new row, so a flip reports both as null.
                        boolean isUpdate = true;
                        if (listHashMap != null && listHashMap.size() != 0) {
                            List<DB_Common.MyStatusMoreInfoValue> likeDislikeValues = listHashMap.get(statusId);
                            if (likeDislikeValues != null && likeDislikeValues.size() != 0) {
                                for (DB_Common.MyStatusMoreInfoValue tmpValue : likeDislikeValues) {
                                    switch (tmpValue.type) {
                                        case Like: {
                                            if (!isLike) {
                                                ContentValues values = new ContentValues();
                                                values.put(DB_MyStatusMoreInfo.Column.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal());
                                                DB_MyStatusMoreInfo.getInstance().update(values, statusId);
                                            }
                                            isUpdate = false;
                                            break;
                                        }
                                        case Dislike: {
                                            if (isLike) {
                                                ContentValues values = new ContentValues();
                                                values.put(DB_MyStatusMoreInfo.Column.Type.name(), MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal());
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
                                likedBy = mobile;
                                data.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like;
                            } else {
                                dislikedBy = mobile;
                                data.type = MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
                            }
                            DB_MyStatusMoreInfo.getInstance().insert(data);
                        }
                    }
                }

                mUiListener.onReceivedMyStatusLikeDislikeInfo(isSuccess, ownerMobile, statusId, likedBy, dislikedBy);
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
                // A missing view count becomes 0, and the viewer's number gets its country code
                // before comparison.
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
                        // Each viewer is recorded once: if a View row for this number already
                        // exists, handling stops without a listener call.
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
                // The info object is built even when no status row is found.
                MOCA_MYSTATUS_INFO info = new MOCA_MYSTATUS_INFO(myStatusValue);
                mUiListener.onReceivedMyStatusViewDetails(isSuccess, info);
                break;
            }
            case DELETE_MYSTATUS_MESSAGE: {
                String statusId = hmCB.get("statusid");
                String mobile = hmCB.get("mobile");
                // On success the status and its extra rows are deleted, together with its media
                // row when it was a file.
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

                    // One-to-one messages from a blocked contact are deleted on the server and
                    // dropped.
                    if (TextUtils.isEmpty(gid)) {
                        boolean isBlocked = isBlockedContact(fromMobile);
                        if (isBlocked) {
                            MocaRequestBuilder.postDeleteImByImId(imId, fromMobile, "", false);
                            return;
                        }
                    }

                    String ttl = hmCB.get("ttl");

                    // A sender number means an incoming copy or a copy of this account's own
                    // message; no sender means the server acknowledged a send from this device.
                    if (!TextUtils.isEmpty(fromMobile)) {// Receive IM
                        String msg = hmCB.get("msg");

                        if (TextUtils.isEmpty(msg))
                            msg = hmCB.get("text");
                        if (msg == null) msg = "";
                        if (gid == null) gid = "";

                        boolean isSelf = MocaImpl.isSelf(fromMobile);
                        // The sender is this account, so the message came from this device or
                        // another device of the same account.
                        if (isSelf) {
                            // A known row is marked Sent and reported as a successful send, using
                            // the stored ttl for auto-delete; if it is already Sent, nothing
                            // happens.
                            DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                            if (imValue != null) {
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
                                    // A one-to-one copy without a target number is dropped.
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
                            // A message from someone else is stored as Received in both status
                            // columns and reported only when the insert succeeds.
                            String timestamp = hmCB.get("timestamp");
                            long msgTime = MocaUtil.convertGmtToLocal(timestamp, when);
                            DB_Common.ImValue imValue = new DB_Common.ImValue();
                            imValue.setReceived(imId, gid, fromMobile, msg, msgTime, ttl);
                            imValue.status = MOCA_DIRECTION_STATUS.Received;
                            imValue.localStatus = MOCA_DIRECTION_STATUS.Received;
                            imValue.isCompressed = true;
                            DB_Common.checkAndDecompress(TAG + "->" + cbType, true, imValue);

                            boolean isInserted = DB_ImTable.getInstance().insert(false, imValue, true);
                            if (isInserted) {
                                MOCA_IM data = new MOCA_IM(imValue, true);
                                data.isFcm = isFcm;
                                // The listener's copy is decompressed when it is still flagged as
                                // compressed.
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
                        // An acknowledgement marks the stored message Sent and, when the server
                        // timestamp parses, replaces its time. A missing sender falls back to the
                        // stored peer.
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

                    // Any message with a ttl gets an auto-delete timer; setAutoDelete reads the
                    // ttl from the stored row.
                    if (!TextUtils.isEmpty(ttl)) {
                        setAutoDelete(imId, null);
                    }
                } else {
                    // A failed send is marked UiFailed and reported as "fail".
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

                    // For a failed one-to-one send to a server or registered contact, the number
                    // is checked again with the tag "chkusr". The check-user handling uses that
                    // tag to mark contacts that have unregistered.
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
                // Typing notices without a sender, or from this account, are ignored; one-to-one
                // notices from blocked contacts are not reported.
                if (TextUtils.isEmpty(fromMobile)) return;

                boolean isSelf = MocaImpl.isSelf(fromMobile);
                if (isSelf) return;

                String gid = hmCB.get("groupid");
                String typing = hmCB.get("msgtyping");
                // A missing or unparsable flag counts as not typing.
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
                // Group messages are left alone on this path; handleNotify updates edits that
                // arrive as "imedit" notifications.
                if (!TextUtils.isEmpty(imValue.gid)) return;

                String fromMobile = hmCB.get("frommobile");
                MOCA_IM data = new MOCA_IM(imValue, true);
                ContentValues values = new ContentValues();
                // With a sender, the edited text is stored with its edit time; without one, the
                // server only acknowledged this device's edit.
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

                    // Edits from this account keep a Read status and repeat the read notice, or
                    // else become Sent; edits by the peer become Received.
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
                // The push flag goes in as deleteIm's first argument and the success flag as its
                // last. A pushed delete therefore removes the row, and a successful reply also
                // removes the media file.
                deleteIm(isFcm, fromMobile, imId, null, isSuccess);
                break;
            }
            case DELETE_IM_BY_CONTACT: {
                String mobile = hmCB.get("contactmobile");
                String action = hmCB.get("action");// delete/clear

                action = MocaUtil.toLowerCase(action);
                // Both "delete" and "clear" remove the local one-to-one messages on success; the
                // flag only tells the UI which one was requested.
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

                // An unknown message is still reported, with a null number or group.
                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                String gid = null;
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
                // Only failures are reported here; handleNotify reports likes carried by
                // "likemessage" notifications.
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

                // The like and dislike lists are parsed only for a known message; otherwise null
                // lists and a null group are reported.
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
                // The success flag decides whether the stored message is removed or the recall is
                // only reported.
                recallIm(recallmobile, imId, isSuccess);
                break;
            }
            case REVIEW: {
                String imId = hmCB.get("imid");
                DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imId);
                // Reviews of unknown messages are ignored; this account's number is reported as
                // the reviewer.
                if (imValue != null) {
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
                // The key reply belongs to a transfer registered in MocaSessionController; without
                // one it is ignored.
                MocaFileInfo ftInfo = MocaSessionController.getFtInfo(fileId, false);
                if (ftInfo == null) return;

                String fileStatus = "";
                if (isSuccess) {
                    // On success the transfer handler is started, the token and URL are set and
                    // the transfer is added; an add that fails counts as failed.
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

                // Picture transfers report only failures, and only when removing the transfer info
                // succeeds; then handling stops.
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

                // A failed transfer marks both the message row and the media row failed; a started
                // one stores the download URL on the media row.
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
                // Failed transfers are removed from the session and from the resend list after the
                // listener was told.
                if (fileStatus.equals("failed")) {
                    MocaSessionController.removeFtInfo("getkeyformedia2", ftInfo.getId(), false);
                    MocaSessionController.removeResendFile(fileId);
                }
                break;
            }
            case GROUP_MEDIA:
            case MEDIA: {
                // A failed transfer with no live info is rebuilt from the media table, so the
                // listener can still be told, with the lower-cased status text as the file status.
                if (isSuccess) {
                    handleMedia(hmCB, cbType == MocaCommon.MOCA_CALLBACK_TYPE.GROUP_MEDIA, when);
                } else {
                    String fileId = hmCB.get("fileid");
                    MocaFileInfo ftInfo = MocaSessionController.getFtInfo(fileId, false);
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

                // Session type and status are lower-cased, so the comparisons below ignore case.
                sessionType = MocaUtil.toLowerCase(sessionType);
                strSessionStatus = MocaUtil.toLowerCase(strSessionStatus);

                MocaCallInfo info = null;
                // Incoming requests: a pushed request more than 40 seconds old is dropped, and a
                // transfer request is dropped unless its referred call still exists.
                if (strSessionStatus.equals("request")) {
                    if (fcm != null) {
                        long callDiff = System.currentTimeMillis() - fcm.when;
                        if (callDiff > 40000L) return;
                    }
                    String callType = hmCB.get("calltype");
                    String referCallId = hmCB.get("refercallid");
                    callType = MocaUtil.toLowerCase(callType);
                    referCallId = MocaUtil.toLowerCase(referCallId);
                    if (callType.equals("transfer") && !TextUtils.isEmpty(referCallId)) {
                        if (MocaSessionController.getCallInfo(referCallId) == null) return;
                    }
                }

                // A "$$video" suffix marks the result of adding video to an existing call.
                // "abc$$video" with "active" becomes call "abc" with "videoadded", and with
                // "failed" it becomes "addvideofailed".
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
                        removeDelayTerminatedMsg();

                        switch (strSessionStatus) {
                            case "terminated": {
                                // A plain "terminated" is held back. Every occurrence of the raw
                                // status in the XML is rewritten, so
                                // "<sessionstatus>terminated</sessionstatus>" becomes
                                // "<sessionstatus>nowuiterminated</sessionstatus>", and the
                                // message is replayed after 45 seconds unless it is cancelled
                                // first, for example when the call reports an active state again.
                                String tmpMsg = message.replace(hmCB.get("sessionstatus"), "nowuiterminated");
                                mDelayTerminatedMsg = new DelayTerminatedMsg(cbId, cbType, tmpMsg);
                                mHandler.postDelayed(mDelayTerminatedMsg, 45000L);
                                return;
                            }
                            case "nowuiterminated":
                                hmCB.put("sessionstatus", "terminated");
                                strSessionStatus = "terminated";
                                break;
                            // This status drops the message without any callback.
                            case "removeuiterminated":
                                return;
                            default:
                                break;
                        }
                    }
                } else {
                    // A reply with no session status but a "failure" status is treated as
                    // "failed".
                    if (TextUtils.isEmpty(strSessionStatus)) {
                        String callStatus = MocaUtil.toLowerCase(hmCB.get("status"));
                        if (callStatus.equals("failure")) strSessionStatus = "failed";
                    }
                    info = null;
                }

                if (info == null) info = MocaSessionController.getCallInfo(callId);
                // First pass: decide whether the status applies. Statuses that need a call end the
                // engine call when the call is unknown, media changes on an inactive call are
                // ignored, and statuses not listed return without action.
                switch (strSessionStatus) {
                    case "transferring": {
                        // A transfer in progress: the call is tagged, its ring timer armed and the
                        // UI told.
                        info.callTransfer = new MocaCommon.CallTransfer();
                        info.callTransfer.status = "MTRXTRANSFERRING";
                        setIncomingCallTimeout(callId, false, fcm);
                        mUiListener.onReceivedCallTransferring(callId);
                        return;
                    }
                    case "transferred":
                        // An unknown call reporting "transferred" shows a device-switch or
                        // transfer toast and ends the engine call.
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
                        // An incoming request from a blocked number is rejected.
                        boolean selfBlocked = !TextUtils.isEmpty(strMobile) && isBlockedContact(strMobile);
                        if (selfBlocked) {
                            MocaImpl.mBriveRaInterface.CallReject(strMobile, callId, "");
                            return;
                        }

                        // A pre-initialised outgoing call is ended, and the incoming request then
                        // goes ahead.
                        String preInitCallId = MocaSessionController.getPreInitCallId();
                        if (!TextUtils.isEmpty(preInitCallId)) {
                            doEndCallById(preInitCallId, "");
                            break;
                        }

                        // When no new call may start, a request whose existing call has the same
                        // id and the "tomobile" contact ends that call as "forward"; any other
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
                    info = MocaSessionController.createCallInfo(callId, strMobile, sessionType.equalsIgnoreCase("video") ? "video" : "audio");
                    mMocaImpl.mAudioDeviceControl.audioRouteForTone(sessionCount == 0, false, false);
                }

                // Second pass: update the call object for the new status.
                switch (strSessionStatus) {
                    case "transferred":
                        return;
                    case "networkvideodropped":
                    case "videoadded":
                    case "addvideo":
                    case "dropvideo":
                    case "videodropped":
                    case "addvideofailed":
                    case "networkdropvideo":
                        info.setAddRemoveVideo(strSessionStatus);
                        // Adding video switches the session to video and readies the video bridge,
                        // keeping hold if the call is held; dropping video stops and resets the
                        // bridge.
                        if (strSessionStatus.equals("addvideo") || strSessionStatus.equals("videoadded")) {
                            info.setSession("video");
                        } else {
                            info.setSession("audio");
                        }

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
                        // An active call that reports one of these states again clears its handoff
                        // and cancels any delayed termination.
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
                        // Ending states clear the ring timer and tidy up the call. An incoming
                        // call ended before it connected is recorded as "timeout", and a failed
                        // conference is ended on the engine.
                        removeIncomingCallTimeout(callId);
                        mMocaImpl.prepareOnCallEnd(callId);
                        if (strSessionStatus.equals("end") && info.isIncoming()) {
                            if (info.getConnectedAt() <= 0) strSessionStatus = "timeout";
                        } else if (strSessionStatus.equals("failed") && info.isConference()) {
                            MocaImpl.mBriveRaInterface.ConferenceEnd(callId, false, true);
                        }
                        info.setCbState(strSessionStatus);
                        break;
                    case "resume":
                    case "pause":
                        // Own pause or resume only updates the call and goes on to the state
                        // switch; a remote one is reported and handling stops.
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
                        // Own hold or unhold updates the call, is reported and goes on; a remote
                        // one is reported and handling stops.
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
                        // Own mute changes update the call and go on; remote ones are reported and
                        // handling stops.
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
                        // The handoff number is stored. "tryingtoreconnect" tells the UI a
                        // reconnect is under way, and "failed" ends a conference through
                        // handleConference or marks a one-to-one call as failed.
                        info.handoff = strMobile;
                        String extra = MocaUtil.toLowerCase(hmCB.get("extra"));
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

                // Third pass: report to the UI according to the call's resulting state.
                switch (info.getState()) {
                    case Request: {
                        // An incoming request arms the ring timer before any transfer or forward
                        // handling.
                        setIncomingCallTimeout(callId, false, fcm);

                        String callType = hmCB.get("calltype");
                        String referCallId = hmCB.get("refercallid");
                        callType = MocaUtil.toLowerCase(callType);
                        referCallId = MocaUtil.toLowerCase(referCallId);
                        boolean isSwitchDevice = hmCB.containsKey("switchdevice");
                        if (callType.equals("transfer")) {
                            // For a "refer" transfer the new leg gets a fresh call id, the
                            // "tomobile" number and its own ring timer. The referrer is shown to
                            // the UI, base64-decoded for a device switch.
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
                                // For a transfer to this device, the transfer is recorded against
                                // the referred call and auto-accepted. On success the referred
                                // call is ended with a device-switch or transfer toast.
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
                            // A forwarded call records who forwarded it and to whom, and is shown
                            // with the type "forward".
                            info.callTransfer = new MocaCommon.CallTransfer();
                            info.callTransfer.status = "forward";
                            info.callTransfer.referFrom = hmCB.get("forwardedby");
                            info.callTransfer.referTo = hmCB.get("forwardedto");
                            mUiListener.onReceivedCallRequest(info.getContactNo(), info.getId(), info.isVideo(), "forward", info.callTransfer.referFrom);
                            return;
                        } else {
                            // A pushed request is shown as a push call; if the push says the user
                            // already missed it, the ring timer fires after 1 ms.
                            if (isFcm) {// To handle missed call
                                info.isFcm = true;
                                info.fromUdid = hmCB.get("udid");
                                mUiListener.onReceivedPushCallRequest(info.getId(), info.getContactNo(), info.isVideo());
                                if (fcm != null && fcm.userActionStatus != null && fcm.userActionStatus.equals("missed")) {
                                    setIncomingCallTimeout(info.getId(), false, fcm);
                                }
                            } else {
                                // A request marked "handoff" is reported as a reconnect of an
                                // existing call rather than as a new ring.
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
                        // Once connecting, the ring timer is replaced by the connecting timer, and
                        // a transfer leg in "MO2STARTED" becomes "MO2ACTIVE".
                        removeIncomingCallTimeout(callId);
                        setConnectingCallTimeout(callId, false);

                        if (info.callTransfer != null) {
                            if (info.compareCTState("MO2STARTED")) {
                                info.callTransfer.status = "MO2ACTIVE";
                            }
                        }
                        mUiListener.onReceivedCallAccepted(info.getId());
                        break;
                    case Active:
                        // Media changes on an active call map to their own listener calls; any
                        // other status reports the call as connected after clearing the ring
                        // timer.
                        switch (strSessionStatus) {
                            case "addvideo":
                                mUiListener.onReceivedAddVideo(callId);
                                break;
                            case "videoadded":
                                mUiListener.onReceivedCallVideoAdded(callId);
                                break;
                            case "addvideofailed":
                                // A failed video add shows a toast and returns before the video
                                // view handling below.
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
                                // An empty handoff detail reports nothing; a reconnecting video
                                // call has its video bridge reset first.
                                String extra = MocaUtil.toLowerCase(hmCB.get("extra"));
                                if (TextUtils.isEmpty(extra)) break;

                                if (info.isVideo() && extra.equals("connecting")) {
                                    MocaVideoBridge.resetOnHandoff(callId);
                                }
                                mUiListener.onReconnect(extra, info.getId(), false);
                                break;
                            }
                            default:
                                removeIncomingCallTimeout(info.getId());
                                mUiListener.onReceivedCallConnected(info.getId(), info.isVideo());
                                break;
                        }
                        break;
                    case Failed: {
                        String extra = hmCB.get("extra");
                        String reason = null;
                        // The failure detail picks the reason: "dtls" and "icegather" give none,
                        // "connectivity" gives a network text, "codec" ends the engine call with
                        // no reason, and anything else uses the server's "reason" when present.
                        extra = MocaUtil.toLowerCase(extra);
                        switch (extra) {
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

                // For video calls, once accepted, active or video added, the bridge leaves preview
                // mode and shows the video view unless the camera has already started.
                if (info.isVideo()) {
                    if (strSessionStatus.equals("accept") || strSessionStatus.equals("active") || strSessionStatus.equals("videoadded")) {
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

                // Camera control applies only to a known, active call.
                if (callInfo == null) return;

                if (!callInfo.isActive()) return;

                if (hmCB.containsKey("revoke")) {
                    mUiListener.onReceivedFeccReset(callId, true);
                } else if (hmCB.containsKey("reset")) {
                    mUiListener.onReceivedFeccReset(callId, false);
                } else {
                    String strScale = hmCB.get("scale");
                    // A missing or bad scale counts as 1.0.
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
                // The SDP entries are removed from the map before any handler sees it.
                hmCB.remove("audiosdp");
                hmCB.remove("videosdp");

                String confId = hmCB.get("confid");
                String mobile = hmCB.get("mobile");
                String action = hmCB.get("action");
                if (action == null) action = "";

                action = action.toLowerCase();
                // Spotlight is reported for anyone. Other actions are handled for this account's
                // own number, plus mute and unmute from other participants.
                switch (action) {
                    case "spotlight":
                        mUiListener.onConferenceSpotlight(isSuccess, confId, mobile);
                        break;
                    default:
                        if (MocaImpl.isSelf(mobile)) {
                            switch (action) {
                                case "addas":
                                case "dropas": {
                                    String dataUrl = hmCB.get("dataurl");
                                    String sharingStatus;
                                    // Sharing status is "joined" or "left" on success and "failed"
                                    // otherwise.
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
                // Screen or app sharing with a "sharer" key gets a suffix, so "screenshare"
                // becomes "screenshare:sharer". An on/off notice follows, "on" only for
                // "sessionstarted".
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

                    sessionType1 = MocaUtil.toLowerCase(sessionType1);
                    // The participant falls back to "mobile", and the status to "removed".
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
                // The event name comes from "event", or from "type" when that is absent.
                String type = tmpType == null ? hmCB.get("type") : tmpType;

                String data = hmCB.get("data");
                MocaCommon.EVENT_NOTIFY_TYPE notifyType = MocaCommon.EVENT_NOTIFY_TYPE.parse(type);

                // Video iframe requests are ignored entirely.
                if (notifyType == MocaCommon.EVENT_NOTIFY_TYPE.VIDEO_MEDIA_IFRAME_REQUEST)
                    break;

                String shortType = MocaCommon.EVENT_NOTIFY_TYPE.parseShort(notifyType);
                String mediaType = "";
                // The media type is taken from the event's category; other categories give "".
                if (notifyType.getCategory().equals("audio")) {
                    mediaType = "audio";
                } else if (notifyType.getCategory().equals("video")) {
                    mediaType = "video";
                }

                // The value is the numeric data, or -1 when it does not parse.
                int value = MocaUtil.parseInt(data, -1);

                MOCA_MEDIA_QUALITY_INFO info = new MOCA_MEDIA_QUALITY_INFO(mediaType, callId, shortType, value);
                mUiListener.onReceivedMediaQuality(info);

                switch (notifyType) {
                    // Loss of audio packets leaves a conference or ends a call, then reports the
                    // failure with the same text.
                    case AUDIO_MEDIA_NOKA: {
                        String callEndReason = "Call dropped due to no packet flow";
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
                // An expired license sets CONNECTION_FAILED while the listeners run and then
                // returns to idling. isLicenseExpired makes GET_GATEWAY ignore later replies.
                if (status.equals("expired")) {
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CONNECTION_FAILED;
                    MocaImpl.mMocaEngine.isLicenseExpired = true;
                    mUiListener.onLicenseExpired(MocaImpl.mUserAccount.ccmobile());
                    mUiListener.onErrorOccurred("login", -1, "License expired");
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_IDLING;
                }
                break;
            case GET_GATEWAY:
                if (MocaImpl.mMocaEngine.isLicenseExpired) return;

                // The connected flag follows the gateway result.
                MocaImpl.mMocaEngine.isConnected = isSuccess;

                if (isSuccess) {
                    String gwIp = hmCB.get("gwip");
                    String gwPort = hmCB.get("gwport");
                    mUiListener.onGatewayInfo("", gwIp, MocaUtil.parseInt(gwPort, -1));
                    MocaImpl.mMocaState = MOCA_STATE.MOCA_STATE_CONNECTED;
                    ArrayList<MOCA_LOGIN_USER> registeredUsers = mMocaImpl.getRegisteredUsers();
                    // Both branches report the connection with the registered users; only an
                    // account that is not deactivated also logs in again as the last user.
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
                    String code = MocaUtil.toLowerCase(hmCB.get("code"));
                    // Each 503 increments a counter: the first and second report a retrying
                    // message, the third and later the plain one. Code "101" resets the counter to
                    // 0.
                    if (code.equals("503")) {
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

                if (!MocaImpl.mMocaEngine.isConnected) {
                    mUiListener.onSDKConnected(false, null);
                }

                String understandable = "Network disconnected";
                mUiListener.onNetworkStatus(false, understandable);
                mUiListener.onErrorOccurred("connection", -1, "Network disconnected");
                break;
            }
            case NETWORK_CONNECTED: {
                // When the version is unsupported, only failures are processed; a successful
                // connect is ignored and the account is not reactivated.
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
                // Success clears both failure flags and reactivates. Failure chooses a reason from
                // the message content and loads push messages after 3 seconds.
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

                    String msg = MocaUtil.toLowerCase(hmCB.get("msg"));
                    // A DNS problem and a transport problem both say "Unable to reach server.";
                    // the transport case also goes through setTransportFailure.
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
                // An empty action is passed on as the word "empty".
                if (TextUtils.isEmpty(action)) action = "empty";
                MocaImpl.mUserAccount.requestGeoBasedTurnDetails(null, null, action);
                break;
            }
            case RELAY:
                if (!isSuccess) {
                    // A failed relay still counts as success when its lower-cased status contains
                    // "success".
                    isSuccess = MocaUtil.toLowerCase(hmCB.get("status")).contains("success");
                }
                handleRelayMsg(isSuccess, hmCB, fcm);
                break;
            case MUTE:
            case UNMUTE: {
                boolean mute = cbType == MocaCommon.MOCA_CALLBACK_TYPE.MUTE;
                String toMobile = hmCB.get("tomobile");
                if (isSuccess) {
                    // The target number gets its country code before its notification settings are
                    // changed.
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


    /**
     * Schedules an HTTP fetch for the callback types that hand over a data URL and returns true;
     * other types return false and nothing is scheduled. Delays are 1000 ms for locations, 500 ms
     * for presence and group pictures, and 250 ms for the rest.
     */
    @Override
    protected boolean proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE eCBType, String url, Map<String, String> paramsMap) {

        switch (eCBType) {
            case GET_CONTACTS_LOCATION_REST: {
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CONTACTS_LOCATION_REST, url);
                MocaHttpManager.getInstance().postDelayed(obj, 1000L);
            }
            return true;

            case GET_CONTACTS_PRESENCE_REST: {
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CONTACTS_PRESENCE_REST, url);
                MocaHttpManager.getInstance().postDelayed(obj, 500L);
            }
            return true;

            case GET_ALL_CONTACTS: {
                // A contacts-only fetch moves from "geturl" to "goturl"; any other full fetch
                // records that its response arrived.
                if (MocaImpl.mUserAccount.syncOnlyContactsStatus.equals("geturl")) {
                    MocaImpl.mUserAccount.syncOnlyContactsStatus = "goturl";
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->getallcontact1", MocaCommon.SelfUserStatus.GetOnlyContactsGetResponse);

                } else {
                    MocaImpl.mUserAccount.setSelfStatus("handlecb->getallcontact2", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetResponse);
                }
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_ALL_CONTACTS, url);
                // The owner patch list is cleared only when the request was accepted.
                if (MocaHttpManager.getInstance().postDelayed(obj, 250L)) {
                    mGroupOwnerDeleteAccountPatch.clear();
                }

            }
            return true;

            case SYNC_CONTACTS: {
                MocaImpl.mUserAccount.setSelfStatus("handlecb->synccontacts", MocaCommon.SelfUserStatus.GetAllOrSyncContactsGetResponse);
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.SYNC_ALL_CONTACTS, url);
                if (MocaHttpManager.getInstance().postDelayed(obj, 250L)) {
                    mGroupOwnerDeleteAccountPatch.clear();
                }
            }
            return true;

            case GET_CUSTOM_PICTURE: {
                // The target number or group id comes from paramsMap and is null when no map is
                // given.
                String mobile = paramsMap != null ? paramsMap.get("contact") : null;
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_CUSTOM_PICTURE, url, mobile);
                MocaHttpManager.getInstance().postDelayed(obj, 250L);
            }
            return true;

            case GET_GROUP_PICTURE: {
                String mobile = paramsMap != null ? paramsMap.get("gid") : null;
                MocaUrlInfo obj = MocaHttpBuilder.get(MocaHttpRequestType.GET_GROUP_PICTURE, url, mobile);
                MocaHttpManager.getInstance().postDelayed(obj, 500L);
            }
            return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Only "registered" and "rejectclient" replies carrying "latestversioncode" are passed on.
     * Code "3003" sets versionNotSupported, which NETWORK_CONNECTED checks.
     */
    private void handleClientVersion(String client, HashMap<String, String> params) {
        if (client.equals("registered") || client.equals("rejectclient")) {
            if (params.containsKey("latestversioncode")) {
                String lvCode = params.get("latestversioncode");
                String lvName = params.get("latestversionname");
                String code = MocaUtil.getNotNull(params.get("code"));
                String verType = MocaUtil.getNotNull(params.get("versiontype"));
                String message = MocaUtil.base64Decode(params.get("message"));
                MocaImpl.mMocaEngine.versionNotSupported = code.equals("3003");
                mUiListener.onLatestClientInfo(lvCode, lvName, verType, code, message);
            }
        }
    }

    /**
     * Deletes a status and its extra rows; the media row is deleted first, and only when asked.
     */
    protected void deleteMyStatus(String guid, boolean deleteMedia) {
        if (deleteMedia) {
            DB_MediaTable.getInstance().delete(guid);
        }

        DB_MyStatusMoreInfo.getInstance().delete(guid);

        DB_MyStatus.getInstance().delete(guid);
    }

    /**
     * Builds a received whiteboard message for the listener without storing it. Messages from this
     * account, or with neither sender nor group, are dropped.
     */
    private void handleWhiteboard(HashMap<String, String> params) {
        String gid = params.get("groupid");
        String mobile = params.get("frommobile");
        if (MocaImpl.isSelf(mobile) || (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(gid))) {
            return;
        }

        // single chat whiteboard from a blocked contact is ignored
        if (TextUtils.isEmpty(gid) && isBlockedContact(mobile)) {
            return;
        }
        String imId = params.get("imid");
        String message = params.get("msg");
        String ttl = params.get("ttl");

        MOCA_IM msgIm = new MOCA_IM();
        msgIm.imId = imId;
        msgIm.gid = gid;
        msgIm.mobileno = mobile;
        msgIm.message = message;
        msgIm.ttl = ttl;
        // A missing or bad timestamp uses the current time.
        msgIm.time = MocaUtil.convertGmtToLocal(params.get("timestamp"), System.currentTimeMillis());

        msgIm.status = MOCA_DIRECTION_STATUS.Received;
        msgIm.isReceived = true;

        // The session id is derived from the group and the sender, and the session is registered
        // before the UI is told.
        String userId = MocaSettings.MocaWbSession.GUID(gid, mobile);
        if (TextUtils.isEmpty(gid)) {
            mMocaImpl.addWbSession(false, false, mobile, userId);
            mUiListener.onReceivedWBIM(userId, mobile, imId, msgIm);

        } else {
            mMocaImpl.addWbSession(false, true, gid, userId);
            mUiListener.onReceivedGroupWBIM(userId, gid, imId, msgIm);
        }
    }

    /**
     * Stores the bulk lists for check-user, contacts and messages. Cases are matched by ordinal
     * position in MOCA_CALLBACK_TYPE, so inserting or reordering constants there changes which
     * case runs. The progress key joins the type's callback name and the id, so "x" and 7 give
     * "x_7".
     */
    @Override
    protected void postToWorkerThread(int tid, MocaCommon.MOCA_CALLBACK_TYPE eCBType, boolean result, String xmlStr, HashMap<String, String> params) {
        String completeStr = eCBType.getCb() + "_" + tid;
        // callback types are matched by their ordinal
        switch (eCBType.ordinal()) {

            // check-user response with moca and non-moca users
            case 18: {
                if (result) {
                    // The check kind is taken from the base64-encoded "tid" parameter.
                    String kind = MocaUtil.base64Decode(params.get("tid"));
                    String moca = params.get("mocausers");
                    String nonMoca = params.get("nonmocausers");
                    List<String> mocaUsers = MocaUtil.getList(moca);
                    List<String> nonMocaUsers = MocaUtil.getList(nonMoca);
                    // A "chkusr" check matters only when exactly one number came back as a
                    // non-user and none as a user. That contact, if it was a server or registered
                    // contact, is marked unregistered with "left" messages in its groups; the
                    // batch then moves on.
                    if (kind.contains("chkusr")) {
                        if (mocaUsers.size() == 1 || nonMocaUsers.size() != 1) {
                            return;
                        }
                        String rMobile = nonMocaUsers.get(0);
                        DB_Common.ContactValue value = DB_AddressBook.getInstance().get(rMobile);
                        if (value != null && (value.isServerContact || value.state == DB_Common.ContactState.Registered)) {
                            updateUnregister(value, System.currentTimeMillis());
                            mUiListener.onReceivedUserStatus(rMobile, "unregistered");
                        }
                        MocaRequestBuilder.removeCheckUser(rMobile);
                        MocaRequestBuilder.continueCheckUser("both");
                        return;
                    }
                    boolean needCallback = true;
                    // An invite check with a single result answers the invite instead of the
                    // generic callback; an invite with any other result gives no callback.
                    if (kind.contains("invite") ||
                            (mocaUsers.size() + nonMocaUsers.size() == 1 && mMocaImpl.mInviteContacts.size() != 0)) {
                        if (mocaUsers.size() == 1) {
                            needCallback = false;
                            mMocaImpl.checkUserCbOnInvite(true, mocaUsers.get(0));

                        } else if (nonMocaUsers.size() == 1) {
                            needCallback = false;
                            nonMocaUsers.size();
                            mMocaImpl.checkUserCbOnInvite(false, nonMocaUsers.get(0));

                        } else if (kind.contains("invite")) {
                            needCallback = false;
                        }
                    }

                    // Numbers from the diff list confirmed as users are added as contacts; the
                    // list is then cleared whatever the result.
                    if (mDiffCheckUsers.size() != 0) {
                        for (String mob : mocaUsers) {
                            if (mDiffCheckUsers.remove(mob)) {
                                DB_Common.ContactValue value = DB_AddressBook.getInstance().get(mob);
                                if (value != null) {
                                    mMocaImpl.addContact(value.rMobileNo, value.rDisplayName, value.rType, value.email);
                                }
                            }
                        }
                        mDiffCheckUsers.clear();
                    }


                    // A check of the push list clears the cached check-user entries.
                    if ("fcmlist".equals(kind)) {
                        MocaUtilDeviceContacts.cacheCheckUser("removeall", "");
                    }

                    if (needCallback) {
                        mMocaImpl.onCheckUserReceived(kind, mocaUsers, nonMocaUsers);
                    }

                } else {
                    // A failed check clears the diff list.
                    mDiffCheckUsers.clear();
                }
                return;
            }

            // contacts list
            case 26:
            case 30: {
                List<MOCA_CONTACT> contacts = MocaUnrollXml.getContacts(xmlStr);
                String action = params.get("action");

                List<String> registeredMobiles = new ArrayList<>();
                List<String> unblockList = new ArrayList<>();
                // Each contact's number gets its country code, and this account's own entry is
                // skipped.
                for (int i = 0; i < contacts.size(); ++i) {

                    MOCA_CONTACT contact = contacts.get(i);
                    contact.mobileNo = MocaUtil.getCCodePhone(contact);
                    if (MocaImpl.isSelf(contact.mobileNo)) {
                        continue;
                    }

                    boolean addContact = true;
                    // Entries with a group id update group membership only: new members are
                    // inserted, existing ones get their role updated when it differs, and they are
                    // not added to the address book.
                    if (!TextUtils.isEmpty(contact.gid)) {
                        boolean newEntry = true;
                        boolean isAdmin = false;
                        List<DB_Common.GroupContactValue> groupContactValues = DB_GroupContactTable.getInstance().getContactsByGroupId(contact.gid);
                        if (groupContactValues.size() != 0) {
                            for (DB_Common.GroupContactValue value : groupContactValues) {
                                if (value.rMobileNo.equals(contact.mobileNo)) {
                                    isAdmin = value.role != contact.gRole.ordinal();
                                    newEntry = false;
                                    break;
                                }
                            }
                        }
                        if (newEntry) {
                            DB_Common.GroupContactValue value = new DB_Common.GroupContactValue();
                            value.gid = contact.gid;
                            value.rMobileNo = contact.mobileNo;
                            value.role = contact.gRole.ordinal();
                            DB_GroupContactTable.getInstance().insert(value);
                        } else if (isAdmin) {
                            ContentValues values = new ContentValues();
                            values.put(DB_GroupContactTable.Column.Role.name(), contact.gRole.ordinal());
                            DB_GroupContactTable.getInstance().update(values, contact.gid, contact.mobileNo);
                        }
                        addContact = false;

                    } else {
                        // Registered numbers are collected for the diff below.
                        registeredMobiles.add(contact.mobileNo);
                    }

                    if (addContact) {
                        // A name containing the number is replaced by the device contact's name
                        // and type.
                        if (contact.displayName.contains(contact.mobileNo)) {
                            MocaUtilDeviceContacts.Contact deviceContact = mMocaImpl.getDeviceContact(contact.mobileNo);
                            if (deviceContact != null) {
                                contact.displayName = deviceContact.name;
                                contact.type = deviceContact.getType();
                            }
                        }

                        DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(contact.mobileNo);
                        if (contactValue != null) {
                            // Fields the server left empty keep their stored values.
                            if (TextUtils.isEmpty(contact.rawMobileNo)) {
                                contact.rawMobileNo = contactValue.rawMobileNo;
                            }
                            if (TextUtils.isEmpty(contact.downloadPath)) {
                                contact.downloadPath = contactValue.downloadPath;
                            }

                            // A newly blocked contact loses its picture file; a newly unblocked
                            // one has its picture requested after the loop.
                            if (contact.isBlocked && !contactValue.isBlocked) {
                                String path = MocaFileUtil.getFileNameBuddy(contact.mobileNo, true);
                                MocaFileUtil.deleteFile(path);

                            } else if (!contact.isBlocked && contactValue.isBlocked) {
                                unblockList.add(contact.mobileNo);
                            }

                            // Object<ContentValues> contains fields only those are changed
                            ContentValues values = contactValue.getContentValues(contact);
                            if (values.size() != 0) {
                                DB_AddressBook.getInstance().update(values, contact.mobileNo);
                            }

                        } else {
                            contactValue = new DB_Common.ContactValue(contact);
                            DB_AddressBook.getInstance().insert(contactValue);
                        }

                        // A contact muted on the server but not locally is muted locally for one
                        // year.
                        if (contact.isMuted) {
                            MocaSettings.MOCA_NOTIFICATIONS notification = mMocaImpl.getNotificationsByContactNo(contactValue.rMobileNo);
                            if (contact.isMuted != notification.isMuteOn()) {
                                notification.setMute(true);
                                notification.setMuteType(MocaSettings.MOCA_NOTIFICATION_MUTE_TYPE.FOR_1_YEAR);
                                mMocaImpl.updateNotifications(notification);
                            }
                        }
                    }
                }

                // The contact list is posted to the UI after 500 ms.
                mMocaImpl.postContactsToUi(true, 500L);
                if (unblockList.size() != 0) {
                    for (String mobile : unblockList) {
                        MocaRequestBuilder.postGetCustomPic(mobile, false);
                    }
                }

                // Except for sync replies, the server list is compared with local contacts that
                // are not server contacts.
                if (eCBType != MocaCommon.MOCA_CALLBACK_TYPE.SYNC_CONTACTS) {
                    List<DB_Common.ContactValue> values = DB_AddressBook.getInstance().getInterestedColumns(DB_AddressBook.Column.RMobileNo, DB_AddressBook.Column.IsServerContact);
                    List<String> unregisteredMobiles = new ArrayList<>();
                    for (DB_Common.ContactValue contactValue : values) {
                        if (!contactValue.isServerContact) {
                            unregisteredMobiles.add(contactValue.rMobileNo);
                        }
                    }

                    mDiffCheckUsers.clear();

                    // The diff holds local-only numbers missing from the server list plus server
                    // numbers that are not local-only. With server numbers A, B and C and
                    // local-only B and D, B matches, D goes in, and A and C are appended, giving
                    // D, A, C; the walk stops early once the server list is used up.
                    List<String> tmpList = new ArrayList<>(registeredMobiles);
                    for (String unregisteredMobile : unregisteredMobiles) {
                        if (registeredMobiles.size() == 0) {
                            break;
                        }
                        if (!registeredMobiles.remove(unregisteredMobile)) {
                            mDiffCheckUsers.add(unregisteredMobile);
                        }
                    }
                    if (registeredMobiles.size() != 0) {
                        mDiffCheckUsers.addAll(registeredMobiles);
                    }

                    int diffCheckUserCount = mDiffCheckUsers.size();
                    // With no diff during a contacts-only fetch, the local-only numbers not on the
                    // server are checked instead if there are at most 2500. A diff of at most 2500
                    // is checked in batches, and larger sets are not checked.
                    if (diffCheckUserCount == 0) {
                        if (MocaImpl.mUserAccount.getSelfStatus() == MocaCommon.SelfUserStatus.GetOnlyContactsGetParsing) {
                            for (String registeredMobile : tmpList) {
                                if (unregisteredMobiles.size() == 0) {
                                    break;
                                }
                                unregisteredMobiles.remove(registeredMobile);
                            }
                            if (unregisteredMobiles.size() <= 2500) {
                                MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS1", MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser);
                                mMocaImpl.checkUsersByBatch("diffnonnblist", unregisteredMobiles);
                            }
                        }

                    } else {
                        if (diffCheckUserCount <= 2500) {
                            MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS2", MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser);
                            mMocaImpl.checkUsersByBatch("diffnblist", mDiffCheckUsers);
                        }
                    }

                    // The fetch is marked complete unless a check-user request was just started.
                    if (MocaImpl.mUserAccount.getSelfStatus() == MocaCommon.SelfUserStatus.GetOnlyContactsGetParsing) {
                        MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS3", MocaCommon.SelfUserStatus.AllCompleted);

                    } else if (MocaImpl.mUserAccount.getSelfStatus() != MocaCommon.SelfUserStatus.GetOnlyContactsReqCheckUser) {
                        MocaImpl.mUserAccount.setSelfStatus("workerThread->GET_CONTACTS4", MocaCommon.SelfUserStatus.AllCompleted);
                    }
                }
            }
            return;

            // messages
            case 65: {
                List<MOCA_IM> list = MocaUnrollXml.getIms(eCBType, xmlStr, false);
                if (list == null) {
                    return;
                }

                int size = list.size();
                // A "fullsync" action also removes local messages missing from the server list,
                // within the rules below.
                boolean isFullSync = MocaUtil.toLowerCase(params.get("action")).equals("fullsync");

                List<DB_Common.ImValue> nearbyMessages = new ArrayList<>();
                if (isFullSync) {
                    nearbyMessages = DB_ImTable.getInstance().getAllRequiredColumns();
                }

                int nearbyMsgCount = nearbyMessages.size();
                if (list.size() != 0) {
                    for (int i = 0; i < size; i++) {

                        // Progress is reported every 250 messages, starting at the second: indexes
                        // 1, 251 and 501 report 2, 252 and 502.
                        if (i % 250 == 1) {
                            mUiListener.onProgressStatus(completeStr, "ims", i + 1, size, false);
                        }

                        MOCA_IM msgIm = list.get(i);
                        if (TextUtils.isEmpty(msgIm.imId)) {
                            continue;
                        }
                        DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(msgIm.imId);
                        if (imValue != null) {
                            // Messages the server still has are taken off the full-sync removal
                            // candidates.
                            if (isFullSync && nearbyMsgCount != 0) {
                                for (DB_Common.ImValue value : nearbyMessages) {
                                    if (value.imId.equals(msgIm.imId)) {
                                        nearbyMessages.remove(value);
                                        break;
                                    }
                                }
                            }

                            // A message already read locally stays read; with read receipts off,
                            // its delivery status is also kept at Read.
                            if (imValue.isReceived && imValue.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                msgIm.localStatus = MOCA_DIRECTION_STATUS.Read;

                                if (!MocaImpl.mUserAccount.isReadReceiptsOn) {
                                    msgIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }
                            DB_Common.checkAndDecompress(TAG + "=>GET_IMS", true, msgIm);
                            ContentValues values = imValue.getContentValues(msgIm);

                            if (values.size() == 1) {
                                values.containsKey(DB_ImTable.Column.Time.name());
                            }
                            DB_ImTable.getInstance().update(values, msgIm.imId);

                        } else {
                            // New messages are stored with the full-sync flag as their
                            // notification flag, and only the last 19 of a batch get the push
                            // flag: for 100 messages, indexes 81 to 99 satisfy 80 < i.
                            insertMsgWithMedia(eCBType, isFullSync, msgIm, i + "/" + size, ((size - 20) < i));
                        }
                    }

                    mUiListener.onProgressStatus(completeStr, "ims", size, size, true);
                }

                if (isFullSync && nearbyMessages.size() != 0) {
                    // Walking backwards, text messages, media with no file status and failed
                    // uploads are kept. What remains (media missing from the server, including
                    // items with no media row) is deleted.
                    for (int i = nearbyMessages.size() - 1; i >= 0; i--) {
                        DB_Common.ImValue value = nearbyMessages.get(i);
                        if (value.isSessionTypeMedia()) {
                            DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(value.imId);
                            if (mediaValue != null) {
                                switch (mediaValue.fileStatus) {
                                    case None: {
                                        nearbyMessages.remove(value);
                                    }
                                    break;

                                    case Failed: {
                                        if (mediaValue.isUpload) {
                                            nearbyMessages.remove(value);
                                        }
                                    }
                                    break;

                                    default:
                                        break;
                                }
                            }
                        } else {
                            nearbyMessages.remove(value);
                        }
                    }

                    List<String> imsIdsRemove = new ArrayList<>();
                    if (nearbyMessages.size() != 0) {
                        List<String> toDeleteList = new ArrayList<>();
                        for (DB_Common.ImValue value : nearbyMessages) {
                            imsIdsRemove.add(value.imId);
                            // Conversations are keyed "c" plus the peer number or "g" plus the
                            // group id, each listed once.
                            String sessionUserId = "c" + value.rMobileNo;
                            if (!TextUtils.isEmpty(value.gid)) {
                                sessionUserId = "g" + value.gid;
                            }
                            if (!toDeleteList.contains(sessionUserId)) {
                                toDeleteList.add(sessionUserId);
                            }
                        }

                        DB_ImTable.getInstance().deleteByIds(imsIdsRemove, null, null, toDeleteList);
                    }
                }

                mMocaImpl.postMessagesToUi(500L);
            }
            return;

            // group messages
            case 70: {
                String gid = params.get("groupid");
                // Group messages need a group id; an empty list still refreshes the UI.
                if (TextUtils.isEmpty(gid)) {
                    return;
                }

                List<MOCA_IM> list = MocaUnrollXml.getIms(eCBType, xmlStr, true);
                if (list == null) {
                    return;
                }
                if (list.size() == 0) {
                    mMocaImpl.postMessagesToUi(500L);
                    return;
                }

                String str = params.get("part");

                // The list is sorted first, and the local rows are loaded once and scanned for
                // each message.
                MocaSort.ims(list);
                int size = list.size();
                List<DB_Common.ImValue> localMsgs = DB_ImTable.getInstance().getAll();
                boolean isFullSync = MocaUtil.toLowerCase(params.get("action")).equals("fullsync");

                for (int i = 0; i < list.size(); i++) {

                    MOCA_IM msgIm = list.get(i);
                    if (TextUtils.isEmpty(msgIm.imId)) {
                        continue;
                    }

                    // Messages without a group take the id from the request.
                    if (TextUtils.isEmpty(msgIm.gid)) {
                        msgIm.gid = gid;
                    }
                    if (i % 250 == 1) {
                        mUiListener.onProgressStatus(completeStr, "groupims_" + gid, i + 1, list.size(), false);
                    }

                    boolean insertImKey = true;
                    for (DB_Common.ImValue value : localMsgs) {
                        if (value.imId.equals(msgIm.imId)) {
                            DB_Common.checkAndDecompress(TAG + "=>GROUP_IMS", true, msgIm);
                            if (value.isReceived && value.localStatus == MOCA_DIRECTION_STATUS.Read) {
                                msgIm.localStatus = MOCA_DIRECTION_STATUS.Read;

                                if (!MocaImpl.mUserAccount.isReadReceiptsOn) {
                                    msgIm.status = MOCA_DIRECTION_STATUS.Read;
                                }
                            }

                            ContentValues values = value.getContentValues(msgIm);
                            // When the merged status is Read, the delivery status and time columns
                            // are left unchanged.
                            if (msgIm.status == MOCA_DIRECTION_STATUS.Read) {
                                values.remove(DB_ImTable.Column.Status.name());
                                values.remove(DB_ImTable.Column.Time.name());
                            }

                            DB_ImTable.getInstance().update(values, msgIm.imId);

                            insertImKey = false;
                            break;
                        }
                    }
                    if (insertImKey) {
                        // A new message already read, with receipts off, is stored as Read.
                        if (msgIm.isReceived && msgIm.localStatus == MOCA_DIRECTION_STATUS.Read && !MocaImpl.mUserAccount.isReadReceiptsOn) {
                            msgIm.status = MOCA_DIRECTION_STATUS.Read;
                        }
                        insertMsgWithMedia(eCBType, isFullSync, msgIm, i + "/" + size, ((size - 20) < i));
                    }
                }

                mUiListener.onProgressStatus(completeStr, "groupims_" + gid, list.size(), list.size(), true);

                mMocaImpl.postMessagesToUi(500L);
            }
            return;

            default:
                return;
        }
    }


    /**
     * Handles a batch of picture entries keyed by "g" plus a group id or "c" plus a number, so
     * "g12" is group "12". Empty values delete the picture; other values are cached and downloaded
     * after the loop.
     */
    protected void addAllCustomPictures(HashMap<String, String> map) {
        List<String> updatedCustomPicList = new ArrayList<>();
        for (String key : map.keySet()) {
            String value = map.get(key);

            String userId = key.substring(1);

            if (TextUtils.isEmpty(value)) {
                if (key.charAt(0) == 'g') {
                    String groupPicFromServer = MocaFileUtil.getFileNameGroup(userId, true);
                    MocaFileUtil.deleteFile(groupPicFromServer);
                    groupPicFromServer = null;
                    mUiListener.onGroupPictureChanged(true, userId, groupPicFromServer);
                } else {
                    // A contact's deletion goes through handleNotify as a built
                    // "deletecustompicture" notice, so it shares that path.
                    HashMap<String, String> attrMap = new HashMap<>();
                    attrMap.put("deletecustompicture", "true");

                    HashMap<String, String> peerMap = new HashMap<>();
                    peerMap.put("contactmobile", userId);

                    handleNotify(MocaCommon.MOCA_CALLBACK_TYPE.NONE, "empty", attrMap, peerMap, null);
                }
            } else {
                mCustomPics.put(key, value);
                updatedCustomPicList.add(key);
            }
        }

        for (String key : updatedCustomPicList) {
            boolean isGroup = key.charAt(0) == 'g';
            String userId = key.substring(1);

            handleCustomPicture(isGroup, userId);
        }
    }

    /**
     * Downloads the cached picture for a group or contact by building the map that
     * handleCustomPicture(boolean, HashMap) expects; nothing happens when no data is cached.
     */
    protected void handleCustomPicture(boolean isGroup, String userId) {
        String key = (isGroup ? "g" : "c") + userId;
        String customPic = mCustomPics.get(key);
        if (TextUtils.isEmpty(customPic)) return;

        HashMap<String, String> map = new HashMap<>();
        if (isGroup) {
            map.put("groupid", userId);
        } else {
            map.put("contactmobile", userId);
            map.put("ccode", "");
        }
        map.put("picdata", customPic);

        this.handleCustomPicture(isGroup, map);
    }

    /**
     * Decodes the picture URL and queues a download, or deletes the stored picture when a
     * contact's URL is empty. Contacts that blocked this account are skipped.
     */
    protected void handleCustomPicture(boolean isGroup, HashMap<String, String> map) {
        MocaFileInfo info = null;

        if (isGroup) {
            String groupId = map.get("groupid");
            if (TextUtils.isEmpty(groupId)) return;

            String url = MocaUtil.base64Decode(map.get("picdata"));
            if (TextUtils.isEmpty(url)) {
                return;
            }

            // When REST is validated, URLs on the base server's "rest/" or "rest2/" path move to
            // the REST base: "<baseUrl>rest/x" becomes "<baseRestUrl>x".
            if (MocaImpl.mUserAccount.isRestValidated && !url.contains(MocaImpl.mUserAccount.baseRestUrl)) {
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            }

            // The file name comes from between "filename=" and "&custompic"; without one, an id is
            // built from base64 of "cp" plus the group id and the current time.
            String picName = MocaUtil.extract(url, "filename=", "&custompic");
            // A false result from updateCustomPic stops the download.
            boolean updated = DB_GroupTable.getInstance().updateCustomPic(groupId, url);
            if (!updated) return;

            if (TextUtils.isEmpty(picName)) {
                picName = MocaUtil.base64Encode("cp" + groupId, true) + System.currentTimeMillis();
            }

            String fileName = MocaFileUtil.getFileNameGroup(groupId, false);

            info = new MocaFileInfo("download", fileName);
            info.isCustomPic = true;
            info.setId(picName);
            info.setFileName(fileName);
            info.setGroupInfo(groupId, groupId);
            info.setType("download");
            info.setCToken("none");
            info.setDefaultUrl(url);
            info.setUploadUrl(null);
            info.setStatus("uploadurlfound");
        } else {
            String userId = map.get("contactmobile");
            String ccode = map.get("ccode");
            if (TextUtils.isEmpty(userId)) userId = map.get("mobile");
            if (TextUtils.isEmpty(userId)) return;

            String ccMobile = MocaUtil.getCCodePhone(userId, ccode);

            MOCA_CONTACT buddy = mMocaImpl.getMocaContact(false, ccMobile);
            // Contacts that have blocked this account are skipped.
            if (buddy!= null && buddy.iAmBlocked) {
                return;
            }

            String url = MocaUtil.base64Decode(map.get("picdata"));
            if (TextUtils.isEmpty(url)) {
                // An empty URL deletes the picture: for this account the file and the stored path,
                // for a contact the file when the table changed or the file exists.
                boolean deleted = false;
                if (MocaImpl.isSelf(ccMobile)) {
                    String picFilePath = MocaFileUtil.getFileNameSelf(true);
                    MocaFileUtil.deleteFile(picFilePath);
                    MocaImpl.mUserAccount.pictureUrl = null;

                    ContentValues values = new ContentValues();
                    values.put(DB_AccountTable.Column.Picture.name(), "");
                    DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                    mUiListener.onProfilePictureChanged(true, picFilePath);
                } else {
                    String picFilePath = MocaFileUtil.getFileNameBuddy(ccMobile, true);
                    if (DB_AddressBook.getInstance().updateCustomPic(ccMobile, "")
                            || MocaFileUtil.isValidFile(picFilePath)) {
                        MocaFileUtil.deleteFile(picFilePath);
                        deleted = true;
                    }
                    if (deleted) {
                        mUiListener.onReceivedContactPicture(ccMobile, null);
                    }
                }
                return;
            }

            if (MocaImpl.mUserAccount.isRestValidated && !url.contains(MocaImpl.mUserAccount.baseRestUrl)) {
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
                url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            }

            String picName = MocaUtil.extract(url, "filename=", "&custompic");
            String fileName;
            if (MocaImpl.isSelf(ccMobile)) {
                DB_Common.AccountValue value = DB_AccountTable.getInstance().get(MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
                if (value != null) {
                    MocaImpl.mUserAccount.pictureUrl = value.pictureUrl;
                }
                // If this account's stored picture file is valid, it is reported and no download
                // starts.
                if (MocaFileUtil.isValidFile(MocaImpl.mUserAccount.pictureUrl)) {
                    mUiListener.onProfilePictureChanged(true, MocaImpl.mUserAccount.pictureUrl);
                    return;
                } else {
                    if (TextUtils.isEmpty(picName)) {
                        picName = MocaUtil.base64Encode("cp" + ccMobile, true) + System.currentTimeMillis();
                    }
                    fileName = MocaFileUtil.getFileNameSelf(false);
                }
            } else {
                boolean updated = DB_AddressBook.getInstance().updateCustomPic(ccMobile, url);
                if (!updated) return;

                if (TextUtils.isEmpty(picName)) {
                    picName = MocaUtil.base64Encode("cp" + ccMobile, true) + System.currentTimeMillis();
                }
                fileName = MocaFileUtil.getFileNameBuddy(ccMobile, false);
            }

            info = new MocaFileInfo("download", fileName);
            info.isCustomPic = true;
            info.setId(picName);
            info.setFileName(fileName);
            info.setContactInfo(ccMobile, ccMobile);
            info.setType("download");
            info.setCToken("none");
            info.setDefaultUrl(url);
            info.setUploadUrl(null);
            info.setStatus("uploadurlfound");
        }

        // The transfer handler is started and this object set as its listener before the transfer
        // is added; session info is updated only when the add succeeded.
        startFtHandler();
        boolean added = MocaFtHandler.add(info);
        if (added) {
            MocaSessionController.updateFtInfo(info);
        }
    }

    /**
     * Removes a stored message for a delete notice or reply. isSelfDeleted decides between
     * deleting and only reporting, and title marks a reviewed group message.
     */
    protected void deleteIm(boolean isSelfDeleted, String fromNo, String imId, String title, boolean removeFileIfExist) {
        DB_Common.ImValue im = DB_ImTable.getInstance().getById(imId);
        if (im == null) {
            // A delete for a message not yet stored is remembered, so a later sync does not insert
            // it.
            if (isSelfDeleted && !mPendingAutoDeleteIms.contains(imId)) {
                mPendingAutoDeleteIms.add(imId);
            }
            return;
        }

        boolean containsTtlMedia = false;
        // Media is removed when asked: the local file goes when it was downloaded or its name
        // contains the message id, and the media row is deleted; a ttl on the media is noted.
        if (removeFileIfExist && im.isSessionTypeMedia()) {
            DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(imId);
            if (media != null) {
                containsTtlMedia = !TextUtils.isEmpty(media.ttl);
                if ((!media.isUpload) || media.fileName.contains(imId)) {
                    MocaFileUtil.deleteFile(media.filePath);
                }
                DB_MediaTable.getInstance().delete(imId);
            }
        }

        // One-to-one messages are deleted only when isSelfDeleted is set, but the listener is told
        // either way, with the stored peer when no sender was given.
        if (TextUtils.isEmpty(im.gid)) {
            if (isSelfDeleted) {
                DB_ImTable.getInstance().delete(imId, im);
            }
            if (TextUtils.isEmpty(fromNo)) {
                fromNo = im.rMobileNo;
            }
            mUiListener.onReceivedDeleteIM(isSelfDeleted, fromNo, imId);
        } else {
            if (isSelfDeleted) {
                if (TextUtils.isEmpty(title)) {
                    // A plain group message is soft-deleted and reported as recalled. Messages
                    // with a ttl, with ttl media or still queued are soft-deleted the other way
                    // and reported as deleted, without a recall notice.
                    if (TextUtils.isEmpty(im.ttl) && (!containsTtlMedia)
                            && (im.status != MOCA_DIRECTION_STATUS.Queued)) {
                        DB_ImTable.getInstance().setDeleted(imId, true);
                    } else {
                        DB_ImTable.getInstance().setDeleted(imId, false);
                        mUiListener.onReceivedGroupDeleteIM(isSelfDeleted, im.gid, imId);
                        return;
                    }
                } else {
                    // With a title the message is deleted outright and reported as approved by
                    // that reviewer.
                    DB_ImTable.getInstance().delete(imId, im);
                    mUiListener.onReceivedReviewIM(MocaSettings.ReviewStatus.Approved, im.gid, im.rMobileNo, im.imId, title);
                }
            }

            if (TextUtils.isEmpty(title)) {
                mUiListener.onReceivedRecallIM(im.gid, im.rMobileNo, imId, isSelfDeleted ? "true" : "false");
            }
        }
    }

    /**
     * Marks a recalled message deleted and reports it; when includeTTLIm is false, the recall is
     * only reported, with an empty group.
     */
    private void recallIm(String fromNo, String imId, boolean includeTTLIm) {
        if (TextUtils.isEmpty(imId)) {
            return;
        }

        if (includeTTLIm) {
            DB_Common.ImValue im = DB_ImTable.getInstance().getById(imId);
            // Messages already marked for delete are left alone.
            if ((im != null) && (!im.mark4Delete)) {
                if (im.isSessionTypeMedia()) {
                    DB_Common.MediaValue media = DB_MediaTable.getInstance().getByFileId(imId);
                    if (media != null) {
                        if ((!media.isUpload) || media.fileName.contains(imId)) {
                            MocaFileUtil.deleteFile(media.filePath);
                        }
                        DB_MediaTable.getInstance().delete(imId);
                    }
                }

                DB_ImTable.getInstance().setDeleted(imId, true);
                mUiListener.onReceivedRecallIM(im.gid, im.rMobileNo, imId, "true");
            }
        } else {
            mUiListener.onReceivedRecallIM("", fromNo, imId, "false");
        }
    }

    /**
     * Stores one synced message and builds a media row for file and document-share messages.
     */
    private void insertMsgWithMedia(MocaCommon.MOCA_CALLBACK_TYPE type, boolean showNotification, MOCA_IM moca_im, String name, boolean bToShowPush) {
        try {
            if (mPendingAutoDeleteIms.contains(moca_im.imId)) return;

            // Messages marked for delete, recalled or empty are skipped unless they carry a file.
            if ((moca_im.mark4Delete || moca_im.recalled()
                    || TextUtils.isEmpty(moca_im.message))
                    && (moca_im.fileInfo == null))
                return;

            DB_Common.ImValue im = new DB_Common.ImValue(moca_im);
            if (((im.type != MOCA_IM_TYPE.File) && (im.type != MOCA_IM_TYPE.DocShare))) {
                moca_im.isCompressed = true;
                DB_Common.checkAndDecompress(TAG + "=>" + type, true, im);

            } else {
                if (moca_im.fileInfo == null) return;

                MocaFileInfo temp = new MocaFileInfo("temp", moca_im.fileInfo.name);
                if (moca_im.type == MOCA_IM_TYPE.DocShare) {
                    temp.setDocShare(MocaFileUtil.getFileExt(moca_im.fileInfo.name));
                }

                temp.setMime();
                im.message = MocaUtil.base64Encode(moca_im.fileInfo.name, true);
                if (moca_im.type == MOCA_IM_TYPE.DocShare) {
                    im.type = MOCA_IM_TYPE.DocShare;
                } else {
                    im.type = temp.getMimeType();
                }

                DB_Common.MediaValue media = new DB_Common.MediaValue();
                media.fileId = moca_im.imId;
                media.rMobileNo = moca_im.mobileno;
                media.displayName = moca_im.mobileno;
                media.gid = moca_im.gid;
                media.url = MocaUtil.base64Decode(moca_im.message);
                media.fileName = moca_im.fileInfo.name;
                media.fileSize = -1;
                media.fileType = temp.getMediaType();
                media.fileStatus = MocaCommon.MOCA_FILE_STATUS.Alert;
                media.when = moca_im.time;
                media.ttl = moca_im.ttl;
                media.slideCount = -1;
                media.isUpload = false;
                // The expected local path is the type's directory plus the file id and extension,
                // so id "m1" named "a.pdf" maps to that directory plus "m1.pdf". An existing file
                // marks the row Complete with its size.
                media.filePath = MocaUtil.getFilePath(im.type) + media.fileId + "." + MocaFileUtil.getFileExt(moca_im.fileInfo.name);
                if (MocaFileUtil.isValidFile(media.filePath)) {
                    media.fileSize = (new File(media.filePath)).length();
                    media.fileStatus = MocaCommon.MOCA_FILE_STATUS.Complete;
                }

                if (TextUtils.isEmpty(media.ttl) && (im.type == MOCA_IM_TYPE.DocShare)) {
                    // A document share without a ttl gets one from its age: older than 6 hours
                    // gives 10 minutes, otherwise 2 hours. A 7-hour-old share gets 600000 ms, so
                    // its expiry is already past.
                    long ttl = System.currentTimeMillis() - moca_im.time > DateUtils.HOUR_IN_MILLIS * 6 ? DateUtils.MINUTE_IN_MILLIS * 10 : DateUtils.HOUR_IN_MILLIS * 2;
                    media.ttl = "" + ttl;
                    media.expireAt = moca_im.time + ttl;
                    im.ttl = "" + ttl;
                    im.expireAt = moca_im.time + ttl;
                }

                DB_MediaTable.getInstance().insert(media);
            }

            DB_ImTable.getInstance().insert(showNotification, im, bToShowPush);
        } catch (Exception e) {
            // a message that cannot be stored is dropped
        }
    }

    /**
     * Decodes and applies presence and status message changes, writes the account row and tells
     * the listener even when nothing changed.
     */
    private void updateSelfProfileInfo(String presence, String statusMsg) {
        presence = MocaUtil.base64Decode(presence);
        statusMsg = MocaUtil.base64Decode(statusMsg);

        ContentValues values = new ContentValues();
        // Presence is compared as text and parsed with the current value as the fallback.
        if (!TextUtils.isEmpty(presence) && MocaUtil.isUpdated(""+MocaImpl.mUserAccount.presence, presence)) {
            MocaImpl.mUserAccount.presence = MOCA_USER_PRESENCE.getPresence(presence, MocaImpl.mUserAccount.presence);
            values.put(DB_AccountTable.Column.Presence.name(), ""+MocaImpl.mUserAccount.presence);
        }

        if (!TextUtils.isEmpty(statusMsg) && MocaUtil.isUpdated(MocaImpl.mUserAccount.statusMsg, statusMsg)) {
            MocaImpl.mUserAccount.statusMsg = statusMsg;
            values.put(DB_AccountTable.Column.StatusMsg.name(), MocaImpl.mUserAccount.statusMsg);
        }

        DB_AccountTable.getInstance().update(values, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);
        mUiListener.onProfileInfoChanged(MocaImpl.mUserAccount.displayName, MocaImpl.mUserAccount.presence, MocaImpl.mUserAccount.statusMsg);
    }

    /**
     * Handles leaving a group. forceUpdate is the server result; without it, the group counts as
     * left only when it is still stored.
     */
    private void existGroupBySelf(String gid, boolean forceUpdate, long when) {
        boolean wasUpdated = forceUpdate;
        if (!wasUpdated) {
            wasUpdated = (DB_GroupTable.getInstance().getByGroupId(gid) != null);
        }
        mUiListener.onExitedFromGroup(wasUpdated, gid, null);

        if (wasUpdated) {
            MOCA_IM im;
            String message = "You have exited from this conversation";
            // The exit message is added only when this account's membership row was removed.
            boolean removed = DB_GroupContactTable.getInstance().delete(gid, MocaImpl.mUserAccount.ccmobile());
            if (removed) {
                im = createAndInsertGroupInfo(null, gid, message, when);
                mUiListener.onReceivedGroupIM(im.gid, im.imId, im);
            }

            DB_GroupTable.getInstance().setDelete(gid);
            // After the soft delete, the last listener argument is true when the group row still
            // exists.
            boolean deleted = (DB_GroupTable.getInstance().getByGroupId(gid) == null);
            mUiListener.onDeletedGroup(true, gid, null, !deleted);
        }
    }

    /**
     * Hard-deletes a group on success: messages, members, the group row and its picture file. The
     * listener hears the result and whether the row remains.
     */
    private void deleteGroupBySelf(String gid, boolean wasUpdated) {
        if (wasUpdated) {
            DB_ImTable.getInstance().deleteByGroupId(gid);
            List<String> members = DB_GroupContactTable.getInstance().getContactNosByGroupId(gid);
            if ((members != null) && (members.size() != 0)) {
                DB_GroupContactTable.getInstance().deleteByGroupId(gid);
            }
            DB_GroupTable.getInstance().delete(gid);
            MocaFileUtil.deleteFile(MocaFileUtil.getFileNameGroup(gid, true));
        }

        boolean deleted = (DB_GroupTable.getInstance().getByGroupId(gid) == null);
        mUiListener.onDeletedGroup(wasUpdated, gid, null, !deleted);
    }

    /**
     * Ends a call by the id each caller passes. The ring timer is cleared, the engine ends the
     * call, and "switchdevice" or "transferred" shows a toast before the UI is told.
     */
    private void doEndCallById(String ccMobile, String message) {
        this.removeIncomingCallTimeout(ccMobile);

        MocaImpl.mBriveRaInterface.CallEnd(ccMobile, "");
        mMocaImpl.prepareOnCallEnd(ccMobile);

        if (message.equals("switchdevice")) {
            MocaImpl.showToast("Switch device completed");
        } else if (message.equals("transferred")) {
            MocaImpl.showToast("Call transferred");
        }

        mUiListener.onReceivedCallEnd(ccMobile, "");
    }

    /**
     * Cancels the single pending terminated-call replay, whichever call it belongs to.
     */
    private void removeDelayTerminatedMsg() {
        if (mDelayTerminatedMsg != null) {
            mHandler.removeCallbacks(mDelayTerminatedMsg);
            mDelayTerminatedMsg = null;
        }
    }

    /**
     * True only for a stored contact flagged blocked; empty numbers, this account and unknown
     * numbers count as not blocked.
     */
    private boolean isBlockedContact(String ccMobile) {
        if (TextUtils.isEmpty(ccMobile) || MocaImpl.isSelf(ccMobile)) return false;

        DB_Common.ContactValue buddy = DB_AddressBook.getInstance().get(ccMobile);
        return ((buddy != null) && buddy.isBlocked);
    }


    /**
     * Drives conference state. Most actions need an existing conference, while a request may
     * create one; the action updates the conference, then the conference's resulting state picks
     * the listener call.
     */
    private void handleConference(final boolean isEvent, String action, final HashMap<String, String> result, MOCA_FCM_INFO fcmInfo)
    {
        String confId = result.get("confid");
        String type, fromMobile;
        boolean isRequestPush = false;
        if (result.containsKey("fcm"))
        {
            isRequestPush = true;
        }

        MocaCallInfo confInfo = MocaSessionController.getCallInfo(confId);
        // Timeouts and rejects for an unknown conference id fall back to the call id when that
        // belongs to a conference.
        if ((confInfo == null) && (action.contains("timeout") || (action.contains("reject"))))
        {
            String callId = result.get("callid");
            MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);
            if ((callInfo != null) && callInfo.isConference())
            {
                confId = callId;
                confInfo = MocaSessionController.getCallInfo(callId);
            }
        }
        if (action.equals("request"))
        {
            // A pushed request older than 45 seconds is dropped; a request for a known conference
            // is handled as a join.
            if ((fcmInfo != null) && (((System.currentTimeMillis() - fcmInfo.when) > INCOMING_CONF_TIMEOUT)))
            {
                return;
            }

            if (confInfo != null)
            {
                action = "joinconf";
            }
            else
            {
                fromMobile = result.get("mobile");
                if (!TextUtils.isEmpty(fromMobile))
                {
                    // Requests from blocked numbers, or ones arriving when no new call may start,
                    // are rejected.
                    if (isBlockedContact(fromMobile))
                    {
                        MocaImpl.mBriveRaInterface.ConferenceReject(confId, fromMobile, "");
                        return;
                    }
                }
                if (!MocaSessionController.canStartNewCall())
                {
                    if (fromMobile == null)
                    {
                        fromMobile = "";
                    }
                    MocaImpl.mBriveRaInterface.ConferenceReject(confId, fromMobile, "");
                    return;
                }

                // The session count is read before creation, so tone routing knows whether this is
                // the first session.
                int numberOfCalls = MocaSessionController.getSessionCount();

                type = result.get("sessiontype");
                boolean video = type != null && type.equalsIgnoreCase("video");
                confInfo = MocaSessionController.createConferenceInfo(confId, null, video ? "video" : "audio");
                // the conference owner is taken from the mobile field of the message
                confInfo.setConfOwner(fromMobile);

                if (isRequestPush)
                {
                    confInfo.isFcm = isRequestPush;
                }
                mMocaImpl.mAudioDeviceControl.audioRouteForTone((numberOfCalls == 0), false, false);
            }
        }
        else
        {
            if (confInfo == null)
            {
                return;
            }
        }

        switch (action)
        {
            // Adding video switches the conference to video and takes the bridge out of preview.
            case "addvideo":
                confInfo.setAddRemoveVideo("addvideo");
                confInfo.setSession("video");
                MocaVideoBridge videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(false);
                }

                confInfo.reqAction = "";
                break;

            case "active":
                confInfo.setCbState(action);

                // A requested add or drop of video is applied when the conference becomes active.
                if (!TextUtils.isEmpty(confInfo.reqAction))
                {
                    if (confInfo.reqAction.equals("addvideo"))
                    {
                        confInfo.setAddRemoveVideo("addvideo");
                        confInfo.setSession("video");

                        videoBridge = MocaVideoBridge.getVideoBridge(confId);
                        if (videoBridge != null)
                        {
                            videoBridge.setPreviewMode(false);
                        }
                        confInfo.reqAction = "";
                    }
                    else if (confInfo.reqAction.equals("dropvideo"))
                    {
                        confInfo.setAddRemoveVideo("dropvideo");
                        confInfo.setSession("audio");
                        confInfo.reqAction = "";
                    }
                }
                break;

            case "dropvideo":
                confInfo.setAddRemoveVideo("dropvideo");
                confInfo.setSession("audio");
                confInfo.reqAction = "";

                // Dropping video stops and resets the bridge.
                videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(true);
                    videoBridge.setVideoListener(null);
                    videoBridge.prepareToStop(true, true);
                    videoBridge.reset();
                }
                break;

            case "request":
                confInfo.setCbState(action);
                break;

            case "preactive":
                confInfo.setCbState(action);

                break;

            case "end":
                confInfo.setCbState(action);
                mMocaImpl.prepareOnCallEnd(confId);
                MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                break;

            case "joinscheduledconf":
            case "joinconf":
                // A failed join ends the conference, reports failure and goes on to the state
                // switch. Otherwise the conference counts as active and returns early: "success"
                // reports joined, while "waiting" and "trying" set flags and report joining.
                String status = MocaUtil.toLowerCase(result.get("status"));
                if (status.equals("failed") || status.equals("failure"))
                {
                    removeIncomingCallTimeout(confId);
                    confInfo.setCbState("end");
                    mMocaImpl.prepareOnCallEnd(confId);
                    MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                    mUiListener.onReceivedCallFailed(confId, "");
                    break;
                }
                confInfo.setCbState("active");

                if (confInfo.isVideo())
                {
                    videoBridge = MocaVideoBridge.getVideoBridge(confId);
                    if (videoBridge != null)
                    {
                        videoBridge.setPreviewMode(false);
                        if (!videoBridge.isCameraStarted())
                        {
                            videoBridge.showVideoView();
                        }
                    }
                }
                confInfo.isTrying = false;
                confInfo.isWaitingInLobby = false;
                if (status.equals("success"))
                {
                    confInfo.joiningAudio = false;
                    mUiListener.onConferenceJoined(confId);
                    return;
                }
                else if (status.equals("waiting"))
                {
                    confInfo.isWaitingInLobby = true;
                }
                else if (status.equals("trying"))
                {
                    confInfo.isTrying = true;
                }

                mUiListener.onConferenceJoining(confId, status);
                return;
            case "partytimeout":
            case "reject":
            case "unmute":
            case "mute":
                fromMobile = result.get("mobile");
                String actionStr = result.get("action");
                type = MocaUtil.toLowerCase(result.get("sessiontype"));
                // A reject without an action is reported as "reject".
                if (TextUtils.isEmpty(actionStr) && action.equals("reject"))
                {
                    actionStr = "reject";
                }

                // Changes from other participants are reported with a normalised number and
                // handling stops; own changes fall through.
                if (!MocaImpl.isSelf(fromMobile) && (fromMobile != null) && (actionStr != null))
                {
                    fromMobile = MocaUtil.getCCodePhone(fromMobile, MocaImpl.mUserAccount.ccode);

                    mUiListener.onConferenceParticipantStatus(confId, type, actionStr, fromMobile);
                    return;
                }
                break;

            case "create":
                // For an incoming conference, "create" sets active or failed depending on isEvent.
                if (confInfo.isIncoming())
                {
                    action = isEvent ? "active" : "failed";
                    confInfo.setCbState(action);
                }
                break;
            case "timeout":
                confInfo.setCbState(action);
                mMocaImpl.prepareOnCallEnd(confId);
                MocaImpl.mBriveRaInterface.ConferenceEnd(confId, false, true);
                break;
        }

        // The listener call follows the conference's resulting state.
        switch (confInfo.getState())
        {
            case Request:
                // An incoming request arms the 45-second ring timer, or a 1 ms timer for a missed
                // push.
                setIncomingCallTimeout(confInfo.getId(), true, fcmInfo);
                if (confInfo.isFcm)
                {
                    mUiListener.onReceivedPushConferenceRequest(confId, confInfo.getContactNo(), confInfo.isVideo());
                }
                else
                {
                    mUiListener.onReceivedConferenceRequest(confInfo.getId(), confInfo.isVideo() ? "video" : "audio", confInfo.getContactNo());
                }
                break;

            case Timeout:
            case End:
                // A timeout on an active conference is ignored.
                if (confInfo.getState() == MocaCallState.Timeout)
                {
                    if (confInfo.isActive())
                    {
                        return;
                    }
                }
                removeIncomingCallTimeout(confId);
                mUiListener.onReceivedConferenceEnded(confId);
                break;
            case PreActive:
                mUiListener.onReceivedPreCallConnected(confId, confInfo.isVideo());
                break;
            case Active:

                // The pending video change picks the listener call; with none, the conference is
                // reported connected.
                String reqAction = confInfo.getAddRemoveVideo();
                if (reqAction == null)
                {
                    reqAction = "";
                }
                switch (reqAction)
                {
                    case "addvideo":
                        mUiListener.onReceivedAddVideo(confId);
                        break;
                    case "dropvideo":
                        mUiListener.onReceivedDropVideo(confId);
                        break;
                    case "videoadded":
                        mUiListener.onReceivedCallVideoAdded(confId);
                        break;
                    case "videodropped":
                        mUiListener.onReceivedCallVideoDropped(confId);
                        break;

                    default:
                        removeIncomingCallTimeout(confId);
                        confInfo.joiningAudio = false;
                        mUiListener.onReceivedCallConnected(confId, confInfo.isVideo());
                        break;
                }
                break;

        }

        // For events on a video conference that became active, the video view is shown unless the
        // camera has already started.
        if ((isEvent) && confInfo.isVideo())
        {
            if (action.equals("active"))
            {
                MocaVideoBridge videoBridge = MocaVideoBridge.getVideoBridge(confId);
                if (videoBridge != null)
                {
                    videoBridge.setPreviewMode(false);
                    if (!videoBridge.isCameraStarted())
                    {
                        videoBridge.showVideoView();
                    }
                }
            }
        }
    }

    /**
     * Arms the connecting timer unless a timer of any kind is already pending for the id; an
     * existing one is kept and not restarted.
     */
    protected void setConnectingCallTimeout(String confId, boolean isInConf)
    {
        Timeout timeout = mTimeOut.get(confId);

        if (timeout == null)
        {
            timeout = new Timeout(confId, isInConf);
            mTimeOut.put(confId, timeout);
            mHandler.postDelayed(timeout, CONNECTING_TIMEOUT);
        }
    }

    /**
     * Arms the ring timer unless one is pending: 45 seconds for conferences, 20 for calls, and 1
     * ms when the push says the call was missed, so the missed call is handled at once.
     */
    private void setIncomingCallTimeout(String callId, boolean isInConf, MOCA_FCM_INFO fcmInfo)
    {
        Timeout timeout = mTimeOut.get(callId);

        if (timeout == null)
        {
            timeout = new Timeout(callId, isInConf);
            mTimeOut.put(callId, timeout);
            if ((fcmInfo != null) && (fcmInfo.userActionStatus != null) && (fcmInfo.userActionStatus.equals("missed")))
            {
                mHandler.postDelayed(timeout, 1L);// timeout callback
            }
            else
            {
                mHandler.postDelayed(timeout, isInConf ? INCOMING_CONF_TIMEOUT : INCOMING_CALL_TIMEOUT);// timeout callback
            }
        }
    }

    /**
     * Removes and cancels any pending timer for the id, whether ring or connecting.
     */
    protected void removeIncomingCallTimeout(String callId)
    {
        Timeout timeout = mTimeOut.remove(callId);
        if (timeout != null)
        {
            mHandler.removeCallbacks(timeout);
        }
    }

    /**
     * Adds or updates group members from a server list. isArray true gives moderators, false gives
     * participants, and the number in mobile is skipped.
     */
    private void updateGroupPartyInfo(String gid, final String mobile, List<String> rMobileNos, final boolean isArray, long timestamp)
    {
        if (rMobileNos.size() == 0)
        {
            return;
        }

        List<String> rMobileDbNos = DB_GroupContactTable.getInstance().getContactNosByGroupId(gid);

        for (String rMobileNo : rMobileNos)
        {
            if (!rMobileNo.equals(mobile))
            {
                int role = isArray ? MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal() : MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal();
                if ((rMobileDbNos != null) && rMobileDbNos.contains(rMobileNo))
                {
                    DB_Common.GroupContactValue grpToClnValue = DB_GroupContactTable.getInstance().getContact(gid, rMobileNo);
                    // An existing member whose role differs is updated; postRoleChangedMsg gets
                    // false and so adds no message.
                    if ((grpToClnValue != null) && (grpToClnValue.role != role))
                    {
                        ContentValues values = new ContentValues();
                        values.put(DB_GroupContactTable.Column.Role.name(), role);
                        DB_GroupContactTable.getInstance().update(values, gid, rMobileNo);
                        postRoleChangedMsg(false, gid, rMobileNo, role, timestamp);
                    }
                    continue;
                }


                DB_Common.GroupContactValue value = new DB_Common.GroupContactValue();
                value.gid = gid;
                value.rMobileNo = rMobileNo;
                value.role = role;

                DB_GroupContactTable.getInstance().insert(value);
                // New members are inserted with an "Added" message except on first login, and
                // added to the local list so a duplicate entry is not inserted twice.
                if (!MocaImpl.mUserAccount.isFirstLogin())
                {
                    String displayName = DB_AddressBook.getInstance().getDisplayName(rMobileNo);
                    createAndInsertGroupInfo(null, gid, "Added <b>" + displayName + "</b>", -1L);
                }

                if (rMobileDbNos == null)
                {
                    rMobileDbNos = new ArrayList<>();
                }
                rMobileDbNos.add(rMobileNo);
            }
        }
    }

    /**
     * Marks REST unvalidated and the transport failed, reports disconnection when not connected,
     * and reports the reason prefixed with "failure : ".
     */
    private void setTransportFailure(String reason)
    {
        MocaImpl.mUserAccount.isRestValidated = false;

        MocaImpl.mMocaEngine.isTransportFailed = true;
        // Update UI for useraccount validation failed
        if (!MocaImpl.mMocaEngine.isConnected)
        {
            mUiListener.onSDKConnected(false, null);
        }

        mUiListener.onNetworkStatus(false, reason);
        final String error = "connection";
        mUiListener.onErrorOccurred(error, -1, "failure : " + reason);
    }

    /**
     * Runs once per login: resetOnNwReset is set on login and cleared here, so the address book
     * presence is set offline only on the first network loss after a login.
     */
    private void setNetworkFailure()
    {
        if (!MocaImpl.mUserAccount.resetOnNwReset)
        {
            return;
        }
        MocaImpl.mUserAccount.resetOnNwReset = false;
        MocaImpl.mUserAccount.isRestValidated = false;
        DB_AddressBook.getInstance().setOfflinePresence();
    }

    /**
     * Handles a media reply: own-device picture uploads, group and custom pictures, incoming file
     * offers, and acknowledgements of this device's uploads.
     */
    private void handleMedia(final HashMap<String, String> result, final boolean isGroup, final long receivedTime)
    {
        String gid = "";
        if (isGroup)
        {
            gid = result.get("groupid");
            if (TextUtils.isEmpty(gid))
            {
                return;
            }
        }

        String fromMobile = result.get("frommobile");
        String toMobile = result.get("tomobile");
        boolean isFromSelf = MocaImpl.isSelf(fromMobile);
        // A file sent from this account to itself is a picture upload; if another device made it,
        // the local picture file is deleted.
        if (isFromSelf && MocaImpl.isSelf(toMobile))
        {
            //file upload by own account
            String udid = result.get("udid");
            String filePath = MocaFileUtil.getFileNameSelf(true);
            if (!TextUtils.isEmpty(udid))
            {
                if (!MocaImpl.mUserAccount.udid.equals(udid))
                {
                    // file upload from other device
                    MocaFileUtil.deleteFile(filePath);
                }
            }
            return;
        }

        String fileId = result.get("fileid");
        String type = result.get("type");
        String url = result.get("url");
        boolean isPresentationShare = result.containsKey("presentationshare");

        MocaFileInfo fileInfo = MocaSessionController.getFtInfo(fileId, false);

        // URLs move to the REST base as in handleCustomPicture, and the map is updated with the
        // new URL.
        if (MocaImpl.mUserAccount.isRestValidated && (url != null) && !url.contains(MocaImpl.mUserAccount.baseRestUrl))
        {
            url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest/", MocaImpl.mUserAccount.baseRestUrl);
            url = url.replace(MocaImpl.mUserAccount.baseUrl + "rest2/", MocaImpl.mUserAccount.baseRestUrl);
            Dlog.logE(TAG, "handleMedia fid:" + fileId + ", updated url:" + url);
            result.put("url", url);
        }
        String imageUrl;
        // Picture uploads store and send the URL with the file id and "&custompic=true" appended,
        // so URL "X" and id "f1" give "Xf1&custompic=true".
        if (result.containsKey("grouppicture"))
        {
            imageUrl = url + fileId + "&custompic=true";
            DB_GroupTable.getInstance().updateCustomPic(gid, imageUrl);
            MocaRequestBuilder.postSetGroupPic(gid, imageUrl);
            return;
        }
        else if ((fileInfo != null) && (fileInfo.isCustomPic))
        {
            if ((type != null) && type.equals("download"))
            {
                imageUrl = url + fileId + "&custompic=true";
                MocaRequestBuilder.postSetCustomPic(imageUrl);
            }
            else if (MocaImpl.isSelf(toMobile))
            {
                imageUrl = url + fileId + "&custompic=true";
                MocaRequestBuilder.postSetCustomPic(imageUrl);
            }
            return;
        }

        // One-to-one files from blocked contacts are deleted on the server.
        if (!isFromSelf && TextUtils.isEmpty(gid))
        {
            if (isBlockedContact(fromMobile))
            {
                //delete the file
                MocaRequestBuilder.postDeleteImByImId(fileId, fromMobile, "", false);
                return;
            }
        }

        int slideCount = MocaUtil.parseInt(result.get("slidecount"), -1);
        DB_Common.MediaValue mediaValue = DB_MediaTable.getInstance().getByFileId(fileId);

        // A "download" type is a file offered to this device; an empty or "upload" type
        // acknowledges an upload; other types do nothing.
        if (!TextUtils.isEmpty(type) && !"upload".equals(type))
        {
            if ((type != null) && type.equals("download"))
            {
                // An offer for a file already stored is ignored.
                if (mediaValue != null)
                {
                    return;
                }

                String fileExt = null;
                String displayName = MocaUtil.base64Decode(result.get("filedisplayname"));

                String fileName = displayName;
                // Document shares in unsupported formats are ignored.
                if (isPresentationShare)
                {
                    fileExt = MocaFileUtil.getFileExt(fileName);
                    if (!MocaFileUtil.isSupportDocShareFormat(fileExt))
                    {
                        return;
                    }
                }

                String rDisplayName = result.get("fromdisplayname");
                String fileSize = result.get("filesize");
                String ttl = result.get("ttl");
                String msg = result.get("msg");
                long lastTime = System.currentTimeMillis();
                long time = MocaUtil.convertGmtToLocal(result.get("timestamp"), lastTime);

                rDisplayName = MocaUtil.base64Decode(rDisplayName);
                MocaFileInfo file = new MocaFileInfo("temp", fileName);
                if (isPresentationShare)
                {
                    file.setDocShare(fileExt);
                }
                file.setMime();
                file.setFileSize(MocaUtil.parseLong(fileSize, -1L));
                file.setTime(time);
                file.setTtl(ttl);
                long ttlTime = MocaUtil.parseLong(ttl, -1L);

                // Insert im to db
                DB_Common.ImValue imValue = new DB_Common.ImValue();
                imValue.imId = fileId;
                if (TextUtils.isEmpty(gid))
                {
                    if (isFromSelf)
                    {
                        imValue.rMobileNo = toMobile;
                    }
                    else
                    {
                        imValue.rMobileNo = fromMobile;
                    }
                }
                else
                {
                    imValue.rMobileNo = fromMobile;
                }

                // With captions enabled and text present, the caption becomes the message;
                // otherwise the file name does.
                if (mMocaImpl.mIsFtWithMsg && !TextUtils.isEmpty(msg))
                {
                    msg = MocaUtil.convertChatMsg(false, msg);
                    msg = MocaUtil.base64Encode(msg);
                    imValue.message = msg;
                }
                else
                {
                    imValue.message = MocaUtil.base64Encode(fileName);
                }

                imValue.type = file.getMimeType();
                imValue.gid = gid;
                imValue.time = time;
                imValue.status = isFromSelf ? MOCA_DIRECTION_STATUS.Sent : MOCA_DIRECTION_STATUS.Received;
                if (!isFromSelf)
                {
                    imValue.localStatus = MOCA_DIRECTION_STATUS.Received;
                }
                imValue.isReceived = !isFromSelf;
                imValue.ttl = ttl;

                // A positive ttl sets the expiry from the file's time.
                if (ttlTime > 0)
                {
                    imValue.expireAt = (imValue.time + ttlTime);
                }

                DB_ImTable.getInstance().insert(false, imValue, true);

                //Insert into media table
                DB_Common.MediaValue value = new DB_Common.MediaValue();
                value.fileId = fileId;
                value.rMobileNo = imValue.rMobileNo;
                value.displayName = rDisplayName;
                value.gid = gid;
                value.url = url;
                value.fileName = fileName;
                value.fileSize = file.getFileSize();
                value.fileType = file.getMediaType();
                value.fileStatus = isFromSelf ? MocaCommon.MOCA_FILE_STATUS.Sent : MocaCommon.MOCA_FILE_STATUS.Alert;
                value.when = imValue.time;
                value.ttl = imValue.ttl;
                value.expireAt = imValue.expireAt;
                value.slideCount = slideCount;
                value.isUpload = isFromSelf;
                DB_MediaTable.getInstance().insert(value);

                MOCA_IM moca_im = new MOCA_IM(imValue, true);
                MOCA_FILE_INFO file_info = new MOCA_FILE_INFO(false, value.fileId);
                file_info.name = fileName;
                file_info.size = file.getFileSize();
                if (isPresentationShare)
                {
                    file_info.slideCount = value.slideCount;
                }
                moca_im.fileInfo = file_info;

                moca_im.isFcm = result.containsKey("fcm");
                if (isGroup)
                {
                    mUiListener.onFileRequestGroup(gid, moca_im);
                }
                else
                {
                    mUiListener.onFileRequest(fromMobile, moca_im);
                }
            }
        }
        else
        {
            // Acknowledgements mark the media and message rows Sent and update the time when it
            // parses.
            long time = MocaUtil.convertGmtToLocal(result.get("timestamp"), receivedTime);
            if (mediaValue != null)
            {
                ContentValues values = new ContentValues();
                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Sent.ordinal());

                if (isPresentationShare)
                {
                    // A document share stores its returned URL, and an unknown slide count is
                    // filled in.
                    if ((mediaValue.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare) && !TextUtils.isEmpty(url))
                    {
                        values.put(DB_MediaTable.Column.Url.name(), url);
                    }
                }

                if ((mediaValue.slideCount <= 0) && (slideCount != -1))
                {
                    values.put(DB_MediaTable.Column.SlideCount.name(), slideCount);
                }

                if (time != -1)
                {
                    values.put(DB_MediaTable.Column.Time.name(), time);
                }

                DB_MediaTable.getInstance().update(values, fileId);
            }

            DB_Common.ImValue value = DB_ImTable.getInstance().getById(fileId);
            if (value != null)
            {
                ContentValues values = new ContentValues();
                values.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Sent.ordinal());
                if (time != -1)
                {
                    values.put(DB_ImTable.Column.Time.name(), time);
                }

                DB_ImTable.getInstance().update(values, fileId);

                if (isGroup)
                {
                    mUiListener.onSentGroupIM(gid, fileId, "success");
                }
                else
                {
                    if (TextUtils.isEmpty(toMobile))
                    {
                        toMobile = value.rMobileNo;
                    }
                    mUiListener.onSentIM(toMobile, fileId, "success");
                }
            }
            // Acknowledged document shares are then downloaded through mMocaImpl.downloadFile.
            if (isPresentationShare)
            {
                if ((mediaValue != null) && (mediaValue.fileType == MocaCommon.MOCA_FILE_TYPE.DocShare))
                {
                    mMocaImpl.downloadFile(fileId);
                }
            }
        }
    }

    /**
     * Schedules removal of a message or media item when its ttl passes. A non-empty filename
     * selects the media row, otherwise the message row.
     */
    protected void setAutoDelete(final String imId, final String filename)
    {
        long ttl;
        if (!TextUtils.isEmpty(filename))
        {
            DB_Common.MediaValue value = DB_MediaTable.getInstance().getByFileId(imId);
            if (value != null)
            {
                ttl = MocaUtil.parseLong(value.ttl, -1L);
                if (ttl > 0)
                {
                    // The expiry is set and saved only on the first call. The timer itself fires
                    // ttl plus one second after this call, so a ttl of 60000 runs 61 seconds
                    // later.
                    if (value.expireAt < 1)
                    {
                        value.expireAt = System.currentTimeMillis() + ttl;
                        ContentValues values = new ContentValues();
                        values.put(DB_MediaTable.Column.ExpireAt.name(), value.expireAt);
                        DB_MediaTable.getInstance().update(values, imId);
                    }

                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doAutoDelete(true, imId, filename);
                        }
                    }, ttl + 1000L);
                }
            }
        }
        else
        {
            DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
            if (value != null)
            {
                ttl = MocaUtil.parseLong(value.ttl, -1L);
                if (ttl > 0)
                {
                    if (value.expireAt < 1)
                    {
                        value.expireAt = System.currentTimeMillis() + ttl;
                        ContentValues values = new ContentValues();
                        values.put(DB_ImTable.Column.ExpireAt.name(), value.expireAt);
                        DB_ImTable.getInstance().update(values, imId);
                    }

                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doAutoDelete(true, imId, null);
                        }
                    }, ttl + 1000L);
                }
            }
        }
    }


	/**
	 * Removes an expired message or media item. isMine is not consulted; the direction comes from
	 * the message row, or from the media row's upload flag.
	 */
	protected void doAutoDelete(boolean isMine, String imId, String filePath)
	{
		try
		{
			DB_Common.ImValue   im    = DB_ImTable.getInstance().getById(imId);
			DB_Common.MediaValue media= DB_MediaTable.getInstance().getByFileId(imId);
			if (im == null && media == null) return;
			boolean receiver   = (im != null)? im.isReceived : (media.isUpload?false:true);
			String  rMobileNo  = (im != null)? im.rMobileNo  : media.rMobileNo;
			String  gid        = (im != null)? im.gid        : media.gid;

			// file delete
			if (receiver && !TextUtils.isEmpty(filePath) && filePath.contains(imId))
			{
				// Only received files whose path contains the id are deleted from storage.
				MocaFileUtil.deleteFile(filePath);
			}

			// already deleted.
			if ((im != null && im.isDeleted) ||
				(media != null && media.isDeleted))
			{
				return;
			}

			// Status media is deleted outright. Other items are deleted on the server when the
			// engine is connected and registered, then soft-deleted locally and reported.
			if (media!= null && media.fileType == MocaCommon.MOCA_FILE_TYPE.MyStatus)
			{
				if (!TextUtils.isEmpty(filePath))
				{
					DB_MediaTable.getInstance().delete(imId);
				}
				DB_ImTable.getInstance().delete(imId, im);
			}
			// DB tuning
			else
			{
				if (MocaImpl.mMocaEngine.isConnected && MocaImpl.mMocaEngine.isRegistered)
				{
					// message service server delete
					MocaRequestBuilder.postDeleteImByImId(imId, rMobileNo, gid, !receiver);
				}
                // file tuning
                if (!TextUtils.isEmpty(filePath))
                {
                    DB_MediaTable.getInstance().setDeleted(imId);
                }
				DB_ImTable.getInstance().setDeleted(imId, false); // DB set deleted

				if (!TextUtils.isEmpty(gid))
				{
					mUiListener.onReceivedGroupDeleteIM(true, gid, imId);
				}
				else
				{
					mUiListener.onReceivedDeleteIM(true, rMobileNo, imId);
				}
			}
		}
		catch (Exception e){}
	}


	// FT handler 초기화
	protected void startFtHandler()
	{
		// Callers start the handler before each add; this object is registered as its listener.
		MocaFtHandler.start();
		MocaFtHandler.setListener(this);
	}


	/**
	 * Stores a read info line shown in a group chat and returns it for the listener. The first
	 * argument becomes the message id and the second the group, in setReceived's order. An empty
	 * id is built from the group and time, so group "g1" at 1700000000000 gives
	 * "gidg1_1700000000000", and a send date of 0 or less means now.
	 */
	private MOCA_IM createAndInsertGroupInfo(String gid, String rMobileNo, String content, long sendDate)
	{
        sendDate = (sendDate <= 0)? System.currentTimeMillis() : sendDate;
		gid      = TextUtils.isEmpty(gid)? "gid"+rMobileNo+"_"+sendDate : gid;
		String cMobileNo = MocaImpl.mUserAccount.ccmobile();
		content          = MocaUtil.base64Encode(content);

		DB_Common.ImValue im = new DB_Common.ImValue();
		im.setReceived(gid, rMobileNo, cMobileNo, content, sendDate, "");
		im.type        = MOCA_IM_TYPE.UiInfo;
		im.status      = MOCA_DIRECTION_STATUS.Read;
        im.localStatus = MOCA_DIRECTION_STATUS.Read;

		DB_ImTable.getInstance().insert(false, im, true); // display group info message
		return new MOCA_IM(im, true);
	}


	/**
	 * Escapes text for the bold HTML in info messages; null passes through unchanged.
	 */
	private static String htmlText(String text)
	{
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Handles server notifications. One branch runs, chosen by the first matching marker key in
	 * map_type; unrollValues is parsed from the XML when not supplied.
	 */
	private void handleNotify(MocaCommon.MOCA_CALLBACK_TYPE type, String xml, HashMap<String, String> map_type, HashMap<String, String> unrollValues, MOCA_FCM_INFO fi)
	{
		if(map_type.containsKey("fcm"))
		{
			// The push marker is removed before parsing again.
			xml = xml.replace("<fcm/>", "");
		}
		if(unrollValues == null) unrollValues = MocaUnrollXml.parse(type, true, xml);

		// The delivery time is the push time when present, otherwise now.
		final long cbDeliveryAt = fi != null ? fi.when : System.currentTimeMillis();
		final boolean cbReceivedViaPush = map_type.containsKey("fcm") || fi != null;

		if(map_type.get("unknownaccess") != null)
		{
			String mobile = unrollValues.get("frommobile");
			String type_ = MocaUtil.toLowerCase(unrollValues.get("type"));
			if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(type_))
				return;

			String key;
			// The id key depends on the type, so "call" reads "callid" and the listener gets the
			// call's id; other types give "".
			switch (type_) {
				case "im": key = "imid"; break;
				case "call": key = "callid"; break;
				case "media": key = "fileid"; break;
				default: key = "";
			}

			mUiListener.onReceivedPrivacyNotify(mobile, type_, key.isEmpty() ? "" : unrollValues.get(key));
		}
		else if(map_type.get("selfdevicelist") != null)
		{
			String mobileNo = unrollValues.get("mobile");
			List<Map<String, String>> list = MocaUnrollXml.getItems("<devices>"+ MocaXmlUtils.getValue(xml, "devices")+"</devices>", "name", "udid");
			if(list == null || list.size() == 0) return;

			// Devices keep their last-seen time by udid across the rebuild.
			HashMap<String, Long> directionsMap = new HashMap<>();
			for(MOCA_DEVICE_INFO dirInfo : mMocaImpl.mUserAccount.activeDevices)
				directionsMap.put(dirInfo.udid, dirInfo.when);

			mMocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(unrollValues.get("registereddevices"), mMocaImpl.mUserAccount.regDeviceCount);

			mMocaImpl.mUserAccount.activeDevices.clear();
			// With more than one device, the multi-login subscription is checked.
			if(list.size() > 1)
				mMocaImpl.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);

			List<MOCA_DEVICE_INFO> activeDevices = new ArrayList<>();
			for(Map<String, String> data : list)
			{
				String deviceName = MocaUtil.base64Decode(data.get("name"));
				String udid = data.get("udid");
				// Each device gets an MD5 hash of its udid and is flagged as this device when the
				// udid matches.
				String udidHash = MocaUtil.md5(udid);
				MOCA_DEVICE_INFO info = new MOCA_DEVICE_INFO(udidHash,udid, deviceName);
				if (udid != null) info.isSelf = udid.equals(mMocaImpl.mUserAccount.udid);
				if(directionsMap.containsKey(udid))	info.when = directionsMap.get(udid);
				activeDevices.add(info);
			}

			mMocaImpl.mUserAccount.activeDevices.addAll(activeDevices);
			mUiListener.onActiveDevices(mobileNo, activeDevices, mMocaImpl.mUserAccount.regDeviceCount);
		}
		else if(map_type.get("ctnumberchanged") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String newMobileNo = unrollValues.get("contactnewmobile");
			DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(mobileNo);
			// The old number is treated as unregistered before the change is reported.
			updateUnregister(contactValue, cbDeliveryAt);
			mUiListener.onContactNumberChanged(mobileNo, newMobileNo);
		}
		else if(map_type.get("ctinfo") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String presence = unrollValues.get("presence");
			String statusMsg = unrollValues.get("statusmsg");
			// Info about this account updates the profile instead.
			if(MocaImpl.isSelf(mobileNo))
			{
				updateSelfProfileInfo(presence, statusMsg);
				return;
			}

			MOCA_CONTACT mocaContact = mMocaImpl.getMocaContact(false, mobileNo);
			if(mocaContact != null)
			{
				String loginTime = unrollValues.get("lastseen");

				presence = MocaUtil.base64Decode(presence);
				statusMsg = MocaUtil.base64Decode(statusMsg);

				// A contact blocked in either direction is shown offline: if it is already offline
				// nothing happens, otherwise its picture file is deleted.
				boolean isBlocked = mocaContact.isBlocked || mocaContact.iAmBlocked;
				if(isBlocked)
				{
					if(mocaContact.presence.equals("Offline")) return;
					MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mobileNo, true));
				}

				String newPresence = !isBlocked ? presence : "Offline";

				// No change in presence, status or last seen stops handling.
				if(!mocaContact.setNotifyInfo(newPresence, statusMsg, loginTime)) return;

				ContentValues args = new ContentValues();
				args.put(DB_AddressBook.Column.Presence.name(), mocaContact.presence);
				// When the contact blocked this account its status message is cleared; an
				// unblocked contact gets status and last seen stored. The listener is told only
				// for unblocked contacts.
				if(mocaContact.iAmBlocked)
				{
					mocaContact.statusMsg = "";
					args.put(DB_AddressBook.Column.StatusMsg.name(), mocaContact.statusMsg);
				}
				else if(!isBlocked)
				{
					args.put(DB_AddressBook.Column.StatusMsg.name(), mocaContact.statusMsg);
					args.put(DB_AddressBook.Column.Lastseen.name(), mocaContact.lastSeenAt);
				}

				DB_AddressBook.getInstance().update(args, mobileNo);

				if(!isBlocked) mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);
			}
		}
		else if(map_type.get("ctstatus") != null)
		{
			// Only block and unblock notices are handled.
			if(!(unrollValues.containsKey("iamblocked") || unrollValues.containsKey("unblocked"))) return;

			String fromMobile = unrollValues.get("frommobile");
			String mobile = unrollValues.get("mobile");
			// A notice from this account means this account blocked the number in "mobile";
			// otherwise the sender blocked or unblocked this account.
			boolean self = MocaImpl.isSelf(fromMobile);
			String mobileNo = self ? mobile : fromMobile;

			MOCA_CONTACT mocaContact = mMocaImpl.getMocaContact(false, mobileNo);
			if(mocaContact == null) return;

			final boolean blocked = unrollValues.containsKey("iamblocked");
			ContentValues args = new ContentValues();
			if(blocked)
			{
				mocaContact.presence = "Offline";
				mocaContact.statusMsg = "";
				args.put(DB_AddressBook.Column.Presence.name(), "Offline");
			}

			if(self)
			{
				args.put(DB_AddressBook.Column.Blocked.name(), blocked);
				DB_AddressBook.getInstance().update(args, mobile);

				mMocaImpl.getMocaContact(true, null);
				if(blocked)
				{
					mUiListener.onContactBlocked(true, mocaContact.mobileNo, false);
					mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);
				}
				else
				{
					mUiListener.onContactUnblocked(true, mocaContact.mobileNo, false);
					MocaRequestBuilder.postGetContactPresence(mobile);
				}
			}
			else
			{
				args.put(DB_AddressBook.Column.IAB.name(), blocked);
				if(blocked) args.put(DB_AddressBook.Column.DownloadPath.name(), "");

				DB_AddressBook.getInstance().update(args, fromMobile);

				mMocaImpl.getMocaContact(true, null);
				if(blocked)
				{
					mUiListener.onContactBlocked(true, mocaContact.mobileNo, true);
					mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);

					MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mocaContact.mobileNo, true));
					mUiListener.onReceivedContactPicture(mocaContact.mobileNo, null);
				}
				else
				{
					mUiListener.onContactUnblocked(true, mocaContact.mobileNo, true);
					MocaRequestBuilder.postGetContactPresence(fromMobile);
					MocaRequestBuilder.postGetCustomPic(fromMobile, false);
				}
			}
		}
		else if(map_type.get("locationinfo") != null)
		{
			String latitude = unrollValues.get("latitude");
			String longitude = unrollValues.get("longitude");
			// Invalid coordinates are ignored; locations are reported for this account or for
			// contacts not blocked in either direction.
			if(!MocaUtil.isValidLocation(latitude, longitude)) return;

			String mobileNo = unrollValues.get("contactmobile");
			boolean self = MocaImpl.isSelf(mobileNo);
			MOCA_CONTACT mocaContact = !self ? mMocaImpl.getMocaContact(false, mobileNo) : null;

			if(self || mocaContact != null)
			{
				String udid = unrollValues.get("udid");

				if(self || !(mocaContact.isBlocked || mocaContact.iAmBlocked))
				{
					MocaSettings.MOCA_LOCATION ml = new MocaSettings.MOCA_LOCATION();
					ml.mobile = mobileNo;
					ml.latitude = latitude;
					ml.longitude = longitude;
					ml.normalize(null, udid);

					mUiListener.onLocation(ml);
				}
			}
		}
		else if(map_type.get("activecallinfo") != null)
		{
			String value = MocaXmlUtils.getValue(xml, "count");
			mUiListener.onNotify("activecallinfo", "", "count", "" + value);
		}
		else if(map_type.get("mystatus") != null)
		{
			handleMyStatus(true, xml);
		}
		else if(map_type.get("imedit") != null)
		{
			String imId = unrollValues.get("imid");
			if (TextUtils.isEmpty(imId)) return;

			DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
			if (value != null)
			{
				String message = unrollValues.get("msg");
				// Edits are stored as received, with the delivery time as the edit time.
				MOCA_IM cb = new MOCA_IM(value, false);
				cb.message = message;
				cb.isCompressed = true;
				DB_Common.checkAndDecompress(TAG + "=>notifyEditIm", true, cb);
				cb.lastEditTime = cbDeliveryAt;
				cb.isEdited = true;

				ContentValues args = new ContentValues();
				args.put(DB_ImTable.Column.IsCompressed.name(), cb.isCompressed);
				args.put(DB_ImTable.Column.Message.name(), cb.message);
				args.put(DB_ImTable.Column.IsEdited.name(), true);
				args.put(DB_ImTable.Column.LastEditTime.name(), cb.lastEditTime);
				args.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Received.ordinal());

				DB_ImTable.getInstance().update(args, imId);

				if(!TextUtils.isEmpty(value.gid)) mUiListener.onReceivedGroupEditIM(value.gid, imId, cb);
				else mUiListener.onReceivedEditIM(value.rMobileNo, imId, cb);
			}
		}
		else if(map_type.get("likemessage") != null)
		{
			String imId = unrollValues.get("imid");
			if (TextUtils.isEmpty(imId)) return;

			boolean like = MocaUtil.parseBoolean(unrollValues.get("islike"), false);

			DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
			if(value != null)
			{
				String mobileNo = unrollValues.get("mobile");
				if(!TextUtils.isEmpty(value.gid))
					mUiListener.onReceivedLikeDislikeInfo(true, mobileNo, value.gid, imId, like);
				else mUiListener.onReceivedLikeDislikeInfo(true, mobileNo, null, imId, like);
			}
		}
		else if(map_type.get("deleteim") != null)
		{
			String imId = unrollValues.get("imid");
			// A pushed notice counts as self-deleted, so the row is removed.
			deleteIm(cbReceivedViaPush, null, imId, null, true);
		}
		else if(map_type.get("review") != null)
		{
			String imId = unrollValues.get("imid");
			String gId = unrollValues.get("groupid");
			String status = unrollValues.get("status");
			String by = unrollValues.get("reviewby");
			MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
			// A missing or "ignored" status gives Ignored; any other status gives None. The
			// reviewer is passed as both the number and the title.
			if(status == null || status.equals("ignored"))
				reviewStatus = MocaSettings.ReviewStatus.Ignored;
			DB_ImTable.getInstance().setReviewStatus(imId, reviewStatus, by);
			mUiListener.onReceivedReviewIM(reviewStatus, gId, by, imId, by);
		}
		else if(map_type.get("messagedeleted") != null)
		{
			// Each deleted group message is removed with its reviewer as title, so it is deleted
			// outright and reported approved.
			List<Map<String, String>> list = MocaUnrollXml.getItems("<groupims>"+MocaXmlUtils.getValue(xml, "groupims")+"</groupims>", "groupid", "imid", "reviewby");
			if(list == null || list.size() == 0) return;

			for(Map<String, String> data : list)
			{
				final String imId = data.get("imid");
				final String by = data.get("reviewby");
				deleteIm(cbReceivedViaPush, null, imId, by, true);
			}
		}
		else if(map_type.get("imrecalled") != null)
		{
			String mobileNo = unrollValues.get("recalledmobile");
			String imId = unrollValues.get("imid");

			recallIm(mobileNo, imId, true);
		}
		else if(map_type.get("deleteimbycontact") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String action = MocaUtil.toLowerCase(unrollValues.get("action"));
			// Any action containing "clear" clears; the local messages are deleted either way.
			boolean clearConversation = action.contains("clear");

			List<DB_Common.ImValue> values = DB_ImTable.getInstance().getP2pByMobileNo(mobileNo, -1);
			if(values != null && values.size() != 0)
			{
				List<String> imIds = new ArrayList<>();
				for(DB_Common.ImValue imValue : values)
					imIds.add(imValue.imId);
				DB_ImTable.getInstance().deleteByIds(imIds, mobileNo, null, null);
			}
			mUiListener.onDeleteIMByContact( true, mobileNo, clearConversation);
		}
		else if(map_type.get("deleteimbygroupid") != null)
		{
			String groupId = unrollValues.get("groupid");
			// Only notices from this account are handled: received messages are marked for delete
			// and the others are deleted.
			if(!MocaImpl.isSelf(unrollValues.get("frommobile"))) return;
			String action = MocaUtil.toLowerCase(unrollValues.get("action"));
			boolean clearConversation = action.contains("clear");
			List<DB_Common.ImValue> imValueList = DB_ImTable.getInstance().getByGroupId(groupId, -1);
			if(imValueList.size() != 0)
			{
				List<String> imIds = new ArrayList<>();
				List<String> sentImIds = new ArrayList<>();
				for(DB_Common.ImValue imValue : imValueList)
				{
					if(imValue.isReceived) sentImIds.add(imValue.imId);
					else imIds.add(imValue.imId);
				}
				DB_ImTable.getInstance().deleteByIds(imIds, null, groupId, null);
				DB_ImTable.getInstance().markForDeleteByIds(groupId, sentImIds);
			}
			mUiListener.onDeleteIMByGid( true, groupId, clearConversation);
		}
		else
		{
			boolean isAdd = map_type.get("groupadd") != null;
			boolean isDelete = map_type.get("groupdelete") != null;
			boolean isRenameGroup = map_type.get("renamegroup") != null;

			// Group notices other than add, rename and member removal are handled here, and each
			// returns.
			if(!isAdd && !isRenameGroup && !isDelete)
			{
				MOCA_IM imGroupInfo = null;// for displaying group updates in chat window

				if(map_type.get("disablegroup") != null || map_type.get("enablegroup") != null)
				{
					String gId = unrollValues.get("groupid");
					String fromMobile = unrollValues.get("frommobile");
					boolean enabled = map_type.get("enablegroup") != null;
					DB_GroupTable.getInstance().setEnabled(gId, enabled);
					mUiListener.onChangeGroupStatus(gId, fromMobile, enabled ? "enabled" : "disabled");
					return;
				}
				if(map_type.get("groupdeleted") != null)
				{
					String gId = unrollValues.get("groupid");
					String unregFromMobile = unrollValues.get("frommobile");
					// A group deleted by this account is removed outright; one deleted by someone
					// else is soft-deleted with a message naming them.
					if(MocaImpl.isSelf(unregFromMobile))
					{
						deleteGroupBySelf(gId, true);
					}
					else
					{
						DB_Common.GroupValue cachedGroup = DB_GroupTable.getInstance().getByGroupId(gId);
						if(cachedGroup != null && !cachedGroup.isDeleted)
						{
							MocaFileUtil.deleteFile(MocaFileUtil.getFileNameGroup(gId, true));

							String actor = DB_AddressBook.getInstance().getDisplayName(unregFromMobile);
							DB_GroupTable.getInstance().setDelete(gId);
							String messageStr = "Group deleted by <b>" + htmlText(actor) + "</b>";
							imGroupInfo = createAndInsertGroupInfo(null, gId, messageStr, cbDeliveryAt);
							mUiListener.onReceivedGroupIM( gId, imGroupInfo.imId, imGroupInfo);
						}
						boolean shouldPeerremoved = DB_GroupTable.getInstance().getByGroupId(gId) == null;
						mUiListener.onDeletedGroup(true, gId, unregFromMobile, !shouldPeerremoved);
					}
					return;
				}
				if(map_type.get("changegrouprole") != null ||
					map_type.get("grouprole") != null ||
					map_type.get("groupinfo") != null)
				{
					// Role changes need an active account unless marked "changegrouprole";
					// "groupinfo" names a new moderator.
					if(!(mMocaImpl.mUserAccount.isActive() || map_type.get("changegrouprole") != null)) return;
					String groupId;
					String mobileNo;
					MOCA_GROUP_ROLE newRole;
					if(map_type.get("groupinfo") != null)
					{
						groupId = unrollValues.get("groupid");
						mobileNo = unrollValues.get("moderator");
						newRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
					}
					else
					{
						groupId = unrollValues.get("groupid");
						mobileNo = unrollValues.get("contactmobile");
						newRole = MOCA_GROUP_ROLE.get(unrollValues.get("role"));
					}
					MOCA_GROUP_ROLE oldRole = null;
					List<DB_Common.GroupContactValue> gcValues = DB_GroupContactTable.getInstance().getContactsByGroupId(groupId);
					for(int i = 0; i < gcValues.size(); i++){
						if(gcValues.get(i).rMobileNo.equals(mobileNo)){
							oldRole = MOCA_GROUP_ROLE.get(""+gcValues.get(i).role);
							break;
						}
					}
					// Nothing happens when the role is unchanged.
					if(newRole == oldRole)
						return;

					ContentValues args = new ContentValues();
					args.put(DB_GroupContactTable.Column.Role.name(), newRole.ordinal());
					DB_GroupContactTable.getInstance().update(args, groupId, mobileNo);
					mUiListener.onChangeGroupRole(groupId, mobileNo, newRole);
					postRoleChangedMsg(true, groupId, mobileNo, newRole.ordinal(), cbDeliveryAt);
					return;
				}
				else if(map_type.get("custompicture") != null)
				{
					String mobileNo = unrollValues.get("contactmobile");
					if(!TextUtils.isEmpty(mobileNo))
					{
						DB_Common.ContactValue v = DB_AddressBook.getInstance().get(mobileNo);
						// Picture notices for blocked contacts or deleted groups are ignored.
						if(v != null && (v.isBlocked || v.iAmBlocked)) return;

						MocaRequestBuilder.postGetCustomPic(mobileNo, true);
					}
					return;
				}
				else if(map_type.get("customgrouppicture") != null)
				{
					String groupId = unrollValues.get("groupid");
					if(!TextUtils.isEmpty(groupId))
					{
						DB_Common.GroupValue v = DB_GroupTable.getInstance().getByGroupId(groupId);
						if(v == null || v.isDeleted) return;

						MocaRequestBuilder.postGetGroupCustomPic(groupId);
					}
					return;
				}
				else if (map_type.get("deletecustompicture") != null)
				{
					String mobileNo = unrollValues.get("contactmobile");

					if (!TextUtils.isEmpty(mobileNo))
					{
						if(MocaImpl.isSelf(mobileNo))
						{
							String currentPath = MocaFileUtil.getFileNameSelf(true);
							MocaFileUtil.deleteFile(currentPath);
							mMocaImpl.mUserAccount.pictureUrl = null;

							ContentValues args = new ContentValues();
							args.put(DB_AccountTable.Column.Picture.name(), "");

							DB_AccountTable.getInstance().update(args, mMocaImpl.mUserAccount.ccode, mMocaImpl.mUserAccount.mobile);
							mUiListener.onProfilePictureChanged(true, currentPath);
						}
						else
						{
							String currentPath = MocaFileUtil.getFileNameBuddy(mobileNo, true);

							if(DB_AddressBook.getInstance().updateCustomPic(mobileNo, "") || MocaFileUtil.isValidFile(currentPath))
							{
								MocaFileUtil.deleteFile(currentPath);
								mUiListener.onReceivedContactPicture(mobileNo, null);
							}
						}
					}
					return;
				}
				else if(map_type.get("deletegrouppicture") != null)
				{
					String groupId = unrollValues.get("groupid");
					if(!TextUtils.isEmpty(groupId))
					{
						String currentPath = MocaFileUtil.getFileNameGroup(groupId, true);
						if(DB_GroupTable.getInstance().updateCustomPic(groupId, "") || MocaFileUtil.isValidFile(currentPath))
						{
							MocaFileUtil.deleteFile(currentPath);
							mUiListener.onGroupPictureChanged(true, groupId, null);
						}
					}
					return;
				}
				else if(map_type.get("grouphistory") != null)
				{
					String gId = unrollValues.get("groupid");
					String enabled = MocaUtil.toLowerCase(unrollValues.get("history"));
					String enabledBy = unrollValues.get("enabledby");
					String mobileNo = unrollValues.get("contactmobile");
					List<String> contactNos = DB_GroupContactTable.getInstance().getContactNosByGroupId(gId);
					// History notices for non-members are ignored; history switched on by someone
					// else fetches the group's messages.
					if(contactNos == null || !contactNos.contains(mobileNo)) return;
					if(!MocaImpl.isSelf(enabledBy) && enabled.equals("true")) MocaRequestBuilder.postGetGroupIms(gId);
					mUiListener.onReceivedGroupHistory( mobileNo, gId, enabled.equals("true"));
					return;
				}
				else if(map_type.get("exitfromgroup") != null)
				{
					String gId = unrollValues.get("groupid");
					String cMobileNo = unrollValues.get("contactmobile");

					// Own exits take the self path; others are removed, with a message only when a
					// row was deleted.
					if(MocaImpl.isSelf(cMobileNo))
					{
						existGroupBySelf(gId, true, cbDeliveryAt);
						return;
					}
					else
					{
						if(DB_GroupContactTable.getInstance().delete(gId, cMobileNo))
						{
							mUiListener.onContactDeletedFromGroup(true, gId, cMobileNo);

							String actor = DB_AddressBook.getInstance().getDisplayName(cMobileNo);
							String messageStr = "<b>" + htmlText(actor) + "</b> "+ "have exited from this conversation";
							imGroupInfo = createAndInsertGroupInfo(null, gId, messageStr, cbDeliveryAt);
							mUiListener.onReceivedGroupIM( gId, imGroupInfo.imId, imGroupInfo);
						}
						return;
					}
				}
				else if(map_type.get("userstatus") != null)
				{
					String status = MocaUtil.toLowerCase(unrollValues.get("status"));
					String contactMobileNo = unrollValues.get("contactmobile");

					if(MocaImpl.isSelf(contactMobileNo))
					{
						boolean selfDeviceInfo = MocaUtil.parseBoolean(unrollValues.get("alldevice"), false);
						String from_udid = MocaUtil.toLowerCase(unrollValues.get("udid"));
						// Notices from this device, or not meant for all devices, are ignored. An
						// unregistration this device did not request deletes the account.
						if(from_udid.equals(mMocaImpl.mUserAccount.udid)) return;

						if(!selfDeviceInfo) return;

						if(status.equals("unregistered") && !mMocaImpl.mUserAccount.isReqUnregister)
						{
							mMocaImpl.mUserAccount.setActive(false);
							mMocaImpl.mUserAccount.activeDevices.clear();
							mMocaImpl.deleteAccount();
							mUiListener.onUserUnregistered(true, mMocaImpl.mUserAccount.mobile);
						}
						return;
					}
					DB_Common.ContactValue value = DB_AddressBook.getInstance().get(contactMobileNo);
					if(value != null)
					{
						boolean registered = value.state == DB_Common.ContactState.Registered;
						// A contact already registered ignores a repeated "registered" notice.
						if(status.equals("registered") && registered) return;

						ContentValues args = new ContentValues();
						if(status.equals("registered"))
						{
							args.put(DB_AddressBook.Column.State.name(), DB_Common.ContactState.Registered.ordinal());
							DB_AddressBook.getInstance().update(args, contactMobileNo);
							// A newly registered device contact that is not yet a server contact
							// is added.
							MocaUtilDeviceContacts.Contact device_contact = mMocaImpl.getDeviceContact(value.rMobileNo);
							if(device_contact != null && !value.isServerContact)
								mMocaImpl.addContact(value.rMobileNo, device_contact.name, device_contact.getType(), device_contact.email);
						}
						else if(status.equals("unregistered"))
						{
							updateUnregister(value, cbDeliveryAt);
						}
					}
					else
					{
						// An unknown number is stored with its device name and type when
						// available, and registered ones are added; a pushed notice also caches
						// the check.
						final DB_Common.ContactValue newContact = new DB_Common.ContactValue();
						newContact.rMobileNo = contactMobileNo;
						newContact.rDisplayName = contactMobileNo;
						newContact.rType = "Mobile";
						MocaUtilDeviceContacts.Contact device_contact = mMocaImpl.getDeviceContact(contactMobileNo);
						if(device_contact != null)
						{
							newContact.rDisplayName = device_contact.name;
							newContact.rType = device_contact.getType();
						}
						newContact.state = status.equals("registered") ? DB_Common.ContactState.Registered : DB_Common.ContactState.NotRegistered;
						DB_AddressBook.getInstance().insert(newContact);
						if(device_contact != null && (status.equals("registered")))
							mMocaImpl.addContact(newContact.rMobileNo, device_contact.name, device_contact.getType(), device_contact.email);
						if(fi != null)
							MocaUtilDeviceContacts.cacheCheckUser("add", contactMobileNo);
					}
					mUiListener.onReceivedUserStatus(contactMobileNo, status);
					return;
				}
				else if(map_type.containsKey("privacy"))
				{
					// Privacy notices are parsed from their own XML part.
					HashMap<String, String> privacyValues = MocaUnrollXml.parse(type, false, "<privacy>"+ MocaXmlUtils.getValue(xml, "privacy")+"</privacy>");
					String contactMobileNo = privacyValues.get("contactmobile");
					if(MocaImpl.isSelf(contactMobileNo)) return;
					String status = MocaUtil.toLowerCase(privacyValues.get("status"));
					switch (status)
					{
						case "profilepictureupdated":
							DB_Common.ContactValue cV = DB_AddressBook.getInstance().get(contactMobileNo);
							if(cV != null && (cV.isBlocked || cV.iAmBlocked))
								return;

							MocaRequestBuilder.postGetCustomPic(contactMobileNo, true);
						break;
						case "profilepicturedeleted":
						{
							String currentPath = MocaFileUtil.getFileNameBuddy(contactMobileNo, true);
							if (DB_AddressBook.getInstance().updateCustomPic(contactMobileNo, "") || MocaFileUtil.isValidFile(currentPath))
							{
								MocaFileUtil.deleteFile(currentPath);
								mUiListener.onReceivedContactPicture(contactMobileNo, null);
							}
						}
						break;
					}
					return;
				}
				else if(map_type.containsKey("servernotify"))
				{
					String type_ = MocaUtil.toLowerCase(unrollValues.get("type"));
					String message = unrollValues.get("message");
					String code = MocaUtil.toLowerCase(unrollValues.get("code"));
					switch (type_)
					{
						case "smsauth":{
							// An SMS notice with code "1001" is passed on as a notice; any other
							// code is an authorization error.
							if(code.equals("1001"))
								mUiListener.onNotify("smsauth", code, message, "");
							else{
								mUiListener.onNeedAuthorization(mMocaImpl.mUserAccount.ccmobile(), "Error: "+ message);
								mUiListener.onErrorOccurred("login", -1, "Number authorization - "+message);
							}
						}break;
					}
					return;
				}
				return;
			}

			String actor = unrollValues.get("frommobile");
			// for displaying group updates in chat window
			MOCA_IM imGroupInfo = null;
			// The server timestamp dates the info message, falling back to the delivery time.
			long timeStamp = MocaUtil.convertGmtToLocal(unrollValues.get("timestamp"), cbDeliveryAt);

			// Add, rename and delete notices need an actor.
			if(TextUtils.isEmpty(actor)) return;

			String contactMobileNo = unrollValues.get("contactmobile");
			String groupId = unrollValues.get("groupid");
			String gname = unrollValues.get("groupname");
			String gmobileNo = unrollValues.get("owner");

			gname = MocaUtil.base64Decode(gname);

			DB_Common.GroupValue cachedGroup = DB_GroupTable.getInstance().getByGroupId(groupId);

			if(cachedGroup != null)
			{
				/* skip a rename that doesn't change the stored name */
				if(isRenameGroup && !MocaUtil.isUpdated(cachedGroup.name, gname))
					return;
				if(TextUtils.isEmpty(actor))
					actor = cachedGroup.omobileNo;
			}
			// The actor's display name is HTML-escaped inside bold tags. Example: "A&B" becomes
			// "<b>A&amp;B</b> ".
			String messageStr = "<b>" + htmlText(DB_AddressBook.getInstance().getDisplayName(actor)) + "</b> ";

			if(isAdd)
			{
				boolean enable = MocaUtil.parseBoolean(unrollValues.get("enable"), true);

				// Adding this account back to a deleted group undeletes it and restores its name
				// and enabled state; an unknown group is inserted with its creation message.
				if(cachedGroup != null)
				{
					if(cachedGroup.isDeleted)
					{
						ContentValues args = new ContentValues();
						if(cachedGroup.isEnabled != enable){
							args.put(DB_GroupTable.Column.IsEnabled.name(), enable);
						}
						args.put(DB_GroupTable.Column.IsDeleted.name(), false);
						args.put(DB_GroupTable.Column.GName.name(), gname);
						DB_GroupTable.getInstance().update(args, groupId);
					}
				}
				else
				{
					long createAt = MocaUtil.convertGmtToLocal(unrollValues.get("createtimestamp"), timeStamp);

					DB_Common.GroupValue groupValue = new DB_Common.GroupValue();
					groupValue.gid = groupId;
					groupValue.name = gname;
					groupValue.omobileNo = gmobileNo;
					groupValue.isEnabled = enable;
					if(createAt != -1)
						groupValue.createdAt = createAt;
					/* Inserting into group table */
					DB_GroupTable.getInstance().insert(groupValue);

					// no "created" message on the first login
					if (!MocaImpl.mUserAccount.isFirstLogin()) {
						imGroupInfo = createAndInsertGroupInfo(null, groupId, "<b>" + htmlText(DB_AddressBook.getInstance().getDisplayName(gmobileNo)) + "</b> has created <b>" + htmlText(gname) + "</b> conversation", createAt);
					}
				}
			}
			else if(isRenameGroup)
			{
				if(cachedGroup != null)
				{
					ContentValues args = new ContentValues();
					args.put(DB_GroupTable.Column.GName.name(), gname);
					DB_GroupTable.getInstance().update(args, groupId);
				}
			}

			List<String> dbMobiles = DB_GroupContactTable.getInstance().getContactNosByGroupId(groupId);
			MOCA_IM imgMember = null;
			String transactionId = null;

			if(isAdd)
			{
				// Participants are read from the raw "contacts" part, and existing members are
				// skipped.
				String participants = "<contacts>"+ MocaXmlUtils.getValue(xml, "contacts")+"</contacts>";

				transactionId = MocaUtil.getNotNull(unrollValues.get("transactionid"));
				String contactDisplayName = unrollValues.get("contactdisplayname");

				List<Pair<String, String>> nameValues = new ArrayList<>();

				if(participants.contains("mobilenumber")){
					List<Map<String, String>> gParticipantsValues = MocaUnrollXml.getItems(participants, "mobilenumber", "displayname");
					for(Map<String, String> participantData : gParticipantsValues)
						nameValues.add(new Pair<>(participantData.get("mobilenumber"), participantData.get("displayname")));
				}

				List<String> moderators = MocaUtil.getList(unrollValues.get("moderators"));

				String notMember = "";
				int move = 0;

				for(Pair<String, String> nameValue : nameValues)
				{
					if(dbMobiles != null && dbMobiles.contains(nameValue.first))
						continue;

					DB_Common.GroupContactValue groupContactValue = new DB_Common.GroupContactValue();
					groupContactValue.gid = groupId;
					groupContactValue.rMobileNo = nameValue.first;
					groupContactValue.transactionId = transactionId;

					// The owner gets the owner role and moderators the moderator role; others keep
					// the default role.
					boolean isGroupOwner = nameValue.first.equals(gmobileNo);
					if(isGroupOwner) groupContactValue.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
					groupContactValue.rDispName = DB_AddressBook.getInstance().getDisplayName(nameValue.first);

					// When the address book only knows the number, the name sent for the added
					// contact, or else the participant's own name, is used, base64-decoded.
					if(groupContactValue.rDispName.equals(nameValue.first))
					{
						if(!TextUtils.isEmpty(contactDisplayName) && contactMobileNo.equals(nameValue.first))
							groupContactValue.rDispName = MocaUtil.base64Decode(contactDisplayName);
						else groupContactValue.rDispName = MocaUtil.base64Decode(nameValue.second); /*displayname */
					}
					if(moderators.contains(groupContactValue.rMobileNo))
						groupContactValue.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal();

					/* Inserting into ContactGroupTable */
					DB_GroupContactTable.getInstance().insert(groupContactValue);

					// The owner is left out of the added list, and this account appears as "you":
					// two new members A and B give "<b>A</b>, <b>B</b>".
					if(!isGroupOwner)
					{
						if(move != 0) notMember = notMember + ", ";
						notMember = notMember + (MocaImpl.isSelf(groupContactValue.rMobileNo) ? "<b>you</b>" : "<b>" + htmlText(groupContactValue.rDispName) + "</b>");
						move++;
					}
				}

				// An info message already stored under the transaction id is rewritten to list
				// every non-owner member of that transaction; with none, the labelled block is
				// left.
				back_to_addgroup:
				if(!TextUtils.isEmpty(transactionId))
				{
					DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(transactionId);
					String mobileNos = null;
					if(imValue != null)
					{
						List<DB_Common.GroupContactValue> gcValues = DB_GroupContactTable.getInstance().getContactsByTransactionId(groupId, transactionId);
						if(gcValues.size() == 0) break back_to_addgroup;

						StringBuilder members = new StringBuilder("<b>");
						boolean m = false;
						for(DB_Common.GroupContactValue gcValue : gcValues){
							if(gcValue.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal())
								continue;
							if(m) members.append(", ");
							members.append(MocaImpl.isSelf(gcValue.rMobileNo) ? "<b>you</b>" : htmlText(gcValue.rDispName));
							m = true;
						}
						mobileNos = members.append("</b>").toString();
					}

					if(!TextUtils.isEmpty(mobileNos))
					{
						notMember = messageStr + " added " + mobileNos + " to this conversation";
						ContentValues args = new ContentValues();
						args.put(DB_ImTable.Column.IsEdited.name(), true);
						args.put(DB_ImTable.Column.Message.name(), MocaUtil.base64Encode(notMember, true));

						DB_ImTable.getInstance().update(args, transactionId);

						if(imValue != null)
						{
							imgMember = new MOCA_IM(imValue, true);
							imgMember.isEdited = true;
							imgMember.message = notMember;
						}
					}
				}
				// Otherwise the new text is the actor part, " added ", the list and " to this
				// conversation"; with no new members the text stays empty and nothing is posted.
				if(imgMember == null && !TextUtils.isEmpty(notMember))
				{
					notMember = messageStr + " added " + notMember  +" to this conversation";
				}
				messageStr = notMember;
			}
			else if(isRenameGroup)
			{
				/* No need to update groupName here, cachedGroup already updated */
				messageStr = messageStr + "has renamed the conversation to <b>" + htmlText(gname) + "</b>";
			}
			else if(isDelete )
			{
				// Only a current member is removed, and removing this account soft-deletes the
				// group. With no removal the text stays null and nothing is posted.
				String deleteMems = null;
				// only when the contact is still a member of the group
				if(dbMobiles != null && dbMobiles.contains(contactMobileNo))
				{
					if(DB_GroupContactTable.getInstance().delete(groupId, contactMobileNo))
					{
						if(MocaImpl.isSelf(contactMobileNo)){
							deleteMems = messageStr + "removed <b>you</b> from this conversation";
							// self was removed, so the group is marked as deleted
							DB_GroupTable.getInstance().setDelete(groupId);
						}else{
							String firstParticipantDisplayName = DB_AddressBook.getInstance().getDisplayName(contactMobileNo);
							deleteMems = messageStr + "removed <b>" + htmlText(firstParticipantDisplayName) + "</b> from this conversation";
						}
					}
				}
				messageStr = deleteMems;
			}
			// Groups reach the app before any message callbacks.
			mMocaImpl.mPostGroups.run();
			if(imGroupInfo != null)
				mUiListener.onReceivedGroupIM(imGroupInfo.gid, imGroupInfo.imId, imGroupInfo);
			if(!TextUtils.isEmpty(messageStr))
			{
				if(imgMember != null)
				{
					mUiListener.onReceivedGroupEditIM(imgMember.gid, imgMember.imId, imgMember);
				}
				else
				{
					// The info message takes the transaction id as its id, so later notices of the
					// same transaction edit it.
					imGroupInfo = createAndInsertGroupInfo(transactionId, groupId, messageStr, timeStamp);
					mUiListener.onReceivedGroupIM( groupId, imGroupInfo.imId, imGroupInfo);
				}

				if(isAdd) {
					mUiListener.onContactAddedToGroup( true, groupId, contactMobileNo, actor);
					mMocaImpl.getGroupPicture(groupId, true);
				}
				else if(isRenameGroup) mUiListener.onRenamedGroup( true, groupId, gname);
				else if(isDelete) mUiListener.onContactDeletedFromGroup( true, groupId, contactMobileNo);
			}
		}
	}


    /**
     * Marks a contact unregistered. A "left" message goes into each of its groups with an id made
     * of "gid", the group id, "_removed", the number's hash and the time; the row then becomes
     * offline, not registered and not a server contact.
     */
    private void updateUnregister(DB_Common.ContactValue cvl, long when) {
        List<String> gidList = DB_GroupContactTable.getInstance().getGroupIdsByContactNo(cvl.rMobileNo);  //Get group ids By MobileNo
        for (String gid : gidList) {
            if (!MocaImpl.isSelf(cvl.rMobileNo)) {

                final MOCA_IM ims =
                        createAndInsertGroupInfo("gid" + gid + "_removed" + cvl.rMobileNo.hashCode() + "_" + when, gid,
                                "<b>" + cvl.rDisplayName + "</b> left", when);
                mUiListener.onReceivedGroupIM(ims.gid, ims.imId, ims);
            }
        }

        ContentValues vals = new ContentValues();
        vals.put(DB_AddressBook.Column.IsServerContact.name(), false);                                         // isServerContact
        vals.put(DB_AddressBook.Column.State.name(), DB_Common.ContactState.NotRegistered.ordinal());
        vals.put(DB_AddressBook.Column.Presence.name(), "Offline");
        DB_AddressBook.getInstance().update(vals, cvl.rMobileNo);
    }

    /**
     * Stores new statuses with the default ttl and, for files, a media row. Statuses already
     * stored are skipped, but the whole parsed list is reported.
     */
    private void handleMyStatus(boolean isNew, String xml) {
        List<MOCA_MYSTATUS_INFO> myStatusList = MocaUnrollXml.getMyStatusList(xml);

        for (MOCA_MYSTATUS_INFO ms_info : myStatusList) {
            DB_Common.MyStatusValue msval = DB_MyStatus.getInstance().get(ms_info.id);
            if (msval != null) {
                // already stored
                continue;
            }

            boolean isUrl = ms_info.isFt();

            //Insert mystatus Table
            msval = new DB_Common.MyStatusValue();
            msval.sid = ms_info.id;
            msval.mobileNo = ms_info.mobile;
            msval.caption = ms_info.caption;
            if (isUrl) {
                msval.url = ms_info.payload;
                msval.text = ms_info.fileInfo.name;
                msval.filename = MocaFileUtil.getFilename(ms_info.fileInfo.name);
                msval.filepath = ms_info.fileInfo.path;
                msval.filesize = ms_info.fileInfo.size;
            } else {
                msval.text = ms_info.payload;
            }
            msval.type = ms_info.type;
            msval.time = ms_info.time;

            msval.ttl = "" + DB_Common.MyStatusValue.getDefaultTtl();
            msval.expiryAt = msval.time + DB_Common.MyStatusValue.getDefaultTtl();
            msval.status = MOCA_DIRECTION_STATUS.Received;

            DB_MyStatus.getInstance().insert(msval);

            if (isUrl) {
                MocaFileInfo fi = new MocaFileInfo("temp", msval.filename);
                fi.setContactInfo(ms_info.mobile, ms_info.mobile);
                fi.setFileName(msval.filename);
                fi.setFileSize(msval.filesize);
                fi.setTtl(msval.ttl);
                fi.setId(msval.sid);
                fi.isMyStatus = true;
                fi.setMime();
                fi.setTime(msval.time);
                fi.setDefaultUrl(msval.url);

                //Insert Media Table
                DB_Common.MediaValue mVal = new DB_Common.MediaValue();
                mVal.fileId = fi.getId();
                mVal.rMobileNo = fi.getContactNo(true);
                mVal.gid = fi.getGid(true);
                mVal.displayName = fi.getDisplayName(true);
                mVal.filePath = fi.getPath(true);
                mVal.fileName = fi.getFileName();
                mVal.fileSize = fi.getFileSize();
                mVal.fileType = fi.getMediaType();
                mVal.fileStatus = MocaCommon.MOCA_FILE_STATUS.None;
                mVal.when = fi.getTime();
                mVal.ttl = fi.getTtl();
                mVal.expireAt = msval.expiryAt;
                mVal.url = fi.getDefaultUrl();

                DB_MediaTable.getInstance().insert(mVal);
            }
        }

        if (!isNew) {
            mUiListener.onMyStatusList(myStatusList);

        } else {
            mUiListener.onReceivedMyStatusList(myStatusList);
        }
    }

    /**
     * Adds a role-change info message when result is true; only the moderator and participant
     * roles produce text.
     */
    private void postRoleChangedMsg(boolean result, String gid, String contactNo, int role, long when) {
        if (!result) {
            return;
        }

        String msg = null;
        if (MocaImpl.isSelf(contactNo)) {
            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()) {
                msg = "You are Moderator for this conversation now";
            } else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()) {
                msg = "You are no longer Moderator for this conversation now";
            }
        } else {
            final String cName = DB_AddressBook.getInstance().getDisplayName(contactNo);

            if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal()) {
                msg = "<b>" + cName + "</b> is Moderator for this conversation now";
            } else if (role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT.ordinal()) {
                msg = "<b>" + cName + "</b> is no longer a Moderator for this conversation";
            }
        }

        if (!TextUtils.isEmpty(msg)) {
            final MOCA_IM ims = createAndInsertGroupInfo(null, gid, msg, when);
            mUiListener.onReceivedGroupIM(gid, ims.imId, ims);
        }
    }

    /**
     * Progress reports are posted to the handler thread; picture transfers are not reported.
     */
    @Override
    public void onMocaFtStatus(final MocaFileInfo fileInfo, final long transfered, final long total) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fileInfo.isCustomPic) {

                        return;
                    }

                    mUiListener.onFileTransferStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(),
                            fileInfo.getPath(), transfered, total, fileInfo.getUiWhat());
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Final transfer result, posted to the handler thread. Picture transfers report and stop;
     * others report status, then update the database, send upload requests and clean up.
     */
    @Override
    public void onMocaFtStatus(final MocaFileInfo fileInfo, final boolean result, final MocaCommon.MOCA_FILE_STATUS status, final String error) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String filePath = "";
                try {

                    // profile or group picture transfer
                    if (fileInfo.isCustomPic) {
                        if (result && fileInfo.isCompleted()) {

                            if (fileInfo.isUpload()) {
                                // For picture uploads the file name serves as the message id, and
                                // a missing time becomes now.
                                String imId = fileInfo.getFileName();
                                long when = fileInfo.getTime();
                                if (when <= 0) {
                                    when = System.currentTimeMillis();
                                }
                                MOCA_STATUS_CODE status;
                                if (fileInfo.isGroup()) {
                                    status = MocaRequestBuilder.postCustomPicFileUploadRequest(fileInfo.getId(),
                                            fileInfo.getGid(true),
                                            imId,
                                            "" + fileInfo.getFileSize(), when);
                                } else {
                                    status = MocaRequestBuilder.postFileUploadRequest(false,
                                            fileInfo.getId(),
                                            fileInfo.getContactNo(true),
                                            imId,
                                            "" + fileInfo.getFileSize(), "", when, "");
                                }

                                // Only an accepted request reports the new picture; for this
                                // account the picture path is also saved.
                                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                    if (fileInfo.isGroup()) {
                                        mUiListener.onGroupPictureChanged(true, fileInfo.getGid(), fileInfo.getPath());

                                    } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                        MocaImpl.mUserAccount.pictureUrl = fileInfo.getPath();

                                        ContentValues vals = new ContentValues();
                                        vals.put(DB_AccountTable.Column.Picture.name(), fileInfo.getPath());
                                        DB_AccountTable.getInstance().update(vals, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                                        mUiListener.onProfilePictureChanged(true, fileInfo.getPath());
                                    }
                                }

                            } else if (fileInfo.isDownload()) {

                                ContentValues vals = new ContentValues();
                                if (fileInfo.isGroup()) {
                                    mUiListener.onGroupPictureChanged(true, fileInfo.getGid(), fileInfo.getPath());

                                } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                    MocaImpl.mUserAccount.pictureUrl = fileInfo.getPath();
                                    vals.put(DB_AccountTable.Column.Picture.name(), fileInfo.getPath());
                                    DB_AccountTable.getInstance().update(vals, MocaImpl.mUserAccount.ccode, MocaImpl.mUserAccount.mobile);

                                    mUiListener.onProfilePictureChanged(true, fileInfo.getPath());
                                } else {
                                    mUiListener.onReceivedContactPicture(fileInfo.getContactNo(), fileInfo.getPath());
                                }
                            }

                        } else if (!result) {
                            // Failed picture uploads are reported; failed downloads are not.
                            if (fileInfo.isUpload()) {
                                if (fileInfo.isGroup()) {
                                    mUiListener.onGroupPictureChanged(false, fileInfo.getGid(), fileInfo.getPath());
                                } else if (MocaImpl.isSelf(fileInfo.getContactNo())) {
                                    mUiListener.onProfilePictureChanged(false, fileInfo.getPath());
                                }
                            }
                        }

                        return;
                    }

                    if (fileInfo.isMyStatus) {
                        mUiListener.onFileStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(), fileInfo.getPath(), status + "", -1, fileInfo.getUiWhat());

                    } else {
                        int slideNo = -1;
                        if (fileInfo.isDocShare()) {
                            // Document shares report the slide count on upload and the current
                            // slide on download.
                            slideNo = fileInfo.isUpload() ? fileInfo.getSlideCount() : fileInfo.getSlideNo();
                        }

                        if (fileInfo.isDocShare() && fileInfo.isCompleted() && fileInfo.isDownload()) {

                            mUiListener.onReceivedPresentationShare(fileInfo.getContactNo(),
                                    fileInfo.getGid(),
                                    fileInfo.getId(),
                                    fileInfo.getSlideNo(),
                                    fileInfo.getSlideCount(),
                                    fileInfo.getDSSlideContent());

                        } else {
                            mUiListener.onFileStatus(fileInfo.getGid(), fileInfo.getContactNo(), fileInfo.getId(), fileInfo.getPath(), status + "", slideNo, fileInfo.getUiWhat());
                        }

                        // Thumbnails record failures and are removed, with no database update.
                        if (fileInfo.isThumbnail()) {
                            if (!result) {
                                mMocaImpl.addDownloadFileFailure(fileInfo.getId(), true);
                            }
                            MocaSessionController.removeFtInfo("onftstatus", fileInfo.getId(), true);  // true .. thumb
                            return;
                        }
                    }
                } catch (Exception ignore) {
                }

                try {
                    ContentValues values = new ContentValues();

                    if (result) {
                        if (fileInfo.isUpload()) {
                            // A completed upload marks the media Complete; then a status update is
                            // posted, or an upload request is sent with the caption.
                            if (fileInfo.isCompleted()) {
                                filePath = fileInfo.getPath();

                                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Complete.ordinal());
                                if (fileInfo.isMyStatus) {

                                    DB_Common.MyStatusValue myStatusValue = DB_MyStatus.getInstance().get(fileInfo.getId());
                                    if (myStatusValue != null) {
                                        String sid = fileInfo.getId();
                                        int type = myStatusValue.type.ordinal();
                                        String fn = fileInfo.getFileName();
                                        long fs = fileInfo.getFileSize();
                                        String sUrl = fileInfo.getUploadUrl();
                                        // The status payload is a small XML block, for example
                                        // "<info><sid>s1</sid><type>2</type><fn>a.jpg</fn><fs>100</fs><url>...</url></info>".
                                        String payLoad = "<info><sid>" + sid + "</sid><type>" + type + "</type><fn>" + fn + "</fn><fs>" + fs + "</fs><url>" + sUrl + "</url></info>";

                                        MOCA_STATUS_CODE sCode = MocaRequestBuilder.postMyStatus(fileInfo.getId(), myStatusValue.type, payLoad, myStatusValue.caption);
                                        if (sCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                            myStatusValue.status = MOCA_DIRECTION_STATUS.Sending;
                                        } else {
                                            myStatusValue.status = MOCA_DIRECTION_STATUS.UiFailed;
                                        }

                                    }
                                } else {

                                    // The upload request is sent only when the status is Complete,
                                    // and picks group or one-to-one and document or plain file.
                                    if (status == MocaCommon.MOCA_FILE_STATUS.Complete) {
                                        String caption = "";
                                        if (mMocaImpl.mIsFtWithMsg && !TextUtils.isEmpty(fileInfo.getCaption())) {
                                            caption = MocaUtil.convertChatMsg(true, fileInfo.getCaption());
                                        }

                                        if (fileInfo.isGroup()) {
                                            if (fileInfo.isDocShare()) {
                                                MocaRequestBuilder.postDocUploadRequest(true,
                                                        fileInfo.getId(),
                                                        fileInfo.getGid(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        "" + fileInfo.getSlideCount(),
                                                        fileInfo.getDocShareExtn(),
                                                        fileInfo.getTime(),
                                                        caption);

                                            } else {

                                                MocaRequestBuilder.postFileUploadRequest(true,
                                                        fileInfo.getId(),
                                                        fileInfo.getGid(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            }
                                        } else {

                                            if (fileInfo.isDocShare()) {
                                                MocaRequestBuilder.postDocUploadRequest(false,
                                                        fileInfo.getId(),
                                                        fileInfo.getContactNo(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        "" + fileInfo.getSlideCount(),
                                                        fileInfo.getDocShareExtn(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            } else {
                                                MocaRequestBuilder.postFileUploadRequest(false,
                                                        fileInfo.getId(),
                                                        fileInfo.getContactNo(true),
                                                        fileInfo.getFileName(),
                                                        "" + fileInfo.getFileSize(),
                                                        fileInfo.getTtl(),
                                                        fileInfo.getTime(),
                                                        caption);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // download
                            if (fileInfo.isCompleted()) {
                                // A completed download refreshes the MIME type and stores the
                                // path, the type and Complete.
                                fileInfo.setMime();

                                values.put(DB_MediaTable.Column.FilePath.name(), fileInfo.getPath());
                                values.put(DB_MediaTable.Column.FileType.name(), fileInfo.getMediaType().ordinal());
                                values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Complete.ordinal());

                                filePath = fileInfo.getPath();
                            }
                        }


                    } else {
                        values.put(DB_MediaTable.Column.Status.name(), MocaCommon.MOCA_FILE_STATUS.Failed.ordinal());
                    }

                    String fileId = fileInfo.getId();
                    if (values.size() != 0) {
                        // Rows are updated only when present. A failed message transfer is marked
                        // cancelled when the error mentions "cancel", and the failure is reported.
                        if (DB_MediaTable.getInstance().getByFileId(fileId) != null) {
                            DB_MediaTable.getInstance().update(values, fileId);
                        }
                        if (!fileInfo.isMyStatus) {
                            if (DB_ImTable.getInstance().getById(fileId) != null && !result) {
                                if (error.toLowerCase().contains("cancel")) {
                                    ContentValues cvl = new ContentValues();
                                    cvl.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.UiCancelled.ordinal());
                                    DB_ImTable.getInstance().update(cvl, fileId);
                                }

                                String gid = fileInfo.getGid();
                                if (!TextUtils.isEmpty(gid)) {
                                    mUiListener.onSentGroupIM(gid, fileId, "fail");
                                } else {
                                    mUiListener.onSentIM(fileInfo.getContactNo(), fileId, "false");
                                }
                            }
                        }
                    }

                    // Failed or completed transfers leave the session and the resend list.
                    if (!result || fileInfo.isCompleted()) {
                        MocaSessionController.removeFtInfo("onftstatus2", fileInfo.getId(), false);
                        MocaSessionController.removeResendFile(fileId);
                    }

                    // Completed files get an auto-delete timer when they have a ttl.
                    if (!TextUtils.isEmpty(filePath)) {
                        setAutoDelete(fileId, filePath);
                    }

                } catch (Exception ignore) {
                }
            }
        });

    }


    /**
     * Handles relay messages by "sessionstate"; isLiteCall receives the relay's success flag.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private void handleRelayMsg(boolean isLiteCall, HashMap<String, String> map, MOCA_FCM_INFO fcmInfo) {
        final String sessionState = MocaUtil.toLowerCase(map.get("sessionstate"));

        switch (sessionState) {
            case "scheduledmeeting": {
                final String fromMobile = map.get("frommobile");

                // 차단된 연락처
                if (isBlockedContact(fromMobile)) return;

                // 주소록에 없는 경우
                if (DB_AddressBook.getInstance().get(fromMobile) == null) {
                    // Under these privacy settings, meetings from numbers missing from the address
                    // book are dropped.
                    switch (MocaImpl.mUserAccount.privacy.messagingAndCalls) {
                        case MY_CONTACTS:
                        case NOBODY:
                        case NOTIFY:
                            return;
                    }
                }

                final String callid = map.get("callid");

                final String data = map.get("data");
                if (!TextUtils.isEmpty(data)) {
                    // A valid meeting is reported and the host notice is skipped.
                    final MOCA_SCHEDULE_MEETING meeting = MocaUnrollXml.getScheduleMeeting("<data>" + MocaUtil.base64Decode(data) + "</data>");
                    if (meeting !=null && !TextUtils.isEmpty(meeting.id)) {
                        mUiListener.onReceivedScheduleMeeting(meeting);
                        break;
                    }
                }

                // 호스트 알림 요청이 있는 경우
                if (map.containsKey("notifytohost")) {
                    mUiListener.onReceivedHostNotify(callid, fromMobile);
                }
                break;
            }

            case "groupimdelete": {
                final String gid = map.get("groupid");
                // Group message deletes need a group and a stored message.
                if (TextUtils.isEmpty(gid)) break;

                final String imid = map.get("imid");
                final DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(imid);
                if (imValue == null) break;

                // 미디어 세션이면 미디어 레코드도 삭제한다.
                if (imValue.isSessionTypeMedia()) {
                    DB_MediaTable.getInstance().delete(imid);
                }

                DB_ImTable.getInstance().setDeleted(imid, false);

                mUiListener.onReceivedGroupDeleteIM(isLiteCall, gid, imid);
                break;
            }

            case "uifeature":
                mUiListener.onReceivedUiFeatureMsg(isLiteCall, map.get("id"), map.get("frommobile"), map.get("payload"));
                break;

            case "presentationcontrol": {
                final String callid = map.get("callid");
                final String frommobile = map.get("frommobile");

                // Presentation controls need the media row keyed by the call id.
                final DB_Common.MediaValue mediaValue= DB_MediaTable.getInstance().getByFileId(callid);
                if (mediaValue == null) {
                    break;
                }

                // 이동할 슬라이드 번호
                final String moveToSlide = map.get("movetoslide");
                if (!TextUtils.isEmpty(moveToSlide)) {
                    // Only slide numbers above 0 are stored and reported.
                    final int slideNo = MocaUtil.parseInt(moveToSlide, -1);
                    if (slideNo > 0) {
                        mDocShareSlideNo.put(callid, moveToSlide);
                        mUiListener.onPresentationMoveToSlide(mediaValue.rMobileNo, mediaValue.gid, callid, slideNo);
                    }
                }

                // 현재 발표자 전화번호
                if (map.containsKey("presenter")) {
                    final String presenter = map.get("presenter");
                    if (!TextUtils.isEmpty(presenter)) {
                        mDocSharePresenter.put(callid, presenter);
                        mUiListener.onPresenterNotify(mediaValue.rMobileNo, mediaValue.gid, callid, presenter);
                    }
                }

                final String grantcontrol = MocaUtil.toLowerCase(map.get("grantcontrol"));
                switch (grantcontrol) {
                    case "request":
                        // Grant requests and replies from this account are not reported back.
                        if (MocaImpl.isSelf(frommobile)) break;
                        mUiListener.onPresentationGrantControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, "request");
                        break;
                    case "accept":
                    case "reject":
                        if (MocaImpl.isSelf(frommobile)) break;
                        mUiListener.onPresentationGrantControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, grantcontrol);
                        break;
                    default:
                        final String revokecontrol = MocaUtil.toLowerCase(map.get("revokecontrol"));
                        switch (revokecontrol) {
                            case "request":
                            case "accept":
                            case "reject":
                                mUiListener.onPresentationRevokeControl(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, revokecontrol);
                                break;
                            default:
                                if (map.containsKey("join")) {
                                    mUiListener.onPresentationStatus(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, "join");

                                    // 현재 발표자 정보를 함께 전송한다.
                                    final String presenter = mDocSharePresenter.get(callid);
                                    // When someone else joins and a presenter is known, a notice
                                    // is posted with the joiner, presenter and page separated by
                                    // commas, for example "J,P,3".
                                    if (!MocaImpl.isSelf(frommobile) && !TextUtils.isEmpty(presenter)) {
                                        // 현재 페이지 번호를 함께 전송한다. 없으면 1번 페이지로 간주한다.
                                        int pageNo = MocaUtil.parseInt(mDocShareSlideNo.get(callid), 1);
                                        MocaRequestBuilder.postDocShareAction(mediaValue, MocaCommon.DocShareControl.Notify, frommobile + "," + presenter + "," + pageNo);
                                    }
                                } else {
                                    final String end = MocaUtil.toLowerCase(map.get("end"));
                                    if (!TextUtils.isEmpty(end)) {
                                        mUiListener.onPresentationStatus(mediaValue.rMobileNo, mediaValue.gid, callid, frommobile, end);
                                    }
                                }
                        }
                }
                break;
            }

            case "lowbandwidth": {
                final MocaCallInfo callInfo = MocaSessionController.getCallInfo(map.get("callid"));
                final String network = map.get("network");
                // Low-bandwidth notices for unknown calls, conferences or a missing network type
                // are ignored; "2g" or "3g" turns on low-bandwidth mode.
                if (callInfo==null || callInfo.isConference() || network==null) break;

                callInfo.remotePartyNwType = network;

                if (network.equals("2g") || network.equals("3g")) {
                    mMocaImpl.setLowBandwidthCall(true, callInfo, false);
                }
                break;
            }

            case "removegroup":
                // Only removals sent from this account are applied.
                if (MocaImpl.isSelf(map.get("frommobile"))) {
                    String gid = map.get("groupid");
                    mMocaImpl.removeGroup(gid);
                }
                break;

            case "conferencetimeout": {
                final String unknown = map.get("tomobile");
                // A timeout for another participant is reported as a party timeout; otherwise the
                // conference times out unless the timed-out party is this account.
                if (!TextUtils.isEmpty(unknown) && !MocaImpl.isSelf(unknown)) {
                    map.remove("tomobile");
                    map.put("mobile", unknown);
                    map.put("action", "timeout");
                    handleConference(isLiteCall, "partytimeout", map, fcmInfo);
                } else if (!MocaImpl.isSelf(map.get("mobile"))) {
                    // 내가 타임아웃이 된 경우는 무시
                    handleConference(isLiteCall, "timeout", map, fcmInfo);
                }
                break;
            }

            case "conferencereject":
                handleConference(isLiteCall, "reject", map, fcmInfo);
                break;
        }
    }

    /**
     * 연결 중이거나 수신 대기 중인 호가 일정 시간 내에 상태변화가 없을 때 처리
     */
    private class Timeout implements Runnable {
        /**
         * The call or conference id, which is also this timer's key in mTimeOut.
         */
        private final String callId;
        private final boolean isConf;

        Timeout(String callId, boolean isConf) {
            this.callId = callId;
            this.isConf = isConf;
        }

        /**
         * Removes itself from mTimeOut first, so a new timer can be armed below. A transfer in
         * progress is ended, a connecting call retries or ends, and an unanswered incoming call
         * reconnects or is rejected as "Timedout"; an active call is left alone.
         */
        @Override
        public void run() {
            removeIncomingCallTimeout(callId);

            final MocaCallInfo callInfo = MocaSessionController.getCallInfo(callId);
            if (callInfo == null) return;

            // 전환(transfer) 중인 경우 종료 콜백을 반드시 보낸다.
            if (callInfo.compareCTState("MTRXTRANSFERRING")) {
                mMocaImpl.callEnd(callId, "");
                mUiListener.onReceivedCallEnd(callInfo.getId(), "timeout");
                return;
            }

            // when call is going to be cancelled
            if (callInfo.isConnecting()) {
                if (callInfo.retryOnLBW()) {
                    mUiListener.onReceivedCallRetrying(callId, "retry");
                    setConnectingCallTimeout(callId, false);
                } else {
                    if (isConf) {
                        mMocaImpl.conferenceEnd(callInfo.getId());
                    } else {
                        mMocaImpl.callEnd(callInfo.getId());
                    }

                    mUiListener.onReceivedCallEnd(callInfo.getId(), "");
                }
            }
            // when call is going to be rejected
            else if (callInfo.isIncoming() && !callInfo.isActive()) {
                if (callInfo.reconnectOnLBW()) {
                    mUiListener.onReceivedCallRetrying(callId, "reconnect");
                    setConnectingCallTimeout(callId, false);
                } else {
                    final String reason = "Timedout";
                    if (isConf) {
                        mMocaImpl.conferenceReject(callId, true, reason);
                    } else {
                        mMocaImpl.callReject(callId, true, reason);
                    }

                    mUiListener.onReceivedCallEnd(callInfo.getId(), "timeout");
                }
            }
        }
    }
}
