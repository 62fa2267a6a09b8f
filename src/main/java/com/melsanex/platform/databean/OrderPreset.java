package com.melsanex.platform.databean;

import bean.DataBean;

/**
 * The order defaults of one instrument: the quantity an order starts with, the step the quantity
 * moves by, and the trade route orders go out on (empty for the account's default).
 */
public class OrderPreset extends DataBean {
  private final MWInstrument instrument;
  private float quantity, quantityInc;
  private String tradeRoute;

  public OrderPreset(MWInstrument instrument) {
    this.instrument = instrument;
  }

  @Override
  public String getKey() { return instrument.getKey(); }

  public MWInstrument getInstrument() { return instrument; }

  public void setQuantity(float quantity) {
    float old = this.quantity;
    this.quantity = quantity;
    firePropertyChange("quantity", old, quantity);
  }

  public void setQuantityInc(float quantityInc) {
    float old = this.quantityInc;
    this.quantityInc = quantityInc;
    firePropertyChange("quantityInc", old, quantityInc);
  }

  public String getTradeRoute() { return tradeRoute; }
}
