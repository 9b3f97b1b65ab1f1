/*
 * Runs one HTTPS request exactly like the plain HTTP variant, except that it installs the socket
 * factory from MocaHttpSsl before setting the method. It writes the body only when mInputBuffer is
 * non-empty, returns true without reading the body for 404, 500 and 504, and returns false when
 * there is no URL or when any step throws.
 */
package com.brivera.android;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class MocaHttpsUrlConnection extends MocaHttp {

    private static final String TAG = MocaHttpsUrlConnection.class.getSimpleName();


    @Override
    protected boolean connect(MocaUrlInfo urlInfo) {
        HttpsURLConnection urlConnection = null;
        try {
            URL url = getUrl(urlInfo);
            if (url == null)
                return false;
            urlConnection = (HttpsURLConnection) url.openConnection();
            MocaHttpSsl.setSSLSocketFactory(urlConnection);
            urlConnection.setRequestMethod("" + urlInfo.reqMethod);
            if (urlInfo.cvHeaderParams != null && urlInfo.cvHeaderParams.size() != 0) {
                prepareHeader(urlConnection, urlInfo.cvHeaderParams);
            }

            if (mInputBuffer.length() != 0) {
                urlConnection.setDoOutput(true);
                writeStream(urlConnection);
            }
            mRespondCode = urlConnection.getResponseCode();
            mRespondMsg = urlConnection.getResponseMessage();
            if (urlInfo.isHeaderReq) {
                readHeader(urlConnection);
            }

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
