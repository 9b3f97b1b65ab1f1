/*
 * Represents a scheduled meeting shared in chat and converts between stored meeting records,
 * outgoing message text and on-screen text. getSendMsg produces either a base64 smeeting tag block
 * or, when AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX is off, a legacy HTML template followed by a
 * base64 id block. get and isMeetingMsg send incoming text to parse. parse reads the legacy
 * template by meeting id or by label scraping, and reads other exchange text by its smeeting tags.
 * parse also sets uiTime, which getDisplayMsg shows.
 */
package com.ixrofen.apputils;

import android.text.Html;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;

public class ScheduleMeeting {
    private static final String TAG = "ScheduleMeeting";
    /**
     * host is a display name when built from a stored record, otherwise the given or parsed value.
     * uiTime is filled only by parse.
     */
    public String title, host, uiTime;
    public String id;
    /**
     * Stays -1 when a parsed message has no usable stime.
     */
    public long startTime;
    /**
     * Left false by Java's default unless a stored meeting backs this object.
     */
    public boolean isActive;

    /**
     * Resolves host in this order: the logged-in user's name, then the contact's name, then the
     * raw host value.
     */
    public ScheduleMeeting(AppCommon.MeetingInfo meetingInfo) {
        this.title = meetingInfo.title;
        if (MainActivity.isSelf(meetingInfo.host)) {
            this.host = MainActivity.mLoginInfo.displayName;
        } else {
            AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(meetingInfo.host);
            if (mc != null) {
                this.host = mc.displayName;
            } else {
                this.host = meetingInfo.host;
            }
        }
        this.startTime = meetingInfo.startTime;
        this.id = meetingInfo.id;
        isActive = true;
    }

    /**
     * isActive becomes true only when AppDataManager has a meeting under this id. The given title,
     * host and time are kept even then.
     */
    public ScheduleMeeting(String id, String title, String host, long startTime) {
        this.title = title;
        this.host = host;
        this.startTime = startTime;
        this.id = id;
        AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(id);
        if (meetingInfo != null) {
            isActive = true;
        }
    }

    /**
     * Rich text separates title, host and uiTime with <br/>. Plain text adds a Meeting header line
     * and uses newlines. A missing title or host gives a fixed notice instead.
     */
    public String getDisplayMsg(boolean isPlainText) {
        String msg = "";
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(host)) {
            msg = "Schedule meeting";
            msg += "<br/>This message not supported in this version";
        } else {
            if (!isPlainText) {
                msg += title;
                msg += "<br/>";
                msg += host;
                msg += "<br/>";
                msg += uiTime;
            } else {
                msg += "Meeting";
                msg += "\n";
                msg += title;
                msg += "\n";
                msg += host;
                msg += "\n";
                msg += uiTime;
            }
        }
        return msg;
    }

    /**
     * With the new format on, this returns base64 of the smeeting block and leaves out the id tag
     * when id is empty. Otherwise it returns the legacy template.
     */
    public String getSendMsg() {
        if (AppConfig.ENABLE_SCHEDULE_MEETING_NEW_TX) {
            StringBuilder builder = new StringBuilder();
            builder.append("<smeeting>");
            builder.append("<title>");
            builder.append(title);
            builder.append("</title>");
            builder.append("<host>");
            builder.append(host);
            builder.append("</host>");
            builder.append("<stime>");
            builder.append(startTime);
            builder.append("</stime>");
            if (!TextUtils.isEmpty(id)) {
                builder.append("<id>");
                builder.append(id);
                builder.append("</id>");
            }
            builder.append("</smeeting>");
            return AppUtils.base64Encode(builder.toString(), true);
        }

        return getOldSendMsg();
    }

    private String getOldSendMsg() {
        // The start time is converted with AppUtils.convertLocalMillisToGMTMillis and labelled
        // GMT, the same form parse shows for stored meetings.
        String time = AppUtils.formatTime("dd/MMM/yy HH:mm", AppUtils.convertLocalMillisToGMTMillis(startTime));
        String sendMsg = "<b>" +
                "----- " + MainActivity.getAppName(2) + " SCHEDULED MEETING -----" +
                "</b><br/>" +
                "<b>Title:</b> " + title +
                "<br/>" +
                "<b>Host:</b> " + host +
                "<br/>" +
                "<b>Start Time:</b> " + time + " GMT" +
                "<br/>" + "----------";
        sendMsg += toXml(true);
        return sendMsg;
    }

    /**
     * Wraps only the id, so id 7 gives <id>7</id> before the optional base64 encoding.
     */
    public String toXml(boolean isBase64Encode) {
        StringBuilder builder = new StringBuilder();
        builder.append("<id>");
        builder.append(id);
        builder.append("</id>");
        String xml = builder.toString();
        if (isBase64Encode) {
            xml = AppUtils.base64Encode(xml, true);
        }
        return xml;
    }

    /**
     * A legacy template counts without being parsed. Other exchange text counts only if parse can
     * build a meeting from it.
     */
    static public boolean isMeetingMsg(AppCommon.ChatMsg chatMsg, String txMsg) {
        if (TextUtils.isEmpty(txMsg)) {
            return false;
        } else if (ChatUtils.isMeetingTemplate(txMsg)) {
            return true;
        } else if (ChatUtils.isExchangeMsg(txMsg)) {
            ScheduleMeeting scheduleMeeting = parse(chatMsg, txMsg, true);
            if (scheduleMeeting != null) {
                return true;
            }
        }
        return false;
    }

    static public ScheduleMeeting get(String txMsg) {
        return get(false, txMsg);
    }

    /**
     * Both branches call parse without a chat message, so the exchange-message unwrapping inside
     * parse is skipped here.
     */
    static public ScheduleMeeting get(boolean excMsgOnly, String txMsg) {
        if (TextUtils.isEmpty(txMsg)) {
            return null;
        } else if (ChatUtils.isMeetingTemplate(txMsg)) {
            return parse(txMsg, false);
        } else if (excMsgOnly || ChatUtils.isExchangeMsg(txMsg)) {
            return parse(txMsg, false);
        }
        return null;
    }

    private static ScheduleMeeting parse(String txMsg, boolean isTxMsg) {
        return parse(null, txMsg, isTxMsg);
    }

    private static ScheduleMeeting parse(AppCommon.ChatMsg chatMsg, String txMsg, boolean isTxMsg) {
        ScheduleMeeting scheduleMeeting = null;
        // For a legacy template, the stored meeting with the embedded id wins, and an unknown id
        // falls back to the labels in the visible text. A template without an id gives null.
        if (ChatUtils.isMeetingTemplate(txMsg)) {
            String msgId = ChatUtils.getMeetingIdFromTemplate(txMsg);
            if (!TextUtils.isEmpty(msgId)) {
                AppCommon.MeetingInfo meetingInfo = AppDataManager.getInstance().getMeeting(msgId);
                if (meetingInfo != null) {
                    scheduleMeeting = new ScheduleMeeting(meetingInfo);
                    String time = AppUtils.formatTime("dd/MMM/yy HH:mm", AppUtils.convertLocalMillisToGMTMillis(scheduleMeeting.startTime));
                    scheduleMeeting.uiTime = time + " GMT";
                } else {
                    // Unknown meeting: read the fields from the legacy HTML template text
                    txMsg = Html.fromHtml(txMsg).toString();
                    // Each field is the text between its label and the next label, so the labels
                    // have to appear in this order.
                    String title = getTextFromMsg(txMsg, "Title:", "Host:");
                    String host = getTextFromMsg(txMsg, "Host:", "Start Time:");
                    long startTime = -1l;
                    String time = getTextFromMsg(txMsg, "Start Time:", "----------");
                    if (!TextUtils.isEmpty(time)) {
                        // startTime is parsed by AppUtils.formatMeetingTime, while uiTime keeps
                        // the scraped text exactly as shown.
                        startTime = AppUtils.formatMeetingTime(time);
                    }
                    scheduleMeeting = new ScheduleMeeting(msgId, title, host, startTime);
                    scheduleMeeting.uiTime = time;
                }
            }
        } else {
            // When a chat message is given, the inner text comes from its parsed exchange message,
            // or from one parsed out of txMsg.
            if (chatMsg != null) {
                if (chatMsg.exChangeMsg != null) {
                    txMsg = chatMsg.exChangeMsg.msg;
                } else if (!TextUtils.isEmpty(txMsg) && ChatUtils.isExchangeMsg(txMsg)) {
                    AppCommon.ExChangeMsg exChangeMsg = AppCommon.ExChangeMsg.parse(txMsg);
                    if (exChangeMsg != null) {
                        txMsg = exChangeMsg.msg;
                    }
                }
            }
            // <smeeting><title>..</title><host>..</host><id>..</id><stime>..</stime></smeeting>
            String title = MyUtils.getValue(txMsg, "title");
            // Plain tags are tried first. Base64 decoding is tried only when no title tag is
            // found.
            if (TextUtils.isEmpty(title)) {
                txMsg = AppUtils.base64Decode(chatMsg, txMsg);
                title = MyUtils.getValue(txMsg, "title");
            }
            String host = MyUtils.getValue(txMsg, "host");

            // Text with neither a title nor a host is not treated as a meeting.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(host)) {
                return null;
            }

            String id = MyUtils.getValue(txMsg, "id");
            long startTime = -1l;
            String startTimeStr = MyUtils.getValue(txMsg, "stime");
            if (!TextUtils.isEmpty(startTimeStr)) {
                startTime = MyUtils.getLong(startTimeStr, -1l);
            }
            // A block with a host but no id and no title is also rejected.
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(title)) {
                return null;
            }
            scheduleMeeting = new ScheduleMeeting(id, title, host, startTime);
            // The display time uses the pattern dd/MMM/yy HH:mm with a GMT suffix. A missing stime
            // is still formatted, starting from -1.
            String time = AppUtils.formatTime("dd/MMM/yy HH:mm", AppUtils.convertLocalMillisToGMTMillis(scheduleMeeting.startTime));
            scheduleMeeting.uiTime = time + " GMT";
        }
        return scheduleMeeting;
    }

    /**
     * Returns the trimmed text between the first startTag and the first endTag after it. For example,
     * "Title: Plan Host: X" gives "Plan". If either tag is not found, null is returned.
     */
    private static String getTextFromMsg(String textMsg, String startTag, String endTag) {
        if (TextUtils.isEmpty(textMsg)) {
            return null;
        }
        int start = textMsg.indexOf(startTag);
        if (start < 0) {
            return null;
        }
        start += startTag.length();
        // The end tag is searched from just past the start tag, so an earlier occurrence of it is
        // ignored.
        int end = textMsg.indexOf(endTag, start);
        if (end < 0) {
            return null;
        }
        String resultStr = textMsg.substring(start, end);
        if (!TextUtils.isEmpty(resultStr)) {
            resultStr = resultStr.trim();
        }
        return resultStr;
    }

    @Override
    public String toString() {
        return "";
    }
}
