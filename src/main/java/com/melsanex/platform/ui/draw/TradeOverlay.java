package com.melsanex.platform.ui.draw;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.service.ConfigListener;
import com.melsanex.platform.ui.draw.component.graph.AlertLine;
import com.melsanex.platform.ui.draw.component.graph.OrderProxy;
import com.melsanex.platform.ui.draw.component.graph.PositionLine;
import com.melsanex.platform.ui.draw.component.graph.TradeMarkers;

import app.chart.ChartView;
import event.Tick2;
import listener.GraphListener;
import listener.PositionListener;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.beans.property.Property;

/**
 * What the price graph shows of trading: a line for each order of the chart's account in the
 * chart's instrument (working ones, those not yet sent, and filled ones), the account's position
 * with its P&L, its filled trades (the history) and the price alerts. It follows the order directory, the orders' status, the
 * positions, the settings and the live trades.
 */
public class TradeOverlay implements GraphListener, PositionListener, ConfigListener {
  private final ChartPane graph;
  private final List<OrderProxy> proxies = new CopyOnWriteArrayList<>();
  private final List<AlertLine> alerts = new CopyOnWriteArrayList<>();
  private final PositionLine positionLine;
  /** The account's filled trades, shown while the analysis's showHistory is on. */
  private final TradeMarkers history;
  private final Runnable ordersListener = this::refreshLater;
  private final PropertyChangeListener statusListener = e -> refreshLater();
  private volatile boolean refreshPending, destroyed;

  public TradeOverlay(ChartPane graph) {
    this.graph = graph;
    this.positionLine = new PositionLine(graph);
    this.history = new TradeMarkers(graph);
    OrderDirectory.addListener(ordersListener);
    PositionDirectory.addListener(this);
    AppSettings.addListener(this);
    graph.getListenerSupport().addListener(this);
  }

  private ChartView analysis() {
    return graph.getAnalysis();
  }

  private Account account() {
    ChartView a = analysis();
    return a == null ? null : a.getAccount();
  }

  /** An analysis toggle (showOrders, showPositions); on without an analysis. */
  private boolean isShown(String key) {
    ChartView a = analysis();
    Property p = a == null ? null : a.getProperty(key);
    return p == null || Boolean.TRUE.equals(p.getValue());
  }

  private static void onFx(Runnable r) {
    if (Platform.isFxApplicationThread()) r.run();
    else {
      try {
        Platform.runLater(r);
      }
      catch (IllegalStateException e) {
        // No FX toolkit (a headless run): the change is taken at once.
        r.run();
      }
    }
  }

  private void refreshLater() {
    if (refreshPending || destroyed) return;
    refreshPending = true;
    onFx(() -> {
      refreshPending = false;
      refreshOrders();
    });
  }

  // ---- orders

  public List<OrderProxy> getOrderProxies() {
    return proxies;
  }

  public OrderProxy findOrderProxy(String orderId) {
    if (orderId == null) return null;
    for (OrderProxy p : proxies) {
      MWOrder o = p.getOrder();
      if (o != null && orderId.equals(o.getOrderId())) return p;
    }
    return null;
  }

  /** The order has a line on the chart: the chart account's, not cancelled or rejected. */
  private boolean isShown(MWOrder o, Account a) {
    if (a != null && !Util.compare(o.getAccountID(), a.getAccountID())) return false;
    if (o.isCancelled()) return false;
    if (o.isFilled()) return AppSettings.getChartSettings().is("showFilledOrders", true);
    return o.isActive() || o.isNew() || o.getStatus() == OrderStatus.PRE_SUBMITTED;
  }

  /**
   * Makes the order lines match the orders: a line for each order shown, none for the others
   * (cancelled, removed, another account's or instrument's, or all while orders are hidden); the
   * filled trades' markers while the history is shown.
   */
  public synchronized void refreshOrders() {
    if (destroyed) return;
    MWInstrument inst = graph.getInstrument();
    Account a = account();
    List<MWOrder> wanted = new ArrayList<>();
    if (inst != null && isShown("showOrders")) {
      for (MWOrder o : OrderDirectory.findOrders(inst)) if (isShown(o, a)) wanted.add(o);
    }
    for (OrderProxy p : proxies) {
      MWOrder o = p.getOrder();
      if (o != null && wanted.contains(o)) continue;
      proxies.remove(p);
      if (o != null) o.removePropertyChangeListener("status", statusListener);
      graph.remove(p);
      p.destroy();
    }
    for (MWOrder o : wanted) {
      if (findOrderProxy(o.getOrderId()) != null) continue;
      OrderProxy p = new OrderProxy(graph, o);
      // Lines of linked orders take in each other's bounds: a line not laid out yet has none.
      p.setBounds(new java.awt.Rectangle());
      p.refreshFromOrder();
      o.addPropertyChangeListener("status", statusListener);
      proxies.add(p);
      graph.add(p);
    }
    boolean history = isShown("showHistory"), on = graph.getFigures().contains(this.history);
    if (history && !on) graph.add(this.history);
    else if (!history && on) graph.remove(this.history);
    updatePosition();
    graph.fireChanged();
  }

  /** Lays every order line out again (their labels stack by their places). */
  public void updateOrderLayout() {
    for (OrderProxy p : proxies) p.refresh();
    graph.repaint();
  }

  // ---- position

  public PositionLine getPositionLine() {
    return positionLine;
  }

  /** Reads the position again, showing its line while positions are shown. */
  public void updatePosition() {
    positionLine.update(account());
    boolean show = isShown("showPositions") && positionLine.getPosition() != 0;
    boolean on = graph.getFigures().contains(positionLine);
    if (show && !on) {
      graph.add(positionLine);
      graph.sendToBack(positionLine);
    }
    else if (!show && on) graph.remove(positionLine);
    graph.repaint();
  }

  private void positionChanged(Position p) {
    if (destroyed || p == null || !p.getInstrument().equals(graph.getInstrument())) return;
    onFx(this::updatePosition);
  }

  @Override public void onPositionOpened(Position p) { positionChanged(p); }
  @Override public void onPositionUpdated(Position p) { positionChanged(p); }
  @Override public void onPositionClosed(Position p) { positionChanged(p); }
  @Override public void onPositionRemoved(Position p) { positionChanged(p); }

  // ---- alerts

  public List<AlertLine> getAlerts() {
    return alerts;
  }

  /** The last trade: the ticker's last price, else the close of the last bar (NaN: none). */
  private double lastTrade() {
    Ticker t = graph.getTicker();
    if (t != null && t.isValueValid(t.getLastPrice())) return t.getLastPrice();
    DataSeries s = graph.getDataSeries();
    return s == null || s.size() == 0 ? Double.NaN : s.getBar(s.size() - 1).getClose();
  }

  /** A price alert on the chart; source names the drawing it was made on (or null). */
  public AlertLine createAlert(double price, String source) {
    AlertLine a = new AlertLine(graph, price, lastTrade(), source);
    alerts.add(a);
    graph.add(a);
    return a;
  }

  public void cancelAlert(AlertLine a) {
    if (a == null) return;
    a.cancel();
    alerts.remove(a);
    graph.remove(a);
  }

  public void cancelAlerts() {
    for (AlertLine a : new ArrayList<>(alerts)) cancelAlert(a);
  }

  /**
   * A live trade of the chart's instrument: alerts it crosses fire and go (an alert belongs to the
   * instrument it was made on: it waits while the chart shows another); the position's P&L moves.
   */
  @Override
  public void tick(Tick2 tick) {
    double price = tick.getPrice();
    for (AlertLine a : alerts) {
      if (!a.isFor(graph.getInstrument()) || !a.trade(price)) continue;
      alerts.remove(a);
      graph.remove(a);
    }
    if (positionLine.getPosition() != 0) updatePosition();
  }

  // ---- settings

  /** The order display settings changed: the lines take them. */
  @Override
  public void updated(ConfigOption option) {
    if (destroyed) return;
    onFx(() -> {
      refreshOrders();
      for (OrderProxy p : proxies) p.refreshFromOrder();
      updateOrderLayout();
    });
  }

  public void destroy() {
    destroyed = true;
    OrderDirectory.removeListener(ordersListener);
    PositionDirectory.removeListener(this);
    AppSettings.removeListener(this);
    graph.getListenerSupport().removeListener(this);
    for (OrderProxy p : proxies) {
      MWOrder o = p.getOrder();
      if (o != null) o.removePropertyChangeListener("status", statusListener);
      p.destroy();
    }
    proxies.clear();
    for (Figure f : new ArrayList<Figure>(alerts)) graph.remove(f);
    alerts.clear();
  }
}
