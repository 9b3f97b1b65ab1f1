package com.ixrofen.apputils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ixrofen.AlarmNotifyReceiver;
import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SettingsDataManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps one app-owned local calendar and adds meeting events, attendees, reminders and alarms to
 * it. All state is static, so each new instance replaces the context and resolver used by the
 * static deleteEventById.
 */
public class CalendarEventUtils {

    private static final String TAG = "CalendarEventUtils";

    // Projection array. Creating indices for this array instead of doing
    // dynamic lookups improves performance.
    public static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,      // 0
            CalendarContract.Instances.BEGIN,         // 1
            CalendarContract.Instances.TITLE ,         // 2
            CalendarContract.Instances.END ,         // 3
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION
    };

    /**
     * These static initialisers call MainActivity when the class loads, so the class must not be
     * touched before MainActivity exists.
     */
    private static final String CALENDAR_NAME = MainActivity.getAppName() +" Calendar";
    private static final String ACC_PACKAGE = MainActivity.getThis().getPackageName();
    private static final long ALARM_TIME_INTERVAL = 900000L;
    /**
     * One hour in milliseconds (60 * 60 * 1000). A meeting must start at least this far ahead to
     * get the 60-minute reminder.
     */
    public static final long ONE_HOUR_ALARM_TIME_INTERVAL = 3600000L;
    private static final long EVENTS_TIME_INTERVAL = 864000000L;//10 Days
    private static ContentResolver mContentResolver = null;
    /**
     * Holds the URI of the most recently inserted event, which openCalendar shows.
     */
    private static Uri mEventUri = null;
    private static Context mContext = null;

    private static final String mAccountName = MainActivity.getAppName();
    /**
     * Keeps the app name as the owner until the constructor finds an account email.
     */
    private static String mOwnerEmail = MainActivity.getAppName();

    /**
     * The owner email comes from the Google sign-in account first, then from the first primary
     * calendar account. It must be set before createCalendar, which writes it as OWNER_ACCOUNT.
     */
    public CalendarEventUtils(Context context) {

        mContext = context;
        mContentResolver = mContext.getContentResolver();

        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(mContext);
        if(acct != null) {
            mOwnerEmail = acct.getEmail();
        } else {
            // Returns null without READ_CALENDAR, so the null check is required.
            ArrayList<String> accounts = getPrimaryAccount();
            if(accounts != null && accounts.size() != 0)
                mOwnerEmail = accounts.get(0);
        }

        createCalendar();
    }

    //Creates calendar in the local storage of the phone.
    private void createCalendar() {

        // getCalendarId also returns -1 when READ_CALENDAR is denied, so this branch runs in that
        // case as well as when no calendar exists.
        long calendar_id = getCalendarId();
        if (calendar_id == -1) {

            ContentValues values = new ContentValues();
            values.put( CalendarContract.Calendars.ACCOUNT_NAME, mAccountName);
            values.put( CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            values.put( CalendarContract.Calendars.NAME, CALENDAR_NAME);
            values.put( CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME);
            values.put( CalendarContract.Calendars.CALENDAR_COLOR, 0xE6A627);
            values.put( CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            values.put( CalendarContract.Calendars.OWNER_ACCOUNT, mOwnerEmail);
            values.put( CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
            // The provider only accepts a new Calendars row from a sync-adapter caller that names
            // the account type in the URI.
            calendarUri = calendarUri.buildUpon()
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACC_PACKAGE)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();

            mContentResolver.insert(calendarUri, values);
        }
    }

    /**
     * Returns the _ID of the first calendar with this account name and local type. It returns -1
     * if there is none or if READ_CALENDAR is not granted.
     */
    private long getCalendarId() {

        String[] projection = new String[]{ CalendarContract.Calendars._ID, };
        String[] selArgs = new String[]{ mAccountName,  CalendarContract.ACCOUNT_TYPE_LOCAL};
        long calendarId = -1;

        int perm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR);
        if(perm != PackageManager.PERMISSION_GRANTED)
            return calendarId;

        Cursor cursor = mContentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection, "(" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
                        + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)",
                selArgs,
                null);

        if (cursor != null) {
            if (cursor.moveToFirst())
                calendarId = cursor.getLong(0);

            cursor.close();
        }

        return calendarId;
    }

    /**
     * Writes the meeting as an event in the app calendar. It returns silently without
     * READ_CALENDAR or the calendar, and every exception is swallowed.
     */
    public void addScheduledMeeting(AppCommon.MeetingInfo sm) {

        try {

            int perm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR);
            if(perm != PackageManager.PERMISSION_GRANTED)
                return;

            long calendarId = getCalendarId();
            if(calendarId == -1)
                return;

            String participants = sm.getParticipantsByComma();
            String groupURL = MainActivity.getThis().getResources().getString(R.string.app_domain_format1);
            String appName = MainActivity.getAppName(1);
            String eventId = sm.id;
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, sm.title);
            values.put(CalendarContract.Events.DTSTART, sm.startTime);
            values.put(CalendarContract.Events.DTEND, sm.endTime);
            values.put(CalendarContract.Events.ORGANIZER, sm.host);
            values.put(CalendarContract.Events.UID_2445, sm.id);
            values.put(CalendarContract.Events.DESCRIPTION, "Participants ["+participants+"]\n" +
                    "<a href=https://"+groupURL+"/"+appName+"/eventId=" + eventId + "> Join </a>");
            values.put(CalendarContract.Events.HAS_ALARM, true);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, mContext.getPackageName());
            // The meeting id goes into both UID_2445 and CUSTOM_APP_URI, which lets the event be
            // traced back to the meeting.
            values.put(CalendarContract.Events.CUSTOM_APP_URI, sm.id);

            mEventUri = mContentResolver.insert( CalendarContract.Events.CONTENT_URI, values);
            // The last path segment is the numeric event row id. It is stored on the meeting for
            // attendees, reminders and deleteEventById.
            sm.eventId = mEventUri.getLastPathSegment();

            if(sm.participants != null)
                addAttendees(sm.eventId, sm.participants);

            if(MainActivity.isSelf(sm.host)) {
                ToastMgr.add(Lang.getText("W109", "Added in your calendar"), -1);
            } else {
                openCalendar();
            }

            // The 60-minute reminder needs the setting on and a start at least an hour away. A
            // start 90 minutes from now gets it; a start 30 minutes from now does not.
            if (SettingsDataManager.getInstance().getSettings().isMCBefore1Hour &&
                    ((sm.startTime - System.currentTimeMillis()) >= ONE_HOUR_ALARM_TIME_INTERVAL))
                addReminder(60, sm.eventId);

        } catch(Exception ex) {}
    }

    /**
     * Each participant is inserted as an optional, invited attendee. A missing WRITE_CALENDAR
     * stops the whole loop at the first participant.
     */
    private void addAttendees(String eventId, List<String> participants) {

        try {

            for (String contact : participants) {

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Attendees.ATTENDEE_NAME, contact);
                values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
                values.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_OPTIONAL);
                values.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
                values.put(CalendarContract.Attendees.EVENT_ID, eventId);

                int perm = ActivityCompat.checkSelfPermission(MainActivity.getThis(), android.Manifest.permission.WRITE_CALENDAR);
                if(perm != PackageManager.PERMISSION_GRANTED)
                        return;

                mContentResolver.insert(CalendarContract.Attendees.CONTENT_URI, values);
            }

        } catch(Exception ex) {}
    }

    /**
     * Adds an alert the given number of minutes before the event start. It is skipped silently
     * without WRITE_CALENDAR.
     */
    private void addReminder(int minutes, String eventID) {
        try{
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID,eventID);
            values.put(CalendarContract.Reminders.METHOD,CalendarContract.Reminders.METHOD_ALERT);
            values.put(CalendarContract.Reminders.MINUTES, minutes);

            int perm = ActivityCompat.checkSelfPermission(MainActivity.getThis(), Manifest.permission.WRITE_CALENDAR);
            if(perm == PackageManager.PERMISSION_GRANTED)
                mContentResolver.insert(CalendarContract.Reminders.CONTENT_URI,values);

        } catch(Exception ex) {}
    }

    /**
     * Opens the event inserted last. NEW_TASK is needed because mContext may not be an Activity.
     */
    private void openCalendar() {

        if(mEventUri != null) {
            Intent viewIntent = new Intent( Intent.ACTION_VIEW);
            viewIntent.setData(mEventUri);
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            mContext.startActivity(viewIntent);
        }
    }

    private void setAlarm(AppCommon.MeetingInfo sm, long startTime) {

        int alarmId;
        // The suffix gives separate request codes: "2" for an alarm at the meeting start and "1"
        // for any other time. Both alarms can be pending at once, and removeReminder cancels them
        // by the same codes.
        if(startTime == sm.startTime)
            alarmId = (sm.id+"2").hashCode();
        else
            alarmId = (sm.id+"1").hashCode();

        //Intent for alarm notification.
        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmNotifyReceiver.class);
        intent.putExtra("SM_TITLE", sm.title);
        intent.putExtra("SM_ID", String.valueOf(sm.id));
        intent.putExtra("SM_EVENT_ID", sm.eventId);
        intent.putExtra("SM_STARTTIME", String.valueOf(sm.startTime));
        intent.putExtra("SM_ENDTIME",String.valueOf(sm.endTime));
        intent.putExtra("SM_HOST", sm.host);
        intent.putExtra("SM_ALARMTIME", String.valueOf(startTime));
        // TextUtils.join throws on a null list, so participants must be set before this call.
        intent.putExtra("SM_PARTICIPANTS", TextUtils.join(",", sm.participants));

        //Next action will be performed by AlarmNotifyReceiver.On receipt of the broadcast action
        //onReceive method is called.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
    }

    /**
     * Collects account names of visible primary calendars. If there are none, it falls back to
     * calendar display names on events that look like email addresses. The result has no
     * duplicates and keeps first-seen order; it is null without READ_CALENDAR.
     */
    private ArrayList<String> getPrimaryAccount() {

        String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT};

        int perm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALENDAR);
        if(perm != PackageManager.PERMISSION_GRANTED)
            return null;

        Cursor cursor = mContentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY+"=1",
                null, null);

        ArrayList<String> calendars = new ArrayList();
        while (cursor.moveToNext()) {
            calendars.add(cursor.getString(1));
        }

        //Get from event
        if(calendars.size() == 0) {

            String[] proj = new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.CALENDAR_DISPLAY_NAME};
            Cursor cursorEmail = mContentResolver.query(CalendarContract.Events.CONTENT_URI, proj, null, null, null);

            if (cursorEmail != null) {

                if (cursorEmail.moveToFirst()) {
                    do {
                        String accountName = cursorEmail.getString(1);
                        boolean isEmail = accountName != null && Patterns.EMAIL_ADDRESS.matcher(accountName).matches();
                        if(isEmail)
                            calendars.add(cursorEmail.getString(1));

                    } while (cursorEmail.moveToNext());
                }

                cursorEmail.close();
            }
        }

        //Sometimes account contains same account name twice
        LinkedHashSet<String> hashSet = new LinkedHashSet<>(calendars);
        calendars.clear();
        calendars.addAll(hashSet);

        return calendars;
    }

    /**
     * Returns -1 before any instance has set the resolver, 0 without WRITE_CALENDAR or for a
     * non-numeric id, and otherwise the number of rows deleted.
     */
    public static int deleteEventById(String eventId) {

        if(mContentResolver == null)
            return -1;

        try {
            if (AppPermission.has(AppPermissionType.WRITE_CALENDAR, false)) {
                Uri deleteUri = null;
                long id = Long.parseLong(eventId);
                deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
                return mContentResolver.delete(deleteUri, null, null);
            }
        } catch(NumberFormatException ex) {}

        return 0;
    }

    private int updateCalendarEntry( int calendarId) {

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, "test");
        values.put(CalendarContract.Events.EVENT_LOCATION, "Chennai");

        Uri updateUri = null;
        updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId);
        return mContentResolver.update(updateUri, values, null, null);
    }


    /**
     * A PendingIntent matches on component and request code, not extras. A bare intent with the
     * same codes therefore cancels alarms set by setAlarm.
     */
    public void removeReminder(String smId) {

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmNotifyReceiver.class);
        int myHashAlarm = smId.hashCode();

        //Dismiss
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // The notification id is the hash of the meeting id, matching the plain-hash alarm code
        // cancelled next.
        notificationManager.cancel(myHashAlarm);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, myHashAlarm, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);

        //For events
        pendingIntent = PendingIntent.getBroadcast(mContext, (smId+"1").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(mContext, (smId+"2").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }
}
