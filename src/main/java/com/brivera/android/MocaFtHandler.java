/*
 * Runs file transfers one at a time on a single background thread. add queues copies of
 * MocaFileInfo, and the FileHandler thread starts a MocaFtThread for the head of the queue, then
 * waits. The MocaFtThread reports back through FileHandler, which passes every callback to the
 * static listener. An entry stays queued until a Complete or Failed status removes it and wakes
 * the loop for the next one. start must run before add or cancel can succeed, and setListener
 * before any transfer reports, since callbacks call mListener directly.
 */
package com.brivera.android;

import java.util.ArrayList;
import java.util.List;

final class MocaFtHandler {
    private static final String TAG = "MocaFtHandler";

    private MocaFtHandler() {
    }

    private static FileHandler mFileHandler;
    private static OnMocaFtListener mListener;
    private static final boolean ENABLE_MULTI_FILE_UPLOAD = false;

    /**
     * Returns false while a handler thread is still running. Otherwise it stops any finished one
     * and starts a fresh thread with a time-based name.
     */
    public static boolean start() {
        if (mFileHandler != null) {
            if (mFileHandler.isAlive()) {
                return false;
            }
        }
        if (mFileHandler != null) {
            stop();
        }
        mFileHandler = new FileHandler();
        mFileHandler.setName("FtThread_" + System.currentTimeMillis());
        mFileHandler.start();
        return true;
    }

    public static void setListener(OnMocaFtListener listener) {
        if (mListener != listener) {
            mListener = listener;
        }
    }

    /**
     * Returns false when no handler exists or the read/write permission check fails. The queued
     * object is a copy, so later changes by the caller are not seen.
     */
    public static boolean add(MocaFileInfo fileInfo) {
        if (mFileHandler != null) {
            if (!MocaImpl.hasFileReadWritePermission(fileInfo.isUpload(), fileInfo.getFileName())) {
                return false;
            }
            mFileHandler.add(new MocaFileInfo(fileInfo));
            return true;
        }
        return false;
    }

    /**
     * Only the transfer currently running can be cancelled. A request still waiting in the queue
     * returns false.
     */
    public static boolean cancel(MocaFileInfo fileInfo) {
        if (mFileHandler != null) {
            return mFileHandler.cancel(new MocaFileInfo(fileInfo));
        }
        return false;
    }

    public static void stop() {
        if (mFileHandler != null) {
            mFileHandler.stopThread();
        }
    }

    private static class FileHandler extends Thread implements OnMocaFtListener {

        private boolean mIsStopped = false;
        private MocaFtThread mMocaFtThread;
        /**
         * Ids of transfers that have started but not finished, guarded by mFiles. While it is
         * non-empty the loop waits instead of starting another transfer.
         */
        private final List<String> mOnGoingFtList = new ArrayList<>();
        private final List<MocaFileInfo> mFiles = new ArrayList<>();

        public void add(MocaFileInfo fileInfo) {
            synchronized (mFiles) {
                mFiles.add(fileInfo);
                mFiles.notify();
            }
        }

        public boolean cancel(MocaFileInfo fileInfo) {
            if (mMocaFtThread != null) {
                if (mMocaFtThread.isAlive()) {
                    if (mMocaFtThread.isMatch(fileInfo.getId())) {
                        mOnGoingFtList.remove(fileInfo.getId());
                        mMocaFtThread.cancel();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void run() {
            try {
                MocaFileInfo fileInfo;
                // The head entry is read but not removed. onMocaFtStatus takes it out when the
                // transfer completes or fails.
                while (!mIsStopped) {
                    synchronized (mFiles) {
                        if (mFiles.size() == 0) {
                            mFiles.wait();
                            continue;
                        }
                        fileInfo = mFiles.get(0);
                    }
                    synchronized (mFiles) {
                        if (mOnGoingFtList.size() != 0) {
                            mFiles.wait();
                            continue;
                        }
                    }
                    if (fileInfo != null) {
                        synchronized (mFiles) {
                            mOnGoingFtList.add(fileInfo.getId());
                        }
                        mMocaFtThread = new MocaFtThread(fileInfo);
                        mMocaFtThread.setListener(this);
                        mMocaFtThread.start();
                    }
                }
            } catch (Exception ignored) {
            }
            // Any exception, including an interrupt during wait, ends the loop, and pending
            // entries are then dropped.
            mFiles.clear();
        }

        @Override
        public void onMocaFtStatus(MocaFileInfo fileInfo, long done, long total) {
            mListener.onMocaFtStatus(fileInfo, done, total);
        }

        @Override
        public void onMocaFtStatus(MocaFileInfo fileInfo, boolean upload, MocaCommon.MOCA_FILE_STATUS status, String message) {
            // Completion or failure frees the slot. The matching queue entry and ongoing id are
            // removed and the listener is told. Then notify wakes run so it can start the next
            // entry.
            if (status == MocaCommon.MOCA_FILE_STATUS.Complete || status == MocaCommon.MOCA_FILE_STATUS.Failed) {
                synchronized (mFiles) {
                    for (MocaFileInfo next : mFiles) {
                        if (next.isMatch(fileInfo.getId())) {
                            MocaFileInfo file = next;
                            mFiles.remove(file);
                            mOnGoingFtList.remove(fileInfo.getId());
                            break;
                        }
                    }
                }
                mListener.onMocaFtStatus(fileInfo, upload, status, message);
                synchronized (mFiles) {
                    mFiles.notify();
                }
            } else {
                mListener.onMocaFtStatus(fileInfo, upload, status, message);
            }
        }

        /**
         * Clears the queue and wakes the waiting loop so it sees the stop flag and exits. A
         * transfer that is already running is not cancelled here.
         */
        public void stopThread() {
            mIsStopped = true;
            synchronized (mFiles) {
                mOnGoingFtList.clear();
                mFiles.clear();
                mFiles.notifyAll();
            }
        }
    }
}
