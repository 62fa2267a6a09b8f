package com.melsanex.platform.sdk.common;

import java.awt.Color;

import org.json.JSONObject;

/** A colour that may be turned off: a fill painted only while enabled. */
public class ColorInfo {
  private Color color;
  private boolean enabled;

  public ColorInfo(Color color, boolean enabled) {
    this.color = color;
    this.enabled = enabled;
  }

  /** Reads what toJSON wrote. */
  public ColorInfo(JSONObject m) {
    this(m.getColor("color"), m.is("enabled", false));
  }

  public Color getColor() { return color; }
  public void setColor(Color color) { this.color = color; }
  public boolean isEnabled() { return enabled && color != null; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public JSONObject toJSON() {
    return new JSONObject().put("enabled", enabled).put("color", color);
  }
}
