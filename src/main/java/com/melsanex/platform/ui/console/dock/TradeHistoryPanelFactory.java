/*
 * Builds and saves the trade history dock panel, and both create methods return null when trading
 * is disabled. XML layouts take the table setup from a tradeHistoryPanel child and JSON layouts
 * take it from a table object, each read against the trade-history columns. toXml writes the
 * panel's table as a nested table attribute, and the panel's pop-out action feeds that text back
 * into createFromJson.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.service.ServiceHome;

import org.json.JSONObject;
import org.w3c.dom.Element;

class TradeHistoryPanelFactory implements PanelFactory
{
  @Override
  public DockItem createFromXml(Element parentElement)
  {
    if (!FeatureAccess.isTradingEnabled()) return null;
    Element element = com.melsanex.common.util.XmlUtil.getChild("tradeHistoryPanel", parentElement);
    return new TradeHistoryPanel(readTableConfig(element, ServiceHome.getTradeHistoryColumns()));
  }

  @Override
  public String toXml(DockItem item)
  {
    TradeHistoryPanel view = (TradeHistoryPanel)item;
    return joinAttributes(
        nestedAttribute("table", view.table)
    );
  }

  @Override
  public DockItem createFromJson(JSONObject json)
  {
    if(!FeatureAccess.isTradingEnabled()) return null;
    return new TradeHistoryPanel(readTableConfig(json.obj("table"), ServiceHome.getTradeHistoryColumns()));
  }
}
