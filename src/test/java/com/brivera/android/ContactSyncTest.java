/*
 * Checks contact sync. Without READ_CONTACTS the sync reports the permission status. With
 * AddressBook registered under the contacts authority and the permission granted, the final
 * onContactList has BOB, the one number added as a user, in its first list and Dan's number in its
 * second.
 */
package com.brivera.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ContactSyncTest extends EngineTestBase {

    /** The phone's address book: Bob (id 1) and Dan (id 2), one number each. */
    public static class AddressBook extends ContentProvider {
        private static final String[][] ROWS = {{"1", "Bob", BOB}, {"2", "Dan", "+15550000002"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One provider answers both the contact query and the phone query, told apart by the
            // URI's prefix. Phone rows are filtered by the first selection argument, taken as a
            // contact id: args {"2"} gives only Dan's row.
            boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones
                    ? new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_LAST_UPDATED_TIMESTAMP}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] r : ROWS) {
                if (!phones) c.addRow(new Object[]{r[0], r[1], 1});
                else if (args == null || args[0].equals(r[0])) c.addRow(new Object[]{r[0], r[2], Phone.TYPE_MOBILE, 1000});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Turns one list argument of onContactList into its mobile numbers, in order; anything other
     * than MOCA_CONTACT in the list fails the cast.
     */
    private static List<String> numbers(Object list) {
        List<String> numbers = new ArrayList<>();
        for (Object c : (List<?>) list) numbers.add(((MOCA_CONTACT) c).mobileNo);
        return numbers;
    }

    @Test
    public void syncMarksWhichNumbersOfTheAddressBookAreUsers() {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        // The permission is not granted yet, so the sync is refused with the permission status.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_RESOURCE_PERMISSION_REQUIRED, moca.synchronizeContacts(false));
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.synchronizeContacts(true));
        Object[] list = awaitCall("onContactList"); // the address book as read, then as the server marked it
        // Earlier onContactList calls may have an empty first list; they are taken and skipped
        // until one names a number.
        while (numbers(list[1]).isEmpty()) {
            list = awaitCall("onContactList");
        }
        assertEquals(List.of(BOB), numbers(list[1]));
        assertEquals(List.of("+15550000002"), numbers(list[2]));
    }
}
