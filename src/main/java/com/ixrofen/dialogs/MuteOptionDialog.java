/*
 * Shows a themed alert dialog where the user picks a mute length (8 hours, 1 week or 1 year) and
 * whether live notifications stay on, then reports one answer to OnMuteOptionListener.
 * prepareContentView builds the view and presets it from the current MOCA_NOTIFICATIONS, and show
 * wraps that view in an AlertDialog with Cancel, OK and a dismiss listener. Those handlers and
 * dismiss() share mIsRespondSent, so whichever runs first reports and the rest stay silent. The
 * flag is never cleared, so an instance reports at most once, even if it is shown again.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivera.android.MocaSettings;
import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.theme.CustomTheme;

public class MuteOptionDialog
{
    /**
     * Set by show() and cleared by dismiss(); while it is null, dismiss() does nothing.
     */
    private Dialog          mDialog    = null;
    private final Context   mContext;
    private final OnMuteOptionListener mListener;

    private RadioGroup     mRgMuteOptions;
    private CheckBox       mCbShowNotifications;
    /**
     * Every reporting path checks and sets this before calling the listener.
     */
    private boolean        mIsRespondSent;
    private final MocaSettings.MOCA_NOTIFICATIONS mNotifications;

    public interface OnMuteOptionListener
    {
        /**
         * isMute is true only from OK. muteTypeId is 0, 1 or 2 for 8 hours, 1 week or 1 year, or
         * -1 when not muting.
         */
        void onMuteOption(boolean isMute, int muteTypeId, boolean showNotifications);
    }

    public MuteOptionDialog(Context context, MocaSettings.MOCA_NOTIFICATIONS notifications, OnMuteOptionListener listener)
    {
        mContext = context;
        mNotifications  = notifications;
        mListener= listener;
    }

    private View prepareContentView()
    {
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the builder places it in the dialog in show().
        View view = layoutInflater.inflate(R.layout.mute_option_dialog, null);

        TextView tvTitle = view.findViewById(R.id.modTvTitle);

        mRgMuteOptions = view.findViewById(R.id.modRgMuteOptions);
        RadioButton rb8Hours = view.findViewById(R.id.modRb8Hrs);
        RadioButton rb1Week = view.findViewById(R.id.modRb1Week);
        RadioButton rb1Year = view.findViewById(R.id.modRb1Year);

        mCbShowNotifications = view.findViewById(R.id.modCbShowNotifications);

        tvTitle.setText(Lang.getText("D54", "Mute chat for..."));
        tvTitle.setTextColor(MainActivity.getColorAppDisplayText());
        rb8Hours.setTextColor(MainActivity.getColorAppDisplayText());
        rb1Week.setTextColor(MainActivity.getColorAppDisplayText());
        rb1Year.setTextColor(MainActivity.getColorAppDisplayText());
        mCbShowNotifications.setTextColor(MainActivity.getColorAppDisplayText());

        rb8Hours.setText(AppCommon.MuteFor.Hours8.getDisplay());
        rb1Week.setText(AppCommon.MuteFor.Weeks1.getDisplay());
        rb1Year.setText(AppCommon.MuteFor.Year1.getDisplay());
        mCbShowNotifications.setText(Lang.getText("", "Show Live Notifications"));

        // With no current settings the dialog starts at 8 hours with notifications unchecked; any
        // mute type other than 1 week or 1 year also preselects 8 hours.
        if(mNotifications != null) {
            switch (mNotifications.getMuteType()) {
                case FOR_1_WEEK:
                    mRgMuteOptions.check(R.id.modRb1Week);
                    break;
                case FOR_1_YEAR:
                    mRgMuteOptions.check(R.id.modRb1Year);
                    break;
                default:
                    mRgMuteOptions.check(R.id.modRb8Hrs);
            }
            mCbShowNotifications.setChecked(mNotifications.isNotificationOn());
        }
        else {
            mRgMuteOptions.check(R.id.modRb8Hrs);
            mCbShowNotifications.setChecked(false);
        }

        return view;
    }

    public void show()
    {
        // Chooses the platform dark or light alert style to match the app theme.
        int styleRes = (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, styleRes);

        builder.setView(prepareContentView());
        builder.setNegativeButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(!mIsRespondSent) {
                    mIsRespondSent = true;
                    // Cancel reports not muted with showNotifications true, unlike the dismiss
                    // paths, which pass false.
                    mListener.onMuteOption(false, -1, true);
                }
                dismiss();
            }
        });
        builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if(!mIsRespondSent) {
                    mIsRespondSent = true;
                    int id_RadioButton;
                    // Maps the checked button to the listener's type id: 1 week gives 1 and 1 year
                    // gives 2. The 8 hours button, or no checked button (-1), gives 0.
                    switch (id_RadioButton = mRgMuteOptions.getCheckedRadioButtonId())
                    {
                        case R.id.modRb1Week :
                            id_RadioButton = 1;
                            break;
                        case R.id.modRb1Year :
                            id_RadioButton = 2;
                            break;
                        default:
                            id_RadioButton = 0;
                    }
                    mListener.onMuteOption (true, id_RadioButton, mCbShowNotifications.isChecked());
                }

                // The flag is already set here, so the dismiss listener fired by closing the
                // window sends nothing more.
                dismiss();
            }
        });

        mDialog = builder.create();
        // Tapping outside closes the dialog through the dismiss listener below, which reports not
        // muted.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Handles closes not made by a button, such as back or an outside tap, and reports not
        // muted with notifications off.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if(!mIsRespondSent) {
                    mIsRespondSent = true;
                    mListener.onMuteOption(false, -1, false);
                }
            }
        });
        mDialog.show();

        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    public void dismiss()
    {
        if(mDialog != null)
        {
            if(mDialog.isShowing())
                mDialog.dismiss();

            // Reports not muted if no answer has gone out yet, for example when the owner closes
            // the dialog in code. Whichever of this block and the dismiss listener runs first
            // sends the answer.
            if(!mIsRespondSent) {
                mIsRespondSent = true;
                mListener.onMuteOption(false, -1, false);
            }

            // Clearing the field makes later dismiss() calls no-ops.
            mDialog = null;
        }
    }
}
