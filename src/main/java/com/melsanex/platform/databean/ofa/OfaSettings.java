package com.melsanex.platform.databean.ofa;

import org.json.JSONObject;

/**
 * Settings of the order-flow analysis (OFA): the probe of the OFA bars (its size, and the rotation
 * against the bar that ends it, in ticks) and how prints are shown. Stored with the application
 * settings under "ofa".
 */
public class OfaSettings {
  private static int probeWidth = 8;
  private static int probeHeight = 3;
  private static final OfaPrintSettings printSettings = new OfaPrintSettings();

  public static int getProbeWidth() { return probeWidth; }
  public static void setProbeWidth(int v) { probeWidth = v; }

  public static int getProbeHeight() { return probeHeight; }
  public static void setProbeHeight(int v) { probeHeight = v; }

  public static OfaPrintSettings getPrintSettings() { return printSettings; }

  public static JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("probeWidth", probeWidth);
    json.put("probeHeight", probeHeight);
    json.put("print", printSettings.toJSON());
    return json;
  }

  /** Reads what toJSON wrote; what is missing keeps its value. */
  public static void fromJSON(JSONObject json) {
    if (json == null) return;
    probeWidth = json.getInt("probeWidth", probeWidth);
    probeHeight = json.getInt("probeHeight", probeHeight);
    printSettings.fromJSON(json.obj("print"));
  }
}
