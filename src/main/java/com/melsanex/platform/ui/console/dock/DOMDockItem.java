package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.component.SettingsBar;

import app.chartwindow.AccountPicker;
import app.chartwindow.ChartLinkRegistry;
import app.orderbook.DOMPanel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * A DOM docked in the console: the ladder of an instrument, typed in above it or taken from the
 * windows on its chart link (it follows that link, and a symbol typed in goes to them). Saved with
 * the console: its instrument, link and the ladder's settings.
 */
public class DOMDockItem extends ConsolePanel implements ChartLinkRegistry {
  private final DOMPanel panel;
  private final ObjectProperty<ChartLink> link = new SimpleObjectProperty<>();
  private final AccountPicker picker;
  private final SettingsBar linkBar;
  private boolean updatingFromLink;

  public DOMDockItem(MWInstrument instrument) {
    super(new BorderPane());
    setPanelId("domPanelFactory");
    setIcon(Icon.DOM);
    panel = new DOMPanel(instrument);
    picker = new AccountPicker(panel.instrumentProperty());
    linkBar = new SettingsBar(link, true);
    HBox top = new HBox(4, linkBar, picker);
    top.setAlignment(Pos.CENTER_LEFT);
    top.setPadding(new Insets(2, 4, 2, 4));
    BorderPane p = (BorderPane) getContentPane();
    p.setTop(top);
    p.setCenter(panel);
    panel.instrumentProperty().addListener((o, old, neu) -> {
      updateTitle();
      if (!updatingFromLink) ChartLinkOpener.open(this, neu);
    });
    updateTitle();
    ChartLinkRegistry.register(this);
    panel.setActive(true);
  }

  public DOMPanel getPanel() {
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

  /** An instrument opened on the link. */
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
    setTitle(translate("LBL_DOM") + (i == null ? "" : " - " + i.getSymbol()));
  }

  @Override
  public void destroy() {
    ChartLinkRegistry.unregister(this);
    linkBar.destroy();
    picker.destroy();
    panel.destroy();
  }

  public static DockFactory createFactory() {
    return new DOMDockItemFactory();
  }
}
