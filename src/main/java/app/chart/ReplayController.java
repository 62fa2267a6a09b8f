package app.chart;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.sdk.common.DataSeries;

import event.Bar;
import event.OhlcBar;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.util.Duration;

/**
 * The bar replay of a chart: with the power on, the chart shows its loaded bars only up to the
 * first bar in view, and the rest come back one step at a time, a bar at a time or a price at a
 * time (a bar's open, the extreme nearer the open, the other extreme, the close), or played at the
 * replay speed (bars a second) until the end. Live trades are not drawn while the power is on;
 * turning it off loads the chart's bars again.
 */
public class ReplayController {
  private final ChartView view;
  private final BooleanProperty power = new SimpleBooleanProperty(false);
  private final BooleanProperty playing = new SimpleBooleanProperty(false);
  /** The bars loaded when the power went on, and how many the replay started with. */
  private List<Bar> bars = new ArrayList<>();
  private int start;
  /** Whole bars shown, and the prices of the next bar shown so far (0: none). */
  private int shown, part;
  private Timeline player;

  public ReplayController(ChartView view) {
    this.view = view;
  }

  public boolean isOn() {
    return power.get();
  }

  public BooleanProperty powerProperty() {
    return power;
  }

  public BooleanProperty playingProperty() {
    return playing;
  }

  /** Bars still to come. */
  public int getRemaining() {
    return bars.size() - shown;
  }

  /** Turns the replay on (from the first bar in view) or off (the chart's bars are loaded again). */
  public void togglePower() {
    if (isOn()) {
      leave();
      view.reload();
      return;
    }
    DataSeries s = view.getDataSeries();
    if (s == null || s.size() < 2) return;
    bars = s.getBars();
    start = Math.max(1, Math.min(bars.size() - 1, view.getTimeAxis().getFirstVisibleIndex() + 1));
    power.set(true);
    restart();
  }

  /** Ends the replay without loading the bars again (the chart is about to load them). */
  void leave() {
    stop();
    power.set(false);
    bars = new ArrayList<>();
    shown = part = 0;
  }

  /** Back to the bars the replay started with. */
  public void restart() {
    if (!isOn()) return;
    stop();
    shown = start;
    part = 0;
    showBars();
  }

  /** The next price of the next bar. */
  public void stepTick() {
    if (!isOn() || shown >= bars.size()) return;
    if (++part >= 4) {
      shown++;
      part = 0;
    }
    showBars();
  }

  /** The rest of the next bar (all of it when none of it is shown). */
  public void stepBar() {
    if (!isOn() || shown >= bars.size()) return;
    shown++;
    part = 0;
    showBars();
  }

  /** Plays the remaining bars at the replay speed, until the end or stop. */
  public void stepAll() {
    if (!isOn() || shown >= bars.size()) return;
    stop();
    ReplaySettings rs = AppSettings.getReplaySettings();
    Object sp = rs == null ? null : rs.get("speed", (Object) 1);
    int speed = sp instanceof Number ? Math.max(1, ((Number) sp).intValue()) : 1;
    player = new Timeline(new KeyFrame(Duration.millis(1000.0 / speed), e -> {
      stepBar();
      if (shown >= bars.size()) stop();
    }));
    player.setCycleCount(Timeline.INDEFINITE);
    playing.set(true);
    player.play();
  }

  /** Stops playing; the bars shown stay. */
  public void stop() {
    if (player != null) player.stop();
    player = null;
    playing.set(false);
  }

  /** Shows the whole bars replayed so far and the part of the next one. */
  private void showBars() {
    List<Bar> v = new ArrayList<>(bars.subList(0, shown));
    if (part > 0 && shown < bars.size()) v.add(partOf(bars.get(shown), part));
    view.setBars(v);
  }

  /** The bar as far as its n-th price (1: open, 2: the extreme nearer the open, 3: both extremes). */
  private Bar partOf(Bar b, int n) {
    float o = b.getOpen();
    boolean highFirst = b.getHigh() - o <= o - b.getLow();
    float first = highFirst ? b.getHigh() : b.getLow();
    float hi = o, lo = o, close = o;
    if (n >= 2) {
      hi = Math.max(hi, first);
      lo = Math.min(lo, first);
      close = first;
    }
    if (n >= 3) {
      hi = b.getHigh();
      lo = b.getLow();
      close = highFirst ? b.getLow() : b.getHigh();
    }
    return new OhlcBar(view.getSettings().getBarSize(), b.getStartTime(), hi, lo, o, close, b.getVolume() * n / 4f);
  }
}
