package com.ixrofen.audiorecorder;

/**
 * Callbacks of the hold-to-record control (SlidingRecordView and RecordButton).
 */
public class AudioRecorderAnim {

    /**
     * Implemented by the screen hosting the record button, which asks for the microphone
     * permission when recording is not allowed yet.
     */
    public interface OnRecordClickListener {
        void askForVoicePermission();
    }

    /**
     * Recording life cycle: the file is created, recording starts after the start sound, and
     * stops either discarded (cancelled or too short) or kept with the file path.
     */
    public interface OnAudioRecordListener {
        void onRecordCreate();

        void onStartRecording();

        void onRecordStopped(boolean isDiscard, String audioPath);
    }

    /**
     * Called when the trash basket animation of a cancelled recording has finished.
     */
    public interface OnBasketAnimationEnd {
        void onAnimationEnd();
    }

    /**
     * Called when the record start sound has played (or at once when the ringer is not normal).
     */
    public interface PlayStartSoundComplete {
        void onComplete();
    }
}
