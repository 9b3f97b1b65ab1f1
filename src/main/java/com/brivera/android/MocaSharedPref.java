/*
 * Keeps one SharedPreferences file for the SDK and wraps typed reads and writes on it. init picks
 * that file once, either the package-named file or the package name plus "sdk", and stores it with
 * the context in static fields that the typed readers, writers and remove use. Writers and remove
 * use the chosen file directly, so init must run before them. Readers return the given default
 * when no file is set yet or a read throws.
 */
package com.brivera.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

final class MocaSharedPref {
    public static final String TAG = "MocaSharedPref";

    private static SharedPreferences mSharedPref;
    private static Context mContext;

    private MocaSharedPref() {}

    protected static SharedPreferences get(Context context, boolean isNew) {
        String packageName = context.getPackageName();
        // isNew selects the file whose name ends in "sdk"; otherwise the file named after the
        // package is used, the same pair init chooses between.
        return context.getSharedPreferences(isNew ? packageName + "sdk" : packageName, Context.MODE_PRIVATE);
    }

    protected static void init(Context context, long installTime, long onFlg) {
        mContext = context;

        //install at
        long savedInstalledAt;

        //get last install time
        SharedPreferences oldPref = get(mContext, false);
        // A positive onFlg takes priority over the "flgnat" value stored in the package-named
        // file; zero or negative means that stored value is read, with -1 when it is absent.
        if (onFlg <= 0) {
            savedInstalledAt = oldPref.getLong("flgnat", -1L);
        } else {
            savedInstalledAt = onFlg;
        }

        // The later of the two times decides the file, so a -1 saved value leaves installTime in
        // charge. Calendar.set changes only the date fields, so the cutoff keeps the time of day
        // at which init runs.
        long installedAt = Math.max(installTime, savedInstalledAt);
        Calendar hackCal = Calendar.getInstance();
        hackCal.set(2021, 5, 23);
        // An install time before the fixed cutoff keeps the package-named file; any later time
        // switches to the file ending in "sdk".
        if (installedAt < hackCal.getTimeInMillis()) {
            mSharedPref = oldPref;
        } else {
            String packageName = MocaSharedPref.mContext.getPackageName();
            mSharedPref = MocaSharedPref.mContext.getSharedPreferences(packageName + "sdk", Context.MODE_PRIVATE);
        }

        // The "newsdkat" stamp is written only once per chosen file, the first time init finds it
        // missing.
        SharedPreferences.Editor editor = mSharedPref.edit();
        //save first time the new preferences are used
        if (mSharedPref.getLong("newsdkat", -1L) == -1L) {
            //first time AT
            editor.putLong("newsdkat", System.currentTimeMillis());
            editor.apply();
        }
    }

    protected static void putBoolean(String key, boolean bVal) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean(key, bVal);
        editor.apply();
    }

    protected static void putInt(String key, int bVal) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putInt(key, bVal);
        editor.apply();
    }

    protected static void putLong(String key, long bVal) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong(key, bVal);
        editor.apply();
    }

    protected static void putString(String key, String bVal) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        // Appending an empty string turns a null value into the stored text "null".
        editor.putString(key, bVal + "");
        editor.apply();
    }

    protected static boolean getBoolean(String key, boolean defVal) {
        try {
            if (mSharedPref != null) {
                return mSharedPref.getBoolean(key, defVal);
            }
        } catch (Exception ignored) {

        }
        return defVal;
    }

    protected static int getInt(boolean findInOlderPackage, String key, int defVal) {
        try {
            // findInOlderPackage reads the package-named file directly, whichever file init chose;
            // a null mContext throws into the catch and yields defVal.
            if (findInOlderPackage) {
                return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE).getInt(key, defVal);
            }

            if (mSharedPref != null) {
                return mSharedPref.getInt(key, defVal);
            }
        } catch (Exception ignored) {

        }
        return defVal;
    }

    protected static long getLong(String key, long defVal) {
        try {
            if (mSharedPref != null) {
                return mSharedPref.getLong(key, defVal);
            }
        } catch (Exception ignored) {

        }
        return defVal;
    }

    protected static String getString(String key, String defVal) {
        try {
            if (mSharedPref != null) {
                return mSharedPref.getString(key, defVal);
            }
        } catch (Exception ignored) {

        }
        return defVal;
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.remove(key);
        editor.apply();
    }
}
