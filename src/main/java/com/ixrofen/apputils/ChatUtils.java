/*
 * Static helpers for the chat layer. They convert the user's *bold*, _italic_ and ~underline~
 * markers into HTML tags for sending, and turn the tags back into markers on receipt. They also
 * build and read base64-wrapped XML control payloads (call conversion, call merge, logout, play
 * tone, low battery, ringing) and recognise special and exchange message kinds. Meeting templates
 * are detected by their header text, decoded from the base64 part after a dashed separator, and
 * sent through Moca sendIM one recipient at a time; each accepted send, like each local info note,
 * is stored through AppDataManager. The file-transfer limits and the server time difference are
 * mutable static state shared by every caller.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon.ChatMsg;
import com.ixrofen.AppCommon.ChatStatus;
import com.ixrofen.AppCommon.ChatSubType;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.ExChangeMsg;
import com.ixrofen.AppCommon.MeetingInfo;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.emoji.emoji.Emojicon;
import com.ixrofen.scribble.Sticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatUtils {
    private static final String TAG = "ChatUtils";
    /**
     * These prefixes are what isSpActionIM tests for, but that method writes the same text as
     * literals, so any change here must be made there too.
     */
    public static final String PREFIX_P2P_TO_GROUP = "p2pconvert";

    public static final String PREFIX_MERGE_CALLS = "mergecalls";

    public static final int MAX_RECENT_IMS_FOR_HISTORY = 10;

    public static final int MAX_VISIBLE_LIST_ITEM = 5;

    public static final int MAX_CUST_PIC_RESOLUTION = 2048; // In Dimension

    public static final String VERSION_NOT_SUPPORTED_MSG = "This message not supported in this version";

    public static long MAX_NATIVE_SYNC_CONTACTS_DAYS = 7; // 7 days

    /**
     * MAX_FT_AVAILABLE_DAYS and MAX_FT_SIZE are not final: setFtCountSize overwrites both, and
     * every reader in the process sees the new values.
     */
    public static long MAX_FT_AVAILABLE_DAYS = 7; // 7 days

    /**
     * Computed in int arithmetic; 86,400,000 ms fits in an int before it is widened to long.
     */
    public static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Byte limit, 104,857,600 by default.
     */
    public static int MAX_FT_SIZE = 100 * 1024 * 1024;

    /**
     * Evaluated once when the class is initialised, from the starting MAX_FT_SIZE: 104857600 /
     * 1048576 = 100.
     */
    public static int MAX_FT_SIZE_IN_MB = MAX_FT_SIZE/(1024 * 1024); //100MB

    /**
     * 1,048,576 bytes.
     */
    public static final int MAX_MYSTATUS_THUMB_IMAGE_REQ_IF_ABOVE_SIZE= 1 * 1024 * 1024;


    /**
     * 86,400 seconds, one day.
     */
    public static final int DOC_SHARE_TTL_IN_SEC = 24 * 60 * 60;


    /**
     * Returns true when msg starts with either special-action prefix, and false for null. The test
     * is case-sensitive and anchored at index 0, so leading spaces make it false.
     */
    public static boolean isSpActionIM (String msg) {
        if (msg == null) {
            return false;
        }
        // Do not create msg. These are Special actions
        if (msg.startsWith("p2pconvert")) {
            return true;
        } else if (msg.startsWith("mergecalls")) {
            return true;
        }
        return false;
    }

    /**
     * Sets the limits from a size in megabytes; for example, sizeMB 50 gives 52,428,800 bytes.
     */
    public static void setFtCountSize(int opt, int sizeMB, int days) {
        MAX_FT_AVAILABLE_DAYS = days;
        MAX_FT_SIZE = sizeMB*1024*1024;
    }

    /**
     * Tags open in the order b, u, i and close in reverse, so they nest: payload "hi" with bold
     * and italic gives "<b><i>hi</i></b>". Line breaks become <br/> only after wrapping. The \r\n
     * alternative is tried first, so a CRLF pair yields one <br/>.
     */
    public static String toHtmlString(String payload, boolean bold, boolean underline, boolean italic) {
        StringBuilder sbHtml = new StringBuilder();
        if (bold) {
            sbHtml.append("<b>");
        }
        if (underline) {
            sbHtml.append("<u>");
        }
        if (italic) {
            sbHtml.append("<i>");
        }
        sbHtml.append(payload);
        if (italic) {
            sbHtml.append("</i>");
        }
        if (underline) {
            sbHtml.append("</u>");
        }
        if (bold) {
            sbHtml.append("</b>");
        }
        String sendingMsg = sbHtml.toString();
        sendingMsg = sendingMsg.replaceAll("(\r\n|\n)", "<br/>");
        return sendingMsg;
    }

    /**
     * Angle brackets in the user's text become numeric entities before wrapping, so they are not
     * read as the b/u/i tags added next; '&' and quotes are left as typed.
     */
    public static String formatImB4Sending(String msg, boolean bold,
                                           boolean underline, boolean italic) {
        msg = msg.replace("<", "&#60;");
        msg = msg.replace(">", "&#62;");
        return ChatUtils.toHtmlString(msg, bold, underline, italic);
    }

    /**
     * Turns *x*, _x_ and ~x~ into <b>, <i> and <u> tags. The text is HTML-encoded, then scanned
     * one char at a time. An opening marker is copied as is and its index in finalString is
     * remembered; the matching closing marker replaces that copy with the open tag and is itself
     * replaced by the close tag. Example: in "a *b* c" the first '*' records index 2 and the
     * second gives "a <b>b</b> c". Markers without a partner stay literal, and newlines become
     * <br/> at the end.
     */
    public static String sendingMsgFormatter (String msg) {
        StringBuilder finalString = new StringBuilder();
        // Net growth per finished pair: "<b>" replacing the one-char marker adds 2, and "</b>"
        // standing in for the closing marker adds 3, so 5 in all. Every other char is copied one
        // for one, so a new opening marker sits at i + totalAddedTags * 5 in finalString.
        int iTagLength = 5;

        // Encoding happens before the scan, so indexes refer to the encoded text, and entities
        // such as &amp; are copied through like ordinary chars.
        msg = TextUtils.htmlEncode(msg);

        try {
            // Each marker kind has an open flag and the finalString index of its pending opening
            // marker, which is -1 when none is pending.
            int totalAddedTags = 0;
            boolean boldOpen=false;
            int bold=-1;
            boolean italicOpen=false;
            int italic=-1;
            boolean underlineOpen=false;
            int underline=-1;
            for (int i = 0; i <msg.length(); i++) {
                String ch = String.valueOf(msg.charAt(i));
                switch (ch) {
                    case "*": {
                        if (boldOpen) {
                            // A marker right after the opening one ("**") is kept literally and
                            // cancels the pending bold, so an empty pair never becomes <b></b>.
                            if (String.valueOf(msg.charAt(i)).equals(String.valueOf(msg.charAt(i - 1)))) {
                                finalString.append(ch);
                            } else {
                                if (totalAddedTags != 0 && bold != 0) {

                                    // An italic or underline marker opened after the bold one
                                    // would straddle </b>, so it is abandoned and later stays a
                                    // literal char. Markers opened before the bold one keep their
                                    // indexes, which remain valid because the edit happens after
                                    // them.
                                    if (italic > 0 && italic > bold) {
                                        italicOpen = false;
                                        italic = -1;
                                    }
                                    if (underline > 0 && underline > bold) {
                                        underlineOpen = false;
                                        underline = -1;
                                    }
                                    // The open tag goes at the remembered index and the close tag
                                    // at the current end, where the closing marker would otherwise
                                    // have been appended.
                                    finalString.replace(bold, bold + 1, "<b>");
                                    finalString.append("</b>");
                                    if (italic > bold) {
                                        italic += iTagLength;
                                    }
                                    if (underline > bold) {
                                        underline += iTagLength;
                                    }
                                } else {
                                    if (italic > 0 && italic > bold) {
                                        italicOpen = false;
                                        italic = -1;
                                    }
                                    if (underline > 0 && underline > bold) {
                                        underlineOpen = false;
                                        underline = -1;
                                    }
                                    finalString.replace(bold, bold + 1, "<b>");
                                    finalString.append("</b>");
                                    if (italic > bold) {
                                        italic += iTagLength;
                                    }
                                    if (underline > bold) {
                                        underline += iTagLength;
                                    }
                                }
                                // Counted only when a pair is converted, which keeps the index
                                // formula right for later opening markers.
                                totalAddedTags++;
                            }
                            boldOpen = false;
                            bold = -1;
                        } else {
                            finalString.append(ch);
                            boldOpen = true;
                            bold = i + (totalAddedTags * iTagLength);
                        }
                        break;
                    }
                    case "_": {
                        if (italicOpen) {
                            if (String.valueOf(msg.charAt(i)).equals(String.valueOf(msg.charAt(i - 1)))) {
                                finalString.append(ch);
                            } else {
                                if (totalAddedTags != 0 && italic != 0) {
                                    // Same rules as the bold case, with italic as the pair being
                                    // closed: bold or underline markers opened after it are
                                    // abandoned.
                                    if (bold > 0 && bold > italic) {
                                        boldOpen = false;
                                        bold = -1;
                                    }
                                    if (underline > 0 && underline > italic) {
                                        underlineOpen = false;
                                        underline = -1;
                                    }
                                    finalString.replace(italic, italic + 1, "<i>");
                                    finalString.append("</i>");
                                    if (bold > italic) {
                                        bold += iTagLength;
                                    }
                                    if (underline > italic) {
                                        underline += iTagLength;
                                    }
                                } else {
                                    if (bold > 0 && bold > italic) {
                                        boldOpen = false;
                                        bold = -1;
                                    }
                                    if (underline > 0 && underline > italic) {
                                        underlineOpen = false;
                                        underline = -1;
                                    }
                                    finalString.replace(italic, italic + 1, "<i>");
                                    finalString.append("</i>");
                                    if (bold > italic) {
                                        bold += iTagLength;
                                    }
                                    if (underline > italic) {
                                        underline += iTagLength;
                                    }
                                }
                                totalAddedTags++;
                            }
                            italicOpen = false;
                            italic = -1;
                        } else {
                            finalString.append(ch);
                            italicOpen = true;
                            italic = i + (totalAddedTags * iTagLength);
                        }
                        break;
                    }
                    case "~": {
                        if (underlineOpen) {
                            if (String.valueOf(msg.charAt(i)).equals(String.valueOf(msg.charAt(i - 1)))) {
                                finalString.append(ch);
                            } else {
                                if (totalAddedTags != 0 && underline != 0) {
                                    // Same rules again for underline: bold or italic markers
                                    // opened after it are abandoned.
                                    if (bold > 0 && bold > underline) {
                                        boldOpen = false;
                                        bold = -1;
                                    }
                                    if (italic > 0 && italic > underline) {
                                        italicOpen = false;
                                        italic = -1;
                                    }
                                    finalString.replace(underline, underline + 1, "<u>");
                                    finalString.append("</u>");
                                    if (bold > underline) {
                                        bold += iTagLength;
                                    }
                                    if (italic > underline) {
                                        italic += iTagLength;
                                    }
                                } else {
                                    if (bold > 0 && bold > underline) {
                                        boldOpen = false;
                                        bold = -1;
                                    }
                                    if (italic > 0 && italic > underline) {
                                        italicOpen = false;
                                        italic = -1;
                                    }
                                    finalString.replace(underline, underline + 1, "<u>");
                                    finalString.append("</u>");
                                    if (bold > underline) {
                                        bold += iTagLength;
                                    }
                                    if (italic > underline) {
                                        italic += iTagLength;
                                    }
                                }
                                totalAddedTags++;
                            }
                            underlineOpen = false;
                            underline = -1;
                        } else {
                            finalString.append(ch);
                            underlineOpen = true;
                            underline = i + (totalAddedTags * iTagLength);
                        }
                        break;
                    }
                    default:
                        finalString.append(ch);
                        break;
                }
            }

        }catch (Exception ex){
            // Any exception during the scan returns the encoded text without marker conversion or
            // <br/> replacement.
            return msg;
        }


        String formattedMsg = finalString.toString();
        // Runs after the scan, so <br/> is never counted in the marker indexes.
        formattedMsg = formattedMsg.replaceAll("(\r\n|\n)", "<br/>");
        return formattedMsg;
    }

    /**
     * Reverses the sending side: each tag, open or close, becomes its marker, and the five
     * entities produced by TextUtils.htmlEncode become characters again; <br/> is left as it is.
     * Example: "<b>a &amp; b</b>" gives "*a & b*". None of the patterns holds regex
     * metacharacters, so replaceAll acts as plain replacement.
     */
    public static String receivingMsgFormatter (String receivedMsg) {

        String formattedMsg = receivedMsg;
        formattedMsg = formattedMsg.replaceAll("<b>", "*");
        formattedMsg = formattedMsg.replaceAll("</b>", "*");
        formattedMsg = formattedMsg.replaceAll("<i>", "_");
        formattedMsg = formattedMsg.replaceAll("</i>", "_");
        formattedMsg = formattedMsg.replaceAll("<u>", "~");
        formattedMsg = formattedMsg.replaceAll("</u>", "~");
        formattedMsg = formattedMsg.replaceAll("&quot;", "\"");
        formattedMsg = formattedMsg.replaceAll("&#39;", "'");
        formattedMsg = formattedMsg.replaceAll("&amp;", "&");
        formattedMsg = formattedMsg.replaceAll("&gt;", ">");
        formattedMsg = formattedMsg.replaceAll("&lt;", "<");
        return formattedMsg;
    }


    /**
     * Each pair of spaces becomes two &nbsp; while single spaces stay, so three spaces give
     * "&nbsp;&nbsp; ". Empty or null input is returned unchanged.
     */
    public static String toHtmlSpace(String s) {
        if(TextUtils.isEmpty(s)) {
            return s;
        }
        while (s.contains("  ")) {
            s = s.replace("  ", "&nbsp;&nbsp;");
        }
        return s;
    }

    public static boolean isSpTypeMsg(final String msg) {
        return isSpTypeMsg(null, msg);
    }

    /**
     * Tries each special kind in turn and returns true at the first one that claims msg, false
     * when none does. cMsg is handed only to the contact, location and quote checks; the meeting
     * check always gets null.
     */
    public static boolean isSpTypeMsg(final ChatMsg cMsg, final String msg) {
        if (Sticker.isStickerMsg(msg)) {
            return true;
        } else if (ShareContact.isContactMsg(cMsg, msg)) {
            return true;
        } else if (ShareLocation.isLocationMsg(cMsg, msg)) {
            return true;
        } else if (QuoteMsg.isQuoteMsg (cMsg, msg)) {
            return true;
        } else if (ForwardMsg.isForwardedMsg(msg)) {
            return true;
        } else if (ReplyMsg.isReplyMsg(msg)) {
            return true;
        } else if (ReplyMsg.isMyStatusReplyMsg(msg)) {
            return true;
        } else if (ScheduleMeeting.isMeetingMsg(null, msg)) {
            return true;
        } else if (UrlMsg.isUrlMsg(msg)) {
            return true;
        } else if (Emojicon.isEmojiMsg(msg)) {
            return true;
        }
        return false;
    }
    /**
     * Builds <p2pconvert><callid>..</callid><confid>..</confid></p2pconvert> and base64-encodes
     * it; getP2pToGroupIds reads it back.
     */
    public static String getP2pToGroupMsg(String callId, String confId) {
        String msg = "<p2pconvert>"
                + "<callid>" + callId + "</callid>"
                + "<confid>" + confId + "</confid>"
                + "</p2pconvert>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }

    /**
     * Returns {callId, confId} in that order, or null if decoding or value extraction throws.
     */
    public static String[] getP2pToGroupIds (String p2pGroupMsg) {
        try {
            String msg = AppUtils.base64Decode(p2pGroupMsg);
            String callId = MyUtils.getValue(msg, "callid");
            String confId = MyUtils.getValue(msg, "confid");
            return new String[] {callId, confId};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same layout as getP2pToGroupMsg, with mergecalls as the root element; getMergeCallsConfId
     * reads it back.
     */
    public static String getMergeCallsMsg(String callId, String confId) {
        String msg = "<mergecalls>"
                + "<callid>" + callId + "</callid>"
                + "<confid>" + confId + "</confid>"
                + "</mergecalls>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }
    /**
     * Returns {callId, confId} at index 0 and 1, or null if decoding or value extraction throws.
     */
    public static String[] getMergeCallsConfId (String p2pGroupMsg) {
        try {
            String msg = AppUtils.base64Decode(p2pGroupMsg);
            String callId = MyUtils.getValue(msg, "callid");
            String confId = MyUtils.getValue(msg, "confid");
            return new String[] {callId, confId};
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLogoutMessage(String deviceId, String whom) {
        String msg = "<logout>" + 
                "<deviceid>" + deviceId + "</deviceid>" +
                "<whom>" + whom + "</whom>" +
                "</logout>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }

    /**
     * Returns {deviceId, whom}. Unlike the call-id readers it has no catch, so a decode or lookup
     * failure propagates to the caller.
     */
    public static String[] getLogoutDetails (String logoutMsg) {
        logoutMsg = AppUtils.base64Decode(logoutMsg);
        String did = MyUtils.getValue(logoutMsg, "deviceid");
        String whom = MyUtils.getValue(logoutMsg, "whom");
        return new String[] {did, whom};
    }

    /**
     * Payload <playtone><deviceid>..</deviceid></playtone>, base64-encoded; getPlayTone returns
     * the device id from it.
     */
    public static String getPlayToneMessage(String deviceId) {
        String msg = "<playtone>" + "<deviceid>" + deviceId + "</deviceid>" + "</playtone>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }

    public static String getPlayTone (String playToneMsg) {
        playToneMsg = AppUtils.base64Decode(playToneMsg);
        String did = MyUtils.getValue(playToneMsg, "deviceid");
        return did;
    }

    /**
     * Pairs with getReceivedLowBatteryPhoneNumber, which decodes the payload and returns its phone
     * element.
     */
    public static String getLowBatteryMessage(String phone) {
        String msg = "<lowbattery>" + "<phone>" + phone + "</phone>" + "</lowbattery>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }

    public static String getReceivedLowBatteryPhoneNumber (String lowBatteryMsg) {
        lowBatteryMsg = AppUtils.base64Decode(lowBatteryMsg);
        String phone = MyUtils.getValue(lowBatteryMsg, "phone");
        return phone;
    }

    /**
     * The payload holds the call id, which getCallIdFrom183RingingMsg reads back.
     */
    public static String getUi183RingingMsg(String phone, String callId) {
        String msg = "<uiringing>"
                + "<callid>" + callId + "</callid>"
                + "</uiringing>";
        msg = AppUtils.base64Encode(msg, true);
        return msg;
    }

    public static String getCallIdFrom183RingingMsg (String ringingMsg) {
        ringingMsg = AppUtils.base64Decode(ringingMsg);
        String callId = MyUtils.getValue(ringingMsg, "callid");
        return callId;
    }

    /**
     * Reads arguments as name, value pairs: ("a","1","b","2") gives {a=1, b=2}. The loop steps by
     * two, so the count must be even; with an odd count, nameValues[i+1] throws
     * ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
     */
    public static HashMap<String, String> prepareInitValues(String ...nameValues) {
        HashMap<String, String> initValues = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i++) {
            initValues.put(nameValues[i], nameValues[i+1]);
            i++;
        }
        return initValues;
    }

    public static void setServerTimeDiff(long currentServerTimeDiff) {
        mServerTimeDiffMs = currentServerTimeDiff;
    }


    public static long getServerTimeDiff() {
        return mServerTimeDiffMs;
    }

    /**
     * Shared static state, 0 until setServerTimeDiff is first called.
     */
    private static long mServerTimeDiffMs = 0;

    /**
     * True only when msg contains the app-specific header and the Title:, Host: and Start Time:
     * labels, anywhere and in any order; msg must not be null.
     */
    public static boolean isMeetingTemplate(String msg) {
        // is Meeting Template
        String header = "----- " + MainActivity.getAppName(2) + " SCHEDULED MEETING -----";
        if (msg.contains(header)) {
            if (msg.contains("Title:")) {
                if (msg.contains("Host:")) {
                    if (msg.contains("Start Time:")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public static MeetingInfo getMeetingFromTemplate(String msg) {
        // The ten-dash separator differs from the five-dash runs in the header, so a template
        // splits into exactly the visible text and the base64 meeting XML. Any other token count
        // gives null. Because split drops trailing empty strings, text that ends in the separator
        // yields one token and also returns null.
        String[] tokens = msg.split("----------");
        if (tokens.length != 2) {
            return null;
        }
        String base64String = tokens[1];
        String meetingXml = AppUtils.base64Decode(base64String);
        MeetingInfo meeting = MeetingInfo.parse(meetingXml);
        return meeting;
    }
    /**
     * Same split as getMeetingFromTemplate, but it reads only the id element from the decoded XML
     * instead of parsing a full MeetingInfo.
     */
    public static String getMeetingIdFromTemplate(String msg) {
        String[] tokens = msg.split("----------");
        if (tokens.length != 2) {
            return null;
        }
        String base64String = tokens[1];
        String meetingXml = AppUtils.base64Decode(base64String);
        String id = MyUtils.getValue(meetingXml, "id");
        return id;
    }

    /**
     * With ENABLE_SCHEDULE_MEETING_NEW_TX on, the meeting text is wrapped as an exchange message
     * of type 0 and subtype SMeeting, and sendMsg parses it back when it starts with <im>. Each
     * participant gets a separate send and so a separate stored record; participants must not be
     * null.
     */
    public static void sendMeetingTemplate(MeetingInfo meeting) {
        ScheduleMeeting sm = new ScheduleMeeting(meeting);
        String msg = sm.getSendMsg();
        if (AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX) {
            ExChangeMsg xMsg = new ExChangeMsg(msg, 0, ChatSubType.SMeeting, "");
            msg = xMsg.toXmlString();
        }
        for (String to : meeting.participants){
            sendMsg(to, msg);
        }
    }


    /**
     * msgId is an out-parameter filled by sendIM and becomes the stored message id. Only a
     * MOCA_STATUS_OK send is recorded locally, with status Sending; any other status leaves no
     * record and reports nothing to the caller.
     */
    private static void sendMsg (String to, String msg) {

        StringBuffer msgId = new StringBuffer();

        MOCA_STATUS_CODE status = Moca.instance().sendIM (msg, to, "", msgId);

        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ChatMsg cMsg = new ChatMsg();
            // A known contact supplies the name details; otherwise the address itself is stored as
            // both number and display name.
            MyContact contact = AppDataManager.getInstance().getMyContact(to);
            if (contact != null) {
                cMsg.setReqContactInfo(contact);
            } else {
                cMsg.phoneNumber = to;
                cMsg.displayName = to;
            }
            cMsg.id = msgId.toString();
            cMsg.msg = msg;
            cMsg.msgAt = System.currentTimeMillis();
            cMsg.type = ChatType.Msg;
            cMsg.status = ChatStatus.Sending;
            // Exchange payloads are unpacked for display. Type 0 with a subtype is normalised by
            // the message object, type 0 without one shows its inner text, and other types keep
            // the raw XML. A payload that fails to parse is flagged and shown as
            // VERSION_NOT_SUPPORTED_MSG.
            if (isExchangeMsg(msg)) {
                cMsg.exChangeMsg = ExChangeMsg.parse(msg);
                if (cMsg.exChangeMsg != null) {
                    if (cMsg.exChangeMsg.type == 0) {
                        if (cMsg.exChangeMsg.chatSubType != ChatSubType.None) {
                            cMsg.exChangeNormalize();
                        } else {
                            cMsg.msg  = cMsg.exChangeMsg.msg;
                        }
                    }
                } else {
                    cMsg.verNotSupported = true;
                    cMsg.msg = VERSION_NOT_SUPPORTED_MSG;
                }
            }
            AppDataManager.getInstance().addChatMsg(cMsg, false);
        }
    }

    /**
     * Adds a local Info entry that is never sent. Its id is "info-" + millis + "-" + phoneNumber,
     * so two notes for one number in the same millisecond get the same id.
     */
    public static void postInfoMsg(String phoneNumber, String infoMsg) {
        ChatMsg cMsg = new ChatMsg();
        cMsg.phoneNumber = phoneNumber;
        cMsg.displayName = phoneNumber;
        cMsg.id = "info-" + System.currentTimeMillis() + "-" + phoneNumber;
        cMsg.msg = infoMsg;
        cMsg.msgAt = System.currentTimeMillis();
        cMsg.type = ChatType.Info;
        cMsg.status = ChatStatus.None;
        AppDataManager.getInstance().addChatMsg(cMsg, false);
    }

    /**
     * One entry per ChatSubType, in enum declaration order, using each value's getValue() text.
     */
    public static List<String> getDefaultPredefinedUiText() {
        ChatSubType[] values = ChatSubType.values();
        List<String> list = new ArrayList<String>();
        for (ChatSubType cs : values) {
            list.add(cs.getValue());
        }
        return list;
    }

    /**
     * Case-sensitive test at index 0, so null or any leading whitespace gives false.
     */
    public static boolean isExchangeMsg(String msg) {
        if (msg != null && msg.startsWith("<im>")) {
            return true;
        }
        return false;
    }
}
