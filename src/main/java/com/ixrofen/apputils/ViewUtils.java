/*
 * Replaces a view's layout params with new LinearLayout params of wrap_content by wrap_content,
 * setting either equal margins or gravity.
 */
package com.ixrofen.apputils;

import android.view.View;
import android.widget.LinearLayout;

public class ViewUtils {

    /**
     * Earlier params are discarded, so size, weight and gravity reset; the margin is in pixels on
     * all four sides.
     */
    public static void setLinearEqualMargins(View v, int margin) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Also resets size, weight and margins to defaults.
     */
    public static void setLinearGravity(View v, int gravity) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = gravity;
        v.setLayoutParams(layoutParams);
    }
}
