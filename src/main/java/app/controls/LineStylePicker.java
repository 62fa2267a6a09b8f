/*
 * Lets the user edit a line style as one row of controls: a colour history, a width combo, a
 * dash-pattern combo and, when asked for, an enabled check box. The constructor loads every
 * control from the given style, and getLineStyle reads them back into a new style, so nothing is
 * written while the user edits.
 */
package app.controls;

import app.chartwindow.ColorHistory;
import app.chartwindow.FormPane;
import com.melsanex.platform.common.Labels;
import config.LineStyle;

import java.util.Arrays;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

/**
 * Picks how a line is drawn: its colour, width and dash pattern, and, when offered, whether it is
 * drawn at all.
 */
public class LineStylePicker extends HBox {
  /**
   * Parallel with DASH_KEYS by index: DASHES[i] is labelled with DASH_KEYS[i], and the null entry
   * is the solid line.
   */
  private static final float[][] DASHES = {null, {6f, 4f}, {2f, 3f}, {8f, 3f, 2f, 3f}};
  private static final String[] DASH_KEYS = {"LBL_SOLID", "LBL_DASHED", "LBL_DOTTED", "LBL_DASH_DOT"};

  private final LineStyle style;
  private final ColorHistory color;
  private final ComboBox<Float> width = new ComboBox<>();
  private final ComboBox<float[]> dash = new ComboBox<>();
  private final CheckBox enabled;

  /** showEnabled: offer a box to turn the line off. */
  public LineStylePicker(LineStyle style, boolean showEnabled) {
    this.style = style == null ? new LineStyle() : style;
    color = new ColorHistory(this.style.getColor());
    width.getItems().setAll(0.5f, 1f, 1.5f, 2f, 3f, 4f, 5f, 6f);
    // A stored width outside the list, such as 2.5, is appended so the combo can still show it.
    if (!width.getItems().contains(this.style.getWidth())) width.getItems().add(this.style.getWidth());
    width.setValue(this.style.getWidth());
    width.setPrefWidth(FormPane.scale(75));
    dash.getItems().setAll(Arrays.asList(DASHES));
    float[] d = this.style.getDash();
    float[] match = null;
    // Matching is by content, so the value set below is the very array held in the items, and the
    // cell can find its label.
    for (float[] candidate : DASHES) {
      if (Arrays.equals(candidate, d)) match = candidate;
    }
    // A pattern not among the usual ones is offered as it is.
    if (match == null && d != null) {
      dash.getItems().add(d);
      match = d;
    }
    // A null match selects the solid entry.
    dash.setValue(match);
    dash.setCellFactory(l -> new DashCell());
    dash.setButtonCell(new DashCell());
    dash.setPrefWidth(FormPane.scale(110));
    enabled = new CheckBox(Labels.get("LBL_ENABLED"));
    enabled.setSelected(this.style.isEnabled());
    setSpacing(FormPane.scale(4));
    setAlignment(Pos.CENTER_LEFT);
    getChildren().setAll(color, width, dash);
    if (showEnabled) getChildren().add(enabled);
  }

  /** The line style as chosen. */
  public LineStyle getLineStyle() {
    LineStyle s = style.copy();
    s.setColor(color.getSelectedColor());
    // A cleared width combo keeps the width of the copy.
    if (width.getValue() != null) s.setWidth(width.getValue());
    s.setDash(dash.getValue());
    // When the box is not shown, this is the style's own enabled flag, unchanged.
    s.setEnabled(enabled.isSelected());
    return s;
  }

  private static class DashCell extends ListCell<float[]> {
    @Override
    protected void updateItem(float[] item, boolean empty) {
      super.updateItem(item, empty);
      if (empty) {
        setText(null);
        return;
      }
      for (int i = 0; i < DASHES.length; i++) {
        if (Arrays.equals(DASHES[i], item)) {
          setText(Labels.get(DASH_KEYS[i]));
          return;
        }
      }
      // A pattern not in DASHES, say {5, 1}, is shown as "[5.0, 1.0]".
      setText(Arrays.toString(item));
    }
  }
}
