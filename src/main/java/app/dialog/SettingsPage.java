package app.dialog;

import app.chartwindow.ColorHistory;
import app.chartwindow.FontPicker;
import app.chartwindow.FormPane;
import app.controls.LineStylePicker;
import com.melsanex.platform.databean.Settings;
import config.LineStyle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * One page of the settings dialog: rows of labelled controls, each starting from the stored
 * value. Nothing is stored while the user edits; saveSettings stores what changed (the dialog
 * calls it on OK and Apply), and isModified tells whether anything differs from what is stored.
 * Controls made with a setter (createSettingCheckBox, createChoiceBox, createPropertyCheckBox)
 * store themselves; a page adds its other saving and checks with addSaveAction and
 * addModifiedCheck, or overrides saveSettings and isModified.
 */
public abstract class SettingsPage extends FormPane {
  private final SettingsDialog dialog;
  private final String titleKey;
  private final String messageKey;
  private final GridPane grid = new GridPane();
  private final List<Runnable> saveActions = new ArrayList<>();
  private final List<BooleanSupplier> modifiedChecks = new ArrayList<>();
  private final List<Runnable> enableActions = new ArrayList<>();
  private int row = 0;
  private boolean initialized = false;

  public SettingsPage(SettingsDialog dialog, String titleKey, String messageKey) {
    this.dialog = dialog;
    this.titleKey = titleKey;
    this.messageKey = messageKey;
    grid.setHgap(scale(8));
    grid.setVgap(scale(6));
    grid.setPadding(new Insets(scale(10)));
    // Labels keep their full width; the controls take the rest.
    ColumnConstraints labels = new ColumnConstraints();
    labels.setHalignment(HPos.RIGHT);
    labels.setMinWidth(Region.USE_PREF_SIZE);
    ColumnConstraints controls = new ColumnConstraints();
    controls.setHgrow(Priority.ALWAYS);
    grid.getColumnConstraints().addAll(labels, controls);
    setCenter(grid);
  }

  /** Builds the page's controls from the stored values. */
  protected abstract void initControls();

  /** Builds the controls the first time; the dialog calls this before showing the page. */
  public void init() {
    if (initialized) return;
    initialized = true;
    initControls();
    enableFields();
  }

  public boolean isInitialized() {
    return initialized;
  }

  public SettingsDialog getDialog() {
    return dialog;
  }

  public String getTitle() {
    return translate(titleKey);
  }

  public String getMessage() {
    return messageKey == null ? "" : translate(messageKey);
  }

  @Override
  public String toString() {
    return getTitle();
  }

  /** Stores the values of the page's controls. */
  public void saveSettings() {
    for (Runnable r : saveActions) r.run();
  }

  /** True when a control's value differs from the stored one. */
  public boolean isModified() {
    for (BooleanSupplier c : modifiedChecks) {
      if (c.getAsBoolean()) return true;
    }
    return false;
  }

  @Override
  public void enableFields() {
    for (Runnable r : enableActions) r.run();
  }

  public void addSaveAction(Runnable action) {
    saveActions.add(action);
  }

  public void addModifiedCheck(BooleanSupplier check) {
    modifiedChecks.add(check);
  }

  /** Runs whenever a control changes, and once when the page is built. */
  public void addEnableAction(Runnable action) {
    enableActions.add(action);
  }

  // ---- layout

  /** A row: the label of key on the left, node on the right. */
  public void addRow(String key, Node node) {
    if (key != null) grid.add(createLabel(key), 0, row);
    grid.add(node, 1, row);
    row++;
  }

  /** A row of its own across both columns. */
  public void addControl(Node node) {
    addSpanningRow(node, 2);
  }

  public void addSpanningRow(Node node, int columns) {
    GridPane.setHalignment(node, HPos.LEFT);
    grid.add(node, 0, row, columns, 1);
    row++;
  }

  /** Check boxes one under another, beside the labels. */
  public void addCheckBoxes(List<CheckBox> boxes) {
    for (CheckBox b : boxes) addRow(null, b);
  }

  public HBox createRow(Node... nodes) {
    HBox box = new HBox(scale(6), nodes);
    box.setAlignment(Pos.CENTER_LEFT);
    return box;
  }

  /** A label between controls on one row. */
  public Label createInlineLabel(String key) {
    Label l = createLabel(key);
    l.setPadding(new Insets(0, scale(2), 0, scale(4)));
    return l;
  }

  /** A heading over the rows that follow. */
  public Label createSectionLabel(String key) {
    Label l = createLabel(key);
    l.setStyle("-fx-font-weight: bold;");
    l.setPadding(new Insets(scale(6), 0, 0, 0));
    return l;
  }

  // ---- controls

  public Spinner createSpinner(int value, int min, int max, int step) {
    Spinner<Integer> s = new Spinner<>(min, max, Math.max(min, Math.min(max, value)), step);
    s.setEditable(true);
    s.setPrefWidth(scale(90));
    // Typed text counts when the spinner loses the focus, not only on Enter.
    s.focusedProperty().addListener((o, old, focused) -> {
      if (!focused) s.increment(0);
    });
    addField(s);
    return s;
  }

  public ColorHistory createColorPicker(java.awt.Color color) {
    ColorHistory c = new ColorHistory(color);
    addField(c);
    return c;
  }

  public FontPicker createFontPicker(java.awt.Font font, java.awt.Color color) {
    return new FontPicker(font, color);
  }

  public LineStylePicker createLineStylePicker(LineStyle style, boolean showEnabled) {
    return new LineStylePicker(style, showEnabled);
  }

  /** A check box of one setting: value is the stored value, setter stores a new one on save. */
  public CheckBox createSettingCheckBox(String key, boolean value, Consumer<Object> setter) {
    CheckBox b = createCheckBox(key, value);
    boolean[] stored = {value};
    addSaveAction(() -> {
      if (b.isSelected() == stored[0]) return;
      setter.accept(b.isSelected());
      stored[0] = b.isSelected();
    });
    addModifiedCheck(() -> b.isSelected() != stored[0]);
    return b;
  }

  /** A check box of a boolean property of a settings bean, stored on save. */
  public CheckBox createPropertyCheckBox(Object bean, String property, String key) {
    return createSettingCheckBox(key, Boolean.TRUE.equals(readProperty(bean, property)), v -> writeProperty(bean, property, v));
  }

  /** A choice of one setting among items (an array or a collection). */
  public ChoiceBox createChoiceBox(Object items, Object value, Consumer<Object> setter) {
    ChoiceBox<Object> box = new ChoiceBox<>();
    if (items instanceof Object[]) box.getItems().setAll(Arrays.asList((Object[]) items));
    else if (items instanceof Collection) box.getItems().setAll((Collection<?>) items);
    box.setValue(value);
    Object[] stored = {value};
    addSaveAction(() -> {
      if (Objects.equals(box.getValue(), stored[0])) return;
      setter.accept(box.getValue());
      stored[0] = box.getValue();
    });
    addModifiedCheck(() -> !Objects.equals(box.getValue(), stored[0]));
    box.valueProperty().addListener((o, old, neu) -> updateEnabled());
    return box;
  }

  private static Object readProperty(Object bean, String property) {
    if (bean instanceof Settings) return ((Settings) bean).get(property);
    String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (String prefix : new String[] {"is", "get"}) {
      try {
        return bean.getClass().getMethod(prefix + name).invoke(bean);
      } catch (NoSuchMethodException e) {
        // try the other prefix
      } catch (Exception e) {
        throw new IllegalStateException("can't read " + property, e);
      }
    }
    throw new IllegalArgumentException("no property " + property + " in " + bean.getClass().getName());
  }

  private static void writeProperty(Object bean, String property, Object value) {
    if (bean instanceof Settings) {
      ((Settings) bean).set(property, value);
      return;
    }
    String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (Method m : bean.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == 1) {
        try {
          m.invoke(bean, value);
          return;
        } catch (Exception e) {
          throw new IllegalStateException("can't set " + property, e);
        }
      }
    }
    throw new IllegalArgumentException("no property " + property + " in " + bean.getClass().getName());
  }
}
