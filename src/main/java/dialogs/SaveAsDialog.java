package dialogs;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw.ChartPane;

import app.chart.ChartView;
import app.chartwindow.BaseDialog;

import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Asks for the name of an analysis and saves the chart's analysis under it, or (for a new
 * analysis) starts a new analysis with the default settings under that name.
 */
public class SaveAsDialog extends BaseDialog {
  protected final ChartView analysis;
  protected final TextField name = new TextField();
  private final boolean newAnalysis;

  public SaveAsDialog(ChartPane graph) {
    this(graph, false);
  }

  public SaveAsDialog(ChartPane graph, boolean newAnalysis) {
    super(graph.getScene() == null ? null : (Stage) graph.getScene().getWindow(), false);
    this.analysis = graph.getAnalysis();
    this.newAnalysis = newAnalysis;
    setTitle(translate(newAnalysis ? "TITLE_NEW_ANALYSIS" : "TITLE_SAVE_ANALYSIS_AS"));
    setMessage(translate("LBL_ANALYSIS_NAME"), 300);
    name.setText(analysis.isUntitled() ? "" : analysis.getName());
    name.setOnAction(e -> ok());
    setContent(name);
    setPadding(createInsets(0, 10, 0, 10));
    setButtons(createButton("BTN_OK", e -> ok()), createButton("BTN_CANCEL", e -> close()));
    focus(name);
  }

  /** The name typed, without characters a file name can't hold. */
  protected String getName() {
    return Util.trim(name.getText()).replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  protected void ok() {
    String n = getName();
    if (Util.isEmpty(n)) return;
    if (newAnalysis) analysis.newAnalysis(n);
    else analysis.saveAs(n);
    close();
  }
}
