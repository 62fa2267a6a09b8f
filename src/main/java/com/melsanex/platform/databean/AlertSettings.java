/*
 * Declares each alert setting's name, type and default in one static Definition, which
 * getDefinition hands to the Settings base for every instance of the class.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.io.File;

/** How price alerts show and what they do when they fire, and the warnings about them. */
public class AlertSettings extends Settings {
  private static Definition def = new Definition() {{
    add("historyDays", Integer.class, 30);
    add("showHistory", Boolean.class, true);
    // align and soundFile are the only entries here with a null default; every other entry starts
    // with a fixed Boolean or Integer value.
    add("align", Enums.Align.class, null);
    add("showBtns", Boolean.class, true);
    add("showLbls", Boolean.class, true);
    add("showLines", Boolean.class, true);
    add("showAlert", Boolean.class, true);
    add("playSound", Boolean.class, true);
    add("presetSound", Boolean.class, true);
    add("soundFile", File.class, null);
    add("sendEmail", Boolean.class, false);
    add("attachImage", Boolean.class, false);
    add("orderWarning", Boolean.class, true);
    add("clearHistory", Boolean.class, true);
    add("deactivateWarning", Boolean.class, true);
  }};
  @Override protected Definition getDefinition() { return def; }
}
