package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.RatioComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named set of ratios for the ratio tools (retracements, extensions, time ratios). The built-in
 * presets are reserved; the user's are registered by name. Each ratio component has a default
 * preset, kept by name in getDefaults().
 */
public class RatioPreset extends Settings {
  public static final String FIBONACCI = "Fibonacci";

  private static final List<RatioPreset> builtIn = new ArrayList<>();
  private static final List<RatioPreset> userDefined = Collections.synchronizedList(new ArrayList<>());
  private static final Map<RatioComponent, String> defaults = Collections.synchronizedMap(new LinkedHashMap<>());

  static {
    builtIn.add(new RatioPreset(FIBONACCI, "0.236", "0.382", "0.5", "0.618", "0.786", "1", "1.272", "1.618", "2.618"));
    initDefaults();
  }

  public RatioPreset() {}

  public RatioPreset(JSONObject json) { fromJSON(json); }

  public RatioPreset(String name, String... ratios) {
    set("name", name);
    set("ratios", Util.list(ratios));
  }

  public String getName() { return get("name"); }

  /** The ratios as numbers, in order; unreadable entries are left out. */
  public List<Double> getRatios() {
    List<Double> l = new ArrayList<>();
    for (Object o : (List) get("ratios")) {
      try { l.add(Double.valueOf(o.toString())); } catch (NumberFormatException e) { /* skipped */ }
    }
    return l;
  }

  /** Reads a preset of an old XML config: its name and its comma separated ratios. */
  public void readXML(Element el) {
    set("name", el.getAttribute("name"));
    set("ratios", new ArrayList<>(Util.tokenize(el.getAttribute("ratios"), ',')));
  }

  /** The default preset name of each ratio component; the map itself, changed in place. */
  public static Map getDefaults() { return defaults; }

  /** The user's presets. */
  public static List getUserDefined() { return userDefined; }

  /** Every preset, built-in first. */
  public static List getAll() {
    List l = new ArrayList(builtIn);
    l.addAll(userDefined);
    return l;
  }

  public static RatioPreset find(String name) {
    for (RatioPreset p : (List<RatioPreset>) getAll()) if (Util.compare(p.getName(), name)) return p;
    return null;
  }

  /** True for the name of a built-in preset, which saved data can't replace. */
  public static boolean isReserved(String name) {
    for (RatioPreset p : builtIn) if (Util.compareIgnoreCase(p.getName(), name)) return true;
    return false;
  }

  /** Adds a user preset, replacing one of the same name. */
  public static void register(RatioPreset p) {
    if (p == null || Util.isEmpty(p.getName()) || isReserved(p.getName())) return;
    synchronized (userDefined) {
      userDefined.removeIf(x -> Util.compare(x.getName(), p.getName()));
      userDefined.add(p);
    }
  }

  /** No user presets, and every component's default is the Fibonacci preset. */
  public static void initDefaults() {
    userDefined.clear();
    defaults.clear();
    for (RatioComponent c : RatioComponent.values()) defaults.put(c, FIBONACCI);
  }

  private static Definition def = new Definition() {{
    add("name", String.class, null);
    addList("ratios", null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
