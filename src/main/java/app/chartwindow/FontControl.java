package app.chartwindow;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.FigureActions;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** Sets the font size of the selected figures of the active graph. */
public class FontControl extends ComboBox<Integer> {
  public FontControl(ObjectProperty<ChartPane> graph) {
    getItems().setAll(8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36);
    setOnAction(e -> {
      ChartPane g = graph.get();
      if (g == null || getValue() == null) return;
      FigureActions.applyTo(g.getSelection(), f -> f.getInfo().setFontSize(getValue()));
      g.fireChanged();
      // Cleared again (once the choice is done), so that the same size chosen next time is applied too.
      UIUtil.runLater(() -> setValue(null));
    });
  }
}
