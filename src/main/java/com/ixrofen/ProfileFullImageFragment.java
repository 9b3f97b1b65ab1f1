/*
 * Shows one contact's or group's profile picture full-screen and lets the user change or share it.
 * setInitValues must supply the contact before the view is created, because setTitle, the menu and
 * the loader all read mContact. Each start launches UpdatePictureAsyncTask, whose callback records
 * whether a picture file or URI exists, refreshes the menu, and leaves the screen when neither
 * exists. A new picture arrives through onActivityResults, either directly or after the image
 * preview screen calls back through listener, and is applied by setCustomPicture. The static
 * mThis, set on attach, lets isMatch and isActive answer for the attached instance.
 */
package com.ixrofen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.brivera.android.MOCA_GROUP_ROLE;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.UpdatePictureAsyncTask;
import com.ixrofen.dialogs.CustomPicturePopup;

import java.io.File;
import java.util.HashMap;

public class ProfileFullImageFragment extends SuperFragment {

    private static final String TAG = "ProfileFullImageFragment";
    private static ProfileFullImageFragment mThis;
    private AppCommon.MyContact mContact = null;
    private ImageView mIvPhoto;
    private ProgressBar mProgressBar;
    private TextView mTvDisplayChar;

    /**
     * Set from the loader callback. The menu and share use it to decide whether a local picture
     * file exists at mContact.downloadedPath.
     */
    private boolean mIsPicPathAvailable = false;
    private boolean mIsValidUri = false;
    private UpdatePictureAsyncTask mPicUpdate = null;
    /**
     * Called by the image preview screen after a picture is accepted. It applies the payload path,
     * drops the preview and scribble screens from the stack, and then goes back once.
     */
    private final OnCustomPicListener listener = new OnCustomPicListener() {

        @Override
        public void onCustomPic(AppCommon.ImagePreview imagePreview) {
            setCustomPicture(imagePreview.payload);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImagePreview);
            MainActivity.getThis().removeFragmentFromStack(AppCommon.FragmentType.ImageScribble);
            MainActivity.getThis().onBackPressed(TAG + "=>" + "OnCustomPicListener" + "=>onCustomPic");
        }
    };

    public ProfileFullImageFragment() {
        super();
        mFragmentType = AppCommon.FragmentType.ProfileFullImage;
    }

    public void setInitValues(Object arg) {
        if (arg == null) {
            return;
        }

        // Other argument types are ignored, and the contact is normalized before any use.
        if (arg instanceof AppCommon.MyContact) {
            mContact = (AppCommon.MyContact) arg;
            mContact.normalize();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        setProfileImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_full_image_fragment, container, false);

        RelativeLayout rlProfileHolder = view.findViewById(R.id.pfifRlProfileHolder);
        mIvPhoto = view.findViewById(R.id.pfifIvPhoto);
        mIvPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mTvDisplayChar = view.findViewById(R.id.pfifTvDisplayChar);
        mProgressBar = view.findViewById(R.id.pfifProgressBar);
        mProgressBar.setVisibility(View.GONE);

        rlProfileHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.black));
        setTitle(false);
        return view;
    }

    /**
     * With refresh false, the title comes from the current mContact. Your own number shows
     * "Profile photo", and any other contact shows its display name.
     */
    public void setTitle(boolean refresh) {
        if (refresh) {
            // Rereads the contact by phone number. If it is not found, mContact is kept and
            // the title is not changed.
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
            if (contact == null) {
                return;
            }
            mContact = contact;
        }

        String title;
        if (MainActivity.isSelf(mContact.phoneNumber)) {
            title = "Profile photo";
        } else {
            title = mContact.displayName;
        }
        MainActivity.getThis().setActionBarTitle(title, null);
    }

    private void setProfileImage() {
        // Any earlier load is cancelled first, so only one task can update the views.
        cancelUpdatePicture();

        mPicUpdate = new UpdatePictureAsyncTask(mFragmentType, mContact);

        mPicUpdate.init(mProgressBar, mIvPhoto, mTvDisplayChar, new UpdatePictureAsyncTask.OnUpdatePictureAsyncTaskListener() {
            @Override
            public void onUpdatePictureAsyncTask(boolean changed, boolean isPicPathAvailable, boolean isValidUri) {
                // The flags are only updated when the task reports a change. The menu is refreshed
                // either way.
                if (changed) {
                    mIsPicPathAvailable = isPicPathAvailable;
                    mIsValidUri = isValidUri;
                }

                MainActivity.getThis().invalidateOptionsMenu();
                // With neither a picture file nor a valid URI there is nothing to show, so the
                // screen is closed.
                if (!isPicPathAvailable && !isValidUri) {
                    MainActivity.getThis().onBackPressed();
                }
            }
        });
        mPicUpdate.setRequest(false);
        mPicUpdate.execute();
    }

    private void cancelUpdatePicture() {
        if (mPicUpdate != null) {
            // The task is cancelled with interruption allowed, and the reference is dropped so
            // that a later call starts fresh.
            mPicUpdate.cancel(true);
            mPicUpdate = null;
        }
    }

    /**
     * Only a profile image update restarts the loader. Any call also refreshes the menu.
     */
    public void update(boolean isProfileImageUpdate) {
        if (isProfileImageUpdate) {
            setProfileImage();
        }
        MainActivity.getThis().invalidateOptionsMenu();
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean showCamera = true;
        Drawable xDrawable = BitmapUtils.getColorFilter(R.drawable.ic_menu_edit, Color.WHITE, MainActivity.getColorAppIcon(true));

        // For a group, the change-picture item is hidden when the group cannot be found, your role
        // is unknown, or you are a plain participant.
        if (mContact.isGroup) {
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
            MOCA_GROUP_ROLE xRole = group == null ? null : group.getContactRoleOfGroup(mContact.gid, MainActivity.mLoginInfo.mobileNo);
            if (xRole == null || (xRole == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT)) {
                showCamera = false;
            }
        } else {
            //Self view only can set/remove profile pic
            if (!MainActivity.isSelf(mContact.phoneNumber)) {
                showCamera = false;
            }
        }

        menu.findItem(R.id.action_chat_more_menu).setIcon(xDrawable).setVisible(showCamera).setTitle(Lang.getText("D329", "Change picture")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        xDrawable = BitmapUtils.getColorFilter(R.drawable.ic_share, Color.WHITE, MainActivity.getColorAppIcon(true));

        boolean showShare = true;

        // Sharing is offered only for other contacts and only when a local picture file is
        // available. A valid URI alone does not enable it.
        if (MainActivity.isSelf(mContact.phoneNumber)) {
            showShare = false;
        } else if (!mIsPicPathAvailable) {
            showShare = false;
        }

        menu.findItem(R.id.action_share).setIcon(xDrawable).setVisible(showShare).setTitle(Lang.getText("D236", "Share")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_chat_more_menu) {

            if (mContact.isGroup) {
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                // A disabled group blocks the change with a toast. A group that cannot be found
                // does not block it.
                if (group != null && !group.isEnabled) {
                    ToastMgr.add(Lang.getText("", "Group was disabled by admin"), mFragmentType.ordinal());
                    return true;
                }
            }
            // The popup is told whether a current picture exists, using either flag.
            CustomPicturePopup.show(MainActivity.getThis(), false, mIsPicPathAvailable || mIsValidUri, mContact);
        } else if (id == R.id.action_share) {
            if (mIsPicPathAvailable) {
                share(mContact.downloadedPath);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    private void share(String path) {
        try {
            String ext = FileUtils.getFileExtFromPath(path);
            // The picture is copied to a fixed temp name that keeps the file extension, and the
            // previous copy is deleted first. For example, if the extension is "jpg", the copy is
            // "sharepic.jpg" in the temp directory.
            String sharePath = FileUtils.getTempDir() + "sharepic." + ext;
            FileUtils.deleteFile(sharePath);


            if (FileUtils.copyFile(path, sharePath)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");

                File file = new File(sharePath);
                // The copy is exposed through a FileProvider whose authority is the package name
                // plus ".provider". That authority must match the provider declared for the app.
                Uri uri = FileProvider.getUriForFile(MainActivity.getThis(), MainActivity.getThis().getPackageName() + ".provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                startActivity(Intent.createChooser(intent, Lang.getText("", "Share file using")));
            }
        } catch (Exception e) {
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStop() {
        // Popups and the running loader are closed when the screen stops, so they do not outlive
        // it.
        CustomPicturePopup.dismiss();
        CustomPicturePopup.dismissDialogRemoveConfirm();
        cancelUpdatePicture();
        super.onStop();
    }

    /**
     * Returns true only while the attached screen is active and shows the given target. A
     * non-empty gid takes precedence over whom. For example, gid "g1" with a contact that is not a
     * group returns false even if whom matches its phone number.
     */
    public static boolean isMatch(String whom, String gid) {

        if (mThis == null || getThis().mContact == null) {
            return false;
        }
        if (TextUtils.isEmpty(whom) && TextUtils.isEmpty(gid)) {
            return false;
        }

        if (!mThis.isActiveView()) {
            return false;
        }

        if (!TextUtils.isEmpty(gid)) {
            if (getThis().mContact.isGroup) {
                return getThis().mContact.gid.equals(gid);
            }
            return false;
        } else if (!TextUtils.isEmpty(whom)) {
            return getThis().mContact.phoneNumber.equals(whom);
        }

        return false;
    }

    public static boolean isActive() {
        return mThis != null && mThis.isActiveView();
    }

    private static void setThis(ProfileFullImageFragment fragment) {
        mThis = fragment;
    }

    public static ProfileFullImageFragment getThis() {
        return mThis;
    }

    public void onActivityResults(int requestCode, String picPath) {
        // Request codes 1107 and 1106 first send the picture through the image preview screen. Any
        // other code applies it directly.
        if (requestCode == 1107 || requestCode == 1106) {

            AppCommon.ImagePreview item = new AppCommon.ImagePreview(AppCommon.ChatType.FtImage);
            // The time-based suffix gives each preview entry a different id.
            item.id = "override" + System.currentTimeMillis();
            item.payload = picPath;
            item.file = new File(picPath);

            AppDataManager.getInstance().addImagePreviewList(item);

            if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {

                HashMap data = new HashMap<>();
                data.put("requestcode", String.valueOf(requestCode));
                // The preview screen receives the request code and the target, which is the group
                // id for groups and the phone number otherwise.
                data.put("whom", mContact.isGroup ? mContact.gid : mContact.phoneNumber);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, data);
                // The listener is registered after the switch, so onCustomPic is what applies the
                // picture once the preview is accepted.
                ImagePreviewViewPagerFragment.setCustomPicListener(listener);
            }
        } else {
            setCustomPicture(picPath);
        }
    }


    private void setCustomPicture(String path) {
        // A null group id applies the picture to your own profile.
        String groupID = mContact.isGroup ? mContact.gid : null;
        boolean result = MocaBridge.setCustomPic(mFragmentType, groupID, path);
        // The progress bar is only shown when the bridge accepts the request.
        if (result) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public interface OnCustomPicListener {
        void onCustomPic(AppCommon.ImagePreview imagePreview);
    }

}
