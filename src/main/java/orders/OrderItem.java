package orders;

import com.melsanex.platform.databean.MWOrder;

import core.ItemData;

/**
 * The item data of an order drawn on a chart: the order itself. The order is dropped when the
 * drawing goes away.
 */
public class OrderItem extends ItemData {
  private MWOrder order;

  public OrderItem(MWOrder order) {
    super("ORDER");
    this.order = order;
  }

  public MWOrder getOrder() {
    return order;
  }

  public void destroy() {
    order = null;
  }
}
