/*
 * Shows a full-screen dialog for browsing the device file system and picking one file, one folder
 * or several files, then reports the result through OnFilePickerListener. A caller constructs it,
 * calls one of the init overloads and then show(), which loads the persisted FileSettingsInfo,
 * builds the views and starts the first listing. Every navigation (item tap, breadcrumb, side
 * menu, recent folder, back key, settings change) sets mDirectory and calls refreshSyncTask, which
 * hides the list, shows the progress bar and replaces any running RefreshFileManagerTask with a
 * new one. The task lists files into its own lists on a background thread, and onPostExecute
 * copies them into mFileList and mMenuFolderList on the main thread and rebinds the adapters and
 * breadcrumb. dismiss() sets mIsClosing to stop handlers and background work; mIsRespondSent,
 * together with nulling the listener, keeps dismiss and cancel from also reporting a cancel after
 * a result was sent.
 */
package com.ixrofen.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.filepicker.ui.HorizontalListView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One instance receives item clicks, long clicks, spinner selections, button clicks, key events
 * and callbacks from its checkbox adapter, recent-folder popup and settings dialog; handlers that
 * serve several views tell them apart by view id.
 */
public class FilePicker implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener,
        FilePickerListAdapter.OnCheckBoxCallbackListener, DialogInterface.OnKeyListener,
        RecentFolderPopupMenu.OnRecentFolderPopupMenuListener, FilePickerSettingOptions.OnFilePickerSettingListener {

    private final static String TAG = "FilePicker";
    /**
     * Evaluated once when the class loads; getDefaultPath falls back to it when neither the
     * explicit default path nor the stored last path is an existing directory.
     */
    private final static String DEFAULT_INITIAL_DIRECTORY = FileUtils.getExternalStorageDir().getAbsolutePath();

    /**
     * The ordinal doubles as the spinner position: onItemSelected and the filter button map a
     * position to values()[position], and show() selects ordinal(). The display strings added in
     * show() must stay in this order, with All at index 0.
     */
    public enum FileFilter {
        All,
        FtImage,
        FtAudio,
        FtVideo,
        Docs,
        DocShare,
        Streaming,
        Fax
    }

    /**
     * File_Select reports a file on a single tap, Folder_Select lists only folders and reports one
     * on long press or through the copy-here button, and Multi_Select toggles checkboxes and
     * reports the whole list from the multi-select button.
     */
    public enum FilePickerOption {
        File_Select,
        Folder_Select,
        Multi_Select
    }

    public enum FilePickerViewType {ListView, GridView}

    private static final boolean HAS_ROOT_PERMISSION = true;
    /**
     * fileExtensionFilter picks one of these arrays for the chosen FileFilter and hands it to
     * ExtensionFilenameFilter; an extension may appear in several arrays, as .3gp and .wav do.
     */
    private static final String[] IMAGE_FORMATS = {".jpeg", ".giff", ".jpg", ".png"};
    private static final String[] DOC_SHARE_FORMATS = {".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf"};
    private static final String[] DOC_FORMATS = {".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt",
            ".log"};
    private static final String[] STREAMING_FORMATS = {".mpg", ".3gp", ".wav", ".h264", ".h263p"};
    private static final String[] FAX_FORMATS = {".tiff", ".tif"};
    private static final String[] AUDIO_FORMATS = {".mp3", ".wav"};
    private static final String[] VIDEO_FORMATS = {".mp4", ".3gp", ".mkv", ".3gpp"};

    /**
     * Set at the end of show() and returned by getThis(); it still points at the last shown picker
     * after that picker is dismissed.
     */
    private static FilePicker mFilePicker = null;

    private Activity mActivity = null;

    private GridView mGvFileList = null;
    private ListView mLvFileList = null;
    private LinearLayout mLlRootPathHolder = null;
    private LinearLayout mLlFileOperations = null;
    private Spinner mSpFileFilter = null;
    private Button mBtnFilter = null;
    private Button mBtnRecentFolder = null;
    private TextView mTvItemCount = null;
    private ProgressBar mProgressbar = null;
    private RelativeLayout mRlMenuHolder = null;
    private HorizontalListView mHlvRootPath = null;
    private FilePickerListAdapter mLvAdapter = null;
    private FilePickerListAdapter mMenuLvAdapter = null;
    private FilePickerGridAdapter mGvAdapter = null;
    private RootPathAdapter mRootPathAdapter = null;
    private ImageButton mIBtnMultiSelect = null;
    private FilePickerSessionManager mFilePickerSessionManager = null;

    private ArrayList<String> mRecentFolderList = null;
    private ArrayList<String> mFileFilterTypeList = null;
    private ArrayList<FileObject> mFileList = null;
    private ArrayList<FileObject> mMenuFolderList = null;
    private ArrayList<RootPathObject> mRootPathList = null;

    /**
     * Absolute path strings of checked files, filled by onCheckBoxCallback and cleared by the back
     * key. It is created with the object and show() does not reset it, so a second show() on the
     * same instance restores the item count and multi-select button.
     */
    private ArrayList<String> mSelectedFileList = new ArrayList<String>();

    /**
     * The folder being listed; the background task reads it, and every navigation path replaces it
     * before calling refreshSyncTask.
     */
    private File mDirectory = null;
    private Dialog mDialog = null;
    private RecentFolderPopupMenu mRecentFolderPopupMenu = null;
    private OnFilePickerListener mFilePickerListener = null;

    /**
     * True between show() and dismiss(); static, so it is shared by every instance.
     */
    private static boolean mIsVisible = false;
    private boolean mIsShowHiddenFiles = false;
    private boolean mIsImageRender = false;
    private boolean mIsShowFileFilter = false;
    private boolean mIsFilterOn = false;
    private boolean mIsBackPressed = false;
    private FileFilter mFileFilter = null;
    private FilePickerOption mFilePickerOption = null;
    private FilePickerViewType mFilePickerViewType = FilePickerViewType.GridView;
    private FileListSorter.FileSortType mFileSortType = FileListSorter.FileSortType.Name;
    /**
     * Static and loaded only on the first show() in the process; later pickers reuse this object
     * without reading the stored setting again, and saveSession writes changes back into it.
     */
    private static FileSettingsInfo mFileSettingsInfo = null;

    private String mDefaultPath = null;
    private int mFileImageType = 0;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");
    /**
     * A stack with its top at index 0. Entries pushed before opening a list item have the form
     * given in onPostExecute; setAdapterRootPath also seeds it with plain folder names, so its
     * size follows the folder depth used by breadcrumb taps.
     */
    private ArrayList<String> mPreviousPosList;
    private boolean mIsFileOrderAscending = true;
    private boolean mIsAppColor = false;
    /**
     * Time of the last accepted tap; -1 means none yet. Item clicks, long clicks and spinner
     * selections all compare against it for one shared 500 ms debounce.
     */
    private long mLastClickAt = -1;
    private RefreshFileManagerTask mRefreshFileManagerTask = null;
    private FilePickerSettingOptions mFilePickerSettingOptions;
    /**
     * Set first thing in dismiss() and cleared by show(); input handlers, the background loops in
     * refreshList and onPostExecute check it so a closing picker ignores taps and stops filling
     * lists.
     */
    private boolean mIsClosing = false;
    /**
     * Marks that the listener already got a result; dismiss() and the dialog cancel listener
     * report a negative result only while it is false.
     */
    private boolean mIsRespondSent = false;

    public FilePicker(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mIsClosing) return;
        // Taps within 500 ms of the last accepted tap are dropped. mLastClickAt is shared with item
        // clicks and long clicks, so this debounce spans all of them.
        if (mLastClickAt != -1) {
            if ((System.currentTimeMillis() - mLastClickAt) < 500) {
                return;
            }
        }
        mLastClickAt = System.currentTimeMillis();
        // The spinner rows follow FileFilter order, so for example position 1 ("Images") becomes
        // FtImage, and the list is reloaded with that filter.
        mFileFilter = FileFilter.values()[position];
        refreshSyncTask();
    }

    public void setDefaultPath(String path) {
        mDefaultPath = path;
    }

    /**
     * Single-file mode with the filter button hidden; a null filter also hides the spinner when
     * show() runs.
     */
    public void init(FileFilter fileFilter, OnFilePickerListener filePickerListener) {
        mFilePickerOption = FilePickerOption.File_Select;
        mIsShowFileFilter = false;
        mFileFilter = fileFilter;
        mFilePickerListener = filePickerListener;
    }

    /**
     * Sets every mode value at once; isShowFileFilter only takes effect when filter is non-null,
     * because show() clears it otherwise.
     */
    public void init(FilePickerOption fileOperation, FileFilter filter, boolean isShowFileFilter,
                     OnFilePickerListener filePickerListener) {
        mFileFilter = filter;
        mFilePickerOption = fileOperation;
        mIsShowFileFilter = isShowFileFilter;
        mFilePickerListener = filePickerListener;
    }

    public void setFtImageSelection(int type) {
        mFileImageType = type;
    }

    /**
     * Puts the picker in folder-selection mode, so show() displays the copy-here button and hides
     * the filter options and settings icon.
     */
    public void setSaveAs(String fileName) {
        mFilePickerOption = FilePickerOption.Folder_Select;
    }

    /**
     * Picks the start folder in order of precedence: mDefaultPath, then lastPath, then external
     * storage, skipping any candidate that is not an existing directory. Example: if mDefaultPath
     * points to a missing folder and lastPath is an existing Download folder, the Download
     * folder's absolute path is returned.
     */
    private String getDefaultPath(String lastPath) {
        if (!TextUtils.isEmpty(mDefaultPath)) {
            File file = new File(mDefaultPath);
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }
        if (!TextUtils.isEmpty(lastPath)) {
            File file = new File(lastPath);
            if (file.exists() && file.isDirectory()) {
                return file.getAbsolutePath();
            }
        }
        return DEFAULT_INITIAL_DIRECTORY;
    }

    /**
     * Expects init to have set the mode, filter and listener first; it rebuilds the dialog and
     * views on every call and starts the first listing before the dialog is shown.
     */
    public void show() {
        mIsClosing = false;
        mIsRespondSent = false;
        if (mRecentFolderList == null) {
            mRecentFolderList = new ArrayList<String>();
        }
        mFilePickerSessionManager = new FilePickerSessionManager(mActivity);
        // The stored string is parsed only when no settings object exists yet; if parsing fails,
        // defaults are stored right away so the next run parses a valid value.
        if (mFileSettingsInfo == null) {
            mFileSettingsInfo = new FileSettingsInfo();
            String value = mFilePickerSessionManager.getSetting();
            if (!mFileSettingsInfo.parseXmlString(value)) {
                mFileSettingsInfo.setLastPath(getDefaultPath(null));
                mFileSettingsInfo.setColor(true);
                mFileSettingsInfo.setFilePickerViewType(FilePickerViewType.ListView);
                mFileSettingsInfo.setFileSortType(FileListSorter.FileSortType.Name);
                mFileSettingsInfo.setHidden(false);
                mFileSettingsInfo.setIsSortAscending(true);
                mFileSettingsInfo.setRender(true);
                mFilePickerSessionManager.setSetting(mFileSettingsInfo);
            }
        }

        if (mFileFilterTypeList == null) mFileFilterTypeList = new ArrayList<String>();
        // An explicit default path set through setDefaultPath wins over the stored last folder.
        String directoryPath = getDefaultPath(mFileSettingsInfo.getLastPath());
        mDirectory = new File(directoryPath);
        // The recent-folder list comes from the stored settings, replacing the empty list created
        // above.
        mRecentFolderList = mFileSettingsInfo.getPreviousPath();
        mIsShowHiddenFiles = mFileSettingsInfo.isIsHidden();
        mIsImageRender = mFileSettingsInfo.isRender();
        mFilePickerViewType = mFileSettingsInfo.getFilePickerViewType();
        mIsFileOrderAscending = mFileSettingsInfo.isSortAscending();
        if (mFileSettingsInfo.getFileSortType() != null) {
            mFileSortType = mFileSettingsInfo.getFileSortType();
        }
        mIsAppColor = mFileSettingsInfo.isColorOn();
        mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.xml_file_picker_empty_view);
        mLlRootPathHolder = (LinearLayout) mDialog.findViewById(R.id.xfpevLlHeader);
        mLvFileList = (ListView) mDialog.findViewById(R.id.xfpevLvFileList);
        mGvFileList = (GridView) mDialog.findViewById(R.id.xfpevGvFileList);
        ListView lvFileMenuList = (ListView) mDialog.findViewById(R.id.xfpevRlListMenu);
        mHlvRootPath = (HorizontalListView) mDialog.findViewById(R.id.xfpevhlvRootPath);
        mBtnRecentFolder = (Button) mDialog.findViewById(R.id.xfpevRlBtnRecentFolder);
        RelativeLayout llFilePickerOptions = (RelativeLayout) mDialog.findViewById(R.id.xfpevRlFilePickerOptions);
        mBtnFilter = (Button) mDialog.findViewById(R.id.xfpevBtnFilter);
        Button btnCopyHere = (Button) mDialog.findViewById(R.id.xfpevBtnCopyHere);
        mSpFileFilter = (Spinner) mDialog.findViewById(R.id.xfpevSpFilterOption);
        TextView tvEmptyList = (TextView) mDialog.findViewById(R.id.xfpevTvEmptyList);
        TextView tvFileOptionsCancel = (TextView) mDialog.findViewById(R.id.xfpevTvFileOptionsCancel);
        TextView tvFileOptions = (TextView) mDialog.findViewById(R.id.xfpevTvFileOptions);
        mIBtnMultiSelect = (ImageButton) mDialog.findViewById(R.id.xfpevIBtnMultiSelect);
        ImageView ivSetting = (ImageView) mDialog.findViewById(R.id.xfpevIvSetting);
        ImageView ivClose = (ImageView) mDialog.findViewById(R.id.xfpevIvClose);
        mTvItemCount = (TextView) mDialog.findViewById(R.id.xfpevTvItemCount);
        mRlMenuHolder = (RelativeLayout) mDialog.findViewById(R.id.xfpevRlMenuHolder);
        mLlFileOperations = (LinearLayout) mDialog.findViewById(R.id.xfpevRlFileOptions);
        mProgressbar = (ProgressBar) mDialog.findViewById(R.id.xfpevRlPbListLoading);

        // Both file views, the side menu and the breadcrumb share this one click handler, which
        // branches on the parent view id.
        mLvFileList.setOnItemClickListener(this);
        mGvFileList.setOnItemClickListener(this);
        lvFileMenuList.setOnItemClickListener(this);
        mHlvRootPath.setOnItemClickListener(this);
        mBtnRecentFolder.setOnClickListener(this);
        mBtnFilter.setOnClickListener(this);
        btnCopyHere.setOnClickListener(this);
        tvFileOptionsCancel.setOnClickListener(this);
        tvFileOptions.setOnClickListener(this);
        mIBtnMultiSelect.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        mSpFileFilter.setOnItemSelectedListener(this);

        ivClose.setColorFilter(MainActivity.getColorAppDialogBg(true));
        ivSetting.setColorFilter(MainActivity.getColorAppDialogBg(true));

        mLvFileList.setEmptyView(tvEmptyList);
        mLvFileList.setOnItemLongClickListener(this);
        mLvFileList.setBackgroundColor(AppUtils.getResourceColor(R.color.file_picker_list_bg));

        mGvFileList.setBackgroundColor(AppUtils.getResourceColor(R.color.file_picker_list_bg));
        mGvFileList.setEmptyView(tvEmptyList);
        mGvFileList.setOnItemLongClickListener(this);
        mLlFileOperations.setVisibility(View.GONE);
        // Folder selection hides the whole filter area and the settings icon and shows only the
        // copy-here button.
        if (mFilePickerOption == FilePickerOption.Folder_Select) {
            btnCopyHere.setVisibility(View.VISIBLE);
            llFilePickerOptions.setVisibility(View.GONE);
            ivSetting.setVisibility(View.GONE);
        } else {
            mSpFileFilter.setVisibility(View.VISIBLE);
            btnCopyHere.setVisibility(View.GONE);
            // Filled once per instance; the row order must match FileFilter ordinals because
            // positions are converted with FileFilter.values().
            if (mFileFilterTypeList.isEmpty()) {
                mFileFilterTypeList.add("All");
                mFileFilterTypeList.add("Images");
                mFileFilterTypeList.add("Audio");
                mFileFilterTypeList.add("Videos");
                mFileFilterTypeList.add("Documents");
                mFileFilterTypeList.add("Document Sharing");
                mFileFilterTypeList.add("Media Stream");
                mFileFilterTypeList.add("Fax");
            }

            ArrayAdapter<String> adapterFileFilter = new ArrayAdapter<String>(mActivity,
                    android.R.layout.simple_spinner_item, mFileFilterTypeList);
            adapterFileFilter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpFileFilter.setAdapter(adapterFileFilter);
            // A non-null filter turns filtering on; with no filter the filter button is forced
            // hidden, and further down the spinner too.
            if (mFileFilter != null) {
                mIsFilterOn = true;
            } else {
                mIsShowFileFilter = false;
            }

            if (mFileFilter != null) mSpFileFilter.setSelection(mFileFilter.ordinal());
            if (mIsShowFileFilter) {
                mBtnFilter.setText("Filter OFF");
                mBtnFilter.setVisibility(View.VISIBLE);
            } else {
                mBtnFilter.setText("Filter ON");
                mBtnFilter.setVisibility(View.GONE);
            }

            // Only a picker started with All lets the user change the filter type; a picker
            // started with a specific filter locks the spinner on it.
            if (mFileFilter == FileFilter.All) {
                mSpFileFilter.setEnabled(true);
            } else {
                mSpFileFilter.setEnabled(false);
            }

            if (mFileFilter == null) mSpFileFilter.setVisibility(View.GONE);
        }

        // The recent-folder button appears only with at least two stored folders, the same
        // threshold onClick checks before opening the popup.
        if (mRecentFolderList != null) {
            if (mRecentFolderList.size() >= 2) {
                mBtnRecentFolder.setVisibility(View.VISIBLE);
            } else {
                mBtnRecentFolder.setVisibility(View.GONE);
            }
        } else {
            mBtnRecentFolder.setVisibility(View.GONE);
        }

        // The side folder menu is shown only in landscape on large or extra-large screens;
        // portrait always hides it.
        int orientation = mActivity.getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (isTablet(mActivity)) {
                    mRlMenuHolder.setVisibility(View.VISIBLE);
                } else {
                    mRlMenuHolder.setVisibility(View.GONE);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mRlMenuHolder.setVisibility(View.GONE);
                break;
        }

        mFileList = new ArrayList<FileObject>();
        mMenuFolderList = new ArrayList<FileObject>();
        mPreviousPosList = new ArrayList<String>();
        if (!mSelectedFileList.isEmpty()) {
            mTvItemCount.setVisibility(View.VISIBLE);
            mTvItemCount.setText(mSelectedFileList.size() + " item(s)");
            mIBtnMultiSelect.setVisibility(View.VISIBLE);
        } else {
            mTvItemCount.setVisibility(View.GONE);
            mIBtnMultiSelect.setVisibility(View.GONE);
        }

        // Only the adapter for the active view type is created here; after a view switch,
        // onPostExecute creates the missing one.
        if (mFilePickerViewType == FilePickerViewType.ListView) {
            mGvFileList.setVisibility(View.GONE);
            mLvAdapter = new FilePickerListAdapter(mActivity, this, false, false, mIsImageRender);
            mLvFileList.setAdapter(mLvAdapter);
        } else if (mFilePickerViewType == FilePickerViewType.GridView) {
            mLvFileList.setVisibility(View.GONE);
            mGvAdapter = new FilePickerGridAdapter(mActivity, mIsImageRender);
            mGvFileList.setAdapter(mGvAdapter);
        }

        // onPostExecute runs later on the main thread, so the menu list has its adapter by the
        // time the first listing fills it.
        mMenuLvAdapter = new FilePickerListAdapter(mActivity, this, false, true, mIsImageRender);
        refreshSyncTask();
        lvFileMenuList.setAdapter(mMenuLvAdapter);
        mIsVisible = true;
        mDialog.setOnKeyListener(this);
        // Cancelling the dialog reports a negative result, but only if no result was sent yet.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mIsRespondSent == false) {
                    mIsRespondSent = true;
                    mFilePickerListener.onFilePickerFilePath(false, null, null);
                }
            }
        });
        refreshTheme();
        mFilePicker = this;
        mDialog.show();
    }

    /**
     * Header uses the app dialog color when app color is on, otherwise the primary color resource.
     */
    private void refreshTheme() {
        if (mIsAppColor) {
            mLlRootPathHolder.setBackgroundColor(MainActivity.getColorAppDialogBg(false));
        } else {
            mLlRootPathHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorPrimary));
        }
    }

    /**
     * In landscape the listing and menu are reloaded and the menu is shown on tablets when it has
     * entries; portrait just hides the menu.
     */
    public void onConfigurationChanged(Configuration configuration) {
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                refreshMenu();
                refreshSyncTask();
                if (mMenuFolderList.isEmpty() || !isTablet(mActivity)) return;
                mRlMenuHolder.setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mRlMenuHolder.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * At most one listing task is tracked: the previous one is cancelled with interruption, and
     * its onPostExecute then returns early on isCancelled(), so stale results never overwrite
     * newer ones.
     */
    private void refreshSyncTask() {
        refreshMenu();
        if (mRefreshFileManagerTask != null) {
            mRefreshFileManagerTask.cancel(true);
            mRefreshFileManagerTask = null;
        }
        mRefreshFileManagerTask = new RefreshFileManagerTask();
        mRefreshFileManagerTask.execute();
    }

    /**
     * Prepares the UI for a reload: clears menu data, sets menu visibility for the current
     * orientation, hides the active file view and shows the progress bar until onPostExecute hides
     * it again.
     */
    private void refreshMenu() {
        mMenuFolderList.clear();
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRlMenuHolder.setVisibility(View.GONE);
        } else if (isTablet(mActivity)) {
            mRlMenuHolder.setVisibility(View.VISIBLE);
        }

        if (mFilePickerViewType == FilePickerViewType.ListView) {
            mLvFileList.setVisibility(View.GONE);
        } else {
            mGvFileList.setVisibility(View.GONE);
        }
        mProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the file and menu lists into its own fields on a background thread so the shared
     * lists bound to the adapters change only in onPostExecute on the main thread. _isRootDir is
     * set when the current folder has no parent.
     */
    private class RefreshFileManagerTask extends AsyncTask<Void, Void, Void> {
        private boolean _isRootDir;
        private final ArrayList<FileObject> _fileList = new ArrayList<FileObject>();
        private final ArrayList<FileObject> _menuFolderList = new ArrayList<FileObject>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                _fileList.clear();
                _menuFolderList.clear();
                if (mDirectory == null) return null;
                // Folder selection lists only subfolders, and the same subfolders also fill the
                // side menu.
                if (mFilePickerOption == FilePickerOption.Folder_Select) {
                    final File[] fileList = mDirectory.listFiles();
                    refreshList(fileList, _fileList, mIsFileOrderAscending, true);
                    refreshList(fileList, _menuFolderList, mIsFileOrderAscending, true);
                } else {
                    final File[] fileList;
                    // The extension filter applies only while filtering is on and the type is not
                    // All; otherwise every entry is listed.
                    if (mIsFilterOn && mFileFilter != FileFilter.All) {
                        ExtensionFilenameFilter extensionFilenameFilter =
                                new ExtensionFilenameFilter(fileExtensionFilter());
                        fileList = mDirectory.listFiles(extensionFilenameFilter);
                    } else {
                        fileList = mDirectory.listFiles();
                    }
                    refreshList(fileList, _fileList, mIsFileOrderAscending, false);
                    // The side menu shows the sibling folders, that is the parent's subfolders; at
                    // the file-system root there is no parent, so the menu stays empty and
                    // onPostExecute hides it.
                    if (mDirectory.getParent() == null) {
                        _isRootDir = true;
                    } else {
                        refreshList(new File(mDirectory.getParent()).listFiles(), _menuFolderList,
                                mIsFileOrderAscending, true);
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            // Results of a cancelled task or a closing picker are dropped; otherwise the task's
            // lists are copied into the shared lists here on the main thread.
            if (isCancelled() || mIsClosing) return;
            mFileList.clear();
            mFileList.addAll(_fileList);
            mMenuFolderList.clear();
            mMenuFolderList.addAll(_menuFolderList);
            if (mDirectory == null) return;

            // The breadcrumb is rebuilt from the current path after every refresh.
            setAdapterRootPath(mDirectory.toString(), _isRootDir);
            mRootPathAdapter.notifyDataSetChanged();
            // The adapter may be null after a view-type switch in onFilePickerSetting, so it is
            // created on demand; setData and setImageRender push the new list and the current
            // render setting.
            if (mFilePickerViewType == FilePickerViewType.ListView) {
                if (mLvAdapter == null) {
                    mLvAdapter = new FilePickerListAdapter(mActivity, FilePicker.this, false, false,
                            mIsImageRender);
                }
                mLvAdapter.setData(mFileList);
                mLvFileList.setAdapter(mLvAdapter);
                mLvAdapter.setImageRender(mIsImageRender);
                mLvAdapter.notifyDataSetChanged();
                mLvFileList.setVisibility(View.VISIBLE);
                // Scroll restoring happens only after back navigation: the top stack entry is
                // popped and applied only if its folder name equals the current folder. Example:
                // an entry with name Download, position 12 and offset -30 reopens Download with
                // item 12 at 30 pixels above the list top. The post delays this until the list has
                // laid out the new data.
                if (mIsBackPressed) {
                    if (!_isRootDir && mPreviousPosList.size() != 0) {
                        // entry format: "<folder name>|<first visible position>|<top offset>"
                        final String[] value_split = mPreviousPosList.remove(0).split("\\|");
                        if (value_split.length > 2 && value_split[0].equals(mDirectory.getName())) {
                            mLvFileList.post(new Runnable() {
                                @Override
                                public void run() {
                                    int position = Integer.parseInt(value_split[1]);
                                    int value = Integer.parseInt(value_split[2]);
                                    mLvFileList.setSelectionFromTop(position, value);
                                }
                            });
                        }
                        // The flag is cleared only when an entry was popped; at the root or with
                        // an empty stack it stays set for the next refresh.
                        mIsBackPressed = false;
                    }
                }
            } else if (mFilePickerViewType == FilePickerViewType.GridView) {
                if (mGvAdapter == null) mGvAdapter =
                        new FilePickerGridAdapter(mActivity, mIsImageRender);
                mGvAdapter.setData(mFileList);
                mGvFileList.setAdapter(mGvAdapter);
                mGvAdapter.setImageRender(mIsImageRender);
                mGvAdapter.notifyDataSetChanged();
                mGvFileList.setVisibility(View.VISIBLE);
            }

            // An empty menu list hides the side menu panel instead of showing old entries.
            if (!mMenuFolderList.isEmpty()) {
                mMenuLvAdapter.setData(mMenuFolderList);
                mMenuLvAdapter.notifyDataSetChanged();
            } else {
                mRlMenuHolder.setVisibility(View.GONE);
            }
            mProgressbar.setVisibility(View.GONE);
        }

        /**
         * Keeps visible entries (hidden ones only when mIsShowHiddenFiles is on) and, when
         * isFolderOnly, only directories; sorts them with FileListSorter for mFileSortType and
         * reverses for descending order; then appends one FileObject per entry to the given list.
         * A null or empty array leaves the list empty, and the loops return early once the picker
         * is closing.
         */
        private void refreshList(final File[] fileList, final ArrayList<FileObject> menuFolderList,
                                 boolean orderAscending, boolean isFolderOnly) {
            final ArrayList<File> fileListSorted;
            fileListSorted = new ArrayList<File>();
            if (fileList != null && fileList.length > 0) {
                for (final File f : fileList) {
                    if (mIsClosing) return;
                    if ((!f.isHidden() || mIsShowHiddenFiles)
                            && (!isFolderOnly || f.isDirectory())) {
                        fileListSorted.add(f);
                    }
                }

                if (mIsClosing) return;
                Collections.sort(fileListSorted, new FileListSorter(mFileSortType));
                if (!orderAscending) Collections.reverse(fileListSorted);

                // Stays false while nothing is selected; with a selection it is recomputed for
                // each file from whether its absolute path is in mSelectedFileList.
                boolean selected = false;
                for (final File file : fileListSorted) {
                    if (mIsClosing) return;
                    if (!mSelectedFileList.isEmpty()) {
                        if (mSelectedFileList.contains(file.getAbsolutePath())) {
                            selected = true;
                            mSelectedFileList.remove(file.getName());
                        } else {
                            selected = false;
                        }
                    }
                    // Images, videos and application files (only .apk after setFileMimeType) are
                    // marked for thumbnail rendering.
                    FilePickerUtil.FileMimeType type = setFileMimeType(file);
                    boolean setFileRender = false;
                    if (type == FilePickerUtil.FileMimeType.image || type == FilePickerUtil.FileMimeType.video
                            || type == FilePickerUtil.FileMimeType.application) {
                        setFileRender = true;
                    }
                    menuFolderList.add(new FileObject(file, setFileInfo(file), setFileMod(file), type,
                            setFileIcon(type), setFileRender, selected));
                }
            }
        }

        /**
         * Directories get null, which setFileIcon maps to the folder icon. For files the part of
         * the MIME type before "/" picks the type: "image/png" gives image, while
         * "application/pdf" gives application and then file because only .apk keeps application.
         * An empty MIME type gives file.
         */
        private FilePickerUtil.FileMimeType setFileMimeType(File file) {
            if (file.isFile()) {
                String mimeType = FilePickerUtil.getMimeType(file.getAbsolutePath());
                if (mimeType.isEmpty()) return FilePickerUtil.FileMimeType.file;
                String fileExt = mimeType.substring(0, mimeType.indexOf("/"));
                FilePickerUtil.FileMimeType type = FilePickerUtil.getFileMimeType(fileExt);
                if (type == FilePickerUtil.FileMimeType.application &&
                        !file.getAbsolutePath().endsWith(".apk")) {
                    type = FilePickerUtil.FileMimeType.file;
                }
                return type;
            }
            return null;
        }

        /**
         * Audio, image and video have their own icons; every other file type shares the generic
         * file icon.
         */
        private int setFileIcon(FilePickerUtil.FileMimeType type) {
            if (type != null) {
                switch (type) {
                    case audio:
                        return R.drawable.filepicker_audio_icon;
                    case image:
                        return R.drawable.filepicker_image_icon;
                    case video:
                        return R.drawable.filepicker_video_icon;
                    default:
                        return R.drawable.filepicker_file_icon;
                }
            } else {
                return R.drawable.filepicker_folder_icon;
            }
        }

        /**
         * Maps the current filter to its extension list; All falls to the default branch and
         * yields null, but the caller only uses this when the filter is not All.
         */
        private String[] fileExtensionFilter() {
            String[] typeWiseSelection;
            switch (mFileFilter) {
                case FtImage:
                    typeWiseSelection = IMAGE_FORMATS;
                    break;
                case Streaming:
                    typeWiseSelection = STREAMING_FORMATS;
                    break;
                case Fax:
                    typeWiseSelection = FAX_FORMATS;
                    break;
                case DocShare:
                    typeWiseSelection = DOC_SHARE_FORMATS;
                    break;
                case FtAudio:
                    typeWiseSelection = AUDIO_FORMATS;
                    break;
                case FtVideo:
                    typeWiseSelection = VIDEO_FORMATS;
                    break;
                case Docs:
                    typeWiseSelection = DOC_FORMATS;
                    break;
                default:
                    typeWiseSelection = null;
                    break;
            }
            return typeWiseSelection;
        }
    }

    /**
     * Rebuilds the breadcrumb from the path. Example: "/storage/emulated/0" loses its leading
     * slash and splits into storage, emulated and 0, one item each; at the root a single "/" item
     * is shown. A new RootPathAdapter is set on every call.
     */
    private void setAdapterRootPath(String rootPath, boolean isRootDir) {
        if (mRootPathList == null) {
            mRootPathList = new ArrayList<RootPathObject>();
        }
        if (!mRootPathList.isEmpty()) {
            mRootPathList.clear();
        }

        String rootPathSplit = null;
        if (isRootDir) {
            mRootPathList.add(new RootPathObject(R.drawable.filepicker_rootpath_arrow, "/"));
        } else {
            rootPathSplit = rootPath.substring(1, rootPath.length());
            for (String s : rootPathSplit.split("/")) {
                mRootPathList.add(new RootPathObject(R.drawable.filepicker_rootpath_arrow, s));
            }
        }

        mRootPathAdapter = new RootPathAdapter(mActivity);
        mHlvRootPath.setAdapter(mRootPathAdapter);
        mRootPathAdapter.setData(mRootPathList);
        mRootPathAdapter.notifyDataSetChanged();

        // With an empty position stack it is seeded with the path segments, deepest first, minus
        // the current folder. Example: storage, emulated, 0 yields [0, emulated, storage] and then
        // [emulated, storage]. These plain names have no separators, so a later back press pops
        // one without restoring scroll, keeping the stack size equal to the depth above the
        // current folder.
        if (mPreviousPosList.isEmpty() && rootPathSplit != null) {
            for (String s : rootPathSplit.split("/")) {
                mPreviousPosList.add(0, s);
            }
            mPreviousPosList.remove(0);
        }
    }

    /**
     * Files show a human-readable size; folders show their child count, for example "0 items" when
     * empty, and "No items" when listFiles returns null.
     */
    private String setFileInfo(File file) {
        String fileInfo;
        if (file.isFile()) {
            return readableFileSize(file.length());
        } else {
            fileInfo = "No items";
            if (file.listFiles() != null) {
                fileInfo = file.listFiles().length + " items";
            }
        }
        return fileInfo;
    }

    /**
     * digitGroups is the whole number of 1024 steps in size. Example: 1536 gives
     * log10(1536)/log10(1024) ≈ 1.06, so 1 group, 1536/1024 = 1.5 and "1.5 KB"; 500 gives 0 groups
     * and "500 Bytes"; zero or negative sizes return "0 KB".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0 KB";
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Formats the last-modified time with the weekday, day, month, year and time pattern in
     * mDateFormat.
     */
    private String setFileMod(File f) {
        return mDateFormat.format(Long.valueOf(f.lastModified()));
    }

    /**
     * Back moves up one folder, clearing the selection and its count; at the file-system root it
     * closes the picker. Returning true consumes the key so the dialog does not cancel itself, and
     * mIsBackPressed lets onPostExecute restore the previous scroll position.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            mDirectory.toString().equals(FileUtils.getExternalStorageDir().getAbsolutePath());
            mSelectedFileList.clear();
            mIBtnMultiSelect.setVisibility(View.GONE);
            mTvItemCount.setVisibility(View.GONE);
            if (mDirectory.getParentFile() != null) {
                mIsBackPressed = true;
                mDirectory = mDirectory.getParentFile();
                refreshSyncTask();
            } else {
                dismiss();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (mIsClosing) return;
            if (mLastClickAt != -1) {
                if ((System.currentTimeMillis() - mLastClickAt) < 500) {
                    return;
                }
            }
            mLastClickAt = System.currentTimeMillis();
            switch (parent.getId()) {
                case R.id.xfpevhlvRootPath:
                    // A breadcrumb tap trims the position stack to the target depth. Example: with
                    // 4 entries and position 1 tapped, index = 4 - 1 - 1 = 2, so the top two
                    // entries are removed and two remain.
                    if (mPreviousPosList.size() > position) {
                        int index = mPreviousPosList.size() - position - 1;
                        mPreviousPosList.subList(0, index).clear();
                        mIsBackPressed = true;
                    }
                    // The target is the current path cut right after the first occurrence of the
                    // tapped segment. Example: "/storage/emulated/0/Download" with "emulated"
                    // tapped gives indexOf 9 plus length 8, so substring(0, 17) is
                    // "/storage/emulated".
                    String unit = mRootPathList.get(position).getPath();
                    String directory = mDirectory.toString();
                    directory = directory.substring(0, (directory.indexOf(unit) + unit.length()));
                    // While a listing is still running, a tap on the folder already being loaded
                    // is ignored; a different target cancels the running task before the new one
                    // starts.
                    if (mRefreshFileManagerTask != null && mRefreshFileManagerTask.getStatus() !=
                            AsyncTask.Status.FINISHED
                            ) {
                        if (mDirectory.toString().equals(directory)) return;
                        mRefreshFileManagerTask.cancel(true);
                        mRefreshFileManagerTask = null;
                    }
                    mDirectory = new File(directory);
                    refreshSyncTask();
                    break;
                case R.id.xfpevLvFileList:
                    // The list view pushes the folder name, first visible position and top offset
                    // of its first child before opening an item, so a later back press can restore
                    // the scroll; grid taps push nothing.
                    mPreviousPosList.add(0, mDirectory.getName() + "|" + mLvFileList.getFirstVisiblePosition
                            () +
                            "|" + mLvFileList.getChildAt(0).getTop());
                    fileItemClick(view, position);
                    break;
                case R.id.xfpevGvFileList:
                    fileItemClick(view, position);
                    break;
                case R.id.xfpevRlListMenu:
                    // Tapping a side-menu folder navigates to it under the same running-task rule
                    // as breadcrumb taps.
                    if (mMenuFolderList.isEmpty()) return;
                    File filePath = mMenuFolderList.get(position).getFilePath();
                    if (mRefreshFileManagerTask != null && mRefreshFileManagerTask
                            .getStatus() != AsyncTask
                            .Status.FINISHED
                            ) {
                        if (mDirectory.toString().equals(filePath.toString())) return;
                        mRefreshFileManagerTask.cancel(true);
                        mRefreshFileManagerTask = null;
                    }
                    mDirectory = filePath;
                    refreshSyncTask();
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * In single-file mode a file tap records the folder in the recent list (at most five, dropping
     * the oldest), saves it as the last path, reports the file and nulls the listener so dismiss()
     * reports nothing more. Folders are opened, unless a selection exists, in which case the tap
     * goes to setCheckBoxChecked. In multi-select mode other files toggle their checkbox.
     */
    private void fileItemClick(View view, final int position) {
        final File filePath = mFileList.get(position).getFilePath();
        if (filePath.isFile() && mFilePickerOption == FilePickerOption.File_Select) {
            if (!mRecentFolderList.contains(mDirectory.getAbsolutePath())) {
                if (mRecentFolderList.size() == 5) mRecentFolderList.remove(0);
                mRecentFolderList.add(mDirectory.getAbsolutePath());
            }
            saveSession(true);
            mFilePickerListener.onFilePickerFilePath(true, filePath.getAbsolutePath(), null);
            mFilePickerListener = null;
            dismiss();
        } else if (filePath.isDirectory()) {
            if (!mSelectedFileList.isEmpty()) {
                setCheckBoxChecked(position, view);
            } else {
                mDirectory = filePath;
                refreshSyncTask();
            }
        } else if (mFilePickerOption == FilePickerOption.Multi_Select) {
            setCheckBoxChecked(position, view);
        }
    }

    /**
     * Always returns true so the long press is consumed. In folder mode a long press on a folder
     * reports it, saves it as the last path and closes; in multi-select mode it toggles the item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsClosing) return true;
        if (mLastClickAt != -1) {
            if ((System.currentTimeMillis() - mLastClickAt) < 500) {
                return true;
            }
        }
        mLastClickAt = System.currentTimeMillis();
        if (mFileList.isEmpty()) return true;
        File filePath = mFileList.get(position).getFilePath();
        if (filePath.isDirectory() && mFilePickerOption == FilePickerOption.Folder_Select) {
            if (!mIsRespondSent) {
                mIsRespondSent = true;
                mFilePickerListener.onFilePickerFilePath(true, filePath.getAbsolutePath(), null);
            }
            saveSession(true);
            dismiss();
        } else if (mFilePickerOption == FilePickerOption.Multi_Select) {
            setCheckBoxChecked(position, view);
        }
        return true;
    }

    /**
     * A directory can be unchecked but never checked; any other item flips its selected flag, and
     * the row's CheckBox is set to match. The count label and multi-select button reflect
     * mSelectedFileList, which this method does not change itself; onCheckBoxCallback keeps that
     * list in sync.
     */
    private void setCheckBoxChecked(int position, View view) {
        if (!mFileList.get(position).getFileSelected()) {
            if (!mFileList.get(position).getFilePath().isDirectory()) {
                mFileList.get(position).setFileSelected(true);
            }
        } else {
            mFileList.get(position).setFileSelected(false);
        }
        ((CheckBox) view.findViewById(R.id.xfpitRlCbSelect)).setChecked(mFileList.get(position)
                .getFileSelected());
        if (mSelectedFileList.isEmpty()) {
            mTvItemCount.setVisibility(View.GONE);
            mIBtnMultiSelect.setVisibility(View.GONE);
        } else {
            mTvItemCount.setVisibility(View.VISIBLE);
            mTvItemCount.setText(mSelectedFileList.size() + " item(s)");
            mIBtnMultiSelect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Button handler; ignored while closing, and cases branch on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        if (mIsClosing) return;
        switch (v.getId()) {
            case R.id.xfpevTvFileOptionsCancel:
                mLlFileOperations.setVisibility(View.GONE);
                break;
            case R.id.xfpevTvFileOptions:
                mLlFileOperations.setVisibility(View.GONE);
                break;
            case R.id.xfpevIvClose:
                dismiss();
                break;
            // The settings dialog is reused and is offered the view type the user would switch to,
            // the opposite of the current one.
            case R.id.xfpevIvSetting:
                if (mFilePickerSettingOptions == null) {
                    mFilePickerSettingOptions = new FilePickerSettingOptions();
                }
                mFilePickerSettingOptions.setAppTheme(mIsAppColor);
                if (mFilePickerViewType == FilePickerViewType.ListView) {
                    mFilePickerSettingOptions.show(mActivity, this, mIsShowHiddenFiles, mIsImageRender,
                            mIsFileOrderAscending, FilePickerViewType.GridView, mFileSortType.ordinal());
                } else {
                    mFilePickerSettingOptions.show(mActivity, this, mIsShowHiddenFiles, mIsImageRender,
                            mIsFileOrderAscending, FilePickerViewType.ListView, mFileSortType.ordinal());
                }
                break;
            // The button text names the action of the next press. Turning filtering off first
            // stores the spinner's current position as mFileFilter, so turning it back on
            // reapplies that filter.
            case R.id.xfpevBtnFilter:
                if (mIsFilterOn) {
                    mIsFilterOn = false;
                    // the spinner holds display strings in FileFilter order
                    int selectedPosition = mSpFileFilter.getSelectedItemPosition();
                    if (selectedPosition >= 0) mFileFilter = FileFilter.values()[selectedPosition];
                    refreshSyncTask();
                    mBtnFilter.setText("Filter ON");
                } else {
                    mIsFilterOn = true;
                    refreshSyncTask();
                    mBtnFilter.setText("Filter OFF");
                }
                break;
            // Confirms a multi-selection by reporting the list of checked paths and closing; with
            // an empty selection it only hides the button.
            case R.id.xfpevIBtnMultiSelect:
                mIBtnMultiSelect.setVisibility(View.GONE);
                if (!mSelectedFileList.isEmpty()) {
                    if (!mIsRespondSent) {
                        mIsRespondSent = true;
                        mFilePickerListener.onFilePickerFilePath(true, null, mSelectedFileList);
                    }
                    dismiss();
                }
                break;
            // Reports the folder currently shown as the chosen destination and closes.
            case R.id.xfpevBtnCopyHere:
                mIsRespondSent = true;
                mFilePickerListener.onFilePickerFilePath(true, mDirectory.getAbsolutePath(), null);
                mFilePickerListener = null;
                dismiss();
                break;
            // Needs at least two recent folders; the popup object is created once and reused.
            case R.id.xfpevRlBtnRecentFolder:
                if (mRecentFolderList.size() < 2) return;
                if (mRecentFolderPopupMenu == null) {
                    mRecentFolderPopupMenu = new RecentFolderPopupMenu();
                }
                mRecentFolderPopupMenu.show(mActivity, mBtnRecentFolder, this, mRecentFolderList);
                break;
        }
    }

    /**
     * Keeps mSelectedFileList in step with the item's selected flag: adds its path once when
     * checked, removes it when unchecked, then updates the count label and button.
     */
    @Override
    public void onCheckBoxCallback(int position) {
        if (mFileList.get(position).getFileSelected()) {
            if (!mSelectedFileList.contains(mFileList.get(position).getFilePath().toString())) {
                mSelectedFileList.add(mFileList.get(position).getFilePath().toString());
            }
        } else if (!mFileList.get(position).getFileSelected()) {
            mSelectedFileList.remove(mFileList.get(position).getFilePath().toString());
        }
        if (mSelectedFileList.isEmpty()) {
            mTvItemCount.setVisibility(View.GONE);
            mIBtnMultiSelect.setVisibility(View.GONE);
        } else {
            mTvItemCount.setVisibility(View.VISIBLE);
            mTvItemCount.setText(mSelectedFileList.size() + " item(s)");
            mIBtnMultiSelect.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Opens a folder chosen in the recent-folder popup; a folder that no longer exists lists as
     * empty because refreshList ignores a null array.
     */
    @Override
    public void onRecentFolderPopupMenu(String value) {
        mDirectory = new File(value);
        refreshSyncTask();
    }

    /**
     * A non-null sortType carries only sort changes; null means the display options (hidden files,
     * rendering, view type, color) changed. Either way settings are saved without touching the
     * last path and the list reloads.
     */
    @Override
    public void onFilePickerSetting(FileListSorter.FileSortType sortType, boolean isFileOrderAscending,
                                    boolean showHiddenFilesOn, boolean imageRenderOn,
                                    boolean isViewTypeChanged, boolean isAppColor) {
        if (sortType != null) {
            mIsFileOrderAscending = isFileOrderAscending;
            mFileSortType = sortType;
        } else {
            mIsShowHiddenFiles = showHiddenFilesOn;
            mIsImageRender = imageRenderOn;
            // Only visibility and the type field change here; onPostExecute creates and binds the
            // adapter for the new type if it does not exist yet.
            if (isViewTypeChanged) {
                if (mFilePickerViewType == FilePickerViewType.ListView) {
                    mLvFileList.setVisibility(View.GONE);
                    mFilePickerViewType = FilePickerViewType.GridView;
                    mGvFileList.setVisibility(View.VISIBLE);
                } else {
                    mGvFileList.setVisibility(View.GONE);
                    mFilePickerViewType = FilePickerViewType.ListView;
                    mLvFileList.setVisibility(View.VISIBLE);
                }
            }
            mIsAppColor = isAppColor;
            refreshTheme();
        }
        saveSession(false);
        refreshSyncTask();
    }

    @Override
    public void onClearCache() {
        if (mLvAdapter != null) mLvAdapter.clearCacheImage();
        if (mGvAdapter != null) mGvAdapter.clearCacheImage();
    }

    /**
     * Breadcrumb adapter: one item per path segment, with an arrow after every segment except the
     * last.
     */
    public class RootPathAdapter extends BaseAdapter {
        protected List<RootPathObject> mListRootPath;
        private LayoutInflater mInflater;

        public RootPathAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            if (mListRootPath == null) {
                mListRootPath = new ArrayList<RootPathObject>();
            }
        }

        public void setData(List<RootPathObject> list) {
            if (!mListRootPath.isEmpty()) {
                mListRootPath.clear();
            }
            mListRootPath.addAll(list);
        }

        @Override
        public int getCount() {
            return mListRootPath.size();
        }

        @Override
        public RootPathObject getItem(int position) {
            return mListRootPath.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item uses the same arrow drawable, so all rows report the same id.
            return mListRootPath.get(position).getDrawableId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.xml_file_picker_rootpath_item, parent, false);
                holder.txtPath = (TextView) convertView.findViewById(R.id.xfpriTvRootPath);
                holder.imgRootPathArrow = (ImageView) convertView.findViewById(R.id.xfpritIvArrow);
                holder.imgRootPathArrow.setColorFilter(MainActivity.getColorAppDialogBg(true));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RootPathObject rootPathObject = mListRootPath.get(position);
            holder.txtPath.setText(rootPathObject.getPath());

            // Items are compared by reference, so this matches only the last segment object.
            if (mListRootPath.get(position) == mListRootPath.get(mListRootPath.size() - 1)) {
                holder.imgRootPathArrow.setVisibility(View.GONE);
            }
            holder.imgRootPathArrow.setImageResource(rootPathObject.getDrawableId());
            return convertView;
        }

        private class ViewHolder {
            TextView txtPath;
            ImageView imgRootPathArrow;
        }
    }

    /**
     * One breadcrumb entry: the segment text shown and the arrow drawable shown after it.
     */
    public class RootPathObject {
        private int mDrawableId;
        private String mRootPath;

        public RootPathObject(int drawableId, String rootPath) {
            mDrawableId = drawableId;
            mRootPath = rootPath;
        }

        public void setPath(String rootPath) {
            mRootPath = rootPath;
        }

        public String getPath() {
            return mRootPath;
        }

        public int getDrawableId() {
            return mDrawableId;
        }

        public void setDrawableId(int drawableId) {
            mDrawableId = drawableId;
        }
    }

    /**
     * False once dismiss() has run, because dismiss() clears mDialog.
     */
    public boolean isShowing() {
        if (mDialog != null) {
            return mDialog.isShowing();
        } else {
            return false;
        }
    }

    /**
     * mIsClosing is set first so a running listing and any pending onPostExecute give up; then the
     * task, both adapters, the settings dialog and the dialog itself are released. A negative
     * result is sent only when no result was reported and the listener is still set. A second call
     * finds everything already null and the flag set, so it only repeats the flag writes.
     */
    public void dismiss() {
        mIsClosing = true;
        if (mRefreshFileManagerTask != null) {
            mRefreshFileManagerTask.cancel(true);
            mRefreshFileManagerTask = null;
        }
        if (mLvAdapter != null) {
            mLvAdapter.stop();
            mLvAdapter = null;
        }
        if (mGvAdapter != null) {
            mGvAdapter.stop();
            mGvAdapter = null;
        }
        if (mFilePickerSettingOptions != null) {
            mFilePickerSettingOptions.dismissDialog();
            mFilePickerSettingOptions = null;
        }
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mIsVisible = false;
        if (mIsRespondSent == false && mFilePickerListener != null) {
            mIsRespondSent = true;
            mFilePickerListener.onFilePickerFilePath(false, null, null);
        }
    }

    /**
     * The last path is updated only when a folder was chosen; every other setting is always copied
     * from the current fields and stored through the session manager.
     */
    private void saveSession(boolean isDirectoryChanged) {
        if (isDirectoryChanged) mFileSettingsInfo.setLastPath(mDirectory.getAbsolutePath());
        mFileSettingsInfo.setHidden(mIsShowHiddenFiles);
        mFileSettingsInfo.setRender(mIsImageRender);
        mFileSettingsInfo.setFilePickerViewType(mFilePickerViewType);
        mFileSettingsInfo.setFileSortType(mFileSortType);
        mFileSettingsInfo.setPreviousPath(mRecentFolderList);
        mFileSettingsInfo.setColor(mIsAppColor);
        mFileSettingsInfo.setIsSortAscending(mIsFileOrderAscending);
        mFilePickerSessionManager.setSetting(mFileSettingsInfo);
    }

    /**
     * Counts a screen whose size bits in screenLayout are large or extra-large as a tablet.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Returns the last picker whose show() ran, or null before any show().
     */
    public static FilePicker getThis() {
        return mFilePicker;
    }

    public boolean isAppThemeEnabled() {
        return mIsAppColor;
    }

    /**
     * A negative call with both path arguments null means the user left without choosing; single
     * file and folder results use filePath, multi-select uses filePathList.
     */
    public interface OnFilePickerListener {
        /*
         * FilePath can be null if user clicks on other than file, here we have multiple results
         */
        void onFilePickerFilePath(boolean isFileSelected, String filePath, ArrayList<String>
                filePathList);
    }
}
