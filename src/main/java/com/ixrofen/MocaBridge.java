package com.ixrofen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.brivera.android.MOCA_CONTACT;
import com.brivera.android.MOCA_DEVICE_INFO;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.Adaptor;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CalendarEventUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TonePlayer;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MocaBridge {
    private static final String TAG = "MocaBridge";
    /**
     * Value in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
     */
    public static final int CONFERENCE_ALLOWED_AFTER = 1 * 60 * 60 * 1000; // 1 hour
    /**
     * SharedPref key that saveContactDisplay writes the display-name map under and
     * getCachedDisplayName reads it back from. Both must use this same key.
     */
    private static final String SAVE_DISPLAY_NAMES = ".sdnfn.dat";

    /**
     * Holds the dialog built by showBlockedContactDialog so that the Cancel handler can dismiss
     * it. Each new show replaces it.
     */
    private static AlertDialog mBlockedContactDialog;
    /**
     * Single player reused by markPlayRingtone. A tone still playing is stopped before a new one
     * is created, so only one tone started from here plays at a time.
     */
    private static TonePlayer mTonePlayer;
    /**
     * Calls announced by push, appended by addPushCall. getPushCall searches them by id and group
     * flag; getActivePushCall returns the last one appended.
     */
    protected static List<MyFcmInfo> mRxPushCalls = new ArrayList<>();
    /**
     * Maps a conference call id to the one-to-one call id it replaces. escalateToGroupCall fills
     * it on the starting side and markRxEscalation on the receiving side; setTxEscalation and
     * setRxEscalationJoin remove entries.
     */
    private static final HashMap<String, String> mP2pEscalate2Conf = new HashMap<>();
    /**
     * Maps a conference id to the merged call ids joined with "::" on the starting side. On the
     * receiving side, markRxMergeCallsAccept stores a single old call id instead.
     */
    private static final HashMap<String, String> mMerge2Conf = new HashMap<>();

    /**
     * Device token last passed to setDeviceToken(String). setDeviceToken(boolean) resends this
     * value when push is turned back on.
     */
    private static String mToken = "";
    /**
     * Lower-cased network type from the last updateConnectionType, matched by isConnectionType.
     * Defaults to "wifi".
     */
    private static String mConnectionType = "wifi";
    /**
     * Network class that chooses which auto-download setting applies: "wifi", "mobile" or
     * "roaming".
     */
    private static String mAutoDownloadNwType = "wifi";
    /**
     * Summary text of the form "ip - type[ - class][ - operator]", built by updateConnectionType
     * and returned by getIpInfo.
     */
    private static String mIpInfo = "";
    /**
     * Chats waiting for the web server REST flag. addWaitingChatsForRestSuccess adds to it and
     * doDownloadWaitingChatsForRestSuccess drains it.
     */
    private static final List<AppCommon.ChatMsg> mWaitingChatsForRestSuccess = new ArrayList<>();
    /**
     * File ids whose download request the SDK refused. startPendingDownloads retries them.
     */
    private static final List<String> mPendingDownloads = new ArrayList<>();
    /**
     * Message ids whose thumbnail request was refused while logged out. startPendingDownloads
     * retries them.
     */
    private static final List<String> mPendingThumbDownloads = new ArrayList<>();
    /**
     * Status ids whose media download was deferred or refused. startPendingDownloads retries them.
     */
    private static final List<String> mPendingBuddyMyStatus = new ArrayList<>();
    /**
     * Group name mapped to the member numbers to add once that group exists.
     * addPendingContactsToGroup removes the entry as it uses it.
     */
    private static final HashMap<String/*name*/, /*ids*/List<String/*contact*/>> mPendingGroupCreation = new HashMap<>();
    /**
     * Queue of pictures to fetch one at a time. The first character picks group or contact and the
     * rest is the id, so "g42" fetches the picture of group 42.
     */
    private static final List<String/*"c" + contact or "g" + groupId*/> mDownloadPictures = new ArrayList<>();
    /**
     * Headset state. setSpeakerphoneOn() treats only the value 1 as plugged, so the initial -1
     * counts as no headset.
     */
    public static int mHeadsetPlugged = -1;
    /**
     * Display names in memory, keyed by group id or phone number. saveContactDisplay adds to this
     * map and saves all of it, so names from earlier calls stay in the saved copy.
     */
    private static final HashMap<String, String> mContactDisplays = new HashMap<>();

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MocaBridge() {
    }

    /**
     * Returns null on success and a localized error text on failure, so callers test for null
     * rather than a boolean. exitFromGroup, removeGroup and deleteGroup follow the same
     * convention.
     */
    public static String deleteContact(String contact) {
        if (Moca.instance().deleteContact(contact) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return null;
        }
        return Lang.getText("W107", "Unable to process. Try again later");
    }

    public static String exitFromGroup(String groupId, boolean isNotify) {
        if (Moca.instance().exitFromGroup(groupId, isNotify) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return null;
        }
        return Lang.getText("W106", "Try again later");
    }

    public static String removeGroup(String groupId) {
        if (Moca.instance().removeGroup(groupId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return null;
        }
        return Lang.getText("W106", "Try again later");
    }

    public static String deleteGroup(String groupId) {
        if (Moca.instance().deleteGroup(groupId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return null;
        }
        return Lang.getText("W106", "Try again later");
    }

    /**
     * True only if the SDK's member list for the group contains the logged-in user. A null or
     * empty list yields false.
     */
    public static boolean amIInGroup(String groupId) {
        List<MOCA_GROUP_CONTACT> list = Moca.instance().getContactsByGroupId(groupId);
        if (list == null || list.size() == 0) {
            return false;
        }
        for (MOCA_GROUP_CONTACT _contact : list) {
            if (MainActivity.isSelf(_contact.mobileNo)) {
                return true;
            }
        }
        return false;
    }

    public static boolean callStart(String contact, boolean isAv) {
        return callStart(contact, isAv, false);
    }

    /**
     * Places a one-to-one call, or with isPreReq only opens a pre-request session. Checks run in
     * this order: the contact is blocked (offer to unblock), a GSM call is active, permissions are
     * missing (request them), the other side has blocked the user, another A/V call is active, and
     * a full call to this number already exists (only show it). The result is true only when the
     * SDK accepted the request. The exception is a GSM call, where the result is isAv.
     */
    public static boolean callStart(String contact, boolean isAv, boolean isPreReq) {
        String msg, btnPostive, btnNegative;
        AppCommon.MyContact _contact = AppDataManager.getInstance().getMyContact(contact);
        // Unknown numbers get a contact record first, so the rest of the method can rely on
        // displayName and phoneNumber.
        if (_contact == null) {
            _contact = AppDataManager.getInstance().addContact(contact, null, null);
        }

        if (_contact.isBlocked) {
            msg = Lang.getText("", "Unblock %s to place a %s call", _contact.displayName, MainActivity.getAppName());
            btnPostive = Lang.getText("V146", "UNBLOCK");
            btnNegative = Lang.getText("D22", "CANCEL");
            showBlockedContactDialog(MainActivity.getThis(), null, msg, btnPostive, btnNegative, _contact.phoneNumber);
            return false;
        }

        // An ongoing phone call stops the call from being placed. The return value is isAv itself,
        // so a video request reports true and an audio request false, and nothing is started.
        if (GsmPhoneStateListener.isActive(true)) {
            return isAv;
        }
        // Video needs both camera and microphone; audio needs only the microphone. The contact is
        // stored in AppPermission.mAppPermissionCallInfo, and request code 2011 or 2010 marks
        // which kind of request was made.
        if (isAv) {
            if (AppPermission.has(AppPermissionType.CAMERA, false)
                    && AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
            } else {
                AppPermission.mAppPermissionCallInfo = contact;
                AppPermission.requestPermission(2011, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
                return false;
            }
        } else {
            if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {

            } else {
                AppPermission.mAppPermissionCallInfo = contact;
                AppPermission.requestPermission(2010, AppPermissionType.RECORD_AUDIO);
                return false;
            }
        }

        // Checked after permissions, so a user blocked by the other side still sees the permission
        // prompt first.
        if (_contact.iAmBlocked) {
            ToastMgr.add(Lang.getText("W149", "Unable to place a call now."), -1);
            return false;
        }

        if (AppDataManager.getInstance().isThereActiveAVCall()) {
            ToastMgr.add(Lang.getText("", "Call is active"), -1);
            return false;
        }

        // An existing A/V call object for this contact is reused. If it is a full call to the same
        // number, the call screen is shown and the method returns false. If it is still a
        // pre-request, its callId seeds the session buffer below.
        AppCommon.CallObj callObj = AppDataManager.getInstance().getAvCallObjByContact(contact);
        if (callObj != null && callObj.isPreRequest == false && callObj.phoneNumber.equalsIgnoreCase(_contact.phoneNumber)
                && callObj.isAv()) {
            if (BuddyProfileActivity.isActive()) {
                BuddyProfileActivity.getThis().finish();
            }
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
            return false;
        }

        // The SDK writes the new or reused session id into this buffer. sdkStatus stays null when
        // the client is not connected or not logged in, and null leads to the failure branch.
        StringBuffer returnedSessionId = new StringBuffer();
        MOCA_STATUS_CODE sdkStatus = null;
        if (OnBriveRaListener.getThis().isConnected() && MainActivity.mLoginInfo.IsActive) {
            if (isPreReq) {
                sdkStatus = Moca.instance().callPreRequest(_contact.phoneNumber, returnedSessionId, isAv);
            } else {
                // Putting the pre-request's callId into the buffer and clearing isPreRequest lets
                // the SDK start the real call on that same session.
                if (callObj != null) {
                    returnedSessionId.append(callObj.callId);
                    callObj.isPreRequest = false;
                }
                sdkStatus = Moca.instance().callStart(_contact.phoneNumber, returnedSessionId, isAv);
            }
        }

        // The stored permission context is cleared once placement has been attempted, whatever the
        // outcome.
        if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo)) {
            AppPermission.mAppPermissionCallInfo = "";
        }

        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            // A call object is created only when none existed. It starts flagged as a pre-request,
            // with sessionId and callId both set to the returned session id.
            if (callObj == null) {
                callObj = AppDataManager.getInstance().createCallObj(_contact.phoneNumber, _contact.displayName, false);
                callObj.sessionId = returnedSessionId.toString();
                callObj.isPreRequest = true;
                callObj.callId = returnedSessionId.toString();
                callObj.type = isAv ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
                AppDataManager.getInstance().addCallObj(callObj);
            }

            // Only a real call plays the outgoing tone, closes the buddy profile and opens the
            // call screen. A pre-request stays silent.
            if (!isPreReq) {
                MainActivity.getThis().playCallTone(callObj.sessionId, false, null);

                if (BuddyProfileActivity.isActive()) {
                    BuddyProfileActivity.getThis().finish();
                }
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
            }
            return true;
        }

        // endCallPreRequest acts only if it finds a call object for the contact that is still
        // flagged as a pre-request.
        if (returnedSessionId.length() != 0) {
            endCallPreRequest(callObj, contact); // there is a valid session id (callid) received from server trying to cleanup.
        }

        // The toast tells a missing network apart from other SDK failures.
        if (!MainActivity.mIsNwAvailable) {
            ToastMgr.add(Lang.getText("", "There is no internet connection. Please try again later"), -1);
        } else {
            ToastMgr.add(Lang.getText("W149", "Unable to place a call now."), -1);
        }
        return false;
    }

    /**
     * Ends a call that is still only a pre-request. When no object is passed, the call is looked
     * up by number; a full call (isPreRequest false) is left alone. The local end handler runs
     * with reason "preend" only after the SDK accepts callEnd.
     */
    public static void endCallPreRequest(AppCommon.CallObj callObj, String myPhoneNumber) {
        if (callObj == null) {
            callObj = AppDataManager.getInstance().getAvCallObjByContact(myPhoneNumber);
        }
        if (callObj != null && callObj.isPreRequest) {
            if (Moca.instance().callEnd(callObj.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                if (OnBriveRaListener.getThis() != null) {
                    OnBriveRaListener.getThis().handleCallEnd(callObj.callId, "preend");
                }
            }
        }
    }

    /**
     * Starts a conference with the given participants. If permissions are missing, they are
     * requested with context "conf" and the participant list stored, and the method returns. A
     * deleted group or another active A/V call also stops it. On success, a call object owned by
     * the logged-in user is added and the call screen opens. A subscription-required status opens
     * the subscribe dialog instead.
     */
    public static void groupCallStart(String groupId, List<String> participants, boolean isAv) {
        if (isAv) {
            if (AppPermission.has(AppPermissionType.CAMERA, false)
                    && AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
            } else {
                ToastMgr.add(AppPermissionType.CAMERA.getErrMsg(), -1);
                AppPermission.mAppPermissionCallInfo = "conf";
                AppPermission.mAppPermissionGroupCallMembers = participants;
                AppPermission.requestPermission(2011, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
                return;
            }
        } else {
            if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
            } else {
                ToastMgr.add(AppPermissionType.RECORD_AUDIO.getErrMsg(), -1);
                AppPermission.mAppPermissionCallInfo = "conf";
                AppPermission.mAppPermissionGroupCallMembers = participants;
                AppPermission.requestPermission(2010, AppPermissionType.RECORD_AUDIO);
                return;
            }
        }

        // groupId may be empty, and then this check is skipped. Only a known group flagged deleted
        // blocks the call.
        if (!TextUtils.isEmpty(groupId)) {
            AppCommon.MyGroup _myGroup = AppDataManager.getInstance().getGroup(groupId);
            if (_myGroup != null && _myGroup.isDeleted) {
                return;
            }
        }

        if (AppDataManager.getInstance().isThereActiveAVCall()) {
            ToastMgr.add(Lang.getText("", "Call is active"), -1);
            return;
        }

        StringBuffer returnedSessionId = new StringBuffer();
        MOCA_STATUS_CODE sdkStatus = null;
        if (OnBriveRaListener.getThis().isConnected() && MainActivity.mLoginInfo.IsActive) {
            // Nothing is sent while disconnected or logged out; sdkStatus then stays null and the
            // generic failure branch runs.
            sdkStatus = Moca.instance().conferenceStart(participants, returnedSessionId, isAv);
        }

        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            AppCommon.CallObj callObj = AppDataManager.getInstance().createCallObj(MainActivity.mLoginInfo.mobileNo, MainActivity.mLoginInfo.displayName, false);
            callObj.sessionId = returnedSessionId.toString();
            callObj.callId = returnedSessionId.toString();
            callObj.type = isAv ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
            callObj.setConfParties(groupId, participants);
            AppDataManager.getInstance().addCallObj(callObj);

            MainActivity.getThis().playCallTone(callObj.sessionId, false, null);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
        } else if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED) {
            AppUtils.showSubscribeDialog();
        } else {
            if (!MainActivity.mIsNwAvailable) {
                ToastMgr.add(Lang.getText("", "There is no internet connection. Please try again later"), -1);
            } else {
                ToastMgr.add(Lang.getText("W150", "Unable to place a group call now."), -1);
            }

            // The stored permission context is cleared only on failure, and only when a
            // participant list was stored with it.
            if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo)
                    && AppPermission.mAppPermissionGroupCallMembers.size() > 0) {
                AppPermission.mAppPermissionCallInfo = "";
                AppPermission.mAppPermissionGroupCallMembers.clear();
            }
        }
    }

    /**
     * Joins a scheduled meeting whose id serves as both session id and call id. Microphone
     * permission is requested first, with code 2021 and the meeting kept in AppPermission. An
     * existing call object only reopens the call screen; a GSM call or another active A/V call
     * stops the join.
     */
    public static void joinScheduledMeeting(AppCommon.MeetingInfo meetingInfo) {
        if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
        } else {
            AppPermission.mAppPermissionMeetingInfo = meetingInfo;
            AppPermission.requestPermission(2021, AppPermissionType.RECORD_AUDIO);
            return;
        }

        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(meetingInfo.id, meetingInfo.id);
        if (callObj != null) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
            return;
        } else if (GsmPhoneStateListener.isActive(true)) {
            return;
        } else if (AppDataManager.getInstance().isThereActiveAVCall()) {
            ToastMgr.add(Lang.getText("", "Call is active"), -1);
            return;
        }

        // The participant list is copied, so the SDK call and the call object do not hold the
        // meeting's own list.
        List<String> participants = new ArrayList<>(meetingInfo.participants);
        // The calendar reminder is removed only when calendar write access is already granted. The
        // true argument's effect is decided inside AppPermission.
        if (AppPermission.has(AppPermissionType.WRITE_CALENDAR, true)) {
            new CalendarEventUtils(MainActivity.getThis()).removeReminder(meetingInfo.id);
        }
        // The third argument tells the SDK whether the user is the host. The host is also the call
        // object's contact, and the third createCallObj argument below is true unless the user is
        // the host.
        if (Moca.instance().joinScheduledMeeting(meetingInfo.id, false, MainActivity.isSelf(meetingInfo.host), participants) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            String callId = meetingInfo.id;
            String contact = meetingInfo.host;
            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(contact);
            if (myContact == null) {
                myContact = AppDataManager.getInstance().addContact(contact, null, null);
            }

            // Looked up again after a successful join. A scheduled audio group call object is
            // built only when none exists yet.
            callObj = AppDataManager.getInstance().getCallObj(callId, callId);
            if (callObj == null) {
                callObj = AppDataManager.getInstance().createCallObj(myContact.phoneNumber, myContact.displayName, !MainActivity.isSelf(meetingInfo.host));
                callObj.sessionId = callId;
                callObj.callId = callId;
                callObj.type = AppCommon.CallType.Audio;
                callObj.isGroup = true;
                callObj.isScheduled = true;
                callObj.scheduledParticipants = participants;
                AppDataManager.getInstance().addCallObj(callObj);
            }
            // Connecting is set on both new and existing objects before the notification and the
            // calls-tab refresh.
            callObj.state = AppCommon.CallStatus.Connecting;
            MainActivity.getThis().showNotification(callObj.sessionId, callObj.getTypeName(), contact, null, false);
            TabTitleManager.getInstance().updateCalls();

            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
        } else {
            if (!MainActivity.mIsNwAvailable) {
                ToastMgr.add(Lang.getText("", "There is no internet connection. Please try again later"), -1);
            } else {
                ToastMgr.add(Lang.getText("W60", "Meeting join failed"), -1);
            }
        }
    }

    //************************** FCM Start **********************************//
    public static void addPushCall(String callId, String contact, boolean isVideo, boolean isGroup) {
        // Records a call announced by push. The type text comes from the two flags: video and
        // group give "groupvideo", neither gives "audio". The record goes to the end of the list,
        // so getActivePushCall returns it until another is added.
        MyFcmInfo fcm = new MyFcmInfo();
        fcm.setId(callId);
        fcm.setFrom(contact);
        String calltype = "";
        if (isVideo) {
            calltype += "video";
        } else {
            calltype += "audio";
        }
        if (isGroup) {
            calltype = "group" + calltype;
        }
        fcm.setType(calltype);
        fcm.setUserResponse("NBAVCONTENT");
        mRxPushCalls.add(fcm);
    }

    /**
     * Finds a push record by id and group flag, and removes it when asked. Returning right after
     * remove ensures the for-each never continues over the changed list. A null or empty id
     * returns null.
     */
    public static MyFcmInfo getPushCall(String callId, boolean isGroup, boolean removeCall) {
        if (TextUtils.isEmpty(callId)) {
            return null;
        }
        if (mRxPushCalls.size() != 0) {
            for (MyFcmInfo pushCall : mRxPushCalls) {
                if (pushCall.getId().equals(callId) && pushCall.isGroup() == isGroup) {
                    if (removeCall) {
                        mRxPushCalls.remove(pushCall);
                    }
                    return pushCall;
                }
            }
        }
        return null;
    }

    /**
     * The newest record is the last one appended. Returns null when the list is empty.
     */
    public static MyFcmInfo getActivePushCall() {
        if (MocaBridge.mRxPushCalls.size() != 0) {
            return MocaBridge.mRxPushCalls.get(MocaBridge.mRxPushCalls.size() - 1);
        }
        return null;
    }
    //************************** FCM End ************************************//


    public static void escalateToGroupCall(String callId, List<String> messageReceivers, boolean isVideo) {
        // Turns the current one-to-one call into a conference. It holds the existing call, starts
        // a conference with the receivers plus the other party, then sends that party a feature
        // message carrying both ids. Unlike callStart, missing microphone or camera permission
        // only shows a toast; nothing is requested.
        if (!AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
            ToastMgr.add(AppPermissionType.RECORD_AUDIO.getErrMsg(), -1);
            return;
        } else if (isVideo && !AppPermission.has(AppPermissionType.CAMERA, false)) {
            ToastMgr.add(AppPermissionType.CAMERA.getErrMsg(), -1);
            return;
        } else if (TextUtils.isEmpty(callId)) {
            return;
        }

        AppCommon.CallObj callObjToHold, callObjToCreate;
        StringBuffer returnedSessionId = new StringBuffer();
        MOCA_STATUS_CODE sdkStatus = null;
        // sdkStatus is reassigned at each step, so the check after this block reflects the last
        // SDK call made: hold, conference start, or the feature-message send.
        if (OnBriveRaListener.getThis().isConnected() && MainActivity.mLoginInfo.IsActive) {
            callObjToHold = AppDataManager.getInstance().getCallObj(callId, callId);

            sdkStatus = Moca.instance().callHold(callId);
            if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                if (callObjToHold != null) {
                    callObjToHold.isHold = true;
                }
                callObjToCreate = AppDataManager.getInstance().getCallObj(callId, callId);
                // The held call's other party is added to messageReceivers unless already present.
                // The list passed in is modified in place.
                if (!messageReceivers.contains(callObjToCreate.phoneNumber)) {
                    messageReceivers.add(callObjToCreate.phoneNumber);
                }
                sdkStatus = Moca.instance().conferenceStart(messageReceivers, returnedSessionId, isVideo);
                if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    // ChatUtils packs the old call id and the new conference id into one message.
                    // markRxEscalation reads the same pair back with getP2pToGroupIds.
                    String msg = ChatUtils.getP2pToGroupMsg(callId, returnedSessionId.toString());
                    String requestGuid = UUID.randomUUID().toString();
                    sdkStatus = Moca.instance().sendUiFeatureMsg(requestGuid, callObjToCreate.phoneNumber, msg);
                } else {
                    ToastMgr.add(Lang.getText("", "Unable to escalate to group call now.."), -1);
                }
            } else {
                ToastMgr.add(Lang.getText("", "Unable to escalate to group call now."), -1);
            }
        }

        // Success needs both an OK status and a session id. The old call is tagged "p2pconvert",
        // and the new auto-accepted conference object is mapped back to the old call in
        // mP2pEscalate2Conf for setTxEscalation.
        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK && returnedSessionId.length() != 0) {
            callObjToCreate = AppDataManager.getInstance().getCallObj(callId, callId);
            callObjToCreate.extras.put("p2pconvert", "true");

            AppCommon.CallObj callObjNew = AppDataManager.getInstance().createCallObj(MainActivity.mLoginInfo.mobileNo, MainActivity.mLoginInfo.displayName, false);
            callObjNew.sessionId = returnedSessionId.toString();
            callObjNew.callId = returnedSessionId.toString();
            callObjNew.isAutoAccept = true;
            callObjNew.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
            callObjNew.extras.put("p2pconvert", "true");
            callObjNew.setConfParties("", messageReceivers);

            mP2pEscalate2Conf.put(returnedSessionId.toString(), callId);
            AppDataManager.getInstance().addCallObj(callObjNew);

            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObjNew.sessionId);
        } else {
            // We are here means it is error case.
            ToastMgr.add(Lang.getText("W150", "Unable to place a group call now."), -1);
        }
    }

    /**
     * Receiving-side half. The message must yield exactly two ids, old call first and conference
     * second; the pair is stored as conference to old call. Any other shape is ignored.
     */
    public static void markRxEscalation(String escalationMsg) {
        String msgs[] = ChatUtils.getP2pToGroupIds(escalationMsg);
        if (msgs != null && msgs.length == 2) {
            String p2pCallId = msgs[0];
            String confCallId = msgs[1];
            mP2pEscalate2Conf.put(confCallId, p2pCallId);
        }
    }

    /**
     * Removes this conference's mapping. If the old call still exists, it is tagged, ended locally
     * once the SDK accepts callEnd, and the conference is joined. Returns true whenever the old
     * call was found, even if the join fails. Since the entry is removed, a second call for the
     * same conference returns false.
     */
    public static boolean setRxEscalationJoin(String confCallId, boolean isAV) {
        boolean rxEscalated = false;
        AppCommon.CallObj callObj;
        String callId = mP2pEscalate2Conf.remove(confCallId);
        if (!TextUtils.isEmpty(callId)) {
            callObj = AppDataManager.getInstance().getCallObj(callId, callId);
            if (callObj != null) {
                rxEscalated = true;
                callObj.extras.put("p2pconvert", "true");
                // The old call is ended before the conference join, so both calls are never active
                // together on this side.
                if (Moca.instance().callEnd(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    OnBriveRaListener.getThis().handleCallEnd(callId, "end");
                }
                if (Moca.instance().conferenceJoin(confCallId, isAV) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("", "Unable to escalate to group call."), -1);
                }
            }
        }
        return rxEscalated;
    }

    /**
     * Reads without removing, so the entry can be checked before setTxEscalation consumes it.
     */
    public static String getTxEscalation(String txConfCallId) {
        return mP2pEscalate2Conf.get(txConfCallId);
    }

    /**
     * Starting-side completion. Status "failed" drops the conversion tag and, if the old call was
     * held, unholds it and shows a toast. Status "success" replaces the tag with "p2pterminated".
     * Any other status only removes the mapping. The old call is looked up with a null first
     * argument and the call id.
     */
    public static void setTxEscalation(String txConfCallId, String status) {
        AppCommon.CallObj callObj;
        String callId = mP2pEscalate2Conf.remove(txConfCallId);
        if (!TextUtils.isEmpty(callId)) {
            callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj != null && status.equals("failed")) {
                callObj.extras.remove("p2pconvert");
                if (callObj.isHold) {
                    if (Moca.instance().callUnhold(callObj.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        callObj.isHold = false;
                    }
                    ToastMgr.add(Lang.getText("", "Unable to escalate to group call."), -1);
                }
            }

            // Fetched and assigned again, so the success check works even when the failed branch
            // found nothing.
            if ((callObj = AppDataManager.getInstance().getCallObj(null, callId)) != null && status.equals("success")) {
                callObj.extras.remove("p2pconvert");
                callObj.extras.put("p2pterminated", "true");
            }
        }
    }

    /* Merge 2 or more calls */
    public static void p2p2MergeCalls(List<String> callIdsToMerge, List<String> extraParticipants, boolean isVideo) {
        // Merges calls into one conference. Every listed call not yet on hold is put on hold. If
        // one of them is already a group call, it becomes the target; otherwise a new empty
        // conference is started. sdkStatus starts as FAILED, so the else-if branch below runs
        // exactly when an existing conference was found and no new one started.
        if (callIdsToMerge.size() == 0) {
            return;
        }

        AppCommon.CallObj callObj, callObjToCreate, existingConf = null;
        StringBuffer returnedSessionId = new StringBuffer();
        MOCA_STATUS_CODE sdkStatus = MOCA_STATUS_CODE.MOCA_STATUS_FAILED;
        if (OnBriveRaListener.getThis().isConnected() && MainActivity.mLoginInfo.IsActive) {
            for (int i = 0; i < callIdsToMerge.size(); i++) {
                String callId = callIdsToMerge.get(i);
                callObj = AppDataManager.getInstance().getCallObj(callId, callId);
                if (callObj != null) {
                    if (callObj.isGroup) {
                        existingConf = callObj;
                    }

                    // isHold is flipped only after the SDK accepts the hold, so the flag follows
                    // the SDK's state.
                    if (!callObj.isHold) {
                        if (Moca.instance().callHold(callObj.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            callObj.isHold = !callObj.isHold;
                        }
                    }
                }
            }

            // The new conference starts with no participants. The merge list is stored in
            // mMerge2Conf, and mergeCallsAddParticipants reads it to invite them.
            if (existingConf == null) {
                List<String> participants = new ArrayList<>();
                sdkStatus = Moca.instance().conferenceStart(participants, returnedSessionId, isVideo);
            }
        }

        // New-conference path. Every merged call and the new auto-accepted conference object are
        // tagged "mergecalls". The conference id is mapped to the call ids joined by "::", so
        // ["a","b"] becomes "a::b".
        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK && !TextUtils.isEmpty(returnedSessionId)) {
            for (String _callId : callIdsToMerge) {
                callObj = AppDataManager.getInstance().getCallObj(_callId, _callId);
                callObj.extras.put("mergecalls", "true");
            }

            String callIdsToMergeStr = TextUtils.join("::", callIdsToMerge);
            callObjToCreate = AppDataManager.getInstance().createCallObj(MainActivity.mLoginInfo.mobileNo, MainActivity.mLoginInfo.displayName, false);
            callObjToCreate.sessionId = returnedSessionId.toString();
            callObjToCreate.callId = returnedSessionId.toString();
            callObjToCreate.isAutoAccept = true;
            callObjToCreate.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
            callObjToCreate.extras.put("mergecalls", "true");

            mMerge2Conf.put(returnedSessionId.toString(), callIdsToMergeStr);
            callObjToCreate.setConfParties("", extraParticipants);

            AppDataManager.getInstance().addCallObj(callObjToCreate);
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObjToCreate.sessionId);
        } else if (existingConf != null) {
            // Existing-conference path. The conference's own id is removed from the list passed
            // in, which changes that list in place. The loop breaks right after remove, so the
            // for-each never continues over the changed list.
            for (String _callId : callIdsToMerge) {
                if (existingConf.callId.equals(_callId)) {
                    callIdsToMerge.remove(_callId);
                    break;
                }
            }

            for (String _callId : callIdsToMerge) {
                callObj = AppDataManager.getInstance().getCallObj(_callId, _callId);
                callObj.extras.put("mergecalls", "true");
            }

            String callIdsToMergeStr = TextUtils.join("::", callIdsToMerge);
            // Duplicates are dropped by passing the list through a HashSet. Working on a copy
            // leaves extraParticipants as given, but the resulting order is whatever order the set
            // yields.
            List<String> _extraParticipants = new ArrayList<>(extraParticipants);
            HashSet<String> hs = new HashSet<>(_extraParticipants);
            _extraParticipants.clear();
            _extraParticipants.addAll(hs);

            existingConf.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
            existingConf.extras.put("mergecalls", "true");
            mMerge2Conf.put(existingConf.callId, callIdsToMergeStr);
            existingConf.setConfParties("", _extraParticipants);
            // Unlike the new-conference path, the invitations are sent here.
            mergeCallsAddParticipants(existingConf.callId);

            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, existingConf.sessionId);
        } else {
            ToastMgr.add(Lang.getText("W156", "Unable to merge call now."), -1);
        }
    }

    /**
     * Invites the parties of the stored merged calls into confId. Phone numbers are collected from
     * the call objects in order, skipping missing objects and repeated numbers. Each party gets a
     * feature message built from the old call id at the same index and the conference id. All
     * parties are then added in one SDK call. Without a stored, non-empty mapping, nothing
     * happens.
     */
    public static void mergeCallsAddParticipants(String confId) {
        if (TextUtils.isEmpty(confId) || !mMerge2Conf.containsKey(confId)) {
            return;
        }

        String callIdsToMergeStr = mMerge2Conf.get(confId);
        if (TextUtils.isEmpty(callIdsToMergeStr)) {
            return;
        }

        AppCommon.CallObj callObj;
        // Splits "a::b" back into ["a","b"], reversing the TextUtils.join done when the mapping
        // was stored.
        String callIdsToMerge[] = TextUtils.split(callIdsToMergeStr, ("::"));
        List<String> participants = new ArrayList<>();
        for (String _callId : callIdsToMerge) {
            callObj = AppDataManager.getInstance().getCallObj(_callId, _callId);
            if (callObj != null && !participants.contains(callObj.phoneNumber)) {
                participants.add(callObj.phoneNumber);
            }
        }

        List<String> _oldCallIds = new ArrayList<>();
        Collections.addAll(_oldCallIds, callIdsToMerge);
        for (int i = 0; i < participants.size(); i++) {
            String messageContent = ChatUtils.getMergeCallsMsg(_oldCallIds.get(i), confId);
            String requestGuid = UUID.randomUUID().toString();
            Moca.instance().sendUiFeatureMsg(requestGuid, participants.get(i), messageContent);
        }
        // Participants are added even if some feature messages fail, since the send results are
        // not checked.
        Moca.instance().conferenceAddParticipants(confId, participants);
    }

    /**
     * Receiving-side merge accept. The data must yield exactly two ids, old call first and new
     * conference second; they are stored as conference to old call, and setRxMergeCallsJoin
     * consumes the entry.
     */
    public static void markRxMergeCallsAccept(String acceptData) {
        String msgs[] = ChatUtils.getMergeCallsConfId(acceptData);

        if (msgs != null && msgs.length == 2) {
            String oldCallId = msgs[0];
            String newConfId = msgs[1];
            mMerge2Conf.put(newConfId, oldCallId);
        }
    }

    /**
     * Starting-side merge completion, applied to each id in the "::" list with the same "failed"
     * and "success" handling as setTxEscalation. Unlike setTxEscalation, the mapping is read here
     * but not removed.
     */
    public static void setTxMergeCalls(String confId, String status) {
        AppCommon.CallObj callObj;
        String callIdsToMergeStr = mMerge2Conf.get(confId);
        if (!TextUtils.isEmpty(callIdsToMergeStr)) {
            for (String _callId : TextUtils.split(callIdsToMergeStr, "::")) {
                callObj = AppDataManager.getInstance().getCallObj(null, _callId);
                if (callObj != null && status.equals("failed")) {
                    callObj.extras.remove("mergecalls");
                    if (callObj.isHold) {
                        if (Moca.instance().callUnhold(callObj.callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            callObj.isHold = false;
                        }
                        ToastMgr.add(Lang.getText("T71", "Unable to merge call."), -1);
                    }
                }

                if (callObj != null && status.equals("success")) {
                    callObj.extras.remove("mergecalls");
                    callObj.extras.put("p2pterminated", "true");
                }
            }
        }
    }

    public static String getTxMergeCalls(String confId) {
        return mMerge2Conf.get(confId);
    }

    /**
     * Same steps as setRxEscalationJoin, but for merges. It removes the mapping, tags the old call
     * "mergecalls", ends that call, and joins the conference. Returns true when the old call was
     * found.
     */
    public static boolean setRxMergeCallsJoin(String confCallId, boolean isAV) {
        boolean rxEscalated = false;
        AppCommon.CallObj callObj;
        String callId = mMerge2Conf.remove(confCallId);
        if (!TextUtils.isEmpty(callId)) {
            callObj = AppDataManager.getInstance().getCallObj(callId, callId);
            if (callObj != null) {
                rxEscalated = true;
                callObj.extras.put("mergecalls", "true");
                if (Moca.instance().callEnd(callId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    OnBriveRaListener.getThis().handleCallEnd(callId, "end");
                }
                if (Moca.instance().conferenceJoin(confCallId, isAV) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("T71", "Unable to merge call."), -1);
                }
            }
        }
        return rxEscalated;
    }


    /**
     * Returns 0 while login has failed, so the SDK is not asked for counts in that state.
     */
    public static int getUnreadCount(boolean isGroup, String phoneNumberOrGroupId) {
        if (!OnBriveRaListener.getThis().isLoginFailure()) {
            return Moca.instance().getUnreadCount(isGroup, phoneNumberOrGroupId);
        }
        return 0;
    }

    /**
     * Sends the current location once per session unless useCachedLocation forces a resend.
     * Without fine-location permission or a tracker, empty strings are sent. If sending fails
     * while logged in, it retries after 5 seconds with tryCount - 1 for as long as the count is
     * above 1. So tryCount 3 gives one attempt plus two retries.
     */
    public static void sendLocationToServer(int tryCount, boolean useCachedLocation) {
        if (!useCachedLocation && MainActivity.mLoginInfo.isLocationSent) {
            return;
        }
        // Final copy of tryCount so the anonymous Runnable can read it.
        final int retryCount = tryCount;
        MOCA_STATUS_CODE sdkStatus;
        double lati = 0;
        double longi = 0;
        String lat = "";
        String lng = "";
        if (AppPermission.has(AppPermissionType.ACCESS_FINE_LOCATION, false)) {
            ContactMapFragment.setGpsTracker();
            if (ContactMapFragment.mGpsTrack != null) {
                Location location = ContactMapFragment.mGpsTrack.getLocation();
                lati = location.getLatitude();
                lat = lati + "";
                longi = location.getLongitude();
                lng = longi + "";
            }
        }
        sdkStatus = Moca.instance().setLocation(lat, lng);
        // isLocationSent records only the latest attempt, so a failure clears a flag set by an
        // earlier success.
        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            MainActivity.mLoginInfo.isLocationSent = true;
        } else {
            MainActivity.mLoginInfo.isLocationSent = false;
        }

        if (MainActivity.mLoginInfo.IsActive && !MainActivity.mLoginInfo.isLocationSent && retryCount > 1) {
            if (MainActivity.getThis() != null) { // Check if app is alive.
                MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the delay ends, because the login state, the sent
                        // flag or the activity may have changed during those 5 seconds.
                        if (MainActivity.mLoginInfo.IsActive && !MainActivity.mLoginInfo.isLocationSent && MainActivity.getThis() != null) {
                            sendLocationToServer(retryCount - 1, false);
                        }
                    }
                }, 5000L);
            }
        }
    }

    /**
     * Returns an empty list for an empty id or a temporary group id, without asking the SDK.
     * Otherwise each SDK member is wrapped as an app contact.
     */
    public static List<AppCommon.MyContact> getContactsByGroupId(String groupId) {
        List<AppCommon.MyContact> members = new ArrayList<>();
        if (TextUtils.isEmpty(groupId)) {
            return members;
        }
        if (AppUtils.isTempGroupId(groupId)) {
            return members;
        }
        List<MOCA_GROUP_CONTACT> sdkMem = Moca.instance().getContactsByGroupId(groupId);
        if (sdkMem == null || sdkMem.size() == 0) {
        } else {
            for (MOCA_GROUP_CONTACT mem : sdkMem) {
                members.add(new AppCommon.MyContact(mem));
            }
        }
        return members;
    }

    /**
     * Wraps each blocked SDK contact. Always returns a list, which is empty when the SDK returns
     * none.
     */
    public static List<AppCommon.MyContact> getBlockedContacts() {
        List<AppCommon.MyContact> contacts = new ArrayList<>();
        List<MOCA_CONTACT> sdkContacts = Moca.instance().getBlockedContacts();
        if (sdkContacts != null && sdkContacts.size() != 0) {
            for (MOCA_CONTACT _cn : sdkContacts) {
                contacts.add(new AppCommon.MyContact(false, _cn));
            }
        }
        return contacts;
    }

    /**
     * The token is stored first, so setDeviceToken(boolean) can send it later even when it is not
     * sent now. It is sent only when settings exist and push notifications are enabled.
     */
    public static void setDeviceToken(String token) {
        mToken = token;
        if (SettingsDataManager.getInstance() == null) return;
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if (settings == null) return;
        if (settings.notifications.pushNotification) {
            Moca.instance().setDeviceToken(mToken);
        }
    }

    /**
     * true resends the stored token and false deletes it at the SDK. Returns whether the SDK
     * accepted.
     */
    public static boolean setDeviceToken(boolean setToken) {
        MOCA_STATUS_CODE code = setToken ? Moca.instance().setDeviceToken(mToken) : Moca.instance().deleteDeviceToken();
        return code == MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Rebuilds the connection state from the active adapter. Both fields fall back to "wifi" when
     * the adapter cannot be read. Otherwise the type comes from the adapter, and the download
     * class is "wifi" for any type containing "wifi", else "roaming" or "mobile". The data SIM
     * operator is preferred, then the network operator name. Example: type "mobile" while roaming
     * on operator Op gives "ip - mobile - roaming - Op".
     */
    protected static void updateConnectionType() {
        mConnectionType = "wifi";
        mAutoDownloadNwType = "wifi";
        String info = "", roaming = "";
        Adaptor adaptor = new Adaptor(MainActivity.getThis());
        if (adaptor.update() && adaptor.isValid()) {
            mConnectionType = adaptor.mInfo.type.toLowerCase();
            info = adaptor.mInfo.ip;
            roaming = Adaptor.getDataSimOperator(MainActivity.getThis());
            if (TextUtils.isEmpty(roaming)) {
                roaming = adaptor.mInfo.networkOperatorName;
            }

            if (mConnectionType.contains("wifi")) {
                mAutoDownloadNwType = "wifi";
            } else {
                if (adaptor.mInfo.isRoaming) {
                    mAutoDownloadNwType = "roaming";
                } else {
                    mAutoDownloadNwType = "mobile";
                }
            }
        }
        mIpInfo = info + " - " + mConnectionType;
        // The class is appended only when it differs from the type, so a Wi-Fi link reads "ip -
        // wifi" rather than "ip - wifi - wifi".
        if (!mConnectionType.equals(mAutoDownloadNwType)) {
            mIpInfo += " - " + mAutoDownloadNwType;
        }
        if (!TextUtils.isEmpty(roaming)) mIpInfo += " - " + roaming;
        Moca.instance().setConnectionType(mConnectionType);
    }


    public static String getIpInfo() {
        return MainActivity.mLoginInfo.IsActive ? mIpInfo : "Not connected";
    }

    /**
     * Case-insensitive match of the current type against any given name. No names, or an empty
     * current type, yields false.
     */
    protected static boolean isConnectionType(String... connectionsTypes) {
        if (TextUtils.isEmpty(mConnectionType) || connectionsTypes == null || connectionsTypes.length == 0) {
            return false;
        }
        for (String connection : connectionsTypes) {
            if (mConnectionType.equalsIgnoreCase(connection)) {
                return true;
            }
        }
        return false;
    }

    public static void downloadFileByChat(AppCommon.ChatMsg chatObj) {
        downloadFileByChat(chatObj, false);
    }

    /**
     * Starts a download for a chat attachment. Unless forced, chats older than a fixed cutoff
     * checked by FileUtils are skipped. For media that needs a thumbnail, when neither the file
     * nor the thumbnail exists, the thumbnail is requested first, and the full file too once the
     * SDK accepts. Otherwise only the file is fetched, and only if it is missing.
     */
    public static void downloadFileByChat(AppCommon.ChatMsg chatObj, boolean forceDownload) {
        if (!forceDownload) {
            if (FileUtils.isChatThanOlder06092021(chatObj)) {
                return;
            }
        }
        boolean chatNeedThumbnailSupport = chatObj.isNeedThumbnailSupport();

        // The thumbnail path is refreshed first, so the checks below see a thumbnail that is
        // already on disk.
        chatObj.ft.thumbnailPath = MocaBridge.getThumbPathByChatMsg(chatObj);
        if (chatNeedThumbnailSupport && !FileUtils.isValidFile(chatObj.ft.path) && !FileUtils.isValidFile(chatObj.ft.thumbnailPath)) {
            // Thumbnail is not yet downloaded, so downloading thumbnail.
            MOCA_STATUS_CODE temp = Moca.instance().downloadThumbnail(chatObj.id);
            // When the thumbnail request is refused while logged out, the id is queued for
            // startPendingDownloads. This happens only if auto-download allows this file type on
            // the current network.
            if (temp != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                /* Any message whether its incoming or outgoing, download request should happen. */
                if (autoDownload(chatObj.ft.name)) {
                    if (!MainActivity.mLoginInfo.IsActive) {
                        if (!FileUtils.isValidFile(chatObj.ft.thumbnailPath)) {
                            mPendingThumbDownloads.add(chatObj.id);
                        }
                    }
                }
            } else {
                // Thumbnail request accepted; also request the file.
                Moca.instance().downloadFile(chatObj.id);
            }
        } else {
            if (!FileUtils.isValidFile(chatObj.ft.path)) {
                downloadFile(chatObj, forceDownload);
            }
        }
    }

    /**
     * With downloadAnyWay, the auto-download rule is skipped and a failure shows a toast.
     * Otherwise the rule applies and a refused request is queued silently in mPendingDownloads.
     * Both paths need login and skip files already on disk.
     */
    public static void downloadFile(AppCommon.ChatMsg chatObj, boolean downloadAnyWay) {
        if (downloadAnyWay) {
            // Skip if already downloaded
            if (MainActivity.mLoginInfo.IsActive && !FileUtils.isValidFile(chatObj.ft.path)) {
                handleSDKReturnStatusCode(Moca.instance().downloadFile(chatObj.ft.id), "downloadFile1", true, "");
            }
        } else {
            /* Any message whether its incoming or outgoing, download request should happen. */
            if (autoDownload(chatObj)) {
                // Skip if already downloaded
                if (MainActivity.mLoginInfo.IsActive && !FileUtils.isValidFile(chatObj.ft.path)) {
                    MOCA_STATUS_CODE code = Moca.instance().downloadFile(chatObj.ft.id);
                    if (!handleSDKReturnStatusCode(code, "downloadFile2", false, "")) {
                        mPendingDownloads.add(chatObj.ft.id);
                    }
                }
            }
        }
    }

    /**
     * Builds the thumbnail path for a message the user sent: the sent folder for its type plus the
     * id and "_thumbnail.jpg". Image id "m1" gives imageSentDir + "m1_thumbnail.jpg". Other chat
     * types return null.
     */
    public static String getThumbPathOfSelfMsg(AppCommon.ChatMsg chatObj) {
        String str = null;
        if (chatObj.type == AppCommon.ChatType.FtImage) {
            str = FileUtils.getImageSentDir() + chatObj.id + "_" + "thumbnail.jpg";
        } else if (chatObj.type == AppCommon.ChatType.FtVideo) {
            str = FileUtils.getVideoSentDir() + chatObj.id + "_" + "thumbnail.jpg";
        } else if (chatObj.type == AppCommon.ChatType.FtAudio) {
            str = FileUtils.getAudioSentDir() + chatObj.id + "_" + "thumbnail.jpg";
        } else if (chatObj.type == AppCommon.ChatType.FtFile) {
            str = FileUtils.getDocsSentDir() + chatObj.id + "_" + "thumbnail.jpg";
        }
        return str;
    }

    /**
     * Finds a received thumbnail. A valid stored path is kept; otherwise the type's folder is
     * tried with png, then jpg, then jpeg. If none exists, the stored path is returned even if it
     * is invalid. Types other than image, video and audio use the documents folder.
     */
    public static String getThumbPathByChatMsg(AppCommon.ChatMsg chatObj) {
        if (FileUtils.isValidFile(chatObj.ft.thumbnailPath)) {
            return chatObj.ft.thumbnailPath;
        }
        String str = null;
        if (chatObj.type == AppCommon.ChatType.FtImage) {
            str = FileUtils.getImageDir() + chatObj.id + "_" + "thumbnail.";
        } else if (chatObj.type == AppCommon.ChatType.FtVideo) {
            str = FileUtils.getVideoDir() + chatObj.id + "_" + "thumbnail.";
        } else if (chatObj.type == AppCommon.ChatType.FtAudio) {
            str = FileUtils.getAudioDir() + chatObj.id + "_" + "thumbnail";
        } else {
            str = FileUtils.getDocsDir() + chatObj.id + "_" + "thumbnail.";
        }
        if (FileUtils.isValidFile(str + ("png"))) {
            return str + ("png");
        } else if (FileUtils.isValidFile(str + ("jpg"))) {
            return str + ("jpg");
        } else if (FileUtils.isValidFile(str + ("jpeg"))) {
            return str + ("jpeg");
        }
        return chatObj.ft.thumbnailPath;
    }

    /**
     * Turns an SDK status into a boolean. On failure, a toast appears only when requested: errCode
     * is used as the text when given, else the generic message.
     */
    public static boolean handleSDKReturnStatusCode(MOCA_STATUS_CODE statusCode, String toastText, boolean showToastInCaseOfFailure, String errCode) {
        if (statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return true/*success*/;
        } else if (showToastInCaseOfFailure) {
            if (!TextUtils.isEmpty(errCode)) {
                ToastMgr.add(errCode, -1);
            } else {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
            }
            return false;
        }
        return false;
    }

    /**
     * Fetches media for a status that has neither a valid thumbnail nor its file. Before the REST
     * flag is set, or when the SDK refuses, the id is queued for startPendingDownloads. Returns
     * true only when a request was accepted now.
     */
    public static boolean downloadMyStatusFile(AppCommon.MyStatus myStatus) {
        if (MainActivity.mLoginInfo.IsActive && myStatus.isMedia() && !myStatus.isValidThumbPathByStatusID(myStatus.id) && !myStatus.isFtAvailable()) {
            if (!MainActivity.mLoginInfo.isWebServerRestReady) {
                mPendingBuddyMyStatus.add(myStatus.id);
            } else {
                MOCA_STATUS_CODE status = Moca.instance().downloadFile(myStatus.id);
                if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    return true;
                } else {
                    mPendingBuddyMyStatus.add(myStatus.id);
                }
            }
        }
        return false;
    }

    /**
     * Messages older than the first login are never auto-downloaded. DocShare messages always are,
     * and every other type depends on the media settings.
     */
    private static boolean autoDownload(AppCommon.ChatMsg msg) {
        if (msg.msgAt < SharedPref.getFirstLoginAt()) {/*This feature available only for new messages. Don't download for old chats*/
            return false;
        }
        if (msg.type == AppCommon.ChatType.DocShare) {
            return true;
        }
        return autoDownload(msg.ft.name);
    }

    /**
     * filePath is overwritten with its MIME type, and that type is checked against the media list
     * set for the current network class. An unexpected class leaves the result false.
     */
    private static boolean autoDownload(String filePath) {
        boolean isDownload = false;
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        filePath = FileUtils.getMimeType(filePath, false);
        switch (mAutoDownloadNwType) {
            case "wifi":
                isDownload = isAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingWifi, filePath);
                break;

            case "mobile":
                isDownload = isAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingMobileData, filePath);
                break;

            case "roaming":
                isDownload = isAutoDownload(settings.chatsAndCalls.mediaAutoDownload.whenUsingRome, filePath);
                break;

            default:
                break;
        }
        return isDownload;
    }

    /**
     * Downloads at once when the REST flag is set; otherwise the chat waits in the queue for
     * doDownloadWaitingChatsForRestSuccess.
     */
    public static void addWaitingChatsForRestSuccess(AppCommon.ChatMsg chatObj) {
        if (MainActivity.mLoginInfo.isWebServerRestReady) {
            downloadFileByChat(chatObj);
        } else {
            mWaitingChatsForRestSuccess.add(chatObj);
        }
    }

    /**
     * Drains the queue from index 0 with no increment, because each remove shifts the list. Only
     * images under 10485760 bytes (10 * 1024 * 1024) are downloaded; every other queued chat is
     * dropped without a download.
     */
    public static void doDownloadWaitingChatsForRestSuccess() {
        for (int i = 0; i < mWaitingChatsForRestSuccess.size(); ) {
            AppCommon.ChatMsg chatObj = mWaitingChatsForRestSuccess.remove(i);
            boolean download = false;
            if (chatObj.type == AppCommon.ChatType.FtImage) {
                if (chatObj.ft.total < 10485760L) {
                    download = true;
                }
            }

            if (download) {
                downloadFileByChat(chatObj);
            }
        }
    }

    /**
     * Retries the three pending queues while logged in. Each queue is walked from the end, and an
     * entry is removed only after the SDK accepts it. Any queue left non-empty schedules a full
     * new pass after 5 seconds with retryCount - 1, until the count reaches 1. Since each block
     * schedules on its own, one pass can schedule up to three follow-ups.
     */
    public static void startPendingDownloads(int retryCount) {
        // Thumbs download.
        {
            if (MainActivity.mLoginInfo.IsActive && mPendingThumbDownloads.size() != 0) {
                for (int i = mPendingThumbDownloads.size() - 1; i >= 0; i--) {
                    String msgId = mPendingThumbDownloads.get(i);
                    // Walking from the last index means a removal never shifts the entries still
                    // to be visited.
                    MOCA_STATUS_CODE sdkStatus = Moca.instance().downloadThumbnail(msgId);
                    if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mPendingThumbDownloads.remove(msgId);
                    }
                }

                if (MainActivity.mLoginInfo.IsActive && mPendingThumbDownloads.size() != 0 && retryCount > 1) {
                    if (MainActivity.getThis() != null) { // Check if app is alive.
                        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPendingDownloads(retryCount - 1);
                            }
                        }, 5000L);
                    }
                }
            }
        }

        // Main download.
        {
            if (MainActivity.mLoginInfo.IsActive && mPendingDownloads.size() != 0) {
                for (int i = mPendingDownloads.size() - 1; i >= 0; i--) {
                    String msgId = mPendingDownloads.get(i);
                    MOCA_STATUS_CODE sdkStatus = Moca.instance().downloadFile(msgId);
                    if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mPendingDownloads.remove(msgId);
                    }
                }

                if (MainActivity.mLoginInfo.IsActive && mPendingDownloads.size() != 0 && retryCount > 1) {
                    if (MainActivity.getThis() != null) { // Check if app is alive.
                        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPendingDownloads(retryCount - 1);
                            }
                        }, 5000L);
                    }
                }
            }
        }

        // Buddy My Status download.
        {
            if (MainActivity.mLoginInfo.IsActive && mPendingBuddyMyStatus.size() != 0) {
                for (int i = mPendingBuddyMyStatus.size() - 1; i >= 0; i--) {
                    String statusId = mPendingBuddyMyStatus.get(i);
                    MOCA_STATUS_CODE sdkStatus = Moca.instance().downloadFile(statusId);
                    if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mPendingBuddyMyStatus.remove(statusId);
                    }
                }

                if (MainActivity.mLoginInfo.IsActive && mPendingBuddyMyStatus.size() != 0 && retryCount > 1) {
                    if (MainActivity.getThis() != null) { // Check if app is alive.
                        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPendingDownloads(retryCount - 1);
                            }
                        }, 5000L);
                    }
                }
            }
        }
    }

    /**
     * While logged in, re-sends pending status uploads and then pending deletions. Uploads go from
     * the last index to the first, and only text statuses are removed from the pending store on
     * success. A retry after 5 seconds is scheduled when the list fetched at the start was
     * non-empty and retryCount is above 1.
     */
    public static void startPendingUploadMyStatus(int retryCount) {
        if (MainActivity.mLoginInfo.IsActive) {

        } else {
            return;
        }
        // Add status
        List<AppCommon.MyStatus> pendingStatues = AppDataManager.getInstance().getPendingMyStatus();
        if (pendingStatues.size() != 0) {
            for (int i = pendingStatues.size() - 1; i >= 0; i--) {
                AppCommon.MyStatus myStatus = pendingStatues.get(i);
                StringBuffer w2ResponseStatusId = new StringBuffer(myStatus.id);
                MOCA_STATUS_CODE sdkStatus = Moca.instance().updateMyStatus(myStatus.type, myStatus.payload, myStatus.caption, w2ResponseStatusId);
                if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK && myStatus.type == MocaSettings.MOCA_MYSTATUS_TYPE.Text) {
                    AppDataManager.getInstance().removePendingMyStatus(myStatus.id);
                }
            }

            if (MainActivity.mLoginInfo.IsActive && pendingStatues.size() != 0 && retryCount > 1) {
                if (MainActivity.getThis() != null) { // Check if app is alive.
                    MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPendingUploadMyStatus(retryCount - 1);
                        }
                    }, 5000L);
                }
            }
        }

        // Deletions are tried once per call and schedule no retry of their own; they run again
        // only when this method is called again.
        List<String> pendingDeleteStatues = AppDataManager.getInstance().getPendingDeleteMyStatus();
        // Delete status
        for (int i = pendingDeleteStatues.size() - 1; i >= 0; i--) {
            String statusId = pendingDeleteStatues.get(i);
            MOCA_STATUS_CODE sdkStatus = Moca.instance().deleteMyStatus(statusId);
            if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                AppDataManager.getInstance().removePendingDeleteMyStatus(statusId);
            }
        }
    }

    /**
     * Checks a MIME type against the chosen media kinds by substring, so "image/png" matches
     * Images. All_Media returns true at once. Kinds without a case here never set the result.
     */
    private static boolean isAutoDownload(List<AppCommon.MediaType> mediaTypes, String filePath) {
        boolean isDownload = false;
        for (AppCommon.MediaType mediaType : mediaTypes) {
            switch (mediaType) {
                case Images:
                    if (filePath.contains("image")) {
                        isDownload = true;
                    }
                    break;

                case Audio:
                    if (filePath.contains("audio")) {
                        isDownload = true;
                    }
                    break;

                case Video:
                    if (filePath.contains("video")) {
                        isDownload = true;
                    }
                    break;

                case All_Media:
                    return true;
            }
        }
        return isDownload;
    }

    public static boolean createGroup(String groupName, List<String> contacts) {
        return Moca.instance().createGroup(groupName, contacts) == MOCA_STATUS_CODE.MOCA_STATUS_OK;
    }

    /**
     * Exact, case-sensitive match against the names of local groups.
     */
    public static boolean isGroupNameExists(String groupName) {
        ArrayList<AppCommon.MyGroup> myGroups = AppDataManager.getInstance().getGroupList();
        if (myGroups.size() != 0) {
            for (int i = 0; i < myGroups.size(); i++) {
                if (myGroups.get(i).name.equals(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the members stored under this group name to the newly created group. Unknown numbers
     * are added with the number as the name, type "Mobile" and an empty email. Failures are
     * counted and reported with a single toast.
     */
    public static void addPendingContactsToGroup(String groupId, String groupName) {
        List<String> pendingMembers = mPendingGroupCreation.remove(groupName);
        if (pendingMembers == null || pendingMembers.size() == 0) {
            return;
        }
        int errCode = 0;
        for (String _member : pendingMembers) {
            MOCA_STATUS_CODE sdkStatus;
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(_member);
            if (contact != null) {
                sdkStatus = Moca.instance().addContactToGroup(groupId, _member, contact.displayName, contact.type, contact.email);
            } else {
                sdkStatus = Moca.instance().addContactToGroup(groupId, _member, _member, "Mobile", "");
            }

            if (sdkStatus != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                errCode++;
            }
        }

        if (errCode != 0) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
        }
    }

    /**
     * While logged in, resends failed messages in this chat. Text messages go through resendIm.
     * Attachments need the REST flag and a local file for resendFile; a DocShare with no local
     * file is downloaded again instead. When the SDK returns a request id different from the old
     * one, a new chat item with that id is added locally.
     */
    public static void resendOnFailed(String groupId, String phoneNumber) {
        if (!MainActivity.mLoginInfo.IsActive) {
            return;
        }
        List<AppCommon.ChatMsg> chatMsgs = AppDataManager.getInstance().getFailedChatMsgs(phoneNumber, groupId);
        if (chatMsgs.size() != 0) {
            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(phoneNumber);
            int errCode = 0;
            for (AppCommon.ChatMsg chatMsgObj : chatMsgs) {
                MOCA_STATUS_CODE sendStatus = null;

                StringBuffer requestGuid = new StringBuffer();
                if (chatMsgObj.type == AppCommon.ChatType.Msg) {
                    sendStatus = Moca.instance().resendIm(chatMsgObj.id, requestGuid);
                    if (sendStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        if (!requestGuid.toString().equals(chatMsgObj.id)) {
                            AppCommon.ChatMsg chatMsgObj1 = ChatViewRecyclerViewFragment.prepareChatItem(myContact,
                                    requestGuid.toString(), chatMsgObj.msg, chatMsgObj.type, null, null, -1);
                            AppDataManager.getInstance().addChatMsg(chatMsgObj1, false);
                        }
                    } else {
                        errCode++;
                    }
                } else if (MainActivity.mLoginInfo.isWebServerRestReady && chatMsgObj.ft != null) {
                    if (FileUtils.isValidFile(chatMsgObj.ft.path)) {
                        sendStatus = Moca.instance().resendFile(chatMsgObj.id, requestGuid);
                        if (sendStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            if (!requestGuid.toString().equals(chatMsgObj.id)) {
                                AppCommon.FileTransfer ftObj = new AppCommon.FileTransfer(true, chatMsgObj.ft.path);
                                AppCommon.ChatMsg chatMsgObj1 = ChatViewRecyclerViewFragment.prepareChatItem(myContact,
                                        requestGuid.toString(), chatMsgObj.msg, chatMsgObj.type, ftObj, null, -1);
                                AppDataManager.getInstance().addChatMsg(chatMsgObj1, false);
                            }
                        } else {
                            errCode++;
                        }
                    } else if (chatMsgObj.type == AppCommon.ChatType.DocShare) {
                        sendStatus = Moca.instance().downloadFile(chatMsgObj.id);
                        if (sendStatus != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            errCode++;
                        }
                    }
                }

                // The error toast is checked inside the loop, so after the first failure it is
                // shown again for each later message.
                if (errCode != 0) {
                    ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), -1);
                }
            }
        }
    }

    /**
     * Without a message, marks the whole chat as read, and a group id takes precedence over a
     * phone number. With a message, only the other party's unread message is reported, and never
     * in a one-to-one chat with the user's own number.
     */
    public static void sendReadReports(String groupId, String phoneNumber, AppCommon.ChatMsg msg) {
        if (msg == null) {
            if (!TextUtils.isEmpty(groupId)) {
                Moca.instance().markGroupIMsAsRead(groupId);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                Moca.instance().markIMsAsRead(phoneNumber);
            }
        } else {
            if (msg.isSelf) {
            } else if (msg.status != AppCommon.ChatStatus.Read) {
                if (TextUtils.isEmpty(groupId) && MainActivity.isSelf(phoneNumber)) {
                    return;
                }
                sendReadReports(msg);
            }
        }
    }

    /**
     * Reports one message as read. The first flag tells the SDK whether it is a file transfer;
     * groups are addressed by gid and one-to-one chats by phone number.
     */
    private static void sendReadReports(AppCommon.ChatMsg msg) {
        if (msg == null) {
            return;
        }
        if (msg.isGroup) {
            if (msg.isFt()) {
                Moca.instance().markGroupIMAsRead(true, msg.gid, msg.id);
            } else {
                Moca.instance().markGroupIMAsRead(false, msg.gid, msg.id);
            }
        } else {
            if (msg.isFt()) {
                Moca.instance().markIMAsRead(true, msg.phoneNumber, msg.id);
            } else {
                Moca.instance().markIMAsRead(false, msg.phoneNumber, msg.id);
            }
        }
    }

    // Auto download all pictures (Both contacts and groups)
    public static void autoDownloadCustomPicture(boolean isFirstTime) {
        // First run: fills mDownloadPictures with "g" + gid or "c" + number for every entry that
        // is neither deleted nor temporary, skipping duplicates, then starts the drain. Each drain
        // step, while logged in, posts a task after 3 seconds that takes one entry, requests its
        // picture and reschedules. So entries "c123" and "g9" lead to a contact request after 3 s
        // and a group request after 6 s.
        final boolean finalIsFirstTime = isFirstTime;
        if (finalIsFirstTime) {
            ArrayList<AppCommon.MyContact> myContacts = AppDataManager.getInstance().getContacts(true);
            // Download custom pictures of both contacts & groups of 1st time login.
            for (int i = 0; i < myContacts.size(); i++) {
                AppCommon.MyContact _contact = myContacts.get(i);
                if (_contact != null && !_contact.isDeleted && !_contact.isTemp) {
                    String str = (_contact.isGroup ? "g" + _contact.gid : "c" + _contact.phoneNumber);
                    if (!mDownloadPictures.contains(str)) {
                        mDownloadPictures.add(str);
                    }
                }
            }

            if (mDownloadPictures.size() != 0) {
                autoDownloadCustomPicture(false);
            }
        } else {
            if (mDownloadPictures.size() != 0 && MainActivity.mLoginInfo.IsActive) {
                MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownloadPictures.size() == 0) {
                            return;
                        }
                        if (MainActivity.mLoginInfo.IsActive) {
                            String str = mDownloadPictures.remove(0);
                            // The prefix chosen when queuing selects the SDK call, and
                            // substring(1) strips it to get the id.
                            if (str.charAt(0) == 'g') {
                                Moca.instance().getGroupPicture(str.substring(1), true);
                            } else {
                                Moca.instance().getContactPicture(str.substring(1), true);
                            }
                        }

                        // The chain also continues after a logged-out step;
                        // autoDownloadCustomPicture(false) then checks login and stops scheduling.
                        if (mDownloadPictures.size() != 0) {
                            autoDownloadCustomPicture(false);
                        }
                    }
                }, 3000L);
            }
        }
    }

    /**
     * An empty gid sets the user's own picture; otherwise the group's picture is set. On failure
     * the toast is tied to the given fragment's ordinal, or -1 when none is given.
     */
    public static boolean setCustomPic(AppCommon.FragmentType toastOnFailed, String gid, String base64Pic) {
        MOCA_STATUS_CODE sdkStatus;
        if (!TextUtils.isEmpty(gid)) {
            sdkStatus = Moca.instance().setGroupPicture(gid, base64Pic);
        } else {
            sdkStatus = Moca.instance().setProfilePicture(base64Pic);
        }

        if (sdkStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            return true;
        } else {
            ToastMgr.add(Lang.getText("W106", "Try again later"), toastOnFailed == null ? -1 : toastOnFailed.ordinal());
        }
        return false;
    }

    public static void markLogoutMoDevices(String data) {
        String arr[] = ChatUtils.getLogoutDetails(data);
        String logoutID = arr[0];
        String type = arr[1];

        List<MOCA_DEVICE_INFO> devices = AppDataManager.getInstance().getActiveDevices();
        if (type.equals("single")) {
            for (int i = devices.size() - 1; i >= 0; i--) {
                MOCA_DEVICE_INFO device = devices.get(i);
                if (device.isSelf && logoutID.equals(device.id)) {
                    return;
                }
            }
        } else {
            for (int i = devices.size() - 1; i >= 0; i--) {
                MOCA_DEVICE_INFO device = devices.get(i);
                if (device.isSelf && !logoutID.equals(device.id)) {
                    break;
                }
            }
        }
    }

    /**
     * Plays a tone only if the id in the data matches one of the user's own active devices. It
     * uses the default ringtone, or the default notification sound when no ringtone is set, with
     * duration 5 and no looping. Any tone already playing from here is stopped with its listener
     * cleared, and the speakerphone is turned on first.
     */
    public static void markPlayRingtone(String data) {
        String deviceId = ChatUtils.getPlayTone(data);
        List<MOCA_DEVICE_INFO> devices = AppDataManager.getInstance().getActiveDevices();
        for (MOCA_DEVICE_INFO device : devices) {
            if (device.isSelf && deviceId.equals(device.id)) {
                if (mTonePlayer != null && mTonePlayer.isPlaying()) {
                    mTonePlayer.setListener(null);
                    mTonePlayer.stopPlay();
                }
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (notification == null) {
                    notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                setSpeakerphoneOn(true);
                mTonePlayer = new TonePlayer("playringtone", "remotecaller", notification);
                mTonePlayer.setDuration(5);
                mTonePlayer.setLoop(false);
                mTonePlayer.startPlay();
                return;
            }
        }
    }

    /**
     * Turns the speaker on unless a headset is marked plugged (value 1) or the speaker is already
     * on.
     */
    public static void setSpeakerphoneOn() {
        if (mHeadsetPlugged != 1) {
            // No headset is connected, and loud speaker is not on.
            if (!Moca.instance().isSpeakerphoneOn()) {
                MocaBridge.setSpeakerphoneOn(true);
            }
        }
    }

    public static MOCA_STATUS_CODE setSpeakerphoneOn(boolean isOn) {
        return Moca.instance().setSpeakerphoneOn(isOn);
    }

    /**
     * Shows a themed dialog offering to unblock a contact, with the dark or light device dialog
     * style chosen by the current theme. The positive button asks the SDK to unblock, and a toast
     * appears only for a non-null status other than OK. Only the negative button clears the stored
     * dialog reference.
     */
    public static void showBlockedContactDialog(Context context, String title, String message, String textYes, String textNo, final String contact) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context, CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        // set title
        if (!TextUtils.isEmpty(title)) alertDialogBuilder.setTitle(title);
        // set dialog message
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(textYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MOCA_STATUS_CODE sdkStatus = Moca.instance().unblockContact(contact);
                if (sdkStatus != null && sdkStatus != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(textNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismissBlockedContactDialog();
            }
        });
        // create alert dialog
        mBlockedContactDialog = alertDialogBuilder.create();
        // show it
        mBlockedContactDialog.show();
        CustomTheme.getInstance().setDialogBackground(mBlockedContactDialog.getWindow());
    }

    /**
     * Dismisses only if the dialog is still showing, then clears the field, so a second call does
     * nothing.
     */
    private static void dismissBlockedContactDialog() {
        if (mBlockedContactDialog != null) {
            if (mBlockedContactDialog.isShowing()) {
                mBlockedContactDialog.dismiss();
            }
            mBlockedContactDialog = null;
        }
    }

    /**
     * Orders histories newest first by msgAt. Long.compare avoids the overflow that subtracting
     * two longs can cause.
     */
    private static class ChatHistorySortComparator implements Comparator<AppCommon.ChatHistory> {
        @Override
        public int compare(AppCommon.ChatHistory obj1, AppCommon.ChatHistory obj2) {
            return Long.compare(obj2.msgAt, obj1.msgAt);
        }
    }

    /**
     * Collects up to 10 distinct contacts from chat histories, newest first. Histories with no
     * last message are skipped, and groups too unless includeGroups is set; groups resolve through
     * their special group number. One entry is then moved as described below, and only the first 5
     * are kept.
     */
    private static ArrayList<AppCommon.MyContact> getRecentChatsContacts(boolean includeGroups) {
        ArrayList<AppCommon.MyContact> contacts = new ArrayList<>();
        // Copied so that sorting does not reorder the list held by AppDataManager.
        List<AppCommon.ChatHistory> chatHistories = new ArrayList<>(AppDataManager.getInstance().getHistories(false));
        if (chatHistories.size() == 0) {
            return contacts;
        }

        Collections.sort(chatHistories, new ChatHistorySortComparator());

        AppCommon.MyContact _contact;
        AppCommon.ChatHistory _chatHistory;
        List<AppCommon.ChatHistory> _chatHistories = new ArrayList<>();
        for (int i = 0; i < chatHistories.size(); i++) {
            _chatHistory = chatHistories.get(i);
            if (_chatHistory.lastChatMsg == null) {
                continue;
            }
            if (_chatHistory.isGroup) {
                if (!includeGroups) {
                    continue;
                }
                _contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(_chatHistory.gid));
            } else {
                _contact = AppDataManager.getInstance().getMyContact(_chatHistory.phoneNumber);
            }

            if (_contact != null && !contacts.contains(_contact)) {
                contacts.add(_contact);
                _chatHistories.add(_chatHistory);

                if (contacts.size() >= 10) {
                    break;
                }
            }
        }

        // Move the contact of the oldest collected chat whose last message is still in Sent state to the top.
        for (int i = _chatHistories.size() - 1; i >= 0; i--) {
            _chatHistory = _chatHistories.get(i);
            if (_chatHistory.lastChatMsg.status != AppCommon.ChatStatus.Sent) {
                continue;
            }

            if (_chatHistory.isGroup) {
                _contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(_chatHistory.gid));
            } else {
                _contact = AppDataManager.getInstance().getMyContact(_chatHistory.phoneNumber);
            }
            if (_contact == null) {
                continue;
            }
            // Groups compare by gid and others by phone number; a group never matches a non-group.
            // The loop breaks right after the remove and add, so the for-each never continues over
            // the changed list.
            for (AppCommon.MyContact contact : contacts) {
                if (contact.isGroup && _contact.isGroup) {
                    if (contact.gid.equals(_contact.gid)) {
                        contacts.remove(contact);
                        contacts.add(0, contact);
                        break;
                    }
                } else if (contact.isGroup || _contact.isGroup) {
                    continue;
                } else {
                    if (contact.phoneNumber.equals(_contact.phoneNumber)) {
                        contacts.remove(contact);
                        contacts.add(0, contact);
                        break;
                    }
                }
            }
            // This break ends the outer loop at the first Sent entry found, whether or not a match
            // moved, so at most one contact moves.
            break;
        }

        // Keeps the first 5, so 8 collected contacts shrink to 5 and the moved contact stays at
        // index 0.
        while (contacts.size() > 5) {
            contacts.remove(5);
        }
        return contacts;
    }

    /**
     * When a ringing notice arrives for a call still in progress, moves it from Calling to
     * Ringing. Other states are left unchanged. The call screen refreshes only if it is showing
     * this call.
     */
    public static void markCallAsRinging(String data) {
        String callId = ChatUtils.getCallIdFrom183RingingMsg(data);

        if (AppDataManager.getInstance().isThereProgressingAVCall(callId)) {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(callId, "");
            if (callObj.state == AppCommon.CallStatus.Calling) {
                callObj.state = AppCommon.CallStatus.Ringing;
            }
            if (CallViewFragment.isActive(callId)) {
                CallViewFragment.getThis().updateView();
            }
        }
    }

    /**
     * Builds up to 5 recent contacts: the recent-chat contacts first, then call-log contacts not
     * already listed. The user's own number is skipped, and groups too unless includeGroups is
     * set. Once 5 are held, the loop stops at the next contact it resolves.
     */
    public static ArrayList<AppCommon.MyContact> getRecentContacts(boolean includeGroups) {
        ArrayList<AppCommon.MyContact> contacts = new ArrayList<>();
        List<AppCommon.CallLog> logs = new ArrayList<>(AppDataManager.getInstance().getCallLogs());

        ArrayList<AppCommon.MyContact> recentChatsContacts = new ArrayList<>(getRecentChatsContacts(includeGroups));
        List<String> recentChatsContactsStr = new ArrayList<>();
        for (int i = 0; i < recentChatsContacts.size(); i++) {
            recentChatsContactsStr.add(recentChatsContacts.get(i).phoneNumber);
            contacts.add(recentChatsContacts.get(i));
        }

        AppCommon.MyContact _contact;
        for (int i = 0; i < logs.size(); i++) {
            // recentChatsContacts holds at most 5 entries.
            AppCommon.CallLog cl = logs.get(i);
            if (MainActivity.isSelf(cl.phoneNumber)) {
                continue;
            }

            if (cl.isGroup) {
                if (!includeGroups) {
                    continue;
                }
                _contact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(cl.gid));
            } else {
                _contact = AppDataManager.getInstance().getMyContact(cl.phoneNumber);
            }

            if (_contact != null) {
                if (contacts.size() < 5) {
                    if (!recentChatsContactsStr.contains(_contact.phoneNumber) && !contacts.contains(_contact)) {
                        contacts.add(_contact);
                    }
                } else {
                    break;
                }
            }
        }
        return contacts;
    }

    /**
     * Counts calls per number across the whole log and returns contacts ordered by count, highest
     * first. The own number, temporary contacts, groups when excluded, and numbers in
     * exceptionGroupPhoneNumbers are skipped. Unknown numbers are added as contacts. Example: log
     * A, B, A, C, A, B gives A=3, B=2, C=1 and the order A, B, C.
     */
    public static List<AppCommon.MyContact> getFrequentCalls(boolean includeGroups, List<String> exceptionGroupPhoneNumbers) {
        List<AppCommon.MyContact> myFrequentCalls = new ArrayList<>();
        List<AppCommon.CallLog> logs = AppDataManager.getInstance().getCallLogs();

        // Put all calls in hash map to avoid duplicates
        Map<String, Integer> callsHashMap = new HashMap<>();
        for (int i = 0; i < logs.size(); i++) {
            AppCommon.CallLog cl = logs.get(i);
            Integer integer = callsHashMap.get(cl.phoneNumber);
            int cnt = integer != null ? integer.intValue() : 0;
            callsHashMap.put(cl.phoneNumber, ++cnt);
        }

        if (callsHashMap.size() == 0) {
            return myFrequentCalls;
        }

        // Sort based on count; high count call comes on top.
        List<Map.Entry<String, Integer>> list = new ArrayList<>(callsHashMap.entrySet());
        // Collections.sort is stable, so numbers with equal counts keep the HashMap's iteration
        // order.
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        AppCommon.MyContact _contact;
        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, Integer> entry = list.get(i);
            String phoneNumber = entry.getKey();
            if (MainActivity.isSelf(phoneNumber)) {
                continue;
            }
            _contact = AppDataManager.getInstance().getMyContact(phoneNumber);
            if (_contact == null) {
                _contact = AppDataManager.getInstance().addContact(phoneNumber, null, "");
            }

            if (_contact.isTemp) {
                continue;
            }

            if (_contact.isGroup && !includeGroups) {
                continue;
            }

            if (exceptionGroupPhoneNumbers.contains(_contact.phoneNumber)) {
                continue;
            }
            myFrequentCalls.add(_contact);
        }
        return myFrequentCalls;
    }

    /**
     * Stores each display name under the gid for groups and under the phone number otherwise, then
     * saves the whole accumulated map under SAVE_DISPLAY_NAMES.
     */
    public static void saveContactDisplay(List<AppCommon.MyContact> myContacts) {
        for (AppCommon.MyContact contact : myContacts) {
            if (contact.isGroup) {
                mContactDisplays.put(contact.gid, contact.displayName);
            } else {
                mContactDisplays.put(contact.phoneNumber, contact.displayName);
            }
        }
        SharedPref.writeObject(SAVE_DISPLAY_NAMES, mContactDisplays);
    }

    /**
     * Reads the saved map, not the in-memory one, so names saved earlier are found even before
     * saveContactDisplay runs. Falls back to defaultDisplayName, or to the number when that is
     * empty. Returns null only when both inputs are empty.
     */
    public static String getCachedDisplayName(String phoneNumber, String defaultDisplayName) {
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(defaultDisplayName)) {
            return null;
        }
        Object savedDisplays = SharedPref.readObject(SAVE_DISPLAY_NAMES);
        // The instanceof check covers a missing or differently typed stored object; the entries
        // are assumed to be strings.
        if (savedDisplays instanceof HashMap) {
            HashMap<String, String> mSavedDisplays = (HashMap<String, String>) savedDisplays;
            if (mSavedDisplays.containsKey(phoneNumber)) {
                return mSavedDisplays.get(phoneNumber);
            }
        }
        if (TextUtils.isEmpty(defaultDisplayName)) {
            return phoneNumber;
        }
        return defaultDisplayName;
    }

    /**
     * Falls back to the raw number when no contact is known.
     */
    public static String getContactDisplayName(String phoneNumber) {
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
        return contact != null ? contact.displayName : phoneNumber;
    }

    /**
     * Runs only when the setting is on and the user is logged in. On connect, it saves the current
     * presence and switches to Busy unless the user is already Busy. On disconnect, it restores
     * the saved presence. If the saved presence is Busy, nothing is sent, so a user who was Busy
     * before the call stays Busy.
     */
    public static void setBusyOnCallConnect(boolean isCallConnected) {
        if (!SettingsDataManager.getInstance().getSettings().chatsAndCalls.setBusyOnCallConnect
                || !MainActivity.mLoginInfo.IsActive) {
            return;
        }

        MOCA_USER_PRESENCE nextPresence = null;

        if (!isCallConnected) {
            nextPresence = MainActivity.mLoginInfo.preCallPresence;
        } else {
            if (MainActivity.mLoginInfo.presence != MOCA_USER_PRESENCE.Busy) {
                MainActivity.mLoginInfo.preCallPresence = MainActivity.mLoginInfo.presence;
                nextPresence = MOCA_USER_PRESENCE.Busy;
            }
        }

        if (MainActivity.mLoginInfo.preCallPresence == MOCA_USER_PRESENCE.Busy) {
            // Do not change since he was already busy.
        } else if (nextPresence != null) {
            Moca.instance().setProfileInfo(nextPresence, MainActivity.mLoginInfo.statusMsg);
        }
    }

    /**
     * Returns six flags in this order: applies, mute, vibrate, messages only, calls only,
     * reminders only. DND applies when a schedule is on and now falls in its active period, or
     * when DND is switched on without a schedule. Mute and vibrate are derived by negating
     * showNotify and isVibrate.
     */
    public static boolean[] getDNDOptions() {
        AppCommon.DoNotDisturb dnd = SettingsDataManager.getInstance().getSettings().notifications.doNotDisturb;
        boolean schedule, isMute = false, isVibrate = false;
        if (dnd.isScheduledOn && dnd.isActiveDuration(dnd.isAnyDayChecked())) {
            schedule = true;
            isMute = !dnd.showNotify;
            isVibrate = !dnd.isVibrate;
            dnd.isAnyExceptionsChecked();
        } else if (dnd.isOn && !dnd.isScheduledOn) {
            schedule = true;
            isMute = !dnd.showNotify;
            isVibrate = !dnd.isVibrate;
        } else {
            schedule = false;
        }
        return new boolean[]{schedule, isMute, isVibrate, dnd.isMsgOnly, dnd.isCallsOnly, dnd.isReminderOnly}/*Mute/Vibrate from DND mode*/;
    }

    /**
     * Group chats are looked up under their special group number and one-to-one chats under the
     * contact number. The archived map is read from storage only when the cached copy is empty, so
     * an empty archive is read again on every call.
     */
    public static boolean isArchivedChat(String contact, String gid) {
        String id = contact;
        if (!TextUtils.isEmpty(gid)) {
            id = AppDataManager.getSpGroupPhoneNo(gid);
        }
        if (ChatsRecyclerviewFragment.mArchivedChats.size() == 0) {
            ChatsRecyclerviewFragment.mArchivedChats = AppDataManager.getInstance().readArchivedChats();
        }
        if (ChatsRecyclerviewFragment.mArchivedChats.size() != 0) {
            for (Map.Entry<String/*phoneNumber or gpSpPhoneNumber*/, Long> e : ChatsRecyclerviewFragment.mArchivedChats.entrySet()) {
                if (e.getKey().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
