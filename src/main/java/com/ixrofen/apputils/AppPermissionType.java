/*
 * Lists the permissions the app asks for, pairing each with its Android manifest permission string
 * and a user-facing message that AppPermission shows through ToastMgr when a check fails. ALL is
 * not a manifest permission: AppPermission uses its ordinal as the request code for the combined
 * startup request.
 */
package com.ixrofen.apputils;

import android.Manifest;

public enum AppPermissionType {
    READ_EXTERNAL_STORAGE   (Manifest.permission.READ_EXTERNAL_STORAGE,
            "", "Required external storage read permission"),
    WRITE_EXTERNAL_STORAGE  (Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "", "Required external storage write permission"),
    RECORD_AUDIO            (Manifest.permission.RECORD_AUDIO,
            "", "Required recorder permission"),
    MODIFY_AUDIO_SETTINGS   (Manifest.permission.MODIFY_AUDIO_SETTINGS,
            "", "Required modify audio settings permission"),
    CAMERA                  (Manifest.permission.CAMERA,
            "", "Required camera permission"),
    READ_CONTACTS           (Manifest.permission.READ_CONTACTS,
            "", "Required read contacts permission"),
    WRITE_CONTACTS          (Manifest.permission.WRITE_CONTACTS,
            "", "Required write contacts permission"),
    WRITE_CALENDAR          (Manifest.permission.WRITE_CALENDAR,
            "", "Required write calendar permission"),
    READ_CALENDAR           (Manifest.permission.READ_CALENDAR,
            "", "Required read calendar permission"),
    READ_PHONE_STATE        (Manifest.permission.READ_PHONE_STATE,
            "", "Required read phone state permission"),
    VIBRATE                 (Manifest.permission.VIBRATE,
            "", "Required vibrate permission"),
    WAKE_LOCK               (Manifest.permission.WAKE_LOCK,
            "", "Required wake lock permission"),
    ACCESS_FINE_LOCATION    (Manifest.permission.ACCESS_FINE_LOCATION,
            "", "Required to access fine location permission"),
    ACCESS_NETWORK_STATE    (Manifest.permission.ACCESS_NETWORK_STATE,
            "", "Required to access network state permission"),
    /**
     * The "All" string is a label, not a manifest permission name, so checking or requesting it
     * would match no system permission.
     */
    ALL                     ("All",
            "", "Required permission for storage, camera, mic and contacts"),
    ;

    private final String permission;
    private final String errMsg;

    AppPermissionType(String permission, String url, String errMsg) {
        this.permission = permission;
        this.errMsg = errMsg;
    }

    /**
     * Returns the manifest permission string that AppPermission hands to ContextCompat and
     * ActivityCompat.
     */
    public String get() {
        return permission;
    }
    /**
     * Message shown when has() is asked to report a missing permission.
     */
    public String getErrMsg() {
        return errMsg;
    }
    /**
     * Returns an empty string, so concatenating or logging a constant shows nothing; use name()
     * for the identifier.
     */
    @Override
    public String toString() {
        return "";
    }

}
