package listener;

import event.Tick2;

/**
 * Receives the live ticks of a ticker.
 */
public interface GraphListener {
  void tick(Tick2 tick);
}
