/*
 * Abstract callback contract: plain string callbacks, a hook that decides whether a secure REST
 * call proceeds, and posting results to worker threads.
 */
package com.brivera.android;

import java.util.HashMap;
import java.util.Map;

abstract class MocaJavaCB {
    protected abstract void Callback(String value);

    protected abstract boolean proceedSecureRest(MocaCommon.MOCA_CALLBACK_TYPE eCBType, String url, Map<String, String> paramsMap);

    protected abstract void postToWorkerThread(int tid, MocaCommon.MOCA_CALLBACK_TYPE eCBType, boolean result, String xmlStr, HashMap<String, String> params);
}
