package app.chartwindow;

import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * A row of a window's content: the bars along the bottom of the DOM and order-book windows, which
 * lay their parts out left to right, with spacers and fillers between them.
 */
public class ContentPane extends HBox {
  public ContentPane() {
    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("content-pane");
  }
}
