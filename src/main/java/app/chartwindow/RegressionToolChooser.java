package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the regression tools (those named REGRESSION...). */
public class RegressionToolChooser extends ToolChooser {
  public RegressionToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("REGRESSION"));
  }
}
