// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/**
 * Position and P&L of an account in one instrument, or the account totals when symbol is null.
 * A value is meant only when its use flag is 2 (RConstants.VALUE_SET). Money in the account currency.
 */
public class RPnlInfo {
  public String accountId;
  public String symbol;
  public String exchange;
  public long position;
  public double avgOpenFillPrice;
  public double openPnl;
  public double closedPnl;
  public double accountBalance;
  public double cashOnHand;
  public double marginBalance;
  public double availableBuyingPower;
  public double reservedBuyingPower;
  public double usedBuyingPower;
  public int usePosition;
  public int useAvgOpenFillPrice;
  public int useOpenPnl;
  public int useClosedPnl;
  public int useAccountBalance;
  public int useCashOnHand;
  public int useMarginBalance;
  public int useAvailableBuyingPower;
  public int useReservedBuyingPower;
  public int useUsedBuyingPower;

  @Override
  public String toString() {
    if (symbol == null)
      return "RPnlInfo[" + accountId + " balance=" + accountBalance + " cash=" + cashOnHand + " open=" + openPnl + " closed=" + closedPnl
          + " margin=" + marginBalance + " available=" + availableBuyingPower + "]";
    return "RPnlInfo[" + accountId + " " + symbol + "." + exchange + " pos=" + position + " avg=" + avgOpenFillPrice + " open=" + openPnl + " closed=" + closedPnl + "]";
  }
}
