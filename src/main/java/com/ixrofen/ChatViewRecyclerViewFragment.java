/*
 * Runs one chat conversation screen for a contact, a group or a blast list of recipients. It loads
 * the stored history into a RecyclerView, merges bursts of media into single rows, inserts date
 * rows and pages older messages in from the SDK. It also keeps the footer composer (text, emoji,
 * stickers, scribble pad, recorders, attachments) in step with the contact's state. Outgoing text
 * goes through sendIm and files through sendFt; both call the SDK and then appendToUi, which
 * stores a local row. The contact, the blast list and the current instance are static, so other
 * screens reach whichever instance attached last through static entry points such as update,
 * isMatch and onReceivedTypingStatus. setInitValues must run before the view is built, because
 * onCreateView and onStart read the contact it sets.
 */
package com.ixrofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileChooser;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.apputils.VibrateManager;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.audiorecorder.SlidingRecordView;
import com.ixrofen.crop.CropImageDialog;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.dialogs.AttachmentPopupWindow;
import com.ixrofen.dialogs.AudioRecorderDialog;
import com.ixrofen.dialogs.CustomPicturePopup;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.PredefinedTextKeyboard;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import com.ixrofen.theme.CustomTheme;
import com.ixrofen.videorecorder.VideoRecorderDialog;
import com.ixrofen.whiteboard.WhiteboardFragment;
import com.ixrofen.widget.WidgetDialogActivity;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All footer buttons reach one switch in onFlash, because onClick and the end of each button
 * animation (onCustomAnim) both forward there. The file picker and record button callbacks are
 * implemented here as well, so the fragment itself is the listener handed to FilePicker and the
 * record views.
 */
public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener,
        CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private static final String TAG = "ChatViewRecyclerViewFragment";
    private static final long CLUBBED_INTERVAL = 60000L;
    /**
     * Prefix of the preference key that remembers which message the user opened before leaving the
     * chat. saveChatViewSwitchId, getChatViewSwitchId and removeChatViewSwitchId spell the same
     * text out literally and append the session id.
     */
    private static final String ID_OF_CHAT_VIEW_SWITCH_POSITION = "IDOCVSP_";
    /**
     * Upper bound on characters per SDK send. sendIm cuts longer typed text into pieces of at most
     * 40960 characters, preferring a space near the end of each piece.
     */
    private static final int MAX_CHAR_SEND_IM = 40960;
    /**
     * Preference key prefixes for the per-chat auto-delete durations of files and of text. The
     * group id or phone number is appended; onStart and the auto-delete dialog use the same
     * prefixes as literals.
     */
    private static final String SAVE_AUTO_DELETE_OPT_FT = "SAUTODELFT";
    private static final String SAVE_AUTO_DELETE_OPT_IM = "SAUTODELIM";
    /**
     * Sub type attached to the next outgoing text (emoticon, quote, reply, sticker, URL, location
     * and so on). It is static and public, set by the composer paths, and reset to None at the end
     * of every sendIm and by clearEditMsgId.
     */
    public static AppCommon.ChatSubType mChatSubType = AppCommon.ChatSubType.None;
    /**
     * Id of an SDK search started by doSearch. updateListView clears it once it has focused the
     * first search hit.
     */
    public String mPaginationSearchId;
    /**
     * Contact shown on screen. It is static, so it outlives view recreation and is what the static
     * helpers read. For blasts it holds a synthetic contact made by
     * AppCommon.MyContact.getBlastMsgContact or getBlastGroupMsgContact.
     */
    private static AppCommon.MyContact mContact;
    /**
     * Set by setInitValues when one message goes to many recipients. mBlastContacts then lists
     * those recipients, and sendIm and sendFt loop over them.
     */
    private static boolean mIsBlastMsg = false;
    private static List<AppCommon.MyContact> mBlastContacts;
    /**
     * Id of the one outstanding pagination request, or empty when there is none. A successful
     * request sets it; setPaginationStatus, onPause and the next sendPaginationRequest clear it.
     */
    private static String mPaginationReqId = "";
    private Activity mActivity;
    private Menu mMenu = null;
    private ActionMode mActionMode;
    private RecyclerView mRvChat;
    private LinearLayoutManager mLayoutManager = null;
    private ChatViewRecyclerViewAdapter mAdapter;
    private BuddyAutoCompleteAdapter mBuddyAutoCompleteAdapter;
    /**
     * Rows handed to the adapter: messages plus date and info rows. prepareData rebuilds it, and
     * when clubbing is applied it is replaced by the result of doClubbedFtAction.
     */
    private ArrayList<AppCommon.ChatMsg> mMsgList = new ArrayList<>();
    /**
     * Scratch run of consecutive media messages collected by isClubbedWithPrev. doClubbedFtAction
     * empties it each time it closes a run, so it holds nothing between calls that finish a run.
     */
    private final List<AppCommon.ChatMsg> mClubbedMsgs = new ArrayList<>();
    /**
     * Adapter positions of the selection, captured when the action mode is destroyed and when
     * updateActionMode re-applies it.
     */
    private ArrayList<Integer> mSelectedList = new ArrayList<>();
    private LinearLayout mLlFontStyle,
            mLlFontStyles,
            mLlFtPreview,
            mLlFtPreviewFooter,
            mLlQuote;
    private RelativeLayout mRlFooter;
    private EmojiconEditText mEtSendText;
    private boolean mIsFontStyleVisible = false;
    /**
     * Set after a location share is sent. updateListView then refreshes once more a second later,
     * and appendToUi does not leave a blast screen while it is set.
     */
    private boolean mIsShareLocation = false;
    private TextView mTvFontStyle,
            mTvFtPreview,
            mTvNoResultsFound,
            mTvQuote;
    private TextView mTvUnSeenMsgCount;
    private ImageView mIvFtPreview,
            mIvFtPreviewClose,
            mIvStickers,
            mIvAttachment,
            mIvMic,
            mIvRichEmoji,
            mIvSend,
            mIvQuoteClose;
    /**
     * History record of this session. Its uiMoreCount and sdkMoreCount counters drive paging, and
     * totalMsgsCount caps it.
     */
    private AppCommon.ChatHistory mContactChatHistory = null;
    private boolean mIsUpdateRequired = false;
    private boolean mIsDefaultScrollOnStart = true;
    private RelativeLayout mRlReplyHolder;
    private TextView mTvReplyName, mTvReplyType, mTvReplyTime;
    private ImageView mIvReplyImage, mIvReplyClose;
    /**
     * Message being replied to when it is a file or a sticker. While the reply holder is visible,
     * sendIm wraps the typed text around it with ReplyMsg.setReplyMsg.
     */
    private AppCommon.ChatMsg mReplyChatMsg;
    /**
     * Reply payload of an own message being edited. sendIm rebuilds it with
     * ReplyMsg.generateReplyMsg; a successful send nulls it.
     */
    private ReplyMsg mReplyEditMsg;
    /**
     * Encoded form of an emoji entered while emoji auto-send is off. sendIm sends this instead of
     * the text box content and clears it.
     */
    private String mEmojiText;
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private final int PAGINATION_ROWS_PER_PAGE = 10;
    private TextView mTvFloatingDate;
    /**
     * Which feature opened the picker (one of the FILE_PICKER_* values). onFilePickerFilePath
     * switches on it to decide between wallpaper, attachment and scribble pad.
     */
    private int mFilePickerId;
    private FilePicker.FileFilter mFileType;
    private TextView mTvChatMore;
    private boolean mIsMore = true;
    /**
     * Count of messages that arrived while the user was scrolled up. The badge shows it up to 99
     * and then "99+"; resetCount zeroes it.
     */
    private int mUnseenMsgCount = 0;
    private ClipboardManager mClipboard;
    private boolean mIsFtPreview = false;
    private FilePicker mFilePicker;
    /**
     * Id of a message to scroll to and highlight. hasFocusIm consumes it, resetting it to empty
     * 500 ms after the highlight.
     */
    private String mFocusImId = "";
    /**
     * Rendered preview text of a pending quote. When it is non-empty, the reply holder belongs to
     * a quote rather than to a file or sticker reply, and clearReply uses that to choose what to
     * clear.
     */
    private String mQuoteDisplayMsg;
    /**
     * Pending quote. sendIm puts the typed text into its replyMsg, sends the result of
     * QuoteMsg.getSendMsg and nulls it.
     */
    private QuoteMsg mQuoteMsg;
    /**
     * True while messages are multi-selected. A tap then toggles a row's selection instead of
     * opening it, and a long press does nothing.
     */
    private boolean mSelectionMode = false;
    /**
     * mFocusPos is the adapter index found by hasFocusIm and mSelectedPos is the first
     * long-pressed index; -1 means none. closeActionMode resets mSelectedPos.
     */
    private int mFocusPos = -1, mSelectedPos = -1;
    /**
     * Mirrors the emoticonAutoSentEnabled setting. When true, a tapped emoji is sent at once
     * unless a message is being edited; when false it is inserted into the box.
     */
    private boolean mEmoticonAutoSentEnabled = true;
    private final int UI_PAGINATION_FOR_SDK_REQUEST = 5;
    private EmojIconActions mRichEmojIcon;
    private boolean mIsShowRichEmoticons;
    /**
     * Contextual action bar shown while messages are selected. onItemCheckedChange shows or hides
     * each item for the current selection. Every handler here works on a snapshot from
     * getSelectMsgList, because closing the mode clears the adapter's selection.
     */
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

            // Kept so later selection changes can update this same menu through
            // mActionMode.getMenu() without restarting the mode.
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
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // Snapshot taken before anything closes the mode. closeActionMode removes the adapter
            // selection, so later steps must use this list and not the adapter.
            final ArrayList<AppCommon.ChatMsg> selected = getSelectMsgList();
            mSelectedItems.clear();

            // An empty result, for example when only info rows were selected, simply ends the
            // mode.
            if (selected.size() == 0) {
                closeActionMode(item.getTitle().toString());
                return true;
            }

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Starred messages get an extra confirmation first. That dialog copies the
                    // selection into mSelectedItems and then opens the same recall/delete dialog.
                    if (hasStarMsg(false)) {
                        showDialogConfirmDelete();
                    } else {
                        showDialogRecallDelete(selected);
                    }
                    // Closing the mode here is safe, because each dialog already holds its own
                    // list of messages.
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_info:
                    // Info is offered only for a single message (see showAction), so the first
                    // entry is the one meant.
                    AppCommon.ChatMsg infoChatMsg = selected.get(0);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatInfo, infoChatMsg);
                    return true;
                case R.id.action_copy:
                    StringBuilder builder = new StringBuilder();
                    // A single message is copied as bare text. Several messages are each prefixed
                    // with time and sender by prepareCopyMessage and joined with newlines. File
                    // transfers are skipped, so copying one file puts an empty clip.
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
                    // The clip carries the HTML text and a plain-text rendering made by
                    // Html.fromHtml, so paste targets can pick either.
                    ClipData clip = ClipData.newHtmlText(MainActivity.getAppName() + "-clipboard", "" + builder, String.valueOf(Html.fromHtml(builder.toString())));
                    mClipboard.setPrimaryClip(clip);
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_star:
                case R.id.action_unstar:
                    // If every selected message is already starred the action unstars them all;
                    // otherwise it stars only those not yet starred. status counts SDK calls that
                    // did not return OK, and any count above zero gives one toast.
                    MOCA_STATUS_CODE code = null;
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
                    // The selection is already in selected, so the mode closes first. Each message
                    // is tagged with the extra CEFORWARDEDMSG before the list goes to the contacts
                    // picker.
                    closeActionMode(item.getTitle().toString());
                    for (int i = 0; i < selected.size(); i++) {
                        selected.get(i).setExtra("CEFORWARDEDMSG");
                    }
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, selected);
                    return true;
                case R.id.action_reply:

                    // Reply is offered for a single message only, so the first entry is the
                    // target.
                    AppCommon.ChatMsg replyChatMsg = selected.get(0);

                    // Any open emoji popup is hidden, and earlier quote or reply targets are
                    // dropped, so only one reply target is pending at a time.
                    if (mRichEmojIcon != null) {
                        mRichEmojIcon.hidePopup();
                    }

                    if (mQuoteMsg != null) {
                        mQuoteMsg = null;
                    }
                    if (mReplyChatMsg != null) {
                        mReplyChatMsg = null;
                    }

                    // Files and stickers are shown in the reply holder from mReplyChatMsg. Any
                    // other message becomes a quote built by replyTextAction.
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
                    // Share is offered only for one locally present file that is not a DocShare,
                    // so ft.path points to a readable file here.
                    final AppCommon.ChatMsg chatMsg = selected.get(0);
                    share(chatMsg.ft.path, chatMsg.caption);
                    closeActionMode(item.getTitle().toString());
                    return true;
                case R.id.action_edit:
                    final AppCommon.ChatMsg msg = selected.get(0);
                    // Edit is only set up for own messages. mEditMsgId is set last, and it is what
                    // later turns sendIm into an edit call instead of a new send.
                    mEditMsgId = null;
                    // The default edit text is the stored HTML rendered to plain text. The switch
                    // below replaces it with the inner text for quotes, forwards and replies, so
                    // the wrapper is not edited as text.
                    String entry = Html.fromHtml(msg.msg) + "";
                    if (msg.isSelf) {
                        AppCommon.ChatType type = msg.type;
                        switch (type) {
                            case CopyQuote:
                                if (msg.quoteMsg != null) {
                                    // Editing a quote rebuilds mQuoteMsg from the original quote,
                                    // so the quoted part stays fixed and only the reply text goes
                                    // into the box.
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
                                    // Editing a reply shows the original reply target again from
                                    // the stored payload; only the reply text is put into the box.
                                    mReplyEditMsg = msg.replyMsg;
                                    replyMsgFTAction();
                                    entry = msg.replyMsg.replyChatMsg;
                                }
                                break;
                        }

                        mEtSendText.setText(entry);
                        mEtSendText.setSelection(entry.length());
                        mEtSendText.requestFocus();
                        mEditMsgId = msg.id;
                    }
                    // An open search bar is closed so the edit continues on the normal list.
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
            // Positions are read before removeSelection clears them.
            mSelectedList = mAdapter.getSelectMsgPosition();
            mAdapter.removeSelection();
            closeActionMode("onDestroyActionMode");
        }
    };
    /**
     * Instance that attached most recently. The static entry points forward to it and do nothing
     * while it is null.
     */
    private static ChatViewRecyclerViewFragment mThis = null;
    /**
     * True while the picture-in-picture player is enlarged. Row taps are then ignored, and back
     * shrinks the player instead of leaving the chat.
     */
    private boolean mIsInPicInPicMode;
    /**
     * Time of the last pagination attempt. onRefreshed compares against it to keep requests at
     * least 3 s apart.
     */
    private long mLastRequestedTime;
    private ImageView mIvScribblePad;
    private ImageView mIvVideo;
    private RelativeLayout mRlStickersHolder;
    private RelativeLayout mRlPredefinedHolder;
    private RelativeLayout mRlScribblePadHolder;
    private ImageView mIvPredefined;
    private View mVSeparator;
    private PicInPicFragment mPicInPicFragment;
    /**
     * Callbacks from the sliding record button. The footer is disabled while recording. A kept
     * recording is sent as an audio file only when the file is valid; a discarded one is deleted.
     */
    AudioRecorderAnim.OnAudioRecordListener mOnAudioRecordListener = new AudioRecorderAnim.OnAudioRecordListener() {
        @Override
        public void onRecordCreate() {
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
            if (!isDiscard) {
                if (FileUtils.isValidFile(audioPath)) {
                    sendFt(AppCommon.ChatType.FtAudio, audioPath);
                }
            } else {
                FileUtils.deleteFile(audioPath);
            }
        }
    };
    private SlidingRecordView mSlidingRecordView;
    private AlertDialog mRecallAlertDialog = null;
    /**
     * Messages waiting for the delete confirmation dialogs. The action mode clears it on every
     * action, and showDialogConfirmDelete or the "clear all except starred" button fills it again.
     */
    private ArrayList<AppCommon.ChatMsg> mSelectedItems = new ArrayList<>();
    private ScribblePad mScribblePad = null;
    /**
     * True while the sticker keyboard is open to add stickers to the scribble pad rather than to
     * send them.
     */
    private boolean mIsScribblePadSticker = false;
    /**
     * Last scribble pad action. "bggallery" versus "gallery" decides whether a picked image
     * becomes the pad background.
     */
    private String mScribblePadAction = "";
    /**
     * Sends the "typing" notice for the current chat. It is not sent for blast contacts or while
     * the login is inactive. In one-to-one chats it is also not sent when either side has blocked
     * the other; in groups it goes through the group call.
     */
    private final Runnable mSendTypingNotify = new Runnable() {
        @Override
        public void run() {
            if (mContact != null && !mContact.isBlast) {
                //Do not send typing notification if user is not an active registered user
                if (!MainActivity.mLoginInfo.IsActive) {
                    return;
                }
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
     * Starts at construction time, so the first typing notice can only go out more than 3.1 s
     * after the fragment was created.
     */
    private long mSentTypingNotifyAt = System.currentTimeMillis();
    /**
     * uiMoreCount of the history when the view was created. sendPaginationRequest does nothing
     * while the live count is below it.
     */
    private int mOldHistoryMoreCount;
    private RelativeLayout mRlScrollToBottomHolder;
    private ActivityLifeCycleObserver mObserver;
    /**
     * True after a typing notice was sent, so the stop notice is sent once and only after a start.
     */
    private boolean mIsTypingNotifyOn = false;
    /**
     * Puts the "Last message" line back once 3 s pass without another received typing event;
     * setTypingStatus reposts it on each event.
     */
    private final Runnable mReceivedTypingNotify = new Runnable() {
        @Override
        public void run() {
            mTvTypingStatus.setText(mLastMsgRxAt);
        }
    };
    private TextView mTvTypingStatus;
    /**
     * Cycles through 1 to 4 to draw one to four dots after "is typing".
     */
    private int mReceivedTypingNotifyCount = 0;
    private String mLastMsgRxAt = "";
    /**
     * Ids of unread incoming messages found by prepareData. They are passed to the adapter for the
     * unread indicator and cleared 1.5 s later by mRemoveUnreadIndicator.
     */
    private final List<String> mUnreadMsgIds = new ArrayList<>();
    private final Runnable mRemoveUnreadIndicator = new Runnable() {
        @Override
        public void run() {
            if (mUnreadMsgIds.size() != 0) {
                mUnreadMsgIds.clear();
            }
        }
    };

    /**
     * Order matters: the index stored in each view's tag (0 bold, 1 italic, 2 underline) is what
     * the click handler in showFontStyles switches on.
     */
    private final int[] FONT_STYLE_RES_IDS = {R.id.cvfTvFontStyleBold, R.id.cvfTvFontStyleItalic, R.id.cvfTvFontStyleUnderline};

    /**
     * Style flags for the next typed text; at most one is on at a time. sendIm formats with them,
     * and getExtras copies them into the stored row.
     */
    private boolean mIsBoldOn = false;
    private boolean mIsItalicOn = false;
    private boolean mIsUnderlineOn = false;
    /**
     * Id of the own message being edited. When it is non-empty, sendIm calls editIM or
     * editGroupIM, skips chunking and passes the id on to appendToUi.
     */
    private String mEditMsgId = null;
    private final Runnable mDelayedSearchQry = new Runnable() {
        @Override
        public void run() {
            if (mSearchView != null) {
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
    private List<CustomPopupMenu.CustomPopupMenuItem> mPopupMenuItems;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mChatViewPopupMenuItems = new ArrayList<>();
    private AlertDialog mAutoDeleteDialog;
    private AlertDialog mClearChatDialog = null;
    private AlertDialog mConfirmCallDialog = null;
    private boolean mIsCallStarted = false;
    private Dialog mEmailChatDialog = null;
    /**
     * Ids recorded in mCrntDialogId so dismissDialog can close whichever popup is current.
     * DIALOG_ID_DELETE_CHATS_CONFIRM and DIALOG_CONFIRM_DELETE both hold 1009.
     */
    private final int DIALOG_ID_GROUP_POPUP_MENU = 1001;
    private final int DIALOG_ID_ATTACHMENT_POPUP = 1002;
    private final int DIALOG_ID_TAKE_PICTURE = 1003;
    private final int DIALOG_ID_FILE_PICKER = 1004;
    private final int DIALOG_ID_CROP_DIALOG = 1005;
    private final int DIALOG_ID_AUTO_DELETE_MENU = 1006;
    private final int DIALOG_ID_WALLPAPER_MENU = 1008;
    private final int DIALOG_ID_DELETE_CHATS_CONFIRM = 1009;
    private final int DIALOG_CONFIRM_DELETE = 1009;
    private final int DIALOG_ID_CHAT_VIEW_MORE_MENU = 1011;
    private int mCrntDialogId = -1;
    /**
     * Auto-delete durations in seconds, as text, for messages and for files. An empty string means
     * none. They are passed to the SDK on each send and stored as "ttl" in the local row.
     */
    private String mAutoDeleteDurationSec = "", mAutoDeleteDurationSecFile = "";
    /**
     * Choice made in the auto-delete dialog: -1 for None, 0 when only a unit group (minutes,
     * hours, days) is picked, otherwise a number of seconds.
     */
    private int mAutoDeleteSec = 0;
    private CustomPopupMenu mPopupMenu = null;
    /**
     * Values for mFilePickerId. They reuse the numbers of some dialog ids, but they are only ever
     * compared with mFilePickerId.
     */
    private final int FILE_PICKER_WALLPAPER = 1001;
    private final int FILE_PICKER_ATTACHMENT = 1002;
    private final int FILE_PICKER_SCRIBBLE_PAD = 1003;
    /**
     * Final, so the handler assigned at construction is the one this instance keeps for its whole
     * lifetime.
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so posted
     * runnables run on that thread.
     */
    private final Handler mHandler = new Handler();
    private Dialog mDialog = null;
    private boolean mIsSearchOn = false;
    private String mSearchQryStr = "";
    private AudioRecorderDialog mAudioRecorderDialog;
    private VideoRecorderDialog mVideoRecorderDialog;
    private DialogInfo mDialogInfo = null;
    private AttachmentPopupWindow mAttachmentPopup;
    private FrameLayout mPipFrameLayout;
    private RelativeLayout mPipRoot;
    private StickerKeyboard mStickerKeyboard;
    private PredefinedTextKeyboard mPredefined;
    private RadioGroup mRgAutoDeleteDays, mRgAutoDeleteHours, mRgAutoDeleteMins;
    private CropImageDialog mCropImageDialog;
    /**
     * Path of a video captured with the system recorder. onStart sends it one second later and
     * clears it first, so it goes out once.
     */
    private String mOutputVideoFileName = null;

    /**
     * Sets the fragment type, whose ordinal is also passed to every ToastMgr call made here.
     */
    public ChatViewRecyclerViewFragment() {
        mFragmentType = AppCommon.FragmentType.ChatView;
    }

    /**
     * Accepts three shapes of input. A MyContact opens a normal chat. A List of contacts opens a
     * blast to them. A HashMap of group id to members opens a blast tied to that group. Any call
     * resets the blast flag first, so a plain contact always clears an earlier blast.
     */
    public void setInitValues(Object o) {
        ChatViewRecyclerViewFragment.mIsBlastMsg = false;
        if (o != null) {
            if (o instanceof AppCommon.MyContact) {
                ChatViewRecyclerViewFragment.mContact = (AppCommon.MyContact) o;
                ChatViewRecyclerViewFragment.mContact.normalize();
            } else if (o instanceof List) {
                ChatViewRecyclerViewFragment.mBlastContacts = (List<AppCommon.MyContact>) o;
                ChatViewRecyclerViewFragment.mIsBlastMsg = true;
                ChatViewRecyclerViewFragment.mContact = AppCommon.MyContact.getBlastMsgContact();
            } else if (o instanceof HashMap) {
                @SuppressWarnings("unchecked") final HashMap<String, List<AppCommon.MyContact>> hashMap = (HashMap<String, List<AppCommon.MyContact>>) o;
                ChatViewRecyclerViewFragment.mIsBlastMsg = true;
                // Only the first map entry is used: its key becomes the blast group id and its
                // value the recipients.
                Map.Entry<String, List<AppCommon.MyContact>> entry = hashMap.entrySet().iterator().next();
                String gid = entry.getKey();
                ChatViewRecyclerViewFragment.mBlastContacts = entry.getValue();
                ChatViewRecyclerViewFragment.mContact = AppCommon.MyContact.getBlastGroupMsgContact(gid);
            }
        } else {
            // A null argument clears the contact, and onStart then leaves the screen.
            ChatViewRecyclerViewFragment.mContact = null;
        }
    }

    /**
     * Lists the names of group members other than the user, for the mention auto-complete. A
     * member is shown by its local contact name when known, else by phone number.
     */
    private ArrayList<String> getGroupContacts() {
        List<AppCommon.MyContact> contacts = MocaBridge.getContactsByGroupId(ChatViewRecyclerViewFragment.mContact.gid);
        ArrayList<String> bTexts = new ArrayList<>();
        for (AppCommon.MyContact contact : contacts) {
            if (!MainActivity.isSelf(contact.phoneNumber)) {
                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(contact.phoneNumber);
                if (myContact != null) {
                    bTexts.add(myContact.displayName);
                } else {
                    bTexts.add(contact.phoneNumber);
                }
            }
        }
        return bTexts;
    }

    /**
     * setThis runs before super.onAttach, so getThis() already points at this instance during
     * attachment.
     */
    @Override
    public void onAttach(Context context) {
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The layout manager is built once in onCreate, not per view, so it survives view
        // recreation; onCreateView detaches it from the old list before reuse.
        mLayoutManager = new LinearLayoutManager(MainActivity.getThis()) {
            @Override
            public void smoothScrollToPosition(
                    final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.getThis()) {
                    private static final float SPEED = 25f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The result is milliseconds per pixel. At 420 dpi this is 25 / 420, about
                        // 0.06 ms, so a 1,000-pixel smooth scroll takes roughly 60 ms.
                        return SPEED / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View thisRoot = inflater.inflate(R.layout.chat_view_recycler_view_fragment, container, false);
        // The layout manager outlives the view, so it is released from the previous list first.
        if (mRvChat != null) mRvChat.setLayoutManager(null);
        mActivity = getActivity();
        RelativeLayout thisRootLayout = thisRoot.findViewById(R.id.cvfRlRoot);
        mPipFrameLayout = thisRoot.findViewById(R.id.cvfPip_fragment_container);
        mPipRoot = thisRoot.findViewById(R.id.cvfPipRoot);
        mRvChat = thisRoot.findViewById(R.id.cvfLvChat);
        mTvNoResultsFound = thisRoot.findViewById(R.id.cvfTvNoResultsFound);
        mTvTypingStatus = thisRoot.findViewById(R.id.cvfTvTypingStatus);
        mTvFloatingDate = thisRoot.findViewById(R.id.cvfLlFloatingDate);
        mTvFloatingDate.setBackground(BitmapUtils.getCurvedRect(MainActivity.getColorAppBg(), 5));
        mTvFloatingDate.setTextColor(CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorPrimary());
        mLlFtPreview = thisRoot.findViewById(R.id.cvfLlFtPreview);
        TextView tvFtPreviewTitle = thisRoot.findViewById(R.id.cvfTvFtPreviewTitle);
        mLlFtPreviewFooter = thisRoot.findViewById(R.id.cvfLlFtPreviewFooter);
        mIvFtPreview = thisRoot.findViewById(R.id.cvfIvFtPreview);
        mTvFtPreview = thisRoot.findViewById(R.id.cvfTvFtPreview);
        mIvFtPreviewClose = thisRoot.findViewById(R.id.cvfIvFtPreviewClose);
        mLlQuote = thisRoot.findViewById(R.id.cvfLlQuote);
        mTvQuote = thisRoot.findViewById(R.id.cvfTvQuote);
        mIvQuoteClose = thisRoot.findViewById(R.id.cvfIvQuoteClose);
        mEtSendText = thisRoot.findViewById(R.id.cvfEtChatText);
        mIvSend = thisRoot.findViewById(R.id.cvfIvSend);
        mIvScribblePad = thisRoot.findViewById(R.id.cvfIvScribblePad);
        mLlFontStyle = thisRoot.findViewById(R.id.cvfLlFontStyle);
        mTvFontStyle = thisRoot.findViewById(R.id.cvfTvFontStyle);
        mIvStickers = thisRoot.findViewById(R.id.cvfIvStickers);
        // The sticker button is shown only when AppConfig allows sending stickers.
        mIvStickers.setVisibility(AppConfig.ENABLE_STICKER_TX ? View.VISIBLE : View.GONE);
        mIvPredefined = thisRoot.findViewById(R.id.cvfIvPredefined);
        mIvRichEmoji = thisRoot.findViewById(R.id.cvfIvRichEmoji);
        setEmoticonAutoSentEnabled();
        // The rich emoji keyboard needs both the config flag and server support for its message
        // prefix; otherwise its button is hidden and mRichEmojIcon stays null.
        mIsShowRichEmoticons = AppConfig.ENABLE_RICH_EMOTICONS_KEYBOARD && AppDataManager.getInstance().isServerSupports(EmojIconActions.PREFIX_MSG);
        if (mIsShowRichEmoticons) {
            mRichEmojIcon = new EmojIconActions(MainActivity.getThis(), thisRootLayout, mEtSendText, mIvRichEmoji);
            mRichEmojIcon.addEmojiconEditTextList(mEtSendText);
            mRichEmojIcon.setOnEmojiKeyboardListener(new EmojIconActions.OnEmojiKeyboardListener() {
                @Override
                public void onEmojiClicked(Emojicon emojicon) {
                    try {
                        // Auto-send applies only when not editing. The emoji goes out on its own,
                        // and if sendIm returns false the text box is emptied.
                        if (mEmoticonAutoSentEnabled && TextUtils.isEmpty(mEditMsgId)) {
                            mEmojiText = null;
                            if (!ChatViewRecyclerViewFragment.this.sendIm(emojiText(emojicon))) {
                                mEtSendText.setText("");
                            }
                        } else {
                            // Otherwise the emoji is inserted into the box. Its encoded form is
                            // kept in mEmojiText for sendIm, and appending to existing text resets
                            // the sub type to plain text.
                            mEmojiText = emojiText(emojicon);
                            if (mEtSendText.getText().toString().trim().length() == 0) {
                                mEtSendText.setText(emojicon.getEmoji());
                            } else {
                                ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
                                mEtSendText.append(emojicon.getEmoji());
                            }
                            mEtSendText.setSelection(mEtSendText.getText().toString().length());
                        }
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onEmojiKeyboardOpen() {

                }

                @Override
                public void onEmojiKeyboardClose() {

                }
            });
        } else {
            mIvRichEmoji.setVisibility(View.GONE);
        }
        mIvAttachment = thisRoot.findViewById(R.id.cvfIvAttachment);
        mIvMic = thisRoot.findViewById(R.id.cvfIvMic);
        mIvVideo = thisRoot.findViewById(R.id.cvfIvVideo);
        mRlFooter = thisRoot.findViewById(R.id.cvfRlFooter);
        mRlStickersHolder = thisRoot.findViewById(R.id.cvfRlStickersHolder);
        mRlScribblePadHolder = thisRoot.findViewById(R.id.cvfRlScribblePadHolder);
        mRlScribblePadHolder.setVisibility(View.GONE);
        mRlPredefinedHolder = thisRoot.findViewById(R.id.cvfRlPredefinedHolder);
        mPredefined = null; // its keyboard belongs to the view it was made in
        mStickerKeyboard = null;
        mScribblePad = null;
        mIsScribblePadSticker = false;
        mLlFontStyles = thisRoot.findViewById(R.id.cvfLlFontStyles);
        ImageView ivScrollToBottom = thisRoot.findViewById(R.id.cvfIvScrollToBottom);
        mTvChatMore = thisRoot.findViewById(R.id.cvfTvMore);
        mRlScrollToBottomHolder = thisRoot.findViewById(R.id.cvfRlScrollToBottom);
        mRlScrollToBottomHolder.setVisibility(View.GONE);
        mTvUnSeenMsgCount = thisRoot.findViewById(R.id.cvfTvUnseenCount);
        mTvChatMore.setBackground(BitmapUtils.getCurvedRect(Color.parseColor("#CCCCCC"), 5));
        ivScrollToBottom.setBackground(BitmapUtils.getColoredCircle(Color.parseColor("#66CCCCCC"), 7));
        mRvChat.setBackgroundColor(Color.TRANSPARENT);
        thisRootLayout.setBackgroundColor(Color.TRANSPARENT);

        mRlReplyHolder = thisRoot.findViewById(R.id.cvfRlReplyHolder);
        mTvReplyName = thisRoot.findViewById(R.id.cvfTvReplyName);
        mTvReplyType = thisRoot.findViewById(R.id.cvfTvReplyType);
        mTvReplyTime = thisRoot.findViewById(R.id.cvfTvReplyTime);
        mIvReplyImage = thisRoot.findViewById(R.id.cvfIvReply);
        mIvReplyClose = thisRoot.findViewById(R.id.cvfIvReplyClose);
        mVSeparator = thisRoot.findViewById(R.id.cvfVSeparator);
        mRlReplyHolder.setBackgroundColor(!CustomTheme.isDarkTheme() ? MainActivity.getColorAppBgLite() : AppUtils.getResourceColor(R.color.colorLightGrey));
        mTvReplyType.setTextColor(MainActivity.getColorAppDisplaySubText());
        mTvReplyTime.setTextColor(MainActivity.getColorAppDisplaySubText());
        mIvReplyClose.setColorFilter(MainActivity.getColorAppIcon(false));
        mRlReplyHolder.setVisibility(View.GONE);

        mTvUnSeenMsgCount.setTextColor(Color.WHITE);
        ((GradientDrawable) mTvUnSeenMsgCount.getBackground()).setColor(CustomTheme.isWhiteTheme() ? Color.BLACK : MainActivity.getColorPrimary());
        mTvUnSeenMsgCount.setVisibility(View.GONE);

        CustomAnim.setOnAnimListener(mIvScribblePad, R.anim.zoom_in_out_btn_click, this);
        mIvScribblePad.setImageResource(R.drawable.theme_icon);
        CustomAnim.setOnAnimListener(mIvStickers, R.anim.zoom_in_out_btn_click, this);
        mIvStickers.setImageResource(R.drawable.smiley);
        if (mIsShowRichEmoticons) {
            CustomAnim.setOnAnimListener(mIvRichEmoji, R.anim.zoom_in_out_btn_click, this);
        }
        CustomAnim.setOnAnimListener(mIvPredefined, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mIvVideo, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mTvFontStyle, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mIvSend, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mIvAttachment, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(mIvMic, R.anim.zoom_in_out_btn_click, this);
        mIvMic.setVisibility(View.VISIBLE);

        // Mention auto-complete for groups is seeded with the other members' names. Any text
        // already in the box is fed in once, so the adapter starts from the current content.
        if (AppConfig.ENABLE_GROUP_AUTO_TEXT_COMPLETE && mContact != null && !TextUtils.isEmpty(mContact.gid)) {
            ArrayList<String> bTexts = getGroupContacts();
            mBuddyAutoCompleteAdapter = new BuddyAutoCompleteAdapter(MainActivity.getThis(), mEtSendText, bTexts);
            String initialText = mEtSendText.getText().toString();
            if (initialText.length() > 0) {
                mBuddyAutoCompleteAdapter.afterChanged(initialText.length(), initialText, initialText.length());
            }
        }

        // Load the contact's chat history and reset its pending "more" count
        if (mContact != null) {
            String sessId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
            mContactChatHistory = AppDataManager.getInstance().getChatHistory(sessId);
            if (mContactChatHistory != null) {
                // The count from before the reset is kept in mOldHistoryMoreCount, so
                // sendPaginationRequest does not page again until the live count catches up.
                mOldHistoryMoreCount = mContactChatHistory.uiMoreCount;
                mContactChatHistory.uiMoreCount = 0;
            }
        }

        // A quote still pending from before the view was rebuilt is shown again; otherwise the
        // reply holder starts hidden.
        if (mQuoteMsg != null) {
            mQuoteDisplayMsg = QuoteMsg.getCopyQuoteDisplayMsg(mQuoteMsg);
            setQuoteMsgUI();
        } else {
            mRlReplyHolder.setVisibility(View.GONE);
        }

        mLlFtPreview.setVisibility(View.GONE);
        tvFtPreviewTitle.setText(Lang.getText("", "Sticker"));

        mLlFontStyles.setVisibility(View.GONE);
        mLlFontStyle.setVisibility(View.GONE);

        if (CustomTheme.isDarkTheme()) {
            mRlFooter.setBackgroundColor(MainActivity.getColorPrimary());
            mTvTypingStatus.setBackgroundColor(MainActivity.getColorPrimary());
        } else {
            mRlFooter.setBackgroundColor(MainActivity.getColorAppBg());
            mTvTypingStatus.setBackgroundColor(MainActivity.getColorAppBg());
        }
        mEtSendText.setHintTextColor(MainActivity.getColorAppDisplaySubText());
        mEtSendText.setTextColor(MainActivity.getColorAppDisplayText());
        setColorForFooterIcons();
        mTvTypingStatus.setText("");
        mTvTypingStatus.setVisibility(View.VISIBLE);

        onClickListeners();
        mAdapter = new ChatViewRecyclerViewAdapter(mActivity, mRvChat);
        // stackFromEnd keeps the newest messages at the bottom and the list anchored there when it
        // is shorter than the screen.
        mLayoutManager.setStackFromEnd(true);
        mRvChat.setLayoutManager(mLayoutManager);
        mRvChat.setAdapter(mAdapter);

        // Set Textbox functionality through the global chats and call settings
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if (settings != null && settings.chatsAndCalls.enterIsSend) {
            // Send message on pressing the enter key
            mEtSendText.setSingleLine();
            mEtSendText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mEtSendText.setImeActionLabel(Lang.getText("", "Send"), KeyEvent.KEYCODE_ENTER);
            mEtSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // The IME Send action and a hardware Enter press both go through the Send
                        // button's click, so the same send path runs in every case.
                        mIvSend.performClick();
                        return true;
                    }
                    return false;
                }
            });

            mEtSendText.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        mIvSend.performClick();
                        return true;
                    }
                }
                return false;
            });
        } else {
            mEtSendText.setSingleLine(false);
        }

        // The editor grows to 15 lines on normal screens and 25 on larger ones before it scrolls.
        mEtSendText.setMaxLines(ScreenInfo.NORMAL ? 15 : 25);
        // showStickers(false) creates the sticker keyboard hidden. showScribblePad later relies on
        // mStickerKeyboard existing.
        showStickers(false);
        showTypingFooter(true);
        mIvSend.setVisibility(View.VISIBLE);

        // A blast screen has no single history to count.
        if(!mIsBlastMsg) {
            requestTotalMsgsCount();
        }

        // A picture-in-picture video left open elsewhere is attached to this screen again.
        if(PicInPicFragment.mChatMsg != null) {
            movePicInPicFragment(PicInPicFragment.mChatMsg);
        }
        return thisRoot;
    }

    /**
     * Asks the SDK for the message total only while totalMsgsCount is still unknown (-1) and a
     * session id exists. sendPaginationRequest uses the total to stop paging past the oldest
     * message. The key only needs to be unique, hence the timestamp.
     */
    private void requestTotalMsgsCount() {
        if(mContactChatHistory != null && mContactChatHistory.totalMsgsCount == -1 && !TextUtils.isEmpty(mContactChatHistory.sessionId)) {
            String key = "countmsg" + System.currentTimeMillis();
            String infoClass = mContact.isGroup ? "group" : "contact";
            if (!TextUtils.isEmpty(mContactChatHistory.sessionId)) {
                Moca.instance().requestMessageCount(key, infoClass, mContact.isGroup ? mContact.gid : mContact.phoneNumber);
            }
        }
    }

    /**
     * Wires the list, the text box and the close buttons. The scroll listener runs paging and the
     * floating date, the touch listener runs selection, and the text watcher runs typing notices,
     * mentions and auto-sending of shared locations and contacts.
     */
    private void onClickListeners() {
        mIvFtPreviewClose.setOnClickListener(this);
        mLlFtPreviewFooter.setOnClickListener(this);
        mRvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int _firstVisibleItem = 0;
            private int _lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    // Any change of scroll state takes focus to the list and closes the font style
                    // bar.
                    mRvChat.requestFocus();
                    if(mIsFontStyleVisible) {
                        showFontStyles(false);
                    }
                    if (mAdapter != null && mAdapter.getItemCount() != 0 && mAdapter.getItemCount() > _firstVisibleItem) {
                        final AppCommon.ChatMsg msg = mAdapter.getItem(_firstVisibleItem);
                        if(mIsDefaultScrollOnStart) {
                            mIsDefaultScrollOnStart = false;
                        }
                        // The floating date follows the first visible row. It is hidden for today,
                        // shows "Yesterday" for yesterday, and shows a weekday or date otherwise.
                        // Info rows leave it as it was, and at the very top it becomes invisible.
                        if(msg.type != AppCommon.ChatType.Info) {
                            if (AppUtils.isToday(msg.msgAt)) {
                                mTvFloatingDate.setVisibility(View.GONE);
                            } else if (AppUtils.isYesterday(msg.msgAt)) {
                                mTvFloatingDate.setVisibility(View.VISIBLE);
                                mTvFloatingDate.setText(Lang.getText("V149", "Yesterday"));
                            } else {
                                mTvFloatingDate.setVisibility(View.VISIBLE);
                                mTvFloatingDate.setText(AppUtils.formatLocaleDayOfWeek(msg.msgAt));
                            }
                        }
                        if (_firstVisibleItem == 0) {
                            mTvFloatingDate.setVisibility(View.INVISIBLE);
                        }

                        showScrollToBottomHolder(_lastVisibleItem);
                        // Load older messages when the top of the list is near
                        if(_firstVisibleItem < 5) {
                            onRefreshed();
                        }
                    }
                } catch (Exception ex) {
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                _firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // childCount counts the views on screen, so this is one past the last visible
                // index; showScrollToBottomHolder compares it with itemCount - 5.
                _lastVisibleItem = _firstVisibleItem + recyclerView.getChildCount();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mRlScrollToBottomHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTvChatMore.setVisibility(View.GONE);
                // Jumping to the bottom also hides the "more" label and clears the unseen badge,
                // which can refresh the list.
                moveToBottom("gotobottom");
                resetCount();
            }
        });
        mClipboard = (ClipboardManager) MainActivity.getThis().getSystemService(Context.CLIPBOARD_SERVICE);
        mRvChat.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvChat, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // RecyclerTouchListener reports -1 for touches outside any row.
                if (position < 0) {
                    return;
                }
                try {
                    if (mSelectionMode) {
                        AppCommon.ChatMsg msg = mAdapter.getItem(position);
                        onItemCheckedChange(!mAdapter.getSelectedIds().contains(msg.id), position);
                    }
                } catch(Exception ex) {
                }
            }

            @Override
            public void onLongClick(View view, final int position) {
                try {
                    AppCommon.ChatMsg msg = mAdapter.getItem(position);
                    if(msg == null || msg.isInfoErrType()) {
                        return;
                    }
                    // A long press starts selection mode once; later long presses do nothing until
                    // the mode closes. Info and error rows cannot start it. A search bar that is
                    // open while no search is active is closed first.
                    if (!mSelectionMode) {
                        mSelectedList = new ArrayList<>();
                        mSelectedItems = new ArrayList<>();
                        if (!mIsSearchOn && MainActivity.getThis().isActionSearchViewOpened()) {
                            MainActivity.getThis().closeSearchView();
                        }
                        mSelectionMode = true;
                        if(mSelectedPos == -1) {
                            mSelectedPos = position;
                        }
                        if (mActionMode == null) {
                            mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
                        }
                        onItemCheckedChange(true, position);
                    }
                } catch(Exception ex) {
                }
            }
        }));


        mEtSendText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The predefined-text keyboard is hidden whenever focus changes. Gaining focus
                // also jumps to the newest message and shows the soft keyboard.
                hidePredefined();
                if (hasFocus) {
                    moveToBottom("sendTxt");
                    mEtSendText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) MainActivity.getThis().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
            }
        });

        mEtSendText.addTextChangedListener(new TextWatcher() {
            // _prevLen is the length before the edit and _start the offset where it happened; the
            // mention adapter needs both after the edit.
            public int _start = -1, _prevLen = -1;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                _prevLen = charSequence.length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                if(AppConfig.ENABLE_GROUP_AUTO_TEXT_COMPLETE && mContact != null && mContact.isGroup) {
                    mBuddyAutoCompleteAdapter.onTextChanged(start);
                }
                _start = start;
                // With auto-send off, a box that holds exactly one emoji remembers its encoded
                // form for sendIm. Any other text clears it and resets the sub type.
                if(!mEmoticonAutoSentEnabled) {
                    String typedTxt = charSequence.toString();
                    if (Emojicon.isEmojicon(typedTxt)) {
                        mEmojiText = emojiText(new Emojicon(typedTxt));
                    } else {
                        mEmojiText = "";
                        mChatSubType = AppCommon.ChatSubType.None;
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
                if(AppConfig.ENABLE_GROUP_AUTO_TEXT_COMPLETE && mContact != null && mContact.isGroup) {
                    mBuddyAutoCompleteAdapter.afterChanged(_prevLen, editable.toString(), _start);
                }
                // Every change drives the typing notice through updateTextCounter; an emptied box
                // sends the stop notice.
                int count = editable.length();
                updateTextCounter(count);
                if(count == 0) {
                    return;
                }
                String typedText = editable.toString();
                // Shared locations and contacts are sent as soon as they are placed in the text field
                if (ShareLocation.isLocationMsg(typedText) || ShareContact.isContactMsg(typedText)) {
                    // The send is posted rather than run inside the watcher, so the send, which
                    // clears the box, happens after this callback returns. A blast screen is
                    // closed after sending.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendIm();
                            if (mIsBlastMsg) {
                                MainActivity.getThis().onBackPressed(TAG + "=>scribble");
                            }
                        }
                    });
                }
            }
        });

        mIvQuoteClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearQuote();
            }
        });

        mIvReplyClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReply();
            }
        });
    }

    /**
     * Leaves edit mode and resets the pending sub type. It runs whenever a quote or reply is
     * dismissed, so an abandoned edit cannot reach the next send.
     */
    private void clearEditMsgId() {
        if(!TextUtils.isEmpty(mEditMsgId)) {
            mEditMsgId = null;
        }
        mChatSubType = AppCommon.ChatSubType.None;
    }

    /**
     * Reads the auto-send setting; without settings the field keeps its default of true.
     */
    private void setEmoticonAutoSentEnabled() {
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if(settings != null) {
            mEmoticonAutoSentEnabled = settings.chatsAndCalls.emoticonAutoSentEnabled;
        }
    }

    /**
     * Returns what to send for an emoji and sets mChatSubType to match. With large emoticons on,
     * the sub type is Emoticon and the text is base64 (new exchange format) or the emoji after
     * EmojIconActions.PREFIX_MSG. Otherwise it is the plain emoji with sub type None. Without
     * settings it returns null.
     */
    private String emojiText(final Emojicon emojicon) {
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if(settings == null) {
            return null;
        }
        String typedText;
        if(settings.chatsAndCalls.isLargeEmoticons) {
            mChatSubType = AppCommon.ChatSubType.Emoticon;
            if(AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                typedText = emojicon.getBase64EncodedEmoji();
            } else {
                typedText = EmojIconActions.PREFIX_MSG + emojicon.getEmoji();
            }
        } else {
            mChatSubType = AppCommon.ChatSubType.None;
            typedText = emojicon.getEmoji();
        }
        return typedText;
    }

    /**
     * The button shows while more than 5 rows lie below the view. Example with 100 rows: last
     * index 80 is below 95, so it shows; 96 hides it and resets the unseen badge. 0 always hides
     * it.
     */
    private void showScrollToBottomHolder(final int lastVisiblePosition) {
        if (lastVisiblePosition > 0 && lastVisiblePosition < mAdapter.getItemCount() - 5) {
            mRlScrollToBottomHolder.setVisibility(View.VISIBLE);
        } else {
            mRlScrollToBottomHolder.setVisibility(View.GONE);
            resetCount();
        }
    }

    /**
     * Called when the first visible row is within 5 of the top. It counts the load in uiMoreCount
     * and sends a request only if more than 3 s passed since the previous call, sent or not. Calls
     * at 0 s, 2 s and 4 s therefore send only at 0 s.
     */
    private void onRefreshed() {
        mContactChatHistory.uiMoreCount++;
        long current = System.currentTimeMillis();
        long diff = current - mLastRequestedTime;
        mLastRequestedTime = System.currentTimeMillis();
        // Throttle pagination requests to one every 3 seconds
        if(diff > 3000) {
            sendPaginationRequest();
        }
    }

    /**
     * Remembers a message id per session, so onStart can scroll back to it when the user returns
     * from a viewer or profile. Nothing is saved while no session id is known.
     */
    public void saveChatViewSwitchId(final String switchId) {
        if (mContactChatHistory != null && !TextUtils.isEmpty(mContactChatHistory.sessionId)) {
            final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
            AppDataManager.getInstance().saveChatViewSwitchId(key, switchId);
        }
    }

    /**
     * Toggles one row and rebuilds the action bar for the new selection. A missing row closes the
     * mode; an empty selection afterwards also closes it.
     */
    protected void onItemCheckedChange(final boolean isChecked, int position) {
        final AppCommon.ChatMsg msg = mAdapter.getItem(position);
        if (msg == null) {
            closeActionMode("onItemCheckedChange1");
            return;
        }
        switch (msg.type) {
            case Info:
            case None:
            case Error:
                break;
            default:
                // Info, None and Error rows and messages still sending are not selectable. For
                // them the selection call is skipped, but the menu below is still refreshed.
                if (msg.status != AppCommon.ChatStatus.Sending) {
                    mAdapter.setSelection(position, msg.id, isChecked, true, false);

                    int first = mLayoutManager.findFirstVisibleItemPosition();
                    int last = mLayoutManager.findLastVisibleItemPosition();
                    // A row above the first visible one is scrolled into view.
                    if (position < first) {
                        mRvChat.smoothScrollToPosition(position);
                    }
                    if (position >= last) {
                        mRvChat.smoothScrollToPosition(position + 1 - (last - first));
                    }
                }
                break;
        }
        ArrayList<AppCommon.ChatMsg> selectedMsgList = getSelectMsgList();
        int size = selectedMsgList.size();
        if (size != 0) {
            // Starting a selection drops a pending quote preview.
            if(!TextUtils.isEmpty(mQuoteDisplayMsg)) {
                clearReply();
            }
            if (mActionMode == null) {
                mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
            }
            if(mActionMode != null) {
                // Each action's visibility is recomputed from the whole selection by showAction.
                mActionMode.getMenu().findItem(R.id.action_delete).setVisible(showAction("delete", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_copy).setVisible(showAction("copy", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_edit).setVisible(showAction("edit", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_star).setVisible(showAction("star", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_unstar).setVisible(showAction("unstar", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_forward).setVisible(showAction("forward", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_review).setVisible(showAction("review", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_ft_share).setVisible(showAction("share", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_reply).setVisible(showAction("reply", selectedMsgList));
                mActionMode.getMenu().findItem(R.id.action_info).setVisible(showAction("info", selectedMsgList));
                mActionMode.setTitle(Lang.getText("", "%s selected", "" + selectedMsgList.size()));
            }
        } else {
            closeActionMode("onItemCheckedChange2");
        }
    }

    /**
     * Rebuilds mQuoteMsg when an own quote is edited. It keeps the original quote id and quoted
     * text, converts the time to seconds, and names the sender "You" when the uid is the user's
     * own.
     */
    private void assignQuoteMsg(AppCommon.ChatMsg chatMsg, String text) {
        long sec = chatMsg.msgAt / 1000;
        mQuoteMsg = new QuoteMsg();
        mQuoteMsg.qid = chatMsg.quoteMsg.qid;
        mQuoteMsg.quoteMsg = chatMsg.quoteMsg.quoteMsg;
        if(chatMsg.isGroup) {
            mQuoteMsg.gid = chatMsg.gid;
            mQuoteMsg.groupName = mContact.displayName;
        } else {
            mQuoteMsg.gid = "";
            mQuoteMsg.groupName = "";
        }
        if(chatMsg.isSelf) {
            mQuoteMsg.displayName = MainActivity.mLoginInfo.displayName;
            mQuoteMsg.uid = MainActivity.mLoginInfo.mobileNo;
        } else {
            mQuoteMsg.displayName = chatMsg.displayName;
            mQuoteMsg.uid = chatMsg.phoneNumber;
        }
        mQuoteMsg.time = sec;

        if(!TextUtils.isEmpty(mQuoteMsg.uid) && MainActivity.isSelf(mQuoteMsg.uid)) {
            mQuoteMsg.uiDisplayName = "You";
        } else {
            mQuoteMsg.uiDisplayName = mQuoteMsg.displayName;
        }
    }

    /**
     * Shows a sticker as the reply target in the reply holder: sender, sticker file name, time
     * and, for Sticker rows, the sticker image.
     */
    private void replyStickerAction() {
        if(mReplyChatMsg == null || mReplyChatMsg.sticker == null) {
            return;
        }
        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mIvReplyImage.setVisibility(View.VISIBLE);
        // In a group, own messages take the login display name so the holder shows a name.
        if(mReplyChatMsg.isGroup && mReplyChatMsg.isSelf) {
            mReplyChatMsg.displayName = MainActivity.mLoginInfo.displayName;
        }

        mTvReplyName.setVisibility(View.VISIBLE);
        String replyName = TextUtils.isEmpty(mReplyChatMsg.phoneNumber) == false && MainActivity.isSelf(mReplyChatMsg.phoneNumber) ? "You" : mReplyChatMsg.displayName;
        mTvReplyName.setText(replyName);
        mTvReplyType.setText(mReplyChatMsg.sticker.fileName);
        mTvReplyTime.setText(AppUtils.formatQuoteMsg(mReplyChatMsg.msgAt / 1000));

        if(mReplyChatMsg.type == AppCommon.ChatType.Sticker) {
            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyChatMsg.sticker.filePath, R.drawable.ic_clock, false);
        }

        // Accent colour. In groups it is the hash colour of a pending quote's sender, and since
        // the reply action clears quotes, the holder keeps its earlier colour then. One-to-one
        // chats use the contact's colour.
        if(mContact.isGroup) {
            if(mQuoteMsg != null) {
                int hashColor = AppDataManager.getHashColor(mQuoteMsg.uid);
                mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(hashColor, 5, 0));
                mTvReplyName.setTextColor(hashColor);
            }
        } else {
            mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(mContact.hashColor, 5, 0));
            mTvReplyName.setTextColor(mContact.hashColor);
        }
        // The reply replaces any selection and closes the scribble pad so the typing footer shows.
        closeActionMode("replyStickerAction");
        showScribblePad(false);
    }

    // Builds a quote of the given message and shows it as the reply preview.
    private void replyTextAction(final AppCommon.ChatMsg chatMsg) {
        // The quoted text is chosen by kind, first match wins: shared contact, location, meeting,
        // URL, meeting template, quote, reply, forward, emoji, then plain text. Each is flattened
        // from HTML, and "<br/>" becomes CRLF where that step is applied.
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
        // A location whose display text comes out empty still gets a readable quote.
        if (TextUtils.isEmpty(mQuoteMsg.quoteMsg) && chatMsg.type == AppCommon.ChatType.ShareLocation) {
            mQuoteMsg.quoteMsg = "Location Share";
        }
        if (chatMsg.isGroup) {
            mQuoteMsg.gid = chatMsg.gid;
            mQuoteMsg.groupName = mContact.displayName;
        } else {
            mQuoteMsg.gid = "";
            mQuoteMsg.groupName = "";
        }
        if (chatMsg.isSelf) {
            mQuoteMsg.displayName = MainActivity.mLoginInfo.displayName;
            mQuoteMsg.uid = MainActivity.mLoginInfo.mobileNo;
        } else {
            mQuoteMsg.displayName = chatMsg.displayName;
            mQuoteMsg.uid = chatMsg.phoneNumber;
        }
        mQuoteMsg.time = time;
        if (!TextUtils.isEmpty(mQuoteMsg.uid) && MainActivity.isSelf(mQuoteMsg.uid)) {
            mQuoteMsg.uiDisplayName = "You";
        } else {
            mQuoteMsg.uiDisplayName = mQuoteMsg.displayName;
        }

        mQuoteDisplayMsg = QuoteMsg.getCopyQuoteDisplayMsg(mQuoteMsg);
        setQuoteMsgUI();
        showScribblePad(false);
        closeActionMode("replyTextAction");
    }

    /**
     * Shows a file message as the reply target. Nothing happens unless mReplyChatMsg has a file
     * transfer.
     */
    private void replyFtAction() {
        if (mReplyChatMsg == null || mReplyChatMsg.ft == null)
            return;

        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mIvReplyImage.setVisibility(View.VISIBLE);
        if (mReplyChatMsg.isGroup && mReplyChatMsg.isSelf) {
            mReplyChatMsg.displayName = MainActivity.mLoginInfo.displayName;
        }

        mTvReplyName.setVisibility(View.VISIBLE);
        String replyFrom = !TextUtils.isEmpty(mReplyChatMsg.phoneNumber) && MainActivity.isSelf(mReplyChatMsg.phoneNumber) ? "You" : mReplyChatMsg.displayName;
        mTvReplyName.setText(replyFrom);

        if (mReplyChatMsg.ft != null) {
            // The subtitle is the caption when there is one, else the file name.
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
        mTvReplyTime.setText(AppUtils.formatQuoteMsg(mReplyChatMsg.msgAt / 1000));
        // Thumbnail by type: image or video thumbnails, a cached static map for locations, audio
        // art or an audio icon, and otherwise an icon picked by document type. A location without
        // a map URL returns before the accent colour is set.
        if (mReplyChatMsg.type == AppCommon.ChatType.FtImage || mReplyChatMsg.type == AppCommon.ChatType.FtVideo) {
            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyChatMsg.ft.thumbnailPath, R.drawable.filepicker_image_icon, true);
        } else if (mReplyChatMsg.type == AppCommon.ChatType.ShareLocation) {
            String url = mReplyChatMsg.shareLocation.getStaticMapUrl(mReplyChatMsg.shareLocation.lat, mReplyChatMsg.shareLocation.lgn, mReplyChatMsg.shareLocation.zoomLevel);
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
     * Shows the reply target of an own reply being edited, from mReplyEditMsg, which the edit
     * action sets. It also sets the sub type: Unknown for a reply to a status, Reply otherwise.
     */
    private void replyMsgFTAction() {
        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mTvReplyName.setVisibility(View.VISIBLE);

        AppCommon.ChatType type = AppCommon.ChatType.parse(mReplyEditMsg.fileType);
        mIvReplyImage.setVisibility( View.GONE);
        if (mReplyEditMsg.type == ReplyMsg.ReplyType.MyStatus) {
            mChatSubType = AppCommon.ChatSubType.Unknown;
            mTvReplyName.setText(mReplyEditMsg.uiDisplayName + " - Status");
            mTvReplyTime.setVisibility(View.GONE);
            mTvReplyType.setText(mReplyEditMsg.fileType);
            // A status reply that already has a path, or is of text type, keeps what it has.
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
            // The subtitle is the caption, else the file name; with neither it is hidden.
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
        // The preview image appears only when a file path is known. A document whose type is None
        // returns before the accent colour is set.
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
     * Handles a tap on a row outside selection mode. Recalled, deleted and failed-transfer rows
     * are ignored. An own text that failed is resent, and linked text opens the link options. File
     * rows are cancelled, resent or downloaded as needed. Everything else opens the matching
     * viewer. Exceptions are swallowed.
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
                // When hyperLinkState is 1 the link options dialog opens with the inner text of a
                // quote or reply, or with the plain message.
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
                // Own files that failed are resent. Files missing locally, own or received, are
                // downloaded instead of opened.
                if (chatMsg.isSelf) {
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

            // Opening a viewer saves the message id, so returning to the chat scrolls back to it.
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
                    // A DocShare opens the slide viewer when slide data exists and slideCount is
                    // positive. With slide data but no viewer nothing happens, and with no slide
                    // data the document is downloaded.
                    AppCommon.MediaViewer mediaViewer = AppUtils.generateDocShareImage(chatMsg);
                    if(mediaViewer != null && chatMsg.docShareControl.slideData != null) {
                        if(chatMsg.ft.slideCount > 0)
                          MainActivity.getThis().switchFragment(AppCommon.FragmentType.DocShare, mediaViewer);
                        break;
                    }
                    if(chatMsg.docShareControl.slideData != null && chatMsg.docShareControl.slideData.length != 0)
                        break;
                    MocaBridge.downloadFileByChat(chatMsg, true);

                } break;
                case FtVideo: {
                    // Videos do not play during a GSM call or an app call.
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
                    // Group videos are keyed by the group's special phone number instead of the
                    // sender's.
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
                    // Invite cards are ignored. A shared contact that is not known locally is
                    // added first, then its profile opens.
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

    /**
     * Decides whether a contextual action applies to the whole selection. Each case returns
     * directly, except that "unstar", and "star" in an unusable group, fall through to the final
     * check, which is true only when every message is starred. Unknown keys return false.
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
            // Star: the first message that is either unusable or unstarred decides. Examples:
            // [starred, unstarred] gives true; [unstarred, deleted] gives true; [deleted,
            // unstarred] gives false; all starred and usable gives false. In a group the user has
            // left it is false.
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

                    if (!chatMsg.isStarred)
                        return true;
                }

                return false;
            }
            case "unstar":
                break;
            // Delete is always offered in one-to-one chats. In groups it is offered only while the
            // user is a member of an enabled, undeleted group.
            case "delete":
                if (!mContact.isGroup)
                    return true;

                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                if (group == null || !MocaBridge.amIInGroup(mContact.gid) || !group.isEnabled || group.isDeleted)
                    return false;

                return true;
            // Copy needs every message to be live text: nothing deleted, recalled, unsupported,
            // file or sticker.
            case "copy":
                for (final AppCommon.ChatMsg chatMsg : arrayList) {
                    if (chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.verNotSupported || chatMsg.isFt() || chatMsg.sticker != null) {
                        return false;
                    }
                }

                return true;
            // Edit: one own, live text, reply or quote message, in a one-to-one chat, not yet
            // Read, not forwarded, not queued and not a meeting template.
            case "edit": {
                //only single msg
                if (arrayList.size() != 1)
                    return false;

                AppCommon.ChatMsg chatMsg = arrayList.get(0);
                if (chatMsg.type != AppCommon.ChatType.Msg && chatMsg.type != AppCommon.ChatType.ReplyMessage
                        && chatMsg.type != AppCommon.ChatType.CopyQuote)
                    return false;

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
            // Reply is for one message and never for a deleted contact. In a group the user
            // belongs to, only the group state decides. Otherwise files must not be queued, failed
            // or DocShare, and text must be non-empty and live; a queued quote is refused.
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
            // Info needs one message. A received one qualifies only when this version cannot show
            // it. An own one must be live and, if it is a file, present locally and not a
            // DocShare.
            case "info":
                //only single msg
                if (arrayList.size() != 1)
                    return false;

                AppCommon.ChatMsg chatMsg = arrayList.get(0);

                if (!chatMsg.isSelf && chatMsg.verNotSupported)
                    return true;

                if (!chatMsg.isSelf || chatMsg.isDeleted || chatMsg.isRecalled || chatMsg.isQueued())
                    return false;

                return chatMsg.ft == null || (!chatMsg.isDocShare() && FileUtils.isValidFile(chatMsg.ft.path));

            // Share is for exactly one live, locally present file that is not a DocShare.
            case "share": {
                //only single msg file share possible
                if (arrayList.size() != 1)
                    return false;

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
     * Sends the file through the system chooser with its MIME type and the caption as extra text.
     * The URI comes from this app's FileProvider, whose authority is the package name plus
     * ".provider". An unknown MIME type shows a toast instead, and any exception is swallowed.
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
            Uri fileProvider = FileProvider.getUriForFile(MainActivity.getThis(), MainActivity.getThis().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, fileProvider);

            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(Intent.createChooser(intent, Lang.getText("", "Share file using")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-applies the adapter's current selection row by row, turning selection mode on, so the
     * action bar matches it again.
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
     * Used while recording audio: it blanks the hint and disables every input except the send
     * button, then restores them.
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

    /**
     * Tints all footer icons with one colour: the sub-text colour in dark themes, the icon colour
     * otherwise.
     */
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

    /**
     * Asks how to delete the given messages. Only one dialog is shown at a time. The buttons are
     * "Delete for me", "Delete for everyone" when allowed, and Cancel.
     */
    private void showDialogRecallDelete(final ArrayList<AppCommon.ChatMsg> arrayList) {
        if (mRecallAlertDialog != null && mRecallAlertDialog.isShowing())
            return;

        boolean showRecall = true;
        // "Delete for everyone" appears only if every message is the user's own, not recalled,
        // supported and not queued.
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

        // The media checkbox, pre-checked, appears only when some message has a file or thumbnail
        // path. Its state goes into AppCommon.mIsRemoveMediaFromSdCard when a delete button is
        // pressed.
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
                // Cancel empties the list it was given, which may be mSelectedItems.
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
        CustomTheme.getInstance().setDialogBackground(mRecallAlertDialog.getWindow());
    }

    /**
     * True when any message has a non-empty file or thumbnail path.
     */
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

        int nFailed = 0;
        for (int i = 0; i < arrayList.size(); i++) {
            AppCommon.ChatMsg chatMsg = arrayList.get(i);

            // Own messages are recalled for everyone; received ones can only be deleted locally.
            // One toast covers any number of failures.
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
     * Acts only while the quote line has text; the reply holder is handled by clearReply.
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
     * A visible reply holder is cleared: the quote if mQuoteDisplayMsg is set, else the file or
     * sticker reply target. Otherwise a visible quote line is cleared. Both paths leave edit mode.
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
     * Example: an own message becomes "[<locale date and time>] <login name>: <text>"; a received
     * one uses the sender's display name.
     */
    private String prepareCopyMessage(AppCommon.ChatMsg chatMsg) {
        return "[" + AppUtils.formatLocaleDateTime(chatMsg.msgAt) + "]" + " " + (chatMsg.isSelf ? MainActivity.mLoginInfo.displayName : chatMsg.displayName) + ": " + copyMessage(chatMsg);
    }

    /**
     * Plain text for copying, picked by kind much like replyTextAction. A forwarded location or
     * contact uses the outer msg. Quotes and replies return uiMsg, overriding the choice made
     * above.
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

        if (chatMsg.quoteMsg != null || chatMsg.replyMsg != null)
            return chatMsg.uiMsg;
        else
            return msg;
    }

    /**
     * Confirms deleting a selection that contains starred messages. The selection is copied into
     * mSelectedItems now, because the action mode closes before the user answers.
     */
    private void showDialogConfirmDelete() {
        mDialogInfo = new DialogInfo(DIALOG_CONFIRM_DELETE, null, Lang.getText("W72", "Are you sure want to delete star message also?"));
        mDialogInfo.setButton(Lang.getText("D19", "Yes"), Lang.getText("V50", "Cancel"));

        mSelectedItems.clear();
        mSelectedItems.addAll(getSelectMsgList());
        showGeneralDialog();
    }

    /**
     * true checks the whole loaded list (used by "Clear chat"); false checks only the current
     * selection.
     */
    private boolean hasStarMsg(boolean isDeletePressed) {
        ArrayList<AppCommon.ChatMsg> selectedList = new ArrayList<>();
        if (isDeletePressed)
            selectedList.addAll(mMsgList);
        else
            selectedList = getSelectMsgList();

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
     * Deletes locally by message id, skipping rows without an id. One toast reports any failures.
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
     * Maps the adapter's selected ids back to rows of mMsgList. A clubbed row contributes its
     * member messages, which go after all other selected messages. Example: ids [a, club(b, c)]
     * give [a, b, c].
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

    /**
     * Checks that the chat can still be shown and clears its notifications and unread state. It
     * loads auto-delete settings and the title, then decides what to focus or page. Finally it
     * sends any video or location waiting from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mContact == null) {
            MainActivity.getThis().onBackPressed(TAG + "=>onStart1");
            return;
        }

        // A group chat leaves when the group is unknown, unless the id belongs to a blast group.
        boolean isBlastMsg = AppDataManager.getInstance().getBlastGroup(mContact.gid) != null;
        if (mContact.isGroup && AppDataManager.getInstance().getGroup(mContact.gid) == null && !isBlastMsg) {
            MainActivity.getThis().onBackPressed(TAG + "=>onStart2");
            return;
        }

        VibrateManager.getInstance().stopVibrator();
        MainActivity.getThis().dismissNotification(mContact.isGroup ? "gim" : "im", mContact.isGroup ? mContact.gid : mContact.phoneNumber, mContact.gid);
        if(mContact.isGroup) {
            SharedPref.updateGroupInfo(mContact.gid, false);
        }
        int id = -1;
        // For real contacts the history is marked read and the matching notification is cleared.
        if (!mContact.isBlastMsgContact()) {
            if ( mContactChatHistory != null ) {
                AppDataManager.getInstance().markAsUnread(mContactChatHistory, false);
            }
            if(mContact.isGroup) {
                 id = MainActivity.getNotificationId(mContact.gid, "gim", mContact.gid);
            } else {
                 id = MainActivity.getNotificationId(mContact.phoneNumber, "im", "");
            }

            if (id != -1) {
                MainActivity.getThis().clearReadNotificationMsg(id);
            }
        }

        // Per-chat auto-delete settings. The default "-1" parses to -1, which setAutoDelete turns
        // into an empty (off) duration.
        final String autoDeleteImKey = "SAUTODELIM" + ( mContact.isGroup ? mContact.gid : mContact.phoneNumber );
        String autodel = SharedPref.read(autoDeleteImKey, "-1");

        final String autoDeleteFtKey = "SAUTODELFT" + ( mContact.isGroup ? mContact.gid : mContact.phoneNumber);
        String autoDelFT = SharedPref.read(autoDeleteFtKey, "-1");

        setAutoDelete(MyUtils.getInt(autodel, -1), false);
        setAutoDelete(MyUtils.getInt(autoDelFT, -1), true);

        setTitle();
        MainActivity.getThis().setCurrentContact(mContact);
        setImage();

        setEnable(true, false);

        updateTextCounter(mEtSendText.length());

        showFontStyles(false);

        if (mContactChatHistory != null) {
            // Focus target: a starred message id held by the contact wins over the id saved when
            // the user left. If that message is not loaded yet, the whole history is requested;
            // with no target the next page is requested.
            mContactChatHistory.uiMoreCount ++;

            String starredId = getChatViewSwitchId();

            if ( !TextUtils.isEmpty( mContact.starredImId ) ) {
                mFocusImId = mContact.starredImId;
            } else if ( !TextUtils.isEmpty( starredId ) ) {
                mFocusImId = starredId;
            }

            if ( !TextUtils.isEmpty( mFocusImId ) ) {
                if ( !mContactChatHistory.msgMatches( mFocusImId ) ) {
                    sendFullPaginationRequest();
                }
            } else {
                sendPaginationRequest();
            }
        } else {
            // if there is no chat history, check for fcm
            MyFcmInfo fcmUserClick = MainActivity.getThis().getFcmUserClick();
            // Opened from a push notification with no stored history: an empty history record is
            // created so paging can start.
            if (fcmUserClick != null) {
                if (!TextUtils.isEmpty(fcmUserClick.getFrom())) {
                    String sessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
                    mContactChatHistory = new AppCommon.ChatHistory(sessionId, mContact.phoneNumber, mContact.gid);
                    mContactChatHistory.setContactInfo("", mContact);
                    mContactChatHistory.uiMoreCount ++;
                    sendPaginationRequest();
                }
            }
        }

        MainActivity.getThis().resetFcmUserClick();
        updateListView("onStart", true);

        // A video recorded through the system recorder, or a location picked on the map, is sent
        // one second after start. The pending value is cleared before posting, so it is sent once.
        if (isOutputVideoFile()) {
            final String fn = mOutputVideoFileName;
            mOutputVideoFileName = null;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFt(AppCommon.ChatType.FtVideo, fn);
                }
            }, 1000);
        } else {
            final ShareLocation shareLocation = ShareLocation.getChatViewSendLocation();
            if (shareLocation != null) {
                shareLocation.updateAddress();
                ShareLocation.setChatViewSendLocation(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mChatSubType = AppCommon.ChatSubType.LocationShare;
                        String msg = shareLocation.getSendMsg();
                        sendIm(msg);
                        mEtSendText.setText("");
                        mIsShareLocation = true;
                    }
                }, 1000);
            }
        }

        MainActivity.getThis().setWallpaper(false);

        // large blast lists allow text messages only
        if (mIsBlastMsg) {
            if (mBlastContacts.size() >= 25) {
                mIvAttachment.setEnabled(false);
                mIvScribblePad.setEnabled(false);
                mIvVideo.setEnabled(false);
                mIvMic.setEnabled(false);
            }
        }
    }

    private void sendFullPaginationRequest() {
        sendFullPaginationRequest(null);
    }

    /**
     * Requests the whole history (start and count both -1) under cusReqId or a fresh "ui4_" id. On
     * success the id becomes the outstanding request and sdkMoreCount grows. Passing
     * "focusim::<id>" lets setPaginationStatus restore the focus target when the result comes in.
     */
    private void sendFullPaginationRequest(String cusReqId) {
        String type = mContact.isGroup ?  "group" : "contact";
        String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;

        String reqId = !TextUtils.isEmpty(cusReqId) ? cusReqId : "ui4_" + System.currentTimeMillis();
        MOCA_STATUS_CODE statusCode = Moca.instance().requestPaginationData(reqId, -1, -1, type, id);
        if ( statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mPaginationReqId = reqId;
            mContactChatHistory.sdkMoreCount++;
        }
    }

    /**
     * Returns the message id saved for this session, or null without a history.
     */
    private String getChatViewSwitchId() {
        if (mContactChatHistory == null) {
            return null;
        }

        final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
        return AppDataManager.getInstance().getChatViewSwitchId(key);
    }

    /**
     * Pages in the next 50 older messages, or only redraws when enough rows are already loaded.
     * Blasts, a missing history and a count below mOldHistoryMoreCount send nothing.
     */
    private void sendPaginationRequest() {
        if (mContact != null && (mIsBlastMsg || mContact.isBlastMsgContact())) {
            return;
        }

        if ( mContactChatHistory == null ) {
            return;
        }

        if ( mOldHistoryMoreCount > mContactChatHistory.uiMoreCount ) {
            return;
        }

        String type = mContact.isGroup ?  "group" : "contact";
        String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;

        // Example: sdkMoreCount 2 gives nextSdkIndex 100 and nextUiIndex 150. With 120 rows
        // loaded, 150 > 120, so messages 100 to 149 are requested as start 100, count 50.
        int nextSdkIndex = mContactChatHistory.sdkMoreCount * 50;
        // While a request is outstanding this call sends nothing. It undoes the caller's
        // uiMoreCount increment and clears the outstanding id, so the following call can send.
        if(!TextUtils.isEmpty(mPaginationReqId)) {
            mContactChatHistory.uiMoreCount --;
            mPaginationReqId = "";
            return;
        }
        // Paging stops once the next offset passes the known total.
        if ( mContactChatHistory.totalMsgsCount != -1 && nextSdkIndex > mContactChatHistory.totalMsgsCount) {
            return;
        }

        int nextUiIndex = nextSdkIndex + 50;
        if ( nextUiIndex > mMsgList.size() ) {
            int start, count;
            // With a starred target, the whole history is requested instead of one page.
            if ( TextUtils.isEmpty( mContact.starredImId ) ) {
                start = nextSdkIndex;
                count = 50;
            } else {
                start = -1;
                count = -1;
            }
            mLastRequestedTime = System.currentTimeMillis();
            String reqId = "ui3_" + mLastRequestedTime;
            MOCA_STATUS_CODE statusCode = Moca.instance().requestPaginationData(reqId, start, count, type, id);
            if ( statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                mPaginationReqId = reqId;
                mContactChatHistory.sdkMoreCount++;
            }
        } else {
            // Enough rows are loaded, so only the list is redrawn. The counter is taken back when
            // fewer than 10 rows lie beyond the next page.
            updateListView("sendPaginationRequest5", true);

            if ( mMsgList.size() - nextUiIndex < 10 ) {
                mContactChatHistory.uiMoreCount --;
            }
        }
    }

    /**
     * Clears the outstanding request when its result arrives. An id tagged "focusim::<id>"
     * restores mFocusImId from the part after "::".
     */
    public void setPaginationStatus(String reqId, String jsonRecords) {
        if ( mPaginationReqId.equals( reqId ) ) {
            if(mPaginationReqId.startsWith("focusim::"))
                mFocusImId = mPaginationReqId.split("::")[1];
            mPaginationReqId = "";
        }
    }

    /**
     * Sets the target and scrolls to the replied-to message, fetching history when it is not
     * loaded.
     */
    public void focusReplyMsg(String replyImId) {
        mFocusImId = replyImId;
        hasFocusIm();
    }

    /**
     * Finds mFocusImId in the list and scrolls to it. A target inside a clubbed row opens the
     * clubbed viewer instead. Returns false when there is no target or it is not loaded yet.
     */
    private boolean hasFocusIm() {
        if(TextUtils.isEmpty(mFocusImId))
            return false;
        AppCommon.ChatMsg targetedClubChat = null;
        for(int i = 0; i < mMsgList.size(); i ++) {
            AppCommon.ChatMsg msg = mMsgList.get(i);
            if(msg.type == AppCommon.ChatType.ClubbedFt) {
                // Clubbed rows are not searched when the target equals this session's saved switch
                // id.
                String curStarred = getChatViewSwitchId();
                if(mFocusImId.equals(curStarred))
                    continue;
                for(int j = 0; j < msg.clubbedChats.size(); j ++) {
                    if(msg.clubbedChats.get(j).id.equals(mFocusImId)) {
                        targetedClubChat = msg;
                        break;
                    }
                }
            } else if(msg.id.equals(mFocusImId)) {
                mFocusPos = i;
                break;
            }
        }
        // Not loaded yet: the whole history is requested tagged with the id, and
        // setPaginationStatus restores mFocusImId when it arrives.
        if(mFocusPos == -1 && targetedClubChat == null) {
            sendFullPaginationRequest("focusim::" + mFocusImId);
            return false;
        } else {
            if(targetedClubChat != null) {
                mContact.starredImId = mFocusImId;
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ClubbedImages, targetedClubChat);
                mFocusImId = "";
                return true;
            }
        }

        // Found: the list scrolls to it, highlights it for 500 ms, then clears the target. The
        // scroll-to-bottom button is checked again after 50 ms, once layout has run.
        mHandler.postDelayed(() -> showScrollToBottomHolder(getLastVisibleItem()), 50);
        mRvChat.scrollToPosition(mFocusPos);
        mAdapter.setSelection(mFocusPos, mFocusImId, true, true, true);
        mHandler.postDelayed(() -> {
            mAdapter.setSelection(mFocusPos, mFocusImId, false, true, false);
            mFocusImId = "";
            mFocusPos = -1;
        }, 500);
        return true;
    }

    /**
     * Saves an empty id on leaving, so the next visit does not jump to an old message.
     */
    private void removeChatViewSwitchId() {
        if (mContactChatHistory == null) {
            return;
        }

        final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
        AppDataManager.getInstance().saveChatViewSwitchId(key, "");
    }

    /**
     * Returns -1 when no layout manager is attached.
     */
    private int getLastVisibleItem() {
        RecyclerView.LayoutManager layoutManager = mRvChat.getLayoutManager();
        int lastVisibleItem = -1;
        if (layoutManager != null) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return lastVisibleItem;
    }

    /**
     * Sets the action bar title from the contact info. A blocked contact gets no second line.
     */
    public void setTitle() {
        if ( !isActive() ) {
            return;
        }

        String[] displayInfo = AppDataManager.getInstance().getContactInfo(mContact);
        if (displayInfo == null) {
            return;
        }

        //display id
        String ac = mContact.isBlocked ? null : displayInfo[1];
        MainActivity.getThis().setActionBarTitle(false, displayInfo[0], ac, mContact.isGroup, mContact.presence);
    }

    /**
     * Blasts show the group icon with the blast name. Groups use the stored group picture and stop
     * if the group is unknown. Contacts use their picture, photo URI and presence.
     */
    private void setImage() {
        if ( mContact.isBlastMsgContact() || mIsBlastMsg) {
            MainActivity.getThis().setActionBarSessionIcon(R.drawable.group, null, null, true, mContact.displayName, null);

        } else {
            if (mContact.isGroup) {
                final AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                if (group == null) {
                    return;
                }

                group.normalize();

                MainActivity.getThis().setActionBarSessionIcon(R.drawable.group, group.downloadedPath, null, true, group.name, null);
            } else {
                MainActivity.getThis().setActionBarSessionIcon(R.drawable.profile_icon, mContact.downloadedPath, mContact.photoUri, mContact.isGroup, mContact.displayName, mContact.presence);
            }
        }
    }

    /**
     * Closes every dialog, popup, recorder and pending runnable that belongs to the screen, then
     * saves the draft and ends the typing notice.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPaginationReqId = "";
        AppUtils.hideKeyboard();
        showPopupAttachmentOptions(false);

        showChatViewPopupMenu(false);

        showAutoDeleteDialog(false, false);

        closeAudioRecorder();
        closeVideoRecorder();

        dismissClearChatDialog();
        dismissConfirmCallDialog();
        AppUtils.dismissSubscribeDialog();
        dismissDialogEmailChatConfirm();

        AppUtils.dismissInfoDialog();
        dismissRecallAlertDialog();
        GroupOptionPopupMenu.dismiss();
        GroupOptionPopupMenu.dismissDialogExitRemoveConfirm();
        ManageGroupDialog.dismissDialog();

        HyperlinkUtil.dismissHyperLinkOptionDialog();

        MainActivity.getThis().dismissContactPopupDialog();

        setStickerView(null, false);
        mAdapter.showGroupContactPopupMenu(false, "");
        mHandler.removeCallbacks(mRemoveUnreadIndicator);
        mAdapter.removeUnreadIndicatorRunnable();
        mHandler.removeCallbacks(mReceivedTypingNotify);
        mHandler.removeCallbacks(mSendTypingNotify);

        if ( mContact != null ) {
            // The draft key is "TYPED_STRING_OF_" plus the group id or phone number, or the
            // display name hash for blasts; onResume reads the same key. sendTypingNotify(0) then
            // sends the stop notice if a start was sent.
            SharedPref.write(mContact.isBlast ? "TYPED_STRING_OF_" + mContact.displayName.hashCode() : "TYPED_STRING_OF_" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), mEtSendText.getText().toString());
            sendTypingNotify(0);
        }

        MainActivity.getThis().updateChatsCount();
    }

    public void stopInlinePlayer() {
        if ( mAdapter != null ) {
            mAdapter.stopPlayer();
        }
    }

    public void pauseInlinePlayer() {
        if ( mAdapter != null ) {
            mAdapter.pausePlayer();
        }
    }

    /**
     * Restores the draft and puts the cursor at its end. A disabled or deleted group also takes
     * focus away from the box.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContact != null) {
            String str = SharedPref.read(mContact.isBlast ? "TYPED_STRING_OF_" + mContact.displayName.hashCode() : "TYPED_STRING_OF_" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), "");
            mEtSendText.setText(str);
        }
        if (mContact != null && mContact.isGroup) {
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
            if (group!= null && (group.isDeleted || !group.isEnabled)) {
                mEtSendText.clearFocus();
            }
        }
        int len = mEtSendText.getText().toString().length();
        if (len != 0) {
            mEtSendText.setSelection( len );
        }
    }

    /**
     * A recording cut short while a call is active is announced with a toast; the dialog is
     * dropped in every case.
     */
    private void closeAudioRecorder() {
        if ( mAudioRecorderDialog != null ) {
            if ( mAudioRecorderDialog.isShowing() ) {
                if ( AppDataManager.getInstance().isThereActiveCall() && mAudioRecorderDialog.isRecording() ) {
                    String msg = Lang.getText("", "Your audio recording has been stopped");
                    ToastMgr.add(msg, mFragmentType.ordinal());
                }

                mAudioRecorderDialog.dismiss();
            }

            mAudioRecorderDialog = null;
        }
    }

    private void closeVideoRecorder() {
        if ( mVideoRecorderDialog != null ) {
            if ( mVideoRecorderDialog.isShowing() ) {
                if ( AppDataManager.getInstance().isThereActiveCall() && mVideoRecorderDialog.isRecording() ) {
                    String msg = Lang.getText("", "Your video recording has been stopped");
                    ToastMgr.add(msg, mFragmentType.ordinal());
                }

                mVideoRecorderDialog.dismiss();
            }

            mVideoRecorderDialog = null;
        }
    }

    /**
     * Enables or disables the footer from the chat's state. Groups disable on deleted, disabled or
     * not a member; contacts disable when inactive. A group that no longer exists closes the
     * screen.
     */
    public void setEnable(boolean enable, boolean blastContactAvailable) {
        boolean enable1 = enable;

        if (mContact == null) return;

        String disabledMsg = "";
        if (mContact.isGroup) {
            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
            if (group == null)  {
                MainActivity.getThis().onBackPressed(TAG + "=>setEnabled");
                return;
            }
            if (group.isDeleted) {
                disabledMsg = "Not active in this group";
                enable1 = false;
                mEtSendText.setText("");
            } else if (!group.isEnabled) {
                disabledMsg = "Group Disabled";
                enable1 = false;
                mEtSendText.setText("");
            }

            if (TextUtils.isEmpty(disabledMsg)){
                if (!MocaBridge.amIInGroup(mContact.gid)){
                    disabledMsg = "Disabled";
                    enable1 = false;
                }
            }
        } else {
            // One-to-one chats refresh the static contact from the store, so block and active
            // flags are current.
            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
            if (myContact != null) {
                mContact = myContact;
            }
        }

        if (TextUtils.isEmpty(disabledMsg) ) {
            if ( !mContact.isActive ) {
                disabledMsg = "Inactive";
                enable1 = false;
            } else {
                enable1 = enable;
            }
        }

        // Inputs end up enabled exactly when no disabling reason was found, and the reason
        // replaces the hint.
        if (!TextUtils.isEmpty(disabledMsg)) {
            mEtSendText.setHint(disabledMsg);
        } else {
            enable1 = true;
            mEtSendText.setHint(Lang.getText("V315", "Type message"));
        }

        MainActivity.getThis().invalidateOptionsMenu();

        mEtSendText.setEnabled(enable1);
        mIvScribblePad.setEnabled(enable1);
        mIvStickers.setEnabled(enable1);
        mIvPredefined.setEnabled(enable1);
        if ( mIsShowRichEmoticons) mIvRichEmoji.setEnabled(enable1);
        mIvMic.setEnabled(enable1);
        mIvVideo.setEnabled(enable1);
        mIvAttachment.setEnabled(enable1);

        mIvSend.setEnabled(enable1);

        mTvFontStyle.setEnabled(enable1);
    }

	/**
	 * Creates the scribble pad on first use and shows or hides it. The typing footer is shown
	 * exactly when the pad is hidden.
	 */
	private void showScribblePad(boolean show) {
		if (null == mScribblePad) {
			mScribblePad = new ScribblePad();
			mScribblePad.init(getActivity(), mRlScribblePadHolder, false, null);
			mScribblePad.setListener(new ScribblePad.OnScribblePadListener() {
				@Override
				public void onScribblePadClose() {
					if (mIsScribblePadSticker) {
						mIsScribblePadSticker = false;
					}
					showTypingFooter(true);
				}

				@Override
				public void onScribblePadAction(String action) {
					mScribblePadAction = action;
					// Picking an image for the pad uses request code 1351 for a background and
					// 1352 for an inserted image; onActivityResults routes both back to the pad.
					if (action.equalsIgnoreCase("bggallery")) {
						mFilePickerId = FILE_PICKER_SCRIBBLE_PAD;
						mFileType = FilePicker.FileFilter.FtImage;
						filePicker("image/*", 1351);
					} else if (action.equalsIgnoreCase("gallery")) {
						mFilePickerId = FILE_PICKER_SCRIBBLE_PAD;
						mFileType = FilePicker.FileFilter.FtImage;
						filePicker("image/*", 1352);
					} else if (action.equalsIgnoreCase("stickerclose")) {
						if (mIsScribblePadSticker) {
							showStickers(false);
							mIsScribblePadSticker = false;
						}
					} else if (action.equalsIgnoreCase("sticker")) {
						if (mIsScribblePadSticker) {
							showStickers(false);
							mIsScribblePadSticker = false;
						} else {
							mIsScribblePadSticker = true;
							showStickers(true);
						}
					}
				}

				@Override
				public void onScribblePadSend(boolean status, String imPath) {
					if (status) {
						moveToBottom("scribbleSent");
						String imId = sendFt(AppCommon.ChatType.FtImage, imPath);
						// The transfer id of the sent drawing is registered with the pad.
						mScribblePad.addScribblePadManager(imId);
						if (mIsBlastMsg) {
							MainActivity.getThis().onBackPressed(TAG + "=>onScribblePadSend");
						}
					}
				}
			});

			mRlScribblePadHolder.setBackgroundColor(Color.BLACK);
			mRlScribblePadHolder.setOnClickListener(null);
		}

		// Showing the pad clears edit mode and hides the sticker keyboard. That needs
		// mStickerKeyboard, which onCreateView creates through showStickers(false).
		mScribblePad.setVisible(show);
		if (show) {
			mEditMsgId = null;
			mStickerKeyboard.setVisible(false);
		}

		if (mIsFontStyleVisible) {
			showFontStyles(false);
		}

		showTypingFooter(!show);
	}

	/**
	 * Creates the predefined-text keyboard on first use and inserts the chosen text at the cursor
	 * with spaces around it.
	 */
	private void showPredefined(boolean show) {
		if (null == mPredefined) {
			mPredefined = new PredefinedTextKeyboard();
			mPredefined.init(mRlPredefinedHolder);
			mPredefined.setListener(new PredefinedTextKeyboard.OnPredefinedKeyboardListener() {
				@Override
				public void onPredefinedTextSelected(boolean status, String predefinedText) {
					if (!status) {
						return;
					}

					mChatSubType = AppCommon.ChatSubType.None;

					String text = mEtSendText.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						int cursorPos = mEtSendText.getSelectionStart();
						String leftStr = text.substring(0, cursorPos);
						String rightStr = text.substring(cursorPos);

						// Example: box "hello world" with the cursor after "hello", chosen "OK",
						// gives "hello OK world" with the cursor right after "OK".
						if (!(0 == leftStr.length() || leftStr.endsWith(" "))) {
							leftStr = leftStr + " ";
						}

						if (!(0 == rightStr.length() || rightStr.startsWith(" "))) {
							rightStr = " " + rightStr;
						}

						leftStr = leftStr + predefinedText;
						text = leftStr + rightStr;
						mEtSendText.setText(text);

						mEtSendText.setSelection(leftStr.length());
					} else {
						text = predefinedText;
						mEtSendText.setText(text);
						mEtSendText.setSelection(text.length());
					}
				}
			});

			mRlPredefinedHolder.setBackgroundColor(Color.WHITE);
			mRlPredefinedHolder.setOnClickListener(null);
		}

		mPredefined.setVisible(show);
		// Opening it closes the sticker keyboard, the scribble pad and the font styles, except
		// while stickers are being added to the pad.
		if (show && !mIsScribblePadSticker) {
			mRlFooter.setVisibility(View.VISIBLE);
			if (mStickerKeyboard != null) {
				mStickerKeyboard.setVisible(false);
			}
			if (mScribblePad != null) {
				mScribblePad.setVisible(false);
			}

			if (mIsFontStyleVisible) {
				showFontStyles(false);
			}
		}

	}

	/**
	 * Creates the sticker keyboard on first use and shows or hides it. A chosen sticker goes
	 * either onto the scribble pad or into the send preview.
	 */
	private void showStickers(boolean show) {
		if (null == mStickerKeyboard) {
			mStickerKeyboard = new StickerKeyboard();
			mStickerKeyboard.init(getActivity(), mRlStickersHolder);
			mStickerKeyboard.onConfigurationChanged();

			mStickerKeyboard.setListener(new StickerKeyboard.OnStickerKeyboardListener() {
				@Override
				public void onStickerKeyboardClose() {
					showTypingFooter(true);
				}

				@Override
				public boolean onStickerKeyboardSend(boolean status, String stickerId, Sticker sticker) {
					if (status) {
						if (mIsScribblePadSticker) {
							mScribblePad.addSticker(sticker);
							// On normal screens in landscape the keyboard closes after each
							// sticker added to the pad.
							if (ScreenInfo.NORMAL) {
								if (ScreenInfo.getDisplayAreaSize().isLandscape()) {
									showStickers(false);
									mIsScribblePadSticker = false;
								}
							}
						} else {
							// Otherwise the sticker goes to the preview bar; tapping the preview
							// footer sends it.
							mChatSubType = AppCommon.ChatSubType.Sticker;
							mIsFtPreview = true;
							setStickerView(sticker, false);
						}
					}

					return false;
				}
			});

			mRlStickersHolder.setBackgroundColor(Color.BLACK);
			mRlStickersHolder.setOnClickListener(null);
		}

		mStickerKeyboard.setVisible(show);
		if (mIsFontStyleVisible) {
			showFontStyles(false);
		}

		// Opening stickers clears edit mode. Unless stickers are meant for the pad, it also hides
		// the pad and the typing footer.
		if (show) {
			mEditMsgId = null;
			if (!mIsScribblePadSticker) {
				if (mScribblePad != null) mScribblePad.setVisible(false);
				showTypingFooter(false);
			}
		}
	}

	private void hidePredefined() {
		if (mPredefined != null) {
			mPredefined.setVisible(false);
		}
	}

	/**
	 * Hides the predefined keyboard in both cases. Showing the footer also closes stickers and the
	 * scribble pad.
	 */
	private void showTypingFooter(boolean state) {
		if (mPredefined != null) {
			mPredefined.setVisible(false);
		}

		if (state) {
			mRlFooter.setVisibility(View.VISIBLE);
			if (mStickerKeyboard != null) {
				mStickerKeyboard.setVisible(false);
			}
			if (mScribblePad != null) {
				mScribblePad.setVisible(false);
			}
		} else {
			mRlFooter.setVisibility(View.GONE);
		}
	}

	private void updateTextCounter(int count) {
		sendTypingNotify(count);
	}


	/**
	 * A non-zero length sends "typing" at most once per 3.1 s: keystrokes at 0 s, 1 s and 4 s
	 * notify at 0 s and 4 s, if construction was over 3.1 s earlier. Zero sends "stopped" once,
	 * only after a start.
	 */
	private void sendTypingNotify(int count) {
		if (count != 0) {
			long now = System.currentTimeMillis();
			long diff = (now - mSentTypingNotifyAt);
			if (diff > 3100) //3.1 seconds
			{
				mSentTypingNotifyAt = now;
				mHandler.removeCallbacks(mSendTypingNotify);
				mHandler.post(mSendTypingNotify);
			}
		} else {
			if (MainActivity.mLoginInfo.IsActive) {
				if (mIsTypingNotifyOn) {
					mIsTypingNotifyOn = false;
					if (TextUtils.isEmpty(mContact.gid)) {
						Moca.instance().sendIMTypingStatus(mContact.phoneNumber, false);
					} else {
						Moca.instance().sendGroupIMTypingStatus(mContact.gid, false);
					}
				}
			}
		}
	}

	/**
	 * Each received typing event adds a dot, cycling ".", "..", "...", "...." and back. The line
	 * returns to "Last message" 3 s after the last event or at once on a stop.
	 */
	private void setTypingStatus(final String name, boolean isTyping) {
		mHandler.removeCallbacks(mReceivedTypingNotify);
		if (isTyping) {
			String ts = "";
			++mReceivedTypingNotifyCount;
			switch (mReceivedTypingNotifyCount) {
				case 1:
					ts = ".";
					break;
				case 2:
					ts = "..";
					break;
				case 3:
					ts = "...";
					break;
				default:
					mReceivedTypingNotifyCount = 0;
					ts = "....";
					break;
			}

			ts = Lang.getText("V316",//%s - will be replaced with the given name.
					"%s is typing " + ts,
					name);
			mTvTypingStatus.setText(ts);
			mHandler.postDelayed(mReceivedTypingNotify, 3000);
		} else {
			mTvTypingStatus.setText(mLastMsgRxAt);
			mReceivedTypingNotifyCount = 0;
		}
	}


	/**
	 * Builds the "Last message:" line from the newest received session message: time only for
	 * today, date and time otherwise, empty when there is none. It also syncs the unseen badge
	 * with its count.
	 */
	private void updateLastMsgReceivedAt() {
		long lastMsgRxAt = -1;
		for (int i = mMsgList.size() - 1; i >= 0; i--) {
			AppCommon.ChatMsg chatMsg = mMsgList.get(i);
			if (!chatMsg.isSelf && chatMsg.isSessionType()) {
				lastMsgRxAt = chatMsg.msgAt;
				break;
			}
		}

		if (lastMsgRxAt != -1) {
			if (AppUtils.isToday(lastMsgRxAt)) {
				long diff = 11;
				if (lastMsgRxAt + diff > lastMsgRxAt) {
					mLastMsgRxAt = Lang.getText("V261", "Last message: ") + AppUtils.formatLocaleTime(lastMsgRxAt);
				} else {
					mLastMsgRxAt = "";
				}
			} else {
				mLastMsgRxAt = Lang.getText("V261", "Last message: ") + AppUtils.formatLocaleDateTime(lastMsgRxAt);
			}
		} else {
			mLastMsgRxAt = "";
		}

		mTvTypingStatus.setText(mLastMsgRxAt);
		if (mUnseenMsgCount == 0) {
			mTvUnSeenMsgCount.setVisibility(View.GONE);
		} else {
			mTvUnSeenMsgCount.setVisibility(View.VISIBLE);
		}
	}

	public boolean isUpdateRequired() {
		return mIsUpdateRequired;
	}

	/**
	 * Redraws without re-applying data when an update was flagged.
	 */
	public void updateIfRequired() {
		if (mIsUpdateRequired) {
			mIsUpdateRequired = false;
			updateListView("updateListView", false, false, false);
		}
	}

	private void updateListView(final String src, boolean apply) {
		updateListView("updateListView->" + src, apply, false, false);
	}

	/**
	 * Rebuilds the rows and hands them to the adapter, then decides where to scroll. A pending
	 * focus target wins over jumping to the bottom. It also updates the no-results text and the
	 * "Last message" line.
	 */
	public void updateListView(final String src, boolean apply, boolean smoothScroll, boolean isFling) {
		if (mAdapter == null) {
			mAdapter = new ChatViewRecyclerViewAdapter(MainActivity.getThis(), mRvChat);
			mRvChat.setAdapter(mAdapter);
		}

		if (!mContact.isBlastMsgContact()) {
			prepareData(apply);
		}

		if (apply) {
			mMsgList = doClubbedFtAction(mMsgList);
		}

		mAdapter.setData(mMsgList, mUnreadMsgIds, mIsSearchOn, mSearchQryStr,
				mUnseenMsgCount == 0, "chatview");
		int size = mAdapter.getItemCount();
		if (null == mLayoutManager) {
			return;
		}
		int pos = mLayoutManager.findFirstVisibleItemPosition();
		pos = pos + mLayoutManager.getChildCount();
		// During a fling, smooth scrolling is dropped when more than 5 rows lie below the view.
		// Example: 200 rows with index 150 one past the last visible gives 200 - 150 > 5, so no
		// smooth scroll.
		if (isFling && smoothScroll && (size - pos) > 5) {
			smoothScroll = false;
		}

		if (mIsSearchOn && size == 0 && !mSearchQryStr.isEmpty()) {
			mTvNoResultsFound.setVisibility(View.VISIBLE);
			mTvNoResultsFound.setText(Lang.getText("",// %s - search string.
					"No results found for '%s'", mSearchQryStr));
		} else {
			mTvNoResultsFound.setVisibility(View.GONE);
		}

		// A first-unread id from the history becomes the focus target once.
		if (mContactChatHistory != null) {
			if (!TextUtils.isEmpty(mContactChatHistory.firstUnreadImId)) {
				mFocusImId = mContactChatHistory.firstUnreadImId;
				mContactChatHistory.firstUnreadImId = "";
			}
		}

		// When a paged search is running and nothing else is focused, the first hit becomes the
		// focus target.
		if (mIsSearchOn && mPaginationSearchId != null) {
			if (TextUtils.isEmpty(mFocusImId)) {
				mPaginationSearchId = null;
				mFocusImId = mAdapter.getFirstSearchImId(mSearchQryStr);
				mAdapter.focusSearch(mFocusImId);
			}
		}

		// hasFocusIm runs first. The list jumps to the bottom only when there was no target and
		// the data was re-applied or a smooth scroll was asked for.
		if (!hasFocusIm() && (apply || smoothScroll)) {
			moveToBottom("updateListView");
		}

		if (mAdapter.getItemCount() < 5) {
			mRlScrollToBottomHolder.setVisibility(View.GONE);
		}

		updateLastMsgReceivedAt();
		// After a location share one more refresh runs a second later, while the screen is still
		// active.
		if (mIsShareLocation) {
			mHandler.postDelayed(() -> {
				if (isActive()) {
					updateListView("Runnable",false);
					mIsShareLocation = false;
				}
			}, 1000);
		}
	}

	/**
	 * True for an empty list.
	 */
	private boolean isAllStarred(List<AppCommon.ChatMsg> clubbedMsgs) {
		for (AppCommon.ChatMsg msg : clubbedMsgs) {
			if (!msg.isStarred) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges runs of image or video messages into single ClubbedFt rows. A run is at least 4
	 * captionless, live messages from the same side within one minute of the run's first message.
	 * Shorter runs stay separate, and search results are not merged. A single row is returned as
	 * is.
	 */
	private ArrayList<AppCommon.ChatMsg> doClubbedFtAction(ArrayList<AppCommon.ChatMsg> msgList) {
		if (mIsSearchOn) {
			return msgList;
		}

		if (msgList.size() == 1) {
			return msgList;
		}

		AppCommon.ChatMsg prevMsg = null;
		ArrayList<AppCommon.ChatMsg> finalList = new ArrayList<>();
		for (int i = 0; i < msgList.size(); i++) {
			AppCommon.ChatMsg msg = msgList.get(i);
			if (i == 0) {
				// first message
			} else {
				prevMsg = msgList.get(i - 1);
				if (isClubbedWithPrev(msg, prevMsg, finalList)) {
					// A run that reaches the last message is closed here and the list returned at
					// once.
					if (isLastChatInHistory(i, msgList.size() - 1)) {
						// The run is reversed, so its last element is the earliest message. The
						// merged id is "<earliest id>-<latest id>", and the members are moved back
						// into clubbedChats in their original order.
						Collections.reverse(mClubbedMsgs);
						if (mClubbedMsgs.size() >= 4) {
							AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
							AppCommon.ChatMsg lastMsg = mClubbedMsgs.get(mClubbedMsgs.size() - 1);
							chatMsg.id = lastMsg.id + "-" + mClubbedMsgs.get(0).id;
							chatMsg.isSelf = lastMsg.isSelf;
							chatMsg.msgAt = lastMsg.msgAt;
							chatMsg.phoneNumber = lastMsg.phoneNumber;
							chatMsg.displayName = lastMsg.displayName;
							chatMsg.isGroup = lastMsg.isGroup;
							chatMsg.gid = lastMsg.gid;
							chatMsg.msg = lastMsg.msg;
							chatMsg.status = lastMsg.status;
							chatMsg.isStarred = isAllStarred(mClubbedMsgs);
							for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
								chatMsg.clubbedChats.add(mClubbedMsgs.remove(pos));
							}

							chatMsg.type = AppCommon.ChatType.ClubbedFt;
							chatMsg.normalize();
							finalList.add(chatMsg);
						} else {
							if (mClubbedMsgs.size() > 0) {
								for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
									finalList.add(mClubbedMsgs.remove(pos));
								}
							}
						}

						return finalList;
					}
				} else {
					// A message that does not join the run closes any pending run and is then
					// added after it.
					Collections.reverse(mClubbedMsgs);
					if (mClubbedMsgs.size() >= 4) {
						AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
						AppCommon.ChatMsg lastMsg = mClubbedMsgs.get(mClubbedMsgs.size() - 1);
						chatMsg.id = lastMsg.id + "-" + mClubbedMsgs.get(0).id;
						chatMsg.isSelf = lastMsg.isSelf;
						chatMsg.msgAt = lastMsg.msgAt;
						chatMsg.phoneNumber = lastMsg.phoneNumber;
						chatMsg.displayName = lastMsg.displayName;
						chatMsg.isGroup = lastMsg.isGroup;
						chatMsg.gid = lastMsg.gid;
						chatMsg.msg = lastMsg.msg;
						chatMsg.status = lastMsg.status;
						chatMsg.isStarred = isAllStarred(mClubbedMsgs);
						for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
							chatMsg.clubbedChats.add(mClubbedMsgs.remove(pos));
						}

						chatMsg.type = AppCommon.ChatType.ClubbedFt;
						chatMsg.normalize();
						finalList.add(chatMsg);
						finalList.add(msg);
					} else {
						if (mClubbedMsgs.size() > 0) {
							for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
								finalList.add(mClubbedMsgs.remove(pos));
							}
							finalList.add(msg);
						} else {
							// With no run open, the first message is added only now, at i == 1,
							// because iteration 0 adds nothing.
							if (i == 1) {
								if (prevMsg != null) {
									finalList.add(prevMsg);
								}
							}

							finalList.add(msg);
						}
					}
				}
			}
		}

		return finalList;
	}


	/**
	 * Example: photos from one sender at 10:00:00, 10:00:20 and 10:00:50 join one run. One at
	 * 10:01:05 does not, since the window is measured from the run's first message (10:00:00 + 60
	 * s). A caption, recall, deletion or failed transfer on either side also breaks the pair.
	 */
	private boolean isClubbedWithPrev(AppCommon.ChatMsg currentMsg, AppCommon.ChatMsg prevMsg,
									  ArrayList<AppCommon.ChatMsg> finalList) {
		boolean status = false;
		if (!currentMsg.isRecalled && !currentMsg.isDeleted && !currentMsg.isFtFailed &&
				!prevMsg.isRecalled && !prevMsg.isDeleted && !prevMsg.isFtFailed &&
				(TextUtils.isEmpty(currentMsg.caption) && TextUtils.isEmpty(prevMsg.caption))) {
			if (currentMsg.isSelf == prevMsg.isSelf) {
				if ((currentMsg.type == AppCommon.ChatType.FtImage || (currentMsg.type == AppCommon.ChatType.FtVideo)) &&
						(prevMsg.type == AppCommon.ChatType.FtImage || (prevMsg.type == AppCommon.ChatType.FtVideo))) {
					long msgAt = mClubbedMsgs.size() == 0 ? prevMsg.msgAt : mClubbedMsgs.get(0).msgAt;
					if (currentMsg.msgAt < (msgAt + DateUtils.MINUTE_IN_MILLIS)) {
						status = true;
						if (mClubbedMsgs.size() == 0) {
							// The previous message starts the group; drop it from the list if it was already added.
							mClubbedMsgs.add(prevMsg);
							if (finalList.size() != 0) {
								finalList.remove(finalList.size() - 1);
							}
						}
						mClubbedMsgs.add(currentMsg);
					}
				}
			}
		}

		return status;
	}
	
	private int setListSize(int listSize) {
		int initialListSize = 0;
		if(ScreenInfo.NORMAL) {
			initialListSize = 5;
		} else if(ScreenInfo.LARGE) {
			initialListSize = 15;
		} else if(ScreenInfo.XLARGE) {
			initialListSize = 20;
		}
		
		if(listSize==0) {
			return initialListSize;
		} else {
			if(mContactChatHistory.uiMoreCount==0) {
				mContactChatHistory.uiMoreCount = 1;
			}
			
			int moreListSize = -1;
			if(TextUtils.isEmpty(mContact.starredImId)==true && mFocusPos==-1 && TextUtils.isEmpty(mFocusImId)==true && mFocusPos!=-1) {
				int calculatedListSize = initialListSize * mContactChatHistory.uiMoreCount * 3;
				if(listSize==(1+mContactChatHistory.uiMoreCount*10)) {
					mIsMore = true;
				} else if(calculatedListSize > listSize) {
					mIsMore = false;
				} else {
					moreListSize = listSize - calculatedListSize;
					mIsMore = true;
				}
				
				mIsMore = false;
				return moreListSize;
			} else {
				if((mFocusPos < 0)) {
					return 0;
				}
				
				if((mFocusPos < 0)) {
					return 0;
				}
			}
		}
		
		return -1;		
	}
	
	/**
	 * Rebuilds mMsgList from the stored history. Search mode takes matching search results.
	 * Otherwise the full history is used, sorted, with date rows and an encryption info row.
	 * isSetStarredMsg also runs the unread handling, which marks messages read and starts the
	 * unread indicator.
	 */
	private void prepareData(boolean isSetStarredMsg) {		
		mMsgList.clear();
		String msgSessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
		mContactChatHistory = AppDataManager.getInstance().getChatHistory(msgSessionId);
		if(mContactChatHistory==null || mContactChatHistory.messages.size()==0) {
			mTvFloatingDate.setVisibility(View.GONE);
			return;
		}
		
		mContactChatHistory.setLastChatMsg();
		if(mIsSearchOn==true) {
			AppCommon.ChatMsg cm;
			for(int i=0;i<mContactChatHistory.searchMsgs.size();i++) {
				cm = mContactChatHistory.searchMsgs.get(i);
				if(isContains(cm)) mMsgList.add(cm);
			}
		} else {
			long dateDiff = -1;
			List<AppCommon.ChatMsg> tmpChatMsgList = new ArrayList<AppCommon.ChatMsg>();
			// Messages are sorted and decompressed before rows are built, so the adapter always
			// receives plain text in order.
			AppCommon.sortChatViewMsgs(mContactChatHistory.messages);
			// When the history asks for it, an encryption info row dated at the first message
			// leads the list.
			if(mContactChatHistory.addEncryptionMessageForPrepareData()==true) {
				AppCommon.ChatMsg availInfoMsg = AppCommon.ChatMsg.prepareInfoMsg(mContactChatHistory.messages.get(0).msgAt);
				tmpChatMsgList.add(availInfoMsg);
			}
			
			mContactChatHistory.decompressAllMessages();
			tmpChatMsgList.addAll(mContactChatHistory.messages);
			for(int i=0; i<tmpChatMsgList.size(); i++) {
				AppCommon.ChatMsg cm = tmpChatMsgList.get(i);
				// messages before a chat clear are not shown
				if(cm.clearChatTime!=-1) {
					continue;
				}
				
				// A date row is inserted whenever the calendar day changes. dateDiff starts at -1,
				// so the first message gets one. Example: messages at Monday 23:59 and Tuesday
				// 00:01 get a Tuesday row between them.
				if(dateDiff!=0) {
					AppCommon.ChatMsg dateInfoMsg = getDateInfoMsg(dateDiff, cm.msgAt, true);
					if(dateInfoMsg!=null) mMsgList.add(dateInfoMsg);
				}
				
				mMsgList.add(cm);
				dateDiff = cm.msgAt;
				if(dateDiff==-1) dateDiff = 0;
			}
		}
		
		// An extras value "replyftid::<id>" opens a file reply to that message once; extras are
		// cleared afterwards either way.
		if(TextUtils.isEmpty(mContact.extras)==false) {
			if(mContact.extras.startsWith("replyftid::") && mContact.extras.contains("::")) {
				String[] tmpArr = mContact.extras.split("::");
				if(tmpArr.length>1 && !TextUtils.isEmpty(tmpArr[1])) {
					for(AppCommon.ChatMsg msg : mMsgList) {
						if(msg.id.equals(tmpArr[1])) {
							mReplyChatMsg = msg;
							replyFtAction();
							break;
						}
					}
				}
			}
			
			mContact.extras = null;
		}
		
		// The unread count is taken and zeroed even when isSetStarredMsg is false, which returns
		// before the unread handling.
		int unreadCount = mContactChatHistory.unreadCount;
		mContactChatHistory.unreadCount = 0;
		if(isSetStarredMsg==false) return;
		mUnreadMsgIds.clear();
		
		if(unreadCount!=0) {
			List<String> markAsReadMsgImIdList = new ArrayList<String>();	
			
			MocaBridge.resendOnFailed(mContact.gid, mContact.phoneNumber);
			
			for(int i=0; i<mMsgList.size(); i++) {
				AppCommon.ChatMsg msg = mMsgList.get(i);
				// Recalled and deleted rows are marked read locally. Unread incoming messages are
				// remembered for the unread indicator.
				if(msg.isRecalled || msg.isDeleted) markAsReadMsgImIdList.add(msg.id);
				if(msg.isUnread() && !msg.isSelf && !msg.isInfoErrType()) mUnreadMsgIds.add(msg.id);
			}
			
			if(markAsReadMsgImIdList.size()>0) {
				if(mContact.isGroup==true) {
					String groupPhoneNumber = AppDataManager.getSpGroupPhoneNo(mContact.gid);
					AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, groupPhoneNumber, markAsReadMsgImIdList, false);
				} else AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mContact.phoneNumber, markAsReadMsgImIdList, false);
				
				markAsReadMsgImIdList.clear();
			}
			
			// Read receipts go to the server 250 ms later, and the stored count of unread chats
			// drops by one but not below zero.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mContact.isGroup) Moca.instance().markGroupIMsAsRead(mContact.gid);
					else Moca.instance().markIMsAsRead(mContact.phoneNumber);
					
					int unreadChatCount = SharedPref.read("UNREAD_CHAT_HISTORY_COUNT", -1);
					if(unreadChatCount>0) SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", (unreadChatCount-1));
				}
			}, 250);
						
			if(mUnreadMsgIds.size()!=0) {
				mHandler.removeCallbacks(mRemoveUnreadIndicator);
				mHandler.postDelayed(mRemoveUnreadIndicator, 1500);	
			}
		}
		
		// stored link titles of this session: message id -> (session id, title)
		HashMap<?, ?> urlMsgTitleList = SharedPref.getUrlMsgTitle();
		// Only titles stored for this session are applied, each to its newest matching row. A
		// forwarded URL gets its UrlMsg built before the title is set.
		if(urlMsgTitleList!=null && urlMsgTitleList.size()!=0) {
			for (Map.Entry<?, ?> entry : urlMsgTitleList.entrySet()) {
				AppCommon.CustomPair ftMsgIdTitle = (AppCommon.CustomPair) entry.getValue();
				if(((String) ftMsgIdTitle.first).equals(msgSessionId)==false) continue;
				String ftMsgId = (String) entry.getKey();
				String title = (String) ftMsgIdTitle.second;
				for(int i=mMsgList.size()-1; i>=0; i--) {
					AppCommon.ChatMsg msg = mMsgList.get(i);
					if(ftMsgId.equals(msg.id)) {
						if(msg.forwardedMsg!=null && msg.forwardedMsg.type==AppCommon.ChatType.Url && msg.urlMsg==null) {
							msg.urlMsg = UrlMsg.get(true, msg.forwardedMsg.forwardMsg);
						}
						
						if(msg.urlMsg!=null) msg.urlMsg.title = title;
						break;
					}
				}
			}	
		}
	}
	
	/**
	 * Search match: the message text is lower-cased and checked for mSearchQryStr as given. Shared
	 * contacts also match on their number, and locations on their display text.
	 */
	private boolean isContains(AppCommon.ChatMsg cm) {
		String searchText;
		if(cm.quoteMsg!=null) searchText = cm.quoteMsg.replyMsg;
		else if(cm.replyMsg!=null) searchText = cm.replyMsg.replyChatMsg;
		else if(cm.forwardedMsg!=null) searchText = cm.forwardedMsg.forwardMsg;
		else if(cm.shareContact!=null) {
			searchText = cm.shareContact.name;
			String number = cm.shareContact.number;
			return searchText.toLowerCase().contains(mSearchQryStr) || number.contains(mSearchQryStr);
		} 
		else if(cm.shareLocation!=null) searchText = cm.shareLocation.getDisplayMsg();
		else searchText = cm.msg;
		return searchText.toLowerCase().contains(mSearchQryStr);
	}
	
	@Override
	public void onClick(View view) {
		onFlash(view);
	}
	
	@Override
	public void onCustomAnim(String animType, View view) {
		// Buttons with a click animation act only when the animation ends.
		if(animType.equals("end")==false) return;
		onFlash(view);
	}
	
	/**
	 * Three uses. A sticker shows the preview bar with a 200x200 thumbnail and its send text.
	 * moveToEditText sends the preview text through sendIm, clearing the box if nothing was sent.
	 * A null sticker without moving just closes the preview. After a send or close, an active
	 * preview is hidden and emptied.
	 */
	private void setStickerView(Sticker s, boolean moveToEditText) {
		final int visibility = mLlFtPreview.getVisibility();
		if(moveToEditText==false && s!=null) {
			if(visibility!=View.VISIBLE) mLlFtPreview.setVisibility(View.VISIBLE);
			Bitmap thumbBitmap = BitmapUtils.decodeBitmapFromFilepath(s.thumbPath, 200, 200);
			mTvFtPreview.setText(s.getSendMsg());
			mIvFtPreview.setImageBitmap(thumbBitmap);	
			resizeFtPreview();
			return;
		} else if(moveToEditText==true) {
			String text = mTvFtPreview.getText().toString();
			mEtSendText.setText(text);
			if(ScreenInfo.NORMAL && ScreenInfo.getDisplayAreaSize().isLandscape()) {
				if(mStickerKeyboard!=null && mStickerKeyboard.isVisible()==true) showTypingFooter(true);
			}
			if(sendIm()==false) mEtSendText.setText("");
		}
		
		if(mIsFtPreview==true) {
			if(visibility==View.VISIBLE) {
				mLlFtPreview.setVisibility(View.GONE);
				if(mStickerKeyboard!=null && mStickerKeyboard.isVisible()==true) showTypingFooter(true);	
			}
			mIsFtPreview = false;
			mTvFtPreview.setText("");
			mIvFtPreview.setImageBitmap(null);
		}
	}
	
	/**
	 * The preview image is 75 dp square in landscape and 100 dp otherwise.
	 */
	private void resizeFtPreview() {
		ViewGroup.LayoutParams mParams = mIvFtPreview.getLayoutParams();
		int size = ScreenInfo.getDisplayAreaSize().isLandscape()?75:100;
		mParams.height = size;
		mParams.width  = size;
		mParams.height = ScreenInfo.getDPIvalue(mParams.height);
		mParams.width  = ScreenInfo.getDPIvalue(mParams.width);
		mIvFtPreview.setLayoutParams(mParams);
	}
	
	/**
	 * Central handler for footer buttons. Nothing happens without a contact. Most buttons hide the
	 * keyboard, show the unblock dialog for blocked contacts, and refuse to mix with a pending
	 * quote or reply.
	 */
	@Override
	public void onFlash(View view) {
		if(mContact==null) return;
    	switch(view.getId()) {
    		case R.id.cvfIvFtPreviewClose:
    			setStickerView(null, false);
    			break;
    		
    		case R.id.cvfIvFtPreviewSend:
    		case R.id.cvfLlFtPreviewFooter:
    			setStickerView(null, true);
    			break;
    		
			case R.id.cvfIvSend:
				sendIm();
				break;
			
    		case R.id.cvfIvAttachment:
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("attachment")==false) {
					return;
				}
    			// FILE_PICKER_ATTACHMENT tells the file picker callback that the request came from the
    			// attachment button.
    			mFilePickerId = FILE_PICKER_ATTACHMENT;
				// Opening the attachment choices marks the picker as an attachment picker.
				showPopupAttachmentOptions(true);
    			break;
    			
    		case R.id.cvfIvStickers:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("sticker")==false) {
					return;
				}
				// The sticker keyboard opens unless the font style bar is visible, in which case
				// it is closed.
				showStickers(mLlFontStyles.getVisibility()==View.VISIBLE?false:true);
    			break;
    			
    		case R.id.cvfIvScribblePad:
    			// Storage permission is checked before the blocked check. Request code
    			// CHAT_VIEW_SCRIBBLEPAD_STORAGE_PERMISSION identifies this request when the result comes back.
    			if(AppPermission.has(AppPermissionType.WRITE_EXTERNAL_STORAGE, true)==false) {
    				AppPermission.requestPermission(AppPermission.CHAT_VIEW_SCRIBBLEPAD_STORAGE_PERMISSION, AppPermissionType.WRITE_EXTERNAL_STORAGE);
    				return;
    			}
    			
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("scribble")==false) {
					return;
				}
				
				// The scribble button toggles the pad once it exists and otherwise creates and
				// shows it.
				if(mScribblePad!=null) {
					showScribblePad(!mScribblePad.isVisible());
				} else showScribblePad(true);
    			break;
    			
    		case R.id.cvfIvRichEmoji:
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("emoji")==false || mRichEmojIcon==null) {
					return;
				}				
				mRichEmojIcon.togglePopupVisibility();
    			break;
    		
    		case R.id.cvfIvPredefined:
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			AppUtils.hideKeyboard(mEtSendText);
    			// The predefined keyboard toggles; opening it moves focus to the list.
    			if(mPredefined!=null && mPredefined.isVisible()==true) showPredefined(false);
    			else {
    				mRvChat.requestFocus();
    				showPredefined(true);
    			}
    			break;
    		
    		case R.id.cvfIvVideo:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			if(isMixingSupported("attachment")==false) {
					return;
				}
    			// Inline playback is paused before recording. Recording is refused while an audio
    			// or video call is active.
    			if(mAdapter!=null) {
    				if(mAdapter.mInlinePlayer!=null) {
    					if(mAdapter.mInlinePlayer.isPlaying()) mAdapter.mInlinePlayer.pause();
    				}
    			}
    			
    			if(AppDataManager.getInstance().isThereActiveAVCall()==false) startVideoRecorder();
    			else ToastMgr.add(Lang.getText("", "Resource already in use..."));
				break;
			
    		case R.id.cvfIvMic:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			if(isMixingSupported("attachment")==false) {
					return;
				}
    			if(mAdapter!=null) {
    				if(mAdapter.mInlinePlayer!=null) {
    					if(mAdapter.mInlinePlayer.isPlaying()) mAdapter.mInlinePlayer.pause();
    				}
    			}
    			
    			if(AppDataManager.getInstance().isThereActiveAVCall()==false) startAudioRecorder();
    			else ToastMgr.add(Lang.getText("", "Resource already in use..."));
    			break;
    		
    		// In groups, members toggle the font style bar and non-members get no change. In
    		// one-to-one chats blocked contacts get the unblock dialog.
    		case R.id.cvfTvFontStyle:
    			if(mContact.isGroup) {
					if(MocaBridge.amIInGroup(mContact.gid)) {
						showFontStyles(!mIsFontStyleVisible);
					} else {
						showFontStyles(mIsFontStyleVisible);
					}
				} else {
					if(mContact.isBlocked) {
						showBlockedDialog();
						return;
					} else showFontStyles(!mIsFontStyleVisible);
				}
    			
    			break;
    	}
    }
	
	/**
	 * Attachments, stickers, scribbles and emoji cannot be combined with a pending quote or reply.
	 * @param feature
	 * @return
	 */
	private boolean isMixingSupported(String feature) {
		// The video and microphone buttons also ask with "attachment", so they are blocked by a
		// pending quote or reply too.
		boolean isSupported = true;
		switch(feature) {
			case "sticker":
			case "emoji":
			case "scribble":
			case "attachment":
				if(mQuoteMsg!=null || mReplyChatMsg!=null) {
					isSupported = false;
				}
				break;
		}
		
		return isSupported;
	}
	
    /**
     * Shows or hides the bold/italic/underline bar. Hiding it also turns every style off.
     */
    private void showFontStyles(boolean isVisible) {
    	mLlFontStyles.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    	mIsFontStyleVisible = isVisible;
    	
    	if(mIsFontStyleVisible) {
    		int color = CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false);
    		for(int i=0; i<FONT_STYLE_RES_IDS.length; i++) {
    			TextView tvFontStyle = (TextView) mLlFontStyles.findViewById(FONT_STYLE_RES_IDS[i]);
    			tvFontStyle.setTag(R.id.cvfTvFontStyleBold, ""+i);
    			tvFontStyle.setTextColor(color);
    			    			
    			tvFontStyle.setOnClickListener(view -> {
    				int index = MyUtils.getInt((String)view.getTag(R.id.cvfTvFontStyleBold), -1);
    				switch(index) {
						// Example: bold on, then italic tapped gives italic on and bold off;
						// tapping italic again turns every style off. The bar closes after each
						// tap.
						case 0:	mIsBoldOn = !mIsBoldOn;
								mIsUnderlineOn = false; mIsItalicOn = false;
								break;
					
    					case 1:	mIsItalicOn = !mIsItalicOn;
    							mIsUnderlineOn = false; mIsBoldOn = false;
    							break;
    					
    					case 2:	mIsUnderlineOn = !mIsUnderlineOn;
    							mIsItalicOn = false; mIsBoldOn = false; 
    							break;
    				}
    				
    				mLlFontStyles.setVisibility(View.GONE);
    				updateFontStyle();
    			});
    		}
    	} else {
			mIsUnderlineOn = false;
			mIsItalicOn = false;
    		mIsBoldOn = false;
			updateFontStyle();
    	}
    }
	
    /**
     * Any earlier recorder is closed first. Without the microphone permission,
     * onRequestPermissionResult calls this again once it is granted.
     */
    private void startAudioRecorder() {
    	closeAudioRecorder();
    	
		if(AppPermission.has(AppPermissionType.RECORD_AUDIO, false)==true) {
			mAudioRecorderDialog = new AudioRecorderDialog(mActivity, new AudioRecorderDialog.OnAudioRecorderListener() {
				@Override
				public void onVideoRecorder() {
					startVideoRecorder();
				}

				@Override
				public void onAudioRecorder(boolean isError, String filePath) {
					if(isError==false) sendFt(AppCommon.ChatType.FtAudio, filePath, mIsBlastMsg);
				}
			});
		    
			mAudioRecorderDialog.init();
			if(mIsFontStyleVisible) showFontStyles(false);
			mAudioRecorderDialog.show();
		} else {
			// CHATVIEW_RECORD_AUDIO_PERMISSION identifies the audio permission request in the result callback.
			AppPermission.requestPermission(AppPermission.CHATVIEW_RECORD_AUDIO_PERMISSION, AppPermissionType.RECORD_AUDIO);
		}
	}

    /**
     * Needs camera and microphone permissions. A kept recording is copied into the sent folder as
     * "VID-<yyyyMMdd-HHmmssSSS>" or "IMG-<...>" with the source extension (mp4 or jpg when there
     * is none), sent, and the original deleted.
     */
    private void startVideoRecorder() {
        if (AppPermission.has(AppPermissionType.RECORD_AUDIO, false) && AppPermission.has(AppPermissionType.CAMERA, false)) {
            FragmentManager fragmentManager = MainActivity.getThis().getSupportFragmentManager();
            mVideoRecorderDialog = new VideoRecorderDialog();
            mVideoRecorderDialog.init(mActivity, new VideoRecorderDialog.OnVideoRecorderListener() {
                @Override
                public void onVideoRecorder(boolean isCanceled, boolean isVideo, String file) {
                    if (!isCanceled) {
                        String dstPath = (isVideo ? FileUtils.getVideoSentDir() + "VID-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) : FileUtils.getImageSentDir() + "IMG-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()));
                        String srcExt = FileUtils.getFileExt(FileUtils.getFilename(file));
                        if (TextUtils.isEmpty(srcExt)) srcExt = isVideo ? "mp4" : "jpg";
                        dstPath += "." + srcExt;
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
            if (mIsFontStyleVisible) showFontStyles(false);
            mVideoRecorderDialog.show(fragmentManager, "mFlagVideo");
        } else
            AppPermission.requestPermission(AppPermission.CHATVIEW_RECORD_VIDEO_PERMISSION, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
    }

    /**
     * Scrolls without animation to the last row and hides the scroll-to-bottom button.
     */
    private void moveToBottom(String fromWhere) {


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

    /**
     * Sends text, or the box content when text is null. The path is: format, wrap as a quote or
     * reply, cut into pieces, wrap in the exchange format, then send, edit or send to every blast
     * recipient. Each success is added to the UI. Returns true only when every attempt succeeded.
     */
    private boolean sendIm(String text) {
        if (mContact.isBlocked) {
            ChatViewRecyclerViewFragment.this.showBlockedDialog();
            return false;
        }
        // Send is disabled while sending and re-enabled after each attempt or when the message is
        // blank.
        mIvSend.setEnabled(false);

        if (mContact.isGroup) {
            AppCommon.MyGroup myGroup = AppDataManager.getInstance().getGroup(mContact.gid);
            if (myGroup != null && !myGroup.isEnabled) {
                return false;
            }
        }

        if (!mEmoticonAutoSentEnabled && !TextUtils.isEmpty(mEmojiText)) {
            text = mEmojiText;
            mEmojiText = null;
        }
        String msg = text != null ? text : mEtSendText.getText().toString();
        // Blank text is not sent. A sticker message drops a pending quote.
        if (msg.trim().isEmpty()) {
            mIvSend.setEnabled(true);
            return false;
        } else if (Sticker.isStickerMsg(msg) && mQuoteMsg != null) {
            mTvQuote.setText("");
            mLlQuote.setVisibility(View.GONE);
            mQuoteDisplayMsg = "";
            mQuoteMsg = null;
        }

        // Only typed text (text == null) gets bold, underline or italic formatting; special
        // messages such as locations go as they are.
        if (text == null && !ChatUtils.isSpTypeMsg(msg))
            msg = ChatUtils.formatImB4Sending(msg, mIsBoldOn, mIsUnderlineOn, mIsItalicOn);

        int qr = -1; // NONE = -1, QUOTE = 0, REPLY = 1, REPLY TO EDIT MSG = 2
        // A quote puts the typed text inside the quote payload, which becomes the message sent.
        if (mQuoteMsg != null) {
            mQuoteMsg.replyMsg = msg;
            msg = QuoteMsg.getSendMsg(mQuoteMsg);
            mChatSubType = AppCommon.ChatSubType.CopyQuote;
            mQuoteMsg = null;
            qr = 0;
        }

        mTvQuote.setText("");
        mLlQuote.setVisibility(View.GONE);

        moveToBottom("sendIm");

        // A visible reply holder wraps the text as well: around a file or sticker target (qr 1) or
        // around an edited reply's payload (qr 2).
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

        if (msg == null) return false;

        MOCA_STATUS_CODE SendStatus = MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED;
        int index = 0;
        int ers = 0;
        StringBuffer trx = null;
        String chunk = msg;
        // Long messages go out in chunks of 40960 chars, cut at a space close to the chunk end when there is one
        for (int i = 0; i < msg.length(); i += index == 0 ? MAX_CHAR_SEND_IM : index) {
            // Only non-quotes outside edit mode are cut. Example: 100,000 characters with a space
            // at offset 40,930 of the first piece gives 40,960 - 40,930 = 30 < 50, so the first
            // piece ends at 40,930 and the next starts there. With no space that close, index is 0
            // and the next piece starts at 40,960.
            if (qr != 0 && TextUtils.isEmpty(mEditMsgId)) {
                int end = i + MAX_CHAR_SEND_IM;
                int len = Math.min(end, msg.length());
                chunk = msg.substring(i, len);
                if (msg.length() > MAX_CHAR_SEND_IM) {
                    index = chunk.lastIndexOf(" ");
                    if (MAX_CHAR_SEND_IM - index < 50) {
                        len = Math.min(end, i + index);
                    } else {
                        index = 0;
                    }
                    chunk = msg.substring(i, len);
                }
            }

            AppCommon.ExChangeMsg ec = null;
            // New exchange format: the text is wrapped in an ExChangeMsg XML carrying sub type and
            // auto-delete. Plain sends (qr -1) first get mention links and become URL messages
            // when the text is a web link.
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                if (mChatSubType == AppCommon.ChatSubType.TestUpcomingFeature) chunk = AppUtils.base64Encode(chunk, true);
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


            // Blast: one send per recipient, each success stored as its own local row. SendStatus
            // ends as the last recipient's result, which decides the UI step below.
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
                    // Edit mode edits the message in place instead of sending a new one.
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
            // On success, an edit appends the edited id to trx so appendToUi can find the row.
            // Quote and reply state is cleared. For plain new-format messages the stored text is
            // the inner message, not the XML.
            if (SendStatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                boolean isEdit = false;
                if (!TextUtils.isEmpty(mEditMsgId)) {
                    isEdit = true;
                    trx.append(mEditMsgId);
                    mEditMsgId = null;
                }
                if (!TextUtils.isEmpty(mQuoteDisplayMsg)) mQuoteDisplayMsg = "";
                if (mReplyEditMsg != null) mReplyEditMsg = null;
                if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX && ec != null && ec.chatSubType == AppCommon.ChatSubType.None) {
                    chunk = ec.msg;
                }
                appendToUi(trx.toString(), chunk, AppCommon.ChatType.Msg, null, ec, isEdit, qr, null);
                clearReply();
                mChatSubType = AppCommon.ChatSubType.None;
                // Quotes and edits go out in one piece, so the loop ends. Other messages go on
                // with the next piece, and failures are counted in ers.
                if (qr == 0 || isEdit) {
                    ers = 0;
                    break;
                }
            } else {
                ers++;
            }
        }

        if (ChatUtils.isSpTypeMsg(chunk)) mEtSendText.setText("");
        mChatSubType = AppCommon.ChatSubType.None;

        // Any failed piece gives one toast and false.
        if (ers == 0) return true;
        ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());

        return false;
    }

    /**
     * Replaces each whole-word occurrence of a member's display name with an anchor whose href is
     * "@" plus that member's phone number. With the flag off, a non-group chat, a quote or reply, or
     * an empty member list, the text is returned unchanged.
     */
    private String setLinkGroupContacts(String msg, int qr) {
        if (AppConfig.ENABLE_GROUP_AUTO_COMPLETE_HYPER_LINK_POPUP && mContact.isGroup && qr < 0) {
            ArrayList<AppCommon.MyContact> myContactList = AppDataManager.getInstance().getGroupMyContacts(mContact.gid);
            if (myContactList.size() > 0) {
                // One pass over the text, longest names first, so inserted anchors are never
                // matched again and a name inside another word is left alone.
                List<AppCommon.MyContact> named = new ArrayList<>();
                for (AppCommon.MyContact myContact : myContactList) {
                    if (myContact != null && !TextUtils.isEmpty(myContact.displayName)) {
                        named.add(myContact);
                    }
                }
                Collections.sort(named, (a, b) -> b.displayName.length() - a.displayName.length());
                StringBuilder alternatives = new StringBuilder();
                for (AppCommon.MyContact myContact : named) {
                    if (alternatives.length() > 0) alternatives.append('|');
                    alternatives.append(Pattern.quote(myContact.displayName));
                }
                if (alternatives.length() > 0) {
                    // Example with members "Alpha" and "Alpha Beta": "hi Alpha Beta and Alphas"
                    // links "Alpha Beta" once, because longer names are tried first, and leaves
                    // "Alphas" alone because a letter follows.
                    Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}_])(?:" + alternatives + ")(?![\\p{L}\\p{N}_])").matcher(msg);
                    StringBuffer linked = new StringBuffer();
                    while (matcher.find()) {
                        String found = matcher.group();
                        String linkMsg = found;
                        for (AppCommon.MyContact myContact : named) {
                            if (myContact.displayName.equals(found)) {
                                linkMsg = "<a href='@" + myContact.phoneNumber + "'>" + found + "</a>";
                                break;
                            }
                        }
                        matcher.appendReplacement(linked, Matcher.quoteReplacement(linkMsg));
                    }
                    matcher.appendTail(linked);
                    msg = linked.toString();
                }
            }
        }
        return msg;
    }

    /**
     * Opens the shared unblock dialog for the current contact's number.
     */
    private void showBlockedDialog() {
        String bodyText = Lang.getText("", "Unblock %s to send a message", mContact.displayName);
        String okText = Lang.getText("V146", "UNBLOCK");
        String cancelText = Lang.getText("D22", "CANCEL");
        MocaBridge.showBlockedContactDialog(MainActivity.getThis(), null, bodyText, okText, cancelText, mContact.phoneNumber);
    }

    /**
     * Resends a failed text or file. A new transfer id adds a new row. A DocShare whose file is
     * missing is downloaded instead. Every other outcome shows the send-failed toast.
     */
    private void resend(AppCommon.ChatMsg chatMsg) {
        StringBuffer trx = new StringBuffer();
        if (chatMsg.type == AppCommon.ChatType.Msg) {
            MOCA_STATUS_CODE resendSTatus = Moca.instance().resendIm(chatMsg.id, trx);
            if (resendSTatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                // A resend under the same id updates the row already shown (as MocaBridge.resendOnFailed)
                if (!trx.toString().equals(chatMsg.id)) appendToUi(trx.toString(), chatMsg.msg, AppCommon.ChatType.Msg, null);
                return;
            }
        } else if (chatMsg.ft != null) {
            if (FileUtils.isValidFile(chatMsg.ft.path)) {
                MOCA_STATUS_CODE resendSTatus = Moca.instance().resendFile(chatMsg.id, trx);
                if (resendSTatus == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, chatMsg.ft.path);
                    if (!trx.toString().equals(chatMsg.id)) appendToUi(trx.toString(), chatMsg.ft.path, chatMsg.type, ft);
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

    /**
     * close makes a blast screen go back once all recipients are handled.
     */
    public String sendFt(AppCommon.ChatType type, String file, boolean close) {
        return sendFt(type, file, close, "");
    }

    /**
     * Sends a file and returns its transfer id, or null for blasts and failures. Blasts send to
     * each recipient and store a row for each success. A single chat shows the row through
     * appendToUi. A DocShare that needs a subscription opens the subscribe dialog.
     */
    public String sendFt(AppCommon.ChatType type, String file, boolean close, String caption) {

        moveToBottom("sendFt");
        StringBuffer trx;
        String transferId = null;
        // The size check comes first; its message is shown and null is returned.
        String sizeError = FileUtils.isValidFTSize(file);
        MOCA_STATUS_CODE sdkResult;

        if (!TextUtils.isEmpty(sizeError)) {
            ToastMgr.add(sizeError, mFragmentType.ordinal());
            return transferId;
        }

        if (mIsBlastMsg) {
            for (AppCommon.MyContact myContact : mBlastContacts) {
                trx = new StringBuffer();
                AppCommon.ExChangeMsg exChangeMsg = new AppCommon.ExChangeMsg(caption, 1, file, mAutoDeleteDurationSecFile);
                String ftXml = exChangeMsg.toFtXmlString();
                if (type == AppCommon.ChatType.DocShare) {
                    String autoDelTime = "";
                    if (!TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                        autoDelTime = mAutoDeleteDurationSecFile;
                    } else {
                        // A DocShare always needs a lifetime: the file auto-delete setting, or
                        // 86400 s (one day) when none is set.
                        autoDelTime = "86400";
                    }
                    if (myContact.isGroup)
                        sdkResult = Moca.instance().sendDocumentToGroup(myContact.gid, file, autoDelTime, ftXml, trx);
                    else
                        sdkResult = Moca.instance().sendDocumentToContact(myContact.phoneNumber, file, autoDelTime, ftXml, trx);
                } else {
                    if (myContact.isGroup)
                        sdkResult = Moca.instance().sendFileToGroup(myContact.gid, file, mAutoDeleteDurationSecFile, ftXml, trx);
                    else
                        sdkResult = Moca.instance().sendFileToContact(myContact.phoneNumber, file, mAutoDeleteDurationSecFile, ftXml, trx);
                }

                if (MocaBridge.handleSDKReturnStatusCode(sdkResult, "sendFile", true, "")) {
                    AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, file);
                    AppCommon.ChatMsg item = prepareChatItem(myContact, trx.toString(), file, type, ft, getExtras(true), -1);
                    item.caption = caption;
                    AppDataManager.getInstance().addChatMsg(item, false);
                } else if (sdkResult == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && type == AppCommon.ChatType.DocShare) {
                    AppUtils.showSubscribeDialog();
                    close = false;
                    break;
                }
            }
            if (close) MainActivity.getThis().onBackPressed(TAG + "=>sendFt");
        } else {
            String autoDelTime = "";
            // In single chats the exchange payload uses type 2 for a DocShare and 1 for any other
            // file.
            AppCommon.ExChangeMsg exChangeMsg = new AppCommon.ExChangeMsg(caption, ((type == AppCommon.ChatType.DocShare) ? 2 : 1), file, mAutoDeleteDurationSecFile);
            String ftXml = exChangeMsg.toFtXmlString();
            trx = new StringBuffer();
            if (type == AppCommon.ChatType.DocShare) {
                if (!TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                    autoDelTime = mAutoDeleteDurationSecFile;
                } else {
                    autoDelTime = "86400";
                }
                if (mContact.isGroup) {
                    sdkResult = Moca.instance().sendDocumentToGroup(mContact.gid, file, autoDelTime, ftXml, trx);
                } else {
                    sdkResult = Moca.instance().sendDocumentToContact(mContact.phoneNumber, file, autoDelTime, ftXml, trx);
                }
            } else {
                if (mContact.isGroup)
                    sdkResult = Moca.instance().sendFileToGroup(mContact.gid, file, mAutoDeleteDurationSecFile, ftXml, trx);
                else
                    sdkResult = Moca.instance().sendFileToContact(mContact.phoneNumber, file, mAutoDeleteDurationSecFile, ftXml, trx);
            }

            if (sdkResult == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                transferId = trx.toString();
                AppCommon.FileTransfer ft = new AppCommon.FileTransfer(true, file);
                appendToUi(transferId, file, type, ft, caption);
            } else if (sdkResult == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED && type == AppCommon.ChatType.DocShare) {
                AppUtils.showSubscribeDialog();
            } else {
                ToastMgr.add(Lang.getText("W116", "Unable to send. Try again later."), mFragmentType.ordinal());
            }
        }

        return transferId;
    }

    private void appendToUi(String ttId, String msg, AppCommon.ChatType type, AppCommon.FileTransfer ft, String mCaption) {
        appendToUi(ttId, msg, type, ft, null, false, -1, mCaption);
    }

    private void appendToUi(String ttId, String msg, AppCommon.ChatType type, AppCommon.FileTransfer ft) {
        appendToUi(ttId, msg, type, ft, null, false, -1, null);
    }

    /**
     * Puts a sent message on screen. An empty id shows a toast. An edit updates the existing row
     * in place. A new message clears the box and mention data, builds a row with prepareChatItem
     * and stores it through addChatMsg.
     */
    private void appendToUi(String ftId, String contentO, AppCommon.ChatType chatType, AppCommon.FileTransfer ft, AppCommon.ExChangeMsg exChangeMsg, boolean isMsgEdit, int quoteReplyType, String caption) {
        String content = contentO;

        if (TextUtils.isEmpty(ftId)) {
            ToastMgr.add(Lang.getText("W118", "Unable to send message now. Try again later"), mFragmentType.ordinal());
            return;
        }

        mEditMsgId = null;

        // Edit: the stored row is marked edited, its quote or reply payload is rebuilt from the
        // exchange message, and the matching list row and adapter item are replaced.
        if (isMsgEdit) {
            mEtSendText.setText("");

            AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mContact.phoneNumber, mContact.gid, ftId);
            if (chatMsg != null) {
                chatMsg.isEdited = true;
                chatMsg.msg = content;

                if (quoteReplyType == 0) {
                    mTvQuote.setText("");
                    mLlQuote.setVisibility(View.GONE);

                    if ((exChangeMsg != null) && (exChangeMsg.chatSubType == AppCommon.ChatSubType.CopyQuote)) {
                        chatMsg.quoteMsg = QuoteMsg.get(chatMsg, true, exChangeMsg.msg);
                    } else {
                        chatMsg.quoteMsg = QuoteMsg.get(content);
                    }
                } else if (quoteReplyType == 2) {
                    if ((exChangeMsg != null) && (exChangeMsg.chatSubType == AppCommon.ChatSubType.Reply)) {
                        chatMsg.replyMsg = ReplyMsg.get(true, exChangeMsg.msg);
                    } else {
                        chatMsg.replyMsg = ReplyMsg.get(content);
                    }
                }

                for (int j=0; j<mMsgList.size(); j++) {
                    AppCommon.ChatMsg chatMsgList = mMsgList.get(j);
                    if (ftId.equals(chatMsgList.id)) {
                        mMsgList.set(j, chatMsg);
                        mAdapter.setMsg(chatMsg);
                        mRvChat.invalidate();
                        return;
                    }
                }
            }

            return;
        }

        if (chatType == AppCommon.ChatType.Msg) {
            mEtSendText.setText("");
        }

        if (mBuddyAutoCompleteAdapter != null) {
            mBuddyAutoCompleteAdapter.clearData();
        }

        // Blast screens close after a send unless a location share is in flight, and keep no row
        // here; the per-recipient rows were stored by sendIm or sendFt.
        if (mIsBlastMsg && !mIsShareLocation) {
            MainActivity.getThis().onBackPressed(TAG + "=>appendToUi");
            return;
        }

        AppCommon.ChatMsg chatMsg = prepareChatItem(mContact, ftId, contentO, chatType, ft, getExtras(ft != null), quoteReplyType);
        chatMsg.caption = caption;

        AppDataManager.getInstance().addChatMsg(chatMsg, true);

        moveToBottom("appendToUi");
    }

    /**
     * Builds the extras that prepareChatItem reads back: style flags as "true" and "ttl" from the
     * file or message auto-delete setting, whichever matches the kind.
     */
    private HashMap<String, String> getExtras(boolean isFileType) {
        HashMap<String, String> hashMap = new HashMap<>();
        if (mIsBoldOn) {
            hashMap.put("mIsBoldOn", "true");
        }
        if (mIsItalicOn) {
            hashMap.put("mIsItalicOn", "true");
        }
        if (mIsUnderlineOn) {
            hashMap.put("mIsUnderlineOn", "true");
        }
        if (isFileType) {
            if (!TextUtils.isEmpty(mAutoDeleteDurationSecFile)) {
                hashMap.put("ttl", mAutoDeleteDurationSecFile);
            }
        } else {
            if (!TextUtils.isEmpty(mAutoDeleteDurationSec)) {
                hashMap.put("ttl", mAutoDeleteDurationSec);
            }
        }
        return hashMap;
    }

    /**
     * Builds a local row for an outgoing message. Static, so blast sends reuse it for each
     * recipient. The id is the SDK transfer id and the status is Sending; for Msg rows the content
     * decides the final type.
     */
    public static AppCommon.ChatMsg prepareChatItem(AppCommon.MyContact mContact, String ftId, String content, AppCommon.ChatType chatType, AppCommon.FileTransfer ft, HashMap<String, String> hashMap, int quoteReplyType) {
        AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
        chatMsg.id = ftId;
        chatMsg.msg = content;
        chatMsg.isGroup = mContact.isGroup;
        chatMsg.gid = mContact.gid;

        if (chatType == AppCommon.ChatType.Msg) {
            // Plain (non-exchange) text is tested in order: sticker, location, contact, emoji,
            // reply, quote, URL. The first match sets the type, and a quote whose text is a
            // sticker becomes a sticker.
            if (!ChatUtils.isExchangeMsg(content)) {
                chatMsg.sticker = Sticker.get(content);
                if (chatMsg.sticker != null) {
                    chatType = AppCommon.ChatType.Sticker;
                    // no need to set msg
                } else {
                    chatMsg.shareLocation = ShareLocation.get(content);
                    if (chatMsg.shareLocation != null) {
                        chatType = AppCommon.ChatType.ShareLocation;
                        // no need to set msg
                    } else {
                        chatMsg.shareContact = ShareContact.get(content);
                        if (chatMsg.shareContact != null) {
                            chatType = AppCommon.ChatType.ShareContact;
                            // no need to set msg
                        } else {
                            chatMsg.emojicon = Emojicon.get(content);
                            if (chatMsg.emojicon != null) {
                                chatType = AppCommon.ChatType.Emoticon;
                                // no need to set msg
                            } else {
                                chatMsg.replyMsg = ReplyMsg.get(content);
                                if (chatMsg.replyMsg != null) {
                                    chatType = AppCommon.ChatType.ReplyMessage;
                                    // no need to set msg
                                } else {
                                    chatMsg.quoteMsg = QuoteMsg.get(content);
                                    if (chatMsg.quoteMsg != null) {
                                        chatType = AppCommon.ChatType.CopyQuote;
                                        // no need to set msg

                                        if (TextUtils.isEmpty(chatMsg.quoteMsg.replyMsg)) {
                                            chatMsg.sticker = Sticker.get(chatMsg.msg);
                                        } else {
                                            chatMsg.sticker = Sticker.get(chatMsg.quoteMsg.replyMsg);
                                        }
                                        if (chatMsg.sticker != null) {
                                            chatType = AppCommon.ChatType.Sticker;
                                            // no need to set msg
                                        }
                                    } else {
                                        chatMsg.urlMsg = UrlMsg.get(content);
                                        if (chatMsg.urlMsg != null) {
                                            chatType = AppCommon.ChatType.Url;
                                            // no need to set msg
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            chatMsg.type = chatType;

            // New-format XML: type 0 messages with a sub type are normalised from it, and plain
            // ones keep the inner text. Unparsable ones are flagged as not supported.
            if ((chatType == AppCommon.ChatType.Msg) && AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX && ChatUtils.isExchangeMsg(content)) {
                if (chatMsg.exChangeMsg == null) {
                    chatMsg.exChangeMsg = AppCommon.ExChangeMsg.parse(content);
                }
                if (chatMsg.exChangeMsg != null) {
                    if (chatMsg.exChangeMsg.type == 0) {
                        if (chatMsg.exChangeMsg.chatSubType != AppCommon.ChatSubType.None) {
                            chatMsg.exChangeNormalize();
                        } else {
                            chatMsg.msg = chatMsg.exChangeMsg.msg;
                        }
                    }
                } else {
                    chatMsg.verNotSupported = true;
                    chatMsg.msg = "This message not supported in this version";
                }
            }
        } else {
            chatMsg.type = chatType;
            // no need to set msg
        }

        chatMsg.setReqContactInfo(mContact);

        chatMsg.msgAt = System.currentTimeMillis();
        chatMsg.status = AppCommon.ChatStatus.Sending;
        chatMsg.ft = ft;

        // Styles and ttl come from getExtras; a null map leaves the defaults.
        if (hashMap != null)  {
            chatMsg.isBold = hashMap.containsKey("mIsBoldOn");
            chatMsg.isItalic = hashMap.containsKey("mIsItalicOn");
            chatMsg.isUnderline = hashMap.containsKey("mIsUnderlineOn");
            chatMsg.ttl = hashMap.get("ttl");
        }

        if (chatType == AppCommon.ChatType.DocShare) {
            chatMsg.docShareControl = new AppCommon.DocShareControl(ftId, mContact.gid, MainActivity.mLoginInfo.mobileNo);
        }

        chatMsg.normalize();

        // Group rows carry the user's own number, name and picture as the sender.
        if (chatMsg.isGroup) {
            chatMsg.phoneNumber = MainActivity.mLoginInfo.mobileNo;
            chatMsg.displayName = MainActivity.mLoginInfo.displayName;
            chatMsg.downloadedPath = MainActivity.mLoginInfo.selfPicPath;
        }

        return chatMsg;
    }

    /**
     * Ends selection: clears the adapter selection, finishes the bar and resets the selection
     * state. It does nothing when no mode is active.
     */
    public void closeActionMode(String caller) {
        if (mActionMode != null) {
            if (mAdapter != null) {
                mAdapter.removeSelection();
            }

            mActionMode.finish();

            mActionMode = null;
            mSelectionMode = false;
            mSelectedPos = -1;
        }
    }

    /**
     * Only a box holding nothing but one emoji is cleared.
     */
    private void clearEmoji() {
        String str = mEtSendText.getText().toString();
        if (!TextUtils.isEmpty(str) && Emojicon.isEmojicon(str)) {
            // only emoji is in the text editor. lets clear it
            mEtSendText.setText("");
        }
    }

    /**
     * Returns true when back was handled here. Order: shrink an enlarged player, end a search,
     * close the font styles, stickers, scribble pad or predefined keyboard, return to archived
     * chats. Overlay closes return false on blast screens.
     */
    public boolean onBackPressed() {
        if (mIsInPicInPicMode) {
            resizePicInPic(true);
            return true;
        }

        PicInPicFragment.resetFilePathPos();
        clearEmoji();
        closePicInPic();

        if (mContact != null) {
            mContact.searchQryStr = "";
        }

        // An active search takes the back press: the search view collapses and the results are
        // dropped.
        if (mIsSearchOn) {
            if (mSearchMenuItem != null) {
                mSearchMenuItem.collapseActionView();
            }

            mContactChatHistory.searchMsgs.clear();

            return true;
        }

        mHandler.removeCallbacks(mDelayedSearchQry);

        closeActionMode("onBackPressed");

        removeChatViewSwitchId();

        if (mLlFontStyles.getVisibility() == View.VISIBLE) {
            // font style is visible. lets close font style badge
            showFontStyles(false);
            return mIsBlastMsg ? false : true;
        }

        if (mIsScribblePadSticker) {
            mIsScribblePadSticker = false;

            if (mStickerKeyboard != null && mStickerKeyboard.isVisible()) {
                // user wants to close sticker
                // lets close all footers and reopen text editor
                showTypingFooter(true);
            }

            return mIsBlastMsg ? false : true;
        }

        if ((mScribblePad != null) && mScribblePad.isVisible()) {
            // scribble pad is visible. user has press back key
            // lets close scribble view
            showTypingFooter(true);
            return mIsBlastMsg ? false : true;
        }

        if ((mStickerKeyboard != null) && mStickerKeyboard.isVisible()) {
            // sticker keyboard is visible. user has press back key
            // lets close sticker view
            showTypingFooter(true);
            return mIsBlastMsg ? false : true;
        }

        if ((mPredefined != null) && mPredefined.isVisible()) {
            // predefined keyboard is visible. user has press back key
            // lets close the same
            showTypingFooter(true);
            return mIsBlastMsg ? false : true;
        }

        // Archived chats go back to the archive list.
        if (mContactChatHistory != null && mContactChatHistory.isArchived) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ArchivedChats);
            return true;
        }

        MainActivity.getThis().closePicInPic();
        return false;
    }

    /**
     * Passes the configuration change to the picker, adapter and keyboards, and resizes a visible
     * sticker preview.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mFilePicker != null) {
            mFilePicker.onConfigurationChanged(newConfig);
        }

        if (mAdapter != null) {
            mAdapter.onConfigurationChanged();
        }

        if (mPredefined != null) {
            mPredefined.onConfigurationChanged();
        }

        if (mStickerKeyboard != null) {
            mStickerKeyboard.onConfigurationChanged();
        }

        if ((mIvFtPreview != null) && (mIvFtPreview.getVisibility() == View.VISIBLE)) {
            resizeFtPreview();
        }

    }

    /**
     * The call button shows for members of a usable group (never for blast contacts) and for
     * undeleted, non-blast contacts. "Create Group" shows only for blast contacts.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mContact == null) {
            return;
        }

        Drawable drawableIcon = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
        menu.findItem(R.id.action_chat_more_menu).setIcon(drawableIcon).setVisible(true);

        boolean isVisible = false;
        if (mContact.isGroup) {
            isVisible = MocaBridge.amIInGroup(mContact.gid);
            if (isVisible) {
                AppCommon.MyGroup myGroup = AppDataManager.getInstance().getGroup(mContact.gid);
                if ((myGroup == null) || !myGroup.isEnabled || myGroup.isDeleted) {
                    isVisible = false;
                }
            }

            if (isVisible && mContact.isBlastMsgContact()) {
                isVisible = false;
            }
        } else {
            isVisible = !mContact.isDeleted;
            if (isVisible) {
                isVisible = !mContact.isBlast;
            }
        }

        if (isVisible) {
            menu.findItem(R.id.action_call).setTitle(Lang.getText("D83", "Call"));
            drawableIcon = BitmapUtils.getColorFilter(R.drawable.audio_call_icon, Color.WHITE, MainActivity.getColorAppIcon(true));
            menu.findItem(R.id.action_call).setIcon(drawableIcon).setVisible(true);
        }

        menu.findItem(R.id.action_schedule_meeting_create).setTitle(Lang.getText("", "Create Group")).setVisible(mContact.isBlastMsgContact());

        // The contact's saved search text is cleared two seconds later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearSearchQuery();
            }
        }, 2000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();

        switch (id) {
            case R.id.action_chat_more_menu:
                showChatViewPopupMenu(true);
                break;

            case R.id.action_call:
                startCallOrConf(false);
                break;

            case R.id.action_schedule_meeting_create:
                // A blast list can become a group only when no existing group has the same
                // recipients.
                if (AppDataManager.getInstance().existsBlastParties(mBlastContacts)) {
                    ToastMgr.add(Lang.getText("", "Same party list exist in another group"), -1);
                } else {
                    UserInputFragment.setInputInfo(AppCommon.UserInputType.CreateBlastGroup, "Create Blast Group", "", -1, mBlastContacts);
                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.Input);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        mMenu = menu;
    }

    /**
     * Rebuilds the overflow menu from scratch each time. Items depend on blast, group membership
     * and contact state, and any choice closes the menu.
     */
    private void showChatViewPopupMenu(boolean show) {
        if (mChatViewPopupMenu != null) {
            if (mChatViewPopupMenu.isShowing())
                mChatViewPopupMenu.dismiss();
            mChatViewPopupMenu = null;
        }

        if (!show)
            return;

        MainActivity.getThis().closeSearchView();

        mChatViewPopupMenuItems.clear();

        // Blast screens offer only location and contact sharing.
        if (mIsBlastMsg) {
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share location", -1, Lang.getText("D223", "Share location")));
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share contact", -1, Lang.getText("D234", "Share contact")));
        } else {
            final boolean isActive;

            // true when the user is out of the group or the group is disabled/deleted
            boolean isInGroup;

            if (mContact.isGroup) {
                isInGroup = !MocaBridge.amIInGroup(mContact.gid);
                isActive = true;
                if (!isInGroup) {
                    AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                    if (group != null) {
                        if (!group.isEnabled || group.isDeleted) {
                            isInGroup = true;
                        }
                    }
                }
            } else if (mContact.isBlast || !mContact.isActive) {
                isInGroup = isActive = false;
            } else {
                isInGroup = false;
                isActive = true;
            }

            // Search appears only when the list has a real message, not just info rows.
            if (mMsgList.size() > 0) {
                if (ChatViewRecyclerViewFragment.this.isMsgThere()) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("search", -1, Lang.getText("D306", "Search")));
                }
            }

            // Calls, whiteboard, map and sharing need an active, undeleted contact or a usable
            // group.
            if (isActive && !mContact.isDeleted && !isInGroup) {
                if (!mContact.isGroup) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("video call", -1, Lang.getText("D82", "Video call")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("whiteboard", -1, Lang.getText("D231", "Whiteboard")));
            }

            if (mContact.isGroup) {
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("manage group", -1, Lang.getText("D290", "Manage Group")));
            }

            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("info", -1, Lang.getText(mContact.isGroup ? "D60" : "D43", mContact.isGroup ? "Group info" : "Contact info")));
            mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add shortcut", -1, Lang.getText("", "Add shortcut")));

            if (!mContact.isGroup && !mContact.isKnownContact())
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("add to contacts", -1, Lang.getText("D116", "Add to Contacts")));

            if (isActive && !mContact.isDeleted && !isInGroup) {

                if (!mContact.isGroup) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("show on map", -1, Lang.getText("D232", "Show on map")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share location", -1, Lang.getText("D233", "Share location")));
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("share contact", -1, Lang.getText("D234", "Share contact")));
            }

            if (isActive && !mContact.isGroup && !mContact.isDeleted) {
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("block", -1, mContact.isBlocked ? Lang.getText("V146", "Unblock") : Lang.getText("V252", "Block")));
            }

            if (!mContact.isDeleted && !isInGroup) {
                if (isActive) {
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("auto delete message", -1, Lang.getText("D48", "Auto Delete Message")));
                    mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("auto delete file", -1, Lang.getText("D307", "Auto Delete File")));
                }
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("clear chat", -1, Lang.getText("D47", "Clear chat")));
                mChatViewPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("wallpaper", -1, Lang.getText("D44", "Wallpaper")));
            }
        }

        // The popup marks itself as the current dialog as DIALOG_ID_CHAT_VIEW_MORE_MENU; choosing
        // manage group changes this to DIALOG_ID_GROUP_POPUP_MENU.
        mCrntDialogId = DIALOG_ID_CHAT_VIEW_MORE_MENU;
        FragmentActivity activity = getActivity();
        mChatViewPopupMenu = new CustomPopupMenu(activity, -1, null, null);

        mChatViewPopupMenu.setItems(mChatViewPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int position, boolean isClicked, CustomPopupMenu.CustomPopupMenuItem customPopupMenuItem) {
                if (isClicked) {
                    switch (customPopupMenuItem.id) {
                        case "video call":
                            startCallOrConf(true);
                            break;

                        case "manage group":
                            mCrntDialogId = DIALOG_ID_GROUP_POPUP_MENU;
                            GroupOptionPopupMenu.show(getActivity(), true, false, mContact.gid);
                            break;

                        case "search":
                            if (mMenu != null) {
                                MenuItem searchItem = mMenu.findItem(R.id.action_search);
                                searchItem.expandActionView();
                            } else {
                                ToastMgr.add(Lang.getText("W119", "Unable to search"), -1);
                            }
                            break;

                        case "clear chat":
                            if (mMsgList.isEmpty()) {
                                return;
                            }

                            if (mContactChatHistory.searchMsgs.size() > 0) {
                                mContactChatHistory.searchMsgs.clear();
                            }

                            showClearChatDialog(hasStarMsg(true));
                            break;

                        case "share location":
                            if (mContact.isBlocked) {
                                showBlockedDialog();
                                return;
                            }
                            shareLocation();

                            break;

                        case "add shortcut":

                            // Saves the contact for the widget and broadcasts the launcher's
                            // INSTALL_SHORTCUT intent. The shortcut opens WidgetDialogActivity
                            // with CONTACT_ID and IS_GROUP.
                            ArrayList<AppCommon.MyContact> contact = new ArrayList<>();
                            contact.add(mContact);
                            String memberId = mContact.isGroup ? mContact.gid : mContact.phoneNumber;
                            SharedPref.saveWidgetContact(MainActivity.getThis(), 0, memberId, contact);

                            Intent shortcutIntent = new Intent(getActivity(), WidgetDialogActivity.class);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);
                            shortcutIntent.putExtra("CONTACT_ID", memberId);
                            shortcutIntent.putExtra("IS_GROUP", mContact.isGroup);
                            Intent addIntent = new Intent();
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContact.displayName);

                            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getActivity(), R.drawable.no_buddy_icon);
                            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            addIntent.putExtra("duplicate", false);  // just create, don't duplicate
                            getActivity().sendBroadcast(addIntent);
                            break;
                        case "auto delete file":
                            showAutoDeleteDialog(true, true);
                            break;

                        case "call":
                            startCallOrConf(false);
                            break;

                        case "wallpaper":
                            showPopupMenuWallpaper();
                            break;

                        case "info":
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, mContact);
                            saveChatViewSwitchId(getFirstVisibleItemId());
                            break;

                        case "block":
                            ManageGroupDialog.showDialogBlockConfirm(MainActivity.getThis(), null, mContact.isBlocked ? 2 : 3, mContact.uiDisplayName, mContact.phoneNumber);
                            break;

                        case "whiteboard":
                            // The whiteboard needs a subscription. Empty ids become null before
                            // starting. A new session gets a WB call object; a known one opens its
                            // history and clears its pending invite.
                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard)) {
                                if (mContact.isBlocked) {
                                    showBlockedDialog();
                                    return;
                                }

                                if (TextUtils.isEmpty(mContact.gid)) {
                                    mContact.gid = null;
                                }

                                if (TextUtils.isEmpty(mContact.phoneNumber)) {
                                    mContact.phoneNumber = null;
                                }

                                final String sessionId = WhiteboardFragment.startWB(mContact.phoneNumber, mContact.gid, mContact.isGroup);

                                if (sessionId == null) {
                                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                                } else {
                                    final AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(sessionId);
                                    if (wbHistory == null) {
                                        AppCommon.CallObj callObj = AppDataManager.getInstance().createCallObj(mContact.phoneNumber, mContact.displayName, false);
                                        callObj.sessionId = sessionId;
                                        callObj.callId = sessionId;
                                        callObj.gid = mContact.gid;
                                        callObj.displayName = mContact.displayName;
                                        callObj.isGroup = mContact.isGroup;
                                        callObj.type = AppCommon.CallType.WB;
                                        AppDataManager.getInstance().addCallObj(callObj);
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, mContact);
                                    } else {
                                        WhiteboardFragment.mWbInviteSessionIds.remove(wbHistory.sessionId);
                                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.Whiteboard, wbHistory);
                                        MainActivity.getThis().updateWBInviteCount(WhiteboardFragment.mWbInviteSessionIds.size(), true);
                                    }
                                }
                            } else {
                                AppUtils.showSubscribeDialog();
                            }
                            break;

                        case "auto delete message":
                            showAutoDeleteDialog(true, false);
                            break;

                        case "show on map":
                            if (mContact.isBlocked) {
                                showBlockedDialog();
                                return;
                            }

                            if (ContactMapFragment.getMapInfoByContactNo(mContact.phoneNumber) != null) {
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactMap, mContact);
                            } else {
                                ToastMgr.add(Lang.getText("W70", "Contact location is not available."), mFragmentType.ordinal());
                            }
                            break;

                        case "share contact":
                            if (mIsBlastMsg) {
                                List<String> contactNos = new ArrayList<>();
                                for (AppCommon.MyContact c : mBlastContacts) {
                                    contactNos.add(c.phoneNumber);
                                }
                                String phNos = TextUtils.join(",", contactNos);
                                ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.ShareContact, null, "", ContactsPickerRecyclerviewFragment.Type.BlastMessage + "", phNos);
                            } else {
                                if (mContact.isBlocked) {
                                    showBlockedDialog();
                                    return;
                                }
                                shareContact();
                            }

                            break;

                        case "add to contacts":
                            AppUtils.addToExistingContactViaIntent(MainActivity.getPresentActivity(), 1001, "", mContact.phoneNumber);
                            break;
                        case "email chat":
                            String sessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
                            showDialogEmailChatConfirm(sessionId);
                            break;
                    }
                }
                // The menu closes after any item, clicked or not.
                showChatViewPopupMenu(false);
            }
        });

        mChatViewPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 240 : 275));
        mChatViewPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mChatViewPopupMenu.setOutsideTouchable(true);
        mChatViewPopupMenu.setGravity(Gravity.END | Gravity.TOP);
        mChatViewPopupMenu.setAppBgColor(false);
        mChatViewPopupMenu.showAsDialog();
    }

    /**
     * Returns "" when no row is visible.
     */
    private String getFirstVisibleItemId() {
        String firstItemId = "";
        int pos = mLayoutManager.findFirstVisibleItemPosition();
        if (pos != RecyclerView.NO_POSITION) {
            firstItemId = mAdapter.getItem(pos).id;
        }
        return firstItemId;
    }

    // <editor-fold defaultstate="collapsed" desc="Call related">
    public void startCallOrConf(boolean videoCall) {
        if (GsmPhoneStateListener.isActive(true)) {
            return;
        }

        if (videoCall) {
            if (!AppPermission.has(AppPermissionType.CAMERA, false) || !AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                // The callee is remembered while permission is asked. onRequestPermissionResult
                // calls back here, and the value is cleared once the dialog is shown.
                AppPermission.mAppPermissionCallInfo = mContact.phoneNumber;
                AppPermission.requestPermission(AppPermission.CHAT_VIEW_VIDEO_CALL, AppPermissionType.CAMERA, AppPermissionType.RECORD_AUDIO);
                return;
            }
        } else {
            if (!AppPermission.has(AppPermissionType.RECORD_AUDIO, false)) {
                AppPermission.mAppPermissionCallInfo = mContact.phoneNumber;
                AppPermission.requestPermission(AppPermission.CHAT_VIEW_AUDIO_CALL, AppPermissionType.RECORD_AUDIO);
                return;
            }
        }

        if (!mContact.isGroup) {
            if (!MocaBridge.callStart(mContact.phoneNumber, videoCall, true)) {
                return;
            }
        }

        showConfirmCallDialog(videoCall);

        if (!TextUtils.isEmpty(AppPermission.mAppPermissionCallInfo)) {
            AppPermission.mAppPermissionCallInfo = "";
        }
    }

    /**
     * Blasts pass all recipient numbers, comma separated, to the contacts picker; other chats open
     * it for the current contact.
     */
    private void shareContact() {
        if (mIsBlastMsg) {
            List<String> contactNos = new ArrayList<>();
            for (AppCommon.MyContact c : mBlastContacts) {
                contactNos.add(c.phoneNumber);
            }
            String phNos = TextUtils.join(",", contactNos);
            ContactsPickerRecyclerviewFragment.move(ContactsPickerRecyclerviewFragment.Type.ShareContact, null, "", ContactsPickerRecyclerviewFragment.Type.BlastMessage + "", phNos);
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, mContact);
        }
    }

    private void shareLocation() {
        if (mIsBlastMsg) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.GeoMapView, mBlastContacts);
        } else {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.GeoMapView, mContact);
        }
    }

    // </editor-fold>
    private boolean isMsgThere() {
        for (int i = 0; i < mMsgList.size(); i++) {
            AppCommon.ChatMsg msg = mMsgList.get(i);
            if (!msg.isInfoErrType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear chat dialog; only one shows at a time. With starred messages present,
     * isBiggerSizeOption adds "CLEAR ALL EXCEPT STARRED" and renames the main button.
     */
    private void showClearChatDialog(final boolean isBiggerSizeOption) {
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
        builder.setPositiveButton(Lang.getText("", isBiggerSizeOption ? "CLEAR ALL MESSAGES" : "CLEAR"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                // The main button clears the whole group or contact history through the SDK and
                // hides the scroll helpers on success.
                if ((mContact.isGroup
                        ? Moca.instance().deleteMessageByGroupId(mContact.gid, true)
                        : Moca.instance().deleteMessageByContactNo(mContact.phoneNumber, true))
                        == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    mRlScrollToBottomHolder.setVisibility(View.GONE);
                    mTvChatMore.setVisibility(View.GONE);
                } else {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
            }
        });
        if (isBiggerSizeOption) {
            builder.setNeutralButton(Lang.getText("", "CLEAR ALL EXCEPT STARRED"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    AppCommon.mIsRemoveMediaFromSdCard = checkBox.isChecked();
                    // mSelectedItems is emptied first, so only unstarred messages are deleted.
                    // Starred messages are kept.
                    mSelectedItems.clear();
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
     * The media checkbox is shown when any loaded row is a file transfer.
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
            mClearChatDialog = null;
        }
    }

    /**
     * Only one call prompt shows at a time. One-to-one calls that are not confirmed end their
     * pre-request when the dialog closes.
     */
    private void showConfirmCallDialog(final boolean isVideoCall) {
        if (mConfirmCallDialog != null) {
            if (mConfirmCallDialog.isShowing()) {
                return;
            }
        }
        // Each prompt starts with no call started, so closing it without CALL ends its pre-request.
        mIsCallStarted = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(Lang.getText("", "Start " + (isVideoCall ? "video " : "voice ") + (mContact.isGroup ? "conference?" : "call?")));
        builder.setNegativeButton(Lang.getText("D22", "CANCEL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(Lang.getText("", "CALL"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mIsCallStarted = true;
                // Groups choose participants first; one-to-one calls start directly.
                if (mContact.isGroup) {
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


    /**
     * Writes the chat text to "<app> Chat with <name>.txt" in the temp folder and opens the email
     * client with it, plus media files when asked. Nothing opens if writing fails.
     */
    private void doEmailChat(final boolean includeAttachment, final String callingId) {
        AppCommon.ChatHistory chat = AppDataManager.getInstance().getChatHistory(callingId);
        String emailSubject = MainActivity.getAppName() + " Chat with " + chat.displayName;
        String textFilename = FileUtils.getTempDir() + emailSubject + ".txt";
        List<String> chatFiles = new ArrayList<>();
        if (includeAttachment) {
            chatFiles.addAll(chat.toEmailChatFiles());
        }
        chatFiles.add(textFilename);
        if (FileUtils.writeFile(textFilename, chat.toEmailChat())) {
            AppUtils.gotoAndroidEmailClient(MainActivity.getThis(), null, emailSubject, chatFiles);
        }
    }

    private void showDialogEmailChatConfirm(final String callingId) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(Lang.getText("D40", "Email Chat"));
        builder.setMessage(Lang.getText("W71", "Attaching media will generate a large email message."));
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
        // Nothing happens when no dialog id is recorded, even for -1.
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

            case DIALOG_ID_CHAT_VIEW_MORE_MENU:
                showChatViewPopupMenu(false);
                break;

            case DIALOG_ID_GROUP_POPUP_MENU:
                GroupOptionPopupMenu.dismiss();
                break;

            case DIALOG_ID_AUTO_DELETE_MENU:
            case DIALOG_ID_WALLPAPER_MENU:
                dismissPopupMenu();
                break;

            case DIALOG_CONFIRM_DELETE:
                dismissDialog();
                break;

            case DIALOG_ID_ATTACHMENT_POPUP:
                showPopupAttachmentOptions(false);
                break;

            case DIALOG_ID_FILE_PICKER:
                showFilePicker(false);
                break;

            case DIALOG_ID_CROP_DIALOG:
                showCropDialog(false, null, null);
                break;
        }
        // The recorded id is reset only when it was the one closed, or after closing all.
        if (mCrntDialogId == which || which == -1) {
            mCrntDialogId = -1;
        }
    }

    /**
     * Zero or a negative value switches the matching auto-delete off (empty string); e.g. 3600
     * becomes "3600".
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

    /**
     * Auto-delete dialog for messages or files. The main radio group picks a unit and the
     * sub-groups pick a value; mAutoDeleteSec collects the choice and OK stores it.
     */
    public void showAutoDeleteDialog(final boolean isShow, final boolean isFt) {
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

        mRgAutoDeleteMins = convertView.findViewById(R.id.adRgMins);
        mRgAutoDeleteHours = convertView.findViewById(R.id.adRgHours);
        mRgAutoDeleteDays = convertView.findViewById(R.id.adRgDays);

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

        // The stored value preselects the dialog. Example: 18000 s gives days 0 and hours 5, so
        // Hours and "5 hours" are checked. 7200 gives hours 2, which only checks Hours. 90 gives
        // minutes 1.
        String autoDeleteDurationSecFinal = isFt ? mAutoDeleteDurationSecFile : mAutoDeleteDurationSec;
        if (TextUtils.isEmpty(autoDeleteDurationSecFinal)) {
            setAutoDeleteOptions(0);
            rgAdMain.check(R.id.adRbNone);
        } else {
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

        // Example: choosing "6 hours" stores 21600 and applies it. None stores 0, which turns
        // auto-delete off. Picking only a unit leaves 0 in mAutoDeleteSec, so nothing changes.
        builder.setPositiveButton(Lang.getText("", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //set Auto Delete Message.
                if (mAutoDeleteSec != 0) {
                    if (mAutoDeleteSec == -1) {
                        mAutoDeleteSec = 0;
                    }
                    setAutoDelete(mAutoDeleteSec, isFt);
                    if (isFt) {
                        SharedPref.write("SAUTODELFT" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), mAutoDeleteSec + "");
                    } else {
                        SharedPref.write("SAUTODELIM" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), mAutoDeleteSec + "");
                    }
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(Lang.getText("", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        mAutoDeleteDialog = builder.create();
        mAutoDeleteDialog.show();
        CustomTheme.getInstance().setDialogBackground(mAutoDeleteDialog.getWindow());
    }

    public void dismissAutoDeleteDialog() {
        if (mAutoDeleteDialog != null && mAutoDeleteDialog.isShowing())
            mAutoDeleteDialog.dismiss();
    }

    private void showPopupMenuAutoDelete(final boolean isFile) {
        if (mPopupMenuItems == null)
            mPopupMenuItems = new ArrayList<>();
        else
            mPopupMenuItems.clear();
        mPopupMenuItems.add(getAutoDelOption(0, Lang.getText("D53", "None"), isFile));
        mPopupMenuItems.add(getAutoDelOption(1, "5", isFile));
        mPopupMenuItems.add(getAutoDelOption(2, "15", isFile));
        mPopupMenuItems.add(getAutoDelOption(3, "30", isFile));
        mPopupMenuItems.add(getAutoDelOption(4, "60", isFile));
        mCrntDialogId = DIALOG_ID_AUTO_DELETE_MENU;
        mPopupMenu = new CustomPopupMenu(getActivity(), mCrntDialogId, null, Lang.getText("D52", "Auto delete duration(sec)"));
        mPopupMenu.setItems(mPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int k, boolean isActionSelected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (isActionSelected) {
                    int duration = MyUtils.getInt(item.title, -1);
                    setAutoDelete(duration, isFile);

                    if (isFile) {
                        SharedPref.write("SAUTODELFT" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), "" + duration);
                    } else {
                        SharedPref.write("SAUTODELIM" + (mContact.isGroup ? mContact.gid : mContact.phoneNumber), "" + duration);
                    }
                }
                dismissPopupMenu();
            }
        });
        mPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 250 : 360));
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    /**
     * With no wallpaper yet the picture popup opens at once; otherwise a menu offers update or
     * remove.
     */
    private void showPopupMenuWallpaper() {
        // No wallpaper yet: go straight to picking one
        if (TextUtils.isEmpty(SettingsDataManager.getInstance().getWallpaper())) {
            mFilePickerId = FILE_PICKER_WALLPAPER;
            mFileType = FilePicker.FileFilter.FtImage;

            CustomPicturePopup.show(MainActivity.getThis(), true, false, null);
            return;
        }

        if (mPopupMenuItems == null)
            mPopupMenuItems = new ArrayList<>();
        else
            mPopupMenuItems.clear();
        mPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("update", -1, "Update"));
        mPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("remove", -1, Lang.getText("D199", "Remove")));

        mCrntDialogId = DIALOG_ID_WALLPAPER_MENU;

        mPopupMenu = new CustomPopupMenu(getActivity(), mCrntDialogId, null, "Wallpaper");
        mPopupMenu.setItems(mPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
            @Override
            public void onCustomPopupMenuItemClick(int k, boolean isActionSelected, CustomPopupMenu.CustomPopupMenuItem item) {
                if (isActionSelected) {
                    switch (item.id) {
                        case "update":
                            mFilePickerId = FILE_PICKER_WALLPAPER;
                            mFileType = FilePicker.FileFilter.FtImage;

                            CustomPicturePopup.show(MainActivity.getThis(), true, false, null);
                            break;

                        case "remove":
                            AppUtils.removeWallpaper();
                            break;
                    }
                }
                dismissPopupMenu();
            }
        });
        mPopupMenu.setWidth(ScreenInfo.getDPIvalue(250));
        mPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.showAsDialog();
    }

    /**
     * mPopupMenuItems is emptied together with the menu.
     */
    private void dismissPopupMenu() {
        if (null != mPopupMenu) {
            if (mPopupMenu.isShowing())
                mPopupMenu.dismiss();
            mPopupMenu = null;
            mPopupMenuItems.clear();
        }
    }

    /**
     * Attachment choices; any choice ends selection mode. Each needs storage or camera permission
     * and otherwise asks, and the permission result repeats the choice. Request codes: 1101
     * gallery, 1102 audio, 1103 video, 1104 documents, 1100 DocShare, 1099 camera;
     * sendAttachmentViaGallery maps them back.
     */
    private void showPopupAttachmentOptions(boolean isShow) {
        if (null != mAttachmentPopup) {
            if (mAttachmentPopup.isShowing())
                mAttachmentPopup.dismiss();
            mAttachmentPopup = null;
        }
        if (!isShow) return;
        if (mIsFontStyleVisible)
            showFontStyles(false);
        mCrntDialogId = DIALOG_ID_ATTACHMENT_POPUP;
        mAttachmentPopup = new AttachmentPopupWindow(mActivity, new AttachmentPopupWindow.OnAttachmentPopupListener() {
            @Override
            public void onAttachPopup(AttachmentPopupWindow.AttachType attachType) {
                closeActionMode("showPopupAttachmentOptions");
                switch (attachType) {
                    case Audio:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("audio/*", 1102);
                        else
                            AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_AUDIO_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Video:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("video/*", 1103);
                        else
                            AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_VIDEO_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Docs:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                            filePicker("*/*", 1104);
                        else
                            AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_DOCS_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case DocShare:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false)) {
                            if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare)) {
                                filePickerForDocShare();
                            } else
                                AppUtils.showSubscribeDialog();
                        } else
                            AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_DOCSHARE_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case Gallery:
                        if (AppPermission.has(AppPermissionType.READ_EXTERNAL_STORAGE, false))
                        {
                         filePicker("image/*", 1101);
                        }
                        else
                            AppPermission.requestPermission(AppPermission.CHATVIEW_ATTACH_GALLERY_STORAGE_PERMISSION, AppPermissionType.READ_EXTERNAL_STORAGE);
                        break;

                    case CameraViaIntent:
                        if (AppPermission.has(AppPermissionType.CAMERA, false)) {
                            if (AppDataManager.getInstance().isActiveVideoCall()) {
                                ToastMgr.add(Lang.getText("", "Video call is active"), -1);
                            } else {
                                openChatViewCamera();
                            }
                        } else
                            AppPermission.requestPermission(AppPermission.CHAT_VIEW_TAKE_PICTURE_CAMERA_PERMISSION, AppPermissionType.CAMERA);
                        break;
                }
            }
        });
        mAttachmentPopup.init();
        mAttachmentPopup.show();
    }

    /**
     * The picker shows all types but is limited to Word, PowerPoint, Excel and PDF through
     * EXTRA_MIME_TYPES; the result comes back as request 1100.
     */
    private void filePickerForDocShare() {
        String[] mimeTypes = {"application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "application/pdf"};

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        MainActivity.getThis().startActivityForResult(Intent.createChooser(intent, Lang.getText("", "Select file")), 1100);
    }

    /**
     * The camera writes a full-size JPEG named "IMG-<yyyyMMdd-HHmmssSSS>.jpg" in the image folder;
     * the result comes back as request 1099.
     */
    private void openChatViewCamera() {
        String cameraPicture = FileUtils.getImageDir() + "IMG-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis()) + ".jpg";

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = new File(cameraPicture);
        Uri photoURI = FileProvider.getUriForFile(MainActivity.getPresentActivity(),
                "com.ixrofen.provider",
                photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        // Remembered so the result handler knows where the picture was written
        AppPermission.mAppPermissionCallInfo = cameraPicture;

        MainActivity.getThis().startActivityForResult(takePictureIntent, 1099);
    }


    /**
     * Asks the system recorder for high quality (EXTRA_VIDEO_QUALITY 1), at most 10 s and 5 * 1024
     * * 1024 = 5,242,880 bytes. The output path is remembered so onStart sends it.
     */
    public void startActivityForVideoRecord(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFile());
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * 1024 * 1024);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ToastMgr.add("No suitable app found!");
        }
    }

    /**
     * Names the file "VID_<yyyyMMdd_HHmmss>.mp4" in the temp folder and stores the path for
     * onStart.
     */
    private Uri getOutputMediaFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", AppUtils.getDefaultLocale()).format(new Date());
        String videoName = FileUtils.getTempDir() + "VID_" + timeStamp + ".mp4";
        File mediaFile = new File(videoName);
        setOutputVideoFile(videoName);
        return Uri.fromFile(mediaFile);
    }

    /**
     * Opens a document picker for the MIME type that allows several files and returns the result
     * under pickCode. From Android 10 the intent goes out directly, before that through a chooser.
     * Exceptions are swallowed.
     */
    private void filePicker(String type, int pickCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(type);

                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.getThis().startActivityForResult(intent, pickCode);
            }
            else {
            Intent intent = new Intent();
            intent.setType(type);

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
                MainActivity.getThis().startActivityForResult(Intent.createChooser(intent, Lang.getText("", "Select file")), pickCode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes any existing picker and, when asked, opens a new one for mFileType with this fragment
     * as listener.
     */
    private void showFilePicker(boolean isShow) {
        if (null != mFilePicker) {
            if (mFilePicker.isShowing())
                mFilePicker.dismiss();
            mFilePicker = null;
        }
        if (!isShow) return;
        mCrntDialogId = DIALOG_ID_FILE_PICKER;
        mFilePicker = new FilePicker(getActivity());
        mFilePicker.setFtImageSelection(mFilePickerId);
        mFilePicker.init(mFileType, this);
        mFilePicker.show();
    }

    /**
     * The work is posted to the handler, so sends and pad updates run after the picker callback
     * returns. mFilePickerId decides the target: wallpaper (cropped when supported), an attachment
     * sent by type, or an image for the scribble pad.
     */
    @Override
    public void onFilePickerFilePath(boolean isSelected, final String path, final ArrayList<String> pathList) {
        if (!isSelected) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (mFilePickerId) {
                    case FILE_PICKER_WALLPAPER:
                        if (!path.isEmpty()) {
                            final Uri uriSource = Uri.fromFile(new File(path));
                            final Uri uriDest = Uri.fromFile(new File(FileUtils.getTempDir(), "crop_wallpaper.png"));
                            if (CropUtil.isImageSupport(uriSource, mRvChat))
                                showCropDialog(true, uriSource, uriDest);
                            else
                                AppUtils.setWallpaper(path);
                        }
                        break;

                    case FILE_PICKER_ATTACHMENT:
                        switch (mFileType) {
                            case FtImage:
                                sendFt(AppCommon.ChatType.FtImage, path);
                                break;

                            case Docs:
                                sendFt(AppCommon.ChatType.FtFile, path);
                                break;

                            case FtAudio:
                                sendFt(AppCommon.ChatType.FtAudio, path);
                                break;

                            case FtVideo:
                                sendFt(AppCommon.ChatType.FtVideo, path);
                                break;

                            case DocShare:
                                sendFt(AppCommon.ChatType.DocShare, path);
                                break;
                        }
                        break;

                    case FILE_PICKER_SCRIBBLE_PAD:
                        if (FilePicker.FileFilter.FtImage == mFileType)
                            mScribblePad.addImage(path, mScribblePadAction.equalsIgnoreCase("bggallery"));
                        break;
                }
            }
        });
    }

    /**
     * Crop result: a valid file becomes the wallpaper; anything else removes it.
     */
    private void showCropDialog(boolean isShow, Uri srcUri, Uri destUri) {
        if (null != mCropImageDialog) {
            if (mCropImageDialog.isShowing())
                mCropImageDialog.dismiss();
            mCropImageDialog = null;
        }
        if (!isShow) return;
        mCrntDialogId = DIALOG_ID_CROP_DIALOG;
        mCropImageDialog = new CropImageDialog(getActivity(), new CropImageDialog.OnCropListener() {
            @Override
            public void onCrop(Uri uri) {
                File file = new File(CropUtil.getRealPathFromURI(uri, mActivity.getContentResolver()));
                if (FileUtils.isValidFile(file.getAbsolutePath())) {
                    AppUtils.setWallpaper(file.getAbsolutePath());
                } else {
                    AppUtils.removeWallpaper();
                }
            }
        });
        mCropImageDialog.init(srcUri, destUri);
        mCropImageDialog.show();
    }

    /**
     * Builds an alert from mDialogInfo, adding only the buttons that have text.
     */
    private void showGeneralDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                CustomTheme.isDarkTheme() ?
                        android.R.style.Theme_DeviceDefault_Dialog_Alert :
                        android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        if (!TextUtils.isEmpty(mDialogInfo.title))
            builder.setTitle(mDialogInfo.title);
        if (!TextUtils.isEmpty(mDialogInfo.message))
            builder.setMessage(mDialogInfo.message);
        if (!TextUtils.isEmpty(mDialogInfo.btnPositive)) {
            builder.setPositiveButton(mDialogInfo.btnPositive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    // DIALOG_CONFIRM_DELETE moves on to the recall/delete choice for the selected messages.
                    // Cancelling that dialog clears the selection instead.
                    if (mDialogInfo.id == DIALOG_CONFIRM_DELETE) {
                        showDialogRecallDelete(mSelectedItems);
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(mDialogInfo.btnNegative)) {
            builder.setNegativeButton(mDialogInfo.btnNegative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dismissDialog();
                    if (mDialogInfo.id == DIALOG_CONFIRM_DELETE) {
                        mSelectedItems.clear();
                    }
                }
            });
        }
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    private void dismissDialog() {
        if (null != mDialog) {
            if (mDialog.isShowing())
                mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * True only for the active view of the same chat. A non-empty gid matches a group with that
     * gid; otherwise the phone number is compared. Example: a gid for a one-to-one screen gives
     * false.
     */
    public static boolean isMatch(String phoneNumber, String gid) {
        if (mThis == null || mContact == null) return false;
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(gid)) return false;
        if (!mThis.isActiveView()) return false;
        if (!TextUtils.isEmpty(gid)) {
            if (mContact.isGroup)
                return mContact.gid.equals(gid);
        } else {
            if (!TextUtils.isEmpty(phoneNumber))
                return mContact.phoneNumber.equals(phoneNumber);
        }
        return false;
    }

    /**
     * Refreshes the contact and then the title, footer state and picture as asked.
     */
    public void updateContactAction(boolean isTitle, boolean isImg) {
        if (!mContact.isGroup) {
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(mContact.phoneNumber);
            if (contact != null) {
                mContact = contact;
            }
        }

        if (isTitle) {
            setTitle();
            MainActivity.getThis().setCurrentContact(mContact);
            setEnable(false, false);
        }

        if (isImg) {
            setImage();
        }
    }

    /**
     * Forwards to the current instance when forced or when the event concerns the chat on screen.
     */
    public static void update(boolean forceAction, String gid, String peerNo, boolean isImg) {
        if (mThis == null) return;
        boolean isMatch = isMatch(peerNo, gid);
        if (forceAction || isMatch) {
            mThis.update(isMatch, isImg);
        }
    }

    /**
     * Counts messages that arrive while the scroll-to-bottom button is visible; the badge shows 1
     * to 99 and then "99+".
     */
    public void updateNewChatCount() {
        if (mRlScrollToBottomHolder.getVisibility() == View.VISIBLE) {
            if (mTvUnSeenMsgCount.getVisibility() == View.GONE) {
                mTvUnSeenMsgCount.setVisibility(View.VISIBLE);
            }
            mUnseenMsgCount++;
            if (mUnseenMsgCount < 100) {
                mTvUnSeenMsgCount.setText("" + mUnseenMsgCount);
            } else {
                mTvUnSeenMsgCount.setText("99+");
            }
        }
    }

    /**
     * Zeroes the badge and redraws only when it had a count.
     */
    private void resetCount() {
        boolean update = false;
        if (mUnseenMsgCount != 0) {
            update = true;
        }
        mUnseenMsgCount = 0;
        mTvUnSeenMsgCount.setText("" + mUnseenMsgCount);
        if (mTvUnSeenMsgCount.getVisibility() == View.VISIBLE) {
            mTvUnSeenMsgCount.setVisibility(View.GONE);
        }
        if (update) updateListView("resetCount", true);
    }

    private void clearSearchQuery() {
        try {
            if (mContact != null) mContact.searchQryStr = "";
        } catch (Exception ignored) {}
    }

    /**
     * Refreshes the presence picture of an active one-to-one chat.
     */
    public static void setContactOffline() {
        if (mThis != null && mThis.isActiveView() && (mContact != null && !mContact.isGroup))
            mThis.setImage();
    }

    public static void updateLikeDislike(final String msgId) {
        if (mThis != null && mThis.mAdapter != null) mThis.mAdapter.updateLikeDislike(msgId);
    }

    public static void updateProgressBar(final String msgId, final long size, final long total) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.updateProgressBar(msgId, size, total);
        }
    }

    /**
     * Without force, the list is redrawn only when the history has at least one message.
     */
    private void update(boolean forceUpdate, final boolean isScrollNeeded) {
        if (!forceUpdate) {
            AppCommon.ChatMsg chatMsg = null;
            if (mContactChatHistory != null && mContactChatHistory.messages.size() != 0) {
                int size = mContactChatHistory.messages.size();
                chatMsg = mContactChatHistory.messages.get(size - 1);
            }
            if (chatMsg == null) return;
        }
        updateListView("update", false, true, isScrollNeeded);
    }

    public static AppCommon.MyContact getMyContact() {
        return mContact;
    }

    /**
     * Comma-separated group ids or phone numbers of the blast recipients, in list order.
     */
    public static String getBlastContacts() {
        StringBuilder contacts = new StringBuilder();
        if (mBlastContacts.size() > 0) {
            for (int i = 0; i < mBlastContacts.size(); i++) {
                AppCommon.MyContact contact = mBlastContacts.get(i);
                contacts.append(contact.isGroup ? contact.gid : contact.phoneNumber);
                if (i != mBlastContacts.size() - 1) contacts.append(",");
            }
        }

        return contacts.toString();
    }

    /**
     * Typing events arrive with the group id in from and the sender number in to. Group events
     * show the sender's name, falling back to the number; one-to-one events show the contact's
     * name.
     */
    public static void onReceivedTypingStatus(
            final String from, final String to, final boolean typingStatus) {
        if (mThis == null) return;
        if (!isMatch(to, from)) return;

        final String gid = from, from_contact = to;
        if (!TextUtils.isEmpty(gid)) {
            AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(from_contact);
            String displayName = from_contact;
            if (myContact != null) {
                if (!TextUtils.isEmpty(myContact.uiDisplayName)) {
                    displayName = myContact.uiDisplayName;
                } else if (!TextUtils.isEmpty(myContact.displayName)) {
                    displayName = myContact.displayName;
                }
            }
            mThis.setTypingStatus(displayName, typingStatus);
        } else {
            String displayName = from_contact;
            if (!TextUtils.isEmpty(mContact.uiDisplayName)) {
                displayName = mContact.uiDisplayName;
            } else if (!TextUtils.isEmpty(mContact.displayName)) {
                displayName = mContact.displayName;
            }
            mThis.setTypingStatus(displayName, typingStatus);
        }
    }

    public static void onDeletedAudioFT(String msg_id, String audio_path) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.onDeletedAudioFT(msg_id, audio_path);
        }
    }

    public void setOutputVideoFile(final String path) {
        mOutputVideoFileName = path;
    }

    public boolean isOutputVideoFile() {
        return !TextUtils.isEmpty(mOutputVideoFileName);
    }

    /**
     * Turns picked URIs into sends. Each file is size-checked and typed by request code, then
     * queued for copying into the sent folder as "<prefix>-<timestamp>.<ext>". DocShare without
     * the new exchange format is sent directly, with close set on the last file.
     */
    public void sendAttachmentViaGallery(List<Uri> uris, int request_code) {
        AppCommon.ChatType type = AppCommon.ChatType.None;

        if (uris == null || uris.size() == 0) return;
        List<AppCommon.CopyFtFile> list = new ArrayList<>();

        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);

            String filePath;
            if (uri.toString().startsWith("file://")) {
                filePath = FileChooser.getPath(MainActivity.getThis(), uri);
            } else {
                filePath = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);
            }

            String msg = FileUtils.isValidFTSize(filePath);
            if (!TextUtils.isEmpty(msg)) {
                ToastMgr.add(msg, mFragmentType.ordinal());
                continue;
            }

            String destFileName = null;
            // set filetype here
            switch (request_code) {
                case 1099: // fall through
                case 1101:
                    type = AppCommon.ChatType.FtImage;
                    destFileName = FileUtils.getImageSentDir() + "IMG-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1102:
                    type = AppCommon.ChatType.FtAudio;
                    destFileName = FileUtils.getAudioSentDir() + "AUD-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1103:
                    type = AppCommon.ChatType.FtVideo;
                    destFileName = FileUtils.getVideoSentDir() + "VID-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1100:
                    type = AppCommon.ChatType.DocShare;
                    destFileName = FileUtils.getDocsSentDir() + "DS-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                case 1104: {
                    String file = FileChooser.getPath(MainActivity.getThis(), uris.get(i));
                    // Documents take their chat type from the file itself.
                    if (!TextUtils.isEmpty(file)) type = AppCommon.FileTransfer.getChatType(file);
                    destFileName = FileUtils.getDocsSentDir() + "DOC-"
                            + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                    break;
                }
            }

            if (type != AppCommon.ChatType.None) {
                if (!AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX && request_code == 1100)
                    sendFt(type, filePath, i == uris.size() - 1);
                else {
                    AppCommon.CopyFtFile copyFtFile = new AppCommon.CopyFtFile();
                    String fileName = FileUtils.getFilename(filePath);
                    String fileExt = FileUtils.getFileExt(fileName);
                    if (TextUtils.isEmpty(destFileName)) destFileName = "" + System.currentTimeMillis();
                    destFileName = destFileName + "." + fileExt;
                    if (type == AppCommon.ChatType.DocShare) {
                        copyFtFile.phoneNumbers.add((mContact.isGroup ? mContact.gid : mContact.phoneNumber));
                    }
                    copyFtFile.srcPath = filePath;
                    copyFtFile.destPath = destFileName;
                    copyFtFile.type = type;
                    copyFtFile.isContactPicker = false;
                    copyFtFile.directForward = false;
                    copyFtFile.isLast = (i == uris.size() - 1);
                    list.add(copyFtFile);
                }
            }
        }

        if (list.size() != 0) FileUtils.generateCopyChatFiles(list, false);
    }

    private String getMimeType(Context context, Uri uri) {
        String mimeType = "";
        if (uri != null && uri.getScheme() != null) {
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                ContentResolver cr = context.getContentResolver();
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        }
        return mimeType;
    }

    /**
     * Repeats the action that asked for the permission, picked by request code. Audio and video
     * call results both go to startCallOrConf, video when the code is CHAT_VIEW_VIDEO_CALL.
     */
    public void onRequestPermissionResult(final int request_code) {
        switch (request_code) {
            case AppPermission.CHATVIEW_ATTACH_CAMERA2_PERMISSION: {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.Camera2Capture);
                break;
            }
            case AppPermission.CHATVIEW_RECORD_AUDIO_PERMISSION: {
                startAudioRecorder();
                break;
            }
            case AppPermission.CHATVIEW_RECORD_VIDEO_PERMISSION: {
                startVideoRecorder();
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_VIDEO_PERMISSION: {
                startActivityForVideoRecord(MainActivity.getThis(), 1002);
                // capture video using video recorder
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_GALLERY_STORAGE_PERMISSION: {
                filePicker("image/*", 1101);
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_AUDIO_STORAGE_PERMISSION: {
                filePicker("audio/*", 1102);
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_VIDEO_STORAGE_PERMISSION: {
                filePicker("video/*", 1103);
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_DOCS_STORAGE_PERMISSION: {
                filePicker("*/*", 1104);
                break;
            }
            case AppPermission.CHATVIEW_ATTACH_DOCSHARE_STORAGE_PERMISSION: {
                // open DOC Share page
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.DocShare))
                    filePickerForDocShare();
                else AppUtils.showSubscribeDialog();
                break;
            }
            case AppPermission.CHAT_VIEW_TAKE_PICTURE_CAMERA_PERMISSION: {
                openChatViewCamera();
                break;
            }
            case AppPermission.CHAT_VIEW_AUDIO_CALL:
            case AppPermission.CHAT_VIEW_VIDEO_CALL: {
                // CHAT_VIEW_AUDIO_CALL and CHAT_VIEW_VIDEO_CALL share one handler, and
                // CHAT_VIEW_VIDEO_CALL starts a conference.
                startCallOrConf(request_code == AppPermission.CHAT_VIEW_VIDEO_CALL);
                break;
            }
            case AppPermission.CHAT_VIEW_SCRIBBLEPAD_STORAGE_PERMISSION: {
                showScribblePad(true);
                break;
            }
        }
    }

    /**
     * Wallpaper from a picked path. Request 1108 goes to the cropper (request 1112) and falls back
     * to setting the wallpaper directly on failure. Other requests correct the EXIF rotation and
     * then set it. An invalid path removes the wallpaper.
     */
    public void onActivityResults(final int request_code, final String path) {
        if (FileUtils.isValidFile(path)) {
            if (request_code == 1108) {
                try {
                    final Uri orgUri = Uri.fromFile(new File(path));
                    final Uri dstUri = Uri.fromFile(
                            new File(FileUtils.getTempDir(), "crop_wallpaper.png"));
                    BitmapUtils.performCrop(MainActivity.getThis(),
                            1112, "-1", path, dstUri);
                } catch (Exception ex) {
                    AppUtils.setWallpaper(path);
                }
            } else {
                try {
                    ExifInterface ei = new ExifInterface(path);
                    int orientation = ei.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // ORIENTATION_UNDEFINED is 0, so only images with a stored orientation are
                    // rewritten.
                    if (orientation != 0) {
                        BitmapUtils.resizeAndExifRotate(path, path, -1, -1);
                    }
                } catch (Exception ignored) {
                } finally {
                    AppUtils.setWallpaper(path);
                }
            }
        } else {
            AppUtils.removeWallpaper();
        }
    }

    /**
     * Only scribble pad requests (1351 background, 1352 image) are handled here; files that fail
     * the size check are skipped with a toast.
     */
    public void onActivityResults(final int request_code, final List<Uri> result_list) {
        if (result_list == null || result_list.size() == 0) return;

        for (int i = 0; i < result_list.size(); i++) {
            Uri uri = result_list.get(i);

            String path;
            if (uri.toString().startsWith("file://")) {
                path = FileChooser.getPath(MainActivity.getThis(), uri);
            } else {
                path = FileChooser.googlePhotosUriRW(MainActivity.getThis(), uri, null);
            }

            String msg = FileUtils.isValidFTSize(path);
            if (!TextUtils.isEmpty(msg)) {
                ToastMgr.add(msg, mFragmentType.ordinal());
                continue;
            }

            // image picked for the scribble pad
            if (request_code == 1352 || request_code == 1351) {
                mScribblePad.addImage(path,
                        mScribblePadAction.equalsIgnoreCase("bggallery"));
            }
        }
    }

    /**
     * Builds a playlist of every locally present image in the chat, in history order, and opens it
     * at the tapped image. Without any such image nothing opens.
     */
    private void generateGalleryImage(AppCommon.ChatMsg chatMsg) {
        if (mContact == null) return;

        if (mContactChatHistory != null && mContactChatHistory.messages.size() != 0) {
            AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
            mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Image;

            for (AppCommon.ChatMsg iter : mContactChatHistory.messages) {
                if (iter.type == AppCommon.ChatType.FtImage && iter.ft != null
                        && FileUtils.isValidFile(iter.ft.path)) {
                    if (mediaViewer.playList == null)
                        mediaViewer.playList = new ArrayList<>();

                    AppCommon.GalleryImage galleryImage = new AppCommon.GalleryImage();
                    galleryImage.id = iter.id;
                    galleryImage.fileType = AppCommon.GalleryFileType.Image;
                    galleryImage.path = iter.ft.path;
                    galleryImage.fileName = iter.ft.name;
                    galleryImage.caption = iter.caption;
                    galleryImage.thumbnailPath = iter.ft.thumbnailPath;
                    galleryImage.senderName = iter.displayName;
                    galleryImage.fileDate = iter.msgAt;
                    galleryImage.isStarred = iter.isStarred;
                    if (galleryImage.path.equals(chatMsg.ft.path))
                        mediaViewer.currentImagePos = mediaViewer.playList.size();
                    mediaViewer.playList.add(galleryImage);
                }
            }

            if (mediaViewer.playList != null && mediaViewer.playList.size() != 0) {
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer,
                        mediaViewer);
            }
        }
    }

    /**
     * Starts, changes or ends an in-chat search. A changed query drops old results and repeats the
     * call with the new text. Cached results are shown at once; otherwise an SDK search starts,
     * and updateListView focuses its first hit through mPaginationSearchId.
     */
    public void doSearch(boolean isStartSearch, String qryStr, boolean refresh) {
        mIsSearchOn = isStartSearch;
        if (isStartSearch) {
            // query changed: drop the old results and search again
            if (!TextUtils.isEmpty(mSearchQryStr) && !mSearchQryStr.equals(qryStr)) {
                mContactChatHistory.searchMsgs.clear();
                mSearchQryStr = qryStr;
                doSearch(true, qryStr, refresh);
                return;
            }
        } else {
            if (mContactChatHistory != null && mContactChatHistory.searchMsgs.size() != 0) {
                mContactChatHistory.searchMsgs.clear();
            }
        }
        mSearchQryStr = qryStr;

        if (mIsSearchOn && !TextUtils.isEmpty(qryStr)) {
            if (mContactChatHistory != null && mContactChatHistory.searchMsgs.size() > 0) {
                updateListView("doSearch1", false);
                mAdapter.doSearch(mIsSearchOn, qryStr, refresh);
            } else {
                // no results loaded yet: start a paginated search
                String type = mContact.isGroup ? "group" : "contact";
                String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;
                String session_id = "search" + System.currentTimeMillis();

                if (Moca.instance().searchPaginationData(session_id, -1, -1, type, id, mSearchQryStr)
                        == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    mPaginationSearchId = session_id;
                }
            }
        } else {
            updateListView("doSearch2", false);
            mAdapter.doSearch(mIsSearchOn, qryStr, refresh);
        }
    }

    public void updateSingleItem(AppCommon.ChatMsg chatMsg) {
        if (mThis != null && mThis.mAdapter != null) {
            mThis.mAdapter.updateSingleItem(chatMsg);
        }
    }

    /**
     * Clears flags and overlays, closes every dialog and restores the default background. The
     * action mode closes when the activity is not paused.
     */
    @Override
    public void onStop() {
        mIsShareLocation = false;
        FileUtils.stopMapIconDownloader();
        AppUtils.hideKeyboard(mEtSendText);
        showTypingFooter(true);
        dismissDialog(-1);
        MainActivity.getThis().setDefaultBackground();
        if (!MainActivity.isActivityPaused()) closeActionMode("onStop1");
        else {
            if (!MainActivity.isActivityPaused() && checkScreenLock(MainActivity.getThis()))
                closeActionMode("onStop2");
        }
        super.onStop();
    }

    /**
     * Drops the layout manager and emoji text, saves the picture-in-picture position during an
     * incoming call, and stops inline playback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLayoutManager != null) {
            mLayoutManager = null;
        }
        mEmojiText = null;

        savePicInPic();
        stopInlinePlayer();
    }

    private void savePicInPic() {
        // while an incoming call is in progress, save the picture-in-picture player position
        AppCommon.CallObj callObj = AppDataManager.getInstance().getProgressCallObj();
        if (callObj == null || callObj.state != AppCommon.CallStatus.Incoming) return;

        if (mPicInPicFragment != null) mPicInPicFragment.saveFilePathPos();
    }

    /**
     * True while the screen is interactive (on).
     */
    private boolean checkScreenLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isInteractive()) {
            return true;
        }
        return false;
    }

    /**
     * Fills the reply holder for a pending quote. The image is a map for locations, a profile
     * picture for contacts, and hidden otherwise. The accent colour follows the quoted sender in
     * groups. An empty display text hides the holder.
     */
    private void setQuoteMsgUI() {
        if (TextUtils.isEmpty(mQuoteDisplayMsg)) {
            mRlReplyHolder.setVisibility(View.GONE);
            return;
        } else
            mRlReplyHolder.setVisibility(View.VISIBLE);
        mTvReplyName.setText(mQuoteMsg.uiDisplayName);
        mTvReplyType.setText(Html.fromHtml(mQuoteMsg.quoteMsg));
        mTvReplyTime.setText(AppUtils.formatQuoteMsg(mQuoteMsg.time));

        if (mQuoteMsg.qid != null) {
            AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mContact.phoneNumber, mContact.gid, mQuoteMsg.qid);
            if (chatMsg != null) {
                if (chatMsg.type == AppCommon.ChatType.ShareLocation) {
                    if (chatMsg.shareLocation != null) {
                        String url = chatMsg.shareLocation.getStaticMapUrl(chatMsg.shareLocation.lat, chatMsg.shareLocation.lgn, chatMsg.shareLocation.zoomLevel);
                        if (TextUtils.isEmpty(url))
                            return;
                        String mapIconUrl = FileUtils.generateMapIconForURL(chatMsg.id, url);
                        if (TextUtils.isEmpty(mapIconUrl)) {
                            mIvReplyImage.setImageResource(R.drawable.ic_location);
                            mIvReplyImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        } else {
                            mIvReplyImage.setColorFilter(null);
                            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mapIconUrl, R.drawable.ic_location, false);
                        }
                    }
                } else if (chatMsg.type == AppCommon.ChatType.ShareContact) {
                    if (chatMsg.shareContact != null && !TextUtils.isEmpty(chatMsg.shareContact.number)) {
                        AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(chatMsg.shareContact.number);
                        if (myContact != null) {
                            String path = myContact.downloadedPath;
                            if (TextUtils.isEmpty(path)) {
                                mIvReplyImage.setImageResource(R.drawable.profile_icon);
                                mIvReplyImage.setColorFilter(MainActivity.getColorAppIcon(false));
                            } else {
                                mIvReplyImage.setColorFilter(null);
                                MainActivity.mBmLoader.loadBitmap(mIvReplyImage, path, R.drawable.profile_icon, false);
                            }
                        } else {
                            mIvReplyImage.setImageResource(R.drawable.profile_icon);
                            mIvReplyImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        }
                    }
                } else {
                    mIvReplyImage.setVisibility(View.GONE);
                }
            } else
                mIvReplyImage.setVisibility(View.GONE);
        }

        if (mContact.isGroup) {
            if (mQuoteMsg != null) {
                int color = AppDataManager.getHashColor(mQuoteMsg.uid);
                mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(color, 5, 0));
                mTvReplyName.setTextColor(color);
            }
        } else {
            mVSeparator.setBackground(BitmapUtils.getCurvedRectSide(mContact.hashColor, 5, 0));
            mTvReplyName.setTextColor(mContact.hashColor);
        }
    }

    /**
     * A click toggles between the small window and the enlarged player, hiding the action bar
     * while enlarged.
     */
    private void resizePicInPic(boolean isClick) {
        if (isClick)
            mIsInPicInPicMode = !mIsInPicInPicMode;
        MainActivity.getThis().setActionBarVisible(!mIsInPicInPicMode);
        setAspectRatio();
        if (mPicInPicFragment != null) {
            mPicInPicFragment.setPicInPicMode(mIsInPicInPicMode);
            mPicInPicFragment.startAnimate(mIsInPicInPicMode, mPipFrameLayout);
        }
    }

    public void stopPicInPicVideo() {
        if (mPicInPicFragment != null)
            mPicInPicFragment.stopPlaying();
    }

    /**
     * While mIsInPicInPicMode is set the frame fills the display area. Otherwise it is 176x144 dp
     * on displays up to 640 px wide and 320x240 dp on wider ones.
     */
    private void setAspectRatio() {
        ScreenInfo.DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        int width = displayArea.width, height = displayArea.height;

        if (!mIsInPicInPicMode) {
            if (displayArea.width <= 640) {
                width = ScreenInfo.getDPIvalue(176);
                height = ScreenInfo.getDPIvalue(144);
            } else {
                width = ScreenInfo.getDPIvalue(320);
                height = ScreenInfo.getDPIvalue(240);
            }
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPipFrameLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mPipFrameLayout.setLayoutParams(layoutParams);
    }

    /**
     * Hides the player and returns to the normal layout with the action bar shown.
     */
    private void closePicInPic() {
        MainActivity.getThis().setActionBarVisible(true);
        mPipFrameLayout.setVisibility(View.GONE);
        mPipRoot.setVisibility(View.GONE);
        mIsInPicInPicMode = false;
        resizePicInPic(false);
    }

    /**
     * Hosts a new PicInPicFragment for the message in the child container, restoring the enlarged
     * mode when it was active.
     */
    public void movePicInPicFragment(AppCommon.ChatMsg chatMsg) {
        mPipFrameLayout.setVisibility(View.VISIBLE);
        mPipRoot.setVisibility(View.VISIBLE);
        mPicInPicFragment = new PicInPicFragment();
        mPicInPicFragment.setInitValues(chatMsg);

        setAspectRatio();

        if (PicInPicFragment.mPicInPicMode)
            resizePicInPic(PicInPicFragment.mPicInPicMode);

        mPicInPicFragment.setListener(new PicInPicFragment.OnPicInPicListener() {
            @Override
            public void onResize() {
                resizePicInPic(true);
            }

            @Override
            public void onClose() {
                closePicInPic();
            }
        });
        mPicInPicFragment.setOnTouchListener(mPipFrameLayout, mPipRoot);
        getChildFragmentManager().beginTransaction().replace(R.id.cvfPip_fragment_container, mPicInPicFragment).commit();
    }

    /**
     * Inserts new messages with date rows and passes them to the adapter, then tries the focus
     * target again. With a fixed pos, inserting from last to first at the same index keeps
     * ascending order. addMsgsTitle also adds an encryption info row when none is in the first
     * rows.
     */
    public void addNewMessages(List<AppCommon.ChatMsg> msgs, int pos, boolean addMsgsTitle) {
        if (msgs == null) return;
        AppCommon.sortChatViewMsgs(msgs);

        List<AppCommon.ChatMsg> uiList = new ArrayList<>();
        long lastMsgTime = -1;
        int dgPos = -1;
        if (addMsgsTitle) {
            lastMsgTime = getLastValidMsgTimeStamp();
            if (mContactChatHistory == null) {
                AppCommon.ChatMsg tempChatMsg = msgs.get(0);
                String sessionId = AppDataManager.getInstance().getSessionId(tempChatMsg.phoneNumber, tempChatMsg.gid);
                mContactChatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
            }
            if (!hasEncryptionChat()) {
                msgs.add(AppCommon.ChatMsg.prepareInfoMsg(mContactChatHistory.messages.get(0).msgAt));
            }
        }

        for (int i = msgs.size() - 1; i >= 0; i--) {
            AppCommon.ChatMsg chatMsg = msgs.get(i);
            if (chatMsg.isCompressed)
                chatMsg.decompressText("cvrf_anm");
            int insertPos;
            if (pos != -1) {
                insertPos = pos;
            } else {
                insertPos = mMsgList.size();
            }
            if (dgPos == -1)
                dgPos = insertPos;

            AppCommon.ChatMsg chatMsgDate = getDateInfoMsg(lastMsgTime, chatMsg.msgAt, true);
            if (chatMsgDate != null) {
                if (insertPos != -1)
                    mMsgList.add(insertPos, chatMsgDate);
                else
                    mMsgList.add(chatMsgDate);
                uiList.add(chatMsgDate);
            }
            if (pos == -1)
                insertPos = mMsgList.size();
            mMsgList.add(insertPos, chatMsg);
            uiList.add(chatMsg);
            lastMsgTime = chatMsg.msgAt;
        }
        mAdapter.addNewMessages(uiList, dgPos, addMsgsTitle);
        hasFocusIm();
    }


    private AppCommon.ChatMsg replaceEncryptionChatFromMainList(long time) {
        boolean isDataChanged = false;
        int msgLimit = 10;
        int startingIndex = mMsgList.size() - (mMsgList.size() - msgLimit);
        for (int i = startingIndex; i >= 0; i--) {
            if (mMsgList.get(i).isEncryptionMsg()) {
                mMsgList.remove(i);
                isDataChanged = true;
                break;
            }
        }
        if (isDataChanged)
            return AppCommon.ChatMsg.prepareInfoMsg(time);
        return null;
    }

    /**
     * Looks for an encryption info row among the first 5 rows, skipping rows from before a chat
     * clear.
     */
    public boolean hasEncryptionChat() {
        if (mMsgList.size() == 0) return false;
        boolean hasEncryptionChat = false;
        for (int i = 0; i < Math.min(mMsgList.size(), 5); i++) {
            AppCommon.ChatMsg chatMsg = mMsgList.get(i);
            if (chatMsg.clearChatTime != -1) continue;
            if (chatMsg.isEncryptionMsg()) {
                hasEncryptionChat = true;
                break;
            }
        }
        return hasEncryptionChat;
    }

    /**
     * Time of the newest real message, or -1 when there are only info rows.
     */
    private long getLastValidMsgTimeStamp() {
        for (int i = mMsgList.size() - 1; i >= 0; i--) {
            AppCommon.ChatMsg chatMsg = mMsgList.get(i);
            if (chatMsg.isInfoErrType()) continue;
            return chatMsg.msgAt;
        }
        return -1;
    }

    /**
     * Returns a date row when the two times fall on different calendar days. isAddMsgs dates it at
     * the current message, otherwise at the last one.
     */
    private AppCommon.ChatMsg getDateInfoMsg(long lastMsgTime, long currentMsgTime, boolean isAddMsgs) {
        Calendar last = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentMsgTime);
        last.setTimeInMillis(lastMsgTime);
        if (!AppUtils.isSameDay(last, current)) {
            return AppCommon.ChatMsg.createSubTitle(isAddMsgs ? currentMsgTime : lastMsgTime);
        } else
            return null;
    }

    /**
     * New group history triggers a request for the whole history.
     */
    public void onReceivedGroupHistory(String groupId, String historyId) {
        sendFullPaginationRequest();
    }

    /**
     * 0 hides every value group; 1, 2 and 3 show minutes, hours or days.
     */
    private void setAutoDeleteOptions(int position) {
        mRgAutoDeleteMins.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        mRgAutoDeleteHours.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        mRgAutoDeleteDays.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
    }


    /**
     * One instance per radio group. A unit choice switches the visible value group and leaves
     * mAutoDeleteSec at 0; a value sets seconds, e.g. "2 days" = 2 * 86400 = 172800; None sets -1.
     */
    private class OnCustomAutoDeleteCheckedListener implements RadioGroup.OnCheckedChangeListener {
        boolean isFile;

        OnCustomAutoDeleteCheckedListener(boolean isFile) {
            this.isFile = isFile;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            mAutoDeleteSec = 0;
            switch (i) {
                case R.id.adRbNone:
                    mAutoDeleteSec = -1;
                    setAutoDeleteOptions(0);
                    break;
                case R.id.adRbMins:
                    setAutoDeleteOptions(1);
                    break;
                case R.id.adRbHours:
                    setAutoDeleteOptions(2);
                    break;
                case R.id.adRbDays:
                    setAutoDeleteOptions(3);
                    break;
                case R.id.adRbOneMins:
                    mAutoDeleteSec = 60;
                    break;
                case R.id.adRbThirtyMins:
                    mAutoDeleteSec = 30 * 60;
                    break;
                case R.id.adRbOneHours:
                    mAutoDeleteSec = 3600;
                    break;
                case R.id.adRbSixHours:
                    mAutoDeleteSec = 21600;
                    break;
                case R.id.adRbFiveHours:
                    mAutoDeleteSec = 18000;
                    break;
                case R.id.adRbOneDays:
                    mAutoDeleteSec = 24 * 60 * 60;
                    break;
                case R.id.adRbTwoDays:
                    mAutoDeleteSec = 2 * 24 * 60 * 60;
                    break;
                case R.id.adRbSevenDays:
                    mAutoDeleteSec = 7 * 24 * 60 * 60;
                    break;
                case R.id.adRbFiveMins:
                    mAutoDeleteSec = 5 * 60;
                    break;
            }
        }
    }

    @Override
    public void askForVoicePermission() {

    }

    private static void setThis(ChatViewRecyclerViewFragment chatViewRecyclerViewFragment) {
        mThis = chatViewRecyclerViewFragment;
    }

    public static ChatViewRecyclerViewFragment getThis() {
        return mThis;
    }

    private boolean isLastChatInHistory(int i, int index) {
        if (i == index) return true;
        return false;
    }

    private void updateFontStyle() {
    }

    /**
     * True only while an instance is attached, its view is active and a contact is set.
     */
    public static boolean isActive() {
        if (mThis != null && mThis.isActiveView() && mContact != null) {
            return true;
        }
        return false;
    }

}
