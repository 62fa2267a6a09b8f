package footprint;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.Util;
import com.melsanex.platform.ui.draw.Graph;

import studies.Study;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Order flow footprint: for every bar of the chart, the volume traded at each price level, split
 * into the volume that hit the bid and the volume that lifted the ask, with the bar's delta (ask
 * less bid volume) and its point of control (the level with the most volume), built from the bar's
 * trades; live trades update the last bar. The footprint of the current bar (the last bar in view)
 * is drawn level by level at the edge of the plot (FootprintFigure); each bar in view is marked at
 * its point of control, with its delta under it.
 */
public class FootprintStudy extends Study {
  /** The bar the figure shows. */
  FootprintBar currentBar;
  Color askColor, bidColor, defaultColor;
  int barWidth, padding, imbalanceDepth;
  ColorInfo imbalanceMarker, maxVolumeMarker, rangeFill;
  FontInfo labelStyle, volumeStyle;
  PathInfo pocLine, priceLine;
  boolean rightAligned, showImbalance, splitVolume;
  private double imbalanceRatio;
  private boolean showBarDelta, showBarPoc;
  private int ticksPerRow;
  private float priceStep;
  private final NavigableMap<Long, FootprintBar> bars = new ConcurrentSkipListMap<>();
  private final FootprintFigure figure = new FootprintFigure(this);

  public FootprintStudy(StudyInfo info, Graph graph) {
    super(info, graph);
    Settings s = getSettings();
    s.setValue("ticksPerRow", 1);
    s.setValue("barWidth", 120);
    s.setValue("padding", 4);
    s.setValue("rightAligned", false);
    s.setValue("splitVolume", true);
    s.setValue("askColor", new Color(38, 166, 91, 170));
    s.setValue("bidColor", new Color(214, 69, 65, 170));
    s.setValue("defaultColor", new Color(120, 120, 140, 150));
    s.setValue("maxVolumeMarker", new ColorInfo(new Color(230, 190, 40, 200), true));
    s.setValue("showImbalance", true);
    s.setValue("imbalanceRatio", 3.0);
    s.setValue("imbalanceDepth", 3);
    s.setValue("imbalanceMarker", new ColorInfo(new Color(255, 140, 0, 200), true));
    s.setValue("rangeFill", new ColorInfo(new Color(255, 140, 0, 40), true));
    s.setValue("priceLine", new PathInfo(new Color(255, 140, 0), 1f, new float[] {4, 3}));
    s.setValue("pocLine", new PathInfo(new Color(230, 190, 40), 1f, null));
    s.setValue("labelStyle", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 10), new Color(150, 150, 150)));
    s.setValue("volumeStyle", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 9), Color.WHITE));
    s.setValue("showBarPoc", true);
    s.setValue("showBarDelta", true);
    readSettings();
  }

  @Override
  protected void readSettings() {
    Settings s = getSettings();
    ticksPerRow = Math.max(1, s.getInteger("ticksPerRow", 1));
    barWidth = Math.max(10, s.getInteger("barWidth", 120));
    padding = Math.max(0, s.getInteger("padding", 4));
    rightAligned = s.getBoolean("rightAligned", false);
    splitVolume = s.getBoolean("splitVolume", true);
    askColor = s.getColor("askColor");
    bidColor = s.getColor("bidColor");
    defaultColor = s.getColor("defaultColor");
    maxVolumeMarker = s.getColorInfo("maxVolumeMarker");
    showImbalance = s.getBoolean("showImbalance", true);
    imbalanceRatio = s.getDouble("imbalanceRatio", 3);
    imbalanceDepth = s.getInteger("imbalanceDepth", 3);
    imbalanceMarker = s.getColorInfo("imbalanceMarker");
    rangeFill = s.getColorInfo("rangeFill");
    priceLine = s.getPath("priceLine");
    pocLine = s.getPath("pocLine");
    labelStyle = s.getFont("labelStyle");
    volumeStyle = s.getFont("volumeStyle");
    showBarPoc = s.getBoolean("showBarPoc", true);
    showBarDelta = s.getBoolean("showBarDelta", true);
  }

  @Override
  protected void reset(DataSeries series) {
    bars.clear();
    currentBar = null;
    priceStep = series == null ? 0 : (float) (series.getTickSize() * ticksPerRow);
  }

  /** Puts the trade into the footprint of the bar that holds it; the bar before is then finished. */
  @Override
  protected void build(Tick tick) {
    DataSeries s = getDataSeries();
    if (s == null) return;
    int i = s.indexOf(tick.getTime());
    if (i < 0 || tick.getTime() >= s.getEndTime(i)) return;
    long start = s.getStartTime(i);
    FootprintBar b = bars.get(start);
    if (b == null) {
      b = new FootprintBar(start, s.getEndTime(i), s.getInstrument(), priceStep);
      b.setImbalanceRatio(imbalanceRatio);
      bars.put(start, b);
      Map.Entry<Long, FootprintBar> prev = bars.lowerEntry(start);
      if (prev != null) prev.getValue().setFinished(true);
    }
    b.addTick(tick);
  }

  /** The footprint of the bar that starts at the time, or null. */
  public FootprintBar getBar(long startTime) {
    return bars.get(startTime);
  }

  public FootprintBar getCurrentBar() {
    return currentBar;
  }

  /** The current bar is the last bar in view. */
  @Override
  protected void layoutStudy(DrawContext ctx) {
    DataSeries s = getDataSeries();
    currentBar = null;
    if (s == null || s.size() == 0 || ctx.getBarWidth() <= 0) return;
    Rectangle r = ctx.getBounds();
    int last = Math.min(s.size() - 1, (r.x + r.width - 1 - ctx.getXOffset()) / ctx.getBarWidth());
    if (last >= 0) currentBar = bars.get(s.getStartTime(last));
    if (currentBar != null) figure.layout(ctx);
  }

  @Override
  protected void paint(Graphics2D g, DrawContext ctx) {
    DataSeries s = getDataSeries();
    if (s == null || s.size() == 0) return;
    int bw = ctx.getBarWidth();
    Rectangle r = ctx.getBounds();
    int first = Math.max(0, (r.x - ctx.getXOffset()) / Math.max(1, bw));
    int last = Math.min(s.size() - 1, (r.x + r.width - ctx.getXOffset()) / Math.max(1, bw));
    Font font = labelStyle == null ? null : labelStyle.getFont();
    for (int i = first; i <= last; i++) {
      FootprintBar b = bars.get(s.getStartTime(i));
      if (b == null || b.getMaxLevel() == null) continue;
      int x = ctx.getXOffset() + i * bw;
      if (showBarPoc && pocLine != null && pocLine.isEnabled()) {
        PriceLevel pl = b.getMaxLevel();
        int y = ctx.translateValue((pl.getLow() + pl.getHigh()) / 2);
        g.setStroke(pocLine.getStroke());
        g.setColor(pocLine.getColor());
        g.drawLine(x, y, x + Math.max(1, bw - 2), y);
      }
      if (showBarDelta && font != null && bw >= 12) {
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        String text = Util.formatMK(b.getTotalDelta());
        int y = ctx.translateValue(b.getLow()) + fm.getAscent() + 3;
        Color c = b.getTotalDelta() >= 0 ? askColor : bidColor;
        g.setColor(c == null ? ctx.getDefaults().getLineColor() : new Color(c.getRed(), c.getGreen(), c.getBlue()));
        g.drawString(text, x + bw / 2 - fm.stringWidth(text) / 2, y);
      }
    }
    // The figure keeps the cells of its last layout: with no current bar it is not drawn.
    if (currentBar != null) figure.draw(g, ctx);
  }

  @Override
  protected boolean hit(double x, double y, DrawContext ctx) {
    return currentBar != null && figure.contains(x, y, ctx);
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx) {
    synchronized (this) {
      return figure.getPopupMessage(x, y, ctx);
    }
  }
}
