/*
 * Draws a horizontal level across the full plot width at its single point's height, with an
 * optional price tag at the right end. updateBounds keeps an 8-pixel band around the line as the
 * figure's bounds. drawFigure calls updateBounds first, so the band follows the point and the plot
 * before the line and tag are painted. hitTest accepts a click at any x as long as it is close
 * enough vertically.
 */
package lines;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import settings.DataSettings;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;

/** A level across the whole plot at one price, with the price shown at the right edge. */
public class PriceLine extends DrawComponent {
  public PriceLine(Graph graph) {
    super(new DataSettings("PRICE_LINE_TOOL", new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("trendLine", true);
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
    d.setBoolean("showPrice", true);
  }

  public ResizePoint getPoint() {
    return (ResizePoint) getResizePoints().get(0);
  }

  @Override
  protected void updateBounds() {
    // With no graph or no point yet, the bounds are left unchanged, so getPoint is never called on
    // an empty list.
    if (graph == null || getResizePoints().isEmpty()) return;
    Rectangle plot = graph.getPlotBounds();
    // The band runs 4 pixels above and below the line, the same tolerance hitTest uses.
    setBounds(new Rectangle2D.Double(plot.x, getPoint().getY() - 4, plot.width, 8));
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    Rectangle plot = graph.getPlotBounds();
    int y = (int) Math.round(getPoint().getY());
    g.setColor(getLineColor());
    g.setStroke(getLineStroke());
    g.drawLine(plot.x, y, plot.x + plot.width, y);
    if (!getInfo().getBoolean("showPrice")) return;
    MWInstrument i = graph.getInstrument();
    double price = getPoint().getPrice(graph);
    // Without an instrument the price gets two decimals, for example 1234.5 shows as "1234.50".
    String text = i == null ? String.format("%.2f", price) : i.formatValue((float) price);
    g.setFont(getFont());
    FontMetrics fm = g.getFontMetrics();
    // The box is the text width plus 4 pixels of padding on each side, one font line high.
    int w = fm.stringWidth(text) + 8, h = fm.getHeight();
    // The box ends at the plot's right edge and sits just above the line, its bottom on y.
    g.fillRect(plot.x + plot.width - w, y - h, w, h);
    g.setColor(getTextColor(getColors().BACKGROUND));
    g.drawString(text, plot.x + plot.width - w + 4, y - h + fm.getAscent());
  }

  @Override
  public boolean hitTest(double x, double y) {
    // A line at y=100 accepts clicks from y=96 to y=104 anywhere across the plot.
    return Math.abs(y - getPoint().getY()) <= 4 || super.hitTest(x, y);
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
