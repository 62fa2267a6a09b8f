/*
 * Shows a trade context's open P&L with two decimals and, when the price move is non-zero, the
 * move in brackets. The text takes the price-up colour in profit and the price-down colour at a
 * loss. The constructor hooks one listener onto the P&L and price-move properties, each only if
 * the context supplies it, and renders once. destroy unhooks that same listener instance.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.cell.BaseCell;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The open P&L of a trade context's position and how far the price has moved for it, e.g.
 * "P&L 125.00 (+2.50)", green in profit and red at a loss.
 */
public class PlPane extends HBox {
  private final TradeContext context;
  private final Label label = new Label();
  /**
   * Held in a field so destroy can remove the very instance that was added. Each change is
   * rendered through runOnFxThread, so the label is touched there whichever thread sets the
   * property.
   */
  private final InvalidationListener update = o -> UIUtil.runOnFxThread(this::update);

  public PlPane(TradeContext context) {
    this.context = context;
    setAlignment(Pos.CENTER);
    setPadding(new Insets(0, 6, 0, 6));
    getStyleClass().add("pl-pane");
    // A preferred-size minimum keeps the text from being cut short when the bar around it shrinks.
    label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    getChildren().add(label);
    if (context.getPlProperty() != null) context.getPlProperty().addListener(update);
    if (context.getPriceMoveProperty() != null) context.getPriceMoveProperty().addListener(update);
    update();
  }

  public String getText() {
    return label.getText();
  }

  private void update() {
    // A missing property counts as zero, so a context without P&L shows the label and "0.00" with
    // no move.
    double pl = context.getPlProperty() == null ? 0 : context.getPlProperty().get();
    float move = context.getPriceMoveProperty() == null ? 0 : context.getPriceMoveProperty().get();
    MWInstrument i = context.getInstrument();
    String text = Labels.get("LBL_PNL") + " " + Util.formatDouble(pl, 2);
    // The plus sign is added only for a positive move; a negative one keeps its own minus. Without
    // an instrument the raw float is shown, e.g. -0.25f gives "(-0.25)".
    if (move != 0) text += " (" + (move > 0 ? "+" : "") + (i == null ? Float.toString(move) : i.formatValue(move)) + ")";
    label.setText(text);
    // Colours are read from BaseCell for the current dark mode on every update. A zero P&L clears
    // the inline style so the stylesheet's colour applies.
    label.setStyle(pl > 0 ? "-fx-text-fill: " + UIUtil.toCssColor(BaseCell.getPriceUpColor(UIUtil.darkMode)) + ";"
        : pl < 0 ? "-fx-text-fill: " + UIUtil.toCssColor(BaseCell.getPriceDownColor(UIUtil.darkMode)) + ";" : "");
  }

  public void destroy() {
    if (context.getPlProperty() != null) context.getPlProperty().removeListener(update);
    if (context.getPriceMoveProperty() != null) context.getPriceMoveProperty().removeListener(update);
  }
}
