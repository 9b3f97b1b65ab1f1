package com.ixrofen;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the call and conference tests share: the address book, calling Bob, the call buttons. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CallScreens extends AppTestBase {
    static final String BOB = ContactsTest.BOB, CAROL = ContactsTest.CAROL;

    /** Opens the contacts tab and allows reading the address book, which the app then syncs. */
    void syncAddressBook() throws Exception {
        org.robolectric.Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create(android.provider.ContactsContract.AUTHORITY);
        activity.switchFragment(AppCommon.FragmentType.Contacts);
        idle(500);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        answerPermissions(req);
        waitFor(() -> AppDataManager.getInstance().getContacts(false).size() > 1, "synced");
    }

    /** A video conference's call screen gets the remote video and the local camera view (the layout hides the latter, the camera still sends). */
    void conferenceVideoShown() throws Exception {
        ViewGroup local = activity.findViewById(R.id.callvfLlLocalVideoHolder);
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.callvfLlRemoteVideoHolder)).getChildCount() > 0
                && local.getChildCount() > 0 && ((ViewGroup) local.getChildAt(0)).getChildAt(0) instanceof android.view.SurfaceView, "the conference's video shown");
    }

    /** The test's own purchase of the premium features (nothing in the program buys). */
    static void buy() {
        com.brivera.android.MocaSettings.MOCA_SUBSCRIBE s = new com.brivera.android.MocaSettings.MOCA_SUBSCRIBE();
        s.transactionId = "t1";
        s.featureType = "premium";
        s.status = com.brivera.android.MocaSettings.MOCA_PURCHASE_RESULT.OK;
        s.activationDate = -1;
        s.expiryDate = -1;
        assertEquals(com.brivera.android.MOCA_STATUS_CODE.MOCA_STATUS_OK, com.brivera.android.Moca.instance().subscribe(s));
    }

    /** The user allows what the app asked for: the system hands the answer back and the request is over. */
    void answerPermissions(org.robolectric.shadows.ShadowActivity.PermissionsRequest req) {
        org.robolectric.util.ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
    }

    /** Taps the in-call button at the position of the options grid (mute, speaker, more, hang up). */
    void callButton(int position) throws Exception {
        Thread.sleep(800);
        GridView grid = activity.findViewById(R.id.cveoGridView);
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle(300);
    }

    /** Taps the item with this title in the menu showing. */
    void menuItem(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = find(d.getWindow().getDecorView(), title);
        assertNotNull("menu item " + title, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    /** Taps the newest notification: its intent comes back to the running activity. */
    void tapNotification() throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        java.util.List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        android.app.Notification n = all.get(0);
        // The newest one; the ongoing "call in progress" notice may carry the same time.
        for (android.app.Notification o : all) if (o.when > n.when || (o.when == n.when && (n.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0)) n = o;
        n.contentIntent.send();
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        idle(300);
    }

    void tap(View v) throws Exception {
        Thread.sleep(1100);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
    }

    /** Taps the row of the list that shows this name. */
    void tapRow(String name) throws Exception {
        ViewGroup parent = activity.findViewById(R.id.cprfRvContacts);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (find(parent.getChildAt(i), name) != null) {
                tapChild(parent, i);
                return;
            }
        }
        fail("no row " + name + " in " + PhoneLauncher.fragmentsShown(activity));
    }

    static int joined(AppCommon.CallObj conf) {
        int n = 0;
        for (AppCommon.ConfPartyInfo p : conf.confParties) if ("joined".equals(p.status)) n++;
        return n;
    }

    void tapChild(ViewGroup parent, int index) throws Exception {
        View c = parent.getChildAt(index);
        long t = android.os.SystemClock.uptimeMillis();
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Draws the screen twice, a second apart, so a view animation runs to its end. */
    void animate() throws Exception {
        for (int i = 0; i < 3; i++) {
            View root = activity.getWindow().getDecorView();
            root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            idle(600);
            Thread.sleep(600);
        }
    }

    static android.webkit.WebView findWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.webkit.WebView f = findWebView(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    void begin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
    }

    /** Places a voice call from a chat: the confirm dialog sends the pre-request, CALL starts it. */
    void callBobFromChat() throws Exception {
        activity.doMcChat(BOB);
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_call);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visible(CallViewFragment.class) != null && "Connected".equals(text(R.id.callvfTvStatus)), "call connected");
    }
}
