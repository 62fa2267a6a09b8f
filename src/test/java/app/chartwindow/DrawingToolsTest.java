/*
 * Builds two chart windows on a made-up futures instrument, both fed the same 200 generated
 * five-minute bars, then draws on the first by posting mouse events to its ChartPane and firing
 * actions through its action manager. Most steps run inside onFx blocks, so figures, selection and
 * the undo history change on the FX thread; dialogs the actions open are found with
 * TestSupport.findShown or among the open windows and answered. The static graph is shared by all
 * tests, so figures drawn by one test stay for the next. Results are read from the last figure
 * added, from pixels of a render, or from private fields through reflection, and the second window
 * receives pasted figures and an analysis loaded from JSON.
 */
package app.chartwindow;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartPage;
import app.chart.ChartView;
import app.figures.LabeledLine;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.*;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import event.Bar;
import event.OhlcBar;
import harmonic.HarmonicPattern;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.*;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import lines.*;
import markers.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import wave.Wave;

/** Drawing on a chart window with the mouse and the chart's actions, as WatchListView joins them. */
class DrawingToolsTest {
  /**
   * An instrument built here rather than looked up, so the charts show only the bars set below.
   */
  static MWInstrument instr = new MWInstrument("TESTZ5", InstrumentType.FUTURE, "CME", "USD", ServiceType.OANDA);
  static WatchListView w, w2;
  static ChartPane g;

  @BeforeAll
  static void openCharts() throws Exception {
    TestSupport.newWorkspace();
    onFx(() -> CacheManager.openChart(instr));
    // Each openChart is followed by findShown for the shown ChartPage; assertNotSame checks the
    // two containers differ.
    w = TestSupport.findShown(ChartPage.class).getChartContainer();
    onFx(() -> CacheManager.openChart(instr));
    w2 = TestSupport.findShown(ChartPage.class).getChartContainer();
    assertNotSame(w, w2);
    g = w.getGraphProperty().get();
    onFx(() -> {
      for (WatchListView c : List.of(w, w2)) {
        // The same bars in both windows and a 900 by 500 size, so the pixel points the tests use
        // fall inside the plot.
        c.getAnalysisProperty().get().setBars(bars());
        c.getGraphProperty().get().resize(900, 500);
      }
    });
    waitFor("bars", 10000, g::isReady);
  }

  static List<Bar> bars() {
    List<Bar> v = new ArrayList<>();
    // Seed 7 gives the same bars on every run.
    Random r = new Random(7);
    double p = 100;
    for (int i = 0; i < 200; i++) {
      // The close follows a sine of amplitude 1.5 and a period of about 56.5 bars, plus noise of
      // up to 0.5 either way.
      double c = p + Math.sin(i / 9.0) * 1.5 + r.nextDouble() - 0.5;
      // Each bar opens at the previous close, with the high 0.3 above the larger of open and close
      // and the low 0.3 below the smaller; p 100 and c 100.2 give high 100.5 and low 99.7. Bars
      // are 300000 ms apart with volume 100 to 149.
      v.add(new OhlcBar(BarSize.getBarSize(5), 1_699_999_800_000L + i * 300_000L, (float) Math.max(p, c) + 0.3f, (float) Math.min(p, c) - 0.3f,
          (float) p, (float) c, 100 + r.nextInt(50)));
      p = c;
    }
    return v;
  }

  static void mouse(javafx.event.EventType<MouseEvent> t, double x, double y) {
    // The same x and y serve as scene and screen coordinates, with the primary button held and one
    // click.
    g.fireEvent(new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
  }

  static Figure drag(Tool tool, double x1, double y1, double x2, double y2) {
    w.setTool(tool);
    mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
    mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
    mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    // Returns the last figure, so the tool must add one for the result to be the new drawing.
    return last(g);
  }

  static Figure clicks(Tool tool, double... xy) {
    w.setTool(tool);
    for (int i = 0; i < xy.length; i += 2)
      for (var t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) mouse(t, xy[i], xy[i + 1]);
    return last(g);
  }

  static Figure last(ChartPane p) {
    // The most recently added figure; an empty list throws.
    return p.getFigures().get(p.getFigures().size() - 1);
  }

  static MenuItem menuItem(ContextMenu m, String key) {
    // Matched on the label text for the key; throws when the menu has no such item.
    return m.getItems().stream().filter(i -> com.melsanex.platform.common.Labels.get(key).equals(i.getText())).findFirst().orElseThrow();
  }

  static void fire(Action a) {
    w.getActionManager().fire(a);
  }

  /** The private parts (labels, ratio lines) a figure draws. */
  static List<?> part(Object o, String name) {
    try {
      // Looks up the field on the runtime class only, so inherited fields are not found; any
      // reflection failure becomes an AssertionError.
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return (List<?>) f.get(o);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  /** Chooses a value in a chart control, as a pick in its popup does. */
  static <T> void pick(ComboBoxBase<T> control, T value) {
    control.setValue(value);
    // The controls act on their action event, so the value alone would not reach the drawing.
    control.fireEvent(new javafx.event.ActionEvent());
  }

  @Test
  void linesAndMarkersAreDrawnEditedUndoneCopiedAndSaved() throws Exception {
    // Dragged from (200, 300) to (500, 150); the new line is left selected.
    TrendLine tl = onFx(() -> (TrendLine) drag(Tool.LINE_TOOL, 200, 300, 500, 150));
    onFx(() -> {
      assertEquals(List.of(tl), g.getSelection());
      // The line's menu makes an alert at its price, and sets its price (asked in a dialog).
      ContextMenu m = new ContextMenu();
      tl.buildContextMenu(m, new java.awt.Point(300, 250));
      menuItem(m, "CREATE_COMPONENT_ALERT").fire();
      // The alert is made at the price of the line's second point.
      assertEquals(tl.getPoints().get(1).getValue(), g.getTrading().getAlerts().get(0).getPrice(), 0.01);
      // Dragged up in steps of 0.4 tick, the alert follows the mouse (10 steps: 4 ticks).
      var a = g.getTrading().getAlerts().get(0);
      // px is the screen height of 0.01 in price; with px 2, each step moves 0.8 px up and ten
      // steps 8 px, or 0.04, so parts of a tick must carry over from step to step.
      double p = a.getPrice(), px = g.valueToY(p) - g.valueToY(p + 0.01);
      for (int i = 0; i < 10; i++) a.moveBy(0, -0.4 * px);
      assertEquals(p + 0.04, a.getPrice(), 0.011);
      g.cancelAlerts();
      // Runs after this block returns, so the dialog the item opens is found from the test thread.
      javafx.application.Platform.runLater(menuItem(m, "SET_PRICE")::fire);
    });
    dialogs.PriceDialog pd = TestSupport.findShown(dialogs.PriceDialog.class);
    onFx(() -> {
      ((TextField) pd.lookup(".text-field")).setText("101.25");
      TestSupport.button(pd, "BTN_OK").fire();
    });
    // Exact price 101.25 at the start point; the end is checked next.
    waitFor("the line at the price set", 5000, () -> tl.getStart().getPrice(g) == 101.25);
    onFx(() -> {
      assertEquals(101.25, tl.getEnd().getPrice(g), 1e-9);
      double p0 = tl.getStart().getPrice(g);
      fire(Action.MOVE_SELECTED_UP);
      assertTrue(tl.getStart().getPrice(g) > p0);
      // Each control works on the graph's selection, the line.
      pick(new LineColorControl(w.getGraphProperty()), javafx.scene.paint.Color.RED);
      pick(new LineWidthControl(w.getGraphProperty()), 3);
      pick(new LineDashControl(w.getGraphProperty()), "DASH");
      assertEquals(Color.RED, tl.getLineColor());
      assertEquals(3f, tl.getLineWidth());
      assertNotNull(((java.awt.BasicStroke) tl.getLineStroke()).getDashArray());
      // Locked, the line does not move; the next fire unlocks it.
      fire(Action.LOCK_FIGURE);
      double p1 = tl.getStart().getPrice(g);
      fire(Action.MOVE_SELECTED_UP);
      assertEquals(p1, tl.getStart().getPrice(g));
      fire(Action.LOCK_FIGURE);
      // The chart's lock holds every drawing.
      fire(Action.LOCK_COMPONENTS);
      fire(Action.MOVE_SELECTED_UP);
      assertEquals(p1, tl.getStart().getPrice(g));
      fire(Action.LOCK_COMPONENTS);
      fire(Action.HIDE_FIGURE);
      assertFalse(tl.isShownIn(g.getDrawContext()));
      fire(Action.HIDE_FIGURE);
      fire(Action.DELETE);
      assertFalse(g.getFigures().contains(tl));
      fire(Action.UNDO);
      // Undo brings the line back shown and with the colour it had.
      assertTrue(g.getFigures().contains(tl) && tl.isShownIn(g.getDrawContext()));
      assertEquals(Color.RED, tl.getLineColor());
      // Each click tool adds one figure of its own type.
      assertTrue(clicks(Tool.PRICE_LINE_TOOL, 300, 250) instanceof PriceLine);
      assertTrue(clicks(Tool.MARKER_ARROW_UP, 350, 260) instanceof Marker);
      assertTrue(clicks(Tool.TEXT_TOOL, 400, 100) instanceof TextLabel);
    });
    onFx(() -> {
      // A new note asks for its text: its dialog is up by now.
      DialogPane pane = (DialogPane) Window.getWindows().stream().filter(d -> d.getScene().getRoot() instanceof DialogPane).findFirst().get().getScene().getRoot();
      ((TextField) pane.lookup(".text-field")).setText("Hello chart");
      ((Button) pane.lookupButton(ButtonType.OK)).fire();
    });
    onFx(() -> {
      assertEquals("Hello chart", ((TextLabel) last(g)).getText());
      fire(Action.COPY);
      ChartPane g2 = w2.getGraphProperty().get();
      // Copied from the first window and pasted into the second.
      w2.getActionManager().fire(Action.PASTE);
      assertEquals("Hello chart", ((TextLabel) last(g2)).getText());
      // The figures are saved with the analysis and come back in another.
      w2.getAnalysisProperty().get().fromJSON(w.getAnalysisProperty().get().toJSON());
      assertEquals(g.getFigures().size(), g2.getFigures().size());
      assertEquals(Color.RED, ((TrendLine) g2.getFigures().get(g.getFigures().indexOf(tl))).getLineColor());
    });
  }

  @Test
  void ratioFiguresShowTheChosenRatiosAtComputedPricesAndTimes() throws Exception {
    onFx(() -> {
      // For ratio r the level price is b - r * (b - a); with a 99 and b 101, 0.618 is at 99.764.
      RatioLines fib = (RatioLines) drag(Tool.FIB_RETRACEMENT, 150, 350, 450, 120);
      double a = fib.getPoints().get(0).getValue(), b = fib.getPoints().get(1).getValue();
      assertLevel(fib.computeLevels(), 0.618, b - 0.618 * (b - a));
      // No level above 1 is shown until the extension ratios are turned on.
      assertFalse(fib.computeLevels().stream().anyMatch(l -> l[0] > 1));
      fire(Action.RATIO_EXTENSION);
      assertLevel(fib.computeLevels(), 1.618, b - 1.618 * (b - a));
      RatioLines time = (RatioLines) drag(Tool.FIB_TIME, 200, 200, 300, 200);
      double xa = g.timeToX(time.getPoints().get(0).getTime()), xb = g.timeToX(time.getPoints().get(1).getTime());
      // Time levels are in x pixels: xa + r * (xb - xa); with xa 200 and xb 300, 1.618 is at
      // 361.8.
      assertLevel(time.computeLevels(), 1.618, xa + 1.618 * (xb - xa));
      // A wave's ratio toggles: wave 3 from the end of wave 2 by wave 1's move; wave 5's time by wave 1's.
      Wave wv = impulse();
      fire(Action.RATIO_3_VS_1);
      model.WaveRatioInfo r = wv.getRatios().getWaveRatio(WaveRatio.THREE_VS_1);
      assertTrue(r.isVisible());
      // Wave 3's target is the end of wave 2 plus 1.618 times wave 1's move.
      assertLevel(r.getLevels(), 1.618, wv.getPrice(2) + 1.618 * (wv.getPrice(1) - wv.getPrice(0)));
      fire(Action.TIME_FIVE_VS_1);
      model.TimeRatioInfo t = wv.getRatios().getTimeRatio(TimeRatio.FIVE_VS_1);
      assertTrue(t.isVisible());
      // Wave 5's time at ratio 1.0: the x of wave 4's end plus wave 1's width in pixels, turned
      // back into a time.
      double x = g.timeToX(wv.getTime(4)) + g.timeToX(wv.getTime(1)) - g.timeToX(wv.getTime(0));
      assertEquals(g.xToTime(x), (long) t.getTimes().get(t.getRatios().indexOf(1.0)));
    });
  }

  @Test
  @SuppressWarnings("unchecked")
  void objectViewerDeletesADrawingAsAnUndoableChangeOfTheAnalysis() throws Exception {
    PriceLine pl = onFx(() -> (PriceLine) clicks(Tool.PRICE_LINE_TOOL, 300, 220));
    onFx(() -> fire(Action.SHOW_OBJECT_VIEWER));
    dialogs.ObjectViewer v = TestSupport.findShown(dialogs.ObjectViewer.class);
    onFx(() -> {
      ((ListView<Figure>) v.lookup(".list-view")).getSelectionModel().select(pl);
      // The viewer's delete must go into the undo history, so UNDO brings the line back.
      TestSupport.button(v, "BTN_DELETE").fire();
      assertFalse(g.getFigures().contains(pl));
      fire(Action.UNDO);
      assertTrue(g.getFigures().contains(pl));
      v.close();
    });
  }

  @Test
  void undoingOrRedoingADrawingAfterASaveMarksTheAnalysisChanged() throws Exception {
    onFx(() -> {
      drag(Tool.LINE_TOOL, 200, 300, 500, 150);
      // Saved with the new line; undo after a save, and redo after the next save, must each mark
      // the settings modified again.
      w.getAnalysisProperty().get().saveAs("undone");
      fire(Action.UNDO);
      assertTrue(g.getSettings().isModified());
      w.getAnalysisProperty().get().save();
      fire(Action.REDO);
      assertTrue(g.getSettings().isModified());
    });
  }

  @Test
  void regressionChannelBandsAreToggledFromTheFormatMenu() throws Exception {
    onFx(() -> {
      Channel rc = (Channel) drag(Tool.REGRESSION_CHANNEL, 150, 300, 450, 200);
      // The page whose container is the first window, found among the open windows.
      ChartPage page = (ChartPage) Window.getWindows().stream().filter(x -> x instanceof ChartPage && ((ChartPage) x).getChartContainer() == w).findFirst().get();
      Menu format = ((MenuBar) page.getScene().getRoot().lookup(".menu-bar")).getMenus().stream().filter(m -> m.getText().equals(page.translate("MENU_FORMAT"))).findFirst().get();
      // The format menu's SHOW_CHANNEL item turns the bands off; undo turns them back on.
      format.getItems().stream().filter(i -> com.melsanex.platform.common.Labels.get("SHOW_CHANNEL").equals(i.getText())).findFirst().orElseThrow().fire();
      assertFalse(rc.getInfo().getBoolean("showChannel"));
      fire(Action.UNDO);
      assertTrue(rc.getInfo().getBoolean("showChannel"));
    });
  }

  static void assertLevel(List<double[]> levels, double ratio, double value) {
    // The ratio must match exactly and its value within 1e-6; both are printed on failure.
    assertTrue(levels.stream().anyMatch(l -> l[0] == ratio && Math.abs(l[1] - value) < 1e-6), ratio + " at " + value);
  }

  static Wave impulse() {
    // Start and five wave ends at screen y 420, 250, 340, 90, 190, 40: up, down, up, down, up.
    return (Wave) clicks(Tool.EW_IMPULSE, 60, 420, 200, 250, 290, 340, 520, 90, 610, 190, 850, 40);
  }

  @Test
  void elliottWavesAreLabelledChangeDegreeDecomposeAndShowRanges() throws Exception {
    onFx(() -> {
      assertTrue(Tool.EW_IMPULSE.isAllowed());
      Wave wv = impulse();
      g.render();
      // Each wave's end has its WavePointFigure, the start none.
      assertNull(part(wv, "labels").get(0));
      assertTrue(part(wv, "labels").get(3).toString().startsWith("WavePoint: THREE degree: " + Wave.DEFAULT_DEGREE));
      fire(Action.INCREASE_DEGREE);
      // A higher degree is the one of one lower ordinal.
      WaveDegree up = WaveDegree.values()[Wave.DEFAULT_DEGREE.ordinal() - 1];
      assertEquals(up, wv.getDegree());
      g.render();
      assertTrue(part(wv, "labels").get(3).toString().contains("degree: " + up));
      fire(Action.DECREASE_DEGREE);
      assertEquals(Wave.DEFAULT_DEGREE, wv.getDegree());
      int n = g.getFigures().size();
      // Decomposition appends five subwaves after the n figures there before: odd ones impulses,
      // even ones zigzags, one degree lower, each spanning its wave's start and end.
      fire(Action.DECOMPOSE_1_LEVEL);
      List<Figure> subs = g.getFigures().subList(n, g.getFigures().size());
      assertEquals(5, subs.size());
      for (int i = 1; i <= 5; i++) {
        Wave s = (Wave) subs.get(i - 1);
        assertEquals(i % 2 == 1 ? Wave.Pattern.IMPULSE : Wave.Pattern.ZIG_ZAG, s.getPattern());
        assertEquals(Wave.DEFAULT_DEGREE.ordinal() + 1, s.getDegree().ordinal());
        assertEquals(wv.getTime(i - 1), s.getTime(0));
        assertEquals(wv.getTime(i), s.getTime(s.getPoints().size() - 1));
      }
      fire(Action.UNDO);
      g.clearSelection();
      g.select(wv, false);
      // The 4th wave's range fills from wave 3's end to the right of the plot.
      int x = (int) g.timeToX(wv.getTime(4)) + 150, y = (int) ((g.valueToY(wv.getPrice(3)) + g.valueToY(wv.getPrice(4))) / 2);
      int before = g.render().getRGB(x, y);
      fire(Action.SHOW_4TH_WAVE_RANGE);
      assertNotEquals(before, g.render().getRGB(x, y));
    });
  }

  @Test
  void harmonicPatternLabelsItsPointsWithTheirRatios() throws Exception {
    onFx(() -> {
      assertTrue(Tool.HARMONIC_XABCD.isAllowed());
      // XA up, B back 0.618 of it, C half of AB, D at 0.786 of XA: a Gartley.
      HarmonicPattern hp = (HarmonicPattern) clicks(Tool.HARMONIC_XABCD, 100, 400, 200, 150, 280, 304.5, 350, 227, 450, 346.5);
      List<Coordinate> p = hp.getPoints();
      // AB over XA from the points' prices.
      double ab = Math.abs(p.get(2).getValue() - p.get(1).getValue()) / Math.abs(p.get(1).getValue() - p.get(0).getValue());
      assertEquals(ab, hp.ratio(HarmonicPoint.A, HarmonicPoint.B, HarmonicPoint.X, HarmonicPoint.A), 1e-9);
      assertEquals("Gartley", hp.getPatternName());
      g.render();
      for (int i = 0; i < 5; i++) {
        // Each label names its point and sits at that point's price.
        app.figures.HarmonicPointFigure f = (app.figures.HarmonicPointFigure) part(hp, "labels").get(i);
        assertTrue(f.toString().startsWith("HarmonicPoint: " + HarmonicPoint.values()[i]));
        assertEquals(p.get(i).getValue(), f.getValue());
      }
      // The ratio lines XB, AC, BD, XD carry their ratios.
      List<?> lines = part(hp, "ratioLines");
      assertEquals(4, lines.size());
      // The first ratio line's text is AB over XA at three decimals, as 0.618 gives "0.618".
      assertEquals(String.format("%.3f", ab), ((LabeledLine) lines.get(0)).getText());
    });
  }

  @Test
  void trendLineAndHarmonicPatternStayOnTheirBarsWhileTheChartIsDraggedZoomedAndResized() throws Exception {
    onFx(() -> {
      TrendLine tl = (TrendLine) drag(Tool.LINE_TOOL, 200, 300, 500, 150);
      HarmonicPattern hp = (HarmonicPattern) clicks(Tool.HARMONIC_XABCD, 100, 400, 200, 150, 280, 304.5, 350, 227, 450, 346.5);
      g.clearSelection();
      int first = g.getViewport().getFirstVisibleIndex();
      // A drag tool drag from (500, 470) to (800, 470) scrolls the chart, then the view is zoomed
      // and the pane resized.
      w.setTool(Tool.DRAG_TOOL);
      mouse(MouseEvent.MOUSE_PRESSED, 500, 470);
      mouse(MouseEvent.MOUSE_DRAGGED, 800, 470);
      mouse(MouseEvent.MOUSE_RELEASED, 800, 470);
      assertNotEquals(first, g.getViewport().getFirstVisibleIndex());
      assertOnBars(tl, hp);
      fire(Action.ZOOM_OUT);
      assertOnBars(tl, hp);
      g.resize(700, 380);
      assertOnBars(tl, hp);
      // Puts the shared view back at the present.
      fire(Action.SHIFT_PRESENT);
    });
  }

  /** The line's ends and the pattern's labelled points where their bars and prices are now. */
  static void assertOnBars(TrendLine tl, HarmonicPattern hp) {
    // Rendered first, so resize points and labels have the positions of the current view.
    g.render();
    for (Object o : tl.getResizePoints()) {
      com.melsanex.platform.ui.draw.ResizePoint p = (com.melsanex.platform.ui.draw.ResizePoint) o;
      assertEquals(g.timeToX(p.getTime()), p.getX(), 0.5);
      assertEquals(g.valueToY(p.getPrice(g)), p.getY(), 0.5);
    }
    for (int i = 0; i < 5; i++) {
      Coordinate c = hp.getPoints().get(i);
      java.awt.geom.Point2D at = ((app.figures.HarmonicPointFigure) part(hp, "labels").get(i)).getGraphLocation();
      assertEquals(g.timeToX(c.getTime()), at.getX(), 0.5);
      // Label y is checked within 3.5 px, point x within half a pixel.
      assertEquals(g.valueToY(c.getValue()), at.getY(), 3.5);
    }
  }

  @Test
  void labeledLineWritesItsLabelAlongTheLineAndOneAtItsEnd() throws Exception {
    onFx(() -> {
      // The line runs at price 100 between the bars under x 300 and x 500.
      Bar b0 = g.getBarAtX(300), b1 = g.getBarAtX(500);
      LabeledLine l = new LabeledLine(new Coordinate(b0.getStartTime(), 100), new Coordinate(b1.getStartTime(), 100), "0.618", "END",
          new PathInfo(Color.RED, 1f, null), new FontInfo(new Font("Dialog", Font.PLAIN, 12), Color.BLUE));
      // Drawn into a new transparent image of the pane's size, so any pixel with alpha above zero
      // was inked by the line.
      BufferedImage img = new BufferedImage((int) g.getWidth(), (int) g.getHeight(), BufferedImage.TYPE_INT_ARGB);
      l.draw(img.createGraphics(), g.getDrawContext());
      int x0 = (int) g.timeToX(b0.getStartTime()), x1 = (int) g.timeToX(b1.getStartTime()), y = (int) g.valueToY(100), mid = (x0 + x1) / 2;
      // A box 30 px wide, 3 to 16 px above the line at its middle.
      assertTrue(inked(img, mid - 15, y - 16, mid + 15, y - 3), "label above the middle");
      assertFalse(inked(img, mid - 15, y + 3, mid + 15, y + 16), "nothing below it");
      assertTrue(inked(img, x1 + 15, y - 6, x1 + 50, y + 6), "end label right of the end");
      assertFalse(inked(img, x0 - 50, y - 16, x0 - 12, y + 16), "nothing left of the start");
    });
  }

  static boolean inked(BufferedImage img, int x0, int y0, int x1, int y1) {
    // The top byte is the pixel's alpha.
    for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) if ((img.getRGB(x, y) >>> 24) != 0) return true;
    return false;
  }

  @Test
  void anchoredVwapIsComputedFromTheBarsAfterTheAnchorAndFollowsNewBars() throws Exception {
    ChartView v = w.getAnalysisProperty().get();
    // Clicking at (600, 200) anchors the VWAP; its value is read under a key made from its
    // settings ID.
    app.vwap.VwapComponent vw = onFx(() -> (app.vwap.VwapComponent) clicks(Tool.VWAP_TOOL, 600, 200));
    String key = "vwap:" + vw.getSettings().getId();
    double tick = instr.getMinTickFloat();
    // The value is computed after the click returns, so it is waited for; one tick is the
    // tolerance.
    waitFor("vwap", 10000, () -> g.getIndicatorSet().getValue(key) != null);
    assertEquals(vwap(v.getDataSeries(), vw.getStartTime()), (Double) g.getIndicatorSet().getValue(key), tick);
    int n = v.getDataSeries().size();
    // 301 s after the last bar's start, past its five minutes, so the trade starts a new bar.
    long t = v.getDataSeries().getBar(n - 1).getStartTime() + 301_000L;
    onFx(() -> v.tick(new event.Tick2() {
      public float getPrice() { return 140f; }
      public long getTime() { return t; }
      public float getVolumeAsFloat() { return 500f; }
      public boolean isAskTick() { return true; }
    }));
    assertEquals(n + 1, v.getDataSeries().size());
    double expected = vwap(v.getDataSeries(), vw.getStartTime());
    waitFor("vwap of the new bar", 10000, () -> Math.abs((Double) g.getIndicatorSet().getValue(key) - expected) <= tick);
  }

  /** Typical price (high + low + close) / 3 weighted by volume, from the anchor bar on. */
  static double vwap(DataSeries s, long anchor) {
    double pv = 0, vol = 0;
    // From the anchor bar to the last: a single bar with high 101, low 99, close 100 and volume
    // 100 gives 100.
    for (int i = s.indexOf(anchor); i < s.size(); i++) {
      Bar b = s.getBar(i);
      pv += (b.getHigh() + b.getLow() + b.getClose()) / 3.0 * b.getVolume();
      vol += b.getVolume();
    }
    return pv / vol;
  }
}
