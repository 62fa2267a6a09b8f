package app.orderbook;

/**
 * An action of a DOM window, run on its DOM panel.
 */
@FunctionalInterface
public interface DomAction {
  void exec(DOMPanel dom);
}
