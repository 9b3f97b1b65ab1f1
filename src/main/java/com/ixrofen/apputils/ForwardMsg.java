package com.ixrofen.apputils;

import android.text.TextUtils;

import com.ixrofen.AppCommon;
import com.ixrofen.AppConfig;
import com.ixrofen.MainActivity;

import java.io.Serializable;

/**
 * A forwarded message: the original message's type and content. Sent as
 * "<forward><ftype>type</ftype><fmsg>base64 content</fmsg></forward>", base64-encoded with the
 * new exchange format, otherwise in plain form behind PREFIX_MSG.
 */
public class ForwardMsg implements Serializable {
    private static final String TAG = "ForwardMsg";
    private static final String PREFIX_MSG = "[" + MainActivity.getAppName(1) + "_app_forward]";

    public String forwardMsg;
    public AppCommon.ChatType type;

    public ForwardMsg(AppCommon.ChatType type, String forwardMsg) {
        this.type = type;
        this.forwardMsg = forwardMsg;
    }

    public static boolean isForwardedMsg(String msg) {
        if (TextUtils.isEmpty(msg)) return false;
        if (msg.startsWith(PREFIX_MSG)) return true;

        if (ChatUtils.isExchangeMsg(msg)) {
            AppCommon.ExChangeMsg exChangeMsg = AppCommon.ExChangeMsg.parse(msg);
            return exChangeMsg != null && exChangeMsg.chatSubType == AppCommon.ChatSubType.Forward;
        }
        return false;
    }

    public static ForwardMsg get(String msg) {
        return get(false, msg);
    }

    /**
     * force parses msg as a forward payload even when it is neither prefixed nor an exchange
     * message (the exchange message's own text, for one).
     */
    public static ForwardMsg get(boolean force, String msg) {
        if (TextUtils.isEmpty(msg)) return null;
        if (msg.startsWith(PREFIX_MSG)) {
            return parse(msg.replace(PREFIX_MSG, ""));
        }

        if (ChatUtils.isExchangeMsg(msg)) {
            AppCommon.ExChangeMsg exChangeMsg = AppCommon.ExChangeMsg.parse(msg);
            if (exChangeMsg != null && exChangeMsg.chatSubType == AppCommon.ChatSubType.Forward) {
                return parse(exChangeMsg.msg);
            }
            return null;
        }

        return force ? parse(msg) : null;
    }

    /**
     * Reads the plain form first, then the base64-encoded one. Returns null without a type.
     */
    private static ForwardMsg parse(String data) {
        try {
            String type = MyUtils.getValue(data, "ftype");
            if (TextUtils.isEmpty(type)) {
                data = AppUtils.base64Decode(data);
                type = MyUtils.getValue(data, "ftype");
            }
            if (TextUtils.isEmpty(type)) return null;

            return new ForwardMsg(AppCommon.ChatType.parse(type), AppUtils.base64Decode(MyUtils.getValue(data, "fmsg")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The payload forwarding chatMsg. Locations, contacts, meetings and links carry their own
     * send form; replies and quotes go on as plain text.
     */
    public static String getSendMsgByChatMsg(AppCommon.ChatMsg chatMsg) {
        AppCommon.ChatType type = chatMsg.type;
        String content = chatMsg.msg;

        if (type == AppCommon.ChatType.ShareLocation && chatMsg.shareLocation != null) {
            content = chatMsg.shareLocation.getSendMsg();
        } else if (type == AppCommon.ChatType.ShareContact && chatMsg.shareContact != null) {
            content = chatMsg.shareContact.getSendMsg();
        } else if (type == AppCommon.ChatType.ScheduleMeeting && chatMsg.scheduleMeeting != null) {
            content = chatMsg.scheduleMeeting.getSendMsg();
        } else if (type == AppCommon.ChatType.Url && chatMsg.urlMsg != null) {
            content = chatMsg.urlMsg.getSendMsg();
        } else if (type == AppCommon.ChatType.ReplyMessage && chatMsg.replyMsg != null) {
            type = AppCommon.ChatType.Msg;
            content = chatMsg.replyMsg.replyChatMsg;
        } else if (type == AppCommon.ChatType.CopyQuote && chatMsg.quoteMsg != null) {
            type = AppCommon.ChatType.Msg;
            content = chatMsg.quoteMsg.replyMsg;
        }
        return getSendMsg(type, content);
    }

    /**
     * Forwards an already forwarded message again. Received location, contact, meeting and link
     * contents were decoded on arrival, so they are encoded again here.
     */
    public static String getSendMsgByForward(ForwardMsg forwardMsg) {
        String content = forwardMsg.forwardMsg;
        if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX && (forwardMsg.type == AppCommon.ChatType.ShareLocation
                || forwardMsg.type == AppCommon.ChatType.ShareContact || forwardMsg.type == AppCommon.ChatType.ScheduleMeeting
                || forwardMsg.type == AppCommon.ChatType.Url)) {
            content = AppUtils.base64Encode(content, true);
        }
        return getSendMsg(forwardMsg.type, content);
    }

    private static String getSendMsg(AppCommon.ChatType type, String content) {
        String msg = "<forward><ftype>" + type.name() + "</ftype><fmsg>" + AppUtils.base64Encode(content, true) + "</fmsg></forward>";
        if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
            return AppUtils.base64Encode(msg, true);
        }
        return PREFIX_MSG + msg;
    }

    @Override
    public String toString() {
        return "";
    }
}
