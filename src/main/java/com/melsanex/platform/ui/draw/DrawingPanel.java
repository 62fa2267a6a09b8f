package com.melsanex.platform.ui.draw;

import com.melsanex.platform.databean.ChartTemplate;

import app.chart.ChartView;
import app.settings.ChartSettings2;
import model.UndoManager;
import undo.SettingsEdit;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * The drawing area of an analysis: its graphs, top to bottom (the price graph first), sharing the
 * analysis's time axis and settings.
 */
public class DrawingPanel extends VBox {
  private final ChartView analysis;

  public DrawingPanel(ChartView analysis) {
    this.analysis = analysis;
    ChartPane g = analysis.getGraph();
    VBox.setVgrow(g, Priority.ALWAYS);
    getChildren().add(g);
    g.prefWidthProperty().bind(widthProperty());
  }

  public ChartView getAnalysis() {
    return analysis;
  }

  public ChartSettings2 getSettings() {
    return analysis.getSettings();
  }

  /** Takes the template's settings as one undoable edit; the bars follow them. */
  public void applyTemplate(ChartTemplate template) {
    UndoManager u = analysis.getUndoManager();
    ChartSettings2 s = getSettings();
    SettingsEdit edit = new SettingsEdit(s, u);
    u.setApplying(true);
    try {
      s.fromJSON(new JSONObject(template.getSettings()));
    } finally {
      u.setApplying(false);
    }
    edit.end();
    u.addEdit(edit);
    s.setModified(true);
    analysis.getGraph().getPriceAxis().update();
  }
}
