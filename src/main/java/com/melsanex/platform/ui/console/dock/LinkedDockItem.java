package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.component.SettingsBar;

import app.chartwindow.ChartLinkRegistry;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * A trade panel docked in the console on a chart link: it shows the instruments opened on its link,
 * and an instrument chosen in it goes to the windows on that link. Its link bar sits above it.
 */
public abstract class LinkedDockItem extends ConsolePanel implements ChartLinkRegistry {
  private final ObjectProperty<ChartLink> link = new SimpleObjectProperty<>();
  private final SettingsBar linkBar = new SettingsBar(link, true);
  private final String titleKey;
  private boolean updatingFromLink;

  LinkedDockItem(String panelId, Icon icon, String titleKey) {
    super(new BorderPane());
    setPanelId(panelId);
    setIcon(icon);
    this.titleKey = titleKey;
  }

  /** Lays out the panel under the link bar (and the controls beside it) and follows its instrument. */
  void layout(Node panel, ObservableValue<?> instrument, Insets padding, Node... beside) {
    HBox top = new HBox(4, linkBar);
    top.getChildren().addAll(beside);
    top.setAlignment(Pos.CENTER_LEFT);
    top.setPadding(padding);
    BorderPane p = (BorderPane) getContentPane();
    p.setTop(top);
    p.setCenter(panel);
    instrument.addListener((o, old, neu) -> {
      updateTitle((MWInstrument) neu);
      if (!updatingFromLink) ChartLinkOpener.open(this, (MWInstrument) neu);
    });
    updateTitle((MWInstrument) instrument.getValue());
    ChartLinkRegistry.register(this);
  }

  /** Shows the instrument in the panel. */
  abstract void show(MWInstrument instrument);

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
      show(instrument);
    }
    finally {
      updatingFromLink = false;
    }
  }

  private void updateTitle(MWInstrument i) {
    setTitle(translate(titleKey) + (i == null ? "" : " - " + i.getSymbol()));
  }

  @Override
  public void destroy() {
    ChartLinkRegistry.unregister(this);
    linkBar.destroy();
  }
}
