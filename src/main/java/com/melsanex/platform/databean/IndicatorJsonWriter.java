package com.melsanex.platform.databean;

import com.melsanex.common.util.JsonBuilder;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

/**
 * Writes an indicator's fields as a JSON object. Each helper gives one pair ("" when there is
 * nothing to write); build() joins them.
 */
class IndicatorJsonWriter implements JsonBuilder {
  @Override
  public List getNVPs() { return java.util.Collections.emptyList(); }

  String build(List pairs) { return nvp(pairs); }
  String str(String name, String v) { return strNvp(name, v); }
  String optStr(String name, String v) { return strNvp(name, v); }
  String bool(String name, boolean v) { return nvp(name, v); }
  String boolNotDefault(String name, boolean v, boolean def) { return nvp(name, v, def); }
  String flag(String name, boolean v) { return flagNVP(name, v); }
  String floatNotDefault(String name, float v, float def) { return nvp(name, v, def); }
  String dash(String name, float[] dash) { return dash == null || dash.length == 0 ? "" : nvp(name, (Object)dash); }
  String color(String name, Color c) { return nvp(name, (Object)c); }
  String font(String name, Font f) { return nvp(name, (Object)f); }
}
