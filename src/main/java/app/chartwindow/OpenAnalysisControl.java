package app.chartwindow;

import com.melsanex.platform.common.Labels;
import com.melsanex.platform.ui.draw.ChartPane;

import app.chart.ChartView;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/** Lists the saved analyses of the active chart's instrument; choosing one opens it. */
public class OpenAnalysisControl extends MenuButton {
  public OpenAnalysisControl(ObjectProperty<ChartPane> graph) {
    super(Labels.get("LBL_ANALYSES"));
    setOnShowing(e -> {
      getItems().clear();
      ChartPane g = graph.get();
      ChartView a = g == null ? null : g.getAnalysis();
      if (a != null) for (String name : a.getAnalyses()) {
        MenuItem item = new MenuItem(name);
        item.setOnAction(ev -> a.open(name));
        getItems().add(item);
      }
      if (getItems().isEmpty()) getItems().add(new MenuItem());
    });
    // A menu button without items doesn't show; one empty item keeps it clickable.
    getItems().add(new MenuItem());
  }
}
