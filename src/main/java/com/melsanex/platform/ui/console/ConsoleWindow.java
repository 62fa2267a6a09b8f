package com.melsanex.platform.ui.console;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.Dock;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.ui.component.TickerTape;
import com.melsanex.platform.ui.component.WatchListView;
import com.melsanex.platform.ui.console.dock.ConsolePanel;

import actions.ActionEntry;
import app.chartwindow.AccountPicker;
import app.chartwindow.AppWindow;
import app.chartwindow.ChartWindow;
import app.chartwindow.ContentPane;
import app.dialog.SettingsDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The main window: a menu bar, a tool bar (quick search, instrument search, new windows and
 * instruments) and a ticker tape along the top, the dock of panels (watch list, accounts,
 * trades...) and a status bar. The console's instrument (found, made or picked in a watch list) is
 * what its new windows open on, and it is added to the watch list shown. Closing it ends the program.
 */
public class ConsoleWindow extends ChartWindow {
  private final MenuBar menuBar = new MenuBar();
  private final ToolBar toolBar = new ToolBar();
  private final Menu viewMenu;
  private final StackPane tickerTapeSlot = new StackPane();
  private final Dock dock = new Dock();
  private final ContentPane statusBar = new ContentPane();
  private final Label statusLabel = new Label();
  private final BooleanProperty showTabs = new SimpleBooleanProperty(true);
  private final VBox top = new VBox();
  private final TickerTape tickerTape = new TickerTape();

  public ConsoleWindow() {
    setTitle(translate("TITLE_CONSOLE"));
    setIcon(Icon.CHART);
    setDefaultSize(1000, 700);
    setMinimumSize(400, 300);
    bindActions();

    Menu fileMenu = new Menu(translate("MENU_FILE"));
    for (Action a : new Action[] {Action.SEARCH_INSTRUMENT, Action.NEW_CUSTOM_CONTINUOUS, Action.NEW_CUSTOM_INSTRUMENT}) addItem(fileMenu.getItems(), a);
    fileMenu.getItems().add(new SeparatorMenuItem());
    MenuItem prefs = new MenuItem(translate("MENU_PREFERENCES"));
    prefs.setOnAction(e -> showPreferences());
    MenuItem quit = new MenuItem(translate("MENU_QUIT"));
    quit.setOnAction(e -> quit());
    fileMenu.getItems().addAll(prefs, new SeparatorMenuItem(), quit);
    // The view menu is made again each time it opens, so its window list is current.
    viewMenu = new Menu(translate("MENU_VIEW"));
    fillViewMenu();
    viewMenu.setOnShowing(e -> fillViewMenu());
    menuBar.getMenus().addAll(fileMenu, viewMenu);
    menuBar.setUseSystemMenuBar(true);

    statusBar.getChildren().setAll(createSpacer(5), statusLabel, createFiller(), updateLabel, createSpacer(5));
    updateLabel.setVisible(false);
    VBox.setVgrow(dock, Priority.ALWAYS);
    getContent().getChildren().setAll(dock);
    addDefaultPanels();
    root.setTop(top);
    root.setBottom(statusBar);

    menuBarProperty().addListener((o, old, v) -> onToolBarsChanged());
    toolBarProperty().addListener((o, old, v) -> onToolBarsChanged());
    fillToolBar();
    // An instrument chosen in the console (searched for, made, picked in a watch list) is watched.
    instrumentProperty().addListener((o, old, v) -> watch((MWInstrument) v));
    tickerTapeProperty().addListener((o, old, v) -> onToolBarsChanged());
    statusBarProperty().addListener((o, old, v) -> onToolBarsChanged());
    showTabs.addListener((o, old, v) -> showTabHeaders(v));
    AppSettings.addListener(this);
    setTickerTapeNode(tickerTape);
  }

  @Override
  public String getTypeName() {
    return "console";
  }

  @Override
  protected void bindActions() {
    actions.bind(Action.SHOW_TABS, showTabs);
    super.bindActions();
  }

  private void fillViewMenu() {
    viewMenu.getItems().clear();
    Menu panels = new Menu(translate("MENU_PANELS"));
    addItem(panels.getItems(), Action.NEW_WATCH_LIST);
    for (WatchList l : WatchListDirectory.getAll()) {
      MenuItem item = new MenuItem(l.getName());
      item.setOnAction(e -> onWatchListSelected(l));
      panels.getItems().add(item);
    }
    panels.getItems().add(new SeparatorMenuItem());
    String[][] kinds = {{"accountPanelFactory", "LBL_ACCOUNTS"}, {"tradeHistoryPanelFactory", "LBL_TRADES"}, {"scannerPanelFactory", "LBL_SCANNER"},
        {"domPanelFactory", "LBL_DOM"}, {"orderBookPanelFactory", "LBL_ORDER_BOOK"}};
    for (String[] k : kinds) {
      MenuItem item = new MenuItem(translate(k[1]));
      item.setOnAction(e -> addPanel(ConsolePanel.create(k[0])));
      panels.getItems().add(item);
    }
    viewMenu.getItems().addAll(panels, new SeparatorMenuItem());
    addMenuItems(viewMenu);
  }

  // ---- the dock's panels, saved and restored with the window

  // With no saved layout the dock shows the watch lists, the accounts, the trades and the scanner.
  private void addDefaultPanels() {
    for (WatchList l : WatchListDirectory.getAll()) dock.addItem(new WatchListView(l));
    for (String id : new String[] {"accountPanelFactory", "tradeHistoryPanelFactory", "scannerPanelFactory"}) addPanel(ConsolePanel.create(id));
    dock.getSelectionModel().selectFirst();
  }

  /** Adds a panel to the dock and shows it; null adds nothing. */
  public void addPanel(DockItem item) {
    if (item == null) return;
    dock.addItem(item);
    dock.getSelectionModel().selectLast();
  }

  /** Shows the watch list's panel, adding one when the dock has none. */
  @Override
  public void onWatchListSelected(WatchList list) {
    for (DockItem item : dock.getItems()) {
      if (item instanceof WatchListView && ((WatchListView)item).getWatchList() == list) {
        dock.getSelectionModel().select(dock.getItems().indexOf(item));
        return;
      }
    }
    addPanel(new WatchListView(list));
  }

  @Override
  public List getNVPs() {
    List v = super.getNVPs();
    v.add(nvp("dock", ConsolePanel.toJSON(dock)));
    return v;
  }

  @Override
  public void fromJSON(JSONObject m) {
    super.fromJSON(m);
    if (m.obj("dock") != null) ConsolePanel.fromJSON(dock, m.obj("dock"));
  }

  @Override
  protected void loadFromElement(Element e) {
    super.loadFromElement(e);
    Element d = XmlUtil.getChild("dock", e);
    if (d != null) ConsolePanel.fromXml(dock, d);
  }

  // The dock's panels stay as they are: the workspace is saved from them after the window closes.
  @Override
  public void destroy() {
    tickerTape.destroy();
    super.destroy();
  }

  @Override
  protected void onToolBarsChanged() {
    List<Node> v = new ArrayList<>();
    if (isMenuBar() || !isMenuBarAllowed()) v.add(menuBar);
    if (isToolBar()) v.add(toolBar);
    if (isTickerTape() && !tickerTapeSlot.getChildren().isEmpty()) v.add(tickerTapeSlot);
    top.getChildren().setAll(v);
    root.setBottom(isStatusBar() ? statusBar : null);
  }

  @Override
  public void updated(ConfigOption option) {
    if (option == ConfigOption.TICKER_TAPE) onToolBarsChanged();
  }

  @Override
  public boolean isTickerTapeAllowed() {
    return true;
  }

  @Override
  public boolean isMaximizeAllowed() {
    return true;
  }

  // The quick search, the instrument search, and the new windows (on the console's instrument) and
  // instruments.
  private void fillToolBar() {
    AccountPicker picker = new AccountPicker(instrumentProperty());
    toolBar.getItems().add(picker);
    Action[] keys = {Action.SEARCH_INSTRUMENT, null, Action.NEW_CHART_WINDOW, Action.NEW_DOM_WINDOW, Action.NEW_ORDER_BOOK_WINDOW,
        Action.NEW_TS_WINDOW, null, Action.NEW_WATCH_LIST, Action.NEW_CUSTOM_CONTINUOUS, Action.NEW_CUSTOM_INSTRUMENT};
    for (Action a : keys) {
      if (a == null) {
        toolBar.getItems().add(new Separator());
        continue;
      }
      // Time and sales, DOM and order book windows as the edition offers them.
      boolean offered = a == Action.NEW_TS_WINDOW ? FeatureAccess.isTimeAndSalesEnabled()
          : a != Action.NEW_DOM_WINDOW && a != Action.NEW_ORDER_BOOK_WINDOW || FeatureAccess.isDOMEnabled();
      if (!offered) continue;
      ActionEntry e = actions.getEntry(a);
      Button b = new Button(e.getText());
      // A symbol typed and not yet taken (the completion list hides on this click) is taken first.
      b.setOnAction(ev -> {
        if (!picker.getText().equals(getInstrument() == null ? "" : getInstrument().getSymbol())) picker.search();
        e.fire();
      });
      toolBar.getItems().add(b);
    }
  }

  /** An instrument picked in a watch list, or made by a wizard, becomes the console's instrument. */
  @Override
  public void onInstrumentSelected(MWInstrument v) {
    if (v != null) setInstrument(v);
  }

  // Adds the instrument to the watch list shown (or the first one docked) unless it is there.
  private void watch(MWInstrument i) {
    DockItem item = dock.getSelectedItem();
    if (!(item instanceof WatchListView)) item = dock.getItems().stream().filter(d -> d instanceof WatchListView).findFirst().orElse(null);
    if (i == null || item == null) return;
    WatchList l = ((WatchListView) item).getWatchList();
    LiveTicker t = LiveTicker.get(i);
    if (l.getTickers().contains(t)) return;
    l.addTicker(t);
    WatchListDirectory.update(l);
  }

  /** Puts the ticker tape in its place along the top (null takes it away). */
  public void setTickerTapeNode(Node tape) {
    if (tape == null) tickerTapeSlot.getChildren().clear();
    else tickerTapeSlot.getChildren().setAll(tape);
    onToolBarsChanged();
  }

  public Dock getDock() {
    return dock;
  }

  /** The DOM docked in the selected tab, if that is one. */
  @Override
  public app.orderbook.DOMPanel getDom() {
    DockItem item = dock.getSelectedItem();
    return item instanceof com.melsanex.platform.ui.console.dock.DOMDockItem ? ((com.melsanex.platform.ui.console.dock.DOMDockItem) item).getPanel() : null;
  }

  public MenuBar getMenuBar() {
    return menuBar;
  }

  public void setStatusText(String text) {
    statusLabel.setText(text);
  }

  public String getStatusText() {
    return statusLabel.getText();
  }

  private void showTabHeaders(boolean show) {
    Node header = dock.lookup(".tab-header-area");
    if (header == null) return;
    header.setVisible(show);
    header.setManaged(show);
  }

  /** Opens the preferences over this window. */
  public SettingsDialog showPreferences() {
    SettingsDialog d = new SettingsDialog(this);
    d.show();
    return d;
  }

  /** Ends the program: closing the main window does. */
  public void quit() {
    close();
  }

  /**
   * Shows instrument in the chart window last in front, or in a new chart window when none is
   * open; the console follows the instrument too.
   */
  public void loadChart(MWInstrument instrument) {
    if (instrument == null) return;
    setInstrument(instrument);
    AppWindow w = CacheManager.getLastWindow(CacheManager.CHART);
    if (w instanceof ChartWindow) {
      ((ChartWindow) w).setInstrument(instrument);
      w.toFront();
    }
    else CacheManager.openChart(instrument);
  }
}
