/*
 * Holds the HTTP method enum that MocaUrlInfo carries.
 */
package com.brivera.android;

class MocaHttpCommon {

    protected enum HttpRequestMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

}
