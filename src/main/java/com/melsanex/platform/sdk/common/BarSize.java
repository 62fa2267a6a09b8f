package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.ofa.OfaSettings;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

/**
 * The size of the bars of a chart: a time span (LINEAR, counted in an interval type and a count)
 * or a non-time bar (ticks, volume, range, renko, point and figure, ...) given by a size and, for
 * the reversal kinds, a reverse count. A size of -1 means "the size set in the settings".
 * Immutable; equal sizes are equal objects for lists and maps. Written as text by toString and
 * read back by parse, e.g. "LINEAR:MINUTE:5", "DAY:1" is written "LINEAR:DAY:1",
 * "HYBRID_RENKO:3:8", "OFA:8:3:true".
 */
public final class BarSize implements Comparable<BarSize> {
  private final BarSizeType type;
  private final IntervalType intervalType;
  private final int size;
  private final int reverse;
  private final boolean intervalPoints;

  private BarSize(BarSizeType type, IntervalType intervalType, int size, int reverse, boolean intervalPoints) {
    this.type = type;
    this.intervalType = intervalType;
    this.size = size;
    this.reverse = reverse;
    this.intervalPoints = intervalPoints;
  }

  /** A time bar of the given minutes. */
  public static BarSize getBarSize(int minutes) {
    return getBarSize(BarSizeType.LINEAR, IntervalType.MINUTE, minutes);
  }

  /** A bar of the type; for LINEAR the size is in minutes. */
  public static BarSize getBarSize(BarSizeType type, int size) {
    if (type == BarSizeType.LINEAR || type == BarSizeType.OFA_LINEAR) return new BarSize(type, IntervalType.MINUTE, size, 0, false);
    return new BarSize(type, null, size, 0, false);
  }

  /** A time bar counted in the interval type (SECOND, DAY, WEEK, ...). */
  public static BarSize getBarSize(BarSizeType type, IntervalType intervalType, int count) {
    return new BarSize(type, intervalType, count, 0, false);
  }

  /** A bar with a reverse count (hybrid renko, point and figure, reversal). */
  public static BarSize getBarSize(BarSizeType type, int size, int reverse) {
    return new BarSize(type, null, size, reverse, false);
  }

  /** An order flow bar; intervalPoints counts the size in points rather than ticks. */
  public static BarSize getBarSize(BarSizeType type, int size, int reverse, boolean intervalPoints) {
    return new BarSize(type, null, size, reverse, intervalPoints);
  }

  public BarSizeType getType() { return type; }
  public IntervalType getIntervalType() { return intervalType; }
  /** The count of interval units (time bars) or the size (other bars). */
  public int getSize() { return size; }
  public int getReverse() { return reverse; }
  public boolean isIntervalPoints() { return intervalPoints; }

  public boolean isLinear() { return type == BarSizeType.LINEAR; }
  public boolean isTick() { return type == BarSizeType.TICK; }
  public boolean isConstantVolume() { return type == BarSizeType.CONSTANT_VOLUME; }
  public boolean isRange() { return type == BarSizeType.RANGE; }
  public boolean isRenko() { return type == BarSizeType.RENKO; }
  public boolean isHybridRenko() { return type == BarSizeType.HYBRID_RENKO; }
  public boolean isPointAndFigure() { return type == BarSizeType.POINT_AND_FIGURE; }
  public boolean isReversal() { return type == BarSizeType.REVERSAL; }
  public boolean isBidAsk() { return type == BarSizeType.BID_ASK; }
  public boolean isOFAProbe() { return type == BarSizeType.OFA; }
  public boolean isOFALinear() { return type == BarSizeType.OFA_LINEAR; }

  /** Time bars cover a fixed span, so their end is known before the next bar starts. */
  public boolean isFixedSize() { return isLinear() || isOFALinear(); }

  /** The span of a time bar in minutes (seconds round down); 0 for other bars. */
  public int getIntervalMinutes() {
    if (intervalType == null) return 0;
    switch (intervalType) {
      case MILLISECOND: return size / 60000;
      case SECOND: return size / 60;
      case DAY: return size * 1440;
      case WEEK: return size * 10080;
      case MONTH: return size * 43200;
      default: return size;
    }
  }

  /** The span of a time bar in milliseconds (a month counts 30 days); 0 for other bars. */
  public long getSizeMillis() {
    if (intervalType == null) return 0;
    switch (intervalType) {
      case MILLISECOND: return size;
      case SECOND: return size * 1000L;
      default: return getIntervalMinutes() * 60000L;
    }
  }

  /** Time bars first, shortest first; then the other kinds in type order, smallest first. */
  @Override
  public int compareTo(BarSize o) {
    if (isLinear() != o.isLinear()) return isLinear() ? -1 : 1;
    if (isLinear()) {
      int c = Long.compare(getSizeMillis(), o.getSizeMillis());
      if (c != 0) return c;
      return intervalType.compareTo(o.intervalType);
    }
    int c = type.compareTo(o.type);
    if (c != 0) return c;
    c = Long.compare(getSizeMillis(), o.getSizeMillis());
    if (c != 0) return c;
    c = Integer.compare(size, o.size);
    if (c != 0) return c;
    c = Integer.compare(reverse, o.reverse);
    if (c != 0) return c;
    c = Boolean.compare(intervalPoints, o.intervalPoints);
    if (c != 0 || intervalType == o.intervalType) return c;
    if (intervalType == null || o.intervalType == null) return intervalType == null ? -1 : 1;
    return intervalType.compareTo(o.intervalType);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BarSize)) return false;
    BarSize b = (BarSize) o;
    return type == b.type && intervalType == b.intervalType && size == b.size && reverse == b.reverse && intervalPoints == b.intervalPoints;
  }

  @Override
  public int hashCode() {
    return ((type.hashCode() * 31 + (intervalType == null ? 0 : intervalType.hashCode())) * 31 + size) * 31 + reverse + (intervalPoints ? 1 : 0);
  }

  /** The settings that hold the size (and the reverse count) of each non-time kind of bar. */
  private static final java.util.Map<BarSizeType, String[]> KEYS = java.util.Map.of(BarSizeType.TICK, new String[] {"tickInterval"},
      BarSizeType.CONSTANT_VOLUME, new String[] {"volumeInterval"}, BarSizeType.RANGE, new String[] {"rangeInterval"},
      BarSizeType.RENKO, new String[] {"renkoInterval"}, BarSizeType.NT_RENKO, new String[] {"ntRenkoInterval"},
      BarSizeType.HYBRID_RENKO, new String[] {"hrenkoInterval", "hrenkoReverseInterval"},
      BarSizeType.POINT_AND_FIGURE, new String[] {"pfInterval", "pfReverseInterval"}, BarSizeType.REVERSAL, new String[] {"pfInterval", "pfReverseInterval"});

  /** True for the kinds built with a reverse count: hybrid renko, point and figure, reversal and OFA. */
  public boolean hasReverse() {
    String[] k = KEYS.get(type);
    return type == BarSizeType.OFA || k != null && k.length > 1;
  }

  /**
   * The size with its parts given as -1 taken from the settings of its kind: the historical data
   * settings' intervals, or for OFA bars the probe and rotation of the order flow settings page.
   */
  public BarSize resolve() {
    if (intervalType != null || size > 0 && (reverse > 0 || !hasReverse())) return this;
    if (type == BarSizeType.OFA)
      return getBarSize(type, size > 0 ? size : OfaSettings.getProbeWidth(), reverse > 0 ? reverse : OfaSettings.getProbeHeight(),
          size > 0 ? intervalPoints : AppSettings.getHistDataSettings().isIntervalPoints());
    String[] k = KEYS.get(type);
    int s = size > 0 ? size : k == null ? 1 : setting(k[0]);
    return hasReverse() ? getBarSize(type, s, reverse > 0 ? reverse : setting(k[1])) : getBarSize(type, s);
  }

  private static int setting(String key) {
    Object v = AppSettings.getHistDataSettings().get(key, (Object) 1);
    return Math.max(1, v instanceof Number ? ((Number) v).intValue() : 1);
  }

  /** Keeps this size as the one the settings give its kind (what a size of -1 stands for). */
  public void saveAsDefault() {
    String[] k = KEYS.get(type);
    if (type == BarSizeType.OFA) {
      OfaSettings.setProbeWidth(size);
      OfaSettings.setProbeHeight(reverse);
    } else if (k != null) {
      AppSettings.getHistDataSettings().set(k[0], size);
      if (k.length > 1) AppSettings.getHistDataSettings().set(k[1], reverse);
    }
  }

  /** A kind or unit of bar size as the user reads it: "Minute", "Hybrid renko". */
  public static String label(Enum<?> kind) {
    String n = kind.name().replace('_', ' ');
    return n.charAt(0) + n.substring(1).toLowerCase();
  }

  /** The size as the user reads it: "5 Minutes", "1 Day", "50 Tick", "4 Range 2". */
  public String getLabel() {
    if (intervalType == null && (size <= 0 || reverse < 0)) return resolve().getLabel();
    String unit = label(intervalType != null ? intervalType : type);
    if (intervalType != null && size != 1) unit += "s";
    return size + " " + unit + (reverse != 0 ? " " + reverse : "");
  }

  @Override
  public String toString() {
    if (intervalType != null) return type.name() + ":" + intervalType.name() + ":" + size;
    if (type == BarSizeType.OFA) return type.name() + ":" + size + ":" + reverse + ":" + intervalPoints;
    if (reverse != 0) return type.name() + ":" + size + ":" + reverse;
    return type.name() + ":" + size;
  }

  /**
   * The bar size written by toString. A plain number is a time bar of that many minutes, as older
   * settings kept them. Text that can't be read gives null.
   */
  public static BarSize parse(String text) {
    if (text == null || text.trim().isEmpty()) return null;
    String[] p = text.trim().split(":");
    try {
      if (p.length == 1) return getBarSize(Integer.parseInt(p[0]));
      BarSizeType type = BarSizeType.valueOf(p[0]);
      if (p.length == 3 && !Character.isDigit(p[1].charAt(0)) && p[1].charAt(0) != '-')
        return getBarSize(type, IntervalType.valueOf(p[1]), Integer.parseInt(p[2]));
      int size = Integer.parseInt(p[1]);
      if (p.length == 2) return getBarSize(type, size);
      if (p.length == 3) return getBarSize(type, size, Integer.parseInt(p[2]));
      return getBarSize(type, size, Integer.parseInt(p[2]), Boolean.parseBoolean(p[3]));
    }
    catch (RuntimeException e) {
      return null;
    }
  }
}
