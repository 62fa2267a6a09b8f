package axis;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ChartComponent;
import com.melsanex.platform.ui.draw.component.graph.PositionLine;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import app.settings.ChartSettings2;
import event.Bar;
import model.ChartLabelItem;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The value scale of a graph, drawn on its right. With auto scale on it spans the visible bars
 * with a margin; zooming sets the range by hand and turns auto scale off. Semi-log maps the
 * logarithm of the value.
 */
public class PriceAxis {
  private final Graph graph;
  private double min = 0, max = 1;

  public PriceAxis(Graph graph) {
    this.graph = graph;
  }

  private ChartSettings2 settings() {
    return graph.getSettings();
  }

  public boolean isAutoScale() {
    ChartSettings2 s = settings();
    return s == null || s.isAutoScale();
  }

  private boolean isSemiLog() {
    ChartSettings2 s = settings();
    return s != null && s.isSemiLog() && min > 0;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public void setRange(double min, double max) {
    if (!(max > min)) return;
    this.min = min;
    this.max = max;
  }

  public boolean canZoom() {
    return max > min;
  }

  /** Widens (steps above 0) or narrows the range by a fifth a step about its middle. */
  public void zoom(int steps) {
    scale(Math.pow(1.2, steps));
  }

  /** Multiplies the range about its middle; the scale is then set by hand. */
  public void scale(double factor) {
    if (!canZoom() || factor <= 0) return;
    double mid = (min + max) / 2, half = (max - min) / 2 * factor;
    ChartSettings2 s = settings();
    if (s != null && s.isAutoScale()) s.setAutoScale(false);
    setRange(mid - half, mid + half);
    graph.repaint();
  }

  /** Moves the range by a number of pixels (positive: the bars move down). */
  public void shift(double dy) {
    Rectangle r = graph.getPlotBounds();
    double d = (max - min) * dy / Math.max(r.height, 1);
    ChartSettings2 s = settings();
    if (s != null && s.isAutoScale()) s.setAutoScale(false);
    setRange(min + d, max + d);
  }

  /** Recomputes the scale and repaints. */
  public void update() {
    rescale();
    graph.repaint();
  }

  /** With auto scale on, fits the range to the visible bars, with a tenth of margin. */
  public void rescale() {
    if (!isAutoScale()) return;
    DataSeries s = graph.getDataSeries();
    TimeAxis t = graph.getTimeAxis();
    if (s == null || t == null || s.size() == 0) return;
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (int i = t.getFirstVisibleIndex(); i <= t.getLastVisibleIndex(); i++) {
      Bar b = s.getDisplayBar(i);
      lo = Math.min(lo, b.getLow());
      hi = Math.max(hi, b.getHigh());
    }
    if (lo > hi) return;
    // The items that need their values in view (the working orders) widen the range.
    for (Figure f : graph.getFigures()) {
      if (!(f instanceof ChartComponent)) continue;
      double a = ((ChartComponent) f).getMinValue(), b = ((ChartComponent) f).getMaxValue();
      if (!Double.isNaN(a) && a > 0) lo = Math.min(lo, a);
      if (!Double.isNaN(b) && b > 0) hi = Math.max(hi, b);
    }
    if (hi == lo) {
      hi += Math.max(s.getTickSize(), 0.0001);
      lo -= Math.max(s.getTickSize(), 0.0001);
    }
    double m = (hi - lo) * 0.1;
    setRange(lo - m, hi + m);
  }

  public void repaint() {
    graph.repaint();
  }

  /** A price alert on the graph at the price; 0 puts it where the mouse was (or at the last price). */
  public void createAlert(double price) {
    createAlert(price, null);
  }

  /** A price alert at the price, made on the named drawing (null: none). */
  public void createAlert(double price, String source) {
    if (!(graph instanceof ChartPane)) return;
    ChartPane g = (ChartPane) graph;
    if (price == 0 || Double.isNaN(price)) price = g.getMousePrice();
    if (Double.isNaN(price)) {
      DataSeries s = graph.getDataSeries();
      if (s == null || s.size() == 0) return;
      price = s.getBar(s.size() - 1).getClose();
    }
    g.createAlert(price, source);
  }

  private boolean showsLabel(ChartLabel label) {
    ChartSettings2 s = settings();
    if (s == null || s.getLabels() == null) return false;
    for (ChartLabelItem i : s.getLabels()) if (i.getLabel() == label) return true;
    return false;
  }

  private double map(double v) {
    return isSemiLog() ? Math.log(Math.max(v, 1e-9)) : v;
  }

  private double unmap(double v) {
    return isSemiLog() ? Math.exp(v) : v;
  }

  public double valueToY(double value) {
    Rectangle r = graph.getPlotBounds();
    double lo = map(min), hi = map(max);
    return r.y + (hi - map(value)) / (hi - lo) * r.height;
  }

  public double yToValue(double y) {
    Rectangle r = graph.getPlotBounds();
    double lo = map(min), hi = map(max);
    return unmap(hi - (y - r.y) / r.height * (hi - lo));
  }

  /** The labelled values: round steps about 40 pixels apart. */
  public List<Double> getSteps() {
    List<Double> v = new ArrayList<>();
    Rectangle r = graph.getPlotBounds();
    double raw = (max - min) / Math.max(1, r.height / 40.0);
    if (!(raw > 0)) return v;
    double mag = Math.pow(10, Math.floor(Math.log10(raw))), step = mag;
    for (double m : new double[] {1, 2, 2.5, 5, 10}) {
      step = m * mag;
      if (step >= raw) break;
    }
    for (double x = Math.ceil(min / step) * step; x <= max; x += step) v.add(x);
    return v;
  }

  private String format(double value) {
    MWInstrument i = graph.getInstrument();
    return i == null ? String.format("%.2f", value) : i.formatValue((float) value);
  }

  /** The horizontal grid lines across the plot. */
  public void paintGrid(Graphics2D g, Color grid) {
    Rectangle r = graph.getPlotBounds();
    g.setColor(grid);
    for (double v : getSteps()) {
      int y = (int) Math.round(valueToY(v));
      g.drawLine(r.x, y, r.x + r.width, y);
    }
  }

  /** Paints the scale right of the plot, with the last price marked. */
  public void paint(Graphics2D g) {
    ChartTheme theme = graph.getTheme();
    Rectangle r = graph.getPlotBounds();
    int x = r.x + r.width;
    FontMetrics fm = g.getFontMetrics();
    g.setColor(theme.BACKGROUND);
    g.fillRect(x, 0, Graph.AXIS_WIDTH, (int) graph.getHeight());
    g.setColor(theme.LINE);
    g.drawLine(x, r.y, x, r.y + r.height);
    for (double v : getSteps()) {
      int y = (int) Math.round(valueToY(v));
      if (y < r.y + fm.getAscent() / 2 || y > r.y + r.height) continue;
      g.drawLine(x, y, x + 3, y);
      g.drawString(format(v), x + 5, y + fm.getAscent() / 2 - 1);
    }
    DataSeries s = graph.getDataSeries();
    if (s == null || s.size() == 0) return;
    Bar last = s.getDisplayBar(s.size() - 1);
    int y = (int) Math.round(valueToY(last.getClose()));
    if (y < r.y || y > r.y + r.height) return;
    g.setColor(last.getClose() >= last.getOpen() ? new Color(38, 166, 91) : new Color(214, 69, 65));
    g.fillRect(x + 1, y - fm.getHeight() / 2, Graph.AXIS_WIDTH - 1, fm.getHeight());
    g.setColor(Color.WHITE);
    g.drawString(format(last.getClose()), x + 5, y + fm.getAscent() / 2 - 1);
    // The P&L label: the open P&L of the chart account's position, under the last price.
    if (showsLabel(ChartLabel.PNL) && graph instanceof ChartPane) {
      PositionLine p = ((ChartPane) graph).getTrading().getPositionLine();
      Account a = graph.getAnalysis() == null ? null : graph.getAnalysis().getAccount();
      p.update(a);
      if (p.getPosition() == 0) return;
      int py = y + fm.getHeight();
      g.setColor(p.getPL() >= 0 ? new Color(38, 150, 80) : new Color(200, 60, 55));
      g.fillRect(x + 1, py - fm.getHeight() / 2, Graph.AXIS_WIDTH - 1, fm.getHeight());
      g.setColor(Color.WHITE);
      g.drawString(Util.formatFloat((float) p.getPL(), 2), x + 5, py + fm.getAscent() / 2 - 1);
    }
  }
}
