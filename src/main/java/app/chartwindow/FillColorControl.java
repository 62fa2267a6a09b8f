/*
 * On each colour choice, converts the picked colour to an AWT one and stores it under a key in the
 * info of each selected figure of the active graph, then reports the graph changed.
 */
package app.chartwindow;

import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.FigureActions;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ColorPicker;

/** Sets a colour (here the fill) of the selected figures of the active graph. */
public class FillColorControl extends ColorPicker {
  public FillColorControl(ObjectProperty<ChartPane> graph) {
    this(graph, "fillColor");
  }

  /**
   * Subclasses pass another key to set a different colour the same way.
   */
  protected FillColorControl(ObjectProperty<ChartPane> graph, String key) {
    setOnAction(e -> {
      ChartPane g = graph.get();
      if (g == null) return;
      java.awt.Color c = new java.awt.Color((float) getValue().getRed(), (float) getValue().getGreen(), (float) getValue().getBlue(), (float) getValue().getOpacity());
      FigureActions.applyTo(g.getSelection(), f -> f.getInfo().set(key, c));
      g.fireChanged();
    });
  }
}
