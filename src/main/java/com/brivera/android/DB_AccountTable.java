/*
 * Keeps account rows in one table of an SQLCipher database and reads them back. Each row is keyed
 * by the pair of mobileno and ccode. init must run once to make the single instance that
 * getInstance returns, and create then makes the table before any row is read or written. Writes
 * build SQL text by concatenation: key and other plain columns are passed through sqlEscape, and
 * the seven columns named by Column.isUserString are Base64-encoded on the way in and decoded in
 * getRows. Times are turned into date text with DB_Util.getDateTime on write and parsed back on
 * read.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_AccountTable {
    static final String TAG = DB_AccountTable.class.getSimpleName();
    private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_ACCOUNT;
    private static final int VERSION = 1;
    /**
     * Set only by init, so getInstance returns null until init has run.
     */
    private static DB_AccountTable mInstance = null;
    private final SQLiteDatabase mSqLiteDb;

    private DB_AccountTable(SQLiteDatabase sqLiteDb) {
        this.mSqLiteDb = sqLiteDb;
    }

    /**
     * Synchronized on the class, so two threads cannot both build an instance; a later call with
     * another database is ignored and the first instance stays.
     */
    static synchronized void init(SQLiteDatabase sqLiteDb) {
        if (mInstance == null)
            mInstance = new DB_AccountTable(sqLiteDb);
    }

    static DB_AccountTable getInstance() {
        return mInstance;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal.
    private static String sqlEscape(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * DB_Util.dropTableOnVersionUpdate is called with VERSION before the create query from
     * DB_QueryTemplate runs.
     */
    protected synchronized void create() {
        DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);

        String query = DB_QueryTemplate.TBL_MOCA_ACCOUNT_CREATE_QRY;
        mSqLiteDb.execSQL(query);
    }

    /**
     * Returns false without writing when get finds a row with the same ccode and mobileNo. Because
     * get returns null when either value is empty, such input skips this check and goes on to the
     * INSERT.
     */
    protected synchronized boolean insert(final DB_Common.AccountValue value) {
        DB_Common.AccountValue acctVal = get(value.ccode, value.mobileNo);
        if (acctVal != null)
            return false;

        // The column list and the value list below both hold 21 entries and must stay in the same
        // order. Presence is turned into text with + "" before encoding, and getRows parses it
        // back. State is stored as its ordinal, and Time always gets the current time.
        // AuthTimerStartAt, FirstLoginAt, LastLoginAt, Extra1 and Extra2 start as empty strings.
        StringBuilder sb = new StringBuilder();

        sb.append("INSERT INTO ").append(TABLE_NAME)
                .append("(").append(Column.MobileNo.getCName())
                .append(", ").append(Column.CCode.getCName())
                .append(", ").append(Column.UDID.getCName())
                .append(", ").append(Column.DisplayName.getCName())
                .append(", ").append(Column.Presence.getCName())
                .append(", ").append(Column.StatusMsg.getCName())
                .append(", ").append(Column.Picture.getCName())
                .append(", ").append(Column.Email.getCName())
                .append(", ").append(Column.DeviceName.getCName())
                .append(", ").append(Column.State.getCName())
                .append(", ").append(Column.LastSyncTime.getCName())
                .append(", ").append(Column.Time.getCName())
                .append(", ").append(Column.ReadReceipts.getCName())
                .append(", ").append(Column.HideContacts.getCName())
                .append(", ").append(Column.DeviceToken.getCName())
                .append(", ").append(Column.AuthTimerStartAt.getCName())
                .append(", ").append(Column.FirstLoginAt.getCName())
                .append(", ").append(Column.LastLoginAt.getCName())
                .append(", ").append(Column.Geo.getCName())
                .append(", ").append(Column.Extra1.getCName())
                .append(", ").append(Column.Extra2.getCName())
                .append(")")

                .append(" values(")
                .append("'").append(sqlEscape(value.mobileNo)).append("',")
                .append("'").append(sqlEscape(value.ccode)).append("',")
                .append("'").append(sqlEscape(value.udid)).append("',")
                .append("'").append(DB_Util.base64Enc(value.displayName)).append("',")
                .append("'").append(DB_Util.base64Enc(value.presence + "")).append("',")
                .append("'").append(DB_Util.base64Enc(value.statusMsg)).append("',")
                .append("'").append(DB_Util.base64Enc(value.pictureUrl)).append("',")
                .append("'").append(DB_Util.base64Enc(value.email)).append("',")
                .append("'").append(DB_Util.base64Enc(value.deviceName)).append("',")
                .append(value.state.ordinal()).append(",")
                .append("'").append(DB_Util.getDateTime(value.lastSyncTime, "-1")).append("',")
                .append("'").append(DB_Util.getDateTime(System.currentTimeMillis())).append("',")
                .append(value.isReadReceiptsOn ? 1 : 0).append(",")
                .append(value.hideContacts ? 1 : 0).append(",")
                .append("'").append(DB_Util.base64Enc(value.deviceToken)).append("',")
                .append("'").append("").append("',")
                .append("'").append("").append("',")
                .append("'").append("").append("',")
                .append("'").append(sqlEscape(value.geoLatLng == null ? "" : value.geoLatLng)).append("',")
                .append("'").append("").append("',")
                .append("'").append("").append("'")
                .append(")");

        // A failing statement throws from execSQL, so reaching the return means the row was
        // written.
        mSqLiteDb.execSQL(sb.toString());
        return true;
    }

    /**
     * The token is Base64-encoded here so that getDeviceToken can decode it; if no row matches the
     * key's mobile and ccode, nothing changes.
     */
    protected synchronized void updateDeviceToken(final MocaCommon.MOCA_USER_ACCOUNT key, String deviceToken) {
        deviceToken = DB_Util.base64Enc(deviceToken);
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TABLE_NAME)
                .append(" SET ").append(Column.DeviceToken.getCName()).append("=").append("'").append(deviceToken).append("'")
                .append(" WHERE ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(key.mobile)).append("'")
                .append(" AND ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(key.ccode)).append("'");

        mSqLiteDb.execSQL(sb.toString());
    }

    protected synchronized String getDeviceToken(final MocaCommon.MOCA_USER_ACCOUNT key) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT").append(" ").append(Column.DeviceToken.getCName()).append(" ")
                .append("FROM").append(" ").append(TABLE_NAME).append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(key.mobile)).append("'").append(" ")
                .append("AND").append(" ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(key.ccode)).append("'");

        // Only the device token column is selected, so the value is read from index 0 below.
        Cursor cursor = mSqLiteDb.rawQuery(sb.toString(), null);
        // With no matching row, the cursor is still closed before null is returned.
        if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            DB_Database.closeCursor(cursor);
            return null;
        }

        String deviceToken = cursor.getString(0);

        DB_Database.closeCursor(cursor);

        // Decoding reverses the encoding done in insert and updateDeviceToken.
        return DB_Util.base64Dec(deviceToken);
    }

    /**
     * Each key in valueSet must be the name of a Column constant, such as "ReadReceipts", not the
     * SQL name "readreceipts", because Column.valueOf maps the key. Any other key throws
     * IllegalArgumentException before any SQL runs. A null or empty set returns without touching
     * the table.
     */
    protected synchronized void update(final ContentValues valueSet, final String ccode, final String mobileno) {
        if (valueSet == null || valueSet.size() == 0)
            return;

        Set<String> cnames = valueSet.keySet();
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
        Iterator<String> iterator = cnames.iterator();
        while (iterator.hasNext()) {
            String cname = iterator.next();
            Column column = Column.valueOf(cname);
            switch (column) {
                case State:
                    // State is written as an unquoted integer, matching the ordinal that insert
                    // stores.
                    sb.append(column.getCName()).append("=").append(valueSet.getAsInteger(cname));
                    sb.append(", ");
                    break;

                case ReadReceipts:
                case HideContacts:
                    // Booleans are stored as 1 or 0, which getRows reads back as nonzero means
                    // true.
                    sb.append(column.getCName()).append("=").append(valueSet.getAsBoolean(cname) ? 1 : 0);
                    sb.append(", ");
                    break;

                case LastSyncTime:
                case Time:
                case FirstLoginAt:
                case LastLoginAt:
                    // The long is turned into date text with the one-argument getDateTime, the
                    // form insert uses for Time.
                    sb.append(column.getCName()).append("=").append("'").append(DB_Util.getDateTime(valueSet.getAsLong(cname).longValue())).append("'");
                    sb.append(", ");
                    break;

                case AuthTimerStartAt:
                    // AuthTimerStartAt uses the two-argument form with "", the same call
                    // setAuthTimer makes.
                    sb.append(column.getCName()).append("=").append("'").append(DB_Util.getDateTime(valueSet.getAsLong(cname).longValue(), "")).append("'");
                    sb.append(", ");
                    break;

                // Other columns are treated as strings: isUserString columns are Base64-encoded
                // first, and every value is then escaped and quoted.
                default:
                    String value = valueSet.getAsString(cname);
                    if (Column.isUserString(column))
                        value = DB_Util.base64Enc(value);

                    sb.append(column.getCName()).append("=").append("'").append(sqlEscape(value)).append("'");
                    sb.append(", ");
                    break;
            }
        }

        // Removes the trailing ", " left by the loop. For example, "UPDATE t SET state=2, "
        // becomes "UPDATE t SET state=2". The set is known to be non-empty, so at least one
        // separator is there to remove.
        if (sb.length() >= 2) {
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }

        // With an empty mobileno, no WHERE clause is added and the statement updates every row in
        // the table.
        if (!TextUtils.isEmpty(mobileno)) {
            sb.append(" WHERE ");
            sb.append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(mobileno)).append("'");
            sb.append(" AND ");
            sb.append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(ccode)).append("'");
        }

        mSqLiteDb.execSQL(sb.toString());
    }

    /**
     * Removes only the row whose mobileno and ccode both match; the values are escaped before they
     * are quoted.
     */
    protected synchronized void delete(String ccode, String mobileno) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE").append(" ")
                .append("FROM").append(" ").append(TABLE_NAME).append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(mobileno)).append("'").append(" ")
                .append("AND").append(" ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(ccode)).append("'");

        mSqLiteDb.execSQL(sb.toString());
    }

    /**
     * Ordering by Time is descending, so the newest row comes first; every other column sorts
     * ascending. Returns null rather than an empty list when the table has no rows.
     */
    protected synchronized List<DB_Common.AccountValue> get(Column orderByColumn) {
        String ascdsc = "ASC";
        if (orderByColumn == Column.Time)
            ascdsc = "DESC";

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT").append(" ").append("*").append(" ")
                .append("FROM").append(" ").append(TABLE_NAME).append(" ")
                .append("ORDER BY").append(" ").append(orderByColumn.getCName()).append(" ").append(ascdsc);

        Cursor cursor = mSqLiteDb.rawQuery(sb.toString(), null);
        List<DB_Common.AccountValue> rows = getRows(cursor);
        DB_Database.closeCursor(cursor);
        return rows;
    }

    /**
     * Returns null without querying if either key is empty.
     */
    protected synchronized DB_Common.AccountValue get(String ccode, String mobileno) {
        if (TextUtils.isEmpty(ccode) || TextUtils.isEmpty(mobileno))
            return null;

        // The order mobileno then ccode matches the two ? placeholders in the WHERE clause.
        String[] params = new String[]{mobileno, ccode};
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT").append(" ").append("*").append(" ")
                .append("FROM").append(" ").append(TABLE_NAME).append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=? AND ").append(Column.CCode.getCName()).append("=?");

        Cursor cursor = mSqLiteDb.rawQuery(sb.toString(), params);
        List<DB_Common.AccountValue> rows = getRows(cursor);
        DB_Database.closeCursor(cursor);

        if (rows == null || rows.size() == 0)
            return null;

        // Only the first matching row is returned.
        return rows.get(0);
    }

    /**
     * Builds one AccountValue per cursor row by visiting every Column. A column missing from the
     * result set has index -1 and is skipped. Returns null for a null or empty cursor.
     */
    private synchronized List<DB_Common.AccountValue> getRows(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0)
            return null;

        if (!cursor.moveToFirst())
            return null;

        List<DB_Common.AccountValue> rows = new ArrayList<DB_Common.AccountValue>();
        try {
            do {
                DB_Common.AccountValue row = new DB_Common.AccountValue();
                for (Column column : Column.values()) {
                    int index = cursor.getColumnIndex(column.getCName());
                    if (index == -1)
                        continue;

                    // The first switch reads text for every column except the three integer ones,
                    // decoding isUserString columns from Base64. The second switch then stores the
                    // value in the matching field, and the integer columns use cursor.getInt.
                    String value = null;
                    switch (column) {
                        case ReadReceipts:
                        case HideContacts:
                        case State:
                            break;

                        default:
                            value = cursor.getString(index);
                            if (Column.isUserString(column))
                                value = DB_Util.base64Dec(value);
                            break;
                    }

                    switch (column) {
                        case DisplayName:
                            row.displayName = value;
                            break;

                        case Presence:
                            // Text that MOCA_USER_PRESENCE.getPresence cannot map falls back to
                            // Offline.
                            row.presence = MOCA_USER_PRESENCE.getPresence(value, MOCA_USER_PRESENCE.Offline);
                            break;

                        case StatusMsg:
                            row.statusMsg = value;
                            break;

                        case Picture:
                            row.pictureUrl = value;
                            break;

                        case Email:
                            row.email = value;
                            break;

                        case DeviceName:
                            row.deviceName = value;
                            break;

                        case State:
                            int ordinal = cursor.getInt(index);
                            // The stored ordinal goes through row.setState, the reverse of the
                            // ordinal written by insert and update.
                            row.setState(ordinal);
                            break;

                        case LastSyncTime:
                            // Date text is parsed back into a long, with -1L passed as the second
                            // argument.
                            row.lastSyncTime = DB_Util.getDateTime(value, -1L);
                            break;

                        case Time:
                            row.time = DB_Util.getDateTime(value, -1L);
                            break;

                        case FirstLoginAt:
                            row.firstLoginAt = DB_Util.getDateTime(value, -1L);
                            break;

                        case LastLoginAt:
                            row.lastLoginAt = DB_Util.getDateTime(value, -1L);
                            break;

                        case AuthTimerStartAt:
                            row.authTimer = DB_Util.getDateTime(value, -1L);
                            break;

                        case ReadReceipts:
                            // Any nonzero value reads as true, so 1 from insert or update gives
                            // true.
                            row.isReadReceiptsOn = cursor.getInt(index) == 0 ? false : true;
                            break;

                        case HideContacts:
                            row.hideContacts = cursor.getInt(index) == 0 ? false : true;
                            break;

                        case DeviceToken:
                            row.deviceToken = value;
                            break;

                        case Geo:
                            row.geoLatLng = value;
                            break;

                        // Extra1 and Extra2 are read but not copied into the row.
                        case Extra1:
                            break;

                        case Extra2:
                            break;

                        case CCode:
                            row.ccode = value;
                            break;

                        case MobileNo:
                            row.mobileNo = value;
                            break;

                        case UDID:
                            row.udid = value;
                            break;

                        default:
                            break;
                    }
                }

                // If an exception is thrown while reading, the loop stops and the rows collected
                // so far are returned.
                rows.add(row);
            } while (cursor.moveToNext());
        } catch (Exception e) {
        }

        return rows;
    }

    /**
     * The row is found through MocaImpl.mUserAccount, so that account must be set before this is
     * called.
     */
    public void setAuthTimer(long authtimer) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE").append(" ").append(TABLE_NAME).append(" ")
                .append("SET ").append(Column.AuthTimerStartAt.getCName()).append("=").append("'").append(DB_Util.getDateTime(authtimer, "")).append("'").append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(MocaImpl.mUserAccount.mobile)).append("'").append(" ")
                .append("AND").append(" ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(MocaImpl.mUserAccount.ccode)).append("'");

        mSqLiteDb.execSQL(sb.toString());
    }

    /**
     * Like setAuthTimer, this uses MocaImpl.mUserAccount and writes the time with the two-argument
     * getDateTime and "".
     */
    public void setLastSyncContactsTime(long lastSyncTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE").append(" ").append(TABLE_NAME).append(" ")
                .append("SET ").append(Column.LastSyncTime.getCName()).append("=").append("'").append(DB_Util.getDateTime(lastSyncTime, "")).append("'").append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(MocaImpl.mUserAccount.mobile)).append("'").append(" ")
                .append("AND").append(" ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(MocaImpl.mUserAccount.ccode)).append("'");

        mSqLiteDb.execSQL(sb.toString());
    }

    /**
     * Rewrites only the key pair of the row matching the old values; every other column of that
     * row is kept.
     */
    protected synchronized void changeAccount(final String oldCCode, final String oldMobileno, final String newCCode, final String newMobileno) {
        StringBuilder sb = new StringBuilder();

        sb.append("UPDATE").append(" ").append(TABLE_NAME).append(" ")
                .append("SET ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(newMobileno)).append("'").append(", ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(newCCode)).append("'").append(" ")
                .append("WHERE").append(" ").append(Column.MobileNo.getCName()).append("=").append("'").append(sqlEscape(oldMobileno)).append("'").append(" ")
                .append("AND").append(" ").append(Column.CCode.getCName()).append("=").append("'").append(sqlEscape(oldCCode)).append("'");

        mSqLiteDb.execSQL(sb.toString());
    }

    /**
     * The constant names serve as ContentValues keys in update, and getCName gives the SQL column
     * name that goes into statements and cursor lookups.
     */
    enum Column {
        MobileNo("mobileno"),
        CCode("ccode"),
        UDID("udid"),
        DisplayName("displayname"),
        Presence("presence"),
        StatusMsg("statusmsg"),
        Picture("picture"),
        Email("email"),
        DeviceName("devicename"),
        State("state"),
        LastSyncTime("lastsynctime"),
        Time("time"),

        ReadReceipts("readreceipts"),
        HideContacts("hidecontacts"),

        DeviceToken("devicetoken"),
        AuthTimerStartAt("authtimerstartat"),
        FirstLoginAt("firstloginat"),
        LastLoginAt("lastloginat"),
        Geo("geo"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String name;

        private Column(String name) {
            this.name = name;
        }

        private String getCName() {
            return name;
        }

        /**
         * The seven columns listed here are the same seven that insert Base64-encodes, so a column
         * added here must also be encoded on insert, or getRows will try to decode plain text.
         */
        public static boolean isUserString(Column column) {
            try {
                switch (column) {
                    case DisplayName:
                    case Presence:
                    case StatusMsg:
                    case Email:
                    case DeviceName:
                    case DeviceToken:
                    case Picture:
                        return true;
                    default:
                        break;
                }
            } catch (Exception e) {
            }

            return false;
        }
    }
}
