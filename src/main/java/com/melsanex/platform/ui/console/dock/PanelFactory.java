package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;

import javafx.scene.control.TableView;

import org.json.JSONObject;
import org.w3c.dom.Element;

/** A factory of console panels, with the table layout saved under an attribute. */
interface PanelFactory extends DockFactory {
  /** The table's layout (TableConfig.toJSON) as an attribute. */
  default String nestedAttribute(String name, TableView table) {
    return JSONObject.quote(name) + ":" + TableConfig.toJSON(table);
  }

  /** The layout saved in the "table" child of element over the columns offered; null without one. */
  default TableConfig readTableConfig(Element element, TableColumnInfo[] columns) {
    Element table = element == null ? null : XmlUtil.getChild("table", element);
    return table == null ? null : new TableConfig(table, columns);
  }

  default TableConfig readTableConfig(JSONObject json, TableColumnInfo[] columns) {
    return json == null ? null : new TableConfig(json, columns);
  }
}
