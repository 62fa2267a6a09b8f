package app.orderbook;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.cell.OrderBookRow;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableView;

/**
 * Follows the rows of an order book's bid and ask tables: each new row learns the table it is in
 * (so its changes refresh that table), and once the table has laid the rows out the panel works
 * out again which rows are on screen.
 */
class RowsListener implements ListChangeListener {
  private final OrderBookPanel panel;

  RowsListener(OrderBookPanel panel) {
    this.panel = panel;
  }

  @Override
  public void onChanged(Change c) {
    if (panel.destroyed) return;
    TableView table = c.getList() == (panel.bidTable == null ? null : panel.bidTable.getItems()) ? panel.bidTable : panel.askTable;
    while (c.next()) {
      if (!c.wasAdded()) continue;
      for (Object o : c.getAddedSubList()) {
        if (o instanceof OrderBookRow) ((OrderBookRow) o).setTable(table);
      }
    }
    // The table makes its rows on its next layout pass, and a window just opened lays out later
    // still; the visible range is read after each.
    for (long delay : new long[] {50, 300, 1000}) {
      UIUtil.runLater(() -> {
        if (!panel.destroyed) panel.updateVisibleRange();
      }, delay);
    }
  }
}
