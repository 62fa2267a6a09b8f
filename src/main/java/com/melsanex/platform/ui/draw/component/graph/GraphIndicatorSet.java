package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.ui.draw.Graph;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values that items of a graph publish at its price scale, by key (such as "vwap:id"): each
 * with the indicator that says how its tag and line look.
 */
public class GraphIndicatorSet {
  private final Graph graph;
  private final Map<String, IndicatorInfo> infos = new LinkedHashMap<>();
  private final Map<String, Double> values = new LinkedHashMap<>();

  public GraphIndicatorSet(Graph graph) {
    this.graph = graph;
  }

  public synchronized void add(String key, IndicatorInfo info) {
    infos.put(key, info);
  }

  /**
   * Takes the entry off the scale. Its last value is kept, so an entry put back (a drawing brought
   * back by undo) shows it until a new one is published.
   */
  public synchronized void remove(String key) {
    infos.remove(key);
  }

  /** True while the entry is on the scale. */
  public synchronized boolean contains(String key) {
    return infos.containsKey(key);
  }

  /** The value under the key, or null when none is published. */
  public synchronized Object getValue(String key) {
    return values.get(key);
  }

  public synchronized void setValue(String key, double value) {
    values.put(key, value);
  }

  /**
   * Paints, over the plot, the line of each enabled value that shows one and its tag at the right
   * edge of the plot.
   */
  public synchronized void draw(Graphics2D g) {
    Rectangle r = graph.getPlotBounds();
    MWInstrument instr = graph.getInstrument();
    for (Map.Entry<String, IndicatorInfo> e : infos.entrySet()) {
      IndicatorInfo info = e.getValue();
      Double v = values.get(e.getKey());
      if (info == null || v == null || !info.isEnabled()) continue;
      int y = (int) Math.round(graph.valueToY(v));
      if (y < r.y || y > r.y + r.height) continue;
      Color line = info.getLineColor() != null ? info.getLineColor() : graph.getTheme().LINE;
      if (info.isShowLine()) {
        g.setColor(line);
        g.setStroke(info.getLineStroke());
        g.drawLine(r.x, y, r.x + r.width, y);
      }
      if (!info.isShowLabel()) continue;
      g.setFont(info.getFont());
      FontMetrics fm = g.getFontMetrics();
      String text = instr == null ? String.format("%.2f", v) : instr.formatValue(v.floatValue());
      int w = fm.stringWidth(text) + 8, x = r.x + r.width - w, h = fm.getHeight();
      g.setColor(info.getLabelColor() != null ? info.getLabelColor() : line);
      g.fillRect(x, y - h / 2, w, h);
      if (info.isOutlineEnabled() && info.getOutlineColor() != null) {
        g.setColor(info.getOutlineColor());
        g.drawRect(x, y - h / 2, w - 1, h - 1);
      }
      g.setColor(info.getTextColor() != null ? info.getTextColor() : Color.WHITE);
      g.drawString(text, x + 4, y + fm.getAscent() / 2 - 1);
    }
  }
}
