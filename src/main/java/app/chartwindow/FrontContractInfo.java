package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the Elliott wave marker tools (those named EW_MARKER...). */
public class FrontContractInfo extends ToolChooser {
  public FrontContractInfo(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("EW_MARKER"));
  }
}
