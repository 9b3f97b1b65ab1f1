/*
 * Gives an HTTPS connection a socket factory from a newly initialised SSLContext with a fresh
 * SecureRandom. If any step throws, the exception is dropped and the connection keeps its prior
 * factory.
 */
package com.brivera.android;

import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class MocaHttpSsl {
    private static final String TAG = MocaHttpSsl.class.getSimpleName();

    protected static void setSSLSocketFactory(HttpsURLConnection conn) {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            conn.setSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception ignore) {
        }
    }
}
