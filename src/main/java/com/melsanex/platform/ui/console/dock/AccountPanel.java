/*
 * Shows AccountService's accounts in a table laid out by the saved TableConfig or, when none is
 * given, by the default account columns. A one-second Timeline started in the constructor re-reads
 * the accounts, replaces the rows only when the list differs, and then redraws the cells. destroy
 * stops that timeline; until then it keeps firing.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.ServiceHome;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * The accounts of the connections: balance, open and closed P&L and open positions, shown again
 * each second so fills and price moves show as they come.
 */
public class AccountPanel extends ConsolePanel {
  TableView table = new TableView();
  /**
   * Calls refresh once a second on the FX thread, repeating without end once the constructor sets
   * the cycle count and plays it.
   */
  private final Timeline refresh = new Timeline(new KeyFrame(Duration.seconds(1), e -> refresh()));

  public AccountPanel(TableConfig config) {
    super(new BorderPane());
    // A null config, as for a new panel, falls back to the default account columns.
    if (config == null) config = new TableConfig(ServiceHome.getAccountColumns());
    setPanelId("accountPanelFactory");
    setIcon(Icon.BOOK);
    setTitle(translate("LBL_ACCOUNTS"));
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.setPlaceholder(new Label());
    configureTable(table);
    config.setBindWidth(false);
    config.configure(table);
    config.configureSort(table);
    ((BorderPane)getContentPane()).setCenter(table);
    // Fills the table at once rather than leaving it empty until the first tick.
    refresh();
    refresh.setCycleCount(Animation.INDEFINITE);
    refresh.play();
  }

  @SuppressWarnings("unchecked")
  private void refresh() {
    List accounts = new ArrayList(AccountService.getAccounts());
    // An unchanged list is not reset each second. table.refresh still redraws the cells, so a
    // balance or P&L changed inside the same account object shows up.
    if (!accounts.equals(table.getItems())) table.getItems().setAll(accounts);
    table.refresh();
  }

  @Override
  public void destroy() {
    refresh.stop();
  }

  public static DockFactory createFactory() {
    return new AccountPanelFactory();
  }
}
