package app.tpo;

import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The TPO (time price opportunity) profile of one session: a block per price range of priceStep,
 * each holding a lettered period for every period of the session in which the price traded. The
 * point of control is the block with the most periods, or with the most volume when the profile
 * tracks volume; the value area is the range around it that holds the given share of the
 * periods (or of the volume). The initial balance and the opening range are the high and low of
 * the first ibRange and orRange periods.
 */
public class TpoProfile {
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private final long startTime, endTime;
  private final int periodMillis;
  private final Instrument instrument;
  private final float priceStep;
  private final int ibRange, orRange;
  private final boolean tracking;
  private long originTime;
  private final NavigableMap<Float, TpoBlock> blocks = new ConcurrentSkipListMap<>();
  private final Set<String> labels = new LinkedHashSet<>();
  private TpoBlock currentBlock, pocBlock;
  private int maxPeriods = 1;
  private double volume;
  private float high = Float.NaN, low = Float.NaN;
  private float ibHigh = Float.NaN, ibLow = Float.NaN, orHigh = Float.NaN, orLow = Float.NaN;

  public TpoProfile(long startTime, long endTime, int periodMillis, Instrument instrument, float priceStep, int ibRange, int orRange, boolean tracking) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.periodMillis = Math.max(1, periodMillis);
    this.instrument = instrument;
    this.priceStep = priceStep;
    this.ibRange = ibRange;
    this.orRange = orRange;
    this.tracking = tracking;
    this.originTime = startTime;
  }

  /** Adds a trade to the block of its price, made when the price range is new. */
  public void addTick(Tick tick) {
    float price = tick.getPrice();
    float lo = blockLow(price);
    TpoBlock b = blocks.get(lo);
    if (b == null) {
      b = new TpoBlock(this, lo, priceStep > 0 ? round(lo + priceStep) : Math.nextUp(lo));
      blocks.put(lo, b);
    }
    b.addTick(tick);
    float size = tick.getVolumeAsFloat();
    volume += size <= 0 ? 1 : size;
    high = Float.isNaN(high) ? price : Math.max(high, price);
    low = Float.isNaN(low) ? price : Math.min(low, price);
    long period = (tick.getTime() - originTime) / periodMillis;
    if (period < ibRange) {
      ibHigh = Float.isNaN(ibHigh) ? price : Math.max(ibHigh, price);
      ibLow = Float.isNaN(ibLow) ? price : Math.min(ibLow, price);
    }
    if (period < orRange) {
      orHigh = Float.isNaN(orHigh) ? price : Math.max(orHigh, price);
      orLow = Float.isNaN(orLow) ? price : Math.min(orLow, price);
    }
  }

  private float blockLow(float price) {
    if (priceStep <= 0) return price;
    return round((float) (Math.floor(price / (double) priceStep + 1e-6) * priceStep));
  }

  private float round(float price) {
    return instrument == null ? (float) (Math.round(price * 1e6) / 1e6) : instrument.round(price);
  }

  /** Letters continue from an earlier part of the same session, which started at the time. */
  public void continueFrom(long originTime) {
    this.originTime = originTime;
  }

  /** The letter of the period that holds the time: A, B, ... Z, a, ... z, then A again. */
  public String createLabel(long time) {
    int idx = (int) Math.floorDiv(time - originTime, (long) periodMillis);
    return String.valueOf(LETTERS.charAt(Math.floorMod(idx, LETTERS.length())));
  }

  public synchronized void registerLabel(String label) {
    labels.add(label);
  }

  /** The letters used so far, in the order first used. */
  public synchronized List<String> getLabels() {
    return new ArrayList<>(labels);
  }

  /** A block reached the most periods yet: it becomes the point of control by periods. */
  public void completeBlock(TpoBlock block) {
    pocBlock = block;
    maxPeriods = block.getPeriodCount() + 1;
  }

  /** The period count at which a block takes over the point of control. */
  public int getMaxPeriods() { return maxPeriods; }

  /** While tracking volume: the block with the most volume. */
  public TpoBlock getCurrentBlock() { return currentBlock; }
  public void setCurrentBlock(TpoBlock block) { currentBlock = block; }
  public boolean isTracking() { return tracking; }

  /** The point of control: by volume while tracking volume, else by periods. */
  public TpoBlock getPointOfControl() {
    return tracking ? currentBlock : pocBlock;
  }

  public long getStartTime() { return startTime; }
  public long getEndTime() { return endTime; }
  public long getOriginTime() { return originTime; }
  public int getPeriodMillis() { return periodMillis; }
  public Instrument getInstrument() { return instrument; }
  public float getPriceStep() { return priceStep; }
  /** How a block stands for one price: 0 its midpoint. */
  public int getRoundingMode() { return 0; }
  public double getVolume() { return volume; }
  public float getHigh() { return high; }
  public float getLow() { return low; }
  public float getIbHigh() { return ibHigh; }
  public float getIbLow() { return ibLow; }
  public float getOrHigh() { return orHigh; }
  public float getOrLow() { return orLow; }

  /** The blocks, lowest price first. */
  public List<TpoBlock> getBlocks() {
    return new ArrayList<>(blocks.values());
  }

  private double weight(TpoBlock b) {
    return tracking ? b.getVolume() : b.getPeriodCount();
  }

  /**
   * The value area: from the point of control, the block above or the block below, whichever
   * holds more (above on a tie), is added until the area holds the share (0 to 1) of all periods
   * (of all volume while tracking volume). {low, high} prices, or null for an empty profile.
   */
  public float[] getValueArea(double share) {
    List<TpoBlock> list = getBlocks();
    TpoBlock poc = getPointOfControl();
    int p = poc == null ? -1 : list.indexOf(poc);
    if (p < 0) return null;
    double total = 0;
    for (TpoBlock b : list) total += weight(b);
    int lo = p, hi = p;
    double sum = weight(poc);
    while (sum < share * total && (lo > 0 || hi < list.size() - 1)) {
      double up = hi < list.size() - 1 ? weight(list.get(hi + 1)) : -1;
      double down = lo > 0 ? weight(list.get(lo - 1)) : -1;
      if (up >= down) sum += weight(list.get(++hi));
      else sum += weight(list.get(--lo));
    }
    return new float[] {list.get(lo).getLow(), list.get(hi).getHigh()};
  }
}
