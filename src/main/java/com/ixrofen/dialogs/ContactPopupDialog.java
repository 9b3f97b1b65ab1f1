/*
 * Builds and shows a popup for one contact, group or broadcast entry, with its name, picture and a
 * row of chat, call, video and more buttons, or a single join button when meeting info is given.
 * show() inflates the view through prepareContentView(), which first re-resolves the contact in
 * setData() and then loads the picture in setImage(). It then sizes the dialog window after it is
 * shown. A shown popup records itself and its group id and phone number in static fields, so the
 * static update() can refresh its picture and unread-count title from elsewhere. Taps on the
 * picture and the end of each button animation both go to onCustomAnim(), which dismisses the
 * popup and then navigates.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.AppDataManager;
import com.ixrofen.BuddyProfileActivity;
import com.ixrofen.ContactMapFragment;
import com.ixrofen.ContactsPickerRecyclerviewFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.theme.CustomTheme;

public class ContactPopupDialog implements View.OnClickListener, CustomAnim.OnCustomAnimListener {
    private static final String TAG = "ContactPopupDialog";

    /**
     * Computed once when the class loads, so a later change in screen density is not picked up;
     * this is the side length of the fallback icon or initial letter.
     */
    private static final int CONTACT_POPUP_DEFAULT_IMG_SIZE = ScreenInfo.getDPIvalue(200);
    /**
     * Static, but rewritten on every prepareContentView() from the current theme before setImage()
     * reads it.
     */
    private static int CUSTOM_PIC_BG_COLOR;

    /**
     * The static fields below describe only the most recently shown popup, which update()
     * refreshes; showing another popup overwrites them.
     */
    private static ContactPopupDialog mThis;
    private static String mGid;
    private static String mPhoneNumber;
    /**
     * Only read in update(), where it is the first number of the "(x/y)" title prefix.
     */
    private static int mChatUnreadCount = 0;

    private final Context mContext;
    /**
     * Replaced in setData() by a freshly looked-up record, which can be null; every later method
     * checks for null before using it.
     */
    private AppCommon.MyContact mContact;
    private final String mGroupId;

    private AppCommon.MeetingInfo mMeetingInfo = null;

    /**
     * Window width in pixels, chosen in prepareContentView() and read by show().
     */
    private int mImageSizeAsDialogSize;

    private Dialog mDialog = null;

    private ImageView mIvImage, mIvGroupIndicator;
    private TextView mTvBuddyDisplayChar;
    private TextView mTvDisplayName;

    public ContactPopupDialog(Context context, AppCommon.MyContact contact, String groupId) {
        mContext = context;
        mContact = contact;
        mGroupId = groupId;
    }

    public ContactPopupDialog(Context context, AppCommon.MyContact contact, String groupId, AppCommon.MeetingInfo meetingInfo) {
        mContext = context;
        mContact = contact;
        mGroupId = groupId;

        mMeetingInfo = meetingInfo;
    }

    /**
     * Returns null when the contact cannot be resolved, and show() then returns without creating a
     * dialog.
     */
    private View prepareContentView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupInflatedView = inflater.inflate(R.layout.contact_popup_dialog, null);

        if (CustomTheme.isDarkTheme()) {
            CUSTOM_PIC_BG_COLOR = AppUtils.getResourceColor(R.color.darkTheme_contact_popup_bg);
        } else {
            CUSTOM_PIC_BG_COLOR = AppUtils.getResourceColor(R.color.custom_pic_default);
        }

        RelativeLayout rlDisplayName = popupInflatedView.findViewById(R.id.cpdRlDisplayName);
        mTvDisplayName = popupInflatedView.findViewById(R.id.cpdTvDisplayName);

        mIvGroupIndicator = popupInflatedView.findViewById(R.id.cpdIvGroupIndicator);
        mIvImage = popupInflatedView.findViewById(R.id.cpdIvImage);
        mTvBuddyDisplayChar = popupInflatedView.findViewById(R.id.cpdTvChar);

        ImageView ivChat = popupInflatedView.findViewById(R.id.cpdIvChat);
        ImageView ivCall = popupInflatedView.findViewById(R.id.cpdIvCall);
        ImageView ivVideoCall = popupInflatedView.findViewById(R.id.cpdIvVideo);
        ImageView ivMore = popupInflatedView.findViewById(R.id.cpdIvMore);

        RelativeLayout rlContentHolder = popupInflatedView.findViewById(R.id.cpdRlContentHolder);
        LinearLayout llFooter = popupInflatedView.findViewById(R.id.cpdLlFooter);

        RelativeLayout rlJoinHolder = popupInflatedView.findViewById(R.id.cpdRlJoinHolder);
        TextView tvJoin = popupInflatedView.findViewById(R.id.cpdTvJoin);
        LinearLayout llIconHolder = popupInflatedView.findViewById(R.id.cpdLlIconHolder);

        LinearLayout llVideoHolder = popupInflatedView.findViewById(R.id.cpdLlVideoHolder);
        LinearLayout llCallHolder = popupInflatedView.findViewById(R.id.cpdLlCallHolder);
        LinearLayout llChatHolder = popupInflatedView.findViewById(R.id.cpdLlChatHolder);
        LinearLayout llMoreHolder = popupInflatedView.findViewById(R.id.cpdLlMoreHolder);

        // Must run after mTvDisplayName and mIvGroupIndicator are found, because setData() writes
        // to them. The null check comes after it because setData() may replace mContact with null.
        setData();
        if (mContact == null) return null;

        // In map mode the picture area is hidden and the window is only 42, 48 or 52dp tall before
        // the footer, so setImage() is skipped and no picture is fetched.
        if (ContactMapFragment.isActive()) {
            rlContentHolder.setVisibility(View.GONE);
            if (ScreenInfo.XLARGE) {
                mImageSizeAsDialogSize = ScreenInfo.getDPIvalue(52);
            } else if (ScreenInfo.LARGE) {
                mImageSizeAsDialogSize = ScreenInfo.getDPIvalue(48);
            } else {
                mImageSizeAsDialogSize = ScreenInfo.getDPIvalue(42);
            }
        } else {
            mImageSizeAsDialogSize = ScreenInfo.getDPIvalue(ScreenInfo.XLARGE ? 375 : 275);
            setImage(true);
        }

        // Broadcast entries hide chat, call and video, leaving only the more button.
        boolean isBlastCast = mContact.isBlast;
        llCallHolder.setVisibility(isBlastCast ? View.GONE : View.VISIBLE);
        llVideoHolder.setVisibility(isBlastCast ? View.GONE : View.VISIBLE);
        llChatHolder.setVisibility(isBlastCast ? View.GONE : View.VISIBLE);

        llMoreHolder.setVisibility(View.VISIBLE);

        if (CustomTheme.isDarkTheme()) {
            rlDisplayName.setBackgroundColor(MainActivity.getColorPrimary());
            rlContentHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.darkTheme_contact_popup_bg));
            llFooter.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            rlJoinHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            llIconHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            tvJoin.setTextColor(MainActivity.getColorAppDisplayOppText());
        } else {
            rlDisplayName.setBackgroundColor(MainActivity.getColorAppIcon(false));
            rlContentHolder.setBackgroundColor(MainActivity.getColorAppBg());
            tvJoin.setTextColor(MainActivity.getColorAppDisplaySubText());
        }

        // With meeting info, the join button replaces the whole icon row, so the icon listeners
        // below are never attached.
        if (mMeetingInfo != null) {
            llIconHolder.setVisibility(View.GONE);
            rlJoinHolder.setVisibility(View.VISIBLE);

            CustomAnim.setOnAnimListener(rlJoinHolder, R.anim.zoom_out_in_btn_click, this);
        } else {
            llIconHolder.setVisibility(View.VISIBLE);
            rlJoinHolder.setVisibility(View.GONE);

            BitmapUtils.setSourceDrawableColorFilter(ivChat, MainActivity.getColorAppIcon(false));
            BitmapUtils.setSourceDrawableColorFilter(ivCall, MainActivity.getColorAppIcon(false));
            BitmapUtils.setSourceDrawableColorFilter(ivVideoCall, MainActivity.getColorAppIcon(false));
            BitmapUtils.setSourceDrawableColorFilter(ivMore, MainActivity.getColorAppIcon(false));

            // For your own number, chat, call and video are dimmed to 30% and get no listener, so
            // taps do nothing; more stays active.
            if (MainActivity.isSelf(mContact.phoneNumber)) {
                ivChat.setEnabled(false);
                ivChat.setAlpha(0.3F);
                ivCall.setEnabled(false);
                ivCall.setAlpha(0.3F);
                ivVideoCall.setEnabled(false);
                ivVideoCall.setAlpha(0.3F);
            } else {
                CustomAnim.setOnAnimListener(ivChat, R.anim.zoom_out_in_btn_click, this);

                // The condition reduces to deleted, or a group that is disabled or that you are
                // not in. In that case call and video are hidden, but chat keeps its listener.
                if (mContact.isDeleted || (mContact.isGroup && !(!mContact.isGroupDisabled && MocaBridge.amIInGroup(mContact.gid)))) {
                    llCallHolder.setVisibility(View.GONE);
                    llVideoHolder.setVisibility(View.GONE);
                } else {
                    CustomAnim.setOnAnimListener(ivCall, R.anim.zoom_out_in_btn_click, this);
                    CustomAnim.setOnAnimListener(ivVideoCall, R.anim.zoom_out_in_btn_click, this);
                }
            }

            CustomAnim.setOnAnimListener(ivMore, R.anim.zoom_out_in_btn_click, this);
        }

        return popupInflatedView;
    }

    /**
     * Swaps mContact for the stored record. With a group id, a broadcast is rebuilt from its
     * display name, and other groups are looked up by the phone number derived from the group id.
     * Without one, any contact other than yourself is looked up by phone number. Any of these
     * lookups may yield null.
     */
    private void setData() {
        if (mContact == null) return;

        if (!TextUtils.isEmpty(mGroupId)) {
            if (mContact.isBlast) {
                mContact = AppCommon.MyContact.getBlastGroupMsgContact(mContact.displayName);

                if (mContact != null) {
                    // setImage() picks the initial letter from uiDisplayName, so the rebuilt
                    // broadcast contact copies its display name there.
                    mContact.uiDisplayName = mContact.displayName;
                }
            } else {
                mContact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(mGroupId));
            }
        } else {
            if (!MainActivity.isSelf(mContact.phoneNumber)) {
                mContact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
            }
        }

        if (mContact == null) return;

        mContact.normalize();

        // Your own non-broadcast entry shows the login display name instead of the stored one.
        if (MainActivity.isSelf(mContact.phoneNumber) && !mContact.isBlast) {
            mContact.displayName = MainActivity.mLoginInfo.displayName;
        }

        // Normalizes a second time when the display name is still empty after the override above.
        if (TextUtils.isEmpty(mContact.displayName)) {
            mContact.normalize();
        }

        mTvDisplayName.setText(mContact.displayName);

        mIvGroupIndicator.setVisibility(mContact.isGroup ? View.VISIBLE : View.GONE);
    }

    /**
     * refreshPic true asks Moca for the picture path of yourself, a group or a contact. false, as
     * used by update(), keeps mContact.downloadedPath and does no fetch. Broadcasts always use
     * downloadedPath.
     */
    private void setImage(boolean refreshPic) {
        if (mContact == null) return;

        String picPath = mContact.downloadedPath;
        final String photoUri = mContact.photoUri;

        if (refreshPic && !mContact.isBlast) {
            if (MainActivity.isSelf(mContact.phoneNumber)) {
                picPath = MainActivity.mLoginInfo.selfPicPath;
                // Your own path is cached in the login info, so Moca is only asked when that cache
                // is empty.
                if (TextUtils.isEmpty(picPath)) {
                    picPath = Moca.instance().getProfilePicture(refreshPic);
                    MainActivity.mLoginInfo.selfPicPath = picPath;
                }
            } else if (mContact.isGroup){
                picPath = Moca.instance().getGroupPicture(mContact.gid, refreshPic);
            } else {
                picPath = Moca.instance().getContactPicture(mContact.phoneNumber, refreshPic);
            }
        }

        // A non-empty photoUri overrides every path chosen above.
        if (!TextUtils.isEmpty(photoUri)) {
            picPath = FileChooser.getPath(mContext, Uri.parse(photoUri));
        }

        Bitmap bitmap = null;
        boolean validImg = BitmapUtils.isValidImage(picPath);
        if (validImg) {
            try {
                // When the file has an orientation tag, it is rewritten in place, with source and
                // target the same path. Any failure is swallowed, and decoding below still runs on
                // the file as it is.
                ExifInterface Exif = new ExifInterface(picPath);
                int ExifImageOrientation = Exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (ExifImageOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    BitmapUtils.resizeAndExifRotate(picPath, picPath, -1, -1);
                }
            } catch (Exception e) {
            }

            bitmap = BitmapUtils.decodeBitmapFromFilepath(picPath, -1, -1);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvImage.getLayoutParams();
        int defaultImageMargin = ScreenInfo.getDPIvalue(10);
        int margin = defaultImageMargin;

        // 0 means a real picture is shown, filling the view with no margin. 1 means a fallback
        // icon or letter is shown with a 10dp margin.
        int scaleType;

        if (bitmap != null) {
            // Only a real picture is clickable, which opens the full-size image through onClick().
            mIvImage.setOnClickListener(this);
            scaleType = 0;
            margin = 0;

            mIvImage.setColorFilter(null);
        } else {
            scaleType = 1;

            mIvImage.setOnClickListener(null);

            // Fallback order: a group icon for non-broadcast groups, then the contact's initial
            // letter if one exists, then a generic profile icon.
            if (mContact.isGroup && !mContact.isBlast) {
                bitmap = BitmapUtils.decodeBitmapFromResource(R.drawable.group, -1, -1);

                mIvImage.setColorFilter(Color.WHITE); // to whiten the image, we have white icon.

                mIvImage.setBackground(BitmapUtils.getColoredCircle(CUSTOM_PIC_BG_COLOR, 200));

                mTvBuddyDisplayChar.setVisibility(View.GONE);

            } else if (!TextUtils.isEmpty(AppCommon.getCharForCustomPic(mContact.uiDisplayName))) {

                // In the letter case bitmap stays null, so the ImageView stays hidden and is
                // cleared at the end.
                mIvImage.setVisibility(View.GONE);
                mIvImage.setBackground(null);

                mTvBuddyDisplayChar.setVisibility(View.VISIBLE);
                mTvBuddyDisplayChar.setText(AppCommon.getCharForCustomPic(mContact.uiDisplayName));

                // The white theme keeps the letter's colors from the layout.
                if (!CustomTheme.isWhiteTheme()) {
                    if (CustomTheme.isDarkTheme()) {
                        mTvBuddyDisplayChar.setTextColor(AppUtils.getResourceColor(R.color.custom_pic_default));
                        mTvBuddyDisplayChar.setBackground(BitmapUtils.getColoredCircle(CUSTOM_PIC_BG_COLOR, 200, MainActivity.getColorAppDisplayText()));
                    } else {

                        mTvBuddyDisplayChar.setTextColor(AppUtils.getResourceColor(R.color.custom_pic_default));
                        // Recolors the existing shape background when it is a GradientDrawable,
                        // keeping its shape; otherwise the background becomes a plain rectangle of
                        // the color.
                        Drawable background = mTvBuddyDisplayChar.getBackground();
                        if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(MainActivity.getColorPrimaryDark());
                        } else {
                            mTvBuddyDisplayChar.setBackgroundColor(MainActivity.getColorPrimaryDark());
                        }
                    }
                }
            } else {

                mIvImage.setVisibility(View.VISIBLE);

                // The default icon is cropped round at 200dp before the white filter is applied.
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.profile_icon);
                int pic_size = ScreenInfo.getDPIvalue(200);
                bitmap = BitmapUtils.getRoundedCroppedBitmap(bitmap, pic_size);

                mIvImage.setColorFilter(Color.WHITE); // to whiten the image, we have white icon.

                if (CustomTheme.isDarkTheme()) {
                    mIvImage.setBackground(BitmapUtils.getColoredCircle(CUSTOM_PIC_BG_COLOR, 200));
                } else {
                    mIvImage.setBackground(BitmapUtils.getColoredCircle(AppUtils.getResourceColor(R.color.custom_pic_default), 200));
                }
            }
        }

        layoutParams.setMargins(0, margin, 0, margin);
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);

        // A real picture stretches with FIT_XY. A fallback bitmap gets a fixed 200dp square. The
        // letter case has no bitmap, so the letter view is sized instead.
        if (scaleType == 0) {
            mIvImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (bitmap != null) {
            layoutParams.width = layoutParams.height = CONTACT_POPUP_DEFAULT_IMG_SIZE;
        } else {
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mTvBuddyDisplayChar.getLayoutParams();

            layoutParams1.width = layoutParams1.height = CONTACT_POPUP_DEFAULT_IMG_SIZE;
        }

        // Needed when update() calls again after a letter was shown, so that a newly found picture
        // replaces the letter.
        if (bitmap != null) {
            mTvBuddyDisplayChar.setVisibility(View.GONE);
            mIvImage.setVisibility(View.VISIBLE);
        }

        // Passing null in the letter case clears any earlier picture.
        mIvImage.setImageBitmap(bitmap);
    }

    public void show() {
        // A contact that resolves to null later is caught by the null return from
        // prepareContentView().
        if (mContact == null) return;

        View contentView = prepareContentView();
        if (contentView == null) return;

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(contentView);
        mDialog.setCanceledOnTouchOutside(true);

        // One-element array holding the computed window parameters; it stays null if the dialog
        // has no window.
        final WindowManager.LayoutParams[] layoutParams = {null};
        Window window = mDialog.getWindow();
        if (window != null) {
            layoutParams[0] = new WindowManager.LayoutParams();
            layoutParams[0].copyFrom(window.getAttributes());
            layoutParams[0].width = mImageSizeAsDialogSize;
            // 96dp is added for the name bar and footer. For example, a non-map popup on a
            // non-XLARGE screen is 275dp wide and 371dp tall, placed 85dp from the top.
            layoutParams[0].height = mImageSizeAsDialogSize + ScreenInfo.getDPIvalue(96);
            layoutParams[0].gravity = Gravity.TOP;
            layoutParams[0].y = ScreenInfo.getDPIvalue(85);
            // Map mode keeps the small height, for example 42+96=138dp, but widens to 275 or 375dp
            // and centers the window.
            if (ContactMapFragment.isActive()) {
                layoutParams[0].width = ScreenInfo.getDPIvalue(ScreenInfo.XLARGE ? 375 : 275);
                layoutParams[0].gravity = Gravity.CENTER;
            }
        }

        mDialog.show();

        // To set the width and height, must be applied after showing the dialog
        if (layoutParams[0] != null) {
            mDialog.getWindow().setAttributes(layoutParams[0]);
        }

        // Registered only after a successful show, so update() never sees a popup that failed to
        // build.
        mThis = this;
        mGid = mGroupId;
        mPhoneNumber = mContact.phoneNumber;
    }

    /**
     * Only the picture uses a plain click listener; it reuses the animation-end path so both kinds
     * of input behave the same.
     */
    @Override
    public void onClick(View v) {
        onCustomAnim("end", v);
    }

    @Override
    public void onCustomAnim(String animName, View view) {
        // Ignores every animation stage but "end". The popup is dismissed before navigation, and
        // each branch also closes an open buddy profile screen first.
        if (animName.equals("end")) {
            dismiss();

            switch (view.getId()) {
                case R.id.cpdIvImage:
                    closeBuddyProfile();
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ProfileFullImage, mContact);
                    break;
                case R.id.cpdIvChat:
                    closeBuddyProfile();
                    MainActivity.getThis().doMcChat(mContact.phoneNumber);
                    break;
                case R.id.cpdIvCall:
                    closeBuddyProfile();
                    // Group calls open the contact picker with the static mGid, which is the group
                    // id of the last shown popup.
                    if (mContact.isGroup) {
                        ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, mGid, null);
                    } else {
                        MocaBridge.callStart(mContact.phoneNumber, false);
                    }
                    break;
                case R.id.cpdIvVideo:
                    closeBuddyProfile();
                    if (mContact.isGroup) {
                        ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.GroupVideoCall, mGid, null);
                    } else {
                        MocaBridge.callStart(mContact.phoneNumber, true);
                    }
                    break;
                case R.id.cpdIvMore:
                    closeBuddyProfile();
                    // For yourself, more opens your own profile, and broadcasts go to the buddy
                    // profile.
                    if (MainActivity.isSelf(mContact.phoneNumber) && !mContact.isBlast) {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Profile);
                    } else {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, mContact);
                    }
                    break;
                case R.id.cpdRlJoinHolder:
                    closeBuddyProfile();
                    MocaBridge.joinScheduledMeeting(mMeetingInfo);
                    break;
            }
        }
    }

    private void closeBuddyProfile() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().finish();
        }
    }

    /**
     * Safe to call repeatedly; clearing mDialog also makes update() ignore this popup from then
     * on.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * Does nothing unless the registered popup is still showing. When both group ids are set, only
     * they are compared, and the phone numbers are never checked even on a mismatch. The picture
     * refresh uses setImage(false), so no new fetch is made.
     */
    public static void update(String gid, String ph, int cUnreadCnt) {
        if (mThis == null) return;
        if (mThis.mDialog == null || !mThis.mDialog.isShowing()) return;

        if (mGid != null && gid != null) {
            if (mGid.equals(gid)) {
                mThis.setImage(false);
            }
        } else if (mPhoneNumber != null && ph != null) {
            if (mPhoneNumber.equals(ph)) {
                mThis.setImage(false);
            }
        }

        // With mChatUnreadCount still at 0 and cUnreadCnt 3, the title becomes "(0/3) Name". A
        // count of 0 or less leaves any earlier prefix in place.
        if (cUnreadCnt > 0) {
            mThis.mTvDisplayName.setText("(" + mChatUnreadCount +"/" + cUnreadCnt + ") " + mThis.mContact.displayName);
        }
    }
}
