/*
 * List adapter for invite-contact rows. setData copies non-temporary contacts, optionally filtered
 * by a string, into mContacts and builds a matching BitmapInfo for each row's photo. getView
 * inflates contact_item_row with the call, message and presence parts hidden. It binds the name as
 * HTML, the phone number and the type, and asks MainActivity.mBmLoader to load the photo from the
 * row's BitmapInfo. The two lists share indexes, so getBitmapInfo(position) always belongs to
 * getItem(position).
 */
package com.ixrofen;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.BitmapLoadingProcess;

import java.util.ArrayList;
import java.util.List;

public class InviteContactAdapter extends BaseAdapter {
	private static final String TAG = "InviteContactAdapter";

	private LayoutInflater mInflater = null;
	private List<AppCommon.MyContact> mContacts = new ArrayList<AppCommon.MyContact>();
	private List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<BitmapLoadingProcess.BitmapInfo>();
    /**
     * Photo size from the dimension resource, used for both width and height.
     */
    private final float PIC_SIZE;

	public InviteContactAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Resources res = context.getResources();
        PIC_SIZE = res.getDimension(R.dimen.buddy_profile_icon_size);
	}

	/**
	 * Rebuilds both lists and returns the number of rows kept. For example, with three contacts
	 * where one is temporary and one fails the filter, it returns 1. The filter applies only when
	 * isFilterSet is true.
	 */
	public int setData(List<AppCommon.MyContact> fromList, boolean isFilterSet,String filterString) {
		mContacts.clear();
        mBitmapInfos.clear();

		if (fromList != null && fromList.size() != 0) {
            AppCommon.MyContact contact;
            for (int i = 0; i < fromList.size(); i++) {
				contact = fromList.get(i);
				if (contact.isTemp) continue;
				if (isFilterSet) {
					if (contact.contains(filterString, true) != true) continue;
				}

				// normalize is called on the caller's contact objects, not on copies made here.
				contact.normalize();
                // mContacts.size() before the add equals the new row's index, which keeps the two
                // lists aligned.
                setBitmapPic(mContacts.size(), contact);

				mContacts.add(contact);
			}
		}

		notifyDataSetChanged();
		return (mContacts.size());
	}

    private void setBitmapPic(int position, AppCommon.MyContact contact) {

        // The loader tag combines the phone number and gid, for example "555_7".
        final String tag = contact.phoneNumber + "_" + contact.gid;
        BitmapLoadingProcess.BitmapInfo bitmapInfo=new BitmapLoadingProcess.BitmapInfo(tag,position,-1);
        bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);

        // A contact with extraOptResId set gets that fixed resource. Others get the downloaded
        // path or photo URI plus a character taken from the display name.
        if (contact.extraOptResId != -1) {
            bitmapInfo.setDefaultResId(contact.extraOptResId);
        } else {
            bitmapInfo.setDownloadPathOrUri(contact.downloadedPath,contact.photoUri);
            bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(contact.uiDisplayName));
        }
        mBitmapInfos.add(bitmapInfo);
    }

	public int getCount() {
		return mContacts.size();
	}

	public AppCommon.MyContact getItem(int position) {
		return mContacts.get(position);
	}

    public BitmapLoadingProcess.BitmapInfo getBitmapInfo(int position) {
		return (mBitmapInfos.get(position));
	}

	/**
	 * Positions double as ids, so ids are not stable across setData calls.
	 */
	public long getItemId(int position) {
		return (position);
	}

	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// One-time setup happens only when a row is inflated; recycled rows reuse the holder
		// stored in the tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.contact_item_row, parent, false);
			holder = new ViewHolder();
			holder.rlCallHolder = view.findViewById(R.id.ctrRlCallHolder);
			holder.rlMsgHolder = view.findViewById(R.id.ctrRlMsgHolder);
			holder.ivContactPhoto = view.findViewById(R.id.cntirIvPhoto);
			holder.tvContactPhotoChar = view.findViewById(R.id.cntirTvChar);
			holder.tvDisplayName =  view.findViewById(R.id.cntirTvDisplayName);
			holder.tvPresence =view.findViewById(R.id.cntirTvPresence);
			holder.vBuddyPresence =view.findViewById(R.id.cntirVBuddyPresence);
			holder.tvCustomMsg = view.findViewById(R.id.cntirTvCustomMsg);
            holder.tvType = view.findViewById(R.id.cntirTvType);

			holder.ivContactPhoto.setClipToOutline(true);
			holder.tvContactPhotoChar.setClipToOutline(true);
			view.setTag(holder);

			holder.rlCallHolder.setVisibility(View.GONE);
			holder.rlMsgHolder.setVisibility(View.GONE);
			holder.tvDisplayName.setSingleLine();
			holder.tvPresence.setSingleLine();
			holder.tvCustomMsg.setSingleLine();
            holder.tvType.setSingleLine();
			holder.tvPresence.setVisibility(View.GONE);
		} else holder = (ViewHolder) view.getTag();

		AppCommon.MyContact contact = getItem(position);

		// The display name is parsed as HTML, so any tags in it are rendered instead of shown as
		// text.
		holder.tvDisplayName.setText(Html.fromHtml(contact.uiDisplayName));
		holder.tvCustomMsg.setText(contact.phoneNumber);

		// The loader gets both the image view and the character view along with this row's
		// BitmapInfo.
		MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));

        holder.tvCustomMsg.setVisibility(View.VISIBLE);
        holder.tvType.setText(contact.type);
        holder.vBuddyPresence.setVisibility(View.GONE);

		return (view);
	}

	/**
	 * Caches the row's view lookups so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private RelativeLayout rlCallHolder;
		private RelativeLayout rlMsgHolder;
		private ImageView ivContactPhoto;
		public TextView tvContactPhotoChar;
		private TextView tvDisplayName;
		private TextView tvPresence;
		public View vBuddyPresence;
		private TextView tvCustomMsg;
        private TextView tvType;
	}
}
