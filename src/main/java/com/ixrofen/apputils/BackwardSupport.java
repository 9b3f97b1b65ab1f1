package com.ixrofen.apputils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.ixrofen.AppCommon;

import java.io.File;

/**
 * Start-up upkeep of what earlier versions left behind.
 */
public class BackwardSupport {
    private static final String TAG = "BackwardSupport";

    /**
     * The app's support files (".pref.dat", ".calllogs.dat" and so on) are hidden files now.
     * A file an earlier version kept under the name without the leading dot is renamed, unless
     * the hidden one already exists.
     */
    public static void renameAppSupportFiles() {
        File dir = new File(AppUtils.getPath(""));
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".dat") && !name.startsWith(".")) {
                File hidden = new File(dir, "." + name);
                if (!hidden.exists()) {
                    file.renameTo(hidden);
                }
            }
        }
    }

    /**
     * Earlier versions had one tone channel per type, named "<channel>_<type>_id"; the tones
     * now use the channels named by NotificationType.desc.
     */
    public static void removePreviousNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        for (NotificationChannel channel : manager.getNotificationChannels()) {
            for (AppCommon.NotificationType type : AppCommon.NotificationType.values()) {
                if (channel.getId().endsWith("_" + type + "_id")) {
                    manager.deleteNotificationChannel(channel.getId());
                    break;
                }
            }
        }
    }
}
