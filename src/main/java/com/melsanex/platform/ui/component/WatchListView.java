/*
 * Displays a WatchList as a FlowPane of TickerRow tiles, kept in step with the list through
 * WatchListDirectory. The view registers as a directory listener, and each updated() call reruns
 * build(). build() reuses existing tiles by ticker and destroys the ones whose ticker left.
 * Symbols typed in the field are resolved on a background thread and added to the list, and then
 * the directory is updated. The nested DockFactory saves and restores a panel by its list's name.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.UpdateListener;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.ConsolePanel;

import app.chartwindow.ChartWindow;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A watch list in the console's dock: a tile (TickerRow) per instrument with its live quote, and a
 * field to add instruments by symbol. Clicking a tile selects its ticker.
 */
public class WatchListView extends ConsolePanel implements UpdateListener {
  private final WatchList list;
  private final FlowPane tiles = new FlowPane(4, 4);
  /**
   * A LinkedHashMap keeps the tiles in the list's order. getRow() uses it for key navigation
   * between tiles.
   */
  private final Map<LiveTicker, TickerRow> rows = new LinkedHashMap<>();
  /**
   * Null when nothing is selected; build() resets it when the selected ticker leaves the list.
   */
  private final ObjectProperty<LiveTicker> selectedTicker = new SimpleObjectProperty<>();

  public WatchListView(WatchList list) {
    super(new BorderPane());
    this.list = list;
    setPanelId("watchListFactory");
    setIcon(Icon.CHART);
    setTitle(list.getName());
    TextField symbol = new TextField();
    symbol.setPromptText(translate("LBL_ADD_SYMBOL"));
    symbol.setOnAction(e -> {
      addSymbols(list, symbol.getText());
      symbol.clear();
    });
    tiles.setStyle("-fx-padding: 4;");
    ScrollPane sp = new ScrollPane(tiles);
    sp.setFitToWidth(true);
    ((BorderPane)getContentPane()).setTop(symbol);
    ((BorderPane)getContentPane()).setCenter(sp);
    // Removed again in destroy().
    WatchListDirectory.addListener(this);
    build();
  }

  public WatchList getWatchList() { return list; }
  public ObjectProperty<LiveTicker> selectedTickerProperty() { return selectedTicker; }
  public LiveTicker getSelectedTicker() { return selectedTicker.get(); }

  /** Selects the ticker; the window is told of its instrument. */
  public void selectTicker(LiveTicker t) {
    selectedTicker.set(t);
    // Only a ChartWindow is told. In the console this makes the ticker's instrument the console's
    // instrument.
    if (t != null && tiles.getScene() != null && tiles.getScene().getWindow() instanceof ChartWindow) {
      ((ChartWindow)tiles.getScene().getWindow()).onInstrumentSelected(t.getInstrument());
    }
  }

  /** The tile of the ticker, or null. */
  TickerRow getRow(LiveTicker t) {
    return rows.get(t);
  }

  @Override
  public void updated() {
    // Node changes are deferred through UIUtil.runLater rather than made on the caller's thread.
    UIUtil.runLater(() -> {
      setTitle(list.getName());
      build();
    });
  }

  // Keeps a tile per ticker of the list, in the list's order.
  private void build() {
    Map<LiveTicker, TickerRow> v = new LinkedHashMap<>();
    for (LiveTicker t : list.getTickers()) {
      // Taking each reused tile out of rows leaves only the tiles of removed tickers. For example,
      // old A, B, C and new B, D: B is reused, D is made, and A and C are destroyed below.
      TickerRow r = rows.remove(t);
      if (r == null) {
        r = new TickerRow(this, t);
        // A new tile starts at its minimum size.
        r.setPrefSize(r.getMinWidth(), r.getMinHeight());
      }
      v.put(t, r);
    }
    for (TickerRow r : rows.values()) r.destroy();
    rows.clear();
    rows.putAll(v);
    tiles.getChildren().setAll(v.values());
    // Clears the selection when its ticker is gone.
    if (!list.getTickers().contains(getSelectedTicker())) selectedTicker.set(null);
  }

  @Override
  public void destroy() {
    WatchListDirectory.removeListener(this);
    // The tiles are destroyed too, so each one drops its own listeners.
    for (TickerRow r : rows.values()) r.destroy();
    rows.clear();
  }

  /**
   * Adds the instruments of the symbols (separated by commas or spaces) to the list, in the
   * background: a symbol is an instrument key, or a symbol a logged-in service finds.
   */
  public static void addSymbols(WatchList list, String symbols) {
    // Empty input starts no background work.
    if (Util.isEmpty(symbols)) return;
    AsyncRunner.runAsync(() -> {
      // "ES, NQ  CL" splits into ES, NQ and CL: any run of commas and whitespace separates
      // symbols.
      for (String s : symbols.trim().split("[,\\s]+")) {
        MWInstrument inst = findInstrument(s);
        if (inst == null) Util.log.warning("WatchListView::addSymbols() unknown symbol: " + s);
        else list.addTicker(LiveTicker.get(inst));
      }
      // The directory is updated once after all the symbols, even when none was found.
      WatchListDirectory.update(list);
    });
  }

  private static MWInstrument findInstrument(String symbol) {
    // The instrument key is tried first. Services are then asked in order until one finds the
    // symbol, and the check at the top of the loop skips all of them once an instrument is known.
    MWInstrument inst = MWInstrument.get(symbol);
    for (BaseService s : ServiceHome.getConnectedServices()) {
      if (inst != null) break;
      // A failing service is logged and the next one is tried.
      try { inst = s.resolveInstrument(symbol, null, null, null); }
      catch (Exception e) { Util.log.warning("WatchListView::findInstrument() " + e.getMessage()); }
    }
    return inst;
  }

  /** Saves a watch-list panel by its list's name. */
  public static DockFactory createFactory() {
    return new DockFactory() {
      @Override
      public DockItem createFromXml(Element parentElement) {
        Element e = XmlUtil.getChild("watchList", parentElement);
        // A missing watchList element or an unknown list name gives no panel.
        return e == null ? null : create(e.getAttribute("name"));
      }

      @Override
      public String toXml(DockItem item) {
        return joinAttributes(stringAttribute("name", ((WatchListView)item).getWatchList().getName()));
      }

      @Override
      public DockItem createFromJson(JSONObject json) {
        return create(json.str("name"));
      }

      private DockItem create(String name) {
        // Lists are matched by name only, so a renamed list is not found.
        WatchList l = WatchListDirectory.find(name);
        return l == null ? null : new WatchListView(l);
      }
    };
  }
}
