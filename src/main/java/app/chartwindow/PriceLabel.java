package app.chartwindow;

import com.melsanex.platform.ui.draw.ChartPane;

/** What an action on the active graph does. */
@FunctionalInterface
public interface PriceLabel {
  void exec(ChartPane g);
}
