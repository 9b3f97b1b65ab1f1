/*
 * Builds the row of in-call controls shown in a four-column grid and passes taps to a listener.
 * The constructor creates a fixed set of menu items, which are reused and changed on every show.
 * init binds the views and must run before show or getHeight, which use them. show(true, call)
 * picks the background, sets the mute, speaker and hold icons from the call state, and fills
 * mList. It then hands mList to the inner adapter, which keeps its own copy. A tap position in the
 * grid is looked up in mList, so both lists must keep the same order.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixrofen.dialogs.CustomPopupMenu.CustomPopupMenuItem;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CallViewExtraOptions {
	private final static String TAG = "CallViewExtraOptions";

	private final Context mContext;
	private GridView mGridView;
	private LinearLayout mLlRoot;
	private ExtraOptionsAdapter mAdapter;
	private final OnCallViewExtraOptionsListener mListener;

	/**
	 * Items currently listed, in grid order. The click handler indexes it by the tapped position.
	 */
	private final ArrayList<CustomPopupMenuItem> mList = new ArrayList<>();
	/**
	 * Created once in the constructor. show changes their icon and enabled flags in place on each
	 * call.
	 */
	private final CustomPopupMenuItem mMoreOptions, mMute, mSpeaker, mHold, mPauseVideo, mHangup, mAddVideo, mEmpty;

	// ==========================================================================
	// constructor & initialization part
	// ==========================================================================

	public CallViewExtraOptions(Context applicationContext, OnCallViewExtraOptionsListener listener) {
		// Arguments are id, icon resource and title. -1 means no icon yet; show assigns icons to
		// the items it lists.
		mMoreOptions = new CustomPopupMenuItem("add party", -1, "Add Party");
		mMute = new CustomPopupMenuItem("mute", -1, "Mute");
		mSpeaker = new CustomPopupMenuItem("speaker", -1, "Speaker");
		mHold = new CustomPopupMenuItem("hold", -1, "Hold");
		mPauseVideo = new CustomPopupMenuItem("pause", -1, "Pause");
		mHangup = new CustomPopupMenuItem("hang", R.drawable.call_end_icon, "Hang");
		mAddVideo = new CustomPopupMenuItem("video", R.drawable.video_call_icon, "Video");
		mEmpty = new CustomPopupMenuItem("empty", -1, "Empty");

		mContext = applicationContext;
		mListener = listener;
	}

	public void init(View view) {
		mLlRoot = view.findViewById(R.id.cveoLlParentHolder);
		mGridView = view.findViewById(R.id.cveoGridView);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				try {
					if (mListener != null) {
						// Reports the item at the tapped position; any exception here is
						// swallowed.
						mListener.onCallViewExtraOption(mList.get(position));
					}
				} catch (Exception e) {
				}
			}
		});

		// Resize GridView
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Four columns fit the four items that every branch of show adds.
        mGridView.setNumColumns(4);
        mGridView.setLayoutParams(params);
	}

	private void resizeWindow() {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		// Starts from the shorter screen side, then caps it at five icon widths. On a 1080x2340
		// screen with a 150px icon size, the width becomes min(1080, 750) = 750.
		int baseWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

		// 5 column is possible
		baseWidth = Math.min(baseWidth, (int) (mContext.getResources().getDimension(R.dimen.file_picker_icon_size) * 5f));

		// Resize GridView
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
		params.width = baseWidth;
		mGridView.setLayoutParams(params);
	}

	public int getHeight() {
		// Height of the whole options layout; per the View API it is 0 until layout has run.
		int height = mLlRoot.getHeight();

		mGridView.getHeight();

		return height;
	}

	// ==========================================================================
	// show - hide part
	// ==========================================================================

	public void show(boolean show, AppCommon.CallObj callObj) {
		try {
			// Cleared on every call, so show(false) leaves mList empty.
			mList.clear();

			if (show) {
				// Set bg in case of audio call
				if (callObj.isAudio()) {
					// Audio calls get a solid background, the darker primary color under the white
					// theme. Video calls get a transparent background.
					int color = (CustomTheme.isWhiteTheme() ? MainActivity.getColorPrimaryDark() : MainActivity.getColorPrimary());
					mLlRoot.setBackgroundColor(color);
				} else {
					mLlRoot.setBackgroundColor(Color.TRANSPARENT);
				}

				// First-show setup: hides the spare item and turns the "Add Party" item into More
				// Options with its own icon.
				if (mAdapter == null) {
					mAdapter = new ExtraOptionsAdapter();

					mEmpty.isVisible = false;
					mMoreOptions.resId = R.drawable.ic_more_options;
					mMoreOptions.title = "More Options";
				}

				mGridView.setAdapter(mAdapter);

				// Mute
				if (callObj.isGroup && callObj.isScheduled) {
					AppCommon.ConfPartyInfo selfConfParty = callObj.getConfSelfParty();

					if (selfConfParty != null && selfConfParty.hostMuted) {
						mMute.resId = R.drawable.mute_gray;
					} else {
						mMute.resId = ((callObj.isMute || (selfConfParty != null && selfConfParty.isMuted)) ? R.drawable.mute_selected
								: R.drawable.mute);
					}
				} else {
					mMute.resId = (callObj.isMute ? R.drawable.mute_selected : R.drawable.mute);
				}
				// Speaker
				mSpeaker.resId = (callObj.isSpeaker ? R.drawable.speaker_selected : R.drawable.speaker);

				// Hold
				mHold.resId = (callObj.isHold ? R.drawable.hold_selected : R.drawable.hold);

				// Mute and speaker are flagged disabled while the call is on hold.
				mMute.isEnabled = !callObj.isHold;
				mSpeaker.isEnabled = !callObj.isHold;

				// All three branches add the same four items in the same order: mute, speaker,
				// more options, hang up.
				if (callObj.isHold) {
					mList.add(mMute);
					mList.add(mSpeaker);
					mList.add(mMoreOptions);
					mList.add(mHangup);
				} else if (callObj.isVideo()) {
                    mList.add(mMute);
					mList.add(mSpeaker);
					mList.add(mMoreOptions);
					mList.add(mHangup);
				} else {
					mList.add(mMute);
					mList.add(mSpeaker);
					mList.add(mMoreOptions);
					mList.add(mHangup);
				}


				// The adapter copies the list and redraws the grid.
				mAdapter.setData(mList);
			}
		} catch (Exception e) {
		}
	}

	// ==========================================================================
	// Inner classes
	// ==========================================================================

	private class ExtraOptionsAdapter extends BaseAdapter {

		/**
		 * Adapter's own copy, filled only through setData.
		 */
		private final List<CustomPopupMenuItem> mList = new ArrayList<>();
		private final LayoutInflater mInflater;

		private class Holder {
			RelativeLayout rlRoot;
			ImageView ivImage;
		}

		ExtraOptionsAdapter() {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(ArrayList<CustomPopupMenuItem> list) {
			mList.clear();

			// A null or empty list leaves the grid empty.
			if (!(list == null || list.size() == 0)) {
				mList.addAll(list);
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public CustomPopupMenuItem getItem(int pos) {
			return mList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;

			// New cells are inflated and cache their views in a Holder tag; recycled cells reuse
			// that tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.call_view_extra_option_child_item, null);

				holder = new Holder();

				holder.rlRoot = view.findViewById(R.id.cveociRlRoot);
				holder.ivImage = view.findViewById(R.id.cveociIvIcon);

				// Set as tag to view object
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			CustomPopupMenuItem item = mList.get(position);

			// Hidden items keep their grid cell
			holder.rlRoot.setVisibility(item.isVisible ? View.VISIBLE : View.INVISIBLE);

			// The icon is set only for visible items; a hidden recycled cell keeps its old icon
			// but is not shown.
			if (item.isVisible) {
				holder.ivImage.setImageResource(item.resId);
			}

			return view;
		}
	}

	// ==========================================================================
	// Listener interface
	// ==========================================================================

	public interface OnCallViewExtraOptionsListener {
		/**
		 * Receives the tapped item; its id string tells the options apart.
		 */
		void onCallViewExtraOption(CustomPopupMenuItem menuItem);
	}
}
