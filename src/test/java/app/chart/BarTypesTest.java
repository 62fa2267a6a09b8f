/*
 * Checks that each kind of bar the chart builds keeps its rule, using one ES chart opened in a new
 * workspace for all tests. Most tests switch its bar size through bars and compare the finished
 * bars with each other; the tick and bid/ask test also compares them with the historical trades
 * the service returns. t turns prices into whole tick counts so the checks compare integers. The
 * class-wide setup turns the daily restart off; the one test that turns it on sets it back to off
 * before asserting.
 */
package app.chart;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import app.chartwindow.IntervalControl;
import app.chartwindow.OfaActiveToolChooser;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartPane;
import dialogs.ChartSettingsDialog;
import event.Bar;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import lines.OfaProbe;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each kind of bar built by its rule from the broker stand-in's trades, as the chart loads them
 * (its market stopped, so the chart holds the history alone); choosing sizes; order flow mode.
 */
class BarTypesTest {
  /**
   * Shared by every test, together with page and view, so a test that changes the chart's bar size
   * leaves it changed for the next.
   */
  static MWInstrument es;
  static ChartPage page;
  static ChartView view;

  @BeforeAll
  static void openChart() throws Exception {
    TestSupport.newWorkspace();
    AppSettings.loadConfig();
    AppSettings.getHistDataSettings().set("restartDaily", false); // each kind's rule alone, across the days of history
    // Finds the ES contract on CME among the instruments of the service the login returns.
    es = TestSupport.findFuture(TestSupport.loginRithmic("0"), "ES", "CME");
    // Opens the chart on the FX thread and takes the newest chart window as its page.
    page = onFx(() -> { CacheManager.openChart(es); return (ChartPage) CacheManager.getLastWindow(CacheManager.CHART); });
    view = page.getChart();
  }

  /** The chart's bars in the size, the one still forming left out. */
  static List<Bar> bars(BarSize b) throws Exception {
    // Setting the size makes the chart load its series again.
    onFx(() -> view.getSettings().setBarSize(b));
    // Waits up to 60 seconds for a series that has this exact size, so the series of the previous
    // size cannot pass, and that holds more than 20 bars.
    waitFor("bars of " + b, 60000, () -> view.getDataSeries() != null && b.equals(view.getDataSeries().getBarSize()) && view.getDataSeries().size() > 20);
    List<Bar> v = view.getDataSeries().getBars();
    // The last bar may still be taking trades, so only the bars before it are checked.
    return v.subList(0, v.size() - 1);
  }

  static long t(float price) {
    // Rounds to the nearest whole tick; with a minimum tick of 0.25, a price of 6000.50 gives
    // 24002.
    return Math.round(price / es.getMinTick());
  }

  /** The service's trades from the first bar's on, as the chart loaded them. */
  static List<Tick> trades(List<Bar> bars) throws Exception {
    List<Tick> v = new ArrayList<>();
    // The service may return trades from before the first bar, so only those at or after its start
    // are kept.
    for (Object o : ServiceHome.getHistoricalTicks(es, bars.get(0).getStartTime(), System.currentTimeMillis()))
      if (((Tick) o).getTime() >= bars.get(0).getStartTime()) v.add((Tick) o);
    return v;
  }

  @Test
  void tickBarsHoldNTradesAndBidAskBarsOneSidesRun() throws Exception {
    List<Bar> bars = bars(BarSize.getBarSize(BarSizeType.TICK, 7));
    List<Tick> ticks = trades(bars);
    for (int i = 0; i < bars.size(); i++) {
      float v = 0;
      // With 7 trades per bar and the trade list starting at the first bar's first trade, bar i
      // holds trades i*7 through i*7+6.
      for (int k = i * 7; k < i * 7 + 7; k++) v += ticks.get(k).getVolumeAsFloat();
      assertEquals(v, bars.get(i).getVolume(), 1e-3, "bar " + i);
    }
    // At size 1 each bar holds one run of trades on the same side.
    bars = bars(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
    ticks = trades(bars);
    int k = 0;
    for (Bar b : bars) {
      float v = 0;
      // The side of the run that starts this bar; k carries on from where the last run ended.
      boolean ask = ticks.get(k).isAskTick();
      while (ticks.get(k).isAskTick() == ask) v += ticks.get(k++).getVolumeAsFloat();
      assertEquals(v, b.getVolume(), 1e-3);
    }
  }

  @Test
  void aTradingDaysFirstTradeStartsABarWhenTheSettingsRestartDaily() {
    // The end of the current trading day.
    long close = es.getEndOfDay(System.currentTimeMillis(), false);
    int[] bars = new int[2];
    for (int restart = 0; restart < 2; restart++) {
      AppSettings.getHistDataSettings().set("restartDaily", restart == 1);
      DataSeries s = new DataSeries(es, BarSize.getBarSize(BarSizeType.TICK, 7));
      // None of the three trades fills a 7-trade bar, so without the restart they share one bar;
      // with it, the trade after the next day's start opens a second bar, giving {1, 2}.
      s.addTrade(close - 2000, 6000, 1);
      s.addTrade(close - 1000, 6001, 1);
      s.addTrade(es.getStartOfNextDay(close - 1000, false) + 1000, 6002, 1);
      bars[restart] = s.size();
    }
    // Set back to off, since the other tests share the setting.
    AppSettings.getHistDataSettings().set("restartDaily", false);
    assertArrayEquals(new int[] {1, 2}, bars);
  }

  @Test
  void constantVolumeBarsHoldTheVolumeEach() throws Exception {
    // Every finished bar must hold exactly 25 in volume.
    for (Bar b : bars(BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, 25))) assertEquals(25, b.getVolume(), 1e-3);
  }

  @Test
  void rangeBarsEndWhereTheNextTradePassesTheirRange() throws Exception {
    List<Bar> v = bars(BarSize.getBarSize(BarSizeType.RANGE, 6));
    for (int i = 0; i + 1 < v.size(); i++) {
      Bar b = v.get(i);
      float next = v.get(i + 1).getOpen();
      // The bar's range is at most 6 ticks.
      assertTrue(t(b.getHigh()) - t(b.getLow()) <= 6);
      // The next bar's open would have stretched it past 6 ticks: high 24010, low 24004 and a next
      // open of 24011 give 7.
      assertTrue(t(Math.max(b.getHigh(), next)) - t(Math.min(b.getLow(), next)) > 6);
    }
  }

  /** Bricks n ticks tall; a turning brick turn ticks tall, opening at the last one's open (renko) or close. */
  static void bricks(BarSize size, int n, int turn, boolean fromOpen) throws Exception {
    List<Bar> v = bars(size);
    for (int i = 1; i < v.size(); i++) {
      Bar a = v.get(i - 1), b = v.get(i);
      // A brick with close equal to open counts as falling.
      boolean same = (a.getClose() > a.getOpen()) == (b.getClose() > b.getOpen());
      // Same direction as the brick before gives a body of n ticks, a turn gives a body of turn
      // ticks.
      assertEquals(same ? n : turn, Math.abs(t(b.getClose()) - t(b.getOpen())), "brick " + i);
      // A turning brick opens at the previous brick's open only when fromOpen is set; every other
      // brick opens at the previous close.
      assertEquals(same || !fromOpen ? a.getClose() : a.getOpen(), b.getOpen());
      // The high is the top of the body, so no brick has a wick above it.
      assertEquals(Math.max(b.getOpen(), b.getClose()), b.getHigh());
    }
  }

  @Test
  void renkoBricksTurnAfterTwoBricksMoveFromTheLastOpen() throws Exception {
    // Size 4, turning bricks also 4 tall, opening at the last brick's open.
    bricks(BarSize.getBarSize(BarSizeType.RENKO, 4), 4, 4, true);
  }

  @Test
  void ntRenkoBarsOpenAtTheLastCloseAndTurnOnTwoBricks() throws Exception {
    // Size 4, turning bricks 8 tall, opening at the last brick's close.
    bricks(BarSize.getBarSize(BarSizeType.NT_RENKO, 4), 4, 8, false);
  }

  @Test
  void hybridRenkoBricksTurnAfterTheReverseTicks() throws Exception {
    // Size 3 with a reverse of 7: turning bricks are 7 tall and open at the last close.
    bricks(BarSize.getBarSize(BarSizeType.HYBRID_RENKO, 3, 7), 3, 7, false);
  }

  @Test
  void pointAndFigureColumnsOfBoxesTurnAfterReverseBoxes() throws Exception {
    // Boxes of 2 ticks with a reversal of 3 boxes.
    List<Bar> v = bars(BarSize.getBarSize(BarSizeType.POINT_AND_FIGURE, 2, 3));
    // The comparisons start with the second and third bars.
    for (int i = 2; i < v.size(); i++) {
      Bar a = v.get(i - 1), b = v.get(i);
      long h = t(b.getHigh()), l = t(b.getLow());
      // High and low lie on box edges (even tick counts) and the column spans at least 4 ticks,
      // two boxes.
      assertTrue(h % 2 == 0 && l % 2 == 0 && h - l >= 4);
      // Columns alternate between rising and falling.
      assertNotEquals(a.getClose() > a.getOpen(), b.getClose() > b.getOpen());
      // A column starts one box from the end of the one before.
      assertEquals(b.getClose() > b.getOpen() ? t(a.getLow()) + 2 : t(a.getHigh()) - 2, t(b.getOpen()));
    }
  }

  @Test
  void reversalBarsEndWhenTheMarketTurnsSizeTimesReverseTicks() throws Exception {
    // Size 2 with a reverse of 3 means a turn of 2 × 3 = 6 ticks.
    List<Bar> v = bars(BarSize.getBarSize(BarSizeType.REVERSAL, 2, 3));
    for (int i = 0; i + 1 < v.size(); i++) {
      Bar b = v.get(i);
      long next = t(v.get(i + 1).getOpen());
      // A rising bar ends once a trade is 6 ticks under its high: a high of 24010 needs a next
      // open at 24004 or lower.
      assertTrue(b.getClose() >= b.getOpen() ? next <= t(b.getHigh()) - 6 : next >= t(b.getLow()) + 6, "bar " + i);
    }
  }

  @Test
  void ofaBarsEndAtTheProbeOrTheRotationAndTurnOrderFlowModeOnWithItsTools() throws Exception {
    ChartPane g = view.getGraph();
    // Order flow mode is disabled while the chart has another bar type.
    assertFalse(onFx(() -> page.getActionManager().getEntry(Action.OFA_MODE).isEnabled()));
    // Bars of at most 8 ticks that also end on a 3-tick turn.
    List<Bar> v = bars(BarSize.getBarSize(BarSizeType.OFA, 8, 3, false));
    int rotations = 0;
    for (int i = 0; i + 1 < v.size(); i++) {
      Bar b = v.get(i);
      long next = t(v.get(i + 1).getOpen()), hi = t(b.getHigh()), lo = t(b.getLow());
      assertTrue(hi - lo <= 8);
      // The next open stays inside the 8 ticks, so this bar ended on the turn, not by passing its
      // range.
      if (Math.max(hi, next) - Math.min(lo, next) <= 8) rotations++;
      // Each bar ends either by passing the range or by turning 3 ticks back from its high or low.
      assertTrue(Math.max(hi, next) - Math.min(lo, next) > 8 || (b.getClose() >= b.getOpen() ? next <= hi - 3 : next >= lo + 3), "bar " + i);
    }
    assertTrue(rotations > 0);
    assertTrue(onFx(() -> page.getActionManager().getEntry(Action.OFA_MODE).isEnabled()));
    // Builds the toolbar control for choosing the active tool.
    MenuButton chooser = onFx(() -> (MenuButton) page.getActionManager().getEntry(Action.TB_CHOOSE_OFA_ACTIVE_TOOL).createControl(null));
    assertTrue(chooser instanceof OfaActiveToolChooser && !chooser.isDisabled());
    // The first item selects the active probe.
    onFx(() -> chooser.getItems().get(0).fire());
    assertEquals(Tool.OFA_ACTIVE_PROBE, page.getChartContainer().getTool());
    onFx(() -> {
      java.awt.Rectangle p = g.getPlotBounds();
      for (javafx.event.EventType<MouseEvent> e : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
        g.fireEvent(new MouseEvent(e, p.x + p.width / 2, p.y + p.height / 2, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
    });
    OfaProbe probe = (OfaProbe) onFx(() -> g.getFigures().stream().filter(f -> f instanceof OfaProbe).findFirst().orElseThrow());
    double[] band = onFx(probe::getBand);
    // The probe's band is as tall as one bar's range, 8 ticks.
    assertEquals(8 * es.getMinTick(), band[1] - band[0], 1e-6);
    // On the last bar the probe stays active; in order flow mode the page's "hide fill" leaves its fill out.
    double[] hidden = onFx(() -> {
      Bar last = view.getDataSeries().getBar(view.getDataSeries().size() - 1);
      probe.getPoints().get(0).setTime(last.getStartTime());
      probe.getPoints().get(0).setValue(last.getClose());
      // Turns order flow mode on before the first render, so both renders are in that mode.
      page.getActionManager().fire(Action.OFA_MODE);
      // Pixels of the render with the fill shown, in rows, so pixel (x, y) sits at y * width + x.
      int[] shown = g.render().getRGB(0, 0, g.render().getWidth(), g.render().getHeight(), null, 0, g.render().getWidth());
      com.melsanex.platform.databean.ofa.OfaSettings.getPrintSettings().setHideFillInOfaMode(true);
      java.awt.image.BufferedImage img = g.render();
      java.awt.geom.Rectangle2D r = probe.getBounds();
      double n = 0;
      // Counts the pixels inside the probe, 2 pixels in from each edge, that changed when the fill
      // was hidden.
      for (int x = (int) r.getX() + 2; x < r.getMaxX() - 2; x++) for (int y = (int) r.getY() + 2; y < r.getMaxY() - 2; y++) if (img.getRGB(x, y) != shown[y * img.getWidth() + x]) n++;
      com.melsanex.platform.databean.ofa.OfaSettings.getPrintSettings().setHideFillInOfaMode(false);
      // The setting is restored and the mode toggled back before the counts are returned.
      page.getActionManager().fire(Action.OFA_MODE);
      return new double[] {n, (r.getWidth() - 4) * (r.getHeight() - 4)};
    });
    // More than half of the probe's inner area must change once the fill is hidden.
    assertTrue(hidden[0] > hidden[1] / 2, java.util.Arrays.toString(hidden));
    onFx(() -> view.getSettings().setBarSize(BarSize.getBarSize(5)));
    // Leaving the OFA bar type disables the chooser.
    assertTrue(onFx(chooser::isDisabled));
  }

  @Test
  void theSelectorOffersEachKindInItsSizeAndTheBarSettingsChooseAnother() throws Exception {
    IntervalControl selector = onFx(() -> (IntervalControl) page.getActionManager().getEntry(Action.CHANGE_INTERVAL).createControl(null));
    List<String> labels = onFx(() -> selector.getItems().stream().map(BarSize::getLabel).toList());
    // The list has a Renko and an OFA size, and no label contains a dash.
    assertTrue(labels.contains("3 Renko") && labels.contains("8 Ofa 3") && labels.stream().noneMatch(s -> s.contains("-")), labels.toString());
    onFx(() -> page.getActionManager().fire(Action.BAR_SETTINGS));
    ChartSettingsDialog d = TestSupport.findShown(ChartSettingsDialog.class);
    onFx(() -> {
      // Finds the combo box that lists the bar types and chooses Renko in it.
      for (javafx.scene.Node n : d.lookupAll(".combo-box"))
        if (((ComboBox<?>) n).getItems().contains(BarSizeType.RENKO)) ((ComboBox<BarSizeType>) n).setValue(BarSizeType.RENKO);
      ((Spinner<Integer>) d.lookupAll(".spinner").iterator().next()).getValueFactory().setValue(6);
      TestSupport.button(d, "BTN_OK").fire();
    });
    // After OK, the chart uses Renko 6 and the selector lists it.
    assertEquals(BarSize.getBarSize(BarSizeType.RENKO, 6), view.getSettings().getBarSize());
    assertTrue(onFx(() -> selector.getItems().contains(BarSize.getBarSize(BarSizeType.RENKO, 6))));
  }

  @Test
  void theBarSettingsRefuseASizeThatIsNotANumber() throws Exception {
    onFx(() -> page.getActionManager().fire(Action.BAR_SETTINGS));
    ChartSettingsDialog d = TestSupport.findShown(ChartSettingsDialog.class);
    Spinner<Integer> size = onFx(() -> (Spinner<Integer>) d.lookupAll(".spinner").iterator().next());
    int n = onFx(size::getValue);
    for (String text : new String[] {"abc", ""})
      assertEquals(n + " " + n, onFx(() -> { size.getEditor().setText(text); size.commitValue(); return size.getValue() + " " + size.getEditor().getText(); }));
    // Closed without saving so the chart keeps its size.
    onFx(() -> TestSupport.button(d, "BTN_CANCEL").fire());
  }
}
