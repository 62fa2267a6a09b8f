package app.chart;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.service.RealTimeListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.ChartPane;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.component.graph.TimeAxis;

import app.chartwindow.ChartWindow;
import app.chartwindow.OrderHandler;
import app.chartwindow.WatchListView;
import app.orderbook.AccountSelector;
import app.orderbook.DOMPanel;
import app.orderbook.OrderBookPanel;
import app.orderbook.TimeSalesWindow;
import app.orderbook.TradeContext;
import app.settings.ChartSettings2;
import event.Tick2;
import listener.GraphListener;
import model.UndoManager;
import undo.SettingsEdit;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/**
 * An analysis of an instrument in a chart window: its settings, its bars (from the connected
 * service's history, the last bar moved by live trades) and the graphs that draw them. An analysis
 * is saved by name per instrument (analyses/SYMBOL/NAME.json in the workspace) and opened again
 * with its settings; an untitled one has no name yet. Changes of settings are undoable.
 */
public class ChartView extends BorderPane implements TradeContext, GraphListener, OrderHandler {
  /** The keys of the analysis's own toggles (the side panels it shows). */
  private static final String[] SESSION_FLAGS = {"showOrders", "showHistory", "showPositions", "showDOMPanel",
      "showOrderBook", "showTSPanel", "showTradePanel", "showOFAAlgoX", "showNewsPanel", "birdsEyeView", "showAlertHistory"};
  /** Choices of how much history to load, in days. */
  public static final int[] BAR_DATA_DAYS = {1, 3, 5, 10, 30, 90, 365, 1825};

  private final WatchListView container;
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final ObjectProperty<MWInstrument> instrumentOverride = new SimpleObjectProperty<>();
  private final ObjectProperty<Ticker> ticker = new SimpleObjectProperty<>();
  private final ObjectProperty<Account> account = new SimpleObjectProperty<>();
  private final ObjectProperty<ExitStrategy> exitStrategy = new SimpleObjectProperty<>();
  private final ObjectProperty<Float> quantity = new SimpleObjectProperty<>(1f);
  private final BooleanProperty enabled = new SimpleBooleanProperty(true);
  private final ObjectProperty<Integer> barData = new SimpleObjectProperty<>(10);
  private final Map<String, Property> props = new LinkedHashMap<>();
  private final ChartSettings2 settings = new ChartSettings2();
  private final UndoManager undoManager = new UndoManager();
  private final TimeAxis timeAxis = new TimeAxis();
  private final ChartPane graph;
  private final DrawingPanel drawingPanel;
  private DataSeries series;
  /** The instrument and bar size of the bars shown. */
  private MWInstrument seriesInstr;
  private BarSize seriesSize;
  private String name;
  private JSONObject lastSettings;
  private boolean loading;
  /** Counts loads, so a slow load finishing after a newer one is dropped. */
  private int loadId;
  /** The live trades that come while a load is under way, for its series once it is in. */
  private List<Tick2> loadTicks;
  /** The panels shown beside the chart (trade panel, DOM, order book, time and sales) and the alert history under it. */
  private TradePanel tradePanel;
  private DOMPanel domPanel;
  private OrderBookPanel orderBookPanel;
  private TimeSalesWindow.Table timeSales;
  private AlertHistoryPanel alertHistoryPanel;
  /** The overview of the whole series under the graphs, while "birdsEyeView" is on. */
  private BirdsEyeView birdsEye;
  /** The bar replay, made when first asked for. */
  private ReplayController replay;
  /** Told of each change of an analysis toggle or of barData, by key. */
  private final java.beans.PropertyChangeSupport changes = new java.beans.PropertyChangeSupport(this);
  /** A connection coming or going may give the chart its first account. */
  private final RealTimeListener connectionListener = s -> Platform.runLater(this::defaultAccount);

  public ChartView(WatchListView container, MWInstrument instr) {
    this.container = container;
    for (String k : SESSION_FLAGS) props.put(k, new SimpleBooleanProperty(false));
    // Orders and the position show on the chart unless the user hides them.
    ((BooleanProperty) props.get("showOrders")).set(true);
    ((BooleanProperty) props.get("showPositions")).set(true);
    props.put("barData", barData);
    for (Map.Entry<String, Property> e : props.entrySet()) {
      String k = e.getKey();
      e.getValue().addListener((o, old, neu) -> changes.firePropertyChange(k, old, neu));
    }
    settings.setBarSize(defaultBarSize());
    graph = new ChartPane(this);
    drawingPanel = new DrawingPanel(this);
    setCenter(drawingPanel);
    if (container != null) graph.setDrawListener(container);
    lastSettings = settings.toJSON();
    undoManager.setListener(() -> {
      settings.setBoolean("canUndo", undoManager.canUndo());
      settings.setBoolean("canRedo", undoManager.canRedo());
    });
    // Every change of a saved setting is an undoable edit and marks the analysis modified.
    for (String k : new String[] {"barSize", "barType", "autoScale", "semiLog", "showGrid", "cursorData", "extendedData"})
      settings.getProperty(k).addListener(o -> settingsChanged());
    settings.addPropertyChangeListener(e -> {
      if ("timeZone".equals(e.getPropertyName())) settingsChanged();
    });
    settings.barSizeProperty().addListener((o, old, neu) -> reload());
    settings.barTypeProperty().addListener((o, old, neu) -> graph.repaint());
    barData.addListener((o, old, neu) -> reload());
    instrument.addListener((o, old, neu) -> instrumentChanged(old, neu));
    // The order lines and the position follow the account and the show toggles; the side panels
    // follow theirs.
    account.addListener(o -> graph.refreshOrders());
    for (String k : new String[] {"showOrders", "showPositions", "showHistory"}) props.get(k).addListener(o -> graph.refreshOrders());
    for (String k : new String[] {"showTradePanel", "showDOMPanel", "showOrderBook", "showTSPanel", "showAlertHistory"}) props.get(k).addListener(o -> updatePanels());
    // New charts show the bird's-eye view as the chart settings say.
    props.get("birdsEyeView").addListener(o -> showBirdsEye());
    ((BooleanProperty) props.get("birdsEyeView")).set(AppSettings.getChartSettings().is("birdsEyeView"));
    ServiceHome.addConnectionListener(connectionListener);
    instrument.set(instr);
  }

  private void settingsChanged() {
    if (loading) return;
    if (!undoManager.isApplying()) {
      SettingsEdit edit = new SettingsEdit(settings, undoManager, lastSettings);
      edit.end();
      undoManager.addEdit(edit);
    }
    lastSettings = settings.toJSON();
    settings.setModified(true);
    timeAxis.setTimeZone(settings.getTimeZone());
    graph.fireChanged();
  }

  // ---- what the analysis is on

  public WatchListView getContainer() {
    return container;
  }

  public ChartWindow getWindow() {
    return container == null ? null : container.getOwner();
  }

  public ChartSettings2 getSettings() {
    return settings;
  }

  public UndoManager getUndoManager() {
    return undoManager;
  }

  public TimeAxis getTimeAxis() {
    return timeAxis;
  }

  public DataSeries getDataSeries() {
    return series;
  }

  public ChartPane getGraph() {
    return graph;
  }

  public DrawingPanel getDrawingPanel() {
    return drawingPanel;
  }

  @Override
  public MWInstrument getInstrument() {
    return instrument.get();
  }

  public void setInstrument(MWInstrument i) {
    instrument.set(i);
  }

  public ObjectProperty<MWInstrument> getInstrumentProperty() {
    return instrument;
  }

  public ObjectProperty<MWInstrument> getInstrumentOverrideProperty() {
    return instrumentOverride;
  }

  public ObjectProperty<Ticker> getTickerProperty() {
    return ticker;
  }

  public Ticker getActiveTicker() {
    return ticker.get();
  }

  public ObjectProperty<Account> getAccountProperty() {
    return account;
  }

  public Account getAccount() {
    return account.get();
  }

  public ObjectProperty<ExitStrategy> getExitStrategyProperty() {
    return exitStrategy;
  }

  public ExitStrategy getExitStrategy() {
    return exitStrategy.get();
  }

  @Override
  public ObjectProperty<Float> quantityProperty() {
    return quantity;
  }

  public float getQuantity() {
    return quantity.get() == null ? 1f : quantity.get();
  }

  @Override
  public BooleanProperty getEnabledProperty() {
    return enabled;
  }

  /** The trade contexts of this analysis: the analysis itself. */
  public List<TradeContext> getTradeContexts() {
    List<TradeContext> v = new ArrayList<>();
    v.add(this);
    return v;
  }

  /** The property of an analysis toggle or of "barData" (days of history loaded), by key. */
  public Property getProperty(String key) {
    return props.get(key);
  }

  // The chart's per-analysis toggles (synthetic properties on the analysis) read, write and follow
  // them by key through these.

  public Object get(String key) {
    Property p = props.get(key);
    return p == null ? null : p.getValue();
  }

  public void set(String key, Object value) {
    Property p = props.get(key);
    if (p != null) p.setValue(value);
  }

  public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }

  public boolean isCrossHair() {
    return container != null && container.isCrossHair();
  }

  public boolean isLockScroll() {
    return container != null && container.isLockScroll();
  }

  public void showOrderBook(boolean show) {
    ((BooleanProperty) props.get("showOrderBook")).set(show);
    updateLayout();
  }

  public void updateLayout() {
    drawingPanel.requestLayout();
    graph.repaint();
  }

  /**
   * The chart's menu: orders and an alert at the price clicked (buy and sell menus of the order
   * combos), the position actions, then the window's items.
   */
  public void buildContextMenu(ContextMenu menu) {
    if (container != null && getInstrument() != null) {
      Menu buy = new Menu(Labels.get("MENU_BUY")), sell = new Menu(Labels.get("MENU_SELL"));
      container.addToMenu(buy, Action.BUY_LIMIT, Action.BUY_STOP, Action.BUY_MIT, Action.BUY_LIMIT_STOP, Action.BUY_LIMIT_TRAIL,
          Action.BUY_LIMIT_MIT, Action.BUY_STOP_STOP, Action.BUY_STOP_TRAIL, Action.BUY_MKT_S, Action.BUY_MKT_T,
          Action.BUY_OCO_LIMIT_STOP, Action.BUY_OCO_LIMIT, Action.BUY_OCO_STOP);
      container.addToMenu(sell, Action.SELL_LIMIT, Action.SELL_STOP, Action.SELL_MIT, Action.SELL_LIMIT_STOP, Action.SELL_LIMIT_TRAIL,
          Action.SELL_LIMIT_MIT, Action.SELL_STOP_STOP, Action.SELL_STOP_TRAIL, Action.SELL_MKT_S, Action.SELL_MKT_T,
          Action.SELL_OCO_LIMIT_STOP, Action.SELL_OCO_LIMIT, Action.SELL_OCO_STOP);
      menu.getItems().addAll(buy, sell);
      javafx.scene.control.MenuItem ticket = new javafx.scene.control.MenuItem(Labels.get("LBL_SHOW_ORDER_TICKET"));
      ticket.setOnAction(e -> showOrderTicket());
      menu.getItems().add(ticket);
      container.addToList(menu.getItems(), Action.FLATTEN_POSITION, Action.REVERSE_POSITION, Action.BREAK_EVEN, Action.CANCEL_ALL_ORDERS,
          Action.CREATE_ALERT, Action.CANCEL_ALERTS);
      menu.getItems().add(new SeparatorMenuItem());
    }
    ChartWindow w = getWindow();
    if (w != null) w.addMenuItems(menu);
  }

  /**
   * The order ticket of a new limit order at the chart's price (a buy below the market, a sell
   * above it), in the chart's account and quantity.
   */
  public void showOrderTicket() {
    Ticker t = getActiveTicker();
    if (t == null) return;
    float price = getPrice();
    boolean sell = t.isValueValid(t.getLastPrice()) && price > t.getLastPrice();
    Account a = getAccount();
    com.melsanex.platform.databean.MWOrder o = new com.melsanex.platform.databean.MWOrder(a == null ? null : a.getAccountID(), t,
        sell ? com.melsanex.platform.common.Enums.OrderAction.SELL : com.melsanex.platform.common.Enums.OrderAction.BUY,
        com.melsanex.platform.common.Enums.OrderType.LMT);
    o.setQuantity(getQuantity());
    o.setLimitPrice(t.round(price));
    new dialogs.OrderTicketDialog(o, getWindow()).show();
  }

  // ---- bars

  /** The first time bar of at least five minutes in the settings' bar sizes. */
  private static BarSize defaultBarSize() {
    List<BarSize> sizes = AppSettings.getBarSizes();
    for (BarSize s : sizes) if (s.isLinear() && s.getIntervalMinutes() >= 5) return s;
    return sizes.isEmpty() ? BarSize.getBarSize(5) : sizes.get(0);
  }

  private void instrumentChanged(MWInstrument old, MWInstrument neu) {
    if (old != null) LiveTicker.get(old).removeTickListener(this);
    ticker.set(neu == null ? null : LiveTicker.get(neu));
    if (neu != null) LiveTicker.get(neu).addTickListener(this);
    defaultAccount();
    if (domPanel != null) domPanel.setInstrument(neu);
    if (orderBookPanel != null) orderBookPanel.setInstrument(neu);
    if (timeSales != null) timeSales.setInstrument(neu);
    graph.refreshOrders();
    reload();
  }

  /** Without an account that trades the instrument, the chart takes the first that does. */
  private void defaultAccount() {
    List<Account> v = AccountSelector.getAccounts(getInstrument());
    Account a = account.get();
    if (v.isEmpty() || (a != null && v.contains(a))) return;
    account.set(v.get(0));
  }

  // ---- trading

  /** The ticker the chart's orders are placed in. */
  public Ticker getOrderContext() {
    return getActiveTicker();
  }

  /** The chart's price when the order action running on this thread was fired. */
  private static final ThreadLocal<Float> firedPrice = new ThreadLocal<>();

  /** An order action runs at the price the chart had when it was fired: the mouse may move on before it runs. */
  @Override
  public void submitOrder(OrderTask task) {
    float p = getPrice();
    TradeContext.super.submitOrder(task == null ? null : () -> {
      firedPrice.set(p);
      try { task.run(); } finally { firedPrice.remove(); }
    });
  }

  /**
   * The price the chart's trade actions place orders at: where the mouse last was on the chart (a
   * right click's price), else the last price.
   */
  public float getPrice() {
    Float fired = firedPrice.get();
    if (fired != null) return fired;
    double p = graph.getMousePrice();
    if (!Double.isNaN(p)) return (float) p;
    Ticker t = getActiveTicker();
    return t == null ? 0 : t.getLastPrice();
  }

  /** Shows the side panels and the alert history as the analysis's toggles say. */
  private void updatePanels() {
    boolean trade = isOn("showTradePanel"), dom = isOn("showDOMPanel"), book = isOn("showOrderBook"), ts = isOn("showTSPanel");
    if (trade && tradePanel == null) tradePanel = new TradePanel(this);
    else if (!trade && tradePanel != null) { tradePanel.destroy(); tradePanel = null; }
    if (dom && domPanel == null) domPanel = new DOMPanel(getInstrument());
    else if (!dom && domPanel != null) { domPanel.destroy(); domPanel = null; }
    if (book && orderBookPanel == null) orderBookPanel = new OrderBookPanel(this, getInstrument());
    else if (!book && orderBookPanel != null) { orderBookPanel.destroy(); orderBookPanel = null; }
    if (ts && timeSales == null) (timeSales = new TimeSalesWindow.Table()).setInstrument(getInstrument());
    else if (!ts && timeSales != null) { timeSales.destroy(); timeSales = null; }
    HBox side = new HBox(4);
    if (domPanel != null) side.getChildren().add(domPanel);
    if (orderBookPanel != null) side.getChildren().add(orderBookPanel);
    if (timeSales != null) side.getChildren().add(timeSales);
    if (tradePanel != null) side.getChildren().add(tradePanel);
    setRight(side.getChildren().isEmpty() ? null : side);
    if (isOn("showAlertHistory") && alertHistoryPanel == null) alertHistoryPanel = new AlertHistoryPanel();
    else if (!isOn("showAlertHistory")) alertHistoryPanel = null;
    setBottom(alertHistoryPanel);
    updateLayout();
  }

  private void showBirdsEye() {
    if (isOn("birdsEyeView") && birdsEye == null) drawingPanel.getChildren().add(birdsEye = new BirdsEyeView(graph));
    else if (!isOn("birdsEyeView") && birdsEye != null) {
      drawingPanel.getChildren().remove(birdsEye);
      birdsEye = null;
    }
  }

  /** The graph was painted: the bird's-eye view follows its bars and view. */
  public void painted() {
    if (birdsEye != null) birdsEye.repaint();
  }

  private boolean isOn(String key) {
    Property p = props.get(key);
    return p != null && Boolean.TRUE.equals(p.getValue());
  }

  /** Loads the bars of the instrument and bar size again from the service, off the FX thread. */
  public void reload() {
    MWInstrument instr = getInstrument();
    BarSize size = settings.getBarSize();
    if (instr == null || size == null) return;
    if (replay != null && replay.isOn()) replay.leave();
    int id = ++loadId;
    graph.setBusy(true);
    long end = System.currentTimeMillis();
    long start = end - barData.get() * 86400000L;
    synchronized (this) { loadTicks = new ArrayList<>(); }
    com.melsanex.common.AsyncRunner.execute(() -> {
      // Time bars come from the service's bars; tick, volume and range bars from its trades.
      DataSeries s = new DataSeries(instr, size);
      long[] last = {end};
      boolean[] failed = {false};
      try {
        // A continuous future's history is stitched from its contracts by its roll settings.
        if (size.isFixedSize()) s.setBars(ServiceHome.getHistoricalBars(instr, size, start, end));
        else {
          // Services ask whole seconds: the trades are asked to a second on, and end at the last one.
          List ticks = ServiceHome.getHistoricalTicks(instr, start, end + 1000);
          s.setTicks(ticks);
          last[0] = ticks.isEmpty() ? Long.MIN_VALUE : ((com.melsanex.platform.sdk.common.Tick) ticks.get(ticks.size() - 1)).getTime();
        }
      } catch (Exception e) {
        Util.log.warning("ChartView::reload() " + instr.getSymbol() + " " + size + ": " + e.getMessage());
        failed[0] = true;
      }
      Platform.runLater(() -> {
        if (id != loadId) return;
        graph.setBusy(false);
        synchronized (this) {
          // A failed load keeps the bars shown of the same instrument and bar size.
          if (failed[0] && series != null && instr.equals(seriesInstr) && size.equals(seriesSize)) {
            loadTicks = null;
            return;
          }
          // The live trades later than the history go on from it.
          for (Tick2 t : loadTicks) if (t.getTime() > last[0]) s.addTrade(t.getTime(), t.getPrice(), t.getVolumeAsFloat(), t.isAskTick());
          loadTicks = null;
          // A replay started meanwhile keeps showing its own bars.
          if (replay != null && replay.isOn()) return;
          series = s;
        }
        show(s);
      });
    });
  }

  /** Shows the given bars (bars imported from a file), joined into the bar size. */
  public void setBars(List bars) {
    DataSeries s = new DataSeries(getInstrument(), settings.getBarSize());
    s.setBars(bars);
    show(s);
  }

  private void show(DataSeries s) {
    series = s;
    seriesInstr = getInstrument();
    seriesSize = settings.getBarSize();
    timeAxis.setSeries(s);
    timeAxis.setTimeZone(settings.getTimeZone());
    timeAxis.scrollTo(null);
    graph.getPriceAxis().update();
    graph.onDataUpdate();
    graph.fireChanged();
  }

  /** A live trade: it moves the last bar, or starts a new one; the graph's followers hear it. */
  @Override
  public void tick(Tick2 tick) {
    DataSeries s;
    synchronized (this) {
      if (loadTicks != null) loadTicks.add(tick);
      s = series;
    }
    if (s == null || (replay != null && replay.isOn())) return;
    boolean added = s.addTrade(tick.getTime(), tick.getPrice(), tick.getVolumeAsFloat(), tick.isAskTick());
    Platform.runLater(() -> {
      if (added && timeAxis.isAtPresent()) timeAxis.scrollTo(null);
      graph.getPriceAxis().update();
      graph.getListenerSupport().fireTick(tick);
    });
  }

  public ReplayController getReplayController() {
    if (replay == null) replay = new ReplayController(this);
    return replay;
  }

  /** Steps the bar size through the sizes the settings offer; false at either end. */
  private boolean stepBarSize(int d) {
    List<BarSize> sizes = app.chartwindow.IntervalControl.getAllowedSizes(getInstrument());
    int i = sizes.indexOf(settings.getBarSize()) + d;
    if (Util.isEmpty(sizes) || i < 0 || i >= sizes.size()) return false;
    settings.setBarSize(sizes.get(i));
    return true;
  }

  public boolean nextBarSize() {
    return stepBarSize(1);
  }

  public boolean previousBarSize() {
    return stepBarSize(-1);
  }

  // ---- analyses

  public String getName() {
    return name;
  }

  public boolean isUntitled() {
    return name == null;
  }

  private static File dir(MWInstrument i) {
    return i.getAnalysisDir(Workspace.findDir("analyses"));
  }

  /** The names of the analyses saved for the instrument, sorted. */
  public static List<String> getAnalyses(MWInstrument i) {
    List<String> v = new ArrayList<>();
    File[] files = i == null ? null : dir(i).listFiles((d, n) -> n.endsWith(".json"));
    if (files != null) for (File f : files) v.add(f.getName().substring(0, f.getName().length() - 5));
    v.sort(String.CASE_INSENSITIVE_ORDER);
    return v;
  }

  public List<String> getAnalyses() {
    return getAnalyses(getInstrument());
  }

  public JSONObject toJSON() {
    JSONObject m = new JSONObject();
    m.put("name", name == null ? "" : name);
    if (getInstrument() != null) m.put("instrument", getInstrument().getSymbol());
    m.put("settings", settings.toJSON());
    m.put("studies", studies.Study.toJSON(graph));
    m.put("barData", barData.get());
    for (String k : SESSION_FLAGS) m.put(k, ((BooleanProperty) props.get(k)).get());
    m.put("barWidth", timeAxis.getBarWidth());
    m.put("figures", graph.getDrawings().toJSONArray());
    return m;
  }

  /** Takes the settings of a saved analysis (or of another chart) and shows its bars. */
  public void fromJSON(JSONObject m) {
    loading = true;
    try {
      String n = m.str("name");
      name = Util.isEmpty(n) ? null : n;
      if (m.has("settings")) settings.fromJSON(m.obj("settings"));
      studies.Study.fromJSON(graph, m.optJSONArray("studies"));
      for (String k : SESSION_FLAGS) if (m.has(k)) ((BooleanProperty) props.get(k)).set(m.is(k));
      timeAxis.setBarWidth(m.getInt("barWidth", timeAxis.getBarWidth()));
      if (m.has("barData")) barData.set(m.getInt("barData", barData.get()));
      graph.getDrawings().load(m.optJSONArray("figures"));
    } finally {
      loading = false;
    }
    lastSettings = settings.toJSON();
    undoManager.clear();
    settings.setModified(false);
    reload();
  }

  /** Saves under the current name; an untitled analysis needs a name first (false then). */
  public boolean save() {
    if (name == null) return false;
    Util.writeFile(new File(dir(getInstrument()), name + ".json"), toJSON().toString(2));
    settings.setModified(false);
    graph.fireChanged();
    return true;
  }

  public void saveAs(String newName) {
    name = newName;
    save();
  }

  /** Gives the saved analysis a new name. */
  public void rename(String newName) {
    if (name != null) new File(dir(getInstrument()), name + ".json").renameTo(new File(dir(getInstrument()), newName + ".json"));
    name = newName;
    save();
  }

  public static void delete(MWInstrument i, String analysis) {
    new File(dir(i), analysis + ".json").delete();
  }

  /** Opens a saved analysis of the instrument by name. */
  public void open(String analysis) {
    File f = new File(dir(getInstrument()), analysis + ".json");
    if (!f.isFile()) return;
    fromJSON(new JSONObject(Util.readFile(f)));
    name = analysis;
  }

  /** A new analysis with the default settings, under a name. */
  public void newAnalysis(String newName) {
    newUntitled();
    saveAs(newName);
  }

  /** Asks for the name of a new analysis. */
  public void newAnalysis() {
    new dialogs.SaveAsDialog(graph, true).show();
  }

  /** A new analysis with the default settings and no name. */
  public void newUntitled() {
    JSONObject m = new JSONObject();
    m.put("settings", new ChartSettings2().toJSON());
    fromJSON(m);
  }

  private void stepAnalysis(int d) {
    List<String> v = getAnalyses();
    if (v.isEmpty()) return;
    int i = name == null ? (d > 0 ? -1 : v.size()) : v.indexOf(name);
    open(v.get(Math.floorMod(i + d, v.size())));
  }

  public void nextAnalysis() {
    stepAnalysis(1);
  }

  public void previousAnalysis() {
    stepAnalysis(-1);
  }

  public void destroy() {
    ServiceHome.removeConnectionListener(connectionListener);
    if (tradePanel != null) tradePanel.destroy();
    if (domPanel != null) domPanel.destroy();
    if (orderBookPanel != null) orderBookPanel.destroy();
    if (timeSales != null) timeSales.destroy();
    if (getInstrument() != null) LiveTicker.get(getInstrument()).removeTickListener(this);
    loadId++;
    graph.destroy();
  }
}
