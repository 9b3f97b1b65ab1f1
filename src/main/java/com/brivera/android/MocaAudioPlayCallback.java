package com.brivera.android;

/**
 * Native audio play callback
 */
final class MocaAudioPlayCallback {

    /**
     * Implemented in native code. Each buffer comes with a separate byte count.
     */
    protected native static void playCallback(byte[] data, final int size, byte[] mixData, final int mixSize);

}
