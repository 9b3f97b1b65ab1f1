/*
 * Models a quoted reply in chat text, and both reads and builds it. Incoming text is recognised by
 * PREFIX_QUOTE or ChatUtils.isExchangeMsg. parse reads the <quote> block from the raw text, or
 * from the AppUtils.base64Decode result if none is found. Three layouts are accepted: lower-case
 * tags, camel-case tags, or plain lines ending in a 10-digit time. getSendMsg writes the
 * lower-case layout, Base64-encoded or prefixed depending on AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX.
 */
package com.ixrofen.apputils;

import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.MainActivity;

public class QuoteMsg {
    private final static String TAG = "QuoteMsg";
    private final static String PREFIX_QUOTE = "["+ MainActivity.getAppName(1) + "_app_copy_quote]";

    public String gid;
    public String uid;
    public String qid;
    public String groupName;
    public String displayName;
    public String quoteMsg;
    public String quoteDisplayMsg;
    public long time;
    public String uiTime;
    public String uiDisplayName;

    public String replyMsg;

    public static boolean isQuoteMsg(String base64Data) {
        return isQuoteMsg(null, base64Data);
    }

    /**
     * Prefixed text is accepted without parsing. Other text counts only when it passes
     * ChatUtils.isExchangeMsg and the quick parse finds a supported layout.
     */
    public static boolean isQuoteMsg(AppCommon.ChatMsg msg, String base64Data) {
        if (TextUtils.isEmpty(base64Data)) return false;
        if (base64Data.startsWith(PREFIX_QUOTE)) return true;

        if (ChatUtils.isExchangeMsg(base64Data)) {
            QuoteMsg quoteMsg = parse(msg, base64Data, true);
            return ((quoteMsg != null)? true: false);
        }

        return false;
    }

    public static QuoteMsg get(String base64Data) {
        return get(null, false, base64Data);
    }

    public static QuoteMsg get(AppCommon.ChatMsg msg, String base64Data) {
        return get(msg, false, base64Data);
    }

    public static QuoteMsg get(AppCommon.ChatMsg msg, boolean force, String base64Data) {
        if (TextUtils.isEmpty(base64Data)) return null;
        if (base64Data.startsWith(PREFIX_QUOTE)) {
            // replace removes every occurrence of the prefix, not only the leading one. force
            // parses text that ChatUtils.isExchangeMsg does not recognise. Any other text gives
            // null.
            return parse(msg, base64Data.replace(PREFIX_QUOTE, ""), false);
        }

        if (force || ChatUtils.isExchangeMsg(base64Data)) {
            return parse(msg, base64Data, false);
        }
        return null;
    }

    private static QuoteMsg parse(String data, boolean quickCheckExistance) {
        return parse(null, data, quickCheckExistance);
    }

    private static QuoteMsg parse(AppCommon.ChatMsg msg, String data, boolean quickCheckExistance) {

        QuoteMsg returnMsg = null;
        try {
            String data_content = MyUtils.getValue(data, "quote");
            if (TextUtils.isEmpty(data_content)) {
                data = AppUtils.base64Decode(msg, data);
                data_content = MyUtils.getValue(data, "quote");
            }

            if (!TextUtils.isEmpty(data_content)) {

                returnMsg = new QuoteMsg();
                // The sentinel default separates a missing tag from an empty one. A present but
                // empty quote becomes "Location Share". quickCheckExistance returns a bare object
                // once a layout is recognised, before any field is read.
                String qMsgValue = MyUtils.getValue(data_content, "qmsg", "EMPTYQUOTEMSG");
                if (!qMsgValue.equals("EMPTYQUOTEMSG")) {
                    if (quickCheckExistance) return returnMsg;

                    returnMsg.quoteMsg = (!TextUtils.isEmpty(qMsgValue)) ? qMsgValue : "Location Share";
                    returnMsg.qid = MyUtils.getValue(data_content, "qid");
                    // "user" wins over "uname". getSendMsg writes "uname". A missing tag leaves
                    // its field null, and an unreadable time leaves -1.
                    if (!TextUtils.isEmpty(MyUtils.getValue(data_content, "user"))) {
                        returnMsg.displayName = MyUtils.getValue(data_content, "user");
                    } else {
                        returnMsg.displayName = MyUtils.getValue(data_content, "uname");
                    }
                    returnMsg.groupName = MyUtils.getValue(data_content, "gname");
                    returnMsg.gid = MyUtils.getValue(data_content, "gid");
                    returnMsg.uid = MyUtils.getValue(data_content, "uid");
                    returnMsg.time = MyUtils.getLong(msg, MyUtils.getValue(data_content, "time"), -1L);
                    returnMsg.replyMsg = MyUtils.getValue(data_content, "rmsg");
                } else {
                    qMsgValue = MyUtils.getValue(data_content, "qMsg", "EMPTYQUOTEMSG");
                    if (!qMsgValue.equals("EMPTYQUOTEMSG")) {
                        if (quickCheckExistance) return returnMsg;

                        returnMsg.quoteMsg = (!TextUtils.isEmpty(qMsgValue)) ? qMsgValue : "Location Share";
                        returnMsg.displayName = MyUtils.getValue(data_content, "user");
                        returnMsg.time = MyUtils.getLong(msg, MyUtils.getValue(data_content, "time"), -1L);
                        returnMsg.replyMsg = MyUtils.getValue(data_content, "rMsg");
                    } else {
                        int pos;
                        if (quickCheckExistance) {
                            pos = data.indexOf("</quote>");
                            return (pos != -1) ? returnMsg : null;
                        }

                        // Plain format: quoted text and name on separate lines, followed by a 10-digit time
                        String time = data_content.substring(data_content.length() - 10);
                        returnMsg.time = MyUtils.getLong(msg, time, -1L);
                        data_content = data_content.substring(0, data_content.length() - 10);
                        String[] quote_arr = data_content.split("\n");
                        returnMsg.quoteMsg = quote_arr[0];
                        returnMsg.displayName = quote_arr[1];
                        pos = data.indexOf("</quote>");
                        returnMsg.replyMsg = data.substring(pos + 8);
                    }
                }
                returnMsg.quoteDisplayMsg = getCopyQuoteDisplayMsg(returnMsg);
            }
        } catch (Exception ex) {
            return null;
        }
        return returnMsg;
    }

    public static String getCopyQuoteDisplayMsg(QuoteMsg quoteMsg) {
        // Without a MainActivity instance, the time is formatted through the AppUtils.mContext
        // overload.
        if (MainActivity.getThis() == null) {
            return quoteMsg.quoteMsg+"<br/>"+
                    quoteMsg.displayName+"<br/>"+
                    AppUtils.formatQuoteMsg(AppUtils.mContext, quoteMsg.time);
        } else {
            return quoteMsg.quoteMsg+"<br/>"+
                    quoteMsg.displayName+"<br/>"+
                    AppUtils.formatQuoteMsg(quoteMsg.time);
        }
    }

    @SuppressWarnings("unused")
    public static String getCopyQuoteSentMsg(QuoteMsg quoteMsg) {
        // This matches the plain layout parse reads, so it reads back only when time has exactly
        // 10 digits.
        return quoteMsg.quoteMsg + "\n" +
                quoteMsg.displayName + "\n" +
                quoteMsg.time;
    }

    @SuppressWarnings("unused")
    public static String getSendMsg(QuoteMsg quoteMsg) {
        StringBuilder msg = new StringBuilder();
        msg.append("<quote>");
        // gid and gname are written only for group quotes. Other null fields are appended as the
        // text "null", and values are not escaped.
        if (!TextUtils.isEmpty(quoteMsg.gid)) {
            msg.append("<gid>").append(quoteMsg.gid).append("</gid>");
            msg.append("<gname>").append(quoteMsg.groupName).append("</gname>");
        }

        msg.append("<uid>").append(quoteMsg.uid).append("</uid>");
        msg.append("<uname>").append(quoteMsg.displayName).append("</uname>");
        msg.append("<qid>").append(quoteMsg.qid).append("</qid>");
        msg.append("<qmsg>").append(quoteMsg.quoteMsg).append("</qmsg>");
        msg.append("<time>").append(quoteMsg.time).append("</time>");
        msg.append("<rmsg>").append(quoteMsg.replyMsg).append("</rmsg>");
        msg.append("</quote>");

        if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
            return AppUtils.base64Encode(msg.toString(), true);
        } else {
            return PREFIX_QUOTE + msg.toString();
        }
    }

    @SuppressWarnings("unused")
    public static String setQuoteMsg(String quotedMsg, String replyMsg) {
        // The raw quoted text goes inside <quote> with the reply after it, which is the plain
        // layout that parse reads once get strips the prefix.
        return PREFIX_QUOTE + "<quote>" +
                quotedMsg +
                "</quote>" +
                replyMsg;
    }

    @Override
    public String toString() {
        return "";
    }
}
