package markers;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;

/**
 * A mark at one point of the chart: an arrow pointing up to the point from below, an arrow
 * pointing down to it from above, a circle or a square on it. Its size follows the font size.
 */
public class Marker extends DrawComponent {
  private static final Color UP = new Color(38, 166, 91), DOWN = new Color(214, 69, 65);
  private Shape shape;

  /** type is the tool's name: MARKER_ARROW_UP, MARKER_ARROW_DOWN, MARKER_CIRCLE or MARKER_SQUARE. */
  public Marker(Graph graph, String type) {
    super(new DataSettings(type, new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
    d.setBoolean("fill", true);
  }

  public String getShapeName() {
    return getInfo().getTypeId().substring("MARKER_".length());
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    ResizePoint p = (ResizePoint) getResizePoints().get(0);
    double x = p.getX(), y = p.getY(), s = Math.max(8, getInfo().getFontSize());
    switch (getShapeName()) {
      case "ARROW_UP":
        shape = arrow(x, y, s, 1);
        break;
      case "ARROW_DOWN":
        shape = arrow(x, y, s, -1);
        break;
      case "CIRCLE":
        shape = new Ellipse2D.Double(x - s / 2, y - s / 2, s, s);
        break;
      default:
        shape = new Rectangle2D.Double(x - s / 2, y - s / 2, s, s);
    }
    Rectangle2D b = shape.getBounds2D();
    setBounds(new Rectangle2D.Double(b.getX() - 2, b.getY() - 2, b.getWidth() + 4, b.getHeight() + 4));
  }

  /** An arrow with its tip on the point: dir 1 points up from below, -1 down from above. */
  private static Shape arrow(double x, double y, double s, int dir) {
    Path2D.Double a = new Path2D.Double();
    double h = s * 0.6, w = s / 4;
    a.moveTo(x, y);
    a.lineTo(x + s / 2, y + dir * h);
    a.lineTo(x + w, y + dir * h);
    a.lineTo(x + w, y + dir * s * 1.4);
    a.lineTo(x - w, y + dir * s * 1.4);
    a.lineTo(x - w, y + dir * h);
    a.lineTo(x - s / 2, y + dir * h);
    a.closePath();
    return a;
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    if (shape == null) return;
    String n = getShapeName();
    Color def = n.equals("ARROW_UP") ? UP : n.equals("ARROW_DOWN") ? DOWN : getColors().LINE;
    if (getInfo().getBoolean("fill")) {
      g.setColor(getFillColor(def));
      g.fill(shape);
    }
    g.setColor(getInfo().get("lineColor") instanceof Color ? getLineColor() : def);
    g.setStroke(getLineStroke());
    g.draw(shape);
  }

  @Override
  public boolean hitTest(double x, double y) {
    return (getBounds() != null && getBounds().contains(x, y)) || super.hitTest(x, y);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
