/*
 * Contract for a concrete player: Open takes channel count, sample rate, samples per channel,
 * sample depth, stream type and input type, plus start and stop operations.
 */
package com.brivera.android;

/**
 * Audio player
 */
public abstract class MocaAudioPlayer {

    protected abstract void Open(int channelCount, int sampleRate, int samplesPerChannel,
                                 int sampleDepth, int streamType, int inputType);

    protected abstract void StartPlayStream();

    protected abstract void StopPlayer();

}
