// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** Part or all of the order traded: fillSize at fillPrice. */
public class ROrderFillReport extends ROrderReport {
  public int fillSize;
  public double fillPrice;

  @Override
  public String toString() {
    return super.toString() + "[fill " + fillSize + " @ " + fillPrice + "]";
  }
}
