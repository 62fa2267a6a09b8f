package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;

import event.Bar;
import event.OhlcBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bars of a chart, oldest first, for one instrument and bar size: loaded from the service's
 * history, the last one moved by live trades. Time bars come from the service's minute or daily
 * bars, joined into the bar size; the other kinds are built from trades, each by its own rule
 * (see addTrade). Studies keep values per bar here and mark the bars they have finished with.
 */
public class DataSeries {
  private final MWInstrument instrument;
  private final BarSize barSize;
  /** The bar size with the sizes it leaves to the settings filled in. */
  private final BarSize rule;
  /** Bricks and point and figure: the last brick's or column's top and bottom in price units, and its direction. */
  private long top, bottom;
  private int dir;
  /** Bid/ask bars: the side of the last trade (true: at the ask) and the changes of side in the last bar. */
  private boolean lastAsk;
  private int sideChanges;
  private final List<Bar> bars = new ArrayList<>();
  private final Map<Integer, Map<String, Object>> values = new HashMap<>();
  private int complete = -1;
  /** Trades in the last bar, for tick bars. */
  private int lastCount;
  /** restartDaily: the close of the trading day of dayBar's start, worked out once a bar. */
  private Bar dayBar;
  private long dayEnd;

  public DataSeries(MWInstrument instrument, BarSize barSize) {
    this.instrument = instrument;
    this.barSize = barSize;
    this.rule = barSize == null ? null : barSize.resolve();
  }

  /** The instrument as studies see it: its live ticker. */
  public Instrument getInstrument() {
    return instrument == null ? null : LiveTicker.get(instrument);
  }

  public BarSize getBarSize() {
    return barSize;
  }

  public double getTickSize() {
    return instrument == null ? 0.01 : instrument.getMinTick();
  }

  public synchronized int size() {
    return bars.size();
  }

  public synchronized Bar getBar(int i) {
    return bars.get(i);
  }

  /** The bar as drawn (the same bar: the way of drawing does not change it). */
  public Bar getDisplayBar(int i) {
    return getBar(i);
  }

  public synchronized List<Bar> getBars() {
    return new ArrayList<>(bars);
  }

  public long getStartTime(int i) {
    return getBar(i).getStartTime();
  }

  /** End of bar i: its span for time bars; the next bar's start (none for the last) otherwise. */
  public synchronized long getEndTime(int i) {
    if (barSize == null || barSize.isFixedSize()) return bars.get(i).getEndTime();
    return i + 1 < bars.size() ? bars.get(i + 1).getStartTime() : Long.MAX_VALUE;
  }

  /** Index of the last bar that starts at or before time: -1 before the first bar. */
  public synchronized int indexOf(long time) {
    int lo = 0, hi = bars.size() - 1, r = -1;
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      if (bars.get(mid).getStartTime() <= time) {
        r = mid;
        lo = mid + 1;
      } else hi = mid - 1;
    }
    return r;
  }

  /** The bars that overlap start to end. */
  public synchronized List getBars(long start, long end) {
    List<Bar> v = new ArrayList<>();
    for (int i = Math.max(0, indexOf(start)); i < bars.size(); i++) {
      Bar b = bars.get(i);
      if (b.getStartTime() > end) break;
      if (getEndTime(i) > start) v.add(b);
    }
    return v;
  }

  /**
   * Replaces the bars with service bars (any order, one per start time), joined into this
   * series' bar size: bars that fall in one span of the size (minutes and days from the epoch,
   * weeks from a Monday, months by the calendar) make one bar.
   */
  public synchronized void setBars(List<? extends Bar> list) {
    bars.clear();
    values.clear();
    complete = -1;
    Map<Long, Bar> byStart = new TreeMap<>();
    for (Bar b : list) byStart.put(b.getStartTime(), b);
    long lastKey = Long.MIN_VALUE;
    for (Bar b : byStart.values()) {
      long key = bucket(b.getStartTime());
      Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
      if (last != null && key == lastKey) {
        last.setHigh(Math.max(last.getHigh(), b.getHigh()));
        last.setLow(Math.min(last.getLow(), b.getLow()));
        last.setClose(b.getClose());
        last.setVolume(last.getVolume() + b.getVolume());
        continue;
      }
      lastKey = key;
      long start = barSize != null && barSize.getSizeMillis() > 0 && barSize.getSizeMillis() < 86400000L ? key : b.getStartTime();
      append(new OhlcBar(barSize, start, b.getHigh(), b.getLow(), b.getOpen(), b.getClose(), b.getVolume()));
    }
    // Trades after the bars go on from the last brick or column they hold.
    int n = bars.size();
    Bar b = n > 1 && rule != null && !rule.isPointAndFigure() ? bars.get(n - 2) : n > 0 ? bars.get(n - 1) : null;
    if (b == null || rule == null) return;
    boolean classic = rule.isRenko() || rule.isPointAndFigure();
    top = units(classic ? Math.max(b.getOpen(), b.getClose()) : n > 1 ? b.getClose() : b.getOpen());
    bottom = units(classic ? Math.min(b.getOpen(), b.getClose()) : n > 1 ? b.getClose() : b.getOpen());
    dir = n > 1 || rule.isPointAndFigure() ? Float.compare(b.getClose(), b.getOpen()) : 0;
  }

  /** The span of the bar size that holds the time, as a number (the start, for spans under a day). */
  private long bucket(long t) {
    long len = barSize == null ? 0 : barSize.getSizeMillis();
    if (len <= 0) return t;
    int n = Math.max(1, barSize.getSize());
    if (barSize.getIntervalType() == Enums.IntervalType.MONTH) {
      java.time.ZonedDateTime z = java.time.Instant.ofEpochMilli(t).atZone(java.time.ZoneOffset.UTC);
      return (z.getYear() * 12L + z.getMonthValue() - 1) / n;
    }
    if (barSize.getIntervalType() == Enums.IntervalType.WEEK) return Math.floorDiv(t - 4 * 86400000L, len);
    return t - Math.floorMod(t, len);
  }

  /** Replaces the bars with ones built from trades (time order), as live trades would build them. */
  public synchronized void setTicks(List<? extends Tick> ticks) {
    bars.clear();
    values.clear();
    complete = -1;
    for (Tick t : ticks) addTrade(t.getTime(), t.getPrice(), t.getVolumeAsFloat(), t.isAskTick());
  }

  private void append(Bar b) {
    b.setIndex(bars.size());
    b.setPrevious(bars.isEmpty() ? null : bars.get(bars.size() - 1));
    bars.add(b);
    lastCount = 0;
  }

  /**
   * Whether a trade at time and price (at the ask or the bid) starts a new bar after last. Tick
   * bars hold n trades; range bars n ticks of range; bid/ask bars end at the n-th change of the
   * side traded; a reversal bar ends when the market turns n x reverse ticks from the bar's
   * extreme against the bar (its close against its open); an OFA bar ends where its range would
   * pass its probe (n ticks, or points) or the market rotates reverse ticks (points) against it.
   */
  private boolean startsBar(Bar last, long time, float price, float size, boolean ask) {
    if (barSize.isFixedSize()) return time >= last.getEndTime();
    // restartDaily: a trading day's first trade starts a bar.
    if (instrument != null && AppSettings.getHistDataSettings().isRestartDaily()) {
      if (dayBar != last) dayEnd = instrument.getEndOfDay((dayBar = last).getStartTime(), false);
      if (time >= dayEnd) return true;
    }
    int n = getBuildSize();
    double u = rule.isOFAProbe() && rule.isIntervalPoints() ? 1 : getTickSize();
    if (rule.isTick()) return lastCount >= n;
    if (rule.isBidAsk()) return ask != lastAsk && sideChanges + 1 >= n;
    if (rule.isReversal() || rule.isOFAProbe()) {
      double turn = (rule.isReversal() ? n : 1) * rule.getReverse() * u - 1e-9;
      if (last.getClose() >= last.getOpen() ? price <= last.getHigh() - turn : price >= last.getLow() + turn) return true;
      if (rule.isReversal()) return false;
    }
    if (rule.isRange() || rule.isOFAProbe()) return Math.max(last.getHigh(), price) - Math.min(last.getLow(), price) > n * u + 1e-9;
    return time >= last.getStartTime() + 60000L;
  }

  /**
   * Trades, volume, ticks of range or of a brick per bar: the bar size's own, or for a size of -1
   * the one the settings give for its kind.
   */
  public int getBuildSize() {
    return Math.max(1, rule.getSize());
  }

  /** A bar of the size starting with one trade, never before the last bar's start. */
  private OhlcBar newBar(long time, float price, float size) {
    if (!bars.isEmpty()) time = Math.max(time, bars.get(bars.size() - 1).getStartTime() + 1);
    OhlcBar b = new OhlcBar(barSize, time, price, price, price, price, size);
    append(b);
    return b;
  }

  private long units(float price) {
    return Math.round(price / getTickSize());
  }

  private float price(long units) {
    return (float) (units * getTickSize());
  }

  private static void trade(Bar b, float price, float size) {
    b.setHigh(Math.max(b.getHigh(), price));
    b.setLow(Math.min(b.getLow(), price));
    b.setClose(price);
    b.setVolume(b.getVolume() + size);
  }

  /**
   * Renko, NT renko and hybrid renko bricks of n ticks; the last bar is the brick forming. A
   * renko brick is added when the market passes the last brick's top or bottom by n ticks, so a
   * turn takes two bricks' move and the turning brick opens at the last one's open. An NT renko
   * bar opens where the last one closed: n ticks on in its direction, or a turn of 2n ticks. A
   * hybrid renko brick goes n ticks on in its direction, or turns after reverse ticks (drawn n
   * ticks tall with normalizeHRenko). Tails (showRenkoTails, showHRenkoTails) keep the bar's
   * move back against it beyond its open.
   */
  private boolean addBrick(Bar last, long time, float price, float size) {
    long p = units(price), n = getBuildSize();
    if (last == null) {
      top = bottom = p;
      dir = 0;
      newBar(time, price, size);
      return true;
    }
    trade(last, price, size);
    boolean hybrid = rule.isHybridRenko(), classic = rule.isRenko();
    String tails = hybrid ? "showHRenkoTails" : "showRenkoTails";
    boolean tail = AppSettings.getHistDataSettings().is(tails), normalize = hybrid && AppSettings.getHistDataSettings().is("normalizeHRenko");
    boolean added = false;
    while (true) {
      long up = dir < 0 && !classic ? (hybrid ? rule.getReverse() : 2 * n) : n;
      long down = dir > 0 && !classic ? (hybrid ? rule.getReverse() : 2 * n) : n;
      long open, close;
      if (p >= top + up) close = (open = top) + up;
      else if (p <= bottom - down) close = (open = bottom) - down;
      else break;
      if (normalize && Math.abs(close - open) > n) open = close + (close > open ? -n : n);
      OhlcBar b = (OhlcBar) last;
      b.setOpen(price(open));
      b.setClose(price(close));
      b.setHigh(close > open ? price(close) : tail ? Math.max(b.getHigh(), price(open)) : price(open));
      b.setLow(close < open ? price(close) : tail ? Math.min(b.getLow(), price(open)) : price(open));
      dir = close > open ? 1 : -1;
      top = classic ? Math.max(open, close) : close;
      bottom = classic ? Math.min(open, close) : close;
      last = newBar(time, price(close), 0);
      trade(last, price, 0);
      added = true;
    }
    return added;
  }

  /**
   * Point and figure: a bar is a column of boxes of n ticks, rising (X, open at its bottom) or
   * falling (O, open at its top). A column grows by whole boxes; the market turning reverse boxes
   * from its end starts the next column one box from it.
   */
  private boolean addColumn(Bar last, long time, float price, float size) {
    long p = units(price), box = getBuildSize(), turn = box * rule.getReverse();
    boolean added = last == null;
    if (added) {
      top = bottom = Math.floorDiv(p, box) * box;
      dir = 0;
      last = newBar(time, price(top), size);
    } else last.setVolume(last.getVolume() + size);
    if (dir >= 0 && p >= top + box) {
      top += (p - top) / box * box;
      dir = 1;
    } else if (dir <= 0 && p <= bottom - box) {
      bottom -= (bottom - p) / box * box;
      dir = -1;
    } else if (dir > 0 && p <= top - turn) {
      bottom = top - (top - p) / box * box;
      top -= box;
      dir = -1;
      last = newBar(time, price, 0);
      added = true;
    } else if (dir < 0 && p >= bottom + turn) {
      top = bottom + (p - bottom) / box * box;
      bottom += box;
      dir = 1;
      last = newBar(time, price, 0);
      added = true;
    }
    OhlcBar b = (OhlcBar) last;
    b.setOpen(price(dir < 0 ? top : bottom));
    b.setClose(price(dir < 0 ? bottom : top));
    b.setHigh(price(top));
    b.setLow(price(bottom));
    return added;
  }

  /** A trade whose side is not known: taken at the ask when it is above the last price (at the bid when below). */
  public synchronized boolean addTrade(long time, float price, float size) {
    Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
    return addTrade(time, price, size, last == null || price > last.getClose() || price == last.getClose() && lastAsk);
  }

  /**
   * Puts a trade into the bars: into the last bar while the bar size keeps it there, else into a
   * new bar (for time bars, starting at the size boundary before the trade). Constant volume
   * bars hold n each: a trade that fills one puts the rest of its size into the next. Trades older
   * than the last bar are ignored. Returns true when a bar was added.
   */
  public synchronized boolean addTrade(long time, float price, float size, boolean ask) {
    if (barSize == null || price <= 0) return false;
    Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
    if (last != null && time < last.getStartTime()) return false;
    if (rule.isRenko() || rule.isHybridRenko() || rule.getType() == Enums.BarSizeType.NT_RENKO) return addBrick(last, time, price, size);
    if (rule.isPointAndFigure()) return addColumn(last, time, price, size);
    if (rule.isConstantVolume()) {
      boolean added = false;
      for (float left = size, n = getBuildSize(); left > 0 || last == null; ) {
        if (last == null || last.getVolume() >= n) {
          last = newBar(time, price, 0);
          added = true;
        }
        float put = Math.min(left, n - last.getVolume());
        trade(last, price, put);
        left -= put;
      }
      return added;
    }
    if (last == null || startsBar(last, time, price, size, ask)) {
      long len = barSize.getSizeMillis(), start = time;
      if (barSize.isFixedSize() && len > 0) start = last == null ? time - Math.floorMod(time, len) : last.getStartTime() + (time - last.getStartTime()) / len * len;
      if (barSize.isFixedSize()) append(new OhlcBar(barSize, start, price, price, price, price, size));
      else newBar(start, price, size);
      lastCount = 1;
      lastAsk = ask;
      sideChanges = 0;
      return true;
    }
    trade(last, price, size);
    lastCount++;
    if (ask != lastAsk) sideChanges++;
    lastAsk = ask;
    return false;
  }

  /** Marks bar i as finished by the study that built it. */
  public synchronized void setComplete(int i) {
    complete = Math.max(complete, i);
  }

  public synchronized boolean isComplete(int i) {
    return i <= complete;
  }

  public synchronized void setValue(int i, String key, Object value) {
    values.computeIfAbsent(i, k -> new HashMap<>()).put(key, value);
  }

  public synchronized Object getValue(int i, String key) {
    Map<String, Object> m = values.get(i);
    return m == null ? null : m.get(key);
  }
}
