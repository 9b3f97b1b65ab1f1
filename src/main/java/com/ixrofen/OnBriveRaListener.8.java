package com.ixrofen;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.brivera.android.MOCA_SCHEDULE_MEETING;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.brivera.android.OnMocaListener;
import com.ixrofen.addressbook.AddressBookManager;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;
import java.util.List;

public class OnBriveRaListener implements OnMocaListener {
    private static final int SHOW_PERCENT_STEP = 1;
    private static final int SHOW_NO_AFTER = 50;
    private static OnBriveRaListener mThis = null;
    private ProgressBar mProgressBar;
    private TextView mTvProgress;
    private int mConnectedState = -1;
    /**
     * The loaded map is discarded. This runnable is removed when the network drops.
     */
    private final Runnable mDelayedSyncAddrBookContact = () -> new AddressBookManager.AddressBookReaderAsyncTask(map -> {})
            .execute();
    private final Runnable mDelayActionOnLogin = () -> {
        // The actions run in order, and an exception in one skips all of those after it.
        try {
            AppDataManager.doWidgetAction();
            AppDataManager.doFcmCallClickAction();
            AppDataManager.doMainActivityIntentAction();
            AppDataManager.getInstance().doInviteScheduledMeeting();
            MainActivity.getThis().doNativeAction();
        } catch (Exception e) {
            // pending actions are best effort
        }
    };
    private final Handler mHandler = new Handler();
    private String mLastNwStatus = "";
    private int mProgressContactsCount = 0;
    private AlertDialog mProgressAlertDialog = null;
    private boolean mProgressAlertHideAndRemember = false;
    public static int mContactsProgressing = 0;

    private static void setThis(OnBriveRaListener listener) {
        mThis = listener;
    }

    public static OnBriveRaListener getThis () {
        return mThis;
    }

    @Override
    public void onProgressStatus(String to, String from, int totalItems, int processedItems , boolean fileOpen) {
        // Views are touched, so the work runs on the Looper of the thread that created this
        // listener's Handler.
        mHandler.post(() -> {
            if (MainActivity.getThis() == null)
                return;

            // from must be non-null. Events that are not for contacts are ignored.
            if (from.equals("contacts")) {
                // fileOpen ends a contacts batch. It resets the running count, hides the refresh
                // indicator and closes the dialog.
                if (fileOpen) {
                    mProgressContactsCount = 0;
                    OnBriveRaListener.mContactsProgressing = 0;
                    MainActivity.getThis().showRefreshProgress(false, -1);
                } else {
                    // This raises the refresh indicator once per batch, not once per chunk.
                    if (OnBriveRaListener.mContactsProgressing < 1) {
                        OnBriveRaListener.mContactsProgressing = 1;
                        MainActivity.getThis().showRefreshProgress(true, -1);
                    }
                    // totalItems accumulates across calls, and processedItems is not used.
                    mProgressContactsCount += totalItems;
                }

                if (SharedPref.isFirstLogin()) {
                    if (!fileOpen) {
                        // Only CLOSE sets this flag, and nothing here clears it, so after CLOSE
                        // the dialog stays off for this listener's lifetime.
                        if (!mProgressAlertHideAndRemember) {
                            // The dialog shows a trailing window, not processedItems. With a count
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

    private void showProgressAlertDialog(boolean show, int progress, int total) {
        // The dialog is shown only while the network is up. Otherwise any existing dialog is
        // dismissed and released.
        if (show && MainActivity.mIsNwAvailable) {
            if (mProgressAlertDialog != null && mProgressAlertDialog.isShowing() && mProgressBar != null) {
                mProgressBar.setProgress(progress);
                if (progress >= total) {
                    mProgressAlertDialog.dismiss();
                    // Nulling the views sends the next update to the create branch instead of the
                    // dismissed dialog.
                    mTvProgress = null;
                    mProgressBar = null;
                } else {
                    mTvProgress.setText(progress + "/" + total);
                }
            } else {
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

                // ProgressBar clamps progress to its max, so the max is set before the progress.
                progressBar.setMax(total);
                progressBar.setProgress(progress);
                tvProgress.setText(progress + "/" + total);

                builder.setView(view);
                builder.setNegativeButton(Lang.getText("", "CLOSE"), (dialog, which) -> {
                    mProgressAlertHideAndRemember = true;
                    dialog.dismiss();
                });

                // HIDE dismisses without setting the flag, so the next progress event builds a
                // fresh dialog. Only CLOSE suppresses it.
                builder.setPositiveButton(Lang.getText("", "HIDE"), (dialog, which) -> dialog.dismiss());

                mProgressAlertDialog = builder.create();
                // Back and outside touches do not close it. Only the buttons or this class dismiss
                // it.
                mProgressAlertDialog.setCancelable(false);
                mProgressAlertDialog.show();

                CustomTheme theme = CustomTheme.getInstance();
                theme.setDialogBackground(mProgressAlertDialog.getWindow());

                Window window = mProgressAlertDialog.getWindow();
                if (window != null){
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
        if (!AppUtils.isNetworkAvailable(MainActivity.getThis())) {
            info = "Check your network connection";
        } else {
            // info must be non-null whenever the network is available.
            if (info.equals("Unable to reach server.")) {
                info = "Server not reachable";
            }
        }

        // This is set before the calls below, since showProgressAlertDialog reads it.
        MainActivity.mIsNwAvailable = onoff;

        if (!onoff) {
            if (MainActivity.mLoginInfo.IsActive) {
                MainActivity.mLoginInfo.IsActive = false;
                MainActivity.mLoginInfo.setPresence("Offline");
                AppDataManager.getInstance().setAllCallsNetworkChange("networklost");
                // A loss while active adds 1 here and another 1 below, so KCFCC grows by 2, unless
                // the previous status was "Server not reachable".
                SharedPref.write("KCFCC", SharedPref.read("KCFCC", 0, false) + 1, false);
            }
            // This cancels a pending address book read so it does not start while offline.
            mHandler.removeCallbacks(mDelayedSyncAddrBookContact);
            showProgressAlertDialog(false, -1, -1);
            MainActivity.getThis().showRefreshProgress(false,-1);
        }

        if (ProfileActivity.isActive()) {
            ProfileActivity.getThis().update(AppCommon.PageUpdateType.NetworkInfo);
        } else if (MainActivity.isCurrentFragment(AppCommon.FragmentType.Calls)
                || MainActivity.isCurrentFragment(AppCommon.FragmentType.Contacts)
                || MainActivity.isCurrentFragment(AppCommon.FragmentType.Chats)) {
            MainActivity.getThis().setActionBarTitle(true);
        } else if (AboutFragment.isActive()) {
            AboutFragment.getThis().update();
        }

        // After a "Server not reachable" status, the next call only records its info. It skips the
        // registration message, the logout, marking contacts offline and the indicator update.
        if (mLastNwStatus.equals("Server not reachable")) {
            mLastNwStatus = info;
            return;
        }

        mLastNwStatus = info;
        if (RegistrationFragment.isActive()) {
            if (!onoff)
                RegistrationFragment.getThis().setMsg(info);
        }

        if (!onoff) {
            SharedPref.write("KCFCC", SharedPref.read("KCFCC", 0, false) + 1, false);
            setLoginOut(info);
            AppDataManager.getInstance().setAllContactOffline();
            AppDataManager.getInstance().removeAllProgressingFts();
        }
        MainActivity.getThis().updateConnectionIndicator(info, false);
    }

    @Override
    public void onNotify(String key, String value, String key2, String callId) {
        switch (key) {
            case "activecallinfo":
                // The active call count arrives in callId. A value that does not parse gives -1
                // and leaves the busy flag alone.
                int activeCalls = MyUtils.getInt(callId, -1);
                if (activeCalls == 0) {
                    MocaBridge.setBusyOnCallConnect(false);
                }

                break;

            case "priorityuser":
                // A null value gives false here, but in the smsauth case a null value would throw.
                MainActivity.mLoginInfo.isPriorityUser = "200".equals(value);
                if (AboutFragment.isActive()) {
                    AboutFragment.getThis().update();
                }

                MainActivity.getThis().updateSdkConnectionIndicator(key, AppCommon.SdkStateIndicator.ExtraInfo, false);

                break;

            case "smsauth":
                // Code 1001 is silent, and any other smsauth value shows key2 as a toast.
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
        if (message == null)
            return;

        // Matching uses lower case for these two checks, while the service check below matches
        // case exactly.
        String lcm = message.toLowerCase();
        // Multi-login is reported whatever the connection state is.
        if (lcm.contains("multi-login")) {
            RegistrationFragment.setGeneralError(true, message);
            return;
        }

        // Unless the state is 1, network and service errors end handling here.
        if (mConnectedState != 1){
            if (lcm.contains("Server not reachable".toLowerCase()) || lcm.contains("network disconnected")){
                if (RegistrationFragment.isActive()){
                    // In state -1 this ends the registration spinner. Otherwise it only sets the
                    // message.
                    if (mConnectedState == -1){
                        RegistrationFragment.getThis().setProgress(false, message);
                    } else {
                        RegistrationFragment.getThis().setMsg(message);
                    }
                }
                return;
            }

            if (message.contains("Service Temporarily Unavailable")){
                // The exact text sets the flag to 0 and is shown. Any longer text sets it to 1
                // silently.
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

        if (message.equals("Registration is not successful")){
            // -1 means no failure has been counted yet, so the sequence runs -1, 1, 2, 3.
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
    public void onConferenceSharingNotify(String to, String imId, String callId) {

    }

    @Override
    public void onReconnect(String to, String sessionId, boolean videoCall) {
        AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, sessionId);
        if (callObj == null)
            return;

        // A null to means reconnection is over. Any other value disables quality, blocks login
        // actions and cancels the pending post-login run.
        if (to != null) {
            callObj.tryingToReconnecting = to.equals("tryingtoreconnect");
            callObj.reconnecting = to.equals("connecting");

            callObj.audioQty = "disabled";
            callObj.videoQty = "disabled";
            AppConfig.mBlockLoginAction = true;
            mHandler.removeCallbacks(mDelayActionOnLogin);

            if (to.equals("failed")) {
                ToastMgr.add(Lang.getText("", "Unable to reconnect"));
            }
        } else {
            callObj.reconnecting = false;
        }

        CallViewFragment fragment = CallViewFragment.getThis();
        if (fragment != null) {
            if (fragment.isActiveView()) {
                // sessionId must be non-null here.
                if (sessionId.equals(CallViewFragment.getSessionId())){
                    fragment.updateReconnectInfo();
                }
            }
        }
    }

    @Override
    public void onContactClientInfo(boolean bool, String phoneNumber, List<MocaSettings.ClientInfo> clients) {

    }

    @Override
    public void onDebugInfo(MocaSettings.DebugInfo info) {

    }

    @Override
    public void onDeviceToken(boolean isDeviceToken, String token){

    }

    @Override
    public void onMyStatusPrivacy(boolean bool, MocaSettings.MOCA_PRIVACY_TYPE eventType, List<String> users) {

    }

    @Override
    public void onReceivedReviewIM(MocaSettings.ReviewStatus reviewStatus, String id, String conference, String reviewer, String comment) {

    }

    @Override
    public void onReceivedSubscription(String url, MocaSettings.MOCA_SUBSCRIBE subscribe) {

    }

    @Override
    public void onReceivedScheduleMeeting(MOCA_SCHEDULE_MEETING scheduleMeeting) {
        AppCommon.MeetingInfo mi = new AppCommon.MeetingInfo(scheduleMeeting);
        // Times arrive as GMT millis and are stored as local millis.
        mi.startTime = AppUtils.convertGMTMillisToLocalMillis(mi.startTime);
        mi.endTime = AppUtils.convertGMTMillisToLocalMillis(mi.endTime);

        if (MainActivity.getThis() != null) {
            // Self-hosted meetings are not pending, and they do not refresh the meeting lists.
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
            if (MainActivity.isSelf(mi.host)) {
                mi.isPending = false;
            }

            AppDataManager.getInstance().addMeeting(mi);
        }
    }

    @Override
    public void onReceivedHostNotify(String conferenceID, String notifyTo) {
        AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(conferenceID);
        if (meetingInfo == null)
            return;

        // Only the host records notify parties, each one once.
        if (MainActivity.isSelf(meetingInfo.host) && !meetingInfo.notifyParties.contains(notifyTo)) {
            meetingInfo.notifyParties.add(notifyTo);
        }
    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean bool, String id, String conference, String who, boolean isLiked) {

    }

    @Override
    public void onReceivedLikeDislikeInfo(boolean bool, String id, String conference, List<String> likedUsers, List<String> dislikedUsers) {

    }

    @Override
    public void onReceivedPresentationShare(String title, String conf, String fileName, int totalSlides, int thumbnailIndex, byte[] thumbnail) {

    }

    @Override
    public void onPresentationMoveToSlide(String to, String imId, String conference, int slide) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(to, imId, conference);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            // A repeated move to the current slide causes no view update.
            if (cm.docShareControl.slide == slide)
                return;

            cm.docShareControl.slide = slide;
            if (DocShareFragment.isActive(conference))
                DocShareFragment.getThis().updateView("movetoslide");
        }
    }

    @Override
    public void onPresentationGrantControl(String to, String imId, String conference, String entityName, String operation) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(to, imId, conference);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            switch (operation) {
                case "accept":
                    ToastMgr.add(Lang.getText("W191", "Your presentation request is accepted"));
                    // On acceptance this user becomes the presenter, and every participant is
                    // told.
                    cm.docShareControl.setPresenter(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().notifyPresenterToAll(conference, cm.docShareControl.getPresenter());
                    break;

                case "reject":
                    ToastMgr.add(Lang.getText("W192", "Your presentation request is not accepted"));
                    break;

                case "request":
                    // Each requester is queued once.
                    if (!cm.docShareControl.pendingGrantRequest.contains(entityName))
                        cm.docShareControl.pendingGrantRequest.add(entityName);

                    break;
            }

            if (DocShareFragment.isActive(conference))
                DocShareFragment.getThis().updateView("grantcontrol");
        }
    }

    @Override
    public void onPresentationRevokeControl(String to, String imId, String conference, String entityName, String operation) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(to, imId, conference);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            switch (operation) {
                case "accept":
                    cm.docShareControl.setPresenter(MainActivity.mLoginInfo.mobileNo);
                    Moca.instance().notifyPresenterToAll(conference, cm.docShareControl.getPresenter());
                    break;

                case "reject":
                    ToastMgr.add(Lang.getText("W192", "Your presentation request is not accepted"));
                    break;

                case "request":
                    // Revoke requests are accepted automatically.
                    Moca.instance().acceptRevokeControl(conference, entityName);
                    break;
            }

            if (DocShareFragment.isActive(conference))
                DocShareFragment.getThis().updateView("revokecontrol");
        }
    }

    @Override
    public void onPresenterNotify(String to, String imId, String conference, String entityName) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(to, imId, conference);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            cm.docShareControl.setPresenter(entityName);
            if (DocShareFragment.isActive(conference))
                DocShareFragment.getThis().updateView("presenternotify");
        }
    }

    @Override
    public void onPresentationStatus(String by, String imId, String conference, String name, String event) {
        AppCommon.ChatMsg cm = AppDataManager.getInstance().getChatMsg(by, imId, conference);
        if (cm == null)
            return;

        if (cm.type == AppCommon.ChatType.DocShare) {
            if (event.equals("join")) {
                if (!cm.docShareControl.participants.contains(name)) {
                    cm.docShareControl.participants.add(name);

                    // The sender announces itself when the first new joiner finds no presenter.
                    if (cm.isSelf && TextUtils.isEmpty(cm.docShareControl.getPresenter())) {
                        Moca.instance().notifyPresenterToAll(conference, MainActivity.mLoginInfo.mobileNo);
                    }
                }
            } else if (event.equals("endall") || event.equals("left")) {
                cm.docShareControl.participants.remove(name);
                // Only "endall" contains "all". "left" ends the share only for name.
                cm.docShareControl.setEnd(name, event.contains("all"));

                if (cm.docShareControl.isEnded()) {
                    Moca.instance().deleteMessageByImId(cm.id);
                    MainActivity.getThis().closeOptionsMenu();
                    // Slides are numbered from 1, so with slideCount 3 this deletes <id>slide1.png
                    // to <id>slide3.png in both the DocShare and temp dirs.
                    for (int i = 1; i <= cm.ft.slideCount; i++) {
                        String fileName =  cm.id + "slide" + i + ".png";
                        FileUtils.deleteFile(FileUtils.getAppDir() + "DocShare/" + fileName);
                        FileUtils.deleteFile(FileUtils.getTempDir() + cm.id + "slide" + i + ".png");
                    }
                    FileUtils.deleteDir(cm.ft.path);

                    if (DocShareFragment.isActive(conference))
                        ToastMgr.add(Lang.getText("W193", "Document share end"));
                }
            }

            if (DocShareFragment.isActive(conference)) {
                if (cm.docShareControl.isEnded()) {
                    // An ended share closes the view, while a live one refreshes.
                    MainActivity.getThis().onBackPressed();
                } else {
                    DocShareFragment.getThis().updateView("status");
                }
            }
        }
    }

    @Override
    public void onConferenceSpotlight(boolean bool, String conferenceID, String name) {
        // The conference ID is passed as both lookup keys.
        AppCommon.CallObj co = AppDataManager.getInstance().getCallObj(conferenceID, conferenceID);
        if (co == null || !co.isActive())
            return;

        // A missing name or a self name falls back to the number that requested the spotlight.
        if (name == null || MainActivity.isSelf(name)){
            name = co.spotlightReqNumber;
        }

        if (bool) {
            co.spotlightNumber = name;
            if (TextUtils.isEmpty(name)) {
                co.spotlightDisp = "";
            } else {
                co.spotlightDisp = MainActivity.isSelf(name) ? Lang.getText("V394", "You") : MocaBridge.getContactDisplayName(name);
            }

            if (CallViewFragment.isActive(conferenceID)) {
                ToastMgr.add(Lang.getText("W92", "Spotlight %s", co.spotlightDisp), AppCommon.FragmentType.CallView.ordinal());
                CallViewFragment.getThis().updateSpotlight();
            }
        } else {
            // On failure the spotlight fields are left unchanged.
            ToastMgr.add(Lang.getText("", "Unable to set spotlight"), AppCommon.FragmentType.CallView.ordinal());
        }
    }

    @Override
    public void onHttpProgress(String arg, String id, long cur, long total, long remaining, boolean os){

    }
}
