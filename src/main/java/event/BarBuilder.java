package event;

import com.melsanex.platform.sdk.common.BarSize;

/**
 * A history bar as a service builds it from its replies, field by field: the prices and volume,
 * the trades counted in it, its average (volume weighted) price and, for a daily bar, the day's
 * settlement.
 */
public class BarBuilder extends OhlcBar {
  private float avgPrice, settlement;

  public BarBuilder(BarSize barSize, long startTime) {
    super(barSize, startTime, 0, 0, 0, 0, 0);
  }

  public void setAvgPrice(float avgPrice) { this.avgPrice = avgPrice; }

  /** The number of trades in the bar. */
  public void setTickCount(int count) { setTradeCount(count); }

  public void setSettlement(float settlement) { this.settlement = settlement; }
}
