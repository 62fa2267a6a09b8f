/*
 * Builds and saves the account dock panel, and both create methods return null when trading is
 * disabled. XML layouts read the table setup from an accountPanel child and JSON layouts read it
 * from a table object, each against the account columns. toXml writes the panel's table back as a
 * nested table attribute.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.service.ServiceHome;

import org.json.JSONObject;
import org.w3c.dom.Element;

class AccountPanelFactory implements PanelFactory
{
  @Override
  public DockItem createFromXml(Element parentElement)
  {
    if (!FeatureAccess.isTradingEnabled()) return null;
    Element element = com.melsanex.common.util.XmlUtil.getChild("accountPanel", parentElement);
    return new AccountPanel(readTableConfig(element, ServiceHome.getAccountColumns()));
  }

  @Override
  public String toXml(DockItem item)
  {
    AccountPanel view = (AccountPanel)item;
    return joinAttributes(
        nestedAttribute("table", view.table)
    );
  }

  @Override
  public DockItem createFromJson(JSONObject json)
  {
    if (!FeatureAccess.isTradingEnabled()) return null;
    return new AccountPanel(readTableConfig(json.obj("table"), ServiceHome.getAccountColumns()));
  }
}
