// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A settlement price. */
public class RSettlementPrice {
  public String symbol;
  public String exchange;
  public double price;
}
