/*
 * Mirrors the app's address book contacts into the Android contacts provider under the app's own
 * account type, so each contact gets video, audio and message rows that other apps can show and
 * open. sync and syncNativeContact start a background task that recreates the account and inserts
 * one raw contact per contact through addContact, while updateContact adds or removes a single
 * number. The three action rows carry in DATA1 a uid built by generateUID from the phone number;
 * removeContact deletes by that value and nativeAppIconAction reads it back to get the number when
 * a row is opened. A shared static ContentResolver is filled from the first available activity.
 */
package com.ixrofen.nativeapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.addressbook.DeviceAddressBookObserver;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.Dlog;
import com.ixrofen.apputils.SharedPref;

import java.util.ArrayList;
import java.util.List;

public class NativeContact {
    private static final String TAG = NativeContact.class.getSimpleName();

    /**
     * Shared by every method. It is set in createAccount or taken lazily from
     * MainActivity.getThis(), and while it stays null, inserts, deletes and lookups are skipped.
     */
    private static ContentResolver mContentResolver = null;
    /**
     * Keeps the latest task so that sync can refuse to start another one while this one reports
     * itself running.
     */
    private static NativeAppIconTask mSyncTask = null;

    private NativeContact() {}

    /**
     * When both read and write contacts permission are granted, deletes every raw contact of the
     * app's account type before a full sync so reruns do not add duplicates. It then registers the
     * account with AccountManager in either case, ignoring any exception.
     */
    private static void createAccount(Activity activity) {
        if (AppPermission.has(AppPermissionType.READ_CONTACTS, true)
                && AppPermission.has(AppPermissionType.WRITE_CONTACTS, true)) {
            mContentResolver = activity.getContentResolver();
            mContentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{"com.ixrofen"});
        }

        Account account = new Account(AppCommon.ACCOUNT_NAME, "com.ixrofen");
        AccountManager am = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
        if (am != null) {
            try {
                am.addAccountExplicitly(account, null, null);
            }
            catch (Exception ignore) {}
        }
    }

    /**
     * Runs a full sync off the main thread. It recreates the account, inserts each contact and
     * stores the new raw contact ID back into that contact object.
     */
    private static class NativeAppIconTask extends AsyncTask<Void, Void, Void> {
        List<AppCommon.MyContact> abContacts;
        private boolean isRunning = false;
        private long startAt = -1;

        private NativeAppIconTask(List<AppCommon.MyContact> myContacts) {
            this.abContacts = myContacts;
        }

        private boolean isRunning() {
            return isRunning;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // sync reads this flag to avoid starting overlapping runs.
                isRunning = true;
                startAt = System.currentTimeMillis();

                createAccount(MainActivity.getThis());
                int size = abContacts.size();
                if(size > 0) {
                    // A non-empty NATIVE_APP value marks that a full sync has started. sync checks
                    // this key before running a non-periodic request.
                    SharedPref.write("NATIVE_APP", System.currentTimeMillis() + "");

                    for (int k = 0; k < abContacts.size(); k++) {
                        AppCommon.MyContact contact = abContacts.get(k);
                        long startTime = System.currentTimeMillis();

                        String phoneNumber = contact.phoneNumber;
                        String displayName = contact.displayName;
                        // addContact returns -1 on any failure, so a contact that could not be
                        // inserted keeps -1 as its ID.
                        contact.abContactId = addContact(displayName, phoneNumber);
                    }
                }
            }
            catch (Exception ignore) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground. Exceptions are caught there, so the
            // sync time is saved and the observer notified even when inserts failed.
            isRunning = false;
            SharedPref.saveNativeSyncContactTime(System.currentTimeMillis());
            DeviceAddressBookObserver.setNativeContactSync();
        }
    }

    /**
     * Builds one batch. Operation 0 creates the raw contact under the app account, and each later
     * operation back-references index 0 for its RAW_CONTACT_ID. Returns the new raw contact ID, or
     * -1 when no resolver is available or anything throws.
     */
    private static int addContact(String displayName, String phoneNumber) {
        // For a null or empty number the uid is null, so the action rows get a null DATA1 that
        // removeContact cannot match later.
        String uid = generateUID(phoneNumber);
        String message = null, mimetype = null;

        try {
            ArrayList<ContentProviderOperation> cpoList = new ArrayList<ContentProviderOperation>();
            cpoList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, AppCommon.ACCOUNT_NAME)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.ixrofen")
                    .build());
            cpoList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());

            ContentProviderOperation.Builder builder;
            // With number +15551234 the three passes add rows whose DATA3 is "Video +15551234",
            // "Audio +15551234" and "Message +15551234". Each row has its own MIME type and the
            // same uid in DATA1.
            for (int i = 0; i < 3; i++) { // 3 times for Video, Audio and Message
                message = null; mimetype = null;
                switch (i) {
                    case 0: {
                        // call type (video)
                        message = "Video " + phoneNumber;
                        mimetype = "vnd.android.cursor.item/video";
                        break;
                    }
                    case 1: {
                        // call type (audio)
                        message = "Audio " + phoneNumber;
                        mimetype = "vnd.android.cursor.item/audio";
                        break;
                    }
                    case 2: {
                        // message type
                        message = "Message " + phoneNumber;
                        mimetype = "vnd.android.cursor.item/message";
                        break;
                    }
                }

                if (message != null && mimetype != null) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, mimetype)
                            .withValue(ContactsContract.Data.DATA1, uid)
                            .withValue(ContactsContract.Data.DATA2, phoneNumber)
                            .withValue(ContactsContract.Data.DATA3, message);
                    // Yield points let the provider commit between these inserts instead of
                    // holding one transaction for the whole batch.
                    builder.withYieldAllowed(true);
                    cpoList.add(builder.build());
                }
            }
            long startTime = System.currentTimeMillis();
            if (mContentResolver == null && MainActivity.getThis() != null)
                mContentResolver = MainActivity.getThis().getContentResolver();

            if (mContentResolver != null) {
                // Apply all the insert operations to add the contact and its data
                // and obtain the raw contact ID of the newly added raw contact
                ContentProviderResult[] results = mContentResolver.applyBatch
                        (ContactsContract.AUTHORITY, cpoList);

                // The first result belongs to the raw contact insert, so its URI ends in the new
                // ID; for example, a URI ending in /raw_contacts/42 gives 42.
                Uri uri = results[0].uri;
                int id = Integer.parseInt(uri.getLastPathSegment());
                return id;
            }
        }
        catch(Exception ignore) {}
        return -1;
    }

    /**
     * Deletes every data row whose DATA1 equals the uid in any account, which covers the three
     * action rows added for that number. The selection matches only on DATA1.
     */
    private static void removeContact(String uid) {
        try {
            ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
            mOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.DATA1+"=?", new String[]{String.valueOf(uid)})
                    .build());

            if (mContentResolver == null && MainActivity.getThis() != null)
                mContentResolver = MainActivity.getThis().getContentResolver();

            if (mContentResolver != null)
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        }
        catch (Exception ignore) {}
    }

    /**
     * A sync is due when no sync time is stored (-1), or when the address book changed after the
     * stored KLMTIME value. It is also due when more days have passed since the last sync than
     * MAX_NATIVE_SYNC_CONTACTS_DAYS. If that limit were 7, a last sync 8.5 days ago gives diff 8.5
     * and starts a sync.
     */
    public static void syncNativeContact(boolean bDoPerodicSync) {
        long lastSync = SharedPref.getNativeSyncContactTime();
        long klmTime = SharedPref.readLong("KLMTIME", -1);
        long abTime = DeviceAddressBookObserver.getLastModifiedTime();
        boolean doSync = (lastSync == -1 || abTime > klmTime);
        if (!doSync) {
            float diff = AppUtils.getDayDiff(lastSync, System.currentTimeMillis());
            if (diff > ChatUtils.MAX_NATIVE_SYNC_CONTACTS_DAYS)
                doSync = true;
        }
        if (doSync)
            sync(bDoPerodicSync);
    }

    /**
     * Starts the background task that adds the app's video, audio and message entries
     * for the address book contacts on this phone.
     * <p/>
     * Without a periodic sync the task only runs when it has never run before on this
     * device and the contacts permission is granted.
     */
    public static void sync(boolean bDoPerodicSync) {
        // Keeps two tasks from inserting the same contacts at the same time.
        if (mSyncTask != null && mSyncTask.isRunning())
            return;

        List<AppCommon.MyContact> myContacts = null;
        // The result is used without a null check, so getAbContacts must return a list. An empty
        // list starts nothing.
        myContacts = AppDataManager.getInstance().getAbContacts(true);
        if (myContacts.size() == 0)
            return;

        // A new task is created for each run because an AsyncTask instance can be executed only
        // once.
        mSyncTask = new NativeAppIconTask(myContacts);
        if (bDoPerodicSync)
            mSyncTask.execute();
        else {
            // The task writes this key itself, so after one run with contacts, only periodic
            // requests start new tasks.
            String nativeAppInstalledUserPhone = SharedPref.read("NATIVE_APP", "");
            if (TextUtils.isEmpty(nativeAppInstalledUserPhone)) {
                if (AppPermission.has(AppPermissionType.READ_CONTACTS, false)) {
                    mSyncTask.execute();
                }
            }
        }
    }

    /**
     * Returns the new raw contact ID for "registered", and -1 for "unregistered" or any other
     * status. Matching ignores case, and a null status throws.
     */
    public static int updateContact(String registered, String displayName, String phoneNumber) {
        if (registered.equalsIgnoreCase("unregistered")) {
            String uid = generateUID(phoneNumber);
            if (uid != null)
                removeContact(uid);
        }
        else if (registered.equalsIgnoreCase("registered")) {
            int id = addContact(displayName, phoneNumber);
            return id;
        }
        return -1;
    }

    /**
     * Handles an intent opened from one of the action rows. The data URI points at the row, whose
     * DATA1 holds the uid, and the intent's MIME type chooses chat, audio call or video call.
     */
    public static void nativeAppIconAction(Intent intent) {
        if(intent != null) {
            Uri data = intent.getData();
            String type = intent.getType();
            String base64 = getPhoneNumber(data);
            if (TextUtils.isEmpty(base64))
                return;

            // Decoding gives the underscore-prefixed number, and keeping only digits and plus
            // drops the underscore. A number without a plus gets one together with the login
            // country code, so 1012345678 with code 82 becomes +821012345678.
            String phoneNumber = AppUtils.base64Decode(base64).replaceAll("[^0-9\\+]", "");
            if (phoneNumber.contains("+") == false)
                phoneNumber = "+" + MainActivity.mLoginInfo.ccode + phoneNumber;

            // A null type throws here, and any type other than the three cases does nothing.
            switch (type) {
                case "vnd.android.cursor.item/message": {
                    MainActivity.getThis().doMcChat(phoneNumber);
                    break;
                }
                case "vnd.android.cursor.item/audio": {
                    MocaBridge.callStart(phoneNumber, false);
                    break;
                }
                case "vnd.android.cursor.item/video": {
                    MocaBridge.callStart(phoneNumber, true);
                    break;
                }
            }
        }
    }

    /**
     * Prefixes an underscore and base64-encodes the number, so "+15551234" is encoded as
     * "_+15551234". The same number always gives the same uid, which lets removal and lookup find
     * rows added earlier.
     */
    private static String generateUID(String normalizedNumber) {
        if (!TextUtils.isEmpty(normalizedNumber)) {
            normalizedNumber = "_" + normalizedNumber;
            return AppUtils.base64Encode(normalizedNumber, false);
        }
        return null;
    }

    /**
     * Returns DATA1 of the first row at the URI. It returns null when the URI, the resolver or a
     * row is missing, or when the query throws.
     */
    private static String getPhoneNumber(Uri uri) {
        if (mContentResolver == null && MainActivity.getThis() != null)
            mContentResolver = MainActivity.getThis().getContentResolver();

        String phoneNumber = null;

        if (uri != null) {
            try {
                if (mContentResolver != null) {
                    Cursor cursor = mContentResolver.query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // phoneNumber is now base64 string. Needs decode to get phone number
                            phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                            Dlog.log(TAG, "getPhoneNumber cursor:" + phoneNumber);
                        }
                        cursor.close();
                    }
                }
            }
            catch (Exception ignore) {}
        }
        return phoneNumber;
    }

    /**
     * Rebuilds the uid for each current address book contact and deletes its action rows. Contacts
     * with no number are skipped.
     */
    public static void removeNativeContact() {
        List<AppCommon.MyContact> myContacts = null;
        myContacts = AppDataManager.getInstance().getAbContacts(true);
        if (myContacts.size() == 0)
            return;

        for (int i = 0; i < myContacts.size(); i++) {
            AppCommon.MyContact contact = myContacts.get(i);
            String uid = generateUID(contact.phoneNumber);
            if (uid != null)
                NativeContact.removeContact(uid);
        }
    }
}
