/*
 * Checks three system-facing paths after a login without contacts: the registration service the
 * app starts, a headset-plug broadcast, and the clearing of notifications when the task is
 * removed. Started services are drained from the shadow application into one list, because each
 * getNextStartedService call consumes its entry. Later steps find both the registration intent and
 * the notification-handler intent in that list.
 */
package com.ixrofen;

import android.content.Intent;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemReceiversTest extends SystemTest {
    /** The push registration the program starts after login runs without Firebase; broadcasts reach the app; a swipe-away clears the notifications. */
    @Test
    public void registrationServiceBroadcastsAndTaskRemoval() throws Exception {
        login(false);
        List<Intent> services = new ArrayList<>();
        waitFor(() -> {
            // Polls until the queue returns null, appending each intent, so entries drained on
            // earlier retries of the wait are kept.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) services.add(i);
            return services.stream().anyMatch(i -> i.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
        }, "push registration started");
        Intent registration = services.stream().filter(i -> i.getComponent().getClassName().equals(RegistrationIntentService.class.getName())).findFirst().get();
        // Robolectric records started services without running them, so the service is built and
        // started by hand with the intent the app made.
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        waitFor(() -> prefs.contains(RegistrationIntentService.SENT_TOKEN_TO_SERVER), "registration ran");
        // The default of true makes the assertion fail unless false was actually stored.
        assertTrue("no Firebase on this phone: nothing sent", !prefs.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, true));

        // A state extra of 1 reports a headset as plugged in. The idle lets the registered
        // receiver run before the check.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(100);
        assertEquals(1, MocaBridge.mHeadsetPlugged);

        ShadowBriveRaInterface.incomingMessage(BOB, "Are you there?");
        waitFor(() -> !notifications().isEmpty(), "message notified");
        // Looked up in the list filled during the first wait. get() throws if no such service had
        // been started by then.
        Intent handler = services.stream().filter(i -> i.getComponent().getClassName().equals(NotificationHandleService.class.getName())).findFirst().get();
        // Calling onTaskRemoved directly plays the user swiping the app away.
        Robolectric.buildService(NotificationHandleService.class, handler).create().get().onTaskRemoved(handler);
        assertTrue(notifications().isEmpty());
    }
}
