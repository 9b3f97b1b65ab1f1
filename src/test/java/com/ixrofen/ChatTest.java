package com.ixrofen;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestBase {
    static final String BOB = "+447700900456", CAROL = "+447700900789", DAN = "+447700900321";

    void openChatsTab() {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idle(300);
    }

    void clickRow(int listId, int row, int viewId) throws Exception {
        RecyclerView rv = activity.findViewById(listId);
        waitFor(() -> rv.findViewHolderForAdapterPosition(row) != null, "row " + row);
        View v = rv.findViewHolderForAdapterPosition(row).itemView;
        if (viewId != 0) v = v.findViewById(viewId);
        v.performClick();
        idle(300);
    }

    void shot(String name) throws Exception {
        PhoneLauncher.screenshot(activity, new File("/tmp/chat-shots/" + name + ".png"));
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Taps the row of the Chats tab that shows {@code name}. */
    void openChat(String name) throws Exception {
        openChatsTab();
        RecyclerView rv = activity.findViewById(R.id.chatsfRvChatHistories);
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) if (hasText(rv.getChildAt(i), name)) row[0] = rv.getChildAt(i);
            return row[0] != null;
        }, "chat with " + name + " listed");
        row[0].findViewById(R.id.chatirLlBody).performClick();
        idle(300);
        shown(ChatViewRecyclerViewFragment.class);
        idle(500);
    }

    RecyclerView list() { return activity.findViewById(R.id.cvfLvChat); }

    void send(String text) {
        setText(R.id.cvfEtChatText, text);
        click(R.id.cvfIvSend);
        idle(1000);
    }

    void dumpRows(RecyclerView rv) {
        ChatViewRecyclerViewAdapter ad = (ChatViewRecyclerViewAdapter) rv.getAdapter();
        for (int i = 0; i < ad.getItemCount(); i++) {
            AppCommon.ChatMsg m = ad.getItem(i);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            View t = h == null ? null : h.itemView.findViewById(R.id.cviRlTvMsg);
            System.out.println("ROW " + i + " " + m.type + " " + m.status + " " + m.msg + " | " + (t == null ? null : ((TextView) t).getText()));
        }
    }

    void menu(int id) {
        View bar = activity.getWindow().getDecorView().findViewById(R.id.action_mode_bar);
        ActionMenuView mv = null;
        for (int i = 0; i < ((android.view.ViewGroup) bar).getChildCount(); i++) {
            if (((android.view.ViewGroup) bar).getChildAt(i) instanceof ActionMenuView) mv = (ActionMenuView) ((android.view.ViewGroup) bar).getChildAt(i);
        }
        android.view.MenuItem item = mv.getMenu().findItem(id);
        System.out.println("MENU " + item.getTitle() + " visible=" + item.isVisible());
        mv.getMenu().performIdentifierAction(id, 0);
        idle(500);
    }

    void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(ind + v.getClass().getName() + " id=" + (v.getId() > 0 ? activity.getResources().getResourceEntryName(v.getId()) : "-")
            + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
        }
    }

    void longPress(RecyclerView rv, int pos) {
        View child = rv.findViewHolderForAdapterPosition(pos).itemView;
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1000);
        rv.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    void tap(RecyclerView rv, int pos) {
        View child = rv.findViewHolderForAdapterPosition(pos).itemView;
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    AppCommon.ChatMsg row(int i) { return ((ChatViewRecyclerViewAdapter) list().getAdapter()).getItem(i); }

    int last() { return list().getAdapter().getItemCount() - 1; }

    @Test
    public void textToAContactAndAGroupEditTypingReadReceiptsAndIncoming() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        String gid = ShadowBriveRaInterface.groupInvite(BOB, "Team", CAROL);
        ShadowBriveRaInterface.incomingMessage(BOB, "hi alice");
        idle(500);
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + org.robolectric.Shadows.shadowOf(nm).getAllNotifications().size());

        openChat(BOB);
        dumpRows(list());
        System.out.println("NOTIFS after open " + org.robolectric.Shadows.shadowOf(nm).getAllNotifications().size());
        ShadowBriveRaInterface.typingFrom(BOB, true);
        idle(100);
        System.out.println("TYPING '" + text(R.id.cvfTvTypingStatus) + "'");
        idle(3500);
        System.out.println("TYPING after '" + text(R.id.cvfTvTypingStatus) + "'");
        System.out.println("ACTIVE " + MainActivity.mLoginInfo.IsActive + " now=" + System.currentTimeMillis());
        setText(R.id.cvfEtChatText, "hello bob");
        idle(500);
        System.out.println("TYPING SENT " + ShadowBriveRaInterface.typingSentTo(BOB));
        click(R.id.cvfIvSend);
        idle(1000);
        System.out.println("TYPING SENT after " + ShadowBriveRaInterface.typingSentTo(BOB));
        dumpRows(list());
        longPress(list(), last());
        menu(R.id.action_edit);
        System.out.println("EDIT box '" + text(R.id.cvfEtChatText) + "'");
        send("hello again");
        dumpRows(list());
        System.out.println("EDITED " + row(last()).isEdited);
        ShadowBriveRaInterface.messageReadBy(BOB, row(last()).id);
        idle(500);
        System.out.println("READ " + row(last()).status);
        activity.onBackPressed();
        idle(500);
        openChat("Team");
        send("hi team");
        ShadowBriveRaInterface.incomingGroupMessage(gid, BOB, "hello team");
        idle(500);
        dumpRows(list());
        shot("group");
    }
}
