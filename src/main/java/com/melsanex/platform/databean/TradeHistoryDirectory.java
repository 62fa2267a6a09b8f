package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.CsvFields;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;

import listener.TradeHistoryListener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The executions of all accounts. A fill registered here is an entry when it opens or adds to the
 * account's position in the instrument, and an exit (with its realized P&L) when it closes earlier
 * entries, first in first out. The history is saved to and read from CSV: id lines ("#ID,id,value")
 * naming the repeated values first, then one line per trade.
 */
public class TradeHistoryDirectory {
  private static final List<TradeHistory> trades = new ArrayList<>();
  private static final LockedCollection<TradeHistoryListener> listeners = new LockedCollection<>();
  private static final Object registerLock = new Object();

  public static void addListener(TradeHistoryListener l) { listeners.add(l); }
  public static void removeListener(TradeHistoryListener l) { listeners.remove(l); }

  public static List<TradeHistory> getAll() {
    synchronized (trades) { return new ArrayList<>(trades); }
  }

  /** The trades of instruments still known (not destroyed). */
  public static List getAllValid() {
    List l = new ArrayList();
    for (TradeHistory t : getAll()) if (!t.isDestroyed() && t.getMWInstrument() != null) l.add(t);
    return l;
  }

  /** The trades of a position (its entry and exits). */
  public static List<TradeHistory> getByPosition(String positionId) {
    List<TradeHistory> l = new ArrayList<>();
    if (Util.isEmpty(positionId)) return l;
    for (TradeHistory t : getAll()) if (Util.compare(positionId, t.getPositionId())) l.add(t);
    return l;
  }

  /** The trades of the account, oldest first. */
  public static List<TradeHistory> loadByAccount(Account a) {
    List<TradeHistory> l = new ArrayList<>();
    if (a == null) return l;
    for (TradeHistory t : getAll()) if (Util.compare(t.getAccountId(), a.getAccountID())) l.add(t);
    l.sort((x, y) -> Long.compare(x.getTime(), y.getTime()));
    return l;
  }

  public static boolean exists(MWInstrument inst, String accountId, String id) {
    return find(inst, accountId, id) != null;
  }

  private static TradeHistory find(MWInstrument inst, String accountId, String id) {
    for (TradeHistory t : getAll()) {
      if (Util.compare(t.getId(), id) && Util.compare(t.getAccountId(), accountId) && (inst == null || inst.equals(t.getMWInstrument()))) return t;
    }
    return null;
  }

  /** The latest trade from the source, or null. */
  public static TradeHistory getLatest(ServiceType type) {
    TradeHistory latest = null;
    for (TradeHistory t : getAll()) {
      if (t.getMWInstrument() == null || t.getMWInstrument().getSourceType() != type) continue;
      if (latest == null || t.getTime() > latest.getTime()) latest = t;
    }
    return latest;
  }

  /**
   * Registers a fill. With matchEntries it closes the account's open entries in the instrument
   * that go the other way (oldest first): the closed part is an exit carrying the realized P&L,
   * and any quantity left over opens a new entry. Without it the fill is kept as an entry.
   */
  public static TradeHistory register(MWInstrument inst, String id, String userId, String accountId, String transId, String positionId,
      String orderId, long execTime, String exchange, OrderAction action, float qty, float price, double commission,
      boolean matchEntries, double balance) {
    if (inst == null) return null;
    TradeHistory linked = null;
    List<TradeHistory> added = new ArrayList<>();
    synchronized (registerLock) {
    TradeHistory existing = find(inst, accountId, id);
    if (existing != null) return existing;
    LiveTicker ticker = LiveTicker.get(inst);
    boolean buy = action == OrderAction.BUY || action == OrderAction.BUY_TO_COVER;
    float rem = buy ? Math.abs(qty) : -Math.abs(qty);
    double pnl = 0;
    float closed = 0;
    if (matchEntries) {
      String ccy = AllowedOptionRegistry.getAccountCurrency(accountId);
      List<TradeHistory> entries = new ArrayList<>();
      for (TradeHistory t : getAll()) {
        if (t.isEntry() && Util.compare(t.getAccountId(), accountId) && inst.equals(t.getMWInstrument())) entries.add(t);
      }
      entries.sort((x, y) -> Long.compare(x.getTime(), y.getTime()));
      for (TradeHistory e : entries) {
        if (rem == 0) break;
        float after = e.fill(rem, price);
        float used = Math.abs(rem) - Math.abs(after);
        if (used <= 0) continue;
        pnl += inst.calcPnLAndConvert(e.getPrice(), price, e.isBuy() ? used : -used, ccy);
        closed += used;
        if (linked == null) linked = e;
        rem = after;
      }
    }
    if (closed > 0) {
      TradeHistory exit = new TradeHistory(ticker, id, userId, accountId, transId, linked.getPositionId(), orderId, execTime, exchange,
          action, closed, price, false, pnl, commission, balance);
      exit.setLinkedTrade(linked);
      added.add(exit);
    }
    if (rem != 0) {
      String entryId = closed > 0 ? id + "-R" : id;
      String pos = !Util.isEmpty(positionId) ? positionId : accountId + ":" + inst.getKey() + ":" + entryId;
      added.add(new TradeHistory(ticker, entryId, userId, accountId, transId, pos, orderId, execTime, exchange,
          action, Math.abs(rem), price, true, 0, closed > 0 ? 0 : commission, balance));
    }
    synchronized (trades) { trades.addAll(added); }
    }
    if (linked != null) linked.updateInfo();
    fireUpdated(added);
    return added.get(0);
  }

  /** Adds trades read elsewhere (skipping ones already known). */
  public static void add(List<TradeHistory> list) {
    List<TradeHistory> added = new ArrayList<>();
    synchronized (trades) {
      for (TradeHistory t : list) if (t != null && !trades.contains(t)) { trades.add(t); added.add(t); }
    }
    if (!added.isEmpty()) fireUpdated(added);
  }

  public static void clear() {
    List<TradeHistory> old;
    synchronized (trades) {
      old = new ArrayList<>(trades);
      trades.clear();
    }
    for (TradeHistory t : old) t.destroy();
    for (TradeHistoryListener l : listeners.getList()) l.onCleared();
  }

  private static void fireUpdated(List list) {
    for (TradeHistoryListener l : listeners.getList()) l.onTradesUpdated(Collections.unmodifiableList(list));
  }

  // ---- CSV

  /** The trades as CSV text. */
  public static String toCSV(List<TradeHistory> list) {
    Map<String, String> ids = new LinkedHashMap<>();
    int count = 0;
    for (TradeHistory t : list) count = TradeHistory.addIds(t, ids, count);
    StringWriter sw = new StringWriter();
    PrintWriter w = new PrintWriter(sw);
    for (Map.Entry<String, String> e : ids.entrySet()) CsvFields.writeLine(w, "#ID", e.getValue(), e.getKey());
    for (TradeHistory t : list) TradeHistory.toCSV(t, ids, w);
    w.flush();
    return sw.toString();
  }

  /** Trades read from CSV text; lines that do not resolve to an instrument are skipped. */
  public static List<TradeHistory> fromCSV(String text) {
    List<TradeHistory> l = new ArrayList<>();
    if (Util.isEmpty(text)) return l;
    Map<String, String> values = new LinkedHashMap<>();
    for (String line : text.split("\\r?\\n")) {
      if (line.trim().isEmpty()) continue;
      if (line.startsWith("#ID,")) {
        List<String> f = CsvFields.splitLine(line);
        if (f.size() >= 3) values.put(Util.decodeCsv(f.get(1)), Util.decodeCsv(f.get(2)));
        continue;
      }
      if (line.startsWith("#")) continue;
      try {
        TradeHistory t = TradeHistory.fromCSV(line, values);
        if (t != null) l.add(t);
      }
      catch (Exception e) { Util.log.warning("TradeHistoryDirectory::fromCSV() bad line: " + line); }
    }
    return l;
  }

  /** Writes the whole history to the file. */
  public static boolean save(File f) { return Util.writeFile(f, toCSV(getAll())); }

  /**
   * A trade read back starts with all of its quantity open: each exit closes the entries read
   * before it again, oldest first, as register did when it came in, and links to the first.
   */
  private static void closeLoadedEntries(List<TradeHistory> list) {
    List<TradeHistory> byTime = new ArrayList<>(list);
    byTime.sort((x, y) -> Long.compare(x.getTime(), y.getTime()));
    for (int i = 0; i < byTime.size(); i++) {
      TradeHistory exit = byTime.get(i);
      if (exit.isEntry()) continue;
      float rem = exit.isBuy() ? exit.getQuantity() : -exit.getQuantity();
      for (TradeHistory e : byTime.subList(0, i)) {
        if (rem == 0) break;
        if (!e.isEntry() || !Util.compare(e.getAccountId(), exit.getAccountId()) || !Util.compare(e.getMWInstrument(), exit.getMWInstrument())) continue;
        float after = e.fill(rem, exit.getPrice());
        if (after != rem && exit.getLinkedTrade() == null) exit.setLinkedTrade(e);
        rem = after;
      }
    }
  }

  /** Reads a history file into the directory; returns the trades read. */
  public static List<TradeHistory> load(File f) {
    List<TradeHistory> l = fromCSV(f == null || !f.exists() ? null : Util.readFile(f));
    closeLoadedEntries(l);
    add(l);
    // Each entry's P&L again, now that its exits are listed too.
    for (TradeHistory t : l) if (t.isEntry()) t.updateInfo();
    for (TradeHistoryListener x : listeners.getList()) x.onHistoryReloaded();
    return l;
  }
}
