package com.melsanex.platform.ui.draw;

/** A test on the active graph, for the enabled state of an action. */
@FunctionalInterface
public interface GraphPredicate {
  boolean test(ChartPane g);
}
