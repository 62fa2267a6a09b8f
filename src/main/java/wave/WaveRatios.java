package wave;

import com.melsanex.platform.common.Enums.TimeRatio;
import com.melsanex.platform.common.Enums.WaveRatio;

import model.TimeRatioInfo;
import model.WaveRatioInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The price and time ratios of a wave. Which ones show is kept in the wave's properties ("ratios",
 * "timeRatios": the names), so it is saved and undone with the wave; the levels are computed from
 * the wave's points each time a ratio is asked for.
 */
public class WaveRatios {
  private final Wave wave;
  private final Map<WaveRatio, WaveRatioInfo> price = new EnumMap<>(WaveRatio.class);
  private final Map<TimeRatio, TimeRatioInfo> time = new EnumMap<>(TimeRatio.class);

  WaveRatios(Wave wave) {
    this.wave = wave;
  }

  /** The ratio with its levels as the points are now; null when the wave has no such ratio. */
  public WaveRatioInfo getWaveRatio(WaveRatio r) {
    if (r == null || !wave.supports(r)) return null;
    WaveRatioInfo info = price.computeIfAbsent(r, WaveRatioInfo::new);
    WaveUtil.compute(wave, info);
    info.setVisible(names("ratios").contains(r.name()));
    return info;
  }

  public TimeRatioInfo getTimeRatio(TimeRatio r) {
    if (r == null || !wave.supports(r)) return null;
    TimeRatioInfo info = time.computeIfAbsent(r, TimeRatioInfo::new);
    WaveUtil.compute(wave, info);
    info.setVisible(names("timeRatios").contains(r.name()));
    return info;
  }

  /** The names of the ratios that show, under the key ("ratios" or "timeRatios"). */
  List<String> names(String key) {
    List<String> v = new ArrayList<>();
    Object o = wave.getInfo().get(key);
    if (o instanceof List) for (Object x : (List) o) v.add(String.valueOf(x));
    return v;
  }

  void setNames(String key, List<String> names) {
    wave.getInfo().set(key, new ArrayList<>(names));
  }

  public void setVisible(WaveRatio r, boolean visible) {
    List<String> v = names("ratios");
    v.remove(r.name());
    if (visible) v.add(r.name());
    setNames("ratios", v);
  }

  public void setVisible(TimeRatio r, boolean visible) {
    List<String> v = names("timeRatios");
    v.remove(r.name());
    if (visible) v.add(r.name());
    setNames("timeRatios", v);
  }

  /** Shows no ratio. */
  public void clear() {
    setNames("ratios", new ArrayList<>());
    setNames("timeRatios", new ArrayList<>());
  }
}
