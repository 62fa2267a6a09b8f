package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.DrawingPanel;

import app.chart.ChartView;
import app.chartwindow.AppWindow;
import app.chartwindow.ChartWindow;
import axis.PriceAxis;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Screen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The open windows of the program: opens the chart, DOM, order-book and other windows, lists and
 * arranges them, and saves and reopens them with the workspace. Each kind of window is made by a
 * factory registered under the kind's type name (AppWindow.getTypeName()); the factory gets what
 * the window opens on (an instrument, or for a chart the chart to copy).
 */
public class CacheManager {
  public static final String CHART = "chart";
  public static final String DOM = "dom";
  public static final String ORDER_BOOK = "order_book";
  public static final String TIME_SALES = "time_sales";
  public static final String INSTRUMENT_EDITOR = "instrument_editor";

  private static final Map<String, Function<Object, ? extends AppWindow>> kinds = new ConcurrentHashMap<>();
  // Open windows, the one most recently in front last.
  private static final List<AppWindow> windows = new CopyOnWriteArrayList<>();

  static {
    registerWindowKind(CHART, app.chart.ChartPage::new);
    registerWindowKind(DOM, i -> new app.orderbook.DomWindow((MWInstrument) i));
    registerWindowKind(ORDER_BOOK, i -> new app.orderbook.OrderBookPage((MWInstrument) i));
  }

  /** Makes windows of a kind openable (and reopenable from a saved workspace). */
  public static void registerWindowKind(String typeName, Function<Object, ? extends AppWindow> factory) {
    kinds.put(typeName, factory);
  }

  public static boolean hasWindowKind(String typeName) {
    return kinds.containsKey(typeName);
  }

  /** Called by a window once it is shown. */
  public static void addWindow(AppWindow w) {
    if (windows.contains(w)) return;
    windows.add(w);
    w.focusedProperty().addListener((o, old, focused) -> {
      if (focused && windows.remove(w)) windows.add(w);
    });
  }

  /** Called by a window when it is destroyed. */
  public static void removeWindow(AppWindow w) {
    windows.remove(w);
  }

  /** The open windows, the one most recently in front last. */
  public static List<AppWindow> getWindows() {
    return new ArrayList<>(windows);
  }

  /** The open window of a kind most recently in front, or null. */
  public static AppWindow getLastWindow(String typeName) {
    for (int i = windows.size() - 1; i >= 0; i--) {
      AppWindow w = windows.get(i);
      if (typeName.equals(w.getTypeName())) return w;
    }
    return null;
  }

  /**
   * Opens a window of a kind on arg and returns it. A kind not in this build yet opens nothing:
   * the user is told so, and null is returned.
   */
  public static AppWindow open(String typeName, Object arg) {
    Function<Object, ? extends AppWindow> f = kinds.get(typeName);
    if (f == null) {
      notAvailable(typeName);
      return null;
    }
    AppWindow w = f.apply(arg);
    if (w != null) w.show();
    // A chart-style window starts its live parts once it is shown.
    if (w instanceof ChartWindow) ((ChartWindow) w).onInit();
    return w;
  }

  // Tells the user that something is not in this build, over the window in front.
  private static void notAvailable(String what) {
    AppWindow front = windows.isEmpty() ? null : windows.get(windows.size() - 1);
    MessagePane mp = new MessagePane(MessagePane.Type.INFO, "TITLE_NOT_AVAILABLE", Labels.get("MSG_WINDOW_NOT_AVAILABLE", what), 400);
    if (front != null) mp.show(front.getScene().getRoot());
    else mp.show();
  }

  public static void openChart(MWInstrument instrument) {
    open(CHART, instrument);
  }

  /** Opens a new chart window showing what chart shows. */
  public static void openChartWindow(ChartView chart) {
    open(CHART, chart);
  }

  public static void openDom(MWInstrument instrument) {
    open(DOM, instrument);
  }

  public static void openOrderBook(MWInstrument instrument) {
    open(ORDER_BOOK, instrument);
  }

  public static void openTimeSales(MWInstrument instrument) {
    open(TIME_SALES, instrument);
  }

  public static void editInstrument(MWInstrument instrument) {
    open(INSTRUMENT_EDITOR, instrument);
  }

  /** Applies a chart template to a chart; nothing without either. */
  public static void applyTemplate(ChartTemplate template, DrawingPanel panel) {
    if (template == null || panel == null) return;
    panel.applyTemplate(template);
  }

  /** Saves the analysis shown in a chart. */
  public static void save(ChartPane graph) {
    if (graph == null) return;
    graph.save();
  }

  /**
   * Creates a price alert on the chart of axis (at the mouse's price for 0); without the alerts
   * feature the user is told so.
   */
  public static void createAlert(PriceAxis axis, double price) {
    if (axis == null) return;
    if (!FeatureAccess.isAlertsAllowed()) notAvailable("alert");
    else axis.createAlert(price);
  }

  /** Cancels the price alerts of a chart. */
  public static void cancelAlerts(ChartPane graph) {
    if (graph != null) graph.cancelAlerts();
  }

  /** Where the past trades are kept between runs. */
  public static File getTradeHistoryFile() {
    return new File(Workspace.findDir("tradeHistory"), "trade_history.csv");
  }

  /**
   * Empties (purge) the kept past trades, file included, or reads them again from the file; then
   * runs done on the application thread.
   */
  public static void runCacheAction(boolean purge, Runnable done) {
    File f = getTradeHistoryFile();
    // The history is kept in memory and written at quit: save it first so a reload keeps the new trades.
    if (!purge) TradeHistoryDirectory.save(f);
    TradeHistoryDirectory.clear();
    if (purge) TradeHistoryDirectory.save(f);
    else TradeHistoryDirectory.load(f);
    if (done != null) Platform.runLater(done);
  }

  // ---- window menu and arrangement

  /** Adds an item per open window; choosing one brings that window to the front. */
  public static void addWindowItems(ObservableList items, ChartWindow current) {
    List<AppWindow> v = getWindows();
    if (v.isEmpty()) return;
    items.add(new SeparatorMenuItem());
    for (AppWindow w : v) {
      CheckMenuItem item = new CheckMenuItem(Util.isEmpty(w.getTitle()) ? w.getTypeName() : w.getTitle());
      item.setSelected(w == current);
      item.setOnAction(e -> {
        item.setSelected(w == current);
        if (w.isIconified()) w.setIconified(false);
        w.toFront();
        w.requestFocus();
      });
      items.add(item);
    }
  }

  private static List<AppWindow> getArrangeable() {
    List<AppWindow> v = new ArrayList<>();
    for (AppWindow w : windows) {
      if (w.isShowing() && !w.isIconified()) v.add(w);
    }
    return v;
  }

  /** Lays the open windows side by side in a grid over the main screen. */
  public static void tileWindows() {
    List<AppWindow> v = getArrangeable();
    if (v.isEmpty()) return;
    Rectangle2D s = Screen.getPrimary().getVisualBounds();
    int cols = (int) Math.ceil(Math.sqrt(v.size()));
    int rows = (int) Math.ceil(v.size() / (double) cols);
    double w = s.getWidth() / cols, h = s.getHeight() / rows;
    for (int i = 0; i < v.size(); i++) {
      AppWindow win = v.get(i);
      win.setMaximized(false);
      win.setBounds(new Rectangle2D(s.getMinX() + (i % cols) * w, s.getMinY() + (i / cols) * h, w, h));
    }
  }

  /** Stacks the open windows a step apart from the top left of the main screen. */
  public static void cascadeWindows() {
    List<AppWindow> v = getArrangeable();
    Rectangle2D s = Screen.getPrimary().getVisualBounds();
    double step = 25;
    for (int i = 0; i < v.size(); i++) {
      AppWindow win = v.get(i);
      win.setMaximized(false);
      win.setX(s.getMinX() + i * step);
      win.setY(s.getMinY() + i * step);
      win.toFront();
    }
  }

  /** Brings back every minimized window. */
  public static void restoreWindows() {
    for (AppWindow w : windows) {
      if (w.isIconified()) w.setIconified(false);
    }
  }

  // ---- workspace

  /** Writes the state of the open windows of registered kinds to file. */
  public static void saveWorkspace(File file) {
    StringBuilder sb = new StringBuilder("[");
    for (AppWindow w : windows) {
      if (!kinds.containsKey(w.getTypeName())) continue;
      if (sb.length() > 1) sb.append(',');
      sb.append(w.toJSON());
    }
    sb.append(']');
    Util.writeFile(file, sb.toString());
  }

  /** Reopens the windows saved in file, of the kinds this build has; returns how many. */
  public static int restoreWorkspace(File file) {
    if (file == null || !file.isFile()) return 0;
    int n = 0;
    try {
      JSONArray a = new JSONArray(Util.readFile(file));
      for (JSONObject m : a.asObjList()) {
        try {
          Function<Object, ? extends AppWindow> f = kinds.get(m.str("type"));
          if (f == null) continue;
          AppWindow w = f.apply(null);
          if (w == null) continue;
          w.fromJSON(m);
          w.show();
          if (w instanceof ChartWindow) ((ChartWindow) w).onInit();
          n++;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return n;
  }
}
