package com.ixrofen;

import android.app.Notification;
import android.util.Base64;

import com.brivera.standin.ShadowBriveRaInterface;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrofen.fcm.FcmService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class SystemPushTest extends SystemTest {
    /** Job 27: a push message is notified; its tap goes through PendingIntentNotification to the chat; a new token reaches the server. */
    @Test
    public void pushMessageNotifiesAndItsTapOpensTheChat() throws Exception {
        login(false);
        String xml = "<fcm><from>" + BOB + "</from><fromdisp>Bob</fromdisp><to>" + ME + "</to><type>im</type>"
                + "<callid>m1</callid><msg>Hello from push</msg><timestamp>2026-01-01 10:00:00</timestamp></fcm>";
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message",
                Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP)).build());
        idle(100);

        Notification bob = null;
        for (Notification n : notifications()) if ("Bob".contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) bob = n;
        assertNotNull("Bob's chat notified", bob);
        assertEquals("Hello from push", String.valueOf(bob.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0]));
        bob.contentIntent.send();
        startNext();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && ChatViewRecyclerViewFragment.isMatch(BOB, null), "Bob's chat opened");

        fcm.onNewToken("fcm-token-1");
        waitFor(() -> "fcm-token-1".equals(ShadowBriveRaInterface.deviceTokenOf(ME)), "the new token reaches the server");
    }
}
