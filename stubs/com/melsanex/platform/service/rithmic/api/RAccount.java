// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** An account of the logged in user. Money in the account currency. */
public class RAccount {
  public String id;
  public String fcmId;
  public String status;
  public double cashOnHand;
  public double minAccountBalance;
  public double minMarginBalance;
  public double lossLimit;
  /** Most contracts the account may be long (buyLimit) or short (sellLimit), working orders included. */
  public int buyLimit;
  public int sellLimit;
}
