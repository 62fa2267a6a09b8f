package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.Dock;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.ui.component.WatchListView;

import com.melsanex.platform.common.BrandInfo.AppIdentity;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A panel of the console's dock: its content under a row of action buttons. Each kind of panel has
 * an id naming the factory that saves and restores it with the workspace; the static methods save
 * and restore a whole dock, in JSON or XML.
 */
public class ConsolePanel extends DockItem {
  private final Node contentPane;
  private final HBox toolBar = new HBox(2);
  private String panelId;

  public ConsolePanel(Node contentPane) {
    this.contentPane = contentPane;
    BorderPane p = new BorderPane(contentPane);
    p.setTop(toolBar);
    setContent(p);
  }

  public Node getContentPane() { return contentPane; }
  public String getPanelId() { return panelId; }
  public void setPanelId(String panelId) { this.panelId = panelId; }

  public String translate(String key) {
    return Labels.get(key);
  }

  /** A button of the panel's tool bar. */
  public void addAction(String key, Icon icon, EventHandler<ActionEvent> handler) {
    Button b = new Button("", icon.get(14));
    b.setTooltip(new Tooltip(translate(key)));
    b.getStyleClass().add("flat-button");
    b.setFocusTraversable(false);
    b.setOnAction(handler);
    toolBar.getChildren().add(b);
  }

  public void addMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler) {
    MenuItem item = new MenuItem(translate(key));
    item.setOnAction(handler);
    menu.getItems().add(item);
  }

  /** Applies the settings tables follow (the quote font). */
  public void configureTable(TableView table) {
    if (table != null) table.setStyle(UIUtil.toCssFont(AppIdentity.getFontSetting()));
  }

  /** Runs r whenever the table's rows change. */
  public void addItemsListener(TableView table, Runnable r) {
    table.getItems().addListener((ListChangeListener)c -> r.run());
  }

  // ---- the console's panels and their layout

  private static final String[][] PANELS = {
      {"watchListFactory", "watchList"}, {"accountPanelFactory", "accountPanel"},
      {"tradeHistoryPanelFactory", "tradeHistoryPanel"}, {"scannerPanelFactory", "scanner"},
      {"domPanelFactory", "domPanel"}, {"orderBookPanelFactory", "orderBookPanel"}};

  /** The factory of the panels of the id, or null. */
  public static DockFactory getFactory(String panelId) {
    switch (Util.toString(panelId)) {
      case "watchListFactory": return WatchListView.createFactory();
      case "accountPanelFactory": return AccountPanel.createFactory();
      case "tradeHistoryPanelFactory": return TradeHistoryPanel.createFactory();
      case "scannerPanelFactory": return ScannerPanel.createFactory();
      case "domPanelFactory": return DOMDockItem.createFactory();
      case "orderBookPanelFactory": return OrderBookDockItem.createFactory();
    }
    return null;
  }

  /** A new panel of the id with its default settings, or null when it is not available. */
  public static DockItem create(String panelId) {
    DockFactory f = getFactory(panelId);
    return f == null ? null : f.createFromJson(new JSONObject());
  }

  private static String xmlName(String panelId) {
    for (String[] p : PANELS) if (p[0].equals(panelId)) return p[1];
    return null;
  }

  /** The dock's panels: {"selected": index, "panels": [{"id": panel id, "state": {...}}]}. */
  public static JSONObject toJSON(Dock dock) {
    JSONArray a = new JSONArray();
    for (DockItem item : dock.getItems()) {
      String id = item instanceof ConsolePanel ? ((ConsolePanel)item).getPanelId() : null;
      DockFactory f = getFactory(id);
      if (f != null) a.put(new JSONObject().put("id", id).put("state", new JSONObject(f.toXml(item))));
    }
    return new JSONObject().put("selected", dock.getSelectionModel().getSelectedIndex()).put("panels", a);
  }

  /** Puts the panels saved by toJSON in the dock in place of its own. */
  public static void fromJSON(Dock dock, JSONObject json) {
    clear(dock);
    for (JSONObject m : json.getObjList("panels")) {
      DockFactory f = getFactory(m.str("id"));
      DockItem item = f == null ? null : f.createFromJson(m.obj("state") == null ? new JSONObject() : m.obj("state"));
      if (item != null) dock.addItem(item);
    }
    select(dock, json.getInt("selected", 0));
  }

  /** The dock's panels as XML: a "panel" element per panel holding its state element. */
  public static String toXml(Dock dock) {
    JSONObject json = toJSON(dock);
    StringBuilder sb = new StringBuilder("<dock selected=\"" + json.getInt("selected") + "\">");
    for (JSONObject m : json.getObjList("panels")) {
      sb.append("<panel id=\"").append(XmlUtil.escape(m.str("id"))).append("\">");
      appendXml(sb, xmlName(m.str("id")), m.obj("state"));
      sb.append("</panel>");
    }
    return sb.append("</dock>").toString();
  }

  // A JSON object as an element: its plain members become attributes, its objects (and the objects
  // in its arrays) child elements named by their member.
  private static void appendXml(StringBuilder sb, String name, JSONObject m) {
    StringBuilder children = new StringBuilder();
    sb.append('<').append(name);
    for (String k : m.keySet()) {
      Object v = m.get(k);
      if (v instanceof JSONObject) appendXml(children, k, (JSONObject)v);
      else if (v instanceof JSONArray) for (JSONObject o : ((JSONArray)v).asObjList()) appendXml(children, k, o);
      else sb.append(' ').append(k).append("=\"").append(XmlUtil.escape(String.valueOf(v))).append('"');
    }
    if (children.length() == 0) sb.append("/>");
    else sb.append('>').append(children).append("</").append(name).append('>');
  }

  /** Puts the panels of a dock element written by toXml in the dock in place of its own. */
  public static void fromXml(Dock dock, Element element) {
    clear(dock);
    for (Element e : XmlUtil.getChildren("panel", element)) {
      DockFactory f = getFactory(e.getAttribute("id"));
      DockItem item = f == null ? null : f.createFromXml(e);
      if (item != null) dock.addItem(item);
    }
    select(dock, Util.toInt(element.getAttribute("selected")));
  }

  private static void clear(Dock dock) {
    List<DockItem> items = dock.getItems();
    dock.getTabs().clear();
    for (DockItem item : items) item.destroy();
  }

  private static void select(Dock dock, int index) {
    if (index >= 0 && index < dock.getTabs().size()) dock.getSelectionModel().select(index);
  }
}
