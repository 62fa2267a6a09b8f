package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;

import javafx.beans.value.ObservableValue;

/**
 * Whether an action on the selection of the active graph can be used: by a test on the graph, by a
 * test that at least one selected figure passes, or by a property key that a selected figure has.
 */
public class FigureEnabledProperty extends GraphSelectedProperty {
  public FigureEnabledProperty(ObservableValue<? extends ChartPane> graphProperty, GraphPredicate test) {
    super(graphProperty, test);
  }

  public FigureEnabledProperty(ObservableValue<? extends ChartPane> graphProperty, FigurePredicate test) {
    super(graphProperty, null);
    setTest(g -> {
      for (Figure f : g.getSelection())
        if (test.test(g, f)) return true;
      return false;
    });
  }

  public FigureEnabledProperty(ObservableValue<? extends ChartPane> graphProperty, String key) {
    this(graphProperty, (g, f) -> f.getInfo().has(key));
  }
}
