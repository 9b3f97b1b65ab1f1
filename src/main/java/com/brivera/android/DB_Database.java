/*
 * Opens one SQLCipher database file, named after the app, and connects the table singletons to it.
 * The expected order is: init opens the file with the given key; initTables sets the stored schema
 * version and creates the account table; setLoginMobileNo creates every per-account table for the
 * logged-in country code and mobile; changeAccount and deleteAccount then rewrite or clear rows
 * keyed by that login. mIsReady gates each later step, so nothing touches the database unless an
 * open succeeded. The table-level methods are synchronized on this instance.
 */
package com.brivera.android;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * This class provides interfaces for SQL.
 */
final class DB_Database {
    private static final String TAG = "DB_Database";

    protected static final boolean ENABLE_ADHOC_DROP_TABLE_IF_REQUIRED = false;

    /**
     * The lower-cased app name with "_db" appended, evaluated once when the class loads, so
     * MocaImpl.mAppName must already be set at that point.
     */
    protected static final String DATABASE_NAME = (MocaImpl.mAppName.toLowerCase(Locale.getDefault()) + "_db");
    /**
     * Written into the database header by initTables whenever the stored version differs.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * Byte size of the file, captured just before opening; it stays -1 until init runs and reads 0
     * when the file did not yet exist.
     */
    private static long mDbFileSize = -1;
    private SQLiteDatabase mSqLiteDb = null;
    private boolean mIsReady = false;
    /**
     * Last login applied by setLoginMobileNo or changeAccount; both fields start empty, so the
     * first real account always counts as a change.
     */
    private String mLoginCCode = "";
    private String mLoginMobile = "";

    /**
     * Returns true only if one of up to two open attempts succeeds; an exception from either
     * attempt shows up only through the return value and mIsReady.
     */
    public boolean init(Context zContext, String zMkey, SQLiteDatabaseHook hook) {
        File dbFile = zContext.getDatabasePath(DATABASE_NAME);
        // Below API 24 the parent databases directory is created by hand before the open call
        // needs it.
        if (Build.VERSION.SDK_INT < 24) {
            File p = dbFile.getParentFile();
            if (null != p) {
                if (false == p.exists()) { p.mkdir(); }
            }
        }
        // Measured before openOrCreateDatabase, so a file created by this call reads as 0 here.
        mDbFileSize = dbFile.length();

        try {
            mSqLiteDb = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), zMkey, null, hook);
            mIsReady = true;
        } catch (Exception e) {
        }

        // Retry with a forced prepare hook when no hook was supplied and the first open failed.
        if (false == mIsReady && hook == null) {
            try {
                hook = DB_Util.forcePrepareHook();
                mSqLiteDb = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(), zMkey, null, hook);
                mIsReady = true;
            } catch (Exception e) {
            }
        }

        return mIsReady;
    }

    protected static long getLength() { return mDbFileSize; }

    /**
     * Must follow a successful init; it overwrites the stored version with DATABASE_VERSION, with
     * no migration step here, then builds the account table.
     */
    protected synchronized void initTables() {
        if (false == mIsReady) { return; }

        if (mSqLiteDb.getVersion() != DATABASE_VERSION) { mSqLiteDb.setVersion(DATABASE_VERSION); }

        DB_AccountTable.init(mSqLiteDb);
        DB_AccountTable.getInstance().create();
    }

    /**
     * Passing the same ccode and mobile again skips all work, so per-account table creation runs
     * once per login pair. The multi-user checks come last because they scan tables created just
     * above.
     */
    protected synchronized void setLoginMobileNo (MocaCommon.MOCA_USER_ACCOUNT zAcc) {
        if (mLoginCCode.equals(zAcc.ccode) && mLoginMobile.equals(zAcc.mobile)) {
            // Don't initialize table again.
            return;
        }
        mLoginCCode = zAcc.ccode;
        mLoginMobile = zAcc.mobile;

        if (false == mIsReady) { return; }

        // Combined code-and-number key handed to every per-account table as the owner value for
        // its rows.
        String _ccmobile = zAcc.ccmobile();

        // Now you can specify none core table.
        {
            DB_NotificationTable.init(mSqLiteDb);
            DB_NotificationTable.getInstance().create(_ccmobile);
            DB_GroupTable.init(mSqLiteDb);
            DB_GroupTable.getInstance().create(_ccmobile);
            DB_AddressBook.init(mSqLiteDb);
            DB_AddressBook.getInstance().create(_ccmobile);
            DB_GroupContactTable.init(mSqLiteDb);
            DB_GroupContactTable.getInstance().create(_ccmobile);
            DB_ImTable.init(mSqLiteDb);
            DB_ImTable.getInstance().create(_ccmobile);
            DB_RecentImTable.init(mSqLiteDb);
            DB_RecentImTable.getInstance().create(_ccmobile);
            DB_ImMoreInfo.init(mSqLiteDb);
            DB_ImMoreInfo.getInstance().create(_ccmobile);
            DB_MediaTable.init(mSqLiteDb);
            DB_MediaTable.getInstance().create(_ccmobile);
            DB_PurchaseTable.init(mSqLiteDb);
            DB_PurchaseTable.getInstance().create(_ccmobile);
            DB_MyStatus.init(mSqLiteDb);
            DB_MyStatus.getInstance().create(_ccmobile);
            DB_MyStatusMoreInfo.init(mSqLiteDb);
            DB_MyStatusMoreInfo.getInstance().create(_ccmobile);
        }

        DB_AddressBook.getInstance().checkMultiUserAvailability();
        DB_ImTable.getInstance().checkMultiUserAvailability();
        DB_GroupContactTable.getInstance().checkMultiUserAvailability();
        DB_RecentImTable.getInstance().checkMultiUserAvailability();
    }

    /**
     * Renames the account row from the old login to the new pair, then moves each per-account
     * table's rows to the new combined key. The login fields are updated last because the account
     * table call needs the old values.
     */
    protected synchronized void changeAccount(String zNewCCode, String zNewMobileNo) {
        if (false == mIsReady) { return; }
        DB_AccountTable.getInstance().changeAccount(mLoginCCode, mLoginMobile, zNewCCode, zNewMobileNo);

        // Now you can specify none core table.
        {
            // Built with MocaUtil, which takes the number first and the code second.
            String _ccmobile = MocaUtil.getCCodePhone(zNewMobileNo, zNewCCode);
            DB_NotificationTable.getInstance().changeAccount(_ccmobile);
            DB_GroupTable.getInstance().changeAccount(_ccmobile);
            DB_AddressBook.getInstance().changeAccount(_ccmobile);
            DB_GroupContactTable.getInstance().changeAccount(_ccmobile);
            DB_ImTable.getInstance().changeAccount(_ccmobile);
            DB_ImMoreInfo.getInstance().changeAccount(_ccmobile);
            DB_MediaTable.getInstance().changeAccount(_ccmobile);
            DB_PurchaseTable.getInstance().changeAccount(_ccmobile);
            DB_MyStatus.getInstance().changeAccount(_ccmobile);
            DB_MyStatusMoreInfo.getInstance().changeAccount(_ccmobile);
        }

        mLoginCCode = zNewCCode;
        mLoginMobile = zNewMobileNo;
    }

    /**
     * Removes the account row, then each table's rows for the current login; the stored login
     * fields keep their values.
     */
    protected synchronized void deleteAccount() {
        if (false == mIsReady) { return; }

        DB_AccountTable.getInstance().delete(mLoginCCode, mLoginMobile);


        // Now you can specify none core table.
        {
            DB_NotificationTable.getInstance().deleteAll();
            DB_GroupTable.getInstance().deleteAll();
            DB_AddressBook.getInstance().deleteAll();
            DB_GroupContactTable.getInstance().deleteAll();
            DB_ImTable.getInstance().deleteAll();
            DB_ImMoreInfo.getInstance().deleteAll();
            DB_MediaTable.getInstance().deleteAll();
            DB_PurchaseTable.getInstance().deleteAll();
            DB_MyStatus.getInstance().deleteAll();
            DB_MyStatusMoreInfo.getInstance().deleteAll();
        }
    }

    /**
     * Accepts null and closes only a cursor that is still open, so a cursor can be passed here
     * whether or not it was already closed.
     */
    public static void closeCursor(Cursor zCursor) {
        if (null == zCursor) { return; }
        boolean _isClosed = zCursor.isClosed();
        if (false == _isClosed) { zCursor.close(); }
    }




}
