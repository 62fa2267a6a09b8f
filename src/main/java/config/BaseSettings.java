package config;

import com.melsanex.platform.databean.Settings;

import org.json.JSONObject;

/**
 * Settings with no fixed list of names: whatever is read is kept under its name and written back
 * as it was (the alert history panel's settings, the trade panel's options).
 */
public class BaseSettings extends Settings {
  private static final Definition def = new Definition();

  @Override
  protected Definition getDefinition() { return def; }

  /** Keeps every value of the JSON, by its name. */
  @Override
  public void fromJSON(JSONObject json) {
    if (json == null) return;
    for (String k : json.keySet()) set(k, json.isNull(k) ? null : json.opt(k));
  }
}
