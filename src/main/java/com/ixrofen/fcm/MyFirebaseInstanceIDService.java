/*
 * When Firebase refreshes the instance ID token, the new token is read and broadcast inside the
 * app as a "registrationComplete" intent carrying it in the "token" extra, for local receivers to
 * pick up.
 */
package com.ixrofen.fcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseInstanceIDService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        final Intent intent = new Intent("registrationComplete");
        intent.putExtra("token", refreshedToken);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
