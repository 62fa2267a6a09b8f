package app.chartwindow;

import app.chart.ChartView;

/** What a trade action does with the active analysis (its instrument, account, quantity). */
@FunctionalInterface
public interface TradeCommand {
  void exec(ChartView a);
}
