package com.melsanex.platform.ui.draw;

import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.ui.draw.component.AnalysisComponent;
import com.melsanex.platform.ui.draw.component.DrawComponent;

import app.chart.ChartView;
import model.UndoManager;
import undo.SettingsEdit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.print.PrinterJob;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * What the chart's actions do to a graph and its figures: the clipboard, selection, deletion, the
 * volume, and saving or printing the graph as a picture. Changes of drawings are undoable edits.
 */
public class FigureActions {
  /** The drawings copied, as their settings: pasted on any chart as new drawings. */
  private static final List<JSONObject> clipboard = new ArrayList<>();
  private static final IntegerProperty clipboardChanges = new SimpleIntegerProperty();

  public static List<JSONObject> getClipboard() {
    return clipboard;
  }

  /** Bumped whenever the clipboard changes, for the paste actions of every chart. */
  public static IntegerProperty clipboardProperty() {
    return clipboardChanges;
  }

  /**
   * Applies the action to each figure; for drawings (and other analysis components) the change is
   * one undoable edit, all of them together, and marks the analysis changed.
   */
  public static void applyTo(List<Figure> figures, Consumer<Figure> action) {
    List<Figure> list = new ArrayList<>(figures);
    UndoManager u = null;
    for (Figure f : list)
      if (f instanceof AnalysisComponent && ((AnalysisComponent) f).getGraph() != null) u = ((AnalysisComponent) f).getGraph().getUndoManager();
    if (u != null) u.beginBatch();
    try {
      for (Figure f : list) {
        AnalysisComponent c = f instanceof AnalysisComponent ? (AnalysisComponent) f : null;
        if (c != null) c.startEdit();
        action.accept(f);
        if (c != null) {
          c.setModified(true);
          c.endEdit();
        }
      }
    } finally {
      if (u != null) u.endBatch();
    }
    for (Figure f : list) f.repaint();
  }

  /** Copies the selected drawings. */
  public static void copy(ChartPane g) {
    if (g == null) return;
    clipboard.clear();
    for (Figure f : g.getSelection())
      if (f instanceof DrawComponent && ((DrawComponent) f).getSettingsData() != null) clipboard.add(((DrawComponent) f).getSettingsData().toJSON());
    clipboardChanges.set(clipboardChanges.get() + 1);
    g.fireChanged();
  }

  public static void cut(ChartPane g) {
    copy(g);
    delete(g);
  }

  /** Puts copies of the copied drawings on the graph, selected, as one undoable edit. */
  public static void paste(ChartPane g) {
    if (g == null || clipboard.isEmpty()) return;
    SettingsEdit edit = g.getDrawings().begin();
    g.clearSelection();
    for (JSONObject o : clipboard) {
      DrawComponent c = g.getDrawings().copyOf(o);
      if (c == null) continue;
      g.add(c);
      g.select(c, true);
    }
    g.getDrawings().end(edit);
    g.fireChanged();
  }

  /** Deletes the selected figures that can be, as one undoable edit. */
  public static void delete(ChartPane g) {
    if (g == null) return;
    SettingsEdit edit = g.getDrawings().begin();
    for (Figure f : new ArrayList<>(g.getSelection())) if (f.isDeletable()) g.remove(f);
    g.getDrawings().end(edit);
  }

  public static void deleteAll(ChartPane g) {
    if (g == null) return;
    SettingsEdit edit = g.getDrawings().begin();
    for (Figure f : new ArrayList<>(g.getFigures())) if (f.isDeletable()) g.remove(f);
    g.getDrawings().end(edit);
  }

  public static void selectAll(ChartPane g) {
    selectAllOfType(g, Figure.class);
  }

  public static void selectAllOfType(ChartPane g, Class<?> type) {
    if (g == null) return;
    g.clearSelection();
    for (Figure f : g.getFigures()) if (f.isSelectable() && type.isInstance(f)) g.select(f, true);
  }

  /** Selects the notes and labels: the figures flagged as commentary. */
  public static void selectAllCommentary(ChartPane g) {
    if (g == null) return;
    g.clearSelection();
    for (Figure f : g.getFigures()) if (f.isSelectable() && f.getInfo().getBoolean("commentary")) g.select(f, true);
  }

  /** A price alert at the drawing's price: that of its last point. */
  public static void createAlert(Figure f) {
    if (!(f instanceof DrawComponent)) return;
    DrawComponent c = (DrawComponent) f;
    if (c.getGraph() == null || c.getPoints().isEmpty()) return;
    c.getGraph().getPriceAxis().createAlert(c.getPoints().get(c.getPoints().size() - 1).getValue(), c.getDescription());
  }

  public static boolean canChangeFont(ChartPane g) {
    for (Figure f : g.getSelection()) if (f.getInfo().has("font")) return true;
    return false;
  }

  public static boolean isVolumeShown(ChartPane g) {
    return g.getSettings() != null && g.getSettings().getBoolean("showVolume");
  }

  public static void toggleVolume(ChartPane g) {
    if (g == null || g.getSettings() == null) return;
    g.getSettings().setBoolean("showVolume", !isVolumeShown(g));
  }

  /** Drops the loaded bars and loads them again from the service. */
  public static void clearData(ChartPane g) {
    if (g != null && g.getAnalysis() != null) g.getAnalysis().reload();
  }

  /** Writes the analysis (its settings) to a file the user chooses. */
  public static void exportAnalysis(ChartPane g) {
    ChartView a = g == null ? null : g.getAnalysis();
    if (a == null) return;
    FileChooser fc = new FileChooser();
    fc.setInitialFileName((a.isUntitled() ? "analysis" : a.getName()) + ".json");
    File f = fc.showSaveDialog(g.getScene().getWindow());
    if (f != null) com.melsanex.common.Util.writeFile(f, a.toJSON().toString(2));
  }

  /** Saves the graph as a PNG picture in a file the user chooses. */
  public static void saveAsImage(ChartPane g) {
    FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
    fc.setInitialFileName("chart.png");
    File f = fc.showSaveDialog(g.getScene().getWindow());
    if (f != null) saveImage(g, f);
  }

  public static boolean saveImage(ChartPane g, File file) {
    try {
      return ImageIO.write(g.render(), "png", file);
    } catch (Exception e) {
      g.showError("TITLE_E_SAVE_IMAGE", e.getMessage());
      return false;
    }
  }

  public static void print(ChartPane g) {
    PrinterJob job = PrinterJob.createPrinterJob();
    if (g == null || job == null || !job.showPrintDialog(g.getScene().getWindow())) return;
    if (job.printPage(new ImageView(SwingFXUtils.toFXImage(g.render(), null)))) job.endJob();
  }
}
