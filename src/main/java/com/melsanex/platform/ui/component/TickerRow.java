/*
 * Draws one watch-list entry for a LiveTicker on a single canvas: a stack of seven text labels, a
 * small range bar and a price-direction arrow. The constructor fills every label from the ticker
 * and registers listeners on the ticker, on the list's selected-ticker property and on app
 * settings. destroy removes those same registrations, so it must be called when the row is
 * discarded. Ticker property events change single label texts and post partial repaints.
 * Last-price updates arrive through a delayed property and redraw the price label, range bar and
 * arrow directly, while paint clears and redraws the whole row, including the selection border.
 */
package com.melsanex.platform.ui.component;

import dataio.ExportDataDialog;
import dataio.ImportDataDialog;
import dataio.TickImportDialog;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.ChartLinkOpener;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.cell.BaseCell;
import com.melsanex.platform.databean.cell.DelayedProperty;
import com.melsanex.platform.databean.cell.UIUpdater;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.ConsoleWindow;

import com.melsanex.platform.common.BrandInfo.AppIdentity;

import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;
import app.chartwindow.OrderContext;

import java.beans.PropertyChangeListener;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;

public class TickerRow extends Pane implements ConfigAwareComponent, OrderContext {
  private static final Color ALT_UP_COLOR = UIUtil.rgb(0, 122, 204);
  private static final Color UP_COLOR = UIUtil.rgb(20, 140, 40);
  private static final Color DOWN_COLOR = UIUtil.rgb(220, 35, 0);

  /**
   * Null means no arrow and a neutral price color; true is up and false is down. Only setLastPrice
   * writes it, and paint reads it to color the last-price label.
   */
  private Boolean lastDirection = null;

  private PriceLabel symbolLabel = new PriceLabel(this, Pos.CENTER), timestampLabel = new PriceLabel(this);
  private PriceLabel openLabel = new PriceLabel(this, Pos.CENTER_RIGHT, 15), highLabel = new PriceLabel(this, Pos.CENTER_RIGHT, 15), lowLabel = new PriceLabel(this, Pos.CENTER_RIGHT, 15),
      lastPriceLabel = new PriceLabel(this, Pos.CENTER_RIGHT, 15), changeLabel = new PriceLabel(this, Pos.CENTER_RIGHT, 15);
  /**
   * Width of "O" in the current font, recomputed by layoutLabels; it places the vertical separator
   * after the column of row letters.
   */
  private double labelWidth = 15;
  Canvas canvas;
  private LiveTicker ticker;
  private WatchListView tickerList;
  private DelayedProperty delayedLastPrice;
  /**
   * Previous price seen by setLastPrice; it starts at 0, so the first real price yields no
   * direction.
   */
  private float lastPrice;

  /**
   * True while this row's ticker is the list's selected ticker; each change posts a full repaint
   * that adds or removes the yellow border.
   */
  BooleanProperty selected = new SimpleBooleanProperty(false);
  /**
   * Compares by identity, so only the same LiveTicker object selects this row.
   */
  private ChangeListener activeTickerListener = (observable, oldValue, newValue) -> selected.set(ticker == newValue);

  /**
   * Dispatches on the property name and ignores names not listed. Open, high and low update their
   * label and redraw only the range bar, since they can move its ends; previous-day high and low
   * only redraw the bar. The last price is not handled here but through delayedLastPrice.
   */
  private PropertyChangeListener tickerChangeListener = evt -> {
    String name = evt.getPropertyName();
    switch (name) {
      case "open":
        openLabel.updateText(ticker.format(name));
        requestRepaint();
        break;
      case "high":
        highLabel.updateText(ticker.format(name));
        requestRepaint();
        break;
      case "low":
        lowLabel.updateText(ticker.format(name));
        requestRepaint();
        break;
      case "highPrevDay":
      case "lowPrevDay":
        requestRepaint();
        break;
      case "change":
        // A change of -0.5 gives the price-down color, and 0 gives white or black depending on
        // dark mode.
        Color color = changeColor(ticker.getChange());
        changeLabel.setColor(color);
        // Only a positive change gets a "+" prefix; zero gets no sign.
        changeLabel.updateText((ticker.getChange() > 0 ? "+" : "") + ticker.format(name));
        // Reference comparison; the symbol label is posted only when a different Color object
        // results.
        if (color != symbolLabel.getColor()) {
          symbolLabel.setColor(color);
          UIUpdater.post(symbolLabel);
        }
        break;
      case "lastTimestamp":
        timestampLabel.updateText(ticker.format(name));
        break;
      case "activeContract":
        updateSymbolLabel();
        break;
    }
  };

  public TickerRow(WatchListView tickerList, LiveTicker ticker) {
    this.ticker = ticker;
    this.tickerList = tickerList;
    canvas = new TickerCanvas(this);
    getChildren().addAll(canvas);
    ticker.addPropertyChangeListener(tickerChangeListener);
    // Watches the ticker's "lastPrice" property and hands each value to setLastPrice, cast to
    // Float.
    delayedLastPrice = new DelayedProperty(ticker, "lastPrice", price -> setLastPrice((Float) price));
    symbolLabel.setText(ticker.format(AppSettings.getQuoteSettings().isShowActiveContract() ? "activeContract" : "symbolDisplay"));
    openLabel.setText(ticker.format("open"));
    highLabel.setText(ticker.format("high"));
    lowLabel.setText(ticker.format("low"));
    lastPriceLabel.setText(ticker.format("lastPrice"));
    changeLabel.setText((ticker.getChange() > 0 ? "+" : "") + ticker.format("change"));
    timestampLabel.setText(ticker.format("lastTimestamp"));
    // Zero makes the first delayed price update draw no arrow, because there is nothing to compare
    // it with.
    lastPrice = 0;
    // Must run before any paint, because it sets the label baselines that all drawing uses.
    layoutLabels();
    tickerList.selectedTickerProperty().addListener(activeTickerListener);
    selected.addListener((observable, oldValue, newValue) -> UIUpdater.post(() -> paint()));
    // Set after the listener above is attached, so a row that starts selected gets a repaint
    // posted.
    selected.set(tickerList.getSelectedTicker() == ticker);
    setOnContextMenuRequested(e -> showContextMenu(e));
    setOnMouseClicked(e -> {
      // Popup-trigger clicks don't change the selection; the context-menu handler deals with them.
      if (UIUtil.isPopupClick(e)) return;
      tickerList.selectTicker(ticker);
      requestFocus();
    });
    setOnKeyPressed(new TickerKeyHandler(this, tickerList, ticker));
    AppSettings.addListener(this);
  }

  @Override
  public void updated(ConfigOption ct) {
    // Only the BUY_SELL option refreshes the symbol label; other options are ignored.
    if (ct != ConfigOption.BUY_SELL) return;
    updateSymbolLabel();
  }

  private void updateSymbolLabel() {
    symbolLabel.setText(ticker.format(AppSettings.getQuoteSettings().isShowActiveContract() ? "activeContract" : "symbolDisplay"));
    UIUpdater.post(symbolLabel);
  }

  /**
   * Builds a new menu on each request from the ticker's instrument and the list that holds this
   * row; the window is cast to ChartWindow.
   */
  private void showContextMenu(ContextMenuEvent e) {
    e.consume();
    ContextMenu menu = new ContextMenu();
    ChartWindow w = (ChartWindow)getScene().getWindow();
    MWInstrument inst = ticker.getInstrument();
    WatchList list = tickerList.getWatchList();
    // Loading into the current chart is offered only when the row sits in a ConsoleWindow.
    if (w instanceof ConsoleWindow) {
      addMenuItem(menu, "LOAD_CHART", Icon.CHART, (EventHandler<ActionEvent>)ev -> ((ConsoleWindow)w).loadChart(inst));
    }

    addMenuItem(menu, "OPEN_CHART", Icon.POPOUT, (EventHandler<ActionEvent>)ev -> CacheManager.openChart(inst));
    if (FeatureAccess.isEnabled(Feature.DOM)) {
      addMenuItem(menu, "OPEN_DOM", Icon.DOM, (EventHandler<ActionEvent>)ev -> CacheManager.openDom(inst));
      addMenuItem(menu, "OPEN_ORDER_BOOK", Icon.DOM, (EventHandler<ActionEvent>)ev -> CacheManager.openOrderBook(inst));
    }

    addMenuItem(menu, "EDIT_INSTRUMENT", Icon.PENCIL, (EventHandler<ActionEvent>)ev -> CacheManager.editInstrument(inst));
    // The next contract is offered only for futures that are not source-specific, and only when
    // one exists and the ticker is still found in the list.
    if (inst.isFuture() && !SymbolUtil.isSourceSpecificFuture(inst)) {
      MWInstrument inst2 = SymbolUtil.getNextContract(inst);
      int idx = list.getTickers().indexOf(ticker);
      if (inst2 != null && idx >= 0) {
        // On click, registers the next instrument, puts its ticker at the index captured when the
        // menu was built, and stores the updated list in the directory.
        addTextMenuItem(menu, "REPLACE_NEXT_CONTRACT", (EventHandler<ActionEvent>)ev -> {
          MWInstrument.createAndRegister(inst2);
          List<LiveTicker> tickers = list.getTickers();
          tickers.set(idx, LiveTicker.get(inst2));
          list.setTickers(tickers);
          WatchListDirectory.update(list);
        });
      }
    }

    if (FeatureAccess.isEnabled(Feature.DATA_IMPORT)) {
      addActionMenuItem(menu, Action.IMPORT_DATA, (EventHandler<ActionEvent>)ev -> new ImportDataDialog(inst).show());
      addActionMenuItem(menu, Action.IMPORT_TICK_DATA, (EventHandler<ActionEvent>)ev -> new TickImportDialog(inst).show());
    }

    if (FeatureAccess.isEnabled(Feature.DATA_EXPORT)) {
      addActionMenuItem(menu, Action.EXPORT_DATA, (EventHandler<ActionEvent>)ev -> new ExportDataDialog(inst).show());
    }

    if (FeatureAccess.isChartLinkingEnabled()) {
      // One item per registered chart link, each opening that link for this instrument.
      for(ChartLink link : ChartLinkRegistry.getChartLinks()) {
        addMenuItem(menu, link.toString(), link.getFXIcon(), (EventHandler<ActionEvent>)ev -> ChartLinkOpener.open(link, inst, null));
      }
    }

    menu.getItems().add(new SeparatorMenuItem());
    addMenuItem(menu, "LBL_REMOVE_TICKER", Icon.DELETE, (EventHandler<ActionEvent>)ev -> {
      list.removeTicker(ticker);
      WatchListDirectory.update(list);
    });

    // Order tickets appear only when simulated trading is allowed for the instrument.
    if (ServiceHome.canTradeInstrumentSim(ticker.getInstrument())) {
      menu.getItems().add(new SeparatorMenuItem());
      addTextMenuItem(menu, "BUY_TICKET", (EventHandler<ActionEvent>)ev -> OrderCommands.showOrderTicket(ticker, OrderAction.BUY, null));
      addTextMenuItem(menu, "SELL_TICKET", (EventHandler<ActionEvent>)ev -> OrderCommands.showOrderTicket(ticker, OrderAction.SELL, null));
    }
    // Shown at the screen position of the request.
    menu.show(w, e.getScreenX(), e.getScreenY());
  }

  @Override
  public void destroy() {
    tickerList.selectedTickerProperty().removeListener(activeTickerListener);
    ticker.removePropertyChangeListener(tickerChangeListener);
    delayedLastPrice.destroy();
    AppSettings.removeListener(this);
  }

  /**
   * Sets one font on every label, then stacks their baselines top to bottom.
   */
  public void layoutLabels() {
    Font font = UIUtil.createFont(AppIdentity.getFontSetting());
    symbolLabel.setFont(font);
    openLabel.setFont(font);
    highLabel.setFont(font);
    lowLabel.setFont(font);
    changeLabel.setFont(font);
    lastPriceLabel.setFont(font);
    timestampLabel.setFont(font);

    // Stack the labels vertically, each one line height below the previous
    double x = 0;
    // Each baseline is the previous one plus line height plus 2. With a line height of 14, the
    // baselines are 16, 32, 48, 64, 80, 96 and 112, and the minimum height becomes 116.
    symbolLabel.setBaseline(x += symbolLabel.getLineHeight() + 2);
    openLabel.setBaseline(x += openLabel.getLineHeight() + 2);
    highLabel.setBaseline(x += highLabel.getLineHeight() + 2);
    lowLabel.setBaseline(x += lowLabel.getLineHeight() + 2);
    lastPriceLabel.setBaseline(x += lastPriceLabel.getLineHeight() + 2);
    changeLabel.setBaseline(x += changeLabel.getLineHeight() + 2);
    timestampLabel.setBaseline(x += timestampLabel.getLineHeight() + 2);
    labelWidth = UIUtil.textWidth("O", font);
    // The minimum width is the width of 13 "X" characters in the chosen font.
    this.setMinSize(UIUtil.textWidth("XXXXXXXXXXXXX", font), x + 4);
  }

  public boolean isResizable() {
    return true;
  }

  /**
   * Records the new size and repaints, but skips painting while either side is 10 pixels or less.
   */
  @Override
  public void resize(double w, double h) {
    super.resize(w, h);
    this.setWidth(w);
    this.setHeight(h);
    if (this.getWidth() <= 10 || this.getHeight() <= 10) return;
    paint();
  }

  protected GraphicsContext graphics() {
    return canvas.getGraphicsContext2D();
  }

  /**
   * Positive gives the up color, negative the down color, and zero a neutral white or black
   * depending on dark mode.
   */
  private Color changeColor(float change) {
    if (change > 0) return BaseCell.getPriceUpColor(UIUtil.darkMode);
    if (change < 0) return BaseCell.getPriceDownColor(UIUtil.darkMode);
    return UIUtil.darkMode ? Color.WHITE : Color.BLACK;
  }

  /**
   * Same palette as changeColor, but chosen by the direction of the last tick; null is neutral.
   */
  private Color priceColor(Boolean direction) {
    if (direction == null) return UIUtil.darkMode ? Color.WHITE : Color.BLACK;
    if (direction) return BaseCell.getPriceUpColor(UIUtil.darkMode);
    return BaseCell.getPriceDownColor(UIUtil.darkMode);
  }

  /**
   * The order matters: clear, labels, row letters, range bar, then border. Later strokes reuse the
   * context state, so line dashes are reset after the range bar.
   */
  protected void paint() {
    GraphicsContext gc = graphics();
    gc.clearRect(0, 0, this.getWidth(), this.getHeight());
    Color changeColor = changeColor(ticker.getChange());
    symbolLabel.setColor(changeColor);
    changeLabel.setColor(changeColor);
    symbolLabel.draw();
    openLabel.draw();
    highLabel.draw();
    lowLabel.draw();
    lastPriceLabel.setColor(priceColor(lastDirection));
    lastPriceLabel.draw();
    changeLabel.draw();
    timestampLabel.draw();
    gc.setFill(Color.GRAY);
    gc.setFontSmoothingType(FontSmoothingType.LCD);
    // Gray row letters at x=4 on each label's baseline; the change row is marked with a delta
    // sign.
    gc.fillText("O", 4, openLabel.getBaseline());
    gc.fillText("H", 4, highLabel.getBaseline());
    gc.fillText("L", 4, lowLabel.getBaseline());
    gc.fillText("C", 4, lastPriceLabel.getBaseline());
    gc.fillText("\u0394", 4, changeLabel.getBaseline());
    drawRangeMarkers();
    gc.setLineDashes(null);
    // A selected row gets a 2-pixel yellow border inset by 1; otherwise a 1-pixel gray border is
    // drawn at the edge.
    if (selected.get()) {
      gc.setStroke(Color.YELLOW);
      gc.setLineWidth(2);
      gc.strokeRect(1, 1, this.getWidth() - 2, this.getHeight() - 2);
    }
    gc.setStroke(Color.GRAY);
    gc.setLineWidth(1);
    if (!selected.get()) gc.strokeRect(0, 0, this.getWidth(), this.getHeight());
    // Vertical separator between the letters and the values, spanning the symbol baseline to the
    // change baseline.
    gc.strokeLine(labelWidth + 6, symbolLabel.getBaseline(), labelWidth + 6, changeLabel.getBaseline());
  }

  // Draws a small vertical range bar at the right edge with open (left tick) and last (right tick) markers
  private void drawRangeMarkers() {
    // Maps prices onto the pixel span between the symbol and change baselines, with the top end at
    // the higher of today's and the previous day's high. Previous-day values count only when
    // nonzero.
    GraphicsContext gc = graphics();
    double right = this.getWidth();
    double range = changeLabel.getBaseline() - symbolLabel.getBaseline();
    // Clears the bar strip before any early return, so stale marks vanish even when there is no
    // price data.
    gc.clearRect(right - 13, 1, 10, getHeight() - 2);
    float high = ticker.getHigh(), h2 = ticker.getHighPrevDay();
    if (h2 != 0 && h2 > high) high = h2;
    float low = ticker.getLow(), l2 = ticker.getLowPrevDay();
    if (l2 != 0 && l2 < low) low = l2;
    if (low == 0f && high == 0f) return;
    // The bar color follows the sign of last minus open.
    gc.setStroke(changeColor(ticker.getLastPrice() - ticker.getOpen()));
    gc.setLineDashes(null);
    gc.setLineWidth(2);
    float diff = Math.abs(high - low);
    // Example: a previous-day high of 110, a high of 105, a low of 100, a span of 80 and a symbol
    // baseline of 16 give diff 10. The bar then runs from y=56 to y=96.
    gc.strokeLine(right - 8, (high - ticker.getHigh()) / diff * range + symbolLabel.getBaseline(), right - 8, (high - ticker.getLow()) / diff * range + symbolLabel.getBaseline());
    if (ticker.getOpen() != 0f) {
      // The open tick sits left of the bar and the last tick sits right of it, each 1 pixel up; a
      // zero open or last price draws no tick.
      double y = (high - ticker.getOpen()) / diff * range + symbolLabel.getBaseline() - 1;
      gc.strokeLine(right - 12, y, right - 8, y);
    }
    if (ticker.getLastPrice() != 0f) {
      double y = (high - ticker.getLastPrice()) / diff * range + symbolLabel.getBaseline() - 1;
      gc.strokeLine(right - 8, y - 0, right - 4, y - 0);
    }
  }

  /**
   * Posts a redraw of only the range bar rather than a full paint.
   */
  private void requestRepaint() {
    UIUpdater.post(() -> drawRangeMarkers());
  }

  /**
   * Example: from 100, a price of 101 gives up, 99 gives down and 100 gives null. If either the
   * previous or the new price is 0, the direction is forced to null.
   */
  private void setLastPrice(float p) {
    // null means unchanged or no previous price to compare with
    Boolean direction = (p == lastPrice ? null : p > lastPrice);
    if (this.lastPrice == 0 || p == 0) direction = null;
    this.lastPrice = p;
    this.lastDirection = direction;
    lastPriceLabel.setText(ticker.format("lastPrice"));
    lastPriceLabel.setColor(priceColor(direction));
    lastPriceLabel.draw();
    drawRangeMarkers();
    Rectangle r = lastPriceLabel.bounds;
    // Bounds are null until the label has been drawn, and then no arrow is placed.
    if (r == null) return;
    // The arrow is centered 9 pixels left of the price label and 1 pixel below its vertical
    // middle.
    drawArrow(r.getX() - 9, r.getY() + r.getHeight() / 2 + 1, direction);
  }

  private void drawArrow(double x, double y, Boolean up) {
    GraphicsContext gc = graphics();
    // Clears a 14-by-18 box around the center first, so the old arrow is erased even when no new
    // one is drawn.
    gc.clearRect(x - 7, y - 7, 14, 18);
    if (up == null) return;
    // The shaft is 6 wide and the head 14 wide. The arrow reaches 6 above and below the center,
    // with the head base 1 past the center, such as y+1 for an up arrow.
    int h = 7, s = 3, h2 = 6;
    int x0 = 0;
    int y0 = 0;
    // The path is drawn around the origin; the finally block undoes the translation, so later
    // drawing is not offset even if filling throws.
    gc.translate(x, y);
    try {
      if (up) {
        // The up color depends on the buy/sell-green setting; down always uses DOWN_COLOR.
        gc.setFill(AppSettings.isBuySellGreen() ? UP_COLOR : ALT_UP_COLOR);
        gc.beginPath();
        gc.moveTo(x0 - s, y0 + h2);
        gc.lineTo(x0 + s, y0 + h2);
        gc.lineTo(x0 + s, y0 - h2 + h);
        gc.lineTo(x0 + h, y0 - h2 + h);
        gc.lineTo(x0, y0 - h2);
        gc.lineTo(x0 - h, y0 - h2 + h);
        gc.lineTo(x0 - s, y0 - h2 + h);
        gc.closePath();
        gc.fill();
      } else {
        gc.setFill(DOWN_COLOR);
        gc.beginPath();
        gc.moveTo(x0 - s, y0 - h2);
        gc.lineTo(x0 + s, y0 - h2);
        gc.lineTo(x0 + s, y0 + h2 - h);
        gc.lineTo(x0 + h, y0 + h2 - h);
        gc.lineTo(x0, y0 + h2);
        gc.lineTo(x0 - h, y0 + h2 - h);
        gc.lineTo(x0 - s, y0 + h2 - h);
        gc.closePath();
        gc.fill();
      }
    } finally {
      gc.translate(-x, -y);
    }
  }
}
