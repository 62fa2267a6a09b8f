/*
 * Shows a trade context's position, formatted for its instrument, followed by the average price
 * when one applies. The text takes the price-up colour when long and the price-down colour when
 * short. Listeners go only onto the position and average-price properties the context supplies;
 * both are served by one listener instance. The text is rendered once at construction, and destroy
 * must be called to take the listener off again.
 */
package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.MWInstrument;

import javafx.beans.InvalidationListener;
import javafx.beans.property.FloatProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The position of a trade context's account in its instrument: the quantity held (negative when
 * short) and its average price, e.g. "Pos 2 @ 5012.25"; "Pos 0" when flat.
 */
public class PositionPane extends HBox {
  private final TradeContext context;
  private final Label label = new Label();
  /**
   * Kept in a field so destroy removes the same instance; each change is rendered through
   * runOnFxThread.
   */
  private final InvalidationListener update = o -> UIUtil.runOnFxThread(this::update);

  public PositionPane(TradeContext context) {
    this.context = context;
    setAlignment(Pos.CENTER);
    setPadding(new Insets(0, 6, 0, 6));
    getStyleClass().add("position-pane");
    label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    getChildren().add(label);
    if (context.getPositionProperty() != null) context.getPositionProperty().addListener(update);
    if (context.getAvgPriceProperty() != null) context.getAvgPriceProperty().addListener(update);
    update();
  }

  public String getText() {
    return label.getText();
  }

  private void update() {
    FloatProperty pos = context.getPositionProperty();
    FloatProperty avg = context.getAvgPriceProperty();
    // A context without a position property reads as flat, giving the label and a formatted zero.
    float p = pos == null ? 0 : pos.get();
    MWInstrument i = context.getInstrument();
    String text = Labels.get("LBL_POS") + " " + AllowedOptionRegistry.formatQuantity(p, i);
    // The average is added only for a non-zero quantity with a non-zero average. A stale average
    // left after going flat is hidden. For example, quantity 2 and average 5012.25 give "… 2 @
    // 5012.25" in the instrument's format.
    if (p != 0 && avg != null && avg.get() != 0) text += " @ " + (i == null ? Float.toString(avg.get()) : i.formatValue(avg.get()));
    label.setText(text);
    // The colour follows the sign of the quantity, not of the P&L, so a short position shows the
    // price-down colour even while it is in profit. A flat position clears the inline style.
    label.setStyle(p > 0 ? "-fx-text-fill: " + UIUtil.toCssColor(com.melsanex.platform.databean.cell.BaseCell.getPriceUpColor(UIUtil.darkMode)) + ";"
        : p < 0 ? "-fx-text-fill: " + UIUtil.toCssColor(com.melsanex.platform.databean.cell.BaseCell.getPriceDownColor(UIUtil.darkMode)) + ";" : "");
  }

  /**
   * Mirrors the constructor's null checks, so only listeners that were added are removed.
   */
  public void destroy() {
    if (context.getPositionProperty() != null) context.getPositionProperty().removeListener(update);
    if (context.getAvgPriceProperty() != null) context.getAvgPriceProperty().removeListener(update);
  }
}
