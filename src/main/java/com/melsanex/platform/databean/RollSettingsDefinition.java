package com.melsanex.platform.databean;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.platform.common.Enums.BackAdjustMethod;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;

/**
 * The roll settings: how (method) and when (days, business or calendar, day of month, week and day
 * of week) a continuous contract moves to the next contract, and how prices are back-adjusted.
 */
class RollSettingsDefinition extends Settings.Definition {
  RollSettingsDefinition() {
    add("rollMethod", RollMethod.class, RollMethod.VOLUME);
    add("adjustMethod", BackAdjustMethod.class, BackAdjustMethod.NONE);
    add("days", Integer.class, 0);
    add("businessDays", Boolean.class, true);
    add("dom", Integer.class, 0);
    add("wom", RollWeekOfMonth.class, RollWeekOfMonth.THIRD);
    add("dow", DayOfWeek.class, DayOfWeek.FRI);
  }
}
