package binance;

import event.TickerCanvas;

class ContractBar extends TickerCanvas {
  long endTime;
  
  public ContractBar(float open, float close, long side, long endTime, boolean isFutures) {
    super(open, close, side);
    this.endTime = endTime;
    setFutures(isFutures);
  }
  
  /**
   * Returns the end time given at construction.
   */
  @Override
  public long getEndTime() {
    return endTime;
  }  
}
