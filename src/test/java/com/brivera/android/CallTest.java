package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

public class CallTest extends EngineTestBase {

    @Test
    public void callStartedConnectsAndEnds() {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        StringBuffer id = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callStart(BOB, id, false));
        assertArrayEquals(new Object[]{"onReceivedCallConnected", id.toString(), false}, awaitCall("onReceivedCallConnected"));

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callEnd(id.toString()));
        assertNull(MocaSessionController.getCallInfo(id.toString()));
        assertFalse(MocaSessionController.isSessionActive());

        StringBuffer failed = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callStart("+15550000001", failed, false));
        System.out.println("FAILED " + java.util.Arrays.toString(awaitCall("onReceivedCallFailed")));
        await("call gone", () -> !MocaSessionController.isSessionActive());

        String incoming = ShadowBriveRaInterface.incomingCall(CAROL, false);
        awaitCall("onReceivedCallRequest");
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.callAccept(incoming));
        awaitCall("onReceivedCallConnected");
        ShadowBriveRaInterface.remoteEndCall(incoming);
        System.out.println("END " + java.util.Arrays.toString(awaitCall("onReceivedCallEnd")));
        await("call gone", () -> !MocaSessionController.isSessionActive());
    }
}
