/*
 * Draws a straight segment between two chart points, which are turned into graph pixels on each
 * paint. It can also write a compact text at the segment's midpoint, rotated to the segment's
 * angle. The mouse hits the line when it is within 4 pixels of the segment.
 */
package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A straight line between two points of the chart, with an optional text written along it: at
 * its middle, turned to the line's angle and just above it.
 */
public class Line extends Figure {
  private final Coordinate start, end;
  private Stroke stroke = new BasicStroke(1f);
  private Color color;
  private Text text;

  public Line(Coordinate start, Coordinate end) {
    this.start = start;
    this.end = end;
  }

  public Coordinate getStart() { return start; }
  public Coordinate getEnd() { return end; }
  public long getStartTime() { return start.getTime(); }
  public double getStartValue() { return start.getValue(); }
  public long getEndTime() { return end.getTime(); }
  public double getEndValue() { return end.getValue(); }

  public Stroke getStroke() { return stroke; }
  /**
   * A null stroke is ignored, so draw always has a stroke to set.
   */
  public void setStroke(Stroke stroke) { if (stroke != null) this.stroke = stroke; }
  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }

  /** The text written along the line; null or empty writes none. */
  public void setText(String s, Font font) {
    if (s == null || s.isEmpty()) {
      text = null;
      return;
    }
    // The text is centred with no background, has its border turned off and is shrunk to its
    // widest line, so its width and height are known for centring in draw.
    text = new Text(s, font, null, true);
    text.setShowBorder(false);
    text.compact();
  }

  public String getText() {
    return text == null ? null : text.getText();
  }

  @Override
  public void draw(Graphics2D gr, DrawContext ctx) {
    Point2D a = ctx.translate(getStartTime(), getStartValue()), b = ctx.translate(getEndTime(), getEndValue());
    setBounds(new Line2D.Double(a, b).getBounds2D());
    // Uses the line's own colour, else the defaults' LINE colour, else gray when the context has
    // no defaults.
    Color c = color != null ? color : ctx.getDefaults() == null ? Color.GRAY : ctx.getDefaults().LINE;
    gr.setColor(c);
    gr.setStroke(stroke);
    gr.draw(new Line2D.Double(a, b));
    if (text == null) return;
    // atan2 gives an angle in (-π, π]; a point b 100 px left of a gives π, which the folding below
    // turns into 0.
    double angle = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
    // Text reads left to right whichever way the line was drawn.
    if (angle > Math.PI / 2) angle -= Math.PI;
    else if (angle < -Math.PI / 2) angle += Math.PI;
    // The old transform is put back after the text, so later painting is not moved or rotated.
    AffineTransform old = gr.getTransform();
    gr.translate((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
    gr.rotate(angle);
    // The origin is now the midpoint, so the text is centred along the line with its bottom 1 px
    // above it.
    text.setLocation(-text.getWidth() / 2, -text.getHeight() - 1);
    text.draw(gr);
    gr.setTransform(old);
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx) {
    Point2D a = ctx.translate(getStartTime(), getStartValue()), b = ctx.translate(getEndTime(), getEndValue());
    // The pixel ends are worked out again here, so hit-testing does not depend on a previous draw.
    return Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= 4;
  }
}
