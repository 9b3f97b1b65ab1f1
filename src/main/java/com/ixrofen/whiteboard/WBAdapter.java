/*
 * Shows a list of icons with optional text labels for a ListView, one row per item, using the
 * whiteboard_list_item layout. Each row's child views are found once and kept in a ViewHolder
 * stored in the row's tag, so recycled rows skip the lookups. Icons and labels are tinted to match
 * the current theme each time a row is bound.
 */
package com.ixrofen.whiteboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.theme.CustomTheme;

public class WBAdapter extends BaseAdapter {
    private int []mImages;
    private String []mText;
    /**
     * Decides whether labels are drawn and which array sets the row count.
     */
    private boolean mShowText = false;
    private LayoutInflater mInflater;

    WBAdapter(Context context, int[] img, String []txt, boolean showText){
        mImages = img;
        mText = txt;
        mShowText = showText;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // When labels are shown, the label array sets the count; for example, 4 images and 3
        // labels with showText true give 3 rows, and the same data with showText false gives 4.
        if(mShowText){
            return mText.length;
        }
        return mImages.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row's position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // A new row is inflated only when there is no recycled view; its holder goes into the tag
        // so later calls read it back instead of searching the view tree again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.whiteboard_list_item, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.ivImage = (ImageView) convertView.findViewById(R.id.wbliIvImage);
            mViewHolder.tvText = (TextView) convertView.findViewById(R.id.wbliTvText);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        // Visibility is set on every bind, in both branches, because a recycled row may still hold
        // the state of the row it showed before.
        if(mImages != null){
            mViewHolder.ivImage.setVisibility(View.VISIBLE);
            mViewHolder.ivImage.setImageResource(mImages[position]);
            // In the dark theme the app's sub-text colour tints the icon; in every other theme it
            // is black.
            if (CustomTheme.isDarkTheme()) {
                mViewHolder.ivImage.setColorFilter(MainActivity.getColorAppDisplaySubText());
            } else {
                mViewHolder.ivImage.setColorFilter(Color.BLACK);
            }
        } else {
            mViewHolder.ivImage.setVisibility(View.GONE);
        }
        // The label shows only when the flag is on and an array exists; otherwise it is removed
        // from the layout with GONE.
        if(mShowText && mText != null){
            mViewHolder.tvText.setVisibility(View.VISIBLE);
            mViewHolder.tvText.setText(mText[position]);
            if(CustomTheme.isDarkTheme()){
                mViewHolder.tvText.setTextColor(MainActivity.getColorAppDisplaySubText());
            } else {
                mViewHolder.tvText.setTextColor(Color.BLACK);
            }
        } else {
            mViewHolder.tvText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the icon and label views of one inflated row.
     */
    private class ViewHolder{
        private ImageView ivImage;
        private TextView tvText;
    }
}
