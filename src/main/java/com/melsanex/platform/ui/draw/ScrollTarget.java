package com.melsanex.platform.ui.draw;

/**
 * Where a scroll puts its target bar in the plot. Null stands for the default: the last bar at
 * the right edge for scrollTo, the middle for gotoTime.
 */
public enum ScrollTarget {
  LEFT, CENTER, RIGHT
}
