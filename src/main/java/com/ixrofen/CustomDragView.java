/*
 * Touch listener that drags a view by changing its LinearLayout margins and reports a mostly
 * horizontal swipe. On down it records the touch point offset by the current margins. On move it
 * applies the clamped drag distance in the enabled directions. On up it clears the horizontal
 * margins and, if the gesture counts as a swipe, calls the listener with this view's id. The
 * view's layout params must be LinearLayout.LayoutParams, and a listener must be set before a
 * swipe ends.
 */
package com.ixrofen;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class CustomDragView implements View.OnTouchListener {

	@SuppressWarnings("unused")
	private static final String TAG = "CustomDragView";

    private String mId = null;
    /**
     * Each delta is the raw down coordinate minus the margin at down, so the raw coordinate minus
     * the delta gives the drag distance plus that starting margin.
     */
    private int _xDelta;
	private int _yDelta;
    private int _xDiff;
    private int _yDiff;
    private boolean mIsLinearLayoutParam = true;
    private View mHolderView = null;
    private CustomDragView.OnCustomDragViewListener mListener = null;
    private int bgColor = 0;
    private boolean mLeft = true;
    private boolean mTop = true;
    private boolean mRight = true;
    private boolean mBottom = true;
    /**
     * Default limit, in pixels, on how far a move may offset the view along each axis.
     */
    private int mMaxDistance = 250;

	public CustomDragView(String p_id, View p_holder) {
        mId = p_id;
        _xDelta = 0;
        _yDelta = 0;
        _xDiff = 0;
        _yDiff = 0;
        mHolderView = p_holder;
	}

    /**
     * Only the red, green and blue parts of p_color are kept. Alpha is forced to 51, about 20% of
     * 255, so the holder gets a faint tint.
     */
    public void setBackground(int p_color) {
        bgColor = p_color;
        int red = Color.red(bgColor);
        int green = Color.green(bgColor);
        int blue = Color.blue(bgColor);
        int alpha = 51;  // 255 * 0.2
        mHolderView.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }

    public void setListener(CustomDragView.OnCustomDragViewListener p_lis) {
        mListener = p_lis;
    }

    public void setDirection(boolean p_left, boolean p_top, boolean p_right, boolean p_bottom) {
        mLeft = p_left;
        mTop = p_top;
        mRight = p_right;
        mBottom = p_bottom;
    }

    public void setMaxDistance(int p_distance) {
        mMaxDistance = p_distance;
    }

    /**
     * Set during each move when at least one margin changed, so params are reapplied only when
     * needed.
     */
    private boolean mUpdateUi = false;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Raw screen coordinates are used because view-relative ones would shift while the view
        // itself moves.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        // ACTION_MASK strips the pointer index, so pointer events compare as plain action codes.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                // The cast throws ClassCastException if the view's layout params are not
                // LinearLayout.LayoutParams.
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                _xDelta = x - lParams.leftMargin;
                _yDelta = y - lParams.topMargin;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Only the horizontal margins are cleared, so a vertical offset set during the
                // move stays.
                lParams.leftMargin = 0;
                lParams.rightMargin = 0;
                view.setLayoutParams(lParams);
                // Example: down at x=300 with leftMargin 0 gives _xDelta=300. Up at x=180 gives
                // _xDiff=-120. With a vertical shift of 10, |-120|>100 and 10<40, so the listener
                // fires. This check uses the unclamped difference.
                _xDiff = x - _xDelta;
                _yDiff = y - _yDelta;
                // A mostly horizontal drag past the threshold counts as a swipe
                if((mLeft || mRight) && Math.abs(_yDiff) < 40 && Math.abs(_xDiff) > 100) {
                    // mListener is called without a null check, so it must be set before any swipe
                    // completes.
                    mListener.onCustomDragView(mId);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                _xDiff = x - _xDelta;
                _yDiff = y - _yDelta;

                // Clamp example: with mMaxDistance 250, _xDiff -400 becomes -250 and 400 becomes
                // 250.
                if(Math.abs(_xDiff) > mMaxDistance) {
                    if(_xDiff < 0) {
                        _xDiff = -mMaxDistance;
                    }
                    else {
                        _xDiff = mMaxDistance;
                    }
                }
                if(Math.abs(_yDiff) > mMaxDistance) {
                    if(_yDiff < 0) {
                        _yDiff = -mMaxDistance;
                    }
                    else {
                        _yDiff = mMaxDistance;
                    }
                }
                mUpdateUi = false;
                // With both sides enabled the signed distance goes into leftMargin. With left
                // only, a negative distance becomes a positive rightMargin. With right only, a
                // positive distance becomes leftMargin, so movement toward a disabled side is
                // ignored.
                if(mLeft && mRight) {
                    lParams.leftMargin = _xDiff;
                    mUpdateUi = true;
                }
                else if(mLeft) {
                    if(_xDiff < 0) {
                        lParams.rightMargin = -_xDiff;
                        mUpdateUi = true;
                    }
                }
                else if(mRight) {
                    if(_xDiff > 0) {
                        lParams.leftMargin = _xDiff;
                        mUpdateUi = true;
                    }
                }

                // Every vertical case writes topMargin, including a negative value when only top
                // is enabled.
                if(mTop && mBottom) {
                    lParams.topMargin = _yDiff;
                    mUpdateUi = true;
                }
                else if(mTop) {
                    if(_yDiff < 0) {
                        lParams.topMargin = _yDiff;
                        mUpdateUi = true;
                    }
                }
                else if(mBottom){
                    if(_yDiff > 0) {
                        lParams.topMargin = _yDiff;
                        mUpdateUi = true;
                    }
                }

                if(mUpdateUi) {
                    // The holder is invalidated as well, so its tinted background redraws with the
                    // moved view.
                    view.setLayoutParams(lParams);
                    mHolderView.invalidate();
                }
                break;
            }
        }
        // Returning true consumes every event, so this view keeps receiving the rest of the
        // gesture after ACTION_DOWN.
        return true;
    }

    /**
     * Receives the id given to the constructor when a swipe is detected.
     */
    public interface OnCustomDragViewListener {
        void onCustomDragView(String p_id);
    }
}
