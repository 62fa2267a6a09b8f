package app.chartwindow;

import com.melsanex.platform.common.Labels;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

/**
 * A pane of labelled fields: the base of the dialogs and of the settings pages. Its factory
 * methods make controls with translated texts, sized to the font; a change in any field made here
 * (or registered with addField) calls enableFields, where a subclass enables the fields that
 * depend on others.
 */
public class FormPane extends javafx.scene.layout.BorderPane {
  private final List<Control> fields = new ArrayList<>();
  private Node focusNode;

  /** The text of key in the labels bundle, with args put in its {0}, {1}... places. */
  public String translate(String key, Object... args) {
    return Labels.get(key, args);
  }

  /** A size in pixels at the default font size (13) scaled to the font in use. */
  public static double scale(int size) {
    return Math.round(size * Font.getDefault().getSize() / 13.0);
  }

  public Insets createInsets(int top, int right, int bottom, int left) {
    return new Insets(scale(top), scale(right), scale(bottom), scale(left));
  }

  public Button createButton(String key, EventHandler<ActionEvent> handler) {
    Button b = new Button(translate(key));
    b.setMinWidth(Region.USE_PREF_SIZE);
    b.setOnAction(handler);
    return b;
  }

  public Label createLabel(String key) {
    return new Label(translate(key));
  }

  public CheckBox createCheckBox(String key, boolean selected) {
    CheckBox b = new CheckBox(translate(key));
    b.setSelected(selected);
    addField(b);
    return b;
  }

  /** A check box with no text, for an on/off choice beside a control. */
  public CheckBox createToggleBox(boolean selected) {
    CheckBox b = new CheckBox();
    b.setSelected(selected);
    addField(b);
    return b;
  }

  public TextField createTextField(String text, boolean editable) {
    return createTextField(text, 200, editable);
  }

  public TextField createTextField(String text, int width, boolean editable) {
    TextField f = new TextField(text == null ? "" : text);
    f.setPrefWidth(scale(width));
    f.setEditable(editable);
    addField(f);
    return f;
  }

  /** A combo box of items, showing the first one. */
  public ComboBox createComboBox(List items) {
    ComboBox box = new ComboBox();
    if (items != null) box.getItems().setAll(items);
    if (!box.getItems().isEmpty()) box.getSelectionModel().select(0);
    addField(box);
    return box;
  }

  public ComboBox createComboBox() {
    return createComboBox(null);
  }

  public Label createWrappedText(String text, int width) {
    Label l = new Label(text);
    l.setWrapText(true);
    l.setMaxWidth(scale(width));
    l.setPrefWidth(scale(width));
    return l;
  }

  public Region createSpacer(int width) {
    return spacer(scale(width));
  }

  /** A gap that takes the spare width of a row, pushing what follows to the far end. */
  public Region createFiller() {
    return filler();
  }

  static Region spacer(double width) {
    Region r = new Region();
    r.setMinWidth(width);
    r.setPrefWidth(width);
    r.setMaxWidth(width);
    return r;
  }

  static Region filler() {
    Region r = new Region();
    HBox.setHgrow(r, Priority.ALWAYS);
    r.setMaxWidth(Double.MAX_VALUE);
    return r;
  }

  /** Makes a change of the field's value call enableFields. */
  public void addField(Control field) {
    if (field == null || fields.contains(field)) return;
    fields.add(field);
    ObservableValue<?> v = null;
    if (field instanceof TextInputControl) v = ((TextInputControl) field).textProperty();
    else if (field instanceof CheckBox) v = ((CheckBox) field).selectedProperty();
    else if (field instanceof ComboBoxBase) v = ((ComboBoxBase<?>) field).valueProperty();
    else if (field instanceof Spinner) v = ((Spinner<?>) field).valueProperty();
    if (v != null) v.addListener((o, old, neu) -> updateEnabled());
  }

  public List<Control> getFields() {
    return new ArrayList<>(fields);
  }

  /** Enables the fields that depend on the values of others. Nothing depends on anything here. */
  public void enableFields() {}

  /** Brings the enabled state of the fields up to date with their values. */
  public void updateEnabled() {
    enableFields();
  }

  /** Gives node the focus now when it is on screen, or when the pane is next shown. */
  public void focus(Node node) {
    if (node == null) return;
    if (node.getScene() != null && node.getScene().getWindow() != null && node.getScene().getWindow().isShowing()) {
      node.requestFocus();
    }
    else focusNode = node;
  }

  /** Moves the focus to the node last given to focus while the pane was not on screen. */
  protected void applyFocus() {
    Node n = focusNode;
    focusNode = null;
    if (n != null) Platform.runLater(n::requestFocus);
  }
}
