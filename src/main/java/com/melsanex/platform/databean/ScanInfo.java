package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Labels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * A scan: a test on a live quote and the order its matches are listed in, run over the quotes of
 * the watched instruments. A scan is saved by its name.
 */
public class ScanInfo {
  private static double changePer(Ticker t) {
    Object v = Columns.Ticker.CHANGE_PER.getValue(t);
    return v instanceof Number ? ((Number)v).doubleValue() : Double.NaN;
  }

  private static final List<ScanInfo> scans = List.of(
      new ScanInfo("TOP_GAINERS", t -> changePer(t) > 0, t -> -changePer(t)),
      new ScanInfo("TOP_LOSERS", t -> changePer(t) < 0, ScanInfo::changePer),
      new ScanInfo("MOST_ACTIVE", t -> t.getDayVolume() > 0, t -> -t.getDayVolume()),
      new ScanInfo("AT_DAY_HIGH", t -> t.isValueValid(t.getHigh()) && t.getLastPrice() >= t.getHigh(), t -> -changePer(t)),
      new ScanInfo("AT_DAY_LOW", t -> t.isValueValid(t.getLow()) && t.isValueValid(t.getLastPrice()) && t.getLastPrice() <= t.getLow(), ScanInfo::changePer));

  private final String name;
  private final Predicate<Ticker> test;
  private final ToDoubleFunction<Ticker> order;

  private ScanInfo(String name, Predicate<Ticker> test, ToDoubleFunction<Ticker> order) {
    this.name = name;
    this.test = test;
    this.order = order;
  }

  public String getName() { return name; }

  public static List<ScanInfo> getAll() { return scans; }

  /** The scan of that name, or null. */
  public static ScanInfo find(String name) {
    for (ScanInfo s : scans) if (Util.compare(s.name, name)) return s;
    return null;
  }

  /** The quotes with a last price that pass the test, best first. */
  public List<Ticker> getMatches(Collection<? extends Ticker> quotes) {
    List<Ticker> v = new ArrayList<>();
    for (Ticker t : quotes) if (t.isValueValid(t.getLastPrice()) && test.test(t)) v.add(t);
    v.sort(Comparator.comparingDouble(order));
    return v;
  }

  @Override
  public String toString() { return Labels.get("SCAN_" + name); }
}
