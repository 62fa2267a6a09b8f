package com.melsanex.platform.sdk.order_mgmt;

import com.melsanex.platform.sdk.common.Instrument;

/**
 * One execution on an account, as the trade history keeps it.
 */
public interface Trade {
  String getId();
  String getOrderId();
  String getAccountId();
  Instrument getInstrument();
  long getTime();
  boolean isBuy();
  boolean isEntry();
  float getQuantity();
  float getPrice();
  double getPnl();
  double getCommission();
}
