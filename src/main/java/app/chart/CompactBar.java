package app.chart;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The bar a chart window shows in compact mode, in place of its menus and tool bars: the window
 * puts its few controls in it, before the grip. Its right edge is a grip: dragging it sets the bar's width, and
 * from then on the width is tracked (the window saves it); a double click on the grip gives the
 * bar its natural width again and stops the tracking.
 */
public class CompactBar extends HBox {
  private final BooleanProperty widthTracking;
  private final Region grip = new Region();
  private double dragX, dragWidth;

  public CompactBar(BooleanProperty widthTracking) {
    this.widthTracking = widthTracking;
    setAlignment(Pos.CENTER_LEFT);
    setSpacing(4);
    setMinWidth(50);
    grip.setPrefWidth(6);
    grip.setMinWidth(6);
    grip.setCursor(Cursor.H_RESIZE);
    grip.setStyle("-fx-background-color: derive(-fx-base, -20%);");
    grip.setOnMousePressed(e -> {
      dragX = e.getScreenX();
      dragWidth = getWidth();
    });
    grip.setOnMouseDragged(e -> {
      setPrefWidth(Math.max(getMinWidth(), dragWidth + e.getScreenX() - dragX));
      this.widthTracking.set(true);
    });
    grip.setOnMouseClicked(e -> {
      if (e.getClickCount() < 2) return;
      setPrefWidth(USE_COMPUTED_SIZE);
      this.widthTracking.set(false);
    });
    Region filler = new Region();
    HBox.setHgrow(filler, Priority.ALWAYS);
    getChildren().addAll(filler, grip);
  }
}
