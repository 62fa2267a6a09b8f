package com.melsanex.common.ui.dock;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Saves and restores one kind of dock panel. toXml writes the panel's state as the members of a
 * JSON object (joinAttributes of the attribute helpers); the workspace keeps that object in its JSON
 * form, and in its XML form as an element whose attributes and children are its members. The
 * create methods return null when the panel is not to be restored.
 */
public interface DockFactory {
  DockItem createFromXml(Element parentElement);

  String toXml(DockItem item);

  DockItem createFromJson(JSONObject json);

  /** The attributes (null ones left out) as one JSON object's text. */
  default String joinAttributes(String... attributes) {
    StringBuilder sb = new StringBuilder("{");
    for (String a : attributes) {
      if (a == null) continue;
      if (sb.length() > 1) sb.append(',');
      sb.append(a);
    }
    return sb.append('}').toString();
  }

  default String boolAttribute(String name, boolean value) {
    return JSONObject.quote(name) + ":" + value;
  }

  /** null when value is null, so the attribute is left out. */
  default String stringAttribute(String name, String value) {
    return value == null ? null : JSONObject.quote(name) + ":" + JSONObject.quote(value);
  }
}
