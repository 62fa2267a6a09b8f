package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the Elliott wave tools (those named EW_..., the markers aside). */
public class EwToolChooser extends ToolChooser {
  public EwToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("EW_") && !name.startsWith("EW_MARKER"));
  }
}
