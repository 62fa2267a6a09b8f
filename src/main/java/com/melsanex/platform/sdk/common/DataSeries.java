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
 * bars, joined into the bar size; tick, volume and range bars are built from trades. Studies keep
 * values per bar here and mark the bars they have finished with.
 */
public class DataSeries {
  private final MWInstrument instrument;
  private final BarSize barSize;
  private final List<Bar> bars = new ArrayList<>();
  private final Map<Integer, Map<String, Object>> values = new HashMap<>();
  private int complete = -1;
  /** Trades in the last bar, for tick bars. */
  private int lastCount;

  public DataSeries(MWInstrument instrument, BarSize barSize) {
    this.instrument = instrument;
    this.barSize = barSize;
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
    for (Tick t : ticks) addTrade(t.getTime(), t.getPrice(), t.getVolumeAsFloat());
  }

  private void append(Bar b) {
    b.setIndex(bars.size());
    b.setPrevious(bars.isEmpty() ? null : bars.get(bars.size() - 1));
    bars.add(b);
    lastCount = 0;
  }

  /** Whether a trade at time and price starts a new bar after last. */
  private boolean startsBar(Bar last, long time, float price, float size) {
    if (barSize.isFixedSize()) return time >= last.getEndTime();
    int n = getBuildSize();
    if (barSize.isTick()) return lastCount >= n;
    if (barSize.isConstantVolume()) return last.getVolume() >= n;
    if (barSize.isRange()) return Math.max(last.getHigh(), price) - Math.min(last.getLow(), price) > n * getTickSize() + 1e-9;
    return time >= last.getStartTime() + 60000L;
  }

  /**
   * Trades, volume or ticks of range per bar: the bar size's own, or for a size of -1 the one the
   * settings give for its kind (tickInterval, volumeInterval, rangeInterval).
   */
  public int getBuildSize() {
    if (barSize.getSize() > 0) return barSize.getSize();
    String key = barSize.isTick() ? "tickInterval" : barSize.isConstantVolume() ? "volumeInterval" : "rangeInterval";
    int def = barSize.isTick() ? 10 : barSize.isConstantVolume() ? 100 : 3;
    Object v = AppSettings.getHistDataSettings().get(key, def);
    return Math.max(1, v instanceof Number ? ((Number) v).intValue() : def);
  }

  /**
   * Puts a trade into the bars: into the last bar while the bar size keeps it there, else into a
   * new bar (for time bars, starting at the size boundary before the trade). Trades older than
   * the last bar are ignored. Returns true when a bar was added.
   */
  public synchronized boolean addTrade(long time, float price, float size) {
    if (barSize == null || price <= 0) return false;
    Bar last = bars.isEmpty() ? null : bars.get(bars.size() - 1);
    if (last != null && time < last.getStartTime()) return false;
    if (last == null || startsBar(last, time, price, size)) {
      long len = barSize.getSizeMillis(), start = time;
      if (barSize.isFixedSize() && len > 0) start = last == null ? time - Math.floorMod(time, len) : last.getStartTime() + (time - last.getStartTime()) / len * len;
      append(new OhlcBar(barSize, start, price, price, price, price, size));
      lastCount = 1;
      return true;
    }
    last.setHigh(Math.max(last.getHigh(), price));
    last.setLow(Math.min(last.getLow(), price));
    last.setClose(price);
    last.setVolume(last.getVolume() + size);
    lastCount++;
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
