package sim.binance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in for the exchange's servers: one symbol, its filters and its market.
 *
 * The market is the symbol's recorded trades played forward, then backward, then forward again,
 * so price and time run on without a jump. Trade n (any long, negative for the past) has its
 * time on that endless timeline; trade 0 comes at the server's start, so the live trades carry
 * the current time. The past is kept for historyDays: its first trade has id 0. The order book
 * is derived from the trades: the best bid and ask sit at the last trade price (the side the
 * taker hit), deeper levels every bookStep, sized by the volume traded near them in the last
 * trades, plus the resting orders of the accounts.
 */
final class Sym {
  static final int WINDOW = 300;

  final String name;
  final String lower;
  final String base;
  final String quote;
  final BigDecimal tick;
  final BigDecimal step;
  final BigDecimal minQty;
  final BigDecimal maxQty;
  final BigDecimal minNotional;
  final BigDecimal minPrice;
  final BigDecimal maxPrice = new BigDecimal("1000000");
  final long bookStepTicks;
  final List<String> orderTypes;
  final double tickD;
  final double stepD;

  // one pass of the recorded trades
  private final List<long[]> rows = new ArrayList<>();
  private int count;
  private long[] px;
  private long[] qty;
  private boolean[] buyerMaker;
  private long[] off;
  private long period;

  long origin;
  long firstN;
  /** The last trade published; everything the servers answer stops there. */
  long lastN = -1;
  /** Set when resting orders changed, so the book is rebuilt on the next tick. */
  boolean dirty;

  // book
  final TreeMap<Long, Long> bids = new TreeMap<>(Comparator.reverseOrder());
  final TreeMap<Long, Long> asks = new TreeMap<>();
  long updateId = 1;
  private final Map<Long, Long> profile = new HashMap<>();
  private long windowQty;
  final Pending fast = new Pending();
  final Pending slow = new Pending();

  static final class Pending {
    long first = -1;
    final TreeMap<Long, Long> b = new TreeMap<>(Comparator.reverseOrder());
    final TreeMap<Long, Long> a = new TreeMap<>();
  }

  Sym(String name, String base, String quote, String tick, String step, String minQty, String maxQty,
      String minNotional, String bookStep, String types) {
    this.name = name;
    this.lower = name.toLowerCase(Locale.ROOT);
    this.base = base;
    this.quote = quote;
    this.tick = new BigDecimal(tick);
    this.step = new BigDecimal(step);
    this.minQty = new BigDecimal(minQty);
    this.maxQty = new BigDecimal(maxQty);
    this.minNotional = new BigDecimal(minNotional);
    this.minPrice = this.tick;
    this.bookStepTicks = Math.max(1, new BigDecimal(bookStep).divide(this.tick, 0, RoundingMode.HALF_UP).longValue());
    List<String> t = new ArrayList<>();
    for (String s : types.split(",")) if (!s.isBlank()) t.add(s.trim());
    this.orderTypes = Collections.unmodifiableList(t);
    this.tickD = this.tick.doubleValue();
    this.stepD = this.step.doubleValue();
  }

  /** One recorded trade: ms since the previous one, price in ticks, quantity in steps, buyer maker. */
  void addRow(long dt, long priceTicks, long qtySteps, boolean maker) {
    rows.add(new long[] {dt, priceTicks, qtySteps, maker ? 1 : 0});
  }

  /** Lays the recorded trades on the timeline: trade 0 at origin, history kept for historyMs. */
  void start(long origin, long historyMs) {
    count = rows.size();
    if (count < 2) throw new IllegalStateException(name + ": at least two trades are needed");
    px = new long[count];
    qty = new long[count];
    buyerMaker = new boolean[count];
    long[] cum = new long[count];
    for (int i = 0; i < count; i++) {
      long[] r = rows.get(i);
      if (r[1] <= 0) throw new IllegalStateException(name + ": price at or below zero in trade " + i);
      if (r[2] <= 0) throw new IllegalStateException(name + ": quantity at or below zero in trade " + i);
      cum[i] = i == 0 ? 0 : cum[i - 1] + Math.max(0, r[0]);
      px[i] = r[1];
      qty[i] = r[2];
      buyerMaker[i] = r[3] != 0;
    }
    rows.clear();
    long last = cum[count - 1];
    long gap = Math.max(1, last / (count - 1));
    off = new long[2 * count];
    for (int j = 0; j < count; j++) off[j] = cum[j];
    for (int r = 0; r < count; r++) off[count + r] = last + gap + (last - cum[count - 1 - r]);
    period = 2 * last + 2 * gap;
    this.origin = origin;
    this.lastN = atOrAfter(origin) - 1;
    this.firstN = Math.min(atOrAfter(origin - historyMs), lastN - WINDOW);
    for (long n = lastN - WINDOW + 1; n <= lastN; n++) addTrade(n);
  }

  private int src(long n) {
    int j = (int)Math.floorMod(n, 2L * count);
    return j < count ? j : 2 * count - 1 - j;
  }

  long time(long n) {
    long k = Math.floorDiv(n, 2L * count);
    return origin + k * period + off[(int)Math.floorMod(n, 2L * count)];
  }

  long price(long n) { return px[src(n)]; }

  long qty(long n) { return qty[src(n)]; }

  boolean maker(long n) { return buyerMaker[src(n)]; }

  long id(long n) { return n - firstN; }

  long index(long id) { return id + firstN; }

  /** The first trade at or after time t. */
  long atOrAfter(long t) {
    long k = Math.floorDiv(t - origin, period);
    long o = t - origin - k * period;
    int lo = 0, hi = off.length;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (off[mid] < o) lo = mid + 1; else hi = mid;
    }
    return k * 2L * count + lo;
  }

  double p(long ticks) { return ticks * tickD; }

  double q(long steps) { return steps * stepD; }

  String fmtP(long ticks) { return tick.multiply(BigDecimal.valueOf(ticks)).setScale(8, RoundingMode.HALF_UP).toPlainString(); }

  String fmtQ(long steps) { return step.multiply(BigDecimal.valueOf(steps)).setScale(8, RoundingMode.HALF_UP).toPlainString(); }

  static String fmt(double v) { return String.format(Locale.ROOT, "%.8f", v); }

  /** Best bid and ask after trade n: the taker's side was at the trade price, the other a tick off. */
  long[] top(long n) {
    long p = price(n);
    return maker(n) ? new long[] {p, p + 1} : new long[] {Math.max(1, p - 1), p};
  }

  long[] top() { return top(lastN); }

  // ---- trades

  Map<String, Object> tradeJson(long n) {
    return Json.obj("id", id(n), "price", fmtP(price(n)), "qty", fmtQ(qty(n)),
        "quoteQty", fmt(p(price(n)) * q(qty(n))), "time", time(n), "isBuyerMaker", maker(n), "isBestMatch", true);
  }

  List<Object> trades(long from, long to) {
    List<Object> l = new ArrayList<>();
    for (long n = Math.max(from, firstN); n <= Math.min(to, lastN); n++) l.add(tradeJson(n));
    return l;
  }

  Map<String, Object> tradeEvent(long n, long now) {
    return Json.obj("e", "trade", "E", now, "s", name, "t", id(n), "p", fmtP(price(n)), "q", fmtQ(qty(n)),
        "T", time(n), "m", maker(n), "M", true);
  }

  /** Trades of one taker order: consecutive trades at one time, price and side. */
  private boolean sameGroup(long a, long b) {
    return time(a) == time(b) && price(a) == price(b) && maker(a) == maker(b);
  }

  private long groupEnd(long n) {
    while (n < lastN && sameGroup(n, n + 1)) n++;
    return n;
  }

  private Map<String, Object> aggJson(long f, long l) {
    long q = 0;
    for (long n = f; n <= l; n++) q += qty(n);
    return Json.obj("a", id(f), "p", fmtP(price(f)), "q", fmtQ(q), "f", id(f), "l", id(l), "T", time(f),
        "m", maker(f), "M", true);
  }

  List<Object> aggTrades(Long fromId, Long startTime, Long endTime, int limit) throws ApiError {
    List<Object> l = new ArrayList<>();
    if (fromId != null) {
      long n = Math.max(firstN, index(fromId));
      while (n > firstN && n <= lastN && sameGroup(n - 1, n)) n++;
      while (n <= lastN && l.size() < limit) {
        long e = groupEnd(n);
        l.add(aggJson(n, e));
        n = e + 1;
      }
      return l;
    }
    if (startTime != null || endTime != null) {
      if (startTime != null && endTime != null && endTime - startTime > 3600000L)
        throw new ApiError(-1127, "More than 1 hours between startTime and endTime.");
      long s = startTime != null ? startTime : endTime - 3600000L;
      long e = endTime != null ? endTime : startTime + 3600000L;
      long n = Math.max(firstN, atOrAfter(s));
      while (n <= lastN && time(n) <= e && l.size() < limit) {
        long g = groupEnd(n);
        l.add(aggJson(n, g));
        n = g + 1;
      }
      return l;
    }
    long n = lastN;
    while (n >= firstN && l.size() < limit) {
      long e = n;
      while (n > firstN && sameGroup(n - 1, n)) n--;
      l.add(aggJson(n, e));
      n--;
    }
    Collections.reverse(l);
    return l;
  }

  // ---- klines

  private static final String[] INTERVALS = {"1s", "1m", "3m", "5m", "15m", "30m", "1h", "2h", "4h", "6h", "8h", "12h", "1d", "3d", "1w", "1M"};
  private static final long[] INTERVAL_MS = {1000L, 60000L, 180000L, 300000L, 900000L, 1800000L, 3600000L, 7200000L,
      14400000L, 21600000L, 28800000L, 43200000L, 86400000L, 259200000L, 604800000L, -1L};
  private static final long WEEK_SHIFT = 4 * 86400000L; // 1970-01-05 was a Monday

  static long intervalMs(String iv) {
    for (int i = 0; i < INTERVALS.length; i++) if (INTERVALS[i].equals(iv)) return INTERVAL_MS[i];
    return 0;
  }

  private static long align(long t, long ms) {
    if (ms < 0) {
      ZonedDateTime z = Instant.ofEpochMilli(t).atZone(ZoneOffset.UTC);
      return z.withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
    long shift = ms == 604800000L ? WEEK_SHIFT : 0;
    return Math.floorDiv(t - shift, ms) * ms + shift;
  }

  private static long next(long open, long ms) {
    if (ms < 0) return Instant.ofEpochMilli(open).atZone(ZoneOffset.UTC).plusMonths(1).toInstant().toEpochMilli();
    return open + ms;
  }

  private static long prev(long open, long ms) {
    if (ms < 0) return Instant.ofEpochMilli(open).atZone(ZoneOffset.UTC).minusMonths(1).toInstant().toEpochMilli();
    return open - ms;
  }

  /** Kline rows from the trades, ascending, as the exchange sends them. */
  List<Object> klines(long ms, Long startTime, Long endTime, int limit) {
    List<Long> opens = new ArrayList<>();
    long lo = align(time(firstN), ms);
    long hi = align(time(lastN), ms);
    long e = endTime != null ? Math.min(align(endTime, ms), hi) : hi;
    if (startTime != null) {
      long a = align(startTime, ms);
      if (a < startTime) a = next(a, ms);
      for (a = Math.max(a, lo); a <= e && opens.size() < limit; a = next(a, ms)) opens.add(a);
    }
    else {
      for (long a = e; a >= lo && opens.size() < limit; a = prev(a, ms)) opens.add(a);
      Collections.reverse(opens);
    }
    List<Object> rows = new ArrayList<>();
    if (opens.isEmpty()) return rows;
    int k = opens.size();
    long[] o = new long[k], h = new long[k], lw = new long[k], c = new long[k], v = new long[k], cnt = new long[k], tb = new long[k];
    double[] qv = new double[k], tq = new double[k];
    long n = Math.max(firstN, atOrAfter(opens.get(0)));
    long prevClose = price(n > firstN ? n - 1 : firstN);
    long end = next(opens.get(k - 1), ms);
    int b = 0;
    long bEnd = next(opens.get(0), ms);
    for (; n <= lastN; n++) {
      long t = time(n);
      if (t >= end) break;
      while (t >= bEnd) { b++; bEnd = next(opens.get(b), ms); }
      long pr = price(n), qt = qty(n);
      if (cnt[b] == 0) { o[b] = pr; h[b] = pr; lw[b] = pr; }
      h[b] = Math.max(h[b], pr);
      lw[b] = Math.min(lw[b], pr);
      c[b] = pr;
      v[b] += qt;
      cnt[b]++;
      double quoteQty = p(pr) * q(qt);
      qv[b] += quoteQty;
      if (!maker(n)) { tb[b] += qt; tq[b] += quoteQty; }
    }
    for (int i = 0; i < k; i++) {
      if (cnt[i] == 0) { o[i] = prevClose; h[i] = prevClose; lw[i] = prevClose; c[i] = prevClose; }
      prevClose = c[i];
      List<Object> r = new ArrayList<>();
      r.add(opens.get(i));
      r.add(fmtP(o[i]));
      r.add(fmtP(h[i]));
      r.add(fmtP(lw[i]));
      r.add(fmtP(c[i]));
      r.add(fmtQ(v[i]));
      r.add(next(opens.get(i), ms) - 1);
      r.add(fmt(qv[i]));
      r.add(cnt[i]);
      r.add(fmtQ(tb[i]));
      r.add(fmt(tq[i]));
      r.add("0");
      rows.add(r);
    }
    return rows;
  }

  // ---- book

  private long windowFirst = Long.MIN_VALUE;

  /** Adds trade n to the last WINDOW trades that size the book; trades come in order. */
  void addTrade(long n) {
    if (windowFirst == Long.MIN_VALUE) windowFirst = n;
    profile.merge(Math.floorDiv(price(n), bookStepTicks), qty(n), Long::sum);
    windowQty += qty(n);
    while (n - windowFirst + 1 > WINDOW) removeTrade(windowFirst++);
  }

  private void removeTrade(long n) {
    long key = Math.floorDiv(price(n), bookStepTicks);
    long left = profile.getOrDefault(key, 0L) - qty(n);
    if (left <= 0) profile.remove(key); else profile.put(key, left);
    windowQty -= qty(n);
  }

  private long levelSize(long priceTicks) {
    long avg = Math.max(1, windowQty / WINDOW);
    return Math.max(1, avg / 2 + profile.getOrDefault(Math.floorDiv(priceTicks, bookStepTicks), 0L) / 3);
  }

  /**
   * Rebuilds the book after the last trade with the accounts' resting orders (price ticks to
   * remaining steps) and records the changed levels for the depth streams. Returns whether the
   * best bid or ask moved or changed size.
   */
  boolean rebuild(Map<Long, Long> ownBids, Map<Long, Long> ownAsks, int levels) {
    long[] t = top();
    TreeMap<Long, Long> nb = new TreeMap<>(Comparator.reverseOrder());
    TreeMap<Long, Long> na = new TreeMap<>();
    // the side the last taker hit keeps what its trade left of the level
    long hit = maker(lastN) ? t[0] : t[1], hitSize = levelSize(hit);
    hitSize = Math.max(1, hitSize - qty(lastN) % hitSize);
    nb.put(t[0], t[0] == hit ? hitSize : levelSize(t[0]));
    for (long g = Math.floorDiv(t[0] - 1, bookStepTicks) * bookStepTicks; g > 0 && nb.size() < levels; g -= bookStepTicks)
      nb.put(g, levelSize(g));
    na.put(t[1], t[1] == hit ? hitSize : levelSize(t[1]));
    for (long g = (Math.floorDiv(t[1], bookStepTicks) + 1) * bookStepTicks; na.size() < levels; g += bookStepTicks)
      na.put(g, levelSize(g));
    long lowBid = nb.lastKey(), highAsk = na.lastKey();
    for (Map.Entry<Long, Long> e : ownBids.entrySet())
      if (e.getKey() <= t[0] && e.getKey() >= lowBid) nb.merge(e.getKey(), e.getValue(), Long::sum);
    for (Map.Entry<Long, Long> e : ownAsks.entrySet())
      if (e.getKey() >= t[1] && e.getKey() <= highAsk) na.merge(e.getKey(), e.getValue(), Long::sum);

    boolean topChanged = bids.isEmpty() || asks.isEmpty()
        || !bids.firstEntry().equals(nb.firstEntry()) || !asks.firstEntry().equals(na.firstEntry());
    TreeMap<Long, Long> db = diff(bids, nb), da = diff(asks, na);
    if (!db.isEmpty() || !da.isEmpty()) {
      updateId++;
      for (Pending p : new Pending[] {fast, slow}) {
        if (p.first < 0) p.first = updateId;
        p.b.putAll(db);
        p.a.putAll(da);
      }
    }
    bids.clear();
    bids.putAll(nb);
    asks.clear();
    asks.putAll(na);
    return topChanged;
  }

  private static TreeMap<Long, Long> diff(TreeMap<Long, Long> old, TreeMap<Long, Long> now) {
    TreeMap<Long, Long> d = new TreeMap<>(old.comparator());
    for (Map.Entry<Long, Long> e : now.entrySet())
      if (!e.getValue().equals(old.get(e.getKey()))) d.put(e.getKey(), e.getValue());
    for (Long k : old.keySet()) if (!now.containsKey(k)) d.put(k, 0L);
    return d;
  }

  private List<Object> levels(Map<Long, Long> side, int limit) {
    List<Object> l = new ArrayList<>();
    for (Map.Entry<Long, Long> e : side.entrySet()) {
      if (l.size() >= limit) break;
      l.add(List.of(fmtP(e.getKey()), fmtQ(e.getValue())));
    }
    return l;
  }

  Map<String, Object> depth(int limit) {
    return Json.obj("lastUpdateId", updateId, "bids", levels(bids, limit), "asks", levels(asks, limit));
  }

  /** The depth diff gathered since the last one, or null when nothing changed. */
  Map<String, Object> depthEvent(Pending p, long now) {
    if (p.first < 0) return null;
    Map<String, Object> ev = Json.obj("e", "depthUpdate", "E", now, "s", name, "U", p.first, "u", updateId,
        "b", levels(p.b, Integer.MAX_VALUE), "a", levels(p.a, Integer.MAX_VALUE));
    p.first = -1;
    p.b.clear();
    p.a.clear();
    return ev;
  }

  Map<String, Object> bookTicker() {
    Map.Entry<Long, Long> b = bids.firstEntry(), a = asks.firstEntry();
    return Json.obj("u", updateId, "s", name, "b", fmtP(b.getKey()), "B", fmtQ(b.getValue()),
        "a", fmtP(a.getKey()), "A", fmtQ(a.getValue()));
  }
}
