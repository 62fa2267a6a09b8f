package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.cell.BaseCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The layout of a table: its columns in order with their widths and visibility, and the column it
 * is sorted on. configure() builds the table's columns from it; toJSON() writes a table's current
 * layout, which the JSON and Element constructors read back over the columns a service offers.
 */
public class TableConfig {
  private final List<TableColumnInfo> columns = new ArrayList<>();
  private final Map<String, Double> widths = new HashMap<>();
  private String sortProperty;
  private boolean ascending = true;
  private boolean bindWidth = true;

  public TableConfig(TableColumnInfo... columns) {
    for (TableColumnInfo c : columns) this.columns.add(c.clone());
  }

  public TableConfig(List<TableColumnInfo> columns) {
    this(columns.toArray(new TableColumnInfo[0]));
  }

  public TableConfig(TableColumnInfo[] columns, TableColumnInfo sortColumn, boolean ascending) {
    this(columns);
    this.sortProperty = sortColumn == null ? null : sortColumn.getProperty();
    this.ascending = ascending;
  }

  /** A saved layout ({"columns":[{"id","width","visible"}],"sort","ascending"}) over the columns offered. */
  public TableConfig(JSONObject json, TableColumnInfo[] offered) {
    for (JSONObject c : json.getObjList("columns")) add(offered, c.str("id"), c.getDouble("width", -1), c.is("visible", true));
    addRest(offered);
    sortProperty = json.str("sort", null);
    ascending = json.is("ascending", true);
  }

  /** The same layout as an element: attributes sort and ascending, a "columns" child per column. */
  public TableConfig(Element element, TableColumnInfo[] offered) {
    for (Element c : XmlUtil.getChildren("columns", element)) {
      String w = c.getAttribute("width");
      add(offered, c.getAttribute("id"), Util.isEmpty(w) ? -1 : Double.parseDouble(w), Util.toBoolean(c.getAttribute("visible"), true));
    }
    addRest(offered);
    sortProperty = Util.isEmpty(element.getAttribute("sort")) ? null : element.getAttribute("sort");
    ascending = Util.toBoolean(element.getAttribute("ascending"), true);
  }

  private void add(TableColumnInfo[] offered, String id, double width, boolean visible) {
    for (TableColumnInfo o : offered) {
      if (!o.hasProperty(id) || find(id) != null) continue;
      TableColumnInfo c = o.clone();
      c.setVisible(visible);
      columns.add(c);
      if (width > 0) widths.put(id, width);
    }
  }

  // Columns a saved layout does not name (offered since it was saved) come last, hidden.
  private void addRest(TableColumnInfo[] offered) {
    for (TableColumnInfo o : offered) {
      if (find(o.getProperty()) != null) continue;
      TableColumnInfo c = o.clone();
      c.setVisible(false);
      columns.add(c);
    }
  }

  private TableColumnInfo find(String id) {
    for (TableColumnInfo c : columns) if (c.hasProperty(id)) return c;
    return null;
  }

  /** With bindWidth (the default) the columns share the table's width; without, each keeps its own. */
  public void setBindWidth(boolean bindWidth) {
    this.bindWidth = bindWidth;
  }

  public void configure(TableView table) {
    configure(table, null);
  }

  /** Builds the table's columns; rows, when given, styles the rows' cells. */
  @SuppressWarnings("unchecked")
  public void configure(TableView table, RowFormatSource rows) {
    List<TableColumn<Object, Object>> v = new ArrayList<>();
    for (TableColumnInfo info : columns) {
      TableColumn<Object, Object> c = new TableColumn<>(info.getLabel());
      c.setUserData(info);
      c.setPrefWidth(widths.getOrDefault(info.getProperty(), info.getWidth()));
      c.setVisible(info.isVisible());
      c.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(f.getValue()));
      c.setCellFactory(col -> new BaseCell(info, rows));
      c.setComparator((a, b) -> compare(info.getValue(a), info.getValue(b)));
      v.add(c);
    }
    table.getColumns().setAll(v);
    table.setColumnResizePolicy(bindWidth ? TableView.CONSTRAINED_RESIZE_POLICY : TableView.UNCONSTRAINED_RESIZE_POLICY);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable)a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  /** Sorts the table on the layout's sort column. */
  @SuppressWarnings("unchecked")
  public void configureSort(TableView table) {
    if (sortProperty == null) return;
    for (Object o : table.getColumns()) {
      TableColumn c = (TableColumn)o;
      if (!((TableColumnInfo)c.getUserData()).hasProperty(sortProperty)) continue;
      c.setSortType(ascending ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
      table.getSortOrder().setAll(Arrays.asList(c));
    }
  }

  /** The table's current layout as JSON text, as the JSON constructor reads it. */
  public static String toJSON(TableView table) {
    JSONObject json = new JSONObject();
    JSONArray cols = new JSONArray();
    for (Object o : table.getColumns()) {
      TableColumn c = (TableColumn)o;
      if (!(c.getUserData() instanceof TableColumnInfo)) continue;
      JSONObject m = new JSONObject();
      m.put("id", ((TableColumnInfo)c.getUserData()).getProperty());
      m.put("width", Math.round(c.getWidth() > 0 ? c.getWidth() : c.getPrefWidth()));
      m.put("visible", c.isVisible());
      cols.put(m);
    }
    json.put("columns", cols);
    if (!table.getSortOrder().isEmpty()) {
      TableColumn c = (TableColumn)table.getSortOrder().get(0);
      if (c.getUserData() instanceof TableColumnInfo) {
        json.put("sort", ((TableColumnInfo)c.getUserData()).getProperty());
        json.put("ascending", c.getSortType() == TableColumn.SortType.ASCENDING);
      }
    }
    return json.toString();
  }
}
