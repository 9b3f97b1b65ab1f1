/*
 * Logs in through SystemTest, then follows Bob's entries into the phone's contacts and back into
 * the app, with DeviceContacts recording written rows in added and serving the address book from
 * book. Bob's chat is opened by a view intent built from the position of his message row. Carol,
 * placed in the book and announced by a change notification, is then waited for as a known
 * contact.
 */
package com.ixrofen;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.nativeapp.SyncService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SystemDeviceContactsTest extends SystemTest {
    static final String CAROL = "+447700900789";

    /** Bob gets the app's rows in the phone's contacts (own account, sync adapter); a tap on "Message" opens his chat; a contact added on the phone is added to the app. */
    @Test
    public void deviceContactsRowsAndAddressBookChanges() throws Exception {
        login(true);
        // Rows are written after login, not during it, so the test polls until a message row
        // appears.
        waitFor(() -> DeviceContacts.added.stream().anyMatch(v -> "vnd.android.cursor.item/message".equals(v.getAsString(ContactsContract.Data.MIMETYPE))), "Bob's rows added");
        assertEquals("com.ixrofen", DeviceContacts.added.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        assertEquals(1, AccountManager.get(activity).getAccountsByType("com.ixrofen").length);
        assertEquals(SyncService.class.getName(), activity.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(activity.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo.name);

        // The loop leaves the 1-based position of the first message row. For example, if it is the
        // third row added, the count is 3, the row is read back at index 2, and 3 becomes the Data
        // row id in the view intent.
        int messageRowId = 0;
        for (ContentValues v : DeviceContacts.added) {
            messageRowId++;
            if ("vnd.android.cursor.item/message".equals(v.getAsString(ContactsContract.Data.MIMETYPE))) break;
        }
        assertEquals(BOB, DeviceContacts.added.get(messageRowId - 1).getAsString(ContactsContract.Data.DATA2));
        deliver(new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, messageRowId), "vnd.android.cursor.item/message"));
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && ChatViewRecyclerViewFragment.isMatch(BOB, null), "Bob's chat opened");

        // Carol is made a user on the server side before she appears in the address book.
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        // Request code 1 with READ_CONTACTS granted lets the activity read the book.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Book rows are id, name and number. Inserting at index 0 puts Carol first.
        DeviceContacts.book.add(0, new String[]{"2", "Carol", CAROL});
        // This change notification on the contacts URI is the app's only signal that the book
        // changed.
        activity.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor(() -> AppDataManager.getInstance().getMyContact(CAROL) != null && AppDataManager.getInstance().getMyContact(CAROL).isKnownContact(), "Carol added");
    }
}
