/*
 * Keeps status entries in an SQLCipher table limited by the current login's mobile number, using
 * the same singleton, create and changeAccount pattern as the media table. Rows are added with
 * insert and patched by sid with update. They are read through getAll, the two get overloads or
 * getMutedContacts, and all of these share getRows to turn cursor rows into MyStatusValue objects.
 * Columns named by Column.isUserString are Base64-encoded on write and decoded on read; type and
 * status are stored as ordinals and times pass through DB_Util.getDateTime. deleteAll compares row
 * counts before and after deleting to report whether anything went away.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import com.brivera.android.DB_Common.MyStatusValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_MyStatus {

	protected static final String TAG = "DB_MyStatus";
	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_MYSTATUS;
	private static final int VERSION = 1;

	/**
	 * Stays null until init runs, so getInstance returns null before that.
	 */
	private static DB_MyStatus mInstance = null;
	/**
	 * Login number that scopes every query; it is set by create and changeAccount.
	 */
	private String mLoginMobile = "";
	private final SQLiteDatabase mSqLiteDb;

	private DB_MyStatus(SQLiteDatabase obj) {
		mSqLiteDb = obj;
	}

	/**
	 * Only the first call creates the instance; later calls keep the original database.
	 */
	protected static synchronized void init(SQLiteDatabase obj) {
		if (mInstance == null) {
			mInstance = new DB_MyStatus(obj);
		}
	}
	protected static DB_MyStatus getInstance() {
		return mInstance;
	}

	/**
	 * Calls DB_Util.dropTableOnVersionUpdate with VERSION, records the login number, then runs the
	 * create query.
	 */
	protected synchronized void create(String loginMobile) {
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
		mLoginMobile = loginMobile;
		String qry = DB_QueryTemplate.TBL_MOCA_MYSTATUS_CREATE_QRY;
		mSqLiteDb.execSQL(qry);
	}

	/**
	 * Binds twenty-three values in column-list order: fourteen on the first line and nine on the
	 * second. expiryAt, muteStartAt and muteEndAt pass "-1" as the second argument to getDateTime,
	 * while time uses the one-argument form.
	 */
	protected synchronized boolean insert(MyStatusValue value) {
		StringBuilder q = new StringBuilder();
		q.append("INSERT INTO ").append(TABLE_NAME);
		q.append("(mobileno, sid, rmobileno, caption, text, filepath, filename, filesize, type, url, status, time, ttl, expireat, ");
		q.append("isviewed, mutestartat, muteendat, viewcount, likecount, dislikecount, isdeleted, extra1, extra2)");

		q.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
		q.append("?, ?, ?, ?, ?, ?, ?, ?, ? ");
		q.append(")");
		// The first slot holds the login number and value.mobileNo goes into rmobileno; getRows
		// reads rmobileno back into mobileNo.
		mSqLiteDb.execSQL(q.toString(), new Object[] {
				String.valueOf(mLoginMobile),
				String.valueOf(value.sid),
				String.valueOf(value.mobileNo),
				String.valueOf(DB_Util.base64Enc(value.caption)),
				String.valueOf(DB_Util.base64Enc(value.text)),
				String.valueOf(DB_Util.base64Enc(value.filepath)),
				String.valueOf(DB_Util.base64Enc(value.filename)),
				String.valueOf(value.filesize),
				String.valueOf(value.type.ordinal()),
				String.valueOf(DB_Util.base64Enc(value.url)),
				String.valueOf(value.status.ordinal()),
				String.valueOf(DB_Util.getDateTime(value.time)),
				String.valueOf(value.ttl),
				String.valueOf(DB_Util.getDateTime(value.expiryAt, "-1")),

				String.valueOf(value.isViewed ? 1 : 0),
				String.valueOf(DB_Util.getDateTime(value.muteStartAt, "-1")),
				String.valueOf(DB_Util.getDateTime(value.muteEndAt, "-1")),
				String.valueOf(value.viewCount),
				String.valueOf(value.likeCount),
				String.valueOf(value.dislikeCount),
				String.valueOf(value.isDeleted ? 1 : 0),
				String.valueOf(DB_Util.base64Enc(value.extra1)),
				String.valueOf(DB_Util.base64Enc(value.extra2))
		});
		return true;
	}

	/**
	 * Keys must be Column constant names such as ViewCount, because Column.valueOf throws
	 * IllegalArgumentException for any other key; a null contentValues throws NullPointerException
	 * at keySet.
	 */
	protected synchronized void update(ContentValues contentValues, String sid) {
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
				// Status and the counts are parsed as integers, with -1 passed as parseInt's
				// second argument, and written inline, not bound.
				case Status:
				case ViewCount:
				case LikeCount:
				case DisLikeCount:
					q.append(column.getCName()).append("=").append(MocaUtil.parseInt(value, -1));
					q.append(", ");
					break;
				case IsViewed:
				case IsDeleted:
					q.append(column.getCName()).append("=").append(MocaUtil.parseBoolean(value, false));
					q.append(", ");
					break;
				case Filesize:
					q.append(column.getCName()).append("=").append(MocaUtil.parseLong(value, -1));
					q.append(", ");
					break;
				// The four time columns are read as longs, converted through DB_Util.getDateTime
				// and bound as parameters.
				case Time:
				case ExpireAt:
				case MuteStartAt:
				case MuteEndAt:
					q.append(column.getCName()).append("=?");
					args.add(String.valueOf(DB_Util.getDateTime(contentValues.getAsLong(columnName))));
					q.append(", ");
					break;
				// Remaining columns are bound as strings and Base64-encoded when isUserString is
				// true, which matches insert.
				default:
					if (Column.isUserString(column)) {
						value = DB_Util.base64Enc(value);
					}
					q.append(column.getCName()).append("=?");
					args.add(String.valueOf(value));
					q.append(", ");
					break;
			}

		}
		// Drops the trailing ", " left by the last SET clause; for example, "SET ttl=?, " becomes
		// "SET ttl=?".
		if (q.length() >= 2) {
			// remove the extra ", "
			q.deleteCharAt(q.length() - 1);
			q.deleteCharAt(q.length() - 1);
		}
		// The WHERE arguments go after all SET arguments so that the bind order matches the
		// placeholder order.
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		args.add(String.valueOf(mLoginMobile));
		q.append(" AND ").append(Column.Sid.getCName()).append("=?");
		args.add(String.valueOf(sid));
		mSqLiteDb.execSQL(q.toString(), args.toArray());
	}

	/**
	 * Returns every row of the current login, or null when it has none.
	 */
	protected synchronized List<MyStatusValue> getAll() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile) });

		List<MyStatusValue> list = getRows(cursor);
		DB_Database.closeCursor(cursor);
		return list;
	}

	/**
	 * Fetches rows whose sid is in sidSet, selecting only the given columns string, which goes
	 * into the SQL unchanged; getRows then fills just the fields whose columns appear. The login
	 * number is bound first, then one ? per sid; for example, {a, b} yields "sid IN (?, ?)" with
	 * args [login, a, b].
	 */
	protected synchronized List<MyStatusValue> get(Set<String> sidSet, String columns) {
		if (sidSet == null || sidSet.size() == 0) {
			return null;
		}

		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mLoginMobile));
		StringBuilder sb = new StringBuilder();
		Iterator<String> iterator = sidSet.iterator();
		// The first placeholder is added before the loop so later ones can start with ", ", and
		// the empty-set check above keeps iterator.next() from throwing.
		sb.append("?");
		args.add(String.valueOf(iterator.next()));
		while (iterator.hasNext()) {
			sb.append(", ?");
			args.add(String.valueOf(iterator.next()));
		}

		StringBuilder q = new StringBuilder();
		q.append("SELECT ").append(columns);
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.Sid.getCName()).append(" IN (").append(sb.toString()).append(")");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), args.toArray(new String[args.size()]));

		List<MyStatusValue> list = getRows(cursor);
		DB_Database.closeCursor(cursor);
		return list;
	}

	/**
	 * Returns null for a null or empty sid without querying; otherwise it returns the first
	 * matching row, or null.
	 */
	protected synchronized MyStatusValue get(String sid) {
		if (TextUtils.isEmpty(sid)) {
			return null;
		}

		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.Sid.getCName()).append(" =?");

		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile), String.valueOf(sid) });
		List<MyStatusValue> lst = getRows(cursor);

		DB_Database.closeCursor(cursor);
		if (lst == null || lst.size() == 0) {
			return null;
		}
		return lst.get(0);
	}

	/**
	 * In LIKE the underscore matches any one character, so 'mute_%' matches any sid of at least
	 * five characters that starts with mute.
	 */
	protected synchronized List<MyStatusValue> getMutedContacts() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT *");
		q.append(" FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.Sid.getCName()).append(" LIKE 'mute_%'");
		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile) });

		List<MyStatusValue> list = getRows(cursor);
		DB_Database.closeCursor(cursor);
		return list;
	}

	/**
	 * Builds one MyStatusValue per cursor row by looking up each Column by name and skipping
	 * columns absent from the result. It returns null for a null or empty cursor, and the caller
	 * closes the cursor.
	 */
	private synchronized List<MyStatusValue> getRows(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		if(!cursor.moveToFirst()){
			return null;
		}

		List<MyStatusValue> list = new ArrayList<MyStatusValue>();
		do {
			MyStatusValue val = new MyStatusValue();
			Column[] allColumns = Column.values();
			for (Column column : allColumns) {
				int idx = cursor.getColumnIndex(column.getCName());
				if (idx == -1) {
					continue;
				}
				// Values are read as strings, and user-string columns are Base64-decoded before
				// the switch.
				String value = cursor.getString(idx);
				if (Column.isUserString(column)) {
					value = DB_Util.base64Dec(value);
				}
				switch (column) {
					case MobileNo:
						break;
					case Sid:
						val.sid = value;
						break;
					case rMobileNo:
						val.mobileNo = value;
						break;
					case Caption:
						val.caption = value;
						break;
					case Text:
						val.text = value;
						break;
					case Filepath:
						val.filepath = value;
						break;
					case Filename:
						val.filename = value;
						break;
					case Url:
						val.url = value;
						break;
					case Extra1:
						val.extra1 = value;
						break;
					case Extra2:
						val.extra2 = value;
						break;
					case Filesize:
						val.filesize = MocaUtil.parseLong(value, -1);
						break;
					case Type:
						val.setType(MocaUtil.parseInt(value, -1));
						break;
					case IsViewed:
						// Flags are true only when the stored text is 1, and a NULL column value
						// makes equalsIgnoreCase throw NullPointerException.
						val.isViewed = value.equalsIgnoreCase("1");
						break;
					case IsDeleted:
						val.isDeleted = value.equalsIgnoreCase("1");
						break;
					case Status:
						// The status column feeds setDirection, and an unparsable value passes -1.
						val.setDirection(MocaUtil.parseInt(value, -1));
						break;
					case Time:
						val.time = DB_Util.getDateTime(value, -1);
						break;
					case ExpireAt:
						val.expiryAt = DB_Util.getDateTime(value, -1);
						break;
					case MuteStartAt:
						val.muteStartAt = DB_Util.getDateTime(value, -1);
						break;
					case MuteEndAt:
						val.muteEndAt = DB_Util.getDateTime(value, -1);
						break;
					case ViewCount:
						// The counts pass 0 to parseInt as the second argument, while filesize and
						// type pass -1.
						val.viewCount = MocaUtil.parseInt(value, 0);
						break;
					case LikeCount:
						val.likeCount = MocaUtil.parseInt(value, 0);
						break;
					case DisLikeCount:
						val.dislikeCount = MocaUtil.parseInt(value, 0);
						break;
					case Ttl:
						val.ttl = value;
						break;
				}
			}

			list.add(val);
		} while (cursor.moveToNext());

		return list;
	}

	/**
	 * Rewrites the login number on the current rows before switching mLoginMobile, because the
	 * WHERE clause binds the old number.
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

	protected synchronized void delete(String sid) {
		StringBuilder q = new StringBuilder();
		q.append("DELETE FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");
		q.append(" AND ").append(Column.Sid.getCName()).append("=?");
		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(mLoginMobile), String.valueOf(sid) });
	}

	/**
	 * Matches on sid only, so rows with these ids are removed whatever their mobileno. An empty
	 * list returns at once, and a null list throws NullPointerException.
	 */
	public synchronized void deleteByIds(List<String> statusIdList) {
		if (statusIdList.size() == 0) {
			return;
		}

		Object[] args = new Object[statusIdList.size()];
		// Adds one ? per id; for example, three ids give "?, ?, ?", which String.format inserts at
		// IN (%s).
		StringBuilder q1 = new StringBuilder("?");
		args[0] = String.valueOf(statusIdList.get(0));
		for (int i = 1; i < statusIdList.size(); i++) {
			q1.append(", ?");
			args[i] = String.valueOf(statusIdList.get(i));
		}

		StringBuilder q2 = new StringBuilder();
		q2.append("DELETE FROM ").append(TABLE_NAME);
		q2.append(" WHERE ")
				.append(Column.Sid.getCName())
				.append(" IN (%s);");
		mSqLiteDb.execSQL(String.format(q2.toString(),
				q1.toString()), args);
	}

	/**
	 * Returns true when the login has no rows, or when getCount returns -1 for a null cursor.
	 * Otherwise it returns true only if the count after deleting is lower than the count before.
	 */
	protected synchronized boolean deleteAll() {
		StringBuilder q = new StringBuilder();
		q.append("DELETE FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append("=?");

		int count = getCount();
		if (count <= 0) {
			return true;
		}

		mSqLiteDb.execSQL(q.toString(), new Object[] { String.valueOf(mLoginMobile) });

		// deletion succeeded only if rows actually went away
		int count2 = getCount();
		return count > count2;
	}

	/**
	 * Counts rows by selecting them all and reading the cursor's row count, and returns -1 when
	 * rawQuery yields null.
	 */
	private synchronized int getCount() {
		StringBuilder q = new StringBuilder();
		q.append("SELECT * ");
		q.append("FROM ").append(TABLE_NAME);
		q.append(" WHERE ").append(Column.MobileNo.getCName()).append(" = ?");

		Cursor cursor = mSqLiteDb.rawQuery(q.toString(), new String[] { String.valueOf(mLoginMobile) });

		int count = (cursor != null) ? cursor.getCount() : -1;
		DB_Database.closeCursor(cursor);
		return count;
	}

	/**
	 * Maps enum constants to SQL column names; update takes the constant names as keys, and
	 * getRows goes through every constant.
	 */
	protected enum Column {
		MobileNo("mobileno"),
		Sid("sid"),
		rMobileNo("rmobileno"),
		Caption("caption"),
		Text("text"),
		Filepath("filepath"),
		Filename("filename"),
		Filesize("filesize"),
		Type("type"),
		Url("url"),
		Status("status"),
		Time("time"),
		Ttl("ttl"),
		ExpireAt("expireat"),
		IsViewed("isviewed"),
		MuteStartAt("mutestartat"),
		MuteEndAt("muteendat"),
		ViewCount("viewcount"),
		LikeCount("likecount"),
		DisLikeCount("dislikecount"),
		IsDeleted("isdeleted"),
		Extra1("extra1"),
		Extra2("extra2");

		private final String name;

		Column(String s) {
			name = s;
		}

		public String getCName() {
			return name;
		}

		/**
		 * Free-text columns that insert and update Base64-encode and that getRows decodes.
		 */
		public static boolean isUserString(Column column) {
			switch (column) {
				case Caption:
				case Text:
				case Filepath:
				case Filename:
				case Url:
				case Extra1:
				case Extra2:
					return true;
				default:
					return false;
			}
		}
	}
}
