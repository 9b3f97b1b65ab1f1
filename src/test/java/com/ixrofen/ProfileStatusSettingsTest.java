package com.ixrofen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.mystatus.MyStatusComposeFragment;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.mystatus.MyStatusPlayerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24-26: own profile, My Status, settings. */
public class ProfileStatusSettingsTest extends AppTestBase {

    @Test
    public void ownProfileNamePresenceStatusAndPicture() throws Exception {
        start();
        register("44", "7700900201", "Carol");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity profile = openProfile();
        assertEquals("Carol", ((TextView) profile.findViewById(R.id.profilefTvDisplayName)).getText().toString());

        // presence: Busy from the spinner
        ((Spinner) profile.findViewById(R.id.profilefSpPresence)).setSelection(3);
        waitFor(() -> MainActivity.mLoginInfo.presence == MOCA_USER_PRESENCE.Busy, "presence busy");

        // display name through the input screen
        assertTrue(profile.findViewById(R.id.profilefIvEditDisplayName).performClick());
        idle(300);
        shown(UserInputFragment.class);
        setText(R.id.inputfEtInputText, "Carol Smith");
        click(R.id.inputfBtnOK);
        waitFor(() -> "Carol Smith".equals(Moca.instance().getProfileDisplayName()), "display name set");

        // status text from the list of status messages
        profile = openProfile();
        assertTrue(profile.findViewById(R.id.profilefIvStatus).performClick());
        idle(300);
        String title = tapItem(activity.findViewById(R.id.statusrfLlNewStatusMsg), 1, R.id.statusirTvTitle);
        waitFor(() -> title.equals(MainActivity.mLoginInfo.statusMsg), "status message " + title);
        assertEquals(title, text(R.id.statusrfTvCrntStatusMsg));

        // picture: gallery pick -> preview -> send
        profile = openProfile();
        assertTrue(profile.findViewById(R.id.apfIvEditPhoto).performClick());
        idle(300);
        clickInDialog("Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "image preview");
        click(R.id.ipvpfIvSend);
        waitFor(() -> Moca.instance().getProfilePicture(false) != null, "profile picture set");

        // full image, then remove
        profile = openProfile();
        waitFor(() -> ProfileActivity.getThis().findViewById(R.id.apfProgressBar).getVisibility() == View.GONE, "picture loaded");
        assertTrue(profile.findViewById(R.id.apfIvPhoto).performClick());
        idle(300);
        shown(ProfileFullImageFragment.class);
        profile = openProfile();
        waitFor(() -> ProfileActivity.getThis().findViewById(R.id.apfProgressBar).getVisibility() == View.GONE, "picture loaded");
        assertTrue(profile.findViewById(R.id.apfIvEditPhoto).performClick());
        idle(300);
        clickInDialog("Remove");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Moca.instance().getProfilePicture(false) == null, "profile picture removed");
    }

    @Test
    public void myStatusPostViewReplyMuteAndDelete() throws Exception {
        start();
        register("44", "7700900202", "Dave");
        String bob = "+447700900300";
        ShadowBriveRaInterface.addUser(bob, "Bob");
        Moca.instance().addContact(bob, "Bob", "", "");
        idle(1000);
        activity.switchFragment(AppCommon.FragmentType.MyStatusList);
        idle(500);
        shown(MyStatusListFragment.class);

        // compose and post a text status
        click(R.id.mlfIvTextCompose);
        shown(MyStatusComposeFragment.class);
        setText(R.id.mcfEtComposeStatus, "Out for lunch");
        click(R.id.mcfIvSend);
        waitFor(() -> self() != null && self().myStatuses.size() == 1 && self().myStatuses.get(0).state == AppCommon.MyStatusState.Success, "own status sent");
        System.out.println("STATE " + text(R.id.mlfTvTime));

        // a contact's status: list, player, reply
        ShadowBriveRaInterface.incomingStatus(bob, "Back at 3");
        waitFor(() -> MyStatusListFragment.getThis().mBuddyStatusAdapter.getCount() == 1, "Bob's status listed");
        ListView lv = activity.findViewById(R.id.mlfLvBuddyList);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle(500);
        shown(MyStatusPlayerFragment.class);
        System.out.println("STATUS TEXT " + text(R.id.mpfTvTextStatus));
        setText(R.id.mvfEtReply, "See you");
        click(R.id.mvfIvSend);
        waitFor(() -> text(R.id.mvfEtReply).isEmpty(), "reply sent");
        click(R.id.mpfIvBack);
        idle(500);

        // mute Bob's statuses
        lv = activity.findViewById(R.id.mlfLvBuddyList);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> MyStatusManager.getMyStatusHistory(bob).isMuted, "Bob muted");

        // delete the own status from its player
        click(R.id.mlfRlMyStatusContainer);
        shown(MyStatusPlayerFragment.class);
        click(R.id.mvfIvDelete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> self() == null || self().myStatuses.isEmpty(), "own status deleted");
    }

    private static AppCommon.MyStatusHistory self() {
        for (AppCommon.MyStatusHistory h : MyStatusManager.getMyStatusHistories()) if (h.isSelf) return h;
        return null;
    }

    /** Settings has no entry on the home screen: it is opened as the program's own screens open it. */
    private RecyclerView openSettings() {
        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        return activity.findViewById(R.id.settingsrfRvContacts);
    }

    private ProfileActivity openProfile() throws Exception {
        activity.switchFragment(AppCommon.FragmentType.Profile);
        Intent next = shadowOf(activity).getNextStartedActivity();
        ProfileActivity p = (ProfileActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(300);
        return p;
    }

    /** Taps the row at pos (the way RecyclerTouchListener hears it) and returns its title. */
    private String tapItem(RecyclerView rv, int pos, int titleId) {
        rv.scrollToPosition(pos);
        idle(100);
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        String title = ((TextView) row.findViewById(titleId)).getText().toString();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        return title;
    }

    /** Taps the settings row with this title. */
    private void tapRow(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle(50);
            TextView t = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.settingirTvTitle);
            if (title.contentEquals(t.getText())) {
                tapItem(rv, i, R.id.settingirTvTitle);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private File picture() throws Exception {
        File f = new File(activity.getFilesDir(), "me.png");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Clicks the clickable view holding the text in the dialog shown last. */
    private void clickInDialog(String label) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue("no " + label, v != null && v.performClick());
        idle(300);
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }
}
