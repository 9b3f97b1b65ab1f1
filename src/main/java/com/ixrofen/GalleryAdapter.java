/*
 * Feeds a grid of gallery entries in which an entry with a non-empty subTitle starts a section.
 * setData pads each section with path-less dummy items so every header lands in the first column,
 * numbers each item inside its section, and builds a parallel BitmapInfo list indexed by adapter
 * position. getView uses that numbering: items numbered below the column count form the header row
 * and show only the subtitle strip, later ones show a thumbnail or icon, and path-less items are
 * hidden. setNumColumns must be called before setData, because the padding is computed from it.
 */
package com.ixrofen;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.BitmapLoadingProcess;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {
	private final String TAG = GalleryAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	/**
	 * mItems and mBitmapInfos share indices: setBitmapPic is always called with mItems.size() just
	 * before the matching add.
	 */
	private final List<AppCommon.GalleryImage> mItems = new ArrayList<AppCommon.GalleryImage>();
	private final float PIC_SIZE;
	private final BitmapLoadingProcess mBitmapLoader = new BitmapLoadingProcess();
	/**
	 * Stays -1 until setNumColumns is called.
	 */
	private int mNumColumns = -1;
	private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
	
	public GalleryAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PIC_SIZE = context.getResources().getDimension(R.dimen.gallery_image_size);
	}
	
	public void setNumColumns(int columns) { mNumColumns = columns; }
	
	public boolean isHeader(int position) {
		return !TextUtils.isEmpty(mItems.get(position).subTitle);
	}
	
	public void setData(List<AppCommon.GalleryImage> items) {
		mItems.clear();
		mBitmapInfos.clear();

		if(items != null && items.size() != 0) {
			int pos = 0;
			int batchCount = 0;
			for(AppCommon.GalleryImage item: items) {
				// Skipped at position 0, so the first header is never padded. Example with 3
				// columns: a header and four items fill positions 0 to 4; the next header comes at
				// 5, rem is 2, num is 1, one dummy goes at 5 and the header moves to 6. When rem
				// is 0, num equals the column count and nothing is added.
				if(pos != 0 && !TextUtils.isEmpty(item.subTitle)) {
					int rem = pos%mNumColumns;
					int num = mNumColumns - rem;
					if(num != mNumColumns) {
						for(int i = 0; i < num; ++i) {
							setBitmapPic(mItems.size(), null);	// this is meant as a filler, to organize the staggered gridview
							mItems.add(createDummy(batchCount));
							pos++;
							batchCount++;
						}
					}
				}
				if(!TextUtils.isEmpty(item.subTitle)) {
					// A header restarts numbering at 0, so it and the next mNumColumns - 1 items
					// get numbers below the column count and render as the header row.
					batchCount = 0;
				}
				item.uiBatchNumber = batchCount;
				setBitmapPic(mItems.size(), item);
				mItems.add(item);
				pos++;
				batchCount++;
			}
		}
		
		notifyDataSetChanged();
	}
	
	private AppCommon.GalleryImage createDummy(int batchCount) {
		AppCommon.GalleryImage item = new AppCommon.GalleryImage();
		item.uiBatchNumber = batchCount;
		return item;
	}
	
	/**
	 * Returns null for a position beyond the info list instead of throwing.
	 */
	private BitmapLoadingProcess.BitmapInfo getBitmapInfoItem(int pos) {
		if(pos < mBitmapInfos.size()) {
			return mBitmapInfos.get(pos);
		}
		return null;
	}
	
	private void setBitmapPic(int pos, AppCommon.GalleryImage item) {
		// Keyed by position, with the generic image icon as default; items without a path keep
		// only that default.
		final BitmapLoadingProcess.BitmapInfo bip = new BitmapLoadingProcess.BitmapInfo(""+pos, pos, R.drawable.filepicker_image_icon);
		if(item != null && !TextUtils.isEmpty(item.path)) {
			switch(item.fileType) {
				case Image:
					// Only images and audio get an explicit size; video and other files use the
					// loader's defaults.
					bip.setSize(PIC_SIZE, PIC_SIZE);
					bip.setDownloadPathOrUri(item.getValidImagePath(), null);
					bip.setType(AppCommon.ChatType.FtImage);
					break;
				case Audio:
					bip.setDefaultResId(R.drawable.filepicker_audio_icon);
					bip.setSize(PIC_SIZE, PIC_SIZE);
					bip.setDownloadPathOrUri(item.path, null);
					bip.setType(AppCommon.ChatType.FtAudio);
					break;
				case Video:
					bip.setDefaultResId(R.drawable.filepicker_video_icon);
					bip.setDownloadPathOrUri(item.path, null);
					bip.setType(AppCommon.ChatType.FtVideo);
					break;
				case Other:
					bip.setDefaultResId(R.drawable.filepicker_file_icon);
					bip.setDownloadPathOrUri(item.path, null);
					bip.setType(AppCommon.ChatType.FtFile);
					break;
				default:
					break;
			}
		}
		mBitmapInfos.add(bip);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public AppCommon.GalleryImage getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gallery_item_row, parent, false);
			holder = new ViewHolder();
			holder.llRoot = (LinearLayout)convertView.findViewById(R.id.girLlRoot);
			holder.rlFileHolder = (RelativeLayout)convertView.findViewById(R.id.girRlFileHolder);
			holder.rlVideoInfoHolder = (RelativeLayout)convertView.findViewById(R.id.girRlVideoInfo);
			holder.llSubTitle = (LinearLayout)convertView.findViewById(R.id.girLlSubTitle);
			holder.tvSubTitle = (TextView)convertView.findViewById(R.id.girTvSubTitle);
			holder.tvExtraInfo = (TextView)convertView.findViewById(R.id.girTvExtraInfo);
			holder.tvExtraInfoSize = (TextView)convertView.findViewById(R.id.girTvExtraInfoSize);
			holder.tvExtraInfoDuration = (TextView)convertView.findViewById(R.id.girTvExtraInfoDuration);
			holder.ivImage = (ImageView)convertView.findViewById(R.id.girIvImage);
			holder.ivPlay = (ImageView)convertView.findViewById(R.id.girIvPlay);
			
			// Set once at inflation; file cells later switch this view to getColorAppText.
			holder.tvSubTitle.setTextColor(MainActivity.getColorAppDisplayText());

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		final AppCommon.GalleryImage image = getItem(position);
		if(!TextUtils.isEmpty(image.path)) {
			holder.llRoot.setVisibility(View.VISIBLE);
			
			// Numbers at or past the column count mean a regular file cell rather than part of the
			// header row.
			if(image.uiBatchNumber >= mNumColumns) {
				holder.llSubTitle.setVisibility(View.GONE);
				holder.rlFileHolder.setVisibility(View.VISIBLE);
				switch(image.fileType) {
					case Image:
					case Audio:
					case Video:
						mBitmapLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(position));
						break;
					case Other:
						// Other files show a fixed icon without going through the bitmap loader.
						holder.ivImage.setImageResource(R.drawable.filepicker_file_icon);
						break;
				}
				/* Video or Audio files */
				if(image.fileType == AppCommon.GalleryFileType.Audio || image.fileType == AppCommon.GalleryFileType.Video) {
					holder.ivPlay.setVisibility(View.VISIBLE);
					holder.rlVideoInfoHolder.setVisibility(View.GONE);
					holder.tvExtraInfo.setVisibility(View.GONE);
					holder.tvSubTitle.setTextColor(MainActivity.getColorAppText());
				} else {
					holder.rlVideoInfoHolder.setVisibility(View.GONE);
					holder.ivPlay.setVisibility(View.GONE);
					holder.tvExtraInfo.setVisibility(View.GONE);
					holder.tvSubTitle.setTextColor(MainActivity.getColorAppText());
				}

			} else {
				if (!TextUtils.isEmpty(image.subTitle)) {
					holder.llSubTitle.setVisibility(View.VISIBLE);
					holder.tvSubTitle.setVisibility(View.VISIBLE);
					holder.rlFileHolder.setVisibility(View.GONE);
					holder.tvSubTitle.setText(image.subTitle);
				} else {
					holder.llSubTitle.setVisibility(View.VISIBLE);
					holder.tvSubTitle.setVisibility(View.VISIBLE);
					holder.rlFileHolder.setVisibility(View.GONE);
					holder.tvSubTitle.setText("");
				}
			}
		} else {
			// INVISIBLE rather than GONE keeps the cell's space, so dummy fillers still hold their
			// grid slots.
			holder.llRoot.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	private static class ViewHolder {
		LinearLayout llRoot;
		RelativeLayout rlFileHolder;
		RelativeLayout rlVideoInfoHolder;
		LinearLayout llSubTitle;
		ImageView ivImage;
		ImageView ivPlay;
		TextView tvSubTitle;
		TextView tvExtraInfo;
		TextView tvExtraInfoSize;
		TextView tvExtraInfoDuration;
	}
	
	/**
	 * Clears only mItems and the loader cache; mBitmapInfos keeps its entries until the next
	 * setData, and any exception is swallowed.
	 */
	public void clearAll() {
		try {
			mItems.clear();
			notifyDataSetChanged();
			mBitmapLoader.clearCache();
		} catch (Exception e) {}
	}
}
