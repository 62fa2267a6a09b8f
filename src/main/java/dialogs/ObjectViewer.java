package dialogs;

import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;

import app.chartwindow.BaseDialog;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** Lists the items on a graph; choosing one selects it, and a deletable one can be deleted (one undoable edit). */
public class ObjectViewer extends BaseDialog {
  private final ChartPane graph;
  private final ListView<Figure> list = new ListView<>();

  public ObjectViewer(ChartPane graph) {
    super(graph == null || graph.getScene() == null ? null : (Stage) graph.getScene().getWindow(), true);
    this.graph = graph;
    setTitle(translate("TITLE_OBJECT_VIEWER"));
    list.setPrefSize(scale(300), scale(250));
    // Each item by its tool's name, as the component panel lists them (its cell).
    list.setCellFactory(v -> app.chart.CompactBar.nameCell());
    list.getSelectionModel().selectedItemProperty().addListener((o, old, f) -> {
      if (f != null && f.isSelectable()) graph.select(f, false);
    });
    setContent(list);
    setButtons(createButton("BTN_DELETE", e -> delete()), createButton("BTN_CLOSE", e -> close()));
    if (graph != null) list.getItems().setAll(graph.getFigures());
  }

  private void delete() {
    Figure f = list.getSelectionModel().getSelectedItem();
    if (f == null || !f.isDeletable()) return;
    undo.SettingsEdit edit = graph.getDrawings().begin();
    graph.remove(f);
    graph.getDrawings().end(edit);
    list.getItems().setAll(graph.getFigures());
  }
}
