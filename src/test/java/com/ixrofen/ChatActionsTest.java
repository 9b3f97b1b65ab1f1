/*
 * Runs one long Robolectric scenario on the chat screen with the ChatScreens helpers. It
 * registers, waits for the login's sync and receives a message from BOB. After that, every action
 * is a longPress on a row followed by menu on the selection's action bar. Each step waits with
 * waitFor on the adapter's models (row, last) rather than on views, because sends, deletes and
 * recalls finish asynchronously. The received message's position is kept in hi and reused for
 * reply, star, copy and forward.
 */
package com.ixrofen;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Message actions of the chat screen: reply (quote), star and the starred list, copy, delete, recall, forward, resend. */
public class ChatActionsTest extends ChatScreens {

    /**
     * The steps build on each other: the starred list expects the star set earlier, and the resend
     * expects the failed text to be the last row.
     */
    @Test
    public void replyStarCopyDeleteRecallForwardAndResend() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        idle(2000); // the work that follows a login settles
        waitFor(AppTestBase::loginSyncHandled, "the login's sync of contacts and groups");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        // gid of the first group is kept so its chat can be opened after forwarding; the second
        // group exists so the forward picker offers two rows.
        String gid = ShadowBriveRaInterface.groupInvite(BOB, "Team", CAROL);
        ShadowBriveRaInterface.groupInvite(BOB, "Crew", CAROL);
        ShadowBriveRaInterface.incomingMessage(BOB, "hi alice");
        idle(300);
        openChat(BOB);
        // Later sends only append after this row, and the deleted row comes after it too, so hi
        // stays a valid position for every later step.
        int hi = last();

        longPress(hi);
        menu(R.id.action_reply);
        // The reply holder has to be showing before the send, so the text goes out as a quote
        // (type CopyQuote) rather than as plain text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvfRlReplyHolder).getVisibility());
        send("sure");
        waitFor(() -> row(last()).type == AppCommon.ChatType.CopyQuote && row(last()).status == AppCommon.ChatStatus.Sent, "reply sent");
        // The quote's view carries the quoted text in cviTvBuddyType and the new text in
        // cviTvReply.
        View quote = list().findViewHolderForAdapterPosition(last()).itemView;
        assertEquals("hi alice", ((TextView) quote.findViewById(R.id.cviTvBuddyType)).getText().toString());
        assertEquals("sure", ((TextView) quote.findViewById(R.id.cviTvReply)).getText().toString());

        longPress(hi);
        menu(R.id.action_star);
        waitFor(() -> row(hi).isStarred, "starred");
        longPress(hi);
        menu(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        send("oops");
        waitFor(() -> "oops".equals(row(last()).msg) && row(last()).status == AppCommon.ChatStatus.Sent, "sent");
        // count is read once the send has settled, so delete for me is proven by the adapter
        // shrinking by exactly one row.
        int count = list().getAdapter().getItemCount();
        longPress(last());
        menu(R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // delete for me
        waitFor(() -> list().getAdapter().getItemCount() == count - 1, "deleted");
        send("take back");
        waitFor(() -> "take back".equals(row(last()).msg) && row(last()).status == AppCommon.ChatStatus.Sent, "sent");
        longPress(last());
        menu(R.id.action_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // delete for everyone
        // Delete for everyone keeps the row and marks it isRecalled, whereas delete for me removes
        // the row.
        waitFor(() -> row(last()).isRecalled, "recalled");

        // The starred list comes with a page of starred messages (as AppDataManager asks for it).
        Moca.instance().searchPaginationData("starmsg1", -1, -1, "allstarmsg", "all", null);
        waitFor(() -> visible(StarredMessagesFragment.class) != null, "starred list");
        RecyclerView starred = activity.findViewById(R.id.smfRvStarMsgs);
        // Exactly one row is expected because only hi was starred.
        waitFor(() -> starred.getChildCount() == 1 && hasText(starred, "hi alice"), "the starred message listed");
        activity.onBackPressed();
        idle(300);

        // Forwarded to both groups: the picker says so as it goes back.
        longPress(hi);
        menu(R.id.action_forward);
        RecyclerView contacts = activity.findViewById(R.id.cprfRvContacts);
        waitFor(() -> contacts.getChildCount() == 2, "groups offered");
        tap(contacts, 0);
        tap(contacts, 1);
        click(R.id.cprfIbOK);
        assertTrue(ShadowToast.showedToast("Sending messages"));
        // In the first group's chat the last row must be the forward: type ForwardMessage, sent, a
        // group row, with the original text in forwardedMsg.
        MainActivity.getThis().doMcChat(gid);
        waitFor(() -> row(last()).type == AppCommon.ChatType.ForwardMessage && row(last()).status == AppCommon.ChatStatus.Sent
                && row(last()).isGroup && "hi alice".equals(row(last()).forwardedMsg.forwardMsg), "forwarded to the group");

        // Dan is no user yet: the text fails; once he is, a tap on it sends it again.
        MainActivity.getThis().doMcChat(DAN);
        idle(300);
        send("anyone there?");
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.SendFailed, "failed");
        // rows is kept to show that the resend reuses the failed row rather than appending a new
        // one.
        int rows = list().getAdapter().getItemCount();
        ShadowBriveRaInterface.addUser(DAN, "Dan");
        // Tapping the failed bubble's holder resends it; DAN is added as a user first so this
        // attempt can succeed.
        list().findViewHolderForAdapterPosition(last()).itemView.findViewById(R.id.cviRlMsgHolder).performClick();
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.Sent, "resent");
        assertEquals(rows, list().getAdapter().getItemCount());
        assertTrue(row(last()).isSelf);

        // Its info shows the bubble, and shows it again back from another screen.
        longPress(last());
        menu(R.id.action_info);
        waitFor(() -> visible(ChatInfoFragment.class) != null && hasText(activity.findViewById(R.id.chatInfoRvChat), "anyone there?"), "the message in its info");
        // Going to About and then pressing back must bring ChatInfoFragment back with the bubble
        // rebuilt, which the same text check proves.
        activity.switchFragment(AppCommon.FragmentType.About);
        idle(300);
        activity.onBackPressed();
        waitFor(() -> visible(ChatInfoFragment.class) != null && hasText(activity.findViewById(R.id.chatInfoRvChat), "anyone there?"), "the message in its info, back from About");
    }
}
