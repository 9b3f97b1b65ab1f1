/*
 * Two end-to-end UI tests run under Robolectric with native graphics and use the inherited start,
 * register, waitFor, visible and idle helpers to drive the app. The first writes a 100 by 100 PNG
 * into the app's files directory and delivers it as the gallery pick from the profile screen. It
 * then accepts the crop screen's default box and sends the image, and checks that the stored
 * profile picture decodes to 80 by 80. The second syncs one contact from a registered provider,
 * creates a group with that contact, and checks that Back from the new chat reaches the home tabs.
 */
package com.ixrofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.mystatus.MyStatusCropFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cropping a picture before it is set; Back from a new group's chat. Real graphics, so drawing a recycled bitmap fails. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest extends AppTestBase {

    @Test
    @Config(instrumentedPackages = "com.ixrofen.crop.profile")
    public void profilePictureIsCroppedBeforeItIsSet() throws Exception {
        start();
        register("44", "7700900301", "Erin");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File f = new File(activity.getFilesDir(), "me.png");
        // The shorter side is 100, so the default crop box is 0.8 × 100 = 80, the size asserted at
        // the end.
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect and the file keeps its 100 by
            // 100 size.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.switchFragment(AppCommon.FragmentType.Profile);
        // Switching to Profile only records a started intent, so the test builds ProfileActivity
        // from that intent itself and runs it through setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        idle(300);
        assertTrue(profile.findViewById(R.id.apfIvEditPhoto).performClick());
        idle(300);
        clickInDialog("Gallery");
        // The Gallery choice started an activity for a result; sending RESULT_OK with the file's
        // Uri completes the pick the way a user's choice would.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "image preview");

        // crop: the default box (80% of the shorter side), Done back to the preview, then send
        click(R.id.ipvpfIvCrop);
        waitFor(() -> visible(MyStatusCropFragment.class) != null, "crop screen");
        idle(500);
        click(R.id.mcfBtDone);
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "back on the preview after Done");
        assertNull(visible(MyStatusCropFragment.class));
        idle(500);
        click(R.id.ipvpfIvSend);
        // The engine's path for the profile picture is null until sending finishes, so this waits
        // on that path.
        waitFor(() -> Moca.instance().getProfilePicture(false) != null, "profile picture set");
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only outWidth and outHeight and allocates
        // no pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Moca.instance().getProfilePicture(false), o);
        assertEquals(80, o.outWidth);
        assertEquals(80, o.outHeight);
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.crop.group")
    public void backFromANewGroupsChatGoesHome() throws Exception {
        // Registers the test address book under the system contacts authority, so the contacts
        // sync reads its rows.
        Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create(ContactsContract.AUTHORITY);
        start();
        ShadowBriveRaInterface.addUser(ContactsTest.BOB, "Bob");
        register("44", "7700900302", "Fay");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
        Moca.instance().synchronizeContacts(false);
        // The sync must yield exactly one contact, so the picker later has a row at position 0.
        waitFor(() -> AppDataManager.getInstance().getContacts(false).size() == 1, "synced");
        activity.showConferencePopup(true);
        // The popup item at index 3 leads to the group-name prompt, as the next wait checks.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        waitFor(() -> visible(UserInputFragment.class) != null, "group name asked");
        setText(R.id.inputfEtInputText, "Team");
        click(R.id.inputfBtnOK);
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null, "row shown");
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // getLeft and getTop are relative to the RecyclerView, which matches the coordinates that
        // dispatchTouchEvent on the RecyclerView expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, reach the list's own touch handling as
        // a tap on the row.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(200);
        activity.findViewById(R.id.cprfIbOK).performClick();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "the new group's chat");

        // The two checks together require that Back neither reopens the group-name input nor stays
        // on the chat, and that it ends on the home tabs.
        activity.onBackPressed();
        idle(300);
        assertNull(visible(UserInputFragment.class));
        waitFor(() -> visible(TabsFragment.class) != null, "home tabs");
    }
}
