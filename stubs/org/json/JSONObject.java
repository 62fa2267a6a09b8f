/*
 * Stand-in for the extended org.json library the program was built with (that copy can't be had):
 * a JSON object with the standard accessors and the typed readers the program calls (str, obj, is,
 * getColor, getFont, getFile, getObjList, ...). Colors are written as "#RRGGBB" ("#RRGGBBAA" when
 * not opaque), fonts as {"name","style","size"}, files as their path, enums by name.
 */
package org.json;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps entries in insertion order, wraps each stored value into a JSON form through wrap, and
 * reads values back with lenient typed getters whose defaults cover absent or unreadable values;
 * output goes through the shared static write routines.
 */
public class JSONObject {
  private static final class Null {
    @Override public boolean equals(Object o) { return o == null || o == this; }
    @Override public int hashCode() { return 0; }
    @Override public String toString() { return "null"; }
  }

  public static final Object NULL = new Null();

  private final Map<String, Object> map = new LinkedHashMap<>();

  public JSONObject() {}

  public JSONObject(String text) {
    this(new JSONTokener(text).expectObject());
  }

  private JSONObject(JSONObject other) {
    map.putAll(other.map);
  }

  public JSONObject(Map<?, ?> m) {
    if (m != null) for (Map.Entry<?, ?> e : m.entrySet()) {
      if (e.getValue() != null) map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
    }
  }

  // ---- writing

  public JSONObject put(String key, Object value) {
    if (key == null) throw new JSONException("Null key.");
    if (value == null) map.remove(key);
    else map.put(key, wrap(value));
    return this;
  }

  public JSONObject put(String key, boolean value) { return put(key, (Object) value); }
  public JSONObject put(String key, int value) { return put(key, (Object) value); }
  public JSONObject put(String key, long value) { return put(key, (Object) value); }
  /**
   * NaN and infinite values are stored here and later written as null, whereas org.json rejects
   * them with a JSONException.
   */
  public JSONObject put(String key, double value) { return put(key, (Object) value); }

  public Object remove(String key) { return map.remove(key); }

  static Object wrap(Object o) {
    if (o == null) return NULL;
    if (o instanceof JSONObject || o instanceof JSONArray || o == NULL || o instanceof String
        || o instanceof Number || o instanceof Boolean || o instanceof Character) return o;
    if (o instanceof Map) return new JSONObject((Map<?, ?>) o);
    if (o instanceof Collection) return new JSONArray((Collection<?>) o);
    if (o.getClass().isArray()) return new JSONArray(o);
    if (o instanceof Enum) return ((Enum<?>) o).name();
    if (o instanceof java.awt.Color) {
      java.awt.Color c = (java.awt.Color) o;
      return hex(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }
    if (o instanceof javafx.scene.paint.Color) {
      javafx.scene.paint.Color c = (javafx.scene.paint.Color) o;
      return hex((int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
          (int) Math.round(c.getBlue() * 255), (int) Math.round(c.getOpacity() * 255));
    }
    if (o instanceof java.awt.Font) {
      java.awt.Font f = (java.awt.Font) o;
      return new JSONObject().put("name", f.getName()).put("style", f.getStyle()).put("size", f.getSize2D());
    }
    if (o instanceof File) return ((File) o).getPath();
    // Any other object is stored as its toString text, whereas org.json turns objects outside the
    // java and javax packages into a JSONObject built from their getters.
    return o.toString();
  }

  private static String hex(int r, int g, int b, int a) {
    String s = String.format("#%02X%02X%02X", r, g, b);
    return a == 255 ? s : s + String.format("%02X", a);
  }

  // ---- standard reading

  public boolean has(String key) { return map.containsKey(key); }
  public int length() { return map.size(); }
  public Set<String> keySet() { return map.keySet(); }
  public Iterator<String> keys() { return map.keySet().iterator(); }
  public boolean isNull(String key) { Object o = map.get(key); return o == null || o == NULL; }

  public Object opt(String key) { return key == null ? null : map.get(key); }

  public Object get(String key) {
    Object o = opt(key);
    if (o == null) throw new JSONException("JSONObject[" + quote(key) + "] not found.");
    return o;
  }

  public String getString(String key) {
    Object o = get(key);
    if (o instanceof String) return (String) o;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a string.");
  }

  public String optString(String key) { return optString(key, ""); }

  public String optString(String key, String def) {
    Object o = opt(key);
    return o == null || o == NULL ? def : o.toString();
  }

  public boolean getBoolean(String key) {
    Object o = get(key);
    if (o instanceof Boolean) return (Boolean) o;
    if ("true".equalsIgnoreCase(o.toString())) return true;
    if ("false".equalsIgnoreCase(o.toString())) return false;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
  }

  public boolean optBoolean(String key) { return optBoolean(key, false); }

  public boolean optBoolean(String key, boolean def) {
    try { return has(key) && !isNull(key) ? getBoolean(key) : def; } catch (JSONException e) { return def; }
  }

  private Number number(String key) {
    Object o = get(key);
    if (o instanceof Number) return (Number) o;
    try {
      return Double.valueOf(o.toString());
    } catch (NumberFormatException e) {
      throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
    }
  }

  public int getInt(String key) { return number(key).intValue(); }
  public long getLong(String key) {
    Object o = get(key);
    if (o instanceof String) try { return Long.parseLong((String) o); } catch (NumberFormatException ignore) {}
    return number(key).longValue();
  }
  public double getDouble(String key) { return number(key).doubleValue(); }
  public float getFloat(String key) { return number(key).floatValue(); }

  public int optInt(String key) { return getInt(key, 0); }
  public int optInt(String key, int def) { return getInt(key, def); }
  public long optLong(String key) { return getLong(key, 0); }
  public long optLong(String key, long def) { return getLong(key, def); }
  public double optDouble(String key) { return getDouble(key, Double.NaN); }
  public double optDouble(String key, double def) { return getDouble(key, def); }

  public JSONObject getJSONObject(String key) {
    Object o = get(key);
    if (o instanceof JSONObject) return (JSONObject) o;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
  }

  public JSONObject optJSONObject(String key) {
    Object o = opt(key);
    return o instanceof JSONObject ? (JSONObject) o : null;
  }

  public JSONArray getJSONArray(String key) {
    Object o = get(key);
    if (o instanceof JSONArray) return (JSONArray) o;
    throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
  }

  public JSONArray optJSONArray(String key) {
    Object o = opt(key);
    return o instanceof JSONArray ? (JSONArray) o : null;
  }

  // ---- extended reading: absent or unreadable values give the default (null for objects)

  /** The value as text, or null when absent. */
  public String str(String key) {
    Object o = opt(key);
    return o == null || o == NULL ? null : o.toString();
  }

  public String str(String key, String def) {
    String s = str(key);
    return s == null ? def : s;
  }

  /** The nested object, or null when absent. */
  public JSONObject obj(String key) { return optJSONObject(key); }

  public boolean is(String key) { return optBoolean(key, false); }
  public boolean is(String key, boolean def) { return optBoolean(key, def); }

  public int getInt(String key, int def) {
    try { return has(key) && !isNull(key) ? getInt(key) : def; } catch (JSONException e) { return def; }
  }

  public long getLong(String key, long def) {
    try { return has(key) && !isNull(key) ? getLong(key) : def; } catch (JSONException e) { return def; }
  }

  public double getDouble(String key, double def) {
    try { return has(key) && !isNull(key) ? getDouble(key) : def; } catch (JSONException e) { return def; }
  }

  public float getFloat(String key, float def) {
    try { return has(key) && !isNull(key) ? getFloat(key) : def; } catch (JSONException e) { return def; }
  }

  static int[] rgba(Object o) {
    if (o == null || o == NULL) return null;
    if (o instanceof Number) {
      int v = ((Number) o).intValue();
      return new int[] {(v >> 16) & 255, (v >> 8) & 255, v & 255, 255};
    }
    String s = o.toString().trim();
    if (s.startsWith("#")) s = s.substring(1);
    try {
      if (s.length() == 6 || s.length() == 8) {
        int r = Integer.parseInt(s.substring(0, 2), 16), g = Integer.parseInt(s.substring(2, 4), 16);
        int b = Integer.parseInt(s.substring(4, 6), 16);
        int a = s.length() == 8 ? Integer.parseInt(s.substring(6, 8), 16) : 255;
        return new int[] {r, g, b, a};
      }
    } catch (NumberFormatException ignore) {}
    return null;
  }

  static java.awt.Color awtColor(Object o) {
    int[] c = rgba(o);
    return c == null ? null : new java.awt.Color(c[0], c[1], c[2], c[3]);
  }

  static javafx.scene.paint.Color fxColor(Object o) {
    int[] c = rgba(o);
    return c == null ? null : javafx.scene.paint.Color.rgb(c[0], c[1], c[2], c[3] / 255.0);
  }

  public java.awt.Color getColor(String key) { return awtColor(opt(key)); }

  public javafx.scene.paint.Color getColorFX(String key) { return fxColor(opt(key)); }

  public java.awt.Font getFont(String key) {
    JSONObject f = optJSONObject(key);
    if (f == null) {
      String s = str(key);
      return s == null ? null : java.awt.Font.decode(s);
    }
    java.awt.Font font = new java.awt.Font(f.str("name", "Dialog"), f.getInt("style", 0), 1);
    return font.deriveFont(f.getFloat("size", 12f));
  }

  public File getFile(String key) {
    String s = str(key);
    return s == null || s.isEmpty() ? null : new File(s);
  }

  public List<JSONObject> getObjList(String key) {
    JSONArray a = optJSONArray(key);
    return a == null ? new ArrayList<>() : a.asObjList();
  }

  public List<String> getStringList(String key) {
    List<String> list = new ArrayList<>();
    JSONArray a = optJSONArray(key);
    if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.optString(i, null));
    return list;
  }

  public String[] getStringArray(String key) {
    return has(key) ? getStringList(key).toArray(new String[0]) : null;
  }

  /** A dash pattern written as an array of numbers, or null when absent. */
  public float[] getDash(String key) {
    JSONArray a = optJSONArray(key);
    if (a == null) return null;
    float[] dash = new float[a.length()];
    for (int i = 0; i < dash.length; i++) dash[i] = (float) a.getDouble(i);
    return dash;
  }

  /** Insets written as {"top","left","bottom","right"}; absent sides are 0, an absent key null. */
  public java.awt.Insets getInsets(String key) {
    JSONObject o = optJSONObject(key);
    if (o == null) return null;
    return new java.awt.Insets(o.getInt("top", 0), o.getInt("left", 0), o.getInt("bottom", 0), o.getInt("right", 0));
  }

  /** A size written as {"width","height"}, or null when absent. */
  public javafx.geometry.Dimension2D getDimension2D(String key) {
    JSONObject o = optJSONObject(key);
    if (o == null) return null;
    return new javafx.geometry.Dimension2D(o.getDouble("width", 0), o.getDouble("height", 0));
  }

  /** An array of colors as JavaFX colors; unreadable entries are left out. */
  public List<javafx.scene.paint.Color> getFXColors(String key) {
    List<javafx.scene.paint.Color> list = new ArrayList<>();
    JSONArray a = optJSONArray(key);
    if (a != null) for (int i = 0; i < a.length(); i++) {
      javafx.scene.paint.Color c = fxColor(a.opt(i));
      if (c != null) list.add(c);
    }
    return list;
  }

  // ---- text

  public static String quote(String s) {
    if (s == null) return "\"\"";
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        case '\b': sb.append("\\b"); break;
        case '\f': sb.append("\\f"); break;
        default:
          if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
          else sb.append(c);
      }
    }
    return sb.append('"').toString();
  }

  static void write(StringBuilder sb, Object v, int indent, int level) {
    if (v instanceof JSONObject) ((JSONObject) v).write(sb, indent, level);
    else if (v instanceof JSONArray) ((JSONArray) v).write(sb, indent, level);
    else if (v instanceof String || v instanceof Character) sb.append(quote(v.toString()));
    else if (v instanceof Double || v instanceof Float) {
      double d = ((Number) v).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
      else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
      else sb.append(v);
    }
    else sb.append(v);
  }

  static void newline(StringBuilder sb, int indent, int level) {
    if (indent <= 0) return;
    sb.append('\n');
    for (int i = 0; i < indent * level; i++) sb.append(' ');
  }

  void write(StringBuilder sb, int indent, int level) {
    sb.append('{');
    boolean first = true;
    for (Map.Entry<String, Object> e : map.entrySet()) {
      if (!first) sb.append(',');
      first = false;
      newline(sb, indent, level + 1);
      sb.append(quote(e.getKey())).append(indent > 0 ? ": " : ":");
      write(sb, e.getValue(), indent, level + 1);
    }
    if (!first) newline(sb, indent, level);
    sb.append('}');
  }

  @Override
  public String toString() { return toString(0); }

  public String toString(int indent) {
    StringBuilder sb = new StringBuilder();
    write(sb, indent, 0);
    return sb.toString();
  }
}
