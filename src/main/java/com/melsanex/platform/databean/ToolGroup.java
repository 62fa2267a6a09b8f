package com.melsanex.platform.databean;

import org.json.JSONObject;

/** A toolbar button that opens a group of drawing tools the user put together, by tool name. */
public class ToolGroup extends Settings implements actions.ActionKey {
  public ToolGroup() {}

  public ToolGroup(JSONObject json) { fromJSON(json); }

  public String getName() { return get("name"); }
  /** The group's action key (its tool bar button): its name. */
  @Override
  public String name() { return getName(); }

  /** The names of the tools in the group, in order. */
  public java.util.List getTools() { return get("tools"); }

  @Override
  public String toString() { return getName(); }

  private static Definition def = new Definition() {{
    add("name", String.class, null);
    addList("tools", null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
