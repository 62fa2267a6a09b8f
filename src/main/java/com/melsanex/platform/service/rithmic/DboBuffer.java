package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds depth-by-order events until they are replayed on the service. createdAt is the
 * construction time.
 */
class DboBuffer {
  int sequence = -1;
  long createdAt = System.currentTimeMillis();
  List<DboEvent> pendingDbos = new ArrayList();
  DepthBook tickerSubscription;
  DepthLevel depthSubscription;

  /** Replays the buffered depth-by-order events on the service and clears the buffer. */
  void flushDbos(RithmicService service) {
    // Events replay in the order they were buffered. The list is cleared afterward, so a second
    // flush replays nothing.
    for(DboEvent e : pendingDbos) {
      service.onDbo(e.symbol, e.exchange, e.orderId, e.price, e.size, e.side, e.updateType, e.priority, e.sourceSeconds, e.sourceMicros, e.sourceNanos, e.seconds, e.micros);
    }
    pendingDbos.clear();
  }
}
