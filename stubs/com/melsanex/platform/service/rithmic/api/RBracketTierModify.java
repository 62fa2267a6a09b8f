// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A target (target = true) or stop tier of the bracket of order orderNum moved to ticks. */
public class RBracketTierModify {
  public String orderNum;
  public boolean target;
  public int ticks;
}
