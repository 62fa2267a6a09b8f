package model;

import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import config.SettingsBase;
import handlers.ToolHandler;
import settings.DataSettings;
import undo.SettingsEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drawings of a graph as settings: they are saved with the analysis, and adding, deleting or
 * pasting drawings is an undoable edit of them. Loading them again keeps each drawing's object
 * (by its id), so the edits made on a drawing still apply to it after an undo brings it back.
 */
public class AnalysisDrawings extends SettingsBase {
  private final Graph graph;
  private final Map<String, DrawComponent> known = new HashMap<>();

  public AnalysisDrawings(Graph graph) {
    this.graph = graph;
  }

  /** The drawings on the graph, in paint order. */
  public List<DrawComponent> getComponents() {
    List<DrawComponent> v = new ArrayList<>();
    for (Figure f : graph.getFigures())
      if (f instanceof DrawComponent && ((DrawComponent) f).getSettingsData() != null) v.add((DrawComponent) f);
    return v;
  }

  public JSONArray toJSONArray() {
    JSONArray a = new JSONArray();
    for (DrawComponent c : getComponents()) {
      known.put(c.getSettingsData().getId(), c);
      a.put(c.getSettingsData().toJSON());
    }
    return a;
  }

  @Override
  public JSONObject toJSON() {
    return new JSONObject().put("figures", toJSONArray());
  }

  @Override
  public void fromJSON(JSONObject m) {
    sync(m == null ? null : m.optJSONArray("figures"));
  }

  /** Takes the drawings of a saved analysis in place of those on the graph (null: none). */
  public void load(JSONArray a) {
    for (DrawComponent c : getComponents()) graph.remove(c);
    known.clear();
    sync(a);
  }

  private void sync(JSONArray a) {
    Map<String, DrawComponent> onGraph = new HashMap<>();
    for (DrawComponent c : getComponents()) onGraph.put(c.getSettingsData().getId(), c);
    List<DrawComponent> wanted = new ArrayList<>();
    for (int i = 0; a != null && i < a.length(); i++) {
      JSONObject o = a.getJSONObject(i);
      String id = o.str("id");
      DrawComponent c = onGraph.containsKey(id) ? onGraph.get(id) : known.get(id);
      if (c == null) c = ToolHandler.create(o.str("type"), graph);
      if (c == null) continue;
      c.getSettingsData().fromJSON(o);
      known.put(c.getSettingsData().getId(), c);
      wanted.add(c);
    }
    for (DrawComponent c : onGraph.values()) if (!wanted.contains(c)) graph.remove(c);
    for (DrawComponent c : wanted) if (!graph.getFigures().contains(c)) graph.add(c);
    graph.fireChanged();
  }

  /** Starts an undoable change of the drawings; end it with end(edit). Null without undo. */
  public SettingsEdit begin() {
    UndoManager u = graph.getUndoManager();
    return u == null ? null : new SettingsEdit(this, u);
  }

  /** Ends the change: it becomes one edit, and the analysis is marked changed. */
  public void end(SettingsEdit edit) {
    if (graph.getSettings() != null) graph.getSettings().setModified(true);
    if (edit == null) return;
    edit.end();
    graph.getUndoManager().addEdit(edit);
  }

  /** A copy of a drawing from its JSON, with an id of its own, for the graph. */
  public DrawComponent copyOf(JSONObject o) {
    DrawComponent c = ToolHandler.create(o.str("type"), graph);
    if (c == null) return null;
    DataSettings s = c.getSettingsData();
    s.fromJSON(o);
    s.newId();
    known.put(s.getId(), c);
    return c;
  }
}
