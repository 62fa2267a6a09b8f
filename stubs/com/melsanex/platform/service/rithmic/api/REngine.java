// Stand-in for the broker API. The real one is a native library talking to the broker's servers
// and can't be had; this one is an in-process simulated exchange. It answers from a small data
// file (users, accounts, routes, futures products, a starting book and trade prints; the system
// property rithmic.sim.data names another file, else the bundled /rithmic-sim/market.txt is
// read), streams a market replayed from the prints (rithmic.sim.interval: mean ms between prints
// of a product, default 200; 0 stops it), builds history from the prints mapped onto past trading
// days and from what it streamed, and matches orders against its market, keeping fills,
// positions and P&L. As across a network, an order meets the market a moment after it is
// acknowledged and order messages come a few ms apart. Order-by-order depth is not simulated
// (subscribeDbo and rebuildDbo send nothing), nor options.
package com.melsanex.platform.service.rithmic.api;

import com.melsanex.common.MWException;
import com.melsanex.platform.service.rithmic.api.SimData.Contract;
import com.melsanex.platform.service.rithmic.api.SimData.Product;
import com.melsanex.platform.service.rithmic.api.SimData.Route;
import com.melsanex.platform.service.rithmic.api.SimData.User;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import static com.melsanex.platform.service.rithmic.api.RConstants.*;

/**
 * A session with the (simulated) broker. Every request is answered asynchronously through the
 * callbacks given to createInstance, called from the session's own callback thread.
 */
public class REngine {
  private static final int DATA_TYPE_REAL_TIME = 1;

  private AdmCallbacks admCallbacks;
  private RCallbacks callbacks;
  private ExecutorService dispatcher;
  private PrintWriter logWriter;
  private boolean verbose;
  private String envId;
  private SimExchange exchange;
  private volatile boolean loggedIn;
  private volatile String user;
  private final Set<String> accounts = ConcurrentHashMap.newKeySet();
  private final Set<String> pnlAccounts = ConcurrentHashMap.newKeySet();
  private final Map<String, Integer> symbolIds = new ConcurrentHashMap<>();
  private final Map<String, Integer> exchangeIds = new ConcurrentHashMap<>();
  private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
  private final AtomicLong quoteSequence = new AtomicLong();

  private static final class Subscription {
    Contract contract;
    boolean depth;
  }

  public REngine() {
  }

  /**
   * Sets the session up. logPrefix + ".000" receives the session's log; verbose also copies it to
   * standard error. The gateway flag has no meaning for the simulated exchange.
   */
  public void createInstance(String envId, String installDir, String logPrefix, String user, String appName, String appVersion,
                             AdmCallbacks admCallbacks, RCallbacks callbacks, boolean useGateway, boolean verbose) {
    this.envId = envId;
    this.admCallbacks = admCallbacks;
    this.callbacks = callbacks;
    this.verbose = verbose;
    if (dispatcher == null) {
      dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "REngine callbacks");
        t.setDaemon(true);
        return t;
      });
    }
    if (logPrefix != null && logWriter == null) {
      try {
        logWriter = new PrintWriter(new FileWriter(logPrefix + ".000", true), true);
      } catch (IOException e) {
        System.err.println("REngine: cannot write log " + logPrefix + ".000: " + e.getMessage());
      }
    }
    log("created: env " + envId + " user " + user + " app " + appName + " " + appVersion);
  }

  /**
   * Logs in, market data as mdUser and trading as user. The answer comes later through
   * AdmCallbacks.onAlert: type 4 (login complete) for connections 1 (market data) and 2 (trading),
   * or type 5 (login failed) with message and codeStr.
   */
  public void login(String envId, String mdEnvId, boolean useGateway, boolean aggregated, String mdUser, String mdPassword, String user, String password) throws MWException {
    if (callbacks == null || admCallbacks == null) throw new IllegalStateException("REngine.createInstance must come before login");
    this.envId = envId;
    log("login: env " + envId + " user " + user + " data env " + mdEnvId + " data user " + mdUser + (aggregated ? " aggregated quotes" : ""));
    try {
      exchange = SimExchange.get();
    } catch (IOException e) {
      log("simulated exchange data unreadable: " + e.getMessage());
      alert(ALERT_LOGIN_FAILED, CONNECTION_MARKET_DATA, "login failed", "simulated exchange data unreadable: " + e.getMessage());
      return;
    }
    SimExchange ex = exchange;
    ex.postLater(() -> {
      User u = ex.data.users.get(user), md = ex.data.users.get(mdUser);
      if (u == null || !u.password.equals(password) || md == null || !md.password.equals(mdPassword)) {
        log("login failed: " + user + " / data " + mdUser);
        alert(ALERT_LOGIN_FAILED, CONNECTION_MARKET_DATA, "login failed", "bad user name or password");
        alert(ALERT_LOGIN_FAILED, CONNECTION_TRADING, "login failed", "bad user name or password");
        return;
      }
      this.user = u.name;
      accounts.clear();
      accounts.addAll(u.accounts);
      loggedIn = true;
      if (!ex.sessions.contains(this)) ex.sessions.add(this);
      log("logged in: " + user + " accounts " + accounts + " (data " + ex.data.source + ")");
      alert(ALERT_LOGIN_COMPLETE, CONNECTION_MARKET_DATA, "login complete", "ok");
      alert(ALERT_LOGIN_COMPLETE, CONNECTION_TRADING, "login complete", "ok");
    }, 50);
  }

  public void logout() {
    if (loggedIn) log("logout: " + user);
    loggedIn = false;
    if (exchange != null) exchange.sessions.remove(this);
    subscriptions.clear();
    pnlAccounts.clear();
  }

  public void destroy() {
    logout();
    if (dispatcher != null) dispatcher.shutdown();
    log("destroyed");
    if (logWriter != null) logWriter.close();
    logWriter = null;
  }

  // ---------------------------------------------------------------- Accounts and routes

  public void getAccounts() {
    request("getAccounts", () -> {
      RAccount[] list = exchange.accountList(this);
      deliver(cb -> cb.onAccountList(list));
    });
  }

  /** P&L updates of the account follow (onPnlUpdate). */
  public void subscribeAccount(String accountId) {
    if (accountId != null && accounts.contains(accountId)) pnlAccounts.add(accountId);
  }

  public void listTradeRoutes() {
    request("listTradeRoutes", () -> {
      List<RTradeRoute> list = new ArrayList<>();
      for (Route r : exchange.data.routes) if (routeOfUser(r)) list.add(toRoute(r));
      RTradeRoute[] routes = list.toArray(new RTradeRoute[0]);
      deliver(cb -> cb.onTradeRouteList(routes));
    });
  }

  /** The state of each route of the firm and office follows (onTradeRoute). */
  public void subscribeTradeRoute(String fcmId, String ibId) {
    request("subscribeTradeRoute", () -> {
      for (Route r : exchange.data.routes) {
        if (routeOfUser(r) && r.fcmId.equals(fcmId) && r.ibId.equals(ibId)) {
          RTradeRoute route = toRoute(r);
          deliver(cb -> cb.onTradeRoute(route));
        }
      }
    });
  }

  private boolean routeOfUser(Route r) {
    for (String id : accounts) {
      SimData.AccountDef a = exchange.data.accounts.get(id);
      if (a != null && a.fcmId.equals(r.fcmId) && a.ibId.equals(r.ibId)) return true;
    }
    return false;
  }

  private static RTradeRoute toRoute(Route r) {
    RTradeRoute t = new RTradeRoute();
    t.tradeRoute = r.name;
    t.exchange = r.exchange;
    t.fcmId = r.fcmId;
    t.ibId = r.ibId;
    t.type = r.type;
    t.status = "UP";
    return t;
  }

  // ---------------------------------------------------------------- Reference data

  public void listExchanges() {
    request("listExchanges", () -> {
      Set<String> set = new TreeSet<>();
      for (Product p : exchange.data.products.values()) set.add(p.exchange);
      String[] list = set.toArray(new String[0]);
      deliver(cb -> cb.onExchangeList(list));
    });
  }

  /** onRefData with the instrument, or with code RConstants.REF_NOT_FOUND. */
  public void getRefData(String exchangeName, String symbol) {
    request("getRefData " + symbol + "." + exchangeName, () -> {
      Contract c = exchange.data.contract(exchangeName, symbol);
      RRefData r;
      if (c != null) r = c.toRefData();
      else {
        r = new RRefData();
        r.code = REF_NOT_FOUND;
        r.symbol = symbol == null ? "" : symbol;
        r.exchange = exchangeName == null ? "" : exchangeName;
      }
      RRefData rec = r;
      deliver(cb -> cb.onRefData(rec));
    });
  }

  /** onSearch with the listed contracts (of one exchange, or all when empty) whose symbol, product or description matches text. */
  public void searchInstrument(String requestId, String exchangeName, String text) {
    request("searchInstrument " + requestId + " \"" + text + "\" " + exchangeName, () -> {
      String q = text == null ? "" : text.trim().toUpperCase();
      List<RRefData> list = new ArrayList<>();
      List<String> seen = new ArrayList<>();
      Contract exact = exchange.data.contract(exchangeName, q);
      if (exact != null) {
        list.add(exact.toRefData());
        seen.add(exact.symbol);
      }
      for (Product p : exchange.data.products.values()) {
        if (exchangeName != null && !exchangeName.isEmpty() && !exchangeName.equalsIgnoreCase(p.exchange)) continue;
        boolean productMatch = q.isEmpty() || p.root.startsWith(q) || p.description.toUpperCase().contains(q);
        for (Contract c : exchange.data.listed(p, p.listed)) {
          if ((productMatch || c.symbol.startsWith(q)) && !seen.contains(c.symbol)) {
            list.add(c.toRefData());
            seen.add(c.symbol);
          }
        }
      }
      RRefData[] result = list.toArray(new RRefData[0]);
      deliver(cb -> cb.onSearch(requestId, result));
    });
  }

  /** onPriceIncrUpdate with the tick of the instrument for all prices (empty when unknown). */
  public void getPriceIncrInfo(String exchangeName, String symbol) {
    request("getPriceIncrInfo " + symbol + "." + exchangeName, () -> {
      Contract c = exchange.data.contract(exchangeName, symbol);
      RPriceIncr[] incrs = new RPriceIncr[c == null ? 0 : 1];
      if (c != null) {
        incrs[0] = new RPriceIncr();
        incrs[0].lowPrice = -Double.MAX_VALUE;
        incrs[0].highPrice = Double.MAX_VALUE;
        incrs[0].increment = c.product.tick;
      }
      deliver(cb -> cb.onPriceIncrUpdate(exchangeName, symbol, incrs));
    });
  }

  /**
   * Options of an underlying. The simulated exchange lists no options: without an underlying it
   * answers, per product of the exchange, the futures it lists (no records, no dates, the product
   * as the one underlying); with an underlying, an empty list.
   */
  public void getOptionList(String exchangeName, String underlying, String expiration, String requestId) {
    request("getOptionList " + requestId + " " + underlying + "." + exchangeName + " " + expiration, () -> {
      if (underlying == null || underlying.isEmpty()) {
        for (Product p : exchange.data.products.values()) {
          if (exchangeName != null && !exchangeName.isEmpty() && !exchangeName.equalsIgnoreCase(p.exchange)) continue;
          List<String> futures = new ArrayList<>();
          for (Contract c : exchange.data.listed(p, p.listed)) futures.add(c.symbol);
          String[] f = futures.toArray(new String[0]);
          deliver(cb -> cb.onOptionList(requestId, new RRefData[0], new String[] {p.root}, new String[0], f));
        }
      } else {
        deliver(cb -> cb.onOptionList(requestId, new RRefData[0], new String[] {underlying}, new String[0], new String[0]));
      }
    });
  }

  /** The listed futures of an underlying (product code), of one contract month (yyyyMM) when given. */
  public void getInstrumentByUnderlying(String underlying, String exchangeName, String expiration, String requestId) {
    request("getInstrumentByUnderlying " + requestId + " " + underlying + "." + exchangeName + " " + expiration, () -> {
      List<RRefData> rec = new ArrayList<>();
      List<String> dates = new ArrayList<>(), futures = new ArrayList<>();
      Product p = underlying == null ? null : exchange.data.products.get(underlying.toUpperCase());
      if (p != null && (exchangeName == null || exchangeName.isEmpty() || exchangeName.equalsIgnoreCase(p.exchange))) {
        boolean month = expiration != null && !expiration.isEmpty();
        for (Contract c : exchange.data.listed(p, month ? 36 : p.listed)) {
          String ym = String.format("%04d%02d", c.year, c.month);
          if (month && !expiration.startsWith(ym)) continue;
          rec.add(c.toRefData());
          dates.add(ym);
          futures.add(c.symbol);
        }
      }
      RRefData[] r = rec.toArray(new RRefData[0]);
      String[] u = p == null ? new String[0] : new String[] {p.root};
      String[] d = dates.toArray(new String[0]), f = futures.toArray(new String[0]);
      deliver(cb -> cb.onInstrumentByUnderlying(requestId, r, u, d, f));
    });
  }

  // ---------------------------------------------------------------- Market data

  /** The id onQuote gives for the symbol. */
  public void mapSymbol(String symbol, int id) {
    if (symbol != null) symbolIds.put(symbol.toUpperCase(), id);
  }

  /** The id onQuote gives for the exchange. */
  public void mapExchange(String exchangeName, int id) {
    if (exchangeName != null) exchangeIds.put(exchangeName.toUpperCase(), id);
  }

  /** Starts onQuote for the instrument: first its state (best bid and ask, session, last trade; levels with depth), then changes. */
  public void subscribe(String exchangeName, String symbol, boolean depth) {
    request("subscribe " + symbol + "." + exchangeName + (depth ? " with depth" : ""), () -> {
      Contract c = exchange.data.contract(exchangeName, symbol);
      if (c == null) {
        log("subscribe: unknown instrument " + symbol + "." + exchangeName);
        return;
      }
      Subscription s = new Subscription();
      s.contract = c;
      s.depth = depth;
      subscriptions.put(key(c), s);
      SimExchange.Market m = exchange.market(c.product);
      Product p = c.product;
      int b = exchange.data.basis(c);
      List<double[]> q = new ArrayList<>();
      q.add(quote(QUOTE_BEST_BID, m.bid + b, m.bidSizes[0], 0));
      q.add(quote(QUOTE_BEST_ASK, m.ask + b, m.askSizes[0], 0));
      if (m.trades > 0) {
        q.add(quote(QUOTE_OPEN, m.open + b, 0, 0));
        q.add(quote(QUOTE_HIGH, m.high + b, 0, 0));
        q.add(quote(QUOTE_LOW, m.low + b, 0, 0));
      }
      q.add(quote(QUOTE_CLOSE, m.prevClose + b, 0, 0));
      q.add(quote(QUOTE_SETTLEMENT, m.prevClose + b, 0, 0));
      q.add(quote(QUOTE_VOLUME, 0, (int) m.volume, 0));
      q.add(quote(QUOTE_OPEN_INTEREST, 0, (int) Math.min(Integer.MAX_VALUE, p.openInterest), 0));
      q.add(quote(QUOTE_TRADE, m.last + b, m.lastSize, m.lastBuy ? AGGRESSOR_BUY : AGGRESSOR_SELL));
      if (depth) {
        for (int i = 0; i < SimExchange.DEPTH; i++) {
          q.add(quote(QUOTE_BID_LEVEL, m.bid - i + b, m.bidSizes[i], 0));
          q.add(quote(QUOTE_ASK_LEVEL, m.ask + i + b, m.askSizes[i], 0));
        }
      }
      sendQuotes(c, q, UPDATE_SNAPSHOT, m.trades, System.currentTimeMillis(), 0);
    });
  }

  public void unsubscribe(String exchangeName, String symbol) {
    request("unsubscribe " + symbol + "." + exchangeName, () -> {
      Contract c = exchange.data.contract(exchangeName, symbol);
      if (c != null) subscriptions.remove(key(c));
    });
  }

  /** onLimitOrderBook with the instrument's book. */
  public void rebuildBook(String exchangeName, String symbol) {
    request("rebuildBook " + symbol + "." + exchangeName, () -> {
      Contract c = exchange.data.contract(exchangeName, symbol);
      if (c == null) return;
      SimExchange.Market m = exchange.market(c.product);
      int b = exchange.data.basis(c), n = SimExchange.DEPTH;
      RLimitOrderBook book = new RLimitOrderBook();
      book.symbol = c.symbol;
      book.exchange = c.product.exchange;
      book.bidPrices = new double[n];
      book.bidSizes = new int[n];
      book.bidNumOrders = new int[n];
      book.askPrices = new double[n];
      book.askSizes = new int[n];
      book.askNumOrders = new int[n];
      for (int i = 0; i < n; i++) {
        book.bidPrices[i] = c.product.toPrice(m.bid - i + b);
        book.bidSizes[i] = m.bidSizes[i];
        book.bidNumOrders[i] = orderCount(m.bidSizes[i]);
        book.askPrices[i] = c.product.toPrice(m.ask + i + b);
        book.askSizes[i] = m.askSizes[i];
        book.askNumOrders[i] = orderCount(m.askSizes[i]);
      }
      deliver(cb -> cb.onLimitOrderBook(book));
    });
  }

  /** Depth by order is not simulated: nothing follows. */
  public void subscribeDbo(String exchangeName, String symbol, double price) {
    log("subscribeDbo " + symbol + "." + exchangeName + ": depth by order is not simulated");
  }

  public void unsubscribeDbo(String exchangeName, String symbol, double price) {
  }

  /** Depth by order is not simulated: nothing follows. */
  public void rebuildDbo(String exchangeName, String symbol, double price) {
  }

  private static String key(Contract c) {
    return c.symbol + "." + c.product.exchange;
  }

  /** Orders resting at a level of the given size (about four contracts each). */
  private static int orderCount(int size) {
    return size <= 0 ? 0 : 1 + size / 4;
  }

  private static double[] quote(int type, long ticks, int size, int aggressor) {
    return new double[] {type, ticks, size, aggressor};
  }

  /** Sends quotes of a contract (type, price in ticks, size, aggressor). */
  private void sendQuotes(Contract c, List<double[]> quotes, int updateType, int trades, long time, long batch) {
    Integer symbolId = symbolIds.get(c.symbol), exchangeId = exchangeIds.get(c.product.exchange);
    int sym = symbolId == null ? 0 : symbolId, ex = exchangeId == null ? 0 : exchangeId;
    int sec = (int) (time / 1000L), usec = (int) (time % 1000L) * 1000;
    Product p = c.product;
    deliver(cb -> {
      for (double[] q : quotes) {
        int type = (int) q[0], size = (int) q[2];
        double price = type == QUOTE_VOLUME || type == QUOTE_OPEN_INTEREST ? 0 : p.toPrice((long) q[1]);
        int count = type == QUOTE_BID_LEVEL || type == QUOTE_ASK_LEVEL || type == QUOTE_BEST_BID || type == QUOTE_BEST_ASK ? orderCount(size) : 0;
        cb.onQuote(type, updateType, DATA_TYPE_REAL_TIME, sym, ex, price, size, trades, count, (int) q[3], sec, usec, quoteSequence.incrementAndGet(), batch);
      }
    });
  }

  /** A print of the exchange's market: quotes for the subscribed contracts of its product (exchange thread). */
  void marketStep(SimExchange.Step s) {
    if (!loggedIn) return;
    for (Subscription sub : subscriptions.values()) {
      Contract c = sub.contract;
      if (c.product != s.product) continue;
      int b = exchange.data.basis(c);
      List<double[]> q = new ArrayList<>();
      if (s.newSession) {
        q.add(quote(QUOTE_CLOSE, s.prevClose + b, 0, 0));
        q.add(quote(QUOTE_SETTLEMENT, s.prevClose + b, 0, 0));
      }
      // The book's levels first: the best bid, ask and trade that follow tell its listeners of them
      if (sub.depth) {
        for (int i = 0; i < s.bidLevels.length; i++) q.add(quote(QUOTE_BID_LEVEL, s.bidLevels[i] + b, s.bidSizes[i], 0));
        for (int i = 0; i < s.askLevels.length; i++) q.add(quote(QUOTE_ASK_LEVEL, s.askLevels[i] + b, s.askSizes[i], 0));
      }
      if (s.bidChanged) q.add(quote(QUOTE_BEST_BID, s.bid + b, s.bidSize, 0));
      if (s.askChanged) q.add(quote(QUOTE_BEST_ASK, s.ask + b, s.askSize, 0));
      q.add(quote(QUOTE_TRADE, s.price + b, s.size, s.buy ? AGGRESSOR_BUY : AGGRESSOR_SELL));
      if (s.openChanged) q.add(quote(QUOTE_OPEN, s.open + b, 0, 0));
      if (s.highChanged) q.add(quote(QUOTE_HIGH, s.high + b, 0, 0));
      if (s.lowChanged) q.add(quote(QUOTE_LOW, s.low + b, 0, 0));
      q.add(quote(QUOTE_VOLUME, 0, (int) s.volume, 0));
      sendQuotes(c, q, UPDATE_LIVE, s.trades, s.time, s.batch);
    }
  }

  // ---------------------------------------------------------------- History

  /** One-minute bars starting from startSec up to (not including) endSec, then onBarEnd. */
  public void replayMinuteBars(String exchangeName, String symbol, int startSec, int endSec, String requestId) throws MWException {
    request("replayMinuteBars " + requestId + " " + symbol + "." + exchangeName + " " + startSec + "-" + endSec, () -> exchange.replayBars(this, exchangeName, symbol, startSec * 1000L, endSec * 1000L, false, null, null, requestId));
  }

  /** Daily bars of the trading days from startDate to endDate (yyyyMMdd, both included), then onBarEnd. */
  public void replayDailyBars(String exchangeName, String symbol, String startDate, String endDate, String requestId) throws MWException {
    request("replayDailyBars " + requestId + " " + symbol + "." + exchangeName + " " + startDate + "-" + endDate, () -> {
      LocalDate first = LocalDate.parse(startDate, SimData.YYYYMMDD), last = LocalDate.parse(endDate, SimData.YYYYMMDD);
      // Weekend prints belong to Monday, so collect from the end of the session before
      long from = SimData.sessionEnd(SimData.previousTradeDate(first)), to = SimData.sessionEnd(last);
      exchange.replayBars(this, exchangeName, symbol, from, to, true, first, last, requestId);
    });
  }

  /** The trades from startSec up to (not including) endSec, at most 10000, then onBarEnd. */
  public void replayTicks(String exchangeName, String symbol, int startSec, int endSec, String requestId) throws MWException {
    request("replayTicks " + requestId + " " + symbol + "." + exchangeName + " " + startSec + "-" + endSec, () -> exchange.replayTicks(this, exchangeName, symbol, startSec * 1000L, endSec * 1000L, requestId));
  }

  // ---------------------------------------------------------------- Orders

  public void sendOrders(ROrder[] orders) {
    request("sendOrders " + describe(orders), () -> exchange.send(this, orders, false, null));
  }

  /** Sends orders of which the first to fill cancels the others. */
  public void sendOCA(ROrder[] orders) {
    request("sendOCA " + describe(orders), () -> exchange.send(this, orders, true, null));
  }

  /**
   * Sends an order with profit targets and stops (distances in ticks from the fill price) that
   * become orders when it fills; trailing makes the stops trail the market.
   */
  public void sendBracket(ROrder order, boolean trailing, int trailPriceId, RTargetStop[] targets, RTargetStop[] stops) {
    SimExchange.Bracket b = new SimExchange.Bracket();
    b.trailing = trailing;
    b.targets = tiers(targets);
    b.stops = tiers(stops);
    request("sendBracket " + describe(new ROrder[] {order}) + " targets " + b.targets.length + " stops " + b.stops.length, () -> exchange.send(this, new ROrder[] {order}, false, b));
  }

  private static String describe(ROrder[] orders) {
    StringBuilder b = new StringBuilder();
    for (ROrder o : orders) {
      if (o == null) continue;
      b.append(b.length() == 0 ? "" : "; ").append(o.orderNum == null ? "" : o.orderNum + " ").append(o.accountId).append(' ').append(o.action).append(' ')
          .append(o.qty).append(' ').append(o.symbol).append('.').append(o.exchange).append(' ').append(o.type);
      if (o.limit != 0) b.append(" lmt ").append(o.limit);
      if (o.trigger != 0) b.append(" trg ").append(o.trigger);
      if (o.trail) b.append(" trail ").append(o.trailTicks);
      b.append(' ').append(o.duration).append(" tag ").append(o.tag);
    }
    return b.toString();
  }

  private static RBracketTier[] tiers(RTargetStop[] list) {
    List<RBracketTier> l = new ArrayList<>();
    if (list != null) {
      for (RTargetStop t : list) {
        if (t == null || t.qty <= 0) continue;
        RBracketTier tier = new RBracketTier();
        tier.qty = t.qty;
        tier.ticks = t.ticks;
        l.add(tier);
      }
    }
    return l.toArray(new RBracketTier[0]);
  }

  /** Changes orders (by orderNum): quantity, prices, duration. */
  public void modifyOrders(ROrder[] orders) {
    request("modifyOrders " + describe(orders), () -> {
      for (ROrder o : orders) if (o != null) exchange.modify(this, o);
    });
  }

  /** Moves a target (target true) or stop of order orderNum's bracket from ticks to newTicks. */
  public void modifyBracket(String accountId, String orderNum, boolean target, int ticks, int newTicks) {
    request("modifyBracket " + accountId + " " + orderNum + (target ? " target " : " stop ") + ticks + " -> " + newTicks, () -> exchange.modifyBracket(this, accountId, orderNum, target, ticks, newTicks));
  }

  public void cancelOrder(String accountId, String orderNum) {
    request("cancelOrder " + accountId + " " + orderNum, () -> exchange.cancel(this, accountId, orderNum));
  }

  /** Cancels orderNums[i] of accountIds[i]. */
  public void cancelOrders(String[] accountIds, String[] orderNums) {
    request("cancelOrders " + java.util.Arrays.toString(orderNums), () -> {
      for (int i = 0; i < orderNums.length; i++) exchange.cancel(this, accountIds == null || i >= accountIds.length ? null : accountIds[i], orderNums[i]);
    });
  }

  public void replayOpenOrders(String accountId) throws MWException {
    request("replayOpenOrders " + accountId, () -> {
      RLineInfo[] lines = exchange.orderLines(this, accountId, true, 0, 0);
      deliver(cb -> cb.onOpenOrderReplay(lines));
    });
  }

  /** The orders of the account entered from startSec to endSec. */
  public void replayAllOrders(String accountId, int startSec, int endSec) throws MWException {
    request("replayAllOrders " + accountId, () -> {
      RLineInfo[] lines = exchange.orderLines(this, accountId, false, startSec * 1000L, endSec * 1000L + 999L);
      deliver(cb -> cb.onOrderReplay(lines));
    });
  }

  /** The fills of the account from startSec to endSec. */
  public void replayExecutions(String accountId, int startSec, int endSec) throws MWException {
    request("replayExecutions " + accountId, () -> {
      ROrderFillReport[] fills = exchange.executions(this, accountId, startSec * 1000L, endSec * 1000L + 999L);
      deliver(cb -> cb.onExecutionReplay(fills));
    });
  }

  /** The account's positions and totals (onPnlReplay). */
  public void replayPnl(String accountId) throws MWException {
    request("replayPnl " + accountId, () -> {
      RPnlInfo[] pnl = exchange.pnlReplay(this, accountId);
      deliver(cb -> cb.onPnlReplay(pnl));
    });
  }

  // ---------------------------------------------------------------- Session plumbing

  boolean hasAccount(String accountId) {
    return loggedIn && accountId != null && accounts.contains(accountId);
  }

  Set<String> accountIds() {
    return accounts;
  }

  boolean watchesPnl(String accountId) {
    return loggedIn && pnlAccounts.contains(accountId);
  }

  /** Runs a request on the exchange thread; requests before login are dropped. */
  private void request(String what, Runnable r) {
    if (!loggedIn || exchange == null) {
      log(what + " ignored: not logged in");
      return;
    }
    log(what);
    exchange.post(r);
  }

  /** Calls the callbacks from the session's callback thread, while logged in. */
  void deliver(Consumer<RCallbacks> c) {
    ExecutorService d = dispatcher;
    if (d == null || d.isShutdown()) return;
    d.execute(() -> {
      if (!loggedIn) return;
      try {
        c.accept(callbacks);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  /** The time left after each order message, as between messages crossing a network. */
  private static final long ORDER_MESSAGE_GAP_MS = 10;

  /** Like deliver, then gives the receiver a moment before the next message (order messages). */
  void deliverPaced(Consumer<RCallbacks> c) {
    deliver(c);
    ExecutorService d = dispatcher;
    if (d == null || d.isShutdown()) return;
    try {
      d.execute(() -> {
        try {
          Thread.sleep(ORDER_MESSAGE_GAP_MS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      });
    } catch (java.util.concurrent.RejectedExecutionException e) {
      // the session ended
    }
  }

  private void alert(int type, int connectionId, String message, String code) {
    RAlertInfo a = new RAlertInfo();
    a.type = type;
    a.connectionId = connectionId;
    a.message = message;
    a.codeStr = code;
    ExecutorService d = dispatcher;
    if (d == null || d.isShutdown()) return;
    d.execute(() -> {
      try {
        admCallbacks.onAlert(a);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  private final SimpleDateFormat logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  void log(String text) {
    PrintWriter w = logWriter;
    if (w == null && !verbose) return;
    String line;
    synchronized (logTime) {
      line = logTime.format(new Date()) + " [" + (envId == null ? "" : envId) + "] " + text;
    }
    if (w != null) w.println(line);
    if (verbose) System.err.println("REngine " + line);
  }
}
