package com.melsanex.platform.service.rithmic;

import com.melsanex.platform.databean.MWInstrument;

/**
 * A depth-by-order row whose shown size drifted from the reported size: it is rebuilt when it has
 * stayed out of range long enough. key is "symbol:exchange:price"; timestamp is when it first
 * went out of range.
 */
class PendingDboRow {
  final String key;
  final MWInstrument instrument;
  final float price;
  final long timestamp;

  PendingDboRow(String key, MWInstrument instrument, float price, long timestamp) {
    this.key = key;
    this.instrument = instrument;
    this.price = price;
    this.timestamp = timestamp;
  }
}
