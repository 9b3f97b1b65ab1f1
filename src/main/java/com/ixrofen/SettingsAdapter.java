/*
 * Backs a settings ListView. It holds a copy of the setting items and restyles each recycled row
 * from the item's flags: info, header, enabled, subtitle, checkbox and edit. Headers cannot be
 * clicked, and icons are shown as-is, tinted gray, or kept in color for the theme item. A row's
 * email editor writes the entered address into its item and passes it to the listener given to
 * setData, so setData must run before a save button is pressed.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CallForwardQRDialog;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseAdapter {

    private static final String TAG = "SettingsAdapter";

    private final List<AppCommon.SettingItem> mSettingItems = new ArrayList<>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * -1 means "not loaded". The constructor fills it once from MainActivity, and it is reused as
     * the background of every non-info row.
     */
    private int mAppBgLiteColor = -1;
    private CallForwardQRDialog.OnCFQRListener mListener;

    SettingsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mAppBgLiteColor == -1)
            mAppBgLiteColor = MainActivity.getColorAppBgLite(); // Call once to init this
    }

    /**
     * The listener is replaced on each call. Null or empty input still clears the list and
     * notifies the view, so it leaves an empty list.
     */
    public void setData(List<AppCommon.SettingItem> settingItems, CallForwardQRDialog.OnCFQRListener listener) {
        mListener = listener;
        mSettingItems.clear();
        if (settingItems == null || settingItems.size() == 0) {
            notifyDataSetChanged();
            return;
        }

        // Copies element references only. Later changes to the caller's list do not reach the
        // adapter, but edits to an item, such as subTitle and isEdit, are shared.
        mSettingItems.addAll(settingItems);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSettingItems.size();
    }

    @Override
    public AppCommon.SettingItem getItem(int i) {
        return mSettingItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across setData calls.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {

        AppCommon.SettingItem item = mSettingItems.get(position);

        return !item.isHeader; // Don't allow click on Header
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        AppCommon.SettingItem item;
        final ViewHolder holder;

        // Views are looked up once per inflated row and kept in a ViewHolder tag; recycled rows
        // reuse that holder.
        if (view == null) {
            view = mInflater.inflate(R.layout.setting_item_row, viewGroup, false);
            holder = new ViewHolder();

            holder.rlRoot = view.findViewById(R.id.settingirRlRoot);
            holder.ivIcon = view.findViewById(R.id.settingirIvPhoto);
            holder.tvTitle = view.findViewById(R.id.settingirTvTitle);
            holder.tvSubTitle = view.findViewById(R.id.settingirTvSubTitle);
            holder.cbSelected = view.findViewById(R.id.settingirCbSelected);
            holder.llWebAccess = view.findViewById(R.id.settingirLLWebAccess);
            holder.etEmail = view.findViewById(R.id.settingirETWebEmail);
            holder.btEmailSave = view.findViewById(R.id.settingirETWebEmailSave);
            // Makes taps reach the list row instead of toggling the box; its checked state comes
            // only from item.isCheckBoxChecked.
            holder.cbSelected.setClickable(false);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        item = getItem(i);

        if (item.isInfo) {

            // Different background for info items
            if (CustomTheme.isDarkTheme())
                holder.rlRoot.setBackgroundColor(Color.DKGRAY);
            else
                holder.rlRoot.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.rlRoot.setBackgroundColor(mAppBgLiteColor);
        }

        // Icons
        if (item.resId != -1) {
            // These ids show their icon in its own colors. clearColorFilter removes any tint left
            // on a recycled view.
            if (item.id == AppCommon.SettingsIds.Profile
                    || item.id == AppCommon.SettingsIds.Account
                    || item.id == AppCommon.SettingsIds.Notifications
                    || item.id == AppCommon.SettingsIds.InviteAFriend
                    || item.id == AppCommon.SettingsIds.PrivacyFilter
                    || item.id == AppCommon.SettingsIds.WebAccess
            ) { // Don't change the icon color
                holder.ivIcon.setImageResource(item.resId);
                holder.ivIcon.clearColorFilter();
            } else {
                // The bitmap is decoded on every bind. Every other id except Theme is recolored
                // gray and then tinted with the app text color.
                Bitmap iconBitmap = BitmapFactory.decodeResource(mContext.getResources(), item.resId);
                if (item.id != AppCommon.SettingsIds.Theme) { // Let theme icons keep colors
                    iconBitmap = BitmapUtils.getColoredBitmap(Color.GRAY, iconBitmap);
                    // Applies only to the tinted icons.
                    holder.ivIcon.setColorFilter(MainActivity.getColorAppText());
                } else
                    holder.ivIcon.clearColorFilter();
                holder.ivIcon.setImageBitmap(iconBitmap);
            }

            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivIcon.setVisibility(View.INVISIBLE); // INVISIBLE keeps width saved for gravity
        }

        // Disabled rows gray out the title, subtitle and checkbox text. For enabled rows only the
        // title is reset here; the subtitle and checkbox colors are reset in their own branches
        // below.
        if (item.isEnabled)
            holder.tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
        else {
            holder.tvTitle.setTextColor(Color.LTGRAY);
            holder.tvSubTitle.setTextColor(Color.LTGRAY);
            holder.cbSelected.setTextColor(Color.LTGRAY);
        }

        // Info items override the title color set just above, whether enabled or not.
        if (item.isInfo) {
            // Different color for the title of info items
            holder.tvTitle.setTextColor(Color.GRAY);
        }

        holder.tvTitle.setText(item.title);
        holder.tvTitle.setVisibility(View.VISIBLE);

        if (item.isHeader) {
            // INVISIBLE rather than GONE keeps the title's space, and the header text is drawn
            // bold in the subtitle view with the opposite display color.
            holder.tvTitle.setVisibility(View.INVISIBLE);
            holder.tvSubTitle.setText(item.title); // tvTitle is invisible for headers
            holder.tvSubTitle.setVisibility(View.VISIBLE);
            holder.tvSubTitle.setTextColor(MainActivity.getColorAppDisplayOppText());
            holder.tvSubTitle.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (!TextUtils.isEmpty(item.subTitle)) {
            holder.tvSubTitle.setText(item.subTitle);
            // hideSubTitle hides the subtitle even when it has text.
            holder.tvSubTitle.setVisibility(item.hideSubTitle ? View.GONE : View.VISIBLE);
            holder.tvSubTitle.setTypeface(Typeface.DEFAULT);
            // Different color for the sub-text
            if (item.isEnabled)
                holder.tvSubTitle.setTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
        } else
            holder.tvSubTitle.setVisibility(View.GONE);

        if (item.isCheckBoxReq) {
            // Different color for the check box text
            if (item.isEnabled)
                holder.cbSelected.setTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
            holder.cbSelected.setVisibility(View.VISIBLE);
            holder.cbSelected.setChecked(item.isCheckBoxChecked);
        } else
            holder.cbSelected.setVisibility(View.GONE);

        // Show the email editor when the item is enabled and being edited
        if (item.isEnabled && item.isEdit) {
            // Both text views are hidden so the editor takes their place, and the editor is
            // prefilled with the current subTitle.
            holder.tvTitle.setVisibility(View.GONE);
            holder.tvSubTitle.setVisibility(View.GONE);
            holder.llWebAccess.setVisibility(View.VISIBLE);
            holder.etEmail.setText(item.subTitle);
        } else
            holder.llWebAccess.setVisibility(View.GONE);

        // Update WebAccess email
        holder.btEmailSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String email = holder.etEmail.getText().toString();

               // Empty input shows a toast tagged with the Settings fragment ordinal and leaves
               // the item unchanged. Otherwise the email is stored as the subtitle, edit mode ends
               // and the listener is called. The row keeps its current look until the list is
               // redrawn.
               if(TextUtils.isEmpty(email))
                   ToastMgr.add(Lang.getText("W201", "Please enter Email"), AppCommon.FragmentType.Settings.ordinal());
               else {
                   item.subTitle = email;
                   item.isEdit = false;
                   mListener.onWebAccess(email);
               }
            }
        });

        return view;
    }

    private static class ViewHolder {
        RelativeLayout rlRoot;
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvSubTitle;
        CheckBox cbSelected;
        EditText etEmail;
        Button btEmailSave;
        LinearLayout llWebAccess;
    }

}
