package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.service.BaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The orders of all accounts, by order id, and the exit strategies waiting on entry orders. An
 * order made on the platform gets a local id ("C1", "C2", ...) until its broker gives its own
 * (assignNewOrderId); the old id still finds it.
 */
public class OrderDirectory {
  private static final Map<String, MWOrder> orders = new LinkedHashMap<>();
  private static final Map<String, String> oldIds = new LinkedHashMap<>();
  private static final List<ExitTrigger> triggers = new ArrayList<>();
  private static final AtomicLong counter = new AtomicLong();
  private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  /** Hears of every order added to or dropped from the directory, and of every status change (on the thread that did it). */
  public static void addListener(Runnable l) { if (l != null) listeners.add(l); }
  public static void removeListener(Runnable l) { listeners.remove(l); }

  static void fireChanged() {
    for (Runnable l : listeners) {
      try { l.run(); }
      catch (Exception e) { e.printStackTrace(); }
    }
  }

  /** Registers an order, giving it a local id when it has none. */
  public static MWOrder createOrder(MWOrder o) {
    if (o == null) return null;
    if (Util.isEmpty(o.getOrderId())) o.setOrderId("C" + counter.incrementAndGet());
    MWOrder old;
    synchronized (orders) { old = orders.put(o.getOrderId(), o); }
    if (old != o) fireChanged();
    return o;
  }

  /** Registers an exit strategy waiting on its entry orders. */
  public static void createExitTrigger(ExitTrigger t) {
    synchronized (triggers) { triggers.add(t); }
  }

  public static List<ExitTrigger> getExitTriggers() {
    synchronized (triggers) { return new ArrayList<>(triggers); }
  }

  /** The broker gave the order its own id. */
  public static void assignNewOrderId(MWOrder o, String newId) {
    if (o == null || Util.isEmpty(newId) || Util.compare(o.getOrderId(), newId)) return;
    String old = o.getOrderId();
    synchronized (orders) {
      if (old != null) {
        orders.remove(old);
        oldIds.put(old, newId);
      }
      o.setOrderId(newId);
      orders.put(newId, o);
      // Attached orders and waiting exit strategies follow the new id.
      for (MWOrder c : orders.values()) if (old != null && Util.compare(c.getParentId(), old)) c.setParentId(newId);
    }
    synchronized (triggers) {
      for (ExitTrigger t : triggers) {
        int i = t.getOrderIds().indexOf(old);
        if (i >= 0) t.getOrderIds().set(i, newId);
      }
    }
  }

  public static MWOrder findOrder(String orderId) {
    if (orderId == null) return null;
    synchronized (orders) { return orders.get(orderId); }
  }

  public static MWOrder findOrder(String accountId, String orderId) {
    MWOrder o = findOrder(orderId);
    return o != null && (accountId == null || Util.compare(o.getAccountID(), accountId)) ? o : null;
  }

  /** The order that had the id before the broker renamed it. */
  public static MWOrder findOldOrder(String oldId) {
    String id;
    synchronized (orders) { id = oldIds.get(oldId); }
    return id == null ? null : findOrder(id);
  }

  public static MWOrder findByTag(String tag) {
    if (tag == null) return null;
    for (MWOrder o : getAll()) if (tag.equals(o.getTag())) return o;
    return null;
  }

  /** The closing orders attached to the order. */
  public static List<MWOrder> findByParent(String parentId) {
    List<MWOrder> l = new ArrayList<>();
    if (Util.isEmpty(parentId)) return l;
    for (MWOrder o : getAll()) if (Util.compare(o.getParentId(), parentId)) l.add(o);
    return l;
  }

  /** The orders that go with the order: its attached orders and the rest of its OCA group. */
  public static List<MWOrder> findDependentOrders(MWOrder order) {
    List<MWOrder> l = findByParent(order.getOrderId());
    if (order.isOCO()) {
      for (MWOrder o : getAll()) if (o != order && Util.compare(o.getOCAId(), order.getOCAId()) && !l.contains(o)) l.add(o);
    }
    return l;
  }

  public static List<MWOrder> getAll() {
    synchronized (orders) { return new ArrayList<>(orders.values()); }
  }

  /** The orders of the instrument. */
  public static List<MWOrder> findOrders(MWInstrument inst) {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getAll()) if (o.getInstrument().equals(inst)) l.add(o);
    return l;
  }

  /** The orders of an OCA group. */
  public static List<MWOrder> findByOCAId(String ocaId) {
    List<MWOrder> l = new ArrayList<>();
    if (Util.isEmpty(ocaId)) return l;
    for (MWOrder o : getAll()) if (Util.compare(o.getOCAId(), ocaId)) l.add(o);
    return l;
  }

  /** The orders of an OCA group in the instrument. */
  public static List<MWOrder> findOCOOrders(String ocaId, MWInstrument inst) {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : findByOCAId(ocaId)) if (o.getInstrument().equals(inst)) l.add(o);
    return l;
  }

  /** The working orders of the instrument closing the net position. */
  public static List<MWOrder> findNetOrders(MWInstrument inst) {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : findOrders(inst)) if (o.isNetClose() && !o.isFilled() && !o.isCancelled()) l.add(o);
    return l;
  }

  /** Drops the filled and cancelled orders of the instrument. */
  public static void removeFilledOrders(MWInstrument inst) {
    for (MWOrder o : findOrders(inst)) if (o.isFilled() || o.isCancelled()) removeOrder(o);
  }

  /** The broker cancelled the order: exit strategies waiting on it give up. */
  public static void cancelOrder(String orderId) {
    MWOrder o = findOrder(orderId);
    if (o == null) return;
    o.setCancelInProgress(false);
    o.setStatus(com.melsanex.platform.common.Enums.OrderStatus.CANCELED);
    dropTriggers(orderId);
  }

  /** The broker rejected the order: exit strategies waiting on it give up. */
  public static void orderRejected(String orderId) {
    MWOrder o = findOrder(orderId);
    if (o == null) return;
    o.setRejected(true);
    dropTriggers(orderId);
    fireChanged();
  }

  private static void dropTriggers(String orderId) {
    List<ExitTrigger> dropped = new ArrayList<>();
    synchronized (triggers) {
      for (ExitTrigger t : triggers) if (t.isFor(orderId)) dropped.add(t);
      triggers.removeAll(dropped);
    }
    for (ExitTrigger t : dropped) t.entryCancelled();
  }

  /** The working and not yet transmitted orders of the instrument. */
  public static List<MWOrder> getOpenOrders(MWInstrument inst) {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getAll()) {
      if (!o.getInstrument().equals(inst)) continue;
      if (o.isActive() || o.isNew() || o.getStatus() == OrderStatus.PRE_SUBMITTED) l.add(o);
    }
    return l;
  }

  public static void removeOrder(MWOrder o) {
    if (o == null) return;
    synchronized (orders) { orders.remove(o.getOrderId()); }
    o.destroy();
    fireChanged();
  }

  /** Drops an order never transmitted, with its attached orders. */
  public static void discardOrder(MWOrder o) {
    if (o == null) return;
    for (MWOrder c : (List<MWOrder>)findByParent(o.getOrderId())) if (!c.isActive()) removeOrder(c);
    removeOrder(o);
    synchronized (triggers) { triggers.removeIf(t -> t.isFor(o.getOrderId()) && t.getOrderIds().size() == 1); }
  }

  /** An order changed at the broker: its listeners hear of it. */
  public static void orderModified(String orderId) {
    MWOrder o = findOrder(orderId);
    if (o != null) o.setStatus(o.getStatus());
  }

  /** An entry filled: the exit strategies waiting on it place their exits. */
  public static void orderFilled(MWOrder o) {
    if (o == null) return;
    List<ExitTrigger> fired = new ArrayList<>();
    synchronized (triggers) {
      for (ExitTrigger t : triggers) if (t.isFor(o.getOrderId())) fired.add(t);
      triggers.removeAll(fired);
    }
    for (ExitTrigger t : fired) t.entryFilled(o);
  }

  /** Drops the orders of the service's accounts (on disconnect or reload). */
  public static void clearOrders(BaseService service) {
    for (MWOrder o : getAll()) {
      if (service == null || service.getAccount(o.getAccountID()) != null) {
        synchronized (orders) { orders.remove(o.getOrderId()); }
      }
    }
    fireChanged();
  }

  /** A new OCA group id. */
  public static String genOCOID() { return "OCA" + System.currentTimeMillis() + "-" + counter.incrementAndGet(); }

  /** A tag unique to the order, sent to the broker to match its reports. */
  public static String genOrderTag(MWOrder o) {
    return "MW" + Long.toString(System.currentTimeMillis(), 36) + counter.incrementAndGet();
  }
}
