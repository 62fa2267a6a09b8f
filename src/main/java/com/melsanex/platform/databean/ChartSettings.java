/*
 * Declares the defaults of new charts in one static Definition and adds JSON reading on top of the
 * Settings base. fromJSON(JSONObject) reads all settings through the base, then turns chartLabels
 * and defaultChartLabels from names back into ChartLabelItem objects; fromJSON(String, JSONObject)
 * does the same for a single setting. migrate moves the entries of the old priceIndicators list
 * into the IndicatorSettings held under indicators and then sets that list to null.
 * labelsFromNames is the shared step that turns stored names into labels.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import model.ChartLabelItem;

import org.json.JSONObject;

/**
 * The defaults of new charts: bars, scales, cross hair, studies, the symbol watermark, the price
 * indicators and the chart labels.
 */
public class ChartSettings extends Settings {
  public IndicatorSettings getIndicators() { return get("indicators"); }
  /**
   * Passes TimeZone.getDefault() as the second argument, while the definition's own default for
   * timeZone is null; barWidth below passes 60, the same as its definition default.
   */
  public TimeZone getTimeZone() { return get("timeZone", TimeZone.getDefault()); }
  public int getBarWidth() { return get("barWidth", 60); }
  public boolean isLinkMinRestore() { return is("linkMinRestore"); }

  /** Reads the chart labels back as labels (they are written by name). */
  @Override
  public void fromJSON(JSONObject json) {
    // The two label conversions must come after the base read, because labelsFromNames works on
    // the values the base has already set.
    super.fromJSON(json);
    labelsFromNames("chartLabels");
    labelsFromNames("defaultChartLabels");
  }

  /** Reads one setting kept outside the chart section of a config (e.g. "priceIndicators"). */
  public void fromJSON(String id, JSONObject json) {
    // Returns without change when the JSON is null, lacks the key, or the key is not a setting
    // this class defines, so an unknown key is never set.
    if (json == null || !json.has(id) || !getDefinition().contains(id)) return;
    try {
      // The declared type and item type of the property tell read how to convert the JSON value.
      Prop p = getDefinition().props.get(id);
      set(id, read(json, id, p.type, p.itemType));
      // The label lists need the same name-to-label step here as in the whole-object read; other
      // ids are stored as read.
      if (id.equals("chartLabels") || id.equals("defaultChartLabels")) labelsFromNames(id);
    }
    catch (Exception e) {
      // An exception from reading or converting is printed and not passed on, so one bad entry
      // does not stop the caller.
      e.printStackTrace();
    }
  }

  /**
   * Brings older settings up to date: indicators kept in the "priceIndicators" list move into the
   * indicator settings, one per name.
   */
  public void migrate() {
    // Returns early when get gives no list; the method ends by setting the list to null.
    List old = get("priceIndicators");
    if (old == null) return;
    IndicatorSettings is = getIndicators();
    // An entry may already be an IndicatorInfo or, when read from JSON, the text of a JSON object;
    // entries of any other kind are skipped.
    for (Object o : old) {
      // Read from JSON, each indicator is the text of its object.
      if (o instanceof String) {
        // JSONObject throws JSONException, a RuntimeException, on bad text, so an entry that won't
        // parse or convert is skipped instead of stopping the migration.
        try { o = IndicatorHome.fromJSON(null, new JSONObject((String) o)); }
        catch (RuntimeException e) { continue; }
      }
      if (o instanceof IndicatorInfo) is.set((IndicatorInfo) o);
    }
    set("priceIndicators", null);
  }

  /**
   * Rebuilds the list so each entry is a ChartLabelItem: items of that kind stay as they are,
   * other non-null entries are looked up by their text as ChartLabel names, and null entries and
   * unknown names are dropped. For example ["A", null, item], with A a ChartLabel constant,
   * becomes [a new item for A, item], keeping the order.
   */
  private void labelsFromNames(String id) {
    if (!has(id)) return;
    List labels = new ArrayList();
    for (Object o : (List) get(id)) {
      if (o instanceof ChartLabelItem) labels.add(o);
      else if (o != null) {
        // ChartLabel.valueOf matches the exact constant name and throws IllegalArgumentException
        // for any other text.
        try { labels.add(new ChartLabelItem(ChartLabel.valueOf(o.toString()))); }
        catch (IllegalArgumentException e) { /* a label this version doesn't know */ }
      }
    }
    set(id, labels);
  }

  /**
   * One Definition shared by all instances; each add gives a setting's name, its type and its
   * default value.
   */
  private static Definition def = new Definition() {{
    // The indicators default is a supplier that builds a new IndicatorSettings on each call,
    // unlike the fixed values below.
    add("indicators", IndicatorSettings.class, () -> new IndicatorSettings());
    add("barType", Enums.BarType.class, Enums.BarType.CANDLESTICK);
    add("barData", BarData.class, BarData.LAST);
    add("barScheme", Enums.BarScheme.class, null);
    add("barSize", Integer.class, 15);
    add("barWidth", Integer.class, 60);
    add("barLineWidth", Float.class, 1f);
    add("displayBars", Double.class, 0.8);
    add("topSpace", Integer.class, 10);
    add("bottomSpace", Integer.class, 10);
    add("axisStyle", Enums.AxisStyle.class, null);
    add("priceAxisSpacing", Integer.class, 50);
    add("timeAxisSpacing", Integer.class, 80);
    add("timeZone", TimeZone.class, null);
    add("grid", Boolean.class, true);
    add("majorTimes", Boolean.class, true);
    add("calendarDays", Boolean.class, false);
    add("middleLine", Boolean.class, false);
    add("info", Boolean.class, true);
    add("fillArea", Boolean.class, false);
    add("shade", Enums.ChartShade.class, null);
    add("drawCandleOutline", Boolean.class, true);
    add("autoScale", Boolean.class, true);
    add("autoScalePriceOnly", Boolean.class, false);
    add("lockScroll", Boolean.class, false);
    add("lockStudies", Boolean.class, false);
    add("crossHair", Boolean.class, false);
    add("doubleCrossHair", Boolean.class, false);
    add("globalCrossHair", Boolean.class, false);
    add("solidCrossHair", Boolean.class, false);
    add("showVolume", Boolean.class, true);
    add("overlayVolume", Boolean.class, false);
    add("extendedData", Boolean.class, true);
    add("barSizeSelector", Boolean.class, true);
    add("birdsEyeView", Boolean.class, false);
    add("birdsEyeLines", Boolean.class, true);
    add("hoverPopupEnabled", Boolean.class, true);
    add("hoverPopupDelay", Integer.class, 500);
    add("maxLinearBars", Integer.class, 20000);
    add("maxNonLinearBars", Integer.class, 20000);
    add("minBars", Integer.class, 100);
    add("resolveTrendLines", Boolean.class, false);
    add("rangeOutline", Boolean.class, false);
    add("snapOpenClose", Boolean.class, false);
    add("chartSymbol", Enums.ChartSymbol.class, Enums.ChartSymbol.SYMBOL);
    add("showExchange", Boolean.class, false);
    add("showSymbol", Boolean.class, true);
    add("showBarSize", Boolean.class, true);
    add("showAnalysisName", Boolean.class, false);
    add("tradeVisible", Boolean.class, true);
    add("DOMVisible", Boolean.class, false);
    add("showFilledOrders", Boolean.class, true);
    add("buttons", Boolean.class, true);
    add("plLadder", Boolean.class, false);
    add("defaultTool", Enums.Tool.class, Enums.Tool.DRAG_TOOL);
    add("revertTool", Boolean.class, true);
    add("doubleClickProperties", Boolean.class, true);
    add("shiftClick", Enums.ClickShortcut.class, null);
    add("ctrlClick", Enums.ClickShortcut.class, null);
    add("ctrlAltClick", Enums.ClickShortcut.class, null);
    add("infoOnSelect", Boolean.class, false);
    add("wedgeUseAngle", Boolean.class, false);
    add("linkMinRestore", Boolean.class, true);
    add("confirmExit", Boolean.class, true);
    add("autoBidAskInd", Boolean.class, true);
    add("autoLoadStudies", Boolean.class, true);
    add("studyLabels", Boolean.class, true);
    add("studyTitleSimple", Boolean.class, false);
    add("studyLayout", Enums.Layout.class, null);
    add("groupStudies", Boolean.class, false);
    add("studyBarUpdates", Boolean.class, true);
    add("studyDockLongNames", Boolean.class, false);
    add("studyUseAccountPosition", Boolean.class, false);
    add("studyLegendValues", Boolean.class, true);
    add("studyMinHeight", Integer.class, 50);
    add("studyPrefHeight", Integer.class, 100);
    add("showWM", Boolean.class, false);
    add("wmShowDesc", Boolean.class, false);
    add("wmShowSymbol", Boolean.class, true);
    add("wmLoc", Enums.Location.class, Enums.Location.CENTER);
    add("wmUseDefColor", Boolean.class, true);
    add("wmOpacity", Integer.class, 35);
    add("wmSymbolFont", Font.class, null);
    add("wmDescFont", Font.class, null);
    add("wmColor", Color.class, null);
    // chartLabels starts null while defaultChartLabels gets a supplier of a new empty list; both
    // pass through labelsFromNames when read from JSON.
    add("chartLabels", List.class, (Object) null);
    add("defaultChartLabels", List.class, () -> new ArrayList());
    // priceIndicators is only read back from older settings; migrate moves its entries out and
    // clears it.
    addList("priceIndicators", null);
  }};
  @Override protected Definition getDefinition() { return def; }
}
