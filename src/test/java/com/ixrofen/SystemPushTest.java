package com.ixrofen;

import android.app.Instrumentation;
import android.app.Notification;
import android.util.Base64;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivera.android.MOCA_FCM_INFO;
import com.brivera.standin.ShadowBriveRaInterface;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrofen.fcm.FcmService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SystemPushTest extends SystemTest {
    /** A push message is notified; its tap goes through PendingIntentNotification to the chat; a new token reaches the server;
     *  with the main screen destroyed, a call's push has its buttons and its tap starts MainActivity for the call;
     *  a next call's push then rings too, and its Accept answers the call; a call ended by push before it is
     *  answered is kept missed, and a ringing call stops ringing after 45 s though another caller's push came in. */
    @Test
    public void pushMessageNotifiesAndItsTapOpensTheChat() throws Exception {
        login(false);
        String xml = "<fcm><from>" + BOB + "</from><fromdisp>Bob</fromdisp><to>" + ME + "</to><type>im</type>"
                + "<callid>m1</callid><msg>Hello from push</msg><timestamp>2026-01-01 10:00:00</timestamp></fcm>";
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        push(fcm, xml);

        Notification bob = null;
        for (Notification n : notifications()) if ("Bob".contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) bob = n;
        assertNotNull("Bob's chat notified", bob);
        assertEquals("Hello from push", String.valueOf(bob.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0]));
        bob.contentIntent.send();
        startNext();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && ChatViewRecyclerViewFragment.isMatch(BOB, null), "Bob's chat opened");

        fcm.onNewToken("fcm-token-1");
        waitFor(() -> "fcm-token-1".equals(ShadowBriveRaInterface.deviceTokenOf(ME)), "the new token reaches the server");

        // Android destroys the main screen, the process lives on: a call's push rings with its
        // buttons, and its tap starts MainActivity for that call as on a cold start.
        destroyMainScreen();
        String callId = ShadowBriveRaInterface.incomingCall(BOB, false);
        callPush(fcm, callId);
        long rang = System.currentTimeMillis();
        idle(3500);
        Notification call = null;
        for (Notification n : notifications()) if (n.actions != null) call = n;
        assertNotNull("the call's push offers Accept, Reject and Dismiss", call);
        assertEquals(3, call.actions.length);
        call.contentIntent.send();
        mainActivityStarted();
        waitFor(() -> visible(CallViewFragment.class) != null, "the call opened");

        // Bob hangs up; the main screen is destroyed again and Bob calls once more, well within 45 s:
        // the new push rings with its buttons (the tapped one was handed over), and its Accept answers the call.
        ShadowBriveRaInterface.remoteEndCall(callId);
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "the first call ended");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        destroyMainScreen();
        String second = ShadowBriveRaInterface.incomingCall(BOB, false);
        waitFor(() -> AppDataManager.getInstance().getCallObj(second, second) != null, "the second call rings in the engine");
        Thread.sleep(Math.max(0, rang + 5100 - System.currentTimeMillis())); // a call's push sounds at most once in 5 s
        callPush(fcm, second);
        idle(3500);
        Notification ring = null;
        for (Notification n : notifications()) if (n.actions != null && n.actions.length == 3) ring = n;
        assertNotNull("the second call's push rings with Accept, Reject and Dismiss", ring);
        ring.actions[0].actionIntent.send(); // Accept
        mainActivityStarted();
        waitFor(() -> visible(CallViewFragment.class) != null && "Connected".equals(text(R.id.callvfTvStatus)), "the call answered");

        // Bob hangs up and the main screen is destroyed again. Bob's next call ends by push before it is
        // answered: it is kept missed, so it is not handed to the engine when the screen returns.
        ShadowBriveRaInterface.remoteEndCall(second);
        waitFor(() -> AppDataManager.getInstance().getCallIds().isEmpty(), "the second call ended");
        destroyMainScreen();
        callPush(fcm, BOB, "c3", "request");
        callPush(fcm, BOB, "c3", "end");
        for (MOCA_FCM_INFO kept : FcmService.getGcm()) assertNotEquals("the ended call is kept missed", "c3", kept.sessionId);

        // Bob calls again and it rings; another caller's call comes in meanwhile (reported missed at once),
        // and after 45 s unanswered Bob's call stops ringing.
        Thread.sleep(5100); // a call's push sounds at most once in 5 s
        callPush(fcm, BOB, "c4", "request");
        ring = null;
        for (Notification n : notifications()) if (n.actions != null && n.actions.length == 3) ring = n;
        assertNotNull("Bob's call rings", ring);
        callPush(fcm, "+447700900789", "c5", "request");
        idle(45000);
        ring = null;
        for (Notification n : notifications()) if (n.actions != null && n.actions.length == 3) ring = n;
        assertNull("the unanswered call stops ringing after 45 s", ring);
    }

    /** Android destroys the main screen; the process lives on. */
    private void destroyMainScreen() {
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnDestroy(activity);
    }

    /** The server's push of Bob's ringing call. */
    private static void callPush(FcmService fcm, String callId) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        push(fcm, "<fcm><from>" + BOB + "</from><fromdisp>Bob</fromdisp><to>" + ME + "</to><type>audio</type><callid>" + callId
                + "</callid><sessionstatus>request</sessionstatus><timestamp>" + utc.format(new Date()) + "</timestamp></fcm>");
    }

    /** The server's push of a call's status; the caller's number stands for its name. */
    private static void callPush(FcmService fcm, String from, String callId, String status) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        push(fcm, "<fcm><from>" + from + "</from><to>" + ME + "</to><type>audio</type><callid>" + callId
                + "</callid><sessionstatus>" + status + "</sessionstatus><timestamp>" + utc.format(new Date()) + "</timestamp></fcm>");
    }

    /** The notice's intent started PendingIntentNotification, which starts a new MainActivity. */
    private void mainActivityStarted() throws Exception {
        startNext(); // PendingIntentNotification
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static void push(FcmService fcm, String xml) {
        fcm.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("message",
                Base64.encodeToString(xml.getBytes(), Base64.NO_WRAP)).build());
        idle(100);
    }
}
