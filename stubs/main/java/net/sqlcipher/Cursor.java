/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (android-database-sqlcipher), whose native library is
 * built for phones only and can't load here. It is Android's own Cursor; see
 * net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
