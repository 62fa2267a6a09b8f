// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

/**
 * Answers and live data of an REngine session. Every call comes from the session's callback
 * thread, one at a time, in the order the exchange produced them. The calls the simulated
 * exchange never makes are marked.
 */
public interface RCallbacks {
  // Accounts and routes
  void onAccountList(RAccount[] accounts);
  void onTradeRouteList(RTradeRoute[] routes);
  void onTradeRoute(RTradeRoute route);
  /** Account totals (symbol null) and positions, after a fill and as open P&L moves. */
  void onPnlUpdate(RPnlInfo info);
  void onPnlReplay(RPnlInfo[] infos);
  /** Never sent by the simulated exchange. */
  void onPasswordChange(int rpCode, String rpText);
  /** Never sent by the simulated exchange. */
  void onProductRmsList(RProductRmsInfo[] productInfo);
  /** Never sent by the simulated exchange. */
  void onSodUpdate(RSodReport sodRecord);

  // Reference data
  void onExchangeList(String[] exchanges);
  void onRefData(RRefData rec);
  void onSearch(String requestId, RRefData[] refData);
  void onPriceIncrUpdate(String exchange, String symbol, RPriceIncr[] incrs);
  /** The contracts of an underlying: their reference data, the underlying, their months (yyyyMM) and symbols. */
  void onInstrumentByUnderlying(String requestId, RRefData[] rec, String[] underlyings, String[] dates, String[] futures);
  /** Options of an underlying, or (no records, no dates, one underlying) the futures an underlying lists. */
  void onOptionList(String requestId, RRefData[] rec, String[] underlyings, String[] dates, String[] futures);
  /** Never sent by the simulated exchange. */
  void onBinaryContractList(String requestId, RRefData[] refData);
  /** Never sent by the simulated exchange. */
  void onStrategy(RStrategyLeg[] leg);

  // Market data
  /**
   * One market data item of a subscribed instrument (symbol and exchange are the ids given to
   * mapSymbol / mapExchange). type: RConstants.QUOTE_*; for a level (0 bid, 2 ask) size 0 removes
   * it and quoteCount is its order count; a trade (11) comes with updateType 2 and aggressor
   * 1 buy / 2 sell; numTrades counts the session's trades; sec and usec are the time.
   */
  void onQuote(int type, int updateType, int dataType, int symbol, int exchange, double price, int size, int numTrades, int quoteCount,
               int aggressor, int sec, int usec, long sequence, long batchId);
  void onLimitOrderBook(RLimitOrderBook book);
  /** Never sent by the simulated exchange (settlement comes as quote type 16). */
  void onSettlementPrice(RSettlementPrice price);
  /** Never sent by the simulated exchange. */
  void onMarketMode(String symbol, int exchId, int marketModeId, int startTime, String exchange, String status);
  /** Depth by order: never sent by the simulated exchange (it keeps aggregated depth only). */
  void onDbo(int type, int symbol, int exchange, double price, double triggerPrice, int size, int side, int numOrders, int priority, int priceCode,
             int flags, long date, long sequenceId);
  /** Never sent by the simulated exchange. */
  void onDboRebuildComplete(int symbol, int exchange, double price, int sequenceId);

  // History
  /**
   * One bar or tick of a replay. Bars: timePeriod = start in seconds (daily bars: tradeDate
   * yyyyMMdd), minVolume = number of trades, maxVolume / bidVolume = volume bought / sold at the
   * aggressor's side, openInterest = volume weighted average price, settleOpenInterest = the
   * settlement price of a daily bar. Ticks: close = price, volume = size, maxVolume = size of a
   * buy, bidVolume = size of a sell, usecs = microseconds.
   */
  void onBar(String requestId, String tradeDate, int timePeriod, int usecs, double open, double high, double low, double close,
             int volume, int minVolume, int maxVolume, int bidVolume, double openInterest, double settleOpenInterest);
  /** End of a replay: RConstants.BARS_OK or BARS_NO_DATA. */
  void onBarEnd(String requestId, int rqhcCode);

  // Orders
  void onLineUpdate(RLineInfo info);
  void onStatusReport(ROrderStatusReport report);
  void onFillReport(ROrderFillReport report);
  void onModifyReport(ROrderModifyReport report);
  void onNotModifiedReport(ROrderNotModifiedReport report);
  void onCancelReport(ROrderCancelReport report);
  void onOrderNotCancelled(ROrderNotCancelledReport report);
  void onRejectReport(ROrderRejectReport report);
  void onTriggerReport(ROrderTriggerReport report);
  /** Never sent by the simulated exchange. */
  void onTriggerPulledReport(ROrderReport report);
  /** Never sent by the simulated exchange. */
  void onFailureReport(ROrderFailureReport report);
  /** Never sent by the simulated exchange. */
  void onBustReport(ROrderBustReport report);
  /** Never sent by the simulated exchange. */
  void onTradeCorrectReport(ROrderTradeCorrectReport report);
  /** Never sent by the simulated exchange. */
  void onOtherReport(ROrderReport report);
  void onBracketUpdate(RBracketInfo info);
  void onBracketTierModify(RBracketTierModify info);
  /** Never sent by the simulated exchange. */
  void onBracketReplay(RBracketInfo[] infos);
  void onOpenOrderReplay(RLineInfo[] lines);
  void onOrderReplay(RLineInfo[] lines);
  void onExecutionReplay(ROrderFillReport[] reports);
}
