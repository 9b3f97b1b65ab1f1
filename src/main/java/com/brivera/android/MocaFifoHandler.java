/*
 * Hands queued callback items to MocaImplCB.postToWorkerThread on a background thread, one at a
 * time, in the order they were added. The queue is static and shared. add appends under the
 * queue's lock, wakes the waiting thread and starts a new worker when none is running. clearAll
 * stops the worker and empties the queue.
 */
package com.brivera.android;

import java.util.ArrayList;

class MocaFifoHandler extends Thread {
    private static final String TAG = "MocaFifoHandler";
    private static final ArrayList<MocaCommon.FifoInfo> mItems = new ArrayList<MocaCommon.FifoInfo>();
    private static MocaFifoHandler mThis;
    private final MocaImplCB mMocaImplCB;
    private boolean mIsActive = true;

    MocaFifoHandler(final MocaImplCB mocaImplCB) {
        mMocaImplCB = mocaImplCB;
    }

    protected static void add(final MocaImplCB mocaImplCB, final MocaCommon.FifoInfo fifoItem) {
        synchronized (mItems) {
            mItems.add(fifoItem);
            mItems.notifyAll();
        }

        // A stopped or finished worker is replaced, so items added after clearAll are still
        // delivered.
        if (mThis == null || !mThis.isAlive() || !mThis.mIsActive) {
            mThis = new MocaFifoHandler(mocaImplCB);
            mThis.start();
        }
    }

    protected static void clearAll() {
        if (mThis != null && mThis.mIsActive) {
            mThis._stopThread();
        }
    }

    public void run() {
        try {
            MocaCommon.FifoInfo fifoItem;

            while (mIsActive) {
                synchronized (mItems) {
                    if (mItems.size() == 0) {
                        // After waking, the loop starts over so mIsActive is checked again; a stop
                        // wakes it with an empty queue.
                        mItems.wait();
                        continue;
                    }

                    fifoItem = mItems.remove(0);
                }

                // The callback runs outside the lock, so add can keep queueing meanwhile.
                mMocaImplCB.postToWorkerThread(fifoItem.callbackId, fifoItem.type, fifoItem.isSuccess, fifoItem.message, fifoItem.msgMap);
            }
        } catch (Exception e) {
            // thread ends on interruption or callback failure
        }
    }

    private void _stopThread() {
        mIsActive = false;

        synchronized (mItems) {
            mItems.clear();
            mItems.notify();
        }
    }
}
