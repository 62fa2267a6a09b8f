/*
 * Stand-in for the extended org.json library the program was built with (that copy can't be had):
 * a JSON array with the standard accessors and the list views the program calls.
 */
package org.json;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Holds wrapped values in a list; reading, writing and text output go through the static helpers
 * of JSONObject.
 */
public class JSONArray implements Iterable<Object> {
  private final List<Object> list = new ArrayList<>();

  public JSONArray() {}

  public JSONArray(String text) {
    list.addAll(new JSONTokener(text).expectArray().list);
  }

  public JSONArray(Collection<?> c) {
    if (c != null) for (Object o : c) list.add(JSONObject.wrap(o));
  }

  public JSONArray(Object array) {
    if (!array.getClass().isArray()) throw new JSONException("Not an array: " + array.getClass());
    for (int i = 0; i < Array.getLength(array); i++) list.add(JSONObject.wrap(Array.get(array, i)));
  }

  public int length() { return list.size(); }

  public boolean isEmpty() { return list.isEmpty(); }

  @Override
  public Iterator<Object> iterator() { return list.iterator(); }

  public JSONArray put(Object value) {
    list.add(JSONObject.wrap(value));
    return this;
  }

  public JSONArray put(int value) { return put((Object) value); }
  public JSONArray put(long value) { return put((Object) value); }
  /**
   * NaN and infinite values are stored here and later written as null, whereas org.json rejects
   * them with a JSONException.
   */
  public JSONArray put(double value) { return put((Object) value); }
  public JSONArray put(boolean value) { return put((Object) value); }

  public Object opt(int i) { return i < 0 || i >= list.size() ? null : list.get(i); }

  public Object get(int i) {
    Object o = opt(i);
    if (o == null) throw new JSONException("JSONArray[" + i + "] not found.");
    return o;
  }

  public String getString(int i) {
    Object o = get(i);
    if (o instanceof String) return (String) o;
    throw new JSONException("JSONArray[" + i + "] is not a string.");
  }

  public String optString(int i) { return optString(i, ""); }

  public String optString(int i, String def) {
    Object o = opt(i);
    return o == null || o == JSONObject.NULL ? def : o.toString();
  }

  private Number number(int i) {
    Object o = get(i);
    if (o instanceof Number) return (Number) o;
    try {
      return Double.valueOf(o.toString());
    } catch (NumberFormatException e) {
      throw new JSONException("JSONArray[" + i + "] is not a number.");
    }
  }

  public int getInt(int i) { return number(i).intValue(); }
  public long getLong(int i) {
    Object o = get(i);
    if (o instanceof String) try { return Long.parseLong((String) o); } catch (NumberFormatException ignore) {}
    return number(i).longValue();
  }
  public double getDouble(int i) { return number(i).doubleValue(); }
  public float getFloat(int i) { return number(i).floatValue(); }

  public boolean getBoolean(int i) {
    Object o = get(i);
    if (o instanceof Boolean) return (Boolean) o;
    // Any value other than a Boolean reads as true only for the text "true" in any case and as
    // false otherwise, where org.json throws for text other than "true" or "false".
    return Boolean.parseBoolean(o.toString());
  }

  public JSONObject getJSONObject(int i) {
    Object o = get(i);
    if (o instanceof JSONObject) return (JSONObject) o;
    throw new JSONException("JSONArray[" + i + "] is not a JSONObject.");
  }

  public JSONObject optJSONObject(int i) {
    Object o = opt(i);
    return o instanceof JSONObject ? (JSONObject) o : null;
  }

  public JSONArray getJSONArray(int i) {
    Object o = get(i);
    if (o instanceof JSONArray) return (JSONArray) o;
    throw new JSONException("JSONArray[" + i + "] is not a JSONArray.");
  }

  /** The objects of the array; other entries are skipped. */
  public List<JSONObject> asObjList() {
    List<JSONObject> out = new ArrayList<>();
    for (Object o : list) if (o instanceof JSONObject) out.add((JSONObject) o);
    return out;
  }

  /** The entries as plain values (null for JSON null); callers cast it to the list of what they hold. */
  public ArrayList asArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object o : list) out.add(o == JSONObject.NULL ? null : o);
    return out;
  }

  void write(StringBuilder sb, int indent, int level) {
    sb.append('[');
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) sb.append(',');
      JSONObject.newline(sb, indent, level + 1);
      JSONObject.write(sb, list.get(i), indent, level + 1);
    }
    if (!list.isEmpty()) JSONObject.newline(sb, indent, level);
    sb.append(']');
  }

  @Override
  public String toString() { return toString(0); }

  public String toString(int indent) {
    StringBuilder sb = new StringBuilder();
    write(sb, indent, 0);
    return sb.toString();
  }
}
