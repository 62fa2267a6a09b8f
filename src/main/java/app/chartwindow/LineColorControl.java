package app.chartwindow;

import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;

/** Sets the line colour of the selected figures of the active graph. */
public class LineColorControl extends FillColorControl {
  public LineColorControl(ObjectProperty<ChartPane> graph) {
    super(graph, "lineColor");
  }
}
