/*
 * Caches folder listings in SQLite. A parent table keys folders by name and last-modified time,
 * and a path table holds entries linked to a parent through parent_id. getParentId finds or
 * inserts a parent row and returns its id, and addSinglePath then stores a path under that id
 * unless an identical row exists. The constructor opens both handles, so the first construction on
 * a device runs onCreate, and SQLClose closes them. getParentList and getPathListSameParentId
 * refill one shared list each, so a list returned earlier changes on the next call.
 */
package com.ixrofen.filepicker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SQLiteHandler extends SQLiteOpenHelper {

	private static final String TAG = "SQLiteHandler";
	protected static final boolean ENABLE = false;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "file_manager";
	private static final String TABLE_PATH = "cache_path_list";
	private static final String KEY_PATH_ID = "path_id";
	private static final String KEY_PATH_NAME = "path_name";
	private static final String KEY_PATH_LAST_MODIFIED = "path_last_modified";
	private static final String KEY_PARENT_ID = "parent_id";
	private static final String TABLE_PARENT = "cache_parent_list";
	private static final String KEY_PARENT_NAME = "parent_name";
	private static final String KEY_PARENT_LAST_MODIFIED = "parent_lastMod";
	/**
	 * parent_id has TEXT affinity, so the long that addSinglePath puts is stored as text. That is
	 * why lookups compare it against string arguments.
	 */
	private static final String CREATE_PATH_TABLE = "CREATE TABLE " + TABLE_PATH + "(" + KEY_PATH_ID
			+ " INTEGER PRIMARY KEY," + KEY_PATH_NAME + " TEXT," + KEY_PARENT_ID + " TEXT," + KEY_PATH_LAST_MODIFIED
			+ " INTEGER)";
	private static final String CREATE_PARENT_TABLE = "CREATE TABLE " + TABLE_PARENT + "(" + KEY_PARENT_ID
			+ " INTEGER PRIMARY KEY," + KEY_PARENT_NAME + " TEXT," + KEY_PARENT_LAST_MODIFIED + " INTEGER)";

	private SQLiteDatabase mSQLiteWriteDatabase;
	private SQLiteDatabase mSQLiteReadDatabase;
	private ArrayList<CacheParentObject> mCacheParentObjectsList = null;
	private ArrayList<String> mPathList;

	protected SQLiteHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// SQLiteOpenHelper normally returns the same open database for both calls, which is how
		// the read handle can also run the delete statements in the clear methods.
		mSQLiteWriteDatabase = this.getWritableDatabase();
		mSQLiteReadDatabase = this.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PATH_TABLE);
		db.execSQL(CREATE_PARENT_TABLE);
	}

	/**
	 * An upgrade drops both tables, so all cached rows are lost and rebuilt on demand.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PATH);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PARENT);

		// Create tables again
		onCreate(db);

	}

	/**
	 * Lookup order: a row with the same name and last-modified time returns its id. Failing that,
	 * a row with the same name returns its id without updating its stored time. Otherwise a new
	 * row is inserted, and insert's rowid, or -1 on failure, is returned. Example: a folder cached
	 * with time 100 and now at 200 misses the first query, matches id 3 by name, and gets 3 while
	 * the row still says 100.
	 */
	protected long getParentId(CacheParentObject object) {
		long mParentId;

		mParentId = isDataAlreadyExistsParent(object.getParentName(), "" + object.getParentLastMod());
		if (mParentId == -1) { // Data is not present in Parent table
			ContentValues cv = new ContentValues(); // Add that into table
			cv.put(KEY_PARENT_NAME, object.getParentName());
			cv.put(KEY_PARENT_LAST_MODIFIED, object.getParentLastMod());
			long id = checkParentFolderPresent(object.getParentName());
			// check same parent folder is present or not
			return (id == -1) ? mSQLiteWriteDatabase.insert(TABLE_PARENT, null, cv) : id;
		}

		return mParentId;
	}

	/**
	 * Returns the first matching parent id, or -1 when no row has that name.
	 */
	public long checkParentFolderPresent(String parentName) {
		long id;
		Cursor cursor = mSQLiteWriteDatabase.query(TABLE_PARENT, new String[]{KEY_PARENT_ID}, "parent_name = ?",
				new String[]{parentName}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getLong(0);
			cursor.close();
			return id;
		}
		return -1;
	}

	public void addSinglePath(CachePathObject object, long parentId) {

		// The insert is skipped only when name, parent and time all match. A path whose time
		// changed gets a second row under the same parent.
		if (!isDataAlreadyExistsPath(object.getPathName(), "" + parentId, "" + object.getLastMod())) {
			ContentValues values = new ContentValues();
			values.put(KEY_PATH_NAME, object.getPathName());
			values.put(KEY_PARENT_ID, parentId);
			values.put(KEY_PATH_LAST_MODIFIED, object.getLastMod());
			mSQLiteWriteDatabase.insert(TABLE_PATH, null, values);
		}
	}

	/**
	 * Returns null when no row has that id.
	 */
	public CachePathObject getPath(int id) {
		CachePathObject path = null;
		Cursor cursor = mSQLiteReadDatabase.query(TABLE_PATH,
				new String[]{KEY_PATH_ID, KEY_PATH_NAME, KEY_PARENT_ID, KEY_PATH_LAST_MODIFIED}, "path_id=?",
				new String[]{String.valueOf(id)}, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			path = new CachePathObject(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getInt(2));
			cursor.close();
			return path;
		}
		return null;
	}

	/**
	 * Reads every path row by column position in CREATE_PATH_TABLE order: id, name, parent_id,
	 * last modified. If an error occurs, the rows read so far are returned.
	 */
	public ArrayList<CachePathObject> getPathList() {

		ArrayList<CachePathObject> pathlist = new ArrayList<CachePathObject>();

		try {
			String selectQuery = "SELECT  * FROM " + TABLE_PATH;

			Cursor cursor = mSQLiteWriteDatabase.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					CachePathObject path = new CachePathObject();
					path.setID(Integer.parseInt(cursor.getString(0)));
					path.setPathName(cursor.getString(1));
					path.setParentId(cursor.getInt(2));
					path.setLastMod(cursor.getLong(3));

					pathlist.add(path);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		}
		return pathlist;
	}

	/**
	 * Returns the shared list after clearing it and refilling it with every parent row. On an
	 * error it holds whatever was read before the failure.
	 */
	public ArrayList<CacheParentObject> getParentList() {

		try {
			if (mCacheParentObjectsList == null)
				mCacheParentObjectsList = new ArrayList<CacheParentObject>();
			mCacheParentObjectsList.clear();
			String selectQuery = "SELECT  * FROM " + TABLE_PARENT;

			Cursor cursor = mSQLiteWriteDatabase.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					CacheParentObject parent = new CacheParentObject();
					parent.setID(Integer.parseInt(cursor.getString(0)));
					parent.setParentName(cursor.getString(1));
					parent.setParentLastMod(cursor.getLong(2));

					mCacheParentObjectsList.add(parent);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return mCacheParentObjectsList;
		} catch (Exception e) {
			return mCacheParentObjectsList;
		}
	}

	/**
	 * Collects the names of every path whose parent_id matches the given string, reusing the
	 * shared list.
	 */
	public ArrayList<String> getPathListSameParentId(String parentId) {
		try {
			if (mPathList == null)
				mPathList = new ArrayList<String>();
			if (!mPathList.isEmpty()) {
				mPathList.clear();
			}

			String selectQuery = "SELECT path_name FROM " + TABLE_PATH + " WHERE parent_id = ?";
			Cursor cursor = mSQLiteWriteDatabase.rawQuery(selectQuery, new String[]{parentId});

			if (cursor.moveToFirst()) {
				do {
					mPathList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();

			return mPathList;
		} catch (Exception e) {
			return mPathList;
		}

	}

	/**
	 * Rewrites the row with the object's id and returns the number of rows changed, 0 when no row
	 * has that id.
	 */
	public int updateTable(CachePathObject path) {
		ContentValues values = new ContentValues();
		values.put(KEY_PATH_NAME, path.getPathName());
		values.put(KEY_PARENT_ID, path.getParentId());
		values.put(KEY_PATH_LAST_MODIFIED, path.getLastMod());

		// updating row
		return mSQLiteWriteDatabase.update(TABLE_PATH, values, KEY_PATH_ID + " = ?",
				new String[]{String.valueOf(path.getID())});
	}

	/**
	 * Deletes every row with this name under any parent.
	 */
	public void deletePath(String pathToDelete) {
		mSQLiteWriteDatabase.delete(TABLE_PATH, "path_name = ?", new String[]{pathToDelete});
	}

	/**
	 * Counts rows by fetching all of them and reading the cursor's size.
	 */
	public int getPathTableCount() {
		String countQuery = "SELECT  * FROM " + TABLE_PATH;
		Cursor cursor = mSQLiteReadDatabase.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * True only when a row matches all three of name, parent id and last-modified time.
	 */
	public boolean isDataAlreadyExistsPath(String sPathName, String sParentID, String sLastMod) {
		boolean isDataExists;
		Cursor cursor = mSQLiteReadDatabase.query(TABLE_PATH, new String[]{KEY_PATH_NAME, KEY_PARENT_ID,
				KEY_PATH_LAST_MODIFIED}, KEY_PATH_NAME + " = ? and " + KEY_PARENT_ID + " = ? and "
				+ KEY_PATH_LAST_MODIFIED + " = ?", new String[]{sPathName, sParentID, sLastMod}, null, null, null,
				null);
		isDataExists = cursor.moveToFirst();
		cursor.close();
		return isDataExists;
	}

	/**
	 * The -1 result for no match is the value getParentId checks before inserting.
	 */
	public long isDataAlreadyExistsParent(String sParentName, String sParentLastMod) {
		long id;
		Cursor cursor = mSQLiteReadDatabase.query(TABLE_PARENT, new String[]{KEY_PARENT_ID}, KEY_PARENT_NAME
				+ " = ? and " + KEY_PARENT_LAST_MODIFIED + " = ?", new String[]{sParentName, sParentLastMod}, null,
				null, null, null);
		if ((cursor != null) && cursor.moveToFirst()) {
			id = cursor.getLong(0);
			cursor.close();
			return id;
		} else if (cursor != null)
			cursor.close();
		return -1;
	}

	public void clearPathTable() {
		mSQLiteReadDatabase.execSQL("delete from " + TABLE_PATH);
	}

	public void clearParentTable() {
		mSQLiteReadDatabase.execSQL("delete from " + TABLE_PARENT);
	}

	/**
	 * Both handles are closed, and the other methods use them, so this object is not meant to be
	 * used after this call.
	 */
	public void SQLClose() {
		this.mSQLiteWriteDatabase.close();
		this.mSQLiteReadDatabase.close();
	}

}
