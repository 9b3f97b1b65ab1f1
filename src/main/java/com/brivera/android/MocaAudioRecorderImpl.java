/*
 * Captures microphone PCM in 640-byte frames and passes each one to native code together with a
 * playback frame taken from the paired MocaAudioPlayerImpl. Open creates the AudioRecord,
 * publishes its session id through getSessionId, attaches echo cancellation and noise suppression
 * when the device offers them, and switches the audio mode to communication. StartRecordStream
 * starts recordCallbackThread, which reads the recorder and splits each read into frames on
 * mBuffList, and sendThread, which removes frames at a 20 ms pace and calls
 * MocaAudioRecordCallback.recordCallback with a rising sequence number. StopRecorder sets
 * mStopFlag, stops the recorder and drops queued frames.
 */
package com.brivera.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioRecorderImpl extends MocaAudioRecorder {
    private static final String TAG = "MocaAudioRecorderImpl";

    /**
     * 640 bytes is 320 16-bit mono samples, 20 ms at 16 kHz; unlike the player's frame, this size
     * does not change with the sampling rate.
     */
    private static final int FRAME_SIZE = 640;

    /**
     * Bound to the looper of the thread that constructs this object; audio-mode changes run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Mode seen before switching to communication mode; -1 means there is nothing to restore.
     */
    private int mOriginalMode = -1;

    private long mLastNotifyAt = System.currentTimeMillis();
    private int mMicInUseCount = 0;


    protected AudioRecord mRecorder;
    private byte[] mAudioBuffer;

    private List<byte[]> mBuffList;
    private ReentrantLock mBuffLock;

    private boolean mStopFlag;
    private int mSqNum;

    private final Context mContext;
    private final MocaAudioPlayerImpl mAudioPlayer;

    /**
     * Static so MocaAudioPlayerImpl can read it through getSessionId; stays -1 until Open creates
     * a recorder.
     */
    private static int mRecSessionId = -1;
    /**
     * Static, so the count is shared by all instances.
     */
    private static int mStartRecordStreamCount = 0;

    protected MocaCommon.AudioInfo mAudioInfo;

    protected MocaAudioRecorderImpl(Context context, MocaAudioPlayerImpl audioPlayer) {
        mContext = context;
        mAudioPlayer = audioPlayer;
    }

    protected void Open(int Id, int Source, int audio_sampling_rate, int audio_ch, int audio_samples_per_frame, int audio_bits_per_sample) {
        // Set parameters and open the device
        try {
            mAudioInfo = new MocaCommon.AudioInfo(Id, Source, audio_sampling_rate, audio_ch, audio_samples_per_frame, audio_bits_per_sample);

            int minRecSize = AudioRecord.getMinBufferSize(audio_sampling_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Round up to whole frames, e.g. 3000 becomes 3200 (five frames); the recorder's
            // internal buffer gets four times that, while each read uses one rounded-up buffer.
            if (minRecSize % FRAME_SIZE != 0) minRecSize += (FRAME_SIZE - (minRecSize % FRAME_SIZE));

            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, audio_sampling_rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minRecSize * 4);

            // Published for the player's Open, which creates its track in this session when the id
            // is set.
            mRecSessionId = mRecorder.getAudioSessionId();

            // Both effects attach to the recorder's session and are skipped when the device lacks
            // them or creation returns null.
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());
                if (aec != null) {
                    aec.setEnabled(true);
                }
            }

            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(mRecorder.getAudioSessionId());
                if (ns != null) {
                    ns.setEnabled(true);
                }
            }

            setCommunicationMode(true);

            // Holds one read; its length is a multiple of FRAME_SIZE, so recordCallbackThread's
            // frame copies stay inside the array.
            mAudioBuffer = new byte[minRecSize];
            mBuffList = new ArrayList<byte[]>();
            mBuffLock = new ReentrantLock(true);
            mStopFlag = false;
            mSqNum = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Runs on mHandler's thread. Turning on saves the current mode only when it differs from
     * MODE_IN_COMMUNICATION; turning off restores that saved mode if one was saved.
     */
    public void setCommunicationMode(final boolean on){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (on) {
                    int mode = audioManager.getMode();
                    if (mode != AudioManager.MODE_IN_COMMUNICATION) {
                        mOriginalMode = mode;
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                }else{
                    if (mOriginalMode != -1) {
                        audioManager.setMode(mOriginalMode);
                    }
                }
            }
        });
    }

    /**
     * Re-runs Open with the saved parameters, only when a recorder exists but is not initialized.
     */
    protected void reopen() {
        if (mRecorder != null && mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Open(mAudioInfo.recId, mAudioInfo.playId, mAudioInfo.clockRate, mAudioInfo.channelCount, mAudioInfo.samplesPerFrame, mAudioInfo.bitsPerSample);
        }
    }

    protected static int getSessionId(){
        return mRecSessionId;
    }

    protected void StartRecordStream() {
        // Initialize before writing PCM data
        try {
            // Only the first call since StopRecorder starts threads; later calls raise the count
            // and return.
            mMicInUseCount = 0;
            mStartRecordStreamCount++;
            if (mStartRecordStreamCount > 1) {
                return;
            }

            setCommunicationMode(true);
            mStopFlag = false;

            if (mRecorder != null) {
                // startRecording requires a recorder that finished initializing.
                if (mRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    mRecorder.startRecording();
                }
            }

            mBuffLock.lock();
            mBuffList.clear();
            mBuffLock.unlock();

            new Thread(new recordCallbackThread()).start();
            new Thread(new sendThread()).start();
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        }
    }

    private class sendThread implements Runnable {
        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            long start_time = System.currentTimeMillis();
            byte[] playBuffer = new byte[FRAME_SIZE];
            int _index = 0;
            try {
                while (!mStopFlag) {
                    _index++;
                    // The unlocked isEmpty check is repeated under the lock because the list may
                    // be emptied in between; on that retry _index is stepped back so the pacing
                    // count is unchanged.
                    if (!mBuffList.isEmpty()) {
                        mBuffLock.lock();
                        // StopRecorder may have set the flag while this thread waited for the
                        // lock.
                        if (mStopFlag) {
                            mBuffLock.unlock();
                            return;
                        }
                        if (mBuffList.isEmpty()) {
                            mBuffLock.unlock();
                            _index--;
                            continue;
                        } else {
                            byte[] recordBuf = mBuffList.remove(0);
                            mBuffLock.unlock();

                            if (recordBuf != null) {
                                // Wait briefly for the matching playback frame used as echo reference
                                int read = mAudioPlayer.getPlayBuffer(playBuffer);
                                int cnt = 0;
                                // Each successful read overwrites playBuffer; while reads keep
                                // succeeding, up to three more are tried 3 ms apart, so up to four
                                // queued reference frames are consumed and the last one read is
                                // sent. If none is queued, playBuffer keeps its previous contents,
                                // zeros at first.
                                while(read>0 && cnt<3) {
                                    Thread.sleep(3);
                                    read = mAudioPlayer.getPlayBuffer(playBuffer);
                                    cnt++;
                                }
                                // mSqNum rises by one for each frame sent, starting at 0 after
                                // Open.
                                MocaAudioRecordCallback.recordCallback(recordBuf, playBuffer, FRAME_SIZE, mSqNum++);
                            }
                        }
                    }

                    // Same start-time pacing as the player: one iteration per 20 ms on average,
                    // even when the queue was empty.
                    long interval_ms = (_index * 20 - (System.currentTimeMillis() - start_time));
                    if (interval_ms > 0) {
                        Thread.sleep(interval_ms);
                    }
                }
            } catch (Exception e) {
                mStopFlag = true;
            }
        }
    }


    protected void StopRecorder() {
        try {
            mMicInUseCount = 0;
            mStartRecordStreamCount = 0;
            // Clearing both before and after stop discards frames recordCallbackThread may still
            // add while the recorder stops.
            mStopFlag = true;

            mBuffLock.lock();
            mBuffList.clear();
            mBuffLock.unlock();

            if (mRecorder != null) {
                mRecorder.stop();
            }

            mBuffLock.lock();
            mBuffList.clear();
            mBuffLock.unlock();
        } catch (Exception e) {
        }
    }

    private class recordCallbackThread implements Runnable {
        @Override
        public void run() {
            try {
                while (!mStopFlag) {
                    int readNumber = mRecorder.read(mAudioBuffer, 0, mAudioBuffer.length);
                    // Non-positive results are ignored and the loop reads again.
                    if (readNumber > 0) {
                        int frameNumber = 0;
                        // Splits the read into FRAME_SIZE chunks, e.g. 1920 bytes read gives three
                        // frames.
                        for (int _index = 0; _index < readNumber; _index += FRAME_SIZE) {
                            byte[] _buff = new byte[FRAME_SIZE];
                            System.arraycopy(mAudioBuffer, _index, _buff, 0, FRAME_SIZE);

                            mBuffLock.lock();
                            mBuffList.add(_buff);
                            mBuffLock.unlock();
                            frameNumber++;
                        }
                        if (frameNumber > 0) {
                            // Sleeps 18 ms per frame, a little under the 20 ms each frame lasts at
                            // 16 kHz, e.g. 54 ms after three frames.
                            Thread.sleep(frameNumber * 18);
                        }
                    }
                }
            } catch (Exception e) {
                mStopFlag = true;
            }
        }
    }

    /**
     * Counts at most one event per 2000 ms; the sixth counted event, and each later one until the
     * toast runnable resets the count, posts the notice on MocaImpl.mHandler.
     */
    private void notifyMicInUse() {
        if (System.currentTimeMillis() - mLastNotifyAt > 2000) {
            mLastNotifyAt = System.currentTimeMillis();
            mMicInUseCount++;
            if (mMicInUseCount > 5) {
                MocaImpl.mHandler.post(mMicInUserNotify);
            }
        }
    }

    /**
     * Runs on MocaImpl.mHandler's thread; resetting the count means six more spaced-out events are
     * needed before the next toast.
     */
    private final Runnable mMicInUserNotify = new Runnable() {
        @Override
        public void run() {
            mMicInUseCount = 0;
            MocaImpl.showToast("Mic in use");
        }
    };

}
