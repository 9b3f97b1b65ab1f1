/*
 * Stores per-account like, dislike and view records for IM items in an SQLCipher table. Each row
 * links an item id and group id to another mobile number, with a type, a time and two extra
 * strings. init builds the single instance and getInstance returns it. create must run next to set
 * the login mobile, which scopes every read, insert and update to the current account; delete and
 * deleteByIds match on item id alone. All reads pass through getRows, which groups rows by item
 * id, and the like/dislike setters use those reads to choose between updating a row and inserting
 * one.
 */
package com.brivera.android;

import com.brivera.android.DB_Common.ImMoreInfoValue;
import com.brivera.android.DB_Common.ImValue;
import com.brivera.android.MocaSettings.MOCA_MYSTATUS_MORE_INFO_TYPE;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_ImMoreInfo {
	protected static final String TAG = "DB_ImMoreInfo";

	/**
	 * Passed to DB_Util.dropTableOnVersionUpdate in create, together with the table name.
	 */
	private static final int VERSION = 1;

	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_IM_MORE_INFO;

	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static DB_ImMoreInfo mInstance = null;

	// status column
	protected enum Column {
		/**
		 * Constant names such as Extra1 are the keys update expects in ContentValues. The strings
		 * passed in are the SQL column names, which getRows and every query use.
		 */
		MobileNo("mobileno"),
		ImId("imid"),
		Gid("gid"),
		rMobileNo("rmobileno"),
		Type("type"),
		Time("time"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String name;
		Column(String name) { this.name = name; }
		private String getCName() { return name; }

		/**
		 * Only Extra1 and Extra2 are base64-encoded, on write in insert and update, and decoded on
		 * read in getRows.
		 */
		public static boolean isUserString (Column c) {
			switch (c) {
			case Extra1:
			case Extra2:
				return true;

			default:
				return false;
			}
		}
	}

	private final SQLiteDatabase mSqLiteDb;
	/**
	 * Empty until create or changeAccount sets it. Queries bind it as the mobileno value, so rows
	 * saved under another login stay hidden.
	 */
	private String mLoginMobile = "";

	private DB_ImMoreInfo(SQLiteDatabase sqLiteDatabase) {
		mSqLiteDb = sqLiteDatabase;
	}

	/**
	 * Synchronized on the class, so the first call wins and later calls keep the original
	 * database.
	 */
	protected static synchronized void init(SQLiteDatabase sqLiteDb) {
		if (mInstance == null) {
			mInstance = new DB_ImMoreInfo(sqLiteDb);
		}
	}

	protected static DB_ImMoreInfo getInstance() {
		return mInstance;
	}

	/**
	 * Runs the version check before the create query, then records the login mobile that later
	 * calls bind. If this method is skipped, queries run with the empty default.
	 */
	protected synchronized void create(String loginMobile) {
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);

		mLoginMobile = loginMobile;

		String qry = DB_QueryTemplate.TBL_MOCA_IM_MORE_INFO_CREATE_QRY;
		mSqLiteDb.execSQL(qry);
	}

	/**
	 * Stores the type as its enum ordinal and the time as text from DB_Util.getDateTime. A null
	 * id, gid or rMobileNo reaches the table as the text "null", because String.valueOf is applied
	 * to each value. Always returns true.
	 */
	protected synchronized boolean insert(ImMoreInfoValue value) {
		String mobile = mLoginMobile;
		String id = value.id;
		String gid = value.gid;
		String rMobileNo = value.rMobileNo;
		int type = value.type.ordinal();
		String time = DB_Util.getDateTime(value.time);
		String extra1 = DB_Util.base64Enc(value.extra1);
		String extra2 = DB_Util.base64Enc(value.extra2);

		StringBuilder qry = new StringBuilder();
		qry.append("INSERT INTO ");
		qry.append(TABLE_NAME);
		qry.append("(");
		qry.append(Column.MobileNo.getCName());
		qry.append(", ");
		qry.append(Column.ImId.getCName());
		qry.append(", ");
		qry.append(Column.Gid.getCName());
		qry.append(", ");
		qry.append(Column.rMobileNo.getCName());
		qry.append(", ");
		qry.append(Column.Type.getCName());
		qry.append(", ");
		qry.append(Column.Time.getCName());
		qry.append(", ");
		qry.append(Column.Extra1.getCName());
		qry.append(", ");
		qry.append(Column.Extra2.getCName());
		qry.append(")");

		qry.append(" values(?, ?, ?, ?, ?, ?, ?, ? )");

		mSqLiteDb.execSQL(qry.toString(), new Object[] {
				String.valueOf(mobile), String.valueOf(id), String.valueOf(gid), String.valueOf(rMobileNo),
				String.valueOf(type), String.valueOf(time), String.valueOf(extra1), String.valueOf(extra2) });
		return true;
	}

	/**
	 * Scans every list in the map. Returns false for a null map, so a missing or empty item id
	 * leads to an insert.
	 */
	private static boolean hasRowFor(HashMap<String, List<ImMoreInfoValue>> infos, String rMobileNo) {
		if (infos == null) {
			return false;
		}
		for (List<ImMoreInfoValue> values : infos.values()) {
			if (values == null) {
				continue;
			}
			for (ImMoreInfoValue v : values) {
				if (v.rMobileNo.equals(rMobileNo)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inserts a Like or Dislike row when no row for rMobileNo exists under this imId. Otherwise it
	 * flips the stored type only when it is the opposite of is_like. This path leaves the time
	 * column unchanged.
	 */
	public void setLikeDislike (ImValue imValue, String nGid, String rMobileNo, boolean is_like) {
		HashMap<String, List<ImMoreInfoValue>> infos = getAll(imValue.imId);
		// A new row is inserted only when this imId has no row for rMobileNo yet.
		if (!hasRowFor(infos, rMobileNo)) {
			ImMoreInfoValue info = new ImMoreInfoValue();
			info.id = imValue.imId;
			info.gid = nGid;
			info.type = is_like ? MOCA_MYSTATUS_MORE_INFO_TYPE.Like : MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
			info.rMobileNo = rMobileNo;
			info.time = System.currentTimeMillis();
			insert(info);
		}
		else {
			// Stays -1 when the stored type already matches, or is LikeOrDislike or View, so no
			// UPDATE is issued.
			int nNewType = -1;
			for (String key : infos.keySet()) {
				List<ImMoreInfoValue> values = infos.get(key);
				if (values == null) {
					continue;
				}

				for (ImMoreInfoValue rValue : values) {
					if (!rValue.rMobileNo.equals(rMobileNo)) {
						continue;
					}

					switch (rValue.type) {
					case Like:
						if (!is_like) {
							nNewType = MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal();
						}
						break;
					case Dislike:
						if (is_like) {
							nNewType = MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal();
						}
						break;
					case LikeOrDislike:
					case View:
						break;
					}

					if (nNewType > 0) {
						StringBuilder qry = new StringBuilder();
						qry.append("UPDATE ");
						qry.append(TABLE_NAME);
						qry.append(" SET ").append(Column.Type.getCName()).append("='").append(nNewType).append("'");
						// Matches on nGid rather than on the stored row's gid, so a row saved
						// under another gid is not changed.
						qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
						qry.append(" AND ").append(Column.ImId.getCName()).append("=?");
						qry.append(" AND ").append(Column.Gid.getCName()).append("=?");
						qry.append(" AND ").append(Column.rMobileNo.getCName()).append("=?");

						mSqLiteDb.execSQL(qry.toString(), new Object[] {
								String.valueOf(mLoginMobile), String.valueOf(imValue.imId),
								String.valueOf(nGid), String.valueOf(rMobileNo) });
					}
					// Leaves the inner loop after the first row for rMobileNo in each item-id
					// list.
					break;
				}
			}
		}
	}

	/**
	 * Applies a batch of likes and dislikes for one item. Existing rows whose type is the opposite
	 * are flipped, and numbers with no row are inserted.
	 */
	public void setLikesDislikes (ImValue imValue, String nGid, List<String> likeRMobileNos, List<String> dislikeRMobileNos) {
		// Copies the lists so the caller's lists are left intact. Each matched number is then
		// removed from the copy, so only unmatched numbers remain for the insert loops below.
		List<String> likes = new ArrayList<String>(likeRMobileNos);
		List<String> dislikes = new ArrayList<String>(dislikeRMobileNos);
		HashMap<String, List<ImMoreInfoValue>> infos = getAll(imValue.imId);
		// One timestamp is shared by every update and insert in this call.
		long time = System.currentTimeMillis();
		if (infos == null || infos.size() == 0) {
			// do nothing
		}
		else {
			for (String key : infos.keySet()) {
				List<ImMoreInfoValue> values = infos.get(key);
				if (values == null) {
					continue;
				}

				for (ImMoreInfoValue rValue : values) {
					if (!likes.contains(rValue.rMobileNo) && !dislikes.contains(rValue.rMobileNo)) {
						continue;
					}

					int nNewType = -1;
					// Computed before the removal below, because removing from likes would
					// otherwise hide the answer. Example: likes [A], dislikes [B], with a stored
					// row for A of type Dislike. isLike is true, A is removed from likes, and the
					// row becomes Like. B still has no row, so it is inserted as Dislike.
					boolean isLike = likes.contains(rValue.rMobileNo);
					if (!likes.remove(rValue.rMobileNo)) {
						dislikes.remove(rValue.rMobileNo);
					}
					switch (rValue.type) {
					case Like:
						if (!isLike) {
							nNewType = MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal();
						}
						break;
					case Dislike:
						if (isLike) {
							nNewType = MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal();
						}
						break;
					case LikeOrDislike:
					case View:
						break;
					}

					if (nNewType > 0) {
						StringBuilder qry = new StringBuilder();
						qry.append("UPDATE ");
						qry.append(TABLE_NAME);
						qry.append(" SET ").append(Column.Type.getCName()).append("='").append(nNewType).append("'");
						// Unlike setLikeDislike, this path also refreshes the time of each changed
						// row.
						qry.append(", ").append(Column.Time.getCName()).append("='").append(DB_Util.getDateTime(time)).append("'");
						qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
						qry.append(" AND ").append(Column.ImId.getCName()).append("=?");
						qry.append(" AND ").append(Column.Gid.getCName()).append("=?");
						qry.append(" AND ").append(Column.rMobileNo.getCName()).append("=?");

						mSqLiteDb.execSQL(qry.toString(), new Object[] {
								String.valueOf(mLoginMobile), String.valueOf(imValue.imId),
								String.valueOf(nGid), String.valueOf(rValue.rMobileNo) });
					}
				}
			}
		}

		// insert the remaining numbers that have no row yet
		for (int i = 0; i < likes.size(); i++) {
			String rMobileNo = likes.get(i);
			ImMoreInfoValue info = new ImMoreInfoValue();
			info.id = imValue.imId;
			info.gid = nGid;
			info.type = MOCA_MYSTATUS_MORE_INFO_TYPE.Like;
			info.rMobileNo = rMobileNo;
			info.time = time;
			insert(info);
		}
		
		// Runs after the likes loop with the same gid and time.
		for (int i = 0; i < dislikes.size(); i++) {
			String rMobileNo = dislikes.get(i);
			ImMoreInfoValue info = new ImMoreInfoValue();
			info.id = imValue.imId;
			info.gid = nGid;
			info.type = MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike;
			info.rMobileNo = rMobileNo;
			info.time = time;
			insert(info);
		}
	}

	/**
	 * Every key must be a Column constant name, since Column.valueOf throws
	 * IllegalArgumentException for anything else. A Time value is read with getAsLong and
	 * formatted. Example: {Extra1:"hi"} builds "UPDATE <table> SET extra1=? WHERE mobileno=? AND
	 * imid=?", binding the base64 of "hi". All rows of the item under the current login are
	 * changed.
	 */
	protected synchronized void update(ContentValues cv, String id) {
		Set<String> keys = cv.keySet();
		if (keys.size() == 0) {
			return;
		}

		StringBuilder qry = new StringBuilder();
		qry.append("UPDATE ");
		qry.append(TABLE_NAME);
		qry.append(" SET ");

		List<Object> args = new ArrayList<Object>();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Column col = Column.valueOf(key);
			String kVal = cv.getAsString(key);
			if (col == Column.Time) {
				qry.append(col.getCName());
				qry.append("=?");
				args.add(String.valueOf(DB_Util.getDateTime(cv.getAsLong(key))));
				qry.append(", ");
			}
			else {
				if (Column.isUserString(col)) {
					kVal = DB_Util.base64Enc(kVal);
				}

				qry.append(col.getCName());
				qry.append("=?");
				args.add(String.valueOf(kVal));
				qry.append(", ");
			}
		}
		// Strips the trailing ", " that follows the last assignment.
		if (qry.length() >= 2) {
			qry.deleteCharAt(qry.length() - 1);
			qry.deleteCharAt(qry.length() - 1);
		}
		qry.append(" WHERE ");
		qry.append(Column.MobileNo.getCName());
		qry.append("=?");
		args.add(String.valueOf(mLoginMobile));
		qry.append(" AND ");
		qry.append(Column.ImId.getCName());
		qry.append("=?");
		args.add(String.valueOf(id));

		mSqLiteDb.execSQL(qry.toString(), args.toArray());
	}

	/**
	 * Returns every row of the current login, keyed by item id. The map is empty, never null, when
	 * there are no rows.
	 */
	protected synchronized HashMap<String, List<ImMoreInfoValue>> getAll() {
		StringBuilder qry = new StringBuilder();
		qry.append("SELECT * FROM ").append(TABLE_NAME);
		qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");

		Cursor cursor = mSqLiteDb.rawQuery(qry.toString(), new String[] { String.valueOf(mLoginMobile) });
		HashMap<String, List<ImMoreInfoValue>> rows = getRows(cursor);
		DB_Database.closeCursor(cursor);

		return rows;
	}

	/**
	 * Returns null for a null or empty imId, but an empty map when no rows match. setLikesDislikes
	 * treats both the same way.
	 */
	protected synchronized HashMap<String, List<ImMoreInfoValue>> getAll(String imId) {
		if (TextUtils.isEmpty(imId)) {
			return null;
		}

		StringBuilder qry = new StringBuilder();
		qry.append("SELECT * FROM ").append(TABLE_NAME);
		qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		qry.append(" AND ").append(Column.ImId.getCName()).append(" =?");

		Cursor cursor = mSqLiteDb.rawQuery(qry.toString(), new String[] { String.valueOf(mLoginMobile), String.valueOf(imId) });
		HashMap<String, List<ImMoreInfoValue>> rows = getRows(cursor);
		DB_Database.closeCursor(cursor);

		return rows;
	}

	/**
	 * Type is stored as its ordinal and compared as a quoted string. LikeOrDislike matches either
	 * Like or Dislike, and a null type adds no type filter.
	 */
	protected synchronized HashMap<String, List<ImMoreInfoValue>> getAll(String imId, MOCA_MYSTATUS_MORE_INFO_TYPE type) {
		if (TextUtils.isEmpty(imId)) {
			return null;
		}

		StringBuilder qry = new StringBuilder();
		qry.append("SELECT * FROM ").append(TABLE_NAME);
		qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		qry.append(" AND ").append(Column.ImId.getCName()).append(" =?");
		if (type != null) {
			switch (type) {
			case Like:
			case Dislike:
			case View:
				qry.append(" AND ");
				qry.append(Column.Type.getCName());
				qry.append("='").append(type.ordinal()).append("'");
				break;

			case LikeOrDislike:
				qry.append(" AND (");
				qry.append(Column.Type.getCName());
				qry.append("='").append(MOCA_MYSTATUS_MORE_INFO_TYPE.Like.ordinal()).append("'");
				qry.append(" OR ");
				qry.append(Column.Type.getCName());
				qry.append("='").append(MOCA_MYSTATUS_MORE_INFO_TYPE.Dislike.ordinal()).append("')");
				break;
			}
		}

		Cursor cursor = mSqLiteDb.rawQuery(qry.toString(), new String[] { String.valueOf(mLoginMobile), String.valueOf(imId) });
		HashMap<String, List<ImMoreInfoValue>> rows = getRows(cursor);
		DB_Database.closeCursor(cursor);

		return rows;
	}

	/**
	 * Builds one ImMoreInfoValue per cursor row and groups them by item id. The cursor is left
	 * open for the caller to close.
	 */
	private synchronized HashMap<String, List<ImMoreInfoValue>> getRows(Cursor cursor) {
		HashMap<String, List<ImMoreInfoValue>> rows = new HashMap<String, List<ImMoreInfoValue>>();
		if (cursor == null || cursor.getCount() == 0) {
			return rows;
		}
		if (!cursor.moveToFirst()) {
			return rows;
		}

		do {
			ImMoreInfoValue row = new ImMoreInfoValue();

			Column[] cols = Column.values();
			for (Column col : cols) {
				// Skips columns absent from the result set. mobileno is read, but no case in the
				// switch below stores it.
				int idx = cursor.getColumnIndex(col.getCName());
				if (idx == -1) {
					continue;
				}

				String val = cursor.getString(idx);
				if (Column.isUserString(col)) {
					val = DB_Util.base64Dec(val);
				}

				switch (col) {
				case ImId:
					row.id = val;
					break;
				case Gid:
					row.gid = val;
					break;
				case rMobileNo:
					row.rMobileNo = val;
					break;
				case Type:
					// An unreadable type becomes -1 before it reaches setType, and an unreadable
					// time becomes -1L.
					row.setType(MocaUtil.parseInt(val, -1));
					break;
				case Time:
					row.time = DB_Util.getDateTime(val, -1L);
					break;
				case Extra1:
					row.extra1 = val;
					break;
				case Extra2:
					row.extra2 = val;
					break;
				}
			}

			// Appends the row to the list for its id. Example: rows (i1,A), (i1,B), (i2,C) give
			// {i1:[A,B], i2:[C]}.
			List<ImMoreInfoValue> list = rows.remove(row.id);
			if (list == null) {
				list = new ArrayList<ImMoreInfoValue>();
			}
			list.add(row);
			rows.put(row.id, list);
		} while (cursor.moveToNext());

		return rows;
	}

	/**
	 * Moves all rows of the old login to the new one before switching the field. The WHERE clause
	 * must bind the old value, so reversing the two steps would move nothing.
	 */
	public synchronized void changeAccount(String loginMobile) {
		StringBuilder qry = new StringBuilder();
		qry.append("UPDATE ").append(TABLE_NAME);
		qry.append(" SET ").append(Column.MobileNo.getCName()).append("=?");
		qry.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");

		mSqLiteDb.execSQL(qry.toString(), new Object[] { String.valueOf(loginMobile), String.valueOf(mLoginMobile) });

		mLoginMobile = loginMobile;
	}

	/**
	 * Deletes the item's rows under any login mobile, not only the current one.
	 */
	protected synchronized void delete(String id) {
		String qry = "DELETE FROM " + TABLE_NAME + " WHERE " + Column.ImId.getCName() + "=?";
		mSqLiteDb.execSQL(qry, new Object[] { String.valueOf(id) });
	}

	/**
	 * Empties the caller's list while building one placeholder per id. Example: three ids give "IN
	 * (?, ?, ?)".
	 */
	public synchronized void deleteByIds(List<String> data) {
		if (data.size() == 0) {
			return;
		}

		List<Object> args = new ArrayList<Object>();
		StringBuilder ids = new StringBuilder("?");
		args.add(String.valueOf(data.remove(0)));
		while (data.size() != 0) {
			ids.append(", ?");
			args.add(String.valueOf(data.remove(0)));
		}

		String qry = String.format("DELETE FROM " + TABLE_NAME + " WHERE " + Column.ImId.getCName() + " IN (%s);", ids.toString());
		mSqLiteDb.execSQL(qry, args.toArray());
	}

	/**
	 * Returns true without running the delete when the count is 0, or -1 for a null cursor.
	 * Otherwise it returns true only if the count dropped.
	 */
	protected synchronized boolean deleteAll() {
		String qry = "DELETE FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=?";
		String loginMobile = String.valueOf(mLoginMobile);
		boolean ret = false;

		int beforeCnt = getCount();
		if (beforeCnt <= 0) {
			return true;
		}

		mSqLiteDb.execSQL(qry, new Object[] { loginMobile });

		int afterCnt = getCount();
		if (beforeCnt > afterCnt) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Counts by selecting the current login's rows and reading the cursor size. Returns -1 when
	 * rawQuery gives a null cursor.
	 */
	private synchronized int getCount() {
		int count = -1;

		StringBuilder qry = new StringBuilder();
		qry.append("SELECT * FROM " + TABLE_NAME);
		qry.append(" WHERE " + Column.MobileNo.getCName()).append(" = ?");

		Cursor cursor = mSqLiteDb.rawQuery(qry.toString(), new String[] { String.valueOf(mLoginMobile) });
		if (cursor != null) {
			count = cursor.getCount();
		}

		DB_Database.closeCursor(cursor);

		return count;
	}
}
