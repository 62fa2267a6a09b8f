package com.melsanex.platform.databean;

import java.io.File;

/** When open pages are exported by themselves: on or off, how often and into which folder. */
public class PageExportSchedule extends Settings {
  public boolean isEnabled() { return is("enabled"); }
  public int getIntervalMinutes() { return get("interval", 60); }
  public File getDir() { return get("dir"); }

  private static Definition def = new Definition() {{
    add("enabled", Boolean.class, false);
    add("interval", Integer.class, 60);
    add("dir", File.class, null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
