/*
 * Native entry point receiving each captured frame with its echo-reference frame, length and
 * sequence number.
 */
package com.brivera.android;

final class MocaAudioRecordCallback {

    protected static native void recordCallback(byte[] recordBuffer, byte[] playBuffer, int bufferLen, int auSeq);
}
