/*
 * A RecyclerView adapter that draws a chat conversation. Each row is a message, a day header or an
 * info line, drawn into one shared layout whose parts are shown or hidden by message type. Two
 * parallel lists drive it: mMsgList holds the rows, and mBitmapInfos holds one thumbnail
 * descriptor per row at the same index. setBitmapPic and setBitmapInfo keep the second list in
 * step with every insertion into the first. setData rebuilds both lists, addMsg and addNewMessages
 * insert into them, and onBindViewHolder reads both by position. Row clicks go through
 * OnCustomClickListener, which also drives a shared InlineAudioPlayer, the selection state, search
 * focus and the group-member popup.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.GsmPhoneStateListener;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.InlineAudioPlayer;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.dialogs.CustomPopupMenu;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChatViewRecyclerViewAdapter extends RecyclerView.Adapter<ChatViewRecyclerViewAdapter.MyViewHolder> implements FileUtils.OnAsyncStatusListener {
    private static final String TAG = ChatViewRecyclerViewAdapter.class.getSimpleName();

    private static final boolean ENABLE_CONF_PARTY_COLOR = false;

    /**
     * Shared by every adapter instance and set on the RecyclerView after each targeted change
     * notification. canReuseUpdatedViewHolder returns true, so DefaultItemAnimator animates a
     * changed row in its existing holder. It does not bind a second holder and cross-fade between
     * the two, which matters when a row is rebound only to change its highlight or progress.
     */
    private static final DefaultItemAnimator mItemChangeAnimator = new DefaultItemAnimator() {
        @Override
        public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
            return true;
        }
    };

    public static final int ADAPTER_CAPTION_MAX_LENGTH = 15;
    private final int ADAPTER_CAPTION_MAX_LINES = 3;

    private final Context mContext;
    private final RecyclerView mRecyclerView;
    /**
     * Pixel sizes from Resources.getDimension. PIC_SIZE is requested for message media thumbnails.
     * REPLY_SIZE is requested for the small previews inside reply bubbles.
     */
    private final float PIC_SIZE, REPLY_SIZE;
    /**
     * The single audio player shared by all rows. It is null until the first play tap or
     * auto-advance. stopPlayer sets it back to null, and so does switching to another clip while
     * one plays, so the next play builds a fresh instance.
     */
    public InlineAudioPlayer mInlinePlayer;

    /**
     * The rows in display order, including synthetic day-header rows. onBindViewHolder reads
     * mBitmapInfos at the same index, so every insertion or removal here must be mirrored there.
     */
    private final List<AppCommon.ChatMsg> mMsgList;
    /**
     * The matches of the current doSearch query, kept in list order. mSearchFocusPos indexes into
     * this list.
     */
    private final List<AppCommon.ChatMsg> mSearchList;
    /**
     * Ids whose rows show the unread dot. setData fills it, and mRemoveUnreadIndicator empties it
     * 1.5 seconds later.
     */
    private final List<String> mUnreadMsgIds = new ArrayList<String>();
    /**
     * Ids of selected rows, in the order they were selected. There are no duplicates, because
     * setSelection checks contains before adding. getSelectedIds returns this list itself, so
     * callers see live changes.
     */
    private final List<String> mSelectedItemsIds;
    /**
     * Every setSelection call sets this. When it is true, a selected row is tinted but its check
     * mark stays hidden; this is how search focus looks different from a user selection.
     */
    private boolean mIsFocus = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter. All delayed work goes through it: the unread clear, the search unfocus, audio
     * auto-advance and the delayed track switch.
     */
    private final Handler mHandler = new Handler();

    /**
     * The text appearance style for emoticon rows, chosen from the emoticon-size setting. It stays
     * 0 when settings are missing or the size matches none of the three cases.
     */
    private int mFontEmoji = 0;
    /**
     * The last isNotify value passed to setData. notifiedDataSetChanged checks it before a full
     * rebind.
     */
    private boolean mIsNotify = false;
    /**
     * Static so that the static setImStatus can read it. The constructor assigns it, so it holds 0
     * until the first adapter exists. After that it follows the theme seen by the most recently
     * built adapter.
     */
    private static int RES_ID_TICK_SINGLE;
    /**
     * The index into mSearchList of the focused match, or -1 when no search is active.
     */
    private int mSearchFocusPos = -1;
    /**
     * mIsSearchFocused, mPrevFocusPos and mPrevFocusId remember the highlight that focusSearch
     * placed, so the next call can clear it before highlighting another row. The delayed reset
     * inside focusSearch empties them again.
     */
    private boolean mIsSearchFocused = false;
    private String mSearchQryStr;
    private int mPrevFocusPos = -1;
    private String mPrevFocusId;
    private boolean mUnreadInfoAdded = false;
    /**
     * When true, unsupported-version rows show the raw message text in brackets and hide the More
     * info link.
     */
    private boolean mIsChatInfoPage = false;
    /**
     * True when setData was called with "starred". It rewrites display names in setExtraInfo and
     * makes the name line show on every row.
     */
    private boolean mIsFromStarred;
    /**
     * True while at least one id is selected. In this mode, image taps and quote-panel taps in
     * OnCustomClickListener do nothing.
     */
    private boolean mIsSelectionMode = false;

    /**
     * Thumbnail descriptors, one per row of mMsgList at the same index. getBitmapInfoItem returns
     * null for an index past the end instead of throwing.
     */
    private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();

    /**
     * Posted 1500 ms after setData when some ids are unread. Clearing the set and rebinding every
     * row removes the unread dots. The size check skips the full rebind when nothing is marked.
     */
    private final Runnable mRemoveUnreadIndicator = () -> {
        if(mUnreadMsgIds.size() != 0) {
            mUnreadMsgIds.clear();
            notifyDataSetChanged();
        }
    };

    /**
     * Attached to each player the adapter starts. When a clip finishes, playNextPos tries to start
     * the audio message in the next row, so consecutive voice notes play one after another.
     */
    private InlineAudioPlayer.OnInlineAudioPlayerListener listener = new InlineAudioPlayer.OnInlineAudioPlayerListener() {
        @Override
        public void onCompleted(int pos) {
            playNextPos(pos);
        }
    };

    /**
     * The popup shown when the sender name of a group message is tapped. At most one instance is
     * held at a time. Its item list is cleared and refilled each time it is shown.
     */
    private CustomPopupMenu mGroupContactPopupMenu = null;
    private final List<CustomPopupMenu.CustomPopupMenuItem> mGroupContactPopupMenuItems = new ArrayList<>();

    /**
     * Static calendars shared by all instances. addDateInfoMsg keeps the previous message time in
     * mC1 and loads the current one into mC2. Comparing the two decides whether a day header goes
     * in.
     */
    private static final Calendar mC1 = Calendar.getInstance();
    private static final Calendar mC2 = Calendar.getInstance();

    /**
     * Reads dimension, theme and settings values once. The lists start empty, so nothing shows
     * until setData, addMsg or addNewMessages fills them.
     */
    public ChatViewRecyclerViewAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        mRecyclerView = recyclerView;

        PIC_SIZE = mContext.getResources().getDimension(R.dimen.chat_view_image_size);
        REPLY_SIZE = mContext.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        RES_ID_TICK_SINGLE = CustomTheme.isDarkTheme() ? R.drawable.ic_tick_single_dark_theme : R.drawable.tick_single;

        // A null settings object leaves mFontEmoji at 0. Only the three named sizes map to a
        // style.
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if(settings != null) {
            AppCommon.EmoticonSize emoticonsSize = settings.chatsAndCalls.emoticonsSize;
            if (emoticonsSize == AppCommon.EmoticonSize.Small) {
                mFontEmoji = R.style.FontEmoji;
            } else if (emoticonsSize == AppCommon.EmoticonSize.Normal) {
                mFontEmoji = R.style.FontEmoji25;
            } else if (emoticonsSize == AppCommon.EmoticonSize.Large) {
                mFontEmoji = R.style.FontEmoji50;
            }
        }

        mMsgList = new ArrayList<AppCommon.ChatMsg>();
        mSearchList = new ArrayList<AppCommon.ChatMsg>();
        mSelectedItemsIds = new ArrayList<String>();
    }

    /**
     * A bounds-checked lookup used by the bind paths. A position without a descriptor yields null.
     * The FtImage and ClubbedFt branches treat null as a reason to show the placeholder icon.
     */
    private BitmapLoadingProcess.BitmapInfo getBitmapInfoItem(int pos) {
        return pos < mBitmapInfos.size() ? mBitmapInfos.get(pos) : null;
    }

    /**
     * Picks the placeholder drawable by document type. XLS, PPT and PDF have their own icons.
     * Every other type, and a message with no file transfer, gets the generic file icon.
     * onBindViewHolder uses it for FtFile rows whose file is not available.
     */
    private int getFileId(AppCommon.ChatMsg dm) {
        int icon;
        AppCommon.FileTransfer ft = dm.ft;
        icon = R.drawable.filepicker_file_icon;
        if(ft != null) {
            switch (dm.ft.docType) {
                case XLS:
                    icon = R.drawable.filepicker_xls_icon;
                    break;
                case PPT:
                    icon = R.drawable.filepicker_ppt_icon;
                    break;
                case PDF:
                    icon = R.drawable.filepicker_pdf_icon;
                    break;
                default:
                    break;
            }
        }
        return icon;
    }

    /**
     * Appends the descriptor at the end of mBitmapInfos. The position argument is only recorded
     * inside the descriptor.
     */
    private void setBitmapPic(int position, AppCommon.ChatMsg msg) {
        setBitmapPic(false, position, msg);
    }

    /**
     * Builds one thumbnail descriptor for a message and stores it, appending it or, with insert
     * true, inserting it at position. Every path reaches the store at the end, so each call adds
     * exactly one entry. This keeps mBitmapInfos aligned with mMsgList as long as each row
     * insertion is paired with one call. The descriptor starts with the getFileId icon and is then
     * refined by type; a type that no branch matches keeps that default, with no size or path.
     */
    private void setBitmapPic(boolean insert, int position, AppCommon.ChatMsg msg) {
        BitmapLoadingProcess.BitmapInfo bi = new BitmapLoadingProcess.BitmapInfo(msg.id, position, getFileId(msg));
        // For messages that were not forwarded, the thumbnail path is recomputed through
        // MocaBridge and written back into msg.ft, so checkFiles and getValidFileOrThumbPath see
        // it later. Forwarded messages keep whatever thumbnail path they already carry.
        if(msg.ft != null) {
            if (msg.isForwarded == false) {
                if (msg.isSelf) {
                    msg.ft.thumbnailPath = MocaBridge.getThumbPathOfSelfMsg(msg);
                } else {
                    msg.ft.thumbnailPath = MocaBridge.getThumbPathByChatMsg(msg);
                }
            }
            // While the full file is missing, the thumbnail becomes the load path. A later branch
            // can replace it when the file is valid.
            if(FileUtils.isValidFile(msg.ft.path) == false) {
                bi.setDownloadPathOrUri(msg.ft.thumbnailPath, null);
            }
        }

        // Java precedence groups this as (a transfer with a non-empty path) or ClubbedFt. A
        // clubbed message therefore takes this branch even when it has no file transfer.
        if (msg.ft != null && TextUtils.isEmpty(msg.ft.path) == false ||
                msg.type == AppCommon.ChatType.ClubbedFt) {
            switch (msg.type) {
                case FtImage:
                    bi.setDefaultResId(R.drawable.filepicker_image_icon);
                    // An image at or above ChatUtils.MAX_FT_SIZE gets no size and no type. Only
                    // the default icon and any thumbnail path set above remain.
                    if (msg.ft.total < ChatUtils.MAX_FT_SIZE) {
                        bi.setSize(PIC_SIZE, PIC_SIZE);
                        if (FileUtils.isValidFile(msg.ft.path)) {
                            // getValidFileOrThumbPath prefers a valid thumbnail and falls back to
                            // ft.path.
                            bi.setDownloadPathOrUri(getValidFileOrThumbPath(msg), null);
                        }
                        bi.setType(msg.type);
                    }
                    break;
                case ClubbedFt: {
                    bi.setDefaultResId(R.drawable.filepicker_image_icon);
                    bi.setSize(PIC_SIZE, PIC_SIZE);
                    // The clubbed list is stored on the descriptor. onBindViewHolder reads it back
                    // from there to draw four tiles, and it needs at least four entries to do so.
                    bi.setClubbedChats(msg.clubbedChats);
                    bi.setType(msg.type);
					break;
				}
                // Audio rows show the sender's picture rather than media. Own messages use the
                // local profile picture, and received ones use the contact's downloaded picture
                // when that contact is known. The descriptor type becomes None instead of FtAudio.
                case FtAudio: {
                    bi.setDefaultResId(R.drawable.filepicker_audio_icon);
                    bi.setSize(PIC_SIZE, PIC_SIZE);

                    String path = null;
                    if (msg.isSelf) {
                        path = Moca.instance().getProfilePicture(true);
                    } else {
                        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
                        if (contact != null) {
                            path = contact.downloadedPath;
                        }
                    }
                    if (FileUtils.isValidFile(path)) {
                        bi.setDownloadPathOrUri(path, null);
                    }
                    bi.setType(AppCommon.ChatType.None);
                    break;
                }
                // Uses the same icon choice as getFileId, but stores the icon as the descriptor
                // default.
                case FtFile: {
                    switch (msg.ft.docType) {
                        case XLS:
                            bi.setDefaultResId(R.drawable.filepicker_xls_icon);
                            break;
                        case PPT:
                            bi.setDefaultResId(R.drawable.filepicker_ppt_icon);
                            break;
                        case PDF:
                            bi.setDefaultResId(R.drawable.filepicker_pdf_icon);
                            break;
                        default:
                            bi.setDefaultResId(R.drawable.filepicker_file_icon);
                            break;
                    }
                    bi.setSize(PIC_SIZE, PIC_SIZE);
                    if (FileUtils.isValidFile(msg.ft.path)) {
                        bi.setDownloadPathOrUri(msg.ft.path, null);
                    }
                    bi.setType(msg.type);
                    break;
                }
                // The video descriptor gets no explicit size, unlike the other media branches
                // here.
                case FtVideo: {
                    bi.setDefaultResId(R.drawable.filepicker_video_icon);
                    if (FileUtils.isValidFile(msg.ft.path)) {
                        bi.setDownloadPathOrUri(getValidFileOrThumbPath(msg), null);
                    }
                    bi.setType(msg.type);
                    break;
                }
                // A shared document is loaded as an image under type FtImage. No default resource
                // is set here, so the getFileId icon from construction stays as the placeholder.
                case DocShare: {
                    bi.setSize(PIC_SIZE, PIC_SIZE);
                    if (FileUtils.isValidFile(msg.ft.path)) {
                        bi.setDownloadPathOrUri(msg.ft.path, null);
                    }
                    bi.setType(AppCommon.ChatType.FtImage);
                    break;
                }
            }
        } else {
            // Location messages load a static map snapshot. The URL is built from latitude,
            // longitude and zoom and passed to FileUtils.generateMapIconForURL, keyed by message
            // id; its return value becomes the load path. An empty URL leaves only the location
            // icon.
            if (msg.type == AppCommon.ChatType.ShareLocation) {
                bi.setDefaultResId(R.drawable.ic_location);
                bi.setSize(PIC_SIZE, PIC_SIZE);
                if(msg.shareLocation != null) {
                    String url = msg.shareLocation.getStaticMapUrl(msg.shareLocation.lat, msg.shareLocation.lgn, msg.shareLocation.zoomLevel);
                    if(TextUtils.isEmpty(url) == false) {
                        bi.setDownloadPathOrUri(FileUtils.generateMapIconForURL(msg.id, url), null);
                    }
                }
                bi.setType(msg.type);
            } else if (msg.type == AppCommon.ChatType.FtAudio) {
                bi.setDefaultResId(R.drawable.filepicker_audio_icon);
                bi.setSize(PIC_SIZE, PIC_SIZE);
                String path = null;
                if (msg.isSelf) {
                    path = Moca.instance().getProfilePicture(true);
                } else {
                    AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
                    if (contact != null) {
                        path = contact.downloadedPath;
                    }
                }
                if (FileUtils.isValidFile(path)) {
                    bi.setDownloadPathOrUri(path, null);
                }
                bi.setType(AppCommon.ChatType.None);
            } else if(msg.type == AppCommon.ChatType.Sticker) {
                    bi = new BitmapLoadingProcess.BitmapInfo(msg.id, position, R.drawable.ic_default_sticker);
                    bi.setSize(PIC_SIZE, PIC_SIZE);
                    bi.setDownloadPathOrUri(msg.sticker != null ? msg.sticker.filePath : null, null);
                    bi.setType(msg.type);
            } else if (msg.type == AppCommon.ChatType.ReplyMessage) {
                if(msg.replyMsg != null) {
                    if(msg.replyMsg.type == ReplyMsg.ReplyType.Reply) {
                        String type = msg.replyMsg.fileType;
                        if(TextUtils.isEmpty(type)) {} else {
                            if (type.equalsIgnoreCase(AppCommon.ChatType.FtFile.toString())) {
                                switch (msg.replyMsg.docType) {
                                    case XLS:
                                        bi.setDefaultResId(R.drawable.filepicker_xls_icon);
                                        break;
                                    case PPT:
                                        bi.setDefaultResId(R.drawable.filepicker_ppt_icon);
                                        break;
                                    case PDF:
                                        bi.setDefaultResId(R.drawable.filepicker_pdf_icon);
                                        break;
                                    default:
                                        bi.setDefaultResId(R.drawable.filepicker_file_icon);
                                        break;
                                }
                            } else if (type.equalsIgnoreCase(AppCommon.ChatType.FtAudio.toString())) {
                                bi.setDefaultResId(R.drawable.filepicker_audio_icon);
                            } else if (type.equalsIgnoreCase(AppCommon.ChatType.Sticker.toString())) {
                                // A sticker reply looks up the sticker by file name. The clock
                                // icon stays as placeholder when none is found.
                                Sticker sticker = Sticker.getByFilename(msg.replyMsg.fileName);
                                bi.setDefaultResId(R.drawable.ic_clock);
                                if(sticker != null) {
                                    bi.setDownloadPathOrUri(sticker.filePath, null);
                                }
                            } else if (type.equalsIgnoreCase(AppCommon.ChatType.FtImage.toString()) ||
                                    type.equalsIgnoreCase(AppCommon.ChatType.FtVideo.toString())) {
                                bi.setDefaultResId(R.drawable.filepicker_image_icon);
                                bi.setSize(REPLY_SIZE, REPLY_SIZE);
                                if (FileUtils.isValidFile(msg.replyMsg.filePath)) {
                                    bi.setDownloadPathOrUri(msg.replyMsg.filePath, null);
                                }
                            } else if (type.equalsIgnoreCase(AppCommon.ChatType.ShareLocation.toString())) {
                                bi.setDefaultResId(R.drawable.ic_location);
                                bi.setSize(REPLY_SIZE, REPLY_SIZE);
                                if (FileUtils.isValidFile(msg.replyMsg.filePath)) {
                                    bi.setDownloadPathOrUri(msg.replyMsg.filePath, null);
                                }
                            } else {
                                bi.setDefaultResId(R.drawable.filepicker_image_icon);
                            }
                        }
                    } else {
                        bi.setDefaultResId(R.drawable.filepicker_image_icon);
                        bi.setSize(REPLY_SIZE, REPLY_SIZE);
                        if (FileUtils.isValidFile(msg.replyMsg.filePath)) {
                            bi.setDownloadPathOrUri(msg.replyMsg.filePath, null);
                        }
                    }
                    bi.setType(msg.type);
                } else {
                    if(UrlMsg.isUrlMsg(msg.msg) && msg.type == AppCommon.ChatType.Url) {
                        bi.setDefaultResId(R.drawable.profile_icon);
                        bi.setSize(PIC_SIZE, PIC_SIZE);
                        if(msg.urlMsg != null) {
                            bi.setDownloadPathOrUri(FileUtils.generateIconTitleFromUrl(msg, this), null);
                        }
                        bi.setType(msg.type);
                    }
                }
            }
        }

        // Inserting shifts later descriptors up by one, matching an insertion at the same index in
        // mMsgList. position must lie between 0 and the current size, as ArrayList.add requires.
        if(insert) {
            mBitmapInfos.add(position, bi);
        } else {
            mBitmapInfos.add(bi);
        }
    }

    /**
     * Replaces the whole list from dmList and returns the new row count. When isNotify is false it
     * returns -1 and leaves the lists untouched; only mIsNotify and mIsFromStarred change. Each
     * message is decompressed if needed, normalized and decorated by setExtraInfo before
     * filtering. With isNeedSearch, only messages containing searchQryStr are kept. starred must
     * not be null, because equals is called on it.
     */
    public int setData(List<AppCommon.ChatMsg> dmList, List<String> unreadMsgIds,
                       boolean isNeedSearch, String searchQryStr, boolean isNotify, String starred) {
        mIsNotify = isNotify;
        mIsFromStarred = starred.equals("starred");
        if (!mIsNotify) return -1;

        mMsgList.clear();
        mBitmapInfos.clear();
        mUnreadMsgIds.clear();
        // Setting the previous-day marker to 1970 makes the first kept message compare against an
        // old year, so in search mode it gets a header.
        mC1.set(Calendar.YEAR, 1970);
        if(dmList != null && dmList.size() != 0) {
            boolean addDateInfo;

            if(unreadMsgIds != null) {
                mUnreadMsgIds.addAll(unreadMsgIds);
            }

            for(int index = 0; index < dmList.size(); ++index) {
                AppCommon.ChatMsg m1 = dmList.get(index);
                addDateInfo = false;
                if(m1.isCompressed) {
                    m1.decompressText(TAG + "=>setDataS");
                }
                m1.normalize();
                m1.normalizeUiMsg();

                setExtraInfo(m1);

                if(isNeedSearch == false || m1.contains(searchQryStr, true)) {
                    // Day headers are added only when isNeedSearch is true. A load without
                    // filtering shows the messages with no headers between them.
                    if(isNeedSearch == true) {
                        addDateInfo = true;
                    }

                    if (addDateInfo) {
                        addDateInfoMsg(true, -1, m1);
                    }

                    mMsgList.add(m1);
                    // The descriptor goes at the index of the row just added, which keeps the two
                    // lists aligned.
                    setBitmapPic(mMsgList.size() - 1, m1);
                }
            }
        }

        // The player stores a row position (see init), and the rebuilt list can move that row. A
        // clip that is still playing is therefore reset.
        if(mInlinePlayer != null && mInlinePlayer.isPlaying()) {
            mInlinePlayer.resetPlay();
        }

        // Computes mMsgWidth on the first load. Later calls keep the cached value until
        // onConfigurationChanged clears it.
        updateChatMsgWidth();

        notifiedDataSetChanged();

        // Restarting the timer keeps the dots for 1.5 seconds after the latest load, not the
        // first.
        if(mUnreadMsgIds.size() != 0) {
            mHandler.removeCallbacks(mRemoveUnreadIndicator);
            mHandler.postDelayed(mRemoveUnreadIndicator, 1500);
        }

        return mMsgList.size();
    }

    /**
     * In the starred view the display name shows direction. A group message becomes "You > group"
     * or "sender > group", using starDisplayName for the group. A one-to-one message becomes "You
     * > contact" or "contact > You". For example, a received group message from Sender in Group
     * reads "Sender > Group". The name is edited in place and built on its current value.
     */
    private void setExtraInfo(AppCommon.ChatMsg dm) {
        if(mIsFromStarred) {
            if(dm.isGroup) {
                if(dm.isSelf) {
                    dm.uiDisplayName = Lang.getText("", "You > %s", dm.starDisplayName);
                } else {
                    dm.uiDisplayName = Lang.getText("", "%s > %s", dm.uiDisplayName, dm.starDisplayName);
                }
            } else {
                if(dm.isSelf) {
                    dm.uiDisplayName = Lang.getText("", "You > %s", dm.uiDisplayName);
                } else {
                    dm.uiDisplayName = Lang.getText("", "%s > You", dm.uiDisplayName);
                }
            }
        }

        // An unsupported message replaces the shown text. On the chat info page the raw msg is
        // appended in brackets as well.
        if(dm.verNotSupported) {
            if(mIsChatInfoPage) {
                dm.uiMsg = "This message not supported in this version\nmsg:[" + dm.msg + "]";
            } else {
                dm.uiMsg = "This message not supported in this version";
            }
        }
    }

    /**
     * Cancels a pending unread-dot clear. The dots then stay until the next setData.
     */
    public void removeUnreadIndicatorRunnable() {
        mHandler.removeCallbacks(mRemoveUnreadIndicator);
    }

    /**
     * Appends an Info row whose text reports position as the unread count, using the current time
     * in milliseconds as its id. Its descriptor is added too, so the lists stay aligned.
     */
    private void setUnreadMsgInfo(int position) {
        AppCommon.ChatMsg dm = new AppCommon.ChatMsg();
        dm.id = "" + System.currentTimeMillis();
        dm.type = AppCommon.ChatType.Info;
        dm.msg = String.format(Locale.getDefault(), "%d Unread messages", position);
        mMsgList.add(dm);
        setBitmapPic(mMsgList.size()-1, dm);
    }

    /**
     * Scrolls to the row with imId and highlights it for half a second. A previous highlight that
     * is still active is cleared first. The new one is set with isFocus true, so the row gets the
     * selection colour without a check mark. After 500 ms the flags reset, the row is deselected
     * and the fragment's action mode closes. An empty or unknown id does nothing.
     */
    public void focusSearch(String imId) {
        if(TextUtils.isEmpty(imId)) return;
        int focusPos = -1;
        for(int index = 0; index < mMsgList.size(); ++index) {
            AppCommon.ChatMsg dm = mMsgList.get(index);
            if(dm.id.equals(imId)) {
                focusPos = index;
                break;
            }
        }

        if(focusPos != -1) {
            mRecyclerView.smoothScrollToPosition(focusPos);

            if(mIsSearchFocused && TextUtils.isEmpty(mPrevFocusId) == false) {
                setSelection(mPrevFocusPos, mPrevFocusId, false, true,false);
            }

            setSelection(focusPos, imId, true, true, true);
            mIsSearchFocused = true;
            mPrevFocusPos = focusPos;
            mPrevFocusId = imId;

            final int selPos = focusPos;
            // selPos and imId are captured, so this delayed clear always deselects the row it
            // highlighted. A newer call clears its own row the same way.
            mHandler.postDelayed(()-> {
                mIsSearchFocused = false;
                mPrevFocusId = "";
                mPrevFocusPos = -1;
                setSelection(selPos, imId, false, true, false);

                ChatViewRecyclerViewFragment.getThis().closeActionMode("focusSearch");
            }, 500);
        }

    }

    /**
     * Rebinds everything only when the last setData asked for notification. In setData it is
     * reached only with mIsNotify true.
     */
    private void notifiedDataSetChanged() {
        if (mIsNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts a day-header row before m1 when m1 falls on a different day from the previously
     * processed message. It then records m1's time as the new previous value. With add false, only
     * the marker moves. position -1 appends the header; any other value inserts it at that index
     * in both lists. For example, messages at 23:50 and at 00:10 the next day get a header before
     * the second.
     */
    private void addDateInfoMsg(boolean add, int position, AppCommon.ChatMsg m1) {
        mC2.setTimeInMillis(m1.msgAt);
        if (AppUtils.isSameDay(mC1, mC2) == false) {
            AppCommon.ChatMsg dm = AppCommon.ChatMsg.createSubTitle(m1.msgAt);
            if(add) {
                if (position != -1) {
                    mMsgList.add(position, dm);
                    setBitmapPic(position, dm);
                } else {
                    mMsgList.add(dm);
                    setBitmapPic(mMsgList.size() - 1, dm);
                }
            }

        }
        // This runs whether or not a header was added, so each message is compared with the one
        // processed just before it.
        mC1.setTimeInMillis(m1.msgAt);
    }

    /**
     * Appends one live message at the bottom. uiMsg comes from the location, contact or emoticon
     * payload, checked in that order. A day header is added when the day has changed since the
     * last processed message. That check relies on the shared mC1 still holding the time of the
     * last row.
     */
    public void addMsg(AppCommon.ChatMsg m1) {
        m1.normalize();
        if(m1.shareLocation != null) {
            m1.uiMsg = m1.shareLocation.getDisplayMsg();
        } else if(m1.shareContact != null) {
            m1.uiMsg = m1.shareContact.getDisplayMsg();
        } else if(m1.emojicon != null) {
            m1.uiMsg = m1.emojicon.getEmoji();
        }

        addDateInfoMsg(true, -1, m1);

        mMsgList.add(m1);
        setBitmapPic(mMsgList.size() - 1, m1);
        notifyItemInserted(mMsgList.size() -1);
    }

    /**
     * Swaps in an updated copy of the message with the same id, after normalizing and decorating
     * it the way setData does. It does not notify the RecyclerView or touch mBitmapInfos, so the
     * change shows at the next bind. Any exception, such as a null id, is swallowed, and the list
     * is left as it was at that point.
     */
    public void setMsg(AppCommon.ChatMsg dm) {
        try {
            for (int index = 0; index < mMsgList.size(); ++index) {
                AppCommon.ChatMsg m1 = mMsgList.get(index);
                if (dm.id.equals(m1.id)) {
                    dm.normalize();
                    dm.normalizeUiMsg();
                    setExtraInfo(dm);
                    mMsgList.set(index, dm);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates transfer progress for the message with imId, looking only at rows that carry a file
     * transfer. The percentage is integer division on longs: 512 of 2048 gives 25%, and 1023 of
     * 2048 gives 49%. A total of 0 stores an empty percentage but shows "0%" on a visible row. A
     * row on screen is updated directly without a rebind; otherwise the stored values appear at
     * the next bind.
     */
    public void updateProgressBar(String imId, long current, long total) {
        boolean isFound = false;
        AppCommon.ChatMsg msg = null;
        int position;
        for (position = 0; position < mMsgList.size(); ++position) {
            msg = mMsgList.get(position);
            if (msg.ft != null) {
                if (msg.id.equals(imId)) {
                    isFound = true;
                    break;
                }
            }
        }

        if (isFound == true) {
            msg.ft.transferred = current;
            if (total == 0) {
                msg.ft.uiProgressPercentage = "";
            } else {
                msg.ft.uiProgressPercentage = (current * 100 / total) + "%";
            }

            RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                View v = vh.itemView;
                ProgressBar pb = v.findViewById(R.id.cviProgressBar);
                TextView tvProgress = v.findViewById(R.id.cviTvProgressbarText);

                // The bar's maximum was set from ft.total during bind, so the raw byte count is
                // used as progress.
                pb.setProgress((int) current);
                if (total != 0) {
                    tvProgress.setText((current * 100 / total) + "%");
                } else {
                    tvProgress.setText("0%");
                }
            }
        }
    }

    /**
     * Redraws the like and dislike counts of a visible row in place, as "(n)". A row that is off
     * screen or not found is left for the next bind.
     */
    public void updateLikeDislike(String imId) {
        boolean isFound = false;
        AppCommon.ChatMsg msg = null;
        int position;

        for (position = 0; position < mMsgList.size(); ++position) {
            msg = mMsgList.get(position);
            if (msg.ft != null) {
                if (msg.id.equals(imId)) {
                    isFound = true;
                    break;
                }
            }
        }
        if (isFound == true) {
            RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
            if (vh != null) {
                View v = vh.itemView;
                TextView tvLike = v.findViewById(R.id.cviLlMsgLikeTxt);
                TextView tvDislike = v.findViewById(R.id.cviLlMsgDislikeTxt);

                tvLike.setText("("+msg.likedList.size()+")");
                tvDislike.setText("("+msg.disLikedList.size()+")");
            }
        }
    }

    /**
     * Sets a row's status icon and, for some states, its delivery text. The checks run in order. A
     * failed transfer shows a download arrow. A deleted or recalled message shows the delete icon.
     * An unsupported one shows the version icon. Otherwise only own messages show a status, chosen
     * by dm.status. isWhiteCol tints the failed and sent icons white. Because this is static and
     * reads RES_ID_TICK_SINGLE, an adapter must have been constructed first.
     */
    public static void setImStatus(AppCommon.ChatMsg dm, ImageView ivMsgStatus,
                                   ImageView ivRetry, TextView tvDeliveryTime, boolean isWhiteCol) {

        if (dm.isFtFailed == true) {
            ivMsgStatus.setVisibility(View.VISIBLE);
            ivMsgStatus.setImageResource(android.R.drawable.stat_sys_download);
            if (isWhiteCol) {
                ivMsgStatus.setColorFilter(0xFFFFFFFF);
            } else {
                ivMsgStatus.setColorFilter(Color.GRAY);
            }
        } else if (dm.isDeleted == false && dm.isRecalled == false) {
            if (dm.verNotSupported) {
                ivMsgStatus.setVisibility(View.VISIBLE);
                ivMsgStatus.setImageResource(R.drawable.ic_version_not_supported);
                ivMsgStatus.setColorFilter(Color.GRAY);
                return;
            }

            if (dm.isSelf == true) {
                switch (dm.status) {
                    case Queued:
                        ivMsgStatus.setVisibility(View.VISIBLE);
                        ivMsgStatus.setImageResource(R.drawable.ic_clock);
                        ivMsgStatus.setColorFilter(null);
                        break;
                    case Sent:
                    // Sent and Delivered share the single tick. Only Read in a one-to-one chat
                    // gets the blue double tick.
                    case Delivered:
                        ivMsgStatus.setVisibility(View.VISIBLE);
                        ivMsgStatus.setImageResource(RES_ID_TICK_SINGLE);
                        if (isWhiteCol) {
                            ivMsgStatus.setColorFilter(0xFFFFFFFF);
                        } else {
                            ivMsgStatus.setColorFilter(null);
                        }
                        break;
                    case Read:
                        ivMsgStatus.setVisibility(View.VISIBLE);
                        if (dm.isGroup) {
                            ivMsgStatus.setImageResource(RES_ID_TICK_SINGLE);
                        } else {
                            ivMsgStatus.setImageResource(R.drawable.ic_tick_double_blue);
                            ivMsgStatus.setColorFilter(null);
                        }
                        break;
                    // While a message is sending, the icon is hidden and the time text is
                    // replaced. A shared document with an active transfer says Downloading instead
                    // of Sending.
                    case Sending:
                        ivMsgStatus.setVisibility(View.GONE);
                        if(dm.isDocShare() && dm.ft != null && dm.ft.isTransferActive) {
                            tvDeliveryTime.setText(Lang.getText("V262", "Downloading.."));
                        } else {
                            tvDeliveryTime.setText(Lang.getText("V250", "Sending.."));
                        }
                        break;
                    // ivRetry is whatever ImageView the caller passes. onBindViewHolder passes the
                    // media overlay icon.
                    case SendFailed:
                        tvDeliveryTime.setText(Lang.getText("D299", "Retry"));
                        ivMsgStatus.setVisibility(View.VISIBLE);
                        ivMsgStatus.setImageResource(android.R.drawable.stat_sys_upload);

                        ivRetry.setVisibility(View.VISIBLE);
                        ivRetry.setImageResource(android.R.drawable.stat_sys_upload);

                        ivMsgStatus.setColorFilter(MainActivity.getColorAppDisplaySubText());
                        break;

                    default:
                        ivMsgStatus.setVisibility(View.GONE);
                }
            } else {
                ivMsgStatus.setVisibility(View.GONE);
            }
        } else {
            ivMsgStatus.setVisibility(View.VISIBLE);
            ivMsgStatus.setImageResource(R.drawable.ic_delete);
            ivMsgStatus.setColorFilter(Color.GRAY);
        }
    }

    /**
     * Returns null for a position at or past the end. pos must not be negative.
     */
    public AppCommon.ChatMsg getItem(int pos) {
        return mMsgList.size() > pos ? mMsgList.get(pos) : null;
    }

    /**
     * Builds a standalone descriptor for one tile of a clubbed message; it is not stored in
     * mBitmapInfos. It holds a video or image placeholder, the thumbnail-or-file path, PIC_SIZE
     * and the message's own type.
     */
    private BitmapLoadingProcess.BitmapInfo getBitmapInfoByChat(AppCommon.ChatMsg msg) {
        BitmapLoadingProcess.BitmapInfo bi = new BitmapLoadingProcess.BitmapInfo(msg.id, -1, R.drawable.filepicker_file_icon);
        bi.setDefaultResId(msg.type == AppCommon.ChatType.FtVideo ? R.drawable.filepicker_video_icon : R.drawable.filepicker_image_icon);
        bi.setDownloadPathOrUri(getValidFileOrThumbPath(msg), null);
        bi.setSize(PIC_SIZE, PIC_SIZE);
        bi.setType(msg.type);
        return bi;
    }

    /**
     * Returns true as soon as one message with a file transfer lacks a valid local file. Messages
     * without a transfer are ignored, and an empty list gives false. The result controls the
     * download arrow over clubbed tiles.
     */
    private boolean isInvalidPathAvail(ArrayList<AppCommon.ChatMsg> chatMsgs) {
        for (AppCommon.ChatMsg msg: chatMsgs) {
            if(msg.ft != null) {
                if(!FileUtils.isValidFile(msg.ft.path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the thumbnail path when that file is valid, and ft.path otherwise, even if that file
     * is missing too. A null message, or one with no transfer, gives null. For example, a missing
     * thumbnail with the full file present yields the full path.
     */
    private String getValidFileOrThumbPath(AppCommon.ChatMsg item) {
        return item != null && item.ft != null ? FileUtils.isValidFile(item.ft.thumbnailPath) ? item.ft.thumbnailPath : item.ft.path : null;
    }

    /**
     * Decides whether a media row has something to show as an image; setImageSize turns the answer
     * into the large or the small box. A video needs its thumbnail. A shared document needs a
     * finished transfer with at least one slide. Every other type accepts either the thumbnail or
     * the full file. A message with no transfer gives false.
     */
    private boolean checkFiles(AppCommon.ChatMsg msg) {
        if(msg.ft == null) return false;

        switch(msg.type) {
            case FtVideo:
                if(FileUtils.isValidFile(msg.ft.thumbnailPath)) {
                    return true;
                } else {
                    return false;
                }

            case DocShare:
                if(msg.ft.isCompleted && msg.ft.slideCount > 0) {
                    return true;
                } else {
                    return false;
                }

            case FtImage:
            case Emoticon:
            case Sticker:
            default:
                if(FileUtils.isValidFile(msg.ft.thumbnailPath)) {
                    return true;
                } else if(FileUtils.isValidFile(msg.ft.path)) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    /**
     * Adds id to the selection or removes it, without duplicates, recomputes selection mode, and
     * records isFocus for the next bind. With animate, the row at pos is rebound. The list is not
     * searched, so pos must be the row of id. Setting the shared animator lets the rebind reuse
     * the same holder.
     */
    public void setSelection(int pos, String id, boolean set, boolean animate, boolean isFocus) {
        mIsFocus = isFocus;
        if(set) {
            if(mSelectedItemsIds.contains(id) == false) {
                mSelectedItemsIds.add(id);
            }
        } else {
            mSelectedItemsIds.remove(id);
        }

        mIsSelectionMode = mSelectedItemsIds.size() != 0;

        if(animate) {
            notifyItemChanged(pos);
            mRecyclerView.setItemAnimator(mItemChangeAnimator);
        }
    }

    /**
     * Maps each selected id to its current row index. The result follows selection order, not list
     * order, and ids no longer in the list are skipped. The cost is the number of selected ids
     * times the list size.
     */
    public ArrayList<Integer> getSelectMsgPosition() {
        ArrayList<Integer> list = new ArrayList<>();
        for (String id :getSelectedIds()) {
            for (int i = 0; i < mMsgList.size(); i++) {
                String imId = mMsgList.get(i).id;
                if(imId.equals(id)) {
                    list.add(i);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Clears all selections and rebinds every row, so the tints and check marks disappear.
     */
    public void removeSelection() {
        if(mSelectedItemsIds.size() != 0) {
            mSelectedItemsIds.clear();
        }

        mIsSelectionMode = false;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy. A caller that changes it changes the selection without
     * updating mIsSelectionMode.
     */
    public List<String> getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * Stops and drops the player, so the next play creates a new one. pausePlayer keeps the
     * player, so a later tap on the same clip resumes it.
     */
    public void stopPlayer() {
        if(mInlinePlayer != null) {
            mInlinePlayer.stop();
            mInlinePlayer = null;
        }
    }

    public void pausePlayer() {
        if(mInlinePlayer != null) {
            mInlinePlayer.pause();
        }
    }

    /**
     * Steps through the matches of searchQry; isSearch false clears the search state. A new or
     * changed query rebuilds mSearchList with ChatMsg.search and focuses one match. Repeating the
     * same query moves one match forward or back, wrapping at either end with a toast. With three
     * matches, a new forward search starts at index 2, steps to 3 and wraps to 0; going back it
     * steps from 2 to 1.
     */
    public void doSearch(boolean isSearch, String searchQry, boolean forward) {
        if (isSearch) {
            if (TextUtils.isEmpty(searchQry) == false && TextUtils.equals(searchQry, mSearchQryStr) == true) {
                if(mSearchList.size() > 0) {
                    if(forward) {
                        ++mSearchFocusPos;
                    } else {
                        --mSearchFocusPos;
                    }

                    // With a single match the position is pinned to 0 without a toast. With more,
                    // "Moving to first" wraps forward to 0, and "Moving to last" wraps back to the
                    // end.
                    if(mSearchFocusPos < 0 || mSearchFocusPos > mSearchList.size()-1) {
                        if(mSearchList.size() == 1) {
                            mSearchFocusPos = 0;
                        } else {
                            if (forward) {
                                ToastMgr.add(Lang.getText("", "Moving to first"));
                                mSearchFocusPos = 0;
                            } else {
                                ToastMgr.add(Lang.getText("", "Moving to last"));
                                mSearchFocusPos = mSearchList.size() - 1;
                            }
                        }

                        focusSearch(mSearchList.get(mSearchFocusPos).id);
                    } else {
                        focusSearch(mSearchList.get(mSearchFocusPos).id);
                    }
                } else {
                    ToastMgr.add(Lang.getText("", "Nothing found..."));
                }
            } else {
                mSearchList.clear();
                for (AppCommon.ChatMsg dm : mMsgList) {
                    if (dm.search(searchQry)) {
                        mSearchList.add(dm);
                    }
                }

                mSearchQryStr = searchQry;
                // A new query with no matches leaves mSearchFocusPos as it was and shows nothing.
                // Only a repeated query with no matches shows the "Nothing found..." toast.
                if(mSearchList.size() != 0) {
                    mSearchFocusPos = mSearchList.size() - 1;
                    if (mSearchList.size() != 1) {
                        if (forward) {
                            ++mSearchFocusPos;
                        } else {
                            --mSearchFocusPos;
                        }

                        if (mSearchFocusPos < 0) {
                            mSearchFocusPos = mSearchList.size() - 1;
                        } else if (mSearchFocusPos >= mSearchList.size()) {
                            mSearchFocusPos = 0;
                        }
                    }
                    focusSearch(mSearchList.get(mSearchFocusPos).id);
                }
            }
        } else {
            mSearchFocusPos = -1;
            mSearchQryStr = "";
            mSearchList.clear();
        }
    }

    /**
     * Every row uses the same layout, whatever the view type. onBindViewHolder shows and hides its
     * parts per message.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_recycler_view_list_item
                , parent, false);

        return new MyViewHolder(view);
    }

    /**
     * Auto-advance after a clip ends. When the next row is an audio message and its view is laid
     * out, the player is set up on that row's controls one second later, starts, and the row is
     * rebound. It stops at the end of the list, at a row that is not audio, or when the next row
     * is off screen. The view is captured before the delay.
     */
    private void playNextPos(int currentPos) {
        int nextPos = currentPos + 1;
        if(nextPos < mMsgList.size()) {
            AppCommon.ChatMsg chat = mMsgList.get(nextPos);
            if(chat.type == AppCommon.ChatType.FtAudio) {
                View view = getViewByPosition(nextPos);
                if(view == null) return;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mInlinePlayer == null) {
                            mInlinePlayer = new InlineAudioPlayer();
                        }
                        ImageView ivPlayAudio = view.findViewById(R.id.cviIvPlayAudio);
                        SeekBar sbAudio = view.findViewById(R.id.cviSbAudio);
                        TextView tvPlayDuration = view.findViewById(R.id.cviTvPlayDuration);
                        mInlinePlayer.init(ivPlayAudio, sbAudio, tvPlayDuration, chat.ft.path, chat.id, nextPos);
                        mInlinePlayer.setListener(listener);
                        mInlinePlayer.play();
                        notifyItemChanged(nextPos);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns the laid-out item view at pos, or null. Null comes back when there is no
     * RecyclerView, when the layout manager is missing or is not a LinearLayoutManager (the
     * ClassCastException is caught), or when the row is not laid out.
     */
    public View getViewByPosition(int pos) {
        if(mRecyclerView == null) {
            return null;
        }

        try {
            LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
            if (layoutManager != null) {
                return layoutManager.findViewByPosition(pos);
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * The click and GIF callback for one row. It captures the bind position and the holder, and
     * re-reads the message through getItem(pos) on each event. Each bind creates fresh instances
     * for the views it wires.
     */
    private class OnCustomClickListener implements View.OnClickListener, GifImageView.OnGifImageListener {
        private final int pos;
        private final MyViewHolder holder;
        private OnCustomClickListener(int pos, MyViewHolder holder) {
            this.pos = pos;
            this.holder = holder;
        }

        /**
         * Dispatches by the id of the tapped view. Rows of a disabled or deleted group only
         * forward to the fragment's onListItemClick. Each handled case records an action name.
         * When none is recorded, because the id matched no case or a case broke early, the tap
         * falls back to onListItemClick while the fragment is active. tvInlinePlaySpeed, for
         * example, has a listener but no case, so it reaches that fallback.
         */
        @Override
        public void onClick(View view) {
            AppCommon.ChatMsg item = getItem(pos);
            if(item == null) return;

            AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(item.gid);
            if(group != null) {
                if(group.isEnabled == false || group.isDeleted == true) {
                    if(ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onListItemClick(pos);
                    }
                    return;
                }
            }

            String action = "";

            switch (view.getId()) {
                // Image taps. A sticker swaps the still image for the animated GIF view, and a
                // local .gif file does the same from its path; both record the row id with
                // saveChatViewSwitchId. Any other image opens the row through the fragment. In
                // selection mode such a tap does nothing here.
                case R.id.cviIvImage:
                    if(item.sticker != null) {
                        holder.ivImage.setVisibility(View.GONE);
                        holder.gifImageView.setVisibility(View.VISIBLE);
                        holder.gifImageView.setFocusable(false);
                        holder.gifImageView.setFocusableInTouchMode(false);
                        // This listener is passed as the GIF callback, so onGifImage can put the
                        // still image back.
                        StickerKeyboard.setGifImage(item.sticker, holder.gifImageView, this);
                        ChatViewRecyclerViewFragment.getThis().saveChatViewSwitchId(item.id);

                        action = "stickergif";
                    } else {
                        // ft.path must be non-null here. toLowerCase makes the .gif check ignore
                        // case.
                        if(item.ft != null && item.ft.path.toLowerCase().endsWith(".gif")) {
                            holder.ivImage.setVisibility(View.GONE);
                            holder.gifImageView.setVisibility(View.VISIBLE);
                            holder.gifImageView.setFocusable(false);
                            holder.gifImageView.setFocusableInTouchMode(false);
                            holder.gifImageView.setOnClickListener(new OnCustomClickListener(pos, holder));
                            StickerKeyboard.setGifImageFromPath(item.ft.path, holder.gifImageView, this);
                            ChatViewRecyclerViewFragment.getThis().saveChatViewSwitchId(item.id);

                            action = "imagegif";
                        } else {
                            if (mIsSelectionMode) {
                                action = "ivImage1";
                            } else {
                                if (ChatViewRecyclerViewFragment.isActive()) {
                                    ChatViewRecyclerViewFragment.getThis().onListItemClick(pos);
                                }
                                ChatViewRecyclerViewFragment.getThis().saveChatViewSwitchId(item.id);

                                action = "ivImage2";
                            }
                        }
                    }
                    break;

                case R.id.cvliGifImageView:
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onListItemClick(pos);
                    }
                    action = "cvliGifImageView";
                    break;

                case R.id.cviLlMsgLike:
                    // A like is sent only while the fragment is active and the user is still in
                    // the group. A like already recorded under the logged-in number only shows a
                    // toast. This handler does not change the counts on screen.
                    if(ChatViewRecyclerViewFragment.isActive() && MocaBridge.amIInGroup(item.gid)) {
                        if(item.likedList.contains(MainActivity.mLoginInfo.mobileNo) == true) {
                            ToastMgr.add(Lang.getText("W112", "You already Like this Message"), -1);
                        } else {
                            if (Moca.instance().makeIMAsLike(item.id, item.gid, true) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                ToastMgr.add(Lang.getText("W113", "Like"), -1);
                            } else {
                                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                            }
                        }
                    }
                    action = "msglike";
                    break;
                // Mirrors the like case, using the dislike list and false as the like flag.
                case R.id.cviLlMsgDislike:
                    if(ChatViewRecyclerViewFragment.isActive() && MocaBridge.amIInGroup(item.gid)) {
                        if(item.disLikedList.contains(MainActivity.mLoginInfo.mobileNo) == true) {
                            ToastMgr.add(Lang.getText("W114", "You already Dislike this Message"), -1);
                        } else {
                            if (Moca.instance().makeIMAsLike(item.id, item.gid, false) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                                ToastMgr.add(Lang.getText("W115", "Dislike"), -1);
                            } else {
                                ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), -1);
                            }
                        }
                    }
                    action = "msgdislike";
                    break;

                // For a forwarded message with link state 1, the hyperlink options for the
                // forwarded text open as well, before the usual row click.
                case R.id.cviRlMsgHolder:
                    if(item.forwardedMsg != null && item.hyperLinkState == 1) {
                        HyperlinkUtil.showHyperLinkOptionDialog(item.forwardedMsg.forwardMsg);
                    }
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        ChatViewRecyclerViewFragment.getThis().onListItemClick(pos);
                    }
                    action = "msgholder";
                    break;

                // Only group messages react to a tap on the name. It opens the per-member popup
                // built by showGroupContactPopupMenu.
                case R.id.cviTvDisplayName:
                    if(item.isGroup) {
                        if(ChatViewRecyclerViewFragment.isActive()) {
                            showGroupContactPopupMenu(true, item.phoneNumber);
                        }
                    }
                    action = "groupDisplayName";
                    break;

                // The play button. A missing file starts a download instead. Playback is refused
                // during a cellular or in-app call, and any picture-in-picture video is stopped
                // first. Then: a paused clip of this message resumes; an idle player starts this
                // clip; a playing clip of this message pauses; a different playing clip is stopped
                // and replaced by a new player on this row after 50 ms.
                case R.id.cviIvPlayAudio:
                    // Returning here skips the fallback row click.
                    if(item.ft == null) return;
                    if(FileUtils.isValidFile(item.ft.path) == false) {
                        MocaBridge.downloadFileByChat(item, true);
                    } else {
                        if(GsmPhoneStateListener.isActive(false) == true) {
                            ToastMgr.add(Lang.getText("W137", "Gsm call is Active"), -1);
                            return;
                        }
                        if(AppDataManager.getInstance().isThereActiveAVCall()) {
                            ToastMgr.add(Lang.getText("", "Call is active"), -1);
                            return;
                        }

                        if(ChatViewRecyclerViewFragment.isActive()) {
                            ChatViewRecyclerViewFragment.getThis().stopPicInPicVideo();
                        }

                        if(mInlinePlayer == null) {
                            mInlinePlayer = new InlineAudioPlayer();
                        }

                        if(mInlinePlayer.isPlaying() == false) {
                            if(mInlinePlayer.isSamePathAndId(item.ft.path, item.id)) {
                                mInlinePlayer.resume();
                            } else {
                                mInlinePlayer.init(holder.ivPlayAudio, holder.sbAudio, holder.tvPlayDuration, item.ft.path, item.id, pos);
                                mInlinePlayer.setListener(listener);
                                mInlinePlayer.play();
                            }
                        } else {
                            if(mInlinePlayer.isSamePathAndId(item.ft.path, item.id) == true) {
                                mInlinePlayer.pause();
                            } else {
                                mInlinePlayer.stop();
                                mInlinePlayer = null;

                                // If another path created a player during the 50 ms, that instance
                                // is set up here instead of a new one.
                                mHandler.postDelayed(()-> {
                                    if(mInlinePlayer == null) {
                                        mInlinePlayer = new InlineAudioPlayer();
                                    }
                                    mInlinePlayer.init(holder.ivPlayAudio, holder.sbAudio, holder.tvPlayDuration, item.ft.path, item.id, pos);
                                    mInlinePlayer.setListener(listener);
                                    mInlinePlayer.play();

                                },50);
                            }
                        }
                    }

                    action = "playaudio";
                    break;

                // In selection mode a tap on the quote panel does nothing. Otherwise the tap
                // follows what the panel previews. A status reply opens the status player if that
                // status still exists. A message reply scrolls to the original. A copy-quote
                // scrolls to its qid. A URL preview opens the link options.
                case R.id.cviRlReplyHolder:
                    if(mIsSelectionMode) {
                        if(ChatViewRecyclerViewFragment.isActive()) {
                            return;
                        }
                        break;
                    }
                    if(item.replyMsg != null && TextUtils.isEmpty(item.replyMsg.id) == false) {
                        if (item.replyMsg.type == ReplyMsg.ReplyType.MyStatus) {
                            if (MyStatusManager.getMyStatus(item.replyMsg.replySelf ?
                                    MainActivity.mLoginInfo.mobileNo : item.replyMsg.from, item.replyMsg.id) != null) {
                                if(ChatViewRecyclerViewFragment.isActive()) {
                                    MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusPlayer,
                                            ChatUtils.prepareInitValues("statusId", item.replyMsg.id,
                                                    "phoneNumber", item.replyMsg.from));
                                }
                            }
                        } else if(item.replyMsg.type == ReplyMsg.ReplyType.Reply) {
                            if (ChatViewRecyclerViewFragment.isActive()) {
                                ChatViewRecyclerViewFragment.getThis().focusReplyMsg(item.replyMsg.id);
                            }
                        }
                    } else if(item.quoteMsg != null) {
                        if(TextUtils.isEmpty(item.quoteMsg.qid) == false) {
                            if(ChatViewRecyclerViewFragment.isActive()) {
                                ChatViewRecyclerViewFragment.getThis().focusReplyMsg(item.quoteMsg.qid);
                            }
                        }
                    } else if(item.urlMsg != null && TextUtils.isEmpty(item.urlMsg.url) == false) {
                        HyperlinkUtil.showHyperLinkOptionDialog(item.urlMsg.url);
                    }
                    action = "replyHolder";
                    break;

                // The reply text opens link options for the first non-empty value among the reply
                // text, the URL and the quote's reply text.
                case R.id.cviTvReply:
                    if (ChatViewRecyclerViewFragment.isActive()) {
                        if(item.replyMsg != null && TextUtils.isEmpty(item.replyMsg.replyChatMsg) == false) {
                            HyperlinkUtil.showHyperLinkOptionDialog(item.replyMsg.replyChatMsg);
                        } else if(item.urlMsg != null && TextUtils.isEmpty(item.urlMsg.url) == false) {
                            HyperlinkUtil.showHyperLinkOptionDialog(item.urlMsg.url);
                        } else if(item.quoteMsg != null && TextUtils.isEmpty(item.quoteMsg.replyMsg) == false) {
                            HyperlinkUtil.showHyperLinkOptionDialog(item.quoteMsg.replyMsg);
                        }
                    }

                    action = "cviTvReply";
                    break;

                case R.id.cviTvMediaCaption:
                    // A caption with no full form (15 characters or fewer) stays as it is.
                    item.showMore = !item.showMore && item.uiFullCaption != null;
                    showChatCaption(item.showMore, holder, item);
                    action = "cviTvMediaCaption";
                    break;

                case R.id.cviTvJoinMeeting:
                    joinMeeting(pos);
                    action = "joinmeeting";
                    break;

                // The More info link of an unsupported message opens the chat info page for that
                // message.
                case R.id.cviTvVNSInfo:
                    if(ChatViewRecyclerViewFragment.isActive()) {
                        MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatInfo, item);
                    }
                    action = "vnsinfo";
                    break;
            }

            if(TextUtils.isEmpty(action)) {
                if (ChatViewRecyclerViewFragment.isActive()) {
                    ChatViewRecyclerViewFragment.getThis().onListItemClick(pos);
                }
            }
        }

        /**
         * Called back by the GIF helpers. State 0 puts the still image back and reattaches a click
         * listener, so a later tap can start the GIF again. Other states change nothing.
         */
        @Override
        public void onGifImage(String id, int state) {
            if(state == 0) {
                holder.ivImage.setVisibility(View.VISIBLE);
                holder.gifImageView.setVisibility(View.GONE);
                holder.ivImage.setOnClickListener(new OnCustomClickListener(pos, holder));
            }
        }
    }

    /**
     * Binds one row in three stages. Info rows get only the centred time line and return early.
     * Normal rows set alignment, bubble, name and footer, then run a content switch by type and a
     * layout switch by type ordinal. Deleted, recalled or failed messages show grey text and hide
     * extras. The status icon and selection tint follow for every row that is not an info row. One
     * layout serves every type, so each branch must reset any view an earlier bind could have
     * shown.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AppCommon.ChatMsg item = mMsgList.get(position);

        // Info and error rows put their HTML text in the time line and hide the bubble. An Info
        // row with msgAt -1 also shows the side lines around that text.
        if(item.isInfoErrType()) {
            holder.rlParentHolder.setVisibility(View.GONE);
            holder.llRlTimeHolder.setVisibility(View.VISIBLE);

            if(item.msgAt == -1 && item.type == AppCommon.ChatType.Info) {
                holder.leftView.setVisibility(View.VISIBLE);
                holder.rightView.setVisibility(View.VISIBLE);
            } else {
                holder.leftView.setVisibility(View.GONE);
                holder.rightView.setVisibility(View.GONE);
            }
            AppUtils.setTextAppearance(holder.tvChat, R.style.FontSmall);
            holder.tvMsgTime.setTextColor(Color.GRAY);
            holder.tvMsgTime.setText(Html.fromHtml(item.msg));
            holder.ivSelection.setVisibility(View.INVISIBLE);
            holder.ivUnreadIndicator.setVisibility(View.GONE);
            holder.llMsgHolderBg.setBackgroundResource(0);
            holder.llForwardedHolder.setVisibility(View.GONE);
            // Returning here skips setImStatus and the selection tint below.
            return;
        } else {
            holder.rlVNSRootHolder.setVisibility(View.GONE);
            holder.rlMeetingRootHolder.setVisibility(View.GONE);
            holder.rlParentHolder.setVisibility(View.VISIBLE);
            holder.llRlTimeHolder.setVisibility(View.GONE);

            // Own messages align to the end and others to the start. Both rules are set or removed
            // explicitly, because the layout params stay on the view across binds.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.llMsgHolderBg.getLayoutParams();
            if(item.isSelf) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_START);
                lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                lp.addRule(RelativeLayout.ALIGN_PARENT_START);
            }
            setChatBubble(item, holder);

            // The starred view always shows the name line with its "A > B" direction. Otherwise
            // only received group messages show the sender.
            if(mIsFromStarred) {
                holder.tvDisplayName.setVisibility(View.VISIBLE);
                holder.tvDisplayName.setText(Html.fromHtml(item.uiDisplayName));
            } else {
                if(item.isGroup == false || item.isSelf) {
                    holder.tvDisplayName.setVisibility(View.GONE);
                } else {
                    holder.tvDisplayName.setVisibility(View.VISIBLE);
                    holder.tvDisplayName.setText(Html.fromHtml(item.uiDisplayName));
                }
            }

            AppUtils.setTextAppearance(holder.tvChat, R.style.FontLarge);

            // This is the main path. The else branch at the end handles deleted, recalled and
            // failed-transfer messages.
            if(!item.isDeleted && !item.isRecalled && !item.isFtFailed) {
                holder.tvChat.setTextColor(Color.BLACK);

                // This first switch adjusts the bubble. Stickers and emoticons drop it, and text
                // and URL rows are capped at mMsgWidth.
                switch (item.type) {
                    case FtImage:
                    case FtAudio:
                    case FtFile:
                    case FtVideo:
                        break;

                    case Emoticon:
                    case Sticker:
                        holder.llMsgHolderBg.setBackgroundResource(0);
                        break;

                    case Msg:
                    case Url:
                        holder.tvChat.setMaxWidth(mMsgWidth);
                        setChatBubble(item, holder);
                        break;

                    default:
                        holder.tvChat.setMaxWidth(mMsgWidth);
                }

                holder.llForwardedHolder.setVisibility(item.isForwarded ? View.VISIBLE : View.GONE);
                holder.ivReview.setVisibility(item.isReviewSubmitted() ? View.VISIBLE : View.GONE);
                holder.ivEditMessage.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
                // The click listeners are recreated on each bind so that they carry this position.
                holder.rlMsgHolder.setOnClickListener(new OnCustomClickListener(position, holder));
                holder.tvDisplayName.setOnClickListener(new OnCustomClickListener(position, holder));
                holder.ivUnreadIndicator.setVisibility(mUnreadMsgIds.contains(item.id) ? View.VISIBLE : View.GONE);

                holder.llFooter.setVisibility(View.VISIBLE);
                holder.ivLocation.setVisibility(View.GONE);
                holder.ivImage.setOnClickListener(new OnCustomClickListener(position, holder));
                holder.ivStar.setVisibility(item.isStarred ? View.VISIBLE : View.GONE);
                holder.ivEditMessage.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
                holder.tvDeliveryTime.setText(item.uiMsgAt);
                holder.ivPlayAudio.setOnClickListener(new OnCustomClickListener(position, holder));
                holder.tvInlinePlaySpeed.setOnClickListener(new OnCustomClickListener(position, holder));

                // The like/dislike footer is hidden and its click handlers are cleared in both
                // branches.
                if(!item.isGroup || item.isInfoErrType() || item.status == AppCommon.ChatStatus.SendFailed) {
                    holder.llFooterMsgLike.setOnClickListener(null);
                    holder.llFooterMsgDisLike.setOnClickListener(null);
                    holder.llFooterLikeDislike.setVisibility(View.GONE);
                } else {
                    if(item.status == AppCommon.ChatStatus.Queued) {
                        holder.llFooterLikeDislike.setVisibility(View.GONE);
                        holder.llFooterMsgLike.setOnClickListener(null);
                        holder.llFooterMsgDisLike.setOnClickListener(null);
                    } else {
                        holder.llFooterLikeDislike.setVisibility(View.GONE);
                        holder.llFooterMsgLike.setOnClickListener(null);
                        holder.llFooterMsgDisLike.setOnClickListener(null);
                    }
                    holder.llFooterMsgLikeTxt.setText("("+item.likedList.size()+")");
                    holder.llFooterMsgDisLikeTxt.setText("("+item.disLikedList.size()+")");
                }

                // With no quote, the text and the quote panel are hidden up front. The type
                // switches below show them again when needed.
                if(item.quoteMsg == null) {
                    holder.tvChat.setVisibility(View.GONE);
                    holder.rlReplyHolder.setVisibility(View.GONE);
                }

                if(item.replyMsg != null && !TextUtils.isEmpty(item.replyMsg.fileType)) {
                    holder.rlReplyHolder.setVisibility(View.VISIBLE);
                } else {
                    holder.rlReplyHolder.setVisibility(View.GONE);
                }

                // This second switch loads the visual content for each type. The ordinal switch
                // further down then sizes the containers and sets the overlays.
                switch (item.type) {
                    case FtImage:
                    {
                        // An FtImage descriptor gets a load path only when the image is under the
                        // size limit and has a path. Without one, the generic image icon is shown
                        // tinted.
                        BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(position);
                        ImageView imageView = holder.ivImage;
                        if (bi == null || !bi.isPathAvail()) {
                            imageView.setImageResource(R.drawable.filepicker_image_icon);
                            imageView.setColorFilter(MainActivity.getColorAppIcon(false));
                        } else {
                            MainActivity.mBmLoader.loadBitmap(imageView, null, bi);
                            imageView.setColorFilter(null);
                        }
                        break;
                    }

                    case ClubbedFt: {
                        BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(position);

                        // A clubbed row needs four messages to fill its four tiles. With fewer, or
                        // with no descriptor, the placeholder shows. A clubbedMoreCount above 0
                        // appears as "+N".
                        if (bi == null || bi.getClubbedChats().size() < 4) {
                            holder.tvClubbedMore.setVisibility(View.GONE);
                            holder.ivImage.setImageResource(R.drawable.filepicker_image_icon);
                            holder.ivImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        } else {
                            ArrayList<AppCommon.ChatMsg> list = bi.getClubbedChats();
                            if (bi.clubbedMoreCount > 0) {
                                holder.tvClubbedMore.setVisibility(View.VISIBLE);
                                holder.tvClubbedMore.setText("+" + bi.clubbedMoreCount);
                            } else {
                                holder.tvClubbedMore.setVisibility(View.GONE);
                            }
                            // The overlay arrow follows the first tile: upload for own messages,
                            // download for received ones. It shows while any tile's file is
                            // missing.
                            holder.ivPlayIcon.setImageResource(list.get(0).isSelf ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download);
                            holder.ivPlayIcon.setVisibility(isInvalidPathAvail(list) ? View.VISIBLE : View.GONE);

                            MainActivity.mBmLoader.loadBitmap(holder.ivClubbedImageOne, null, getBitmapInfoByChat(list.get(0)));
                            MainActivity.mBmLoader.loadBitmap(holder.ivClubbedImageTwo, null, getBitmapInfoByChat(list.get(1)));
                            MainActivity.mBmLoader.loadBitmap(holder.ivClubbedImageThree, null, getBitmapInfoByChat(list.get(2)));
                            MainActivity.mBmLoader.loadBitmap(holder.ivClubbedImageFour, null, getBitmapInfoByChat(list.get(3)));

                            holder.ivImage.setColorFilter(null);
                        }
                        break;
                    }

                    case FtAudio: {
                        holder.rlAudio.setVisibility(View.VISIBLE);

                        // Own audio puts the sender photo at the start and the progress area at
                        // the end. Received audio mirrors this, placing the progress area before
                        // the photo.
                        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) holder.rlInlinePhotoHolder.getLayoutParams();
                        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) holder.rlInlineProgressHolder.getLayoutParams();
                        if (item.isSelf) {
                            lp1.removeRule(RelativeLayout.ALIGN_PARENT_END);
                            lp1.addRule(RelativeLayout.ALIGN_PARENT_START);
                            lp2.removeRule(RelativeLayout.ALIGN_PARENT_START);
                            lp2.addRule(RelativeLayout.ALIGN_PARENT_END);
                        } else {
                            lp1.removeRule(RelativeLayout.ALIGN_PARENT_START);
                            lp1.addRule(RelativeLayout.ALIGN_PARENT_END);
                            lp2.removeRule(RelativeLayout.END_OF);
                            lp2.addRule(RelativeLayout.START_OF, R.id.cviRlInlinePhotoHolder);
                        }

                        MainActivity.mBmLoader.loadBitmap(holder.ivInlinePhoto, holder.tvInlineChar, getBitmapInfoItem(position));
                        break;
                    }

                    case FtFile: {
                        holder.rlDocumentHolder.setVisibility(View.GONE);

                        if(item.isFtFileAvailable(false)) {
                            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(position));
                            holder.ivImage.setColorFilter(null);
                        } else {
                            holder.ivImage.setImageResource(getFileId(item));
                            holder.ivImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        }
                        break;
                    }

                    case FtVideo: {
                        if(item.isFtFileAvailable(true)) {
                            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(position));
                            holder.ivImage.setColorFilter(null);
                        } else {
                            holder.ivImage.setImageResource(R.drawable.filepicker_video_icon);
                            holder.ivImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        }
                        break;
                    }

                    case DocShare: {
                        if(item.isFtFileAvailable(false)) {
                            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(position));
                            holder.ivImage.setColorFilter(null);
                        } else {
                            holder.ivImage.setImageResource(R.drawable.filepicker_file_icon);
                            holder.ivImage.setColorFilter(MainActivity.getColorAppIcon(false));
                        }
                        break;
                    }

                    // A text message is drawn in one of three ways: as the unsupported-version
                    // panel, as a meeting card for a meeting template, or as HTML text. Link state
                    // 1 sends the text through HyperlinkUtil.
                    case Msg: {
                        if(item.verNotSupported) {
                            versionNotSupportedView(position, holder, item);
                        } else {
                            holder.tvChat.setVisibility(View.VISIBLE);
                            if(item.isMeetingTemplate) {
                                scheduleMeetingView(position, holder, item);
                            } else {
                                if(item.hyperLinkState == 1) {
                                    HyperlinkUtil.setHyperlink(holder.tvChat, item, Color.parseColor("#138eca"));
                                } else {
                                    holder.tvChat.setText(Html.fromHtml(item.uiMsg));
                                    AppUtils.setTextAppearance(holder.tvChat, R.style.FontLarge);
                                }
                            }
                        }
                        break;
                    }

                    case Url: {
                        urlMsgView(position, holder, item);
                        break;
                    }

                    case Emoticon: {
                        holder.tvChat.setVisibility(View.VISIBLE);
                        if(item.emojicon != null) {
                            holder.tvChat.setText(Html.fromHtml(item.uiMsg));
                            AppUtils.setTextAppearance(holder.tvChat, mFontEmoji);
                        }
                        break;
                    }

                    // A reply that quotes a file or a status gets the full preview panel. A plain
                    // reply shows only its text.
                    case ReplyMessage: {
                        holder.tvChat.setVisibility(View.VISIBLE);
                        if (item.replyMsg != null) {
                            if(TextUtils.isEmpty(item.replyMsg.fileType) == false) {
                                replyMsgView(position, holder, item);
                            } else {
                                String text = item.replyMsg.replyChatMsg;
                                holder.tvChat.setText(text);
                            }
                        }
                        break;
                    }

                    case CopyQuote: {
                        holder.tvChat.setVisibility(View.VISIBLE);
                        if (item.quoteMsg != null) {
                            copyQuoteView(position, holder, item);
                        }
                        break;
                    }

                    case ScheduleMeeting: {
                        scheduleMeetingView(position, holder, item);
                        break;
                    }

                    // Forwarded content is drawn by its original type. forwardMsgView may rewrite
                    // item.type, so later binds of this row take that type's own branch.
                    case ForwardMessage: {
                        if (item.forwardedMsg != null) {
                            forwardMsgView(position, holder, item);
                        }
                        break;
                    }

                    case ShareLocation:
                        if (item.shareLocation != null) {
                            showShareLocationView(holder, position, item.type, item.uiMsg);
                        }
                        break;

                    case ShareContact:
                        if (item.shareContact != null) {
                            showShareContactView(holder, item, item.uiMsg);
                        }
                        break;
                }

                // File-transfer rows show their size unless the formatted size is "0 KB".
                if (item.isFt()) {
                    if(item.ft != null && !item.ft.uiTotal.equals("0 KB")) {
                        holder.tvFileSize.setVisibility(View.VISIBLE);
                        holder.tvFileSize.setText(item.ft.uiTotal);
                    } else {
                        holder.tvFileSize.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvFileSize.setVisibility(View.GONE);
                }

                // switch on the AppCommon.ChatType ordinal
                switch (item.type.ordinal()) {
                    // Each ordinal branch sets the media container size and overlays for one group
                    // of types. The numbers depend on the declaration order of AppCommon.ChatType,
                    // so reordering that enum changes which branch a type takes.
                    case 3:
                    case 5:
                    case 6: {
                        // checkFiles picks the large box when an image can be drawn, and the small
                        // box otherwise.
                        boolean isImage = checkFiles(item);
                        setImageSize(isImage, holder.rlMediaHolder, holder.tvMediaCaption, item.type);

                        // A finished shared document with slides replaces the size text with a
                        // slide counter that starts at 1.
                        if(item.isDocShare()) {
                            if(item.ft.isCompleted && item.ft.slideCount > 0) {
                                holder.tvFileSize.setVisibility(View.VISIBLE);
                                holder.tvFileSize.setText(Lang.getText("", "  Slide : 1/%s  ", ""+item.ft.slideCount));
                            }
                        }

                        if(item.type == AppCommon.ChatType.DocShare) {
                            holder.ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        holder.gifImageView.setVisibility(View.GONE);

                        holder.tvChat.setVisibility(View.GONE);
                        holder.rlAudio.setVisibility(View.GONE);

                        holder.llClubbedImageHolder.setVisibility(View.GONE);
                        holder.rlMediaHolder.setVisibility(View.VISIBLE);

                        // During an active transfer the progress panel is centred over the media,
                        // the bar's maximum is the total size, and the image is dimmed to 80%
                        // opacity.
                        if (item.ft != null && item.ft.isTransferActive == true) {
                            holder.ivPlayIcon.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    (int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                    (int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size));
                            holder.rlProgressHolder.setLayoutParams(params);
                            params = (RelativeLayout.LayoutParams) holder.rlProgressHolder.getLayoutParams();
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            holder.rlProgressHolder.setVisibility(View.VISIBLE);
                            holder.pbLoader.setVisibility(View.VISIBLE);
                            holder.pbLoader.setMax((int) item.ft.total);
                            holder.pbLoader.setProgress((int) item.ft.transferred);
                            holder.tvProgress.setText(item.ft.uiProgressPercentage);
                            holder.tvFileSize.setVisibility(View.VISIBLE);
                            holder.tvFileSize.setText(item.ft.uiTotal);
                            holder.ivImage.setAlpha(.80f);
                        } else {
                            // Received media with only a thumbnail, or with an unfinished
                            // transfer, shows a download arrow over the dimmed image. Video that
                            // is ready shows a play icon. A ready .gif loads as a still image with
                            // a click listener that can start the animation.
                            if(item.isSelf == false && item.ft != null && FileUtils.isValidFile(item.ft.path) == false
                                    && FileUtils.isValidFile(item.ft.thumbnailPath)) {
                                holder.rlProgressHolder.setVisibility(View.GONE);
                                holder.ivPlayIcon.setVisibility(View.VISIBLE);
                                holder.ivPlayIcon.setImageResource(android.R.drawable.stat_sys_download);
                                holder.ivImage.setAlpha(.80f);
                            } else if (item.isSelf == false && item.ft != null && item.ft.isCompleted == false) {
                                holder.rlProgressHolder.setVisibility(View.GONE);
                                holder.ivPlayIcon.setVisibility(View.VISIBLE);
                                holder.ivPlayIcon.setImageResource(android.R.drawable.stat_sys_download);
                                holder.ivImage.setAlpha(.80f);
                            } else {
                                if (item.type == AppCommon.ChatType.FtVideo) {
                                    holder.rlProgressHolder.setVisibility(View.GONE);
                                    holder.ivPlayIcon.setVisibility(View.VISIBLE);
                                    holder.ivPlayIcon.setImageResource(android.R.drawable.ic_media_play);
                                    holder.ivImage.setAlpha(1f);
                                } else if (item.ft != null && item.ft.path.toLowerCase().endsWith(".gif")) {
                                    holder.rlProgressHolder.setVisibility(View.GONE);
                                    holder.ivPlayIcon.setVisibility(View.GONE);
                                    MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(position));
                                    holder.ivImage.setVisibility(View.VISIBLE);
                                    holder.gifImageView.setVisibility(View.GONE);
                                    holder.ivImage.setOnClickListener(new OnCustomClickListener(position, holder));
                                } else {
                                    holder.rlProgressHolder.setVisibility(View.GONE);
                                    holder.ivPlayIcon.setVisibility(View.GONE);
                                    holder.ivImage.setAlpha(1f);
                                }
                            }
                        }

                        showMediaCaption(holder, item, position);
                        break;
                    }

                    // This ordinal lays out the clubbed grid in a fixed box of
                    // chat_view_image_size on both sides, and hides the single-media views.
                    case 16: {
                        holder.rlDocumentHolder.setVisibility(View.GONE);
                        holder.gifImageView.setVisibility(View.GONE);
                        holder.tvChat.setVisibility(View.GONE);
                        holder.rlMediaHolder.setVisibility(View.VISIBLE);
                        holder.ivImage.setVisibility(View.GONE);
                        holder.llClubbedImageHolder.setVisibility(View.VISIBLE);
                        holder.rlAudio.setVisibility(View.GONE);

                        int width = (int) mContext.getResources().getDimension(R.dimen.chat_view_image_size);
                        int height = (int) mContext.getResources().getDimension(R.dimen.chat_view_image_size);
                        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);
                        holder.rlMediaHolder.setLayoutParams(params1);

                        holder.rlProgressHolder.setVisibility(View.GONE);
                        break;
                    }

                    // This ordinal lays out the inline audio row. A transfer in progress shows a
                    // spinner in place of the play button. A received clip not yet downloaded
                    // shows a download button with seeking disabled. A ready clip enables seeking
                    // and shows its duration.
                    case 4: {
                        holder.gifImageView.setVisibility(View.GONE);
                        holder.tvChat.setVisibility(View.GONE);
                        holder.llClubbedImageHolder.setVisibility(View.GONE);
                        holder.ivImage.setVisibility(View.GONE);
                        holder.rlMediaHolder.setVisibility(View.VISIBLE);
                        holder.rlAudio.setVisibility(View.VISIBLE);
                        holder.tvPlayDuration.setVisibility(View.GONE);
                        setImageSize(true, holder.rlMediaHolder, holder.tvMediaCaption, item.type);

                        if (item.ft.isTransferActive) {
                            holder.sbAudio.setEnabled(false);
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.ivPlayAudio.setVisibility(View.INVISIBLE);
                            holder.pbPlayAudio.setVisibility(View.VISIBLE);
                        } else if (item.isSelf == false && FileUtils.isValidFile(item.ft.path) == false
                                && FileUtils.isValidFile(item.ft.thumbnailPath)) {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.sbAudio.setEnabled(false);
                            holder.ivPlayAudio.setVisibility(View.VISIBLE);
                            holder.ivPlayIcon.setVisibility(View.GONE);
                            holder.ivPlayAudio.setImageResource(android.R.drawable.stat_sys_download);
                            holder.pbPlayAudio.setVisibility(View.GONE);
                        } else if (item.isSelf == false && item.ft.isCompleted == false) {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.sbAudio.setEnabled(false);
                            holder.ivPlayAudio.setVisibility(View.VISIBLE);
                            holder.ivPlayIcon.setVisibility(View.GONE);
                            holder.ivPlayAudio.setImageResource(android.R.drawable.stat_sys_download);
                            holder.pbPlayAudio.setVisibility(View.GONE);
                        } else {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.ivPlayIcon.setVisibility(View.GONE);
                            holder.sbAudio.setEnabled(true);
                            holder.sbAudio.setProgress(0);
                            holder.ivPlayAudio.setVisibility(View.VISIBLE);
                            holder.pbPlayAudio.setVisibility(View.GONE);
                            holder.ivPlayAudio.setImageResource(android.R.drawable.ic_media_play);
                            holder.tvPlayDuration.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(item.ft.uiDuration)) {
                                holder.tvPlayDuration.setText(item.ft.uiDuration);
                            }
                            // If the shared player holds this clip, it is attached to this row's
                            // views again after a rebind.
                            if (mInlinePlayer != null && mInlinePlayer.isSamePathAndId(item.ft.path, item.id)) {
                                mInlinePlayer.init(holder.ivPlayAudio, holder.sbAudio, holder.tvPlayDuration,
                                        item.ft.path, item.id, position);
                            }
                        }

                        showMediaCaption(holder, item, position);
                        break;
                    }

                    // This ordinal always uses CENTER_CROP and the large box. It has the same
                    // progress and download overlays as the first media branch, but does not
                    // change the image opacity.
                    case 2: {
                        holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.gifImageView.setVisibility(View.GONE);
                        holder.tvChat.setVisibility(View.GONE);
                        holder.rlAudio.setVisibility(View.GONE);
                        holder.llClubbedImageHolder.setVisibility(View.GONE);
                        holder.rlMediaHolder.setVisibility(View.VISIBLE);
                        setImageSize(true, holder.rlMediaHolder, holder.tvMediaCaption, item.type);

                        if (item.ft.isTransferActive) {
                            holder.ivPlayIcon.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    (int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                    (int) mContext.getResources().getDimension(R.dimen.chat_view_progress_bar_size));
                            holder.rlProgressHolder.setLayoutParams(params);
                            params = (RelativeLayout.LayoutParams) holder.rlProgressHolder.getLayoutParams();
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            holder.rlProgressHolder.setVisibility(View.VISIBLE);
                            holder.pbLoader.setVisibility(View.VISIBLE);
                            holder.pbLoader.setMax((int) item.ft.total);
                            holder.pbLoader.setProgress((int) item.ft.transferred);
                            holder.tvProgress.setText(item.ft.uiProgressPercentage);
                            holder.tvFileSize.setVisibility(View.VISIBLE);
                            holder.tvFileSize.setText(item.ft.uiTotal);
                        } else if (item.isSelf == false && FileUtils.isValidFile(item.ft.path) == false
                                && FileUtils.isValidFile(item.ft.thumbnailPath)) {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.ivPlayIcon.setVisibility(View.VISIBLE);
                            holder.ivPlayIcon.setImageResource(android.R.drawable.stat_sys_download);
                        } else if (item.isSelf == false && item.ft.isCompleted == false) {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.ivPlayIcon.setVisibility(View.VISIBLE);
                            holder.ivPlayIcon.setImageResource(android.R.drawable.stat_sys_download);
                        } else {
                            holder.rlProgressHolder.setVisibility(View.GONE);
                            holder.ivPlayIcon.setVisibility(View.GONE);
                        }

                        showMediaCaption(holder, item, position);
                        break;
                    }

                    // These two ordinals hand off to the sticker and location views.
                    case 7: {
                        showStickerView(holder, item, position);
                        break;
                    }

                    case 10: {
                        showLocationView(holder, position);
                        break;
                    }

                    // Every other type hides the media container and overlays.
                    default: {
                        holder.rlMediaHolder.setVisibility(View.GONE);
                        holder.llClubbedImageHolder.setVisibility(View.GONE);
                        holder.ivPlayIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                // A deleted, recalled or failed-transfer message shows only its uiMsg in grey,
                // with the decorations hidden.
                holder.tvChat.setVisibility(View.VISIBLE);
                holder.tvChat.setText(item.uiMsg);
                holder.tvChat.setTextColor(Color.GRAY);

                holder.tvDeliveryTime.setText(item.uiMsgAt);
                holder.rlMediaHolder.setVisibility(View.GONE);
                holder.tvMediaCaption.setVisibility(View.GONE);
                holder.ivLocation.setVisibility(View.GONE);
                holder.ivStar.setVisibility(View.GONE);
                holder.rlReplyHolder.setVisibility(View.GONE);
                holder.rlBuddyHolder.setVisibility(View.GONE);
                holder.ivUnreadIndicator.setVisibility(View.GONE);
                holder.ivEditMessage.setVisibility(View.GONE);
                holder.llFooterMsgLike.setOnClickListener(null);
                holder.llFooterMsgDisLike.setOnClickListener(null);
                holder.llFooterLikeDislike.setVisibility(View.GONE);
                holder.llForwardedHolder.setVisibility(View.GONE);
            }
        }

        // ivPlayIcon is passed as the retry view, so a failed send shows the upload icon there.
        setImStatus(item, holder.ivStatus, holder.ivPlayIcon, holder.tvDeliveryTime, false);

        // Selected rows get the theme's selection colour. The check mark appears only when the
        // last setSelection call was not a search focus.
        if(mSelectedItemsIds.contains(item.id)) {
            holder.rlParentHolder.setBackgroundColor(CustomTheme.getInstance().getRowSelection());
            if (mIsFocus) {
                holder.ivSelection.setVisibility(View.GONE);
            } else {
                holder.ivSelection.setVisibility(View.VISIBLE);
                holder.ivSelection.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
            }
        } else {
            holder.rlParentHolder.setBackgroundColor(Color.TRANSPARENT);
            holder.ivSelection.setVisibility(View.INVISIBLE);
        }

        // A non-recyclable holder is not returned to RecyclerView's pool for another position, so
        // state from this bind never reaches a different row. Each new position inflates a fresh
        // layout instead.
        holder.setIsRecyclable(false);
    }

    /**
     * A caption shows only when AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX is on and uiCaption is
     * non-empty. Each bind collapses the caption to its short form by resetting showMore.
     */
    private void showMediaCaption(MyViewHolder holder, AppCommon.ChatMsg item, int pos) {
        if(AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX && !TextUtils.isEmpty(item.uiCaption)) {
            holder.tvMediaCaption.setText(item.uiCaption);
            holder.tvMediaCaption.setOnClickListener(new OnCustomClickListener(pos, holder));
            holder.tvMediaCaption.setVisibility(View.VISIBLE);
            item.showMore = false;
            showChatCaption(false, holder, item);
        } else {
            holder.tvMediaCaption.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the short or the full caption through View.post, so the text goes in from the view's
     * message queue. An expanded caption allows up to 48 lines.
     */
    private void showChatCaption(boolean showMore, MyViewHolder holder, AppCommon.ChatMsg item) {
        holder.tvMediaCaption.post(new Runnable() {
            @Override
            public void run() {
                if(showMore) {
                    holder.tvMediaCaption.setMaxLines(48);
                    holder.tvMediaCaption.setText(item.uiFullCaption);
                } else {
                    holder.tvMediaCaption.setText(item.uiCaption);
                }
            }
        });
    }

    /**
     * Replaces the text with the unsupported-version panel. Outside the chat info page, an
     * underlined More info link opens that page through OnCustomClickListener.
     */
    private void versionNotSupportedView(int position, MyViewHolder holder, AppCommon.ChatMsg item) {
        holder.tvChat.setVisibility(View.GONE);
        holder.rlVNSRootHolder.setVisibility(View.VISIBLE);

        holder.tvVNSTitle.setText(item.uiMsg);
        if(mIsChatInfoPage) {
            holder.tvVNSInfo.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder content = new SpannableStringBuilder("More info");
            content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvVNSInfo.setText(content, TextView.BufferType.SPANNABLE);
            holder.tvVNSInfo.setLinkTextColor(Color.BLUE);
            holder.tvVNSInfo.setOnClickListener(new OnCustomClickListener(position, holder));
        }
    }

    /**
     * Stickers are drawn into ivImage at the sticker size with FIT_XY. GIF and still stickers both
     * load the stored descriptor as a still image. Only GIF stickers get a tap listener, which
     * starts the animation.
     */
    private void showStickerView(MyViewHolder holder, AppCommon.ChatMsg item, int pos) {
        setStickerImageSize(true, holder.rlMediaHolder);
        if(item.quoteMsg != null) {
            String text = TextUtils.isEmpty(item.quoteMsg.replyMsg) ? item.uiMsg : item.quoteMsg.replyMsg;
            holder.tvChat.setText(Html.fromHtml(text));
            setChatBubble(item, holder);
        }
        holder.rlMediaHolder.setVisibility(View.VISIBLE);
        holder.rlAudio.setVisibility(View.GONE);
        holder.rlProgressHolder.setVisibility(View.GONE);
        holder.ivPlayIcon.setVisibility(View.GONE);
        holder.tvChat.setVisibility(View.GONE);
        holder.ivImage.setBackground(null);
        holder.llClubbedImageHolder.setVisibility(View.GONE);
        holder.ivImage.setColorFilter(null);
        holder.ivImage.setScaleType(ImageView.ScaleType.FIT_XY);
        if (item.sticker != null && item.sticker.isGif) {
            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(pos));
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.gifImageView.setVisibility(View.GONE);
            holder.ivImage.setOnClickListener(new OnCustomClickListener(pos, holder));
        } else {
            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, getBitmapInfoItem(pos));
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.gifImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the meeting card when the message has parsed meeting data. An active meeting gets a
     * tappable, underlined Join meeting link; otherwise the card says "Meeting expired". Without
     * meeting data the row falls back to HTML text.
     */
    private void scheduleMeetingView(int position, MyViewHolder holder, AppCommon.ChatMsg item) {
        if(item.scheduleMeeting != null) {
            holder.tvChat.setVisibility(View.GONE);
            holder.rlMeetingRootHolder.setVisibility(View.VISIBLE);

            holder.tvMeetingTitle.setText("Title : "+item.scheduleMeeting.title);
            holder.tvMeetingHost.setText("Host : "+item.scheduleMeeting.host);
            holder.tvMeetingTime.setText("Time : "+item.scheduleMeeting.uiTime);

            if(item.scheduleMeeting.isActive) {
                String text = Lang.getText("", "Join meeting");
                SpannableStringBuilder content = new SpannableStringBuilder(text);
                content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvJoinMeeting.setText(content, TextView.BufferType.SPANNABLE);
                holder.tvJoinMeeting.setLinkTextColor(Color.BLUE);
                holder.tvJoinMeeting.setOnClickListener(new OnCustomClickListener(position, holder));
            } else {
                holder.tvJoinMeeting.setText(Lang.getText("", "Meeting expired"));
                holder.tvJoinMeeting.setOnClickListener(null);
            }

            holder.tvJoinMeeting.setTextColor(Color.BLUE);
        } else {
            holder.tvChat.setVisibility(View.VISIBLE);
            holder.rlMeetingRootHolder.setVisibility(View.GONE);
            holder.tvChat.setText(Html.fromHtml(item.uiMsg));
        }
    }

    /**
     * Draws a forwarded message by its original type. For Sticker, ShareLocation, ShareContact,
     * ScheduleMeeting and Url it parses a missing payload from forwardMsg and overwrites item.type
     * with the forwarded type; the item lives in mMsgList, so this persists. Sticker and
     * ShareLocation also build a fresh descriptor and swap it in with setBitmapInfo. Any other
     * type loads the stored descriptor when it points at a valid image.
     */
    private void forwardMsgView(int position, MyViewHolder holder, AppCommon.ChatMsg item) {
        if(item.forwardedMsg.type == AppCommon.ChatType.Msg) {
            if (item.hyperLinkState == 1) {
                HyperlinkUtil.setHyperlink(holder.tvChat, item.uiMsg, Color.parseColor("#138eca"));
            } else {
                holder.tvChat.setText(Html.fromHtml(item.uiMsg));
            }
            holder.tvChat.setVisibility(View.VISIBLE);
        } else if(item.forwardedMsg.type == AppCommon.ChatType.CopyQuote) {
            String msg = item.uiMsg;
            holder.tvChat.setText(Html.fromHtml(msg));
            holder.tvChat.setVisibility(View.VISIBLE);
        } else if(item.forwardedMsg.type == AppCommon.ChatType.ReplyMessage) {
            String msg = item.uiMsg;
            holder.tvChat.setText(Html.fromHtml(msg));
            holder.tvChat.setVisibility(View.VISIBLE);
        } else if(item.forwardedMsg.type == AppCommon.ChatType.Sticker) {
            BitmapLoadingProcess.BitmapInfo bi = new BitmapLoadingProcess.BitmapInfo(item.id, position, R.drawable.ic_default_sticker);
            bi.setSize(PIC_SIZE, PIC_SIZE);
            bi.setDownloadPathOrUri(item.sticker != null ? item.sticker.filePath : null, null);
            bi.setType(item.forwardedMsg.type);
            setBitmapInfo(position, bi);
            item.type = item.forwardedMsg.type;
            if(item.sticker != null) {
                showStickerView(holder, item, position);
            }
        } else if(item.forwardedMsg.type == AppCommon.ChatType.Emoticon) {
            holder.tvChat.setVisibility(View.VISIBLE);
            holder.tvChat.setText(Html.fromHtml(item.uiMsg));
            AppUtils.setTextAppearance(holder.tvChat, mFontEmoji);
        } else if(item.forwardedMsg.type == AppCommon.ChatType.ShareLocation) {
            if(item.shareLocation == null) {
                item.shareLocation = ShareLocation.get(item.forwardedMsg.forwardMsg);
            }

            BitmapLoadingProcess.BitmapInfo bi = new BitmapLoadingProcess.BitmapInfo(item.id, position, -1);
            bi.setDefaultResId(R.drawable.ic_location);
            bi.setSize(PIC_SIZE, PIC_SIZE);
            if(item.shareLocation != null) {
                String url = item.shareLocation.getStaticMapUrl(item.shareLocation.lat, item.shareLocation.lgn, item.shareLocation.zoomLevel);
                // An empty map URL returns before the descriptor swap and the type rewrite, so the
                // item keeps its forwarded type.
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                bi.setDownloadPathOrUri(FileUtils.generateMapIconForURL(item.id, url), null);
            }
            bi.setType(item.forwardedMsg.type);
            setBitmapInfo(position, bi);

            item.type = item.forwardedMsg.type;

            if(item.shareLocation != null) {
                showShareLocationView(holder, position, item.forwardedMsg.type, item.shareLocation.getDisplayMsg());
            }
        } else if(item.forwardedMsg.type == AppCommon.ChatType.ShareContact) {
            if(item.shareContact == null) {
                item.shareContact = ShareContact.get(item.forwardedMsg.forwardMsg);
            }
            item.type = item.forwardedMsg.type;

            if(item.shareContact != null) {
                showShareContactView(holder, item, item.shareContact.getDisplayMsg());
            }
        } else if(item.forwardedMsg.type == AppCommon.ChatType.ScheduleMeeting) {
            if(item.scheduleMeeting == null) {
                item.scheduleMeeting = ScheduleMeeting.get(item.forwardedMsg.forwardMsg);
            }
            item.type = item.forwardedMsg.type;

            if(item.scheduleMeeting != null) {
                scheduleMeetingView(position, holder, item);
            }
        } else if(item.forwardedMsg.type == AppCommon.ChatType.Url) {
            if(item.urlMsg == null) {
                item.urlMsg = UrlMsg.get(item.forwardedMsg.forwardMsg);
            }
            item.type = item.forwardedMsg.type;

            if(item.urlMsg != null) {
                urlMsgView(position, holder, item);
            }
        } else {
            BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(position);
            if(bi != null && !TextUtils.isEmpty(bi.getPath()) && BitmapUtils.isValidImage(bi.getPath())) {
                MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, bi);
                setImageSize(true, holder.rlMediaHolder, holder.tvMediaCaption, item.type);
                holder.tvChat.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns a tinted copy of a drawable through BitmapUtils. The holder uses it for the
     * forwarded icon.
     */
    private Drawable getDrawable(int id, int col) {
        return BitmapUtils.getColorFilter(id, -1, col);
    }

    private void setChatBubble(AppCommon.ChatMsg item, MyViewHolder holder) {
        if(item.isSelf) {
            holder.llMsgHolderBg.setBackgroundResource(R.drawable.bubble_outgoing);
        } else {
            holder.llMsgHolderBg.setBackgroundResource(R.drawable.bubble_incoming);
        }
    }

    /**
     * Shows a shared contact. A known contact with a downloaded picture shows that picture;
     * otherwise the tinted profile icon shows. For any other type ivLocation is hidden. The text
     * is always set from msg as HTML.
     */
    private void showShareContactView(MyViewHolder holder, AppCommon.ChatMsg item, String msg) {
        holder.tvChat.setVisibility(View.VISIBLE);
        holder.ivLocation.setVisibility(View.VISIBLE);
        if(item.type == AppCommon.ChatType.ShareContact) {
            if(item.shareContact != null) {
                if(!TextUtils.isEmpty(item.shareContact.number)) {
                    AppCommon.MyContact c1 = AppDataManager.getInstance().getMyContact(item.shareContact.number);
                    if(c1 != null) {
                        String path = c1.downloadedPath;
                        if(TextUtils.isEmpty(path)) {
                            holder.ivLocation.setImageResource(R.drawable.profile_icon);
                            holder.ivLocation.setColorFilter(MainActivity.getColorAppIcon(false));
                        } else {
                            MainActivity.mBmLoader.loadBitmap(holder.ivLocation, path, R.drawable.profile_icon, false);
                            holder.ivLocation.setColorFilter(null);
                        }
                    } else {
                        holder.ivLocation.setImageResource(R.drawable.profile_icon);
                        holder.ivLocation.setColorFilter(MainActivity.getColorAppIcon(false));
                    }
                }
            }
        } else {
            holder.ivLocation.setVisibility(View.GONE);
        }

        holder.tvChat.setText(Html.fromHtml(msg));
    }

    /**
     * Called from the ordinal switch. With a valid map image in the descriptor, the media area
     * shows and the text is hidden; otherwise the text stays. The image itself is loaded earlier,
     * by showShareLocationView in the type switch.
     */
    private void showLocationView(MyViewHolder holder, int pos) {
        BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(pos);
        if(bi != null && !TextUtils.isEmpty(bi.getPath()) && BitmapUtils.isValidImage(bi.getPath())) {
            holder.tvChat.setVisibility(View.GONE);
            holder.ivImage.setVisibility(View.VISIBLE);
            holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.rlMediaHolder.setVisibility(View.VISIBLE);

            holder.llClubbedImageHolder.setVisibility(View.GONE);
        } else {
            holder.tvChat.setVisibility(View.VISIBLE);
            holder.llClubbedImageHolder.setVisibility(View.GONE);
            holder.rlMediaHolder.setVisibility(View.GONE);
        }

        holder.gifImageView.setVisibility(View.GONE);
        holder.llClubbedImageHolder.setVisibility(View.GONE);
        holder.rlAudio.setVisibility(View.GONE);
        holder.rlProgressHolder.setVisibility(View.GONE);
        holder.ivPlayIcon.setVisibility(View.GONE);
    }

    /**
     * Replaces the descriptor for bi.id. It removes the nearest entry with that id, searching from
     * the end, and inserts bi at pos. When the old entry sat at pos, alignment with mMsgList is
     * unchanged. An empty list returns at once, and any exception, such as pos beyond the size
     * after the removal, is swallowed.
     */
    private void setBitmapInfo(int pos, BitmapLoadingProcess.BitmapInfo bi) {
        if(mBitmapInfos.size() == 0) return;

        try {
            BitmapLoadingProcess.BitmapInfo oldBi;
            for (int index = mBitmapInfos.size() - 1; index >= 0; --index) {
                oldBi = mBitmapInfos.get(index);
                if (bi.id.equals(oldBi.id)) {
                    mBitmapInfos.remove(oldBi);
                    break;
                }
            }
            mBitmapInfos.add(pos, bi);
        } catch (Exception e2) {}
    }

    /**
     * Uses the map snapshot when the descriptor points at a valid image. Otherwise the location
     * icon shows beside the display text.
     */
    private void showShareLocationView(MyViewHolder holder, int pos, AppCommon.ChatType type, String displayMsg) {
        BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(pos);
        if(bi != null && !TextUtils.isEmpty(bi.getPath()) && BitmapUtils.isValidImage(bi.getPath())) {
            MainActivity.mBmLoader.loadBitmap(holder.ivImage, null, bi);
            setImageSize(true, holder.rlMediaHolder, holder.tvMediaCaption, type);
        } else {
            holder.ivLocation.setVisibility(View.VISIBLE);
            holder.ivLocation.setImageResource(R.drawable.ic_location);
            holder.ivLocation.setColorFilter(MainActivity.getColorAppIcon(false));
            holder.tvChat.setText(Html.fromHtml(displayMsg));
            holder.tvChat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the media container and the caption width. FtFile always gets the small width; other
     * types get the image or small width depending on isImage. Audio takes its height from
     * chat_view_audio_size; every other type is square. New LayoutParams replace the old ones, so
     * any layout rules they carried are dropped.
     */
    private void setImageSize(boolean isImage, RelativeLayout rlMediaHolder, TextView tvMediaCaption, AppCommon.ChatType type) {
        int width = (int) (type == AppCommon.ChatType.FtFile ? mContext.getResources().getDimension(R.dimen.chat_view_no_image_size) :
                isImage ?
                mContext.getResources().getDimension(R.dimen.chat_view_image_size) :
                mContext.getResources().getDimension(R.dimen.chat_view_no_image_size));
        if (type == AppCommon.ChatType.FtAudio) {
            int height = (int) mContext.getResources().getDimension(R.dimen.chat_view_audio_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            rlMediaHolder.setLayoutParams(params);
            tvMediaCaption.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            int height = (int) width;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            rlMediaHolder.setLayoutParams(params);
            tvMediaCaption.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Makes the container square at the sticker size, or at the small size when isImage is false.
     */
    private void setStickerImageSize(boolean isImage, RelativeLayout rlMediaHolder) {
        int width = (int) (isImage ? mContext.getResources().getDimension(R.dimen.chat_view_sticker_size) :
                mContext.getResources().getDimension(R.dimen.chat_view_no_image_size));
        int height = width;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        rlMediaHolder.setLayoutParams(params);
    }

    /**
     * Fills the quote panel for a reply. The header names the author, in "%s - Status" form for
     * status replies. The bar is coloured from a hash of the sender's number. The time, a type
     * line and the descriptor's thumbnail follow, then the reply text. Text replies load the
     * thumbnail but keep it hidden, and sticker replies show the file name. The separator copies
     * rlBuddyHolder's current height, which is 0 before that view is laid out.
     */
    private void replyMsgView(int pos, MyViewHolder holder, AppCommon.ChatMsg item) {
        AppUtils.setTextAppearance(holder.tvStatusReply, R.style.FontLarge);
        holder.tvStatusReply.setTextColor(Color.BLACK);
        holder.tvChat.setVisibility(View.GONE);
        holder.rlReplyHolder.setVisibility(View.VISIBLE);
        holder.tvBuddyName.setVisibility(View.VISIBLE);

        holder.rlBuddyHolder.setBackground(BitmapUtils.getCurvedRect(AppUtils.getResourceColor(R.color.colorLightGrey), 5));
        if(item.replyMsg.type == ReplyMsg.ReplyType.MyStatus) {
            holder.tvBuddyName.setText(Lang.getText("", "%s - Status",
                    item.replyMsg.replySelf ? Lang.getText("V394", "You") : item.replyMsg.uiDisplayName));
        } else {
            if(item.replyMsg.type == ReplyMsg.ReplyType.Reply) {
                holder.tvBuddyName.setText(item.replyMsg.uiDisplayName);
            }
        }
        holder.vSeparator.setVisibility(View.VISIBLE);

        int color = AppDataManager.getHashColor(item.phoneNumber);
        holder.vSeparator.setBackground(BitmapUtils.getCurvedRectSide(color, 5, 0));

        holder.tvBuddyName.setTextColor(color);
        holder.tvStatusTime.setVisibility(TextUtils.isEmpty(item.replyMsg.uiTime) ? View.GONE : View.VISIBLE);
        holder.tvStatusTime.setText(item.replyMsg.uiTime);

        BitmapLoadingProcess.BitmapInfo bi = getBitmapInfoItem(pos);
        // fileType must be non-null here. onBindViewHolder checks that it is non-empty before
        // calling this method.
        if(item.replyMsg.fileType.equalsIgnoreCase("text")) {
            holder.tvStatusType.setText(item.replyMsg.text);
            MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto ,null, bi);
            holder.ivStatusPhoto.setVisibility(View.GONE);
        } else if(item.replyMsg.fileType.equalsIgnoreCase("sticker")) {
            holder.tvStatusType.setText(item.replyMsg.fileName);
            holder.ivStatusPhoto.setVisibility(View.VISIBLE);
            MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto ,null, bi);
        } else {
            if(item.replyMsg.type == ReplyMsg.ReplyType.MyStatus) {
                holder.tvStatusType.setText(item.replyMsg.fileType);
            } else if(item.replyMsg.type == ReplyMsg.ReplyType.Reply) {
                if(!TextUtils.isEmpty(item.replyMsg.caption)) {
                    holder.tvStatusType.setText(item.replyMsg.caption);
                } else {
                    holder.tvStatusType.setText(item.replyMsg.fileName);
                }
            }
            MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto ,null, bi);
            holder.ivStatusPhoto.setVisibility(View.VISIBLE);
        }

        if(item.hyperLinkState == 1) {
            HyperlinkUtil.setHyperlink(holder.tvStatusReply, item.replyMsg.replyChatMsg, Color.parseColor("#138eca"));
        } else {
            holder.tvStatusReply.setText(Html.fromHtml(item.replyMsg.replyChatMsg));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.width = ScreenInfo.getDPIvalue(4);
        params.height = holder.rlBuddyHolder.getHeight();
        holder.vSeparator.setLayoutParams(params);

        // The panel width follows mMsgWidth. Before updateChatMsgWidth has run it is -1, which
        // equals ViewGroup.LayoutParams.MATCH_PARENT.
        params = new RelativeLayout.LayoutParams(mMsgWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rlReplyHolder.setLayoutParams(params);
        holder.tvStatusReply.setOnClickListener(new OnCustomClickListener(pos, holder));
        holder.rlReplyHolder.setOnClickListener(new OnCustomClickListener(pos, holder));
    }

    /**
     * Builds the link preview panel: title, author, time and link, each falling back to the
     * message's own fields. The preview image path comes from FileUtils.generateIconTitleFromUrl,
     * with this adapter as listener. A finished download therefore reaches onAsyncStatus, which
     * rebinds the row. Until the file exists, the image stays hidden.
     */
    private void urlMsgView(int pos, MyViewHolder holder, AppCommon.ChatMsg item) {
        if(item.urlMsg == null) return;
        AppUtils.setTextAppearance(holder.tvStatusReply, R.style.FontLarge);
        holder.tvStatusReply.setTextColor(Color.BLACK);
        holder.tvChat.setVisibility(View.GONE);
        holder.rlReplyHolder.setVisibility(View.VISIBLE);
        holder.tvBuddyName.setVisibility(View.VISIBLE);

        holder.rlBuddyHolder.setBackground(BitmapUtils.getCurvedRect(AppUtils.getResourceColor(R.color.colorLightGrey), 5));
        if(TextUtils.isEmpty(item.urlMsg.uiDisplayName) == false) {
            holder.tvBuddyName.setText(item.urlMsg.uiDisplayName);
        } else {
            holder.tvBuddyName.setText(item.isSelf ? "You" : item.displayName);
        }
        if(TextUtils.isEmpty(item.urlMsg.title) == false) {
            holder.tvStatusType.setText(Html.fromHtml(item.urlMsg.title));
        } else {
            holder.tvStatusType.setText(item.uiMsg);
        }

        holder.vSeparator.setVisibility(View.VISIBLE);

        int color = AppDataManager.getHashColor(item.phoneNumber);
        holder.vSeparator.setBackground(BitmapUtils.getCurvedRectSide(color, 5, 0));

        holder.tvBuddyName.setTextColor(color);
        if(TextUtils.isEmpty(item.urlMsg.uiMsgAt) == false) {
            holder.tvStatusTime.setText(item.urlMsg.uiMsgAt);
        } else {
            holder.tvStatusTime.setText(item.uiMsgAt);
        }

        holder.ivStatusPhoto.setVisibility(View.VISIBLE);
        if(item.hyperLinkState == 1 && item.urlMsg != null) {
            HyperlinkUtil.setHyperlink(holder.tvStatusReply, item.urlMsg.url, Color.parseColor("#138eca"));
        } else {
            holder.tvStatusReply.setText(Html.fromHtml(item.uiMsg));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.width = ScreenInfo.getDPIvalue(4);
        params.height = holder.rlBuddyHolder.getHeight();
        holder.vSeparator.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(mMsgWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rlReplyHolder.setLayoutParams(params);
        holder.tvStatusReply.setOnClickListener(new OnCustomClickListener(pos, holder));
        holder.rlReplyHolder.setOnClickListener(new OnCustomClickListener(pos, holder));

        String path = FileUtils.generateIconTitleFromUrl(item, this);
        if(TextUtils.isEmpty(path) == false && FileUtils.isValidFile(path)) {
            holder.ivStatusPhoto.setVisibility(View.VISIBLE);
            MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto, path, R.drawable.profile_icon, false);
        } else {
            holder.ivStatusPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the quote panel for copy-quote messages. When the quoted message is found locally, a
     * location shows its map snapshot and a contact shows their picture. Other types, and ids that
     * are not found, hide the image. The reply text falls back to uiMsg when the quote has none.
     */
    private void copyQuoteView(int pos, MyViewHolder holder, AppCommon.ChatMsg item) {
        holder.tvChat.setVisibility(View.GONE);
        holder.rlReplyHolder.setVisibility(View.VISIBLE);
        holder.rlBuddyHolder.setBackground(BitmapUtils.getCurvedRect(AppUtils.getResourceColor(R.color.colorLightGrey), 5));

        int color = AppDataManager.getHashColor(item.phoneNumber);
        holder.vSeparator.setBackground(BitmapUtils.getCurvedRectSide(color, 5, 0));
        holder.tvBuddyName.setTextColor(color);
        holder.vSeparator.setVisibility(View.VISIBLE);
        holder.tvBuddyName.setVisibility(View.VISIBLE);
        holder.tvBuddyName.setText(item.quoteMsg.uiDisplayName);
        holder.tvStatusType.setText(Html.fromHtml(item.quoteMsg.quoteMsg));

        if (item.quoteMsg.qid != null) {
            AppCommon.ChatMsg m = AppDataManager.getInstance().getChatMsg(item.phoneNumber, item.gid, item.quoteMsg.qid);
            if(m != null) {
                if(m.type == AppCommon.ChatType.ShareLocation) {
                    if(m.shareLocation != null) {
                        String url = m.shareLocation.getStaticMapUrl(m.shareLocation.lat, m.shareLocation.lgn, m.shareLocation.zoomLevel);
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }

                        String path = FileUtils.generateMapIconForURL(m.id, url);
                        if(TextUtils.isEmpty(path)) {
                            holder.ivStatusPhoto.setImageResource(R.drawable.ic_location);
                            holder.ivStatusPhoto.setColorFilter(MainActivity.getColorAppIcon(false));
                        } else{
                            holder.ivStatusPhoto.setColorFilter(null);
                            MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto, path, R.drawable.ic_location, false);
                        }
                    }
                } else if(m.type == AppCommon.ChatType.ShareContact) {
                    if(m.shareContact != null) {
                        if(!TextUtils.isEmpty(m.shareContact.number)) {
                            AppCommon.MyContact c1 = AppDataManager.getInstance().getMyContact(m.shareContact.number);
                            if(c1 != null) {
                                String path = c1.downloadedPath;
                                if(TextUtils.isEmpty(path)) {
                                    holder.ivStatusPhoto.setImageResource(R.drawable.profile_icon);
                                    holder.ivStatusPhoto.setColorFilter(MainActivity.getColorAppIcon(false));
                                } else {
                                    MainActivity.mBmLoader.loadBitmap(holder.ivStatusPhoto, path, R.drawable.profile_icon, false);
                                    holder.ivStatusPhoto.setColorFilter(null);
                                }
                            } else {
                                holder.ivStatusPhoto.setImageResource(R.drawable.profile_icon);
                                holder.ivStatusPhoto.setColorFilter(MainActivity.getColorAppIcon(false));
                            }
                        }
                    }
                } else {
                    holder.ivStatusPhoto.setVisibility(View.GONE);
                }
            } else {
                holder.ivStatusPhoto.setVisibility(View.GONE);
            }
        }
        holder.tvStatusTime.setVisibility(View.VISIBLE);
        holder.tvStatusTime.setText(item.quoteMsg.uiTime);
        AppUtils.setTextAppearance(holder.tvStatusReply, R.style.FontLarge);
        holder.tvStatusReply.setTextColor(Color.BLACK);

        if(item.hyperLinkState == 1) {
            HyperlinkUtil.setHyperlink(holder.tvStatusReply, item.quoteMsg.replyMsg, Color.parseColor("#138eca"));
        } else {
            String restMsg = TextUtils.isEmpty(item.quoteMsg.replyMsg) ? item.uiMsg : item.quoteMsg.replyMsg;
            holder.tvStatusReply.setText(Html.fromHtml(restMsg));
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.width = ScreenInfo.getDPIvalue(4);
        params.height = holder.rlBuddyHolder.getHeight();
        holder.vSeparator.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(mMsgWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.rlReplyHolder.setLayoutParams(params);
        holder.rlReplyHolder.setOnClickListener(new OnCustomClickListener(pos, holder));
        holder.tvStatusReply.setOnClickListener(new OnCustomClickListener(pos, holder));
    }

    @Override
    public int getItemCount() {
        return mMsgList.size();
    }

    /**
     * Rebinds the first row with this id without changing any data. No match does nothing.
     */
    public void updateSingleItemByImId(String id) {
        int index = 0;
        for ( ; index < mMsgList.size(); index++) {
            if (mMsgList.get(index).id.equals(id)) {
                notifyItemChanged(index);
                mRecyclerView.setItemAnimator(mItemChangeAnimator);
                break;
            }
        }
    }

    /**
     * Replaces the row with the same id by msg, after normalizing it, and rebinds that row. Unlike
     * setMsg it notifies the view, but it does not run setExtraInfo or rebuild the descriptor.
     */
    public void updateSingleItem(AppCommon.ChatMsg msg) {
        if(msg == null) return;

        int index = 0;
        AppCommon.ChatMsg m1;

        for ( ; index < mMsgList.size(); index++) {
            m1 = mMsgList.get(index);
            if ((m1 != null) && m1.id.equals(msg.id)) {
                msg.normalize();
                msg.normalizeUiMsg();
                mMsgList.set(index, msg);
                notifyItemChanged(index);
                mRecyclerView.setItemAnimator(mItemChangeAnimator);

                break;
            }
        }
    }

    /**
     * Stops playback only when the deleted file is the clip now playing. The player object is
     * kept.
     */
    public void onDeletedAudioFT(String path, String id) {
        if(mInlinePlayer != null) {
            if(mInlinePlayer.isSamePathAndId(path, id)) {
                if(mInlinePlayer.isPlaying()) {
                    mInlinePlayer.stop();
                }
            }
        }
    }

    /**
     * Scans from the last row backwards, so it returns the id of the newest matching message, or
     * null.
     */
    public String getFirstSearchImId(String readSearchMessage) {
        for(int index = mMsgList.size()-1; index >= 0; --index) {
            AppCommon.ChatMsg dm = mMsgList.get(index);
            if(dm.contains(readSearchMessage, false)) {
                return dm.id;
            }
        }
        return null;
    }

    /**
     * Takes the meeting id from the parsed meeting data or, failing that, from the message
     * template. It joins through MocaBridge if the meeting is known locally, and shows a toast
     * otherwise. Messages that are not meeting messages are ignored.
     */
    private void joinMeeting(int pos) {
        AppCommon.ChatMsg item = getItem(pos);
        if(item == null) return;
        if (ScheduleMeeting.isMeetingMsg(item, item.msg)) {
            String meetingId = null;
            if(item.scheduleMeeting != null) {
                meetingId = item.scheduleMeeting.id;
            } else {
                String temp = ChatUtils.getMeetingIdFromTemplate(item.msg);
                if(!TextUtils.isEmpty(temp)) {
                    meetingId = temp;
                }
            }

            if(!TextUtils.isEmpty(meetingId)) {
                AppCommon.MeetingInfo mi = AppDataManager.getInstance().getMeeting(meetingId);
                if (mi != null) {
                    MocaBridge.joinScheduledMeeting(mi);
                } else {
                    ToastMgr.add(Lang.getText("", "Meeting is not available"));
                }
            }
        }
    }

    /**
     * The callback for URL preview work started by generateIconTitleFromUrl. "completed" stores
     * the title and rebinds the message. "failed" marks its URL download as an error without a
     * rebind. Any other action is ignored, and any exception, such as a null action or urlMsg, is
     * swallowed.
     */
    @Override
    public void onAsyncStatus(String action, AppCommon.ChatMsg msg, String iTitle) {
        if(msg == null) return;
        try {
            if (action.equals("completed")) {
                SharedPref.updateUrlMsgTitle(true, msg, iTitle);
                updateSingleItem(msg);
            } else if (action.equals("failed")) {
                msg.urlMsg.downloadStatus = UrlMsg.UrlDownloadStatus.Error;
            }
        } catch (Exception e) {}
    }

    /**
     * Inserts a batch of messages, preparing each one as setData does but without day headers.
     * insertPos -1 appends. With ascending, the batch keeps its order from insertPos. Without it,
     * each message goes to insertPos, so the batch ends up reversed: A, B, C inserted at 0 become
     * C, B, A. The inserted range and every row after it are notified. An ascending batch scrolls
     * to the row after the batch, or to the last row when appending.
     */
    public void addNewMessages(List<AppCommon.ChatMsg> msgList, int insertPos, boolean ascending) {
        int insPos = -1;
        for(int index = 0; index < msgList.size(); ++index) {
            AppCommon.ChatMsg m = msgList.get(index);
            if(m.isCompressed) {
                m.decompressText("cvra_anm");
            }
            m.normalize();
            m.normalizeUiMsg();

            setExtraInfo(m);

            if(insertPos != -1) {
                if(insPos == -1) {
                    insPos = insertPos;
                }

                if(ascending) {
                    mMsgList.add(insPos, m);
                    setBitmapPic(true, insPos, m);
                    ++insPos;
                } else {
                    mMsgList.add(insertPos, m);
                    setBitmapPic(true, insertPos, m);
                }
            } else {
                mMsgList.add(m);
                // Inserting at size-1 places the descriptor at the end, because mBitmapInfos is
                // one entry shorter than mMsgList at that moment.
                setBitmapPic(true, mMsgList.size() - 1, m);
            }
        }

        // Example: with 10 rows and 3 appended, startPos is 10, rows 10 to 12 are reported
        // inserted, and the changed range from 13 onward is empty.
        int startPos = insertPos != -1 ? insertPos : mMsgList.size() - msgList.size();
        notifyItemRangeInserted(startPos, msgList.size());
        notifyItemRangeChanged(startPos + msgList.size(), mMsgList.size() - startPos - msgList.size());
        mRecyclerView.setItemAnimator(mItemChangeAnimator);

        if(ascending) {
            mRecyclerView.smoothScrollToPosition(insertPos != -1 ? insertPos + msgList.size() : mMsgList.size() - 1);
        }
    }

    /**
     * Always dismisses and drops the current popup first, so show false just closes it. With a
     * number, it builds four actions (message, audio call, video call, view profile), labelled
     * with the contact's name or else the number, and shows them as a dialog. The listener
     * captures num and contact; "view" passes contact, which is null for an unknown number.
     */
    public void showGroupContactPopupMenu(boolean show, String num) {
        if(mGroupContactPopupMenu != null) {
            if(mGroupContactPopupMenu.isShowing()) {
                mGroupContactPopupMenu.dismiss();
            }
            mGroupContactPopupMenu = null;
        }

        if(show && !TextUtils.isEmpty(num)) {
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(num);
            String name = (contact != null && !TextUtils.isEmpty(contact.displayName)) ?
                    contact.displayName :num;

            mGroupContactPopupMenuItems.clear();
            mGroupContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("message", -1, "Message "+name));
            mGroupContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("audio", -1, "Audio call "+name));
            mGroupContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("video", -1, "Video call "+name));
            mGroupContactPopupMenuItems.add(new CustomPopupMenu.CustomPopupMenuItem("view", -1, "View "+name));

            mGroupContactPopupMenu = new CustomPopupMenu(MainActivity.getThis(), -1, null, null);
            mGroupContactPopupMenu.setItems(mGroupContactPopupMenuItems, new CustomPopupMenu.OnCustomPopupMenuItemClickListener() {
                @Override
                public void onCustomPopupMenuItemClick(int index, boolean isSelected, CustomPopupMenu.CustomPopupMenuItem menuItem) {
                    if(isSelected) {
                        switch (menuItem.id) {
                            case "message":
                                MainActivity.getThis().doMcChat(num);
                                break;

                            case "audio":
                                MocaBridge.callStart(num, false);
                                break;

                            case "video":
                                MocaBridge.callStart(num, true);
                                break;

                            case "view":
                                MainActivity.getThis().switchFragment(AppCommon.FragmentType.BuddyProfile, contact);
                                break;
                        }
                    }
                }
            });

            mGroupContactPopupMenu.setWidth(ScreenInfo.getDPIvalue(ScreenInfo.NORMAL ? 275 : 320));
            mGroupContactPopupMenu.setMenuItemTitleLeftMargin(ScreenInfo.getDPIvalue(10));
            mGroupContactPopupMenu.setOutsideTouchable(true);
            mGroupContactPopupMenu.showAsDialog();
        }
    }

    /**
     * Looks up every part of the shared row layout once and sets the colours that never change per
     * message. All per-message state is set in onBindViewHolder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rlParentHolder;
        private RelativeLayout rlMsgHolder;

        private LinearLayout llMsgHolderBg;
        private RelativeLayout llRlTimeHolder;

        private RelativeLayout rlMediaHolder;
        private final TextView tvMediaCaption;

        private LinearLayout llFooter;
        private TextView tvLine;
        private LinearLayout llFooterLikeDislike;
        private LinearLayout llFooterMsgLike;
        private TextView llFooterMsgLikeTxt;
        private LinearLayout llFooterMsgDisLike;
        private TextView llFooterMsgDisLikeTxt;

        private LinearLayout llClubbedImageHolder;
        private ImageView ivClubbedImageOne;
        private ImageView ivClubbedImageTwo;
        private ImageView ivClubbedImageThree;
        private ImageView ivClubbedImageFour;
        private TextView tvClubbedMore;

        private ImageView ivImage;
        private GifImageView gifImageView;
        private ImageView ivLocation;
        private ImageView ivPlayIcon;
        private TextView tvFileSize;
        private RelativeLayout rlProgressHolder;
        private ProgressBar pbLoader;
        private TextView tvProgress;

        private TextView tvDisplayName;
        private TextView tvMsgTime;
        private View leftView;
        private View rightView;

        private TextView tvChat;
        private ImageView ivStar;
        private ImageView ivReview;
        private ImageView ivStatus;
        private ImageView ivUnreadIndicator;
        private ImageView ivEditMessage;
        private TextView tvDeliveryTime;

        private ImageView ivSelection;

        private RelativeLayout rlAudio;
        private RelativeLayout rlInlinePhotoHolder;
        private RelativeLayout rlInlineProgressHolder;
        private ImageView ivInlinePhoto;
        private TextView tvInlineChar, tvInlinePlaySpeed;
        private ImageView ivPlayAudio;
        private ProgressBar pbPlayAudio;
        private SeekBar sbAudio;
        private TextView tvPlayDuration;

        private RelativeLayout rlDocumentHolder;
        private ImageView ivDocPreview;
        private LinearLayout llDocDetailsHolder;
        private TextView tvDocFormat;
        private TextView tvDocFileName;

        private RelativeLayout rlReplyHolder;
        private RelativeLayout rlBuddyHolder;
        private TextView tvBuddyName;
        private TextView tvStatusType;
        private TextView tvStatusTime;
        private ImageView ivStatusPhoto;
        private TextView tvStatusReply;
        private View vSeparator;

        private LinearLayout llForwardedHolder;

        private RelativeLayout rlMeetingRootHolder;
        private TextView tvMeetingTitle, tvMeetingHost, tvMeetingTime, tvJoinMeeting;

        private RelativeLayout rlVNSRootHolder;
        private TextView tvVNSTitle, tvVNSInfo;

        MyViewHolder(View view) {
            super(view);
            rlParentHolder = view.findViewById(R.id.cviRlParentHolder);
            rlMsgHolder = view.findViewById(R.id.cviRlMsgHolder);

            llMsgHolderBg = view.findViewById(R.id.cviLlMsgHolderBg);
            llRlTimeHolder = view.findViewById(R.id.cviRlTimeHolder);

            rlMediaHolder = view.findViewById(R.id.cviRlMediaHolder);
            tvMediaCaption = view.findViewById(R.id.cviTvMediaCaption);

            llFooter = view.findViewById(R.id.cviLlFooter);
            tvLine = view.findViewById(R.id.cviTvLine);
            llFooterLikeDislike = view.findViewById(R.id.cviLlFooterLikeDislike);
            llFooterMsgLike = view.findViewById(R.id.cviLlMsgLike);
            llFooterMsgLikeTxt = view.findViewById(R.id.cviLlMsgLikeTxt);
            llFooterMsgDisLike = view.findViewById(R.id.cviLlMsgDislike);
            llFooterMsgDisLikeTxt = view.findViewById(R.id.cviLlMsgDislikeTxt);

            llClubbedImageHolder = view.findViewById(R.id.cviLlClubbedHolder);
            ivClubbedImageOne = view.findViewById(R.id.cviIvClubbedImageOne);
            ivClubbedImageTwo = view.findViewById(R.id.cviIvClubbedImageTwo);
            ivClubbedImageThree = view.findViewById(R.id.cviIvClubbedImageThree);
            ivClubbedImageFour = view.findViewById(R.id.cviIvClubbedImageFour);
            tvClubbedMore = view.findViewById(R.id.cviTvClubbedMore);

            ivImage = view.findViewById(R.id.cviIvImage);
            gifImageView = view.findViewById(R.id.cvliGifImageView);
            ivLocation = view.findViewById(R.id.cviIvLocation);
            ivPlayIcon = view.findViewById(R.id.cviIvVideoThumbnail);
            tvFileSize = view.findViewById(R.id.cviTvMsgSize);
            rlProgressHolder = view.findViewById(R.id.cviProgressHolder);
            pbLoader = view.findViewById(R.id.cviProgressBar);
            tvProgress = view.findViewById(R.id.cviTvProgressbarText);

            tvDisplayName = view.findViewById(R.id.cviTvDisplayName);
            tvMsgTime = view.findViewById(R.id.cviTvMsgTime);
            leftView = view.findViewById(R.id.cviLeftView);
            rightView = view.findViewById(R.id.cviRightView);

            tvChat = view.findViewById(R.id.cviRlTvMsg);
            ivStar = view.findViewById(R.id.cviIvMsgStar);
            ivReview = view.findViewById(R.id.cviIvReview);
            ivStatus = view.findViewById(R.id.cviIvMsgStatus);
            ivUnreadIndicator = view.findViewById(R.id.cviIvUnreadIndicator);
            ivEditMessage = view.findViewById(R.id.cviIvEditMessage);
            tvDeliveryTime = view.findViewById(R.id.cviRlTvTime);

            ivSelection = view.findViewById(R.id.cviIvSelection);

            rlAudio = view.findViewById(R.id.cviRlAudio);
            rlInlinePhotoHolder = view.findViewById(R.id.cviRlInlinePhotoHolder);
            rlInlineProgressHolder = view.findViewById(R.id.cviRlInlineProgressHolder);
            ivInlinePhoto = view.findViewById(R.id.cviIvInlinePhoto);
            tvInlineChar = view.findViewById(R.id.cviTvInlineChar);
            tvInlinePlaySpeed = view.findViewById(R.id.cviTvInlinePlaySpeed);
            ivInlinePhoto.setClipToOutline(true);
            tvInlineChar.setClipToOutline(true);
            ivPlayAudio = view.findViewById(R.id.cviIvPlayAudio);
            pbPlayAudio = view.findViewById(R.id.cvipbPlayAudio);
            ivPlayAudio.setColorFilter(AppUtils.getResourceColor(R.color.black));
            sbAudio = view.findViewById(R.id.cviSbAudio);
            tvPlayDuration = view.findViewById(R.id.cviTvPlayDuration);

            rlDocumentHolder = view.findViewById(R.id.cviRlDocumentHolder);
            ivDocPreview = view.findViewById(R.id.cviIvDocPreview);
            llDocDetailsHolder = view.findViewById(R.id.civLlDocDetailsHolder);
            tvDocFormat = view.findViewById(R.id.cviTvDocFormat);
            tvDocFileName = view.findViewById(R.id.cviTvDocFileName);

            rlReplyHolder = view.findViewById(R.id.cviRlReplyHolder);
            rlBuddyHolder = view.findViewById(R.id.cviRlBuddyHolder);
            tvBuddyName = view.findViewById(R.id.cviTvBuddyName);
            tvStatusType = view.findViewById(R.id.cviTvBuddyType);
            tvStatusTime = view.findViewById(R.id.cviTvBuddyTime);
            ivStatusPhoto = view.findViewById(R.id.cviIvPhoto);
            tvStatusReply = view.findViewById(R.id.cviTvReply);
            vSeparator = view.findViewById(R.id.cviVSeparator);

            // These fixed colours are applied once per holder. Binds override only tvStatusReply's
            // colour, setting it to black.
            tvProgress.setTextColor(Color.WHITE);

            rlReplyHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorBgLightGrey));
            rlBuddyHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorLightGrey));
            tvStatusType.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvStatusReply.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvStatusTime.setTextColor(MainActivity.getColorAppDisplaySubText());

            llForwardedHolder = view.findViewById(R.id.cviLlForwardedHolder);
            ImageView ivForward = view.findViewById(R.id.cviIvForwardedIcon);
            ivForward.setImageDrawable(getDrawable(R.drawable.icon_chat_forward, Color.GRAY));
            final TextView tvForwarded = view.findViewById(R.id.cviTvForwarded);
            tvForwarded.setTextColor(Color.GRAY);

            rlMeetingRootHolder = view.findViewById(R.id.cviRlMeetingRootHolder);
            tvMeetingTitle = view.findViewById(R.id.cviTvMeetingTitle);
            tvMeetingHost = view.findViewById(R.id.cviTvMeetingHost);
            tvMeetingTime = view.findViewById(R.id.cviTvMeetingTime);
            tvJoinMeeting = view.findViewById(R.id.cviTvJoinMeeting);
            ((TextView)view.findViewById(R.id.cviTvMeetingHeader)).setTextColor(MainActivity.getColorAppDisplaySubText());
            tvMeetingTitle.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvMeetingHost.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvMeetingTime.setTextColor(MainActivity.getColorAppDisplaySubText());

            rlVNSRootHolder = view.findViewById(R.id.cviRlVNSRootHolder);
            ImageView ivVNSIndicator = view.findViewById(R.id.cviIvVNSIndicator);
            tvVNSTitle = view.findViewById(R.id.cviTvVNSHeader);
            tvVNSInfo = view.findViewById(R.id.cviTvVNSInfo);
            ivVNSIndicator.setColorFilter(MainActivity.getColorAppDisplaySubText());
            tvVNSTitle.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvVNSInfo.setTextColor(Color.BLUE);
        }
    }

    /**
     * Clears the cached width so the 75% rule is worked out again for the new display size, then
     * rebinds every row.
     */
    public void onConfigurationChanged() {
        mMsgWidth = -1;
        updateChatMsgWidth();
        notifyDataSetChanged();
    }

    /**
     * The maximum bubble width in pixels, or -1 until it is computed. It is declared here but read
     * throughout binding.
     */
    private int mMsgWidth = -1;
    /**
     * Computes the width only once: a display area 1080 pixels wide gives 810. Later calls return
     * early until the value is reset to -1.
     */
    private void updateChatMsgWidth() {
        if(mMsgWidth != -1) return;
        mMsgWidth = (int)(ScreenInfo.getDisplayAreaSize().width * 0.75f);
    }
}
