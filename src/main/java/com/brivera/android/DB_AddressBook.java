/*
 * Keeps a per-user copy of phone contacts in one encrypted SQLCipher table, one row per owner
 * number and contact number, and reads those rows back as DB_Common.ContactValue objects. A single
 * instance is created by init() and reached through getInstance(); create() must run next so
 * mLoginMobile holds the owner number that insert() writes and that the other statements filter
 * on. Free-text columns are Base64 encoded on the way in and decoded in getRows(), while the owner
 * number, contact number and country code stay as plain text so WHERE clauses can match them.
 * Every public and protected method is synchronized on the one instance, so the cached owner
 * number and multi-user flag are read and changed under a single lock.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class holds Address Book information.
 * All phone contacts information will be stored in this table.
 * If duplicate mobile numbers are found in one or more contacts then one entry will be saved with unique mobile number
 */
final class DB_AddressBook {
    static final String TAG = "DB_AddressBook";
    private final boolean ENABLE_SPEED_INSERT = false;
    /**
     * Database handle supplied once through init(); every statement in this class runs on it.
     */
    private final SQLiteDatabase mSqLiteDb;
    /**
     * Single shared instance; it stays null until init() has run.
     */
    private static DB_AddressBook mInstance;
    private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_ADDRESS_BOOK;
    private static final int VERSION = 1;
    /**
     * Owner number that insert() writes into the mobileno column and that the filters match on. It
     * is empty until create() or changeAccount() sets it.
     */
    private String mLoginMobile = "";
    /**
     * Starts true, so statements filter on the owner number until checkMultiUserAvailability() has
     * counted the distinct owners. When false, no owner filter is added and the whole table is
     * treated as one user's rows.
     */
    private boolean mIsMultiUserAvailable = true;

    // Disable construction, have to init() first
    private DB_AddressBook(SQLiteDatabase dbHandle) {
        mSqLiteDb = dbHandle;
    }

    /**
     * Only the first call creates the instance. A later call with a different handle is ignored.
     */
    static synchronized void init(SQLiteDatabase dbHandle) {
        if (mInstance == null) {
            mInstance = new DB_AddressBook(dbHandle);
        }
    }

    /**
     * Returns null if init() has not been called yet.
     */
    static DB_AddressBook getInstance() {
        return mInstance;
    }

    // Escape single quotes of a value placed inside a quoted SQL literal
    private static String escape(String value) {
        // Doubles each single quote so the value can sit inside '...' in the built SQL, for
        // example O'Neil becomes O''Neil. String.valueOf turns a null value into the four letters
        // null.
        return String.valueOf(value).replace("'", "''");
    }

    // Create the table, dropping it first on a version change
    protected synchronized void create(String loginMobile) {
        // The version check runs before the create statement, so a table built for another VERSION
        // is removed first. The owner number must be set here before insert() is used, or new rows
        // get an empty mobileno.
        DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
        mLoginMobile = loginMobile;
        String query = DB_QueryTemplate.TBL_MOCA_ADDRESS_BOOK_CREATE_QRY;
        mSqLiteDb.execSQL(query);
    }

    /**
     * Returns false and writes nothing when the number is empty or isFound() already sees that
     * number under the current owner filter. This check is what keeps one row per contact number.
     * It returns true once the statement has run.
     */
    protected synchronized boolean insert(DB_Common.ContactValue c) {
        if (TextUtils.isEmpty(c.rMobileNo)) { // return if no mobile/phone no
            return false;
        }
        if (isFound(c.rMobileNo)) {
            return false; // record found, nothing to do here
        }
        StringBuilder insertQuery = new StringBuilder();
        insertQuery.append("INSERT INTO ");
        insertQuery.append(TABLE_NAME).append(" (");
        insertQuery.append(Column.MobileNo.getCName()).append(", ");
        insertQuery.append(Column.RMobileNo.getCName()).append(", ");
        insertQuery.append(Column.CCode.getCName()).append(", ");
        insertQuery.append(Column.RawMobileNo.getCName()).append(", ");
        insertQuery.append(Column.RName.getCName()).append(", ");
        insertQuery.append(Column.RType.getCName());
        insertQuery.append(", ").append(Column.Presence.getCName());
        insertQuery.append(", ").append(Column.StatusMsg.getCName());
        insertQuery.append(", ").append(Column.Picture.getCName());
        insertQuery.append(", ").append(Column.DownloadPath.getCName());
        insertQuery.append(", ").append(Column.Email.getCName());
        insertQuery.append(", ").append(Column.State.getCName());
        insertQuery.append(", ").append(Column.Hidden.getCName());
        insertQuery.append(", ").append(Column.Blocked.getCName());
        insertQuery.append(", ").append(Column.Deleted.getCName());
        insertQuery.append(", ").append(Column.Lastseen.getCName());
        insertQuery.append(", ").append(Column.IsServerContact.getCName());
        insertQuery.append(", ").append(Column.IsMuted.getCName());
        insertQuery.append(", ").append(Column.IAB.getCName());
        insertQuery.append(") values(");
        // The first value is the owner number, paired with the mobileno column listed first.
        insertQuery.append("'").append(escape(mLoginMobile)).append("',");
        insertQuery.append("'").append(escape(c.rMobileNo)).append("',");
        // The contact number and country code are stored as escaped plain text, not encoded,
        // because update(), get() and the other lookups compare them directly in WHERE clauses.
        insertQuery.append("'").append(escape(c.ccode)).append("',");
        // The eight columns that Column.isUserString() lists are Base64 encoded here, and
        // getRows() decodes exactly those columns.
        insertQuery.append("'").append(DB_Util.base64Enc(c.rawMobileNo)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.rDisplayName)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.rType)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.presence)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.statusMsg)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.picture)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.downloadPath)).append("',");
        insertQuery.append("'").append(DB_Util.base64Enc(c.email)).append("',");
        // State is stored as the enum ordinal, and getRows() turns it back through setState(int).
        insertQuery.append("'").append(c.state.ordinal()).append("',");
        // Flags are written as unquoted 1 or 0, the same form update() writes and getRows() reads
        // with getInt() != 0.
        insertQuery.append(c.isHidden ? 1 : 0).append(",");
        insertQuery.append(c.isBlocked ? 1 : 0).append(",");
        insertQuery.append(c.isDeleted ? 1 : 0).append(",");
        // The last-seen value is formatted by DB_Util.getDateTime. getRows() parses it back with
        // the same helper.
        insertQuery.append("'").append(DB_Util.getDateTime(c.lastSeenAt)).append("',");
        insertQuery.append(c.isServerContact ? 1 : 0).append(",");
        insertQuery.append(c.isMuted ? 1 : 0).append(",");
        insertQuery.append(c.iAmBlocked ? 1 : 0).append(")");

        mSqLiteDb.execSQL(insertQuery.toString());
        return true;
    }

    /**
     * Each device contact becomes one insert(). Self numbers are skipped, and insert() drops empty
     * or already-stored numbers, so a number shared by several contacts produces one row from the
     * first contact that carries it. Country code and the remaining fields keep the ContactValue
     * defaults.
     */
    protected synchronized void bulkInserts(String sPbNo, List<MocaUtilDeviceContacts.Contact> contacts) {
        if (contacts.size() == 0) {
            return;
        }
        System.currentTimeMillis();
        // These bracket calls have empty bodies in this class. Calling through getInstance()
        // reaches this same object, and the monitor already held here is re-entered.
        getInstance().beginTransaction();
        for (int i = 0; i < contacts.size(); i++) {
            MocaUtilDeviceContacts.Contact c = contacts.get(i);
            if (MocaImpl.isSelf(c.number)) {
                continue;
            }
            DB_Common.ContactValue value = new DB_Common.ContactValue();
            value.rMobileNo = c.number; // atleast one valid phone no
            value.rawMobileNo = c.orgNumber; // atleast one valid phone no
            value.rDisplayName = c.name;
            value.picture = c.photoUri;
            value.rType = c.type;
            // The boolean result is ignored, so skipped contacts are not reported to the caller.
            getInstance().insert(value);
        }
        getInstance().endTransaction();
    }

    /**
     * Keys in args must be Column constant names such as "DownloadPath", not SQL names such as
     * "downloadpath". Column.valueOf throws IllegalArgumentException for any other key. The method
     * returns false for null or empty args or an empty number. It returns true once the statement
     * has run, even if no row matched.
     */
    protected synchronized boolean update(ContentValues args, String rMobileNo) {
        if (args == null || args.size() == 0) {
            return false;
        }
        if (TextUtils.isEmpty(rMobileNo)) {
            return false;
        }
        Set<String> keys = args.keySet();
        StringBuilder updateCmd = new StringBuilder();
        updateCmd.append("UPDATE ").append(TABLE_NAME).append(" SET ");
        for (String key : keys) {
            Column column = Column.valueOf(key);
            switch (column) {
                case Hidden:
                case Blocked:
                case Deleted:
                case IAB:
                case IsServerContact:
                case IsMuted: {
                    updateCmd.append(column.getCName()).append("=");
                    // Flag keys must hold a value that ContentValues can read as a Boolean. It is
                    // written as 1 or 0 to match insert().
                    updateCmd.append(args.getAsBoolean(key) ? 1 : 0).append(", ");
                    break;
                }
                case State: {
                    updateCmd.append(column.getCName()).append("=");
                    // State is written as the integer ordinal, the same form insert() stores.
                    updateCmd.append(args.getAsInteger(key)).append(", ");
                    break;
                }
                case Lastseen: {
                    // Lastseen takes a Long and formats it with DB_Util.getDateTime, like insert()
                    // does.
                    updateCmd.append(column.getCName()).append("='").append(DB_Util.getDateTime(args.getAsLong(key))).append("'");
                    updateCmd.append(", ");
                    break;
                }
                default: {
                    String value = args.getAsString(key);
                    // Free-text columns are Base64 encoded. The others, MobileNo, RMobileNo and
                    // CCode, are only quote-escaped. For example, CCode "91" becomes ccode='91',
                    // while DownloadPath is written in encoded form.
                    value = Column.isUserString(column) ? DB_Util.base64Enc(value) : escape(value);
                    updateCmd.append(column.getCName()).append("='").append(value).append("'");
                    updateCmd.append(", ");
                }
            }
        }

        // delete the trailing ", " before the "where" condition
        if (updateCmd.length() >= 2) {
            updateCmd.deleteCharAt(updateCmd.length() - 1);
            updateCmd.deleteCharAt(updateCmd.length() - 1);
        }
        updateCmd.append(" WHERE ");
        // The owner filter keeps one user's update from touching another user's row for the same
        // contact number.
        if (mIsMultiUserAvailable) {
            updateCmd.append(Column.MobileNo.getCName()).append("='").append(escape(mLoginMobile)).append("' AND ");
        }
        updateCmd.append(Column.RMobileNo.getCName()).append("='").append(escape(rMobileNo)).append("'");
        mSqLiteDb.execSQL(updateCmd.toString());
        return true;
    }

    public synchronized void setOfflinePresence() {
        // Presence is set to a fixed value that is already Base64 encoded, the form insert() uses
        // for this column, so getRows() decodes it like any other presence value.
        String cmd = "UPDATE " + TABLE_NAME + " SET " + Column.Presence.getCName() + "='T2ZmbGluZQ=='";
        if (mIsMultiUserAvailable) {
            cmd += " WHERE " + Column.MobileNo.getCName() + "='" + escape(mLoginMobile) + "'";
        }
        mSqLiteDb.execSQL(cmd);
    }

    /**
     * Only sets the deleted flag, so the row stays and getRows() reports isDeleted as true.
     * delete() is the call that removes the row.
     */
    public synchronized void markForDelete(String mobileNo) {
        StringBuilder delete = new StringBuilder("UPDATE ");
        delete.append(TABLE_NAME).append(" SET ").append(Column.Deleted.getCName()).append("='1' ");
        delete.append("WHERE ");
        if (mIsMultiUserAvailable) {
            delete.append(Column.MobileNo.getCName()).append("='").append(escape(mLoginMobile)).append("'");
            delete.append("AND ");
        }
        delete.append(" rmobileno='").append(escape(mobileNo)).append("'");
        mSqLiteDb.execSQL(delete.toString());
    }

    /**
     * Removes the row for this contact number, limited to the current owner when several owners
     * exist.
     */
    protected synchronized void delete(String mobileNo) {
        StringBuilder delete = new StringBuilder("DELETE FROM ");
        delete.append(TABLE_NAME).append(" ");
        delete.append("WHERE ");
        if (mIsMultiUserAvailable) {
            delete.append(Column.MobileNo.getCName()).append("='").append(escape(mLoginMobile));
            delete.append("' AND ");
        }
        delete.append("rmobileno='").append(escape(mobileNo)).append("'");
        mSqLiteDb.execSQL(delete.toString());
    }

    /* Delete all rows, only those of the logged in user when several users share the table */
    protected synchronized void deleteAll() {
        // When the multi-user flag is false, no WHERE clause is added and every row in the table
        // is removed.
        String delete = "DELETE FROM " + TABLE_NAME;
        if (mIsMultiUserAvailable) {
            delete += " WHERE " + Column.MobileNo.getCName() + "='" + escape(mLoginMobile) + "'";
        }
        mSqLiteDb.execSQL(delete);
    }

    /**
     * Sets the multi-user flag to true only when two or more distinct owner numbers are stored.
     * For example, rows under A and B give true, and rows only under A, or no rows, give false. If
     * the cursor is null, the flag keeps its previous value.
     */
    protected synchronized void checkMultiUserAvailability() {
        String query = "SELECT DISTINCT " + Column.MobileNo.getCName() + " FROM " + TABLE_NAME;
        Cursor cursor = mSqLiteDb.rawQuery(query, null);
        List<String> users = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    do {
                        users.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // The list is built from SELECT DISTINCT, so its size is the number of distinct
            // owners.
            mIsMultiUserAvailable = users.size() > 1; // more than one distinct user
        }
    }

    /**
     * Counts the owner's rows, or every row when the flag is false. It returns 0 when the cursor
     * is null or empty.
     */
    protected synchronized int getTotalCount() {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME;
        String[] conditionStrings = null;
        if (mIsMultiUserAvailable) {
            // The owner number is bound as a parameter here instead of being escaped into the
            // text.
            query += " WHERE " + Column.MobileNo.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile};
        }
        int iCount = 0;
        Cursor mycount = mSqLiteDb.rawQuery(query, conditionStrings);
        if (mycount != null) {
            if (mycount.getCount() != 0) {
                if (mycount.moveToFirst()) {
                    iCount = mycount.getInt(0);
                }
            }
            DB_Database.closeCursor(mycount);
        }
        return iCount;
    }

    /**
     * Returns every stored field for the owner's rows, with free-text fields already decoded by
     * getRows().
     */
    protected synchronized List<DB_Common.ContactValue> getAll() {
        String query = "SELECT * FROM " + TABLE_NAME;
        String[] conditionStrings = null;
        if (mIsMultiUserAvailable) {
            query += " WHERE " + Column.MobileNo.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile};
        }
        System.currentTimeMillis();
        Cursor cur = mSqLiteDb.rawQuery(query, conditionStrings);
        List<DB_Common.ContactValue> table = getRows(cur);
        DB_Database.closeCursor(cur);
        return table;
    }

    /**
     * At least one column is required. With none, selective_cols is empty and substring(0, -1)
     * throws StringIndexOutOfBoundsException. Returned objects fill only the selected fields,
     * because getRows() skips columns absent from the cursor.
     */
    protected synchronized List<DB_Common.ContactValue> getInterestedColumns(Column... column) {
        String selective_cols = "";
        for (Column col : column) {
            selective_cols += col.getCName() + ",";
        }
        String query;
        // For RName and RMobileNo, the loop builds "rname,rmobileno," and the substring drops the
        // final comma.
        query = "SELECT " + selective_cols.substring(0, selective_cols.length() - 1) + " FROM " + TABLE_NAME; // remove comma from last
        String[] conditionStrings = null;
        if (mIsMultiUserAvailable) {
            query += " WHERE " + Column.MobileNo.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile};
        }
        System.currentTimeMillis();
        Cursor cur = mSqLiteDb.rawQuery(query, conditionStrings);
        List<DB_Common.ContactValue> table = getRows(cur);
        DB_Database.closeCursor(cur);
        return table;
    }

    /**
     * show true returns rows whose blocked flag is 1, and false returns rows where it is 0. The
     * flag is bound as the string "1" or "0".
     */
    protected synchronized List<DB_Common.ContactValue> getAll(boolean show) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ";
        String[] conditionStrings;
        if (mIsMultiUserAvailable) {
            query += Column.MobileNo.getCName() + "=?" + " AND " + Column.Blocked.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile, (show ? "" + 1 : "" + 0)};
        } else {
            query += Column.Blocked.getCName() + "=?";
            conditionStrings = new String[]{(show ? "" + 1 : "" + 0)};
        }
        System.currentTimeMillis();
        Cursor cur = mSqLiteDb.rawQuery(query, conditionStrings);
        List<DB_Common.ContactValue> table = getRows(cur);
        DB_Database.closeCursor(cur);
        return table;
    }

    /**
     * Returns the input unchanged when it is null or empty. It returns the account display name
     * for the user's own number and the decoded stored name when a row exists. Otherwise it falls
     * back to the number itself, so callers always get some text to show.
     */
    public synchronized String getDisplayName(String rMobileNo) {
        String displayname = rMobileNo;
        if (TextUtils.isEmpty(rMobileNo)) {
            return rMobileNo;
        }
        // self number returns the account display name
        if (MocaImpl.isSelf(rMobileNo)) {
            return MocaImpl.mUserAccount.displayName;
        }
        String query = "SELECT " + Column.RName.getCName() + " FROM " + TABLE_NAME + " WHERE ";
        String[] conditionStrings;
        if (mIsMultiUserAvailable) {
            query += Column.MobileNo.getCName() + "=?" + " AND " + Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{mLoginMobile, rMobileNo};
        } else {
            query += Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{rMobileNo};
        }
        Cursor c = mSqLiteDb.rawQuery(query, conditionStrings);
        if (c != null) {
            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    displayname = c.getString(0);
                    DB_Database.closeCursor(c);
                    // The cursor is closed before the early return, and the stored name is decoded
                    // because RName is a free-text column.
                    return DB_Util.base64Dec(displayname);
                }
            }
            DB_Database.closeCursor(c);
        }

        return displayname;
    }

    /**
     * Returns the first matching row or null. It returns null at once for an empty number, without
     * querying.
     */
    protected synchronized DB_Common.ContactValue get(String rMobileNo) {
        if (TextUtils.isEmpty(rMobileNo)) {
            return null;
        }
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ";
        String[] conditionStrings;
        if (mIsMultiUserAvailable) {
            query += Column.MobileNo.getCName() + "=?" + " AND " + Column.RMobileNo.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile, rMobileNo};
        } else {
            query += Column.RMobileNo.getCName() + "=?";
            conditionStrings = new String[]{rMobileNo};
        }
        Cursor c = mSqLiteDb.rawQuery(query, conditionStrings);
        List<DB_Common.ContactValue> table = getRows(c);
        DB_Database.closeCursor(c);
        if (table.size() != 0) {
            return table.get(0);
        }
        return null;
    }

    /**
     * COUNT(1) always yields a single row, so the result depends on whether that count is
     * non-zero. LIMIT 1 limits the result rows, not the rows counted.
     */
    private synchronized boolean isFound(String rMobileNo) {
        if (TextUtils.isEmpty(rMobileNo)) {
            return false;
        }
        String query = "SELECT COUNT(1) FROM " + TABLE_NAME + " WHERE ";
        String[] conditionStrings;
        if (mIsMultiUserAvailable) {
            query += Column.MobileNo.getCName() + "=?" + " AND " + Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{mLoginMobile, rMobileNo};
        } else {
            query += Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{rMobileNo};
        }
        boolean bFound = false;
        Cursor c = mSqLiteDb.rawQuery(query, conditionStrings);
        if (c != null) {
            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    bFound = c.getInt(0) != 0;
                }
            }
            DB_Database.closeCursor(c);
        }
        return bFound;
    }

    /**
     * Collects the owner's contact numbers without duplicates. The first occurrence of the user's
     * own number is left out. A later self row passes the contains check and is added, so rows S,
     * X, S give X, S.
     */
    protected synchronized List<String> getMyContacts() {
        System.currentTimeMillis();
        List<String> mybook = new ArrayList<String>();
        String query = "SELECT " + Column.RMobileNo.getCName() + " FROM " + TABLE_NAME;
        String[] conditionStrings = null;
        if (mIsMultiUserAvailable) {
            query += " WHERE " + Column.MobileNo.getCName() + "=?";
            conditionStrings = new String[]{mLoginMobile};
        }
        Cursor c = mSqLiteDb.rawQuery(query, conditionStrings);
        if (c != null) {
            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    boolean isSelfAdded = false;
                    do {
                        String number = c.getString(0);
                        if (!mybook.contains(number)) { // no duplicate, for safe side
                            if (!isSelfAdded && MocaImpl.isSelf(number)) {
                                isSelfAdded = true; // skip the first self entry
                            } else {
                                mybook.add(number);
                            }
                        }
                    } while (c.moveToNext());
                }
            }
        }
        DB_Database.closeCursor(c);
        return mybook;
    }

    /**
     * Returns the stored iab flag for the number. It returns false for an empty number or when no
     * row exists.
     */
    protected synchronized boolean amIBlocked(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE ";
        String[] conditionStrings;
        if (mIsMultiUserAvailable) {
            query += Column.MobileNo.getCName() + "=?" + " AND " + Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{mLoginMobile, number};
        } else {
            query += Column.RMobileNo.getCName() + "=?" + " LIMIT 1";
            conditionStrings = new String[]{number};
        }
        Cursor c = mSqLiteDb.rawQuery(query, conditionStrings);
        List<DB_Common.ContactValue> table = getRows(c);
        DB_Database.closeCursor(c);
        if (table.size() != 0) {
            DB_Common.ContactValue value = table.get(0); // always 1 row will be returned
            return value.iAmBlocked;
        }
        return false;
    }

    /**
     * Builds one ContactValue per cursor row and matches columns by SQL name, so it works for
     * SELECT * and for partial selects. A null or empty cursor gives an empty list. MobileNo has
     * no case, so the owner number is never copied into the result.
     */
    private synchronized List<DB_Common.ContactValue> getRows(Cursor c) {
        List<DB_Common.ContactValue> addressrbook = new ArrayList<DB_Common.ContactValue>();
        if (c == null) {
            return addressrbook;
        }
        // Get all rows from the cursor table
        if (c.getCount() != 0) {
            // Cursor contains all rows now. go to the first row.
            boolean isThereRows = c.moveToFirst();
            if (!isThereRows) {
                return addressrbook;
            }
            do {
                DB_Common.ContactValue add = new DB_Common.ContactValue();
                for (final Column column : Column.values()) {
                    // getColumnIndex returns -1 for a column the query did not select, and that
                    // field keeps its default.
                    final int index = c.getColumnIndex(column.getCName());
                    if (index == -1) { // column doesn't exist
                        continue;
                    }
                    String strValue = c.getString(index);
                    // Decoding happens before the switch, so every free-text field is assigned in
                    // plain form.
                    if (Column.isUserString(column)) {
                        strValue = DB_Util.base64Dec(strValue);
                    }
                    switch (column) {
                        case RawMobileNo: {
                            add.rawMobileNo = strValue;
                            break;
                        }
                        case RName: {
                            add.rDisplayName = strValue;
                            break;
                        }
                        case RType: {
                            add.rType = strValue;
                            break;
                        }
                        case Presence: {
                            add.presence = strValue;
                            break;
                        }
                        case StatusMsg: {
                            add.statusMsg = strValue;
                            break;
                        }
                        case Picture: {
                            add.picture = strValue;
                            break;
                        }
                        case DownloadPath: {
                            add.downloadPath = strValue;
                            break;
                        }
                        case Email: {
                            add.email = strValue;
                            break;
                        }
                        case Hidden: {
                            // Integer flags are read with getInt, and any non-zero value counts as
                            // true.
                            add.isHidden = (c.getInt(index) != 0);
                            break;
                        }
                        case Blocked: {
                            add.isBlocked = (c.getInt(index) != 0);
                            break;
                        }
                        case State: {
                            add.setState(c.getInt(index));
                            break;
                        }
                        case Lastseen: {
                            // The stored text goes back through DB_Util.getDateTime, with -1L
                            // passed as the default argument.
                            add.lastSeenAt = DB_Util.getDateTime(strValue, -1L);
                            break;
                        }
                        case Deleted: {
                            add.isDeleted = (c.getInt(index) != 0);
                            break;
                        }
                        case RMobileNo: {
                            add.rMobileNo = strValue;
                            break;
                        }
                        case CCode: {
                            add.ccode = strValue;
                            break;
                        }
                        case IsServerContact: {
                            add.isServerContact = (c.getInt(index) != 0);
                            break;
                        }
                        case IsMuted: {
                            add.isMuted = (c.getInt(index) != 0);
                            break;
                        }
                        case IAB: {
                            add.iAmBlocked = (c.getInt(index) != 0);
                            break;
                        }
                    }
                }
                addressrbook.add(add);
            } while (c.moveToNext()); // next row, if present
        }

        return addressrbook;
    }

    /**
     * Returns false when no row exists or when MocaUtil.isUpdated reports no change from the
     * stored path. Otherwise it writes the new path and returns true without checking update()'s
     * result.
     */
    public synchronized boolean updateCustomPic(String mobileNo, String currPath) {
        DB_Common.ContactValue value = get(mobileNo);
        if (value == null) {
            return false;
        }

        if (!MocaUtil.isUpdated(value.downloadPath, currPath)) {
            return false;
        }

        ContentValues updateContact = new ContentValues();
        // The key is the constant name "DownloadPath", the form update() resolves with
        // Column.valueOf. The SQL name from getCName() would not resolve.
        updateContact.put(Column.DownloadPath.name(), currPath);

        update(updateContact, mobileNo);

        return true;
    }

    /**
     * For an existing row, the stored Blocked and IAB flags are copied into contact, so incoming
     * data never changes them. The stored raw number is kept when contact brings none. Note that
     * this modifies contact.
     */
    protected synchronized boolean insertOrUpdate(MOCA_CONTACT contact) {
        // The lookup runs under the current owner filter, so a row stored under another owner
        // counts as absent and leads to an insert.
        DB_Common.ContactValue ab = getInstance().get(contact.mobileNo);

        if (ab != null) {
            contact.isBlocked = ab.isBlocked;
            contact.iAmBlocked = ab.iAmBlocked;
            if (TextUtils.isEmpty(contact.rawMobileNo)) {
                contact.rawMobileNo = ab.rawMobileNo;
            }
            // The update arguments come from ContactValue.getContentValues, built from the stored
            // row and the incoming contact after the flags above were copied in.
            ContentValues updateContact = ab.getContentValues(contact);

            return getInstance().update(updateContact, contact.mobileNo);
        } else {
            // A new row is built from the contact, and insert() still rejects an empty contact
            // number.
            ab = new DB_Common.ContactValue(contact);
            return getInstance().insert(ab);
        }
    }

    /**
     * Moves the owner's rows to the new owner number, or every row when the flag is false, and
     * then switches mLoginMobile. The order matters: the WHERE clause must still use the old
     * number, and later filters must use the new one.
     */
    public synchronized void changeAccount(String mobileno) {
        String mobileNo = mobileno;
        String update = "UPDATE " + TABLE_NAME + " SET " + Column.MobileNo.getCName() + "=" + "'" + escape(mobileNo) + "'";
        if (mIsMultiUserAvailable) {
            update = update + " WHERE " + Column.MobileNo.getCName() + "=" + "'" + escape(mLoginMobile) + "'";
        }
        mSqLiteDb.execSQL(update);
        mLoginMobile = mobileno;
    }

    // Transactions are not used
    protected synchronized void beginTransaction() {
    }

    protected synchronized void endTransaction() {
    }

    /**
     * Constant names are the keys that update() accepts in ContentValues, and getCName() gives the
     * SQL column name used in statements and cursor lookups.
     */
    enum Column {
        MobileNo("mobileno"), // mobile number of the logged in user
        RMobileNo("rmobileno"), // contact mobile number
        CCode("ccode"), // country code
        RawMobileNo("rawmobileno"), // contact mobile number as taken from the device
        RName("rname"), // contact name
        RType("rtype"), // contact type
        Presence("presence"), // presence information
        StatusMsg("statusmsg"), // status information set by the user
        Picture("picture"), // picture path
        DownloadPath("downloadpath"), // downloaded picture path
        Email("email"),
        State("state"),
        Hidden("hidden"), // contact is hidden
        Blocked("blocked"), // contact is blocked by user
        Deleted("deleted"), // contact is marked for delete
        Lastseen("lastseen"), // last seen time
        IsServerContact("isservercontact"), // contact is known to the server
        IsMuted("ismuted"), // contact is muted
        IAB("iab"); // true if contact has blocked the user itself

        private final String name;

        Column(String colName) {
            name = colName;
        }

        /**
         * Private, but the enclosing class can still call it because the enum is nested inside it.
         */
        private String getCName() {
            return name;
        }

        /**
         * These eight columns hold Base64 encoded text: insert() and update() encode them, and
         * getRows() decodes them. All other columns are stored as plain text or integers.
         */
        public static boolean isUserString(Column column) {
            switch (column) {
                case RawMobileNo:
                case RName:
                case RType:
                case Presence:
                case StatusMsg:
                case Email:
                case Picture:
                case DownloadPath:
                    return true;
            }
            return false;
        }
    }
}
