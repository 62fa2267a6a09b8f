package app.chartwindow;

import com.melsanex.platform.common.Labels;
import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/** Lists the components on the active graph (choosing one selects it) and adds studies to it. */
public class StudyEditorControl extends MenuButton {
  public StudyEditorControl(ObjectProperty<ChartPane> graph) {
    super(Labels.get("LBL_STUDIES"));
    setOnShowing(e -> {
      getItems().clear();
      ChartPane g = graph.get();
      if (g == null) return;
      getItems().addAll(studies.StudyEditor.menuItems(g));
    });
    getItems().add(new MenuItem());
  }
}
