package dataio;

import com.melsanex.common.Util;

import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.databean.MWInstrument;

import app.chart.ChartView;
import app.chartwindow.AppWindow;
import app.chartwindow.BaseDialog;
import app.chartwindow.ChartWindow;

import java.io.File;
import java.text.SimpleDateFormat;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

/**
 * A dialog that moves a chart's data to or from a CSV file: the file is typed or chosen, and OK
 * runs the move. Dates and times in the files are in the chart's time zone.
 */
public abstract class DataFileDialog extends BaseDialog {
  protected final ChartView analysis;
  private final TextField path = new TextField();
  private final boolean save;

  protected DataFileDialog(ChartView analysis, String title, boolean save) {
    super(analysis.getWindow(), false);
    this.analysis = analysis;
    this.save = save;
    setTitle(translate(title));
    HBox.setHgrow(path, Priority.ALWAYS);
    path.setPrefColumnCount(30);
    setContent(new HBox(scale(6), path, createButton("BTN_BROWSE", e -> browse())));
    setButtons(createButton("BTN_OK", e -> ok()), createButton("BTN_CANCEL", e -> close()));
  }

  /** The chart of a chart window opened on the instrument: its data is what an instrument's data moves. */
  protected static ChartView chartOf(MWInstrument instrument) {
    AppWindow w = CacheManager.open(CacheManager.CHART, instrument);
    return w instanceof ChartWindow ? ((ChartWindow) w).getChart() : null;
  }

  private void browse() {
    FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv", "*.txt"));
    File f = save ? fc.showSaveDialog(getStage()) : fc.showOpenDialog(getStage());
    if (f != null) path.setText(f.getPath());
  }

  private void ok() {
    if (Util.isEmpty(path.getText())) return;
    try {
      run(new File(path.getText().trim()));
      close();
    } catch (Exception e) {
      showError("TITLE_ERROR", Util.getMessage(e), null);
    }
  }

  /** Date and time columns, as the files write them. */
  protected SimpleDateFormat dateFormat() {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
    f.setTimeZone(analysis.getSettings().getTimeZone());
    return f;
  }

  /** Does the move with the file. */
  public abstract void run(File file) throws Exception;
}
