package event;

/**
 * One bar of a chart as the chart and its studies see it: where it starts and ends, its open,
 * high, low, close and volume (moved by live trades while it is the last bar), its place in the
 * bar series and the bar before it. Bars sort by start time; two bars with the same start are the
 * same bar, so a sorted set of service bars keeps one per start.
 */
public abstract class Bar implements Comparable<Bar> {
  private final long startTime;
  /** Place in the series: -1 until a series takes the bar. */
  private int index = -1;
  private Bar previous;
  /** The bar after this one in its series, which ends this one when the bar size has no span. */
  private Bar next;

  protected Bar(long startTime) {
    this.startTime = startTime;
  }

  public long getStartTime() { return startTime; }

  /** The time the bar ends (exclusive): the start of the bar after it. */
  public abstract long getEndTime();

  public abstract float getOpen();
  public abstract float getHigh();
  public abstract float getLow();
  public abstract float getClose();
  public abstract float getVolume();

  public abstract void setHigh(float high);
  public abstract void setLow(float low);
  public abstract void setClose(float close);
  public abstract void setVolume(float volume);

  public void setIndex(int index) { this.index = index; }

  public Bar getPrevious() { return previous; }

  /** Links the bar after previous in the series. */
  public void setPrevious(Bar previous) {
    this.previous = previous;
    if (previous != null) previous.next = this;
  }

  /** The bar after this one, once the series has one. */
  protected Bar getNext() { return next; }

  /** True when the time falls in the bar: from its start up to (not including) its end. */
  public boolean contains(long time) {
    return time >= startTime && time < getEndTime();
  }

  /** X of the middle of the bar, for bar 0 starting at xOffset and bars barWidth wide. */
  public double getX(int xOffset, int barWidth) {
    return xOffset + index * (double) barWidth + barWidth / 2.0;
  }

  @Override
  public int compareTo(Bar o) {
    return Long.compare(startTime, o.startTime);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Bar && ((Bar) o).startTime == startTime;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(startTime);
  }
}
