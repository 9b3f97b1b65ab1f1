/*
 * Keeps a banner in the tab title area in step with the calls and whiteboard sessions held by
 * AppDataManager. init builds one shared instance bound to the given views, and getInstance
 * returns null until init receives two non-null views. setVisibleReturnToCall picks the banner
 * text and decides which holders and which floating video view to show. onClick sends taps on the
 * holders to the call view, the active sessions list or a whiteboard. updateCalls records the
 * phone numbers of the first two calls, so that updateSessionContactDetails can refresh the banner
 * when one of those contacts changes.
 */
package com.ixrofen;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.DisplayTimer;
import com.ixrofen.apputils.Lang;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.List;

/**
 * The class is its own click listener for every holder it wires up, so onClick tells the holders
 * apart by view id.
 */
public class TabTitleManager implements View.OnClickListener {
    private static final String TAG = TabTitleManager.class.getSimpleName();
    /**
     * Shared instance, set only by init.
     */
    private static TabTitleManager mThis = null;

    private LinearLayout mLlReturnToCallRoot;
    private RelativeLayout mRlReturnToCall, mRlReturnToCall2, mRlActiveSessions;
    private TextView mTvCallText, mTvCallText2, mTvCallTimer, mTvCallTimer2, mTvActiveSession;
    /**
     * mTimer serves every timer type other than 2, and mTimer2 serves type 2; see getTimer.
     */
    private DisplayTimer mTimer = null, mTimer2 = null;
    private boolean mUpdateSessionContact1 = false;
    private boolean mUpdateSessionContact2 = false;
    private LinearLayout mLlSeparator2;
    /**
     * Phone numbers of the first and second call, as last recorded by updateCalls; a slot is empty
     * when there is no such call or its call object was missing.
     */
    private String mSessionContactNo1 = "", mSessionContactNo2 = "";

    private static final boolean mIsActiveSession = true;

    private TabTitleManager() {
    }

    /**
     * Both views are required. If either is null nothing is bound, and an earlier instance keeps
     * its old views. Calling init again rebinds the same instance to the new views.
     */
    public static void init(LinearLayout returnToCallRoot, RelativeLayout activeSessions) {
        if (returnToCallRoot == null || activeSessions == null)
            return;

        if (mThis == null)
            mThis = new TabTitleManager();

        mThis.mLlReturnToCallRoot = returnToCallRoot;
        mThis.mRlActiveSessions = activeSessions;

        returnToCallRoot.setVisibility(View.GONE);

        // Runs after the fields are assigned, because setVisibleReturnToCall, reached from here,
        // reads mRlActiveSessions and mLlReturnToCallRoot.
        mThis._initActiveSession(activeSessions);
    }

    public static TabTitleManager getInstance() {
        return mThis;
    }

    private void _initReturnToCall(LinearLayout returnToCall) {
        mRlReturnToCall = returnToCall.findViewById(R.id.cmRlReturnToCall);
        mTvCallText = returnToCall.findViewById(R.id.cmTvReturnToCallText);
        mTvCallTimer = returnToCall.findViewById(R.id.cmTvReturnToCallTimer);

        mLlSeparator2 = returnToCall.findViewById(R.id.cmLlSeparator2);
        mRlReturnToCall2 = returnToCall.findViewById(R.id.cmRlReturnToCall2);
        mTvCallText2 = returnToCall.findViewById(R.id.cmTvReturnToCallText2);
        mTvCallTimer2 = returnToCall.findViewById(R.id.cmTvReturnToCallTimer2);

        mRlReturnToCall.setOnClickListener(this);
        mRlReturnToCall2.setOnClickListener(this);

        mLlReturnToCallRoot.setBackgroundColor(MainActivity.getColorPrimaryMedium());

        setVisibleReturnToCall(false);
    }

    private void _initActiveSession(RelativeLayout activeSession) {
        mRlActiveSessions.setOnClickListener(this);

        mTvActiveSession = activeSession.findViewById(R.id.cmTvActiveSession);

        // Passing false lets visibility follow AppDataManager.isThereActiveCall, so the holder
        // appears at once if a call already exists.
        setVisibleReturnToCall(false);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cmRlReturnToCall: {
                // Refreshes the banner, then opens the first call's view; callIds.get(0) needs a
                // non-empty list, since no size check guards it.
                setVisibleReturnToCall(false);

                List<String> callIds = AppDataManager.getInstance().getCallIds();
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIds.get(0));

                if (callObj != null)
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);

                break;
            }

            case R.id.cmRlReturnToCall2: {
                setVisibleReturnToCall(false);

                List<String> callIds = AppDataManager.getInstance().getCallIds();
                // The second holder maps to the second call id, so the list must hold at least two
                // ids.
                AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIds.get(1));

                if (callObj != null)
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);

                break;
            }

            case R.id.cmRlActiveSessionHolder: {
                List<String> callIds = AppDataManager.getInstance().getCallIds();

                // With one call the target depends on the kind of session; with several the shared
                // list opens; with none the tap does nothing.
                if (callIds.size() == 1) {

                    AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIds.get(0));
                    if (callObj == null) {
                        break;
                    }

                    if (callObj.isAv()) {
                        // An audio or video call that is connecting or already connected opens the
                        // ActiveSessions list instead of its own screen; any other state opens
                        // CallView for its session id.
                        if (callObj.ssState == AppCommon.CallStatus.Connecting || callObj.ssState == AppCommon.CallStatus.Connected) {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ActiveSessions, null);
                        } else
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
                    } else if (callObj.isWb()) {
                        // Whiteboard history is looked up by callId, not sessionId; with no
                        // history the tap is ignored.
                        AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(callObj.callId);
                        if (wbHistory == null) {
                            break;
                        }
                        // A pending invite refreshes the invite count, taken from the size of
                        // WhiteboardFragment.mWbInviteSessionIds, instead of opening the board.
                        if (wbHistory.showWBInvite) {
                            MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                        } else {
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
                        }
                    }

                } else if (callIds.size() > 1) {
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ActiveSessions, null);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * isOnRootCall true forces the banner on; false makes it depend on whether an active call
     * exists. In both cases the banner is hidden while CallView, ActiveSessions or Whiteboard is
     * the current fragment.
     */
    public void setVisibleReturnToCall(boolean isOnRootCall) {
        boolean isVisible = !isOnRootCall ? AppDataManager.getInstance().isThereActiveCall() : isOnRootCall;

        List<String> callIds = AppDataManager.getInstance().getCallIds();

        if (isVisible && (
                MainActivity.isCurrentFragment(AppCommon.FragmentType.CallView) ||
                        MainActivity.isCurrentFragment(AppCommon.FragmentType.ActiveSessions) ||
                        MainActivity.isCurrentFragment(AppCommon.FragmentType.Whiteboard))) {
            isVisible = false;
        }

        // A visible state with an empty call list falls through to the else branch, which hides
        // everything.
        if (isVisible && callIds.size() > 0) {
            // Default text for the case of several calls; the single-call branch overwrites it.
            String str = Lang.getText("", " Active sessions..");

            if (callIds.size() == 1) {

                // An empty id or a missing call object returns without touching any view, so the
                // banner stays as it was.
                if (TextUtils.isEmpty(callIds.get(0))) {
                    return;
                }

                final AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, callIds.get(0));

                if (callObj == null) {
                    return;
                }

                // For a group call hosted by the logged-in user the self contact is used.
                // Otherwise the contact is looked up and, when absent, added to AppDataManager, so
                // a refresh can create a contact entry.
                AppCommon.MyContact buddyContact;
                if (callObj.isGroup && MainActivity.isSelf(callObj.phoneNumber))
                    buddyContact = AppCommon.MyContact.getSelf(false);
                else {
                    buddyContact = AppDataManager.getInstance().getMyContact(callObj.phoneNumber);
                    if (buddyContact == null)
                        buddyContact = AppDataManager.getInstance().addContact(callObj.phoneNumber, null, null);
                }

                // Text is chosen in this order: whiteboard (conference or one-to-one), then group
                // call, then video, then audio. Example: a group call hosted by the user shows the
                // login display name, while one hosted by someone else shows that contact's name.
                if (callObj.isWb()) {
                    if (callObj.isGroup) {
                        str = Lang.getText("", "Whiteboard Conference with %s", callObj.displayName);
                    } else {
                        str = Lang.getText("", "Whiteboard with %s", callObj.displayName);
                    }
                } else if (callObj.isGroup) {
                    if (MainActivity.isSelf(callObj.phoneNumber))
                        str = Lang.getText("", "%s's Conference...", MainActivity.mLoginInfo.displayName);
                    else
                        str = Lang.getText("", "%s's Conference...", buddyContact.displayName);
                } else if (callObj.isVideo()) {
                    str = Lang.getText("", "Video call with %s", callObj.displayName);
                } else {
                    str = Lang.getText("", "Audio call with %s", callObj.displayName);
                }

                mTvActiveSession.setText(str);

                if (mLlReturnToCallRoot != null)
                    mLlReturnToCallRoot.setVisibility(View.GONE);

                // With a single call the holder is shown only for whiteboard sessions; audio and
                // video calls use the floating view or the call screen instead.
                if (mRlActiveSessions != null) {
                    if (callObj.isWb()) {
                        mRlActiveSessions.setVisibility(View.VISIBLE);
                    } else {
                        mRlActiveSessions.setVisibility(View.GONE);
                    }
                }

                // On ScreenShare, only a video call brings up the floating view. Elsewhere, an
                // auto-accepted call opens CallView once, because the flag is cleared before the
                // switch. Any other call, audio included, shows the floating view.
                if (callObj.isAv()) {
                    boolean main = MainActivity.isCurrentFragment(AppCommon.FragmentType.ScreenShare);

                    if (main) {
                        if(callObj.isVideo()) {
                            FloatingVideoView.show(true);
                        }
                    }else {
                        if (callObj.isAutoAccept) {
                            callObj.isAutoAccept = false;
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.CallView, callObj.sessionId);
                        } else {
                            FloatingVideoView.show(true);
                        }
                    }
                } else {

                    // Any session that is not audio or video keeps the holder shown.
                    mRlActiveSessions.setVisibility(View.VISIBLE);
                }
            } else {
                mTvActiveSession.setText(str);

                /*for show video call if multi call*/
                int counter = 0;
                for (String id : callIds) {

                    AppCommon.CallObj callObj = AppDataManager.getInstance().getCallObj(null, id);

                    if (callObj == null) {
                        continue;
                    }

                    if (callObj.isVideo()) {
                        counter++;
                    }
                }

                if (counter == 1) {
                    FloatingVideoView.show(true);
                }

                if (mLlReturnToCallRoot != null)
                    mLlReturnToCallRoot.setVisibility(View.GONE);

                if (mRlActiveSessions != null)
                    mRlActiveSessions.setVisibility(View.VISIBLE);
            }
        } else {

            // Hidden state: both holders are hidden and the floating video view is closed.
            if (mRlActiveSessions != null) {
                mRlActiveSessions.setVisibility(View.GONE);
            }

            if (mLlReturnToCallRoot != null)
                mLlReturnToCallRoot.setVisibility(View.GONE);

            //hide floating video view regardless
            FloatingVideoView.show(false);
        }
    }

    /**
     * Type 2 uses mTimer2 and any other type uses mTimer. A non-null text view starts a new timer,
     * named from TAG and the type, only when none exists or the old one has stopped, so a live
     * timer is reused with its original view. A null text view stops and drops the timer and
     * returns null.
     */
    private DisplayTimer getTimer(int type, TextView textView) {
        if (type == 2) {
            if (textView != null) {
                if (mTimer2 == null || !mTimer2.isAlive()) {
                    mTimer2 = new DisplayTimer(TAG + "-" + type, textView, true);
                    mTimer2.startTimer();
                }
            } else {
                if (mTimer2 != null) {
                    mTimer2.stopTimer();
                    mTimer2 = null;
                }
            }

            return mTimer2;
        }

        if (textView != null) {
            if (mTimer == null || !mTimer.isAlive()) {
                mTimer = new DisplayTimer(TAG + "-" + type, textView, true);
                mTimer.startTimer();
            }
        } else {
            if (mTimer != null) {
                mTimer.stopTimer();
                mTimer = null;
            }
        }

        return mTimer;
    }

    /**
     * When start is set and the connect time is known (connectedAt is not -1), the timer restarts
     * from that time and writes into textView. Without a connect time, the timer is stopped
     * through the start=false path, which never reads callObj, and textView shows a status word
     * instead.
     */
    private void setTimer(DisplayTimer timer, TextView textView,  AppCommon.CallObj callObj, boolean start) {
        if (start) {
            if (callObj.connectedAt != -1) {
                timer.resetStartTimer(callObj.connectedAt);
                timer.updateTimerTextView(textView);
            } else {
                setTimer(timer, textView, null, false);
                // Because of short-circuit evaluation, joiningState is read only for scheduled
                // calls; a scheduled call in any other joining state falls back to the call state
                // label.
                if (callObj.isScheduled && (callObj.joiningState.equals("trying") || callObj.joiningState.equals("waiting"))) {
                    if(callObj.joiningState.equals("trying")){
                        textView.setText(Lang.getText("", "TRYING"));
                    }else {
                        textView.setText(Lang.getText("V379", "WAITING IN LOBBY"));
                    }
                } else {
                    // States without a case leave textView unchanged.
                    switch (callObj.state) {
                        case Incoming: {
                            textView.setText(Lang.getText("V313", "INCOMING"));
                            break;
                        }
                        case Calling: {
                            textView.setText(Lang.getText("V161", "CALLING"));
                            break;
                        }
                        case Connecting: {
                            textView.setText(Lang.getText("V187", "CONNECTING"));
                            break;
                        }
                        case Connected: {
                            textView.setText(Lang.getText("V188", "CONNECTED"));
                            break;
                        }
                        case Rejected: {
                            textView.setText(Lang.getText("V284", "REJECTED"));
                            break;
                        }
                        case End: {
                            textView.setText(Lang.getText("D289", "END"));
                            break;
                        }
                    }
                }
            }

        } else {
            if (timer != null) {
                timer.stopTimer();
            }
        }
    }

    /**
     * Only the two tracked numbers are checked, the first one first. With no calls both are empty,
     * so an empty phoneNumber matches the first and still triggers a refresh. Passing true forces
     * the banner on unless a call, sessions or whiteboard screen is showing.
     */
    public void updateSessionContactDetails(String phoneNumber) {
        if (mSessionContactNo1.equals(phoneNumber)) {
            mUpdateSessionContact1 = true;
            setVisibleReturnToCall(true);
        } else if (mSessionContactNo2.equals(phoneNumber)) {
            mUpdateSessionContact2 = true;
            setVisibleReturnToCall(true);
        }
    }

    /**
     * Records the phone numbers for the first two call ids, then refreshes whichever active
     * sessions list is showing, with the recycler view version taking priority.
     */
    public void updateCalls() {
        List<String> callIds = AppDataManager.getInstance().getCallIds();
        if (callIds.size() == 0) {
            mSessionContactNo1 = "";
            // The flags are reset only when the list empties, and for slot two also when the list
            // does not hold exactly two calls; the flag for slot one survives while calls remain.
            mUpdateSessionContact1 = false;
            mSessionContactNo2 = "";
            mUpdateSessionContact2 = false;
        } else {
            AppCommon.CallObj callObj1 = AppDataManager.getInstance().getCallObj(null, callIds.get(0));
            mSessionContactNo1 = callObj1 != null ? callObj1.phoneNumber : "";
            // Exactly two calls fill the second slot; one call or more than two clear it, so a
            // third call is never tracked.
            if (callIds.size() == 2) {
                AppCommon.CallObj callObj2 = AppDataManager.getInstance().getCallObj(null, callIds.get(1));
                mSessionContactNo2 = callObj2 != null ? callObj2.phoneNumber : "";
            } else {
                mSessionContactNo2 = "";
                mUpdateSessionContact2 = false;
            }
        }

        if (ActiveSessionsRecyclerviewFragment.isActive()) {
            ActiveSessionsRecyclerviewFragment.getThis().updateListView();
        } else if (ActiveSessionsFragment.isActive()) {
            ActiveSessionsFragment.getThis().updateListView();
        }
    }
}
