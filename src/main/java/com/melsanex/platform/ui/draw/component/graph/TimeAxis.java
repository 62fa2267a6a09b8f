package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.ScrollTarget;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The time scale of an analysis, shared by its graphs, and the viewport over its bars: bar i
 * covers x from getXOffset() + i * getBarWidth() for one bar width. Scrolling moves the offset,
 * zooming changes the bar width about the right edge of the plot.
 */
public class TimeAxis {
  public static final int MIN_BAR_WIDTH = 1, MAX_BAR_WIDTH = 60;
  private DataSeries series;
  private int barWidth = 8, xOffset, plotWidth = 600, rightSpace = 5;
  private boolean atPresent = true;
  private TimeZone timeZone = TimeZone.getDefault();

  public void setSeries(DataSeries series) {
    this.series = series;
    if (atPresent) xOffset = presentOffset();
  }

  public void setTimeZone(TimeZone timeZone) {
    if (timeZone != null) this.timeZone = timeZone;
  }

  private int size() {
    return series == null ? 0 : series.size();
  }

  /** Follows the plot width; a chart shifted to the present stays there. */
  public void setPlotWidth(int w) {
    if (w == plotWidth || w <= 0) return;
    if (atPresent) {
      plotWidth = w;
      xOffset = presentOffset();
    } else {
      xOffset += w - plotWidth;
      plotWidth = w;
    }
  }

  public int getPlotWidth() {
    return plotWidth;
  }

  public int getBarWidth() {
    return barWidth;
  }

  /** Sets the bar width, keeping the bar at the right edge of the plot where it is. */
  public void setBarWidth(int w) {
    w = Math.max(MIN_BAR_WIDTH, Math.min(MAX_BAR_WIDTH, w));
    if (w == barWidth) return;
    double idx = (plotWidth - xOffset) / (double) barWidth;
    barWidth = w;
    xOffset = (int) Math.round(plotWidth - idx * w);
    if (atPresent) xOffset = presentOffset();
  }

  public int getXOffset() {
    return xOffset;
  }

  public int getRightSpace() {
    return rightSpace;
  }

  public void setRightSpace(int bars) {
    rightSpace = Math.max(0, bars);
    if (atPresent) xOffset = presentOffset();
  }

  /** Where the offset puts the last bar at the right, with the empty space after it. */
  private int presentOffset() {
    return plotWidth - (size() + rightSpace) * barWidth;
  }

  public double indexToX(int i) {
    return xOffset + i * (double) barWidth + barWidth / 2.0;
  }

  public int xToIndex(double x) {
    return (int) Math.floor((x - xOffset) / barWidth);
  }

  /** Milliseconds of one bar, from the last two bars (one minute with fewer). */
  private long barMillis() {
    int n = size();
    if (n >= 2) return Math.max(1, series.getStartTime(n - 1) - series.getStartTime(n - 2));
    return 60000L;
  }

  /** X of the middle of the bar that holds the time; times past the data go on by bar lengths. */
  public double timeToX(long time) {
    int n = size();
    if (n == 0) return plotWidth;
    if (time < series.getStartTime(0)) return indexToX(0) - (series.getStartTime(0) - time) / (double) barMillis() * barWidth;
    int i = series.indexOf(time);
    if (i >= n - 1 && time >= series.getEndTime(n - 1)) return indexToX(n - 1) + (time - series.getStartTime(n - 1)) / (double) barMillis() * barWidth;
    return indexToX(Math.max(i, 0));
  }

  public long xToTime(double x) {
    int n = size(), i = xToIndex(x);
    if (n == 0) return System.currentTimeMillis();
    if (i < 0) return series.getStartTime(0) + i * barMillis();
    if (i >= n) return series.getStartTime(n - 1) + (i - n + 1) * barMillis();
    return series.getStartTime(i);
  }

  public int getFirstVisibleIndex() {
    return Math.max(0, xToIndex(0));
  }

  public int getLastVisibleIndex() {
    return Math.min(size() - 1, xToIndex(plotWidth - 1));
  }

  public int getVisibleBarCount() {
    return Math.max(1, plotWidth / barWidth);
  }

  /** The time at the right edge of the plot. */
  public long getMaxTime() {
    return xToTime(plotWidth - 1);
  }

  /** Moves the view by dx pixels: positive shows later bars. */
  public void scroll(int dx) {
    xOffset -= dx;
    atPresent = xOffset == presentOffset();
  }

  /** True when the view has gone past the present: the last bar is left of its place. */
  public boolean isPastEnd() {
    return xOffset < presentOffset();
  }

  public boolean isAtPresent() {
    return atPresent;
  }

  /** Puts bar i at the target place (null: the middle). */
  public void scrollToIndex(int i, ScrollTarget target) {
    int x = target == ScrollTarget.LEFT ? 0 : target == ScrollTarget.RIGHT ? plotWidth - barWidth : plotWidth / 2;
    xOffset = x - i * barWidth;
    atPresent = xOffset == presentOffset();
  }

  /** Null or RIGHT: the last bar at the right (the present); LEFT: the first bar at the left. */
  public void scrollTo(ScrollTarget target) {
    if (target == null || target == ScrollTarget.RIGHT) {
      xOffset = presentOffset();
      atPresent = true;
    } else if (target == ScrollTarget.LEFT) {
      scrollToIndex(0, ScrollTarget.LEFT);
    } else {
      scrollToIndex(size() / 2, ScrollTarget.CENTER);
    }
  }

  /** Shows as many bars as there are in the time span, ending at the present. */
  public void fitSpan(long millis) {
    int n = size();
    if (n == 0 || millis <= 0) return;
    long from = series.getStartTime(n - 1) - millis;
    int first = Math.max(0, series.indexOf(from));
    int bars = n - first + rightSpace;
    barWidth = Math.max(MIN_BAR_WIDTH, Math.min(MAX_BAR_WIDTH, plotWidth / Math.max(bars, 1)));
    scrollTo(null);
  }

  /** The x of each labelled bar and its label, at least 80 pixels apart. */
  public List<Object[]> getLabels(boolean daily) {
    List<Object[]> labels = new ArrayList<>();
    int n = size();
    if (n == 0) return labels;
    SimpleDateFormat day = new SimpleDateFormat(daily ? "MMM dd" : "MM/dd"), time = new SimpleDateFormat("HH:mm");
    day.setTimeZone(timeZone);
    time.setTimeZone(timeZone);
    int step = Math.max(1, (int) Math.ceil(80.0 / barWidth));
    int first = getFirstVisibleIndex(), last = getLastVisibleIndex();
    String prevDay = null;
    for (int i = first - first % step; i <= last; i += step) {
      if (i < first) continue;
      Date d = new Date(series.getStartTime(i));
      String dd = day.format(d);
      String text = daily ? dd : dd.equals(prevDay) ? time.format(d) : dd + " " + time.format(d);
      prevDay = dd;
      labels.add(new Object[] {indexToX(i), text});
    }
    return labels;
  }

  /** Paints the vertical grid lines at the labelled bars. */
  public void paintGrid(Graphics2D g, Color grid, int height, boolean daily) {
    g.setColor(grid);
    for (Object[] l : getLabels(daily)) {
      int x = (int) (double) (Double) l[0];
      g.drawLine(x, 0, x, height);
    }
  }

  /** Paints the labels in the strip below the plot, from y down. */
  public void paint(Graphics2D g, int y, Color text, boolean daily) {
    FontMetrics fm = g.getFontMetrics();
    g.setColor(text);
    for (Object[] l : getLabels(daily)) {
      int x = (int) (double) (Double) l[0];
      String s = (String) l[1];
      g.drawLine(x, y, x, y + 3);
      g.drawString(s, x - fm.stringWidth(s) / 2, y + 3 + fm.getAscent());
    }
  }
}
