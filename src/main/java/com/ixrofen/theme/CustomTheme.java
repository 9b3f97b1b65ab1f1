package com.ixrofen.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Window;

import com.ixrofen.MainActivity;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.SharedPref;

/**
 * The app's colour theme. The choice is kept per user in SharedPref under the
 * "setting-theme-*" keys the settings screens use, and read back by init.
 */
public class CustomTheme {
    private static final String TAG = "CustomTheme";
    private static final String SETTING_THEME_TYPE = "setting-theme-type";
    private static final String SETTING_THEME_DAY_NIGHT = "setting-theme-day-night";
    private static final String SETTING_THEME_DARK_MODE = "setting-theme-dark-mode";
    private static final String SETTING_THEME_COLOR = "setting-theme-color";
    /**
     * The day/night seek bar position ColorPickerDialog saves.
     */
    private static final String PROGRESS_VAL = "progress-val";

    /**
     * The themes offered in the picker, each with its primary, dark primary and accent colour.
     */
    public enum ThemeType {
        Blue(0xFF1976D2, 0xFF0D47A1, 0xFF40C4FF),
        Teal(0xFF00897B, 0xFF004D40, 0xFF64FFDA),
        Green(0xFF388E3C, 0xFF1B5E20, 0xFFB2FF59),
        Purple(0xFF7B1FA2, 0xFF4A148C, 0xFFE040FB),
        Red(0xFFD32F2F, 0xFFB71C1C, 0xFFFF8A80),
        Orange(0xFFF57C00, 0xFFE65100, 0xFFFFD180),
        Pink(0xFFC2185B, 0xFF880E4F, 0xFFFF80AB),
        White(0xFFFFFFFF, 0xFFE0E0E0, 0xFF1976D2),
        Dark(0xFF212121, 0xFF000000, 0xFF40C4FF);

        private final int primary;
        private final int primaryDark;
        private final int primaryAccent;

        ThemeType(int primary, int primaryDark, int primaryAccent) {
            this.primary = primary;
            this.primaryDark = primaryDark;
            this.primaryAccent = primaryAccent;
        }

        public int getPrimary() {
            return primary;
        }

        public int getPrimaryDark() {
            return primaryDark;
        }

        public int getPrimaryAccent() {
            return primaryAccent;
        }
    }

    private static CustomTheme mThis = null;

    private ThemeType mType = ThemeType.Blue;
    private boolean mIsDayNight = false;
    private int mDayNightColor;
    /**
     * A colour typed in the picker's test field; 0 when none.
     */
    private int mTestingColor = 0;

    /**
     * Reads the saved theme of the current user. Call again after the user changes.
     */
    public static void init(Context context) {
        SharedPref.init(context);
        mThis = new CustomTheme();
    }

    /**
     * Null until init has run.
     */
    public static CustomTheme getInstance() {
        return mThis;
    }

    public static boolean isDarkTheme() {
        return mThis != null && mThis.mType == ThemeType.Dark;
    }

    public static boolean isWhiteTheme() {
        return mThis != null && mThis.mType == ThemeType.White;
    }

    private CustomTheme() {
        try {
            mType = ThemeType.valueOf(SharedPref.read(SETTING_THEME_TYPE, ThemeType.Blue.name()));
        } catch (Exception e) {
            mType = ThemeType.Blue;
        }
        mIsDayNight = Boolean.parseBoolean(SharedPref.read(SETTING_THEME_DAY_NIGHT, "false"));
        // The same brightening ColorPickerDialog applies for the saved seek bar position.
        mDayNightColor = getBrighterColor(mType.getPrimaryDark(), (float) ((SharedPref.read(PROGRESS_VAL, 0) / 2) * 0.01));
    }

    public ThemeType getType() {
        return mType;
    }

    /**
     * The primary colour, or the test colour while one is set.
     */
    public int getPrimary() {
        return (mTestingColor != 0) ? mTestingColor : mType.getPrimary();
    }

    /**
     * The dark primary colour, brightened as chosen when day/night mode is on.
     */
    public int getPrimaryDark() {
        return mIsDayNight ? mDayNightColor : mType.getPrimaryDark();
    }

    /**
     * Background of a selected list row: the primary colour, mostly transparent.
     */
    public int getRowSelection() {
        return (getPrimary() & 0x00FFFFFF) | 0x40000000;
    }

    /**
     * Applies and saves a theme. Dark mode always means the Dark theme; a null theme keeps the
     * current one.
     */
    public void change(ThemeType themeType, boolean isDayNight, boolean isDark) {
        if (isDark) {
            mType = ThemeType.Dark;
        } else if (themeType != null) {
            mType = themeType;
        }
        mIsDayNight = isDayNight;

        SharedPref.write(SETTING_THEME_TYPE, mType.name());
        SharedPref.write(SETTING_THEME_DAY_NIGHT, String.valueOf(isDayNight));
        SharedPref.write(SETTING_THEME_DARK_MODE, mType == ThemeType.Dark);
        SharedPref.write(SETTING_THEME_COLOR, getPrimary());
        MainActivity.getThis().setToolbarColor();
    }

    public void setDefaultTheme() {
        mTestingColor = 0;
        change(ThemeType.Blue, false, false);
    }

    public void setDayNightColor(int color) {
        mDayNightColor = color;
    }

    /**
     * color as "#AARRGGBB" or "AARRGGBB" (or RRGGBB); empty or invalid text clears it.
     */
    public void setTestingColor(String color) {
        mTestingColor = 0;
        if (TextUtils.isEmpty(color)) return;

        try {
            mTestingColor = Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            mTestingColor = 0;
        }
    }

    /**
     * color moved towards white by factor (0 to 1).
     */
    public int getBrighterColor(int color, float factor) {
        return BitmapUtils.lighten(color, factor);
    }

    /**
     * Rounded dialog background in the theme's dialog colour.
     */
    public void setDialogBackground(Window window) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(mType == ThemeType.Dark ? 0xFF303030 : Color.WHITE);
        background.setCornerRadius(8 * window.getContext().getResources().getDisplayMetrics().density);
        window.setBackgroundDrawable(background);
    }
}
