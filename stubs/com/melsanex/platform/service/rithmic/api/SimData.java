// Stand-in for the broker API (the real one is a native library talking to the broker's servers):
// part of an in-process simulated exchange, see REngine.
package com.melsanex.platform.service.rithmic.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of the simulated exchange (users, accounts, routes, products, a starting book and a
 * couple of days of trade prints, read from the file named by the system property
 * rithmic.sim.data, else the bundled resource /rithmic-sim/market.txt), the contract calendar,
 * and the mapping of the prints onto the trading days: day k after 3 Jan 2000 replays data day
 * k mod (number of data days), shifted so each day opens near the previous close.
 */
final class SimData {
  static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
  static final String MONTH_CODES = "FGHJKMNQUVXZ";
  static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");
  static final DateTimeFormatter YYYYMM = DateTimeFormatter.ofPattern("yyyyMM");
  static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
  /** Monday: day 0 of the mapping. */
  static final LocalDate FIRST_DAY = LocalDate.of(2000, 1, 3);

  static final class User {
    String name, password;
    List<String> accounts = new ArrayList<>();
  }

  static final class AccountDef {
    String id, fcmId, ibId;
    double cash, minAccountBalance, minMarginBalance, lossLimit;
    int buyLimit, sellLimit;
  }

  static final class Route {
    String exchange, name, fcmId, ibId, type;
  }

  static final class Day {
    int startTicks;
    int count;
    int[] secs = new int[256], ticks = new int[256], sizes = new int[256];
    boolean[] buys = new boolean[256];

    void add(int sec, int tick, int size, boolean buy) {
      if (count == secs.length) {
        int n = count * 2;
        secs = java.util.Arrays.copyOf(secs, n);
        ticks = java.util.Arrays.copyOf(ticks, n);
        sizes = java.util.Arrays.copyOf(sizes, n);
        buys = java.util.Arrays.copyOf(buys, n);
      }
      secs[count] = sec;
      ticks[count] = tick;
      sizes[count] = size;
      buys[count] = buy;
      count++;
    }
  }

  static final class Product {
    String root, exchange, currency = "USD", cycle, expiryRule, description = "", type = RConstants.INSTRUMENT_FUTURE;
    double tick, pointValue, roll, margin;
    long openInterest;
    int listed = 3;
    int[] book = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    final List<Day> days = new ArrayList<>();
    /** Shift in ticks of each mapped day, grown on demand. */
    int[] shifts = new int[0];

    int toTicks(double price) {
      return (int) Math.round(price / tick);
    }

    double toPrice(long ticks) {
      return Math.round(ticks * tick * 1e8) / 1e8;
    }
  }

  /** A futures contract of a product. */
  static final class Contract {
    Product product;
    String symbol;
    int year, month;
    LocalDate expiration;
    int basis;
    LocalDate basisDate;

    RRefData toRefData() {
      RRefData r = new RRefData();
      r.code = 0;
      r.symbol = symbol;
      r.exchange = product.exchange;
      r.instrumentType = product.type;
      r.currency = product.currency;
      r.singlePointValue = product.pointValue;
      r.productCode = product.root;
      r.underlying = product.root;
      r.expiration = expiration.format(YYYYMMDD);
      r.description = product.description + " " + MONTH_NAMES[month - 1] + " " + year;
      return r;
    }
  }

  final String source;
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, AccountDef> accounts = new LinkedHashMap<>();
  final List<Route> routes = new ArrayList<>();
  final Map<String, Product> products = new LinkedHashMap<>();
  private final Map<String, Contract> contracts = new HashMap<>();

  private SimData(String source) {
    this.source = source;
  }

  /** Reads the data named by the system property rithmic.sim.data, else the bundled resource. */
  static SimData load() throws IOException {
    String path = System.getProperty("rithmic.sim.data");
    InputStream in;
    String source;
    if (path != null && !path.isEmpty()) {
      in = new FileInputStream(path);
      source = path;
    } else {
      source = "/rithmic-sim/market.txt";
      in = SimData.class.getResourceAsStream(source);
      // Run from the source tree without the resource copied
      if (in == null && new File("stubs/rithmic-sim/market.txt").exists()) {
        source = "stubs/rithmic-sim/market.txt";
        in = new FileInputStream(source);
      }
      if (in == null) throw new IOException("simulated exchange data not found: " + source);
    }
    SimData d = new SimData(source);
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      d.parse(r);
    }
    return d;
  }

  private void parse(BufferedReader r) throws IOException {
    String line;
    int lineNo = 0;
    Day day = null;
    int sec = 0, tick = 0;
    while ((line = r.readLine()) != null) {
      lineNo++;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\\s+");
      try {
        switch (f[0]) {
          case "user": {
            User u = new User();
            u.name = f[1];
            u.password = f[2];
            for (int i = 3; i < f.length; i++) u.accounts.add(f[i]);
            users.put(u.name, u);
            day = null;
            break;
          }
          case "account": {
            AccountDef a = new AccountDef();
            a.id = f[1];
            a.fcmId = f[2];
            a.ibId = f[3];
            a.cash = Double.parseDouble(f[4]);
            a.minAccountBalance = Double.parseDouble(f[5]);
            a.minMarginBalance = Double.parseDouble(f[6]);
            a.lossLimit = Double.parseDouble(f[7]);
            a.buyLimit = Integer.parseInt(f[8]);
            a.sellLimit = Integer.parseInt(f[9]);
            accounts.put(a.id, a);
            day = null;
            break;
          }
          case "route": {
            Route rt = new Route();
            rt.exchange = f[1];
            rt.name = f[2];
            rt.fcmId = f[3];
            rt.ibId = f[4];
            rt.type = f.length > 5 ? f[5] : "";
            routes.add(rt);
            day = null;
            break;
          }
          case "product":
            parseProduct(line, f);
            day = null;
            break;
          case "book": {
            Product p = product(f[1]);
            p.book = new int[f.length - 2];
            for (int i = 2; i < f.length; i++) p.book[i - 2] = Integer.parseInt(f[i]);
            day = null;
            break;
          }
          case "prints": {
            Product p = product(f[1]);
            day = new Day();
            day.startTicks = Integer.parseInt(f[3]);
            p.days.add(day);
            sec = 0;
            tick = day.startTicks;
            break;
          }
          default: {
            if (day == null) throw new IOException("unexpected line");
            for (String s : f) {
              int c1 = s.indexOf(','), c2 = s.indexOf(',', c1 + 1);
              sec += Integer.parseInt(s.substring(0, c1));
              tick += Integer.parseInt(s.substring(c1 + 1, c2));
              char side = s.charAt(s.length() - 1);
              day.add(sec, tick, Integer.parseInt(s.substring(c2 + 1, s.length() - 1)), side == 'B');
            }
          }
        }
      } catch (RuntimeException e) {
        throw new IOException(source + ":" + lineNo + ": bad line: " + line, e);
      }
    }
    for (Product p : products.values()) {
      if (p.days.isEmpty()) throw new IOException(source + ": no prints for " + p.root);
    }
  }

  private void parseProduct(String line, String[] f) {
    Product p = new Product();
    p.root = f[1];
    int d = line.indexOf("desc=");
    if (d >= 0) {
      p.description = line.substring(d + 5).trim();
      f = line.substring(0, d).trim().split("\\s+");
    }
    for (int i = 2; i < f.length; i++) {
      int eq = f[i].indexOf('=');
      String k = f[i].substring(0, eq), v = f[i].substring(eq + 1);
      switch (k) {
        case "exchange": p.exchange = v; break;
        case "tick": p.tick = Double.parseDouble(v); break;
        case "value": p.pointValue = Double.parseDouble(v); break;
        case "currency": p.currency = v; break;
        case "cycle": p.cycle = v; break;
        case "expiry": p.expiryRule = v; break;
        case "listed": p.listed = Integer.parseInt(v); break;
        case "roll": p.roll = Double.parseDouble(v); break;
        case "margin": p.margin = Double.parseDouble(v); break;
        case "oi": p.openInterest = Long.parseLong(v); break;
        case "type": p.type = v; break;
        default: throw new IllegalArgumentException("unknown key " + k);
      }
    }
    products.put(p.root, p);
  }

  private Product product(String root) {
    Product p = products.get(root);
    if (p == null) throw new IllegalArgumentException("unknown product " + root);
    return p;
  }

  // ---- Calendar ----

  static boolean isWeekend(LocalDate d) {
    return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
  }

  /** The trading day a time belongs to: sessions run 18:00 to 17:00 New York time; weekend times belong to Monday. */
  static LocalDate tradeDate(long ms) {
    LocalDate d = Instant.ofEpochMilli(ms).atZone(NEW_YORK).plusHours(6).toLocalDate();
    if (d.getDayOfWeek() == DayOfWeek.SATURDAY) d = d.plusDays(2);
    else if (d.getDayOfWeek() == DayOfWeek.SUNDAY) d = d.plusDays(1);
    return d;
  }

  /** Start of the session of a trading day: 18:00 New York time the day before. */
  static long sessionStart(LocalDate tradeDate) {
    return tradeDate.minusDays(1).atTime(18, 0).atZone(NEW_YORK).toInstant().toEpochMilli();
  }

  /** End of the session of a trading day: 17:00 New York time. */
  static long sessionEnd(LocalDate tradeDate) {
    return tradeDate.atTime(17, 0).atZone(NEW_YORK).toInstant().toEpochMilli();
  }

  /** 18:00 New York time of a day: times up to it (from the one of the trading day before) belong to that trading day. */
  static long dayEnd(LocalDate tradeDate) {
    return tradeDate.atTime(18, 0).atZone(NEW_YORK).toInstant().toEpochMilli();
  }

  /** Number of weekdays from FIRST_DAY to a weekday; negative before. */
  static int dayIndex(LocalDate d) {
    long days = ChronoUnit.DAYS.between(FIRST_DAY, d);
    return (int) (Math.floorDiv(days, 7) * 5 + Math.floorMod(days, 7));
  }

  static LocalDate previousTradeDate(LocalDate d) {
    d = d.minusDays(1);
    while (isWeekend(d)) d = d.minusDays(1);
    return d;
  }

  /** Last trading day of a contract month by the product's expiry rule. */
  static LocalDate expiration(String rule, int year, int month) {
    YearMonth ym = YearMonth.of(year, month);
    String r = rule;
    if (r.startsWith("P")) {
      ym = ym.minusMonths(1);
      r = r.substring(1);
    }
    int back = 0;
    int dash = r.indexOf('-');
    if (dash >= 0) {
      back = Integer.parseInt(r.substring(dash + 1));
      r = r.substring(0, dash);
    }
    LocalDate d;
    if (r.equals("L")) {
      d = ym.atEndOfMonth();
    } else if (r.length() > 1 && Character.isLetter(r.charAt(1))) {
      DayOfWeek dow = null;
      for (DayOfWeek w : DayOfWeek.values()) if (w.name().startsWith(r.substring(1))) dow = w;
      d = ym.atDay(1).with(TemporalAdjusters.dayOfWeekInMonth(r.charAt(0) - '0', dow));
    } else {
      d = ym.atDay(Integer.parseInt(r));
    }
    while (isWeekend(d)) d = d.minusDays(1);
    for (int i = 0; i < back; i++) d = previousTradeDate(d);
    return d;
  }

  // ---- Contracts ----

  /** The contract a symbol names (root + month code + last digit of the year), or null. */
  synchronized Contract contract(String exchange, String symbol) {
    if (symbol == null || symbol.length() < 3) return null;
    String sym = symbol.trim().toUpperCase();
    Contract c = contracts.get(sym);
    if (c == null) {
      Product p = products.get(sym.substring(0, sym.length() - 2));
      char code = sym.charAt(sym.length() - 2), digit = sym.charAt(sym.length() - 1);
      if (p == null || p.cycle.indexOf(code) < 0 || !Character.isDigit(digit)) return null;
      int thisYear = LocalDate.now(NEW_YORK).getYear();
      int year = thisYear - thisYear % 10 + (digit - '0');
      if (year < thisYear - 2) year += 10;
      else if (year > thisYear + 7) year -= 10;
      c = new Contract();
      c.product = p;
      c.symbol = sym;
      c.year = year;
      c.month = MONTH_CODES.indexOf(code) + 1;
      c.expiration = expiration(p.expiryRule, year, c.month);
      contracts.put(sym, c);
    }
    LocalDate today = LocalDate.now(NEW_YORK);
    if (c.expiration.isBefore(today.minusYears(1)) || c.expiration.isAfter(today.plusYears(3))) return null;
    if (exchange != null && !exchange.isEmpty() && !exchange.equalsIgnoreCase(c.product.exchange)) return null;
    return c;
  }

  /** The next contracts of a product whose last trading day is today or later. */
  List<Contract> listed(Product p, int count) {
    List<Contract> list = new ArrayList<>();
    LocalDate today = LocalDate.now(NEW_YORK);
    YearMonth ym = YearMonth.from(today);
    for (int i = 0; list.size() < count && i < 60; i++, ym = ym.plusMonths(1)) {
      char code = MONTH_CODES.charAt(ym.getMonthValue() - 1);
      if (p.cycle.indexOf(code) < 0) continue;
      Contract c = contract(p.exchange, p.root + code + (ym.getYear() % 10));
      if (c != null && c.year == ym.getYear() && !c.expiration.isBefore(today)) list.add(c);
    }
    return list;
  }

  /** Difference in ticks between a contract and the product's prints: one roll per listed contract after the front one. */
  synchronized int basis(Contract c) {
    LocalDate today = LocalDate.now(NEW_YORK);
    if (!today.equals(c.basisDate)) {
      c.basis = computeBasis(c);
      c.basisDate = today;
    }
    return c.basis;
  }

  private int computeBasis(Contract c) {
    Product p = c.product;
    List<Contract> l = listed(p, 1);
    if (l.isEmpty()) return 0;
    Contract front = l.get(0);
    int months = (c.year - front.year) * 12 + c.month - front.month;
    int steps = 0;
    YearMonth ym = YearMonth.of(front.year, front.month);
    for (int i = 0; i < Math.abs(months); i++) {
      ym = months > 0 ? ym.plusMonths(1) : ym.minusMonths(1);
      if (p.cycle.indexOf(MONTH_CODES.charAt(ym.getMonthValue() - 1)) >= 0) steps += months > 0 ? 1 : -1;
    }
    return (int) Math.round(steps * p.roll / p.tick);
  }

  // ---- Prints mapped onto trading days ----

  /** Receives prints: time in ms, price in ticks of the product, size, buyer aggressor. */
  interface PrintSink {
    void print(long time, int ticks, int size, boolean buy);
  }

  /** Shift in ticks of mapped day k (k >= 0). */
  synchronized int shift(Product p, int k) {
    if (k >= p.shifts.length) {
      int n = p.days.size();
      // Size of the gaps between days: half the average range of a data day
      double range = 0;
      for (Day d : p.days) {
        int hi = Integer.MIN_VALUE, lo = Integer.MAX_VALUE;
        for (int i = 0; i < d.count; i++) {
          hi = Math.max(hi, d.ticks[i]);
          lo = Math.min(lo, d.ticks[i]);
        }
        range += hi - lo;
      }
      double gap = Math.max(1, range / n / 2);
      // Net move of one pass through the data days, taken out again day by day so the mapping has no trend
      double drift = 0;
      for (int i = 0; i < n; i++) {
        Day d = p.days.get(i), next = p.days.get((i + 1) % n);
        drift += d.ticks[d.count - 1] - next.startTicks;
      }
      drift /= n;
      int old = p.shifts.length;
      int[] s = java.util.Arrays.copyOf(p.shifts, Math.max(k + 512, old * 2));
      for (int i = Math.max(1, old); i < s.length; i++) {
        Day prev = p.days.get((i - 1) % n), day = p.days.get(i % n);
        int prevClose = prev.ticks[prev.count - 1] + s[i - 1];
        // Open near the previous close, drawn slowly back towards the data's own level
        int g = (int) Math.round(noise(p.root, i) * gap - drift - 0.01 * s[i - 1]);
        s[i] = prevClose + g - day.startTicks;
      }
      p.shifts = s;
    }
    return p.shifts[k];
  }

  /** A repeatable number from -1.7 to 1.7 (sum of three uniform numbers, centred) for a product and day. */
  private static double noise(String root, int k) {
    long h = root.hashCode() * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL;
    double sum = 0;
    for (int i = 0; i < 3; i++) {
      h ^= h >>> 33;
      h *= 0xFF51AFD7ED558CCDL;
      h ^= h >>> 29;
      sum += (h >>> 11) / (double) (1L << 53);
    }
    return sum - 1.5;
  }

  /** The mapped prints of a product from (inclusive) to (exclusive), in time order. */
  void mappedPrints(Product p, long from, long to, PrintSink sink) {
    if (from >= to) return;
    LocalDate last = tradeDate(to - 1);
    for (LocalDate t = tradeDate(Math.max(from, sessionStart(FIRST_DAY))); !t.isAfter(last); t = t.plusDays(1)) {
      if (isWeekend(t)) continue;
      long start = sessionStart(t);
      if (start >= to) break;
      if (sessionEnd(t) <= from) continue;
      int k = dayIndex(t);
      Day d = p.days.get(k % p.days.size());
      int s = shift(p, k);
      int prevSec = -1, sub = 0;
      for (int i = 0; i < d.count; i++) {
        sub = d.secs[i] == prevSec ? sub + 1 : 0;
        prevSec = d.secs[i];
        long time = start + d.secs[i] * 1000L + Math.min(sub * 10, 999);
        if (time < from) continue;
        if (time >= to) break;
        sink.print(time, d.ticks[i] + s, d.sizes[i], d.buys[i]);
      }
    }
  }
}
