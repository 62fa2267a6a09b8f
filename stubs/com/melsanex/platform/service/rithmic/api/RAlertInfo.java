// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** A connection alert. */
public class RAlertInfo {
  public int type;
  public int connectionId;
  public String message;
  public String codeStr;

  @Override
  public String toString() {
    return "RAlertInfo[type=" + type + " connection=" + connectionId + " message=" + message + " code=" + codeStr + "]";
  }
}
