package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.component.SettingsBar;

import app.chartwindow.ChartLinkRegistry;
import app.orderbook.OrderBookPanel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * An order book docked in the console: the bid and ask tables of an instrument (typed into the
 * book's own tool bar, or taken from the windows on its chart link, which it follows). Saved with
 * the console: its instrument, link and the book's settings.
 */
public class OrderBookDockItem extends ConsolePanel implements ChartLinkRegistry {
  private final OrderBookPanel panel;
  private final ObjectProperty<ChartLink> link = new SimpleObjectProperty<>();
  private final SettingsBar linkBar;
  private boolean updatingFromLink;

  public OrderBookDockItem(MWInstrument instrument) {
    super(new BorderPane());
    setPanelId("orderBookPanelFactory");
    setIcon(Icon.BOOK);
    panel = new OrderBookPanel(instrument);
    panel.setDepthEnabled(true);
    linkBar = new SettingsBar(link, true);
    HBox top = new HBox(4, linkBar);
    top.setAlignment(Pos.CENTER_LEFT);
    top.setPadding(new Insets(2, 4, 0, 4));
    BorderPane p = (BorderPane) getContentPane();
    p.setTop(top);
    p.setCenter(panel);
    panel.getInstrumentProperty().addListener((o, old, neu) -> {
      updateTitle();
      if (!updatingFromLink) ChartLinkOpener.open(this, neu);
    });
    updateTitle();
    ChartLinkRegistry.register(this);
  }

  public OrderBookPanel getPanel() {
    return panel;
  }

  @Override
  public ChartLink getChartLink() {
    return link.get();
  }

  public void setChartLink(ChartLink l) {
    link.set(l);
  }

  public ObjectProperty<ChartLink> chartLinkProperty() {
    return link;
  }

  @Override
  public void setInstrument(MWInstrument instrument) {
    updatingFromLink = true;
    try {
      panel.setInstrument(instrument);
    }
    finally {
      updatingFromLink = false;
    }
  }

  private void updateTitle() {
    MWInstrument i = panel.getInstrument();
    setTitle(translate("LBL_ORDER_BOOK") + (i == null ? "" : " - " + i.getSymbol()));
  }

  @Override
  public void destroy() {
    ChartLinkRegistry.unregister(this);
    linkBar.destroy();
    panel.destroy();
  }

  public static DockFactory createFactory() {
    return new OrderBookDockItemFactory();
  }
}
