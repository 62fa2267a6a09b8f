// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A snapshot of the aggregated book: one entry a price level, best first. */
public class RLimitOrderBook {
  public String symbol;
  public String exchange;
  public double[] bidPrices;
  public int[] bidSizes;
  public int[] bidNumOrders;
  public double[] askPrices;
  public int[] askSizes;
  public int[] askNumOrders;
}
