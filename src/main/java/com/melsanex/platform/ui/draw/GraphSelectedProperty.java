package com.melsanex.platform.ui.draw;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

/**
 * A state computed from the active graph: it is tested again whenever the active graph changes,
 * and whenever that graph's selection, figures or settings change. No graph gives false.
 */
public class GraphSelectedProperty extends SimpleBooleanProperty {
  private final ObservableValue<? extends ChartPane> graphProperty;
  private GraphPredicate test;
  private ChartPane graph;
  private final InvalidationListener onChange = o -> update();

  public GraphSelectedProperty(ObservableValue<? extends ChartPane> graphProperty, GraphPredicate test) {
    this.graphProperty = graphProperty;
    this.test = test;
    graphProperty.addListener(o -> follow());
    // The clipboard is shared by every chart: a copy on one enables paste on all.
    FigureActions.clipboardProperty().addListener(new javafx.beans.WeakInvalidationListener(onChange));
    follow();
  }

  protected void setTest(GraphPredicate test) {
    this.test = test;
    update();
  }

  private void follow() {
    if (graph != null) graph.changesProperty().removeListener(onChange);
    graph = graphProperty.getValue();
    if (graph != null) graph.changesProperty().addListener(onChange);
    update();
  }

  public void update() {
    ChartPane g = graph;
    set(g != null && !g.isDestroyed() && test != null && test.test(g));
  }
}
