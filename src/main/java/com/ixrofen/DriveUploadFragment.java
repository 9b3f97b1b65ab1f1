/*
 * Backs up and restores one local data file through GoogleDrive. onCreateView binds the buttons,
 * initialises GoogleDrive with initiateResponseListener and starts authentication, so the
 * singleton exists before any button can be tapped. Backup deletes the remote file that has the
 * local file's name and uploads the local file as text/plain. Restore requests that file by name,
 * and onDriveContents deserialises its single object, hands it to SharedPref under the .gdrive.dat
 * name and reloads the call logs. The schedule label opens a single-choice dialog that only
 * changes the label text.
 */
package com.ixrofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class DriveUploadFragment extends SuperFragment implements View.OnClickListener{

    private final String TAG = DriveUploadFragment.class.getSimpleName();

    private static final boolean ENABLE_FILE_PICKER = false;
    private static final boolean ENABLE_DB_IMPORT = false;

    /**
     * Last instance whose view was created; used by the static isActive and getThis.
     */
    private static DriveUploadFragment mThis = null;

    /**
     * Request code matched in onActivityResult for the file chooser result.
     */
    private static final int ACTIVITY_CHOOSE_FILE  = 3;
    private static final String DB_NAME = "notes_db";

    private TextView mTvSelectedFileName;
    private Uri mUri = null;
    private AlertDialog mDialog = null;
    /**
     * Schedule choices; the index picked in the dialog selects the text shown in
     * mTvSelectedFileName.
     */
    private String[] mItems = {"Never", "Daily", "Weekly", "Monthly"};

    /**
     * Local file that backup uploads; its name is also the remote name used to delete and read the
     * Drive copy.
     */
    private File mFile = new File(AppUtils.getPath(".gdrive.dat"));

    public DriveUploadFragment() {
        mFragmentType = AppCommon.FragmentType.ChatBackup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driveupload_fragment,
                container, false);
        setThis(this);
        setHasOptionsMenu(false);
        findViewById(rootView);

        // Each view creation re-initialises GoogleDrive with this fragment's listener before
        // authenticating, so callbacks go to the current instance.
        GoogleDrive.init(getActivity(), initiateResponseListener);
        GoogleDrive.getInstance().startAuthentication();

        return rootView;
    }

    private void findViewById(View rootView){
        Button btnBackUp = (Button) rootView.findViewById(R.id.mBtnBackUp);
        Button btnRestore = (Button) rootView.findViewById(R.id.mBtnRestore);
        mTvSelectedFileName = (TextView) rootView.findViewById(R.id.mTvSelectedFileName);
        btnBackUp.setOnClickListener(this);
        btnRestore.setOnClickListener(this);
        mTvSelectedFileName.setOnClickListener(this);
    }

    /**
     * Failure toasts are tagged with this fragment type's ordinal, while upload and download
     * messages use -1.
     */
    protected void showMessage(String message) {
        ToastMgr.add(message, mFragmentType.ordinal());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mBtnBackUp:
                GoogleDrive.getInstance().deleteFileFromDrive(mFile.getName());
                GoogleDrive.getInstance().uploadFileToDrive(mFile.getAbsolutePath(), "text/plain");
                break;
            case R.id.mBtnRestore:
                // 203 is the request code sent with the read; the file's contents arrive in
                // onDriveContents.
                GoogleDrive.getInstance().readFileFromDrive(initiateResponseListener, 203, mFile.getName());
                break;
            case R.id.mTvSelectedFileName:
                openBacupSelectionDialog();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled chooser leaves the label unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ACTIVITY_CHOOSE_FILE:
                try {
                    // Shows the chosen file's name, taken from the last segment of the URI path,
                    // then runs the same delete-and-upload of mFile as the backup button. Any
                    // exception here is caught and ignored.
                    mUri = data.getData();
                    if (mUri == null) {
                        return;
                    }
                    File file = new File(mUri.getPath());
                    String fileName = file.getName();
                    mTvSelectedFileName.setText(fileName);
                    GoogleDrive.getInstance().deleteFileFromDrive(mFile.getName());
                    GoogleDrive.getInstance().uploadFileToDrive(mFile.getAbsolutePath(), "text/plain");
                } catch (Exception e) {}
                break;
        }
    }

    /**
     * Callbacks for GoogleDrive: upload and download messages and failures become toasts, and
     * downloaded contents are restored.
     */
    GoogleDrive.InitiateResponseListener initiateResponseListener = new GoogleDrive.InitiateResponseListener() {
        @Override
        protected void onUploadListener(DriveFile driveFile, String message) {
            ToastMgr.add(message, -1);
        }

        @Override
        protected void onDownloadListener(String message) {
            ToastMgr.add(message, -1);
        }

        @Override
        protected void onFailure(Exception exception) {
            showMessage(exception.toString());
        }

        // Expects the Drive file to hold one Java-serialised object, which is passed to SharedPref
        // under .gdrive.dat before the call logs are reloaded. Any failure while reading or
        // writing is caught and dropped, so no message appears.
        @Override
        protected void onDriveContents(DriveContents driveContents) {
            try {
                InputStream input = driveContents.getInputStream();
                ObjectInputStream inputStream = new ObjectInputStream(input);
                Object object = inputStream.readObject();
                SharedPref.writeObject(".gdrive.dat", object);
                AppDataManager.getInstance().loadCallLogs();
            } catch (Exception exception) {}}
    };

    @Override
    public void onPause() {
        super.onPause();
        // Closes the schedule dialog when the screen pauses and clears its reference.
        dismissBackupDialog();
    }

    public static void setThis(DriveUploadFragment object) {
        mThis = object;
    }

    public static DriveUploadFragment getThis() {
        return mThis;
    }

    public static boolean isActive() {
        if (mThis == null) {
            return false;
        } else {
            return mThis.isActiveView();
        }
    }

    /**
     * Single-choice dialog with Never preselected; a tap closes it and shows the chosen item
     * (index 0 to 3) in the label, and Cancel only closes it.
     */
    private void openBacupSelectionDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setSingleChoiceItems(mItems, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    mTvSelectedFileName.setText(mItems[which]);
                } else if (which == 1) {
                    mTvSelectedFileName.setText(mItems[which]);
                } else if (which == 2) {
                    mTvSelectedFileName.setText(mItems[which]);
                }else if (which == 3) {
                    mTvSelectedFileName.setText(mItems[which]);
                }
            }
        });
        builder.setNegativeButton(Lang.getText("V50", "Cancel"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        paramDialogInterface.dismiss();
                    }
                });

        builder.setTitle(Lang.getText("", "Back up to Google Drive"));
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
        // mDialog keeps the shown dialog so dismissBackupDialog can close it, and CustomTheme
        // restyles its window after it is shown.
        mDialog = builder.show();

        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Dismisses the dialog only if it is showing, but always drops the reference.
     */
    private void dismissBackupDialog() {
        if(mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    public boolean onBackPressed() {
        return false;
    }
}
