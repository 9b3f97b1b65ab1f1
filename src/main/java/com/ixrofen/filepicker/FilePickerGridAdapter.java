/*
 * Backs a GridView of FileObject cells; each cell shows an icon resource, and BitmapLoadingProcess
 * is asked for a thumbnail when image rendering is on. setData first reconciles a database-backed
 * thumbnail cache for the folder being shown, then swaps in the new list. getView recycles cells
 * through a ViewHolder and passes non-empty image files to the loader. Each cache key is the md5
 * of a file's path concatenated with its last-modified time, so an edited file gets a new key.
 * Once stop() is called the adapter stays empty, because this class never clears the stop flag.
 */
package com.ixrofen.filepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class extends {@link android.widget.BaseAdapter} and implements 
 * {@link View.OnClickListener} & used to display list in grid cell style of
 * {@link java.io.File} in {@link android.widget.GridView}.
 */

public class FilePickerGridAdapter extends BaseAdapter implements View.OnClickListener{

    private Context mContext;
    private List<FileObject> mFileList;
    private BitmapLoadingProcess mBitmapLoadingProcess;
    private boolean mIsRenderImage;
    /**
     * Set by stop(); setData checks it between items in both loops and again before copying the
     * list.
     */
    private boolean mIsStopped = false;

    private static final String TAG = "FilePickerGridAdapter";
    private SQLiteHandler mSQLiteHandler;

    private static class ViewHolder{
        private ImageView ivFileImage;
        private TextView tvFileName;
    }
    
    public FilePickerGridAdapter(Context context, boolean isrenderimage){
        this.mContext = context;
        this.mIsRenderImage = isrenderimage;
        if(mFileList ==null){
            mFileList = new ArrayList<>();
        }
        if(mBitmapLoadingProcess == null){
            this.mBitmapLoadingProcess = new BitmapLoadingProcess(mContext);
        }
        if(mSQLiteHandler == null){
            this.mSQLiteHandler=new SQLiteHandler(mContext);
        }
    }
    public void setData(List<FileObject> list) {
        if (mIsRenderImage && !list.isEmpty()) {
            // The parent of the first item stands for the whole list, so the list is expected to
            // hold one folder's entries. The folder's id is looked up by folder name and modified
            // time.
            final File oldFile = new File(list.get(0).getFilePath().getParent());
            long parentId = getFolderId(oldFile.getName(),oldFile.lastModified());
            ArrayList<String> cacheList = getFileList(""+parentId);
            // A folder with known cached keys is reconciled; otherwise every image in it is simply
            // registered under the folder id.
            if (cacheList != null && !cacheList.isEmpty()) {
                ArrayList<String> newImgList = new ArrayList<>();
                for (FileObject fileObject : list) {
                    if(mIsStopped){
                        break;
                    }
                    if (fileObject.getIsImage()) {
                        // Zero-length files get no cache entry, and getView requests no thumbnail
                        // for them.
                        if(fileObject.getFilePath().length()!=0) {
                            final File newFile = new File(fileObject.getFilePath().toString());
                            long lastModifiedTime = newFile.lastModified();
                            String imgName = AppUtils.md5(fileObject.getFilePath().toString() + lastModifiedTime);
                            // A key that is already cached is taken out of cacheList, so after the
                            // loop cacheList holds only keys whose files are gone or changed. For
                            // example, if a.jpg was edited after caching it gets a new key, and
                            // its old key stays behind.
                            if (cacheList.contains(imgName)) {
                                cacheList.remove(imgName);
                                newImgList.add(imgName);
                            } else {
                                newImgList.add(imgName);
                                addSinglePath(new CachePathObject(imgName, lastModifiedTime), parentId);
                            }
                        }
                    }
                }
                // Each stale key loses both its png under tempCache in the app's external files
                // directory and its database row.
                if (!cacheList.isEmpty()) {
                    for (String imgName : cacheList) {
                        if(mIsStopped){
                            break;
                        }
                        final File byeCacheFile = new File(mContext.getExternalFilesDir(null), "tempCache/" + imgName + ".png");
                        if (byeCacheFile.exists()) {
                            byeCacheFile.delete();
                        }
                        deleteDbDuplicateData(imgName);
                    }
                }
                // The loader receives every key that is valid for this folder, both reused and
                // newly added.
                mBitmapLoadingProcess.setCacheImageList(newImgList);
                newImgList.clear();
                cacheList.clear();
            }
            else{
                for (FileObject fileObject : list) {
                    if(mIsStopped){
                        break;
                    }
                    if(fileObject.getIsImage()) {
                        if(fileObject.getFilePath().length()!=0) {
                            final File newFile = new File(fileObject.getFilePath().toString());
                            long lastModifiedTime = newFile.lastModified();
                            String imgName = AppUtils.md5(fileObject.getFilePath().toString() + lastModifiedTime);
                            addSinglePath(new CachePathObject(imgName, lastModifiedTime), parentId);
                        }
                    }
                }
            }
        }
        // When stopped, the incoming list is thrown away instead of shown.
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
            convertView = inflater.inflate(R.layout.xml_file_picker_grid_item, parent, false);
            holder.ivFileImage = (ImageView) convertView.findViewById(R.id.xfpgiGvFileIcon);
            holder.tvFileName = (TextView) convertView.findViewById(R.id.xfpgiTvFileName);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        FileObject fileObject = mFileList.get(position); 
        holder.tvFileName.setText(fileObject.getFilePath().getName());
        // The name is set but hidden, so cells show only the image.
        holder.tvFileName.setVisibility(View.GONE);
        holder.ivFileImage.setImageResource(fileObject.getImageRes());
        holder.ivFileImage.setTag(position);
        // Thumbnails are requested only for non-empty image files while rendering is on; other
        // cells keep the icon resource set above.
        if(mIsRenderImage && fileObject.getFilePath().isFile() && fileObject.getIsImage()) {
            if(fileObject.getFilePath().length()!=0) {
                mBitmapLoadingProcess.loadBitmap(fileObject.getFilePath().getAbsolutePath(), new File(fileObject.getFilePath().toString()).lastModified(), holder.ivFileImage, position, fileObject.getFileMimeType());
            }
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
    /**
     * Permanent for this adapter: it empties the list and refreshes the grid, and later setData
     * calls leave it empty.
     */
    public void stop(){
        mIsStopped = true;
        if(mFileList!=null){
            mFileList.clear();
            notifyDataSetChanged();
        }
    }
}
