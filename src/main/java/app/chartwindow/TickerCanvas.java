package app.chartwindow;

import com.melsanex.platform.databean.CustomOrder;

import actions.ActionEntry;

/**
 * The action of an order the user defined (a custom order): it places that order for the active
 * analysis of the chart.
 */
public class TickerCanvas extends ActionEntry {
  public TickerCanvas(WatchListView chart, CustomOrder order, WatchListView target) {
    super(order, e -> {
      if (target.getActiveAnalysis() != null) order.submit(target.getActiveAnalysis());
    });
  }
}
