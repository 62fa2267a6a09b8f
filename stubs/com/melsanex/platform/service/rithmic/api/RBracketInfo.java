// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** The targets and stops attached to order orderNum. update is set by the receiver. */
public class RBracketInfo {
  public String orderNum;
  public boolean update;
  public boolean trailingStop;
  public RBracketTier[] targets;
  public RBracketTier[] stops;
}
