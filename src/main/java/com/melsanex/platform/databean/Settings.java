package com.melsanex.platform.databean;

import bean.DataBean;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bean of named settings. Which names it has, their types and their defaults come from its
 * Definition; a value never set reads as the default. set() stores a value, calls onChange (where
 * subclasses cache typed fields) and tells the property listeners. fromJSON/toJSON read and write
 * the values by the types the Definition gives.
 */
public abstract class Settings extends DataBean implements Cloneable, JsonBuilder {
  private Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

  protected abstract Definition getDefinition();

  /** The value, or the definition's default when none was set (a mutable default is kept). */
  @SuppressWarnings("unchecked")
  public <T> T get(String id) {
    if (values.containsKey(id)) return (T)values.get(id);
    Definition def = getDefinition();
    Prop p = def == null ? null : def.props.get(id);
    if (p == null) return null;
    if (p.factory != null) {
      synchronized (values) {
        if (!values.containsKey(id)) values.put(id, p.factory.get());
        return (T)values.get(id);
      }
    }
    return (T)p.def;
  }

  /** The value, or the given default when it is null. */
  public <T> T get(String id, T def) {
    T v = get(id);
    return v == null ? def : v;
  }

  public boolean is(String id) { return is(id, false); }

  public boolean is(String id, boolean def) {
    Object v = get(id);
    return v instanceof Boolean ? (Boolean)v : def;
  }

  /** True when a value was set for the name (defaults don't count). */
  public boolean has(String id) { return values.get(id) != null; }

  /** Sets the value; null removes it so the default applies again. */
  public void set(String id, Object val) {
    Object old = values.get(id);
    if (val == null) values.remove(id);
    else values.put(id, val);
    onChange(id, old, val);
    firePropertyChange(id, old, val);
  }

  /** Called after every set(); subclasses keep their typed fields in step here. */
  protected void onChange(String id, Object oldValue, Object newValue) {}

  @Override
  public Object getProperty(String prop) { return get(prop); }

  /** Reads every name of the definition that the JSON holds. */
  public void fromJSON(JSONObject json) {
    if (json == null) return;
    Definition def = getDefinition();
    if (def == null) return;
    for (Prop p : def.props.values()) {
      if (!json.has(p.id)) continue;
      try { set(p.id, read(json, p.id, p.type, p.itemType)); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }

  /** The values that were set as name-value pairs (JsonBuilder), as toJSON writes them. */
  public List getNVPs() {
    List list = new ArrayList();
    JSONObject json = toJSON();
    for (String k : json.keySet()) {
      String s = new JSONObject().put(k, json.opt(k)).toString();
      list.add(s.substring(1, s.length() - 1));
    }
    return list;
  }

  /** Writes the values that were set, by their types. */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    Definition def = getDefinition();
    synchronized (values) {
      for (Map.Entry<String, Object> e : values.entrySet()) {
        if (def != null && def.props.containsKey(e.getKey()) && def.props.get(e.getKey()).transientValue) continue;
        Object v = write(e.getValue());
        if (v != null) json.put(e.getKey(), v);
      }
    }
    return json;
  }

  /** A copy whose values are copied too (nested settings and lists one level deep). */
  @Override
  @SuppressWarnings("unchecked")
  public Settings clone() {
    try {
      Settings s = (Settings)super.clone();
      s.values = Collections.synchronizedMap(new LinkedHashMap<>());
      synchronized (values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
          Object v = e.getValue();
          if (v instanceof Settings) v = ((Settings)v).clone();
          else if (v instanceof List) {
            List l = new ArrayList();
            for (Object o : (List)v) l.add(o instanceof Settings ? ((Settings)o).clone() : o);
            v = l;
          }
          else if (v instanceof Map) v = Collections.synchronizedMap(new LinkedHashMap((Map)v));
          s.values.put(e.getKey(), v);
        }
      }
      return s;
    }
    catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null || o.getClass() != getClass()) return false;
    return toJSON().toString().equals(((Settings)o).toJSON().toString());
  }

  @Override
  public int hashCode() { return toJSON().toString().hashCode(); }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Object read(JSONObject json, String id, Class type, Class itemType) throws Exception {
    if (json.isNull(id)) return null;
    if (type == Boolean.class) return json.is(id);
    if (type == Integer.class) return json.getInt(id, 0);
    if (type == Long.class) return json.getLong(id, 0);
    if (type == Float.class) return json.getFloat(id, 0);
    if (type == Double.class) return json.getDouble(id, 0);
    if (type == String.class) return json.str(id);
    if (type.isEnum()) return Enum.valueOf(type, json.str(id));
    if (type == java.awt.Color.class) return json.getColor(id);
    if (type == javafx.scene.paint.Color.class) return json.getColorFX(id);
    if (type == java.awt.Font.class) return json.getFont(id);
    if (type == float[].class) return json.getDash(id);
    if (type == File.class) return json.getFile(id);
    if (type == TimeZone.class) return TimeZone.getTimeZone(json.str(id));
    if (type == IndicatorInfo.class) return IndicatorHome.fromJSON(id, json.obj(id));
    if (type == FontInfo.class) {
      JSONObject o = json.obj(id);
      return new FontInfo(o.getFont("font"), o.getColor("color"), o.getColor("bgColor"));
    }
    if (Settings.class.isAssignableFrom(type)) {
      Settings s = (Settings)type.getDeclaredConstructor().newInstance();
      s.fromJSON(json.obj(id));
      return s;
    }
    if (List.class.isAssignableFrom(type)) {
      List list = new ArrayList();
      if (itemType != null && Settings.class.isAssignableFrom(itemType)) {
        for (JSONObject o : json.getObjList(id)) {
          Settings s = (Settings)itemType.getDeclaredConstructor().newInstance();
          s.fromJSON(o);
          list.add(s);
        }
      }
      else list.addAll(json.getStringList(id));
      return list;
    }
    // Any other type is built from its JSON object.
    return type.getDeclaredConstructor(JSONObject.class).newInstance(json.obj(id));
  }

  static Object write(Object v) {
    if (v == null) return null;
    if (v instanceof Settings) return ((Settings)v).toJSON();
    if (v instanceof IndicatorInfo) return new JSONObject(IndicatorHome.toJSON((IndicatorInfo)v));
    if (v instanceof FontInfo) {
      FontInfo f = (FontInfo)v;
      return new JSONObject().put("font", f.getFont()).put("color", f.getColor()).put("bgColor", f.getBgColor());
    }
    if (v instanceof TimeZone) return ((TimeZone)v).getID();
    if (v instanceof Collection) {
      JSONArray a = new JSONArray();
      for (Object o : (Collection)v) {
        Object w = write(o);
        if (w != null) a.put(w);
      }
      return a;
    }
    // Maps keyed by beans (e.g. per-instrument folders) are kept by their owners, not here.
    if (v instanceof Map) return null;
    // Values that write themselves (e.g. line styles) give their own JSON.
    try {
      Object r = v.getClass().getMethod("toJSON").invoke(v);
      if (r instanceof JSONObject || r instanceof JSONArray) return r;
    }
    catch (Exception ignore) {}
    if (v.getClass().isArray() && v.getClass().getComponentType().isPrimitive()) {
      JSONArray a = new JSONArray();
      for (int i = 0; i < Array.getLength(v); i++) a.put(Array.get(v, i));
      return a;
    }
    return v;
  }

  /** One named setting: its type (and item type for lists) and its default. */
  static class Prop {
    final String id;
    final Class type, itemType;
    final Object def;
    final Supplier factory;
    boolean transientValue;

    Prop(String id, Class type, Class itemType, Object def, Supplier factory) {
      this.id = id;
      this.type = type;
      this.itemType = itemType;
      this.def = def;
      this.factory = factory;
    }
  }

  /**
   * The names, types and defaults of one kind of settings. Subclasses list them in their
   * constructors with add(...).
   */
  public static class Definition {
    final Map<String, Prop> props = new LinkedHashMap<>();

    /** A setting with a fixed (immutable) default, which may be null. */
    protected void add(String id, Class type, Object def) {
      props.put(id, new Prop(id, type, null, def, null));
    }

    /** A setting whose default is made fresh for each bean (maps, lists, nested settings). */
    protected void add(String id, Class type, Supplier def) {
      props.put(id, new Prop(id, type, null, null, def));
    }

    /** A list setting; items of a Settings type are read and written as JSON objects. */
    protected void addList(String id, Class itemType) {
      props.put(id, new Prop(id, List.class, itemType, null, ArrayList::new));
    }

    /** A setting kept in memory only, never written to JSON. */
    protected void addTransient(String id, Class type, Supplier def) {
      Prop p = new Prop(id, type, null, null, def);
      p.transientValue = true;
      props.put(id, p);
    }

    public boolean contains(String id) { return props.containsKey(id); }
  }
}
