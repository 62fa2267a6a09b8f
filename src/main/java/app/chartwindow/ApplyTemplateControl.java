package app.chartwindow;

import com.melsanex.common.Util;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;

/**
 * The chart templates: choosing one applies its settings to the active chart; "save as template"
 * keeps the active chart's settings as a new template (or replaces the one of that name).
 */
public class ApplyTemplateControl extends MenuButton {
  private final ObjectProperty<ChartPane> graph;

  public ApplyTemplateControl(ObjectProperty<ChartPane> graph) {
    super(Labels.get("LBL_TEMPLATES"));
    this.graph = graph;
    setOnShowing(e -> fill());
    fill();
  }

  private void fill() {
    getItems().clear();
    for (ChartTemplate t : ChartTemplate.getAll()) {
      MenuItem item = new MenuItem(t.getName());
      item.setOnAction(e -> {
        ChartPane g = graph.get();
        if (g != null) CacheManager.applyTemplate(t, g.getAnalysis().getDrawingPanel());
      });
      getItems().add(item);
    }
    if (!getItems().isEmpty()) getItems().add(new SeparatorMenuItem());
    MenuItem save = new MenuItem(Labels.get("LBL_SAVE_AS_TEMPLATE"));
    save.setOnAction(e -> {
      TextInputDialog d = new TextInputDialog();
      d.setHeaderText(Labels.get("LBL_TEMPLATE_NAME"));
      d.showAndWait().ifPresent(this::saveTemplate);
    });
    getItems().add(save);
  }

  /** Keeps the active chart's settings as the template of that name. */
  public void saveTemplate(String name) {
    ChartPane g = graph.get();
    if (g == null || Util.isEmpty(Util.trim(name))) return;
    ChartTemplate.save(Util.trim(name), g.getSettings().toJSON().toString());
  }
}
