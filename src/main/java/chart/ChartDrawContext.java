/*
 * Adapts one chart graph to the drawing interface used by figures. Every query is forwarded to the
 * graph when it is made, so bounds, scaling, bar width, theme and data always reflect the graph's
 * current state. The only state held here is the selection flag.
 */
package chart;

import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Rectangle;

/** The draw context of one graph of a chart: every mapping comes from the graph it belongs to. */
public class ChartDrawContext extends DrawContext {
  private final Graph chart;
  /**
   * The graph sets this around each figure's drawing; isSelected reports it.
   */
  private boolean selected;

  public ChartDrawContext(Graph chart) {
    this.chart = chart;
  }

  public Graph getChart() {
    return chart;
  }

  /** Set by the graph around the drawing of each figure. */
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  @Override
  public Rectangle getBounds() {
    return chart.getPlotBounds();
  }

  @Override
  public int translateTime(long time) {
    // The graph's exact x is rounded to the nearest pixel, e.g. 101.5 becomes 102.
    return (int) Math.round(chart.timeToX(time));
  }

  @Override
  public int translateValue(float value) {
    return (int) Math.round(chart.valueToY(value));
  }

  @Override
  public double translateValueExact(double value) {
    // Left unrounded so figures can draw at sub-pixel positions.
    return chart.valueToY(value);
  }

  @Override
  public int getBarWidth() {
    return chart.getBarWidth();
  }

  @Override
  public int getXOffset() {
    return chart.getTimeAxis().getXOffset();
  }

  @Override
  public DataSeries getDataContext() {
    return chart.getDataSeries();
  }

  @Override
  public ChartTheme getDefaults() {
    return chart.getTheme();
  }

  @Override
  public boolean isSessionOnly() {
    // True when the chart's settings turn extended data off.
    return !chart.getSettings().isExtendedData();
  }

  @Override
  public void showError(String title, String message) {
    chart.showError(title, message);
  }
}
