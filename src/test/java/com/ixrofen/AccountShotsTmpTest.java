package com.ixrofen;

import com.ixrofen.host.PhoneLauncher;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountShotsTmpTest extends AppTestBase {
    @Test @Config(instrumentedPackages = "com.ixrofen.account.shots")
    public void shots() throws Exception {
        start();
        register("44", "7700900123", "Alice");
        UserInputFragment.setInputInfo(AppCommon.UserInputType.DisplayName, "Enter your name", "Alice", -1);
        activity.switchFragment(AppCommon.FragmentType.Input);
        idle(500);
        PhoneLauncher.screenshot(activity, new File("/tmp/account-shots/80-input-name.png"));
        UserInputFragment.setInputInfo(AppCommon.UserInputType.InviteFriends, "Invite", "", -1);
        activity.switchFragment(AppCommon.FragmentType.Input);
        idle(500);
        PhoneLauncher.screenshot(activity, new File("/tmp/account-shots/81-input-invite.png"));
        UserInputFragment.setInputInfo(AppCommon.UserInputType.CustomMsg, "Status", "Busy", -1);
        activity.switchFragment(AppCommon.FragmentType.Input);
        idle(500);
        PhoneLauncher.screenshot(activity, new File("/tmp/account-shots/82-input-status.png"));
    }
}
