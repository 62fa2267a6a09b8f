package com.melsanex.platform.databean;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action on a working order that waits for the market to reach a price. BREAK_EVEN moves a stop
 * to a new price (near the entry) once the last price reaches the trigger: a sell stop when the
 * price rises to it, a buy stop when it falls to it.
 */
public class OrderAction implements PropertyChangeListener {
  public enum ActionType { BREAK_EVEN }

  private final ActionType type;
  private final MWOrder order;
  private final float triggerPrice, newPrice;
  private Ticker ticker;
  private boolean done;

  public OrderAction(ActionType type, MWOrder order, float triggerPrice, float newPrice) {
    this.type = type;
    this.order = order;
    this.triggerPrice = triggerPrice;
    this.newPrice = newPrice;
  }

  public ActionType getType() { return type; }
  public MWOrder getOrder() { return order; }
  public float getTriggerPrice() { return triggerPrice; }
  public float getNewPrice() { return newPrice; }
  public boolean isDone() { return done; }

  /** Starts watching the ticker's last price. */
  public void activate(Ticker ticker) {
    this.ticker = ticker;
    ticker.addPropertyChangeListener("lastPrice", this);
    check(ticker.getLastPrice());
  }

  public void deactivate() {
    if (ticker != null) ticker.removePropertyChangeListener("lastPrice", this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getNewValue() instanceof Number) check(((Number)evt.getNewValue()).floatValue());
  }

  private synchronized void check(float last) {
    if (done || !order.getInstrument().isValueValid(last)) return;
    if (order.isFilled() || order.isCancelled()) {
      done = true;
      deactivate();
      return;
    }
    boolean reached = order.isSell() ? last >= triggerPrice : last <= triggerPrice;
    if (!reached) return;
    done = true;
    deactivate();
    if (type == ActionType.BREAK_EVEN) {
      // A trailing stop's aux price is its distance from the market: its stop price moves.
      if (order.isTrail()) order.setTrailStopPrice(newPrice);
      else order.setAdjustedAuxPrice(newPrice);
      if (order.isTriggerLimit()) order.setAdjustedLimitPrice(newPrice);
      // Sent off the quote's thread: the service waits for the broker's answer, which comes on it.
      AsyncRunner.execute(() -> {
        try { ServiceHome.modifyOrder(order); }
        catch (Exception e) { Util.log.warning("OrderAction::check() break even failed: " + e.getMessage()); }
      });
    }
  }
}
