package com.melsanex.platform.service.rithmic;

/**
 * A depth-by-order event held back while its book or level is being rebuilt, with the arguments
 * of RithmicService.onDbo.
 */
class DboEvent {
  final int type, symbol, exchange;
  final double price, triggerPrice;
  final int size, side, numOrders, priority, priceCode, flags;
  final long date, sequenceId;

  DboEvent(int type, int symbol, int exchange, double price, double triggerPrice, int size, int side,
           int numOrders, int priority, int priceCode, int flags, long date, long sequenceId) {
    this.type = type;
    this.symbol = symbol;
    this.exchange = exchange;
    this.price = price;
    this.triggerPrice = triggerPrice;
    this.size = size;
    this.side = side;
    this.numOrders = numOrders;
    this.priority = priority;
    this.priceCode = priceCode;
    this.flags = flags;
    this.date = date;
    this.sequenceId = sequenceId;
  }
}
