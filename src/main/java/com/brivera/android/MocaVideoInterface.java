/*
 * Declares JNI entry points into the native video engine: sending captured frames, configuring
 * capture, flipping the camera, and registering the bitmap that native code fills with incoming
 * frames. Calls fail with UnsatisfiedLinkError unless a native library providing them has been
 * loaded.
 */
package com.brivera.android;

import android.graphics.Bitmap;

public class MocaVideoInterface {

    public native boolean sendCapturedFrame(final String callId, final byte[] data,
            final int delta,
            final boolean mediaMode, final int width, final int height);

    public native boolean setCapturingView(final String callId, final boolean callMode,
            final String cameraId);

    public native void setFlipCamera(final int cameraType);

    public native void setIncomingVideoBitmap(final String callId, final Bitmap bitmap,
            final String party, final int option);

}
