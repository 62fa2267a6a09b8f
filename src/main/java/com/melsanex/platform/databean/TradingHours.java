package com.melsanex.platform.databean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The trading sessions of a group of contracts, by name (SymbolUtil.getTradingHoursName gives the
 * name for a root). A trading day runs from the open to the close in the exchange's time zone; when
 * the open is later than the close the session starts the evening before (e.g. CME Globex 17:00 to
 * 16:00 Chicago time). The regular session is the day (pit) part. Sessions run Monday to Friday,
 * except 24-hour markets, which trade every day.
 */
public class TradingHours {
  public static final String CME_EQUITY = "CME_EQUITY";
  public static final String CME_ENERGY = "CME_ENERGY";
  public static final String CME_METALS = "CME_METALS";
  public static final String CME_CURRENCY = "CME_CURRENCY";
  public static final String CME_INTEREST = "CME_INTEREST";
  public static final String CME_AGRICULTURE = "CME_AGRICULTURE";
  public static final String CME_WHEAT = "CME_WHEAT";
  public static final String CME_FARM = "CME_FARM";
  public static final String CME_CRYPTO = "CME_CRYPTO";
  public static final String BRENT_CRUDE = "BRENT_CRUDE";
  public static final String ICE_COCOA = "ICE_COCOA";
  public static final String ICE_COFFEE = "ICE_COFFEE";
  public static final String ICE_COTTON2 = "ICE_COTTON2";
  public static final String ICE_SUGAR11 = "ICE_SUGAR11";
  public static final String ICE_FCOJ_A = "ICE_FCOJ_A";
  public static final String ICE_CURRENCY = "ICE_CURRENCY";
  public static final String ICE_RUSSELL = "ICE_RUSSELL";
  public static final String EUREX = "EUREX";
  public static final String ALWAYS = "ALWAYS";
  public static final String US_STOCK = "US_STOCK";

  private static final TimeZone CHICAGO = TimeZone.getTimeZone("America/Chicago");
  private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
  private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
  private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
  private static final Map<String, TradingHours> all = new HashMap<>();

  static {
    add(CME_EQUITY, CHICAGO, "17:00", "16:00", "08:30", "15:15");
    add(CME_ENERGY, CHICAGO, "17:00", "16:00", "08:00", "13:30");
    add(CME_METALS, CHICAGO, "17:00", "16:00", "07:20", "12:30");
    add(CME_CURRENCY, CHICAGO, "17:00", "16:00", "07:20", "14:00");
    add(CME_INTEREST, CHICAGO, "17:00", "16:00", "07:20", "14:00");
    add(CME_AGRICULTURE, CHICAGO, "19:00", "13:20", "08:30", "13:20");
    add(CME_WHEAT, CHICAGO, "19:00", "13:20", "08:30", "13:20");
    add(CME_FARM, CHICAGO, "08:30", "13:05", "08:30", "13:05");
    add(CME_CRYPTO, CHICAGO, "17:00", "16:00", "08:30", "15:00");
    add(BRENT_CRUDE, LONDON, "01:00", "23:00", "08:00", "19:30");
    add(ICE_COCOA, NEW_YORK, "04:45", "13:30", "04:45", "13:30");
    add(ICE_COFFEE, NEW_YORK, "04:15", "13:30", "04:15", "13:30");
    add(ICE_COTTON2, NEW_YORK, "21:00", "14:20", "09:00", "14:20");
    add(ICE_SUGAR11, NEW_YORK, "03:30", "13:00", "03:30", "13:00");
    add(ICE_FCOJ_A, NEW_YORK, "08:00", "14:00", "08:00", "14:00");
    add(ICE_CURRENCY, NEW_YORK, "20:00", "17:00", "08:20", "15:00");
    add(ICE_RUSSELL, NEW_YORK, "20:00", "18:00", "09:30", "16:15");
    add(EUREX, BERLIN, "01:10", "22:00", "09:00", "17:30");
    add(US_STOCK, NEW_YORK, "09:30", "16:00", "09:30", "16:00");
    TradingHours h = add(ALWAYS, TimeZone.getTimeZone("UTC"), "00:00", "00:00", "00:00", "00:00");
    h.everyDay = true;
  }

  private static TradingHours add(String name, TimeZone tz, String open, String close, String rthOpen, String rthClose) {
    TradingHours h = new TradingHours(name, tz, minutes(open), minutes(close), minutes(rthOpen), minutes(rthClose));
    all.put(name, h);
    return h;
  }

  private static int minutes(String hhmm) {
    return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
  }

  /** The sessions of the name, or null. */
  public static TradingHours get(String name) { return name == null ? null : all.get(name); }

  private final String name;
  private final TimeZone tz;
  private final int open, close, rthOpen, rthClose;
  private boolean everyDay;

  private TradingHours(String name, TimeZone tz, int open, int close, int rthOpen, int rthClose) {
    this.name = name;
    this.tz = tz;
    this.open = open;
    this.close = close;
    this.rthOpen = rthOpen;
    this.rthClose = rthClose;
  }

  public String getName() { return name; }
  public TimeZone getTimeZone() { return tz; }

  /** True when the time falls in a session (the regular one when rth is set). */
  public boolean isInside(long time, boolean rth) {
    long start = getStartOfDay(time, rth);
    return time >= start && time < getEndOfDay(start, rth);
  }

  /**
   * The close of the trading day the time belongs to; a time after one close and before the next
   * open belongs to the next trading day.
   */
  public long getEndOfDay(long time, boolean rth) {
    int o = rth ? rthOpen : open, c = rth ? rthClose : close;
    if (everyDay && o == c) return at(time, 0, 1);
    Calendar cal = day(time);
    int now = minuteOfDay(time);
    int dayOffset = (o > c && now >= c) ? 1 : (o <= c && now >= c ? 1 : 0);
    cal.add(Calendar.DATE, dayOffset);
    skipWeekend(cal);
    cal.set(Calendar.HOUR_OF_DAY, c / 60);
    cal.set(Calendar.MINUTE, c % 60);
    return cal.getTimeInMillis();
  }

  /** The open of the trading day that follows the one the time belongs to. */
  public long getStartOfNextDay(long time, boolean rth) {
    return getStartOfDay(getEndOfDay(time, rth) + 1, rth);
  }

  /** The open of the trading day the time belongs to. */
  public long getStartOfDay(long time, boolean rth) {
    int o = rth ? rthOpen : open, c = rth ? rthClose : close;
    if (everyDay && o == c) return at(time, 0, 0);
    long end = getEndOfDay(time, rth);
    Calendar cal = day(end);
    if (o > c) {
      // The session opens the evening before its close, or the Sunday before a Monday close.
      cal.add(Calendar.DATE, -1);
      if (!everyDay && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) cal.add(Calendar.DATE, -1);
    }
    cal.set(Calendar.HOUR_OF_DAY, o / 60);
    cal.set(Calendar.MINUTE, o % 60);
    return cal.getTimeInMillis();
  }

  /**
   * The start of the evening session that opens after the trading day holding the time closes:
   * the next day's open, weekends not skipped (a day less gives the evening before the day).
   */
  public long getStartOfEveningSession(long time) {
    return getStartOfDay(time, false) + 24 * 3600 * 1000L;
  }

  private void skipWeekend(Calendar cal) {
    if (everyDay) return;
    while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
      cal.add(Calendar.DATE, 1);
  }

  private Calendar day(long time) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(time);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }

  private long at(long time, int minute, int addDays) {
    Calendar cal = day(time);
    cal.add(Calendar.DATE, addDays);
    cal.set(Calendar.MINUTE, minute);
    return cal.getTimeInMillis();
  }

  private int minuteOfDay(long time) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(time);
    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
  }

  @Override
  public String toString() { return name; }
}
