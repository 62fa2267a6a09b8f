// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** One target or stop tier of a bracket: its quantity, the part released as an order, and its distance in ticks. */
public class RBracketTier {
  public int qty;
  public int qtyReleased;
  public int ticks;
}
