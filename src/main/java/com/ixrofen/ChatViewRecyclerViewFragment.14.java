package com.ixrofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.crop.CropImageDialog;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.dialogs.AttachmentPopupWindow;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener,
        TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener,
        AudioRecorderAnim.OnRecordClickListener {
    private RecyclerView mRvChat;
    private CustomPopupMenu mPopupMenu;
    private AttachmentPopupWindow mAttachmentPopup;
    private FilePicker mFilePicker;
    private int mFilePickerId;
    private CropImageDialog mCropImageDialog;
    private ScribblePad mScribblePad;
    private String mScribblePadAction;
    private FilePicker.FileFilter mFileType;
    private boolean mIsFontStyleVisible;
    /**
     * These are static so that isMatch and update can check the open chat without a reference to
     * this fragment.
     */
    private static ChatViewRecyclerViewFragment mThis;
    private static AppCommon.MyContact mContact;
    private final Handler mHandler;
    private List<CustomPopupMenu.CustomPopupMenuItem> mPopupMenuItems;
    private DialogInfo mDialogInfo;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems;
    private AlertDialog mAutoDeleteDialog;
    private int mCrntDialogId;
    private Dialog mDialog;
    private Activity mActivity;

    public void dismissAutoDeleteDialog() {
        if (mAutoDeleteDialog != null && mAutoDeleteDialog.isShowing())
            mAutoDeleteDialog.dismiss();
    }

    private void showPopupMenuAutoDelete(final boolean isFile) {
        if (mPopupMenuItems == null)
            mPopupMenuItems = new ArrayList<>();
        else
            mPopupMenuItems.clear();
        mPopupMenuItems.add(getAutoDelOption(0, Lang.getText("D53", "None"), isFile));
        mPopupMenuItems.add(getAutoDelOption(1, "5", isFile));
        mPopupMenuItems.add(getAutoDelOption(2, "15", isFile));
        mPopupMenuItems.add(getAutoDelOption(3, "30", isFile));
        mPopupMenuItems.add(getAutoDelOption(4, "60", isFile));
        // mCrntDialogId is set before each popup is built and shown, so it always names the most
        // recent dialog.
        mCrntDialogId = 1006;
        mPopupMenu = new CustomPopupMenu(getActivity(), mCrntDialogId, null, Lang.getText("D52", "Auto delete duration(sec)"));
        mPopupMenu.setItems(mPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int k, boolean isActionSelected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (isActionSelected) {
                    // Titles that are not numbers, such as the "None" entry, parse to the -1
                    // fallback, so "-1" is what gets saved. Picking "15" saves "15".
                    int duration = MyUtils.getInt(item.title, -1);
                    setAutoDelete(duration, isFile);

                    // File and message durations use separate keys. Each key ends in the group id
                    // for groups and the phone number otherwise, so every chat keeps its own
                    // setting.
                    if (isFile) {
                        SharedPref.write("SAUTODELFT" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), "" + duration);
                    } else {
                        SharedPref.write("SAUTODELIM" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), "" + duration);
                    }
                }
                dismissPopupMenu();
            }
        });
        // Normal-size screens get a 250 dp menu and all others get 360 dp.
        mPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 250 : 360));
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    private void showPopupMenuWallpaper() {
        // No wallpaper yet: go straight to picking one
        if (TextUtils.isEmpty(SettingsDataManager.getInstance().getWallpaper())) {
            // This uses the same id and filter as "update" below, so both paths end in the
            // wallpaper branch of onFilePickerFilePath.
            mFilePickerId = 1001;
            mFileType = FilePicker.FileFilter.FtImage;

            CustomPicturePopup.show(MainActivity.getThis(), true, false, null);
            return;
        }

        if (mPopupMenuItems == null)
            mPopupMenuItems = new ArrayList<>();
        else
            mPopupMenuItems.clear();
        mPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("update", -1, "Update"));
        mPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("D199", "Remove")));

        mCrntDialogId = 1008;

        mPopupMenu = new CustomPopupMenu(getActivity(), mCrntDialogId, null, "Wallpaper");
        mPopupMenu.setItems(mPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int k, boolean isActionSelected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (isActionSelected) {
                    switch (item.id) {
                        case "update":
                            mFilePickerId = 1001;
                            mFileType = FilePicker.FileFilter.FtImage;

                            CustomPicturePopup.show(MainActivity.getThis(), true, false, null);
                            break;

                        case "remove":
                            AppUtils.removeWallpaper();
                            break;
                    }
                }
                dismissPopupMenu();
            }
        });
        mPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    private void dismissPopupMenu() {
        if (null != mPopupMenu) {
            if (mPopupMenu.isShowing())
                mPopupMenu.dismiss();
            mPopupMenu = null;
            // The item list is shared by every popup menu, so it is emptied here. Both show
            // methods create the list before the menu, so it is never null at this point.
            mPopupMenuItems.clear();
        }
    }

    /**
     * Any existing popup is always dismissed first, so passing false simply closes it.
     */
    private void showPopupAttachmentOptions(boolean isShow) {
        if (null != mAttachmentPopup) {
            if (mAttachmentPopup.isShowing())
                mAttachmentPopup.dismiss();
            mAttachmentPopup = null;
        }
        if (!isShow) return;
        // The font style panel is closed first so it is never open at the same time as the
        // attachment popup.
        if (mIsFontStyleVisible)
            showFontStyles(false);
        mCrntDialogId = 1002;
        mAttachmentPopup = new AttachmentPopupWindow(mActivity, new AttachmentPopupWindow.OnAttachmentPopupListener() {
            @Override
            public void onAttachPopup(AttachmentPopupWindow.AttachType attachType) {
                closeActionMode("showPopupAttachmentOptions");
                switch (attachType) {
                    case Audio:
                        // Each media type has its own permission request code and its own pick
                        // code, so later results can be told apart.
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("audio/*", 1102);
                        else
                            AppPermission.requestPermission(2005, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Video:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("video/*", 1103);
                        else
                            AppPermission.requestPermission(2006, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Docs:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("*/*", 1104);
                        else
                            AppPermission.requestPermission(2007, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case DocShare:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false)) {
                            // Document sharing needs both storage permission and an active
                            // DocShare subscription. Without the subscription, the subscribe
                            // dialog is shown instead.
                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                                filePickerForDocShare();
                            } else
                                AppUtils.showSubscribeDialog();
                        } else
                            AppPermission.requestPermission(2008, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Gallery:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                        {
                         filePicker("image/*", 1101);
                        }
                        else
                            AppPermission.requestPermission(2004, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case CameraViaIntent:
                        if (AppPermission.has(AppPermissionType.CAMERA, false)) {
                            // The camera is not opened while a video call holds it. A toast
                            // explains why.
                            if (AppDataManager.getInstance().isActiveVideoCall()) {
                                ToastMgr.add(Lang.getText("", "Video call is active"), -1);
                            } else {
                                openChatViewCamera();
                            }
                        } else
                            AppPermission.requestPermission(2028, AppPermissionType.CAMERA);
                        break;
                }
            }
        });
        mAttachmentPopup.init();
        mAttachmentPopup.show();
    }

    private void filePickerForDocShare() {
        String[] mimeTypes = {"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "application/pdf"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // This replaces ACTION_GET_CONTENT from the constructor, so the intent opens the document
        // picker.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        MainActivity.getThis().startActivityForResult(Intent.createChooser(intent, Lang.getText("", "Select file")), 1100);
    }

    private void openChatViewCamera() {
        // The millisecond timestamp keeps two pictures taken in the same second from writing to
        // the same file.
        String cameraPicture = FileUtils.getImageDir() + "IMG-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".jpg";

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = new File(cameraPicture);
        Uri photoURI = FileProvider.getUriForFile(MainActivity.getPresentActivity(),
                "com.ixrofen.provider",
                photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Remembered so the result handler knows where the picture was written
        AppPermission.mAppPermissionCallInfo = cameraPicture;

        MainActivity.getThis().startActivityForResult(takePictureIntent, 1099);
    }


    public void startActivityForVideoRecord(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Quality 1 asks for high quality. The limits are 10 seconds and 5 * 1024 * 1024 =
            // 5,242,880 bytes.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFile());
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * 1024 * 1024);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ToastMgr.add("No suitable app found!");
        }
    }

    private Uri getOutputMediaFile() {
        // The timestamp only goes down to seconds, so two recordings started in the same second
        // get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", AppUtils.getDefaultLocale()).format(new Date());
        String videoName = FileUtils.getTempDir() + "VID_" + timeStamp + ".mp4";
        File mediaFile = new File(videoName);
        // Records the chosen path, because the capture result does not carry the file location
        // back.
        setOutputVideoFile(videoName);
        return Uri.fromFile(mediaFile);
    }

    private void filePicker(String type, int pickCode) {
        try {
            // Both branches open the document picker with multiple selection. Only older versions
            // wrap it in a chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(type);

                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.getThis().startActivityForResult(intent, pickCode);
            }
            else {
            Intent intent = new Intent();
            intent.setType(type);

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
                MainActivity.getThis().startActivityForResult(Intent.createChooser(intent, Lang.getText("", "Select file")), pickCode);
            }
        } catch (Exception e) {
        }
    }

    private void showFilePicker(boolean isShow) {
        if (null != mFilePicker) {
            if (mFilePicker.isShowing())
                mFilePicker.dismiss();
            mFilePicker = null;
        }
        // Any earlier picker is dismissed before returning, even when isShow is false.
        // mFilePickerId and mFileType must be set before this is called.
        if (!isShow) return;
        mCrntDialogId = 1004;
        mFilePicker = new FilePicker(getActivity());
        mFilePicker.setFtImageSelection(mFilePickerId);
        mFilePicker.init(mFileType, this);
        mFilePicker.show();
    }

    @Override
    public void onFilePickerFilePath(boolean isSelected, final String path, final ArrayList<String> pathList) {
        if (!isSelected) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mFilePickerId is read when the posted task runs, not when the picker reported.
                // Any change made before the task runs sends the path down a different case.
                switch (mFilePickerId) {
                    case 1001:
                        // An empty path leaves the wallpaper untouched. The crop output always
                        // goes to the same temp file and overwrites the previous crop.
                        if (!path.isEmpty()) {
                            final Uri uriSource = Uri.fromFile(new File(path));
                            final Uri uriDest = Uri.fromFile(new File(FileUtils.getTempDir(), "crop_wallpaper.png"));
                            // Images CropUtil cannot handle skip cropping and are applied as they
                            // are.
                            if (CropUtil.isImageSupport(uriSource, mRvChat))
                                showCropDialog(true, uriSource, uriDest);
                            else
                                AppUtils.setWallpaper(path);
                        }
                        break;

                    case 1002:
                        // Only these filters send anything. Any other filter value drops the
                        // selection without a message.
                        switch (mFileType) {
                            case FtImage:
                                sendFt(AppCommon.ChatType.FtImage, path);
                                break;

                            case Docs:
                                sendFt(AppCommon.ChatType.FtFile, path);
                                break;

                            case FtAudio:
                                sendFt(AppCommon.ChatType.FtAudio, path);
                                break;

                            case FtVideo:
                                sendFt(AppCommon.ChatType.FtVideo, path);
                                break;

                            case DocShare:
                                sendFt(AppCommon.ChatType.DocShare, path);
                                break;
                        }
                        break;

                    case 1003:
                        if (FilePicker.FileFilter.FtImage == mFileType)
                            mScribblePad.addImage(path, mScribblePadAction.equalsIgnoreCase("bggallery"));
                        break;
                }
            }
        });
    }

    private void showCropDialog(boolean isShow, Uri srcUri, Uri destUri) {
        if (null != mCropImageDialog) {
            if (mCropImageDialog.isShowing())
                mCropImageDialog.dismiss();
            mCropImageDialog = null;
        }
        if (!isShow) return;
        mCrntDialogId = 1005;
        mCropImageDialog = new CropImageDialog(getActivity(), new CropImageDialog.OnCropListener() {
            @Override
            public void onCrop(Uri uri) {
                File file = new File(CropUtil.getRealPathFromURI(uri, mActivity.getContentResolver()));
                // If the cropped file is not valid, the wallpaper is removed instead of keeping
                // the old one.
                if (FileUtils.isValidFile(file.getAbsolutePath())) {
                    AppUtils.setWallpaper(file.getAbsolutePath());
                } else {
                    AppUtils.removeWallpaper();
                }
            }
        });
        mCropImageDialog.init(srcUri, destUri);
        mCropImageDialog.show();
    }

    private void showGeneralDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ?
                        android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // Each part is added only when its text is non-empty. A dialog with no button labels can
        // only be closed by touching outside it.
        if (!TextUtils.isEmpty(mDialogInfo.title))
            builder.setTitle(mDialogInfo.title);
        if (!TextUtils.isEmpty(mDialogInfo.message))
            builder.setMessage(mDialogInfo.message);
        if (!TextUtils.isEmpty(mDialogInfo.btnPositive)) {
            builder.setPositiveButton(mDialogInfo.btnPositive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    // Id 1009 moves on to the recall/delete choice for the selected messages.
                    // Cancelling that dialog clears the selection instead.
                    if (mDialogInfo.id == 1009) {
                        showDialogRecallDelete(mSelectedItems);
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnNegative)) {
            builder.setNegativeButton(mDialogInfo.btnNegative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    if (mDialogInfo.id == 1009) {
                        mSelectedItems.clear();
                    }
                }
            });
        }
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    private void dismissDialog() {
        if (null != mDialog) {
            if (mDialog.isShowing())
                mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * A non-empty gid wins over phoneNumber. If gid is set and the open chat is not a group, the
     * result is false even when phoneNumber matches. For example, gid "g1" with a matching phone
     * number returns false in a one-to-one chat.
     */
    public static boolean isMatch(String phoneNumber, String gid) {
        if (mThis == null || mContact == null) return false;
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(gid)) return false;
        // Returns false while this view is not active, so background instances never count as the
        // open chat.
        if (!mThis.isActiveView()) return false;
        if (!TextUtils.isEmpty(gid)) {
            if (mContact.isGroup)
                return mContact.gid.equals(gid);
        } else {
            if (!TextUtils.isEmpty(phoneNumber))
                return mContact.phoneNumber.equals(phoneNumber);
        }
        return false;
    }

    public void updateContactAction(boolean isTitle, boolean isImg) {
        // Only one-to-one contacts are reloaded. If the lookup finds nothing, the current contact
        // is kept. This runs before setTitle so the title uses fresh data.
        if (!mContact.isGroup) {
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
            if (contact != null) {
                mContact = contact;
            }
        }

        if (isTitle) {
            setTitle();
            MainActivity.getThis().setCurrentContact(mContact);
            setEnable(false, false);
        }

        if (isImg) {
            setImage();
        }
    }

    /**
     * With forceAction true, the instance is updated even when the chat does not match, and
     * isMatch is passed through as false. With no live instance, nothing happens.
     */
    public static void update(boolean forceAction, String gid, String peerNo, boolean isImg) {
        if (mThis == null) return;
        boolean isMatch = isMatch(peerNo, gid);
        if (forceAction || isMatch) {
            mThis.update(isMatch, isImg);
        }
    }
}
