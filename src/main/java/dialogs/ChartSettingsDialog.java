package dialogs;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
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
import javafx.scene.control.Spinner;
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
  /** The bar size as its kind, size and reverse count, which the user may set to any size. */
  private final ComboBox<BarSizeType> sizeType = new ComboBox<>();
  private final Spinner<Integer> size = new Spinner<>(1, 1000000, 1), reverse = new Spinner<>(1, 10000, 1);
  private boolean showing;
  private BarSize custom;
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
    barSize.setConverter(new javafx.util.StringConverter<BarSize>() {
      @Override public String toString(BarSize b) { return b == null ? "" : b.getLabel(); }
      @Override public BarSize fromString(String s) { return BarSize.parse(s); }
    });
    sizeType.getItems().setAll(AppSettings.getBarSizeTypes(null));
    // A kind by its name as the bar size labels write it ("Hybrid renko"), not its constant.
    sizeType.setConverter(new javafx.util.StringConverter<BarSizeType>() {
      @Override public String toString(BarSizeType t) { return t == null ? "" : BarSize.label(t); }
      @Override public BarSizeType fromString(String s) { return null; }
    });
    size.setEditable(true);
    reverse.setEditable(true);
    refuseNonNumbers(size);
    refuseNonNumbers(reverse);
    barSize.valueProperty().addListener((o, old, b) -> showSize(b));
    sizeType.valueProperty().addListener(o -> pickSize());
    size.valueProperty().addListener(o -> pickSize());
    reverse.valueProperty().addListener(o -> pickSize());
    barSize.setValue(series.getBarSize() == null ? null : series.getBarSize().resolve());
    for (BarType t : BarType.values()) barType.getItems().add(t.name());
    barType.setValue(BarType.values()[series.getBarType()].name());
    GridPane bars = grid();
    bars.addRow(0, new Label(translate("LBL_BAR_SIZE")), barSize);
    bars.addRow(1, new Label(translate("LBL_BAR_SIZE_TYPE")), sizeType);
    bars.addRow(2, new Label(translate("LBL_BAR_SIZE_COUNT")), size);
    bars.addRow(3, new Label(translate("LBL_BAR_SIZE_REVERSE")), reverse);
    bars.addRow(4, new Label(translate("LBL_BAR_TYPE")), barType);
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

  /** A text that is not a whole number leaves the field its value, as one under the least gives the least. */
  private static void refuseNonNumbers(Spinner<Integer> field) {
    field.getValueFactory().setConverter(new javafx.util.StringConverter<Integer>() {
      @Override public String toString(Integer n) { return n == null ? "" : n.toString(); }
      @Override public Integer fromString(String text) {
        try {
          return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
          field.getEditor().setText(toString(field.getValue()));
          return field.getValue();
        }
      }
    });
  }

  /** Shows the size's kind, size (minutes for time bars) and reverse count. */
  private void showSize(BarSize b) {
    if (showing || b == null) return;
    showing = true;
    sizeType.setValue(b.getType());
    size.getValueFactory().setValue(b.getIntervalType() != null ? b.getIntervalMinutes() : b.getSize());
    if (b.getReverse() > 0) reverse.getValueFactory().setValue(b.getReverse());
    reverse.setDisable(!b.hasReverse());
    showing = false;
  }

  /** The size the kind, size and reverse fields give. */
  private void pickSize() {
    BarSizeType t = sizeType.getValue();
    if (showing || t == null) return;
    int n = size.getValue(), r = reverse.getValue();
    BarSize b = t == BarSizeType.OFA ? BarSize.getBarSize(t, n, r, AppSettings.getHistDataSettings().isIntervalPoints())
        : BarSize.getBarSize(t, 1, 1).hasReverse() ? BarSize.getBarSize(t, n, r) : BarSize.getBarSize(t, n);
    showing = true;
    // The combo box shows only a size among its items: a size of the user's own is one of them.
    if (!barSize.getItems().contains(b)) {
      barSize.getItems().remove(custom);
      barSize.getItems().add(custom = b);
    }
    barSize.setValue(b);
    reverse.setDisable(!b.hasReverse());
    showing = false;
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
      // The size chosen for a kind of bar is the one the bar size selector offers for it from now on.
      if (barSize.getValue() != null && barSize.getValue().getIntervalType() == null) barSize.getValue().saveAsDefault();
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
