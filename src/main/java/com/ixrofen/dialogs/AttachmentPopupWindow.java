/*
 * Shows a title-less dialog with a grid of five attachment choices: camera capture, gallery,
 * audio, video and document. Tapping a cell reports that choice's AttachType to the listener and
 * closes the dialog. The caller must call init() once before show(). init() builds the dialog,
 * binds the views, wires the click handler, fills the list and adapter, and then sizes the grid.
 * Until init() has filled the list, show() does nothing. The click handler reads the outer list by
 * grid position, while the adapter draws from its own copy of that same list, so positions in both
 * stay aligned.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;

public class AttachmentPopupWindow {
    private static final String TAG = "AttachmentPopupWindow";
    /**
     * Choices in display order; the click handler indexes it by grid position, so it must match
     * the adapter's copy.
     */
    private final ArrayList<AttachmentObject> mList = new ArrayList<>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final OnAttachmentPopupListener mListener;
    private GridView mGridView;
    private AttachmentPopupAdapter mAdapter;
    /**
     * Stays null until init() runs, which is why isShowing() and dismiss() check for null.
     */
    private Dialog mDialog;

    public AttachmentPopupWindow(Context mContext, OnAttachmentPopupListener listener) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        mListener = listener;
    }

    public void init() {
        View container = mInflater.inflate(R.layout.attachment_popup_window, null);
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(container);
        // The dialog content uses the app background colour under the dark theme and white
        // otherwise.
        container.setBackgroundColor(CustomTheme.isDarkTheme() ? MainActivity.getColorAppBg() : Color.WHITE);

        findViewByIds(container);
        setListener();
        setData();
        resizeWindow();
    }

    private void resizeWindow() {
        ScreenInfo.DisplayArea size = ScreenInfo.getDisplayAreaSize();
        // The base size is 300 dp when ScreenInfo.NORMAL is set and 350 dp otherwise, converted by
        // getDPIvalue and capped to the display area. For example, a converted 900 on a 720-wide
        // area gives a width of 720.
        int W = Math.min(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 300 : 350), size.width);
        int H = Math.min(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 180 : 200), size.height);
        // This cast requires the grid's parent in the layout to be a LinearLayout; any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mGridView.getLayoutParams();
        params.width = W;
        params.height = H;
        mGridView.setLayoutParams(params);

    }

    public boolean isShowing() {
        return (mDialog != null && mDialog.isShowing());
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void show() {
        try {
            // An empty list means init() has not run, so nothing is shown. Any exception from
            // showing the dialog is swallowed.
            if (mList.isEmpty()) return;
            if (mDialog != null) {
                mDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    private void findViewByIds(View container) {
        TextView mTvTitle = container.findViewById(R.id.apwTvTitle);
        mGridView = container.findViewById(R.id.apwGvAttachment);
        mTvTitle.setText(Lang.getText("D255", "Attachment"));
        mTvTitle.setTextColor(MainActivity.getColorAppDisplayOppText());
    }


    private void setListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The position maps straight into mList, because the adapter was filled from
                    // that list in the same order.
                    mListener.onAttachPopup(mList.get(position).getAttachType());
                }
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }


    private void setData() {
        // The guard keeps a repeated call from adding the five entries a second time.
        if (mList.isEmpty()) {
            mList.add(new AttachmentObject(R.drawable.attach_camera_icon, AttachType.CameraViaIntent, Lang.getText("", "Capture")));
            mList.add(new AttachmentObject(R.drawable.attach_gallery_icon, AttachType.Gallery, Lang.getText("D7", "Gallery")));
            mList.add(new AttachmentObject(R.drawable.attach_audio_icon, AttachType.Audio, Lang.getText("D24", "Audio")));
            mList.add(new AttachmentObject(R.drawable.attach_video_icon, AttachType.Video, Lang.getText("D25", "Video")));
            mList.add(new AttachmentObject(R.drawable.attach_doc_icon, AttachType.Docs, Lang.getText("D26", "Document")));
        }
        // The adapter is reused across calls, and setData replaces its contents each time.
        if (mAdapter == null) {
            mAdapter = new AttachmentPopupAdapter();
        }
        mGridView.setAdapter(mAdapter);
        mAdapter.setData(mList);
    }

    public interface OnAttachmentPopupListener {
        void onAttachPopup(AttachType attachType);
    }

    private static class AttachmentObject {
        private final int imgResource;
        private final AttachType attachType;
        private final String nameAttachment;

        AttachmentObject(int imgResource, AttachType attachType, String nameAttachment) {
            this.imgResource = imgResource;
            this.attachType = attachType;
            this.nameAttachment = nameAttachment;
        }

        String getName() {
            return nameAttachment;
        }

        AttachType getAttachType() {
            return attachType;
        }

        int getRes() {
            return imgResource;
        }

    }

    /**
     * Of these constants, this popup offers only CameraViaIntent, Gallery, Audio, Video and Docs;
     * the rest are not used in this class.
     */
    public enum AttachType {CameraPicture, Camera2Picture, CameraVideo, CameraViaIntent, Gallery, Audio, Video, Docs, DocShare, ShareLocation, ShareContact}

    private class AttachmentPopupAdapter extends BaseAdapter {
        /**
         * This is the adapter's own copy, separate from the outer list of the same name, and it is
         * refilled by setData.
         */
        private final ArrayList<AttachmentObject> mList = new ArrayList<>();
        private final LayoutInflater mInflater;

        AttachmentPopupAdapter() {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears the copy first, so a null or empty list leaves the grid empty. It then calls
         * notifyDataSetChanged so the grid redraws.
         */
        void setData(ArrayList<AttachmentObject> list) {
            this.mList.clear();
            if (list != null && list.size() != 0) {
                this.mList.addAll(list);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public AttachmentObject getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new cell is inflated only when no recycled view is passed in. Its Holder is stored
            // in the tag, so a reused cell skips the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.attachment_child_item, null);
                holder = new Holder();
                holder.tvName = convertView.findViewById(R.id.aciTvAttachmentName);
                holder.ivImage = convertView.findViewById(R.id.aciIvAttachmentIcon);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            AttachmentObject attachItem = mList.get(position);
            holder.tvName.setText(attachItem.getName());
            holder.tvName.setTextColor(MainActivity.getColorAppDisplayText());
            holder.ivImage.setImageResource(attachItem.getRes());
            return convertView;
        }

        class Holder {
            TextView tvName;
            ImageView ivImage;
        }
    }
}
