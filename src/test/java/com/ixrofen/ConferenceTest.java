package com.ixrofen;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conferences, scheduled meetings, whiteboard and screen share, in one run of the
 * program (the engine's state lives in statics, so each test class starts one program).
 */
public class ConferenceTest extends CallScreens {

    /** The phone's calendar store: empty, it takes what the app adds. */
    public static class Calendars extends android.content.ContentProvider {
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            return new android.database.MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return android.content.ContentUris.withAppendedId(uri, 1); }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Whether the party list's row shows this session icon (drawn with this picture, unless 0). */
    private boolean partyIcon(int row, int icon, int picture) {
        android.view.View r = ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.cprfRvConfParties)).getChildAt(row);
        android.widget.ImageView v = r == null ? null : r.findViewById(icon);
        return v != null && v.getVisibility() == android.view.View.VISIBLE
                && (picture == 0 || v.getDrawable().getConstantState().equals(activity.getDrawable(picture).getConstantState()));
    }

    @Test
    public void conferencesMeetingsWhiteboardAndScreenShare() throws Exception {
        begin();
        syncAddressBook();
        buy(); // conferences are a purchase
        activity.switchFragment(AppCommon.FragmentType.Conferences);
        idle(500);
        android.widget.ListView rows = activity.findViewById(R.id.callsfLvCalls);
        rows.performItemClick(rows.getChildAt(3), 3, 3); // Start video conference
        idle(500);
        tapRow("Bob");
        click(R.id.cprfIbOK);
        animate();
        waitFor(() -> visible(CallViewFragment.class) != null && "Connected".equals(text(R.id.callvfTvStatus)), "conference connected");
        assertEquals("Alice's Conference", text(R.id.callvfTvDisplayName));
        assertTrue(AppDataManager.getInstance().getActiveCallObj().isVideo());
        conferenceVideoShown();

        click(R.id.callvfTvDisplayName);
        shown(ConfPartyRecyclerviewFragment.class);
        AppCommon.CallObj conf = AppDataManager.getInstance().getActiveCallObj();
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Add Participant");
        tapRow("Carol");
        click(R.id.cprfIbOK);
        waitFor(() -> joined(conf) == 2, "Carol joined");
        tap(activity.findViewById(R.id.cmRlSingleActiveSession)); // back to the call
        click(R.id.callvfTvDisplayName);
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.cprfRvConfParties)).getAdapter().getItemCount());
        waitFor(() -> partyIcon(0, R.id.cpliIvVideo, 0) && partyIcon(1, R.id.cpliIvVideo, 0), "the parties' video sessions");
        activity.onBackPressed();
        idle(300);
        tap(activity.findViewById(R.id.callvfLlRemoteVideoHolder)); // shows the buttons of a video call
        callButton(3); // hang up
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "left");

        // A call with Bob becomes a conference with Carol: Bob's app ends the call, only the conference stays
        callBobFromChat();
        AppCommon.CallObj call = AppDataManager.getInstance().getActiveCallObj();
        callButton(2);
        menuItem("Add Participant");
        tapRow("Carol");
        click(R.id.cprfIbOK);
        waitFor(() -> AppDataManager.getInstance().getCallObj(null, call.callId) == null, "the call with Bob ended");
        callButton(3); // hang up the conference
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "no call left");
        assertNull(visible(CallViewFragment.class));

        // Scheduled meeting: create, list, reminder
        activity.switchFragment(AppCommon.FragmentType.Conferences);
        idle(500);
        rows = activity.findViewById(R.id.callsfLvCalls);
        rows.performItemClick(rows.getChildAt(4), 4, 4); // Schedule a meeting
        idle(500);
        setText(R.id.cmfEtSubject, "Plan");
        click(R.id.cmfLlAddParticipant);
        animate();
        tapRow("Bob");
        click(R.id.cprfIbOK);
        animate();
        shown(CreateMeetingFragment.class);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 1); // it starts in a minute: joining opens three minutes before
        click(R.id.cmfLlStartDate);
        ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        click(R.id.cmfLlStartTime);
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).clickMenuItem(R.id.action_schedule_meeting_create);
        idle(500);
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); // not now
        AppCommon.MeetingInfo meeting = AppDataManager.getInstance().getMeetings(false).get(0);
        assertEquals("Plan", meeting.title);
        activity.switchFragment(AppCommon.FragmentType.CreateMeeting, null);
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_conf_mute_all); // all meetings
        idle(500);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Plan"));
        ShadowDialog.getLatestDialog().dismiss();

        // The reminder alarm of the meeting goes off (as AlarmManager hands it to the receiver), then is snoozed.
        android.content.Intent alarm = new android.content.Intent(activity, AlarmNotifyReceiver.class)
                .putExtra("SM_TITLE", "Plan").putExtra("SM_ID", meeting.id).putExtra("SM_HOST", meeting.host)
                .putExtra("SM_STARTTIME", "" + (System.currentTimeMillis() + 3600000)).putExtra("SM_ENDTIME", "" + (System.currentTimeMillis() + 7200000));
        new AlarmNotifyReceiver().onReceive(activity, alarm);
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification reminder = shadowOf(nm).getNotification(meeting.id.hashCode());
        assertEquals("Plan", shadowOf(reminder).getContentTitle());
        assertEquals("Snooze", reminder.actions[0].title);
        reminder.contentIntent.send(); // tapped while the app runs: the meeting opens to join
        org.robolectric.Robolectric.buildActivity(com.ixrofen.fcm.PendingIntentNotification.class, shadowOf(activity.getApplication()).getNextStartedActivity()).setup();
        idle(1000);
        shown(CreateMeetingFragment.class);
        assertEquals("Join", shadowOf(activity).getOptionsMenu().findItem(R.id.action_schedule_meeting_create).getTitle().toString());
        reminder.actions[0].actionIntent.send();
        idle(300);
        assertNull(shadowOf(nm).getNotification(meeting.id.hashCode()));
        android.app.AlarmManager am = (android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 500000);

        // With Do Not Disturb on in the app the reminder is silent: the channel's sound is left to a group summary
        AppCommon.DoNotDisturb dnd = SettingsDataManager.getInstance().getSettings().notifications.doNotDisturb;
        dnd.isOn = true;
        new AlarmNotifyReceiver().onReceive(activity, alarm);
        dnd.isOn = false;
        android.app.Notification quiet = shadowOf(nm).getNotification(meeting.id.hashCode());
        assertTrue(quiet.getGroup() != null && !quiet.isGroupSummary() && quiet.getGroupAlertBehavior() == android.app.Notification.GROUP_ALERT_SUMMARY);
        nm.cancel(meeting.id.hashCode());

        // Later, from the Conference tab again, the meeting is shown and joined at its time
        org.robolectric.Robolectric.buildContentProvider(Calendars.class).create(android.provider.CalendarContract.AUTHORITY);
        activity.switchFragment(AppCommon.FragmentType.Conferences);
        idle(500);
        rows = activity.findViewById(R.id.callsfLvCalls);
        rows.performItemClick(rows.getChildAt(4), 4, 4); // Schedule a meeting: its screen lists the meetings
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_conf_mute_all); // all meetings
        idle(500);
        clickInDialog("Show"); // the meeting's form, which offers to join it now
        assertEquals("Plan", text(R.id.cmfEtSubject));
        clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE); // join
        waitFor(() -> visible(CallViewFragment.class) != null && "Connected".equals(text(R.id.callvfTvStatus)), "meeting joined");
        AppCommon.CallObj meetingCall = AppDataManager.getInstance().getActiveCallObj();
        assertEquals(meeting.id, meetingCall.callId);
        assertEquals("Outgoing audio conference", meetingNotice(nm)); // this user hosts it: not incoming
        click(R.id.callvfTvDisplayName); // the party list: the host may mute all and lecture
        waitFor(() -> joined(meetingCall) == 1, "Bob joined");
        waitFor(() -> partyIcon(0, R.id.cpliIvAudio, R.drawable.audio_call_icon), "Bob's audio session");
        AppCommon.ConfPartyInfo bob = meetingCall.confParties.get(0);
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Lecture Mode On");
        waitFor(() -> bob.hostMuted, "Bob muted for the lecture");
        waitFor(() -> partyIcon(0, R.id.cpliIvAudio, R.drawable.remote_mute), "Bob's row shows him muted");
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Lecture Mode Off");
        waitFor(() -> !bob.hostMuted, "Bob unmuted");
        waitFor(() -> partyIcon(0, R.id.cpliIvAudio, R.drawable.audio_call_icon), "Bob's row shows him unmuted");
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Mute all");
        waitFor(() -> bob.hostMuted, "all muted");
        activity.onBackPressed();
        idle(300);
        callButton(3); // hang up: the host ends the meeting for all
        clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "meeting ended");
        assertNull("the meeting's end takes its notice away", meetingNotice(nm));

        // Whiteboard: started from a chat, drawn on, ended
        activity.doMcChat(BOB);
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Whiteboard");
        idle(1500);
        shown(com.ixrofen.whiteboard.WhiteboardFragment.class);
        android.webkit.WebView board = findWebView(activity.getWindow().getDecorView());
        String page = shadowOf(board).getLastLoadedUrl();
        assertTrue(page, page.contains("WBCanvas.php?canvaswidth="));
        String sid = AppDataManager.getInstance().getCallIds().get(0);
        AppCommon.WBHistory history = com.ixrofen.whiteboard.WhiteboardFragment.getWBHistoryBySessionId(sid);
        android.webkit.WebViewClient client = shadowOf(board).getWebViewClient();
        client.onPageFinished(board, page); // the board page has loaded
        int before = history.wbInfo.size();
        assertTrue(client.shouldOverrideUrlLoading(board, "wbmsg_" + sid + "#bGluZQ==")); // the page sends a stroke
        assertEquals(before + 1, history.wbInfo.size());
        shadowOf(activity).clickMenuItem(R.id.action_wb_end);
        idle(500);
        shown(ChatViewRecyclerViewFragment.class);
        assertTrue(AppDataManager.getInstance().getCallIds().isEmpty());

        // An incoming conference is joined; a party shares a screen, which is viewed
        String id = ShadowBriveRaInterface.incomingConference(CAROL, false, BOB);
        idle(1500);
        tapNotification();
        shown(CallViewFragment.class);
        click(R.id.callvfIvAccept);
        waitFor(() -> "Connected".equals(text(R.id.callvfTvStatus)), "joined");
        assertEquals(id, AppDataManager.getInstance().getActiveCallObj().callId);
        click(R.id.callvfTvDisplayName); // the party list: Carol and Bob, joined
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.cprfRvConfParties)).getAdapter().getItemCount());
        assertEquals(2, joined(AppDataManager.getInstance().getActiveCallObj()));
        activity.onBackPressed();
        idle(300);
        ShadowBriveRaInterface.screenShareFrom(id, BOB, true);
        idle(300);
        callButton(2);
        menuItem("Screen share");
        waitFor(() -> visible(ScreenShareFragment.class) != null, "screen share shown");
        String shared = shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(shared, shared.contains("ScreenShare.php?confid=" + id));

        // The party list's Leave ends the conference in the app as the hang-up does, and the next call rings
        activity.onBackPressed();
        idle(300);
        click(R.id.callvfTvDisplayName);
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        menuItem("Leave");
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty() && visible(ConfPartyRecyclerviewFragment.class) == null, "left");
        assertTrue(ShadowToast.showedToast("Conference Call Ended"));
        ShadowBriveRaInterface.incomingCall(BOB, false);
        idle(500);
        tapNotification();
        waitFor(() -> visible(CallViewFragment.class) != null && "incoming call".equals(text(R.id.callvfTvStatus)), "the next call rings");
    }

    /** The text of the notice of an audio conference, or null if none is posted. */
    private static String meetingNotice(android.app.NotificationManager nm) {
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (text != null && text.toString().endsWith("audio conference")) return text.toString();
        }
        return null;
    }
}
