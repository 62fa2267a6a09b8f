// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/**
 * The words the simulated exchange takes and sends: order types, sides, durations, order statuses
 * and completion reasons, instrument types, report types, alert and quote codes.
 */
public final class RConstants {
  private RConstants() {}

  // ROrder.type and RLineInfo.orderType
  public static final String ORDER_MARKET = "MKT";
  public static final String ORDER_LIMIT = "LMT";
  public static final String ORDER_STOP_MARKET = "STP MKT";
  public static final String ORDER_STOP_LIMIT = "STP LMT";
  public static final String ORDER_MARKET_IF_TOUCHED = "MIT";
  public static final String ORDER_LIMIT_IF_TOUCHED = "LIT";

  // ROrder.action, RLineInfo.buySellType and ROrderReport.buySellType
  public static final String BUY = "B";
  public static final String SELL = "S";

  // ROrder.duration, RLineInfo.orderDuration and ROrderReport.orderDuration
  public static final String DURATION_DAY = "DAY";
  public static final String DURATION_GTC = "GTC";
  public static final String DURATION_IOC = "IOC";
  public static final String DURATION_FOK = "FOK";

  // RLineInfo.status: the life of an order is
  // open pending -> open | trigger pending -> (modify pending | cancel pending) -> complete
  /** Received, not yet working. */
  public static final String STATUS_OPEN_PENDING = "open pending";
  /** Working in the book. */
  public static final String STATUS_OPEN = "open";
  /** A stop or touch order waiting for its trigger price. */
  public static final String STATUS_TRIGGER_PENDING = "trigger pending";
  /** A change was asked for and is being made. */
  public static final String STATUS_MODIFY_PENDING = "modify pending";
  /** A cancel was asked for and is being made. */
  public static final String STATUS_CANCEL_PENDING = "cancel pending";
  /** Done; RLineInfo.completionReason says how. */
  public static final String STATUS_COMPLETE = "complete";

  // RLineInfo.completionReason of a complete order (null before)
  public static final String REASON_FILL = "Fill";
  public static final String REASON_CANCEL = "Cancel";
  public static final String REASON_REJECT = "Reject";

  // RRefData.instrumentType
  public static final String INSTRUMENT_FUTURE = "Future";
  public static final String INSTRUMENT_FUTURE_OPTION = "Future Option";
  public static final String INSTRUMENT_FUTURE_STRATEGY = "Future Strategy";

  // ROrderReport.reportType
  public static final String REPORT_STATUS = "status";
  public static final String REPORT_FILL = "fill";
  public static final String REPORT_MODIFY = "modify";
  public static final String REPORT_NOT_MODIFIED = "not modified";
  public static final String REPORT_CANCEL = "cancel";
  public static final String REPORT_NOT_CANCELLED = "not cancelled";
  public static final String REPORT_REJECT = "reject";
  public static final String REPORT_TRIGGER = "trigger";

  /** RPnlInfo use flags: the value is set. */
  public static final int VALUE_SET = 2;

  // RAlertInfo.type and connectionId
  public static final int ALERT_LOGIN_COMPLETE = 4;
  public static final int ALERT_LOGIN_FAILED = 5;
  public static final int CONNECTION_MARKET_DATA = 1;
  public static final int CONNECTION_TRADING = 2;

  /** onBarEnd codes: the bars were sent; no such instrument or nothing in the range. */
  public static final int BARS_OK = 0;
  public static final int BARS_NO_DATA = 7;
  /** RRefData.code of an unknown instrument. */
  public static final int REF_NOT_FOUND = 7;

  // onQuote types
  public static final int QUOTE_BID_LEVEL = 0;
  public static final int QUOTE_BEST_BID = 1;
  public static final int QUOTE_ASK_LEVEL = 2;
  public static final int QUOTE_BEST_ASK = 3;
  public static final int QUOTE_OPEN = 4;
  public static final int QUOTE_HIGH = 5;
  public static final int QUOTE_LOW = 6;
  public static final int QUOTE_CLOSE = 7;
  public static final int QUOTE_VOLUME = 9;
  public static final int QUOTE_TRADE = 11;
  public static final int QUOTE_OPEN_INTEREST = 15;
  public static final int QUOTE_SETTLEMENT = 16;
  // onQuote updateType: state on subscribing, change as it happens
  public static final int UPDATE_SNAPSHOT = 1;
  public static final int UPDATE_LIVE = 2;
  // onQuote aggressor of a trade
  public static final int AGGRESSOR_BUY = 1;
  public static final int AGGRESSOR_SELL = 2;
}
