// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** One profit target or stop of a bracket: quantity and distance in ticks from the fill price. */
public class RTargetStop {
  public int qty;
  public int ticks;
}
