package com.melsanex.platform.sdk.common;

import config.SettingsBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The settings of a study: named values (flags, numbers, texts, colours, line styles, font
 * styles) in the order the study defined them, some with the list of choices they take. The study
 * sets its defaults first; fromJSON then reads back, by the type of each default, what toJSON
 * wrote, so the settings are saved with the analysis the study is on.
 */
public class Settings extends SettingsBase {
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, String[]> choices = new HashMap<>();

  public synchronized Object getValue(String key) {
    return values.get(key);
  }

  public synchronized void setValue(String key, Object value) {
    values.put(key, value);
  }

  /** Sets a text value that takes one of the given choices. */
  public synchronized void setValue(String key, String value, String... choices) {
    values.put(key, value);
    this.choices.put(key, choices);
  }

  /** The choices of a text value, or null when it takes any text. */
  public synchronized String[] getChoices(String key) {
    return choices.get(key);
  }

  public synchronized List<String> getKeys() {
    return new ArrayList<>(values.keySet());
  }

  public int getInteger(String key, int def) {
    Object v = getValue(key);
    if (v instanceof Number) return ((Number) v).intValue();
    try {
      return v == null ? def : Integer.parseInt(v.toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public double getDouble(String key, double def) {
    Object v = getValue(key);
    if (v instanceof Number) return ((Number) v).doubleValue();
    try {
      return v == null ? def : Double.parseDouble(v.toString().trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  public boolean getBoolean(String key, boolean def) {
    Object v = getValue(key);
    if (v instanceof Boolean) return (Boolean) v;
    return v == null ? def : Boolean.parseBoolean(v.toString());
  }

  public String getString(String key, String def) {
    Object v = getValue(key);
    return v == null ? def : v.toString();
  }

  public Color getColor(String key) {
    Object v = getValue(key);
    return v instanceof Color ? (Color) v : null;
  }

  public ColorInfo getColorInfo(String key) {
    Object v = getValue(key);
    return v instanceof ColorInfo ? (ColorInfo) v : null;
  }

  public PathInfo getPath(String key) {
    Object v = getValue(key);
    return v instanceof PathInfo ? (PathInfo) v : null;
  }

  public FontInfo getFont(String key) {
    Object v = getValue(key);
    return v instanceof FontInfo ? (FontInfo) v : null;
  }

  @Override
  public synchronized JSONObject toJSON() {
    JSONObject m = new JSONObject();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Object v = e.getValue();
      if (v instanceof ColorInfo) m.put(e.getKey(), ((ColorInfo) v).toJSON());
      else if (v instanceof PathInfo) m.put(e.getKey(), ((PathInfo) v).toJSON());
      else if (v instanceof FontInfo) {
        FontInfo f = (FontInfo) v;
        m.put(e.getKey(), new JSONObject().put("font", f.getFont()).put("color", f.getColor()).put("bgColor", f.getBgColor()).put("enabled", f.isEnabled()));
      }
      else m.put(e.getKey(), v);
    }
    return m;
  }

  /** Reads the values toJSON wrote for the names defined here; other names are ignored. */
  @Override
  public synchronized void fromJSON(JSONObject m) {
    if (m == null) return;
    for (Map.Entry<String, Object> e : values.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      if (!m.has(k) || m.isNull(k)) continue;
      if (v instanceof Boolean) e.setValue(m.is(k));
      else if (v instanceof Integer) e.setValue(m.getInt(k, (Integer) v));
      else if (v instanceof Long) e.setValue(m.getLong(k, (Long) v));
      else if (v instanceof Float) e.setValue(m.getFloat(k, (Float) v));
      else if (v instanceof Double) e.setValue(m.getDouble(k, (Double) v));
      else if (v instanceof String) e.setValue(m.str(k));
      else if (v instanceof Color) e.setValue(m.getColor(k));
      else if (v instanceof ColorInfo && m.obj(k) != null) e.setValue(new ColorInfo(m.obj(k)));
      else if (v instanceof PathInfo && m.obj(k) != null) e.setValue(new PathInfo(m.obj(k)));
      else if (v instanceof FontInfo && m.obj(k) != null) {
        JSONObject o = m.obj(k);
        FontInfo f = (FontInfo) v;
        e.setValue(new FontInfo(o.has("font") ? o.getFont("font") : f.getFont(), o.getColor("color"), o.getColor("bgColor")).withEnabled(o.is("enabled", true)));
      }
    }
  }
}
