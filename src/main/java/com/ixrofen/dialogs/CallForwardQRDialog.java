/*
 * Shows a single-field dialog in one of two modes chosen by the id. With id 1 it takes a
 * web-access email address; with any other id it takes a call-forward phone number. The field is
 * prefilled from SharedPref. When OK is pressed, the input is checked and passed to the owning
 * settings fragment, which serves as the OnCFQRListener. The value is then saved and the matching
 * settings item's subtitle is updated. In email mode with the update flag set, a QR scanner dialog
 * opens after this one closes. Each constructor calls init() itself, so the dialog is fully built
 * on construction.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.R;
import com.ixrofen.SettingsFragment;
import com.ixrofen.SettingsRecyclerviewFragment;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;

public class CallForwardQRDialog extends Dialog implements View.OnClickListener {

    /**
     * SharedPref key for the saved forwarding number; it is public so other code can read the same
     * value.
     */
    public static final String PHONE_NO = "phone-no";
    private static final String TAG = "CallForwardQRDialog";

    /**
     * SharedPref key for the saved web-access email.
     */
    private static final String WEB_ACCESS_EMAIL = "web-access-email";
    private EditText mEtEnterEmail;
    /**
     * Only one of these two fragment fields is set, depending on the constructor used, and it
     * decides which QrScannerDialog constructor runs later.
     */
    private SettingsRecyclerviewFragment mSettingsRecyclerviewFragment = null;
    private SettingsFragment mSettingsFragment = null;
    private boolean mIsUpdate = false;
    /**
     * A value of 1 selects email mode; any other value selects phone mode.
     */
    private int mId = 0;
    private OnCFQRListener mCfQrListener = null;
    /**
     * Passed through unchanged to onCallForward.
     */
    private String mCFOption = null;

    public CallForwardQRDialog(SettingsFragment settingsFragment, boolean isUpdate, int id, String cfOption) {
        super(settingsFragment.getActivity());
        mSettingsFragment = settingsFragment;
        mCfQrListener = mSettingsFragment;
        mIsUpdate = isUpdate;
        mCFOption = cfOption;
        mId = id;
        init();
    }

    public CallForwardQRDialog(SettingsRecyclerviewFragment settingsRecyclerviewFragment, boolean isUpdate, int id, String cfOption) {
        super(settingsRecyclerviewFragment.getActivity());
        mSettingsRecyclerviewFragment = settingsRecyclerviewFragment;
        mCfQrListener = mSettingsRecyclerviewFragment;
        mIsUpdate = isUpdate;
        mCFOption = cfOption;
        mId = id;
        init();
    }

    private void init() {
        // Must run before setContentView, as window features can only be requested before content
        // is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webaccess_email);


        TextView tvTitle = (TextView) findViewById(R.id.webETvTitle);
        TextView tvSubTitle = (TextView) findViewById(R.id.webETvSubTitle);
        mEtEnterEmail = (EditText) findViewById(R.id.webEtEnterEmail);

        Button mBtnOk = (Button) findViewById(R.id.webBtnOK);
        mBtnOk.setOnClickListener(this);
        // Email mode keeps the title texts from the layout and changes only the prefilled text.
        // Phone mode also switches to a phone keypad.
        if (mId == 1) {
            mEtEnterEmail.setText(SharedPref.read(WEB_ACCESS_EMAIL, ""));
        } else {
            tvTitle.setText(Lang.getText("V221", "Call Forward"));
            tvSubTitle.setText(Lang.getText("V385", "Enter Phone Number"));
            mEtEnterEmail.setInputType(InputType.TYPE_CLASS_PHONE);
            mEtEnterEmail.setText(SharedPref.read(PHONE_NO, ""));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.webBtnOK) {
            if (mId == 1) {
                boolean bValid = false;
                // The input must be non-empty and match Patterns.EMAIL_ADDRESS.
                if (!mEtEnterEmail.getText().toString().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(mEtEnterEmail.getText().toString()).matches()) {
                    bValid = true;
                }
                if (bValid) {
                    mCfQrListener.onWebAccess(mEtEnterEmail.getText().toString());
                    SharedPref.write(WEB_ACCESS_EMAIL, mEtEnterEmail.getText().toString());
                    // The subtitle is read back from SharedPref right after the write, so it shows
                    // the stored email.
                    AppCommon.SettingsIds.Web_Access_Enter_Email.getItem().subTitle = SharedPref.read(WEB_ACCESS_EMAIL, "");
                    if (isShowing()) {
                        dismiss();
                    }
                    if (mIsUpdate) {
                        QrScannerDialog qrScannerDialog = mSettingsFragment != null ? new QrScannerDialog(mSettingsFragment) : new QrScannerDialog(mSettingsRecyclerviewFragment);

                        qrScannerDialog.show();
                        qrScannerDialog.customizeHW();
                    }


                } else {
                    mEtEnterEmail.setError("Enter a valid email address");
                }
            } else {
                if (!mEtEnterEmail.getText().toString().isEmpty()) {
                    mCfQrListener.onCallForward(mEtEnterEmail.getText().toString(), mCFOption);
                    SharedPref.write(PHONE_NO, mEtEnterEmail.getText().toString());
                    AppCommon.SettingItem settingItem = AppCommon.SettingsIds.CC_CallForward.getItem();
                    // When the item's title is "Turn off", the subtitle is only the stored
                    // "cfListItem" value; otherwise the saved number is appended after a space.
                    if (settingItem.title.equals("Turn off")) {
                        settingItem.subTitle = SharedPref.read("cfListItem", null);
                    } else {
                        settingItem.subTitle = SharedPref.read("cfListItem", null) + " " + SharedPref.read(PHONE_NO, "");
                    }

                    if (isShowing()) {
                        dismiss();
                    }
                } else {
                    // Phone mode checks only that the field is non-empty; no format rule is
                    // applied.
                    mEtEnterEmail.setError("Enter valid input");
                }
            }

        }
    }

    public interface OnCFQRListener {
        void onWebAccess(String email);

        void onCallForward(String phoneNumber, String Id);
    }
}
