/*
 * Lists the names of the chart's saved analyses. Open loads the selected analysis into the chart
 * and closes the dialog. Delete removes the selected analysis and reloads the list, and the dialog
 * stays open.
 */
package dialogs;

import app.chart.ChartView;
import app.chartwindow.BaseDialog;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** Lists the saved analyses of the chart's instrument: open one, or delete one. */
public class ManageAnalysesDialog extends BaseDialog {
  private final ChartView analysis;
  private final ListView<String> list = new ListView<>();

  public ManageAnalysesDialog(ChartView analysis) {
    super(analysis.getWindow(), true);
    this.analysis = analysis;
    setTitle(translate("TITLE_MANAGE_ANALYSES"));
    list.setPrefHeight(scale(250));
    list.setOnMouseClicked(e -> {
      // A double-click opens the clicked analysis, as the Open button does.
      if (e.getClickCount() == 2) open();
    });
    setContent(list);
    setButtons(createButton("BTN_OPEN", e -> open()), createButton("BTN_DELETE", e -> delete()), createButton("BTN_CLOSE", e -> close()));
    refresh();
  }

  private void refresh() {
    list.getItems().setAll(analysis.getAnalyses());
  }

  private void open() {
    String n = list.getSelectionModel().getSelectedItem();
    // With nothing selected, Open does nothing.
    if (n == null) return;
    analysis.open(n);
    close();
  }

  private void delete() {
    String n = list.getSelectionModel().getSelectedItem();
    if (n == null) return;
    ChartView.delete(analysis.getInstrument(), n);
    // Reloading the names from the chart takes the deleted analysis off the list.
    refresh();
  }
}
