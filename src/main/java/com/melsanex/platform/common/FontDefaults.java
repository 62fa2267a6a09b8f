/*
 * Hands out AWT fonts of the Dialog family, plain or bold at 11 or 12 points, each built anew on
 * every call rather than shared.
 */
package com.melsanex.platform.common;

import java.awt.Font;

/** The fonts used where none is set: charts, tables, panels. */
public class FontDefaults {
  /**
   * Dialog is one of Java's logical font names, which the runtime maps to a real font on each
   * platform.
   */
  private static final String FONT_NAME = "Dialog";

  public static String getFontName() { return FONT_NAME; }
  public static Font getDefaultFont() { return new Font(FONT_NAME, Font.PLAIN, 12); }
  public static Font getLabelFont() { return new Font(FONT_NAME, Font.PLAIN, 11); }
  public static Font getTableCellFont() { return new Font(FONT_NAME, Font.PLAIN, 12); }
  public static Font getTableNewsFont() { return new Font(FONT_NAME, Font.PLAIN, 12); }
  public static Font getGroupFont() { return new Font(FONT_NAME, Font.BOLD, 12); }
  public static Font getDomFont() { return new Font(FONT_NAME, Font.PLAIN, 12); }
  public static Font getTimeSalesFont() { return new Font(FONT_NAME, Font.PLAIN, 11); }
}
