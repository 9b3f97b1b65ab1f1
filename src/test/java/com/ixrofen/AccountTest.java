/*
 * Drives the app's start and account screens as a user would, checking both what the screens show
 * and the state of the engine. The tests cover registration, code and number choices, number
 * change and account deletion, logging out, adding and switching users, server error events and
 * the help pages. Each test launches the app with start, fills forms with the base class's helpers
 * and waits on the main looper for the screen or login state it expects. The private helpers reach
 * settings pages by tapping rows found by their titles, using synthetic down and up touches at
 * each row's centre.
 */
package com.ixrofen;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivera.android.BehindTheLicence;
import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and account jobs. The app keeps its state in static fields, as a phone process does; each
 * test names a package of its own to instrument so it runs in a fresh sandbox (a fresh process).
 */
public class AccountTest extends AppTestBase {

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.picker")
    public void pickTheCountryFromTheListAndRegister() throws Exception {
        // Each test begins from a fresh launch with the Register button enabled, before anything
        // is typed.
        start();
        click(R.id.regfLlCountry);
        shown(CountryCodePickerFragment.class);
        activity.openSearchView();
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("Kingdom", false);
        idle(100);
        ListView countries = activity.findViewById(R.id.ccLvCountry);
        // Only one country may match Kingdom, so tapping the first row surely picks the United
        // Kingdom.
        assertEquals(1, countries.getAdapter().getCount());
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        // Gives the picker time to close and hand its choice back to the registration screen.
        idle(300);

        // Back on the registration screen the program starts the engine again: behind the licence.
        shown(RegistrationFragment.class).onInitStatus(BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        idle(300);
        // The choice fills in both the country's name and its dialing code.
        assertEquals("United Kingdom", text(R.id.regfTvCountry));
        assertEquals("44", text(R.id.regfEtCountryCode));
        register("44", "7700900123", "Alice");
        // After registering, the listener reports a connection and the connection indicator is
        // hidden.
        assertTrue(OnBriveRaListener.getThis().isConnected());
        assertEquals(View.GONE, activity.findViewById(R.id.maTvConnectionIndicator).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.code")
    public void wrongCodeResendAndWrongNumber() throws Exception {
        start();
        // Only the country code is set here; askForCode fills in the name and number.
        setText(R.id.regfEtCountryCode, "44");
        askForCode("Alice", "7700900123");

        // Enters a code that the test expects the screen to refuse with its status message.
        setText(R.id.regfEtAuthCode, "1111");
        Thread.sleep(2000); // the screen ignores a second press within two seconds of the first
        click(R.id.regfBtnRegister);
        waitFor(() -> text(R.id.regfTvStatus).equals("Please enter valid authorization code"), "code refused");

        click(R.id.regfBtnResendAuthCode);
        // Asking for the code again clears the refusal message.
        assertEquals("", text(R.id.regfTvStatus));

        // Confirming a wrong number cancels the registration: the code section hides, the button
        // reads Register again, the number has no code on record and no user is registered.
        click(R.id.regfTvWrongNumber);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() != View.VISIBLE, "registration cancelled");
        assertEquals("Register", text(R.id.regfBtnRegister));
        assertNull(ShadowBriveRaInterface.verificationCodeSentTo("+447700900123"));
        assertTrue(Moca.instance().getRegisteredUsers().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.number")
    public void changeTheNumberThenDeleteTheAccount() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        RecyclerView rows = openSettings("Account");
        // Change number reopens the registration screen with its button relabelled.
        tapRow(rows, "Change number");
        shown(RegistrationFragment.class);
        assertEquals("Change Number", text(R.id.regfBtnRegister));
        setText(R.id.regfEtMobileNumber, "7700900999");
        click(R.id.regfBtnRegister);
        // Confirming the new number sends a code to it and shows the code field.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() == View.VISIBLE, "code for the new number");
        // The code is looked up by the full number, with the +44 that the app adds.
        setText(R.id.regfEtAuthCode, ShadowBriveRaInterface.verificationCodeSentTo("+447700900999"));
        // Same two-second pause as in register before the button is pressed again.
        Thread.sleep(2000);
        click(R.id.regfBtnRegister);
        // The login number must change and the home tabs must show before the test goes on.
        waitFor(() -> "+447700900999".equals(MainActivity.mLoginInfo.mobileNo) && visible(TabsFragment.class) != null, "logged in with the new number");

        rows = openSettings("Account");
        tapRow(rows, "Delete my account");
        // Deleting returns to registration, empties the registered users, and clears the login
        // number and the active flag.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visible(RegistrationFragment.class) != null && Moca.instance().getRegisteredUsers().isEmpty(), "account deleted");
        assertEquals("", MainActivity.mLoginInfo.mobileNo);
        assertFalse(MainActivity.mLoginInfo.IsActive);

        idle(1500); // a second after the deletion every screen closes but the registration
        assertEquals("Register", text(R.id.regfBtnRegister));
        register("44", "7700900123", "Alice");
        assertEquals("+447700900123", MainActivity.mLoginInfo.mobileNo);

        // The login ended what the deletion and the number change had set: Change number, Back, delete,
        // and a new number registers (not as a change of number: "Try again later, Err:7").
        tapRow(openSettings("Account"), "Change number");
        activity.onBackPressed();
        idle(300);
        tapRow(openSettings("Account"), "Delete my account");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> visible(RegistrationFragment.class) != null && Moca.instance().getRegisteredUsers().isEmpty(), "account deleted");
        idle(1500);
        // Carol's number registers as a new account, which the login number then shows.
        register("44", "7700900555", "Carol");
        assertEquals("+447700900555", MainActivity.mLoginInfo.mobileNo);

        // Registered numbers > New: another number registers though the user leaves the app at the code step to
        // read the SMS (the screen stays this registration, not the earlier change of number).
        tapRow(openSettings("Account"), "Change number");
        // The registered-numbers page is reached from the toolbar menu of the Change number
        // screen.
        shadowOf(activity).clickMenuItem(R.id.action_registered_numbers);
        idle(300);
        shadowOf(activity).clickMenuItem(R.id.action_conf_mute_all); // "New"
        idle(300);
        // The registration screen gets a fresh engine start, as it does in start.
        shown(RegistrationFragment.class).onInitStatus(BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        idle(300);
        setText(R.id.regfEtCountryCode, "44");
        askForCode("Dan", "7700900777");
        // Leaving and returning at the code step must keep Dan's pending registration, so that his
        // code still logs him in.
        leaveAndComeBack();
        idle(300);
        setText(R.id.regfEtAuthCode, ShadowBriveRaInterface.verificationCodeSentTo("+447700900777"));
        Thread.sleep(2000); // the screen ignores a second press within two seconds of the first
        click(R.id.regfBtnRegister);
        waitFor(() -> "+447700900777".equals(MainActivity.mLoginInfo.mobileNo) && visible(TabsFragment.class) != null, "Dan logged in");
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.switching")
    public void logOutRegisterAnotherAndSwitchBack() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        tapRow(openSettings("Account"), "Change number");
        assertTrue(menuItem(R.id.action_registered_numbers).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_registered_numbers);
        idle(300);
        shown(RegisteredUsersFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_conf_mute_all); // "New": log out, register another number
        idle(300);
        // The registration screen starts the engine again: behind the licence.
        shown(RegistrationFragment.class).onInitStatus(BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        idle(300);
        // After New, the login info holds no number and the button offers a fresh registration.
        assertEquals("", MainActivity.mLoginInfo.mobileNo);
        assertEquals("Register", text(R.id.regfBtnRegister));
        register("44", "7700900456", "Bob");
        assertEquals(2, Moca.instance().getRegisteredUsers().size());

        tapRow(openSettings("Account"), "Change number");
        shadowOf(activity).clickMenuItem(R.id.action_registered_numbers);
        idle(300);
        RecyclerView users = activity.findViewById(R.id.cifRvClubbedImages);
        assertEquals(2, users.getChildCount());
        // Alice is the second row; her name is checked before the tap, so a change of order fails
        // here rather than switching to the wrong user.
        View alice = users.getChildAt(1);
        assertEquals("Alice", ((TextView) alice.findViewById(R.id.ruliTvUserDisplayName)).getText().toString());
        tap(users, alice);
        // The tap logs Alice back in and makes her account active.
        waitFor(() -> "+447700900123".equals(MainActivity.mLoginInfo.mobileNo) && MainActivity.mLoginInfo.IsActive, "Alice logged in");

        // The user swipes the app away and opens it again: the last user's home tabs.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnDestroy(activity);
        // The notification service is created and told that the task was removed, with no intent.
        Robolectric.buildService(NotificationHandleService.class).create().get().onTaskRemoved(null);
        activity = (MainActivity) PhoneLauncher.launch(2000);
        // The relaunch shows registration first; once its engine starts, it moves to the last
        // user's home tabs without asking for a code.
        shown(RegistrationFragment.class).onInitStatus(BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        waitFor(() -> visible(TabsFragment.class) != null && MainActivity.mLoginInfo.IsActive, "home tabs of the last user");
        assertEquals("+447700900123", MainActivity.mLoginInfo.mobileNo);
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.errors")
    public void licenceExpiredCertificateErrorAndOutOfDateClient() throws Exception {
        start();
        register("44", "7700900123", "Alice");

        // A licence event reporting expiry brings up the registration screen with its message and
        // a disabled button.
        ShadowBriveRaInterface.serverEvent("<license><status>expired</status></license>");
        // The null check comes first, since text would fail while no registration screen is
        // showing.
        waitFor(() -> activity.findViewById(R.id.regfTvStatus) != null
                && text(R.id.regfTvStatus).equals("License Expired. Contact your administrator."), "licence expired");
        assertFalse(activity.findViewById(R.id.regfBtnRegister).isEnabled());

        // A failed certificate check shows its own message, again with registration disabled.
        ShadowBriveRaInterface.serverEvent("<certverifystatus>failed</certverifystatus>");
        waitFor(() -> text(R.id.regfTvStatus).equals("Certificate error. Contact your administrator."), "certificate error");
        assertFalse(activity.findViewById(R.id.regfBtnRegister).isEnabled());

        // A register event rejecting the client sends the app to the out-of-date screen and stores
        // the latest version code, 46, in the login info.
        ShadowBriveRaInterface.serverEvent("<register><status>rejectclient</status><latestversioncode>46</latestversioncode>"
                + "<latestversionname>2.2.46</latestversionname><code>3003</code></register>");
        waitFor(() -> visible(AppOutOfDateFragment.class) != null, "out-of-date screen");
        assertEquals(46, MainActivity.mLoginInfo.latestVerCode);
        activity.onBackPressed();
        shown(AppOutOfDateFragment.class);
    }

    @Test
    @Config(instrumentedPackages = "com.ixrofen.account.about")
    public void termsAboutFaqPrivacyAndTheUpdatedPolicy() throws Exception {
        start();
        // The terms link loads the terms URL into the welcome page's web view and shows that page.
        click(R.id.regfTvTermsAndConditions);
        idle(600);
        assertEquals(DomainConfig.getTermsAndConditionsUrl(), shadowOf((WebView) activity.findViewById(R.id.regfWvWelcomePage)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regfRlWelcomePage).getVisibility());
        // While the welcome page shows, the toolbar item with this id is titled About, and tapping
        // it opens the About screen.
        assertTrue(menuItem(R.id.action_invite_a_friend).isVisible());
        assertEquals("About", menuItem(R.id.action_invite_a_friend).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_invite_a_friend);
        idle(300);
        shown(AboutFragment.class);
        // The first Back returns to registration; the second closes the welcome page and shows the
        // form again.
        activity.onBackPressed();
        idle(300);
        shown(RegistrationFragment.class);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.regfLlBody).getVisibility());
        register("44", "7700900123", "Alice");

        // The About and Help row opens the About screen.
        openSettings("About and Help");
        shown(AboutFragment.class);
        WebView page = activity.findViewById(R.id.abtfWvTerms);
        // Links and the URLs they must load are paired by index.
        int[] links = {R.id.abtfTvFAQ, R.id.abtfTvTermsConditions, R.id.abtfTvPrivacyPolicy};
        String[] urls = {DomainConfig.getFAQUrl(), DomainConfig.getTermsAndConditionsUrl(), DomainConfig.getPrivacyPolicyUrl()};
        for (int i = 0; i < links.length; i++) {
            click(links[i]);
            idle(600);
            assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
            // Each web page hides the About section, and Back shows it again, so the next link
            // starts from the same state.
            assertEquals(View.GONE, activity.findViewById(R.id.abtfRlAbout).getVisibility());
            activity.onBackPressed();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.abtfRlAbout).getVisibility());
        }

        // Nothing in this version raises the updated-policy flag; the test sets it.
        SharedPref.write("KPROC", true);
        // Switching to chats makes the screen read the flag and show the policy banner.
        activity.switchFragment(AppCommon.FragmentType.Chats);
        idle(300);
        TextView banner = activity.findViewById(R.id.chatsfTvUpdatedPolicy);
        Spanned text = (Spanned) banner.getText();
        // The banner's link is a clickable span, so its first span is clicked directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(banner);
        idle(300);
        shown(UpdatedPolicyFragment.class);
        click(R.id.upfBtnPositive);
        // Reading with true as the default means the check passes only if false was written.
        assertFalse(SharedPref.read("KPROC", true));
        shown(TabsFragment.class);
    }

    /** Fills name and number (the country code as already set) and confirms: the screen asks for the code. */
    private void askForCode(String name, String mobile) throws Exception {
        // Unlike register, this leaves the country code as already set and stops once the code is
        // asked for.
        setText(R.id.regfEtDisplayName, name);
        setText(R.id.regfEtMobileNumber, mobile);
        click(R.id.regfBtnRegister);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() == View.VISIBLE, "code asked for");
    }

    /** The item of the toolbar's menu as it is shown now. */
    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.maToolbar)).getMenu().findItem(id);
    }

    private RecyclerView openSettings(String page) {
        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        // The page's row is tapped only when the first row's title is not Privacy; otherwise the
        // rows are returned as they stand.
        RecyclerView rows = activity.findViewById(R.id.settingsrfRvContacts);
        // The settings screen opens again on the page it showed last.
        if (!((TextView) rows.getChildAt(0).findViewById(R.id.settingirTvTitle)).getText().toString().equals("Privacy")) {
            tapRow(rows, page);
        }
        idle(300);
        return rows;
    }

    private void tapRow(RecyclerView rows, String title) {
        // Looks through the rows laid out now, then once more after scrolling 5000 pixels down;
        // only laid-out children are searched, so a row beyond that is not found.
        for (int scroll = 0; scroll < 2; scroll++, rows.scrollBy(0, 5000)) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView t = rows.getChildAt(i).findViewById(R.id.settingirTvTitle);
                // Compares against the shown text as a CharSequence, without converting it to a
                // String.
                if (t != null && title.contentEquals(t.getText())) {
                    tap(rows, rows.getChildAt(i));
                    return;
                }
            }
        }
        // If no row matches, the message lists every laid-out title, with ? for a row that has
        // none, followed by the fragments shown.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) { TextView t = rows.getChildAt(i).findViewById(R.id.settingirTvTitle); b.append(t == null ? "?" : t.getText()).append('|'); }
        throw new AssertionError("no row " + title + " in " + b + " " + PhoneLauncher.fragmentsShown(activity));
    }

    private void tap(View parent, View row) {
        // Touches the centre of the row, taken from its position within the parent, so the
        // parent's own touch handling delivers the tap.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event by 50 ms with the same down time, short enough to
        // count as a tap rather than a long press.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
