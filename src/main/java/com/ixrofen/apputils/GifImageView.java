/*
 * Plays an animated GIF, decoded into an android.graphics.Movie from a resource id (layout
 * attribute or setGifResource) or from an InputStream (setGifImageAssets). onMeasure stretches the
 * movie to the size the parent offers, and onLayout centers it. While playing, onDraw maps
 * SystemClock.uptimeMillis onto a position inside one loop, draws that frame and schedules the
 * next, until the play counter reaches zero, the view is paused, or it is no longer visible.
 * Touches go to a GestureDetector that turns taps, long presses and horizontal flings into clicks,
 * fragment header toggles and swipe callbacks.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixrofen.DocShareFragment;
import com.ixrofen.MediaViewerFragment;
import com.ixrofen.R;

import java.io.InputStream;

/**
 * <p>
 * Gif 播放
 * </p>
 */


public class GifImageView extends View {
    private static final String TAG = "GifImageView";
    private static final int DEFAULT_MOVIE_VIEW_DURATION = 1000;

    /**
     * Loops played per play() call; mPlayCounter counts down from it, and animation stops
     * advancing at 0.
     */
    private int mMaxPlayCount = 5;
    /**
     * Takes the initial 5 at construction; a later setPlayCount only takes effect on the next
     * play() or setGifImageAssets.
     */
    private int mPlayCounter = mMaxPlayCount;
    private OnGifImageListener mListener;
    private Movie mMovie;
    private InputStream mInputStream;
    /**
     * Uptime in ms that maps to movie time 0; 0 means not started, and the first animated frame
     * sets it.
     */
    private long mMovieStart;
    private int mMovieResourceId;
    /**
     * When true, onDraw draws the frame at mAnimTimer without advancing time or scheduling another
     * frame.
     */
    private volatile boolean mPaused;
    private boolean mVisible = true;
    /**
     * Cached loop length in ms; 0 means it still has to be read from the movie.
     */
    private int mDuration = 0;
    /**
     * Factors from onMeasure that map movie pixels to view pixels; a dimension measured as
     * UNSPECIFIED keeps its previous factor, 1 initially.
     */
    float mScaleH = 1f;
    float mScaleW = 1f;
    /**
     * Current position within one loop, from 0 to mDuration - 1 ms.
     */
    private int mAnimTimer;
    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;
    /**
     * Offsets that center the scaled movie inside the view, in view pixels.
     */
    private float mLeft;
    private float mTop;
    private GestureDetector mGestureDetector;
    /**
     * Static, so the last listener set receives flings from every GifImageView instance.
     */
    private static OnSwipeListener mSwipeListener;

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
        sharedConstructing(context);
    }

    public GifImageView(Context context) {
        this(context, null);
        sharedConstructing(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Returning true keeps the view's own onTouchEvent from running; the detector
                // performs clicks and long clicks.
                mGestureDetector.onTouchEvent(ev);
                return true;
            }
        });
    }

    // 读取自定义属性, 加载gif资源
    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Movie drawing is done in software because Movie does not render on hardware-accelerated
        // canvases on many Android versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // 获取自定义属性的集合
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
        // 获取其中各属性, 赋值到成员变量
        mMovieResourceId = array.getResourceId(R.styleable.GifView_gif, -1);
        mPaused = array.getBoolean(R.styleable.GifView_paused, false);
        // 及时销毁属性集合, 释放其占用的资源
        array.recycle();
        if (mMovieResourceId != -1) {
            mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
        }
    }

    public int getGifResource() {
        return this.mMovieResourceId;
    }

    /**
     * Resets all timing so the new movie starts at frame 0, and requests layout because its size
     * may differ; mPlayCounter is not reset, so a counter already at 0 shows only the first frame
     * until play().
     */
    public void setGifResource(int resId) {
        this.mMovieResourceId = resId;
        mDuration = 0;
        mMovieStart = 0;
        mAnimTimer = 0;
        mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
        requestLayout();
    }

    public void setPlayCount(int maxPlayCount) {
        mMaxPlayCount = maxPlayCount;
    }

    /**
     * Restores the loop budget; when resuming, moves mMovieStart back by the elapsed loop
     * position, e.g. paused at 400 ms and resumed at uptime 10000 gives start 9600, so the next
     * frame computes (10000 - 9600) % duration = 400.
     */
    public void play() {
        mPlayCounter = mMaxPlayCount;
        if (mPaused) {
            mPaused = false;
            // resume the time lost
            mMovieStart = (android.os.SystemClock.uptimeMillis() - mAnimTimer);
            // need to redraw since will be playing
            invalidate();
        }
        invalidate();
    }

    /**
     * Only sets the flag; the redraw then lands in onDraw's static branch, which stops the frame
     * loop.
     */
    public void pause() {
        if (!mPaused) {
            mPaused = true;
            // no need to redraw since not playing
            invalidate();
        }
    }

    public boolean isPaused() {
        return this.mPaused;
    }

    /**
     * Reflects only the pause flag, not whether loops remain in mPlayCounter.
     */
    public boolean isPlaying() {
        return !this.mPaused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();

            // scale
            int maxW = MeasureSpec.getSize(widthMeasureSpec);
            int maxH = MeasureSpec.getSize(heightMeasureSpec);

            // Both axes are scaled independently to fill the available size, so aspect ratio is
            // not kept: a 200x100 movie in a 400x400 spec gives scales 2 and 4 and measures
            // 400x400.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                mScaleW = (float) maxW / (float) movieWidth;
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                mScaleH = (float) maxH / (float) movieHeight;
            }

            mMeasuredMovieWidth = (int) (movieWidth * mScaleW);
            mMeasuredMovieHeight = (int) (movieHeight * mScaleH);

            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Nonzero only when layout assigns a size different from the measured one.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            // Animated branch advances time, draws, and schedules the next frame; otherwise the
            // frame at mAnimTimer is drawn once and nothing is scheduled.
            if (!mPaused && mPlayCounter > 0) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    public void setGifImageAssets(InputStream inputStream) {
        setGifImageAssets(inputStream, null);
    }

    public void setGifImageAssets(InputStream inputStream, OnGifImageListener gifImageListener) {
        try {
            mListener = gifImageListener;
            mInputStream = inputStream;
        } catch (Exception e) {
        }
        init();
    }

    private void init() {
        // Resets loop budget and timing so the new stream plays from the start.
        mPlayCounter = mMaxPlayCount;
        mDuration = 0;
        mMovieStart = 0;
        mAnimTimer = 0;
        // 获取焦点可触屏
        setFocusable(true);
        // inputStream -> movie
        mMovie = Movie.decodeStream(mInputStream);
        requestLayout();
    }

    private void invalidateView() {
        if (mVisible) {
            // Schedules the next onDraw on the next display frame; this is what keeps the
            // animation loop running, and it stops while mVisible is false.
            postInvalidateOnAnimation();
        }
    }

    private void updateAnimationTime() {
        long newAnimTime = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            // 动画首次播放，初始化为当前时间
            mMovieStart = newAnimTime;
        }
        // The duration is cached per movie. A movie reporting 0 uses 1000 ms, so the modulo below never
        // divides by zero.
        if (mDuration == 0) {
            mDuration = mMovie.duration();
            if (mDuration == 0) {
                mDuration = DEFAULT_MOVIE_VIEW_DURATION;
            }
        }
        // Example: start 1000, now 3500, duration 1000 gives (3500 - 1000) % 1000 = 500 ms into
        // the loop.
        int newAnimTimer = (int) ((newAnimTime - mMovieStart) % mDuration);

        /**
         * <p>
         * mAnimTimer > newAnimTimer: 动画播放结束一轮，重新开始
         */
        if (mAnimTimer > newAnimTimer) {
            // One wrap is counted per drawn frame, even if more than one loop elapsed between
            // frames; with 5 loops the listener sees 4, 3, 2, 1, 0, and onDraw stops animating at
            // 0.
            mPlayCounter--;
            if (mListener != null) {
                mListener.onGifImage("complete", mPlayCounter);
            }
        }
        mAnimTimer = newAnimTimer;
    }

    private void drawMovieFrame(Canvas canvas) {
        // set movie Time
        mMovie.setTime(mAnimTimer);

        // scale
        canvas.save();
        // Scaling the canvas makes Movie.draw render the movie at its measured size.
        canvas.scale(mScaleW, mScaleH);

        // set left, top be the scale and draw
        float realL = mLeft / mScaleW;
        // Offsets are divided by the scale because draw coordinates are in scaled space: mLeft 50
        // with scaleW 2 gives 25, which lands at 50 after scaling.
        float realT = mTop / mScaleH;
        mMovie.draw(canvas, realL, realT);
        // Restores the canvas so the scale does not affect later drawing.
        canvas.restore();
    }

    /*
     * Called when the screen turns on or off; the view only counts as visible
     * while the screen is on.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        // Restarts the frame loop when the screen turns on, since it stopped scheduling itself
        // while hidden.
        invalidateView();
    }

    /*
     * Called when the visibility of the view or an ancestor of the view is
     * changed. changedView: The view whose visibility changed. This may be the
     * view itself or an ancestor of the view. visibility: The new visibility of
     * changedView.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each of the three visibility callbacks overwrites mVisible with only its own view, so
        // the last one to fire decides it.
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    /*
     * Called when the window containing the view changes visibility.
     * visibility: The new visibility of the window.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A window becoming visible again restarts the animation through invalidateView.
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    /**
     * Receives "complete" and the loops still remaining each time a loop ends.
     */
    public interface OnGifImageListener {
        public void onGifImage(String status, int counter);
    }

    /**
     * Replaces the listener for all instances.
     */
    public static void setOnSwipeListener(OnSwipeListener listener) {
        mSwipeListener = listener;
    }

    public interface OnSwipeListener {
        public void onSwipeResponse(String status);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum fling distance in pixels and speed in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Toggle the header/footer of the active viewer, then report the click
            if(DocShareFragment.isActive(null)) {
                DocShareFragment.getThis().hideHeaderFooter();
            } else if(MediaViewerFragment.isActive()) {
                MediaViewerFragment.getThis().hideHeaderFooter();
            }
            return performClick();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mSwipeListener != null) {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count, and only past both thresholds: dx -150, dy
                // 40, velocityX -800 reports "toleft".
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            mSwipeListener.onSwipeResponse("toright");
                        } else {
                            mSwipeListener.onSwipeResponse("toleft");
                        }
                    }
                }
            }
            // The result is not used: the touch listener ignores the detector's return value and
            // always returns true.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
