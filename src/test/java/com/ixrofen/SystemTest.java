/*
 * Shared base for the system tests: a test contacts provider, a login that seeds the provider and
 * registers the user, and helpers that deliver intents, tap rows and read notifications. login
 * comes first in each test. startNext then acts for the activity manager: an intent for
 * MainActivity goes to the running instance through onNewIntent, and any other activity is built
 * fresh.
 */
package com.ixrofen;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the system-handler tests; each test is its own class, since the engine lives as long as the JVM. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SystemTest extends AppTestBase {
    /**
     * ME is the country code and national number that login passes to register, joined with a
     * plus.
     */
    static final String ME = "+447700900123", BOB = "+447700900456";

    /** The phone's contacts store: the address book (newest first) and the rows other apps (this one) add. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each row is {contact id, display name, number}, read by query at indexes 0, 1 and 2.
         */
        static final List<String[]> book = new ArrayList<>();
        static final List<ContentValues> added = new java.util.concurrent.CopyOnWriteArrayList<>(); // the sync adapter adds from its own thread

        /**
         * Chooses the answer by URI prefix. A Data URI with an id returns the DATA1 of that
         * inserted row: after two inserts, id 2 reads added.get(1). The Phone URI returns numbers,
         * filtered by contact id when args are given, and any other URI returns the contact list.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
            // Phone.CONTENT_URI lies under the Data URI path, so phone queries must be excluded
            // before this prefix test.
            if (!phones && uri.toString().startsWith(ContactsContract.Data.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
                // parseId reads the trailing id, which insert hands out from 1, hence the minus
                // one.
                c.addRow(new Object[]{added.get((int) ContentUris.parseId(uri) - 1).getAsString(ContactsContract.Data.DATA1)});
                return c;
            }
            MatrixCursor c = new MatrixCursor(phones
                    ? new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_LAST_UPDATED_TIMESTAMP}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] r : book) {
                if (!phones) c.addRow(new Object[]{r[0], r[1], 1});
                else if (args == null || args[0].equals(r[0])) c.addRow(new Object[]{r[0], r[2], Phone.TYPE_MOBILE, 1000});
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            // The id is the new list size, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts and registers Alice, with Bob a user of the server; with contacts, Bob is in the phone's address book and synced. */
    void login(boolean contacts) throws Exception {
        // The lists are static, so they would otherwise keep rows from an earlier login.
        DeviceContacts.added.clear();
        DeviceContacts.book.clear();
        DeviceContacts.book.add(new String[]{"1", "Bob", BOB});
        // Registers the provider under the contacts authority so the app's ContactsContract
        // queries reach it.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        start();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        register("44", "7700900123", "Alice");
        if (contacts) {
            // Permissions are granted before the sync, which reads and writes the contacts store.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            Moca.instance().synchronizeContacts(false);
            // Exactly one contact is expected, since the address book holds only Bob.
            waitFor(() -> AppDataManager.getInstance().getContacts(false).size() == 1, "Bob synced");
        }
    }

    /** Starts the activity the program asked for, as the phone does: the running MainActivity (single task) gets it as a new intent. */
    android.app.Activity startNext() throws Exception {
        // Consumes the next recorded activity start. The assertion fails if the app started none.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        android.app.Activity started = activity;
        if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            // onNewIntent is protected, so it is called by reflection on the running activity.
            ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
        } else {
            started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        }
        // Lets the started or updated screen settle. The caller gets the activity that received
        // the intent.
        idle(1000);
        return started;
    }

    /** Another app (or the phone) hands MainActivity an intent: it must reach it through the manifest. */
    void deliver(Intent intent) throws Exception {
        // resolveActivity proves the manifest's intent filters route this implicit intent to
        // MainActivity. Only then is it made explicit, so startNext takes its MainActivity branch.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        intent.setClassName(activity, MainActivity.class.getName());
        activity.startActivity(intent);
        startNext();
    }

    /** Taps a RecyclerView row (by the text it shows) as a finger does. */
    void tapRow(RecyclerView rv, String label) throws Exception {
        View[] row = new View[1];
        waitFor(() -> {
            // Every child is checked, so the last visible row showing the label is tapped.
            for (int i = 0; i < rv.getChildCount(); i++) if (find(rv.getChildAt(i), label) != null) row[0] = rv.getChildAt(i);
            return row[0] != null;
        }, "row " + label);
        // getLeft and getTop are relative to the RecyclerView, which matches the coordinates its
        // dispatchTouchEvent expects. The point is the row's centre.
        float x = row[0].getLeft() + row[0].getWidth() / 2f, y = row[0].getTop() + row[0].getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, reads as a tap rather than a drag or a long
        // press.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    List<Notification> notifications() {
        // All notifications the shadow NotificationManager currently holds as posted.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
