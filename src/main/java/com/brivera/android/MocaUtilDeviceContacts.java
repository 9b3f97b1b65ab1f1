/*
 * Reads phone contacts from the Android contacts provider on a background thread, normalizes each
 * number with libphonenumber, drops repeated numbers and hands the results to a listener in
 * batches, ending with one call flagged completed. run chooses between the full read and the
 * filtered read using mQueryType, so setRequiredNumber and setCustomPicture must be called before
 * start. The full read is skipped when the newest contact update timestamp equals the one saved in
 * shared preferences, unless a forced update or the auto-sync flag allows it. Column projections,
 * the force-update flag, the auto-sync flag and the parsing region are static and shared by every
 * instance. Counts from each run are also written to shared preferences, one key per query type.
 */
package com.brivera.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class MocaUtilDeviceContacts extends Thread {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS ", Locale.US);
    protected static final String LAST_MODIFIED_TIME = "dablastm";
    /**
     * When true, an unchanged contact book is still read again, provided getContactsCount returns
     * at most MAX_BATCH_COUNT; every full read that gets past the timestamp check sets it back to
     * false.
     */
    private static boolean mIsAutoSyncEveryLoginOneTime = false;
    /**
     * Size of each intermediate batch sent to the listener. For example, 1234 kept numbers arrive
     * as batch 1 and batch 2 of 500 with completed false, then batch 3 of 234 with completed true.
     */
    protected static final int MAX_BATCH_COUNT = 500;
    private static final String TAG = "MocaUtilDeviceContacts";
    /**
     * Starts at -1, becomes 1 after setForceUpdate and is reset to 0 when a full read begins, so
     * one forced update bypasses the timestamp check only once.
     */
    private static int mForceUpdate = -1;
    private static final boolean SHOW_INVALID_CONTACT = false;

    private static final PhoneNumberUtil LIB_PHONE_UTIL = PhoneNumberUtil.getInstance();
    private static final boolean ENABLE_LIBPHONE = true;
    /**
     * Default region passed to libphonenumber when parsing; until setCountryCode runs it is null,
     * so only numbers written with a leading + parse and the rest fall back to
     * MocaUtil.normalizePhoneNumber.
     */
    private static String MY_COUNTRY_CODE_NAME = null;

    private boolean mIsCustomPicEnabled = false;
    private String mQueryType = "";
    /**
     * Numbers a "sub" query looks for, compared against the output of normalizeNumber; found
     * entries are removed, so one run consumes the list.
     */
    private final List<String> mRequiredNumbers = new ArrayList<>();
    private final Context mContext;
    private final String mId;
    private final OnMocaUtilDeviceContactsListener mListener;

    /**
     * getProjection keeps only those names that the provider actually reports, so a column missing
     * on a device is dropped from the query instead of being requested.
     */
    private final String[] REQ_PROJECTION_1 = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.TIMES_CONTACTED,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    private final String[] REQ_PROJECTION_2 = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE
    };
    /**
     * Each is filled once from a one-row probe query and then reused by every instance; while one
     * is still null the matching query runs with a null projection and gets every column.
     */
    private static String[] mProjection1, mProjection2;

    protected MocaUtilDeviceContacts(Context ctx, String id, OnMocaUtilDeviceContactsListener listener) {
        mContext = ctx;
        mId = id;
        mListener = listener;
        // The id and the creation time make each thread name distinct when several instances run
        // at once.
        setName("ThreadDeviceContacts" + "-" + id + "-" + System.currentTimeMillis());
    }

    /**
     * In the batch method, count is the 1-based batch number, maxCount is the number of contact
     * rows in the main cursor rather than numbers, and completed is true only on the last call,
     * whose list may be empty. The status method is only called with "no update" here.
     */
    protected interface OnMocaUtilDeviceContactsListener {
        void onMocaUtilDeviceContacts(String id, int count, int maxCount, List<Contact> list, boolean completed);
        void onMocaUtilDeviceContacts(String id, String status);
    }

    protected void setCustomPicture(boolean enable) {
        mIsCustomPicEnabled = enable;
    }

    /**
     * Numbers are appended, not replaced. Type "sub" keeps only these numbers, "all" keeps every
     * number through querySubContacts, and any other type uses queryAllContacts.
     */
    protected void setRequiredNumber(String type, List<String> numbers) {
        mQueryType = type;
        mRequiredNumbers.addAll(numbers);
    }

    public void run() {
        if (mQueryType.equals("sub") || mQueryType.equals("all")) {
            querySubContacts();
        } else {
            queryAllContacts();
        }
    }

    private void queryAllContacts() {

        try {
            long lastModified = getLastModified(mContext);
            // The stored default of -2 means nothing was saved yet; getLastModified returns 0 for
            // no rows and -1 on error, never -2, so a first run always reads.
            if (MocaSharedPref.getLong(LAST_MODIFIED_TIME, -2) == lastModified && mForceUpdate != 1) {
                if (!mIsAutoSyncEveryLoginOneTime) {
                    mListener.onMocaUtilDeviceContacts(mId, "no update");
                    return;
                } else {
                    // This counts phone rows, not contacts; a failed count of -1 is below the
                    // limit, so the read goes ahead.
                    int contactsCount = getContactsCount();
                    if (contactsCount > MAX_BATCH_COUNT) {
                        mIsAutoSyncEveryLoginOneTime = false;
                        mListener.onMocaUtilDeviceContacts(mId, "no update");
                        return;
                    }
                }
            }

            long startTime = System.currentTimeMillis();
            // Both flags are cleared before reading, so a forced update is used up even if the
            // read later throws.
            mIsAutoSyncEveryLoginOneTime = false;
            mForceUpdate = 0;
            mStatusInfo = "started";

            int count = 0;
            long readTime = System.currentTimeMillis();
            List<Contact> list = new ArrayList<>();
            HashMap<String, String> dupMap = new HashMap<>();

            if (mProjection1 == null) {
                // The LIMIT clause rides on the sort order so the probe returns one row with all
                // columns, which is enough to learn the column names.
                String sortOrder = ContactsContract.Contacts._ID + " DESC LIMIT 1";
                Cursor ccursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortOrder);
                if (ccursor != null) {
                    mProjection1 = getProjection(true, REQ_PROJECTION_1, ccursor);
                    ccursor.close();
                }
            }

            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?";      // contacts with phone numbers
            String[] args = new String[] {"0"};

            String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";     // sort by usage desc
            Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, mProjection1, selection, args, sortOrder);

            int curCount = 0, currentContacts = 0, sendCount = 0;
            if (cursor != null) {
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // Integer.parseInt throws on a null or non-numeric value; the outer catch
                    // swallows it, which ends the read without a completed callback.
                    if (Integer.parseInt(hasPhoneNumber) <= 0)  continue;

                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // photo uri is looked up once per contact and reused for its numbers
                    String photouri = null;
                    // The second projection is probed with the phone rows of whichever contact
                    // comes first.
                    if (mProjection2 == null) {
                        Cursor ccursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " DESC LIMIT 1");
                        if (ccursor != null) {
                            mProjection2 = getProjection(false, REQ_PROJECTION_2, ccursor);
                            ccursor.close();
                        }
                    }
                    Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mProjection2, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    if (phones != null && phones.getCount() != 0) {
                        while (phones.moveToNext()) {
                            String orgNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            // A number is kept only if MocaUtil accepts it, it normalizes to a
                            // non-empty string and it has not been seen in this run; dupMap spans
                            // all contacts, so a number shared by two contacts goes only to the
                            // one that comes first by TIMES_CONTACTED.
                            if (!MocaUtil.isValidPhoneNumber(orgNumber)) continue;
                            StringBuffer ccode = new StringBuffer();
                            String number = normalizeNumber(orgNumber, ccode);
                            if (TextUtils.isEmpty(number)) {
                                continue;
                            }
                            if (dupMap.get(number) != null) continue;

                            if (mIsCustomPicEnabled && TextUtils.isEmpty(photouri)) {
                                // getColumnIndex returns -1 for a column dropped from the
                                // projection, so the choice between photo URI, thumbnail URI and
                                // photo id depends on which column exists, not on whether its
                                // value is set.
                                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI);
                                if (columnIndex == -1) {
                                    columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
                                }
                                if (columnIndex == -1) {
                                    columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                                }
                                if (columnIndex != -1) {
                                    photouri = cursor.getString(columnIndex);
                                }
                                if (TextUtils.isEmpty(photouri)) {
                                    try {
                                        columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                                        if (columnIndex >= 0) {
                                            // If no photo value was found, a lookup URI is built
                                            // from the contact's LOOKUP_KEY instead.
                                            photouri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(columnIndex)) + "";
                                        }
                                    } catch (Exception ignore) {
                                    }
                                }
                            }

                            Contact c = new Contact();
                            c.id = contactId;
                            c.name = name;
                            c.number = number;
                            c.orgNumber = orgNumber;
                            c.ccode = ccode.toString();
                            // The photo value is stored only if it contains "photo" or "image", so
                            // a bare PHOTO_ID value such as "42" is not kept.
                            if (mIsCustomPicEnabled && photouri != null && (photouri.toLowerCase().contains("photo") || photouri.toLowerCase().contains("image"))) {
                                c.photoUri = photouri;
                            }

                            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            c.type = getContactType(type);

                            // normalize fills an empty name with the raw number and turns
                            // "TYPE_WORK_MOBILE" into "WORK MOBILE".
                            c.normalize();
                            list.add(c);
                            curCount++;
                            mStatusInfo = "contacts " + (list.size() + currentContacts) + " & continue..";
                            dupMap.put(number, "1");

                            if (MAX_BATCH_COUNT <= curCount) {
                                // The batch is copied before list is cleared, so the listener
                                // keeps its own list; currentContacts counts numbers already sent,
                                // for the status text and the final total.
                                currentContacts += list.size();
                                ArrayList<Contact> sendList = new ArrayList<>(list);
                                list.clear();
                                sendCount++;
                                curCount = 0;                           // reset counter
                                mListener.onMocaUtilDeviceContacts(mId, sendCount, count, sendList, false);
                            }
                        }
                        phones.close();
                    } else {
                        if (phones != null) {
                            phones.close();
                        }
                    }
                }
                cursor.close();
                dupMap.clear();
            }
            long readEnd = System.currentTimeMillis() - readTime;

            // The final call always happens; sendCount grows only when numbers are left over. With
            // exactly 500 kept numbers, batch 1 goes out with completed false, then a final call
            // with batch number 1, an empty list and completed true.
            int total = currentContacts + list.size();
            mStatusInfo = "contacts " + total + " & completing..";
            List<Contact> sendList = new ArrayList<>();
            if (curCount != 0) {
                sendList.addAll(list);
                list.clear();
                sendCount++;
            }
            mListener.onMocaUtilDeviceContacts(mId, sendCount, count, sendList, true);

            mStatusInfo = "contacts " + total + " completed";

            // The timestamp is saved only after the listener has received every batch; if anything
            // throws earlier it is not saved and the next run reads again.
            updateLastModified(lastModified);
            // Passes kept numbers as the count and contact rows as the total count.
            cacheContactSize(mQueryType, total, count);
        } catch (Exception e) {
        }
    }

    private String mStatusInfo = "";

    public String getStatus() {
        return mStatusInfo;
    }

    /**
     * Builds the intersection of the cursor's column names and requiredIds in the cursor's column
     * order; for example cursor columns _id, account, display_name against required display_name,
     * _id give _id, display_name. Returns null when the cursor is null or has no columns.
     */
    private String[] getProjection(boolean isFirst, String[] requiredIds, Cursor cursor) {
        String[] projection = null;
        if (cursor != null && cursor.getColumnCount() != 0) {
            List<String> projectionList = new ArrayList<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                for (String id : requiredIds) {
                    if (id.equals(cursor.getColumnName(i))) {
                        projectionList.add(id);
                        break;
                    }
                }
            }
            projection = projectionList.toArray(new String[0]);
        }
        return projection;
    }

    private static String convertDate(long dateWithTime) {
        // A positive time is formatted with DATE_FORMAT; zero or a negative value is returned as
        // its digits, for example -1 becomes "-1".
        return (dateWithTime > 0) ? DATE_FORMAT.format(dateWithTime) : (dateWithTime + "");
    }

    protected static void updateLastModified(long lastModifiedToSave) {
        // -2 removes the stored key, which reads back as the -2 default; any other value is
        // written only when it differs from the stored one.
        if (lastModifiedToSave == -2) {
            MocaSharedPref.remove(LAST_MODIFIED_TIME);
            return;
        }
        long lastModified = MocaSharedPref.getLong(LAST_MODIFIED_TIME, -2);
        if (lastModified != lastModifiedToSave) {
            MocaSharedPref.putLong(LAST_MODIFIED_TIME, lastModifiedToSave);
        }
    }

    /**
     * Counts Phone data rows, one per number, across all contacts; returns -1 when the cursor is
     * null or the query throws.
     */
    private int getContactsCount() {
        int count = -1;
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP};
            Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception ignore) {
        }
        return count;
    }

    /**
     * Takes the five rows with the newest contact update timestamps and keeps the largest; returns
     * 0 when there are no rows and -1 when any step throws, including parsing a null timestamp.
     */
    private static long getLastModified(Context ctx) {
        long lastModified = 0;
        try {
            String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP};
            String sortOrder = ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC LIMIT 5";      // check top 5
            Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                do {
                    String timestamp = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP));
                    long time = Long.parseLong(timestamp);
                    if (lastModified < time) {
                        lastModified = time;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            lastModified = -1;
        }
        return lastModified;
    }

    protected static void setForceUpdate() {
        mForceUpdate = 1;
    }

    public static void setCountryCode(String ccode) {
        // Turns a calling code into a region code for parsing, for example "44" into "GB";
        // libphonenumber gives "ZZ" for a code it does not know.
        MY_COUNTRY_CODE_NAME = LIB_PHONE_UTIL.getRegionCodeForCountryCode(MocaUtil.parseInt(ccode, 91));
    }

    /**
     * Produces "+" followed by the country code and the national number, and appends the country
     * code to ccode. For example "+1 650-555-0100" gives "+16505550100" and ccode "1". If parsing
     * throws, the MocaUtil form is returned and ccode stays empty.
     */
    private String normalizeNumber(String orgNo, StringBuffer ccode) {
        try {
            Phonenumber.PhoneNumber ph = LIB_PHONE_UTIL.parse(orgNo, MY_COUNTRY_CODE_NAME);
            orgNo = "+";
            orgNo = "+" + ph.getCountryCode();      // this gives the actual country code
            orgNo += ph.getNationalNumber();
            ccode.append(ph.getCountryCode());
        } catch (Exception e) {
            orgNo = MocaUtil.normalizePhoneNumber(orgNo);
        }
        return orgNo;
    }

    /**
     * Unlike queryAllContacts, this read skips the timestamp check, the photo lookup and saving
     * the timestamp, and leaves mForceUpdate alone.
     */
    protected void querySubContacts() {
        try {
            long startTime = System.currentTimeMillis(), readStartTime;
            mStatusInfo = "started";

            int count = 0, curCount = 0, currentContacts = 0, sendCount = 0;
            readStartTime = System.currentTimeMillis();
            List<Contact> list = new ArrayList<>();
            HashMap<String, String> dupMap = new HashMap<>();

            // Only "sub" filters by mRequiredNumbers; "all" keeps every valid number.
            boolean isLocalContact = mQueryType.equals("sub");
            String sortOrder;

            if (mProjection1 == null) {
                sortOrder = ContactsContract.Contacts._ID + " DESC LIMIT 1";
                Cursor ccursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortOrder);
                if (ccursor != null) {
                    mProjection1 = getProjection(true, REQ_PROJECTION_1, ccursor);
                    ccursor.close();
                }
            }

            String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + ">?";      // contacts with phone numbers
            String[] args = new String[] {"0"};

            sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";     // sort by usage desc
            Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, mProjection1, selection, args, sortOrder);

            if (cursor != null) {
                count = cursor.getCount();
                while (cursor.moveToNext()) {

                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    if (mProjection2 == null) {
                        Cursor ccursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " DESC LIMIT 1");
                        if (ccursor != null) {
                            mProjection2 = getProjection(false, REQ_PROJECTION_2, ccursor);
                            ccursor.close();
                        }
                    }
                    Cursor phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mProjection2, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

                    if (phones != null && phones.getCount() != 0) {
                        while (phones.moveToNext()) {
                            String orgNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (!MocaUtil.isValidPhoneNumber(orgNumber)) continue;
                            StringBuffer ccode = new StringBuffer();
                            String number = normalizeNumber(orgNumber, ccode);
                            if (TextUtils.isEmpty(number)) {
                                continue;
                            }
                            if (dupMap.get(number) != null) continue;

                            // The match is on the normalized string, so required numbers must be
                            // in the same "+" country code and national number form.
                            if (isLocalContact && !mRequiredNumbers.contains(number)) continue;

                            Contact c = new Contact();
                            c.id = contactId;
                            c.name = name;
                            c.number = number;
                            c.orgNumber = orgNumber;
                            c.ccode = ccode.toString();

                            int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            c.type = getContactType(type);
                            c.normalize();
                            list.add(c);
                            curCount++;
                            mStatusInfo = "contacts " + (list.size() + currentContacts) + " & continue..";
                            dupMap.put(number, "1");

                            // Removing each found number lets the size check below stop the scan
                            // of this contact's phones; the outer loop still queries every
                            // remaining contact, whose numbers then all fail the filter.
                            if (isLocalContact) mRequiredNumbers.remove(number);
                            if (MAX_BATCH_COUNT <= curCount) {
                                currentContacts += list.size();
                                ArrayList<Contact> sendList = new ArrayList<>(list);
                                list.clear();
                                sendCount++;
                                mListener.onMocaUtilDeviceContacts(mId, sendCount, count, sendList, false);
                                curCount = 0;                           // reset counter
                            }
                            // all required numbers found
                            if (isLocalContact && mRequiredNumbers.size() == 0) break;
                        }
                        phones.close();
                    } else {
                        if (phones != null) {
                            phones.close();
                        }
                    }
                }
                cursor.close();
                dupMap.clear();
            }
            long readEnd = System.currentTimeMillis() - readStartTime;
            int total = currentContacts + list.size();
            mStatusInfo = "contacts " + total + " & completing..";
            List<Contact> sendList = new ArrayList<>();
            if (curCount != 0) {
                sendList.addAll(list);
                list.clear();
                sendCount++;
            }
            mListener.onMocaUtilDeviceContacts(mId, sendCount, count, sendList, true);

            mStatusInfo = "contacts " + total + " completed";

            // The count is cached but updateLastModified is not called, so the next full read
            // still runs its own timestamp check.
            cacheContactSize(mQueryType, total, count);
        } catch (Exception error) {
        }
    }

    /**
     * Keeps users as one comma-terminated string under "ccusr". "add" appends without checking for
     * repeats, so a user added twice is stored twice; "remove" deletes every occurrence of the
     * user followed by a comma; "removeall" empties it; any other operation changes nothing.
     */
    public static void cacheCheckUser(String operation, String user) {
        if ("removeall".equals(operation)) {
            MocaSharedPref.putString("ccusr", "");
            return;
        }
        String users = MocaSharedPref.getString("ccusr", "");
        if ("add".equals(operation)) {
            users += user + ",";
        } else if ("remove".equals(operation)) {
            users = users.replace((user + ","), "");
        } else {
            return;
        }
        MocaSharedPref.putString("ccusr", users);
    }

    public static ArrayList<String> getCachedCheckUsers() {
        String sc = MocaSharedPref.getString("ccusr", "");
        return MocaUtil.getList(sc);
    }
    /**
     * One key per query type: "sub" and "all" have their own, and every other type shares a third.
     * The value is type, kept numbers and contact rows, each followed by "|", for example
     * "all|1234|900|".
     */
    private static void cacheContactSize(String queryType, int count, int totalCount) {
        if ("sub".equals(queryType)) {
            MocaSharedPref.putString("sctnsize", (queryType + "|" + count + "|" + totalCount + "|"));
        } else if ("all".equals(queryType)) {
            MocaSharedPref.putString("actnsize", (queryType + "|" + count + "|" + totalCount + "|"));
        } else {
            MocaSharedPref.putString("octnsize", (queryType + "|" + count + "|" + totalCount + "|"));
        }
    }

    public static String cacheContactSize() {
        // Joins the three stored values in a fixed order; a missing key adds nothing, for example
        // "sub|3|900|all|1234|900|".
        String info = "";
        info += MocaSharedPref.getString("sctnsize", "");
        info += MocaSharedPref.getString("actnsize", "");
        info += MocaSharedPref.getString("octnsize", "");
        return info;
    }

    /**
     * Only home, mobile, work and work mobile get their own names; every other type code, custom
     * ones included, maps to "TYPE_OTHER".
     */
    private String getContactType(int type) {
        String contactType;
        switch (type)   {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME :
                contactType = "TYPE_HOME";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :
                contactType = "TYPE_MOBILE";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK :
                contactType = "TYPE_WORK";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE :
                contactType = "TYPE_WORK_MOBILE";
                break;
            default:
                contactType = "TYPE_OTHER";
                break;
        }
        return contactType;
    }

    /**
     * The queries here fill id, name, number, orgNumber, ccode, type and, for a full read with
     * custom pictures, photoUri.
     */
    protected static class Contact {
        public String id, name, number, email, photoUri, ccode, type, orgNumber;
        public int timesUsed, lastUsed;

        private void normalize() {
            // After this runs, type holds text such as "WORK MOBILE" rather than
            // "TYPE_WORK_MOBILE".
            if (TextUtils.isEmpty(name))  name = orgNumber;
            if (!TextUtils.isEmpty(type)) {
                type = type.replace("TYPE_", "");
                type = type.replace("_", " ");
            }
        }

        public String getType() {
            // The same stripping is applied to a local copy, so a type that was already normalized
            // comes back unchanged.
            String type = this.type;
            if (!TextUtils.isEmpty(type)) {
                type = type.replace("TYPE_", "");
                type = type.replace("_", " ");
            }
            return type;
        }

        public String toString() {
            return "";
        }
    }

}
