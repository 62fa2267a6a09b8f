package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.IndicatorInfo;

/**
 * The price indicators of the chart, each an IndicatorInfo under its name. By default the last
 * price is shown on top with its label; bid and ask sit on top without a label, the rest below.
 */
class RollState extends Settings.Definition {
  RollState() {
    add(IndicatorHome.LAST, IndicatorInfo.class, IndicatorHome.of(IndicatorHome.LAST, true, true));
    add(IndicatorHome.BID, IndicatorInfo.class, IndicatorHome.of(IndicatorHome.BID, false, true));
    add(IndicatorHome.ASK, IndicatorInfo.class, IndicatorHome.of(IndicatorHome.ASK, false, true));
    for (String n : new String[] { IndicatorHome.MIDPOINT, IndicatorHome.HIGH, IndicatorHome.LOW, IndicatorHome.OPEN, IndicatorHome.CLOSE,
        IndicatorHome.PREV_HIGH, IndicatorHome.PREV_LOW, IndicatorHome.AVG_ENTRY, IndicatorHome.SETTLEMENT })
      add(n, IndicatorInfo.class, IndicatorHome.of(n, false));
  }
}
