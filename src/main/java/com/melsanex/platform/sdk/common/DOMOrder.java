package com.melsanex.platform.sdk.common;

/**
 * One order resting at a price level of the depth book, in queue order.
 */
public interface DOMOrder {
  /** The exchange's id of the order, or null when the feed gives none. */
  String getExchangeOrderId();
  float getQuantity();
}
