/*
 * Measures from a first point to a second one: the price change with its percent, the number of
 * bars, and the elapsed time. getMeasure builds the two-line text. updateBounds lays that text out
 * as a bordered label beside the second point, keeps the label in the text field, and sets the
 * bounds to cover both the segment and the label. drawFigure calls updateBounds before painting
 * the translucent span box, the segment and the label. hitTest uses the label kept from the last
 * layout.
 */
package lines;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.draw.Text;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;

/** Measures from one point to another: the change in price (and percent), in bars and in time. */
public class Ruler extends DrawComponent {
  /**
   * Holds the label from the last updateBounds. It is null until then, and drawFigure and hitTest
   * skip it while it is null.
   */
  private Text text;

  public Ruler(Graph graph) {
    super(new DataSettings("RULER_TOOL", new Coordinate(0, 0), new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
  }

  /** The measure as shown: price change and percent, bars, and time. */
  public String getMeasure() {
    Coordinate a = getPoints().get(0), b = getPoints().get(1);
    double d = b.getValue() - a.getValue();
    MWInstrument i = graph == null ? null : graph.getInstrument();
    // The sign is added separately so the instrument formats only the magnitude, for example -0.5
    // becomes "-" followed by the formatted 0.5.
    String price = i == null ? String.format("%.2f", d) : (d < 0 ? "-" : "") + i.formatValue((float) Math.abs(d));
    // The percent is relative to the first value and is left out when that value is 0. For
    // example, 100 to 105 gives " (5.00%)".
    String pct = a.getValue() == 0 ? "" : String.format(" (%.2f%%)", 100 * d / a.getValue());
    DataSeries s = graph == null ? null : graph.getDataSeries();
    // Bars are the difference between the two times' series indices, negative when the second
    // point is earlier, and 0 when there is no series.
    int bars = s == null ? 0 : s.indexOf(b.getTime()) - s.indexOf(a.getTime());
    long mins = Math.abs(b.getTime() - a.getTime()) / 60000;
    // At a day or more, leftover minutes are dropped: 1590 minutes shows as "1d 2h". Under a day,
    // 75 minutes shows as "1h 15m".
    String time = mins >= 1440 ? (mins / 1440) + "d " + (mins % 1440) / 60 + "h" : (mins / 60) + "h " + (mins % 60) + "m";
    return price + pct + "\n" + bars + " bars, " + time;
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().size() < 2) return;
    ResizePoint a = (ResizePoint) getResizePoints().get(0), b = (ResizePoint) getResizePoints().get(1);
    Text t = new Text(getMeasure(), getFont(), getColors().BACKGROUND, false);
    t.setShowBorder(true);
    t.setBorderColor(getLineColor());
    t.setTextColor(getTextColor(getColors().LINE));
    t.compact();
    // The label sits 8 pixels right of the second point, centred on its height.
    t.setLocation(b.getX() + 8, b.getY() - t.getHeight() / 2);
    text = t;
    setBounds(new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY()).getBounds2D().createUnion(t.getBounds()));
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    ResizePoint a = (ResizePoint) getResizePoints().get(0), b = (ResizePoint) getResizePoints().get(1);
    Color c = getLineColor();
    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 30));
    // Using min and abs makes the box cover the two points whichever way the ruler was dragged.
    g.fill(new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY())));
    g.setColor(c);
    g.setStroke(getLineStroke());
    g.draw(new Line2D.Double(a.getX(), a.getY(), b.getX(), b.getY()));
    if (text != null) text.draw(g);
  }

  @Override
  public boolean hitTest(double x, double y) {
    ResizePoint a = (ResizePoint) getResizePoints().get(0), b = (ResizePoint) getResizePoints().get(1);
    if (Line2D.ptSegDist(a.getX(), a.getY(), b.getX(), b.getY(), x, y) <= 4) return true;
    return (text != null && text.getBounds().contains(x, y)) || super.hitTest(x, y);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
