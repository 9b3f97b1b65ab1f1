package com.brivera.android;

/**
 * Tests begin behind the SDK's licence check: the stand-in refuses UnlockSDK, so a test calls
 * what MocaImpl runs after a granted unlock itself. Nothing in the program can reach this.
 */
public final class BehindTheLicence {
    private BehindTheLicence() {
    }

    public static MOCA_STATUS_CODE initialize(OnMocaListener listener) {
        return ((MocaImpl) Moca.instance()).initializeUnlocked(listener);
    }
}
