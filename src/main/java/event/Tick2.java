package event;

import com.melsanex.platform.sdk.common.Tick;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A tick as it travels from a service to the tickers and their tick listeners. Ticks sort by time,
 * then by id, so a sorted set of ticks keeps them in trade order.
 */
public abstract class Tick2 implements Tick, Comparable<Tick2> {
  /** The tick itself, as studies read it. */
  public Tick getTick() { return this; }

  /** The trade id given by the exchange, or 0 when it gave none. */
  public long getId() { return 0; }

  /** Order in which ticks were made, to keep apart ticks with the same time and no id. */
  private static final AtomicLong SEQ = new AtomicLong();
  private final long seq = SEQ.getAndIncrement();

  @Override
  public int compareTo(Tick2 o) {
    int c = Long.compare(getTime(), o.getTime());
    if (c != 0) return c;
    c = Long.compare(getId(), o.getId());
    return c != 0 || getId() != 0 ? c : Long.compare(seq, o.seq);
  }
}
