package com.ixrofen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.theme.CustomTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewRecyclerViewFragment extends SuperFragment
        implements View.OnClickListener, TouchFlash.OnFlashListener,
        CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {
    public static AppCommon.ChatSubType mChatSubType;
    private static boolean mIsBlastMsg;
    private static List<AppCommon.MyContact> mBlastContacts;
    private static AppCommon.MyContact mContact;
    private View mVSeparator;
    private TextView mTvNoResultsFound;
    private TextView mTvTypingStatus;
    private RecyclerView mRvChat;
    private TextView mTvFloatingDate;
    private LinearLayout mLlFtPreview;
    private LinearLayout mLlFtPreviewFooter;
    private ImageView mIvFtPreview;
    private TextView mTvFtPreview;
    private ImageView mIvFtPreviewClose;
    private LinearLayout mLlQuote;
    private TextView mTvQuote;
    private ImageView mIvQuoteClose;
    private EmojiconEditText mEtSendText;
    private ImageView mIvMic;
    private ImageView mIvVideo;
    private ImageView mIvScribblePad;
    private ImageView mIvAttachment;
    private ImageView mIvSend;
    private EmojIconActions mRichEmojIcon;
    private ImageView mIvRichEmoji;
    private LinearLayout mLlFontStyle;
    private LinearLayout mLlFontStyles;
    private ImageView mIvPredefined;
    private ImageView mIvStickers;
    private TextView mTvFontStyle;
    private boolean mIsShowRichEmoticons;
    private RelativeLayout mRlFooter;
    private RelativeLayout mRlStickersHolder;
    private RelativeLayout mRlScribblePadHolder;
    private RelativeLayout mRlPredefinedHolder;
    private LinearLayoutManager mLayoutManager;
    private TextView mTvChatMore;
    private TextView mTvUnSeenMsgCount;
    private RelativeLayout mRlScrollToBottomHolder;
    private boolean mEmoticonAutoSentEnabled;
    private String mEmojiText;
    private String mEditMsgId;
    private FrameLayout mPipFrameLayout;
    private RelativeLayout mPipRoot;
    private AppCommon.ChatHistory mContactChatHistory;
    private RelativeLayout mRlReplyHolder;
    private ImageView mIvReplyImage;
    private TextView mTvReplyName;
    private TextView mTvReplyType;
    private TextView mTvReplyTime;
    private ImageView mIvReplyClose;
    private ChatViewRecyclerViewAdapter mAdapter;
    private QuoteMsg mQuoteMsg;
    private String mQuoteDisplayMsg;
    private BuddyAutoCompleteAdapter mBuddyAutoCompleteAdapter;
    private Activity mActivity;
    private int mOldHistoryMoreCount;

    /**
     * Picks the chat target from the argument type. A MyContact is a single chat, a List is a
     * blast to those contacts, a HashMap is a group blast, and null clears the contact. The
     * results go into static fields, so the last call wins for every instance, and it must run
     * before onCreateView reads them.
     */
    public void setInitValues(Object o) {
        // The blast flag is reset first so that a MyContact or null argument never keeps blast
        // state from an earlier call.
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
                // Only the first entry of the map is used, and its key becomes the group id. An
                // empty map makes iterator().next() throw NoSuchElementException.
                Map.Entry<String, List<AppCommon.MyContact>> entry = hashMap.entrySet().iterator().next();
                String gid = entry.getKey();
                ChatViewRecyclerViewFragment.mBlastContacts = entry.getValue();
                ChatViewRecyclerViewFragment.mContact = AppCommon.MyContact.getBlastGroupMsgContact(gid);
            }
        } else {
            ChatViewRecyclerViewFragment.mContact = null;
        }
    }

    /**
     * Lists the group's members other than the user. A member's display name is used when a
     * MyContact exists for the number; otherwise the raw phone number is used.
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

    @Override
    public void onAttach(Context context) {
        // Registers this instance before the superclass attach logic runs.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The layout manager is built here, before any view exists, so onCreateView can attach it
        // to the list. Its only change is that smooth scrolls use the speed below.
        mLayoutManager = new LinearLayoutManager(MainActivity.getThis()) {
            @Override
            public void smoothScrollToPosition(
                    final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.getThis()) {
                    private static final float SPEED = 25f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // This returns milliseconds per pixel, so scroll time grows with distance
                        // and is the same per inch on any screen. At 160 dpi this is 25 / 160 ≈
                        // 0.156 ms per pixel, so a 1000 px scroll takes about 156 ms.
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
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View thisRoot = inflater.inflate(R.layout.chat_view_recycler_view_fragment, container, false);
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
        mIvStickers.setVisibility(AppConfig.ENABLE_STICKER_TX ? View.VISIBLE : View.GONE);
        mIvPredefined = thisRoot.findViewById(R.id.cvfIvPredefined);
        mIvRichEmoji = thisRoot.findViewById(R.id.cvfIvRichEmoji);
        setEmoticonAutoSentEnabled();
        // Rich emoticons need both the config flag and server support for their message prefix.
        // Otherwise the emoji button is hidden.
        mIsShowRichEmoticons = AppConfig.ENABLE_RICH_EMOTICONS_KEYBOARD && AppDataManager.getInstance().isServerSupports(EmojIconActions.PREFIX_MSG);
        if (mIsShowRichEmoticons) {
            mRichEmojIcon = new EmojIconActions(MainActivity.getThis(), thisRootLayout, mEtSendText, mIvRichEmoji);
            mRichEmojIcon.addEmojiconEditTextList(mEtSendText);
            mRichEmojIcon.setOnEmojiKeyboardListener(new EmojIconActions.OnEmojiKeyboardListener() {
                @Override
                public void onEmojiClicked(Emojicon emojicon) {
                    try {
                        // Auto-send applies only when it is enabled and no message is being
                        // edited. While editing, the emoji is always inserted into the text.
                        if (mEmoticonAutoSentEnabled && TextUtils.isEmpty(mEditMsgId)) {
                            mEmojiText = null;
                            // When sendIm returns false, the input box is cleared.
                            if (!ChatViewRecyclerViewFragment.this.sendIm(emojiText(emojicon))) {
                                mEtSendText.setText("");
                            }
                        } else {
                            // Keeps the emoji's text form for the next send, while the box shows
                            // the plain emoji.
                            mEmojiText = emojiText(emojicon);
                            // An empty or whitespace-only box is replaced by the emoji. Otherwise
                            // the emoji is appended and the chat subtype drops back to None.
                            if (mEtSendText.getText().toString().trim().length() == 0) {
                                mEtSendText.setText(emojicon.getEmoji());
                            } else {
                                ChatViewRecyclerViewFragment.mChatSubType = AppCommon.ChatSubType.None;
                                mEtSendText.append(emojicon.getEmoji());
                            }
                            // Moves the cursor to the end so the next emoji or typed text follows
                            // the last one.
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
        mLlFontStyles = thisRoot.findViewById(R.id.cvfLlFontStyles);
        ImageView ivScrollToBottom = thisRoot.findViewById(R.id.cvfIvScrollToBottom);
        mTvChatMore = thisRoot.findViewById(R.id.cvfTvMore);
        mRlScrollToBottomHolder = thisRoot.findViewById(R.id.cvfRlScrollToBottom);
        mRlScrollToBottomHolder.setVisibility(View.GONE);
        mTvUnSeenMsgCount = thisRoot.findViewById(R.id.cvfTvUnseenCount);
        mTvChatMore.setBackground(BitmapUtils.getCurvedRect(Color.parseColor("#CCCCCC"), 5));
        // The colour is ARGB, and alpha 0x66 is 102/255, about 40% opacity.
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

        // Name autocomplete is offered only for group chats, meaning a non-empty gid, and
        // getGroupContacts relies on mContact being set.
        if (AppConfig.ENABLE_GROUP_AUTO_TEXT_COMPLETE && mContact != null && !TextUtils.isEmpty(mContact.gid)) {
            ArrayList<String> bTexts = getGroupContacts();
            mBuddyAutoCompleteAdapter = new BuddyAutoCompleteAdapter(MainActivity.getThis(), mEtSendText, bTexts);
            String initialText = mEtSendText.getText().toString();
            if (initialText.length() > 0) {
                // Runs the adapter once on text already in the box, so suggestions match it
                // without waiting for a new keystroke.
                mBuddyAutoCompleteAdapter.afterChanged(initialText.length(), initialText, initialText.length());
            }
        }

        // Load the contact's chat history and reset its pending "more" count
        if (mContact != null) {
            String sessId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
            mContactChatHistory = AppDataManager.getInstance().getChatHistory(sessId);
            if (mContactChatHistory != null) {
                // The history object is shared, so once its count is zeroed the previous value
                // survives only in this field.
                mOldHistoryMoreCount = mContactChatHistory.uiMoreCount;
                mContactChatHistory.uiMoreCount = 0;
            }
        }

        // mQuoteMsg is a field, so a pending quote is shown again when the view is rebuilt.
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
        // The list fills from the bottom, so a short chat sits against the input box and the
        // newest message is visible first.
        mLayoutManager.setStackFromEnd(true);
        mRvChat.setLayoutManager(mLayoutManager);
        mRvChat.setAdapter(mAdapter);

        // Set Textbox functionality through the global chats and call settings
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        // With enter-to-send on, a single-line box sends instead of inserting a newline. Without
        // settings, or with the option off, the box stays multi-line.
        if (settings != null && settings.chatsAndCalls.enterIsSend) {
            // Send message on pressing the enter key
            mEtSendText.setSingleLine();
            mEtSendText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mEtSendText.setImeActionLabel(Lang.getText("", "Send"), KeyEvent.KEYCODE_ENTER);
            mEtSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Routes the soft keyboard's Send action through the send button so both paths
                    // share one send routine.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        mIvSend.performClick();
                        return true;
                    }
                    return false;
                }
            });

            mEtSendText.setOnKeyListener((v, keyCode, event) -> {
                // Only ACTION_DOWN is handled, so one Enter press from a hardware keyboard sends
                // once rather than on both down and up.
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

        // Normal screens allow 15 lines before the box scrolls; other screens allow 25.
        mEtSendText.setMaxLines(ScreenInfo.NORMAL ? 15 : 25);
        showStickers(false);
        showTypingFooter(true);
        mIvSend.setVisibility(View.VISIBLE);

        // Blast messages have no single session, so no message count is requested for them.
        if(!mIsBlastMsg) {
            requestTotalMsgsCount();
        }

        // A picture-in-picture message that is already showing is moved into this fragment's
        // container.
        if(PicInPicFragment.mChatMsg != null) {
            movePicInPicFragment(PicInPicFragment.mChatMsg);
        }
        return thisRoot;
    }

    /**
     * Asks for the message total only while it is unknown (-1) and a session id exists. Groups are
     * queried by gid and contacts by phone number.
     */
    private void requestTotalMsgsCount() {
        if(mContactChatHistory != null && mContactChatHistory.totalMsgsCount == -1 && !TextUtils.isEmpty(mContactChatHistory.sessionId)) {
            // The current time in the key keeps each request's key distinct from earlier ones.
            String key = "countmsg" + System.currentTimeMillis();
            String infoClass = mContact.isGroup ? "group" : "contact";
            if (!TextUtils.isEmpty(mContactChatHistory.sessionId)) {
                Moca.instance().requestMessageCount(key, infoClass, mContact.isGroup ? mContact.gid : mContact.phoneNumber);
            }
        }
    }

}
