package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

import event.TickerCanvas;

/**
 * One update of a ticker as a service received it: any of best bid/ask, the day's
 * open/high/low/close, volume, open interest, settlement, a trade (price, size, time and side:
 * askTick is a trade at the ask, a buy), and whole sides of the depth book. Fields left at NaN
 * (or null, or 0 for times) were not in the update. The service hands it to dispatchTick, which
 * applies it to its ticker with update().
 */
public class BaseTickerListener {
  protected final LiveTicker ticker;

  public float bidPrice = Float.NaN, bidSize = Float.NaN, askPrice = Float.NaN, askSize = Float.NaN;
  public float openPrice = Float.NaN, highPrice = Float.NaN, lowPrice = Float.NaN, closePrice = Float.NaN;
  public float settlePrice = Float.NaN, volume = Float.NaN, openInterest = Float.NaN;
  public boolean trade;
  public float tradePrice = Float.NaN, tradeSize = Float.NaN, lastSize = Float.NaN;
  public long tradeTime;
  public Boolean askTick;
  public long sequence, batchId;
  public int askCount, bidCount;
  public float[] askPrices, askSizes, bidPrices, bidSizes;
  public int[] askOrders, bidOrders;
  /** The depth sides given are whole (a snapshot), not changes. */
  public boolean complete;

  public BaseTickerListener(LiveTicker ticker) {
    this.ticker = ticker;
  }

  public LiveTicker getTicker() { return ticker; }

  /** An update that must not be dropped when updates pile up (e.g. a book snapshot). */
  public boolean isPersistent() { return false; }

  private static boolean set(float v) { return !Float.isNaN(v); }

  /** Applies the update to the ticker (and the depth sides to the service's book of the ticker). */
  public void update(LiveTicker ticker, BaseService service) {
    if (set(bidPrice)) ticker.update(TickType.BID_PRICE, bidPrice);
    if (set(bidSize)) ticker.update(TickType.BID_SIZE, bidSize);
    if (set(askPrice)) ticker.update(TickType.ASK_PRICE, askPrice);
    if (set(askSize)) ticker.update(TickType.ASK_SIZE, askSize);
    if (set(openPrice)) ticker.update(TickType.OPEN, openPrice);
    if (set(highPrice)) ticker.update(TickType.HIGH, highPrice);
    if (set(lowPrice)) ticker.update(TickType.LOW, lowPrice);
    if (set(closePrice)) ticker.update(TickType.CLOSE, closePrice);
    if (set(settlePrice)) ticker.update(TickType.SETTLE, settlePrice);
    if (set(openInterest)) ticker.update(TickType.OPEN_INTEREST, openInterest);
    if (set(volume)) ticker.update(TickType.VOLUME, volume);
    if (trade && set(tradePrice)) {
      float size = set(tradeSize) ? tradeSize : set(lastSize) ? lastSize : 0;
      long time = tradeTime != 0 ? tradeTime : service == null ? System.currentTimeMillis() : service.getServerTime();
      ticker.update(TickType.LAST_PRICE, tradePrice);
      ticker.update(TickType.LAST_SIZE, set(lastSize) ? lastSize : size);
      ticker.update(TickType.LAST_TIMESTAMP, time);
      // The day's range and volume follow the trades when the service does not send them.
      if (!set(highPrice) && (ticker.getHigh() == 0 || tradePrice > ticker.getHigh())) ticker.update(TickType.HIGH, tradePrice);
      if (!set(lowPrice) && (ticker.getLow() == 0 || tradePrice < ticker.getLow())) ticker.update(TickType.LOW, tradePrice);
      if (!set(openPrice) && ticker.getOpen() == 0) ticker.update(TickType.OPEN, tradePrice);
      if (!set(volume)) ticker.update(TickType.VOLUME, ticker.getDayVolume() + size);
      TickerCanvas t = new TickerCanvas(tradePrice, size, time);
      float ask = ticker.getAskPrice();
      t.setAskTick(askTick != null ? askTick : ask != 0 && tradePrice >= ask);
      ticker.recordTick(t);
    }
    if (askPrices != null || bidPrices != null) {
      DepthBook book = service == null ? null : service.getDepthBook(ticker);
      if (book != null) {
        if (askPrices != null) book.setLevels(true, askPrices, askSizes, askOrders, askCount > 0 ? askCount : askPrices.length);
        if (bidPrices != null) book.setLevels(false, bidPrices, bidSizes, bidOrders, bidCount > 0 ? bidCount : bidPrices.length);
      }
    }
  }
}
