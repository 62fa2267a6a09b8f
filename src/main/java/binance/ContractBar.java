/*
 * A bar that stores its end time, reports that end time as its id, and sets askTick to the
 * opposite of the futures flag.
 */
package binance;

import event.TickerCanvas;

class ContractBar extends TickerCanvas {
  long endTime;
  
  public ContractBar(float open, float close, long side, long endTime, boolean isFutures) {
    super(open, close, side);
    this.endTime = endTime;
    setAskTick(!isFutures);
  }
  
  /**
   * Returns the trade id given at construction.
   */
  @Override
  public long getId() {
    return endTime;
  }  
}
