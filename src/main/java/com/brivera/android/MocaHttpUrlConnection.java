/*
 * Runs one plain HTTP request described by a MocaUrlInfo, using the buffers and response fields
 * inherited from MocaHttp. It returns false when there is no URL or when any step throws, and true
 * otherwise.
 */
package com.brivera.android;

import java.net.HttpURLConnection;
import java.net.URL;

final class MocaHttpUrlConnection extends MocaHttp {
    private static final String TAG = MocaHttpUrlConnection.class.getSimpleName();


    @Override
    protected boolean connect(MocaUrlInfo urlInfo) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = getUrl(urlInfo);
            if (url == null)
                return false;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("" + urlInfo.reqMethod);
            if (urlInfo.cvHeaderParams != null && urlInfo.cvHeaderParams.size() != 0) {
                prepareHeader(urlConnection, urlInfo.cvHeaderParams);
            }

            // A body is sent only when mInputBuffer holds data. setDoOutput must come before
            // writeStream opens the output stream.
            if (mInputBuffer.length() != 0) {
                urlConnection.setDoOutput(true);
                writeStream(urlConnection);
            }
            mRespondCode = urlConnection.getResponseCode();
            mRespondMsg = urlConnection.getResponseMessage();
            if (urlInfo.isHeaderReq) {
                readHeader(urlConnection);
            }

            // For these codes the body is not read. The call still returns true, and the caller
            // sees only mRespondCode and mRespondMsg.
            if (mRespondCode == 404 || mRespondCode == 500 || mRespondCode == 504) //Gateway timeout
                return true;

            readStream(urlConnection, urlInfo);
        } catch (Exception ignore) {
            if (urlConnection != null)
                urlConnection.disconnect();
            return false;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return true;
    }

}
