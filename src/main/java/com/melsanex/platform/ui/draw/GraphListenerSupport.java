package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;

import event.Tick2;
import listener.GraphListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live ticks of a graph's instrument, passed on to the items that follow them (an anchored
 * VWAP). A figure taken off the graph hears nothing until it is put back.
 */
public class GraphListenerSupport {
  private final Graph graph;
  private final List<GraphListener> listeners = new CopyOnWriteArrayList<>();

  public GraphListenerSupport(Graph graph) {
    this.graph = graph;
  }

  public void addListener(GraphListener l) {
    if (l != null && !listeners.contains(l)) listeners.add(l);
  }

  public void removeListener(GraphListener l) {
    listeners.remove(l);
  }

  public void fireTick(Tick2 tick) {
    for (GraphListener l : listeners) {
      if (l instanceof Figure && !graph.getFigures().contains(l)) continue;
      l.tick(tick);
    }
  }
}
