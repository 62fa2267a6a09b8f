package com.melsanex.platform.ui.watchlist;

import com.melsanex.common.ui.dock.DockItem;

import app.chartwindow.AppWindow;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A dock panel shown in a window of its own; closing the window closes the panel. */
public class DockItemWindow extends AppWindow {
  private final DockItem item;

  public DockItemWindow(DockItem item) {
    super(null, true, true);
    this.item = item;
    titleProperty().bind(item.titleProperty());
    VBox.setVgrow(item.getContent(), Priority.ALWAYS);
    getContent().getChildren().setAll(item.getContent());
    setDefaultSize(600, 350);
  }

  @Override
  public void destroy() {
    super.destroy();
    item.destroy();
  }
}
