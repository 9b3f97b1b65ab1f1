/*
 * Builds a map from each phone number in the device contacts provider to a contact record holding
 * name, number, type label and photo URI. It queries the contacts that have a phone number, then
 * queries each contact's phone rows and makes one record per row. The content resolver comes from
 * MainActivity.getThis().
 */
package com.ixrofen.addressbook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;

import java.util.HashMap;

public class AddressBookUtils {
    private static final String TAG = "AddressBookUtils";

    /**
     * Keys are the raw number strings as stored, so when two contacts share a number the one read
     * later overwrites the earlier one. Any exception ends the read and returns whatever was
     * collected so far, which may be an empty map.
     */
    public static HashMap<String, AppCommon.AddrBookContact> getDeviceContacts() {
        HashMap<String, AppCommon.AddrBookContact> deviceContacts = new HashMap<>();
        try {
            // Compared with HAS_PHONE_NUMBER > ?, so only contacts with at least one number are
            // read.
            String[] selectionArgsHasPhone = {"0"};

            ContentResolver cr = MainActivity.getThis().getContentResolver();
            Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?", selectionArgsHasPhone, null);

            if (contactsCursor != null && contactsCursor.getCount() > 0) {
                while (contactsCursor.moveToNext()) {
                    long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // The same id as a string, used both as the phone query argument and to build
                    // the photo URI.
                    String sId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));

                    Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{sId}, null);

                    // Points at the contact's photo sub-directory; it is built whether or not the
                    // contact has a photo.
                    Uri img_uri = Uri.withAppendedPath(
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    Long.parseLong(sId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                    if (phoneCur == null)
                        continue;
                    if (phoneCur.getCount() == 0) {
                        phoneCur.close();
                        continue;
                    }

                    while (phoneCur.moveToNext()) {
                        AppCommon.AddrBookContact contact = new AppCommon.AddrBookContact();
                        // The name comes from the outer contact row, so every number of one
                        // contact gets the same display name.
                        int idx = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        contact.contactId = contactId;
                        contact.displayName = contactsCursor.getString(idx);
                        contact.phoneNumber = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contact.type = getPhoneTypeString(phoneCur.getInt(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                        contact.photoUri = img_uri.toString();

                        deviceContacts.put(contact.phoneNumber, contact);
                    }
                    phoneCur.close();
                }
                contactsCursor.close();
            }
        } catch (Exception e) {
        }
        return deviceContacts;
    }

    /**
     * Maps the three common phone types to labels; every other type, including work mobile,
     * becomes "Other".
     */
    private static String getPhoneTypeString(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "Home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "Mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "Work";
            default:
                return "Other";
        }
    }
}
