/*
 * Loads the user's own, a contact's or a group's profile picture off the UI thread, then shows it
 * in an ImageView, or shows a single display character in a TextView when only a bundled default
 * icon is available. A constructor picks the mode (self, full image, buddy screen), and init must
 * then supply the views, listener and placeholder colour before execute. doInBackground first
 * tries a file path from the contact or from Moca, then the contact's photo URI, then a bundled
 * drawable, and records which source worked in fields. onPostExecute reads those fields on the UI
 * thread to choose which views to show, then reports the flags to the listener.
 */
package com.ixrofen.apputils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.SettingsDataManager;
import com.ixrofen.theme.CustomTheme;

public class UpdatePictureAsyncTask extends AsyncTask<Void, Integer, android.graphics.Bitmap> {

    private static final String TAG = "UpdatePictureAsyncTask";

    /**
     * 72dp converted to pixels when the task is constructed; used both as the crop size of rounded
     * bitmaps and as the size of the placeholder circle.
     */
    private final int PROFILE_BG_ICON_SIZE = ScreenInfo.getDPIvalue(72);
    /**
     * Assigned only in init, from the current theme; it stays 0 if init is never called.
     */
    private int mCustomPicBgColor;

    public interface OnUpdatePictureAsyncTaskListener {
        /**
         * As called from onPostExecute, isSet is always true; the other two flags tell which
         * source produced a decoded picture.
         */
        void onUpdatePictureAsyncTask(boolean isSet, boolean isValidDownloadedPath, boolean isValidUri);
    }
    private OnUpdatePictureAsyncTaskListener mListener;
    private final AppCommon.MyContact mContact;
    private ProgressBar mProgressBar;
    private ImageView mImageView;

    private TextView mTvBuddyDisplayChar;
    private String mDisplayChar = "";
    /**
     * Written in doInBackground and read in onPostExecute; true when the picture is a bundled
     * drawable rather than a real one.
     */
    private boolean mOutIsDefaultRes = false;
    private boolean mIsRequest = false;
    private boolean mIsSelf = false;
    private boolean mIsFullImage = false;
    /**
     * True only through the first constructor; a real picture is then returned unrounded.
     */
    private boolean mIsBuddyActivity = false;
    private boolean mIsValidDownloadPath = false;
    private boolean mIsValidUri = false;

    public UpdatePictureAsyncTask(boolean isFullImage, AppCommon.MyContact contact) {
        mContact = contact;
        if (MainActivity.isSelf(contact.phoneNumber))
            mIsSelf = true;
        mIsFullImage = isFullImage;
        mIsBuddyActivity = true;
    }

    /**
     * Full-image mode is chosen only for ProfileFullImage; this path never sets buddy mode.
     */
    public UpdatePictureAsyncTask(AppCommon.FragmentType type, AppCommon.MyContact contact) {
        mContact = contact;
        if (MainActivity.isSelf(contact.phoneNumber))
            mIsSelf = true;
        if (type == AppCommon.FragmentType.ProfileFullImage) {
            mIsFullImage = true;
        }
    }

    /**
     * Must run before execute; a null progress bar or ImageView makes the matching UI steps skip.
     */
    public void init(ProgressBar progressBar, ImageView imageView, TextView buddyDisplayChar, OnUpdatePictureAsyncTaskListener listener) {
        mProgressBar = progressBar;
        mImageView = imageView;
        mTvBuddyDisplayChar = buddyDisplayChar;
        mListener = listener;
        if (CustomTheme.isDarkTheme()) {
            mCustomPicBgColor = AppUtils.getResourceColor(R.color.darkTheme_contact_popup_bg);
        } else {
            mCustomPicBgColor = AppUtils.getResourceColor(R.color.custom_pic_default);
        }
    }

    /**
     * Call before execute; when true, a fresh path is fetched through Moca instead of the cached
     * downloadedPath.
     */
    public void setRequest(boolean isRequest) {
        mIsRequest = isRequest;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressBar == null)
            return;
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setBackgroundColor(0);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        try {
            publishProgress(1);

            String path = null;
            String downloadPath = null;
            String uri = null;
            boolean isGroup = false;

            if (mIsSelf) {
                // When the user's own picture is private to nobody, a temp-dir file named after
                // the login mobile number is read instead of asking Moca.
                boolean isProfilePicturePrivate = SettingsDataManager.getInstance().getSettings().privacy.profilePicture == MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal();
                if (isProfilePicturePrivate) {
                    downloadPath = FileUtils.getTempDir() + MainActivity.mLoginInfo.mobileNo + ".jpg";
                } else {
                    downloadPath = Moca.instance().getProfilePicture(mIsRequest);
                }
            } else {
                if (mContact != null) {
                    // Normalized before its fields are read; a non-empty gid marks a group.
                    mContact.normalize();
                    downloadPath = mContact.downloadedPath;
                    uri = mContact.photoUri;
                    isGroup = !TextUtils.isEmpty(mContact.gid);

                    // With a request, the Moca result replaces the stored downloadedPath, with
                    // download set to true.
                    if (mIsRequest) {
                        if (isGroup) {
                            boolean download = true;
                            downloadPath = Moca.instance().getGroupPicture(mContact.gid, download);
                        } else {
                            boolean download = true;
                            downloadPath = Moca.instance().getContactPicture(mContact.phoneNumber, download);
                        }
                    }
                }
            }
            // Checked before and after decoding so a cancelled task returns null without touching
            // files or views.
            if (isCancelled()) {
                return null;
            }

            // The file path is used only if BitmapUtils accepts it as an image; otherwise the
            // photo URI, if any, is tried.
            boolean isValidBitmap = BitmapUtils.isValidImage(downloadPath);
            if (isValidBitmap) {
                path = downloadPath;
                // Stays -1 except on one manufacturer's devices, where 512 is passed as both
                // decode dimensions.
                int size = -1;
                if (Build.MANUFACTURER.equalsIgnoreCase("vivo"))
                    size = 512;
                // Any orientation tag other than undefined, including normal, triggers
                // resizeAndExifRotate, which writes its output back over the same file.
                boolean isRotate = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) != ExifInterface.ORIENTATION_UNDEFINED;
                if (isRotate) {
                    BitmapUtils.resizeAndExifRotate(path, path, -1, -1);
                }

                bitmap = BitmapUtils.decodeBitmapFromFilepath(path, size, size);
                boolean isValid = bitmap != null;
                // The path used, possibly the fresh Moca one, is stored back on the contact.
                if (mContact != null) {
                    mContact.downloadedPath = path;
                }
                // True only when the file decoded to a bitmap.
                mIsValidDownloadPath = isValid;
            } else if (!TextUtils.isEmpty(uri)) {
                Uri mUri = Uri.parse(uri);
                bitmap = BitmapUtils.decodeBitmapFromUri(mUri);
                mIsValidUri = bitmap != null;
            }

            if (isCancelled()) {
                return null;
            }

            // Fallback to a bundled drawable; the group icon is chosen only for a non-self contact
            // with a gid, otherwise the profile icon.
            if (bitmap == null) {
                mOutIsDefaultRes = true;
                publishProgress(2);
                int res = 0;
                if (mIsSelf) {
                    res = R.drawable.profile_icon;
                    bitmap = BitmapFactory.decodeResource(MainActivity.getThis().getResources(), res);
                } else {
                    if (isGroup) {
                        res = R.drawable.group;
                    } else {
                        res = R.drawable.profile_icon;
                    }
                    bitmap = BitmapFactory.decodeResource(MainActivity.getThis().getResources(), res);
                }
            }

            mDisplayChar = "";
            // A display character is computed only for default pictures, from the login display
            // name for self or the contact's uiDisplayName; contacts whose isGroup field is set
            // keep an empty string.
            if (mOutIsDefaultRes) {
                if (mIsSelf) {
                    mDisplayChar = AppCommon.getCharForCustomPic(MainActivity.mLoginInfo.displayName);
                } else if (!mContact.isGroup) { // If it's contact
                    mDisplayChar = AppCommon.getCharForCustomPic(mContact.uiDisplayName);
                }
            }

            // Full-image mode returns the bitmap uncropped. Otherwise, a default picture is
            // rounded only when there is no display character, because a character replaces it on
            // screen, and a real picture is rounded unless in buddy mode.
            if (!mIsFullImage) {
                if (mOutIsDefaultRes) {
                    // Display character NOT found => display Bitmap; otherwise only the character text is shown
                    if (TextUtils.isEmpty(mDisplayChar)) {
                        bitmap = BitmapUtils.getRoundedCroppedBitmap(bitmap, PROFILE_BG_ICON_SIZE);
                    }
                } else {
                    if (!mIsBuddyActivity) { // buddy activity keeps the bitmap unconverted
                        bitmap = BitmapUtils.getRoundedCroppedBitmap(bitmap, PROFILE_BG_ICON_SIZE);
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // An exception anywhere above is swallowed, so the bitmap and flags reflect whatever was
        // reached; the result may be null.
        return bitmap;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mProgressBar == null)
            return;
        // 1 is sent at the start and 2 when falling back to a default; both just keep the bar
        // visible.
        int progress = values[0];
        if (progress == 1 || progress == 2) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setBackgroundColor(0);
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);

            if (mImageView != null) {
                // Three outcomes: default with a character shows only the TextView; default
                // without a character shows a white-tinted icon on a coloured circle; a real
                // picture shows untinted.
                if (mOutIsDefaultRes) {
                    if (!TextUtils.isEmpty(mDisplayChar)) {
                        mImageView.setVisibility(View.GONE);

                        mTvBuddyDisplayChar.setText(mDisplayChar);
                        mTvBuddyDisplayChar.setVisibility(View.VISIBLE);
                        // The white theme keeps the TextView's existing colours. The dark theme
                        // sets a 200-sized coloured circle. Other themes recolour an existing
                        // GradientDrawable background, or set a flat background colour, to the
                        // primary dark colour.
                        if (!CustomTheme.isWhiteTheme()) {
                            if (CustomTheme.isDarkTheme()) {
                                mTvBuddyDisplayChar.setTextColor(AppUtils.getResourceColor(R.color.custom_pic_default));
                                Drawable coloredCircle = BitmapUtils.getColoredCircle(mCustomPicBgColor, 200, MainActivity.getColorAppDisplayText());
                                mTvBuddyDisplayChar.setBackground(coloredCircle);
                            } else {
                                mTvBuddyDisplayChar.setTextColor(AppUtils.getResourceColor(R.color.custom_pic_default));
                                Drawable backgroundDrawable = mTvBuddyDisplayChar.getBackground();
                                if (backgroundDrawable instanceof GradientDrawable) {
                                    GradientDrawable shapeDrawable = (GradientDrawable) backgroundDrawable;
                                    int color = MainActivity.getColorPrimaryDark();
                                    shapeDrawable.setColor(color);
                                } else {
                                    int color = MainActivity.getColorPrimaryDark();
                                    mTvBuddyDisplayChar.setBackgroundColor(color);
                                }
                            }
                        }
                    } else {
                        // In full-image mode the ImageView's visibility is left as the caller set
                        // it.
                        if (!mIsFullImage) {
                            mImageView.setVisibility(View.VISIBLE);
                        }
                        mTvBuddyDisplayChar.setVisibility(View.GONE);
                        mImageView.setColorFilter(Color.WHITE);

                        Drawable coloredCircle = BitmapUtils.getColoredCircle(mCustomPicBgColor, PROFILE_BG_ICON_SIZE);
                        mImageView.setBackground(coloredCircle);
                        mImageView.setImageBitmap(result);
                    }
                } else {
                    mImageView.setColorFilter(null);
                    mImageView.setVisibility(View.VISIBLE);
                    mTvBuddyDisplayChar.setVisibility(View.GONE);
                    mImageView.setImageBitmap(result);
                }

                // A real picture clears any circle background left on a reused ImageView by an
                // earlier placeholder run.
                if (!mOutIsDefaultRes) {
                    mImageView.setBackground(null);
                }
            }
            // Needs the listener from init; if it is null, the exception is swallowed and no
            // callback happens.
            mListener.onUpdatePictureAsyncTask(true, mIsValidDownloadPath, mIsValidUri);
        } catch (Exception ignore) {
        }
    }
}
