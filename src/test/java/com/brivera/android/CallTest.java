/*
 * Takes one logged-in session through three calls: an outgoing call to BOB that connects and is
 * ended here, an outgoing call to a number never passed to addUser that fails, and an incoming
 * call from CAROL that is accepted and then ended by the far side. Each step waits for its
 * listener call, and the session controller must be inactive after every end.
 */
package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.media.AudioManager;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

public class CallTest extends EngineTestBase {

    @Test
    public void callStartedConnectsAndEnds() {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        // callStart writes the new call's id here; the connect callback and callEnd both use it.
        StringBuffer id = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callStart(BOB, id, false));
        assertArrayEquals(new Object[]{"onReceivedCallConnected", id.toString(), false}, awaitCall("onReceivedCallConnected"));
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callEnd(id.toString()));
        assertFalse(MocaSessionController.isSessionActive());

        StringBuffer failed = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callStart("+15550000001", failed, false));
        assertEquals(failed.toString(), awaitCall("onReceivedCallFailed")[1]);
        // A failed call's session ends later, so the test waits, whereas after callEnd it checks
        // at once.
        await("failed call gone", () -> !MocaSessionController.isSessionActive());

        String incoming = ShadowBriveRaInterface.incomingCall(CAROL, false);
        assertEquals(CAROL, awaitCall("onReceivedCallRequest")[1]);
        // The ring asks for no speaker: the speakerphone stays off.
        assertFalse(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callAccept(incoming));
        assertEquals(incoming, awaitCall("onReceivedCallConnected")[1]);
        ShadowBriveRaInterface.remoteEndCall(incoming);
        assertEquals(incoming, awaitCall("onReceivedCallEnd")[1]);
        await("ended call gone", () -> !MocaSessionController.isSessionActive());
    }
}
