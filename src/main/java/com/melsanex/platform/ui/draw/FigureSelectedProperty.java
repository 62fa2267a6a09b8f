package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;

import java.util.function.Predicate;

import javafx.beans.value.ObservableValue;

/**
 * The on state of a toggle on the selection: true while a selected figure has the flag set (or
 * passes the test). The action that flips the flag sets it directly too.
 */
public class FigureSelectedProperty extends GraphSelectedProperty {
  public FigureSelectedProperty(ObservableValue<? extends ChartPane> graphProperty, Predicate<Figure> test) {
    super(graphProperty, null);
    setTest(g -> {
      for (Figure f : g.getSelection())
        if (test.test(f)) return true;
      return false;
    });
  }

  public FigureSelectedProperty(ObservableValue<? extends ChartPane> graphProperty, String key) {
    this(graphProperty, f -> f.getInfo().getBoolean(key));
  }
}
