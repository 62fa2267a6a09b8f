/*
 * Integration tests of the Rithmic service as ServiceHome builds it, logged in to a paper-trading
 * server. They cover login and environments, instrument search, quotes and depth, history, orders,
 * brackets, OCA groups, replay on a second login, and exit strategies. login runs once before all
 * tests. It makes a workspace, logs in, resolves the first CME ES future found, requests depth,
 * and waits for a two-sided quote and a book. The static fields are shared, and the tests trade
 * the same accounts SIM-1001 and SIM-1002, so orders and history persist across them. Fills and
 * updates are awaited by polling with waitFor and a time limit.
 */
package com.melsanex.platform.service.rithmic;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.common.SymbolEntry;
import com.melsanex.common.Util;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.rithmic.api.RPnlInfo;


import com.melsanex.platform.ui.console.dock.TradeHistoryPanel;

import java.io.File;
import java.util.*;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Rithmic service as ServiceHome makes it for a profile, logged in to the broker stand-in. */
class RithmicServiceTest {
  /**
   * These static fields are set once by login and read by every test.
   */
  static File ws;
  static BaseService s;
  static RithmicInstrumentSearchPanel panel;
  static MWInstrument es;
  static LiveTicker t;

  @BeforeAll
  static void login() throws Exception {
    ws = TestSupport.newWorkspace();
    s = TestSupport.loginRithmic("100");
    panel = onFx(() -> new RithmicInstrumentSearchPanel(s));
    // The first CME ES future from the search becomes the instrument that every order below
    // trades.
    es = panel.resolve(panel.search("ES", InstrumentType.FUTURE, "CME").get(0));
    t = LiveTicker.get(es);
    s.requestDepth(t);
    // Waits up to 20 seconds until both bid and ask are positive and the service holds a depth
    // book for the ticker.
    waitFor("quotes", 20000, () -> t.getBidPrice() > 0 && t.getAskPrice() > 0 && s.getDepthBook(t) != null);
  }

  /** Connects a new profile as LoginDialog does: the stored password is enciphered. */
  static MWOrder order(String acct, OrderAction a, OrderType type, float price) {
    // Builds a one-contract DAY order in state NEW at the given price. For STP orders the tests
    // read this price back as the aux price.
    return new MWOrder(acct, t, a, type, 1, TIF.DAY, price, OrderStatus.NEW);
  }

  @Test
  void loginLoadsAccountsExchangesAndRoutesRefusesAWrongPasswordAndThePartnerHasItsOwnEnvironments() throws Exception {
    assertTrue(s instanceof RithmicService && s.isLoggedIn());
    // These are the two accounts the later tests trade on.
    assertEquals(List.of("SIM-1001", "SIM-1002"), s.getAccountIds());
    Set<String> exchanges = new TreeSet<>();
    for (Object o : s.getExchanges()) exchanges.add(o.toString());
    assertEquals("[CBOT, CME, COMEX, NYMEX]", exchanges.toString());
    // Trade routes arrive after login, so the NYMEX search is polled until it returns something.
    waitFor("trade routes", 5000, () -> !s.searchInstruments("NYMEX").isEmpty());

    MWException e = assertThrows(MWException.class, () -> TestSupport.connect(ServiceType.RITHMIC, "demo", "wrong", "PAPER_TRADING"));
    // A wrong password must raise MWException with the server's message, not leave a half-made
    // connection.
    assertTrue(e.getMessage().contains("bad user name or password"), e.getMessage());
    // A separate market-data user logs in with its own password.
    ConnectionInfo md = new ConnectionInfo(ServiceType.RITHMIC);
    md.setUsername("demo");
    md.setPassword(core.Crypto.encrypt("demo"));
    md.setServer("PAPER_TRADING");
    md.setDataUsername("trader");
    md.setDataPassword(core.Crypto.encrypt("wrong"));
    // The trading password is right, but the market-data user's password is wrong, so connect must
    // throw.
    assertThrows(MWException.class, () -> ServiceHome.addConnection(md).connect(md.toCredentials(), true));

    List<Object> keys = new ArrayList<>();
    for (Object o : ServiceHome.getServiceDefinition(ServiceType.TOP_STEP).getEnvironments()) keys.add(((SymbolEntry) o).getKey());
    // The partner's environment keys carry a TOP_STEP_ prefix, so they cannot collide with
    // Rithmic's own keys such as CHICAGO.
    assertTrue(keys.contains("TOP_STEP_CHICAGO") && !keys.contains("CHICAGO"), keys.toString());
    // Rithmic's list must not show the partner's environments.
    assertFalse(ServiceHome.getServiceDefinition(ServiceType.RITHMIC).getEnvironments().toString().contains("Top Step"));
    BaseService partner = TestSupport.connect(ServiceType.TOP_STEP, "trader", "trader1", "TOP_STEP_CHICAGO");
    assertEquals(List.of("SIM-2001"), partner.getAccountIds());
    // The partner session is closed so it does not stay logged in for later tests.
    partner.disconnect();
  }

  @Test
  void searchFindsContractsBySymbolAndExchangeAndResolvesOneWithItsTick() {
    List<MWInstrument> found = panel.search("ES", InstrumentType.FUTURE, "CME");
    // At least three ES contracts are expected, all with symbols starting ES.
    assertTrue(found.size() >= 3 && found.stream().allMatch(i -> i.getSymbol().startsWith("ES")), found.toString());
    assertTrue(panel.search("XYZ", InstrumentType.FUTURE, "CME").isEmpty());
    // The exchange filters the results: ES is not found on NYMEX.
    assertTrue(panel.search("ES", InstrumentType.FUTURE, "NYMEX").isEmpty());
    assertEquals(0.25, es.getMinTick());
    // The tick size comes from resolve: 0.25 for ES and 0.01 for CL.
    assertEquals(0.01, panel.resolve(panel.search("CL", InstrumentType.FUTURE, "NYMEX").get(0)).getMinTick(), 1e-9);
  }

  @Test
  void quotesAndDepthChangeAsTheEngineReplays() throws Exception {
    DepthBook book = s.getDepthBook(t);
    // Last, low and day volume fill in after the first quote, so they are awaited separately.
    waitFor("last, open, high and low", 10000, () -> t.getLastPrice() > 0 && t.getLow() > 0 && t.getDayVolume() > 0);
    assertTrue(t.getAskPrice() > t.getBidPrice());
    assertTrue(t.getLow() <= t.getOpen() && t.getOpen() <= t.getHigh(), t.getOpen() + " " + t.getHigh() + " " + t.getLow());
    // The book holds ten levels on each side.
    assertTrue(book.getBids().size() == 10 && book.getAsks().size() == 10, book.toString());
    float volume = t.getDayVolume();
    String bids = book.getBids().toString();
    // The volume and the bid side's text are taken as snapshots, and both must change within 20
    // seconds.
    waitFor("volume and book to move", 20000, () -> t.getDayVolume() > volume && !bids.equals(s.getDepthBook(t).getBids().toString()));
  }

  @Test
  void theDepthListenersAreToldTheBookOfTheQuoteTheyHearWith() throws Exception {
    List<String> told = Collections.synchronizedList(new ArrayList<>());
    // Records the book's best bid next to the ticker's bid at the time of each call. The list is
    // synchronized because the listener adds to it while the test thread polls its size.
    DepthListener l = b -> told.add(b.getBids().get(0).getPrice() + " " + t.getBidPrice());
    t.addDepthListener(l);
    // More than 30 updates are gathered so that any mismatch between book and ticker has a chance
    // to show.
    waitFor("book updates", 20000, () -> told.size() > 30);
    // book's best bid, ticker's bid
    for (String x : new ArrayList<>(told)) assertEquals(x.split(" ")[1], x.split(" ")[0]);
  }

  @Test
  void historyGivesAscendingMinuteAndDailyBarsAndTicks() throws Exception {
    long now = System.currentTimeMillis();
    // 86400000 ms is one day. The checks expect more than 100 one-minute bars over three days,
    // more than 15 daily bars over 30 days, and more than 10 ticks over two hours.
    assertAscending(s.getBars(new DataRequest(es, 1), now - 3 * 86400000L, now), 100);
    assertAscending(s.getBars(new DataRequest(es, 1440), now - 30 * 86400000L, now), 15);
    assertAscending(s.getTicks(new DataRequest(es, 0), now - 2 * 3600000L, now), 10);
  }

  /**
   * Bars must have strictly rising start times and ticks non-decreasing times, and each bar's low
   * must not exceed its high.
   */
  static void assertAscending(List list, int min) {
    assertTrue(list.size() > min, "only " + list.size());
    for (int i = 1; i < list.size(); i++) {
      Object a = list.get(i - 1), b = list.get(i);
      if (a instanceof event.Bar) assertTrue(((event.Bar) a).getStartTime() < ((event.Bar) b).getStartTime());
      else assertTrue(((event.Tick2) a).getTime() <= ((event.Tick2) b).getTime());
      assertTrue(b instanceof event.Tick2 || ((event.Bar) b).getLow() <= ((event.Bar) b).getHigh());
    }
  }

  @Test
  void marketLimitAndStopOrdersFillWorkModifyAndCancelAndUpdatePositionAndPnl() throws Exception {
    String acct = "SIM-1002";
    Account a = s.getAccount(acct);
    // The starting closed P&L is kept, so P&L from earlier tests on this account does not count.
    double closed = a.getClosed();
    MWOrder buy = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 2, TIF.DAY, 0, OrderStatus.NEW);
    ServiceHome.placeOrder(buy, null);
    waitFor("market fill", 10000, () -> buy.isFilled());
    assertEquals(2, buy.getFilled());
    // The position comes through PositionDirectory after the fill, so it is awaited on its own.
    waitFor("position", 10000, () -> PositionDirectory.getPosition(es, a) == 2);
    assertEquals(buy.getAvgFillPrice(), PositionDirectory.getAvgPrice(es, a));

    float bid = t.getBidPrice();
    // A buy limit 20 points under the bid and a sell stop 25 under it should both rest. With a bid
    // of 5000 they sit at 4980 and 4975.
    MWOrder lmt = order(acct, OrderAction.BUY, OrderType.LMT, bid - 20);
    MWOrder stp = order(acct, OrderAction.SELL, OrderType.STP, bid - 25);
    ServiceHome.placeOrders(List.of(lmt, stp), null);
    waitFor("working", 10000, () -> lmt.getStatus() == OrderStatus.SUBMITTED && stp.getStatus() == OrderStatus.SUBMITTED);
    lmt.setAdjustedLimitPrice(bid - 10);
    ServiceHome.modifyOrder(lmt);
    // The limit moves up to bid - 10, still under the market, so it must stay active.
    waitFor("modified", 10000, () -> lmt.getLimitPrice() == bid - 10 && lmt.isActive());
    ServiceHome.cancelOrder(lmt);
    ServiceHome.cancelOrder(stp);
    waitFor("cancelled", 10000, () -> lmt.isCancelled() && stp.isCancelled());

    MWOrder sell = new MWOrder(acct, t, OrderAction.SELL, OrderType.MKT, 2, TIF.DAY, 0, OrderStatus.NEW);
    ServiceHome.placeOrder(sell, null);
    waitFor("flat", 10000, () -> sell.isFilled() && PositionDirectory.getPosition(es, a) == 0);
    // ES is 50 per point on 2 contracts. For example, a buy at 5000 and a sell at 5002.5 give 2.5
    // * 2 * 50 = 250.
    double pnl = (sell.getAvgFillPrice() - buy.getAvgFillPrice()) * 2 * 50;
    waitFor("closed P&L " + pnl, 10000, () -> Math.abs(a.getClosed() - closed - pnl) < 0.01);
    // History rows are found by their order ids, so both the buy's and the sell's fills must
    // appear.
    waitFor("the fills in the history under their orders' ids", 10000, () -> TradeHistoryDirectory.getAll().stream()
        .filter(h -> Util.compare(h.getOrderId(), buy.getOrderId()) || Util.compare(h.getOrderId(), sell.getOrderId())).count() >= 2);
  }

  @Test
  void anExitClosingTwoEntriesGivesEachItsOwnPnl() throws Exception {
    List<MWOrder> fills = new ArrayList<>();
    for (OrderAction a : List.of(OrderAction.BUY, OrderAction.BUY, OrderAction.SELL)) {
      // Two 1-lot buys and then a 2-lot sell, so one exit closes two entries.
      MWOrder o = new MWOrder("SIM-1002", t, a, OrderType.MKT, a == OrderAction.SELL ? 2 : 1, TIF.DAY, 0, OrderStatus.NEW);
      ServiceHome.placeOrder(o, null);
      waitFor("fill", 10000, () -> o.isFilled());
      fills.add(o);
    }
    List<TradeHistory> rows = new ArrayList<>();
    waitFor("the history", 10000, () -> {
      rows.clear();
      // Rows are gathered afresh on each poll, so only a complete set of three ends the wait.
      for (TradeHistory h : TradeHistoryDirectory.getAll()) for (MWOrder o : fills) if (Util.compare(h.getOrderId(), o.getOrderId())) rows.add(h);
      return rows.size() == 3;
    });
    // Each entry gets (exit price - its own price) * 50. With entries at 5000 and 5001 and an exit
    // at 5003, they get 150 and 100.
    for (TradeHistory h : rows) if (h.isEntry()) assertEquals((fills.get(2).getAvgFillPrice() - h.getPrice()) * 50, h.getPnl(), 0.01);
  }

  @Test
  void anOpenEntryOfTheTradeHistoryFollowsTheMarketInTheTradesPanel() throws Exception {
    // The panel is built on the FX thread and shown in its own stage so its table cells exist.
    TradeHistoryPanel panel = onFx(() -> new TradeHistoryPanel());
    onFx(() -> {
      Stage st = new Stage();
      st.setScene(new Scene((Parent) panel.getContent(), 900, 300));
      st.show();
    });
    MWOrder buy = new MWOrder("SIM-1001", t, OrderAction.BUY, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW);
    ServiceHome.placeOrder(buy, null);
    List<TradeHistory> entry = new ArrayList<>();
    waitFor("the entry", 10000, () -> TradeHistoryDirectory.getAll().stream().filter(h -> Util.compare(h.getOrderId(), buy.getOrderId())).peek(entry::add).count() > 0);
    double first = entry.get(0).getPnl();
    waitFor("its P&L to move in the panel", 20000, () -> {
      try {
        // The entry's P&L must change, and some table cell must show that new value in the entry's
        // own "pnl" format.
        return entry.get(0).getPnl() != first && onFx(() -> panel.getContentPane().lookupAll(".table-cell").stream().anyMatch(c -> entry.get(0).format("pnl").equals(((Labeled) c).getText())));
      } catch (Exception e) { throw new RuntimeException(e); }
    });
  }

  @Test
  void bracketChildrenWorkAfterTheEntryFillsAndAnOcaFillCancelsTheOther() throws Exception {
    String acct = "SIM-1001";
    float ask = t.getAskPrice();
    MWOrder entry = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW);
    MWOrder stop = order(acct, OrderAction.SELL, OrderType.STP, ask - 15), target = order(acct, OrderAction.SELL, OrderType.LMT, ask + 15);
    ServiceHome.submitBracketOrder(entry, stop, target, null);
    List<MWOrder> kids = new ArrayList<>();
    waitFor("bracket live", 10000, () -> {
      kids.clear();
      // Children are recognised by the entry's order id as parent, and counted only once working.
      for (MWOrder o : OrderDirectory.getAll()) if (entry.getOrderId().equals(o.getParentId()) && o.getStatus() == OrderStatus.SUBMITTED) kids.add(o);
      return entry.isFilled() && kids.size() == 2;
    });
    // The engine places them at the entry's fill price, the distances taken from the price it was sent at.
    MWOrder tgt = kids.stream().filter(MWOrder::isLimit).findFirst().get(), sl = kids.stream().filter(MWOrder::isStop).findFirst().get();
    // The stop was sent at ask - 15 and the target at ask + 15, so they end 30 apart wherever the
    // entry fills.
    assertEquals(30, tgt.getLimitPrice() - sl.getAuxPrice());
    assertTrue(sl.getAuxPrice() < entry.getAvgFillPrice() && entry.getAvgFillPrice() < tgt.getLimitPrice());
    ServiceHome.cancelOrder(tgt);
    ServiceHome.cancelOrder(sl);

    // A sell limit 5 under the bid fills at once, while a buy limit 30 under it rests. Sharing one
    // OCA id, the fill must cancel the resting order.
    MWOrder fills = order(acct, OrderAction.SELL, OrderType.LMT, t.getBidPrice() - 5), rests = order(acct, OrderAction.BUY, OrderType.LMT, t.getBidPrice() - 30);
    String oca = OrderDirectory.genOCOID();
    fills.setOCAId(oca);
    rests.setOCAId(oca);
    ServiceHome.placeOrders(List.of(fills, rests), null);
    waitFor("one fills, the other is cancelled", 10000, () -> fills.isFilled() && rests.isCancelled());
    // The bracket children were cancelled before the OCA pair went out; this confirms the
    // cancellations took effect.
    waitFor("bracket cancelled", 10000, () -> tgt.isCancelled() && sl.isCancelled());
  }

  @Test
  void aSecondLoginGetsTheWorkingOrdersAndExecutionsReplayed() throws Exception {
    MWOrder working = order("SIM-1001", OrderAction.BUY, OrderType.LMT, t.getBidPrice() - 50);
    MWOrder filled = new MWOrder("SIM-1001", t, OrderAction.BUY, OrderType.MKT, 1, TIF.DAY, 0, OrderStatus.NEW);
    ServiceHome.placeOrders(List.of(working, filled), null);
    waitFor("working and filled", 10000, () -> working.getStatus() == OrderStatus.SUBMITTED && filled.isFilled());
    OrderDirectory.removeOrder(working);
    // The orders are removed and the history is cleared locally, so only the second login's replay
    // can bring them back.
    OrderDirectory.removeOrder(filled);
    TradeHistoryDirectory.clear();

    BaseService again = TestSupport.connect(ServiceType.RITHMIC, "demo", "demo", "PAPER_TRADING");
    waitFor("replay", 10000, () -> OrderDirectory.findOrder(working.getOrderId()) != null
        && TradeHistoryDirectory.getAll().stream().anyMatch(h -> h.isBuy() && h.getAvgPrice() == filled.getAvgFillPrice()));
    MWOrder back = OrderDirectory.findOrder(working.getOrderId());
    assertTrue(back.isActive() && back.getLimitPrice() == working.getLimitPrice() && back.isBuy(), back.toString());
    again.disconnect();
    // The replayed order is cancelled so it does not stay working for later tests.
    ServiceHome.cancelOrder(back);
  }

  @Test
  void exitStrategiesRoundTripAndPlaceTheirStopsAndTargetsAtTheStepOffsetsOnTheFill() throws Exception {
    ExitStrategy.read();
    ExitStrategy x = new ExitStrategy();
    x.set("name", "Two steps");
    x.set("steps", Util.list(new ExitStep(50, 20, 24), new ExitStep(50, 20, 48)));
    ExitStrategy.register(x);
    ExitStrategy.saveAll();
    // saveAll writes the strategies to exit_strategies.json in the workspace.
    assertTrue(new File(ws, "exit_strategies.json").exists());
    ExitStrategy.clear();
    ExitStrategy.read();
    ExitStrategy back = ExitStrategy.getById(x.getId());
    assertEquals("Two steps", back.getName());
    assertEquals(48.0, ((ExitStep) back.getSteps().get(1)).getTargetOffset());
    // getAll counts x together with the strategies read before it was registered.
    assertEquals(4, ExitStrategy.getAll().size());

    Set<String> before = new HashSet<>();
    for (MWOrder o : OrderDirectory.getAll()) before.add(o.getOrderId());
    ServiceHome.buyMarket(t, ServiceHome.findAccount("SIM-1001"), 2, TIF.DAY, back, null);
    List<MWOrder> exits = new ArrayList<>();
    waitFor("exits", 10000, () -> {
      exits.clear();
      // Only new sell orders on SIM-1001 that have gone past PRE_SUBMITTED count: a stop and a
      // target for each step.
      for (MWOrder o : OrderDirectory.getAll()) if (!before.contains(o.getOrderId()) && o.isSell() && o.getAccountID().equals("SIM-1001") && o.getStatus() != OrderStatus.PRE_SUBMITTED) exits.add(o);
      return exits.size() == 4;
    });
    MWOrder entry = OrderDirectory.getAll().stream().filter(o -> !before.contains(o.getOrderId()) && o.isBuy() && o.getType() == OrderType.MKT).findFirst().get();
    float p = entry.getAvgFillPrice();
    List<String> got = new ArrayList<>();
    for (MWOrder o : exits) got.add(o.getType() + " " + o.getQuantity() + " " + (o.getType() == OrderType.STP ? o.getAuxPrice() : o.getLimitPrice()));
    Collections.sort(got);
    // The offsets are in ticks of 0.25: 20 ticks is 5 points for the stops, and 24 and 48 ticks
    // are 6 and 12 points for the targets. Each exit is for 1 of the 2 contracts.
    List<String> want = new ArrayList<>(List.of("LMT 1.0 " + (p + 6), "LMT 1.0 " + (p + 12), "STP 1.0 " + (p - 5), "STP 1.0 " + (p - 5)));
    Collections.sort(want);
    assertEquals(want, got);
    // each step's stop and target are one OCA group: two groups of two
    assertEquals(List.of(2L, 2L), List.copyOf(exits.stream().collect(java.util.stream.Collectors.groupingBy(MWOrder::getOCAId, java.util.stream.Collectors.counting())).values()));
    for (MWOrder o : exits) ServiceHome.cancelOrder(o);
    // Exits worked out from a price far above the market would put the sell stop above the bid: none goes out.
    float far = t.getBidPrice() + 100;
    back.execute(null, t, "SIM-1001", true, far, 2, TIF.DAY);
    // A stop at far - 5 would trigger above far - 10, so no order with a trigger price that high
    // may exist.
    assertTrue(OrderDirectory.getAll().stream().noneMatch(o -> o.getTriggerPrice() > far - 10));
  }
}
