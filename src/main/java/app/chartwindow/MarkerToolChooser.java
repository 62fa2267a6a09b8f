package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the marker tools (those named MARKER...). */
public class MarkerToolChooser extends ToolChooser {
  public MarkerToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("MARKER"));
  }
}
