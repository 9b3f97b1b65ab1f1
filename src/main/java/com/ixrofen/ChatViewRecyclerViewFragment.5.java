package com.ixrofen;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.filepicker.FilePicker;

/**
 * Chat screen fragment that shows the message list and the reply or quote preview above the input.
 * It also receives the click, flash, animation, file picker and record callbacks.
 */
public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener,
        TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener,
        AudioRecorderAnim.OnRecordClickListener {

    /**
     * Static, so it is shared by every instance. replyMsgFTAction sets it to Unknown for status
     * replies and to Reply otherwise.
     */
    public static AppCommon.ChatSubType mChatSubType;
    private QuoteMsg mQuoteMsg;
    private String mQuoteDisplayMsg;
    private ReplyMsg mReplyEditMsg;
    private boolean mIsInPicInPicMode;
    /**
     * Static contact of the open chat. Its group flag and hashColor choose how the reply preview
     * is coloured.
     */
    private static AppCommon.MyContact mContact;
    private ChatViewRecyclerViewAdapter mAdapter;

    private RelativeLayout mRlReplyHolder;
    private View mVSeparator;
    private ImageView mIvReplyImage;
    private TextView mTvReplyTime, mTvReplyType, mTvReplyName;
    private ImageView mIvReplyClose;
    private AppCommon.ChatMsg mReplyChatMsg;

    // Builds a quote of the given message and shows it as the reply preview.
    private void replyTextAction(final AppCommon.ChatMsg chatMsg) {
        // The first non-null part wins, so the order of checks decides the text. For example, a
        // message carrying both quoteMsg and replyMsg quotes the quoteMsg text.
        String safeMsg = "";
        if (chatMsg.shareContact != null)
            safeMsg = Html.fromHtml(chatMsg.shareContact.getDisplayMsg()).toString();
        else if (chatMsg.shareLocation != null)
            safeMsg = Html.fromHtml(chatMsg.shareLocation.getDisplayMsg()).toString();
        else if (chatMsg.scheduleMeeting != null)
            safeMsg = Html.fromHtml(chatMsg.scheduleMeeting.getDisplayMsg(false)).toString();
        else if (chatMsg.urlMsg != null)
            safeMsg = Html.fromHtml(chatMsg.urlMsg.getDisplayMsg()).toString();
        else if (ChatUtils.isMeetingTemplate(chatMsg.msg))
            safeMsg = Html.fromHtml(chatMsg.msg).toString();
        else if (chatMsg.quoteMsg != null)
            safeMsg = Html.fromHtml(chatMsg.quoteMsg.replyMsg).toString().replaceAll("<br/>", "\r\n");
        else if (chatMsg.replyMsg != null)
            safeMsg = Html.fromHtml(chatMsg.replyMsg.replyChatMsg).toString().replaceAll("<br/>", "\r\n");
        else if (chatMsg.forwardedMsg != null)
            safeMsg = Html.fromHtml(chatMsg.forwardedMsg.forwardMsg).toString().replaceAll("<br/>", "\r\n");
        else if (chatMsg.emojicon != null)
            safeMsg = Html.fromHtml(chatMsg.emojicon.getEmoji()).toString().replaceAll("<br/>", "\r\n");
        else
            safeMsg = Html.fromHtml(chatMsg.msg).toString().replaceAll("<br/>", "\r\n");

        // quote time is kept in seconds
        long time = chatMsg.msgAt / 1000;
        mQuoteMsg = new QuoteMsg();
        mQuoteMsg.qid = chatMsg.id;
        mQuoteMsg.quoteMsg = safeMsg;
        // A location share with no display text gets a fixed label, so the quote is never blank.
        if (TextUtils.isEmpty(mQuoteMsg.quoteMsg) && chatMsg.type == AppCommon.ChatType.ShareLocation) {
            mQuoteMsg.quoteMsg = "Location Share";
        }
        // One-to-one quotes carry empty strings, not null, for gid and groupName.
        if (chatMsg.isGroup) {
            mQuoteMsg.gid = chatMsg.gid;
            mQuoteMsg.groupName = mContact.displayName;
        } else {
            mQuoteMsg.gid = "";
            mQuoteMsg.groupName = "";
        }
        // For the user's own messages the sender comes from the login info, with mobileNo as uid.
        if (chatMsg.isSelf) {
            mQuoteMsg.displayName = MainActivity.mLoginInfo.displayName;
            mQuoteMsg.uid = MainActivity.mLoginInfo.mobileNo;
        } else {
            mQuoteMsg.displayName = chatMsg.displayName;
            mQuoteMsg.uid = chatMsg.phoneNumber;
        }
        // Seconds, not milliseconds. For example, msgAt 12345678 ms gives time 12345.
        mQuoteMsg.time = time;
        // An empty uid skips the self check and keeps the plain display name.
        if (!TextUtils.isEmpty(mQuoteMsg.uid) && MainActivity.isSelf(mQuoteMsg.uid)) {
            mQuoteMsg.uiDisplayName = "You";
        } else {
            mQuoteMsg.uiDisplayName = mQuoteMsg.displayName;
        }

        // The quote is fully built before the preview is refreshed. After that the scribble pad is
        // hidden and action mode is closed.
        mQuoteDisplayMsg = QuoteMsg.getCopyQuoteDisplayMsg(mQuoteMsg);
        setQuoteMsgUI();
        showScribblePad(false);
        closeActionMode("replyTextAction");
    }

    /**
     * Shows the reply preview for a file-transfer message. Does nothing when there is no message
     * or it has no ft.
     */
    private void replyFtAction() {
        if (mReplyChatMsg == null || mReplyChatMsg.ft == null)
            return;

        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mIvReplyImage.setVisibility(View.VISIBLE);
        // This changes mReplyChatMsg itself: in groups, the user's own message takes the login
        // display name.
        if (mReplyChatMsg.isGroup && mReplyChatMsg.isSelf) {
            mReplyChatMsg.displayName = MainActivity.mLoginInfo.displayName;
        }

        mTvReplyName.setVisibility(View.VISIBLE);
        String replyFrom = !TextUtils.isEmpty(mReplyChatMsg.phoneNumber) && MainActivity.isSelf(mReplyChatMsg.phoneNumber) ? "You" : mReplyChatMsg.displayName;
        mTvReplyName.setText(replyFrom);

        if (mReplyChatMsg.ft != null) {
            // A caption, when present, is shown instead of the file name.
            if (!TextUtils.isEmpty(mReplyChatMsg.caption)) {
                mTvReplyType.setText(mReplyChatMsg.caption);
            } else {
                mTvReplyType.setText(mReplyChatMsg.ft.name);
            }
        } else if (mReplyChatMsg.shareLocation != null) {
            mTvReplyType.setText("Location");
        } else if (mReplyChatMsg.shareContact != null) {
            mTvReplyType.setText("Contact");
        }
        // msgAt is in milliseconds, so it is divided by 1000 to match the seconds used for quotes.
        mTvReplyTime.setText(AppUtils.formatQuoteMsg(mReplyChatMsg.msgAt / 1000));
        if (mReplyChatMsg.type == AppCommon.ChatType.FtImage || mReplyChatMsg.type == AppCommon.ChatType.FtVideo) {
            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyChatMsg.ft.thumbnailPath, R.drawable.filepicker_image_icon, true);
        } else if (mReplyChatMsg.type == AppCommon.ChatType.ShareLocation) {
            String url = mReplyChatMsg.shareLocation.getStaticMapUrl(mReplyChatMsg.shareLocation.lat, mReplyChatMsg.shareLocation.lgn, mReplyChatMsg.shareLocation.zoomLevel);
            // An empty map URL returns here. Colouring, closeActionMode and showScribblePad are
            // then skipped.
            if (TextUtils.isEmpty(url)) return;
            String fileName = FileUtils.generateMapIconForURL(mReplyChatMsg.id, url);
            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, fileName, R.drawable.ic_location, false);
        } else if (mReplyChatMsg.type == AppCommon.ChatType.FtAudio) {
            if (FileUtils.isValidFile(mReplyChatMsg.ft.thumbnailPath)) {
                MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyChatMsg.ft.thumbnailPath, R.drawable.filepicker_audio_icon, false);
            } else {
                mIvReplyImage.setImageResource(R.drawable.filepicker_audio_icon);
            }
        } else {
            // Any other file type picks its icon from docType. Types not listed get the generic
            // file icon.
            switch (mReplyChatMsg.ft.docType) {
                case XLS:
                    mIvReplyImage.setImageResource(R.drawable.filepicker_xls_icon);
                    break;
                case PDF:
                    mIvReplyImage.setImageResource(R.drawable.filepicker_pdf_icon);
                    break;
                case PPT:
                    mIvReplyImage.setImageResource(R.drawable.filepicker_ppt_icon);
                    break;
                default:
                    mIvReplyImage.setImageResource(R.drawable.filepicker_file_icon);
                    break;
            }
        }

        // In groups the colour follows the pending quote's uid and is left unchanged when no quote
        // exists. One-to-one chats use the contact's colour.
        if (mContact.isGroup) {
            if(mQuoteMsg != null) {
                int hashColor = AppDataManager.getHashColor(mQuoteMsg.uid);
                mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(hashColor, 5, 0));
                mTvReplyName.setTextColor(hashColor);
            }
        } else {
            mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(mContact.hashColor, 5, 0));
            mTvReplyName.setTextColor(mContact.hashColor);
        }
        closeActionMode("replyFtAction");
        showScribblePad(false);
    }

    /**
     * Shows the reply preview from mReplyEditMsg, which must be non-null. fileType is parsed into
     * a chat type to choose the thumbnail loader.
     */
    private void replyMsgFTAction() {
        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mTvReplyName.setVisibility(View.VISIBLE);

        AppCommon.ChatType type = AppCommon.ChatType.parse(mReplyEditMsg.fileType);
        // The image stays hidden unless a filePath is known further down.
        mIvReplyImage.setVisibility( View.GONE);
        // Status replies hide the time and mark the sub type Unknown. Every other reply is marked
        // Reply.
        if (mReplyEditMsg.type == ReplyMsg.ReplyType.MyStatus) {
            mChatSubType = AppCommon.ChatSubType.Unknown;
            mTvReplyName.setText(mReplyEditMsg.uiDisplayName + " - Status");
            mTvReplyTime.setVisibility(View.GONE);
            mTvReplyType.setText(mReplyEditMsg.fileType);
            // fileType must be non-null here. A text status, or one that already has a path, keeps
            // its filePath.
            if (!TextUtils.isEmpty(mReplyEditMsg.filePath) || mReplyEditMsg.fileType.equalsIgnoreCase("text")) {
            } else {
                // fall back to the locally stored status image, preferring its thumbnail
                if (FileUtils.isValidFile(FileUtils.getDocsDir() + "mystatus" + mReplyEditMsg.id + "_thumbnail.jpg")) {
                    mReplyEditMsg.filePath = FileUtils.getDocsDir() + "mystatus" + mReplyEditMsg.id + "_thumbnail.jpg";
                } else {
                    mReplyEditMsg.filePath = FileUtils.getDocsDir() + "mystatus" + mReplyEditMsg.id + ".jpg";
                }
            }
        } else {
            mChatSubType = AppCommon.ChatSubType.Reply;
            mTvReplyName.setText(mReplyEditMsg.uiDisplayName);
            mTvReplyTime.setVisibility(View.VISIBLE);
            mTvReplyTime.setText(AppUtils.formatQuoteMsg(mReplyEditMsg.time));
            // The caption takes precedence over fileName. The type line is hidden when both are
            // empty.
            if (TextUtils.isEmpty(mReplyEditMsg.caption)) {
                if (TextUtils.isEmpty(mReplyEditMsg.fileName)) {
                    mTvReplyType.setVisibility(View.GONE);
                } else {
                    mTvReplyType.setVisibility(View.VISIBLE);
                    mTvReplyType.setText(mReplyEditMsg.fileName);
                }
            } else {
                mTvReplyType.setVisibility(View.VISIBLE);
                mTvReplyType.setText(mReplyEditMsg.caption);
            }
        }
        if (!TextUtils.isEmpty(mReplyEditMsg.filePath)) {
            mIvReplyImage.setVisibility(View.VISIBLE);
            if (type == AppCommon.ChatType.FtImage) {
                MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyEditMsg.filePath, R.drawable.filepicker_image_icon, true);
            } else if (type == AppCommon.ChatType.FtVideo) {
                MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyEditMsg.filePath, R.drawable.filepicker_video_icon, true);
            } else if (type == AppCommon.ChatType.FtAudio) {
                if (FileUtils.isValidFile(mReplyEditMsg.filePath)) {
                    MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyEditMsg.filePath, R.drawable.filepicker_audio_icon, true);
                } else {
                    mIvReplyImage.setImageResource(R.drawable.filepicker_audio_icon);
                }
            } else {
                // DocType None returns here. Colouring, closeActionMode and showScribblePad are
                // then skipped.
                if(mReplyEditMsg.docType == AppCommon.DocType.None)
                    return;
                switch (mReplyEditMsg.docType) {
                    case XLS:
                        mIvReplyImage.setImageResource(R.drawable.filepicker_xls_icon);
                        break;
                    case PDF:
                        mIvReplyImage.setImageResource(R.drawable.filepicker_pdf_icon);
                        break;
                    case PPT:
                        mIvReplyImage.setImageResource(R.drawable.filepicker_ppt_icon);
                        break;
                    default:
                        mIvReplyImage.setImageResource(R.drawable.filepicker_file_icon);
                        break;
                }
            }
        }


        if (mContact.isGroup) {
            if(mQuoteMsg != null) {
                int hashColor = AppDataManager.getHashColor(mQuoteMsg.uid);
                mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(hashColor, 5, 0));
                mTvReplyName.setTextColor(hashColor);
            }
        } else {
            mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(mContact.hashColor, 5, 0));
            mTvReplyName.setTextColor(mContact.hashColor);
        }

        closeActionMode("replyMsgFtAction");
        showScribblePad(false);
    }

    /**
     * Handles a tap on a list row. Taps are ignored in picture-in-picture mode, for rows with no
     * item, and for recalled, deleted or failed-transfer messages.
     */
    public void onListItemClick(int selectedIndex) {
        if(mIsInPicInPicMode)
            return;
        AppCommon.ChatMsg chatMsg = mAdapter.getItem(selectedIndex);
        if (chatMsg == null)
            return;
        try {
            if (chatMsg.isRecalled || chatMsg.isDeleted || chatMsg.isFtFailed) return;
            if (chatMsg.type == AppCommon.ChatType.Msg) {
                // Tapping the user's own failed text message resends it instead of opening
                // anything.
                if (chatMsg.isSelf && chatMsg.status == AppCommon.ChatStatus.SendFailed) {
                    resend(chatMsg);
                    return;
                }

                String safeMsg;
                if (chatMsg.quoteMsg != null) {
                    safeMsg = chatMsg.quoteMsg.replyMsg;
                } else if (chatMsg.replyMsg != null) {
                    safeMsg = chatMsg.replyMsg.replyChatMsg;
                } else {
                    safeMsg = chatMsg.msg;
                }
                // Only hyperLinkState 1 opens the link dialog. Any other tap on a text message
                // just returns.
                if (chatMsg.hyperLinkState == 1) {
                    HyperlinkUtil.showHyperLinkOptionDialog(safeMsg);
                }
                return;
            }
            if (chatMsg.type == AppCommon.ChatType.ForwardMessage
                    && chatMsg.forwardedMsg != null && chatMsg.hyperLinkState == 1) {
                HyperlinkUtil.showHyperLinkOptionDialog(chatMsg.forwardedMsg.forwardMsg);
                return;
            }
            if (chatMsg.ft != null) {
                // a tap on a running transfer cancels it
                if (chatMsg.ft.isTransferActive) {
                    Moca.instance().cancelFile(chatMsg.id);
                    return;
                }
                if (chatMsg.isSelf) {
                    // ft.status must be non-null. An own file that failed is resent, and one
                    // missing locally is downloaded again before any viewer opens.
                    if (chatMsg.status == AppCommon.ChatStatus.SendFailed || chatMsg.ft.status.equalsIgnoreCase("failed")) {
                        resend(chatMsg);
                        return;
                    }
                    if (!FileUtils.isValidFile(chatMsg.ft.path)) {
                        MocaBridge.downloadFileByChat(chatMsg, true);
                        return;
                    }
                } else if (!FileUtils.isValidFile(chatMsg.ft.path)) {
                    MocaBridge.downloadFileByChat(chatMsg, true);
                    return;
                }
            }

            switch (chatMsg.type) {
                case FtImage: {
                    generateGalleryImage(chatMsg);
                    saveChatViewSwitchId(chatMsg.id);
                }
                break;
                case ClubbedFt:
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ClubbedImages, chatMsg);
                    saveChatViewSwitchId(chatMsg.id);
                    break;
                case DocShare: {
                    AppCommon.MediaViewer mediaViewer = AppUtils.generateDocShareImage(chatMsg);
                    // The doc viewer opens only when a viewer was built, slide data exists and
                    // slideCount is above 0.
                    if(mediaViewer != null && chatMsg.docShareControl.slideData != null) {
                        if(chatMsg.ft.slideCount > 0)
                          MainActivity.getThis().switchFragment(AppCommon.FragmentType.DocShare, mediaViewer);
                        break;
                    }
                    // A download is requested only when slideData is null, or when it is empty and
                    // no viewer was built.
                    if(chatMsg.docShareControl.slideData != null && chatMsg.docShareControl.slideData.length != 0)
                        break;
                    MocaBridge.downloadFileByChat(chatMsg, true);

                } break;
                case FtVideo: {
                    // Video is refused while a phone call or an in-app call is active. A toast is
                    // shown and no switch id is saved.
                    if (GsmPhoneStateListener.isActive(false)) {
                        ToastMgr.add(Lang.getText("W137", "Gsm call is Active"), mFragmentType.ordinal());
                        return;
                    }
                    if (AppDataManager.getInstance().isThereActiveAVCall()) {
                        ToastMgr.add(Lang.getText("", "Call is active"), mFragmentType.ordinal());
                        return;
                    }
                    AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
                    mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Video;
                    mediaViewer.path = chatMsg.ft.path;
                    // Group videos are keyed by the group's phone number, not the sender's.
                    mediaViewer.phoneNumber = chatMsg.isGroup ? AppDataManager.getSpGroupPhoneNo(chatMsg.gid) : chatMsg.phoneNumber;
                    saveChatViewSwitchId(chatMsg.id);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer, mediaViewer);
                }
                break;
                case ShareLocation:
                    if (chatMsg.shareLocation != null) {
                        AppUtils.showExternalMap(chatMsg);
                        saveChatViewSwitchId(chatMsg.id);
                    }
                    break;
                case ShareContact:
                    // Invites do nothing here. An unknown number is added as a contact so the
                    // profile always has one to show.
                    if (chatMsg.shareContact != null && !chatMsg.shareContact.isInvite) {
                        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(chatMsg.shareContact.number);
                        if (myContact == null) {
                            myContact = AppDataManager.getInstance().addContact(chatMsg.shareContact.number, null, null);
                        }
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, myContact);
                        saveChatViewSwitchId(chatMsg.id);
                    }
                    break;
                case FtFile:
                    if (chatMsg.ft != null) {
                        AppUtils.startActivityForFileOpen(MainActivity.getThis(), chatMsg.ft.path);
                    }
                    break;
            }
        } catch (Exception e) {

        }
    }
}
