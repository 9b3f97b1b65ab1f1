/*
 * Provides the shared machinery for one HTTP exchange, and concrete subclasses drive it from
 * connect. getUrl and prepareHeader turn a MocaUrlInfo into a URL and request properties.
 * writeContent buffers a request body that writeStream later sends as UTF-8. readHeader and
 * readStream collect the response headers and body, which the caller reads back through
 * readContent, getHeaders and the response getters. Byte totals and the cookie manager are static,
 * so every instance shares them, and readStream stores cookies only after setCookie(true) has run.
 */
package com.brivera.android;

import android.content.ContentValues;
import android.os.Build;
import android.util.ArrayMap;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

abstract class MocaHttp {

    private static final String TAG = MocaHttp.class.getSimpleName();

    private static final String COOKIES_HEADER = "Set-Cookie";

    /**
     * Running totals across all instances, raised by writeStream for bytes sent and by readStream
     * for bytes received.
     */
    protected static long mTotalWrittenBytes = 0;
    protected static long mTotalReadBytes = 0;

    protected OnMocaHttpUrlConnection mListener;

    /**
     * Stays -1 until a subclass records a response, so -1 means no status was obtained.
     */
    protected int mRespondCode = -1;
    protected String mRespondMsg = null;

    /**
     * mInputBuffer holds the request body to send and mOutputBuffer collects the response body,
     * whatever the names suggest.
     */
    protected StringBuffer mInputBuffer = new StringBuffer();
    protected StringBuffer mOutputBuffer = new StringBuffer();
    protected StringBuilder mError = new StringBuilder();
    protected String mExceptionType = null;
    /**
     * Filled by readHeader; a key of null becomes the string "null" there, because it is
     * concatenated with "".
     */
    private final Map<String, List<String>> mHeaders = new ArrayMap<>();

    /**
     * One manager for the whole process; mIsCookieSet decides whether readStream stores received
     * cookies in it.
     */
    private static final CookieManager mCookieMgr = new CookieManager();
    private static boolean mIsCookieSet = false;


    protected void setListener(OnMocaHttpUrlConnection listener) { mListener = listener;}


    protected URL getUrl(MocaUrlInfo info) throws Exception {

        if (info.isNotValidUrl()) {
            return null;
        }

        String spec = info.url;

        if (!spec.contains("://")) {
            spec = "http://" + spec;
        }

        if ((info.cvUrlParams != null) && (info.cvUrlParams.size() != 0)) {
            spec += prepareUrlParams(info.cvUrlParams);
        }

        return new URL(spec);
    }


    /**
     * Produces "?k1=v1&k2=v2" with keys and values appended verbatim, and a null value becomes
     * "null"; for a single pair a=1 the buffer is "?a=1&" before the trailing '&' is trimmed.
     */
    private String prepareUrlParams(ContentValues params) {
        StringBuilder buff = new StringBuilder();
        buff.append("?");

        try {
            for (String key : params.keySet()) {

                String val = "" + params.get(key);

                buff.append(key);
                buff.append("=");
                buff.append(val);
                buff.append("&");
            }

            if (buff.length() != 0) {
                buff.deleteCharAt(buff.length() - 1);
            }
        } catch (Exception e) {

        }

        return buff.toString();
    }

    /**
     * Each entry becomes a request property, so this must run before the connection is opened,
     * since HttpURLConnection rejects properties once connected.
     */
    protected void prepareHeader(HttpURLConnection connection, ContentValues params) {
        try {
            for (String key : params.keySet()) {

                String val = "" + params.get(key);

                connection.setRequestProperty(key, val);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Appends rather than replaces, so repeated calls concatenate into a single body.
     */
    protected void writeContent(String content) {
        mInputBuffer.append(content);
    }


    protected void writeStream(HttpURLConnection connection) {

        try {
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

            String input = mInputBuffer.toString();

            writer.write(input);
            writer.flush();
            writer.close();

            // The writer was flushed first, so size() counts every UTF-8 byte written, for example
            // 2 for "é".
            mTotalWrittenBytes += outputStream.size();

            outputStream.close();

        } catch (Exception e) {

        }
    }


    protected void readHeader(HttpURLConnection connection) {

        try {
            Map<String, List<String>> headers = connection.getHeaderFields();

            // Keys already present are overwritten, so calling this again keeps the latest values.
            for (String key : headers.keySet()) {
                mHeaders.put("" + key, headers.get(key));
            }

        } catch (Exception e) {

        }

    }


    protected void readStream(HttpURLConnection connection, MocaUrlInfo info) {

        try {
            InputStream inputStream = null;

            try {

                inputStream = connection.getInputStream();
                long mobileJsonSize = inputStream.available();
                long amountReadBytes = 0;
                int readBytes = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Dlog.log(TAG, "readStream available:" + mobileJsonSize + ", getContentLength:" + connection.getContentLength() + ", getContentLengthLong:" + connection.getContentLengthLong());
                    if (mobileJsonSize <= 0) {
                        connection.getContentLengthLong();
                    }
                } else {
                    Dlog.log(TAG, "readStream available:" + mobileJsonSize + ", getContentLength:" + connection.getContentLength());
                    if (mobileJsonSize <= 0) {
                        connection.getContentLength();
                    }
                }

                // Bytes are gathered whole and decoded only once, so a multi-byte UTF-8 character
                // split across two 512-byte reads still decodes correctly; a 600-byte body arrives
                // as 512 + 88.
                byte[] buffer = new byte[512];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // Ends when read returns -1 at end of stream.
                while ((readBytes = inputStream.read(buffer)) > 0) {

                    amountReadBytes += readBytes;
                    bytes.write(buffer, 0, readBytes);
                }

                mOutputBuffer.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

                mTotalReadBytes += amountReadBytes;

                // Cookies are stored only after the body was read in full and only while
                // setCookie(true) is in effect.
                if (mIsCookieSet) { readCookie(connection); }

            } catch (Exception e) {
            } finally {

                // Closed in finally even when reading fails; the outer try absorbs an exception
                // thrown by close.
                if (inputStream != null) {
                    inputStream.close();
                }
            }

        } catch (Exception e) {

        }

    }


    /**
     * The first true call sets ACCEPT_ALL and installs the shared manager as the process-wide
     * default handler used by HttpURLConnection; false only clears the flag and leaves that
     * handler installed.
     */
    protected static void setCookie(boolean set) {

        if (set) {
            if (!mIsCookieSet) {
                mIsCookieSet = true;

                mCookieMgr.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(mCookieMgr);

            } else {
                existingCookie();
            }

        } else {
            mIsCookieSet = false;
        }
    }


    private static void existingCookie() {
    }


    /**
     * Each Set-Cookie value is parsed and its first cookie is added to the shared store with no
     * URI.
     */
    private void readCookie(HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get(COOKIES_HEADER);

        if ((cookies != null) && (cookies.size() != 0)) {

            for (String cookie : cookies) {
                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);

                mCookieMgr.getCookieStore().add(null, httpCookie);
            }
        }
    }


    /**
     * MocaHttpManager treats false as a transport failure and true as a completed exchange whose
     * response code it then checks.
     */
    protected abstract boolean connect(MocaUrlInfo url);


    protected String readContent() {
        return mOutputBuffer.toString();
    }


    protected int getRespondCode() {
        return mRespondCode;
    }


    protected String getRespondMsg() {
        return mRespondMsg;
    }


    protected String getExceptionType() {
        return mExceptionType;
    }


    /**
     * Always returns an empty string at this level.
     */
    protected String getExceptionDetails() {
        return "";
    }


    /**
     * Hands out the live map; MocaHttpManager.execute stores it in url.headers for header
     * requests.
     */
    protected Map<String, List<String>> getHeaders() {
        return mHeaders;
    }
}
