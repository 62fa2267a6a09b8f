/*
 * One order in a depth level's queue, known by an exchange order id, with a size that can change.
 * getQuantity and getSize give the same value; DboEntry builds the id from time and sequence.
 */
package com.melsanex.platform.service;

import com.melsanex.platform.sdk.common.DOMOrder;

/**
 * One order in the queue of a depth level (order-by-order depth).
 */
public class LevelOrder implements DOMOrder {
  private final String exchangeOrderId;
  private float size;

  public LevelOrder(String exchangeOrderId, float size) {
    this.exchangeOrderId = exchangeOrderId;
    this.size = size;
  }

  @Override public String getExchangeOrderId() { return exchangeOrderId; }
  @Override public float getQuantity() { return size; }
  public float getSize() { return size; }
  public void setSize(float size) { this.size = size; }

  @Override
  public String toString() { return "LevelOrder[" + exchangeOrderId + " " + size + "]"; }
}
