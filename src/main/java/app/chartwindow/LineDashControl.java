package app.chartwindow;

import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;

/** Sets the line style (solid, dashed, dotted) of the selected figures of the active graph. */
public class LineDashControl extends LineWidthControl {
  public LineDashControl(ObjectProperty<ChartPane> graph) {
    super(graph, "lineDash", new Object[] {"SOLID", "DASH", "DOT"});
  }
}
