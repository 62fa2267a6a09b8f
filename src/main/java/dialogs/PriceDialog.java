/*
 * Shows a text field holding a price, formatted by the graph's instrument when it has one, and
 * records a new value only when the text parses as a number. OK or Enter both confirm; callers
 * read isCancelled, then getValue.
 */
package dialogs;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw.Graph;

import app.chartwindow.BaseDialog;

import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** Asks for a price, starting from the given one. */
public class PriceDialog extends BaseDialog {
  private final TextField field = new TextField();
  /**
   * Starts true, so closing by Cancel or the window frame reports a cancel.
   */
  private boolean cancelled = true;
  private double value;

  public PriceDialog(Graph graph, double value) {
    super(graph.getScene() == null ? null : (Stage) graph.getScene().getWindow(), false);
    this.value = value;
    setTitle(translate("TITLE_SET_PRICE"));
    field.setText(graph.getInstrument() == null ? String.valueOf(value) : graph.getInstrument().formatValue((float) value));
    field.setOnAction(e -> ok());
    setContent(field);
    setButtons(createButton("BTN_OK", e -> ok()), createButton("BTN_CANCEL", e -> close()));
    focus(field);
  }

  private void ok() {
    double v = Util.toDouble(field.getText());
    // Text that doesn't parse leaves the dialog open and the old value kept.
    if (Double.isNaN(v)) return;
    value = v;
    cancelled = false;
    close();
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public double getValue() {
    return value;
  }
}
