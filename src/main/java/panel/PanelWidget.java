/*
 * Describes one trade panel widget as a Settings tree of a type, an offset in ticks, an input
 * side, a cancel-existing flag, a column count and child widgets, and turns it into JavaFX nodes.
 * createNode builds flows and grids by calling itself on each child, skips children that yield no
 * node, and tags each node with its type and context. Button nodes are registered with the trade
 * context, and closing buttons also carry a handler that enables them by position and working
 * orders. press turns a click into an order or command, pricing it off the bid, ask or last price
 * plus the widget's tick offset.
 */
package panel;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderInput;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.OrderEntryBar;
import app.orderbook.AccountSelector;
import app.orderbook.DisableHandler;
import app.orderbook.PlPane;
import app.orderbook.PositionPane;
import app.orderbook.QuickSizeBar;
import app.orderbook.SpreadPane;
import app.orderbook.TradeContext;
import chart.ExitStrategyPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Separator;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

/**
 * One widget of a trade panel: a trade button (its order priced off the bid or ask by an offset
 * in ticks), a label (position, P&L, spread), a chooser (account, quantity, TIF, exit strategy),
 * a divider or spacer, or a flow or grid of widgets. createNode makes it for a trade context.
 */
public class PanelWidget extends Settings {
  public PanelWidget() {}

  public PanelWidget(TPWidget type) {
    set("type", type);
  }

  /** A flow of the widgets of the types. */
  static PanelWidget row(TPWidget... types) {
    PanelWidget w = new PanelWidget(TPWidget.FLOW_PANE);
    List<PanelWidget> v = w.get("widgets");
    for (TPWidget t : types) v.add(new PanelWidget(t));
    return w;
  }

  public TPWidget getType() { return get("type"); }
  public boolean isType(TPWidget t) { return getType() == t; }
  public int getOffset() { return get("offset", 0); }
  /**
   * With no saved input the type supplies its own, and a null type gives null, which press then
   * treats as pricing off the bid.
   */
  public OrderInput getInput() { return get("input", getType() == null ? null : getType().getInput()); }
  public boolean isCancelExisting() { return is("cancelExisting"); }
  public List<PanelWidget> getWidgets() { return get("widgets"); }

  /** The widget's node for the context; trade buttons are handed to the context to enable. */
  public Node createNode(TradeContext ctx) {
    TPWidget t = getType();
    // A widget without a type yields no node, and the flow and grid loops below skip it.
    if (t == null) return null;
    Node n = null;
    switch (t) {
      case POS_LABEL: n = new PositionPane(ctx); break;
      case PL_LABEL: case PL_PRICE_LABEL: n = new PlPane(ctx); break;
      case SPREAD_LABEL: n = new SpreadPane(ctx); break;
      case EXIT_STRATEGY: n = new ExitStrategyPanel(ctx); break;
      case ACCOUNT_CHOOSER: {
        AccountSelector s = new AccountSelector();
        s.getInstrumentProperty().bind(ctx.getInstrumentOverrideProperty());
        s.getAccountProperty().bindBidirectional(ctx.getAccountProperty());
        n = s;
        break;
      }
      case QUANTITY_CHOOSER:
        // If the quantity property is not a FloatProperty, no bar is built, n stays null and the
        // widget is left out of the panel.
        if (ctx.quantityProperty() instanceof FloatProperty)
          n = new OrderEntryBar(ctx.getInstrumentOverrideProperty(), (FloatProperty) ctx.quantityProperty(), ctx.getStrategyEnabledProperty());
        break;
      case QUANTITY_SELECTOR:
        if (ctx.quantityProperty() instanceof FloatProperty)
          n = new QuickSizeBar(ctx.getInstrumentOverrideProperty(), (FloatProperty) ctx.quantityProperty(), ctx.getStrategyEnabledProperty());
        break;
      case TIF_CHOOSER: {
        ChoiceBox<TIF> b = new ChoiceBox<>(FXCollections.observableArrayList(TIF.values()));
        ObjectProperty p = ctx.getTifProperty();
        // Without a TIF property in the context the chooser still shows but changes nothing.
        if (p != null) b.valueProperty().bindBidirectional(p);
        n = b;
        break;
      }
      case DIVIDER: n = new Separator(Orientation.VERTICAL); break;
      case HSPACER: { Region r = new Region(); r.setMinWidth(10); n = r; break; }
      case VSPACER: { Region r = new Region(); r.setMinHeight(10); n = r; break; }
      case FLOW_PANE: {
        FlowPane p = new FlowPane(5, 5);
        p.setAlignment(Pos.CENTER);
        for (PanelWidget w : getWidgets()) {
          Node c = w.createNode(ctx);
          if (c != null) p.getChildren().add(c);
        }
        n = p;
        break;
      }
      case GRID_PANE: {
        GridPane p = new GridPane();
        p.setHgap(5);
        p.setVgap(5);
        p.setAlignment(Pos.CENTER);
        // The column count is held to at least 1, so i % cols never divides by zero; with 2
        // columns the fifth child (i = 4) lands in column 0, row 2.
        int cols = Math.max(1, get("columns", 2)), i = 0;
        for (PanelWidget w : getWidgets()) {
          Node c = w.createNode(ctx);
          if (c != null) p.add(c, i % cols, i / cols);
          // i advances even when a child yields no node, so that child leaves an empty cell
          // instead of shifting the rest.
          i++;
        }
        n = p;
        break;
      }
      case ORDER_TICKET: {
        Button b = new Button(t.toString());
        b.setOnAction(e -> OrderCommands.showOrderTicket(ctx.getActiveTicker(), OrderAction.BUY, ctx));
        n = b;
        break;
      }
      default:
        // BUY_SELL becomes two market buttons side by side, each pressing as its own type.
        if (t == TPWidget.BUY_SELL) n = new javafx.scene.layout.HBox(5, createButton(ctx, TPWidget.BUY_MKT), createButton(ctx, TPWidget.SELL_MKT));
        else if (t.isButton()) n = createButton(ctx, t);
    }
    if (n == null) return null;
    n.getProperties().put("WIDGET_TYPE", t);
    n.getProperties().put("TRADE_CONTEXT", ctx);
    // Every button goes to the context as a managed node, but only non-entry buttons get a disable
    // handler.
    if (t.isButton()) {
      if (!t.isEntryButton()) n.getProperties().put("DISABLE_ACTION", disableHandler(t));
      ctx.addManagedNode(n);
    }
    return n;
  }

  // Closing buttons work only with something to close; entries go with the trading switch.
  private static DisableHandler disableHandler(TPWidget t) {
    // Cancel buttons are enabled only while orders are working, FLATTEN, REVERSE and BREAK_EVEN
    // only with a nonzero position, and FLATTEN_ALL with either; any other type stays enabled.
    return (node, order, pos, hasOrders) -> {
      switch (t) {
        case CANCEL_ALL: case CANCEL_BUYS: case CANCEL_SELLS: node.setDisable(!hasOrders); break;
        case FLATTEN: case REVERSE: case BREAK_EVEN: node.setDisable(pos == 0); break;
        case FLATTEN_ALL: node.setDisable(pos == 0 && !hasOrders); break;
        default: node.setDisable(false);
      }
    };
  }

  private Button createButton(TradeContext ctx, TPWidget t) {
    Button b = new Button(t.toString());
    b.setMaxWidth(Double.MAX_VALUE);
    b.setFocusTraversable(false);
    FontInfo f = t.getFont();
    // Colours come from the type's font only when it has a background, and the text fill is added
    // only if a foreground is also set; the AWT colours are copied as RGB.
    if (f != null && f.getBgColor() != null) {
      java.awt.Color bg = f.getBgColor(), fg = f.getColor();
      b.setStyle("-fx-background-color: " + UIUtil.toCssColor(javafx.scene.paint.Color.rgb(bg.getRed(), bg.getGreen(), bg.getBlue()))
          + (fg == null ? "" : "; -fx-text-fill: " + UIUtil.toCssColor(javafx.scene.paint.Color.rgb(fg.getRed(), fg.getGreen(), fg.getBlue()))) + ";");
    }
    b.setOnAction(e -> press(ctx, t));
    return b;
  }

  /** What the button of the type does for the context. */
  public void press(TradeContext ctx, TPWidget t) {
    Ticker tk = ctx.getActiveTicker();
    Account a = ctx.getAccount();
    float q = ctx.getQuantity();
    TIF tif = ctx.getTif();
    // The context values are read first, and with no active ticker no order or command is sent.
    if (tk == null) return;
    float tick = tk.getMinTickFloat();
    int off = getOffset();
    OrderInput in = getInput();
    // Only an ASK input prices off the ask; any other input, or none, uses the bid, and an invalid
    // quote falls back to the last price.
    float ref = in == OrderInput.ASK ? tk.getAskPrice() : tk.getBidPrice();
    if (!tk.isValueValid(ref)) ref = tk.getLastPrice();
    // Buys are offset downward from their reference price, sells upward; stops the other way.
    float buyPrice = tk.round(ref - off * tick), sellPrice = tk.round(ref + off * tick);
    // With ref 100.00, tick 0.25 and offset 2, a buy limit goes at 99.50, a sell limit at 100.50,
    // a buy stop at 100.50 and a sell stop at 99.50, each rounded by the ticker.
    float buyStop = tk.round(ref + off * tick), sellStop = tk.round(ref - off * tick);
    switch (t) {
      case BUY_MKT: ServiceHome.buyMarket(tk, a, q, tif, ctx.getExitStrategy(), ctx); break;
      case SELL_MKT: ServiceHome.sellMarket(tk, a, q, tif, ctx.getExitStrategy(), ctx); break;
      // BUY_BID, BUY_ASK and BUY_LIMIT all price from the widget's input side, not from their
      // names; limit, stop and MIT orders are sent without the TIF that market and combo orders
      // take.
      case BUY_BID: case BUY_ASK: case BUY_LIMIT: ServiceHome.buyLimit(tk, a, q, buyPrice, ctx.getExitStrategy(), ctx); break;
      case SELL_ASK: case SELL_BID: case SELL_LIMIT: ServiceHome.sellLimit(tk, a, q, sellPrice, ctx.getExitStrategy(), ctx); break;
      case BUY_STOP: ServiceHome.placeStopBuy(tk, a, q, buyStop, ctx.getExitStrategy(), ctx); break;
      case SELL_STOP: ServiceHome.placeStopSell(tk, a, q, sellStop, ctx.getExitStrategy(), ctx); break;
      case BUY_MIT: ServiceHome.placeMitBuy(tk, a, q, buyPrice, ctx.getExitStrategy(), ctx); break;
      case SELL_MIT: ServiceHome.placeMitSell(tk, a, q, sellPrice, ctx.getExitStrategy(), ctx); break;
      // Combo orders are sent with a null price, as a buy except BREAK_DOWN_FADE_UP, which is sent
      // as a sell.
      case BREAKOUT: ServiceHome.placeComboOrder(OrderCombo.OCO_STOP, tk, a, OrderAction.BUY, q, tif, null, ctx); break;
      case FADE: ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT, tk, a, OrderAction.BUY, q, tif, null, ctx); break;
      case BREAK_UP_FADE_DOWN: ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, tk, a, OrderAction.BUY, q, tif, null, ctx); break;
      case BREAK_DOWN_FADE_UP: ServiceHome.placeComboOrder(OrderCombo.OCO_LIMIT_STOP, tk, a, OrderAction.SELL, q, tif, null, ctx); break;
      case CANCEL_ALL: OrderCommands.cancelAll(ctx.getInstrument(), a, ctx); break;
      case CANCEL_BUYS: case CANCEL_SELLS: {
        boolean buys = t == TPWidget.CANCEL_BUYS;
        // Matching orders are collected first, so no cancel runs while the list from getOrders is
        // being walked.
        List<MWOrder> v = new ArrayList<>();
        for (MWOrder o : OrderCommands.getOrders(ctx.getInstrument(), a, true)) if (o.isBuy() == buys) v.add(o);
        for (MWOrder o : v) OrderCommands.cancelOrder(o);
        break;
      }
      // FLATTEN, REVERSE and BREAK_EVEN go through ctx.submitOrder, and BREAK_EVEN passes the
      // widget's tick offset along.
      case FLATTEN: ctx.submitOrder(() -> ServiceHome.flattenPosition(a, ctx.getInstrument(), isCancelExisting(), ctx)); break;
      case FLATTEN_ALL: OrderCommands.flattenAll(ctx.getInstrument(), a, ctx); break;
      case REVERSE: ctx.submitOrder(() -> ServiceHome.reversePosition(a, ctx.getInstrument(), ctx)); break;
      case BREAK_EVEN: ctx.submitOrder(() -> ServiceHome.breakEven(a, ctx.getInstrument(), off, ctx)); break;
      default: break;
    }
  }

  /**
   * These keys are what a widget saves and loads; the columns default of 2 matches the fallback
   * createNode uses when reading it.
   */
  private static Definition def = new Definition() {{
    add("type", TPWidget.class, null);
    add("offset", Integer.class, 0);
    add("input", OrderInput.class, null);
    add("cancelExisting", Boolean.class, false);
    add("columns", Integer.class, 2);
    addList("widgets", PanelWidget.class);
  }};

  @Override
  protected Definition getDefinition() { return def; }
}
