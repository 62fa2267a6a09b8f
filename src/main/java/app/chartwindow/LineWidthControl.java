package app.chartwindow;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.FigureActions;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** Sets a value (here the line width) of the selected figures of the active graph. */
public class LineWidthControl extends ComboBox<Object> {
  public LineWidthControl(ObjectProperty<ChartPane> graph) {
    this(graph, "lineWidth", new Object[] {1, 2, 3, 4, 5});
  }

  protected LineWidthControl(ObjectProperty<ChartPane> graph, String key, Object[] values) {
    getItems().setAll(values);
    setOnAction(e -> {
      ChartPane g = graph.get();
      if (g == null || getValue() == null) return;
      FigureActions.applyTo(g.getSelection(), f -> f.getInfo().set(key, getValue()));
      g.fireChanged();
      // Cleared again (once the choice is done), so that the same value chosen next time is applied too.
      UIUtil.runLater(() -> setValue(null));
    });
  }
}
