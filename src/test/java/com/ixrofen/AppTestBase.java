package com.ixrofen;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivera.android.BehindTheLicence;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.host.PhoneLauncher;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the program as a phone does and, behind the licence check, registers a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    /** Launcher activity -> splash -> MainActivity with the registration screen, then the engine behind the unlock. */
    protected MainActivity start() throws Exception {
        activity = (MainActivity) PhoneLauncher.launch(2000);
        RegistrationFragment registration = shown(RegistrationFragment.class);
        registration.onInitStatus(BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        waitFor(() -> activity.findViewById(R.id.regfBtnRegister).isEnabled(), "connected to the engine");
        return activity;
    }

    /** Fills the registration form, confirms the number and enters the code the server sent. */
    protected void register(String countryCode, String mobile, String name) throws Exception {
        setText(R.id.regfEtDisplayName, name);
        setText(R.id.regfEtCountryCode, countryCode);
        setText(R.id.regfEtMobileNumber, mobile);
        click(R.id.regfBtnRegister);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() == View.VISIBLE, "code asked for");
        setText(R.id.regfEtAuthCode, ShadowBriveRaInterface.verificationCodeSentTo("+" + countryCode + mobile));
        Thread.sleep(2000); // the screen ignores a second press within two seconds of the first
        click(R.id.regfBtnRegister);
        waitFor(() -> visible(TabsFragment.class) != null, "home tabs");
    }

    /**
     * The engine has handled the answer to the sync that follows the login (its own account state: nothing on screen
     * shows it). That answer brings the server's groups: taken before a group invite and handled after it, it would
     * mark the new group deleted, so a test's invite comes once this holds.
     */
    protected static boolean loginSyncHandled() {
        Object account = org.robolectric.util.ReflectionHelpers.getStaticField(com.brivera.android.Moca.instance().getClass(), "mUserAccount");
        Object status = org.robolectric.util.ReflectionHelpers.callInstanceMethod(account, "getSelfStatus");
        return status.toString().endsWith("Completed");
    }

    protected void setText(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(100);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A button of the dialog shown last (androidx dialogs too). */
    protected void clickDialogButton(int which) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((AlertDialog) d).getButton(which).performClick();
        idle(100);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T visible(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return (T) f;
        }
        return null;
    }

    protected <T extends Fragment> T shown(Class<T> type) {
        T f = visible(type);
        if (f == null) fail(type.getSimpleName() + " is not showing: " + PhoneLauncher.fragmentsShown(activity));
        return f;
    }

    /** Runs the main looper (and lets the engine's threads work) until the condition holds. */
    protected void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (condition.getAsBoolean()) return;
            idle(100);
            Thread.sleep(20);
        }
        fail("timed out waiting for: " + what);
    }

    /** The first view showing exactly this text, or null. */
    protected static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first shown view of this type, or null. */
    protected static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item with this label in the menu or dialog shown last. */
    protected void clickInDialog(String label) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue("no " + label, v != null && v.performClick());
        idle(300);
    }

    /** The chats-list row showing this name, or null. */
    protected View row(int listId, String name) {
        RecyclerView list = activity.findViewById(listId);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.chatirTvDisplayName);
            if (tv != null && tv.getText().toString().contains(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** A tap on a RecyclerView row, as a finger gives it. */
    protected void tapRow(RecyclerView rv, int position) throws InterruptedException {
        rv.scrollToPosition(position);
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null, "row " + position + " shown");
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** The user leaves the app and comes back to it: the main screen is paused, stopped, restarted, started and resumed. */
    protected void leaveAndComeBack() {
        Instrumentation phone = InstrumentationRegistry.getInstrumentation();
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        phone.callActivityOnRestart(activity);
        phone.callActivityOnStart(activity);
        phone.callActivityOnResume(activity);
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
