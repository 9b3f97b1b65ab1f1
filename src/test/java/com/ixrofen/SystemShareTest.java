/*
 * Delivers a plain-text ACTION_SEND intent through the manifest to MainActivity, then picks Bob in
 * the contact picker and confirms. It waits until Bob's chat history has that text as its last
 * message with Sent status.
 */
package com.ixrofen;

import android.content.Intent;

import org.junit.Test;

public class SystemShareTest extends SystemTest {
    /** Text shared from another app goes through the contact picker to Bob. */
    @Test
    public void textSharedFromAnotherAppIsSentToTheChosenContact() throws Exception {
        // Contacts are synced so that Bob appears in the picker.
        login(true);
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        tapRow(activity.findViewById(R.id.cprfRvContacts), "Bob");
        click(R.id.cprfIbOK);
        waitFor(() -> {
            AppCommon.ChatHistory h = AppDataManager.getInstance().getChatHistory(BOB);
            return h != null && h.lastChatMsg != null && "Look at this".equals(h.lastChatMsg.msg) && h.lastChatMsg.status == AppCommon.ChatStatus.Sent;
        }, "shared text sent to Bob");
    }
}
