package lines;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.OfaSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import core.ItemData;
import event.Bar;
import settings.DataSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javafx.scene.control.ContextMenu;

/**
 * An order flow probe: the band of one probe (the chart's OFA bar size, else the probe of the
 * order flow settings page) around a price, from the bar it is placed on to the right, showing
 * the volume of the bars that traded into it since. The active probe (OFA_ACTIVE_PROBE) stays
 * active, filled in the page's active fill colour, until the market has traded through the band
 * (on both sides of it); it ends at that bar.
 */
public class OfaProbe extends DrawComponent {
  public OfaProbe(Graph graph, String type) {
    super(new DataSettings(type, new Coordinate(0, 0)), graph, Feature.DRAWING);
    ItemData d = getInfo();
    d.setBoolean("locked", false);
    d.setBoolean("hidden", false);
  }

  public boolean isActiveProbe() {
    return getInfo().getTypeId().startsWith("OFA_ACTIVE");
  }

  /** The band's low and high: one probe, centred on the drawing's price. */
  public double[] getBand() {
    BarSize b = graph == null ? null : graph.getBarSize();
    b = b != null && b.isOFAProbe() ? b.resolve() : null;
    MWInstrument i = graph == null ? null : graph.getInstrument();
    double unit = b != null && b.isIntervalPoints() ? 1 : i == null ? 0.01 : i.getMinTick();
    double h = (b != null ? b.getSize() : OfaSettings.getProbeWidth()) * unit, p = getPoints().get(0).getValue();
    return new double[] {p - h / 2, p + h / 2};
  }

  /**
   * The index of the bar by which the market had traded above and below the band after the
   * probe's bar (-1: not yet), and the volume of the bars up to it that traded into the band.
   */
  public double[] getFlow() {
    DataSeries s = graph == null ? null : graph.getDataSeries();
    double[] band = getBand(), r = {-1, 0};
    boolean above = false, below = false;
    for (int i = s == null ? 0 : Math.max(0, s.indexOf(getPoints().get(0).getTime()) + 1); s != null && i < s.size(); i++) {
      Bar b = s.getBar(i);
      above |= b.getHigh() > band[1];
      below |= b.getLow() < band[0];
      if (b.getHigh() >= band[0] && b.getLow() <= band[1]) r[1] += b.getVolume();
      if (above && below && r[0] < 0) {
        r[0] = i;
        if (isActiveProbe()) break;
      }
    }
    return r;
  }

  private Rectangle2D band() {
    ResizePoint p = (ResizePoint) getResizePoints().get(0);
    Rectangle plot = graph.getPlotBounds();
    double[] band = getBand(), flow = getFlow();
    double y1 = graph.valueToY(band[1]), y2 = graph.valueToY(band[0]), x2 = plot.x + plot.width;
    DataSeries s = graph.getDataSeries();
    if (isActiveProbe() && flow[0] >= 0 && s != null) x2 = graph.timeToX(s.getBar((int) flow[0]).getStartTime());
    return new Rectangle2D.Double(p.getX(), y1, Math.max(1, x2 - p.getX()), Math.max(1, y2 - y1));
  }

  @Override
  protected void updateBounds() {
    if (graph == null || getResizePoints().isEmpty()) return;
    setBounds(band());
  }

  @Override
  public boolean hitTest(double x, double y) {
    Rectangle2D r = getBounds();
    return r != null && r.contains(x, y) || super.hitTest(x, y);
  }

  @Override
  protected void drawFigure(Graphics2D g) {
    updateBounds();
    Rectangle2D r = getBounds();
    if (r == null) return;
    double[] flow = getFlow();
    boolean live = isActiveProbe() && flow[0] < 0;
    Color c = live ? OfaSettings.getPrintSettings().getActiveFillColor() : getLineColor();
    g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), live ? 110 : 40));
    // The page's "hide fill in order flow mode" leaves the active fill out while the chart is in order flow mode.
    if (!(live && OfaSettings.getPrintSettings().isHideFillInOfaMode() && graph.getSettings() != null && graph.getSettings().getBoolean("ofaMode"))) g.fill(r);
    g.setColor(getLineColor());
    g.setStroke(getLineStroke());
    g.draw(r);
    g.setFont(getFont());
    g.setColor(getTextColor(getColors().LINE));
    String text = String.format("%s %.0f", getTypeName(), flow[1]);
    g.drawString(text, (float) r.getX() + 3, (float) r.getY() - 3);
  }

  @Override
  public void addMenuItems(ContextMenu menu, Point p) {
    addStandardMenuItems(menu);
    super.addMenuItems(menu, p);
  }
}
