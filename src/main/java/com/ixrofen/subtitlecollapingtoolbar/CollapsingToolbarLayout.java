package com.ixrofen.subtitlecollapingtoolbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Collapsing header for an AppBarLayout, with a title and a subtitle. The Toolbar child stays
 * pinned at the top while the other children scroll away with parallax. The title and subtitle
 * move and shrink from the expanded position (bottom start, inside the expanded title margins)
 * to the toolbar's title position. Near the collapsed end a content scrim fades in over the
 * children below the toolbar.
 */
public class CollapsingToolbarLayout extends FrameLayout {
  private static final float PARALLAX_MULTIPLIER = 0.5f;

  private final TextPaint mTitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  private final TextPaint mSubtitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  private final Rect mExpandedMargin = new Rect();
  private final Rect mTmpRect = new Rect();
  private CharSequence mTitle;
  private CharSequence mSubtitle;
  private Toolbar mToolbar;

  private Drawable mContentScrim;
  private int mScrimAlpha = 0;
  private boolean mScrimsAreShown = false;
  private long mScrimAnimationDuration = 600;
  private ValueAnimator mScrimAnimator;

  private int mCurrentOffset = 0;
  private AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;

  public CollapsingToolbarLayout(Context context) {
    this(context, null);
  }

  public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
    int margin = dp(32);
    mExpandedMargin.set(margin, margin, margin, margin);
    mTitlePaint.setColor(Color.WHITE);
    mTitlePaint.setFakeBoldText(true);
    mSubtitlePaint.setColor(0xDDFFFFFF);
  }

  private int dp(float value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }

  private float sp(float value) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
  }

  public void setTitle(CharSequence title) {
    mTitle = title;
    invalidate();
  }

  public void setSubtitle(CharSequence subtitle) {
    mSubtitle = subtitle;
    invalidate();
  }

  public void setExpandedTitleMargin(int start, int top, int end, int bottom) {
    mExpandedMargin.set(start, top, end, bottom);
    invalidate();
  }

  public void setScrimAnimationDuration(long duration) {
    mScrimAnimationDuration = duration;
  }

  public void setContentScrimColor(int color) {
    mContentScrim = new ColorDrawable(color);
    invalidate();
  }

  /**
   * Shows or hides the content scrim, fading over the scrim animation duration when animate is
   * set and the view is laid out.
   */
  public void setScrimsShown(boolean shown, boolean animate) {
    if (mScrimsAreShown == shown) return;
    mScrimsAreShown = shown;

    int target = shown ? 0xFF : 0;
    if (mScrimAnimator != null) mScrimAnimator.cancel();
    if (animate && isLaidOut()) {
      mScrimAnimator = ValueAnimator.ofInt(mScrimAlpha, target);
      mScrimAnimator.setDuration(mScrimAnimationDuration);
      mScrimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
          setScrimAlpha((int) animator.getAnimatedValue());
        }
      });
      mScrimAnimator.start();
    } else {
      setScrimAlpha(target);
    }
  }

  private void setScrimAlpha(int alpha) {
    mScrimAlpha = alpha;
    invalidate();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ViewParent parent = getParent();
    if (parent instanceof AppBarLayout) {
      if (mOnOffsetChangedListener == null) {
        mOnOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
          @Override
          public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            mCurrentOffset = verticalOffset;
            applyOffset();
          }
        };
      }
      ((AppBarLayout) parent).addOnOffsetChangedListener(mOnOffsetChangedListener);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    ViewParent parent = getParent();
    if (mOnOffsetChangedListener != null && parent instanceof AppBarLayout) {
      ((AppBarLayout) parent).removeOnOffsetChangedListener(mOnOffsetChangedListener);
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    mToolbar = null;
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof Toolbar) {
        mToolbar = (Toolbar) getChildAt(i);
        // The toolbar's own title would double the one drawn here
        mToolbar.setTitleTextColor(Color.TRANSPARENT);
        mToolbar.setSubtitleTextColor(Color.TRANSPARENT);
        break;
      }
    }
    // The app bar collapses this view down to its minimum height, the toolbar's.
    if (mToolbar != null && getMinimumHeight() != mToolbar.getHeight()) {
      setMinimumHeight(mToolbar.getHeight());
    }
    applyOffset();
  }

  /**
   * Pins the toolbar, moves the other children by half the offset, and shows the scrim once less
   * than twice the collapsed height is visible.
   */
  private void applyOffset() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child == mToolbar) {
        child.setTranslationY(MathUtils.constrain(-mCurrentOffset, 0, getHeight() - child.getBottom()));
      } else {
        child.setTranslationY(Math.round(-mCurrentOffset * PARALLAX_MULTIPLIER));
      }
    }
    if (mContentScrim != null) {
      int trigger = Math.max(getMinimumHeight() * 2, 1);
      setScrimsShown(getHeight() + mCurrentOffset < trigger, true);
    }
    invalidate();
  }

  @Override
  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    // The scrim goes over everything drawn before the toolbar, but not over the toolbar.
    if (child == mToolbar) drawScrim(canvas);
    return super.drawChild(canvas, child, drawingTime);
  }

  private void drawScrim(Canvas canvas) {
    if (mContentScrim != null && mScrimAlpha > 0) {
      mContentScrim.setBounds(0, 0, getWidth(), getHeight());
      mContentScrim.mutate().setAlpha(mScrimAlpha);
      mContentScrim.draw(canvas);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    if (mToolbar == null) drawScrim(canvas);
    drawTitles(canvas);
  }

  private static float lerp(float from, float to, float fraction) {
    return from + (to - from) * fraction;
  }

  private void drawTitles(Canvas canvas) {
    if (TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mSubtitle)) return;

    int range = getHeight() - getMinimumHeight();
    float fraction = (mToolbar != null && range > 0) ? MathUtils.constrain(-mCurrentOffset / (float) range, 0f, 1f) : 0f;
    boolean hasSubtitle = !TextUtils.isEmpty(mSubtitle);

    // Expanded: the subtitle's baseline on the bottom margin, the title above it
    float expandedX = mExpandedMargin.left;
    float expandedSubtitleY = getHeight() - mExpandedMargin.bottom;
    float expandedTitleY = expandedSubtitleY - (hasSubtitle ? sp(16) * 1.4f : 0);
    float collapsedX = expandedX;
    float collapsedTitleY = expandedTitleY;
    float collapsedSubtitleY = expandedSubtitleY;
    if (mToolbar != null) {
      // Collapsed: both lines centred in the toolbar, after its navigation icon
      ViewGroupUtils.getDescendantRect(this, mToolbar, mTmpRect);
      collapsedX = mTmpRect.left + mToolbar.getCurrentContentInsetLeft() + mToolbar.getTitleMarginStart();
      float block = sp(20) + (hasSubtitle ? sp(14) * 1.3f : 0);
      collapsedTitleY = mTmpRect.centerY() - block / 2 + sp(20);
      collapsedSubtitleY = collapsedTitleY + sp(14) * 1.3f;
    }

    float x = lerp(expandedX, collapsedX, fraction);
    float available = Math.max(0, getWidth() - x - mExpandedMargin.right);
    if (!TextUtils.isEmpty(mTitle)) {
      mTitlePaint.setTextSize(lerp(sp(28), sp(20), fraction));
      CharSequence text = TextUtils.ellipsize(mTitle, mTitlePaint, available, TextUtils.TruncateAt.END);
      canvas.drawText(text, 0, text.length(), x, lerp(expandedTitleY, collapsedTitleY, fraction), mTitlePaint);
    }
    if (hasSubtitle) {
      mSubtitlePaint.setTextSize(lerp(sp(16), sp(14), fraction));
      CharSequence text = TextUtils.ellipsize(mSubtitle, mSubtitlePaint, available, TextUtils.TruncateAt.END);
      canvas.drawText(text, 0, text.length(), x, lerp(expandedSubtitleY, collapsedSubtitleY, fraction), mSubtitlePaint);
    }
  }
}
