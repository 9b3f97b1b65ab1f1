/*
 * Shows a floating popup that plays one video or audio file, or the first entry of a playlist, in
 * a VideoPlayer placed inside a layout holder, with play, stop and close buttons. The caller
 * constructs it, calls init (which returns false if setup throws) and then show; dismissing the
 * popup releases the player. Dragging the title bar moves the popup, and the position is stored in
 * shared preferences as "x|y" so the next show opens it at the same spot. In the video area,
 * vertical swipes change the music stream volume and reveal a volume bar that hides after a delay,
 * and a double tap switches between full-screen and normal layout. Player state reaches
 * onPlayerInfo, which updates the button icons.
 */
package com.ixrofen.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class will display the video popup.
 */
public class VideoPlayerPopup extends PopupWindow implements View.OnClickListener,
        VideoPlayer.OnPlayerListener, PopupWindow.OnDismissListener {
    private static final String TAG = "VideoPlayerPopup";
    /**
     * The preferences file is named after the simple class name.
     */
    private static final String SESSION = VideoPlayerPopup.class.getSimpleName();
    /**
     * Preferences key for the last popup position, stored as "x|y".
     */
    private static final String LAST_POINTS = "LAST_POINTS";

    /**
     * Milliseconds after the last down or up before the volume bar is hidden.
     */
    private static final int VOLUME_VISIBILITY_DUR = 2000;
    private static final int MAX_DURATION = 200; //Double tap delay

    private View mView;
    private TextView mTvTitle;

    private LinearLayout mLlTitleHolder;
    private LinearLayout mLlVideoPlayerHolder;
    private LinearLayout mLlControlHolder;

    private ImageButton mIBtnPlay;
    private ImageButton mIBtnStop;
    private ImageButton mIBtnClose;

    /**
     * Formats each playlist entry's last-modified time in the default locale.
     */
    private SimpleDateFormat mSimpleDateFormat =
            new SimpleDateFormat("MMM dd,yyyy HH:mm a");

    private Context mContext;
    private VideoPlayer mVideoPlayer;

    /**
     * Width restored by VideoPlayerNormalScreen; it stays -1 until the first double tap reads the
     * holder's current width.
     */
    private int mVideoHolderWidth = -1;
    private int mScreenWidth, mScreenHeight;

    /**
     * setData appends one entry per path to this list and to mUiList, so on the first load the
     * same index describes the same file in both.
     */
    private final ArrayList<PlaylistObject> mPathList = new ArrayList<>();
    private final ArrayList<String> mUiList = new ArrayList<>();

    private final Handler mHandler = new Handler();
    /**
     * Time of the last ACTION_UP, used to detect a double tap.
     */
    private long mStartTime;
    /**
     * Offset from the finger's raw screen position to the popup origin, taken at the start of a
     * drag.
     */
    private final PointF DELTA = new PointF();
    /**
     * Popup screen position; it stays at (0,0) until a saved position or a drag sets it.
     */
    private final Point CURRENT_POINT = new Point();
    private String mVideoPath;
    /**
     * Static, so it is shared by all instances and reassigned by every constructor.
     */
    private static SharedPreferences mSharedPref;

    private int mActionDownX;
    private int mActionDownY;
    private int mActionMoveX;
    private int mActionMoveY;
    private boolean mIsUpDown;


    private AudioManager mAudioManager;
    private int mCurrentVolume, mMaxVolume;
    private boolean mIsTouchUp;
    /**
     * Move-event counters that slow volume steps to one per three swipe events; see refreshVolume.
     */
    private int mVolumeUp, mVolumeDown;

    /**
     * Hides the volume bar; it is posted with a delay on every down and up in the video area.
     */
    private Runnable mVolumeSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            mVideoPlayer.setSeekBarVolumeVisibility(View.GONE);
        }
    };

    public VideoPlayerPopup(Context context) {
        super(context);
        mContext = context;
        mSharedPref = mContext.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
        setOnDismissListener(this);
    }

    /**
     * With no playlist, the single videoPath is played and its file name is the title; otherwise
     * the first playlist entry is played. Any exception during setup is swallowed and false is
     * returned.
     */
    public boolean init(ArrayList<String> pathList, String videoPath, boolean fromAudioFile) {
        try {
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The layout is inflated with no parent, and the popup size is set to wrap it.
            mView = View.inflate(mContext, R.layout.videoplayer_popup, null);
            setContentView(mView);
            findViewByIds();
            setListener();
            if (pathList == null || pathList.isEmpty()) {
                mVideoPath = videoPath;
                mTvTitle.setText(new File(mVideoPath).getName());
            } else {
                setData(pathList);
                mVideoPath = mPathList.get(0).getPath();
            }
            // The audio manager is read before initVideoPlayer because the volume bar is seeded
            // from mMaxVolume and mCurrentVolume, and the screen metrics are needed by
            // VideoPlayerFullScreen.
            initAudioManager();
            mMoveDetector = new GestureDetector(mContext, mMoveListener);
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            mScreenWidth = displayMetrics.widthPixels;
            mScreenHeight = displayMetrics.heightPixels;
            initVideoPlayer(fromAudioFile);
            mLlTitleHolder.setBackgroundColor(MainActivity.getColorPrimaryDark());
            mLlControlHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
            mLlVideoPlayerHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void initVideoPlayer(boolean fromAudioFile) throws Exception {
        mVideoPlayer = new VideoPlayer(this);
        mVideoPlayer.init(mContext, mLlVideoPlayerHolder);
        // Non-audio files open full-screen, with the holder sized to the screen and the title and
        // controls hidden.
        if (!fromAudioFile) {
            VideoPlayerFullScreen();
        }
        mVideoPlayer.isAudioFile(fromAudioFile);
        mVideoPlayer.initSeekBarVolume(mMaxVolume, mCurrentVolume);
    }

    private void initAudioManager() {
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void setData(ArrayList<String> pathList) {
        File file;
        String extension, name;
        mPathList.clear();
        for (String path : pathList) {
            file = new File(path);
            name = file.getName();
            mUiList.add(name);
            // Splits at the last dot, so "clip.final.mp4" gives name "clip.final" and extension
            // "mp4"; a name with no dot gets an empty extension.
            int dot = name.lastIndexOf(".");
            extension = dot < 0 ? "" : name.substring(dot + 1, name.length());
            name = dot < 0 ? name : name.substring(0, dot);
            mPathList.add(new PlaylistObject(file.getAbsolutePath(), name, extension,
                    readableFileSize(file.length()), file.lastModified(),
                    mSimpleDateFormat.format(new Date(file.lastModified()))));
        }
        // The title shows the first playlist entry, matching the path init plays.
        setTitle(0);
    }

    private String readableFileSize(long size) {
        // Zero or negative sizes, such as a missing file's length of 0, give "0 KB".
        if (size <= 0) {
            return "0 KB";
        }
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};
        // digitGroups is the whole part of log base 1024 of size: 1536 gives 1.058, so 1, which
        // formats as 1536/1024 = "1.5 KB"; 500 gives 0, so "500 Bytes".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private void setTitle(int i) {
        mTvTitle.setText(mUiList.get(i));
    }

    public void show(View view) {
        // Without a saved position, CURRENT_POINT keeps its current value; with NO_GRAVITY the
        // offsets count from the top-left corner.
        if (getLastPoints() != null) {
            String[] point = getLastPoints().split("\\|");
            CURRENT_POINT.x = Integer.parseInt(point[0]);
            CURRENT_POINT.y = Integer.parseInt(point[1]);
        }
        showAtLocation(view, Gravity.NO_GRAVITY, CURRENT_POINT.x, CURRENT_POINT.y);
    }

    private void findViewByIds() {
        mTvTitle = mView.findViewById(R.id.vpRlTvTitle);

        mLlTitleHolder = mView.findViewById(R.id.vpLlTitleHolder);
        mLlVideoPlayerHolder = mView.findViewById(R.id.vpLlVideoPlayerHolder);
        mLlControlHolder = mView.findViewById(R.id.vpLlControlHolder);

        mIBtnPlay = mView.findViewById(R.id.vpRlIvPlay);
        mIBtnStop = mView.findViewById(R.id.vpRlIvStop);
        mIBtnClose = mView.findViewById(R.id.vpRlIvClose);
    }

    private void setListener() {
        mIBtnPlay.setOnClickListener(this);
        mIBtnStop.setOnClickListener(this);
        mIBtnClose.setOnClickListener(this);
        // The title bar is the drag handle; the gesture detector moves the popup.
        mTvTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mMoveDetector.onTouchEvent(event);
            }
        });
        mLlVideoPlayerHolder.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    /* double tap */
                    if (System.currentTimeMillis() - mStartTime <= MAX_DURATION && mVideoPlayer.isPlaying()) {
                        doubleTapEvent();
                    }
                    mActionDownX = (int) event.getX();
                    mActionDownY = (int) event.getY();
                    // Resetting the timer on each down and up hides the bar VOLUME_VISIBILITY_DUR
                    // after the last one; move events do not reset it.
                    mHandler.removeCallbacks(mVolumeSeekBarRunnable);
                    mHandler.postDelayed(mVolumeSeekBarRunnable, VOLUME_VISIBILITY_DUR);
                    return true;
                case MotionEvent.ACTION_UP:
                    //Timer event
                    mStartTime = System.currentTimeMillis();
                    mHandler.removeCallbacks(mVolumeSeekBarRunnable);
                    mHandler.postDelayed(mVolumeSeekBarRunnable, VOLUME_VISIBILITY_DUR);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mActionMoveX = (int) event.getX();
                    mActionMoveY = (int) event.getY();
                    // Up means more than 10 px above the down point and within 10 px horizontally:
                    // a down at (100,200) and a move to (105,185) is up, while a move to (115,185)
                    // matches neither, so the volume is left as it is.
                    if ((mActionMoveY < (mActionDownY - 10)) && (mActionMoveX > (mActionDownX - 10))
                            && (mActionMoveX < (mActionDownX + 10))) {
                        //up
                        mIsTouchUp = true;
                        mIsUpDown = true;
                        mVideoPlayer.setSeekBarVolumeVisibility(View.VISIBLE);
                    } else if ((mActionMoveY > (mActionDownY + 10)) && (mActionMoveX > (mActionDownX - 10))
                            && (mActionMoveX < (mActionDownX + 10))) {
                        //down
                        mIsTouchUp = false;
                        mIsUpDown = true;
                        mVideoPlayer.setSeekBarVolumeVisibility(View.VISIBLE);
                    } else {
                        mIsUpDown = false;
                    }
                    if (mIsUpDown) {
                        refreshVolume();
                    }
                    return true;
            }
            // All other touch actions are consumed as well.
            return true;
        });
    }

    /**
     * Each call during a vertical swipe advances a counter, and the volume changes only when the
     * counter is already 3. From 0, calls one to three raise it to 3, call four steps the volume
     * and leaves it at 1, and every third call after that steps again.
     */
    private void refreshVolume() {
        if (mIsTouchUp) {
            // The volume stays within 0 to mMaxVolume, since the steps stop at either end.
            if (mCurrentVolume < mMaxVolume) {
                if (mVolumeUp == 3) {
                    mCurrentVolume++;
                    mVolumeUp = 0;
                }
                mVolumeUp++;
            }
        } else {
            if (mCurrentVolume > 0) {
                if (mVolumeDown == 3) {
                    mCurrentVolume--;
                    mVolumeDown = 0;
                }
                mVolumeDown++;
            }
        }
        mVideoPlayer.setSeekBarVolumeProgress(mCurrentVolume);
        // Flags of 0 set the stream volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vpRlIvPlay:
                play();
                break;
            case R.id.vpRlIvStop:
                // Stop failures are ignored, and the button state is left to onPlayerInfo.
                try {
                    mVideoPlayer.stop();
                } catch (Exception e) {
                    // ignored
                }
                break;
            case R.id.vpRlIvClose:
                if (isShowing()) {
                    // Dismissing fires onDismiss, which releases the player.
                    dismiss();
                }
                break;
        }
    }

    private void play() {
        try {
            //Playback is not started while an audio/video call is active.
            if (AppDataManager.getInstance().isThereActiveAVCall()) {
                return;
            }
            // With a playlist, this is always the first entry's path.
            mVideoPlayer.play(mVideoPath);
            refreshButtonTxt();
        } catch (Exception e) {
            // ignored
        }
    }

    private void restart() {
        try {
            mVideoPlayer.restart(mVideoPath);
            refreshButtonTxt();
        } catch (Exception e) {
            // ignored
        }
    }

    private void refreshButtonTxt() {
        //Short delay before checking the player state
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stop button appears only if the player reports playing after 120 ms; Stop
                // and Finish in onPlayerInfo hide it again.
                if (mVideoPlayer.isPlaying()) {
                    mIBtnStop.setVisibility(View.VISIBLE);
                }
            }
        }, 120);
    }

    private void doubleTapEvent() {
        if (mVideoHolderWidth == -1) {
            mVideoHolderWidth = mLlVideoPlayerHolder.getWidth();
        }
        // Visible controls mean normal layout, so a double tap goes full-screen; otherwise it
        // returns to normal.
        if (mLlControlHolder.getVisibility() == View.VISIBLE) {
            VideoPlayerFullScreen();
        } else {
            VideoPlayerNormalScreen();
        }
        // The player's position and seek flag are set before restart, which runs only while
        // playing and passes mVideoPath again.
        mVideoPlayer.setCurrentPosition();
        mVideoPlayer.setSeekStart(true);
        if (mVideoPlayer.isPlaying()) {
            restart();
        }
    }

    private void VideoPlayerNormalScreen() {
        // The width is the one captured on the first double tap, and the height comes from a
        // dimension resource.
        mLlVideoPlayerHolder.getLayoutParams().width = mVideoHolderWidth;
        mLlVideoPlayerHolder.getLayoutParams().height =
                (int) mContext.getResources().getDimension(R.dimen.video_player_height);
        mLlVideoPlayerHolder.requestLayout();

        mLlControlHolder.setVisibility(View.VISIBLE);
        mLlTitleHolder.setVisibility(View.VISIBLE);
    }

    private void VideoPlayerFullScreen() {
        mLlVideoPlayerHolder.getLayoutParams().width = mScreenWidth;
        // The holder fills the screen height minus the player's seek bar holder and 5 px.
        mLlVideoPlayerHolder.getLayoutParams().height = mScreenHeight
                - mVideoPlayer.getSeekBarHolderHeight() - 5;
        mLlVideoPlayerHolder.requestLayout();

        mLlControlHolder.setVisibility(View.GONE);
        mLlTitleHolder.setVisibility(View.GONE);
    }

    @Override
    public void onPlayerInfo(VideoPlayer.PlayerInfo playerInfo) {
        switch (playerInfo) {
            case Play:
                mIBtnPlay.setBackgroundResource(R.drawable.video_player_pause);
                break;
            case Pause:
                mIBtnPlay.setBackgroundResource(R.drawable.video_player_play);
                break;
            case Stop:
            // Stop and Finish also leave full-screen so the controls become reachable again.
            case Finish:
                mIBtnPlay.setBackgroundResource(R.drawable.video_player_play);
                mIBtnStop.setVisibility(View.GONE);
                if (mLlControlHolder.getVisibility() == View.GONE) {
                    VideoPlayerNormalScreen();
                }
                break;
        }
    }

    /**
     * Created in init; the title bar's touch listener feeds events to it.
     */
    private GestureDetector mMoveDetector;
    private GestureDetector.SimpleOnGestureListener mMoveListener = new GestureDetector.
            SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Keeps the grab point fixed under the finger: with the popup at (50,80) and the
            // finger at (120,100), DELTA is (-70,-20), so a move to (150,130) puts the popup at
            // (80,110).
            DELTA.x = CURRENT_POINT.x - e.getRawX();
            DELTA.y = CURRENT_POINT.y - e.getRawY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed without moving the popup.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            CURRENT_POINT.x = (int) (e2.getRawX() + DELTA.x);
            CURRENT_POINT.y = (int) (e2.getRawY() + DELTA.y);
            // Width and height of -1 leave the popup size unchanged.
            update(CURRENT_POINT.x, CURRENT_POINT.y, -1, -1);
            // The position is saved on every scroll event, and apply writes it asynchronously.
            setLastPoints(CURRENT_POINT.x + "|" + CURRENT_POINT.y);
            return true;
        }
    };

    private void setLastPoints(String points) {
        mSharedPref.edit().putString(LAST_POINTS, points).apply();
    }

    private String getLastPoints() {
        // Returns null when no position has been saved yet.
        return mSharedPref.getString(LAST_POINTS, null);
    }

    @Override
    public void onDismiss() {
        // The player is released at dismissal.
        if (mVideoPlayer != null) {
            // The null check covers an init that failed before the player was created.
            mVideoPlayer.release();
        }
    }
}
