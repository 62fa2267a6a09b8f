package com.melsanex.platform.databean;

import com.melsanex.common.Util;

import java.io.File;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** Market replay: the speed it plays at and whether it pauses when an order fills. */
public class ReplaySettings extends Settings {
  public ReplaySettings() {}

  public ReplaySettings(JSONObject json) { fromJSON(json); }

  /** Reads the attributes of an old XML config, one per setting of the same name. */
  public void read(Element el) { readAttributes(this, el); }

  /** Sets each setting of the definition that the element has as an attribute, by its type. */
  static void readAttributes(Settings s, Element el) {
    for (Prop p : s.getDefinition().props.values()) {
      String str = el.getAttribute(p.id);
      if (Util.isEmpty(str)) continue;
      try {
        if (p.type == Boolean.class) s.set(p.id, Util.toBoolean(str));
        else if (p.type == Integer.class) s.set(p.id, Util.toInt(str));
        else if (p.type == Float.class) s.set(p.id, Util.toFloat(str));
        else if (p.type == Double.class) s.set(p.id, Util.toDouble(str));
        else if (p.type == String.class) s.set(p.id, str);
        else if (p.type == File.class) s.set(p.id, new File(str));
        else if (p.type.isEnum()) s.set(p.id, Enum.valueOf(p.type, str));
      }
      catch (RuntimeException e) {
        Util.log.warning("Unreadable setting " + p.id + "=" + str);
      }
    }
  }

  private static Definition def = new Definition() {{
    add("speed", Integer.class, 1);
    add("pauseOnFill", Boolean.class, false);
  }};
  @Override protected Definition getDefinition() { return def; }
}
