/*
 * Fixed AWT colors: three reuse the standard Color constants, while GREEN and ORANGE are custom
 * opaque RGB values.
 */
package com.melsanex.common;

import java.awt.Color;

/** Named colors for Java2D painting. */
public class ColorConstants {
  public static final Color BLACK = Color.BLACK;
  public static final Color WHITE = Color.WHITE;
  public static final Color GRAY = Color.GRAY;
  public static final Color GREEN = new Color(0, 160, 0);
  public static final Color ORANGE = new Color(255, 140, 0);
}
