/*
 * Restores a docked DOM from XML or JSON and writes its state for the saved console layout. Both
 * readers return null when DOM access is off, and ConsolePanel adds no null item to the dock.
 * Instrument keys go through find and then resolveExpiredContract before the ladder is built.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.MWInstrument;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** Saves and restores a docked DOM: its instrument (by key), chart link and settings. */
class DOMDockItemFactory implements PanelFactory {
  @Override
  public DockItem createFromXml(Element parentElement) {
    if (!FeatureAccess.isDOMEnabled()) return null;
    Element e = XmlUtil.getChild("domPanel", parentElement);
    // With no domPanel child the ladder still opens, with no instrument and no link.
    if (e == null) return new DOMDockItem(null);
    DOMDockItem item = new DOMDockItem(MWInstrument.resolveExpiredContract(find(e.getAttribute("instr"))));
    item.setChartLink(ChartLink.fromString(e.getAttribute("link")));
    item.getPanel().loadXml(XmlUtil.getChild("settings", e));
    return item;
  }

  @Override
  public String toXml(DockItem item) {
    DOMDockItem d = (DOMDockItem) item;
    MWInstrument i = d.getPanel().getInstrument();
    // ConsolePanel.toJSON parses this string as a JSON object. That object holds instr, link and
    // the ladder's settings, and createFromJson reads it back.
    return joinAttributes(
        stringAttribute("instr", i == null ? null : i.getKey()),
        stringAttribute("link", d.getChartLink() == null ? null : d.getChartLink().name()),
        JSONObject.quote("settings") + ":" + d.getPanel().toJSON());
  }

  @Override
  public DockItem createFromJson(JSONObject json) {
    if (!FeatureAccess.isDOMEnabled()) return null;
    DOMDockItem item = new DOMDockItem(MWInstrument.resolveExpiredContract(find(json.str("instr"))));
    item.setChartLink(ChartLink.fromString(json.str("link")));
    // Settings are optional, so the empty object passed by ConsolePanel.create leaves the ladder
    // at its defaults.
    if (json.obj("settings") != null) item.getPanel().fromJSON(json.obj("settings"));
    return item;
  }

  /**
   * A null or empty key gives null without a lookup. The order book factory uses this too.
   */
  static MWInstrument find(String key) {
    return Util.isEmpty(key) ? null : MWInstrument.get(key);
  }
}
