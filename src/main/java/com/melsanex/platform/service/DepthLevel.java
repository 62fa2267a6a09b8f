package com.melsanex.platform.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One price level of a depth book: price, size and order count, and with order-by-order depth the
 * queue of orders resting there (whose sizes add up to the displayed size).
 */
public class DepthLevel {
  private final float price;
  private final int priceInt;
  private final boolean ask;
  private float size, volume;
  private int count, orderCount;
  private long timestamp;
  private final List<LevelOrder> orders = new ArrayList<>();

  public DepthLevel(float price, int priceInt, float size, boolean ask) {
    this.price = price;
    this.priceInt = priceInt;
    this.size = size;
    this.ask = ask;
  }

  public float getPrice() { return price; }
  /** The price as a whole number of ticks. */
  public int getPriceInt() { return priceInt; }
  public boolean isAsk() { return ask; }
  public float getSize() { return size; }
  public void setSize(float size) { this.size = size; }
  public float getVolume() { return volume; }
  public void setVolume(float volume) { this.volume = volume; }
  public int getCount() { return count; }
  public void setCount(int count) { this.count = count; }
  public int getOrderCount() { return orderCount; }
  public void setOrderCount(int n) { orderCount = n; }
  public long getTimestamp() { return timestamp; }
  public void setTimestamp(long t) { timestamp = t; }

  /** The orders in the queue, first in line first. */
  public synchronized List getOrders() { return new ArrayList<>(orders); }

  /** The size of the queued orders, or the reported size when the queue is not known. */
  public synchronized float getDisplaySize() {
    if (orders.isEmpty()) return size;
    float s = 0;
    for (LevelOrder o : orders) s += o.getSize();
    return s;
  }

  /** Adds an order to the queue (or updates the size of one already there), in queue order. */
  public synchronized void addEntry(DboEntry e) {
    int i = orders.indexOf(e);
    if (i >= 0) orders.get(i).setSize(e.getSize());
    else {
      orders.add(e);
      sortQueue();
    }
  }

  public synchronized void removeEntry(DboEntry e) { orders.remove(e); }

  /** Takes over the queue of a level rebuilt on its own. */
  public synchronized void merge(DepthLevel other) {
    if (other == null || other == this) return;
    for (Object o : other.getOrders()) {
      LevelOrder lo = (LevelOrder)o;
      int i = orders.indexOf(lo);
      if (i >= 0) orders.get(i).setSize(lo.getSize());
      else orders.add(lo);
    }
    sortQueue();
    if (other.orderCount > 0) orderCount = other.orderCount;
    if (other.timestamp > timestamp) timestamp = other.timestamp;
  }

  private void sortQueue() {
    boolean allDbo = true;
    for (LevelOrder o : orders) if (!(o instanceof DboEntry)) { allDbo = false; break; }
    if (allDbo) Collections.sort((List)orders);
  }

  @Override
  public String toString() { return (ask ? "ask " : "bid ") + price + " x " + size; }
}
