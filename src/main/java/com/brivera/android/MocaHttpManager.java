/*
 * Runs a single dispatcher thread over a pending list of MocaUrlInfo, and each request it picks
 * runs on its own worker thread. add and postDelayed append to that list and wake the dispatcher,
 * which uses the list as its lock and wait object. The dispatcher enforces a limit of five workers
 * and runs requests that share a queueId one at a time. Each worker runs execute, which retries,
 * reports to the listener, frees its queueId and wakes the dispatcher. startThread must run before
 * getInstance returns an instance, and stopThread clears the list and the listener.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class MocaHttpManager extends Thread {

    private static final String TAG = MocaHttpManager.class.getSimpleName();

    /**
     * Read by the dispatcher loop and the retry loop in execute, and set by _stopThread.
     */
    private boolean mStop = false;
    private static MocaHttpManager mInstance;
    private OnMocaHttpUrlConnection mListener;

    /**
     * Its monitor also guards mQueueIds and mThreadCount and is what the dispatcher waits on.
     */
    private final List<MocaUrlInfo> mUrlInfos = new ArrayList<>();
    private final List<String> mInProgressItems = new ArrayList<>();

    /**
     * Copy of the most recent request passed to execute.
     */
    private MocaUrlInfo mLastUrlInfo = new MocaUrlInfo("", MocaHttpRequestType.DEFAULT_NONE, MocaHttpCommon.HttpRequestMethod.GET, "");

    /**
     * With this true, isThreadAvailable caps concurrent workers at five.
     */
    private final boolean MULTI_THREAD_ENABLED = true;
    private int mThreadCount = 0;

    /**
     * queueIds now being executed; a pending request whose queueId is listed waits until it is
     * removed.
     */
    private final List<String> mQueueIds = new ArrayList<>();


    public void setListener(OnMocaHttpUrlConnection listener) {
        mListener = listener;
    }


    private MocaHttpManager() {

    }


    /**
     * A dead instance is replaced, so calling this after the thread ended starts a fresh one,
     * while a call on a live instance does nothing.
     */
    public static void startThread() {

        if ((mInstance != null) && (!mInstance.isAlive())) {
            mInstance = null;
        }

        if (mInstance == null) {
            mInstance = new MocaHttpManager();
            mInstance.start();
        }
    }


    public static MocaHttpManager getInstance() {
        return mInstance;
    }

    public static void stopThread() {

        if (mInstance != null) {
            mInstance._stopThread();
        }
    }


    /**
     * Returns true as soon as a delayed request is scheduled on MocaImpl.mHandler, so a later
     * refusal by add is not reported to the caller.
     */
    public boolean postDelayed(final MocaUrlInfo urlInfo, long delay) {
        if (!TextUtils.isEmpty(urlInfo.buildError)) { return false; }

        if (delay <= 0) {
            add(urlInfo);
            return true;
        }

        MocaImpl.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                add(urlInfo);
            }
        }, delay);

        return true;
    }


    /**
     * A pending GET_ALL_CONTACTS or SYNC_ALL_CONTACTS is not queued twice, but only pending
     * entries are checked, not ones already executing.
     */
    public boolean add(MocaUrlInfo url) {
        if (!TextUtils.isEmpty(url.buildError)) { return false; }

        synchronized (mUrlInfos) {
            for (MocaUrlInfo info : mUrlInfos) {

                if ((info.type == url.type)) {
                    switch (info.type) {
                        case GET_ALL_CONTACTS:
                        case SYNC_ALL_CONTACTS:
                            return false;
                    }
                }
            }

            mUrlInfos.add(url);
            mUrlInfos.notify();
            return true;
        }

    }


    @Override
    public void run() {

        try {
            // Installs the cookie handler before the first request goes out.
            MocaHttp.setCookie(true);

            while (!mStop) {
                MocaUrlInfo url = null;

                synchronized (mUrlInfos) {

                    if (mUrlInfos.size() == 0) {
                        mUrlInfos.wait();
                        // After waking, continue rechecks every condition from the top of the
                        // loop.
                        continue;
                    }

                    // At five running workers the dispatcher waits until a worker finishes and
                    // calls notify.
                    if (!isThreadAvailable()) {
                        mUrlInfos.wait();
                        continue;
                    }

                    url = mUrlInfos.get(0);

                    // While a queueId is busy, the first pending entry that has no queueId or a
                    // free one is taken; with [A(q1), B(none)] and q1 busy, B runs, and if all are
                    // blocked the dispatcher waits.
                    if (mQueueIds.size() != 0) {
                        boolean matched = false;
                        for (int i = 0; i < mUrlInfos.size(); ++i) {
                            MocaUrlInfo info = mUrlInfos.get(i);

                            if (info.queueId != null) {
                                if (mQueueIds.contains(info.queueId)) { // If is in queueId, it's in processing, Skip process.
                                    continue;

                                } else {
                                    matched = true;
                                    url = mUrlInfos.remove(i);
                                    mQueueIds.add(url.queueId);
                                    break;
                                }
                            } else {
                                matched = true;
                                url = mUrlInfos.remove(i);
                                break;
                            }
                        }

                        if (!matched) {
                            mUrlInfos.wait();
                            continue;
                        }

                    } else {

                        // With nothing in flight the head is always taken, and its queueId is
                        // marked busy.
                        if (url.queueId != null) { mQueueIds.add(url.queueId); }
                        mUrlInfos.remove(0);
                    }
                }

                if (url != null) {

                    // An invalid URL is reported as a failure with code -1 without starting a
                    // worker, and its queueId is freed so later requests sharing it can run.
                    if (url.isNotValidUrl()) {
                        OnMocaHttpUrlConnection listener = mListener;
                        if (listener != null) { listener.onHttpUrlConnection(url, false, -1, "", ""); }
                        if (url.queueId != null) {
                            synchronized (mUrlInfos) {
                                mQueueIds.remove(url.queueId);
                            }
                        }
                        continue;
                    }

                    synchronized (mUrlInfos) {
                        // Counted before the worker starts, so the next pass already sees it.
                        mThreadCount++;
                    }

                    synchronized (mInProgressItems) {
                        if (mThreadCount > 1) {
                            String dlogThread = "" + mInProgressItems;
                        }

                        mInProgressItems.add(url.id);
                    }

                    new MultiThread(url).start();
                }
            }

        } catch (Exception e) {
        }
    }

    private boolean isThreadAvailable() {
        return MULTI_THREAD_ENABLED ? 5 > mThreadCount : true;
    }

    /**
     * Runs on a worker thread and makes one or more attempts, each with a new connection object so
     * no buffers carry over between attempts.
     */
    private void execute(MocaUrlInfo url) {
        url.reqConnectAt = System.currentTimeMillis();
        mLastUrlInfo = new MocaUrlInfo(url);
        mLastUrlInfo.reqConnectAt = url.reqConnectAt;

        int retryCount_onHttpFailure = url.retryCountOnHttpFailure;
        int retryCount_onRespondFailure = url.retryCountOnRespondFailure;
        boolean result = false;
        MocaHttp http = null;
        boolean isTryAgain = true;

        while (!mStop && isTryAgain) {

            if (url.url.toLowerCase().startsWith("https://")) {
                http = new MocaHttpsUrlConnection();
            } else {
                http = new MocaHttpUrlConnection();
            }

            http.setListener(mListener);
            if (!TextUtils.isEmpty(url.content)) { http.writeContent(url.content); }
            result = http.connect(url);
            // Measured from the first attempt, so it grows across retries.
            url.duration = (System.currentTimeMillis() - url.reqConnectAt);

            isTryAgain = false;

            if (result) {

                // 2xx and 3xx count as success, and headers are kept only for requests built with
                // isHeaderReq.
                if ((http.getRespondCode() >= 200) && (http.getRespondCode() < 400)) {

                    if (url.isHeaderReq) {
                        url.headers = http.getHeaders();
                    }

                } else {
                    // Retries only when nothing else is pending or 10 s have not passed; the count
                    // is decremented first, so 3 allows three attempts in all and 1 allows just
                    // one.
                    if ((mUrlInfos.size() == 0) || (url.duration <= 10 * 1000)) {
                        if (--retryCount_onRespondFailure >= 1) {
                            isTryAgain = true;
                        }
                    }
                }

            } else {

                // Transport failures follow the same rule with a 5 s limit.
                if ((mUrlInfos.size() == 0) || (url.duration <= 5 * 1000)) {
                    if (--retryCount_onHttpFailure >= 1) {
                        isTryAgain = true;
                    }
                }
            }

        }

        // The listener is read once so a concurrent _stopThread setting it to null cannot break
        // the call; http is null only if stopping prevented any attempt.
        OnMocaHttpUrlConnection listener = mListener;
        if (listener != null) {
            if (http != null) {
                listener.onHttpUrlConnection(url, result, http.getRespondCode(), http.getRespondMsg(), http.readContent());
            } else {
                listener.onHttpUrlConnection(url, false, -1, "", "");
            }
        }

        if (url.queueId != null) {
            synchronized (mUrlInfos) {
                mQueueIds.remove(url.queueId);
            }
        }

    }


    /**
     * Stops the dispatcher, drops pending work and wakes the waiting thread so it can exit;
     * workers already running still finish but have no listener to report to.
     */
    public void _stopThread() {
        mStop = true;
        mListener = null;

        synchronized (mUrlInfos) {
            mUrlInfos.clear();
            mUrlInfos.notify();
        }

        mInstance = null;
    }


    /**
     * After execute, it frees the worker slot and calls notify so the dispatcher can start the
     * next request.
     */
    private class MultiThread extends Thread {

        MocaUrlInfo _urlInfo;

        private MultiThread(MocaUrlInfo url) {
            _urlInfo = url;
        }

        @Override
        public void run() {
            execute(_urlInfo);

            synchronized (mInProgressItems) {
                mInProgressItems.remove(_urlInfo.id);
            }

            synchronized (mUrlInfos) {
                mThreadCount--;
                mUrlInfos.notify();
            }
        }
    }


}
