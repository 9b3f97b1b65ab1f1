package com.ixrofen;

import android.app.Activity;
import android.widget.TextView;

import com.ixrofen.host.PhoneLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The program's start as a phone runs it: launcher activity, splash, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsRegistrationWithTheLicenceRefused() throws Exception {
        Activity showing = PhoneLauncher.launch(2000);

        assertEquals(MainActivity.class, showing.getClass());
        assertTrue(PhoneLauncher.fragmentsShown(showing).contains(RegistrationFragment.class.getName()));
        // The stand-in refuses the SDK's licence check, and the registration screen says so.
        assertEquals("SDK unlock failed", ((TextView) showing.findViewById(R.id.regfTvStatus)).getText().toString());
    }
}
