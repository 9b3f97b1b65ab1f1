package com.brivera.android;

import java.util.List;

/**
 * MOCA SDK service events listener
 */
public interface OnMocaListener {

    /**
     * Every method here is abstract, so each implementer must define all of them, and adding a
     * method breaks every existing implementation.
     */
    void onSDKConnected(boolean result, List<MOCA_LOGIN_USER> inSessionUserList);

    void onInitializePreparing(MOCA_LOGIN_USER userInfo);

    void onInitialized(MOCA_STATUS_CODE statusCode, MOCA_LOGIN_USER userInfo);

    /**
     * statusCode arrives as a String here, while onInitialized takes a MOCA_STATUS_CODE, so it
     * must be compared as text.
     */
    void onLoginStatus(String statusCode, MOCA_LOGIN_USER mcUser, String message);

    void onLicenseExpired(String message);

    void onUserLoggedIn(MOCA_LOGIN_USER mcUser);

    /**
     * Nothing in this signature ties deviceCount to deviceList.size(), so neither should be
     * derived from the other.
     */
    void onActiveDevices(String statusCode, List<MOCA_DEVICE_INFO> deviceList, int deviceCount);

    void onReceivedWebAccessStatus(boolean success);

    void onReceivedQRStatus(boolean success);

    void onResendVerificationCode(String statusCode);

    void onErrorOccurred(String cameraName, int errorCode, String title);

    void onNetworkStatus(boolean networkStatus, String address);

    void onNewRegistration(String email);

    /**
     * Three separate long values; the signature does not fix their units.
     */
    void onServerTime(long time, long requestTime, long responseTime);

    void onCancelRegistration(boolean result, String message);

    void onCertVerifyStatus(boolean result, String statusCode);

    void onNeedAuthorization(String mobileNo, String statusCode);

    void onAuthorizationTimer(String uid, long countDown, long timeout);

    void onContactDeleted(boolean result, String email);

    /**
     * Mute state is a MocaSettings.MOCA_NOTIFICATIONS value rather than a boolean.
     */
    void onContactMuted(boolean result, String email, MocaSettings.MOCA_NOTIFICATIONS mMute);

    void onContactBlocked(boolean result, String uid, boolean blockFlag);

    void onContactUnblocked(boolean result, String uid, boolean unblockFlag);

    void onContactList(List<MOCA_CONTACT> usersList, List<MOCA_CONTACT> blockedUsersList);

    void onCreatedGroup(boolean result, String gid, String statusCode);

    void onDeletedGroup(boolean result, String gid, String statusCode, boolean forAll);

    void onGroupMuted(boolean result, String gid, MocaSettings.MOCA_NOTIFICATIONS mMute);

    void onGroupPictureChanged(boolean result, String gid, String groupPictureFilename);

    void onRenamedGroup(boolean result, String newGroupName, String gid);

    void onGroupContactList(List<MOCA_GROUP_CONTACT> contactList);

    void onContactAddedToGroup(boolean result, String gid, String uid, String statusCode);

    void onContactDeletedFromGroup(boolean result, String gid, String uid);

    void onChangeGroupRole(String gid, String uid, MOCA_GROUP_ROLE updatedRole);

    void onChangeGroupStatus(String gid, String uid, String updatedGroupStatus);

    void onExitedFromGroup(boolean result, String gid, String uid);

    /**
     * Sizes and percentage are all long, unlike the int item counts in onProgressStatus.
     */
    void onHttpProgress(String email, String cookie, long currentSize, long totalSize, long percentage, boolean cancel);

    void onReconnect(String state, String sessionId, boolean busy);

    void onContactInfo(String statusCode, String email, String displayName, long blockedTimestamp);

    void onLatestClientInfo(String email, String platform, String version, String url, String lastSeen);

    void onUserUnregistered(boolean result, String statusCode);

    void onContactUpdated(boolean result, String statusCode, String email, String email2);

    void onContactAdded(boolean result, String statusCode, String errIndex, String statusMessage);

    void onServerInfo(String productName, String version, String mobileNo);

    /**
     * mobileNo is an int here but a String in onServerInfo, so converting between them needs care;
     * the int form loses leading zeros.
     */
    void onGatewayInfo(String productName, String version, int mobileNo);

    void onDeviceToken(boolean result, String message);

    void onChangeMobileNo(boolean result, String oldEmail, String oldMobileNo, String currentMobileNo);

    void onContactNumberChanged(String email, String newMobileNo);

    void onReceivedCallForwardSetting(boolean success);

    void onContactInvited(boolean result, String statusCode, String email);

    void onReceivedUserStatus(String statusCode, String email);

    void onNotify(String statusCode, String contactName, String message, String storyTitle);

    void onProfileInfoChanged(String email, MOCA_USER_PRESENCE userPresence, String message);

    void onProfilePictureChanged(boolean result, String mobileNo);

    void onReceivedContactPicture(String uid, String pictureFilename);

    void onSentIM(String mobileNo, String imId, String status);

    void onReceivedPrivacyNotify(String statusCode, String email, String imMessage);

    //---------------------Status APIs----------------------------------------------------------------------

    void onReceivedMyStatusLikeDislikeInfo(boolean isFromServer, String statusType, String email, String statusLikesCount, String statusDislikesCount);

    void onReceivedMyStatusViewCount(boolean isFromServer, String statusType, String email, int viewsCount);

    void onMyStatusMutedContacts(List<String> mutedUsersList);

    void onMyStatusPrivacy(boolean result, MocaSettings.MOCA_PRIVACY_TYPE privacy, List<String> uidList);

    /**
     * Same parameter type as onMyStatusList, but a distinct callback that each implementer must
     * define separately.
     */
    void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> statusList);

    void onReceivedMyStatusViewDetails(boolean isFromServer, MOCA_MYSTATUS_INFO statusInfo);

    void onReceivedMyStatusDelete(boolean result, String statusCode, String statusId);

    void onMyStatusList(List<MOCA_MYSTATUS_INFO> statusList);

    void onMyStatusUpdate(boolean result, String statusCode);

    //---------------------- Status APIs end ----------------------------------------------------------------

    void onReceivedSubscription(String statusCode, MocaSettings.MOCA_SUBSCRIBE mMocaSubscribe);

    void onReceivedIM(String fromMobile, String imId, MOCA_IM im);

    void onReceivedWBIM(String sessionId, String mobileNo, String imId, MOCA_IM im);

    void onReceivedGroupWBIM(String sessionId, String gid, String imId, MOCA_IM im);

    void onRestStatus(boolean ok, String message);

    void onSentGroupIM(String gid, String imId, String status);

    void onReceivedGroupIM(String gid, String imId, MOCA_IM im);

    void onReceivedWelcomeUrl(String getGreetingsURL);

    void onReceiveIMTypingStatus(boolean typing, String phoneNumber);

    void onReceiveIMGroupTypingStatus(boolean typing, String gid, String phoneNumber);

    /**
     * Shares its parameter list with onReceivedMediaRead; both carry the media flag.
     */
    void onReceivedIMRead(String mobileNo, String msgId, boolean media);

    void onReceivedMediaRead(String mobileNo, String msgId, boolean media);

    void onReceivedIMsRead(String mobileNo, List<String> imIds, boolean media);

    /**
     * skip and perPage are plain ints with no named constants here, and requestId, chatType and
     * chatId are Strings.
     */
    void onPaginationData(String requestId, int skip, int perPage, String chatType, String chatId, List<MOCA_IM> messagesList);

    void onMessageList(List<MOCA_IM> messagesList);

    void onMessageUsers( String senderId, String groupId, List<String> senderUidList);

    void onStarIM(boolean success, String mobileNo, String msgId, String action);

    void onStarGroupIM(boolean success, String gid, String msgId, String action);

    /**
     * Overloaded with the next method. This form carries one number and its like flag, the other
     * the full like and dislike lists, and both must be implemented.
     */
    void onReceivedLikeDislikeInfo(boolean success, String mobileNo, String gid, String imId, boolean isLiked);

    void onReceivedLikeDislikeInfo(boolean success, String gid, String imId, List<String> likedUsers, List<String> dislikedUsers);

    void onContactClientInfo(boolean result, String email, List<MocaSettings.ClientInfo> infoList);

    void onLocation(MocaSettings.MOCA_LOCATION location);

    void onLocations(List<MocaSettings.MOCA_LOCATION> locationList);

    void onPredefinedUiText(List<String> routesList);

    void onReceivedGroupEditIM(String gid, String imId, MOCA_IM im);

    void onReceivedEditIM(String mobileNo, String imId, MOCA_IM im);

    void onReceivedRecallIM(String gid, String mobileNo, String msgId, String status);

    void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String gid, String email, String imId, String title);

    void onMessageCount(String key, String subject, String sessionId, int count);

    void onReceivedHostNotify(String conferenceID, String notifyTo);

    void onDeleteIMByContact(boolean success, String mobileNo, boolean clearConversation);

    void onDeleteIMByGid(boolean success, String gid, boolean clearConversation);

    void onReceivedDeleteIM(boolean result, String mobileNo, String msgId);

    /**
     * The first parameter is a boolean despite its name.
     */
    void onReceivedGroupDeleteIM(boolean statusCode, String gid, String msgId);

    void onFileStatus(String gid, String contactNo, String histId, String filePath, String status, int slideCount, String type);

    void onFileTransferStatus(String gid, String contactNo, String imId, String filePath, long currentBytes, long totalBytes, String category);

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

    void onReceivedCallTransfer(String toPhoneNumber, String sessionId, boolean isVideo, String feature, String from, String callId);

    void onReceivedCallTransferring(String sessionId);

    void onReceivedAddVideo(String sessionId);

    void onReceivedDropVideo(String sessionId);

    void onReceivedCallVideoAdded(String sessionId);

    void onReceivedCallVideoDropped(String sessionId);

    void onReceivedNetworkDropVideo(String sessionId);

    void onReceivedNetworkVideoDropped(String sessionId);

    void onReceivedHold(String callId);

    void onReceivedUnHold(String callId);

    void onReceivedRemoteHold(String callId);

    void onReceivedRemoteUnHold(String callId);

    void onReceivedRemotePause(String callId);

    void onReceivedRemoteResume(String callId);

    void onReceivedRemoteMute(String callId);

    void onReceivedRemoteUnMute(String callId);

    void onReceivedFeccReset(String callId, boolean isFeccResetNeeded);

    void onReceivedFeccZoom(String callId, float zoomVal);

    void onReceivedCallEnd(String sessionId, String reason);

    void onReceivedCallFailed(String sessionId, String reason);

    void onReceivedConferenceRequest(String convId, String callType, String sender);

    /**
     * Unlike onReceivedConferenceRequest, carries a video flag instead of a call type.
     */
    void onReceivedPushConferenceRequest(String callId, String phoneNumber, boolean isVideo);

    void onConferenceJoining(String convId, String joiningState);

    void onConferenceJoined(String convId);

    void onConferenceParticipantStatus(String convId, String sessionType, String status, String participant);

    void onConferenceSharingNotify(String convId, String sharer, String status);

    void onConferenceSharingStatus(String convId, String mobileNo, String status, String dataUrl);

    void onConferenceSpotlight(boolean success, String conferenceID, String mobileNo);

    void onReceivedConferenceEnded(String callId);

    void onPresentationGrantControl(String mobileNo, String gid, String fileId, String fromMobile, String operation);

    void onPresentationRevokeControl(String mobileNo, String gid, String fileId, String fromMobile, String operation);

    void onPresentationStatus(String mobileNo, String gid, String fileId, String fromMobile, String event);

    void onPresentationMoveToSlide(String mobileNo, String gid, String fileId, int slide);

    void onPresenterNotify(String mobileNo, String gid, String fileId, String presenter);

    /**
     * Nothing here fixes how slideContent is encoded.
     */
    void onReceivedPresentationShare(String contactNo, String gid, String fileId, int slideNo, int slideCount, byte[] slideContent);

    void onReceivedGroupHistory(String phoneNumber, String gid, boolean enabled);

    void onReceivedGroupIMRead(String gid, String mobileNo, String msgId, boolean inflate);

    void onReceivedGroupMediaRead(String gid, String mobileNo, String msgId, boolean inflate);

    /**
     * Unlike onReceivedGroupIMRead, passes a list of message ids and a delivered flag.
     */
    void onReceivedGroupIMsRead(String gid, List<String> imIds, boolean isDelivered);

    void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeeting);

    void onReceivedPrivacyStatus(boolean result, MocaSettings.MOCA_PRIVACY mocaPrivacy);

    void onReceivedUiFeatureMsg(boolean isPushMsg, String uid, String statusCode, String message);

    void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO mediaQualityInfo);

}
