package com.ixrofen;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.audiorecorder.SlidingRecordView;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment
        implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private final int PAGINATION_ROWS_PER_PAGE = 10;
    private final int UI_PAGINATION_FOR_SDK_REQUEST = 5;
    /**
     * Static, so every instance of this fragment sees the same sub-type. The edit action sets it
     * to CopyQuote.
     */
    public static AppCommon.ChatSubType mChatSubType;

    /**
     * Static, so one contact is shared by every instance of this fragment.
     */
    private static AppCommon.MyContact mContact;
    private ChatViewRecyclerViewAdapter mAdapter;
    private LinearLayoutManager mLayoutManager = null;
    private ArrayList<AppCommon.ChatMsg> mMsgList = new ArrayList<>();
    private final List<AppCommon.ChatMsg> mClubbedMsgs = new ArrayList<>();
    private ArrayList<Integer> mSelectedList = new ArrayList<>();
    private boolean mIsFontStyleVisible = false;
    private EmojIconActions mRichEmojIcon;
    private boolean mIsShareLocation = false;
    private AppCommon.ChatHistory mContactChatHistory = null;
    private boolean mIsUpdateRequired = false;
    private boolean mIsDefaultScrollOnStart = true;
    private boolean mIsMore = true;
    private int mUnseenMsgCount = 0;
    private boolean mIsFtPreview = false;
    private String mOutputVideoFileName = null;
    private String mFocusImId = "";
    private boolean mSelectionMode = false;
    private int mFocusPos = -1, mSelectedPos = -1;
    private boolean mEmoticonAutoSentEnabled = true;

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            MenuItem menuItemCopy = menu.findItem(R.id.action_copy);
            MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
            MenuItem menuItemStar = menu.findItem(R.id.action_star);
            MenuItem menuItemUnStar = menu.findItem(R.id.action_unstar);
            MenuItem menuItemForward = menu.findItem(R.id.action_forward);
            MenuItem menuItemEdit = menu.findItem(R.id.action_edit);
            MenuItem menuItemReview = menu.findItem(R.id.action_review);
            MenuItem menuItemShare = menu.findItem(R.id.action_ft_share);
            MenuItem menuItemReply = menu.findItem(R.id.action_reply);
            MenuItem menuItemInfo = menu.findItem(R.id.action_info);

            menuItemCopy.setTitle(Lang.getText("V398", "Copy"));
            menuItemDelete.setTitle(Lang.getText("D203", "Delete"));
            menuItemStar.setTitle(Lang.getText("D162", "Star"));
            menuItemUnStar.setTitle(Lang.getText("", "Unstar"));
            menuItemForward.setTitle(Lang.getText("D161", "Forward"));
            menuItemEdit.setTitle(Lang.getText("D165", "Edit"));
            menuItemReview.setTitle(Lang.getText("V399", "Review"));
            menuItemShare.setTitle(Lang.getText("D236", "Share"));
            menuItemReply.setTitle(Lang.getText("", "Reply"));
            menuItemInfo.setTitle(Lang.getText("", "Info"));

            // All menu icons share this gray tint, passed to BitmapUtils.getColorFilter together
            // with white.
            int color = Color.parseColor("#A6A6A6");
            menuItemDelete.setIcon(getDrawable(R.drawable.ic_delete, color));
            menuItemCopy.setIcon(getDrawable(R.drawable.copy_text, color));
            menuItemStar.setIcon(getDrawable(R.drawable.favourite, color));
            menuItemUnStar.setIcon(getDrawable(R.drawable.ic_unfavourite_iconfiner, color));
            menuItemReview.setIcon(getDrawable(R.drawable.ic_review, color));
            menuItemForward.setIcon(getDrawable(R.drawable.icon_chat_forward, color));
            menuItemEdit.setIcon(getDrawable(R.drawable.ic_menu_edit, color));
            menuItemShare.setIcon(getDrawable(R.drawable.ic_share, color));
            menuItemReply.setIcon(getDrawable(R.drawable.icon_chat_reply, color));
            menuItemInfo.setIcon(getDrawable(R.drawable.ic_info, color));

            // The mode is kept so closeActionMode can finish it later.
            mActionMode = mode;
            return true;
        }

        private Drawable getDrawable(int drawable, int color) {
            return BitmapUtils.getColorFilter(drawable, Color.WHITE, color);
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            final ArrayList<AppCommon.ChatMsg> selected = getSelectMsgList();
            // mSelectedItems is emptied on every menu click, before the chosen action runs.
            mSelectedItems.clear();

            // An empty selection only closes the action mode; every case below reads
            // selected.get(0), so it needs at least one message.
            if (selected.size() == 0) {
                closeActionMode(item.getTitle().toString());
                return true;
            }

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // When hasStarMsg(false) reports true, only the confirmation dialog is shown.
                    // Otherwise the recall dialog receives the selected list.
                    if (hasStarMsg(false)) {
                        showDialogConfirmDelete();
                    } else {
                        showDialogRecallDelete(selected);
                    }
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_info:
                    // Info uses only the first selected message and leaves the action mode open
                    // while switching fragments.
                    AppCommon.ChatMsg infoChatMsg = selected.get(0);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatInfo, infoChatMsg);
                    return true;
                case R.id.action_copy:
                    StringBuilder builder = new StringBuilder();
                    // A single message is copied with copyMessage and several with
                    // prepareCopyMessage. File-transfer messages are skipped, and a lone
                    // file-transfer message returns without closing the action mode.
                    if (selected.size() == 1) {
                        AppCommon.ChatMsg chatMsg = selected.get(0);
                        if (chatMsg.isFt()) return true;
                        builder.append(copyMessage(chatMsg).replaceAll("<br/>", "\r\n"));
                    } else {
                        AppCommon.ChatMsg chatMsg;
                        for (int i = 0; i < selected.size(); i++) {
                            chatMsg = selected.get(i);
                            if (chatMsg.isFt()) continue;
                            builder.append(prepareCopyMessage(chatMsg).replaceAll("<br/>", "\r\n"));
                            if (i != selected.size() - 1) {
                                builder.append("\n");
                            }
                        }
                    }
                    // The builder is stored as the HTML text, and its Html.fromHtml rendering as
                    // the plain-text alternative, under a label made of the app name plus
                    // "-clipboard".
                    ClipData clip = ClipData.newHtmlText(MainActivity.getAppName() + "-clipboard", "" + builder, String.valueOf(Html.fromHtml(builder.toString())));
                    mClipboard.setPrimaryClip(clip);
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_star:
                case R.id.action_unstar:
                    MOCA_STATUS_CODE code = null;
                    // Both Star and Unstar take this path, and the selection decides the
                    // direction. If every message is starred, stars are removed; otherwise only
                    // the unstarred ones are starred.
                    boolean isAllStarred = isAllStarred(selected);
                    int status = 0;
                    for (int i = 0; i < selected.size(); i++) {
                        AppCommon.ChatMsg chatMsg = selected.get(i);
                        if (isAllStarred) {
                            if (chatMsg.isStarred) {
                                code = Moca.instance().removeStarMessage(chatMsg.id);
                            }
                        } else {
                            if (!chatMsg.isStarred) {
                                code = Moca.instance().setStarMessage(chatMsg.id);
                            }
                        }
                        // status counts non-OK results, but only one toast is shown however many
                        // failed.
                        if (code != null && code != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                            status++;
                        }
                    }
                    if (status != 0) {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_forward:
                    // The action mode closes before each selected message is tagged with the
                    // forward extra and handed to the contacts picker.
                    closeActionMode(item.getTitle().toString());
                    for (int i = 0; i < selected.size(); i++) {
                        selected.get(i).setExtra("CEFORWARDEDMSG");
                    }
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, selected);
                    return true;
                case R.id.action_reply:

                    // Reply acts on the first selected message and leaves the action mode open.
                    AppCommon.ChatMsg replyChatMsg = selected.get(0);

                    if (mRichEmojIcon != null) {
                        mRichEmojIcon.hidePopup();
                    }

                    // Any earlier quote or reply target is dropped, so only one kind of reply is
                    // pending at a time.
                    if (mQuoteMsg != null) {
                        mQuoteMsg = null;
                    }
                    if (mReplyChatMsg != null) {
                        mReplyChatMsg = null;
                    }

                    // File-transfer and sticker replies keep the message in mReplyChatMsg. Text
                    // replies pass it straight to replyTextAction.
                    if (replyChatMsg.isFt()) {
                        mReplyChatMsg = replyChatMsg;
                        replyFtAction();
                    } else if (replyChatMsg.sticker != null) {
                        mReplyChatMsg = replyChatMsg;
                        replyStickerAction();
                    } else {
                        replyTextAction(replyChatMsg);
                    }

                    return true;
                case R.id.action_ft_share:
                    final AppCommon.ChatMsg chatMsg = selected.get(0);
                    share(chatMsg.ft.path, chatMsg.caption);
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_edit:
                    final AppCommon.ChatMsg msg = selected.get(0);
                    // mEditMsgId is cleared first and set only after the text is loaded. For a
                    // message the user did not send, it stays null, and only the search view is
                    // closed.
                    mEditMsgId = null;
                    // This is the default edit text. Quote, forward and reply messages replace it
                    // with their own field below.
                    String entry = Html.fromHtml(msg.msg) + "";
                    if (msg.isSelf) {
                        AppCommon.ChatType type = msg.type;
                        switch (type) {
                            case CopyQuote:
                                if (msg.quoteMsg != null) {
                                    // The sub-type switch and setQuoteMsgUI restore the quote bar,
                                    // so the edited text is sent back as a quote.
                                    mChatSubType = AppCommon.ChatSubType.CopyQuote;
                                    entry = Html.fromHtml(msg.quoteMsg.replyMsg).toString().replaceAll("<br/>", "\r\n");
                                    assignQuoteMsg(msg, entry);
                                    mQuoteDisplayMsg = QuoteMsg.getCopyQuoteDisplayMsg(mQuoteMsg);
                                    setQuoteMsgUI();
                                }
                                break;
                            case ForwardMessage:
                                if (msg.forwardedMsg != null) {
                                    entry = msg.forwardedMsg.forwardMsg;
                                }
                                break;
                            case ReplyMessage:
                                if (msg.replyMsg != null) {
                                    // mReplyEditMsg must be set before replyMsgFTAction runs.
                                    mReplyEditMsg = msg.replyMsg;
                                    replyMsgFTAction();
                                    entry = msg.replyMsg.replyChatMsg;
                                }
                                break;
                        }

                        mEtSendText.setText(entry);
                        // This moves the cursor to the end of the loaded text.
                        mEtSendText.setSelection(entry.length());
                        mEtSendText.requestFocus();
                        mEditMsgId = msg.id;
                    }
                    if (mIsSearchOn) {
                        if (MainActivity.getThis().isActionSearchViewOpened()) {
                            MainActivity.getThis().closeSearchView();
                        }
                    }
                    closeActionMode(item.getTitle().toString());
                    return true;
                default:
                    break;
            }
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Selected positions are saved before removeSelection clears them in the adapter.
            mSelectedList = mAdapter.getSelectMsgPosition();
            mAdapter.removeSelection();
            closeActionMode("onDestroyActionMode");
        }
    };

    private ActionMode mActionMode;
    private AppCommon.ChatMsg mReplyChatMsg;
    private ReplyMsg mReplyEditMsg;
    AudioRecorderAnim.OnAudioRecordListener mOnAudioRecordListener = new AudioRecorderAnim.OnAudioRecordListener() {
        @Override
        public void onRecordCreate() {
            // The footer stays disabled from record creation until the recording stops.
            mSlidingRecordView.initRecorder();
            setEnableFooter(false);
        }

        @Override
        public void onStartRecording() {
            mSlidingRecordView.startRecorder();
        }

        @Override
        public void onRecordStopped(boolean isDiscard, String audioPath) {
            mSlidingRecordView.stopRecorder();
            setEnableFooter(true);
            // A discarded recording's file is deleted. A kept one is sent as audio only when
            // FileUtils.isValidFile accepts the path.
            if (!isDiscard) {
                if (FileUtils.isValidFile(audioPath)) {
                    sendFt(AppCommon.ChatType.FtAudio, audioPath);
                }
            } else {
                FileUtils.deleteFile(audioPath);
            }
        }
    };
    private AlertDialog mRecallAlertDialog = null;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();
    private QuoteMsg mQuoteMsg;
    private String mQuoteDisplayMsg;
    private ScribblePad mScribblePad = null;
    private boolean mIsScribblePadSticker = false;
    private String mScribblePadAction = "";
    private TextView mTvTypingStatus;
    private final Runnable mSendTypingNotify = new Runnable() {
        @Override
        public void run() {
            // Typing status is never sent for blast contacts or when the login is not active.
            // Groups are addressed by gid, and one-to-one chats by phone number only when neither
            // side has blocked the other.
            if (mContact != null && !mContact.isBlast) {
                //Do not send typing notification if user is not an active registered user
                if (!MainActivity.mLoginInfo.IsActive) {
                    return;
                }
                // The flag is set even when the blocked check then skips the send.
                mIsTypingNotifyOn = true;
                if (!TextUtils.isEmpty(mContact.gid)) {
                    Moca.instance().sendGroupIMTypingStatus(mContact.gid, true);
                } else {
                    if (!mContact.isBlocked && !mContact.iAmBlocked) {
                        Moca.instance().sendIMTypingStatus(mContact.phoneNumber, true);
                    }
                }
            }
        }
    };
    /**
     * This starts at the time the fragment is constructed.
     */
    private long mSentTypingNotifyAt = System.currentTimeMillis();
    private boolean mIsTypingNotifyOn = false;
    private final Runnable mReceivedTypingNotify = new Runnable() {
        @Override
        public void run() {
            // This puts mLastMsgRxAt back in place of the typing indicator.
            mTvTypingStatus.setText(mLastMsgRxAt);
        }
    };
    private int mReceivedTypingNotifyCount = 0;
    private String mLastMsgRxAt = "";
    private final List<String> mUnreadMsgIds = new ArrayList<>();
    private final Runnable mRemoveUnreadIndicator = new Runnable() {
        @Override
        public void run() {
            if (mUnreadMsgIds.size() != 0) {
                mUnreadMsgIds.clear();
            }
        }
    };
    private final int[] FONT_STYLE_RES_IDS = {R.id.cvfTvFontStyleBold, R.id.cvfTvFontStyleItalic, R.id.cvfTvFontStyleUnderline};
    private boolean mIsBoldOn = false;
    private boolean mIsItalicOn = false;
    private boolean mIsUnderlineOn = false;
    private String mEditMsgId = null;
    private ClipboardManager mClipboard;
    private SlidingRecordView mSlidingRecordView;
    private EmojiconEditText mEtSendText;
    private final Runnable mDelayedSearchQry = new Runnable() {
        @Override
        public void run() {
            if (mSearchView != null) {
                // This restores the contact's saved search. setQuery is called with submit false,
                // so no submit callback fires, and the search runs through doSearch instead.
                if (!TextUtils.isEmpty(mContact.searchQryStr)) {
                    mSearchView.setQuery(mContact.searchQryStr, false);
                    mSearchMenuItem.expandActionView();
                    mIsSearchOn = true;
                    doSearch(true, mContact.searchQryStr, true);
                }
            }
        }
    };
    private CustomPopupMenu mChatViewPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mChatViewPopupMenuItems = new ArrayList<>();
    private AlertDialog mClearChatDialog = null;
    private boolean mIsCallStarted = false;
    private AlertDialog mConfirmCallDialog = null;
    private Dialog mEmailChatDialog = null;
    private final int DIALOG_ID_GROUP_POPUP_MENU = 1001;
    private final int DIALOG_ID_ATTACHMENT_POPUP = 1002;
    private final int DIALOG_ID_TAKE_PICTURE = 1003;
    private final int DIALOG_ID_FILE_PICKER = 1004;
    private final int DIALOG_ID_CROP_DIALOG = 1005;
    private final int DIALOG_ID_AUTO_DELETE_MENU = 1006;
    private final int DIALOG_ID_WALLPAPER_MENU = 1008;
    private final int DIALOG_ID_DELETE_CHATS_CONFIRM = 1009;
    private final int DIALOG_ID_CHAT_VIEW_MORE_MENU = 1011;
    private int mCrntDialogId = -1;
    private String mAutoDeleteDurationSec = "", mAutoDeleteDurationSecFile = "";
    private int mAutoDeleteSec = 0;
    private CustomPopupMenu mPopupMenu = null;
    private final int FILE_PICKER_WALLPAPER = 1001;
    private final int FILE_PICKER_ATTACHMENT = 1002;
    private final int FILE_PICKER_SCRIBBLE_PAD = 1003;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so posted
     * runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    private Dialog mDialog = null;
    private DialogInfo mDialogInfo = null;
    private SearchView mSearchView;
    private boolean mIsSearchOn = false;
    private String mSearchQryStr = "";
    private MenuItem mSearchMenuItem;
    private Menu mMenu = null;

    public ChatViewRecyclerViewFragment() {
        // The fragment type's ordinal is also used to route toasts through ToastMgr.
        mFragmentType = AppCommon.FragmentType.ChatView;
    }

}
