// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A route orders take to an exchange. status is "UP" while the route takes orders. */
public class RTradeRoute {
  public String tradeRoute;
  public String exchange;
  public String fcmId;
  public String ibId;
  public String type;
  public String status;

  @Override
  public String toString() {
    return "RTradeRoute[" + tradeRoute + " " + exchange + " " + fcmId + "/" + ibId + " " + type + " " + status + "]";
  }
}
