/*
 * Checks the path of a text coming in from Carol: the listener gets it, it is stored under its id
 * with Carol as the remote number, it counts as one unread, and marking her messages read brings
 * the count to zero.
 */
package com.brivera.android;

import static org.junit.Assert.assertEquals;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

public class IncomingMessageTest extends EngineTestBase {

    @Test
    public void textFromTheOtherSideReachesTheListenerAndIsStoredUnread() {
        logIn();
        String imId = ShadowBriveRaInterface.incomingMessage(CAROL, "hi there");
        Object[] call = awaitCall("onReceivedIM");
        MOCA_IM im = (MOCA_IM) call[3];
        assertEquals("hi there", im.message);
        assertEquals(CAROL, DB_ImTable.getInstance().getById(imId).rMobileNo);
        assertEquals(1, moca.getUnreadCount(false, CAROL));
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.markIMsAsRead(CAROL));
        await("read", () -> moca.getUnreadCount(false, CAROL) == 0);
    }
}
