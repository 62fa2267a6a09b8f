package ticks;

import com.melsanex.platform.sdk.common.Tick;

import java.util.ArrayList;
import java.util.List;

/** Trades kept in the order they came (e.g. the large trades at one price of a bar). */
public class TickList {
  private final List<Tick> ticks = new ArrayList<>();

  public synchronized void add(Tick tick) {
    if (tick != null) ticks.add(tick);
  }

  /** A copy of the trades, oldest first. */
  public synchronized List<Tick> getTicks() {
    return new ArrayList<>(ticks);
  }
}
