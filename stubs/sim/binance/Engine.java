/*
 * Keeps accounts, balances, orders and listen keys in memory. load reads the data file, start sets
 * up each symbol's replay, and tick, run by the clock, replays the trades that are due and passes
 * each one to onTrade. The REST calls (newOrder, newOco, cancelOrder and the rest) check their
 * parameters, lock funds in a Hold and record the order, and every change is sent as user-stream
 * events through emit. Unlike the exchange, orders never meet other traders' orders: they fill
 * only against replayed trades and the replay's top of book.
 */
package sim.binance;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the exchange's servers: accounts, balances, orders and their matching
 * against the replayed market, listen keys, and the events of the user streams. Every call is made
 * holding this object's lock.
 */
final class Engine {
  static final long LISTEN_KEY_MS = 60 * 60000L;
  static final Set<String> TYPES = Set.of("LIMIT", "MARKET", "STOP_LOSS", "STOP_LOSS_LIMIT", "TAKE_PROFIT",
      "TAKE_PROFIT_LIMIT", "LIMIT_MAKER");
  static final Set<String> TIFS = Set.of("GTC", "IOC", "FOK");
  private static final Pattern NUMBER = Pattern.compile("^([0-9]{1,20})(\\.[0-9]{1,20})?$");
  private static final Pattern INTEGER = Pattern.compile("^-?[0-9]{1,20}$");
  private static final Pattern CLIENT_ID = Pattern.compile("^[.A-Z:/a-z0-9_-]{1,36}$");
  private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  final Map<String, Sym> symbols = new LinkedHashMap<>();
  final Map<String, Account> accounts = new LinkedHashMap<>();
  final Map<String, ListenKey> listenKeys = new ConcurrentHashMap<>();
  final int depthLevels;
  Streams streams;

  private final List<Order> working = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private long nextOrderId = 1;
  private long nextListId = 1;
  private long nextTradeId = 1;
  private long lastFast;
  private long lastSlow;
  private long lastSweep;

  static final class Account {
    final String key;
    final String secret;
    final int makerBps;
    final int takerBps;
    final TreeMap<String, double[]> balances = new TreeMap<>();
    final List<Fill> fills = new ArrayList<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    long updateTime;

    Account(String key, String secret, int makerBps, int takerBps) {
      this.key = key;
      this.secret = secret;
      this.makerBps = makerBps;
      this.takerBps = takerBps;
    }
  }

  /** Funds set aside for working orders; the two legs of an OCO share one. */
  static final class Hold {
    String asset;
    double amount;
    double perUnit;
  }

  static final class OrderList {
    long id;
    String clientId;
    Order stop;
    Order limit;
    boolean done;
  }

  static final class Fill {
    long id;
    Order order;
    long price;
    long qty;
    double quoteQty;
    double commission;
    String commissionAsset;
    long time;
    boolean maker;
  }

  static final class Order {
    Account acct;
    Sym sym;
    long id;
    String clientId;
    String side;
    String type;
    String tif;
    long qty;
    long price;
    long stop;
    long iceberg;
    double quoteOrderQty;
    long executed;
    double cumQuote;
    String status = "NEW";
    long time;
    long updateTime;
    long workingTime = -1;
    boolean working;
    OrderList list;
    Hold hold;
    final List<Fill> fills = new ArrayList<>();

    boolean buy() { return "BUY".equals(side); }

    boolean limitType() { return type.equals("LIMIT") || type.equals("LIMIT_MAKER") || type.endsWith("_LIMIT"); }

    boolean stopType() { return type.startsWith("STOP_LOSS") || type.startsWith("TAKE_PROFIT"); }

    boolean open() { return "NEW".equals(status) || "PARTIALLY_FILLED".equals(status); }

    long left() { return qty - executed; }

    long listId() { return list == null ? -1 : list.id; }
  }

  static final class ListenKey {
    final String key;
    final Account acct;
    long expires;

    ListenKey(String key, Account acct, long expires) {
      this.key = key;
      this.acct = acct;
      this.expires = expires;
    }
  }

  Engine(int depthLevels) {
    this.depthLevels = depthLevels;
    // Order and trade ids differ from run to run, as the trade history keys fills by them
    long now = System.currentTimeMillis();
    nextOrderId = now % 1000000000L * 100;
    nextTradeId = now * 10;
  }

  // ---- data file

  /** Reads keys, balances, symbols and trades (format in the data file's head). */
  void load(BufferedReader in) throws IOException {
    Sym sym = null;
    long price = 0;
    String line;
    int no = 0;
    while ((line = in.readLine()) != null) {
      no++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\\s+");
      try {
        char c = f[0].charAt(0);
        if (sym != null && (Character.isDigit(c) || c == '-')) {
          price += Long.parseLong(f[1]);
          sym.addRow(Long.parseLong(f[0]), price, Long.parseLong(f[2]), f[3].equals("s"));
          continue;
        }
        switch (f[0]) {
          case "key":
            accounts.put(f[1], new Account(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])));
            break;
          case "balance": {
            Account a = accounts.get(f[1]);
            if (a == null) throw new IOException("unknown key");
            a.balances.put(f[2], new double[] {Double.parseDouble(f[3]), 0});
            break;
          }
          case "symbol":
            symbols.put(f[1], new Sym(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]));
            break;
          case "trades":
            sym = symbols.get(f[1]);
            if (sym == null) throw new IOException("trades for an unknown symbol");
            price = new BigDecimal(f[2]).divide(sym.tick, 0, RoundingMode.UNNECESSARY).longValueExact();
            break;
          default:
            throw new IOException("unknown line");
        }
      }
      catch (IOException | RuntimeException e) {
        throw new IOException("market data line " + no + ": " + e.getMessage() + ": " + line, e);
      }
    }
    for (Sym s : symbols.values())
      for (Account a : accounts.values()) {
        a.balances.computeIfAbsent(s.base, k -> new double[2]);
        a.balances.computeIfAbsent(s.quote, k -> new double[2]);
      }
  }

  void start(long origin, long historyMs) {
    for (Sym s : symbols.values()) {
      s.start(origin, historyMs);
      s.rebuild(Map.of(), Map.of(), depthLevels);
    }
    lastFast = lastSlow = lastSweep = origin;
  }

  // ---- the clock

  /** Publishes the trades due by now, matches the working orders, and sends the depth diffs. */
  void tick(long now) {
    for (Sym s : symbols.values()) {
      boolean changed = s.dirty;
      s.dirty = false;
      while (s.time(s.lastN + 1) <= now) {
        long n = ++s.lastN;
        s.addTrade(n);
        publish(s.lower + "@trade", s.tradeEvent(n, now));
        onTrade(s, n, now);
        changed = true;
      }
      if (changed && s.rebuild(ownLevels(s, true), ownLevels(s, false), depthLevels))
        publish(s.lower + "@bookTicker", s.bookTicker());
    }
    if (now - lastFast >= 100) {
      lastFast = now;
      for (Sym s : symbols.values()) {
        Map<String, Object> ev = s.depthEvent(s.fast, now);
        if (ev != null) publish(s.lower + "@depth@100ms", ev);
      }
    }
    if (now - lastSlow >= 1000) {
      lastSlow = now;
      for (Sym s : symbols.values()) {
        Map<String, Object> ev = s.depthEvent(s.slow, now);
        if (ev == null) continue;
        publish(s.lower + "@depth", ev);
        publish(s.lower + "@depth@1000ms", ev);
      }
    }
    if (now - lastSweep >= 5000) {
      lastSweep = now;
      for (ListenKey lk : new ArrayList<>(listenKeys.values())) {
        if (lk.expires > now) continue;
        listenKeys.remove(lk.key);
        publish(lk.key, Json.obj("e", "listenKeyExpired", "E", now, "listenKey", lk.key));
        if (streams != null) streams.dropListenKey(lk.key);
      }
    }
  }

  /**
   * The whole remaining quantity of an iceberg order is added to its level here. On the exchange,
   * only the visible iceberg part is shown in the book.
   */
  private Map<Long, Long> ownLevels(Sym s, boolean buy) {
    Map<Long, Long> m = new HashMap<>();
    for (Order o : working)
      if (o.sym == s && o.working && o.limitType() && o.buy() == buy) m.merge(o.price, o.left(), Long::sum);
    return m;
  }

  private void publish(String stream, Map<String, Object> data) {
    if (streams != null) streams.publish(stream, data);
  }

  private void emit(Account a, Map<String, Object> ev) {
    for (ListenKey lk : listenKeys.values()) if (lk.acct == a) publish(lk.key, ev);
  }

  // ---- matching

  private boolean triggered(Order o, long p) {
    boolean stopLoss = o.type.startsWith("STOP_LOSS");
    if (o.buy()) return stopLoss ? p >= o.stop : p <= o.stop;
    return stopLoss ? p <= o.stop : p >= o.stop;
  }

  private boolean marketable(Order o, long[] top) {
    return o.buy() ? o.price >= top[1] : o.price <= top[0];
  }

  /** Trade n of the replay against the working orders of its symbol, oldest first. */
  private void onTrade(Sym s, long n, long now) {
    long p = s.price(n);
    long q = s.qty(n);
    boolean m = s.maker(n);
    long[] top = s.top(n);
    for (Order o : new ArrayList<>(working)) {
      if (o.sym != s || !o.open()) continue;
      if (!o.working) {
        if (!triggered(o, p)) continue;
        o.working = true;
        o.workingTime = now;
        s.dirty = true;
        if (o.list != null) endOtherLeg(o, "EXPIRED", null, now);
        if (!o.limitType()) {
          marketFill(o, top, now);
        }
        else if (marketable(o, top)) {
          fill(o, o.left(), o.buy() ? top[1] : top[0], false, now);
        }
        else if (!"GTC".equals(o.tif)) {
          expire(o, now);
        }
        continue;
      }
      if (!o.limitType()) continue;
      // Once a replayed trade prints through its price, a resting order fills in full, whatever
      // the trade's size. On the exchange, a fill needs matching volume from a counterparty.
      if (o.buy() ? p < o.price : p > o.price) {
        fill(o, o.left(), o.price, true, now);
      }
      else if (p == o.price && q > 0 && (o.buy() == m)) {
        long f = Math.min(o.left(), q);
        q -= f;
        fill(o, f, o.price, true, now);
      }
    }
  }

  /** A market fill of the whole order at the best price; a buy short of funds expires. */
  private void marketFill(Order o, long[] top, long now) {
    long px = o.buy() ? top[1] : top[0];
    if (o.buy()) {
      double cost = o.sym.q(o.left()) * o.sym.p(px);
      double have = (o.hold == null ? 0 : o.hold.amount) + bal(o.acct, o.sym.quote)[0];
      if (cost > have + 1e-9) {
        expire(o, now);
        return;
      }
    }
    fill(o, o.left(), px, false, now);
  }

  private void fill(Order o, long steps, long px, boolean maker, long now) {
    Account a = o.acct;
    Sym s = o.sym;
    double q = s.q(steps);
    double quote = round8(q * s.p(px));
    double rate = (maker ? a.makerBps : a.takerBps) / 10000.0;
    Fill f = new Fill();
    if (o.buy()) {
      release(o, round8(q * (o.hold == null ? 0 : o.hold.perUnit)));
      bal(a, s.quote)[0] = round8(bal(a, s.quote)[0] - quote);
      f.commission = round8(q * rate);
      f.commissionAsset = s.base;
      bal(a, s.base)[0] = round8(bal(a, s.base)[0] + q - f.commission);
    }
    else {
      release(o, q);
      bal(a, s.base)[0] = round8(bal(a, s.base)[0] - q);
      f.commission = round8(quote * rate);
      f.commissionAsset = s.quote;
      bal(a, s.quote)[0] = round8(bal(a, s.quote)[0] + quote - f.commission);
    }
    f.id = nextTradeId++;
    f.order = o;
    f.price = px;
    f.qty = steps;
    f.quoteQty = quote;
    f.time = now;
    f.maker = maker;
    a.fills.add(f);
    o.fills.add(f);
    o.executed += steps;
    o.cumQuote = round8(o.cumQuote + quote);
    o.updateTime = now;
    o.status = o.executed >= o.qty ? "FILLED" : "PARTIALLY_FILLED";
    s.dirty = true;
    if (!o.open()) finish(o);
    emit(a, report(o, "TRADE", f, null, now));
    if (o.list != null) endOtherLeg(o, "EXPIRED", null, now);
    emitBalances(a, now, s.base, s.quote);
  }

  /** Moves up to amount of the order's hold from locked back to free. */
  private void release(Order o, double amount) {
    Hold h = o.hold;
    if (h == null) return;
    double r = Math.min(h.amount, amount);
    if (r <= 0) return;
    double[] b = bal(o.acct, h.asset);
    b[0] = round8(b[0] + r);
    b[1] = round8(b[1] - r);
    h.amount = round8(h.amount - r);
  }

  /** Takes a closed order off the book; its hold goes back once no working order shares it. */
  private void finish(Order o) {
    working.remove(o);
    o.sym.dirty = true;
    if (o.hold == null) return;
    for (Order x : working) if (x.hold == o.hold) return;
    release(o, o.hold.amount);
  }

  private void expire(Order o, long now) {
    o.status = "EXPIRED";
    o.updateTime = now;
    finish(o);
    emit(o.acct, report(o, "EXPIRED", null, null, now));
    if (o.list != null) endOtherLeg(o, "EXPIRED", null, now);
    if (o.hold != null) emitBalances(o.acct, now, o.hold.asset);
  }

  /** Ends the other leg of o's OCO (EXPIRED on a fill or trigger, CANCELED on a cancel) and the list. */
  private void endOtherLeg(Order o, String status, String cancelId, long now) {
    OrderList l = o.list;
    if (l.done) return;
    Order other = l.stop == o ? l.limit : l.stop;
    if (other.open()) {
      other.status = status;
      other.updateTime = now;
      finish(other);
      emit(other.acct, report(other, status, null, cancelId, now));
    }
    l.done = true;
    emit(o.acct, listStatus(l, now));
  }

  // ---- balances

  static double round8(double v) { return Math.round(v * 1e8) / 1e8; }

  private double[] bal(Account a, String asset) {
    return a.balances.computeIfAbsent(asset, k -> new double[2]);
  }

  private void lock(Account a, Hold h) {
    double[] b = bal(a, h.asset);
    b[0] = round8(b[0] - h.amount);
    b[1] = round8(b[1] + h.amount);
  }

  private void emitBalances(Account a, long now, String... assets) {
    a.updateTime = now;
    List<Object> l = new ArrayList<>();
    for (String asset : new LinkedHashSet<>(List.of(assets))) {
      double[] b = bal(a, asset);
      l.add(Json.obj("a", asset, "f", Sym.fmt(b[0]), "l", Sym.fmt(b[1])));
    }
    emit(a, Json.obj("e", "outboundAccountPosition", "E", now, "u", now, "B", l));
  }

  // ---- events and answers

  private Map<String, Object> report(Order o, String exec, Fill f, String cancelId, long now) {
    Sym s = o.sym;
    Map<String, Object> m = Json.obj("e", "executionReport", "E", now, "s", s.name,
        "c", cancelId != null ? cancelId : o.clientId, "S", o.side, "o", o.type, "f", o.tif,
        "q", s.fmtQ(o.qty), "p", s.fmtP(o.price), "P", s.fmtP(o.stop), "F", s.fmtQ(o.iceberg), "g", o.listId(),
        "C", cancelId != null ? o.clientId : "", "x", exec, "X", o.status,
        "r", "EXPIRED".equals(exec) && o.working && !o.limitType() ? "INSUFFICIENT_BALANCES" : "NONE",
        "i", o.id, "l", s.fmtQ(f == null ? 0 : f.qty), "z", s.fmtQ(o.executed), "L", s.fmtP(f == null ? 0 : f.price),
        "n", Sym.fmt(f == null ? 0 : f.commission), "N", f == null ? null : f.commissionAsset,
        "T", f == null ? now : f.time, "t", f == null ? -1 : f.id, "I", o.id * 2 + o.fills.size(),
        "w", o.open() && o.working, "m", f != null && f.maker, "M", false, "O", o.time,
        "Z", Sym.fmt(o.cumQuote), "Y", Sym.fmt(f == null ? 0 : f.quoteQty), "Q", Sym.fmt(o.quoteOrderQty));
    if (o.workingTime >= 0) m.put("W", o.workingTime);
    m.put("V", "NONE");
    return m;
  }

  private Map<String, Object> listStatus(OrderList l, long now) {
    Order o = l.limit;
    List<Object> legs = List.of(Json.obj("s", o.sym.name, "i", l.stop.id, "c", l.stop.clientId),
        Json.obj("s", o.sym.name, "i", l.limit.id, "c", l.limit.clientId));
    return Json.obj("e", "listStatus", "E", now, "s", o.sym.name, "g", l.id, "c", "OCO",
        "l", l.done ? "ALL_DONE" : "EXEC_STARTED", "L", l.done ? "ALL_DONE" : "EXECUTING", "r", "NONE",
        "C", l.clientId, "T", now, "O", legs);
  }

  private Map<String, Object> result(Order o, long transactTime, boolean full) {
    Sym s = o.sym;
    Map<String, Object> m = Json.obj("symbol", s.name, "orderId", o.id, "orderListId", o.listId(),
        "clientOrderId", o.clientId, "transactTime", transactTime, "price", s.fmtP(o.price),
        "origQty", s.fmtQ(o.qty), "executedQty", s.fmtQ(o.executed), "cummulativeQuoteQty", Sym.fmt(o.cumQuote),
        "status", o.status, "timeInForce", o.tif, "type", o.type, "side", o.side);
    if (o.stopType()) m.put("stopPrice", s.fmtP(o.stop));
    if (o.iceberg > 0) m.put("icebergQty", s.fmtQ(o.iceberg));
    if (o.workingTime >= 0) m.put("workingTime", o.workingTime);
    m.put("selfTradePreventionMode", "NONE");
    if (full) {
      List<Object> fills = new ArrayList<>();
      for (Fill f : o.fills)
        fills.add(Json.obj("price", s.fmtP(f.price), "qty", s.fmtQ(f.qty), "commission", Sym.fmt(f.commission),
            "commissionAsset", f.commissionAsset, "tradeId", f.id));
      m.put("fills", fills);
    }
    return m;
  }

  private Map<String, Object> orderJson(Order o) {
    Sym s = o.sym;
    return Json.obj("symbol", s.name, "orderId", o.id, "orderListId", o.listId(), "clientOrderId", o.clientId,
        "price", s.fmtP(o.price), "origQty", s.fmtQ(o.qty), "executedQty", s.fmtQ(o.executed),
        "cummulativeQuoteQty", Sym.fmt(o.cumQuote), "status", o.status, "timeInForce", o.tif, "type", o.type,
        "side", o.side, "stopPrice", s.fmtP(o.stop), "icebergQty", s.fmtQ(o.iceberg), "time", o.time,
        "updateTime", o.updateTime, "isWorking", o.working, "workingTime", o.workingTime,
        "origQuoteOrderQty", Sym.fmt(o.quoteOrderQty), "selfTradePreventionMode", "NONE");
  }

  // ---- parameters

  static String opt(Map<String, String> p, String name) {
    String v = p.get(name);
    return v == null || v.isEmpty() ? null : v;
  }

  static String mandatory(Map<String, String> p, String name) throws ApiError {
    String v = opt(p, name);
    if (v == null) throw new ApiError(-1102, "Mandatory parameter '" + name + "' was not sent, was empty/null, or malformed.");
    return v;
  }

  static void notRequired(Map<String, String> p, String name) throws ApiError {
    if (opt(p, name) != null) throw new ApiError(-1106, "Parameter '" + name + "' sent when not required.");
  }

  static BigDecimal decimal(Map<String, String> p, String name) throws ApiError {
    String v = opt(p, name);
    if (v == null) return null;
    if (!NUMBER.matcher(v).matches())
      throw new ApiError(-1100, "Illegal characters found in parameter '" + name + "'; legal range is '^([0-9]{1,20})(\\.[0-9]{1,20})?$'.");
    return new BigDecimal(v);
  }

  static Long integer(Map<String, String> p, String name) throws ApiError {
    String v = opt(p, name);
    if (v == null) return null;
    if (!INTEGER.matcher(v).matches())
      throw new ApiError(-1100, "Illegal characters found in parameter '" + name + "'; legal range is '^[0-9]{1,20}$'.");
    return Long.parseLong(v);
  }

  static int limit(Map<String, String> p, int def, int max) throws ApiError {
    Long l = integer(p, "limit");
    if (l == null) return def;
    if (l <= 0) throw new ApiError(-1100, "Illegal characters found in parameter 'limit'; legal range is '^[0-9]{1,20}$'.");
    return (int)Math.min(l, max);
  }

  Sym symbol(Map<String, String> p) throws ApiError {
    Sym s = symbols.get(mandatory(p, "symbol").toUpperCase());
    if (s == null) throw new ApiError(-1121, "Invalid symbol.");
    return s;
  }

  private long priceTicks(Sym s, BigDecimal v) throws ApiError {
    if (v.compareTo(s.minPrice) < 0 || v.compareTo(s.maxPrice) > 0 || v.remainder(s.tick).signum() != 0)
      throw new ApiError(-1013, "Filter failure: PRICE_FILTER");
    return v.divide(s.tick, 0, RoundingMode.UNNECESSARY).longValueExact();
  }

  private long qtySteps(Sym s, BigDecimal v) throws ApiError {
    if (v.compareTo(s.minQty) < 0 || v.compareTo(s.maxQty) > 0 || v.subtract(s.minQty).remainder(s.step).signum() != 0)
      throw new ApiError(-1013, "Filter failure: LOT_SIZE");
    return v.divide(s.step, 0, RoundingMode.UNNECESSARY).longValueExact();
  }

  private String clientId(Account a, Map<String, String> p, String name) throws ApiError {
    String id = opt(p, name);
    if (id == null) return newId(22);
    if (!CLIENT_ID.matcher(id).matches())
      throw new ApiError(-1100, "Illegal characters found in parameter '" + name + "'; legal range is '^[\\.A-Z\\:/a-z0-9_-]{1,36}$'.");
    for (Order o : working) if (o.acct == a && o.clientId.equals(id)) throw new ApiError(-2010, "Duplicate order sent.");
    return id;
  }

  String newId(int len) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
    return sb.toString();
  }

  private static String side(Map<String, String> p) throws ApiError {
    String side = mandatory(p, "side");
    if (!side.equals("BUY") && !side.equals("SELL"))
      throw new ApiError(-1100, "Illegal characters found in parameter 'side'; legal range is 'BUY, SELL'.");
    return side;
  }

  private static String tif(Map<String, String> p, String name) throws ApiError {
    String tif = mandatory(p, name);
    if (!TIFS.contains(tif)) throw new ApiError(-1115, "Invalid timeInForce.");
    return tif;
  }

  private void checkFunds(Account a, String asset, double need) throws ApiError {
    if (bal(a, asset)[0] + 1e-9 < need) throw new ApiError(-2010, "Account has insufficient balance for requested action.");
  }

  // ---- REST calls (holding the lock)

  Map<String, Object> newOrder(Account a, Map<String, String> p, long now) throws ApiError {
    Sym s = symbol(p);
    String side = side(p);
    String type = mandatory(p, "type");
    if (!TYPES.contains(type)) throw new ApiError(-1116, "Invalid orderType.");
    if (!s.orderTypes.contains(type)) throw new ApiError(-1013, "Order type not supported for this symbol.");
    Order o = new Order();
    o.acct = a;
    o.sym = s;
    o.side = side;
    o.type = type;
    boolean needsTif = type.equals("LIMIT") || type.endsWith("_LIMIT");
    if (needsTif) o.tif = tif(p, "timeInForce");
    else { notRequired(p, "timeInForce"); o.tif = "GTC"; }

    if (o.limitType()) { mandatory(p, "price"); o.price = priceTicks(s, decimal(p, "price")); }
    else notRequired(p, "price");
    if (o.stopType()) { mandatory(p, "stopPrice"); o.stop = priceTicks(s, decimal(p, "stopPrice")); }
    else notRequired(p, "stopPrice");

    long[] top = s.top();
    long last = s.price(s.lastN);
    BigDecimal quoteQty = null;
    if (type.equals("MARKET")) {
      if (opt(p, "quantity") != null && opt(p, "quoteOrderQty") != null) notRequired(p, "quoteOrderQty");
      if (opt(p, "quantity") == null && opt(p, "quoteOrderQty") == null)
        throw new ApiError(-1102, "Param 'quantity' or 'quoteOrderQty' must be sent, but both were empty/null!");
      quoteQty = decimal(p, "quoteOrderQty");
    }
    else {
      mandatory(p, "quantity");
      notRequired(p, "quoteOrderQty");
    }
    if (quoteQty != null) {
      // The quote amount is turned into a base quantity up front at the current best price,
      // rounded down to the step. On the exchange, quoteOrderQty spends quote against the book's
      // liquidity as the order fills.
      BigDecimal px = s.tick.multiply(BigDecimal.valueOf(side.equals("BUY") ? top[1] : top[0]));
      BigDecimal q = quoteQty.divide(px, 20, RoundingMode.DOWN);
      q = q.subtract(s.minQty).divide(s.step, 0, RoundingMode.DOWN).multiply(s.step).add(s.minQty);
      o.quoteOrderQty = quoteQty.doubleValue();
      o.qty = qtySteps(s, q);
    }
    else o.qty = qtySteps(s, decimal(p, "quantity"));

    if (opt(p, "icebergQty") != null) {
      if (!o.limitType()) notRequired(p, "icebergQty");
      if (!"GTC".equals(o.tif)) throw new ApiError(-2010, "Iceberg orders must be GTC.");
      long ice = qtySteps(s, decimal(p, "icebergQty"));
      if (ice >= o.qty) throw new ApiError(-1013, "Filter failure: ICEBERG_PARTS");
      o.iceberg = ice;
    }
    String resp = opt(p, "newOrderRespType");
    if (resp == null) resp = type.equals("MARKET") || type.equals("LIMIT") ? "FULL" : "ACK";
    if (!Set.of("ACK", "RESULT", "FULL").contains(resp))
      throw new ApiError(-1100, "Illegal characters found in parameter 'newOrderRespType'; legal range is 'ACK, RESULT, FULL'.");

    boolean buy = o.buy();
    long refPrice = o.limitType() ? o.price : o.stopType() ? o.stop : buy ? top[1] : top[0];
    if (s.q(o.qty) * s.p(refPrice) < s.minNotional.doubleValue() - 1e-12)
      throw new ApiError(-1013, "Filter failure: MIN_NOTIONAL");
    if (type.equals("LIMIT_MAKER") && marketable(o, top))
      throw new ApiError(-2010, "Order would immediately match and take.");
    if (o.stopType() && triggered(o, last))
      throw new ApiError(-2010, "Stop price would trigger immediately.");
    String asset = buy ? s.quote : s.base;
    double need = buy ? round8(s.q(o.qty) * s.p(refPrice)) : s.q(o.qty);
    checkFunds(a, asset, need);
    o.clientId = clientId(a, p, "newClientOrderId");

    o.id = nextOrderId++;
    o.time = o.updateTime = now;
    a.orders.put(o.id, o);
    if (!type.equals("MARKET")) {
      o.hold = new Hold();
      o.hold.asset = asset;
      o.hold.amount = need;
      o.hold.perUnit = buy ? s.p(refPrice) : 1;
      lock(a, o.hold);
      o.working = !o.stopType();
      if (o.working) o.workingTime = now;
      working.add(o);
      s.dirty = true;
    }
    else {
      o.working = true;
      o.workingTime = now;
    }
    emit(a, report(o, "NEW", null, null, now));
    if (o.hold != null) emitBalances(a, now, asset);

    if (type.equals("MARKET")) fill(o, o.qty, buy ? top[1] : top[0], false, now);
    else if (type.equals("LIMIT")) {
      // A marketable LIMIT fills its whole quantity at the opposite best price, whatever its time
      // in force. On the exchange, it takes only the depth available at or better than its price,
      // so an IOC can leave an expired remainder and an FOK can be rejected.
      if (marketable(o, top)) fill(o, o.qty, buy ? top[1] : top[0], false, now);
      else if (!o.tif.equals("GTC")) expire(o, now);
    }

    if (resp.equals("ACK"))
      return Json.obj("symbol", s.name, "orderId", o.id, "orderListId", -1, "clientOrderId", o.clientId, "transactTime", now);
    return result(o, now, resp.equals("FULL"));
  }

  Map<String, Object> newOco(Account a, Map<String, String> p, long now) throws ApiError {
    Sym s = symbol(p);
    String side = side(p);
    if (!s.orderTypes.contains("LIMIT_MAKER")) throw new ApiError(-1013, "OCO orders are not supported for this symbol.");
    mandatory(p, "quantity");
    mandatory(p, "price");
    mandatory(p, "stopPrice");
    long qty = qtySteps(s, decimal(p, "quantity"));
    long price = priceTicks(s, decimal(p, "price"));
    long stop = priceTicks(s, decimal(p, "stopPrice"));
    long stopLimit = 0;
    String stopTif = "GTC";
    if (opt(p, "stopLimitPrice") != null) {
      stopLimit = priceTicks(s, decimal(p, "stopLimitPrice"));
      stopTif = tif(p, "stopLimitTimeInForce");
    }
    else {
      notRequired(p, "stopLimitTimeInForce");
      notRequired(p, "stopIcebergQty");
    }
    String stopType = stopLimit > 0 ? "STOP_LOSS_LIMIT" : "STOP_LOSS";
    if (!s.orderTypes.contains(stopType)) throw new ApiError(-1013, "Order type not supported for this symbol.");
    long limitIce = opt(p, "limitIcebergQty") == null ? 0 : qtySteps(s, decimal(p, "limitIcebergQty"));
    long stopIce = opt(p, "stopIcebergQty") == null ? 0 : qtySteps(s, decimal(p, "stopIcebergQty"));
    if ((limitIce > 0 && limitIce >= qty) || (stopIce > 0 && stopIce >= qty))
      throw new ApiError(-1013, "Filter failure: ICEBERG_PARTS");
    if (stopIce > 0 && !"GTC".equals(stopTif)) throw new ApiError(-2010, "Iceberg orders must be GTC.");
    double minN = s.minNotional.doubleValue() - 1e-12;
    if (s.q(qty) * s.p(price) < minN || s.q(qty) * s.p(stopLimit > 0 ? stopLimit : stop) < minN)
      throw new ApiError(-1013, "Filter failure: MIN_NOTIONAL");
    String resp = opt(p, "newOrderRespType");
    if (resp == null) resp = "ACK";
    if (!Set.of("ACK", "RESULT", "FULL").contains(resp))
      throw new ApiError(-1100, "Illegal characters found in parameter 'newOrderRespType'; legal range is 'ACK, RESULT, FULL'.");

    boolean buy = side.equals("BUY");
    long last = s.price(s.lastN);
    if (buy ? !(price < last && stop > last) : !(price > last && stop < last))
      throw new ApiError(-2010, "The relationship of the prices for the orders is not correct.");
    String asset = buy ? s.quote : s.base;
    double perUnit = buy ? s.p(Math.max(price, stopLimit > 0 ? stopLimit : stop)) : 1;
    double need = round8(s.q(qty) * perUnit);
    checkFunds(a, asset, need);
    String listClientId = opt(p, "listClientOrderId");
    if (listClientId == null) listClientId = newId(22);
    else if (!CLIENT_ID.matcher(listClientId).matches())
      throw new ApiError(-1100, "Illegal characters found in parameter 'listClientOrderId'; legal range is '^[\\.A-Z\\:/a-z0-9_-]{1,36}$'.");
    String stopId = clientId(a, p, "stopClientOrderId");
    String limitId = clientId(a, p, "limitClientOrderId");
    if (stopId.equals(limitId)) throw new ApiError(-2010, "Duplicate order sent.");

    Hold h = new Hold();
    h.asset = asset;
    h.amount = need;
    h.perUnit = perUnit;
    OrderList l = new OrderList();
    l.id = nextListId++;
    l.clientId = listClientId;
    l.stop = new Order();
    l.limit = new Order();
    for (Order o : new Order[] {l.stop, l.limit}) {
      o.acct = a;
      o.sym = s;
      o.side = side;
      o.qty = qty;
      o.list = l;
      o.hold = h;
      o.id = nextOrderId++;
      o.time = o.updateTime = now;
      a.orders.put(o.id, o);
      working.add(o);
    }
    l.stop.type = stopType;
    l.stop.clientId = stopId;
    l.stop.stop = stop;
    l.stop.price = stopLimit;
    l.stop.tif = stopTif;
    l.stop.iceberg = stopIce;
    l.limit.type = "LIMIT_MAKER";
    l.limit.clientId = limitId;
    l.limit.price = price;
    l.limit.tif = "GTC";
    l.limit.iceberg = limitIce;
    l.limit.working = true;
    l.limit.workingTime = now;
    lock(a, h);
    s.dirty = true;
    emit(a, report(l.stop, "NEW", null, null, now));
    emit(a, report(l.limit, "NEW", null, null, now));
    emit(a, listStatus(l, now));
    emitBalances(a, now, asset);

    List<Object> orders = new ArrayList<>();
    List<Object> reports = new ArrayList<>();
    for (Order o : new Order[] {l.stop, l.limit}) {
      orders.add(Json.obj("symbol", s.name, "orderId", o.id, "clientOrderId", o.clientId));
      reports.add(result(o, now, false));
    }
    return Json.obj("orderListId", l.id, "contingencyType", "OCO", "listStatusType", "EXEC_STARTED",
        "listOrderStatus", "EXECUTING", "listClientOrderId", l.clientId, "transactionTime", now, "symbol", s.name,
        "orders", orders, "orderReports", reports);
  }

  Map<String, Object> cancelOrder(Account a, Map<String, String> p, long now) throws ApiError {
    Sym s = symbol(p);
    Long id = integer(p, "orderId");
    String orig = opt(p, "origClientOrderId");
    if (id == null && orig == null)
      throw new ApiError(-1102, "Param 'origClientOrderId' or 'orderId' must be sent, but both were empty/null!");
    Order o = null;
    if (id != null) o = a.orders.get(id);
    else for (Order x : a.orders.values()) if (x.clientId.equals(orig) && (o == null || x.open())) o = x;
    if (o == null || o.sym != s || !o.open() || (orig != null && !o.clientId.equals(orig)))
      throw new ApiError(-2011, "Unknown order sent.");
    String cancelId = opt(p, "newClientOrderId");
    if (cancelId == null) cancelId = newId(22);
    o.status = "CANCELED";
    o.updateTime = now;
    finish(o);
    emit(a, report(o, "CANCELED", null, cancelId, now));
    if (o.list != null) endOtherLeg(o, "CANCELED", newId(22), now);
    if (o.hold != null) emitBalances(a, now, o.hold.asset);
    return Json.obj("symbol", s.name, "origClientOrderId", o.clientId, "orderId", o.id, "orderListId", o.listId(),
        "clientOrderId", cancelId, "transactTime", now, "price", s.fmtP(o.price), "origQty", s.fmtQ(o.qty),
        "executedQty", s.fmtQ(o.executed), "cummulativeQuoteQty", Sym.fmt(o.cumQuote), "status", o.status,
        "timeInForce", o.tif, "type", o.type, "side", o.side, "selfTradePreventionMode", "NONE");
  }

  List<Object> openOrders(Account a, Map<String, String> p) throws ApiError {
    Sym s = opt(p, "symbol") == null ? null : symbol(p);
    List<Object> l = new ArrayList<>();
    for (Order o : a.orders.values()) if (o.open() && (s == null || o.sym == s)) l.add(orderJson(o));
    return l;
  }

  List<Object> myTrades(Account a, Map<String, String> p) throws ApiError {
    Sym s = symbol(p);
    Long orderId = integer(p, "orderId");
    Long start = integer(p, "startTime");
    Long end = integer(p, "endTime");
    Long fromId = integer(p, "fromId");
    int limit = limit(p, 500, 1000);
    List<Fill> sel = new ArrayList<>();
    for (Fill f : a.fills) {
      if (f.order.sym != s) continue;
      if (orderId != null && f.order.id != orderId) continue;
      if (fromId != null && f.id < fromId) continue;
      if (start != null && f.time < start) continue;
      if (end != null && f.time > end) continue;
      sel.add(f);
    }
    // without a starting point the most recent trades are answered
    if (fromId == null && start == null && sel.size() > limit) sel = sel.subList(sel.size() - limit, sel.size());
    List<Object> l = new ArrayList<>();
    for (Fill f : sel) {
      if (l.size() >= limit) break;
      Order o = f.order;
      l.add(Json.obj("symbol", s.name, "id", f.id, "orderId", o.id, "orderListId", o.listId(), "price", s.fmtP(f.price),
          "qty", s.fmtQ(f.qty), "quoteQty", Sym.fmt(f.quoteQty), "commission", Sym.fmt(f.commission),
          "commissionAsset", f.commissionAsset, "time", f.time, "isBuyer", o.buy(), "isMaker", f.maker,
          "isBestMatch", true));
    }
    return l;
  }

  Map<String, Object> account(Account a, long now) {
    List<Object> l = new ArrayList<>();
    for (Map.Entry<String, double[]> e : a.balances.entrySet())
      l.add(Json.obj("asset", e.getKey(), "free", Sym.fmt(e.getValue()[0]), "locked", Sym.fmt(e.getValue()[1])));
    String maker = Sym.fmt(a.makerBps / 10000.0), taker = Sym.fmt(a.takerBps / 10000.0);
    // The permission flags and the zero buyer and seller commissions are fixed values here. On the
    // exchange, they reflect the account's actual permissions and rates.
    return Json.obj("makerCommission", a.makerBps, "takerCommission", a.takerBps, "buyerCommission", 0,
        "sellerCommission", 0,
        "commissionRates", Json.obj("maker", maker, "taker", taker, "buyer", Sym.fmt(0), "seller", Sym.fmt(0)),
        "canTrade", true, "canWithdraw", false, "canDeposit", false, "brokered", false,
        "requireSelfTradePrevention", false, "preventSor", false, "updateTime", a.updateTime,
        // the service reads the account type as "type"; the exchange's own name for it is accountType
        "accountType", "SPOT", "type", "SPOT", "balances", l, "permissions", List.of("SPOT"));
  }

  /** A listen key for the account: its active one, extended, or a new one. */
  String listenKey(Account a, long now) {
    for (ListenKey lk : listenKeys.values()) {
      if (lk.acct != a) continue;
      lk.expires = now + LISTEN_KEY_MS;
      return lk.key;
    }
    ListenKey lk = new ListenKey(newId(60), a, now + LISTEN_KEY_MS);
    listenKeys.put(lk.key, lk);
    return lk.key;
  }

  void keepAlive(Account a, Map<String, String> p, long now) throws ApiError {
    ListenKey lk = listenKeys.get(mandatory(p, "listenKey"));
    if (lk == null || lk.acct != a) throw new ApiError(-1125, "This listenKey does not exist.");
    lk.expires = now + LISTEN_KEY_MS;
  }

  void closeListenKey(Account a, Map<String, String> p) throws ApiError {
    String key = mandatory(p, "listenKey");
    ListenKey lk = listenKeys.get(key);
    if (lk == null || lk.acct != a) throw new ApiError(-1125, "This listenKey does not exist.");
    listenKeys.remove(key);
    if (streams != null) streams.dropListenKey(key);
  }
}
