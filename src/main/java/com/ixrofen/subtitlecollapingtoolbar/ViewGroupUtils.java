/*
 * Maps a rectangle from a descendant view's coordinates into those of an ancestor ViewGroup. The
 * implementation is picked once at class load by SDK level: Honeycomb and later delegate to
 * ViewGroupUtilsHoneycomb, while older versions use the platform offset method. getDescendantRect
 * starts from the descendant's own bounds and maps them the same way.
 */
package com.ixrofen.subtitlecollapingtoolbar;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

class ViewGroupUtils {
  private static final ViewGroupUtilsImpl IMPL;
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      IMPL = new ViewGroupUtilsImplHoneycomb();
    } else {
      IMPL = new ViewGroupUtilsImplBase();
    }
  }
  static void offsetDescendantRect(ViewGroup parent, View descendant, Rect rect) {
    IMPL.offsetDescendantRect(parent, descendant, rect);
  }
  static void getDescendantRect(ViewGroup parent, View descendant, Rect out) {
    // Starts from the descendant's local bounds; for example, a 100x40 child at (20,30) with no
    // scrolling maps to (20,30,120,70).
    out.set(0, 0, descendant.getWidth(), descendant.getHeight());
    offsetDescendantRect(parent, descendant, out);
  }
  private interface ViewGroupUtilsImpl {
    void offsetDescendantRect(ViewGroup parent, View descendant, Rect rect);
  }
  private static class ViewGroupUtilsImplBase implements ViewGroupUtilsImpl {
    @Override
    public void offsetDescendantRect(ViewGroup parent, View descendant, Rect rect) {
      parent.offsetDescendantRectToMyCoords(descendant, rect);
      // Adds the descendant's own scroll back, because the platform offset subtracts it, so only
      // the view's position moves the rectangle.
      rect.offset(descendant.getScrollX(), descendant.getScrollY());
    }
  }
  private static class ViewGroupUtilsImplHoneycomb implements ViewGroupUtilsImpl {
    @Override
    public void offsetDescendantRect(ViewGroup parent, View descendant, Rect rect) {
      ViewGroupUtilsHoneycomb.offsetDescendantRect(parent, descendant, rect);
    }
  }
}
