package com.melsanex.platform.service;

/**
 * The last best bid and ask of an instrument as a service received them, for updates (such as
 * trades) that do not carry them. NaN is not yet received.
 */
public class QuoteState {
  public float bidPrice = Float.NaN, bidSize = Float.NaN, askPrice = Float.NaN, askSize = Float.NaN;
}
