package com.ixrofen;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.VibrateManager;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.dialogs.AudioRecorderDialog;
import com.ixrofen.dialogs.GroupOptionPopupMenu;
import com.ixrofen.dialogs.ManageGroupDialog;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.videorecorder.VideoRecorderDialog;
import java.util.ArrayList;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener , AudioRecorderAnim.OnRecordClickListener{

    private static final String TAG;

    private static List<AppCommon.MyContact> mBlastContacts;
    public static AppCommon.ChatSubType mChatSubType;
    private static AppCommon.MyContact mContact;
    private static boolean mIsBlastMsg;
    private static String mPaginationReqId;

    private ChatViewRecyclerViewAdapter mAdapter;
    private AudioRecorderDialog mAudioRecorderDialog;
    private EmojiconEditText mEtSendText;
    private boolean mIsShowRichEmoticons;
    private ImageView mIvSend;
    private ImageView mIvStickers;
    private ImageView mIvMic;
    private ImageView mIvRichEmoji;
    private ImageView mIvVideo;
    private long mLastRequestedTime;
    private int mOldHistoryMoreCount;
    private RecyclerView mRvChat;
    private TextView mTvFontStyle;
    private VideoRecorderDialog mVideoRecorderDialog;
    private ArrayList<AppCommon.ChatMsg> mMsgList;
    private AppCommon.ChatHistory mContactChatHistory;
    private final Runnable mSendTypingNotify;
    private final Runnable mReceivedTypingNotify;
    private final Runnable mRemoveUnreadIndicator;
    private final Handler mHandler;
    private String mOutputVideoFileName;

    private ImageView mIvPredefined;
    private ImageView mIvAttachment;

    private ImageView mIvScribblePad;

    @Override
    public void onStart() {
        super.onStart();

        if (mContact == null) {
            MainActivity.getThis().onBackPressed(TAG + "=>onStart1");
            return;
        }

        // A group that is neither known nor a blast group can't be shown, so the fragment closes.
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

        // Auto-delete settings are stored per group id or phone number. "-1" and unreadable values
        // both become -1. The second setting covers file transfers.
        final String scp = "SAUTODELIM" + ( mContact.isGroup ? mContact.gid : mContact.phoneNumber );
        String autodel = SharedPref.read(scp, "-1");

        final String scp1 = "SAUTODELFT" + ( mContact.isGroup ? mContact.gid : mContact.phoneNumber);
        String autoDelFT = SharedPref.read(scp1, "-1");

        setAutoDelete(MyUtils.getInt(autodel, -1), false);
        setAutoDelete(MyUtils.getInt(autoDelFT, -1), true);

        setTitle();
        MainActivity.getThis().setCurrentContact(mContact);
        setImage();

        setEnable(true, false);

        updateTextCounter(mEtSendText.length());

        showFontStyles(false);

        if (mContactChatHistory != null) {
            // uiMoreCount rises before paging; sendPaginationRequest may undo the step.
            mContactChatHistory.uiMoreCount ++;

            String starredId = getChatViewSwitchId();

            // The contact's starred id comes before the saved switch id. A focus id already in
            // history needs no request; if it is missing, the full history is fetched.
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
            // With no history, a notification click that names a sender gets a fresh history, so
            // pagination can still run.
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

        // The notification click is used only once per start.
        MainActivity.getThis().resetFcmUserClick();
        updateListView("onStart", true);

        // The file name is cleared before the 1 s delayed send, so a later onStart doesn't send
        // the same video again.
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
                // The shared location is cleared before posting, so it is sent only once.
                // mChatSubType must be set before sendIm reads it.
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
            // 25 or more blast recipients allow text only, so every media control is turned off.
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

    private void sendFullPaginationRequest(String cusReqId) {
        String type = mContact.isGroup ?  "group" : "contact";
        String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;

        // Without a caller id, the request id is "ui4_" plus the current time.
        String reqId = !TextUtils.isEmpty(cusReqId) ? cusReqId : "ui4_" + System.currentTimeMillis();
        int statusCode = Moca.instance().requestPaginationData(reqId, -1, -1, type, id);
        if ( statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            mPaginationReqId = reqId;
            mContactChatHistory.sdkMoreCount++;
        }
    }

    private String getChatViewSwitchId() {
        if (mContactChatHistory == null) {
            return null;
        }

        final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
        return AppDataManager.getInstance().getChatViewSwitchId(key);
    }

    private void sendPaginationRequest() {
        // Blast chats never page history.
        if (mContact != null && (mIsBlastMsg || mContact.isBlastMsgContact())) {
            return;
        }

        if ( mContactChatHistory == null ) {
            return;
        }

        // Paging stops once the UI page count falls below the count recorded in
        // mOldHistoryMoreCount.
        if ( mOldHistoryMoreCount > mContactChatHistory.uiMoreCount ) {
            return;
        }

        String type = mContact.isGroup ?  "group" : "contact";
        String id = mContact.isGroup ? mContact.gid : mContact.phoneNumber;

        // Each SDK page holds 50 messages, so sdkMoreCount 2 asks from index 100, and the UI then
        // expects messages up to index 150.
        int nextSdkIndex = mContactChatHistory.sdkMoreCount * 50;
        // Only one request may be pending. A pending id makes this call undo its uiMoreCount step
        // and clear the id instead of sending, so the following call can send again.
        if(!TextUtils.isEmpty(mPaginationReqId)) {
            mContactChatHistory.uiMoreCount --;
            mPaginationReqId = "";
            return;
        }
        // A total of -1 counts as unknown, so paging goes on until the total is known and passed.
        if ( mContactChatHistory.totalMsgsCount != -1 && nextSdkIndex > mContactChatHistory.totalMsgsCount) {
            return;
        }

        int nextUiIndex = nextSdkIndex + 50;
        // The SDK is asked only when the local list can't fill the next 50. Otherwise the list is
        // redrawn from memory, and with fewer than 10 items beyond that page the uiMoreCount step
        // is undone.
        if ( nextUiIndex > mMsgList.size() ) {
            int start, count;
            // With a starred message, -1/-1 asks for the whole history, as
            // sendFullPaginationRequest does, so the starred message is surely loaded.
            if ( TextUtils.isEmpty( mContact.starredImId ) ) {
                start = nextSdkIndex;
                count = 50;
            } else {
                start = -1;
                count = -1;
            }
            mLastRequestedTime = System.currentTimeMillis();
            String reqId = "ui3_" + mLastRequestedTime;
            int statusCode = Moca.instance().requestPaginationData(reqId, start, count, type, id);
            // The id and sdkMoreCount change only when the SDK accepts the request; on failure the
            // same range is asked for next time.
            if ( statusCode == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                mPaginationReqId = reqId;
                mContactChatHistory.sdkMoreCount++;
            }
        } else {
            updateListView("sendPaginationRequest5", true);

            if ( mMsgList.size() - nextUiIndex < 10 ) {
                mContactChatHistory.uiMoreCount --;
            }
        }
    }

    public void setPaginationStatus(String reqId, String jsonRecords) {
        // Replies whose id doesn't match the pending request are ignored; this includes any reply
        // after onPause has cleared the id.
        if ( mPaginationReqId.equals( reqId ) ) {
            // Ids from hasFocusIm look like "focusim::<imId>", so the message to focus is restored
            // from the part after the prefix.
            if(mPaginationReqId.startsWith("focusim::"))
                mFocusImId = mPaginationReqId.split("::")[1];
            mPaginationReqId = "";
        }
    }

    private boolean mIsShareLocation;
    public void focusReplyMsg(String replyImId) {
        mFocusImId = replyImId;
        hasFocusIm();
    }

    private int mFocusPos;
    private String mFocusImId;
    private boolean hasFocusIm() {
        if(TextUtils.isEmpty(mFocusImId))
            return false;
        AppCommon.ChatMsg targetedClubChat = null;
        for(int i = 0; i < mMsgList.size(); i ++) {
            AppCommon.ChatMsg msg = mMsgList.get(i);
            // A clubbed item is searched through its inner chats. It is skipped when the focus id
            // equals the saved chat-view switch id, so that id matches only plain messages.
            if(msg.type == AppCommon.ChatType.ClubbedFt) {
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
        // No plain or clubbed match means the message isn't loaded yet. A full-history request
        // tagged with the focus id lets setPaginationStatus restore it when the reply comes.
        if(mFocusPos == -1 && targetedClubChat == null) {
            sendFullPaginationRequest("focusim::" + mFocusImId);
            return false;
        } else {
            if(targetedClubChat != null) {
                // The focus id moves to the contact's starredImId and is cleared here, so the
                // search isn't repeated after the switch.
                mContact.starredImId = mFocusImId;
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ClubbedImages, targetedClubChat);
                mFocusImId = "";
                return true;
            }
        }

        // The holder update waits 50 ms so it reads the visible range after the scroll below.
        mHandler.postDelayed(() -> showScrollToBottomHolder(getLastVisibleItem()), 50);
        mRvChat.scrollToPosition(mFocusPos);
        mAdapter.setSelection(mFocusPos, mFocusImId, true, true, true);
        // The highlight stays for 500 ms, then the selection and both focus fields are reset.
        mHandler.postDelayed(() -> {
            mAdapter.setSelection(mFocusPos, mFocusImId, false, true, false);
            mFocusImId = "";
            mFocusPos = -1;
        }, 500);
        return true;
    }

    private void removeChatViewSwitchId() {
        if (mContactChatHistory == null) {
            return;
        }

        final String key = "IDOCVSP_" + mContactChatHistory.sessionId;
        AppDataManager.getInstance().saveChatViewSwitchId(key, "");
    }

    private int getLastVisibleItem() {
        RecyclerView.LayoutManager layoutManager = mRvChat.getLayoutManager();
        int lastVisibleItem = -1;
        if (layoutManager != null) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return lastVisibleItem;
    }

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

    private void setImage() {
        if ( mContact.isBlastMsgContact() || mIsBlastMsg) {
            MainActivity.getThis().setActionBarSessionIcon(R.drawable.group, null, null, true, mContact.displayName, null);

        } else {
            if (mContact.isGroup) {
                final AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(mContact.gid);
                if (group == null) {
                    return;
                }

                // The group is normalized before its name and picture path are read.
                group.normalize();

                MainActivity.getThis().setActionBarSessionIcon(R.drawable.group, group.downloadedPath, null, true, group.name, null);
            } else {
                MainActivity.getThis().setActionBarSessionIcon(R.drawable.profile_icon, mContact.downloadedPath, mContact.photoUri, mContact.isGroup, mContact.displayName, mContact.presence);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the pending id lets the next resume page again and drops late replies.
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
            // The draft key must match the one read in onResume. Blast chats use the display
            // name's hash, other chats use the group id or phone number.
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
        // The cursor goes to the end of the restored draft.
        int len = mEtSendText.getText().toString().length();
        if (len != 0) {
            mEtSendText.setSelection( len );
        }
    }

    private void closeAudioRecorder() {
        if ( mAudioRecorderDialog != null ) {
            if ( mAudioRecorderDialog.isShowing() ) {
                // A toast appears only when an active call interrupts a recording in progress.
                if ( AppDataManager.getInstance().isThereActiveCall() && mAudioRecorderDialog.isRecording() ) {
                    String msg = Lang.getText("", "Your audio recording has been stopped");
                    ToastMgr.add(msg, mFragmentType.ordinal());
                }

                mAudioRecorderDialog.dismiss();
            }

            // The reference is dropped even when the dialog wasn't showing, so the next use
            // creates a new one.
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

    public void setEnable(boolean enable, boolean blastContactAvailable) {
        boolean enable1 = enable;

        if (mContact == null) return;

        // The controls end up enabled exactly when no reason for disabling is found, and that
        // reason is shown as the input hint.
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
                // An active group still disables input when this user isn't a member.
                if (!MocaBridge.amIInGroup(mContact.gid)){
                    disabledMsg = "Disabled";
                    enable1 = false;
                }
            }
        } else {
            // For one-to-one chats, mContact is replaced by the stored contact so that isActive
            // and other fields are current.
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
        // The rich emoji button is touched only while rich emoticons are shown.
        if ( mIsShowRichEmoticons) mIvRichEmoji.setEnabled(enable1);
        mIvMic.setEnabled(enable1);
        mIvVideo.setEnabled(enable1);
        mIvAttachment.setEnabled(enable1);

        mIvSend.setEnabled(enable1);

        mTvFontStyle.setEnabled(enable1);
    }
}
