/*
 * Requests the Firebase messaging token, hands it to MocaBridge, and subscribes to the "global"
 * topic. It records in default shared preferences whether the token was sent. The token arrives
 * through an asynchronous listener that may run after onHandleIntent has returned.
 */
package com.ixrofen;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String[] TOPICS = {"global"};
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                try {
                    // A failed task also counts as complete, and getResult then throws, so the
                    // catch below records false.
                    if(task.isComplete()) {
                        String refreshedToken = task.getResult();
                        sendRegistrationToServer(refreshedToken);
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        subscribeTopics(refreshedToken);
                    }
                }catch (Exception ex){
                    /* no current token */
                    sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                }
            });
            // The flag is written when the token arrives and has been passed to the bridge.
        }catch (Exception ex){
            // This covers failures while starting the token request, before any listener can run.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private void sendRegistrationToServer(String token) {
        Log.v(TAG,"sendRegistrationToServer");
        MocaBridge.setDeviceToken(token);
    }


    private void subscribeTopics(String token) {
        // Subscribes to each entry in TOPICS, which holds only "global".
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
