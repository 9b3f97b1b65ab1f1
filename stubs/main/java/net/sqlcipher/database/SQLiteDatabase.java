/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (android-database-sqlcipher 4.x),
 * whose native library is built for phones only and can't load in a JVM. It hands every call on to
 * Android's own android.database.sqlite.SQLiteDatabase, which Robolectric runs for real.
 * The password (key) is accepted and NOT used: the database file is plain SQLite, not encrypted.
 * The cipher settings given through rawExecSQL ("PRAGMA cipher_...", "PRAGMA kdf_iter") have
 * nothing to set here and are ignored. Only the members the engine calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

public final class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory,
                OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                              SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        if (hook != null) {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    public void close() {
        mDb.close();
    }

    public void rawExecSQL(String sql) {
        String s = sql.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.startsWith("pragma cipher_") || s.startsWith("pragma kdf_iter")) {
            return;
        }
        mDb.execSQL(sql);
    }

    public int getVersion() {
        return mDb.getVersion();
    }

    public void setVersion(int version) {
        mDb.setVersion(version);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new Result(mDb.rawQuery(sql, selectionArgs));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        String[] s = null;
        if (args != null) {
            s = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                s[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return rawQuery(sql, s);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    private static final class Result extends CursorWrapper implements net.sqlcipher.Cursor {
        Result(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
