/*
 * Lists the matches of the chosen scan over all tickers of the watch lists. The list is recomputed
 * each second by a timeline and also whenever the chosen scan changes. Each pass first brings the
 * set of followed quotes in line with the watch lists, adding or removing a listener that does
 * nothing. It then replaces the rows and selects the previously selected ticker again if it still
 * matches. A click loads the row's instrument in the ConsoleWindow while the link box is ticked.
 * destroy stops the timer and removes every listener.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.ui.console.ConsoleWindow;

import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * Runs the chosen scan over the live quotes of the instruments in the watch lists and lists the
 * matches, best first, once a second. When linked, clicking a match shows it in the console's chart.
 */
public class ScannerPanel extends ConsolePanel {
  private final ComboBox<ScanInfo> scans = new ComboBox<>(FXCollections.observableArrayList(ScanInfo.getAll()));
  private final CheckBox link = new CheckBox();
  private final TableView<Ticker> table = new TableView<>();
  /**
   * The tickers now followed, in watch-list order. Each ticker holds quoteListener exactly while
   * it is in this set.
   */
  private final Set<LiveTicker> quotes = new LinkedHashSet<>();
  // Listening keeps the quotes subscribed while the scanner runs.
  private final PropertyChangeListener quoteListener = evt -> {};
  /**
   * No refresh runs in the constructor, so the table stays empty until the first tick unless a
   * scan is set first, since setting one fires refresh through the combo listener.
   */
  private final Timeline timer = new Timeline(new KeyFrame(Duration.seconds(1), e -> refresh()));

  public ScannerPanel() {
    super(new BorderPane());
    setPanelId("scannerPanelFactory");
    setIcon(Icon.CHART);
    setTitle(translate("LBL_SCANNER"));
    link.setText(translate("LBL_LINK"));
    link.setSelected(true);
    scans.setPromptText(translate("LBL_CHOOSE_SCAN"));
    scans.valueProperty().addListener((o, old, v) -> refresh());
    HBox top = new HBox(6, scans, link);
    top.setStyle("-fx-padding: 4; -fx-alignment: center-left;");
    table.setPlaceholder(new Label());
    configureTable(table);
    new TableConfig(Columns.Instrument.SYMBOL, Columns.Ticker.LAST_PRICE, Columns.Ticker.CHANGE, Columns.Ticker.CHANGE_PER, Columns.Ticker.VOLUME).configure(table);
    table.setOnMouseClicked(e -> {
      Ticker t = table.getSelectionModel().getSelectedItem();
      // Nothing happens when no row is selected, when the link box is cleared, or when the window
      // is not the console.
      if (t == null || !isLinked() || !(table.getScene().getWindow() instanceof ConsoleWindow)) return;
      ((ConsoleWindow)table.getScene().getWindow()).loadChart(t.getInstrument());
    });
    ((BorderPane)getContentPane()).setTop(top);
    ((BorderPane)getContentPane()).setCenter(table);
    timer.setCycleCount(Animation.INDEFINITE);
    timer.play();
  }

  public ScanInfo getScanInfo() { return scans.getValue(); }
  public void setScanInfo(ScanInfo scan) { scans.setValue(scan); }
  public boolean isLinked() { return link.isSelected(); }
  public void setLinked(boolean linked) { link.setSelected(linked); }

  // Follows the instruments of the watch lists, then lists the scan's matches, keeping the selection.
  private void refresh() {
    Set<LiveTicker> now = new LinkedHashSet<>();
    for (WatchList l : WatchListDirectory.getAll()) now.addAll(l.getTickers());
    // Set.add is false for a ticker already followed, so each ticker gets the listener once. For
    // example, with lists [A,B] and then [B,C], only C is added here; A loses its listener below,
    // and retainAll leaves {B,C}.
    for (LiveTicker t : now) if (quotes.add(t)) t.addPropertyChangeListener(quoteListener);
    // Listeners must come off before retainAll, because afterwards the dropped tickers are no
    // longer in quotes to be reached.
    for (LiveTicker t : quotes) if (!now.contains(t)) t.removePropertyChangeListener(quoteListener);
    quotes.retainAll(now);
    Ticker selected = table.getSelectionModel().getSelectedItem();
    ScanInfo scan = getScanInfo();
    // With no scan chosen the table is emptied, while quotes keep following the watch lists.
    if (scan == null) table.getItems().clear();
    else table.getItems().setAll(scan.getMatches(quotes));
    // The selection is taken before the rows are replaced and restored when the same ticker is
    // still among the matches.
    if (selected != null && table.getItems().contains(selected)) table.getSelectionModel().select(selected);
    table.refresh();
  }

  @Override
  public void destroy() {
    timer.stop();
    // Removing the listeners before clearing the set leaves no ticker holding one after the panel
    // is gone.
    for (LiveTicker t : quotes) t.removePropertyChangeListener(quoteListener);
    quotes.clear();
  }

  public static DockFactory createFactory() {
    return new ScannerPanelFactory();
  }
}
