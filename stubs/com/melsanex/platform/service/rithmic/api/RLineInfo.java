// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** The state of one order (status and completionReason take the RConstants names). */
public class RLineInfo {
  public String orderNum;
  /** Order number of the parent whose bracket placed this order, else null. */
  public String originalOrderNum;
  public String exchOrdId;
  public String tag;
  public String accountId;
  public String symbol;
  public String exchange;
  public String tradeRoute;
  public String orderType;
  public String buySellType;
  public String orderDuration;
  public String status;
  public String completionReason;
  public int quantityToFill;
  public int filled;
  public int unfilled;
  public int maxShowQty;
  public int trailByTicks;
  public double priceToFill;
  public double triggerPrice;
  public double avgFillPrice;
  /** Time of the last change. */
  public int seconds;
  public int usecs;

  @Override
  public String toString() {
    return "RLineInfo[" + orderNum + " " + accountId + " " + buySellType + " " + quantityToFill + " " + symbol + "." + exchange + " " + orderType
        + " lmt=" + priceToFill + " trg=" + triggerPrice + " " + orderDuration + " status=" + status + "/" + completionReason
        + " filled=" + filled + " avg=" + avgFillPrice + " tag=" + tag + (originalOrderNum == null ? "" : " parent=" + originalOrderNum) + "]";
  }
}
