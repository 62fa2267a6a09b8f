package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the Fibonacci tools (those named FIB...). */
public class FibToolChooser extends ToolChooser {
  public FibToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("FIB"));
  }
}
