package com.melsanex.platform.ui.component;

import app.chartwindow.DialogHost;

import javafx.scene.Node;

/**
 * A question with OK and Cancel. show(over) returns when it is answered; isConfirmed then tells
 * whether OK was chosen.
 */
public class ConfirmationPane extends MessagePane {
  private boolean confirmed = false;

  public ConfirmationPane(Type type, String title, String message) {
    super(type, title, message, 450);
    setButtons(createButton("BTN_OK", e -> {
      confirmed = true;
      close();
    }), createButton("BTN_CANCEL", e -> close()));
  }

  /** Shows the question over the window of over and waits for the answer. */
  @Override
  public void show(Node over) {
    DialogHost host = findHost(over);
    if (host == null || host.getScene() == null || host.getScene().getWindow() == null || !host.getScene().getWindow().isShowing()) {
      showAndWait();
    }
    else host.showPaneAndWait(this);
  }

  public boolean isConfirmed() {
    return confirmed;
  }
}
