package com.melsanex.platform.databean;

/** The time and sales panel: rows kept, locked scrolling, grid. */
public class TSSettings extends Settings {
  private static Definition def = new Definition() {{
    add("rows", Integer.class, 100);
    add("locked", Boolean.class, false);
    add("grid", Boolean.class, false);
  }};
  @Override protected Definition getDefinition() { return def; }
}
