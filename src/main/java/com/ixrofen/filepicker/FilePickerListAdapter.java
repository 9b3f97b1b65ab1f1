/*
 * Backs a ListView of FileObject rows, each showing a name, info text, modified text, an icon or
 * thumbnail and an optional selection check box. setData clears the bitmap loader's cache and
 * replaces the list. When a check box changes, the row's FileObject is updated and
 * OnCheckBoxCallbackListener is told the row position. After stop() the list stays empty for the
 * adapter's lifetime.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrofen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends {@link android.widget.BaseAdapter} and implements 
 * {@link android.widget.CompoundButton.OnCheckedChangeListener} &
 * {@link View.OnClickListener}
 * for displaying {@link java.io.File} list in list row cell style
 * in {@link android.widget.ListView}.
 */

public class FilePickerListAdapter extends BaseAdapter implements View.OnClickListener
, CompoundButton.OnCheckedChangeListener{

    private Context mContext=null;
    private List<FileObject> mFileList;
    private BitmapLoadingProcess mBitmapLoadingProcess;
    /**
     * Constructor flags: whether check boxes appear, whether the modified text is hidden for a
     * menu-style list, and whether thumbnails are loaded.
     */
    private boolean mIsCheckboxShown = false, mIsRenderImage,mIsMenuList;
    private boolean mIsStopped = false;

    /**
     * Receives the position of a row whose check box changed; by the time it is called, the new
     * state is already stored in that row's FileObject.
     */
    public interface OnCheckBoxCallbackListener{
        void onCheckBoxCallback(int pos);
    }

    private OnCheckBoxCallbackListener mListener;
    private static final String TAG = "FilePickerListAdapter";
    private SQLiteHandler mSQLiteHandler;

    public FilePickerListAdapter(Context context,OnCheckBoxCallbackListener ocbcl,boolean ischeckboxshown,boolean ismenulist, boolean isrenderimage){
        this.mContext = context;
        this.mListener = ocbcl;
        this.mIsCheckboxShown = ischeckboxshown;
        this.mIsMenuList = ismenulist;
        this.mIsRenderImage = isrenderimage;
        if(mFileList ==null){
            mFileList = new ArrayList<>();
        }
        if(mBitmapLoadingProcess == null){
            this.mBitmapLoadingProcess = new BitmapLoadingProcess(mContext);
        }
        if(mSQLiteHandler==null){
            this.mSQLiteHandler = new SQLiteHandler(mContext);
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the tag set in getView, so it names the item the box is bound to
        // now.
        final int position = (int) buttonView.getTag();
        mFileList.get(position).setFileSelected(buttonView.isChecked());
        mListener.onCheckBoxCallback(position);
    }
    public void setData(List<FileObject> list) {
        // Cleared before every new list, whatever that list holds.
        mBitmapLoadingProcess.clearCache();
        if(mIsStopped){
            mFileList.clear();
        }else{
            if (!mFileList.isEmpty()) {
                mFileList.clear();
            }
            mFileList.addAll(list);
        }
    }
    private long getFolderId(String folderName,long dateModified){
        return mSQLiteHandler.getParentId(new CacheParentObject(folderName,dateModified));
    }
    private ArrayList<String> getFileList(String folderID){
        return mSQLiteHandler.getPathListSameParentId(folderID);
    }
    private void addSinglePath(CachePathObject cachePathObject,long parentId){
        mSQLiteHandler.addSinglePath(cachePathObject,parentId);
    }
    private void deleteDbDuplicateData(String pathID){
        mSQLiteHandler.deletePath(pathID);
    }
    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.xml_file_picker_list_item, parent, false);
            holder.llListItemParent = (LinearLayout) convertView.findViewById(R.id.xfpitLlParent);
            holder.ivFileImage = (ImageView) convertView.findViewById(R.id.xfpitLlIvFileImage);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.xfpitRlTvFileName);
            holder.cbFileSelect = (CheckBox) convertView.findViewById(R.id.xfpitRlCbSelect);
            holder.tvLastModified = (TextView) convertView.findViewById(R.id.xfpitRlTvLastModifield);
            holder.tvFileInfo = (TextView) convertView.findViewById(R.id.xfpitLlTvFileCount);
            // Listeners are attached once per inflated row; recycled rows keep them and only their
            // tag changes.
            holder.cbFileSelect.setOnClickListener(this);
            holder.cbFileSelect.setOnCheckedChangeListener(this);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        FileObject fileObject = mFileList.get(position);
        holder.tvFileName.setSingleLine(true);
        holder.tvFileName.setText(fileObject.getFilePath().getName());
        holder.tvFileInfo.setText(fileObject.getFileInfo());
        holder.tvLastModified.setText(fileObject.getFileModifield());
        holder.ivFileImage.setImageResource(fileObject.getImageRes());
        holder.ivFileImage.setTag(position);
        // The tag must be set before setChecked, because setChecked fires onCheckedChanged when
        // the state differs and that callback reads the tag. Otherwise a recycled row would update
        // and report the item it showed before.
        holder.cbFileSelect.setTag(position);
        holder.cbFileSelect.setChecked(mFileList.get(position).getFileSelected());
        // With check boxes on, directories get an invisible box that keeps the row aligned and
        // files get a visible one; with them off, the box takes no space.
        if(mIsCheckboxShown){
            if(fileObject.getFilePath().isDirectory())
                holder.cbFileSelect.setVisibility(View.INVISIBLE);
            else
                holder.cbFileSelect.setVisibility(View.VISIBLE);
            
        }
        else
            holder.cbFileSelect.setVisibility(View.GONE);
        // Thumbnails are requested only for non-empty image files while rendering is on; other
        // rows keep the icon resource.
        if(mIsRenderImage && fileObject.getFilePath().isFile() && fileObject.getIsImage()) {
            if(fileObject.getFilePath().length()!=0) {
                mBitmapLoadingProcess.loadBitmap(fileObject.getFilePath().getAbsolutePath(), new File(fileObject.getFilePath().toString()).lastModified(), holder.ivFileImage, position, fileObject.getFileMimeType());
            }
        }
        // The flag is fixed at construction, so no branch needs to make the modified text visible
        // again.
        if(mIsMenuList){
            holder.tvLastModified.setVisibility(View.GONE);
        }
        return convertView;
    }
    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        switch(viewID){
        
        }
    }
    
    public void setImageRender(boolean isRenderImage){
        this.mIsRenderImage = isRenderImage;
    }
    public void clearCacheImage(){
        mBitmapLoadingProcess.clearCache();
    }
    public void stop(){
        // Permanent for this adapter: it empties the list and refreshes the view, and later
        // setData calls leave it empty.
        mIsStopped = true;
        if(mFileList!=null){
            mFileList.clear();
            notifyDataSetChanged();
        }
    }
    private static class ViewHolder{
        private LinearLayout llListItemParent;
        private TextView tvFileName,tvFileInfo,tvLastModified;
        private ImageView ivFileImage;
        private CheckBox cbFileSelect;
    }
}
