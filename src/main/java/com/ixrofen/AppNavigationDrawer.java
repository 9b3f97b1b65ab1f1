/*
 * Runs a side drawer for the active call. It shows the call's title and details, a collapsible
 * session section and shortcuts to chat, file transfer, doc share, screen share, whiteboard and
 * the call screen. The constructor finds the views, routes the shortcut taps to this object and
 * calls load(), which caches the active call from AppDataManager in mCallObj. onClick and
 * loadSessions both read that cached call and do nothing while it is null. Each time the drawer
 * opens, loadSessions hides the shortcuts whose screen is already showing. setDrawerVisible locks
 * the drawer shut when no call is active.
 */
package com.ixrofen;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon.CallObj;
import com.ixrofen.AppCommon.CallStatus;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.MeetingInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.WBHistory;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.whiteboard.WhiteboardFragment;

public class AppNavigationDrawer implements View.OnClickListener {

    private static final String TAG = "AppNavigationDrawer";
    private final DrawerLayout mDrawerLayout;
    private final LinearLayout mLlSessionHolder;
    private final TextView mTvAppName, mTvAppVersion;
    private final TextView mTvMainConfTitle;
    private final TextView mTvMainConfInfo;
    private final TextView mTvChats, mTvCall, mTvFt, mTvDocshare, mTvScreenShare, mTvWhiteboard;
    /**
     * Call the drawer acts on, replaced on every load(); it becomes null when load() finds no
     * active call.
     */
    private CallObj mCallObj;

    /**
     * The passed view must be the DrawerLayout itself, or the cast throws, and it must contain
     * every id looked up below.
     */
    AppNavigationDrawer(View drawer) {
        mDrawerLayout = (DrawerLayout) drawer;
        mLlSessionHolder = drawer.findViewById(R.id.appNavLlSessions);

        mTvAppName = drawer.findViewById(R.id.appNavTvAppName);
        mTvAppVersion = drawer.findViewById(R.id.appNavTvAppVersion);
        mTvMainConfTitle = drawer.findViewById(R.id.appNavTvMainConfTitle);
        mTvMainConfInfo = drawer.findViewById(R.id.appNavTvMainConfInfo);
        mTvChats = drawer.findViewById(R.id.appNavTvChats);
        mTvCall = drawer.findViewById(R.id.appNavTvCall);
        mTvFt = drawer.findViewById(R.id.appNavTvFT);
        mTvDocshare = drawer.findViewById(R.id.appNavTvDocShare);
        mTvScreenShare = drawer.findViewById(R.id.appNavTvSS);
        mTvWhiteboard = drawer.findViewById(R.id.appNavTvWb);

        mTvMainConfTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // Title taps are handled in onClick, where they toggle the session section and leave the
        // drawer open.
        mTvMainConfTitle.setOnClickListener(this);
        mTvCall.setOnClickListener(this);
        mTvChats.setOnClickListener(this);
        mTvFt.setOnClickListener(this);
        mTvDocshare.setOnClickListener(this);
        mTvWhiteboard.setOnClickListener(this);
        mTvScreenShare.setOnClickListener(this);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {
                // Refreshing on each open keeps the shortcut visibility in step with whichever
                // screen is current at that moment.
                loadSessions();
            }

            @Override
            public void onDrawerClosed(@NonNull View view) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        load();
    }

    /**
     * Applies the header colours, then fills the title and info line from the active call if there
     * is one; with no call the previous texts stay as they were.
     */
    public void load() {
        mTvAppName.setBackgroundColor(MainActivity.getColorPrimaryDark());
        mTvAppName.setTextColor(MainActivity.getColorAppTitle());
        mTvAppVersion.setTextColor(MainActivity.getColorAppTitle());
        mTvAppVersion.setBackgroundColor(MainActivity.getColorPrimaryDark());

        mCallObj = AppDataManager.getInstance().getActiveCallObj();

        String title;

        if (mCallObj != null) {
            MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(mCallObj.callId);
            String extra;
            // A known meeting gives its title and "callId - host"; otherwise the call's display
            // name and phone number are shown.
            if (meetingInfo != null) {
                title = meetingInfo.title;
                extra = mCallObj.callId + " - " + meetingInfo.host;
            } else {
                title = mCallObj.displayName;
                extra = mCallObj.phoneNumber;
            }
            mTvMainConfTitle.setText(title);
            mTvMainConfInfo.setText(extra);

            // Passing false keeps the section's visibility and only rewrites the info line with a
            // "[-]" or "[+]" marker, replacing the text set just above.
            showSessions(false);
            loadSessions();
        }

        String version = Lang.getText("",
                "Version: %s",
                "2.2.45211115");
        mTvAppVersion.setText(version);
    }

    /**
     * Hides a shortcut when its screen is already showing, so the drawer only offers places the
     * user is not at; screen share is shown only when the call reports sharing available.
     */
    private void loadSessions() {
        if (mCallObj == null) {
            return;
        }

        mTvScreenShare.setVisibility(mCallObj.isSharingAvailable() ? View.VISIBLE : View.GONE);
        // Chat and file transfer both open the chat screen, so both are hidden only when that
        // screen shows this call's number or group id.
        if (ChatViewRecyclerViewFragment.isActive()
                && ChatViewRecyclerViewFragment.isMatch(mCallObj.phoneNumber, mCallObj.gid)) {
            mTvChats.setVisibility(View.GONE);
            mTvFt.setVisibility(View.GONE);
        } else {
            mTvChats.setVisibility(View.VISIBLE);
            mTvFt.setVisibility(View.VISIBLE);
        }
        mTvWhiteboard.setVisibility(WhiteboardFragment.isActive() ? View.GONE : View.VISIBLE);
        mTvCall.setVisibility(CallViewFragment.isActive(mCallObj.callId) ? View.GONE : View.VISIBLE);
        mTvDocshare.setVisibility(DocShareFragment.isActive(null) ? View.GONE : View.VISIBLE);
        mTvChats.setText(Lang.getText("", "Chat"));
        mTvWhiteboard.setText(Lang.getText("", "Whiteboard"));
        mTvFt.setText(Lang.getText("", "File transfer"));
        mTvDocshare.setText(Lang.getText("", "Doc share"));
    }

    /**
     * With an active call the drawer can be swiped open and is refreshed through load(); without
     * one it is locked closed.
     */
    public void setDrawerVisible() {
        CallObj currentCall = AppDataManager.getInstance().getActiveCallObj();
        if (currentCall != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            load();
            return;
        }
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * isShown is true only when this view and every ancestor are visible, which is not the same as
     * the drawer being open.
     */
    public boolean isShow() {
        return mDrawerLayout.isShown();
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until load() has found a call.
        if (mCallObj == null) {
            return;
        }

        // Every shortcut except the title closes the drawer once pressed; a swipe opens it again
        // while the call lasts.
        if (view.getId() != R.id.appNavTvMainConfTitle) {
            mDrawerLayout.closeDrawers();
        }

        switch (view.getId()) {
            // Doc share and file transfer both open the chat screen for the call's contact; the
            // extras string tells that screen which mode to start in.
            case R.id.appNavTvDocShare:
                MyContact contact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
                contact.extras = "docshare";
                MainActivity.getThis().switchFragment(FragmentType.ChatView, contact);
                break;
            case R.id.appNavTvMainConfTitle:
                showSessions(true);
                break;
            case R.id.appNavTvFT:
                contact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
                contact.extras = "filetransfer";
                MainActivity.getThis().switchFragment(FragmentType.ChatView, contact);
                break;
            case R.id.appNavTvChats:
                moveToChatView(mCallObj);
                break;
            case R.id.appNavTvCall:
                MainActivity.getThis().switchFragment(FragmentType.CallView, mCallObj.sessionId);
                break;
            case R.id.appNavTvSS:
                // An ongoing share just brings its screen forward; otherwise a join is requested,
                // and the state moves to Connecting only on MOCA_STATUS_OK, so a failed request
                // leaves it unchanged and a later tap tries again.
                if (mCallObj.ssState == CallStatus.Connecting
                        || mCallObj.ssState == CallStatus.Connected) {
                    MainActivity.getThis().switchFragment(FragmentType.ScreenShare, mCallObj.sessionId);
                } else {
                    // Stops here without joining when the call object refuses the "ssjoin" click.
                    if (!mCallObj.isOnClickAllowed("ssjoin")) {
                        return;
                    }
                    MOCA_STATUS_CODE retVal = Moca.instance().conferenceSharingJoin(mCallObj.callId);
                    if (retVal == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mCallObj.ssState = CallStatus.Connecting;
                    }
                }
                break;
            case R.id.appNavTvWb:
                // Without a whiteboard subscription the user only sees the subscribe dialog.
                if (!Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                    AppUtils.showSubscribeDialog();
                    break;
                }
                String wbSessionId;
                // Group calls start the whiteboard by call id, one-to-one calls by the peer's
                // phone number.
                if (mCallObj.isGroup) {
                    wbSessionId = WhiteboardFragment.startWB("", mCallObj.callId, true);
                } else {
                    wbSessionId = WhiteboardFragment.startWB(mCallObj.phoneNumber, "", false);
                }
                // A session that is still a pending invite does not open; only the invite count is
                // refreshed with the number of pending ids.
                if (WhiteboardFragment.mWbInviteSessionIds.contains(wbSessionId)) {
                    MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                    return;
                }
                WBHistory rowObj = WhiteboardFragment.getWBHistoryBySessionId(wbSessionId);
                // The first time a session is opened here, a history row is created and added so
                // later lookups by session id find it.
                if (rowObj == null) {
                    MyContact myContact = AppDataManager.getInstance().getMyContact(mCallObj.phoneNumber);
                    rowObj = new WBHistory();
                    rowObj.isGroup = mCallObj.isGroup;
                    rowObj.phoneNumber = mCallObj.phoneNumber;
                    rowObj.displayName = myContact.displayName;
                    rowObj.sessionId = wbSessionId;
                    WhiteboardFragment.mWBHistoryList.add(rowObj);
                }
                MainActivity.getThis().switchFragment(FragmentType.Whiteboard, rowObj);
                break;
        }
    }

    /**
     * Toggles the session section only when clicked and sets the info line's marker to "-" when
     * the section is shown, "+" when hidden. Shown and clicked hides it ("+"); shown and not
     * clicked gives "-"; hidden and clicked shows it ("-"); hidden and not clicked gives "+".
     */
    private void showSessions(boolean isClicked) {
        String showHide = "-";
        if (mLlSessionHolder.getVisibility() == View.VISIBLE) {
            if (isClicked) {
                mLlSessionHolder.setVisibility(View.GONE);
                showHide = "+";
            }
        } else {
            if (isClicked) {
                mLlSessionHolder.setVisibility(View.VISIBLE);
            } else {
                showHide = "+";
            }
        }

        // The section is toggled even with no call, but the info line is rewritten only when one
        // exists.
        if (mCallObj == null) {
            return;
        }

        String callTitle = "";
        MeetingInfo meeting = AppDataManager.getInstance().getMeeting(mCallObj.callId);
        if (meeting != null) {
            callTitle = mCallObj.callId + " - " + meeting.host;
        } else {
            callTitle = mCallObj.phoneNumber;
        }
        mTvMainConfInfo.setText("[" + showHide + "]" + callTitle);
    }

    /**
     * The parameter shadows the field; only the phone number is passed on to start the chat.
     */
    private void moveToChatView(CallObj mCallObj) {
        String phoneOrGid = mCallObj.phoneNumber;
        MainActivity.getThis().doMcChat(phoneOrGid);
    }
}
