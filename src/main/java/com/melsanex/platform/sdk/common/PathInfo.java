package com.melsanex.platform.sdk.common;

import config.LineStyle;

import java.awt.Color;

import org.json.JSONObject;

/** How a path of a figure is drawn: a line style (colour, width, dash, on or off). */
public class PathInfo extends LineStyle {
  public PathInfo() {}

  public PathInfo(Color color, float width, float[] dash) {
    super(color, width, dash);
  }

  public PathInfo(JSONObject json) {
    super(json);
  }
}
