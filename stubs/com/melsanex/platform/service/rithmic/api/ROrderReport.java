// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A report on an order; the subclasses say what happened. */
public class ROrderReport {
  /** One of the RConstants.REPORT_* names. */
  public String reportType;
  public String reportId;
  public String orderNum;
  public String exchOrdId;
  public String tag;
  public String acctId;
  public String symbol;
  public String exchange;
  public String buySellType;
  public String orderDuration;
  /** Reason of a rejection or refusal. */
  public String text;
  public double priceToFill;
  public double triggerPrice;
  public double avgFillPrice;
  public int totalFilled;
  public int totalUnfilled;
  public int seconds;
  public int usecs;

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + reportType + " #" + reportId + " order=" + orderNum + " " + acctId + " " + buySellType + " " + symbol + "." + exchange
        + " lmt=" + priceToFill + " trg=" + triggerPrice + " filled=" + totalFilled + " unfilled=" + totalUnfilled + " avg=" + avgFillPrice
        + (text == null ? "" : " text=" + text) + " tag=" + tag + "]";
  }
}
