package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;

/**
 * A font with its text colour and, optionally, a background colour.
 */
public class FontInfo {
  private final Font font;
  private final Color color;
  private final Color bgColor;
  private boolean enabled = true;

  public FontInfo(Font font, Color color) {
    this(font, color, null);
  }

  public FontInfo(Font font, Color color, Color bgColor) {
    this.font = font;
    this.color = color;
    this.bgColor = bgColor;
  }

  /** A 12 point font of the given family, bold or plain. */
  public FontInfo(String fontName, Color color, Color bgColor, boolean bold) {
    this(new Font(fontName, bold ? Font.BOLD : Font.PLAIN, 12), color, bgColor);
  }

  public Font getFont() { return font; }
  public Color getColor() { return color; }
  public Color getBgColor() { return bgColor; }
  /** Whether the text is drawn at all (for labels that can be turned off). */
  public boolean isEnabled() { return enabled; }

  /** A copy that is drawn, or not. */
  public FontInfo withEnabled(boolean enabled) {
    FontInfo f = new FontInfo(font, color, bgColor);
    f.enabled = enabled;
    return f;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FontInfo)) return false;
    FontInfo f = (FontInfo)o;
    return java.util.Objects.equals(font, f.font) && java.util.Objects.equals(color, f.color) && java.util.Objects.equals(bgColor, f.bgColor) && enabled == f.enabled;
  }

  @Override
  public int hashCode() { return java.util.Objects.hash(font, color, bgColor); }
}
