/*
 * Couples a view with either a view Animation or a ViewPropertyAnimator, starts it on click or at
 * once, and reports its lifecycle to an optional OnCustomAnimListener. Events arrive as the
 * strings "start", "end", "repeat" or "cancel", together with the view. The object registers
 * itself as the animation's listener only when a listener is given, and the static helpers load
 * Animation resources through MainActivity.getThis().
 */
package com.ixrofen.apputils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixrofen.MainActivity;

public class CustomAnim implements View.OnClickListener, Animation.AnimationListener,
        Animator.AnimatorListener{
    public interface OnCustomAnimListener {
        void onCustomAnim(String animName, View view);
    }

    private final View mView;
    private final OnCustomAnimListener mListener;
    /**
     * The public constructors set exactly one of mAnim and mViewAnim; startAnimation runs
     * whichever is non-null.
     */
    private Animation mAnim;
    private ViewPropertyAnimator mViewAnim;

    private CustomAnim(View view, OnCustomAnimListener listener) {
        mView = view;
        mListener = listener;
    }

    /**
     * With a null listener, the animation's listener is cleared rather than left as it was, so a
     * reused Animation stops reporting to an earlier CustomAnim. anim must not be null.
     */
    public CustomAnim(View view, Animation anim, OnCustomAnimListener listener) {
        this(view, listener);
        mAnim = anim;
        if (mListener != null) {
            mAnim.setAnimationListener(this);
        } else {
            mAnim.setAnimationListener(null);
        }
    }

    public CustomAnim(View view, ViewPropertyAnimator viewAnim, OnCustomAnimListener listener) {
        this(view, listener);
        mViewAnim = viewAnim;
        if (mListener != null) {
            mViewAnim.setListener(this);
        } else {
            mViewAnim.setListener(null);
        }
    }

    private void startAnimation() {
        if (mAnim != null) {
            mView.startAnimation(mAnim);
        }
        if (mViewAnim != null) {
            mViewAnim.start();
        }
    }

    @Override
    public void onClick(View view) {
        startAnimation();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (mListener != null) {
            mListener.onCustomAnim("start", mView);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (mListener != null) {
            mListener.onCustomAnim("end", mView);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (mListener != null) {
            mListener.onCustomAnim("repeat", mView);
        }
    }

    /**
     * The reverse flag is ignored, so forward and reverse runs report the same strings.
     */
    @Override
    public void onAnimationStart(Animator animator, boolean b) {
        if (mListener != null) {
            mListener.onCustomAnim("start", mView);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator, boolean b) {
        if (mListener != null) {
            mListener.onCustomAnim("end", mView);
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if (mListener != null) {
            mListener.onCustomAnim("start", mView);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (mListener != null) {
            mListener.onCustomAnim("end", mView);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        if (mListener != null) {
            mListener.onCustomAnim("cancel", mView);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        if (mListener != null) {
            mListener.onCustomAnim("repeat", mView);
        }
    }

    /**
     * Loads the animation once; every click on the view restarts that same Animation object, and
     * this CustomAnim replaces any click listener the view had.
     */
    public static void setOnAnimListener(View view, int id,
                                         OnCustomAnimListener listener) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.getThis(), id);
        view.setOnClickListener(new CustomAnim(view, anim, listener));
    }

    /**
     * Starts the animation at once without touching the view's click listener.
     */
    public static void start(View view, int id,
                             OnCustomAnimListener listener) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.getThis(), id);
        CustomAnim customAnim = new CustomAnim(view, anim, listener);
        customAnim.startAnimation();
    }

    public static void setListener(View view, ViewPropertyAnimator pAnim,
                                         OnCustomAnimListener listener) {
    }

}
