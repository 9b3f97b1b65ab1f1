package com.ixrofen.audiorecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixrofen.R;

/**
 * The hold-to-record button driven by SlidingRecordView: it grows while held, shrinks back on
 * release, and turns into a send button when the recording is locked by an upward swipe.
 */
public class RecordButton extends AppCompatImageView {

    private static final float SCALE_HELD = 1.5f;
    private static final long SCALE_DURATION = 100;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startScale() {
        animate().scaleX(SCALE_HELD).scaleY(SCALE_HELD).setDuration(SCALE_DURATION).start();
    }

    public void stopScale() {
        animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION).start();
    }

    /**
     * A short haptic tick; it needs no vibrate permission.
     */
    public void vibrate() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    /**
     * True shows the send icon (a locked recording is sent with a tap), false the record icon.
     */
    public void changeToMessage(boolean isMessage) {
        setImageResource(isMessage ? R.drawable.ic_menu_send : R.drawable.record);
    }
}
