/*
 * Tests trading from an ES chart after logging into the broker service: chart actions fired at a
 * mouse price place orders, and the tests check the orders, the order and position lines, the
 * order ticket, the trade panel, the context menu and price alerts. The static fields hold the
 * page, view, graph, live ticker and tick size that openChart sets once it has bars, a last price
 * and an account. fire compares the orders before and after an action to return the ones it made.
 * After each test cancelAll removes any working orders; positions stay between tests, and the
 * position test flattens its own.
 */
package app.chart;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.TextLabel;
import com.melsanex.platform.ui.draw.component.graph.OrderProxy;
import com.melsanex.platform.ui.draw.component.graph.PositionLine;

import dialogs.OrderTicketDialog;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.*;
import java.util.stream.Collectors;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Trading on a chart of the ES front month while logged into the broker stand-in. */
class ChartTradingTest {
  static ChartPage page;
  static ChartView view;
  static ChartPane g;
  static MWInstrument es;
  static LiveTicker t;
  static float tick;

  @BeforeAll
  static void openChart() throws Exception {
    TestSupport.newWorkspace();
    AppSettings.setShowVolumeBars(false); // "confirm close position" off: flattening asks nothing
    // Finds the ES contract on CME among the instruments of the service the login returns.
    es = TestSupport.findFuture(TestSupport.loginRithmic("100"), "ES", "CME");
    onFx(() -> CacheManager.openChart(es));
    page = TestSupport.findShown(ChartPage.class);
    // The chart view is the current value of the container's analysis property.
    view = page.getChartContainer().getAnalysisProperty().get();
    g = view.getGraph();
    t = LiveTicker.get(es);
    // Orders and alerts are placed a whole number of these ticks away from the last price.
    tick = es.getMinTickFloat();
    // Waits up to 30 seconds until the graph is ready, a trade price has come in and the view has
    // an account.
    waitFor("bars and prices", 30000, () -> g.isReady() && t.getLastPrice() > 0 && view.getAccount() != null);
  }

  @AfterEach
  void cancelAll() throws Exception {
    onFx(() -> page.getActionManager().fire(Action.CANCEL_ALL_ORDERS));
    // Waits until the chart's account has no orders in ES, so the next test starts without working
    // orders.
    waitFor("no orders", 20000, () -> OrderCommands.getOrders(es, view.getAccount(), false).isEmpty());
  }

  /** Fires a chart action with the mouse at price, the mouse moving on at once; returns the orders it made. */
  static List<MWOrder> fire(Action a, float price, int count) throws Exception {
    // The orders that exist before the action, so the new ones can be told apart.
    Set<MWOrder> before = new HashSet<>(OrderDirectory.findOrders(es));
    List<MWOrder> made = new ArrayList<>();
    // The mouse moves 20 ticks away in the same FX task, so an order at price shows the action
    // used the price it had when fired.
    onFx(() -> { g.setMousePrice(price); page.getActionManager().fire(a); g.setMousePrice(price + 20 * tick); });
    waitFor(a + " orders", 20000, () -> {
      // Each poll builds the list again from the current orders.
      made.clear();
      for (MWOrder o : OrderDirectory.findOrders(es)) if (!before.contains(o)) made.add(o);
      // The list may hold more than count orders if others arrive in the same poll.
      return made.size() >= count;
    });
    return made;
  }

  static float position() {
    return PositionDirectory.getPosition(es, view.getAccount());
  }

  static TextLabel label(OrderProxy p, String name) throws Exception {
    // The labels are private fields of OrderProxy and are read by reflection.
    java.lang.reflect.Field f = OrderProxy.class.getDeclaredField(name);
    f.setAccessible(true);
    // Rendering first gives the label its current position and text.
    return onFx(() -> { g.render(); try { return (TextLabel) f.get(p); } catch (Exception e) { throw new RuntimeException(e); } });
  }

  static void drag(OrderProxy p, float to) throws Exception {
    TextLabel main = label(p, "mainLabel");
    onFx(() -> {
      // Presses 3 pixels inside the main label, drags straight to the target price's y and
      // releases.
      p.pressed(new Point2D.Double(main.getX() + 3, main.getY() + 3));
      p.dragged(new Point2D.Double(main.getX() + 3, g.valueToY(to)));
      p.released(new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, false, null));
    });
  }

  static void click(OrderProxy p, TextLabel button) throws Exception {
    // Clicks 2 pixels inside the button label's corner.
    onFx(() -> p.clicked(new Point((int) button.getX() + 2, (int) button.getY() + 2), 1));
  }

  @Test
  void orderCombosPlaceTheirOrdersAtTheClickedPriceWithTheChosenQuantity() throws Exception {
    // Chooses the second preset quantity, which the limit orders must carry.
    onFx(() -> page.getActionManager().fire(Action.SET_QUANTITY2));
    // Prices 60 ticks under and over the last trade, rounded to the instrument's ticks.
    float qty = es.getPresetQuantities().get(1), below = es.round(t.getLastPrice() - 60 * tick), above = es.round(t.getLastPrice() + 60 * tick);
    MWOrder o = fire(Action.BUY_LIMIT, below, 1).get(0);
    assertTrue(o.isBuy() && o.getType() == OrderType.LMT && o.getLimitPrice() == below && o.getQuantity() == qty, o.toString());
    o = fire(Action.SELL_LIMIT, above, 1).get(0);
    assertTrue(o.isSell() && o.getType() == OrderType.LMT && o.getLimitPrice() == above && o.getQuantity() == qty, o.toString());
    o = fire(Action.BUY_STOP, above, 1).get(0);
    assertTrue(o.isBuy() && o.getType() == OrderType.STP && o.getAuxPrice() == above, o.toString());

    // A limit buy under the market with a protective sell stop under it, attached to a parent
    // order.
    List<MWOrder> l = fire(Action.BUY_LIMIT_STOP, below, 2);
    assertTrue(l.stream().anyMatch(x -> x.isBuy() && x.getType() == OrderType.LMT && x.getLimitPrice() == below), l.toString());
    assertTrue(l.stream().anyMatch(x -> x.isSell() && x.getType() == OrderType.STP && x.getParentOrder() != null && x.getAuxPrice() < below), l.toString());

    float mid = es.round(t.getLastPrice());
    // A sell limit over the market and a sell stop under it.
    List<MWOrder> oco = fire(Action.SELL_OCO_LIMIT_STOP, mid, 2);
    // A leg the moving market has crossed by the time it arrives is rejected (and stays new).
    waitFor("the legs sent", 20000, () -> oco.stream().noneMatch(x -> x.isNew() && !x.isRejected()));
    assertTrue(oco.stream().anyMatch(x -> x.getType() == OrderType.LMT && x.getLimitPrice() > mid), oco.toString());
    assertTrue(oco.stream().anyMatch(x -> x.getType() == OrderType.STP && x.getAuxPrice() < mid), oco.toString());
    // Both legs share one OCA id, the first leg's.
    assertTrue(oco.stream().allMatch(x -> x.isSell() && x.getOCAId() != null && x.getOCAId().equals(oco.get(0).getOCAId())), oco.toString());
  }

  @Test
  void aRightClickOnTheChartShowsItsTradeMenuAlone() throws Exception {
    onFx(() -> {
      double x = g.getPlotBounds().getCenterX(), y = g.valueToY(t.getLastPrice());
      // A context menu request followed by a secondary-button click at the plot's middle and the
      // last price.
      g.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, x, y, 300, 300, false, new PickResult(g, x, y)));
      g.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, x, y, 300, 300, MouseButton.SECONDARY, 1, false, false, false, false, false, false, false, false, false, true, null));
    });
    List<ContextMenu> menus = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).map(w -> (ContextMenu) w).collect(Collectors.toList()));
    // Menus are hidden before the asserts, so a failing assert leaves none open.
    onFx(() -> menus.forEach(ContextMenu::hide));
    assertEquals(1, menus.size());
    // The one menu is the trade menu, with Buy first.
    assertEquals(Labels.get("MENU_BUY"), menus.get(0).getItems().get(0).getText());
  }

  @Test
  void theTradePanelWritesAFractionalQuantityAsItIs() throws Exception {
    TradePanel p = onFx(() -> new TradePanel(view));
    // The quantity is kept and set back, since the view is shared.
    float q = view.getQuantity();
    onFx(() -> view.quantityProperty().set(0.005f));
    // 0.005 appears in full, not rounded to a whole number.
    assertEquals("0.005", onFx(() -> ((javafx.scene.control.Spinner<?>) p.lookup(".spinner")).getEditor().getText()));
    onFx(() -> { view.quantityProperty().set(q); p.destroy(); });
  }

  @Test
  void orderTicketRefusesAnEmptyOrZeroQuantityAndPlacesTheOrder() throws Exception {
    // 70 ticks under the market, so the ticket's order stays working.
    float price = es.round(t.getLastPrice() - 70 * tick);
    OrderTicketDialog d = onFx(() -> {
      MWOrder o = new MWOrder(view.getAccount().getAccountID(), t, OrderAction.BUY, OrderType.LMT);
      o.setQuantity(1);
      o.setLimitPrice(price);
      OrderTicketDialog x = new OrderTicketDialog(o, page);
      x.show();
      return x;
    });
    TextField q = (TextField) d.lookup("#quantity");
    // An empty quantity and a zero quantity each give their own message.
    for (String[] bad : new String[][] {{"", "MSG_ENTER_QUANTITY"}, {"0", "MSG_INVALID_QUANTITY"}}) {
      // submit returns false and shows the error on the dialog host's top pane.
      assertFalse(onFx(() -> { q.setText(bad[0]); return d.submit(); }));
      MessagePane error = onFx(() -> (MessagePane) d.getHost().getTopPane());
      assertEquals(Labels.get(bad[1]), ((Label) error.getContent()).getText());
      // The first button closes the error before the next try.
      onFx(() -> error.getButtons()[0].fire());
    }
    // A quantity of 2 is accepted and sends the order.
    assertTrue(onFx(() -> { q.setText("2"); return d.submit(); }));
    waitFor("the ticket's order working", 20000, () -> OrderDirectory.findOrders(es).stream().anyMatch(o -> o.isActive() && o.getQuantity() == 2 && o.getLimitPrice() == price));
  }

  @Test
  void anOrderTheBrokerRejectsLeavesTheChart() throws Exception {
    // A buy stop under the market: the broker refuses it.
    MWOrder o = fire(Action.BUY_STOP, es.round(t.getLastPrice() - 60 * tick), 1).get(0);
    waitFor("the order rejected, its line gone", 20000, () -> o.isRejected() && g.findOrderProxy(o.getOrderId()) == null);
  }

  @Test
  void orderLinesShowTheOrderAndDragTransmitAndCancelIt() throws Exception {
    float price = es.round(t.getLastPrice() - 60 * tick);
    MWOrder o = fire(Action.BUY_LIMIT, price, 1).get(0);
    // Waits until the order works and has a line on the chart.
    waitFor("the order working with a line", 20000, () -> o.isActive() && g.findOrderProxy(o.getOrderId()) != null);
    OrderProxy p = g.findOrderProxy(o.getOrderId());
    TextLabel main = label(p, "mainLabel");
    // The main label shows the price as the instrument formats it.
    assertTrue(main.getText().contains(es.formatValue(price)), main.getText());
    // The label stands at the price once the chart has drawn at its scale (a live tick may rescale it).
    waitFor("the label at the price", 5000, () -> Math.abs(g.valueToY(price) - (main.getY() + main.getHeight() / 2)) <= 2);

    // With auto transmit off, a drag only holds the new price on the order.
    AppSettings.setAutoTransmit(false);
    float held = es.round(price - 4 * tick);
    drag(p, held);
    // The held price is the adjusted price; the sent limit price is still the old one.
    assertTrue(o.isAdjusted() && o.getAdjustedLimitPrice() == held && o.getLimitPrice() == price, o.toString());
    click(p, label(p, "transmitLabel"));
    // The transmit button sends the held price and clears the adjustment.
    waitFor("the held price sent", 20000, () -> o.getLimitPrice() == held && !o.isAdjusted());

    // With auto transmit on, a drag sends the new price at once.
    AppSettings.setAutoTransmit(true);
    float moved = es.round(held - 2 * tick);
    drag(p, moved);
    waitFor("the dragged price sent", 20000, () -> o.getLimitPrice() == moved);

    // The cancel button on the line cancels the order.
    click(p, label(p, "cancelLabel"));
    waitFor("the order cancelled, its line gone", 20000, () -> o.isCancelled() && g.findOrderProxy(o.getOrderId()) == null);
  }

  @Test
  void positionLabelFollowsFillsAndFlattenReverseBreakEvenActOnIt() throws Exception {
    onFx(() -> page.getActionManager().fire(Action.SET_QUANTITY1));
    float qty = es.getPresetQuantities().get(0);
    // A market buy of the first preset quantity.
    MWOrder m = fire(Action.BUY_MARKET, 0, 1).get(0);
    PositionLine line = g.getTrading().getPositionLine();
    // Waits for the fill, the position in the directory and on the position line, and the line
    // among the graph's figures.
    waitFor("the long position shown", 20000, () -> m.isFilled() && position() == qty && line.getPosition() == qty && g.getFigures().contains(line));
    String text = onFx(line::getText);
    // The text reads long, with the average price and the PnL.
    assertTrue(text.startsWith(Labels.get("LBL_LONG")) && text.contains(es.formatValue(line.getAvgPrice())) && text.contains(Labels.get("LBL_PNL")), text);

    // The filled order keeps its label while the settings show filled orders, with a line across the chart if they say so.
    showFilled(true, true);
    // A line across the chart is at least as wide as the plot.
    waitFor("a filled line", 5000, () -> g.findOrderProxy(m.getOrderId()) != null && g.findOrderProxy(m.getOrderId()).getBounds().getWidth() >= g.getPlotBounds().width);
    // Its label follows the fill price reported, written as the instrument writes prices (a fill on the half point: 5969.50, not 5969.5).
    OrderProxy filled = g.findOrderProxy(m.getOrderId());
    Thread.sleep(1000); // the refreshes the settings asked for done
    // The fill price is set on the order object; label renders the chart before reading the text.
    m.setLastFillPrice((float) Math.floor(m.getLastFillPrice()) + 0.5f);
    String fill = "@" + es.formatValue(m.getLastFillPrice());
    waitFor("the fill price on the label", 5000, () -> { try { return label(filled, "mainLabel").getText().endsWith(fill); } catch (Exception e) { throw new RuntimeException(e); } });
    // Filled orders without lines: the label is narrower than the plot.
    showFilled(true, false);
    waitFor("a filled label alone", 5000, () -> g.findOrderProxy(m.getOrderId()).getBounds().getWidth() < g.getPlotBounds().width);
    // Filled orders off: the order's line leaves the chart.
    showFilled(false, true);
    waitFor("no filled order", 5000, () -> g.findOrderProxy(m.getOrderId()) == null);

    onFx(() -> page.getActionManager().fire(Action.REVERSE_POSITION));
    // A long of qty turns into a short of qty.
    waitFor("the position reversed", 20000, () -> position() == -qty && line.getPosition() == -qty);

    // Break-even needs the position in profit: turn it over until the market goes its way.
    long turn = System.currentTimeMillis() + 15000;
    // Each 15 seconds without profit the position is reversed, at most 7 times before the test
    // fails.
    for (int i = 0; !inProfit(); Thread.sleep(50)) {
      if (System.currentTimeMillis() < turn) continue;
      assertTrue(++i < 8, "the market never moved in favour");
      float p = position();
      onFx(() -> page.getActionManager().fire(Action.REVERSE_POSITION));
      waitFor("the position reversed", 20000, () -> position() == -p);
      turn = System.currentTimeMillis() + 15000;
    }
    // Position and average taken before break-even, to check the stop it places.
    float pos = position(), avg = PositionDirectory.getAvgPrice(es, view.getAccount());
    onFx(() -> page.getActionManager().fire(Action.BREAK_EVEN));
    // A buy stop for a short, a sell stop for a long, at the average price; a filled one also
    // counts, as the market may reach it first.
    waitFor("a stop at the average price", 20000, () -> OrderDirectory.findOrders(es).stream()
        .anyMatch(o -> (o.isActive() || o.isFilled()) && o.getType() == OrderType.STP && o.isBuy() == (pos < 0) && o.getAuxPrice() == avg));

    // Removes the break-even stop before flattening.
    cancelAll();
    onFx(() -> page.getActionManager().fire(Action.FLATTEN_POSITION));
    // Waits until flat and the position line leaves the figures.
    waitFor("flat, the position label gone", 20000, () -> position() == 0 && !g.getFigures().contains(line));
  }

  static void showFilled(boolean orders, boolean lines) {
    AppSettings.getChartSettings().set("showFilledOrders", orders);
    AppSettings.setShowFilledOrderLines(lines);
    // The config event makes the chart apply both settings.
    AppSettings.fireConfigUpdated(ConfigOption.PREFERENCES);
  }

  static boolean inProfit() {
    float pos = position(), avg = PositionDirectory.getAvgPrice(es, view.getAccount()), mkt = t.getCurrentPrice(pos);
    // At least 4 ticks of profit: with an average of 6000 and a tick of 0.25, a long needs 6001 or
    // more; a flat position takes the short branch.
    return pos > 0 ? mkt >= avg + 4 * tick : mkt <= avg - 4 * tick;
  }

  @Test
  void alertsFireWhenTradesCrossShowInTheHistoryAndCancel() throws Exception {
    onFx(() -> {
      // The history starts empty so the counts below see only these alerts.
      AlertHistory.clear();
      // One alert a tick over the last price and one a tick under, so a trade on either side
      // crosses one.
      for (float d : new float[] {tick, -tick}) {
        g.setMousePrice(es.round(t.getLastPrice() + d));
        page.getActionManager().fire(Action.CREATE_ALERT);
      }
    });
    // one may already have fired when the market moves at once
    assertEquals(2, (int) onFx(() -> g.getTrading().getAlerts().size()
        + (int) AlertHistory.getEntries().stream().filter(e -> e.getStatus() == AlertHistory.Status.FIRED).count()));
    // Waits up to 30 seconds for a trade to fire one.
    waitFor("an alert fired", 30000, () -> g.getTrading().getAlerts().size() < 2);
    assertTrue(onFx(() -> AlertHistory.getEntries().stream().anyMatch(e -> e.getStatus() == AlertHistory.Status.FIRED)));

    onFx(() -> {
      // 200 ticks over the market, so it is still waiting when the alerts are cancelled.
      g.setMousePrice(es.round(t.getLastPrice() + 200 * tick));
      page.getActionManager().fire(Action.CREATE_ALERT);
      page.getActionManager().fire(Action.CANCEL_ALERTS);
    });
    // No alert is left and the history holds a cancelled entry.
    assertTrue(onFx(() -> g.getTrading().getAlerts().isEmpty() && AlertHistory.getEntries().stream().anyMatch(e -> e.getStatus() == AlertHistory.Status.CANCELLED)));
  }

  @Test
  void anAlertWaitsForTradesOfItsOwnInstrument() throws Exception {
    // Crude oil on NYMEX, from the first connected service.
    MWInstrument cl = TestSupport.findFuture(com.melsanex.platform.service.ServiceHome.getConnectedServices().get(0), "CL", "NYMEX");
    LiveTicker c = LiveTicker.get(cl);
    // Far under the market: any trade of crude oil, at some 74, would cross it.
    onFx(() -> { g.setMousePrice(es.round(t.getLastPrice() - 100 * tick)); page.getActionManager().fire(Action.CREATE_ALERT); });
    try {
      // The chart switches to crude oil while the ES alert is still set.
      onFx(() -> page.setInstrument(cl));
      float last = c.getLastPrice();
      // Waits for a new crude oil trade and the chart ready.
      waitFor("crude oil trades on the chart", 30000, () -> c.getLastPrice() != last && g.isReady());
      // Lets more crude oil trades reach the chart.
      Thread.sleep(1000);
      // The ES alert is still waiting: crude oil trades do not fire it.
      assertEquals(1, (int) onFx(() -> g.getTrading().getAlerts().size()));
    }
    finally {
      // Back to ES with the alerts cancelled, even if the test fails.
      onFx(() -> { page.setInstrument(es); page.getActionManager().fire(Action.CANCEL_ALERTS); });
    }
  }
}
