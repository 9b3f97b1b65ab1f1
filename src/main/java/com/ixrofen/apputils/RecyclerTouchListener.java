/*
 * Each touch that passes over a row goes to a GestureDetector, and the detector's callbacks decide
 * between a tap and a long press. The listener never takes over the gesture.
 */
package com.ixrofen.apputils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on RecyclerView rows with the row's adapter position (-1 when
 * the row has none). Touches still reach the rows' own views.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector mGestureDetector;
    private final OnClickListener mClickListener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnClickListener clickListener) {
        mClickListener = clickListener;
        // Returning true from onSingleTapUp makes the detector's onTouchEvent return true for the
        // lifting event of a tap, which is what onInterceptTouchEvent treats as a click. A long
        // press is reported straight from the detector's own callback, for the row found under the
        // pressed point.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    mClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, the detector is fed only while a row lies under the finger
        // and a listener is set. A press that starts in empty space is never seen by it.
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            mClickListener.onClick(child, rv.getChildAdapterPosition(child));
        }
        // Returning false never claims the gesture, so the RecyclerView keeps scrolling and the
        // rows' own click handlers still fire.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
