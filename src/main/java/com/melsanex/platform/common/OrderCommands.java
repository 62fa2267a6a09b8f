package com.melsanex.platform.common;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.ChartWindow;
import app.chartwindow.OrderContext;
import app.orderbook.TradeContext;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * What the trade windows do with orders beyond placing them: cancel, flatten, transmit and change
 * working orders, attach an exit strategy, and the order ticket. Orders go to the service of their
 * account off the calling thread; errors are shown over the window the command came from.
 */
public class OrderCommands {

  /** The orders of the account (every account for null) in the instrument: working ones, and with all the ones not yet sent too. */
  public static List<MWOrder> getOrders(MWInstrument inst, Account account, boolean all) {
    List<MWOrder> l = new ArrayList<>();
    if (inst == null) return l;
    for (MWOrder o : OrderDirectory.getOpenOrders(inst)) {
      if (account != null && !Util.compare(o.getAccountID(), account.getAccountID())) continue;
      if (o.isExitStrategy() && !all) continue;
      if (!all && !o.isActive()) continue;
      l.add(o);
    }
    return l;
  }

  /** Cancels the account's orders in the instrument (every account's for a null account). */
  public static void cancelAll(MWInstrument inst, Account account, Object context) {
    List<MWOrder> orders = getOrders(inst, account, true);
    if (orders.isEmpty()) return;
    AsyncRunner.execute(() -> {
      for (MWOrder o : orders) {
        try {
          ServiceHome.cancelOrder(o);
        }
        catch (Exception e) {
          ChartLinkOpener.showError(context, "TITLE_E_CANCEL_ORDER", Util.getMessage(e));
        }
      }
    });
  }

  /** Cancels every order of the account in the instrument and closes its position there. */
  public static void flattenAll(MWInstrument inst, Account account, OrderContext context) {
    if (inst == null || account == null) return;
    List<MWOrder> orders = getOrders(inst, account, true);
    AsyncRunner.execute(() -> {
      try {
        // Asked before anything is cancelled: a "no" leaves the orders working too.
        if (!ServiceHome.confirmClose(account, inst, context)) return;
        for (MWOrder o : orders) ServiceHome.cancelOrder(o);
        ServiceHome.flattenPosition(account, inst, false, null);
      }
      catch (Exception e) {
        ChartLinkOpener.showError(context, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
      }
    });
  }

  /** Cancels a working order; one never sent is dropped. */
  public static void cancelOrder(MWOrder order) {
    if (order == null) return;
    AsyncRunner.execute(() -> {
      try {
        ServiceHome.cancelOrder(order);
      }
      catch (Exception e) {
        ChartLinkOpener.showError(null, "TITLE_E_CANCEL_ORDER", Util.getMessage(e));
      }
    });
  }

  /** Sends an order not yet sent, or the changes made to a working one. */
  public static void transmitOrder(MWOrder order) {
    if (order == null) return;
    AsyncRunner.execute(() -> {
      try {
        ServiceHome.submitOrder(order, null);
      }
      catch (Exception e) {
        ChartLinkOpener.showError(null, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
      }
    });
  }

  /** Gives the order a new quantity; a working order is changed at once when orders transmit on change. */
  public static void setQuantity(MWOrder order, Float qty) {
    if (order == null || qty == null || qty <= 0) return;
    if (order.isNew() || order.getStatus() == OrderStatus.PRE_SUBMITTED) {
      order.setQuantity(qty);
      return;
    }
    order.setAdjustedQuantity(qty);
    if (AppSettings.isAutoTransmit()) transmitOrder(order);
  }

  /** Moves a working order (its limit, stop or trigger price) and sends the change. */
  public static void movePrice(MWOrder order, float price) {
    if (order == null) return;
    MWInstrument inst = order.getInstrument();
    price = inst.round(price);
    if (order.isLimit()) order.setAdjustedLimitPrice(price);
    else if (order.isTrail()) order.setTrailStopPrice(price);
    else order.setAdjustedAuxPrice(price);
    // A stop limit and a limit-if-touched keep their limit at the trigger.
    if (order.getType() == OrderType.STPLMT || order.getType() == OrderType.LIT) order.setAdjustedLimitPrice(price);
    transmitOrder(order);
  }

  /** A new order like the given one (its changes taken in), to be sent in its place. */
  public static MWOrder copyForResubmit(MWOrder order) {
    MWOrder o = new MWOrder(order.getAccountID(), order.getTicker(), order.getAction(), order.getType());
    o.setQuantity(Math.abs(order.getAdjustedQuantity()) - Math.abs(order.getFilled()));
    o.setTif(order.getAdjustedTif());
    o.setLimitPrice(order.getAdjustedLimitPrice());
    o.setAuxPrice(order.getAdjustedAuxPrice());
    o.setTrailStopPrice(order.getTrailStopPrice());
    o.setMaxShowQty(order.getAdjustedMaxShowQty());
    o.setMaxShowQtyEnabled(order.isAdjustedMaxShowQtyEnabled());
    o.setOCAId(order.getOCAId());
    o.setParentId(order.getParentId());
    o.setTradeRoute(order.getTradeRoute());
    o.setEntryOrder(order.isEntryOrder());
    o.setExitStrategy(order.isExitStrategy());
    OrderDirectory.createOrder(o);
    // The orders attached to the old one follow the copy.
    for (MWOrder c : (List<MWOrder>)order.getChildOrders()) c.setParentId(o.getOrderId());
    return o;
  }

  /** Attaches a closing order to its entry. */
  public static void linkChild(MWOrder parent, MWOrder child) {
    if (parent == null || child == null) return;
    child.setParentId(parent.getOrderId());
  }

  /**
   * Puts the exit strategy chosen in the context on its account's position in its instrument, or
   * on its entries still working when it holds no position.
   */
  public static void attachExitStrategy(TradeContext context, ChartWindow window) {
    if (context == null) return;
    ExitStrategy es = context.getExitStrategy();
    Account account = context.getAccount();
    MWInstrument inst = context.getInstrument();
    Ticker ticker = context.getActiveTicker();
    if (es == null || account == null || inst == null || ticker == null) {
      if (window != null) window.showMessage("TITLE_ATTACH_EXIT_STRATEGY", "MSG_NO_EXIT_STRATEGY");
      return;
    }
    TIF tif = context.getTif();
    float pos = PositionDirectory.getPosition(inst, account);
    if (pos != 0) {
      float avg = PositionDirectory.getAvgPrice(inst, account);
      AsyncRunner.execute(() -> {
        try {
          // The exits close the position: sells for a long one.
          es.execute(context, ticker, account.getAccountID(), pos > 0, avg, Math.abs(pos), tif);
        }
        catch (Exception e) {
          ChartLinkOpener.showError(context, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
        }
      });
      return;
    }
    List<MWOrder> entries = new ArrayList<>();
    for (MWOrder o : getOrders(inst, account, false)) if (o.isEntryOrder() && !o.isExitStrategy()) entries.add(o);
    if (entries.isEmpty()) {
      if (window != null) window.showMessage("TITLE_ATTACH_EXIT_STRATEGY", "MSG_NO_POSITION_OR_ORDERS");
      return;
    }
    es.attach(context, tif, entries.toArray(new MWOrder[0]));
  }

  /**
   * The order ticket: a dialog to place one order of the ticker (account, side, type, quantity
   * and price chosen in it; the instrument's default TIF), buying or selling as asked.
   */
  public static void showOrderTicket(Ticker ticker, OrderAction action, OrderContext context) {
    showOrderTicket(ticker, action, Float.NaN, context);
  }

  /** The order ticket with its price filled in (NaN for the bid or ask). */
  public static void showOrderTicket(Ticker ticker, OrderAction action, float price, OrderContext context) {
    if (ticker == null) return;
    MWInstrument inst = ticker.getInstrument();
    Dialog<ButtonType> d = new Dialog<>();
    d.setTitle(Labels.get(action == OrderAction.SELL ? "SELL_TICKET" : "BUY_TICKET") + " - " + ticker.getSymbol());
    ChoiceBox<Account> accounts = new ChoiceBox<>(FXCollections.observableArrayList(AccountService.getAccounts()));
    if (!accounts.getItems().isEmpty()) accounts.getSelectionModel().select(0);
    ChoiceBox<OrderAction> side = new ChoiceBox<>(FXCollections.observableArrayList(OrderAction.BUY, OrderAction.SELL));
    side.setValue(action == null ? OrderAction.BUY : action);
    ChoiceBox<OrderType> type = new ChoiceBox<>(FXCollections.observableArrayList(OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.MIT));
    type.setValue(OrderType.LMT);
    Spinner<Double> qty = new Spinner<>(0, 1e9, inst.getDefaultQuantity(), 1);
    qty.setEditable(true);
    float start = !Float.isNaN(price) ? price : side.getValue() == OrderAction.SELL ? ticker.getAskPrice() : ticker.getBidPrice();
    TextField priceField = new TextField(ticker.isValueValid(start) ? inst.formatValue(start) : inst.formatValue(ticker.getLastPrice()));
    type.valueProperty().addListener((o, old, t) -> priceField.setDisable(t == OrderType.MKT));
    GridPane g = new GridPane();
    g.setHgap(8);
    g.setVgap(6);
    g.setPadding(new Insets(10));
    g.addRow(0, new Label(Labels.get("LBL_ACCOUNT")), accounts);
    g.addRow(1, new Label(Labels.get("LBL_ACTION")), side);
    g.addRow(2, new Label(Labels.get("LBL_ORDER_TYPE")), type);
    g.addRow(3, new Label(Labels.get("LBL_QUANTITY")), qty);
    g.addRow(4, new Label(Labels.get("LBL_PRICE")), priceField);
    d.getDialogPane().setContent(g);
    d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    d.showAndWait().ifPresent(b -> {
      if (b != ButtonType.OK) return;
      Account a = accounts.getValue();
      float q = qty.getValue() == null ? 0 : qty.getValue().floatValue();
      float p = (float) Util.toDouble(priceField.getText());
      boolean buy = side.getValue() != OrderAction.SELL;
      switch (type.getValue()) {
        case MKT:
          if (buy) ServiceHome.buyMarket(ticker, a, q, inst.getDefaultTIF(), null, context);
          else ServiceHome.sellMarket(ticker, a, q, inst.getDefaultTIF(), null, context);
          break;
        case STP:
          if (buy) ServiceHome.placeStopBuy(ticker, a, q, p, null, context);
          else ServiceHome.placeStopSell(ticker, a, q, p, null, context);
          break;
        case MIT:
          if (buy) ServiceHome.placeMitBuy(ticker, a, q, p, null, context);
          else ServiceHome.placeMitSell(ticker, a, q, p, null, context);
          break;
        default:
          if (buy) ServiceHome.buyLimit(ticker, a, q, p, null, context);
          else ServiceHome.sellLimit(ticker, a, q, p, null, context);
      }
    });
  }
}
