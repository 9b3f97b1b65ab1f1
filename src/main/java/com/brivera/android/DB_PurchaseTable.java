/*
 * Stores purchase rows in an encrypted SQLite table, keyed by purchase id and limited to the
 * logged-in mobile number held in mLoginMobile. init must run once to bind the database. create
 * must set the mobile number before any read or write, because every query filters on it. SQL text
 * is built by string concatenation, with quoted text passed through escape and the remark column
 * Base64-encoded on write and decoded in getRows. Dates are stored as formatted date-time strings
 * and read back as epoch milliseconds, and every method is synchronized on the single instance.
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

final class DB_PurchaseTable {

   protected static final String TAG = "DB_PurchaseTable";
   private static final String TABLE_NAME = DB_QueryTemplate.TBL_MOCA_PURCHASE;
   private static final int VERSION = 1;
   /**
    * Single shared instance; it stays null until init runs, so getInstance returns null before
    * then.
    */
   private static DB_PurchaseTable mInstance = null;
   private final SQLiteDatabase mSqLiteDb;
   /**
    * Mobile number that every query and update filters on; it is empty until create or
    * changeAccount sets it.
    */
   private String mLoginMobile = "";

   private DB_PurchaseTable(SQLiteDatabase sqLiteDb) {
      mSqLiteDb = sqLiteDb;
   }

   /**
    * Only the first call binds a database; later calls keep the original instance even when given
    * a different database.
    */
   protected static synchronized void init(SQLiteDatabase sqLiteDb) {
      if (mInstance == null) {
         mInstance = new DB_PurchaseTable(sqLiteDb);
      }
   }

   protected static DB_PurchaseTable getInstance() {
      return mInstance;
   }

   // Doubles single quotes so the value can sit inside a quoted SQL literal
   private static String escape(String value) {
      // String.valueOf turns a null value into the text null instead of throwing.
      return String.valueOf(value).replace("'", "''");
   }

   /**
    * Records the table version, remembers the mobile number used by all later filters, then runs
    * the create statement from DB_QueryTemplate.
    */
   protected synchronized void create(String mobileNo) {
      DB_Util.dropTableOnVersionUpdate(mSqLiteDb, TABLE_NAME, VERSION);

      mLoginMobile = mobileNo;
      String sqlQuery = DB_QueryTemplate.TBL_MOCA_PURCHASE_CREATE_QRY;
      mSqLiteDb.execSQL(sqlQuery);
   }

   /**
    * Returns false without writing when get already finds this pid for the current mobile number;
    * otherwise it inserts and returns true. get returns null for an empty pid, so an empty pid
    * always passes this check.
    */
   protected synchronized boolean insert(DB_Common.PurchaseValue purchase) {
      DB_Common.PurchaseValue row = get(purchase.pid);
      if (null != row) {
         return false;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("INSERT INTO ").append(TABLE_NAME);

      sb.append("(").append(Column.Pid.getCName()).append(", ").append(Column.MobileNo.getCName()).append(", ").append(Column.FeatureType.getCName()).append(", ").append(Column.ActivateDate.getCName()).append(", ").append(Column.ExpiryDate.getCName()).append(", ").append(Column.Validity.getCName()).append(", ").append(Column.Status.getCName()).append(", ").append(Column.SyncStatus.getCName()).append(", ").append(Column.LocalIp.getCName()).append(", ").append(Column.PublicIp.getCName()).append(", ").append(Column.Remark.getCName()).append(")");

      // Values follow the column list order: isPremium goes into featuretype as 1 or 0, status and
      // syncStatus as enum ordinals, and remark Base64-encoded. Dates go through
      // getDateTime(long), which writes the current time for a value of zero or less.
      sb.append(" values(").append("'").append(escape(purchase.pid)).append("', ").append("'").append(escape(purchase.mobileNo)).append("', ").append(purchase.isPremium ? 1 : 0).append(", ").append("'").append(DB_Util.getDateTime(purchase.activateDate)).append("', ").append("'").append(DB_Util.getDateTime(purchase.expiryDate)).append("', ").append(purchase.validity).append(", ").append("'").append(purchase.status.ordinal()).append("', ").append("'").append(purchase.syncStatus.ordinal()).append("', ").append("'").append(escape(purchase.localIp)).append("', ").append("'").append(escape(purchase.publicIp)).append("', ").append("'").append(DB_Util.base64Enc(purchase.remark)).append("'").append(")");

      String sqlQuery = sb.toString();
      mSqLiteDb.execSQL(sqlQuery);
      return true;
   }

   /**
    * Builds one SET clause from the ContentValues keys, which must be Column constant names such
    * as Status, not the lower-case SQL names; Column.valueOf throws IllegalArgumentException for
    * any other key. An empty ContentValues returns before the database is touched.
    */
   protected synchronized void update(ContentValues contentValue, String pid) {
      Set<String> keys = contentValue.keySet();
      if (keys.size() == 0) {
         return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("UPDATE ");
      sb.append(TABLE_NAME);
      sb.append(" SET ");

      for (String key : keys) {
         Column column = Column.valueOf(key);
         String value = contentValue.getAsString(key);

         switch (column) {
            // The value is read as boolean text and stored as 1 or 0, falling back to 0 when it
            // does not parse.
            case FeatureType: {
               sb.append(column.getCName());
               sb.append("=");
               sb.append(MocaUtil.parseBoolean(value, false) ? 1 : 0);
               sb.append(", ");
               break;
            }
            // Text that does not parse as an int is written as -1.
            case Validity:
            case Status:
            case SyncStatus: {
               sb.append(column.getCName());
               sb.append("=");
               sb.append(MocaUtil.parseInt(value, -1));
               sb.append(", ");
               break;
            }
            // getAsLong reads the date as epoch milliseconds; zero or less is written as the
            // current time.
            case ActivateDate:
            case ExpiryDate: {
               sb.append(column.getCName());
               sb.append("=");
               sb.append("'");
               sb.append(DB_Util.getDateTime(contentValue.getAsLong(key)));
               sb.append("'");
               sb.append(", ");
               break;
            }
            // All other columns, including Pid and MobileNo, are written as quoted text; only
            // Remark is Base64-encoded first.
            default: {
               if (Column.isUserString(column)) {
                  value = DB_Util.base64Enc(value);
               }

               sb.append(column.getCName());
               sb.append("=");
               sb.append("'");
               sb.append(escape(value));
               sb.append("'");
               sb.append(", ");
               break;
            }
         }
      }

      // Drop the trailing ", "
      if (sb.length() >= 2) {
         // Every branch appends ", " after its pair and keys is non-empty, so removing the last
         // two characters leaves a valid SET list.
         sb.deleteCharAt(sb.length() - 1);
         sb.deleteCharAt(sb.length() - 1);
      }

      // The match is on both the current mobile number and pid, so the same pid stored under
      // another number is left unchanged.
      sb.append(" WHERE ").append(Column.MobileNo.getCName()).append("=").append("'").append(escape(mLoginMobile)).append("'").append(" AND ").append(Column.Pid.getCName()).append("=").append("'").append(escape(pid)).append("'");

      String sqlQuery = sb.toString();
      mSqLiteDb.execSQL(sqlQuery);
   }

   /**
    * Returns every row for the current mobile number, or an empty list when none match.
    */
   protected synchronized List<DB_Common.PurchaseValue> getAll() {
      String sqlQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=" + "'" + escape(mLoginMobile) + "'";

      Cursor cursor = mSqLiteDb.rawQuery(sqlQuery, null);
      List<DB_Common.PurchaseValue> rows = getRows(cursor);
      DB_Database.closeCursor(cursor);
      return rows;
   }

   /**
    * A null or empty pid returns null without a query; when several rows match, only the first is
    * returned.
    */
   protected synchronized DB_Common.PurchaseValue get(String pid) {
      if (TextUtils.isEmpty(pid)) {
         return null;
      }
      String sqlQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=" + "'" + escape(mLoginMobile) + "'" + " AND " + Column.Pid.getCName() + " " + "='" + escape(pid) + "'";

      Cursor cursor = mSqLiteDb.rawQuery(sqlQuery, null);
      List<DB_Common.PurchaseValue> rows = getRows(cursor);
      DB_Database.closeCursor(cursor);
      if (rows.size() != 0) {
         return rows.get(0);
      }

      return null;
   }

   /**
    * Maps each cursor row to a PurchaseValue by looking up every Column by name; columns missing
    * from the result are skipped and keep the object's defaults. A null or empty cursor gives an
    * empty list. The cursor is not closed here; each caller closes it.
    */
   private synchronized List<DB_Common.PurchaseValue> getRows(Cursor cursor) {
      List<DB_Common.PurchaseValue> rows = new ArrayList<>();

      if (cursor != null && cursor.getCount() != 0) {
         if (!cursor.moveToFirst()) {
            return rows;
         }

         do {
            DB_Common.PurchaseValue r = new DB_Common.PurchaseValue();

            for (Column column : Column.values()) {
               int index = cursor.getColumnIndex(column.getCName());

               if (index == -1) {
                  continue;
               }

               String value = cursor.getString(index);

               // Remark is decoded before the switch, so r.remark holds the plain text.
               if (Column.isUserString(column)) {
                  value = DB_Util.base64Dec(value);
               }

               switch (column) {
                  case FeatureType: {
                     r.isPremium = MocaUtil.parseBoolean(value, false);
                     break;
                  }
                  case Validity: {
                     r.validity = MocaUtil.parseInt(value, -1);
                     break;
                  }
                  case Status: {
                     r.setStatus(MocaUtil.parseInt(value, -1));
                     break;
                  }
                  case SyncStatus: {
                     r.setSyncStatus(MocaUtil.parseInt(value, -1));
                     break;
                  }
                  // Stored date strings are parsed back to epoch milliseconds; empty, -1 or
                  // unparseable text gives -1.
                  case ActivateDate: {
                     r.activateDate = DB_Util.getDateTime(value, -1);
                     break;
                  }
                  case ExpiryDate: {
                     r.expiryDate = DB_Util.getDateTime(value, -1);
                     break;
                  }
                  case Pid: {
                     r.pid = value;
                     break;
                  }
                  case MobileNo: {
                     r.mobileNo = value;
                     break;
                  }
                  case LocalIp: {
                     r.localIp = value;
                     break;
                  }
                  case PublicIp: {
                     r.publicIp = value;
                     break;
                  }
                  case Remark: {
                     r.remark = value;
                     break;
                  }
               }
            }

            rows.add(r);
         } while (cursor.moveToNext());
      }

      return rows;
   }

   /**
    * Moves every row from the current mobile number to the new one, then switches the filter; if
    * execSQL throws, mLoginMobile keeps the old number.
    */
   public synchronized void changeAccount(String mobileNo) {
      String sql = "UPDATE " + TABLE_NAME + " SET " + Column.MobileNo.getCName() + "=" + "'" + escape(mobileNo) + "'" + " WHERE " + Column.MobileNo.getCName() + "=" + "'" + escape(mLoginMobile) + "'";

      mSqLiteDb.execSQL(sql);
      mLoginMobile = mobileNo;
   }

   /**
    * Returns true when there is nothing to delete, which includes a count of -1 when no cursor
    * came back; otherwise returns true only if the row count fell. For example, 3 rows before and
    * 0 after gives true.
    */
   protected synchronized boolean deleteAll() {
      String sqlQuery = "DELETE FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + "=" + "'" + escape(mLoginMobile) + "'";

      int before = getCount();

      if (before <= 0) {
         return true;
      }

      mSqLiteDb.execSQL(sqlQuery);

      int after = getCount();

      return before > after;
   }

   /**
    * Counts by selecting every matching row and reading the cursor count; it returns -1 when
    * rawQuery gives no cursor.
    */
   private synchronized int getCount() {
      String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + Column.MobileNo.getCName() + " = '" + escape(mLoginMobile) + "'";

      Cursor cursor = mSqLiteDb.rawQuery(sql, null);

      int count = -1;
      if (cursor != null) {
         count = cursor.getCount();
         DB_Database.closeCursor(cursor);
      }

      return count;
   }

   /**
    * The constant names are the keys update expects in ContentValues, and each string is the SQL
    * column name.
    */
   protected enum Column {
      Pid("pid"),
      MobileNo("mobileno"),
      FeatureType("featuretype"),
      ActivateDate("activatedate"),
      ExpiryDate("expirydate"),
      Validity("validity"),
      Status("status"),
      SyncStatus("syncstatus"),
      LocalIp("localip"),
      PublicIp("publicip"),
      Remark("remark");
      private final String name;

      Column(String name) {
         this.name = name;
      }

      private String getCName() {
         return name;
      }

      /**
       * Only Remark is treated as free user text, Base64-encoded on write and decoded on read.
       */
      public static boolean isUserString(Column column) {
         switch (column) {
            case Remark:
               return true;
            default:
               return false;
         }
      }
   }
}
