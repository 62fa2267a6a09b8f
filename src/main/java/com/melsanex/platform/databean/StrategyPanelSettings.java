package com.melsanex.platform.databean;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** The strategy panel: which parts of a strategy's results it shows. */
public class StrategyPanelSettings extends Settings {
  public StrategyPanelSettings() {}

  public StrategyPanelSettings(JSONObject json) { fromJSON(json); }

  /** Reads the attributes of an old XML config, one per setting of the same name. */
  public void read(Element el) { ReplaySettings.readAttributes(this, el); }

  private static Definition def = new Definition() {{
    add("showTrades", Boolean.class, true);
    add("showSummary", Boolean.class, true);
  }};
  @Override protected Definition getDefinition() { return def; }
}
