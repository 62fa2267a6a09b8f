package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.databean.MWInstrument;

import app.orderbook.OrderBookPanel;

import javafx.geometry.Insets;

/**
 * An order book docked in the console: the bid and ask tables of an instrument (typed into the
 * book's own tool bar, or taken from the windows on its chart link, which it follows). Saved with
 * the console: its instrument, link and the book's settings.
 */
public class OrderBookDockItem extends LinkedDockItem {
  private final OrderBookPanel panel;

  public OrderBookDockItem(MWInstrument instrument) {
    super("orderBookPanelFactory", Icon.BOOK, "LBL_ORDER_BOOK");
    panel = new OrderBookPanel(instrument);
    panel.setDepthEnabled(true);
    layout(panel, panel.getInstrumentProperty(), new Insets(2, 4, 0, 4));
  }

  public OrderBookPanel getPanel() {
    return panel;
  }

  @Override
  void show(MWInstrument instrument) {
    panel.setInstrument(instrument);
  }

  @Override
  public void destroy() {
    super.destroy();
    panel.destroy();
  }

  public static DockFactory createFactory() {
    return new OrderBookDockItemFactory();
  }
}
