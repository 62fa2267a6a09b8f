package com.melsanex.platform.ui.draw;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.ServiceHome;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The trades behind a graph's bars, read from the connected service's history. */
public class GraphDataService {
  private final Graph graph;

  public GraphDataService(Graph graph) {
    this.graph = graph;
  }

  /**
   * Passes each trade from start to end, in time order, to the consumer: those the filter takes
   * (null takes all), and outside the trading session only when extended is true.
   */
  public void forEachTick(long start, long end, Predicate<Tick> filter, boolean extended, Consumer<Tick> consumer) {
    MWInstrument instr = graph.getInstrument();
    if (instr == null || consumer == null) return;
    long to = Math.min(end, System.currentTimeMillis());
    List ticks;
    try {
      ticks = ServiceHome.getHistoricalTicks(instr, start, to);
    } catch (Exception e) {
      Util.log.warning("GraphDataService::forEachTick " + instr.getSymbol() + ": " + e.getMessage());
      return;
    }
    if (ticks == null) return;
    TradingHours hours = extended ? null : instr.getTradingHours();
    for (Object o : ticks) {
      Tick t = (Tick) o;
      if (t.getTime() < start || t.getTime() > end) continue;
      if (hours != null && !hours.isInside(t.getTime(), true)) continue;
      if (filter != null && !filter.test(t)) continue;
      consumer.accept(t);
    }
  }
}
