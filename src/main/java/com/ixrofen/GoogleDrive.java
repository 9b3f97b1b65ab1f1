/*
 * Wraps Google Sign-In and the Drive Android API to back up data and restore it. It can upload
 * text or a local file to the root folder, find files by query and read or delete them, and let
 * the user pick a file. All state is static and shared, and init must run first to store the
 * activity, sign-in client, listener and progress dialog. After sign-in, setAuth creates the Drive
 * clients; until then most operations show a toast and return. Results return through
 * InitiateResponseListener, and each readFileFromDrive call replaces that listener. File picking
 * is a round trip: pickItem starts the picker activity and returns a pending task, which
 * setDriveId completes once the activity receives the result Intent.
 */
package com.ixrofen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.ixrofen.apputils.Dlog;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDrive {

    /**
     * The static fields are shared by the singleton and by every caller, and each call to init
     * overwrites them.
     */
    private static Activity                 mActivity;
    private static DriveClient              mDriveClient;
    private static DriveResourceClient      mDriveResourceClient;
    private static ProgressDialog           mProgressDialog = null;
    private static GoogleSignInClient       mGoogleSignInClient;
    /**
     * Pending result of the current picker round trip. pickItem creates it and setDriveId
     * completes it.
     */
    private static TaskCompletionSource<DriveId> mOpenItemTaskSource;
    private static InitiateResponseListener mListener;
    /**
     * The instance methods work only on the static fields, so getInstance just gives access to
     * them.
     */
    private final static GoogleDrive mOurInstance = new GoogleDrive();

    private static String  TAG = "GoogleDrive";

    public static GoogleDrive getInstance() {
        return mOurInstance;
    }

    /**
     * onDriveContents receives each opened file's contents, and onDownloadListener follows with a
     * status text. onUploadListener gets a DriveFile on success and null on failure. onFailure
     * reports a failed query.
     */
    public static abstract class InitiateResponseListener {
        protected abstract void onDriveContents(DriveContents driveContents);
        protected abstract void onDownloadListener(String message);
        protected abstract void onUploadListener(DriveFile driveFile, String message);
        protected abstract void onFailure(Exception e);
    }

    /**
     * Must run before any other call. The ProgressDialog is bound to this activity and is reused
     * by both upload methods.
     */
    public static void init(Activity activity, InitiateResponseListener listener) {

        mActivity = activity;
        mGoogleSignInClient = buildGoogleSignInClient(mActivity);
        mListener = listener;

        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setTitle(Lang.getText("", "Google Drive Backup"));
        mProgressDialog.setMessage(Lang.getText("", "Uploading"));
    }

    /**
     * Requests the email plus Drive.SCOPE_FILE, which gives access only to files the app created
     * or the user opened with it.
     */
    private static GoogleSignInClient buildGoogleSignInClient(Activity activity) {

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    /**
     * The sign-in result returns to the activity's onActivityResult under REQUEST_CODE_SIGN_IN.
     * setAuth is the step that turns that sign-in into Drive clients.
     */
    public void startAuthentication(){

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
    }

    public void setAuth(){

        // Both clients are built from the last signed-in account, so this is only useful after
        // sign-in has completed.
        mDriveClient = Drive.getDriveClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
        mDriveResourceClient = Drive.getDriveResourceClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

    }

    /**
     * Reads the picked DriveId from the result Intent and completes the task that pickItem
     * returned, which triggers the success listener in readFileFromDrive. pickItem must have run
     * first so that mOpenItemTaskSource exists.
     */
    public void setDriveId(Intent data){

        DriveId driveId = data.getParcelableExtra("response_drive_id");

        mOpenItemTaskSource.setResult(driveId);
    }

    /**
     * Saves the given text as a text/plain file named fileTitle in the Drive root folder. Empty or
     * null text returns silently, without a toast.
     */
    public void uploadDataToDrive(String data, String fileTitle){

        if(TextUtils.isEmpty(data))return;

        if(mProgressDialog == null || mDriveResourceClient == null) {

            ToastMgr.add("Try again later..");
            return;
        }
        mProgressDialog.show();

        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();

        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        // whenAll waits for both tasks. If either one failed, getResult inside then throws, so the
        // whole chain ends in the failure listener.
        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) {

                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents contents = createContentsTask.getResult();

                        return upload(parent, contents, data, fileTitle, false);
                    }
                })
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                mListener.onUploadListener(driveFile, "Content uploaded to drive successfully");
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mListener.onUploadListener(null, "Unable to upload Content to drive");
                    }
                });
    }

    /**
     * Here mimeType goes into upload's title argument. Because isFile is true, upload uses it as
     * the MIME type and takes the title from the file's name.
     */
    public void uploadFileToDrive(String filePath, String mimeType){

        if(mProgressDialog == null || mDriveResourceClient == null) {

            ToastMgr.add("Try again later..");
            return;
        }
        mProgressDialog.show();

        final Task<DriveFolder> rootFolderTask = mDriveResourceClient.getRootFolder();

        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        Tasks.whenAll(rootFolderTask, createContentsTask)
                .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
                    @Override
                    public Task<DriveFile> then(@NonNull Task<Void> task) {

                        DriveFolder parent = rootFolderTask.getResult();
                        DriveContents contents = createContentsTask.getResult();

                        return upload(parent, contents, filePath, mimeType, true);
                    }
                })
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveFile>() {
                            @Override
                            public void onSuccess(DriveFile driveFile) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                mListener.onUploadListener(driveFile, "File uploaded to drive successfully");
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        mListener.onUploadListener(null, "Unable to upload file to drive");
                    }
                });

    }

    /**
     * Copies the bytes into the contents' output stream 1 KB at a time, then creates the file in
     * parent with metadata that depends on the mode. In file mode, data is a path; in text mode,
     * data is the text itself and the File object is never read.
     */
    private Task<DriveFile> upload(DriveFolder parent, DriveContents contents, String data, String title, boolean isFile) {

        OutputStream outputStream = contents.getOutputStream();

        File file = new File(data);

        try {

            if(isFile){

                FileInputStream inputStream = new FileInputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }

            }else{

                // getBytes() with no argument encodes the text in the platform default charset.
                InputStream inputStream = new ByteArrayInputStream(data.getBytes());
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
            }

        }catch (Exception e){
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            return null;
        }

        MetadataChangeSet changeSet;

        // File mode: the title is the local file name, the MIME type is the caller's value, and
        // the file is starred. Text mode: the caller's title and a fixed text/plain type.
        if(isFile){
            changeSet = new MetadataChangeSet.Builder()
                    .setTitle(file.getName())
                    .setMimeType(title)
                    .setStarred(true)
                    .build();
        }else{
            changeSet = new MetadataChangeSet.Builder()
                    .setTitle(title)
                    .setMimeType("text/plain")
                    .build();
        }


        return mDriveResourceClient.createFile(parent, changeSet, contents);
    }

    /**
     * Search modes for readFileFromDrive(listener, search, value) that choose which query filter
     * is built.
     */
    public static final int EXCEPT_MIME_TYPE = 201;
    public static final int INCLUDE_MIME_TYPE = 202;
    public static final int SEARCH_TITLE = 203;
    public static final int SHARED_FILES = 204;

    /**
     * Request codes the activity matches in onActivityResult: sign-in, then the file picker result
     * that is passed to setDriveId.
     */
    public static final int REQUEST_CODE_SIGN_IN = 0;
    public static final int REQUEST_CODE_CREATOR = 2;
    public static final int REQUEST_CODE_OPEN_ITEM = 3;

    /**
     * Replaces the shared listener before anything else, so the earlier listener is dropped even
     * if this call returns early. value must be non-empty in every mode, including SHARED_FILES,
     * which does not use it. Example: SEARCH_TITLE with "backup" matches every title that contains
     * "backup".
     */
    public void readFileFromDrive(final InitiateResponseListener listener, int search, String value){

        mListener = listener;

        if (TextUtils.isEmpty(value))return;
        Query query = null;
        Query.Builder builder = new Query.Builder();

        switch (search){
            case EXCEPT_MIME_TYPE:
                query = builder.addFilter(Filters.not(Filters.eq(SearchableField.MIME_TYPE, value)))
                        .build();
                break;

            case INCLUDE_MIME_TYPE:
                query = builder.addFilter(Filters.eq(SearchableField.MIME_TYPE, value))
                        .build();
                break;

            case SEARCH_TITLE:
                query = builder.addFilter(Filters.contains(SearchableField.TITLE,value))
                        .build();
                break;

            case SHARED_FILES:
                query = builder.addFilter(Filters.sharedWithMe())
                        .build();
                break;
        }

        if(mDriveResourceClient == null){
            ToastMgr.add("Try again later..");
            return;
        }
        // When the query matches nothing, no listener method is called.
        mDriveResourceClient.query(query)
                .continueWith(new Continuation<MetadataBuffer, Void>() {
                    @Override
                    public Void then(@NonNull Task<MetadataBuffer> task) throws Exception {
                        if(task.getResult().getCount() != 0){
                            readMetadataBuffer(task.getResult());
                        }
                        return null;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mListener.onFailure(e);
                    }
                });

    }

    /**
     * Each match is opened separately, so onDriveContents and onDownloadListener fire once per
     * file.
     */
    private void readMetadataBuffer(MetadataBuffer buffer){

        for (Metadata metadata: buffer) {
            DriveFile file = metadata.getDriveId().asDriveFile();
            retrieveContents(file);
        }
    }

    /**
     * Deletes every file whose title contains the given text: "notes" removes both "notes.txt" and
     * "old notes". Query failures are ignored; failures to delete are logged by deleteFile.
     */
    public void deleteFileFromDrive(String query){

        if(mDriveResourceClient == null){
            ToastMgr.add("Try again later.");
            return;
        }

        Query query1 = new Query.Builder()
                .addFilter(Filters.contains(SearchableField.TITLE, query)).build();

        mDriveResourceClient.query(query1)
                .continueWith(new Continuation<MetadataBuffer, Void>() {
                    @Override
                    public Void then(@NonNull Task<MetadataBuffer> task) throws Exception {
                        if(task.getResult().getCount() != 0){
                            for (Metadata metadata: task.getResult()) {
                                deleteFile(metadata.getDriveId().asDriveFile(), metadata.getTitle());
                            }
                        }
                        return null;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Deletion runs for each file on its own; success does nothing and failure is only logged.
     */
    private void deleteFile(DriveFile file, String title){
        mDriveResourceClient
                .delete(file)
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Dlog.error(TAG, e);
                    }
                });
    }

    /**
     * The contents go to the listener inside the continuation and are discarded as soon as it
     * returns. onDriveContents must therefore finish reading before it returns.
     */
    private void retrieveContents(DriveFile file) {

        mDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY)
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents contents = task.getResult();

                        mListener.onDriveContents(contents);

                        return mDriveResourceClient.discardContents(contents);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        mListener.onDownloadListener("File Restore from drive Successfully");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        mListener.onDownloadListener("Unable to download file from drive");
                        showMessage("Error while retrieving file");
                    }
                });
    }

    /**
     * The picker shows only files whose MIME type equals value exactly.
     */
    protected Task<DriveId> pickTextFile(String value) {

        OpenFileActivityOptions openFileActivityOptions =
                new OpenFileActivityOptions.Builder()
                        .setSelectionFilter(Filters.eq(SearchableField.MIME_TYPE, value))
                        .setActivityTitle("Select file")
                        .build();

        return pickItem(openFileActivityOptions);
    }

    /**
     * Prompts the user to select a file using OpenFileActivity.
     *
     * @param openOptions Filter that should be applied to the selection
     * @return Task that resolves with the selected item's ID.
     */
    private Task<DriveId> pickItem(OpenFileActivityOptions openOptions) {

        // A new source is created on every call and replaces any pending one, so only the latest
        // pick can be completed by setDriveId.
        mOpenItemTaskSource = new TaskCompletionSource<>();

        mDriveClient
                .newOpenFileActivityIntentSender(openOptions)
                .continueWith(new Continuation<IntentSender, Void>() {
                    @Override
                    public Void then(@NonNull Task<IntentSender> task) throws Exception {
                        // The picked item comes back to the activity under REQUEST_CODE_OPEN_ITEM,
                        // not to this task.
                        mActivity.startIntentSenderForResult(
                                task.getResult(), REQUEST_CODE_OPEN_ITEM, null, 0, 0, 0);
                        return null;
                    }
                });

        return mOpenItemTaskSource.getTask();
    }

    /**
     * Picker-based read: the user picks one file of the given MIME type, and its contents go to
     * listener through retrieveContents. It needs mDriveClient from setAuth.
     */
    public void readFileFromDrive(final InitiateResponseListener listener, String mimeType){

        mListener = listener;
        if(mDriveClient == null){
            ToastMgr.add("Try again later..");
            return;
        }
        pickTextFile(mimeType)
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveId>() {
                            @Override
                            public void onSuccess(DriveId driveId) {
                                retrieveContents(driveId.asDriveFile());
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        showMessage("No file selected, can not continue.");
                    }
                });
    }

    /**
     * Every user-facing message here goes through ToastMgr with -1 as the second argument.
     */
    protected void showMessage(String message) {

        ToastMgr.add(message, -1);
    }
}
