package com.ixrofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTestBase {
    static final String BOB = "+447700900201", CAROL = "+447700900202", DAN = "+447700900203";

    /** The phone's address book: Bob, Carol (users here) and Dan (not a user). */
    public static class AddressBook extends ContentProvider {
        private static final String[][] ROWS = {{"1", "Bob", BOB}, {"2", "Carol", CAROL}, {"3", "Dan", DAN}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones
                    ? new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_LAST_UPDATED_TIMESTAMP}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] r : ROWS) {
                if (!phones) c.addRow(new Object[]{r[0], r[1], 1});
                else if (args == null || args[0].equals(r[0])) c.addRow(new Object[]{r[0], r[2], Phone.TYPE_MOBILE, 1000});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    void shot(String name) throws Exception {
        idle(500);
        PhoneLauncher.screenshot(activity, new File("/tmp/contacts-shots/" + name + ".png"));
    }

    void shotDialog(Dialog d, String name) throws Exception {
        idle(300);
        View root = d.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/contacts-shots/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A tap on a RecyclerView row, as a finger gives it. */
    void tapRow(RecyclerView rv, int position) {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
    }

    /** Starts, registers Alice with Bob and Carol as users; the address book is on the phone. */
    void setup(boolean sync) throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        start();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        register("44", "7700900123", "Alice");
        if (sync) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            Moca.instance().synchronizeContacts(false);
            waitFor(() -> AppDataManager.getInstance().getContacts(false).size() == 2, "synced");
        }
    }

    @Test
    public void explore() throws Exception {
        setup(false);
        activity.switchFragment(AppCommon.FragmentType.Contacts);
        waitFor(() -> visible(ContactsFragment.class) != null, "contacts");
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        System.out.println("REQ " + req.requestCode + " " + Arrays.toString(req.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
        waitFor(() -> AppDataManager.getInstance().getContacts(false).size() > 0, "synced");
        idle(1000);
        shot("contacts");
        activity.openSearchView();
        SearchView sv = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        sv.setQuery("car", false);
        idle(500);
        ExpandableListView elv = activity.findViewById(R.id.cntfLvContacts);
        System.out.println("SEARCH rows " + elv.getAdapter().getCount());
        activity.closeSearchView();
        idle(500);
        System.out.println("AFTER rows " + elv.getAdapter().getCount());
        elv.performItemClick(elv.getChildAt(2), 2, elv.getItemIdAtPosition(2));
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        idle(1500);
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        elv.getChildAt(0).findViewById(R.id.cntirTvChar).performClick();
        idle(500);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.cpdIvMore).performClick();
        idle(1000);
        BuddyProfileActivity bp = Robolectric.buildActivity(BuddyProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle(1000);
        PhoneLauncher.screenshot(bp, new File("/tmp/contacts-shots/buddy.png"));
    }

    @Test
    public void group() throws Exception {
        setup(true);
        activity.showConferencePopup(true);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(3);
        idle(500);
        shot("input");
        setText(R.id.inputfEtInputText, "Team");
        click(R.id.inputfBtnOK);
        idle(500);
        shot("picker");
        RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        System.out.println("PICKER rows " + rv.getAdapter().getItemCount());
        tapRow(rv, 0);
        idle(500);
        tapRow(rv, 1);
        shot("picker2");
        activity.findViewById(R.id.cprfIbOK).performClick();
        for (int i = 0; i < 20; i++) { System.out.println("STEP " + i + " " + PhoneLauncher.fragmentsShown(activity)); idle(100); }
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("GROUPS " + AppDataManager.getInstance().getGroupList().size());
        System.out.println("SHOWN " + PhoneLauncher.fragmentsShown(activity));
        shot("aftergroup");
    }
}
