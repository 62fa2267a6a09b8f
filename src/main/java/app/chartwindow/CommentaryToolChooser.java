package app.chartwindow;

import actions.ActionKey;

import javafx.beans.property.ObjectProperty;

/** Chooses the active tool among the notes and labels tools (those named TEXT...). */
public class CommentaryToolChooser extends ToolChooser {
  public CommentaryToolChooser(ObjectProperty<ActionKey> tool) {
    super(tool, name -> name.startsWith("TEXT"));
  }
}
