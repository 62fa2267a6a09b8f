package com.melsanex.common.ui.dock;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * The panels of a window, one tab each; the selected tab's panel is the selected item.
 */
public class Dock extends TabPane {
  public Dock() {
    setTabDragPolicy(TabDragPolicy.REORDER);
  }

  public void addItem(DockItem item) {
    Tab tab = new Tab();
    tab.textProperty().bind(item.titleProperty());
    if (item.getIcon() != null) tab.setGraphic(item.getIcon().get(14));
    tab.setContent(item.getContent());
    tab.setUserData(item);
    tab.setOnClosed(e -> item.destroy());
    getTabs().add(tab);
  }

  public void removeItem(DockItem item) {
    getTabs().removeIf(t -> t.getUserData() == item);
  }

  public List<DockItem> getItems() {
    List<DockItem> v = new ArrayList<>();
    for (Tab t : getTabs()) v.add((DockItem) t.getUserData());
    return v;
  }

  /** The panel of the selected tab, or null when the dock is empty. */
  public DockItem getSelectedItem() {
    Tab t = getSelectionModel().getSelectedItem();
    return t == null ? null : (DockItem) t.getUserData();
  }
}
