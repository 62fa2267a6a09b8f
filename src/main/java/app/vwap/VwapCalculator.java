package app.vwap;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw.Graph;

import event.Bar;
import settings.VwapSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Computes an anchored VWAP and its deviation from the bars after the anchor, one point per bar:
 * the volume weighted average price of everything from the anchor to the end of that bar, and the
 * volume weighted standard deviation of the prices around it. It starts from the bars (each at
 * its typical price, (high + low + close) / 3, with its volume); the first trade it is given
 * replaces that with the trades, which are then taken one by one, live ones included.
 */
public class VwapCalculator implements Consumer<Tick> {
  final List<VwapPoint> points = new ArrayList<>();
  double totalVolume, totalPriceVolume;
  /** The sum of volume times price squared. */
  private double totalPrice2Volume;
  private final VwapComponent component;
  private final long endTime;
  private final boolean useBars;
  private boolean fromTrades;
  /** Bars mode: the sums before the last bar, so the last bar can be taken again as it changes. */
  private double baseVolume, basePriceVolume, basePrice2Volume;
  private long lastBarStart = Long.MIN_VALUE;

  public VwapCalculator(VwapComponent component, List bars, long endTime) {
    this.component = component;
    this.endTime = endTime;
    VwapSettings s = component.getSettings();
    this.useBars = s != null && s.isUseBars();
    if (bars != null) for (Object o : bars) addBar((Bar) o);
  }

  public List getPoints() {
    synchronized (points) {
      return new ArrayList<>(points);
    }
  }

  /** Takes a bar (again, when it is the last one taken): its typical price and its volume. */
  private void addBar(Bar b) {
    if (b.getStartTime() > endTime) return;
    if (b.getStartTime() != lastBarStart) {
      baseVolume = totalVolume;
      basePriceVolume = totalPriceVolume;
      basePrice2Volume = totalPrice2Volume;
      lastBarStart = b.getStartTime();
    }
    double p = (b.getHigh() + b.getLow() + b.getClose()) / 3.0, v = b.getVolume();
    totalVolume = baseVolume + v;
    totalPriceVolume = basePriceVolume + p * v;
    totalPrice2Volume = basePrice2Volume + p * p * v;
    publish(b.getStartTime());
  }

  /** A trade of the history after the anchor. */
  @Override
  public void accept(Tick t) {
    if (useBars) return;
    if (!fromTrades) {
      // The trades replace the bars' estimate from the first one on.
      fromTrades = true;
      synchronized (points) {
        points.clear();
      }
      totalVolume = totalPriceVolume = totalPrice2Volume = 0;
    }
    add(t.getTime(), t.getPrice(), t.getVolumeAsFloat());
  }

  /** A live trade: it moves the last point, or starts the point of a new bar. */
  public void onTick(Tick t) {
    if (t == null || t.getTime() > endTime) return;
    if (useBars || !fromTrades) {
      Graph g = component.getGraph();
      DataSeries s = g == null ? null : g.getDataSeries();
      int i = s == null ? -1 : s.indexOf(t.getTime());
      if (i >= 0) addBar(s.getBar(i));
      return;
    }
    add(t.getTime(), t.getPrice(), t.getVolumeAsFloat());
  }

  private void add(long time, double price, double volume) {
    if (volume <= 0 || time > endTime) return;
    totalVolume += volume;
    totalPriceVolume += price * volume;
    totalPrice2Volume += price * price * volume;
    publish(barStart(time));
  }

  /** The start of the bar that holds the time (the time itself when no bar does). */
  private long barStart(long time) {
    Graph g = component.getGraph();
    DataSeries s = g == null ? null : g.getDataSeries();
    int i = s == null ? -1 : s.indexOf(time);
    return i < 0 ? time : s.getStartTime(i);
  }

  /** Sets the point of the bar from the running sums. */
  private void publish(long barTime) {
    if (totalVolume <= 0) return;
    // The variance sum: the sum of v * (p - vwap)^2, from the running sums.
    double variance = Math.max(0, totalPrice2Volume - totalPriceVolume * totalPriceVolume / totalVolume);
    synchronized (points) {
      VwapPoint last = points.isEmpty() ? null : points.get(points.size() - 1);
      if (last != null && last.time == barTime) last.update(totalPriceVolume, totalVolume, variance);
      else if (last == null || barTime > last.time) points.add(new VwapPoint(barTime, totalPriceVolume, totalVolume, variance));
    }
  }
}
