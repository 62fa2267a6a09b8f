package com.melsanex.platform.service;

/**
 * A route orders for an exchange can take to the market: its name, the exchange, the clearing firm
 * (fcmId) and introducing broker (ibId) it belongs to, its type and its state (e.g. "UP").
 */
public class TradeRoute {
  private final String tradeRoute, exchange, fcmId, ibId, type;
  private volatile String status;

  public TradeRoute(String tradeRoute, String exchange, String fcmId, String ibId, String type, String status) {
    this.tradeRoute = tradeRoute;
    this.exchange = exchange;
    this.fcmId = fcmId;
    this.ibId = ibId;
    this.type = type;
    this.status = status;
  }

  public String getTradeRoute() { return tradeRoute; }
  public String getExchange() { return exchange; }
  public String getFcmId() { return fcmId; }
  public String getIbId() { return ibId; }
  public String getType() { return type; }
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status = status; }

  @Override
  public String toString() { return tradeRoute + " (" + exchange + ", " + status + ")"; }
}
