package lines;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;

/**
 * The Fibonacci ratio tools. A retracement (points A, B) shows the levels B - r * (B - A): the
 * retracement ratios (r up to 1, with 0 and 1 at B and A) and, as extension, those past A (r over
 * 1). An extension (points A, B, C) shows C + r * (B - A) for the extension ratios, and the
 * retracements of A to B. Time ratios (points A, B) mark the times A + r * (B - A), counted in
 * bars. The ratios are the default presets of each kind; the figure's flags choose what shows.
 */
public class RatioLines extends DrawComponent {
  /** The levels as computed: ratio and price (or, for time ratios, ratio and x). */
  private final List<double[]> levels = new ArrayList<>();

  /** type is the tool's name: FIB_RETRACEMENT, FIB_EXTENSION or FIB_TIME. */
  public RatioLines(Graph graph, String type) {
    super(new DataSettings(type, points(type)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    for (String k : new String[] {"locked", "hidden", "fillRatios", "extendRatioLeft", "extendRatioRight"}) d.setBoolean(k, false);
    for (String k : new String[] {"showLabels", "showSource"}) d.setBoolean(k, true);
    if (isTime()) d.setBoolean("showTime", true);
    else {
      d.setBoolean("showPrice", true);
      d.setBoolean("retracement", !type.equals("FIB_EXTENSION"));
      d.setBoolean("extension", type.equals("FIB_EXTENSION"));
    }
  }

  private static Coordinate[] points(String type) {
    int n = type.equals("FIB_EXTENSION") ? 3 : 2;
    Coordinate[] v = new Coordinate[n];
    for (int i = 0; i < n; i++) v[i] = new Coordinate(0, 0);
    return v;
  }

  public boolean isTime() {
    return getInfo().getTypeId().equals("FIB_TIME");
  }

  /** The ratios of the kind's default preset (the Fibonacci ratios unless the user chose others). */
  public static List<Double> getRatios(RatioComponent kind) {
    Object name = RatioPreset.getDefaults().get(kind);
    RatioPreset p = RatioPreset.find(name == null ? RatioPreset.FIBONACCI : name.toString());
    if (p == null) p = RatioPreset.find(RatioPreset.FIBONACCI);
    return p == null ? new ArrayList<>() : p.getRatios();
  }

  private double price(int i) {
    return getPoints().get(i).getValue();
  }

  /** The levels the flags ask for, from the points as they are now. */
  public List<double[]> computeLevels() {
    List<double[]> v = new ArrayList<>();
    if (graph == null) return v;
    if (isTime()) {
      double xa = graph.timeToX(getPoints().get(0).getTime()), xb = graph.timeToX(getPoints().get(1).getTime());
      List<Double> rs = new ArrayList<>(getRatios(RatioComponent.TIME));
      if (!rs.contains(0.0)) rs.add(0, 0.0);
      for (double r : rs) v.add(new double[] {r, xa + r * (xb - xa)});
      return v;
    }
    double a = price(0), b = price(1), range = b - a;
    if (getInfo().getBoolean("retracement")) {
      List<Double> rs = new ArrayList<>();
      rs.add(0.0);
      for (double r : getRatios(RatioComponent.RETRACEMENT)) if (r > 0 && r <= 1) rs.add(r);
      if (!rs.contains(1.0)) rs.add(1.0);
      for (double r : rs) v.add(new double[] {r, b - r * range});
    }
    if (getInfo().getBoolean("extension")) {
      List<Double> rs = getRatios(RatioComponent.EXTENSION);
      if (getPoints().size() > 2) {
        double c = price(2);
        for (double r : rs) v.add(new double[] {r, c + r * range});
      } else for (double r : rs) if (r > 1) v.add(new double[] {r, b - r * range});
    }
    return v;
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    levels.clear();
    levels.addAll(computeLevels());
    Rectangle plot = graph.getPlotBounds();
    if (isTime()) {
      double lo = plot.x + plot.width, hi = plot.x;
      for (double[] l : levels) {
        lo = Math.min(lo, l[1]);
        hi = Math.max(hi, l[1]);
      }
      setBounds(new Rectangle2D.Double(lo - 3, plot.y, Math.max(0, hi - lo) + 6, plot.height));
      return;
    }
    double[] xs = xRange();
    double top = Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
    for (double[] l : levels) {
      double y = graph.valueToY(l[1]);
      top = Math.min(top, y);
      bottom = Math.max(bottom, y);
    }
    for (Object o : getResizePoints()) {
      top = Math.min(top, ((ResizePoint) o).getY());
      bottom = Math.max(bottom, ((ResizePoint) o).getY());
    }
    setBounds(new Rectangle2D.Double(xs[0], top - 3, xs[1] - xs[0], bottom - top + 6));
  }

  /** Left and right ends of the price levels: the points' span, extended to the plot as asked. */
  private double[] xRange() {
    Rectangle plot = graph.getPlotBounds();
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (Object o : getResizePoints()) {
      lo = Math.min(lo, ((ResizePoint) o).getX());
      hi = Math.max(hi, ((ResizePoint) o).getX());
    }
    if (getInfo().getBoolean("extendRatioLeft")) lo = plot.x;
    if (getInfo().getBoolean("extendRatioRight")) hi = plot.x + plot.width;
    return new double[] {lo, Math.max(hi, lo + 20)};
  }

  private String label(double[] l) {
    String r = Util.formatDouble(l[0] * 100, 1) + "%";
    if (isTime()) {
      return getInfo().getBoolean("showTime") ? r + " " + Util.formatDate(graph.xToTime(l[1]), "MM/dd HH:mm") : r;
    }
    if (!getInfo().getBoolean("showPrice")) return r;
    MWInstrument i = graph.getInstrument();
    return r + " (" + (i == null ? String.format("%.2f", l[1]) : i.formatValue((float) l[1])) + ")";
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    Color c = getLineColor();
    g.setFont(getFont());
    Rectangle plot = graph.getPlotBounds();
    boolean labels = getInfo().getBoolean("showLabels");
    if (isTime()) {
      g.setStroke(getLineStroke());
      for (double[] l : levels) {
        g.setColor(c);
        g.draw(new Line2D.Double(l[1], plot.y, l[1], plot.y + plot.height));
        if (labels) g.drawString(label(l), (float) l[1] + 3, plot.y + 12);
      }
    } else {
      double[] xs = xRange();
      if (getInfo().getBoolean("fillRatios")) {
        Color f = getFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 28));
        g.setColor(f);
        List<Double> ys = new ArrayList<>();
        for (double[] l : levels) ys.add(graph.valueToY(l[1]));
        ys.sort(null);
        for (int i = 1; i < ys.size(); i += 2) g.fill(new Rectangle2D.Double(xs[0], ys.get(i - 1), xs[1] - xs[0], ys.get(i) - ys.get(i - 1)));
      }
      g.setStroke(getLineStroke());
      for (double[] l : levels) {
        double y = graph.valueToY(l[1]);
        g.setColor(c);
        g.draw(new Line2D.Double(xs[0], y, xs[1], y));
        if (labels) g.drawString(label(l), (float) xs[0] + 2, (float) y - 2);
      }
    }
    if (getInfo().getBoolean("showSource")) {
      g.setColor(c);
      g.setStroke(getLineStroke());
      List pts = getResizePoints();
      for (int i = 1; i < pts.size(); i++) {
        ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
        g.draw(new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY()));
      }
    }
  }

  /** The levels as last drawn: ratio and price (or x, for time ratios). */
  public List<double[]> getLevels() {
    return new ArrayList<>(levels);
  }

  @Override
  public boolean hitTest(double x, double y) {
    if (graph == null) return false;
    if (isTime()) {
      for (double[] l : levels) if (Math.abs(x - l[1]) <= 3) return true;
    } else {
      double[] xs = xRange();
      if (x >= xs[0] - 3 && x <= xs[1] + 3)
        for (double[] l : levels) if (Math.abs(y - graph.valueToY(l[1])) <= 3) return true;
    }
    List pts = getResizePoints();
    for (int i = 1; i < pts.size(); i++) {
      ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
      if (Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= 4) return true;
    }
    return super.hitTest(x, y);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
