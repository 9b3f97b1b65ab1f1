/*
 * Backs a list of status messages: setData copies the given entries into an internal list and
 * notifies the view, and getView binds each entry into a recycled row with a title and a selection
 * icon. The icon shows only for the entry whose title equals the logged-in user's current status
 * message, while the text colour and weight follow the theme and the entry's isSelected flag.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

class StatusAdapter extends BaseAdapter {
    /**
     * Stored in each row's tag so that recycled rows skip the view lookups.
     */
    private static class ViewHolder {
        TextView tvTitle;
        ImageView ivSelection;
    }

    private final List<AppCommon.StatusMessage> mStatusMessages = new ArrayList<>();
    private final LayoutInflater mInflater;

    public StatusAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null or empty input leaves the list empty; the entries are copied into the internal list,
     * so later changes to the caller's list do not show here.
     */
    public void setData(List<AppCommon.StatusMessage> statusMessages) {
        mStatusMessages.clear();
        if (statusMessages != null && statusMessages.size() != 0) {
            mStatusMessages.addAll(statusMessages);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStatusMessages.size();
    }

    @Override
    public AppCommon.StatusMessage getItem(int position) {
        return mStatusMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay tied to a message across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.status_item_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.statusirTvTitle);
            viewHolder.ivSelection = (ImageView) convertView.findViewById(R.id.statusirIvSelection);
            // The tint is set once when the row is inflated, and recycled rows keep it.
            viewHolder.ivSelection.setColorFilter(MainActivity.getColorAppIcon(true));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        AppCommon.StatusMessage statusMessage = getItem(position);
        if (MainActivity.mLoginInfo.statusMsg.equals(statusMessage.title)) {
            viewHolder.ivSelection.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSelection.setVisibility(View.GONE);
        }
        viewHolder.tvTitle.setText(statusMessage.title);
        // In the white theme, colour marks the selected entry; in other themes, the app text
        // colour is used and the selected entry is shown in bold.
        if (CustomTheme.isWhiteTheme()) {
            viewHolder.tvTitle.setTextColor(statusMessage.isSelected ? Color.BLACK : Color.DKGRAY);
        } else {
            viewHolder.tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
            viewHolder.tvTitle.setTypeface(statusMessage.isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        return convertView;
    }

}
