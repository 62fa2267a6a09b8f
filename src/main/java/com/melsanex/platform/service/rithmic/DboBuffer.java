/*
 * Holds depth-by-order events queued for later delivery, along with a sequence number that starts
 * at -1, a creation time and the depth book and level it is tied to, and replays the queued events
 * on request.
 */
package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;

import java.util.ArrayList;
import java.util.List;

class DboBuffer {
  int sequence = -1;
  long createdAt = System.currentTimeMillis();
  List<DboEvent> pendingDbos = new ArrayList();
  DepthBook depthSubscription;
  DepthLevel depthLevelSubscription;

  /** Replays the buffered depth-by-order events on the service and clears the buffer. */
  void flushDbos(RithmicService service) {
    for(DboEvent e : pendingDbos) {
      service.onDbo(e.type, e.symbol, e.exchange, e.price, e.triggerPrice, e.size, e.side, e.numOrders, e.priority, e.priceCode, e.flags, e.date, e.sequenceId);
    }
    // Clearing happens only after the loop, so the events are delivered in insertion order and a
    // second flush replays nothing; adding to the list while the loop runs would make the iterator
    // fail.
    pendingDbos.clear();
  }
}
