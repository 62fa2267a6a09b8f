package com.melsanex.platform.sdk.draw;

import com.melsanex.platform.sdk.common.DrawContext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A figure placed at one point of the chart (a time and a value), such as a label. It draws
 * relative to its graph location, the pixel position of the point, and its bounds are relative to
 * that location too. The position says on which side of the point it stands.
 */
public abstract class SinglePointFigure extends Figure {
  /** Where the figure stands from its point. */
  public enum Position { TOP, BOTTOM, LEFT, RIGHT }

  private long time;
  private double value;
  private Point2D graphLocation;
  private Position position = Position.TOP;

  public long getTime() { return time; }
  public double getValue() { return value; }

  public void setPoint(long time, double value) {
    this.time = time;
    this.value = value;
  }

  public Point2D getGraphLocation() { return graphLocation; }
  public void setGraphLocation(Point2D p) { graphLocation = p; }

  public Position getPosition() { return position; }
  public void setPosition(Position p) { if (p != null) position = p; }

  /** Places the figure at its point on the graph. */
  public void locate(DrawContext ctx) {
    graphLocation = ctx.translate(time, value);
  }

  @Override
  public void layout(DrawContext ctx) {
    locate(ctx);
  }

  /** The bounds moved to the graph location: where the figure is on the graph. */
  public Rectangle2D getGraphBounds() {
    Rectangle2D b = getBounds();
    if (b == null || graphLocation == null) return b;
    return new Rectangle2D.Double(b.getX() + graphLocation.getX(), b.getY() + graphLocation.getY(), b.getWidth(), b.getHeight());
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx) {
    Rectangle2D b = getGraphBounds();
    return b != null && b.contains(x, y);
  }
}
