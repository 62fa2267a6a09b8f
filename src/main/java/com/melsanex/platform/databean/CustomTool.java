package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import org.json.JSONObject;

/**
 * A drawing tool the user saved with settings of his own: a name, the tool it is made from and
 * that tool's settings.
 */
public class CustomTool extends Settings implements actions.ActionKey {
  public CustomTool() {}

  public CustomTool(JSONObject json) {
    fromJSON(json);
    if (json != null && json.obj("settings") != null) set("settings", json.obj("settings"));
  }

  public String getName() { return get("name"); }
  /** The tool's action key: its name. */
  @Override
  public String name() { return getName(); }
  public Enums.Tool getTool() { return get("tool"); }
  public JSONObject getSettings() { return get("settings"); }

  /** A tool is offered only when the tool it is made from is allowed in this edition. */
  public boolean isAllowed() {
    Enums.Tool t = getTool();
    return t != null && t.isAllowed();
  }

  @Override
  public String toString() { return getName(); }

  private static Definition def = new Definition() {{
    add("name", String.class, null);
    add("tool", Enums.Tool.class, null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
