/*
 * Rebuilds its lines from the point handles on every updateBounds, which drawFigure calls before
 * painting, so drawing and hit tests use the lines of the last layout. The channel and the
 * pitchfork shift one direction vector onto the other points to get their parallels. The
 * regression channel fits the closes of the series against bar indexes. Bounds cover the lines
 * clipped to the plot's width, plus the handles.
 */
package lines;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;

/**
 * Lines drawn from points that stand for more: a channel (the line A to B and its parallel
 * through C), a pitchfork (the median line from A through the middle of B and C, with its
 * parallels through B and C), and a regression channel (the least squares line of the closes of
 * the bars from A to B, with its parallels through the farthest close above and below).
 */
public class Channel extends DrawComponent {
  /**
   * Filled by updateBounds and read by drawFigure and hitTest; empty when a regression has too few
   * bars.
   */
  private final List<Line2D> lines = new ArrayList<>();

  /** type is the tool's name: CHANNEL_TOOL, FORK_TOOL or REGRESSION_CHANNEL. */
  public Channel(Graph graph, String type) {
    super(new DataSettings(type, points(type)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("trendLine", true);
    for (String k : new String[] {"locked", "hidden", "extended"}) d.setBoolean(k, false);
    if (type.equals("REGRESSION_CHANNEL")) d.setBoolean("showChannel", true);
  }

  private static Coordinate[] points(String type) {
    int n = type.equals("REGRESSION_CHANNEL") ? 2 : 3;
    Coordinate[] v = new Coordinate[n];
    for (int i = 0; i < n; i++) v[i] = new Coordinate(0, 0);
    return v;
  }

  private Point2D at(int i) {
    ResizePoint p = (ResizePoint) getResizePoints().get(i);
    return new Point2D.Double(p.getX(), p.getY());
  }

  private static Point2D plus(Point2D p, double dx, double dy) {
    return new Point2D.Double(p.getX() + dx, p.getY() + dy);
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    lines.clear();
    boolean ext = getInfo().getBoolean("extended");
    java.awt.Rectangle plot = graph.getPlotBounds();
    String type = getInfo().getTypeId();
    if (type.equals("REGRESSION_CHANNEL")) regression(ext, plot);
    else {
      Point2D a = at(0), b = at(1), c = at(2);
      if (type.equals("FORK_TOOL")) {
        // Example: A=(0,0), B=(10,-10) and C=(10,10) give the middle point (10,0) and the shift
        // (10,0), so B's parallel runs through (20,-10) and C's through (20,10).
        Point2D mid = new Point2D.Double((b.getX() + c.getX()) / 2, (b.getY() + c.getY()) / 2);
        double dx = mid.getX() - a.getX(), dy = mid.getY() - a.getY();
        lines.add(TrendLine.extend(a, mid, plot, true, false));
        lines.add(TrendLine.extend(b, plus(b, dx, dy), plot, true, false));
        lines.add(TrendLine.extend(c, plus(c, dx, dy), plot, true, false));
        lines.add(new Line2D.Double(b, c));
      } else {
        // The parallel through C reuses the vector from A to B, so both lines share one slope and
        // one length.
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        lines.add(TrendLine.extend(a, b, plot, ext, false));
        lines.add(TrendLine.extend(c, plus(c, dx, dy), plot, ext, false));
      }
    }
    Rectangle2D r = null;
    for (Line2D l : lines) {
      Line2D clipped = clip(l, plot);
      Rectangle2D lb = clipped.getBounds2D();
      r = r == null ? lb : r.createUnion(lb);
    }
    for (Object o : getResizePoints()) r = r == null ? ((ResizePoint) o).getBounds() : r.createUnion(((ResizePoint) o).getBounds());
    setBounds(r);
  }

  /** The part of the line inside the plot's width (for bounds only). */
  private static Line2D clip(Line2D l, java.awt.Rectangle plot) {
    double x1 = l.getX1(), y1 = l.getY1(), x2 = l.getX2(), y2 = l.getY2();
    // A vertical line has no slope to clip by, so it is kept whole.
    if (x1 == x2) return l;
    double lo = Math.max(Math.min(x1, x2), plot.x), hi = Math.min(Math.max(x1, x2), plot.x + plot.width);
    // A line lying wholly outside the plot's horizontal span shrinks to the single point (lo, y1)
    // and adds only that point to the bounds.
    if (lo > hi) return new Line2D.Double(lo, y1, lo, y1);
    double k = (y2 - y1) / (x2 - x1);
    // Example: the line (0,0) to (10,10) in a plot spanning x 5 to 20 gives lo=5, hi=10 and k=1,
    // so the result is (5,5) to (10,10).
    return new Line2D.Double(lo, y1 + k * (lo - x1), hi, y1 + k * (hi - x1));
  }

  /** The least squares line of the closes from A to B, and its parallels through the extremes. */
  private void regression(boolean ext, java.awt.Rectangle plot) {
    DataSeries s = graph.getDataSeries();
    if (s == null || s.size() == 0) return;
    long t0 = getPoints().get(0).getTime(), t1 = getPoints().get(1).getTime();
    // Bar indexes come from the two times in either order; a start index below 0 is clamped to 0,
    // and an end index below 0 or a span of fewer than two bars draws nothing.
    int i0 = Math.max(0, s.indexOf(Math.min(t0, t1))), i1 = s.indexOf(Math.max(t0, t1));
    int n = i1 - i0 + 1;
    if (i1 < 0 || n < 2) return;
    double sx = 0, sy = 0, sxx = 0, sxy = 0;
    for (int i = i0; i <= i1; i++) {
      double y = s.getBar(i).getClose();
      sx += i;
      sy += y;
      sxx += (double) i * i;
      sxy += i * y;
    }
    // Least squares with the bar index as x. Example: closes 10, 12 and 14 at indexes 0 to 2 give
    // n=3, sx=3, sy=36, sxx=5 and sxy=40, so slope=(120-108)/(15-9)=2 and icpt=(36-6)/3=10.
    double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx), icpt = (sy - slope * sx) / n;
    // up and down start at 0, so the upper parallel never lies below the fit and the lower one
    // never lies above it; they take the largest residual above the fit and the largest below.
    double up = 0, down = 0;
    for (int i = i0; i <= i1; i++) {
      double d = s.getBar(i).getClose() - (icpt + slope * i);
      up = Math.max(up, d);
      down = Math.min(down, d);
    }
    Point2D a = point(s, i0, icpt + slope * i0), b = point(s, i1, icpt + slope * i1);
    lines.add(TrendLine.extend(a, b, plot, ext, false));
    if (!getInfo().getBoolean("showChannel")) return;
    for (double off : new double[] {up, down}) {
      lines.add(TrendLine.extend(point(s, i0, icpt + slope * i0 + off), point(s, i1, icpt + slope * i1 + off), plot, ext, false));
    }
  }

  private Point2D point(DataSeries s, int i, double value) {
    // Places a bar index at its bar's start time, so the fit's x steps by bars, not by screen
    // distance.
    return new Point2D.Double(graph.timeToX(s.getStartTime(i)), graph.valueToY(value));
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    g.setColor(getLineColor());
    g.setStroke(getLineStroke());
    for (Line2D l : lines) g.draw(l);
  }

  @Override
  public boolean hitTest(double x, double y) {
    for (Line2D l : lines) if (l.ptSegDist(x, y) <= 4) return true;
    return super.hitTest(x, y);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
