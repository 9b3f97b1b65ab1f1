/*
 * Shows predefined text entries in a RecyclerView. Each row has a title, and entries not marked
 * default also get a delete icon. setData copies the caller's list into the adapter's own list and
 * stores the listener. Tapping delete removes the entry from that copy, passes it to the listener,
 * and then rebinds every row.
 */
package com.ixrofen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

class PredefinedRecyclerviewAdapter extends RecyclerView.Adapter<PredefinedRecyclerviewAdapter.ViewHolder> {

    /**
     * This is the adapter's own list, so removing an entry here leaves the list given to setData
     * unchanged.
     */
    private final ArrayList<AppCommon.PredefinedText> mItems = new ArrayList<>();
    private PredefinedRecyclerviewFragment.OnPredefinedTextListener mListener = null;

    public void setData(List<AppCommon.PredefinedText> list, PredefinedRecyclerviewFragment.OnPredefinedTextListener listener) {
        mItems.clear();
        mListener = listener;
        // A null or empty list leaves the adapter empty, and the listener is still replaced.
        if (list != null && list.size() != 0) {
            mItems.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.predefinded_text_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final AppCommon.PredefinedText text = mItems.get(position);
        // For an entry whose langKey is "add", the title text is not set here, so the row keeps
        // whatever text its view already holds.
        if (!text.langKey.equals("add")) {
            holder.tvTitle.setText(text.title);
        }

        if (text.isDefault) {
            // Default entries cannot be deleted. Row views are reused, so the icon must be hidden
            // and any click listener from an earlier binding must be cleared.
            holder.ivDelete.setOnClickListener(null);
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is taken out of the adapter's list first. The listener then
                    // removes the entry with the same id from the fragment's list and from
                    // storage.
                    final AppCommon.PredefinedText text = mItems.remove(position);
                    //for detail behaviour look to predefined recycler view fragment
                    mListener.onPredefinedText(text.id, text);
                    notifyDataSetChanged();
                }
            });
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever an earlier entry is removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ImageView ivDelete;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.ptirTvTitle);
            ivDelete = itemView.findViewById(R.id.ptirIvDelete);
            // Theme colors are applied once, when the row view is created, not on each bind.
            ivDelete.setColorFilter(MainActivity.getColorAppDisplayText());
            ivDelete.setVisibility(View.VISIBLE);
            tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
        }
    }

}
