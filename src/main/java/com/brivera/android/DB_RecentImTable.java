/*
 * Keeps a capped store of recent instant messages in a SQLCipher table, one row per message id,
 * and answers the lookups, counts and page queries built on it. A single instance is made by init
 * and fetched through getInstance; create must then run to build the table and record the
 * logged-in mobile number that later queries filter on. Each query adds the mobileno filter only
 * while mIsMultiUserAvailable is true, a flag that checkMultiUserAvailability recomputes from the
 * table. A session is either person to person, with an empty gid and keyed by rmobileno, or a
 * group keyed by gid. Inserts, template statements and batch deletes stamp mLastChangeAt, and
 * every read of full rows goes through getRows, which turns cursor rows into DB_Common.ImValue
 * objects and applies the optional text search.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Its state (login number, multi-user flag, change time, cancel flag, contact cache) lives in the
 * one instance held in mInstance.
 */
final class DB_RecentImTable {
    /**
     * Stays null until init runs; getInstance returns it as is, so a caller that runs before init
     * gets null.
     */
    private static DB_RecentImTable mInstance;
    protected static final String TAG = "DB_RecentImTable";
    /**
     * Taken from DB_QueryTemplate, the same class that supplies the CREATE statement run in
     * create.
     */
    private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_RECENT_IM;
    /**
     * Handed to DB_Util.dropTableOnVersionUpdate together with the table name each time create
     * runs.
     */
    private static final int VERSION = 1;
    private static final boolean ENABLE_LOG_ON_RECENT_DELETE = false;
    /**
     * Per-session cap: the public insert keeps the newest 15 rows of the message's session and
     * deletes the older ones.
     */
    protected static final int MAX_RECENT_COUNT = 15;
    /**
     * Static and filled by isUiPrefixMsg the first time it is found empty, so it is shared by all
     * instances and built from the app name seen at that first call.
     */
    private static final List<String> mUiPrefixMsg = new ArrayList<>();

    /**
     * Maps each constant to its SQL column name; getRows walks values() in this declaration order
     * to copy cursor columns into an ImValue.
     */
    protected enum Column {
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

        private String getCName() {
            return name;
        }

        private static boolean isUserString(Column in) {
            return in == Message;
        }
    }

    /**
     * Mobile number of the logged-in account, set by create and changeAccount; insert writes it
     * into mobileno, and it is bound as the filter value whenever mIsMultiUserAvailable is true.
     * Empty until create runs.
     */
    private String mLoginMobile = "";
    /**
     * Wall-clock millis of the last change made through insert, the template methods or
     * deleteByIds; -1 means no such change since the instance was made.
     */
    private long mLastChangeAt = -1;
    private final SQLiteDatabase mSqLiteDb;
    /**
     * Matches person-to-person rows: insert stores a missing gid as an empty string, so both NULL
     * and '' must count as no group.
     */
    private final String WHERE_QRY_P2P = "(gid IS NULL OR gid = '')";
    /**
     * Exact complement of WHERE_QRY_P2P, used to count group rows in getTotalCount.
     */
    private final String WHERE_QRY_GROUP = "(gid IS NOT NULL AND gid != '')";
    private DB_RecentImTable(SQLiteDatabase sqLiteDatabase) {
        mSqLiteDb = sqLiteDatabase;
    }

    /**
     * Synchronized on the class so concurrent first calls make only one instance; later calls keep
     * the first database even if a different one is passed.
     */
    protected static synchronized void init(SQLiteDatabase sqLiteDatabase) {
        if (mInstance == null) {
            mInstance = new DB_RecentImTable(sqLiteDatabase);
        }
    }

    protected static DB_RecentImTable getInstance() {
        return mInstance;
    }

    /**
     * Must run before the other methods: it hands the table to DB_Util's version check, records
     * the login number used for inserts and filters, then runs the CREATE statement.
     */
    protected synchronized void create(String mobileNo) {
        DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
        mLoginMobile = mobileNo;

        final String CREATION_QRY = DB_QueryTemplate.TBL_MOCA_RECENT_IM_CREATE_QRY;

        mSqLiteDb.execSQL(CREATION_QRY);
    }

    /**
     * Returns the stamp described at mLastChangeAt; delete, deleteAll and changeAccount do not
     * move it.
     */
    protected long getLastChangeAt() {
        return mLastChangeAt;
    }

    /**
     *
     * @param imValue
     * @return true - insert, false - fail
     */
    private synchronized boolean insert(DB_Common.ImValue imValue) {
        // Rows are never updated here: an id already present (within the current account when
        // multi-user) makes the method return false, as does any exception while building or
        // running the insert.
        try {
            if (!isFoundById(imValue.imId)) {
                // A null receiver number and gid become empty strings, so the stored row either
                // matches WHERE_QRY_P2P or carries a real group id.
                if (imValue.rMobileNo == null) {
                    imValue.rMobileNo = "";
                }
                if (imValue.gid == null) {
                    imValue.gid = "";
                }

                // The column list must line up with the values: 24 columns take 23 bound values,
                // with isdeleted fixed to the literal '0' in the sixteenth slot, so new rows never
                // start as deleted. Adding a column means adding it here, in the values and in
                // INSERT_ARGS at the same position.
                final String INSERT_QRY = "INSERT INTO " +
                        TABLE_NAME +
                        "(" +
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
                        ")" +
                        " values(" +
                        "?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", " + "'0'" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ", ?" +
                        ")";

                // values are bound as text, matching the quoted literals of the column list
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
                        String.valueOf(imValue.mark4Delete ? 1 : 0),
                        String.valueOf(imValue.reviewStatus.ordinal()),
                        String.valueOf(imValue.reviewBy),
                        String.valueOf(imValue.trackId),
                        String.valueOf(imValue.ttl),
                        String.valueOf(DB_Util.getDateTime(imValue.expireAt, "")),
                        String.valueOf(imValue.extra1),
                        String.valueOf(imValue.extra2)
                };

                // Values go in as bound arguments, so quotes inside message text do not change the
                // statement.
                mSqLiteDb.execSQL(INSERT_QRY, INSERT_ARGS);

                mLastChangeAt = System.currentTimeMillis();
                return true;
            } else {
                // skip not allow to update
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Converts server messages into ImValue rows and inserts each through the private insert; ids
     * already stored are passed over by that method.
     */
    public void syncRecentIms(final String imId, final List<MOCA_IM> data) {
        getPaginationData("syncrecentims1_" + System.currentTimeMillis(), 2, null);
        int deleteCount = 0;
        for (int i = 0; i < data.size(); i++) {
            MOCA_IM item = data.get(i);
            DB_Common.ImValue actualItem = new DB_Common.ImValue(item);
            actualItem.ttl = item.ttl;
            // For media session types and anything that is not a session type, the message is
            // first encoded with MocaUtil.base64Encode; insert then applies DB_Util.base64Enc on
            // top, and getRows decodes only once with DB_Util.base64Dec, so such rows read back in
            // MocaUtil's encoding.
            if (actualItem.isSessionTypeMedia() || !actualItem.isSessionType()) {
                actualItem.message = MocaUtil.base64Encode(actualItem.message);
            }
            // deleteCount here counts successful inserts; any count above zero restamps
            // mLastChangeAt.
            if (insert(actualItem)) {
                ++deleteCount;
            }
        }

        if (deleteCount != 0) {
            mLastChangeAt = System.currentTimeMillis();
        }
    }

    /**
     * Runs a prepared statement written for another table, then trims the message's session to the
     * newest MAX_RECENT_COUNT rows. Every occurrence of tableName in the template is replaced by
     * this table's name, so the template must contain that name literally. A null template skips
     * the statement but still trims, and all exceptions are swallowed.
     */
    public void insert(String imId, String tableName, String queryTemplate, DB_Common.ImValue imValue) {
        try {
            if (queryTemplate != null) {
                String INSERT_QRY = queryTemplate.replace(tableName, TABLE_NAME);

                mSqLiteDb.execSQL(INSERT_QRY);

                mLastChangeAt = System.currentTimeMillis();
            }

            List<String> findArgs = new ArrayList<>();

            StringBuilder QUERY = new StringBuilder();

            QUERY.append("SELECT ");

            QUERY.append(Column.ImId.getCName());
            QUERY.append(" ");
            QUERY.append("FROM ");
            QUERY.append(TABLE_NAME);

            QUERY.append(" WHERE ");

            // Scope to the current account only when several accounts share the table; otherwise
            // rows of any account count.
            if (mIsMultiUserAvailable) {
                QUERY.append(Column.MobileNo.getCName());
                QUERY.append("=? AND ");

                findArgs.add(mLoginMobile);
            }

            // An empty gid means a person-to-person session, found by rmobileno among rows with no
            // group; otherwise the session is the group id.
            if (TextUtils.isEmpty(imValue.gid)) {
                QUERY.append(WHERE_QRY_P2P);
                QUERY.append(" AND ");

                QUERY.append(Column.RMobileno.getCName());
                QUERY.append("=?");

                findArgs.add(imValue.rMobileNo);
            } else {
                QUERY.append(Column.GId.getCName());
                QUERY.append("=?");

                findArgs.add(imValue.gid);
            }

            QUERY.append(" ORDER BY ");
            QUERY.append(Column.Time.getCName());
            QUERY.append(" DESC");

            // Ids come back newest first, which the trim below depends on because it removes from
            // the front to keep the newest.
            Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), findArgs.toArray());
            if (cursor != null) {
                List<String> imIds = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        imIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // keep only the newest MAX_RECENT_COUNT entries of the session
                if (imIds.size() > MAX_RECENT_COUNT) {
                    // Example: 18 ids, newest first; removing the first 15 leaves the 3 oldest for
                    // deleteByIds. With 16 ids one remains and goes through delete, which, unlike
                    // deleteByIds, does not restamp mLastChangeAt.
                    int deleteCount = MAX_RECENT_COUNT;
                    for (int i = 0; i < deleteCount; i++) {
                        imIds.remove(0);
                    }
                    if (imIds.size() == 1) {
                        delete(imIds.get(0));
                    } else {
                        deleteByIds(imIds);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Applies the same table-name substitution as the public insert to any statement, such as a
     * delete, and runs it with no bound values; there is no try here, so exceptions reach the
     * caller.
     */
    public void execSQL(String imId, String tableName, String queryTemplate) {
        String DELETE_QRY = queryTemplate.replace(tableName, TABLE_NAME);

        mSqLiteDb.execSQL(DELETE_QRY);

        mLastChangeAt = System.currentTimeMillis();
    }

    /**
     * Counts messages received from a contact or group whose local status is still Received. For a
     * group, target is matched against gid; otherwise against rmobileno among rows with no group.
     */
    public int getUnreadCount(boolean isGroup, String target, int count) {
        StringBuilder QUERY = new StringBuilder("SELECT COUNT(1) FROM " + TABLE_NAME);

        QUERY.append(" WHERE ");

        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=? AND ");
            args.add(mLoginMobile);
        }

        QUERY.append(Column.IsReceived.getCName());
        QUERY.append("='1'");
        QUERY.append(" AND ");

        QUERY.append(Column.LocalStatus.getCName());
        QUERY.append("=?");
        QUERY.append(" AND ");
        // Statuses are stored as enum ordinals, so the comparison binds the ordinal of
        // MOCA_DIRECTION_STATUS.Received as text.
        args.add(MOCA_DIRECTION_STATUS.Received.ordinal() + "");

        if (isGroup) {
            QUERY.append(Column.GId.getCName());
            QUERY.append("=?");
        } else {
            QUERY.append(Column.RMobileno.getCName());
            QUERY.append("=?");
            QUERY.append(" AND ");
            QUERY.append(WHERE_QRY_P2P);
        }

        // target is added last because its placeholder is the last one in both branches; args must
        // follow the order of the ? marks in the query.
        args.add(target);

        if (count > 0) {
            QUERY.append(" LIMIT ");
            QUERY.append(count);
        }

        final Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        int unreadCount = 0;
        // Zero is returned when the cursor is null or has no row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unreadCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Deletes one row by id, scoped to the current account when multi-user; unlike deleteByIds it
     * leaves mLastChangeAt unchanged.
     */
    private synchronized void delete(String imId) {
        String QUERY = "DELETE FROM " + TABLE_NAME + " WHERE ";
        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY += Column.MobileNo.getCName() + "=?" + " AND ";
            args.add(String.valueOf(mLoginMobile));
        }

        QUERY += Column.ImId.getCName() + "=?";
        args.add(String.valueOf(imId));

        mSqLiteDb.execSQL(QUERY, args.toArray());
    }

    /**
     * Deletes every listed id in one statement with one placeholder per id; for example, three ids
     * give 'imid IN (?, ?, ?);'. The ids are not scoped by mobileno, and an empty list returns
     * without running anything or changing mLastChangeAt.
     */
    private synchronized void deleteByIds(List<String> imIds) {
        if (imIds.size() == 0) {
            return;
        }
        StringBuilder scopeIds = new StringBuilder();
        for (int i = 0; i < imIds.size(); i++) {
            if (scopeIds.length() != 0) {
                scopeIds.append(", ");
            }
            scopeIds.append("?");
        }

        String QUERY = "DELETE FROM " + TABLE_NAME + " WHERE " +
                Column.ImId.getCName() +
                " IN (%s);";
        // Only the placeholders are formatted into the text; the ids themselves are bound through
        // execSQL's arguments.
        QUERY = String.format(QUERY, scopeIds.toString());

        mSqLiteDb.execSQL(QUERY, imIds.toArray());

        mLastChangeAt = System.currentTimeMillis();
    }

    /**
     * Removes the current account's rows when multi-user, or every row otherwise; mLastChangeAt is
     * left unchanged.
     */
    protected synchronized void deleteAll() {
        String QUERY = "DELETE FROM " + TABLE_NAME;
        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY += " WHERE " + Column.MobileNo.getCName() + "=?";
            args.add(String.valueOf(mLoginMobile));
        }

        mSqLiteDb.execSQL(QUERY, args.toArray());
    }

    /**
     * Starts true, so queries stay scoped to the login until checkMultiUserAvailability has looked
     * at the table.
     */
    private boolean mIsMultiUserAvailable = true;
    /**
     * Decides whether later queries filter by mobileno, from the distinct account numbers stored.
     */
    protected synchronized void checkMultiUserAvailability() {
        String QUERY = "SELECT DISTINCT " +
                Column.MobileNo.getCName() +
                " FROM " +
                TABLE_NAME;
        Cursor cur = mSqLiteDb.rawQuery(QUERY, null);

        List<String> arrLogin = new ArrayList<>();

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    arrLogin.add(cur.getString(0));
                } while (cur.moveToNext());
            }
            cur.close();

            // True only when more than one distinct mobileno is stored, so an empty table or a
            // single account turns the filter off. A null cursor leaves the flag as it was.
            mIsMultiUserAvailable = arrLogin.size() > 1;
        }
    }

    /**
     * Counts rows for the account, optionally narrowed to 'p2p' or 'group' sessions; any other
     * chatType, including null, counts all rows.
     */
    protected synchronized int getTotalCount(String chatType) {
        StringBuilder QUERY = new StringBuilder();

        QUERY.append("SELECT COUNT(1) AS total FROM ");
        QUERY.append(TABLE_NAME);

        String[] args = null;

        if (mIsMultiUserAvailable) {
            QUERY.append(" WHERE ");
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?");
            args = new String[] { mLoginMobile };
        }

        // The joiner depends on whether the account filter already opened the WHERE clause: ' AND
        // ' after it, ' WHERE ' otherwise.
        if (chatType != null && (chatType.equals("p2p") || chatType.equals("group"))) {
            QUERY.append(mIsMultiUserAvailable ? " AND " : " WHERE ");

            if (chatType.equals("p2p")) {
                QUERY.append(WHERE_QRY_P2P);
            } else {
                QUERY.append(WHERE_QRY_GROUP);
            }
        }

        long t1 = System.currentTimeMillis();
        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Used by the private insert to refuse duplicate ids; an empty or null id reports not found.
     */
    protected synchronized boolean isFoundById(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return false;
        }

        String QUERY = "SELECT COUNT(1) FROM " + TABLE_NAME + " WHERE ";
        String[] args;

        if (mIsMultiUserAvailable) {
            QUERY += Column.MobileNo.getCName() + "=? AND " + Column.ImId.getCName() + "=? LIMIT 1";
            args = new String[] { mLoginMobile, imId };
        } else {
            QUERY += Column.ImId.getCName() + "=? LIMIT 1";
            args = new String[] { imId };
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY, args);
        boolean isInserted = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isInserted = cursor.getInt(0) != 0;
            }
            cursor.close();
        }

        return isInserted;
    }

    /**
     * Returns the full row for one id, or null for an empty id or when nothing matches; LIMIT 1
     * keeps a single row even if the id appears under several accounts while the filter is off.
     */
    protected synchronized DB_Common.ImValue getById(String imId) {
        if (TextUtils.isEmpty(imId)) {
            return null;
        }

        StringBuilder QUERY = new StringBuilder();
        QUERY.append("SELECT * FROM ");
        QUERY.append(TABLE_NAME);
        QUERY.append(" WHERE ");

        String[] args;
        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?").append(" AND ");
            QUERY.append(Column.ImId.getCName()).append("=? LIMIT 1");

            args = new String[] { mLoginMobile, imId };
        } else {
            QUERY.append(Column.ImId.getCName()).append("=? LIMIT 1");

            args = new String[] { imId };
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args);
        // getRows is called without a search, so no row is filtered out.
        List<DB_Common.ImValue> rows = getRows(cursor);
        DB_Database.closeCursor(cursor);

        return rows.size() != 0 ? rows.get(0) : null;
    }

    private synchronized List<DB_Common.ImValue> getRows(Cursor cursor) {
        return getRows(cursor, null);
    }

    /**
     * Builds one ImValue per cursor row, matching columns by name, so it serves both SELECT * and
     * single-column DISTINCT queries: columns absent from the cursor are skipped and their fields
     * keep ImValue's defaults. A null or empty cursor gives an empty list, and the cursor is left
     * open for the caller to close.
     */
    private synchronized List<DB_Common.ImValue> getRows(Cursor cursor, String searchInput) {
        List<DB_Common.ImValue> arrIm = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return arrIm;
        }
        // Lowercased once with the default locale, the same locale used on each message below, so
        // the contains check ignores case.
        if (!TextUtils.isEmpty(searchInput)) {
            searchInput = searchInput.toLowerCase(Locale.getDefault());
        }

        do {
            DB_Common.ImValue item = new DB_Common.ImValue();

            // mobileno, extra1 and extra2 reach the default branch and are not copied into the
            // item.
            for (Column title : Column.values()) {
                int colIndex = cursor.getColumnIndex(title.getCName());

                if (colIndex == -1) {
                    continue;
                }

                String value = cursor.getString(colIndex);

                switch (title) {
                    case ImId:
                        item.imId = value;
                        break;
                    case GId:
                        item.gid = value;
                        break;
                    case IsReceived:
                        item.isReceived = cursor.getInt(colIndex) != 0;
                        break;
                    case IsStarred:
                        item.isStarred = cursor.getInt(colIndex) != 0;
                        break;
                    case IsEdited:
                        item.isEdited = cursor.getInt(colIndex) != 0;
                        break;
                    case IsDeleted:
                        item.isDeleted = cursor.getInt(colIndex) != 0;
                        break;
                    case RMobileno:
                        item.rMobileNo = value;
                        break;
                    case IsCompressed:
                        item.isCompressed = cursor.getInt(colIndex) != 0;
                        break;
                    case Message:
                        // Reverses the DB_Util.base64Enc applied in insert.
                        item.message = DB_Util.base64Dec(value);
                        break;
                    case Type:
                        item.setType(cursor.getInt(colIndex));
                        break;
                    case Time:
                        // Time, read, edit and expiry columns are all read back through
                        // DB_Util.getDateTime with -1 as second argument, mirroring the
                        // getDateTime conversion used on insert.
                        item.time = DB_Util.getDateTime(value, -1);
                        break;
                    case ReadTime:
                        item.readTime = DB_Util.getDateTime(value, -1);
                        break;
                    case LastEditTime:
                        item.lastEditTime = DB_Util.getDateTime(value, -1);
                        break;
                    case LocalStatus:
                        item.setStatus(true, cursor.getInt(colIndex));
                        break;
                    case Status:
                        item.setStatus(false, cursor.getInt(colIndex));
                        break;
                    case Ttl:
                        item.ttl = value;
                        break;
                    case ExpireAt:
                        item.expireAt = DB_Util.getDateTime(value, -1);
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
                    default: break;
                }
            }

            // Search filter: media session messages are dropped outright, and compressed ones are
            // decompressed before their text is tested.
            if (!TextUtils.isEmpty(searchInput)) {
                if (item.isSessionTypeMedia()) {
                    // Inside a do-while, continue jumps to the moveToNext condition, so the row is
                    // skipped without ending the loop.
                    continue;
                }

                if (item.isCompressed) {
                    DB_Common.checkAndDecompress(TAG + "=>" + "getRows", true, item);
                }

                // A row is kept if it is still compressed after the decompress attempt, is a
                // UI-prefixed message, or contains the search text. Example: search 'Hi' becomes
                // 'hi' and matches the message 'Say HI there'.
                if (!item.isCompressed && !isUiPrefixMsg(item.message) &&
                        !item.message.toLowerCase(Locale.getDefault()).contains(searchInput)) {
                    continue;
                }
            }

            arrIm.add(item);
        } while (cursor.moveToNext());

        return arrIm;
    }

    /**
     * Treats a message as UI-prefixed when its exchange payload has one of seven chat subtypes, or
     * when its text starts with one of seven bracketed app-name tags; such messages pass the
     * search filter in getRows without a text match.
     */
    private boolean isUiPrefixMsg(String message) {
        MocaCommon.ExChangeMsg exChangeMsg = MocaUnrollXml.getExChangeMsg(message);
        if (exChangeMsg != null) {
            switch (exChangeMsg.chatSubType) {
                case Reply:
                case ContactShare:
                case CopyQuote:
                case Emoticon:
                case Forward:
                case LocationShare:
                case Sticker:
                    return true;
                default:
                    break;
            }
        }

        // Prefixes are built once from MocaImpl.mAppName lowercased; for example, an app name
        // 'Chat' gives '[chat_app_reply]'.
        if (mUiPrefixMsg.size() == 0) {
            String appName = MocaImpl.mAppName.toLowerCase(Locale.getDefault());
            mUiPrefixMsg.add("[" + appName + "_app_stickers]");
            mUiPrefixMsg.add("[" + appName + "_app_contact]");
            mUiPrefixMsg.add("[" + appName + "_app_location]");
            mUiPrefixMsg.add("[" + appName + "_app_copy_quote]");
            mUiPrefixMsg.add("[" + appName + "_app_forward]");
            mUiPrefixMsg.add("[" + appName + "_app_mystatus_reply]");
            mUiPrefixMsg.add("[" + appName + "_app_reply]");
        }

        for (String uiPrefixMsg : mUiPrefixMsg) {
            if (message.startsWith(uiPrefixMsg)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves rows to a new account number: with the multi-user filter on, only the current login's
     * rows are rewritten; with it off, every row is. The WHERE value is the old mLoginMobile, so
     * it is bound before the field is replaced at the end.
     */
    public synchronized void changeAccount(String newMobileNo) {
        String QUERY = "UPDATE " + TABLE_NAME + " SET " + Column.MobileNo.getCName() + "=?";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(newMobileNo));

        if (mIsMultiUserAvailable) {
            QUERY += " WHERE " + Column.MobileNo.getCName() + "=?";
            args.add(String.valueOf(mLoginMobile));
        }

        mSqLiteDb.execSQL(QUERY, args.toArray());

        mLoginMobile = newMobileNo;
    }

    /**
     * Returns one page of a single session, newest first; chatType must be 'contact' or 'group',
     * any other value returns null, and a null chatType throws.
     */
    protected synchronized List<DB_Common.ImValue> getPaginationData(String imId, int skip, int perPage, String chatType, String sessionId, String searchInput) {
        if (!chatType.equals("contact") && !chatType.equals("group")) {
            return null;
        }

        StringBuilder QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME + " WHERE ");

        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?").append(" AND ");

            args.add(mLoginMobile);
        }

        if ("contact".equals(chatType)) {
            QUERY.append(Column.RMobileno.getCName());
            QUERY.append("=?");
            QUERY.append(" AND ");
            QUERY.append(WHERE_QRY_P2P);
        } else {
            QUERY.append(Column.GId.getCName());
            QUERY.append("=?");
        }

        args.add(sessionId);

        // With a search, the query also restricts rows to the Text type ordinal before getRows
        // applies the text match.
        appendSearchIfReq(searchInput, QUERY, args);

        QUERY.append(" ORDER BY ").append(Column.Time.getCName()).append(" DESC");

        // OFFSET is only added after a LIMIT, as SQLite requires. Example: perPage 20 and skip 40
        // give 'LIMIT 20 OFFSET 40', rows 41 to 60; perPage 0 returns the whole session and
        // ignores skip.
        if (perPage > 0) {
            QUERY.append(" LIMIT ").append(perPage);

            if (skip > 0) {
                QUERY.append(" OFFSET ").append(skip);
            }
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        List<DB_Common.ImValue> imValues = getRows(cursor, searchInput);
        DB_Database.closeCursor(cursor);
        return imValues;
    }

    /**
     * Adds a Type filter bound to the Text ordinal only when searchInput is non-empty; the value
     * joins args in the same position as its new placeholder, so it must be called where that ?
     * belongs in the query.
     */
    private void appendSearchIfReq(String searchInput, StringBuilder query, List<String> args) {
        if (!TextUtils.isEmpty(searchInput)) {
            query.append(" AND ");
            query.append(Column.Type.getCName());
            query.append("=?");
            args.add(MOCA_IM_TYPE.Text.ordinal() + "");
        }
    }

    /**
     * Read only by getAllUsers; setCancelPaginationRequest sets it and nothing here resets it, so
     * it stays in force until set to false.
     */
    private boolean mCancelPageReq = false;
    public void setCancelPaginationRequest(String imId, boolean isCanceled) {
        mCancelPageReq = isCanceled;
    }

    private final List<String> mReceivedContacts = new ArrayList<>();
    /**
     * Returns the distinct rmobileno values for the account, cached in mReceivedContacts and
     * reloaded when refresh is true or the cache is empty. The cached list itself is returned, so
     * a later reload clears and refills the list callers already hold.
     */
    public List<String> getReceivedContacts(boolean refresh) {
        if (refresh || mReceivedContacts.size() == 0) {
            long t = System.currentTimeMillis();

            mReceivedContacts.clear();

            final String TABLE_NAME_P2P_QRY = "SELECT DISTINCT " + Column.RMobileno.getCName() + " FROM " + TABLE_NAME;

            StringBuilder QUERY = new StringBuilder(TABLE_NAME_P2P_QRY);
            List<String> args = new ArrayList<>();

            if (mIsMultiUserAvailable) {
                QUERY.append(" WHERE ");
                QUERY.append(Column.MobileNo.getCName());
                QUERY.append("=?");

                args.add(mLoginMobile);
            }

            Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first value recognised by MocaImpl.isSelf is dropped; once isSelfMarked
                // is set, every later value is added without the check.
                boolean isSelfMarked = false;
                do {
                    String mobileNo = cursor.getString(0);
                    if (isSelfMarked || !MocaImpl.isSelf(mobileNo)) {
                        mReceivedContacts.add(mobileNo);
                    } else {
                        isSelfMarked = true;
                    }
                } while (cursor.moveToNext());
            }
            DB_Database.closeCursor(cursor);
        }

        return mReceivedContacts;
    }

    /**
     * Builds the recent list across all sessions: for each distinct contact and then each distinct
     * group it fetches that session's newest messages, collects them, and sorts the result with
     * MocaSort.dbIms. With perPage above zero each session adds up to perPage messages, otherwise
     * only its newest one; for example, perPage 2 with 3 contacts and 1 group gives at most 8
     * items.
     */
    protected synchronized List<DB_Common.ImValue> getPaginationData(String imId, int perPage, String searchInput) {
        List<DB_Common.ImValue> recentMsg = new ArrayList<>();

        // Contact
        String TABLE_NAME_P2P_QRY = "SELECT DISTINCT " + Column.RMobileno.getCName() + " FROM " + TABLE_NAME;

        StringBuilder QUERY = new StringBuilder(TABLE_NAME_P2P_QRY);
        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(" WHERE ");
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?");

            args.add(mLoginMobile);
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        // getRows fills only rMobileNo here, since the cursor carries just that column.
        List<DB_Common.ImValue> rMobileNo = getRows(cursor);
        DB_Database.closeCursor(cursor);

        if (rMobileNo.size() != 0) {
            for (int i = 0; i < rMobileNo.size(); i++) {
                DB_Common.ImValue item = rMobileNo.get(i);

                // Empty values, as stored for rows without a receiver number, are skipped.
                if (TextUtils.isEmpty(item.rMobileNo)) {
                    continue;
                }

                QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME + " WHERE ");

                args.clear();

                if (mIsMultiUserAvailable) {
                    QUERY.append(Column.MobileNo.getCName());
                    QUERY.append("=?").append(" AND ");

                    args.add(mLoginMobile);
                }

                QUERY.append(Column.RMobileno.getCName());
                QUERY.append("=?");
                QUERY.append(" AND ");
                QUERY.append(WHERE_QRY_P2P);

                args.add(item.rMobileNo);

                appendSearchIfReq(searchInput, QUERY, args);

                QUERY.append(" ORDER BY ").append(Column.Time.getCName()).append(" DESC");

                if (perPage > 0) {
                    QUERY.append(" LIMIT ").append(perPage);
                }

                cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
                List<DB_Common.ImValue> sortArrIm = getRows(cursor, searchInput);
                DB_Database.closeCursor(cursor);

                // The LIMIT already caps rows at perPage, so the trimming branch only acts if
                // getRows returns more; with perPage at zero or below, remove(0) takes the newest
                // row because the query is ordered by time descending.
                if (sortArrIm.size() != 0) {
                    if (perPage > 0) {
                        if (sortArrIm.size() <= perPage) {
                            recentMsg.addAll(sortArrIm);
                        } else {
                            for (int j = 0; j < perPage; j++) {
                                recentMsg.add(sortArrIm.remove(0));
                            }
                        }
                    } else {
                        recentMsg.add(sortArrIm.remove(0));
                    }
                }
            }
        }

        // Group
        QUERY = new StringBuilder("SELECT DISTINCT " + Column.GId.getCName() + " FROM " + TABLE_NAME);

        // Same pass for groups; args is cleared because it still holds the last contact's values.
        args.clear();

        if (mIsMultiUserAvailable) {
            QUERY.append(" WHERE ");
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?");

            args.add(mLoginMobile);
        }

        cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        List<DB_Common.ImValue> gId = getRows(cursor);
        DB_Database.closeCursor(cursor);

        if (gId.size() != 0) {
            for (int i = 0; i < gId.size(); i++) {
                DB_Common.ImValue item = gId.get(i);

                // Null or empty gid values, which belong to person-to-person rows, are skipped.
                if (TextUtils.isEmpty(item.gid)) {
                    continue;
                }

                QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME + " WHERE ");

                args.clear();

                if (mIsMultiUserAvailable) {
                    QUERY.append(Column.MobileNo.getCName());
                    QUERY.append("=?").append(" AND ");

                    args.add(mLoginMobile);
                }

                QUERY.append(Column.GId.getCName());
                QUERY.append("=?");

                args.add(item.gid);

                appendSearchIfReq(searchInput, QUERY, args);

                QUERY.append(" ORDER BY ").append(Column.Time.getCName()).append(" DESC");

                if (perPage > 0) {
                    QUERY.append(" LIMIT ").append(perPage);
                }

                cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
                List<DB_Common.ImValue> sortArrIm = getRows(cursor, searchInput);
                DB_Database.closeCursor(cursor);

                if (sortArrIm.size() != 0) {
                    if (perPage > 0) {
                        if (sortArrIm.size() <= perPage) {
                            recentMsg.addAll(sortArrIm);
                        } else {
                            for (int j = 0; j < perPage; j++) {
                                recentMsg.add(sortArrIm.remove(0));
                            }
                        }
                    } else {
                        recentMsg.add(sortArrIm.remove(0));
                    }
                }
            }
        }

        // Sessions were appended in DISTINCT order, so this sort is what orders the combined list;
        // true is passed as its second argument.
        MocaSort.dbIms(recentMsg, true);

        return recentMsg;
    }

    /**
     * Lists distinct gid values when isGroup, else distinct rmobileno values, for the account.
     * While mCancelPageReq is set the query still runs but no rows are read, so an empty list
     * comes back.
     */
    public List<String> getAllUsers(boolean isGroup) {
        List<String> arrUser = new ArrayList<>();

        StringBuilder QUERY = new StringBuilder("SELECT DISTINCT " + (isGroup ? "gid" : "rmobileno") + " FROM " + TABLE_NAME);

        long t1 = System.currentTimeMillis();

        Cursor cursor;
        if (mIsMultiUserAvailable) {
            QUERY.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
            cursor = mSqLiteDb.rawQuery(QUERY.toString(), new String[] { mLoginMobile });
        } else {
            cursor = mSqLiteDb.rawQuery(QUERY.toString(), null);
        }

        if (cursor != null) {
            if (!mCancelPageReq && cursor.moveToFirst()) {
                do {
                    arrUser.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return arrUser;
    }

    /**
     * Returns starred messages, narrowed to one session when chatType contains 'contact' or
     * 'group' and spanning all sessions otherwise; SQL returns them newest first and
     * MocaSort.dbIms sorts them again.
     */
    protected synchronized List<DB_Common.ImValue> getPaginationStarMsgData(String imId, int perPage, String chatType, String sessionId, String searchInput) {
        List<DB_Common.ImValue> recentMsg = new ArrayList<>();

        StringBuilder QUERY = new StringBuilder("SELECT * FROM " + TABLE_NAME + " WHERE ");

        List<String> args = new ArrayList<>();

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?").append(" AND ");

            args.add(mLoginMobile);
        }

        QUERY.append(Column.IsStarred.getCName()).append("=1");

        // 'contact' is tested first, so a chatType containing both words is treated as a contact
        // session.
        if (chatType.contains("contact")) {
            QUERY.append(" AND ");
            QUERY.append(Column.RMobileno.getCName());
            QUERY.append("=?").append(" AND");
            QUERY.append(WHERE_QRY_P2P);

            args.add(sessionId);
        } else if (chatType.contains("group")) {
            QUERY.append(" AND ");
            QUERY.append(Column.GId.getCName());
            QUERY.append("=?");

            args.add(sessionId);
        }

        appendSearchIfReq(searchInput, QUERY, args);

        QUERY.append(" ORDER BY ").append(Column.Time.getCName()).append(" DESC");

        if (perPage > 0) {
            QUERY.append(" LIMIT ").append(perPage);
        }

        Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        List<DB_Common.ImValue> sortArrIm = getRows(cursor, searchInput);
        DB_Database.closeCursor(cursor);
        if (sortArrIm.size() != 0) {
            if (perPage > 0) {
                if (sortArrIm.size() <= perPage) {
                    recentMsg.addAll(sortArrIm);
                } else {
                    for (int j = 0; j < perPage; j++) {
                        recentMsg.add(sortArrIm.remove(0));
                    }
                }
            } else {
                // With perPage zero or below every starred row is returned, unlike the recent
                // list, which keeps only one per session.
                recentMsg.addAll(sortArrIm);
            }
        }

        MocaSort.dbIms(recentMsg, true);

        return recentMsg;
    }

    /**
     * Counts messages in one session, returning -1 when subject names neither 'group' nor
     * 'contact'. The subject also picks a header filter, tested in this order: 'starmsg' for
     * starred, 'mediamsg' for non-Text type, 'textmsg' for Text type. Example: 'contact_mediamsg'
     * binds the login (if multi-user), the Text ordinal, then sessionId.
     */
    protected synchronized int getMessageCount(String imId, String subject, String sessionId) {
        if (!(subject.contains("group") || subject.contains("contact"))) {
            return -1;
        }

        List<String> args = new ArrayList<>();

        StringBuilder QUERY = new StringBuilder();

        QUERY.append("SELECT COUNT(*) FROM");
        QUERY.append(" ");
        QUERY.append(TABLE_NAME);

        QUERY.append(" WHERE ");

        if (mIsMultiUserAvailable) {
            QUERY.append(Column.MobileNo.getCName());
            QUERY.append("=?").append(" AND ");

            args.add(mLoginMobile);
        }

        // --- Header msgs
        if (subject.contains("starmsg")) {
            QUERY.append(Column.IsStarred.getCName());
            QUERY.append("=1").append(" AND ");
        } else if (subject.contains("mediamsg")) {
            QUERY.append(Column.Type.getCName());
            QUERY.append("<>?").append(" AND ");

            args.add(MOCA_IM_TYPE.Text.ordinal() + "");
        } else if (subject.contains("textmsg")) {
            QUERY.append(Column.Type.getCName());
            QUERY.append("=?").append(" AND ");

            args.add(MOCA_IM_TYPE.Text.ordinal() + "");
        }

        // --- Filters
        if (subject.contains("contact")) {
            QUERY.append(Column.RMobileno.getCName());
            QUERY.append("=?").append(" AND ");
            QUERY.append(WHERE_QRY_P2P);
        } else if (subject.contains("group")) {
            QUERY.append(Column.GId.getCName());
            QUERY.append("=?");
        }

        // sessionId binds last because both session filters put their placeholder after the header
        // filter.
        args.add(sessionId);

        final Cursor cursor = mSqLiteDb.rawQuery(QUERY.toString(), args.toArray());
        int total = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                total = cursor.getInt(0);
            }
            cursor.close();
        }

        return total;
    }
}
