package com.ixrofen;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

    void shot(String name) throws Exception {
        PhoneLauncher.screenshot(activity, new File("/tmp/account-shots/" + name + ".png"));
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test @org.robolectric.annotation.Config(instrumentedPackages = "com.ixrofen.fresh1")
    public void explorePickCountryAndCode() throws Exception {
        start();
        shot("01-registration");
        click(R.id.regfLlCountry);
        shown(CountryCodePickerFragment.class);
        shot("02-picker");
        activity.openSearchView();
        idle(100);
        SearchView sv = find(activity.getWindow().getDecorView(), SearchView.class);
        sv.setQuery("kingdom", false);
        idle(100);
        shot("03-picker-search");
        ListView lv = activity.findViewById(R.id.ccLvCountry);
        System.out.println("rows " + lv.getAdapter().getCount());
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle(500);
        shown(RegistrationFragment.class);
        shot("04-reg-country");
        System.out.println("country=" + text(R.id.regfTvCountry) + " code=" + text(R.id.regfEtCountryCode));
        setText(R.id.regfEtDisplayName, "Alice");
        setText(R.id.regfEtMobileNumber, "7700900123");
        click(R.id.regfBtnRegister);
        shot("05-confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() == View.VISIBLE, "code asked for");
        shot("06-code");
        System.out.println("status=" + text(R.id.regfTvStatus) + " timer=" + text(R.id.regfTvAuthCodeTimer));
        setText(R.id.regfEtAuthCode, "1111");
        Thread.sleep(2000);
        click(R.id.regfBtnRegister);
        idle(1000);
        System.out.println("status after wrong=" + text(R.id.regfTvStatus));
        shot("07-wrong");
        click(R.id.regfBtnResendAuthCode);
        idle(1000);
        System.out.println("resend enabled=" + activity.findViewById(R.id.regfBtnResendAuthCode).isEnabled() + " timer=" + text(R.id.regfTvAuthCodeTimer) + " status=" + text(R.id.regfTvStatus));
        shot("08-resent");
        System.out.println("wrong visible=" + activity.findViewById(R.id.regfTvWrongNumber).getVisibility());
        click(R.id.regfTvWrongNumber);
        shot("09-wrongnumber");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        try { waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() != View.VISIBLE, "cancelled"); } catch (Throwable t) { System.out.println("NOT CANCELLED " + t); }
        shot("10-cancelled");
        java.lang.reflect.Field f = RegistrationFragment.class.getDeclaredField("mOrgAuthTimeStartAt"); f.setAccessible(true);
        System.out.println("startAt=" + f.get(null) + " now=" + System.currentTimeMillis() + " status=" + text(R.id.regfTvStatus));
        System.out.println("auth visible=" + activity.findViewById(R.id.regfRlAuthCode).getVisibility() + " frags=" + PhoneLauncher.fragmentsShown(activity)
                + " regEnabled=" + activity.findViewById(R.id.regfBtnRegister).isEnabled());
    }

    String rows(androidx.recyclerview.widget.RecyclerView rv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView t = rv.getChildAt(i).findViewById(R.id.settingirTvTitle);
            b.append(t == null ? "?" : t.getText()).append('|');
        }
        return b.toString();
    }

    void tapRow(androidx.recyclerview.widget.RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            android.widget.TextView t = row.findViewById(R.id.settingirTvTitle);
            if (t != null && title.contentEquals(t.getText())) {
                tap(rv, row);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(rv));
    }

    void tap(View parent, View row) {
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    @Test @org.robolectric.annotation.Config(instrumentedPackages = "com.ixrofen.fresh2")
    public void exploreChangeNumber() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.settingsrfRvContacts);
        tapRow(rv, "Account");
        idle(300);
        System.out.println("ACCOUNT ROWS " + rows(rv));
        tapRow(rv, "Change number");
        idle(500);
        System.out.println("frags=" + PhoneLauncher.fragmentsShown(activity));
        shot("20-change");
        System.out.println("btn=" + text(R.id.regfBtnRegister) + " mobile=" + text(R.id.regfEtMobileNumber) + " code=" + text(R.id.regfEtCountryCode) + " enabled=" + activity.findViewById(R.id.regfBtnRegister).isEnabled());
        setText(R.id.regfEtMobileNumber, "7700900999");
        click(R.id.regfBtnRegister);
        shot("21-change-confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        try { waitFor(() -> activity.findViewById(R.id.regfRlAuthCode).getVisibility() == View.VISIBLE, "code asked for"); } catch (Throwable t) { System.out.println("NO CODE " + t); }
        idle(500);
        shot("22-change-code");
        System.out.println("frags=" + PhoneLauncher.fragmentsShown(activity) + " status=" + text(R.id.regfTvStatus) + " btn=" + text(R.id.regfBtnRegister));
        String code = ShadowBriveRaInterface.verificationCodeSentTo("+447700900999");
        System.out.println("code=" + code);
        setText(R.id.regfEtAuthCode, code);
        Thread.sleep(2000);
        click(R.id.regfBtnRegister);
        try { waitFor(() -> visible(TabsFragment.class) != null, "home"); } catch (Throwable t) { System.out.println("NO HOME " + t); }
        shot("23-changed");
        System.out.println("frags=" + PhoneLauncher.fragmentsShown(activity) + " login=" + MainActivity.mLoginInfo.mobileNo + " status=" + (visible(RegistrationFragment.class) != null ? text(R.id.regfTvStatus) : ""));
    }

    @Test @org.robolectric.annotation.Config(instrumentedPackages = "com.ixrofen.fresh3")
    public void exploreDeleteAccount() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.settingsrfRvContacts);
        tapRow(rv, "Account");
        idle(300);
        tapRow(rv, "Delete my account");
        shot("30-delete-confirm");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        try { waitFor(() -> visible(RegistrationFragment.class) != null, "registration"); } catch (Throwable t) { System.out.println("NO REG " + t); }
        idle(1500);
        Thread.sleep(500);
        idle(500);
        shot("31-deleted");
        System.out.println("frags=" + PhoneLauncher.fragmentsShown(activity) + " login=" + MainActivity.mLoginInfo.mobileNo + " status=" + (visible(RegistrationFragment.class) != null ? text(R.id.regfTvStatus) : "") + " users=" + com.brivera.android.Moca.instance().getRegisteredUsers().size());
    }

    @Test @org.robolectric.annotation.Config(instrumentedPackages = "com.ixrofen.fresh4")
    public void exploreSwitchUser() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        activity.switchFragment(AppCommon.FragmentType.RegisteredUsers);
        idle(300);
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_conf_mute_all);
        idle(500);
        System.out.println("after New frags=" + PhoneLauncher.fragmentsShown(activity) + " status=" + text(R.id.regfTvStatus) + " en=" + activity.findViewById(R.id.regfBtnRegister).isEnabled());
        register("44", "7700900456", "Bob");
        System.out.println("login=" + MainActivity.mLoginInfo.mobileNo + " users=" + com.brivera.android.Moca.instance().getRegisteredUsers().size());
        // phone restarts the app
        activity = (MainActivity) PhoneLauncher.launch(2000);
        System.out.println("relaunch frags=" + PhoneLauncher.fragmentsShown(activity));
        RegistrationFragment reg = visible(RegistrationFragment.class);
        if (reg != null) reg.onInitStatus(com.brivera.android.BehindTheLicence.initialize(new OnBriveRaListener()), false, null);
        try { waitFor(() -> visible(TabsFragment.class) != null, "home"); } catch (Throwable t) { System.out.println("NO HOME " + t); }
        System.out.println("relaunched frags=" + PhoneLauncher.fragmentsShown(activity) + " login=" + MainActivity.mLoginInfo.mobileNo + " listUsers=" + OnBriveRaListener.getThis().getRegisteredUsersCount());
        shot("45-relaunched");
        activity.switchFragment(AppCommon.FragmentType.RegisteredUsers);
        idle(300);
        shot("46-users");
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.cifRvClubbedImages);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            String no = ((android.widget.TextView) row.findViewById(R.id.ruliTvUserPhoneNumber)).getText().toString();
            System.out.println("row " + i + " " + ((android.widget.TextView) row.findViewById(R.id.ruliTvUserDisplayName)).getText() + " " + no);
            if (no.contains("7700900123")) { tap(rv, row); break; }
        }
        try { waitFor(() -> MainActivity.mLoginInfo.mobileNo != null && MainActivity.mLoginInfo.mobileNo.endsWith("7700900123"), "alice"); } catch (Throwable t) { System.out.println("NOT SWITCHED " + t); }
        idle(500);
        shot("47-switched");
        System.out.println("frags=" + PhoneLauncher.fragmentsShown(activity) + " login=" + MainActivity.mLoginInfo.mobileNo + " active=" + MainActivity.mLoginInfo.IsActive);
    }
}
