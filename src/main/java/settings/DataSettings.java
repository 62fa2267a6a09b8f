package settings;

import com.melsanex.platform.sdk.common.Coordinate;

import config.SettingsBase;
import core.ItemData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings of a drawing on a chart: its id, its points (time and value) and its named
 * properties (the flags, colours, widths and font size the chart's actions edit). Loading them
 * (an undo, a template) tells the listener, so the drawing takes them again.
 */
public class DataSettings extends SettingsBase {
  private String id = UUID.randomUUID().toString();
  private final List<Coordinate> points = new ArrayList<>();
  private final ItemData data;
  private Runnable listener;

  public DataSettings(String typeId, Coordinate... pts) {
    data = new ItemData(typeId);
    for (Coordinate c : pts) points.add(c);
  }

  public String getId() { return id; }

  /** A new id, for a copy put on a chart beside its original. */
  public void newId() { id = UUID.randomUUID().toString(); }

  public ItemData getData() { return data; }

  public String getTypeId() { return data.getTypeId(); }

  public List<Coordinate> getPoints() { return points; }

  public Coordinate getPoint(int i) { return i >= 0 && i < points.size() ? points.get(i) : null; }

  public void setListener(Runnable listener) { this.listener = listener; }

  /** Tells the drawing its settings were loaded. */
  public void fireLoaded() {
    if (listener != null) listener.run();
  }

  @Override
  public JSONObject toJSON() {
    JSONObject m = new JSONObject();
    m.put("id", id);
    m.put("type", getTypeId());
    JSONArray a = new JSONArray();
    for (Coordinate c : points) a.put(c.toJSON());
    m.put("points", a);
    JSONObject v = new JSONObject();
    for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
      Object o = e.getValue();
      if (o instanceof List) o = new JSONArray((List) o);
      v.put(e.getKey(), o);
    }
    m.put("values", v);
    m.put("fontSize", (double) data.getFontSize());
    return m;
  }

  /** Takes the settings of the JSON; points already held keep their objects and take the values. */
  @Override
  public void fromJSON(JSONObject m) {
    if (m == null) return;
    if (m.has("id")) id = m.str("id");
    JSONArray a = m.optJSONArray("points");
    if (a != null) {
      for (int i = 0; i < a.length(); i++) {
        Coordinate c = new Coordinate(a.getJSONObject(i));
        if (i < points.size()) {
          points.get(i).setTime(c.getTime());
          points.get(i).setValue(c.getValue());
        } else points.add(c);
      }
      while (points.size() > a.length()) points.remove(points.size() - 1);
    }
    JSONObject v = m.obj("values");
    if (v != null) {
      data.getValues().clear();
      for (String k : v.keySet()) data.set(k, read(v, k));
    }
    data.setFontSize(m.getFloat("fontSize", data.getFontSize()));
    fireLoaded();
  }

  /**
   * Takes the settings of a template: its properties (style and flags), not its id or points, so
   * the drawing stays where it is.
   */
  @Override
  public void fromJSON(JSONObject m, com.melsanex.platform.ui.draw.Graph graph) {
    if (m == null) return;
    JSONObject t = new JSONObject(m.toString());
    t.remove("id");
    t.remove("points");
    fromJSON(t);
  }

  /** A value as the chart's actions set it: colours (keys ending in Color), lists, or as read. */
  private static Object read(JSONObject v, String k) {
    if (k.endsWith("Color")) return v.getColor(k);
    JSONArray a = v.optJSONArray(k);
    if (a != null) {
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) l.add(a.get(i));
      return l;
    }
    return v.opt(k);
  }

  /** The colour of a named property, or def when it has none. */
  public Color getColor(String key, Color def) {
    Object o = data.get(key);
    return o instanceof Color ? (Color) o : def;
  }
}
