package wave;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveRatio;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.FigureActions;
import com.melsanex.platform.ui.draw.Graph;

import event.Bar;
import lines.RatioLines;
import model.TimeRatioInfo;
import model.WaveRatioInfo;
import undo.SettingsEdit;
import wave.Wave.Pattern;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static com.melsanex.platform.common.Enums.WaveType.*;

/**
 * What the chart's Elliott wave actions do: the wave ratios (which waves each measures), degree up
 * and down, decomposition into waves of the next lower degree, hiding low degrees, snapping points
 * to the bars, and an automatic count of the visible bars.
 */
public class WaveUtil {
  /**
   * What a ratio measures: the target wave runs from point tFrom to point tTo, measured against
   * the move from mFrom to mTo (a null label is the start of the wave), for the patterns named.
   */
  public static class Span {
    public final WaveType tFrom, tTo, mFrom, mTo;
    final Pattern[] patterns;

    Span(WaveType tFrom, WaveType tTo, WaveType mFrom, WaveType mTo, Pattern... patterns) {
      this.tFrom = tFrom;
      this.tTo = tTo;
      this.mFrom = mFrom;
      this.mTo = mTo;
      this.patterns = patterns;
    }
  }

  private static final Map<WaveRatio, Span> PRICE = new EnumMap<>(WaveRatio.class);
  private static final Map<TimeRatio, Span> TIME = new EnumMap<>(TimeRatio.class);
  /** Per graph, the lowest degree shown (by ordinal): lower degrees are hidden. */
  private static final Map<Graph, Integer> hideBelow = new WeakHashMap<>();

  static {
    Pattern pI = Pattern.IMPULSE, pZ = Pattern.ZIG_ZAG, pF = Pattern.FLAT, pT = Pattern.TRIANGLE, pD = Pattern.DOUBLE, pTR = Pattern.TRIPLE;
    PRICE.put(WaveRatio.TWO_VS_1, new Span(ONE, TWO, null, ONE, pI));
    PRICE.put(WaveRatio.THREE_VS_1, new Span(TWO, THREE, null, ONE, pI));
    PRICE.put(WaveRatio.THREE_VS_2, new Span(TWO, THREE, ONE, TWO, pI));
    PRICE.put(WaveRatio.FOUR_VS_3, new Span(THREE, FOUR, TWO, THREE, pI));
    PRICE.put(WaveRatio.FOUR_VS_2, new Span(THREE, FOUR, ONE, TWO, pI));
    PRICE.put(WaveRatio.FIVE_VS_3_1, new Span(FOUR, FIVE, null, THREE, pI));
    PRICE.put(WaveRatio.FIVE_3_VS_1, new Span(TWO, FIVE, null, ONE, pI));
    PRICE.put(WaveRatio.FIVE_VS_1, new Span(FOUR, FIVE, null, ONE, pI));
    PRICE.put(WaveRatio.FIVE_VS_3, new Span(FOUR, FIVE, TWO, THREE, pI));
    PRICE.put(WaveRatio.FIVE_VS_4, new Span(FOUR, FIVE, THREE, FOUR, pI));
    PRICE.put(WaveRatio.FIVE_VS_1_4, new Span(FOUR, FIVE, null, FOUR, pI));
    PRICE.put(WaveRatio.B_VS_A_ZIG_ZAG, new Span(A, B, null, A, pZ));
    PRICE.put(WaveRatio.C_VS_A_ZIG_ZAG, new Span(B, C, null, A, pZ));
    PRICE.put(WaveRatio.C_VS_B_ZIG_ZAG, new Span(B, C, A, B, pZ));
    PRICE.put(WaveRatio.B_VS_A_FLAT, new Span(A, B, null, A, pF));
    PRICE.put(WaveRatio.C_VS_A_FLAT, new Span(B, C, null, A, pF));
    PRICE.put(WaveRatio.C_VS_B_FLAT, new Span(B, C, A, B, pF));
    PRICE.put(WaveRatio.B_VS_A_TRIANGLE, new Span(A, B, null, A, pT));
    PRICE.put(WaveRatio.C_VS_A_TRIANGLE, new Span(B, C, null, A, pT));
    PRICE.put(WaveRatio.D_VS_B, new Span(C, D, A, B, pT));
    PRICE.put(WaveRatio.E_VS_C, new Span(D, E, B, C, pT));
    PRICE.put(WaveRatio.E_VS_D, new Span(D, E, C, D, pT));
    PRICE.put(WaveRatio.X_VS_W, new Span(W, X, null, W, pD, pTR));
    PRICE.put(WaveRatio.Y_VS_W, new Span(X, Y, null, W, pD, pTR));
    PRICE.put(WaveRatio.Y_VS_X, new Span(X, Y, W, X, pD, pTR));
    PRICE.put(WaveRatio.X2_VS_W, new Span(Y, X2, null, W, pTR));
    PRICE.put(WaveRatio.Z_VS_W, new Span(X2, Z, null, W, pTR));
    TIME.put(TimeRatio.TWO_VS_1, new Span(ONE, TWO, null, ONE, pI));
    TIME.put(TimeRatio.THREE_VS_1, new Span(TWO, THREE, null, ONE, pI));
    TIME.put(TimeRatio.THREE_VS_1_2, new Span(TWO, THREE, null, TWO, pI));
    TIME.put(TimeRatio.FOUR_VS_2, new Span(THREE, FOUR, ONE, TWO, pI));
    TIME.put(TimeRatio.FOUR_VS_3, new Span(THREE, FOUR, TWO, THREE, pI));
    TIME.put(TimeRatio.FIVE_VS_1, new Span(FOUR, FIVE, null, ONE, pI));
    TIME.put(TimeRatio.FIVE_VS_3, new Span(FOUR, FIVE, TWO, THREE, pI));
    TIME.put(TimeRatio.FIVE_VS_ALL, new Span(FOUR, FIVE, null, FOUR, pI));
    TIME.put(TimeRatio.B_VS_A_ZIG_ZAG, new Span(A, B, null, A, pZ));
    TIME.put(TimeRatio.C_VS_A_ZIG_ZAG, new Span(B, C, null, A, pZ));
    TIME.put(TimeRatio.C_VS_B_ZIG_ZAG, new Span(B, C, A, B, pZ));
    TIME.put(TimeRatio.B_VS_A_FLAT, new Span(A, B, null, A, pF));
    TIME.put(TimeRatio.C_VS_A_FLAT, new Span(B, C, null, A, pF));
    TIME.put(TimeRatio.C_VS_B_FLAT, new Span(B, C, A, B, pF));
    TIME.put(TimeRatio.C_VS_A_TRIANGLE, new Span(B, C, null, A, pT));
    TIME.put(TimeRatio.C_VS_A_B, new Span(B, C, null, B, pZ, pF, pT));
    TIME.put(TimeRatio.D_VS_B, new Span(C, D, A, B, pT));
    TIME.put(TimeRatio.E_VS_C, new Span(D, E, B, C, pT));
    TIME.put(TimeRatio.X_VS_W, new Span(W, X, null, W, pD, pTR));
    TIME.put(TimeRatio.Y_VS_W, new Span(X, Y, null, W, pD, pTR));
    TIME.put(TimeRatio.Y_VS_X, new Span(X, Y, W, X, pD, pTR));
    TIME.put(TimeRatio.X2_VS_W, new Span(Y, X2, null, W, pTR));
    TIME.put(TimeRatio.Z_VS_W, new Span(X2, Z, null, W, pTR));
  }

  private static Span match(Span s, Wave w) {
    if (s == null) return null;
    for (Pattern p : s.patterns) if (p == w.getPattern()) return s;
    return null;
  }

  /** What the ratio measures on the wave, or null when the wave has no such ratio. */
  public static Span spanOf(Wave w, WaveRatio r) {
    return match(PRICE.get(r), w);
  }

  public static Span spanOf(Wave w, TimeRatio r) {
    return match(TIME.get(r), w);
  }

  // ---- ratios

  /**
   * The levels of a price ratio: from the start of the target wave, in its direction, the ratio
   * times the measured move. Ratios against the direction of the measured move are retracements,
   * the others extensions (each kind with its default preset). The wave rules drop levels: a
   * 2nd wave (and a zigzag's B) ends short of the start, a 4th short of the end of the 1st. A ratio
   * with no level left is filtered.
   */
  static void compute(Wave w, WaveRatioInfo info) {
    Span s = spanOf(w, info.getRatio());
    List<double[]> v = new ArrayList<>();
    if (s == null) {
      info.setLevels(v);
      info.setFiltered(true);
      return;
    }
    double from = w.getPrice(w.indexOf(s.tFrom)), to = w.getPrice(w.indexOf(s.tTo));
    double m = w.getPrice(w.indexOf(s.mTo)) - w.getPrice(w.indexOf(s.mFrom));
    double dir = Math.signum(to - from);
    if (dir == 0) dir = s.mTo == s.tFrom ? -Math.signum(m) : Math.signum(m);
    boolean retrace = dir != Math.signum(m);
    Double limit = null;
    if (s.tTo == TWO || (s.tTo == B && w.getPattern() == Pattern.ZIG_ZAG)) limit = w.getPrice(0);
    else if (s.tTo == FOUR) limit = w.getPrice(w.indexOf(ONE));
    for (double r : RatioLines.getRatios(retrace ? RatioComponent.RETRACEMENT : RatioComponent.EXTENSION)) {
      double level = from + dir * r * Math.abs(m);
      if (limit != null && dir * (level - limit) > 1e-9) continue;
      v.add(new double[] {r, level});
    }
    info.setLevels(v);
    info.setFiltered(v.isEmpty());
  }

  /** The times of a time ratio: from the start of the target wave, the ratio times the measured bars. */
  static void compute(Wave w, TimeRatioInfo info) {
    Span s = spanOf(w, info.getRatio());
    Graph g = w.getGraph();
    List<Double> rs = new ArrayList<>();
    List<Long> ts = new ArrayList<>();
    if (s != null && g != null && g.getTimeAxis() != null) {
      double x0 = g.timeToX(w.getTime(w.indexOf(s.tFrom)));
      double mx = Math.abs(g.timeToX(w.getTime(w.indexOf(s.mTo))) - g.timeToX(w.getTime(w.indexOf(s.mFrom))));
      for (double r : RatioLines.getRatios(RatioComponent.TIME)) {
        rs.add(r);
        ts.add(g.xToTime(x0 + r * mx));
      }
    }
    info.set(rs, ts);
  }

  /**
   * Shows the ratio, or hides it when it shows. A ratio of a point's cycle that is shown hides the
   * others of that cycle. One undoable edit.
   */
  public static void selectRatio(Wave w, WaveRatio r) {
    WaveRatioInfo info = w.getRatios().getWaveRatio(r);
    if (info == null) return;
    boolean show = !info.isVisible();
    DrawActions.perform(w, () -> {
      if (show && r.getPoint() != null)
        for (WaveRatio o : WaveRatio.values()) if (o.getPoint() == r.getPoint()) w.getRatios().setVisible(o, false);
      w.getRatios().setVisible(r, show);
    });
  }

  public static void clearRatios(Wave w, WaveRatio[] cycle) {
    DrawActions.perform(w, () -> {
      for (WaveRatio r : cycle) w.getRatios().setVisible(r, false);
    });
  }

  public static void selectTimeRatio(Wave w, TimeRatio r) {
    TimeRatioInfo info = w.getRatios().getTimeRatio(r);
    if (info == null) return;
    boolean show = !info.isVisible();
    DrawActions.perform(w, () -> {
      if (show && r.getPoint() != null)
        for (TimeRatio o : TimeRatio.values()) if (o.getPoint() == r.getPoint()) w.getRatios().setVisible(o, false);
      w.getRatios().setVisible(r, show);
    });
  }

  public static void clearTimeRatios(Wave w, TimeRatio[] cycle) {
    DrawActions.perform(w, () -> {
      for (TimeRatio r : cycle) w.getRatios().setVisible(r, false);
    });
  }

  /** The selected waves, or all waves of the graph when none is selected. */
  private static List<Figure> waves(Graph g) {
    List<Figure> v = new ArrayList<>();
    if (g == null) return v;
    for (Figure f : g.getSelection()) if (f instanceof Wave) v.add(f);
    if (v.isEmpty()) for (Figure f : g.getFigures()) if (f instanceof Wave) v.add(f);
    return v;
  }

  /** Hides every ratio of the selected waves (of all waves when none is selected). */
  public static void clearAllRatios(ChartPane g) {
    FigureActions.applyTo(waves(g), f -> ((Wave) f).getRatios().clear());
  }

  // ---- degrees

  public static boolean canIncreaseDegree(Figure f) {
    return f instanceof Wave && ((Wave) f).getDegree().ordinal() > 0;
  }

  public static boolean canDecreaseDegree(Figure f) {
    return f instanceof Wave && ((Wave) f).getDegree().ordinal() < WaveDegree.values().length - 1;
  }

  /** Each selected wave one degree up (larger), as one undoable edit. */
  public static void increaseDegree(List<Figure> selection) {
    List<Figure> v = new ArrayList<>();
    for (Figure f : selection) if (canIncreaseDegree(f)) v.add(f);
    FigureActions.applyTo(v, f -> ((Wave) f).setDegree(WaveDegree.values()[((Wave) f).getDegree().ordinal() - 1]));
  }

  public static void decreaseDegree(List<Figure> selection) {
    List<Figure> v = new ArrayList<>();
    for (Figure f : selection) if (canDecreaseDegree(f)) v.add(f);
    FigureActions.applyTo(v, f -> ((Wave) f).setDegree(WaveDegree.values()[((Wave) f).getDegree().ordinal() + 1]));
  }

  /** True when the graph hides waves of the degree (it is below the lowest degree shown). */
  public static boolean isHiddenDegree(Graph g, WaveDegree d) {
    Integer h = g == null ? null : hideBelow.get(g);
    return h != null && d.ordinal() > h;
  }

  /** Hides one more degree: the lowest degree shown goes one up. */
  public static void increaseHideBelow(ChartPane g) {
    if (g == null) return;
    int h = hideBelow.getOrDefault(g, WaveDegree.values().length - 1);
    hideBelow.put(g, Math.max(0, h - 1));
    g.fireChanged();
  }

  public static void decreaseHideBelow(ChartPane g) {
    if (g == null) return;
    int h = hideBelow.getOrDefault(g, WaveDegree.values().length - 1);
    hideBelow.put(g, Math.min(WaveDegree.values().length - 1, h + 1));
    g.fireChanged();
  }

  // ---- points on the bars

  /** Puts each point of the selected waves (all waves when none) on its bar's high or low. */
  public static void snapWavePoints(ChartPane g) {
    if (g == null || g.getDataSeries() == null) return;
    DataSeries s = g.getDataSeries();
    FigureActions.applyTo(waves(g), f -> {
      Wave w = (Wave) f;
      List<Coordinate> pts = w.getPoints();
      boolean[] peaks = new boolean[pts.size()];
      for (int i = 0; i < pts.size(); i++) peaks[i] = w.isPeak(i);
      for (int i = 0; i < pts.size(); i++) {
        int k = s.indexOf(pts.get(i).getTime());
        if (k < 0) continue;
        Bar b = s.getBar(k);
        pts.get(i).setTime(b.getStartTime());
        pts.get(i).setValue(peaks[i] ? b.getHigh() : b.getLow());
      }
      w.syncAnchors();
    });
  }

  // ---- decomposition and automatic count

  /** The pattern of each wave of a pattern one degree down: motive waves in five, the others in three. */
  static Pattern subPattern(Pattern p, int wave) {
    switch (p) {
      case IMPULSE:
        return wave % 2 == 1 ? Pattern.IMPULSE : Pattern.ZIG_ZAG;
      case ZIG_ZAG:
        return wave == 2 ? Pattern.ZIG_ZAG : Pattern.IMPULSE;
      case FLAT:
        return wave == 3 ? Pattern.IMPULSE : Pattern.ZIG_ZAG;
      default:
        return Pattern.ZIG_ZAG;
    }
  }

  /**
   * The turning points of a move from bar i0 at p0 to bar i1 at p1 in n waves: n - 1 points at
   * bars strictly between, highs and lows in turn (a high first in a rising move), chosen so the
   * path through them is as long as it can be, each wave at least gap bars long. Null when there
   * are too few bars.
   */
  static List<Coordinate> turningPoints(DataSeries s, int i0, double p0, int i1, double p1, int n, int gap) {
    int k = n - 1, m = i1 - i0 - 1;
    if (k <= 0 || m < k || (long) gap * n > i1 - i0) return null;
    boolean up = p1 >= p0;
    double[][] f = new double[k][m];
    int[][] from = new int[k][m];
    for (int j = 0; j < m; j++) f[0][j] = j + 1 < gap ? Double.NEGATIVE_INFINITY : Math.abs(value(s, i0 + 1 + j, up) - p0);
    for (int q = 1; q < k; q++) {
      boolean high = (q % 2 == 0) == up;
      for (int j = 0; j < m; j++) {
        f[q][j] = Double.NEGATIVE_INFINITY;
        double v = value(s, i0 + 1 + j, high);
        for (int jj = q - 1; jj <= j - gap; jj++) {
          if (f[q - 1][jj] == Double.NEGATIVE_INFINITY) continue;
          boolean prevHigh = ((q - 1) % 2 == 0) == up;
          double c = f[q - 1][jj] + Math.abs(v - value(s, i0 + 1 + jj, prevHigh));
          if (c > f[q][j]) {
            f[q][j] = c;
            from[q][j] = jj;
          }
        }
      }
    }
    boolean lastHigh = ((k - 1) % 2 == 0) == up;
    int best = -1;
    double bestVal = Double.NEGATIVE_INFINITY;
    for (int j = k - 1; j < m; j++) {
      if (f[k - 1][j] == Double.NEGATIVE_INFINITY || i1 - (i0 + 1 + j) < gap) continue;
      double c = f[k - 1][j] + Math.abs(p1 - value(s, i0 + 1 + j, lastHigh));
      if (c > bestVal) {
        bestVal = c;
        best = j;
      }
    }
    if (best < 0) return null;
    Coordinate[] v = new Coordinate[k];
    for (int q = k - 1, j = best; q >= 0; j = from[q][j], q--) {
      boolean high = (q % 2 == 0) == up;
      v[q] = new Coordinate(s.getStartTime(i0 + 1 + j), value(s, i0 + 1 + j, high));
    }
    return new ArrayList<>(List.of(v));
  }

  /**
   * The fewest bars of a wave of n waves over i1 - i0 bars: the Elliott wave settings' minimum
   * pixels per wave at the bar width, and a third of an even share.
   */
  static int gap(Graph g, int i0, int i1, int n) {
    Object px = AppSettings.getEWSettings().get("minPixelsPerWave");
    int minPx = px instanceof Number ? ((Number) px).intValue() : 10;
    int byPixels = (int) Math.ceil(minPx / (double) Math.max(1, g.getBarWidth()));
    return Math.max(1, Math.max(byPixels, (i1 - i0) / (3 * n)));
  }

  private static double value(DataSeries s, int i, boolean high) {
    Bar b = s.getBar(i);
    return high ? b.getHigh() : b.getLow();
  }

  /** A wave of the pattern and degree through the points, or null when the graph can't have it. */
  static Wave makeWave(Graph g, Pattern p, WaveDegree d, List<Coordinate> pts) {
    Wave w = new Wave(g, "EW_" + p.name());
    w.setDegree(d);
    List<Coordinate> own = w.getPoints();
    for (int i = 0; i < own.size() && i < pts.size(); i++) {
      own.get(i).setTime(pts.get(i).getTime());
      own.get(i).setValue(pts.get(i).getValue());
    }
    w.syncAnchors();
    return w;
  }

  /** The waves of one degree down that make up each wave of w, from the bars. */
  static List<Wave> decompose(Wave w) {
    List<Wave> v = new ArrayList<>();
    Graph g = w.getGraph();
    DataSeries s = g == null ? null : g.getDataSeries();
    WaveDegree d = w.getDegree();
    if (s == null || w.getPattern() == Pattern.MARKER || d.ordinal() >= WaveDegree.values().length - 1) return v;
    WaveDegree sub = WaveDegree.values()[d.ordinal() + 1];
    List<Coordinate> pts = w.getPoints();
    for (int i = 1; i < pts.size(); i++) {
      Coordinate a = pts.get(i - 1), b = pts.get(i);
      Pattern p = subPattern(w.getPattern(), i);
      int i0 = s.indexOf(a.getTime()), i1 = s.indexOf(b.getTime());
      if (i0 < 0 || i1 <= i0) continue;
      List<Coordinate> turns = turningPoints(s, i0, a.getValue(), i1, b.getValue(), p.labels.length, gap(g, i0, i1, p.labels.length));
      if (turns == null) continue;
      turns.add(0, a.copy());
      turns.add(b.copy());
      v.add(makeWave(g, p, sub, turns));
    }
    return v;
  }

  private static void addWaves(Graph g, List<Wave> waves) {
    if (g == null || waves.isEmpty()) return;
    SettingsEdit edit = g.getDrawings().begin();
    for (Wave w : waves) g.add(w);
    g.getDrawings().end(edit);
    g.fireChanged();
  }

  /** Each selected wave's waves one degree down, as one undoable edit. */
  public static void decomposeOneLevel(List<Figure> selection) {
    List<Wave> made = new ArrayList<>();
    Graph g = null;
    for (Figure f : new ArrayList<>(selection))
      if (f instanceof Wave) {
        g = ((Wave) f).getGraph();
        made.addAll(decompose((Wave) f));
      }
    addWaves(g, made);
  }

  /** Each selected wave's waves one and two degrees down, as one undoable edit. */
  public static void decomposeTwoLevels(List<Figure> selection) {
    List<Wave> made = new ArrayList<>();
    Graph g = null;
    for (Figure f : new ArrayList<>(selection))
      if (f instanceof Wave) {
        g = ((Wave) f).getGraph();
        for (Wave w : decompose((Wave) f)) {
          made.add(w);
          made.addAll(decompose(w));
        }
      }
    addWaves(g, made);
  }

  /**
   * Counts the visible bars (at most the analysis limit of the Elliott wave settings) as one
   * impulse: from the lowest low to the highest high, whichever comes first, in five waves, at the
   * default degree, decomposed as many levels as the settings say.
   */
  public static void autoAnalyze(ChartPane g) {
    DataSeries s = g == null ? null : g.getDataSeries();
    if (s == null || s.size() == 0 || g.getTimeAxis() == null) return;
    int last = Math.min(s.size() - 1, g.getTimeAxis().getLastVisibleIndex());
    Object max = AppSettings.getEWSettings().get("analyzeMaxBars");
    int limit = max instanceof Number ? ((Number) max).intValue() : 1000;
    int first = Math.max(Math.max(0, g.getTimeAxis().getFirstVisibleIndex()), last - limit + 1);
    int hi = first, lo = first;
    for (int i = first; i <= last; i++) {
      if (s.getBar(i).getHigh() > s.getBar(hi).getHigh()) hi = i;
      if (s.getBar(i).getLow() < s.getBar(lo).getLow()) lo = i;
    }
    int i0 = Math.min(hi, lo), i1 = Math.max(hi, lo);
    double p0 = i0 == lo ? s.getBar(i0).getLow() : s.getBar(i0).getHigh(), p1 = i1 == hi ? s.getBar(i1).getHigh() : s.getBar(i1).getLow();
    List<Coordinate> turns = turningPoints(s, i0, p0, i1, p1, 5, gap(g, i0, i1, 5));
    if (turns == null) return;
    turns.add(0, new Coordinate(s.getStartTime(i0), p0));
    turns.add(new Coordinate(s.getStartTime(i1), p1));
    Wave w = makeWave(g, Pattern.IMPULSE, Wave.DEFAULT_DEGREE, turns);
    List<Wave> made = new ArrayList<>(List.of(w));
    Object levels = AppSettings.getEWSettings().get("analyzeDecomposeLevels");
    int n = levels instanceof Number ? ((Number) levels).intValue() : 0;
    List<Wave> level = List.of(w);
    for (int k = 0; k < n; k++) {
      List<Wave> next = new ArrayList<>();
      for (Wave x : level) {
        // The waves of a count are made off the graph: each needs the graph for its bars only.
        next.addAll(decompose(x));
      }
      made.addAll(next);
      level = next;
    }
    addWaves(g, made);
  }
}
