package com.ixrofen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener,
        CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener,
        AudioRecorderAnim.OnRecordClickListener
{
    private static AppCommon.MyContact mContact;
    private ChatViewRecyclerViewAdapter mAdapter;
    private EmojiconEditText mEtSendText;   // enhanced emoji
    private boolean mIsShowRichEmoticons;
    private ImageView mIvMic;
    private ImageView mIvScribblePad;
    private ImageView mIvStickers;
    private ImageView mIvVideo;
    private ArrayList<AppCommon.ChatMsg> mMsgList;
    private ArrayList<Integer> mSelectedList = new ArrayList<>();
    private boolean mSelectionMode;
    private ImageView mIvRichEmoji;
    private ImageView mIvPredefined;
    private AlertDialog mRecallAlertDialog;
    private QuoteMsg mQuoteMsg;
    private LinearLayout mLlQuote;
    private TextView mTvQuote;
    private ImageView mIvSend;
    private String mQuoteDisplayMsg;
    private RelativeLayout mRlReplyHolder;
    private TextView mTvReplyName;
    private TextView mTvReplyType;
    private ImageView mIvReplyImage;
    private AppCommon.ChatMsg mReplyChatMsg;
    private TextView mTvFontStyle;
    private DialogInfo mDialogInfo;
    private final int DIALOG_CONFIRM_DELETE = 1009;
    private ImageView mIvAttachment;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();

    /**
     * Decides whether a contextual action applies to the selected messages. Unknown action names
     * return false. For "forward" and "copy" an empty list returns true, and "unstar" returns true
     * only when every message is starred, so an empty list passes there too.
     */
    private boolean showAction(String str, ArrayList<AppCommon.ChatMsg> arrayList) {
        switch (str) {
            case "forward": {
                for (final AppCommon.ChatMsg chatMsg : arrayList) {
                    if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.verNotSupported
                            || (chatMsg.isFt() && (chatMsg.isDocShare() || !FileUtils.isValidFile(chatMsg.ft.path)))) {
                        return false;
                    }
                }

                return true;
            }
            case "star": {
                if (mContact.isGroup) {
                    if (!MocaBridge.amIInGroup(mContact.gid))
                        return false;

                    AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                    // without a usable group, fall back to the "all starred" check below the switch
                    if (group == null || !group.isEnabled || group.isDeleted)
                        break;
                }

                for (final AppCommon.ChatMsg chatMsg : arrayList) {
                    if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.verNotSupported || chatMsg.isQueued()
                            || (chatMsg.isFt() && (chatMsg.isDocShare() || !FileUtils.isValidFile(chatMsg.ft.path)))) {
                        return false;
                    }

                    // Returns at the first unstarred message, so messages after it are not
                    // checked. If every message is valid and already starred, star is not offered.
                    if (!chatMsg.isStarred)
                        return true;
                }

                return false;
            }
            // Falls through to the all-starred loop after the switch.
            case "unstar":
                break;
            case "delete":
                if (!mContact.isGroup)
                    return true;

                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                if (group == null || !MocaBridge.amIInGroup(mContact.gid) || !group.isEnabled || group.isDeleted)
                    return false;

                return true;
            case "copy":
                for (final AppCommon.ChatMsg chatMsg : arrayList) {
                    if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.verNotSupported || chatMsg.isFt() || chatMsg.sticker != null) {
                        return false;
                    }
                }

                return true;
            case "edit": {
                //only single msg
                if (arrayList.size() != 1)
                    return false;

                AppCommon.ChatMsg chatMsg = arrayList.get(0);
                if (chatMsg.type != AppCommon.ChatType.Msg && chatMsg.type != AppCommon.ChatType.ReplyMessage
                        && chatMsg.type != AppCommon.ChatType.CopyQuote)
                    return false;

                // Editing is offered only in one-to-one chats and only while the message is not
                // yet Read.
                if (mContact.isGroup || chatMsg.status == AppCommon.ChatStatus.Read)
                    return false;

                if (mContact.isGroup) {
                    if (!MocaBridge.amIInGroup(mContact.gid))
                        return false;
                }

                if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.verNotSupported || chatMsg.isQueued()
                        || TextUtils.isEmpty(chatMsg.msg) || !chatMsg.isSelf || ChatUtils.isMeetingTemplate(chatMsg.msg))
                    return false;

                if (chatMsg.isForwarded)
                    return false;

                if (mContact.isGroup) {
                    if (!MocaBridge.amIInGroup(mContact.gid))
                        return false;

                    AppCommon.MyGroup group2 = AppDataManager.getInstance().getGroup(mContact.gid);
                    if (group2 == null || !group2.isEnabled || group2.isDeleted)
                        return false;
                }

                return true;
            }
            case "reply": {
                if (mContact.isGroup) {
                    if (!MocaBridge.amIInGroup(mContact.gid))
                        return false;
                }

                if (mContact.isDeleted)
                    return false;

                if (arrayList.size() != 1)
                    return false;

                AppCommon.ChatMsg chatMsg = arrayList.get(0);

                if (mContact.isGroup && MocaBridge.amIInGroup(mContact.gid)) {
                    AppCommon.MyGroup group2 = AppDataManager.getInstance().getGroup(mContact.gid);
                    return group2 != null && group2.isEnabled && !group2.isDeleted;
                }

                // For files, any queued, failed or document-share message blocks reply. For text,
                // a queued message blocks it only when it carries a quote.
                if (chatMsg.isFt()) {
                    if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.isQueued() || chatMsg.isFailedFt()
                            || chatMsg.isFtFailed || chatMsg.isDocShare())
                        return false;
                } else {
                    if (chatMsg.isDeleted || chatMsg.verNotSupported || chatMsg.isRecalled
                            || (chatMsg.isQueued() && chatMsg.quoteMsg != null) || TextUtils.isEmpty(chatMsg.msg))
                        return false;
                }

                return true;
            }
            case "info":
                //only single msg
                if (arrayList.size() != 1)
                    return false;

                AppCommon.ChatMsg chatMsg = arrayList.get(0);

                // An incoming message with an unsupported version still gets info, before the
                // self-only rule below.
                if (!chatMsg.isSelf && chatMsg.verNotSupported)
                    return true;

                if (!chatMsg.isSelf || chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.isQueued())
                    return false;

                // Plain messages pass. Files need a readable local file and must not be document
                // shares.
                return chatMsg.ft == null || (!chatMsg.isDocShare() && FileUtils.isValidFile(chatMsg.ft.path));

            case "share": {
                //only single msg file share possible
                if (arrayList.size() != 1)
                    return false;

                // The list holds exactly one message here, so this checks only that one: a valid
                // local file, not a document share.
                for (int i = 0; i < arrayList.size(); i++) {
                    AppCommon.ChatMsg chatMsg2 = arrayList.get(i);
                    if (chatMsg2.isDeleted || chatMsg2.isRecalled || chatMsg2.verNotSupported || chatMsg2.isQueued())
                        return false;

                    if (chatMsg2.isFt() && !chatMsg2.isDocShare() && FileUtils.isValidFile(chatMsg2.ft.path))
                        continue;
                    else
                        return false;
                }
                return true;
            }
            default:
                return false;
        }

        // true only if every message is starred
        for (final AppCommon.ChatMsg chatMsg : arrayList) {
            if (!chatMsg.isStarred)
                return false;
        }

        return true;
    }

    /**
     * Sends one file, with optional text, through the system chooser. Any failure, including an
     * unknown path or provider error, is swallowed without feedback. Only an empty MIME type shows
     * a toast.
     */
    private void share(String filePath, String text) {
        try {
            String mimeType = FileUtils.getMimeType(filePath, true);
            if (TextUtils.isEmpty(mimeType)) {
                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);

            File file = new File(filePath);
            // The authority must equal a FileProvider declared as the package name plus
            // ".provider". Otherwise getUriForFile throws and the share silently does nothing.
            Uri fileProvider = FileProvider.getUriForFile(MainActivity.getThis(), MainActivity.getThis().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileProvider);

            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(intent, Lang.getText("", "Share file using")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-applies the adapter's current selection. mSelectedList is replaced, not merged, and each
     * position is reported as checked again.
     */
    private void updateActionMode() {
        mSelectedList = mAdapter.getSelectMsgPosition();
        if (mSelectedList.size() != 0) {
            for (int i = 0; i < mSelectedList.size(); i++) {
                if (!mSelectionMode) {
                    mSelectionMode = true;
                }

                onItemCheckedChange(true, mSelectedList.get(i));
            }
        }
    }

    /**
     * When disabled, the hint is blanked so an empty field does not invite typing. The rich emoji
     * icon is touched only when rich emoticons are shown.
     */
    private void setEnableFooter(boolean isEnabled) {
        mEtSendText.setHint(isEnabled ? Lang.getText("V315", "Type message") : "");

        mEtSendText.setEnabled(isEnabled);
        mIvPredefined.setEnabled(isEnabled);
        if (mIsShowRichEmoticons)
            mIvRichEmoji.setEnabled(isEnabled);
        mTvFontStyle.setEnabled(isEnabled);
        mIvAttachment.setEnabled(isEnabled);
        mIvStickers.setEnabled(isEnabled);
        mIvScribblePad.setEnabled(isEnabled);
        mIvVideo.setEnabled(isEnabled);
        mIvMic.setEnabled(isEnabled);
    }

    private void setColorForFooterIcons() {
        int color = CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false);
        mIvSend.setColorFilter(color);
        mIvPredefined.setColorFilter(color);
        if (mIsShowRichEmoticons)
            mIvRichEmoji.setColorFilter(color);
        mTvFontStyle.setTextColor(color);
        mIvAttachment.setColorFilter(color);
        mIvStickers.setColorFilter(color);
        mIvScribblePad.setColorFilter(color);
        mIvVideo.setColorFilter(color);
        mIvMic.setColorFilter(color);
    }

    private void showDialogRecallDelete(final ArrayList<AppCommon.ChatMsg> arrayList) {
        // Keeps a second dialog from stacking on one already showing.
        if (mRecallAlertDialog != null && mRecallAlertDialog.isShowing())
            return;

        // "Delete for everyone" is offered only if every message is mine, not recalled,
        // version-supported and not queued. One failing message hides it for all.
        boolean showRecall = true;
        for (final AppCommon.ChatMsg chatMsg : arrayList) {
            if (!chatMsg.isSelf || chatMsg.isRecalled || chatMsg.verNotSupported
                    || chatMsg.status == AppCommon.ChatStatus.Queued) {
                showRecall = false;
                break;
            }
        }


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getThis(),
                CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                        : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        String dialogMsg = Lang.getText("", (arrayList.size() == 1) ? "Delete Message?" : "Delete Messages?");

        final CheckBox checkBox;

        View view = (MainActivity.getThis()
                .getLayoutInflater().inflate(R.layout.dialog_clear_chat_checkbox, null));
        checkBox = view.findViewById(R.id.dialogCbCheckBox);

        checkBox.setText(Lang.getText("", "Delete media from my phone"));
        checkBox.setTextColor(MainActivity.getColorAppDisplaySubText());

        // With media, the checkbox starts checked, so media files are removed by default. Without
        // media the view is not attached, but the checkbox state is still read from its inflated
        // default.
        if (hasMedia(arrayList)) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
            alertDialogBuilder.setView(view);
        } else {
            alertDialogBuilder.setView(null);
        }

        alertDialogBuilder.setMessage(dialogMsg);
        alertDialogBuilder.setNegativeButton(Lang.getText("D319", "Delete for me"), new DialogInterface.OnClickListener() { // delete
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Written to the shared flag just before deleting, so the deletion follows this
                // dialog's choice and not an earlier one.
                AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                doDeleteConfirmed(arrayList);
            }
        });

        if (showRecall) {
            alertDialogBuilder.setPositiveButton(Lang.getText("D320", "Delete for everyone"), new DialogInterface.OnClickListener() { // Recall delete
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                    doRecallDeleteConfirmed(arrayList);
                }
            });
        }

        alertDialogBuilder.setNeutralButton(Lang.getText("V50", "Cancel"), new DialogInterface.OnClickListener() { // cancel
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Cancel empties the caller's list itself, not a copy.
                arrayList.clear();
            }
        });

        mRecallAlertDialog = alertDialogBuilder.create();
        mRecallAlertDialog.setCancelable(true);
        mRecallAlertDialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        mRecallAlertDialog.show();
        // The themed background is applied after show(), on the window of the dialog just shown.
        CustomTheme.getInstance().setDialogBackground(mRecallAlertDialog.getWindow());
    }

    private boolean hasMedia(ArrayList<AppCommon.ChatMsg> arrayList) {
        for (AppCommon.ChatMsg chatMsg : arrayList) {
            if (chatMsg.ft != null && (!TextUtils.isEmpty(chatMsg.ft.path) || !TextUtils.isEmpty(chatMsg.ft.thumbnailPath)))
                return true;
        }

        return false;
    }

    private void dismissRecallAlertDialog() {
        if (mRecallAlertDialog != null) {
            if (mRecallAlertDialog.isShowing())
                mRecallAlertDialog.dismiss();

            mRecallAlertDialog = null;
        }
    }

    /**
     * Delete recall confirmed
     *
     * @param arrayList - list of items to delete
     */
    private void doRecallDeleteConfirmed(ArrayList<AppCommon.ChatMsg> arrayList) {
        if (arrayList == null || arrayList.size() == 0)
            return;

        // Each message is tried once and failures are counted, so a partial failure shows one
        // toast, not one per message.
        int nFailed = 0;
        for (int i = 0; i < arrayList.size(); i++) {
            AppCommon.ChatMsg chatMsg = arrayList.get(i);

            // Own messages are recalled for everyone. Any other message is only deleted locally.
            MOCA_STATUS_CODE status = (chatMsg.isSelf) ? Moca.instance().recallIM(chatMsg.gid, chatMsg.phoneNumber, chatMsg.id)
                    : Moca.instance().deleteMessageByImId(chatMsg.id);
            if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                nFailed++;
            }
        }

        if (nFailed != 0) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * Does nothing unless quote text is shown. Clearing a quote also drops any pending edit id.
     */
    private void clearQuote() {
        if (mTvQuote.getText().length() > 0) {
            mQuoteDisplayMsg = "";
            mTvQuote.setText("");
            mQuoteMsg = null;
            mLlQuote.setVisibility(View.GONE);
            clearEditMsgId();
        }
    }

    /**
     * The reply holder serves both quotes and replies. A non-empty mQuoteDisplayMsg means a quote
     * occupies it, so only that state is cleared. Otherwise the reply message is dropped.
     */
    private void clearReply() {
        if (mRlReplyHolder.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(mQuoteDisplayMsg)) {
                mQuoteDisplayMsg = "";
                mQuoteMsg = null;
            } else {
                mReplyChatMsg = null;
            }

            mTvReplyName.setText("");
            mTvReplyType.setText("");
            mIvReplyImage.setImageResource(R.drawable.filepicker_image_icon);
            mRlReplyHolder.setVisibility(View.GONE);
            clearEditMsgId();
        } else if (mLlQuote.getVisibility() == View.VISIBLE) {
            mQuoteDisplayMsg = "";
            mTvQuote.setText("");
            mQuoteMsg = null;
            mLlQuote.setVisibility(View.GONE);
            clearEditMsgId();
        }
    }

    /**
     * Produces a line such as "[<locale date/time>] Alice: hello". My own messages use the login
     * display name.
     */
    private String prepareCopyMessage(AppCommon.ChatMsg chatMsg) {
        return "[" + AppUtils.formatLocaleDateTime(chatMsg.msgAt) + "]" + " " + (chatMsg.isSelf ? MainActivity.mLoginInfo.displayName : chatMsg.displayName) + ": " + copyMessage(chatMsg);
    }

    /**
     * Picks the copied text by the first matching payload, in this order: contact, location,
     * meeting, URL, forwarded, meeting template, emoji, then plain message.
     */
    private String copyMessage(AppCommon.ChatMsg chatMsg) {
        String msg;
        if (chatMsg.shareContact != null) {
            msg = Html.fromHtml(chatMsg.shareContact.getDisplayMsg()).toString();
        } else if (chatMsg.shareLocation != null) {
            msg = Html.fromHtml(chatMsg.shareLocation.getDisplayMsg()).toString();
        } else if (chatMsg.scheduleMeeting != null) {
            msg = Html.fromHtml(chatMsg.scheduleMeeting.getDisplayMsg(true)).toString();
        } else if (chatMsg.urlMsg != null) {
            msg = Html.fromHtml(chatMsg.urlMsg.getDisplayMsg()).toString();
        } else if (chatMsg.forwardedMsg != null) {
            // Forwarded locations and contacts keep their text in msg, not in forwardMsg.
            if (chatMsg.forwardedMsg.type == AppCommon.ChatType.ShareLocation || chatMsg.forwardedMsg.type == AppCommon.ChatType.ShareContact)
                msg = Html.fromHtml(chatMsg.msg).toString();
            else
                msg = Html.fromHtml(chatMsg.forwardedMsg.forwardMsg).toString();

        } else if (ChatUtils.isMeetingTemplate(chatMsg.msg)) {
            msg = Html.fromHtml(chatMsg.uiMsg).toString();
        } else if (chatMsg.emojicon != null) {
            msg = Html.fromHtml(chatMsg.emojicon.getEmoji()).toString().replaceAll("<br/>", "\r\n");
        } else
            msg = Html.fromHtml(chatMsg.msg).toString();

        // Quoted or reply messages always copy uiMsg, ignoring the text chosen above.
        if (chatMsg.quoteMsg != null || chatMsg.replyMsg != null)
            return chatMsg.uiMsg;
        else
            return msg;
    }

    private void showDialogConfirmDelete() {
        mDialogInfo = new DialogInfo(DIALOG_CONFIRM_DELETE, null, Lang.getText("W72", "Are you sure want to delete star message also?"));
        mDialogInfo.setButton(Lang.getText("D19", "Yes"), Lang.getText("V50", "Cancel"));

        // The selection is snapshotted now, so changes in the adapter before the user answers do
        // not change what gets deleted.
        mSelectedItems.clear();
        mSelectedItems.addAll(getSelectMsgList());
        showGeneralDialog();
    }

    /**
     * With isDeletePressed, every message in the chat is checked, not just the selection.
     */
    private boolean hasStarMsg(boolean isDeletePressed) {
        ArrayList<AppCommon.ChatMsg> selectedList = new ArrayList<>();
        if (isDeletePressed)
            selectedList.addAll(mMsgList);
        else
            selectedList = getSelectMsgList();

        // An empty list yields false.
        if (!selectedList.isEmpty()) {
            for (int i = 0; i < selectedList.size(); i++) {
                if (selectedList.get(i).isStarred) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Messages with an empty id are skipped and not counted as failures.
     */
    private void doDeleteConfirmed(ArrayList<AppCommon.ChatMsg> arrayList) {
        if (arrayList == null || arrayList.size() == 0)
            return;

        int nFailed = 0;
        for (int i = 0; i < arrayList.size(); i++) {
            AppCommon.ChatMsg chatMsg = arrayList.get(i);
            if (!TextUtils.isEmpty(chatMsg.id)) {
                MOCA_STATUS_CODE status = Moca.instance().deleteMessageByImId(chatMsg.id);
                if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    nFailed++;
                }
            }
        }

        if (nFailed != 0) {
            ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        }
    }

    /**
     * Maps the adapter's selected ids back to messages. A clubbed file entry is replaced by its
     * child messages, which come after all plain selections. An id that matches several messages
     * adds each of them.
     */
    private ArrayList<AppCommon.ChatMsg> getSelectMsgList() {
        ArrayList<AppCommon.ChatMsg> selectMsgList = new ArrayList<>();

        List<String> selectList = mAdapter.getSelectedIds();
        ArrayList<AppCommon.ChatMsg> clubbedList = new ArrayList<>();
        for (String id : selectList) {
            for (final AppCommon.ChatMsg chatMsg : mMsgList) {
                if (chatMsg.id.equals(id)) {
                    if (chatMsg.type == AppCommon.ChatType.ClubbedFt) {
                        clubbedList.addAll(chatMsg.clubbedChats);
                    } else
                        selectMsgList.add(chatMsg);
                }
            }
        }

        if (clubbedList.size() != 0) {
            selectMsgList.addAll(clubbedList);
        }

        return selectMsgList;
    }
}
