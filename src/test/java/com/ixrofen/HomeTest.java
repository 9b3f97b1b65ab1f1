/*
 * One long scenario walks the home screen's four tabs, search filtering, and how Back unwinds
 * search, a chat and a call. It also checks the drawer, which stays locked closed except while a
 * call is active, and the call log. The engine shadow injects invites, messages and calls, and
 * each step waits on a visible result before the next one. This holds the steps in order: the
 * login sync first, then the chats, the call, and the missed and declined calls that the Recent
 * and Incoming lists count. Notifications are opened through their PendingIntent, and the started
 * intent is handed to the running activity.
 */
package com.ixrofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.mystatus.MyStatusListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home tabs, search view, back, and the navigation drawer during a call. */
public class HomeTest extends AppTestBase {

    private static final String BOB = "+447700900200";
    private static final String CAROL = "+447700900300";
    private static final String DAVE = "+447700900400";

    @Test
    public void homeTabsSearchBackAndTheDrawerDuringACall() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        // Injection starts only after the login's sync of contacts and groups is handled.
        waitFor(AppTestBase::loginSyncHandled, "the login's sync of contacts and groups");
        // The returned group id addresses the group message below, and settle gives the invite's
        // processing time to finish first.
        String gid = ShadowBriveRaInterface.groupInvite(DAVE, "Team Rocket", BOB);
        settle(2000);
        ShadowBriveRaInterface.incomingGroupMessage(gid, DAVE, "Hi team");
        ShadowBriveRaInterface.incomingMessage(CAROL, "Hi from Carol");
        waitFor(() -> row(R.id.chatsfRvChatHistories, "Team Rocket") != null && row(R.id.chatsfRvChatHistories, CAROL) != null, "two chats listed");

        // The tab views sit inside the first child of the tabs view; index 0 is Conference and
        // index 3 is Chats, which starts out as the current tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        assertEquals("Conference", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Chats", ((TextView) strip.getChildAt(3)).getText().toString());
        assertTrue(MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Chats));

        strip.getChildAt(1).performClick();
        waitFor(() -> visible(CallsRecyclerviewFragment.class) != null, "recent calls page");
        assertTrue(MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Calls));
        strip.getChildAt(2).performClick();
        // Tab index 2 reports the Contacts fragment type, yet the page shown is the status list.
        waitFor(() -> MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Contacts), "my status page");
        shown(MyStatusListFragment.class);
        strip.getChildAt(0).performClick();
        // Tab 0 opens a popup dialog rather than a page, though the current type still becomes
        // Conferences.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "conference popup");
        assertTrue(MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Conferences));
        ShadowDialog.getLatestDialog().dismiss();

        strip.getChildAt(3).performClick();
        waitFor(() -> MainActivity.isCurrentTabFragment(AppCommon.FragmentType.Chats), "chats page");
        idle(500); // the page's menu is rebuilt
        activity.openSearchView();
        idle(200);
        SearchView search = find(activity.findViewById(R.id.maToolbar), SearchView.class);
        // The query is set without submitting it; filtering alone must drop the chat whose title
        // lacks "Team".
        search.setQuery("Team", false);
        waitFor(() -> row(R.id.chatsfRvChatHistories, CAROL) == null, "search narrows the list");
        assertNotNull(row(R.id.chatsfRvChatHistories, "Team Rocket"));

        activity.onBackPressed(); // closes the search first
        assertFalse(activity.isActionSearchViewOpened());
        waitFor(() -> row(R.id.chatsfRvChatHistories, CAROL) != null, "full list after search");
        shown(TabsFragment.class);

        // the drawer opens only during a call
        DrawerLayout drawer = activity.findViewById(R.id.maDrawerLayout);
        // Before any call, the left drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        String callId = ShadowBriveRaInterface.incomingCall(BOB, false);
        openCallFromNotification(callId);
        // The permission is granted before Accept is pressed, so the accept step runs with audio
        // recording allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.callvfIvAccept);
        waitFor(() -> drawer.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED, "drawer unlocked by the call");

        drawer.openDrawer(Gravity.LEFT);
        idle(500);
        // The drawer's conference title shows the caller's number.
        assertEquals(BOB, text(R.id.appNavTvMainConfTitle));
        assertEquals("Chat", text(R.id.appNavTvChats));
        click(R.id.appNavTvChats);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "the call's chat");

        // Back from the chat opened through the drawer returns to the call view, and the drawer
        // stays unlocked.
        activity.onBackPressed();
        waitFor(() -> visible(CallViewFragment.class) != null, "back to the call");

        // the drawer opens again: Whiteboard, unpaid, gives the subscription answer and opens nothing
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        drawer.openDrawer(Gravity.LEFT);
        idle(500);
        click(R.id.appNavTvWb);
        // Without a subscription, Whiteboard only shows this message, and its positive button
        // leaves the call view in place.
        assertEquals("This feature needs a subscription.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shown(CallViewFragment.class);
        activity.onBackPressed();
        waitFor(() -> visible(TabsFragment.class) != null, "back to the home tabs");
        // Back to the tabs while the call runs leaves the single active session bar visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cmRlSingleActiveSession).getVisibility());

        ShadowBriveRaInterface.remoteEndCall(callId);
        // Once the remote side ends the call, the drawer locks closed again and the bar is hidden.
        waitFor(() -> drawer.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                && activity.findViewById(R.id.cmRlSingleActiveSession).getVisibility() == View.GONE, "drawer locked, call view gone after the call");

        // Recent tab showing: a call Carol ends unanswered is listed as it is logged
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> visible(CallsRecyclerviewFragment.class) != null, "recent calls page");
        waitFor(() -> calls() == 1, "the answered call listed");
        String missed = ShadowBriveRaInterface.incomingCall(CAROL, false);
        // The end is sent only once the call appears among the tracked call ids, so the call was
        // ringing first.
        waitFor(() -> !AppDataManager.getInstance().getCallIds().isEmpty(), "Carol's call ringing");
        ShadowBriveRaInterface.remoteEndCall(missed);
        waitFor(() -> calls() == 2, "the missed call listed");

        // a declined call is listed under Incoming, and clearing Incoming removes all it lists
        openCallFromNotification(ShadowBriveRaInterface.incomingCall(CAROL, false));
        click(R.id.callvfIvReject);
        // Declining returns to the Recent page, and the log now holds three calls: answered,
        // missed and declined.
        waitFor(() -> visible(CallsRecyclerviewFragment.class) != null && AppDataManager.getInstance().getCallLogs().size() == 3, "call declined");
        click(R.id.callsrfTvTabIncoming);
        // Incoming lists 2 of the 3 logged calls, the answered one and the declined one, and
        // leaves the missed one out.
        waitFor(() -> calls() == 2, "answered and declined calls under Incoming");
        shadowOf(activity).clickMenuItem(R.id.action_clear_callLogs);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> calls() == 0, "the Incoming list cleared");
        // Clearing removes only what Incoming listed, so 3 − 2 = 1 log, the missed call, remains.
        assertEquals(1, AppDataManager.getInstance().getCallLogs().size()); // the missed call stays
    }

    /** The rows of the Recent list showing. */
    private int calls() {
        // getChildCount counts laid-out row views, not adapter items, so it equals the list length
        // only while every row fits on screen.
        return ((RecyclerView) visible(CallsRecyclerviewFragment.class).getView().findViewById(R.id.callsrfRvCalls)).getChildCount();
    }

    /** The user taps the call's notification: the incoming call screen shows. */
    private void openCallFromNotification(String callId) throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda store the match, because a captured local must be
        // effectively final.
        Notification[] call = {null};
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // A notification matches when the intent saved in its content PendingIntent
                // carries this call's session id; a later match overwrites an earlier one.
                if (callId.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(AppCommon.SESSION_ID))) call[0] = n;
            }
            return call[0] != null;
        }, "the call's notification");
        call[0].contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent goes to the running activity through onNewIntent instead of building
        // a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        waitFor(() -> visible(CallViewFragment.class) != null, "incoming call screen");
        // This is a real-time pause, unlike idle, which advances the looper.
        Thread.sleep(800);
    }

    /** Lets the engine's login work (syncs) finish. */
    private void settle(long millis) throws InterruptedException {
        // For 2000 ms this runs 20 rounds, each idling 100 ms and sleeping 20 ms of real time so
        // that work on other threads can progress.
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            Thread.sleep(20);
        }
    }
}
