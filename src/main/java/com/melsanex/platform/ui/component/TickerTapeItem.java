/*
 * Shows one ticker's symbol, last price and change in three labels and keeps them current. A
 * property change on the ticker does not touch the labels directly: it posts the update task to
 * UIUpdater. destroy() removes the listener from the ticker.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.cell.BaseCell;
import com.melsanex.platform.databean.cell.UIUpdater;
import com.melsanex.platform.ui.console.ConsoleWindow;

import java.beans.PropertyChangeListener;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * One instrument on the ticker tape: symbol, last price and, as the tape settings ask, the change
 * and the change in percent, coloured by direction. Clicking it shows the instrument in the
 * console's chart.
 */
public class TickerTapeItem extends HBox {
  private final LiveTicker ticker;
  private final Label symbol = new Label(), price = new Label(), change = new Label();
  /**
   * Held in a field so that every post hands UIUpdater the same task object.
   */
  private final UIUpdater.Task update = this::update;
  private final PropertyChangeListener listener = evt -> UIUpdater.post(update);

  public TickerTapeItem(TickerTape tape, LiveTicker ticker) {
    super(4);
    this.ticker = ticker;
    Font font = UIUtil.createFont(AppSettings.getChartFont());
    for (Label l : new Label[] {symbol, price, change}) l.setFont(font);
    symbol.setStyle("-fx-font-weight: bold;");
    getChildren().setAll(symbol, price, change);
    // Filled once before listening, so the labels show the current values before any change
    // arrives.
    update();
    ticker.addPropertyChangeListener(listener);
    setOnMouseClicked(e -> {
      // Outside a ConsoleWindow a click does nothing.
      if (getScene() != null && getScene().getWindow() instanceof ConsoleWindow) ((ConsoleWindow)getScene().getWindow()).loadChart(ticker.getInstrument());
    });
  }

  private void update() {
    symbol.setText(ticker.format("symbolDisplay"));
    price.setText(ticker.format("lastPrice"));
    float ch = ticker.getChange();
    // Stays empty when neither tape setting is on, which leaves the change label blank.
    String s = "";
    // The tape settings: "change" (isShowAsk) and "changePer" (isShowBid).
    if (AppSettings.isShowAsk()) s = (ch > 0 ? "+" : "") + ticker.format("change");
    // When only the percent is shown, s begins with a space; the trim on the next line removes it.
    if (AppSettings.isShowBid()) s += " " + Columns.Ticker.CHANGE_PER.format(ticker);
    change.setText(s.trim());
    // A change of exactly zero gives no colour, so the price falls back to white in dark mode and
    // black otherwise.
    Color c = ch > 0 ? BaseCell.getPriceUpColor(UIUtil.darkMode) : ch < 0 ? BaseCell.getPriceDownColor(UIUtil.darkMode) : null;
    price.setTextFill(c != null ? c : UIUtil.darkMode ? Color.WHITE : Color.BLACK);
    // The change label always takes the price's colour.
    change.setTextFill(price.getTextFill());
  }

  public void destroy() {
    ticker.removePropertyChangeListener(listener);
  }
}
