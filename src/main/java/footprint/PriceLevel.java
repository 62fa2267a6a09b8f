/*
 * Accumulates tick volume for one price band of a footprint bar, split into ask and bid sides. As
 * ticks arrive it keeps the bar's max-volume level pointer current, and it can keep large ticks
 * for each side. Neighbour levels are found by position in the bar's level list. The imbalance
 * tests compare this level's volume on one side with the opposite side of an adjacent level.
 */
package footprint;

import com.melsanex.platform.sdk.common.Tick;

import java.util.Collections;

import ticks.TickList;

public class PriceLevel
{
  private FootprintBar bar;
  private float low;
  private float high;
  
  public PriceLevel(FootprintBar bar, float low, float high)
  {
    this.bar = bar;
    this.low = low;
    this.high = high;
  }
  
  public boolean containsPrice(float price)
  {
    // Half-open band: a price equal to high belongs to the next band up.
    return (price < high && price >= low);
  }
  
  /**
   * Identity comparison with the bar's current max level.
   */
  public boolean isMaxVolume() { return bar.getMaxLevel() == this; }
  public FootprintBar getBar() { return bar; }
  private PriceLevel nextLevel()
  {
    updateIndex();
    if (index < 0) return null;
    java.util.List<PriceLevel> list = bar.getLevels();
    // Returns null for the last level, and for a level not found in the list.
    if (index >= list.size()-1) return null;
    return list.get(index+1);
  }

  private PriceLevel previousLevel()
  {
    updateIndex();
    if (index <= 0) return null;
    java.util.List<PriceLevel> list = bar.getLevels();
    return list.get(index-1);
  }

  /**
   * Requires bid volume above zero and a next level. With diff on, bid minus the next level's ask
   * must reach diffVal. When the next ask is zero, the ratio test is skipped. Example: bid 300,
   * next ask 100, ratio 3 gives 3.0, which passes.
   */
  public boolean isAskImbalance(double ratio, int diffVal, boolean diff)
  {
    if (bidVolume <= 0) return false;
    PriceLevel nxtLevel = nextLevel();
    if (nxtLevel == null) return false;
    boolean ok = !diff || bidVolume-nxtLevel.getAskVolume() >= diffVal;
    if (nxtLevel.getAskVolume() == 0) return ok;
    if (bidVolume/nxtLevel.getAskVolume() < ratio) return false;
    return ok;
  }
  
  /**
   * Mirror of the ask test: ask volume against the previous level's bid. A previous bid of zero or
   * less skips the ratio test.
   */
  public boolean isBidImbalance(double ratio, int diffVal, boolean diff)
  {
    if (askVolume <= 0) return false;
    PriceLevel prevLevel = previousLevel();
    if (prevLevel == null) return false;
    boolean ok = !diff || askVolume-prevLevel.getBidVolume() >= diffVal;
    if (prevLevel.getBidVolume() <= 0) return ok;
    if (askVolume/prevLevel.getBidVolume() < ratio) return false;
    return ok;
  }

  
  public float getLow() { return low; }
  public float getHigh() { return high; }
  public float getMidPrice() 
  {
    // Price mode 1 uses the band's low; any other mode uses the instrument-rounded midpoint.
    if (bar.getPriceMode() == 1) return low;
    return  bar.getInstrument().round((low+high)/2f); 
  }
  
  /**
   * Adds volumes only; large-tick lists and the bar's max level are left unchanged.
   */
  void merge(PriceLevel o)
  {
    this.totalVolume += o.totalVolume;
    this.askVolume += o.askVolume;
    this.bidVolume += o.bidVolume;
  }
  
  void addTick(Tick tick)
  {
    float size = tick.getVolumeAsFloat();
    // A tick with non-positive volume counts as 1, so every tick adds volume.
    if (size <= 0) size = 1;
    totalVolume += size;
    boolean ask = tick.isAskTick();
    if (ask)
      askVolume += size;
    else
      bidVolume += size;

    // Large ticks are stored per side, in lists created on first use.
    if (bar.tracksLargeTicks() && size >= bar.getLargeTickSize())
    {
      if (ask)
      {
        if (askTicks == null) askTicks = new TickList();
        askTicks.add(tick);
      }
      else
      {
        if (bidTicks == null) bidTicks = new TickList();
        bidTicks.add(tick);
      }
    }
    PriceLevel pl = bar.getMaxLevel();
    if (pl == this) return;
    // Replaces the max level only on strictly greater volume, so a tie keeps the earlier level.
    if (pl == null || pl.getTotalVolume() < totalVolume)
    {
      bar.setMaxLevel(this);
    }
  }
  
  public double getTotalVolume() { return totalVolume; }
  public double getAskVolume() { return askVolume; }
  public double getBidVolume() { return bidVolume; }
  public double getDelta() { return askVolume-bidVolume; }
  /**
   * Returns the shared immutable empty list when no large ticks were recorded.
   */
  public java.util.List<Tick> getAskTicks() { return askTicks == null ? Collections.EMPTY_LIST : askTicks.getTicks(); }
  public java.util.List<Tick> getBidTicks() { return bidTicks == null ? Collections.EMPTY_LIST : bidTicks.getTicks(); }

  private void updateIndex()
  {
    java.util.List<PriceLevel> list = bar.getLevels();
    int sz = list.size();
    // The indexOf scan reruns only when the list size differs from the cached size.
    if (sz != cachedSize)
    {
      cachedSize = sz;
      index = list.indexOf(this);
    }
  }

  private double totalVolume = 0, askVolume = 0, bidVolume = 0;
  /**
   * A cachedSize of -1 forces the first updateIndex call to scan the list.
   */
  private int cachedSize = -1, index = -1;
  private TickList bidTicks, askTicks;
}
