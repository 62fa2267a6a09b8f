package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A handle on one point of a drawing: the user drags it to move that point. It stands at the
 * pixel position of the point, taken from the graph each time it is read, so it follows the bars
 * when the chart is scrolled, zoomed or resized; it moves as its type allows: both ways, in time
 * only or in price only.
 */
public class ResizePoint {
  public enum ResizeType { ALL, EAST_WEST, NORTH_SOUTH }

  /** Width of the handle's square, in pixels. */
  public static final int SIZE = 8;

  protected final DrawComponent component;
  private final ResizeType type;
  private final int index;
  private double x, y;
  private boolean movable = true;

  /** The handle of point index of the component's settings. */
  public ResizePoint(ResizeType type, DrawComponent component, int index) {
    this.type = type;
    this.component = component;
    this.index = index;
  }

  public ResizeType getType() { return type; }
  public int getIndex() { return index; }
  public DrawComponent getComponent() { return component; }

  public Coordinate getCoordinate() {
    return component.getSettingsData().getPoint(index);
  }

  public long getTime(Graph g) {
    return getCoordinate().getTime();
  }

  public long getTime() {
    return getCoordinate().getTime();
  }

  public void setTime(long time) {
    getCoordinate().setTime(time);
  }

  /** The price of the point. */
  public double getPrice(Graph g) {
    return getCoordinate().getValue();
  }

  public void setValue(double value) {
    getCoordinate().setValue(value);
  }

  public boolean isMovable() { return movable; }
  public void setMovable(boolean movable) { this.movable = movable; }

  /** Takes the pixel position of the point from the graph. */
  public void updatePosition() {
    Graph g = component.getGraph();
    Coordinate c = getCoordinate();
    if (g == null || c == null || g.getTimeAxis() == null) return;
    x = g.timeToX(c.getTime());
    y = g.valueToY(c.getValue());
  }

  /** The position is taken again when next used (as it is at every use). */
  public void invalidate() {}

  private void validate() {
    updatePosition();
  }

  public double getX() {
    validate();
    return x;
  }

  public void setX(double x) {
    this.x = x;
  }

  public double getY() {
    validate();
    return y;
  }

  /** Moves the point to a pixel position of the graph, as the handle's type allows. */
  public void moveTo(double px, double py) {
    Graph g = component.getGraph();
    if (g == null || !movable) return;
    if (type != ResizeType.NORTH_SOUTH) setTime(g.xToTime(px));
    if (type != ResizeType.EAST_WEST) setValue(g.yToValue(py));
    updatePosition();
  }

  public Rectangle2D getBounds() {
    validate();
    return new Rectangle2D.Double(x - SIZE / 2.0, y - SIZE / 2.0, SIZE, SIZE);
  }

  public boolean contains(double px, double py) {
    Rectangle2D b = getBounds();
    return new Rectangle2D.Double(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4).contains(px, py);
  }

  public void draw(Graphics2D g, Color line, Color fill) {
    Rectangle2D b = getBounds();
    g.setColor(fill);
    g.fill(b);
    g.setColor(line);
    g.draw(b);
  }
}
