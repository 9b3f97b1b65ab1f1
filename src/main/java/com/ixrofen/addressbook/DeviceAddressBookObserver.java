/*
 * Watches the contacts provider and pushes the numbers of the most recently edited contact to the
 * Moca instance, and also offers static helpers for incremental reads of device phone numbers.
 * onChange accepts at most one notification per five seconds, skips syncing when the contact count
 * has dropped, and stops syncing after 24 runs. doSyncContact records each pushed number in a
 * static map until updatedContact removes it, so a number is not pushed twice while pending.
 * getContactInAddressBook reads only numbers changed after the timestamp stored by
 * setNativeContactSync, or all numbers when none is stored.
 */
package com.ixrofen.addressbook;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.SharedPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceAddressBookObserver extends ContentObserver {
    private static final String TAG = "DeviceAddressBookObserver";
    /**
     * Starts at -1 so the first notification always passes the five-second check.
     */
    private static long mLastOnChangeAt = -1L;
    /**
     * Maps a phone number to the result of its last push: "-1" while the call runs, then "add:" or
     * "update:" followed by the result's ordinal.
     */
    private static final HashMap<String, String> mUpdateContacts = new HashMap<>();
    /**
     * Incremented before the limit check and never reset in this class, so only the first 24
     * accepted notifications sync.
     */
    private static int mIterCount = 0;
    private static int mPrevCount = 0;
    private final Context mContext;

    public DeviceAddressBookObserver() {
        // A null handler means onChange is called directly on the notifying binder thread rather
        // than posted to a looper.
        super(null);
        mContext = MainActivity.getThis();
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Notifications within 5000 ms of the last accepted one are dropped; the timestamp is only
        // updated below, so dropped ones do not extend the window.
        if ((System.currentTimeMillis() - mLastOnChangeAt) < 5000L)
            return;

        // Without an active login the notification is ignored and the timestamp is left unchanged.
        if (MainActivity.getThis() != null && MainActivity.mLoginInfo.IsActive) {
            mLastOnChangeAt = System.currentTimeMillis();
            int currCount = getContactCount();
            // A count equal to or above the previous one is treated as an add or edit. For
            // example, going from 120 to 119 contacts skips the sync, and a following 119 to 119
            // syncs again. mPrevCount starts at 0, so the first check always passes.
            if (currCount >= mPrevCount) {
                mIterCount++;
                if (mIterCount < 25)
                    doSyncContact();
            }
            mPrevCount = currCount;
        }
    }

    /**
     * Counts all contacts, including those without numbers; returns 0 if the query fails.
     */
    private int getContactCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private void doSyncContact() {
        try {
            // Sorted newest first so the first row is the most recently changed contact; only that
            // one contact is synced per call.
            Cursor cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "contact_last_updated_timestamp Desc");

            if (cur == null)
                return;

            if (cur.moveToNext()) {
                String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int hasPhone = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (hasPhone > 0) {
                    Cursor pCur = mContext.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId},
                            null);

                    if (pCur != null && pCur.getCount() > 0) {
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // Normalized so that the same number in different formats maps to one
                            // pending key.
                            String phoneNumber = AppUtils.normalizePhoneNumber(phoneNo);
                            String contactType = getContactType(phoneType);

                            // Skips a number still pending from an earlier push until
                            // updatedContact clears it.
                            if (mUpdateContacts.containsKey(phoneNumber))
                                continue;
                            // Reserves the key before the call, so the number stays marked even if
                            // the call throws.
                            mUpdateContacts.put(phoneNumber, "-1");

                            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
                            // Known contacts are updated and all others are added; the stored
                            // ordinal records which result value came back.
                            if (contact != null && contact.isKnownContact()) {
                                mUpdateContacts.put(phoneNumber, "update:" + Moca.instance().updateContact(null, phoneNumber, displayName, contactType, "").ordinal());
                            } else {
                                mUpdateContacts.put(phoneNumber, "add:" + Moca.instance().addContact(phoneNumber, displayName, contactType, "").ordinal());
                            }
                        }
                    }

                    if (pCur != null) {
                        if (!pCur.isClosed()) {
                            pCur.close();
                        }
                    }
                }
            }

            if (!cur.isClosed()) {
                cur.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes a number from the pending map so that a later sync of that contact can push it
     * again.
     */
    public static void updatedContact(String phoneNumber) {
        mUpdateContacts.remove(phoneNumber);
    }

    /**
     * Returns the newest contact_last_updated_timestamp over all phone rows, or -1 without
     * READ_CONTACTS permission or when there are no rows. The LIMIT 1 appended to the sort order
     * keeps the query to one row.
     */
    public static long getLastModifiedTime() {
        if (!AppPermission.has(AppPermissionType.READ_CONTACTS, false)) {
            return -1L;
        }

        Cursor cur = MainActivity.getThis().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "contact_last_updated_timestamp DESC LIMIT 1");
        long lastModifiedTimeStamp = -1L;

        if (cur != null) {
            if (cur.moveToNext()) {
                lastModifiedTimeStamp = cur.getLong(cur.getColumnIndex("contact_last_updated_timestamp"));
            }
            cur.close();
        }
        return lastModifiedTimeStamp;

    }


    /**
     * Returns normalized, unique numbers, or an empty list without READ_CONTACTS permission. When
     * KLMTIME holds a timestamp, only phone rows updated after it are read; -1 reads all rows.
     */
    public static List<String> getContactInAddressBook() {
        List<String> userList = new ArrayList<>();

        if (!AppPermission.has(AppPermissionType.READ_CONTACTS, false)) {
            return userList;
        }
        long contactLastModifiedTime = SharedPref.readLong("KLMTIME", -1L);

        Cursor cur;
        if (contactLastModifiedTime == -1L) {
            cur = MainActivity.getThis().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        } else {
            cur = MainActivity.getThis().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    "contact_last_updated_timestamp > ?",
                    new String[]{String.valueOf(contactLastModifiedTime)},
                    null);
        }

        // -2 means the column has not been looked up yet; the lookup happens on the first row.
        int phoneNumberIdx = -2;

        if (cur != null) {
            while (cur.moveToNext()) {
                if (phoneNumberIdx == -2) {
                    phoneNumberIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (phoneNumberIdx < 0) {
                        continue;
                    }
                }

                String phoneNumber = cur.getString(phoneNumberIdx);
                // Keeps raw strings of 7 to 14 characters, checked before normalizing; for example
                // "555-1234" (8) passes and "12345" (5) is dropped.
                if (phoneNumber != null && phoneNumber.length() > 6 && phoneNumber.length() < 15) {
                    phoneNumber = AppUtils.normalizePhoneNumber(phoneNumber);
                    // Deduplicated after normalization, so differently formatted copies of one
                    // number appear once; the list scan makes this quadratic in the number of
                    // rows.
                    if (!userList.contains(phoneNumber)) {
                        userList.add(phoneNumber);
                    }
                }
            }
            cur.close();
        }

        return userList;
    }

    /**
     * Stores the newest contact timestamp as KLMTIME so that the next getContactInAddressBook call
     * returns only later changes; without permission it stores -1, so the next call reads every
     * number.
     */
    public static void setNativeContactSync() {
        SharedPref.write("KLMTIME", getLastModifiedTime());
    }

    /**
     * Maps phone types to the names passed to Moca; unlike AddressBookUtils it keeps work mobile
     * separate, and any other type becomes "TYPE_OTHER".
     */
    private String getContactType(int phoneType) {
        switch (phoneType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "TYPE_HOME";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "TYPE_MOBILE";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "TYPE_WORK";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "TYPE_WORK_MOBILE";
            default:
                return "TYPE_OTHER";
        }
    }
}
