/*
 * Adapter for a RecyclerView of status rows, working on its own list that setData refills from the
 * caller's list. onBindViewHolder shows the check icon only on rows whose title equals the login's
 * current status message. It styles the title from the item's isSelected flag, so the icon and the
 * styling can disagree if the two drift apart.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

class StatusRecyclerviewAdapter extends RecyclerView.Adapter<StatusRecyclerviewAdapter.ViewHolder> {

    /**
     * Changes to the caller's list after setData are not seen until setData is called again.
     */
    private final List<AppCommon.StatusMessage>  mStatusMessages   = new ArrayList<>();
    private final LayoutInflater           mInflater;

    public StatusRecyclerviewAdapter(Context context) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null or empty input leaves the adapter with no rows; a full refresh follows either way.
     */
    public void setData(List<AppCommon.StatusMessage> data) {
        mStatusMessages.clear();
        if (data != null && data.size() != 0) {
            mStatusMessages.addAll(data);
        }
        notifyDataSetChanged();
    }

    // ---------------------------------------------------------------------------
    // inflates the row layout from xml when needed
    @Override public StatusRecyclerviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.status_item_row, parent, false);
        return new StatusRecyclerviewAdapter.ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override public void onBindViewHolder(StatusRecyclerviewAdapter.ViewHolder holder, int position) {

        // Bind data
        AppCommon.StatusMessage sm = mStatusMessages.get(position);

        // The icon is driven by the login info rather than by sm.isSelected.
        if(MainActivity.mLoginInfo.statusMsg.equals(sm.title)) {
            holder.ivSelection.setVisibility(View.VISIBLE);
        }
        else {
            holder.ivSelection.setVisibility(View.GONE);
        }

        holder.tvTitle.setText(sm.title);
        // The white theme marks the selected item by colour; other themes use the app display
        // colour and mark it with bold weight.
        if(CustomTheme.isWhiteTheme()) {
            holder.tvTitle.setTextColor(sm.isSelected ? Color.BLACK : Color.DKGRAY);
        }
        else {
            holder.tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
            holder.tvTitle.setTypeface(sm.isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    // total number of rows
    @Override public int getItemCount() {
        return mStatusMessages.size();
    }


    // stores and recycles views as they are scrolled off screen
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView    tvTitle;
        ImageView   ivSelection;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle         = itemView.findViewById(R.id.statusirTvTitle);
            ivSelection     = itemView.findViewById(R.id.statusirIvSelection);
            // The tint is applied once when the holder is created, not on each bind.
            ivSelection.setColorFilter(MainActivity.getColorAppIcon(true));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an item's id changes whenever rows shift.
        return position;
    }
}
