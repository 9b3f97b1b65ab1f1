package com.ixrofen.nativeapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the framework to SyncAdapter for the app's account type (res/xml/syncadapter.xml). The
 * same declaration names res/xml/contacts.xml, which tells the device's contacts app how to show
 * the video, audio and message rows that NativeContact writes.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new SyncAdapter(getApplicationContext(), true).getSyncAdapterBinder();
    }
}
