/*
 * Shows a "Select From" menu for choosing where a wallpaper or picture comes from (gallery, camera
 * and optionally remove) and routes the choice to a gallery chooser, a camera capture, wallpaper
 * removal or a removal confirmation. The static methods keep at most one live instance in mThis.
 * Every show first dismisses, so each showing builds a fresh instance and menu. Camera and gallery
 * start only once their permission is held. Otherwise the target ("wall" or "pic") is parked in
 * AppPermission.mAppPermissionCallInfo, and onRequestPermissionResult later reads it to retry the
 * same action. The removal dialog is held statically so that dismissDialogRemoveConfirm can close
 * it without an instance.
 */
package com.ixrofen.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.ActivityLifeCycleObserver;
import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.ProfileActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomPicturePopup {

    private static final String TAG = "CustomPicturePopup";
    /**
     * The one live instance; dismiss sets it back to null, so show never reuses an earlier
     * instance.
     */
    private static CustomPicturePopup mThis;
    /**
     * Static so dismissDialogRemoveConfirm can reach it without an instance; each confirmation
     * replaces it with a newly built dialog.
     */
    private static Dialog mRemoveDialog;
    private CustomPopupMenu mPopupMenu = null;
    private static ActivityLifeCycleObserver mObserver;

    /**
     * _show only appends to this list, so a fresh instance per showing keeps rows from piling up;
     * two _show calls on one instance would list Gallery twice.
     */
    private final List<CustomPopupMenu.CustomPopupMenuItem> mMenuItems = new ArrayList<>();

    /**
     * Closes any open menu, then builds and shows a new one; isWallpaper picks request codes and
     * permission targets, canRemove adds the Remove row, and mc goes to the removal confirmation.
     */
    public static void show(final Activity activity, final boolean isWallpaper, boolean canRemove, AppCommon.MyContact mc) {
        dismiss();

        // Since dismiss just nulled mThis, this check always creates a new instance here.
        if (mThis == null) {
            mThis = new CustomPicturePopup();
        }
        mThis._show(activity, isWallpaper, canRemove, mc);
    }

    /**
     * Same flow as the four-argument show; the observer is stored only after the menu is already
     * on screen.
     */
    public static void show(final Activity activity, final boolean isWallpaper, boolean canRemove, AppCommon.MyContact mc, ActivityLifeCycleObserver observer) {
        dismiss();
        if (mThis == null) {
            mThis = new CustomPicturePopup();
        }
        mThis._show(activity, isWallpaper, canRemove, mc);
        mObserver = observer;
    }

    /**
     * Closing an unselected menu makes CustomPopupMenu send its cancel callback, whose handler
     * calls this method again; the inner call closes the dialog and nulls mThis before the outer
     * call resumes.
     */
    public static void dismiss() {
        if (mThis != null) {
            if (mThis.mPopupMenu != null) {
                // A menu that is no longer showing is still dropped below.
                if (mThis.mPopupMenu.isShowing()) {
                    mThis.mPopupMenu.dismiss();
                }
                // Checked again because the nested call from the cancel callback may already have
                // set mThis to null.
                if (mThis != null)
                    mThis.mPopupMenu = null;
            }
            mThis = null;
        }
    }

    /**
     * Builds the row list, with Remove only when canRemove, and shows it as a centred dialog that
     * closes on an outside touch; every callback, selection or cancel, ends in
     * CustomPicturePopup.dismiss.
     */
    private void _show(final Activity activity, final boolean isWallpaper, boolean canRemove, AppCommon.MyContact mc) {
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("gallery", R.drawable.attach_gallery_icon, Lang.getText("V28", "Gallery")));
        mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("camera", R.drawable.attach_camera_icon, Lang.getText("D16", "Camera")));
        if (canRemove) {
            mMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", CustomTheme.isDarkTheme()?R.drawable.ic_delete_red:R.drawable.ic_delete, Lang.getText("", "Remove")));
        }

        // Id -1 and a null icon path mean no title icon is drawn and the id-specific row styling
        // in CustomPopupMenu is not applied.
        mPopupMenu = new CustomPopupMenu(activity, 
                -1, 
                null, 
                Lang.getText("D15", "Select From"));
        mPopupMenu.setItems(mMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int menuId, boolean isOk, CustomPopupMenu.CustomPopupMenuItem menuItem) {
                // isOk is false with a null item when the menu closed without a choice, so only a
                // real tap reaches the switch.
                if (isOk) {
                    switch (menuItem.id) {
                        case "gallery":
                            openFilePicker(isWallpaper);
                            break;
                        case "camera":
                            openCamera(isWallpaper);
                            break;
                        case "remove":
                            //if wallpaper then remove immediately
                            if (isWallpaper) {
                                AppUtils.removeWallpaper();
                            } else {
                                // mc may be null; the confirmation then removes the user's own
                                // profile picture.
                                showDialogRemoveConfirm(mc);
                            }
                            break;
                    }
                }
                // Runs for taps and cancels alike; after openCamera or openFilePicker has already
                // dismissed, mThis is null and this call does nothing.
                CustomPicturePopup.dismiss();
            }
        });

        // 200 dp when ScreenInfo.NORMAL is set, 320 dp otherwise, converted to pixels by
        // ScreenInfo.getDPIvalue.
        mPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 200 : 320));
        mPopupMenu.setGravity(Gravity.CENTER);
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    /**
     * Starts a full-size capture into a new file under the image directory when camera permission
     * is held; the request code is 1108 for a wallpaper and 1107 otherwise.
     */
    private static void openCamera(boolean isWallpaper) {
        if (AppPermission.has(AppPermissionType.CAMERA, false)) {
            // Timestamped name: millis 123456 gives <image dir>ppimg123456.jpg, so each capture
            // gets its own file.
            String filePath = FileUtils.getImageDir() + "ppimg" + System.currentTimeMillis() + ".jpg";
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(filePath);
            // The authority string must match the FileProvider declared by the app for the content
            // URI to be produced.
            Uri outputUri = FileProvider.getUriForFile(
                    MainActivity.getPresentActivity(),
                    "com.ixrofen.provider",
                    file);
            // EXTRA_OUTPUT makes the camera app write the full image to that URI rather than
            // return a thumbnail.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            
            // The same shared field holds "wall" or "pic" on the permission path;
            // onRequestPermissionResult treats any value other than "wall" as a picture target.
            AppPermission.mAppPermissionCallInfo = filePath;
            MainActivity.getPresentActivity().startActivityForResult(takePictureIntent,
                    isWallpaper ? 1108
                            : 1107);
            dismiss();
        } else {
            // Remembers the target so the retry after the grant keeps wallpaper versus picture.
            AppPermission.mAppPermissionCallInfo = isWallpaper ? "wall" : "pic";
            AppPermission.requestPermission(AppPermission.MOCA_WALLPAPER_CAMERA_PERMISSION, AppPermissionType.CAMERA);
        }
    }

    /**
     * Opens a system chooser for any image type via ACTION_GET_CONTENT once read-storage
     * permission is held; a wallpaper uses 1108, the same code as the camera, and a picture uses
     * 1106.
     */
    private static void openFilePicker(boolean isWallpaper) {
        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false)) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            MainActivity.getPresentActivity().startActivityForResult(Intent.createChooser(intent,
                    Lang.getText("", "Select file")),
                    isWallpaper ? 1108 : 1106);
            dismiss();
        } else {
            // Same bookkeeping as in openCamera, paired with the storage request code.
            AppPermission.mAppPermissionCallInfo = isWallpaper ? "wall" : "pic";
            AppPermission.requestPermission(AppPermission.MOCA_WALLPAPER_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Asks before removing a picture. Confirming removes the group picture when mc is a group,
     * otherwise the user's profile picture, and goes back on the main activity only when the
     * status is MOCA_STATUS_OK.
     */
    private void showDialogRemoveConfirm(final AppCommon.MyContact mc) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                MainActivity.getPresentActivity(),
                CustomTheme.isDarkTheme()? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);

        alertDialogBuilder.setMessage(Lang.getText("", "Remove profile photo?"));
        alertDialogBuilder.setPositiveButton(Lang.getText("D199", "Remove"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MOCA_STATUS_CODE statusCode;
                        if (mc != null && mc.isGroup) {
                            statusCode = Moca.instance().removeGroupPicture(mc.gid);
                        }
                        else {
                            ProfileActivity.mIsRemoveCustomPic = true;
                            statusCode = Moca.instance().removeProfilePicture();
                        }
                        // Any status other than OK shows a retry toast and stays on the current
                        // screen.
                        if (statusCode != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            ToastMgr.add(Lang.getText("W106", "Try again later"));
                        } else {
                            MainActivity.getThis().onBackPressed();
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the static field, which holds this dialog because it is assigned before
                // show.
                mRemoveDialog.dismiss();
            }
        });

        mRemoveDialog = alertDialogBuilder.create();
        mRemoveDialog.show();
        CustomTheme.getInstance().setDialogBackground(mRemoveDialog.getWindow());
    }

    /**
     * Closes the removal confirmation if one was created and clears the reference; with none, it
     * does nothing.
     */
    public static void dismissDialogRemoveConfirm() {
        if (mRemoveDialog != null) {
            if (mRemoveDialog.isShowing()) {
                mRemoveDialog.dismiss();
            }
            mRemoveDialog = null;
        }
    }

    /**
     * Retries camera or gallery only if a target was parked. The field is cleared before the code
     * check, so a repeated denial stores a fresh target, and codes other than the two wallpaper
     * codes just clear it.
     */
    public static void onRequestPermissionResult(int requestCode) {
        if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo)) {

            boolean isWallpaper = AppPermission.mAppPermissionCallInfo.equals("wall");
            AppPermission.mAppPermissionCallInfo = "";

            if (requestCode == AppPermission.MOCA_WALLPAPER_CAMERA_PERMISSION) {
                //retry the original request
                openCamera(isWallpaper);
            } else if (requestCode == AppPermission.MOCA_WALLPAPER_STORAGE_PERMISSION) {
                //retry the original request
                openFilePicker(isWallpaper);
            }
        }
    }
}
