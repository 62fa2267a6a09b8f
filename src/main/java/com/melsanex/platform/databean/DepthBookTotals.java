package com.melsanex.platform.databean;

import bean.DataBean;

/**
 * The totals of an instrument's depth book: the size and the number of orders on each side, and
 * whether the traded volume at each price is still being worked out. Listeners of "totals" hear of
 * each fireUpdate().
 */
public class DepthBookTotals extends DataBean {
  private MWInstrument instrument;
  private volatile float askSize, bidSize;
  private volatile int askCount, bidCount;
  private volatile boolean loading;

  public DepthBookTotals(MWInstrument instrument) {
    this.instrument = instrument;
  }

  public MWInstrument getInstrument() { return instrument; }

  /** Another instrument: the totals start again. */
  public void setInstrument(MWInstrument instrument) {
    if (instrument == this.instrument) return;
    this.instrument = instrument;
    clear();
  }

  public void setTotals(float askSize, int askCount, float bidSize, int bidCount) {
    this.askSize = askSize;
    this.askCount = askCount;
    this.bidSize = bidSize;
    this.bidCount = bidCount;
  }

  public float getAskSize() { return askSize; }
  public float getBidSize() { return bidSize; }
  public int getAskCount() { return askCount; }
  public int getBidCount() { return bidCount; }

  /** The size on one side. */
  public float getSize(boolean ask) { return ask ? askSize : bidSize; }
  /** The orders on one side. */
  public int getCount(boolean ask) { return ask ? askCount : bidCount; }

  /** True while the traded volume at each price of the instrument is still being worked out. */
  public boolean isLoading() {
    if (!loading) return false;
    LiveTicker t = instrument == null ? null : LiveTicker.get(instrument);
    return t != null && t.isProfileCalcInProgress();
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
    fireUpdate();
  }

  /** Empties both sides and tells the listeners. */
  public void clear() {
    setTotals(0, 0, 0, 0);
    fireUpdate();
  }

  public void fireUpdate() {
    firePropertyChange("totals", null, this);
  }

  @Override
  public void destroy() {
    removeAllListeners();
    super.destroy();
  }
}
