/*
 * Callback contract: implementers receive a local LinearLayout, a remote ImageView, and network
 * and debug text strings.
 */
package com.brivera.android;

import android.widget.ImageView;
import android.widget.LinearLayout;

public interface MocaVideoP2pListener {

    void onUpdateLocalView(LinearLayout localView) ;
    void onUpdateRemoteView(ImageView remoteView) ;
    void onUpdateVideoInfo(String networkInfo, String debugInfo);
}
