package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One history request waiting for its onBar replies: the instrument, the bar size in minutes (0 for
 * ticks, 1440 for daily bars) of the time range asked for. Replies collect in bars or ticks.
 */
class HistoryQuery {
  final MWInstrument instrument;
  final int barSize;
  /** The size of the bars built from the replies: a day for 1440, else barSize minutes; null for ticks. */
  final BarSize periodId;
  final List bars = Collections.synchronizedList(new ArrayList());
  final List ticks = Collections.synchronizedList(new ArrayList());

  HistoryQuery(MWInstrument instrument, int barSize, long start, long end) {
    this.instrument = instrument;
    this.barSize = barSize;
    this.periodId = barSize <= 0 ? null : barSize == 1440 ? BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1) : BarSize.getBarSize(barSize);
  }
}
