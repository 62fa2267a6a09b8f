package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.TIF;

import app.chartwindow.OrderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * An exit strategy waiting on entry orders. Until an entry fills, its stops and targets show as
 * placeholder orders; when one fills, the placeholders go and the strategy is executed for the
 * filled quantity at the fill price.
 */
public class ExitTrigger {
  private final ExitStrategy strategy;
  private final List<String> orderIds;
  private final List<MWOrder> placeholders = new ArrayList<>();
  private String accountId;
  private Ticker ticker;
  private OrderContext container;
  private float quantity;
  private TIF tif;

  public ExitTrigger(ExitStrategy strategy, List orderIds) {
    this.strategy = strategy;
    this.orderIds = new ArrayList<>(orderIds);
  }

  public ExitStrategy getStrategy() { return strategy; }
  public List<String> getOrderIds() { return orderIds; }
  public String getAccountID() { return accountId; }
  public void setAccountID(String id) { accountId = id; }
  public Ticker getTicker() { return ticker; }
  public void setTicker(Ticker t) { ticker = t; }
  public OrderContext getContainer() { return container; }
  public void setContainer(OrderContext c) { container = c; }
  public float getQuantity() { return quantity; }
  public void setQuantity(float q) { quantity = q; }
  public TIF getTif() { return tif; }
  public void setTif(TIF t) { tif = t; }

  public boolean isFor(String orderId) { return orderIds.contains(orderId); }

  /** Rebuilds the placeholder stops and targets of the entries that have not filled. */
  public synchronized void updatePlaceholderOrders() {
    removePlaceholders();
    for (String id : orderIds) {
      MWOrder entry = OrderDirectory.findOrder(id);
      if (entry == null || entry.isFilled() || entry.isCancelled()) continue;
      for (MWOrder o : (List<MWOrder>)strategy.createPlaceHolderOrders(entry)) {
        o.setExitStrategy(true);
        OrderDirectory.createOrder(o);
        placeholders.add(o);
      }
    }
  }

  private void removePlaceholders() {
    for (MWOrder o : placeholders) OrderDirectory.removeOrder(o);
    placeholders.clear();
  }

  /** The entry filled: the placeholders go and the strategy places the real exits. */
  public synchronized void entryFilled(MWOrder entry) {
    removePlaceholders();
    float qty = Math.abs(entry.getFilled() != 0 ? entry.getFilled() : entry.getQuantity());
    float price = entry.getAvgFillPrice() != 0 ? entry.getAvgFillPrice() : entry.getTriggerPrice();
    // The exits close the entry: a filled buy is closed by sells.
    strategy.execute(container, entry.getTicker(), Util.isEmpty(accountId) ? entry.getAccountID() : accountId, entry.isBuy(), price, qty, tif);
  }

  /** The entry was cancelled: its placeholders go. */
  public synchronized void entryCancelled() {
    removePlaceholders();
  }
}
