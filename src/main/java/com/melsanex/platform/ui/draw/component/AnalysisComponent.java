package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.ui.draw.Graph;

import core.ItemData;
import model.UndoManager;
import undo.SettingsEdit;

/**
 * A component the user draws on the chart and saves with the analysis. An edit of it is bracketed
 * by startEdit and endEdit, which make it one undoable edit of its settings.
 */
public abstract class AnalysisComponent extends ChartComponent {
  private SettingsEdit edit;

  protected AnalysisComponent(ItemData data, Graph graph, Feature feature) {
    super(data, graph, feature);
  }

  public void startEdit() {
    UndoManager u = graph == null ? null : graph.getUndoManager();
    edit = u == null || getSettings() == null ? null : new SettingsEdit(getSettings(), u);
  }

  /** Makes the change and lays the component out again. */
  public void edit(Runnable change) {
    change.run();
    updateBounds();
    repaint();
  }

  public void endEdit() {
    if (edit == null || graph == null) return;
    edit.end();
    graph.getUndoManager().addEdit(edit);
    edit = null;
  }
}
