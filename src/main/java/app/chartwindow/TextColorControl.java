package app.chartwindow;

import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;

/** Sets the text colour of the selected figures of the active graph. */
public class TextColorControl extends FillColorControl {
  public TextColorControl(ObjectProperty<ChartPane> graph) {
    super(graph, "textColor");
  }
}
