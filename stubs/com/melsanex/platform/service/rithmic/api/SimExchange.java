// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

import com.melsanex.platform.service.rithmic.api.SimData.AccountDef;
import com.melsanex.platform.service.rithmic.api.SimData.Contract;
import com.melsanex.platform.service.rithmic.api.SimData.Day;
import com.melsanex.platform.service.rithmic.api.SimData.PrintSink;
import com.melsanex.platform.service.rithmic.api.SimData.Product;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static com.melsanex.platform.service.rithmic.api.RConstants.*;

/**
 * The simulated exchange shared by all REngine sessions of one data file: a live market per
 * product that replays the data's trade prints (one print every rithmic.sim.interval ms on
 * average, default 200; 0 stops the market) with a book kept around them, the recorded live
 * prints (history after the start; before it, the prints mapped onto past trading days), and the
 * accounts with their orders, fills and positions. Everything runs on one thread, the exchange
 * thread; answers go to the sessions, which call their callbacks from their own threads.
 */
final class SimExchange {
  static final int DEPTH = 10;
  /** Time between an order's acknowledgement and its meeting the market, as across a network. */
  static final long ORDER_LATENCY_MS = 25;
  /** Most ticks in one answer to replayTicks; the caller asks again from the last one. */
  static final int MAX_TICKS = 10000;
  /** Most live prints kept per product; the older half is dropped when full. */
  static final int MAX_LIVE_PRINTS = 500000;

  private static final Map<String, SimExchange> exchanges = new HashMap<>();

  /** The exchange of the data file named by rithmic.sim.data (or the bundled data), started on first use. */
  static synchronized SimExchange get() throws IOException {
    String key = System.getProperty("rithmic.sim.data", "");
    SimExchange e = exchanges.get(key);
    if (e == null) {
      e = new SimExchange(SimData.load());
      exchanges.put(key, e);
    }
    return e;
  }

  final SimData data;
  final List<REngine> sessions = new CopyOnWriteArrayList<>();
  private final ScheduledExecutorService thread;
  private final long interval;
  private final Map<String, Market> markets = new LinkedHashMap<>();
  private final Map<String, Account> accounts = new LinkedHashMap<>();
  private final Map<String, Order> orders = new HashMap<>();
  private final List<Order> working = new ArrayList<>();
  private long nextOrderNum, nextExchOrdId, nextReportId = 1, nextStep = 1;

  private SimExchange(SimData data) {
    this.data = data;
    interval = Long.getLong("rithmic.sim.interval", 200L);
    thread = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "Simulated exchange");
      t.setDaemon(true);
      return t;
    });
    long now = System.currentTimeMillis();
    // Order numbers differ from run to run
    nextOrderNum = now / 1000 % 100000000L * 10;
    nextExchOrdId = now % 1000000000L * 100;
    // Report (and so fill) ids too, as the trade history keys fills by them
    nextReportId = now * 10;
    for (AccountDef a : data.accounts.values()) accounts.put(a.id, new Account(a));
    for (Product p : data.products.values()) markets.put(p.root, new Market(p, now));
    if (interval > 0) {
      for (Market m : markets.values()) m.schedule();
    }
    thread.scheduleWithFixedDelay(this::updateOpenPnl, 1, 1, TimeUnit.SECONDS);
  }

  /** Runs a task on the exchange thread. */
  void post(Runnable r) {
    thread.execute(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    });
  }

  void postLater(Runnable r, long ms) {
    thread.schedule(() -> {
      try {
        r.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }, ms, TimeUnit.MILLISECONDS);
  }

  // ---------------------------------------------------------------- Market

  /** What one print changed in a product's market, in ticks of the product. */
  static final class Step {
    Product product;
    long time, batch;
    int price, size, trades;
    boolean buy;
    long volume;
    int bid, bidSize, ask, askSize;
    boolean bidChanged, askChanged;
    int[] bidLevels, bidSizes, askLevels, askSizes;
    int open, high, low, prevClose;
    boolean openChanged, highChanged, lowChanged, newSession;
  }

  /** Live market of one product. */
  final class Market {
    final Product p;
    final Random rnd;
    int dataDay, index, shift;
    int bid, ask;
    final int[] bidSizes = new int[DEPTH], askSizes = new int[DEPTH];
    int last, lastSize;
    boolean lastBuy;
    long lastTime;
    LocalDate session;
    int open, high, low, prevClose, trades;
    long volume;
    // Recorded live prints
    long liveStart;
    long[] times = new long[4096];
    int[] ticks = new int[4096], sizes = new int[4096];
    boolean[] buys = new boolean[4096];
    int count;

    Market(Product p, long now) {
      this.p = p;
      rnd = new Random(p.root.hashCode() * 31L + now);
      liveStart = now;
      lastTime = now;
      session = SimData.tradeDate(now);
      int k = SimData.dayIndex(session);
      dataDay = k % p.days.size();
      shift = data.shift(p, k);
      Day d = p.days.get(dataDay);
      long start = SimData.sessionStart(session);
      while (index < d.count && start + d.secs[index] * 1000L < now) index++;
      // Previous close and today's session so far, from the mapped prints
      LocalDate prev = SimData.previousTradeDate(session);
      int[] close = {0};
      data.mappedPrints(p, SimData.sessionStart(prev), SimData.sessionEnd(prev), (t, tk, sz, b) -> close[0] = tk);
      prevClose = close[0] != 0 ? close[0] : d.startTicks + shift;
      last = prevClose;
      data.mappedPrints(p, start, now, (t, tk, sz, b) -> {
        if (trades == 0) open = high = low = tk;
        high = Math.max(high, tk);
        low = Math.min(low, tk);
        volume += sz;
        trades++;
        last = tk;
        lastSize = sz;
        lastBuy = b;
      });
      ask = lastBuy ? last : last + 1;
      bid = ask - 1;
      for (int i = 0; i < DEPTH; i++) {
        bidSizes[i] = fresh(i);
        askSizes[i] = fresh(i);
      }
    }

    void schedule() {
      long delay = Math.max(1, Math.round(interval * (0.5 + rnd.nextDouble())));
      thread.schedule(() -> {
        try {
          step();
        } catch (Throwable t) {
          t.printStackTrace();
        }
        schedule();
      }, delay, TimeUnit.MILLISECONDS);
    }

    /** A resting size for book level i, from the data's book profile. */
    int fresh(int i) {
      int base = p.book[Math.min(i, p.book.length - 1)];
      return Math.max(1, (int) Math.round(base * (0.6 + 0.8 * rnd.nextDouble())));
    }

    /** Moves the best ask to price, dropping the levels taken or adding new ones. */
    void moveAsk(int price) {
      int k = price - ask;
      if (k > 0) {
        for (int i = 0; i < DEPTH; i++) askSizes[i] = i + k < DEPTH ? askSizes[i + k] : fresh(i);
      } else if (k < 0) {
        for (int i = DEPTH - 1; i >= 0; i--) askSizes[i] = i + k >= 0 ? askSizes[i + k] : fresh(i) / 2 + 1;
      }
      ask = price;
    }

    void moveBid(int price) {
      int k = bid - price;
      if (k > 0) {
        for (int i = 0; i < DEPTH; i++) bidSizes[i] = i + k < DEPTH ? bidSizes[i + k] : fresh(i);
      } else if (k < 0) {
        for (int i = DEPTH - 1; i >= 0; i--) bidSizes[i] = i + k >= 0 ? bidSizes[i + k] : fresh(i) / 2 + 1;
      }
      bid = price;
    }

    void step() {
      long now = Math.max(System.currentTimeMillis(), lastTime + 1);
      Step s = new Step();
      s.product = p;
      s.time = now;
      s.batch = nextStep++;
      LocalDate td = SimData.tradeDate(now);
      if (!td.equals(session)) {
        // New session: yesterday's last trade is the close and settlement
        session = td;
        prevClose = last;
        trades = 0;
        volume = 0;
        s.newSession = true;
      }
      Day d = p.days.get(dataDay);
      if (index >= d.count) {
        // End of a data day: go on with the next one from the last price
        dataDay = (dataDay + 1) % p.days.size();
        d = p.days.get(dataDay);
        index = 0;
        shift = last - d.startTicks + rnd.nextInt(3) - 1;
      }
      int price = d.ticks[index] + shift, size = d.sizes[index];
      boolean buy = d.buys[index];
      index++;

      int oldBid = bid, oldAsk = ask, oldBidSize = bidSizes[0], oldAskSize = askSizes[0];
      int[] ob = bidSizes.clone(), oa = askSizes.clone();
      // The aggressor takes the resting size at the print's price; that side's best is the print
      if (buy) {
        moveAsk(price);
        askSizes[0] = askSizes[0] > size ? askSizes[0] - size : fresh(0) / 2 + 1;
        moveBid(price - 1);
      } else {
        moveBid(price);
        bidSizes[0] = bidSizes[0] > size ? bidSizes[0] - size : fresh(0) / 2 + 1;
        moveAsk(price + 1);
      }
      // Orders come and go at one other level
      int lvl = rnd.nextInt(DEPTH);
      int[] side = rnd.nextBoolean() ? bidSizes : askSizes;
      side[lvl] = Math.max(1, side[lvl] + rnd.nextInt(2 * Math.max(1, p.book[Math.min(lvl, p.book.length - 1)] / 5) + 1) - Math.max(1, p.book[Math.min(lvl, p.book.length - 1)] / 5));

      if (trades == 0) {
        open = high = low = price;
        s.openChanged = s.highChanged = s.lowChanged = true;
      }
      if (price > high) {
        high = price;
        s.highChanged = true;
      }
      if (price < low) {
        low = price;
        s.lowChanged = true;
      }
      trades++;
      volume += size;
      last = price;
      lastSize = size;
      lastBuy = buy;
      lastTime = now;
      record(now, price, size, buy);

      s.price = price;
      s.size = size;
      s.buy = buy;
      s.trades = trades;
      s.volume = volume;
      s.bid = bid;
      s.bidSize = bidSizes[0];
      s.ask = ask;
      s.askSize = askSizes[0];
      s.bidChanged = bid != oldBid || bidSizes[0] != oldBidSize;
      s.askChanged = ask != oldAsk || askSizes[0] != oldAskSize;
      s.open = open;
      s.high = high;
      s.low = low;
      s.prevClose = prevClose;
      int[][] bd = diff(oldBid, ob, bid, bidSizes, -1), ad = diff(oldAsk, oa, ask, askSizes, 1);
      s.bidLevels = bd[0];
      s.bidSizes = bd[1];
      s.askLevels = ad[0];
      s.askSizes = ad[1];

      for (REngine e : sessions) e.marketStep(s);
      if (s.newSession) expireDayOrders(p);
      match(s);
    }

    /** Levels whose size changed (size 0: gone) between two states of one side; dir -1 bids, 1 asks. */
    int[][] diff(int oldBest, int[] oldSizes, int newBest, int[] newSizes, int dir) {
      Map<Integer, Integer> before = new HashMap<>(), after = new LinkedHashMap<>();
      for (int i = 0; i < DEPTH; i++) {
        before.put(oldBest + dir * i, oldSizes[i]);
        after.put(newBest + dir * i, newSizes[i]);
      }
      List<int[]> changes = new ArrayList<>();
      for (Map.Entry<Integer, Integer> e : before.entrySet())
        if (!after.containsKey(e.getKey())) changes.add(new int[] {e.getKey(), 0});
      for (Map.Entry<Integer, Integer> e : after.entrySet())
        if (!e.getValue().equals(before.get(e.getKey()))) changes.add(new int[] {e.getKey(), e.getValue()});
      int[][] r = new int[2][changes.size()];
      for (int i = 0; i < changes.size(); i++) {
        r[0][i] = changes.get(i)[0];
        r[1][i] = changes.get(i)[1];
      }
      return r;
    }

    void record(long time, int price, int size, boolean buy) {
      if (count == MAX_LIVE_PRINTS) {
        int half = count / 2;
        System.arraycopy(times, half, times, 0, count - half);
        System.arraycopy(ticks, half, ticks, 0, count - half);
        System.arraycopy(sizes, half, sizes, 0, count - half);
        System.arraycopy(buys, half, buys, 0, count - half);
        count -= half;
        // History before the kept prints comes from the mapping again
        liveStart = times[0];
      }
      if (count == times.length) {
        int n = Math.min(MAX_LIVE_PRINTS, count * 2);
        times = Arrays.copyOf(times, n);
        ticks = Arrays.copyOf(ticks, n);
        sizes = Arrays.copyOf(sizes, n);
        buys = Arrays.copyOf(buys, n);
      }
      times[count] = time;
      ticks[count] = price;
      sizes[count] = size;
      buys[count] = buy;
      count++;
    }
  }

  Market market(Product p) {
    return markets.get(p.root);
  }

  /** The prints of a product from (inclusive) to (exclusive): mapped before the live start, recorded after. */
  void prints(Product p, long from, long to, PrintSink sink) {
    Market m = market(p);
    data.mappedPrints(p, from, Math.min(to, m.liveStart), sink);
    int lo = 0, hi = m.count;
    long first = Math.max(from, m.liveStart);
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (m.times[mid] < first) lo = mid + 1;
      else hi = mid;
    }
    for (int i = lo; i < m.count && m.times[i] < to; i++) sink.print(m.times[i], m.ticks[i], m.sizes[i], m.buys[i]);
  }

  // ---------------------------------------------------------------- History

  /** Collects prints into bars: minute bars (daily false) or trading day bars. */
  private static final class Bar {
    long start;
    String tradeDate = "";
    int open, high, low, close, trades;
    long volume, buyVolume, sellVolume;
    double turnover;

    void add(int price, int size, boolean buy) {
      if (trades == 0) open = high = low = price;
      high = Math.max(high, price);
      low = Math.min(low, price);
      close = price;
      trades++;
      volume += size;
      if (buy) buyVolume += size;
      else sellVolume += size;
      turnover += (double) price * size;
    }
  }

  void replayBars(REngine s, String exchange, String symbol, long from, long to, boolean daily, LocalDate firstDay, LocalDate lastDay, String id) {
    Contract c = data.contract(exchange, symbol);
    if (c == null) {
      s.deliver(cb -> cb.onBarEnd(id, BARS_NO_DATA));
      return;
    }
    int basis = data.basis(c);
    List<Bar> bars = new ArrayList<>();
    // Trading day of the last print and the times it covers (18:00 to 18:00 New York, Friday to Monday)
    LocalDate[] day = {null};
    long[] range = {0, 0};
    prints(c.product, from, to, (t, tk, sz, b) -> {
      long start;
      LocalDate td = null;
      if (daily) {
        if (t < range[0] || t >= range[1]) {
          day[0] = SimData.tradeDate(t);
          range[0] = SimData.dayEnd(SimData.previousTradeDate(day[0]));
          range[1] = SimData.dayEnd(day[0]);
        }
        td = day[0];
        if (td.isBefore(firstDay) || td.isAfter(lastDay)) return;
        start = SimData.sessionStart(td);
      } else {
        start = t / 60000L * 60000L;
      }
      Bar bar = bars.isEmpty() ? null : bars.get(bars.size() - 1);
      if (bar == null || bar.start != start) {
        bar = new Bar();
        bar.start = start;
        if (td != null) bar.tradeDate = td.format(SimData.YYYYMMDD);
        bars.add(bar);
      }
      bar.add(tk + basis, sz, b);
    });
    Product p = c.product;
    s.deliver(cb -> {
      for (Bar b : bars) {
        double close = p.toPrice(b.close);
        cb.onBar(id, b.tradeDate, (int) (b.start / 1000L), 0, p.toPrice(b.open), p.toPrice(b.high), p.toPrice(b.low), close,
            (int) b.volume, b.trades, (int) b.buyVolume, (int) b.sellVolume, p.toPrice(Math.round(b.turnover / b.volume)), daily ? close : 0);
      }
      cb.onBarEnd(id, bars.isEmpty() ? BARS_NO_DATA : BARS_OK);
    });
  }

  void replayTicks(REngine s, String exchange, String symbol, long from, long to, String id) {
    Contract c = data.contract(exchange, symbol);
    if (c == null) {
      s.deliver(cb -> cb.onBarEnd(id, BARS_NO_DATA));
      return;
    }
    int basis = data.basis(c);
    List<long[]> ticks = new ArrayList<>();
    prints(c.product, from, to, (t, tk, sz, b) -> {
      if (ticks.size() < MAX_TICKS) ticks.add(new long[] {t, tk + basis, sz, b ? 1 : 0});
    });
    Product p = c.product;
    s.deliver(cb -> {
      for (long[] t : ticks) {
        double price = p.toPrice(t[1]);
        int size = (int) t[2];
        boolean buy = t[3] == 1;
        cb.onBar(id, "", (int) (t[0] / 1000L), (int) (t[0] % 1000L) * 1000, price, price, price, price, size, 1, buy ? size : 0, buy ? 0 : size, 0, 0);
      }
      cb.onBarEnd(id, ticks.isEmpty() ? BARS_NO_DATA : BARS_OK);
    });
  }

  // ---------------------------------------------------------------- Accounts and positions

  static final class Position {
    Contract contract;
    int qty;
    double avg, closed, lastOpenPnl = Double.NaN;
  }

  final class Account {
    final AccountDef def;
    final Map<String, Position> positions = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<ROrderFillReport> fills = new ArrayList<>();
    double closed;

    Account(AccountDef def) {
      this.def = def;
    }

    Position position(Contract c) {
      return positions.computeIfAbsent(c.symbol + "." + c.product.exchange, k -> {
        Position p = new Position();
        p.contract = c;
        return p;
      });
    }

    double openPnl(Position p) {
      if (p.qty == 0) return 0;
      Market m = market(p.contract.product);
      double mark = price(p.contract, m.last + data.basis(p.contract));
      return Math.round((mark - p.avg) * p.qty * p.contract.product.pointValue * 100) / 100.0;
    }

    RAccount toAccount() {
      RAccount a = new RAccount();
      a.id = def.id;
      a.fcmId = def.fcmId;
      a.status = "active";
      a.cashOnHand = def.cash + closed;
      a.minAccountBalance = def.minAccountBalance;
      a.minMarginBalance = def.minMarginBalance;
      a.lossLimit = def.lossLimit;
      a.buyLimit = def.buyLimit;
      a.sellLimit = def.sellLimit;
      return a;
    }

    RPnlInfo positionPnl(Position p) {
      RPnlInfo r = new RPnlInfo();
      r.accountId = def.id;
      r.symbol = p.contract.symbol;
      r.exchange = p.contract.product.exchange;
      r.position = p.qty;
      r.avgOpenFillPrice = p.qty == 0 ? 0 : p.avg;
      r.openPnl = openPnl(p);
      r.closedPnl = p.closed;
      r.marginBalance = Math.abs(p.qty) * p.contract.product.margin;
      r.usePosition = r.useAvgOpenFillPrice = r.useOpenPnl = r.useClosedPnl = r.useMarginBalance = VALUE_SET;
      return r;
    }

    RPnlInfo accountPnl() {
      double open = 0, margin = 0, reserved = 0;
      for (Position p : positions.values()) {
        open += openPnl(p);
        margin += Math.abs(p.qty) * p.contract.product.margin;
      }
      for (Order o : orders) if (o.working() && o.contract != null) reserved += (o.qty - o.filled) * o.contract.product.margin;
      RPnlInfo r = new RPnlInfo();
      r.accountId = def.id;
      r.openPnl = Math.round(open * 100) / 100.0;
      r.closedPnl = Math.round(closed * 100) / 100.0;
      r.cashOnHand = def.cash + r.closedPnl;
      r.accountBalance = r.cashOnHand + r.openPnl;
      r.marginBalance = margin;
      r.usedBuyingPower = margin;
      r.reservedBuyingPower = reserved;
      r.availableBuyingPower = r.accountBalance - margin - reserved;
      r.useOpenPnl = r.useClosedPnl = r.useCashOnHand = r.useAccountBalance = r.useMarginBalance = VALUE_SET;
      r.useUsedBuyingPower = r.useReservedBuyingPower = r.useAvailableBuyingPower = VALUE_SET;
      return r;
    }

    /** Books a fill on the position; returns the position. */
    Position fill(Contract c, boolean buy, int qty, double px) {
      Position p = position(c);
      int signed = buy ? qty : -qty;
      if (p.qty == 0 || (p.qty > 0) == buy) {
        p.avg = (p.avg * Math.abs(p.qty) + px * qty) / (Math.abs(p.qty) + qty);
        p.qty += signed;
      } else {
        int closing = Math.min(Math.abs(p.qty), qty);
        double realized = (px - p.avg) * closing * (p.qty > 0 ? 1 : -1) * c.product.pointValue;
        realized = Math.round(realized * 100) / 100.0;
        p.closed += realized;
        closed += realized;
        p.qty += signed;
        if (p.qty == 0) p.avg = 0;
        else if (qty > closing) p.avg = px;
      }
      return p;
    }
  }

  Account account(REngine s, String id) {
    return id != null && s.hasAccount(id) ? accounts.get(id) : null;
  }

  RAccount[] accountList(REngine s) {
    List<RAccount> l = new ArrayList<>();
    for (String id : s.accountIds()) {
      Account a = accounts.get(id);
      if (a != null) l.add(a.toAccount());
    }
    return l.toArray(new RAccount[0]);
  }

  RPnlInfo[] pnlReplay(REngine s, String id) {
    Account a = account(s, id);
    List<RPnlInfo> l = new ArrayList<>();
    if (a != null) {
      for (Position p : a.positions.values()) l.add(a.positionPnl(p));
      l.add(a.accountPnl());
    }
    return l.toArray(new RPnlInfo[0]);
  }

  private void sendPnl(Account a, RPnlInfo... infos) {
    for (REngine e : sessions) {
      if (!e.watchesPnl(a.def.id)) continue;
      for (RPnlInfo i : infos) e.deliver(cb -> cb.onPnlUpdate(i));
    }
  }

  /** Every second: positions whose open P&L moved, and their account's totals. */
  private void updateOpenPnl() {
    try {
      for (Account a : accounts.values()) {
        List<RPnlInfo> l = new ArrayList<>();
        for (Position p : a.positions.values()) {
          if (p.qty == 0) continue;
          double open = a.openPnl(p);
          if (open != p.lastOpenPnl) {
            p.lastOpenPnl = open;
            l.add(a.positionPnl(p));
          }
        }
        if (l.isEmpty()) continue;
        l.add(a.accountPnl());
        sendPnl(a, l.toArray(new RPnlInfo[0]));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  // ---------------------------------------------------------------- Orders

  static final class Bracket {
    RBracketTier[] targets, stops;
    boolean trailing;
  }

  final class Order {
    String num, exchOrdId, account, symbol, exchange, tag, route, type, duration, status, reason, text, parent, oca;
    Contract contract;
    boolean buy, badSide, trail, triggered, target, live = true;
    int qty, filled, maxShow, trailTicks, limit, trigger;
    double avgTicks;
    long created, updated;
    Bracket bracket;

    boolean working() {
      return !STATUS_COMPLETE.equals(status);
    }

    boolean stopKind() {
      return ORDER_STOP_MARKET.equals(type) || ORDER_STOP_LIMIT.equals(type) || touchKind();
    }

    boolean touchKind() {
      return ORDER_MARKET_IF_TOUCHED.equals(type) || ORDER_LIMIT_IF_TOUCHED.equals(type);
    }

    boolean hasLimit() {
      return ORDER_LIMIT.equals(type) || ORDER_STOP_LIMIT.equals(type) || ORDER_LIMIT_IF_TOUCHED.equals(type);
    }

    double px(double ticks) {
      return contract == null ? 0 : price(contract, ticks);
    }

    RLineInfo line() {
      RLineInfo l = new RLineInfo();
      l.orderNum = num;
      l.originalOrderNum = parent;
      l.exchOrdId = exchOrdId;
      l.tag = tag;
      l.accountId = account;
      l.symbol = symbol;
      l.exchange = exchange;
      l.tradeRoute = route;
      l.orderType = type;
      l.buySellType = buy ? BUY : SELL;
      l.orderDuration = duration;
      l.status = status;
      l.completionReason = reason;
      l.quantityToFill = qty;
      l.filled = filled;
      l.unfilled = working() ? qty - filled : 0;
      l.maxShowQty = maxShow;
      l.trailByTicks = trail ? trailTicks : 0;
      l.priceToFill = hasLimit() ? px(limit) : 0;
      l.triggerPrice = stopKind() ? px(trigger) : 0;
      l.avgFillPrice = filled > 0 ? px(avgTicks) : 0;
      l.seconds = (int) (updated / 1000L);
      l.usecs = (int) (updated % 1000L) * 1000;
      return l;
    }

    <T extends ROrderReport> T report(T r, String reportType) {
      r.reportType = reportType;
      r.reportId = String.valueOf(nextReportId++);
      r.orderNum = num;
      r.exchOrdId = exchOrdId;
      r.tag = tag;
      r.acctId = account;
      r.symbol = symbol;
      r.exchange = exchange;
      r.buySellType = buy ? BUY : SELL;
      r.orderDuration = duration;
      r.text = text;
      r.priceToFill = hasLimit() ? px(limit) : 0;
      r.triggerPrice = stopKind() ? px(trigger) : 0;
      r.avgFillPrice = filled > 0 ? px(avgTicks) : 0;
      r.totalFilled = filled;
      r.totalUnfilled = working() ? qty - filled : 0;
      long now = System.currentTimeMillis();
      r.seconds = (int) (now / 1000L);
      r.usecs = (int) (now % 1000L) * 1000;
      return r;
    }
  }

  /** Price of a number of ticks of a contract, which may be fractional (average fill prices). */
  static double price(Contract c, double ticks) {
    return Math.round(ticks * c.product.tick * 1e8) / 1e8;
  }

  private void toAccount(String account, Consumer<RCallbacks> c) {
    for (REngine e : sessions) if (e.hasAccount(account)) e.deliverPaced(c);
  }

  private void logAccount(String account, String text) {
    for (REngine e : sessions) if (e.hasAccount(account)) e.log(text);
  }

  private void line(Order o) {
    RLineInfo l = o.line();
    toAccount(o.account, cb -> cb.onLineUpdate(l));
  }

  private int last(Contract c) {
    return market(c.product).last + data.basis(c);
  }

  /** Builds an order from an ROrder; nothing is checked yet. */
  private Order newOrder(ROrder r) {
    Order o = new Order();
    o.num = String.valueOf(nextOrderNum++);
    o.account = r.accountId;
    o.symbol = r.symbol == null ? "" : r.symbol.toUpperCase();
    o.exchange = r.exchange == null ? "" : r.exchange.toUpperCase();
    o.contract = data.contract(o.exchange, o.symbol);
    if (o.contract != null) o.exchange = o.contract.product.exchange;
    o.tag = r.tag;
    o.route = r.tradeRoute;
    o.type = r.type == null ? "" : r.type.trim().toUpperCase();
    o.trail = r.trail;
    // A trailing order is a stop
    if (o.trail && !o.stopKind()) o.type = ORDER_STOP_MARKET;
    o.buy = BUY.equalsIgnoreCase(r.action) || "BUY".equalsIgnoreCase(r.action);
    o.badSide = !o.buy && !SELL.equalsIgnoreCase(r.action) && !"SELL".equalsIgnoreCase(r.action);
    o.duration = r.duration == null || r.duration.isEmpty() ? DURATION_DAY : r.duration.toUpperCase();
    o.qty = r.qty;
    o.maxShow = r.maxShowQty;
    o.trailTicks = r.trailTicks;
    if (o.contract != null) {
      o.limit = o.contract.product.toTicks(r.limit);
      o.trigger = o.contract.product.toTicks(r.trigger);
    }
    o.created = o.updated = System.currentTimeMillis();
    return o;
  }

  /** Why an order may not be placed, or null. */
  private String check(REngine s, Order o, Account a, boolean closing) {
    if (a == null || !s.hasAccount(o.account)) return "Unknown account " + o.account;
    if (o.contract == null) return "Unknown instrument " + o.symbol + "." + o.exchange;
    if (o.contract.expiration.isBefore(LocalDate.now(SimData.NEW_YORK))) return "Contract " + o.symbol + " has expired";
    if (!o.touchKind() && !o.stopKind() && !o.hasLimit() && !ORDER_MARKET.equals(o.type)) return "Unknown order type " + o.type;
    if (o.badSide) return "Order side must be " + BUY + " or " + SELL;
    if (!Arrays.asList(DURATION_DAY, DURATION_GTC, DURATION_IOC, DURATION_FOK).contains(o.duration)) return "Unknown duration " + o.duration;
    if (o.qty <= 0) return "Quantity must be at least 1";
    if (o.hasLimit() && o.limit <= 0) return "Limit price missing";
    int last = last(o.contract);
    if (o.trail && o.trigger <= 0) o.trigger = o.buy ? last + o.trailTicks : last - o.trailTicks;
    if (o.stopKind() && o.trigger <= 0) return "Trigger price missing";
    String side = stopSideError(o, last);
    if (side != null) return side;
    if (closing) return null;
    return riskError(o, a, o.qty);
  }

  private String stopSideError(Order o, int last) {
    if (o.touchKind() || !o.stopKind() || o.triggered) return null;
    if (o.buy && o.trigger <= last) return "Buy stop price must be above the last trade " + o.px(last);
    if (!o.buy && o.trigger >= last) return "Sell stop price must be below the last trade " + o.px(last);
    return null;
  }

  /** Checks the account's buy / sell and loss limits for qty more of an order. */
  private String riskError(Order o, Account a, int qty) {
    Position p = a.positions.get(o.contract.symbol + "." + o.contract.product.exchange);
    int pos = p == null ? 0 : p.qty;
    int pending = 0;
    for (Order w : a.orders) {
      if (w != o && w.working() && w.contract == o.contract && w.buy == o.buy && w.parent == null) pending += w.qty - w.filled;
    }
    int exposure = o.buy ? pos + pending + qty : -pos + pending + qty;
    int limit = o.buy ? a.def.buyLimit : a.def.sellLimit;
    if (limit > 0 && exposure > limit) return (o.buy ? "Buy" : "Sell") + " limit of " + limit + " contracts exceeded";
    boolean reducing = o.buy ? pos < 0 && qty <= -pos : pos > 0 && qty <= pos;
    if (!reducing && a.def.lossLimit > 0) {
      RPnlInfo t = a.accountPnl();
      if (t.closedPnl + t.openPnl <= -a.def.lossLimit) return "Loss limit of " + a.def.lossLimit + " reached";
    }
    return null;
  }

  /** Places orders; OCA groups them so a fill cancels the others; bracket is attached to the single order. */
  void send(REngine s, ROrder[] list, boolean oca, Bracket bracket) {
    String group = null;
    List<Order> placed = new ArrayList<>();
    for (ROrder r : list) {
      if (r == null) continue;
      Order o = newOrder(r);
      if (oca) {
        if (group == null) group = "OCA" + o.num;
        o.oca = group;
      }
      o.bracket = bracket;
      Account a = accounts.get(o.account);
      String err = check(s, o, a, false);
      if (err != null) {
        reject(s, o, a, err);
        continue;
      }
      o.live = false;
      accept(o, a);
      placed.add(o);
    }
    postLater(() -> {
      for (Order o : placed) {
        o.live = true;
        if (!o.working()) continue;
        evaluate(o, last(o.contract), true);
        if (o.working() && (DURATION_IOC.equals(o.duration) || DURATION_FOK.equals(o.duration)))
          cancel(o, "Not filled at once (" + o.duration + ")");
      }
    }, ORDER_LATENCY_MS);
  }

  private void reject(REngine s, Order o, Account a, String text) {
    o.status = STATUS_COMPLETE;
    o.reason = REASON_REJECT;
    o.text = text;
    RLineInfo l = o.line();
    ROrderRejectReport r = o.report(new ROrderRejectReport(), REPORT_REJECT);
    s.log("order " + o.num + " rejected: " + text);
    if (a != null && s.hasAccount(o.account)) {
      orders.put(o.num, o);
      a.orders.add(o);
      toAccount(o.account, cb -> {
        cb.onLineUpdate(l);
        cb.onRejectReport(r);
      });
    } else {
      s.deliver(cb -> {
        cb.onLineUpdate(l);
        cb.onRejectReport(r);
      });
    }
  }

  private void accept(Order o, Account a) {
    orders.put(o.num, o);
    a.orders.add(o);
    working.add(o);
    o.exchOrdId = String.valueOf(nextExchOrdId++);
    o.status = STATUS_OPEN_PENDING;
    line(o);
    o.status = o.stopKind() ? STATUS_TRIGGER_PENDING : STATUS_OPEN;
    line(o);
    // The status report follows the line that makes the order known: the receiver learns of an
    // order it did not place (a released bracket leg) only from its open line.
    ROrderStatusReport r = o.report(new ROrderStatusReport(), REPORT_STATUS);
    toAccount(o.account, cb -> cb.onStatusReport(r));
    logAccount(o.account, "order " + o.num + " working: " + o.line());
    if (o.bracket != null) bracketUpdate(o);
  }

  private void bracketUpdate(Order o) {
    RBracketInfo b = new RBracketInfo();
    b.orderNum = o.num;
    b.trailingStop = o.bracket.trailing;
    b.targets = copy(o.bracket.targets);
    b.stops = copy(o.bracket.stops);
    toAccount(o.account, cb -> cb.onBracketUpdate(b));
  }

  private static RBracketTier[] copy(RBracketTier[] tiers) {
    RBracketTier[] c = new RBracketTier[tiers.length];
    for (int i = 0; i < tiers.length; i++) {
      c[i] = new RBracketTier();
      c[i].qty = tiers[i].qty;
      c[i].qtyReleased = tiers[i].qtyReleased;
      c[i].ticks = tiers[i].ticks;
    }
    return c;
  }

  /** Matches the working orders of a product against a print. */
  private void match(Step s) {
    for (Order o : new ArrayList<>(working)) {
      if (!o.working() || !o.live || o.contract.product != s.product) continue;
      evaluate(o, s.price + data.basis(o.contract), false);
    }
  }

  /**
   * Triggers, trails and fills an order against the market; trade is the last print in ticks of
   * the contract. fresh: the order just went live, so a marketable limit takes the best price.
   */
  private void evaluate(Order o, int trade, boolean fresh) {
    Market m = market(o.contract.product);
    int basis = data.basis(o.contract);
    int bid = m.bid + basis, ask = m.ask + basis;
    if (o.stopKind() && !o.triggered) {
      if (o.trail && o.trailTicks > 0) {
        int t = o.buy ? trade + o.trailTicks : trade - o.trailTicks;
        if (o.buy ? t < o.trigger : t > o.trigger) {
          o.trigger = t;
          o.updated = System.currentTimeMillis();
          line(o);
        }
      }
      boolean hit = o.touchKind() ? (o.buy ? trade <= o.trigger : trade >= o.trigger) : (o.buy ? trade >= o.trigger : trade <= o.trigger);
      if (!hit) return;
      o.triggered = true;
      o.updated = System.currentTimeMillis();
      ROrderTriggerReport r = o.report(new ROrderTriggerReport(), REPORT_TRIGGER);
      toAccount(o.account, cb -> cb.onTriggerReport(r));
      logAccount(o.account, "order " + o.num + " triggered at " + o.px(trade));
      fresh = true;
      if (o.hasLimit()) {
        o.status = STATUS_OPEN;
        line(o);
      }
    }
    if (!o.hasLimit()) {
      fill(o, o.buy ? ask : bid);
      return;
    }
    if (fresh) {
      if (o.buy ? ask <= o.limit : bid >= o.limit) fill(o, o.buy ? ask : bid);
    } else if (o.buy ? trade < o.limit || ask <= o.limit : trade > o.limit || bid >= o.limit) {
      fill(o, o.limit);
    }
  }

  private void fill(Order o, int px) {
    // The stub fills the order's whole unfilled quantity at one price with a single fill report.
    // On a live exchange reached through the broker, an order can instead be filled in several
    // parts, at different prices, with a report for each part.
    int q = o.qty - o.filled;
    if (q <= 0) return;
    Account a = accounts.get(o.account);
    o.avgTicks = (o.avgTicks * o.filled + (double) px * q) / (o.filled + q);
    o.filled += q;
    o.status = STATUS_COMPLETE;
    o.reason = REASON_FILL;
    o.updated = System.currentTimeMillis();
    working.remove(o);
    ROrderFillReport r = o.report(new ROrderFillReport(), REPORT_FILL);
    r.fillSize = q;
    r.fillPrice = o.px(px);
    a.fills.add(r);
    logAccount(o.account, "order " + o.num + " filled " + q + " @ " + r.fillPrice);
    RLineInfo l = o.line();
    toAccount(o.account, cb -> {
      cb.onFillReport(r);
      cb.onLineUpdate(l);
    });
    Position p = a.fill(o.contract, o.buy, q, r.fillPrice);
    p.lastOpenPnl = a.openPnl(p);
    sendPnl(a, a.positionPnl(p), a.accountPnl());

    if (o.oca != null) {
      for (Order w : new ArrayList<>(working)) {
        if (w != o && o.oca.equals(w.oca)) cancel(w, "Another order of its OCA group filled");
      }
    }
    if (o.bracket != null) releaseBracket(o, px);
    if (o.parent != null) reduceSiblings(o, q);
  }

  /** The parent of a bracket filled: its targets and stops become orders. */
  private void releaseBracket(Order parent, int px) {
    Account a = accounts.get(parent.account);
    for (int kind = 0; kind < 2; kind++) {
      boolean target = kind == 0;
      for (RBracketTier t : target ? parent.bracket.targets : parent.bracket.stops) {
        int qty = t.qty - t.qtyReleased;
        if (qty <= 0) continue;
        Order o = new Order();
        o.num = String.valueOf(nextOrderNum++);
        o.account = parent.account;
        o.symbol = parent.symbol;
        o.exchange = parent.exchange;
        o.contract = parent.contract;
        o.route = parent.route;
        o.duration = DURATION_GTC.equals(parent.duration) ? DURATION_GTC : DURATION_DAY;
        o.buy = !parent.buy;
        o.parent = parent.num;
        o.target = target;
        o.qty = qty;
        int dir = parent.buy ? 1 : -1;
        if (target) {
          o.type = ORDER_LIMIT;
          o.limit = px + dir * t.ticks;
        } else {
          o.type = ORDER_STOP_MARKET;
          o.trigger = px - dir * t.ticks;
          o.trail = parent.bracket.trailing;
          o.trailTicks = o.trail ? t.ticks : 0;
        }
        o.created = o.updated = System.currentTimeMillis();
        t.qtyReleased += qty;
        accept(o, a);
      }
    }
    bracketUpdate(parent);
    for (Order o : new ArrayList<>(working)) {
      if (parent.num.equals(o.parent) && o.working()) evaluate(o, last(o.contract), true);
    }
  }

  /** A target or stop of a bracket filled qty: the other side shrinks by as much. */
  private void reduceSiblings(Order o, int qty) {
    for (Order w : new ArrayList<>(working)) {
      if (qty <= 0) break;
      if (!o.parent.equals(w.parent) || w.target == o.target) continue;
      int rem = w.qty - w.filled;
      int take = Math.min(rem, qty);
      qty -= take;
      if (take == rem) {
        cancel(w, "The other side of its bracket filled");
      } else {
        w.qty -= take;
        w.updated = System.currentTimeMillis();
        ROrderModifyReport r = w.report(new ROrderModifyReport(), REPORT_MODIFY);
        r.newSize = w.qty;
        toAccount(w.account, cb -> cb.onModifyReport(r));
        line(w);
      }
    }
  }

  private void cancel(Order o, String text) {
    o.status = STATUS_CANCEL_PENDING;
    line(o);
    o.status = STATUS_COMPLETE;
    o.reason = REASON_CANCEL;
    o.text = text;
    o.updated = System.currentTimeMillis();
    working.remove(o);
    logAccount(o.account, "order " + o.num + " cancelled" + (text == null ? "" : ": " + text));
    ROrderCancelReport r = o.report(new ROrderCancelReport(), REPORT_CANCEL);
    RLineInfo l = o.line();
    toAccount(o.account, cb -> {
      cb.onCancelReport(r);
      cb.onLineUpdate(l);
    });
  }

  private void expireDayOrders(Product p) {
    for (Order o : new ArrayList<>(working)) {
      if (o.contract.product == p && DURATION_DAY.equals(o.duration)) cancel(o, "Day order expired at the end of the session");
    }
  }

  /** An order of the session by number, else by its tag. */
  private Order find(REngine s, String num, String tag) {
    Order o = num == null ? null : orders.get(num);
    if (o == null && tag != null && !tag.isEmpty()) {
      for (Order w : working) if (tag.equals(w.tag)) o = w;
    }
    return o != null && s.hasAccount(o.account) ? o : null;
  }

  void cancel(REngine s, String account, String num) {
    Order o = find(s, num, null);
    String err = o == null ? "No such order " + num : !o.working() ? "Order " + num + " is already complete" : null;
    if (err != null) {
      ROrderNotCancelledReport r = new ROrderNotCancelledReport();
      if (o != null) o.report(r, REPORT_NOT_CANCELLED);
      else {
        r.reportType = REPORT_NOT_CANCELLED;
        r.orderNum = num;
        r.acctId = account;
      }
      r.text = err;
      s.log("cancel refused: " + err);
      s.deliver(cb -> cb.onOrderNotCancelled(r));
      return;
    }
    cancel(o, null);
  }

  void modify(REngine s, ROrder r) {
    Order o = find(s, r.orderNum, r.tag);
    String err = o == null ? "No such order " + r.orderNum : !o.working() ? "Order " + o.num + " is already complete" : null;
    int qty = 0, limit = 0, trigger = 0;
    if (err == null) {
      Product p = o.contract.product;
      qty = r.qty > 0 ? r.qty : o.qty;
      limit = o.hasLimit() && r.limit > 0 ? p.toTicks(r.limit) : o.limit;
      trigger = o.stopKind() && !o.triggered && r.trigger > 0 ? p.toTicks(r.trigger) : o.trigger;
      if (qty <= o.filled) err = "Quantity must be more than the filled " + o.filled;
      else if (o.hasLimit() && limit <= 0) err = "Limit price missing";
      else if (o.stopKind() && trigger <= 0) err = "Trigger price missing";
      else if (r.duration != null && !r.duration.isEmpty()
          && !Arrays.asList(DURATION_DAY, DURATION_GTC, DURATION_IOC, DURATION_FOK).contains(r.duration.toUpperCase()))
        err = "Unknown duration " + r.duration;
      else {
        int oldTrigger = o.trigger;
        o.trigger = trigger;
        err = stopSideError(o, last(o.contract));
        o.trigger = oldTrigger;
        if (err == null && qty > o.qty && o.parent == null) err = riskError(o, accounts.get(o.account), qty - o.qty);
      }
    }
    if (err != null) {
      ROrderNotModifiedReport n = new ROrderNotModifiedReport();
      if (o != null) o.report(n, REPORT_NOT_MODIFIED);
      else {
        n.reportType = REPORT_NOT_MODIFIED;
        n.orderNum = r.orderNum;
        n.tag = r.tag;
        n.acctId = r.accountId;
        n.symbol = r.symbol;
        n.exchange = r.exchange;
      }
      n.text = err;
      s.log("modify refused: " + err);
      s.deliver(cb -> cb.onNotModifiedReport(n));
      return;
    }
    String status = o.status;
    o.status = STATUS_MODIFY_PENDING;
    line(o);
    o.qty = qty;
    o.limit = limit;
    o.trigger = trigger;
    if (o.trail && r.trailTicks > 0) o.trailTicks = r.trailTicks;
    if (r.duration != null && !r.duration.isEmpty()) o.duration = r.duration.toUpperCase();
    o.maxShow = r.maxShowQty;
    o.status = status;
    o.updated = System.currentTimeMillis();
    ROrderModifyReport m = o.report(new ROrderModifyReport(), REPORT_MODIFY);
    m.newSize = o.qty;
    toAccount(o.account, cb -> cb.onModifyReport(m));
    line(o);
    postLater(() -> {
      if (o.working()) evaluate(o, last(o.contract), true);
    }, ORDER_LATENCY_MS);
  }

  /** Moves a target (target true) or stop of order num's bracket from ticks to newTicks. */
  void modifyBracket(REngine s, String account, String num, boolean target, int ticks, int newTicks) {
    Order parent = find(s, num, null);
    if (parent != null && parent.bracket != null && parent.working()) {
      RBracketTier[] tiers = target ? parent.bracket.targets : parent.bracket.stops;
      RBracketTier tier = null;
      for (RBracketTier t : tiers) if (tier == null && t.ticks == ticks) tier = t;
      if (tier == null && tiers.length > 0) tier = tiers[0];
      if (tier != null) {
        tier.ticks = newTicks;
        RBracketTierModify m = new RBracketTierModify();
        m.orderNum = parent.num;
        m.target = target;
        m.ticks = newTicks;
        toAccount(parent.account, cb -> cb.onBracketTierModify(m));
        return;
      }
    }
    if (parent != null && parent.bracket != null && parent.filled > 0) {
      // Already released: move the working order of that side
      Order child = null;
      int fill = (int) Math.round(parent.avgTicks), dir = parent.buy ? 1 : -1;
      for (Order w : working) {
        if (!num.equals(w.parent) || w.target != target) continue;
        int at = target ? w.limit : w.trigger;
        if (child == null || Math.abs(at - fill) == ticks) child = w;
      }
      if (child != null) {
        if (target) child.limit = fill + dir * newTicks;
        else child.trigger = fill - dir * newTicks;
        if (child.trail) child.trailTicks = newTicks;
        child.updated = System.currentTimeMillis();
        ROrderModifyReport m = child.report(new ROrderModifyReport(), REPORT_MODIFY);
        m.newSize = child.qty;
        toAccount(child.account, cb -> cb.onModifyReport(m));
        line(child);
        evaluate(child, last(child.contract), true);
        return;
      }
    }
    ROrderNotModifiedReport n = new ROrderNotModifiedReport();
    if (parent != null) parent.report(n, REPORT_NOT_MODIFIED);
    else {
      n.reportType = REPORT_NOT_MODIFIED;
      n.orderNum = num;
      n.acctId = account;
    }
    n.text = "No bracket " + (target ? "target" : "stop") + " to move on order " + num;
    s.log("bracket modify refused: " + n.text);
    s.deliver(cb -> cb.onNotModifiedReport(n));
  }

  RLineInfo[] orderLines(REngine s, String account, boolean openOnly, long from, long to) {
    Account a = account(s, account);
    List<RLineInfo> l = new ArrayList<>();
    if (a != null) {
      for (Order o : a.orders) {
        if (openOnly ? o.working() : o.created >= from && o.created <= to) l.add(o.line());
      }
    }
    return l.toArray(new RLineInfo[0]);
  }

  ROrderFillReport[] executions(REngine s, String account, long from, long to) {
    Account a = account(s, account);
    List<ROrderFillReport> l = new ArrayList<>();
    if (a != null) {
      for (ROrderFillReport r : a.fills) {
        long t = r.seconds * 1000L;
        if (t >= from && t <= to) l.add(r);
      }
    }
    return l.toArray(new ROrderFillReport[0]);
  }
}
