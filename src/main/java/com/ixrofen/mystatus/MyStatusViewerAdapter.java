/*
 * Backs the status-viewer list, which mixes section title rows with viewer rows. setData copies
 * the entries and builds one BitmapInfo per entry at the same index, so getView can pass
 * mBitmapInfos.get(pos) to MainActivity.mBmLoader for the avatar. Rows that carry a title hide the
 * avatar block and show only the title text. Row views are reused through a ViewHolder stored as
 * the view's tag.
 */
package com.ixrofen.mystatus;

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

import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapLoadingProcess;

import java.util.ArrayList;
import java.util.List;

public class MyStatusViewerAdapter extends BaseAdapter {

    /**
     * The adapter's own copy of the entries, refilled by setData; the caller's list is not kept.
     */
    private List<AppCommon.MyStatusViewerInfo> mViewerList = new ArrayList<>();

    private Context mContext;
    /**
     * getDimension returns pixels, so the avatar size is already scaled for the device.
     */
    private float PIC_SIZE;
    /**
     * Parallel to mViewerList: entry i and bitmap info i always describe the same row, because
     * setData clears and refills both together.
     */
    private List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();


    public MyStatusViewerAdapter(Context context) {
        mContext = context;
        PIC_SIZE = mContext.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Clears both lists and copies the new entries. Then, for each index, it builds a bitmap info
     * keyed by phone number plus "_" with the default profile icon. Only entries found as contacts
     * get a size, a downloaded-picture path and a display character.
     */
    public void setData(List<AppCommon.MyStatusViewerInfo> viewerInfo){

        mViewerList.clear();
        mBitmapInfos.clear();

        mViewerList.addAll(viewerInfo);

        for(int i=0; i<mViewerList.size(); i++) {

            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(mViewerList.get(i).phoneNumber);
            // The index i is passed in as well, matching the row position that getView later looks
            // up.
            BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo(mViewerList.get(i).phoneNumber + "_", i, R.drawable.profile_icon);
            if(myContact != null) {
                bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
                bitmapInfo.setDownloadPathOrUri(myContact.downloadedPath, null);
                bitmapInfo.setDisplayChar(AppCommon.getCharForCustomPic(myContact.displayName));
            }
            mBitmapInfos.add(bitmapInfo);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mViewerList.size();
    }

    @Override
    public Object getItem(int i) {
        return mViewerList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids change whenever setData reorders the list.
        return i;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.mystatus_viewer_list_item, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.rlViewedContainer            = (RelativeLayout) view.findViewById(R.id.mvliRlViewContainer);
            viewHolder.llViewerCountContainer       = (LinearLayout) view.findViewById(R.id.mvliLlViewerCountContainer);
            viewHolder.ivImage                      = (ImageView) view.findViewById(R.id.mvliIvStatusImage);
            viewHolder.tvChar                       = (TextView) view.findViewById(R.id.mvliTvStatusText);
            viewHolder.tvName                       = (TextView) view.findViewById(R.id.mvliTvName);
            viewHolder.tvDate                       = (TextView) view.findViewById(R.id.mvliTvDate);
            viewHolder.ivMyStatuesView              =  (ImageView) view.findViewById(R.id.mvliIvForward);
            viewHolder.tvTitle                      = (TextView) view.findViewById(R.id.mvliTvViewTitle);

            // Clipping to the outline lets the image and the letter view take the shape of their
            // backgrounds.
            viewHolder.ivImage.setClipToOutline(true);
            viewHolder.tvChar.setClipToOutline(true);

            viewHolder.tvName.setVisibility(View.VISIBLE);
            viewHolder.tvName.setTextColor(MainActivity.getColorAppDisplayText());
            viewHolder.tvDate.setTextColor(MainActivity.getColorAppDisplaySubText());
            viewHolder.rlViewedContainer.setBackgroundColor(MainActivity.getColorAppBgLite());

            // The viewer-count block and the forward icon are hidden once, when the row is
            // inflated, and no later code shows them again.
            viewHolder.llViewerCountContainer.setVisibility(View.GONE);
            viewHolder.ivMyStatuesView.setVisibility(View.GONE);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        AppCommon.MyStatusViewerInfo viewerInfo = mViewerList.get(pos);

        // An empty title marks a viewer row, which loads its avatar. A non-empty title marks a
        // section header, which hides the viewer block.
        if(TextUtils.isEmpty(viewerInfo.title)) {
            viewHolder.tvTitle.setVisibility(View.GONE);
            viewHolder.rlViewedContainer.setVisibility(View.VISIBLE);
            MainActivity.mBmLoader.loadBitmap(viewHolder.ivImage, viewHolder.tvChar, mBitmapInfos.get(pos));
        }
        else{
            viewHolder.rlViewedContainer.setVisibility(View.GONE);
            viewHolder.tvTitle.setVisibility(View.VISIBLE);
            viewHolder.tvTitle.setText(viewerInfo.title);
        }

        // Name and date are set on every row, header rows included, because a recycled view may
        // carry old text.
        viewHolder.tvName.setText(viewerInfo.displayName);
        viewHolder.tvDate.setText(viewerInfo.uiWhen);

        return view;
    }

    private static class ViewHolder{
        private LinearLayout llViewerCountContainer;
        private RelativeLayout rlViewedContainer;
        private ImageView ivImage, ivMyStatuesView;
        private TextView tvChar, tvName, tvDate, tvTitle;
    }
}
