package com.ixrofen.apputils;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.fcm.PendingIntentNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the launcher's dynamic shortcuts: one for missed calls and one per chat with unread
 * messages. The map and manager are static and are rebuilt on each createShortcut call.
 */
public class ChatShortCut {

    private static ShortcutManager mShortcutManager = null;

    private static HashMap<String, ShortcutInfo> mShortCutMap = new HashMap<>();
    private static List<AppCommon.ChatHistory> mRecentChatHistory = null;

    private static final String TAG = "ChatShortCut";

    public static void createShortcut() {

        // ShortcutManager exists only from API 25 (N_MR1), so every entry point checks this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            try {

                mRecentChatHistory = AppDataManager.getInstance().getHistories(false);
                // With no chat history, existing shortcuts are left as they are.
                if (mRecentChatHistory.size() == 0)
                    return;

                if(MainActivity.getThis() != null) {

                    mShortCutMap = new HashMap<>();
                    mShortcutManager = MainActivity.getThis().getSystemService(ShortcutManager.class);

                    // A positive stored count adds the missed-call shortcut, and its label shows
                    // the count.
                    int recentCount = SharedPref.read("RECENT_COUNT", 0);
                    if(recentCount > 0) {
                        createCallShortcutUser(recentCount);
                    } else if(recentCount == 0){
                        removeShortcut(true, "0");
                    }

                    if(mRecentChatHistory != null) {
                        // Shortcuts are keyed by sessionId, so a repeated session replaces its
                        // earlier entry. The loop stops after the chat at index 2.
                        for (int i = 0; i < mRecentChatHistory.size(); i++) {
                            AppCommon.ChatHistory history = mRecentChatHistory.get(i);
                            if (history.unreadCount > 0) {
                                createMsgShortcutUser(history);
                            }
                            if(mRecentChatHistory.size() > 2) {
                                if(i == 2)
                                    break;
                            }
                        }
                    }

                    // Clearing first means that under rate limiting no dynamic shortcuts remain
                    // until a later call succeeds.
                    mShortcutManager.removeAllDynamicShortcuts();
                    List<ShortcutInfo> shortcutList = new ArrayList<ShortcutInfo>(mShortCutMap.values());
                    if (!mShortcutManager.isRateLimitingActive())
                        mShortcutManager.setDynamicShortcuts(shortcutList);
                }

            } catch (Exception ex) {
            }
        }
    }

    /**
     * The call shortcut always uses id "-1", and a chat shortcut uses its sessionId.
     */
    public static void removeShortcut(boolean isCallShortcut, String sessionId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

            List<String> shortCuts = new ArrayList<>();
            if(mShortCutMap != null) {

                if(isCallShortcut) {
                    if(mShortCutMap.containsKey("-1")) {
                        shortCuts.add("-1");
                        mShortcutManager.removeDynamicShortcuts(shortCuts);
                        mShortCutMap.remove("-1");
                    }
                } else if(mRecentChatHistory != null) {

                    if (mShortcutManager.getDynamicShortcuts() != null && mShortcutManager.getDynamicShortcuts().size() > 0) {
                        shortCuts.add(sessionId);
                        mShortCutMap.remove(sessionId);
                    }
                }

                mShortcutManager.removeDynamicShortcuts(shortCuts);
            }
        }
    }

    /**
     * The fixed id "-1" keeps at most one missed-call shortcut, and removeShortcut looks it up by
     * that key.
     */
    static private void createCallShortcutUser(int recentCount) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent intent = new Intent(MainActivity.getThis(), PendingIntentNotification.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("SHORTCUT_TYPE", "call");

            Icon icon = Icon.createWithResource(MainActivity.getThis(), R.drawable.call_missed_icon);
            String shortLabelStr = "Missed Call ("+recentCount+")";
            ShortcutInfo shortcutUser = new ShortcutInfo.Builder(MainActivity.getThis(), "-1")
                    .setShortLabel(shortLabelStr)
                    .setLongLabel(shortLabelStr)
                    .setIcon(icon)
                    .setIntent(intent)
                    .setDisabledMessage("Shortcut isn't available")
                    .build();

            mShortCutMap.put("-1", shortcutUser);
        }
    }

    /**
     * The shortcut opens a group by its gid or a direct chat by phone number, and it is keyed by
     * sessionId.
     */
    static private void createMsgShortcutUser(AppCommon.ChatHistory history) {

        ShortcutInfo shortcutUser = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent intent = new Intent(MainActivity.getThis(), PendingIntentNotification.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("SHORTCUT_TYPE", "shortmsg");
            intent.putExtra("SHORTCUT_IS_GROUP", history.isGroup);
            String groupId = history.isGroup ? history.gid : history.phoneNumber;
            intent.putExtra("SHORTCUT_GROUP_ID", groupId);

            Icon icon = Icon.createWithResource(MainActivity.getThis(), R.drawable.msg_icon);
            shortcutUser = new ShortcutInfo.Builder(MainActivity.getThis(), history.sessionId)
                    .setShortLabel(history.displayName)
                    .setLongLabel(history.displayName)
                    .setIcon(icon)
                    .setIntent(intent)
                    .setDisabledMessage("Shortcut isn't available")
                    .build();
        }

        mShortCutMap.put(history.sessionId, shortcutUser);
    }
}
