/*
 * Lists the option chain's settings, each as a name, type and default value, in one Definition
 * that getDefinition() hands to the Settings base class.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.awt.Font;

/** The option chain: rows, which options, view, panels, sort order, font and columns. */
public class OptionChainSettings extends Settings {
  /**
   * Built once, when the class loads, by an instance initializer, and shared by every
   * OptionChainSettings object.
   */
  private static Definition def = new Definition() {{
    add("rows", Integer.class, 20);
    add("allOptions", Boolean.class, false);
    add("viewType", Enums.OptionChainView.class, null);
    add("grid", Boolean.class, false);
    add("orderTicket", Boolean.class, false);
    add("orderPanel", Boolean.class, true);
    add("quotePanel", Boolean.class, true);
    add("desc", Boolean.class, false);
    add("font", Font.class, null);
    addList("callColumns", null);
    addList("putColumns", null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
