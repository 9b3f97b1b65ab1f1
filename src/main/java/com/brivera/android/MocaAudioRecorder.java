/*
 * Abstract recorder lifecycle: Open configures capture, then the stream is started and stopped.
 */
package com.brivera.android;

public abstract class MocaAudioRecorder {

    protected abstract void Open(int Id, int Source, int audio_sampling_rate, int audio_ch, int audio_samples_per_frame, int audio_bits_per_sample);

    protected abstract void StartRecordStream();

    protected abstract void StopRecorder();

}
