package com.melsanex.platform.databean;

import bean.DataBean;

/**
 * One asset held in an account: the amount free to trade ("available") and the amount held by
 * open orders ("held").
 */
public class Balance extends DataBean {
  private final String accountId;
  private final String asset;
  private float available, held;

  public Balance(String accountId, String asset) {
    this.accountId = accountId;
    this.asset = asset;
  }

  @Override
  public String getKey() { return BalanceDirectory.key(accountId, asset); }

  public String getAccountID() { return accountId; }
  public String getAsset() { return asset; }
  public float getAvailable() { return available; }
  public float getHeld() { return held; }

  public void setAvailable(float available) {
    float old = this.available;
    this.available = available;
    firePropertyChange("available", old, available);
  }

  public void setHeld(float held) {
    float old = this.held;
    this.held = held;
    firePropertyChange("held", old, held);
  }
}
