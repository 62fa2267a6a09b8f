package event;

import com.melsanex.platform.sdk.common.Tick;

/**
 * A tick as it travels from a service to the tickers and their tick listeners. Ticks sort by time,
 * then by id, so a sorted set of ticks keeps them in trade order.
 */
public abstract class Tick2 implements Tick, Comparable<Tick2> {
  /** The tick itself, as studies read it. */
  public Tick getTick() { return this; }

  /** The trade id given by the exchange, or 0 when it gave none. */
  public long getId() { return 0; }

  @Override
  public int compareTo(Tick2 o) {
    int c = Long.compare(getTime(), o.getTime());
    return c != 0 ? c : Long.compare(getId(), o.getId());
  }
}
