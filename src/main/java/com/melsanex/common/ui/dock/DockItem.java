package com.melsanex.common.ui.dock;

import com.melsanex.common.Enums.Icon;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

/**
 * A panel held in a dock: a title, an icon and the panel's content.
 */
public class DockItem {
  private final StringProperty title = new SimpleStringProperty("");
  private Node content;
  private Icon icon;

  public DockItem() {}

  public DockItem(String title, Node content) {
    setTitle(title);
    this.content = content;
  }

  public String getTitle() { return title.get(); }
  public void setTitle(String title) { this.title.set(title == null ? "" : title); }
  public StringProperty titleProperty() { return title; }

  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }

  public Node getContent() { return content; }
  public void setContent(Node content) { this.content = content; }

  /** Releases what the panel listens to, once it is closed. */
  public void destroy() {}
}
