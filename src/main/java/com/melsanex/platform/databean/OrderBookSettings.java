/*
 * Holds the order book window's settings as named values, each with a type and default from the
 * shared static Definition, and reads them through typed getters that supply their own fallbacks.
 * bind() ties a JavaFX property to one setting so that a change on either side reaches the other,
 * and records how to undo it. destroy() runs those undo steps before the base teardown. clone()
 * and fromJSON() extend the base behaviour for the bindings and the two table layouts.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * The order book window: rows, columns, grid and stripes, size bars, market maker rows, the trade
 * buttons and the order defaults (quantity, TIF, exit strategy), and the saved table layouts.
 */
public class OrderBookSettings extends Settings {
  /**
   * One undo action per bind() call, each removing both listeners that call added; run and emptied
   * by destroy().
   */
  private List<Runnable> unbinds = new ArrayList<>();

  public int getMaxRows() { return get("maxRows", 20); }
  /**
   * Clamped to at least 1, so a stored 0 or -5 gives an interval of 1 rather than 0 or a negative
   * value.
   */
  public long getUpdateInterval() { return Math.max(1, (Integer) get("updateInterval", 250)); }
  public boolean isGrid() { return is("grid"); }
  public Color getGridColor() { return get("gridColor", Color.GRAY); }
  public int getGridH() { return get("gridH", 1); }
  public int getGridV() { return get("gridV", 1); }
  public boolean isStripe() { return is("stripe"); }
  public boolean isHighlight() { return is("highlight"); }
  public boolean isMaxVisible() { return is("maxVisible"); }
  public boolean isMaxSizeEnabled() { return is("maxSizeEnabled"); }
  public float getMaxSize() { return get("maxSize", 0f); }
  public boolean isFixedMaxSizeEnabled() { return is("fixedMaxSizeEnabled"); }
  public float getFixedMaxSize() { return get("fixedMaxSize", 0f); }
  public boolean isFixedRowHeightEnabled() { return is("fixedRowHeightEnabled"); }
  public int getFixedRowHeight() { return get("fixedRowHeight", 20); }
  public boolean isExpandMMs() { return is("expandMMs"); }
  public boolean isShowMMColors() { return is("showMMColors"); }
  public List<Color> getMMColors() { return get("mmColors"); }

  /**
   * Keeps the setting and the property in step both ways, starting from the setting when it has a
   * value. destroy() ends every binding.
   */
  public void bind(String id, Property prop) {
    Object v = get(id);
    // When the setting has no value yet, the property keeps its own; it is only written to the
    // setting on its next change.
    if (v != null) prop.setValue(v);
    // The equality checks here and on the next line stop an echo: set() fires pl, which finds the
    // property already equal to the new value and does nothing more.
    javafx.beans.value.ChangeListener l = (obs, o, n) -> { if (!java.util.Objects.equals(get(id), n)) set(id, n); };
    PropertyChangeListener pl = evt -> { if (!java.util.Objects.equals(prop.getValue(), evt.getNewValue())) prop.setValue(evt.getNewValue()); };
    prop.addListener(l);
    addPropertyChangeListener(id, pl);
    // Both listeners are captured in the closure, so the exact instances added are the ones
    // removed.
    unbinds.add(() -> { prop.removeListener(l); removePropertyChangeListener(id, pl); });
  }

  @Override
  public void destroy() {
    // Bindings are released before the base teardown; clearing the list keeps a second destroy()
    // from removing them again.
    for (Runnable r : unbinds) r.run();
    unbinds.clear();
    super.destroy();
  }

  /** The table layouts (not in the definition) are nested objects, taken as they are. */
  @Override
  public void fromJSON(JSONObject json) {
    super.fromJSON(json);
    // The null check comes after super.fromJSON, so a null argument still reaches the base method.
    if (json == null) return;
    // Absent layouts leave the current bidTable or askTable value in place instead of clearing it.
    if (json.obj("bidTable") != null) set("bidTable", json.obj("bidTable"));
    if (json.obj("askTable") != null) set("askTable", json.obj("askTable"));
  }

  @Override
  public OrderBookSettings clone() {
    OrderBookSettings s = (OrderBookSettings) super.clone();
    // Without a fresh list the copy would share unbinds with the original, and destroying the copy
    // would unbind the original's properties.
    s.unbinds = new ArrayList<>();
    return s;
  }

  /**
   * Built once and shared by every instance through getDefinition(), which gives the type and
   * default of each setting.
   */
  private static Definition def = new Definition() {{
    add("maxRows", Integer.class, 20);
    add("updateInterval", Integer.class, 250);
    add("grid", Boolean.class, true);
    add("gridColor", Color.class, Color.gray(0.35));
    add("gridH", Integer.class, 1);
    add("gridV", Integer.class, 1);
    add("stripe", Boolean.class, true);
    add("highlight", Boolean.class, true);
    add("maxVisible", Boolean.class, true);
    add("maxSizeEnabled", Boolean.class, false);
    add("maxSize", Float.class, 0f);
    add("fixedMaxSizeEnabled", Boolean.class, false);
    add("fixedMaxSize", Float.class, 0f);
    add("fixedRowHeightEnabled", Boolean.class, false);
    add("fixedRowHeight", Integer.class, 20);
    add("expandMMs", Boolean.class, false);
    add("showMMColors", Boolean.class, false);
    addList("mmColors", null);
    add("tableFont", Font.class, null);
    add("tb", Boolean.class, true);
    add("qs", Boolean.class, true);
    add("totals", Boolean.class, true);
    add("showSpread", Boolean.class, true);
    add("showPl", Boolean.class, true);
    add("showButtons", Boolean.class, true);
    add("showExitStrategies", Boolean.class, true);
    add("bottomPanelEnabled", Boolean.class, false);
    add("mmColumn", Boolean.class, true);
    add("valueColumn", Boolean.class, false);
    add("sumColumn", Boolean.class, true);
    // The trade buttons under the book, by key (OrderBookPanel.getButtonByKey), left to right.
    add("buttons", List.class, () -> new ArrayList<>(List.of("buyMkt", "sellMkt", "buyBid", "sellAsk", "flatten", "flattenAll", "reverse", "breakEven", "cancelAll")));
    add("quantity", Float.class, 1f);
    add("tif", Enums.TIF.class, null);
    add("orderExpiry", Enums.OrderExpiry.class, null);
    add("exitStrategy", String.class, null);
    add("bottomPanel", panel.BottomPanelConfig.class, panel.BottomPanelConfig::new);
  }};
  @Override protected Definition getDefinition() { return def; }
}
