package com.melsanex.platform.service;

/**
 * The values a ticker receives from a service, each with the ticker property it updates.
 */
public enum TickType {
  LAST_PRICE("lastPrice"), LAST_SIZE("lastSize"), LAST_TIMESTAMP("lastTimestamp"),
  BID_PRICE("bidPrice"), BID_SIZE("bidSize"), ASK_PRICE("askPrice"), ASK_SIZE("askSize"),
  OPEN("open"), HIGH("high"), LOW("low"), CLOSE("close"), SETTLE("settle"),
  HIGH_PREV_DAY("highPrevDay"), LOW_PREV_DAY("lowPrevDay"),
  VOLUME("dayVolume"), AVG_VOLUME("avgVolume"), YESTERDAY_VOLUME("yesterdayVolume"), OPEN_INTEREST("openInterest");

  private final String property;

  TickType(String property) { this.property = property; }

  public String getProperty() { return property; }

  /** The type updating the ticker property, or null. */
  public static TickType forProperty(String property) {
    for (TickType t : values()) if (t.property.equals(property)) return t;
    return null;
  }
}
