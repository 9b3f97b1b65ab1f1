/*
 * Checks runtime permissions against the activity held in MocaImpl.mContext. has returns true only
 * when the context exists, at least one type is given, and every listed permission is granted; it
 * stops at the first denied one. Each ResourceType constant wraps one Android manifest permission
 * string.
 */
package com.brivera.android;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

final class MocaResourcePermission {
    private static final String TAG = MocaResourcePermission.class.getSimpleName();



    protected static boolean has(ResourceType... resourceTypes) {
        Activity mContext = MocaImpl.mContext;

        if (mContext == null || resourceTypes == null || resourceTypes.length == 0)
            return false;

        boolean bGranted = false;
        for (ResourceType resourceType : resourceTypes) {
            bGranted = (ContextCompat.checkSelfPermission(MocaImpl.mContext, resourceType.type) == PackageManager.PERMISSION_GRANTED);
            if (!bGranted)
                break;
        }
        return bGranted;
    }

    protected static enum ResourceType {

        READ_CONTACTS(android.Manifest.permission.READ_CONTACTS),
        WRITE_EXTERNAL_STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
        RECORD_AUDIO(android.Manifest.permission.RECORD_AUDIO),
        CAMERA(android.Manifest.permission.CAMERA);

        private final String type;

        ResourceType(String _type) {
            type = _type;
        }
    }

}
