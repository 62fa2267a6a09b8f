package model;

import com.melsanex.platform.common.Enums.TimeRatio;

import java.util.ArrayList;
import java.util.List;

/** One time ratio of a wave: whether it shows, and its times (ratio and time) as computed. */
public class TimeRatioInfo {
  private final TimeRatio ratio;
  private boolean visible;
  private final List<Long> times = new ArrayList<>();
  private final List<Double> ratios = new ArrayList<>();

  public TimeRatioInfo(TimeRatio ratio) {
    this.ratio = ratio;
  }

  public TimeRatio getRatio() { return ratio; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  /** The ratios, in the order of getTimes. */
  public List<Double> getRatios() { return ratios; }

  /** The projected times, one per ratio. */
  public List<Long> getTimes() { return times; }

  public void set(List<Double> r, List<Long> t) {
    ratios.clear();
    ratios.addAll(r);
    times.clear();
    times.addAll(t);
  }
}
