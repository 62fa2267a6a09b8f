/*
 * Shows trade history entries in a single-selection table inside a dockable console panel, with
 * actions to export, purge, reload and pop out. The constructor fills the table from
 * TradeHistoryDirectory and then registers with the trade directory, position P&L, service status
 * and app settings; destroy removes all four and nulls the table. Each callback defers its table
 * work through runLater and then checks that the table is still set. Full reloads and merged
 * updates both pass through trimHistory, which caps the number of rows at a settings limit.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockItem;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.CacheManager;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.service.ConfigListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.watchlist.DockItemWindow;

import app.chartwindow.AppWindow;
import export.TableWindow;
import listener.PLUpdateListener;
import listener.TradeHistoryListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

public class TradeHistoryPanel extends ConsolePanel implements ConfigListener, TradeHistoryListener
{
  /**
   * Package-private so TradeHistoryPanelFactory.toXml can serialise its layout; it is null after
   * destroy, and every deferred callback checks for that.
   */
  TableView table;
  // An open entry's P&L moves with its position's: the rows are shown again.
  private final PLUpdateListener plListener = (instr, acctId, pl) -> com.melsanex.common.ui.UIUtil.runLater(() -> { if (table != null) table.refresh(); });

  public TradeHistoryPanel()
  {
    // The default layout uses all trade-history columns and sorts on execution time.
    this(new TableConfig(ServiceHome.getTradeHistoryColumns(),  Columns.TradeHistory.EXEC_TIME, false));
  }

  public TradeHistoryPanel(TableConfig config)
  {
    super(new BorderPane());
    // A null config falls back to the same default as the no-arg constructor.
    if (config == null) config = new TableConfig(ServiceHome.getTradeHistoryColumns(),  Columns.TradeHistory.EXEC_TIME, false);
    setPanelId("tradeHistoryPanelFactory");
    setIcon(Icon.TRADES);

    addAction("EXPORT_TRADES_CSV", Icon.EXPORT_EXCEL, e -> {
      TableWindow tw = new TableWindow(table);
      tw.show();
    });
    
    addAction("PURGE_TRADE_HISTORY", Icon.DELETE_ALL, e -> {
      // Runs off the UI thread; purge and reload differ only in the flag passed to runCacheAction
      // (true here, false below), and both refresh the rows when done.
      com.melsanex.common.AsyncRunner.runAsync(() -> CacheManager.runCacheAction(true, this::refreshItems));
    });
    
    addAction("RELOAD_TRADE_HISTORY", Icon.REFRESH, e -> {
      com.melsanex.common.AsyncRunner.runAsync(() -> CacheManager.runCacheAction(false, this::refreshItems));
    });
    
    addAction("OPEN_SEPARATE_WINDOW", Icon.POPOUT, e -> {
      try
      {
        // Clones the panel by passing the factory's toXml text to createFromJson; any exception,
        // including a parse failure, is printed and no window opens.
        DockItem dockItem = createFactory().createFromJson(new JSONObject(createFactory().toXml(this)));
        ((AppWindow)com.melsanex.common.ui.UIUtil.getActiveWindow()).openWindow(new DockItemWindow(dockItem));
      }
      catch (Exception ex) { ex.printStackTrace(); }
      return;
    });

    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());
    // configureTable runs again from updated() whenever an AppSettings option changes.
    configureTable(table);
    config.setBindWidth(false);
    config.configure(table);
    config.configureSort(table);

    ((BorderPane)getContentPane()).setCenter(table);

    table.setOnContextMenuRequested(e -> {
      TradeHistory trade = (TradeHistory)com.melsanex.common.ui.UIUtil.getContextItem(e);
      // No menu is shown when no trade row is under the click.
      if (trade == null) return;
      // The panel may be in a window of its own (opened from it), where there is no console to load the chart in.
      javafx.stage.Window cw = getContentPane().getScene().getWindow();
      ContextMenu menu = new ContextMenu();
      MWInstrument mwDesc = trade.getMWInstrument();
      // LOAD_CHART appears only when the panel is hosted in the console; OPEN_CHART always
      // appears, and the DOM and order book items appear only with the DOM feature on.
      if (cw instanceof ConsoleWindow) addMenuItem(menu, "LOAD_CHART", evt -> ((ConsoleWindow)cw).loadChart(mwDesc));
      addMenuItem(menu, "OPEN_CHART", evt -> CacheManager.openChart(mwDesc));
      if (FeatureAccess.isEnabled(Feature.DOM))
      {
        addMenuItem(menu, "OPEN_DOM", evt -> CacheManager.openDom(mwDesc));
        addMenuItem(menu, "OPEN_ORDER_BOOK", evt -> CacheManager.openOrderBook(mwDesc));
      }
      menu.show(cw, e.getScreenX(), e.getScreenY());
      // The window's own menu would open over it.
      e.consume();
    });

    table.setOnMouseClicked(e -> {
      // A double-click loads the chart into the console when the panel is hosted there, and
      // otherwise opens a separate chart window.
      if (!com.melsanex.common.ui.UIUtil.isDoubleClick(e)) return;
      TradeHistory trade = (TradeHistory)com.melsanex.common.ui.UIUtil.getClickedItem(e);
      if (trade == null) return;
      javafx.stage.Window w = getContentPane().getScene().getWindow();
      if (w instanceof ConsoleWindow) ((ConsoleWindow)w).loadChart(trade.getMWInstrument());
      else CacheManager.openChart(trade.getMWInstrument());
    });

    // The title's count starts at 0 and then follows the size of the item list through the items
    // listener.
    setTitle(translate("LBL_TRADES") + " (0)");
    addItemsListener(table, () -> setTitle(translate("LBL_TRADES") + " (" + table.getItems().size() + ")"));

    // Rows are loaded once here; after that, the listeners registered below keep them current, and
    // each registration is undone in destroy.
    refreshItems();
    TradeHistoryDirectory.addListener(this);
    PositionDirectory.addPLListener(null, null, plListener);
    ServiceHome.addStatusListener(this);
    AppSettings.addListener(this);
  }
  
  @SuppressWarnings("unchecked")
  private void refreshItems()
  {
    // Replaces every row with the capped valid history, then reapplies the table's sort.
    table.getItems().setAll(trimHistory(TradeHistoryDirectory.getAllValid()));
    com.melsanex.common.ui.UIUtil.sortTable(table);
  }

  @Override
  public void destroy()
  {
    TradeHistoryDirectory.removeListener(this);
    PositionDirectory.removePLListener(plListener);
    ServiceHome.removeStatusListener(this);
    AppSettings.removeListener(this);
    // With the table nulled, any runLater task still queued returns without touching it.
    this.table = null;
  }

  @Override
  public void updated(Enums.ConfigOption opt)
  {
    // Every config option change reconfigures the table on the UI thread.
    com.melsanex.common.ui.UIUtil.runLater(() -> { if (table != null) configureTable(table); });
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onHistoryReloaded()
  {
    com.melsanex.common.ui.UIUtil.runLater(() -> {
      if (this.table == null) return;
      table.getItems().setAll(trimHistory(TradeHistoryDirectory.getAllValid()));
    });
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onTradesUpdated(List trades)
  {
    com.melsanex.common.ui.UIUtil.runLater(() -> {
      if (com.melsanex.common.Util.isEmpty(trades) || table == null) return;
      // A TreeSet ordered by TradeHistory's natural order, so incoming trades merge with the
      // current rows without duplicates under that order.
      var all = new java.util.TreeSet<TradeHistory>(table.getItems());
      for(TradeHistory t : (List<TradeHistory>)trades)
      {
        // Drops the current row with the same instance or id; if none matches, findExisting
        // returns t itself. A trade with no account is removed and not re-added, so an update for
        // id 42 with a null account deletes row 42.
        all.remove(findExisting(all, t));
        if (t.getAccount() != null) all.add(t);
      }
      table.getItems().setAll(trimHistory(all));
      com.melsanex.common.ui.UIUtil.sortTable(table);
    });
  }
  
  // Returns the entry already in the collection for this trade (same instance or id), else the trade itself
  private TradeHistory findExisting(Collection<TradeHistory> orders, TradeHistory tho)
  {
    // Linear scan over the rows; null entries are skipped.
    for(TradeHistory to : orders) {
      if (to == null) continue;
      if(to == tho || com.melsanex.common.Util.compare(to.getId(), tho.getId())) return to;
    }
    return tho;
  }

  // Limits the number of entries shown to the configured maximum
  private Collection trimHistory(Collection orders) {
    // The cap is getStudyBarsLimit. For example, 1200 entries with a limit of 1000 are sorted,
    // reversed, and then positions 200 to 1200 of that list are kept.
    if(orders.size() <= AppSettings.getStudyBarsLimit()) return orders;
    com.melsanex.common.Util.log.warning("TradesPanel::trim() max history entries reached: " + orders.size());
    var lst = new ArrayList(orders);
    Collections.sort(lst);
    Collections.reverse(lst);
    return com.melsanex.common.Util.subList(lst, orders.size()-AppSettings.getStudyBarsLimit(), orders.size());
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onAccountRemoved(Account account)
  {
    // The outer check skips scheduling for a destroyed panel; the inner check covers a destroy
    // that runs before the task.
    if (table == null) return;
    com.melsanex.common.ui.UIUtil.runLater(() -> {
      if (table == null) return;
    
      // Iterates over a copy because rows are removed from the live list inside the loop.
      for(TradeHistory t : new ArrayList<TradeHistory>(table.getItems())) if (com.melsanex.common.Util.compare(t.getAccountId(), account.getAccountID())) table.getItems().remove(t);
      com.melsanex.common.ui.UIUtil.sortTable(table);
    });
  }
  
  @Override
  public void onUserRemoved(String userId)
  {
    if (table == null) return;
    com.melsanex.common.ui.UIUtil.runLater(() -> {
      if (table == null) return;
      var lst = new ArrayList<TradeHistory>();
      // Matching rows are collected first and then removed with a single removeAll call.
      for(TradeHistory th : new ArrayList<TradeHistory>(table.getItems())) if(com.melsanex.common.Util.compare(th.getUserId(), userId)) lst.add(th);
      table.getItems().removeAll(lst);
      com.melsanex.common.ui.UIUtil.sortTable(table);
    });
  }
  
  @Override
  public void onCleared()
  {
    if (table == null) return;
    com.melsanex.common.ui.UIUtil.runLater(() -> { if (table != null) table.getItems().clear(); });
  }

  public static DockFactory createFactory()
  {
    // Each call returns a new factory instance.
    return new TradeHistoryPanelFactory();
  }
}
