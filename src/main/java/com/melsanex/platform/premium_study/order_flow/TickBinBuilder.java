/*
 * Feeds ticks into profile bins, opening a new bin when a tick reaches the current bin's end time.
 * startBin derives each bin's span from the series bar at barIndex, closes the previous bin and
 * registers the new one in imprint.binsByTime under its start time. With extendBins, bins
 * alternate between a leading stage and an extended stage, so barIndex advances on every second
 * switch only. After stop(), later ticks are ignored.
 */
package com.melsanex.platform.premium_study.order_flow;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TickOperation;
import com.melsanex.platform.sdk.common.Util;

class TickBinBuilder implements TickOperation {
  long time, endTime, lastEndTime;
  int barIndex;
  DataSeries series;
  boolean inclusive;
  Profiles.ProfileBin bin;
  Tick lastTick;
  boolean extended;
  boolean finished;
  final VolumeImprint imprint;

  TickBinBuilder(VolumeImprint indicator, int barIndex, DataSeries series, boolean inclusive) {
    imprint = indicator;
    extended = false;
    finished = false;
    this.series = series;
    this.inclusive = inclusive;
    this.barIndex = barIndex;
    startBin();
  }

  void stop() {
    finished = true;
  }

  @Override
  public void onTick(Tick tick) {
    if (finished) return;
    // Ticks earlier than the current bin's start are dropped.
    if (tick.getTime() < time) return;
    if (tick.getTime() >= endTime) {
      // Bin finished. Start a new one.
      series.setComplete(barIndex);
      series.setValue(barIndex, "VP", "VP");
      if (tick.getTime() < lastEndTime) return;
      // While in the extended stage the index stays put, so the second bin of the pair is built
      // from the same bar.
      if (!extended) barIndex++;
      startBin();
      series.setValue(barIndex, "VP", "VP");
    }
    bin.addTick(tick);
    lastTick = tick;
  }

  void startBin() {
    long start = series.getStartTime(barIndex);
    long end = series.getEndTime(barIndex);
    BarSize barSize = series.getBarSize();
    if (barSize == null) {
      return;
    }

    if (extended) {
      time = Util.getStartOfBar(start, end, imprint.timeZone, barSize, true);
      endTime = Util.getEndOfBar(start, end, imprint.timeZone, barSize, true);
      lastEndTime = endTime;
      extended = false;
    }
    else if (imprint.extendBins) {
      // Will be extended to the next bin
      time = Util.getStartOfBar(start, end, imprint.timeZone, barSize, false);
      endTime = Util.getStartOfBar(start, end, imprint.timeZone, barSize, true);
      lastEndTime = endTime;
      extended = true;
      // Only the leading stage records its start time in imprint.startTimes.
      imprint.startTimes.add(time);
    }
    else {
      time = Util.getStartOfBar(start, end, imprint.timeZone, series.getBarSize(), inclusive);
      endTime = Util.getEndOfBar(start, end, imprint.timeZone, series.getBarSize(), inclusive);
      lastEndTime = endTime;
    }
    // For bars of variable size the bin on the last bar stays open with endTime Long.MAX_VALUE, so
    // no tick can roll it over.
    if (!barSize.isFixedSize() && barIndex >= series.size()-1) endTime = Long.MAX_VALUE;
    // The constructor's first call has no previous bin to close.
    if (bin != null) bin.close(true);
    bin = new Profiles.ProfileBin(time, endTime, imprint.timeZone, imprint.tickSize);
    bin.applyVolumeFilter(imprint.volumeFilter);
    bin.applyPriceFilter(imprint.priceFilter);
    imprint.binsByTime.put(time, bin);
  }
}
