package com.ixrofen;
import android.os.Bundle;
import android.text.TextUtils;
import com.brivera.android.MOCA_IM;
import com.brivera.android.MOCA_MYSTATUS_INFO;
import com.brivera.android.Moca;
import com.brivera.android.OnMocaListener;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.mystatus.MyStatusPlayerFragment;
import com.ixrofen.mystatus.MyStatusUpdateListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Routes Moca SDK callbacks into AppDataManager, MyStatusManager and whichever fragment is active.
 */
public class OnBriveRaListener implements OnMocaListener {

    private void updateCustomPictureOfContact(AppCommon.MyContact contact, String path) {
        // The thumbnail for the path is always deleted. When the path is empty, the contact's
        // thumbnails are found by gid instead.
        FileUtils.deleteFile(FileUtils.getCustomPicThumbPath(path));
        if (TextUtils.isEmpty(path) && contact != null) FileUtils.deleteCustomPicThumbPathByContact(contact.gid);
        else FileUtils.deleteCustomPicThumbPath(path);
        if (contact != null) {
            contact.downloadedPath = path;
            AppDataManager.getInstance().setContact(contact);
            // gid is passed only for groups, so one-to-one chats match by phone number alone.
            String gid = contact.isGroup ? contact.gid : null;
            if (ChatsRecyclerviewFragment.isActive()) {
                ChatsRecyclerviewFragment.getThis().update(gid, contact.phoneNumber, "picreceive");
            } else if (ChatViewRecyclerViewFragment.isMatch(contact.phoneNumber, gid)) {
                ChatViewRecyclerViewFragment.getThis().updateContactAction(false, true);
            }
        }
    }

    @Override
    public void onReceivedMyStatusLikeDislikeInfo(boolean success, String mobileNo, String statusId, String alt, String timestamp) {
        if (!success) return;

        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(mobileNo, statusId);
        if (mystatus == null) return;
        // The lookup above uses the number as received. The viewer entry gets the full form:
        // "12345" with ccode "91" becomes "+9112345".
        if (!mobileNo.startsWith("+")) mobileNo = "+" + MainActivity.mLoginInfo.ccode + mobileNo;

        AppCommon.MyStatusViewerInfo info = new AppCommon.MyStatusViewerInfo(mobileNo);
        // alt wins over timestamp. The chosen value is looked up as a contact, and the raw value
        // is kept as the display name if no name is found.
        String tmp = (!TextUtils.isEmpty(alt)) ? alt : !TextUtils.isEmpty(timestamp) ? timestamp : null;
        String displayName = MocaBridge.getContactDisplayName(tmp);
        info.displayName = !TextUtils.isEmpty(displayName) ? displayName : tmp;
        info.when = System.currentTimeMillis();
        info.normalize();

        // Code 1 is set when alt is present and 2 when only timestamp is. With neither, no view
        // info is recorded, but the UI is still refreshed.
        if (!TextUtils.isEmpty(alt))        mystatus.setViewInfo(1, info);
        else if (!TextUtils.isEmpty(timestamp)) mystatus.setViewInfo(2, info);

        // Only one view is refreshed, and the update list takes priority over the status list.
        if (MyStatusUpdateListFragment.isActive()) {
            AppCommon.MyStatusHistory status_history = MyStatusManager.getMyStatusHistory(mobileNo);
            if (status_history != null) MyStatusUpdateListFragment.getThis().update(status_history);
        } else if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(false);
    }

    @Override
    public void onReceivedMyStatusViewCount(boolean success, String mobileNo, String statusId, int viewCount) {
        if (!success) return;
        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(mobileNo, statusId);
        if (mystatus == null) return;
        mystatus.setViewedCount(viewCount);

        // Priority is update list, then status list, then player. The player is refreshed only
        // when it shows this exact status.
        if (MyStatusUpdateListFragment.isActive()) {
            MyStatusUpdateListFragment.getThis().update(null);
        } else if (MyStatusListFragment.isActive()) {
            MyStatusListFragment.getThis().updateBuddyViews(false);
        } else if (MyStatusPlayerFragment.isActive(mobileNo) && MyStatusPlayerFragment.isMatch(mobileNo, statusId)) {
            MyStatusPlayerFragment.getThis().updateViewCount();
        }
    }

    @Override
    public void onReceivedMyStatusViewDetails(boolean success, MOCA_MYSTATUS_INFO status) {
        if (!success || status == null) return;
        MyStatusManager.getMyStatus(status.mobile, status.id);
    }

    @Override
    public void onMyStatusList(List<MOCA_MYSTATUS_INFO> list) {
        MyStatusManager.setMyStatusList(false, list);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(true);
    }

    @Override
    public void onReceivedMyStatusList(List<MOCA_MYSTATUS_INFO> list) {
        MyStatusManager.setMyStatusList(false, list);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(true);
    }

    @Override
    public void onReceivedMyStatusDelete(boolean success, String phoneNo, String status_id) {
        // On failure, a toast appears only for the user's own status, and local state is left as
        // it was.
        if (!success) {
            if (MainActivity.isSelf(phoneNo)) {
                ToastMgr.add(Lang.getText("", "Unable to delete MyStatus. Try again later"));
            }
            return;
        }
        // Pending entries are cleared before the lookup, so they go even when the status is not
        // loaded.
        AppDataManager.getInstance().removePendingDeleteMyStatus(status_id);
        AppDataManager.getInstance().removePendingMyStatus(status_id);

        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(phoneNo, status_id);
        if (mystatus == null) return;

        // The flag keeps repeated delete callbacks from removing the info twice.
        if (!mystatus.isDeleted) {
            mystatus.isDeleted = true;
            MyStatusManager.removeMyStatusInfo(phoneNo, status_id);
        }
    }

    @Override
    public void onMyStatusUpdate(boolean success, String id) {
        // A failure re-queues the status as "failed", but only for the user's own status.
        if (success) AppDataManager.getInstance().removePendingMyStatus(id);
        AppCommon.MyStatus mystatus = MyStatusManager.getMyStatus(MainActivity.mLoginInfo.mobileNo, id);
        if (mystatus != null) {
            if (success) mystatus.state = AppCommon.MyStatusState.Success;
            else {
                mystatus.state = AppCommon.MyStatusState.Failed;
                if (MainActivity.isSelf(mystatus.phoneNumber)) {
                    AppDataManager.getInstance().addPendingMyStatus("failed", mystatus, true);
                }
            }
        }
        // The list refreshes even when the status was not found locally.
        if (MyStatusUpdateListFragment.isActive()) MyStatusUpdateListFragment.getThis().update(null);
    }

    @Override
    public void onMyStatusMutedContacts(List<String> list) {
        MyStatusManager.setMyStatusMutedContacts(list);
        if (MyStatusListFragment.isActive()) MyStatusListFragment.getThis().updateBuddyViews(false);
    }

    @Override
    public void onMessageList(List<MOCA_IM> list) {
        // The empty key matches neither "contact" nor "group", so only the chats list can be
        // refreshed.
        onMessageList(false, true, "", null, list);
    }

    private void onMessageList(boolean searchMsg, boolean recentMsg, String key, String value, List<MOCA_IM> list) {
        // Counts restart for every batch.
        AppDataManager.getInstance().clearSentReceivedCount();
        HashMap<String, List<AppCommon.ChatMsg>> sessionMsgs = new HashMap<>();
        for (MOCA_IM imInfo : list) {
            // Entries with neither gid nor mobile number belong to no session and are skipped.
            if (TextUtils.isEmpty(imInfo.gid) && TextUtils.isEmpty(imInfo.mobileno)) continue;
            AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg(imInfo);
            // Decompression must come before normalizing and before the special-action check,
            // which both read chatMsg.msg.
            if (chatMsg.isCompressed) chatMsg.decompressText("oml");
            chatMsg.constructorNormalize();
            GeoMapFragment.updateExternalMarker(chatMsg);
            // special action messages are deleted instead of being listed
            if (ChatUtils.isSpActionIM(chatMsg.msg)) {
                Moca.instance().deleteMessageByImId(chatMsg.id);
                continue;
            }
            String sessionId = AppDataManager.getInstance().getSessionId(chatMsg.phoneNumber, chatMsg.gid);
            List<AppCommon.ChatMsg> msgs = sessionMsgs.get(sessionId);
            if (msgs == null) msgs = new ArrayList<>();
            boolean isKnown;
            // A message with no phone number, such as a group message, counts as known.
            if (TextUtils.isEmpty(chatMsg.phoneNumber)) isKnown = true;
            else {
                AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(chatMsg.phoneNumber);
                // An unseen sender is added as a contact, so every number has a contact
                // afterwards.
                if (contact == null) contact = AppDataManager.getInstance().addContact(chatMsg.phoneNumber, null, null);
                isKnown = contact.isKnownContact();
                chatMsg.setReqContactInfo(contact);
            }
            msgs.add(chatMsg);
            sessionMsgs.put(sessionId, msgs);
            // File transfers are queued only for groups or known contacts.
            if ((chatMsg.isGroup || isKnown) && chatMsg.isFt() && chatMsg.ft != null) {
                MocaBridge.addWaitingChatsForRestSuccess(chatMsg);
            }
        }
        // All sessions are stored in one call after the loop.
        AppDataManager.getInstance().setMessages(searchMsg, recentMsg, key, value, sessionMsgs);
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().update();
        } else if (ChatViewRecyclerViewFragment.isMatch(key.contains("contact") ? value : null,
                key.contains("group") ? value : null) && MainActivity.mLoginInfo.IsActive) {
            AppCommon.MyContact contact = ChatViewRecyclerViewFragment.getMyContact();
            if (contact != null) {
                MocaBridge.sendReadReports(contact.gid, contact.phoneNumber, null);
                MocaBridge.resendOnFailed(contact.gid, contact.phoneNumber);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onPaginationData(String type, int msgtype, int status, String key, String value,
                                 List<MOCA_IM> list) {
        boolean searchMsg = false;
        boolean recentMsg = true;
        // The pagination status is set to "completed" before any early return below.
        if (ChatsRecyclerviewFragment.isActive()) {
            ChatsRecyclerviewFragment.getThis().setPaginationStatus(type, key, "completed", list.size());
        } else if (ChatViewRecyclerViewFragment.isActive()) {
            ChatViewRecyclerViewFragment.getThis().setPaginationStatus(type, "completed");
        }

        // "csearch" does not start with "search", so the two branches never overlap. Both reverse
        // the page before merging, while the "recent" key keeps the SDK order.
        if (type.startsWith("search")) {
            searchMsg = true; recentMsg = false;
            String sessionId = AppDataManager.getInstance().getSessionId((key.contains("contact")) ? value : null, (key.contains("group")) ? value : null);
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
            chatHistory.searchMsgs.clear();
            Collections.reverse(list);
        } else if (type.startsWith("csearch")) {
            recentMsg = false;
            for(MOCA_IM imInfo : list) {
                if (imInfo.isCompressed) {
                    AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
                    chatMsg.decompressText("opd");
                    imInfo.message = chatMsg.msg;
                    imInfo.isCompressed = chatMsg.isCompressed;
                }
            }
            Collections.reverse(list);
        } else {
            // The star page replaces the starred list and switches to that screen, closing the
            // buddy profile first.
            if (key.contains("starmsg")) {
                AppDataManager.getInstance().setPaginationStarMessages(list);
                if (StarredMessagesFragment.isActive()) StarredMessagesFragment.getThis().updateListView(true);
                if (BuddyProfileActivity.isActive()) BuddyProfileActivity.getThis().finish();
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.StarMessages);
                return;
            } else if (key.contains("contact") || key.contains("group")) {
                if (list.size() == 0) return;
                // The session is taken from the first entry, so the page is treated as one chat's
                // history.
                MOCA_IM imInfo = list.get(0);
                String sessionId = AppDataManager.getInstance().getSessionId(imInfo.mobileno, imInfo.gid);
                AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
                if (chatHistory != null) {
                    for (int i = 0; i < chatHistory.messages.size(); i++) {
                        for (int j = 0; j < list.size(); j++) {
                            // Each message already held drops at most one incoming entry with the
                            // same id. The break leaves the inner loop right after the removal, so
                            // the shifted indexes are never read.
                            if (chatHistory.messages.get(i).id.equals(list.get(j).imId)) {
                                list.remove(j); break;
                            }
                        }
                    }
                }
                // If every entry was already held, nothing is merged and the chat UI is not
                // refreshed.
                if (list.size() == 0) return; //return if all the data is duplicate
                // This is an older page, so it is merged as history, not as recent messages.
                recentMsg = false;
            } else if (key.equals("allstarmsg")) {
                AppDataManager.getInstance().setPaginationStarMessages(list);
                if (StarredMessagesFragment.isActive()) StarredMessagesFragment.getThis().updateListView(true);
                return;
            } else if (!key.equals("recent")) Collections.reverse(list);
        }
        onMessageList(searchMsg, recentMsg, key, value, list);
    }

    //Moca SDK Callback
    @Override
    public void onMessageCount(String type, String storeInfo, String id, int count) {
        // A storeInfo containing "group" means id is a gid; otherwise it is a mobile number.
        boolean isGroup = storeInfo.contains("group");
        String gid = isGroup ? id : null;
        String mobileNo = isGroup ? null : id;

        if (storeInfo.contains("starmsg")) {
            // The count is saved as text under "starmsgcount" plus the id.
            SharedPref.write("starmsgcount" + id, "" + count);
            if (BuddyProfileActivity.isMatch(gid, mobileNo)) {
                // A count of 0 shows "No starred message" instead of a number.
                String text = (count > 0) ? count + "" : "No starred message";
                BuddyProfileActivity.getThis().updateStarMsgCount(text);
            }
        }
    }

    private void updateTotalMsgsCountToHistory(String action, String receipient, int count) {
        String sessionId = (action.equals("group")) ? AppDataManager.getInstance().getSessionId("", receipient) :
                AppDataManager.getInstance().getSessionId(receipient, "");

        AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        if (chatHistory != null) chatHistory.totalMsgsCount = count;
    }

    //Moca SDK Callback
    @Override
    public void onSentIM(String mobileNo, String gid, String msgId) {
        Bundle data = new Bundle();
        data.putString("sent", msgId);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Sent, mobileNo, gid, data, false);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedIMRead(String mobileNo, String msgId, boolean isFT) {
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, null, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedMediaRead(String mobileNo, String msgId, boolean isFT) {
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, null, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupIMRead(String gid, String mobileNo, String msgId, boolean isFT) {
        Bundle data = new Bundle();
        data.putString("from", mobileNo);
        // The reader's number goes into "from" before mobileNo is replaced by the group's phone
        // number, so the update targets the group session.
        mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, data, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedIMsRead(String mobileNo, List<String> list, boolean isFT) {
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, list, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupIMsRead(String gid, List<String> list, boolean isFT) {
        String mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, list, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onReceivedGroupMediaRead(String gid, String mobileNo, String msgId, boolean isFT) {
        Bundle data = new Bundle();
        data.putString("from", mobileNo);
        mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
        AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mobileNo, msgId, data, isFT);
    }

    //Moca SDK Callback
    @Override
    public void onStarIM(boolean success, String mobileNo, String msgId, String action) {
        if (success && !TextUtils.isEmpty(mobileNo)) {
            Bundle bundle = new Bundle();
            // Only "add", in any case, stars the message. Any other action unstars it.
            bundle.putBoolean("star", action.equalsIgnoreCase("add"));
            AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Star, mobileNo, msgId, bundle, false);
        }
    }

    //Moca SDK Callback
    @Override
    public void onStarGroupIM(boolean success, String gid, String msgId, String action) {
        if (success && !TextUtils.isEmpty(gid)) {
            String spGrpPhoneNo = AppDataManager.getSpGroupPhoneNo(gid);
            // A group star is applied only when the group's contact exists.
            AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(spGrpPhoneNo);
            if (contact != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("star", action.equalsIgnoreCase("add"));
                AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Star, contact.phoneNumber, msgId, bundle, false);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onReceivedRecallIM(String gid, String mobileNo, String msgId, String status) {
        // Only the exact string "true" counts as a recall. Any other value shows the failure
        // toast.
        if (status.equals("true")) {
            AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(mobileNo, gid, msgId);
            if (chatMsg == null) return;
            //update chat msg attributes
            chatMsg.isRecalled = true;
            chatMsg.updateAsRecallMsg();
            //stop media viewer fragments if its currently playing the media
            if (chatMsg.ft != null) closeViewerFragments(chatMsg);
            AppDataManager.getInstance().removeUrlMsg(chatMsg);
            AppDataManager.getInstance().updateRecentMsgInHistory(chatMsg.phoneNumber, chatMsg.gid, chatMsg.id);
            List<String> list = new ArrayList();
            list.add(msgId);
            if (ClubbedImagesFragment.isActive(list)) ClubbedImagesFragment.getThis().update("delete", list);
            chatMsg.deleteMediaFromSdCard(false);
            if (ChatViewRecyclerViewFragment.isMatch(mobileNo, gid)) ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            else AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            //update notification for latest msg
            if (chatMsg.status == AppCommon.ChatStatus.Received) {
                if (chatMsg.isGroup) {
                    if (chatMsg.isFt())
                        MainActivity.getThis().showNotification("gft", "gft", null, chatMsg.gid, true);
                    else
                        MainActivity.getThis().showNotification("gim", "gim", null, chatMsg.gid, true);
                } else {
                    if (chatMsg.isFt())
                        MainActivity.getThis().showNotification(chatMsg.id, "ft", chatMsg.phoneNumber, null, true);
                    else
                        MainActivity.getThis().showNotification(chatMsg.id, "im", chatMsg.phoneNumber, null, true);
                }
            }
        } else {
            ToastMgr.add(Lang.getText("W176", "Unable to recall the message"));
        }
    }

    /**
     * Audio is stopped through the matching chat view, and video or images through the media
     * viewer. Other types are left alone.
     */
    public void closeViewerFragments(AppCommon.ChatMsg chatMsg) {
        if (chatMsg.type == AppCommon.ChatType.FtAudio) {
            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid))
                ChatViewRecyclerViewFragment.onDeletedAudioFT(chatMsg.ft.path, chatMsg.id);
        } else if (chatMsg.type == AppCommon.ChatType.FtVideo || chatMsg.type == AppCommon.ChatType.FtImage) {
            if (MediaViewerFragment.isActive()) MediaViewerFragment.onDeletedFt(chatMsg.type, chatMsg.ft.path, chatMsg.ft.id);
        }
    }

    //Moca SDK Callback
    @Override
    public void onReceivedDeleteIM(boolean success, String sessionId, String msgId) {
        List<String> imIds = new ArrayList();
        imIds.add(msgId);
        AppDataManager.getInstance().removeAllChatMsgs(sessionId, imIds);
    }

    //Moca SDK Callback
    @Override
    public void onDeleteIMByContact(boolean success, String mobileNo, boolean archive) {
        if (success) {
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(mobileNo);
            // Archiving records the clear time even when nothing is loaded. It then drops the
            // loaded messages by id behind a placeholder. A plain delete also removes the
            // cleared-chat and pin/archive state.
            if (archive) {
                AppDataManager.getInstance().addClearedChat(mobileNo, System.currentTimeMillis());
                // A chat with no loaded messages stops after the clear time is recorded.
                if (chatHistory == null || chatHistory.messages.size() == 0) return;
                List<String> imIds = new ArrayList();
                for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                    imIds.add(chatMsg.id);
                }
                if (chatHistory.recentMessages.size() != 0) chatHistory.recentMessages.clear();
                // The placeholder is created before the messages are removed.
                AppDataManager.getInstance().createTempClearChatMsg(mobileNo);
                AppDataManager.getInstance().removeAllChatMsgs(mobileNo, imIds);
            } else {
                AppDataManager.getInstance().removeClearedChat(mobileNo);
                AppDataManager.getInstance().removeAllChatMsgs(mobileNo, null);
                AppDataManager.getInstance().removePinArchivedChats(mobileNo);
            }
        }
    }

    //Moca SDK Callback
    @Override
    public void onDeleteIMByGid(boolean success, String gid, boolean archive) {
        if (success) {
            String mobileNo = AppDataManager.getSpGroupPhoneNo(gid);
            AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(mobileNo);
            List<String> imIds = null;
            if (archive) {
                imIds = new ArrayList();
                if (chatHistory != null && chatHistory.messages.size() != 0) {
                    for (AppCommon.ChatMsg chatMsg : chatHistory.messages) {
                        imIds.add(chatMsg.id);
                    }
                }
                AppDataManager.getInstance().addClearedChat(mobileNo, System.currentTimeMillis());
            } else AppDataManager.getInstance().removeClearedChat(mobileNo);
            // Archiving passes the collected id list, which may be empty, and keeps the session.
            // Otherwise null clears the whole session.
            AppDataManager.getInstance().removeAllChatMsgs(mobileNo, (archive) ? imIds : null);
        }
    }
}
