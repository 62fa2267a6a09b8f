package app.chart;

import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Cursor;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * The component panel a chart window shows beside its chart while SHOW_COMPONENT_PANEL (the
 * window's width tracking) is on: the chart's components (drawings, studies, orders, alerts), as
 * the object viewer lists them; choosing one selects it on the chart. Its right edge is a grip:
 * dragging it sets the panel's width, which the window saves while the panel shows; a double click
 * on the grip gives the panel its natural width again and closes it.
 */
public class CompactBar extends HBox {
  private final BooleanProperty widthTracking;
  private final Region grip = new Region();
  private final ListView<Figure> list = new ListView<>();
  private ChartPane graph;
  private final InvalidationListener changeListener = o -> update();
  private double dragX, dragWidth;

  public CompactBar(BooleanProperty widthTracking) {
    this.widthTracking = widthTracking;
    setSpacing(4);
    setMinWidth(50);
    setPrefWidth(180);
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
    list.setMinWidth(0);
    list.setCellFactory(v -> nameCell());
    list.getSelectionModel().selectedItemProperty().addListener((o, old, f) -> {
      if (f != null && graph != null && f.isSelectable() && !f.isSelected()) graph.select(f, false);
    });
    HBox.setHgrow(list, Priority.ALWAYS);
    getChildren().addAll(list, grip);
  }

  /** A list cell naming a component: a drawing by its tool's name, a study by its own, else its type. */
  public static ListCell<Figure> nameCell() {
    return new ListCell<Figure>() {
      @Override
      protected void updateItem(Figure f, boolean empty) {
        super.updateItem(f, empty);
        setText(empty || f == null ? null : f instanceof DrawComponent ? ((DrawComponent) f).getDescription()
            : f instanceof studies.Study ? f.toString() : f.getInfo().getTypeId());
      }
    };
  }

  /** Lists the components of the graph, following it as they come and go. */
  public void setGraph(ChartPane g) {
    if (g == graph) return;
    if (graph != null) graph.changesProperty().removeListener(changeListener);
    graph = g;
    g.changesProperty().addListener(changeListener);
    update();
  }

  private void update() {
    if (!list.getItems().equals(graph.getFigures())) list.getItems().setAll(graph.getFigures());
  }
}
