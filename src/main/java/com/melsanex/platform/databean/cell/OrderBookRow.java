package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RowFormatSource;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.LevelOrder;

import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

/**
 * One row of an order book table: a depth level (or, with market makers expanded, one order of a
 * level) with the running sum of sizes down its side. The size is drawn as a bar scaled to the
 * largest size shown; a price new at its place is highlighted for a moment. Changes are shown
 * when fireUpdates() is called, by refreshing the table the row is in.
 */
public class OrderBookRow {
  /** How long a new price stays highlighted. */
  public static final long HIGHLIGHT_MS = 1000;

  private final RowFormatSource owner;
  private final Ticker ticker;
  private final boolean ask;
  private TableView table;

  private Float price, size, sum;
  private int priceInt = Integer.MIN_VALUE;
  private int orderCount;
  private String mmName;
  private float maxSize;
  private int maxCount;
  private Color bgColor;
  private long highlightTime;
  private boolean changed = true;

  public OrderBookRow(RowFormatSource owner, Ticker ticker, boolean ask) {
    this.owner = owner;
    this.ticker = ticker;
    this.ask = ask;
  }

  public boolean isAsk() { return ask; }
  public MWInstrument getInstrument() { return ticker == null ? null : ticker.getInstrument(); }
  public RowFormatSource getOwner() { return owner; }

  /** The table showing the row; fireUpdates refreshes it. */
  public void setTable(TableView table) { this.table = table; }

  /** Shows a level; with an order of the level (market makers expanded), that order's size. */
  public void setFrom(DepthLevel level, LevelOrder order, float sum) {
    Float p = level.getPrice();
    Float s = order == null ? level.getSize() : order.getSize();
    String mm = order == null ? null : order.getExchangeOrderId();
    if (!p.equals(price) || !s.equals(size) || this.sum == null || this.sum != sum || level.getOrderCount() != orderCount || !java.util.Objects.equals(mm, mmName)) changed = true;
    price = p;
    priceInt = level.getPriceInt();
    size = s;
    this.sum = sum;
    orderCount = level.getOrderCount();
    mmName = mm;
    if (order == null) bgColor = null;
  }

  /** Empties the row (no level at its place). */
  public void clear() {
    if (price != null || bgColor != null) changed = true;
    price = size = sum = null;
    priceInt = Integer.MIN_VALUE;
    orderCount = 0;
    mmName = null;
    bgColor = null;
    highlightTime = 0;
  }

  public Float getPrice() { return price; }
  /** The price in ticks; the lowest int for an empty row. */
  public int getPriceInt() { return priceInt; }
  public Float getSize() { return size; }
  public Float getSum() { return sum; }
  public String getMmName() { return mmName; }
  public int getOrderCount() { return orderCount; }

  /** The worth of the level: price times size times the point value. */
  public Float getValue() {
    if (price == null || size == null) return null;
    double pv = ticker == null || ticker.getPointValue() == 0 ? 1 : ticker.getPointValue();
    return (float) (price * size * pv);
  }

  public void setMaxSize(float maxSize) {
    if (this.maxSize != maxSize) changed = true;
    this.maxSize = maxSize;
  }

  public void setMaxCount(int maxCount) { this.maxCount = maxCount; }

  public void setBgColor(Color c) {
    if (!java.util.Objects.equals(c, bgColor)) changed = true;
    bgColor = c;
  }

  public void highlight() {
    if (price == null) return;
    if (highlightTime == 0) changed = true;
    highlightTime = System.currentTimeMillis();
  }

  public void clearHighlight() {
    if (highlightTime != 0) changed = true;
    highlightTime = 0;
  }

  public boolean isHighlighted() { return highlightTime != 0; }

  /** Ends a highlight that has been shown long enough. */
  public void notifyHighlight() {
    if (highlightTime == 0 || System.currentTimeMillis() - highlightTime < HIGHLIGHT_MS) return;
    highlightTime = 0;
    changed = true;
    fireUpdates();
  }

  /** Shows the row's changes since the last call. */
  public void fireUpdates() {
    if (!changed) return;
    changed = false;
    TableView t = table;
    if (t == null) return;
    // One refresh per table and pass, however many rows changed.
    UIUpdater.Task task = (UIUpdater.Task) t.getProperties().computeIfAbsent("orderBookRefresh", k -> (UIUpdater.Task) t::refresh);
    UIUpdater.post(task);
  }

  /**
   * The extra style of the row's cell of a column: the highlight, the market maker colour and,
   * in the size column, a bar as long as the size against the largest size shown, drawn from the
   * price side.
   */
  public String getCellStyle(String property) {
    if (price == null) return "";
    StringBuilder sb = new StringBuilder();
    Color bg = isHighlighted() ? (UIUtil.darkMode ? Color.rgb(90, 90, 40) : Color.rgb(255, 250, 190)) : bgColor;
    if ("size".equals(property) && size != null && maxSize > 0) {
      double pct = Math.max(0, Math.min(100, size / maxSize * 100));
      Color bar = ask ? Color.rgb(220, 60, 50, 0.45) : Color.rgb(40, 160, 70, 0.45);
      String base = bg == null ? "transparent" : UIUtil.toCssColor(bg);
      // Bid bars grow leftward from the price column on their right, ask bars rightward.
      String dir = ask ? "to right" : "to left";
      sb.append("-fx-background-color: linear-gradient(").append(dir).append(", ")
          .append(UIUtil.toCssColor(bar)).append(" 0%, ").append(UIUtil.toCssColor(bar)).append(' ').append(String.format(java.util.Locale.US, "%.1f", pct))
          .append("%, ").append(base).append(' ').append(String.format(java.util.Locale.US, "%.1f", pct)).append("%, ").append(base).append(" 100%);");
    }
    else if (bg != null) sb.append("-fx-background-color: ").append(UIUtil.toCssColor(bg)).append(';');
    return sb.toString();
  }

  @Override
  public String toString() {
    return (ask ? "ask " : "bid ") + (price == null ? "-" : price + " x " + size);
  }
}
