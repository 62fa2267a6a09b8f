/*
 * Keeps a chart's trading choices and its position in view: the account selector and quantity
 * spinner follow the chart's account and quantity properties both ways, and the six buttons fire
 * chart actions through the container's action manager. The position, average price and P&L labels
 * are all redrawn by refresh. Refresh runs when the account or instrument changes, on position
 * events for the chart's instrument, on P&L updates, and on live ticks while a position is open.
 * The listeners added in the constructor stay until destroy removes them.
 */
package app.chart;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;

import actions.ActionKey;
import app.chartwindow.WatchListView;
import app.orderbook.AccountSelector;
import event.Tick2;
import listener.GraphListener;
import listener.PLUpdateListener;
import listener.PositionListener;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * The trade panel beside a chart: the account and quantity the chart's orders use, buttons for the
 * chart's trade actions (buy and sell at the market, flatten, reverse, break even, cancel the
 * orders), and the account's position, average price and open P&L in the chart's instrument, which
 * follow fills and live trades.
 */
public class TradePanel extends VBox implements PositionListener, GraphListener {
  private final ChartView analysis;
  private final AccountSelector accounts = new AccountSelector();
  private final Spinner<Double> quantity = new Spinner<>(0, 1e9, 1, 1);
  private final Label position = new Label(), avgPrice = new Label(), pl = new Label();
  /**
   * Any P&L update this listener receives refreshes the labels, run on the FX thread.
   */
  private final PLUpdateListener plListener = (i, a, v) -> UIUtil.runOnFxThread(this::refresh);
  /**
   * Copies the chart's quantity into the spinner only when it differs, so the spinner's own
   * listener, which writes back to the chart, does not echo the same value back and forth.
   */
  private final ChangeListener<Number> quantityListener = (o, old, q) -> { if (q != null && q.doubleValue() != quantity.getValue()) quantity.getValueFactory().setValue(q.doubleValue()); };
  private final InvalidationListener refreshListener = o -> refresh();

  public TradePanel(ChartView analysis) {
    this.analysis = analysis;
    setSpacing(6);
    setPadding(new Insets(6));
    setPrefWidth(240);
    accounts.setMaxWidth(Double.MAX_VALUE);
    accounts.getInstrumentProperty().bind(analysis.getInstrumentProperty());
    if (analysis.getAccount() != null) accounts.setAccount(analysis.getAccount());
    // From here a choice in the selector changes the chart's account and the reverse; destroy
    // undoes this binding.
    accounts.getAccountProperty().bindBidirectional(analysis.getAccountProperty());
    quantity.setEditable(true);
    // Written as typed (0.005), not to the factory's two decimals (0).
    quantity.getValueFactory().setConverter(new javafx.util.StringConverter<Double>() {
      @Override public String toString(Double q) { return q == null ? "" : AllowedOptionRegistry.quantityToString(q.floatValue()); }
      // Text that is no quantity gives way to the quantity held, as in the DOM's quantity field.
      @Override public Double fromString(String s) {
        try { return (double) AllowedOptionRegistry.parseQuantity(s); }
        catch (NumberFormatException e) { return quantity.getValue(); }
      }
    });
    // Starts from the chart's quantity rather than the factory's initial 1.
    quantity.getValueFactory().setValue((double) analysis.getQuantity());
    // A zero in the spinner stays local: only positive quantities reach the chart, so the chart
    // keeps its last positive quantity.
    quantity.valueProperty().addListener((o, old, q) -> { if (q != null && q > 0) analysis.quantityProperty().set(q.floatValue()); });
    analysis.quantityProperty().addListener(quantityListener);
    analysis.getAccountProperty().addListener(refreshListener);
    analysis.getInstrumentProperty().addListener(refreshListener);

    GridPane buttons = new GridPane();
    buttons.setHgap(4);
    buttons.setVgap(4);
    buttons.addRow(0, button(Action.BUY_MARKET), button(Action.SELL_MARKET));
    buttons.addRow(1, button(Action.FLATTEN_POSITION), button(Action.REVERSE_POSITION));
    buttons.addRow(2, button(Action.BREAK_EVEN), button(Action.CANCEL_ALL_ORDERS));
    GridPane values = new GridPane();
    values.setHgap(6);
    values.addRow(0, new Label(Labels.get("LBL_POSITION")), position);
    values.addRow(1, new Label(Labels.get("LBL_AVG_PRICE")), avgPrice);
    values.addRow(2, new Label(Labels.get("LBL_PNL")), pl);
    getChildren().setAll(new Label(Labels.get("LBL_ACCOUNT")), accounts, new Label(Labels.get("LBL_QUANTITY")), quantity, buttons, values);
    PositionDirectory.addListener(this);
    PositionDirectory.addPLListener(null, null, plListener);
    // Joins the chart graph's listeners; destroy removes the panel again.
    analysis.getGraph().getListenerSupport().addListener(this);
    refresh();
  }

  /** A live trade moves the open P&L. */
  @Override
  public void tick(Tick2 tick) {
    // With a flat position, refresh would leave the average and P&L blank anyway, so ticks change
    // nothing until the chart's account holds a position in its instrument.
    if (PositionDirectory.getPosition(analysis.getInstrument(), analysis.getAccount()) != 0) refresh();
  }

  private Button button(ActionKey key) {
    Button b = new Button(Labels.get(key.name()));
    b.setMaxWidth(Double.MAX_VALUE);
    b.setOnAction(e -> {
      // The action runs through the chart's container; with no container the click does nothing.
      WatchListView c = analysis.getContainer();
      if (c != null) c.getActionManager().fire(key);
    });
    return b;
  }

  /** Shows the account's position in the instrument again. */
  public void refresh() {
    MWInstrument inst = analysis.getInstrument();
    Account a = analysis.getAccount();
    float pos = PositionDirectory.getPosition(inst, a);
    // A label is blank when it has nothing to show. With pos 0, the average and P&L are empty
    // while the position label still shows the formatted zero.
    position.setText(inst == null ? "" : AllowedOptionRegistry.formatQuantity(pos, inst));
    avgPrice.setText(inst == null || pos == 0 ? "" : inst.formatValue(PositionDirectory.getAvgPrice(inst, a)));
    // The P&L is looked up by account ID and shown with two decimals.
    pl.setText(pos == 0 || a == null ? "" : Util.formatFloat((float) PositionDirectory.getPL(inst, a.getAccountID()), 2));
  }

  private void changed(Position p) {
    // Positions in other instruments are ignored, but the account is not checked: an event for any
    // account in this instrument refreshes, and refresh then reads the selected account.
    if (p != null && p.getInstrument().equals(analysis.getInstrument())) UIUtil.runOnFxThread(this::refresh);
  }

  @Override public void onPositionOpened(Position p) { changed(p); }
  @Override public void onPositionUpdated(Position p) { changed(p); }
  @Override public void onPositionClosed(Position p) { changed(p); }
  @Override public void onPositionRemoved(Position p) { changed(p); }

  public void destroy() {
    // Removes each listener and binding the constructor added to the directory and the chart, so a
    // discarded panel stops refreshing.
    PositionDirectory.removeListener(this);
    PositionDirectory.removePLListener(plListener);
    analysis.getGraph().getListenerSupport().removeListener(this);
    analysis.quantityProperty().removeListener(quantityListener);
    analysis.getAccountProperty().removeListener(refreshListener);
    analysis.getInstrumentProperty().removeListener(refreshListener);
    accounts.getAccountProperty().unbindBidirectional(analysis.getAccountProperty());
    accounts.destroy();
  }
}
