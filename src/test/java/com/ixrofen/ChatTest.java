/*
 * Drives a Robolectric texting scenario. A message from BOB raises one notification, and opening
 * his chat clears it. Typing is shown and sent both ways, a sent text is edited and marked read,
 * and a group chat then sends and receives and gets a cropped gallery picture as its wallpaper.
 * ChatScreens, later in this file, holds the shared steps: openChat goes through the Chats tab,
 * row and last read the chat adapter, and touch sends a DOWN and UP pair whose gap makes it a tap
 * or a long press. Every check after an action waits or idles, since the app answers
 * asynchronously.
 */
package com.ixrofen;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat screen: send to a contact and a group, edit, typing, receive (list, notification, read receipts). */
public class ChatTest extends ChatScreens {

    /**
     * Order matters here: the notification count is read before the first message arrives, and the
     * typing wait is counted from when the chat opened.
     */
    @Test
    public void textToAContactAndAGroupWithEditTypingReceiptsAndIncoming() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        waitFor(AppTestBase::loginSyncHandled, "the login's sync of contacts and groups");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        String gid = ShadowBriveRaInterface.groupInvite(BOB, "Team", CAROL);
        idle(300);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // shownBefore absorbs whatever notifications the login left, so the checks compare against
        // it rather than against zero.
        int shownBefore = shadowOf(nm).getAllNotifications().size();
        ShadowBriveRaInterface.incomingMessage(BOB, "hi alice");
        idle(300);
        assertEquals(shownBefore + 1, shadowOf(nm).getAllNotifications().size());
        // notified finds the notification by MainActivity's id for sender, type and group; im is
        // the one-to-one type, with no group.
        assertEquals("hi alice", notified(nm, BOB, "im", null));

        openChat(BOB);
        assertEquals("hi alice", row(last()).msg);
        assertEquals(shownBefore, shadowOf(nm).getAllNotifications().size()); // opening the chat clears its notification
        ShadowBriveRaInterface.typingFrom(BOB, true);
        idle(100);
        assertTrue(text(R.id.cvfTvTypingStatus), text(R.id.cvfTvTypingStatus).endsWith("is typing ."));

        Thread.sleep(3200); // typing is told at most every 3.1 s (wall clock) since the chat opened
        setText(R.id.cvfEtChatText, "hello bob");
        idle(100);
        // The typing state sent to BOB becomes true while text is typed and turns false once the
        // text is sent.
        assertEquals("true", ShadowBriveRaInterface.typingSentTo(BOB));
        click(R.id.cvfIvSend);
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.Sent && "hello bob".equals(row(last()).msg), "sent to Bob");
        assertEquals("false", ShadowBriveRaInterface.typingSentTo(BOB));

        longPress(last());
        menu(R.id.action_edit);
        assertEquals("hello bob", text(R.id.cvfEtChatText));
        send("hello again");
        waitFor(() -> "hello again".equals(row(last()).msg) && row(last()).isEdited, "edited");
        // The read receipt is matched by message id, taken from the last row after the edit.
        ShadowBriveRaInterface.messageReadBy(BOB, row(last()).id);
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.Read, "read by Bob");

        activity.onBackPressed();
        idle(300);
        ShadowBriveRaInterface.incomingMessage(BOB, "still there?"); // the chats list shows Bob's row
        ShadowBriveRaInterface.incomingGroupMessage(gid, BOB, "team news");
        idle(300);
        assertEquals("still there?", notified(nm, BOB, "im", null));
        // A group notification uses type gim and is keyed by the group id with no sender.
        assertEquals("team news", notified(nm, null, "gim", gid));
        openChat("Team");
        send("hi team");
        waitFor(() -> row(last()).status == AppCommon.ChatStatus.Sent && "hi team".equals(row(last()).msg), "sent to the group");
        ShadowBriveRaInterface.incomingGroupMessage(gid, BOB, "hello team");
        // isSelf being false tells the incoming group text apart from the one just sent.
        waitFor(() -> "hello team".equals(row(last()).msg) && !row(last()).isSelf, "group message shown");

        // menu > Wallpaper > Gallery: the picture is cropped, the crop is the wallpaper
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        waitFor(() -> { // what the menu offers Wallpaper on: this user a member, the group known, enabled, not deleted
            AppCommon.MyGroup g = AppDataManager.getInstance().getGroup(gid);
            return MocaBridge.amIInGroup(gid) && g != null && g.isEnabled && !g.isDeleted;
        }, "a member of the group");
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        idle(300);
        clickInDialog("Wallpaper");
        // Clearing the started activities first makes the next started activity the one that
        // Gallery launches.
        shadowOf(activity).clearNextStartedActivities();
        clickInDialog("Gallery");
        String cropped = ProfileStatusSettingsTest.pickAndCrop(activity);
        waitFor(() -> cropped.equals(SettingsDataManager.getInstance().getWallpaper()), "chat wallpaper set");
    }
}

/** What the chat tests do on the screen as a user would. */
abstract class ChatScreens extends AppTestBase {
    /**
     * BOB and CAROL are made users or group members by the tests; DAN is left out until a test
     * adds him.
     */
    static final String BOB = "+447700900456", CAROL = "+447700900789", DAN = "+447700900321";

    /**
     * Depth-first search for a TextView whose whole text equals text; a partial match does not
     * count, and a view that is not a group ends the loop at once.
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the row of the Chats tab that shows {@code name}. */
    void openChat(String name) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle(300);
        RecyclerView rv = activity.findViewById(R.id.chatsfRvChatHistories);
        // found is an array so the lambda can set it; the last matching child wins, and waitFor
        // retries until the rows are bound.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) if (hasText(rv.getChildAt(i), name)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        }, "chat with " + name + " listed");
        // The click goes to the row's chatirLlBody rather than to the row view itself.
        found[0].findViewById(R.id.chatirLlBody).performClick();
        idle(300);
        shown(ChatViewRecyclerViewFragment.class);
        idle(300);
    }

    /**
     * Returns null when no notification has that id, otherwise its EXTRA_TEXT; a notification
     * without text gives the string "null".
     */
    static String notified(NotificationManager nm, String from, String type, String gid) {
        android.app.Notification n = shadowOf(nm).getNotification(MainActivity.getNotificationId(from, type, gid));
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    RecyclerView list() {
        return activity.findViewById(R.id.cvfLvChat);
    }

    /**
     * Reads the model for a position straight from the adapter, so it also works for rows scrolled
     * out of view.
     */
    AppCommon.ChatMsg row(int i) {
        return ((ChatViewRecyclerViewAdapter) list().getAdapter()).getItem(i);
    }

    /**
     * Position of the newest row, or -1 when the chat is empty.
     */
    int last() {
        return list().getAdapter().getItemCount() - 1;
    }

    /**
     * Callers wait for the row's status themselves, since 300 ms of idling may not finish the
     * send.
     */
    void send(String text) {
        setText(R.id.cvfEtChatText, text);
        click(R.id.cvfIvSend);
        idle(300);
    }

    /**
     * Scrolls first so the view holder exists, then touches the row's centre in the list's
     * coordinates; holdMillis of idle between DOWN and UP makes it a tap (50) or a long press
     * (1000).
     */
    private static void touch(RecyclerView rv, int pos, long holdMillis) {
        rv.scrollToPosition(pos);
        idle(100);
        View child = rv.findViewHolderForAdapterPosition(pos).itemView;
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        // The UP time is read again after idling, so the event spans the hold.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Holds a finger on a message of the chat: it is selected and the action bar shows. */
    void longPress(int pos) {
        touch(list(), pos, 1000);
    }

    void tap(RecyclerView rv, int pos) {
        touch(rv, pos, 50);
    }

    /** Picks an item of the selection's action bar (its overflow menu), which must be offered. */
    void menu(int id) {
        // Each ActionMenuView in the bar must offer the item as visible, and the item is then run
        // through that menu.
        ViewGroup bar = activity.getWindow().getDecorView().findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView menu = (ActionMenuView) bar.getChildAt(i);
                assertTrue(menu.getMenu().findItem(id).getTitle() + " offered", menu.getMenu().findItem(id).isVisible());
                menu.getMenu().performIdentifierAction(id, 0);
            }
        }
        idle(300);
    }
}
