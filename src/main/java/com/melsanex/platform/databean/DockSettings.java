/*
 * Declares the console's docking settings: tab and page locations default to null and the divider
 * to 4.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Enums.TabLocation;

import org.json.JSONObject;

/** The console's docking: where tabs and pages sit, the divider, what tabs show. */
public class DockSettings extends Settings {
  public DockSettings() {}

  /**
   * Loads the values from the JSON through fromJSON.
   */
  public DockSettings(JSONObject json) { fromJSON(json); }

  private static Definition def = new Definition() {{
    add("tabLoc", TabLocation.class, null);
    add("pageLoc", TabLocation.class, null);
    add("dividerSize", Integer.class, 4);
    add("tabIcons", Boolean.class, true);
    add("confirmClosePage", Boolean.class, true);
    add("tabBarSize", Boolean.class, false);
    add("tabWLCount", Boolean.class, false);
  }};
  @Override protected Definition getDefinition() { return def; }
}
