package app.chartwindow;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.ui.draw.ChartPane;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/** Fits a span of time (the last hour, day, week...) into the active chart's view. */
public class TimeSpanControl extends ComboBox<String> {
  private static final String[] SPANS = {"1H", "4H", "1D", "5D", "1M", "3M", "1Y"};
  private static final long[] MILLIS = {3600000L, 14400000L, 86400000L, 5 * 86400000L, 30 * 86400000L, 90 * 86400000L, 365 * 86400000L};

  public TimeSpanControl(ObjectProperty<ChartPane> graph) {
    getItems().setAll(SPANS);
    setPromptText(com.melsanex.platform.common.Labels.get("LBL_TIME_SPAN"));
    // The box shows its prompt again once a choice is cleared (below).
    setButtonCell(new ListCell<>() {
      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(item == null ? getPromptText() : item);
      }
    });
    setOnAction(e -> {
      int i = getItems().indexOf(getValue());
      ChartPane g = graph.get();
      if (i < 0 || g == null) return;
      g.getTimeAxis().fitSpan(MILLIS[i]);
      g.getPriceAxis().update();
      // Cleared again (once the choice is done), so that the same span chosen next time is fitted too.
      UIUtil.runLater(() -> setValue(null));
    });
  }
}
