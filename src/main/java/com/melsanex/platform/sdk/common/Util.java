package com.melsanex.platform.sdk.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Helpers for studies: short texts for volumes and times, colours, font metrics, and the time span
 * a bar covers (for bars of a day or more, the trading day of the instrument or the calendar day
 * of a time zone).
 */
public class Util {
  private static final long HALF_DAY = 12 * 3600 * 1000L;
  private static Graphics2D metricsGraphics;

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isEmpty(Collection c) {
    return c == null || c.isEmpty();
  }

  /** Equal, or both null. */
  public static boolean compare(Object a, Object b) {
    return Objects.equals(a, b);
  }

  /**
   * A volume in at most about four characters: 950, 12.5, 1.2K, 45K, 3.4M, 1.2B. Whole numbers
   * under a thousand show no decimals.
   */
  public static String formatMK(double v) {
    double a = Math.abs(v);
    if (a < 1000) {
      if (v == Math.rint(v)) return String.valueOf((long) v);
      return trim(String.format("%.2f", v));
    }
    if (a < 10_000) return trim(String.format("%.1f", v / 1000)) + "K";
    if (a < 1_000_000) return Math.round(v / 1000) + "K";
    if (a < 10_000_000) return trim(String.format("%.1f", v / 1_000_000)) + "M";
    if (a < 1_000_000_000) return Math.round(v / 1_000_000) + "M";
    return trim(String.format("%.1f", v / 1_000_000_000)) + "B";
  }

  private static String trim(String s) {
    s = s.replace(',', '.');
    if (!s.contains(".")) return s;
    s = s.replaceAll("0+$", "");
    return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
  }

  /** "03/21/2025 09:30" in the default time zone. */
  public static String formatMMDDYYYYHHMM(long time) {
    return new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(time));
  }

  /** "2025-Mar-21 09:30:15.250" in the default time zone. */
  public static String formatYYYYMMMDDHHSSMMM(long time) {
    return new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS").format(new Date(time));
  }

  public static Color awtColor(int r, int g, int b, int a) {
    return new Color(r, g, b, a);
  }

  /** The colour with its alpha scaled by alpha/255 (255 keeps it as it is). */
  public static Color getAlphaFill(Color c, int alpha) {
    if (c == null) return null;
    alpha = Math.max(0, Math.min(255, alpha));
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() * alpha / 255);
  }

  /** Metrics of the font, for measuring text outside a paint. */
  public static synchronized FontMetrics getFontMetrics(Font font) {
    if (metricsGraphics == null) metricsGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    return metricsGraphics.getFontMetrics(font);
  }

  private static boolean isDaily(BarSize size) {
    return size != null && size.getIntervalMinutes() >= 1440;
  }

  /**
   * Start of the span of the bar from start to end. Bars under a day cover their own span. For
   * bars of a day or more, inclusive gives the start of the calendar day (in the time zone) of the
   * bar's first trading date, not before the bar's start; otherwise the bar's start.
   */
  public static long getStartOfBar(long start, long end, TimeZone tz, BarSize size, boolean inclusive) {
    if (!isDaily(size) || !inclusive) return start;
    return Math.max(start, midnight(start + HALF_DAY, tz, 0));
  }

  /**
   * End of the span of the bar from start to end: see getStartOfBar. For bars of a day or more,
   * inclusive gives the end of the calendar day of the bar's last trading date, not after the
   * bar's end.
   */
  public static long getEndOfBar(long start, long end, TimeZone tz, BarSize size, boolean inclusive) {
    if (!isDaily(size) || !inclusive || end == Long.MAX_VALUE) return end;
    return Math.min(end, midnight(end - HALF_DAY, tz, 1));
  }

  /**
   * Start of the session the bar from start to end covers. Bars under a day cover their own span.
   * Bars of a day or more start where the instrument's trading day of the bar's first date opens:
   * its regular session with rth, else its full session.
   */
  public static long getStartOfBar(long start, long end, Instrument instrument, BarSize size, boolean rth) {
    if (!isDaily(size) || instrument == null) return start;
    return instrument.getStartOfDay(start + HALF_DAY, rth);
  }

  /** End of the session the bar covers: the close of the trading day of its last date. */
  public static long getEndOfBar(long start, long end, Instrument instrument, BarSize size, boolean rth) {
    if (!isDaily(size) || instrument == null) return end;
    long last = end == Long.MAX_VALUE || end - start < 2 * HALF_DAY ? start + HALF_DAY : end - HALF_DAY;
    return instrument.getEndOfDay(last, rth);
  }

  private static long midnight(long time, TimeZone tz, int addDays) {
    Calendar cal = Calendar.getInstance(tz == null ? TimeZone.getDefault() : tz);
    cal.setTimeInMillis(time);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.DATE, addDays);
    return cal.getTimeInMillis();
  }
}
