package com.melsanex.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object written as JSON from its name-value pairs. Each pair (an "NVP") is a piece of JSON
 * text, {@code "name":value}; {@link #getNVPs()} lists them and {@link #toJSON()} joins them into
 * one object. A pair that has nothing to write (a null value, or a value equal to the given
 * default) is the empty string and is skipped.
 *
 * <p>{@code nvp(...)} called with pairs instead of a name joins them into an object value, e.g.
 * {@code entry("mouse", nvp(nvp("enabled", true), nvp("invert", false)))} writes
 * {@code "mouse":{"enabled":true,"invert":false}}. A name is never empty and never starts with a
 * quote, and a pair always does: that is how the two uses are told apart.
 */
public interface JsonBuilder {

  /** The object's name-value pairs. */
  List getNVPs();

  /** The pairs joined into one JSON object. */
  default JSONObject toJSON() {
    return new JSONObject(join(getNVPs(), '{', '}'));
  }

  /** True when the text is a JSON object or array. */
  static boolean isJson(String s) {
    if (s == null) return false;
    String t = s.trim();
    if (t.startsWith("{")) {
      try {
        new JSONObject(t);
        return true;
      }
      catch (RuntimeException e) {
        return false;
      }
    }
    if (t.startsWith("[")) {
      try {
        new JSONArray(t);
        return true;
      }
      catch (RuntimeException e) {
        return false;
      }
    }
    return false;
  }

  // ---- pairs

  /** The pair of the name and value; a null value writes nothing. See the class note for joins. */
  default String nvp(String name, Object value) {
    if (isPair(name)) return join(Arrays.asList(name, value), '{', '}');
    return value == null ? "" : pair(name, toValue(value));
  }

  /** The pair, written only when the value differs from the default. */
  default String nvp(String name, Object value, Object def) {
    if (isPair(name)) return join(Arrays.asList(name, value, def), '{', '}');
    return Objects.equals(value, def) ? "" : nvp(name, value);
  }

  default String nvp(String name, boolean value) {
    return pair(name, String.valueOf(value));
  }

  default String nvp(String name, boolean value, boolean def) {
    return value == def ? "" : nvp(name, value);
  }

  default String nvp(String name, int value) {
    return pair(name, String.valueOf(value));
  }

  default String nvp(String name, int value, int def) {
    return value == def ? "" : nvp(name, value);
  }

  default String nvp(String name, long value) {
    return pair(name, String.valueOf(value));
  }

  default String nvp(String name, long value, long def) {
    return value == def ? "" : nvp(name, value);
  }

  default String nvp(String name, float value) {
    return nvp(name, (Object) value);
  }

  default String nvp(String name, float value, float def) {
    return value == def ? "" : nvp(name, value);
  }

  default String nvp(String name, double value) {
    return nvp(name, (Object) value);
  }

  default String nvp(String name, double value, double def) {
    return value == def ? "" : nvp(name, value);
  }

  /** The given pairs joined into an object value. */
  default String nvp(String... pairs) {
    if (pairs != null && pairs.length == 2 && !isPair(pairs[0])) return nvp(pairs[0], (Object) pairs[1]);
    return join(pairs == null ? null : Arrays.asList((Object[]) pairs), '{', '}');
  }

  /** The pairs in the collection joined into an object value. */
  default String nvp(Collection pairs) {
    return join(pairs, '{', '}');
  }

  /** A text value; null or empty text writes nothing. */
  default String strNvp(String name, String value) {
    return value == null || value.isEmpty() ? "" : pair(name, JSONObject.quote(value));
  }

  default String intNvp(String name, int value, int def) {
    return value == def ? "" : nvp(name, value);
  }

  /** A flag written only while it is set. */
  default String flagNVP(String name, boolean value) {
    return value ? nvp(name, true) : "";
  }

  /** The value's text as a text value; null writes nothing. */
  default String formatNVP(String name, Object value) {
    return value == null ? "" : pair(name, JSONObject.quote(value.toString()));
  }

  /** A nested JSON object; null writes nothing. */
  default String jsonNvp(String name, JSONObject value) {
    return value == null ? "" : pair(name, value.toString());
  }

  /**
   * A named entry: an object or array value made by {@code nvp(...)} is nested as it is, any other
   * value is written as text. Null writes nothing.
   */
  default String entry(String name, String value) {
    if (value == null) return "";
    return pair(name, isJsonValue(value) ? value : JSONObject.quote(value));
  }

  /** The name of a preset; a null or empty name writes nothing. */
  default String presetEntry(String name, String preset) {
    return strNvp(name, preset);
  }

  /** A map written as an object of its keys and values; an empty map writes nothing. */
  default String mapEntry(String name, Map map) {
    if (map == null || map.isEmpty()) return "";
    return pair(name, toJson(map).toString());
  }

  /** A list written as an array; an empty list writes nothing. */
  default String listEntry(String name, Collection list) {
    return list == null || list.isEmpty() ? "" : nvp(name, (Object) list);
  }

  // ---- helpers

  /** True for a pair (or an empty pair) rather than a name. */
  static boolean isPair(String s) {
    return s == null || s.isEmpty() || s.charAt(0) == '"';
  }

  static String pair(String name, String jsonValue) {
    return JSONObject.quote(name) + ":" + jsonValue;
  }

  /** Joins the non-empty pairs between the two brackets. */
  static String join(Collection<?> pairs, char open, char close) {
    StringBuilder sb = new StringBuilder().append(open);
    if (pairs != null) for (Object p : pairs) {
      if (p == null || p.toString().isEmpty()) continue;
      if (sb.length() > 1) sb.append(',');
      sb.append(p);
    }
    return sb.append(close).toString();
  }

  /** True for text that is a JSON object or array (as made by nvp), not a plain value. */
  static boolean isJsonValue(String s) {
    String t = s.trim();
    if (!((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]")))) return false;
    return isJson(t);
  }

  /** The value as JSON text. */
  static String toValue(Object value) {
    Object v = toJson(value);
    if (v instanceof JSONObject || v instanceof JSONArray) return v.toString();
    JSONArray holder = new JSONArray();
    holder.put(v);
    String s = holder.toString();
    return s.substring(1, s.length() - 1);
  }

  /**
   * The value as a JSON value: builders give their object, collections and arrays give arrays,
   * maps give objects, text made by nvp nests as it is, and colors, fonts, files and enums are
   * written as org.json writes them.
   */
  static Object toJson(Object value) {
    if (value == null) return JSONObject.NULL;
    if (value instanceof JsonBuilder) return ((JsonBuilder) value).toJSON();
    if (value instanceof String) {
      String s = (String) value;
      if (isJsonValue(s)) return s.trim().startsWith("{") ? new JSONObject(s) : new JSONArray(s);
      return s;
    }
    if (value instanceof Collection) {
      JSONArray a = new JSONArray();
      for (Object o : (Collection<?>) value) a.put(toJson(o));
      return a;
    }
    if (value instanceof Object[]) return toJson(Arrays.asList((Object[]) value));
    if (value instanceof float[]) {
      JSONArray a = new JSONArray();
      for (float f : (float[]) value) a.put((double) f);
      return a;
    }
    if (value instanceof Map) {
      JSONObject o = new JSONObject();
      Map<?, ?> m = (Map<?, ?>) value;
      for (Object k : m.keySet()) if (k != null && m.get(k) != null) o.put(k instanceof Enum ? ((Enum<?>) k).name() : k.toString(), toJson(m.get(k)));
      return o;
    }
    if (value instanceof javafx.geometry.Dimension2D) {
      javafx.geometry.Dimension2D d = (javafx.geometry.Dimension2D) value;
      return new JSONObject().put("width", d.getWidth()).put("height", d.getHeight());
    }
    if (value instanceof java.awt.Insets) {
      java.awt.Insets i = (java.awt.Insets) value;
      return new JSONObject().put("top", i.top).put("left", i.left).put("bottom", i.bottom).put("right", i.right);
    }
    if (value instanceof javafx.geometry.Insets) {
      javafx.geometry.Insets i = (javafx.geometry.Insets) value;
      return new JSONObject().put("top", i.getTop()).put("left", i.getLeft()).put("bottom", i.getBottom()).put("right", i.getRight());
    }
    try {
      return new JSONObject().put("v", value).opt("v");
    }
    catch (JSONException e) {
      return value.toString();
    }
  }
}
