package com.ixrofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.audiorecorder.SlidingRecordView;
import com.ixrofen.crop.CropImageDialog;
import com.ixrofen.dialogs.AttachmentPopupWindow;
import com.ixrofen.dialogs.AudioRecorderDialog;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.dialogs.DialogInfo;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.PredefinedTextKeyboard;
import com.ixrofen.scribble.StickerKeyboard;
import com.ixrofen.videorecorder.VideoRecorderDialog;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the click, flash, custom-animation, file-picker and record-click callbacks, so one
 * instance can be registered as the listener for each of them.
 */
public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener,
        CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

    private static final String TAG = "ChatViewRecyclerViewFragment";
    private static final long CLUBBED_INTERVAL = 60000L;
    private static final String ID_OF_CHAT_VIEW_SWITCH_POSITION = "IDOCVSP_";
    /**
     * 40960 is 40 × 1024.
     */
    private static final int MAX_CHAR_SEND_IM = 40960;
    private static final String SAVE_AUTO_DELETE_OPT_FT = "SAUTODELFT";
    private static final String SAVE_AUTO_DELETE_OPT_IM = "SAUTODELIM";
    /**
     * Static, like mContact, mIsBlastMsg, mBlastContacts, mPaginationReqId and mThis, so there is
     * one value shared by every instance of this fragment rather than per-instance state.
     */
    public static AppCommon.ChatSubType mChatSubType = AppCommon.ChatSubType.None;
    public String mPaginationSearchId;
    private static AppCommon.MyContact mContact = null;
    private static boolean mIsBlastMsg = false;
    private static List<AppCommon.MyContact> mBlastContacts;
    /**
     * Static and starts as an empty string, whereas mPaginationSearchId is per instance and starts
     * as null.
     */
    private static String mPaginationReqId = "";
    private Activity mActivity;
    private Menu mMenu;
    private ActionMode mActionMode;
    private RecyclerView mRvChat;
    private LinearLayoutManager mLayoutManager;
    private ChatViewRecyclerViewAdapter mAdapter;
    private BuddyAutoCompleteAdapter mBuddyAutoCompleteAdapter;
    private ArrayList<AppCommon.ChatMsg> mMsgList;
    /**
     * The list reference is fixed once the constructor sets it, but its contents stay mutable and
     * must be cleared or refilled in place rather than replaced.
     */
    private final List<AppCommon.ChatMsg> mClubbedMsgs;
    private ArrayList<Integer> mSelectedList;
    private LinearLayout mLlFontStyle,
            mLlFontStyles,
            mLlFtPreview,
            mLlFtPreviewFooter,
            mLlQuote;
    private RelativeLayout mRlFooter;
    private EmojiconEditText mEtSendText;
    private boolean mIsFontStyleVisible, mIsShareLocation;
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
    private AppCommon.ChatHistory mContactChatHistory;
    private boolean mIsUpdateRequired;
    private boolean mIsDefaultScrollOnStart;
    private RelativeLayout mRlReplyHolder;
    private TextView mTvReplyName, mTvReplyType, mTvReplyTime;
    private ImageView mIvReplyImage, mIvReplyClose;
    private AppCommon.ChatMsg mReplyChatMsg;
    private ReplyMsg mReplyEditMsg;
    private String mEmojiText;
    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    private final int PAGINATION_ROWS_PER_PAGE;
    private TextView mTvFloatingDate;
    private int mFilePickerId;
    private FilePicker.FileFilter mFileType;
    private TextView mTvChatMore;
    private boolean mIsMore;
    private int mUnseenMsgCount;
    private ClipboardManager mClipboard;
    private boolean mIsFtPreview;
    private FilePicker mFilePicker;
    private String mFocusImId, mQuoteDisplayMsg;
    private QuoteMsg mQuoteMsg;
    private boolean mSelectionMode;
    private int mFocusPos, mSelectedPos;
    private boolean mEmoticonAutoSentEnabled;
    /**
     * Blank final, like the other final fields here that have no initializer; Java requires every
     * constructor to assign it exactly once, and it cannot change afterwards.
     */
    private final int UI_PAGINATION_FOR_SDK_REQUEST;
    private EmojIconActions mRichEmojIcon;
    private boolean mIsShowRichEmoticons;
    private final ActionMode.Callback mActionModeCallback;
    /**
     * Static, so this single reference is shared across instances and stays set until it is
     * reassigned, whichever fragment instance is current.
     */
    private static ChatViewRecyclerViewFragment mThis = null;
    private boolean mIsInPicInPicMode;
    private long mLastRequestedTime;
    private ImageView mIvScribblePad;
    private ImageView mIvVideo;
    private RelativeLayout mRlStickersHolder;
    private RelativeLayout mRlPredefinedHolder;
    private RelativeLayout mRlScribblePadHolder;
    private ImageView mIvPredefined;
    private View mVSeparator;
    private PicInPicFragment mPicInPicFragment;
    AudioRecorderAnim.OnAudioRecordListener mOnAudioRecordListener;
    private SlidingRecordView mSlidingRecordView;
    private AlertDialog mRecallAlertDialog;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems;
    private ScribblePad mScribblePad;
    private boolean mIsScribblePadSticker;
    private String mScribblePadAction;
    private final Runnable mSendTypingNotify;
    private long mSentTypingNotifyAt;
    private int mOldHistoryMoreCount;
    private RelativeLayout mRlScrollToBottomHolder;
    private ActivityLifeCycleObserver mObserver;
    private boolean mIsTypingNotifyOn;
    private final Runnable mReceivedTypingNotify;
    private TextView mTvTypingStatus;
    private int mReceivedTypingNotifyCount;
    private String mLastMsgRxAt;
    /**
     * Final reference, so unread IDs are added and removed in place for the whole life of the
     * instance.
     */
    private final List<String> mUnreadMsgIds;
    private final Runnable mRemoveUnreadIndicator;

    /**
     * Only the array reference is final; its elements can still be overwritten.
     */
    private final int[] FONT_STYLE_RES_IDS;

    private boolean mIsBoldOn,
            mIsItalicOn,
            mIsUnderlineOn;
    private String mEditMsgId;
    private final Runnable mDelayedSearchQry;
    private CustomPopupMenu mChatViewPopupMenu;
    private List<CustomPopupMenu.CustomPopupMenuItem> mPopupMenuItems;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mChatViewPopupMenuItems;
    private AlertDialog mAutoDeleteDialog,
            mClearChatDialog;
    private AlertDialog mConfirmCallDialog;
    private boolean mIsCallStarted;
    private Dialog mEmailChatDialog;
    /**
     * These dialog IDs are instance finals rather than static constants, so each fragment assigns
     * its own values at construction.
     */
    private final int DIALOG_ID_GROUP_POPUP_MENU;
    private final int DIALOG_ID_ATTACHMENT_POPUP;
    private final int DIALOG_ID_TAKE_PICTURE;
    private final int DIALOG_ID_FILE_PICKER;
    private final int DIALOG_ID_CROP_DIALOG;
    private final int DIALOG_ID_AUTO_DELETE_MENU;
    private final int DIALOG_ID_WALLPAPER_MENU;
    private final int DIALOG_ID_DELETE_CHATS_CONFIRM;
    private final int DIALOG_ID_CHAT_VIEW_MORE_MENU;
    private int mCrntDialogId;
    private String mAutoDeleteDurationSec;
    private int mAutoDeleteSec;
    private String mAutoDeleteDurationSecFile;
    private CustomPopupMenu mPopupMenu;
    private final int FILE_PICKER_WALLPAPER;
    private final int FILE_PICKER_ATTACHMENT;
    private final int FILE_PICKER_SCRIBBLE_PAD;
    /**
     * Final, so the handler assigned at construction is the one this instance keeps for its whole
     * lifetime.
     */
    private final Handler mHandler;
    private Dialog mDialog;
    private boolean mIsSearchOn;
    private String mSearchQryStr;
    private AudioRecorderDialog mAudioRecorderDialog;
    private VideoRecorderDialog mVideoRecorderDialog;
    private DialogInfo mDialogInfo;
    private AttachmentPopupWindow mAttachmentPopup;
    private FrameLayout mPipFrameLayout;
    private RelativeLayout mPipRoot;
    private StickerKeyboard mStickerKeyboard;
    private PredefinedTextKeyboard mPredefined;
    private RadioGroup mRgAutoDeleteDays, mRgAutoDeleteHours, mRgAutoDeleteMins;
    private CropImageDialog mCropImageDialog;
    private String mOutputVideoFileName;

}
