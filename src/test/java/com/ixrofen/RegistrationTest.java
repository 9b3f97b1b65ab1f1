/*
 * Registers Alice from a fresh start and checks that she reaches the home tabs.
 */
package com.ixrofen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RegistrationTest extends AppTestBase {

    @Test
    public void registerVerifyTheCodeAndReachTheHomeTabs() throws Exception {
        start();
        register("44", "7700900123", "Alice");

        shown(TabsFragment.class);
        // Country code 44 and number 7700900123 are stored as +447700900123.
        assertEquals("+447700900123", MainActivity.mLoginInfo.mobileNo);
    }
}
