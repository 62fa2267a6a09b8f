/*
 * Holds the look of one Elliott wave degree as keyed settings with typed getters and setters. The
 * no-argument constructor leaves the degree null, and the other constructor stores the degree
 * given.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.WaveDegree;

import java.awt.Color;
import java.awt.Font;

/** How the waves of one Elliott wave degree are drawn: label font and color, line style. */
public class DegreeDescriptor extends Settings {
  public DegreeDescriptor() {}

  /**
   * Only the degree is set here, so font, colors, width and dash read their declared defaults
   * until they are changed.
   */
  public DegreeDescriptor(WaveDegree degree) { set("degree", degree); }

  public WaveDegree getDegree() { return get("degree"); }
  public Font getFont() { return get("font"); }
  public void setFont(Font f) { set("font", f); }
  public Color getFontColor() { return get("fontColor"); }
  public void setFontColor(Color c) { set("fontColor", c); }
  public Color getLineColor() { return get("lineColor"); }
  public void setLineColor(Color c) { set("lineColor", c); }
  public boolean isLineUseFontColor() { return is("lineUseFontColor"); }
  public void setLineUseFontColor(boolean b) { set("lineUseFontColor", b); }
  /**
   * The 1f argument is the fallback when no width is held, the same as the declared default.
   */
  public float getLineWidth() { return get("lineWidth", 1f); }
  public void setLineWidth(float w) { set("lineWidth", w); }
  public float[] getLineDash() { return get("lineDash"); }
  public void setLineDash(float[] dash) { set("lineDash", dash); }

  private static Definition def = new Definition() {{
    add("degree", WaveDegree.class, null);
    // The font color and the line color share one default, RGB (0, 120, 255), and the font
    // defaults to bold Dialog at 12 points.
    add("font", Font.class, new Font("Dialog", Font.BOLD, 12));
    add("fontColor", Color.class, new Color(0, 120, 255));
    add("lineColor", Color.class, new Color(0, 120, 255));
    add("lineUseFontColor", Boolean.class, true);
    add("lineWidth", Float.class, 1f);
    add("lineDash", float[].class, null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
