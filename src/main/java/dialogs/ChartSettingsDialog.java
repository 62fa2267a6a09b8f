package dialogs;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.ChartPane;

import app.chartwindow.BaseDialog;
import app.settings.ChartSettings2;
import model.UndoManager;
import undo.SettingsEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The settings of a chart: the bars (size and type, on the bar tab) and the display (scale, grid,
 * cursor data, extended hours, time zone). OK applies them as one undoable edit. Opened with two
 * settings, the bar tab edits the second (the series being added) and the display tab the first.
 */
public class ChartSettingsDialog extends BaseDialog {
  private final ChartSettings2 chart, series;
  private final UndoManager undo;
  private final TabPane tabs = new TabPane();
  private final ComboBox<BarSize> barSize = new ComboBox<>();
  private final ComboBox<String> barType = new ComboBox<>();
  private final ComboBox<String> timeZone = new ComboBox<>();
  private final List<CheckBox> flags = new ArrayList<>();

  public ChartSettingsDialog(ChartPane graph) {
    this(graph.getScene() == null ? null : (Stage) graph.getScene().getWindow(), graph.getSettings(), graph.getSettings(), graph.getUndoManager());
  }

  public ChartSettingsDialog(ChartSettings2 chart, ChartSettings2 series) {
    this(null, chart, series, null);
  }

  private ChartSettingsDialog(Stage owner, ChartSettings2 chart, ChartSettings2 series, UndoManager undo) {
    super(owner, true);
    this.chart = chart;
    this.series = series;
    this.undo = undo;
    setTitle(translate("TITLE_CHART_SETTINGS"));
    barSize.getItems().setAll(app.chartwindow.IntervalControl.getAllowedSizes(null));
    barSize.setValue(series.getBarSize());
    for (BarType t : BarType.values()) barType.getItems().add(t.name());
    barType.setValue(BarType.values()[series.getBarType()].name());
    GridPane bars = grid();
    bars.addRow(0, new Label(translate("LBL_BAR_SIZE")), barSize);
    bars.addRow(1, new Label(translate("LBL_BAR_TYPE")), barType);
    VBox display = new VBox(scale(6));
    display.setPadding(createInsets(10, 10, 10, 10));
    for (String k : new String[] {"autoScale", "semiLog", "showGrid", "cursorData", "extendedData", "showVolume"}) {
      CheckBox c = createCheckBox("LBL_" + k.toUpperCase(), chart.getBoolean(k));
      c.setUserData(k);
      flags.add(c);
      display.getChildren().add(c);
    }
    List<String> ids = new ArrayList<>(List.of(TimeZone.getAvailableIDs()));
    ids.sort(null);
    timeZone.getItems().setAll(ids);
    timeZone.setValue(chart.getTimeZone().getID());
    display.getChildren().add(new VBox(scale(3), new Label(translate("LBL_TIME_ZONE")), timeZone));
    tabs.getTabs().setAll(new Tab(translate("TAB_DISPLAY"), display), new Tab(translate("TAB_BARS"), bars));
    for (Tab t : tabs.getTabs()) t.setClosable(false);
    setContent(tabs);
    setButtons(createButton("BTN_OK", e -> ok()), createButton("BTN_CANCEL", e -> close()));
  }

  private GridPane grid() {
    GridPane g = new GridPane();
    g.setHgap(scale(8));
    g.setVgap(scale(6));
    g.setPadding(createInsets(10, 10, 10, 10));
    return g;
  }

  public void selectBarTab() {
    tabs.getSelectionModel().select(1);
  }

  private void ok() {
    SettingsEdit edit = undo == null ? null : new SettingsEdit(chart, undo);
    if (undo != null) undo.setApplying(true);
    try {
      for (CheckBox c : flags) chart.setBoolean((String) c.getUserData(), c.isSelected());
      chart.setTimeZone(TimeZone.getTimeZone(timeZone.getValue()));
      if (barSize.getValue() != null) series.setBarSize(barSize.getValue());
      series.setBarType(BarType.valueOf(barType.getValue()).ordinal());
    } finally {
      if (undo != null) undo.setApplying(false);
    }
    if (edit != null) {
      edit.end();
      undo.addEdit(edit);
    }
    chart.setModified(true);
    close();
  }
}
