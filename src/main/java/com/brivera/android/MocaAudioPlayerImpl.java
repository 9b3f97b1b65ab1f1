/*
 * Plays PCM from a native callback through an AudioTrack and keeps a copy of every played frame as
 * an echo reference. After Open sizes the frame and track buffer, StartPlayStream starts two
 * threads: receiveThread pulls one frame every 20 ms from MocaAudioPlayCallback into mBuffList,
 * and playbackThread moves whole track-buffer batches into the AudioTrack, writing silence instead
 * when too few frames are queued. Each batch written, real or silent, is also appended frame by
 * frame to mBuffListForEC, which getPlayBuffer drains for the recorder. StopPlayer sets mStopFlag,
 * which ends both worker loops, and empties both lists.
 */
package com.brivera.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class MocaAudioPlayerImpl extends MocaAudioPlayer {
    private static final String TAG = "MocaAudioPlayerImpl";

    /**
     * Track buffer size in bytes; Open rounds it up to a whole number of frames so playbackThread
     * can fill it exactly frame by frame.
     */
    private int mMinAudioTrackSize = 0;
    /**
     * Bytes per 20 ms frame; 640 matches 16 kHz mono 16-bit, and Open recomputes it from the
     * sampling rate.
     */
    private int mFrameSize = 640;

    private AudioTrack mAudioTrack;
    private byte[] mAudioTrackData;

    /**
     * Frames from receiveThread waiting to be played, guarded by mBuffLock.
     */
    private List<byte[]> mBuffList;
    private ReentrantLock mBuffLock;

    /**
     * Frames already written to the track, kept as echo reference for getPlayBuffer and guarded by
     * mBuffLockForEC.
     */
    private List<byte[]> mBuffListForEC;
    private ReentrantLock mBuffLockForEC;

    private boolean mStopFlag;
    private byte[] zeroBufferData;

    private int zero_buffer_play_count = 0;

    /**
     * Counts StartPlayStream calls since the last StopPlayer; only the first call starts the
     * threads.
     */
    private int mStartPlayStreamCount = 0;

    protected MocaAudioPlayerImpl() {
    }

    @Override
    protected void Open(int Id, int Source, int audio_sampling_rate, int audio_ch, int audio_samples_per_frame, int audio_bits_per_sample) {
        mMinAudioTrackSize = AudioTrack.getMinBufferSize(audio_sampling_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // One frame is 20 ms of 16-bit mono PCM
        mFrameSize = audio_sampling_rate * 20 / 1000 * 2;
        // Round up to the next frame multiple: at 16000 Hz a frame is 16000*20/1000*2 = 640 bytes,
        // so a minimum of 1500 gives 1500 % 640 = 220 and grows by 420 to 1920, three frames.
        if (mMinAudioTrackSize % mFrameSize != 0) {
            mMinAudioTrackSize += mFrameSize - (mMinAudioTrackSize % mFrameSize);
        }

        zero_buffer_play_count = 0;
        try {
            // The recorder's session id stays -1 until MocaAudioRecorderImpl.Open has run; when it
            // is set, this track is created in the recorder's session, otherwise the platform
            // generates a new one.
            int session_id = MocaAudioRecorderImpl.getSessionId();
            if (session_id == -1) {
                session_id = AudioManager.AUDIO_SESSION_ID_GENERATE;
            }
            if (mAudioTrack != null) {
                mAudioTrack.release();
            }
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, audio_sampling_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat
                    .ENCODING_PCM_16BIT, mMinAudioTrackSize, AudioTrack.MODE_STREAM, session_id);

            mBuffList = new ArrayList<>();
            mBuffListForEC = new ArrayList<>();
            mBuffLock = new ReentrantLock(true);
            mBuffLockForEC = new ReentrantLock(true);
            mStopFlag = false;

        } catch (Exception e) {
        }
        // These run even when the try block failed; zeroBufferData keeps Java's default zeros and
        // is the silence written when frames run short.
        mAudioTrackData = new byte[mMinAudioTrackSize];
        Arrays.fill(mAudioTrackData, (byte) 0x00);
        zeroBufferData = new byte[mMinAudioTrackSize];
    }


    @Override
    protected void StartPlayStream() {
        // Initialize before writing PCM data
        try {
            mStartPlayStreamCount++;
            // Repeated calls only raise the count; StopPlayer resets it to zero so the next call
            // starts new threads.
            if (mStartPlayStreamCount > 1) {
                return;
            }

            mAudioTrack.play();
            mStopFlag = false;
            // Drop frames left from an earlier stream so playback and echo reference start from
            // empty queues.
            mBuffLock.lock();
            mBuffList.clear();
            mBuffLock.unlock();

            mBuffLockForEC.lock();
            mBuffListForEC.clear();
            mBuffLockForEC.unlock();

            // receiveThread produces frames and playbackThread consumes them; both loop until
            // mStopFlag is set.
            new Thread(new receiveThread()).start();
            new Thread(new playbackThread()).start();

        } catch (Exception e) {
        }
    }


    @Override
    protected void StopPlayer() {
        // Stop playback and clear buffered data
        try {
            // Resetting the count lets the next StartPlayStream start threads again; the flag ends
            // both worker loops at their next check.
            mStartPlayStreamCount = 0;
            zero_buffer_play_count = 0;
            mStopFlag = true;
            mAudioTrack.stop();
            mBuffLock.lock();
            mBuffList.clear();
            mBuffLock.unlock();

            mBuffLockForEC.lock();
            mBuffListForEC.clear();
            mBuffLockForEC.unlock();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the oldest echo-reference frame into buffer, which must hold at least mFrameSize
     * bytes, and returns mFrameSize, or -1 when none is queued; MocaAudioRecorderImpl's sendThread
     * calls it.
     */
    public int getPlayBuffer(byte[] buffer) {


        int playBufferLen = -1;
        mBuffLockForEC.lock();
        if (!mBuffListForEC.isEmpty()) {
            byte[] data = mBuffListForEC.remove(0);
            System.arraycopy(data, 0, buffer, 0, mFrameSize);
            playBufferLen = mFrameSize;
        }
        mBuffLockForEC.unlock();
        return playBufferLen;
    }

    private class receiveThread implements Runnable {
        @Override
        public void run() {
            long start_time = System.currentTimeMillis();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int _index = 0;

            try {
                while (!mStopFlag) {
                    _index++;

                    byte[] data = new byte[mFrameSize];

                    byte[] byteBufferArr = new byte[20];
                    MocaAudioPlayCallback.playCallback(data, data.length, byteBufferArr, 0);
                    mBuffLock.lock();
                    mBuffList.add(data);
                    mBuffLock.unlock();
                    // Pacing against the start time keeps drift from building: if the 5th frame is
                    // queued 93 ms after start, it sleeps 5*20-93 = 7 ms, and a late iteration
                    // skips the sleep.
                    long interval_ms = (_index * 20 - (System.currentTimeMillis() - start_time));
                    if (interval_ms > 0) {
                        Thread.sleep(interval_ms);
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, also stops playbackThread through
                // the shared flag.
                mStopFlag = true;
            }
        }
    }

    private class playbackThread implements Runnable {
        @Override
        public void run() {
            try {
                while (!mStopFlag) {
                    mBuffLock.lock();
                    mBuffLockForEC.lock();
                    // Locks are taken mBuffLock first, then mBuffLockForEC. A batch is played only
                    // once enough frames exist to fill mAudioTrackData: with 1920 bytes and
                    // 640-byte frames that is three frames.
                    if (!mBuffList.isEmpty() && mBuffList.size() >= mMinAudioTrackSize / mFrameSize) {
                        for (int _index = 0; _index < mAudioTrackData.length; _index += mFrameSize) {
                            byte[] playBuffer = mBuffList.remove(0);
                            System.arraycopy(playBuffer, 0, mAudioTrackData, _index, playBuffer.length);
                            // Every frame that goes into the batch is also queued as echo
                            // reference.
                            mBuffListForEC.add(playBuffer);
                        }
                        mBuffLock.unlock();
                        mBuffLockForEC.unlock();

                        // write runs after both locks are released because it blocks until the
                        // track accepts the data, which is what paces this loop.
                        mAudioTrack.write(mAudioTrackData, 0, mAudioTrackData.length);
                    } else {
                        mBuffLock.unlock();
                        // Too few frames: queue zero frames as echo reference to match the silence
                        // about to be played, so the reference queue keeps pace with the track.
                        for (int _index = 0; _index < mAudioTrackData.length; _index += mFrameSize) {
                            byte[] playBuffer = new byte[mFrameSize];
                            mBuffListForEC.add(playBuffer);
                        }
                        mBuffLockForEC.unlock();

                        mAudioTrack.write(zeroBufferData, 0, mAudioTrackData.length);
                        zero_buffer_play_count++;
                    }
                }
            } catch (Exception e) {
                // On failure, stop the track and both loops and discard queued frames, as
                // StopPlayer does.
                mStopFlag = true;
                mAudioTrack.stop();
                mBuffLock.lock();
                mBuffList.clear();
                mBuffLock.unlock();

                mBuffLockForEC.lock();
                mBuffListForEC.clear();
                mBuffLockForEC.unlock();
            }
        }
    }


}
