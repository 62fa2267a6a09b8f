/*
 * A Wave keeps its state in two places: the points and settings held by its DataSettings info
 * (degree, locked, hidden and the line and range toggles), and transient fields for its point
 * labels, ratio cycle positions and ratios. Drawing always runs updateBounds first, which rebuilds
 * the labels when the degree or the point count has changed, lays them out above peaks and below
 * troughs, and unions their bounds with the resize points. drawFigure then paints the impulse
 * ranges, the connecting lines, the ratio levels and the labels, in that order, so each layer sits
 * over the one before. Which ratios exist comes from WaveUtil's spans, and their levels come from
 * WaveRatios.
 */
package wave;

import app.wave.WavePointFigure;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveRatio;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.draw.SinglePointFigure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import app.chartwindow.WatchListView;
import chart.ChartDrawContext;
import core.ItemData;
import model.TimeRatioInfo;
import model.WaveRatioInfo;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ContextMenu;

/**
 * An Elliott wave drawn on the chart: its points (the start, then the end of each wave), labelled
 * at its degree (1 to 5, A to E, W X Y X2 Z), joined by lines. An impulse may show the ranges of
 * its 2nd and 4th waves, from where they formed to the right of the plot. The wave's price and
 * time ratios show their levels, computed from its points. A wave marker is a single label.
 */
public class Wave extends DrawComponent {
  /** The kinds of wave, by the labels of their points. */
  public enum Pattern {
    /**
     * A pattern with n labels gets n + 1 points, because the first point is the start of the wave.
     * An impulse therefore has 6 points.
     */
    IMPULSE(WaveType.ONE, WaveType.TWO, WaveType.THREE, WaveType.FOUR, WaveType.FIVE),
    ZIG_ZAG(WaveType.A, WaveType.B, WaveType.C),
    FLAT(WaveType.A, WaveType.B, WaveType.C),
    TRIANGLE(WaveType.A, WaveType.B, WaveType.C, WaveType.D, WaveType.E),
    DOUBLE(WaveType.W, WaveType.X, WaveType.Y),
    TRIPLE(WaveType.W, WaveType.X, WaveType.Y, WaveType.X2, WaveType.Z),
    /**
     * A marker has no labels. points() gives it one point, which carries the label named in its
     * tool type.
     */
    MARKER();

    /**
     * WaveUtil reads this array directly. getLabels returns a clone, so callers cannot alter the
     * shared array.
     */
    final WaveType[] labels;

    Pattern(WaveType... labels) {
      this.labels = labels;
    }

    public WaveType[] getLabels() {
      return labels.clone();
    }
  }

  /**
   * Set on each new wave, and returned by getDegree when the stored degree is missing or names no
   * WaveDegree.
   */
  public static final WaveDegree DEFAULT_DEGREE = WaveDegree.MINOR;

  private final Pattern pattern;
  private final WaveRatios ratios = new WaveRatios(this);
  /**
   * A coordinate with no entry reads as -1 in getCycleIndex.
   */
  private final Map<Coordinate, Integer> cycles = new EnumMap<>(Coordinate.class);
  /**
   * Holds one entry per point, with null for the unlabelled start, so index i matches point i and
   * resize point i.
   */
  private final List<WavePointFigure> labels = new ArrayList<>();
  /**
   * The degree the labels were built for. A null value forces updateLabels to rebuild them.
   */
  private WaveDegree labelDegree;

  /** type is the tool's name: EW_IMPULSE, EW_ZIG_ZAG, ..., or EW_MARKER_ followed by a label. */
  public Wave(Graph graph, String type) {
    // The point count has to be known before super runs, so patternOf is called statically here
    // and again below. EW_IMPULSE gets 6 points and a marker gets 1.
    super(new DataSettings(type, points(type)), graph, Feature.ELLIOTT_WAVE);
    pattern = patternOf(type);
    ItemData d = getInfo();
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
    // The degree is stored as its enum name, and getDegree parses it back.
    d.set("degree", DEFAULT_DEGREE.name());
    if (pattern != Pattern.MARKER) d.setBoolean("showLines", true);
    if (pattern == Pattern.IMPULSE) {
      d.setBoolean("show2ndWaveRange", false);
      d.setBoolean("show4thWaveRange", false);
    }
  }

  static Pattern patternOf(String type) {
    // This test must come first: "EW_MARKER_ONE".substring(3) is "MARKER_ONE", which valueOf would
    // reject and so turn into IMPULSE.
    if (type.startsWith("EW_MARKER")) return Pattern.MARKER;
    try {
      // This drops the "EW_" prefix, so "EW_ZIG_ZAG" gives ZIG_ZAG. Any name that matches no
      // pattern gives IMPULSE.
      return Pattern.valueOf(type.substring(3));
    } catch (IllegalArgumentException e) {
      return Pattern.IMPULSE;
    }
  }

  private static com.melsanex.platform.sdk.common.Coordinate[] points(String type) {
    Pattern p = patternOf(type);
    int n = p == Pattern.MARKER ? 1 : p.labels.length + 1;
    com.melsanex.platform.sdk.common.Coordinate[] v = new com.melsanex.platform.sdk.common.Coordinate[n];
    for (int i = 0; i < n; i++) v[i] = new com.melsanex.platform.sdk.common.Coordinate(0, 0);
    return v;
  }

  public Pattern getPattern() {
    return pattern;
  }

  /** The label of point i: none for the start of a wave, the marker's own label for a marker. */
  public WaveType getLabel(int i) {
    if (pattern == Pattern.MARKER) return WaveType.valueOf(getInfo().getTypeId().substring("EW_MARKER_".length()));
    // Point 0 is the start, so label i - 1 belongs to point i. In an impulse, point 3 gives THREE.
    return i <= 0 || i > pattern.labels.length ? null : pattern.labels[i - 1];
  }

  /** The point that ends the wave of the label (0 for null, the start); -1 when it has none. */
  public int indexOf(WaveType label) {
    // A marker has no start point, so null has no index on it.
    if (label == null) return pattern == Pattern.MARKER ? -1 : 0;
    // In an impulse, FOUR gives 4. On a marker the loop finds nothing, so every label gives -1.
    for (int i = 0; i < pattern.labels.length; i++) if (pattern.labels[i] == label) return i + 1;
    return -1;
  }

  public long getTime(int i) {
    return getPoints().get(i).getTime();
  }

  public double getPrice(int i) {
    return getPoints().get(i).getValue();
  }

  public WaveDegree getDegree() {
    Object d = getInfo().get("degree");
    try {
      return d == null ? DEFAULT_DEGREE : WaveDegree.valueOf(d.toString());
    } catch (IllegalArgumentException e) {
      return DEFAULT_DEGREE;
    }
  }

  public void setDegree(WaveDegree degree) {
    getInfo().set("degree", degree.name());
    repaint();
  }

  public WaveRatios getRatios() {
    return ratios;
  }

  public boolean supports(WaveRatio r) {
    return WaveUtil.spanOf(this, r) != null;
  }

  public boolean supports(TimeRatio r) {
    return WaveUtil.spanOf(this, r) != null;
  }

  /** Where the cycle of the point's ratios stands: -1 before the first (cleared). */
  public int getCycleIndex(Coordinate c) {
    Integer i = cycles.get(c);
    return i == null ? -1 : i;
  }

  public void setCycleIndex(Coordinate c, int idx) {
    cycles.put(c, idx);
  }

  /** True when point i is a high of the wave (above the point before it, or the one after). */
  public boolean isPeak(int i) {
    int n = getPoints().size();
    // With a single point (a marker), the price is compared to the midpoint of the bar at its x.
    // For a bar with high 110 and low 100, a price of 107 counts as a peak. With no graph or no
    // bar, the point counts as a peak.
    if (n < 2) {
      Graph g = graph;
      event.Bar b = g == null ? null : g.getBarAtX((int) g.timeToX(getTime(i)));
      return b == null || getPrice(i) >= (b.getHigh() + b.getLow()) / 2;
    }
    // Ties count as peaks because of the >= test. Point 0 has no point before it, so it is
    // compared with point 1.
    if (i > 0) return getPrice(i) >= getPrice(i - 1);
    return getPrice(0) >= getPrice(1);
  }

  /** The line colour set on the wave, else that of its degree (its font colour when so set). */
  @Override
  public Color getLineColor() {
    // A colour stored on the wave wins. Otherwise the degree's descriptor from the Elliott wave
    // settings decides, and a null from it falls back to super.
    if (getInfo().get("lineColor") instanceof Color) return super.getLineColor();
    DegreeDescriptor dd = AppSettings.getEWSettings().getDegree(getDegree());
    Color c = dd.isLineUseFontColor() ? dd.getFontColor() : dd.getLineColor();
    return c != null ? c : super.getLineColor();
  }

  @Override
  public boolean isShownIn(com.melsanex.platform.sdk.common.DrawContext ctx) {
    // The graph can also hide whole degrees, through WaveUtil's per-graph threshold.
    return super.isShownIn(ctx) && !WaveUtil.isHiddenDegree(graph, getDegree());
  }

  @Override
  public void onSettingsChanged() {
    // Forces updateLabels to rebuild at the next layout, even when the degree and the point count
    // look unchanged.
    labelDegree = null;
    super.onSettingsChanged();
  }

  /** The labels of the points, made again when the degree changes. */
  private void updateLabels() {
    WaveDegree d = getDegree();
    // Rebuilds only when the degree or the number of points differs from the last build.
    if (d == labelDegree && labels.size() == getPoints().size()) return;
    labels.clear();
    for (int i = 0; i < getPoints().size(); i++) {
      WaveType t = getLabel(i);
      labels.add(t == null ? null : new WavePointFigure(t, d));
    }
    labelDegree = d;
  }

  @Override
  protected void updateBounds() {
    // With no graph or no resize points, the previous bounds are kept.
    if (graph == null || getResizePoints().isEmpty()) return;
    updateLabels();
    Rectangle2D b = null;
    for (Object o : getResizePoints()) {
      Rectangle2D r = ((ResizePoint) o).getBounds();
      b = b == null ? r : b.createUnion(r);
    }
    ChartDrawContext ctx = graph.getDrawContext();
    for (int i = 0; i < labels.size(); i++) {
      WavePointFigure f = labels.get(i);
      if (f == null) continue;
      // This relies on the resize points sharing the indices of the points.
      ResizePoint p = (ResizePoint) getResizePoints().get(i);
      boolean peak = isPeak(i);
      f.setPoint(getTime(i), getPrice(i));
      f.setPosition(peak ? SinglePointFigure.Position.TOP : SinglePointFigure.Position.BOTTOM);
      // Offsets the label 3 pixels up for a peak and down for a trough, since AWT y grows
      // downward.
      f.setGraphLocation(new Point2D.Double(p.getX(), p.getY() + (peak ? -3 : 3)));
      f.setBold(isSelected());
      f.layout(ctx);
      Rectangle2D lb = f.getGraphBounds();
      // Including the label bounds lets repaint and selection cover the labels as well.
      if (lb != null) b = b.createUnion(lb);
    }
    setBounds(b);
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    // Run first so the labels exist and are placed for the current degree and points before they
    // are drawn at the end.
    updateBounds();
    Color c = getLineColor();
    List pts = getResizePoints();
    Rectangle plot = graph.getPlotBounds();
    if (pattern == Pattern.IMPULSE) {
      // The 2nd wave runs from point 1 to point 2, and the 4th from point 3 to point 4.
      if (getInfo().getBoolean("show2ndWaveRange")) drawRange(g, 1, 2, c, plot);
      if (getInfo().getBoolean("show4thWaveRange")) drawRange(g, 3, 4, c, plot);
    }
    if (getInfo().getBoolean("showLines")) {
      g.setColor(c);
      g.setStroke(getLineStroke());
      for (int i = 1; i < pts.size(); i++) {
        ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
        g.draw(new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY()));
      }
    }
    drawRatios(g, c);
    ChartDrawContext ctx = graph.getDrawContext();
    for (WavePointFigure f : labels) if (f != null) f.draw(g, ctx);
  }

  /** The price range of the wave from point a to point b, from a to the right of the plot. */
  private void drawRange(Graphics2D g, int a, int b, Color c, Rectangle plot) {
    double x = graph.timeToX(getTime(a)), y1 = graph.valueToY(getPrice(a)), y2 = graph.valueToY(getPrice(b));
    // The fill is translucent (alpha 36), so bars and lines show through it.
    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 36));
    // The width is clamped at 0 when x lies past the plot's right edge. With a plot at x 0, width
    // 800 and x = 650, the width is 150.
    g.fill(new Rectangle2D.Double(x, Math.min(y1, y2), Math.max(0, plot.x + plot.width - x), Math.abs(y2 - y1)));
  }

  private void drawRatios(Graphics2D g, Color c) {
    MWInstrument instr = graph.getInstrument();
    Rectangle plot = graph.getPlotBounds();
    // Ratio text is drawn two sizes smaller than the wave's font.
    g.setFont(getFont().deriveFont(getInfo().getFontSize() - 2));
    Color rc = new Color(c.getRed(), c.getGreen(), c.getBlue(), 170);
    for (WaveRatio r : WaveRatio.values()) {
      WaveRatioInfo info = ratios.getWaveRatio(r);
      if (info == null || !info.isVisible()) continue;
      WaveUtil.Span s = WaveUtil.spanOf(this, r);
      // getWaveRatio returns null for unsupported ratios, so the span here is never null. Each
      // level line runs from the target wave's left x to 40 pixels past its right x, and the text
      // sits just beyond that.
      double x1 = graph.timeToX(getTime(indexOf(s.tFrom))), x2 = graph.timeToX(getTime(indexOf(s.tTo)));
      double left = Math.min(x1, x2), right = Math.max(x1, x2) + 40;
      g.setStroke(new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
      for (double[] l : info.getLevels()) {
        double y = graph.valueToY(l[1]);
        g.setColor(rc);
        g.draw(new Line2D.Double(left, y, right, y));
        // l[0] is the ratio and l[1] the price. A level of 0.618 at 101.5 reads "0.618 " plus the
        // price, formatted by the instrument or else to two decimals.
        String price = instr == null ? String.format("%.2f", l[1]) : instr.formatValue((float) l[1]);
        g.drawString(String.format("%.3f ", l[0]) + price, (float) right + 2, (float) y + 4);
      }
    }
    for (TimeRatio r : TimeRatio.values()) {
      TimeRatioInfo info = ratios.getTimeRatio(r);
      if (info == null || !info.isVisible()) continue;
      WaveUtil.Span s = WaveUtil.spanOf(this, r);
      double y1 = graph.valueToY(getPrice(indexOf(s.tFrom))), y2 = graph.valueToY(getPrice(indexOf(s.tTo)));
      // The time lines reach 20 pixels beyond the target wave's price range, clamped to the plot.
      // With y1 = 200, y2 = 300 and a plot from 0 to 400, they run from 180 to 320.
      double top = Math.max(plot.y, Math.min(y1, y2) - 20), bottom = Math.min(plot.y + plot.height, Math.max(y1, y2) + 20);
      g.setStroke(new java.awt.BasicStroke(1f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 1f, new float[] {2f, 4f}, 0f));
      for (int k = 0; k < info.getTimes().size(); k++) {
        double x = graph.timeToX(info.getTimes().get(k));
        g.setColor(rc);
        g.draw(new Line2D.Double(x, top, x, bottom));
        g.drawString(String.format("%.3f", info.getRatios().get(k)), (float) x + 2, (float) top + 10);
      }
    }
  }

  @Override
  public boolean hitTest(double x, double y) {
    List pts = getResizePoints();
    for (int i = 1; i < pts.size(); i++) {
      ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
      // A hit is any click within 4 pixels of a segment. A one-point marker has no segments to
      // test.
      if (Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= 4) return true;
    }
    for (WavePointFigure f : labels) {
      Rectangle2D r = f == null ? null : f.getGraphBounds();
      if (r != null && r.contains(x, y)) return true;
    }
    // When neither a line nor a label is hit, the base class test decides.
    return super.hitTest(x, y);
  }

  /** Lock and hide, the wave's own toggles, degree and decomposition, then the common items. */
  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    // The menu order is the standard items first, then the wave's own actions, then the common
    // items from super.
    addStandardMenuItems(menu);
    WatchListView w = getActions();
    // Without the actions view, only the standard and common items are added.
    if (w != null) {
      w.addToList(menu.getItems(), Action.INCREASE_DEGREE, Action.DECREASE_DEGREE, Action.SHOW_EW_LINES);
      if (pattern == Pattern.IMPULSE) w.addToList(menu.getItems(), Action.SHOW_2ND_WAVE_RANGE, Action.SHOW_4TH_WAVE_RANGE);
      // Decomposition and ratio cycles need waves between points, so markers get none of them.
      if (pattern != Pattern.MARKER)
        w.addToList(menu.getItems(), Action.DECOMPOSE_1_LEVEL, Action.DECOMPOSE_2_LEVELS, Action.RATIO_CYCLE_3, Action.RATIO_CYCLE_4,
            Action.RATIO_CYCLE_5, Action.RATIO_CYCLE_C, Action.RATIO_CYCLE_X, Action.RATIO_CYCLE_Y, Action.TIME_CYCLE_3,
            Action.TIME_CYCLE_4, Action.TIME_CYCLE_5, Action.TIME_CYCLE_C, Action.RATIO_NONE);
    }
    super.addMenuItems(menu, p);
  }

  @Override
  public String toString() {
    // This gives, for example, "Wave IMPULSE MINOR".
    return "Wave " + pattern + " " + getDegree();
  }
}
