package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.BarSizeMethod;

import java.util.TimeZone;

/**
 * How bars longer than a day are built: the time zone and method of the day boundaries and the
 * minute of the day they start at.
 */
public class BarBuildSettings extends Settings {
  private static Definition def = new Definition() {{
    add("tz", TimeZone.class, (Object)null);
    add("method", BarSizeMethod.class, (Object)null);
    add("startTime", Integer.class, 0);
  }};

  @Override protected Definition getDefinition() { return def; }
}
