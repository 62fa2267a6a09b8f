package depth;

import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.DepthBookTotals;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.cell.DelayedProperty;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * The line under an order book table: the total size and number of orders on its side of the
 * book, as wide as the table.
 */
public class BookTotalsPane extends HBox {
  private final DepthBookTotals totals;
  private final boolean ask;
  private final Label label = new Label();
  private final DelayedProperty follow;

  public BookTotalsPane(TableView table, DepthBookTotals totals, boolean ask) {
    this.totals = totals;
    this.ask = ask;
    getStyleClass().add("book-totals");
    setPadding(new Insets(2, 6, 2, 6));
    // The total sits on the price side: right under the bids, left under the asks.
    setAlignment(ask ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);
    if (table != null) prefWidthProperty().bind(table.widthProperty());
    getChildren().add(label);
    follow = new DelayedProperty(totals, "totals", v -> update());
    update();
  }

  /** The text shown, e.g. "Total 1,250 (37 orders)". */
  public String getText() {
    return label.getText();
  }

  private void update() {
    if (totals.isLoading()) {
      label.setText(Labels.get("LBL_LOADING"));
      return;
    }
    float size = totals.getSize(ask);
    int count = totals.getCount(ask);
    MWInstrument i = totals.getInstrument();
    String s = i == null ? Float.toString(size) : com.melsanex.platform.common.AllowedOptionRegistry.formatQuantity(size, i);
    String text = Labels.get("LBL_BOOK_TOTAL", s);
    if (count > 0) text += " " + Labels.get("LBL_BOOK_ORDERS", count);
    label.setText(text);
  }

  public void destroy() {
    follow.destroy();
    prefWidthProperty().unbind();
  }
}
