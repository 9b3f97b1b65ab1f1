package com.ixrofen;

import android.os.Handler;
import android.text.TextUtils;
import com.brivera.android.MOCA_MEDIA_QUALITY_INFO;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.OnMocaListener;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.ToneManager;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.mystatus.MyStatusPlayerFragment;

import java.util.ArrayList;
import java.util.List;

// Receiver for SDK call and media events.
public class OnBriveRaListener implements OnMocaListener {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the posted runnables
     * run on that thread.
     */
    private final Handler mHandler = new Handler();

    // Ends a call whose id was stored for ending while the app was started from a push message.
    private final Runnable mFcmDeadCallEnd = () -> {
        String endedCallId = SharedPref.read("KFENDCID", null);
        if (!TextUtils.isEmpty(endedCallId)) {
            // The key is removed before ending the call, so a later run of this runnable does not
            // end the same call again.
            SharedPref.remove("KFENDCID");
            handleCallEnd(endedCallId, "end");
        }
    };


    @Override
    public void onFileTransferStatus(String type, String id, String rowId, String fileName, long currentBytes, long totalBytes, String category) {
        try {
            AppDataManager dataMgr = AppDataManager.getInstance();

            // Status transfers only refresh the status player. Chat message fields are left
            // untouched.
            if (category.equalsIgnoreCase("mystatus")) {
                AppCommon.MyStatusHistory statusObj = MyStatusManager.getMyStatusHistory(id);
                if (statusObj == null) return;

                if (statusObj.getBuddyStatuses(rowId) == null) return;

                if (MyStatusPlayerFragment.isActive(id)) {
                    MyStatusPlayerFragment.getThis().updateDownloadStatus(true, rowId);
                }
                return;
            }

            AppCommon.ChatMsg msg = dataMgr.getChatMsg(id, type, rowId);
            if (msg == null || msg.ft == null) return;
            msg.ft.transferred = currentBytes;

            // The thumbnail and the main file report separate totals. uiTotal always shows the
            // main file size, so a thumbnail transfer keeps the last known main size.
            if (fileName.contains("_thumbnail.")) {
                msg.ft.thumbnailTotal = totalBytes;
            } else {
                msg.ft.total = totalBytes;
            }
            msg.ft.uiTotal = FileUtils.readableFileSize(msg.ft.total);

            // ClubbedImagesFragment.isActive takes a list, so the single message id is wrapped.
            List<String> messageIds = new ArrayList<>();
            messageIds.add(msg.id);

            // Only one view gets the progress, and the open chat takes precedence.
            if (ChatViewRecyclerViewFragment.isMatch(id, type)) {
                ChatViewRecyclerViewFragment.updateProgressBar(rowId, currentBytes, totalBytes);

            } else if (DocShareFragment.isActive(rowId)) {
                // For example, 512 of 2048 bytes is sent as "progress::512::2048".
                DocShareFragment.getThis().updateView("progress::" + currentBytes + "::" + totalBytes);

            } else if (ClubbedImagesFragment.isActive(messageIds)) {
                ClubbedImagesFragment.updateProgressBar(rowId, currentBytes, totalBytes);

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedMediaQuality(MOCA_MEDIA_QUALITY_INFO mediaQualityInfo) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, mediaQualityInfo.getCallId());
        if (callObj == null) return;

        if (mediaQualityInfo.isAudio()) {
            callObj.audioQty = mediaQualityInfo.getEvent();

        } else if (mediaQualityInfo.isVideo()) {
            callObj.videoQty = mediaQualityInfo.getEvent();
            // Only these two events change the pause flag. Other video events leave it as it was.
            if (mediaQualityInfo.getEvent().equalsIgnoreCase("videopause")) {
                callObj.videoPausedViaQtyBarInfo = true;

            } else if (mediaQualityInfo.getEvent().equalsIgnoreCase("videoresume")) {
                callObj.videoPausedViaQtyBarInfo = false;

            }
        }

        // The quality values are stored on the call object above even when no call view is
        // showing.
        CallViewFragment callViewFragment = CallViewFragment.getThis();
        if (callViewFragment == null || callViewFragment.isActiveView() == false) return;
        String sessionId = CallViewFragment.getSessionId();
        // The call view may be showing another session, so only a matching id updates it.
        if (mediaQualityInfo.getCallId().equals(sessionId)) {
            callViewFragment.updateMediaQuality(mediaQualityInfo.isAudio(), mediaQualityInfo.getEvent());

        }
    }

    @Override
    public void onReceivedCallFailed(String sessionId, String reason) {
        // An empty reason falls back to the localized default text.
        ToastMgr.add(TextUtils.isEmpty(reason) ? Lang.getText("", "Call failed") : reason);
        handleCallEnd(sessionId, "failed");
    }

    @Override
    public void onReceivedPushCallRequest(String callId, String phoneNumber, boolean isVideo) {
        // Push calls and push conferences share addPushCall. The last argument marks a conference.
        MocaBridge.addPushCall(callId, phoneNumber, isVideo, false);
    }

    @Override
    public void onReceivedPushConferenceRequest(String callId, String phoneNumber, boolean isVideo) {
        MocaBridge.addPushCall(callId, phoneNumber, isVideo, true);
    }

    @Override
    public void onReceivedCallTransferring(String sessionId) {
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
        // The new call is registered first, then the old call view is closed.
        onCallRequest(toPhoneNumber, sessionId, isVideo, feature, from, callId, null);

        if (CallViewFragment.isActive(callId)) {
            AppCommon.CallObj oldCallObj = AppDataManager.getInstance().getCallObj(callId, callId);
            // The switch to the new call view waits for the old view to go back: 2000 ms if the
            // old call was video, 1000 ms otherwise.
            long delay =
                oldCallObj != null && oldCallObj.isVideo()
                ? 2000 : 1000;

            CallViewFragment.getThis().onBackPressed();

            mHandler.postDelayed(() -> {
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
                // The new call must still exist and not already be on screen, so a call ended
                // during the delay does not open a view.
                if (callObj != null && CallViewFragment.isActive(sessionId) == false) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, sessionId);
                    MainActivity.getThis().dismissConferenceDialog();
                }
            }, delay);
        }
    }

    @Override
    public void onReceivedCallRequest(String phoneNumber, String sessionId, boolean isVideo,
                                      String feature, String contactName) {
        String uiMessage183Ringing = ChatUtils.getUi183RingingMsg(phoneNumber, sessionId);

        // The ringing message is sent before the call is handled. A failure only shows a toast and
        // handling continues. The "uir" id is made unique per millisecond.
        MOCA_STATUS_CODE statusCode = Moca.instance().sendUiFeatureMsg("uir" + System.currentTimeMillis(), phoneNumber, uiMessage183Ringing);
        if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
        }

        onCallRequest(phoneNumber, sessionId, isVideo, feature, contactName, null, null);
    }

    private void onCallRequest(String phoneNumber, String sessionId, boolean isVideo,
                               String feature, String contactName, String callId, String pushRtcType) {
        try {
            // A rejected call returns before any contact or call object is created, so it leaves
            // no call log entry.
            if (rejectIncomingCall(phoneNumber, feature, AppDataManager.getInstance().getActiveCallObj())) {
                Moca.instance().callReject(sessionId);
                return;
            }

            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
            if (contact == null)
                contact = AppDataManager.getInstance().addContact(phoneNumber, null, null);

            boolean isIncoming = (MainActivity.isSelf(phoneNumber) == false);

            // A repeated request for the same session reuses the existing call object instead of
            // adding a second one.
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(sessionId, sessionId);
            if (callObj == null) {
                callObj = AppDataManager.getInstance().createCallObj(contact.phoneNumber, contact.displayName, isIncoming);
                callObj.sessionId = sessionId;
                callObj.callId = sessionId;
                callObj.type = isVideo ? AppCommon.CallType.Video : AppCommon.CallType.Audio;
                callObj.isGroup = false;
                AppDataManager.getInstance().addCallObj(callObj);
            }

            if (GsmPhoneStateListener.isActive(false)) {
                callObj.direction = AppCommon.CallDirection.Missed;
                callObj.state = AppCommon.CallStatus.End;
                AppDataManager.getInstance().saveCallLog(callObj);

                // The missed-call log is saved either way. The auto-reply goes out only if the SDK
                // ended the call. If callEnd fails, handling falls through and the call continues
                // as a normal incoming call.
                if (Moca.instance().callEnd(sessionId) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    StringBuffer strBuffer = new StringBuffer();
                    String chatMessage = "I will call you later, I am in GSM call";

                    if (Moca.instance().sendIM(chatMessage, phoneNumber, null, strBuffer) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        AppCommon.ChatMsg msg = ChatViewRecyclerViewFragment.prepareChatItem(contact, strBuffer.toString(), chatMessage, AppCommon.ChatType.Msg, null, null, -1);

                        AppDataManager.getInstance().addChatMsg(msg, true);
                        MainActivity.getThis().showNotification(callObj.sessionId
                            , (isVideo ? "video" : "call"), phoneNumber, null, false);
                    }
                    // This return is reached only when callEnd succeeded, whether or not the
                    // message was sent.
                    return;
                }
            }

            boolean isNotifyCall = false;

            if (TextUtils.isEmpty(feature) == false) {
                if (feature.equalsIgnoreCase("pushcall")) {
                    if (pushRtcType != null && pushRtcType.equalsIgnoreCase("NBAVCALLACCEPT")) {
                        acceptPushCallRequest(callObj);
                        isNotifyCall = true;
                    }
                } else {
                    // The featured info is created only once per call. Later requests only
                    // overwrite the contact and callId when they are non-empty.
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

            // A call that arrives with a callId, as from a transfer, gets no notification here.
            // Neither does an auto-accepted push call.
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
     * pstncall and switchdevice requests are never rejected, even during another call. Any other
     * feature is rejected while an audio or video call is active or an active call object exists.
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

    private void acceptPushCallRequest(AppCommon.CallObj callObj) {
        callObj.state = AppCommon.CallStatus.Connecting;

        if (CallViewFragment.isActive(callObj.callId)) {
            CallViewFragment.getThis().updateView();
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);

            // With a permission missing, the request is made and the method returns without
            // accepting. The call view is already open, and no ended-call check is scheduled.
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

            MOCA_STATUS_CODE statusCode;
            if (callObj.isGroup) {
                statusCode = Moca.instance().conferenceJoin(callObj.callId, callObj.isVideo());
            } else {
                statusCode = Moca.instance().callAccept(callObj.callId);
            }
            if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"));
            } else {
                // isAutoAccept is set only when the SDK accepted or joined.
                callObj.isAutoAccept = true;
            }

            // This runs whether the accept succeeded or not.
            fcmDeadCallEnd();
        }
    }

    public void fcmDeadCallEnd() {
        // The pending run is removed first, so repeated calls restart the 2000 ms wait instead of
        // queuing several runs. The check runs once, 2 s after the latest call.
        mHandler.removeCallbacks(mFcmDeadCallEnd);
        mHandler.postDelayed(mFcmDeadCallEnd, 2000);
    }

    @Override
    public void onReceivedCallAccepted(String sessionId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
            if (callObj == null) return;
            // An accept arriving after the call is Connected must not move the state back to
            // Connecting.
            if (callObj.state == AppCommon.CallStatus.Connected) return;

            callObj.state = AppCommon.CallStatus.Connecting;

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
    public void onReceivedPreCallConnected(String sessionId, boolean isAudioCall) {
        onReceivedCallConnected(true, sessionId, isAudioCall);
    }

    @Override
    public void onReceivedCallConnected(String sessionId, boolean isAudioCall) {
        onReceivedCallConnected(false, sessionId, isAudioCall);
    }

    private void onReceivedCallConnected(boolean isPreConnect, String sessionId, boolean isAudioCall) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
            if (callObj == null) return;
            // This is set before the early return below, so a final connect still clears the
            // pre-connect flag.
            callObj.preConnected = isPreConnect;
            // A pre-connect always proceeds, but a final connect on a call already Connected stops
            // here. So after a pre-connect, the later connect only clears preConnected and leaves
            // the state, tones and UI as the pre-connect set them.
            if (isPreConnect == false && callObj.state == AppCommon.CallStatus.Connected) return;

            // This is one-shot: the flag is cleared, then any pending copy is removed and the
            // runnable is posted to run as soon as possible.
            if (AppConfig.mBlockLoginAction) {
                AppConfig.mBlockLoginAction = false;
                mHandler.removeCallbacks(mDelayRequestOnLogin);
                mHandler.postDelayed(mDelayRequestOnLogin, 0);
            }

            ToneManager.getInstance().remove(sessionId, "audio");
            callObj.state = AppCommon.CallStatus.Connected;

            // -1 marks a call that never connected. The start time is set, and the battery warning
            // shown, only on the first connect, so reconnects keep the original start time.
            if (callObj.connectedAt == -1) {
                callObj.connectedAt = System.currentTimeMillis();
                int batteryLevelThreshold = 10;
                float batteryPercent = AppUtils.getBatteryPercentage(MainActivity.getThis());
                // The percentage is compared with 10 inclusively: 10.0 warns, 10.5 does not.
                if (batteryPercent <= batteryLevelThreshold) {
                    ToastMgr.add(Lang.getText("", "Battery level is low, Call may end soon"));
                    AppUtils.showLowBatteryDialog(MainActivity.getThis(), Lang.getText("", "Battery level is low, Call may end soon"));

                    String uiMessage = ChatUtils.getLowBatteryMessage(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().sendUiFeatureMsg("" + System.currentTimeMillis(), callObj.phoneNumber, uiMessage);
                }
            }

            callObj.reconnecting = false;

            // p2pconvert is honoured only for group calls. A group call without it still falls
            // through to the mergecalls check.
            if (callObj.isGroup && callObj.extras.containsKey("p2pconvert")) {
                MocaBridge.setTxEscalation(sessionId, "success");
            } else if (callObj.extras.containsKey("mergecalls")) {
                MocaBridge.mergeCallsAddParticipants(sessionId);
            }

            // The speaker goes on only for video with no headset plugged (mHeadsetPlugged <= 0).
            // Audio calls always ask for it off. isSpeaker is updated only when the SDK accepts
            // the change.
            if (MocaBridge.setSpeakerphoneOn(callObj.isVideo() && MocaBridge.mHeadsetPlugged <= 0) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                callObj.isSpeaker = (callObj.isVideo() && MocaBridge.mHeadsetPlugged <= 0) ? true : false;
            }

            if (CallViewFragment.isActive(callObj.callId)) {
                CallViewFragment.getThis().updateView("active");
                MainActivity.getThis().onPrepareOptionsMenu();

                MainActivity.getThis().playMeetingTone(sessionId, true);

                MainActivity.getThis().showNavigationDrawer();
            } else {
                ToastMgr.add(Lang.getText("W178", "Call Connected"));
                TabTitleManager.getInstance().setVisibleReturnToCall(true);
            }

            MocaBridge.setBusyOnCallConnect(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedCallTerminated(String sessionId) {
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
        if (!AppPermission.has(AppPermissionType.CAMERA, false)) {
            // The "method::sessionId" tag, such as "onReceivedAddVideo::abc", records which
            // handler to resume once the camera permission result arrives.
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

    public void doAddVideo(String fromTag, String callIdOrCallSessionId) {
        try {
            AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIdOrCallSessionId);
            if (callObj == null) return;
            // Video is added only to a connected audio call. Repeated events for a call already on
            // video are ignored.
            if (callObj.state != AppCommon.CallStatus.Connected) return;
            if (callObj.isVideo()) return;

            // The speaker state is saved before the switch to video.
            callObj.preSpeakerState = callObj.isSpeaker;
            callObj.type = AppCommon.CallType.Video;

            if (CallViewFragment.isActive(callIdOrCallSessionId)) {
                CallViewFragment.getThis().updateView("Video added");
                MainActivity.getThis().onPrepareOptionsMenu();
            } else {
                ToastMgr.add(Lang.getText("W179", "Video added"));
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
    public void onReceivedNetworkDropVideo(String sessionId) {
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

            // A toast is shown only for network drops. "self" is the local network, and any other
            // non-null cause names the remote party. A null cause drops video silently.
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
    public void onReceivedFeccZoom(String id, float zoomVal) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, id);
        // Zoom applies only to active video calls.
        if (callObj == null || callObj.isActive() == false) return;
        if (callObj.isVideo() == false) return;

        // Setting 1 applies the zoom directly and 3 asks the user. Any other value ignores the
        // request.
        switch (SettingsDataManager.getInstance().getSettings().fecc) {
            case 1:
                doFeccAction(callObj, zoomVal);
                break;

            case 3:
                // Ask the user once, then follow the stored answer
                if (TextUtils.isEmpty(callObj.feccUserRespond)) {
                    showFECCRequest(callObj.callId);

                } else if (callObj.feccUserRespond.equalsIgnoreCase("yes")) {
                    doFeccAction(callObj, zoomVal);

                }
                break;
        }
    }

}
