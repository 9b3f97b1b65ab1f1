package com.ixrofen;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import java.util.ArrayList;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener
{

    private static final String TAG;
    private RecyclerView mRvChat;
    private View mVSeparator;
    private TextView mTvReplyType;
    private TextView mTvReplyName;
    private TextView mTvReplyTime;
    private ImageView mIvReplyImage;
    private ImageView mIvReplyClose;
    private RelativeLayout mRlReplyHolder;
    private LinearLayout mLlFtPreviewFooter;
    private ImageView mIvFtPreviewClose;
    private EmojiconEditText mEtSendText;
    private BuddyAutoCompleteAdapter mBuddyAutoCompleteAdapter;
    public static AppCommon.ChatSubType mChatSubType;
    private RelativeLayout mRlScrollToBottomHolder;
    private TextView mTvChatMore;
    private TextView mTvFloatingDate;
    private ImageView mIvQuoteClose;
    private LinearLayoutManager mLayoutManager;
    private static AppCommon.MyContact mContact;
    private ActionMode mActionMode;
    private final ActionMode.Callback mActionModeCallback;
    private ClipboardManager mClipboard;
    private ArrayList<Integer> mSelectedList;
    private ArrayList<AppCommon.ChatMsg> mSelectedItems;
    private int mSelectedPos;
    private String mEditMsgId;
    private boolean mEmoticonAutoSentEnabled;
    private String mEmojiText;
    private AppCommon.ChatMsg mReplyChatMsg;
    private static boolean mIsBlastMsg;
    private long mLastRequestedTime;
    private String mQuoteDisplayMsg;
    private QuoteMsg mQuoteMsg;
    private ChatViewRecyclerViewAdapter mAdapter;
    private final Handler mHandler;
    private AppCommon.ChatHistory mContactChatHistory;
    private boolean mIsSearchOn;
    private boolean mIsDefaultScrollOnStart;
    private boolean mSelectionMode;
    private boolean mIsFontStyleVisible;

    private void onClickListeners() {
        mIvFtPreviewClose.setOnClickListener(this);
        mLlFtPreviewFooter.setOnClickListener(this);
        mRvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int _firstVisibleItem = 0;
            private int _lastVisibleItem = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    mRvChat.requestFocus();
                    if(mIsFontStyleVisible) {
                        showFontStyles(false);
                    }
                    // Runs only when the list is non-empty and the cached first position is inside
                    // it. Any exception here is swallowed so scrolling goes on.
                    if (mAdapter != null && mAdapter.getItemCount() != 0 && mAdapter.getItemCount() > _firstVisibleItem) {
                        final AppCommon.ChatMsg msg = mAdapter.getItem(_firstVisibleItem);
                        // The first scroll event ends the default start-up scroll state.
                        if(mIsDefaultScrollOnStart) {
                            mIsDefaultScrollOnStart = false;
                        }
                        // Info rows leave the floating date as it was.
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
                        // At the top item the date is hidden with INVISIBLE, which keeps its
                        // layout space.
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
                // This estimate counts partially visible children too. For example, first 10 with
                // 8 attached children gives 18.
                _lastVisibleItem = _firstVisibleItem + recyclerView.getChildCount();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        mRlScrollToBottomHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTvChatMore.setVisibility(View.GONE);
                moveToBottom("gotobottom");
                resetCount();
            }
        });
        mClipboard = (ClipboardManager) MainActivity.getThis().getSystemService(Context.CLIPBOARD_SERVICE);
        mRvChat.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvChat, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A negative position means the touch hit no item.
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
                    if (!mSelectionMode) {
                        mSelectedList = new ArrayList<>();
                        mSelectedItems = new ArrayList<>();
                        if (!mIsSearchOn && MainActivity.getThis().isActionSearchViewOpened()) {
                            MainActivity.getThis().closeSearchView();
                        }
                        mSelectionMode = true;
                        // Only the first long-pressed position is stored while mSelectedPos is -1.
                        if(mSelectedPos == -1) {
                            mSelectedPos = position;
                        }
                        // An already running action mode is reused rather than started twice.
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
                // The predefined panel is hidden on both gaining and losing focus.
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
            // _prevLen is taken before each edit and passed to afterChanged together with the
            // start of the edit.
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
                // With auto-send off, the whole field is checked as a single emoji. Any other text
                // resets the subtype to None.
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
                int count = editable.length();
                updateTextCounter(count);
                // The counter is updated before the early return, so clearing the field still
                // shows zero.
                if(count == 0) {
                    return;
                }
                String typedText = editable.toString();
                // Shared locations and contacts are sent as soon as they are placed in the text field
                if (ShareLocation.isLocationMsg(typedText) || ShareContact.isContactMsg(typedText)) {
                    // Posting defers sendIm until this watcher has returned, so any change it
                    // makes to the field happens outside the text callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendIm();
                            // A blast message leaves this screen once the location or contact is
                            // sent.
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
     * The subtype is reset even when no message was being edited.
     */
    private void clearEditMsgId() {
        if(!TextUtils.isEmpty(mEditMsgId)) {
            mEditMsgId = null;
        }
        mChatSubType = AppCommon.ChatSubType.None;
    }

    /**
     * With no settings loaded, the previous flag value is kept.
     */
    private void setEmoticonAutoSentEnabled() {
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if(settings != null) {
            mEmoticonAutoSentEnabled = settings.chatsAndCalls.emoticonAutoSentEnabled;
        }
    }

    /**
     * This sets mChatSubType as a side effect. It returns null when no settings are loaded,
     * leaving the subtype untouched.
     */
    private String emojiText(final Emojicon emojicon) {
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if(settings == null) {
            return null;
        }
        String typedText;
        if(settings.chatsAndCalls.isLargeEmoticons) {
            mChatSubType = AppCommon.ChatSubType.Emoticon;
            // Large emoticons use either a Base64 form or the prefixed emoji, depending on
            // ENABLE_NEW_EXCHANGE_MSG_TX.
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

    private void showScrollToBottomHolder(final int lastVisiblePosition) {
        // The button shows only while more than five items lie below the last visible one. With
        // 100 items, a last position of 90 shows it; 96 hides it and resets the counter.
        if (lastVisiblePosition > 0 && lastVisiblePosition < mAdapter.getItemCount() - 5) {
            mRlScrollToBottomHolder.setVisibility(View.VISIBLE);
        } else {
            mRlScrollToBottomHolder.setVisibility(View.GONE);
            resetCount();
        }
    }

    /**
     * Each call counts toward uiMoreCount even when no request goes out. mLastRequestedTime is
     * reset on every call, so a request is sent only after 3 s with no call at all. For example,
     * calls at 0, 2000 and 4000 ms send only the first, if the one before it was long ago.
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

    public void saveChatViewSwitchId(final String switchId) {
        if (mContactChatHistory != null && !TextUtils.isEmpty(mContactChatHistory.sessionId)) {
            // The key is scoped per session, and nothing is saved without a session id.
            final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
            AppDataManager.getInstance().saveChatViewSwitchId(key, switchId);
        }
    }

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
                // A message still in Sending state cannot be selected. Info, None and Error rows
                // are never selected, but the menu below is still recomputed.
                if (msg.status != AppCommon.ChatStatus.Sending) {
                    mAdapter.setSelection(position, msg.id, isChecked, true, false);

                    int first = mLayoutManager.findFirstVisibleItemPosition();
                    int last = mLayoutManager.findLastVisibleItemPosition();
                    if (position < first) {
                        mRvChat.smoothScrollToPosition(position);
                    }
                    if (position >= last) {
                        // This target is derived from the visible span. For first 10, last 18 and
                        // position 18, it is 18 + 1 - 8 = 11.
                        mRvChat.smoothScrollToPosition(position + 1 - (last - first));
                    }
                }
                break;
        }
        // The selection is recounted from the adapter after every toggle. An empty selection ends
        // action mode.
        ArrayList<AppCommon.ChatMsg> selectedMsgList = getSelectMsgList();
        int size = selectedMsgList.size();
        if (size != 0) {
            // Selecting messages drops any reply being composed.
            if(!TextUtils.isEmpty(mQuoteDisplayMsg)) {
                clearReply();
            }
            if (mActionMode == null) {
                mActionMode = MainActivity.getThis().startActionMode(mActionModeCallback);
            }
            if(mActionMode != null) {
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

    private void assignQuoteMsg(AppCommon.ChatMsg chatMsg, String text) {
        // msgAt is in milliseconds, and the quote stores whole seconds; for example, 1500 ms
        // becomes 1.
        long sec = chatMsg.msgAt / 1000;
        mQuoteMsg = new QuoteMsg();
        // chatMsg.quoteMsg must be non-null here.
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

        // When the quoted author's uid is the logged-in user, the label becomes "You".
        if(!TextUtils.isEmpty(mQuoteMsg.uid) && MainActivity.isSelf(mQuoteMsg.uid)) {
            mQuoteMsg.uiDisplayName = "You";
        } else {
            mQuoteMsg.uiDisplayName = mQuoteMsg.displayName;
        }
    }

    private void replyStickerAction() {
        if(mReplyChatMsg == null || mReplyChatMsg.sticker == null) {
            return;
        }
        mRlReplyHolder.setVisibility(View.VISIBLE);
        mIvReplyClose.setVisibility(View.VISIBLE);
        mIvReplyImage.setVisibility(View.VISIBLE);
        // In groups, the user's own messages take the login display name.
        if(mReplyChatMsg.isGroup && mReplyChatMsg.isSelf) {
            mReplyChatMsg.displayName = MainActivity.mLoginInfo.displayName;
        }

        mTvReplyName.setVisibility(View.VISIBLE);
        String replyName = TextUtils.isEmpty(mReplyChatMsg.phoneNumber) == false && MainActivity.isSelf(mReplyChatMsg.phoneNumber) ? "You" : mReplyChatMsg.displayName;
        mTvReplyName.setText(replyName);
        mTvReplyType.setText(mReplyChatMsg.sticker.fileName);
        // The time is converted from milliseconds to seconds, as for quotes.
        mTvReplyTime.setText(AppUtils.formatQuoteMsg(mReplyChatMsg.msgAt / 1000));

        if(mReplyChatMsg.type == AppCommon.ChatType.Sticker) {
            MainActivity.mBmLoader.loadBitmap(mIvReplyImage, mReplyChatMsg.sticker.filePath, R.drawable.ic_clock, false);
        }

        // In groups, the author colour comes from mQuoteMsg's uid and is set only when a quote
        // exists. One-to-one chats use the contact colour.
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
        // Showing the reply ends selection mode and hides the scribble pad.
        closeActionMode("replyStickerAction");
        showScribblePad(false);
    }
}
