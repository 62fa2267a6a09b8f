/*
 * Draws each chart bar as the volume profile of its trades, with a thin candle body over it and
 * rows of per-bin values along the bottom of the plot. reset clears all state and makes a
 * TickBinBuilder over the series, and build passes it each trade that falls inside the bars.
 * layoutStudy reads the bins of each visible bar from binsByTime by start time. It turns them into
 * renderers in three layers (backgrounds, bars, imbalances) and fills visibleBins and visibleSlots
 * side by side, so index i of one pairs with index i of the other. paint then draws those layers,
 * the bodies and the value rows in a fixed order, and a click toggles a bin's reversed flag, which
 * the next layout reads to decide whether volume and delta bars show.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Instrument;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Volume imprint: each bar of the chart drawn as its volume profile, from the trades binned per
 * bar (TickBinBuilder). Each price level of a bin is a row: a background fill (alternating, or by
 * bid/ask share or by delta), a volume bar and a delta bar, and the bid and ask volumes either side
 * of a thin body, with the level outlined where its imbalance passes the ratio set (and the price
 * has moved past it by the distance set). Clicking a bin switches it between its numbers and its
 * bars (reversed). Under the bars, rows of the bins' values (volume, delta, cumulative delta, ...)
 * with their titles after the last bar (ProfileLabelFigure).
 */
public class VolumeImprint extends Study {
  /** The trade a bin took last. */
  static class LastTick {
    Profiles.ProfileBin bar;
    /**
     * Set by build after each trade it bins, and cleared with bar by reset.
     */
    Tick tick;
  }

  // Built from the trades
  final NavigableMap<Long, Profiles.ProfileBin> binsByTime = new ConcurrentSkipListMap<>();
  final List<Long> startTimes = new CopyOnWriteArrayList<>();
  final LastTick lastTick = new LastTick();
  /**
   * Stays the JVM default unless reset finds graph settings; it sets the local midnights where the
   * delta of the day starts again.
   */
  TimeZone timeZone = TimeZone.getDefault();
  /**
   * Price height of one row, set by reset as the series tick size times ticksPerRow: a tick of
   * 0.25 with 4 ticks per row gives 1.0.
   */
  float tickSize;
  boolean extendBins;
  float volumeFilter;
  float[] priceFilter;

  // The rows of values under the bars
  Rectangle bounds;
  FontInfo labelInfo;
  String labelPosition;
  ColorInfo lineInfo;
  boolean showAvgPrice, showDeltaPer, showMaxDelta, showMinDelta, showDeltaChange, showDeltaDay, showDelta, showCumDelta, showVolume;

  // The renderers of the rows of a bin
  String placeholderText = "NONE";
  String backgroundLabelAlignment, backgroundTitle;
  FontInfo backgroundFont;
  ColorInfo backgroundColor;
  boolean backgroundVisible, colorEnabled;
  String colorMode;
  Color positiveColor, negativeColor, primaryColor, secondaryColor;
  PathInfo deltaShape, volumeShape;
  boolean deltaVisible, deltaHighlighted, deltaAlwaysShowing;
  boolean volumeVisible, volumeHighlighted, volumeAlwaysShowing;
  String deltaAlignment, deltaLabelAlignment, deltaTitle;
  String volumeAlignment, volumeLabelAlignment, volumeTitle;
  FontInfo deltaFont, volumeFont;
  ColorInfo deltaColor, volumeColor;
  boolean showImbalance, fadeColors, filterSmall;
  ColorInfo leftBar, rightBar, highlightColor;
  double minLabelVolume;
  PathInfo leftHighlight, rightHighlight;
  float distance, multiplier;
  /**
   * readSettings replaces this with a new list holding a single marker built from the ratio,
   * minimum difference and its flag.
   */
  List markers = new ArrayList<ImbalanceMarker>();
  /**
   * Kept within 0.02 to 0.9 by readSettings.
   */
  double bodyScale;
  private int ticksPerRow;

  /**
   * Null until reset is given a non-empty series; build ignores trades while it is null.
   */
  private TickBinBuilder builder;
  /**
   * Its time is set in layoutValueRows to the start of the last visible bar.
   */
  private final ProfileLabelFigure labelFigure = new ProfileLabelFigure(this, 0);
  /**
   * Filled in layer order: backgrounds, then bars, then imbalances. paint draws them in that
   * order, and hit and clicked scan them in that order.
   */
  private final List<BarRenderer> renderers = new ArrayList<>();
  /**
   * Parallel to visibleSlots: the bin at index i is drawn in the slot at index i, for bodies,
   * outlines and value rows alike.
   */
  private final List<Profiles.ProfileBin> visibleBins = new ArrayList<>();
  private final List<Rectangle> visibleSlots = new ArrayList<>();
  /** Cumulative delta and delta of the day up to each bin (by start time), for the value rows. */
  private final Map<Long, double[]> runningDelta = new HashMap<>();

  /**
   * Every setting gets its default before readSettings runs, so each field starts from these
   * values.
   */
  public VolumeImprint(StudyInfo info, Graph graph) {
    super(info, graph);
    Color line = new Color(150, 150, 150);
    Settings s = getSettings();
    s.setValue("ticksPerRow", 1);
    s.setValue("extendBins", false);
    s.setValue("minTradeSize", 0.0);
    s.setValue("bodyScale", 0.2);
    s.setValue("labelInfo", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 9), null));
    s.setValue("labelPosition", "RIGHT", "MIDDLE", "RIGHT");
    s.setValue("lineInfo", new ColorInfo(line, true));
    s.setValue("showVolume", true);
    s.setValue("showDelta", true);
    s.setValue("showCumDelta", false);
    s.setValue("showDeltaDay", false);
    s.setValue("showDeltaChange", false);
    s.setValue("showMinDelta", false);
    s.setValue("showMaxDelta", false);
    s.setValue("showDeltaPer", false);
    s.setValue("showAvgPrice", false);
    s.setValue("backgroundVisible", true);
    s.setValue("colorMode", "none", "none", "bidAsk", "delta");
    s.setValue("primaryColor", new Color(128, 128, 128, 45));
    s.setValue("secondaryColor", new Color(128, 128, 128, 25));
    s.setValue("positiveColor", new Color(38, 166, 91, 90));
    s.setValue("negativeColor", new Color(214, 69, 65, 90));
    s.setValue("backgroundColor", new ColorInfo(new Color(128, 128, 128, 90), false));
    s.setValue("backgroundLabelAlignment", "NONE", "NONE", "LEFT", "CENTER", "RIGHT");
    s.setValue("backgroundFont", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 9), null));
    s.setValue("volumeVisible", true);
    s.setValue("volumeAlwaysShowing", false);
    s.setValue("volumeAlignment", "LEFT", "LEFT", "CENTER", "RIGHT");
    s.setValue("volumeLabelAlignment", "NONE", "NONE", "LEFT", "CENTER", "RIGHT");
    s.setValue("volumeColor", new ColorInfo(new Color(90, 140, 220, 150), true));
    s.setValue("volumeFont", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 9), null));
    s.setValue("volumeHighlighted", true);
    s.setValue("volumeShape", new PathInfo(new Color(230, 190, 40), 1f, null));
    s.setValue("deltaVisible", true);
    s.setValue("deltaAlwaysShowing", false);
    s.setValue("deltaAlignment", "CENTER", "LEFT", "CENTER", "RIGHT");
    s.setValue("deltaLabelAlignment", "NONE", "NONE", "LEFT", "CENTER", "RIGHT");
    s.setValue("deltaColor", new ColorInfo(new Color(200, 120, 220, 150), true));
    s.setValue("deltaFont", new FontInfo(new Font(Font.SANS_SERIF, Font.PLAIN, 9), null));
    s.setValue("deltaHighlighted", false);
    s.setValue("deltaShape", new PathInfo(new Color(230, 190, 40), 1f, null));
    s.setValue("leftBar", new ColorInfo(new Color(214, 69, 65, 110), true));
    s.setValue("rightBar", new ColorInfo(new Color(38, 166, 91, 110), true));
    s.setValue("fadeColors", false);
    s.setValue("highlightColor", new ColorInfo(Color.WHITE, false));
    s.setValue("filterSmall", false);
    s.setValue("minLabelVolume", 0.0);
    s.setValue("showImbalance", true);
    s.setValue("imbalanceRatio", 3.0);
    s.setValue("imbalanceMinDiff", 0);
    s.setValue("useMinDiff", false);
    s.setValue("imbalanceDistance", 0.0);
    s.setValue("leftHighlight", new PathInfo(new Color(255, 80, 80), 1.5f, null));
    s.setValue("rightHighlight", new PathInfo(new Color(60, 220, 120), 1.5f, null));
    readSettings();
  }

  @Override
  protected void readSettings() {
    Settings s = getSettings();
    // At least 1, so a row never spans less than one tick.
    ticksPerRow = Math.max(1, s.getInteger("ticksPerRow", 1));
    extendBins = s.getBoolean("extendBins", false);
    volumeFilter = (float) s.getDouble("minTradeSize", 0);
    // A value of 1.5 becomes 0.9 and 0.01 becomes 0.02.
    bodyScale = Math.max(0.02, Math.min(0.9, s.getDouble("bodyScale", 0.2)));
    labelInfo = s.getFont("labelInfo");
    labelPosition = s.getString("labelPosition", "RIGHT");
    lineInfo = s.getColorInfo("lineInfo");
    showVolume = s.getBoolean("showVolume", true);
    showDelta = s.getBoolean("showDelta", true);
    showCumDelta = s.getBoolean("showCumDelta", false);
    showDeltaDay = s.getBoolean("showDeltaDay", false);
    showDeltaChange = s.getBoolean("showDeltaChange", false);
    showMinDelta = s.getBoolean("showMinDelta", false);
    showMaxDelta = s.getBoolean("showMaxDelta", false);
    showDeltaPer = s.getBoolean("showDeltaPer", false);
    showAvgPrice = s.getBoolean("showAvgPrice", false);
    backgroundVisible = s.getBoolean("backgroundVisible", true);
    colorMode = s.getString("colorMode", "none");
    // Colouring is off only for the exact string "none".
    colorEnabled = !"none".equals(colorMode);
    primaryColor = s.getColor("primaryColor");
    secondaryColor = s.getColor("secondaryColor");
    positiveColor = s.getColor("positiveColor");
    negativeColor = s.getColor("negativeColor");
    backgroundColor = s.getColorInfo("backgroundColor");
    backgroundLabelAlignment = s.getString("backgroundLabelAlignment", "NONE");
    backgroundFont = s.getFont("backgroundFont");
    // The title is joined from the localized bid and ask labels.
    backgroundTitle = get("LBL_BID_VOLUME") + " x " + get("LBL_ASK_VOLUME");
    volumeVisible = s.getBoolean("volumeVisible", true);
    volumeAlwaysShowing = s.getBoolean("volumeAlwaysShowing", false);
    volumeAlignment = s.getString("volumeAlignment", "LEFT");
    volumeLabelAlignment = s.getString("volumeLabelAlignment", "NONE");
    volumeColor = s.getColorInfo("volumeColor");
    volumeFont = s.getFont("volumeFont");
    volumeHighlighted = s.getBoolean("volumeHighlighted", true);
    volumeShape = s.getPath("volumeShape");
    volumeTitle = get("LBL_VOLUME");
    deltaVisible = s.getBoolean("deltaVisible", true);
    deltaAlwaysShowing = s.getBoolean("deltaAlwaysShowing", false);
    deltaAlignment = s.getString("deltaAlignment", "CENTER");
    deltaLabelAlignment = s.getString("deltaLabelAlignment", "NONE");
    deltaColor = s.getColorInfo("deltaColor");
    deltaFont = s.getFont("deltaFont");
    deltaHighlighted = s.getBoolean("deltaHighlighted", false);
    deltaShape = s.getPath("deltaShape");
    deltaTitle = get("LBL_DELTA");
    leftBar = s.getColorInfo("leftBar");
    rightBar = s.getColorInfo("rightBar");
    fadeColors = s.getBoolean("fadeColors", false);
    highlightColor = s.getColorInfo("highlightColor");
    filterSmall = s.getBoolean("filterSmall", false);
    minLabelVolume = s.getDouble("minLabelVolume", 0);
    showImbalance = s.getBoolean("showImbalance", true);
    distance = (float) s.getDouble("imbalanceDistance", 0);
    leftHighlight = s.getPath("leftHighlight");
    rightHighlight = s.getPath("rightHighlight");
    // A fresh list is built and swapped in whole.
    List<ImbalanceMarker> m = new ArrayList<>();
    m.add(new ImbalanceMarker(s.getDouble("imbalanceRatio", 3), s.getInteger("imbalanceMinDiff", 0), s.getBoolean("useMinDiff", false)));
    markers = m;
  }

  @Override
  protected void reset(DataSeries series) {
    // All derived state is dropped before the series is checked, so an empty series leaves nothing
    // to draw and no builder.
    binsByTime.clear();
    startTimes.clear();
    runningDelta.clear();
    lastTick.bar = null;
    lastTick.tick = null;
    builder = null;
    if (series == null || series.size() == 0) return;
    Graph g = getGraph();
    // Graph settings override the time zone only when both are present; otherwise the previous
    // zone is kept.
    if (g != null && g.getSettings() != null) timeZone = g.getSettings().getTimeZone();
    multiplier = (float) series.getTickSize();
    // Uses the ticksPerRow that readSettings already clamped, so a change to it takes effect only
    // at the next reset.
    tickSize = (float) (series.getTickSize() * ticksPerRow);
    builder = new TickBinBuilder(this, 0, series, false);
  }

  /** Bins the trade, if it falls in the bars (a trade past the last bar waits for its bar). */
  @Override
  protected void build(Tick tick) {
    DataSeries s = getDataSeries();
    if (builder == null || s == null || s.size() == 0) return;
    // The bars' start is inclusive and their end exclusive, so a trade at exactly the last bar's
    // end time waits.
    if (tick.getTime() < s.getStartTime(0) || tick.getTime() >= s.getEndTime(s.size() - 1)) return;
    // The last bar of a size that isn't fixed was open-ended; once a bar follows it, it ends there.
    if (builder.endTime == Long.MAX_VALUE && builder.barIndex < s.size() - 1) {
      // lastEndTime is kept equal to the new end time of the bar.
      builder.endTime = s.getEndTime(builder.barIndex);
      builder.lastEndTime = builder.endTime;
    }
    builder.onTick(tick);
    // Read after onTick, so this is the bin the builder held once the trade was added.
    lastTick.bar = builder.bin;
    lastTick.tick = tick;
  }

  /** The bins of the bar from start to end (two when bins are extended). */
  List<Profiles.ProfileBin> getBins(long start, long end) {
    // Start is inclusive and end exclusive, in start-time order. The copy means callers don't see
    // the map change while they loop.
    return new ArrayList<>(binsByTime.subMap(start, true, end, false).values());
  }

  // ---- layout and paint

  @Override
  protected void layoutStudy(DrawContext ctx) {
    // Cleared first, so an early return leaves nothing to paint or hit.
    renderers.clear();
    visibleBins.clear();
    visibleSlots.clear();
    DataSeries s = getDataSeries();
    Rectangle plot = ctx.getBounds();
    bounds = null;
    if (s == null || s.size() == 0) return;
    // At least 1, so the index divisions below never divide by zero.
    int bw = Math.max(1, ctx.getBarWidth());
    // Visible bar range from the plot's x span: plot.x 0, offset -200 and width 10 give first =
    // 20.
    int first = Math.max(0, (plot.x - ctx.getXOffset()) / bw);
    int last = Math.min(s.size() - 1, (plot.x + plot.width - ctx.getXOffset()) / bw);
    List<BarRenderer> backgrounds = new ArrayList<>(), bars = new ArrayList<>(), imbalances = new ArrayList<>();
    for (int i = first; i <= last; i++) {
      List<Profiles.ProfileBin> bins = getBins(s.getStartTime(i), s.getEndTime(i));
      if (bins.isEmpty()) continue;
      // One bar's width shared by its bins, less a pixel: width 11 with two bins gives slots of 5.
      int slotW = Math.max(1, (bw - 1) / bins.size());
      for (int k = 0; k < bins.size(); k++) {
        Profiles.ProfileBin bin = bins.get(k);
        int x = ctx.getXOffset() + i * bw + k * slotW;
        visibleBins.add(bin);
        // Top and bottom take in every level, off-screen ones too, so the slot outline and the
        // value rows cover the whole bin.
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        List<Profiles.ProfileSnapshot> levels = bin.getSnapshots();
        for (int j = 0; j < levels.size(); j++) {
          Profiles.ProfileSnapshot level = levels.get(j);
          // A higher price maps to a smaller y, so min and abs keep the row right whichever way
          // round the two come.
          int y1 = ctx.translateValue(level.getHigh()), y2 = ctx.translateValue(level.getLow());
          Rectangle row = new Rectangle(x, Math.min(y1, y2), slotW, Math.max(1, Math.abs(y2 - y1)));
          top = Math.min(top, row.y);
          bottom = Math.max(bottom, row.y + row.height);
          // Rows wholly above or below the plot get no renderers but still widened top and bottom
          // above.
          if (row.y > plot.y + plot.height || row.y + row.height < plot.y) continue;
          // Levels run lowest price first, so the lowest row takes the plain background and every
          // other row up takes the alternate.
          DefaultPresetSpec spec = new DefaultPresetSpec(this, bin, j % 2 == 1);
          if (backgroundVisible) backgrounds.add(new BackgroundBarRenderer(spec, level, row, row));
          // The volume and delta bars that show share the row side by side.
          boolean vol = volumeVisible && (volumeAlwaysShowing || bin.isReversed());
          boolean del = deltaVisible && (deltaAlwaysShowing || bin.isReversed());
          // Each shown bar takes an equal part of the slot: a slot of 20 with both gives 10 each,
          // volume on the left.
          int cols = (vol ? 1 : 0) + (del ? 1 : 0), cw = cols == 0 ? 0 : slotW / cols;
          if (vol) bars.add(new VolumeBarRenderer(spec, level, new Rectangle(x, row.y, cw, row.height)));
          if (del) bars.add(new DeltaBarRenderer(spec, level, new Rectangle(x + (vol ? cw : 0), row.y, cw, row.height)));
          // An imbalance renderer is added for each row on screen.
          imbalances.add(new ImbalanceRenderer(spec, level, row));
        }
        // Height at least 1 so an empty-range bin still gets a slot.
        visibleSlots.add(new Rectangle(x, top, slotW, Math.max(1, bottom - top)));
      }
    }
    // Joining the three lists gives the paint order: backgrounds under bars, bars under imbalance
    // outlines.
    renderers.addAll(backgrounds);
    renderers.addAll(bars);
    renderers.addAll(imbalances);
    layoutValueRows(ctx, s, last);
  }

  /** The value rows along the bottom of the plot, and the running deltas they show. */
  private void layoutValueRows(DrawContext ctx, DataSeries s, int last) {
    // One row per enabled value; the same flags pick the rows in valueRows.
    int rows = 0;
    for (boolean b : new boolean[] {showAvgPrice, showDeltaPer, showMaxDelta, showMinDelta, showDeltaChange, showDeltaDay, showDelta, showCumDelta, showVolume})
      if (b) rows++;
    // Without rows or a label font, bounds stays null and no running deltas are computed.
    if (rows == 0 || labelInfo == null || labelInfo.getFont() == null) return;
    Rectangle plot = ctx.getBounds();
    // Row height is the ascent plus 3, the same formula paintValueRows uses, so layout and drawing
    // agree.
    int h = Util.getFontMetrics(labelInfo.getFont()).getAscent() + 3;
    // Rows sit at the plot's bottom: plot y 0, height 400, 2 rows of 12 give y 375 and height 24.
    bounds = new Rectangle(plot.x, plot.y + plot.height - rows * h - 1, plot.width, rows * h);
    // Clamped into the series, so the title column lines up with the last visible bar.
    labelFigure.time = s.getStartTime(Math.max(0, Math.min(last, s.size() - 1)));
    runningDelta.clear();
    double cum = 0, day = 0;
    long dayEnd = Long.MIN_VALUE;
    Calendar cal = Calendar.getInstance(timeZone);
    // Runs over every bin in time order, not just the visible ones, so cumulative values include
    // bins off to the left.
    for (Profiles.ProfileBin b : binsByTime.values()) {
      // The first bin always resets, since dayEnd starts at the minimum long.
      if (b.getStartTime() >= dayEnd) {
        day = 0;
        cal.setTimeInMillis(b.getStartTime());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // dayEnd is the next local midnight: a bin at 14:30 sets it to 00:00 the following day,
        // and a bin at 00:05 then resets the day total.
        cal.add(Calendar.DATE, 1);
        dayEnd = cal.getTimeInMillis();
      }
      cum += b.getTotalDelta();
      day += b.getTotalDelta();
      runningDelta.put(b.getStartTime(), new double[] {cum, day});
    }
  }

  @Override
  protected void paint(Graphics2D g, DrawContext ctx) {
    int bw = ctx.getBarWidth();
    int k = 0;
    for (BarRenderer r : renderers) {
      // The bodies go over the backgrounds and under the bars and numbers.
      if (!(r instanceof BackgroundBarRenderer) && k == 0) {
        paintBodies(g, ctx);
        k = 1;
      }
      r.draw(g, ctx);
    }
    // With only backgrounds, or no renderers at all, bodies still paint after them.
    if (k == 0) paintBodies(g, ctx);
    if (backgroundColor != null && backgroundColor.isEnabled()) {
      g.setColor(backgroundColor.getColor());
      // Width and height less one keep the outline inside the slot.
      for (Rectangle r : visibleSlots) g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }
    paintValueRows(g, ctx, bw);
  }

  /** A thin candle body of each bin in the middle of its slot. */
  private void paintBodies(Graphics2D g, DrawContext ctx) {
    for (int i = 0; i < visibleBins.size(); i++) {
      Profiles.ProfileBin b = visibleBins.get(i);
      Rectangle r = visibleSlots.get(i);
      // Capped at the slot width: bar width 20 at scale 0.2 gives 4, but a slot of 3 keeps it to
      // 3.
      int w = Math.min(r.width, new DefaultPresetSpec(this, b, false).scaledWidth(ctx.getBarWidth()));
      int cx = r.x + r.width / 2;
      int yo = ctx.translateValue(b.getOpen()), yc = ctx.translateValue(b.getClose());
      int yh = ctx.translateValue(b.getHigh()), yl = ctx.translateValue(b.getLow());
      // A close equal to the open counts as up.
      g.setColor(b.getClose() >= b.getOpen() ? opaque(positiveColor) : opaque(negativeColor));
      g.drawLine(cx, yh, cx, yl);
      // At least 1 px high, so an unchanged open and close still shows a line.
      g.fillRect(cx - w / 2, Math.min(yo, yc), w, Math.max(1, Math.abs(yo - yc)));
    }
  }

  private static Color opaque(Color c) {
    // Drops the alpha of the setting's colour; a missing colour draws gray.
    return c == null ? Color.GRAY : new Color(c.getRed(), c.getGreen(), c.getBlue());
  }

  /**
   * Rows of values, bottom up as ProfileLabelFigure stacks their titles: how each reads a bin,
   * how it is written (a price by the instrument, a percentage, or a short number), and whether
   * it is coloured by its sign.
   */
  private List<Object[]> valueRows() {
    List<Object[]> v = new ArrayList<>();
    Instrument instr = getDataSeries() == null ? null : getDataSeries().getInstrument();
    // Each row is a provider, a format marker (an Instrument for prices, "%" for percentages, or
    // null for a short number) and whether the sign picks the colour; the first row added is drawn
    // lowest.
    if (showAvgPrice) v.add(new Object[] {(TradeValueProvider) Profiles.ProfileBin::getAvgPrice, instr, false});
    // Delta 30 on volume 120 gives 25, written "25%"; a bin with no volume gives 0.
    if (showDeltaPer) v.add(new Object[] {(TradeValueProvider) b -> b.getTotalVolume() <= 0 ? 0 : b.getTotalDelta() / b.getTotalVolume() * 100, "%", true});
    if (showMaxDelta) v.add(new Object[] {(TradeValueProvider) Profiles.ProfileBin::getHighDelta, null, true});
    if (showMinDelta) v.add(new Object[] {(TradeValueProvider) Profiles.ProfileBin::getLowDelta, null, true});
    if (showDeltaChange) v.add(new Object[] {(TradeValueProvider) b -> {
      // Compared with the bin that starts just before, whichever bar or day it belongs to; the
      // earliest bin is compared with 0.
      Map.Entry<Long, Profiles.ProfileBin> prev = binsByTime.lowerEntry(b.getStartTime());
      return b.getTotalDelta() - (prev == null ? 0 : prev.getValue().getTotalDelta());
    }, null, true});
    if (showDeltaDay) v.add(new Object[] {(TradeValueProvider) b -> running(b, 1), null, true});
    if (showDelta) v.add(new Object[] {(TradeValueProvider) Profiles.ProfileBin::getTotalDelta, null, true});
    if (showCumDelta) v.add(new Object[] {(TradeValueProvider) b -> running(b, 0), null, true});
    if (showVolume) v.add(new Object[] {(TradeValueProvider) Profiles.ProfileBin::getTotalVolume, null, false});
    return v;
  }

  private double running(Profiles.ProfileBin b, int i) {
    double[] d = runningDelta.get(b.getStartTime());
    // A bin with no entry reads 0, as when layout skipped the running deltas.
    return d == null ? 0 : d[i];
  }

  private void paintValueRows(Graphics2D g, DrawContext ctx, int bw) {
    Rectangle r = bounds;
    if (r == null) return;
    Color back = ctx.getDefaults().BACKGROUND;
    if (back != null) {
      // The chart background at alpha 200, so the bars behind show faintly.
      g.setColor(new Color(back.getRed(), back.getGreen(), back.getBlue(), 200));
      g.fillRect(r.x, r.y, r.width, r.height);
    }
    if (lineInfo != null && lineInfo.isEnabled()) {
      g.setColor(lineInfo.getColor());
      g.drawLine(r.x, r.y, r.x + r.width, r.y);
    }
    g.setFont(labelInfo.getFont());
    FontMetrics fm = g.getFontMetrics();
    int h = fm.getAscent() + 3;
    List<Object[]> rows = valueRows();
    Color text = labelInfo.getColor() == null ? ctx.getDefaults().getLineColor() : labelInfo.getColor();
    for (int i = 0; i < visibleBins.size(); i++) {
      Profiles.ProfileBin b = visibleBins.get(i);
      Rectangle slot = visibleSlots.get(i);
      // Starts at the bottom row and moves up one row height per value.
      int y = r.y + r.height - h;
      for (Object[] row : rows) {
        double v = ((TradeValueProvider) row[0]).getValue(b);
        // A price is written by the instrument, a percentage rounded to a whole number, anything
        // else by formatMK.
        String s = row[1] instanceof Instrument ? ((Instrument) row[1]).format((float) v) : "%".equals(row[1]) ? Math.round(v) + "%" : Util.formatMK(v);
        boolean signed = (Boolean) row[2];
        // Signed rows take the up or down colour; zero and unsigned rows take the label colour, or
        // the default line colour when it has none.
        g.setColor(signed && v > 0 ? opaque(positiveColor) : signed && v < 0 ? opaque(negativeColor) : text);
        int w = fm.stringWidth(s);
        // Text wider than the slot plus 4 px is dropped; the rest is centred in the slot.
        if (w <= slot.width + 4) g.drawString(s, slot.x + (slot.width - w) / 2, y + h - 2);
        y -= h;
      }
    }
    // The row titles are drawn after every bin's values.
    labelFigure.draw(g, ctx);
  }

  // ---- the mouse

  @Override
  protected boolean hit(double x, double y, DrawContext ctx) {
    // Only renderers that report themselves hit-testable count.
    for (BarRenderer r : renderers) if (r.isHitTestable() && r.containsPoint(x, y)) return true;
    return false;
  }

  /** A click on a bin switches it between its numbers and its bars. */
  @Override
  public void clicked(java.awt.Point p, int clicks) {
    synchronized (this) {
      // Several renderers of one row can cover the same point; the break toggles only the first
      // one found, so one click flips the bin once rather than back again.
      for (BarRenderer r : renderers) {
        if (!r.isHitTestable() || !r.containsPoint(p.x, p.y)) continue;
        r.level.getBar().setReversed(!r.level.getBar().isReversed());
        break;
      }
    }
    // The repaint is asked for outside the lock.
    repaint();
  }

  @Override
  public String getPopupMessage(double x, double y, DrawContext ctx) {
    synchronized (this) {
      StringBuilder sb = new StringBuilder();
      // Every renderer under the point that has a title adds a line, so overlapping layers of a
      // row all show; no lines gives null.
      for (BarRenderer r : renderers) {
        if (!r.containsPoint(x, y) || Util.isEmpty(r.getTitle())) continue;
        sb.append(r.getTitle()).append(": ").append(r.getLabelText()).append("\n");
      }
      return sb.length() == 0 ? null : sb.toString();
    }
  }
}
