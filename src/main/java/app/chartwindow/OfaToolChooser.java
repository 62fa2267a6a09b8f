package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the order flow tools (those named OFA_...). */
public class OfaToolChooser extends ToolChooser {
  public OfaToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("OFA_"));
  }
}
