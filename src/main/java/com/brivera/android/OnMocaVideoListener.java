/*
 * Declares three callbacks that pass a call's local view layout, remote image view and position
 * and id strings.
 */
package com.brivera.android;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * MOCA SDK video call/view events listener
 */
public interface OnMocaVideoListener {

    void onUpdateLocalView(LinearLayout linearLayout);

    void onUpdateRemoteView(ImageView imageView);

    void onUpdateVideoInfo(String position, String scid);

}
