/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called before and after the key
 * is applied when a database is opened. See SQLiteDatabase in this folder.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
