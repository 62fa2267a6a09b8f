package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/** How quotes show: the buy/sell box (green or blue buy side, price, spread, roll, size). */
public class QuoteSettings extends Settings {
  public boolean isBSGreen() { return is("bsGreen"); }
  public boolean isShowActiveContract() { return is("showActiveContract"); }

  private static Definition def = new Definition() {{
    add("bsGreen", Boolean.class, true);
    add("bsPrice", Boolean.class, true);
    add("bsSpread", Boolean.class, true);
    add("bsRoll", Boolean.class, false);
    add("bsSize", Enums.Size.class, Enums.Size.TINY);
    add("showActiveContract", Boolean.class, false);
  }};
  @Override protected Definition getDefinition() { return def; }
}
