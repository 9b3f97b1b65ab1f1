/*
 * Holds one push notification's routing and content fields, filled either through setters or by
 * parse from an XML document whose root's direct child elements map to fields. After parse, the
 * lower-cased type string drives the classification predicates (message, file, audio, video,
 * silent, server notify). parseSubMsg then rewrites msg in place into short display text, and it
 * depends on parse because subType is only set there. isActiveNotify combines sessionStatus, the
 * endReceived flag, userActionStatus and the parsed timestamp to decide whether a call
 * notification is still current.
 */
package com.ixrofen.fcm;

import android.text.Html;
import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.UnrollXml;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.ForwardMsg;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ReplyMsg;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyFcmInfo implements Serializable {
    private static final String TAG = "MyFcmInfo";

    /**
     * Window of 45,000 ms (45 seconds) within which isActiveNotify still treats a timestamped
     * notification as active.
     */
    static final long ACTIVE_NOTIFY_DURATION_MS = 45000;
    public static final int MAX_DISPLAY_CHARS = 15;
    public boolean handled = false;

    private String msg;
    /**
     * Strings start empty rather than null, and the type predicates call methods on type directly,
     * so type must stay non-null for them to work.
     */
    private String id = "", type = "", to = "", from = "", fromDisplay = "", fromGroupDisplay = "", subType = "", sessionStatus = "", userActionStatus = "", rejectUrl = "";
    private boolean isGroup = false, isSilent = false, isNotify = false;
    private boolean endReceived = false;
    /**
     * A null payload means none was received, and the payload checks test for null first; groupId
     * starts null, but reset sets it to an empty string.
     */
    private String decryptedPayload = null, groupId = null, userResponse = "";

    /**
     * -1 marks an unset icon and an unknown time; isActiveNotify requires time to be above zero.
     */
    private int smallIcon = -1;
    private long time = -1;
    private String imagePath;
    private int userCount = 0;

    public void setFromDisplay(String fromDisp) {
        fromDisplay = fromDisp;
    }

    public void setFromGroupDisplay(String fromDisp) {
        fromGroupDisplay = fromDisp;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setPayload(String payload) {
        this.decryptedPayload = payload;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRejectUrl(String rejectUrl) {
        this.rejectUrl = rejectUrl;
    }

    /**
     * Copies only routing, display, type, time and msg fields; isGroup is not copied or recomputed
     * from the copied groupId, and id, payload, session status and flags keep their current
     * values.
     */
    public void set(MyFcmInfo info) {
        from = info.from;
        to = info.to;
        userActionStatus = info.userActionStatus;
        type = info.type;
        groupId = info.groupId;
        fromDisplay = info.fromDisplay;
        fromGroupDisplay = info.fromGroupDisplay;
        time = info.time;
        msg = info.msg;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUserActionStatus(String userActionStatus) {
        this.userActionStatus = userActionStatus;
    }

    public String getUserActionStatus() {
        return userActionStatus;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * A null or empty id leaves both groupId and isGroup unchanged, so this can set the group flag
     * but never clear it.
     */
    public void setGroupId(String groupId) {
        if (TextUtils.isEmpty(groupId) == false) {
            this.isGroup = true;
            this.groupId = groupId;
        }
    }

    public String getFrom() {
        return from;
    }

    /**
     * Only the two group call types force isGroup on; any other type leaves the flag as it was
     * rather than clearing it.
     */
    public void setType(String type) {
        this.type = type;
        if (TextUtils.isEmpty(type) == false) {
            if (type.equals("groupvideo") || type.equals("groupaudio")) {
                this.isGroup = true;
            }
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Recomputes the flag from type: "groupnotify" gives true, "servernotify" gives false because
     * it contains the excluded word; an empty type returns the previous flag unchanged.
     */
    public boolean checkNotify() {
        if (!TextUtils.isEmpty(type)) {
            this.isNotify = type.contains("notify") && !type.contains("servernotify");
        }
        return isNotify;
    }

    /**
     * Exact case-sensitive match, unlike the other type predicates; parse lower-cases type, so
     * parsed values match.
     */
    public boolean isServerNotification() {
        return type.equals("servernotify");
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }

    public boolean isNewGroupCreated() {
        return !TextUtils.isEmpty(type) && !TextUtils.isEmpty(msg) && type.equalsIgnoreCase("other") && msg.equalsIgnoreCase("groupaddcontact");
    }

    public String getFromDisplayName() {
        return fromDisplay;
    }

    /**
     * Falls back to groupId when no group display name is set, which may be null or, after reset,
     * empty.
     */
    public String getFromGroupDisplayName() {
        return TextUtils.isEmpty(fromGroupDisplay) ? groupId : fromGroupDisplay;
    }

    public String getPayload() {
        return decryptedPayload;
    }

    public String getMsg() {
        return msg;
    }

    public void setSmallIcon(int resId) {
        this.smallIcon = resId;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public String getRejectUrl() {
        return rejectUrl;
    }

    public boolean isMessageTooBig() {
        return decryptedPayload != null && decryptedPayload.startsWith("MessageTooBig");
    }

    public boolean isCompressed() {
        return decryptedPayload != null && decryptedPayload.startsWith("compressed");
    }

    /**
     * Reads only the root's direct children, ignores unknown element names and lets a repeated
     * element overwrite the earlier one. Returns true once a root element exists; any exception,
     * including one from decoding, returns false and may leave fields partly updated.
     */
    public boolean parse(String xmlString) {
        try {
            Document doc = UnrollXml.getDocument(xmlString);
            if (null != doc) {
                Element xmlRootElement = doc.getDocumentElement();
                if (null != xmlRootElement) {
                    NodeList nodeList1 = xmlRootElement.getChildNodes();
                    // Decoding is deferred until after the loop, so the msg and base64msg elements
                    // may appear in either order.
                    boolean base64msg = false;

                    for (int index1 = 0; index1 < nodeList1.getLength(); ++index1) {
                        Node node = nodeList1.item(index1);
                        switch (node.getNodeName()) {
                            case "from":
                                this.from = UnrollXml.getFirstChildValue(node);
                                break;
                            case "fromdisp":
                                this.fromDisplay = UnrollXml.getFirstChildValue(node);
                                break;
                            case "fromgroupdisp":
                                this.fromGroupDisplay = UnrollXml.getFirstChildValue(node);
                                // The group display name arrives base64 encoded and is decoded
                                // right away.
                                this.fromGroupDisplay = AppUtils.base64Decode(this.fromGroupDisplay);
                                break;
                            case "sessionstatus":
                                this.sessionStatus = UnrollXml.getFirstChildValue(node);
                                break;
                            case "type":
                                String value = UnrollXml.getFirstChildValue(node);
                                this.type = value;
                                // Lower-casing here is what lets the case-sensitive
                                // isServerNotification match a parsed type.
                                value = value.toLowerCase();
                                this.type = value;
                                // A type containing "group", such as "groupim", turns the flag on;
                                // it never turns it off.
                                if (!isGroup) {
                                    isGroup = value.contains("group");
                                }
                                break;
                            case "subtype":
                                this.subType = UnrollXml.getFirstChildValue(node);
                                break;
                            case "to":
                                this.to = UnrollXml.getFirstChildValue(node);
                                break;
                            case "payload":
                                this.decryptedPayload = UnrollXml.getFirstChildValue(node);
                                break;
                            case "callid":
                                this.id = UnrollXml.getFirstChildValue(node);
                                break;
                            case "msg":
                                this.msg = UnrollXml.getFirstChildValue(node);
                                break;
                            case "groupid":
                                this.groupId = UnrollXml.getFirstChildValue(node);
                                if (TextUtils.isEmpty(this.groupId) == false) {
                                    isGroup = true;
                                }
                                break;
                            // Presence of the element alone marks the notification silent; its
                            // content is ignored.
                            case "silent":
                                isSilent = true;
                                break;
                            // Overrides the flag in either direction, so the result depends on
                            // element order: a later type or groupid element can set it back to
                            // true.
                            case "isgroup":
                                this.isGroup = MyUtils.getBoolean(UnrollXml.getFirstChildValue(node), false);
                                break;
                            // An empty value, or one MyUtils.getBoolean reads as true, enables
                            // base64 decoding of msg; any other non-empty value leaves it off.
                            case "base64msg": {
                                String b64 = UnrollXml.getFirstChildValue(node);
                                if (!TextUtils.isEmpty(b64) && !MyUtils.getBoolean(b64, false)) {
                                    break;
                                }
                                base64msg = true;
                                break;
                            }
                            case "timestamp":
                                // Becomes epoch milliseconds, or -1 when the text is missing or
                                // unparseable.
                                this.time = convertGmtToLocal(UnrollXml.getFirstChildValue(node));
                                break;
                            case "rejecturl":
                                this.rejectUrl = UnrollXml.getFirstChildValue(node);
                                // Decoded first, then every "/rest/" segment in the URL is
                                // rewritten to "/rest2/" because String.replace replaces all
                                // occurrences.
                                this.rejectUrl = AppUtils.base64Decode(this.rejectUrl);
                                this.rejectUrl = this.rejectUrl.replace("/rest/", "/rest2/");
                                break;
                        }
                    }

                    // Server notifications always have msg and display name decoded, whatever
                    // base64msg says, and their msg is not trimmed.
                    if (isServerNotification()) {
                        this.msg = AppUtils.base64Decode(this.msg);
                        this.fromDisplay = getFromDisplayName();
                        this.fromDisplay = AppUtils.base64Decode(fromDisplay);
                    } else {
                        if (base64msg) {
                            String b64 = msg;
                            msg = AppUtils.base64Decode(b64);
                            // If decoding yields nothing, the raw text is kept so the message is
                            // not lost.
                            if (TextUtils.isEmpty(msg)) {
                                msg = b64;
                            }
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            msg = msg.trim();
                        }
                    }

                    // Runs after decoding, so a missing display name falls back to the raw sender
                    // id.
                    if (TextUtils.isEmpty(fromDisplay)) {
                        fromDisplay = from;
                    }

                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Replaces msg with a display summary. Text ending in "..." is taken as cut short, so only its
     * kind is named; full text is parsed by kind in a fixed order: exchange, quote, reply,
     * forward, and otherwise HTML. Empty msg is left untouched.
     */
    protected void parseSubMsg() {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (msg.endsWith("...")) {
            if (ChatUtils.isExchangeMsg(msg)) {
                if (!TextUtils.isEmpty(subType)) {
                    // The parsed subType field wins: subType "Image" becomes "Image received".
                    msg = subType + " received";
                } else {
                    // This local shadows the field and is read out of the message text itself.
                    String subType = MyUtils.getValue(msg, "subtype");
                    if (!TextUtils.isEmpty(subType)) {
                        AppCommon.ExChangeMsg exChangeMsg = new AppCommon.ExChangeMsg();
                        exChangeMsg.chatSubType = AppCommon.ChatSubType.parse(subType);
                        msg = exChangeMsg.chatSubType.getTitle();
                    } else {
                        // Last fallback is the subtype attribute of a msg element, title-cased
                        // before the suffix is added.
                        subType = MyUtils.getAttrValue(msg, "msg", "subtype", null);
                        if (!TextUtils.isEmpty(subType)) {
                            subType = MyUtils.toTitleCase(subType, false);
                            msg = subType + " received";
                        } else {
                            msg = "Message received";
                        }
                    }
                }
            } else if (ForwardMsg.isForwardedMsg(msg)) {
                // Truncated forwards and replies get fixed labels; truncated text of any other
                // kind keeps its "..." unchanged.
                msg = "Forward message received";
            } else if (ReplyMsg.isReplyMsg(msg) || ReplyMsg.isMyStatusReplyMsg(msg)) {
                msg = "Reply message received";
            }
        } else {
            if (ChatUtils.isExchangeMsg(msg)) {
                AppCommon.ExChangeMsg exChangeMsg = AppCommon.ExChangeMsg.parse(msg);
                if (exChangeMsg != null) {
                    // None and Emoticon keep the inner text, Unknown shows only its title, and
                    // every other subtype shows its title plus " received".
                    if (exChangeMsg.chatSubType == AppCommon.ChatSubType.None) {
                        msg = exChangeMsg.msg;
                    } else if (exChangeMsg.chatSubType == AppCommon.ChatSubType.Emoticon) {
                        msg = exChangeMsg.msg;
                    } else if (exChangeMsg.chatSubType == AppCommon.ChatSubType.Unknown) {
                        msg = exChangeMsg.chatSubType.getTitle();
                    } else {
                        msg = exChangeMsg.chatSubType.getTitle() + " received";
                    }
                } else {
                    msg = "Message received";
                }
                // A non-empty parsed subType replaces whatever was computed above, even when the
                // exchange message failed to parse.
                if (!TextUtils.isEmpty(subType)) {
                    msg = subType + " received";
                }
            } else if (QuoteMsg.isQuoteMsg(msg)) {
                QuoteMsg quoteMsg = QuoteMsg.get(msg);
                // If the quote cannot be read, msg stays as the raw quote text.
                if (quoteMsg != null) {
                    if (TextUtils.isEmpty(quoteMsg.replyMsg)) {
                        msg = "Quote message received";
                    } else {
                        msg = quoteMsg.replyMsg;
                    }
                }
            } else if (ReplyMsg.isReplyMsg(msg) || ReplyMsg.isMyStatusReplyMsg(msg)) {
                ReplyMsg replyMsg = ReplyMsg.get(msg);
                if (replyMsg != null) {
                    if (!TextUtils.isEmpty(replyMsg.replyChatMsg)) {
                        msg = replyMsg.replyChatMsg;
                    }
                }
            } else if (ForwardMsg.isForwardedMsg(msg)) {
                ForwardMsg forwardMsg = ForwardMsg.get(msg);
                if (forwardMsg != null) {
                    if (!TextUtils.isEmpty(forwardMsg.forwardMsg)) {
                        msg = forwardMsg.forwardMsg;
                    }
                }
            } else {
                // Plain text is passed through Html.fromHtml, which strips markup and decodes
                // entities: "a &amp; b" becomes "a & b".
                msg = Html.fromHtml(msg).toString();
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC and returns the instant in epoch milliseconds; a
     * timestamp one hour later yields 3,600,000 more. Locale.US keeps parsing independent of the
     * device locale. Empty, null or unparseable text returns -1.
     */
    private static long convertGmtToLocal(String gmt) {
        try {
            if (!TextUtils.isEmpty(gmt)) {
                String pattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                Date date = format.parse(gmt);
                if (date != null) {
                    return date.getTime();
                }
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    /**
     * Server notifications are valid without a sender or recipient; every other notification needs
     * both.
     */
    public boolean isValid() {
        if (isServerNotification()) {
            return true;
        }
        if (TextUtils.isEmpty(to)) {
            return false;
        }
        if (TextUtils.isEmpty(from)) {
            return false;
        }
        return true;
    }

    /**
     * True only when recipient, sender and payload are all null or empty.
     */
    boolean isAllNull() {
        return TextUtils.isEmpty(to) && TextUtils.isEmpty(from) && TextUtils.isEmpty(decryptedPayload);
    }

    public boolean isMsg() {
        return type.equalsIgnoreCase("im") || type.equalsIgnoreCase("groupim")
                || type.equalsIgnoreCase("file") || type.equalsIgnoreCase("groupfile") ||
                type.equalsIgnoreCase("imedit");
    }

    public boolean isIm() {
        return type.equalsIgnoreCase("im") || type.equalsIgnoreCase("groupim") ||
                type.equalsIgnoreCase("imedit");
    }

    public boolean isFile() {
        return type.equalsIgnoreCase("file") || type.equalsIgnoreCase("groupfile");
    }

    public boolean isWB() {
        return type.equalsIgnoreCase("wbim") || type.equalsIgnoreCase("groupwbim");
    }

    /**
     * These type-based silent messages are separate from the isSilent flag set by the silent
     * element.
     */
    public boolean isSilentMsg() {
        return type.equalsIgnoreCase("deleteim") || type.equalsIgnoreCase("recallim") || type.equalsIgnoreCase("imread");
    }

    public boolean isSilentRecallMsg() {
        return type.equalsIgnoreCase("recallim");
    }

    /**
     * Only recall messages get their text replaced, with the localized string for key V480 or its
     * English fallback.
     */
    public void setRecallMsg() {
        if (isSilentRecallMsg()) {
            msg = Lang.getText("V480", "This message has been deleted");
        }
    }

    public boolean isEditMsg() {
        return type.equalsIgnoreCase("imedit");
    }

    /**
     * A plain "call" type counts as audio.
     */
    public boolean isAudio() {
        return type.equalsIgnoreCase("call") || type.equalsIgnoreCase("audio") || type.equalsIgnoreCase("groupaudio");
    }

    public boolean isVideo() {
        return type.equalsIgnoreCase("video") || type.equalsIgnoreCase("groupvideo");
    }

    /**
     * Only audio or video sessions can end; end, reject and conferencereject all count as ended,
     * case-insensitively.
     */
    boolean isAvEnd() {
        if (isAudio() || isVideo()) {
            if (this.sessionStatus != null) {
                if (this.sessionStatus.equalsIgnoreCase("end")) {
                    return true;
                }
                if (this.sessionStatus.equalsIgnoreCase("reject")) {
                    return true;
                }
                if (this.sessionStatus.equalsIgnoreCase("conferencereject")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports a call or conference taken on another device of the same user, matched
     * case-insensitively.
     */
    boolean isAvAcceptedOnOtherDevice() {
        if (isAudio() || isVideo()) {
            if (this.sessionStatus != null) {
                if (this.sessionStatus.equalsIgnoreCase("CallAcceptedOnOtherDevice")) {
                    return true;
                } else if (this.sessionStatus.equalsIgnoreCase("ConferenceAcceptedOnOtherDevice")) {
                    return true;
                }
            }
        }
        return false;
    }

    void setSessionStatus(String value) {
        this.sessionStatus = value;
    }

    @Override
    public String toString() {
        return "";
    }

    String getSessionStatus() {
        return sessionStatus;
    }

    /**
     * Compares payload strings rather than hash codes; false when this payload or rhs is null, or
     * when rhs has no payload.
     */
    boolean hashCodeMatch(MyFcmInfo rhs) {
        if (decryptedPayload != null && rhs != null) {
            String rhsPayload = rhs.getPayload();
            return decryptedPayload.equals(rhsPayload);
        }
        return false;
    }

    boolean isEndReceived() {
        return endReceived;
    }

    void setEndReceived() {
        endReceived = true;
    }

    /**
     * Case-sensitive match on the exact value "missed".
     */
    boolean isMissedAv() {
        return userActionStatus != null && userActionStatus.equals("missed");
    }

    /**
     * Active means not missed, not ended by status or by setEndReceived, and a known time within
     * 45 seconds. A time 30,000 ms ago gives true; 50,000 ms ago gives false. Math.abs means a
     * timestamp up to 45 seconds in the future also counts.
     */
    boolean isActiveNotify() {
        if (userActionStatus != null && userActionStatus.equals("missed")) {
            return false;
        }
        return !isAvEnd() && !isEndReceived()
                && time > 0 && Math.abs(System.currentTimeMillis() - time) < ACTIVE_NOTIFY_DURATION_MS;
    }

    public void setUserResponse(String userResponse) {
        this.userResponse = userResponse;
    }

    public String getUserResponse() {
        return userResponse;
    }

    public void setNotify(boolean notify) {
        isNotify = notify;
    }

    public boolean getNotify() {
        return this.isNotify;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public boolean isAV() {
        return this.isAudio() || this.isVideo();
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    /**
     * Clears identity, routing, flags, payload, icon and time, but leaves msg, subType,
     * userActionStatus, rejectUrl, userResponse, endReceived, imagePath and userCount as they
     * were; groupId becomes empty rather than null.
     */
    public void reset() {
        id = "";
        type = "";
        to = "";
        fromDisplay = "";
        from = "";
        fromGroupDisplay = "";
        sessionStatus = "";
        groupId = "";
        isGroup = false;
        isSilent = false;
        isNotify = false;
        decryptedPayload = null;
        smallIcon = -1;
        time = -1;
    }
}
