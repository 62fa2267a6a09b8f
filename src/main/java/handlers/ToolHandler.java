package handlers;

import app.chartwindow.WatchListView;
import app.vwap.VwapComponent;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.ui.draw.DrawEvent;
import com.melsanex.platform.ui.draw.DrawListener;
import com.melsanex.platform.ui.draw.DrawSource;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import actions.ActionKey;
import harmonic.HarmonicPattern;
import lines.Channel;
import lines.PriceLine;
import lines.RatioLines;
import lines.Ruler;
import lines.TrendLine;
import markers.Marker;
import markers.TextLabel;
import undo.SettingsEdit;
import wave.Wave;

import java.awt.geom.Point2D;
import java.util.List;

import org.json.JSONObject;

/**
 * Draws with the chart's active tool: a press on a graph with a drawing tool makes the tool's
 * drawing there, and the drawing's handler places its points from then on. A finished drawing is
 * one undoable edit; it is selected, and the chart goes back to its default tool.
 */
public class ToolHandler implements DrawListener {
  private final WatchListView container;

  public ToolHandler(WatchListView container) {
    this.container = container;
  }

  @Override
  public void onPointEvent(DrawSource source, DrawEvent e, Point2D p) {
    if (e != DrawEvent.PRESSED || source == null) return;
    Graph g = source.getSourceGraph();
    if (g == null || g.getHandler() != null || !g.isReady()) return;
    DrawComponent c = create(container.getTool(), g);
    if (c != null) begin(g, c);
  }

  @Override
  public void onEvent(DrawSource source, Object event) {}

  /** Puts the drawing on the graph and lets its handler take the mouse. */
  public void begin(Graph g, DrawComponent c) {
    SettingsEdit edit = g.getDrawings().begin();
    g.clearSelection();
    g.add(c);
    ComponentHandler h = c.createHandler();
    h.setCallbacks(() -> {
      g.setHandler(null);
      g.getDrawings().end(edit);
      g.select(c, false);
      c.onCreated();
      if (container != null) container.setTool(AppSettings.getDefaultTool());
      g.fireChanged();
    }, () -> g.setHandler(null));
    g.setHandler(h);
  }

  /** The drawing of a tool or of a custom tool (with its saved properties); null for other tools. */
  public static DrawComponent create(ActionKey tool, Graph g) {
    if (tool == null || !tool.isAllowed()) return null;
    if (tool instanceof CustomTool) {
      CustomTool ct = (CustomTool) tool;
      DrawComponent c = create(ct.getTool(), g);
      JSONObject s = ct.getSettings();
      if (c != null && s != null && s.obj("values") != null) {
        JSONObject m = c.getSettingsData().toJSON();
        m.put("values", s.obj("values"));
        if (s.has("fontSize")) m.put("fontSize", s.getDouble("fontSize", 12));
        c.getSettingsData().fromJSON(m);
      }
      return c;
    }
    return create(tool.name(), g);
  }

  /** The drawing saved under the type (a tool's name), on the graph; null for an unknown type. */
  public static DrawComponent create(String type, Graph g) {
    if (type == null || g == null) return null;
    Tool t = Tool.find(type);
    if (t != null && !t.isAllowed()) return null;
    if (type.equals("LINE_TOOL")) return new TrendLine(g);
    if (type.equals("PRICE_LINE_TOOL")) return new PriceLine(g);
    if (type.equals("TEXT_TOOL")) return new TextLabel(g);
    if (type.equals("RULER_TOOL")) return new Ruler(g);
    if (type.equals("CHANNEL_TOOL") || type.equals("FORK_TOOL") || type.equals("REGRESSION_CHANNEL")) return new Channel(g, type);
    if (type.equals("VWAP_TOOL")) return new VwapComponent((DrawSource) g);
    if (type.startsWith("MARKER_")) return new Marker(g, type);
    if (type.startsWith("FIB_")) return new RatioLines(g, type);
    if (type.startsWith("EW_")) return new Wave(g, type);
    if (type.startsWith("HARMONIC_")) return new HarmonicPattern(g, type);
    if (type.startsWith("OFA_")) return new lines.OfaProbe(g, type);
    return null;
  }

  /** The tool or custom tool of that name (a tool group keeps its tools by name). */
  public static ActionKey findTool(Object name) {
    if (name instanceof ActionKey) return (ActionKey) name;
    if (name == null) return null;
    Tool t = Tool.find(name.toString());
    if (t != null) return t;
    for (Object o : (List) AppSettings.getWatchlist())
      if (o instanceof CustomTool && Util.compare(((CustomTool) o).getName(), name.toString())) return (CustomTool) o;
    return null;
  }
}
