package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.LockedCollection;

import listener.PLUpdateListener;
import listener.PositionListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The positions of all accounts, by ticket. Services report positions here (created, updated,
 * closed); windows read the net position, average price and P&L of an instrument on an account
 * and listen for changes.
 */
public class PositionDirectory {
  private static final Map<String, Position> positions = new LinkedHashMap<>();
  private static final LockedCollection<PositionListener> listeners = new LockedCollection<>();
  private static final List<PLListener> plListeners = new ArrayList<>();

  private static class PLListener {
    final MWInstrument instrument;
    final String accountId;
    final PLUpdateListener listener;

    PLListener(MWInstrument instrument, String accountId, PLUpdateListener listener) {
      this.instrument = instrument;
      this.accountId = accountId;
      this.listener = listener;
    }
  }

  public static void addListener(PositionListener l) { listeners.add(l); }
  public static void removeListener(PositionListener l) { listeners.remove(l); }

  /** Tells the listener the P&L of the instrument on the account whenever it changes. */
  public static void addPLListener(MWInstrument instrument, String accountId, PLUpdateListener l) {
    if (l == null) return;
    synchronized (plListeners) { plListeners.add(new PLListener(instrument, accountId, l)); }
  }

  public static void removePLListener(PLUpdateListener l) {
    synchronized (plListeners) { plListeners.removeIf(p -> p.listener == l); }
  }

  public static Position find(String ticket) {
    if (ticket == null) return null;
    synchronized (positions) { return positions.get(ticket); }
  }

  public static List<Position> getAll() {
    synchronized (positions) { return new ArrayList<>(positions.values()); }
  }

  /** A new position reported by a service. */
  public static void created(Position p) {
    synchronized (positions) { positions.put(p.getTicket(), p); }
    // Its P&L moves with the market too: the P&L listeners hear of that as well.
    p.addPropertyChangeListener("pnl", e -> firePL(p));
    for (PositionListener l : listeners.getList()) l.onPositionOpened(p);
    firePL(p);
  }

  /** A position whose quantity, price or P&L changed. */
  public static void updated(Position p) {
    synchronized (positions) { positions.putIfAbsent(p.getTicket(), p); }
    for (PositionListener l : listeners.getList()) l.onPositionUpdated(p);
    firePL(p);
  }

  /** A position that went flat. */
  public static void closed(Position p) {
    p.close();
    for (PositionListener l : listeners.getList()) l.onPositionClosed(p);
    firePL(p);
  }

  /** Drops a position. */
  public static void removed(Position p) {
    synchronized (positions) { positions.remove(p.getTicket()); }
    for (PositionListener l : listeners.getList()) l.onPositionRemoved(p);
    firePL(p);
  }

  private static boolean matches(Position p, MWInstrument inst, String accountId) {
    return p.getInstrument().equals(inst) && (accountId == null || Util.compare(p.getAccountID(), accountId));
  }

  /** The open positions of the instrument on the account. */
  public static List getOpen(MWInstrument inst, String accountId) {
    List<Position> l = new ArrayList<>();
    for (Position p : getAll()) if (p.isOpen() && matches(p, inst, accountId)) l.add(p);
    return l;
  }

  /** The net quantity held (negative when short). */
  public static float getPosition(MWInstrument inst, Account account) {
    float q = 0;
    if (inst == null || account == null) return 0;
    for (Position p : (List<Position>)getOpen(inst, account.getAccountID())) q += p.getQuantity();
    return q;
  }

  /** The quantity-weighted average price of the open positions, 0 when flat. */
  public static float getAvgPrice(MWInstrument inst, Account account) {
    if (inst == null || account == null) return 0;
    double sum = 0, qty = 0;
    for (Position p : (List<Position>)getOpen(inst, account.getAccountID())) {
      sum += p.getAvgPrice() * Math.abs(p.getQuantity());
      qty += Math.abs(p.getQuantity());
    }
    return qty == 0 ? 0 : inst.round((float)(sum / qty));
  }

  /** The open P&L of the instrument on the account. */
  public static double getPL(MWInstrument inst, String accountId) {
    double pl = 0;
    if (inst == null) return 0;
    for (Position p : (List<Position>)getOpen(inst, accountId)) {
      p.updateUnrealizedPnL();
      pl += p.getPnl();
    }
    return pl;
  }

  /**
   * How far the price has moved for the position since its average price: positive when in
   * profit, 0 when flat.
   */
  public static float getPriceMovement(Ticker ticker, Account account) {
    if (ticker == null || account == null) return 0;
    MWInstrument inst = ticker.getInstrument();
    float pos = getPosition(inst, account);
    float avg = getAvgPrice(inst, account);
    if (pos == 0 || avg == 0) return 0;
    float price = ticker.getCurrentPrice(pos);
    if (!ticker.isValueValid(price)) return 0;
    return ticker.round(pos > 0 ? price - avg : avg - price);
  }

  private static void firePL(Position p) {
    List<PLListener> l;
    synchronized (plListeners) { l = new ArrayList<>(plListeners); }
    for (PLListener pl : l) {
      if (pl.instrument != null && !pl.instrument.equals(p.getInstrument())) continue;
      if (pl.accountId != null && !Util.compare(pl.accountId, p.getAccountID())) continue;
      try { pl.listener.plUpdated(p.getInstrument(), p.getAccountID(), getPL(p.getInstrument(), p.getAccountID())); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }
}
