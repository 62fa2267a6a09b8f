package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw.Graph;

import event.Tick2;
import studies.Study;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Big trades: every trade of at least the size set is marked where it traded, at its price and
 * time, by a circle that grows with its size, in the buy or the sell colours (a buy lifted the
 * ask), with its size written in it. The same trade seen twice (loaded and live) is marked once.
 */
public class BigTrades extends Study {
  /** Opacity of the marks, 0 to 255. */
  int alpha;
  private float minSize;
  private int maxRadius;
  private boolean showLabels;
  private FontInfo buyFont, sellFont;
  private final NavigableSet<BigTradeEntry> entries = new ConcurrentSkipListSet<>();
  /** The marks drawn last, for the mouse. */
  private final List<Object[]> drawn = new ArrayList<>();

  public BigTrades(StudyInfo info, Graph graph) {
    super(info, graph);
    Settings s = getSettings();
    s.setValue("minSize", 25.0);
    s.setValue("alpha", 200);
    s.setValue("maxRadius", 24);
    s.setValue("showLabels", true);
    s.setValue("buyFont", new FontInfo(new Font(Font.SANS_SERIF, Font.BOLD, 9), Color.WHITE, new Color(38, 166, 91)));
    s.setValue("sellFont", new FontInfo(new Font(Font.SANS_SERIF, Font.BOLD, 9), Color.WHITE, new Color(214, 69, 65)));
    readSettings();
  }

  @Override
  protected void readSettings() {
    Settings s = getSettings();
    minSize = (float) Math.max(0, s.getDouble("minSize", 25));
    alpha = Math.max(0, Math.min(255, s.getInteger("alpha", 200)));
    maxRadius = Math.max(4, s.getInteger("maxRadius", 24));
    showLabels = s.getBoolean("showLabels", true);
    buyFont = s.getFont("buyFont");
    sellFont = s.getFont("sellFont");
  }

  @Override
  protected void reset(DataSeries series) {
    entries.clear();
    drawn.clear();
  }

  /** A trade of at least the size set becomes a mark. */
  @Override
  protected void build(Tick tick) {
    float size = tick.getVolumeAsFloat();
    if (size <= 0 || size < minSize) return;
    long id = tick instanceof Tick2 ? ((Tick2) tick).getId() : 0;
    entries.add(new BigTradeEntry(this, tick.getTime(), tick.getPrice(), size, tick.isAskTick(), tick.isAskTick() ? buyFont : sellFont, id));
  }

  /** The marks, oldest first. */
  public List<BigTradeEntry> getEntries() {
    return new ArrayList<>(entries);
  }

  /** Radius of a mark: 4 px at the least size, growing with the square root of the size. */
  private int radius(BigTradeEntry e) {
    double r = 4 * Math.sqrt(e.volume / Math.max(1, minSize));
    return (int) Math.round(Math.max(4, Math.min(maxRadius, r)));
  }

  @Override
  protected void paint(Graphics2D g, DrawContext ctx) {
    drawn.clear();
    DataSeries s = getDataSeries();
    if (s == null || s.size() == 0) return;
    Rectangle plot = ctx.getBounds();
    for (BigTradeEntry e : entries) {
      int x = ctx.translateTime(e.time), y = ctx.translateValue(e.price), r = radius(e);
      if (x + r < plot.x || x - r > plot.x + plot.width || y + r < plot.y || y - r > plot.y + plot.height) continue;
      Ellipse2D.Double c = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
      if (e.background != null) {
        g.setColor(e.background);
        g.fill(c);
      }
      g.setColor(e.foreground == null ? ctx.getDefaults().getLineColor() : e.foreground);
      g.draw(c);
      drawn.add(new Object[] {c, e});
      if (!showLabels || e.font == null || e.font.getFont() == null) continue;
      g.setFont(e.font.getFont());
      FontMetrics fm = g.getFontMetrics();
      int w = fm.stringWidth(e.volumeLabel);
      // Inside the circle when it fits, else to its right.
      if (w <= 2 * r) g.drawString(e.volumeLabel, x - w / 2, y + (fm.getAscent() - fm.getDescent()) / 2);
      else g.drawString(e.volumeLabel, x + r + 2, y + (fm.getAscent() - fm.getDescent()) / 2);
    }
  }

  @Override
  protected boolean hit(double x, double y, DrawContext ctx) {
    for (Object[] o : drawn) if (((Ellipse2D) o[0]).contains(x, y)) return true;
    return false;
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx) {
    synchronized (this) {
      for (int i = drawn.size() - 1; i >= 0; i--)
        if (((Ellipse2D) drawn.get(i)[0]).contains(x, y)) return drawn.get(i)[1].toString();
      return null;
    }
  }
}
