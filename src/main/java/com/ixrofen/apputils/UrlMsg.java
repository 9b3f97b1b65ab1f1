/*
 * Holds a URL shared in chat, with optional id, title, timestamp and download status, and converts
 * between chat text and this object. Incoming text is accepted either as a chat web link or as an
 * exchange message whose "url" value is extracted with MyUtils.getValue. Outgoing text is a
 * base64-encoded url element when the AppConfig flag is on, otherwise the bare URL.
 */
package com.ixrofen.apputils;

import android.text.Html;
import android.text.TextUtils;

import com.ixrofen.AppConfig;

import java.io.Serializable;

public class UrlMsg implements Serializable {
    private static final String TAG = "UrlMsg";

    public String id = "";
    public String url;
    public String title;
    public long time;

    public String uiDisplayName;
    public String uiMsgAt;

    public enum UrlDownloadStatus {
        None, Download, Error, Finish;
    }

    public UrlDownloadStatus downloadStatus = UrlDownloadStatus.None;

    public UrlMsg(String id, String url, String title, long time) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.time = time;
    }

    /**
     * Html.fromHtml strips markup and decodes entities, so "a&amp;b" becomes "a&b"; the title is
     * empty, the time is -1 and the id keeps "".
     */
    public UrlMsg(String str) {
        url = Html.fromHtml(str).toString();
        title = "";
        time = -1;
    }

    public UrlMsg(String id, String url, String title, long time, UrlDownloadStatus downloadStatus) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.time = time;
        this.downloadStatus = downloadStatus;
    }

    @Override
    public String toString() {
        // Returns an empty string, so getDisplayMsg is the text to show.
        return "";
    }

    public String getDisplayMsg() {
        return url;
    }

    public String getSendMsg() {
        // For example, url "x.com" is sent as the base64 encoding of "<url>x.com</url>".
        if (AppConfig.ENABLE_NEW_EXCHANGE_MSG_TX) {
            return AppUtils.base64Encode("<url>" + url + "</url>", true);
        }
        return getOldSendMsg();
    }

    private String getOldSendMsg() {
        return url;
    }

    /**
     * A web link is accepted directly; other text must be an exchange message that parse turns
     * into a UrlMsg.
     */
    public static boolean isUrlMsg(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        boolean isChatUrlWebLink = HyperlinkUtil.isChatUrlWebLink(msg);
        if (isChatUrlWebLink)
            return true;
        boolean isValid = false;
        boolean isExchangeMsg = ChatUtils.isExchangeMsg(msg);
        if (isExchangeMsg && parse(msg, true) != null) {
            isValid = true;
        }
        return isValid;
    }

    public static UrlMsg get(String msg) {
        return get(false, msg);
    }

    /**
     * isRequest skips the exchange-message check, so any non-empty text is handed to parse.
     */
    public static UrlMsg get(boolean isRequest, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }
        boolean isChatUrlWebLink = HyperlinkUtil.isChatUrlWebLink(msg);
        if (isChatUrlWebLink) {
            return parse(msg, false);
        }
        if (isRequest || ChatUtils.isExchangeMsg(msg)) {
            return parse(msg, false);
        }
        return null;
    }

    /**
     * Returns null when there is no "url" value and the whole text is not a web link; a non-empty
     * value always yields a UrlMsg.
     */
    private static UrlMsg parse(String str, boolean isDecrypted) {
        UrlMsg info = null;
        String value = MyUtils.getValue(str, "url");
        if (TextUtils.isEmpty(value)) {
            if (HyperlinkUtil.isChatUrlWebLink(str)) {
                info = new UrlMsg(str);
            }
        } else {
            info = new UrlMsg(value);
        }
        return info;
    }
}
