package com.melsanex.platform.ui.draw;

import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.component.graph.AlertLine;
import com.melsanex.platform.ui.draw.component.graph.OrderProxy;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import app.chart.ChartView;
import app.settings.ChartSettings2;
import event.Bar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;

import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * The price graph of an analysis: its bars, drawn as the settings' bar type says, the grid, the
 * time scale below, and the cross hair with the cursor data. Dragging the plot scrolls it in time
 * (and in price, with auto scale off); dragging the price scale zooms it; the wheel zooms in time.
 */
public class ChartPane extends Graph {
  public static final Color UP = new Color(38, 166, 91), DOWN = new Color(214, 69, 65);

  /** The orders, position and alerts shown on the graph. */
  private final TradeOverlay trading = new TradeOverlay(this);
  /** The price where the mouse last was on the plot: where the chart's trade actions place orders. */
  private double mousePrice = Double.NaN;

  public ChartPane(ChartView analysis) {
    super(analysis);
    addEventHandler(MouseEvent.MOUSE_MOVED, this::trackMouse);
    addEventHandler(MouseEvent.MOUSE_PRESSED, this::trackMouse);
  }

  private void trackMouse(MouseEvent e) {
    Rectangle plot = getPlotBounds();
    if (plot.contains(e.getX(), e.getY()) || (e.getX() > plot.x + plot.width && e.getY() < plot.y + plot.height)) mousePrice = yToValue(e.getY());
  }

  /** The price (to the tick) where the mouse last was on the plot or the price scale, NaN before. */
  public double getMousePrice() {
    return Double.isNaN(mousePrice) ? mousePrice : roundPrice(mousePrice);
  }

  public void setMousePrice(double price) {
    mousePrice = price;
  }

  // ---- trading: orders, the position and alerts

  public TradeOverlay getTrading() {
    return trading;
  }

  public List<OrderProxy> getOrderProxies() {
    return trading.getOrderProxies();
  }

  public OrderProxy findOrderProxy(String orderId) {
    return trading.findOrderProxy(orderId);
  }

  /** Makes the order lines match the orders of the chart's account and instrument. */
  public void refreshOrders() {
    trading.refreshOrders();
  }

  public void updateOrderLayout() {
    trading.updateOrderLayout();
  }

  /** Fits the price scale again (an order moved) and repaints, on the FX thread. */
  public void updateScale() {
    if (Platform.isFxApplicationThread()) priceAxis.update();
    else Platform.runLater(priceAxis::update);
  }

  public double getY(float price) {
    return valueToY(price);
  }

  /** A price alert at the price; source names the drawing it is on (null: none). */
  public AlertLine createAlert(double price, String source) {
    return trading.createAlert(price, source);
  }

  public void cancelAlert(AlertLine alert) {
    trading.cancelAlert(alert);
  }

  /** Cancels every alert of the chart. */
  public void cancelAlerts() {
    trading.cancelAlerts();
  }

  @Override
  public void destroy() {
    trading.destroy();
    super.destroy();
  }

  // ---- navigation

  public void setBarWidth(int w) {
    getTimeAxis().setBarWidth(w);
    priceAxis.update();
  }

  public void zoomIn() {
    setBarWidth(getBarWidth() + Math.max(1, getBarWidth() / 4));
  }

  public void zoomOut() {
    setBarWidth(getBarWidth() - Math.max(1, getBarWidth() / 5));
  }

  /** Moves the view by pixels: dx positive shows later bars, dy positive moves the prices down. */
  public void scroll(int dx, int dy) {
    if (dx != 0 && (analysis == null || !analysis.isLockScroll())) getTimeAxis().scroll(dx);
    if (dy != 0 && !priceAxis.isAutoScale()) priceAxis.shift(dy);
    priceAxis.update();
  }

  public void scrollTo(ScrollTarget target) {
    getTimeAxis().scrollTo(target);
    priceAxis.update();
  }

  public boolean isPastEnd() {
    return getTimeAxis().isPastEnd();
  }

  public void shiftToPresent() {
    scrollTo(null);
  }

  /** Scrolls to the bar that holds the time, putting it at the target (null: the middle). */
  public void gotoTime(long time, ScrollTarget target) {
    DataSeries s = getDataSeries();
    if (s == null || s.size() == 0) return;
    getTimeAxis().scrollToIndex(Math.max(0, s.indexOf(time)), target);
    priceAxis.update();
  }

  /** Turns auto scale on and fits the prices to the visible bars. */
  public void autoScale() {
    ChartSettings2 s = getSettings();
    if (s != null && !s.isAutoScale()) s.setAutoScale(true);
    priceAxis.update();
  }

  /** Puts back the default empty space right of the last bar and shows the present. */
  public void resetSpace() {
    getTimeAxis().setRightSpace(5);
    scrollTo(null);
  }

  /** Saves the analysis; an untitled one asks for a name first. */
  public void save() {
    if (analysis == null) return;
    if (analysis.isUntitled()) new dialogs.SaveAsDialog(this).show();
    else analysis.save();
  }

  // ---- painting

  private boolean isDaily() {
    return getBarSize() != null && getBarSize().getIntervalMinutes() >= 1440;
  }

  @Override
  protected void paint(Graphics2D g) {
    Rectangle plot = getPlotBounds();
    getTimeAxis().setPlotWidth(plot.width);
    super.paint(g);
    ChartTheme theme = getTheme();
    g.setColor(theme.BACKGROUND);
    g.fillRect(0, plot.height, (int) getWidth(), TIME_AXIS_HEIGHT);
    g.setColor(theme.LINE);
    g.drawLine(0, plot.height, plot.width, plot.height);
    getTimeAxis().paint(g, plot.height, theme.LINE, isDaily());
    if (mouse != null && plot.contains(mouse.getX(), mouse.getY())) paintCursor(g, plot, theme);
    if (analysis != null) analysis.painted();
  }

  @Override
  protected void paintContent(Graphics2D g) {
    ChartTheme theme = getTheme();
    ChartSettings2 s = getSettings();
    Rectangle plot = getPlotBounds();
    Color grid = new Color(theme.LINE.getRed(), theme.LINE.getGreen(), theme.LINE.getBlue(), 40);
    if (s != null && s.isShowGrid()) {
      priceAxis.paintGrid(g, grid);
      getTimeAxis().paintGrid(g, grid, plot.height, isDaily());
    }
    paintWatermark(g, plot, theme);
    DataSeries series = getDataSeries();
    if (series == null || series.size() == 0) return;
    TimeAxis t = getTimeAxis();
    int bw = t.getBarWidth(), type = s == null ? ChartSettings2.CANDLE : s.getBarType();
    int body = Math.max(1, (int) Math.round(bw * 0.7));
    if (s != null && s.getBoolean("showVolume")) paintVolume(g, series, t, plot, body);
    Path2D.Double line = new Path2D.Double();
    for (int i = t.getFirstVisibleIndex(); i <= t.getLastVisibleIndex(); i++) {
      Bar b = series.getDisplayBar(i);
      int cx = (int) Math.round(t.indexToX(i));
      int yo = (int) Math.round(valueToY(b.getOpen())), yh = (int) Math.round(valueToY(b.getHigh()));
      int yl = (int) Math.round(valueToY(b.getLow())), yc = (int) Math.round(valueToY(b.getClose()));
      boolean up = b.getClose() >= b.getOpen();
      if (type == ChartSettings2.LINE) {
        if (line.getCurrentPoint() == null) line.moveTo(cx, yc);
        else line.lineTo(cx, yc);
        continue;
      }
      g.setColor(up ? UP : DOWN);
      if (type == ChartSettings2.OHLC) {
        g.drawLine(cx, yh, cx, yl);
        g.drawLine(cx - body / 2, yo, cx, yo);
        g.drawLine(cx, yc, cx + body / 2, yc);
      } else {
        if (type != ChartSettings2.FLATSTICK) g.drawLine(cx, yh, cx, yl);
        g.fillRect(cx - body / 2, Math.min(yo, yc), body, Math.max(1, Math.abs(yo - yc)));
      }
    }
    if (type == ChartSettings2.LINE) {
      g.setColor(theme.isDark() ? new Color(90, 160, 255) : new Color(30, 90, 200));
      g.setStroke(new BasicStroke(1.5f));
      g.draw(line);
    }
    Bar last = series.getDisplayBar(series.size() - 1);
    int y = (int) Math.round(valueToY(last.getClose()));
    g.setColor(new Color(theme.LINE.getRed(), theme.LINE.getGreen(), theme.LINE.getBlue(), 90));
    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
    g.drawLine(plot.x, y, plot.x + plot.width, y);
  }

  /** Volume bars along the bottom fifth of the plot, the highest visible one the full height. */
  private void paintVolume(Graphics2D g, DataSeries series, TimeAxis t, Rectangle plot, int body) {
    double max = 0;
    for (int i = t.getFirstVisibleIndex(); i <= t.getLastVisibleIndex(); i++) max = Math.max(max, series.getBar(i).getVolume());
    if (max <= 0) return;
    int h = plot.height / 5, bottom = plot.y + plot.height;
    for (int i = t.getFirstVisibleIndex(); i <= t.getLastVisibleIndex(); i++) {
      Bar b = series.getBar(i);
      int vh = (int) Math.round(b.getVolume() / max * h);
      Color c = b.getClose() >= b.getOpen() ? UP : DOWN;
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 70));
      g.fillRect((int) Math.round(t.indexToX(i)) - body / 2, bottom - vh, body, vh);
    }
  }

  /** The symbol and bar size, faint, behind the bars. */
  private void paintWatermark(Graphics2D g, Rectangle plot, ChartTheme theme) {
    MWInstrument i = getInstrument();
    if (i == null) return;
    String text = i.getSymbol() + (getBarSize() == null ? "" : "  " + getBarSize().getLabel());
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
    g.setColor(new Color(theme.LINE.getRed(), theme.LINE.getGreen(), theme.LINE.getBlue(), 28));
    FontMetrics fm = g.getFontMetrics();
    g.drawString(text, plot.x + (plot.width - fm.stringWidth(text)) / 2, plot.y + plot.height / 2);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
  }

  @Override
  protected boolean isCursorShown() {
    ChartSettings2 s = getSettings();
    return (analysis != null && analysis.isCrossHair()) || (s != null && s.isCursorData());
  }

  /** The cross hair through the mouse, and the data of the bar under it. */
  private void paintCursor(Graphics2D g, Rectangle plot, ChartTheme theme) {
    int mx = (int) mouse.getX(), my = (int) mouse.getY();
    FontMetrics fm = g.getFontMetrics();
    if (analysis != null && analysis.isCrossHair()) {
      g.setColor(theme.LINE);
      g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
      g.drawLine(plot.x, my, plot.x + plot.width, my);
      g.drawLine(mx, plot.y, mx, plot.y + plot.height);
      g.setStroke(new BasicStroke(1f));
      MWInstrument i = getInstrument();
      String price = i == null ? String.format("%.2f", yToValue(my)) : i.formatValue((float) yToValue(my));
      g.fillRect(plot.x + plot.width + 1, my - fm.getHeight() / 2, AXIS_WIDTH - 1, fm.getHeight());
      g.setColor(theme.BACKGROUND);
      g.drawString(price, plot.x + plot.width + 5, my + fm.getAscent() / 2 - 1);
    }
    ChartSettings2 s = getSettings();
    Bar b = getBarAtX(mx);
    if (s == null || !s.isCursorData() || b == null) return;
    int idx = getDataSeries().indexOf(b.getStartTime());
    Bar d = getDataSeries().getDisplayBar(idx);
    SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    f.setTimeZone(s.getTimeZone());
    MWInstrument i = getInstrument();
    String[] rows = {f.format(new Date(d.getStartTime())), "O " + fmt(i, d.getOpen()), "H " + fmt(i, d.getHigh()),
        "L " + fmt(i, d.getLow()), "C " + fmt(i, d.getClose()), "V " + AllowedOptionRegistry.formatQuantity(d.getVolume(), i)};
    int w = 0;
    for (String r : rows) w = Math.max(w, fm.stringWidth(r));
    g.setColor(new Color(theme.BACKGROUND.getRed(), theme.BACKGROUND.getGreen(), theme.BACKGROUND.getBlue(), 220));
    g.fillRect(plot.x + 4, plot.y + 4, w + 10, rows.length * fm.getHeight() + 6);
    g.setColor(theme.LINE);
    g.drawRect(plot.x + 4, plot.y + 4, w + 10, rows.length * fm.getHeight() + 6);
    for (int k = 0; k < rows.length; k++) g.drawString(rows[k], plot.x + 9, plot.y + 7 + fm.getAscent() + k * fm.getHeight());
  }

  private static String fmt(MWInstrument i, double v) {
    return i == null ? String.format("%.2f", v) : i.formatValue((float) v);
  }

  // ---- mouse

  @Override
  protected void dragged(double dx, double dy, MouseEvent e) {
    Rectangle plot = getPlotBounds();
    if (e.getX() > plot.x + plot.width) {
      priceAxis.scale(Math.pow(1.01, dy));
      return;
    }
    scroll((int) Math.round(-dx), (int) Math.round(dy));
  }

  @Override
  protected void scrolled(ScrollEvent e) {
    if (e.getDeltaY() == 0) return;
    if (e.isShortcutDown() || e.isShiftDown()) scroll((int) Math.round(-e.getDeltaY()), 0);
    else if (e.getDeltaY() > 0) zoomIn();
    else zoomOut();
  }

  @Override
  protected void buildContextMenu(ContextMenu menu, Point p) {
    if (analysis != null) analysis.buildContextMenu(menu);
  }
}
