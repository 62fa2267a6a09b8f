/*
 * Opens one chart window on a live service login and checks its jobs through the same paths a user
 * takes: action-manager fires, tool-bar button clicks, menu items and mouse events, all run on the
 * FX thread through onFx. After each change it waits with waitFor for bars to load, then asserts
 * on the shared settings, the view's data series or the rendered pixels. The static page, view,
 * graph and settings are set once and shared by every test, so tests put back the bar size, flags
 * or tool they change. Second windows are opened on the other instrument, or with no instrument,
 * where a test needs one.
 */
package app.chart;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import app.chartwindow.ApplyTemplateControl;
import app.settings.ChartSettings2;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.BaseService;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.FigureActions;
import dataio.*;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chart window's jobs on the ES front month, logged into the broker stand-in. */
class ChartWindowTest {
  /**
   * Workspace folder from TestSupport.newWorkspace; the export, import, image and workspace files
   * are written into it.
   */
  static File ws;
  /**
   * Two futures looked up through the logged-in service: es backs the shared window, and nq is
   * used for second windows and for switching linked charts.
   */
  static MWInstrument es, nq;
  /**
   * Set once in openChart and shared by all tests; a setting left changed by one test is seen by
   * the next.
   */
  static ChartPage page;
  static ChartView view;
  static ChartPane g;
  static ChartSettings2 s;

  @BeforeAll
  static void openChart() throws Exception {
    ws = TestSupport.newWorkspace();
    AppSettings.loadConfig();
    BaseService bs = TestSupport.loginRithmic("40");
    es = TestSupport.findFuture(bs, "ES", "CME");
    nq = TestSupport.findFuture(bs, "NQ", "CME");
    // The chart opens last, after the config is loaded and both instruments are found; view, g and
    // s all come from this one page.
    page = open(es);
    view = page.getChart();
    g = view.getGraph();
    s = view.getSettings();
  }

  /** A chart window opened as the console opens one, with its bars loaded. */
  static ChartPage open(MWInstrument i) throws Exception {
    // The new window is read back as the last chart window, so no other chart may open between
    // these two calls.
    ChartPage p = onFx(() -> { CacheManager.openChart(i); return (ChartPage) CacheManager.getLastWindow(CacheManager.CHART); });
    // Up to 30 s for more than 20 bars; size reports 0 while the series is still null, so the wait
    // keeps polling before history arrives.
    waitFor("history bars of " + i, 30000, () -> size(p.getChart()) > 20);
    return p;
  }

  static int size(ChartView v) {
    DataSeries d = v.getDataSeries();
    return d == null ? 0 : d.size();
  }

  static boolean fire(Action a) throws Exception {
    // Returns the action manager's result, which tests assert true where the action must have run.
    return onFx(() -> page.getActionManager().fire(a));
  }

  /** Waits until the chart shows bars of the size. */
  static void loaded(ChartView v, BarSize b) throws InterruptedException {
    // Both parts must hold: bars of the old size still shown just after setBarSize fail the size
    // check, and an empty new series fails the count.
    waitFor("bars of " + b, 30000, () -> size(v) > 3 && b.equals(v.getDataSeries().getBarSize()));
  }

  static int[] pixels(BufferedImage i) {
    // Packed ARGB ints in rows, so pixel (x, y) is at index y * width + x in the pixel comparisons
    // below.
    return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
  }

  /** The window's tool bars in order: top, second, left, right, bottom, then the bar size strip. */
  static List<ToolBar> bars() throws Exception {
    // Each match is cast, so a node with the tool-bar style class that is not a ToolBar would
    // throw here.
    return onFx(() -> page.getScene().getRoot().lookupAll(".tool-bar").stream().map(ToolBar.class::cast).toList());
  }

  /** The button on a bar (or in its overflow) showing the text. */
  static ButtonBase button(ToolBar bar, String text) {
    // The list grows as it is scanned, breadth first: plain containers that are not Controls have
    // their children appended, so buttons inside grouping panes are found, while Controls such as
    // combo boxes are not searched.
    List<Node> v = new ArrayList<>(bar.getItems());
    for (int i = 0; i < v.size(); i++) {
      if (v.get(i) instanceof ButtonBase && text.equals(((ButtonBase) v.get(i)).getText())) return (ButtonBase) v.get(i);
      if (v.get(i) instanceof Parent && !(v.get(i) instanceof Control)) v.addAll(((Parent) v.get(i)).getChildrenUnmodifiable());
    }
    throw new AssertionError("no " + text);
  }

  static void click(ToolBar bar, actions.ActionKey k) throws Exception {
    // Finds the button by the entry's text, so the bar's button must show exactly the action
    // entry's text; fire() runs it as a click does.
    onFx(() -> button(bar, page.getActionManager().getEntry(k).getText()).fire());
  }

  @Test
  void toolBarsShowTheSettingsListsAndTheViewMenuShowsAndHidesEach() throws Exception {
    List<ToolBar> b = bars();
    // Indexes follow the order given for bars(): 0 is the top bar, 2 the left bar, 5 the bar size
    // strip.
    ToolBar top = b.get(0), left = b.get(2), strip = b.get(5);
    assertEquals(AppSettings.getSymbolList().size(), top.getItems().size());
    assertTrue(top.getItems().stream().anyMatch(n -> n instanceof app.chartwindow.StudyEditorControl));
    // One strip item per selector bar size, one further item, then one per filter; for example 6
    // sizes and 2 filters give 9 items.
    assertEquals(AppSettings.getSelectorBarSizes(es).size() + 1 + AppSettings.getFilterList().size(), strip.getItems().size());
    assertTrue(top.isVisible() && strip.isVisible() && !left.isVisible());
    // Once the settings enable the left bar, the View menu shows and hides it.
    onFx(() -> { AppSettings.setSoundEnabled(true); AppSettings.fireConfigUpdated(ConfigOption.PREFERENCES); });
    assertTrue(onFx(left::isVisible));
    assertEquals(AppSettings.getHiddenStudies().size(), left.getItems().size());
    MenuItem toggle = onFx(() -> {
      Menu v = ((MenuBar) page.getScene().getRoot().lookup(".menu-bar")).getMenus().stream().filter(m -> m.getText().equals(page.translate("MENU_VIEW"))).findFirst().get();
      // The menu's showing handler is called directly, with a null event, so the View menu builds
      // its items as it would before opening; the toggle lookup needs those items.
      v.getOnShowing().handle(null);
      return v.getItems().stream().filter(i -> page.translate("SHOW_LEFT_TOOL_BAR").equals(i.getText())).findFirst().get();
    });
    onFx(toggle::fire);
    assertFalse(left.isVisible());
    onFx(toggle::fire);
    assertTrue(left.isVisible());
    // Each item does its job: a tool, a flag, a bar size.
    click(left, Tool.LINE_TOOL);
    assertEquals(Tool.LINE_TOOL, page.getChartContainer().getTool());
    // Kept so the flag can be set back after the strip button flips it.
    boolean log = s.isSemiLog();
    click(strip, Action.SEMI_LOG);
    assertNotEquals(log, s.isSemiLog());
    BarSize b0 = s.getBarSize(), m15 = BarSize.getBarSize(15);
    // Bar size buttons are found by the size's label text.
    onFx(() -> button(strip, m15.getLabel()).fire());
    assertEquals(m15, s.getBarSize());
    click(top, Action.PREFERENCES);
    app.dialog.SettingsDialog prefs = TestSupport.findShown(app.dialog.SettingsDialog.class);
    onFx(prefs::close);
    // Puts back sound, the flag, the bar size and the drag tool; the loaded wait that follows lets
    // the next test start on a full series of the old size.
    onFx(() -> { AppSettings.setSoundEnabled(false); s.setBoolean("semiLog", log); s.setBarSize(b0); page.getChartContainer().setTool(Tool.DRAG_TOOL); });
    loaded(view, b0);
  }

  @Test
  void replayFromTheTopBarStepsTheChartThroughItsTicks() throws Exception {
    ToolBar top = bars().get(0);
    click(top, Action.SHOW_REPLAY_MODE);
    // Showing replay mode makes the replay group visible; the check reads the visibility of the
    // power button's parent.
    assertTrue(onFx(() -> button(top, page.translate("REPLAY_POWER_ON_OFF")).getParent().isVisible()));
    // The full series, taken before replay starts, gives the bars the replay must reproduce.
    List<event.Bar> all = onFx(() -> view.getDataSeries().getBars());
    click(top, Action.REPLAY_POWER_ON_OFF);
    int n = size(view);
    // Powering on cuts the series short; the first bar not yet shown is all.get(n).
    assertTrue(n < all.size());
    event.Bar next = all.get(n);
    // The next bar comes a price at a time: its open, then on to its close.
    click(top, Action.REPLAY_STEP_TICK);
    assertEquals(n + 1, size(view));
    assertEquals(next.getOpen(), onFx(() -> view.getDataSeries().getBar(n).getClose()));
    // Four steps in all give the bar the next bar's high, low and close.
    for (int i = 0; i < 3; i++) click(top, Action.REPLAY_STEP_TICK);
    event.Bar b = onFx(() -> view.getDataSeries().getBar(n));
    assertTrue(b.getHigh() == next.getHigh() && b.getLow() == next.getLow() && b.getClose() == next.getClose());
    // A bar step adds one whole bar, so the count goes from n + 1 to n + 2.
    click(top, Action.REPLAY_STEP_BAR);
    assertEquals(n + 2, size(view));
    // Leaving the replay mode shows the chart's bars again.
    click(top, Action.SHOW_REPLAY_MODE);
    // At least as many bars as before, since live trades may have added bars meanwhile.
    waitFor("the bars again", 30000, () -> size(view) >= all.size());
  }

  @Test
  void chartOpensOnTheServicesHistoryAndItsLastBarMovesWithLiveTrades() throws Exception {
    assertTrue(onFx(() -> page.isShowing() && page.getTitle().contains(es.getSymbol())));
    assertEquals(es, view.getInstrument());
    int n = size(view);
    // Volume of the last bar before waiting: either a new bar or a changed volume on that bar
    // shows a live trade reached the chart.
    float vol = onFx(() -> view.getDataSeries().getBar(n - 1).getVolume());
    waitFor("a live trade in the chart", 20000, () -> size(view) > n || view.getDataSeries().getBar(n - 1).getVolume() != vol);
  }

  @Test
  void aTickChartHoldsTheTradesPrintedWhileItLoads() throws Exception {
    // Bars of one trade each, so every bar start time is a trade time.
    BarSize b0 = s.getBarSize(), one = BarSize.getBarSize(BarSizeType.TICK, 1);
    // Taken before the switch, so trades printed while the new bars load fall after t0.
    long t0 = System.currentTimeMillis();
    onFx(() -> s.setBarSize(one));
    loaded(view, one);
    // One second past the load; waiting for a bar that starts at or after t1 means the trades up
    // to then have reached the chart.
    long t1 = System.currentTimeMillis() + 1000;
    waitFor("trades after the load", 10000, () -> view.getDataSeries().getBar(size(view) - 1).getStartTime() >= t1);
    List<Long> trades = new ArrayList<>(), bars = new ArrayList<>();
    // History from a minute before t0 up to t1; only trades at or after t0 are kept.
    for (Object t : ServiceHome.getHistoricalTicks(es, t0 - 60000, t1))
      if (((Tick) t).getTime() >= t0) trades.add(((Tick) t).getTime());
    // Bars after the last kept trade are live bars the history fetch did not cover, so they are
    // left out; with one bar per trade the two lists must match in order.
    for (event.Bar b : view.getDataSeries().getBars())
      if (b.getStartTime() >= t0 && b.getStartTime() <= trades.get(trades.size() - 1)) bars.add(b.getStartTime());
    assertEquals(trades, bars);
    onFx(() -> s.setBarSize(b0));
    loaded(view, b0);
  }

  @Test
  void barSizeAndTypeChangeReloadsAndRebuildsTheBars() throws Exception {
    BarSize b0 = s.getBarSize();
    // NEXT then PREV must return to the starting size.
    assertTrue(fire(Action.NEXT_BAR_SIZE));
    BarSize b1 = s.getBarSize();
    assertNotEquals(b0, b1);
    loaded(view, b1);
    assertTrue(fire(Action.PREV_BAR_SIZE));
    assertEquals(b0, s.getBarSize());
    int type = s.getBarType();
    assertTrue(fire(Action.NEXT_BAR_TYPE));
    assertNotEquals(type, s.getBarType());
    BarSize ticks = BarSize.getBarSize(BarSizeType.TICK, 50);
    onFx(() -> s.setBarSize(ticks));
    loaded(view, ticks);
    // Trade-count bars start at a trade, not on a minute.
    assertTrue(onFx(() -> view.getDataSeries().getBars().stream().anyMatch(b -> b.getStartTime() % 60000 != 0)));
    onFx(() -> s.setBarSize(b0));
    loaded(view, b0);
  }

  @Test
  void navigateZoomsScrollsGoesToADateScalesAndShowsTheCrossHair() throws Exception {
    // Five-minute bars; more than 200 are needed so the plot can be zoomed and scrolled back.
    onFx(() -> s.setBarSize(BarSize.getBarSize(5)));
    loaded(view, BarSize.getBarSize(5));
    waitFor("bars past the plot", 30000, () -> size(view) > 200);
    int w = onFx(g::getBarWidth);
    assertTrue(fire(Action.ZOOM_OUT));
    assertTrue(onFx(g::getBarWidth) < w);
    int first = onFx(() -> view.getTimeAxis().getFirstVisibleIndex());
    // Ten moves left scroll back in time: the first visible index drops and the axis leaves the
    // present.
    for (int i = 0; i < 10; i++) fire(Action.MOVE_GRAPH_LEFT);
    assertTrue(onFx(() -> view.getTimeAxis().getFirstVisibleIndex() < first && !view.getTimeAxis().isAtPresent()));
    assertTrue(fire(Action.SHIFT_PRESENT));
    assertTrue(onFx(() -> view.getTimeAxis().isAtPresent()));
    // Going to bar 5's start time must bring index 5 into the visible range.
    onFx(() -> g.gotoTime(view.getDataSeries().getBar(5).getStartTime(), null));
    assertTrue(onFx(() -> view.getTimeAxis().getFirstVisibleIndex() <= 5 && 5 <= view.getTimeAxis().getLastVisibleIndex()));
    fire(Action.SHIFT_PRESENT);

    // Each flag is fired twice, so all three end as they started.
    boolean auto = s.isAutoScale(), log = s.isSemiLog(), grid = s.isShowGrid();
    fire(Action.AUTO_SCALE);
    fire(Action.SEMI_LOG);
    fire(Action.SHOW_GRID);
    assertTrue(s.isAutoScale() != auto && s.isSemiLog() != log && s.isShowGrid() != grid);
    fire(Action.AUTO_SCALE);
    fire(Action.SEMI_LOG);
    fire(Action.SHOW_GRID);

    fire(Action.SHOW_CROSS_HAIR);
    fire(Action.SHOW_CURSOR_DATA);
    assertTrue(view.isCrossHair() && s.isCursorData());
    // The dashed line across the plot at the mouse, and the bar's data in the plot's corner.
    int[] changed = onFx(() -> {
      Rectangle p = g.getPlotBounds();
      // A point three fifths across and half way down the plot; for a plot at x 50 and 800 wide, x
      // is 530.
      int x = p.x + p.width * 3 / 5, y = p.y + p.height / 2, iw = g.render().getWidth();
      int[] plain = pixels(g.render());
      javafx.geometry.Point2D at = g.localToScene(x, y);
      // A move at the scene point of that plot point, with no button down, is what draws the cross
      // hair on the next render.
      g.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, at.getX(), at.getY(), 0, 0, MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
      // n[0] counts changed pixels along row y, n[1] those in a 35 by 35 box near the plot's top
      // left corner, and n[2] holds the plot width for the check.
      int[] moved = pixels(g.render()), n = {0, 0, p.width};
      for (int i = p.x; i < p.x + p.width; i++) if (plain[y * iw + i] != moved[y * iw + i]) n[0]++;
      for (int i = p.x + 5; i < p.x + 40; i++) for (int j = p.y + 5; j < p.y + 40; j++) if (plain[j * iw + i] != moved[j * iw + i]) n[1]++;
      return n;
    });
    // More than a quarter of the row must change (over 200 pixels for an 800 wide plot) and more
    // than 20 corner pixels; the counts are printed on failure.
    assertTrue(changed[0] > changed[2] / 4 && changed[1] > 20, java.util.Arrays.toString(changed));
    fire(Action.SHOW_CROSS_HAIR);
    fire(Action.SHOW_CURSOR_DATA);
  }

  @Test
  void aWaveRatioChosenFromItsMenuShowsCheckedUntilNoRatiosClearsIt() throws Exception {
    // Analysis makes waves and selecting them all enables the ratio entries; the first enabled
    // entry other than RATIO_NONE is chosen.
    fire(Action.AUTO_ANALYZE);
    fire(Action.SELECT_ALL_WAVES);
    actions.ActionEntry r = onFx(() -> page.getActionManager().getGroup("EW_PRICE_RATIOS").stream().map(page.getActionManager()::getEntry)
        .filter(e -> e.getKey() != Action.RATIO_NONE && e.isEnabled()).findFirst().get());
    onFx(() -> r.fire());
    assertTrue(r.isSelected());
    fire(Action.RATIO_NONE);
    assertFalse(r.isSelected());
    // Removes the analysed waves so later tests start without them.
    fire(Action.DELETE_ALL);
  }

  @Test
  void alignRightUnchecksAlignLeftOnceTheNoteIsDrawnAligned() throws Exception {
    markers.TextLabel t = onFx(() -> new markers.TextLabel(g));
    onFx(() -> { g.add(t); g.select(t, false); });
    fire(Action.TXT_RIGHT_JUSTIFY);
    // The check comes after a render, since the left entry is expected to uncheck once the note is
    // drawn aligned.
    onFx(g::render);
    assertFalse(onFx(() -> page.getActionManager().getEntry(Action.TXT_LEFT_JUSTIFY).isSelected()));
    onFx(() -> g.remove(t));
  }

  @Test
  void aLineWidthOrFontSizeChosenAgainFromTheBarSetsItOnTheNextDrawingToo() throws Exception {
    // The controls are built on their own on the graph property and shown in a stage of their own.
    app.chartwindow.LineWidthControl c = onFx(() -> new app.chartwindow.LineWidthControl(new SimpleObjectProperty<>(g)));
    app.chartwindow.FontControl f = onFx(() -> new app.chartwindow.FontControl(new SimpleObjectProperty<>(g)));
    javafx.stage.Stage st = onFx(() -> new javafx.stage.Stage());
    onFx(() -> { st.setScene(new javafx.scene.Scene(new javafx.scene.layout.HBox(c, f))); st.show(); });
    // Each choice a turn of its own, as the user's clicks are.
    List<Float> w = new ArrayList<>();
    // Each turn is one onFx call: a new selected line gets width 3 and font size 16, so width
    // times size is 48; the second turn chooses the same values again, which must still apply.
    for (int i = 0; i < 2; i++) w.add(onFx(() -> {
      lines.TrendLine t = new lines.TrendLine(g);
      g.add(t);
      g.select(t, false);
      c.getSelectionModel().select(Integer.valueOf(3));
      f.getSelectionModel().select(Integer.valueOf(16));
      g.remove(t);
      return t.getLineWidth() * t.getInfo().getFontSize();
    }));
    onFx(st::close);
    assertEquals(List.of(48f, 48f), w);
  }

  @Test
  void aTimeSpanChosenAgainAfterScrollingShowsThePresentAgain() throws Exception {
    app.chartwindow.TimeSpanControl c = onFx(() -> new app.chartwindow.TimeSpanControl(new SimpleObjectProperty<>(g)));
    javafx.stage.Stage st = onFx(() -> new javafx.stage.Stage());
    onFx(() -> { st.setScene(new javafx.scene.Scene(new javafx.scene.layout.HBox(c))); st.show(); });
    List<Boolean> present = new ArrayList<>();
    for (int i = 0; i < 2; i++) present.add(onFx(() -> {
      // Scrolls 200 back from the present before each choice; the second turn chooses "1D" while
      // it is already chosen.
      view.getTimeAxis().scroll(-200);
      c.getSelectionModel().select("1D");
      return view.getTimeAxis().isAtPresent();
    }));
    onFx(st::close);
    assertEquals(List.of(true, true), present);
  }

  @Test
  void theChartSettingsTimeZoneLabelsTheTimeAxis() throws Exception {
    // A zone with another raw offset: Tokyo, or UTC when the chart is already at nine hours ahead.
    java.util.TimeZone tz = s.getTimeZone(), other = java.util.TimeZone.getTimeZone(tz.getRawOffset() == 9 * 3600000 ? "Etc/UTC" : "Asia/Tokyo");
    // Second element of the first time axis label, read before and after to show the axis
    // relabels.
    java.util.function.Supplier<String> first = () -> (String) view.getTimeAxis().getLabels(false).get(0)[1];
    String before = onFx(first);
    fire(Action.CHART_SETTINGS);
    dialogs.ChartSettingsDialog d = TestSupport.findShown(dialogs.ChartSettingsDialog.class);
    onFx(() -> {
      // Sets the zone in whichever combo box lists its ID.
      for (Node n : d.lookupAll(".combo-box"))
        if (((ComboBox<?>) n).getItems().contains(other.getID())) ((ComboBox<String>) n).setValue(other.getID());
      TestSupport.button(d, "BTN_OK").fire();
    });
    assertEquals(other, s.getTimeZone());
    assertNotEquals(before, onFx(first));
    // Undoes the settings change and also sets the old zone back directly.
    onFx(() -> { page.getActionManager().fire(Action.UNDO); s.setTimeZone(tz); });
  }

  @Test
  void analysesAreSavedReopenedWithTheirSettingsRenamedDeletedAndUndone() throws Exception {
    onFx(() -> view.saveAs("Alpha"));
    // Changes after saveAs mark the settings modified until SAVE, which also drops the "*" from
    // the title.
    onFx(() -> { s.setBarSize(BarSize.getBarSize(15)); s.setBoolean("semiLog", true); });
    assertTrue(s.isModified());
    assertTrue(fire(Action.SAVE));
    assertFalse(s.isModified());
    assertFalse(onFx(page::getTitle).endsWith("*"));
    boolean grid = s.isShowGrid();
    fire(Action.SHOW_GRID);
    assertTrue(fire(Action.UNDO));
    assertEquals(grid, s.isShowGrid());
    assertTrue(fire(Action.REDO));
    assertNotEquals(grid, s.isShowGrid());
    fire(Action.UNDO);

    // A new analysis starts with semiLog off; going back to Alpha brings its saved flag and
    // 15-minute size.
    onFx(() -> view.newAnalysis("Beta"));
    assertEquals("Beta", view.getName());
    assertFalse(s.isSemiLog());
    assertTrue(fire(Action.PREV_ANALYSIS));
    assertEquals("Alpha", view.getName());
    assertTrue(view.getSettings().isSemiLog() && BarSize.getBarSize(15).equals(view.getSettings().getBarSize()));
    loaded(view, BarSize.getBarSize(15));
    assertTrue(fire(Action.NEXT_ANALYSIS));
    // After NEXT the current analysis is Beta, which is renamed to Gamma.
    onFx(() -> view.rename("Gamma"));
    assertEquals(List.of("Alpha", "Gamma"), view.getAnalyses());
    ChartView.delete(es, "Gamma");
    assertEquals(List.of("Alpha"), view.getAnalyses());
    // Leaves the shared window on an untitled analysis for the other tests.
    onFx(() -> view.newUntitled());
  }

  @Test
  void aChartWithNoInstrumentIsSavedWithTheWorkspaceAndReopened() throws Exception {
    File f = new File(ws, "windows.json");
    // The snapshot is taken after opening the chart with no instrument, so it includes that
    // window; restored windows are the ones not in it.
    List<app.chartwindow.AppWindow> open = onFx(() -> { CacheManager.openChart(null); return CacheManager.getWindows(); });
    try {
      onFx(() -> CacheManager.saveWorkspace(f));
      assertTrue(f.isFile());
      onFx(() -> CacheManager.restoreWorkspace(f));
      assertTrue(onFx(() -> CacheManager.getWindows().stream().anyMatch(w -> !open.contains(w) && ((ChartPage) w).getInstrument() == null)));
    }
    finally {
      // Closes every restored window and every window with no instrument, including the one opened
      // above.
      onFx(() -> CacheManager.getWindows().stream().filter(w -> !open.contains(w) || ((ChartPage) w).getInstrument() == null).forEach(w -> ((ChartPage) w).close()));
    }
  }

  @Test
  void aChartWithNoInstrumentOffersSaveAndSaveAsOnlyOnceItHasOne() throws Exception {
    ChartPage p = onFx(() -> { CacheManager.openChart(null); return (ChartPage) CacheManager.getLastWindow(CacheManager.CHART); });
    actions.ActionManager m = p.getActionManager();
    try {
      onFx(() -> p.getChart().getSettings().setBoolean("semiLog", true));
      assertTrue(p.getChart().getSettings().isModified());
      List<Action> named = List.of(Action.SAVE, Action.SAVE_AS, Action.NEW_ANALYSIS, Action.RENAME_ANALYSIS);
      // None of the four is on while there is no instrument, although the settings are modified.
      assertFalse(onFx(() -> named.stream().anyMatch((a) -> m.getEntry(a).isEnabled())));
      onFx(() -> p.getChart().setInstrument(es));
      // The entries may turn on later than setInstrument returns, so this waits.
      waitFor("Save, Save As, New Analysis and Rename Analysis on", 30000, () -> named.stream().allMatch((a) -> m.getEntry(a).isEnabled()));
    }
    finally {
      onFx(() -> p.close());
    }
  }

  @Test
  void aChartClosedWithAStudyOnItSetsNoTitleOnceClosed() throws Exception {
    ChartPage p = open(nq);
    List<String> late = new ArrayList<>();
    onFx(() -> {
      // Adding a study marks the title " *"; the listener is added only after that, so it records
      // only titles set during or after close.
      studies.Study.add(studies.Study.FOOTPRINT, p.getChart().getGraph());
      assertTrue(p.getTitle().endsWith(" *"), p.getTitle());
      p.titleProperty().addListener((o, old, t) -> late.add(t));
      p.close();
    });
    assertEquals(List.of(), late);
  }

  @Test
  void templateCarriesTheSettingsToAnotherChart() throws Exception {
    // Four settings saved as template "Mine" and then applied to a new window on the other
    // instrument, whose instrument must not change.
    onFx(() -> { s.setBoolean("semiLog", true); s.setBoolean("showGrid", false); s.setBarType(ChartSettings2.OHLC); s.setBarSize(BarSize.getBarSize(30)); });
    onFx(() -> new ApplyTemplateControl(new SimpleObjectProperty<>(g)).saveTemplate("Mine"));
    ChartView v2 = open(nq).getChart();
    onFx(() -> CacheManager.applyTemplate(ChartTemplate.find("Mine"), v2.getDrawingPanel()));
    ChartSettings2 s2 = v2.getSettings();
    assertTrue(s2.isSemiLog() && !s2.isShowGrid() && s2.getBarType() == ChartSettings2.OHLC && BarSize.getBarSize(30).equals(s2.getBarSize()));
    assertEquals(nq, v2.getInstrument());
    loaded(v2, BarSize.getBarSize(30));
    // The shared window goes back to an untitled analysis with default settings.
    onFx(() -> view.newUntitled());
  }

  @Test
  void barsAreExportedAndImportedTicksBuildBarsAndTheChartIsSavedAsAnImage() throws Exception {
    File csv = new File(ws, "bars.csv"), ticks = new File(ws, "ticks.csv"), png = new File(ws, "chart.png");
    BarSize m5 = BarSize.getBarSize(5);
    onFx(() -> s.setBarSize(m5));
    loaded(view, m5);
    ChartView v2 = open(nq).getChart();
    onFx(() -> v2.getSettings().setBarSize(m5));
    loaded(v2, m5);
    List<event.Bar> bars = onFx(() -> {
      new ExportDataDialog(view).run(csv);
      return view.getDataSeries().getBars();
    });
    // One header line plus one line per bar.
    assertEquals(bars.size() + 1, Files.readAllLines(csv.toPath()).size());
    event.Bar b0 = onFx(() -> {
      try { new ImportDataDialog(v2).run(csv); } catch (Exception e) { throw new RuntimeException(e); }
      return v2.getDataSeries().getBar(0);
    });
    // At least as many bars, since live trades may add bars to the second chart.
    assertTrue(size(v2) >= bars.size());
    assertTrue(b0.getStartTime() == bars.get(0).getStartTime() && b0.getOpen() == bars.get(0).getOpen() && b0.getClose() == bars.get(0).getClose());

    StringBuilder tb = new StringBuilder("Date,Time,Price,Size\n");
    // 100 trades, one a second from 10:00:00 to 10:01:39 on one day; prices step through 5000 to
    // 5001.50 in quarters and sizes 1 to 3. For example i = 61 gives 10:01:01, 5001.25, size 2.
    for (int i = 0; i < 100; i++) tb.append(String.format("2024-03-04,10:%02d:%02d,%.2f,%d%n", i / 60, i % 60, 5000 + (i % 7) * 0.25, 1 + i % 3));
    Files.writeString(ticks.toPath(), tb.toString());
    BarSize t10 = BarSize.getBarSize(BarSizeType.TICK, 10);
    onFx(() -> v2.getSettings().setBarSize(t10));
    loaded(v2, t10);
    // Start of the next local day; bars before it are the imported ones.
    long cut = java.time.LocalDate.of(2024, 3, 5).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    long old = onFx(() -> {
      try { new TickImportDialog(v2).run(ticks); } catch (Exception e) { throw new RuntimeException(e); }
      // Live trades may add bars of today after the imported ones.
      return v2.getDataSeries().getBars().stream().filter(b -> b.getStartTime() < cut).count();
    });
    // 100 trades at 10 trades a bar make 10 bars.
    assertEquals(10, old);

    assertTrue(onFx(() -> FigureActions.saveImage(g, png)));
    BufferedImage img = javax.imageio.ImageIO.read(png);
    assertTrue(img.getWidth() > 100 && img.getHeight() > 100);
  }

  @Test
  void chartsOnOneLinkFollowTheInstrumentChosenInAnyOfThem() throws Exception {
    ChartPage red = open(es), blue = open(es);
    // The shared page and red share RED, blue is on BLUE.
    onFx(() -> { page.setChartLink(ChartLink.RED); red.setChartLink(ChartLink.RED); blue.setChartLink(ChartLink.BLUE); });
    onFx(() -> page.setInstrument(nq));
    assertEquals(nq, red.getInstrument());
    assertEquals(nq, red.getChart().getInstrument());
    assertEquals(es, blue.getInstrument());
    onFx(() -> red.setInstrument(es));
    assertEquals(es, page.getInstrument());
    // Unlinks the shared page so later tests change its instrument alone.
    onFx(() -> page.setChartLink(null));
  }

  /** The node of a type in the window, or null. */
  static <T> T find(Class<T> type) throws Exception {
    // Walks every node in the window's scene; null when none is of the type, which lets tests
    // check a panel is gone.
    return onFx(() -> page.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null));
  }

  /** Turns a toggle on from its bar; the node of the type it shows, laid out. */
  static <T extends javafx.scene.layout.Region> T showFrom(ToolBar bar, Action a, Class<T> type) throws Exception {
    click(bar, a);
    T n = find(type);
    // Waits up to 5 s for the panel to be laid out wider than 50 px.
    waitFor(type.getSimpleName() + " laid out", 5000, () -> n.getWidth() > 50);
    return n;
  }

  @Test
  void birdsEyeViewShowsTheWholeSeriesAndAPressInItMovesTheChart() throws Exception {
    ToolBar strip = bars().get(5);
    BirdsEyeView b = showFrom(strip, Action.SHOW_BIRDS_EYE_VIEW, BirdsEyeView.class);
    fire(Action.SHIFT_PRESENT);
    // The strip shown marks the bars in view: its first column once a press there shows the first bars.
    int bg = g.getTheme().BACKGROUND.getRGB();
    java.util.function.DoubleSupplier marked = () -> {
      javafx.scene.image.Image i = ((javafx.scene.image.ImageView) b.getChildrenUnmodifiable().get(0)).getImage();
      // Share of rows in column 1, rows 1 up to the height, not drawn in the background colour; -1
      // while there is no image. 40 such rows of 100 gives 0.4.
      return i == null ? -1 : java.util.stream.IntStream.range(1, (int) i.getHeight()).filter(y -> i.getPixelReader().getArgb(1, y) != bg).count() / i.getHeight();
    };
    waitFor("the present marked", 5000, () -> marked.getAsDouble() >= 0 && marked.getAsDouble() < 0.5);
    onFx(() -> { javafx.geometry.Point2D at = b.localToScene(2, 20);
      // A primary press at local point (2, 20), in the first column, moves the chart to the first
      // bars.
      b.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)); });
    assertTrue(onFx(() -> view.getTimeAxis().getFirstVisibleIndex() == 0 && !view.getTimeAxis().isAtPresent()));
    waitFor("the first bars marked", 5000, () -> marked.getAsDouble() > 0.5);
    click(strip, Action.SHOW_BIRDS_EYE_VIEW);
    assertNull(find(BirdsEyeView.class));
    fire(Action.SHIFT_PRESENT);
  }

  @Test
  void showTimeAndSalesListsTheChartsTradesBesideItAsTheyPrint() throws Exception {
    ToolBar top = bars().get(0);
    TableView<?> t = showFrom(top, Action.SHOW_TS_PANEL, TableView.class);
    // The table fills from live trades, so this can take up to 20 s.
    waitFor("a trade of " + es, 20000, () -> !t.getItems().isEmpty());
    click(top, Action.SHOW_TS_PANEL);
    assertNull(find(TableView.class));
  }

  @Test
  void showHistoryMarksTheAccountsFillsAtTheirBarsAndPrices() throws Exception {
    // The chart's account can arrive after the window opens.
    waitFor("the chart's account", 10000, () -> view.getAccount() != null);
    event.Bar bar = onFx(() -> view.getDataSeries().getBar(view.getTimeAxis().getLastVisibleIndex() - 10));
    // A buy of 1 filled at the low of the bar ten before the last visible one, at that bar's start
    // time.
    TradeHistoryDirectory.register(es, "hist-1", "demo", view.getAccount().getAccountID(), "t1", null, "o1", bar.getStartTime(), "CME",
        com.melsanex.platform.common.Enums.OrderAction.BUY, 1, bar.getLow(), 0, false, 0);
    ToolBar top = bars().get(0);
    // Under the buy's price at its bar, the marker: pixels that change as the history shows.
    int changed = onFx(() -> {
      int[] off = pixels(g.render());
      button(top, page.getActionManager().getEntry(Action.SHOW_HISTORY).getText()).fire();
      int[] on = pixels(g.render());
      // Pixels in a 7 px wide box around the bar's x, 2 to 7 px below the low, counted where the
      // render changed: 42 in all, more than 15 must change.
      int x = (int) Math.round(g.timeToX(bar.getStartTime())), y = (int) Math.round(g.valueToY(bar.getLow())), w = g.render().getWidth(), n = 0;
      for (int i = x - 3; i <= x + 3; i++) for (int j = y + 2; j < y + 8; j++) if (off[j * w + i] != on[j * w + i]) n++;
      return n;
    });
    assertTrue(changed > 15, "changed " + changed);
    click(top, Action.SHOW_HISTORY);
    assertFalse(g.getFigures().stream().anyMatch(f -> f instanceof com.melsanex.platform.ui.draw.component.graph.TradeMarkers));
  }

  @Test
  void componentPanelListsTheChartsComponentsAndChoosingOneSelectsIt() throws Exception {
    ToolBar top = bars().get(0);
    CompactBar p = showFrom(top, Action.SHOW_COMPONENT_PANEL, CompactBar.class);
    // An alert 20 below the last close, which the panel's list must show.
    var alert = onFx(() -> g.createAlert(g.getLastBar().getClose() - 20, null));
    ListView<?> list = (ListView<?>) p.lookup(".list-view");
    assertTrue(onFx(() -> list.getItems().contains(alert)));
    onFx(() -> list.getSelectionModel().select(list.getItems().indexOf(alert)));
    assertEquals(List.of(alert), g.getSelection());
    // The window keeps its width while it shows.
    assertTrue(onFx(() -> page.getNVPs().toString().contains("cmpWidth")));
    click(top, Action.SHOW_COMPONENT_PANEL);
    assertNull(find(CompactBar.class));
    onFx(() -> g.cancelAlert(alert));
  }
}
