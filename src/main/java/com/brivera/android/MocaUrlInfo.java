/*
 * Carries one HTTP request's settings and outcome: type, id and method fixed at construction, a
 * mutable URL and body, URL and header parameters, extras, retry counts, timing and collected
 * errors.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MocaUrlInfo {

    protected String url;
    protected String content;

    protected final MocaHttpRequestType type;
    protected final String id;
    protected final MocaHttpCommon.HttpRequestMethod reqMethod;

    protected ContentValues cvUrlParams = new ContentValues();
    protected ContentValues cvHeaderParams = new ContentValues();
    protected HashMap<String, String> extras = new HashMap<>();

    //Success failure
    protected int retryCountOnHttpFailure = -1;
    /**
     * Both retry counters start at -1 until they are set.
     */
    protected int retryCountOnRespondFailure = -1;
    protected String buildError = "";

    protected boolean isHeaderReq = false;

    protected String queueId = null;
    protected long reqConnectAt = -1;
    protected long duration = -1;

    protected Map<String, String> httpErrors = new HashMap<>();
    /**
     * Null until assigned; only httpErrors, extras and the parameter maps are created up front.
     */
    protected Map<String, List<String>> headers;

    /**
     * Copies only type, id, method, header flag and URL; content, parameters, extras, counters and
     * error maps start fresh with their field defaults.
     */
    protected MocaUrlInfo(final MocaUrlInfo from) {
        type = from.type;
        id = from.id;
        reqMethod = from.reqMethod;
        isHeaderReq = from.isHeaderReq;
        url = from.url;
    }

    protected MocaUrlInfo(String id, final MocaHttpRequestType type, final MocaHttpCommon.HttpRequestMethod reqMethod, String url) {
        this.type = type;
        this.id = id;
        this.reqMethod = reqMethod;
        this.url = url;
    }

    /**
     * True for a null or empty URL.
     */
    protected boolean isNotValidUrl() {
        return TextUtils.isEmpty(url);
    }

    @Override
    public String toString() {
        // Returns an empty string whatever the field values, so logging this object shows nothing.
        return "";
    }
}
