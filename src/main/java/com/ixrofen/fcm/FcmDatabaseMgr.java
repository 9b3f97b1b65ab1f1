/*
 * Stores push-message infos in SQLite, one row per message id. getContentValuesFromInfo maps
 * fields to columns on the way in, and getInfoByCursor maps them back on the way out. write
 * inserts new rows, update rewrites a row by id, read and readAll query, and the delete methods
 * remove rows. Except deleteAll, the public data methods catch exceptions and signal failure with
 * false, null or an empty list, or silently for update.
 */
package com.ixrofen.fcm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrofen.MainActivity;
import com.ixrofen.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for push messages, keyed by message id. The database file shares its name with the
 * table, at schema version 2.
 */
public class FcmDatabaseMgr extends SQLiteOpenHelper {
    private static final String TAG = "FcmDatabaseMgr";
    private static final String FCM_TABLE_NAME = "ixrofen_fcmtable";

    private static final String ID = "id";
    private static final String FROM_ID = "fromId";
    private static final String FROM_DISPALY = "fromDispaly";
    private static final String TO_ID = "toId";
    private static final String GROUP_ID = "groupId";
    private static final String FROM_GROUP_DISPAY_NAME = "fromGroupDispayName";
    private static final String IS_GROUP = "isGroup";
    private static final String TYPE = "type";
    private static final String SUB_TYPE = "subType";
    private static final String PAYLOAD = "payload";
    private static final String MESSAGE = "message";
    private static final String SESSION_STATUS = "sessionStatus";
    private static final String USER_ACTION_STATUS = "userActionStatus";
    private static final String IS_SILENT = "isSilent";
    private static final String TIME = "time";
    private static final String REJECT_URL = "rejectUrl";

    /**
     * Booleans are stored as INTEGER 0 or 1, and time as text that is parsed back to a long on
     * read.
     */
    private final String CREATE_FCM_TABLE = "create table if not exists" + " " + FCM_TABLE_NAME
            + "("
            + ID + " VARCHAR PRIMARY KEY, "
            + FROM_ID + " VARCHAR, "
            + FROM_DISPALY + " VARCHAR, "
            + TO_ID + " VARCHAR, "
            + GROUP_ID + " VARCHAR, "
            + FROM_GROUP_DISPAY_NAME + " VARCHAR, "
            + IS_GROUP + " INTEGER DEFAULT 0, "
            + TYPE + " VARCHAR, "
            + SUB_TYPE + " VARCHAR, "
            + PAYLOAD + " TEXT, "
            + MESSAGE + " TEXT, "
            + SESSION_STATUS + " VARCHAR, "
            + USER_ACTION_STATUS + " VARCHAR, "
            + IS_SILENT + " INTEGER DEFAULT 0, "
            + TIME + " VARCHAR, "
            + REJECT_URL + " TEXT"
            + ")";

    private final Context mContext;

    public FcmDatabaseMgr(Context context) {
        // An older version found on disk goes through onUpgrade.
        super(context, FCM_TABLE_NAME, null, 2);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, before the table exists.
        MainActivity.setAppName(mContext, mContext.getResources().getString(R.string.app_name), false);
        db.execSQL(CREATE_FCM_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored message and leaves an empty table with the current
        // columns.
        db.execSQL("DROP TABLE IF EXISTS " + FCM_TABLE_NAME);
        db.execSQL(CREATE_FCM_TABLE);
    }

    public boolean write(MyFcmInfo info) {
        boolean retVal = false;
        try {
            ContentValues entry = getContentValuesFromInfo(info);
            // insert returns -1 instead of throwing on a constraint failure such as an id already
            // present, so a duplicate gives false; update is the way to change a stored row.
            long ret = getWritableDatabase().insert(FCM_TABLE_NAME, null, entry);
            if (ret != -1) {
                retVal = true;
            }
        } catch (Exception e) {
            return retVal;
        }
        return retVal;
    }

    private ContentValues getContentValuesFromInfo(MyFcmInfo info) {
        ContentValues entry = new ContentValues();
        entry.put(ID, info.getId());
        entry.put(FROM_ID, info.getFrom());
        entry.put(FROM_DISPALY, info.getFromDisplayName());
        entry.put(TO_ID, info.getTo());
        entry.put(GROUP_ID, info.getGroupId());
        entry.put(FROM_GROUP_DISPAY_NAME, info.getFromGroupDisplayName());
        entry.put(IS_GROUP, (info.isGroup() ? 1 : 0));
        entry.put(TYPE, info.getType());
        entry.put(PAYLOAD, info.getPayload());
        entry.put(MESSAGE, info.getMsg());
        entry.put(SESSION_STATUS, info.getSessionStatus());
        entry.put(USER_ACTION_STATUS, info.getUserActionStatus());
        entry.put(IS_SILENT, (info.isSilent() ? 1 : 0));
        entry.put(TIME, info.getTime());
        entry.put(REJECT_URL, info.getRejectUrl());
        return entry;
    }

    public void update(MyFcmInfo info) {
        try {
            ContentValues entry = getContentValuesFromInfo(info);
            // When no row has this id nothing is changed or inserted, and the caller is not told.
            getWritableDatabase().update(FCM_TABLE_NAME, entry, ID + "=?", new String[]{info.getId()});
        } catch (Exception ignore) {
        }
    }

    public MyFcmInfo read(MyFcmInfo fcmInfo) {
        MyFcmInfo info = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The id is bound as a parameter; since it is the primary key, at most one row
            // matches.
            Cursor cursor = db.rawQuery("select" + " * " + "from" + " " + FCM_TABLE_NAME + " " + "where" + " " + ID
                    + " =?", new String[]{fcmInfo.getId()});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info = getInfoByCursor(cursor);
                }
                cursor.close();
            }
            // Closing here is harmless to later calls, as getWritableDatabase reopens a closed
            // database.
            db.close();
        } catch (Exception ignore) {
        }
        return info;
    }

    public List<MyFcmInfo> readAll() {
        List<MyFcmInfo> fcmInfoList = new ArrayList<>();
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("select" + " * " + "from" + " " + FCM_TABLE_NAME, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MyFcmInfo info = getInfoByCursor(cursor);
                        // Rows whose time fails to parse come back null and are skipped, so the
                        // result can hold fewer entries than the table.
                        if (info != null) {
                            fcmInfoList.add(info);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();
        } catch (Exception ignore) {
        }
        return fcmInfoList;
    }

    private MyFcmInfo getInfoByCursor(Cursor cursor) {
        try {
            MyFcmInfo info = new MyFcmInfo();
            info.setId(cursor.getString(cursor.getColumnIndex(ID)));
            info.setFrom(cursor.getString(cursor.getColumnIndex(FROM_ID)));
            info.setFromDisplay(cursor.getString(cursor.getColumnIndex(FROM_DISPALY)));
            info.setTo(cursor.getString(cursor.getColumnIndex(TO_ID)));
            info.setGroupId(cursor.getString(cursor.getColumnIndex(GROUP_ID)));
            info.setFromGroupDisplay(cursor.getString(cursor.getColumnIndex(FROM_GROUP_DISPAY_NAME)));
            info.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
            info.setGroup(cursor.getInt(cursor.getColumnIndex(IS_GROUP)) == 1);
            info.setPayload(cursor.getString(cursor.getColumnIndex(PAYLOAD)));
            info.setMsg(cursor.getString(cursor.getColumnIndex(MESSAGE)));
            info.setSessionStatus(cursor.getString(cursor.getColumnIndex(SESSION_STATUS)));
            info.setSilent(cursor.getInt(cursor.getColumnIndex(IS_SILENT)) == 1);
            info.setUserActionStatus(cursor.getString(cursor.getColumnIndex(USER_ACTION_STATUS)));
            // Long.parseLong throws NumberFormatException for null or non-numeric text such as ""
            // or "12ab", which makes this method return null; other exceptions reach the caller's
            // catch.
            info.setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(TIME))));
            info.setRejectUrl(cursor.getString(cursor.getColumnIndex(REJECT_URL)));
            return info;
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    public void deleteAll() {
        // No catch here, so database errors reach the caller.
        getWritableDatabase().delete(FCM_TABLE_NAME, null, null);
    }

    public boolean delete(MyFcmInfo fcmInfo) {
        try {
            String fcmId = fcmInfo.getId();
            // A null info throws inside the try and yields false.
            return delete(fcmId);
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean delete(String fcmId) {
        boolean result = false;
        try {
            int count = getWritableDatabase().delete(FCM_TABLE_NAME, ID + "=?", new String[]{fcmId});
            // True only when at least one row had this id.
            if (count > 0) {
                result = true;
            }
        } catch (Exception ignore) {
        }
        return result;
    }
}
