/*
 * Stores media file records in an SQLCipher table, tagging each row with the current login's
 * mobile number so that every insert, query, update and delete is limited to that login. init
 * makes the single instance and getInstance returns it. create sets the login number the other
 * methods use and runs the table creation query. Columns listed by Column.isUserString are
 * Base64-encoded on write and decoded in getRows on read, enums are stored as ordinals, and times
 * go through DB_Util.getDateTime. changeAccount moves every row of the current login to a new
 * number.
 */
package com.brivera.android;

import android.content.ContentValues;

import com.brivera.android.DB_Common.MediaValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_MediaTable {

	protected static final String TAG = "DB_MediaTable";
	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_MEDIA;
	private static final int VERSION = 1;

	/**
	 * Process-wide singleton that stays null until init runs, so getInstance returns null before
	 * then.
	 */
	private static DB_MediaTable mInstance = null;
	/**
	 * Login mobile number that scopes every row; it is set by create and changeAccount, and is
	 * empty before either runs.
	 */
	private String mLoginMobile = "";
	private final SQLiteDatabase mSqLiteDb;

	private DB_MediaTable(SQLiteDatabase obj) {
		mSqLiteDb = obj;
	}

	/**
	 * Only the first call creates the instance; later calls keep it even when they pass another
	 * database.
	 */
	protected static synchronized void init(SQLiteDatabase obj) {
		if (mInstance == null) {
			mInstance = new DB_MediaTable(obj);
		}
	}
	protected static DB_MediaTable getInstance() {
		return mInstance;
	}

	/**
	 * Calls DB_Util.dropTableOnVersionUpdate with VERSION before running the create query, and
	 * records the login number for all later calls.
	 */
	protected synchronized void create(String loginMobile) {
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
		mLoginMobile = loginMobile;
		String qry = DB_QueryTemplate.TBL_MOCA_MEDIA_CREATE_QRY;
		mSqLiteDb.execSQL(qry);
	}

	/**
	 * Binds seventeen values in the same order as the column list, with isdeleted always written
	 * as 0; it always returns true because execSQL reports a failure by throwing, not through a
	 * return value.
	 */
	protected synchronized boolean insert(MediaValue value) {
		StringBuilder q = new StringBuilder();
		q.append("INSERT INTO ").append(TABLE_NAME);
		q.append("(mobileno, fileid, rmobileno, gid, displayname, isupload, filepath, filename, filesize, filetype, url, slidecount, status, time, isdeleted, ttl, expireat)");

		q.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// fileType and fileStatus are stored as enum ordinals, so reordering those enums changes
		// what getRows rebuilds from existing rows.
		mSqLiteDb.execSQL(q.toString(), new Object[] {
				String.valueOf(mLoginMobile),
				String.valueOf(value.fileId),
				String.valueOf(value.rMobileNo),
				String.valueOf(value.gid),
				String.valueOf(DB_Util.base64Enc(value.displayName)),
				String.valueOf(value.isUpload ? 1 : 0),
				String.valueOf(DB_Util.base64Enc(value.filePath)),
				String.valueOf(DB_Util.base64Enc(value.fileName)),
				String.valueOf(value.fileSize),
				String.valueOf(value.fileType.ordinal()),
				String.valueOf(DB_Util.base64Enc(value.url)),
				String.valueOf(value.slideCount),
				String.valueOf(value.fileStatus.ordinal()),
				String.valueOf(DB_Util.getDateTime(value.when)),
				"0",
				String.valueOf(value.ttl),
				String.valueOf(DB_Util.getDateTime(value.expireAt, ""))
		});
		return true;
	}

	/**
	 * Builds an UPDATE from the keys of contentValues, which must be Column constant names such as
	 * FileId, not SQL column names; Column.valueOf throws IllegalArgumentException for any other
	 * key.
	 */
	protected synchronized void update(ContentValues contentValues, String fileId) {
		if (contentValues == null || contentValues.size() == 0) {
			return;
		}
		Set<String> set = contentValues.keySet();
		if (set.size() == 0) {
			return;
		}

		StringBuilder q = new StringBuilder();
		q.append("UPDATE ");
		q.append(TABLE_NAME);
		q.append(" SET ");

		List<Object> args = new ArrayList<Object>();
		Iterator<String> iterator = set.iterator();
		String columnName = null;
		while (iterator.hasNext()) {
			columnName = iterator.next();
			Column column = Column.valueOf(columnName);
			String value = contentValues.getAsString(columnName);
			switch (column) {
				// These columns are read from contentValues as longs and converted by
				// DB_Util.getDateTime before binding.
				case Time:
				case ExpireAt:
					q.append(column.getCName()).append("=?");
					args.add(String.valueOf(DB_Util.getDateTime(contentValues.getAsLong(columnName))));
					q.append(", ");
					break;
				// Flags are written inline as '1' or '0', based on parseBoolean called with true
				// as its second argument.
				case IsUpload:
				case IsDeleted:
					q.append(column.getCName()).append("='").append(MocaUtil.parseBoolean(value, true) ? 1 : 0).append("'");
					q.append(", ");
					break;
				default:
					// All other columns are bound as parameters, and the user-string columns are
					// Base64-encoded to match insert.
					if (Column.isUserString(column)) {
						value = DB_Util.base64Enc(value);
					}
					q.append(column.getCName()).append("=?");
					args.add(String.valueOf(value));
					q.append(", ");
					break;
			}
		}
		// Each SET clause ends with ", ", so the last two characters are dropped; for example,
		// "SET ttl=?, " becomes "SET ttl=?".
		if (q.length() >= 2) {
			// remove the extra ", "
			q.deleteCharAt(q.length() - 1);
			q.deleteCharAt(q.length() - 1);
		}
		// The WHERE arguments are added after all SET arguments so that the bind order matches the
		// placeholder order.
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		args.add(String.valueOf(mLoginMobile));
		q.append(" AND ").append(Column.FileId.getCName()).append("=?");
		args.add(String.valueOf(fileId));
		mSqLiteDb.execSQL(q.toString(), args.toArray());
	}

	/**
	 * Sets isdeleted to 1 and keeps the row, whereas delete removes the row.
	 */
	protected synchronized void setDeleted(String fileId) {
		StringBuilder q = new StringBuilder();
		q.append("UPDATE ");
		q.append(TABLE_NAME);
		q.append(" SET ");

		q.append(Column.IsDeleted.getCName()).append("=").append("1");

		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.FileId.getCName()).append("=?");
		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(mLoginMobile), String.valueOf(fileId) });
	}

	protected synchronized void delete(String fileId) {
		StringBuilder q = new StringBuilder();
		q.append("DELETE FROM ");
		q.append(TABLE_NAME);

		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.FileId.getCName()).append("=?");
		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(mLoginMobile), String.valueOf(fileId) });
	}

	/**
	 * Removes only the rows of the current login.
	 */
	protected synchronized void deleteAll() {
		StringBuilder q = new StringBuilder();
		q.append("DELETE FROM ");
		q.append(TABLE_NAME);

		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(mLoginMobile) });
	}

	/**
	 * Returns the first matching row, or null when no row matches.
	 */
	protected synchronized MediaValue getByFileId(String fileId) {
		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.FileId.getCName()).append(" = ?");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile), String.valueOf(fileId) });

		List<MediaValue> list = getRows(cursor);
		DB_Database.closeCursor(cursor);
		if(list == null || list.size() == 0){
			return null;
		}
		return list.get(0);
	}

	/**
	 * Returns null, not an empty list, when the group has no rows.
	 */
	protected synchronized List<MediaValue> getByGroupId(String gid) {
		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.GId.getCName()).append(" = ?");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile), String.valueOf(gid) });

		List<MediaValue> lst = getRows(cursor);
		DB_Database.closeCursor(cursor);
		return lst;
	}
	/**
	 * Builds one MediaValue per cursor row by looking up each Column by name and skipping columns
	 * missing from the result. It returns null for a null or empty cursor and leaves closing the
	 * cursor to the caller.
	 */
	private synchronized List<MediaValue> getRows(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		if(!cursor.moveToFirst()){
			return null;
		}

		List<MediaValue> list = new ArrayList<MediaValue>();

		do {
			MediaValue val = new MediaValue();
			Column[] allColumns = Column.values();
			for (Column column : allColumns) {
				int idx = cursor.getColumnIndex(column.getCName());
				if (idx == -1) {
					continue;
				}
				// Every value is read as a string and then parsed, and user-string columns are
				// Base64-decoded first.
				String value = cursor.getString(idx);
				if (Column.isUserString(column)) {
					value = DB_Util.base64Dec(value);
				}
				switch (column) {
					// The owning login number is not copied into the value.
					case MobileNo:
						break;
					case FileId:
						val.fileId = value;
						break;
					case rMobileNo:
						val.rMobileNo = value;
						break;
					case GId:
						val.gid = value;
						break;
					case DisplayName:
						val.displayName = value;
						break;
					case FilePath:
						val.filePath = value;
						break;
					case FileName:
						val.fileName = value;
						break;
					case FileSize:
						val.fileSize = MocaUtil.parseLong(value, -1);
						break;
					case FileType:
						val.setFileType(MocaUtil.parseInt(value, -1));
						break;
					case Url:
						val.url = value;
						break;
					// SlideCount is read directly as a short instead of being parsed from the
					// string.
					case SlideCount:
						val.slideCount = cursor.getShort(idx);
						break;
					case IsUpload:
						val.isUpload = MocaUtil.parseBoolean(value, true);
						break;
					case Status:
						val.setStatus(MocaUtil.parseInt(value, -1));
						break;
					case Time:
						val.when = DB_Util.getDateTime(value, -1);
						break;
					case IsDeleted:
						val.isDeleted = MocaUtil.parseBoolean(value, true);
						break;
					case Ttl:
						val.ttl = value;
						break;
					case ExpireAt:
						val.expireAt = DB_Util.getDateTime(value, -1);
						break;
				}
			}
			list.add(val);
		} while (cursor.moveToNext());
		return list;
	}

	/**
	 * Selects rows in which both ttl and expireat are non-null and non-empty, and returns null
	 * when no row qualifies.
	 */
	protected synchronized List<MediaValue> getAutoDeleteItems() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.Ttl.getCName()).append(" IS NOT NULL").append(" AND ").append(Column.Ttl.getCName()).append(" != ''");
		q.append(" AND ").append(Column.ExpireAt.getCName()).append(" IS NOT NULL").append(" AND ").append(Column.ExpireAt.getCName()).append(" != ''");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile) });

		List<MediaValue> lst = getRows(cursor);
		DB_Database.closeCursor(cursor);
		return lst;
	}

	/**
	 * Rewrites the login number on the current rows first and only then switches mLoginMobile,
	 * because the WHERE clause binds the old number.
	 */
	public synchronized void changeAccount(String newMobileNo) {
		StringBuilder q = new StringBuilder();
		q.append("UPDATE ");
		q.append(TABLE_NAME);
		q.append(" SET ");

		q.append(Column.MobileNo.getCName()).append("=?");

		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(newMobileNo), String.valueOf(mLoginMobile) });
		mLoginMobile = newMobileNo;
	}

	/**
	 * Maps enum constants to SQL column names; update takes the constant names as keys, and
	 * getRows goes through every constant in declaration order.
	 */
	protected enum Column {
		MobileNo("mobileno"),
		FileId("fileid"),
		rMobileNo("rmobileno"),
		GId("gid"),
		DisplayName("displayname"),
		IsUpload("isupload"),
		FilePath("filepath"),
		FileName("filename"),
		FileSize("filesize"),
		FileType("filetype"),
		Url("url"),
		SlideCount("slidecount"),
		Status("status"),
		Time("time"),
		IsDeleted("isdeleted"),
		Ttl("ttl"),
		ExpireAt("expireat");

		private final String name;

		private Column(String s) {
			name = s;
		}

		private String getCName() {
			return name;
		}

		/**
		 * Columns holding free text, which insert and update store Base64-encoded and getRows
		 * decodes.
		 */
		public static boolean isUserString(Column column) {
			switch (column) {
				case DisplayName:
				case FilePath:
				case FileName:
				case Url:
					return true;
				default:
					return false;
			}
		}
	}
}
