package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Enums.TextOutline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A block of text drawn at a location (its top left corner): lines broken at newlines and wrapped
 * at the width given to layout, with an optional background, border and outline shape. layout
 * measures it, compact shrinks it to its widest line, draw paints it (in the graphics' colour when
 * it has none of its own).
 */
public class Text {
  public static final int LEFT = 0, CENTER = 1, RIGHT = 2;
  private static final int PAD = 2;
  private static final Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private String text;
  private Font font;
  private Color textColor, borderColor, background;
  private boolean showBorder, showOutline;
  private TextOutline outline;
  private Stroke stroke = new BasicStroke(1f);
  private int alignment;
  private double x, y, width, height;
  private final List<String> lines = new ArrayList<>();

  public Text(String text, Font font) {
    this(text, font, null, false);
  }

  /** A text with its background (null: none), centred or left aligned. */
  public Text(String text, Font font, Color background, boolean centered) {
    this.text = text == null ? "" : text;
    this.font = font == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 12) : font;
    this.background = background;
    this.alignment = centered ? CENTER : LEFT;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text == null ? "" : text; lines.clear(); }
  public Font getFont() { return font; }
  public void setFont(Font font) { if (font != null) this.font = font; }
  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor = c; }
  public Color getBorderColor() { return borderColor; }
  public void setBorderColor(Color c) { borderColor = c; }
  public Color getBackground() { return background; }
  public void setBackground(Color c) { background = c; }
  public void setShowBorder(boolean b) { showBorder = b; }
  public void setShowOutline(boolean b) { showOutline = b; }
  public void setOutline(TextOutline o) { outline = o; }
  public void setStroke(Stroke s) { if (s != null) stroke = s; }
  /** LEFT, CENTER or RIGHT. */
  public void setAlignment(int a) { alignment = a; }

  private boolean isCircle() {
    return showOutline && outline == TextOutline.CIRCLE;
  }

  /** Breaks the text into lines no wider than maxWidth pixels and sizes the block to maxWidth. */
  public void layout(int maxWidth) {
    FontMetrics fm = measure.getFontMetrics(font);
    lines.clear();
    for (String para : text.split("\n", -1)) {
      StringBuilder line = new StringBuilder();
      for (String word : para.split(" ", -1)) {
        String next = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && fm.stringWidth(next) > maxWidth - 2 * PAD) {
          lines.add(line.toString());
          line = new StringBuilder(word);
        } else line = new StringBuilder(next);
      }
      lines.add(line.toString());
    }
    width = maxWidth;
    height = lines.size() * fm.getHeight() + 2 * PAD;
    if (isCircle()) width = height = Math.max(width, height);
  }

  /** Shrinks the block to its widest line. */
  public void compact() {
    if (lines.isEmpty()) layout(Integer.MAX_VALUE / 4);
    FontMetrics fm = measure.getFontMetrics(font);
    int w = 0;
    for (String l : lines) w = Math.max(w, fm.stringWidth(l));
    width = w + 2 * PAD;
    height = lines.size() * fm.getHeight() + 2 * PAD;
    if (isCircle()) width = height = Math.max(width, height) + 2;
  }

  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getWidth() { return width; }
  public double getHeight() { return height; }
  public double getMaxX() { return x + width; }
  public double getMaxY() { return y + height; }

  public Rectangle2D getBounds() {
    return new Rectangle2D.Double(x, y, width, height);
  }

  public void draw(Graphics2D g) {
    if (lines.isEmpty()) compact();
    // A text with no colour of its own takes the colour the graphics is set to.
    Color base = g.getColor();
    Rectangle2D r = getBounds();
    java.awt.Shape shape = isCircle() ? new Ellipse2D.Double(x, y, width, height) : r;
    if (background != null) {
      g.setColor(background);
      g.fill(shape);
    }
    if (showBorder) {
      Stroke old = g.getStroke();
      g.setStroke(stroke);
      g.setColor(borderColor != null ? borderColor : textColor != null ? textColor : base);
      g.draw(shape);
      g.setStroke(old);
    }
    g.setFont(font);
    g.setColor(textColor != null ? textColor : base);
    FontMetrics fm = g.getFontMetrics();
    double top = y + PAD + (height - 2 * PAD - lines.size() * fm.getHeight()) / 2.0;
    for (int i = 0; i < lines.size(); i++) {
      String l = lines.get(i);
      double lx = x + PAD;
      if (alignment == CENTER || isCircle()) lx = x + (width - fm.stringWidth(l)) / 2.0;
      else if (alignment == RIGHT) lx = x + width - PAD - fm.stringWidth(l);
      g.drawString(l, (float) lx, (float) (top + i * fm.getHeight() + fm.getAscent()));
    }
  }
}
