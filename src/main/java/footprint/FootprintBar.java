package footprint;

import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/**
 * The footprint of one bar (or of a session's volume profile): the volume traded at each price
 * level from start to end, levels of priceStep from low to high, split into the volume that hit the
 * bid and the volume that lifted the ask. The level with the most volume is the point of control.
 * A finished bar takes no more trades.
 */
public class FootprintBar {
  private final long startTime, endTime;
  private final Instrument instrument;
  private final float priceStep;
  /** Replaced, never changed, when a level is added, so a list handed out stays as it was. */
  private volatile List<PriceLevel> levels = new ArrayList<>();
  private PriceLevel maxLevel;
  private double totalVolume, askVolume, bidVolume;
  private float open, high, low, close;
  private boolean finished;
  private float largeTickSize;
  private int priceMode;
  private double imbalanceRatio = 3;

  public FootprintBar(long startTime, long endTime, Instrument instrument, float priceStep) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.instrument = instrument;
    this.priceStep = priceStep;
  }

  /** Adds a trade to the level of its price; a finished bar ignores it. */
  public void addTick(Tick tick) {
    if (finished || tick == null) return;
    float price = tick.getPrice();
    boolean first = totalVolume == 0;
    level(price).addTick(tick);
    // Counted as the level counts it: a trade without a size counts 1.
    float size = tick.getVolumeAsFloat();
    if (size <= 0) size = 1;
    totalVolume += size;
    if (tick.isAskTick()) askVolume += size;
    else bidVolume += size;
    if (first) open = high = low = price;
    high = Math.max(high, price);
    low = Math.min(low, price);
    close = price;
  }

  /** The level that holds the price, made when the price is new. */
  private PriceLevel level(float price) {
    float lo = levelLow(price);
    List<PriceLevel> list = levels;
    int a = 0, b = list.size() - 1;
    while (a <= b) {
      int m = (a + b) >>> 1;
      PriceLevel pl = list.get(m);
      if (pl.containsPrice(price)) return pl;
      if (pl.getLow() < lo) a = m + 1;
      else b = m - 1;
    }
    // A price a hair under a level's low (off the tick) goes to that level.
    if (a < list.size() && list.get(a).getLow() == lo) return list.get(a);
    float hi = priceStep > 0 ? round(lo + priceStep) : Math.nextUp(lo);
    PriceLevel pl = createLevel(lo, hi);
    List<PriceLevel> v = new ArrayList<>(list);
    v.add(a, pl);
    levels = v;
    return pl;
  }

  /** Low of the level a price falls in: the price rounded down to the step. */
  private float levelLow(float price) {
    if (priceStep <= 0) return price;
    return round((float) (Math.floor(price / (double) priceStep + 1e-6) * priceStep));
  }

  private float round(float price) {
    return instrument == null ? (float) (Math.round(price * 1e6) / 1e6) : instrument.round(price);
  }

  /** Makes the level of a price range (subclasses keep their own kind of level). */
  protected PriceLevel createLevel(float low, float high) {
    return new PriceLevel(this, low, high);
  }

  /** The levels from the lowest price to the highest. */
  public List<PriceLevel> getLevels() { return levels; }
  public PriceLevel getMaxLevel() { return maxLevel; }
  public void setMaxLevel(PriceLevel level) { maxLevel = level; }

  public Instrument getInstrument() { return instrument; }
  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public float getPriceStep() { return priceStep; }
  public float getOpen() { return open; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getClose() { return close; }
  public float getLastPrice() { return close; }

  public double getTotalVolume() { return totalVolume; }
  public double getTotalAskVolume() { return askVolume; }
  public double getTotalBidVolume() { return bidVolume; }
  public double getTotalDelta() { return askVolume - bidVolume; }

  public boolean isFinished() { return finished; }
  public void setFinished(boolean finished) { this.finished = finished; }

  /** How a level stands for one price: 0 its midpoint, 1 its low. */
  public int getPriceMode() { return priceMode; }
  public void setPriceMode(int priceMode) { this.priceMode = priceMode; }

  /** Trades of at least this size are kept by their level (0: none kept). */
  public float getLargeTickSize() { return largeTickSize; }
  public void setLargeTickSize(float size) { largeTickSize = size; }
  public boolean tracksLargeTicks() { return largeTickSize > 0; }

  /** The bid/ask ratio from which a level counts as an imbalance. */
  public void setImbalanceRatio(double ratio) { imbalanceRatio = ratio; }

  /**
   * The longest run of neighbouring levels that are each an imbalance (one side at least the
   * imbalance ratio of the other side on the diagonal level), of at least depth levels: the
   * indexes of its lowest and highest level, or null when there is none. Of runs of equal length
   * the higher one is taken.
   */
  public int[] getImbalanceRange(int depth) {
    List<PriceLevel> list = levels;
    int[] best = null;
    int start = -1;
    for (int i = 0; i <= list.size(); i++) {
      boolean imb = i < list.size() && (list.get(i).isAskImbalance(imbalanceRatio, 0, false) || list.get(i).isBidImbalance(imbalanceRatio, 0, false));
      if (imb && start < 0) start = i;
      if (!imb && start >= 0) {
        int len = i - start;
        if (len >= Math.max(1, depth) && (best == null || len >= best[1] - best[0] + 1)) best = new int[] {start, i - 1};
        start = -1;
      }
    }
    return best;
  }
}
