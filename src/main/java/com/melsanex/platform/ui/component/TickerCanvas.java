package com.melsanex.platform.ui.component;

import javafx.scene.canvas.Canvas;

/** The canvas a TickerRow draws on; it always has the row's size. */
public class TickerCanvas extends Canvas {
  public TickerCanvas(TickerRow row) {
    widthProperty().bind(row.widthProperty());
    heightProperty().bind(row.heightProperty());
  }
}
