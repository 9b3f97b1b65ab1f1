/*
 * Binds a list of setting rows into a RecyclerView, one setting_item_row layout per entry. setData
 * replaces the whole list, stores the listener and asks for a full rebind. onBindViewHolder then
 * reads each item's flags (info, header, enabled, checkbox, edit) to pick colors, the icon
 * treatment and which child views show. Rows in edit mode show an inline email field whose save
 * button writes the text back into the item and passes it to the listener from the last setData
 * call.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.dialogs.CallForwardQRDialog;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class SettingsRecyclerviewAdapter extends RecyclerView.Adapter<SettingsRecyclerviewAdapter.ViewHolder> {
    private static final String TAG = "SettingsRecyclerviewAdapter";

    /**
     * The adapter's own list: setData clears it and copies the entries in, so later adds or
     * removes on the caller's list do not change it, though the item objects themselves are
     * shared.
     */
    private final List<AppCommon.SettingItem> mSettingItems = new ArrayList<>();
    private final Context mContext;
    private CallForwardQRDialog.OnCFQRListener mListener = null;
    /**
     * Background for ordinary rows, read once in the constructor, so setData does not refresh it.
     */
    private int mAppBgLiteColor = Color.WHITE;

    SettingsRecyclerviewAdapter(Context context) {
        mContext = context;
        mAppBgLiteColor = MainActivity.getColorAppBgLite();
    }

    public void setData(List<AppCommon.SettingItem> settingItems, CallForwardQRDialog.OnCFQRListener listener) {
        mListener = listener;
        mSettingItems.clear();
        // A null or empty input leaves the list empty, so getItemCount returns zero.
        if (settingItems != null && settingItems.size() != 0)
            mSettingItems.addAll(settingItems);
        notifyDataSetChanged();
    }

    public AppCommon.SettingItem getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return mSettingItems.get(position);
    }

    @Override
    public @NonNull ViewHolder
    onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final AppCommon.SettingItem setting = getItem(position);
        // Info rows get a gray background picked by theme; every other row gets the stored light
        // app color.
        if (setting.isInfo) {
            if (CustomTheme.isDarkTheme())
                holder.rlRoot.setBackgroundColor(Color.DKGRAY);
            else
                holder.rlRoot.setBackgroundColor(Color.LTGRAY);
        } else
            holder.rlRoot.setBackgroundColor(mAppBgLiteColor);

        // A resId of -1 means no icon; INVISIBLE keeps the icon's layout space.
        if (setting.resId != -1) {
            if ((setting.id == AppCommon.SettingsIds.Profile) || (setting.id == AppCommon.SettingsIds.Account)
                    || (setting.id == AppCommon.SettingsIds.Notifications) || (setting.id == AppCommon.SettingsIds.InviteAFriend) ||
                    (setting.id == AppCommon.SettingsIds.PrivacyFilter) || (setting.id == AppCommon.SettingsIds.WebAccess)) {
                // These six ids show the resource as is. The filter is cleared because a recycled
                // holder may still carry the tint from another row.
                holder.ivIcon.setImageResource(setting.resId);
                holder.ivIcon.clearColorFilter();
            } else {
                // Except for Theme, these icons are decoded, turned gray and tinted.
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), setting.resId);
                // The Theme icon is decoded but neither recolored nor tinted.
                if (setting.id != AppCommon.SettingsIds.Theme) {
                    bitmap = BitmapUtils.getColoredBitmap(Color.GRAY, bitmap);
                    holder.ivIcon.setColorFilter(MainActivity.getColorAppText());
                } else
                    holder.ivIcon.clearColorFilter();
                holder.ivIcon.setImageBitmap(bitmap);
            }
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else
            holder.ivIcon.setVisibility(View.INVISIBLE);

        // Disabled rows gray all three texts. Enabled rows set only the title color here; subtitle
        // and checkbox colors are set further down, and only in the branches that handle them.
        if (setting.isEnabled)
            holder.tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
        else {
            holder.tvTitle.setTextColor(Color.LTGRAY);
            holder.tvSubTitle.setTextColor(Color.LTGRAY);
            holder.cbSelected.setTextColor(Color.LTGRAY);
        }
        // Info rows override the title color even when enabled.
        if (setting.isInfo) holder.tvTitle.setTextColor(Color.GRAY);
        holder.tvTitle.setText(setting.title);
        holder.tvTitle.setVisibility(View.VISIBLE);

        // Headers show their title in the bold subtitle view, while the title view goes INVISIBLE
        // and keeps its space.
        if (setting.isHeader) {
            holder.tvTitle.setVisibility(View.INVISIBLE);
            holder.tvSubTitle.setText(setting.title);
            holder.tvSubTitle.setVisibility(View.VISIBLE);
            holder.tvSubTitle.setTextColor(MainActivity.getColorAppDisplayOppText());
            holder.tvSubTitle.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (!TextUtils.isEmpty(setting.subTitle)) {
            holder.tvSubTitle.setText(setting.subTitle);
            // With hideSubTitle the text is still set, but the view is GONE.
            holder.tvSubTitle.setVisibility(setting.hideSubTitle ? View.GONE : View.VISIBLE);
            // Resets the typeface, since a recycled holder may have been bold from a header row.
            holder.tvSubTitle.setTypeface(Typeface.DEFAULT);
            if (setting.isEnabled)
                holder.tvSubTitle.setTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
        } else {
            holder.tvSubTitle.setVisibility(View.GONE);
        }

        if (setting.isCheckBoxReq) {
            if (setting.isEnabled)
                holder.cbSelected.setTextColor(AppUtils.getResourceColor(R.color.colorFontLastMsg));
            holder.cbSelected.setVisibility(View.VISIBLE);
            // The box cannot be clicked (see ViewHolder), so it only mirrors isCheckBoxChecked.
            holder.cbSelected.setChecked(setting.isCheckBoxChecked);
        } else
            holder.cbSelected.setVisibility(View.GONE);

        // Edit mode applies only to enabled rows: it hides both texts and prefills the email field
        // with the current subtitle.
        if ((setting.isEnabled) && (setting.isEdit)) {
            holder.tvTitle.setVisibility(View.GONE);
            holder.tvSubTitle.setVisibility(View.GONE);
            holder.llWebAccess.setVisibility(View.VISIBLE);
            holder.etEmail.setText(setting.subTitle);
        } else
            holder.llWebAccess.setVisibility(View.GONE);

        // Set on every bind, even when the edit area is GONE, and it captures this holder and this
        // item.
        holder.btEmailSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String webAccessEmail = holder.etEmail.getText().toString();
                if (TextUtils.isEmpty(webAccessEmail))
                    ToastMgr.add(Lang.getText("W201", "Please enter Email"), AppCommon.FragmentType.Settings.ordinal());
                else {
                    // Writes into the item object shared with the caller's list. The row is not
                    // rebound here, so the field stays on screen until the next bind.
                    setting.subTitle = webAccessEmail;
                    setting.isEdit = false;
                    mListener.onWebAccess(webAccessEmail);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSettingItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it follows the row's index rather than the item.
        return position;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout rlRoot;
        final ImageView ivIcon;
        final TextView tvTitle;
        final TextView tvSubTitle;
        final CheckBox cbSelected;
        final LinearLayout llWebAccess;
        final EditText etEmail;
        final Button btEmailSave;

        public ViewHolder(View view) {
            super(view);

            rlRoot = view.findViewById(R.id.settingirRlRoot);

            ivIcon = view.findViewById(R.id.settingirIvPhoto);
            tvTitle = view.findViewById(R.id.settingirTvTitle);
            tvSubTitle = view.findViewById(R.id.settingirTvSubTitle);
            cbSelected = view.findViewById(R.id.settingirCbSelected);

            llWebAccess = view.findViewById(R.id.settingirLLWebAccess);
            etEmail = view.findViewById(R.id.settingirETWebEmail);
            btEmailSave = view.findViewById(R.id.settingirETWebEmailSave);

            // Taps therefore cannot toggle the box apart from its item's flag.
            cbSelected.setClickable(false);
        }
    }
}
