/*
 * Keeps a SpannableStringBuilder that mirrors the input text, plus a list of mention sections,
 * each holding a start and an "@name" text, and a parallel list mEndList of their end positions.
 * getSpanned inserts a mention, shifts later sections on mid-text inserts, and redraws every
 * section as a blue TextView drawn through a ViewReplacementSpan. deleteView removes a single
 * character or a whole mention and shifts later sections back. setSpanDetails appends to mEndList
 * on each call, so code that moves a section must also move that appended entry.
 */
package com.ixrofen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class BuddyAutoCompleteSelectedItem {
    private static final String TAG = "BuddyAutoCompleteSelectedItem";

    private final SpannableStringBuilder mSelectedItem = new SpannableStringBuilder("");
    private final ArrayList<SpanSection> mSpanSections = new ArrayList<>();
    /**
     * Span ends kept in the same order as mSpanSections; the adapter checks deletion points
     * against this list.
     */
    private final ArrayList<Integer> mEndList = new ArrayList<>();
    private ViewReplacementSpan[] mReplacementSpan = null;

    BuddyAutoCompleteSelectedItem() {}

    /**
     * Replaces the mirror's contents with str rather than adding to them.
     */
    public void append(String str) {
        mSelectedItem.clear();
        mSelectedItem.append(str);
    }

    //below method is used to check the selected item word and replace colour to that span.
    public Spanned getSpanned(final String str, String strTitle, int start, int appendMode) {
        //appendMode = 0 only rebuilds the existing spans
        //appendMode = 1 is for last Append String
        //appendMode = 2 is for Mid Append String
        int index;
        TextView[] tv;

        if (appendMode == 1 || appendMode == 2) {
            mSelectedItem.clear();
            mSelectedItem.append(str);
            // The section keeps "@" + strTitle while the text holds only strTitle, so its end,
            // start + strTitle.length(), points just past the name.
            SpanSection section = new SpanSection();
            section.setSpanDetails("@" + strTitle, start);
            mSpanSections.add(section);

            if(appendMode == 2) {
                for(int i = 0 ; i < mSpanSections.size() - 1; i++) {
                    SpanSection sectionList = mSpanSections.get(i);
                    if(sectionList.getSpanStart() > start) {
                        // Later sections move right by the inserted name's length; a section at or
                        // before start stays put.
                        int newStart = sectionList.getSpanStart() + strTitle.length();
                        // setSpanDetails appends to mEndList on every call, so the appended entry
                        // is moved into this section's slot.
                        sectionList.setSpanDetails(sectionList.getSpanText() , newStart);
                        mEndList.set(i, mEndList.remove(mEndList.size() - 1));
                    }
                }
            }
        }

        // Old spans are dropped so that each section carries exactly one fresh span.
        for (ViewReplacementSpan old : mSelectedItem.getSpans(0, mSelectedItem.length(), ViewReplacementSpan.class))
            mSelectedItem.removeSpan(old);
        tv = new TextView[mSpanSections.size()];
        mReplacementSpan = new ViewReplacementSpan[mSpanSections.size()];
        for (index = 0; index < tv.length; index++) {
            SpanSection section = mSpanSections.get(index);
            tv[index] = new TextView(MainActivity.getThis());
            tv[index].setText(section.getSpanText());
            tv[index].setTextColor(Color.BLUE);
            int spanStart = section.getSpanStart();
            // Example: start 3 and text "@John" give spanEnd 3 + 5 - 1 = 7, so the span covers the
            // four characters of "John" while it draws "@John".
            int spanEnd = section.getSpanText().length() + spanStart - 1;
            // Clamped to the builder length and skipped when empty, so a section reaching past the
            // text gets a shortened span or none.
            if(spanEnd > mSelectedItem.length())
                spanEnd = mSelectedItem.length();
            mReplacementSpan[index] = new ViewReplacementSpan(tv[index], index);
            if (spanStart < spanEnd)
                mSelectedItem.setSpan(mReplacementSpan[index], spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return mSelectedItem;
    }

    public SpannableStringBuilder deleteView(int start, int end, int index) {
        // Exceptions from these edits are caught, and the builder is returned in whatever state it
        // reached.
        try {
            // Index -1 removes only the given characters and leaves the sections untouched.
            if(index == -1) {
                mSelectedItem.replace(start,end,"");
            } else {
                mSpanSections.remove(index);
                mEndList.remove(index);
                for (int i = 0; i < mSpanSections.size(); i++) {
                    SpanSection sectionList = mSpanSections.get(i);
                    // Example: deleting "John" at 3..7 moves a section at 9 to 9 - 4 = 5.
                    if (sectionList.getSpanStart() >= end) {
                        sectionList.setSpanDetails(sectionList.getSpanText(), sectionList.getSpanStart() - (end - start));
                        mEndList.set(i, mEndList.remove(mEndList.size() - 1));
                    }
                }
                mSelectedItem.replace(start,end,"");
                mSelectedItem.removeSpan(mReplacementSpan[index]);
                // Mode 0 redraws the remaining sections at their shifted positions.
                getSpanned(null, null, 0, 0);
            }
        } catch (Exception ignored) {
        }
        return mSelectedItem;
    }

    public ArrayList<SpanSection> getSpanSections() {
        return mSpanSections;
    }

    public ArrayList<Integer> getSpanSectionsEnd() {
        return mEndList;
    }

    public void clearData() {
        mSpanSections.clear();
        mSelectedItem.clear();
        mEndList.clear();
    }

    public class SpanSection {
        private String text;
        private int startIndex;

        void setSpanDetails(String str, int index) {
            text = str;
            startIndex = index;
            mEndList.add(getSpanEnd());
        }

        String getSpanText() {
            return text;
        }

        int getSpanStart() {
            return startIndex;
        }

        int getSpanEnd() {
            return startIndex + text.length() - 1;
        }
    }

    private static class ViewReplacementSpan extends DynamicDrawableSpan{
        private final View view;
        private final Drawable drawable;
        /**
         * The view is measured without size limits and laid out at that size, and the drawable's
         * bounds are set to match, so the span takes the view's natural width and height.
         */
        ViewReplacementSpan(View view, int id){
            super(DynamicDrawableSpan.ALIGN_BOTTOM);
            this.view = view;

            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.setId(id);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            drawable = new SpanDrawable();
            drawable.setBounds(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        class SpanDrawable extends Drawable {
            @Override
            public void draw(Canvas canvas) {
                // Clipping to the bounds keeps the view's drawing within the space the span
                // reserves.
                canvas.clipRect(getBounds());
                view.draw(canvas);
            }

            @Override
            public void setAlpha(int alpha) {
                //do nothing;
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                //do nothing;
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }

    }
}
