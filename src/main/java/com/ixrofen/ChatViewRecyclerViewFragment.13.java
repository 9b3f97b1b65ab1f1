package com.ixrofen;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.theme.CustomTheme;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener,
        FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private RelativeLayout mRlScrollToBottomHolder;
    private TextView mTvChatMore;

    private ArrayList<AppCommon.ChatMsg> mMsgList;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();

    private AlertDialog mClearChatDialog;
    private AlertDialog mConfirmCallDialog;
    private AlertDialog mAutoDeleteDialog;
    private Dialog mEmailChatDialog;
    private int mCrntDialogId;


    private static AppCommon.MyContact mContact;
    private boolean mIsCallStarted;


    private RadioGroup mRgAutoDeleteMins;
    private RadioGroup mRgAutoDeleteHours;
    private RadioGroup mRgAutoDeleteDays;
    private int mAutoDeleteSec;
    private String mAutoDeleteDurationSec;
    private String mAutoDeleteDurationSecFile;

    private void showClearChatDialog(final boolean isBiggerSizeOption) {
        // Returns while a previous clear dialog is still on screen, so repeated taps do not stack
        // dialogs.
        if (mClearChatDialog != null) {
            if (mClearChatDialog.isShowing()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        final LayoutInflater inflater = MainActivity.getThis().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_clear_chat_checkbox, null);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.dialogCbCheckBox);
        checkBox.setText(Lang.getText("", "Delete media from my phone"));
        // The box is shown only when at least one message is a file transfer. It starts checked,
        // so a hidden box still reports true when a clear button is pressed.
        checkBox.setVisibility(isNeedCheckbox() ? View.VISIBLE : View.GONE);
        checkBox.setTextColor(MainActivity.getColorAppDisplaySubText());
        checkBox.setChecked(true);
        builder.setMessage(Lang.getText("", "Are you sure you want to clear messages in this chat?"));
        builder.setView(convertView);

        builder.setNegativeButton(Lang.getText("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The wider variant also gets a neutral button that clears everything except starred
        // messages.
        builder.setPositiveButton(Lang.getText("", isBiggerSizeOption ? "CLEAR ALL MESSAGES" : "CLEAR"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The choice is written to AppCommon before the delete call is made.
                AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                if ((mContact.isGroup
                        ? Moca.instance().deleteMessageByGroupId(mContact.gid, true)
                        : Moca.instance().deleteMessageByContactNo(mContact.phoneNumber, true))
                        == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    // After a successful clear, the scroll-to-bottom holder and the more label are
                    // hidden.
                    mRlScrollToBottomHolder.setVisibility(View.GONE);
                    mTvChatMore.setVisibility(View.GONE);
                } else {
                    // On failure only a toast is shown, tagged with this fragment's type.
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
            }
        });
        if (isBiggerSizeOption) {
            builder.setNeutralButton(Lang.getText("", "CLEAR ALL EXCEPT STARRED"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                    // This appends to mSelectedItems without clearing it first, so messages
                    // already selected are deleted as well. Starred messages are kept.
                    for (AppCommon.ChatMsg msg : mMsgList) {
                        if (!msg.isStarred) {
                            mSelectedItems.add(msg);
                        }
                    }
                    doDeleteConfirmed(mSelectedItems);
                }
            });
        }
        mClearChatDialog = builder.create();
        mClearChatDialog.setCancelable(true);
        mClearChatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        mClearChatDialog.show();
        CustomTheme.getInstance().setDialogBackground(mClearChatDialog.getWindow());
    }


    /**
     * True when any message is a file transfer. An empty list gives false.
     */
    private boolean isNeedCheckbox() {
        for (AppCommon.ChatMsg msg : mMsgList) {
            if (msg.isFt()) {
                return true;
            }
        }
        return false;
    }

    private void dismissClearChatDialog() {
        if (mClearChatDialog != null) {
            if (mClearChatDialog.isShowing()) {
                mClearChatDialog.dismiss();
            }
            // The reference is dropped so the next show builds a new dialog.
            mClearChatDialog = null;
        }
    }

    private void showConfirmCallDialog(final boolean isVideoCall) {
        // This is the same single-instance guard as the clear dialog uses.
        if (mConfirmCallDialog != null) {
            if (mConfirmCallDialog.isShowing()) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // The prompt varies with call type and chat kind, for example "Start video call?" or
        // "Start voice conference?".
        builder.setMessage(Lang.getText("", "Start " + (isVideoCall ? "video " : "voice ") + (mContact.isGroup ? "conference?" : "call?")));
        builder.setNegativeButton(Lang.getText("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(Lang.getText("", "CALL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Set so the dismiss listener does not send endCallPreRequest for the call being
                // started.
                mIsCallStarted = true;
                if (mContact.isGroup) {
                    // Group calls open the contact picker instead of starting the call directly.
                    ContactsPickerRecyclerviewFragment.move(isVideoCall ? ContactsPickerRecyclerviewFragment.Type.GroupVideoCall : ContactsPickerRecyclerviewFragment.Type.GroupAudioCall, mContact.gid, null, "groupcall", "");
                } else {
                    MocaBridge.callStart(mContact.phoneNumber, isVideoCall);
                }
            }
        });
        mConfirmCallDialog = builder.create();
        mConfirmCallDialog.setCancelable(true);
        mConfirmCallDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // For one-to-one chats, endCallPreRequest is sent only when the dialog closes
                // without CALL being pressed, whether by Cancel, back or an outside tap. Group
                // chats never send it here.
                if (!mIsCallStarted && !mContact.isGroup) {
                    MocaBridge.endCallPreRequest(null, mContact.phoneNumber);
                }
            }
        });
        mConfirmCallDialog.show();
        CustomTheme.getInstance().setDialogBackground(mConfirmCallDialog.getWindow());
    }

    private void dismissConfirmCallDialog() {
        if (mConfirmCallDialog != null) {
            if (mConfirmCallDialog.isShowing()) {
                mConfirmCallDialog.dismiss();
            }
            mConfirmCallDialog = null;
        }
    }


    private void doEmailChat(final boolean includeAttachment, final String callingId) {
        AppCommon.ChatHistory chat = AppDataManager.getInstance().getChatHistory(callingId);
        String emailSubject = MainActivity.getAppName() + " Chat with " + chat.displayName;
        // The text file is named after the subject inside the temp dir and is always the last
        // attachment.
        String textFilename = FileUtils.getTempDir() + emailSubject + ".txt";
        List<String> chatFiles = new ArrayList<>();
        if (includeAttachment) {
            chatFiles.addAll(chat.toEmailChatFiles());
        }
        chatFiles.add(textFilename);
        // The email client is opened only if the text file was written.
        if (FileUtils.writeFile(textFilename, chat.toEmailChat())) {
            AppUtils.gotoAndroidEmailClient(MainActivity.getThis(), null, emailSubject, chatFiles);
        }
    }

    private void showDialogEmailChatConfirm(final String callingId) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(Lang.getText("D40", "Email Chat"));
        builder.setMessage(Lang.getText("W71", "Attaching media will generate a large email message."));
        // Both buttons send the email. Closing the dialog any other way sends nothing.
        builder.setPositiveButton(Lang.getText("D239", "Attach Media"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doEmailChat(true, callingId);
            }
        });
        builder.setNegativeButton(Lang.getText("D238", "Without Media"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doEmailChat(false, callingId);
            }
        });
        mEmailChatDialog = builder.create();
        mEmailChatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mEmailChatDialog.show();
        CustomTheme.getInstance().setDialogBackground(mEmailChatDialog.getWindow());
    }

    private void dismissDialogEmailChatConfirm() {
        if (mEmailChatDialog != null) {
            if (mEmailChatDialog.isShowing()) {
                mEmailChatDialog.dismiss();
            }
            mEmailChatDialog = null;
        }
    }

    // -1 closes every open dialog, any other id closes only that dialog
    private void dismissDialog(int which) {
        // With no dialog recorded as current, nothing is closed, not even for a specific id.
        if (mCrntDialogId == -1) {
            return;
        }
        switch (which) {
            case -1:
                GroupOptionPopupMenu.dismiss();
                dismissPopupMenu();
                showPopupAttachmentOptions(false);
                showFilePicker(false);
                showCropDialog(false, null, null);
                dismissDialog();
                MainActivity.getThis().closeOptionsMenu();
                if (getActivity().getWindow().hasFeature(Window.FEATURE_OPTIONS_PANEL)) {
                    getActivity().getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
                }
                break;

            case 1011:
                showChatViewPopupMenu(false);
                break;

            case 1001:
                GroupOptionPopupMenu.dismiss();
                break;

            case 1006:
            case 1008:
                dismissPopupMenu();
                break;

            case 1009:
                dismissDialog();
                break;

            case 1002:
                showPopupAttachmentOptions(false);
                break;

            case 1004:
                showFilePicker(false);
                break;

            case 1005:
                showCropDialog(false, null, null);
                break;
        }
        // The current id is cleared only when the closed dialog was the current one or everything
        // was closed. Closing any other id keeps the current id recorded.
        if (mCrntDialogId == which || which == -1) {
            mCrntDialogId = -1;
        }
    }

    /**
     * Zero or below turns the setting off by storing an empty string. Positive values are stored
     * as decimal seconds.
     */
    private void setAutoDelete(int minSec, boolean isFt) {
        if (isFt) {
            if (minSec > 0) {
                mAutoDeleteDurationSecFile = minSec + "";
            } else {
                mAutoDeleteDurationSecFile = "";
            }
        } else {
            if (minSec > 0) {
                mAutoDeleteDurationSec = minSec + "";
            } else {
                mAutoDeleteDurationSec = "";
            }
        }
    }

    /**
     * The tick goes on the item whose duration string equals the stored value exactly. When the
     * setting is off, it goes on the item with id "0" instead. Items start with no icon (-1).
     */
    private CustomPopupMenu.CustomPopupMenuItem getAutoDelOption(int id, String duration, boolean isFt) {
        CustomPopupMenu.CustomPopupMenuItem item = new CustomPopupMenu.CustomPopupMenuItem(id + "", -1, duration);
        if (isFt) {
            if (TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                if (item.id.equalsIgnoreCase("0")) {
                    item.resId = R.drawable.tick_single;
                }
            } else if (mAutoDeleteDurationSecFile.equals(duration)) {
                item.resId = R.drawable.tick_single;
            }
        } else {
            if (TextUtils.isEmpty(mAutoDeleteDurationSec)) {
                if (item.id.equalsIgnoreCase("0")) {
                    item.resId = R.drawable.tick_single;
                }
            } else if (mAutoDeleteDurationSec.equals(duration)) {
                item.resId = R.drawable.tick_single;
            }
        }
        return item;
    }

    public void showAutoDeleteDialog(final boolean isShow, final boolean isFt) {
        // Any open dialog is closed first, so at most one exists, and isShow false only closes it.
        dismissAutoDeleteDialog();
        if (!isShow) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        final LayoutInflater inflater = MainActivity.getThis().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.auto_delete_dialog, null);

        TextView tvAdTitle = convertView.findViewById(R.id.adTvTitle);
        TextView tvAdSubTitle = convertView.findViewById(R.id.adTvSubTitle);
        final RadioGroup rgAdMain = convertView.findViewById(R.id.adRgMain);
        final RadioButton rbAdNone = convertView.findViewById(R.id.adRbNone);
        final RadioButton rbAdMins = convertView.findViewById(R.id.adRbMins);
        final RadioButton rbAdHours = convertView.findViewById(R.id.adRbHours);
        final RadioButton rbAdDays = convertView.findViewById(R.id.adRbDays);
        final RadioButton rbAdOneMins = convertView.findViewById(R.id.adRbOneMins);
        final RadioButton rbAdFiveMins = convertView.findViewById(R.id.adRbFiveMins);
        final RadioButton rbAdThirtyMins = convertView.findViewById(R.id.adRbThirtyMins);
        final RadioButton rbAdOneHours = convertView.findViewById(R.id.adRbOneHours);
        final RadioButton rbAdFiveHours = convertView.findViewById(R.id.adRbFiveHours);
        final RadioButton rbAdSixHours = convertView.findViewById(R.id.adRbSixHours);
        final RadioButton rbAdOneDays = convertView.findViewById(R.id.adRbOneDays);
        final RadioButton rbAdTwoDays = convertView.findViewById(R.id.adRbTwoDays);
        final RadioButton rbAdSevenDays = convertView.findViewById(R.id.adRbSevenDays);
        rbAdNone.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdMins.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdHours.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdDays.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdOneMins.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdFiveMins.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdThirtyMins.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdOneHours.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdFiveHours.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdSixHours.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdOneDays.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdTwoDays.setTextColor(MainActivity.getColorAppDisplayText());
        rbAdSevenDays.setTextColor(MainActivity.getColorAppDisplayText());

        // These fields are replaced on every show and always point at the groups of the newest
        // dialog.
        mRgAutoDeleteMins = convertView.findViewById(R.id.adRgMins);
        mRgAutoDeleteHours = convertView.findViewById(R.id.adRgHours);
        mRgAutoDeleteDays = convertView.findViewById(R.id.adRgDays);

        // Each group gets its own listener, and all of them are bound to the same media or message
        // mode.
        rgAdMain.setOnCheckedChangeListener(new OnCustomAutoDeleteCheckedListener(isFt));
        mRgAutoDeleteMins.setOnCheckedChangeListener(new OnCustomAutoDeleteCheckedListener(isFt));
        mRgAutoDeleteHours.setOnCheckedChangeListener(new OnCustomAutoDeleteCheckedListener(isFt));
        mRgAutoDeleteDays.setOnCheckedChangeListener(new OnCustomAutoDeleteCheckedListener(isFt));

        tvAdTitle.setText(Lang.getText("", isFt ? "Auto Delete Media" : "Auto Delete Message"));
        tvAdSubTitle.setText(Lang.getText("", "Turning on this setting will make new messages disappear from this chat. Recipients can still save these messages elsewhere."));
        tvAdSubTitle.setTextColor(MainActivity.getColorAppDisplaySubText());

        builder.setView(convertView);
        tvAdTitle.setTextColor(AppUtils.getResourceColor(R.color.colorCustomPopupTitleText));
        tvAdTitle.setTypeface(null, Typeface.BOLD);
        tvAdTitle.setBackgroundColor(MainActivity.getColorAppDialogBg(false));

        // The media and message settings are kept apart. The value shown here depends on isFt.
        String autoDeleteDurationSecFinal = isFt ? mAutoDeleteDurationSecFile : mAutoDeleteDurationSec;
        if (TextUtils.isEmpty(autoDeleteDurationSecFinal)) {
            setAutoDeleteOptions(0);
            rgAdMain.check(R.id.adRbNone);
        } else {
            // The stored value is whole seconds and is split into the largest whole unit. Days
            // come first, hours only when under a day, minutes only when under an hour. For
            // example, 90000 gives 1 day, 18000 gives 5 hours and 1800 gives 30 minutes.
            int duration = Integer.parseInt(autoDeleteDurationSecFinal);
            int days = duration / 86400;
            int hours = 0;
            if (days == 0) {
                hours = duration / 3600;
            }
            int min = 0;
            if (hours == 0) {
                min = duration / 60;
            }
            // A unit with no matching button selects only the unit tab and leaves its sub-group
            // unchecked. For example, 3 days (259200) does this. Anything under 60 seconds falls
            // through to the last branch and shows as None.
            if (days != 0) {
                setAutoDeleteOptions(3);
                rgAdMain.check(R.id.adRbDays);
                switch (days) {
                    case 1:
                        mRgAutoDeleteDays.check(R.id.adRbOneDays);
                        break;
                    case 2:
                        mRgAutoDeleteDays.check(R.id.adRbTwoDays);
                        break;
                    case 7:
                        mRgAutoDeleteDays.check(R.id.adRbSevenDays);
                        break;
                }
            } else if (hours != 0) {
                setAutoDeleteOptions(2);
                rgAdMain.check(R.id.adRbHours);
                switch (hours) {
                    case 1:
                        mRgAutoDeleteHours.check(R.id.adRbOneHours);
                        break;
                    case 5:
                        mRgAutoDeleteHours.check(R.id.adRbFiveHours);
                        break;
                    case 6:
                        mRgAutoDeleteHours.check(R.id.adRbSixHours);
                        break;
                }
            } else if (min != 0) {
                setAutoDeleteOptions(1);
                rgAdMain.check(R.id.adRbMins);
                switch (min) {
                    case 1:
                        mRgAutoDeleteMins.check(R.id.adRbOneMins);
                        break;
                    case 5:
                        mRgAutoDeleteMins.check(R.id.adRbFiveMins);
                        break;
                    case 30:
                        mRgAutoDeleteMins.check(R.id.adRbThirtyMins);
                        break;
                }
            } else {
                setAutoDeleteOptions(0);
                rgAdMain.check(R.id.adRbNone);
            }
        }

        builder.setPositiveButton(Lang.getText("", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //set Auto Delete Message.
                if (mAutoDeleteSec != 0) {
                    if (mAutoDeleteSec == -1) {
                        mAutoDeleteSec = 0;
                    }
                    setAutoDelete(mAutoDeleteSec, isFt);
                    if (isFt) {
                        // Media and message settings use separate keys per chat. The key ends with
                        // the group id for groups and with the phone number otherwise.
                        SharedPref.write("SAUTODELFT" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), mAutoDeleteSec + "");
                    } else {
                        SharedPref.write("SAUTODELIM" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), mAutoDeleteSec + "");
                    }
                }
                dialog.dismiss();
            }
        });

        // Cancel leaves the stored setting unchanged.
        builder.setNegativeButton(Lang.getText("", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mAutoDeleteDialog = builder.create();
        mAutoDeleteDialog.show();
        CustomTheme.getInstance().setDialogBackground(mAutoDeleteDialog.getWindow());
    }
}
