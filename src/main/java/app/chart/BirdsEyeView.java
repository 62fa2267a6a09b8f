/*
 * Draws a ChartPane's whole data series into a fixed 50-pixel strip as an off-screen AWT image and
 * shows it through an ImageView. Width and height changes call repaint, which queues one render on
 * the FX thread. render fills the background and top border, then paint puts all bars on one
 * vertical scale, draws one column per pixel, shades the bars the chart shows and writes the end
 * dates. Presses and drags map x back to a bar index and move the chart there.
 */
package app.chart;

import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import event.Bar;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;

/**
 * The bird's-eye view under a chart (the analysis's "birdsEyeView"): the whole series in a strip,
 * as a line of closes (the chart settings' "birdsEyeLines") or as each column's high-low range,
 * the bars the chart shows marked, and the first and last bar's dates in the bird's-eye font. A
 * press or drag in it centres the chart on the bar under the mouse.
 */
public class BirdsEyeView extends Region {
  private final ChartPane graph;
  private final ImageView view = new ImageView();
  /**
   * True while a repaint is queued; later calls before it runs are dropped, so a burst of resizes
   * renders once.
   */
  private boolean pending;

  public BirdsEyeView(ChartPane graph) {
    this.graph = graph;
    getChildren().add(view);
    setMinHeight(50);
    setPrefHeight(50);
    setMaxHeight(50);
    widthProperty().addListener(o -> repaint());
    heightProperty().addListener(o -> repaint());
    setOnMousePressed(e -> moveTo(e.getX()));
    setOnMouseDragged(e -> moveTo(e.getX()));
  }

  /** Centres the chart on the bar at x. */
  private void moveTo(double x) {
    DataSeries s = graph.getDataSeries();
    if (s == null || s.size() == 0 || getWidth() <= 0) return;
    // x maps proportionally to a bar and is clamped to [0, size-1]; with 500 bars in a 250-pixel
    // strip, x=100 gives 100*500/250 = 200.
    int i = (int) Math.max(0, Math.min(s.size() - 1, x * s.size() / getWidth()));
    graph.gotoTime(s.getStartTime(i), null);
  }

  /** Paints again, once, on the FX thread. */
  public void repaint() {
    if (pending) return;
    pending = true;
    Platform.runLater(() -> {
      // Cleared before rendering, so a request made after this point queues a fresh render.
      pending = false;
      view.setImage(SwingFXUtils.toFXImage(render(), null));
    });
  }

  /** The strip as an image of its size. */
  public BufferedImage render() {
    // Each side is at least 1 pixel, because BufferedImage rejects a zero size, as before the
    // region is laid out.
    int w = Math.max(1, (int) getWidth()), h = Math.max(1, (int) getHeight());
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      ChartTheme theme = graph.getTheme();
      g.setColor(theme.BACKGROUND);
      g.fillRect(0, 0, w, h);
      g.setColor(theme.LINE);
      g.drawLine(0, 0, w, 0);
      DataSeries s = graph.getDataSeries();
      if (s != null && s.size() > 0) paint(g, s, w, h, theme);
    } finally {
      g.dispose();
    }
    return img;
  }

  private void paint(Graphics2D g, DataSeries s, int w, int h, ChartTheme theme) {
    int n = s.size();
    // A first pass over every bar finds the series low and high, so all columns share one vertical
    // scale.
    double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
    for (int i = 0; i < n; i++) {
      Bar b = s.getBar(i);
      lo = Math.min(lo, b.getLow());
      hi = Math.max(hi, b.getHigh());
    }
    // The range has a floor of 1e-9 so a flat series does not divide by zero; 3 pixels stay free
    // above and below.
    double range = Math.max(hi - lo, 1e-9), top = 3, height = h - 6;
    Color c = theme.LINE;
    TimeAxis t = graph.getTimeAxis();
    int first = t.getFirstVisibleIndex(), last = t.getLastVisibleIndex();
    if (last >= first) {
      // The visible bars map to pixels the same way and are at least 2 pixels wide; with n=500,
      // w=250, bars 400 to 449 give x0=200 and x1=max(202, 225)=225.
      int x0 = first * w / n, x1 = Math.max(x0 + 2, (last + 1) * w / n);
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 45));
      g.fillRect(x0, 1, x1 - x0, h - 1);
      g.setColor(c);
      g.drawRect(x0, 1, x1 - x0 - 1, h - 2);
    }
    boolean lines = AppSettings.getChartSettings().is("birdsEyeLines");
    Path2D.Double line = new Path2D.Double();
    g.setColor(theme.isDark() ? new Color(90, 160, 255) : new Color(30, 90, 200));
    for (int x = 0; x < w; x++) {
      // Column x covers bars a to b-1; with n=500, w=250, x=10 that is bars 20 and 21. When bars
      // are fewer than pixels, b=a+1 keeps one bar per column.
      int a = x * n / w, b = Math.min(n, Math.max(a + 1, (x + 1) * n / w));
      if (a >= n) break;
      double l = Double.MAX_VALUE, hg = -Double.MAX_VALUE;
      for (int i = a; i < b; i++) {
        l = Math.min(l, s.getBar(i).getLow());
        hg = Math.max(hg, s.getBar(i).getHigh());
      }
      // The line mode plots the column's last close, measured down from the series high.
      double y = top + (hi - s.getBar(b - 1).getClose()) / range * height;
      if (!lines) g.drawLine(x, (int) (top + (hi - hg) / range * height), x, (int) (top + (hi - l) / range * height));
      else if (line.getCurrentPoint() == null) line.moveTo(x, y);
      else line.lineTo(x, y);
    }
    if (lines) g.draw(line);
    g.setFont(AppIdentity.getFont("birdsEye", new Font(Font.SANS_SERIF, Font.PLAIN, 10)));
    FontMetrics fm = g.getFontMetrics();
    // The dates follow the chart's time zone when it has settings, else the default zone.
    SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy HH:mm");
    if (graph.getSettings() != null) f.setTimeZone(graph.getSettings().getTimeZone());
    String from = f.format(new Date(s.getStartTime(0))), to = f.format(new Date(s.getStartTime(n - 1)));
    g.setColor(c);
    g.drawString(from, 3, h - 3);
    g.drawString(to, w - 3 - fm.stringWidth(to), h - 3);
  }
}
