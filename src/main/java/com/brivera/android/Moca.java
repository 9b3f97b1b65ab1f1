/*
 * Declares the abstract client interface that callers use for registration, one-to-one calls,
 * conferences, whiteboards, presentations, messaging, file transfer, contacts, groups, status
 * posts and settings, and holds one shared instance of it. A caller builds that instance once
 * through create, which constructs MocaImpl, and later reaches the same object through instance().
 * Most operations return a MOCA_STATUS_CODE. Several also take a StringBuffer that the
 * implementation can fill with a new id, because a Java method returns only one value. Listeners
 * passed to initialize and setVideoListener are how results can come back outside these return
 * values.
 */
package com.brivera.android;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Being abstract with a protected constructor, the class cannot be built with new by ordinary
 * callers. create is the path this class offers, and the only concrete type it constructs is
 * MocaImpl.
 */
public abstract class Moca
{
    /**
     * Static, so one slot is shared by every caller that loads this class. It stays null until the
     * first create call. Within this class only create assigns it, and nothing sets it back to
     * null.
     */
    private static Moca mMocaInstance = null;

    /**
     * Protected, so only subclasses and code in this package can run it. A subclass built directly
     * this way does not go into mMocaInstance.
     */
    protected Moca() {}

    /**
     * Lazy single-instance factory. The arguments are used only on the call that actually builds
     * the object. Later calls return the existing instance and silently drop their activity,
     * appId, customerId and wasCrashed.
     */
    public static Moca create(Activity activity,
                              String appId,
                              String customerId,
                              boolean wasCrashed)
    {
        // The null check makes the first call win. For example, create(a, "app1", "c1", false)
        // builds MocaImpl from those values, and a later create(b, "app2", "c2", true) skips this
        // branch and hands back that same object, still built from a and "app1".
        if (mMocaInstance == null)
            mMocaInstance = new MocaImpl(activity, appId, customerId, wasCrashed);

        // The caller may receive an instance built from arguments other than its own, as traced
        // above.
        return mMocaInstance;
    }

    /**
     * Returns null until create has run once, so code that may run before setup has to check the
     * result.
     */
    public static Moca instance() {
        return mMocaInstance;
    }

    /**
     * Uses no instance state and simply forwards to the static MocaAppDeviceInfo helper, so any
     * instance gives the same value.
     */
    public long getClockSpeedInKHz() {
        return MocaAppDeviceInfo.getClockSpeedInKHz();
    }

    /**
     * Same forwarding pattern as getClockSpeedInKHz, with the name kept as declared.
     */
    public long getRamInKHz() {
        return MocaAppDeviceInfo.getRamInKHz();
    }

    public abstract MOCA_STATUS_CODE initialize(OnMocaListener mocaListener);
    public abstract MOCA_STATUS_CODE setBackgroundMode(boolean enabled);
    public abstract boolean isSpeakerphoneOn();
    public abstract MOCA_STATUS_CODE setSpeakerphoneOn(boolean on);
    public abstract void setGatewayType(String gatewayType);
    public abstract void setRest2(boolean rest2);
    public abstract void setClientVersion(int appVersion, String str);
    /**
     * All five parameters are Strings, so the compiler will not flag arguments passed in the wrong
     * order; keep to countryCode, phoneNo, displayName, email, deviceName.
     */
    public abstract MOCA_STATUS_CODE register(String countryCode, String phoneNo, String displayName, String email, String deviceName);
    public abstract Map<String, String> getSecureParams(String secureParams);
    public abstract MOCA_STATUS_CODE authorize(String authorizationCode);
    public abstract MOCA_STATUS_CODE resendAuthCode();
    public abstract MOCA_STATUS_CODE cancelRegister();
    /**
     * The order here is countryCode, authorizationCode, newNumber, while changeNumber below takes
     * countryCode, newNumber. Since all are Strings, a mixed-up order still compiles.
     */
    public abstract MOCA_STATUS_CODE authorizeNewNumber(String countryCode, String authorizationCode, String newNumber);
    public abstract MOCA_STATUS_CODE changeNumber(String countryCode, String newNumber);
    public abstract MOCA_STATUS_CODE deactivate();
    public abstract ArrayList<MOCA_LOGIN_USER> getRegisteredUsers();
    public abstract MOCA_STATUS_CODE unregister(int deleteContact);
    public abstract MOCA_STATE getMocaState();
    public abstract void setAudioVolume(int level);
    /**
     * callPreRequest and callStart share one signature. The callId StringBuffer is an
     * out-parameter the implementation can write to, so pass a live buffer rather than a fresh
     * String.
     */
    public abstract MOCA_STATUS_CODE callPreRequest(String contactNo, StringBuffer callId, boolean isVideo);
    public abstract MOCA_STATUS_CODE callStart(String contactNo, StringBuffer callId, boolean isVideo);
    /**
     * This and the other per-call methods take the id as a plain String. A value received in a
     * StringBuffer needs toString() before it is passed here.
     */
    public abstract MOCA_STATUS_CODE callEnd(String callId);
    public abstract MOCA_STATUS_CODE callAccept(String callId);
    public abstract MOCA_STATUS_CODE callReject(String callId);
    public abstract MOCA_STATUS_CODE callHold(String callId);
    public abstract MOCA_STATUS_CODE callUnhold(String callId);
    /**
     * isUnreadCount gives a yes/no answer and getUnreadCount a number, both from the same isGroup
     * and contactNo pair. The private_ pair that follows mirrors them with the same parameters.
     */
    public abstract boolean isUnreadCount(boolean isGroup, String contactNo);
    public abstract int getUnreadCount(boolean isGroup, String contactNo);
    public abstract boolean private_isUnreadCountImTable(boolean isGroup, String contactNo);
    public abstract int private_getUnreadCountImTable(boolean isGroup, String contactNo);
    public abstract void private_setRecentImTable(boolean recentImTableOn, boolean reset);
    public abstract MOCA_STATUS_CODE callMute(String callId);
    public abstract MOCA_STATUS_CODE callUnmute(String callId);
    public abstract MOCA_STATUS_CODE pause(String callId);
    public abstract MOCA_STATUS_CODE resume(String callId);
    public abstract MOCA_STATUS_CODE callTransfer(String callId, String contactNo);
    public abstract MOCA_STATUS_CODE callAddVideo(String callId);
    public abstract MOCA_STATUS_CODE callRemoveVideo(String callId);
    public abstract MOCA_STATUS_CODE flipCamera(String callId);
    public abstract MOCA_STATUS_CODE requestGrantControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE acceptGrantControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE rejectGrantControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE requestRevokeControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE acceptRevokeControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE rejectRevokeControl(String fileId, String contactNo);
    public abstract MOCA_STATUS_CODE feccReset(String callId, boolean enable);
    /**
     * Zoom is a float here and in setLocalRemoteZoomScale. Its range is not fixed by this
     * declaration.
     */
    public abstract MOCA_STATUS_CODE feccZoomInOut(String callId, float zoom);
    public abstract MOCA_STATUS_CODE setLocalRemoteZoomScale(String callId, float zoom);
    public abstract MOCA_STATUS_CODE setVideoQuality(String quality);
    public abstract MOCA_STATUS_CODE setVideoListener(String callId, OnMocaVideoListener mocaVideoListener);
    /**
     * startGroupWb and startWb return the status code and can hand back a value through result.
     * That value is what sendWbIM and endWb then take as a String wbId.
     */
    public abstract MOCA_STATUS_CODE startGroupWb(String groupId, StringBuffer result);
    public abstract MOCA_STATUS_CODE startWb(String contactNo, StringBuffer result);
    public abstract MOCA_STATUS_CODE sendWbIM(String wbId, String imText, StringBuffer result);
    public abstract MOCA_STATUS_CODE endWb(String wbId);
    /**
     * The contacts are passed as a List<String>, and the new conference id can come back through
     * the conferenceId buffer. The conference methods below take that id as a String.
     */
    public abstract MOCA_STATUS_CODE conferenceStart(List<String> contactList, StringBuffer conferenceId, boolean startWithVideo);
    public abstract MOCA_STATUS_CODE conferenceJoin(String conferenceId, boolean enableVideo);
    public abstract MOCA_STATUS_CODE conferenceEnd(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceLeave(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceReject(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceHold(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceUnHold(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceSpotlight(String conferenceId, String email);
    public abstract MOCA_STATUS_CODE conferenceMuteAll(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceUnmuteAll(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceMuteParticipant(String conferenceId, String contactNo);
    public abstract MOCA_STATUS_CODE conferenceUnmuteParticipant(String conferenceId, String contactNo);
    public abstract MOCA_STATUS_CODE conferenceSelfMute(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceSelfUnmute(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceAddParticipants(String conferenceId, List<String> contactList);
    public abstract MOCA_STATUS_CODE conferenceRemoveParticipants(String conferenceId, List<String> contactList);
    public abstract MOCA_STATUS_CODE conferenceChangeRole(String conferenceId, String email, boolean isModerator);
    public abstract MOCA_STATUS_CODE conferenceVideoLayoutChange(String conferenceId, String layout);
    public abstract MOCA_STATUS_CODE conferenceVideoTransitionChange(String conferenceId, String layout, String transition);
    public abstract MOCA_STATUS_CODE conferenceSharingJoin(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceSharingLeave(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceAddVideo(String conferenceId, String email);
    public abstract MOCA_STATUS_CODE conferenceDropVideo(String conferenceId);
    public abstract MOCA_STATUS_CODE conferencePauseVideo(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceResumeVideo(String conferenceId);
    public abstract MOCA_STATUS_CODE conferenceLectureMode(String conferenceId, boolean lectureModeOn);
    public abstract MOCA_STATUS_CODE notifyPresenterToAll(String fileId, String presenter);
    public abstract MOCA_STATUS_CODE presentationJoin(String fileId);
    public abstract MOCA_STATUS_CODE presentationLeave(String fileId);
    public abstract MOCA_STATUS_CODE presentationEnd(String fileId);
    public abstract MOCA_STATUS_CODE moveToSlide(String fileId, int slideNo);
    /**
     * Has the same parameter shape as conferenceStart, so swapping one call for the other still
     * compiles. The choice of method is the only thing that separates escalation from a fresh
     * start.
     */
    public abstract MOCA_STATUS_CODE escalateToConference(List<String> contactList, StringBuffer conferenceId, boolean escalateWithVideo);
    /**
     * The ttl is passed as a String, not a number. The fileId buffer is the out-parameter that
     * later file calls such as downloadFile, resendFile and cancelFile take back as a String.
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, String filePath, String ttl, String caption, StringBuffer fileId);
    /**
     * Differs from the overload above by taking a mimeType and an imType instead of a ttl, and the
     * two have different arities, so calls resolve by argument count.
     */
    public abstract MOCA_STATUS_CODE sendFileToContact(String contactNo, String mimeType, String filePath, MOCA_IM_TYPE imType, String caption, StringBuffer fileId);
    /**
     * Has exactly the same signature as the five-argument sendFileToContact, so the compiler
     * cannot tell a call to the wrong one apart. The same holds for sendFileToGroup and
     * sendDocumentToGroup.
     */
    public abstract MOCA_STATUS_CODE sendDocumentToContact(String contactNo, String filePath, String ttl, String caption, StringBuffer fileId);
    public abstract MOCA_STATUS_CODE sendFileToGroup(String groupId, String filePath, String ttl, String caption, StringBuffer fileId);
    public abstract MOCA_STATUS_CODE sendDocumentToGroup(String groupId, String filePath, String ttl, String caption, StringBuffer fileId);
    public abstract MOCA_STATUS_CODE downloadFile(String fileId);
    /**
     * The one-argument downloadFile has no slideNo; which slide it uses is up to the
     * implementation.
     */
    public abstract MOCA_STATUS_CODE downloadFile(String fileId, int slideNo);
    public abstract MOCA_STATUS_CODE downloadThumbnail(String fileId);
    /**
     * The id written to newFileId is separate from the fileId passed in, so callers tracking the
     * transfer should switch to the value in the buffer.
     */
    public abstract MOCA_STATUS_CODE resendFile(String fileId, StringBuffer newFileId);
    public abstract MOCA_STATUS_CODE cancelFile(String fileId);
    public abstract MOCA_STATUS_CODE setChatAndMediaRetry(boolean enable);
    /**
     * The text comes before contactNo here, whereas file sends put the contact first. Both are
     * Strings, so a swap compiles. sendGroupIM keeps the same order with groupId.
     */
    public abstract MOCA_STATUS_CODE sendIM(String text, String contactNo, String ttl, StringBuffer msgId);
    public abstract MOCA_STATUS_CODE makeIMAsLike(String imId, String groupId, boolean like);
    public abstract MOCA_STATUS_CODE editIM(String text, String contactNo, String imId);
    public abstract MOCA_STATUS_CODE editGroupIM(String text, String groupId, String imId);
    public abstract MOCA_STATUS_CODE reviewIM(String contactNo, String imId);
    public abstract MOCA_STATUS_CODE getLikeDislikeMessages(String imId);
    public abstract MOCA_STATUS_CODE sendUiFeatureMsg(String key, String contactNo, String value);
    public abstract MOCA_STATUS_CODE setStarMessage(String imId);
    public abstract MOCA_STATUS_CODE removeStarMessage(String imId);
    public abstract MOCA_STATUS_CODE sendIMTypingStatus(String contactNo, boolean typingStatus);
    public abstract MOCA_STATUS_CODE sendGroupIM(String text, String groupId, String ttl, StringBuffer msgId);
    public abstract MOCA_STATUS_CODE sendGroupIMTypingStatus(String groupId, boolean typingStatus);
    /**
     * Like resendFile, the resent message can get a new id through msgId rather than keeping imId.
     */
    public abstract MOCA_STATUS_CODE resendIm(String imId, StringBuffer msgId);
    public abstract MOCA_STATUS_CODE deleteMessageByContactNo(String contactNo, boolean imOnly);
    public abstract MOCA_STATUS_CODE deleteMessageByGroupId(String groupId, boolean imOnly);
    public abstract MOCA_STATUS_CODE deleteMessageByImId(String imId);
    public abstract MOCA_STATUS_CODE requestMessageCount(String key, String subject, String sessionId);
    public abstract MOCA_STATUS_CODE requestMessageUsers(String contactNo, String imId);
    public abstract MOCA_STATUS_CODE getContactPresence(String contactNo);
    public abstract MOCA_STATUS_CODE getContactsPresence();
    public abstract MOCA_STATUS_CODE getContactClientInfo(String contactNo);
    public abstract MOCA_STATUS_CODE getContactsLocation();
    public abstract MOCA_STATUS_CODE publishLocation(String latitude, String longitude);
    public abstract MOCA_STATUS_CODE setLocation(String latitude, String longitude);
    public abstract MOCA_STATUS_CODE switchUser(String countryCode, String mobile);
    public abstract MOCA_STATUS_CODE switchDevice(String callId, String deviceId);
    public abstract MOCA_STATUS_CODE markIMsAsRead(String contactNo);
    /**
     * Overload resolution is by arity. The one-argument form takes only a contact, while this one
     * adds an ack flag and an explicit id list. The group versions follow the same split.
     */
    public abstract MOCA_STATUS_CODE markIMsAsRead(boolean isAck, String contactNo, List<String> imIdList);
    public abstract MOCA_STATUS_CODE markIMAsRead(boolean isAck, String contactNo, String imId);
    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(String groupId);
    public abstract MOCA_STATUS_CODE markGroupIMsAsRead(boolean isAck, String groupId, List<String> imIdList);
    public abstract MOCA_STATUS_CODE markGroupIMAsRead(boolean isAck, String groupId, String imId);
    public abstract MOCA_STATUS_CODE blockContact(String contactNo);
    public abstract MOCA_STATUS_CODE unblockContact(String contactNo);
    /**
     * Returns the list directly rather than a status code, unlike blockContact and unblockContact.
     */
    public abstract List<MOCA_CONTACT> getBlockedContacts();
    public abstract MOCA_STATUS_CODE updateWebAccess(String email);
    public abstract MOCA_STATUS_CODE setReadReceipts(boolean on);
    public abstract MOCA_STATUS_CODE setProfileInfo(MOCA_USER_PRESENCE presence, String presenceInfo);
    public abstract String getProfileDisplayName();
    public abstract MOCA_STATUS_CODE setProfileDisplayName(String displayName);
    /**
     * Returns a String rather than a status code. The refresh flag is passed straight to the
     * implementation, as with getContactPicture and getGroupPicture.
     */
    public abstract String getProfilePicture(boolean refresh);
    public abstract MOCA_STATUS_CODE setProfilePicture(String imagePath);
    public abstract MOCA_STATUS_CODE removeProfilePicture();
    public abstract String getContactPicture(String contactNo, boolean refresh);
    public abstract MOCA_STATUS_CODE getViewDetailsForMyStatus(String imId);
    public abstract MOCA_STATUS_CODE getLikeDislikeDetailsForMyStatus(String imId);
    public abstract MOCA_STATUS_CODE createGroup(String groupName);
    /**
     * The one-argument createGroup takes a name only, and this form adds an initial member list.
     * They resolve by arity.
     */
    public abstract MOCA_STATUS_CODE createGroup(String groupName, List<String> contactList);
    public abstract MOCA_STATUS_CODE deleteGroup(String groupId);
    public abstract MOCA_STATUS_CODE removeGroup(String groupId);
    public abstract MOCA_STATUS_CODE renameGroup(String groupId, String newGroupName);
    public abstract MOCA_STATUS_CODE setGroupPicture(String groupId, String imagePath);
    public abstract MOCA_STATUS_CODE removeGroupPicture(String groupId);
    public abstract String getGroupPicture(String groupId, boolean refresh);
    public abstract MOCA_STATUS_CODE addContactToGroup(String groupId, String phoneNo, String displayName, String type, String email);
    public abstract MOCA_STATUS_CODE changeGroupRole(String groupId, String phoneNo, MOCA_GROUP_ROLE role);
    public abstract List<MOCA_GROUP_CONTACT> getContactsByGroupId(String groupId);
    public abstract MOCA_STATUS_CODE deleteContactFromGroup(String groupId, String phoneNo);
    public abstract MOCA_STATUS_CODE groupHistory(String groupId, String phoneNo, boolean historyOn);
    public abstract MOCA_STATUS_CODE inviteContact(String name, String phoneNo, String email);
    public abstract MOCA_STATUS_CODE exitFromGroup(String groupId, boolean isDeleteGroup);
    public abstract MOCA_STATUS_CODE addContact(String phoneNo, String displayName, String type, String email);
    public abstract MOCA_STATUS_CODE updateContact(String clientId, String phoneNo, String displayName, String type, String email);
    public abstract MOCA_STATUS_CODE deleteContact(String phoneNo);
    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotifications();
    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByGroupId(String groupId);
    public abstract MocaSettings.MOCA_NOTIFICATIONS getNotificationsByContactNo(String contactNo);
    /**
     * Returns a MOCA_NOTIFICATIONS value instead of a status code, so a caller checks the returned
     * settings object rather than an error code.
     */
    public abstract MocaSettings.MOCA_NOTIFICATIONS updateNotifications(MocaSettings.MOCA_NOTIFICATIONS notificationSetting);
    public abstract MOCA_STATUS_CODE setGroupEnable(String groupId, boolean enable);
    public abstract MOCA_STATUS_CODE muteGroup(String groupId, boolean mute);
    public abstract MOCA_STATUS_CODE muteContact(String contactNo, boolean mute);
    public abstract MOCA_STATUS_CODE synchronizeContacts(boolean pollDedicatedContact);
    public abstract MOCA_STATUS_CODE synchronizeAll(boolean deleteAll);
    public abstract MOCA_STATUS_CODE setConnectionType(String connectionType);
    public abstract MOCA_STATUS_CODE setNetworkPreference(boolean isChange);
    public abstract void updatePermissions();
    /**
     * This is the only declared method besides create that accepts an Activity. Since create
     * ignores its activity once the instance exists, this is how a caller passes a newer one.
     */
    public abstract void updateContext(Activity context);
    public abstract void updateBroadcastReceiver(Intent intent);
    public abstract MOCA_STATUS_CODE setDeviceToken(String deviceToken);
    public abstract MOCA_STATUS_CODE deleteDeviceToken();
    public abstract MOCA_STATUS_CODE private_setCallRoute(String callRoute);
    public abstract MOCA_STATUS_CODE private_setHttpProgressNotify(int type, int immediate);
    public abstract MOCA_STATUS_CODE updateCallForward(String type, String forwardNumber);
    /**
     * Both updateCallForward overloads take two arguments and differ only in the second
     * parameter's type, String or Map. A call with a literal null second argument is ambiguous and
     * does not compile unless cast.
     */
    public abstract MOCA_STATUS_CODE updateCallForward(String forwardNumber, Map<String, String> mapSecure);
    public abstract MOCA_STATUS_CODE setDebugInfo(String contactNo, String param, String value);
    public abstract MOCA_STATUS_CODE private_setFtWithMsg(boolean enableFtWithMsg);
    public abstract MOCA_STATUS_CODE createScheduleMeeting(MOCA_SCHEDULE_MEETING meetingInfo);
    /**
     * The final on fcmInfoList is not part of the method signature, so it does not bind overriding
     * implementations.
     */
    public abstract void handleFcmMessages(Intent intent, final List<MOCA_FCM_INFO> fcmInfoList, boolean isOpenMsg);
    public abstract MOCA_STATUS_CODE joinScheduledMeeting(String meetingId, boolean isVideo, boolean isHost, List<String> participantContactList);
    public abstract MOCA_STATUS_CODE notifyScheduledMeetingJoined(String conferenceId, String contactNo);
    public abstract void setPagination(boolean isPagination);
    /**
     * skip and perPage page through results. requestId is the handle cancelPaginationRequest
     * takes, and searchPaginationData takes the same leading parameters plus searchString.
     */
    public abstract MOCA_STATUS_CODE requestPaginationData(String requestId, int skip, int perPage, String chatType, String sessionId);
    public abstract MOCA_STATUS_CODE searchPaginationData(String requestId, int skip, int perPage, String chatType, String sessionId, String searchString);
    public abstract MOCA_STATUS_CODE cancelPaginationRequest(String requestId);
    public abstract void setEchoCancelerOn(boolean on);
    public abstract boolean isEchoCancelerOn();
    public abstract boolean isEchoCancelerAvailable();
    public abstract MOCA_STATUS_CODE setEnableCamera2(boolean isCam2);
    /**
     * One method serves two version strings, chosen by the appVersion flag.
     */
    public abstract String getVersion(boolean appVersion);
    public abstract MOCA_STATUS_CODE updateQR(String data);
    /**
     * Like the send methods, the new status post's id can come back through msgId. deleteMyStatus
     * and the view and like updates below take such an id as imId.
     */
    public abstract MOCA_STATUS_CODE updateMyStatus(MocaSettings.MOCA_MYSTATUS_TYPE type, String payload, String caption, StringBuffer msgId);
    public abstract MOCA_STATUS_CODE deleteMyStatus(String imId);
    public abstract MOCA_STATUS_CODE setMyStatusMute(String contactNo, boolean mute);
    public abstract MOCA_STATUS_CODE updatePrivacy(MocaSettings.MOCA_PRIVACY privacy);
    public abstract MOCA_STATUS_CODE updateViewCountForMyStatus(String imId);
    public abstract MOCA_STATUS_CODE updateLikesForMyStatus(String imId, boolean isLike);
    public abstract MOCA_STATUS_CODE updateMyStatusPrivacy(MocaSettings.MOCA_PRIVACY_TYPE myStatusPrivacyType, List<String> contactList);
    public abstract boolean isSubscribed(MocaSettings.MOCA_FEATURE mocaFeature);
    public abstract MOCA_STATUS_CODE subscribe(MocaSettings.MOCA_SUBSCRIBE mocaSubscribe);
    public abstract String getDatabaseVersion();
    public abstract long getDatabaseSize();
    /**
     * Its String parameter gives it a different signature from Object.finalize(), so it is an
     * overload. Garbage collection does not call it.
     */
    public abstract MOCA_STATUS_CODE finalize(String filePath);
    /**
     * All three parameters are Strings passed in tag, id, text order, and the result is returned
     * as a String rather than a status code.
     */
    public abstract String decompressText(String tag, String id, String text);
    public abstract void setLogEnabled(boolean enable);
    /**
     * Takes both groupId and contactNo alongside imId, unlike editIM and editGroupIM, which split
     * the one-to-one and group cases into separate methods.
     */
    public abstract MOCA_STATUS_CODE recallIM(String groupId, String contactNo, String imId);
}
