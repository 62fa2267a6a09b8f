// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/** Reference data of one instrument. code 0 = found; any other code = no such instrument. */
public class RRefData {
  public int code;
  public String symbol;
  public String exchange;
  /** One of the RConstants.INSTRUMENT_* names. */
  public String instrumentType;
  public String currency;
  /** Currency value of a price move of 1.0. */
  public double singlePointValue;
  public String underlying;
  public String productCode;
  public double strikePrice;
  /** Last trading day, yyyyMMdd. */
  public String expiration;
  public String description;
  public String putCallIndicator;

  @Override
  public String toString() {
    return "RRefData[code=" + code + " " + symbol + "." + exchange + " " + instrumentType + " " + productCode + " exp=" + expiration + " pv=" + singlePointValue + " " + description + "]";
  }
}
