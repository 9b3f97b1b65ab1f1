/*
 * Provides the slide-to-cancel recording strip that a RecordButton drives through onActionDown,
 * onActionMove and onActionUp. It shows a blinking mic, a running chronometer and a slide hint,
 * moves the button with the finger, and decides whether a press ends in a kept recording, a
 * deleted one, or a locked state with a cancel text. Recording work goes to the
 * OnAudioRecordListener through onRecordCreate, onStartRecording and onRecordStopped, while
 * startRecorder and stopRecorder wrap a MediaRecorder writing to the file made by initRecorder.
 * setRecorderButtonActions and setOnRecordListener have to be called before the first touch, and
 * initRecorder before any stop, because those paths dereference the button, listener and file
 * without null checks. The swipe flags and saved start positions are reset on each press down and
 * read by the later move and up handlers.
 */
package com.ixrofen.audiorecorder;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The inflated strip is added as this layout's child in init, and the trash icon, hint and
 * chronometer are all looked up from it.
 */
public class SlidingRecordView extends RelativeLayout {
    private static final String TAG = SlidingRecordView.class.getSimpleName();
    /**
     * Shared by every instance to stamp file names in initRecorder; the pattern gives day,
     * unpadded month, two-digit year and a 12-hour clock time, joined with dashes and a space.
     */
    private static DateFormat mDateFormat = new SimpleDateFormat("dd-M-yy hh-mm-ss");
    /**
     * Vertical lock distance: a move whose raw Y is more than 500 pixels above the button's start
     * Y sets mIsSwipedUp in onActionMove.
     */
    private static final float CANCEL_BOUND_U = 500;
    /**
     * Horizontal cancel bound: the slide hint cancels once its X comes within 130 pixels of the
     * chronometer's X.
     */
    private static final float CANCEL_BOUND_L = 130;
    /**
     * mDifX is the gap between the button's start X and the slide hint's X, captured on the first
     * leftward drag and never reset in this class; difY is captured once the same way for upward
     * drags.
     */
    private float mDifX = 0, difY = 0;
    /**
     * Set by onActionMove, cleared in onActionDown, and read by onActionUp to choose between keep,
     * delete and lock.
     */
    private boolean mIsSwipedLeft = false, mIsSwipedUp = false;

    private MediaRecorder mRecorder;
    private AudioRecorderAnim.OnAudioRecordListener mOnAudioRecordListener;
    /**
     * Captured in onActionDown; mBasketInitialY is the trash icon's Y plus 90, the value
     * animateBasket starts its first move from.
     */
    private float mInitialX, mInitialY, mBasketInitialY;
    private RecordButton mRecorderButton;
    private ImageView mIvTrash, mIvBlinkingMic;
    private AnimatedVectorDrawableCompat mAnimatedVectorDrawable;
    private TextView mTvCancel, mTvSlideToCancel;
    private AlphaAnimation mAlphaAnimation1, mAlphaAnimation2;
    private LinearLayout mLlSlideToCancelLayout;
    private Chronometer mCmRecordDuration;

    private AudioRecorderAnim.OnBasketAnimationEnd mOnBasketAnimationEndListener;
    private boolean mIsSoundEnabled = true;

    /**
     * True only between the start cue's completion callback and the next stopRecord.
     */
    private boolean mIsRecordingStarted = false;

    /**
     * Wall-clock time of the last successful MediaRecorder start, or -1 once stopRecorder has run.
     */
    private long mStartAt = -1;
    //Local Path for saving audio file
    private File mAudioFile = null;
    private Context mContext;

    /**
     * A zero id makes playSound return before loading anything, giving a silent cue.
     */
    private static final int RECORD_ERROR = 0;
    private static final int RECORD_FINISHED = R.raw.record_finished;
    private static final int RECORD_START = R.raw.record_start;
    /**
     * Set when the start cue finishes, or at once when no cue plays; onActionUp measures the press
     * length from it.
     */
    private long mStartTime;

    /**
     * Each constructor stores the context for playSound and densityPixel and passes -1 for any
     * style argument it lacks, which init uses to decide whether to read XML attributes.
     */
    public SlidingRecordView(Context context) {
        super(context);
        mContext = context;
        init(context, null, -1, -1);
    }

    public SlidingRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(context, attrs, -1, -1);
    }

    public SlidingRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(context, attrs, defStyleAttr, -1);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SlidingRecordView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must be set before the first touch: the touch handlers move, scale and switch this button
     * without a null check.
     */
    public void setRecorderButtonActions(RecordButton recordButton) {
        this.mRecorderButton = recordButton;
    }

    /**
     * Initialize the controller and styles.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflated with a null root, so the layout root's XML layout params are not applied;
        // addView then gives it default params.
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.sliding_record_view, null);
        addView(view);


        mLlSlideToCancelLayout = view.findViewById(R.id.srvLlSlideToCancelLayout);
        mTvCancel = view.findViewById(R.id.srvTvCancel);
        ImageView ivSlideArrow = view.findViewById(R.id.srvIvSlideArrow);
        mTvSlideToCancel = view.findViewById(R.id.srvTvSlideToCancel);
        mIvBlinkingMic = view.findViewById(R.id.srvIvBlinkingMic);
        mCmRecordDuration = view.findViewById(R.id.srvCmRecordDuration);

        mIvTrash = view.findViewById(R.id.srvIvTrash);

        // first hide the views
        hideViews();

        // Attributes are read only when both style arguments are -1; since the one-argument
        // constructor passes null attrs, only the two-argument constructor reaches this block.
        if (attrs != null && defStyleAttr == -1 && defStyleRes == -1) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingRecordView,
                    defStyleAttr, defStyleRes);

            // styleable indices: 0 = arrow drawable, 1 = right margin, 2 = cancel text
            int arrow = a.getResourceId(0, -1);
            String cancel_text = a.getString(2);
            // Falls back to 30 when the margin attribute is absent; setMarginRight below then
            // treats the value as dp and scales it.
            int offsest = (int) a.getDimension(1, 30);

            // A missing arrow attribute yields -1 and keeps the drawable from the layout.
            if (arrow != -1)
                ivSlideArrow.setImageDrawable(AppCompatResources.getDrawable(getContext(), arrow));

            if (cancel_text != null)
                mTvSlideToCancel.setText(cancel_text);
            setMarginRight(offsest, true);


            a.recycle();
        }

        // Animated lid drawable that animateBasket swaps into the trash icon and starts between
        // its two moves.
        mAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.basket_animated);

        // The cancel text is made visible only by cancelRecording after an upward lock; tapping it
        // deletes the recording and plays the basket animation.
        mTvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                stopRecording(true);
            }
        });
        mTvCancel.setTextColor(MainActivity.getColorPrimary());
        ivSlideArrow.setColorFilter(MainActivity.getColorPrimary());
        mTvSlideToCancel.setTextColor(MainActivity.getColorPrimary());
        mCmRecordDuration.setTextColor(MainActivity.getColorPrimary());
        mIvBlinkingMic.setColorFilter(MainActivity.getColorPrimary());
        mIvTrash.setColorFilter(MainActivity.getColorPrimary());

    }

    /**
     * Plays the discard sequence: the trash icon shifts 90 pixels up over 250 ms, the lid
     * animation starts, and 350 ms later a 350 ms move from 130 pixels above the base back to it
     * runs, so the whole sequence lasts about 950 ms. At the end the icon hides,
     * clearAlphaAnimation hides this whole view, and the basket listener fires.
     */
    private void animateBasket() {
        mIvTrash.setVisibility(VISIBLE);
        final TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mBasketInitialY, mBasketInitialY - 90);
        translateAnimation.setDuration(250);

        final TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, mBasketInitialY - 130, mBasketInitialY);
        translateAnimation2.setDuration(350);

        mIvTrash.startAnimation(translateAnimation);

        mIvTrash.setImageDrawable(mAnimatedVectorDrawable);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mAnimatedVectorDrawable.start();
                // A Handler made with no looper argument binds to the current thread's looper,
                // which for animation callbacks is the UI thread, so the second move starts there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIvTrash.startAnimation(translateAnimation2);
                    }
                }, 350);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        translateAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIvTrash.setVisibility(View.INVISIBLE);
                // clearAlphaAnimation also sets this view GONE, so the strip disappears only once
                // the basket has finished.
                clearAlphaAnimation();
                if (mOnBasketAnimationEndListener != null)
                    mOnBasketAnimationEndListener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }


    /**
     * Hides the strip's content but neither the trash icon nor this view itself; GONE lets the
     * layout collapse around them.
     */
    private void hideViews() {
        mLlSlideToCancelLayout.setVisibility(GONE);
        mCmRecordDuration.setVisibility(GONE);
        mTvCancel.setVisibility(GONE);
        mIvBlinkingMic.setVisibility(View.GONE);

    }


    /**
     * The cancel text is left hidden here; only cancelRecording shows it.
     */
    private void showViews() {
        mLlSlideToCancelLayout.setVisibility(View.VISIBLE);
        mIvBlinkingMic.setVisibility(View.VISIBLE);
        mCmRecordDuration.setVisibility(View.VISIBLE);
    }


    /**
     * Move the Image View back to its initial location.
     */
    private void moveImageToBack() {

        // With a zero duration the animator updates at once, and the listener snaps the button to
        // the saved start point instead of using the animated value.
        ValueAnimator positionAnimator = ValueAnimator.ofFloat(mRecorderButton.getX(), mInitialX);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRecorderButton.setX(mInitialX);
                mRecorderButton.setY(mInitialY);
            }
        });
        // Undoes the scale started in onActionDown.
        mRecorderButton.stopScale();
        positionAnimator.setDuration(0);
        positionAnimator.start();

        // Since mDifX = mInitialX - hintX was taken at the first drag, mInitialX - mDifX is the
        // hint's original X: with start X 900 and hint 500, mDifX is 400 and the hint returns to
        // 500. Zero means no drag has happened, so nothing is moved.
        if (mDifX != 0) {
            float x = mInitialX - mDifX;
            mLlSlideToCancelLayout.animate().x(x).setDuration(0).start();

        }
    }

    /**
     * Blink the small mic icon by alternating two alpha animations.
     */
    private void animateSmallMicAlpha() {
        // Each animation starts the other when it ends, so the mic fades in and out every 500 ms
        // until clearAlphaAnimation removes the listeners.
        mAlphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        mAlphaAnimation1.setDuration(500);
        mAlphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIvBlinkingMic.startAnimation(mAlphaAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        mAlphaAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        mAlphaAnimation2.setDuration(500);
        mAlphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIvBlinkingMic.startAnimation(mAlphaAnimation1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mIvBlinkingMic.startAnimation(mAlphaAnimation1);
    }


    /**
     * Clear slide text view and small recording dot icon alpha animation.
     */
    private void clearAlphaAnimation() {
        // Both exist only after animateSmallMicAlpha has run; before that this method does
        // nothing, including not hiding the view.
        if (mAlphaAnimation1 != null && mAlphaAnimation2 != null) {
            mAlphaAnimation1.cancel();
            mAlphaAnimation1.reset();
            // Listeners are removed so no end callback restarts the blink after this point, and
            // clearAnimation detaches whatever is still running on the icon.
            mAlphaAnimation1.setAnimationListener(null);
            mAlphaAnimation2.cancel();
            mAlphaAnimation2.reset();
            mAlphaAnimation2.setAnimationListener(null);
            mIvBlinkingMic.clearAnimation();

            mIvBlinkingMic.setVisibility(GONE);
            // Hides the whole strip, not just the icon; animateBasket and onActionUp rely on this
            // to dismiss the view.
            this.setVisibility(View.GONE);
        }
    }

    /**
     * Plays a raw sound once and then runs the callback, which onActionDown uses to mark when
     * recording really starts. A null descriptor or an IOException also returns without calling
     * it.
     */
    public void playSound(int sourceid, final AudioRecorderAnim.PlayStartSoundComplete playStartSoundComplete) {

        int ringermode = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

        // Silent and vibrate modes are not normal, so the cue is skipped but the callback still
        // runs at once.
        if (ringermode != AudioManager.RINGER_MODE_NORMAL) {
            if (null != playStartSoundComplete)
                playStartSoundComplete.onComplete();
            return;
        }

        // With sound disabled the callback still runs. The sourceid return below skips the
        // callback, so onComplete is not called there.
        if (!mIsSoundEnabled) {
            if (null != playStartSoundComplete)
                playStartSoundComplete.onComplete();
            return;
        }

        // RECORD_ERROR plays nothing; onActionUp passes it for short presses.
        if (sourceid == RECORD_ERROR)
            return;

        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd =
                    mContext.getResources().openRawResourceFd(sourceid);
            if (afd == null) {
                return;
            }

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // The descriptor can be closed as soon as setDataSource returns; the player does not
            // need it open.
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released only here, when playback completes.
                    mp.release();
                    if (null != playStartSoundComplete)
                        playStartSoundComplete.onComplete();
                }
            });
            mediaPlayer.setLooping(false);

        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    protected void onActionDown() {
        // Resets the displayed time to zero; counting begins only when startRecorder calls start.
        mCmRecordDuration.setBase(SystemClock.elapsedRealtime());

        // Asks the listener to create the recording before the start cue plays.
        startRecord();

        // mStartTime and the recording flag are set only when the cue ends, so the cue's length is
        // not counted towards the one-second minimum.
        playSound(RECORD_START, new AudioRecorderAnim.PlayStartSoundComplete() {
            @Override
            public void onComplete() {
                mStartTime = System.currentTimeMillis();
                mOnAudioRecordListener.onStartRecording();
                mIsRecordingStarted = true;

            }
        });

        mRecorderButton.startScale();

        // Saved before any drag so moveImageToBack and the bounds in onActionMove measure from a
        // fixed origin.
        mInitialX = mRecorderButton.getX();
        mInitialY = mRecorderButton.getY();
        mBasketInitialY = mIvTrash.getY() + 90;
        // then make them visible
        showViews();

        // then start the animation
        animateSmallMicAlpha();
        // Reset on every press so a swipe from the previous press does not carry over.
        mIsSwipedLeft = false;
        mIsSwipedUp = false;
    }

    protected void onActionMove(MotionEvent event) {
        // Once a left cancel has fired, later moves of the same press are ignored; an upward lock
        // does not stop move handling.
        if (!mIsSwipedLeft) {
            // With the chronometer at X 100, the hint cancels once its X is 230 or less; a hint X
            // of exactly 0 never cancels.
            if (mLlSlideToCancelLayout.getX() != 0 && mLlSlideToCancelLayout.getX() <= mCmRecordDuration.getX() + CANCEL_BOUND_L) {

                // flow will come here only if recording is not canceled yet
                moveImageToBack();
                stopRecording(true);
                mIsSwipedLeft = true;
            } else if (event.getRawY() < mInitialY - CANCEL_BOUND_U) {
                moveImageToBack();
                mIsSwipedUp = true;
            } else {
                // Only leftward and upward drags move anything; the button never follows the
                // finger right of or below its start.
                if (event.getRawX() < mInitialX) {
                    mRecorderButton.animate().x(event.getRawX()).setDuration(0).start();

                    // The hint keeps the gap measured on the first drag: with start X 900 and hint
                    // X 500, mDifX is 400, so a finger at 700 puts the button at 700 and the hint
                    // at 300.
                    if (mDifX == 0) {
                        mDifX = mInitialX - mLlSlideToCancelLayout.getX();
                    }
                    mLlSlideToCancelLayout.animate().x(event.getRawX() - mDifX).setDuration(0).start();

                }
                if (event.getRawY() < mInitialY) {
                    mRecorderButton.animate().y(event.getRawY()).setDuration(0).start();

                    if (difY == 0) {
                        difY = mInitialY - event.getRawY();
                    }
                }
            }
        }

    }

    /**
     * Ends a press in one of three ways: an unswiped press of at most one second since mStartTime
     * deletes the file silently, a longer unswiped press keeps it and plays the finish cue, and
     * after a left cancel or an upward lock no stop is sent here.
     */
    protected void onActionUp() {

        if (isLessThanOneSecond(System.currentTimeMillis() - mStartTime) && !mIsSwipedLeft && !mIsSwipedUp) {
            stopRecord(true, mAudioFile.getAbsolutePath());

            // RECORD_ERROR makes playSound return without playing, so a short press ends silently.
            playSound(RECORD_ERROR, null);

        } else {
            if (!mIsSwipedLeft && !mIsSwipedUp) {
                stopRecord(false, mAudioFile.getAbsolutePath());
            }
            if (!mIsSwipedLeft && !mIsSwipedUp) {
                playSound(RECORD_FINISHED, null);
            }
        }

        // Skipped after a swipe because a left cancel clears the blink when the basket finishes
        // and an upward lock keeps it running.
        if (!mIsSwipedLeft && !mIsSwipedUp)
            clearAlphaAnimation();

        // With mIsSwipedUp the cancel text appears and the button switches to message mode;
        // otherwise the strip is hidden and the chronometer stopped.
        cancelRecording(mIsSwipedUp);
        moveImageToBack();
    }


    /**
     * Converts dp to pixels, rounding up: 30 dp at density 1.33 gives 39.9, so 40 px. Zero returns
     * before reading resources.
     */
    private int densityPixel(float dp) {
        if (dp == 0)
            return 0;

        Resources r = mContext.getResources();
        float scale = r.getDisplayMetrics().density;
        int px = (int) Math.ceil(dp * scale);
        return px;
    }

    /**
     * fromDp selects whether offsetRight is scaled by densityPixel or used as pixels; the cast
     * requires the hint layout's parent to be a RelativeLayout.
     */
    private void setMarginRight(int offsetRight, boolean fromDp) {
        RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) mLlSlideToCancelLayout.getLayoutParams();
        if (fromDp)
            marginParams.rightMargin = densityPixel(offsetRight);
        else
            marginParams.rightMargin = offsetRight;
        mLlSlideToCancelLayout.setLayoutParams(marginParams);
    }



    /**
     * To add a listener which will listen to actions.
     *
     * @param mOnAudioRecordListener add Listener
     */
    public void setOnRecordListener(AudioRecorderAnim.OnAudioRecordListener mOnAudioRecordListener) {
        // Required before the first press: startRecord, stopRecord and the start-cue callback call
        // it without a null check.
        this.mOnAudioRecordListener = mOnAudioRecordListener;
    }


    /**
     * To add a listener which will listen to basket animation actions.
     *
     * @param mOnBasketAnimationEndListener add listener
     */
    public void setOnBasketAnimationEndListener(AudioRecorderAnim.OnBasketAnimationEnd mOnBasketAnimationEndListener) {
        // Optional; animateBasket checks it for null before calling it.
        this.mOnBasketAnimationEndListener = mOnBasketAnimationEndListener;
    }


    /**
     * To enable sound play at recording start and stop
     * <p>
     * use this method when xml layout already initiated.
     */
    public void setIsSoundEnabled(boolean enabled) {

        // Read on every playSound call, so it can be changed between recordings.
        mIsSoundEnabled = enabled;
    }

    /**
     * Change slide to cancel text left color.
     *
     * @param color slide text color
     */
    public void setSlideToCancelTextColor(int color) {
        mTvSlideToCancel.setTextColor(color);
    }

    /**
     * change small blinking recording icon.
     *
     * @param id resource id
     */
    public void setSmallMicIcon(int id) {
        mIvBlinkingMic.setImageResource(id);
    }

    /**
     * Margin between text view and send button or the end of layout.
     *
     * @param marginRight margin in pixels
     */
    public void setSlideMarginRight(int marginRight) {
        setMarginRight(marginRight, false);
    }

    /**
     * start recording, for output file
     */
    public synchronized void startRecord() {

        // Only notifies the listener; the MediaRecorder itself is started by startRecorder.
        mOnAudioRecordListener.onRecordCreate();
    }

    /**
     * Recording or not
     *
     * @return whether recording has started
     */
    public boolean isRecording() {

        // False while the start cue plays, so a press that ends before the cue finishes reports
        // not recording.
        return this.mIsRecordingStarted;
    }

    /**
     * stop recording
     */
    public synchronized void stopRecord(Boolean delete, String path) {

        // The flag is cleared before the listener runs; delete tells the listener whether the file
        // at path is to be discarded.
        mIsRecordingStarted = false;
        mOnAudioRecordListener.onRecordStopped(delete, path);
    }


    /**
     * Stops the current recording with delete set from outside the touch flow, then restores the
     * idle UI: the button loses its background, vibrates and leaves message mode, and the strip is
     * hidden with the chronometer reset.
     */
    public void stopRecordingResetViews() {
        mRecorderButton.setBackgroundResource(0);
        stopRecord(true, mAudioFile.getAbsolutePath());
        mRecorderButton.vibrate();

        mRecorderButton.changeToMessage(false);
        playSound(RECORD_FINISHED, null);

        hideViews();
        clearAlphaAnimation();
        moveImageToBack();
        mCmRecordDuration.setBase(SystemClock.elapsedRealtime());
        mCmRecordDuration.stop();

    }


    /**
     * Start Audio Recorder with File Creation
     */
    public synchronized void startRecorder() {

        // The chronometer starts before the try and is stopped again when the recorder fails to
        // start.
        mCmRecordDuration.start();

        try {
            // A non-null recorder skips configuration and goes straight to prepare.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // 3GPP container with AAC audio, written to the path from initRecorder, which must
                // have run first.
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            }

            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {

                }
            });
            // MediaRecorder requires prepare after all configuration and before start.
            mRecorder.prepare();
            mRecorder.start();
            mStartAt = System.currentTimeMillis();

        } catch (Exception e) {
            // a recorder that failed to start is released and the chronometer stopped
            e.printStackTrace();
            mCmRecordDuration.setBase(SystemClock.elapsedRealtime());
            mCmRecordDuration.stop();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Stop Audio recorder
     */
    public synchronized void stopRecorder() {

        try {
            // Nothing to stop when startRecorder failed or was never called.
            if (mRecorder == null)
                return;

            if (mStartAt != -1) {
                mStartAt = -1;
            }

            // The chronometer is reset before the recorder so it halts even if stop throws.
            mCmRecordDuration.setBase(SystemClock.elapsedRealtime());
            mCmRecordDuration.stop();
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
            // as right after start; the catch below still releases it.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;

        } catch (Exception e) {
            // a recorder that failed to stop is still released
            e.printStackTrace();
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }


    /**
     * Used by the cancel text and by a left swipe; a canceled recording plays the basket
     * animation, which clears the blink and hides the view when it ends, while a kept one is
     * cleared at once.
     */
    public void stopRecording(boolean isCanceled) {
        mCmRecordDuration.stop();
        stopRecord(isCanceled, mAudioFile.getAbsolutePath());
        mRecorderButton.changeToMessage(false);
        hideViews();
        if (isCanceled)
            animateBasket();
        else
            clearAlphaAnimation();
    }

    /**
     * Only changes views and the chronometer; it sends nothing to the listener.
     */
    private void cancelRecording(boolean isCanceled) {
        if (isCanceled) {
            mTvCancel.setVisibility(View.VISIBLE);
            mRecorderButton.changeToMessage(true);
            mLlSlideToCancelLayout.setVisibility(View.GONE);
        } else {
            hideViews();
            mCmRecordDuration.stop();
        }
    }

    /**
     * Builds the path from the audio directory, "rec" and the current timestamp; a file already at
     * that path is deleted, otherwise an empty one is created. Any exception is ignored, leaving
     * mAudioFile as it was set.
     */
    public void initRecorder() {
        try {
            String dateString = mDateFormat.format(new Date());
            mAudioFile = new File(FileUtils.getAudioDir() + "rec" + dateString + ".wav");
            if (mAudioFile.exists()) {
                mAudioFile.delete();
            } else {
                mAudioFile.createNewFile();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Is elapsed time at most one second.
     * @param timeDeltaMillis time delta in milliseconds
     * @return Is at most 1 second
     */
    private boolean isLessThanOneSecond(long timeDeltaMillis){

        // Inclusive: a delta of exactly 1000 counts as short, 1001 does not.
        return timeDeltaMillis <= 1000;
    }
}
