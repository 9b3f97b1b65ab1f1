package com.ixrofen;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.videorecorder.VideoRecorderDialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen fragment that sends text, files and recordings to one contact or group, or to every
 * blast recipient.
 */
public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private Activity mActivity;
    public static AppCommon.ChatSubType mChatSubType = AppCommon.ChatSubType.None;
    private boolean mIsFontStyleVisible = false, mEmoticonAutoSentEnabled = false;
    private boolean mIsBoldOn = false, mIsItalicOn = false, mIsUnderlineOn = false;
    private LinearLayout mLlQuote;
    private TextView mTvQuote;
    private String mQuoteDisplayMsg;
    private QuoteMsg mQuoteMsg;
    private ReplyMsg mReplyEditMsg;
    private AppCommon.ChatMsg mReplyChatMsg;
    private String mEmojiText;
    private String mEditMsgId;
    private String mAutoDeleteDurationSec, mAutoDeleteDurationSecFile;
    private static final String TAG = ChatViewRecyclerViewFragment.class.getSimpleName();
    /**
     * Static, so the blast recipient list is shared by every instance of this fragment.
     */
    private static List<AppCommon.MyContact> mBlastContacts;
    private RelativeLayout mRlReplyHolder, mRlScrollToBottomHolder;
    private VideoRecorderDialog mVideoRecorderDialog;

    private void startVideoRecorder() {
        // Recording needs both microphone and camera. Otherwise both are requested under request
        // code 2002.
        if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false) && AppPermission.has(AppPermissionType.CAMERA, false)) {
            FragmentManager fragmentManager = MainActivity.getThis().getSupportFragmentManager();
            mVideoRecorderDialog = new VideoRecorderDialog();
            mVideoRecorderDialog.init(mActivity, new VideoRecorderDialog.OnVideoRecorderListener() {
                @Override
                public void onVideoRecorder(boolean isCanceled, boolean isVideo, String file) {
                    if (!isCanceled) {
                        // The file name is stamped to the millisecond, as "VID-" or "IMG-"
                        // followed by yyyyMMdd-HHmmssSSS. mp4 or jpg is used when the recorded
                        // file has no extension.
                        String dstPath = (isVideo ? FileUtils.getVideoSentDir() + "VID-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) : FileUtils.getImageSentDir() + "IMG-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                        String srcExt = FileUtils.getFileExt(FileUtils.getFilename(file));
                        if (TextUtils.isEmpty(srcExt)) srcExt = isVideo ? "mp4" : "jpg";
                        dstPath += "." + srcExt;
                        // The recording is copied into the sent folder before the original is
                        // deleted, so the path handed to sendFt stays valid.
                        FileUtils.copyFile(file, dstPath);
                        sendFt(isVideo ? AppCommon.ChatType.FtVideo : AppCommon.ChatType.FtImage, dstPath, mIsBlastMsg);
                        FileUtils.deleteFile(file);
                    }
                }

                @Override
                public void onAudioRecorder() {
                    startAudioRecorder();
                }
            });
            // The font style panel is closed before the dialog opens.
            if (mIsFontStyleVisible) showFontStyles(false);
            mVideoRecorderDialog.show(fragmentManager, "mFlagVideo");
        } else
            AppPermission.requestPermission(2002, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
    }

    private void moveToBottom(String mType) {


        // An empty list is not scrolled. The scroll-to-bottom button is hidden either way.
        if (mAdapter.getItemCount() != 0) {


            mRvChat.scrollToPosition(mAdapter.getItemCount() - 1);


        }

        if (mRlScrollToBottomHolder.getVisibility() == View.VISIBLE) {

            mRlScrollToBottomHolder.setVisibility(View.GONE);

        }

    }

    private boolean sendIm() {
        return sendIm(null);
    }

    private boolean sendIm(String text) {
        if (mContact.isBlocked) {
            ChatViewRecyclerViewFragment.this.showBlockedDialog();
            return false;
        }
        // The send button stays disabled until a send attempt finishes or the text is found empty.
        mIvSend.setEnabled(false);

        if (mContact.isGroup) {
            AppCommon.MyGroup myGroup = AppDataManager.getInstance().getGroup(mContact.gid);
            if (myGroup != null && !myGroup.isEnabled) {
                return false;
            }
        }

        // With auto-send off, a pending emoji text replaces any passed text and is used only once.
        if (!mEmoticonAutoSentEnabled && !TextUtils.isEmpty(mEmojiText)) {
            text = mEmojiText;
            mEmojiText = null;
        }
        String msg = text != null ? text : mEtSendText.getText().toString();
        if (msg.trim().isEmpty()) {
            mIvSend.setEnabled(true);
            return false;
        } else if (Sticker.isStickerMsg(msg) && mQuoteMsg != null) {
            mTvQuote.setText("");
            mLlQuote.setVisibility(View.GONE);
            mQuoteDisplayMsg = "";
            mQuoteMsg = null;
        }

        // Bold, italic and underline apply only to text typed in the box, not to passed text or
        // special-type messages.
        if (text == null && !ChatUtils.isSpTypeMsg(msg))
            msg = ChatUtils.formatImB4Sending(msg, mIsBoldOn, mIsUnderlineOn, mIsItalicOn);

        int qr = -1; // NONE = -1, QUOTE = 0, REPLY = 1, REPLY TO EDIT MSG = 2
        if (mQuoteMsg != null) {
            mQuoteMsg.replyMsg = msg;
            msg = QuoteMsg.getSendMsg(mQuoteMsg);
            // mChatSubType is static and shared. It is reset to None after every successful chunk
            // and again after the loop.
            mChatSubType = AppCommon.ChatSubType.CopyQuote;
            mQuoteMsg = null;
            qr = 0;
        }

        mTvQuote.setText("");
        mLlQuote.setVisibility(View.GONE);

        moveToBottom("sendIm");

        // A visible reply bar wraps the message as a reply. The reply target wins over the edit
        // target when both are set.
        if (mRlReplyHolder.getVisibility() == View.VISIBLE) {
            if (mReplyChatMsg != null) {
                mChatSubType = AppCommon.ChatSubType.Reply;
                msg = ReplyMsg.setReplyMsg(null, mReplyChatMsg, msg);
                qr = 1;
            } else if (mReplyEditMsg != null) {
                mChatSubType = AppCommon.ChatSubType.Reply;
                msg = ReplyMsg.generateReplyMsg(mReplyEditMsg, msg);
                qr = 2;
            }
        }

        // A null result from the reply wrapping aborts the send.
        if (msg == null) return false;

        MOCA_STATUS_CODE SendStatus = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        int index = 0;
        int ers = 0;
        StringBuffer trx = null;
        String chunk = msg;
        // Long messages go out in chunks of 40960 chars, cut at a space close to the chunk end when there is one
        for (int i = 0; i < msg.length(); i += index == 0 ? 40960 : index) {
            // Quotes (qr 0) and edits are sent whole in one pass. Only other messages are split.
            if (qr != 0 && TextUtils.isEmpty(mEditMsgId)) {
                int end = i + 40960;
                int len = Math.min(end, msg.length());
                chunk = msg.substring(i, len);
                if (msg.length() > 40960) {
                    index = chunk.lastIndexOf(" ");
                    if (40960 - index < 50) {
                        len = Math.min(end, i + index);
                    } else {
                        index = 0;
                    }
                    chunk = msg.substring(i, len);
                }
            }

            AppCommon.ExChangeMsg ec = null;
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                // TestUpcomingFeature text travels base64-encoded inside the exchange XML.
                if (mChatSubType == AppCommon.ChatSubType.TestUpcomingFeature) chunk = AppUtils.base64Encode(chunk, true);
                // Group links and URL detection apply only to plain messages, not to quotes or
                // replies.
                if (qr < 0){
                    chunk = setLinkGroupContacts(chunk, qr);
                    if (HyperlinkUtil.isChatUrlWebLink(chunk)) {
                        UrlMsg urlMsg = new UrlMsg(chunk);
                        chunk =  urlMsg.getSendMsg();
                        mChatSubType = AppCommon.ChatSubType.Url;
                    }
                }
                ec = new AppCommon.ExChangeMsg(chunk, 0, mChatSubType, mAutoDeleteDurationSec);
                chunk = ec.toXmlString();
            } else {
                chunk = setLinkGroupContacts(chunk, qr);
            }


            // In a blast each recipient gets its own send and its own stored chat item. SendStatus
            // and trx keep only the last recipient's result, and that result drives the shared
            // success and failure steps below.
            if (mIsBlastMsg) {
                for (AppCommon.MyContact myContact : mBlastContacts) {
                    trx = new StringBuffer();
                    if(myContact != null) {
                        if (myContact.isGroup)
                                SendStatus = Moca.instance().sendGroupIM(chunk, myContact.gid, mAutoDeleteDurationSec, trx);
                        else
                                SendStatus = Moca.instance().sendIM(chunk, myContact.phoneNumber, mAutoDeleteDurationSec, trx);

                        if (SendStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            AppCommon.ChatMsg item = prepareChatItem(myContact, trx.toString(), chunk, AppCommon.ChatType.Msg, null, getExtras(false), qr);
                            AppDataManager.getInstance().addChatMsg(item, false);
                        }
                    }
                }

            } else {
                trx = new StringBuffer();
                if (mContact != null) {
                    if (!TextUtils.isEmpty(mEditMsgId)) {
                        if (mContact.isGroup) {
                            SendStatus = Moca.instance().editGroupIM(chunk, mContact.gid, mEditMsgId);
                        } else {
                            SendStatus = Moca.instance().editIM(chunk, mContact.phoneNumber, mEditMsgId);
                        }
                    } else {
                        if (mContact.isGroup)
                            SendStatus = Moca.instance().sendGroupIM(chunk, mContact.gid, mAutoDeleteDurationSec, trx);
                        else
                            SendStatus = Moca.instance().sendIM(chunk, mContact.phoneNumber, mAutoDeleteDurationSec, trx);
                    }
                }
            }

            mIvSend.setEnabled(true);
            if (SendStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                boolean isEdit = false;
                if (!TextUtils.isEmpty(mEditMsgId)) {
                    isEdit = true;
                    // Edit calls fill no transaction id, so trx is empty here and becomes the
                    // edited message's id for appendToUi.
                    trx.append(mEditMsgId);
                    mEditMsgId = null;
                }
                if (!TextUtils.isEmpty(mQuoteDisplayMsg)) mQuoteDisplayMsg = "";
                if (mReplyEditMsg != null) mReplyEditMsg = null;
                // For the None subtype the UI shows the bare text held in ec rather than the XML
                // that was sent.
                if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX && ec != null && ec.chatSubType == AppCommon.ChatSubType.None) {
                    chunk = ec.msg;
                }
                appendToUi(trx.toString(), chunk, AppCommon.ChatType.Msg, null, ec, isEdit, qr, null);
                clearReply();
                mChatSubType = AppCommon.ChatSubType.None;
                // Quotes and edits end after their single send. ers is cleared so the call reports
                // success.
                if (qr == 0 || isEdit) {
                    ers = 0;
                    break;
                }
            } else {
                // One failed chunk is enough to end in the toast and a false return, even when
                // earlier chunks went out.
                ers++;
            }
        }

        // The box is cleared here only when the last chunk is a special-type message.
        if (ChatUtils.isSpTypeMsg(chunk)) mEtSendText.setText("");
        mChatSubType = AppCommon.ChatSubType.None;

        if (ers == 0) return true;
        ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());

        return false;
    }

    /**
     * Replaces every occurrence of each member's display name with an anchor whose href is "@"
     * plus that member's phone number. With the flag off, a non-group chat, a quote or reply, or
     * an empty member list, the text is returned unchanged.
     */
    private String setLinkGroupContacts(String msg, int qr) {
        if (AppConfig.ENABLE_GROUP_AUTO_COMPLETE_HYPER_LINK_POPUP && mContact.isGroup && qr < 0) {
            ArrayList<AppCommon.MyContact> myContactList = AppDataManager.getInstance().getGroupMyContacts(mContact.gid);
            if (myContactList.size() > 0) {
                for (AppCommon.MyContact myContact : myContactList) {
                    String contactName = myContact.displayName;
                    String linkMsg = "<a href='@" + myContact.phoneNumber + "'>" + contactName + "</a>";
                    if (msg.contains(contactName)) {
                        msg = msg.replace(contactName, linkMsg);
                    }
                }
            }
        }
        return msg;
    }

    private void showBlockedDialog() {
        String bodyText = Lang.getText("", "Unblock %s to send a message", mContact.displayName);
        String okText = Lang.getText("V146", "UNBLOCK");
        String cancelText = Lang.getText("D22", "CANCEL");
        MocaBridge.showBlockedContactDialog(MainActivity.getThis(), null, bodyText, okText, cancelText, mContact.phoneNumber);
    }

    /**
     * Text goes through resendIm, and files with a valid local path go through resendFile. A
     * DocShare whose local file is gone is downloaded instead and has its own failure toast. Every
     * other case ends in the send-failure toast.
     */
    private void resend(AppCommon.ChatMsg chatMsg) {
        StringBuffer trx = new StringBuffer();
        if (chatMsg.type == AppCommon.ChatType.Msg) {
            MOCA_STATUS_CODE resendSTatus = Moca.instance().resendIm(chatMsg.id, trx);
            if (resendSTatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                appendToUi(trx.toString(), chatMsg.msg, AppCommon.ChatType.Msg, null);
                return;
            }
        } else if (chatMsg.ft != null) {
            if (FileUtils.isValidFile(chatMsg.ft.path)) {
                MOCA_STATUS_CODE resendSTatus = Moca.instance().resendFile(chatMsg.id, trx);
                if (resendSTatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, chatMsg.ft.path);
                    appendToUi(trx.toString(), chatMsg.ft.path, chatMsg.type, ft);
                    return;
                }
            } else if (chatMsg.type == AppCommon.ChatType.DocShare) {
                MOCA_STATUS_CODE resendSTatus = Moca.instance().downloadFile(chatMsg.id);
                if (resendSTatus != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("", "Unable to download. Try again later."), mFragmentType.ordinal());
                }
                return;
            }
        }
        ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());
    }

    private String sendFt(AppCommon.ChatType type, String file) {
        return sendFt(type, file, false);
    }

    public String sendFt(AppCommon.ChatType mType, String mFile, boolean mClose) {
        return sendFt(mType, mFile, mClose, "");
    }

    /**
     * Returns the transfer id only for a successful single-recipient send. Blasts and failures
     * return null.
     */
    public String sendFt(AppCommon.ChatType mType, String mFile, boolean mClose, String mCaption) {

        moveToBottom("sendFt");
        StringBuffer mTrx;
        String mTtId = null;
        // A non-empty result from the size check is the error text to show. Nothing is sent and
        // null is returned.
        String mLog = FileUtils.isValidFTSize(mFile);
        MOCA_STATUS_CODE mSdkResult;

        if (!TextUtils.isEmpty(mLog)) {
            ToastMgr.add(mLog, mFragmentType.ordinal());
            return mTtId;
        }

        if (mIsBlastMsg) {
            for (AppCommon.MyContact myContact : mBlastContacts) {
                mTrx = new StringBuffer();
                AppCommon.ExChangeMsg mExMg = new AppCommon.ExChangeMsg(mCaption, 1, mFile, mAutoDeleteDurationSecFile);
                String mEnMsg = mExMg.toFtXmlString();
                if (mType == AppCommon.ChatType.DocShare) {
                    String mAutoDelTime = "";
                    if (!TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                        mAutoDelTime = mAutoDeleteDurationSecFile;
                    } else {
                        // Documents default to an auto-delete time of 86400 seconds (24 hours)
                        // when none is set.
                        mAutoDelTime = "86400";
                    }
                    if (myContact.isGroup)
                        mSdkResult = Moca.instance().sendDocumentToGroup(myContact.gid, mFile, mAutoDelTime, mEnMsg, mTrx);
                    else
                        mSdkResult = Moca.instance().sendDocumentToContact(myContact.phoneNumber, mFile, mAutoDelTime, mEnMsg, mTrx);
                } else {
                    if (myContact.isGroup)
                        mSdkResult = Moca.instance().sendFileToGroup(myContact.gid, mFile, mAutoDeleteDurationSecFile, mEnMsg, mTrx);
                    else
                        mSdkResult = Moca.instance().sendFileToContact(myContact.phoneNumber, mFile, mAutoDeleteDurationSecFile, mEnMsg, mTrx);
                }

                if (MocaBridge.handleSDKReturnStatusCode(mSdkResult, "sendFile", true, "")) {
                    AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, mFile);
                    AppCommon.ChatMsg item = prepareChatItem(myContact, mTrx.toString(), mFile, mType, ft, getExtras(true), -1);
                    item.caption = mCaption;
                    AppDataManager.getInstance().addChatMsg(item, false);
                } else if (mSdkResult == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && mType == AppCommon.ChatType.DocShare) {
                    AppUtils.showSubscribeDialog();
                    mClose = false;
                    break;
                }
            }
            // The screen closes only after the whole blast has been attempted.
            if (mClose) MainActivity.getThis().onBackPressed(TAG + "=>sendFt");
        } else {
            String mAutoDelTime = "";
            AppCommon.ExChangeMsg mExMg = new AppCommon.ExChangeMsg(mCaption, ((mType == AppCommon.ChatType.DocShare) ? 2 : 1), mFile, mAutoDeleteDurationSecFile);
            String mEnMsg = mExMg.toFtXmlString();
            mTrx = new StringBuffer();
            if (mType == AppCommon.ChatType.DocShare) {
                if (!TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                    mAutoDelTime = mAutoDeleteDurationSecFile;
                } else {
                    mAutoDelTime = "86400";
                }
                if (mContact.isGroup) {
                    mSdkResult = Moca.instance().sendDocumentToGroup(mContact.gid, mFile, mAutoDelTime, mEnMsg, mTrx);
                } else {
                    mSdkResult = Moca.instance().sendDocumentToContact(mContact.phoneNumber, mFile, mAutoDelTime, mEnMsg, mTrx);
                }
            } else {
                if (mContact.isGroup)
                    mSdkResult = Moca.instance().sendFileToGroup(mContact.gid, mFile, mAutoDeleteDurationSecFile, mEnMsg, mTrx);
                else
                    mSdkResult = Moca.instance().sendFileToContact(mContact.phoneNumber, mFile, mAutoDeleteDurationSecFile, mEnMsg, mTrx);
            }

            if (mSdkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                mTtId = mTrx.toString();
                AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, mFile);
                appendToUi(mTtId, mFile, mType, ft, mCaption);
            } else if (mSdkResult == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && mType == AppCommon.ChatType.DocShare) {
                AppUtils.showSubscribeDialog();
            } else {
                ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());
            }
        }

        return mTtId;
    }

    private void appendToUi(String ttId, String msg, AppCommon.ChatType type, AppCommon.FileTransfer ft, String mCaption) {
        appendToUi(ttId, msg, type, ft, null, false, -1, mCaption);
    }

    private void appendToUi(String ttId, String msg, AppCommon.ChatType type, AppCommon.FileTransfer ft) {
        appendToUi(ttId, msg, type, ft, null, false, -1, null);
    }

    /**
     * mContact and mIsBlastMsg are static, so every instance of this fragment sends to the same
     * target.
     */
    private static AppCommon.MyContact mContact;
    private static boolean mIsBlastMsg;
    private ChatViewRecyclerViewAdapter mAdapter;
    private RecyclerView mRvChat;
    private ImageView mIvSend;
    private EmojiconEditText mEtSendText;


}
