/*
 * Adapts a list of contacts to contact_item_row rows for the widget contact picker. setData
 * rebuilds two parallel lists, the accepted contacts and one BitmapLoadingProcess.BitmapInfo per
 * contact, so an index in one list always matches the same index in the other. getView reuses rows
 * through a ViewHolder. It shows the name and number, loads the photo through
 * WidgetContactList.mBmLoader using the BitmapInfo at the same position, and styles the type label
 * and presence dot by whether the contact is an invite or a share entry.
 */
package com.ixrofen.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class WidgetContactsAdapter extends BaseAdapter {
    private static final String TAG = "WidgetContactsAdapter";

    private LayoutInflater mInflater;


    /**
     * Filled only by setData and cleared at the start of every call, together with mBitmapInfos.
     */
    private List<AppCommon.MyContact> mContacts = new ArrayList<AppCommon.MyContact>();
    private List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<BitmapLoadingProcess.BitmapInfo>();

    private class ViewHolder {
        private RelativeLayout rlCallHolder;
        private RelativeLayout rlMsgHolder;

        private ImageView ivContactPhoto;
        private TextView tvContactPhotoChar;

        private TextView tvDisplayName;
        private TextView tvPresence;
        private View vBuddyPresence;
        private TextView tvCustomMsg;
        private TextView tvType;
    }

    /**
     * Read once from resources and used as both width and height of every requested bitmap.
     */
    private final float PIC_SIZE;
    public WidgetContactsAdapter(Context cntx) {
        mInflater = (LayoutInflater) cntx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PIC_SIZE = cntx.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    public int setData(List<AppCommon.MyContact> data, boolean searching, String key, boolean refresh) {
        // Both lists are cleared together, so a null or empty input leaves the adapter empty and
        // the method returns 0.
        mContacts.clear();
        mBitmapInfos.clear();

        if (data != null && data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                AppCommon.MyContact contact = data.get(i);

                if (contact.isTemp) continue;

                // The key is tested only when searching is true, so callers passing false may pass
                // any key.
                if (searching && !contact.contains(key, true)) continue;

                // normalize and the "[B]" suffix change the caller's objects in place, not copies.
                contact.normalize();

                if (contact.isGroup == false && contact.isBlocked) {
                    contact.uiDisplayName += "[B]";
                }

                // The current size is read before the add, so it is the position this contact will
                // occupy in mContacts.
                setBitmapPic(mContacts.size(), contact);
                mContacts.add(contact);
            }
        }

        notifyDataSetChanged();

        return mContacts.size();
    }


    private void setBitmapPic(int i, AppCommon.MyContact mContact) {
        // The cache key joins phone number and gid with an underscore, so it is the same for the
        // same contact across setData calls.
        BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(mContact.phoneNumber+"_"+mContact.gid, i, -1);
        bmInfo.setSize(PIC_SIZE,PIC_SIZE);

        // A contact with a resource id other than -1 gets that drawable; otherwise the loader gets
        // the stored path or Uri plus a fallback character taken from the display name.
        if (mContact.extraOptResId != -1) {
            bmInfo.setDefaultResId(mContact.extraOptResId);
        } else {
            bmInfo.setDownloadPathOrUri(mContact.downloadedPath, mContact.photoUri);
            bmInfo.setDisplayChar(AppCommon.getCharForCustomPic(mContact.uiDisplayName));
        }

        mBitmapInfos.add(bmInfo);
    }


    public int getCount() {
        return mContacts.size();
    }

    public AppCommon.MyContact getItem(int pos) {
        return mContacts.get(pos);
    }

    private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int i) {
        return mBitmapInfos.get(i);
    }

    /**
     * Rows have no stable ids; the position serves as the id.
     */
    public long getItemId(int pos) {
        return pos;
    }

    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // Hiding controls, setting single-line text and clipping the photo happen only when a row
        // is inflated, because recycled rows already carry these settings.
        if (view == null) {
            view = mInflater.inflate(R.layout.contact_item_row, parent, false);
            holder = new ViewHolder();
            holder.rlCallHolder = (RelativeLayout) view.findViewById(R.id.ctrRlCallHolder);
            holder.rlMsgHolder = (RelativeLayout) view.findViewById(R.id.ctrRlMsgHolder);
            holder.ivContactPhoto = (ImageView) view.findViewById(R.id.cntirIvPhoto);
            holder.tvContactPhotoChar = (TextView) view.findViewById(R.id.cntirTvChar);
            holder.tvDisplayName = (TextView) view.findViewById(R.id.cntirTvDisplayName);
            holder.tvPresence = (TextView) view.findViewById(R.id.cntirTvPresence);
            holder.vBuddyPresence = view.findViewById(R.id.cntirVBuddyPresence);
            holder.tvCustomMsg = (TextView) view.findViewById(R.id.cntirTvCustomMsg);
            holder.tvType = (TextView) view.findViewById(R.id.cntirTvType);

            holder.ivContactPhoto.setClipToOutline(true);

            view.setTag(holder);

            holder.rlCallHolder.setVisibility(View.GONE);
            holder.rlMsgHolder.setVisibility(View.GONE);
            holder.tvDisplayName.setSingleLine();
            holder.tvPresence.setSingleLine();
            holder.tvCustomMsg.setSingleLine();
            holder.tvType.setSingleLine();

            holder.tvPresence.setVisibility(View.GONE);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AppCommon.MyContact mContact = getItem(pos);
        // uiDisplayName is interpreted as HTML, so markup in it is rendered rather than shown as
        // text.
        holder.tvDisplayName.setText(Html.fromHtml(mContact.uiDisplayName));
        holder.tvCustomMsg.setText(mContact.phoneNumber);

        // Share rows use the platform share icon directly and skip the bitmap loader; the
        // visibility set on the else path undoes this when a recycled row is reused.
        if (mContact.extraOptResId == android.R.drawable.ic_menu_share) {
            holder.ivContactPhoto.setImageResource(android.R.drawable.ic_menu_share);
            holder.tvCustomMsg.setVisibility(View.GONE);
            holder.tvContactPhotoChar.setVisibility(View.GONE);
        } else {
            WidgetContactList.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(pos));
            holder.tvCustomMsg.setVisibility(View.VISIBLE);
        }

        if (mContact.invite) {
            holder.tvType.setText(Lang.getText("W40", "INVITE"));
            holder.tvType.setTextColor(Color.BLACK);
            holder.tvType.setBackgroundColor(Color.BLUE);
        } else {
            holder.tvType.setOnClickListener(null);
            holder.tvType.setText(mContact.uiType);
            holder.tvType.setTextColor(Color.GRAY);
            holder.tvType.setBackground(null);
        }

        // The presence dot is hidden for invite and share rows and otherwise updated from the
        // contact's known state and presence.
        if (mContact.invite || mContact.extraOptResId == android.R.drawable.ic_menu_share) {
            holder.vBuddyPresence.setVisibility(View.GONE);
            holder.ivContactPhoto.setBackground(null);
        } else {
            holder.vBuddyPresence.setVisibility(View.VISIBLE);

            AppUtils.updateBuddyPresence(false,
                    mContact.isKnownContact(),
                    holder.vBuddyPresence,
                    mContact.presence);
        }

        return view;
    }
}
