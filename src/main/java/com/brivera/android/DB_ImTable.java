/*
 * Stores and queries the chat messages of the signed-in number in one SQLCipher table, using raw
 * SQL with ? placeholders. init() makes the single instance around the open database. create()
 * then sets the login number and creates the table, and changeAccount() later moves that number's
 * rows to a new one. Lookups and changes by id go through appendWhereImIds, getSession or
 * getColumns, which add a mobileno=? test while mIsMultiUserAvailable is true. Writes turn
 * booleans into "1"/"0", enums into ordinals, times into date text and message text into base64,
 * and getRows reverses each of these on read. Every non-private instance method is synchronized,
 * so the login number and the filter flag change under the same lock as the queries that read
 * them.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Singleton access to the IM table in the SQLCipher database: every direct and group message of
 * the logged-in number. Rows are keyed by imid; gid is empty for direct (P2P) messages.
 */
final class DB_ImTable {
    /**
     * Set once by init(); until then every getInstance() caller receives null.
     */
    private static DB_ImTable mInstance;
    protected static final String TAG = "DB_ImTable";
    /**
     * Resolves to the moca_im table whose columns DB_QueryTemplate lists in IM_COLUMNS. insert
     * names every column, so the column order there does not matter here.
     */
    private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_IM;
    /**
     * Passed to DB_Util.dropTableOnVersionUpdate in create(). What a change of this number does to
     * the stored table is decided in that helper.
     */
    private static final int VERSION = 1;

    /**
     * Constant names are the keys update() expects in ContentValues; getCName gives the SQL column.
     */
    protected enum Column {
        /**
         * getRows reads columns in this declaration order. SQL uses getCName, so renaming a
         * constant leaves the table as it is but changes the ContentValues keys that update()
         * accepts through Column.valueOf.
         */
        ImId("imid"),
        MobileNo("mobileno"),
        GId("gid"),
        IsReceived("isreceived"),
        RMobileno("rmobileno"),
        IsCompressed("iscompressed"),
        Message("message"),
        Type("type"),
        Time("time"),

        IsEdited("isedited"),
        LastEditTime("lastedittime"),
        LocalStatus("localstatus"),
        Status("status"),
        ReadTime("readtime"),
        IsStarred("isstarred"),
        IsDeleted("isdeleted"),
        Mark4Delete("mark4delete"),
        ReviewStatus("reviewstatus"),
        ReviewBy("reviewby"),
        TrackId("trackid"),
        Ttl("ttl"),
        ExpireAt("expireat"),
        Extra1("extra1"),
        Extra2("extra2");

        private final String name;

        Column(String colName) {
            name = colName;
        }

        /**
         * Private to the enum but still callable from the whole outer class, because Java lets an
         * enclosing class reach the private members of its nested types.
         */
        private String getCName() {
            return name;
        }

        /**
         * update() base64-encodes only the columns this returns true for, which is Message alone.
         * insert encodes Message itself and getRows decodes it, so a column added here needs the
         * same handling in both places.
         */
        private static boolean isUserString(Column in) {
            return in == Message;
        }
    }

    /**
     * Empty until create() or changeAccount() sets it; used as the mobileno filter value.
     */
    private String mLoginMobile = "";
    /**
     * Starts true, so every filtered query tests mobileno until checkMultiUserAvailability finds
     * one distinct number or none. An unneeded filter only costs a comparison; without it, rows of
     * two accounts would be read together.
     */
    private boolean mIsMultiUserAvailable = true;
    /**
     * The open database handed to init(). Nothing in this class closes it.
     */
    private final SQLiteDatabase mSqLiteDb;
    /**
     * P2P rows are those with no group id; insert() stores "" for a null gid.
     */
    private final String WHERE_QRY_P2P = "(gid IS NULL OR gid = '')";

    /**
     * Private, so the only instance is the one init() creates.
     */
    private DB_ImTable(SQLiteDatabase sqLiteDatabase) {
        mSqLiteDb = sqLiteDatabase;
    }

    /**
     * Only the first call creates the instance; getInstance() returns null until then.
     */
    protected static synchronized void init(SQLiteDatabase sqLiteDatabase) {
        // Later calls, even with a different database, are ignored and the first database stays in
        // use.
        if (mInstance == null) {
            mInstance = new DB_ImTable(sqLiteDatabase);
        }
    }

    /**
     * Not synchronized. Callers such as MocaImpl test the result for null because it stays null
     * until init() has run.
     */
    protected static DB_ImTable getInstance() {
        return mInstance;
    }

    /**
     * Must run before the other methods of a login, because it sets mLoginMobile, which every
     * filtered query and insert binds.
     */
    protected synchronized void create(String mobileNo) {
        // Runs before the CREATE statement, so whatever DB_Util does to the table for VERSION
        // happens before the table is made again.
        DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
        mLoginMobile = mobileNo;

        // The statement uses IF NOT EXISTS, so calling create() at every login keeps the stored
        // rows.
        mSqLiteDb.execSQL(DB_QueryTemplate.TBL_MOCA_IM_CREATE_QRY);
    }

    /**
     * The mobileno filter is applied only while the table holds more than one distinct mobileno.
     */
    protected synchronized void checkMultiUserAvailability() {
        // DISTINCT over all rows, whatever mLoginMobile is at the moment, so the result counts
        // every number that owns messages here.
        String QUERY = "SELECT DISTINCT " + Column.MobileNo.getCName() + " FROM " + TABLE_NAME;
        Cursor cur = mSqLiteDb.rawQuery(QUERY, null);

        List<String> arrLogin = new ArrayList<>();
        // A null cursor leaves the flag at its previous value.
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    arrLogin.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();

            // Rows of two numbers give a size of 2 and keep the filter on. Rows of one number, or
            // an empty table (size 0), turn it off, so queries skip the mobileno test.
            mIsMultiUserAvailable = arrLogin.size() > 1;
        }
    }

    /**
     * Moves the rows of the current login to the new number before switching mLoginMobile.
     */
    public synchronized void changeAccount(String newMobileNo) {
        // The UPDATE binds the old mLoginMobile, so the assignment below has to come after it. In
        // the other order the WHERE would match the new number and move nothing.
        String QUERY = "UPDATE " + TABLE_NAME + " SET " + Column.MobileNo.getCName() + "=?" +
                " WHERE " + Column.MobileNo.getCName() + "=?";
        // String.valueOf turns a null number into the text "null", not into SQL NULL.
        mSqLiteDb.execSQL(QUERY, new Object[] { String.valueOf(newMobileNo), String.valueOf(mLoginMobile) });
        mLoginMobile = newMobileNo;
    }

    /**
     * Tests mobileno even when mIsMultiUserAvailable is false, so only the current login's rows
     * are removed.
     */
    protected synchronized void deleteAll() {
        String QUERY = "DELETE FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=?";
        mSqLiteDb.execSQL(QUERY, new Object[] { String.valueOf(mLoginMobile) });
    }

    /**
     * Stores imValue unless a row with its imid exists. The two flags are the caller's
     * notification hints; storing does not depend on them.
     *
     * @return true - inserted, false - already stored or failed
     */
    protected synchronized boolean insert(boolean showNotification, DB_Common.ImValue imValue, boolean bToShowPush) {
        // The catch also covers a null type, localStatus, status or reviewStatus, because
        // ordinal() on any of them throws before execSQL runs and the method returns false with
        // nothing written.
        try {
            // getById returns null for a null or empty imId, so a message without an id is not
            // treated as a duplicate and goes on to be stored.
            if (getById(imValue.imId) != null) {
                return false;
            }
            // Null rMobileNo and gid become "" on the caller's own object. The stored row and the
            // caller's copy then agree, and a direct message matches WHERE_QRY_P2P through gid =
            // ''.
            if (imValue.rMobileNo == null) {
                imValue.rMobileNo = "";
            }
            if (imValue.gid == null) {
                imValue.gid = "";
            }

            // The statement names every column, so it does not depend on the table's column order.
            // The placeholder list and INSERT_ARGS must keep one entry per named column, in the
            // same order.
            final String INSERT_QRY = "INSERT INTO " + TABLE_NAME + "(" +
                    Column.ImId.getCName() +
                    ", " + Column.MobileNo.getCName() +
                    ", " + Column.GId.getCName() +
                    ", " + Column.IsReceived.getCName() +
                    ", " + Column.RMobileno.getCName() +
                    ", " + Column.IsCompressed.getCName() +
                    ", " + Column.Message.getCName() +
                    ", " + Column.Type.getCName() +
                    ", " + Column.Time.getCName() +
                    ", " + Column.IsEdited.getCName() +
                    ", " + Column.LastEditTime.getCName() +
                    ", " + Column.LocalStatus.getCName() +
                    ", " + Column.Status.getCName() +
                    ", " + Column.ReadTime.getCName() +
                    ", " + Column.IsStarred.getCName() +
                    ", " + Column.IsDeleted.getCName() +
                    ", " + Column.Mark4Delete.getCName() +
                    ", " + Column.ReviewStatus.getCName() +
                    ", " + Column.ReviewBy.getCName() +
                    ", " + Column.TrackId.getCName() +
                    ", " + Column.Ttl.getCName() +
                    ", " + Column.ExpireAt.getCName() +
                    ", " + Column.Extra1.getCName() +
                    ", " + Column.Extra2.getCName() +
                    ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // Same order as the column list above.
            final Object[] INSERT_ARGS = new Object[] {
                    String.valueOf(imValue.imId),
                    String.valueOf(mLoginMobile),
                    String.valueOf(imValue.gid),
                    String.valueOf(imValue.isReceived ? 1 : 0),
                    String.valueOf(imValue.rMobileNo),
                    String.valueOf(imValue.isCompressed ? 1 : 0),
                    String.valueOf(DB_Util.base64Enc(imValue.message)),
                    String.valueOf(imValue.type.ordinal()),
                    String.valueOf(DB_Util.getDateTime(imValue.time)),
                    String.valueOf(imValue.isEdited ? 1 : 0),
                    String.valueOf(imValue.lastEditTime > 0 ? DB_Util.getDateTime(imValue.lastEditTime) : ""),
                    String.valueOf(imValue.localStatus.ordinal()),
                    String.valueOf(imValue.status.ordinal()),
                    String.valueOf(imValue.readTime > 0 ? DB_Util.getDateTime(imValue.readTime) : ""),
                    String.valueOf(imValue.isStarred ? 1 : 0),
                    String.valueOf(imValue.isDeleted ? 1 : 0),
                    String.valueOf(imValue.mark4Delete ? 1 : 0),
                    String.valueOf(imValue.reviewStatus.ordinal()),
                    String.valueOf(imValue.reviewBy),
                    String.valueOf(imValue.trackId),
                    String.valueOf(imValue.ttl),
                    String.valueOf(DB_Util.getDateTime(imValue.expireAt, "")),
                    String.valueOf(imValue.extra1),
                    String.valueOf(imValue.extra2)
            };

            // Every value is bound as a String. SQLite's INTEGER column affinity stores "1", "0"
            // and the ordinal strings as integers. mobileno always gets mLoginMobile, and a
            // lastEditTime or readTime of 0 or less is stored as an empty string instead of a
            // date.
            mSqLiteDb.execSQL(INSERT_QRY, INSERT_ARGS);
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Keys must be Column constant names such as "Status"; Column.valueOf throws for any other key.
     * Times are longs in milliseconds, flags booleans, statuses ordinals.
     */
    protected synchronized void update(ContentValues values, String imId) {
        // Null or empty values return before any SQL is built, so an UPDATE with an empty SET list
        // is never sent.
        if (values == null || values.size() == 0) {
            return;
        }

        StringBuilder QUERY = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<>();

        for (String key : values.keySet()) {
            // Column.valueOf throws IllegalArgumentException for an unknown key. The statement
            // only runs after the loop, so nothing has been written when that happens.
            Column column = Column.valueOf(key);
            // The raw string is the fallback for columns the switch does not convert. For example,
            // values.put("Status", 3) is stored as "3".
            String value = values.getAsString(key);
            switch (column) {
                case Time:
                    value = DB_Util.getDateTime(values.getAsLong(key));
                    break;
                case ReadTime:
                case LastEditTime: {
                    // Unboxing the Long throws NullPointerException when the key holds null or
                    // text that getAsLong cannot read. As in insert, a time of 0 or less is
                    // written as "".
                    long time = values.getAsLong(key);
                    value = time > 0 ? DB_Util.getDateTime(time) : "";
                    break;
                }
                case ExpireAt:
                    // Converted with "" as the fallback argument to DB_Util.getDateTime, the same
                    // call insert uses for expireAt.
                    value = DB_Util.getDateTime(values.getAsLong(key), "");
                    break;
                case IsReceived:
                case IsCompressed:
                case IsEdited:
                case IsStarred:
                case IsDeleted:
                case Mark4Delete:
                    // getAsString gives "true" or "false" for a Boolean the caller put, which is
                    // how editText passes IsCompressed and IsEdited. MocaUtil.parseBoolean, with
                    // false as its default, then picks "1" or "0".
                    value = MocaUtil.parseBoolean(value, false) ? "1" : "0";
                    break;
                default:
                    // Only Message is base64-encoded here, matching what insert stores and getRows
                    // decodes.
                    if (Column.isUserString(column)) {
                        value = DB_Util.base64Enc(value);
                    }
                    break;
            }
            // args is empty only before the first SET item, so its size decides whether a comma is
            // needed. The WHERE arguments are added only after the loop.
            if (args.size() != 0) {
                QUERY.append(", ");
            }
            QUERY.append(column.getCName()).append("=?");
            args.add(String.valueOf(value));
        }

        // The WHERE clause is appended last, so its arguments follow the SET arguments in args in
        // the same order as the placeholders in the text.
        appendWhereImIds(QUERY, args, new String[] { imId });
        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * Marks the listed messages read. With localOnly only the local status changes; otherwise the
     * rows are marked as a read receipt marks them: local status and status Read, read time now.
     */
    protected synchronized void markAsRead(boolean localOnly, String[] imIds) {
        // Returning early also prevents an IN () clause with no placeholders.
        if (imIds == null || imIds.length == 0) {
            return;
        }

        StringBuilder QUERY = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<>();

        QUERY.append(Column.LocalStatus.getCName()).append("=?");
        // LocalStatus is set in both modes. localOnly only decides whether Status and ReadTime
        // change as well.
        args.add(String.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
        if (!localOnly) {
            QUERY.append(", ").append(Column.Status.getCName()).append("=?");
            args.add(String.valueOf(MOCA_DIRECTION_STATUS.Read.ordinal()));
            QUERY.append(", ").append(Column.ReadTime.getCName()).append("=?");
            // The read time is this device's clock at the moment of the call, stored as date text.
            args.add(DB_Util.getDateTime(System.currentTimeMillis()));
        }

        appendWhereImIds(QUERY, args, imIds);
        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    protected synchronized void setStar(String imId, boolean isStarred) {
        // setFlag stores "1" or "0" and relies on this synchronized method holding the lock.
        setFlag(Column.IsStarred, imId, isStarred);
    }

    /**
     * Both columns change in one statement. reviewStatus must not be null, because ordinal() is
     * called on it.
     */
    protected synchronized void setReviewStatus(String imId, MocaSettings.ReviewStatus reviewStatus, String reviewBy) {
        StringBuilder QUERY = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<>();

        QUERY.append(Column.ReviewStatus.getCName()).append("=?, ");
        args.add(String.valueOf(reviewStatus.ordinal()));
        QUERY.append(Column.ReviewBy.getCName()).append("=?");
        args.add(String.valueOf(reviewBy));

        appendWhereImIds(QUERY, args, new String[] { imId });
        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * The row stays. With mark4Delete the message is kept as deleted (recalled, shown as
     * "[Deleted]"); otherwise it is flagged isdeleted, gone from the conversation.
     */
    protected synchronized void setDeleted(String imId, boolean mark4Delete) {
        // Only the chosen flag is set to 1 and the other is left as it was, so two calls with
        // different arguments leave both flags set.
        setFlag(mark4Delete ? Column.Mark4Delete : Column.IsDeleted, imId, true);
    }

    /**
     * Flags the listed messages of group gid mark4delete; the rows stay.
     */
    protected synchronized void markForDeleteByIds(String gid, List<String> imIds) {
        if (imIds == null || imIds.size() == 0) {
            return;
        }

        StringBuilder QUERY = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<>();

        QUERY.append(Column.Mark4Delete.getCName()).append("=?");
        args.add("1");

        // appendWhereImIds opens the WHERE clause. The gid test is appended after it, so its
        // argument is added to args last to match the placeholder order. Listed ids that belong to
        // another group stay unflagged.
        appendWhereImIds(QUERY, args, imIds.toArray(new String[0]));
        QUERY.append(" AND ").append(Column.GId.getCName()).append("=?");
        args.add(String.valueOf(gid));

        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * Removes the row; im, the caller's copy of it (may be null), is not needed here.
     */
    protected synchronized void delete(String imId, DB_Common.ImValue im) {
        // Deletes the one id, and while the mobileno filter is on, only a row of the current
        // login.
        StringBuilder QUERY = new StringBuilder("DELETE FROM " + TABLE_NAME);
        List<Object> args = new ArrayList<>();

        appendWhereImIds(QUERY, args, new String[] { imId });
        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * Removes the listed messages. A non-empty mobileNo limits the delete to the P2P messages of
     * that contact, a non-empty gid to that group. sessions ("c"+mobile / "g"+gid of the removed
     * messages) is not needed by this table.
     */
    protected synchronized void deleteByIds(List<String> imIds, String mobileNo, String gid, List<String> sessions) {
        if (imIds == null || imIds.size() == 0) {
            return;
        }

        StringBuilder QUERY = new StringBuilder("DELETE FROM " + TABLE_NAME);
        List<Object> args = new ArrayList<>();

        // appendWhereImIds has already opened the WHERE clause, so each optional test below joins
        // with AND.
        appendWhereImIds(QUERY, args, imIds.toArray(new String[0]));
        // The contact test requires both rmobileno and an empty gid. A listed group message with
        // that number in rmobileno therefore stays.
        if (!TextUtils.isEmpty(mobileNo)) {
            QUERY.append(" AND ").append(Column.RMobileno.getCName()).append("=?");
            QUERY.append(" AND ").append(WHERE_QRY_P2P);
            args.add(mobileNo);
        }
        // Both filters may apply together. A row cannot have an empty gid and equal a non-empty
        // gid at once, so that combination deletes nothing.
        if (!TextUtils.isEmpty(gid)) {
            QUERY.append(" AND ").append(Column.GId.getCName()).append("=?");
            args.add(gid);
        }

        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    protected synchronized void deleteByGroupId(String gid) {
        // The WHERE is written by hand because no ids are matched. The mobileno test still follows
        // the same flag as appendWhereImIds.
        StringBuilder QUERY = new StringBuilder("DELETE FROM " + TABLE_NAME + " WHERE ");
        List<Object> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName()).append("=? AND ");
            args.add(mLoginMobile);
        }
        QUERY.append(Column.GId.getCName()).append("=?");
        args.add(String.valueOf(gid));

        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * Returns null for an empty imId or when no row matches.
     */
    protected synchronized DB_Common.ImValue getById(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }

        List<DB_Common.ImValue> rows = getByImIds(new String[] { imId });
        // If several rows share the imid, the first row the cursor yields is returned. The query
        // has no ORDER BY.
        return rows.size() != 0 ? rows.get(0) : null;
    }

    /**
     * Rows of the listed ids that are stored; never null.
     */
    protected synchronized List<DB_Common.ImValue> getByImIds(String[] imIds) {
        // A null or empty array returns a new list instead of building an IN () clause.
        if (imIds == null || imIds.length == 0) {
            return new ArrayList<>();
        }

        StringBuilder QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME);
        List<Object> args = new ArrayList<>();

        // Rows come back in the order SQLite yields them, which need not match the order of imIds.
        appendWhereImIds(QUERY, args, imIds);

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        List<DB_Common.ImValue> rows = getRows(cursor);
        // The cursor is closed only after getRows has copied every row into ImValue objects, so
        // the returned list stays usable.
        DB_Database.closeCursor(cursor);
        return rows;
    }

    /**
     * Direct messages with mobileNo, newest first; count <= 0 returns all. Never null.
     */
    protected synchronized List<DB_Common.ImValue> getP2pByMobileNo(String mobileNo, int count) {
        // The P2P test keeps group rows out. Group rows also carry a number in rmobileno: sendText
        // in MocaImpl stores the account's own number there.
        return getSession(Column.RMobileno.getCName() + "=? AND " + WHERE_QRY_P2P, mobileNo, count);
    }

    /**
     * Messages of group gid, newest first; count <= 0 returns all. Never null.
     */
    protected synchronized List<DB_Common.ImValue> getByGroupId(String gid, int count) {
        // Direct messages have an empty gid, so gid=? alone picks one group's rows.
        return getSession(Column.GId.getCName() + "=?", gid, count);
    }

    /**
     * True when any direct message with mobileNo is stored.
     */
    protected synchronized boolean isFoundByContact(String mobileNo) {
        // Asks for at most one row (LIMIT 1), so the check does not load a long chat.
        return getP2pByMobileNo(mobileNo, 1).size() != 0;
    }

    /**
     * Every message of the current login; never null.
     */
    protected synchronized List<DB_Common.ImValue> getAll() {
        return getColumns("*");
    }

    /**
     * Every message of the current login with only the fields a full sync compares filled: imid,
     * rmobileno, gid and type. Never null.
     */
    protected synchronized List<DB_Common.ImValue> getAllRequiredColumns() {
        // Rows read this way keep the defaults of a new ImValue in every other field, because
        // getRows skips columns the cursor lacks.
        return getColumns(Column.ImId.getCName() + ", " + Column.RMobileno.getCName() + ", " +
                Column.GId.getCName() + ", " + Column.Type.getCName());
    }

    /**
     * columns is joined into the SQL text, not bound, so the two callers pass only names built
     * from Column or "*".
     */
    private List<DB_Common.ImValue> getColumns(String columns) {
        StringBuilder QUERY = new StringBuilder("SELECT " + columns + " FROM " + TABLE_NAME);
        // args stays null when no filter is added, which rawQuery accepts as no bound arguments.
        String[] args = null;

        if (mIsMultiUserAvailable) {
            QUERY.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
            args = new String[] { mLoginMobile };
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args);
        List<DB_Common.ImValue> rows = getRows(cursor);
        DB_Database.closeCursor(cursor);
        return rows;
    }

    /**
     * where is SQL text with a single ? that target fills. When the mobileno test is used it comes
     * first, so its argument is added first.
     */
    private List<DB_Common.ImValue> getSession(String where, String target, int count) {
        StringBuilder QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME + " WHERE ");
        List<Object> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName()).append("=? AND ");
            args.add(mLoginMobile);
        }
        QUERY.append(where);
        args.add(String.valueOf(target));

        // Time is TEXT and sorts as text. A zero-padded "yyyy-MM-dd HH:mm:ss" string sorts in time
        // order, so DESC puts the newest first.
        QUERY.append(" ORDER BY ").append(Column.Time.getCName()).append(" DESC");
        if (count > 0) {
            // count is appended to the text, not bound. For example, 1 adds LIMIT 1, as
            // isFoundByContact uses, and 0 or -1 leaves LIMIT out so every row comes.
            QUERY.append(" LIMIT ").append(count);
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        List<DB_Common.ImValue> rows = getRows(cursor);
        DB_Database.closeCursor(cursor);
        return rows;
    }

    /**
     * Private and unsynchronized. It relies on its synchronized callers, setStar and setDeleted,
     * holding the lock.
     */
    private void setFlag(Column column, String imId, boolean on) {
        StringBuilder QUERY = new StringBuilder("UPDATE " + TABLE_NAME + " SET ");
        List<Object> args = new ArrayList<>();

        QUERY.append(column.getCName()).append("=?");
        args.add(on ? "1" : "0");

        appendWhereImIds(QUERY, args, new String[] { imId });
        mSqLiteDb.execSQL(QUERY.toString(), args.toArray());
    }

    /**
     * Appends " WHERE [mobileno=? AND] imid IN (?, ...)" with one placeholder per id.
     */
    private void appendWhereImIds(StringBuilder query, List<Object> args, String[] imIds) {
        // Always opens the WHERE clause, so callers must not have written one and can only add AND
        // tests after this.
        query.append(" WHERE ");
        if (mIsMultiUserAvailable) {
            // The mobileno argument goes in before the ids because its placeholder comes first.
            query.append(Column.MobileNo.getCName()).append("=? AND ");
            args.add(mLoginMobile);
        }

        query.append(Column.ImId.getCName()).append(" IN (");
        // Ids {a, b} under the filter give " WHERE mobileno=? AND imid IN (?, ?)" with args
        // [login, a, b]. An empty array would leave "IN ()"; each caller either returns early on
        // empty input or passes exactly one id.
        for (int i = 0; i < imIds.length; i++) {
            query.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(imIds[i]));
        }
        query.append(")");
    }

    /**
     * Fields are matched by column name; a column missing from the cursor leaves its default.
     */
    private List<DB_Common.ImValue> getRows(Cursor cursor) {
        // Returns a list in every case, empty for a null cursor or one without rows. The
        // never-null promises of the public getters rest on this.
        List<DB_Common.ImValue> arrIm = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return arrIm;
        }

        do {
            DB_Common.ImValue item = new DB_Common.ImValue();

            for (Column title : Column.values()) {
                // getColumnIndex returns -1 for a column the SELECT did not request, as happens
                // with the four columns of getAllRequiredColumns.
                int colIndex = cursor.getColumnIndex(title.getCName());
                if (colIndex == -1) {
                    continue;
                }

                // Read as text first. The flag, type and status cases read the int again from the
                // same index.
                String value = cursor.getString(colIndex);

                switch (title) {
                    case ImId:
                        item.imId = value;
                        break;
                    case GId:
                        item.gid = value;
                        break;
                    case IsReceived:
                        // Any nonzero integer counts as set. The "1"/"0" strings written by insert
                        // and update read back as 1 and 0.
                        item.isReceived = cursor.getInt(colIndex) != 0;
                        break;
                    case RMobileno:
                        item.rMobileNo = value;
                        break;
                    case IsCompressed:
                        item.isCompressed = cursor.getInt(colIndex) != 0;
                        break;
                    case Message:
                        // Decodes the base64 that insert and update wrote.
                        item.message = DB_Util.base64Dec(value);
                        break;
                    case Type:
                        // ImValue's setters turn ordinals back into enums, so reordering those
                        // enums would change the meaning of rows already stored.
                        item.setType(cursor.getInt(colIndex));
                        break;
                    case Time:
                        // Times are stored as text. -1 is the fallback value handed to
                        // DB_Util.getDateTime.
                        item.time = DB_Util.getDateTime(value, -1);
                        break;
                    case IsEdited:
                        item.isEdited = cursor.getInt(colIndex) != 0;
                        break;
                    case LastEditTime:
                        item.lastEditTime = DB_Util.getDateTime(value, -1);
                        break;
                    case LocalStatus:
                        // One setter fills both statuses: true selects the local status and false
                        // the server status, each from its own column.
                        item.setStatus(true, cursor.getInt(colIndex));
                        break;
                    case Status:
                        item.setStatus(false, cursor.getInt(colIndex));
                        break;
                    case ReadTime:
                        item.readTime = DB_Util.getDateTime(value, -1);
                        break;
                    case IsStarred:
                        item.isStarred = cursor.getInt(colIndex) != 0;
                        break;
                    case IsDeleted:
                        item.isDeleted = cursor.getInt(colIndex) != 0;
                        break;
                    case Mark4Delete:
                        item.mark4Delete = cursor.getInt(colIndex) != 0;
                        break;
                    case ReviewStatus:
                        item.setReviewStatus(cursor.getInt(colIndex));
                        break;
                    case ReviewBy:
                        item.reviewBy = value;
                        break;
                    case TrackId:
                        item.trackId = value;
                        break;
                    case Ttl:
                        item.ttl = value;
                        break;
                    case ExpireAt:
                        item.expireAt = DB_Util.getDateTime(value, -1);
                        break;
                    case Extra1:
                        item.extra1 = value;
                        break;
                    case Extra2:
                        item.extra2 = value;
                        break;
                    // MobileNo is the one column without a case, so an ImValue read here never
                    // carries its owner number.
                    default:
                        break;
                }
            }

            arrIm.add(item);
        } while (cursor.moveToNext());

        return arrIm;
    }
}
