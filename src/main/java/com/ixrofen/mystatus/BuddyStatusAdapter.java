/*
 * Splits the status histories into three lists (muted by flag first, then fully viewed, the rest
 * recent), sorts each through MyStatusManager, and shows them concatenated as recent, viewed,
 * muted. getView reuses one row layout for every item, hiding the controls a contact's row does
 * not use when a row is inflated and refilling the title, name, date, ring and preview on each
 * call. onItemClick and onItemLongClick take a list position and act on the same mItems.
 */
package com.ixrofen.mystatus;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts' statuses on the status tab, in three sections: recent updates (some not seen),
 * viewed updates and muted updates, each newest first with its title on its first row. A row
 * shows the latest status, the contact, the time, and a ring with one arc per status (seen arcs
 * grey). A tap plays that contact's statuses and then the next contacts' of the same section; a
 * long press offers to mute or unmute the contact.
 */
public class BuddyStatusAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Pixel size from the buddy_profile_icon_size dimension, used as both width and height of the
     * loaded preview.
     */
    private final float PIC_SIZE;
    private final List<AppCommon.MyStatusHistory> mItems = new ArrayList<>();

    public BuddyStatusAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    public void setData(List<AppCommon.MyStatusHistory> histories) {
        List<AppCommon.MyStatusHistory> recent = new ArrayList<>();
        List<AppCommon.MyStatusHistory> viewed = new ArrayList<>();
        List<AppCommon.MyStatusHistory> muted = new ArrayList<>();
        for (AppCommon.MyStatusHistory history : histories) {
            // Histories with no statuses are dropped, which lets getView read the last status of
            // every item without a size check.
            if (history.myStatuses.isEmpty()) {
                continue;
            }
            // Muted is checked first, so a muted contact with unseen statuses still goes to the
            // muted section.
            if (history.isMuted) {
                muted.add(history);
            } else if (history.isAllViewed()) {
                viewed.add(history);
            } else {
                recent.add(history);
            }
        }
        MyStatusManager.sortListBasedTime(recent, MyStatusManager.RECENT_UPDATES);
        MyStatusManager.sortListBasedTime(viewed, MyStatusManager.VIEWED_UPDATES);
        MyStatusManager.sortListBasedTime(muted, MyStatusManager.MUTED_UPDATES);

        mItems.clear();
        mItems.addAll(recent);
        mItems.addAll(viewed);
        mItems.addAll(muted);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AppCommon.MyStatusHistory getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The hiding below runs only when a row is inflated; a recycled row keeps it because
            // getView never makes those controls visible again.
            convertView = mInflater.inflate(R.layout.mystatus_listview_row, parent, false);
            // A buddy row has no viewer, like, forward or retry controls.
            convertView.findViewById(R.id.mlrLlViewerCountContainer).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrLlUploadFailedContainer).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrIvForward).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrIvSelectionIndicator).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrLlLikeCountContainer).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrLlDislikeCountContainer).setVisibility(View.GONE);
            convertView.findViewById(R.id.mlrPbRetry).setVisibility(View.GONE);
        }
        AppCommon.MyStatusHistory history = mItems.get(position);

        TextView tvTitle = (TextView) convertView.findViewById(R.id.mlrTvViewTitle);
        // A title shows only on rows whose history carries one; onItemClick treats the same
        // non-empty title as the start of the next section.
        tvTitle.setVisibility(TextUtils.isEmpty(history.title) ? View.GONE : View.VISIBLE);
        tvTitle.setText(history.title);
        tvTitle.setTextColor(MainActivity.getColorAppDisplaySubText());

        TextView tvName = (TextView) convertView.findViewById(R.id.mlrTvName);
        tvName.setVisibility(View.VISIBLE);
        // The name comes from the phone number through the contact lookup, unless the history is
        // under a privacy policy or has no number, in which case the stored displayName is shown.
        tvName.setText(history.isPrivacyPolicy || TextUtils.isEmpty(history.phoneNumber)
                ? history.displayName : MocaBridge.getContactDisplayName(history.phoneNumber));
        tvName.setTextColor(MainActivity.getColorAppDisplayText());

        TextView tvDate = (TextView) convertView.findViewById(R.id.mlrTvDate);
        tvDate.setText(MyStatusManager.formatDate(history.lastStatusAt));
        tvDate.setTextColor(Color.GRAY);

        MyStatusCircularView circularView = (MyStatusCircularView) convertView.findViewById(R.id.mlrMyStatusCircularView);
        int unseenColor = CustomTheme.isWhiteTheme() ? Color.BLACK : MainActivity.getColorPrimary();
        // The ring is set again on each call because rows are recycled: count 0, the unseen
        // colour, the real count, then grey for each viewed status by its index in myStatuses.
        // With three statuses where the first two are viewed, arcs 0 and 1 are grey and arc 2
        // keeps the unseen colour.
        circularView.setPortionsCount(0);
        circularView.setPortionsColor(unseenColor);
        circularView.setPortionsCount(history.myStatuses.size());
        for (int i = 0; i < history.myStatuses.size(); i++) {
            if (history.myStatuses.get(i).isViewed) {
                circularView.setPortionColorForIndex(i, Color.GRAY);
            }
        }

        // The latest status is the last one after sortListBasedTime.
        AppCommon.MyStatus latest = history.myStatuses.get(history.myStatuses.size() - 1);
        ImageView ivStatusImage = (ImageView) convertView.findViewById(R.id.mlrIvStatusImage);
        TextView tvStatusText = (TextView) convertView.findViewById(R.id.mlrTvStatusText);
        // Both preview views start hidden so a recycled row does not keep the other kind of
        // preview; a type other than Text, Image or Video leaves both hidden.
        ivStatusImage.setVisibility(View.GONE);
        tvStatusText.setVisibility(View.GONE);
        switch (latest.type) {
            case Text:
                MyStatusManager.setTextStatus(latest.payload, null, tvStatusText, true);
                tvStatusText.setVisibility(View.VISIBLE);
                break;
            case Image:
            case Video:
                // filePath falls back to payload and is used only to build a missing thumbnail,
                // which is stored back on the status object.
                String filePath = TextUtils.isEmpty(latest.filePath) ? latest.payload : latest.filePath;
                if (!FileUtils.isValidFile(latest.thumbnail)) {
                    latest.thumbnail = FileUtils.generateThumbForMyStatus(latest.id, filePath);
                }
                BitmapLoadingProcess.BitmapInfo bmInfo = new BitmapLoadingProcess.BitmapInfo(latest.phoneNumber + "_", position, R.drawable.profile_icon);
                bmInfo.setSize(PIC_SIZE, PIC_SIZE);
                // The file loaded into the row is getMediaFile(true), sized to a PIC_SIZE square.
                bmInfo.setDownloadPathOrUri(latest.getMediaFile(true), null);
                ivStatusImage.setVisibility(View.VISIBLE);
                MainActivity.mBmLoader.loadBitmap(ivStatusImage, tvStatusText, bmInfo);
                break;
        }
        return convertView;
    }

    /**
     * Plays this contact's statuses, then those of the following contacts in the same section.
     */
    public void onItemClick(int position) {
        // Positions outside mItems are ignored.
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        ArrayList<AppCommon.MyStatusHistory> histories = new ArrayList<>();
        histories.add(mItems.get(position));
        // Stops at the next titled row, the start of the following section. With rows A (titled),
        // B, C, D (titled), E, a tap on B plays B and C, a tap on A plays A, B and C, and a tap on
        // E plays E only.
        for (int i = position + 1; i < mItems.size() && TextUtils.isEmpty(mItems.get(i).title); i++) {
            histories.add(mItems.get(i));
        }
        MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusPlayer, histories);
    }

    public void onItemLongClick(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        AppCommon.MyStatusHistory history = mItems.get(position);
        // Offers UNMUTE for a muted contact and MUTE otherwise.
        MyStatusManager.showMuteDialog(null, history, history.isMuted ? MyStatusManager.UNMUTE : MyStatusManager.MUTE);
    }
}
