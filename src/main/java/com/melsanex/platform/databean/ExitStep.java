package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ExitStop;
import com.melsanex.platform.common.Enums.ExitTarget;

/**
 * One step of an exit strategy: the share of the position it closes (qtyPer, in percent) with a
 * stop and a target at offsets from the entry price (ticks, or percent when the strategy says so).
 * A stop type of null is a plain stop, a target type of null a limit.
 */
public class ExitStep extends Settings {
  public ExitStep() {}

  public ExitStep(double qtyPer, double stopOffset, double targetOffset) {
    set("qtyPer", qtyPer);
    set("stopOffset", stopOffset);
    set("targetOffset", targetOffset);
  }

  public double getQtyPer() { return get("qtyPer", 0.0); }
  public boolean isStopEnabled() { return is("stopEnabled", true); }
  public double getStopOffset() { return get("stopOffset", 0.0); }
  public ExitStop getStopType() { return get("stopType"); }
  public boolean isTargetEnabled() { return is("targetEnabled", true); }
  public double getTargetOffset() { return get("targetOffset", 0.0); }
  public ExitTarget getTargetType() { return get("targetType"); }

  private static Definition def = new Definition() {{
    add("qtyPer", Double.class, 100.0);
    add("stopEnabled", Boolean.class, true);
    add("stopOffset", Double.class, 0.0);
    add("stopType", ExitStop.class, (Object)null);
    add("targetEnabled", Boolean.class, true);
    add("targetOffset", Double.class, 0.0);
    add("targetType", ExitTarget.class, (Object)null);
  }};

  @Override protected Definition getDefinition() { return def; }
}
