package app.chartwindow;

import com.melsanex.platform.common.Labels;
import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * Lists the components on the active graph (choosing one selects it) and adds studies to it; with
 * addOnly (ADD_STUDY) it lists only the studies to add.
 */
public class StudyEditorControl extends MenuButton {
  public StudyEditorControl(ObjectProperty<ChartPane> graph) {
    this(graph, false);
  }

  public StudyEditorControl(ObjectProperty<ChartPane> graph, boolean addOnly) {
    super(Labels.get(addOnly ? "ADD_STUDY" : "LBL_STUDIES"));
    setOnShowing(e -> {
      getItems().clear();
      ChartPane g = graph.get();
      if (g == null) return;
      getItems().addAll(addOnly ? studies.StudyEditor.addItems(g) : studies.StudyEditor.menuItems(g));
    });
    getItems().add(new MenuItem());
  }
}
