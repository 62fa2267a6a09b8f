package lines;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;

/**
 * A straight line between two points of the chart, drawn with the line tool. It may be extended to
 * the right or left edge of the plot, and show its angle, its prices and its middle.
 */
public class TrendLine extends DrawComponent {
  /** The line as drawn, extensions included, in graph pixels. */
  private Line2D drawn;

  public TrendLine(Graph graph) {
    super(new DataSettings("LINE_TOOL", new Coordinate(0, 0), new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("trendLine", true);
    for (String k : new String[] {"locked", "hidden", "extended", "extendLeft", "showAngle", "showPrice", "showMidPoint"}) d.setBoolean(k, false);
  }

  public ResizePoint getStart() {
    return (ResizePoint) getResizePoints().get(0);
  }

  public ResizePoint getEnd() {
    return (ResizePoint) getResizePoints().get(1);
  }

  /** The line from a to b, continued past its right and left ends to beyond the plot as asked. */
  static Line2D extend(Point2D a, Point2D b, Rectangle plot, boolean right, boolean left) {
    Point2D lo = a.getX() <= b.getX() ? a : b, hi = lo == a ? b : a;
    double dx = hi.getX() - lo.getX(), dy = hi.getY() - lo.getY();
    if (dx == 0 || (!right && !left)) return new Line2D.Double(a, b);
    // Far enough to leave the plot (the plot's clip cuts the rest), and no farther than needed.
    double k = Math.min((plot.width + plot.height) * 2.0 / dx, 1e6 / Math.max(1, Math.abs(dy)) + 1);
    if (right) hi = new Point2D.Double(hi.getX() + dx * k, hi.getY() + dy * k);
    if (left) lo = new Point2D.Double(lo.getX() - dx * k, lo.getY() - dy * k);
    return new Line2D.Double(lo, hi);
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().size() < 2) return;
    Point2D a = new Point2D.Double(getStart().getX(), getStart().getY()), b = new Point2D.Double(getEnd().getX(), getEnd().getY());
    drawn = extend(a, b, graph.getPlotBounds(), getInfo().getBoolean("extended"), getInfo().getBoolean("extendLeft"));
    Rectangle2D r = drawn.getBounds2D();
    setBounds(new Rectangle2D.Double(r.getX() - 4, r.getY() - 4, r.getWidth() + 8, r.getHeight() + 8));
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    if (drawn == null) return;
    g.setColor(getLineColor());
    g.setStroke(getLineStroke());
    g.draw(drawn);
    ResizePoint s = getStart(), e = getEnd();
    g.setFont(getFont());
    if (getInfo().getBoolean("showMidPoint")) {
      double mx = (s.getX() + e.getX()) / 2, my = (s.getY() + e.getY()) / 2;
      g.draw(new Ellipse2D.Double(mx - 3, my - 3, 6, 6));
    }
    if (getInfo().getBoolean("showAngle")) {
      // Screen angle, counted up from the horizontal.
      double deg = Math.toDegrees(Math.atan2(s.getY() - e.getY(), e.getX() - s.getX()));
      g.drawString(String.format("%.1f\u00b0", deg), (float) e.getX() + 6, (float) e.getY() - 4);
    }
    if (getInfo().getBoolean("showPrice")) {
      g.drawString(format(s.getPrice(graph)), (float) s.getX() + 6, (float) s.getY() + 12);
      g.drawString(format(e.getPrice(graph)), (float) e.getX() + 6, (float) e.getY() + 12);
    }
  }

  String format(double price) {
    MWInstrument i = graph == null ? null : graph.getInstrument();
    return i == null ? String.format("%.2f", price) : i.formatValue((float) price);
  }

  @Override
  public boolean hitTest(double x, double y) {
    if (drawn == null) updateBounds();
    return (drawn != null && drawn.ptSegDist(x, y) <= 4) || super.hitTest(x, y);
  }

  /** An alert can be set at the line's price. */
  @Override
  public boolean isAlertable() {
    return true;
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
