/*
 * Drives the chats list end to end in a single test. After registration, incoming messages from
 * three numbers fill the list. The test then archives, searches, unarchives, opens a chat from a
 * notification, pins, reads and deletes, checking both the rows on screen and what AppDataManager
 * stores. Each step acts through a long-press selection bar, a touch or a click, then polls with
 * waitFor, because engine callbacks and list refreshes arrive asynchronously. The steps depend on
 * their order: later checks rely on Carol staying archived and Dave having been unarchived.
 */
package com.ixrofen;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats list: unread counts, archive and the archived chats, pin, open, delete. */
public class ChatsListTest extends AppTestBase {

    /**
     * Remote senders: each becomes its own chat, and the test finds their rows and stored
     * histories with these same strings.
     */
    private static final String BOB = "+447700900200";
    private static final String CAROL = "+447700900300";
    private static final String DAVE = "+447700900400";

    @Test
    public void chatsListShowsUnreadArchivesPinsOpensAndDeletes() throws Exception {
        start();
        // Registers Alice by country code and national number; settle then lets the engine's login
        // syncs run before any message arrives.
        register("44", "7700900123", "Alice");
        settle(2000);
        // Bob sends two messages, Carol and Dave one each, so Bob's row shows his latest text with
        // an unread count of 2.
        ShadowBriveRaInterface.incomingMessage(BOB, "Hello Alice");
        ShadowBriveRaInterface.incomingMessage(BOB, "Are you there?");
        ShadowBriveRaInterface.incomingMessage(CAROL, "Hi from Carol");
        ShadowBriveRaInterface.incomingMessage(DAVE, "Hi from Dave");
        // Only Bob and Carol are awaited here; Dave's row is needed only later, when selectionMenu
        // waits for it before archiving.
        waitFor(() -> row(R.id.chatsfRvChatHistories, BOB) != null && row(R.id.chatsfRvChatHistories, CAROL) != null, "two chats listed");
        View bob = row(R.id.chatsfRvChatHistories, BOB);
        assertEquals("Are you there?", ((TextView) bob.findViewById(R.id.chatirTvLastMsg)).getText().toString());
        assertEquals("2", ((TextView) bob.findViewById(R.id.chatirTvtvUnreadCount)).getText().toString());
        // Three chats hold unread messages, so the toolbar subtitle counts 3 regardless of how
        // many messages each holds.
        assertEquals("3 unread chats", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.maToolbar)).getSubtitle().toString());

        // archive Carol and Dave: they leave the list for the archive row, which opens the archived chats
        selectionMenu(R.id.chatsfRvChatHistories, CAROL).performIdentifierAction(R.id.action_chats_archive, 0);
        // An archived chat leaves the main list and is summed into one archive row whose label
        // carries the count, Archive(1) and then Archive(2).
        waitFor(() -> row(R.id.chatsfRvChatHistories, "Archive(1)") != null, "archive row");
        selectionMenu(R.id.chatsfRvChatHistories, DAVE).performIdentifierAction(R.id.action_chats_archive, 0);
        waitFor(() -> row(R.id.chatsfRvChatHistories, "Archive(2)") != null, "archive row of two");
        assertNull(row(R.id.chatsfRvChatHistories, CAROL));
        // The archive is persisted in AppDataManager, not only hidden from the list.
        assertTrue(AppDataManager.getInstance().readArchivedChats().containsKey(CAROL));
        // A 50 ms hold stays under touch's 500 ms threshold, so this is a tap that opens the
        // archived chats screen, which uses the chatsfLvChatHistories list.
        touch(row(R.id.chatsfRvChatHistories, "Archive(2)"), 50);
        waitFor(() -> visible(ArchivedChatsFragment.class) != null, "archived chats");
        waitFor(() -> row(R.id.chatsfLvChatHistories, CAROL) != null && row(R.id.chatsfLvChatHistories, DAVE) != null, "both archived");

        // search narrows the archived list, back restores it
        activity.openSearchView();
        // Gives the toolbar's SearchView time to expand before find looks it up under the toolbar.
        idle(200);
        // The query matches only part of Dave's number, so Carol's row must drop out.
        find(activity.findViewById(R.id.maToolbar), SearchView.class).setQuery("900400", false);
        waitFor(() -> row(R.id.chatsfLvChatHistories, CAROL) == null && row(R.id.chatsfLvChatHistories, DAVE) != null, "search narrows the archive");
        activity.onBackPressed(); // closes the search first
        waitFor(() -> row(R.id.chatsfLvChatHistories, CAROL) != null, "full archive after search");

        // unarchive Dave there: the screen drops his row
        selectionMenu(R.id.chatsfLvChatHistories, DAVE).performIdentifierAction(R.id.action_chats_archive, 0);
        waitFor(() -> row(R.id.chatsfLvChatHistories, DAVE) == null, "Dave leaves the archive");
        assertFalse(AppDataManager.getInstance().readArchivedChats().containsKey(DAVE));
        touch(row(R.id.chatsfLvChatHistories, CAROL), 50);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "Carol's chat");
        activity.onBackPressed();
        waitFor(() -> visible(ArchivedChatsFragment.class) != null, "back to archived chats");
        // Dave's message opened from its notification, then back: the same archived chats screen shows again, listed
        ShadowBriveRaInterface.incomingMessage(DAVE, "Still there?");
        idle(300);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent queues an activity start; that intent is fed back through
        // onNewIntent on the running activity.
        shadowOf(nm).getNotification(MainActivity.getNotificationId(DAVE, "im", null)).contentIntent.send();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && ChatViewRecyclerViewFragment.isMatch(DAVE, null), "Dave's chat");
        activity.onBackPressed();
        waitFor(() -> visible(ArchivedChatsFragment.class) != null, "back to archived chats from Dave's chat");
        // Coming back to the archived screen from a chat opened by notification must show its list
        // again, not an empty screen.
        waitFor(() -> row(R.id.chatsfLvChatHistories, CAROL) != null, "Carol listed again in the archived chats");
        activity.onBackPressed();
        waitFor(() -> visible(TabsFragment.class) != null, "back to the home tabs");

        // pin Bob, then open his chat: his messages are read
        selectionMenu(R.id.chatsfRvChatHistories, BOB).performIdentifierAction(R.id.action_chats_pin, 0);
        // The pin is confirmed both in storage and through the pin icon on Bob's row.
        waitFor(() -> AppDataManager.getInstance().readPinnedChats().contains(BOB), "Bob pinned");
        waitFor(() -> row(R.id.chatsfRvChatHistories, BOB).findViewById(R.id.chatirIvPinned).getVisibility() == View.VISIBLE, "pin shown");
        // With only Carol archived, the archive row reads Archive(1) and its chatirTvArchived view
        // stays hidden.
        assertEquals(View.GONE, row(R.id.chatsfRvChatHistories, "Archive(1)").findViewById(R.id.chatirTvArchived).getVisibility());
        // Clicks the row body directly rather than using touch, which opens Bob's chat.
        row(R.id.chatsfRvChatHistories, BOB).findViewById(R.id.chatirLlBody).performClick();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "Bob's chat");
        // This message arrives while Bob's chat is open, so after going back his unread badge is
        // expected to be gone.
        ShadowBriveRaInterface.incomingMessage(BOB, "Great, see you there"); // read as it arrives
        waitFor(() -> AppDataManager.getInstance().getChatHistory(BOB).messages.stream().anyMatch(m -> "Great, see you there".equals(m.msg)), "message in the open chat");
        activity.onBackPressed();
        waitFor(() -> visible(TabsFragment.class) != null, "back to the home tabs");
        waitFor(() -> row(R.id.chatsfRvChatHistories, BOB) != null
                && row(R.id.chatsfRvChatHistories, BOB).findViewById(R.id.chatirTvtvUnreadCount).getVisibility() == View.GONE, "Bob read");

        // delete Bob's chat
        selectionMenu(R.id.chatsfRvChatHistories, BOB).performIdentifierAction(R.id.action_chats_delete, 0);
        idle(200);
        // Deletion asks for confirmation; the positive button carries it out.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> row(R.id.chatsfRvChatHistories, BOB) == null, "Bob's chat gone");
        // Deleting removes the stored history and also the pin.
        assertNull(AppDataManager.getInstance().getChatHistory(BOB));
        assertFalse(AppDataManager.getInstance().readPinnedChats().contains(BOB));
    }

    /** Long-presses the chat's row and returns the menu of the selection bar it opens. */
    private Menu selectionMenu(int listId, String name) throws InterruptedException {
        // Waits for the row first because list refreshes are asynchronous. A 700 ms hold is past
        // touch's 500 ms threshold, so it is a long press that opens the selection bar.
        waitFor(() -> row(listId, name) != null, name + " listed");
        touch(row(listId, name), 700);
        // The selection bar is the ActionMenuView found under the decor view; its menu holds the
        // archive, pin and delete actions.
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        assertNotNull("selection bar", bar);
        return bar.getMenu();
    }

    /** A finger on the view for holdMs (a tap, or a long press past 500 ms). */
    private void touch(View v, long holdMs) {
        // Aims at the view's centre in window coordinates; for example, a 400x80 view at (0,200)
        // is touched at (200,240).
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        // Events go to the decor view so that normal hit-testing picks the child under the point.
        View root = activity.getWindow().getDecorView();
        // DOWN and the closing event share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        // Holds over 500 ms end with ACTION_CANCEL, so no click follows the long press; shorter
        // holds end with ACTION_UP and count as a tap.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                holdMs > 500 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x, y, 0));
        // Idles afterwards so handlers and fragment transactions posted by the gesture can run.
        idle(300);
    }

    /** Lets the engine's login work (syncs) finish. */
    private void settle(long millis) throws InterruptedException {
        // Idles the main looper in 100 ms steps and sleeps 20 ms each round so background threads
        // get real time; settle(2000) runs 20 rounds, about 400 ms of actual sleep.
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            Thread.sleep(20);
        }
    }
}
