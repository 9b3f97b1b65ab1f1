/*
 * Binds the same icon-and-label rows as the ListView adapter, using whiteboard_list_item, but for
 * a RecyclerView. Views are inflated and looked up once per holder, and every bind refills them
 * with theme-dependent tint and text colour.
 */
package com.ixrofen.whiteboard;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.theme.CustomTheme;

public class WBRecyclerviewAdapter extends RecyclerView.Adapter<WBRecyclerviewAdapter.ViewHolder>{

    private int []mImages;
    private String []mText;
    private boolean mShowText;

    WBRecyclerviewAdapter(Context context, int[] img, String []txt, boolean showText){
        mImages = img;
        mText = txt;
        mShowText = showText;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating from the parent's context keeps the rows on the parent's theme; attachToRoot
        // is false because RecyclerView attaches them itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.whiteboard_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Both branches set visibility so a reused holder never keeps a view hidden or shown by
        // its earlier position.
        if(mImages != null){
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.ivImage.setImageResource(mImages[position]);
            if (CustomTheme.isDarkTheme()) {
                holder.ivImage.setColorFilter(MainActivity.getColorAppDisplaySubText());
            } else {
                holder.ivImage.setColorFilter(Color.BLACK);
            }
        } else {
            holder.ivImage.setVisibility(View.GONE);
        }
        if(mShowText && mText != null){
            holder.tvText.setVisibility(View.VISIBLE);
            holder.tvText.setText(mText[position]);
            // Dark theme uses the app's sub-text colour for labels; any other theme uses black.
            if(CustomTheme.isDarkTheme()){
                holder.tvText.setTextColor(MainActivity.getColorAppDisplaySubText());
            } else {
                holder.tvText.setTextColor(Color.BLACK);
            }
        } else {
            holder.tvText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // With labels on, the label array's length is the item count; with labels off, the image
        // array's length is.
        if(mShowText){
            return mText.length;
        }
        return mImages.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds the icon and label once when the holder is created, so binding only sets their values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView ivImage;
        private TextView tvText;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.wbliIvImage);
            tvText = itemView.findViewById(R.id.wbliTvText);
        }
    }
}
