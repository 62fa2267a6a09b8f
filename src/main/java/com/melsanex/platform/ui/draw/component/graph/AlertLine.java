package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.Enums.Text;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.TextLabel;

import app.chart.AlertHistory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * A price alert on a chart: a line at its price, with its label and a cancel button. It fires when
 * a trade crosses the price (from the side the market was on when the alert was made, or last
 * traded), and is then taken off the chart; firing and cancelling are kept in the alert history.
 * Dragging it moves its price.
 */
public class AlertLine extends Figure {
  static final Color COLOR = new Color(230, 140, 20);

  private final ChartPane graph;
  private final MWInstrument instrument;
  private final String source;
  private final long created = System.currentTimeMillis();
  private double price;
  /** The price where dragging left it, before rounding to the tick: small drags add up. */
  private double movedTo;
  /** The last trade seen: the side of the price the market is on. NaN before the first one. */
  private double lastTrade = Double.NaN;
  private boolean done;
  private final TextLabel label = new TextLabel("", AppIdentity.labelFont(), new Insets(1, 4, 1, 3), true);
  private final TextLabel cancel = new TextLabel("X", AppIdentity.buttonFont(), new Insets(1, 5, 1, 4), true);

  /** An alert at the price; source says what it was made from (a drawing's name, or null). */
  public AlertLine(ChartPane graph, double price, double lastTrade, String source) {
    this.graph = graph;
    this.instrument = graph.getInstrument();
    this.price = movedTo = graph.roundPrice(price);
    this.lastTrade = lastTrade;
    this.source = source;
    label.setOutline(Text.Outline.ROUNDED);
    label.setBackground(COLOR);
    label.setForeground(Color.BLACK);
    cancel.setOutline(Text.Outline.ROUNDED);
    cancel.setBackground(graph.getTheme().CANCEL_BG);
    cancel.setForeground(Color.WHITE);
  }

  public double getPrice() { return price; }

  public MWInstrument getInstrument() { return instrument; }

  /** True when the alert was made on the instrument (or on none). */
  public boolean isFor(MWInstrument i) { return instrument == null || instrument.equals(i); }

  public String getSource() { return source; }

  public long getCreated() { return created; }

  /** True once fired or cancelled. */
  public boolean isDone() { return done; }

  @Override
  public boolean isSelectable() { return !done && isFor(graph.getInstrument()); }

  @Override
  public boolean isMovable() { return !done; }

  /** Cancelled through its button, its menu or the chart's cancel action, not deleted. */
  @Override
  public boolean isDeletable() { return false; }

  @Override
  public void moveBy(double dx, double dy) {
    if (dy == 0) return;
    movedTo = graph.yToValue(graph.valueToY(movedTo) + dy);
    price = graph.roundPrice(movedTo);
  }

  /**
   * A trade: fires when it reaches the price from the side of the last trade. Returns true when it
   * fired.
   */
  public boolean trade(double tradePrice) {
    if (done || Double.isNaN(tradePrice)) return false;
    double prev = lastTrade;
    lastTrade = tradePrice;
    if (Double.isNaN(prev)) return false;
    boolean crossed = (prev < price && tradePrice >= price) || (prev > price && tradePrice <= price);
    if (!crossed) return false;
    done = true;
    AlertHistory.fired(this, tradePrice);
    return true;
  }

  /** Cancels the alert; it goes into the history as cancelled. */
  public void cancel() {
    if (done) return;
    done = true;
    AlertHistory.cancelled(this);
  }

  public String getText() {
    String p = instrument == null ? String.valueOf(price) : instrument.formatValue((float) price);
    return Labels.get("LBL_ALERT") + " " + p + (source == null ? "" : " (" + source + ")");
  }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    // Shown on its own instrument only.
    if (done || !isFor(graph.getInstrument())) return;
    Rectangle r = ctx.getBounds();
    int y = (int) Math.round(graph.valueToY(price));
    label.setText(getText());
    label.pack();
    double x = r.x + r.width - label.getWidth() - cancel.getWidth() - 6;
    label.setLocation(x, y - label.getHeight() / 2);
    cancel.setLocation(label.getMaxX(), label.getY());
    g.setColor(COLOR);
    g.setStroke(new BasicStroke(isSelected() ? 2f : 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {6f, 3f}, 0f));
    g.drawLine(r.x, y, (int) x, y);
    label.draw(g);
    cancel.draw(g);
    Rectangle2D b = new Rectangle2D.Double(r.x, y - 4, r.width, 8);
    b.add(label.getBounds());
    b.add(cancel.getBounds());
    setBounds(b);
  }

  @Override
  public void clicked(Point point, int clicks) {
    if (cancel.contains(point.x, point.y)) graph.cancelAlert(this);
  }

  @Override
  public void buildContextMenu(ContextMenu menu, Point point) {
    MenuItem item = new MenuItem(Labels.get("CANCEL_ALERT"));
    item.setOnAction(e -> graph.cancelAlert(this));
    menu.getItems().add(item);
  }
}
