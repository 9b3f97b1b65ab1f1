package com.ixrofen.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixrofen.theme.ColorPickerSwatch.OnColorSelectedListener;

/**
 * The grid of theme swatches in ColorPickerDialog, one per ThemeType, in rows of the given
 * number of columns.
 */
public class ColorPickerPalette extends TableLayout {

    private OnColorSelectedListener mOnColorSelectedListener;
    private int mSwatchLength;
    private int mMarginSize;
    private int mNumColumns;

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * size 1 gives large swatches (64 dp), any other value small ones (48 dp).
     */
    public void init(int size, int columns, OnColorSelectedListener listener) {
        mNumColumns = Math.max(columns, 1);
        float density = getResources().getDisplayMetrics().density;
        mSwatchLength = (int) (((size == 1) ? 64 : 48) * density);
        mMarginSize = (int) (((size == 1) ? 8 : 4) * density);
        mOnColorSelectedListener = listener;
    }

    /**
     * Redraws the swatches; the theme whose primary colour is selectedColor is ticked.
     */
    public void drawPalette(int selectedColor) {
        removeAllViews();

        TableRow row = null;
        CustomTheme.ThemeType[] types = CustomTheme.ThemeType.values();
        for (int i = 0; i < types.length; i++) {
            if (i % mNumColumns == 0) {
                row = new TableRow(getContext());
                row.setGravity(Gravity.CENTER);
                addView(row);
            }

            ColorPickerSwatch swatch = new ColorPickerSwatch(getContext(), types[i], types[i].getPrimary() == selectedColor,
                    mOnColorSelectedListener);
            TableRow.LayoutParams params = new TableRow.LayoutParams(mSwatchLength, mSwatchLength);
            params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
            row.addView(swatch, params);
        }
    }
}
