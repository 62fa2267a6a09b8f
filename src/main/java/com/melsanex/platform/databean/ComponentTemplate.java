package com.melsanex.platform.databean;

import com.melsanex.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named set of settings for one kind of chart component (a study, a drawing), applied to the
 * selected components from the template actions. The templates of all kinds are kept in
 * component_templates.json in the workspace's templates folder: an array of
 * {"type": typeId, "name": ..., "settings": {...}}, in the order the template actions number them.
 */
public class ComponentTemplate {
  private final String name;
  private final String settings;

  private ComponentTemplate(String name, String settings) {
    this.name = name;
    this.settings = settings;
  }

  public String getName() { return name; }

  /** The component settings the template applies, as JSON text. */
  public String getSettings() { return settings; }

  /** The templates of one component type, in file order; none when the file is missing or unreadable. */
  public static List<ComponentTemplate> getAll(String typeId) {
    List<ComponentTemplate> list = new ArrayList<>();
    File f = new File(Workspace.findDir("templates"), "component_templates.json");
    if (!f.isFile()) return list;
    try {
      JSONArray a = new JSONArray(Util.readFile(f));
      for (int i = 0; i < a.length(); i++) {
        JSONObject m = a.getJSONObject(i);
        if (!Util.compare(m.str("type"), typeId)) continue;
        JSONObject s = m.obj("settings");
        list.add(new ComponentTemplate(m.str("name"), s == null ? "{}" : s.toString()));
      }
    } catch (Exception e) {
      Util.log.warning("ComponentTemplate::getAll() " + f + ": " + e.getMessage());
    }
    return list;
  }
}
