package com.ixrofen;
import android.text.TextUtils;
import com.brivera.android.MOCA_FILE_INFO;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.fcm.MyFcmInfo;
import com.ixrofen.scribble.Sticker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppCommon {

    public static class ImgCompress {

        public String srcPath;
        public String destPath;
        public int width;
        public int height;

        @Override
        public String toString() {
            return "";
        }
    }

    public enum ChatStatus {
        None,
        Queued,
        Sending,
        Sent,
        Delivered,
        Received,
        Read,
        SendFailed,
        ReceiveFailed
    }

    public static class CopyFtFile implements Serializable {

        public String srcPath = "";
        public String destPath = "";
        public AppCommon.ChatType type = AppCommon.ChatType.None;
        public boolean isSuccess = false;

        public boolean isContactPicker = false;
        public boolean isLast = false;
        public boolean isGroup = false;
        public List<String> phoneNumbers = new ArrayList<>();
        public boolean isMyStatusSelected = false;
        public boolean directForward = false;
        public boolean isCopied = false;
        public boolean directSend = false;
        public String toPhoneNumber;
        public String caption;
        public String msg;

        @Override
        public String toString() {
            return "";
        }
    }

    public enum ChatType {

        None("None"),
        Msg("msg"),
        FtFile("File"),
        FtImage("Image"),
        FtAudio("Audio"),
        FtVideo("Video"),
        DocShare("DocShare"),
        Sticker("Sticker"),
        Emoticon("Emoticon"),
        ShareContact("Contact shared"),
        ShareLocation("Location shared"),
        CopyQuote("Quote message"),
        ReplyMessage("Reply message"),
        ForwardMessage("Forward message"),
        ScheduleMeeting("Schedule meeting"),
        Url("Url"),
        ClubbedFt("ClubbedFt"),
        Error("Error"),
        Info("Info");

        private final String title;

        ChatType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Matches the constant name, not the title, so "msg" does not parse but "Msg" does. Null,
         * empty or unknown input gives None.
         */
        public static ChatType parse(String val) {
            if (!TextUtils.isEmpty(val)) {
                for (ChatType en : ChatType.values()) {
                    if (en.toString().equals(val)) {
                        return en;
                    }
                }
            }
            return AppCommon.ChatType.None;
        }

    }

    public enum DocType {
        None("None"),
        PPT("ppt"),
        PDF("pdf"),
        XLS("xls");

        private final String title;

        DocType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * Matches the constant name such as "PDF", not the lowercase title. Null, empty or unknown
         * input gives None.
         */
        public static DocType parse(String val) {
            if (!TextUtils.isEmpty(val)) {
                for (DocType en : DocType.values()) {
                    if (en.toString().equals(val)) {
                        return en;
                    }
                }
            }
            return DocType.None;
        }

    }

    public enum ChatSubType {
        Unknown("unknown", "This message not supported in this version"),
        None("none", "Message"),
        Sticker("sticker", "Sticker"),
        Emoticon("emoji", "Emoticon"),
        ContactShare("contact share", "Contact shared"),
        LocationShare("location share", "Location shared"),
        CopyQuote("copy quote", "Quote message"),
        Forward("forward", "Forwarded message"),
        Reply("reply", "Quote message"),
        SMeeting("smeeting", "Schedule meeting"),
        Url("url", "Url"),
        TestUpcomingFeature("upcoming feature", "Upcoming feature");

        private final String value;
        private final String title;

        ChatSubType(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return this.value;
        }

        public String getTitle() {
            return this.title;
        }

        // matches on the wire value, not the constant name
        public static ChatSubType parse(String val) {
            // A null or unrecognised value falls through to Unknown, never None.
            for (ChatSubType en : ChatSubType.values()) {
                if (en.value.equals(val)) {
                    return en;
                }
            }
            return ChatSubType.Unknown;
        }

    }

    public static class FileTransfer {

        public String id;
        public boolean isUpload;
        public boolean isCompleted = false;
        public String path;
        public long total = -1;
        public String uiTotal = "";
        public String mimeType = "";
        public long thumbnailTotal = -1;
        public String thumbnailPath = null;
        public int slideCount = -1;
        public String name;
        public String uiProgressPercentage = "";
        public String uiDuration = "";
        public String fileExt;
        public long transferred = -1;
        public String status = "";

        public boolean isTransferActive = false;
        public DocType docType;

        public FileTransfer(boolean isUpload, String path) {
            this.isUpload = isUpload;
            this.path = path;
            this.mimeType = FileUtils.getMimeType(this.path, false);
            this.fileExt = FileUtils.getFileExt(this.path);
            docType = FileUtils.getDocType(fileExt);
            File f = new File(path);
            if (f.exists()) {
                this.name = f.getName();
                // Thumbnail files report their size in thumbnailTotal, and total stays -1.
                if (name.contains("_thumbnail.")) {
                    this.thumbnailTotal = f.length();
                } else {
                    this.total = f.length();
                }

            } else {
                this.name = this.path;
            }

        }

        public FileTransfer(MOCA_FILE_INFO fileInfo) {
            this.id = fileInfo.id;
            this.isUpload = fileInfo.isUpload;
            this.path = fileInfo.path;
            this.status = fileInfo.status;
            // A null status becomes "" and is lowercased, so later comparisons never see null or
            // mixed case.
            this.status = this.status == null ? "" : this.status;
            this.status = this.status.toLowerCase();
            isCompleted = this.status.equalsIgnoreCase("complete");

            this.name = fileInfo.name;
            fileExt = FileUtils.getFileExt(name);
            docType = FileUtils.getDocType(fileExt);

            String identifier = "_thumbnail.";
            // A name containing "_thumbnail." puts the size in thumbnailTotal and leaves total at
            // -1. uiTotal and a completed transferred then reflect -1.
            if (name.contains(identifier)) {
                this.thumbnailTotal = fileInfo.size;
            } else {
                this.total = fileInfo.size;
            }

            // images larger than 4 MB are compressed and the compressed copy is used
            ChatType ct = getChatType(path);
            if (ct == ChatType.FtImage) {
                // 4194304 bytes is 4 × 1024 × 1024. Only total is tested, so a thumbnail, whose
                // total stays -1, is never compressed. Assigning path replaces the field, so
                // everything after this sees the compressed copy.
                if (total > 4194304L) {
                    ImgCompress ic = new ImgCompress();
                    ic.srcPath = path;
                    ic.destPath = FileUtils.getDestPath(ChatType.FtImage, path);
                    ImageCompressor.compressToFile(ic);
                    path = ic.destPath;
                }
            }

            this.slideCount = fileInfo.slideCount;
            uiTotal = FileUtils.readableFileSize(total);

            if (isCompleted) {
                // A completed transfer counts as fully transferred without progress updates.
                transferred = total;
            }
        }

        /**
         * Classifies by MIME type substring, checked in the order image, audio, video. Any other
         * non-empty type is a generic file, and an empty type gives None.
         */
        public static ChatType getChatType(String path) {
            String docType = FileUtils.getMimeType(path, false);
            if (docType.contains("image")) {
                return ChatType.FtImage;
            } else if (docType.contains("audio")) {
                return ChatType.FtAudio;
            } else if (docType.contains("video")) {
                return ChatType.FtVideo;
            } else {
                return (!TextUtils.isEmpty(docType) ? ChatType.FtFile : ChatType.None);
            }
        }

        @Override
        public String toString() {
            return "";
        }

    }

    public static class ChatMsg implements Serializable {

        public boolean isRecalled = false;
        public String msg = "";
        public QuoteMsg quoteMsg = null;
        public Emojicon emojicon = null;
        public ForwardMsg forwardedMsg = null;
        public ChatType type = ChatType.Msg;
        public ChatStatus status = ChatStatus.None;
        public FileTransfer ft = null;
        public Sticker sticker = null;
        public ShareLocation shareLocation = null;
        public ShareContact shareContact = null;
        public ReplyMsg replyMsg = null;
        public UrlMsg urlMsg = null;
        public ExChangeMsg exChangeMsg = null;
        public ScheduleMeeting scheduleMeeting = null;

        public boolean isBold = false;
        public boolean isUnderline = false;
        public boolean isItalic = false;

        public String uiMsg = "";
        public String uiSearchMsg = "";
        public int hyperLinkState = -1;

        /**
         * Builds the display text from the first matching kind, in this order: recalled, emoji,
         * shared contact, shared location, file transfer, quote, forward, reply, meeting, URL,
         * exchange subtype, then plain text. Later branches are never reached once an earlier
         * field is set. The result is mirrored into uiSearchMsg.
         */
        public void normalizeUiMsg() {
            if (isRecalled) {
                uiMsg = msg;
            } else if (emojicon != null) {
                uiMsg = emojicon.getEmoji();
            } else if (shareContact != null) {
                uiMsg = shareContact.getDisplayMsg();
            } else if (shareLocation != null) {
                uiMsg = shareLocation.getDisplayMsg();
            } else if (isFt() && null != ft && ft.total > 0) {
                ft.uiTotal = FileUtils.readableFileSize(ft.total);
                if (type == ChatType.FtAudio) {
                    ft.uiDuration = FileUtils.getFileDurationToTimer(ft.path);
                }
            } else if (quoteMsg != null) {
                // A hyperLinkState of -1 means not yet checked. Once it is 0 or 1 the check is not
                // repeated on later calls.
                if (hyperLinkState == -1) {
                    hyperLinkState = (HyperlinkUtil.isHyperLink(quoteMsg.replyMsg)) ? 1 : 0;
                }
                uiMsg = quoteMsg.replyMsg;
            } else if (forwardedMsg != null) {
                if (forwardedMsg.type == ChatType.ShareLocation) {
                    // An already parsed location is reused, while a contact or meeting below is
                    // parsed again on every call.
                    if (shareLocation == null) {
                        shareLocation = ShareLocation.get(true, forwardedMsg.forwardMsg);
                    }
                    if (shareLocation != null) {
                        uiMsg = shareLocation.getDisplayMsg();
                    } else {
                        // The fallback title comes from this message's own type, not the forwarded
                        // type.
                        uiMsg = type.getTitle();
                    }
                } else if (forwardedMsg.type == ChatType.ShareContact) {
                    shareContact = ShareContact.get(true, forwardedMsg.forwardMsg);
                    if (shareContact != null) {
                        uiMsg = shareContact.getDisplayMsg();
                    } else {
                        uiMsg = type.getTitle();
                    }
                } else if (forwardedMsg.type == ChatType.ScheduleMeeting) {
                    scheduleMeeting = ScheduleMeeting.get(true, forwardedMsg.forwardMsg);
                    if (scheduleMeeting != null) {
                        uiMsg = scheduleMeeting.getDisplayMsg(false);
                    } else {
                        uiMsg = type.getTitle();
                    }
                } else if (forwardedMsg.type == ChatType.Url) {
                    if (urlMsg == null) {
                        urlMsg = UrlMsg.get(true, forwardedMsg.forwardMsg);
                    }
                    if (urlMsg != null) {
                        hyperLinkState = 1;
                        uiMsg = urlMsg.getDisplayMsg();
                    } else {
                        uiMsg = type.getTitle();
                    }
                } else if (forwardedMsg.type == ChatType.Sticker) {
                    sticker = Sticker.get(forwardedMsg.forwardMsg);
                    uiMsg = type.getTitle();
                } else {
                    if (forwardedMsg.type == ChatType.Msg && hyperLinkState == -1) {
                        hyperLinkState = (HyperlinkUtil.isHyperLink(forwardedMsg.forwardMsg)) ? 1 : 0;
                    }
                    uiMsg = forwardedMsg.forwardMsg;
                }
            } else if (replyMsg != null) {
                if (hyperLinkState == -1) {
                    hyperLinkState = (HyperlinkUtil.isHyperLink(replyMsg.replyChatMsg)) ? 1 : 0;
                }
                uiMsg = replyMsg.replyChatMsg;
            } else if (scheduleMeeting != null || ChatUtils.isMeetingTemplate(msg)) {
                // Only the text before the first "----------" separator is shown. Text without a
                // separator is shown whole.
                uiMsg = msg.split( "----------")[0];
            } else if (urlMsg != null) {
                uiMsg = urlMsg.url;
                hyperLinkState = 1;
            } else if (exChangeMsg != null && (exChangeMsg.chatSubType != ChatSubType.None)) {
                exChangeNormalize();
            } else {
                if (hyperLinkState == -1) {
                    hyperLinkState = (HyperlinkUtil.isHyperLink(msg)) ? 1 : 0;
                }
                if (hyperLinkState != 1) {
                    if (quoteMsg == null) {
                        uiMsg = ChatUtils.toHtmlString(this.msg, this.isBold, this.isUnderline, this.isItalic);
                    } else {
                        uiMsg = msg;
                    }
                }
            }

            uiSearchMsg = uiMsg;
        }

        /**
         * Covers both directions, so it is true for failed uploads and failed downloads.
         */
        public boolean isFailedFt() {
            return (status == ChatStatus.SendFailed || status == ChatStatus.ReceiveFailed);
        }

        public boolean isNeedThumbnailSupport() {
            return (this.type == ChatType.FtImage || this.type == ChatType.FtVideo);
        }

        @Override
        public String toString() {
            return "";
        }

    }

    public static class ChatHistory implements Serializable {

        public String sessionId;
        public String phoneNumber;
        public String displayName;
        public String presence;
        public boolean isGroup = false;
        public String gid = "";
        public long groupCreatedAt;
        public List<ChatMsg> recentMessages = new ArrayList<>();
        public List<ChatMsg> messages = new ArrayList<>();
        public List<MyFcmInfo> fcmInfos = new ArrayList<>();
        public ChatMsg lastChatMsg = null;
        public long msgAt = -1;
        public boolean markedAsUnread = false;
        public int unreadCount = 0;
        public String firstUnreadImId;
        public int sentCount = 0;
        public int receivedCount = 0;
        public String uiDisplayName = "";
        public String uiMsg = "";
        public String uiMsgAt = "";
        public boolean uiIsKnownContact = true;
        public String photoUri = "";
        public String downloadedPath;
        public boolean isBlocked = false;
        public boolean isMuted = false;
        public boolean isEnabled = true;
        public boolean isBlast = false;
        public List<ChatMsg> searchMsgs = new ArrayList<>();
        public int sdkMoreCount = 0;
        public int uiMoreCount = 0;
        public boolean isPinned = false;
        public boolean isArchived = false;
        public long archivedMsgAt = -1;
        public int totalMsgsCount = -1;

        public ChatHistory() {
        }

        public ChatHistory(String sessionId, String phoneNumber, String groupId) {
            this.sessionId = sessionId;
            this.phoneNumber = phoneNumber;

            if (!TextUtils.isEmpty(groupId)) {
                this.gid = groupId;
                this.isGroup = true;
            }
        }

        /**
         * The message lists share the same ChatMsg objects as the source; only the lists are new.
         */
        public ChatHistory(ChatHistory chat) {

            this.sessionId = chat.sessionId;
            this.phoneNumber = chat.phoneNumber;
            this.displayName = chat.displayName;
            this.presence = chat.presence;
            this.isGroup = chat.isGroup;
            // groupCreatedAt is only carried over for groups and keeps its default for one-to-one
            // chats.
            if (isGroup) {
                this.groupCreatedAt = chat.groupCreatedAt;
            }

            this.isBlocked = chat.isBlocked;
            this.isEnabled = chat.isEnabled;
            this.isMuted = chat.isMuted;
            this.isPinned = chat.isPinned;
            this.gid = chat.gid;
            this.downloadedPath = chat.downloadedPath;

            this.photoUri = chat.photoUri;
            this.unreadCount = chat.unreadCount;
            markedAsUnread = chat.markedAsUnread;
            firstUnreadImId = chat.firstUnreadImId;
            this.isArchived = chat.isArchived;
            this.archivedMsgAt = chat.archivedMsgAt;
            this.sdkMoreCount = chat.sdkMoreCount;
            this.uiMoreCount = chat.uiMoreCount;
            this.totalMsgsCount = chat.totalMsgsCount;
            this.messages.addAll(chat.messages);
            this.recentMessages.addAll(chat.recentMessages);
            // msgAt follows the newest recent message. With none, a group falls back to its
            // creation time unless that is -1; otherwise msgAt stays -1.
            if (chat.recentMessages.size() != 0) {
                lastChatMsg = new ChatMsg(chat.recentMessages.get(chat.recentMessages.size() - 1));
                msgAt = lastChatMsg.msgAt;
            } else {
                if (this.isGroup) {
                    if (chat.groupCreatedAt != -1) {
                        msgAt = chat.groupCreatedAt;
                    }
                }
            }
        }

        /**
         * A group takes its name, enabled flag and picture path from the stored group and ignores
         * the displayName argument. For a one-to-one chat a non-empty displayName wins and returns
         * early, leaving photo, presence and known-contact state untouched.
         */
        public void setContactInfo(String displayName, MyContact contact) {
            if (isGroup) {
                MyGroup group = AppDataManager.getInstance().getGroup(gid);
                if (group != null) {
                    this.displayName = group.name;
                    this.isEnabled = group.isEnabled;
                    this.downloadedPath = group.downloadedPath;
                }
            } else {

                if (!TextUtils.isEmpty(displayName)) {
                    this.displayName = displayName;
                    return;
                }
                // Without a contact passed in, it is looked up by phone number. If none is found,
                // nothing changes.
                if (contact == null) {
                    contact = AppDataManager.getInstance().getMyContact(phoneNumber);
                }

                if (contact != null) {
                    this.displayName = contact.displayName;
                    this.photoUri = contact.photoUri;
                    this.downloadedPath = contact.downloadedPath;
                    this.presence = contact.presence;
                    this.uiIsKnownContact = contact.isKnownContact();
                }
            }
        }

        /**
         * Info messages do not count, so a group holding only Info entries reports no messages.
         */
        public boolean isGroupHasMsg() {
            if (!isGroup) {
                return false;
            }
            for (ChatMsg chatMsg : this.messages) {
                if (chatMsg.type == ChatType.Info) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Returns the first message carrying a clear-chat time, or null if none does.
         */
        public ChatMsg getClearChatMsg() {
            if (this.messages.size() == 0) {
                return null;
            }
            for (ChatMsg msg : this.messages) {
                if (msg.clearChatTime != -1) {
                    return msg;
                }
            }
            return null;
        }

        public void updateMute(boolean isMuted) {
            this.isMuted = isMuted;
        }

        /**
         * Callers pass the search string lowercased. The name and number are lowercased here, but
         * the search string is not. Null or whitespace-only input never matches.
         */
        public boolean contains(String searchString, boolean updateUiString) {
            if (null == searchString || searchString.trim().length() == 0) {
                return false;
            }
            if (null != displayName) {
                // The name matches on a prefix of the whole name or of any space-separated word.
                // Only a name match updates uiDisplayName.
                if (displayName.toLowerCase().startsWith(searchString)) {
                    if (updateUiString) {
                        uiDisplayName = AppUtils.formatText(displayName, searchString);
                    }
                    return true;
                } else {
                    String nameArray[] = displayName.toLowerCase().split(" ");
                    for (String name : nameArray) {
                        if (name.startsWith(searchString)) {
                            if (updateUiString) {
                                uiDisplayName = AppUtils.formatText(displayName, searchString);
                            }
                            return true;
                        }
                    }
                }
            }
            if (null != phoneNumber) {
                // A phone number matches anywhere in the number, not only at the start.
                return phoneNumber.toLowerCase().contains(searchString);
            }
            return false;
        }

        /**
         * With an empty name the phone number is shown instead. Without a last message, uiMsgAt
         * keeps its previous value.
         */
        public void normalize() {

            if (TextUtils.isEmpty(displayName)) {
                displayName = this.phoneNumber;
            }

            uiDisplayName = displayName;
            uiMsg = "";
            if (lastChatMsg != null) {
                // A last message with no text that is not a file transfer shows no preview. Only
                // groups get a time for it.
                if (TextUtils.isEmpty(lastChatMsg.msg) && !lastChatMsg.isFt()) {
                    if (isGroup) {
                        // messages within the last 90 days show a chat time, older ones a date
                        long mils = System.currentTimeMillis();
                        if (lastChatMsg.msgAt >= mils - 7776000000L) {
                            uiMsgAt = AppUtils.formattedChatTime(lastChatMsg.msgAt, false);
                        } else {
                            uiMsgAt = AppUtils.formatLocaleDate(lastChatMsg.msgAt);
                        }
                    }
                } else {
                    // The last message is restored and normalized before its fields are read,
                    // because the preview and meeting title depend on that.
                    this.lastChatMsg.decompressText("Hn");
                    this.lastChatMsg.constructorNormalize();
                    if (lastChatMsg.scheduleMeeting != null) {
                        uiMsg = "Scheduled Meeting - " + lastChatMsg.scheduleMeeting.title;
                    } else {
                        if (lastChatMsg.urlMsg != null) {
                            uiMsg = lastChatMsg.urlMsg.url;
                        } else {
                            uiMsg = lastChatMsg.msg;
                        }
                    }

                    long mils = System.currentTimeMillis();
                    // 90 days is 90 × 24 × 60 × 60 × 1000 = 7776000000 ms. Newer messages show a
                    // chat time, older ones a locale date.
                    if (lastChatMsg.msgAt >= mils - 7776000000L) {
                        uiMsgAt = AppUtils.formattedChatTime(lastChatMsg.msgAt, false);
                    } else {
                        uiMsgAt = AppUtils.formatLocaleDate(lastChatMsg.msgAt);
                    }
                }

                // A message with a ttl is marked by appending " *" to the time.
                if (!TextUtils.isEmpty(lastChatMsg.ttl)) {
                    uiMsgAt += " *";
                }
            }
        }

        public List<String> toEmailChatFiles() {
            List<String> fileNames = new ArrayList<>();
            for (ChatMsg cm : this.messages) {
                if (null != cm.ft) {
                    // Only attachments whose path passes FileUtils.isValidFile are included.
                    if (FileUtils.isValidFile(cm.ft.path)) {
                        fileNames.add(cm.ft.path);
                    }
                }
            }
            return fileNames;
        }

        public String toEmailChat() {
            StringBuilder sb = new StringBuilder();
            for (ChatMsg chatMsg : this.messages) {
                sb.append(chatMsg.toEmailChat(false));
            }

            return sb.toString();
        }

        public void updateUnreadCount(String localImId) {
            unreadCount = 0;

            // The unread count is keyed by gid for a group and by phone number otherwise.
            unreadCount = MocaBridge.getUnreadCount(isGroup, isGroup ? gid : phoneNumber);
        }

        public boolean addEncryptionMessageForPrepareData() {
            // False only when the single message held is a clear-chat marker.
            return !(messages.size() == 1 && messages.get(0).clearChatTime != -1);
        }

        /**
         * Every message is restored and normalized in place, and the list is rebuilt in the same
         * order.
         */
        public void decompressAllMessages() {
            long time = System.currentTimeMillis();
            List<ChatMsg> temp = new ArrayList<>();
            for (int index = 0; index < messages.size(); index++) {
                ChatMsg msg = messages.get(index);
                msg.decompressText("Hd");
                msg.constructorNormalize();
                temp.add(msg);
            }
            messages.clear();
            messages.addAll(temp);
            long tm = System.currentTimeMillis();
        }

        public boolean msgMatches(String localId) {
            boolean contains = false;
            for (ChatMsg msg : messages) {
                if (msg.id.equals(localId)) {
                    contains = true;
                    break;
                }
            }
            return contains;
        }

        /**
         * An empty list leaves the previous lastChatMsg in place.
         */
        public void setLastChatMsg() {
            if (messages.size() > 0) {
                lastChatMsg = messages.get(messages.size() - 1);
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

}
