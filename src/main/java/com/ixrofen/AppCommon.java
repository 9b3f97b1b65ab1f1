package com.ixrofen;
import android.text.TextUtils;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.fcm.MyFcmInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppCommon {
    private static final String TAG = "AppCommon";
    /**
     * Evaluated once, when AppCommon is first loaded, from whatever MainActivity.getAppName()
     * returns at that moment.
     */
    public static final String ACCOUNT_NAME = MainActivity.getAppName();
    public static final String ACCOUNT_TYPE = "com.ixrofen";
    public static final String KEY_LAST_MODIFIED_TIME = "KLMTIME";
    public static final String CC_CHAT_PREVIEW_OFF = "CC_CHAT_PREVIEW_OFF";
    public static final String KEY_CLIENT_LAUNCH_COUNT = "KCLC";
    public static final String KEY_CLIENT_SUCCESS_LOGGED_IN_COUNT = "KCSLIC";
    public static final String KEY_CLIENT_FAILED_CONNECTION_COUNT = "KCFCC";
    public static final String KEY_APP_VERSION = "KAPPVER";
    public static final String KEY_MYSTATUS_TEXT_FONT = "KMSTFONT";
    public static final String KEY_MYSTATUS_TEXT_COLOR = "KMSCOLOR";
    public static final String KEY_POLICY_ROW_ON_CHATS = "KPROC";
    public static final String KEY_UPDATE_AVAIL_ON_CHATS = "KUAOC";
    public static final String KEY_UPDATE_AVAIL_CLOSED_AT = "KUACA";
    public static final String KEY_INVITE_MEETING_ID = "KIMID";
    public static final String KEY_FCM_END_CALLID = "KFENDCID";
    public static final String KEY_LOCK_FLASH = "KLFLASH";
    public static final String KEY_LOCK_TONE = "KLTONE";
    public static final String BUDDY_INTENT = "buddy_intent";
    public static final String RECENT_COUNT = "RECENT_COUNT";
    public static final String CHANGE_NUMBER = "CHANGE_NUMBER";
    public static final String DELETE_ACCOUNT = "DELETE_ACCOUNT";
    public static final String CHAT_EXTRA_FORWARDED_MSG = "CEFORWARDEDMSG";
    public static final String CHAT_EXTRA_SHARE_TEXT = "CESHARETXT";
    public static final String CHAT_EXTRA_SHARE_MULTI_FILES = "CESHAREMFILE";
    public static final String NATIVE_APP = "NATIVE_APP";
    public static final String NOTIFICATION_NOTIFY = "NOTIFY";
    public static final String SHORTCUT_IS_GROUP = "SHORTCUT_IS_GROUP";
    public static final String SHORTCUT_GROUP_ID = "SHORTCUT_GROUP_ID";
    public static final String SHORTCUT_CALL_TYPE = "SHORTCUT_CALL_TYPE";
    public static final String SHORTCUT_TYPE = "SHORTCUT_TYPE";
    public static final String NOTIFICATION_IS_GROUP = "NTY_IS_GROUP";
    public static final String NOTIFICATION_GROUP_ID = "NTY_GROUP_ID";
    public static final String NOTIFICATION_IS_FCM = "NTY_FCM";
    public static final String NOTIFICATION_ID = "NTY_ID";
    public static final String NOTIFICATION_USER = "NTY_USER";
    public static final String NOTIFICATION_SESSION_TYPE = "NTY_STYPE";
    public static final String NOTIFICATION_CALLBACK = "NTY_CBACK";
    public static final String NOTIFICATION_MISSED_STYPE = "NTY_MSTYPE";
    public static final String NOTIFICATION_REJECT_URL = "NTY_RJTURL";
    public static final String NOTIFICATION_USER_COUNT = "NTY_USER_COUNT";
    public static final String NOTIFICATION_TIME = "NTY_TIME";
    public static final String SESSION_ID = "NTY_SID";
    public static final String SCRIBBLE_PEN_COLOR = "SCRIBBLE_PEN_COLOR";
    public static final String SCRIBBLE_PEN_WIDTH = "SCRIBBLE_PEN_WIDTH";
    public static final String SCRIBBLE_VIEW_SIZE = "SCRIBBLE_VIEW_SIZE";
    public static final String TAG_SWITCH_DEVICE = "tagswitchdevice";
    public static final String LAST_LOGGED_IN_USER = "LAST_LOGGED_IN_USER";
    public static final String LAST_RECENT_SEEN_TIME = "LAST_RECENT_SEEN_TIME";
    public static final String KEY_SCHEDULE_MEETING_ID = "SM_ID";
    public static final String KEY_SCHEDULE_MEETING_TITLE = "SM_TITLE";
    public static final String KEY_SCHEDULE_MEETING_STIME = "SM_STARTTIME";
    public static final String KEY_SCHEDULE_MEETING_ETIME = "SM_ENDTIME";
    public static final String KEY_SCHEDULE_MEETING_ALARM_TIME = "SM_ALARMTIME";
    public static final String KEY_SCHEDULE_MEETING_HOST = "SM_HOST";
    public static final String KEY_SCHEDULE_MEETING_PARTICIPANTS = "SM_PARTICIPANTS";
    public static final String KEY_SCHEDULE_MEETING_EVENT_ID = "SM_EVENT_ID";
    public static final String UNREAD_MSG_FILE_NAME = ".msg.dat";
    public static final String FCM_CACHE_FILE_NAME = ".gcm.dat";
    public static final String FCM_CACHE_REPLACE_FILE_NAME = ".gcmr.dat";
    public static final String UNREAD_GROUPINFO_FILE_NAME = ".group.dat";
    public static final String REMAINDER_MEETING_ID = ".remainder.dat";
    public static final String BLAST_MSG_FILE_NAME = ".blast.dat";
    public static final String UNREAD_CHAT_HISTORY_COUNT = "UNREAD_CHAT_HISTORY_COUNT";
    public static final String URL_TITLE_FILE_NAME = ".url.dat";

    public static List<String> mExcludeContacts = new ArrayList<>();
    public static List<String> mSelectedContacts = new ArrayList<>();
    public static boolean mCloseAppAfterUnregister = false;
    public static boolean mIsRemoveMediaFromSdCard = false;
    public static ArrayList<String> mLikeDislikeImIds = new ArrayList<>();
    public static SettingItem mAlertToneSelectedItem = null;

    public static final String ITEM_ROW_CREATE_SCHEDULE_MEETING = "Schedule a meeting";
    public static final String ITEM_ROW_START_NEW_CONFERENCE = "Start conference";
    public static final String ITEM_ROW_START_NEW_AUDIO_CONFERENCE = "Start audio conference";
    public static final String ITEM_ROW_START_NEW_VIDEO_CONFERENCE = "Start video conference";
    public static final String ITEM_ROW_START_NEW_GROUP_CHAT = "Start a group chat";
    public static final String ITEM_ROW_START_BLAST_MSG = "Blast message";
    public static final int MAX_CHARS_LIMIT_64 = 64;

    public static class SettingItem implements Serializable {
        public SettingsIds id;
        public int resId;
        public boolean isHeader = false;
        public String title;
        public String subTitle;
        public boolean isCheckBoxReq = false;
        public boolean isCheckBoxChecked = false;
        public boolean isEnabled = true;
        public boolean isInfo = false;
        public boolean isEdit = false;
        public boolean hideSubTitle = false;
        public String extraInfo = "";

        public SettingItem(SettingsIds id, int resId, String title) {
            this.id = id;
            this.resId = resId;
            this.title = title;
        }

        /**
         * An info row is also disabled, so it displays without acting as a selectable setting.
         */
        public void setAsInfoMsg() {
            isInfo = true;
            isEnabled = false;
        }

        /**
         * Calling this also turns on the checkbox itself, not just its checked state.
         */
        public void setCheckBox(boolean isChecked) {
            isCheckBoxReq = true;
            isCheckBoxChecked = isChecked;
        }

        public String toString() {
            return "";
        }
    }

    private static String getDefaultStatusMsg() {
        return Lang.getText("", "Hey there! I am using ") + MainActivity.getAppName() + ".";
    }

    /**
     * The character is upper-cased before the range check, so only ASCII a-z and A-Z count.
     * Accented and other non-ASCII letters are rejected.
     */
    private static boolean isAlphabets(char c) {
        final int A = 65;
        final int Z = 90;
        c = Character.toUpperCase(c);
        return ((c >= A) && (c <= Z));
    }

    /**
     * Builds up to two uppercase initials. "john smith" gives "JS", "john 42" gives "J", "42
     * smith" gives "", and "x" gives "X". Null, empty or all-space input gives "".
     */
    public static String getCharForCustomPic(String sentence) {
        if ((sentence == null) || sentence.isEmpty()) {
            return "";
        }

        String str = "";
        int oldLen = 0;
        String trimSentence = sentence.trim();
        if (trimSentence.length() == 0) {
            return "";
        }

        try {
            // collapse repeated spaces
            while (oldLen != trimSentence.length()) {
                oldLen = trimSentence.length();
                trimSentence = trimSentence.replace("  ", " ");
            }

            if (trimSentence.contains(" ")) {
                // After trimming and collapsing, a string that contains a space always splits into
                // at least two non-empty parts, so split[1].charAt(0) exists.
                String[] split = trimSentence.split(" ");
                if (isAlphabets(split[0].charAt(0))) {
                    if (isAlphabets(split[1].charAt(0))) {
                        str += "" + split[0].charAt(0) + split[1].charAt(0);
                    } else {
                        str += String.valueOf(split[0].charAt(0));
                    }
                }
            } else {
                if (isAlphabets(trimSentence.charAt(0))) {
                    str += String.valueOf(trimSentence.charAt(0));
                } else {
                    return "";
                }
            }

            str = str.toUpperCase();
        } catch (Exception ignored) {
        }

        return str;
    }

    /**
     * Every contact's displayName must be non-null, or compareToIgnoreCase throws while sorting.
     */
    private static class SortContact implements Comparator<MyContact> {
        public int compare(MyContact m1, MyContact m2) {
            return m1.displayName.compareToIgnoreCase(m2.displayName);
        }
    }

    /**
     * Newest first. The times are compared with < and > rather than by subtraction, since
     * subtracting longs and casting the result to int could overflow and flip the sign.
     */
    private static class SortServerNotifies implements Comparator<ServerNotification> {
        public int compare(ServerNotification s1, ServerNotification s2) {
            if (s1.time < s2.time) {
                return 1;
            } else if (s1.time > s2.time) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Unlike the other sort helpers, there is no early return for an empty list. Sorting an empty
     * list is harmless anyway.
     */
    public static void sortContact(List<MyContact> contacts) {
        Collections.sort(contacts, new SortContact());
    }

    public static void sortServerNotifies(List<ServerNotification> serverNotifications) {
        if (serverNotifications.size() == 0) {
            return;
        }
        Collections.sort(serverNotifications, new SortServerNotifies());
    }

    public static class ServerNotification implements Serializable {
        public String id;
        public String from;
        public String displayName;
        public String message;
        public long time;
        public String uiTime;
        public String title;
        public boolean isRead;

        public ServerNotification(MyFcmInfo notification) {
            id = notification.getId();
            from = notification.getFrom();
            displayName = notification.getFromDisplayName();
            message = notification.getMsg();
            time = notification.getTime();
        }

        public ServerNotification() {
        }

        public String toString() {
            return "";
        }
    }
    /**
     * Newest first by msgAt, which is the same ordering as SortStarChatMsgs.
     */
    private static class SortStarredChatMsgs implements Comparator<ChatMsg> {
        public int compare(ChatMsg m1, ChatMsg m2) {
            if (m1.msgAt < m2.msgAt) {
                return 1;
            } else if (m1.msgAt > m2.msgAt) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Oldest first by msgAt, the reverse of the starred orderings. Collections.sort is stable, so
     * messages with equal times keep their incoming order.
     */
    private static class SortChatViewMsgs implements Comparator<ChatMsg> {
        public int compare(ChatMsg m1, ChatMsg m2) {
            if (m1.msgAt > m2.msgAt) {
                return 1;
            } else if (m1.msgAt < m2.msgAt) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public static void sortStarredChatMsgs(List<ChatMsg> chatMsgs) {
        if (chatMsgs.size() == 0) {
            return;
        }
        Collections.sort(chatMsgs, new SortStarredChatMsgs());
    }

    public static void sortChatViewMsgs(List<ChatMsg> chatMsgs) {
        if (chatMsgs.size() == 0) {
            return;
        }
        Collections.sort(chatMsgs, new SortChatViewMsgs());
    }
    private static class SortStarChatMsgs implements Comparator<ChatMsg> {
        public int compare(ChatMsg m1, ChatMsg m2) {
            if (m1.msgAt < m2.msgAt) {
                return 1;
            } else if (m1.msgAt > m2.msgAt) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public static void sortStarChatMsgs(List<ChatMsg> chatMsgs) {
        if (chatMsgs.size() == 0) {
            return;
        }
        Collections.sort(chatMsgs, new SortStarChatMsgs());
    }

    /**
     * Returns a new single-entry map on each call, so callers do not share state.
     */
    public static HashMap<String, Boolean> getHashMap(String uiUserName, Boolean isChecked) {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(uiUserName, isChecked);
        return map;
    }

    public static class HtmlLink {
        public String link;
        public String srcLink;
        public String linkText;
        int linkPosStart;
        int linkPosEnd;
        int linkTextPosStart;
        int linkTextPosEnd;

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            // The link is always stored with its quotes removed. linkText is stored as given.
            this.link = replaceInvalidChar(link);
        }

        public String getLinkText() {
            return linkText;
        }

        public void setLinkText(String linkText) {
            this.linkText = linkText;
        }

        /**
         * Strips every single and double quote from the link. replaceAll treats these
         * one-character patterns literally, and a null link throws.
         */
        public String replaceInvalidChar(String link) {
            link = link.replaceAll("'", "");
            link = link.replaceAll("\"", "");
            return link;
        }

        public String toString() {
            return "";
        }
    }

    public enum PageUpdateType {
        None,
        All,
        LoggedIn,
        Picture,
        DisplayName,
        CustomMsg,
        Presence,
        ActiveDevices,
        NetworkInfo,
        Other
    }

    public enum NotificationType {
        SilentTone("Silent Tone"),
        VibrateTone("Vibrate Tone"),
        ImTone("IM Tone"),
        CallTone("Call Tone");

        public String desc;

        NotificationType(String desc) {
            this.desc = desc;
        }
    }

    public static class ImgCompress {
        public String srcPath;
        public int width;
        public int height;
        public String destPath;

        public String toString() {
            return "";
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
            return value;
        }

        public String getTitle() {
            return title;
        }

        /**
         * The match is exact and case-sensitive against the wire value. Null or any unmatched
         * string gives Unknown, so renaming a value breaks reading messages that carry the old
         * one.
         */
        public static ChatSubType parse(String type) {
            for (ChatSubType text : ChatSubType.values()) {
                if (text.value.equals(type)) {
                    return text;
                }
            }
            return Unknown;
        }
    }

    public static class ExChangeMsg implements Serializable {
        public int type = 0;
        public ChatSubType chatSubType = ChatSubType.None;
        public String subType = "";
        public String autoDeleteOn = "";
        public String fs;
        public String fn;
        public boolean isValid = false;
        public Object obj = null;
        public String msg;

        private String caption;

        public ExChangeMsg() {
        }

        /**
         * The file's extension becomes subType, while chatSubType stays None. The size is stored
         * as its decimal string. Auto-delete is set only when a second count is given.
         */
        public ExChangeMsg(String caption, int type, String filePath, String autoDeleteOnSeconds) {
            this.caption = caption;
            this.type = type;
            subType = FileUtils.getFileExt(filePath);
            fs = String.valueOf(FileUtils.getFileSize(filePath));
            fn = FileUtils.getFilename(filePath);
            if (!TextUtils.isEmpty(autoDeleteOnSeconds)) {
                autoDeleteOn = getAutoDeleteOn(autoDeleteOnSeconds);
            }
        }

        public ExChangeMsg(String msg, int type, ChatSubType subType, String autoDeleteOnSeconds) {
            this.msg = msg;
            this.type = type;
            chatSubType = subType;
            // subType carries the wire value of the enum so both XML writers emit the string that
            // ChatSubType.parse expects.
            this.subType = subType.getValue();
            if (!TextUtils.isEmpty(autoDeleteOnSeconds)) {
                autoDeleteOn = getAutoDeleteOn(autoDeleteOnSeconds);
            }
        }

        private String getAutoDeleteOn(String autoDeleteOnSec) {
            int sec = Integer.parseInt(autoDeleteOnSec);
            // Multiplying by 1000L makes the product a long, so a large second count cannot
            // overflow int arithmetic. For example, "3600" gives 3,600,000 ms, and the stamp is
            // one hour from now, converted to GMT. A non-numeric string throws
            // NumberFormatException out of the constructor.
            return AppUtils.formatTime("yyyy-MM-dd HH:mm:ss", AppUtils.convertLocalMillisToGMTMillis(System.currentTimeMillis() + sec * 1000L));
        }

        /**
         * File-transfer form. Unlike toXmlString, subtype and base64='1' are always written, and
         * the caption and file name are base64-encoded here. The file size is written as plain
         * text. Omitting type when it is 0 lets parse keep its default of 0.
         */
        public String toFtXmlString() {
            StringBuilder builder = new StringBuilder();
            builder.append("<im>");
            builder.append("<msg");
            // type
            if (type != 0) {
                builder.append(" type='").append(type).append("'");
            }
            // sub-type
            builder.append(" ").append("subtype").append("='").append(subType).append("'");
            // base-64
            builder.append(" ").append("base64").append("='1'");
            // autodeleteon
            if (!TextUtils.isEmpty(autoDeleteOn)) {
                builder.append(" ").append("autodeleteon").append("='").append(autoDeleteOn).append("'");
            }
            builder.append(">");

            // msg
            if (!TextUtils.isEmpty(caption)) {
                builder.append("<![CDATA[").append(AppUtils.base64Encode(caption, true)).append("]]>");
            }
            builder.append("</msg>");
            // fn
            builder.append("<fn>").append(AppUtils.base64Encode(fn, true)).append("</fn>");
            // fs
            builder.append("<fs>").append(fs).append("</fs>");

            builder.append("</im>");
            return builder.toString();
        }

        /**
         * Plain-message form. The subtype and base64 flag appear only together and only for a sub
         * type other than None. msg is appended unencoded, so when a sub type is set, parse will
         * base64-decode whatever was placed in msg.
         */
        public String toXmlString() {
            StringBuilder builder = new StringBuilder();
            builder.append("<im>");
            builder.append("<msg");
            // type
            if (type != 0) {
                builder.append(" type='").append(type).append("'");
            }
            // sub-type
            if (chatSubType != ChatSubType.None) {
                builder.append(" ").append("subtype").append("='").append(subType).append("'");
                builder.append(" ").append("base64").append("='1'");
            }
            // autodeleteon
            if (!TextUtils.isEmpty(autoDeleteOn)) {
                builder.append(" ").append("autodeleteon").append("='").append(autoDeleteOn).append("'");
            }
            builder.append(">");
            // msg
            builder.append("<![CDATA[").append(msg).append("]]>");
            builder.append("</msg>");
            builder.append("</im>");
            return builder.toString();
        }

        public static ExChangeMsg parse(String xml) {
            return parse(null, xml);
        }

        /**
         * Returns null when the text is not an exchange message, cannot be parsed into a document,
         * or has no root element. Any exception while reading the children is swallowed, so the
         * caller may get a partly filled message holding only the fields read before the failure.
         */
        public static ExChangeMsg parse(Object obj, String xml) {
            ExChangeMsg chMsg = null;
            if (ChatUtils.isExchangeMsg(xml)) {
                try {
                    Document doc = UnrollXml.getDocument(xml);
                    if (doc == null) {
                        return null;
                    }
                    Element ele = doc.getDocumentElement();
                    if (ele == null) {
                        return chMsg;
                    }
                    chMsg = new ExChangeMsg();
                    NodeList nodes = ele.getChildNodes();
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String nodeName = node.getNodeName();
                        switch (nodeName) {
                            case "subtype":  // sub-type
                                chMsg.subType = UnrollXml.getFirstChildValue(node);
                                chMsg.chatSubType = ChatSubType.parse(chMsg.subType);
                                break;
                            case "type": // type
                                // A non-numeric value here throws NumberFormatException, which
                                // ends the loop through the catch below and leaves later children
                                // unread.
                                chMsg.type = Integer.parseInt(UnrollXml.getFirstChildValue(node));
                                break;
                            case "msg":  // msg
                                chMsg.msg = UnrollXml.getFirstChildValue(node);
                                String typeStr = UnrollXml.getAttributeValue(node, "type");
                                if (!TextUtils.isEmpty(typeStr)) {
                                    // The attribute form is read leniently instead: a value that
                                    // isn't a number gives -1 and does not stop parsing.
                                    chMsg.type = MyUtils.getInt(typeStr, -1);
                                }
                                String subTypeStr = UnrollXml.getAttributeValue(node, "subtype");
                                if (!TextUtils.isEmpty(subTypeStr)) {
                                    chMsg.subType = subTypeStr;
                                    chMsg.chatSubType = ChatSubType.parse(chMsg.subType);
                                    // Only a subtype given as an attribute of the msg element is
                                    // turned into Unknown. A "subtype" child element keeps
                                    // TestUpcomingFeature as parsed.
                                    if (chMsg.chatSubType == ChatSubType.TestUpcomingFeature) {
                                        chMsg.chatSubType = ChatSubType.Unknown;
                                    }
                                }
                                String base64 = UnrollXml.getAttributeValue(node, "base64");
                                // The body is decoded only when the base64 attribute reads as
                                // true. Without it, msg keeps the raw CDATA text.
                                if (MyUtils.getBoolean(base64, false)) {
                                    chMsg.msg = AppUtils.base64Decode(chMsg.msg);
                                }
                                // falls through: fs also takes the msg node's value
                            case "fs": // fs
                                chMsg.fs = UnrollXml.getFirstChildValue(node);
                                break;
                            case "fn": // fn
                                chMsg.fn = UnrollXml.getFirstChildValue(node);
                                break;
                            case "autodeleteon": // autodeleteon
                                chMsg.autoDeleteOn = UnrollXml.getFirstChildValue(node);
                                break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return chMsg;
        }

        /**
         * This both sets msg.uiMsg and returns it. The order of checks decides precedence:
         * recalled or deleted wins over any attachment, and a file transfer wins over location,
         * contact and the rest.
         */
        public String getTitleMsg(ChatMsg msg) {
            if (msg.isRecalled || msg.isDeleted) {
                msg.uiMsg = msg.msg;
            } else if (msg.ft != null) {
                msg.uiMsg = msg.type.getTitle();
            } else if (msg.shareLocation != null) {
                msg.uiMsg = "Location shared";
            } else if (msg.shareContact != null) {
                msg.uiMsg = "Contact shared";
            } else if (msg.emojicon != null) {
                msg.uiMsg = msg.emojicon.getEmoji();
            } else if (msg.scheduleMeeting != null) {
                msg.uiMsg = "Scheduled Meeting - " + msg.scheduleMeeting.title;
            } else if (msg.urlMsg != null) {
                msg.uiMsg = msg.urlMsg.url;
            } else if (msg.quoteMsg != null) {
                // Quote, forward and reply fall back to this exchange message's own text when
                // their own text is empty.
                msg.uiMsg = TextUtils.isEmpty(msg.quoteMsg.replyMsg) ? this.msg : msg.quoteMsg.replyMsg;
            } else if (msg.forwardedMsg != null) {
                msg.uiMsg = TextUtils.isEmpty(msg.forwardedMsg.forwardMsg) ? this.msg : msg.forwardedMsg.forwardMsg;
            } else if (msg.replyMsg != null) {
                msg.uiMsg = TextUtils.isEmpty(msg.replyMsg.replyChatMsg) ? this.msg : msg.replyMsg.replyChatMsg;
            } else if (this.msg.startsWith("[" + MainActivity.getAppName(1) + "_app_") && msg.verNotSupported) {
                msg.uiMsg = "This message not supported in this version";
            } else {
                // An existing uiMsg is kept, and this.msg is only a fallback.
                if (TextUtils.isEmpty(msg.uiMsg)) {
                    msg.uiMsg = this.msg;
                }
            }
            return msg.uiMsg;
        }

        public String toString() {
            return "";
        }
    }

}
