/*
 * Feeds a ListView with the user's own status posts, one row per MyStatus, showing text or a
 * thumbnail, viewer, like and dislike counts, a date or send-failure marker, and a selection
 * highlight. setData reorders the items with MyStatusManager.sortListBasedOnTime and builds a
 * matching list of bitmap-load records, creating missing thumbnails on the way; getView reads both
 * lists by the same position. Selection lives in a SparseBooleanArray keyed by position, and each
 * change redraws the list. updateStatusTime rewrites the date text of existing rows in place, and
 * per-row click listeners forward a status, open its viewer screen or retry a failed upload behind
 * a two-second progress display.
 */
package com.ixrofen.mystatus;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.FileTransfer;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.MyStatus;
import com.ixrofen.AppCommon.MyStatusState;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class MyStatusAdapter extends BaseAdapter {

    private static final String TAG = "MyStatusAdapter";

    /**
     * Items in display order; mBitmapInfos below holds the bitmap record for the item at the same
     * index, so the two lists must always be filled and cleared together.
     */
    private List<MyStatus> mItems = new ArrayList<>();
    private List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
    /**
     * Keyed by adapter position and holding only true entries, because setSelected deletes a
     * position rather than storing false.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();
    private final LayoutInflater mInflater;
    /**
     * Set only by setData; before that, getViewByPosition throws on it, catches the exception and
     * returns null.
     */
    private ListView mListView;
    /**
     * Pixel size from resources, used as both width and height of every bitmap record.
     */
    private final float PIC_SIZE;

    MyStatusAdapter(Context context){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
    }

    /**
     * Replaces all contents on each call, since both lists are cleared before refilling, then
     * redraws. An empty list skips the loop but still notifies, so the list shows no rows.
     */
    public void setData(List<MyStatus> items, ListView listview){
        mItems.clear();
        mBitmapInfos.clear();
        mListView = listview;
        if (items.size() != 0) {
            MyStatusManager.sortListBasedOnTime(items);
            for (int i = 0; i < items.size(); i++) {
                MyStatus item = items.get(i);
                // Each record carries the row position i, which ties it to the row that getView
                // later binds, plus the profile icon as its default drawable.
                BitmapLoadingProcess.BitmapInfo rec = new BitmapLoadingProcess.BitmapInfo(item.phoneNumber + "_", i, R.drawable.profile_icon);
                rec.setSize(PIC_SIZE, PIC_SIZE);
                switch (item.type){
                    case Text:
                        // Text statuses have no picture to load, so the record gets neither path
                        // nor URI.
                        rec.setDownloadPathOrUri(null, null);
                        break;
                    case Image:
                    case Video:
                        // Falls back to the payload when filePath is null or empty.
                        String filePath = TextUtils.isEmpty(item.filePath) ? item.payload: item.filePath;
                        // A thumbnail is generated only when the stored one isn't a valid file,
                        // and the result is written back into the MyStatus object itself, so the
                        // caller's item sees it too.
                        if (!FileUtils.isValidFile(item.thumbnail)) {
                            item.thumbnail = FileUtils.generateThumbForMyStatus(item.id, filePath);
                        }
                        rec.setDownloadPathOrUri(item.getMediaFile(true), null);
                        break;
                }
                // An item whose type matches no case still gets a record, with only the size and
                // default icon set, which keeps the indexes of both lists aligned.
                mBitmapInfos.add(rec);
                mItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MyStatus getItem(int position) {
        // Returns null instead of throwing for an out-of-range position; the click listener relies
        // on this to ignore positions that no longer exist.
        if (position >= 0 && position < mItems.size())
            return mItems.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, an out-of-range position throws here.
        return mItems.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mystatus_listview_row, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        MyStatus item = getItem(position);

        // Recycled rows keep the previous row's portion values, so they are reset on every bind.
        holder.mMyStatusCircularView.setPortionsCount(0);
        holder.mMyStatusCircularView.setPortionsColor(0);

        // setup listener for click events
        holder.mLlLikeContainer.setOnClickListener(new OnCustomClickListener(position, holder));
        // Listeners are recreated on every bind because each captures the position and holder, and
        // a recycled row must point at its new position.
        holder.mLlDislikeContainer.setOnClickListener(new OnCustomClickListener(position, holder));
        holder.mIvForward.setOnClickListener(new OnCustomClickListener(position, holder));
        holder.mIvUploadFailed.setOnClickListener(new OnCustomClickListener(position, holder));
        holder.mLlViewerCountContainer.setOnClickListener(new OnCustomClickListener(position, holder));

        // The count is turned into a String first, because TextView.setText(int) would treat the
        // number as a string resource id.
        holder.mTvViewerCount.setText("" + item.getViewedCount());
        holder.mTvLikeCount.setText("" + item.getLikeInfos().size());
        holder.mTvDislikeCount.setText("" + item.getDislikeInfos().size());

        // Both Failed and CouldNotSend count as failed: such rows show the retry container, hide
        // viewer count and forward, and draw the date in red.
        boolean isStatusFailed = (item.state == MyStatusState.Failed || item.state == MyStatusState.CouldNotSend);
        holder.mlrLlUploadFailedContainer.setVisibility(isStatusFailed ? View.VISIBLE : View.GONE);
        holder.mLlViewerCountContainer.setVisibility(isStatusFailed ? View.GONE : View.VISIBLE);
        holder.mIvForward.setVisibility(isStatusFailed ? View.GONE : View.VISIBLE);
        holder.mTvDate.setTextColor(isStatusFailed ? Color.RED : Color.GRAY);

        // setup text / image content
        switch(item.type) {
            case Text:
                MyStatusManager.setTextStatus(item.payload, null, holder.mTvStatusText, true);
                break;
            case Image:
            case Video:
                // Uses the bitmap record at the same position, which exists only while
                // mBitmapInfos stays aligned with mItems.
                MainActivity.mBmLoader.loadBitmap(holder.mIvStatusImage, holder.mTvStatusText, mBitmapInfos.get(position));
                break;
        }

        if (isStatusFailed || item.state == MyStatusState.CouldNotSend) {
            holder.mTvDate.setText("Couldn't send");
        } else {
            // A time of 0 shows the state's name, via string concatenation, in place of a
            // formatted date.
            holder.mTvDate.setText((item.time == 0) ? ("" + item.state) : MyStatusManager.formatDate(item.time));
        }

        //Show/hide selection background & icon change
        if (mSelectedItemsIds.get(position)) {
            // Selected rows show the indicator on the app background colour; unselected ones use
            // INVISIBLE, which hides it but keeps its layout space.
            holder.mIvSelectionIndicator.setVisibility(View.VISIBLE);
            holder.mLlRootContainer.setBackgroundColor(MainActivity.getColorAppBg());
        } else {
            holder.mIvSelectionIndicator.setVisibility(View.INVISIBLE);
            holder.mLlRootContainer.setBackgroundColor(MainActivity.getColorAppBgLite());
        }
        return convertView;
    }

    // Returns the visible row view, or a freshly built one for rows off screen
    public View getViewByPosition(int pos) {
        try {
            final int firstListItemPosition = mListView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition )
                return mListView.getAdapter().getView(pos, null, mListView);
            else
                return mListView.getChildAt(pos - firstListItemPosition);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Repeats the date logic of getView for each row without a full redraw, so the two must change
     * together.
     */
    public void updateStatusTime() {
        for (int position = 0; position < mItems.size(); position++) {
            MyStatus item = mItems.get(position);
            View view = getViewByPosition(position);
            if (view == null) {
                // Returning on the first null skips every later row, not just this one.
                return;
            }

            TextView tvDate = (TextView)view.findViewById(R.id.mlrTvDate);
            boolean isStatusFailed = (item.state == MyStatusState.Failed || item.state == MyStatusState.CouldNotSend);
            tvDate.setTextColor(isStatusFailed ? Color.RED : Color.GRAY);
            if (isStatusFailed || item.state == MyStatusState.CouldNotSend) {
                tvDate.setText("Couldn't send");
            } else {
                tvDate.setText((item.time == 0) ? ("" + item.state) : MyStatusManager.formatDate(item.time));
            }
        }
    }

    /**
     * Caches the row's child views once per inflated row, so getView avoids repeated lookups.
     */
    private class ViewHolder {
        LinearLayout mLlRootContainer;
        RelativeLayout mRlImageContainer;
        LinearLayout mLlViewerCountContainer;
        LinearLayout mlrLlUploadFailedContainer;
        LinearLayout mLlMyStatusInfo;

        MyStatusCircularView mMyStatusCircularView;
        ImageView mIvStatusImage;
        TextView mTvStatusText;

        TextView mTvName;      // place holder
        TextView mTvDate;

        ImageView mIvViewerIcon;
        TextView mTvViewerCount;
        TextView mTvViewTitle;     // place holder

        ImageView mIvForward;
        ImageView mIvUploadFailed;
        ImageView mIvSelectionIndicator;
        ProgressBar mPbRetry;

        LinearLayout mLlLikeContainer;
        LinearLayout mLlDislikeContainer;
        TextView mTvDislikeCount;
        TextView mTvLikeCount;

        private ViewHolder(View convertView) {
            mLlRootContainer = (LinearLayout)convertView.findViewById(R.id.mlrLlRootContainer);
            mRlImageContainer = (RelativeLayout)convertView.findViewById(R.id.mlrRlImageContainer);
            mLlViewerCountContainer = (LinearLayout)convertView.findViewById(R.id.mlrLlViewerCountContainer);
            mlrLlUploadFailedContainer = (LinearLayout)convertView.findViewById(R.id.mlrLlUploadFailedContainer);
            mLlMyStatusInfo = (LinearLayout)convertView.findViewById(R.id.mlrLlMyStatusInfo);

            mMyStatusCircularView = (MyStatusCircularView)convertView.findViewById(R.id.mlrMyStatusCircularView);
            mIvStatusImage = (ImageView)convertView.findViewById(R.id.mlrIvStatusImage);
            mTvStatusText = (TextView)convertView.findViewById(R.id.mlrTvStatusText);

            mTvName = (TextView)convertView.findViewById(R.id.mlrTvName);
            mTvDate = (TextView)convertView.findViewById(R.id.mlrTvDate);

            mIvViewerIcon = (ImageView)convertView.findViewById(R.id.mlrIvViewerIcon);
            mTvViewerCount = (TextView)convertView.findViewById(R.id.mlrTvViewerCount);
            mTvViewTitle = (TextView)convertView.findViewById(R.id.mlrTvViewTitle);

            mIvForward = (ImageView)convertView.findViewById(R.id.mlrIvForward);
            mIvUploadFailed = (ImageView)convertView.findViewById(R.id.mlrIvUploadFailed);
            mIvSelectionIndicator = (ImageView)convertView.findViewById(R.id.mlrIvSelectionIndicator);
            mPbRetry = (ProgressBar)convertView.findViewById(R.id.mlrPbRetry);

            mLlLikeContainer = (LinearLayout)convertView.findViewById(R.id.mlrLlLikeCountContainer);
            mLlDislikeContainer = (LinearLayout)convertView.findViewById(R.id.mlrLlDislikeCountContainer);
            mTvDislikeCount = (TextView)convertView.findViewById(R.id.mlrTvDislikeCount);
            mTvLikeCount = (TextView)convertView.findViewById(R.id.mlrTvLikeCount);

            // These initial visibilities are set only when the row is inflated; getView overrides
            // the indicator, viewer-count and forward states on each bind.
            mTvViewTitle.setVisibility(View.GONE);
            mTvName.setVisibility(View.GONE);
            mIvSelectionIndicator.setVisibility(View.GONE);
            // Clipping to the outline makes the view draw inside the shape of its background.
            mIvSelectionIndicator.setClipToOutline(true);
            mIvStatusImage.setVisibility(View.GONE);
            mIvStatusImage.setClipToOutline(true);
            mTvStatusText.setVisibility(View.GONE);
            mLlViewerCountContainer.setVisibility(View.VISIBLE);
            mIvForward.setVisibility(View.VISIBLE);
            // Theme colours are applied once per inflated row, so a recycled row keeps the colours
            // from when it was built.
            changeIconBgColor();
        }

        /**
         * Picks black for the white theme, the display sub-text colour for the dark theme, and
         * otherwise the app icon colour, then tints the row's icons and viewer texts with it.
         */
        private void changeIconBgColor() {
            int color;
            if (CustomTheme.isWhiteTheme())
                color = Color.BLACK;
            else if (CustomTheme.isDarkTheme())
                color = MainActivity.getColorAppDisplaySubText();
            else
                color = MainActivity.getColorAppIcon(false);

            ((GradientDrawable)mIvSelectionIndicator.getBackground()).setColor(color);
            // The indicator's glyph is drawn white over its coloured background.
            mIvSelectionIndicator.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            mIvForward.setColorFilter(color);
            mIvViewerIcon.setColorFilter(color);
            mTvViewerCount.setTextColor(color);
            mTvViewTitle.setTextColor(color);
            mIvUploadFailed.setColorFilter(color);

            // A colour value of 0 is fully transparent, so only the progress itself is tinted.
            mPbRetry.setProgressBackgroundTintList(ColorStateList.valueOf(0));
            mPbRetry.setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    /**
     * For example, position 3 unselected becomes selected (true stored); toggling again deletes
     * the entry.
     */
    public void toggleSelection(int position) {
        setSelected(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array replaces the old one, so a reference taken earlier from getSelectedIds keeps
        // the old selection.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void setSelected(int position, boolean value) {
        if(value) mSelectedItemsIds.put(position, value);
        else mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, so changes made by the caller affect what the rows show at the
        // next redraw.
        return mSelectedItemsIds;
    }

    // Handles clicks on the action views of a row
    private class OnCustomClickListener implements View.OnClickListener {
        /**
         * Position captured when the row was bound; it may no longer exist once setData has
         * replaced the items.
         */
        private final int pos;
        private final ViewHolder viewHolder;

        private OnCustomClickListener(int position, ViewHolder holder) {
            this.pos = position;
            viewHolder = holder;
        }

        @Override
        public void onClick(View v) {
            final MyStatus item = getItem(pos);
            if (item == null) return;

            switch (v.getId()) {
                case R.id.mlrLlLikeCountContainer:
                    break;
                case R.id.mlrLlDislikeCountContainer:
                    break;
                case R.id.mlrIvUploadFailed:
                    // The guard only prevents repeating the visual switch; the timer and the
                    // server call below run on every tap.
                    if (viewHolder.mPbRetry.getVisibility() == View.GONE) {
                        viewHolder.mPbRetry.setVisibility(View.VISIBLE);
                        viewHolder.mIvUploadFailed.setVisibility(View.GONE);
                        viewHolder.mTvDate.setText("Sending..");
                        viewHolder.mTvDate.setTextColor(Color.GRAY);
                    }

                    // The no-argument Handler posts to the looper of the calling thread, here the
                    // UI thread. After 2000 ms it restores the failed icon and, unless
                    // updateToServer succeeded, shows the item's state in red.
                    final boolean[] sent = {false};
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.mPbRetry.setVisibility(View.GONE);
                            viewHolder.mIvUploadFailed.setVisibility(View.VISIBLE);
                            if (sent[0]) return;
                            viewHolder.mTvDate.setText("" + item.state);
                            viewHolder.mTvDate.setTextColor(Color.RED);
                        }
                    }, 2000);

                    // updateToServer returns inside this click, before the delayed Runnable can
                    // run on the same thread, so on success the flag is already true and the red
                    // state text is skipped.
                    if (MyStatusManager.updateToServer(true, item) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        sent[0] = true;
                        viewHolder.mlrLlUploadFailedContainer.setVisibility(View.GONE);
                        viewHolder.mLlViewerCountContainer.setVisibility(View.VISIBLE);
                        viewHolder.mIvForward.setVisibility(View.VISIBLE);
                        viewHolder.mTvDate.setText((item.time == 0) ? ("" + item.state) : MyStatusManager.formatDate(item.time));
                        // A successful retry lowers the manager's shared count of failed updates
                        // by one.
                        MyStatusManager.mUpdateFailedCount--;
                    }
                    break;
                case R.id.mlrIvForward:
                    // Forwarding wraps the status as a single ChatMsg and opens the contacts
                    // picker with it.
                    List<ChatMsg> listSelItems = new ArrayList<>();
                    ChatMsg chatItem = new ChatMsg();
                    switch(item.type) {
                        case Text:
                            chatItem.type = ChatType.Msg;
                            // A text payload is read through its "msg" field and then
                            // base64-decoded into the message body.
                            chatItem.msg = AppUtils.base64Decode(MyStatusManager.getValue(item.payload, "msg"));
                            break;
                        case Image:
                        case Video:
                            chatItem.type = (item.type == MocaSettings.MOCA_MYSTATUS_TYPE.Image) ? ChatType.FtImage : ChatType.FtVideo;
                            // The file transfer uses filePath directly, without the payload
                            // fallback that setData applies.
                            chatItem.ft = new FileTransfer(true, item.filePath);
                            break;
                    }
                    // The forwarded message is stamped with the current time, not the status time.
                    chatItem.msgAt = System.currentTimeMillis();
                    listSelItems.add(chatItem);
                    MainActivity.getThis().switchFragment(FragmentType.ContactsPicker, listSelItems);
                    break;
                case R.id.mlrLlViewerCountContainer:
                    // Opens the status player with the id, phone number and an isFromViewer flag
                    // passed as key and value strings.
                    MainActivity.getThis().switchFragment(FragmentType.MyStatusPlayer,
                            ChatUtils.prepareInitValues("statusId", item.id, "phoneNumber", item.phoneNumber, "isFromViewer", "true"));
                    break;
                default:
                    break;
            }
        }
    }
}
