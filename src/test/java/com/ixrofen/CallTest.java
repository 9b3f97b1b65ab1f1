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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest extends AppTestBase {
    static final String BOB = "+447700900222", CAROL = "+447700900333";

    /** The phone's address book: Bob and Carol. */
    public static class AddressBook extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean phones = uri.toString().startsWith(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            android.database.MatrixCursor c = new android.database.MatrixCursor(phones
                    ? new String[]{"contact_id", "data1", "data2", "contact_last_updated_timestamp"} : new String[]{"_id", "display_name", "has_phone_number"});
            String[][] rows = {{"1", "Bob", BOB}, {"2", "Carol", CAROL}};
            for (String[] r : rows) {
                if (!phones) c.addRow(new Object[]{r[0], r[1], 1});
                else if (args == null || args[0].equals(r[0])) c.addRow(new Object[]{r[0], r[2], 2, 1000});
            }
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the contacts tab and allows reading the address book, which the app then syncs. */
    void syncAddressBook() throws Exception {
        org.robolectric.Robolectric.buildContentProvider(AddressBook.class).create(android.provider.ContactsContract.AUTHORITY);
        activity.switchFragment(AppCommon.FragmentType.Contacts);
        idle(500);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        waitFor(() -> AppDataManager.getInstance().getContacts(false).size() > 1, "synced");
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

    void shot(String name) throws Exception {
        PhoneLauncher.screenshot(activity, new File("/tmp/calls-shots/" + name + ".png"));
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
        android.app.Notification n = all.get(all.size() - 1);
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
            shot("anim");
            idle(600);
            Thread.sleep(600);
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void begin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
    }

    @Test
    public void explore18() throws Exception {
        begin();
        syncAddressBook();
        buy();
        activity.switchFragment(AppCommon.FragmentType.Conferences);
        idle(500);
        android.widget.ListView lv = activity.findViewById(R.id.callsfLvCalls);
        lv.performItemClick(lv.getChildAt(4), 4, 4);
        idle(500);
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        shot("meeting");
        setText(R.id.cmfEtSubject, "Plan");
        click(R.id.cmfLlAddParticipant);
        animate();
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        tapChild(rv, 0);
        click(R.id.cprfIbOK);
        animate();
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        shot("meeting2");
        shadowOf(activity).clickMenuItem(R.id.action_schedule_meeting_create);
        idle(1000);
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " meetings " + AppDataManager.getInstance().getMeetings(false).size());
        shot("meeting3");
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
    }

    @Test
    public void explore17() throws Exception {
        begin();
        syncAddressBook();
        buy();
        activity.switchFragment(AppCommon.FragmentType.Conferences);
        idle(500);
        shot("conferences");
        android.widget.ListView lv = activity.findViewById(R.id.callsfLvCalls);
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        idle(500);
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        shot("picker");
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        System.out.println("rows " + rv.getChildCount());
        tapChild(rv, 0);
        shot("picked");
        View ok = activity.findViewById(R.id.cprfIbOK);
        System.out.println("OK vis " + ok.getVisibility() + " shown " + ok.isShown() + " w " + ok.getWidth());
        click(R.id.cprfIbOK);
        System.out.println("OK enabled " + ok.isEnabled() + " anim " + ok.getAnimation());
        animate();
        System.out.println("OK enabled " + ok.isEnabled() + " anim " + ok.getAnimation() + " ended " + (ok.getAnimation() == null ? null : ok.getAnimation().hasEnded()));
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shot("conf");
        AppCommon.CallObj call = AppDataManager.getInstance().getActiveCallObj();
        System.out.println("call " + call + " parties " + (call == null ? null : call.confParties));
        click(R.id.callvfTvDisplayName);
        idle(500);
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        shot("party");
    }
}
