package com.ixrofen;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.ixrofen.apputils.ToastMgr;

/**
 * Plays a chat video in a window over the chat. The window is small and can be dragged around
 * the chat, or fills the chat in picture-in-picture mode (resize button). A tap on the video
 * pauses or resumes it; the close button ends it. The message and the playback position are kept
 * in statics, so a chat view built again (for example after an incoming call) shows the same
 * video from where it was.
 */
public class PicInPicFragment extends Fragment {
    public static AppCommon.ChatMsg mChatMsg = null;
    public static boolean mPicInPicMode = false;
    private static int mSavedPosition = 0;

    private OnPicInPicListener mListener = null;
    private VideoView mVvPlayer;
    private ImageView mIvPlay;
    private RelativeLayout mRlHeader;

    public interface OnPicInPicListener {
        void onResize();

        void onClose();
    }

    public void setInitValues(AppCommon.ChatMsg chatMsg) {
        mChatMsg = chatMsg;
    }

    public void setListener(OnPicInPicListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pic_in_pic_activity, container, false);
        RelativeLayout rlRoot = view.findViewById(R.id.pipRlRoot);
        rlRoot.setBackgroundColor(Color.BLACK);
        mRlHeader = view.findViewById(R.id.pipRlHeader);
        mVvPlayer = view.findViewById(R.id.pipVvVideo);
        mIvPlay = view.findViewById(R.id.pipIvPlay);
        ImageView ivClose = view.findViewById(R.id.pipIvClose);
        ImageView ivResize = view.findViewById(R.id.pipIvResize);
        ivClose.setColorFilter(Color.WHITE);
        ivResize.setColorFilter(Color.WHITE);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        ivResize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onResize();
            }
        });
        mIvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        mVvPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastMgr.add("Unable to play");
                close();
                return true;
            }
        });
        mVvPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSavedPosition = 0;
                showPlayIcon(true);
            }
        });

        if (mChatMsg != null && mChatMsg.ft != null) {
            mVvPlayer.setVideoURI(Uri.parse(mChatMsg.ft.path));
            mVvPlayer.seekTo(mSavedPosition);
            mVvPlayer.start();
            showPlayIcon(false);
        }
        mRlHeader.setVisibility(View.VISIBLE);
        return view;
    }

    private void playPause() {
        if (mVvPlayer.isPlaying()) {
            mVvPlayer.pause();
            showPlayIcon(true);
        } else {
            mVvPlayer.start();
            showPlayIcon(false);
        }
    }

    private void showPlayIcon(boolean show) {
        mIvPlay.setImageResource(R.drawable.video_player_play);
        mIvPlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void close() {
        stopPlaying();
        resetFilePathPos();
        if (mListener != null) mListener.onClose();
    }

    /**
     * Drags the small window around the chat with the finger; a touch that does not move is a tap
     * that pauses or resumes the video. The full-size window does not move.
     */
    public void setOnTouchListener(final FrameLayout frame, final RelativeLayout root) {
        final int touchSlop = ViewConfiguration.get(frame.getContext()).getScaledTouchSlop();
        View.OnTouchListener listener = new View.OnTouchListener() {
            private float mDownX, mDownY, mStartX, mStartY;
            private boolean mIsDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getRawX();
                        mDownY = event.getRawY();
                        mStartX = frame.getX();
                        mStartY = frame.getY();
                        mIsDragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - mDownX;
                        float dy = event.getRawY() - mDownY;
                        if (!mIsDragging && Math.hypot(dx, dy) > touchSlop) {
                            mIsDragging = true;
                        }
                        if (mIsDragging && !mPicInPicMode) {
                            float maxX = Math.max(0, root.getWidth() - frame.getWidth());
                            float maxY = Math.max(0, root.getHeight() - frame.getHeight());
                            frame.setX(Math.max(0, Math.min(mStartX + dx, maxX)));
                            frame.setY(Math.max(0, Math.min(mStartY + dy, maxY)));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!mIsDragging && mVvPlayer != null) {
                            playPause();
                        }
                        return true;
                }
                return false;
            }
        };
        frame.setOnTouchListener(listener);
        if (mVvPlayer != null) {
            mVvPlayer.setOnTouchListener(listener);
        } else {
            // The views exist only after onCreateView; the listener is set on the video then.
            frame.post(new Runnable() {
                @Override
                public void run() {
                    if (mVvPlayer != null) mVvPlayer.setOnTouchListener(listener);
                }
            });
        }
    }

    public void setPicInPicMode(boolean isPicInPicMode) {
        mPicInPicMode = isPicInPicMode;
    }

    /**
     * The full-size window moves to the top left corner of the chat; the small one to its bottom
     * right corner.
     */
    public void startAnimate(boolean isPicInPicMode, FrameLayout frame) {
        if (isPicInPicMode) {
            frame.animate().x(0).y(0).setDuration(200).start();
        } else {
            View parent = (View) frame.getParent();
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            float x = Math.max(0, parent.getWidth() - params.width);
            float y = Math.max(0, parent.getHeight() - params.height);
            frame.animate().x(x).y(y).setDuration(200).start();
        }
    }

    public void stopPlaying() {
        if (mVvPlayer != null) {
            mVvPlayer.stopPlayback();
            showPlayIcon(true);
        }
    }

    public void saveFilePathPos() {
        if (mVvPlayer != null) {
            mSavedPosition = mVvPlayer.getCurrentPosition();
        }
    }

    /**
     * Forgets the video and its position, so no window comes back in the next chat.
     */
    public static void resetFilePathPos() {
        mChatMsg = null;
        mSavedPosition = 0;
        mPicInPicMode = false;
    }
}
