package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.databean.MWInstrument;

import app.chartwindow.AccountPicker;
import app.orderbook.DOMPanel;

import javafx.geometry.Insets;

/**
 * A DOM docked in the console: the ladder of an instrument, typed in above it or taken from the
 * windows on its chart link (it follows that link, and a symbol typed in goes to them). Saved with
 * the console: its instrument, link and the ladder's settings.
 */
public class DOMDockItem extends LinkedDockItem {
  private final DOMPanel panel;
  private final AccountPicker picker;

  public DOMDockItem(MWInstrument instrument) {
    super("domPanelFactory", Icon.DOM, "LBL_DOM");
    panel = new DOMPanel(instrument);
    picker = new AccountPicker(panel.instrumentProperty());
    layout(panel, panel.instrumentProperty(), new Insets(2, 4, 2, 4), picker);
    panel.setActive(true);
  }

  public DOMPanel getPanel() {
    return panel;
  }

  @Override
  void show(MWInstrument instrument) {
    panel.setInstrument(instrument);
  }

  @Override
  public void destroy() {
    super.destroy();
    picker.destroy();
    panel.destroy();
  }

  public static DockFactory createFactory() {
    return new DOMDockItemFactory();
  }
}
