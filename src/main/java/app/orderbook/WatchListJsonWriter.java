package app.orderbook;

/**
 * An action of an order-book window, run on its order-book panel when the action fires.
 */
@FunctionalInterface
public interface WatchListJsonWriter {
  void exec(OrderBookPanel panel);
}
