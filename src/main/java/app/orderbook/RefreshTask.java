package app.orderbook;

import com.melsanex.common.AsyncRunner;
import com.melsanex.platform.databean.cell.UIUpdater;

/**
 * Ends the highlights of an order book's rows that have been shown long enough, a few times a
 * second while the panel lives.
 */
class RefreshTask implements Runnable {
  static final long INTERVAL_MS = 250;

  private final OrderBookPanel panel;

  RefreshTask(OrderBookPanel panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    if (panel.destroyed) return;
    UIUpdater.post(panel.highlightTask);
    AsyncRunner.schedule(this, INTERVAL_MS);
  }
}
