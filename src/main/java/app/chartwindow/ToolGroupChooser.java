package app.chartwindow;

import com.melsanex.platform.databean.ToolGroup;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

/** Chooses the active tool among the tools of a group the user made. */
public class ToolGroupChooser extends MenuButton {
  public ToolGroupChooser(ToolGroup group, ObjectProperty<ActionKey> tool) {
    super(group.name());
    for (Object o : group.getTools()) {
      // The group keeps its tools by name: a tool, or a custom tool of the user.
      ActionKey t = handlers.ToolHandler.findTool(o);
      if (t == null) continue;
      MenuItem item = new MenuItem(t.name());
      item.setOnAction(e -> tool.set(t));
      getItems().add(item);
    }
  }
}
