package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.platform.common.Enums.ServiceType;

/**
 * A position of an account in one instrument: signed quantity (negative is short), average price
 * and P&L. An open position's P&L is worked out from the ticker's current price; a closed one
 * keeps the realized P&L the broker reported.
 */
public class Position extends DataBean {
  private final String ticket, accountId, userId;
  private final Ticker ticker;
  private final ServiceType sourceType;
  private final long openTime;
  private boolean open;
  private float quantity, closedQuantity, avgPrice;
  private double pnl, maintenanceMargin, marketValue;

  public Position(String ticket, String accountId, String userId, Ticker ticker, boolean open, ServiceType sourceType) {
    this.ticket = ticket;
    this.accountId = accountId;
    this.userId = userId;
    this.ticker = ticker;
    this.open = open;
    this.sourceType = sourceType;
    this.openTime = System.currentTimeMillis();
  }

  public String getTicket() { return ticket; }
  @Override public String getKey() { return ticket; }
  public String getAccountID() { return accountId; }
  public String getUserId() { return userId; }
  public Ticker getTicker() { return ticker; }
  public MWInstrument getInstrument() { return ticker.getInstrument(); }
  public ServiceType getSourceType() { return sourceType; }
  public long getOpenTime() { return openTime; }

  public float getQuantity() { return quantity; }
  public void setQuantity(float q) { float o = quantity; quantity = q; firePropertyChange("quantity", o, q); }
  public float getClosedQuantity() { return closedQuantity; }
  public void setClosedQuantity(float q) { closedQuantity = q; }
  public float getAvgPrice() { return avgPrice; }
  public void setAvgPrice(float p) { float o = avgPrice; avgPrice = p; firePropertyChange("avgPrice", o, p); }
  public double getPnl() { return pnl; }
  public void setPnl(double p) { double o = pnl; pnl = p; firePropertyChange("pnl", o, p); }
  public double getMaintenanceMargin() { return maintenanceMargin; }
  public void setMaintenanceMargin(double m) { maintenanceMargin = m; }
  public double getMarketValue() { return marketValue; }

  /** Open while it is an open position with a quantity. */
  public boolean isOpen() { return open && quantity != 0; }
  public boolean isClosed() { return !isOpen(); }

  /** Marks the position closed (its quantity is now flat). */
  public void close() {
    open = false;
    firePropertyChange("open", true, false);
  }

  /** P&L of the open quantity at the price the position would close at now. */
  public void updateUnrealizedPnL() {
    if (!isOpen() || avgPrice == 0) return;
    float price = ticker.getCurrentPrice(quantity);
    if (!ticker.isValueValid(price)) return;
    setPnl(getInstrument().calcPnLAndConvert(avgPrice, price, quantity, null));
  }

  /** Value of the open quantity at the last price. */
  public void updateMarketValue() {
    MWInstrument i = getInstrument();
    float price = ticker.getLastPrice();
    if (!ticker.isValueValid(price)) price = avgPrice;
    marketValue = quantity * price / i.getPointSize() * i.getPointValue();
  }

  @Override
  public String toString() {
    return "Position[" + ticket + " " + accountId + " " + getInstrument() + " qty " + quantity + " @ " + avgPrice + " pnl " + pnl + (isOpen() ? "" : " closed") + "]";
  }
}
