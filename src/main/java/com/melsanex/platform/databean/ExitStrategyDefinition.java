/*
 * Declares the exit strategy settings with their types and defaults: id, name, the offset unit, a
 * list of ExitStep entries, and the be and risk groups, each switched off with zero values until
 * set.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ExitOffset;
import com.melsanex.platform.common.Enums.RiskType;

/**
 * The settings of an exit strategy. Offsets count ticks unless offsetType is PERCENT.
 */
class ExitStrategyDefinition extends Settings.Definition {
  ExitStrategyDefinition() {
    add("id", String.class, (Object)null);
    add("name", String.class, (Object)null);
    add("offsetType", ExitOffset.class, (Object)null);
    addList("steps", ExitStep.class);
    add("beEnabled", Boolean.class, false);
    add("beTrigger", Double.class, 0.0);
    add("beOffset", Double.class, 0.0);
    add("riskEnabled", Boolean.class, false);
    add("riskAmount", Double.class, 0.0);
    add("riskType", RiskType.class, (Object)null);
  }
}
