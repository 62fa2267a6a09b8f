/*
 * Shows the shared alert history in a list with one formatted line per entry, plus a button that
 * empties it. The list view wraps AlertHistory.getEntries() itself, so entries that AlertHistory
 * adds or clears appear here with no further wiring.
 */
package app.chart;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Labels;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

/** The alert history under a chart: the alerts that fired or were cancelled, newest first. */
public class AlertHistoryPanel extends BorderPane {
  private final ListView<AlertHistory.Entry> list = new ListView<>(AlertHistory.getEntries());

  public AlertHistoryPanel() {
    setPrefHeight(140);
    list.setCellFactory(v -> new ListCell<AlertHistory.Entry>() {
      @Override
      protected void updateItem(AlertHistory.Entry e, boolean empty) {
        super.updateItem(e, empty);
        if (empty || e == null) {
          setText(null);
          return;
        }
        // Trailing zeros and a bare point are cut from the formatted price, so "1.250000" becomes
        // "1.25" and "12.000000" becomes "12".
        String price = Util.formatFloat((float) e.getPrice(), 6).replaceAll("\\.?0+$", "");
        // Only fired entries carry a trade price; a cancelled entry holds NaN and gets no trade
        // part.
        String trade = Double.isNaN(e.getTradePrice()) ? "" : "  " + Labels.get("LBL_TRADE") + " " + Util.formatFloat((float) e.getTradePrice(), 6).replaceAll("\\.?0+$", "");
        // The status label key is built from the enum name, e.g. LBL_ALERT_FIRED or
        // LBL_ALERT_CANCELLED.
        setText(Util.formatDate(e.getTime(), "yyyy-MM-dd HH:mm:ss") + "  " + e.getSymbol() + "  " + Labels.get("LBL_ALERT_" + e.getStatus().name())
            + "  " + price + trade + (e.getSource() == null ? "" : "  (" + e.getSource() + ")"));
      }
    });
    Button clear = new Button(Labels.get("BTN_CLEAR_HISTORY"));
    clear.setOnAction(e -> AlertHistory.clear());
    BorderPane.setMargin(clear, new Insets(4));
    setCenter(list);
    setRight(clear);
  }
}
