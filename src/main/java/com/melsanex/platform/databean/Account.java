package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.Util;

/**
 * A trading account of a connection: its id and name, currency, balances and limits as the broker
 * reports them. Each change is told to the property listeners.
 */
public class Account extends DataBean {
  private final String accountId;
  private String accountName, baseCurrency, type, fcmId, status;
  private boolean useAccountName, hedging;
  private double balance, cashBalance, netLiquidationValue, marginBalance, buyingPower, reservedBuyingPower, usedBuyingPower;
  private double closed, open, minimumBalance, minimumMarginBalance, lossLimit, buyLimit, sellLimit;

  public Account(String accountId) {
    this.accountId = accountId;
  }

  public String getAccountID() { return accountId; }
  @Override public String getKey() { return accountId; }

  /** The account name when the broker names its accounts and one is set; else the id. */
  public String getDisplayName() { return useAccountName && !Util.isEmpty(accountName) ? accountName : accountId; }
  public String getAccountName() { return accountName; }
  public void setAccountName(String n) { accountName = n; }
  public void setUseAccountName(boolean b) { useAccountName = b; }

  public String getBaseCurrency() { return Util.isEmpty(baseCurrency) ? "USD" : baseCurrency; }
  public void setBaseCurrency(String c) { baseCurrency = c; }
  /** The broker's kind of account (e.g. "SPOT", "MARGIN"). */
  public String getType() { return type; }
  public void setType(String t) { type = t; }
  public String getFcmId() { return fcmId; }
  public void setFcmId(String f) { fcmId = f; }
  public String getStatus() { return status; }
  public void setStatus(String s) { status = s; }

  /** A hedging account keeps long and short positions of one instrument apart. */
  public boolean isHedging() { return hedging; }
  public void setHedging(boolean h) { hedging = h; }
  /** Accounts of a replay session have ids starting "REPLAY-". */
  public boolean isReplay() { return accountId != null && accountId.startsWith("REPLAY-"); }
  /** The platform's own simulated account. */
  public boolean isSimulatedAccount() { return Util.compare(accountId, "simulated"); }

  public double getBalance() { return balance; }
  public void setBalance(double v) { double o = balance; balance = v; firePropertyChange("balance", o, v); }
  public double getCashBalance() { return cashBalance; }
  public void setCashBalance(double v) { double o = cashBalance; cashBalance = v; firePropertyChange("cashBalance", o, v); }
  public double getNetLiquidationValue() { return netLiquidationValue; }
  public void setNetLiquidationValue(double v) { double o = netLiquidationValue; netLiquidationValue = v; firePropertyChange("netLiquidationValue", o, v); }
  public double getMarginBalance() { return marginBalance; }
  public void setMarginBalance(double v) { double o = marginBalance; marginBalance = v; firePropertyChange("marginBalance", o, v); }
  public double getBuyingPower() { return buyingPower; }
  public void setBuyingPower(double v) { double o = buyingPower; buyingPower = v; firePropertyChange("buyingPower", o, v); }
  public double getReservedBuyingPower() { return reservedBuyingPower; }
  public void setReservedBuyingPower(double v) { reservedBuyingPower = v; }
  public double getUsedBuyingPower() { return usedBuyingPower; }
  public void setUsedBuyingPower(double v) { usedBuyingPower = v; }
  /** Closed (realized) P&L of the day. */
  public double getClosed() { return closed; }
  public void setClosed(double v) { double o = closed; closed = v; firePropertyChange("closed", o, v); }
  /** Open (unrealized) P&L. */
  public double getOpen() { return open; }
  public void setOpen(double v) { double o = open; open = v; firePropertyChange("open", o, v); }
  public double getMinimumBalance() { return minimumBalance; }
  public void setMinimumBalance(double v) { minimumBalance = v; }
  public double getMinimumMarginBalance() { return minimumMarginBalance; }
  public void setMinimumMarginBalance(double v) { minimumMarginBalance = v; }
  public double getLossLimit() { return lossLimit; }
  public void setLossLimit(double v) { lossLimit = v; }
  public double getBuyLimit() { return buyLimit; }
  public void setBuyLimit(double v) { buyLimit = v; }
  public double getSellLimit() { return sellLimit; }
  public void setSellLimit(double v) { sellLimit = v; }

  @Override
  public boolean equals(Object o) { return o instanceof Account && Util.compare(accountId, ((Account)o).accountId); }

  @Override
  public int hashCode() { return accountId == null ? 0 : accountId.hashCode(); }

  @Override
  public String toString() { return getDisplayName(); }
}
