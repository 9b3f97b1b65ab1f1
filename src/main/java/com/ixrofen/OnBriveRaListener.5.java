package com.ixrofen;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;
import com.brivera.android.MOCA_IM;
import com.brivera.android.MOCA_IM_TYPE;
import com.brivera.android.Moca;
import com.brivera.android.OnMocaListener;
import com.ixrofen.AppCommon.ChatHistory;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatStatus;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.DeviceInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.MyStatus;
import com.ixrofen.AppCommon.MyStatusHistory;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.mystatus.MyStatusListFragment;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.mystatus.MyStatusPlayerFragment;
import com.ixrofen.whiteboard.WhiteboardFragment;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OnBriveRaListener implements OnMocaListener {

    @Override
    public void onReceivedIM(String dfcPhoneNumber, String sender, MOCA_IM im) {
        ChatMsg msg = new ChatMsg(im);
        msg.constructorNormalize();
        String blockPn = msg.phoneNumber;
        MyContact blockContact = AppDataManager.getInstance().getMyContact(blockPn);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(blockPn, null, null);
        }
        msg.setReqContactInfo(blockContact);
        String sessionId = AppDataManager.getInstance().getSessionId(msg.phoneNumber, msg.gid);
        ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);
        // The unread count only changes when this chat had no unread messages yet
        boolean sendNotification = chatHistory == null || chatHistory.unreadCount == 0;
        // When this returns true, read reports are sent instead of a notification, and the unread
        // count is not recomputed.
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);

        if (im.type == MOCA_IM_TYPE.Text) {
            GeoMapFragment.updateExternalMarker(msg);
            if (moved) {
                MocaBridge.sendReadReports(null, blockContact.phoneNumber, msg);
            } else {
                // Only messages received live (not via FCM) notify, and archived chats stay
                // silent.
                if (!im.isFcm && im.isReceived) {
                    if(!MocaBridge.isArchivedChat(msg.phoneNumber,"")){
                        MainActivity.getThis().showNotification(msg.id, "im", msg.phoneNumber, null, true);
                    }
                }
                // The count is recomputed only when this chat moved from zero unread to unread.
                if (sendNotification) {
                    int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedIM", false);
                    SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                    MainActivity.getThis().updateChatsCount();
                }
            }
        }
    }


    @Override
    public void onReceivedUiFeatureMsg(boolean isBit, String mophone, String myphone, String content) {
      if(TextUtils.isEmpty(content)){
          return ;
      }
      String base64DecodedContent = AppUtils.base64Decode(content);
      Document doc = UnrollXml.getDocument(base64DecodedContent);
      if (doc != null) {

        Element docE = doc.getDocumentElement();
        if (docE != null) {

          // Root element names not listed here are ignored.
          switch (docE.getNodeName()) {
            case "device":
              // A device element holding a request tag, in open or self-closing form, asks for
              // this device's info. Any other device element is a reply to store.
              if(base64DecodedContent.contains("<request>")||base64DecodedContent.contains("<request/>")){

                // The reply id is "dia" followed by the current time in milliseconds.
                Moca.instance().sendUiFeatureMsg("dia"+System.currentTimeMillis(),mophone,DeviceInfo.answer());
              } else {
                DeviceInfo deviceInfo =DeviceInfo.accept(mophone,base64DecodedContent);
                AppDataManager.getInstance().addBuddyDevice(deviceInfo);
                if( BuddyProfileActivity.isMatchAdhocOnlyUser(mophone)){
                  BuddyProfileActivity.getThis().updateDeviceInfo(false);
                }
              }
              break;
            case "mergecalls":
              // These handlers get the original base64 content, not base64DecodedContent.
              MocaBridge.markRxMergeCallsAccept(content);
              break;
            case "p2pconvert":
              MocaBridge.markRxEscalation(content);
              break;
            case "uiringing":
              MocaBridge.markCallAsRinging(content);
              break;
            case "logout":
              // Remote logout is ignored while an audio/video call is active.
              if(!AppDataManager.getInstance().isThereActiveAVCall()) {
                MocaBridge.markLogoutMoDevices(content);
              }
              break;
            case "playtone":
                // Playing a tone is likewise ignored while an audio/video call is active.
                if(!AppDataManager.getInstance().isThereActiveAVCall()) {
                    MocaBridge.markPlayRingtone(content);
                }
              break;
            case "lowbattery":
                String mophoneNumber= ChatUtils.getReceivedLowBatteryPhoneNumber(content);
                String buddyName=MocaBridge.getContactDisplayName(mophoneNumber);
                String  lowBatteryMsg = Lang.getText("", "%s's battery level is low, Call may end soon",buddyName);
                ToastMgr.add(lowBatteryMsg);
                AppUtils.showLowBatteryDialog(MainActivity.getThis(), lowBatteryMsg);
                break;

          }
        }

      }
    }

    @Override
    public void onReceivedEditIM(String from, String to, MOCA_IM im) {
        // An edit is looked up by sender with an empty gid. An edit for an unknown message is
        // dropped.
        ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(from, "", im.imId);

        if (chatMsg != null) {
            // Compressed edits are decompressed with the "rxeditim" tag and the recipient number.
            if (im.isCompressed) {
                chatMsg.msg = Moca.instance().decompressText("rxeditim", to, im.message);
            } else {
                chatMsg.msg = im.message;
            }
            chatMsg.isEdited = true;
            chatMsg.status = ChatStatus.Delivered;
            chatMsg.constructorNormalize(true);
            chatMsg.normalizeUiMsg();

            if (ChatViewRecyclerViewFragment.isMatch(from, null)) {
                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            } else {

                // Chat is not open: refresh it in the chat history list
                AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            }

            // This second match uses the stored message's own number and gid to decide between
            // read reports and the unread count.
            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {

                MocaBridge.sendReadReports(null, chatMsg.phoneNumber, chatMsg);
            } else {

                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedEditIm", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();
            }
        }

    }

    @Override
    public void onReceiveIMTypingStatus(boolean isStatus, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        MyContact contact = AppDataManager.getInstance().getMyContact(phoneNumber);
        // Typing is hidden when either side has blocked. A sender with no contact record still
        // passes.
        if (contact != null && (contact.isBlocked || contact.iAmBlocked)) {
            return;
        }
        if (ChatViewRecyclerViewFragment.isActive()) {
            if (ChatViewRecyclerViewFragment.isMatch(phoneNumber, null)) {
                ChatViewRecyclerViewFragment.onReceivedTypingStatus(null, phoneNumber, isStatus);
            }
        }
    }

    private static void refreshBuddyTitle() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().setActionBarTitle();
        }
    }

    @Override
    public void onReceiveIMGroupTypingStatus(boolean isStatus, String gid, String phoneNumber) {
        // Typing events about oneself are dropped.
        if (MainActivity.isSelf(phoneNumber)) {
            return;
        }
        if (ChatViewRecyclerViewFragment.isActive()) {
            // The match uses the sender number with a null gid, the same call as in the one-to-one
            // handler.
            if (ChatViewRecyclerViewFragment.isMatch(phoneNumber, null)) {
                ChatViewRecyclerViewFragment.onReceivedTypingStatus(null, phoneNumber, isStatus);
            }
        }
    }

    private static void refreshGroupChatTitle() {

        ChatViewRecyclerViewFragment.getThis().setTitle();
    }

    private static void refreshGroupBuddyTitle() {
        if (BuddyProfileActivity.isActive()) {
            BuddyProfileActivity.getThis().setActionBarTitle();
        }
    }

    @Override
    public void onSentGroupIM(String gid, String imId, String status) {
        Bundle bundle = null;

        // On success the bundle stays null. Any other status is stored under "sent".
        if (!status.equals("success")) {
            bundle = new Bundle();
            bundle.putString("sent", status);

        }
        // Group messages are stored under the pseudo phone number that getSpGroupPhoneNo derives
        // from gid.
        String blockPn = AppDataManager.getSpGroupPhoneNo(gid);

        AppDataManager.getInstance().updateChatMsg(
                AppDataManager.ChatMsgUpdateType.Sent,
                blockPn, imId, bundle, false);
    }


    @Override
    public void onReceivedGroupDeleteIM(boolean status, String sender, String histId) {

        // Here sender is used as the group id. Deletes for unknown groups are ignored.
        if (AppDataManager.getInstance().getGroup(sender) != null) {
            List<String> moveToDeletedChatMsgIds = new ArrayList<>();
            moveToDeletedChatMsgIds.add(histId);
            String blockPhoneNumber = AppDataManager.getSpGroupPhoneNo(sender);
            AppDataManager.getInstance().removeAllChatMsgs(blockPhoneNumber, moveToDeletedChatMsgIds);

        }
    }

    @Override
    public void onReceivedGroupIM(String sender, String gid, MOCA_IM im) {
        ChatMsg msg = new ChatMsg(im);
        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (im.type == MOCA_IM_TYPE.Text) {
            if (moved) {
                MocaBridge.sendReadReports(sender, null, msg);
            } else {
                if (!MocaBridge.isArchivedChat("",msg.gid)) {
                    // Group notifications use the fixed id "gim" rather than the message id.
                    MainActivity.getThis().showNotification("gim", "gim", null, msg.gid, true);
                }
                // Unlike one-to-one text, the count is recomputed for every unmoved group text.
                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedGroupIM", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();

            }

        }

    }

    @Override
    public void onReceivedGroupEditIM(String gid, String sender, MOCA_IM im) {
        ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg("", gid, im.imId);
        if (chatMsg != null) {
            if (im.isCompressed) {
                chatMsg.msg = Moca.instance().decompressText("rxgeditim", sender, im.message);
            } else {
                chatMsg.msg = im.message;
            }
            chatMsg.constructorNormalize(true);
            chatMsg.isEdited = true;
            chatMsg.status = ChatStatus.Delivered;
            chatMsg.constructorNormalize(true);

            if (ChatViewRecyclerViewFragment.isMatch(null, gid)) {
                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
            } else {
                AppDataManager.getInstance().updateChatUi(chatMsg.gid, chatMsg.phoneNumber);
            }

            if (ChatViewRecyclerViewFragment.isMatch(chatMsg.phoneNumber, chatMsg.gid)) {
                MocaBridge.sendReadReports(chatMsg.gid, chatMsg.phoneNumber, chatMsg);
            } else {

                int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onReceivedGroupEditIM", false);
                SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
                MainActivity.getThis().updateChatsCount();
            }
        }
    }

    @Override
    public void onReceivedWBIM(String phonenumber, String fromTo, String gid, MOCA_IM im) {
        // Whiteboard messages are passed on unchanged, keyed by the peer number.
        WhiteboardFragment.setWBHistoryFromCallback(phonenumber, im);
    }

    @Override
    public void onReceivedGroupWBIM(String sender, String gid, String callId, MOCA_IM im) {
        WhiteboardFragment.setWBHistoryFromCallback(sender, im);
    }

    @Override
    public void onReceivedGroupHistory(String gid, String phoneNumber,
                                       boolean success) {
        if (success) {
            if (BuddyProfileActivity.isActive()) {
                // The refresh runs only when the open profile screen shows this number or group.
                if (BuddyProfileActivity.isMatch(phoneNumber, gid)) {
                    updateUi(phoneNumber, gid, "history",
                            true, false);
                }
            }
        }
    }

    @Override
    public void onFileRequest(String dfcPhoneNumber, MOCA_IM im) {
        ChatMsg msg = new ChatMsg(im);
        // Doc shares take their slide count from im.fileInfo.
        if (msg.isDocShare()) {
            msg.ft.slideCount = im.fileInfo.slideCount;
        }

        // Under this flag, the caption comes from the exchange message.
        if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
            if (msg.exChangeMsg != null) {
                msg.caption = msg.exChangeMsg.msg;
            }
        }


        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);
        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (!moved) {
            if (!im.isFcm && im.isReceived) {
                MainActivity.getThis().showNotification("ft", "ft", msg.phoneNumber, null, true);
            }
        }

        if (blockContact.isKnownContact() && msg.isFt() && msg.ft != null) {
            MocaBridge.downloadFileByChat(msg);
        }
        // The count is refreshed for every file request, whether moved or not.
        int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onFileRequest", false);
        SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
        MainActivity.getThis().updateChatsCount();
    }

    @Override
    public void onFileRequestGroup(String gid, MOCA_IM im) {

        ChatMsg msg = new ChatMsg(im);

        if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
            if (msg.exChangeMsg != null) {
                msg.caption = msg.exChangeMsg.msg;
            }
        }
        if (msg.isDocShare()) {
            msg.ft.slideCount = im.fileInfo.slideCount;
        }
        // These are set explicitly before addChatMsg, overriding what the constructor produced.
        msg.status = ChatStatus.Received;
        msg.isGroup = true;
        msg.gid = gid;
        MyContact blockContact = AppDataManager.getInstance().getMyContact(msg.phoneNumber);
        if (blockContact == null) {
            blockContact = AppDataManager.getInstance().addContact(msg.phoneNumber, null, null);
        }
        msg.setReqContactInfo(blockContact);

        boolean moved = AppDataManager.getInstance().addChatMsg(msg, true);
        if (moved != true) {
            if (!im.isFcm && im.isReceived) {

                MainActivity.getThis().showNotification("gft", "gft", null, msg.gid, true);
            }

        }
        if (msg.isFt() && msg.ft != null) {

            MocaBridge.downloadFileByChat(msg);
        }
        int unreadCount = AppDataManager.getInstance().getUnreadHistoryCount("onFileRequestGroup", false);
        SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", unreadCount);
        MainActivity.getThis().updateChatsCount();

    }

    @Override
    public void onFileStatus(String sender, String dfcPhoneNumber,
                             String histId, String thumbnailPath, String status, int slideCount,

                             String type) {
        // An empty status is ignored.
        if(TextUtils.isEmpty(status)){
            return;
        }
        // Any exception thrown below ends handling with no UI update. Examples are a null type or
        // thumbnailPath, or ExifInterface failing to read the file.
        try{
            // Status uploads are resolved through MyStatusManager by dfcPhoneNumber and histId.
            // They return before any chat message lookup.
            if (type.equalsIgnoreCase("mystatus")) {

                MyStatusHistory history = MyStatusManager
                        .getMyStatusHistory(dfcPhoneNumber);
                if (history == null) {
                    return;
                }
                MyStatus buddyStatus = history
                        .getBuddyStatuses(histId);
                if (buddyStatus == null) {
                    return;
                }
                // The status match ignores case: init=0, active=1, complete=2, failure=3,
                // failed=4. Any other string leaves -1, which matches no case, so nothing changes.
                int iStatus = -1;
                switch (status.toLowerCase()) {
                    case "init":
                        iStatus = 0;
                        break;
                    case "active":
                        iStatus = 1;
                        break;
                    case "complete":
                        iStatus = 2;
                        break;
                    case "failure":
                        iStatus = 3;
                        break;
                    case "failed":
                        iStatus = 4;
                        break;
                }
                switch (iStatus) {
                    case 0:
                    case 1:
                        if (MyStatusPlayerFragment.isActive(dfcPhoneNumber)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(true, histId);
                        }
                        break;

                    case 2:
                        // On completion the status is dropped from the pending list and marked as
                        // downloaded.
                        AppDataManager.getInstance().removePendingMyStatus(histId);

                        buddyStatus.isDownloaded = true;
                        if (MyStatusListFragment.isActive()) {
                            MyStatusListFragment.getThis().updateBuddyViews(true);
                        }

                        if (MyStatusPlayerFragment.isActive(dfcPhoneNumber)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(false, histId);
                        }
                        break;
                    case 3:
                    case 4:
                        buddyStatus.isDownloaded = false;
                        // A failed transfer of one's own status is queued again as pending with
                        // the "failed" tag.
                        if (MainActivity.isSelf(buddyStatus.phoneNumber)) {

                            AppDataManager.getInstance().addPendingMyStatus("failed", buddyStatus, true);
                        }
                        if (MyStatusPlayerFragment.isActive(dfcPhoneNumber)) {
                            MyStatusPlayerFragment.getThis().updateDownloadStatus(false, histId);
                        }
                        break;
                }

                return;
            }

            // sender is passed in the group-id position of getChatMsg.
            ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(
                    dfcPhoneNumber, sender, histId);
            if (chatMsg != null && chatMsg.ft != null) {

                // This uses the same mapping as the status branch. -1 reaches the default case,
                // which skips the UI refresh.
                int iStatus = -1;
                switch (status.toLowerCase()) {
                    case "init":
                        iStatus = 0;
                        break;
                    case "active":
                        iStatus = 1;
                        break;
                    case "complete":
                        iStatus = 2;
                        break;
                    case "failure":
                        iStatus = 3;
                        break;
                    case "failed":
                        iStatus = 4;
                        break;
                }
                boolean refresh = true;
                switch (iStatus) {
                    case 0:
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        // Own transfers are tracked as in progress until complete or failure
                        // removes them.
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().addProgressingFt(chatMsg.id);
                        }
                        // A path containing "_thumbnail." means this event is for the thumbnail.
                        // Its size goes to thumbnailTotal; any other path sets total.
                        if (thumbnailPath.contains("_thumbnail.")) {
                            chatMsg.ft.thumbnailTotal = FileUtils.getFileSize(thumbnailPath);

                        } else {

                            chatMsg.ft.total = FileUtils.getFileSize(thumbnailPath);
                        }

                        break;
                    case 1:
                        chatMsg.ft.status = status;
                        // Entering the active state restarts the transferred counter at 0.
                        chatMsg.ft.transferred = 0;

                        chatMsg.ft.isTransferActive = true;

                        break;
                    case 2:
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        // isCompleted is set only when the full file finishes. Thumbnail
                        // completion leaves it false.
                        chatMsg.ft.isCompleted=!thumbnailPath.contains("_thumbnail.");
                        if (thumbnailPath.contains("_thumbnail.")) {
                            // Only the thumbnail has arrived; fetch the full file next
                            chatMsg.ft.thumbnailPath = thumbnailPath;

                            // The thumbnail is done, so the full file is requested next with the
                            // second argument true.
                            MocaBridge.downloadFile(chatMsg, true);

                        } else {
                            chatMsg.ft.path = FileUtils.getFilePath(thumbnailPath);
                            // Only paths ending in lowercase ".jpg" get the orientation check. The
                            // default 0 is returned when the tag is absent, and the file is then
                            // left as it is.
                            if (chatMsg.ft.path.endsWith(".jpg")) {

                                ExifInterface exif = new ExifInterface(
                                        chatMsg.ft.path);
                                int orientation = exif.getAttributeInt(
                                        ExifInterface.TAG_ORIENTATION, 0);
                                if (orientation != 0) {
                                    // This rotates the file in place, because the source and
                                    // target paths are the same.
                                    BitmapUtils.resizeAndExifRotate(chatMsg.ft.path, chatMsg.ft.path, -1,
                                            -1);
                                    // For received files, a thumbnail is rebuilt only when the
                                    // current one is not a valid file.
                                    if (!chatMsg.isSelf && !FileUtils.isValidFile(chatMsg.ft.thumbnailPath)) {
                                        chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageExifImageChat(chatMsg);
                                    }
                                }
                            }

                        }

                        // Thumbnail generation runs only for the full file. For received files the
                        // old thumbnail is deleted before a new one is made.
                        if (!thumbnailPath.contains("_thumbnail.")) {

                            if (chatMsg.isSelf) {
                                if (FileUtils.needThumbImage(chatMsg)) {
                                    chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageOfSelfChat(chatMsg);
                                }

                            } else {
                                if (FileUtils.needThumbImage(chatMsg, false)) {

                                    FileUtils.deleteFile(chatMsg.ft.thumbnailPath);

                                    chatMsg.ft.thumbnailPath = FileUtils.generateThumbImageOfChat(chatMsg);
                                }
                            }
                        }
                        // This ends the tracking started for own transfers on init.
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().removeFromProgressingFt(chatMsg.id);
                        }
                        if (chatMsg.type == ChatType.DocShare) {
                            // The slide count is filled only when it is still unknown (<= 0) and
                            // the event carries a positive value. A known count is never
                            // overwritten.
                            if (chatMsg.ft.slideCount <= 0 && slideCount > 0) {
                                chatMsg.ft.slideCount = slideCount;
                            }
                        }

                        // The media scan runs only for the full file, never for the thumbnail.
                        if (!thumbnailPath.contains("_thumbnail.")) {
                            FileUtils.fileScan(chatMsg.ft.path);
                        }
                        break;
                    case 3:
                    case 4:
                        // The failure state depends on direction: own messages become SendFailed,
                        // received ones ReceiveFailed.
                        if (chatMsg.isSelf) {
                            chatMsg.status = ChatStatus.SendFailed;
                        } else {
                            chatMsg.status = ChatStatus.ReceiveFailed;
                        }
                        chatMsg.ft.status = status;
                        chatMsg.ft.isTransferActive = false;
                        if (chatMsg.isSelf) {
                            AppDataManager.getInstance().removeFromProgressingFt(chatMsg.id);
                        }
                        break;
                    default:
                        refresh = false;
                }
                if (refresh) {
                    // This single-id list is only used to ask ClubbedImagesFragment whether it
                    // shows this message.
                    List<String> moveToDeletedChatMsgIds = new ArrayList<>();

                    moveToDeletedChatMsgIds.add(chatMsg.id);
                    // Only one screen is refreshed, in this order: the open chat, then the chat
                    // list, then the clubbed image view.
                    if (ChatViewRecyclerViewFragment.isMatch(dfcPhoneNumber, sender)) {
                        if (ChatViewRecyclerViewFragment.isActive()) {
                            if (ChatViewRecyclerViewFragment.isMatch(
                                    dfcPhoneNumber, sender)) {
                                ChatViewRecyclerViewFragment.getThis().updateSingleItem(chatMsg);
                                if (status.equalsIgnoreCase("complete")) {

                                    // On completion, passing total as both values fills the bar.
                                    // Read reports go out because the chat is open.
                                    ChatViewRecyclerViewFragment.updateProgressBar(histId,
                                            chatMsg.ft.total, chatMsg.ft.total);
                                    MocaBridge.sendReadReports(sender,
                                            dfcPhoneNumber, chatMsg);
                                }
                            }
                        }
                    } else if (ChatsRecyclerviewFragment.isActive()) {

                        ChatsRecyclerviewFragment.getThis().update(sender,
                                dfcPhoneNumber, "ftstatus");
                    } else if (ClubbedImagesFragment.isActive(moveToDeletedChatMsgIds)) {
                        if (status.equalsIgnoreCase("complete")) {

                            ClubbedImagesFragment.updateProgressBar(histId,
                                    chatMsg.ft.total, chatMsg.ft.total);
                        }

                    }
                }
            }
        }catch (Exception e){

        }

    }
}
