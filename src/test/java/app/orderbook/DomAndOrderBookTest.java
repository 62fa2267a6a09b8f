/*
 * Tests the DOM ladder and order-book windows against a live service, with ES as the main
 * instrument. openDom runs once: it points the mail settings at a MailSim, logs in, opens one
 * DomWindow through CacheManager, and waits until the ladder is tall, has an account and quotes
 * are arriving. The static fields then hold this one window, panel, ticker and account for all
 * tests. flatten runs after each test, so a test does not inherit the previous test's position or
 * orders. Tests that change the instrument, link, account, quantity or settings restore them in
 * finally blocks, because later tests reuse the same window.
 */
package app.orderbook;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import app.orderbook.DOMPanel.Column;
import chart.ExitStrategyPanel;
import com.melsanex.common.Util;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.databean.cell.OrderBookRow;
import com.melsanex.platform.service.*;
import com.melsanex.platform.ui.component.QuantityBar;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.console.dock.ConsolePanel;
import com.melsanex.platform.ui.console.dock.DOMDockItem;

import java.util.*;
import java.util.function.Supplier;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.json.JSONObject;

import sim.mail.MailSim;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DOM and order-book windows as CacheManager opens them, trading ES on the broker stand-in. */
class DomAndOrderBookTest {
  /**
   * Set once in openDom and shared by every test, so any state left in the window carries over to
   * the next test.
   */
  static BaseService s;
  static MWInstrument es;
  static LiveTicker t;
  /**
   * The instrument's minimum tick; price offsets below are counted in multiples of it, such as 40
   * * tick under the bid.
   */
  static float tick;
  static DomWindow w;
  static DOMPanel d;
  static Account acct;

  static MailSim mail;

  @BeforeAll
  static void openDom() throws Exception {
    // The simulator's port is read back below and written into config.json before loadConfig, so
    // order mails reach this simulator.
    mail = new MailSim(0);
    java.io.File ws = TestSupport.newWorkspace();
    Util.writeFile(new java.io.File(ws, "config.json"), "{\"smtp\": {\"method\": \"SMTP\", \"server\": \"127.0.0.1\", \"port\": " + mail.getPort()
        + ", \"from\": \"trader@localhost\", \"to\": \"desk@localhost\"}}");
    TestSupport.startFx();
    AppSettings.loadConfig();
    s = TestSupport.loginRithmic("400");
    es = TestSupport.findFuture(s, "ES", "CME");
    t = LiveTicker.get(es);
    tick = es.getMinTickFloat();
    ExitStrategy.read();
    AppSettings.setShowVolumeBars(false); // "confirm close position" off: flattening asks nothing
    w = onFx(() -> (DomWindow) CacheManager.open(CacheManager.DOM, es));
    d = w.getDomPanel();
    // A tall window gives the ladder many rows, so prices 40 or more ticks from the bid still have
    // a row.
    onFx(() -> w.setHeight(2200));
    // The two ladder conditions are read on the FX thread through fx; the bid is read from the
    // ticker directly.
    waitFor("a tall ladder with quotes", 20000, () -> fx(() -> d.getRowCount() > 100 && d.getAccount() != null) && t.getBidPrice() > 0);
    acct = d.getAccount();
  }

  @AfterEach
  void flatten() throws Exception {
    // An order left working may fill as the flatten goes out (the replay moves fast): flatten again then.
    for (int i = 0; ; i++) {
      OrderCommands.flattenAll(es, acct, null);
      try {
        waitFor("flat without orders", 10000, () -> position() == 0 && OrderCommands.getOrders(es, acct, true).isEmpty());
        return;
      } catch (AssertionError e) {
        // Three attempts (i = 0, 1, 2). An earlier failure loops back to flatten again, and the
        // third one rethrows.
        if (i == 2) throw e;
      }
    }
  }

  /**
   * Lets FX-thread reads run inside waitFor lambdas, which cannot throw checked exceptions; any
   * failure is rethrown as a RuntimeException.
   */
  static <T> T fx(Supplier<T> code) {
    try { return onFx(code); } catch (Exception e) { throw new RuntimeException(e); }
  }

  static float position() { return PositionDirectory.getPosition(es, acct); }

  static List<MWOrder> working() { return OrderCommands.getOrders(es, acct, false); }

  /**
   * The action is fired through the DOM window's own action manager.
   */
  static void fire(Action a) throws Exception { onFx(() -> w.getActionManager().fire(a)); }

  /** Clicks the ladder's column at the price; returns the order working there. */
  static MWOrder click(float price, Column c, boolean buy, boolean ctrl) throws Exception {
    // Fails at once if the price has no row. After the click it waits for exactly one order of
    // that side at the price, so the price must be clear of other orders of that side.
    int row = fx(() -> d.getRow(price));
    assertTrue(row >= 0, price + " off the ladder");
    onFx(() -> d.clickCell(row, c, 1, false, ctrl));
    waitFor("an order at " + price, 10000, () -> fx(() -> d.getOrders(buy, price).size() == 1));
    return fx(() -> d.getOrders(buy, price).get(0));
  }

  @Test
  void theLadderShowsTheBookAndTradesAndItsClicksPlaceMoveAndCancelOrders() throws Exception {
    // At each change of the service's book the ladder shows every level of it at its price.
    int[] updates = new int[2];
    DepthListener check = b -> {
      updates[0]++;
      if (!b.getBids().isEmpty() && b.getBids().stream().allMatch(l -> d.getBidSize(l.getPrice()) == l.getSize()) && b.getAsks().stream().allMatch(l -> d.getAskSize(l.getPrice()) == l.getSize())) updates[1]++;
    };
    t.addDepthListener(check);
    waitFor("book changes", 20000, () -> updates[0] >= 10);
    t.removeDepthListener(check);
    // Equal counts mean every change seen was shown in full.
    assertEquals(updates[0], updates[1], "changes shown in full");
    // Row numbers grow as the price falls, so the bid's row is greater than the ask's row.
    waitFor("bids below asks, volume at the last price", 20000, () -> fx(() ->
        d.getRow(t.getBidPrice()) > d.getRow(t.getAskPrice()) && d.getRow(t.getAskPrice()) >= 0 && d.getVolumes(t.getLastPrice())[0] > 0));
    // The panel is locked at a quantity of 2 while the orders are placed; the finally block
    // unlocks it because the window is shared.
    onFx(() -> { d.recenter(); d.getLockedProperty().set(true); d.quantityProperty().set(2); });
    try {
      // Prices 40 and 44 ticks under the bid, rounded to the tick so each has a row. For example,
      // a bid of 5000.00 with a tick of 0.25 gives low 4990.00 and lower 4989.00.
      float low = es.round(t.getBidPrice() - 40 * tick), lower = es.round(low - 4 * tick);
      // A click in the bid column under the market gives a buy limit, and a click in the ask
      // column at the same price gives a sell stop, both at the quantity of 2.
      MWOrder lmt = click(low, Column.BID, true, false);
      assertTrue(lmt.getType() == OrderType.LMT && lmt.getQuantity() == 2, lmt.toString());
      MWOrder stp = click(low, Column.ASK, false, false);
      assertTrue(stp.getType() == OrderType.STP && stp.getQuantity() == 2, stp.toString());
      // Moves the buy orders at low. Only the limit is a buy there; the stop is a sell and must
      // stay where it is.
      onFx(() -> d.moveOrders(d.getOrders(true, low), lower));
      waitFor("the limit moved", 10000, () -> fx(() -> d.getOrders(true, lower).contains(lmt) && d.getOrders(true, low).isEmpty()));
      // A click in the buy column at the limit's new price cancels it, while the stop stays
      // active.
      onFx(() -> d.clickCell(d.getRow(lower), Column.BUY, 1, false, false));
      waitFor("the clicked order cancelled", 10000, lmt::isCancelled);
      assertTrue(stp.isActive());
    }
    finally {
      onFx(() -> d.getLockedProperty().set(false));
    }
  }

  @Test
  void aQuantityTypedButNotEnteredIsTheQuantityOfLadderClicksAndTradeMenuActions() throws Exception {
    // The panel's quantity is 1 while 3 is typed but not entered; the click must use 3.
    onFx(() -> {
      d.quantityProperty().set(1);
      typedQuantity().setText("3");
    });
    MWOrder o = click(es.round(t.getBidPrice() - 30 * tick), Column.BID, true, false);
    assertEquals(3, o.getQuantity(), 0);
    // The same holds for a menu action: 2 is typed, so the position must reach 2, not 1.
    onFx(() -> { d.quantityProperty().set(1); typedQuantity().setText("2"); });
    fire(Action.BUY_MARKET);
    waitFor("long the quantity typed", 10000, () -> position() == 2);
  }

  /**
   * Finds the text field whose parent is an OrderEntryBar; get throws if the panel has none.
   */
  static javafx.scene.control.TextField typedQuantity() {
    return (javafx.scene.control.TextField) d.lookupAll(".text-field").stream()
        .filter(n -> n.getParent() instanceof app.chartwindow.OrderEntryBar).findFirst().get();
  }

  /**
   * Row prices in table order, skipping rows that have no price.
   */
  static List<Float> prices(TableView table) {
    List<Float> v = new ArrayList<>();
    for (Object r : table.getItems()) if (((OrderBookRow) r).getPrice() != null) v.add(((OrderBookRow) r).getPrice());
    return v;
  }

  @Test
  void theOrderBookShowsEachSideWithTotalsAndSpreadAndItsButtonsTrade() throws Exception {
    OrderBookPage page = onFx(() -> (OrderBookPage) CacheManager.open(CacheManager.ORDER_BOOK, es));
    OrderBookPanel ob = page.getOrderBookView();
    // Waits until each side has more than three priced rows and every totals pane shows a digit
    // from 1 to 9, so the totals are filled in.
    waitFor("both tables and totals", 20000, () -> fx(() -> prices(ob.bidTable).size() > 3 && prices(ob.askTable).size() > 3
        && ob.lookupAll(".book-totals").stream().allMatch(p -> ((depth.BookTotalsPane) p).getText().matches(".*[1-9].*"))));
    // Both sides read at one moment: the replayed market moves between two reads.
    List<List<Float>> book = fx(() -> List.of(prices(ob.bidTable), prices(ob.askTable)));
    List<Float> bids = book.get(0), asks = book.get(1);
    // Bids fall strictly and asks rise strictly down their tables, and the first bid is below the
    // first ask.
    for (int i = 1; i < bids.size(); i++) assertTrue(bids.get(i) < bids.get(i - 1), "bids fall " + bids);
    for (int i = 1; i < asks.size(); i++) assertTrue(asks.get(i) > asks.get(i - 1), "asks rise " + asks);
    assertTrue(bids.get(0) < asks.get(0), bids.get(0) + " / " + asks.get(0));
    // Two totals panes, one for each side.
    assertEquals(2, fx(() -> ob.lookupAll(".book-totals").size()));
    assertTrue(fx(() -> ((SpreadPane) ob.lookup(".spread-pane")).getSpreadTicks()) >= 1);
    // The account is set before the buttons trade. The position is checked both in the directory
    // and in the panel's own property.
    onFx(() -> ob.getAccountProperty().set(acct));
    onFx(() -> ob.getButtonByKey("buyMkt").fire());
    waitFor("long one, shown", 10000, () -> position() == 1 && ob.getPositionProperty().get() == 1);
    onFx(() -> ob.getButtonByKey("sellMkt").fire());
    waitFor("flat", 10000, () -> position() == 0);
  }

  @Test
  void orderActionsActOnTheWindowsAccountAndThePanesFollow() throws Exception {
    fire(Action.SET_QUANTITY2);
    // SET_QUANTITY2 picks the second preset (index 1), which the panel's quantity must then equal.
    float q = es.getPresetQuantities().get(1);
    assertEquals(q, d.getQuantity());
    fire(Action.BUY_MARKET);
    waitFor("long, shown", 20000, () -> position() == q && d.getPositionProperty().get() == q);
    double pl = d.getPlProperty().get();
    // Any change in the P&L shows that it follows the market; the first value is kept only for the
    // comparison.
    waitFor("its P&L following the market", 20000, () -> d.getPlProperty().get() != pl);
    // Reverse turns a long of q into a short of q.
    fire(Action.REVERSE_POSITION);
    waitFor("short", 10000, () -> position() == -q && d.getPositionProperty().get() == -q);
    // Waits up to two minutes for the short to gain four ticks, so BREAK_EVEN runs while the
    // position is in profit.
    waitFor("the short in profit", 120000, () -> PositionDirectory.getPriceMovement(t, acct) >= 4 * tick);
    fire(Action.BREAK_EVEN);
    waitFor("a break-even stop", 10000, () -> working().size() == 1);
    MWOrder be = working().get(0);
    // The break-even order is a buy stop for the whole short, with its trigger at the average
    // entry price.
    assertTrue(be.isBuy() && be.isStop() && be.getQuantity() == q && be.getAuxPrice() == PositionDirectory.getAvgPrice(es, acct), be.toString());
    fire(Action.CANCEL_ALL_ORDERS);
    // CANCEL_ALL_ORDERS removes the stop only; the short stays, as the next line checks.
    waitFor("the stop cancelled, the short kept", 10000, () -> be.isCancelled() && working().isEmpty());
    assertEquals(-q, position());
    fire(Action.FLATTEN_POSITION);
    waitFor("flat", 10000, () -> position() == 0 && d.getPositionProperty().get() == 0);
    // A market buy and a resting buy limit 30 ticks under the bid, so FLATTEN_ALL has both a
    // position and an order to clear.
    fire(Action.BUY_MARKET);
    onFx(() -> d.recenter());
    click(es.round(t.getBidPrice() - 30 * tick), Column.BID, true, false);
    waitFor("long with a working limit", 10000, () -> position() == q && working().size() == 1);
    fire(Action.FLATTEN_ALL);
    waitFor("flat without orders", 10000, () -> position() == 0 && working().isEmpty());
  }

  @Test
  void theChosenExitStrategyPlacesItsStopAndTargetWhenTheEntryFills() throws Exception {
    // One step built as ExitStep(100, 40, 40); the checks below expect its stop 40 ticks under the
    // fill and its target 40 ticks over it.
    ExitStrategy x = new ExitStrategy();
    x.set("name", "Wide");
    x.set("steps", Util.list(new ExitStep(100, 40, 40)));
    ExitStrategy.register(x);
    ExitStrategyPanel panel = fx(() -> (ExitStrategyPanel) d.lookup(".exit-strategy-panel"));
    onFx(() -> { panel.choose(x); d.quantityProperty().set(1); });
    try {
      // Orders known before the entry, so the new market entry can be picked out afterwards.
      Set<MWOrder> before = new HashSet<>(OrderDirectory.getAll());
      fire(Action.BUY_MARKET);
      waitFor("a stop and a target", 10000, () -> position() == 1 && working().size() == 2);
      MWOrder entry = OrderDirectory.getAll().stream().filter(o -> !before.contains(o) && o.isMarket()).findFirst().orElseThrow();
      float p = entry.getAvgFillPrice();
      // Each working exit is a sell of 1. A stop is checked by its aux price and any other order
      // by its limit price, both against the entry's average fill.
      for (MWOrder o : working()) assertTrue(o.isSell() && o.getQuantity() == 1 && (o.isStop() ? o.getAuxPrice() == p - 40 * tick : o.getLimitPrice() == p + 40 * tick), o + " for a fill at " + p);
      // Calls the after-each cleanup directly, so the second part starts flat.
      flatten();

      // An entry clicked with a combo of its own (ctrl: market and stop) keeps its stop too: it goes out on the fill.
      AppSettings.setStopOrderCombo(OrderCombo.MKT_S);
      Set<MWOrder> known = new HashSet<>(OrderDirectory.getAll());
      onFx(() -> d.recenter());
      onFx(() -> d.clickCell(d.getRow(t.getBidPrice()), Column.BID, 1, false, true));
      waitFor("the entry filled, its stop and the strategy's exits out", 10000, () -> {
        List<MWOrder> made = new ArrayList<>();
        // Keeps the new orders that are not the exit strategy's own, then drops those neither
        // active nor filled. The wait needs a filled buy, a sell limit and two stops among them.
        for (MWOrder o : OrderDirectory.getAll()) if (!known.contains(o) && !o.isExitStrategy()) made.add(o);
        made.removeIf(o -> !o.isActive() && !o.isFilled());
        return made.stream().anyMatch(o -> o.isBuy() && o.isFilled()) && made.stream().anyMatch(o -> o.isLimit() && o.isSell())
            && made.stream().filter(MWOrder::isStop).count() == 2;
      });
    }
    finally {
      // Restored because the settings and the panel serve later tests.
      AppSettings.setStopOrderCombo(OrderCombo.STOP);
      onFx(() -> panel.choose(null));
    }
  }

  /**
   * The chosen exit strategy: one step with a trailing stop 40 ticks away and no target; its
   * break-even set 20 ticks under the entry, so it is reached whichever way the market goes.
   */
  static ExitStrategyPanel trailing() throws Exception {
    ExitStep step = new ExitStep(100, 40, 0);
    step.set("stopType", ExitStop.TRAIL);
    step.set("targetEnabled", false);
    ExitStrategy x = new ExitStrategy();
    x.set("name", "Trailing");
    x.set("steps", Util.list(step));
    x.set("beEnabled", true);
    x.set("beTrigger", -20.0);
    x.set("beOffset", -20.0);
    ExitStrategy.register(x);
    ExitStrategyPanel panel = fx(() -> (ExitStrategyPanel) d.lookup(".exit-strategy-panel"));
    onFx(() -> { panel.choose(x); d.quantityProperty().set(1); });
    return panel;
  }

  @Test
  void theExitStrategysBreakEvenMovesItsTrailingStopWhichKeepsTrailing() throws Exception {
    ExitStrategyPanel panel = trailing();
    try {
      fire(Action.BUY_MARKET);
      waitFor("long with a trailing stop", 10000, () -> position() == 1 && working().size() == 1);
      MWOrder stop = working().get(0);
      float avg = PositionDirectory.getAvgPrice(es, acct);
      // getAdjustedAuxPrice is compared as a distance of 40 ticks, and getTrailStopPrice as a
      // price against the entry average minus 20 ticks.
      waitFor("the stop moved up to 20 ticks under the entry, still 40 ticks behind the market", 10000, () -> stop.getTrailStopPrice() >= avg - 20 * tick && stop.getAdjustedAuxPrice() == 40 * tick);
      // The broker's reports are not held up by the change: flatten() closes the position at once.
    }
    finally {
      onFx(() -> panel.choose(null));
    }
  }

  @Test
  void aDockedDomAndADomWindowOnOneLinkFollowTheInstrumentAndSurviveARestart() throws Exception {
    // A second instrument and a second account, so the link and restore checks use values that
    // differ from the defaults.
    MWInstrument nq = TestSupport.findFuture(s, "NQ", "CME");
    Account other = ServiceHome.findAccount("SIM-1002");
    ConsoleWindow c = onFx(() -> { ConsoleWindow x = new ConsoleWindow(); x.show(); return x; });
    DOMDockItem dock = onFx(() -> (DOMDockItem) ConsolePanel.create("domPanelFactory"));
    try {
      // Both are put on the RED link; the window's new instrument must reach the docked panel, and
      // the docked panel's must come back to the window.
      onFx(() -> { c.addPanel(dock); dock.setChartLink(ChartLink.RED); w.setChartLink(ChartLink.RED); w.setInstrument(nq); });
      assertEquals(nq, dock.getPanel().getInstrument());
      onFx(() -> dock.getPanel().setInstrument(es));
      assertEquals(es, w.getInstrument());
      onFx(() -> { dock.getPanel().quantityProperty().set(3); d.getAccountProperty().set(other); d.quantityProperty().set(2); });
      // Both are saved to JSON and rebuilt as new objects; the restored dock item is the first
      // DOMDockItem in the new console's dock.
      JSONObject console = onFx(() -> c.toJSON()), window = onFx(() -> w.toJSON());
      DOMDockItem dock2 = onFx(() -> {
        ConsoleWindow x = new ConsoleWindow();
        x.fromJSON(console);
        return (DOMDockItem) x.getDock().getItems().stream().filter(i -> i instanceof DOMDockItem).findFirst().orElseThrow();
      });
      // The restored quantity is compared as a float, hence 3f.
      assertEquals(List.of(es, ChartLink.RED, 3f), List.of(dock2.getPanel().getInstrument(), dock2.getChartLink(), dock2.getPanel().getQuantity()));
      DomWindow w2 = onFx(() -> { DomWindow x = new DomWindow(); x.fromJSON(window); return x; });
      assertEquals(List.of(es, ChartLink.RED, other, 2f), List.of(w2.getInstrument(), w2.getChartLink(), w2.getDomPanel().getAccount(), w2.getDomPanel().getQuantity()));
    }
    finally {
      // The links are cleared before es is set back on the window.
      onFx(() -> { w.setChartLink(null); dock.setChartLink(null); w.setInstrument(es); d.getAccountProperty().set(acct); });
    }
  }

  @Test
  void cancelAllIsEnabledWhileAnOrderWorksAndCancelsIt() throws Exception {
    OrderBookPage page = onFx(() -> (OrderBookPage) CacheManager.open(CacheManager.ORDER_BOOK, es));
    try {
      onFx(() -> page.getOrderBookView().getAccountProperty().set(acct));
      Button cancelAll = TestSupport.button(d, "BTN_CANCEL_ALL"), bookCancelAll = TestSupport.button(page.getOrderBookView(), "BTN_CANCEL_ALL");
      // Both Cancel All buttons, in the DOM and in the order book, watch the same account, which
      // the order book is given above.
      waitFor("Cancel All disabled without orders", 10000, () -> fx(() -> cancelAll.isDisabled() && bookCancelAll.isDisabled()));
      onFx(() -> d.recenter());
      MWOrder o = click(es.round(t.getBidPrice() - 30 * tick), Column.BID, true, false);
      waitFor("Cancel All enabled in the DOM and the order book", 10000, () -> fx(() -> !cancelAll.isDisabled() && !bookCancelAll.isDisabled()));
      // Firing only the DOM's button must disable the order book's button as well.
      onFx(cancelAll::fire);
      waitFor("the order cancelled, Cancel All disabled", 10000, () -> o.isCancelled() && fx(() -> cancelAll.isDisabled() && bookCancelAll.isDisabled()));
    }
    finally {
      onFx(page::destroy);
    }
  }

  @Test
  void aRestoredOrderBookKeepsItsQuantityAndMarksItsExitStrategy() throws Exception {
    OrderBookPage page = onFx(() -> (OrderBookPage) CacheManager.open(CacheManager.ORDER_BOOK, es));
    // Quantity 3 and a chosen strategy are saved and loaded into a new page; the strategy must
    // come back enabled.
    onFx(() -> page.getOrderBookView().quantityProperty().set(3));
    onFx(() -> ((ExitStrategyPanel) page.getOrderBookView().lookup(".exit-strategy-panel")).choose(ExitStrategy.getById("bracket1")));
    JSONObject json = onFx(() -> page.toJSON());
    OrderBookPage back = onFx(() -> { OrderBookPage x = new OrderBookPage(); x.fromJSON(json); return x; });
    try {
      assertEquals(3f, fx(() -> back.getOrderBookView().getQuantity()));
      assertEquals("bracket1", fx(() -> back.getOrderBookView().getExitStrategy().getId()));
      assertTrue(fx(() -> back.getOrderBookView().getStrategyEnabledProperty().get()));
    }
    finally {
      onFx(() -> { page.destroy(); back.destroy(); });
    }
  }

  @Test
  void switchingTheAccountRetitlesTheDomAndOrderBookWindows() throws Exception {
    Account other = ServiceHome.findAccount("SIM-1002");
    OrderBookPage page = onFx(() -> (OrderBookPage) CacheManager.open(CacheManager.ORDER_BOOK, es));
    try {
      onFx(() -> { d.getAccountProperty().set(other); page.getOrderBookView().getAccountProperty().set(other); });
      // Titles are checked by substring: the DOM's title holds the account followed by the symbol,
      // and the order book's holds the account followed by a dash.
      waitFor("both titles on SIM-1002", 5000, () -> fx(() -> w.getTitle().contains("SIM-1002 - " + es.getSymbol()) && page.getTitle().contains("SIM-1002 - ")));
    }
    finally {
      onFx(() -> { d.getAccountProperty().set(acct); page.destroy(); });
    }
  }

  @Test
  void aClosedOrderBookStopsItsDepthAndLeavesTheWindowList() throws Exception {
    OrderBookPage page = onFx(() -> (OrderBookPage) CacheManager.open(CacheManager.ORDER_BOOK, es));
    OrderBookPanel ob = page.getOrderBookView();
    // Waits until the panel listens to the ticker's depth and the page is listed, so the checks
    // after destroy show that both were removed.
    waitFor("the book following the depth", 20000, () -> t.hasDepthListener(ob) && CacheManager.getWindows().contains(page));
    QuantityBar clock = fx(() -> (QuantityBar) page.getScene().getRoot().lookup(".quantity-bar"));
    onFx(page::destroy);
    assertFalse(t.hasDepthListener(ob));
    assertFalse(CacheManager.getWindows().contains(page));
    // The closed window's clock stops.
    String time = fx(clock::getText);
    Thread.sleep(2100);
    assertEquals(time, fx(clock::getText));
  }

  @Test
  void aChartAndADomOnOneLinkFollowEachOther() throws Exception {
    MWInstrument cl = TestSupport.findFuture(s, "CL", "NYMEX");
    app.chart.ChartPage chart = onFx(() -> (app.chart.ChartPage) CacheManager.open(CacheManager.CHART, es));
    try {
      // The link is set on both before the chart's instrument changes, so the change reaches the
      // DOM; the window's change must then reach the chart.
      onFx(() -> { chart.setChartLink(ChartLink.GREEN); w.setChartLink(ChartLink.GREEN); chart.setInstrument(cl); });
      assertEquals(cl, w.getInstrument());
      onFx(() -> w.setInstrument(es));
      assertEquals(es, chart.getInstrument());
    }
    finally {
      onFx(() -> { w.setChartLink(null); chart.destroy(); w.setInstrument(es); });
    }
  }

  @Test
  void aCrudeOilPositionsPnLIsWholeTicks() throws Exception {
    MWInstrument cl = TestSupport.findFuture(s, "CL", "NYMEX");
    onFx(() -> { w.setInstrument(cl); d.quantityProperty().set(3); });
    try {
      fire(Action.BUY_MARKET);
      // Money per tick, found as ticks in points times the point value. For example, a tick of
      // 0.25, a point size of 1 and a point value of 50 give 12.5 a tick.
      double tickValue = cl.getMinTick() / cl.getPointSize() * cl.getPointValue();
      // Twenty samples a tenth of a second apart; each P&L divided by the tick value must be a
      // whole number within 1e-9.
      for (int i = 0; i < 20; i++, Thread.sleep(100)) {
        waitFor("long with a P&L", 10000, () -> PositionDirectory.getPosition(cl, acct) == 3 && d.getPlProperty().get() != 0);
        double ticks = d.getPlProperty().get() / tickValue;
        assertEquals(Math.rint(ticks), ticks, 1e-9, d.getPlProperty().get() + " is no whole number of ticks");
      }
    }
    finally {
      // CL is flattened here because the after-each cleanup only covers es.
      OrderCommands.flattenAll(cl, acct, null);
      waitFor("flat", 10000, () -> PositionDirectory.getPosition(cl, acct) == 0);
      onFx(() -> w.setInstrument(es));
    }
  }

  /** The question shown (a dialog to go on or not), or null. */
  static DialogPane dialog() {
    // Looks among the showing windows for a DialogPane root that has a CANCEL button, and ignores
    // other dialogs.
    return fx(() -> Window.getWindows().stream().filter(x -> x.isShowing() && x.getScene().getRoot() instanceof DialogPane)
        .map(x -> (DialogPane) x.getScene().getRoot()).filter(p -> p.getButtonTypes().contains(ButtonType.CANCEL)).findFirst().orElse(null));
  }

  static void answer(ButtonType b) throws Exception {
    // If no question is showing, p is null and the click throws.
    DialogPane p = dialog();
    onFx(() -> ((Button) p.lookupButton(b)).fire());
  }

  @Test
  void theOrderSubmissionSettingsTakeEffect() throws Exception {
    float low = es.round(t.getBidPrice() - 30 * tick);
    try {
      // Order entry off in the bid and ask columns, then in the rest of the ladder.
      AppSettings.setShowTimeAxis(false);
      onFx(() -> { d.recenter(); d.getLockedProperty().set(true); d.clickCell(d.getRow(low), Column.BID, 1, false, false); });
      // A fixed wait, since no order should appear and there is nothing to wait for.
      Thread.sleep(1000);
      assertTrue(working().isEmpty());
      // The buy column still places orders while only the first setting is off.
      click(low, Column.BUY, true, false);
      AppSettings.setShowPriceAxis(false);
      onFx(() -> d.clickCell(d.getRow(es.round(low - tick)), Column.BUY, 1, false, false));
      Thread.sleep(1000);
      // Still one order: the click one tick lower made nothing.
      assertEquals(1, working().size());
      OrderCommands.cancelAll(es, acct, null);

      // Closing the position asks first: cancelled (Flatten All) it stays with its orders, confirmed it closes, and the fill is mailed.
      AppSettings.setShowVolumeBars(true);
      AppSettings.setUseLiveQuotes(true);
      AppSettings.setShowPriceAxis(true);
      fire(Action.BUY_MARKET);
      waitFor("long", 10000, () -> position() > 0);
      click(low, Column.BUY, true, false);
      fire(Action.FLATTEN_ALL);
      waitFor("the question", 10000, () -> dialog() != null);
      answer(ButtonType.CANCEL);
      Thread.sleep(1000);
      // After Cancel the long and its buy limit both remain.
      assertTrue(position() > 0 && working().size() == 1);
      OrderCommands.cancelAll(es, acct, null);
      // The mail count before flattening, so the fill's mail can be told apart from earlier ones.
      int mails = mail.getMails().size();
      fire(Action.FLATTEN_POSITION);
      waitFor("the question", 10000, () -> dialog() != null);
      answer(ButtonType.OK);
      waitFor("flat, the fill mailed", 20000, () -> position() == 0 && mail.getMails().size() > mails);
      MailSim.Mail m = mail.getMails().get(mail.getMails().size() - 1);
      // The last mail goes to the configured recipient and holds the filled-order label for SELL.
      assertTrue(m.to.equals(List.of("desk@localhost")) && m.data.contains(Labels.get("MAIL_ORDER_FILLED", "SELL")), m.data);

      // A rejected order (past the account's buy limit of 20) is mailed with the broker's reason.
      AppSettings.setAutoRefresh(true);
      onFx(() -> { d.quantityProperty().set(25); d.clickCell(d.getRow(low), Column.BUY, 1, false, false); });
      // The count must pass mails + 1, because the fill's mail is already counted.
      waitFor("the rejection mailed", 20000, () -> mail.getMails().size() > mails + 1);
      String rejected = mail.getMails().get(mail.getMails().size() - 1).data;
      assertTrue(rejected.contains(Labels.get("MAIL_ORDER_REJECTED", "BUY")) && rejected.contains("limit of 20"), rejected);
    }
    finally {
      // Every setting the test changed is set back, along with the lock and the quantity, as later
      // tests share them.
      AppSettings.setShowTimeAxis(true);
      AppSettings.setShowPriceAxis(true);
      AppSettings.setShowVolumeBars(false);
      AppSettings.setUseLiveQuotes(false);
      AppSettings.setAutoRefresh(false);
      onFx(() -> { d.getLockedProperty().set(false); d.quantityProperty().set(1); });
    }
  }
}
