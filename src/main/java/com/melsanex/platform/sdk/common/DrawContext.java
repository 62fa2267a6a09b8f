package com.melsanex.platform.sdk.common;

import com.melsanex.platform.common.themes.ChartTheme;

import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * What a figure needs to know while it is laid out and drawn: the plot bounds, how times and
 * values map to pixels, the bar width, the data it draws from and the chart's colours. The graph
 * fills one in before each paint.
 */
public abstract class DrawContext {
  /** The plot area, in graph pixels. */
  public abstract Rectangle getBounds();

  /** X of the middle of the bar that holds the time. */
  public abstract int translateTime(long time);

  /** Y of a value on the price scale. */
  public abstract int translateValue(float value);

  public abstract double translateValueExact(double value);

  public Point2D translate(long time, double value) {
    return new Point2D.Double(translateTime(time), translateValueExact(value));
  }

  /** Width of one bar, in pixels. */
  public abstract int getBarWidth();

  /** X of the left edge of bar 0: bar i starts at getXOffset() + i * getBarWidth(). */
  public abstract int getXOffset();

  /** Height, in pixels, of one price tick of the instrument. */
  public double getTickHeight() {
    DataSeries s = getDataContext();
    if (s == null || s.getInstrument() == null) return 1;
    double tick = s.getTickSize();
    return Math.abs(translateValueExact(0) - translateValueExact(tick));
  }

  /** The bars being drawn. */
  public abstract DataSeries getDataContext();

  /** The chart's colours. */
  public abstract ChartTheme getDefaults();

  /** True while the figure being drawn is selected. */
  public abstract boolean isSelected();

  /** True when the chart shows the trading session only, not the extended hours. */
  public abstract boolean isSessionOnly();

  /** Shows an error message over the chart's window. */
  public abstract void showError(String title, String message);
}
