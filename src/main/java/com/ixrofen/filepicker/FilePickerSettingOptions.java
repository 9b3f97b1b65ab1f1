/*
 * Shows the picker's settings dialog and reports the choices through OnFilePickerSettingListener.
 * show builds a fresh dialog, routes its clickable views to onClick and preloads their states; the
 * check texts only toggle locally until OK sends them all at once. A sort chosen in
 * FilePickerSortDialog is forwarded at once with a sort type and false flags, while OK sends a
 * null sort type, so the listener tells the two apart by that null. setAppTheme must be called
 * before show for the theme box to reflect it.
 */
package com.ixrofen.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;

/**
 * This class represents the Settings Option of {@link FilePicker}
 */

public class FilePickerSettingOptions implements View.OnClickListener,
    FilePickerSortDialog.OnFilePickerSortListener {
  
  private CheckedTextView mCtvShowHiddenFiles, mCtvThumbnailRender, mCtvViewType, mCtvTheme;
  private OnFilePickerSettingListener mListener;
  private Dialog mDialog = null;
  private Activity mActivity;
  private FilePickerSortDialog mFilePickerSortDialog;
  /**
   * Index into FileSortType.values(), so it must be from 0 to 3.
   */
  private int mSelectedSortPos;
  private CacheUtils mCacheUtils;
  private boolean mIsAppTheme;
  
  @Override
  public void onFileSortListener(FileListSorter.FileSortType sorttype, boolean isAscending) {
    // All four flags are false here, so only the sort type and direction carry meaning; the
    // settings dialog then closes along with the sort dialog.
    mListener.onFilePickerSetting(sorttype, isAscending, false, false, false, false);
    dismissDialog();
  }
  
  /**
   * Callback used to deliver the settings chosen in the
   * {@link FilePickerSettingOptions} dialog.
   */
  public  interface OnFilePickerSettingListener {
    
    void onFilePickerSetting(FileListSorter.FileSortType sorttype, boolean isAscending, boolean showhiddenfiles,
        boolean renderThumbnail, boolean viewtype, boolean isAppTheme);
    
    /**
     * called after the cache of thumbnail images has been cleared
     */
    void onClearCache();
  }
  
  /**
   * this method used for
   * initializing all views and initialized with some parameters for
   * checking all prepopulated states here.
   * 
   * @param activity
   * @param onfilepickersettinglistener
   * @param showhiddenfiles
   * @param renderthumbnail
   * @param isAscending
   * @param filepickerviewtype
   * @param selectedsortpos
   */
  public void show(Activity activity,
      OnFilePickerSettingListener onfilepickersettinglistener, boolean showhiddenfiles,
      boolean renderthumbnail, boolean isAscending, FilePicker.FilePickerViewType filepickerviewtype,
      int selectedsortpos) {
    this.mActivity = activity;
    this.mListener = onfilepickersettinglistener;
    this.mSelectedSortPos = selectedsortpos;
    // Each call builds a new Dialog and replaces the reference, so dismissDialog acts only on the
    // latest one.
    mDialog = new Dialog(mActivity);
    mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mDialog.setContentView(R.layout.xml_file_picker_setting_option);
    mCtvShowHiddenFiles = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvShowHiddenFiles);
    mCtvThumbnailRender = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvRender);
    mCtvViewType = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvViewType);
    mCtvTheme = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvColorTheme);
    TextView tvSortBy = (TextView) mDialog.findViewById(R.id.xfpoTvSortBy);
    TextView tvCacheClear = (TextView) mDialog.findViewById(R.id.xfpoTvCache);
    TextView tvOk = (TextView) mDialog.findViewById(R.id.xfpoLlTvOk);
    TextView tvTitle = (TextView) mDialog.findViewById(R.id.xfpoLlTvTitle);
    ImageButton ibtnClose = (ImageButton) mDialog.findViewById(R.id.xfpoLlIBtnClose);
    Drawable drawable = BitmapUtils.getResizedDrawableForImgBtn(R.drawable.filepicker_close, 18,
        18, MainActivity.getColorAppDialogBg(true));
    ibtnClose.setBackgroundColor(MainActivity.getColorAppDialogBg(false));
    ibtnClose.setImageDrawable(drawable);
    ibtnClose.setOnClickListener(this);
    tvSortBy.setOnClickListener(this);
    tvCacheClear.setOnClickListener(this);
    tvOk.setOnClickListener(this);
    mCtvShowHiddenFiles.setOnClickListener(this);
    mCtvThumbnailRender.setOnClickListener(this);
    mCtvViewType.setOnClickListener(this);
    mCtvTheme.setOnClickListener(this);
    
    // The label uses the enum constant's name: position 1 with isAscending true gives "Sort By -
    // LastModified Ascending".
    String orderType = " Descending";
    if (isAscending)
      orderType = " Ascending";
    tvSortBy.setText("Sort By - " + FileListSorter.FileSortType.values()[mSelectedSortPos] + orderType);
    
    mCtvShowHiddenFiles.setChecked(showhiddenfiles);
    mCtvThumbnailRender.setChecked(renderthumbnail);
    if (filepickerviewtype == FilePicker.FilePickerViewType.ListView)
      mCtvViewType.setText("List View");
    else
      mCtvViewType.setText("Grid View");
    // The view-type and hidden-files options are hidden from the user, but OK still reports their
    // checked states: the hidden-files value passed in and the view-type box, which is never
    // checked here.
    mCtvViewType.setVisibility(View.GONE);
    mCtvTheme.setChecked(mIsAppTheme);
    mCtvTheme.setVisibility(View.VISIBLE);
    mCtvShowHiddenFiles.setVisibility(View.GONE);
    
    LinearLayout llHeaderHolder = (LinearLayout) mDialog.findViewById(R.id.xfpoLlHeaderHolder);
    // The header colour follows FilePicker's current theme flag, not mIsAppTheme.
    if (FilePicker.getThis().isAppThemeEnabled() == false)
      llHeaderHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorPrimary));
    else
      llHeaderHolder.setBackgroundColor(MainActivity.getColorAppDialogBg(false));
    
    mDialog.show();
  }
  @Override
  public void onClick(View view) {
    
    int id = view.getId();
    switch (id) {
      case R.id.xfpoLlTvOk:
        // Sends the current check states with a null sort type, then closes the dialog.
        final boolean isAppTheme = mCtvTheme.isChecked();
        mListener.onFilePickerSetting(null, false, mCtvShowHiddenFiles.isChecked(),
            mCtvThumbnailRender.isChecked(), mCtvViewType.isChecked(), isAppTheme);
        dismissDialog();
        break;
      case R.id.xfpoTvSortBy:
        if (mFilePickerSortDialog == null)
          mFilePickerSortDialog = new FilePickerSortDialog();
        mFilePickerSortDialog.show(mActivity, this, mSelectedSortPos);
        break;
      case R.id.xfpoTvCache:
        // CacheUtils is created on first use and kept. The listener is told once the folder is
        // cleared, and the dialog stays open.
        if (mCacheUtils == null)
          mCacheUtils = new CacheUtils(mActivity);
        mCacheUtils.clearCacheFolder();
        mListener.onClearCache();
        break;
      case R.id.xfpsdRlCtvShowHiddenFiles:
        mCtvShowHiddenFiles.setChecked(!mCtvShowHiddenFiles.isChecked());
        break;
      case R.id.xfpsdRlCtvRender:
        mCtvThumbnailRender.setChecked(!mCtvThumbnailRender.isChecked());
        break;
      case R.id.xfpsdRlCtvViewType:
        mCtvViewType.setChecked(!mCtvViewType.isChecked());
        break;
      case R.id.xfpsdRlCtvColorTheme:
        mCtvTheme.setChecked(!mCtvTheme.isChecked());
        break;
      case R.id.xfpoLlIBtnClose:
        dismissDialog();
        break;
    }
  }
  protected void dismissDialog() {
    // Does nothing if the settings dialog is not showing; otherwise it also closes any sort
    // dialog.
    if (mDialog != null && mDialog.isShowing()) {
      if (mFilePickerSortDialog != null)
        mFilePickerSortDialog.dismissDialog();
      mDialog.dismiss();
    }
  }
  /**
   * Application Theme
   * 
   * @param isAppTheme
   */
  public void setAppTheme(boolean isAppTheme) {
    mIsAppTheme = isAppTheme;
  }
}
