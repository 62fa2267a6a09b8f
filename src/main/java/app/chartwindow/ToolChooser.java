package app.chartwindow;

import com.melsanex.platform.common.Enums.Tool;

import actions.ActionKey;

import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/**
 * Chooses the active drawing tool among a group of tools; the button shows the tool in use when
 * it is of the group.
 */
public class ToolChooser extends MenuButton {
  public ToolChooser(ObjectProperty<ActionKey> tool) {
    this(tool, t -> true);
  }

  protected ToolChooser(ObjectProperty<ActionKey> tool, Predicate<String> group) {
    for (Tool t : Tool.values()) {
      if (!group.test(t.name())) continue;
      MenuItem item = new MenuItem(com.melsanex.platform.common.Labels.get(t.name()));
      item.setDisable(!t.isAllowed());
      item.setOnAction(e -> tool.set(t));
      getItems().add(item);
    }
    tool.addListener((o, old, neu) -> show(neu, group));
    show(tool.get(), group);
  }

  private void show(ActionKey t, Predicate<String> group) {
    if (t != null && group.test(t.name())) setText(com.melsanex.platform.common.Labels.get(t.name()));
    // Until one of its tools is used, the button is named after the group's first tool.
    else if ((getText() == null || getText().isEmpty()) && !getItems().isEmpty()) setText(getItems().get(0).getText());
  }
}
