package com.melsanex.platform.databean;

import com.melsanex.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named chart layout (panes, studies and their settings) kept as JSON text, applied to a chart
 * from the template menu. Templates are registered in order; each gets an id when registered.
 */
public class ChartTemplate {
  private static final List<ChartTemplate> all = new ArrayList<>();
  private static int nextId = 1;

  private final String name;
  private int id;
  private String data;
  /** The chart settings the template gives a chart (a ChartSettings2 as JSON), when it has its own. */
  private String settings;
  /** Whether the templates saved by the user (chart_templates.json in the workspace) are read in. */
  private static boolean loaded;

  public ChartTemplate(String name) { this.name = name; }

  public String getName() { return name; }
  public int getId() { return id; }
  public String getData() { return data; }
  public void setData(String data) { this.data = data; }

  /** The chart settings the template applies, as JSON text; "{}" (no setting changed) when it has none. */
  public String getSettings() { return settings == null ? "{}" : settings; }
  public void setSettings(String settings) { this.settings = settings; }

  /**
   * Keeps a chart's settings (JSON text) as the template of the name, replacing one of that name,
   * and writes the user's templates to the workspace. Returns the template.
   */
  public static synchronized ChartTemplate save(String name, String settingsJson) {
    loadSaved();
    ChartTemplate old = find(name);
    ChartTemplate t = new ChartTemplate(name);
    if (old != null) t.data = old.data;
    t.settings = settingsJson;
    register(t);
    store();
    return t;
  }

  private static File file() {
    return new File(Workspace.findDir("templates"), "chart_templates.json");
  }

  /** Reads the templates the user saved, once. */
  private static void loadSaved() {
    if (loaded) return;
    loaded = true;
    File f = file();
    if (!f.isFile()) return;
    try {
      JSONArray a = new JSONArray(Util.readFile(f));
      for (int i = 0; i < a.length(); i++) {
        JSONObject m = a.getJSONObject(i);
        ChartTemplate t = new ChartTemplate(m.getString("name"));
        t.settings = m.has("settings") ? m.getJSONObject("settings").toString() : null;
        t.data = m.has("data") ? m.getString("data") : null;
        register(t);
      }
    } catch (Exception e) {
      Util.log.warning("ChartTemplate::loadSaved() " + f + ": " + e.getMessage());
      // Kept aside, as the next store writes the file anew from the templates read.
      f.renameTo(new File(f.getPath() + ".unreadable"));
    }
  }

  /** Writes the templates that have settings of their own (those saved from charts). */
  private static void store() {
    JSONArray a = new JSONArray();
    for (ChartTemplate t : all) {
      if (t.settings == null) continue;
      JSONObject m = new JSONObject();
      m.put("name", t.name);
      m.put("settings", new JSONObject(t.settings));
      if (t.data != null) m.put("data", t.data);
      a.put(m);
    }
    Util.writeFile(file(), a.toString(2));
  }

  /** Adds the template, replacing one of the same name (which keeps its place and id). */
  public static synchronized void register(ChartTemplate t) {
    for (int i = 0; i < all.size(); i++) {
      if (Util.compare(all.get(i).name, t.name)) {
        t.id = all.get(i).id;
        all.set(i, t);
        return;
      }
    }
    t.id = nextId++;
    all.add(t);
  }

  public static synchronized ChartTemplate find(int id) {
    loadSaved();
    for (ChartTemplate t : all) if (t.id == id) return t;
    return null;
  }

  public static synchronized ChartTemplate find(String name) {
    loadSaved();
    for (ChartTemplate t : all) if (Util.compare(t.name, name)) return t;
    return null;
  }

  /** The template at the place in the menu, or null. */
  public static synchronized ChartTemplate get(int index) {
    loadSaved();
    return index >= 0 && index < all.size() ? all.get(index) : null;
  }

  public static synchronized List<ChartTemplate> getAll() {
    loadSaved();
    return new ArrayList<>(all);
  }

  /** Puts the templates in the given order; templates not listed are dropped. */
  public static synchronized void setAll(List templates) {
    all.clear();
    for (Object o : templates) all.add((ChartTemplate) o);
  }

  @Override
  public String toString() { return name; }
}
