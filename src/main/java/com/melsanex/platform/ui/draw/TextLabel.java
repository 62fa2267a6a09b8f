package com.melsanex.platform.ui.draw;

import com.melsanex.common.Enums.Text;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/**
 * A one-line label drawn on a graph (an order's label or one of its buttons): its text in its font
 * inside its insets, on its background, with an outline (square, or rounded) in the border colour.
 * pack sizes it to its text, cut to the maximum width; its location is its top left corner.
 */
public class TextLabel {
  private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private String text;
  private Font font;
  private final Insets insets;
  private final boolean opaque;
  private Color background, foreground = Color.BLACK, borderColor;
  private Stroke stroke;
  private Text.Outline outline;
  private int maxWidth;
  private double x, y, width, height;
  private String shown = "";

  /** A label with its text, font and padding; an opaque one fills its background. */
  public TextLabel(String text, Font font, Insets insets, boolean opaque) {
    this.text = text == null ? "" : text;
    this.font = font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    this.insets = insets != null ? insets : new Insets(0, 0, 0, 0);
    this.opaque = opaque;
    pack();
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; }
  public Color getBackground() { return background; }
  public void setBackground(Color c) { background = c; }
  public Color getForeground() { return foreground; }
  public void setForeground(Color c) { foreground = c; }
  public void setBorderColor(Color c) { borderColor = c; }
  /** The outline's stroke; null draws no outline. */
  public void setStroke(Stroke s) { stroke = s; }
  public void setOutline(Text.Outline o) { outline = o; }
  /** The widest the label packs to (0: no limit); a longer text is cut with "...". */
  public void setMaxWidth(int w) { maxWidth = w; }

  /** Sizes the label to its text and insets. */
  public void pack() {
    FontMetrics fm = measure.getFontMetrics(font);
    String s = text;
    int room = maxWidth > 0 ? maxWidth - insets.left - insets.right : Integer.MAX_VALUE;
    if (fm.stringWidth(s) > room) {
      while (s.length() > 0 && fm.stringWidth(s + "...") > room) s = s.substring(0, s.length() - 1);
      s += "...";
    }
    shown = s;
    width = fm.stringWidth(s) + insets.left + insets.right;
    height = fm.getHeight() + insets.top + insets.bottom;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point2D getLocation() { return new Point2D.Double(x, y); }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public double getMaxX() { return x + width; }
  public double getMaxY() { return y + height; }
  public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); }

  public boolean contains(double px, double py) {
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  private Shape shape() {
    if (outline == Text.Outline.ROUNDED) return new RoundRectangle2D.Double(x, y, width, height, 6, 6);
    return new Rectangle2D.Double(x, y, width, height);
  }

  public void draw(Graphics2D g) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Shape s = shape();
      if (opaque && background != null) {
        g2.setColor(background);
        g2.fill(s);
      }
      if (stroke != null) {
        g2.setStroke(stroke);
        g2.setColor(borderColor != null ? borderColor : foreground);
        g2.draw(s);
      }
      g2.setFont(font);
      g2.setColor(foreground != null ? foreground : Color.BLACK);
      FontMetrics fm = g2.getFontMetrics();
      g2.drawString(shown, (float) (x + insets.left), (float) (y + insets.top + fm.getAscent()));
    } finally {
      g2.dispose();
    }
  }
}
