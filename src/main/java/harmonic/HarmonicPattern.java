/*
 * Draws a four- or five-point harmonic pattern as a polyline of its legs, with a label at each
 * point and ratio lines between alternate points. The labels and ratio lines are cached, and
 * updateParts rebuilds them only when a settings value or a point changes. updateBounds runs
 * updateParts and positions the labels, and drawFigure calls updateBounds before painting, so a
 * paint works from current parts. Ratios compare price distances only, and getPatternName checks
 * them against fixed ranges with a 3% margin; the first fit wins.
 */
package harmonic;

import app.figures.HarmonicPointFigure;
import app.figures.LabeledLine;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.HarmonicPoint;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.draw.SinglePointFigure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import chart.ChartDrawContext;
import config.LineStyle;
import core.ItemData;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;

/**
 * A harmonic pattern: points X, A, B, C, D (or A, B, C, D), joined by its legs. Each point is
 * labelled with its ratio: B against XA, C against AB, D against BC and against XA. The ratio lines
 * (XB, AC, BD, XD) carry the ratio along them; the ranges fill the XAB and BCD triangles. The
 * ratios name the pattern (Gartley, Bat, Butterfly, Crab, AB=CD) when they fit one.
 */
public class HarmonicPattern extends DrawComponent {
  /**
   * Maps each point index to its name, so names[i] labels point i and index() is a position in the
   * points list; the ABCD type has no X, and a lookup of X returns -1.
   */
  private final HarmonicPoint[] names;
  private final List<HarmonicPointFigure> labels = new ArrayList<>();
  private final List<LabeledLine> ratioLines = new ArrayList<>();
  /**
   * The settings values and coordinates that the cached labels and ratio lines were last built
   * from; null until the first build.
   */
  private String layoutKey;

  /** type is the tool's name: HARMONIC_XABCD or HARMONIC_ABCD. */
  public HarmonicPattern(Graph graph, String type) {
    // The point count comes from the type: four for HARMONIC_ABCD and five otherwise, all starting
    // at zero.
    super(new DataSettings(type, points(type)), graph, Feature.HARMONIC);
    names = type.equals("HARMONIC_ABCD") ? new HarmonicPoint[] {HarmonicPoint.A, HarmonicPoint.B, HarmonicPoint.C, HarmonicPoint.D}
        : HarmonicPoint.values();
    ItemData d = getInfo();
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
    HarmonicSettings hs = AppSettings.getHarmonicSettings();
    // Without harmonic settings the ratio lines are shown and the ranges are hidden.
    d.setBoolean("showLines", hs == null || hs.isShowLines());
    d.setBoolean("showRanges", hs != null && hs.is("ranges"));
  }

  /** The line colour set on the pattern, else that of the harmonic settings' pattern line. */
  @Override
  public Color getLineColor() {
    HarmonicSettings hs = AppSettings.getHarmonicSettings();
    // A lineColor set on the pattern itself wins, because l stays null and the base colour is
    // used; the base colour is also used when the settings' line style has no colour.
    Object l = hs == null || getInfo().get("lineColor") instanceof Color ? null : hs.get("line");
    return l instanceof LineStyle && ((LineStyle) l).getColor() != null ? ((LineStyle) l).getColor() : super.getLineColor();
  }

  private static Coordinate[] points(String type) {
    int n = type.equals("HARMONIC_ABCD") ? 4 : 5;
    Coordinate[] v = new Coordinate[n];
    for (int i = 0; i < n; i++) v[i] = new Coordinate(0, 0);
    return v;
  }

  private int index(HarmonicPoint p) {
    for (int i = 0; i < names.length; i++) if (names[i] == p) return i;
    return -1;
  }

  private double price(HarmonicPoint p) {
    return getPoints().get(index(p)).getValue();
  }

  /** The length of leg p to q over the length of leg r to s; 0 when the pattern lacks a point. */
  public double ratio(HarmonicPoint p, HarmonicPoint q, HarmonicPoint r, HarmonicPoint s) {
    if (index(p) < 0 || index(r) < 0) return 0;
    // Example: ratio(A, B, X, A) with X=100, A=110 and B=104 gives |104-110| / |110-100| = 0.6,
    // which is B's retracement of XA; a flat base leg gives 0 instead of dividing by zero.
    double base = Math.abs(price(s) - price(r));
    return base == 0 ? 0 : Math.abs(price(q) - price(p)) / base;
  }

  private static boolean near(double v, double lo, double hi) {
    // Widens the range by 3% each way: near(0.6, 0.618, 0.618) holds because 0.6 >= 0.618 × 0.97 ≈
    // 0.5995.
    return v >= lo * 0.97 && v <= hi * 1.03;
  }

  /** The pattern the ratios fit, or an empty string. */
  public String getPatternName() {
    double ab = ratio(HarmonicPoint.A, HarmonicPoint.B, HarmonicPoint.X, HarmonicPoint.A);
    double bc = ratio(HarmonicPoint.B, HarmonicPoint.C, HarmonicPoint.A, HarmonicPoint.B);
    double cd = ratio(HarmonicPoint.C, HarmonicPoint.D, HarmonicPoint.B, HarmonicPoint.C);
    double xd = ratio(HarmonicPoint.A, HarmonicPoint.D, HarmonicPoint.X, HarmonicPoint.A);
    // Without X, both ab and xd are 0, so only BC and CD decide, and the result is either AB=CD or
    // nothing.
    if (index(HarmonicPoint.X) < 0) return near(bc, 0.382, 0.886) && near(cd, 1.13, 2.618) ? "AB=CD" : "";
    if (!near(bc, 0.382, 0.886)) return "";
    // Each test pairs B's retracement of XA with xd, the distance from A to D over XA.
    if (near(ab, 0.618, 0.618) && near(xd, 0.786, 0.786)) return "Gartley";
    if (near(ab, 0.382, 0.5) && near(xd, 0.886, 0.886)) return "Bat";
    if (near(ab, 0.786, 0.786) && near(xd, 1.27, 1.618)) return "Butterfly";
    if (near(ab, 0.382, 0.618) && near(xd, 1.618, 1.618)) return "Crab";
    return "";
  }

  @Override
  public String getDescription() {
    String n = getPatternName();
    return n.isEmpty() ? getTypeName() : n;
  }

  private FontInfo font(String key) {
    HarmonicSettings hs = AppSettings.getHarmonicSettings();
    Object f = hs == null ? null : hs.get(key);
    if (f instanceof FontInfo && ((FontInfo) f).getFont() != null) return (FontInfo) f;
    return new FontInfo(getFont().deriveFont(Font.BOLD), getLineColor());
  }

  private PathInfo ratioPath() {
    HarmonicSettings hs = AppSettings.getHarmonicSettings();
    Object l = hs == null ? null : hs.get("ratioLine");
    LineStyle s = l instanceof LineStyle ? (LineStyle) l : null;
    Color c = s != null && s.getColor() != null ? s.getColor() : getLineColor();
    return new PathInfo(c, s == null ? 1f : s.getWidth(), s == null || s.getDash() == null ? new float[] {3f, 3f} : s.getDash());
  }

  private String fmt(double v) {
    return String.format("%.3f", v);
  }

  /** The labels and ratio lines, made again when the points or the flags changed. */
  private void updateParts() {
    // The cache key joins the settings values with the text of every coordinate; any change to a
    // flag or a point rebuilds the parts, while an unchanged key returns with the old ones.
    StringBuilder key = new StringBuilder(getInfo().getValues().toString());
    for (Coordinate c : getPoints()) key.append(c);
    if (key.toString().equals(layoutKey)) return;
    layoutKey = key.toString();
    labels.clear();
    ratioLines.clear();
    FontInfo labelFont = font("font"), ratioFont = font("ratioFont");
    // Makes one label per name, in points order, so labels.get(i) belongs to resize point i in
    // updateBounds.
    for (HarmonicPoint p : names) {
      HarmonicPointFigure f = new HarmonicPointFigure(this, p, labelFont);
      Coordinate c = getPoints().get(index(p));
      f.setPoint(c.getTime(), c.getValue());
      // B carries its XA retracement only when X exists, and C carries its AB ratio; D carries its
      // BC ratio, its XA ratio when X exists, and the pattern name if one fits.
      if (p == HarmonicPoint.B && index(HarmonicPoint.X) >= 0) f.addDetail(fmt(ratio(HarmonicPoint.A, HarmonicPoint.B, HarmonicPoint.X, HarmonicPoint.A)) + " XA", ratioFont);
      if (p == HarmonicPoint.C) f.addDetail(fmt(ratio(HarmonicPoint.B, HarmonicPoint.C, HarmonicPoint.A, HarmonicPoint.B)) + " AB", ratioFont);
      if (p == HarmonicPoint.D) {
        f.addDetail(fmt(ratio(HarmonicPoint.C, HarmonicPoint.D, HarmonicPoint.B, HarmonicPoint.C)) + " BC", ratioFont);
        if (index(HarmonicPoint.X) >= 0) f.addDetail(fmt(ratio(HarmonicPoint.A, HarmonicPoint.D, HarmonicPoint.X, HarmonicPoint.A)) + " XA", ratioFont);
        String name = getPatternName();
        if (!name.isEmpty()) f.addDetail(name, ratioFont);
      }
      labels.add(f);
    }
    // With showLines off the labels remain, but ratioLines, cleared above, stays empty.
    if (!getInfo().getBoolean("showLines")) return;
    PathInfo path = ratioPath();
    MWInstrument instr = graph == null ? null : graph.getInstrument();
    // XB, AC and BD each show the ratio of the point they end on; XD also carries D's price at its
    // end, formatted by the instrument or else to two decimals.
    addRatioLine(HarmonicPoint.X, HarmonicPoint.B, ratio(HarmonicPoint.A, HarmonicPoint.B, HarmonicPoint.X, HarmonicPoint.A), "", path, ratioFont);
    addRatioLine(HarmonicPoint.A, HarmonicPoint.C, ratio(HarmonicPoint.B, HarmonicPoint.C, HarmonicPoint.A, HarmonicPoint.B), "", path, ratioFont);
    addRatioLine(HarmonicPoint.B, HarmonicPoint.D, ratio(HarmonicPoint.C, HarmonicPoint.D, HarmonicPoint.B, HarmonicPoint.C), "", path, ratioFont);
    double d = price(HarmonicPoint.D);
    addRatioLine(HarmonicPoint.X, HarmonicPoint.D, ratio(HarmonicPoint.A, HarmonicPoint.D, HarmonicPoint.X, HarmonicPoint.A),
        instr == null ? String.format("%.2f", d) : instr.formatValue((float) d), path, ratioFont);
  }

  private void addRatioLine(HarmonicPoint from, HarmonicPoint to, double r, String end, PathInfo path, FontInfo font) {
    // Skips a line when the type lacks one of its end points, or when its ratio is 0, as happens
    // with a flat base leg.
    if (index(from) < 0 || index(to) < 0 || r == 0) return;
    ratioLines.add(new LabeledLine(getPoints().get(index(from)), getPoints().get(index(to)), fmt(r), end, path, font));
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    updateParts();
    Rectangle2D b = null;
    for (Object o : getResizePoints()) {
      Rectangle2D r = ((ResizePoint) o).getBounds();
      b = b == null ? r : b.createUnion(r);
    }
    ChartDrawContext ctx = graph.getDrawContext();
    for (int i = 0; i < labels.size(); i++) {
      HarmonicPointFigure f = labels.get(i);
      ResizePoint p = (ResizePoint) getResizePoints().get(i);
      // A point at or above the one before it is a peak and gets its label above, 3 pixels up; the
      // first point compares with the second. Example: X=100 and A=110 put A's label on top and
      // X's below.
      boolean peak = i > 0 ? getPoints().get(i).getValue() >= getPoints().get(i - 1).getValue()
          : getPoints().size() < 2 || getPoints().get(0).getValue() >= getPoints().get(1).getValue();
      f.setPosition(peak ? SinglePointFigure.Position.TOP : SinglePointFigure.Position.BOTTOM);
      f.setGraphLocation(new Point2D.Double(p.getX(), p.getY() + (peak ? -3 : 3)));
      f.setBold(isSelected());
      f.layout(ctx);
      if (f.getGraphBounds() != null) b = b.createUnion(f.getGraphBounds());
    }
    setBounds(b);
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    // Rebuilds the parts and label positions before painting, so a moved point shows at once.
    updateBounds();
    Color c = getLineColor();
    List pts = getResizePoints();
    if (getInfo().getBoolean("showRanges") && pts.size() >= 3) {
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 40));
      // Fills the triangles of points 0-1-2 and 2-3-4 at alpha 40: XAB and BCD for five points,
      // and only ABC for four, because the step i=2 needs a fifth point.
      for (int i = 0; i + 2 < pts.size(); i += 2) {
        Path2D.Double t = new Path2D.Double();
        for (int k = 0; k < 3; k++) {
          ResizePoint p = (ResizePoint) pts.get(i + k);
          if (k == 0) t.moveTo(p.getX(), p.getY());
          else t.lineTo(p.getX(), p.getY());
        }
        t.closePath();
        g.fill(t);
      }
    }
    g.setColor(c);
    g.setStroke(getLineStroke());
    for (int i = 1; i < pts.size(); i++) {
      ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
      g.draw(new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY()));
    }
    ChartDrawContext ctx = graph.getDrawContext();
    for (LabeledLine l : ratioLines) l.draw(g, ctx);
    for (HarmonicPointFigure f : labels) f.draw(g, ctx);
  }

  @Override
  public boolean hitTest(double x, double y) {
    List pts = getResizePoints();
    for (int i = 1; i < pts.size(); i++) {
      ResizePoint a = (ResizePoint) pts.get(i - 1), b = (ResizePoint) pts.get(i);
      // A press within 4 pixels of any leg is a hit; otherwise the base test decides.
      if (Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= 4) return true;
    }
    return super.hitTest(x, y);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    app.chartwindow.WatchListView w = getActions();
    if (w != null) w.addToList(menu.getItems(), com.melsanex.platform.common.Enums.Action.SHOW_HARMONIC_LINES,
        com.melsanex.platform.common.Enums.Action.SHOW_HARMONIC_RANGES);
    super.addMenuItems(menu, p);
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
