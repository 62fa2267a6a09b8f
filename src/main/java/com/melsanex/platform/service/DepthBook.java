package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

import java.util.ArrayList;
import java.util.List;

/**
 * The market depth of a ticker: bid levels best (highest) first and ask levels best (lowest)
 * first. Services fill it from snapshots and updates; fireUpdate() tells the ticker's depth
 * listeners.
 */
public class DepthBook {
  private final LiveTicker ticker;
  private final int maxLevels;
  private final List<DepthLevel> bids = new ArrayList<>();
  private final List<DepthLevel> asks = new ArrayList<>();

  /** A book keeping at most maxLevels per side (no limit when not positive). */
  public DepthBook(LiveTicker ticker, int maxLevels) {
    this.ticker = ticker;
    this.maxLevels = maxLevels;
  }

  public LiveTicker getTicker() { return ticker; }

  public synchronized List<DepthLevel> getBids() { return new ArrayList<>(bids); }
  public synchronized List<DepthLevel> getAsks() { return new ArrayList<>(asks); }

  private int toInt(float price) {
    if (ticker != null) return ticker.priceToInt(price);
    int bits = Float.floatToIntBits(price + 0.0f);
    return bits ^ ((bits >> 31) & 0x7fffffff);
  }

  private DepthLevel find(List<DepthLevel> side, int priceInt) {
    for (DepthLevel l : side) if (l.getPriceInt() == priceInt) return l;
    return null;
  }

  public synchronized DepthLevel getBidLevel(float price) { return find(bids, toInt(price)); }
  public synchronized DepthLevel getAskLevel(float price) { return find(asks, toInt(price)); }
  public synchronized DepthLevel getBidLevel(int priceInt) { return find(bids, priceInt); }
  public synchronized DepthLevel getAskLevel(int priceInt) { return find(asks, priceInt); }

  /** Adds a level at its place (or sets the size of the level at the price). */
  public synchronized BookLevelHolder addBidLevel(float price, float size) { return add(bids, price, size, false); }
  public synchronized BookLevelHolder addAskLevel(float price, float size) { return add(asks, price, size, true); }

  private BookLevelHolder add(List<DepthLevel> side, float price, float size, boolean ask) {
    int p = toInt(price);
    for (int i = 0; i < side.size(); i++) {
      DepthLevel l = side.get(i);
      if (l.getPriceInt() == p) {
        l.setSize(size);
        return new BookLevelHolder(l, i);
      }
      if (ask ? l.getPriceInt() > p : l.getPriceInt() < p) {
        if (maxLevels > 0 && i >= maxLevels) return new BookLevelHolder(null, -1);
        DepthLevel n = new DepthLevel(price, p, size, ask);
        side.add(i, n);
        trim(side);
        return new BookLevelHolder(n, i);
      }
    }
    if (maxLevels > 0 && side.size() >= maxLevels) return new BookLevelHolder(null, -1);
    DepthLevel n = new DepthLevel(price, p, size, ask);
    side.add(n);
    return new BookLevelHolder(n, side.size() - 1);
  }

  private void trim(List<DepthLevel> side) {
    while (maxLevels > 0 && side.size() > maxLevels) side.remove(side.size() - 1);
  }

  /** A snapshot level. */
  public void addBid(float price, float size) { if (size > 0) addBidLevel(price, size); }
  public void addAsk(float price, float size) { if (size > 0) addAskLevel(price, size); }

  /** An update: a size of 0 removes the level. */
  public synchronized void updateBid(float price, float size) { update(bids, price, size, false); }
  public synchronized void updateAsk(float price, float size) { update(asks, price, size, true); }

  private void update(List<DepthLevel> side, float price, float size, boolean ask) {
    if (size <= 0) {
      DepthLevel l = find(side, toInt(price));
      if (l != null) side.remove(l);
    }
    else add(side, price, size, ask);
  }

  public synchronized void removeLevel(DepthLevel l) {
    if (l == null) return;
    if (!bids.remove(l)) asks.remove(l);
  }

  /** Replaces one side with the given levels (prices, sizes and order counts, best first). */
  public synchronized void setLevels(boolean ask, float[] prices, float[] sizes, int[] orders, int count) {
    List<DepthLevel> side = ask ? asks : bids;
    side.clear();
    for (int i = 0; i < count && prices != null && i < prices.length; i++) {
      float size = sizes != null && i < sizes.length ? sizes[i] : 0;
      if (size <= 0) continue;
      BookLevelHolder h = add(side, prices[i], size, ask);
      if (h.level != null && orders != null && i < orders.length) h.level.setOrderCount(orders[i]);
    }
  }

  /** Drops empty levels and puts each side in price order, best first. */
  public synchronized void refresh() {
    bids.removeIf(l -> l.getSize() <= 0);
    asks.removeIf(l -> l.getSize() <= 0);
    bids.sort((a, b) -> Integer.compare(b.getPriceInt(), a.getPriceInt()));
    asks.sort((a, b) -> Integer.compare(a.getPriceInt(), b.getPriceInt()));
  }

  public synchronized void clear() {
    bids.clear();
    asks.clear();
  }

  /** Tells the ticker's depth listeners. */
  public void fireUpdate() {
    if (ticker != null) ticker.notifyBookUpdate(this);
  }

  @Override
  public String toString() { return "DepthBook[" + (ticker == null ? "" : ticker.getSymbol()) + " bids " + bids.size() + " asks " + asks.size() + "]"; }
}
