package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;

import static com.melsanex.platform.service.rithmic.api.RConstants.*;

/**
 * Translation between the engine's words (order types, sides, durations, statuses, instrument
 * types, times) and the program's enums. The words are the engine's (RConstants).
 */
public class RithmicUtil {

  /**
   * The status of an order line: "open pending" is PENDING_NEW; "open" and "trigger pending" are
   * SUBMITTED; "modify pending" PENDING_REPLACE; "cancel pending" PENDING_CANCEL; "complete" is
   * FILLED or CANCELED by its completion reason. A rejection is told by its reject report (which
   * flags the order rejected), so its line, like an unknown status, is RECEIVED: nothing to apply.
   */
  public static OrderStatus toOrderStatus(String status, String completionReason) {
    if (status == null) return OrderStatus.RECEIVED;
    switch (status.trim().toLowerCase()) {
      case STATUS_OPEN_PENDING: return OrderStatus.PENDING_NEW;
      case STATUS_OPEN:
      case STATUS_TRIGGER_PENDING: return OrderStatus.SUBMITTED;
      case STATUS_MODIFY_PENDING: return OrderStatus.PENDING_REPLACE;
      case STATUS_CANCEL_PENDING: return OrderStatus.PENDING_CANCEL;
      case STATUS_COMPLETE:
        if (REASON_FILL.equalsIgnoreCase(completionReason)) return OrderStatus.FILLED;
        if (REASON_REJECT.equalsIgnoreCase(completionReason)) return OrderStatus.RECEIVED;
        return OrderStatus.CANCELED;
      default: return OrderStatus.RECEIVED;
    }
  }

  /** Milliseconds of a time in seconds and microseconds. */
  public static long toTimestamp(int seconds, int usecs) {
    return seconds * 1000L + usecs / 1000;
  }

  public static OrderAction toOrderAction(String side) {
    return SELL.equalsIgnoreCase(side) || "SELL".equalsIgnoreCase(side) ? OrderAction.SELL : OrderAction.BUY;
  }

  public static String toRithmicAction(OrderAction action) {
    return action == OrderAction.SELL ? SELL : BUY;
  }

  /** The program's time in force of a duration; DAY when unknown. */
  public static TIF toTif(String duration) {
    if (duration == null) return TIF.DAY;
    switch (duration.trim().toUpperCase()) {
      case DURATION_GTC: return TIF.GTC;
      case DURATION_IOC: return TIF.IOC;
      case DURATION_FOK: return TIF.FOK;
      default: return TIF.DAY;
    }
  }

  public static String toRithmicDuration(TIF tif) {
    if (tif == null) return DURATION_DAY;
    switch (tif) {
      case GTC: return DURATION_GTC;
      case IOC: return DURATION_IOC;
      case FOK:
      case FOC: return DURATION_FOK;
      default: return DURATION_DAY;
    }
  }

  /** The program's order type of an engine order type, or null when unknown. */
  public static OrderType toOrderType(String type) {
    if (type == null) return null;
    switch (type.trim().toUpperCase()) {
      case ORDER_MARKET: return OrderType.MKT;
      case ORDER_LIMIT: return OrderType.LMT;
      case ORDER_STOP_MARKET: return OrderType.STP;
      case ORDER_STOP_LIMIT: return OrderType.STPLMT;
      case ORDER_MARKET_IF_TOUCHED: return OrderType.MIT;
      case ORDER_LIMIT_IF_TOUCHED: return OrderType.LIT;
      default: return null;
    }
  }

  /** The engine's order type; a trailing stop is a stop market order sent with its trail set. */
  public static String toRithmicType(OrderType type) {
    if (type == null) return ORDER_MARKET;
    switch (type) {
      case LMT: return ORDER_LIMIT;
      case STP:
      case TRAIL: return ORDER_STOP_MARKET;
      case STPLMT: return ORDER_STOP_LIMIT;
      case MIT: return ORDER_MARKET_IF_TOUCHED;
      case LIT: return ORDER_LIMIT_IF_TOUCHED;
      default: return ORDER_MARKET;
    }
  }

  public static InstrumentType toInstrumentType(String type) {
    if (INSTRUMENT_FUTURE_OPTION.equalsIgnoreCase(type)) return InstrumentType.FUTURE_OPTION;
    if (INSTRUMENT_FUTURE_STRATEGY.equalsIgnoreCase(type)) return InstrumentType.SPREAD;
    return InstrumentType.FUTURE;
  }
}
