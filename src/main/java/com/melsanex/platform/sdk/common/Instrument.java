package com.melsanex.platform.sdk.common;

/**
 * A tradable instrument as studies see it: price rounding and formatting, and its sessions.
 */
public interface Instrument {
  /** Rounds a price to the instrument's tick. */
  float round(float price);

  /** Formats a price with the instrument's decimals. */
  String format(float price);

  /** Start of the evening (overnight) session of the trading day that holds the given time. */
  long getStartOfEveningSession(long time);

  /** Open of the trading day that holds the time: its regular session with rth, else its full one. */
  long getStartOfDay(long time, boolean rth);

  /** Close of the trading day that holds the time. */
  long getEndOfDay(long time, boolean rth);

  /** True when the time falls in a session (the regular one with rth). */
  boolean isInsideTradingHours(long time, boolean rth);
}
