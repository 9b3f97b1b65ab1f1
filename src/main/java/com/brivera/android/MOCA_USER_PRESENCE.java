/*
 * User presence states, with a parser that matches the state name ignoring case.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.Locale;

public enum MOCA_USER_PRESENCE {
    Online,
    Offline,
    Away,
    Busy;
    /**
     * Null or empty input, and any string that names none of the four states, returns
     * defaultValue. For example, "AWAY" gives Away, and "idle" gives the default.
     */
    public static MOCA_USER_PRESENCE getPresence(String presence, MOCA_USER_PRESENCE defaultValue) {
        if (TextUtils.isEmpty(presence)) {
            return defaultValue;
        }
        MOCA_USER_PRESENCE result = defaultValue;
        try {
            switch (presence.toLowerCase(Locale.getDefault())) {
                case "online":
                    result = Online;
                    break;
                case "away":
                    result = Away;
                    break;
                case "busy":
                    result = Busy;
                    break;
                case "offline":
                    result = Offline;
                    break;
            }
        } catch (Exception ex) {

        }
        return result;
    }
}
