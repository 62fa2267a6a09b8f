package event;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.IntervalType;

import java.time.Instant;
import java.time.ZoneOffset;

/**
 * A bar of a bar size with its open, high, low, close and volume: a service's history bar, or a
 * bar of a chart built from trades. A time bar ends one span of its size after its start
 * (months by the calendar); a tick, volume or range bar ends where the bar after it starts, and
 * is open while it is the last.
 */
public class OhlcBar extends Bar {
  private final BarSize barSize;
  private float open, high, low, close, volume;
  /** Trades in the bar, as the service counted them. */
  private int tradeCount;

  public OhlcBar(BarSize barSize, long startTime, float high, float low, float open, float close, float volume) {
    super(startTime);
    this.barSize = barSize;
    this.high = high;
    this.low = low;
    this.open = open;
    this.close = close;
    this.volume = volume;
  }

  @Override
  public long getEndTime() {
    long len = barSize == null || !barSize.isFixedSize() ? 0 : barSize.getSizeMillis();
    if (len <= 0) {
      Bar next = getNext();
      return next == null ? Long.MAX_VALUE : next.getStartTime();
    }
    if (barSize.getIntervalType() == IntervalType.MONTH)
      return Instant.ofEpochMilli(getStartTime()).atZone(ZoneOffset.UTC).plusMonths(Math.max(1, barSize.getSize())).toInstant().toEpochMilli();
    return getStartTime() + len;
  }

  @Override public float getOpen() { return open; }
  @Override public float getHigh() { return high; }
  @Override public float getLow() { return low; }
  @Override public float getClose() { return close; }
  @Override public float getVolume() { return volume; }

  public void setOpen(float open) { this.open = open; }
  @Override public void setHigh(float high) { this.high = high; }
  @Override public void setLow(float low) { this.low = low; }
  @Override public void setClose(float close) { this.close = close; }
  @Override public void setVolume(float volume) { this.volume = volume; }

  public void setTradeCount(int tradeCount) { this.tradeCount = tradeCount; }

  /**
   * True when the bar can stand on the instrument's chart: its four prices are prices the
   * instrument can have, the high is not below the low, and the volume is not negative.
   */
  public boolean isValidFor(MWInstrument instrument) {
    float[] prices = {open, high, low, close};
    for (float p : prices) {
      if (instrument != null ? !instrument.isValueValid(p) : Float.isNaN(p) || Float.isInfinite(p)) return false;
    }
    return high >= low && volume >= 0;
  }
}
