package app.tpo;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw.Graph;

import footprint.FootprintBar;
import footprint.PriceLevel;
import studies.Study;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * TPO (market) profile: for each trading session of the chart's bars, one row per price range
 * with a letter for each period (30 minutes by default) in which the price traded, the letters
 * starting at the session's first bar. The point of control (the row with the most letters, or the
 * most volume) is shaded and lined, the value area around it (70% by default) shaded between its
 * high and low lines, and the initial balance marked left of the letters; a volume profile of the
 * session may be drawn at its right. While the session trades load, a loading message shows.
 */
public class TpoStudy extends Study {
  /** The size of a session: a trading day. */
  BarSize chartBarSize = BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1);
  /** Ranges {start, end} that make one profile whatever sessions they span. */
  final List<long[]> customRanges = new ArrayList<>();
  /** Times inside a session at which it is split into two profiles. */
  final List<Long> sessionBreaks = new ArrayList<>();
  final List<Long> eveningSessionStarts = new ArrayList<>();
  /** A trading day makes two profiles: its evening session and its regular session. */
  boolean eveningSessions;
  volatile boolean loading;
  float priceStep;
  private boolean rthOnly;
  private int ticksPerRow;
  private double valueArea;
  private FontInfo letterFont;
  private ColorInfo pocColor, valueAreaColor, vpColor;
  private PathInfo ibLine;
  private SessionTracker tracker;
  private SessionSeries sessions;
  private final LoadingFigure loadingFigure = new LoadingFigure(this);
  private final List<Rectangle> drawn = new ArrayList<>();

  public TpoStudy(StudyInfo info, Graph graph) {
    super(info, graph);
    Settings s = getSettings();
    s.setValue("subInterval", 30);
    s.setValue("ticksPerRow", 4);
    s.setValue("pocType", "TPO", "TPO", "VOLUME");
    s.setValue("valueArea", 70);
    s.setValue("ibRange", 2);
    s.setValue("openRange", 2);
    s.setValue("rthOnly", false);
    s.setValue("eveningSessions", false);
    s.setValue("showVP", false);
    s.setValue("letterFont", new FontInfo(new Font(Font.MONOSPACED, Font.PLAIN, 10), null));
    s.setValue("pocColor", new ColorInfo(new Color(230, 190, 40, 110), true));
    s.setValue("valueAreaColor", new ColorInfo(new Color(90, 140, 220, 35), true));
    s.setValue("ibLine", new PathInfo(new Color(90, 140, 220), 2f, null));
    s.setValue("vpColor", new ColorInfo(new Color(128, 128, 128, 90), true));
    readSettings();
  }

  @Override
  protected void readSettings() {
    Settings s = getSettings();
    ticksPerRow = Math.max(1, s.getInteger("ticksPerRow", 4));
    valueArea = Math.max(1, Math.min(100, s.getDouble("valueArea", 70)));
    rthOnly = s.getBoolean("rthOnly", false);
    eveningSessions = s.getBoolean("eveningSessions", false);
    letterFont = s.getFont("letterFont");
    pocColor = s.getColorInfo("pocColor");
    valueAreaColor = s.getColorInfo("valueAreaColor");
    ibLine = s.getPath("ibLine");
    vpColor = s.getColorInfo("vpColor");
  }

  @Override
  protected void setLoading(boolean loading) {
    this.loading = loading;
    repaint();
  }

  public boolean isLoading() {
    return loading;
  }

  @Override
  protected void reset(DataSeries series) {
    tracker = null;
    sessions = null;
    eveningSessionStarts.clear();
    Instrument instr = series == null ? null : series.getInstrument();
    if (series == null || series.size() == 0 || instr == null) return;
    priceStep = (float) (series.getTickSize() * ticksPerRow);
    sessions = new SessionSeries(instr, chartBarSize);
    sessions.update(series, instr);
    if (sessions.size() > 0) tracker = new SessionTracker(this, 0, sessions, rthOnly);
  }

  /** Passes the trade to the session tracker; a trade past the last session first adds its session. */
  @Override
  protected void build(Tick tick) {
    SessionSeries s = sessions;
    if (tracker == null || s == null) return;
    if (tick.getTime() < s.getStartTime(0)) return;
    if (tick.getTime() >= s.getEndTime(s.size() - 1)) {
      s.update(getDataSeries(), getDataSeries().getInstrument());
      if (tick.getTime() >= s.getEndTime(s.size() - 1)) return;
    }
    tracker.onTick(tick);
  }

  /** The profiles built, oldest first. */
  public List<TpoProfile> getProfiles() {
    List<TpoProfile> v = new ArrayList<>();
    if (tracker != null) v.addAll(tracker.profiles.values());
    v.sort(Comparator.comparingLong(TpoProfile::getStartTime));
    return v;
  }

  /** The volume profile of the session that starts at the time (with showVP), or null. */
  public FootprintBar getVolumeProfile(long sessionStart) {
    return tracker == null ? null : tracker.volumeProfiles.get(sessionStart);
  }

  /** From the left of the session's first bar to the right of its last. */
  private int[] span(TpoProfile p, DrawContext ctx) {
    DataSeries s = getDataSeries();
    int bw = ctx.getBarWidth();
    int i0 = s.indexOf(p.getStartTime());
    if (i0 < 0 || s.getStartTime(i0) < p.getStartTime()) i0++;
    int i1 = p.getEndTime() == Long.MAX_VALUE ? s.size() - 1 : s.indexOf(p.getEndTime() - 1);
    if (i1 < i0) i1 = i0;
    return new int[] {ctx.getXOffset() + i0 * bw, ctx.getXOffset() + (i1 + 1) * bw};
  }

  @Override
  protected void paint(Graphics2D g, DrawContext ctx) {
    drawn.clear();
    DataSeries s = getDataSeries();
    if (tracker != null && s != null && s.size() > 0 && letterFont != null && letterFont.getFont() != null) {
      Rectangle plot = ctx.getBounds();
      g.setFont(letterFont.getFont());
      FontMetrics fm = g.getFontMetrics();
      int cw = fm.charWidth('M') + 1;
      Color text = letterFont.getColor() == null ? ctx.getDefaults().getLineColor() : letterFont.getColor();
      Color dim = new Color(text.getRed(), text.getGreen(), text.getBlue(), 110);
      for (TpoProfile p : getProfiles()) {
        int[] x = span(p, ctx);
        if (x[1] < plot.x || x[0] > plot.x + plot.width || p.getBlocks().isEmpty()) continue;
        paintProfile(g, ctx, p, x[0], x[1], fm, cw, text, dim);
      }
    }
    loadingFigure.draw(g, ctx);
  }

  private void paintProfile(Graphics2D g, DrawContext ctx, TpoProfile p, int x0, int x1, FontMetrics fm, int cw, Color text, Color dim) {
    int top = ctx.translateValue(p.getHigh()), bottom = ctx.translateValue(p.getLow());
    drawn.add(new Rectangle(x0, Math.min(top, bottom) - 2, x1 - x0, Math.abs(bottom - top) + 4));
    float[] va = p.getValueArea(valueArea / 100);
    TpoBlock poc = p.getPointOfControl();
    if (va != null && valueAreaColor != null && valueAreaColor.isEnabled()) {
      int y1 = ctx.translateValue(va[1]), y2 = ctx.translateValue(va[0]);
      g.setColor(valueAreaColor.getColor());
      g.fillRect(x0, Math.min(y1, y2), x1 - x0, Math.abs(y2 - y1));
    }
    if (poc != null && pocColor != null && pocColor.isEnabled()) {
      int y1 = ctx.translateValue(poc.getHigh()), y2 = ctx.translateValue(poc.getLow());
      g.setColor(pocColor.getColor());
      g.fillRect(x0, Math.min(y1, y2), x1 - x0, Math.max(1, Math.abs(y2 - y1)));
    }
    FootprintBar vp = getVolumeProfile(p.getStartTime());
    if (vp != null && vpColor != null && vpColor.isEnabled() && vp.getMaxLevel() != null) {
      double max = vp.getMaxLevel().getTotalVolume();
      g.setColor(vpColor.getColor());
      for (PriceLevel pl : vp.getLevels()) {
        int y1 = ctx.translateValue(pl.getHigh()), y2 = ctx.translateValue(pl.getLow());
        int w = (int) (pl.getTotalVolume() / max * (x1 - x0) / 3);
        g.fillRect(x1 - w, Math.min(y1, y2), w, Math.max(1, Math.abs(y2 - y1) - 1));
      }
    }
    for (TpoBlock b : p.getBlocks()) {
      int y1 = ctx.translateValue(b.getHigh()), y2 = ctx.translateValue(b.getLow());
      int h = Math.max(1, Math.abs(y2 - y1)), y = Math.min(y1, y2);
      List<TpoPeriod> periods = b.getPeriods();
      // Letters where the rows are tall enough to read them, else a block per period.
      boolean letters = fm.getAscent() <= h + 4;
      for (int k = 0; k < periods.size(); k++) {
        int x = x0 + k * cw;
        if (x + cw > x1) break;
        TpoPeriod tp = periods.get(k);
        g.setColor(tp.getOutsideHours() ? dim : text);
        if (letters) g.drawString(tp.getLabel(), x, y + (h + fm.getAscent() - fm.getDescent()) / 2);
        else g.fillRect(x, y, cw - 1, Math.max(1, h - 1));
      }
    }
    if (va != null) {
      g.setColor(text);
      for (float price : va) {
        int y = ctx.translateValue(price);
        g.drawLine(x0, y, x1, y);
      }
    }
    if (poc != null && pocColor != null && pocColor.isEnabled()) {
      int y = ctx.translateValue((poc.getLow() + poc.getHigh()) / 2);
      Color c = pocColor.getColor();
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
      g.drawLine(x0, y, x1, y);
    }
    if (ibLine != null && ibLine.isEnabled() && !Float.isNaN(p.getIbHigh())) {
      g.setStroke(ibLine.getStroke());
      g.setColor(ibLine.getColor() == null ? text : ibLine.getColor());
      g.drawLine(x0 - 2, ctx.translateValue(p.getIbHigh()), x0 - 2, ctx.translateValue(p.getIbLow()));
      g.setStroke(new java.awt.BasicStroke(1f));
    }
  }

  @Override
  protected boolean hit(double x, double y, DrawContext ctx) {
    for (Rectangle r : drawn) if (r.contains(x, y)) return true;
    return false;
  }

  /**
   * The trading sessions of the chart's bars, one bar each from the session's open to its close,
   * for the session tracker (which cuts the regular part out when asked).
   */
  static class SessionSeries extends DataSeries {
    private final List<long[]> spans = new ArrayList<>();
    private final Instrument instrument;

    SessionSeries(Instrument instrument, BarSize size) {
      super(instrument instanceof LiveTicker ? ((LiveTicker) instrument).getInstrument() : null, size);
      this.instrument = instrument;
    }

    @Override
    public Instrument getInstrument() {
      return instrument;
    }

    /** Takes the sessions of the chart's bars again. */
    synchronized void update(DataSeries chart, Instrument instr) {
      spans.clear();
      long close = Long.MIN_VALUE;
      for (int i = 0; i < chart.size(); i++) {
        long t = chart.getStartTime(i);
        if (t < close) continue;
        long open = instr.getStartOfDay(t, false);
        close = instr.getEndOfDay(t, false);
        if (close <= t) continue;
        if (spans.isEmpty() || spans.get(spans.size() - 1)[0] != open) spans.add(new long[] {open, close});
      }
    }

    @Override
    public synchronized int size() {
      return spans.size();
    }

    @Override
    public synchronized long getStartTime(int i) {
      return spans.get(i)[0];
    }

    @Override
    public synchronized long getEndTime(int i) {
      return spans.get(i)[1];
    }
  }
}
