package com.ixrofen;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.OnMocaListener;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.ToneManager;
import com.ixrofen.theme.CustomTheme;

public class OnBriveRaListener implements OnMocaListener {
    private final Handler mHandler = new Handler();
    private AlertDialog mAlertDialog = null;

    /**
     * Only one request dialog exists at a time; a request that arrives while one is showing is
     * dropped without an answer.
     */
    private void showFECCRequest(final String callId) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        // Settings are captured when the dialog is built, and the answer is saved into that same
        // object.
        final AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        View dialogLayout = View.inflate(MainActivity.getThis(), R.layout.checkbox_dialog, null);
        final CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.cdCbShowZoom);
        checkBox.setText(Lang.getText("", "Remember my selection in all calls"));

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ?
                android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(Lang.getText("D85", "Do you wish to allow remote party to zoom control your camera?"));
        builder.setView(dialogLayout);
        builder.setPositiveButton(Lang.getText("D19", "Yes"), (dialog, which) -> {
            dismissFeccDialog();
            // The call is looked up again on answer because it may have ended or changed to audio
            // while the dialog was open. An answer for such a call is discarded.
            final AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
            if (callObj != null && callObj.isActive() && callObj.isVideo()) {
                callObj.feccUserRespond = "yes";
                if (checkBox.isChecked() && settings != null) {
                    // 1 stores "always allow" for later calls; the No button stores 2 for "always
                    // deny".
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
        // Clears any stale dialog reference, for example one no longer showing, before a new
        // dialog replaces it.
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
            // The reference is always cleared, so isShowing checks never run on a discarded
            // dialog.
            mAlertDialog = null;
        }
    }

    /**
     * The same delta is added to the local scale factor and sent to the SDK, so the two totals
     * move together.
     */
    private void doFeccAction(AppCommon.CallObj active, float deltaValue) {
        active.addFeccLocalScaleFactor(deltaValue);
        Moca.instance().setLocalRemoteZoomScale(active.callId, deltaValue);
    }

    @Override
    public void onReceivedCallRetrying(String convId, String status) {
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
            // The local hold flag and toast change only for a Connected call; other states ignore
            // the event.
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
            if (callObj == null || callObj.state != AppCommon.CallStatus.Connected) {
                return;
            }
            // The hold toast is suppressed while the call is being switched to another device or
            // merged; the remote-hold flag is still set.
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
            // Remote unhold is applied only to a Connected call, matching the remote hold handler.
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
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, convId);
        if (callObj == null) {
            return;
        }
        // Escalation and merge joins report success back to MocaBridge. Only a plain join checks
        // microphone permission, and camera permission for video.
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
        // Clearing joiningState marks the join as finished. The participant-status handler uses a
        // non-empty value to detect this user's own join.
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
        // The pending audio tone for this conversation is removed on every joining update.
        ToneManager.getInstance().remove(convId, "audio");
        callObj.joiningState = joiningState;
        // "waiting" puts the call into WaitingInLobby and starts the lobby tone. Any other joining
        // state only shows a toast.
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
        onReceivedConferenceRequest(convId, callType, sender, null, null);
    }

    private void onReceivedConferenceRequest(final String convId, final String callType,
                                             final String sender, final String type, final String subType) {
        try {
            AppCommon.CallObj currentAVCallObj = AppDataManager.getInstance().getActiveCallObj();
            // Only one audio/video call is allowed at a time; any new conference request is
            // rejected while one is active or held as the current call.
            if (AppDataManager.getInstance().isThereActiveAVCall() || currentAVCallObj != null) {
                Moca.instance().conferenceReject(convId);
                return;
            }
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(sender);
            // An unknown sender is added as a contact so contact.phoneNumber and displayName are
            // never null when the call object is built.
            if (contact == null) {
                contact = AppDataManager.getInstance().addContact(sender, null, null);
            }
            boolean isRemote = !MainActivity.isSelf(sender);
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
            // During a cellular call the request is logged as missed and ended. The return happens
            // only if callEnd succeeds; otherwise handling continues as a normal request.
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
            // Push-delivered requests are settled at once: NBAVCALLACCEPT accepts, NBAVCONTENT
            // only notifies, and any other or null subType drops the call object.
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
            // Lambdas need effectively final locals, and callObj may have been reassigned above.
            final AppCommon.CallObj finalCallObj = callObj;
            final boolean finalIsRemote = isRemote;
            // After 1000 ms, escalation and merged-call requests are joined without asking. Every
            // other request gets an incoming notification instead.
            mHandler.postDelayed(() -> {
                // escalation or merged-call requests are joined automatically
                if (MocaBridge.setRxEscalationJoin(convId, isVideo) || MocaBridge.setRxMergeCallsJoin(convId, isVideo)) {
                    // The call view is opened only while the app is in the foreground; auto-accept
                    // is flagged either way.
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
    public void onConferenceParticipantStatus(final String convId, final String participantUrl, final String status, final String pn) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, convId);
        if (callObj == null) {
            return;
        }

        switch (status) {
            case "sessionstarted":
            case "sessionstopped":
                callObj.setConfPartySession(pn, participantUrl, status.equals("sessionstarted"));
                break;
            case "joined":
                callObj.setConfPartyStatus(pn, status);
                MainActivity.getThis().playMeetingTone(callObj.callId, true);
                // A "joined" event for the call's own number while joiningState is still set
                // removes the pending audio tone.
                if (!TextUtils.isEmpty(callObj.joiningState) && callObj.phoneNumber.equals(pn)) {
                    ToneManager.getInstance().remove(callObj.callId, "audio");
                }
                break;
            case "left":
            case "removed":
            case "timeout":
            case "reject":
                MainActivity.getThis().playMeetingTone(callObj.callId, false);
                if (callObj.confParties != null) {
                    // Only the first party with a matching number is removed. The loop breaks
                    // right after the removal, so the for-each iterator is never advanced past a
                    // modified list.
                    for (AppCommon.ConfPartyInfo partyInfo : callObj.confParties) {
                        if (partyInfo.phoneNumber.equals(pn)) {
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
                boolean isMuted = status.equals("mute") || status.equals("muted");
                // If setHostMuted returns false, the method returns before any list or call view
                // is refreshed.
                if (!callObj.setHostMuted(pn, isMuted)) {
                    return;
                }
                // The local hostMuted flag is kept only for scheduled calls and only when the
                // event concerns this user.
                if (callObj.isScheduled && MainActivity.isSelf(pn)) {
                    callObj.hostMuted = isMuted;
                }
                if (isMuted && MainActivity.isSelf(pn)) {
                    ToastMgr.add(Lang.getText("", "You have been muted by host"), -1);
                }
                break;
            case "speaking":
                callObj.setConfPartySpeaker(pn);
                break;
        }

        // Only one view is refreshed, in this order of priority: party grid, party list, then call
        // view.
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
    public void onConferenceSharingStatus(String convId, String participantUrl, String status, String request) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(convId, null);
        if (callObj == null) {
            return;
        }
        // On "joined" the sharer URL is stored and either loaded into an open screen-share view or
        // that view is opened.
        if (status.equalsIgnoreCase("joined")) {
            callObj.scrnSharerUrl = request;
            callObj.ssState = AppCommon.CallStatus.Connected;
            if (ScreenShareFragment.isActive(convId)) {
                ScreenShareFragment.getThis().loadUrl(request);
            } else {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ScreenShare, callObj.sessionId);
            }
        } else if (status.equalsIgnoreCase("left") || status.equalsIgnoreCase("failed")) {
            // The "not available" toast appears only for a failure before any sharer URL was
            // received, not for one that follows a successful join.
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
     * Tears down an audio/video call: tone, speaker, notifications, call log, state, screen lock
     * and stored call object, then picks the next screen. Calls that are missing or not
     * audio/video only reach the tab-title updates at the end.
     */
    public void handleCallEnd(String callId, String endType) {
        String convId = null;
        String notificationType = null;
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callId);
        boolean isRequest = false;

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
            // The linked conversation id is read before the escalation or merge is marked
            // "failed", so the view can later switch to that conversation instead of the landing
            // page.
            if (callObj.isGroup && callObj.extras.containsKey("p2pconvert")) {
                convId = MocaBridge.getTxEscalation(callId);
                MocaBridge.setTxEscalation(callId, "failed");
            } else if (callObj.extras.containsKey("mergecalls")) {
                convId = MocaBridge.getTxMergeCalls(callId);
                MocaBridge.setTxMergeCalls(callId, "failed");
            }
            // Computed before state is overwritten below: an incoming call ended with "end" was
            // never answered, which later drives the missed-call notification and the switch to
            // the Calls tab.
            if (callObj.state == AppCommon.CallStatus.Incoming && endType.equals("end")) {
                isRequest = true;
            }
            callObj.endType = endType;
            // "preend" skips the call log here, suppresses the "Call Ended" toast, and returns
            // right after the call object is removed, before any notification or navigation.
            if (!endType.equals("preend")) {
                AppDataManager.getInstance().saveCallLog(callObj);
            }
            if (endType.equals("reject")) {
                callObj.state = AppCommon.CallStatus.Rejected;
            } else {
                callObj.state = AppCommon.CallStatus.End;
            }
            if (callObj.state == AppCommon.CallStatus.End) {
                AppDataManager.getInstance().checkScreenLock();
            }
            // Checked before removeCallObj further down, so a size of 1 means the call being ended
            // is the last one still tracked, and only then is the busy-on-connect flag cleared.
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
            // The notification was already dismissed by phone number; this second dismissal is
            // keyed by the call id.
            MainActivity.getThis().dismissNotification(notificationType, callId, null);
            AppDataManager.getInstance().removeCallObj(callObj.sessionId);
            if (!AppDataManager.getInstance().isThereActiveAVCall() && CallViewFragment.getThis() != null) {
                CallViewFragment.getThis().setDefaultIfProximityOff();
            }
            if (endType.equals("preend")) {
                return;
            } else if (isRequest) {
                String conversationType = null;
                if (callObj.isGroup) {
                    conversationType = callObj.isVideo() ? "video conference" : "audio conference";
                } else {
                    conversationType = callObj.isVideo() ? "video" : "call";
                }
                MainActivity.getThis().showNotification(callObj.sessionId, conversationType, callObj.phoneNumber, null, true);
            }
            if (MainActivity.getThis() != null
                    && (callObj.state == AppCommon.CallStatus.End || callObj.state == AppCommon.CallStatus.Rejected)) {
                if (CallViewFragment.isActive(callObj.callId)) {
                    CallViewFragment.getThis().updateView();
                }
                MainActivity.getThis().moveToLandingPage("handleCallEnd1");
                return;
            }
        }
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

}
