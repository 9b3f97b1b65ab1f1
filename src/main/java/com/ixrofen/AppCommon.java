/*
 * Gathers the app's shared constants, its global selection state and the model types that carry
 * data between the Moca SDK records and the screens. Most model classes are built from an SDK
 * record (MOCA_IM, MOCA_MYSTATUS_INFO, MOCA_CONTACT, MOCA_FILE_INFO, MOCA_SCHEDULE_MEETING) in a
 * constructor. A normalize-style method then fills the ui-prefixed fields used for display.
 * ChatMsg takes the longest path: its SDK constructor maps type and status, constructorNormalize
 * classifies the raw text (exchange XML first, then each special-message parser in a fixed order),
 * and normalize and normalizeUiMsg prepare the display and search strings. The public static lists
 * and flags near the top are plain mutable fields seen by every caller in the process.
 */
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
import android.os.Build;
import android.util.Pair;
import com.brivera.android.MOCA_MYSTATUS_INFO;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.scribble.Common;
import java.io.File;
import android.widget.ImageView;
import com.brivera.android.MOCA_SCHEDULE_MEETING;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import android.text.SpannableString;
import com.brivera.android.MOCA_DIRECTION_STATUS;
import com.brivera.android.MOCA_IM;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;
import com.ixrofen.apputils.ScheduleMeeting;
import com.ixrofen.apputils.ShareContact;
import com.ixrofen.apputils.ShareLocation;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;
import java.text.SimpleDateFormat;
import java.util.Map;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import com.ixrofen.apputils.SharedPref;
import java.util.Date;
import com.brivera.android.MOCA_FILE_INFO;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.ImageCompressor;
import com.brivera.android.MOCA_CONTACT;
import com.brivera.android.MOCA_GROUP_CONTACT;
import com.brivera.android.MOCA_GROUP_ROLE;
import com.brivera.android.MOCA_LOGIN_USER;
import com.brivera.android.MOCA_USER_PRESENCE;

/**
 * Holds no instance state: every field is static and every nested class is static or an enum.
 */
public class AppCommon {
    private static final String TAG = "AppCommon";
    /**
     * Evaluated once, when AppCommon is first loaded, so it keeps whatever
     * MainActivity.getAppName() returned at that moment.
     */
    public static final String ACCOUNT_NAME = MainActivity.getAppName();
    public static final String ACCOUNT_TYPE = "com.ixrofen";
    public static final String KEY_LAST_MODIFIED_TIME = "KLMTIME";
    public static final String CC_CHAT_PREVIEW_OFF = "CC_CHAT_PREVIEW_OFF";
    /**
     * These three counter keys have the same values that LoginInfo.getLoginStats passes to
     * SharedPref as literals, so changing a value here without changing that method makes the two
     * read different entries.
     */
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

    /**
     * These lists and flags are plain static fields with no synchronization of their own; their
     * contents live as long as the process and are seen by every caller.
     */
    public static List<String> mExcludeContacts = new ArrayList<>();
    public static List<String> mSelectedContacts = new ArrayList<>();
    public static boolean mCloseAppAfterUnregister = false;
    /**
     * Read by ChatMsg.deleteMediaFromSdCard: while true, that method deletes media files even when
     * its caller does not force it.
     */
    public static boolean mIsRemoveMediaFromSdCard = false;
    public static ArrayList<String> mLikeDislikeImIds = new ArrayList<>();
    public static SettingItem mAlertToneSelectedItem = null;

    /**
     * These row titles are compared as literals in CallLog.getSpGroup, and "Blast message" also in
     * MyContact.isBlastMsgContact and getBlastMsgContact, so changing a string here without those
     * literals breaks the match.
     */
    public static final String ITEM_ROW_CREATE_SCHEDULE_MEETING = "Schedule a meeting";
    public static final String ITEM_ROW_START_NEW_CONFERENCE = "Start conference";
    public static final String ITEM_ROW_START_NEW_AUDIO_CONFERENCE = "Start audio conference";
    public static final String ITEM_ROW_START_NEW_VIDEO_CONFERENCE = "Start video conference";
    public static final String ITEM_ROW_START_NEW_GROUP_CHAT = "Start a group chat";
    public static final String ITEM_ROW_START_BLAST_MSG = "Blast message";
    public static final int MAX_CHARS_LIMIT_64 = 64;

    /**
     * One row of a settings list. SettingsIds.getItem creates one instance per enum constant,
     * caches it and mutates it on each request, so every holder of a row sees the same object.
     */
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
         * Marks the row as informational text: isInfo is set and the row is disabled so it cannot
         * be acted on.
         */
        public void setAsInfoMsg() {
            isInfo = true;
            isEnabled = false;
        }

        /**
         * Both shows a checkbox and sets its state in one call; isCheckBoxReq is never cleared
         * here.
         */
        public void setCheckBox(boolean isChecked) {
            isCheckBoxReq = true;
            isCheckBoxChecked = isChecked;
        }

        public String toString() {
            return "";
        }
    }

    /**
     * Used by LoginInfo.getStatusMsg when the user has no status text. Lang.getText gets an empty
     * key with the English phrase as fallback, and the app name and a full stop are appended.
     */
    private static String getDefaultStatusMsg() {
        return Lang.getText("", "Hey there! I am using ") + MainActivity.getAppName() + ".";
    }

    /**
     * Tests for an ASCII letter: the character is upper-cased first and then compared with the
     * codes of 'A' (65) and 'Z' (90), so lower-case letters pass and digits, punctuation and
     * accented letters give false.
     */
    private static boolean isAlphabets(char c) {
        final int A = 65;
        final int Z = 90;
        c = Character.toUpperCase(c);
        return ((c >= A) && (c <= Z));
    }

    /**
     * Builds the one- or two-letter initials shown on a placeholder picture. Null, empty or blank
     * input gives "". Example: "  mary   ann lee" is trimmed and collapsed to "mary ann lee", and
     * the first letters of the first two words give "MA". "mary 2nd" gives "M", while "42 mary"
     * and "42" give "" because the first word must start with a letter.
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

        // Any exception is swallowed and the string built so far is returned.
        try {
            // collapse repeated spaces
            while (oldLen != trimSentence.length()) {
                oldLen = trimSentence.length();
                trimSentence = trimSentence.replace("  ", " ");
            }

            // After trimming and collapsing, words are separated by exactly one space, so split
            // yields no empty entries and split[1] exists whenever a space is present.
            if (trimSentence.contains(" ")) {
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
     * Alphabetical by display name, ignoring case; a null displayName on either side throws.
     */
    private static class SortContact implements Comparator<MyContact> {
        public int compare(MyContact m1, MyContact m2) {
            return m1.displayName.compareToIgnoreCase(m2.displayName);
        }
    }

    /**
     * Newest first: a larger time sorts earlier. Example: times 100, 300, 200 sort to 300, 200,
     * 100. Comparing with < and > instead of subtracting keeps large time differences from
     * overflowing the int result.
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
     * Sorts in place; Collections.sort is stable, so names equal ignoring case keep their previous
     * relative order.
     */
    public static void sortContact(List<MyContact> contacts) {
        Collections.sort(contacts, new SortContact());
    }

    /**
     * Sorts in place, newest first; an empty list returns at once and a null list throws.
     */
    public static void sortServerNotifies(List<ServerNotification> serverNotifications) {
        if (serverNotifications.size() == 0) {
            return;
        }
        Collections.sort(serverNotifications, new SortServerNotifies());
    }

    /**
     * A notification received through FCM. The MyFcmInfo constructor fills only id, sender, name,
     * text and time; uiTime, title and isRead keep their defaults (null, null, false) until a
     * caller sets them.
     */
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
     * Newest first by msgAt; sortStarredChatMsgs uses it.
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
     * Oldest first by msgAt, the reverse of the starred orderings; sortChatViewMsgs uses it.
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
    /**
     * The same newest-first order as SortStarredChatMsgs; sortStarChatMsgs uses this one.
     */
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
     * Returns a new map holding exactly one entry; HashMap accepts a null key or value here.
     */
    public static HashMap<String, Boolean> getHashMap(String uiUserName, Boolean isChecked) {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(uiUserName, isChecked);
        return map;
    }

    /**
     * One link found in text. setLink strips quote characters before storing, while linkText and
     * srcLink are stored as given.
     */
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
            this.link = replaceInvalidChar(link);
        }

        public String getLinkText() {
            return linkText;
        }

        public void setLinkText(String linkText) {
            this.linkText = linkText;
        }

        /**
         * Removes every single and double quote, so a value wrapped as 'page' or "page" becomes
         * page. A null link throws.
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

    /**
     * Input for ImageCompressor.compressToFile: FileTransfer fills srcPath and destPath and
     * afterwards uses destPath as the file's new path. width and height stay 0 unless a caller
     * sets them.
     */
    public static class ImgCompress {
        public String srcPath;
        public int width;
        public int height;
        public String destPath;

        public String toString() {
            return "";
        }
    }

    /**
     * Each constant pairs the wire value used in the subtype attribute of exchange XML with a
     * readable title; parse maps a wire value back to its constant.
     */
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
         * Exact, case-sensitive match on the wire value; anything else, including null, gives
         * Unknown. Example: "emoji" gives Emoticon, while "Emoji" gives Unknown.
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

    /**
     * Exchange XML has the form <im><msg ...>body</msg>...</im> and wraps a chat body with its
     * type, subtype, base64 flag and optional auto-delete time. The two constructors prepare the
     * outgoing form for a file or for a special text message, parse reads incoming XML back into
     * the same fields, and ChatMsg turns the result into its own typed fields.
     */
    public static class ExChangeMsg implements Serializable {
        /**
         * ChatMsg.constructorNormalize expands only type 0, and ftExchangeNormalize reads file
         * details only for types 1 and 2.
         */
        public int type = 0;
        public ChatSubType chatSubType = ChatSubType.None;
        public String subType = "";
        public String autoDeleteOn = "";
        public String fs;
        public String fn;
        public boolean isValid = false;
        /**
         * When a caller stores an already parsed Sticker, Emojicon, ShareContact and so on here,
         * ChatMsg.exChangeNormalize uses it instead of parsing msg again; parse leaves it null.
         */
        public Object obj = null;
        public String msg;

        /**
         * Set only by the file constructor and written only by toFtXmlString; parse puts the
         * decoded body into msg, not into caption.
         */
        private String caption;

        public ExChangeMsg() {
        }

        /**
         * Describes an outgoing file: subType is the file extension, fs the size and fn the name,
         * all read from filePath. A null or empty autoDeleteOnSeconds leaves autoDeleteOn empty,
         * so no autodeleteon attribute is written.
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

        /**
         * Describes an outgoing special text message; subType is the wire value of the given
         * ChatSubType, so ChatSubType.None gives "none".
         */
        public ExChangeMsg(String msg, int type, ChatSubType subType, String autoDeleteOnSeconds) {
            this.msg = msg;
            this.type = type;
            chatSubType = subType;
            this.subType = subType.getValue();
            if (!TextUtils.isEmpty(autoDeleteOnSeconds)) {
                autoDeleteOn = getAutoDeleteOn(autoDeleteOnSeconds);
            }
        }

        /**
         * Turns a seconds offset into an absolute GMT timestamp string. Example: "600" at local
         * 10:00:00 gives 10:10:00 local, converted to GMT and formatted as yyyy-MM-dd HH:mm:ss.
         * Multiplying by 1000L keeps the arithmetic in long so large offsets cannot overflow int.
         * A non-numeric value makes parseInt throw NumberFormatException out of the constructor.
         */
        private String getAutoDeleteOn(String autoDeleteOnSec) {
            int sec = Integer.parseInt(autoDeleteOnSec);
            return AppUtils.formatTime("yyyy-MM-dd HH:mm:ss", AppUtils.convertLocalMillisToGMTMillis(System.currentTimeMillis() + sec * 1000L));
        }

        /**
         * Serializes a file message. Example: type 1, subType "jpg", fs "2048" and no caption or
         * auto-delete give <im><msg type='1' subtype='jpg'
         * base64='1'></msg><fn>…</fn><fs>2048</fs></im>, with fn holding the base64 of the file
         * name. base64='1' is always written, and a caption goes base64-encoded inside CDATA, so
         * parse decodes it back into msg.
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
         * Serializes a text-type message. subtype and base64='1' are written only when chatSubType
         * is not None, and msg goes into CDATA as given. Because parse decodes the body whenever
         * base64='1', msg must already be base64-encoded in that case for a round trip to give
         * back the original text. With None the result is just <im><msg>body</msg></im> plus the
         * optional type and autodeleteon attributes.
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

        /**
         * Same as parse(null, xml).
         */
        public static ExChangeMsg parse(String xml) {
            return parse(null, xml);
        }

        /**
         * Returns null when ChatUtils.isExchangeMsg rejects xml, or when no document or root
         * element can be built. Otherwise it walks only the direct children of the root. An
         * exception stops the walk and the partly filled object is returned.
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
                            // subtype and type may also come as child elements as well as
                            // attributes on <msg>; in document order, the later source overwrites
                            // the earlier one.
                            case "subtype":  // sub-type
                                chMsg.subType = UnrollXml.getFirstChildValue(node);
                                chMsg.chatSubType = ChatSubType.parse(chMsg.subType);
                                break;
                            case "type": // type
                                // A non-numeric element value throws here, which ends the walk
                                // through the catch below.
                                chMsg.type = Integer.parseInt(UnrollXml.getFirstChildValue(node));
                                break;
                            case "msg":  // msg
                                chMsg.msg = UnrollXml.getFirstChildValue(node);
                                String typeStr = UnrollXml.getAttributeValue(node, "type");
                                if (!TextUtils.isEmpty(typeStr)) {
                                    // Unlike the element form above, the attribute is read through
                                    // MyUtils.getInt with -1 as the default.
                                    chMsg.type = MyUtils.getInt(typeStr, -1);
                                }
                                String subTypeStr = UnrollXml.getAttributeValue(node, "subtype");
                                if (!TextUtils.isEmpty(subTypeStr)) {
                                    chMsg.subType = subTypeStr;
                                    chMsg.chatSubType = ChatSubType.parse(chMsg.subType);
                                    // TestUpcomingFeature is turned into Unknown, so ChatMsg later
                                    // treats it like any unrecognised subtype.
                                    if (chMsg.chatSubType == ChatSubType.TestUpcomingFeature) {
                                        chMsg.chatSubType = ChatSubType.Unknown;
                                    }
                                }
                                String base64 = UnrollXml.getAttributeValue(node, "base64");
                                // The body is decoded only when MyUtils.getBoolean reads the
                                // attribute as true; toFtXmlString always writes '1', toXmlString
                                // only for subtypes other than None.
                                if (MyUtils.getBoolean(base64, false)) {
                                    chMsg.msg = AppUtils.base64Decode(chMsg.msg);
                                }
                                // falls through: fs also takes the msg node's value
                            case "fs": // fs
                                // Because toFtXmlString writes <fs> after <msg>, the value left
                                // here by the fall-through from msg is replaced by the real size;
                                // in XML without an <fs> element, fs keeps the raw text of the msg
                                // node.
                                chMsg.fs = UnrollXml.getFirstChildValue(node);
                                break;
                            case "fn": // fn
                                // fn stays base64-encoded here; ChatMsg.ftExchangeNormalize
                                // decodes it when it sets the file name.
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
         * Fills msg.uiMsg with a one-line summary and returns it. The checks run in a fixed order,
         * so a message that is both recalled and carries ft shows its recalled text. For quote,
         * forward and reply messages an empty inner text falls back to this exchange message's own
         * msg, not to the chat message's. A plain message keeps a non-empty uiMsg.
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
                msg.uiMsg = TextUtils.isEmpty(msg.quoteMsg.replyMsg) ? this.msg : msg.quoteMsg.replyMsg;
            } else if (msg.forwardedMsg != null) {
                msg.uiMsg = TextUtils.isEmpty(msg.forwardedMsg.forwardMsg) ? this.msg : msg.forwardedMsg.forwardMsg;
            } else if (msg.replyMsg != null) {
                msg.uiMsg = TextUtils.isEmpty(msg.replyMsg.replyChatMsg) ? this.msg : msg.replyMsg.replyChatMsg;
            } else if (this.msg.startsWith("[" + MainActivity.getAppName(1) + "_app_") && msg.verNotSupported) {
                // Text starting with "[" + MainActivity.getAppName(1) + "_app_" that ChatMsg has
                // flagged verNotSupported gets the not-supported notice instead of its raw text.
                msg.uiMsg = "This message not supported in this version";
            } else {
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


    /**
     * Each constant carries a display title; ChatMsg uses it as the summary text for files and
     * some forwards, for example "Image" for FtImage.
     */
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

        // Matches on the constant name, not on the title.
        public static ChatType parse(String chatType) {
            // Example: "FtImage" gives FtImage, while its title "Image" gives None; null or empty
            // input also gives None.
            if (!TextUtils.isEmpty(chatType)) {
                for (ChatType type : values()) {
                    if (type.toString().equals(chatType)) {
                        return type;
                    }
                }
            }
            return None;
        }
    }

    /**
     * Describes one device of an account. answer produces an encoded description of this device,
     * request asks for one for a given user, and accept turns a received answer back into a
     * DeviceInfo; the MocaSettings.ClientInfo constructor covers information supplied by the SDK
     * instead.
     */
    public static class DeviceInfo {
        public boolean active;
        public String buildVersion;
        public String dbVer;
        public String loginStats;
        public String networkInfoByClient;
        public String sessionStats;
        /**
         * -1 means unknown; the ClientInfo constructor and accept both fall back to -1 when no
         * number can be read.
         */
        public long clockSpeedInKHz = -1L;
        public long ramInKb = -1L;
        public int regDeviceCount = 0;
        public boolean isUiRequestAPI = false;
        public String id;
        public String user;
        public String display;
        public String os;
        public String osVersionName;
        public String osVersionCode;
        public String maker;
        public String model;
        public String releaseVersion;
        public String nwIp;
        public String nwType;
        public String nwOperator;
        public long when;

        public DeviceInfo() {
        }

        /**
         * Copies SDK client info. Clock speed and RAM arrive as strings and are parsed with -1 as
         * the default, and releaseVersion joins name and code as "N(C)" for versionName N and
         * versionCode C. The result is marked as not coming from a UI request.
         */
        public DeviceInfo(MocaSettings.ClientInfo clientInfo) {
            this.id = clientInfo.id;
            this.user = clientInfo.user;
            this.display = clientInfo.display;
            this.os = clientInfo.os;
            this.osVersionName = clientInfo.osVersionName;
            this.osVersionCode = clientInfo.osVersionCode;
            this.clockSpeedInKHz = MyUtils.getLong(clientInfo.clockSpeed, -1L);
            this.ramInKb = MyUtils.getLong(clientInfo.ram, -1L);
            this.maker = clientInfo.maker;
            this.model = clientInfo.model;
            this.releaseVersion = clientInfo.versionName + "(" + clientInfo.versionCode + ")";
            this.nwIp = clientInfo.nwIp;
            this.nwType = clientInfo.nwType;
            this.nwOperator = clientInfo.nwOperator;
            this.when = clientInfo.when;
            this.isUiRequestAPI = false;
        }

        /**
         * Returns the base64 of <device><user>user</user><request/></device>; user is inserted as
         * given, without XML escaping.
         */
        public static String request(String user) {
            return AppUtils.base64Encode("<device><user>" + user + "</user><request/></device>", true);
        }

        /**
         * Writes this device under the same tag names that accept reads (os, osver, cspeed, ram,
         * make, model, bver, rver, dbver, nw, lstats, sstats, regc) and base64-encodes the whole
         * string. cspeed and ram are left out when Moca reports -1, and accept restores -1 for
         * missing tags.
         */
        public static String answer() {
            StringBuilder sb = new StringBuilder();
            sb.append("<device>");
            sb.append("<os>android</os>");
            sb.append("<osver>");
            sb.append(Build.VERSION.RELEASE);
            sb.append("(");
            sb.append(Build.VERSION.SDK_INT);
            sb.append(")");
            sb.append("</osver>");
            long clockSpeedInKHz = Moca.instance().getClockSpeedInKHz();
            if (clockSpeedInKHz != -1L) {
                sb.append("<cspeed>");
                sb.append(clockSpeedInKHz);
                sb.append("</cspeed>");
            }
            long ramInKHz = Moca.instance().getRamInKHz();
            if (ramInKHz != -1L) {
                sb.append("<ram>");
                sb.append(ramInKHz);
                sb.append("</ram>");
            }
            sb.append("<make>").append(Build.MANUFACTURER).append("</make>");
            sb.append("<model>").append(Build.MODEL).append("</model>");
            sb.append("<bver>").append("2.2.45211111.1900").append("</bver>");
            sb.append("<rver>").append("2.2.45211115").append("</rver>");
            sb.append("<dbver>").append(Moca.instance().getDatabaseVersion()).append("</dbver>");
            sb.append("<nw>").append(MocaBridge.getIpInfo()).append("</nw>");
            // lstats holds three counters joined by "|" from LoginInfo.getLoginStats, and sstats
            // the contact, group and IM counts from getSessionStats.
            sb.append("<lstats>").append(MainActivity.mLoginInfo.getLoginStats()).append("</lstats>");
            sb.append("<sstats>").append(MainActivity.mLoginInfo.getSessionStats()).append("</sstats>");
            sb.append("<regc>").append(AppDataManager.getInstance().getActiveDevicesCount()).append("</regc>");
            sb.append("</device>");
            return AppUtils.base64Encode(sb.toString(), true);
        }

        /**
         * Reads each tag from answer through MyUtils.getValue; no decoding happens in this method.
         * The result is always marked active and stamped with the time of this call, not the time
         * the answer was produced. id, display and osVersionCode are not filled.
         */
        public static DeviceInfo accept(String user, String answer) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.user = user;
            deviceInfo.os = MyUtils.getValue(answer, "os");
            deviceInfo.osVersionName = MyUtils.getValue(answer, "osver");
            deviceInfo.clockSpeedInKHz = MyUtils.getLong(MyUtils.getValue(answer, "cspeed"), -1L);
            deviceInfo.ramInKb = MyUtils.getLong(MyUtils.getValue(answer, "ram"), -1L);
            deviceInfo.maker = MyUtils.getValue(answer, "make");
            deviceInfo.model = MyUtils.getValue(answer, "model");
            deviceInfo.networkInfoByClient = MyUtils.getValue(answer, "nw");
            deviceInfo.regDeviceCount = MyUtils.getInt(MyUtils.getValue(answer, "regc"), 0);
            deviceInfo.buildVersion = MyUtils.getValue(answer, "bver");
            deviceInfo.releaseVersion = MyUtils.getValue(answer, "rver");
            deviceInfo.dbVer = MyUtils.getValue(answer, "dbver");
            deviceInfo.loginStats = MyUtils.getValue(answer, "lstats");
            deviceInfo.sessionStats = MyUtils.getValue(answer, "sstats");
            deviceInfo.when = System.currentTimeMillis();
            deviceInfo.active = true;
            return deviceInfo;
        }

        public String toString() {
            return "";
        }
    }

    /**
     * Each state carries a progress value; None and ExtraInfo use -1 and -2, outside the 0 to 100
     * range of the other states.
     */
    public enum SdkStateIndicator {
        None(-1),
        ExtraInfo(-2),
        NotConnected(0),
        Connected(20),
        ClientInfo(30),
        UserActive(50),
        ReceivedTurn1(60),
        ReceivedTurn2Fail(65),
        ReceivedTurn2(80),
        RestNotActive(90),
        RestActive(100);

        public final int percentage;

        SdkStateIndicator(int percentage) {
            this.percentage = percentage;
        }
    }

    /**
     * The constructor copies parties into a new list, so later changes to the caller's list do not
     * reach the group; a null parties list throws. createdAt is the construction time.
     */
    public static class BlastMsgGroup implements Serializable {
        public List<String> parties;
        public String id;
        public String displayName;
        public long createdAt;

        public BlastMsgGroup(String id, String displayName, List<String> parties) {
            this.parties = new ArrayList<>();
            this.id = id;
            this.displayName = displayName;
            this.parties.addAll(parties);
            this.createdAt = System.currentTimeMillis();
        }

        public String toString() {
            return null;
        }
    }

    public enum UserInputType {
        None,
        CustomMsg,
        DisplayName,
        CreateGroup,
        RenameGroup,
        CreateBlastGroup,
        RenameBlastGroup,
        DeleteGroup,
        ViewContacts,
        ManageContacts,
        ChangeContactRole,
        InviteFriends,
        BlockedContacts
    }

    /**
     * Media picked for preview before sending; MyStatus(ImagePreview) takes its fields when the
     * preview becomes a status.
     */
    public static class ImagePreview implements Serializable {

        public File file;
        public boolean isScribbleEnabled;
        public List<List<Common.CustomPoint>> scribblePoints = new ArrayList<>();
        public ChatType type;
        public String caption;
        public String thumbnail;
        public String payload;
        public String id;
        public boolean isEdited = false;


        public ImagePreview(ChatType type) {
            this.type = type;
        }

        public String toString() {
            return "";
        }

    }

    /**
     * Groups one contact's statuses. The constructor takes identity fields from the given status
     * but does not add it to myStatuses, and sessionId is set to the phone number.
     */
    public static class MyStatusHistory implements Serializable {

        public String title;
        public long lastStatusAt;
        public boolean isMuted;
        public boolean isSelf;
        public boolean isPrivacyPolicy;
        public List<MyStatus> myStatuses = new ArrayList<>();
        public String sessionId, displayName, phoneNumber;


        public MyStatusHistory(MyStatus myStatus) {
            this.sessionId = myStatus.phoneNumber;
            this.phoneNumber = myStatus.phoneNumber;
            this.displayName = myStatus.displayName;
            this.isMuted = myStatus.isMuted;
            this.isSelf = MainActivity.isSelf(phoneNumber);
        }

        /**
         * Counts statuses flagged isViewed; an empty list gives 0.
         */
        public int getViewedCount() {
            int viewedCount = 0;
            for (int len = 0; len < myStatuses.size(); len++) {
                if (myStatuses.get(len).isViewed) {
                    viewedCount++;
                }
            }
            return viewedCount;
        }

        /**
         * True when no status is unviewed, which includes an empty list.
         */
        public boolean isAllViewed() {
            for (int len = 0; len < myStatuses.size(); len++) {
                if (!myStatuses.get(len).isViewed) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Index of the first unviewed status. When every status is viewed, or the list is empty,
         * it also returns 0, the same as for an unviewed first status; isAllViewed tells these
         * cases apart.
         */
        public int getNotViewedPos() {
            for (int len = 0; len < myStatuses.size(); len++) {
                if (!myStatuses.get(len).isViewed) {
                    return len;
                }
            }
            return 0;
        }

        /**
         * Linear search by id; a null or empty statusId returns null without searching.
         */
        public MyStatus getBuddyStatuses(String statusId) {
            if (!TextUtils.isEmpty(statusId)) {
                for (int len = 0; len < myStatuses.size(); len++) {
                    MyStatus myStatus = myStatuses.get(len);
                    if (myStatus.id.equals(statusId)) {
                        return myStatus;
                    }
                }
            }
            return null;
        }

        /**
         * Same search as getBuddyStatuses but returns the index, or -1 when statusId is empty or
         * no status matches.
         */
        public int getBuddyStatusPos(String statusId) {
            if (!TextUtils.isEmpty(statusId)) {
                for (int len = 0; len < myStatuses.size(); len++) {
                    if (myStatuses.get(len).id.equals(statusId)) {
                        return len;
                    }
                }
            }
            return -1;
        }

        /**
         * Returns a new MyStatus copied from the status with the greatest time, not the stored
         * object, so edits to the result do not reach the list. The running copy starts with time
         * -1, so if every status has time -1 or less the blank None-type status comes back. On
         * equal times the earlier entry wins because the test is strictly greater.
         */
        public MyStatus getLatestStatus() {
            if (myStatuses.size() == 0) {
                return null;
            }

            MyStatus status = new MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE.None);
            for (MyStatus temp : myStatuses) {
                if (temp.time > status.time) {
                    status.set(temp);
                }
            }
            return status;
        }

        /**
         * Matches by id only, so two objects with the same id count as the same status.
         */
        public boolean contains(MyStatus myStatus) {
            for (MyStatus temp : myStatuses) {
                if (temp.id.equals(myStatus.id)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns a new list of ids in list order.
         */
        public List<String> getMyStatusIds() {
            List<String> myStatusIds = new ArrayList<>();
            for (MyStatus myStatus : myStatuses) {
                myStatusIds.add(myStatus.id);
            }
            return myStatusIds;
        }

    }

    /**
     * The MyStatus SDK constructors set Queued or Received, and setSelfSending sets Sending or
     * CouldNotSend; other values are set by callers.
     */
    public static enum MyStatusState {
        None,
        Queued,
        Sending,
        Success,
        Received,
        CouldNotSend,
        Failed
    }

    /**
     * One viewer, liker or disliker of a status, stored by phone number in MyStatus's maps; when
     * stays -1 until set.
     */
    public static class MyStatusViewerInfo {
        public String displayName;
        public long when;
        public String phoneNumber;
        public String title;
        public String uiWhen;

        public MyStatusViewerInfo(String phoneNumber) {
            this.displayName = "";
            this.when = -1;
            this.title = "";
            this.uiWhen = "";
            this.phoneNumber = phoneNumber;
        }

        /**
         * Falls back to the phone number for the name and formats when through
         * MyStatusManager.formatDate, so it must run after when is set.
         */
        public void normalize() {
            if (TextUtils.isEmpty(this.displayName)) {
                this.displayName = this.phoneNumber;
            }
             this.uiWhen = MyStatusManager.formatDate(this.when);
        }

        public String toString() {
            return "";
        }
    }

    /**
     * One status post. Views, likes and dislikes live in three private maps keyed by phone number
     * and chosen by an int: 0 viewers, 1 likes, 2 dislikes. Every constructor first resets all
     * fields and then fills them from its source.
     */
    public static class MyStatus implements Serializable {

        public String id;
        public String phoneNumber;
        public String displayName;
        public String payload;
        public String caption;
        public String filePath;
        public String thumbnail;
        public long time;
        public boolean isMuted;
        public boolean isDownloaded;
        public boolean isThumbDownloaded;
        public boolean isSelf;
        public boolean isViewed;
        public MocaSettings.MOCA_MYSTATUS_TYPE type;
        public MyStatusState state;
        private int viewCount = 0;
        private final HashMap<String, MyStatusViewerInfo> viewerInfos = new HashMap<>();
        private final HashMap<String, MyStatusViewerInfo> likeInfos = new HashMap<>();
        private final HashMap<String, MyStatusViewerInfo> dislikeInfos = new HashMap<>();
        public boolean isDeleted = false;
        public boolean isPrivacyPolicy = false;
        public boolean isScribbleEnabled = false;
        public List<List<Common.CustomPoint>> scribblePoints = null;

        /**
         * Builds a status from an SDK record and marks whether it is under a privacy policy. The
         * views list must not be null, because isViewedByMe walks it without a check, while
         * setInfos accepts null lists.
         */
        public MyStatus(MOCA_MYSTATUS_INFO moca_mystatus_info, boolean isPrivacyPolicy) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            phoneNumber = moca_mystatus_info.mobile;
            id = moca_mystatus_info.id;
            isSelf = MainActivity.isSelf(moca_mystatus_info.mobile);
            this.payload = moca_mystatus_info.payload;
            this.caption = moca_mystatus_info.caption;
            this.time = moca_mystatus_info.time;
            type = moca_mystatus_info.type;
            isMuted = moca_mystatus_info.isMuted;
            isViewed = moca_mystatus_info.isViewed;
            this.isPrivacyPolicy = isPrivacyPolicy;
            // Only Queued and Received are mapped; every other SDK status leaves state at None.
            switch (moca_mystatus_info.status) {
                case Queued:
                    state = MyStatusState.Queued;
                    break;
                case Received:
                    state = MyStatusState.Received;
                    break;
                default:
                    break;
            }
            // Only images and videos carry media. filePath comes from fileInfo when present, and
            // the thumbnail path depends on the id alone, e.g. id "abc" gives the docs dir
            // followed by mystatusabc_thumbnail.jpg.
            switch (type) {
                case Video:
                case Image:
                    if (moca_mystatus_info.fileInfo != null) {
                        this.filePath = moca_mystatus_info.fileInfo.path;
                    }
                    isDownloaded = FileUtils.isValidFile(filePath);
                    this.thumbnail = FileUtils.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
                    if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                        // A video's thumbnail counts as downloaded when the path just built is a
                        // valid file or isValidThumbPathByStatusID finds one; both build the same
                        // path. For images isThumbDownloaded stays false.
                        isThumbDownloaded = FileUtils.isValidFile(thumbnail) || isValidThumbPathByStatusID(id);
                    }
                    break;
                default:
                    break;
            }
            // Replaces the record's isViewed flag with whether the logged-in user appears among
            // the viewers; setInfos(0, …) below can set it again through setViewInfo.
            isViewed = isViewedByMe(moca_mystatus_info.views);
            setInfos(0, moca_mystatus_info.views);
            setInfos(1, moca_mystatus_info.likes);
            setInfos(2, moca_mystatus_info.dislikes);
        }

        /**
         * Same steps as the constructor above, except that isPrivacyPolicy stays false.
         */
        public MyStatus(MOCA_MYSTATUS_INFO moca_mystatus_info) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            phoneNumber = moca_mystatus_info.mobile;
            id = moca_mystatus_info.id;
            isSelf = MainActivity.isSelf(moca_mystatus_info.mobile);
            this.payload = moca_mystatus_info.payload;
            this.caption = moca_mystatus_info.caption;
            this.time = moca_mystatus_info.time;
            type = moca_mystatus_info.type;
            isMuted = moca_mystatus_info.isMuted;
            isViewed = moca_mystatus_info.isViewed;
            switch (moca_mystatus_info.status) {
                case Queued:
                    state = MyStatusState.Queued;
                    break;
                case Received:
                    state = MyStatusState.Received;
                    break;
                default:
                    break;
            }
            switch (type) {
                case Video:
                case Image:
                    if (moca_mystatus_info.fileInfo != null) {
                        this.filePath = moca_mystatus_info.fileInfo.path;
                    }
                    isDownloaded = FileUtils.isValidFile(this.filePath);
                    this.thumbnail = FileUtils.getDocsDir() + "mystatus" + id + "_thumbnail.jpg";
                    if (type == MocaSettings.MOCA_MYSTATUS_TYPE.Video) {
                        isThumbDownloaded = FileUtils.isValidFile(this.thumbnail) ? true : isValidThumbPathByStatusID(id);
                    }
                    break;
                default:
                    break;
            }
            isViewed = isViewedByMe(moca_mystatus_info.views);
            setInfos(0, moca_mystatus_info.views);
            setInfos(1, moca_mystatus_info.likes);
            setInfos(2, moca_mystatus_info.dislikes);
        }

        /**
         * A blank status of the given type; getLatestStatus starts its search from one of these.
         */
        public MyStatus(MocaSettings.MOCA_MYSTATUS_TYPE moca_mystatus_type) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            type = moca_mystatus_type;
        }

        /**
         * An unsent status built from a preview. Any preview type other than FtVideo becomes an
         * Image status, and scribblePoints refers to the same list object as the preview's.
         */
        public MyStatus(ImagePreview imagePreview) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            id = imagePreview.id;
            payload = imagePreview.payload;
            caption = imagePreview.caption;
            thumbnail = imagePreview.thumbnail;
            isScribbleEnabled = imagePreview.isScribbleEnabled;
            type = imagePreview.type == ChatType.FtVideo ? MocaSettings.MOCA_MYSTATUS_TYPE.Video : MocaSettings.MOCA_MYSTATUS_TYPE.Image;
            scribblePoints = imagePreview.scribblePoints;
        }

        /**
         * Copy constructor: resets every field and then copies through set, so the fields that set
         * skips keep their reset values.
         */
        public MyStatus(MyStatus myStatus) {
            this.id = "";
            this.phoneNumber = "";
            this.displayName = "";
            this.payload = "";
            this.caption = "";
            this.filePath = "";
            this.thumbnail = "";
            this.time = -1;
            this.isMuted = false;
            this.isDownloaded = false;
            this.isThumbDownloaded = false;
            this.isSelf = false;
            this.isViewed = false;
            this.type = MocaSettings.MOCA_MYSTATUS_TYPE.None;
            this.state = MyStatusState.None;
            this.isDeleted = false;
            this.isPrivacyPolicy = false;
            this.isScribbleEnabled = false;
            this.scribblePoints = null;

            set(myStatus);
        }

        /**
         * Copies identity, content, time, type, state and flags from myStatus; displayName,
         * isMuted, isThumbDownloaded, isPrivacyPolicy and the scribble fields are not copied.
         * Viewer entries are merged into this status's map, and isViewed turns true only if the
         * logged-in user is among them. Likes and dislikes are merged only when myStatus belongs
         * to the logged-in user.
         */
        public void set(MyStatus myStatus) {
                phoneNumber = myStatus.phoneNumber;
                id = myStatus.id;
                this.payload = myStatus.payload;
                this.filePath = myStatus.filePath;
                this.thumbnail = myStatus.thumbnail;
                this.caption = myStatus.caption;
                this.time = myStatus.time;
                type = myStatus.type;
                state = myStatus.state;
                this.isSelf = myStatus.isSelf;
                this.isDownloaded = myStatus.isDownloaded;
                setViewInfo(0, myStatus.viewerInfos);
                if (MainActivity.isSelf(myStatus.phoneNumber)) {
                    setViewInfo(1, myStatus.likeInfos);
                    setViewInfo(2, myStatus.dislikeInfos);
                }
        }

        /**
         * True when any viewer pair's number is the logged-in user, as MainActivity.isSelf
         * decides.
         */
        private boolean isViewedByMe(List<Pair<String, Long>> list) {
            for (int len = 0; len < list.size(); len++) {
                if (MainActivity.isSelf(list.get(len).first)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns SDK (number, time) pairs into entries of map i. A number without a leading + gets
         * "+" and the login country code in front; for example "9876543210" with ccode "91"
         * becomes "+919876543210". The name comes from MocaBridge, and normalize fills fallbacks
         * and display time. Null or empty lists add nothing.
         */
        private void setInfos(int i, List<Pair<String, Long>> list) {
            if (list != null) {
                if (list.size() != 0) {
                    for (int len = 0; len < list.size(); len++) {
                        Pair<String, Long> pair = list.get(len);
                        String number = pair.first;
                        if (!number.startsWith("+")) {
                            number = "+" + MainActivity.mLoginInfo.ccode + number;
                        }
                        MyStatusViewerInfo myStatusViewerInfo = new MyStatusViewerInfo(number);
                        myStatusViewerInfo.displayName = MocaBridge.getContactDisplayName(number);
                        myStatusViewerInfo.when = pair.second;
                        myStatusViewerInfo.normalize();
                        setViewInfo(i, myStatusViewerInfo);
                    }
                }
            }
        }

        /**
         * Stores a count kept apart from the viewer map; getViewedCount returns it without looking
         * at viewerInfos.
         */
        public void setViewedCount(int i) {
            this.viewCount = i;
        }

        public int getViewedCount() {
            return this.viewCount;
        }

        /**
         * The user's own statuses are always named "My Status". For others a null contact is
         * looked up by phone number, and if none is found displayName stays as it was.
         */
        public void setContactInfo(MyContact myContact) {
            if (isSelf) {
                this.displayName = "My Status";
            } else {
                if (myContact == null) {
                    myContact = AppDataManager.getInstance().getMyContact(this.phoneNumber);
                }

                if (myContact != null) {
                    this.displayName = myContact.getDisplayName();
                }
            }
        }

        /**
         * Marks this as the user's own outgoing status. An empty statusId keeps the current id,
         * time becomes now, and state becomes Sending on success or CouldNotSend otherwise.
         */
        public void setSelfSending(String statusId, boolean isSuccess) {
            if (!TextUtils.isEmpty(statusId)) {
                this.id = statusId;
            }
            phoneNumber = MainActivity.mLoginInfo.mobileNo;
            this.displayName = "My Status";
            isSelf = true;
            time = System.currentTimeMillis();
            state = isSuccess ? MyStatusState.Sending : MyStatusState.CouldNotSend;
        }

        public boolean isMedia() {
            return type == MocaSettings.MOCA_MYSTATUS_TYPE.Video || type == MocaSettings.MOCA_MYSTATUS_TYPE.Image;
        }

        /**
         * False for non-media types even when filePath names an existing file.
         */
        public boolean isFtAvailable() {
            if (isMedia()) {
                return FileUtils.isValidFile(filePath);
            }
            return false;
        }

        // 0 = viewers, 1 = likes, 2 = dislikes
        public void setViewInfo(int i, MyStatusViewerInfo myStatusViewerInfo) {
            // Likes and dislikes are stored and the method returns; only a viewer entry (i == 0)
            // can mark this status viewed, when its number is the logged-in user. Any other i is
            // ignored, and a later entry for the same number replaces the earlier one.
            if (i != 0) {
                switch (i) {
                    case 1:
                        likeInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
                        return;
                    case 2:
                        dislikeInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
                        return;
                    default:
                        return;
                }
            }
            viewerInfos.put(myStatusViewerInfo.phoneNumber, myStatusViewerInfo);
            if (!isViewed) {
                if (MainActivity.isSelf(myStatusViewerInfo.phoneNumber)) {
                    this.isViewed = true;
                }
            }
        }

        /**
         * Map form of setViewInfo. Likes and dislikes are merged with putAll. Viewers are merged
         * with putAll once isViewed is already true; otherwise entries are copied one at a time so
         * the logged-in user's entry can set isViewed.
         */
        public void setViewInfo(int viewInfoType, HashMap<String, MyStatusViewerInfo> viewInfo) {
            if (viewInfoType != 0) {
                switch (viewInfoType) {
                    case 1:
                        likeInfos.putAll(viewInfo);
                        return;
                    case 2:
                        dislikeInfos.putAll(viewInfo);
                        return;
                    default:
                        return;
                }
            }
            if (isViewed) {
                viewerInfos.putAll(viewInfo);
                return;
            }
            for (String key : viewInfo.keySet()) {
                viewerInfos.put(key, viewInfo.get(key));
                if (!isViewed) {
                    if (MainActivity.isSelf(key)) {
                        this.isViewed = true;
                    }
                }
            }
        }

        /**
         * Returns the live map, not a copy; changes made by the caller change this status.
         */
        public HashMap<String, MyStatusViewerInfo> getViewerInfos() {
            return this.viewerInfos;
        }

        public HashMap<String, MyStatusViewerInfo> getLikeInfos() {
            return this.likeInfos;
        }

        public HashMap<String, MyStatusViewerInfo> getDislikeInfos() {
            return this.dislikeInfos;
        }

        /**
         * Builds the same docs-dir thumbnail name as the constructors and asks
         * FileUtils.isValidFile about it.
         */
        public boolean isValidThumbPathByStatusID(String statusId) {
            String thumbPath = FileUtils.getDocsDir() + "mystatus" + statusId + "_thumbnail.jpg";
            return FileUtils.isValidFile(thumbPath);
        }

        public String getMyStatusFilePath(String id, String payload) {
            String ext = FileUtils.getFileExt(payload);
            // A dot is added only when an extension is found for payload. With no extension, the
            // path is just the docs dir, "mystatus" and the id.
            if (!TextUtils.isEmpty(ext)) {
                ext = "." + ext;
            }
            // getFileExt returns the extension without its dot, so the dot is added above.
            // Example: id "s1" with payload "clip.mp4" gives the docs dir followed by
            // mystatuss1.mp4.
            StringBuilder sb = new StringBuilder();
            sb.append(FileUtils.getDocsDir());
            sb.append("mystatus");
            sb.append(id);
            sb.append(ext);
            return sb.toString();
        }

        /**
         * The thumbnail is returned only when it is preferred and a valid file; otherwise
         * filePath, which is empty for non-media statuses.
         */
        public String getMediaFile(boolean willThumbnailPreferred) {
            if (!willThumbnailPreferred || !FileUtils.isValidFile(thumbnail)) {
                return filePath;
            }
            return thumbnail;
        }

        public String toString() {
            return "";
        }
    }

    public static class WBInfo implements Serializable {
        public String msg;
        public String msgid;

        public String toString() {
            return "";
        }
    }

    /**
     * Whiteboard state for one session; shape, pixel, color and font settings are plain ints, and
     * isFillSelected is kept as the text "true" or "false".
     */
    public static class WBHistory {
        public String displayName;
        public String gid;
        public boolean isDeleteReceived;
        public boolean isGroup;
        public boolean isGroupDisabled;
        public String phoneNumber;
        public String sessionId;
        public int shape = 0;
        public int pixel = 0;
        public int fillColor = -1;
        public int lineColor = -16777216;
        public int fontName = 0;
        public int fontSize = 0;
        public int fontStyle = 0;
        public int fontColor = -16777216;
        public int drawMode = 1;
        public boolean zoomInOut = true;
        public List<WBInfo> wbInfo = new ArrayList<>();
        public String isFillSelected = "false";
        public boolean showWBInvite = false;
        public boolean isEndReceived = false;
        public List<String> loadedFileNames = new ArrayList<>();
        public boolean isGroupDeleted = false;
        public boolean isScrollable = false;
        public int scrollX = 0;
        public int scrollY = 0;

        public String toString() {
            return "";
        }
    }

    public enum WBAction {
        RECEIVED_MSG,
        CHANGE_SESSION,
        START_SESSION,
        DRAW_MODE,
        SHAPES,
        LINE_WIDTH,
        FONT_NAME,
        FONT_STYLE,
        FONT_SIZE,
        LINE_COLOR,
        FILL_COLOR,
        FONT_COLOR,
        CHANGE_FILL_COLOR,
        ACTIVE_LIST,
        FONT_PICKER,
        ZOOM_IN_OUT,
        DELETE_SHAPES,
        END_SESSION,
        END_RECEIVED,
        GROUP_DISABLED,
        IMPORT_EXPORT,
        SHAPES_ALREADY_EXIST,
        SCROLLABLE,
        GROUP_DELETED
    }

    /**
     * A scheduled meeting. It is built from an SDK record or parsed from tagged text, while toXml
     * writes only its id.
     */
    public static class MeetingInfo implements Serializable {

        // Meeting join control time
        private static final int SMART_JOIN_INTERVAL_FOR_MEETING = 3 * 60 * 1000; // in millis

        public String id;
        public String title;
        public String host;
        public List<String> participants = new ArrayList<String>();
        public List<String> notifyParties = new ArrayList<String>();
        public long startTime = -1;
        public long endTime = -1;
        public boolean isPending = true;
        public boolean isFromNotification = false;

        public String eventId;


        public MeetingInfo() {

        }

        /**
         * Copies the SDK meeting; participants are appended to this object's own list rather than
         * sharing the SDK list.
         */
        public MeetingInfo(MOCA_SCHEDULE_MEETING meeting) {
            this.id = meeting.id;
            this.title = meeting.title;
            this.host = meeting.host;
            participants.addAll(meeting.participants);
            startTime = meeting.startTime;
            endTime = meeting.endTime;
        }

        /**
         * Only the id is written, e.g. id "m7" gives <id>m7</id>, base64-encoded when isEncode is
         * true.
         */
        public String toXml(boolean isEncode) {
            String xml = "<id>" + id + "</id>";
            return isEncode ? AppUtils.base64Encode(xml, true) : xml;
        }


        /**
         * Reads each field by tag name with MyUtils.getValue; the times use -1 as the default
         * given to getLong, and parties is a comma-separated list appended to participants.
         */
        public static MeetingInfo parse(String xml) {
            MeetingInfo entry = new MeetingInfo();

            entry.id = MyUtils.getValue(xml, "id");
            entry.title = MyUtils.getValue(xml, "title");
            entry.host = MyUtils.getValue(xml, "host");
            entry.startTime = MyUtils.getLong(MyUtils.getValue(xml, "startTime"), -1L);
            entry.endTime = MyUtils.getLong(MyUtils.getValue(xml, "endTime"), -1L);
            entry.setParticipants(MyUtils.getValue(xml, "parties"));
            return entry;
        }

        /**
         * id, title and host must all be non-empty and at least one participant must be present.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(id)) return false;
            if (TextUtils.isEmpty(title)) return false;
            if (TextUtils.isEmpty(host)) return false;
            return (participants.size() != 0);
        }


        /**
         * A meeting counts as now from three minutes before startTime until endTime, both ends
         * included. Example: start 10:00 and end 11:00 give true from 09:57:00 to 11:00:00. With
         * the default -1 times the end is already past, so the result is false.
         */
        public boolean isNow() {
            long now = System.currentTimeMillis();
            if (startTime - SMART_JOIN_INTERVAL_FOR_MEETING <= now) {
                return endTime >= now;
            }
            return false;
        }


        /**
         * Splits on commas without trimming and appends, so "a,b" adds two entries and calling it
         * twice adds them twice.
         */
        public void setParticipants(String value) {
            if (!TextUtils.isEmpty(value)) {
                List<String> newParticipants = new ArrayList<>(Arrays.asList(value.split(",")));
                participants.addAll(newParticipants);
            }
        }

        /**
         * Inverse of setParticipants for names without commas: [a, b] gives "a,b".
         */
        public String getParticipantsByComma() {
            return TextUtils.join(",", participants);
        }


        @Override
        public String toString() {
            return "";
        }
    }

    public enum GalleryFileType {
        None,
        All,
        Image,
        Audio,
        Video,
        DocShare,
        Other,
    }

    public static class GalleryImage {
        public String id;
        public String senderName;
        public String fileName;
        public String path;
        public String thumbnailPath;
        public String mime;
        public ImageView imageView;
        public String subTitle;
        public ChatMsg chatMsg;
        public long fileDate;
        public boolean isCompressed = false;
        public GalleryFileType fileType = GalleryFileType.None;
        public boolean isScribble = false;
        public boolean isStarred = false;
        public int uiBatchNumber = -1;
        public String caption;

        /**
         * Uses the thumbnail when it is a valid file, otherwise the full path.
         */
        public String getValidImagePath() {
            return FileUtils.isValidFile(thumbnailPath) ? thumbnailPath : path;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public enum MediaViewerType {
        Image,
        Audio,
        Video,
        DocShare
    }

    public static class MediaViewer {
        public MediaViewerType mediaViewerType;
        public String path;
        public String fileName;
        public String caption;
        public int currentImagePos;
        public List<GalleryImage> playList;
        public String gid;
        public boolean isGroup;
        public String id;
        public String phoneNumber;
        public boolean isSelf;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Presentation state of a document-share message. The owner starts as presenter, and
     * setPresenter hands the role on and recomputes isPresenter for the logged-in user. A share
     * counts as ended when the user ended it or, in a group, when the owner ended it for everyone.
     */
    public static class DocShareControl {

        public String id;
        public String gid;
        public String owner;
        public List<String> participants = new ArrayList<>();

        public int slide = 1;
        public byte[] slideData = null;

        public List<String> pendingGrantRequest = new ArrayList<>();


        private boolean isEnded = false;
        private boolean isEndAll = false;
        public boolean isJoin = false;
        public boolean isPresenter = false;
        private String presenter  = "";


        public DocShareControl(String id, String gid, String owner) {
            this.id = id;
            this.gid = gid;
            this.owner = owner;
            presenter = owner;
            isPresenter = MainActivity.isSelf(this.owner);
        }

        /**
         * Asks Moca to join the presentation only on the first call for this object; later calls
         * do nothing.
         */
        public void setJoin() {
            if (!isJoin) {
                isJoin = true;
                Moca.instance().presentationJoin(id);
            }
        }

        public void setPresenter(String presenter) {
            this.presenter = presenter;
            isPresenter = MainActivity.isSelf(presenter);
        }

        public String getPresenter() {
            return presenter;
        }

        /**
         * Ended by the logged-in user sets isEnded. Ended by the owner in a group sets isEndAll
         * once. Any other sender, or the owner of a one-to-one share, changes nothing.
         */
        public void setEnd(String endedByJid, boolean isGroup) {
            if (MainActivity.isSelf(endedByJid)) {
                this.isEnded = true;
            } else if (!isEndAll && isGroup && owner.equals(endedByJid) ) {
                this.isEndAll = true;
            }
        }


        public boolean isEnded() {
            return isEnded || isEndAll;
        }


        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Each constant has an English label and a Lang key; getDisplay returns the translated label,
     * and Notify passes an empty key to Lang.getText.
     */
    public enum PrivacyType {
        Everyone("Everyone", "V121"),
        MyContact("My contact", "V122"),
        Notify("Notify", ""),
        Nobody("Nobody", "V123");

        private String display;
        private String langKey;

        PrivacyType(String _display, String _langKey) {
            this.display = _display;
            this.langKey = _langKey;
        }

        public String getDisplay() {
            return Lang.getText(this.langKey, this.display);
        }

        /**
         * Compares value with the translated labels, ignoring case, so the match depends on the
         * text Lang currently returns for each key. Null, empty or unmatched values give
         * MyContact.
         */
        public static PrivacyType get(String value) {
            if (!TextUtils.isEmpty(value)) {
                for (PrivacyType pt : PrivacyType.values()) {
                    if (pt.getDisplay().equalsIgnoreCase(value)) {
                        return pt;
                    }
                }
            }

            return PrivacyType.MyContact;
        }
    }

    public enum EmoticonSize {
        Small("Small", ""),
        Normal("Normal", ""),
        Large("Large", "");

        private final String display;
        private final String langKey;

        EmoticonSize(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum CallForward {
        CF_NoAnswer("No Answer", "V209"),
        CF_Unconditionally("Unconditionally", "V210"),
        CF_TurnOff("Turn off", "V211");

        private final String display;
        private final String langKey;

        CallForward(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum PopupNotificationType {
        None("No popup", ""),
        OnlyWhenScreenOn("Only when screen \"on\"", "D242"),
        OnlyWhenScreenOff("Only when screen \"off\"", "D243"),
        AlwaysShowPopup("Always show popup", "D244");

        private final String display;
        private final String langKey;

        PopupNotificationType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum LightType {
        None("", "None", ""),
        White("#FFFFFF", "White", "D245"),
        Red("#FF0000", "Red", "D246"),
        Yellow("#FFFF00", "Yellow", "D247"),
        Green("#00FF00", "Green", "D248"),
        Cyan("#00FFFF", "Cyan", "D249"),
        Blue("#0000FF", "Blue", "D250"),
        Purple("#800080", "Purple", "D251");

        private final String display;
        private final String langKey;

        LightType(String hash, String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }

    }

    public enum VibrateType {
        Off,
        Default,
        Short,
        Long
    }

    /**
     * Quiet-hours settings: a window from activateAt to dismissAt in epoch millis, optional
     * weekdays and optional exceptions. isActiveDuration tests whether now falls inside it, and
     * getSubTitle describes it for the settings row.
     */
    public static class DoNotDisturb implements Serializable {

        public boolean isOn = false; // true if "Do-Not-Disturb" is active
        public boolean isScheduledOn = false; // true if user has set "Do-Not-Disturb"
        public boolean showNotify = false;
        public boolean isVibrate = false;

        // derived from allowExcept in isAnyExceptionsChecked()
        public boolean isCallsOnly = false;
        public boolean isMsgOnly = false;
        public boolean isReminderOnly = false;

        public boolean[] weeks = new boolean[7]; // 0=S .. 6=S (this is optional)

        public boolean[] allowExcept = new boolean[3]; // 0=calls, 1=messages, 2=reminders (optional)

        public long activateAt = -1; // date-time, in millis, when to activate
        public long durationInMin = 60;
        public long dismissAt = -1;

        public DoNotDisturb() {
        }

        /**
         * Clears everything; durationInMin becomes -1 here, while a new object starts at 60.
         */
        public void reset() {
            this.isOn = false;
            this.isScheduledOn = false;
            this.showNotify = false;
            this.isVibrate = false;
            this.isCallsOnly = false;
            this.isMsgOnly = false;
            this.isReminderOnly = false;
            this.activateAt = -1;
            this.durationInMin = -1;
            this.dismissAt = -1;
            Arrays.fill(this.weeks, false);
            Arrays.fill(this.allowExcept, false);
        }

        public boolean isAnyDayChecked() {
            for (boolean day : weeks) {
                if (day) return true;
            }
            return false;
        }

        /**
         * Builds a string of the checked indexes and derives the three flags from it. Example:
         * allowExcept {true, false, true} gives "02", so isCallsOnly and isReminderOnly become
         * true and isMsgOnly false. With nothing checked it returns false and leaves the three
         * flags as they were.
         */
        public boolean isAnyExceptionsChecked() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < allowExcept.length; i++) {
                if (allowExcept[i]) {
                    sb.append(i);
                }
            }
            if (TextUtils.isEmpty(sb.toString())) return false;
            isCallsOnly = sb.toString().contains("0");
            isMsgOnly = sb.toString().contains("1");
            isReminderOnly = sb.toString().contains("2");
            return true;
        }

        /**
         * Whole minutes between activateAt and dismissAt, truncated toward zero. Example:
         * 5,400,000 ms gives 90; a dismissAt earlier than activateAt gives a negative number.
         */
        public long getDurationInMin() {
            // calculate duration for millis in minutes
            long getMillis = dismissAt - activateAt;
            return TimeUnit.MILLISECONDS.toMinutes(getMillis);
        }

        /**
         * Text for the settings row. Example: on and scheduled with Monday and Friday checked
         * gives "Activate for -M---F-"; with no day checked it gives "Activate at " and activateAt
         * as hh:mm a. On but not scheduled gives "Activated", and off gives "Off".
         */
        public String getSubTitle() {
            StringBuilder sb = new StringBuilder();
            if (isOn) {
                if (isScheduledOn) {
                    sb.append("Activate");
                    if (isAnyDayChecked()) {
                        sb.append(" for ");
                        for (int i = 0; i < weeks.length; i++) {
                            if (weeks[i]) {
                                sb.append("SMTWTFS".charAt(i));
                            } else {
                                sb.append("-");
                            }
                        }
                    } else {
                        sb.append(" at ");
                        sb.append(AppUtils.formatTime("hh:mm a", activateAt));
                    }
                } else {
                    sb.append("Activated");                    
                }
            } else {
                sb.append("Off");
            }

            return sb.toString();
        }

        /**
         * With checkDay, today must be a checked weekday; Calendar.DAY_OF_WEEK counts from Sunday
         * = 1, so weeks[i] matches day i + 1, and no checked day means false. Then durationInMin
         * is updated, and the result is true only when dismissAt is after activateAt and now lies
         * strictly between them.
         */
        public boolean isActiveDuration(boolean checkDay) {
            if (checkDay) {
                boolean isCheckDay = false;
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                for (int i = 0; i < weeks.length; i++) {
                    if (weeks[i] && today == i + 1) {
                        isCheckDay = true;
                        break;
                    }
                }
                if (!isCheckDay) {
                    return false;
                }
            }

            long getMillis = dismissAt - activateAt;
            durationInMin = getDurationInMin();

            boolean isActiveTime = isActiveTime();
            return (getMillis > 0 && isActiveTime);
        }

        /**
         * Strict on both ends, so exactly activateAt or dismissAt counts as inactive.
         */
        private boolean isActiveTime() {
            long now = System.currentTimeMillis();
            return now > activateAt && now < dismissAt;
        }

        /**
         * Debug text; both "at" entries show activateAt, first as raw millis and then formatted
         * with a null pattern.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("DoNotDisturb{");
            sb.append("isOn:").append(isOn);
            sb.append("isScheduledOn:").append(isScheduledOn);
            sb.append(", at:").append(activateAt);
            sb.append(", at:").append(AppUtils.formatTime(null, activateAt));
            sb.append(", durationMin:").append(getDurationInMin());
            sb.append(", notify:").append(showNotify);
            sb.append(", vibrate:").append(isVibrate);
            sb.append(", weeks:");
            if (weeks == null) {
                sb.append("null");
            } else {
                sb.append('[');
                for (int i = 0; i < weeks.length; ++i) {
                    sb.append(i == 0 ? "" : ", ").append(weeks[i] ? 1 : "-");
                }
                sb.append(']');
            }
            sb.append(", allowExcept:");
            if (weeks == null) {
                sb.append("null");
            } else {
                sb.append('[');
                for (int i = 0; i < allowExcept.length; ++i) {
                    sb.append(i == 0 ? "" : ", ").append(allowExcept[i] ? 1 : "-");
                }
                sb.append(']');
            }
            sb.append('}');
            return sb.toString();
        }
    }

    public enum MediaType {
        Images("Images", "D23"),
        Audio("Audio", "D24"),
        Video("Video", "D25"),
        Documents("Documents", "D26"),
        All_Media("All media", ""),
        No_Media("No media", "");

        private final String display;
        private final String langKey;

        MediaType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum FontSize {
        Small("Small", "V118"),
        Medium("Medium", "V119"),
        Large("Large", "V120");

        private final String display;
        private final String langKey;

        FontSize(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    /**
     * Defaults: images on mobile data, all media on Wi-Fi, nothing while roaming.
     */
    public static class MediaAutoDownload implements Serializable {
        public List<MediaType> whenUsingMobileData = new ArrayList<>();
        public List<MediaType> whenUsingWifi = new ArrayList<>();
        public List<MediaType> whenUsingRome = new ArrayList<>();

        public MediaAutoDownload() {
            whenUsingMobileData.add(MediaType.Images);
            whenUsingWifi.add(MediaType.All_Media);
            whenUsingRome.add(MediaType.No_Media);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class CustomNotifications implements Serializable {

        public boolean on = false;

        public String msgNotificationTonePath = null; // path of file
        public VibrateType msgNotificationVibrate = VibrateType.Default;
        public PopupNotificationType msgNotificationPopup = PopupNotificationType.None;
        public LightType msgNotificationLight = LightType.White;

        public String callNotificationTonePath = null; // path of file
        public VibrateType callNotificationVibrate = VibrateType.Default;

        public CustomNotifications() {
        }

        /**
         * Restores the same values that the field initializers give.
         */
        public void reset() {
            this.on = false;

            this.msgNotificationTonePath = null;
            this.msgNotificationVibrate = VibrateType.Default;
            this.msgNotificationPopup = PopupNotificationType.None;
            this.msgNotificationLight = LightType.White;

            this.callNotificationTonePath = null;
            this.callNotificationVibrate = VibrateType.Default;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsNotifications implements Serializable {
        public boolean conversationTone = true;
        public boolean pushNotification = true;
        public boolean playToneWhenPlayingMedia = false;
        public DoNotDisturb doNotDisturb = new DoNotDisturb();

        public String msgNotificationTonePath = null; // path of file
        public VibrateType msgNotificationVibrate = VibrateType.Default;
        public PopupNotificationType msgNotificationPopup = PopupNotificationType.None;
        public LightType msgNotificationLight = LightType.White;

        public String groupNotificationTonePath = null; // path of file
        public VibrateType groupNotificationVibrate = VibrateType.Default;
        public PopupNotificationType groupNotificationPopup = PopupNotificationType.None;
        public LightType groupNotificationLight = LightType.White;

        public String callNotificationTonePath = null; // path of file
        public VibrateType callNotificationVibrate = VibrateType.Default;

        public SettingsNotifications() {
        }

        /**
         * Restores the defaults of most fields; pushNotification and playToneWhenPlayingMedia keep
         * their values, and doNotDisturb.reset sets its durationInMin to -1 rather than its
         * initial 60.
         */
        public void reset() {
            this.conversationTone = true;
            this.doNotDisturb.reset();

            this.msgNotificationTonePath = null;
            this.msgNotificationVibrate = VibrateType.Default;
            this.msgNotificationPopup = PopupNotificationType.None;
            this.msgNotificationLight = LightType.White;

            this.groupNotificationTonePath = null;
            this.groupNotificationVibrate = VibrateType.Default;
            this.groupNotificationPopup = PopupNotificationType.None;
            this.groupNotificationLight = LightType.White;

            this.callNotificationTonePath = null;
            this.callNotificationVibrate = VibrateType.Default;
        }
    }

    public static class SettingsChatsAndCalls implements Serializable { 

		public boolean enterIsSend = false;
		public AppCommon.FontSize fontSize = AppCommon.FontSize.Medium;

		/**
		 * Each settings object gets its own MediaAutoDownload with the default lists.
		 */
		public AppCommon.MediaAutoDownload mediaAutoDownload = new AppCommon.MediaAutoDownload();
		public String wallpaper = null; 
		public boolean lowDataUsage = false;
		public boolean echoCancellationOn = false;

		public EmoticonSize emoticonsSize = EmoticonSize.Normal;
		public boolean emoticonAutoSentEnabled = true;
		public boolean previewOff = false;

		public boolean retryMsg = true;

		public boolean showOnGallery = true;
		public boolean keepArchivedTop = true;
		public boolean keepChatsArchived = true;

		/**
		 * Call forwarding
		 */
		public AppCommon.CallForward callForward = AppCommon.CallForward.CF_TurnOff;

		public boolean isLargeEmoticons = true;

		public boolean setBusyOnCallConnect = false;
		public boolean lockFlash = true;
		public boolean lockTone = true;

		public SettingsChatsAndCalls() {
		}

		@Override
		public String toString() {
			return "";
		}
	}

    public static class SettingsAccountPrivacy implements Serializable {
        public PrivacyType lastSeen = PrivacyType.MyContact;
        public PrivacyType profilePhoto = PrivacyType.MyContact;
        public PrivacyType status = PrivacyType.MyContact;
        public PrivacyType mystatus = PrivacyType.MyContact;
        public boolean isReadReceipts = true;

        public SettingsAccountPrivacy() {
        }
    }

    public static class SettingsLocation implements Serializable {
        public boolean isEnableServices = false;
        public boolean isGeoBroadcast = false;
        public LocationSecondsType secondsType = LocationSecondsType.Second15;
        public LocationDistanceType distanceType = LocationDistanceType.Distance10;

        public SettingsLocation() {
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public enum LocationSecondsType {
        Second15("15", ""),
        Second30("30", ""),
        Second60("60", ""),
        Second120("120", ""),
        Second300("300", ""),
        Second900("900", "");

        private final String display;
        private final String langKey;

        LocationSecondsType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    public enum LocationDistanceType {
        Distance10("10", ""),
        Distance50("50", ""),
        Distance100("100", ""),
        Distance250("250", ""),
        Distance500("500", ""),
        Distance750("750", ""),
        Distance1000("1000", ""),
        Distance1500("1500", "");

        private final String display;
        private final String langKey;

        LocationDistanceType(String display, String langKey) {
            this.display = display;
            this.langKey = langKey;
        }

        public String getDisplay() {
            return Lang.getText(langKey, display);
        }
    }

    /**
     * Choices are stored as ordinals of MocaSettings.MOCA_PRIVACY_TYPE, so reordering that enum
     * changes what stored numbers mean.
     */
    public static class SettingPrivacy implements Serializable {
        public int lastseen = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int profilePicture = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int statusMessage = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
        public int myStatus = MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();

        public int messagingAndCalls = MocaSettings.MOCA_PRIVACY_TYPE.EVERYONE.ordinal();

        public SettingPrivacy() {
        }

        /**
         * Maps each PrivacyType to the matching SDK ordinal, with MY_CONTACTS for the default
         * branch; a null pt throws when the switch reads it.
         */
        public static int convert(PrivacyType pt) {
            switch (pt) {
                case Nobody:
                    return MocaSettings.MOCA_PRIVACY_TYPE.NOBODY.ordinal();
                case Everyone:
                    return MocaSettings.MOCA_PRIVACY_TYPE.EVERYONE.ordinal();
                case MyContact:
                    return MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
                case Notify:
                    return MocaSettings.MOCA_PRIVACY_TYPE.NOTIFY.ordinal();
                default:
                    return MocaSettings.MOCA_PRIVACY_TYPE.MY_CONTACTS.ordinal();
            }
        }


        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * A notice that someone triggered a privacy rule; isMatch and increment let a repeat from the
     * same number and type update one entry.
     */
    public static class PrivacyNotify implements Serializable {
        public String id;
        public String phoneNumber;
        public String type;
        public boolean isRead = false;
        public int count = 1;

        public long when;
        public String uiDisplayName;
        public String uiWhen;

        public PrivacyNotify(String id, String phoneNumber, String typeValue) {
            this.id = id;
            this.phoneNumber = phoneNumber;
            this.type = typeValue;
            this.when = System.currentTimeMillis();
        }

        /**
         * id, phoneNumber and type must all be non-empty.
         */
        public boolean isValid() {
            if (TextUtils.isEmpty(id)) return false;

            if (TextUtils.isEmpty(phoneNumber)) return false;

            return (!TextUtils.isEmpty(type));
        }

        /**
         * Compares number and type but not id; null on the other side gives false, while a null
         * field on this side throws.
         */
        public boolean isMatch(PrivacyNotify other) {
            if (other == null) {
                return false;
            }

            return (phoneNumber.equals(other.phoneNumber) && type.equals(other.type));
        }

        /**
         * Counts one more occurrence, replaces the id when newId is not null, stamps the current
         * time and marks the notice unread again.
         */
        public void increment(String newId) {
            count++;
            if (newId != null) id = newId;
            when = System.currentTimeMillis();
            isRead = false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsGeneral implements Serializable {

        public boolean isBgModeOn = false; // true=background is on

        public boolean isStartWithChatView = true;

        public boolean isSecure = false;

        public int languageCode = Lang.DEFAULT_LANG_CODE;

        public SettingsGeneral() {
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class SettingsAccount implements Serializable {
        public SettingsAccountPrivacy privacy = new SettingsAccountPrivacy();

        public SettingsAccount() {
        }
    }

    public static class SettingsProfile implements Serializable {
        public String profileDisplayName = MainActivity.getAppName();

        public SettingsProfile() {
        }
    }

	/**
	 * Root of the stored settings tree. videoQuality holds a SettingsIds ordinal, so adding or
	 * reordering SettingsIds constants changes which quality a stored number means.
	 */
	public static class Settings implements Serializable {
		public SettingsProfile profile = new SettingsProfile();
		public SettingsAccount account = new SettingsAccount();
		public SettingsChatsAndCalls chatsAndCalls = new SettingsChatsAndCalls();
		public int fecc = 1;
		public int videoQuality = SettingsIds.VideoQuality_240p_LowDef
				.ordinal();
		public SettingsNotifications notifications = new SettingsNotifications();
		public SettingsLocation location = new SettingsLocation();
		public SettingsGeneral general = new SettingsGeneral();
		public SettingPrivacy privacy = new SettingPrivacy();
		public String webAccessEmail = "";
		public boolean contacts_showAllContacts = true;
		public boolean isAddEventForOutgoing = false;
		public boolean isAddEventForIncoming = false;
		public boolean isMCOnTime = true;
		public boolean isMCBefore15Mins = true;
		public boolean isMCBefore1Hour = false;

		public DeveloperMode developer = new DeveloperMode();

		/**
		 * With a quality, stores its ordinal and applies it; with null, applies the stored ordinal
		 * again. Only the four VideoQuality constants map to a label. Any other constant, or a
		 * stored ordinal outside SettingsIds.values(), whose exception is caught, sends "" to
		 * Moca.instance().setVideoQuality.
		 */
		public void setVideoQuality(SettingsIds quality) {
			String video_quality = "";
			try {
				if (quality != null) {
					videoQuality = quality.ordinal();
				} else {
					quality = SettingsIds.values()[videoQuality];
				}

				switch (quality) {
				case VideoQuality_720p_HighDef:
					video_quality = "720p";
					break;
				case VideoQuality_480p_StandardDef:
					video_quality = "480p";
					break;
				case VideoQuality_240p_LowDef:
					video_quality = "240p";
					break;
				case VideoQuality_120p_LowDef:
					video_quality = "120p";
					break;
				default:
					video_quality = "";
					break;
				}
			} catch (Exception exp) {
			}

			Moca.instance().setVideoQuality(video_quality);
		}

		/**
		 * Compares ordinals; a null quality throws.
		 */
		public boolean isVideoQuality(SettingsIds quality) {
			return videoQuality == quality.ordinal();
		}

		public String toString() {
			return "";
		}
	}

	public static class DeveloperMode implements Serializable {
		public boolean on = false;
		public boolean priorityUserOn = false;
		public boolean recentImQueryEveryTime = false;
		public boolean recentImTableOn = true;
		public boolean nativeAddressBookOn = true;
		public boolean profileImageCompress = false;
		public boolean myStatusImageCompress = true;
	}

	public static class ContactLocation implements Serializable {

		public String udid;
		public String phoneNumber;
		public String latitude;
		public String longitude;

		ContactLocation(MocaSettings.MOCA_LOCATION location) {
			udid = location.userId;
			phoneNumber = location.mobile;
			latitude = location.latitude;
			longitude = location.longitude;
		}

		public String toString() {
			return "";
		}
	}

	public static enum CallType {
		None, Audio, Video, WB, ScreenShare
	}

	public enum CallDirection {
		None, Incoming, Outgoing, Missed, Declined
	}

	/**
	 * One call history row. normalize fills the ui fields, and rows built for the action shortcuts
	 * are temp and are recognised by getSpGroup through their display names.
	 */
	public static class CallLog implements Serializable {
		public String id;
		public long callAt;
		public long duration;
		public boolean isUnread;
		public String phoneNumber;
		public CallDirection direction = CallDirection.None;
		public CallType type = CallType.None;
		public boolean isTemp;

		public String displayName;
		public String presence;
		public String photoUri;
		public String downloadedPath;

		/** ui **/
		public String uiCallAt;
		public String uiDisplayName;

		public String uiDuration;
		public String gid = "";
		public boolean isGroup = false;

		/**
		 * Falls back to the phone number for the name and formats callAt for display.
		 */
		public void normalize() {
			if (TextUtils.isEmpty(displayName)) {
				displayName = phoneNumber;
			}
			uiDisplayName = displayName;
			uiCallAt = AppUtils.formattedLogTime(callAt);
		}

		/**
		 * A null contact leaves every field unchanged.
		 */
		public void setReqContactInfo(MyContact contact) {
			if (contact != null) {
				phoneNumber = contact.phoneNumber;
				displayName = contact.displayName;
				presence = contact.presence;
				photoUri = contact.photoUri;
				downloadedPath = contact.downloadedPath;
			}
		}

		/**
		 * The query is compared with lower-cased text but is not lower-cased itself, so callers
		 * must pass it in lower case. It matches a name that starts with it, any word that starts
		 * with it, or any part of the phone number; for example "jo" matches "Mary Jones" through
		 * the second word. highlight changes uiDisplayName only for name matches.
		 */
		public boolean contains(String query, boolean highlight) {

			if (query == null || query.trim().length() == 0)
				return false;

			if (displayName != null) {
				if (displayName.toLowerCase().startsWith(query)) {
					if (highlight) {
						uiDisplayName = AppUtils.formatText(displayName, query);
					}
					return true;
				}

				String[] split = displayName.toLowerCase().split(" ");
				for (String word : split) {
					if (word.startsWith(query)) {
						if (highlight) {
							uiDisplayName = AppUtils
									.formatText(displayName, query);
						}
						return true;
					}
				}
			}
			if (phoneNumber != null) {
				return phoneNumber.contains(query);
			}
			return false;
		}

		/**
		 * For temp or number-less rows, maps the shortcut titles (the ITEM_ROW_* strings) to a
		 * short id or returns the title itself. Example: "Blast message" gives "blast" when isId
		 * is true and "Blast message" otherwise. Any other row gives "".
		 */
		public String getSpGroup(boolean isId) {
			if ((TextUtils.isEmpty(phoneNumber) || isTemp)) {
				if (displayName.equalsIgnoreCase("Blast message")) {
					return isId ? "blast" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start a group chat")) {
					return isId ? "chat" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start audio conference")) {
					return isId ? "audio" : displayName;
				}
				if (displayName.equalsIgnoreCase("Start video conference")) {
					return isId ? "video" : displayName;
				}
				if (displayName.equalsIgnoreCase("Schedule a meeting")) {
					return isId ? "schedule" : displayName;
				}
			}
			return "";
		}

		public String toString() {
			return "";
		}
	}

	public static class StatusMessage implements Serializable {
		public String id;
		public String langKey;
		public String title;
		public boolean isDefault;
		public boolean isSelected = false;

		public StatusMessage(String key, String lang, String titl,
				boolean isDef) {
			id = key;
			langKey = lang;
			title = titl;
			isDefault = isDef;
		}
	}

	public static class PredefinedText implements Serializable {
		public String id;
		public String langKey;
		public String title;
		public boolean isDefault;
		public boolean isSelected = false;

		public PredefinedText(String key, String lang, String titl,
				boolean isDef) {
			id = key;
			langKey = lang;
			title = titl;
			isDefault = isDef;
		}

		public String toString() {
			return "";
		}
	}

	/**
	 * Identifies every settings row. Each constant holds an icon resource (-1 for none), an
	 * English title and a Lang key, and getItem hands out one cached SettingItem per constant.
	 * Settings.videoQuality stores ordinals of this enum.
	 */
	public static enum SettingsIds {

		None(-1, "None", ""),
		Profile(R.drawable.profile_icon, "Profile", "V32"),
		Account(R.drawable.account_settings, "Account", "V33"),
		General(android.R.drawable.ic_menu_preferences, "General", "V34"),
		Chats(android.R.drawable.ic_menu_call, "Chats and Calls", "V35"),
		FECC(android.R.drawable.ic_menu_zoom, "Far end Camera control", "V211"),
		VideoQuality(R.drawable.bar_nd, "Video Quality", "V212"),
		MeetingAndCalendar(android.R.drawable.ic_menu_my_calendar,
				"Meetings and Calendar", ""),
		Location(R.drawable.font_page_map, "Location", "V213"),
		Notifications(R.drawable.bell_icon, "Notifications", "V36"),
		Contacts(android.R.drawable.sym_contact_card, "Contacts", "D70"),
		InviteAFriend(R.drawable.invite_friends, "Invite friends", "V14"),
		PrivacyFilter(R.drawable.privacy_filter, "Privacy Filter", "V214"),
		MyStatusPrivacy(R.drawable.setting_icon, "My Status Privacy", " "),
		WebAccess(R.drawable.webaccess, "Web Access", "V215"),
		Theme(R.drawable.theme_icon, "Theme", "V37"),
		Help(android.R.drawable.ic_menu_help, "About and Help", "V38"),

		DeveloperMode(android.R.drawable.ic_menu_help, "Developer Mode", ""),
		DebugInfo(android.R.drawable.ic_menu_help, "Debug Info", ""),

		/** Account sub items **/
		Account_Privacy(-1, "Privacy", "V39"),
		Account_Refresh(-1, "Refresh", "D3"),
		Account_PaymentInfo(-1, "Payment info", ""),
		Account_ChangeNumber(-1, "Change number", "V40"),
		Account_SwitchUser(-1, "Switch user", ""),
		Account_DeleteMyAccount(-1, "Delete my account", "V41"),
		Account_NetworkUsage(-1, "Network usage", "V42"),
		Account_ActiveDevices(-1, "Active registered devices", ""),

		/** General sub items **/
		General_BgMode(-1, "Background Mode", "V52"),
		General_StartWithChatView(-1, "Start with Chat View", "V304"),
		General_Language(-1, "Language", ""),
		General_Secure(-1, "Secure", ""),

		CC_ChatSettings(-1, "Chat settings", "V53"),
		CC_EnterIsSend(-1, "Enter is send", "V54"),
		CC_EmojiSettings(-1, "Emoji settings", ""),
		CC_MediaAutoDownload(-1, "Media auto-download", "V55"),
		CC_FontSize(-1, "Font size", ""),
		CC_Wallpaper(-1, "Wallpaper", "V56"),
		CC_PreviewOff(-1, "Hide chat content in notification", "V57"),
		CC_ChatRetry(-1, "Retry Message/Media", "V305"),
		CC_ShowOnGallery(-1, "Show on Gallery", ""),
		CC_ChatBackup(-1, "Chat backup", "V172"),
		CC_UserStats(-1, "User stats", ""),
		CC_ArchivedChats(-1, "Archived chats", ""),
		CC_KeepArchivedTop(-1, "Keep archived top", ""),
		CC_KeepChatsArchived(-1, "Keep chats archived", ""),
		CC_ChatHistory(-1, "Chat history", ""),
		CC_CallSettings(-1, "Call settings", "V58"),
		CC_LowDataUsage(-1, "Low data usage", "V129"),
		CC_EchoCancellation(-1, "Echo Cancellation", "V59"),
		CC_CallForward(-1, "Call Forward", "V221"),
		// Enable auto busy on call
		CC_SetBusyOnCallConnect(-1,
				"Change presence as \"busy\" on call connect", ""),
		CC_LockScreen(-1, "Lock screen settings", ""),
		CC_LockFlash(-1, "Flash", ""),
		CC_LockTone(-1, "Tone", ""),

		Notifications_ConversationTones(-1, "Conversation tones", ""),
		Notifications_PushNotification(-1, "Push notification", "V63"),
		Notifications_PlayToneWhenPlayingMedia(-1,
				"Play tone when listening media", ""),
		Notifications_DND(-1, "Do not disturb", ""),
		Notifications_MsgNotifications(-1, "Message notifications", "V64"),
		Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Notifications_MsgContactRingtone(-1, "Contact ringtone", ""),
		Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Notifications_MsgPopupNotification(-1, "Popup notification", ""),
		Notifications_MsgLight(-1, "Light", ""),
		Notifications_GroupNotifications(-1, "Group notifications", "V67"),
		Notifications_GroupNotificationTone(-1, "Notification tone", ""),
		Notifications_GroupVibrate(-1, "Vibrate", ""),
		Notifications_GroupPopupNotification(-1, "Popup notification",
				"V255"),
		Notifications_GroupLight(-1, "Light", ""),
		Notifications_CallNotifications(-1, "Call notifications", "V68"),
		Notifications_CallRingtone(-1, "Ringtone", ""),
		Notifications_CallContactRingtone(-1, "Contact ringtone", ""),
		Notifications_CallVibrate(-1, "Vibrate", "D30"),

		CC_ES_EmoticonsType(-1, "Emoticons type", ""),
		CC_ES_EmoticonsSize(-1, "Large Emoticons size", ""),
		CC_ES_ClearRecents(-1, "Clear recent Emoticons", ""),
		CC_ES_EmoticonAutoSent(-1, "Emoticon Auto sent", ""),

		CC_MD_WhenUsingMobileData(-1, "When using mobile data", ""),
		CC_MD_WhenConnectedOnWifi(-1, "When connected on Wi-Fi", ""),
		CC_MD_WhenRoaming(-1, "When roaming", ""),
		CC_MD_NOTE(-1,
				"Note: Voice messages are always automatically downloaded for the best communication experience",
				"V128"),

		FECC_Allow_Zoom(-1, "Allow Zoom", "V224"),
		FECC_DoNot_Allow_Zoom(-1, "Do not allow Zoom", "V225"),
		FECC_Aways_Ask(-1, "Always ask permission before zooming", "V226"),

		VideoQuality_720p_HighDef(-1, "720p (High-def)", " "),
		VideoQuality_480p_StandardDef(-1, "480p (Standard-def)", "V227"),
		VideoQuality_240p_LowDef(-1, "240p (Low-def)", "V228"),
		VideoQuality_120p_LowDef(-1, "120p (Low-def)", ""),

		VideoQuality_720p_HighDef_Message(-1,
				"High-def setting will consume higher bandwidth.", ""),
		VideoQuality_480p_LowDef_Message(-1,
				"Standard-def setting will consume higher bandwidth.", ""),
		VideoQuality_240p_LowDef_Message(-1,
				"Low-def setting will consume lesser bandwidth.", ""),
		VideoQuality_120p_LowDef_Message(-1, "Consumes lowest bandwidth.", ""),

		MC_Insert_Events(-1,
				"Add events in calendar and remainder automatically", ""),
		MC_Only_Outgoing_Meetings(-1, "Only outgoing meetings", ""),
		MC_Only_Incoming_Meetings(-1, "Only incoming meetings", ""),
		MC_AppReminders(-1, "App Reminders", ""),
		MC_Reminder_OnTime(-1, "On time", ""),
		MC_Reminder_Before_15Min(-1, "15 Minutes", ""),
		MC_CalenderReminders(-1, "Calender Reminders", ""),
		MC_Reminder_Before_1Hour(-1, "1 hour", ""),

		Location_Broadcast_My_location(-1, "Broadcast my location", "V230"),
		Location_Enable_Location_Services(-1, "Location settings", "V229"),
		Location_Check_My_location(-1, "Minimum time", ""),
		Location_Send_Updates_To_My_Contact(-1, "Minimum distance", ""),

		Account_Privacy_WhoCanCMyPersonalInfo(-1,
				"Who can see my personal info", "V43"),
		Account_Privacy_LastSeen(-1, "Last seen", ""),
		Account_Privacy_ProfilePhoto(-1, "Profile photo", ""),
		Account_Privacy_Status(-1, "Status", ""),
		Account_Privacy_InfoLastSeen(-1,
				"If you don't share your Last Seen, you won't be able to see other people's Last Seen",
				"V303"),
		Account_Privacy_Messaging(-1, "Messaging", "V47"),
		Account_Privacy_BlockedContact(-1, "Blocked contacts:", "V131"),
		Account_Privacy_ReadReceipts(-1, "Read receipts", "V48"),
		Account_Privacy_InfoTurnOffReceipt(-1,
				"When this is on, people are notified when you have read their message. This enables read receipts for all conversations.",
				"V135"),

		/** Settings_Active_Devices **/
		Active_Devices(-1, "Active registered devices", ""),

		/** Custom_Notification **/
		Custom_Notifications(-1, "Use custom notifications", "V254"),
		Custom_Notifications_MsgNotifications(-1, "Message notifications",
				"V64"),
		Custom_Notifications_MsgNotificationTone(-1, "Notification tone", ""),
		Custom_Notifications_MsgVibrate(-1, "Vibrate", "D30"),
		Custom_Notifications_MsgPopupNotification(-1, "Popup notification",
				""),
		Custom_Notifications_MsgLight(-1, "Light", ""),
		Custom_Notifications_CallNotifications(-1, "Call notifications",
				"V68"),
		Custom_Notifications_CallRingtone(-1, "Ringtone", ""),
		Custom_Notifications_CallVibrate(-1, "Vibrate", "D30"),

		/** Contacts **/
		Contacts_InviteAFriend(-1, "Invite friends", "V14"),
		Contacts_ShowAllContacts(-1, "Show all contacts", ""),

		Privacy_Filter_Only_Allow_People(-1,
				"Only allow people in my address book contacts to contact me",
				"V241"),
		Privacy_Filter_Notify_Me(-1,
				"Notify me when someone who is not in my address book is trying to contact me",
				"V242"),
		Privacy_Filter_Allow_Anyone(-1, "Allow anyone to reach me", "V243"),

		MyStatus_Privacy_MyContacts(-1, "My contacts", ""),
		MyStatus_Privacy_MyContacts_Except(-1, "My contacts except...", ""),
		MyStatus_Privacy_Selected_Contacts(-1, "Only share with...", ""),

		Web_Access_Enter_Email(-1, "Enter email for web access", "V244"),
		Web_Access_QR_Code(-1, "QR code", "V245"),

		Help_About(-1, "About", "V72"),
		Help_FAQ(-1, "FAQ", "V73"),
		Help_SystemStatus(-1, "System status", ""),
		Help_Terms(-1, "Terms and Privacy Policy", "V74"),
		Help_ContactUs(-1, "Contact us", ""),

		DeveloperMode_CallRouteType(-1, "Route", ""),
		DeveloperMode_DummyGeoLocation(-1,
				"Send dummy geo location - GetTurnInfo", ""),
		DeveloperMode_SetPriorityUser(-1, "Set priority user", ""),
		DeveloperMode_EnableNativeAddressBook(-1, "Enable native addressbook",
				""),
		DeveloperMode_RecentImQueryEveryTime(-1, "Recent IM query every time",
				""),
		DeveloperMode_RecentImTableOnOff(-1, "Recent IM table on|off", ""),
		DeveloperMode_RecentImTableReset(-1, "Recent IM table reset", ""),
		DeveloperMode_ProfileImageCompress(-1, "Profile image compress", ""),
		DeveloperMode_MyStatusImageCompress(-1, "MyStatus image compress", ""),

		DebugInfo_Transport(-1, "Transport", ""),
		DebugInfo_Gateway(-1, "Gateway", ""),
		DebugInfo_TurnInfo(-1, "TurnInfo", ""),
		DebugInfo_CheckUser(-1, "CheckUser", ""),
		DebugInfo_CallInfo(-1, "CallInfo", ""),
		DebugInfo_ConfInfo(-1, "ConfInfo", ""),
		DebugInfo_AudioDropped(-1, "AudioDropped", ""),
		DebugInfo_VideoDropped(-1, "VideoDropped", ""),
		DebugInfo_Row(-1, "Row", ""),

		End(-1, "End", "");

		private final int resId;
		private final String title;
		private final String langKey;
		private SettingItem item = null;

		SettingsIds(int id, String tit, String key) {
			resId = id;
			title = tit;
			langKey = key;
		}

		public String getTitle() {
			return title;
		}

		public SettingItem getItem() {
			return getItem(true);
		}

		/**
		 * Creates the row on first use and reuses it afterwards, refreshing the translated title
		 * and isEnabled on every call. The object is shared, so a change made for one screen is
		 * seen by every other holder of the same row.
		 */
		public SettingItem getItem(boolean isEnabled) {
			if (item == null) {
				item = new SettingItem(this, resId, title);
			}
			item.title = Lang.getText(langKey, title);
			item.isEnabled = isEnabled;
			return item;
		}

		/**
		 * Like getItem, but the title is formatted by Lang from defaultText and args instead of
		 * the constant's title, and isEnabled keeps whatever the last call left.
		 */
		public SettingItem getItem(String defaultText, String... args) {
			if (item == null) {
				item = new SettingItem(this, resId, title);
			}
			item.title = Lang.getText(langKey, defaultText, args);
			return item;
		}
	}

    public static class FeaturedCallInfo {
        public String callId;
        public String feature;
        public String refererPhoneNumber;
        public String contactDisplay;

        public FeaturedCallInfo() {
        }

        /**
         * Stores the number and looks up its display name through MocaBridge.
         */
        public void setContact(String phNo) {
            this.refererPhoneNumber = phNo;
            this.contactDisplay = MocaBridge.getContactDisplayName(phNo);
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * State of one call or conference. Participants live in confParties, which stays null until
     * setConfParties or setConfPartyStatus creates it, and canMake decides which in-call actions
     * are offered.
     */
    public static class CallObj {
        public String sessionId = "", callId = "", phoneNumber, displayName, photoUri;
        public String downloadedPath;
        public CallDirection direction = CallDirection.None;
        public CallType type = CallType.None;
        public CallStatus state = CallStatus.None;
        public boolean videoPausedViaQtyBarInfo = false;
        public String audioQty = "disabled", videoQty = "disabled";
        public long startAt = -1, connectedAt = -1;
        public boolean hostMuted = false, isMute = false, isSpeaker = false, preSpeakerState = false;
        public boolean isHold = false, isRemoteHold = false, isPause = false;
        public boolean isLectureModeOn;
        public boolean isScheduled;
        public String joiningState = "";
        public boolean isWaitInLobby = false;
        public List<String> scheduledParticipants = new ArrayList<>();
        public boolean isGroup = false;
        public String gid = "";
        public String endType = "";
        public boolean tryingToReconnecting = false, reconnecting = false, preConnected = false;
        public Map<String, String> extras = new HashMap<>();
        public float feccScaleFactor = 1;
        public float feccLocalScaleFactor = 1;
        public String feccUserRespond = "";
        public String spotlightDisp = "";
        public String spotlightNumber = "";
        public String spotlightReqNumber = "";
        public List<ConfPartyInfo> confParties;
        public String scrnSharerNumber;
        public String scrnSharerStatus;
        public boolean mergeRequest = false;
        public boolean isCallTransfering = false;
        public String scrnSharerUrl;
        public FeaturedCallInfo mFeaturedCallInfo = null;
        public CallStatus ssState = CallStatus.None;
        public boolean isScreenShare = false;
        public boolean isPreRequest = false;
        public String videoLayout = "grid";
        public boolean isAutoAccept = false;

        public CallObj(String phoneNumber, String displayName) {
            this.phoneNumber = phoneNumber;
            this.displayName = displayName;
        }

        /**
         * With a contact, takes its number, name and pictures; without one, the number doubles as
         * the name and both picture fields are cleared.
         */
        public void setReqContactInfo(MyContact contactUri) {
            if (contactUri != null) {
                this.phoneNumber = contactUri.phoneNumber;
                this.displayName = contactUri.displayName;
                this.photoUri = contactUri.photoUri;
                downloadedPath = contactUri.downloadedPath;
            } else {
                this.displayName = phoneNumber;
                this.photoUri = null;
                downloadedPath = null;
            }
        }

        /**
         * True once the conference has reached AppConfig.MAX_PARTICIPANTS_SIZE; canMake then
         * refuses addparty.
         */
        public boolean hasMoreParticipants() {
            return confParties != null && confParties.size() >= AppConfig.MAX_PARTICIPANTS_SIZE;
        }

        public boolean isOutgoing() {
            return direction == CallDirection.Outgoing;
        }

        public boolean isAudio() {
            return type == CallType.Audio;
        }

        public boolean isVideo() {
            return type == CallType.Video;
        }

        public boolean isAv() {
            return type == CallType.Audio || type == CallType.Video;
        }

        public boolean isWb() {
            return type == CallType.WB;
        }

        /**
         * Video gives "video" or "groupvideo"; every other type, WB and ScreenShare included,
         * gives "call" or "groupaudio".
         */
        public String getTypeName() {
            if (type == CallType.Video) {
                return isGroup ? "groupvideo" : "video";
            } else {
                return isGroup ? "groupaudio" : "call";
            }
        }

        /**
         * Incoming, Calling and Connecting count as in progress; Ringing, WaitingInLobby and
         * PreConnected do not.
         */
        public boolean isProgress() {
            switch (state) {
                case Connecting:
                case Calling:
                case Incoming:
                    return true;
            }
            return false;
        }

        public boolean isActive() {
            return state == CallStatus.Connected;
        }

        /**
         * Marks the call as a group call and sets each listed party to "waiting": known numbers
         * are updated in place, and new ones are added with the contact's name and picture, or
         * with the number as name when no contact exists. Parties already present but not listed
         * keep their status.
         */
        public void setConfParties(String gid, List<String> parties) {
            this.gid = gid;
            isGroup = true;
            if (confParties == null) {
                confParties = new ArrayList<>();
            }
            for (String number : parties) {
                boolean newParty = true;
                if (confParties != null && confParties.size() != 0) for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(number)) {
                        partyInfo.status = "waiting";
                        newParty = false;
                        break;
                    }
                }
                if (newParty) {
                    MyContact contact = AppDataManager.getInstance().getMyContact(number);
                    ConfPartyInfo ci;
                    if (contact != null) {
                        ci = new ConfPartyInfo(contact.phoneNumber, contact.displayName);
                        ci.setPicture(contact.downloadedPath, contact.photoUri);
                    } else {
                        ci = new ConfPartyInfo(number, number);
                    }
                    ci.status = "waiting";
                    confParties.add(ci);
                }
            }
        }

        /**
         * Updates one party's status or adds the party. When adding, the logged-in user's own
         * number is resolved through MyContact.getSelf(false) if no contact exists, so that entry
         * takes Lang's "You" text as its name.
         */
        public void setConfPartyStatus(String number, String status) {
            boolean newParty = true;
            if (confParties != null && confParties.size() != 0) for (ConfPartyInfo partyInfo : confParties) {
                if (partyInfo.phoneNumber.equals(number)) {
                    partyInfo.status = status;
                    newParty = false;
                    break;
                }
            }
            if (newParty) {
                if (confParties == null) {
                    confParties = new ArrayList<>();
                }
                MyContact contact = AppDataManager.getInstance().getMyContact(number);
                if (contact == null && MainActivity.isSelf(number)) {
                    contact = MyContact.getSelf(false);
                }
                ConfPartyInfo ci;
                if (contact != null) {
                    ci = new ConfPartyInfo(contact.phoneNumber, contact.displayName);
                    ci.setPicture(contact.downloadedPath, contact.photoUri);
                } else {
                    ci = new ConfPartyInfo(number, number);
                }
                ci.status = status;
                confParties.add(ci);
            }
        }

        /**
         * Adds or removes a session type for a known party; unknown numbers and an empty or null
         * list are ignored.
         */
        public void setConfPartySession(String number, String type, boolean addInSession) {
            boolean newParty = confParties == null || confParties.size() == 0;
            if (!newParty) for (ConfPartyInfo partyInfo : confParties) {
                if (partyInfo.phoneNumber.equals(number)) {
                    partyInfo.updateSession(addInSession, type);
                    break;
                }
            }
        }

        /**
         * Marks exactly one party as speaking and clears the flag on all others. An unknown number
         * is first added as "joined" and the method runs once more; that second run finds the
         * party, so the recursion stops there.
         */
        public void setConfPartySpeaker(String number) {
            boolean newParty = true;
            if (confParties != null && confParties.size() != 0) {
                for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(number)) {
                        partyInfo.isSpeaking = true;
                        newParty = false;
                    } else {
                        partyInfo.isSpeaking = false;
                    }
                }
            }
            if (newParty) {
                // if this party came active already then, we need to mark status also of this
                setConfPartyStatus(number, "joined");
                setConfPartySpeaker(number);
            }
        }

        /**
         * Nothing is offered outside group calls. Layout switching needs a video call in slide or
         * grid layout with more than four parties, e.g. five in grid. In a scheduled call every
         * other action is allowed when phoneNumber is the logged-in user. Otherwise addparty needs
         * room below the limit (and, when scheduled, that same user), changevideolayout and
         * spotlight need video, and invite is allowed in any unscheduled group call.
         */
        public boolean canMake(String action) {
            if (isGroup) {
                if (isScheduled) {
                    switch (action) {
                        case "prevlayout":
                        case "nextlayout": {
                            return isVideo() && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid")) && confParties != null && confParties.size() > 4;
                        }
                    }
                    if (MainActivity.isSelf(phoneNumber)) {
                        return true;
                    }
                } else {
                    switch (action) {
                        case "invite":
                            return true;
                        case "prevlayout":
                        case "nextlayout": {
                            return isVideo() && (videoLayout.equalsIgnoreCase("slide") || videoLayout.equalsIgnoreCase("grid")) && confParties != null && confParties.size() > 4;
                        }
                    }
                }
                switch (action) {
                    case "addparty":
                        if (isScheduled) {
                            return MainActivity.isSelf(phoneNumber) && !hasMoreParticipants();
                        }
                        return !hasMoreParticipants();
                    case "changevideolayout":
                    case "spotlight":
                        return isVideo();
                }
            }
            return false;
        }

        /**
         * Refuses every action while the login is not active or the call is reconnecting;
         * otherwise every action is allowed.
         */
        public boolean isOnClickAllowed(String action) {
            if (!MainActivity.mLoginInfo.IsActive) {
                return false;
            }
            if (reconnecting) return false;
            return true;
        }

        /**
         * Adds to the remote zoom factor and clamps it to 1..100. Example: 99.5 plus 1 gives 100,
         * and 1.2 plus -0.5 gives 1.
         */
        public void addFeccScaleFactor(float addFactor) {
            feccScaleFactor += addFactor;
            if (feccScaleFactor > 100) {
                feccScaleFactor = 100;
            } else if (feccScaleFactor < 1) {
                feccScaleFactor = 1;
            }
        }

        /**
         * Sets rather than adds: the argument replaces the local factor before the same 1..100
         * clamp.
         */
        public void addFeccLocalScaleFactor(float addFactor) {
            feccLocalScaleFactor = addFactor;
            if (feccLocalScaleFactor > 100) {
                feccLocalScaleFactor = 100;
            } else if (feccLocalScaleFactor < 1) {
                feccLocalScaleFactor = 1;
            }
        }

        /**
         * Only during a connected call; returns the first party flagged speaking, or "" when none
         * is.
         */
        public String getActiveSpeaker() {
            if (isActive()) {
                if (confParties != null && confParties.size() != 0) {
                    for (ConfPartyInfo partyInfo : confParties) {
                        if (partyInfo.isSpeaking) {
                            return partyInfo.phoneNumber;
                        }
                    }
                }
            }
            return "";
        }

        /**
         * True only for the status "on", ignoring case; null gives false.
         */
        public boolean isSharingAvailable() {
            if (scrnSharerStatus != null) {
                return scrnSharerStatus.equalsIgnoreCase("on");
            }
            return false;
        }

        public ConfPartyInfo getConfSelfParty() {
            if (confParties != null && confParties.size() != 0) {
                for (ConfPartyInfo partyInfo : confParties) {
                    if (MainActivity.isSelf(partyInfo.phoneNumber)) {
                        return partyInfo;
                    }
                }
            }
            return null;
        }

        /**
         * True only when the party exists and its hostMuted value actually changes, so callers can
         * tell a real change from a repeat.
         */
        public boolean setHostMuted(String phoneNumber, boolean muted) {
            if (confParties != null && confParties.size() != 0) {
                for (ConfPartyInfo partyInfo : confParties) {
                    if (partyInfo.phoneNumber.equals(phoneNumber)) {
                        if (partyInfo.hostMuted == muted) {
                            return false;
                        }
                        partyInfo.hostMuted = muted;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Sets the zoom factor to 0; the next addFeccScaleFactor call raises it to at least 1.
         */
        public void resetVideoVariables() {
            isPause = false;
            feccScaleFactor = 0;
        }

        /**
         * Scans parties in order; on reaching the logged-in user's entry it returns whether this
         * call is video, without looking at later parties. Before that, any party with a "video"
         * session gives true.
         */
        public boolean isHasVideo() {
            if (confParties.size() == 0) {
                return false;
            }
            for (int i = 0; i < confParties.size(); i++) {
                ConfPartyInfo partyInfo = confParties.get(i);
                if (MainActivity.isSelf(partyInfo.phoneNumber)) return isVideo();
                if (partyInfo.sessions.size() == 0) continue;
                if (partyInfo.sessions.contains("video"))
                    return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * sessions holds "audio" and/or "video", and updateSession keeps video only alongside audio;
     * status holds text such as "waiting" or "joined".
     */
    public static class ConfPartyInfo {
        public String phoneNumber;
        public String displayName;
        public String downloadedPath;
        public List<String> sessions = new ArrayList<>();
        public boolean isMuted = false, hostMuted = false;
        public boolean isSpeaking;
        public String status, phoneUri, ssStatus = null;
        public String presence;

        public ConfPartyInfo(String number, String displayName) {
            phoneNumber = number;
            this.displayName = displayName;
        }

        public void setPicture(String downloadedPath, String phoneUri) {
            this.downloadedPath = downloadedPath;
            this.phoneUri = phoneUri;
        }

        public boolean isVideo() {
            return sessions.contains("video");
        }

        /**
         * Adding video also adds audio when missing, and removing audio also removes video.
         * Example: [] plus video gives [audio, video], and removing audio then gives []. Adding a
         * type already present, or removing an absent one, changes nothing.
         */
        public void updateSession(boolean addInSession, String type) {
            if (addInSession) {
                if (sessions.contains(type)) return;
                if (type.equals("video") && !sessions.contains("audio")) {
                    sessions.add("audio");
                }
                sessions.add(type);
            } else {
                if (!sessions.contains(type)) return;
                sessions.remove(type);
                if ((type.equals("audio"))) sessions.remove("video");
            }
        }

        /**
         * Sorts in place by display name, ignoring case.
         */
        public static void sort(List<ConfPartyInfo> confParties) {
            Collections.sort(confParties, (partyInfo1, t1) -> partyInfo1.displayName.compareToIgnoreCase(t1.displayName));
        }

        public String toString() {
            return "";
        }
    }

    public enum CallStatus {
        None,
        // call is incoming/outgoing
        Incoming,
        Calling,

        Ringing,
        Connecting,
        WaitingInLobby,

        PreConnected,
        // call is connected.
        Connected,
        Rejected,
        // after all, call is end.
        End,
    }

    /**
     * One chat message plus everything derived from it. The raw SDK text stays in originalMsg,
     * while msg may be replaced by a recall notice, decoded exchange content or HTML-spaced text.
     * The special parts (sticker, quote, reply, forward, location, contact, emoticon, meeting,
     * url, exchange) are filled according to type, and the ui fields are display strings set by
     * normalize and normalizeUiMsg.
     */
    public static class ChatMsg implements Serializable {
        public String id = "";
        public String displayName = "";
        public String phoneNumber = "";
        public String gid = "";
        public boolean isGroup = false;
        public boolean isEdited = false;
        public boolean isRecalled = false;
        public boolean isFtFailed = false;
        public boolean isDeleted = false;
        public boolean isForwarded = false;
        public boolean verNotSupported = false;
        /**
         * Raw SDK text, kept even when msg is replaced by a recall notice.
         */
        public String originalMsg = "";
        public String msg = "";
        public QuoteMsg quoteMsg = null;
        public Emojicon emojicon = null;
        public ForwardMsg forwardedMsg = null;
        public String caption;
        public boolean showMore = false;
        /**
         * SimpleDateFormat is not thread-safe and this one is static, shared by every ChatMsg, so
         * toEmailChat calls must not overlap across threads.
         */
        private final static SimpleDateFormat DATE_FORMAT_EMAIL_CHAT = new SimpleDateFormat("dd/MM/yy, hh:mm a");
        private String extra = "";
        public long msgAt = -1;
        public ArrayList<ChatMsg> clubbedChats = new ArrayList<>();
        public ArrayList<String> likedList = new ArrayList<>();
        public ArrayList<String> disLikedList = new ArrayList<>();
        public ArrayList<String> readList = new ArrayList<>();
        public boolean isSelf = true;
        public boolean isCompressed = false;
        public ChatType type = ChatType.Msg;
        public MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
        public ChatStatus status = ChatStatus.None;
        public String ttl = "";
        public boolean isStarred = false;
        public String photoUri = "";
        public String downloadedPath = "";
        public FileTransfer ft = null;
        public DocShareControl docShareControl = null;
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
        public String uiDisplayName = "";
        public String uiMsg = "";
        public String uiMsgAt = "";
        public String uiSearchMsg = "";
        public boolean isGroupHighLighted = false;
        public boolean isMeetingTemplate = false;
        /**
         * -1 not yet checked, 0 no link, 1 link; normalizeUiMsg computes it once and reuses it.
         */
        public int hyperLinkState = -1;
        public int participantColor = -1;
        /**
         * A value other than -1 marks the message that ChatHistory.getClearChatMsg returns and
         * addEncryptionMessageForPrepareData looks at.
         */
        public long clearChatTime = -1;
        public SpannableString uiCaption = null;
        public SpannableString uiFullCaption = null;
        public String starDisplayName;

        public ChatMsg() {
        }

        /**
         * Builds a message from an SDK record: identity and flags, the recall notice, type
         * mapping, status mapping and file-transfer details, in that order. The three-day check
         * after the switches relies on type and status having been mapped already.
         */
        public ChatMsg(MOCA_IM moca_im) {
            this.id = moca_im.imId;
            this.gid = moca_im.gid;
            this.isGroup = !TextUtils.isEmpty(gid);
            this.phoneNumber = moca_im.mobileno;
            this.msgAt = moca_im.time;
            this.ttl = moca_im.ttl;
            this.isStarred = moca_im.isStarred;
            this.isSelf = !moca_im.isReceived;
            this.isEdited = moca_im.isEdited;
            // Any non-empty recall value marks the message recalled.
            this.isRecalled = !TextUtils.isEmpty(moca_im.recall);
            //later in check status
            this.isFtFailed = false;
            this.reviewStatus = moca_im.reviewStatus;
            if (this.isRecalled) {
                if (isSelf) {
                    this.msg = Lang.getText("V481", "You have deleted this message");
                } else {
                    this.msg = Lang.getText("V480", "This message has been deleted");
                }
                this.isCompressed = false;
            } else {
                this.isCompressed = moca_im.isCompressed;
                this.msg = moca_im.message;
            }
            this.originalMsg = moca_im.message;
            switch (moca_im.type) {
                case Text:
                    // Text messages are classified further here, which can change type to Sticker,
                    // Url, ForwardMessage and so on.
                    constructorNormalize();
                    break;
                case Picture:
                    type = ChatType.FtImage;
                    break;
                case Audio:
                    type = ChatType.FtAudio;
                    break;
                case Video:
                    type = ChatType.FtVideo;
                    break;
                case DocShare:
                    type = ChatType.DocShare;
                    // The owner of a document share is the logged-in user for own messages and the
                    // sender otherwise.
                    docShareControl = new DocShareControl(id, gid, isSelf ? MainActivity.mLoginInfo.mobileNo : phoneNumber);
                    break;
                case File:
                    type = ChatType.FtFile;
                    break;
                case UiError:
                    type = ChatType.Error;
                    break;
                case UiInfo:
                    type = ChatType.Info;
                    break;
                default:
                    type = ChatType.None;
                    break;
            }
            switch (moca_im.status) {
                case Queued:
                    status = ChatStatus.Queued;
                    break;
                case Sending:
                    status = ChatStatus.Sending;
                    break;
                case Sent:
                    status = ChatStatus.Sent;
                    break;
                case Delivered:
                    status = ChatStatus.Delivered;
                    break;
                case Received:
                    status = ChatStatus.Received;
                    break;
                case Read:
                    status = ChatStatus.Read;
                    break;
                case UiFailed:
                    status = ChatStatus.SendFailed;
                    break;
                case UiCancelled:
                    // A cancelled transfer is a send failure for own messages and a receive
                    // failure for received ones.
                    status = isSelf ? ChatStatus.SendFailed : ChatStatus.ReceiveFailed;
                    break;
                default:
                    status = ChatStatus.None;
                    break;
            }

            // For received messages the local read state overrides the transport status.
            if (!isSelf) {
                if (moca_im.localStatus == MOCA_DIRECTION_STATUS.Read) {
                    status = ChatStatus.Read;
                }
            }

            // a failed file transfer older than 3 days is treated as no longer available
            if (isFt() && status == ChatStatus.SendFailed && AppUtils.getDayDiff(msgAt, System.currentTimeMillis()) > 3) {
                this.msg = Lang.getText("", "File is not available");
                this.isFtFailed = true;
                this.isCompressed = false;
            }

            if (moca_im.fileInfo != null) {
                switch (type) {
                    case FtAudio:
                    case FtFile:
                    case FtImage:
                    case FtVideo:
                    case DocShare:
                        ft = new FileTransfer(moca_im.fileInfo);
                        // When the SDK gives no thumbnail path, MocaBridge derives one, with a
                        // separate lookup for own messages.
                        if (TextUtils.isEmpty(ft.thumbnailPath)) {
                            if(isSelf){
                                ft.thumbnailPath = MocaBridge.getThumbPathOfSelfMsg(this);
                            }else {
                                ft.thumbnailPath = MocaBridge.getThumbPathByChatMsg(this);
                            }
                        }
                        if (isFt() && AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX) {
                            ftExchangeNormalize(false);
                        }
                        break;
                }
            }
        }

        /**
         * Copy constructor. Reference fields such as ft, quoteMsg, exChangeMsg and docShareControl
         * point to the same objects as in copyMsg, and the ui fields and like lists start empty.
         * Afterwards the parsed part that matches type is derived again when it is still missing.
         */
        public ChatMsg(ChatMsg copyMsg){
            this.id = copyMsg.id;
            this.gid = copyMsg.gid;
            this.isGroup = copyMsg.isGroup;
            this.displayName = copyMsg.displayName;
            this.phoneNumber = copyMsg.phoneNumber;
            this.isCompressed = copyMsg.isCompressed;
            this.caption = copyMsg.caption;
            this.msg = copyMsg.msg;
            this.originalMsg = copyMsg.originalMsg;
            this.quoteMsg = copyMsg.quoteMsg;
            this.forwardedMsg = copyMsg.forwardedMsg;
            this.replyMsg = copyMsg.replyMsg;
            this.msgAt = copyMsg.msgAt;
            this.isSelf = copyMsg.isSelf;
            this.isEdited = copyMsg.isEdited;
            this.type = copyMsg.type;
            this.status = copyMsg.status;
            this.reviewStatus = copyMsg.reviewStatus;
            this.isRecalled = copyMsg.isRecalled;
            this.isFtFailed = copyMsg.isFtFailed;
            this.ttl = copyMsg.ttl;
            this.ft = copyMsg.ft;
            this.docShareControl = copyMsg.docShareControl;
            this.sticker = copyMsg.sticker;
            this.emojicon = copyMsg.emojicon;
            this.shareLocation = copyMsg.shareLocation;
            this.shareContact = copyMsg.shareContact;
            this.isStarred = copyMsg.isStarred;
            this.extra = copyMsg.extra;
            this.hyperLinkState = copyMsg.hyperLinkState;
            this.starDisplayName = copyMsg.starDisplayName;
            this.isBold = copyMsg.isBold;
            this.isItalic =copyMsg.isItalic;
            this.isUnderline = copyMsg.isUnderline;
            this.downloadedPath = copyMsg.downloadedPath;
            this.photoUri = copyMsg.photoUri;
            this.verNotSupported = copyMsg.verNotSupported;
            this.exChangeMsg = copyMsg.exChangeMsg;

            if (this.type == ChatType.Msg) {
                this.msg = ChatUtils.toHtmlSpace(this.msg);
                // Text starting with "[" + MainActivity.getAppName(1) + "_app_" is marked not
                // supported unless AppDataManager knows it as predefined UI text.
                if (!this.verNotSupported && this.msg.startsWith("[" + MainActivity.getAppName(1) + "_app_")) {
                    this.verNotSupported = !(AppDataManager.getInstance().isPredefinedUiText(this.msg));
                }
            } else if (this.type == ChatType.CopyQuote) {
                if (this.quoteMsg == null && QuoteMsg.isQuoteMsg(this.msg)) {
                    this.quoteMsg = QuoteMsg.get(this.msg);
                }
            } else if (this.type ==  ChatType.ReplyMessage) {
                if (this.replyMsg == null && (ReplyMsg.isReplyMsg(this.msg) || ReplyMsg.isMyStatusReplyMsg(this.msg))) {
                    this.replyMsg = ReplyMsg.get(this.msg);
                }
            } else if (this.type == ChatType.ForwardMessage) {
                if (this.forwardedMsg ==  null && ForwardMsg.isForwardedMsg(this.msg)) {
                    constructorForwardMsg(this.msg);
                }
            }
        }

        public void constructorNormalize()
        {
            constructorNormalize(false);
        }

        /**
         * Classifies the message text. run forces the checks even when type is not Msg and parses
         * exchange XML again; without it an existing exChangeMsg is kept. Compressed messages skip
         * classification. Non-XML text is offered to each parser in turn and the first match sets
         * type, so this order decides between formats that more than one parser accepts. File
         * messages then go to ftExchangeNormalize, and old failed sends are marked unavailable.
         */
        public void constructorNormalize(boolean run)
        {
            if (!isCompressed)
            {
                if (run || type == ChatType.Msg)
                {
                    if ((run || exChangeMsg == null) && ChatUtils.isExchangeMsg(msg) == true)
                    {
                        //ExChangeMessageTransfer...
                        exChangeMsg = ExChangeMsg.parse(this, msg);
                        if (exChangeMsg != null)
                        {
                            if (exChangeMsg.type == 0)
                            {
                                if (exChangeMsg.chatSubType != ChatSubType.None)
                                {
                                    exChangeNormalize();
                                }
                                else
                                {
                                    msg = exChangeMsg.msg;
                                }
                            }
                            if (TextUtils.isEmpty(exChangeMsg.autoDeleteOn) == false){
                                // The auto-delete time is GMT text; it is turned into local millis
                                // so it can be compared with now.
                                long msgLocTime = AppUtils.convertGMTMillisToLocalMillis(AppUtils.formatAutoDeleteTime( exChangeMsg.autoDeleteOn));
                                long currentLocTime = System.currentTimeMillis();
                                // Already expired: own messages are recalled for everyone,
                                // received ones only deleted locally.
                                if (msgLocTime < currentLocTime){
                                    if(isSelf)
                                    {
                                        MocaBridge.handleSDKReturnStatusCode(Moca.instance().recallIM(gid, phoneNumber, id), "autodeleteon", false, "");
                                    }
                                    else {
                                        MocaBridge.handleSDKReturnStatusCode(Moca.instance().deleteMessageByImId(id), "autodeleteon", false, "");
                                    }
                                }
                                // deletions due within the next ten minutes are scheduled
                                else if(msgLocTime < (currentLocTime + 600000L)){
                                    // The Runnable runs on MainActivity's handler after the time
                                    // still remaining; for example a deadline four minutes away
                                    // gives a delay of 240,000 ms. Deadlines further than ten
                                    // minutes away are not scheduled here.
                                    MainActivity.getThis().mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isSelf ) {
                                                MocaBridge.handleSDKReturnStatusCode(Moca.instance().recallIM(gid, phoneNumber, id), "delayedautodeleteon", false, "");
                                            } else {
                                                MocaBridge.handleSDKReturnStatusCode(Moca.instance().deleteMessageByImId(id), "delayedautodeleteon", false, "");
                                            }
                                        }
                                    }, (msgLocTime - currentLocTime));
                                }

                            }
                        }
                        else
                        {
                            // isExchangeMsg accepted the text but parsing gave nothing, so the
                            // message is shown as not supported.
                            verNotSupported = true;
                            msg = "This message not supported in this version";
                        }
                    }
                    else if ((sticker = Sticker.get(msg)) != null)
                    {
                        type = ChatType.Sticker;
                    }
                    else if ((shareLocation = ShareLocation.get(msg)) != null)
                    {
                        type = ChatType.ShareLocation;
                    }
                    else if ((shareContact = ShareContact.get(msg)) != null)
                    {
                        type = ChatType.ShareContact;
                    }
                    else if ((quoteMsg = QuoteMsg.get(msg)) != null)
                    {
                        type = ChatType.CopyQuote;
                    }
                    else if ((emojicon = Emojicon.get(msg)) != null)
                    {
                        type = ChatType.Emoticon;
                    }
                    else if ((replyMsg = ReplyMsg.get(msg)) != null)
                    {
                        type = ChatType.ReplyMessage;
                    }
                    else if ((forwardedMsg = ForwardMsg.get(msg)) != null)
                    {
                        type = ChatType.ForwardMessage;
                        constructorForwardMsg(msg);
                    }
                    else if ((scheduleMeeting = ScheduleMeeting.get(msg)) != null)
                    {
                        type = ChatType.ScheduleMeeting;
                    }
                    else if ((urlMsg = UrlMsg.get(msg)) != null)
                    {
                        type = ChatType.Url;
                    }
                    else if (type == ChatType.Info)
                    {
                        // Info messages that match no parser keep their text and type and skip the
                        // file checks below.
                        return;
                    }
                    else
                    {
                        type = ChatType.Msg;
                        msg = ChatUtils.toHtmlSpace(msg);
                        if (!verNotSupported && msg != null && msg.startsWith("[" + MainActivity.getAppName(1) + "_app_")) {
                            boolean isExist = AppDataManager.getInstance().isPredefinedUiText(msg);
                            verNotSupported = !isExist;
                        }
                    }
                }
            }

            if (isFt() == true)
            {
                ftExchangeNormalize(run);
                // Failed sends older than ChatUtils.MAX_FT_AVAILABLE_DAYS get the "File is not
                // available" text and are flagged isFtFailed.
                if (status == ChatStatus.SendFailed){
                    float daysdif = AppUtils.getDayDiff(msgAt, System.currentTimeMillis());
                    if(daysdif > ChatUtils.MAX_FT_AVAILABLE_DAYS)
                    {
                        msg = Lang.getText("", "File is not available");
                        isFtFailed = true;
                    }
                }
            }
        }

        /**
         * Reads caption, size and file name from exchange XML stored in a file message's text. It
         * returns early for text starting with http, for recalled or deleted messages, and for
         * text that already ends in a file extension; compressed text is decompressed first. Only
         * exchange types 1 and 2 are read.
         */
        private void ftExchangeNormalize(boolean run)
        {
            if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX == true && isFt() == true)
            {
                // OnsiteLink case...
                if (msg.startsWith("http") == true)
                {
                    return;
                }

                if (isDeleted == true || this.isRecalled == true)
                    return;

                // messages ending in a short file extension are left as they are
                if (msg.length() >= 5)
                {
                    // Catches extensions of two, three or four characters. Example: "photo.jpg"
                    // has its dot at length - 4 and "notes.md" at length - 3, so both return. Text
                    // shorter than five characters skips this check.
                    if (msg.charAt(msg.length() - 3) == '.')
                    {
                        return;
                    }
                    else if (msg.charAt(msg.length() - 4) == '.')
                    {
                        return;
                    }
                    else if (msg.charAt(msg.length() - 5) == '.')
                    {
                        return;
                    }
                }

                if (isCompressed == true)
                {
                    // Decompressed with the "ften" path argument; isCompressed itself is not
                    // changed here.
                    msg = Moca.instance().decompressText("ften", id, msg);
                }

                if (run || exChangeMsg == null)
                {
                    if (ChatUtils.isExchangeMsg(msg) == true)
                    {
                        exChangeMsg = ExChangeMsg.parse(this, msg);
                        if (exChangeMsg != null)
                        {
                            if (exChangeMsg.type == 1 || exChangeMsg.type == 2)
                            {
                                caption = exChangeMsg.msg;
                                // The size is parsed from fs with -1 as the default, and the name
                                // is base64-decoded from fn, matching how toFtXmlString wrote
                                // them.
                                if(ft != null){
                                    ft.total = MyUtils.getLong(exChangeMsg.fs, -1L);
                                    ft.name = AppUtils.base64Decode(exChangeMsg.fn);
                                }
                            }
                        }
                        else
                        {
                            verNotSupported = true;
                            msg = "This message not supported in this version";
                        }
                    }
                }
            }
        }

        /**
         * Parses the forward from forwardMsg unless already done, then sets type from the
         * forwarded content. Forwarded replies and quotes stay ForwardMessage, forwarded files
         * show their type's title, and plain text shows the inner text. Stickers, locations,
         * contacts, emoticons, meetings and URLs are parsed from the inner text, and when that
         * parse fails type stays the forwarded type with the matching part null.
         */
        public void constructorForwardMsg(String forwardMsg)
        {
            if (forwardedMsg == null)
            {
                forwardedMsg = ForwardMsg.get(forwardMsg);
            }
            if (forwardedMsg == null)
            {
                return;
            }
            isForwarded = true;
            String fmsg = forwardedMsg.forwardMsg;
            msg = ChatUtils.toHtmlSpace(msg);
            type = forwardedMsg.type;

            switch (forwardedMsg.type)
            {
                case ForwardMessage:
                    break;

                case ReplyMessage:
                case CopyQuote:
                    type = ChatType.ForwardMessage;
                    break;

                case FtImage:
                case FtAudio:
                case FtFile:
                case FtVideo:
                    msg = forwardedMsg.type.getTitle();
                    break;

                case Msg:
                    msg = forwardedMsg.forwardMsg;
                    break;

                case Sticker:
                    if ((sticker = Sticker.get(fmsg)) != null)
                    {
                        type = ChatType.Sticker;
                    }
                    break;

                case ShareLocation:
                    if ((shareLocation = ShareLocation.get(fmsg)) != null)
                    {
                        type = ChatType.ShareLocation;
                    }
                    break;

                case ShareContact:
                    if ((shareContact = ShareContact.get(fmsg)) != null)
                    {
                        type = ChatType.ShareContact;
                    }
                    break;

                case Emoticon:
                    if ((emojicon = Emojicon.get(true, fmsg)) != null)
                    {
                        type = ChatType.Emoticon;
                    }
                    break;

                case ScheduleMeeting:
                    if ((scheduleMeeting = ScheduleMeeting.get(fmsg)) != null)
                    {
                        type = ChatType.ScheduleMeeting;
                    }
                    break;

                case Url:
                    if ((urlMsg = UrlMsg.get(fmsg)) != null)
                    {
                        type = ChatType.Url;
                    }
                    break;
            }
        }
        /**
         * Search with optional highlighting. keywords must be lower case, since only the message
         * side is lower-cased. Deleted, recalled, info, error, file and sticker messages never
         * match. The text test reads uiSearchMsg, set by normalizeUiMsg, with HTML tags stripped;
         * the phone number must start with keywords, and for the name any word must.
         */
        public boolean contains(String keywords, boolean isDisplay)
        {
            if(keywords == null)
                return false;
            if(keywords.trim().length() == 0)
                return false;
            if (this.isDeleted)
                return false;
            if (this.isRecalled)
                return false;
            // info type and Error type msg will not come under search list.
            if (this.isInfoErrType())
                return false;

            // For the ft types searching is disabled.
            if (isFt())
                return false;

            // for the Sticker check
            if (Sticker.isStickerMsg(this.msg))
                return false;

            if (this.msg != null && Html.fromHtml(uiSearchMsg.toLowerCase()).toString().contains(keywords)) {
                if (isDisplay==true) {
                    uiMsg = AppUtils.formatText(uiSearchMsg, keywords);

                }
                return true;
            }
            if (phoneNumber != null && phoneNumber.toLowerCase().startsWith(keywords)) {
                return true;
            }

            if (this.displayName != null) {
                String[] dispKeys = displayName.toLowerCase().split(" ");
                for (String disKey : dispKeys) {
                    if (disKey.startsWith(keywords)) {
                        if (isDisplay==true) {
                            this.uiDisplayName = AppUtils.formatText(displayName, keywords);
                        }
                        return true;
                    }
                }
            }
            return false;
        }
        /**
         * Fills display fields: name falls back to the number, uiMsg to msg, and uiMsgAt comes
         * from msgAt or stays empty at -1. Then per type: quote and reply time and sender ("You"
         * for own), meeting time in GMT and whether it is still known, URL display fields, and
         * forward parsing. A ttl adds " *" to the time once; file messages read their size from
         * disk when unknown and build the caption once.
         */
        public void normalize()
        {
            if (TextUtils.isEmpty(displayName) == true)
            {
                displayName = phoneNumber;
            }
            uiDisplayName = displayName;
            if (!TextUtils.isEmpty(msg))
            {
                this.uiMsg = msg;
            }
            else
            {
                this.uiMsg = "";
            }

            if(msgAt != -1 )
            {
                uiMsgAt = AppUtils.formatLocaleTime(msgAt);
            }else{
                uiMsgAt = "";
            }

            // formats the quoted message time for display
            if (type == ChatType.CopyQuote && quoteMsg != null )
            {
                quoteMsg.uiTime = AppUtils.formatQuoteMsg(quoteMsg.time);
                if(!TextUtils.isEmpty(quoteMsg.uid) && MainActivity.isSelf(quoteMsg.uid) == true)
                {
                    quoteMsg.uiDisplayName =  "You";
                }else{
                    quoteMsg.uiDisplayName = quoteMsg.displayName;
                }
            }
            else if((type == ChatType.ReplyMessage && replyMsg != null))
            {
                if(replyMsg.time != 0){
                    replyMsg.uiTime = AppUtils.formatQuoteMsg(replyMsg.time);
                }

                if( !TextUtils.isEmpty(replyMsg.fromId) && MainActivity.isSelf(replyMsg.fromId) == true ||
                        (!TextUtils.isEmpty(replyMsg.from) && MainActivity.isSelf(replyMsg.from) == true ))
                {
                    replyMsg.uiDisplayName =  "You";
                }
                else {
                    if (replyMsg.type == ReplyMsg.ReplyType.MyStatus)
                    {
                        AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(replyMsg.from);

                        if (mc != null)
                        {
                            replyMsg.uiDisplayName = mc.displayName;
                        }
                    }

                    if (TextUtils.isEmpty(replyMsg.uiDisplayName))
                    {
                        replyMsg.uiDisplayName = replyMsg.from;
                    }
                }
            }
            else if ((type == ChatType.ScheduleMeeting && scheduleMeeting != null)) {
                scheduleMeeting.uiTime = AppUtils.formatTime("dd/MMM/yy HH:mm", AppUtils.convertLocalMillisToGMTMillis(scheduleMeeting.startTime))+" GMT";
                MeetingInfo mi = AppDataManager.getInstance().getMeeting(scheduleMeeting.id);
                // isActive means AppDataManager still holds a meeting with this id.
                scheduleMeeting.isActive = mi == null ? false : true;
            }
            else if(type == ChatType.Url && urlMsg != null)
            {
                uiMsg = Html.fromHtml(urlMsg.url).toString();
                urlMsg.uiMsgAt = uiMsgAt;
                if(isSelf)
                    urlMsg.uiDisplayName = "You";
                else
                    urlMsg.uiDisplayName = uiDisplayName;
            }
            else if(type == ChatType.ForwardMessage && forwardedMsg != null)
            {
                constructorForwardMsg(msg);
            }

            // The contains check keeps repeated normalize calls from adding a second star.
            if (!TextUtils.isEmpty(ttl) && !uiMsgAt.contains("*"))
            {
                uiMsgAt += " *";
            }

            if (ft != null)
            {
                if (ft.total < 1)
                {
                    ft.total = FileUtils.getFileSize(ft.path);
                }

                if(caption !=null && uiCaption == null){
                    getUiCaption();
                }
            }
        }

        // Show more / Show Less caption ui
        private void getUiCaption() {
            // Captions over ADAPTER_CAPTION_MAX_LENGTH get two versions: the full text plus the
            // show-less link, and a cut text plus "..." and the show-more link. The cut leaves
            // room for both, so the short version is exactly the maximum length. Example with a
            // maximum of 100 and a 9-character link word: 100 - 11 - 3 = 86 characters, then
            // "...", two spaces and the word.
            if(caption.length() > ChatViewRecyclerViewAdapter.ADAPTER_CAPTION_MAX_LENGTH){
                String showLess = MainActivity.getThis().getResources().getString(R.string.show_less);
                String showLess_add = "  "+showLess;
                String showLess_Caption = caption+showLess_add;

                SpannableString spanCaption = new SpannableString(showLess_Caption);
                int start = showLess_Caption.lastIndexOf(showLess);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#138eca"));
                UnderlineSpan underlineSpan = new UnderlineSpan();

                spanCaption.setSpan(new RelativeSizeSpan(0.75f),start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaption.setSpan(colorSpan,start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaption.setSpan(underlineSpan,start,start+showLess.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                uiFullCaption = spanCaption;

                String showMore = MainActivity.getThis().getResources().getString(R.string.show_more);
                String showMore_add = "  "+showMore;
                String showMore_Caption = caption.substring(0, ChatViewRecyclerViewAdapter.ADAPTER_CAPTION_MAX_LENGTH - showMore_add.length()-3 )+"..."+showMore_add;

                SpannableString spanCaptionM = new SpannableString(showMore_Caption);
                int startM = showMore_Caption.lastIndexOf(showMore);
                ForegroundColorSpan colorSpanM = new ForegroundColorSpan(Color.parseColor("#138eca"));
                UnderlineSpan underlineSpanM = new UnderlineSpan();

                spanCaptionM.setSpan(new RelativeSizeSpan(0.75f),startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaptionM.setSpan(colorSpanM,startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanCaptionM.setSpan(underlineSpanM,startM,startM+showMore.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                uiCaption = spanCaptionM;
            }else {
                // Short captions get one plain version, and uiFullCaption stays null.
                uiCaption = new SpannableString(caption);
            }
        }
        /**
         * Clears the first set special message type, checked in a fixed order.
         */
        private void clearSpMsg()
        {
            if(replyMsg != null)
            {
                replyMsg = null;
            }
            else if(quoteMsg != null)
            {
                quoteMsg = null;
            }
            else if(forwardedMsg != null)
            {
                forwardedMsg = null;
            }
            else if(shareLocation != null)
            {
                shareLocation = null;
            }
            else if(shareContact != null)
            {
                shareContact = null;
            }
            else if(scheduleMeeting != null)
            {
                scheduleMeeting = null;
            }
            else if(urlMsg != null)
            {
                urlMsg = null;
            }
        }

        /**
         * After a recall, msg becomes the notice for the sender's side and the first special part
         * is dropped through clearSpMsg. Otherwise a file send that failed more than three days
         * ago becomes "File is not available"; for example, msgAt five days ago with SendFailed
         * gives a difference of 5, which is over 3.
         */
        protected void updateAsRecallMsg()
        {
            if (this.isRecalled) {
                if (isSelf) {
                    this.msg = Lang.getText("V481", "You have deleted this message");
                } else {
                    this.msg = Lang.getText("V480", "This message has been deleted");
                }
                this.isCompressed = false;// for avoiding ft rendering.
                clearSpMsg();
            }
            else if (this.isFt() && this.status == ChatStatus.SendFailed)
            {
                // get diff in days.
                float daysDiff = AppUtils.getDayDiff(msgAt, System.currentTimeMillis());
                if(daysDiff > 3f){
                    msg = Lang.getText("", "File is not available");
                    isFtFailed = true;
                    isCompressed = false;// for avoiding ft rendering.
                }
            }
        }

        public void setReqContactInfo(MyContact contact) {
            if (contact != null) {
                phoneNumber = contact.phoneNumber;
                displayName = contact.displayName;
                photoUri = contact.photoUri;
                downloadedPath = contact.downloadedPath;
            }
        }

        /**
         * Types that belong to a chat session; None, Error and Info do not.
         */
        public boolean isSessionType() {
            switch (type) {
                case Msg:
                case CopyQuote:
                case ReplyMessage:
                case Sticker:
                case ShareLocation:
                case ShareContact:
                case Emoticon:
                case ScheduleMeeting:
                case Url:
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                case ClubbedFt:
                case ForwardMessage:
                    return true;

                default:
                    return false;
            }
        }

        public boolean isFt() {
            switch (type) {
                case FtVideo:
                case FtFile:
                case FtAudio:
                case FtImage:
                case DocShare:
                    return true;

                default:
                    return false;
            }
        }

        public boolean isInfoErrType() {
            switch (type) {
                case Error:
                case Info:
                    return true;

                default:
                    return false;
            }
        }

        public boolean isDocShare() {
            return (type == ChatType.DocShare);
        }

        /**
         * One line of a chat export: date as dd/MM/yy, hh:mm a, the sender (the user's own name
         * for own messages), then the body. Files give "<File attached>" when attachments go along
         * and "<Media omitted>" otherwise. Text is written only when isAttached is false, so with
         * isAttached a text line ends after the colon.
         */
        public String toEmailChat(boolean isAttached) {
            StringBuilder ret = new StringBuilder();
            Date date = new Date(msgAt);
            ret.append(DATE_FORMAT_EMAIL_CHAT.format(date));
            ret.append(" - ");
            if (isSelf) {
                ret.append(MainActivity.mLoginInfo.displayName);
            } else {
                ret.append(displayName);
            }
            ret.append(": ");
            if (isAttached) {
                if (ft != null) {
                    ret.append("<File attached>");
                }
            } else {
                if (ft != null) {
                    ret.append("<Media omitted>");
                } else {
                    ret.append(msg);
                }
            }
            ret.append("\n");
            return ret.toString();
        }

        /**
         * Without thumbnail: an upload other than a document share always counts as available,
         * otherwise only a completed transfer does. With thumbnail: document shares never have
         * one, others need a valid thumbnail file. No ft means false.
         */
        public boolean isFtFileAvailable(boolean isThumbNail) {
            if (ft != null) {
                if (isThumbNail == false) {
                    if ((type == ChatType.DocShare) == false && ft.isUpload == true) {
                        return true;
                    } else {
                        return ft.isCompleted;
                    }
                } else {
                    if (type == ChatType.DocShare) {
                        return false;
                    } else {
                        return FileUtils.isValidFile(ft.thumbnailPath);
                    }
                }
            } else {
                return false;
            }
        }

        /**
         * Only received messages still in Received status count; ClubbedFt, Info, Error and None
         * never do.
         */
        public boolean isUnread() {
            if (isSelf == false) {
                switch (type) {
                    case Msg:
                    case CopyQuote:
                    case ReplyMessage:
                    case Sticker:
                    case ShareLocation:
                    case ShareContact:
                    case Emoticon:
                    case ScheduleMeeting:
                    case Url:
                    case FtVideo:
                    case FtFile:
                    case FtAudio:
                    case FtImage:
                    case DocShare:
                    case ForwardMessage:
                        if (status == ChatStatus.Received) {
                            return true;
                        }
                        break;
                }
            }
            return false;
        }

        /**
         * Only received Info messages can be highlighted, as SharedPref stores for the group id.
         */
        public boolean isGroupInfoHighLight() {
            if (isSelf == false && type == ChatType.Info) {
                return SharedPref.getGroupInfo(gid);
            } else {
                return false;
            }
        }

        /**
         * An Info row that carries the formatted date of msgAt, used as a separator between days.
         */
        static public ChatMsg createSubTitle(final long msgAt) {
            ChatMsg subTitleMsg = new ChatMsg();
            subTitleMsg.msg = AppUtils.formattedChatTime(msgAt, true);
            subTitleMsg.msgAt = msgAt;
            subTitleMsg.type = ChatType.Info;
            return subTitleMsg;
        }

        /**
         * Replaces both lists with copies of the given ones; a null argument throws.
         */
        public void updateLikeList(List<String> likedList, List<String> disLikedList) {
            if (this.likedList.size() != 0) this.likedList.clear();
            if (this.disLikedList.size() != 0) this.disLikedList.clear();
            if (likedList.size() != 0) this.likedList.addAll(likedList);
            if (disLikedList.size() != 0) this.disLikedList.addAll(disLikedList);
        }

        /**
         * Summary text for lists. Recalled or deleted messages show msg. Otherwise the first
         * present part decides, in this order: file title, sticker, location, contact, emoji,
         * quote, meeting, URL, forward, reply, exchange content. Exchange messages with a known
         * special subtype are expanded first and summarized by ExChangeMsg.getTitleMsg. A plain
         * message keeps a non-empty uiMsg.
         */
        public String getTitleMsg() {
            if (isRecalled == false && isDeleted == false) {
                if (ft != null) {
                    uiMsg = type.getTitle();
                } else if (sticker != null) {
                    uiMsg = sticker.title;
                } else if (shareLocation != null) {
                    uiMsg = "Location shared";
                } else if (shareContact != null) {
                    uiMsg = "Contact shared";
                } else if (emojicon != null) {
                    uiMsg = emojicon.getEmoji();
                } else if (quoteMsg != null) {
                    uiMsg = TextUtils.isEmpty(quoteMsg.replyMsg) ? msg : quoteMsg.replyMsg;
                } else if (scheduleMeeting != null) {
                    uiMsg = "Scheduled Meeting - " + scheduleMeeting.title;
                } else if (urlMsg != null) {
                    uiMsg = urlMsg.url;
                } else if (forwardedMsg != null) {
                    if (forwardedMsg.type == ChatType.Msg) {
                        uiMsg = TextUtils.isEmpty(forwardedMsg.forwardMsg) ? msg : forwardedMsg.forwardMsg;
                    } else if (forwardedMsg.type == ChatType.Emoticon || forwardedMsg.type == ChatType.Url) {
                        uiMsg = forwardedMsg.forwardMsg;
                    } else {
                        uiMsg = forwardedMsg.type.getTitle();
                    }
                } else if (replyMsg != null) {
                    uiMsg = TextUtils.isEmpty(replyMsg.replyChatMsg) ? msg : replyMsg.replyChatMsg;
                } else if (exChangeMsg != null) {
                    if (exChangeMsg.chatSubType == ChatSubType.None) {
                        uiMsg = exChangeMsg.msg;
                    } else if (exChangeMsg.chatSubType == ChatSubType.Unknown) {
                        uiMsg = ChatSubType.Unknown.getTitle() + " - " + exChangeMsg.subType;
                    } else {
                        exChangeNormalize();//sticker, emoticon, shareLocation, forwardMsg, replyMsg all are here
                        uiMsg = exChangeMsg.getTitleMsg(this);
                    }
                } else if (msg.startsWith("[" + MainActivity.getAppName(1) + "_app_") && verNotSupported) {
                    uiMsg = "This message not supported in this version";
                } else {
                    if (TextUtils.isEmpty(uiMsg)) {
                        uiMsg = msg;
                    }
                }
            } else {
                uiMsg = msg;
            }
            return uiMsg;
        }

        /**
         * Push-style summary: the type title, then " - " and the subtype's text with HTML
         * stripped, or the bare title when that text is empty. exChangeMsg must be set and the
         * part for its subtype already parsed, as only SMeeting checks for null. Example: a Url
         * message with url x gives "Url - x".
         */
        public String getUiMsg() {
            String ret;
            switch (exChangeMsg.chatSubType) {
                case None:
                case Unknown:
                    ret = exChangeMsg.chatSubType == ChatSubType.Unknown ? ("This message not supported in this version - " + exChangeMsg.subType) : "";
                    break;

                case Sticker:
                    ret = "Sticker";
                    break;

                case Emoticon:
                    ret = emojicon.getEmoji();
                    break;

                case ContactShare:
                    ret = shareContact.getDisplayPushMsg();
                    break;

                case LocationShare:
                    ret = shareLocation.getDisplayPushMsg();
                    break;

                case CopyQuote:
                    ret = quoteMsg.replyMsg;
                    break;

                case Forward:
                    if (forwardedMsg.type == ChatType.Msg) {
                        ret = forwardedMsg.forwardMsg;
                    } else {
                        ret = forwardedMsg.type.getTitle();
                    }
                    break;

                case Reply:
                    ret = replyMsg.replyChatMsg;
                    break;

                case SMeeting:
                    if (scheduleMeeting != null) {
                        ret = "Scheduled Meeting - " + scheduleMeeting.title;
                    } else {
                        ret = "Scheduled Meeting";
                    }
                    break;

                case Url:
                    ret = urlMsg.url;
                    break;

                default:
                    ret = "";
                    break;
            }
            return TextUtils.isEmpty(ret) ? type.getTitle() : (type.getTitle() + " - " + Html.fromHtml(ret).toString());
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        /**
         * False for null; otherwise an exact match with the stored extra, which starts as "".
         */
        public boolean isExtra(String extra) {
            if (extra != null) {
                return this.extra.equals(extra);
            } else {
                return false;
            }
        }

        /**
         * Deletes slide0.png through slide(slideCount - 1).png under downloadedPath; with the
         * default slideCount of -1 the loop does not run.
         */
        public void deleteDocShareSlides() {
            if (type == ChatType.DocShare) {
                if (ft != null) {
                    for (int idx = 0; idx < ft.slideCount; idx++) {
                        final String slidePath = downloadedPath + "slide" + idx + ".png";
                        FileUtils.deleteFile(slidePath);
                    }
                }
            }
        }

        /**
         * Deletes the file and its thumbnail when forced or when the global
         * mIsRemoveMediaFromSdCard flag is set.
         */
        public void deleteMediaFromSdCard(boolean isForce) {
            if (isForce || mIsRemoveMediaFromSdCard) {
                if (ft != null) {
                    if (TextUtils.isEmpty(ft.path) == false) {
                        FileUtils.deleteFile(ft.path);
                    }
                    if (TextUtils.isEmpty(ft.thumbnailPath) == false) {
                        FileUtils.deleteFile(ft.thumbnailPath);
                    }
                }
            }
        }

        /**
         * The fixed id "encryptionmessage" is what isEncryptionMsg looks for.
         */
        static protected ChatMsg prepareInfoMsg(long at) {
            final ChatMsg info = new ChatMsg();
            info.id = "encryptionmessage";
            info.msgAt = at;
            info.type = ChatType.Info;
            info.msg = Lang.getText("", "Messages to this chat and call are secured with end-to-end encryption");
            return info;
        }

        public boolean isEncryptionMsg() {
            return type == ChatType.Info && id.equals("encryptionmessage");
        }

        public boolean isReviewSubmitted() {
            return (reviewStatus == MocaSettings.ReviewStatus.Submitted);
        }

        /**
         * File messages only lose the compressed flag and their text is left as is. Other messages
         * are decompressed through Moca with the given path argument and the flag cleared, so a
         * second call does nothing.
         */
        public void decompressText(String path) {
            if (isCompressed == false) return;
            if (isFt()) {
                isCompressed = false;
                return;
            }
            isCompressed = false;
            msg = Moca.instance().decompressText(path, id, msg);
        }

        /**
         * Like contains, but without HTML stripping or the info and error exclusion, and it always
         * highlights through formatText's three-argument form; text must be lower case.
         */
        public boolean search(String text) {
            if (text == null || text.trim().length() == 0) {
                return false;
            } else if (isDeleted || isRecalled || isFt() || Sticker.isStickerMsg(msg)) {
                return false;
            } else {
                if (this.msg != null && uiSearchMsg.toLowerCase().contains(text)) {
                    uiMsg = AppUtils.formatText(uiSearchMsg, text, false);
                    return true;
                }
                if (phoneNumber != null && phoneNumber.toLowerCase().startsWith(text)) {
                    return true;
                }
                if (displayName != null) {
                    final String[] arr = displayName.toLowerCase().split(" ");
                    for (String item : arr) {
                        if (item.startsWith(text)) {
                            uiDisplayName = AppUtils.formatText(displayName, text, false);
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public boolean isQueued() {
            return (status == ChatStatus.Queued);
        }

        /**
         * Expands an exchange message of type 0 into the matching ChatMsg part and type. An object
         * in exChangeMsg.obj of the right class is used as is; otherwise the body is parsed with
         * the true flag. Forwarded locations, contacts, URLs and, with the config flag, meetings
         * carry base64 inner text, decoded here. Unknown keeps its type, sets a not-supported
         * uiMsg and verNotSupported; None changes nothing.
         */
        public void exChangeNormalize() {
            if (exChangeMsg.type != 0) {
                return;
            }

            switch (exChangeMsg.chatSubType) {
                case Sticker:
                    if (exChangeMsg.obj instanceof Sticker) {
                        sticker = (Sticker) exChangeMsg.obj;
                    } else {
                        sticker = Sticker.get(exChangeMsg.msg);
                    }
                    type = ChatType.Sticker;
                    break;

                case Emoticon:
                    if (exChangeMsg.obj instanceof Emojicon) {
                        emojicon = (Emojicon) exChangeMsg.obj;
                    } else {
                        emojicon = Emojicon.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.Emoticon;
                    break;

                case ContactShare:
                    if (exChangeMsg.obj instanceof ShareContact) {
                        shareContact = (ShareContact) exChangeMsg.obj;
                    } else {
                        shareContact = ShareContact.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ShareContact;
                    break;

                case LocationShare:
                    if (exChangeMsg.obj instanceof ShareLocation) {
                        shareLocation = (ShareLocation) exChangeMsg.obj;
                    } else {
                        shareLocation = ShareLocation.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ShareLocation;
                    break;

                case CopyQuote:
                    if (exChangeMsg.obj instanceof QuoteMsg) {
                        quoteMsg = (QuoteMsg) exChangeMsg.obj;
                    } else {
                        quoteMsg = QuoteMsg.get(this, true, exChangeMsg.msg);
                    }
                    type = ChatType.CopyQuote;
                    break;

                case Forward:
                    if (exChangeMsg.obj instanceof ForwardMsg) {
                        forwardedMsg = (ForwardMsg) exChangeMsg.obj;
                    } else {
                        forwardedMsg = ForwardMsg.get(true, exChangeMsg.msg);
                    }
                    if (forwardedMsg != null && (forwardedMsg.type == ChatType.ShareLocation || forwardedMsg.type == ChatType.ShareContact || (AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX && forwardedMsg.type == ChatType.ScheduleMeeting) || forwardedMsg.type == ChatType.Url)) {
                        forwardedMsg.forwardMsg = AppUtils.base64Decode(forwardedMsg.forwardMsg);
                    }
                    if (forwardedMsg != null) {
                        isForwarded = true;
                    }
                    type = ChatType.ForwardMessage;
                    break;

                case Reply:
                    if (exChangeMsg.obj instanceof ReplyMsg) {
                        replyMsg = (ReplyMsg) exChangeMsg.obj;
                    } else {
                        replyMsg = ReplyMsg.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ReplyMessage;
                    break;

                case SMeeting:
                    if (exChangeMsg.obj instanceof ScheduleMeeting) {
                        scheduleMeeting = (ScheduleMeeting) exChangeMsg.obj;
                    } else {
                        scheduleMeeting = ScheduleMeeting.get(true, exChangeMsg.msg);
                    }
                    type = ChatType.ScheduleMeeting;
                    break;

                case Url:
                    if (exChangeMsg.obj instanceof UrlMsg) {
                        urlMsg = (UrlMsg) exChangeMsg.obj;
                    } else {
                        urlMsg = UrlMsg.get(true, exChangeMsg.msg);
                    }
                    uiMsg = exChangeMsg.msg;
                    type = ChatType.Url;
                    break;

                case Unknown:
                    uiMsg = ChatSubType.Unknown.getTitle() + " - " + exChangeMsg.subType;
                    verNotSupported = true;
                    break;
            }
        }

        /**
         * Sets uiMsg for display and copies it to uiSearchMsg, which contains and search read. The
         * first present part decides. File messages only get a readable size and, for audio, a
         * duration, and keep their uiMsg. hyperLinkState is worked out on the first call and
         * reused. Plain text that is not a link becomes HTML with the bold, underline and italic
         * flags; link text leaves uiMsg as it was.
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
                if (hyperLinkState == -1) {
                    hyperLinkState = (HyperlinkUtil.isHyperLink(quoteMsg.replyMsg)) ? 1 : 0;
                }
                uiMsg = quoteMsg.replyMsg;
            } else if (forwardedMsg != null) {
                if (forwardedMsg.type == ChatType.ShareLocation) {
                    if (shareLocation == null) {
                        shareLocation = ShareLocation.get(true, forwardedMsg.forwardMsg);
                    }
                    if (shareLocation != null) {
                        uiMsg = shareLocation.getDisplayMsg();
                    } else {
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
                // Meeting text keeps only the part before the first "----------".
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
         * Matches the constant name, e.g. "PDF", not the title "pdf"; anything else gives None.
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

    /**
     * Progress and location of one file transfer. A name containing "_thumbnail." sets
     * thumbnailTotal and leaves total at -1; any other name sets total instead.
     */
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

        /**
         * For a local file: name and size come from disk when it exists, otherwise the path
         * doubles as the name and both sizes stay -1.
         */
        public FileTransfer(boolean isUpload, String path) {
            this.isUpload = isUpload;
            this.path = path;
            this.mimeType = FileUtils.getMimeType(this.path, false);
            this.fileExt = FileUtils.getFileExt(this.path);
            docType = FileUtils.getDocType(fileExt);
            File f = new File(path);
            if (f.exists()) {
                this.name = f.getName();
                if (name.contains("_thumbnail.")) {
                    this.thumbnailTotal = f.length();
                } else {
                    this.total = f.length();
                }

            } else {
                this.name = this.path;
            }

        }

        /**
         * From SDK file info. status is lower-cased with null treated as "", and "complete" marks
         * the transfer complete, which also sets transferred to total. uiTotal is derived from
         * total.
         */
        public FileTransfer(MOCA_FILE_INFO fileInfo) {
            this.id = fileInfo.id;
            this.isUpload = fileInfo.isUpload;
            this.path = fileInfo.path;
            this.status = fileInfo.status;
            this.status = this.status == null ? "" : this.status;
            this.status = this.status.toLowerCase();
            isCompleted = this.status.equalsIgnoreCase("complete");

            this.name = fileInfo.name;
            fileExt = FileUtils.getFileExt(name);
            docType = FileUtils.getDocType(fileExt);

            String identifier = "_thumbnail.";
            if (name.contains(identifier)) {
                this.thumbnailTotal = fileInfo.size;
            } else {
                this.total = fileInfo.size;
            }

            // images larger than 4 MB are compressed and the compressed copy is used
            ChatType ct = getChatType(path);
            // The compression runs in this constructor on the calling thread, and path then points
            // to the compressed copy while total keeps the original size.
            if (ct == ChatType.FtImage) {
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
                transferred = total;
            }
        }

        /**
         * Classifies by the MIME type FileUtils gives for the path: image, audio or video when the
         * type contains that word, tested in that order, FtFile for any other non-empty type and
         * None for an empty one.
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

    /**
     * A conversation: messages holds the loaded messages, recentMessages the latest ones for the
     * list row, and lastChatMsg the one normalize summarizes.
     */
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
         * Copy constructor. The message lists are new lists holding the same ChatMsg objects.
         * lastChatMsg is a fresh copy of the last recent message and msgAt its time; without
         * recent messages a group uses its creation time unless that is -1. groupCreatedAt is
         * copied only for groups.
         */
        public ChatHistory(ChatHistory chat) {

            this.sessionId = chat.sessionId;
            this.phoneNumber = chat.phoneNumber;
            this.displayName = chat.displayName;
            this.presence = chat.presence;
            this.isGroup = chat.isGroup;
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
         * Groups take name, enabled state and picture from AppDataManager's group, and a missing
         * group leaves them unchanged. For one-to-one chats a non-empty displayName argument wins
         * and ends the method; otherwise the contact, looked up by number when null, supplies
         * name, pictures, presence and whether it is known.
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
         * True when a group has at least one message that is not Info; always false for one-to-one
         * chats.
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
         * The first message with clearChatTime set, or null.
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
         * searchString must be lower case. A name prefix or word prefix matches, otherwise a
         * phone-number substring; for example "an" matches "Joanna Anderson" through the second
         * word.
         */
        public boolean contains(String searchString, boolean updateUiString) {
            if (null == searchString || searchString.trim().length() == 0) {
                return false;
            }
            if (null != displayName) {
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
                return phoneNumber.toLowerCase().contains(searchString);
            }
            return false;
        }

        /**
         * Prepares the list row. An empty, non-file last message shows only a time, and only in
         * groups. Otherwise the last message is decompressed and classified first, and uiMsg
         * becomes the meeting title, the URL or the text. Messages from the last 90 days show a
         * chat time and older ones a date, and a ttl adds " *".
         */
        public void normalize() {

            if (TextUtils.isEmpty(displayName)) {
                displayName = this.phoneNumber;
            }

            uiDisplayName = displayName;
            uiMsg = "";
            if (lastChatMsg != null) {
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
                    if (lastChatMsg.msgAt >= mils - 7776000000L) {
                        uiMsgAt = AppUtils.formattedChatTime(lastChatMsg.msgAt, false);
                    } else {
                        uiMsgAt = AppUtils.formatLocaleDate(lastChatMsg.msgAt);
                    }
                }

                if (!TextUtils.isEmpty(lastChatMsg.ttl)) {
                    uiMsgAt += " *";
                }
            }
        }

        /**
         * Paths of attached files that still exist, in message order.
         */
        public List<String> toEmailChatFiles() {
            List<String> fileNames = new ArrayList<>();
            for (ChatMsg cm : this.messages) {
                if (null != cm.ft) {
                    if (FileUtils.isValidFile(cm.ft.path)) {
                        fileNames.add(cm.ft.path);
                    }
                }
            }
            return fileNames;
        }

        /**
         * Joins every message's export line without attachments, so file messages show <Media
         * omitted>.
         */
        public String toEmailChat() {
            StringBuilder sb = new StringBuilder();
            for (ChatMsg chatMsg : this.messages) {
                sb.append(chatMsg.toEmailChat(false));
            }

            return sb.toString();
        }

        /**
         * The count comes from MocaBridge, keyed by gid for groups and by phoneNumber otherwise.
         */
        public void updateUnreadCount(String localImId) {
            unreadCount = 0;

            unreadCount = MocaBridge.getUnreadCount(isGroup, isGroup ? gid : phoneNumber);
        }

        /**
         * False only when the single message is a clear-chat marker; in every other case, an empty
         * list included, true.
         */
        public boolean addEncryptionMessageForPrepareData() {
            return !(messages.size() == 1 && messages.get(0).clearChatTime != -1);
        }

        /**
         * Decompresses and classifies every loaded message; the list is rebuilt with the same
         * objects in the same order.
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
        }

        /**
         * Linear search by message id.
         */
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
         * Leaves lastChatMsg unchanged when there are no messages.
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
	public enum FragmentType{
		None,
		Registration,
		Conferences,
		Calls,
		Chats,
		ArchivedChats,
		Contacts,
		InviteContact,
		ContactMap,
		CallView,
		ChatView,
		StarMessages,
		MyStatusList,
		MyStatusPlayer,
		MyStatusCompose,
		MyStatusUpdate,
		MyStatusViewer,
		MyStatusCrop,
        ContactsPicker,
		ConfPartyList,
		CreateMeeting,
		ProfileFullImage,
		Camera2Capture,
		Status,
		Settings,
		About,
		Profile,
        Input,
		BuddyProfile,
		GroupParticipants,
		ActiveSessions,
		ChatInfo,
		AppOutOfDate,
		Gallery,
		ProfileGallery,
		MediaViewer,
		DocShare,
		GeoMapView,
		Whiteboard,
		DoNotDisturb,
		ScreenShare,
		PredefinedText,
		ClubbedImages,
		PicInPic,
		ServerNotification,
		ImagePreview,
		UpdatedPolicy,
		ImageScribble,
		CountryCodePicker,
		QRScanner,
        CallLogView,
        UnknownAccess,
		ChatBackup,
		RegisteredUsers
	}

	public enum BriveRaState {
		None,
		NewRegister,
		RequiredAuthCode,
		ChangeNumber,
		Registered,
		LoggedIn
	}

	/**
	 * A group as reported by the SDK; amIAdmin compares ownerNumber with the logged-in user.
	 */
	public static class MyGroup {
		public String id;
		public String name;
		public String ownerNumber;
		public boolean isEnabled;
		public boolean isDeleted;
		public long createdAt;
		public String downloadedPath;
		public MOCA_GROUP_ROLE role;
		public MyGroup(MOCA_GROUP_CONTACT contact) {
			id = contact.groupId;
			name = contact.groupName;
			ownerNumber = contact.mobileNo;
			isEnabled = contact.isEnabled;
			isDeleted = contact.isDeleted;
			role = contact.role;
			downloadedPath = contact.picturePath;
			createdAt = contact.createdAt;
		}
		public void normalize() {
			if (TextUtils.isEmpty(name))
				name = ownerNumber;
		}
		public boolean amIAdmin() {
			return MainActivity.isSelf(ownerNumber);
		}
		/**
		 * Asks Moca for the members of groupId, which need not be this object's id, and returns
		 * the first non-participant role found for contactNumber. No member list, no match or a
		 * plain participant gives MOCA_GROUP_ROLE_PARTICIPANT.
		 */
		public MOCA_GROUP_ROLE getContactRoleOfGroup(String groupId, String contactNumber) {
			List<MOCA_GROUP_CONTACT> contacts = Moca.instance().getContactsByGroupId(groupId);
			if (contacts == null || contacts.size() == 0)
				return MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
			for (int i = 0; i < contacts.size(); i++) {
				MOCA_GROUP_CONTACT contact = contacts.get(i);
				if (contactNumber.equals(contact.mobileNo)) {
					if (contact.role != MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT) {
						return contact.role;
					}
				}
			}
			return MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;
		}

		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * A contact or group as shown in lists. normalize fills the ui fields, and hashColor gives
	 * each number a fixed color from AppUtils.CONF_PARTY_COLORS.
	 */
	public static class MyContact implements Serializable {
		public long contactId = -1;
		public String groupRole = "";
		public String displayName = "";
		public String phoneNumber = "";
		public String tempGroupNumber = "";
		public String type = "";
		public String photoUri = "";
		public String downloadedPath = "";
		public String extras;
		public int extraOptResId = -1;
		public String email = "";
		public boolean isGroup = false;
		public boolean isGroupDisabled = false;
		public boolean isDeleted = false;
		public boolean historyOn = false;
		public String gid = "";
		public String presence = "";
		public String statusMsg = "";
		public long lastSeenAt;
		public String starredImId = "";
		public MOCA_GROUP_ROLE role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT;


		public String uiListViewTitle = "";
		public String uiDisplayName = "";
		public String uiCustomMsg = "";
		public String uiType = "";
		public boolean isFavorite;
		public boolean isActive = true;
		public boolean isTemp = false;
		public boolean isBlast = false;
		public boolean isContactDisabled = false;
		public boolean iAmBlocked;
		public boolean invite = false;
		public int abContactId = -1;
		public String uiLastSeenAt = "";
		public int hashColor = -1;
		public boolean isAbContact;
		public boolean isServerContact;
		public boolean isBlocked;
		public String searchQryStr;
		public MyContact() {
		}
		public MyContact(MOCA_GROUP_CONTACT groupContact) {
			displayName = groupContact.groupName;
			phoneNumber = groupContact.mobileNo;
			downloadedPath = groupContact.picturePath;
			historyOn = groupContact.historyOn;
			isGroupDisabled = !groupContact.isEnabled;
			role = groupContact.role;
		}
		/**
		 * With isActiveForRefresh only name, number and type are copied and the rest keeps its
		 * defaults. Otherwise pictures, flags and presence are copied as well; when this contact
		 * has blocked the user, the download path is skipped and presence is forced to the offline
		 * text.
		 */
		public MyContact(boolean isActiveForRefresh, MOCA_CONTACT mocaContact) {
			displayName = mocaContact.displayName;
			phoneNumber = mocaContact.mobileNo;
			type = mocaContact.type;
			if (isActiveForRefresh)
				return;
			if (!mocaContact.iAmBlocked)
				downloadedPath = mocaContact.downloadPath;
			photoUri = mocaContact.photoUri;
			isAbContact = mocaContact.isAbContact;
			isServerContact = mocaContact.isServerContact;
			isBlocked = mocaContact.isBlocked;
			presence = mocaContact.presence;
			statusMsg = mocaContact.statusMsg;
			lastSeenAt = mocaContact.lastSeenAt;
			iAmBlocked = mocaContact.iAmBlocked;
			if (iAmBlocked) {
				presence = Lang.getText("D11"/*offline*/, "Offline"/*offline*/);
			}
			// The color index is abs(hashCode) modulo the palette size, e.g. a hash of 27 with ten
			// colors picks index 7.
			if (hashColor == -1) {
				int hcode = Math.abs(phoneNumber.hashCode());
				hashColor = AppUtils.CONF_PARTY_COLORS[hcode % AppUtils.CONF_PARTY_COLORS.length];
			}
		}


		/**
		 * Fills display fields: the name falls back to the number, uiType is the lower-cased type
		 * or the "mobile" text, which is then also stored in type, the literal text "null" in
		 * photoUri becomes a real null, and hashColor is set when still -1.
		 */
		public void normalize() {
			if (TextUtils.isEmpty(displayName))
				displayName = phoneNumber;
			uiDisplayName = displayName;
			if (!TextUtils.isEmpty(statusMsg))
				uiCustomMsg = statusMsg;
			else
				uiCustomMsg = "";
			if (!TextUtils.isEmpty(type))
				uiType = type.toLowerCase();
			else
				type = uiType = Lang.getText("V181"/*mobile*/, "mobile"/*mobile*/);
			if (photoUri != null && photoUri.equals("null"))
				photoUri = null;
			uiLastSeenAt = AppUtils.formattedLogTime(lastSeenAt);
			if (hashColor == -1) {
				int hcode = Math.abs(phoneNumber.hashCode());
				hashColor = AppUtils.CONF_PARTY_COLORS[hcode % AppUtils.CONF_PARTY_COLORS.length];
			}
		}
		/**
		 * A name matches when it contains the query anywhere; otherwise the phone number must
		 * contain it. searchQuery must be lower case.
		 */
		public boolean contains(String searchQuery, boolean apply) {

			if (searchQuery == null || searchQuery.trim().length() == 0)
				return false;
			if(displayName!=null) {
				if (displayName.toLowerCase().contains(searchQuery)) {
					if (apply)
						uiDisplayName = AppUtils.formatText(displayName, searchQuery);
					return true;
				}
				String[] parts = displayName.toLowerCase().split(" ");
				for (String s : parts) {
					if (s.startsWith(searchQuery)) {
						if (apply)
							uiDisplayName = AppUtils.formatText(displayName, searchQuery);
						return true;
					}
				}
			}
			return phoneNumber != null ? phoneNumber.contains(searchQuery) : false;
		}
		/**
		 * Address-book contacts are always known; otherwise temp, deleted and invite contacts are
		 * not.
		 */
		public boolean isKnownContact(){
			if(isAbContact)
				return true;
			if(isTemp || isDeleted || invite){
				return false;
			}
			return true;
		}
		/**
		 * Checks only deleted or temp contacts that are not groups and are still active. If
		 * AppDataManager lists the number as an invite contact, this one becomes inactive, takes
		 * that name and, when updatedb is set, is saved back.
		 */
		public void	checkInviteContact(boolean updatedb) {
			if (!(isDeleted || isTemp))
				return;
			if (isGroup || !isActive)
				return;
			MyContact fromMyDb = AppDataManager.getInstance().isInviteContact(phoneNumber);
			if (fromMyDb != null) {
				isActive = false;
				displayName = fromMyDb.displayName;
				if (updatedb)
					AppDataManager.getInstance().setContact(this);
			}
		}
		public String getDisplayName() {
			return !TextUtils.isEmpty(displayName) ? displayName : phoneNumber;
		}
		/**
		 * Maps presence text, ignoring case: online 1, busy 2, away 3, anything else 4.
		 */
		public int getPresenceInt(){
			int uipresence = 4;
			String value = presence.toLowerCase();
			switch (value){
				case "online":
					uipresence = 1;
					break;
				case "busy" :
					uipresence = 2;
					break;
				case "away" :
					uipresence = 3;
					break;
				default:
					uipresence = 4; //offline
					break;
			}
			return uipresence;
		}
		/**
		 * Change test that handles null: true when the new value differs, with null and null
		 * counting as equal.
		 */
		public boolean isNewPresence(String presence1) {
			if (this.presence == null) {
				return presence1 == null ? false : true;
			}
			return !this.presence.equals(presence1);
		}
		public boolean isNewStatusMsg(String statusMsg1) {
			if (statusMsg == null) {
				return statusMsg1 == null ? false : true;
			}
			return !statusMsg.equals(statusMsg1);
		}

		/**
		 * nameWithYou true uses the user's own display name; false uses the translated "You".
		 */
		public static MyContact getSelf(boolean nameWithYou) {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.displayName = nameWithYou? MainActivity.mLoginInfo.displayName : Lang.getText("V394"/*You*/, "You"/*You*/);
			contact.presence = ""+MainActivity.mLoginInfo.presence;
			return contact;
		}
		/**
		 * A header row whose name and number are both the title text.
		 */
		public static MyContact getListViewTitle(String uiListViewTitle_) {
			MyContact contact = new MyContact();
			contact.uiListViewTitle = uiListViewTitle_;
			contact.phoneNumber = uiListViewTitle_;
			contact.displayName = uiListViewTitle_;
			return contact;
		}

		/**
		 * True only for the temp, self-owned "Blast message" entry that getBlastMsgContact
		 * creates.
		 */
		public boolean isBlastMsgContact() {
			if (MainActivity.isSelf(phoneNumber) && displayName != null) {
				if (isTemp) {
					return displayName.equals("Blast message");
				}
			}
			return false;
		}

		public static  MyContact getBlastMsgContact() {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.displayName = "Blast message";
			contact.uiDisplayName = "Blast message";
			contact.isTemp = true;
			contact.isBlast = true;
			return contact;
		}

		/**
		 * A temp blast entry per title; gid is derived from the title by AppUtils.getTempGid.
		 */
		public static MyContact getBlastGroupMsgContact(String title) {
			MyContact contact = new MyContact();
			contact.phoneNumber = MainActivity.mLoginInfo.mobileNo;
			contact.uiDisplayName = title;
			contact.displayName = title;
			contact.isTemp = true;
			contact.isBlast = true;
			contact.gid = AppUtils.getTempGid(title);
			return contact;
		}

		/**
		 * Any presence other than offline counts as online. An offline or null presence still
		 * counts as online when lastSeenAt is 0 or less.
		 */
		public boolean isOnline() {
			if (presence != null && !presence.equalsIgnoreCase("offline"))
				return true;
			return lastSeenAt > 0 ? false : true;
		}
		@Override
		public String toString() {
			return "";
		}
	}
	public static class AddrBookContact implements Serializable {

		public long contactId = -1;
		public String displayName = "";
		public String phoneNumber = "";
		public String type = "";
		public String photoUri = "";
		public long deletedAt = -1;
		@Override
		public String toString() {
			return null;
		}
		/**
		 * Compares name, number, type and contactId; photoUri and deletedAt are not compared, and
		 * a null field on this side throws.
		 */
		public boolean isEquals(AddrBookContact contactToCompare) {
			if (contactToCompare == null)
				return false;
			if (!displayName.equals(contactToCompare.displayName))
				return false;
			if (!phoneNumber.equals(contactToCompare.phoneNumber))
				return false;
			if (!type.equals(contactToCompare.type))
				return false;
			if (contactId != contactToCompare.contactId)
				return false;

			return true;
		}
	}

	public static class CustomPair<F, S> implements Serializable {
		public final F first;
		public final S second;
		public CustomPair(F first, S second){
			this.first = first;
			this.second = second;
		}
		@Override
		public String toString() {
			return "";
		}
	}

	/**
	 * The logged-in user's account plus app-side state such as version checks and SDK progress.
	 */
	public static class LoginInfo extends MOCA_LOGIN_USER {
		public boolean broadcastGeo = true;
		public String callRouteType = "relay";
		public boolean isReadReceiptOn = true;

		public boolean isStartWithChatPage = true;
		public boolean isUnreadChats = false;
		public LoginInfo() {
		}
		/**
		 * Copies the identity fields from the SDK login and resets subscribe.
		 */
		public LoginInfo(MOCA_LOGIN_USER mocaLogin) {
			ccode = mocaLogin.ccode;
			mobileNo = mocaLogin.mobileNo;
			displayName = mocaLogin.displayName;
			email = mocaLogin.email;
			time = mocaLogin.time;

			mapUrl = mocaLogin.mapUrl;
			subscribe.reset();
		}
		/**
		 * Removes every occurrence of "+" followed by ccode, e.g. "+15551234" with ccode "1" gives
		 * "5551234".
		 */
		public String mobileNoWithoutCCode() {
			return mobileNo.replace("+"+ccode, "");
		}
		public String getStatusMsg() {
			return TextUtils.isEmpty(statusMsg) ? AppCommon.getDefaultStatusMsg() : statusMsg;
		}
		public MocaSettings.MOCA_SUBSCRIBE subscribe = new MocaSettings.MOCA_SUBSCRIBE();
		/**
		 * Copies into the existing subscribe object; null is ignored.
		 */
		public void setSubscription(MocaSettings.MOCA_SUBSCRIBE subscribe) {
			if (subscribe == null) {
				return;
			}
			this.subscribe.set(subscribe);
		}

		public boolean isLocationSent = false;
		public boolean isDelayRequestedOnLogin = false;
		public String selfPicPath = "";

		/**
		 * An empty message falls back to the default download prompt.
		 */
		public void setClientVersionInfo(String statusCode, String versionType, String message) {

			versionStatusCode = statusCode;
			this.versionType = versionType;
			if (!TextUtils.isEmpty(message)) {
				versionMsg = message;
			} else {
				versionMsg = "Please download the latest version";
			}
		}
		public MOCA_USER_PRESENCE preCallPresence = MOCA_USER_PRESENCE.Online;
		public SdkStateIndicator sdkStateIndicator = SdkStateIndicator.None;
		public boolean isWebServerRestReady = false;

		/**
		 * Needs an active login and a positive latestVerCode; then any code different from
		 * versionCode counts as available, higher or lower.
		 */
		public boolean isLatestVerAvailable(int versionCode) {
			if (!IsActive) {
				return false;
			}
			if (latestVerCode <=0) {
				return false;
			}
			return (latestVerCode == versionCode) ? false : true;
		}
		public int latestVerCode = -1;
		public String latestVerName = "";
		public String versionStatusCode = "";
		public String versionType = "";
		public String versionMsg = "Please download the latest version";

		/**
		 * Three counters read from SharedPref under the same keys as KEY_CLIENT_LAUNCH_COUNT,
		 * KEY_CLIENT_SUCCESS_LOGGED_IN_COUNT and KEY_CLIENT_FAILED_CONNECTION_COUNT, joined by
		 * "|", e.g. "12|10|2".
		 */
		public String getLoginStats() {
			return SharedPref.read("KCLC", 0, false)
					+"|"+SharedPref.read("KCSLIC", 0, false)
					+"|"+SharedPref.read("KCFCC", 0, false);
		}
		/**
		 * Contact, group and IM counts from private_userStats, joined by "|".
		 */
		public String getSessionStats() {
			return private_userStats.getContacts()
					+"|"+private_userStats.getGroups()
					+"|"+private_userStats.getIms();
		}
		/**
		 * Clears identity and the active flag; version, presence and subscription fields keep
		 * their values.
		 */
		public void reset() {
			mobileNo = "";
			ccode = "";
			ccode = "";
			IsActive = false;
			deviceName = "";
			email = "";
			displayName = "";
		}
	}

	public enum UISTATE {
		NONE,
		IDLE,
		ACTIVE,
		EXIT
	}

	public enum MuteFor {
		Hours8("", "8 hours"),
		Weeks1("", "1 week"),
		Year1("", "1 year");

		private final String langKey;
		private final String title;
		private MuteFor(String key, String text) {
			langKey = key;
			title = text;
		}
		public String getDisplay() {
	    	 return Lang.getText(langKey, title);
	     }
	}
}
