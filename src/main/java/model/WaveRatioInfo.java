package model;

import com.melsanex.platform.common.Enums.WaveRatio;

import java.util.ArrayList;
import java.util.List;

/**
 * One price ratio of a wave: whether it shows, its levels (ratio and price) as computed from the
 * wave's points, and whether it is filtered out (the wave rules leave none of its levels).
 */
public class WaveRatioInfo {
  private final WaveRatio ratio;
  private boolean visible, filtered;
  private final List<double[]> levels = new ArrayList<>();

  public WaveRatioInfo(WaveRatio ratio) {
    this.ratio = ratio;
  }

  public WaveRatio getRatio() { return ratio; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }
  public boolean isFiltered() { return filtered; }
  public void setFiltered(boolean filtered) { this.filtered = filtered; }

  /** The levels, each {ratio, price}. */
  public List<double[]> getLevels() { return levels; }

  public void setLevels(List<double[]> v) {
    levels.clear();
    levels.addAll(v);
  }
}
