package com.melsanex.common.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/** Java2D text drawing helpers. */
public class TextPainter {

  /** Draws the text centered in the bounds, in the given font and color. */
  public static void drawCentered(Graphics2D g, String text, Font font, Color color, Rectangle2D bounds) {
    if (g == null || text == null || bounds == null) return;
    Font oldFont = g.getFont();
    Color oldColor = g.getColor();
    if (font != null) g.setFont(font);
    if (color != null) g.setColor(color);
    FontMetrics fm = g.getFontMetrics();
    float x = (float) (bounds.getCenterX() - fm.stringWidth(text) / 2.0);
    float y = (float) (bounds.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0);
    g.drawString(text, x, y);
    g.setFont(oldFont);
    g.setColor(oldColor);
  }
}
