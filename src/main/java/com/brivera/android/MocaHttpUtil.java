/*
 * String helpers for URLs and multipart text. They split a host string into session id, domain,
 * port and folder, pull one line out of a multipart body by key, and read query parameters. The
 * URL helpers first delete every occurrence of each removable string, then cut at the first "/"
 * and ":". The two multipart helpers share one algorithm and differ only in whether quotes and
 * line breaks appear escaped or raw.
 */
package com.brivera.android;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MocaHttpUtil {
    private static final String TAG = MocaHttpUtil.class.getSimpleName();


    protected static String getSessionId(String strUrl) {

        String strSessionId = null;
        if (!TextUtils.isEmpty(strUrl)) {

            // Returns the text after the last "/"; for example, "host/api/abc123" gives "abc123".
            // An empty or null URL, or one with no "/", gives null, and a trailing "/" gives "".
            int nIndex = strUrl.lastIndexOf("/");
            if (nIndex != -1) {
                strSessionId = strUrl.substring(nIndex + 1);
            }

        }

        return strSessionId;


    }


    protected static String getDomain(String strUrl, String... removableUrls) {

        if (removableUrls != null && removableUrls.length != 0) {
            for (String removableUrl : removableUrls) strUrl = strUrl.replace(removableUrl, "");
        }

        int nIndex = strUrl.indexOf("/");
        if (nIndex != -1) {
            strUrl = strUrl.substring(0, nIndex);
            nIndex = strUrl.indexOf(":");
            if (nIndex != -1) {
                strUrl = strUrl.substring(0, nIndex);
            }
        }
        return strUrl;
    }

    protected static int getDomainPort(String strUrl, int defPort, String... removableUrls) {

        if (removableUrls != null && removableUrls.length != 0) {
            for (String removableUrl : removableUrls) strUrl = strUrl.replace(removableUrl, "");
        }

        // The same input yields 8443. defPort is returned when there is no "/" or ":" and whenever
        // MocaUtil.parseInt falls back.
        int nIndex = strUrl.indexOf("/");
        if (nIndex != -1) {
            strUrl = strUrl.substring(0, nIndex);
            nIndex = strUrl.indexOf(":");
            if (nIndex != -1) {
                String strPort = strUrl.substring(nIndex + 1);
                defPort = MocaUtil.parseInt(strPort, defPort);
            }
        }
        return defPort;
    }

    protected static String getDomainFolder(String strUrl, String... removableUrls) {
        if (removableUrls != null && removableUrls.length != 0) {
            for (String removableUrl : removableUrls) strUrl = strUrl.replace(removableUrl, "");
        }
        // The same input yields "path". With no "/", the whole stripped string is returned.
        int nIndex = strUrl.indexOf("/");
        if (nIndex != -1)
            strUrl = strUrl.substring(nIndex + 1);
        return strUrl;
    }


    protected static String getMultipartSlice(String multipart, String key, int nSkipCount) {

        // line breaks are escaped here as the two-character sequences "\\r" and "\\n"
        String value = "";
        String keyBoundary = "boundary=";
        String boundary = "";
        int nIndex = multipart.indexOf(keyBoundary);
        if (nIndex != -1) {
            // boundary value is wrapped in escaped quotes: boundary=\"...\"
            int nStartIndex = nIndex + keyBoundary.length() + 2;
            int nEndIndex = multipart.indexOf("\\\"", nStartIndex);
            if (nEndIndex != -1) {
                boundary = multipart.substring(nStartIndex, nEndIndex);
            }
        }

        if (TextUtils.isEmpty(boundary))
            return "";
        // The first part containing key is kept, with its escaped quotes turned into plain quotes.
        String[] arrStr = multipart.split(boundary);
        if (arrStr.length == 0)
            return "";

        String multipartSlice = "";
        for (String item : arrStr) {
            if (item.contains(key)) {
                multipartSlice = item.replace("\\\"", "\"");
                break;
            }
        }
        if (TextUtils.isEmpty(multipartSlice))
            return "";
        List<String> listStr = new ArrayList<>();
        // Escaped "\r" pairs are skipped, and an escaped "\n" ends a line; each line is trimmed,
        // and blank lines are dropped.
        for (int i = 0; i < multipartSlice.length() - 1; i++) {

            if (multipartSlice.charAt(i) == '\\' && multipartSlice.charAt(i + 1) == 'r') {
                i++;
                continue;
            } else if (multipartSlice.charAt(i) == '\\' && multipartSlice.charAt(i + 1) == 'n') {
                i++;
                value = value.trim();
                if (!TextUtils.isEmpty(value)) {
                    listStr.add(value);
                    value = "";
                }
            } else {
                value += multipartSlice.charAt(i);
            }
        }
        if (!TextUtils.isEmpty(value))
            listStr.add(value);
        value = "";
        boolean bIsFound = false;
        // Counting starts at the first line containing key. With lines [header with key,
        // "Content-Type: image/png", "data"] and nSkipCount 2, it returns "data". A skip count of
        // 0 or less returns the matching line itself, and too few lines return "".
        for (int i = 0; i < listStr.size(); i++) {
            String str = listStr.get(i);
            if (bIsFound || str.contains(key)) {
                if (nSkipCount <= 0) {
                    return str;
                }
                nSkipCount--;
                bIsFound = true;
            }
        }
        return value;
    }


    /**
     * Works like getMultipartSlice, but on real CR and LF characters, and the boundary sits in
     * plain quotes, so only one character is skipped after "boundary=".
     */
    protected static String getMultipartSliceInvisible(String multipart, String key, int nSkipCount) {

        String value = "";
        List<String> listStr = new ArrayList<>();
        String keyBoundary = "boundary=";
        String boundary = "";

        int nIndex = multipart.indexOf(keyBoundary);
        if (nIndex != -1) {
            // boundary value is wrapped in quotes: boundary="..."
            int nStartIndex = nIndex + keyBoundary.length() + 1;
            int nEndIndex = multipart.indexOf("\"", nStartIndex);
            if (nEndIndex != -1) {
                boundary = multipart.substring(nStartIndex, nEndIndex);
            }
        }

        if (TextUtils.isEmpty(boundary))
            return "";
        String[] arrStr = multipart.split(boundary);
        if (arrStr.length == 0)
            return "";

        String multipartSlice = "";
        for (String item : arrStr) {
            if (item.contains(key)) {
                multipartSlice = item.replace("\\\"", "\"");
                break;
            }
        }

        if (TextUtils.isEmpty(multipartSlice))
            return "";


        for (int i = 0; i < multipartSlice.length() - 1; i++) {

            if (multipartSlice.charAt(i) == '\r') {
                continue;
            } else if (multipartSlice.charAt(i) == '\n') {
                value = value.trim();
                if (!TextUtils.isEmpty(value)) {
                    listStr.add(value);
                    value = "";
                }
            } else {
                value += multipartSlice.charAt(i);
            }
        }
        if (!TextUtils.isEmpty(value))
            listStr.add(value);
        value = "";

        boolean bIsFound = false;
        for (int i = 0; i < listStr.size(); i++) {
            String str = listStr.get(i);
            if (bIsFound || str.contains(key)) {
                if (nSkipCount <= 0) {
                    return str;
                }
                nSkipCount--;
                bIsFound = true;
            }
        }
        return value;
    }

    /**
     * Only text after the first "?" is read, split on "&", and each pair split at its first "=".
     * "a?x=1&y=b=c&z" gives x=1, y="b=c" and z="". Values are not percent-decoded, and a later
     * duplicate key overwrites an earlier one.
     */
    protected static Map<String, String> getUrlParams(String strUrl) {
        Map<String, String> map = new ArrayMap<>();
        int nIndex = strUrl.indexOf("?");
        if (nIndex == -1)
            return map;
        strUrl = strUrl.substring(nIndex + 1);
        String[] arr = strUrl.split("&");
        for (String str : arr) {
            String[] kv = str.split("=", 2);
            map.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return map;
    }

    /**
     * Returns defValue when the URL has no query or lacks key. For example, a decoded picture
     * string "...?filename=me.jpg" gives "me.jpg" for "filename".
     */
    protected static String getUrlParam(String strUrl, String key, String defValue) {
        Map<String, String> map = getUrlParams(strUrl);
        if (map.size() == 0)
            return defValue;
        String val = map.get(key);
        return val != null ? val : defValue;
    }




}
