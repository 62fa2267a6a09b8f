package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.Tick;

import footprint.FootprintBar;
import footprint.PriceLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The volume profiles a volume imprint is made of. */
class Profiles {
  /**
   * The volume at each price of one bar (or one part of a bar) of the chart: a footprint of its
   * trades, less those the filters leave out, with the running delta's extremes and the average
   * price. A closed bin takes no more trades. A reversed bin is shown as bars rather than numbers.
   */
  static class ProfileBin extends FootprintBar {
    final TimeZone timeZone;
    private boolean closed, reversed;
    private float volumeFilter;
    private float[] priceFilter;
    private double highDelta, lowDelta, priceVolume, filteredVolume;
    /** Level extremes, worked out again after a trade: max delta, min delta, max bid, ask, total. */
    private double[] extremes;

    ProfileBin(long time, long endTime, TimeZone timeZone, float tickSize) {
      super(time, endTime, null, tickSize);
      this.timeZone = timeZone;
    }

    @Override
    public void addTick(Tick tick) {
      if (closed || tick == null) return;
      float size = tick.getVolumeAsFloat();
      if (volumeFilter > 0 && size < volumeFilter) return;
      float price = tick.getPrice();
      if (priceFilter != null && (price < priceFilter[0] || price > priceFilter[1])) return;
      super.addTick(tick);
      if (size <= 0) size = 1;
      priceVolume += price * (double) size;
      filteredVolume += size;
      double d = getTotalDelta();
      highDelta = Math.max(highDelta, d);
      lowDelta = Math.min(lowDelta, d);
      extremes = null;
    }

    /** Closes the bin (no more trades) or opens it again. */
    void close(boolean closed) {
      this.closed = closed;
      setFinished(closed);
    }

    boolean isClosed() {
      return closed;
    }

    /** Trades smaller than the size are left out (0: none are). */
    void applyVolumeFilter(float minSize) {
      volumeFilter = minSize;
    }

    /** Trades outside the price range {low, high} are left out (null: none are). */
    void applyPriceFilter(float[] range) {
      priceFilter = range == null || range.length < 2 ? null : range.clone();
    }

    boolean isReversed() {
      return reversed;
    }

    void setReversed(boolean reversed) {
      this.reversed = reversed;
    }

    @Override
    protected PriceLevel createLevel(float low, float high) {
      return new ProfileSnapshot(this, low, high);
    }

    /** The levels, lowest price first. */
    List<ProfileSnapshot> getSnapshots() {
      List<ProfileSnapshot> v = new ArrayList<>();
      for (PriceLevel pl : getLevels()) v.add((ProfileSnapshot) pl);
      return v;
    }

    private double[] extremes() {
      double[] e = extremes;
      if (e != null) return e;
      e = new double[] {0, 0, 0, 0, 0};
      boolean first = true;
      for (PriceLevel pl : getLevels()) {
        e[0] = first ? pl.getDelta() : Math.max(e[0], pl.getDelta());
        e[1] = first ? pl.getDelta() : Math.min(e[1], pl.getDelta());
        e[2] = Math.max(e[2], pl.getBidVolume());
        e[3] = Math.max(e[3], pl.getAskVolume());
        e[4] = Math.max(e[4], pl.getTotalVolume());
        first = false;
      }
      extremes = e;
      return e;
    }

    /** The largest delta of a level. */
    double getMaxDelta() { return extremes()[0]; }
    /** The smallest delta of a level. */
    double getMinDelta() { return extremes()[1]; }
    double getMaxBidVolume() { return extremes()[2]; }
    double getMaxAskVolume() { return extremes()[3]; }
    double getMaxTotalVolume() { return extremes()[4]; }

    /** The highest and lowest the bin's delta stood at while it was built. */
    double getHighDelta() { return highDelta; }
    double getLowDelta() { return lowDelta; }

    /** The volume-weighted average price of the bin's trades. */
    double getAvgPrice() {
      return filteredVolume <= 0 ? 0 : priceVolume / filteredVolume;
    }
  }

  /** One price level of a bin. */
  static class ProfileSnapshot extends PriceLevel {
    ProfileSnapshot(ProfileBin bin, float low, float high) {
      super(bin, low, high);
    }

    @Override
    public ProfileBin getBar() {
      return (ProfileBin) super.getBar();
    }
  }
}
