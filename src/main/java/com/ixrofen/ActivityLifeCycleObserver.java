/*
 * Routes every activity result started through one registered launcher to the part of the app that
 * asked for it, keyed by a request code held in a static field. startActivityForRequest stores the
 * code and launches the intent, and the callback registered in onCreate reads that code back. The
 * callback resolves the picked or captured file and applies size, duration, EXIF and optional
 * compression steps. It then hands the resulting paths to the shared image preview list, the
 * settings screens, the profile screens or the wallpaper handler. Paths move between launch time,
 * the callback and 200 ms delayed runnables through the static
 * AppPermission.mAppPermissionCallInfo and mStaticCropInfo fields, which the delayed work clears
 * after use. onCreate must run before startActivityForRequest, because the launcher only exists
 * after it.
 */
package com.ixrofen;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.mystatus.MyStatusManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only one request can be outstanding at a time, because the pending code is a single static int
 * shared by all instances. A second launch before the first result arrives overwrites it, and the
 * first result is then handled as the second request.
 */
public class ActivityLifeCycleObserver implements DefaultLifecycleObserver
{
    private static final String TAG = "ActivityLifeCycleObserver";
    /**
     * Zero means no request is pending. A successful result arriving with zero matches no case and
     * only resets the code again.
     */
    private static int mRequestCode = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. The
     * delayed hand-offs below run on that thread.
     */
    public Handler mHandler = new Handler();
    private final ActivityResultRegistry mRegistry;
    /**
     * Stays null until onCreate registers it, so launching before that fails.
     */
    private ActivityResultLauncher<Intent> mActivityResultLauncher;

    /**
     * The registry is only kept here. Registration waits for onCreate, so it can be tied to the
     * owner's lifecycle.
     */
    public ActivityLifeCycleObserver(@NonNull ActivityResultRegistry registry)
    {
        mRegistry = registry;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner)
    {
            // Registering with a LifecycleOwner must happen before that owner reaches STARTED,
            // which onCreate satisfies. The registry also drops the launcher when the owner is
            // destroyed. The fixed key "triton" identifies this launcher within the registry
            // across recreation.
            mActivityResultLauncher = mRegistry.register("triton", owner, new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    int resultCode = result.getResultCode();
                    // A cancelled or failed result only clears the pending code. Any path stored
                    // in AppPermission before launch is left as it was.
                    if (resultCode != Activity.RESULT_OK)
                    {
                        resetRequestCode();
                        return;
                    }

                    // data can be null, for example when the launched activity wrote its output to
                    // a file chosen before launch. Several cases below fall back to the stored
                    // path in that case.
                    Intent data = result.getData();
                    // Captured here since delayed callbacks run after the request code is reset
                    final int requestCode = mRequestCode;
                    switch (requestCode)
                    {
                        // Picked files are shown in the image preview
                        case 1099:
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                        case 1104:
                            List<Uri> uriList = new ArrayList<>();
                            if (data != null)
                                uriList = AppUtils.getUriListFromIntent(data);
                            else if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo))
                                uriList.add(Uri.fromFile(new File(AppPermission.mAppPermissionCallInfo)));
                            // Nothing usable was returned, so no screen is switched.
                            if (uriList.size() == 0)
                                return;

                            // Set before any file is processed, so it is already true while the
                            // preview screen is being opened.
                            MainActivity.mIsExternalAction = true;
                            for (int i = 0; i < uriList.size(); ++i)
                            {
                                String _path;
                                Uri uri = uriList.get(i);

                                if (uri.toString().startsWith("file://"))
                                    _path = FileChooser.getPath(MainActivity.getThis(), uri);
                                else
                                    _path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null, true);

                                // A non-empty return is a user-facing error message. It is shown
                                // and that file is skipped, while the remaining files are still
                                // processed.
                                String err = FileUtils.isValidFTSize(_path);
                                if (!TextUtils.isEmpty(err))
                                {
                                    ToastMgr.add(err, -1);
                                    continue;
                                }

                                // Only 1103 checks duration here. A file whose duration reads as
                                // zero or less is skipped with a toast.
                                if (requestCode == 1103 && FileUtils.getFileDurationMillis(_path) <= 0)
                                {
                                    ToastMgr.add(Lang.getText("", "Video duration is lower than limits"), -1);
                                    continue;
                                }

                                // For 1099 and 1101 the compressed copy at the FtImage destination
                                // path replaces the source path for every later step of this file.
                                if (requestCode == 1101 || requestCode == 1099)
                                {
                                    AppCommon.ImgCompress ic = new AppCommon.ImgCompress();
                                    ic.srcPath = _path;
                                    ic.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, _path);
                                    ImageCompressor.compressToFile(ic);
                                    _path = ic.destPath;
                                }

                                // Files that fail this check after compression are dropped without
                                // a toast, unlike the 1105 branch, which counts them.
                                if (FileUtils.isValidFile(_path))
                                {
                                    AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(_path);
                                    // 1100 marks the preview as a document share. Every other code
                                    // keeps the type that generateImagePreview set.
                                    if (requestCode == 1100)
                                        imagePreview.type = AppCommon.ChatType.DocShare;
                                    AppDataManager.getInstance().addImagePreviewList(imagePreview);
                                }
                            }
                            // The size is read from the list held by AppDataManager, not from this
                            // loop's own additions.
                            if (AppDataManager.getInstance().getImagePreviewListSize() != 0)
                            {
                                HashMap<String, String> extras = new HashMap<>();
                                extras.put("requestcode", String.valueOf(requestCode));
                                AppCommon.MyContact mContact = ChatViewRecyclerViewFragment.getMyContact();
                                // Blast recipients are sent by display name together with the
                                // blast contact list turned into a string. A group goes by the
                                // phone number looked up from its gid, and a single contact goes
                                // by its own phone number.
                                if (mContact.isBlastMsgContact() || mContact.isBlast)
                                {
                                    extras.put("whom", mContact.displayName);
                                    extras.put("blastcontacts", ChatViewRecyclerViewFragment.getBlastContacts() + "");
                                }
                                else
                                    extras.put("whom", mContact.isGroup ? AppDataManager.getSpGroupPhoneNo(mContact.gid) : mContact.phoneNumber);
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, extras);
                            }
                            // This return exits the callback, so the reset at the bottom is not
                            // reached for these codes.
                            return;

                        case 1105:
                        {
                            // 1105 reads only the intent's URIs and has no stored-path fallback.
                            List<Uri> uriList_stickers = AppUtils.getUriListFromIntent(data);
                            if (uriList_stickers.size() == 0)
                                return;

                            int invalidFileCount = 0;
                            for (Uri uri_sticker: uriList_stickers)
                            {
                                String _path = FileChooser.getPath(MainActivity.getThis(), uri_sticker);
                                // Only videos are duration-checked. A duration must satisfy 0 < d
                                // <= MAX_DURATION_IN_MS, so a clip exactly at the limit passes and
                                // one millisecond longer is rejected.
                                if (FileUtils.getMimeType(_path, false).contains("video"))
                                {
                                    // For VIDEO only
                                    long fileDurationMillis = FileUtils.getFileDurationMillis(_path);

                                    if (fileDurationMillis <= 0)
                                    {
                                        ToastMgr.add(Lang.getText("", "Video duration is lower than limits"), -1);
                                        continue;
                                    }
                                    if (fileDurationMillis > MyStatusManager.MAX_DURATION_IN_MS)
                                    {
                                        ToastMgr.add(Lang.getText("", "Video duration is higher than limits"), -1);
                                        continue;
                                    }
                                }

                                // When the developer setting is on, each file that passed the
                                // checks above goes through compressToFile, and its destination
                                // path is used from then on.
                                if (SettingsDataManager.getInstance().getSettings().developer.myStatusImageCompress)
                                {
                                    AppCommon.ImgCompress ic = new AppCommon.ImgCompress();
                                    ic.srcPath = _path;
                                    ic.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, _path);
                                    ImageCompressor.compressToFile(ic);
                                    _path = ic.destPath;
                                }
                                if (FileUtils.isValidFile(_path))
                                {
                                    AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(_path);
                                    AppDataManager.getInstance().addImagePreviewList(imagePreview);
                                }
                                else
                                    invalidFileCount++;
                            }
                            // Duration rejections are not counted here, only files failing
                            // isValidFile. For example, 3 picked files with 2 invalid show "%s
                            // invalid files ignored" filled with 2, while a single picked invalid
                            // file shows "File is not supported".
                            if (invalidFileCount > 0)
                            {
                                if (uriList_stickers.size() == 1)
                                    ToastMgr.add(Lang.getText("", "File is not supported"), -1);
                                else
                                    ToastMgr.add(Lang.getText("", "%s invalid files ignored", String.valueOf(invalidFileCount)), -1);
                            }

                            if (AppDataManager.getInstance().getImagePreviewListSize() != 0)
                            {
                                HashMap<String, String> extras = new HashMap<>();
                                extras.put("requestcode", String.valueOf(requestCode));
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, extras);
                            }
                            // Unlike the return in the 1099–1104 branch, break falls through to
                            // the reset at the bottom.
                            break;
                        }

                        case 1113:
                            // A null result is taken as no selection, and the code stays set.
                            if (data == null)
                                return;

                            // Only the listed tone settings are handled. Any other selected item
                            // id leaves the result unused.
                            switch (AppCommon.mAlertToneSelectedItem.id)
                            {
                                case Notifications_MsgNotificationTone:
                                case Notifications_GroupNotificationTone:
                                case Notifications_CallRingtone:
                                case Custom_Notifications_CallRingtone:
                                case Custom_Notifications_MsgNotificationTone:
                                {
                                    MainActivity.mIsExternalAction = true;
                                    // The flag is set before the URIs are read, so it stays set
                                    // even when the ringtone extra is missing and the method
                                    // returns.
                                    List<Uri> uriList_ringtone = AppUtils.getUriListFromIntent(data);
                                    // When the intent carries no URI list, the picker's
                                    // EXTRA_RINGTONE_PICKED_URI extra is tried. A null or empty
                                    // URI ends handling.
                                    if (uriList_ringtone.size() == 0)
                                    {
                                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                                        if (uri == null || TextUtils.isEmpty(uri.toString()))
                                            return;
                                        uriList_ringtone.add(uri);
                                    }
                                    // The settings list screen takes priority over the settings
                                    // screen. If neither exists, the picked tone is dropped.
                                    if (SettingsRecyclerviewFragment.getThis() != null)
                                        SettingsRecyclerviewFragment.getThis().onActivityResult(uriList_ringtone, requestCode);
                                    else if (SettingsFragment.getThis() != null)
                                        SettingsFragment.getThis().onActivityResult(uriList_ringtone, requestCode);
                                    // This break only leaves the inner switch. The outer break
                                    // that follows is what reaches the reset.
                                    break;
                                }
                            }
                            break;

                        case 1106:
                            // Only the first picked URI is used, even if several were returned.
                            List<Uri> uriList_selectProfile = AppUtils.getUriListFromIntent(data);
                            if (uriList_selectProfile.size() == 0)
                                return;

                            String imgPath = FileChooser.getPath(MainActivity.getThis(), uriList_selectProfile.get(0));
                            if (!FileUtils.isValidFile(imgPath))
                                return;

                            // The path is parked in the shared static, so the delayed runnable can
                            // read it and compression can replace it before delivery.
                            AppPermission.mAppPermissionCallInfo = imgPath;
                            // After 200 ms, the optionally compressed path goes to the first
                            // active screen among own profile, buddy profile and full profile
                            // image. The shared path is then cleared whether or not any screen
                            // took it.
                            mHandler.postDelayed(() ->
                            {
                                if (SettingsDataManager.getInstance().getSettings().developer.profileImageCompress)
                                {
                                    AppCommon.ImgCompress ic = new AppCommon.ImgCompress();
                                    ic.srcPath = AppPermission.mAppPermissionCallInfo;
                                    ic.destPath = FileUtils.getDestPath(AppCommon.ChatType.None, AppPermission.mAppPermissionCallInfo);
                                    ImageCompressor.compressToFile(ic);
                                    AppPermission.mAppPermissionCallInfo = ic.destPath;
                                }
                                if (ProfileActivity.isActive())
                                    ProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                else if (BuddyProfileActivity.isActive())
                                    BuddyProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                else if (ProfileFullImageFragment.isActive())
                                    ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                AppPermission.mAppPermissionCallInfo = "";
                            }, 200);
                            break;

                        case 1107:
                            // 1107 ignores the intent and relies on a path stored before launch.
                            // The path is checked again inside the runnable, because the static
                            // can change during the 200 ms delay.
                            if (!FileUtils.isValidFile(AppPermission.mAppPermissionCallInfo))
                                return;

                            mHandler.postDelayed(() ->
                            {
                                if (!FileUtils.isValidFile(AppPermission.mAppPermissionCallInfo))
                                {
                                    AppPermission.mAppPermissionCallInfo = "";
                                    return;
                                }
                                if (ProfileActivity.isActive())
                                    ProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                else if (BuddyProfileActivity.isActive())
                                    BuddyProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                else if (ProfileFullImageFragment.isActive())
                                    ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                AppPermission.mAppPermissionCallInfo = "";
                            }, 200);
                            break;

                        case 1109:
                            // An empty stored path means there is nothing to process, and the
                            // request code is still reset.
                            if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo))
                            {
                                try
                                {
                                    ExifInterface exif = new ExifInterface(AppPermission.mAppPermissionCallInfo);
                                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                                    // The rotation rewrites the stored file in place, because
                                    // source and destination are the same path.
                                    if (orientation != ExifInterface.ORIENTATION_UNDEFINED)
                                        BitmapUtils.resizeAndExifRotate(AppPermission.mAppPermissionCallInfo, AppPermission.mAppPermissionCallInfo, -1, -1);

                                    if (SettingsDataManager.getInstance().getSettings().developer.myStatusImageCompress)
                                    {
                                        AppCommon.ImgCompress ic = new AppCommon.ImgCompress();
                                        ic.srcPath = AppPermission.mAppPermissionCallInfo;
                                        ic.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, AppPermission.mAppPermissionCallInfo);
                                        ImageCompressor.compressToFile(ic);
                                        AppPermission.mAppPermissionCallInfo = ic.destPath;
                                    }
                                    // generateImagePreview receives the compressed path when
                                    // compression ran, otherwise the rotated original.
                                    AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(AppPermission.mAppPermissionCallInfo);
                                    AppDataManager.getInstance().addImagePreviewList(imagePreview);
                                    if (AppDataManager.getInstance().getImagePreviewListSize() != 0)
                                    {
                                        HashMap<String, String> extras = new HashMap<>();
                                        extras.put("requestcode", String.valueOf(requestCode));
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, extras);
                                    }
                                    // Any exception skips this clear, so the stored path survives
                                    // a failed attempt.
                                    AppPermission.mAppPermissionCallInfo = "";
                                }
                                catch (Exception ignored) { }
                            }
                            break;

                        // A wallpaper from the gallery (the picked URI) or the camera (the path
                        // stored before launch) goes to the screen showing, which crops it (1112).
                        case 1108:
                        {
                            // A picked URI replaces the stored path. With no URI, the path stored
                            // before launch, such as a camera target, is kept.
                            List<Uri> uriList_wallpaper = AppUtils.getUriListFromIntent(data);
                            if (uriList_wallpaper.size() != 0)
                                AppPermission.mAppPermissionCallInfo = FileChooser.getPath(MainActivity.getThis(), uriList_wallpaper.get(0));
                            if (!FileUtils.isValidFile(AppPermission.mAppPermissionCallInfo))
                                return;

                            // Delayed, so the crop it starts is tracked after this code is reset.
                            mHandler.postDelayed(() ->
                            {
                                onWallpaperResult(requestCode, AppPermission.mAppPermissionCallInfo);
                                AppPermission.mAppPermissionCallInfo = "";
                            }, 200);
                            break;
                        }

                        // Result of cropping a profile image, or a wallpaper (1112)
                        case 1110:
                        case 1111:
                        case 1112:
                        case 1114:
                            // Without an intent, the crop output is expected at the stored path.
                            // If that path is empty, the path kept in mStaticCropInfo is used
                            // instead.
                            if (data == null)
                            {
                                if (TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo))
                                    AppPermission.mAppPermissionCallInfo = AppPermission.mStaticCropInfo;

                                mHandler.postDelayed(() ->
                                {
                                    // Both stored paths are cleared whenever the file is missing,
                                    // so a stale crop path is not reused by a later request.
                                    if (!FileUtils.isValidFile(AppPermission.mAppPermissionCallInfo))
                                    {
                                        AppPermission.mAppPermissionCallInfo = "";
                                        AppPermission.mStaticCropInfo = "";
                                        return;
                                    }
                                    // 1110 goes to the own profile screen, 1111 to the buddy
                                    // profile and 1112 to the wallpaper's screen. 1114 only
                                    // clears both stored paths.
                                    if (requestCode == 1110)
                                    {
                                        if (ProfileActivity.isActive())
                                            ProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                        else if (ProfileFullImageFragment.isActive())
                                            ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                    }
                                    else if (requestCode == 1111)
                                    {
                                        if (BuddyProfileActivity.isActive())
                                            BuddyProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                        else if (ProfileFullImageFragment.isActive())
                                            ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                    }
                                    else if (requestCode == 1112)
                                        onWallpaperResult(requestCode, AppPermission.mAppPermissionCallInfo);
                                    AppPermission.mAppPermissionCallInfo = "";
                                    AppPermission.mStaticCropInfo = "";
                                }, 200);
                                // Returns before the intent handling below, and the request code
                                // is left set.
                                return;
                            }

                            try
                            {
                                // The cropped file's location comes from getData. If that is null,
                                // the intent action string is parsed as a URI, and if that is
                                // empty too, the user is told cropping was skipped.
                                Uri uri = data.getData();
                                if (uri == null)
                                {
                                    String eventUri = data.getAction();
                                    if (!TextUtils.isEmpty(eventUri))
                                        uri = Uri.parse(eventUri);
                                    else
                                        ToastMgr.add(Lang.getText("", "Cropping process skipped"));
                                }
                                // This break still runs the finally block, so the delayed hand-off
                                // is posted with the fallback path.
                                if (uri == null || TextUtils.isEmpty(uri.getPath()))
                                    break;

                                File f = new File(uri.getPath());
                                // This return also runs the finally block first, so the stored or
                                // static path is still delivered after 200 ms.
                                if (!FileUtils.isValidFile(f.getAbsolutePath()))
                                    return;
                                // Only a path that exists replaces the stored one.
                                AppPermission.mAppPermissionCallInfo = f.getAbsolutePath();
                            }
                            catch (Exception ignored) { }
                            finally
                            {
                                // Same fallback as the null-intent branch: the static crop path is
                                // used when nothing else was stored.
                                if (TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo))
                                    AppPermission.mAppPermissionCallInfo = AppPermission.mStaticCropInfo;

                                // Same routing as the null-intent branch. Codes 1110 and 1111 fall
                                // back to the full profile image screen, and 1114 reaches no
                                // screen and only clears both paths.
                                mHandler.postDelayed(() ->
                                {
                                    if (!FileUtils.isValidFile(AppPermission.mAppPermissionCallInfo))
                                    {
                                        AppPermission.mAppPermissionCallInfo = "";
                                        AppPermission.mStaticCropInfo = "";
                                        return;
                                    }
                                    if (requestCode == 1110)
                                    {
                                        if (ProfileActivity.isActive())
                                            ProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                        else if (ProfileFullImageFragment.isActive())
                                            ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                    }
                                    else if (requestCode == 1111)
                                    {
                                        if (BuddyProfileActivity.isActive())
                                            BuddyProfileActivity.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                        else if (ProfileFullImageFragment.isActive())
                                            ProfileFullImageFragment.getThis().onActivityResults(requestCode, AppPermission.mAppPermissionCallInfo);
                                    }
                                    else if (requestCode == 1112)
                                        onWallpaperResult(requestCode, AppPermission.mAppPermissionCallInfo);
                                    AppPermission.mAppPermissionCallInfo = "";
                                    AppPermission.mStaticCropInfo = "";
                                }, 200);
                            }
                            break;

                        case 1300:
                            // 1300 needs no data and only moves MainActivity to its landing page.
                            // The argument is a label built from TAG.
                            MainActivity.getThis().moveToLandingPage(TAG + "->onStart");
                            break;
                    }
                    // Reached only through break or the end of the switch. Any earlier return
                    // leaves the code set.
                    resetRequestCode();
                }
            });
    }

    /**
     * A wallpaper result goes to the settings list, the settings screen or the chat, whichever is
     * showing.
     */
    private static void onWallpaperResult(int requestCode, String path)
    {
        // Screens are checked in this order, so the settings list wins when more than one is
        // active. When none is active, the path is dropped.
        if (SettingsRecyclerviewFragment.isActive())
            SettingsRecyclerviewFragment.getThis().onActivityResults(requestCode, path);
        else if (SettingsFragment.isActive())
            SettingsFragment.getThis().onActivityResults(requestCode, path);
        else if (ChatViewRecyclerViewFragment.isActive())
            ChatViewRecyclerViewFragment.getThis().onActivityResults(requestCode, path);
    }

    /**
     * Setting the shared code back to zero marks that no request is pending.
     */
    private void resetRequestCode()
    {
        mRequestCode = 0;
    }

    /**
     * The code must be stored before launch, because the callback reads mRequestCode when the
     * result arrives rather than receiving the code with it. Calling this before onCreate fails,
     * because the launcher is still null.
     */
    public void startActivityForRequest(Intent intent, int requestCode)
    {
        mRequestCode = requestCode;
        mActivityResultLauncher.launch(intent);
    }

}
