package com.melsanex.platform.common;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.service.ConfigListener;

import actions.ActionKey;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Font;

/**
 * A part of a window that follows the settings: it hears every change of AppSettings while it
 * lives (AppSettings.addListener) and stops when destroyed (AppSettings.removeListener).
 */
public interface ConfigAwareComponent extends ConfigListener {
  void destroy();

  /** A size in pixels at the default font size (13) scaled to the font in use. */
  default double scale(int size) {
    return Math.round(size * Font.getDefault().getSize() / 13.0);
  }

  /** Adds a menu item with the text of the label key and an icon. */
  default MenuItem addMenuItem(ContextMenu menu, String key, Icon icon, EventHandler<ActionEvent> handler) {
    return addMenuItem(menu, key, icon == null ? null : icon.get(Icon.DEFAULT_SIZE), handler);
  }

  default MenuItem addMenuItem(ContextMenu menu, String key, Node graphic, EventHandler<ActionEvent> handler) {
    MenuItem item = new MenuItem(Labels.get(key), graphic);
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  default MenuItem addTextMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler) {
    return addMenuItem(menu, key, (Node)null, handler);
  }

  /** Adds the menu item of an action (its name is its label key). */
  default MenuItem addActionMenuItem(ContextMenu menu, ActionKey action, EventHandler<ActionEvent> handler) {
    return addMenuItem(menu, action.name(), (Node)null, handler);
  }
}
