/*
 * Drives a BinanceService2 connection end to end against the exchange simulator. start launches
 * the simulator on two free local ports and points the binance.apiUrl and binance.wsUrl properties
 * at it before the first login. Tests share the static service s, the account id acct and the
 * BTCUSDT ticker t, so they rely on start having logged in and received balances. The tests cover
 * login and signature refusal, quote and depth streaming, history paging, orders and the user
 * stream. Reflection on private fields (spotListenKey, apiBaseUrl, spotUserStream,
 * keepAliveFuture) is used to exercise listen-key keep-alive and user-stream recovery.
 */
package binance;

import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Balance;
import com.melsanex.platform.databean.BalanceDirectory;
import com.melsanex.platform.databean.ConnectionInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;

import core.Crypto;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Binance service as ServiceHome makes it, against the stand-in exchange started here. */
class BinanceServiceTest {
  /**
   * API key of the account that start logs in; acct is built from it, so changing it changes the
   * account id every test reads balances under.
   */
  static final String KEY = "kfhfgtKAQWYm85EZgslmBp65HpUbz04IfkvXL9M9Z6QuSgBMGbBwLHQd9DppsJcR";
  static final String SECRET = "wboq0Rux12vN9ByYbb9jV3DjfsSVaOSfKdREf2WHDl6QAgO75BTAz3nuJlVOClpZ";
  /**
   * Credentials of a second account, for which a 1 BTC market buy is expected to fail with
   * MWException and leave the order rejected.
   */
  static final String SMALL_KEY = "zU4774OmBI1yICxqKQ4OVM9bFT5chiRVwlI6xfMTZiUaFFtbuUgngnGwIfriaRGx";
  static final String SMALL_SECRET = "5ejkWhCdFwQrKr4CAk8maSK0kpiNpuxAAjODgIA4yBnh8Dq08dzXhEeZTJslpn3G";
  /**
   * The one logged-in service every test uses; stop disconnects it.
   */
  static BinanceService2 s;
  static String acct = "SPOT-" + KEY;
  /**
   * Ticker for BTCUSDT, resolved only after exchange info has loaded in login.
   */
  static LiveTicker t;

  @BeforeAll
  static void start() throws Exception {
    TestSupport.newWorkspace();
    // Both ports come from freePort, so each is unbound again by the time the simulator binds it.
    int http = freePort(), ws = freePort();
    sim.binance.BinanceSim.main(new String[] {"httpPort=" + http, "wsPort=" + ws});
    // Set before login so the connection that login creates talks to the simulator's HTTP and
    // websocket endpoints.
    System.setProperty("binance.apiUrl", "http://127.0.0.1:" + http);
    System.setProperty("binance.wsUrl", "ws://127.0.0.1:" + ws);
    s = login(KEY, SECRET);
    // Balances arrive asynchronously after connect; tests reading BalanceDirectory would see null
    // without this wait of up to 20 s.
    waitFor("balances", 20000, () -> BalanceDirectory.get(acct, "USDT") != null);
    t = LiveTicker.get(s.findInstrument("BTCUSDT"));
  }

  @AfterAll
  static void stop() {
    // s stays null if start failed before login returned.
    if (s != null) s.disconnect();
  }

  static int freePort() throws Exception {
    // Port 0 lets the OS choose a free port; try-with-resources closes the socket so the port can
    // be reused.
    try (ServerSocket ss = new ServerSocket(0)) { return ss.getLocalPort(); }
  }

  /**
   * Registers a BINANCE connection with the encrypted key and secret and connects with the
   * credentials derived from it. A refused login surfaces as the MWException thrown by connect.
   */
  static BinanceService2 login(String key, String secret) throws MWException {
    ConnectionInfo info = new ConnectionInfo(ServiceType.BINANCE);
    info.setApiKey(Crypto.encrypt(key));
    info.setApiSecret(Crypto.encrypt(secret));
    BinanceService2 b = (BinanceService2)ServiceHome.addConnection(info);
    b.connect(info.toCredentials(), false);
    return b;
  }

  @Test
  void loginLoadsExchangeInfoAndBalancesAndAWrongSecretIsRefused() {
    assertNotNull(BinanceService2.findSymbolInfo("BTC/USDT"));
    assertTrue(s.isLoggedIn());
    assertNotNull(s.getAccount(acct));
    assertTrue(BalanceDirectory.get(acct, "BTC").getAvailable() > 0);
    // Replacing every 'w' in the secret changes it, so the request signature no longer matches and
    // the server's refusal text must reach the exception message.
    MWException e = assertThrows(MWException.class, () -> login(KEY, SECRET.replace('w', 'x')));
    assertTrue(e.getMessage().contains("Signature for this request is not valid"), e.getMessage());
  }

  @Test
  void quotesAndDepthFlowWhileSubscribedAndStopAfter() throws Exception {
    s.requestQuotes(t);
    s.requestDepth(t);
    // Requires a two-sided quote with the ask above the bid, not just any price.
    waitFor("quotes", 20000, () -> t.getLastPrice() > 0 && t.getBidPrice() > 0 && t.getAskPrice() > t.getBidPrice());
    DepthBook book = s.getDepthBook(t);
    assertFalse(book.getBids().isEmpty());
    assertFalse(book.getAsks().isEmpty());
    // The snapshot string joins ticker fields and top-of-book sizes, so any quote or depth change
    // makes it differ from first.
    String first = snapshot(book);
    waitFor("updates", 20000, () -> !snapshot(book).equals(first));

    s.releaseQuotes(t);
    // The 1.5 s pause lets messages already in flight land before the baseline is taken; the
    // following 4 s must then bring no change to either quotes or depth.
    Thread.sleep(1500);
    String before = snapshot(book);
    Thread.sleep(4000);
    assertEquals(before, snapshot(book));
  }

  @Test
  void theOrderBookShowsALevelsSizeInTheCoinsDecimals() {
    com.melsanex.platform.databean.cell.OrderBookRow row = new com.melsanex.platform.databean.cell.OrderBookRow(null, t, false);
    // A level of size 0.03588 with a running sum of the same value; both columns must print all
    // five decimals of the coin's size.
    row.setFrom(new com.melsanex.platform.service.DepthLevel(64000.5f, 6400050, 0.03588f, false), null, 0.03588f);
    assertEquals("0.03588", com.melsanex.platform.databean.Columns.OrderBook.SIZE.format(row));
    assertEquals("0.03588", com.melsanex.platform.databean.Columns.OrderBook.SUM.format(row));
  }

  @Test
  void aTradesCommissionIsWrittenInTheCoinsDecimals() {
    // Registers a BUY of 0.01 at 64000 with a commission of 0.00001, which must format with five
    // decimals rather than rounding to zero.
    com.melsanex.platform.databean.TradeHistory th = TradeHistoryDirectory.register(t.getInstrument(), "c1", "", "nobody", "c1", "", "", 0, "",
        OrderAction.BUY, 0.01f, 64000f, 0.00001, false, 0);
    assertEquals("0.00001", th.format("commission"));
  }

  @Test
  void anEntryFilledBeforeItsMarketIsKnownHasNoPnLYet() {
    // A BUY entry on ETHUSDT, for which no quotes have been requested in this test, must report a
    // PnL of exactly 0.
    com.melsanex.platform.databean.TradeHistory th = TradeHistoryDirectory.register(s.findInstrument("ETHUSDT"), "e1", "", acct, "e1", "", "", 0, "",
        OrderAction.BUY, 0.01f, 3000f, 0, true, 0);
    assertEquals(0, th.getPnl(), 1e-9);
  }

  /**
   * Reads element 0 of both sides, so it must only be called once the book has bids and asks.
   */
  static String snapshot(DepthBook book) {
    return t.getLastTimestamp() + " " + t.getBidPrice() + " " + t.getBidSizeAsFloat() + " " + t.getAskPrice() + " "
        + t.getAskSizeAsFloat() + " " + book.getBids().get(0).getSize() + " " + book.getAsks().get(0).getSize();
  }

  @Test
  void historyComesBackAscending() {
    MWInstrument inst = t.getInstrument();
    long now = System.currentTimeMillis();
    // Three days of bars and ten minutes of ticks. Bars must rise strictly by start time, while
    // ticks only need to be non-decreasing because trades may share a timestamp.
    List bars = s.getBars(new DataRequest(inst, 60), now - 3 * 86400000L, now);
    List ticks = s.getTicks(new DataRequest(inst, 0), now - 600000, now);
    assertTrue(bars.size() >= 48, "bars " + bars.size());
    assertTrue(ticks.size() > 10, "ticks " + ticks.size());
    for (int i = 1; i < bars.size(); i++)
      assertTrue(((event.Bar)bars.get(i - 1)).getStartTime() < ((event.Bar)bars.get(i)).getStartTime());
    for (int i = 1; i < ticks.size(); i++)
      assertTrue(((event.Tick2)ticks.get(i - 1)).getTime() <= ((event.Tick2)ticks.get(i)).getTime());
  }

  @Test
  void theQuickSizesAreWholeMultiplesOfAStepReadAsAFloat() {
    MWInstrument i = new MWInstrument("ETHBTC", com.melsanex.platform.common.Enums.InstrumentType.CRYPTO_CURRENCY, "BINANCE", "BTC", ServiceType.BINANCE);
    // With a step of 0.01 the presets are 1, 5, 10, 50 and 100 steps. Comparing them as exact
    // floats checks that each value equals the float literal, without drift from repeated
    // addition.
    i.setMinTick(0.01f);
    assertEquals(List.of(0.01f, 0.05f, 0.1f, 0.5f, 1f), i.getPresetQuantities());
  }

  @Test
  void aSizeTheExchangeDoesNotServeIsJoinedFromOneItServesAndTradeHistoryIsReadInFewPages() throws Exception {
    MWInstrument inst = t.getInstrument();
    long now = System.currentTimeMillis();
    // 45-minute bars are built by the service from a size the exchange serves. Each start must be
    // a multiple of 2700000 ms (45 minutes), and two days give 64 such bars, hence at least 60.
    BarSize m45 = BarSize.getBarSize(45);
    DataSeries d = new DataSeries(inst, m45);
    d.setBars(ServiceHome.getHistoricalBars(inst, m45, now - 2 * 86400000L, now));
    assertTrue(d.size() >= 60, "bars " + d.size());
    for (event.Bar b : d.getBars()) assertEquals(0, b.getStartTime() % 2700000L);
    List ticks = s.getTicks(new DataRequest(inst, 0), now - 10 * 86400000L, now);
    // Ten days of trades are read in pages of up to 1000. More than 5000 shows several pages were
    // joined, and the upper bound (MAX_TRADE_PAGES + 1) * 1000 shows paging stops at its limit.
    assertTrue(ticks.size() > 5000 && ticks.size() <= (BinanceService2.MAX_TRADE_PAGES + 1) * 1000, "trades " + ticks.size());
  }

  @Test
  void ordersReachTheServerAndFillsComeBackOnTheUserStream() throws Exception {
    float last = lastTrade();
    // At 90% of the last trade, rounded to the tick by price, a buy limit rests instead of
    // filling, so it can be seen SUBMITTED and then cancelled.
    MWOrder lmt = new MWOrder(acct, t, OrderAction.BUY, OrderType.LMT, 0.001f, TIF.GTC, price(last * 0.9f), OrderStatus.NEW);
    ServiceHome.placeOrder(lmt, null);
    waitFor("limit working", 10000, () -> lmt.getStatus() == OrderStatus.SUBMITTED);
    s.cancelOrder(lmt);
    // Read straight after cancelOrder returns, so the status must already be CANCELED by then.
    assertEquals(OrderStatus.CANCELED, lmt.getStatus());

    float btc = BalanceDirectory.get(acct, "BTC").getAvailable();
    MWOrder mkt = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 0.001f, TIF.GTC, 0, OrderStatus.NEW);
    // When the order is told filled (its windows and mail read it then), its fill is on it.
    float[] atFill = new float[1];
    // Captures filled quantity times average price at the moment the status turns FILLED, so the
    // later comparison proves the fill data was set before the status change.
    mkt.addPropertyChangeListener("status", e -> { if (e.getNewValue() == OrderStatus.FILLED) atFill[0] = mkt.getFilled() * mkt.getAvgFillPrice(); });
    ServiceHome.placeOrder(mkt, null);
    waitFor("fill", 10000, mkt::isFilled);
    assertEquals(mkt.getFilled() * mkt.getAvgFillPrice(), atFill[0], 1e-3);
    // btc was read before the buy, so only a balance update from the user stream can satisfy this.
    waitFor("balance", 10000, () -> BalanceDirectory.get(acct, "BTC").getAvailable() > btc);
    waitFor("trade history", 10000, () -> TradeHistoryDirectory.getAll().stream().anyMatch(h -> h.getOrderId().equals(mkt.getOrderId())));

    MWOrder take = new MWOrder(acct, t, OrderAction.SELL, OrderType.LMT, 0.001f, TIF.GTC, price(last * 1.1f), OrderStatus.NEW);
    MWOrder stop = new MWOrder(acct, t, OrderAction.SELL, OrderType.STP, 0.001f, TIF.GTC, price(last * 0.9f), OrderStatus.NEW);
    // A shared OCA id makes the take-profit at 110% and the stop at 90% one group; placing them
    // together lets cancelling take cancel stop at once.
    take.setOCAId("oco");
    stop.setOCAId("oco");
    ServiceHome.placeOrders(List.of(take, stop), null);
    waitFor("funds held", 10000, () -> held("BTC") > 0);
    s.cancelOrder(take);
    assertEquals(OrderStatus.CANCELED, stop.getStatus());
    // The client cancels stop immediately, but the held BTC only drops to 0 once the server's
    // balance update arrives.
    waitFor("funds released by the server", 10000, () -> held("BTC") == 0);

    // A second connection alongside s. Its 1 BTC market buy must both throw from placeOrder and
    // mark the order rejected.
    BinanceService2 small = login(SMALL_KEY, SMALL_SECRET);
    waitFor("small account", 20000, () -> small.getAccount("SPOT-" + SMALL_KEY) != null);
    MWOrder big = new MWOrder("SPOT-" + SMALL_KEY, t, OrderAction.BUY, OrderType.MKT, 1f, TIF.GTC, 0, OrderStatus.NEW);
    assertThrows(MWException.class, () -> ServiceHome.placeOrder(big, null));
    assertTrue(big.isRejected());
    small.disconnect();
  }

  @Test
  void aFillIsARowThoughTheHistoryHoldsTheTradesOfTheExchangesEarlierRun() throws Exception {
    // Numbered as the restarted exchange would number its own again
    for (int i = 1; i <= 50; i++)
      TradeHistoryDirectory.register(t.getInstrument(), "" + i, "", acct, "" + i, "", "", 0, "", OrderAction.BUY, 0.001f, 1f, 0, false, 0);
    // With trade ids 1 to 50 already registered for acct, the fill from this order must still be
    // added as a row of its own.
    MWOrder mkt = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 0.001f, TIF.GTC, 0, OrderStatus.NEW);
    ServiceHome.placeOrder(mkt, null);
    waitFor("trade history", 10000, () -> TradeHistoryDirectory.getAll().stream().anyMatch(h -> h.getOrderId().equals(mkt.getOrderId())));
  }

  @Test
  void aStopAttachedToAMarketEntryGoesOutWhenTheEntryFills() throws Exception {
    s.requestQuotes(t);
    waitFor("quotes", 20000, () -> t.getMidOrLast() > 0);
    List<MWOrder> before = OrderDirectory.getAll();
    // MKT_S places a market entry with an attached stop. before lets the check pick out only
    // orders this call created.
    ServiceHome.placeComboOrder(OrderCombo.MKT_S, t, s.getAccount(acct), OrderAction.BUY, 0.001f, TIF.GTC, null, null);
    waitFor("stop sent once the entry filled", 10000, () -> OrderDirectory.getAll().stream()
        .anyMatch(o -> !before.contains(o) && o.isStop() && (o.getStatus() == OrderStatus.SUBMITTED || o.isFilled())));

    // A bracket from the chart: the exchange keeps none, so its stop waits here for the entry's fill.
    MWOrder entry = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 0.001f, TIF.GTC, 0, OrderStatus.NEW);
    // Stop placed 10% under the current mid or last, rounded to the tick.
    MWOrder stop = new MWOrder(acct, t, OrderAction.SELL, OrderType.STP, 0.001f, TIF.GTC, price(t.getMidOrLast() * 0.9f), OrderStatus.NEW);
    ServiceHome.submitBracketOrder(entry, stop, null, null);
    waitFor("the bracket's stop sent once the entry filled", 10000, () -> entry.isFilled() && (stop.getStatus() == OrderStatus.SUBMITTED || stop.isFilled()));
  }

  static float lastTrade() {
    // Trades of the last second, so at least one must have printed in that window; the newest is
    // the last element.
    List ticks = s.getTicks(new DataRequest(t.getInstrument(), 0), System.currentTimeMillis() - 1000, System.currentTimeMillis());
    return ((event.Tick2)ticks.get(ticks.size() - 1)).getPrice();
  }

  static float price(float p) { return t.getInstrument().round(p); }

  static float held(String asset) {
    Balance b = BalanceDirectory.get(acct, asset);
    // No balance row for the asset counts as nothing held.
    return b == null ? 0 : b.getHeld();
  }

  @Test
  void keepAliveExtendsTheListenKeyAndRunsAgainInFiveMinutes() throws Exception {
    // The listen key is read before the task runs so that the check can show it is extended, not
    // replaced.
    Field keyField = BinanceService2.class.getDeclaredField("spotListenKey");
    keyField.setAccessible(true);
    Object key = keyField.get(s);

    KeepAliveTask task = new KeepAliveTask(s);
    Field last = KeepAliveTask.class.getDeclaredField("lastKeepAlive");
    last.setAccessible(true);
    // Backdating the last keep-alive by 300000 ms (five minutes) makes the task treat the
    // extension as due.
    last.setLong(task, System.currentTimeMillis() - 300000);
    // Stops the service's own schedule without interrupting a running run. task.run then schedules
    // a new keepAliveFuture, whose delay is checked below.
    s.keepAliveFuture.cancel(false);
    task.run();
    // The server accepted the PUT: a refused one leaves no key.
    assertNotNull(key);
    assertEquals(key, keyField.get(s));
    assertTrue((long)last.get(task) > System.currentTimeMillis() - 5000);
    long delay = s.keepAliveFuture.getDelay(TimeUnit.MILLISECONDS);
    // The next run must be due in just under five minutes from now, between 290000 and 300000 ms.
    assertTrue(delay > 290000 && delay <= 300000, "next run in " + delay);
  }

  @Test
  void aUserStreamLostWhileTheServerIsUnreachableComesBackAndReportsAFill() throws Exception {
    Object api = field("apiBaseUrl", null);
    // Points the REST base at a port nothing listens on, then drops the user stream, so getting a
    // new listen key must fail and leave spotListenKey null.
    field("apiBaseUrl", "http://127.0.0.1:" + freePort());
    ((com.neovisionaries.ws.client.WebSocket)field("spotUserStream", null)).disconnect();
    waitFor("listen key refused", 10000, () -> field("spotListenKey", null) == null);
    // Restoring the saved base lets the service's retry get a key and open the user stream again;
    // the fill afterwards proves it delivers events.
    field("apiBaseUrl", api);
    waitFor("user stream again", 20000, () -> field("spotUserStream", null) != null);
    MWOrder mkt = new MWOrder(acct, t, OrderAction.BUY, OrderType.MKT, 0.001f, TIF.GTC, 0, OrderStatus.NEW);
    ServiceHome.placeOrder(mkt, null);
    waitFor("fill", 10000, mkt::isFilled);
  }

  @Test
  void theWakeUpLogsInAgainWithTheKeyOfTheLoginThoughItWasNotSaved() throws Exception {
    // The ConnectionInfo carries no key; the credentials exist only in the ConnectionParams passed
    // to connect.
    BinanceService2 b = (BinanceService2)ServiceHome.addConnection(new ConnectionInfo(ServiceType.BINANCE));
    com.melsanex.platform.service.ConnectionParams p = new com.melsanex.platform.service.ConnectionParams();
    p.setApiKey(SMALL_KEY);
    p.setApiSecret(SMALL_SECRET);
    b.connect(p, false);
    // reconnect is private to BaseService, so it is called by reflection to run the wake-up path.
    java.lang.reflect.Method reconnect = com.melsanex.platform.service.BaseService.class.getDeclaredMethod("reconnect");
    reconnect.setAccessible(true);
    reconnect.invoke(b);
    assertTrue(b.isLoggedIn());
    b.disconnect();
  }

  /** The service's field, set first when a value is given. */
  @lombok.SneakyThrows
  static Object field(String name, Object value) {
    Field f = BinanceService2.class.getDeclaredField(name);
    f.setAccessible(true);
    // A null value means read only, so this helper cannot set a field to null.
    if (value != null) f.set(s, value);
    return f.get(s);
  }
}
