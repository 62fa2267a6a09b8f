/*
 * Restores a docked order book from XML or JSON and writes its state in the same form as the DOM
 * factory, using its key lookup. Neither reader checks feature access, so both return an item.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** Saves and restores a docked order book: its instrument (by key), chart link and settings. */
class OrderBookDockItemFactory implements PanelFactory {
  @Override
  public DockItem createFromXml(Element parentElement) {
    Element e = XmlUtil.getChild("orderBookPanel", parentElement);
    // A missing orderBookPanel child gives an empty book with no link.
    if (e == null) return new OrderBookDockItem(null);
    OrderBookDockItem item = new OrderBookDockItem(MWInstrument.resolveExpiredContract(DOMDockItemFactory.find(e.getAttribute("instr"))));
    item.setChartLink(ChartLink.fromString(e.getAttribute("link")));
    return item;
  }

  @Override
  public String toXml(DockItem item) {
    OrderBookDockItem d = (OrderBookDockItem) item;
    MWInstrument i = d.getPanel().getInstrument();
    // ConsolePanel.toJSON parses this string as a JSON object holding instr, link and the book's
    // settings.
    return joinAttributes(
        stringAttribute("instr", i == null ? null : i.getKey()),
        stringAttribute("link", d.getChartLink() == null ? null : d.getChartLink().name()),
        JSONObject.quote("settings") + ":" + d.getPanel().toJSON());
  }

  @Override
  public DockItem createFromJson(JSONObject json) {
    OrderBookDockItem item = new OrderBookDockItem(MWInstrument.resolveExpiredContract(DOMDockItemFactory.find(json.str("instr"))));
    item.setChartLink(ChartLink.fromString(json.str("link")));
    // A state without settings, as from ConsolePanel.create, keeps the book's defaults.
    if (json.obj("settings") != null) item.getPanel().fromJSON(json.obj("settings"));
    return item;
  }
}
