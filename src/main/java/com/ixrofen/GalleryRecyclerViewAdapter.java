/*
 * Shows gallery entries in a RecyclerView and puts a generated header row in front of every entry
 * that has a subtitle. setData rebuilds two parallel lists together: mItems holds the rows on
 * screen and mBitmapInfos holds one thumbnail descriptor per row at the same index. Because the
 * indexes line up, a single adapter position selects both the row and its descriptor.
 * onBindViewHolder decides per row between the header layout and the file layout, and passes the
 * matching descriptor to the shared BitmapLoadingProcess.
 */
package com.ixrofen;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.BitmapLoadingProcess;

import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<GalleryRecyclerViewAdapter.MyViewHolder> {

    private final String TAG = GalleryRecyclerViewAdapter.class.getSimpleName();

    /**
     * Holds the views of one inflated gallery_item_row, looked up once, so that rebinding a
     * recycled row does not search the view tree again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout    llRoot;

        RelativeLayout  rlFileHolder;
        RelativeLayout  rlVideoInfoHolder;

        LinearLayout    llSubTitle;
        TextView        tvSubTitle;

        TextView        tvExtraInfo;
        TextView        tvExtraInfoSize;
        TextView        tvExtraInfoDuration;
        ImageView       ivImage;
        ImageView       ivPlay;

        public MyViewHolder(View view) {

            super(view);

            llRoot              = view.findViewById(R.id.girLlRoot);
            rlFileHolder        = view.findViewById(R.id.girRlFileHolder);
            rlVideoInfoHolder   = view.findViewById(R.id.girRlVideoInfo);
            llSubTitle          = view.findViewById(R.id.girLlSubTitle);
            tvSubTitle          = view.findViewById(R.id.girTvSubTitle);
            tvExtraInfo         = view.findViewById(R.id.girTvExtraInfo);
            tvExtraInfoSize     = view.findViewById(R.id.girTvExtraInfoSize);
            tvExtraInfoDuration = view.findViewById(R.id.girTvExtraInfoDuration);
            ivImage             = view.findViewById(R.id.girIvImage);
            ivPlay              = view.findViewById(R.id.girIvPlay);
        }
    }

    /**
     * Rows in display order, with generated headers placed between the real items. Entry i always
     * pairs with mBitmapInfos entry i.
     */
    private final List<AppCommon.GalleryImage> mItems = new ArrayList<>();

    private final BitmapLoadingProcess          mBitmapLoader = new BitmapLoadingProcess();
    /**
     * setBitmapPic only ever appends to this list, so it stays aligned with mItems only if each
     * descriptor is added right before its row.
     */
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();

    /**
     * Thumbnail edge length in pixels, which Resources.getDimension returns as a float. It is read
     * once in the constructor.
     */
    private final float PIC_SIZE;

    /**
     * Uses the same header test as onBindViewHolder. The position must be within mItems, otherwise
     * List.get throws.
     */
    public boolean             isHeader(int position) {

        AppCommon.GalleryImage item = mItems.get(position);

        return !TextUtils.isEmpty(item.subTitle) && item.uiBatchNumber == 0;
    }

    /**
     * Checks only the upper bound: a position at or past the end returns null, while a negative
     * position still throws.
     */
    public AppCommon.GalleryImage  getItem(int position) {

        if (mItems.size() > position)
            return mItems.get(position);

        return null;
    }

    /**
     * Example: input [A with subTitle "Today", B without subtitle] gives mItems [header "Today",
     * A, B] and descriptors for positions 0, 1 and 2. Null or empty input leaves both lists empty.
     * notifyDataSetChanged then redraws every row.
     */
    public void             setData(List<AppCommon.GalleryImage> data) {

        mItems.clear();
        mBitmapInfos.clear();

        if (data != null && data.size() != 0) {

            for (AppCommon.GalleryImage item : data) {

                if (!TextUtils.isEmpty(item.subTitle)) {

                    AppCommon.GalleryImage header = createHeader(item.subTitle);
                    // The descriptor is created before the add, so mItems.size() is exactly the
                    // index the header is about to take.
                    setBitmapPic(mItems.size(), header);
                    // Inserting at index size() is the same as appending to the end.
                    mItems.add(mItems.size(), header);
                }

                setBitmapPic(mItems.size(), item);
                mItems.add(item);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A header holds only its label and batch number 0. With no path set, setBitmapPic gives it
     * the default image-icon descriptor.
     */
    private AppCommon.GalleryImage createHeader(String label) {

        AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
        galleryImage.subTitle = label;
        galleryImage.uiBatchNumber = 0;

        return galleryImage;
    }

    /**
     * Returns null for a position past the descriptor list instead of throwing.
     */
    private BitmapLoadingProcess.BitmapInfo  getBitmapInfoItem(int position) {

        if (position < mBitmapInfos.size())
            return mBitmapInfos.get(position);
        else
            return null;
    }

    /**
     * Every descriptor is keyed by its position, as text and as a number, and starts with the
     * image icon. Only an item with a non-empty path gets a size, a source and a chat type. Video
     * and Other items get no size.
     */
    private void                             setBitmapPic(int position, AppCommon.GalleryImage galleryImage) {

        BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo("" + position, position, R.drawable.filepicker_image_icon);

        if (galleryImage != null && !TextUtils.isEmpty(galleryImage.path)) {

            // Images load from getValidImagePath(), while audio, video and other files load from
            // the raw path.
            if (galleryImage.fileType == AppCommon.GalleryFileType.Image) {

                bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
                bitmapInfo.setDownloadPathOrUri(galleryImage.getValidImagePath(), null);
                bitmapInfo.setType(AppCommon.ChatType.FtImage);
            }
            else {

                // Image is handled above, so this switch covers the other types. A type matching
                // no case keeps the default descriptor.
                switch (galleryImage.fileType) {

                    case Audio:

                        bitmapInfo.setDefaultResId(R.drawable.filepicker_audio_icon);
                        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
                        bitmapInfo.setDownloadPathOrUri(galleryImage.path, null);
                        bitmapInfo.setType(AppCommon.ChatType.FtAudio);

                        break;

                    case Video:

                        bitmapInfo.setDefaultResId(R.drawable.filepicker_video_icon);
                        bitmapInfo.setDownloadPathOrUri(galleryImage.path, null);
                        bitmapInfo.setType(AppCommon.ChatType.FtVideo);

                        break;

                    case Other:

                        bitmapInfo.setDefaultResId(R.drawable.filepicker_file_icon);
                        bitmapInfo.setDownloadPathOrUri(galleryImage.path, null);
                        bitmapInfo.setType(AppCommon.ChatType.FtFile);

                        break;
                }
            }
        }

        mBitmapInfos.add(bitmapInfo);
    }

    /**
     * The context is used only to read the thumbnail size and is not kept.
     */
    public GalleryRecyclerViewAdapter(Context context) {

        PIC_SIZE = context.getResources().getDimension(R.dimen.gallery_image_size);
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        AppCommon.GalleryImage item = mItems.get(position);

        // A header row hides the file holder and shows only the colored subtitle text.
        if (!TextUtils.isEmpty(item.subTitle) && item.uiBatchNumber == 0) {

            holder.llSubTitle.setVisibility(View.VISIBLE);
            holder.tvSubTitle.setVisibility(View.VISIBLE);
            holder.tvSubTitle.setTextColor(MainActivity.getColorAppText());

            holder.rlFileHolder.setVisibility(View.GONE);
            holder.tvSubTitle.setText(item.subTitle);
        }
        else {

            holder.llSubTitle.setVisibility(View.GONE);
            holder.rlFileHolder.setVisibility(View.VISIBLE);

            // Image, Video and Audio thumbnails go through the loader with the descriptor at the
            // same position. Other files get the file icon set directly.
            switch (item.fileType) {

                case Image:
                case Video:
                case Audio:

                    mBitmapLoader.loadBitmap( holder.ivImage, null, getBitmapInfoItem(position) );

                    break;

                case Other:

                    holder.ivImage.setImageResource(R.drawable.filepicker_file_icon);
                    break;
            }

            // Both branches set every visibility they touch, so a recycled holder does not keep
            // state from an earlier row. The only difference is the play icon, which appears for
            // audio and video.
            if (item.fileType == AppCommon.GalleryFileType.Audio || item.fileType == AppCommon.GalleryFileType.Video) {

                holder.ivPlay.setVisibility(View.VISIBLE);
                holder.rlVideoInfoHolder.setVisibility(View.GONE);
                holder.tvExtraInfo.setVisibility(View.GONE);
                holder.tvSubTitle.setTextColor(MainActivity.getColorAppText());
            }
            else {

                holder.ivPlay.setVisibility(View.GONE);
                holder.rlVideoInfoHolder.setVisibility(View.GONE);
                holder.tvExtraInfo.setVisibility(View.GONE);
                holder.tvSubTitle.setTextColor(MainActivity.getColorAppText());
            }
        }
    }

    @Override
    public int getItemCount() {

        return mItems.size();
    }

}
