package app.chartwindow;

import com.melsanex.platform.sdk.draw.Figure;

/** What an action on the selected figure does. */
@FunctionalInterface
public interface TickerKeyHandler {
  void exec(Figure f);
}
