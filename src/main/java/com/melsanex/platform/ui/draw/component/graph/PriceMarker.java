package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A price marked on a graph's price scale, with a dotted line across the plot. It moves in steps
 * of the instrument's tick (the chart's up and down keys), or with the mouse.
 */
public class PriceMarker extends Figure {
  private final Graph graph;
  private double price;
  private Color color;
  /** Mouse movement in pixels not yet taken up by a whole tick. */
  private double pendingDy;

  public PriceMarker(Graph graph, double price, Color color) {
    this.graph = graph;
    this.price = price;
    this.color = color;
  }

  public double getPrice() { return price; }

  public void setPrice(double price) {
    this.price = graph.roundPrice(price);
    repaint();
  }

  /** One tick of the instrument. */
  public double getStep() {
    MWInstrument i = graph.getInstrument();
    return i == null || i.getMinTick() <= 0 ? 0.01 : i.getMinTick();
  }

  @Override
  public boolean isSelectable() { return true; }

  @Override
  public boolean isMovable() { return true; }

  /** A new drag starts on the price shown. */
  @Override
  public void pressed(java.awt.geom.Point2D p) {
    pendingDy = 0;
  }

  @Override
  public void moveBy(double dx, double dy) {
    if (dy != 0) {
      double y0 = graph.valueToY(price);
      pendingDy += dy;
      setPrice(graph.yToValue(y0 + pendingDy));
      pendingDy -= graph.valueToY(price) - y0;
    }
  }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    Rectangle r = ctx.getBounds();
    int y = (int) Math.round(graph.valueToY(price));
    Color c = color != null ? color : graph.getTheme().LINE;
    g.setColor(c);
    g.setStroke(new BasicStroke(isSelected() ? 2f : 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {2f, 2f}, 0f));
    g.drawLine(r.x, y, r.x + r.width, y);
    MWInstrument i = graph.getInstrument();
    String text = i == null ? String.format("%.2f", price) : i.formatValue((float) price);
    FontMetrics fm = g.getFontMetrics();
    int w = fm.stringWidth(text) + 6, h = fm.getHeight();
    g.fillRect(r.x + r.width - w, y - h / 2, w, h);
    g.setColor(graph.getTheme().BACKGROUND);
    g.drawString(text, r.x + r.width - w + 3, y + fm.getAscent() / 2 - 1);
    setBounds(new Rectangle2D.Double(r.x, y - 4, r.width, 8));
  }
}
