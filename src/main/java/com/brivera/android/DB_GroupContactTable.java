/*
 * Stores group membership rows. Each row carries the logged-in owner key in mobileno, plus group
 * id, member number, base64-encoded member name, role, history flag, state and transaction id. One
 * instance is built by init with the shared database, and create must run before other calls
 * because it sets mLoginMobile, which every write and owner filter uses. Methods build SQL with ?
 * placeholders, run execSQL or rawQuery, and decode rows through getRows.
 * checkMultiUserAvailability counts distinct owners, and when only one owner's rows exist, several
 * lookups drop the owner filter and match by group alone.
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

/**
 * This class provides interfaces for SQL.
 */
final class DB_GroupContactTable {
	protected static final String TAG = "DB_GroupContactTable";
	private static final int VERSION = 1;
	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_GROUP_CONTACT;
	
	/**
	 * Enum constant names are the keys update expects in ContentValues, resolved through valueOf,
	 * while getCName supplies the SQL column name.
	 */
	protected enum Column {
		MobileNo("mobileno"),
		GId("gid"),
		RMobileNo("rmobileno"),
		RName("rname"),
		Role("role"),
		HistoryOn("historyon"),
		State("state"),
		TransactionId("tid");
		
		private final String name;
		
		Column(String zText) {
			name = zText;
		}
		
		private String getCName() { return name; }
		
		/**
		 * Only RName is treated as user text; it is base64-encoded on write and decoded in
		 * getRows.
		 */
		public static boolean isUserString(Column zColumn) {
			boolean _isUserString = false;
			switch(zColumn) {
			case RName:
				_isUserString = true;
			default:
				break;
			}
			return _isUserString;
		}
	}
	
	/**
	 * Process-wide singleton; once set, later init calls keep the first database.
	 */
	private static DB_GroupContactTable mInstance;
	private final SQLiteDatabase mSqLiteDb;
	/**
	 * Owner key written into and filtered on mobileno; empty until create or changeAccount sets
	 * it.
	 */
	private String mLoginMobile = "";
	/**
	 * Starts true, so lookups filter by owner until a check finds rows of at most one owner.
	 */
	private boolean mIsMultiUserAvailable = true;
	
	private DB_GroupContactTable(SQLiteDatabase zSqLiteDb) {
		mSqLiteDb = zSqLiteDb;
	}
	
	protected synchronized static void init(SQLiteDatabase zDb) {
		if (null == mInstance) { mInstance = new DB_GroupContactTable(zDb); }
	}
	protected static DB_GroupContactTable getInstance() { return mInstance; }
	
	/**
	 * The version check runs before the create query, so a change of VERSION can rebuild the
	 * table; calling create again only resets the owner key.
	 */
	protected synchronized void create (String zMobileNo) {
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);
		mLoginMobile = zMobileNo;
		String _qry = DB_QueryTemplate.TBL_MOCA_GROUP_CONTACT_CREATE_QRY;
		mSqLiteDb.execSQL(_qry);
	}

	/**
	 * Returns true whenever execSQL does not throw. A blank display name falls back to the member
	 * number before encoding, so rDispName "" with rMobileNo "5550100" stores the encoded form of
	 * "5550100".
	 */
	protected synchronized boolean insert(DB_Common.GroupContactValue zValue) {
		boolean _ret = false;
		if (TextUtils.isEmpty(zValue.rDispName)) { zValue.rDispName = zValue.rMobileNo; }
		StringBuilder _builder = new StringBuilder();
		List<Object> _args = new ArrayList<>();
		_builder.append("INSERT INTO ");
		_builder.append(TABLE_NAME);
		_builder.append("(");
		_builder.append(Column.MobileNo.getCName());
		_builder.append(", ");
		_builder.append(Column.GId.getCName());
		_builder.append(", ");
		_builder.append(Column.RMobileNo.getCName());
		_builder.append(", ");
		_builder.append(Column.RName.getCName());
		_builder.append(", ");
		_builder.append(Column.Role.getCName());
		_builder.append(", ");
		_builder.append(Column.HistoryOn.getCName());
		_builder.append(", ");
		_builder.append(Column.State.getCName());
		_builder.append(", ");
		_builder.append(Column.TransactionId.getCName());
		_builder.append(")");
		
		_builder.append(" values(");
		
		_builder.append("?");
		_args.add(mLoginMobile);
		_builder.append(", ");
		
		_builder.append("?");
		_args.add(zValue.gid);
		_builder.append(", ");
		
		_builder.append("?");
		_args.add(zValue.rMobileNo);
		_builder.append(", ");
		
		_builder.append("?");
		_args.add(DB_Util.base64Enc(zValue.rDispName));
		_builder.append(", ");
		
		_builder.append("?");
		// Role and state are bound as their decimal text.
		_args.add(String.valueOf(zValue.role));
		_builder.append(", ");
		
		_builder.append("?");
		// History flag is stored as 1 or 0, matching the 1 == v test in getRows.
		_args.add(((zValue.historyOn) ? 1 : 0));
		_builder.append(", ");
		
		// Two placeholders in one append; the argument list must stay in the same order as the
		// column list above.
		_builder.append("?, ");
		_args.add(String.valueOf(zValue.state));
		_builder.append("?");
		_args.add(zValue.transactionId);
		_builder.append(")");
		
		mSqLiteDb.execSQL(_builder.toString(), _args.toArray());
		_ret = true;
		
		return _ret;
	}
	
	/**
	 * Returns without writing for null or empty values or a blank group id or member number. Each
	 * key must be an enum constant name such as "RName"; Role and State are bound as integers,
	 * HistoryOn as 1 or 0, and all others as strings, with RName encoded.
	 */
	protected synchronized void update(ContentValues zValues, String zGid, String zRMobileNo){
		if (null == zValues || 0 == zValues.size()) { return; }
		if (TextUtils.isEmpty(zGid) || TextUtils.isEmpty(zRMobileNo)) { return; }
		
		Set<String> keys = zValues.keySet();
		Iterator<String> it = keys.iterator();
		StringBuilder _builder = new StringBuilder();
		List<Object> _args = new ArrayList<>();
		_builder.append("UPDATE ");
		_builder.append(TABLE_NAME);
		_builder.append(" SET ");
		
		String key;
		Column k;
		boolean _isUserString;
		while(it.hasNext()){
			key = it.next();
			// valueOf throws IllegalArgumentException for any key that is not an exact constant
			// name, including the SQL name "rname".
			k = Column.valueOf(key);
			
			switch(k){
			case Role:
			case State:
				_builder.append(k.getCName());
				_builder.append("=");
				_builder.append("?");
				_args.add(zValues.getAsInteger(key));
				_builder.append(", ");
				break;
			case HistoryOn:
				_builder.append(k.getCName());
				_builder.append("=");
				_builder.append("?");
				_args.add((zValues.getAsBoolean(key) ? 1 : 0));
				_builder.append(", ");
				break;
				
			default:
				_isUserString = Column.isUserString(k);
				String _val = zValues.getAsString(key);
				if (_isUserString) {
					_val = DB_Util.base64Enc(_val);
				}
				
				_builder.append(k.getCName());
				_builder.append("=");
				_builder.append("?");
				_args.add(_val);
				_builder.append(", ");
				break;
			}
		}
		
		// Strip the trailing ", " after the last assignment.
		if (2 <= _builder.length()) {
			// Because zValues is non-empty, at least one assignment exists; "role=?, state=?, "
			// becomes "role=?, state=?".
			_builder.deleteCharAt(_builder.length() - 1);
			_builder.deleteCharAt(_builder.length() - 1);
		}
		
		// Writes always filter by owner, whatever the multi-user flag says.
		_builder.append(" WHERE ");
		_builder.append(Column.MobileNo.getCName());
		_builder.append("=");
		_builder.append("?");
		_args.add(mLoginMobile);
		_builder.append(" AND ");
		_builder.append(Column.GId.getCName());
		_builder.append("=");
		_builder.append("?");
		_args.add(zGid);
		_builder.append(" AND ");
		_builder.append(Column.RMobileNo.getCName());
		_builder.append("=");
		_builder.append("?");
		_args.add(zRMobileNo);
		
		mSqLiteDb.execSQL(_builder.toString(), _args.toArray());
	}
	
	/**
	 * Returns false for blank arguments or when getContact finds no row; otherwise true only if
	 * the delete removed at least one row of the current owner.
	 */
	protected synchronized boolean delete(String zGId, String zRMobileNo) {
		boolean ret = false;
		if (TextUtils.isEmpty(zGId) || TextUtils.isEmpty(zRMobileNo)) { return ret; }
		
		DB_Common.GroupContactValue _val = getInstance().getContact(zGId, zRMobileNo);
		if (null == _val) { return ret; }

		StringBuilder _qry = new StringBuilder();
		_qry.append(Column.MobileNo.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" AND ");
		
		_qry.append(Column.GId.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" AND ");
		
		_qry.append(Column.RMobileNo.getCName());
		_qry.append("=");
		_qry.append("?");

		String _whereClause = _qry.toString();
		String[] _whereArgs = new String[]{ mLoginMobile, zGId, zRMobileNo };
		// SQLiteDatabase.delete returns the number of rows removed.
		long _rId = mSqLiteDb.delete(TABLE_NAME, _whereClause, _whereArgs);
		if (0 < _rId) { ret = true; }
		return ret;
	}
	
	/**
	 * Sets the history flag to 1 for one member row of the current owner; no result reports
	 * whether a row matched.
	 */
	protected synchronized void setHistory(String zGId, String zRMobileNo) {
		StringBuilder _builder = new StringBuilder();
		_builder.append("UPDATE " + TABLE_NAME + " SET ");
		_builder.append(Column.HistoryOn.getCName());
		_builder.append("=");
		_builder.append(1);
		_builder.append(" WHERE ");
		_builder.append(Column.MobileNo.getCName());
		_builder.append("=");
		_builder.append("?");
		_builder.append(" AND ");
		_builder.append(Column.GId.getCName());
		_builder.append("=");
		_builder.append("?");
		_builder.append(" AND ");
		_builder.append(Column.RMobileNo.getCName());
		_builder.append("=");
		_builder.append("?");
		
		mSqLiteDb.execSQL(_builder.toString(), new Object[]{ mLoginMobile, zGId, zRMobileNo });
	}
	
	/**
	 * Removes every member row of one group, for the current owner only.
	 */
	protected synchronized void deleteByGroupId(String zGId) {		
		StringBuilder _qry = new StringBuilder();
		_qry.append("DELETE FROM " + TABLE_NAME + " WHERE ");
		_qry.append(Column.MobileNo.getCName());
		_qry.append(" = ?");
		_qry.append(" AND ");
		_qry.append(Column.GId.getCName());
		_qry.append("=");
		_qry.append("?");
		
		mSqLiteDb.execSQL(_qry.toString(), new Object[]{ mLoginMobile, zGId });
	}
	
	/**
	 * Clears only the current owner's rows; rows stored under other owner keys remain.
	 */
	protected synchronized void deleteAll() {		
		StringBuilder _qry = new StringBuilder();
		_qry.append("DELETE FROM " + TABLE_NAME + " WHERE ");
		_qry.append(Column.MobileNo.getCName());
		_qry.append(" = ?");

		mSqLiteDb.execSQL(_qry.toString(), new Object[]{ mLoginMobile });
	}
	
	/**
	 * Sets the flag true only when rows of two or more distinct owners exist, so an empty table or
	 * a single owner yields false. A null cursor leaves the flag unchanged.
	 */
	protected synchronized void checkMultiUserAvailability() {
		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT DISTINCT ");
		_qry.append(Column.MobileNo.getCName());
		_qry.append(" FROM ");
		_qry.append(TABLE_NAME);
		
		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), null);
		List<String> _arr = new ArrayList<>();
		if (null != _c) {
			String _m;
			if (_c.moveToFirst()) {
				do {
					_m = _c.getString(0);
					_arr.add(_m);
				} while(_c.moveToNext());
			}
			_c.close();
			mIsMultiUserAvailable = (1 < _arr.size());
		}
	}

	/**
	 * Returns null rather than an empty list when the group has no rows; otherwise member numbers
	 * in cursor order with duplicates dropped.
	 */
	protected synchronized List<String> getContactNosByGroupId(String zGId) {
		List<DB_Common.GroupContactValue> _list = getContactsByGroupId(zGId);
		if (0 == _list.size()) { return null; }
		
		List<String> _ret = new ArrayList<>();
		String _val;
		for (DB_Common.GroupContactValue element : _list) {
			_val = element.rMobileNo;
			if (false == _ret.contains(_val))
				_ret.add(_val);
		}
		
		return _ret;
	}
	
	/**
	 * Member numbers whose history flag is 1, filtered by owner only in multi-user mode; returns
	 * an empty list when none match.
	 */
	protected synchronized List<String> getHistoryOnContactsByGroupId(String zGId) {
		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT * FROM ");
		_qry.append(TABLE_NAME);
		_qry.append(" WHERE ");
		
		List<String> _params = new ArrayList<>();
		
		if (true == mIsMultiUserAvailable) {
			_qry.append(Column.MobileNo.getCName());
			_qry.append("=");
			_qry.append("?");
			_qry.append(" AND ");
			_params.add(mLoginMobile);
		}
		
		_qry.append(Column.GId.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" AND ");
		
		_qry.append(Column.HistoryOn.getCName());
		_qry.append("=");
		_qry.append("1");

		// The group id goes after the optional owner key so values line up with placeholder order.
		_params.add(zGId);
		
		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), _params.toArray());

		List<String> _ret = new ArrayList<>();
		String _v;
		List<DB_Common.GroupContactValue> _list = getRows(_c);
		DB_Database.closeCursor(_c);

		for (DB_Common.GroupContactValue grpContactVal : _list) {
			_v = grpContactVal.rMobileNo;
			_ret.add(_v);
		}

		return _ret;
	}
	
	/**
	 * Always filters by owner, unlike the group lookups.
	 */
	protected synchronized List<DB_Common.GroupContactValue> getContactsByTransactionId(String zGId, String zTransactionId) {
		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT * FROM ");
		_qry.append(TABLE_NAME);
		_qry.append(" WHERE ");
		_qry.append(Column.MobileNo.getCName());
		_qry.append(" = ");
		_qry.append("?");
		_qry.append(" AND ");
		
		_qry.append(Column.GId.getCName());
		_qry.append(" = ");
		_qry.append("?");
		
		_qry.append(" AND ");
		_qry.append(Column.TransactionId.getCName());
		_qry.append(" = ");
		_qry.append("?");
		
		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), new String[]{ mLoginMobile, zGId, zTransactionId });
		List<DB_Common.GroupContactValue> _ret = getRows(_c);
		DB_Database.closeCursor(_c);
		return _ret;
	}
	
	/**
	 * With only owner A's rows present, the flag is false and the query becomes "WHERE gid=?" with
	 * just the group id, so rows of any owner in that group match.
	 */
	protected synchronized List<DB_Common.GroupContactValue> getContactsByGroupId(String zGId) {
		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT * FROM ");
		_qry.append(TABLE_NAME);
		_qry.append(" WHERE ");
		
		String[] _params;

		if (true == mIsMultiUserAvailable) {
			_qry.append(Column.MobileNo.getCName());
			_qry.append("=");
			_qry.append("?");
			_qry.append(" AND ");
			
			_qry.append(Column.GId.getCName());
			_qry.append("=");
			_qry.append("?");
			
			_params = new String[]{ mLoginMobile, zGId };
		} else {
			_qry.append(Column.GId.getCName());
			_qry.append("=");
			_qry.append("?");
			_params = new String[]{ zGId };
		}

		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), _params);
		List<DB_Common.GroupContactValue> _ret = getRows(_c);
		DB_Database.closeCursor(_c);
		return _ret;
	}
	
	/**
	 * LIMIT 1 returns the first matching row, or null when none matches.
	 */
	protected synchronized DB_Common.GroupContactValue getContact(String zGId, String zRMobileNo) {
		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT * FROM ");
		_qry.append(TABLE_NAME);
		_qry.append(" WHERE ");
		
		List<String> _params = new ArrayList<>();

		if (true == mIsMultiUserAvailable) {
			_qry.append(Column.MobileNo.getCName());
			_qry.append("=");
			_qry.append("?");
			_qry.append(" AND ");
			
			_params.add(mLoginMobile);
		}
		
		_qry.append(Column.GId.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" AND ");
		
		_qry.append(Column.RMobileNo.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" LIMIT 1");
		
		_params.add(zGId);
		_params.add(zRMobileNo);

		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), _params.toArray());
		List<DB_Common.GroupContactValue> _rVal = getRows(_c);
		DB_Database.closeCursor(_c);

		if (0 != _rVal.size()) {
			return _rVal.get(0);
		}
		return null;
	}
	
	/**
	 * Distinct group ids containing the member, in cursor order.
	 */
	protected synchronized List<String> getGroupIdsByContactNo(String zRMobileNo) {
		List<String> _ret = new ArrayList<>();

		StringBuilder _qry = new StringBuilder();
		_qry.append("SELECT * FROM ");
		_qry.append(TABLE_NAME);
		_qry.append(" WHERE ");

		List<String> _params = new ArrayList<>();

		if (true == mIsMultiUserAvailable) {
			_qry.append(Column.MobileNo.getCName());
			_qry.append("=");
			_qry.append("?");
			_qry.append(" AND ");
			
			_params.add(mLoginMobile);
		}
		
		_qry.append(Column.RMobileNo.getCName());
		_qry.append("=");
		_qry.append("?");
		
		_params.add(zRMobileNo);

		Cursor _c = mSqLiteDb.rawQuery(_qry.toString(), _params.toArray());
		List<DB_Common.GroupContactValue> _list = getRows(_c);
		DB_Database.closeCursor(_c);

		String _val;
		for (DB_Common.GroupContactValue element : _list) {
			_val = element.gid;
			if (false == _ret.contains(_val))
				_ret.add(_val);
		}
		
		return _ret;
	}

	/**
	 * Copies each row into a new value by looking up every enum column by name. Columns missing
	 * from the cursor (index -1) and MobileNo are skipped, leaving those fields at their defaults.
	 * Returns an empty list for a null or empty cursor and leaves closing the cursor to the
	 * caller.
	 */
	private synchronized List<DB_Common.GroupContactValue> getRows(Cursor zCursor) {
		List<DB_Common.GroupContactValue> _ret = new ArrayList<>();
		if (null == zCursor || false == zCursor.moveToFirst()) { return _ret; }
		
		do {
			DB_Common.GroupContactValue _val = new DB_Common.GroupContactValue();
			for (Column column : Column.values()) {
				final int columnIndex = zCursor.getColumnIndex(column.getCName());				
				if (columnIndex == -1) {
					continue;
				}

				switch(column){
				case Role:
					_val.role = zCursor.getInt(columnIndex);
					break;
				case GId:
					_val.gid = zCursor.getString(columnIndex);
					break;
				case HistoryOn:
					int v = zCursor.getInt(columnIndex);
					_val.historyOn = (1 == v);
					break;
				case RMobileNo:
					_val.rMobileNo = zCursor.getString(columnIndex);
					break;
				case RName:
					_val.rDispName = zCursor.getString(columnIndex);
					_val.rDispName = DB_Util.base64Dec(_val.rDispName);
					break;
				case TransactionId:
					_val.transactionId = zCursor.getString(columnIndex);
					break;
				case State:
					_val.state = zCursor.getInt(columnIndex);
					break;
				default:
					break;
				}
			}
			_ret.add(_val);
		} while(zCursor.moveToNext());
		
		return _ret;
	}

	/**
	 * Moves every row of the old owner key to the new one; mLoginMobile is updated only afterwards
	 * because the WHERE clause binds the old value.
	 */
	protected synchronized void changeAccount(String zNewMobile) {
		StringBuilder _qry = new StringBuilder();
		_qry.append("UPDATE ");
		_qry.append(TABLE_NAME);
		_qry.append(" SET ");
		_qry.append(Column.MobileNo.getCName());
		_qry.append("=");
		_qry.append("?");
		_qry.append(" WHERE ");
		
		_qry.append(Column.MobileNo.getCName());
		_qry.append("=");
		_qry.append("?");

		mSqLiteDb.execSQL(_qry.toString(), new Object[]{ zNewMobile, mLoginMobile });
		mLoginMobile = zNewMobile;
	}

	/**
	 * Scans the group's rows for the one MocaImpl.isSelf accepts and returns true if its role
	 * equals the owner ordinal, or the moderator ordinal when zIncludeModerator is set. Stored
	 * role integers must therefore follow MOCA_GROUP_ROLE declaration order. An empty group
	 * returns false.
	 */
	protected synchronized boolean amIOwnerOrModerator(String zGId, boolean zIncludeModerator) {
        boolean ret = false;

        List<DB_Common.GroupContactValue> _grpContacts = getContactsByGroupId(zGId);
        if(0 == _grpContacts.size()) { return ret; }

        for(DB_Common.GroupContactValue value : _grpContacts)
        {
            if(false == MocaImpl.isSelf(value.rMobileNo)) { continue; }

            if(MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal() == value.role)
            {
                ret = true;
                break;
            } else if (false == zIncludeModerator) { continue;
            } else if (MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal() == value.role) {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
