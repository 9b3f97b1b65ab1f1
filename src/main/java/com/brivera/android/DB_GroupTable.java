/*
 * Keeps group records in an SQLCipher table, scoped to the logged-in account's mobile number held
 * in mLoginMobile. A single shared instance is built by init and fetched with getInstance. Until
 * create or changeAccount sets mLoginMobile, every query matches and writes rows under the empty
 * string. Writes build SQL with bound parameters and store group name, status message and picture
 * through DB_Util.base64Enc. Reads pass cursors through getRows, which decodes those fields back
 * into DB_Common.GroupValue objects, and changeAccount moves the current account's rows to a new
 * number.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/*package*/ final class DB_GroupTable {
    protected final static String TAG = DB_GroupTable.class.getSimpleName();
    /**
     * Passed to DB_Util.dropTableOnVersionUpdate in create together with the table name.
     */
    private static final int VERSION = 1;
    private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_GROUP;
    private final SQLiteDatabase mSqLiteDb;
    /**
     * Account key written into the mobileno column on insert and bound in the WHERE clause of
     * every query, update and delete.
     */
    private String mLoginMobile = "";

    private DB_GroupTable(SQLiteDatabase sqLiteDb) {
        mSqLiteDb = sqLiteDb;
    }

    private static DB_GroupTable mInstance;

    /**
     * Only the first call builds the instance, so later calls with another database are ignored;
     * getInstance returns null until this has run.
     */
    protected static synchronized void init(SQLiteDatabase sqLiteDb) {
        if (mInstance == null) mInstance = new DB_GroupTable(sqLiteDb);
    }

    protected static DB_GroupTable getInstance() {
        return mInstance;
    }

    protected synchronized void create(final String mobileNo) {
        DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
        mLoginMobile = mobileNo;
        String sql = DB_QueryTemplate.TBL_MOCA_GROUP_CREATE_QRY;
        mSqLiteDb.execSQL(sql);
    }

    /**
     * Returns false without writing if the current account already has a row with this gid. A null
     * or empty gid passes that check because getByGroupId returns null for it without querying.
     */
    protected synchronized boolean insert(DB_Common.GroupValue value) {
        DB_Common.GroupValue entry = getByGroupId(value.gid);
        if (entry != null) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(TABLE_NAME)
                .append("(")
                .append(Column.MobileNo.getCName()).append(", ")
                .append(Column.OMobileNo.getCName()).append(", ")
                .append(Column.GId.getCName()).append(", ")
                .append(Column.GName.getCName()).append(", ")
                .append(Column.StatusMsg.getCName()).append(", ")
                .append(Column.Picture.getCName()).append(", ")
                .append(Column.IsEnabled.getCName()).append(", ")
                .append(Column.IsDeleted.getCName()).append(", ")
                .append(Column.CreatedAt.getCName())
                .append(")")
                .append(" values(")
                .append("?, ")
                .append("?, ")
                .append("?, ")
                .append("?, ")
                .append("?, ")
                .append("?, ")
                .append(value.isEnabled ? 1 : 0).append(", ")
                .append(value.isDeleted ? 1 : 0).append(", ")
                .append("?")
                .append(")");

        // The seven bound values line up with the seven '?' in column order; isenabled and
        // isdeleted are written as literal 1 or 0 between picture and createdat, so they take no
        // argument here.
        mSqLiteDb.execSQL(sb.toString(), new Object[]{
                mLoginMobile,
                value.omobileNo,
                value.gid,
                DB_Util.base64Enc(value.name),
                DB_Util.base64Enc(value.statusMsg),
                DB_Util.base64Enc(value.pictureUrl),
                DB_Util.getDateTime(value.createdAt)
        });

        return true;
    }

    /**
     * Keys must be Column constant names such as "Picture", not SQL column names such as
     * "picture", because Column.valueOf throws IllegalArgumentException for anything else. An
     * empty ContentValues returns before any SQL is built. Example: {Picture="p"} becomes "UPDATE
     * table SET picture=? WHERE mobileno=? AND gid=?" with args [base64Enc("p"), mLoginMobile,
     * groupId].
     */
    protected synchronized void update(ContentValues values, String groupId) {
        Set<String> keys = values.keySet();
        if (keys.size() == 0) return;

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TABLE_NAME).append(" SET ");
        List<Object> args = new ArrayList<>();

        for (String key : keys) {
            Column column = Column.valueOf(key);

            String value = values.getAsString(key);
            switch (column) {
                case IsEnabled:
                case IsDeleted:
                    // Flags are written as literal 1 or 0 from MocaUtil.parseBoolean, with false
                    // as its fallback argument, so they add nothing to args.
                    sb.append(column.getCName()).append("=").append(MocaUtil.parseBoolean(value, false) ? 1 : 0);
                    sb.append(", ");
                    break;
                case CreatedAt:
                    sb.append(column.getCName()).append("=?");
                    // getAsLong returns null when the value is missing or cannot be converted to a
                    // long, and longValue() then throws NullPointerException.
                    args.add(DB_Util.getDateTime(values.getAsLong(key).longValue()));
                    sb.append(", ");
                    break;
                default:
                    // Reached for MobileNo, OMobileNo, GId, GName, StatusMsg and Picture. Only the
                    // last three are base64-encoded, so stored values match what getRows decodes.
                    if (Column.isUserString(column)) value = DB_Util.base64Enc(value);
                    sb.append(column.getCName()).append("=?");
                    args.add(value);
                    sb.append(", ");
                    break;
            }
        }

        // strip the trailing ", "
        if (sb.length() >= 2) {
            // At least one key was processed, so the string always ends in ", " here; removing two
            // characters leaves the last assignment directly before WHERE.
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=? AND ")
                .append(Column.GId.getCName()).append("=?");
        // Added after all SET arguments so they bind to the two WHERE placeholders, which come
        // last in the statement.
        args.add(mLoginMobile);
        args.add(groupId);

        mSqLiteDb.execSQL(sb.toString(), args.toArray());
    }

    protected synchronized void setEnabled(String groupId, boolean isEnabled) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TABLE_NAME).append(" SET ")
                .append(Column.IsEnabled.getCName()).append("=").append(isEnabled ? 1 : 0)
                .append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=? AND ")
                .append(Column.GId.getCName()).append("=?");

        mSqLiteDb.execSQL(sb.toString(), new Object[]{mLoginMobile, groupId});
    }

    /**
     * Soft delete: the row stays and only isdeleted becomes 1. getIds skips such rows, but getAll,
     * getByGroupId and getTotalCount still include them.
     */
    protected synchronized void setDelete(String groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TABLE_NAME).append(" SET ")
                .append(Column.IsDeleted.getCName()).append("=").append(1)
                .append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=? AND ")
                .append(Column.GId.getCName()).append("=?");

        mSqLiteDb.execSQL(sb.toString(), new Object[]{mLoginMobile, groupId});
    }

    /**
     * Removes the row outright, unlike setDelete.
     */
    protected synchronized void delete(String groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(TABLE_NAME)
                .append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=? AND ")
                .append(Column.GId.getCName()).append("=?");

        mSqLiteDb.execSQL(sb.toString(), new Object[]{mLoginMobile, groupId});
    }

    /**
     * Clears only the current account's rows; other mobile numbers are untouched.
     */
    protected synchronized void deleteAll() {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ").append(TABLE_NAME)
                .append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=?");
        mSqLiteDb.execSQL(sb.toString(), new Object[]{mLoginMobile});
    }

    protected synchronized int getTotalCount() {
        int totalCount;

        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=?";
        Cursor cursor = mSqLiteDb.rawQuery(sql, new String[]{mLoginMobile});

        // A COUNT query returns one row, so the fallbacks only cover a null cursor or a failed
        // move; soft-deleted rows are counted too.
        if (cursor == null || cursor.getCount() == 0) {
            totalCount = 0;
        } else if (cursor.moveToFirst()) {
            totalCount = cursor.getInt(0);
        } else {
            totalCount = 0;
        }

        DB_Database.closeCursor(cursor);

        return totalCount;
    }

    protected synchronized List<DB_Common.GroupValue> getAll() {
        String sql = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + Column.MobileNo.getCName() + "=?";

        Cursor cursor = mSqLiteDb.rawQuery(sql, new String[]{mLoginMobile});
        List<DB_Common.GroupValue> groupList = getRows(cursor);
        DB_Database.closeCursor(cursor);

        return groupList;
    }

    protected synchronized List<String> getIds() {
        String sql = "SELECT " + Column.GId.getCName() + " FROM " + TABLE_NAME
                + " WHERE " + Column.MobileNo.getCName() + "=?";

        // Only gid is selected, so getRows finds no index for the other columns and each returned
        // GroupValue has only gid filled.
        sql += " AND " + Column.IsDeleted.getCName() + "=0";
        Cursor cursor = mSqLiteDb.rawQuery(sql, new String[]{mLoginMobile});
        List<DB_Common.GroupValue> groupList = getRows(cursor);
        DB_Database.closeCursor(cursor);

        List<String> idList = new ArrayList<>();

        // getRows gives null when nothing matched, which becomes an empty list here.
        if (groupList == null || groupList.size() == 0) return idList;

        for (DB_Common.GroupValue entry : groupList) {
            idList.add(entry.gid);
        }

        return idList;
    }

    protected synchronized DB_Common.GroupValue getByGroupId(String groupId) {
        if (TextUtils.isEmpty(groupId)) return null;

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=? AND " +
                Column.GId.getCName() + " = ?";
        Cursor cursor = mSqLiteDb.rawQuery(sql, new String[]{mLoginMobile, groupId});
        List<DB_Common.GroupValue> groupList = getRows(cursor);
        DB_Database.closeCursor(cursor);

        DB_Common.GroupValue groupValue = null;
        if (groupList != null && groupList.size() != 0) {
            // Takes the first row; insert refuses a duplicate gid for the same account, so at most
            // one row is expected.
            groupValue = groupList.get(0);
        }

        return groupValue;
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor; the caller still owns and
     * closes the cursor. Each row is filled by looking up every Column by its SQL name, and
     * MobileNo falls to the default branch, so it is never copied into the value.
     */
    private synchronized List<DB_Common.GroupValue> getRows(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            return null;
        }

        List<DB_Common.GroupValue> groupList = new ArrayList<>();

        do {
            DB_Common.GroupValue value = new DB_Common.GroupValue();

            for (Column column : Column.values()) {
                int index = cursor.getColumnIndex(column.getCName());
                if (index == -1) continue;

                String value_str = cursor.getString(index);
                // Decoding happens before the switch, so the fields set below already hold plain
                // text for name, status message and picture.
                if (Column.isUserString(column)) value_str = DB_Util.base64Dec(value_str);

                switch (column) {
                    case GId:
                        value.gid = value_str;
                        break;
                    case GName:
                        value.name = value_str;
                        break;
                    case StatusMsg:
                        value.statusMsg = value_str;
                        break;
                    case Picture:
                        value.pictureUrl = value_str;
                        break;
                    case IsEnabled:
                        value.isEnabled = MocaUtil.parseBoolean(value_str, false);
                        break;
                    case IsDeleted:
                        value.isDeleted = MocaUtil.parseBoolean(value_str, false);
                        break;
                    case CreatedAt:
                        // A createdat value that cannot be parsed yields -1.
                        value.createdAt = DB_Util.getDateTime(value_str, -1L);
                        break;
                    case OMobileNo:
                        value.omobileNo = value_str;
                        break;
                    default:
                        break;
                }
            }

            groupList.add(value);
        }
        while (cursor.moveToNext());

        return groupList;
    }

    /**
     * Returns true only when the group exists for this account and MocaUtil.isUpdated reports a
     * change from the stored picture. Column.Picture.name() gives the "Picture" key that update's
     * valueOf expects, and update does the base64 encoding. The nested synchronized calls take the
     * same monitor again, which Java allows.
     */
    public synchronized boolean updateCustomPic(String groupId, String pictureUrl) {
        boolean isUpdated = false;

        DB_Common.GroupValue value = getByGroupId(groupId);
        // 현재 그룹 사진과 업데이트 할 사진 비교하기
        if (value != null && MocaUtil.isUpdated(value.pictureUrl, pictureUrl)) {
            ContentValues cv = new ContentValues();
            cv.put(DB_GroupTable.Column.Picture.name(), pictureUrl);

            update(cv, groupId);

            isUpdated = true;
        }

        return isUpdated;
    }

    public synchronized void changeAccount(String newId) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(TABLE_NAME).append(" SET ")
                .append(Column.MobileNo.getCName()).append("=?")
                .append(" WHERE ")
                .append(Column.MobileNo.getCName()).append("=?");

        // The old mLoginMobile is bound to WHERE before it is replaced, so every row of the
        // previous account moves to newId.
        mSqLiteDb.execSQL(sb.toString(), new Object[]{newId, mLoginMobile});

        // Switched after the UPDATE so later calls see the moved rows under the new key.
        mLoginMobile = newId;
    }

    /**
     * Constant names serve as ContentValues keys for update, while getCName gives the SQL column
     * name used in statements and cursor lookups.
     */
    protected enum Column {
        MobileNo("mobileno"), OMobileNo("omobileno"), GId("gid"), GName("gname"),
        StatusMsg("statusmsg"), Picture("picture"), IsEnabled("isenabled"), IsDeleted("isdeleted"), CreatedAt("createdat");

        private final String name;

        Column(String name) {
            this.name = name;
        }

        private String getCName() {
            return name;
        }

        /**
         * These three fields are stored base64-encoded; insert and update encode them and getRows
         * decodes them.
         */
        public static boolean isUserString(Column column) {
            switch (column) {
                case GName:
                case StatusMsg:
                case Picture:
                    return true;
                default:
                    return false;
            }
        }
    }
}
