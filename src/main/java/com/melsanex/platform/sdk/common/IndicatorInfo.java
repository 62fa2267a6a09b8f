/*
 * Holds how one named price indicator is shown: label colours, outline, font and placement, the
 * line's colour, width and dash, and a tag with its own text and colours. Every field is final and
 * set once by the constructor. The getters make up only two values. A missing font becomes an 11
 * point plain sans serif. The line's width and dash are turned into a stroke when asked for.
 */
package com.melsanex.platform.sdk.common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/**
 * How one price indicator (bid, ask, last, high, ...) shows on the price axis and the graph: its
 * label, its line and its tag. Immutable; IndicatorHome builds changed copies.
 */
public class IndicatorInfo {
  private final String name;
  private final Color labelColor, textColor, outlineColor, lineColor, tagTextColor, tagBgColor;
  private final boolean outlineEnabled, top, showLabel, showLine, showTag, enabled;
  private final Font font;
  private final float lineWidth;
  private final float[] lineDash;
  private final String tag;

  /**
   * Stores each argument as given, with no checks. A null font means the default font.
   */
  public IndicatorInfo(String name, Color labelColor, Color textColor, Color outlineColor, boolean outlineEnabled,
      Font font, boolean top, boolean showLabel, Color lineColor, float lineWidth, float[] lineDash,
      boolean showLine, boolean showTag, String tag, Color tagTextColor, Color tagBgColor, boolean enabled) {
    this.name = name;
    this.labelColor = labelColor;
    this.textColor = textColor;
    this.outlineColor = outlineColor;
    this.outlineEnabled = outlineEnabled;
    this.font = font;
    this.top = top;
    this.showLabel = showLabel;
    this.lineColor = lineColor;
    this.lineWidth = lineWidth;
    this.lineDash = lineDash;
    this.showLine = showLine;
    this.showTag = showTag;
    this.tag = tag;
    this.tagTextColor = tagTextColor;
    this.tagBgColor = tagBgColor;
    this.enabled = enabled;
  }

  public String getName() { return name; }
  public Color getLabelColor() { return labelColor; }
  public Color getTextColor() { return textColor; }
  public Color getOutlineColor() { return outlineColor; }
  public boolean isOutlineEnabled() { return outlineEnabled; }
  /** No font of its own means the default font is used. */
  public boolean isUseDefaultFont() { return font == null; }
  /**
   * Builds a new default font on each call when none was set. isUseDefaultFont reports that case.
   */
  public Font getFont() { return font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 11); }
  public boolean isTop() { return top; }
  public boolean isShowLabel() { return showLabel; }
  public Color getLineColor() { return lineColor; }
  public float getLineWidth() { return lineWidth; }
  public float[] getLineDash() { return lineDash; }
  public boolean isShowLine() { return showLine; }
  public boolean isShowTag() { return showTag; }
  public String getTag() { return tag; }
  public Color getTagTextColor() { return tagTextColor; }
  public Color getTagBgColor() { return tagBgColor; }
  public boolean isEnabled() { return enabled; }

  /** The line's width and dash as a stroke. */
  public Stroke getLineStroke() {
    // A width of zero or less is drawn as width 1. For example, 0 gives a solid stroke of width 1.
    float w = lineWidth <= 0 ? 1 : lineWidth;
    // A null or empty dash array gives a solid line. BasicStroke throws on an empty dash array, so
    // the length check keeps that case from reaching it.
    if (lineDash == null || lineDash.length == 0) return new BasicStroke(w);
    // Uses butt caps, miter joins with a limit of 10 and a dash phase of 0. For example, width 2
    // with dash {4, 2} draws 4 units on and 2 off.
    return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, lineDash, 0f);
  }
}
