package config;

import com.melsanex.platform.ui.draw.Graph;

import org.json.JSONObject;

/**
 * Settings that save to and load from JSON: the settings of an analysis and those of the items on
 * a chart. An edit of them is undone by loading the JSON saved before it.
 */
public abstract class SettingsBase {
  public abstract JSONObject toJSON();

  public abstract void fromJSON(JSONObject m);

  /** Loads settings that may refer to the graph they are on (its instrument, its scale). */
  public void fromJSON(JSONObject m, Graph graph) {
    fromJSON(m);
  }
}
