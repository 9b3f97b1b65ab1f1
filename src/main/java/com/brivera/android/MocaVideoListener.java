/*
 * Abstract callback that receives the large video ImageView together with a LinearLayout preview
 * container.
 */
package com.brivera.android;

import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressWarnings("unused")
public abstract class MocaVideoListener {
    public abstract void onVideoViewChanged(ImageView videoLarge, LinearLayout preview);
}
