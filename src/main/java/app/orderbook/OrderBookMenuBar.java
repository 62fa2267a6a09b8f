/*
 * Builds the menu bar of an order-book window in a fixed order: a file menu whose one item closes
 * the window, the trade menu, the book's own menu, then the link and view menus made by
 * DomMenuBar. The book's show items are check items tied both ways to the panel's boolean
 * properties. Ticking one changes the panel, and a change made elsewhere re-ticks the item.
 */
package app.orderbook;

import com.melsanex.platform.common.Labels;

import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * The menu bar of an order-book window: its trade actions, the book's own choices (tool bar,
 * quick sizes, depth, preferences), the chart link and the window's bars.
 */
public class OrderBookMenuBar extends MenuBar {
  public OrderBookMenuBar(ChartWindow window, ChartLinkRegistry link, OrderBookPanel book) {
    Menu file = new Menu(Labels.get("MENU_FILE"));
    MenuItem close = new MenuItem(Labels.get("BTN_CLOSE"));
    close.setOnAction(e -> window.closeWindow());
    file.getItems().add(close);
    Menu trade = DomMenuBar.actionMenu("MENU_TRADE", window, DomMenuBar.TRADE);
    Menu bookMenu = new Menu(Labels.get("MENU_ORDER_BOOK"));
    bookMenu.getItems().addAll(toggle("LBL_SHOW_TOOLBAR", book.getTbEnabledProperty()), toggle("LBL_SHOW_QUICK_SIZES", book.getQsEnabledProperty()),
        toggle("LBL_SHOW_DEPTH", book.getDepthEnabledProperty()), new SeparatorMenuItem());
    MenuItem prefs = new MenuItem(Labels.get("ORDER_BOOK_PREFERENCES"));
    prefs.setOnAction(e -> book.showPreferences());
    bookMenu.getItems().add(prefs);
    getMenus().addAll(file, trade, bookMenu, DomMenuBar.linkMenu(window), DomMenuBar.viewMenu(window));
    // Keeps the bar inside this window instead of moving it to the platform's system menu bar.
    setUseSystemMenuBar(false);
  }

  /**
   * Binding the item's selection to the property first gives the item the property's current
   * value. From then on the two stay in step.
   */
  private static CheckMenuItem toggle(String key, BooleanProperty p) {
    CheckMenuItem item = new CheckMenuItem(Labels.get(key));
    item.selectedProperty().bindBidirectional(p);
    return item;
  }
}
