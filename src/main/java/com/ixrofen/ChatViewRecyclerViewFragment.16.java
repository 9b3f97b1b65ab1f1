package com.ixrofen;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.filepicker.FilePicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener,
        TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener,
        AudioRecorderAnim.OnRecordClickListener {
    private static ChatViewRecyclerViewFragment mThis;
    private ArrayList<AppCommon.ChatMsg> mMsgList;
    private static AppCommon.MyContact mContact;
    private ChatViewRecyclerViewAdapter mAdapter;
    private RelativeLayout mRlReplyHolder;
    private TextView mTvReplyName, mTvReplyType, mTvReplyTime;
    private ImageView mIvReplyImage;
    private View mVSeparator;
    private String mQuoteDisplayMsg;
    private QuoteMsg mQuoteMsg;
    private PicInPicFragment mPicInPicFragment;
    private boolean mIsInPicInPicMode;
    private RelativeLayout mPipRoot;
    private FrameLayout mPipFrameLayout;
    private AppCommon.ChatHistory mContactChatHistory;
    private RadioGroup mRgAutoDeleteDays, mRgAutoDeleteHours, mRgAutoDeleteMins;
    private int mAutoDeleteSec;

    private void setQuoteMsgUI() {
        // An empty display text hides the reply bar and returns before mQuoteMsg is read.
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
                        // Without a map URL the method returns here, so the separator and name
                        // colours below are not applied.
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
                    // Quoted messages other than location or contact show no thumbnail.
                    mIvReplyImage.setVisibility(View.GONE);
                }
            } else
                mIvReplyImage.setVisibility(View.GONE);
        }

        if (mContact.isGroup) {
            if (mQuoteMsg != null) {
                // In groups the colour comes from the quoted sender's uid, so each sender keeps
                // the same colour; one-to-one chats use the contact's colour.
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
     * True toggles the mode; false only re-applies the current mode to the action bar, the frame
     * size and the child fragment.
     */
    private void resizePicInPic(boolean isClick) {
        if (isClick)
            mIsInPicInPicMode = !mIsInPicInPicMode;
        // The action bar is hidden while in picture-in-picture mode and shown otherwise.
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

    private void setAspectRatio() {
        ScreenInfo.DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        int width = displayArea.width, height = displayArea.height;

        // In picture-in-picture mode the frame takes the full display area. Otherwise it takes a
        // small window: 176x144 when the display is at most 640 wide, else 320x240, both passed
        // through getDPIvalue.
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

    private void closePicInPic() {
        MainActivity.getThis().setActionBarVisible(true);
        mPipFrameLayout.setVisibility(View.GONE);
        mPipRoot.setVisibility(View.GONE);
        // The flag is cleared before resizing, so the call below shows the action bar and brings
        // the frame back to the small size.
        mIsInPicInPicMode = false;
        resizePicInPic(false);
    }

    public void movePicInPicFragment(AppCommon.ChatMsg chatMsg) {
        mPipFrameLayout.setVisibility(View.VISIBLE);
        mPipRoot.setVisibility(View.VISIBLE);
        // Every call builds a new fragment and replaces whatever sits in the container.
        mPicInPicFragment = new PicInPicFragment();
        mPicInPicFragment.setInitValues(chatMsg);

        setAspectRatio();

        // PicInPicFragment.mPicInPicMode is static and outlives the fragment. When it is set,
        // passing true toggles this fragment's flag from its current value.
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

    public void addNewMessages(List<AppCommon.ChatMsg> msgs, int pos, boolean addMsgsTitle) {
        if (msgs == null) return;
        AppCommon.sortChatViewMsgs(msgs);
        long startTime = System.currentTimeMillis();

        List<AppCommon.ChatMsg> uiList = new ArrayList<>();
        long lastMsgTime = -1;
        int dgPos = -1;
        // With addMsgsTitle false, lastMsgTime stays -1, so the first message of any real date
        // always gets a date header.
        if (addMsgsTitle) {
            lastMsgTime = getLastValidMsgTimeStamp();
            if (mContactChatHistory == null) {
                // Assumes msgs is non-empty whenever the chat history has not been cached yet.
                AppCommon.ChatMsg tempChatMsg = msgs.get(0);
                String sessionId = AppDataManager.getInstance().getSessionId(tempChatMsg.phoneNumber, tempChatMsg.gid);
                mContactChatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
            }
            // Adds an info message, dated at the first history message, to the caller's list only
            // when none of the first five entries already holds one. The list grows before the
            // loop, so it gets inserted along with the rest.
            if (!hasEncryptionChat()) {
                msgs.add(AppCommon.ChatMsg.prepareInfoMsg(mContactChatHistory.messages.get(0).msgAt));
            }
        }

        // Walks msgs from last to first. With a fixed pos every item goes in at that same index,
        // so later inserts push earlier ones down and the batch ends up in msgs order at pos.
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
            // dgPos keeps the position of the first insert and tells the adapter where the new
            // block starts.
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
            // When appending, the size is read again because a date header may have just been
            // added, so the message lands after its header.
            if (pos == -1)
                insertPos = mMsgList.size();
            mMsgList.add(insertPos, chatMsg);
            uiList.add(chatMsg);
            lastMsgTime = chatMsg.msgAt;
        }
        long step1 = System.currentTimeMillis();
        mAdapter.addNewMessages(uiList, dgPos, addMsgsTitle);
        hasFocusIm();
    }


    private AppCommon.ChatMsg replaceEncryptionChatFromMainList(long time) {
        boolean isDataChanged = false;
        int msgLimit = 10;
        // The expression reduces to msgLimit, so the scan always starts at index 10 and walks
        // toward 0. Only the first encryption message it meets is removed.
        int startingIndex = mMsgList.size() - (mMsgList.size() - msgLimit);
        for (int i = startingIndex; i >= 0; i--) {
            if (mMsgList.get(i).isEncryptionMsg()) {
                mMsgList.remove(i);
                isDataChanged = true;
                break;
            }
        }
        // A fresh info message for the given time is returned only if one was removed; otherwise
        // null.
        if (isDataChanged)
            return AppCommon.ChatMsg.prepareInfoMsg(time);
        return null;
    }

    public boolean hasEncryptionChat() {
        if (mMsgList.size() == 0) return false;
        boolean hasEncryptionChat = false;
        // Looks at no more than the first five entries and skips those with a clear-chat time set.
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

    private long getLastValidMsgTimeStamp() {
        for (int i = mMsgList.size() - 1; i >= 0; i--) {
            AppCommon.ChatMsg chatMsg = mMsgList.get(i);
            // Info and error rows are not real messages, so their timestamps are ignored. Returns
            // -1 when nothing else is left.
            if (chatMsg.isInfoErrType()) continue;
            return chatMsg.msgAt;
        }
        return -1;
    }

    private AppCommon.ChatMsg getDateInfoMsg(long lastMsgTime, long currentMsgTime, boolean isAddMsgs) {
        Calendar last = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentMsgTime);
        last.setTimeInMillis(lastMsgTime);
        if (!AppUtils.isSameDay(last, current)) {
            // isAddMsgs picks which day the header is titled with: the incoming message's day, or
            // the previous one.
            return AppCommon.ChatMsg.createSubTitle(isAddMsgs ? currentMsgTime : lastMsgTime);
        } else
            return null;
    }

    public void onReceivedGroupHistory(String groupId, String historyId) {
        sendFullPaginationRequest();
    }

    private void setAutoDeleteOptions(int position) {
        mRgAutoDeleteMins.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        mRgAutoDeleteHours.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        mRgAutoDeleteDays.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
    }


    private class OnCustomAutoDeleteCheckedListener implements RadioGroup.OnCheckedChangeListener {
        boolean isFile;

        OnCustomAutoDeleteCheckedListener(boolean isFile) {
            this.isFile = isFile;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Resets on every change, so picking only a unit (minutes, hours, days) leaves 0 until
            // a concrete value is chosen. None gives -1.
            mAutoDeleteSec = 0;
            switch (i) {
                case R.id.adRbNone:
                    mAutoDeleteSec = -1;
                    // Position 0 hides all three value groups; 1 to 3 show exactly one.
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
                    // 2 * 24 * 60 * 60 = 172800 seconds.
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

    public static boolean isActive() {
        // Active only when an instance is registered, its view is active and a contact has been
        // set.
        if (mThis != null && mThis.isActiveView() && mContact != null) {
            return true;
        }
        return false;
    }
}
