/*
 * Registers a user, lets a contact's incoming text arrive, opens that chat and sends a reply, then
 * runs the engine's full sync while the chat stays open. It checks that each of the two texts
 * appears exactly once among the chat's rows, which are read through the openChat, send, row and
 * last helpers of ChatScreens.
 */
package com.ixrofen;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The engine's message list (sync) reaches the open chat without repeating what it shows. */
public class MessageListTest extends ChatScreens {

    @Test
    public void syncWithTheChatOpenShowsEachMessageOnce() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.incomingMessage(BOB, "hi alice");
        openChat(BOB);
        send("hello bob");
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.Sent && "hello bob".equals(row(last()).msg), "sent to Bob");
        AppCommon.ChatMsg sent = row(last());
        Moca.instance().synchronizeAll(true); // as Settings' sync does; the message list follows it
        // The wait ends once the sync has redrawn the list: either the reply's count is no longer
        // one, or its single row is a different object from the one captured above, compared by
        // identity.
        waitFor(() -> rows("hello bob").size() != 1 || rows("hello bob").get(0) != sent, "message list in the open chat");
        assertEquals(1, rows("hi alice").size());
        assertEquals(1, rows("hello bob").size());
    }

    private List<AppCommon.ChatMsg> rows(String text) {
        List<AppCommon.ChatMsg> found = new ArrayList<>();
        // Bounds are inclusive, since last() is the index of the final row, not the count.
        for (int i = 0; i <= last(); i++) if (text.equals(row(i).msg)) found.add(row(i));
        return found;
    }
}
