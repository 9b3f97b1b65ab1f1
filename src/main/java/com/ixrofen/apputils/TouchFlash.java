/*
 * Gives views short press feedback, a 50 ms colour flash or a zoom animation, then calls back. The
 * view stays disabled until the feedback ends, so repeated taps during it are ignored, and the
 * listener runs only afterwards.
 */
package com.ixrofen.apputils;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixrofen.MainActivity;
import com.ixrofen.R;

public class TouchFlash {

    /**
     * Bound to the looper of the thread that loads the class; all delayed restores run there.
     */
    private static Handler mHandler = new Handler();

    public interface OnFlashListener {
        void onFlash(View v);
    }

    /**
     * Flashes a fixed translucent blue, then sets rgb as the background rather than restoring the
     * old one.
     */
    public static void setClick(View v, int rgb, OnFlashListener l) {
        v.setEnabled(false);
        v.setBackgroundColor(Color.parseColor("#660000ff"));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setBackgroundColor(rgb);
                v.setEnabled(true);
                if (l != null) l.onFlash(v);
            }
        }, 50);
    }

    public static void setClick(View v, int colorPress, int colorNormal, OnFlashListener l) {
        v.setEnabled(false);
        v.setBackgroundColor(colorPress);
        // Clipping to the outline keeps the pressed colour inside a shaped background.
        v.setClipToOutline(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setBackgroundColor(colorNormal);
                v.setEnabled(true);
                if (l != null) l.onFlash(v);
            }
        }, 50);
    }

    /**
     * Disabled when the animation starts; re-enabled and the listener called when it ends.
     */
    public static void setRoundedIconClick(View v, OnFlashListener l) {
        Animation translate = AnimationUtils.loadAnimation(MainActivity.getThis(), R.anim.zoom_out_in_btn_click);
        v.startAnimation(translate);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setEnabled(true);
                if (l != null) l.onFlash(v);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

}
