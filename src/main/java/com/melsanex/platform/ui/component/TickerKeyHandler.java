/*
 * Handles key presses on one watch-list tile. It looks up the tile's position in the list on each
 * press, so it follows changes to the list. The arrows move the selection and focus through the
 * WatchListView, Enter opens a chart, and Delete removes the ticker and passes the changed list to
 * WatchListDirectory.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.ui.console.ConsoleWindow;

import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Keys on a watch-list tile: the arrows select the tile before or after it, Enter shows its
 * instrument in a chart, Delete takes it off the list.
 */
public class TickerKeyHandler implements EventHandler<KeyEvent> {
  private final TickerRow row;
  private final WatchListView list;
  private final LiveTicker ticker;

  public TickerKeyHandler(TickerRow row, WatchListView list, LiveTicker ticker) {
    this.row = row;
    this.list = list;
    this.ticker = ticker;
  }

  @Override
  public void handle(KeyEvent e) {
    WatchList wl = list.getWatchList();
    List<LiveTicker> tickers = wl.getTickers();
    // Gives -1 when the ticker is no longer in the list. DOWN then selects index 0, the first
    // tile, and UP gives -2, which select() ignores.
    int i = tickers.indexOf(ticker);
    switch (e.getCode()) {
      case LEFT: case UP: select(tickers, i - 1); break;
      case RIGHT: case DOWN: select(tickers, i + 1); break;
      case ENTER:
        if (row.getScene().getWindow() instanceof ConsoleWindow) ((ConsoleWindow)row.getScene().getWindow()).loadChart(ticker.getInstrument());
        else CacheManager.openChart(ticker.getInstrument());
        break;
      case DELETE:
        wl.removeTicker(ticker);
        WatchListDirectory.update(wl);
        break;
      // Other keys leave the event unconsumed, so it goes on to other handlers.
      default: return;
    }
    e.consume();
  }

  private void select(List<LiveTicker> tickers, int i) {
    // Out-of-range moves do nothing, but the event is still consumed. For example, with 3 tickers
    // and i = 2, RIGHT asks for 3 and returns here.
    if (i < 0 || i >= tickers.size()) return;
    list.selectTicker(tickers.get(i));
    TickerRow r = list.getRow(tickers.get(i));
    // No tile may exist yet for the ticker; the selection is still set.
    if (r != null) r.requestFocus();
  }
}
