/*
 * Makes a WebView whose scrolling can be switched on or off. While it is on, each over-scroll pass
 * saves the current scroll offsets into the history record of the active whiteboard session. While
 * it is off, that pass is refused.
 */
package com.ixrofen.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.ixrofen.AppCommon;

public class WhiteboardWebView extends WebView {
    private static final String TAG = "WhiteboardWebView";
    /**
     * Starts off, so overScrollBy refuses scrolling until setScrollable(true) is called.
     */
    private boolean mIsScrollable = false;

    public WhiteboardWebView(Context context) {
        super(context);
    }

    public WhiteboardWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhiteboardWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WhiteboardWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The over-scroll effect and both scroll bars follow the same flag, so a locked board shows
     * neither.
     */
    public void setScrollable(boolean isScrollable){
        mIsScrollable = isScrollable;
        if(mIsScrollable){
            setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        setVerticalScrollBarEnabled(mIsScrollable);
        setHorizontalScrollBarEnabled(mIsScrollable);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if(mIsScrollable) {
            // The offsets are stored against WhiteboardFragment.mSessionId before the base class
            // applies the move, so they hold the position at the start of this pass.
            AppCommon.WBHistory wbHistory = WhiteboardFragment.getWBHistoryBySessionId(WhiteboardFragment.mSessionId);
            wbHistory.scrollX = scrollX;
            wbHistory.scrollY = scrollY;
            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        } else {
            // Returns false without calling the base class, so this pass neither moves the view
            // nor records any offsets.
            return false;
        }
    }
}
