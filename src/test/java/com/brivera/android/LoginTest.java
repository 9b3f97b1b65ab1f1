/*
 * Walks registration and authorization: authorizing before any registration is an invalid state, a
 * number with letters is refused, and a valid registration leads to a code recorded for the full
 * number. A wrong code is accepted as a request but is answered with a failed authorization
 * callback, and the account stays inactive. The right code logs in with the country code and
 * number as entered and leaves one registered user.
 */
package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.util.List;

public class LoginTest extends EngineTestBase {

    @Test
    public void registerThenAuthorizeWithTheCodeLogsInWithTheNumberGiven() {
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_INVALID_STATE, moca.authorize("123456"));
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, moca.register("1", "12ab", "Alice", "", "Pixel"));

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.register("1", "5551230000", "Alice", "", "Pixel"));
        String code = awaitValue("code", () -> ShadowBriveRaInterface.verificationCodeSentTo(SELF));
        // Whichever of 111111 and 222222 differs from the real code is sent, so this code is
        // surely wrong.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.authorize(code.equals("111111") ? "222222" : "111111"));
        assertArrayEquals(new Object[]{"onNeedAuthorization", SELF, "fail"}, awaitCall("onNeedAuthorization"));
        assertFalse(MocaImpl.mUserAccount.isActive());

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.authorize(code));
        MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) awaitCall("onUserLoggedIn")[1];
        assertEquals("1", user.ccode);
        assertEquals("5551230000", user.mobileNo);
        List<MOCA_LOGIN_USER> registered = moca.getRegisteredUsers();
        assertEquals(1, registered.size());
        assertEquals("5551230000", registered.get(0).mobileNo);
    }
}
