/*
 * Drives a logged-in console window through its dock panels: the watch list tiles, the ticker
 * tape, and the account, order book, trade history and scanner panels, plus saving and restoring
 * the dock layout. A one-time setup logs in, waits for two accounts, opens a console and builds a
 * two-instrument watch list through the wizard, and keeps the window, the list and its two tickers
 * in static fields that the tests read. Tests act on the FX thread through onFx, poll with waitFor
 * until live prices, fills or reloads show up, and read private members by reflection through
 * field. Orders pile up on shared accounts across tests, so checks look for changes or filter by
 * account rather than counting totals.
 */
package com.melsanex.platform.ui.console.dock;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.component.*;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.watchlist.DockItemWindow;
import com.melsanex.platform.ui.watchlist.NewWatchListWizard;

import export.TableWindow;

import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console's dock panels, its watch list and its ticker tape, logged into the broker stand-in. */
class ConsoleDockTest {
  /**
   * Set once in loginAndMakeAWatchList and shared by every test, so a test that changes them
   * changes them for the rest.
   */
  static ConsoleWindow c;
  static WatchList list;
  static DockItem shownAfterWizard;
  static LiveTicker es, nq;

  @BeforeAll
  static void loginAndMakeAWatchList() throws Exception {
    TestSupport.newWorkspace();
    TestSupport.loginRithmic("100");
    // Both accounts are used below: SIM-1001 by several tests, SIM-1002 only by the trade history
    // test.
    waitFor("accounts", 20000, () -> AccountService.getAccounts().size() == 2);
    // The two current contract symbols are joined with ", " into the text the wizard's second
    // field takes.
    String symbols = SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC).getSymbol() + ", " + SymbolUtil.getCurrentContract("NQ", ServiceType.RITHMIC).getSymbol();
    c = onFx(() -> { ConsoleWindow w = new ConsoleWindow(); w.show(); return w; });
    // Filling the fields, firing the first button and reading the dock's selection happen in one
    // FX pass, so the selection is read right after the button's action ran; the first test
    // expects it to be the new list's view.
    shownAfterWizard = onFx(() -> {
      NewWatchListWizard w = new NewWatchListWizard();
      c.getHost().showPane(w);
      ((TextField) w.getFields().get(0)).setText("Index futures");
      ((TextField) w.getFields().get(1)).setText(symbols);
      w.getButtons()[0].fire();
      return c.getDock().getSelectedItem();
    });
    list = WatchListDirectory.find("Index futures");
    // The list's instruments fill in asynchronously; es and nq are then taken by index in the
    // order the symbols were typed.
    waitFor("the list's instruments", 20000, () -> list.getTickers().size() == 2);
    es = list.getTickers().get(0);
    nq = list.getTickers().get(1);
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object o, String name) throws Exception {
    // getDeclaredField looks only at the runtime class, so a field declared in a superclass throws
    // NoSuchFieldException; a wrong T surfaces as ClassCastException at the caller's assignment.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(o);
  }

  /** onFx for conditions: reads the windows' state on the FX thread. */
  static <T> T fx(java.util.function.Supplier<T> code) {
    // Wraps onFx's checked exception so the call fits inside the plain boolean lambdas given to
    // waitFor.
    try { return onFx(code); } catch (Exception e) { throw new RuntimeException(e); }
  }

  static <T> T panel(Class<T> type) throws Exception {
    // Returns the first dock item of the type; with none, orElseThrow fails the test with
    // NoSuchElementException.
    return onFx(() -> type.cast(c.getDock().getItems().stream().filter(type::isInstance).findFirst().orElseThrow()));
  }

  @Test
  void watchListTilesFollowPricesOfferTheTickersMenuAndSelectOnClick() throws Exception {
    assertTrue(shownAfterWizard instanceof WatchListView && ((WatchListView) shownAfterWizard).getWatchList() == list);
    WatchListView wv = (WatchListView) shownAfterWizard;
    Map<LiveTicker, TickerRow> rows = field(wv, "rows");
    // rows fills on the FX thread, so its size is read there too.
    waitFor("a tile each", 10000, () -> fx(() -> rows.size() == 2));
    PriceLabel last = field(rows.get(es), "lastPriceLabel");
    waitFor("a price", 20000, () -> !last.getText().isEmpty());
    String first = last.getText();
    // The price must first be non-empty and then differ from that first text, proving the tile
    // follows live trades.
    waitFor("the price to move", 30000, () -> !last.getText().equals(first));

    onFx(() -> rows.get(es).fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 10, 10, 300, 300, false, null)));
    // Takes the first ContextMenu among all open windows, so it relies on no other context menu
    // being open.
    ContextMenu menu = onFx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().orElseThrow());
    List<String> texts = onFx(() -> menu.getItems().stream().map(MenuItem::getText).collect(Collectors.toList()));
    for (String key : new String[] {"LOAD_CHART", "OPEN_CHART", "IMPORT_DATA", "EXPORT_DATA", "BUY_TICKET", "SELL_TICKET"}) assertTrue(texts.contains(Labels.get(key)), key + " in " + texts);
    // Fires the menu's first item and hides the menu so later lookups of ContextMenu windows do
    // not find it.
    onFx(() -> { menu.getItems().get(0).fire(); menu.hide(); });
    waitFor("a chart", 20000, () -> CacheManager.getLastWindow(CacheManager.CHART) != null);

    // A synthesized single primary click with the primary button down and stillSincePress set,
    // which is what makes it count as a click on the tile.
    onFx(() -> rows.get(nq).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null)));
    assertSame(nq, wv.getSelectedTicker());
  }

  @Test
  void tickerTapeShowsTheChosenTickersWithLivePrices() throws Exception {
    TickerTape tape = onFx(() -> (TickerTape) c.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof TickerTape).findFirst().orElseThrow());
    HBox box = (HBox) tape.getChildren().get(0);
    // Two rounds, both tickers then nq alone, so the second also checks that the tape drops a
    // ticker it no longer shows.
    for (List<LiveTicker> chosen : List.of(List.of(es, nq), List.of(nq))) {
      onFx(() -> {
        AppSettings.setInstruments(chosen.stream().map(LiveTicker::getInstrument).collect(Collectors.toList()));
        AppSettings.fireConfigUpdated(ConfigOption.TICKER_TAPE);
      });
      List<String> symbols = chosen.stream().map(t -> t.format("symbolDisplay")).sorted().collect(Collectors.toList());
      // Each tape entry is an HBox whose first child is the symbol label; sorting both sides makes
      // the check ignore the tape's rotation order.
      waitFor("tape of " + symbols, 20000, () -> fx(() -> symbols.equals(box.getChildren().stream().map(n -> ((Label) ((HBox) n).getChildren().get(0)).getText()).sorted().collect(Collectors.toList()))));
    }
    // After the loop only nq is on the tape, so the first entry's second child is nq's price
    // label.
    Label price = (Label) ((HBox) box.getChildren().get(0)).getChildren().get(1);
    String first = price.getText();
    waitFor("the tape's price to move", 30000, () -> fx(() -> !price.getText().equals(first) && price.getText().equals(nq.format("lastPrice"))));

    // Destroyed mid-step, as at quit, the tape stops: the step would go on to rotate its emptied list.
    onFx(() -> {
      // Puts both tickers back so the tape has something to scroll.
      AppSettings.setInstruments(List.of(es.getInstrument(), nq.getInstrument()));
      AppSettings.fireConfigUpdated(ConfigOption.TICKER_TAPE);
    });
    Timeline scroll = field(tape, "scrollTimeline");
    List<Animation.Status> after = new ArrayList<>();
    // The check runs on the FX thread: at the first poll that finds the timeline running, it
    // destroys the tape and records the status at once; add returns true, so exactly one status is
    // recorded.
    waitFor("a scroll step", 20000, () -> fx(() -> {
      if (scroll.getStatus() != Animation.Status.RUNNING) return false;
      tape.destroy();
      return after.add(scroll.getStatus());
    }));
    assertEquals(List.of(Animation.Status.STOPPED), after);
  }

  @Test
  void accountPanelShowsThePositionBalanceAndOpenPnlOfAFill() throws Exception {
    AccountPanel ap = panel(AccountPanel.class);
    // Selects the account tab so its table cells exist to be looked up.
    onFx(() -> c.getDock().getSelectionModel().select(c.getDock().getItems().indexOf(ap)));
    Account acct = ServiceHome.findAccount("SIM-1001");
    ServiceHome.placeOrder(new MWOrder("SIM-1001", es, OrderAction.BUY, OrderType.MKT, 2, TIF.DAY, 0, OrderStatus.NEW), null);
    // No other test buys ES on SIM-1001, so the position reads "+2" whatever order the tests run
    // in.
    String pos = es.getInstrument().getSymbolDisplay() + " +2";
    waitFor("position, balance and open P&L shown", 30000, () -> fx(() -> {
      // All non-null cell texts are joined with "|" so one contains call finds each value anywhere
      // in the table.
      String shown = ap.table.lookupAll(".table-cell").stream().map(n -> ((Labeled) n).getText()).filter(Objects::nonNull).collect(Collectors.joining("|"));
      return acct.getOpen() != 0 && shown.contains(pos) && shown.contains(Columns.Account.BALANCE.format(acct)) && shown.contains(Columns.Account.OPEN_PNL.format(acct));
    }));
  }

  @Test
  void anOrderBookDockedWithNoInstrumentShowsNoPnl() throws Exception {
    // The book comes from the factory but is never docked nor given an instrument.
    OrderBookDockItem book = onFx(() -> (OrderBookDockItem) ConsolePanel.create("orderBookPanelFactory"));
    ServiceHome.placeOrder(new MWOrder("SIM-1001", nq, OrderAction.BUY, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW), null);
    // Waits until the nq position on SIM-1001 has a non-zero P&L, so a book that followed it would
    // show one too.
    waitFor("the position's P&L", 30000, () -> PositionDirectory.getPL(nq.getInstrument(), "SIM-1001") != 0);
    assertEquals(0, book.getPanel().getPlProperty().get());
  }

  @Test
  void tradeHistoryPanelListsFillsWithPnlExportsReloadsAndPurges() throws Exception {
    TradeHistoryPanel th = panel(TradeHistoryPanel.class);
    // SIM-1002 is used only here, so trades counts just this test's fills: one entry, then one
    // exit.
    ServiceHome.placeOrder(new MWOrder("SIM-1002", es, OrderAction.BUY, OrderType.MKT, 2, TIF.DAY, 0, OrderStatus.NEW), null);
    waitFor("the entry", 30000, () -> trades(th).size() == 1);
    ServiceHome.placeOrder(new MWOrder("SIM-1002", es, OrderAction.SELL, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW), null);
    waitFor("the exit", 30000, () -> trades(th).size() == 2);
    TradeHistory entry = trades(th).stream().filter(TradeHistory::isEntry).findFirst().orElseThrow();
    TradeHistory exit = trades(th).stream().filter(t -> !t.isEntry()).findFirst().orElseThrow();
    assertEquals(OrderAction.SELL, exit.getAction());
    // The exit of one contract carries (exit − entry) × 50; entry 5000.00 and exit 5001.25 give
    // 1.25 × 50 = 62.5.
    assertEquals((exit.getPrice() - entry.getPrice()) * 50, exit.getPnl(), 1e-6);

    String csv = onFx(() -> TableWindow.toCSV(th.table));
    // One header line plus one line per row; the table holds every account's trades, not only
    // SIM-1002's.
    assertEquals(th.table.getItems().size() + 1, csv.lines().count(), csv);
    assertTrue(csv.contains(Columns.TradeHistory.PNL.format(exit)), csv);

    // A row's right-click shows the trade's menu alone, not the window's over it.
    onFx(() -> {
      Node row = th.table.lookupAll(".table-row-cell").stream().filter(n -> ((TableRow<?>) n).getItem() == exit).findFirst().orElseThrow();
      // The PickResult targets the row so the row, not the table, handles the request.
      row.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 300, 300, false, new PickResult(row, 5, 5)));
    });
    List<ContextMenu> menus = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu).map(w -> (ContextMenu) w).collect(Collectors.toList()));
    // Exactly one context menu must be open: the row's own, not the window's menu as well.
    assertEquals(1, menus.size());
    assertEquals(Labels.get("LOAD_CHART"), menus.get(0).getItems().get(0).getText());
    onFx(() -> menus.get(0).hide());

    // A copy of the rows, used to check by identity that the reload replaced each one.
    List<Object> before = onFx(() -> new ArrayList<>(th.table.getItems()));
    // The entry's P&L is its exit's, whatever the market does, before and after a reload.
    double entryPnl = entry.getPnl();
    // Once the price is at least 1 away from the exit, an entry P&L recomputed from live prices
    // would differ from entryPnl.
    waitFor("the market to move off the exit", 30000, () -> Math.abs(es.getLastPrice() - exit.getPrice()) >= 1);
    // The false call reloads the trades; the same count with no identical object means every row
    // was rebuilt.
    CacheManager.runCacheAction(false, null);
    waitFor("the reloaded trades", 10000, () -> fx(() -> th.table.getItems().size() == before.size() && th.table.getItems().stream().noneMatch(t -> before.stream().anyMatch(b -> b == t))));
    assertEquals(entryPnl, trades(th).stream().filter(TradeHistory::isEntry).findFirst().orElseThrow().getPnl(), 1e-6);
    // The true call purges the trades, leaving the table empty.
    CacheManager.runCacheAction(true, null);
    waitFor("an empty table", 10000, () -> fx(() -> th.table.getItems().isEmpty()));
  }

  @Test
  void theTradesPanelInAWindowOfItsOwnOffersATradesMenu() throws Exception {
    TradeHistoryPanel th = onFx(() -> new TradeHistoryPanel());
    // Shown in its own window, not in the console's dock.
    onFx(() -> new DockItemWindow(th).show());
    ServiceHome.placeOrder(new MWOrder("SIM-1001", nq, OrderAction.BUY, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW), null);
    waitFor("a trade", 30000, () -> fx(() -> th.table.lookupAll(".table-row-cell").stream().anyMatch(n -> ((TableRow<?>) n).getItem() != null)));
    onFx(() -> {
      Node row = th.table.lookupAll(".table-row-cell").stream().filter(n -> ((TableRow<?>) n).getItem() != null).findFirst().orElseThrow();
      row.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 300, 300, false, new PickResult(row, 5, 5)));
    });
    ContextMenu menu = onFx(() -> (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu).findFirst().orElseThrow());
    // In its own window the row menu starts with OPEN_CHART, where the docked panel's starts with
    // LOAD_CHART.
    assertEquals(Labels.get("OPEN_CHART"), onFx(() -> menu.getItems().get(0).getText()));
    onFx(() -> menu.hide());
  }

  static List<TradeHistory> trades(TradeHistoryPanel th) {
    List<TradeHistory> v = new ArrayList<>();
    // Copies the items on the FX thread, then keeps only SIM-1002 rows so fills placed by other
    // tests are ignored.
    for (Object o : fx(() -> new ArrayList<>(th.table.getItems()))) if ("SIM-1002".equals(((TradeHistory) o).getAccountId())) v.add((TradeHistory) o);
    return v;
  }

  @Test
  void scannerListsTheWatchedInstrumentsOfItsScan() throws Exception {
    ScannerPanel sp = panel(ScannerPanel.class);
    onFx(() -> sp.setScanInfo(ScanInfo.find("MOST_ACTIVE")));
    TableView<Ticker> table = field(sp, "table");
    // Compared as sets, so the scanner's row order does not matter.
    waitFor("both instruments", 20000, () -> fx(() -> new HashSet<>(table.getItems()).equals(Set.of(es, nq))));
  }

  @Test
  void dockLayoutIsRestoredFromJsonAndXml() throws Exception {
    // Never shown; only its dock is arranged and saved.
    ConsoleWindow before = onFx(() -> new ConsoleWindow());
    List<Class<?>> kinds = onFx(() -> {
      TabPane dock = before.getDock();
      // The last tab's user data is taken to be the scanner panel.
      ScannerPanel sp = (ScannerPanel) dock.getTabs().get(dock.getTabs().size() - 1).getUserData();
      sp.setScanInfo(ScanInfo.find("TOP_GAINERS"));
      sp.setLinked(false);
      // Moves the scanner tab from last to first, so the restored order must follow the saved
      // layout, not the default one.
      dock.getTabs().add(0, dock.getTabs().remove(dock.getTabs().size() - 1));
      before.getDock().removeItem(before.getDock().getItems().stream().filter(i -> i instanceof AccountPanel).findFirst().orElseThrow());
      // Index 2 is the trade history panel once the account panel is gone.
      dock.getSelectionModel().select(2);
      return before.getDock().getItems().stream().map(Object::getClass).collect(Collectors.toList());
    });
    assertEquals(List.of(ScannerPanel.class, WatchListView.class, TradeHistoryPanel.class), kinds);
    JSONObject json = onFx(() -> before.toJSON());
    // The dock's XML is wrapped in a console element because loadFromXml takes the whole console
    // document.
    String xml = onFx(() -> "<console>" + ConsolePanel.toXml(before.getDock()) + "</console>");
    ConsoleWindow fromJson = onFx(() -> { ConsoleWindow w = new ConsoleWindow(); w.fromJSON(json); return w; });
    ConsoleWindow fromXml = onFx(() -> { ConsoleWindow w = new ConsoleWindow(); w.loadFromXml(xml); return w; });
    for (ConsoleWindow w : List.of(fromJson, fromXml)) {
      List<DockItem> items = onFx(() -> w.getDock().getItems());
      assertEquals(kinds, items.stream().map(Object::getClass).collect(Collectors.toList()));
      assertEquals(ScanInfo.find("TOP_GAINERS"), ((ScannerPanel) items.get(0)).getScanInfo());
      assertFalse(((ScannerPanel) items.get(0)).isLinked());
      assertSame(list, ((WatchListView) items.get(1)).getWatchList());
      // The selected tab index is part of the saved layout in both formats.
      assertEquals(2, (int) onFx(() -> w.getDock().getSelectionModel().getSelectedIndex()));
    }
  }
}
