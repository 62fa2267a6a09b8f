package app.chartwindow;

/**
 * A place orders are placed from (a chart, a DOM, a watch-list tile, the ticker tape): errors of
 * the orders it places are shown over it.
 */
public interface OrderContext {
}
