package com.melsanex.platform.ui.component;

import app.chartwindow.BaseDialog;
import app.chartwindow.DialogHost;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;

/**
 * A message with an OK button, shown over a dialog or a window (show(over)) or in a window of its
 * own (show()). The title is a label key or, when no label has that key, the text itself.
 */
public class MessagePane extends BaseDialog {
  public enum Type {
    GENERIC, INFO, WARNING, ERROR, QUESTION;

    String getStyle() {
      switch (this) {
        case WARNING: return "-fx-text-fill: #b36b00;";
        case ERROR: return "-fx-text-fill: #c62828;";
        default: return "";
      }
    }
  }

  private final Type type;

  public MessagePane(Type type, String title, String message, int width) {
    super(null, false);
    this.type = type;
    setTitle(translate(title));
    setContent(createWrappedText(message, width));
    getContent().setStyle(type.getStyle());
    BorderPane.setMargin(getContent(), createInsets(6, 10, 6, 10));
    setButtons(createButton("BTN_OK", e -> close()));
  }

  public Type getType() {
    return type;
  }

  /** Shows this message over the window of over: a dialog, or any node in a window. */
  public void show(Node over) {
    DialogHost host = findHost(over);
    if (host == null) show();
    else host.showPane(this);
  }

  /** The host where panes go over node, or null when node is in no such window. */
  protected static DialogHost findHost(Node node) {
    if (node instanceof BaseDialog) return ((BaseDialog) node).getHost();
    if (node == null || node.getScene() == null) return null;
    Parent root = node.getScene().getRoot();
    return root instanceof DialogHost ? (DialogHost) root : null;
  }
}
