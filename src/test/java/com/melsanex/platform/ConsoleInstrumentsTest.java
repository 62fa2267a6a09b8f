/*
 * Opens the console through Main on a new workspace, logged in to Rithmic, with a "Futures" watch
 * list and the current ES and NQ contracts held in static fields for all tests. Tests drive the
 * console's actions, wizards and dialogs on the FX thread with onFx, or with fx, which wraps
 * checked exceptions so it can run inside waitFor's conditions. They then poll model state until
 * it matches. Tests share the console, its instrument, its windows and AppSettings, so several set
 * the instrument or the settings flags they rely on before acting.
 */
package com.melsanex.platform;

import static com.melsanex.platform.TestSupport.button;
import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.rithmic.RithmicInstrumentSearchPanel;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.custom_instrument.CustomContinuousWizard;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;

import app.chart.ChartPage;
import app.chartwindow.AccountPicker;
import app.chartwindow.BaseDialog;
import app.orderbook.DomWindow;
import app.orderbook.OrderBookPage;
import app.orderbook.TimeSalesWindow;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console as Main opens it, logged into the broker stand-in: finding, making, watching and editing instruments. */
class ConsoleInstrumentsTest {
  /**
   * Shared across all tests; openConsole sets them once.
   */
  static BaseService s;
  static ConsoleWindow c;
  static WatchList list;
  static MWInstrument es, nq;

  @BeforeAll
  static void openConsole() throws Exception {
    // The workspace is opened before login, so the connection and the lists below belong to it.
    Main.openWorkspace(TestSupport.newWorkspace());
    s = TestSupport.loginRithmic("50");
    // The front contracts under the service's current-contract rule, created as instruments so the
    // console can select and watch them.
    es = MWInstrument.create(SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC));
    nq = MWInstrument.create(SymbolUtil.getCurrentContract("NQ", ServiceType.RITHMIC));
    list = new WatchList("Futures");
    WatchListDirectory.add(list);
    // Window kinds are registered before the console opens so its actions can create windows.
    Main.registerWindowKinds();
    // The console is built on the FX thread, and onFx returns it to this thread.
    c = onFx(() -> new Main().openConsole());
  }

  static boolean watched(MWInstrument i) {
    // LiveTicker.get gives one ticker per instrument, so membership by ticker tells whether the
    // instrument is on the list.
    return list.getTickers().contains(LiveTicker.get(i));
  }

  static <T> T fx(java.util.function.Supplier<T> code) {
    // Checked exceptions from onFx become unchecked so fx can be used inside lambdas that cannot
    // throw them.
    try { return onFx(code); } catch (Exception e) { throw new RuntimeException(e); }
  }

  @Test
  void searchListsTheServicesContractsAndThePickedOneIsWatchedWithItsTickSize() throws Exception {
    // Fired asynchronously, so this thread returns at once; findShown then picks up the dialog the
    // action shows.
    Platform.runLater(() -> c.getActionManager().fire(Action.SEARCH_INSTRUMENT));
    BaseDialog d = TestSupport.findShown(BaseDialog.class);
    RithmicInstrumentSearchPanel p = (RithmicInstrumentSearchPanel) d.getContent();
    TableView<MWInstrument> table = onFx(() -> {
      // The editable combo box is the exchange field; the only other text field, which is not its
      // editor, takes the symbol.
      ComboBox<?> ex = (ComboBox<?>) p.lookupAll(".combo-box").stream().filter(n -> ((ComboBox<?>) n).isEditable()).findFirst().orElseThrow();
      ((TextField) p.lookupAll(".text-field").stream().filter(n -> n != ex.getEditor()).findFirst().orElseThrow()).setText("ES");
      ex.getEditor().setText("CME");
      button(p, "BTN_SEARCH").fire();
      return (TableView<MWInstrument>) p.lookup(".table-view");
    });
    waitFor("ES contracts", 20000, () -> fx(() -> table.getItems().contains(es)));
    assertTrue(fx(() -> table.getItems().stream().allMatch(i -> "ES".equals(i.getUnderlying()) && "CME".equals(i.getExchange()))));
    // search is called directly, without the table, to show that it filters by underlying and
    // exchange. An unknown root such as QQZX gives an empty list.
    List<MWInstrument> cl = p.search("CL", InstrumentType.FUTURE, "NYMEX");
    assertFalse(cl.isEmpty());
    assertTrue(cl.stream().allMatch(i -> "CL".equals(i.getUnderlying())), cl.toString());
    assertTrue(p.search("QQZX", InstrumentType.FUTURE, "CME").isEmpty());

    // Selecting ES and pressing the dialog's first button picks it; the console must then show and
    // watch it with the 0.25 tick checked below.
    onFx(() -> { table.getSelectionModel().select(es); d.getButtons()[0].fire(); });
    waitFor("the contract picked", 20000, () -> fx(() -> es.equals(c.getInstrument())) && watched(es));
    assertEquals(0.25, c.getInstrument().getMinTick(), 1e-9);
    assertFalse(fx(() -> d.getStage().isShowing()));
  }

  @Test
  void aContinuousContractMadeInTheConsoleRollsByItsSettingsIsWatchedAndCharted() throws Exception {
    CustomContinuousWizard w = onFx(() -> {
      c.getActionManager().fire(Action.NEW_CUSTOM_CONTINUOUS);
      return (CustomContinuousWizard) c.getHost().getTopPane();
    });
    // Field order used here and in continuous: 0 root, 2 roll method, 3 days, 4 back-adjust
    // method. The defaults checked next are BEFORE_DOW and 8 days.
    List<Control> f = onFx(() -> { ((TextField) w.getFields().get(0)).setText("ES"); return w.getFields(); });
    ComboBox<RollMethod> method = (ComboBox<RollMethod>) f.get(2);
    TextField days = (TextField) f.get(3);
    assertEquals(RollMethod.BEFORE_DOW, method.getValue());
    assertEquals("8", days.getText());
    // The rule chosen gives the contract the root's own rule does not: the front one (no roll), or
    // the next (a roll 400 trading days before expiry).
    List<MWInstrument> contracts = SymbolUtil.getActiveContracts("ES", ServiceType.RITHMIC);
    // rolled is true when the current contract is the second active one, i.e. ES has already
    // rolled under its own rule.
    boolean rolled = contracts.get(1).equals(SymbolUtil.getCurrentContract("ES", ServiceType.RITHMIC));
    onFx(() -> { method.setValue(rolled ? RollMethod.NONE : RollMethod.EXP_DATE); days.setText("400"); w.getButtons()[0].fire(); });
    MWInstrument cont = c.getInstrument();
    assertTrue(cont.isCustomContinuous() && "ES".equals(cont.getSymbol()) && watched(cont), String.valueOf(cont));
    MWInstrument next = contracts.get(rolled ? 0 : 1);
    assertEquals(next, cont.getActiveContract());
    // Opening the wizard on an existing continuous instrument gives it the edit title instead of
    // the new one.
    assertEquals(Labels.get("EDIT_INSTRUMENT"), onFx(() -> new CustomContinuousWizard(cont)).getTitle());
    LiveTicker t = LiveTicker.get(cont);
    // The continuous ticker must carry the last price of the contract it currently maps to.
    waitFor("the continuous quote", 20000, () -> t.getLastPrice() > 0 && t.getLastPrice() == LiveTicker.get(next).getLastPrice());

    onFx(() -> c.loadChart(cont));
    ChartPage chart = (ChartPage) CacheManager.getLastWindow(CacheManager.CHART);
    assertSame(cont, chart.getInstrument());
    // The chart loads asynchronously; more than 20 bars shows history arrived for the continuous
    // instrument.
    waitFor("bars", 30000, () -> chart.getChart().getDataSeries() != null && chart.getChart().getDataSeries().size() > 20);
  }

  @Test
  void aContinuousContractsChartTakesEachPeriodFromItsContractAndIsBackAdjustedWhenSet() throws Exception {
    // NQ rolls from its front contract to the next 3 or more days ago: the chart's 10 days hold the roll.
    List<MWInstrument> contracts = SymbolUtil.getActiveContracts("NQ", ServiceType.RITHMIC);
    MWInstrument front = contracts.get(0), next = contracts.get(1);
    // The wizard keeps the root's own count of days (NQ's: calendar days).
    int days = 0;
    // The front contract's own setting for business or calendar days is kept, matching what the
    // wizard uses.
    boolean businessDays = front.getRollSettings(null).isBusinessDays();
    while (ServiceHome.getRollInfo(front, RollSettings.of(RollMethod.EXP_DATE, days, businessDays)).rollTime > System.currentTimeMillis() - 3 * 86400000L) days++;
    MWInstrument cont = continuous("NQ", RollMethod.EXP_DATE, days, BackAdjustMethod.NONE);
    assertEquals(next, cont.getActiveContract());
    onFx(() -> c.loadChart(cont));
    app.chart.ChartView chart = ((ChartPage) CacheManager.getLastWindow(CacheManager.CHART)).getChart();
    // Comparing the series' instrument by identity waits for the continuous chart's data rather
    // than a previous chart's.
    waitFor("bars", 30000, () -> chart.getDataSeries() != null && chart.getDataSeries().getInstrument() == LiveTicker.get(cont) && chart.getDataSeries().size() > 20);
    List<event.Bar> bars = chart.getDataSeries().getBars();
    // first lies before the roll; the bar third from the end lies after it.
    event.Bar first = bars.get(0), recent = bars.get(bars.size() - 3);
    assertEquals(closeOf(front, chart, first), first.getClose(), 1e-6, "before the roll: the front contract");
    // Checks that the two contracts really differ at that bar, so the equality above is not a
    // coincidence.
    assertNotEquals(closeOf(next, chart, first), first.getClose(), 1e-6);
    assertEquals(closeOf(next, chart, recent), recent.getClose(), 1e-6, "after the roll: the next contract");

    // Kept to tell when reload has replaced the series.
    com.melsanex.platform.sdk.common.DataSeries old = chart.getDataSeries();
    // Same roll, now with DIFFERENCE back-adjustment; the console instrument this makes is what
    // the chart reloads.
    continuous("NQ", RollMethod.EXP_DATE, days, BackAdjustMethod.DIFFERENCE);
    onFx(chart::reload);
    waitFor("bars again", 30000, () -> chart.getDataSeries() != old && chart.getDataSeries().size() > 20);
    event.Bar adjusted = chart.getDataSeries().getBars().get(0);
    // The stand-in's contracts trade the same prints a fixed basis apart: the gap at the roll brings
    // the front contract's bars onto the next one's.
    assertEquals(closeOf(next, chart, adjusted), adjusted.getClose(), 1e-6, "back-adjusted by the gap at the roll");
  }

  /** The continuous future of the root made through the console's wizard with the roll settings given. */
  static MWInstrument continuous(String root, RollMethod m, int days, BackAdjustMethod adjust) throws Exception {
    // Opens the wizard, fills root, roll method, days and back-adjust method, then confirms. The
    // console's instrument afterwards is the new continuous one that this helper returns.
    onFx(() -> {
      c.getActionManager().fire(Action.NEW_CUSTOM_CONTINUOUS);
      CustomContinuousWizard w = (CustomContinuousWizard) c.getHost().getTopPane();
      List<Control> f = w.getFields();
      ((TextField) f.get(0)).setText(root);
      ((ComboBox<RollMethod>) f.get(2)).setValue(m);
      ((TextField) f.get(3)).setText(Integer.toString(days));
      ((ComboBox<BackAdjustMethod>) f.get(4)).setValue(adjust);
      w.getButtons()[0].fire();
    });
    return c.getInstrument();
  }

  /** The close of the contract's own history over the chart's bar. */
  static float closeOf(MWInstrument contract, app.chart.ChartView chart, event.Bar b) throws Exception {
    // Stays NaN when the contract has no bars over the span.
    float close = Float.NaN;
    for (Object o : ServiceHome.getHistoricalBars(contract, chart.getSettings().getBarSize(), b.getStartTime(), b.getEndTime()))
      if (((event.Bar) o).getStartTime() < b.getEndTime()) close = ((event.Bar) o).getClose();
    return close;
  }

  @Test
  void timeAndSalesListsTheTradesOfTheConsolesInstrumentAsTheyPrint() throws Exception {
    // Selecting NQ first makes it the instrument of the new Time and Sales window.
    onFx(() -> { c.onInstrumentSelected(nq); c.getActionManager().fire(Action.NEW_TS_WINDOW); });
    TimeSalesWindow w = (TimeSalesWindow) CacheManager.getLastWindow(CacheManager.TIME_SALES);
    assertSame(nq, w.getInstrument());
    TableView<event.Tick2> table = onFx(() -> (TableView<event.Tick2>) w.getScene().getRoot().lookup(".table-view"));
    waitFor("trades", 20000, () -> fx(() -> table.getItems().size() >= 5));
    int n = fx(() -> table.getItems().size());
    // A second wait for growth shows trades keep arriving after the first batch.
    waitFor("more trades", 20000, () -> fx(() -> table.getItems().size() > n));
    List<event.Tick2> v = onFx(() -> List.copyOf(table.getItems()));
    for (int i = 1; i < v.size(); i++) assertTrue(v.get(i - 1).getTime() >= v.get(i).getTime(), "newest first");
    // A zero IEEE remainder means the price is a whole number of ticks, e.g. 18000.75 with a tick
    // of 0.25.
    for (event.Tick2 t : v) assertEquals(0, Math.IEEEremainder(t.getPrice(), nq.getMinTick()), 1e-6, "on the tick grid: " + t);
    // Column 3 holds the side; its distinct values may only be the buy and sell labels.
    List<Object> sides = onFx(() -> v.stream().map(t -> table.getColumns().get(3).getCellData(t)).distinct().collect(Collectors.toList()));
    assertTrue(List.of(Labels.get("MENU_BUY"), Labels.get("MENU_SELL")).containsAll(sides), sides.toString());
  }

  @Test
  void editInstrumentChangesTheTilesInstrument() throws Exception {
    MWInstrument gc = TestSupport.findFuture(s, "GC", "COMEX");
    CustomInstrumentWizard w = onFx(() -> {
      // editInstrument opens the wizard in some window's host; it is found by scanning every
      // window's top pane.
      CacheManager.editInstrument(gc);
      return (CustomInstrumentWizard) CacheManager.getWindows().stream().map(x -> x.getHost().getTopPane()).filter(p -> p instanceof CustomInstrumentWizard).findFirst().orElseThrow();
    });
    assertEquals(Labels.get("EDIT_INSTRUMENT"), w.getTitle());
    onFx(() -> {
      // Field 0 shows the symbol; fields 1, 4 and 5 take the description, tick size and point
      // value.
      assertEquals(gc.getSymbol(), ((TextField) w.getFields().get(0)).getText());
      ((TextField) w.getFields().get(1)).setText("Gold edited");
      ((TextField) w.getFields().get(4)).setText("0.5");
      ((TextField) w.getFields().get(5)).setText("75");
      w.getButtons()[0].fire();
    });
    AccountPicker.matches(gc.getSymbol());
    assertEquals("Gold edited", gc.getDescription());
    assertEquals(0.5, gc.getMinTick(), 1e-9);
    assertEquals(75, gc.getPointValue(), 1e-9);
    // The edited instrument stays the same object registered under its key, so the edits apply in
    // place.
    assertSame(gc, MWInstrument.get(gc.getKey()));
  }

  @Test
  void showToolBarShowsAndHidesTheConsolesToolBar() throws Exception {
    // The menu item is found by its label in the second menu; firing it toggles the tool bar, and
    // lookup then returns null while it is hidden.
    MenuItem item = onFx(() -> c.getMenuBar().getMenus().get(1).getItems().stream().filter(i -> Labels.get("SHOW_TOOL_BAR").equals(i.getText())).findFirst().orElseThrow());
    assertNotNull(fx(() -> c.getScene().getRoot().lookup(".tool-bar")));
    onFx(item::fire);
    assertNull(fx(() -> c.getScene().getRoot().lookup(".tool-bar")));
    onFx(item::fire);
    ToolBar bar = onFx(() -> (ToolBar) c.getScene().getRoot().lookup(".tool-bar"));
    // When shown again, the tool bar's first item is the quick-search field.
    assertTrue(bar.getItems().get(0) instanceof AccountPicker);
  }

  @Test
  void quickSearchOffersWhatItsSettingsSay() throws Exception {
    AccountPicker qs = onFx(() -> (AccountPicker) ((ToolBar) c.getScene().getRoot().lookup(".tool-bar")).getItems().get(0));
    onFx(() -> { c.requestFocus(); qs.requestFocus(); });
    // Completions are offered only while the field has focus, so focus moves off and back first.
    waitFor("the field focused", 5000, () -> fx(qs::isFocused));
    // Only the quick-search list, kept as the settings page keeps it (symbols).
    AppSettings.setShowHeader(false);
    AppSettings.setLayoutNames(List.of(nq.getSymbol(), es.getSymbol()));
    onFx(() -> qs.setText("N"));
    // With only NQ and ES on the list, "N" must offer NQ alone.
    waitFor("the list's NQ offered", 20000, () -> fx(() -> offered(qs).equals(List.of(nq.getSymbol()))));
    onFx(qs::search);
    assertEquals(nq, fx(c::getInstrument));
    // All instruments: every NQ contract the service has.
    AppSettings.setShowHeader(true);
    onFx(() -> qs.setText("NQ"));
    waitFor("the service's NQ contracts offered", 20000, () -> fx(() -> offered(qs).size() > 1 && offered(qs).stream().allMatch(x -> x.startsWith("NQ"))));
    // Turning this flag off stops completions; the 500 ms sleep gives any completion time to
    // appear before the list is checked as empty.
    AppSettings.setShowFooter(false);
    onFx(() -> qs.setText("ES"));
    Thread.sleep(500);
    assertTrue(fx(() -> offered(qs).isEmpty()), "no auto-complete");
  }

  @Test
  void newChartWindowClickedWithTheCompletionsShowingChartsTheSymbolTyped() throws Exception {
    AccountPicker qs = onFx(() -> (AccountPicker) ((ToolBar) c.getScene().getRoot().lookup(".tool-bar")).getItems().get(0));
    Button b = onFx(() -> button(c.getScene().getRoot(), "NEW_CHART_WINDOW"));
    // Both flags are set because an earlier test may have left completions switched off.
    AppSettings.setShowHeader(true);
    AppSettings.setShowFooter(true);
    // With no console instrument, the new chart can only take its symbol from the typed text.
    onFx(() -> { c.setInstrument(null); c.requestFocus(); qs.requestFocus(); });
    waitFor("the field focused", 5000, () -> fx(qs::isFocused));
    onFx(() -> qs.setText(es.getSymbol()));
    waitFor("the completions", 20000, () -> fx(() -> !offered(qs).isEmpty()));
    List<?> before = CacheManager.getWindows();
    // A real click: the list hides as the press reaches the button.
    onFx(() -> {
      javafx.scene.robot.Robot r = new javafx.scene.robot.Robot();
      r.mouseMove(b.localToScreen(10, 10));
      r.mouseClick(javafx.scene.input.MouseButton.PRIMARY);
    });
    waitFor("a new chart window", 10000, () -> CacheManager.getWindows().size() > before.size());
    ChartPage p = (ChartPage) CacheManager.getLastWindow(CacheManager.CHART);
    // Closed before the assertion so a failing check does not leave the window open.
    onFx(p::close);
    assertEquals(es, p.getInstrument());
  }

  @Test
  void theConsolesNewDomAndOrderBookWindowsWithoutAnInstrumentAreLaidOut() throws Exception {
    // With no instrument set, both new windows must still place their main panel in their content.
    onFx(() -> { c.setInstrument(null); c.getActionManager().fire(Action.NEW_DOM_WINDOW); c.getActionManager().fire(Action.NEW_ORDER_BOOK_WINDOW); });
    DomWindow dom = (DomWindow) CacheManager.getLastWindow(CacheManager.DOM);
    OrderBookPage book = (OrderBookPage) CacheManager.getLastWindow(CacheManager.ORDER_BOOK);
    try {
      assertTrue(onFx(() -> dom.getContent().getChildren().contains(dom.getDomPanel())));
      assertTrue(onFx(() -> book.getContent().getChildren().contains(book.getOrderBookView())));
    }
    finally {
      // Both windows are destroyed even if an assertion fails.
      onFx(() -> { dom.destroy(); book.destroy(); });
    }
  }

  static List<String> offered(AccountPicker qs) {
    // The first space-separated word of each offered entry is its symbol.
    return qs.getOffered().stream().map(i -> i.getText().split(" ")[0]).collect(Collectors.toList());
  }
}
