/*
 * Extends a ticker canvas entry with ask and bid prices and a stale flag; they start at zero and
 * false and are package-private, so code in this package sets them directly.
 */
package com.melsanex.platform.service.rithmic;

import event.TickerCanvas;

class RithmicQuote extends TickerCanvas {
  @Override
  public boolean isStale() { return stale; }

  float askPrice, bidPrice;
  boolean stale = false;

  @Override
  public float getAskPrice() {
    return askPrice;
  }

  @Override
  public float getBidPrice() {
    return bidPrice;
  }

  RithmicQuote(float price, float size, long timestamp) {
    super(price, size, timestamp);
  }

}
