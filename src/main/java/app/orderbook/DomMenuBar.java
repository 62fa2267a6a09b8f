package app.orderbook;

import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Labels;

import actions.ActionEntry;
import actions.ActionKey;
import app.chartwindow.ChartLinkRegistry;
import app.chartwindow.ChartWindow;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

/**
 * The menu bar of a DOM window: its trade actions, the ladder's own actions, the chart link and
 * the window's bars. The menus are filled as they open, so they show the actions the window has
 * bound by then and their current state.
 */
public class DomMenuBar extends MenuBar {
  static final ActionKey[] TRADE = {Action.BUY_MARKET, Action.SELL_MARKET, null, Action.BUY_LIMIT, Action.SELL_LIMIT,
      Action.BUY_STOP, Action.SELL_STOP, Action.BUY_MIT, Action.SELL_MIT, null, Action.FLATTEN_POSITION, Action.FLATTEN_ALL,
      Action.REVERSE_POSITION, Action.BREAK_EVEN, Action.CANCEL_ALL_ORDERS, null, Action.ATTACH_EXIT_STRATEGY};
  static final ActionKey[] WINDOWS = {Action.NEW_CHART_WINDOW, Action.NEW_DOM_WINDOW, Action.NEW_ORDER_BOOK_WINDOW};

  public DomMenuBar(ChartWindow window, ChartLinkRegistry link, DOMPanel dom) {
    Menu file = new Menu(Labels.get("MENU_FILE"));
    MenuItem close = new MenuItem(Labels.get("BTN_CLOSE"));
    close.setOnAction(e -> window.closeWindow());
    file.getItems().add(close);
    Menu trade = actionMenu("MENU_TRADE", window, TRADE);
    Menu ladder = actionMenu("MENU_DOM", window, new ActionKey[] {Action.CENTER_DOM, Action.CENTER_ALL_DOMS, Action.LOCK_DOM, null,
        Action.RESET_AT_BID_ASK_COLUMNS, Action.ERASE_NOTES});
    getMenus().addAll(file, trade, ladder, linkMenu(window), viewMenu(window));
    setUseSystemMenuBar(false);
  }

  /** A menu of the window's actions (null for a separator), made again each time it opens. */
  static Menu actionMenu(String key, ChartWindow window, ActionKey[] keys) {
    Menu m = new Menu(Labels.get(key));
    // A menu with no items never opens; a placeholder lets it open and fill itself.
    m.getItems().add(new MenuItem());
    m.setOnShowing(e -> {
      ObservableList<MenuItem> items = m.getItems();
      items.clear();
      for (ActionKey k : keys) {
        if (k == null) {
          if (!items.isEmpty() && !(items.get(items.size() - 1) instanceof SeparatorMenuItem)) items.add(new SeparatorMenuItem());
          continue;
        }
        ActionEntry entry = window.getActionManager().getEntry(k);
        if (entry != null) items.add(entry.createMenuItem(null));
      }
    });
    return m;
  }

  /** The chart link of the window: none or a colour. */
  static Menu linkMenu(ChartWindow window) {
    Menu m = new Menu(Labels.get("LBL_CHART_LINK"));
    m.getItems().add(new MenuItem());
    m.setOnShowing(e -> {
      ToggleGroup g = new ToggleGroup();
      m.getItems().clear();
      RadioMenuItem none = new RadioMenuItem(Labels.get("LBL_NO_LINK"));
      none.setToggleGroup(g);
      none.setSelected(window.getChartLink() == null);
      none.setOnAction(ev -> window.setChartLink(null));
      m.getItems().add(none);
      for (ChartLink l : ChartLink.values()) {
        RadioMenuItem item = new RadioMenuItem(l.getLabel(), l.getFXIcon());
        item.setToggleGroup(g);
        item.setSelected(window.getChartLink() == l);
        item.setOnAction(ev -> window.setChartLink(l));
        m.getItems().add(item);
      }
    });
    return m;
  }

  /** The window's bars and arrangement, and new windows on its instrument. */
  static Menu viewMenu(ChartWindow window) {
    Menu m = new Menu(Labels.get("MENU_VIEW"));
    m.getItems().add(new MenuItem());
    m.setOnShowing(e -> {
      m.getItems().clear();
      for (ActionKey k : WINDOWS) {
        ActionEntry entry = window.getActionManager().getEntry(k);
        if (entry != null) m.getItems().add(entry.createMenuItem(null));
      }
      m.getItems().add(new SeparatorMenuItem());
      window.addMenuItems(m);
    });
    return m;
  }
}
