/*
 * Keeps the launcher icon's unread count in a static field mirrored in SharedPref: init reloads
 * the stored value, and setBadgeCount clamps, stores and then broadcasts it. Until init or
 * setBadgeCount runs, getBadgeCount returns 0.
 */
package com.ixrofen.apputils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count shown on the launcher icon. The count is kept in SharedPref and announced
 * with the BADGE_COUNT_UPDATE broadcast that launchers with icon badges listen to.
 */
public class BadgeUtil {
    private static final String TAG = "BadgeUtil";
    private static final String KEY_BADGE_COUNT = "KBADGECOUNT";

    private static int mBadgeCount = 0;

    public static void init(Context context) {
        SharedPref.init(context);
        mBadgeCount = SharedPref.read(KEY_BADGE_COUNT, 0, false);
    }

    public static int getBadgeCount() {
        return mBadgeCount;
    }

    public static void setBadgeCount(Context context, int count) {
        // Negative counts clamp to zero, so decrementing from 0 to -1 stores and sends 0.
        mBadgeCount = Math.max(count, 0);
        SharedPref.init(context);
        SharedPref.write(KEY_BADGE_COUNT, mBadgeCount, false);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = (launchIntent != null) ? launchIntent.getComponent() : null;
        // Without a launch activity the count is still stored, but no broadcast goes out.
        if (launcher == null) return;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", mBadgeCount);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
