package com.ixrofen.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixrofen.R;

/**
 * One round colour swatch of the palette, showing a theme's primary colour, with a tick when
 * it is the selected one. A tap reports its theme.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        /**
         * selected is true for a pick; the last two flags carry the picker's day/night and
         * dark mode switches where the caller has them.
         */
        void onColorSelected(boolean selected, CustomTheme.ThemeType themeType, boolean isDayNight, boolean isDark);
    }

    private final CustomTheme.ThemeType mThemeType;
    private final OnColorSelectedListener mListener;

    public ColorPickerSwatch(Context context, CustomTheme.ThemeType themeType, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mThemeType = themeType;
        mListener = listener;

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(themeType.getPrimary());
        circle.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), Color.LTGRAY);
        setBackground(circle);

        if (checked) {
            ImageView checkmark = new ImageView(context);
            checkmark.setImageResource(R.drawable.tick_single);
            // A white tick would vanish on the white swatch
            checkmark.setColorFilter(themeType == CustomTheme.ThemeType.White ? Color.BLACK : Color.WHITE);
            addView(checkmark, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onColorSelected(true, mThemeType, false, false);
        }
    }
}
