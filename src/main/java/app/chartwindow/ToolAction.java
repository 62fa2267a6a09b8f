package app.chartwindow;

import actions.ActionEntry;
import actions.ActionKey;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;

/** The action of a drawing tool: on while the tool is the active one; firing it makes it so. */
public class ToolAction extends ActionEntry {
  public ToolAction(ActionKey tool, ObjectProperty<ActionKey> toolProperty) {
    super(tool, null, Bindings.createBooleanBinding(() -> tool.equals(toolProperty.get()), toolProperty), e -> toolProperty.set(tool));
  }
}
