package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;

/** A test on one selected figure of the active graph. */
@FunctionalInterface
public interface FigurePredicate {
  boolean test(ChartPane g, Figure f);
}
