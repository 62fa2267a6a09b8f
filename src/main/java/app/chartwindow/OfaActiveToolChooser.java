package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the active order flow tools (those named OFA_ACTIVE...). */
public class OfaActiveToolChooser extends ToolChooser {
  public OfaActiveToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("OFA_ACTIVE"));
  }
}
