/*
 * Keeps per-status records in an SQLCipher table: a status id, a second mobile number, a type
 * ordinal, a time and two extra strings, each row stamped with the login mobile held in
 * mLoginMobile. init builds the single instance, and create must follow it to set that mobile and
 * issue the create query. Before create runs, mLoginMobile is empty, so scoped queries match only
 * rows whose mobileno is empty. Writes store the type as its ordinal string and Base64-encode the
 * extras. Every read passes its cursor to getRows, which reverses that and groups rows into lists
 * keyed by sid; changeAccount moves stored rows to a new login mobile and switches the scope to
 * it.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_MyStatusMoreInfo {
	protected static final String TAG = "DB_MyStatusMoreInfo";

	/**
	 * Handed with the table name to DB_Util.dropTableOnVersionUpdate in create, which calls it
	 * before the create query runs.
	 */
	private static final int VERSION = 1;

	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_MYSTATUS_MORE_INFO;
	private final SQLiteDatabase mSqLiteDb;
	/**
	 * Null until init runs, so getInstance returns null before then.
	 */
	private static DB_MyStatusMoreInfo mInstance;
	/**
	 * Used as the filter or stamp by every query here except deleteByIds; set by create and
	 * changeAccount.
	 */
	private String mLoginMobile = "";

	private DB_MyStatusMoreInfo(SQLiteDatabase sqLiteDb) {
		mSqLiteDb = sqLiteDb;
	}

	protected static DB_MyStatusMoreInfo getInstance() {
		return mInstance;
	}

	/**
	 * Being synchronized on the class, concurrent first calls still build one instance; calls
	 * after the first ignore their database argument.
	 */
	protected synchronized static void init(SQLiteDatabase sqLiteDb) {
		if (mInstance == null) {
			mInstance = new DB_MyStatusMoreInfo(sqLiteDb);
		}
	}

	/**
	 * The version check runs before the create query, so any drop happens before the table is
	 * created.
	 */
	protected synchronized void create(String loginMobile) {
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);

		mLoginMobile = loginMobile;

		String query = DB_QueryTemplate.TBL_MOCA_MYSTATUS_MORE_INFO_CREATE_QRY;
		mSqLiteDb.execSQL(query);
	}

	/**
	 * Bind order must follow the column list: mobileno takes the login mobile and rmobileno takes
	 * value.mobileNo. A type whose ordinal is 2 is stored as "2", and the extras are
	 * Base64-encoded so getRows can decode them. Returns true whenever execSQL returns; its
	 * failures propagate to the caller.
	 */
	protected synchronized boolean insert(DB_Common.MyStatusMoreInfoValue value) {
		String at = TABLE_NAME;

		at += "(" + "mobileno" + ", " + "sid" + ", " + "rmobileno" + ", "
				+ "type" + ", " + "time" + ", " + "extra1" + ", " + "extra2"
				+ ")";

		String at1 = "";

		at1 = " values(?, ?, ?, ?, ?, ?, ? )";

		String insertQuery = "INSERT INTO " + at + at1;
		mSqLiteDb.execSQL(insertQuery, new Object[] {
				mLoginMobile,
				value.sid,
				value.mobileNo,
				String.valueOf(value.type.ordinal()),
				DB_Util.getDateTime(value.time),
				DB_Util.base64Enc(value.extra1),
				DB_Util.base64Enc(value.extra2) });
		return true;
	}

	/**
	 * Keys of values must be Column constant names such as "Time" or "Extra1", because
	 * Column.valueOf throws for anything else, including SQL names like "time". Time is read as a
	 * long and converted by DB_Util.getDateTime, extras are Base64-encoded, and other columns are
	 * bound as strings. Only the row with the login mobile and this sid changes.
	 */
	protected synchronized void update(ContentValues values, String sid) {
		Set<String> valuesSet = values.keySet();

		Iterator<String> iter = valuesSet.iterator();
		Column colName = null;
		String value = null;
		String key = null;
		// Returning here keeps an UPDATE with no assignments from being run.
		if (values.size() == 0) {
			return;
		}
		StringBuilder updateQuery = new StringBuilder();
		updateQuery.append("UPDATE ");
		updateQuery.append(TABLE_NAME);
		updateQuery.append(" SET ");

		List<Object> bindArgs = new ArrayList<Object>();
		while (iter.hasNext()) {
			key = iter.next();
			colName = Column.valueOf(key);
			value = values.getAsString(key);
			if (colName == Column.Time) {
				updateQuery.append(colName.getCName());
				updateQuery.append("=?");
				bindArgs.add(DB_Util.getDateTime(values
						.getAsLong(key)));
				updateQuery.append(", ");
			} else if (Column.isUserString(colName)) {
				value = DB_Util.base64Enc(value);
				updateQuery.append(colName.getCName());
				updateQuery.append("=?");
				bindArgs.add(value);
				updateQuery.append(", ");
			} else {
				updateQuery.append(colName.getCName());
				updateQuery.append("=?");
				bindArgs.add(value);
				updateQuery.append(", ");
			}
		}
		// Drops the trailing ", " left after the last assignment, so "SET time=?, extra1=?, "
		// becomes "SET time=?, extra1=?".
		if (updateQuery.length() >= 2) {
			updateQuery.deleteCharAt(updateQuery.length() - 1);
			updateQuery.deleteCharAt(updateQuery.length() - 1);
		}
		updateQuery.append(" WHERE ");
		updateQuery.append(Column.MobileNo.getCName());
		updateQuery.append("=?");
		// Bind values go in placeholder order: SET values first, then the login mobile, then sid.
		bindArgs.add(mLoginMobile);
		updateQuery.append(" AND ");
		updateQuery.append(Column.Sid.getCName());
		updateQuery.append("=?");
		bindArgs.add(sid);
		mSqLiteDb.execSQL(updateQuery.toString(), bindArgs.toArray());
	}

	/**
	 * Gives null rather than an empty map when the login has no rows.
	 */
	protected synchronized HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> getAll() {
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?";
		Cursor cursor = mSqLiteDb.rawQuery(query, new String[] { mLoginMobile });

		HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> rows = getRows(cursor);

		DB_Database.closeCursor(cursor);

		return rows;
	}

	protected synchronized HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> getAll(String sid) {
		// A null or empty sid returns null without querying.
		if (TextUtils.isEmpty(sid)) {
			return null;
		}
		
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?" +
				" AND "+Column.Sid.getCName()+" =?";
		Cursor cursor = mSqLiteDb.rawQuery(query, new String[] { mLoginMobile, sid });

		HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> rows = getRows(cursor);

		DB_Database.closeCursor(cursor);

		return rows;
	}
	
	protected synchronized HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> getAll(String sid, MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE type) {
		if (TextUtils.isEmpty(sid)) {
			return null;
		}
		
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?" +
				" AND "+Column.Sid.getCName()+" =?";
		// The type ordinal is written into the SQL as a quoted literal; View adds AND type='n',
		// with n its ordinal. LikeOrDislike matches either the Like or the Dislike ordinal. A null
		// type, or any other case, leaves the query as in getAll(sid).
		if(type != null){
			switch (type) {
			case View :
			case Like :
			case Dislike :
				query += " AND "+Column.Type.getCName()+"='"+type.ordinal()+"'";
				break;
				
			case LikeOrDislike :
				query += " AND ("+Column.Type.getCName()+"='"+MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal()+"'";
				query += " OR "+Column.Type.getCName()+"='"+MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal()+"')";
				break;
				
			default:
				break;
			}
		}
		
		Cursor cursor = mSqLiteDb.rawQuery(query, new String[] { mLoginMobile, sid });

		HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> rows = getRows(cursor);

		DB_Database.closeCursor(cursor);

		return rows;
	}
	

	/**
	 * Returns null for a null or empty cursor and leaves closing it to the caller. Each Column is
	 * looked up by SQL name and skipped if absent; MobileNo has no case, so the login mobile is
	 * not copied into the value. A type MocaUtil.parseInt cannot read becomes -1, and so does a
	 * time DB_Util.getDateTime cannot read.
	 */
	private synchronized HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> getRows(Cursor cursor) {
		if ((cursor == null) || (cursor.getCount() == 0)) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			return null;
		}

		HashMap<String, List<DB_Common.MyStatusMoreInfoValue>> hashRows = new HashMap<String, List<DB_Common.MyStatusMoreInfoValue>>();
		List<DB_Common.MyStatusMoreInfoValue> listRows = null;
		do {
			DB_Common.MyStatusMoreInfoValue m_value = new DB_Common.MyStatusMoreInfoValue();
			for (Column col : Column.values()) {
				int idx = cursor.getColumnIndex(col.getCName());
				if (idx == -1) {
					continue;
				}
				String value = cursor.getString(idx);
				if (Column.isUserString(col)) {
					value = DB_Util.base64Dec(value);
				}
				switch (col) {
				case Sid : 
					m_value.sid = value;
					break;
				case rMobileNo : 
					m_value.mobileNo = value;
					break;
				case Type : 
					int intType = MocaUtil.parseInt(value, -1);
					m_value.setType(intType);
					break;
				case Time : 
					long time = DB_Util.getDateTime(value, -1L);
					m_value.time = time;
					break;
					
				case Extra1 : 
					m_value.extra1 = value;
					break;
				case Extra2 : 
					m_value.extra2 = value;
					break;
				default:
					break;
				}
			}
			
			// rows are grouped by status id
			listRows = hashRows.remove(m_value.sid);
			if(listRows == null){
				listRows = new ArrayList<DB_Common.MyStatusMoreInfoValue>();
			}
			listRows.add(m_value); 
			
			hashRows.put(m_value.sid, listRows);
			
		} while (cursor.moveToNext());
		return hashRows;
	}

	public synchronized void changeAccount(String newMobileNo) {
		String query = "UPDATE " + TABLE_NAME + " SET "
				+ Column.MobileNo.getCName() + "=?"
				+ " WHERE " + Column.MobileNo.getCName() + "=?";
		// The WHERE binds the old mLoginMobile, so the field is replaced only after the rows move.
		mSqLiteDb.execSQL(query, new Object[] { newMobileNo, mLoginMobile });
		mLoginMobile = newMobileNo;
	}
	
	protected synchronized void delete(String sid){
		String query = "DELETE FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?" + " AND "
				+ Column.Sid.getCName() + "=?";
		mSqLiteDb.execSQL(query, new Object[] { mLoginMobile, sid });
	}
	
	/**
	 * Empties the caller's list while building one placeholder per sid; three sids give "IN (?, ?,
	 * ?)". This is not limited to the login mobile.
	 */
	public synchronized void deleteByIds(
			final List<String> listSids) {
		if (listSids.size() == 0) {
			return;
		}

		List<Object> bindArgs = new ArrayList<Object>();
		bindArgs.add(listSids.remove(0));
		StringBuilder sb = new StringBuilder("?");
		while (listSids.size() != 0) {
			sb.append(", ?");
			bindArgs.add(listSids.remove(0));
		}

		// Only the placeholders enter the SQL text through %s; the sid values travel as bind
		// arguments.
		String query = String.format("DELETE FROM "+TABLE_NAME+" WHERE "+Column.Sid.getCName()+" IN (%s);", sb.toString());

		mSqLiteDb.execSQL(query, bindArgs.toArray());
	}
	
	/**
	 * Returns true when the login has no rows, or when the count query gave -1 for a null cursor.
	 * Otherwise it returns true only if fewer rows remain after the delete.
	 */
	protected synchronized boolean deleteAll() {
		String query = "DELETE FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?";
		int count = getCount();
		if(count <= 0){
			return true;
		}
		mSqLiteDb.execSQL(query, new Object[] { mLoginMobile });
		return (count > getCount());
	}
	
	/**
	 * Counts by fetching every matching row and reading the cursor size; -1 means the cursor was
	 * null.
	 */
	private synchronized int getCount() {
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + " = ?";

		Cursor cursor = mSqLiteDb.rawQuery(query, new String[] { mLoginMobile });
		int nRows = -1;
		if (cursor != null) {
			nRows = cursor.getCount();
		}
		DB_Database.closeCursor(cursor);

		return nRows;
	}
	
	/**
	 * Constant names are the keys update accepts; getCName gives the SQL column name used in
	 * queries and cursor lookups.
	 */
	protected enum Column {
		MobileNo	("mobileno"),
		Sid			("sid"),
		rMobileNo	("rmobileno"),
		Type		("type"),
		Time		("time"),
		Extra1		("extra1"),
		Extra2		("extra2");
		
		private final String name;

		private Column(String name) {
			this.name = name;
		}

		private String getCName() {
			return name;
		}
		
		/**
		 * Only Extra1 and Extra2 are Base64-encoded on write and decoded in getRows.
		 */
		public static boolean isUserString(Column col) {
			switch (col) {
			case Extra1 : case Extra2 :
				return true;
			default: return false;
			}
		}
	}
}
