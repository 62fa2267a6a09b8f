package dialogs;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.BaseDialog;
import app.chartwindow.ChartWindow;
import app.orderbook.AccountSelector;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * The order ticket of one order: its account and side (for an order not yet sent), its type,
 * quantity, limit and stop prices and time in force. Submit places a new order with these fields,
 * or sends them as the changes of a working order. A quantity that is empty, not a number or not
 * above zero is refused, as is a missing price the type needs.
 */
public class OrderTicketDialog extends BaseDialog {
  private final MWOrder order;
  private final ChartWindow window;
  private final ComboBox<Account> account = new ComboBox<>();
  private final ComboBox<OrderAction> action = new ComboBox<>(FXCollections.observableArrayList(OrderAction.BUY, OrderAction.SELL));
  private final ComboBox<OrderType> type = new ComboBox<>(FXCollections.observableArrayList(OrderType.values()));
  private final ComboBox<TIF> tif = new ComboBox<>(FXCollections.observableArrayList(TIF.values()));
  private final TextField quantity = new TextField();
  private final TextField limitPrice = new TextField();
  private final TextField stopPrice = new TextField();
  private final Label stopLabel = new Label();

  public OrderTicketDialog(MWOrder order, ChartWindow window) {
    super(window, false);
    this.order = order;
    this.window = window;
    MWInstrument inst = order.getInstrument();
    setTitle(translate(order.isNew() ? "TITLE_ORDER_TICKET" : "TITLE_MODIFY_ORDER") + " - " + inst.getSymbol());
    account.setId("account");
    action.setId("action");
    type.setId("type");
    tif.setId("tif");
    quantity.setId("quantity");
    limitPrice.setId("limitPrice");
    stopPrice.setId("stopPrice");

    account.getItems().setAll(AccountSelector.getAccounts(inst));
    Account a = order.getAccount();
    if (a != null && !account.getItems().contains(a)) account.getItems().add(a);
    account.setValue(a != null ? a : account.getItems().isEmpty() ? null : account.getItems().get(0));
    action.setValue(order.isBuy() ? OrderAction.BUY : OrderAction.SELL);
    type.setValue(order.getType());
    tif.setValue(order.getAdjustedTif() != null ? order.getAdjustedTif() : inst.getDefaultTIF());
    quantity.setText(Util.formatFloat(Math.abs(order.getAdjustedQuantity()), inst.isCrypto() ? 6 : 0));
    if (order.getAdjustedLimitPrice() != 0) limitPrice.setText(inst.formatValue(order.getAdjustedLimitPrice()));
    if (order.getAdjustedAuxPrice() != 0) stopPrice.setText(order.isTrail() ? inst.formatValue(Math.abs(order.getAdjustedAuxPrice())) : inst.formatValue(order.getAdjustedAuxPrice()));

    // A working order keeps its account, side and type: only its size, prices and TIF change.
    boolean fresh = order.isNew();
    account.setDisable(!fresh);
    action.setDisable(!fresh);
    type.setDisable(!fresh);
    type.valueProperty().addListener((o, old, t) -> updateFields());
    updateFields();

    GridPane g = new GridPane();
    g.setHgap(scale(8));
    g.setVgap(scale(6));
    g.setPadding(createInsets(10, 10, 4, 10));
    g.addRow(0, createLabel("LBL_ACCOUNT"), account);
    g.addRow(1, createLabel("LBL_ACTION"), action);
    g.addRow(2, createLabel("LBL_ORDER_TYPE"), type);
    g.addRow(3, createLabel("LBL_QUANTITY"), quantity);
    g.addRow(4, createLabel("LBL_LIMIT_PRICE"), limitPrice);
    g.addRow(5, stopLabel, stopPrice);
    g.addRow(6, createLabel("LBL_TIF"), tif);
    setContent(g);
    setButtons(createButton("BTN_SUBMIT", e -> submit()), createButton("BTN_CANCEL", e -> close()));
    focus(quantity);
  }

  private static boolean needsLimit(OrderType t) {
    return t == OrderType.LMT || t == OrderType.STPLMT || t == OrderType.LIT;
  }

  private static boolean needsStop(OrderType t) {
    return t == OrderType.STP || t == OrderType.STPLMT || t == OrderType.MIT || t == OrderType.LIT || t == OrderType.TRAIL;
  }

  /** Only the price fields the type uses are open; a trailing stop's second price is its offset. */
  private void updateFields() {
    OrderType t = type.getValue();
    limitPrice.setDisable(!needsLimit(t));
    stopPrice.setDisable(!needsStop(t));
    stopLabel.setText(translate(t == OrderType.TRAIL ? "LBL_TRAIL_OFFSET" : "LBL_STOP_PRICE"));
  }

  /**
   * Checks the fields and sends the order: false (with the reason shown) when a field is wrong.
   * The order goes out off the FX thread; a failure is shown over the chart window.
   */
  public boolean submit() {
    MWInstrument inst = order.getInstrument();
    String q = quantity.getText() == null ? "" : quantity.getText().trim();
    if (q.isEmpty()) {
      showError(translate("TITLE_E_SUBMIT_ORDER"), translate("MSG_ENTER_QUANTITY"), null);
      return false;
    }
    double qty = Util.toDouble(q);
    if (Double.isNaN(qty) || qty <= 0) {
      showError(translate("TITLE_E_SUBMIT_ORDER"), translate("MSG_INVALID_QUANTITY"), null);
      return false;
    }
    OrderType t = type.getValue();
    float limit = 0, stop = 0;
    if (needsLimit(t)) {
      double v = Util.toDouble(limitPrice.getText());
      if (Double.isNaN(v) || v <= 0) {
        showError(translate("TITLE_E_SUBMIT_ORDER"), translate("MSG_INVALID_PRICE"), null);
        return false;
      }
      limit = inst.round((float) v);
    }
    if (needsStop(t)) {
      double v = Util.toDouble(stopPrice.getText());
      if (Double.isNaN(v) || v <= 0) {
        showError(translate("TITLE_E_SUBMIT_ORDER"), translate("MSG_INVALID_PRICE"), null);
        return false;
      }
      stop = t == OrderType.TRAIL ? (float) v : inst.round((float) v);
    }
    // A stop limit or limit-if-touched with no separate limit keeps it at the trigger.
    float fq = inst.roundQty((float) qty);
    MWOrder target = order;
    if (order.isNew()) {
      Account a = account.getValue();
      if (a == null) {
        showError(translate("TITLE_E_SUBMIT_ORDER"), translate("MSG_NO_ACCOUNT"), null);
        return false;
      }
      // Account, side and type are fixed at creation: a ticket that changed them places a new order
      // in place of the one it was opened on.
      if (!Util.compare(a.getAccountID(), order.getAccountID()) || action.getValue() != order.getAction() || t != order.getType()) {
        target = new MWOrder(a.getAccountID(), order.getTicker(), action.getValue(), t);
        target.setEntryOrder(order.isEntryOrder());
        OrderDirectory.discardOrder(order);
      }
      target.setQuantity(fq);
      target.setTif(tif.getValue());
      if (needsLimit(t)) target.setLimitPrice(limit);
      if (needsStop(t)) target.setAuxPrice(stop);
      if (t == OrderType.TRAIL) {
        Ticker ticker = target.getTicker();
        float last = ticker.getLastPrice();
        target.setTrailStopPrice(inst.round(target.isBuy() ? last + stop : last - stop));
      }
    }
    else {
      target.setAdjustedQuantity(fq);
      target.setAdjustedTif(tif.getValue());
      if (needsLimit(t)) target.setAdjustedLimitPrice(limit);
      if (needsStop(t)) target.setAdjustedAuxPrice(stop);
    }
    close();
    final MWOrder sent = target;
    AsyncRunner.execute(() -> {
      try {
        ServiceHome.submitOrder(sent, window);
      }
      catch (Exception e) {
        ChartLinkOpener.showError(window, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
      }
    });
    return true;
  }
}
