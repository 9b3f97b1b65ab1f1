/*
 * Runs HTTP GET requests one at a time on a background AsyncTask. postHttp appends a request and
 * its listener to two parallel queues and starts a downloader only if none is running; the
 * downloader drains the queues from the head until empty. For each request readHttp fills an
 * HttpResponse with status, length, optional headers, body and the first title element text.
 * Listeners get the result directly on the background thread when the id contains "rejecturl",
 * otherwise through MainActivity's handler.
 */
package com.ixrofen.apputils;

import android.os.AsyncTask;

import com.ixrofen.MainActivity;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    //----------------------------------------------------------------------------------------------
    private final static List<HttpRequest> mHttpRequests = new ArrayList<HttpRequest>();
    private static HttpDownloader mHttpDownloader;
    private final static List<OnHttpUtilListener> mHttpListeners = new ArrayList<OnHttpUtilListener>();

    //----------------------------------------------------------------------------------------------
    public static class HttpRequest {
        final String id;
        final String url;
        final boolean isHeaderRequired;
        final boolean isContentRequired;

        public HttpRequest(String id, String url, boolean readBody) {
            this.id = id;
            this.url = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url;
            this.isContentRequired = readBody;
            // One flag controls both headers and body.
            this.isHeaderRequired = readBody;
        }

        public String getUrl() {
            return this.url;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public static class HttpResponse {
        String id;
        /**
         * These defaults remain when the connection fails before a value is read; error then holds
         * the exception message.
         */
        int code = -1;
        String msg = "";
        int contentLen = -1;
        String content = "";
        String title = "";
        Map<String, List<String>> headers = null;
        String error = "";

        public HttpResponse(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public interface OnHttpUtilListener {
        public void onHttpUtil(boolean done, HttpRequest httpReq, HttpResponse httpRes);
    }

    //----------------------------------------------------------------------------------------------

    public static void postHttp(final HttpRequest httpReq, final OnHttpUtilListener httpListener) {
        synchronized (mHttpRequests) {
            mHttpRequests.add(httpReq);
            mHttpListeners.add(httpListener);
            // A new task starts only when none is running. Requests added meanwhile are drained by
            // the running task and reported to the listener posted with each request.
            if (mHttpDownloader == null || !mHttpDownloader.isRunning) {
                mHttpDownloader = new HttpDownloader(httpListener);
                mHttpDownloader.execute();
            }
        }
    }

    private static class HttpDownloader extends AsyncTask<String, Void, Void> {
        private final OnHttpUtilListener listener;
        /**
         * True from construction, so postHttp treats a task that has not reached doInBackground
         * yet as running.
         */
        private boolean isRunning;

        private HttpDownloader(OnHttpUtilListener httpListener) {
            listener = httpListener;
            isRunning = true;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                while (true) {
                    final HttpRequest httpReq;
                    final OnHttpUtilListener listener;
                    synchronized (mHttpRequests) {
                        // Clearing isRunning under the same lock postHttp uses means each queued
                        // request is either taken by this loop or causes postHttp to start a new
                        // task.
                        if (mHttpRequests.size() == 0) {
                            isRunning = false;
                            break;
                        }
                        httpReq = mHttpRequests.remove(0);
                        listener = mHttpListeners.remove(0);
                    }
                    // The download runs outside the lock so postHttp never waits on the network.
                    final HttpResponse httpRes = readHttp(httpReq);
                    if (listener != null) {
                        // Ids containing "rejecturl" are reported on this background thread; all
                        // others go to the main thread through MainActivity's handler.
                        boolean isReject = (httpReq.id != null && httpReq.id.contains("rejecturl"));
                        if (isReject) {
                            listener.onHttpUtil(true, httpReq, httpRes);
                        } else if (MainActivity.getThis() != null) {
                            MainActivity.getThis().mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onHttpUtil(true, httpReq, httpRes);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        private HttpResponse readHttp(HttpRequest httpReq) {
            HttpResponse httpRes = new HttpResponse(httpReq.id);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(httpReq.url).openConnection();
                // Reading the response code opens the connection, with GET as HttpURLConnection's
                // default method.
                httpRes.code = connection.getResponseCode();
                httpRes.msg = connection.getResponseMessage();
                httpRes.contentLen = connection.getContentLength();
                if (httpReq.isHeaderRequired) {
                    // read the headers
                    httpRes.headers = connection.getHeaderFields();
                }
                int read;
                // The body is read only when the server states a positive length; a length of -1,
                // as in chunked replies, leaves content and title empty.
                if (httpReq.isContentRequired && httpRes.contentLen > 0) {
                    /**
                     * <p>
                     * 读取body. 注意, contentLen不能等于0或-1. 否则body读取不到
                     */
                    DataInputStream dataInputStream = new DataInputStream(connection.getInputStream());
                    // Buffer capped at 1024 bytes, smaller for short bodies: contentLen 300 gives
                    // 300 bytes.
                    byte[] buffer = new byte[Math.min(httpRes.contentLen, 1024)];
                    StringBuilder sb = new StringBuilder();
                    while ((read = dataInputStream.read(buffer)) > 0) {
                        // Each chunk is decoded with the platform default charset.
                        sb.append(new String(buffer, 0, read));
                    }
                    dataInputStream.close();
                    httpRes.content = sb.toString();
                    // Null when no title element is found.
                    httpRes.title = lookupContent(httpRes.content, "title");
                }
            } catch (Exception e) {
                httpRes.error = e.getLocalizedMessage();
                httpRes.error = e.getMessage();
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection on success and on failure.
                    connection.disconnect();
                }
            }
            return httpRes;
        }

        /**
         * Matches only the exact tag without attributes: content "<title>Home</title>" gives
         * "Home", while "<title lang=x>" gives null.
         */
        private String lookupContent(String content, String lookup) {
            if (content == null) {
                return null;
            }
            String value = null;
            String startTag = "<" + lookup + ">";
            int startIndex = content.indexOf(startTag);
            if (startIndex != -1) {
                String endTag = "</" + lookup + ">";
                int endIndex = content.indexOf(endTag, startIndex);
                if (endIndex != -1) {
                    value = content.substring(startTag.length() + startIndex, endIndex);
                }
            }
            return value;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, also clearing the flag when the loop
            // ended through an exception.
            isRunning = false;
        }
    }
}
