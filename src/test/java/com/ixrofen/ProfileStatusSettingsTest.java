/*
 * Drives the app through four end-to-end flows on Robolectric: own profile (presence, display
 * name, status text, picture set, changed, refused and removed), My Status (post, view a contact's
 * status, reply, mute, delete), settings (privacy, do not disturb, wallpaper crop, theme,
 * language), and a server notice delivered through the push service. Each test starts and
 * registers a fresh user, then acts by clicking views, dispatching synthetic touch events or
 * answering started activities with prepared results, and waits on app state. The profile screen
 * is a separate activity: startedProfile builds it from the intent the main activity started and
 * keeps its controller in profileRun, so a test can later pause and stop it.
 */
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
import com.google.firebase.messaging.RemoteMessage;
import com.ixrofen.apputils.LangCommon;
import com.ixrofen.fcm.FcmService;
import com.ixrofen.mystatus.MyStatusComposeFragment;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.mystatus.MyStatusPlayerFragment;
import com.ixrofen.mystatus.MyStatusUpdateListFragment;
import com.ixrofen.theme.ColorPickerSwatch;
import com.ixrofen.theme.CustomTheme;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Own profile, My Status, settings. The app keeps its state in static fields, as a phone
 * process does: each test names a package of its own to instrument, so it runs in a fresh sandbox.
 */
public class ProfileStatusSettingsTest extends AppTestBase {

    @Test
    @Config(instrumentedPackages = "com.ixrofen.pss.profile")
    public void ownProfileNamePresenceStatusAndPicture() throws Exception {
        start();
        register("44", "7700900201", "Carol");
        // Read permission is granted before the profile screen opens, ahead of the gallery pick
        // later in this test.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // tapRow finds the settings row titled Profile; the app answers by starting an activity,
        // which startedProfile then builds from that intent.
        tapRow(openSettings(), "Profile");
        ProfileActivity profile = startedProfile();
        assertEquals("Carol", ((TextView) profile.findViewById(R.id.profilefTvDisplayName)).getText().toString());

        // presence: Busy from the spinner
        ((Spinner) profile.findViewById(R.id.profilefSpPresence)).setSelection(3);
        // The wait polls the static login info rather than the spinner, so it ends only once the
        // app has applied the selection; position 3 is expected to mean Busy.
        waitFor(() -> MainActivity.mLoginInfo.presence == MOCA_USER_PRESENCE.Busy, "presence busy");

        // display name through the input screen
        assertTrue(profile.findViewById(R.id.profilefIvEditDisplayName).performClick());
        idle(300);
        shown(UserInputFragment.class);
        setText(R.id.inputfEtInputText, "Carol Smith");
        click(R.id.inputfBtnOK);
        // Success is judged by the display name the engine stores, not by the profile's text view.
        waitFor(() -> "Carol Smith".equals(Moca.instance().getProfileDisplayName()), "display name set");

        // status text from the list of status messages
        profile = openProfile();
        assertTrue(profile.findViewById(R.id.profilefIvStatus).performClick());
        idle(300);
        // tapItem taps row 1 of the status list with real touch events and returns that row's
        // title, read before the tap, so it can be compared with what the app stores.
        String title = tapItem(activity.findViewById(R.id.statusrfLlNewStatusMsg), 1, R.id.statusirTvTitle);
        waitFor(() -> title.equals(MainActivity.mLoginInfo.statusMsg), "status message " + title);
        assertEquals(title, text(R.id.statusrfTvCrntStatusMsg));

        // picture: gallery pick -> preview -> send
        profile = openProfile();
        assertTrue(profile.findViewById(R.id.apfIvEditPhoto).performClick());
        idle(300);
        // The picker is started for a result by the profile activity, not the main one, so the
        // pending request is read from the profile's shadow.
        clickInDialog("Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The answer is a file URI to a solid green 64x64 PNG made by picture.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(0xff00ff00))));
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "image preview");
        click(R.id.ipvpfIvSend);
        // A non-null picture from the engine is the sign the upload finished.
        waitFor(() -> Moca.instance().getProfilePicture(false) != null, "profile picture set");

        // full image, then remove
        profile = openProfile();
        // openProfile rebuilds the screen; the progress bar reaching GONE marks the picture
        // loaded, and the poll goes through ProfileActivity.getThis() instead of the local
        // profile.
        waitFor(() -> ProfileActivity.getThis().findViewById(R.id.apfProgressBar).getVisibility() == View.GONE, "picture loaded");
        assertTrue(profile.findViewById(R.id.apfIvPhoto).performClick());
        idle(300);
        shown(ProfileFullImageFragment.class);
        // profileRun holds the controller of the profile activity built last, so its lifecycle can
        // be driven from here.
        profileRun.pause().stop(); // the profile screen finished as the picture opened, as a phone stops it
        // a second change there: the preview holds the new picture only, and the server gets it
        File blue = picture(0xff0000ff);
        // previewPictureChange works from the full picture screen's menu in the main activity, so
        // the picker request is read from the main activity's shadow.
        previewPictureChange(blue);
        // The preview list lives in the app-wide data manager, so a leftover of the earlier green
        // pick would make this 2.
        assertEquals(1, AppDataManager.getInstance().getImagePreviewListSize());
        // The payload of the current preview page is the same path that was handed to the picker.
        assertEquals(blue.getPath(), visible(ImagePreviewViewPagerFragment.class).getPagerCurrentImagePreview().payload);
        click(R.id.ipvpfIvSend);
        // The bytes are read before sending so the server's copy can be compared byte for byte.
        byte[] bytes = Files.readAllBytes(blue.toPath());
        waitFor(() -> Arrays.equals(bytes, ShadowBriveRaInterface.pictureOf("+447700900201")), "the server holds the blue picture");
        waitFor(() -> visible(ProfileFullImageFragment.class) != null, "back on the picture");
        // change picture there, the server refusing the upload: the picture screen says so
        ShadowBriveRaInterface.refuseNextUploadRequest();
        previewPictureChange(picture(0xff336699));
        click(R.id.ipvpfIvSend);
        waitFor(() -> visible(ProfileFullImageFragment.class) != null, "back on the picture");
        // The toast is checked only after the screen is back, so both the return and the message
        // are covered.
        assertTrue(ShadowToast.showedToast("Try again later"));
        profile = openProfile();
        waitFor(() -> ProfileActivity.getThis().findViewById(R.id.apfProgressBar).getVisibility() == View.GONE, "picture loaded");
        assertTrue(profile.findViewById(R.id.apfIvEditPhoto).performClick());
        idle(300);
        // Remove asks for confirmation; the positive button confirms it, after which the engine
        // reports no picture.
        clickInDialog("Remove");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Moca.instance().getProfilePicture(false) == null, "profile picture removed");
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.pss.mystatus")
    public void myStatusPostViewReplyMuteAndDelete() throws Exception {
        start();
        register("44", "7700900202", "Dave");
        String bob = "+447700900300";
        // The contact is made known to the server and then added to the engine's contacts; the
        // one-second idle lets that add settle before the status list opens.
        ShadowBriveRaInterface.addUser(bob, "Bob");
        Moca.instance().addContact(bob, "Bob", "", "");
        idle(1000);
        // switchFragment opens the My Status list directly rather than through the home tabs.
        activity.switchFragment(AppCommon.FragmentType.MyStatusList);
        idle(500);
        shown(MyStatusListFragment.class);

        // compose and post a text status
        click(R.id.mlfIvTextCompose);
        shown(MyStatusComposeFragment.class);
        setText(R.id.mcfEtComposeStatus, "Out for lunch");
        click(R.id.mcfIvSend);
        // self() can be null until the first post, which is why the wait checks for null before
        // reading myStatuses.
        waitFor(() -> self() != null && self().myStatuses.size() == 1 && self().myStatuses.get(0).state == AppCommon.MyStatusState.Success, "own status sent");
        assertEquals("Just now", text(R.id.mlfTvTime));
        click(R.id.mlfIvTextCompose);
        setText(R.id.mcfEtComposeStatus, "Back soon");
        click(R.id.mcfIvSend);
        // Both statuses must be in Success, not just counted, so a listed but unfinished status
        // does not end the wait.
        waitFor(() -> self().myStatuses.size() == 2 && self().myStatuses.stream().allMatch(m -> m.state == AppCommon.MyStatusState.Success), "second status sent");

        // a contact's status: list, player, reply
        ShadowBriveRaInterface.incomingStatus(bob, "Back at 3");
        // The count is read from the list fragment's current instance, so the incoming status must
        // reach the buddy adapter it shows.
        waitFor(() -> MyStatusListFragment.getThis().mBuddyStatusAdapter.getCount() == 1, "Bob's status listed");
        ListView lv = activity.findViewById(R.id.mlfLvBuddyList);
        // The first visible child is passed as the clicked view, with position and id both 0.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle(500);
        shown(MyStatusPlayerFragment.class);
        assertEquals("Back at 3", text(R.id.mpfTvTextStatus));
        setText(R.id.mvfEtReply, "See you");
        click(R.id.mvfIvSend);
        // The reply box emptying is taken as the sign the reply went out.
        waitFor(() -> text(R.id.mvfEtReply).isEmpty(), "reply sent");
        click(R.id.mpfIvBack);
        idle(500);

        // mute Bob's statuses
        lv = activity.findViewById(R.id.mlfLvBuddyList);
        // The long-click listener is called directly instead of through touch events; its dialog
        // is accepted with the positive button.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Mute state is read from the contact's status history, looked up by number.
        waitFor(() -> MyStatusManager.getMyStatusHistory(bob).isMuted, "Bob muted");

        // the own list: long-press the first status, Delete from the action bar
        click(R.id.mlfIvMenu);
        shown(MyStatusUpdateListFragment.class);
        ListView own = activity.findViewById(R.id.mulfLvMyStatusList);
        // The id of the first own status is kept so the later wait can prove a different status is
        // the one left.
        String chosen = ((AppCommon.MyStatus) own.getItemAtPosition(0)).id;
        // longPress holds a real down event past the platform's long-press timeout, which starts
        // the list's action mode.
        longPress(own, 0);
        // The action mode bar's ActionMenuView is found by type and its menu read, so the delete
        // action can be checked and fired without touching its view.
        android.view.Menu bar = find(activity.getWindow().getDecorView().findViewById(R.id.action_mode_bar),
                androidx.appcompat.widget.ActionMenuView.class).getMenu();
        assertTrue(bar.findItem(R.id.st_delete).isVisible());
        bar.performIdentifierAction(R.id.st_delete, 0);
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> self().myStatuses.size() == 1 && !chosen.equals(self().myStatuses.get(0).id), "chosen status deleted");

        // the own list shows its status again after the player's Back
        own.performItemClick(own.getChildAt(0), 0, 0);
        idle(500);
        shown(MyStatusPlayerFragment.class);
        click(R.id.mpfIvBack);
        waitFor(() -> visible(MyStatusUpdateListFragment.class) != null, "back on the own list");
        assertEquals(2, ((ListView) activity.findViewById(R.id.mulfLvMyStatusList)).getCount()); // the status and the footer
        activity.onBackPressed();
        idle(300);

        // delete the own status from its player
        click(R.id.mlfRlMyStatusContainer);
        shown(MyStatusPlayerFragment.class);
        click(R.id.mvfIvDelete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Either outcome passes: the own history may be gone entirely once its last status is
        // deleted, or kept with an empty list.
        waitFor(() -> self() == null || self().myStatuses.isEmpty(), "own status deleted");
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.pss.settings")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pictures, as the crop reads them
    public void settingsPrivacyDoNotDisturbThemeAndLanguage() throws Exception {
        start();
        register("44", "7700900203", "Erin");
        // The same list is used for the nested Account and Privacy rows, and fetched again after
        // back steps.
        RecyclerView rv = openSettings();

        // Account > Privacy > Last seen: Nobody
        tapRow(rv, "Account");
        tapRow(rv, "Privacy");
        tapRow(rv, "Last seen");
        // Last seen offers its choices in an AlertDialog list; position 1 is expected to mean
        // Nobody, as the wait compares against that enum's ordinal.
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        idle(300);
        waitFor(() -> SettingsDataManager.getInstance().getSettings().privacy.lastseen == com.brivera.android.MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal(), "last seen private");
        activity.onBackPressed();
        // Two backs leave Privacy and then Account.
        activity.onBackPressed();
        idle(300);

        // Notifications > Do not disturb: turn on now, kept on back
        tapRow(rv, "Notifications");
        tapRow(rv, "Do not disturb");
        shown(DoNotDisturbFragment.class);
        ((android.widget.Switch) activity.findViewById(R.id.dndfSwTurnOnNow)).setChecked(true);
        activity.onBackPressed();
        idle(300);
        // The setting is asserted only after back, which is when the test expects it kept.
        assertTrue(SettingsDataManager.getInstance().getSettings().notifications.doNotDisturb.isOn);
        rv = activity.findViewById(R.id.settingsrfRvContacts);
        activity.onBackPressed();
        idle(300);
        // Only this second lookup is used below; the one before the back is overwritten.
        rv = activity.findViewById(R.id.settingsrfRvContacts);

        // Chats and Calls > Wallpaper > Gallery: the picture is cropped, the crop is the wallpaper
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow(rv, "Chats and Calls");
        tapRow(rv, "Wallpaper");
        // Intents started so far are cleared before the Gallery entry starts the picker that
        // pickAndCrop answers.
        shadowOf(activity).clearNextStartedActivities();
        clickInDialog("Gallery");
        String cropped = pickAndCrop(activity);
        // The wallpaper setting must equal the path where the crop was written, and the activity
        // must hold a drawable for it.
        waitFor(() -> cropped.equals(SettingsDataManager.getInstance().getWallpaper()) && activity.mWallPaperDrawable != null, "wallpaper set");

        // Wallpaper > Remove: a chat then shows the plain background
        tapRow(rv, "Wallpaper");
        clickInDialog("Remove");
        waitFor(() -> android.text.TextUtils.isEmpty(SettingsDataManager.getInstance().getWallpaper()), "wallpaper removed");
        activity.doMcChat("+447700900300");
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "a chat");
        // With no wallpaper, the chat's fragment container shows a plain ColorDrawable background.
        assertTrue(activity.findViewById(R.id.maFlFragmentContainer).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        activity.onBackPressed();
        idle(300);
        activity.onBackPressed();
        idle(300);
        rv = activity.findViewById(R.id.settingsrfRvContacts);

        // Theme: pick the red swatch and confirm
        tapRow(rv, "Theme");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // swatch finds the swatch whose fill equals the red theme's primary colour; it is clicked
        // before Done confirms the choice.
        swatch(dialog, CustomTheme.ThemeType.Red).performClick();
        dialog.findViewById(R.id.cpdIvDone).performClick();
        idle(300);
        assertEquals(CustomTheme.ThemeType.Red, CustomTheme.getInstance().getType());
        // Both the toolbar background and the status bar must follow the chosen theme's colours.
        assertEquals(CustomTheme.ThemeType.Red.getPrimary(), ((android.graphics.drawable.ColorDrawable) activity.findViewById(R.id.maToolbar).getBackground()).getColor());
        assertEquals(CustomTheme.ThemeType.Red.getPrimaryDark(), activity.getWindow().getStatusBarColor());

        // General > Language: English
        rv = openSettings();
        tapRow(rv, "General");
        tapRow(rv, "Language");
        ListView langs = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The English entry is located by its label rather than by a fixed position.
        int english = 0;
        while (!String.valueOf(langs.getAdapter().getItem(english)).startsWith("English")) english++;
        // Position and id are both the found index.
        langs.performItemClick(langs.getChildAt(english), english, english);
        idle(300);
        assertEquals(LangCommon.English, SettingsDataManager.getInstance().getSettings().general.languageCode);
        waitFor(() -> visible(TabsFragment.class) != null, "back on the home tabs");
    }

    /**
     * Depth-first search of the view tree for a ColorPickerSwatch whose GradientDrawable
     * background has a default colour equal to the theme's primary; returns the first match in
     * child order, or null.
     */
    private static View swatch(View v, CustomTheme.ThemeType type) {
        if (v instanceof ColorPickerSwatch && v.getBackground() instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) v.getBackground()).getColor().getDefaultColor() == type.getPrimary()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = swatch(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.pss.notices")
    public void serverNoticeArrivesIsListedReadAndDeleted() throws Exception {
        start();
        register("44", "7700900204", "Finn");
        // a server notice carries its text and sender name in base64
        String xml = "<fcm><from>server</from><fromdisp>" + b64("Ixrofen") + "</fromdisp><to>+447700900204</to><type>servernotify</type>"
                + "<callid>n1</callid><msg>" + b64("Maintenance tonight") + "</msg><timestamp>2026-01-01 10:00:00</timestamp></fcm>";
        // The notice enters through the push service's real entry point: the whole XML is
        // base64-encoded once more and put under the data key message, with the sender name and
        // text base64-encoded inside it.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("message", b64(xml)).build());
        idle(300);

        // The menu title carries the unread count, 1 after a single notice.
        android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_server_notifications);
        assertEquals("Notifications (1)", item.getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_server_notifications));
        idle(300);
        shown(ServerNotificationFragment.class);
        RecyclerView rv = activity.findViewById(R.id.snfRvServerNotification);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Maintenance tonight", ((TextView) row.findViewById(R.id.snliTvMessage)).getText().toString());
        // Tapping the row's root shows the full text and marks the notice read, bringing the
        // unread count to 0.
        row.findViewById(R.id.snliRlRoot).performClick();
        idle(300);
        assertEquals("Maintenance tonight", text(R.id.snfTvMessage));
        assertEquals(0, AppDataManager.getInstance().getUnreadCountServerNotifications());

        activity.invalidateOptionsMenu(); // the overflow is prepared again as it opens
        idle(100);
        // On the notices screen this overflow item is titled Delete; clicking it removes every
        // stored notice and shows the empty label.
        assertEquals("Delete", shadowOf(activity).getOptionsMenu().findItem(R.id.action_conf_unmute_all).getTitle().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_conf_unmute_all));
        idle(300);
        assertEquals(0, AppDataManager.getInstance().getCountServerNotifications());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snfTvNoNotifications).getVisibility());
    }

    private static String b64(String s) {
        // NO_WRAP keeps the output on one line, so no line breaks end up inside the XML text; the
        // bytes use the platform's default charset.
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);
    }

    private static AppCommon.MyStatusHistory self() {
        // Returns the first history flagged isSelf, or null when none exists yet.
        for (AppCommon.MyStatusHistory h : MyStatusManager.getMyStatusHistories()) if (h.isSelf) return h;
        return null;
    }

    /** Home tabs > menu > Settings. */
    private RecyclerView openSettings() {
        android.view.MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings);
        // The item must be visible, not just present, before it is clicked.
        assertTrue(item.isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        idle(300);
        return activity.findViewById(R.id.settingsrfRvContacts);
    }

    private ProfileActivity openProfile() throws Exception {
        // Switching to the Profile fragment makes the main activity start the profile activity,
        // which startedProfile then builds.
        activity.switchFragment(AppCommon.FragmentType.Profile);
        return startedProfile();
    }

    /**
     * Controller of the profile activity built last by startedProfile; each build replaces it.
     */
    private ActivityController<? extends Activity> profileRun;

    private ProfileActivity startedProfile() throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The class named by the next started intent is loaded by name and taken through setup,
        // which runs create, start and resume; the cast below assumes it is ProfileActivity.
        profileRun = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        ProfileActivity p = (ProfileActivity) profileRun.get();
        idle(300);
        return p;
    }

    /** Taps the row at pos (the way RecyclerTouchListener hears it) and returns its title. */
    private String tapItem(RecyclerView rv, int pos, int titleId) {
        // Scrolling first gets the row bound, so findViewHolderForAdapterPosition finds its
        // holder.
        rv.scrollToPosition(pos);
        idle(100);
        View row = rv.findViewHolderForAdapterPosition(pos).itemView;
        String title = ((TextView) row.findViewById(titleId)).getText().toString();
        // The centre is in the list's own coordinates: a row at y 120 with height 60 gives y 150.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point reads as a tap to a touch listener on the
        // list.
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
        return title;
    }

    /** Holds a finger on a row of the list. */
    private void longPress(ListView lv, int pos) {
        // getChildAt counts visible children only, so pos matches the adapter position only while
        // the list is at its top.
        View row = lv.getChildAt(pos);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The one-second idle between down and up passes the long-press timeout; the up is stamped
        // with the current clock.
        idle(1000);
        lv.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** Taps the settings row with this title. */
    private void tapRow(RecyclerView rv, String title) {
        // Scrolls to each row in turn and reads its title; the first exact match is tapped through
        // tapItem, and an AssertionError follows if none matches.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle(50);
            TextView t = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.settingirTvTitle);
            // contentEquals compares with the CharSequence as it stands, spanned or not.
            if (title.contentEquals(t.getText())) {
                tapItem(rv, i, R.id.settingirTvTitle);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** On the full picture screen: Change picture > Gallery > the picture, up to its preview. */
    private void previewPictureChange(File picture) throws Exception {
        // On the full picture screen the overflow item with this id opens the picture source
        // dialog.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu));
        idle(300);
        clickInDialog("Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "image preview");
    }

    private File picture(int color) throws Exception {
        // The file is named by the colour's hex, so 0xff0000ff gives ff0000ff.png and each colour
        // gets its own file.
        File f = new File(activity.getFilesDir(), Integer.toHexString(color) + ".png");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value is ignored and the solid colour is kept
            // exactly.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Answers the gallery with a 64x64 picture, then plays the crop screen the app asks for next:
     * it writes a 32x32 crop where it is told and names it in its answer. Returns the crop's path.
     */
    static String pickAndCrop(Activity activity) throws Exception {
        // Static so any activity can use it.
        File picture = new File(activity.getFilesDir(), "wall.png");
        writePng(picture, 64);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(500);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The second result request must be the system crop action; its EXTRA_OUTPUT URI says
        // where to write the crop.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A 32x32 file, half the 64 of the pick, so the crop differs from the source.
        writePng(new File(out.getPath()), 32);
        // The answer names the output URI as its action string.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent(out.toString()));
        idle(500);
        return out.getPath();
    }

    private static void writePng(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
