package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.ChartPane;

import app.chart.ChartView;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart account's filled trades in the chart's instrument (the trade history), each a marker
 * at its bar and price: a green triangle pointing up to the price of a buy, a red one pointing down
 * to the price of a sell. It reads the history each time it paints.
 */
public class TradeMarkers extends Figure {
  private final ChartPane graph;

  public TradeMarkers(ChartPane graph) {
    this.graph = graph;
  }

  /** The trades shown: the chart account's (every account's without one) in the instrument. */
  public List<TradeHistory> getTrades() {
    MWInstrument inst = graph.getInstrument();
    ChartView a = graph.getAnalysis();
    Account acct = a == null ? null : a.getAccount();
    List<TradeHistory> v = new ArrayList<>();
    if (inst == null) return v;
    for (Object o : TradeHistoryDirectory.getAllValid()) {
      TradeHistory t = (TradeHistory) o;
      if (inst.equals(t.getMWInstrument()) && (acct == null || Util.compare(t.getAccountId(), acct.getAccountID()))) v.add(t);
    }
    return v;
  }

  @Override
  public void draw(Graphics2D g, DrawContext ctx) {
    DataSeries s = graph.getDataSeries();
    if (s == null || s.size() == 0) return;
    int r = Math.max(4, Math.min(7, graph.getBarWidth() / 2));
    for (TradeHistory t : getTrades()) {
      if (t.getTime() < s.getStartTime(0)) continue;
      int x = (int) Math.round(graph.timeToX(t.getTime())), y = (int) Math.round(graph.valueToY(t.getPrice()));
      int base = t.isBuy() ? y + 2 * r : y - 2 * r;
      g.setColor(t.isBuy() ? PositionLine.PROFIT : PositionLine.LOSS);
      g.fill(new Polygon(new int[] {x, x - r, x + r}, new int[] {y, base, base}, 3));
    }
  }
}
