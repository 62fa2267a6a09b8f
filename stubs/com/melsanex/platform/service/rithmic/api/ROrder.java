// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/**
 * An order to send or modify. type, action and duration take the RConstants names. Prices are
 * prices (not ticks); trigger is the stop or touch price. A trailing stop (trail) follows the
 * market trailTicks away.
 */
public class ROrder {
  public String accountId;
  public String exchange;
  public String symbol;
  public String tradeRoute;
  /** Empty or the client id when sending; the exchange's order number when modifying. */
  public String orderNum;
  public String type;
  public String action;
  public String duration;
  /** Free text echoed in every report of the order. */
  public String tag;
  public double limit;
  public double trigger;
  public int qty;
  /** Quantity shown in the book; 0 = all. */
  public int maxShowQty;
  public boolean trail;
  public int trailTicks;
  public int trailPriceId;
  /** Instrument whose trades trigger an MIT or LIT order. */
  public String triggerExchange;
  public String triggerSymbol;
}
