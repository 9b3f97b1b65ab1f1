/*
 * Persists notification settings per login mobile in an SQLCipher table: sound file paths,
 * vibrate, popup and colour levels, on/off flags, a mute type and a mute expiry. Each row is keyed
 * by a NotificationType ordinal and a remote mobile number or group id. init builds the single
 * instance, and create then sets the login mobile and issues the create query. Writes
 * Base64-encode the file paths and store flags as 1 or 0; getRows reverses this, reads integer
 * columns with getInt and calls normalize on each NotificationInfo. Default-type rows are matched
 * by type alone, and other types by type plus rMobileOrGid.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

final class DB_NotificationTable {
	protected static final String TAG = "DB_NotificationTable";

	private static final int VERSION = 1;

	private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_NOTIFICATION;
	private final SQLiteDatabase mSqLiteDb;
	/**
	 * Null until init runs, so getInstance returns null before then.
	 */
	private static DB_NotificationTable mInstance;
	/**
	 * Scopes every query here and is the mobileno written by insert; set by create and
	 * changeAccount.
	 */
	private String mLoginMobile = "";

	/**
	 * Constant names such as "MuteOn" are the ContentValues keys update accepts; getCName gives
	 * the SQL column name used in queries and cursor lookups.
	 */
	protected enum Column {
		MobileNo("mobileno"),
		Type("type"),
		RMobileNoGid("rmobilenogid"),
		GId("gid"),
		ImFilePath("imfilepath"),
		CallFilePath("callfilepath"),
		GroupFilePath("groupfilepath"),
		ImVibrateLevel("imvibratelevel"),
		ImPopup("impopup"),
		ImNotificationColor("imnotificationcolor"),
		GroupVibrateLevel("groupvibratelevel"),
		GroupPopup("grouppopup"),
		GroupNotificationColor("groupnotificationcolor"),
		CallVibrateLevel("callvibratelevel"),
		PlaySoundsIm("playsoundsim"),
		CustomizationOn("customizationon"),
		MuteOn("muteon"),     
		NotifyOn("notifyon"), 
		MuteType("mutetype"),
		MuteExpireAt("muteexpireat");

		private final String name;

		/**
		 * Marks the columns getRows reads with getInt. Type is the only one of these that update
		 * reaches through its default branch, where it is written as a literal from getAsInteger.
		 */
		public static boolean isInteger(Column col) {
			switch (col) {
			case Type:
			case ImVibrateLevel: case ImPopup: case ImNotificationColor: 
			case GroupVibrateLevel: case GroupPopup: case GroupNotificationColor: 
			case CallVibrateLevel:
			case PlaySoundsIm:
			case CustomizationOn: case MuteOn: case NotifyOn: case MuteType: 
				return true;
			default: return false;
			}
		}

		/**
		 * File paths are Base64-encoded with DB_Util.base64Enc on write and decoded with
		 * MocaUtil.base64Decode in getRows.
		 */
		public static boolean isUserString(Column col) {
			switch (col) {
			case ImFilePath: case CallFilePath: case GroupFilePath :
				return true;
			default: return false;
			}
		}

		private Column(String name) {
			this.name = name;
		}

		public String getCName() {
			return name;
		}
	}

	private DB_NotificationTable(SQLiteDatabase sqLiteDb) {
		mSqLiteDb = sqLiteDb;
	}

	protected static DB_NotificationTable getInstance() {
		return mInstance;
	}

	/**
	 * Synchronized on the class, so concurrent first calls build one instance; calls after the
	 * first ignore their database argument.
	 */
	protected synchronized static void init(SQLiteDatabase sqLiteDb) {
		if (mInstance == null) {
			mInstance = new DB_NotificationTable(sqLiteDb);
		}
	}

	protected synchronized void create(String loginMobile) {
		// The version check runs before the create query, so any drop happens before the table is
		// created.
		DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);

		mLoginMobile = loginMobile;

		String query = DB_QueryTemplate.TBL_MOCA_NOTIFICATION_CREATE_QRY;
		mSqLiteDb.execSQL(query);
	}

	/**
	 * The 19 columns, 19 placeholders and 19 bind values must stay aligned; GId is not written.
	 * Type is stored as its ordinal string, flags as "1" or "0", and muteExpireAt through
	 * DB_Util.getDateTime with "-1" as the fallback. Returns true whenever execSQL returns.
	 */
	protected synchronized boolean insert(DB_Common.NotificationInfo notifInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ");
		sb.append(TABLE_NAME);
		sb.append("(").append(Column.MobileNo.getCName())
		.append(", ").append(Column.Type.getCName())
		.append(", ").append(Column.RMobileNoGid.getCName())
		.append(", ").append(Column.ImFilePath.getCName())
		.append(", ").append(Column.CallFilePath.getCName())
		.append(", ").append(Column.GroupFilePath.getCName())
		.append(", ").append(Column.ImVibrateLevel.getCName())
		.append(", ").append(Column.ImPopup.getCName())
		.append(", ").append(Column.ImNotificationColor.getCName())
		.append(", ").append(Column.GroupVibrateLevel.getCName())
		.append(", ").append(Column.GroupPopup.getCName())
		.append(", ").append(Column.GroupNotificationColor.getCName())
		.append(", ").append(Column.CallVibrateLevel.getCName())
		.append(", ").append(Column.PlaySoundsIm.getCName())
		.append(", ").append(Column.CustomizationOn.getCName())
		.append(", ").append(Column.MuteOn.getCName())
		.append(", ").append(Column.NotifyOn.getCName())
		.append(", ").append(Column.MuteType.getCName())
		.append(", ").append(Column.MuteExpireAt.getCName())
		.append(")");
		
		
		sb.append(" values(");
		sb.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
		sb.append(")");

		mSqLiteDb.execSQL(sb.toString(), new Object[] {
				mLoginMobile,
				String.valueOf(notifInfo.type.ordinal()),
				notifInfo.rMobileOrGid,
				DB_Util.base64Enc(notifInfo.imFilePath),
				DB_Util.base64Enc(notifInfo.callFilePath),
				DB_Util.base64Enc(notifInfo.groupFilePath),
				String.valueOf(notifInfo.imVibrateLevel),
				String.valueOf(notifInfo.imPopup),
				String.valueOf(notifInfo.imNotificationColor),
				String.valueOf(notifInfo.groupVibrateLevel),
				String.valueOf(notifInfo.groupPopup),
				String.valueOf(notifInfo.groupNotificationColor),
				String.valueOf(notifInfo.callVibrateLevel),
				(notifInfo.playSoundsIm ? "1" : "0"),
				(notifInfo.customizationOn ? "1" : "0"),
				(notifInfo.muteOn ? "1" : "0"),
				(notifInfo.notifyOn ? "1" : "0"),
				String.valueOf(notifInfo.muteType),
				DB_Util.getDateTime(notifInfo.muteExpireAt, "-1") });
		return true;
	}

	/**
	 * Keys of cv must be Column constant names, because Column.valueOf throws for others. Flags
	 * and integer levels are written into the SQL as literals, the mute expiry is converted from a
	 * long, file paths are Base64-encoded and bound, and anything else is bound as a string. type
	 * must not be null, since its ordinal is read.
	 */
	protected synchronized void update(ContentValues cv, DB_Common.NotificationType type, String rMobileOrGid) {
		if (cv.size() == 0) {
			return;
		}

		Set<String> valuesSet = cv.keySet();
		Column colEnum = null;
		String colName = null;
		List<Object> bindArgs = new ArrayList<Object>();

		StringBuilder updateQuery = new StringBuilder();
		updateQuery.append("UPDATE ");
		updateQuery.append(TABLE_NAME);
		updateQuery.append(" SET ");

		for (String colName2 : valuesSet) {
			colName = colName2;
			colEnum = Column.valueOf(colName);
			switch (colEnum) {
			case PlaySoundsIm:
			case CustomizationOn:
			case MuteOn:
			case NotifyOn:
				updateQuery.append(colEnum.getCName());
				updateQuery.append("=");
				// A true flag becomes 1, so MuteOn=true appends "muteon=1, ".
				updateQuery.append(cv.getAsBoolean(colName) ? 1 : 0);
				updateQuery.append(", ");
				break;
			case ImVibrateLevel:
			case ImPopup:				
			case ImNotificationColor:
			case GroupVibrateLevel:
			case GroupPopup:
			case GroupNotificationColor:					
			case CallVibrateLevel:
			case MuteType:
				updateQuery.append(colEnum.getCName());
				updateQuery.append("=");
				updateQuery.append(cv.getAsInteger(colName));
				updateQuery.append(", ");
				break;
			case MuteExpireAt:
				updateQuery.append(colEnum.getCName());
				updateQuery.append("=?");
				// The expiry arrives as a long and is stored in DB_Util.getDateTime's text form.
				bindArgs.add(DB_Util.getDateTime(cv.getAsLong(colName)));
				updateQuery.append(", ");
				break;
		
			default: 
				String value = cv.getAsString(colName);
				if (Column.isUserString(colEnum)) {
					value = DB_Util.base64Enc(value);
					updateQuery.append(colEnum.getCName());
					updateQuery.append("=?");
					bindArgs.add(value);
					updateQuery.append(", ");
				} else { // check for int
					if(Column.isInteger(colEnum)) {
					updateQuery.append(colEnum.getCName());
					updateQuery.append("=");
					updateQuery.append(cv.getAsInteger(colName));
					updateQuery.append(", ");
					} else {
						updateQuery.append(colEnum.getCName());
						updateQuery.append("=?");
						bindArgs.add(value);
						updateQuery.append(", ");
					}				
				}
			}
		}
		
		// Strips the trailing ", " left after the last assignment.
		if (updateQuery.length() >= 2) {
			updateQuery.deleteCharAt(updateQuery.length() - 1);
			updateQuery.deleteCharAt(updateQuery.length() - 1);
		}
		updateQuery.append(" WHERE ");
		updateQuery.append(Column.MobileNo.getCName()).append("=?");
		bindArgs.add(mLoginMobile);
		updateQuery.append(" AND ");
		updateQuery.append(Column.Type.getCName()).append("='").append(type.ordinal()).append("'");
		// A Default type ignores rMobileOrGid, so every Default row of the login is updated. Other
		// types also bind rMobileOrGid after the login mobile.
		if (type != DB_Common.NotificationType.Default) {
			updateQuery.append(" AND ");
			updateQuery.append(Column.RMobileNoGid.getCName()).append("=?");
			bindArgs.add(rMobileOrGid);
		}
		
		mSqLiteDb.execSQL(updateQuery.toString(), bindArgs.toArray());
	}

	protected synchronized void delete(DB_Common.NotificationType type, String rMobileOrGid) {
		StringBuilder deleteQuery = new StringBuilder("DELETE FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?");
		List<Object> bindArgs = new ArrayList<Object>();
		bindArgs.add(mLoginMobile);
		
		// A null or Default type leaves only the login filter and deletes every row for the login,
		// as deleteAll does. Any other type removes just the row for that type and rMobileOrGid.
		if(type != null && type != DB_Common.NotificationType.Default) {			
			deleteQuery.append(" AND ");			
			deleteQuery.append(Column.Type.getCName());
			deleteQuery.append("='").append(type.ordinal()).append("'");
			
			deleteQuery.append(" AND ");			
			deleteQuery.append(Column.RMobileNoGid.getCName());
			deleteQuery.append("=?");
			bindArgs.add(rMobileOrGid);
			
		}
		
		mSqLiteDb.execSQL(deleteQuery.toString(), bindArgs.toArray());		
	}

	protected synchronized void deleteAll() {
		String query = "DELETE FROM " + TABLE_NAME + " WHERE "	+ Column.MobileNo.getCName() + "=?";
		mSqLiteDb.execSQL(query, new Object[] { mLoginMobile });
	}

	/**
	 * Gives null rather than an empty list when the login has no rows.
	 */
	protected synchronized List<DB_Common.NotificationInfo> getAll() {
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE "
				+ Column.MobileNo.getCName() + "=?";

		Cursor cursor = mSqLiteDb.rawQuery(query, new String[] { mLoginMobile });
		List<DB_Common.NotificationInfo> ims = getRows(cursor);
		DB_Database.closeCursor(cursor);

		return ims;
	}

	protected synchronized DB_Common.NotificationInfo get(DB_Common.NotificationType type, String rMobileOrGid) {
		StringBuilder selectQuery = new StringBuilder();
		List<String> selectArgs = new ArrayList<String>();
		selectQuery.append("SELECT * FROM " + TABLE_NAME + " WHERE "+ Column.MobileNo.getCName() + "=?");
		selectArgs.add(mLoginMobile);
		
		// A null type is treated as Default. An empty rMobileOrGid drops that filter, so the first
		// row of the type is returned. LIMIT 1 keeps one row either way, and null comes back when
		// none match.
		if (type == null) {
			type = DB_Common.NotificationType.Default;
		}		
		selectQuery.append(" AND ");
		selectQuery.append(Column.Type.getCName());
		selectQuery.append("='").append(type.ordinal()).append("'");
		
		if(!TextUtils.isEmpty(rMobileOrGid)) {
			selectQuery.append(" AND ");
			selectQuery.append(Column.RMobileNoGid.getCName());
			selectQuery.append("=?");
			selectArgs.add(rMobileOrGid);
		}
		selectQuery.append(" LIMIT 1");

		Cursor cursor = mSqLiteDb.rawQuery(selectQuery.toString(), selectArgs.toArray(new String[selectArgs.size()]));
		List<DB_Common.NotificationInfo> ims = getRows(cursor);
		DB_Database.closeCursor(cursor);

		if ((ims == null) || (ims.size() == 0)) {
			return null;
		}

		DB_Common.NotificationInfo im = ims.get(0);
		return im;
	}

	/**
	 * Returns null for a null or empty cursor; the caller closes it. Integer columns come from
	 * getInt and every other column from getString, with file paths decoded. A column missing from
	 * the result keeps the NotificationInfo default, and GId falls to the default case, so it is
	 * never copied.
	 */
	private synchronized List<DB_Common.NotificationInfo> getRows(Cursor cursor) {
		if ((cursor == null) || (cursor.getCount() == 0)) {
			return null;
		}

		if (!cursor.moveToFirst()) {
			return null;
		}

		DB_Common.NotificationInfo imObj = null;
		List<DB_Common.NotificationInfo> lst = new ArrayList<DB_Common.NotificationInfo>();

		do {
			imObj = new DB_Common.NotificationInfo(); // create one object for each row
			for (Column col : Column.values()) {
				int coli = cursor.getColumnIndex(col.getCName());
				if (coli == -1) {
					continue;
				}
				int ival = -1;
				String value = "";
				if(Column.isInteger(col)) {
					ival = cursor.getInt(coli);					
				} else {
					value = cursor.getString(coli);
					if (Column.isUserString(col)) {
						value = MocaUtil.base64Decode(value);
					}
				}
				switch (col) {
				case MobileNo:
					imObj.mobile = value;
					break;
				case Type:
					imObj.setType(ival);
					break;
				case ImVibrateLevel: 					
					imObj.imVibrateLevel = ival;
					break;
				case ImPopup:
					imObj.imPopup = ival;
					break;
				case ImNotificationColor:
					imObj.imNotificationColor = ival;
					break;
					
				case GroupVibrateLevel: 					
					imObj.groupVibrateLevel = ival;
					break;
				case GroupPopup:
					imObj.groupPopup = ival;
					break;
				case GroupNotificationColor:
					imObj.groupNotificationColor = ival;
					break;
					
				case CallVibrateLevel:
					imObj.callVibrateLevel = ival;
					break;
					
				case PlaySoundsIm:
					// Any non-zero stored value reads as true, which matches the 1 or 0 written by
					// insert and update.
					imObj.playSoundsIm = (ival == 0 ? false :  true);
					break;
					
				case CustomizationOn:
					imObj.customizationOn = (ival == 0 ? false :  true);
					break;
					
				case MuteOn:
					imObj.muteOn = (ival == 0 ? false :  true);
					break;
					
				case NotifyOn :
					imObj.notifyOn = (ival == 0 ? false : true);
					break;
					
				case MuteType:
					imObj.muteType = ival;
					break;
					
				case RMobileNoGid:
					imObj.rMobileOrGid = value;
					break;
				case ImFilePath:
					imObj.imFilePath = value;
					break;
				case CallFilePath:
					imObj.callFilePath = value;
					break;
				case GroupFilePath : 
					imObj.groupFilePath = value;
					break;
					
				case MuteExpireAt:
					// An expiry that DB_Util.getDateTime cannot parse becomes -1.
					imObj.muteExpireAt = DB_Util.getDateTime(value, -1L);
					break;
				default:
					break;
				}
			}
			// normalize runs only after every column is copied, so it sees the whole row.
			imObj.normalize();
			lst.add(imObj);
		} while (cursor.moveToNext());

		return lst;
	}

	public synchronized void changeAccount(String newMobileNo) {
		String query = "UPDATE " + TABLE_NAME + " SET "
				+ Column.MobileNo.getCName() + "=?"
				+ " WHERE " + Column.MobileNo.getCName() + "=?";
		// The WHERE binds the old mLoginMobile, so the field changes only after the rows have
		// moved.
		mSqLiteDb.execSQL(query, new Object[] { newMobileNo, mLoginMobile });
		mLoginMobile = newMobileNo;
	}
}
