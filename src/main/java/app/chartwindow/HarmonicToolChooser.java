package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the harmonic pattern tools (those named HARMONIC...). */
public class HarmonicToolChooser extends ToolChooser {
  public HarmonicToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("HARMONIC"));
  }
}
