/*
 * Callback pair for an HTTP transfer described by MocaUrlInfo: one method reports progress sizes
 * and direction, the other reports completion with a return code, a path and the response text.
 */
package com.brivera.android;

interface OnMocaHttpUrlConnection {

    void onHttpUrlRead(MocaUrlInfo mocaUrlInfo, long curSize, long totalSize, long blockSize, boolean isSending);

    void onHttpUrlConnection(MocaUrlInfo mocaUrlInfo, boolean isUpLoadble, int returnCode, String path, String resp);
}
