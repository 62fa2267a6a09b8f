/*
 * Builds and saves the scanner dock panel's link flag and the name of its selected scan, and both
 * create methods return null when the scanner feature is off. An empty XML attribute leaves the
 * panel's own setting unchanged. A scan name that ScanInfo.find does not resolve leaves no scan
 * applied.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.ScanInfo;

import org.json.JSONObject;
import org.w3c.dom.Element;

class ScannerPanelFactory implements PanelFactory
{
  @Override
  public DockItem createFromXml(Element parentElement)
  {
    if (!FeatureAccess.isScannerEnabled()) return null;
    ScannerPanel view = new ScannerPanel();
    Element e = com.melsanex.common.util.XmlUtil.getChild("scanner", parentElement);
    String val = e.getAttribute("link");
    if(!com.melsanex.common.Util.isEmpty(val))
      view.setLinked(com.melsanex.common.Util.toBoolean(val));
    val = e.getAttribute("selected");
    if(!com.melsanex.common.Util.isEmpty(val)) {
      ScanInfo si = ScanInfo.find(val);
      // Only a scan that resolves replaces the new panel's default.
      if (si != null) view.setScanInfo(si);
    }
    return view;
  }

  @Override
  public String toXml(DockItem item)
  {
    ScannerPanel view =(ScannerPanel)item;
    var si = view.getScanInfo();
    return joinAttributes(
      boolAttribute("link", view.isLinked()),
      stringAttribute("selected", si == null ? null : si.getName())
    );
  }

  @Override
  public DockItem createFromJson(JSONObject json) {
    if(!FeatureAccess.isScannerEnabled()) return null;
    ScannerPanel view = new ScannerPanel();
    // In JSON, the link flag is always set from the stored value, with true passed as the
    // fallback.
    view.setLinked(json.is("link", true));
    ScanInfo scanInfo = ScanInfo.find(json.str("selected"));
    // As in the XML path, a name with no matching scan is ignored.
    if(scanInfo != null) view.setScanInfo(scanInfo);
    return view;
  }
}
