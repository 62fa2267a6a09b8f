package app.orderbook;

import com.melsanex.platform.databean.MWOrder;

import javafx.scene.Node;

/**
 * Decides whether a trade-panel widget is enabled, from the order picked, the position and whether
 * orders are working. Kept in the node's properties under "DISABLE_ACTION".
 */
@FunctionalInterface
public interface DisableHandler {
  void onDisable(Node node, MWOrder selectedOrder, float position, boolean hasOrders);
}
