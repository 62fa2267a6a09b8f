package com.melsanex.platform.ui.component;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.databean.LiveTicker;

import app.chartwindow.OrderContext;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Horizontal tape that scrolls the live tickers one item at a time, rotating each item to the end
 * after it scrolls out.
 */
public class TickerTape extends Pane implements ConfigAwareComponent, OrderContext {
  /**
   * The list order is the display order. It is rotated on each scroll step.
   */
  private List<TickerTapeItem> tickers = new ArrayList(); 
  private HBox tapeBox;
  private Timeline scrollTimeline;
  
  public TickerTape() {
    setTickers(AppSettings.getLiveTickers());
    tapeBox = new HBox(5, tickers.toArray(new TickerTapeItem[0]));
    this.getChildren().add(tapeBox);
    tapeBox.setLayoutY(4);
    scrollTimeline = new Timeline();
    setMinHeight(scale(22));
    AppSettings.addListener(this);
    if (Util.isEmpty(tickers)) return;
    UIUtil.runLater(() -> animateScroll(), scrollDelayMillis());  
  }

  @Override
  public void updated(ConfigOption ct) {
    if (ct != ConfigOption.TICKER_TAPE) return;
    setTickers(AppSettings.getLiveTickers());
  }
  

  @Override
  public void destroy() {
    for(TickerTapeItem ti : tickers) ti.destroy();
    tickers.clear();
    // A step still running would rotate the emptied list.
    scrollTimeline.stop();
    AppSettings.removeListener(this);
  }
  
  /**
   * Pause between scroll steps. Speeds not listed here wait 5000 ms.
   */
  private long scrollDelayMillis() {
    switch(AppSettings.getAnimationSpeed()) {
      case VERY_SLOW: return 10000;
      case SLOW: return 7000;
      case MEDIUM: return 4000;
      case FAST: return 2000;
      case VERY_FAST: return 1000;
    }
    return 5000;
  }

  // Moves the first item to the end and resets the box so the next scroll starts from the left again
  private void scrollToNext() {
    // Called after the box has slid left by one item. The first item goes to the end, and x is
    // reset so the new first item sits where the box left it. It then schedules the next step,
    // which keeps the loop going.
    if (tickers.isEmpty()) { tapeBox.getChildren().setAll(tickers); tapeBox.setLayoutX(2); return; }
    TickerTapeItem first = tickers.remove(0);
    tickers.add(first);
    tapeBox.getChildren().setAll(tickers);
    tapeBox.setLayoutX(2);
    tapeBox.setLayoutY((getHeight() - tapeBox.getHeight()) / 2);
    UIUtil.runLater(() -> animateScroll(), scrollDelayMillis());  
  }

  private void animateScroll() {
    // Scrolling needs at least two items, because the target is the second item's position; a
    // single item is shown where it stands.
    if (Util.isEmpty(tickers) || tickers.size() < 2) { tapeBox.getChildren().setAll(tickers); return; }
    // A negative x of the second item brings that item to the left edge.
    double to = -tickers.get(1).getLayoutX();
    KeyValue boxKeyValue = new KeyValue(tapeBox.layoutXProperty(), to);
    scrollTimeline.getKeyFrames().setAll(new KeyFrame(Duration.millis(300), e -> scrollToNext(), boxKeyValue));
    scrollTimeline.play();
  }
  
  private void setTickers(List l) {
    // New items are built before the old ones are destroyed. They reach the box at the next
    // rotation, when scrollToNext copies the list into it.
    List<TickerTapeItem> tickers = new ArrayList();
    for(var t : (List<LiveTicker>)l) tickers.add(new TickerTapeItem(this, t));
    List<TickerTapeItem> old = this.tickers;
    this.tickers = tickers;
    for(TickerTapeItem t : old) t.destroy();
    // Restarts scrolling only when the old list had fewer than two items and so no loop was running.
    if (old.size() < 2) UIUtil.runLater(() -> animateScroll(), scrollDelayMillis());  
  }
}
