/*
 * Declares the callbacks an SDK service uses to report events back to the app: connection and
 * login, contacts, groups, status posts, chat messages, file transfers, calls, conferences and
 * shared presentations. Every method returns void, so results arrive only as parameters. Many
 * methods start with a success or result flag followed by the ids the event concerns. The
 * interface has no default methods, so an implementing class must supply every callback, even as
 * an empty body.
 */
package com.brivera.android;

import java.util.List;

/**
 * MOCA SDK service events listener
 */
public interface OnMocaListener {

    /**
     * loginInfos comes together with the connected flag, so a handler gets the known logins in the
     * same call that reports the connection state.
     */
    void onSDKConnected(boolean connected, List<MOCA_LOGIN_USER> loginInfos);

    void onInitializePreparing(MOCA_LOGIN_USER userInfo);

    /**
     * The result arrives as a typed status code here, while most other results in this interface
     * arrive as booleans or Strings.
     */
    void onInitialized(MOCA_STATUS_CODE statusCode, MOCA_LOGIN_USER loginInfo);

    /**
     * status arrives as a String here, while onInitialized takes a MOCA_STATUS_CODE, so it must
     * be compared as text.
     */
    void onLoginStatus(String status, MOCA_LOGIN_USER mocaLoginUser, String message);

    void onLicenseExpired(String message);

    void onUserLoggedIn(MOCA_LOGIN_USER login);

    /**
     * Nothing in this signature ties regDeviceCount to deviceInfo.size(), so neither should be
     * derived from the other.
     */
    void onActiveDevices(String msisdn, List<MOCA_DEVICE_INFO> deviceInfo, int regDeviceCount);

    void onReceivedWebAccessStatus(boolean success);

    void onReceivedQRStatus(boolean success);

    void onResendVerificationCode(String status);

    void onErrorOccurred(String from, int errorCode, String message);

    void onNetworkStatus(boolean onoff, String info);

    void onNewRegistration(String mobileNo);

    /**
     * timeDiff comes alongside both timestamps, so a handler can use it directly instead of
     * subtracting. The signature does not fix its sign or unit.
     */
    void onServerTime(long clientTime, long serverTime, long timeDiff);

    void onCancelRegistration(boolean success, String mobileNo);

    void onCertVerifyStatus(boolean isValid, String errorMsg);

    void onNeedAuthorization(String mobileNo, String status);

    /**
     * startAt and timeout are separate longs, so a handler works out the remaining time itself;
     * the unit is not fixed here.
     */
    void onAuthorizationTimer(String status, long startAt, long timeout);

    void onContactDeleted(boolean success, String contactNo);

    void onContactMuted(boolean success, String contactNo, MocaSettings.MOCA_NOTIFICATIONS notif);

    /**
     * Same parameter list as onContactUnblocked. In both, the operation result and the blocked
     * flag are separate booleans.
     */
    void onContactBlocked(boolean result, String phoneNumber, boolean blocked);

    void onContactUnblocked(boolean result, String phoneNumber, boolean blocked);

    void onContactList(List<MOCA_CONTACT> usersList, List<MOCA_CONTACT> inviteList);

    void onCreatedGroup(boolean success, String gid, String groupName);

    /**
     * isMarkedDeleted is reported apart from success and deletedBy, so a group can be reported as
     * marked deleted independently of who removed it.
     */
    void onDeletedGroup(boolean success, String gid, String deletedBy, boolean isMarkedDeleted);

    void onGroupMuted(boolean success, String groupId, MocaSettings.MOCA_NOTIFICATIONS notif);

    void onGroupPictureChanged(boolean success, String gid, String filePath);

    void onRenamedGroup(boolean success, String gid, String groupName);

    /**
     * Groups arrive as one list, unlike onContactList, which splits users and invites into two
     * lists.
     */
    void onGroupContactList(List<MOCA_GROUP_CONTACT> groups);

    void onContactAddedToGroup(boolean success, String gid, String contactNo, String addedBy);

    void onContactDeletedFromGroup(boolean success, String gid, String contactNo);

    /**
     * Carries no success flag, unlike the add and delete member callbacks around it.
     */
    void onChangeGroupRole(String gid, String contactNo, MOCA_GROUP_ROLE groupRole);

    void onChangeGroupStatus(String gid, String contactNo, String status);

    void onExitedFromGroup(boolean success, String gid, String contactNo);

    /**
     * Sizes and percentage are all long, unlike the int item counts in onProgressStatus.
     */
    void onHttpProgress(String email, String cookie, long currentSize, long totalSize, long percentage, boolean cancel);

    void onReconnect(String state, String sessionId, boolean busy);

    void onContactInfo(String phoneNumber, String presence, String statusMsg, long lastSeen);

    void onLatestClientInfo(String clientVerCode, String clientVerName, String clientVerSupportLevel, String clientVerStatusCode, String clientVerMessage);

    void onUserUnregistered(boolean isUnregistered, String mobileNo);

    void onContactUpdated(boolean result, String phoneNumber, String displayName, String type);

    void onContactAdded(boolean result, String phoneNumber, String displayName, String presence);

    void onServerInfo(String serverType, String serverDomain, String serverName);

    void onGatewayInfo(String productName, String ip, int port);

    void onDeviceToken(boolean success, String action);

    void onChangeMobileNo(boolean success, String countryCode, String mobileNo, String errorMsg);

    void onContactNumberChanged(String oldContactNo, String newContactNo);

    void onReceivedCallForwardSetting(boolean success);

    void onContactInvited(boolean result, String phoneNumber, String errMsg);

    void onReceivedUserStatus(String mobileNo, String status);

    /**
     * Carries two generic key and value pairs with no fixed meaning in this signature.
     */
    void onNotify(String key, String value, String key2, String value2);

    void onProfileInfoChanged(String displayName, MOCA_USER_PRESENCE presence, String statusMessage);

    void onProfilePictureChanged(boolean success, String filePath);

    void onReceivedContactPicture(String contactNo, String downloadedPath);

    void onSentIM(String mobileNo, String imId, String status);

    void onReceivedPrivacyNotify(String contactNo, String type, String id);

    //---------------------Status APIs----------------------------------------------------------------------

    void onReceivedMyStatusLikeDislikeInfo(boolean success, String mobileNo, String statusId, String likedMobiles, String dislikedMobiles);

    /**
     * The view count is an int, while the liked and disliked numbers in the previous method arrive
     * as single Strings rather than lists.
     */
    void onReceivedMyStatusViewCount(boolean success, String mobileNo, String statusId, int viewCount);

    void onMyStatusMutedContacts(List<String> mutedUsersList);

    void onMyStatusPrivacy(boolean success, MocaSettings.MOCA_PRIVACY_TYPE privacy, List<String> uidList);

    /**
     * Has the same parameter type as onMyStatusList, so the method name is the only thing telling
     * the two deliveries apart.
     */
    void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> statusList);

    void onReceivedMyStatusViewDetails(boolean success, MOCA_MYSTATUS_INFO status);

    void onReceivedMyStatusDelete(boolean success, String phoneNo, String statusId);

    void onMyStatusList(List<MOCA_MYSTATUS_INFO> statusList);

    void onMyStatusUpdate(boolean success, String statusId);

    //---------------------- Status APIs end ----------------------------------------------------------------

    void onReceivedSubscription(String status, MocaSettings.MOCA_SUBSCRIBE subscribe);

    void onReceivedIM(String fromMobile, String imId, MOCA_IM im);

    /**
     * Differs from onReceivedIM by the extra leading sessionId.
     */
    void onReceivedWBIM(String sessionId, String mobileNo, String imId, MOCA_IM im);

    void onReceivedGroupWBIM(String sessionId, String gid, String imId, MOCA_IM im);

    void onRestStatus(boolean isRestReady, String message);

    void onSentGroupIM(String gid, String imId, String status);

    void onReceivedGroupIM(String gid, String imId, MOCA_IM im);

    void onReceivedWelcomeUrl(String welcomeUrl);

    void onReceiveIMTypingStatus(boolean typing, String phoneNumber);

    void onReceiveIMGroupTypingStatus(boolean typing, String gid, String phoneNumber);

    /**
     * Shares its parameter list with onReceivedMediaRead; both carry the isSelf flag.
     */
    void onReceivedIMRead(String mobileNo, String msgId, boolean isSelf);

    void onReceivedMediaRead(String mobileNo, String msgId, boolean isSelf);

    /**
     * The list form of onReceivedIMRead, reporting many message ids for one number in a single
     * call.
     */
    void onReceivedIMsRead(String mobileNo, List<String> imIds, boolean isSelf);

    /**
     * skip and perPage are plain ints with no named constants here, and requestId, chatType and
     * chatId are Strings.
     */
    void onPaginationData(String requestId, int skip, int perPage, String chatType, String chatId, List<MOCA_IM> messagesList);

    void onMessageList(List<MOCA_IM> messagesList);

    /**
     * senderId and groupId come as single Strings, and the uid list is separate from them.
     */
    void onMessageUsers( String senderId, String groupId, List<String> senderUidList);

    void onStarIM(boolean success, String mobileNo, String msgId, String action);

    void onStarGroupIM(boolean success, String gid, String msgId, String action);

    /**
     * Overloaded with the next method. This form carries one number and its like flag, the other
     * the full like and dislike lists, and both must be implemented.
     */
    void onReceivedLikeDislikeInfo(boolean success, String mobileNo, String gid, String imId, boolean isLiked);

    void onReceivedLikeDislikeInfo(boolean success, String gid, String imId, List<String> likedUsers, List<String> dislikedUsers);

    void onContactClientInfo(boolean success, String phoneNumber, List<MocaSettings.ClientInfo> clients);

    void onLocation(MocaSettings.MOCA_LOCATION location);

    void onLocations(List<MocaSettings.MOCA_LOCATION> locationList);

    void onPredefinedUiText(List<String> predefinedTexts);

    void onReceivedGroupEditIM(String gid, String imId, MOCA_IM im);

    void onReceivedEditIM(String mobileNo, String imId, MOCA_IM im);

    /**
     * Carries both gid and mobileNo, so a recall can name a group, a contact or both.
     */
    void onReceivedRecallIM(String gid, String mobileNo, String msgId, String status);

    void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String gid, String email, String imId, String title);

    void onMessageCount(String key, String subject, String sessionId, int count);

    void onReceivedHostNotify(String conferenceID, String notifyTo);

    void onDeleteIMByContact(boolean success, String mobileNo, boolean clearConversation);

    void onDeleteIMByGid(boolean success, String gid, boolean clearConversation);

    /**
     * The result is a boolean here, as in onReceivedGroupDeleteIM.
     */
    void onReceivedDeleteIM(boolean result, String mobileNo, String msgId);

    /**
     * The first parameter is a boolean despite its name.
     */
    void onReceivedGroupDeleteIM(boolean statusCode, String gid, String msgId);

    void onFileStatus(String gid, String contactNo, String histId, String filePath, String status, int slideCount, String type);

    /**
     * currentBytes and totalBytes are raw longs. A handler computing a percentage does it itself,
     * for example 512 of 2048 gives 25, and must guard totalBytes of zero.
     */
    void onFileTransferStatus(String gid, String contactNo, String imId, String filePath, long currentBytes, long totalBytes, String category);

    /**
     * Counts are ints and completion is a separate flag, so processedItems 10 of totalItems 10 and
     * isDone are not tied together by the signature.
     */
    void onProgressStatus(String key, String action, int processedItems, int totalItems, boolean isDone);

    void onFileRequest(String fromMobile, MOCA_IM im);

    void onFileRequestGroup(String gid, MOCA_IM im);

    void onDebugInfo(MocaSettings.DebugInfo debugInfo);

    void onProfileDetails(MocaSettings.ProfileDetail detail);

    void onReceivedCallRequest(String phoneNumber, String sessionId, boolean isVideo, String feature, String transferredBy);

    /**
     * Unlike onReceivedCallRequest, carries no feature or transferredBy, so handlers cannot rely on
     * those here.
     */
    void onReceivedPushCallRequest(String callId, String phoneNumber, boolean isVideo);

    void onReceivedCallAccepted(String sessionId);

    void onReceivedPreCallConnected(String sessionId, boolean isVideo);

    void onReceivedCallConnected(String sessionId, boolean isVideo);

    void onReceivedCallReject(String sessionId);

    void onReceivedCallRetrying(String convId, String status);

    void onReceivedCallTerminated(String sessionId);

    /**
     * Compared with onReceivedCallRequest, this adds from and callId, so a transferred call
     * carries both a session id and a call id.
     */
    void onReceivedCallTransfer(String toPhoneNumber, String sessionId, boolean isVideo, String feature, String from, String callId);

    void onReceivedCallTransferring(String sessionId);

    void onReceivedAddVideo(String sessionId);

    void onReceivedDropVideo(String sessionId);

    void onReceivedCallVideoAdded(String sessionId);

    void onReceivedCallVideoDropped(String sessionId);

    void onReceivedNetworkDropVideo(String sessionId);

    void onReceivedNetworkVideoDropped(String sessionId);

    /**
     * From here to onReceivedFeccZoom, events are keyed by callId, while the call setup and video
     * callbacks above are keyed by sessionId.
     */
    void onReceivedHold(String callId);

    void onReceivedUnHold(String callId);

    void onReceivedRemoteHold(String callId);

    void onReceivedRemoteUnHold(String callId);

    void onReceivedRemotePause(String callId);

    void onReceivedRemoteResume(String callId);

    void onReceivedRemoteMute(String callId);

    void onReceivedRemoteUnMute(String callId);

    void onReceivedFeccReset(String callId, boolean isFeccResetNeeded);

    /**
     * The only float parameter in this interface.
     */
    void onReceivedFeccZoom(String callId, float zoomVal);

    /**
     * Shares its parameter list with onReceivedCallFailed. Only the method called separates an
     * ended call from a failed one.
     */
    void onReceivedCallEnd(String sessionId, String reason);

    void onReceivedCallFailed(String sessionId, String reason);

    void onReceivedConferenceRequest(String convId, String callType, String sender);

    /**
     * Unlike onReceivedConferenceRequest, carries a video flag instead of a call type.
     */
    void onReceivedPushConferenceRequest(String callId, String phoneNumber, boolean isVideo);

    void onConferenceJoining(String convId, String joiningState);

    void onConferenceJoined(String convId);

    /**
     * sessionType, status and participant are all free-form Strings, so comparisons are textual.
     */
    void onConferenceParticipantStatus(String convId, String sessionType, String status, String participant);

    void onConferenceSharingNotify(String convId, String sharer, String status);

    void onConferenceSharingStatus(String convId, String mobileNo, String status, String dataUrl);

    void onConferenceSpotlight(boolean success, String conferenceID, String mobileNo);

    void onReceivedConferenceEnded(String callId);

    /**
     * Same parameters as onPresentationRevokeControl, and onPresentationStatus differs only in the
     * last name, event instead of operation.
     */
    void onPresentationGrantControl(String mobileNo, String gid, String fileId, String fromMobile, String operation);

    void onPresentationRevokeControl(String mobileNo, String gid, String fileId, String fromMobile, String operation);

    void onPresentationStatus(String mobileNo, String gid, String fileId, String fromMobile, String event);

    /**
     * The slide number is an int here, unlike the String ids around it.
     */
    void onPresentationMoveToSlide(String mobileNo, String gid, String fileId, int slide);

    void onPresenterNotify(String mobileNo, String gid, String fileId, String presenter);

    /**
     * Nothing here fixes how slideContent is encoded.
     */
    void onReceivedPresentationShare(String contactNo, String gid, String fileId, int slideNo, int slideCount, byte[] slideContent);

    void onReceivedGroupHistory(String phoneNumber, String gid, boolean enabled);

    /**
     * Matches onReceivedGroupMediaRead exactly, adding gid in front of the one-to-one read
     * parameters.
     */
    void onReceivedGroupIMRead(String gid, String mobileNo, String msgId, boolean isSelf);

    void onReceivedGroupMediaRead(String gid, String mobileNo, String msgId, boolean isSelf);

    /**
     * Unlike onReceivedGroupIMRead, passes a list of message ids and no reader number.
     */
    void onReceivedGroupIMsRead(String gid, List<String> imIds, boolean isSelf);

    void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeeting);

    void onReceivedPrivacyStatus(boolean success, MocaSettings.MOCA_PRIVACY privacy);

    /**
     * isPushMsg separates pushed deliveries from others for the same uid, sender and content.
     */
    void onReceivedUiFeatureMsg(boolean isPushMsg, String uid, String fromMobile, String content);

    void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO mediaQualityInfo);

}
