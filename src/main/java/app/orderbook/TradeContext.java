package app.orderbook;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.Ticker;

import app.chart.ChartView;
import app.chartwindow.FormPane;
import app.chartwindow.OrderContext;
import chartwindow.PopupOwner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * Where orders are placed from (a chart's analysis, an order book, a DOM): its instrument and
 * ticker, the account, quantity, TIF and exit strategy chosen there, whether trading from it is on,
 * and the position and P&L it shows. The order actions of the windows run through submitOrder.
 * A context that shows no position (a chart's analysis) answers null for those properties.
 */
public interface TradeContext extends OrderContext, PopupOwner {
  /** An order action: it may fail with an error, which submitOrder shows over the context. */
  @FunctionalInterface
  interface OrderTask {
    void run() throws Exception;
  }

  MWInstrument getInstrument();

  /** The quantity chosen; a number property (a float or a Float object property). */
  Property<? super Float> quantityProperty();

  BooleanProperty getEnabledProperty();

  Account getAccount();

  ObjectProperty getAccountProperty();

  /** The ticker orders are placed on. */
  default Ticker getActiveTicker() {
    return LiveTicker.get(getInstrument());
  }

  ObjectProperty getTickerProperty();

  ObjectProperty getInstrumentOverrideProperty();

  ExitStrategy getExitStrategy();

  ObjectProperty getExitStrategyProperty();

  default float getQuantity() {
    Object v = quantityProperty().getValue();
    return v instanceof Number ? ((Number) v).floatValue() : 0;
  }

  /** The ticker shown. */
  default Ticker getTicker() {
    return getActiveTicker();
  }

  /** The TIF chosen, or the instrument's default. */
  default TIF getTif() {
    ObjectProperty p = getTifProperty();
    if (p != null && p.get() != null) return (TIF) p.get();
    MWInstrument i = getInstrument();
    return i == null ? TIF.GTC : i.getDefaultTIF();
  }

  default ObjectProperty getTifProperty() {
    return null;
  }

  /** True while an exit strategy is chosen for the entries placed here. */
  default BooleanProperty getStrategyEnabledProperty() {
    return null;
  }

  /** The order picked (in the DOM, the orders' cell clicked last). */
  default ObjectProperty getSelectedOrderProperty() {
    return null;
  }

  default FloatProperty getPositionProperty() {
    return null;
  }

  default FloatProperty getAvgPriceProperty() {
    return null;
  }

  default DoubleProperty getPlProperty() {
    return null;
  }

  default FloatProperty getPriceMoveProperty() {
    return null;
  }

  /** The settings the context keeps its order defaults in. */
  default Object getSettings() {
    return null;
  }

  /** The chart the context sits beside, or null for one in a window or dock of its own. */
  default ChartView getOwner() {
    return null;
  }

  /** A node made for the context (a trade button) that enableFields enables and disables. */
  default void addManagedNode(Node node) {}

  /** Enables the context's trade buttons by the position, the orders and the trading gate. */
  default void enableFields() {}

  /** The context's account, instrument or exit strategy changed: its trade buttons follow. */
  default void notifyContextChanged() {
    UIUtil.runOnFxThread(this::enableFields);
  }

  // ---- the parts trade panels are built of

  default Insets insets(int top, int right, int bottom, int left) {
    return new Insets(FormPane.scale(top), FormPane.scale(right), FormPane.scale(bottom), FormPane.scale(left));
  }

  /** Space of a fixed width. */
  default Region createSpacer(int width) {
    Region r = new Region();
    double w = FormPane.scale(width);
    r.setMinWidth(w);
    r.setPrefWidth(w);
    r.setMaxWidth(w);
    return r;
  }

  /** Space that takes up what a row has left. */
  default Region createFiller() {
    Region r = new Region();
    HBox.setHgrow(r, Priority.ALWAYS);
    return r;
  }

  /** A row of nodes, gap apart, each as wide as it can be. */
  default HBox nodeRow(int gap, Node[] nodes) {
    HBox b = new HBox(FormPane.scale(gap), nodes);
    for (Node n : nodes) HBox.setHgrow(n, Priority.ALWAYS);
    return b;
  }

  /** A row of nodes centred. */
  default HBox createRow(Node[] nodes) {
    HBox b = new HBox(FormPane.scale(8), nodes);
    b.setAlignment(Pos.CENTER_LEFT);
    return b;
  }

  /** A button over a scroll bar, the bar taking the height left. */
  default VBox buttonColumn(int gap, Button button, ScrollBar bar) {
    VBox b = new VBox(FormPane.scale(gap), button, bar);
    b.setAlignment(Pos.TOP_CENTER);
    VBox.setVgrow(bar, Priority.ALWAYS);
    return b;
  }

  /** A button with the text of the label key. */
  default Button createButton(String key, EventHandler<ActionEvent> handler) {
    Button b = new Button(Labels.get(key));
    b.setFocusTraversable(false);
    b.setOnAction(handler);
    return b;
  }

  /** A button with the text of the label key, also shown as its tip (for a text cut short). */
  default Button createLabeledButton(String key, EventHandler<ActionEvent> handler) {
    Button b = createButton(key, handler);
    b.setTooltip(new Tooltip(Labels.get(key)));
    b.setMinWidth(Region.USE_PREF_SIZE);
    return b;
  }

  /** A button that buys: green, or the accent colour when buys are not shown green. */
  default Button createBuyButton(String key, EventHandler<ActionEvent> handler) {
    Button b = createButton(key, handler);
    b.getStyleClass().add("buy-button");
    b.setStyle("-fx-base: " + UIUtil.toCssColor(AppSettings.isBuySellGreen() ? Color.rgb(25, 150, 50) : Color.rgb(40, 100, 220)) + ";");
    return b;
  }

  /** A button that sells: red. */
  default Button createSellButton(String key, EventHandler<ActionEvent> handler) {
    Button b = createButton(key, handler);
    b.getStyleClass().add("sell-button");
    b.setStyle("-fx-base: " + UIUtil.toCssColor(Color.rgb(200, 40, 30)) + ";");
    return b;
  }

  /** A flat button of an icon, with the label key as its tip. */
  default Button createIconButton(Icon icon, String tipKey, EventHandler handler) {
    Button b = new Button("", icon.get(Icon.DEFAULT_SIZE));
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    b.getStyleClass().add("flat-button");
    b.setTooltip(new Tooltip(Labels.get(tipKey)));
    b.setFocusTraversable(false);
    b.setOnAction(handler);
    return b;
  }

  /** A check item with the text, ticked or not. */
  default MenuItem createMenuItem(String text, boolean selected, EventHandler<ActionEvent> handler) {
    CheckMenuItem item = new CheckMenuItem(text);
    item.setSelected(selected);
    item.setOnAction(handler);
    return item;
  }

  /** Releases a node and what it holds. */
  default void disposeNode(Node node) {
    UIUtil.dispose(node);
  }

  /** A table layout saved as JSON, over the columns offered; null without one. */
  default TableConfig createTableConfig(JSONObject json, TableColumnInfo[] columns) {
    return json == null ? null : new TableConfig(json, columns);
  }

  /** The table's layout as JSON text. */
  default String getTableJSON(TableView table) {
    return TableConfig.toJSON(table);
  }

  /**
   * Runs an order action off the application thread, when trading is on for the context; an
   * error is shown over it.
   */
  default void submitOrder(OrderTask task) {
    if (task == null) return;
    BooleanProperty enabled = getEnabledProperty();
    if (!FeatureAccess.isTradingEnabled() || (enabled != null && !enabled.get())) return;
    AsyncRunner.execute(() -> {
      try {
        task.run();
      }
      catch (Exception e) {
        ChartLinkOpener.showError(this, "TITLE_E_SUBMIT_ORDER", Util.getMessage(e));
      }
    });
  }
}
