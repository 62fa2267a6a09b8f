package com.melsanex.platform.premium_study.order_flow;

import static com.melsanex.platform.TestSupport.onFx;
import static com.melsanex.platform.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import app.chart.ChartPage;
import app.chart.ChartView;
import app.chartwindow.StudyEditorControl;
import app.tpo.*;
import com.melsanex.platform.TestSupport;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums.*;
import com.melsanex.platform.databean.*;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartPane;
import event.TickerCanvas;
import footprint.*;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.*;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.layout.GridPane;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import studies.Study;
import studies.StudyEditor;

/** The order-flow and TPO studies, added by the chart's study menu to a chart of ES on the broker stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StudiesTest {
  static ChartView view;
  static ChartPane g;
  static MWInstrument es;
  static DataSeries s;
  /** The service's trades of the chart's bars, then the live trades of a new bar (index n). */
  static List<Tick> ticks = new ArrayList<>();
  static int n;
  static float p, tk;
  static boolean loadingShown;

  @BeforeAll
  static void addStudies() throws Exception {
    TestSupport.newWorkspace();
    // a still market: the trades are the recorded ones and ours
    es = TestSupport.findFuture(TestSupport.loginRithmic("0"), "ES", "CME");
    com.melsanex.platform.common.AppSettings.loadConfig();
    onFx(() -> CacheManager.openChart(es));
    ChartPage page = TestSupport.findShown(ChartPage.class);
    view = page.getChart();
    g = view.getGraph();
    waitFor("bars", 30000, g::isReady);
    loadingShown = onFx(() -> {
      // The study menu (STUDY_EDITOR) of the chart's top bar.
      StudyEditorControl c = (StudyEditorControl) ((ToolBar) page.getScene().getRoot().lookup(".tool-bar")).getItems().stream()
          .filter(StudyEditorControl.class::isInstance).findFirst().orElseThrow();
      c.getOnShowing().handle(null);
      for (MenuItem i : ((Menu) c.getItems().get(c.getItems().size() - 1)).getItems()) {
        assertFalse(i.isDisable(), i.getText());
        i.fire();
      }
      assertEquals(List.of(FootprintStudy.class, VolumeImprint.class, BigTrades.class, TpoStudy.class), Study.getStudies(g).stream().map(Object::getClass).toList());
      // The TPO profile shows its loading figure while the trades load.
      TpoStudy tpo = find(TpoStudy.class);
      return tpo.isLoading() && Arrays.stream(draw(tpo).getRGB(0, 0, 3000, 1500, null, 0, 3000)).anyMatch(x -> x >>> 24 > 100 && (x & 0xff) > 130 && (x & 0xff) < 150);
    });
    waitFor("the trades of the bars", 60000, () -> Study.getStudies(g).stream().allMatch(StudiesTest::loaded));
    s = view.getDataSeries();
    n = s.size();
    ticks.addAll(ServiceHome.getHistoricalTicks(es, s.getStartTime(0), System.currentTimeMillis()));
    // Live trades in a new bar (price in ticks from the last close, size, 1 = bought at the ask).
    tk = es.getMinTickFloat();
    p = s.getBar(n - 1).getClose();
    long t = s.getEndTime(n - 1);
    for (float[] l : new float[][] {{-1, 30, 0}, {0, 10, 1}, {0, 4, 0}, {1, 8, 1}, {1, 25, 0}, {1, 24, 0}}) {
      TickerCanvas c = new TickerCanvas(es.round(p + l[0] * tk), l[1], t++);
      c.setAskTick(l[2] == 1);
      ticks.add(c);
      LiveTicker.get(es).recordTick(c);
    }
    assertEquals(n + 1, s.size());
  }

  static <T> T find(Class<T> c) {
    return c.cast(Study.getStudies(g).stream().filter(c::isInstance).findFirst().orElseThrow());
  }

  static boolean loaded(Study st) {
    try {
      java.lang.reflect.Field f = Study.class.getDeclaredField("fetching");
      f.setAccessible(true);
      return !f.getBoolean(st);
    } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
  }

  static BufferedImage draw(Study st) {
    DrawContext c = g.getDrawContext();
    BufferedImage img = new BufferedImage(3000, 1500, BufferedImage.TYPE_INT_ARGB);
    st.layout(c);
    st.draw(img.createGraphics(), c);
    return img;
  }

  /** The rows of the new bar's column where the imprint outlined an imbalance. */
  static Set<Integer> outlined(VolumeImprint vi) {
    DrawContext c = g.getDrawContext();
    BufferedImage img = draw(vi);
    int x0 = c.getXOffset() + n * c.getBarWidth();
    Set<Integer> v = new TreeSet<>();
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = x0; x < x0 + c.getBarWidth(); x++) if (img.getRGB(x, y) == vi.leftHighlight.getColor().getRGB()) v.add(y);
    return v;
  }

  @Test
  void footprintSplitsEachBarsTradesByPriceIntoBidAndAskWithDeltaAndPointOfControl() {
    FootprintStudy fp = find(FootprintStudy.class);
    Map<PriceLevel, double[]> sum = new HashMap<>();
    for (Tick t : ticks) {
      int i = s.indexOf(t.getTime());
      if (i < 0 || t.getTime() >= s.getEndTime(i)) continue;
      PriceLevel l = fp.getBar(s.getStartTime(i)).getLevels().stream().filter(x -> x.containsPrice(t.getPrice())).findFirst().orElseThrow();
      sum.computeIfAbsent(l, k -> new double[2])[t.isAskTick() ? 1 : 0] += t.getVolumeAsFloat();
    }
    for (int i = 0; i <= n; i++) {
      FootprintBar b = fp.getBar(s.getStartTime(i));
      double delta = 0, poc = 0;
      for (PriceLevel l : b.getLevels()) {
        double[] v = sum.get(l);
        assertArrayEquals(v, new double[] {l.getBidVolume(), l.getAskVolume()});
        delta += v[1] - v[0];
        poc = Math.max(poc, v[0] + v[1]);
      }
      assertEquals(delta, b.getTotalDelta(), 1e-6);
      assertEquals(poc, b.getMaxLevel().getTotalVolume());
    }
    // The live bar, bid x ask from its low: 30 x 0, 4 x 10, 49 x 8; delta 18 - 83; most volume at the top.
    FootprintBar b = fp.getBar(s.getStartTime(n));
    assertEquals("30x0 4x10 49x8", b.getLevels().stream().map(l -> (int) l.getBidVolume() + "x" + (int) l.getAskVolume()).collect(Collectors.joining(" ")));
    assertEquals(-65, b.getTotalDelta());
    assertEquals(es.round(p + tk), b.getMaxLevel().getLow());
  }

  @Test
  void footprintShowsTheImbalanceRangeOfItsBarOnlyWhileThatBarHasOne() throws Exception {
    FootprintStudy fp = find(FootprintStudy.class);
    // Imbalance runs of 1 level (the live bar's bid 30 against ask 10 above), of 50, and none shown.
    int[][] img = onFx(() -> {
      Object[][] cfg = {{1, true}, {50, true}, {50, false}};
      int[][] v = new int[3][];
      for (int i = 0; i < 3; i++) {
        fp.getSettings().setValue("imbalanceDepth", cfg[i][0]);
        fp.getSettings().setValue("showImbalance", cfg[i][1]);
        fp.applySettings();
        BufferedImage b = draw(fp);
        v[i] = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
      }
      fp.getSettings().setValue("imbalanceDepth", 3);
      fp.getSettings().setValue("showImbalance", true);
      fp.applySettings();
      return v;
    });
    assertFalse(Arrays.equals(img[0], img[2]));
    assertArrayEquals(img[2], img[1]);
  }

  @Test
  void volumeImprintDrawsTheBinnedTradesAndOutlinesImbalancesWhereTheRatioPasses() throws Exception {
    VolumeImprint vi = find(VolumeImprint.class);
    FootprintStudy fp = find(FootprintStudy.class);
    for (int i = 0; i <= n; i++)
      assertEquals(fp.getBar(s.getStartTime(i)).getTotalVolume(), vi.getBins(s.getStartTime(i), s.getEndTime(i)).get(0).getTotalVolume());
    onFx(() -> {
      DrawContext c = g.getDrawContext();
      int x = c.getXOffset() + n * c.getBarWidth() + 1, y = c.translateValue(p), below = c.translateValue(p - tk);
      // A click on the bin shows its volume and delta bars too; the row under the last close reads 30 x 0.
      vi.layout(c);
      vi.clicked(new Point(x, y), 1);
      vi.layout(c);
      // The volume bar takes the left half of the row, the delta bar the right half.
      String pop = vi.getPopupMessage(x, y, c) + vi.getPopupMessage(x + (c.getBarWidth() - 1) / 2, y, c);
      assertTrue(pop.contains(": 30 x 0") && pop.contains(vi.volumeTitle + ": 30") && pop.contains(vi.deltaTitle + ": -30"), pop);
      // Only that row is outlined: its 30 on the bid is 3 times the 10 on the ask above (ratio 3).
      Set<Integer> rows = outlined(vi);
      assertFalse(rows.isEmpty());
      assertTrue(rows.stream().allMatch(r -> r >= y - 2 && r <= below + 2), rows + " not in " + y + ".." + below);
    });
  }

  @Test
  void bigTradesMarksEveryTradeOfAtLeastTheSizeSetAtItsTimeAndPrice() throws Exception {
    BigTrades bt = find(BigTrades.class);
    Set<String> want = new TreeSet<>(), got = new TreeSet<>();
    for (Tick t : ticks) if (t.getVolumeAsFloat() >= 25) want.add(t.getTime() + " " + t.getPrice() + " " + t.getVolumeAsFloat() + " " + t.isAskTick());
    for (BigTradeEntry e : bt.getEntries()) got.add(e.time + " " + e.price + " " + e.volume + " " + e.isBuy);
    assertEquals(want, got);
    long t0 = s.getStartTime(n);
    assertEquals(List.of(30f, 25f), bt.getEntries().stream().filter(e -> e.time >= t0).map(e -> e.volume).toList());
    // The mark of the 25 sits at its time and price.
    onFx(() -> {
      draw(bt);
      DrawContext c = g.getDrawContext();
      assertTrue(bt.getPopupMessage(c.translateTime(t0 + 4), c.translateValue(p + tk), c).startsWith("25 "));
    });
  }

  @Test
  void tpoProfileLettersEachPeriodAtEachPriceOfASessionWithPocAndValueArea() throws Exception {
    TpoStudy tpo = find(TpoStudy.class);
    assertTrue(loadingShown);
    assertFalse(tpo.isLoading());
    List<TpoProfile> profiles = tpo.getProfiles();
    assertTrue(profiles.size() > 1, profiles.toString());
    for (TpoProfile pr : profiles) {
      Map<TpoBlock, Set<String>> want = new HashMap<>();
      for (Tick t : ticks) if (t.getTime() >= pr.getStartTime() && t.getTime() < pr.getEndTime())
        want.computeIfAbsent(pr.getBlocks().stream().filter(b -> b.contains(t.getPrice())).findFirst().orElseThrow(), k -> new TreeSet<>())
            .add(pr.createLabel(t.getTime()));
      assertEquals(want.keySet(), new HashSet<>(pr.getBlocks()));
      for (TpoBlock b : pr.getBlocks()) assertEquals(want.get(b), b.getPeriods().stream().map(TpoPeriod::getLabel).collect(Collectors.toSet()));
      assertEquals(want.values().stream().mapToInt(Set::size).max().getAsInt(), pr.getPointOfControl().getPeriodCount());
    }
    assertEquals("B", profiles.get(0).createLabel(profiles.get(0).getStartTime() + 1_800_000));
    // By hand, 1-point rows: A trades 100-102, B 101-102, C 102-103, D 99.
    TpoProfile h = new TpoProfile(0, 7_200_000, 1_800_000, LiveTicker.get(es), 1f, 2, 2, false);
    int[][] tr = {{0, 100}, {0, 101}, {0, 102}, {1, 101}, {1, 102}, {2, 102}, {2, 103}, {3, 99}};
    for (int[] x : tr) h.addTick(new TickerCanvas(x[1], 1, x[0] * 1_800_000L + 5));
    assertEquals("D A AB ABC C", h.getBlocks().stream().map(b -> b.getPeriods().stream().map(TpoPeriod::getLabel).collect(Collectors.joining())).collect(Collectors.joining(" ")));
    assertEquals(102f, h.getPointOfControl().getLow());
    // 70% of 8 letters: 3 at 102, then 101 (2 against 1 above), then on a tie the row above: 6 letters.
    assertArrayEquals(new float[] {101, 104}, h.getValueArea(0.7));
    // A part going on with a session begun two hours before is past its opening periods.
    TpoProfile c = new TpoProfile(7_200_000, 9_000_000, 1_800_000, LiveTicker.get(es), 1f, 2, 2, false);
    c.continueFrom(0);
    c.addTick(new TickerCanvas(105, 1, 7_200_005));
    assertTrue(Float.isNaN(c.getIbHigh()) && Float.isNaN(c.getOrHigh()));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void settingsChangedInTheStudyEditorRedrawTheStudyAndAreSavedWithTheAnalysis() throws Exception {
    VolumeImprint vi = find(VolumeImprint.class);
    onFx(() -> vi.edit());
    StudyEditor ed = TestSupport.findShown(StudyEditor.class);
    onFx(() -> {
      List<Node> k = ((GridPane) ((ScrollPane) ed.getContent()).getContent()).getChildren();
      Node label = k.stream().filter(x -> x instanceof Label && "Imbalance ratio".equals(((Label) x).getText())).findFirst().orElseThrow();
      ((TextField) k.get(k.indexOf(label) + 1)).setText("3.5");
      TestSupport.button(ed, "BTN_OK").fire();
    });
    assertEquals(Set.of(), onFx(() -> outlined(vi)));
    JSONObject saved = new JSONObject(view.toJSON().toString());
    onFx(() -> CacheManager.openChart(es));
    ChartView v2 = TestSupport.findShown(ChartPage.class).getChartContainer().getAnalysisProperty().get();
    assertNotSame(view, v2);
    onFx(() -> v2.fromJSON(saved));
    List<Study> restored = Study.getStudies(v2.getGraph());
    assertEquals(Study.getStudies(g).stream().map(st -> st.getStudyInfo().getId()).toList(), restored.stream().map(st -> st.getStudyInfo().getId()).toList());
    assertEquals(3.5, restored.get(1).getSettings().getDouble("imbalanceRatio", 0));
    // A font with no colour keeps none (the TPO letters keep the chart's colour); Remove takes the study off.
    TpoStudy tpo = find(TpoStudy.class);
    onFx(() -> tpo.edit());
    StudyEditor te = TestSupport.findShown(StudyEditor.class);
    onFx(() -> TestSupport.button(te, "BTN_OK").fire());
    assertNull(((FontInfo) tpo.getSettings().getValue("letterFont")).getColor());
    onFx(() -> tpo.edit());
    StudyEditor re = TestSupport.findShown(StudyEditor.class);
    onFx(() -> TestSupport.button(re, "LBL_REMOVE_STUDY").fire());
    assertFalse(Study.getStudies(g).contains(tpo));
    assertTrue(view.getSettings().isModified());
  }
}
