/*
 * Builds, encodes and parses the data that links a chat message to the chat message or status
 * update it answers. generateReplyMsg and setReplyMsg write tag-delimited text, then either
 * base64-encode it when AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX is set or put PREFIX_REPLY or
 * PREFIX_MYSTATUS_REPLY in front. get picks a parser by prefix or, for exchange text, by the inner
 * type tag. Each parser tries the plain text first and base64-decodes only when no reply tag is
 * found. Display fields such as sender color, local file path and document type come from the data
 * store and login info.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;

public class ReplyMsg {
    /**
     * Marker for a legacy reply to a chat message. get and isReplyMsg test for it with startsWith,
     * so it has to sit at the very start of the text.
     */
    public static final String PREFIX_REPLY = "[" + MainActivity.getAppName(1) + "_app_reply]";
    /**
     * Marker for a legacy reply to a status update. get checks it only after PREFIX_REPLY has not
     * matched.
     */
    public static final String PREFIX_MYSTATUS_REPLY = "[" + MainActivity.getAppName(1) + "_app_mystatus_reply]";
    private static final String TAG = "ReplyMsg";
    /**
     * from and to hold display names, while fromId and toId hold ids (phone numbers in the
     * chat-message constructor). gid and groupName stay empty outside group chats.
     */
    public String fileType, filePath, fileName, caption, text, id, from, fromId, to, toId, gid, groupName;
    /**
     * replyChatMsg is the message text carried with the reply tags: either the rmsg value or the
     * text after the closing reply tag.
     */
    public String uiDisplayName, replyChatMsg, uiTime;
    /**
     * In the chat-message constructor this is msgAt divided by 1000. A parsed chat reply gets -1
     * from the default passed to MyUtils.getLong.
     */
    public long time;
    /**
     * A color resource picked from AppUtils.CONF_PARTY_COLORS by a hash of from. It is black when
     * from is empty.
     */
    public int userColor;
    /**
     * Set when the quoted message belongs to the logged-in user. Parsers set it with
     * MainActivity.isSelf.
     */
    public boolean replySelf;
    public ReplyType type;
    public AppCommon.DocType docType;

    /**
     * Starts every field at an empty string, zero or None, so parsers only need to fill the tags
     * they find. The other constructors call this first for the same reason.
     */
    public ReplyMsg() {
        fileType = "";
        filePath = "";
        fileName = "";
        caption = "";
        text = "";
        id = "";
        fromId = "";
        from = "";
        toId = "";
        to = "";
        gid = "";
        groupName = "";
        replyChatMsg = "";
        time = 0l;
        userColor = R.color.black;
        replySelf = false;
        type = ReplyType.None;
        docType = AppCommon.DocType.None;
    }


    /**
     * Builds a reply to a stored chat message. The group name comes from contact. Sender and
     * receiver come from the login info or from the message, depending on who sent it.
     */
    public ReplyMsg(String replyChatMsg, AppCommon.ChatMsg chatMsg, AppCommon.MyContact contact) {
        this();
        this.replyChatMsg = replyChatMsg;
        fileType = chatMsg.type.toString();
        // The file name falls back from the transfer name, to the sticker file name, to the
        // literal File. docType is then derived from its extension.
        if (chatMsg.ft != null) {
            fileName = chatMsg.ft.name;
        } else if (chatMsg.sticker != null) {
            fileName = chatMsg.sticker.fileName;
        } else {
            fileName = "File";
        }
        filePath = AppDataManager.getInstance().getReplyFilePath(chatMsg);
        String ext = FileUtils.getFileExt(fileName);
        docType = FileUtils.getDocType(ext);
        text = "";
        id = chatMsg.id;
        type = ReplyType.Reply;
        // contact is read only for group messages, so it is never dereferenced for a one-to-one
        // chat.
        if (chatMsg.isGroup) {
            gid = chatMsg.gid;
            groupName = contact.displayName;
        } else {
            gid = "";
            groupName = "";
        }
        replySelf = chatMsg.isSelf;
        // For an own message the logged-in user is the sender and the chat peer is the receiver.
        // For a received message the roles swap.
        if (chatMsg.isSelf) {
            from = MainActivity.mLoginInfo.displayName;
            fromId = MainActivity.mLoginInfo.mobileNo;
            to = chatMsg.displayName;
            toId = chatMsg.phoneNumber;
        } else {
            to = MainActivity.mLoginInfo.displayName;
            toId = MainActivity.mLoginInfo.mobileNo;
            from = chatMsg.displayName;
            fromId = chatMsg.phoneNumber;
        }
        // Integer division drops the remainder, so a msgAt of 1,234,567 becomes 1,234.
        time = (chatMsg.msgAt / 1000l);
        if (!TextUtils.isEmpty(from)) {
            // Gives each name a fixed palette slot. A hash of -7 with a 5-color palette gives
            // Math.abs 7, and 7 % 5 picks index 2; the same name always lands on the same index.
            int hashCode = Math.abs(from.hashCode());//make +ve number
            userColor = AppUtils.CONF_PARTY_COLORS[hashCode % AppUtils.CONF_PARTY_COLORS.length];
        } else {
            userColor = R.color.black;
        }
    }

    /**
     * Builds a reply from values that are already split out, as the status-reply parser does. from
     * is copied into both from and fromId, and the group fields are cleared.
     */
    public ReplyMsg(String replyChatMsg, String fileType, String fileName, String filePath, String text, String from, String fromId, String id, ReplyType type, long time) {
        this();
        this.replyChatMsg = replyChatMsg;
        this.fileType = fileType;
        this.fileName = fileName;
        this.filePath = filePath;
        this.text = text;
        this.id = id;
        this.type = type;
        this.time = time;
        // A status reply with no path takes the thumbnail in the docs directory if that file
        // exists, otherwise the full image path. For example, id 42 tries
        // mystatus42_thumbnail.jpg, then mystatus42.jpg. The full path is used without checking
        // that the file exists.
        if (TextUtils.isEmpty(filePath) && type == ReplyType.MyStatus) {
            String thumbPath = FileUtils.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
            String fullPath = FileUtils.getDocsDir() + "mystatus" + id + ".jpg";
            if (FileUtils.isValidFile(thumbPath)) {
                filePath = thumbPath;
            } else {
                filePath = fullPath;
            }
            this.filePath = filePath;
        }
        this.from = from;
        this.gid = "";
        this.groupName = "";
        this.fromId = from;
        String ext = FileUtils.getFileExt(this.fileName);
        docType = FileUtils.getDocType(ext);
        replySelf = MainActivity.isSelf(from);
        if (!TextUtils.isEmpty(from)) {
            int hashCode = Math.abs(from.hashCode());//make +ve number
            userColor = AppUtils.CONF_PARTY_COLORS[hashCode % AppUtils.CONF_PARTY_COLORS.length];
        } else {
            userColor = R.color.black;
        }
    }

    /**
     * Leaves the decision on unprefixed text to ChatUtils.isExchangeMsg.
     */
    public static ReplyMsg get(String txMsg) {
        return get(false, txMsg);
    }

    /**
     * Tries the legacy reply prefix first, then the legacy status prefix, then exchange text;
     * passing excMsgOnly true forces the exchange branch. Empty input, or text that matches none
     * of these, gives null.
     */
    public static ReplyMsg get(boolean excMsgOnly, String txMsg) {
        ReplyMsg replyMsg = null;
        if (TextUtils.isEmpty(txMsg)) {
            return replyMsg;
        } else if (txMsg.startsWith(PREFIX_REPLY)) {
            // replace removes every occurrence of the prefix, not just the leading one, before the
            // tags are read.
            txMsg = txMsg.replace(PREFIX_REPLY, "");
            replyMsg = getFtReplyMsgFromMessage(txMsg);
        } else if (txMsg.startsWith(PREFIX_MYSTATUS_REPLY)) {
            txMsg = txMsg.replace(PREFIX_MYSTATUS_REPLY, "");
            replyMsg = getMyStatusReplyMsgFromMessage(txMsg);
        } else if (excMsgOnly || ChatUtils.isExchangeMsg(txMsg)) {
            replyMsg = getReplyMsgFromMessage(txMsg);
        }
        return replyMsg;
    }

    /**
     * Reads the id, ftype, type, fp, txt and mob tags of a status reply. Any exception, or a reply
     * tag missing in both plain and decoded form, gives null.
     */
    private static ReplyMsg getMyStatusReplyMsgFromMessage(String txMsg) {
        try {
            String msgReply = MyUtils.getValue(txMsg, "reply");
            if (TextUtils.isEmpty(msgReply)) {
                txMsg = AppUtils.base64Decode(txMsg);
                msgReply = MyUtils.getValue(txMsg, "reply");
            }
            if (TextUtils.isEmpty(msgReply)) {
                return null;
            }
            String id = MyUtils.getValue(msgReply, "id");
            String fileType = MyUtils.getValue(msgReply, "ftype");
            String repType = MyUtils.getValue(msgReply, "type");
            String fp = MyUtils.getValue(msgReply, "fp");
            String txt = MyUtils.getValue(msgReply, "txt");
            String mob = MyUtils.getValue(msgReply, "mob");
            // The carried message is whatever follows the closing reply tag. This matches where
            // generateReplyMsg and setReplyMsg append sourceMsg for status replies.
            int endIdx = txMsg.indexOf("</reply>");
            String replyString = txMsg.substring(endIdx + "</reply>".length());
            // mob becomes the sender. time is 0 because status replies carry no time tag.
            return new ReplyMsg(replyString, fileType, null, fp, txt, mob, null, id, ReplyType.parse(repType), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Handles exchange text without a prefix. After decoding if needed, it reads only the type
     * tag, then passes the text to the status or chat parser, which reads the reply tags again.
     */
    private static ReplyMsg getReplyMsgFromMessage(String txMsg) {
        String msgReply = MyUtils.getValue(txMsg, "reply");
        if (TextUtils.isEmpty(msgReply)) {
            txMsg = AppUtils.base64Decode(txMsg);
            msgReply = MyUtils.getValue(txMsg, "reply");
        }
        if (TextUtils.isEmpty(msgReply)) {
            return null;
        }
        ReplyMsg replyMsg = new ReplyMsg();
        String replyTypeStr = MyUtils.getValue(msgReply, "type");
        replyMsg.type = ReplyType.parse(replyTypeStr);
        if (replyMsg.type == ReplyType.MyStatus) {
            replyMsg = getMyStatusReplyMsgFromMessage(txMsg);
            return replyMsg;
        }
        replyMsg = getFtReplyMsgFromMessage(txMsg);
        return replyMsg;
    }

    /**
     * Parses a chat-message reply, then fills local state: the stored message's file path, the
     * sender color and the document type.
     */
    private static ReplyMsg getFtReplyMsgFromMessage(String txMsg) {
        String msgReply = MyUtils.getValue(txMsg, "reply");
        if (TextUtils.isEmpty(msgReply)) {
            txMsg = AppUtils.base64Decode(txMsg);
            msgReply = MyUtils.getValue(txMsg, "reply");
        }
        if (TextUtils.isEmpty(msgReply)) {
            return null;
        }
        ReplyMsg replyMsg = new ReplyMsg();
        replyMsg.id = MyUtils.getValue(msgReply, "id");
        replyMsg.fileType = MyUtils.getValue(msgReply, "ftype");
        String replyTypeStr = MyUtils.getValue(msgReply, "type");
        replyMsg.type = ReplyType.parse(replyTypeStr);
        String timeStr = MyUtils.getValue(msgReply, "time");
        replyMsg.time = MyUtils.getLong(timeStr, -1l);
        replyMsg.fileName = MyUtils.getValue(msgReply, "fname");
        replyMsg.caption = MyUtils.getValue(msgReply, "caption");
        String fromStr = MyUtils.getValue(msgReply, "uid");
        String toStr = MyUtils.getValue(msgReply, "uid");
        // If uid tags are present they fill fromId and from. Otherwise the separate fromid,
        // fromname, toid and toname tags are read, as generateReplyMsg and setReplyMsg write them.
        if (!TextUtils.isEmpty(fromStr) && !TextUtils.isEmpty(toStr)) {
            replyMsg.fromId = fromStr;
            replyMsg.from = toStr;
        } else {
            replyMsg.fromId = MyUtils.getValue(msgReply, "fromid");
            replyMsg.from = MyUtils.getValue(msgReply, "fromname");
            replyMsg.toId = MyUtils.getValue(msgReply, "toid");
            replyMsg.to = MyUtils.getValue(msgReply, "toname");
        }
        replyMsg.gid = MyUtils.getValue(msgReply, "gid");
        replyMsg.groupName = MyUtils.getValue(msgReply, "gname");
        String msg = MyUtils.getValue(msgReply, "rmsg");
        // Text inside rmsg wins. Without it, the text after the closing reply tag is used.
        if (!TextUtils.isEmpty(msg)) {
            replyMsg.replyChatMsg = msg;
        } else {
            int endIdx = txMsg.indexOf("</reply>");
            msg = txMsg.substring(endIdx + "</reply>".length());
            replyMsg.replyChatMsg = msg;
        }
        replyMsg.replyChatMsg = ChatUtils.toHtmlSpace(replyMsg.replyChatMsg);
        replyMsg.replySelf = MainActivity.isSelf(replyMsg.fromId);
        String replyAtUserId;
        // The quoted message is looked up in the peer's chat. For an own message that is toId when
        // present, else fromId; for a received message it is the sender's fromId.
        if (replyMsg.replySelf) {
            if (!TextUtils.isEmpty(replyMsg.toId)) {
                replyAtUserId = replyMsg.toId;
            } else {
                replyAtUserId = replyMsg.fromId;
            }
        } else {
            replyAtUserId = replyMsg.fromId;
        }
        AppCommon.ChatMsg chatMsg = AppDataManager.getInstance().getChatMsg(replyAtUserId, replyMsg.gid, replyMsg.id);
        // Only a stored message whose status is neither ReceiveFailed nor SendFailed supplies a
        // file path. Otherwise filePath stays empty.
        if (chatMsg != null && chatMsg.status != AppCommon.ChatStatus.ReceiveFailed && chatMsg.status != AppCommon.ChatStatus.SendFailed) {
            replyMsg.filePath = AppDataManager.getInstance().getReplyFilePath(chatMsg);
        }
        if (!TextUtils.isEmpty(replyMsg.from)) {
            int hashCode = Math.abs(replyMsg.from.hashCode());//make +ve number
            replyMsg.userColor = AppUtils.CONF_PARTY_COLORS[hashCode % AppUtils.CONF_PARTY_COLORS.length];
        } else {
            replyMsg.userColor = R.color.black;
        }
        String ext = FileUtils.getFileExt(replyMsg.fileName);
        replyMsg.docType = FileUtils.getDocType(ext);
        return replyMsg;
    }

    /**
     * Encodes an existing ReplyMsg for sending. Status replies put sourceMsg after the closing
     * tag, while chat replies put it inside rmsg and skip empty optional tags. Any type other than
     * MyStatus or Reply returns null.
     */
    public static String generateReplyMsg(ReplyMsg replyMsg, String sourceMsg) {
        String txMsg = null;
        StringBuilder builder = new StringBuilder();
        if (replyMsg.type == ReplyType.MyStatus) {
            builder.append("<reply>");
            builder.append("<id>");
            builder.append(replyMsg.id);
            builder.append("</id>");
            builder.append("<ftype>");
            builder.append(replyMsg.fileType);
            builder.append("</ftype>");
            builder.append("<type>");
            // The enum's name is written here, and ReplyType.parse reads it back by exact match.
            builder.append(replyMsg.type);
            builder.append("</type>");
            builder.append("<fp>");
            builder.append(replyMsg.filePath);
            builder.append("</fp>");
            builder.append("<txt>");
            builder.append(replyMsg.text);
            builder.append("</txt>");
            builder.append("<mob>");
            builder.append(replyMsg.from);
            builder.append("</mob>");
            builder.append("</reply>");
            builder.append(sourceMsg);
            // The new format has no prefix, so on the receiving side get reaches it only through
            // its exchange branch. The legacy format is readable text behind
            // PREFIX_MYSTATUS_REPLY.
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                txMsg = AppUtils.base64Encode(builder.toString(), true);
            } else {
                txMsg = ReplyMsg.PREFIX_MYSTATUS_REPLY + builder.toString();
            }
        } else if (replyMsg.type == ReplyType.Reply) {
            builder.append("<reply>");
            builder.append("<rmsg>");
            builder.append(sourceMsg);
            builder.append("</rmsg>");
            builder.append("<fromname>");
            builder.append(replyMsg.from);
            builder.append("</fromname>");
            if (!TextUtils.isEmpty(replyMsg.toId)) {
                builder.append("<toid>");
                builder.append(replyMsg.toId);
                builder.append("</toid>");
            }
            builder.append("<ftype>");
            builder.append(replyMsg.fileType);
            builder.append("</ftype>");
            builder.append("<id>");
            builder.append(replyMsg.id);
            builder.append("</id>");
            if (!TextUtils.isEmpty(replyMsg.fileName)) {
                builder.append("<fname>");
                builder.append(replyMsg.fileName);
                builder.append("</fname>");
            }
            if (!TextUtils.isEmpty(replyMsg.caption)) {
                builder.append("<caption>");
                builder.append(replyMsg.caption);
                builder.append("</caption>");
            }
            builder.append("<time>");
            builder.append(replyMsg.time);
            builder.append("</time>");
            builder.append("<type>");
            builder.append(ReplyType.Reply.name());
            builder.append("</type>");
            if (!TextUtils.isEmpty(replyMsg.gid)) {
                builder.append("<gid>");
                builder.append(replyMsg.gid);
                builder.append("</gid>");
            }
            if (!TextUtils.isEmpty(replyMsg.groupName)) {
                builder.append("<gname>");
                builder.append(replyMsg.groupName);
                builder.append("</gname>");
            }
            if (!TextUtils.isEmpty(replyMsg.fromId)) {
                builder.append("<fromid>");
                builder.append(replyMsg.fromId);
                builder.append("</fromid>");
            }
            if (!TextUtils.isEmpty(replyMsg.to)) {
                builder.append("<toname>");
                builder.append(replyMsg.to);
                builder.append("</toname>");
            }
            builder.append("</reply>");
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                txMsg = AppUtils.base64Encode(builder.toString(), true);
            } else {
                txMsg = ReplyMsg.PREFIX_REPLY + builder.toString();
            }
        }
        return txMsg;
    }

    /**
     * Uses the same tag layout as generateReplyMsg, but builds it straight from a status update or
     * a chat message. myStatus wins when both are given, and null is returned when both are null.
     */
    public static String setReplyMsg(AppCommon.MyStatus myStatus, AppCommon.ChatMsg fromChatMsg, String sourceMsg) {
        String txMsg = null;
        StringBuilder builder = new StringBuilder();
        if (myStatus != null) {
            String filePath = null, msg = null;
            // Media statuses send their file path. Text statuses send the payload's msg value
            // after base64 decoding, and the other field stays null.
            if (myStatus.isMedia()) {
                filePath = myStatus.filePath;
            } else {
                msg = MyUtils.getValue(myStatus.payload, "msg");
                msg = AppUtils.base64Decode(msg);
            }
            builder.append("<reply>");
            builder.append("<id>");
            builder.append(myStatus.id);
            builder.append("</id>");
            builder.append("<ftype>");
            builder.append(myStatus.type.name());
            builder.append("</ftype>");
            builder.append("<type>");
            builder.append(ReplyType.MyStatus.name());
            builder.append("</type>");
            builder.append("<fp>");
            builder.append(filePath);
            builder.append("</fp>");
            builder.append("<txt>");
            builder.append(msg);
            builder.append("</txt>");
            builder.append("<mob>");
            builder.append(myStatus.phoneNumber);
            builder.append("</mob>");
            builder.append("</reply>");
            builder.append(sourceMsg);
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                txMsg = AppUtils.base64Encode(builder.toString(), true);
            } else {
                txMsg = ReplyMsg.PREFIX_MYSTATUS_REPLY + builder.toString();
            }
        } else if (fromChatMsg != null) {
            // Time is msgAt divided by 1000, the same as in the chat-message constructor.
            long time = (fromChatMsg.msgAt / 1000l);
            String gid = "";
            String groupName = "";
            if (fromChatMsg.isGroup) {
                gid = fromChatMsg.gid;
                // The stored group's name is preferred. The message's display name is used when
                // the group is not found.
                AppCommon.MyGroup group = AppDataManager.getInstance().getGroup(fromChatMsg.gid);
                if (group != null) {
                    groupName = group.name;
                } else {
                    groupName = fromChatMsg.displayName;
                }
            }
            String from, fromId, to, toId;
            // Sender and receiver roles follow the same rule as the chat-message constructor.
            if (fromChatMsg.isSelf) {
                from = MainActivity.mLoginInfo.displayName;
                fromId = MainActivity.mLoginInfo.mobileNo;
                to = fromChatMsg.displayName;
                toId = fromChatMsg.phoneNumber;
            } else {
                to = MainActivity.mLoginInfo.displayName;
                toId = MainActivity.mLoginInfo.mobileNo;
                from = fromChatMsg.displayName;
                fromId = fromChatMsg.phoneNumber;
            }
            builder.append("<reply>");
            builder.append("<rmsg>");
            builder.append(sourceMsg);
            builder.append("</rmsg>");
            builder.append("<fromname>");
            builder.append(from);
            builder.append("</fromname>");
            if (!TextUtils.isEmpty(toId)) {
                builder.append("<toid>");
                builder.append(toId);
                builder.append("</toid>");
            }
            builder.append("<ftype>");
            builder.append(fromChatMsg.type.name());
            builder.append("</ftype>");
            builder.append("<id>");
            builder.append(fromChatMsg.id);
            builder.append("</id>");
            // Unlike generateReplyMsg, this always writes fname, with the same fallback chain as
            // the chat-message constructor.
            if (fromChatMsg.ft != null) {
                builder.append("<fname>");
                builder.append(fromChatMsg.ft.name);
                builder.append("</fname>");
            } else if (fromChatMsg.sticker != null) {
                builder.append("<fname>");
                builder.append(fromChatMsg.sticker.fileName);
                builder.append("</fname>");
            } else {
                builder.append("<fname>");
                builder.append("File");
                builder.append("</fname>");
            }
            if (!TextUtils.isEmpty(fromChatMsg.caption)) {
                builder.append("<caption>");
                builder.append(fromChatMsg.caption);
                builder.append("</caption>");
            }
            builder.append("<type>");
            builder.append(ReplyType.Reply.name());
            builder.append("</type>");
            builder.append("<time>");
            builder.append(time);
            builder.append("</time>");
            if (!TextUtils.isEmpty(gid)) {
                builder.append("<gid>");
                builder.append(gid);
                builder.append("</gid>");
            }
            if (!TextUtils.isEmpty(groupName)) {
                builder.append("<gname>");
                builder.append(groupName);
                builder.append("</gname>");
            }
            if (!TextUtils.isEmpty(fromId)) {
                builder.append("<fromid>");
                builder.append(fromId);
                builder.append("</fromid>");
            }
            if (!TextUtils.isEmpty(to)) {
                builder.append("<toname>");
                builder.append(to);
                builder.append("</toname>");
            }
            builder.append("</reply>");
            if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
                txMsg = AppUtils.base64Encode(builder.toString(), true);
            } else {
                txMsg = ReplyMsg.PREFIX_REPLY + builder.toString();
            }
        }
        return txMsg;
    }

    /**
     * Checks only for the legacy status prefix, so base64-encoded status replies return false.
     */
    public static boolean isMyStatusReplyMsg(String txMsg) {
        if (txMsg == null) {
            return false;
        }
        if (txMsg.startsWith(ReplyMsg.PREFIX_MYSTATUS_REPLY)) {
            return true;
        }
        return false;
    }

    /**
     * Checks only for the legacy chat-reply prefix, so base64-encoded replies return false.
     */
    public static boolean isReplyMsg(String txMsg) {
        if (txMsg == null) {
            return false;
        }
        if (txMsg.startsWith(ReplyMsg.PREFIX_REPLY)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * parse compares against each constant's exact, case-sensitive name. Empty or unknown text
     * gives None.
     */
    public enum ReplyType {
        None, MyStatus, Reply, Quote;

        static public ReplyType parse(String str) {
            if (!TextUtils.isEmpty(str)) {
                for (ReplyType type : ReplyType.values()) {
                    if (type.toString().equals(str)) {
                        return type;
                    }
                }
            }
            return None;
        }
    }
}
