/*
 * Checks that the premium feature stays locked until a valid purchase is recorded: without one, a
 * conference start is refused as needing a subscription. A cancelled purchase and an expired one
 * leave the account unsubscribed. A purchase with an OK result and -1 for both dates subscribes
 * it, and the three subscription callbacks that follow leave it subscribed.
 */
package com.brivera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

public class SubscriptionTest extends EngineTestBase {

    /**
     * Builds a premium purchase record from the given transaction id, result and dates, each
     * copied in unchanged.
     */
    private static MocaSettings.MOCA_SUBSCRIBE purchase(String id, MocaSettings.MOCA_PURCHASE_RESULT result, long activated, long expires) {
        MocaSettings.MOCA_SUBSCRIBE s = new MocaSettings.MOCA_SUBSCRIBE();
        s.transactionId = id;
        s.featureType = "premium";
        s.status = result;
        s.activationDate = activated;
        s.expiryDate = expires;
        return s;
    }

    @Test
    public void unpaidUntilThisTestRecordsAPurchase() {
        logIn();
        assertFalse(moca.isSubscribed(MocaSettings.MOCA_FEATURE.All));
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED, moca.conferenceStart(Arrays.asList(BOB), new StringBuffer(), false));

        moca.subscribe(purchase("t1", MocaSettings.MOCA_PURCHASE_RESULT.USER_CANCELED, -1, -1)); // not bought
        moca.subscribe(purchase("t2", MocaSettings.MOCA_PURCHASE_RESULT.OK, 1000L, 2000L)); // expired (engine clock is past 2 s)
        // Three more seconds put the clock well past the 2000 expiry, whatever it read before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertFalse(moca.isSubscribed(MocaSettings.MOCA_FEATURE.All));

        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.subscribe(purchase("t3", MocaSettings.MOCA_PURCHASE_RESULT.OK, -1, -1)));
        assertTrue(moca.isSubscribed(MocaSettings.MOCA_FEATURE.All));
        for (int i = 0; i < 3; i++) {
            awaitCall("onReceivedSubscription"); // the server's answers change nothing
        }
        assertTrue(moca.isSubscribed(MocaSettings.MOCA_FEATURE.All));
    }
}
