/*
 * Follows an outgoing text through storage and delivery: sending before login is refused as not
 * activated, and after login the text is stored at once, compressed, under the returned id. The
 * sent callback moves its status to Sent, and Bob's read receipt moves it to Read. A text to a
 * number that is no user still returns OK, but it ends with a fail callback and the UiFailed
 * status.
 */
package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

public class MessageTest extends EngineTestBase {

    /**
     * Reads the status from the table afresh on every call, so each assertion sees the latest
     * write.
     */
    private static MOCA_DIRECTION_STATUS status(String imId) {
        return DB_ImTable.getInstance().getById(imId).status;
    }

    @Test
    public void textToAContactIsStoredSentAndRead() {
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_NOT_ACTIVATED, moca.sendIM("hello", BOB, "", new StringBuffer()));
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        StringBuffer id = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendIM("hello", BOB, "", id));
        DB_Common.ImValue row = DB_ImTable.getInstance().getById(id.toString());
        assertEquals(BOB, row.rMobileNo);
        assertEquals("hello", MocaUtil.decompressText(row.message));

        assertArrayEquals(new Object[]{"onSentIM", BOB, id.toString(), "success"}, awaitCall("onSentIM"));
        assertEquals(MOCA_DIRECTION_STATUS.Sent, status(id.toString()));
        ShadowBriveRaInterface.messageReadBy(BOB, id.toString());
        assertArrayEquals(new Object[]{"onReceivedIMRead", BOB, id.toString(), false}, awaitCall("onReceivedIMRead"));
        assertEquals(MOCA_DIRECTION_STATUS.Read, status(id.toString()));

        StringBuffer lost = new StringBuffer();
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.sendIM("anyone?", "+15550000001", "", lost));
        assertArrayEquals(new Object[]{"onSentIM", "+15550000001", lost.toString(), "fail"}, awaitCall("onSentIM"));
        assertEquals(MOCA_DIRECTION_STATUS.UiFailed, status(lost.toString()));
    }
}
