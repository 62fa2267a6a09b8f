package com.melsanex.platform.databean;

import java.awt.Color;

/** A line drawn as a border or divider: its width, color and whether it shows. */
public class BorderInfo extends Settings {
  public BorderInfo() {}

  public BorderInfo(float width, Color color, boolean enabled) {
    set("width", width);
    set("color", color);
    set("enabled", enabled);
  }

  public float getWidth() { return get("width", 1f); }
  public Color getColor() { return get("color"); }
  public boolean isEnabled() { return is("enabled"); }

  private static Definition def = new Definition() {{
    add("width", Float.class, 1f);
    add("color", Color.class, null);
    add("enabled", Boolean.class, false);
  }};
  @Override protected Definition getDefinition() { return def; }
}
