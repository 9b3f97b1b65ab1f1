/*
 * Builds a titled, scrollable list of rows, shows it in a Dialog and reports the outcome to one
 * OnCustomPopupMenuItemClickListener. Callers construct it, call setItems, adjust size, gravity
 * and outside touch, then call showAsDialog, which builds the views in prepareMenuItems and
 * applies the layout settings to the dialog window. mIsResponseSent limits each menu object to one
 * callback. A tapped enabled row reports isOk true with its item, while dismiss, an outside touch
 * or a back press reports isOk false with a null item. The listener is called without a null
 * check, so setItems must run before showAsDialog.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupMenu {
    private static final String TAG = "CustomPopupMenu";
    private final Context mContext;
    private final int mId;
    private final String mTitle;
    /**
     * Either a Uri or a String file path; any other type leaves the title without an icon.
     */
    private Object mTitleResIconPath;
    /**
     * -1 means no resource icon; only the private constructor sets another value, which then takes
     * priority over mTitleResIconPath.
     */
    private int mTitleResIconId = -1;
    private final List<CustomPopupMenuItem> mMenuItems = new ArrayList<>();
    private CustomPopupMenu.OnCustomPopupMenuItemClickListener mListener;
    private int mGravity = Gravity.CENTER;
    /**
     * Set by the first callback and never reset, so one menu object reports at most once.
     */
    private boolean mIsResponseSent = false;
    /**
     * Pixels or a LayoutParams constant; CustomPicturePopup passes a value already converted from
     * dp.
     */
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private Dialog mDialog = null;
    private PopupWindow mPopupWindow = null;

    private boolean mIsOutsideTouchable = false;

    private CustomPopupMenu(Context context, int id, int titleResIconId, String title) {
        mContext = context;
        mId = id;
        mTitleResIconId = titleResIconId;
        mTitle = title;
    }

    public CustomPopupMenu(Context context, int id, Object titleResIconPath, String title) {
        mContext = context;
        mId = id;
        mTitleResIconPath = titleResIconPath;
        mTitle = title;
    }

    /**
     * Copies the list, not the items, so later changes to the caller's list don't reach this menu;
     * the listener replaces any earlier one.
     */
    public void setItems(List<CustomPopupMenuItem> items, OnCustomPopupMenuItemClickListener listener) {
        mMenuItems.clear();
        mMenuItems.addAll(items);
        mListener = listener;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Builds the views from the current title and items, so rows set after this call don't appear.
     */
    public void showAsDialog() {
        View menuView = prepareMenuItems();
        showAsDialog(menuView);
    }

    private void showAsDialog(View customPopupMenuView) {

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(customPopupMenuView);
        // With setOutsideTouchable(true), as CustomPicturePopup uses, a touch outside closes the
        // menu and fires the cancel callback below.
        mDialog.setCanceledOnTouchOutside(mIsOutsideTouchable);
        // Covers every way the dialog closes; after a row tap the flag is already set, so no
        // second callback follows.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mIsResponseSent) {
                    mIsResponseSent = true;
                    mListener.onCustomPopupMenuItemClick(mId, false, null);
                }
            }
        });
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        if (window!=null) {
            // Starts from the window's current attributes so only width, height and gravity
            // change; with a null window, a fresh LayoutParams with its defaults is applied.
            wmlp.copyFrom(window.getAttributes());
            wmlp.width = mWidth;
            wmlp.height = mHeight;
            wmlp.gravity = mGravity;
        }
        mDialog.show();
        mDialog.getWindow().setAttributes(wmlp);
    }

    /**
     * Prefers the popup window when one is set, else the dialog; false when neither exists.
     */
    public boolean isShowing() {
        if (mPopupWindow != null) {
            return mPopupWindow.isShowing();
        } else if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * Sends the cancel callback first, while the menu still counts as showing, then closes it; the
     * reference is cleared even if it was already hidden.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                if (!mIsResponseSent) {
                    mIsResponseSent = true;
                    mListener.onCustomPopupMenuItemClick(mId, false, null);
                }
                mPopupWindow.dismiss();
            }
            mPopupWindow = null;
        } else if (mDialog != null) {
            if (mDialog.isShowing()) {
                if (!mIsResponseSent) {
                    mIsResponseSent = true;
                    mListener.onCustomPopupMenuItemClick(mId, false, null);
                }
                // Rechecked because the listener may re-enter dismiss and null mDialog;
                // CustomPicturePopup's handler does exactly this.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
            mDialog = null;
        }
    }

    public void setAppBgColor(boolean isSet) {

    }

    public void setOutsideTouchable(boolean outsideTouchable) {
        mIsOutsideTouchable = outsideTouchable;
    }

    public void setMenuItemTitleLeftMargin(int marginDp) {
        int marginLeft = ScreenInfo.getDPIvalue(10);
    }

    /**
     * Returns a vertical layout: an optional title row, then a ScrollView with one row per item,
     * each row inflated from custom_popup_menu_item.
     */
    private View prepareMenuItems() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //set title
        if (!TextUtils.isEmpty(mTitle)) {
            View titleView = inflater.inflate(R.layout.custom_popup_menu_item, null);
            root.addView(titleView);
            RelativeLayout rlRoot = titleView.findViewById(R.id.cpmiRlRoot);
            RelativeLayout rlIcon = titleView.findViewById(R.id.cpmiRlIcon);
            ImageView ivIcon = titleView.findViewById(R.id.cpmiIvIcon);
            TextView tvTitle = titleView.findViewById(R.id.cpmiTvTitle);
            ImageView ivMore = titleView.findViewById(R.id.cpmiIvMore);
            ivIcon.setClipToOutline(true);

            rlRoot.setBackgroundColor(MainActivity.getColorAppDialogBg(false));
            //set icon
            if (mTitleResIconId != -1) {
                ivIcon.setImageResource(mTitleResIconId);
            } else if (mTitleResIconPath != null) {
                // The title icon is decoded to fit 28 by 28 dp, converted to pixels.
                int w=28;
                int h=28;
                int wd = ScreenInfo.getDPIvalue(w);
                int hd = ScreenInfo.getDPIvalue(h);

                Bitmap bmp = null;
                // A Uri is re-parsed from its string form, and a String is lower-cased before use
                // as a file path; a failed decode hides the icon area.
                if(mTitleResIconPath instanceof Uri)
                    bmp = BitmapUtils.decodeBitmapFromUri(Uri.parse(mTitleResIconPath.toString()), wd, hd , -1);
                else if (mTitleResIconPath instanceof String)
                    bmp =  BitmapUtils.decodeBitmapFromFilepath(((String)mTitleResIconPath).toLowerCase(), wd, hd);
                if (bmp != null) {
                    ivIcon.setImageBitmap(bmp);
                } else {
                    rlIcon.setVisibility(View.GONE);
                }
            } else {
                rlIcon.setVisibility(View.GONE);
            }

            //set title
            tvTitle.setText(mTitle);
            tvTitle.setTextColor(AppUtils.getResourceColor(R.color.colorCustomPopupTitleText));
            tvTitle.setTypeface(null, Typeface.BOLD);

            //hide more
            ivMore.setVisibility(View.INVISIBLE);
        }

        //set menu items
        ScrollView sv = new ScrollView(mContext);
        // Rows go into this inner layout, which scrolls inside the ScrollView when the list is
        // taller than the space it gets.
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        sv.addView(linearLayout);
        if(CustomTheme.isDarkTheme())
            sv.setBackgroundColor(MainActivity.getColorPrimary());
        root.addView(sv);

        //if one item has icon, mark others also
        boolean hasAnyIcon = false;
        // Example: resIds [gallery icon, -1] set hasAnyIcon, so the second row keeps an invisible
        // icon slot and both titles line up; if every resId is -1, each icon slot is removed with
        // GONE.
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (mMenuItems.get(i).resId != -1) {
                hasAnyIcon = true;
                break;
            }
        }
        for (int i = 0; i < mMenuItems.size(); i++) {
            View v = inflater.inflate(R.layout.custom_popup_menu_item, null);
            linearLayout.addView(v);
            RelativeLayout rlRoot = v.findViewById(R.id.cpmiRlRoot);
            RelativeLayout rlIcon = v.findViewById(R.id.cpmiRlIcon);
            ImageView ivIcon = v.findViewById(R.id.cpmiIvIcon);
            ivIcon.setClipToOutline(true);
            TextView tvTitle = v.findViewById(R.id.cpmiTvTitle);
            ImageView ivMore = v.findViewById(R.id.cpmiIvMore);
            //this menu id shows centred titles in the app text colour
            if (mId == 727663900) {
                tvTitle.setTextColor(MainActivity.getColorAppText());
                tvTitle.setGravity(Gravity.CENTER);
            }
            final CustomPopupMenuItem item = mMenuItems.get(i);
            //set icon
            if (hasAnyIcon) {
                if (item.resId != -1) {
                    ivIcon.setImageResource(item.resId);
                } else {
                    //leave space if item doesn't have icon
                    rlIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                //hide icon area if doesn't have icon in any one items
                rlIcon.setVisibility(View.GONE);
            }

            //set title
            tvTitle.setText(item.title);

            //show more
            if (!item.hasMore) {
                // INVISIBLE rather than GONE keeps the arrow's space, so titles align with rows
                // that do show it.
                ivMore.setVisibility(View.INVISIBLE);
            }

            if(CustomTheme.isDarkTheme())
                rlRoot.setBackgroundColor(MainActivity.getColorPrimary());

            // Only enabled rows get a click listener; disabled rows stay inert, with grey titles
            // and a disabled more icon.
            if (item.isEnabled) {
                rlRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The callback goes out before dismiss, so dismiss finds the flag set and
                        // sends no cancel.
                        if (!mIsResponseSent) {
                            mIsResponseSent = true;
                            mListener.onCustomPopupMenuItemClick(mId, true, item);
                        }
                        dismiss();
                    }
                });
                // In dark theme only enabled titles take the display text colour; disabled ones
                // stay grey.
                if(CustomTheme.isDarkTheme())
                    tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
            } else {
                tvTitle.setTextColor(Color.GRAY);
                if (item.hasMore)
                    BitmapUtils.setImageButtonEnabled(false, ivMore, R.drawable.menu);
            }

        }
        return root;
    }

    /**
     * Holder for one row; the listener tells rows apart by id, and resId -1 means no icon.
     */
    public static class CustomPopupMenuItem {
        public String id;
        public int resId;
        public String title;
        public boolean isVisible = true;
        public boolean isEnabled;
        /**
         * Package-private; when true the row shows the more icon.
         */
        boolean hasMore;
        public String count = null;

        public CustomPopupMenuItem(String id, int resId, String title, boolean isEn, boolean hasMore) {
            this.id = id;
            this.resId = resId;
            this.title = title;
            this.isEnabled = isEn;
            this.hasMore = hasMore;
        }

        /**
         * Builds an enabled row without the more icon.
         */
        public CustomPopupMenuItem(String id, int resId, String title) {
            this(id, resId, title, true, false);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * menuId echoes the id given to the constructor; item is null whenever isOk is false.
     */
    public interface OnCustomPopupMenuItemClickListener {
        void onCustomPopupMenuItemClick(int menuId, boolean isOk, CustomPopupMenuItem item);
    }
}
