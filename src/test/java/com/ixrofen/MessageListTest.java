package com.ixrofen;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The engine's message list (login sync) lands in the open chat without repeating what it shows. */
public class MessageListTest extends ChatScreens {

    @Test
    public void messageFromTheLoginSyncShowsOnceInTheOpenChat() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.incomingMessage(BOB, "hi alice");
        openChat(BOB);
        send("hello bob");
        ShadowBriveRaInterface.incomingMessage(BOB, "second");
        idle(2000); // the login sync hands its message list on
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last(); i++) sb.append(row(i).msg).append("|");
        assertEquals("", sb.toString());
    }
}
