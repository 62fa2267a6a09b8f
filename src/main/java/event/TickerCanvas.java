package event;

/**
 * A trade tick: price, size and time of one trade, its side, and the bid and ask when it was
 * printed (here the trade price on both sides until a subclass keeps the real quotes).
 */
public class TickerCanvas extends Tick2 {
  private float price, size;
  private long time;
  private boolean askTick;

  public TickerCanvas(float price, float size, long time) {
    this.price = price;
    this.size = size;
    this.time = time;
  }

  @Override public float getPrice() { return price; }
  @Override public long getTime() { return time; }
  @Override public float getVolumeAsFloat() { return size; }
  @Override public boolean isAskTick() { return askTick; }
  public void setAskTick(boolean askTick) { this.askTick = askTick; }

  public float getAskPrice() { return price; }
  public float getBidPrice() { return price; }

  /** A stale tick was rebuilt from history rather than received live. */
  public boolean isStale() { return false; }

  /** Takes the side of another tick, e.g. the last one seen when this one carries none. */
  public void copyFrom(Tick2 t) {
    if (t != null) askTick = t.isAskTick();
  }

  @Override
  public String toString() {
    return "Tick[" + time + " " + price + " x " + size + (askTick ? " ask" : " bid") + "]";
  }
}
