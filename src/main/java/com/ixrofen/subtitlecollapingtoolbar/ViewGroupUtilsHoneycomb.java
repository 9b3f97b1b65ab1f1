/*
 * Builds one matrix from the chain of views between a descendant and an ancestor by recursing
 * upward, then applies it to the rectangle in one step. The Matrix and RectF are reused per
 * thread.
 */
package com.ixrofen.subtitlecollapingtoolbar;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

class ViewGroupUtilsHoneycomb {
  /**
   * Per-thread scratch objects, so repeated calls allocate once per thread and calls on different
   * threads never share one.
   */
  private static final ThreadLocal<Matrix> sMatrix = new ThreadLocal<>();
  private static final ThreadLocal<RectF> sRectF = new ThreadLocal<>();

  /**
   * Maps rect from the descendant's coordinates into the parent's, taking each view's position,
   * scroll and transform (translation, scale, rotation) on the way up into account.
   */
  static void offsetDescendantRect(ViewGroup group, View child, Rect rect) {
    Matrix m = sMatrix.get();
    if (m == null) {
      m = new Matrix();
      sMatrix.set(m);
    } else {
      m.reset();
    }
    offsetDescendantMatrix(group, child, m);

    RectF rectF = sRectF.get();
    if (rectF == null) {
      rectF = new RectF();
      sRectF.set(rectF);
    }
    rectF.set(rect);
    m.mapRect(rectF);
    // Adding 0.5 before truncating rounds non-negative edges to the nearest pixel, for example
    // 10.6 becomes 11.
    rect.set((int) (rectF.left + 0.5f), (int) (rectF.top + 0.5f), (int) (rectF.right + 0.5f), (int) (rectF.bottom + 0.5f));
  }

  private static void offsetDescendantMatrix(ViewParent target, View view, Matrix m) {
    final ViewParent parent = view.getParent();
    // Recursing before translating puts the outermost ancestor's offset first; stopping at target
    // leaves the group's own position out.
    if (parent instanceof View && parent != target) {
      final View vp = (View) parent;
      offsetDescendantMatrix(target, vp, m);
      m.preTranslate(-vp.getScrollX(), -vp.getScrollY());
    }
    m.preTranslate(view.getLeft(), view.getTop());
    if (!view.getMatrix().isIdentity()) {
      m.preConcat(view.getMatrix());
    }
  }
}
