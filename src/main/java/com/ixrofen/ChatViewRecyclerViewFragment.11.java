package com.ixrofen;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.PredefinedTextKeyboard;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener, CustomAnim.OnCustomAnimListener {
    private static final String TAG;

    private ActionMode mActionMode;

    private RecyclerView mRvChat;
    private ImageView mIvFtPreview;

    private EmojiconEditText mEtSendText;

    private BuddyAutoCompleteAdapter mBuddyAutoCompleteAdapter;
    private FilePicker mFilePicker;

    private boolean mIsShareLocation;

    private boolean mIsScribblePadSticker, mIsBoldOn, mIsItalicOn, mIsUnderlineOn;
    private String mAutoDeleteDurationSec;
    private String mAutoDeleteDurationSecFile;

    private boolean mIsSearchOn;

    private AppCommon.ChatHistory mContactChatHistory;

    /**
     * Does nothing when ftId is empty except show a toast, so a failed send never puts a row in
     * the list.
     */
    private void appendToUi(String ftId, String contentO, AppCommon.ChatType chatType, AppCommon.FileTransfer ft, AppCommon.ExChangeMsg exChangeMsg, boolean isMsgEdit, int quoteReplyType, String caption) {
        String content = contentO;

        if (TextUtils.isEmpty(ftId)) {
            ToastMgr.add(Lang.getText("W118", "Unable to send message now. Try again later"), mFragmentType.ordinal());
            return;
        }

        // Edit mode ends here, before any branch, so it is cleared even when the edited message
        // can no longer be found.
        mEditMsgId = null;

        // Edit path always returns early and never calls addChatMsg, so an edit can't add a second
        // copy of the message.
        if (isMsgEdit) {
            mEtSendText.setText("");

            AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mContact.phoneNumber, mContact.gid, ftId);
            if (chatMsg != null) {
                chatMsg.isEdited = true;
                chatMsg.msg = content;

                // quoteReplyType 0 rebuilds the quote and hides the quote banner, and 2 rebuilds
                // the reply. Any other value only replaces the text.
                if (quoteReplyType == 0) {
                    mTvQuote.setText("");
                    mLlQuote.setVisibility(View.GONE);

                    // A CopyQuote exchange message carries the quoted text in exChangeMsg.msg.
                    // Otherwise the quote is parsed from the new content.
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

                // Replaces the stored row and the adapter row in place and stops at the first id
                // match. If no row matches, the list is left untouched.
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

        // Blast mode leaves the screen instead of adding the message to this view. Only a location
        // share stays.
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
     * These key names are read back by prepareChatItem with containsKey. Renaming one side
     * silently turns the flag off.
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
        // File transfers take their own auto-delete time. With no time set, no "ttl" key is added
        // and chatMsg.ttl ends up null.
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
     * Builds the outgoing message only. Saving it and refreshing the view are left to the caller.
     */
    public static AppCommon.ChatMsg prepareChatItem(AppCommon.MyContact mContact, String ftId, String content, AppCommon.ChatType chatType, AppCommon.FileTransfer ft, HashMap<String, String> hashMap, int quoteReplyType) {
        AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
        chatMsg.id = ftId;
        chatMsg.msg = content;
        chatMsg.isGroup = mContact.isGroup;
        chatMsg.gid = mContact.gid;

        // Only plain text is classified. Checks run in a fixed order and the first match wins:
        // sticker, location, contact, emoji, reply, quote, url. Moving a check changes the type of
        // text that more than one parser accepts.
        if (chatType == AppCommon.ChatType.Msg) {
            // Exchange-format text skips the classification and is handled below.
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

            // This only runs when the text was not classified as anything else and the new
            // exchange format is turned on.
            if ((chatType == AppCommon.ChatType.Msg) && AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX && ChatUtils.isExchangeMsg(content)) {
                if (chatMsg.exChangeMsg == null) {
                    chatMsg.exChangeMsg = AppCommon.ExChangeMsg.parse(content);
                }
                // If parsing fails, the row is marked as unsupported and shows a fixed text
                // instead of the raw payload.
                if (chatMsg.exChangeMsg != null) {
                    // For type 0, a sub-type is expanded by exChangeNormalize(), and with no
                    // sub-type the text is unwrapped to the inner message.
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

        // With a null map, bold, italic, underline and ttl keep their defaults.
        if (hashMap != null)  {
            chatMsg.isBold = hashMap.containsKey("mIsBoldOn");
            chatMsg.isItalic = hashMap.containsKey("mIsItalicOn");
            chatMsg.isUnderline = hashMap.containsKey("mIsUnderlineOn");
            chatMsg.ttl = hashMap.get("ttl");
        }

        if (chatType == AppCommon.ChatType.DocShare) {
            chatMsg.docShareControl = new AppCommon.DocShareControl(ftId, mContact.gid, MainActivity.mLoginInfo.mobileNo);
        }

        // normalize() runs before the group fields are set below, so it sees the values from
        // setReqContactInfo.
        chatMsg.normalize();

        // In a group, the sender shown on the row is this user, so the number, name and picture
        // are overwritten with the login info.
        if (chatMsg.isGroup) {
            chatMsg.phoneNumber = MainActivity.mLoginInfo.mobileNo;
            chatMsg.displayName = MainActivity.mLoginInfo.displayName;
            chatMsg.downloadedPath = MainActivity.mLoginInfo.selfPicPath;
        }

        return chatMsg;
    }

    /**
     * Does nothing when no action mode is open. Otherwise it also clears the adapter selection and
     * resets mSelectedPos to -1.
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

    private PredefinedTextKeyboard mPredefined;
    private StickerKeyboard mStickerKeyboard;
    private ScribblePad mScribblePad;

    private void clearEmoji() {
        String str = mEtSendText.getText().toString();
        // The text is cleared only when the editor holds nothing but emoji, so typed text survives
        // a back press.
        if (!TextUtils.isEmpty(str) && Emojicon.isEmojicon(str)) {
            // only emoji is in the text editor. lets clear it
            mEtSendText.setText("");
        }
    }

    /**
     * Returning true means the back press was handled here. Each overlay is closed one at a time
     * in priority order.
     */
    public boolean onBackPressed() {
        // Picture-in-picture only shrinks on back and the rest of the back handling is skipped.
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

        // An open search is collapsed and its results dropped. It returns before the pending
        // search query is cancelled.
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
            // In blast mode each panel close still returns false, so the same back press also
            // leaves the screen.
            return mIsBlastMsg ? false : true;
        }

        // This flag is checked before the scribble pad itself, so leaving a sticker opened from
        // the pad goes back to the text editor.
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

        // Archived chats return to the archived list instead of the previous screen.
        if (mContactChatHistory != null && mContactChatHistory.isArchived) {
            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ArchivedChats);
            return true;
        }

        MainActivity.getThis().closePicInPic();
        return false;
    }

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

        // The preview is resized only while it is visible.
        if ((mIvFtPreview != null) && (mIvFtPreview.getVisibility() == View.VISIBLE)) {
            resizeFtPreview();
        }

    }

    private ArrayList<AppCommon.ChatMsg> mMsgList;

    private boolean mIsInPicInPicMode;
    private TextView mTvQuote;

    private LinearLayout mLlQuote;
    private LinearLayout mLlFontStyles;
    private Menu mMenu;
    private MenuItem mSearchMenuItem;
    private String mEditMsgId;
    private ChatViewRecyclerViewAdapter mAdapter;
    private boolean mSelectionMode;
    private int mSelectedPos;
    /**
     * Static, so one contact and one blast state are shared by every instance of this fragment.
     */
    private static AppCommon.MyContact mContact;
    private static boolean mIsBlastMsg;
    private static List<AppCommon.MyContact> mBlastContacts;

    private final Runnable mDelayedSearchQry;
    private final Handler mHandler;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mContact == null) {
            return;
        }

        Drawable drawableIcon = BitmapUtils.getColorFilter(R.drawable.ic_more_vertical, Color.WHITE, MainActivity.getColorAppIcon(true));
        menu.findItem(R.id.action_chat_more_menu).setTitle(Lang.getText("D45", "More"));
        menu.findItem(R.id.action_chat_more_menu).setIcon(drawableIcon).setVisible(true);

        // Call shows only for a member of an enabled, non-deleted group that is not a blast
        // contact, or for a contact that is neither deleted nor blast.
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

        // Every menu prepare schedules a fresh search clear 2000 ms later.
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
                // A blast group is not created when the same set of parties already exists in
                // another group.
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

}
