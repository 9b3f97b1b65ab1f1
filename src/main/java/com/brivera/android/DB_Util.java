/*
 * Provides shared helpers for the encrypted database. It chooses a SQLCipher hook that opens a
 * connection with version-3 compatibility settings, and it probes the cipher version of the
 * existing database file. It converts between epoch milliseconds and the "yyyy-MM-dd HH:mm:ss"
 * strings stored in tables, wraps Base64 from MocaUtil, and records table versions in
 * MocaSharedPref. The detected cipher version is cached in mSqlCipherVer and also kept under the
 * scdbver preference. prepareHook reads both to decide whether the compatibility hook is needed.
 */
package com.brivera.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DB_Util {

   private static final String TAG = "DB_Util";
   /**
    * Built with the default locale when the class loads; init rebuilds it so a changed default
    * locale takes effect.
    */
   private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
   /**
    * Cached cipher version; once it is non-empty, getSqlCipherVer returns it without opening the
    * database again.
    */
   private static String mSqlCipherVer = "";
   private static final String SQL_CIPHER_DB_VERSION = "scdbver";

   public static void init() {
      DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
   }

   /**
    * Returns null when the database should open with the library defaults, or a hook that applies
    * version-3 cipher settings after keying. An expDate of -1 only fills an empty scdbver
    * preference from the detected version and returns null. A detected version starting with "3."
    * also returns null.
    */
   protected static SQLiteDatabaseHook prepareHook(Context context, long expDate, String dbKey) {
       String cipherVer = getSqlCipherVer(context, dbKey);
       String sharedPrefVal = MocaSharedPref.getString(SQL_CIPHER_DB_VERSION, "");
       if (expDate == -1) {
           if (TextUtils.isEmpty(sharedPrefVal) && (!TextUtils.isEmpty(cipherVer))) {
               MocaSharedPref.putString(SQL_CIPHER_DB_VERSION, cipherVer);
           }
           return null;
       }
       else if (cipherVer.startsWith("3.")) {
           return null;
       }

       Calendar cal2 = Calendar.getInstance();
       // With nothing stored yet, an expiry before the first fixed cutoff records version 3 in
       // preferences. sharedPrefVal was read earlier, so the check below still sees the old, empty
       // value.
       if (TextUtils.isEmpty(sharedPrefVal) && (! TextUtils.isEmpty(cipherVer))) {
           cal2.set(2021, 1, 12, 23, 59);
           if (expDate < cal2.getTimeInMillis()) {
                MocaSharedPref.putString(SQL_CIPHER_DB_VERSION,"3.5.9");
           }
       }

       cal2.set(2021, 1, 17, 12, 0);
       // A stored version that is not 3.x, together with an expiry at or after the second cutoff,
       // opens with the defaults; every other case gets the compatibility hook.
       if ((! TextUtils.isEmpty(sharedPrefVal)) && (! sharedPrefVal.startsWith("3.")) && (expDate >= cal2.getTimeInMillis())) {
           return null;
       }
       return new SQLiteDatabaseHook() {
           @Override
           public void preKey(SQLiteDatabase database) {
           }

           @Override
           public void postKey(SQLiteDatabase database) {
               try {
                   database.rawExecSQL("PRAGMA cipher_compatibility=3;");
                   database.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                   database.rawExecSQL("PRAGMA kdf_iter = 64000;");
                   database.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                   database.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
               } catch (Exception e) {
                   throw e;
               }
           }
       };
   }

   /**
    * Gives the same version-3 settings as prepareHook, without any of its checks.
    */
   protected static SQLiteDatabaseHook forcePrepareHook() {
       return new SQLiteDatabaseHook() {
           @Override
           public void preKey(SQLiteDatabase database) {
           }

           @Override
           public void postKey(SQLiteDatabase database) {
               try {
                   database.rawExecSQL("PRAGMA cipher_compatibility=3;");
                   database.rawExecSQL("PRAGMA cipher_page_size = 1024;");
                   database.rawExecSQL("PRAGMA kdf_iter = 64000;");
                   database.rawExecSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1;");
                   database.rawExecSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1;");
               } catch (Exception e) {
                   throw e;
               }
           }
       };
   }

   protected static String getSqlCipherVer(Context context, String dbKey) {
      if (!TextUtils.isEmpty(mSqlCipherVer)) {
         return mSqlCipherVer;
      }
      else if ((context == null) ||
               (TextUtils.isEmpty(dbKey)))
      {
         return mSqlCipherVer;
      }
      if (!MocaImpl.mIsVersionChanged) {
         MocaSharedPref.getString(SQL_CIPHER_DB_VERSION, "");
      }

      SQLiteDatabaseHook cipherVerHook = new SQLiteDatabaseHook() {
         @Override
         public void preKey(SQLiteDatabase database) {
            // The version text is the first column of the first row; no row leaves it empty.
            Cursor cursor = database.rawQuery("PRAGMA cipher_version", null);
            String cipherVer = "";
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  cipherVer = cursor.getString(0);
               }
               cursor.close();
            }
            mSqlCipherVer = cipherVer;
         }

         @Override
         public void postKey(SQLiteDatabase database) {
            Cursor cursor = database.rawQuery("PRAGMA cipher_version", null);
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  cursor.getString(0);
               }
               cursor.close();
            }
         }
      };

      try {
         File databaseFile = context.getDatabasePath(DB_Database.DATABASE_NAME);
         if (databaseFile.exists()) {
            SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), dbKey, null, SQLiteDatabase.OPEN_READWRITE, cipherVerHook).close();
         }
         else {
            mSqlCipherVer = "4.4.2 community";
         }
      }
      catch (Exception e) {}

      // A null column value becomes empty, so callers can call startsWith on the result without a
      // null check.
      if (mSqlCipherVer == null) {
         mSqlCipherVer = "";
      } else {
         mSqlCipherVer = mSqlCipherVer.trim();
      }
      return mSqlCipherVer;
   }

   /**
    * Any time of zero or less formats the current moment instead; for example, 0 gives now and 1
    * gives one millisecond after the epoch.
    */
   protected static String getDateTime(long time) {
      if (time > 0) {
         return DATE_FORMAT.format(new Date(time));
      }

      return DATE_FORMAT.format(new Date());
   }

   protected static String getDateTime(long time, String nullValue) {
      // Values of 1 or less return nullValue, so both 0 and the -1 marker map to it.
      if (time <= 1) {
         return nullValue;
      }

      return DATE_FORMAT.format(new Date(time));
   }

   /**
    * Parses with a fresh formatter; empty, blank or "-1" input, or any parse exception, returns
    * defaultValue.
    */
   protected static long getDateTime(String time, long defaultValue) {
      Date date;

      try {
         if (!TextUtils.isEmpty(time) &&
             (0 != time.trim().length()) &&
             (!time.equals("-1")))
         {
             SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
             date = df.parse(time);
             if (null != date) {
                 return date.getTime();
             }
         }
      } catch (Exception e) {
      }

      return defaultValue;
   }

    protected static String base64Enc(String str) {
       return MocaUtil.base64Encode(str);
    }

    protected static String base64Dec(String str) {
       return MocaUtil.base64Decode(str);
    }

    // Only records the new table version; the table itself is kept
    public static void dropTableOnVersionUpdate(SQLiteDatabase db, String tableName, int version) {
        // The stored version is read under tableName plus "ver" and defaults to version itself, so
        // a first run stores nothing; the preference is raised only when it is lower.
        int savedVer = MocaSharedPref.getInt(false, tableName + "ver", version);
        if (savedVer < version) {
            MocaSharedPref.putInt(tableName + "ver", version);
        }
    }


}
