package app.chartwindow;

/**
 * A window part that places orders for the user (a chart's analysis): the orders it places go out
 * with it as their context, so their errors show over it.
 */
public interface OrderHandler extends OrderContext {
}
