/*
 * Clamps an int or float into the inclusive range from low to high.
 */
package com.ixrofen.subtitlecollapingtoolbar;

class MathUtils {
  static int constrain(int amount, int low, int high) {
    // For example, constrain(15, 0, 10) gives 10 and constrain(-3, 0, 10) gives 0.
    return amount < low ? low : (amount > high ? high : amount);
  }
  static float constrain(float amount, float low, float high) {
    return amount < low ? low : (amount > high ? high : amount);
  }
}
