/*
 * Draws a tick-by-tick price ladder on a canvas and turns clicks and drags on it into order
 * placement, cancellation and moves. Book updates and trades arrive from the followed LiveTicker
 * through bookUpdate and tick, which fill bidSizes, askSizes and the volumes map keyed by price in
 * ticks; repaint posts paint, which reads those maps together with the working orders and position
 * values. follow switches the ticker when the instrument changes, and subscribe attaches listeners
 * only while the panel is active. Position, P&L and order listeners refresh the properties and
 * button states on the FX thread. getNVPs, fromJSON and loadXml save and restore the settings,
 * account, quantity, strategy, lock and notes.
 */
package app.orderbook;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AllowedOptionRegistry;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.ConfigStore;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.MouseClick;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.Labels;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.cell.BaseCell;
import com.melsanex.platform.databean.cell.UIUpdater;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.OrderEntryBar;
import chart.ExitStrategyPanel;
import event.Tick2;
import listener.GraphListener;
import listener.PLUpdateListener;
import listener.PositionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The DOM: a price ladder of an instrument, a row per tick. Each row shows the user's working buy
 * and sell orders at its price, the size bid and offered there (the depth book), the volume traded
 * there at the bid and at the ask, the total volume traded with a bar, and a note. Clicking the
 * bid side of a row buys there and the ask side sells, with the quantity chosen and the order
 * combo the order-submission settings give for the modifier keys held (a limit on the far side of
 * the market rests as a stop); clicking an order cancels it and dragging it moves it. The ladder
 * keeps the last price in view unless it is locked. Above it: the account, the quantity, the exit
 * strategy and the preset quantities; below: the position, P&L, spread and trade buttons.
 */
public class DOMPanel extends BorderPane implements TradeContext, DepthListener, GraphListener, PositionListener,
    ConfigAwareComponent, ConfigStore {

  /** The ladder's columns, left to right. */
  public enum Column {
    /**
     * Order matters: the ordinal indexes WEIGHTS, and the name builds the header label key
     * "DOM_COL_" plus the name. SOLD counts as buy side and BOUGHT as sell side.
     */
    BUY, BID, PRICE, ASK, SELL, SOLD, BOUGHT, VOLUME, NOTES;

    /** True for the columns whose clicks buy. */
    public boolean isBuySide() { return this == BUY || this == BID || this == SOLD; }
    /** True for the columns whose clicks sell. */
    public boolean isSellSide() { return this == SELL || this == ASK || this == BOUGHT; }
  }

  /**
   * Relative column widths, one per Column in declaration order. The nine weights sum to 9.8, so
   * at a width of 980 BUY gets 100 pixels and PRICE gets 120.
   */
  private static final double[] WEIGHTS = {1.0, 1.1, 1.2, 1.1, 1.0, 0.9, 0.9, 1.4, 1.2};

  private final ObjectProperty<MWInstrument> instrumentProperty = new SimpleObjectProperty<>();
  /**
   * Mirrors every new instrument; instrumentListener sets it.
   */
  private final ObjectProperty<MWInstrument> instrumentOverride = new SimpleObjectProperty<>();
  private final ObjectProperty<Ticker> tickerProperty = new SimpleObjectProperty<>();
  private final ObjectProperty<Account> accountProperty = new SimpleObjectProperty<>();
  /**
   * Starts at 1 and is reset to the instrument's default quantity on each instrument change,
   * unless a restored quantity is kept.
   */
  private final FloatProperty quantityProperty = new SimpleFloatProperty(1);
  private final ObjectProperty<TIF> tifProperty = new SimpleObjectProperty<>();
  private final ObjectProperty<ExitStrategy> exitStrategyProperty = new SimpleObjectProperty<>();
  private final BooleanProperty strategyEnabled = new SimpleBooleanProperty(false);
  private final BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
  private final BooleanProperty lockedProperty = new SimpleBooleanProperty(false);
  private final ObjectProperty<MWOrder> selectedOrderProperty = new SimpleObjectProperty<>();
  private final FloatProperty positionProperty = new SimpleFloatProperty();
  private final FloatProperty avgPriceProperty = new SimpleFloatProperty();
  private final DoubleProperty plProperty = new SimpleDoubleProperty();
  private final FloatProperty priceMoveProperty = new SimpleFloatProperty();

  /**
   * A clone of the shared DOM settings (or fresh defaults), so changes such as the TIF written
   * below stay with this panel.
   */
  private DOMSettings settings = AppSettings.getDomSettings() == null ? new DOMSettings() : AppSettings.getDomSettings().clone();

  private final Pane ladderPane = new Pane();
  private final Canvas canvas = new Canvas();
  private final AccountSelector accountSelector = new AccountSelector();
  private final OrderEntryBar orderEntryBar;
  private final QuickSizeBar quickSizeBar;
  private final ExitStrategyPanel exitStrategyPanel;
  private final PositionPane positionPane;
  private final PlPane plPane;
  private final SpreadPane spreadPane;
  private final Button buyMktButton, sellMktButton, flattenButton, cancelAllButton;
  private final List<Node> managedNodes = new ArrayList<>();
  /**
   * Repaints four times a second while the panel is in a scene; the scene listener, start and
   * destroy play and stop it.
   */
  private final Timeline refresh = new Timeline(new KeyFrame(Duration.millis(250), e -> repaint()));

  // The book and the traded volumes, by price in ticks; replaced or changed under the panel's lock.
  private Map<Integer, Float> bidSizes = Collections.emptyMap();
  private Map<Integer, Float> askSizes = Collections.emptyMap();
  /**
   * Per tick price: [0] total traded, [1] traded at the bid, [2] traded at the ask. Access is
   * guarded by synchronizing on the map itself.
   */
  private final Map<Integer, float[]> volumes = new HashMap<>();
  private final Map<Integer, String> notes = new HashMap<>();
  /**
   * Largest total in volumes, which scales the volume bars; it only grows until the volumes are
   * cleared.
   */
  private float maxVolume;

  private LiveTicker ticker;
  private boolean active;
  private boolean destroyed;
  /**
   * False until recenter has run with at least one row, so the first real canvas height recentres
   * the ladder.
   */
  private boolean centered;
  /**
   * The tick price of the middle row. recenter, scrolling and the auto-follow in paint all change
   * it.
   */
  private int centerPriceInt;
  /**
   * Pixel sizes shared by the row math (getRowCount, rowAt) and by painting.
   */
  private double rowHeight = 18;
  private double headerHeight = 20;

  // An order cell pressed: the orders there, and the row the drag is over.
  private List<MWOrder> dragOrders;
  /**
   * -1 means no drag; both are set to the pressed row when a press lands on orders.
   */
  private int dragFromRow = -1, dragToRow = -1;
  /**
   * Set by restore when a quantity is restored before any instrument exists, and consumed by the
   * next instrument change.
   */
  private boolean keepQuantity;
  // A saved account not connected (working offline) is saved again, for the next login.
  private String keptAccountId;

  /**
   * One task object, so every repaint posts the same paint call.
   */
  private final UIUpdater.Task paintTask = this::paint;

  // Orders placed, filled or cancelled: the trade buttons (Cancel All) follow.
  private final Runnable ordersListener = () -> UIUtil.runOnFxThread(this::enableFields);

  /**
   * P&L changes for the subscribed instrument and account refresh the shown values on the FX
   * thread.
   */
  private final PLUpdateListener plListener = (instrument, accountId, pl) -> UIUtil.runOnFxThread(this::refreshValues);

  /**
   * Runs on each instrument change, including the one at the end of the constructor.
   */
  private final ChangeListener<MWInstrument> instrumentListener = (o, old, neu) -> {
    instrumentOverride.set(neu);
    MWInstrument i = neu;
    // A quantity restored before the panel's first instrument (a window's saved state) stays.
    if (keepQuantity) keepQuantity = false;
    else quantityProperty.set(i == null ? 1 : i.getDefaultQuantity());
    // A TIF already chosen or restored is kept; only a missing one takes the instrument's default.
    if (tifProperty.get() == null && i != null) tifProperty.set(i.getDefaultTIF());
    // A null instrument follows no ticker, which empties the ladder.
    follow(i == null ? null : LiveTicker.get(i));
  };

  private final ChangeListener<Account> accountListener = (o, old, neu) -> {
    // The P&L listener moves to the new account at once; the values and buttons follow on the FX
    // thread.
    resubscribePL();
    UIUtil.runOnFxThread(() -> {
      refreshValues();
      enableFields();
    });
  };

  public DOMPanel(MWInstrument instrument) {
    getStyleClass().add("dom-panel");
    setMinWidth(300);
    // Quantity and strategy flag are shared properties, so edits in these bars set the quantity
    // the ladder orders with.
    orderEntryBar = new OrderEntryBar(instrumentProperty, quantityProperty, strategyEnabled);
    quickSizeBar = new QuickSizeBar(instrumentProperty, quantityProperty, strategyEnabled);
    exitStrategyPanel = new ExitStrategyPanel(this);

    // The selector lists the accounts for this panel's instrument and stays in step with
    // accountProperty both ways.
    accountSelector.getInstrumentProperty().bind(instrumentProperty);
    accountSelector.getAccountProperty().bindBidirectional(accountProperty);
    accountProperty.addListener(accountListener);
    // The binding can leave no account chosen; in that case the first listed one is taken.
    if (accountProperty.get() == null && !accountSelector.getItems().isEmpty()) accountProperty.set(accountSelector.getItems().get(0));

    positionPane = new PositionPane(this);
    plPane = new PlPane(this);
    spreadPane = new SpreadPane(this);
    // The market buttons read the quantity from the entry bar at click time, together with the
    // current ticker, account, TIF and exit strategy.
    buyMktButton = tradeButton("BTN_BUY_MKT", "buy-button", e -> ServiceHome.buyMarket(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), getExitStrategy(), this));
    sellMktButton = tradeButton("BTN_SELL_MKT", "sell-button", e -> ServiceHome.sellMarket(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), getExitStrategy(), this));
    flattenButton = tradeButton("BTN_FLATTEN", null, e -> submitOrder(() -> ServiceHome.flattenPosition(getAccount(), getInstrument(), true, this)));
    cancelAllButton = tradeButton("BTN_CANCEL_ALL", null, e -> OrderCommands.cancelAll(getInstrument(), getAccount(), this));

    ladderPane.getChildren().add(canvas);
    ladderPane.setMinSize(100, 100);
    canvas.widthProperty().bind(ladderPane.widthProperty());
    canvas.heightProperty().bind(ladderPane.heightProperty());
    // Resizing redraws. A height change also recentres until the ladder has once been centred with
    // rows.
    canvas.widthProperty().addListener(o -> repaint());
    canvas.heightProperty().addListener(o -> {
      if (!centered) recenter();
      repaint();
    });
    canvas.setOnMousePressed(this::mousePressed);
    canvas.setOnMouseDragged(this::mouseDragged);
    canvas.setOnMouseReleased(this::mouseReleased);
    canvas.setOnMouseClicked(this::mouseClicked);
    canvas.setOnScroll(this::scrolled);
    // The menu is built fresh on each request, so the lock item's label reflects the current state
    // and Edit Note appears only over a row.
    canvas.setOnContextMenuRequested(e -> {
      int row = rowAt(e.getY());
      ContextMenu m = new ContextMenu();
      addActionMenuItem(m, Enums.Action.CENTER_DOM, ev -> recenter());
      MenuItem lock = addMenuItem(m, "LOCK_DOM", (Node) null, ev -> lockedProperty.set(!lockedProperty.get()));
      lock.setText(Labels.get(lockedProperty.get() ? "UNLOCK_DOM" : "LOCK_DOM"));
      addActionMenuItem(m, Enums.Action.RESET_AT_BID_ASK_COLUMNS, ev -> resetVolumes());
      if (row >= 0) addTextMenuItem(m, "EDIT_NOTE", ev -> editNote(getRowPriceInt(row)));
      addActionMenuItem(m, Enums.Action.ERASE_NOTES, ev -> clearNotes());
      m.show(getPopupOwner(), e.getScreenX(), e.getScreenY());
      e.consume();
    });
    lockedProperty.addListener(o -> repaint());
    refresh.setCycleCount(Animation.INDEFINITE);
    // Timer painting runs only while the panel is attached to a scene; leaving the scene, or a
    // destroyed panel, stops it.
    sceneProperty().addListener((o, old, scene) -> {
      if (scene != null && !destroyed) refresh.play();
      else refresh.stop();
    });

    instrumentProperty.addListener(instrumentListener);
    tifProperty.set(settings.getTif());
    // TIF changes are written to this panel's own settings copy under "tif".
    tifProperty.addListener((o, old, neu) -> settings.set("tif", neu));
    exitStrategyProperty.addListener((o, old, neu) -> enableFields());

    PositionDirectory.addListener(this);
    OrderDirectory.addListener(ordersListener);
    // Run once so the buttons start in the right state.
    ordersListener.run();
    AppSettings.addListener(this);
    layoutParts();
    setCenter(ladderPane);
    // Set last so that instrumentListener runs with all parts, listeners and buttons already
    // built.
    instrumentProperty.set(instrument);
  }

  private Button tradeButton(String key, String style, javafx.event.EventHandler<javafx.event.ActionEvent> handler) {
    Button b = new Button(Labels.get(key));
    // The label is never squeezed, and the buttons don't take focus from the ladder.
    b.setMinWidth(Region.USE_PREF_SIZE);
    b.setFocusTraversable(false);
    if (style != null) b.getStyleClass().add(style);
    b.setOnAction(handler);
    return b;
  }

  // The bars above and below the ladder, as the settings show them.
  private void layoutParts() {
    HBox top = new HBox(4, accountSelector, orderEntryBar, exitStrategyPanel);
    top.setAlignment(Pos.CENTER_LEFT);
    top.setPadding(new Insets(2, 4, 2, 4));
    HBox.setHgrow(exitStrategyPanel, Priority.ALWAYS);
    VBox topBox = new VBox(top);
    // The quick-size bar, P&L and spread panes are optional per settings. layoutParts rebuilds top
    // and bottom, so fromJSON can call it again after replacing the settings.
    if (settings.isQs()) topBox.getChildren().add(quickSizeBar);
    setTop(topBox);
    HBox info = new HBox(4);
    info.setAlignment(Pos.CENTER);
    info.getChildren().add(positionPane);
    if (settings.isPl()) info.getChildren().add(plPane);
    if (settings.isShowSpread()) info.getChildren().add(spreadPane);
    javafx.scene.layout.FlowPane buttons = new javafx.scene.layout.FlowPane(4, 4, buyMktButton, sellMktButton, flattenButton, cancelAllButton);
    buttons.setAlignment(Pos.CENTER);
    VBox bottom = new VBox(2, info, buttons);
    bottom.setPadding(new Insets(2, 4, 2, 4));
    setBottom(bottom);
  }

  // ---- what the ladder shows

  /** Starts following the instrument's book and trades while the panel is active. */
  private synchronized void follow(LiveTicker t) {
    // Synchronized like setActive, so attaching and detaching listeners can't interleave. The old
    // ticker is detached before the data is reset.
    if (ticker != null) {
      ticker.removeDepthListener(this);
      ticker.removeTickListener(this);
    }
    ticker = t;
    tickerProperty.set(t);
    bidSizes = Collections.emptyMap();
    askSizes = Collections.emptyMap();
    synchronized (volumes) {
      volumes.clear();
      maxVolume = 0;
    }
    // Notes are keyed by price in ticks, so they are dropped with the instrument.
    notes.clear();
    centered = false;
    // A hidden or destroyed panel only stores the ticker; setActive(true) subscribes later.
    if (t != null && active && !destroyed) subscribe(t);
    resubscribePL();
    // May be called off the FX thread, so the UI work is queued.
    UIUtil.runOnFxThread(() -> {
      recenter();
      refreshValues();
      enableFields();
      repaint();
    });
  }

  private void subscribe(LiveTicker t) {
    // The history below counts the volumes again from the start.
    synchronized (volumes) {
      volumes.clear();
      maxVolume = 0;
    }
    // The listeners go on before the book snapshot is read, so later updates replace it.
    t.addDepthListener(this);
    t.addTickListener(this);
    DepthBook b = t.getDepthBook();
    if (b != null) bookUpdate(b);
    // The volume traded at each price so far comes from the trades the ticker has kept.
    AsyncRunner.execute(() -> {
      // Replayed off the calling thread; each past trade goes through addTrade just as a live tick
      // does.
      for (Tick k : t.getHistory()) addTrade(t, k.getPrice(), k.getVolumeAsFloat(), k.isAskTick());
      repaint();
    });
  }

  /** Turns the panel's data on (shown) or off (hidden in a dock). */
  public synchronized void setActive(boolean on) {
    // Repeated calls with the same value do nothing. Turning off detaches the listeners but keeps
    // the last book and volumes.
    if (active == on) return;
    active = on;
    if (ticker == null || destroyed) return;
    // Turning on again clears the volumes and counts them afresh from the ticker's history.
    if (on) subscribe(ticker);
    else {
      ticker.removeDepthListener(this);
      ticker.removeTickListener(this);
    }
  }

  public boolean isActive() {
    return active;
  }

  /** The window is open: the ladder centres on the market. */
  public void start() {
    setActive(true);
    recenter();
    refresh.play();
  }

  @Override
  public void bookUpdate(DepthBook book) {
    // After destroy, late book updates are ignored.
    if (book == null || destroyed) return;
    Map<Integer, Float> b = new HashMap<>(), a = new HashMap<>();
    for (DepthLevel l : book.getBids()) b.put(l.getPriceInt(), l.getSize());
    for (DepthLevel l : book.getAsks()) a.put(l.getPriceInt(), l.getSize());
    // Both maps are replaced whole rather than edited, so a reader holding the old map never sees
    // a half-built book.
    bidSizes = b;
    askSizes = a;
    repaint();
  }

  @Override
  public void tick(Tick2 tick) {
    // Read once, because follow can swap the ticker field meanwhile.
    LiveTicker t = ticker;
    if (t == null || destroyed) return;
    addTrade(t, tick.getPrice(), tick.getVolumeAsFloat(), tick.isAskTick());
    repaint();
  }

  private void addTrade(Ticker t, float price, float size, boolean atAsk) {
    // Invalid prices and zero or negative sizes are dropped. Example: 5 traded at the ask at tick
    // 1002 adds 5 to [0] and to [2] of that entry.
    if (!t.isValueValid(price) || size <= 0) return;
    int p = t.priceToInt(price);
    synchronized (volumes) {
      float[] v = volumes.computeIfAbsent(p, k -> new float[3]);
      v[0] += size;
      if (atAsk) v[2] += size;
      else v[1] += size;
      // Only grows, so the bars stay relative to the largest total seen.
      if (v[0] > maxVolume) maxVolume = v[0];
    }
  }

  /** The volume traded at the price: total, at the bid (sold) and at the ask (bought). */
  public float[] getVolumes(float price) {
    Ticker t = ticker;
    if (t == null) return new float[3];
    synchronized (volumes) {
      float[] v = volumes.get(t.priceToInt(price));
      // Returns a copy, so callers can't alter the counts; a price with no trades gives zeros.
      return v == null ? new float[3] : v.clone();
    }
  }

  /** The size bid at the price in the book (0 for none). */
  public float getBidSize(float price) {
    Ticker t = ticker;
    Float s = t == null ? null : bidSizes.get(t.priceToInt(price));
    return s == null ? 0 : s;
  }

  /** The size offered at the price in the book (0 for none). */
  public float getAskSize(float price) {
    Ticker t = ticker;
    Float s = t == null ? null : askSizes.get(t.priceToInt(price));
    return s == null ? 0 : s;
  }

  /** Empties the volume traded at the bid and at the ask (the total stays). */
  public void resetVolumes() {
    synchronized (volumes) {
      // maxVolume is left alone because the totals it scales are kept.
      for (float[] v : volumes.values()) v[1] = v[2] = 0;
    }
    repaint();
  }

  public void clearNotes() {
    notes.clear();
    repaint();
  }

  /** The note at the price in ticks, or null. */
  public String getNote(int priceInt) {
    return notes.get(priceInt);
  }

  public void setNote(int priceInt, String text) {
    // An empty text removes the note.
    if (Util.isEmpty(text)) notes.remove(priceInt);
    else notes.put(priceInt, text);
    repaint();
  }

  private void editNote(int priceInt) {
    TextInputDialog d = new TextInputDialog(Util.toString(notes.get(priceInt)));
    d.setTitle(Labels.get("EDIT_NOTE"));
    d.setHeaderText(null);
    // Cancelling the dialog leaves the note as it was. The text is trimmed, so entering only
    // blanks deletes the note.
    d.showAndWait().ifPresent(s -> setNote(priceInt, s.trim()));
  }

  /** While locked the ladder does not follow the price off screen. */
  public BooleanProperty getLockedProperty() {
    return lockedProperty;
  }

  /** Puts the last price (or the middle of the quote) in the middle of the ladder. */
  public void recenter() {
    Ticker t = ticker;
    if (t == null) return;
    // The last trade is used first, otherwise the ticker's mid or last value.
    float p = t.isValueValid(t.getLastPrice()) ? t.getLastPrice() : t.getMidOrLast();
    if (!t.isValueValid(p)) {
      // Without a trade or a quote yet, the book's best prices do.
      Integer hi = bidSizes.isEmpty() ? null : Collections.max(bidSizes.keySet());
      Integer lo = askSizes.isEmpty() ? null : Collections.min(askSizes.keySet());
      if (hi == null && lo == null) return;
      // Example: best bid 1001 and best ask 1004 centre on (1001+1004)/2 = 1002. With only one
      // side present, its best price is used.
      centerPriceInt = hi == null ? lo : lo == null ? hi : (hi + lo) / 2;
    }
    else centerPriceInt = t.priceToInt(p);
    // A zero-height canvas has no rows, so centred stays false and the height listener recentres
    // again later.
    centered = getRowCount() > 0;
    repaint();
  }

  // ---- rows and columns

  /** The rows that fit the ladder. */
  public int getRowCount() {
    double h = canvas.getHeight() - headerHeight;
    // Example: height 380 with a 20 header and rows of 18 gives (360/18) = 20 rows. A partly
    // visible last row isn't counted.
    return h <= 0 ? 0 : (int) (h / rowHeight);
  }

  /** The price of a row in ticks: the top row is the highest. */
  public int getRowPriceInt(int row) {
    // Example: 20 rows centred at 1000 put 1010 in row 0, 1000 in row 10 and 991 in row 19.
    return centerPriceInt + getRowCount() / 2 - row;
  }

  /** The price of a row. */
  public float getRowPrice(int row) {
    Ticker t = ticker;
    if (t == null) return 0;
    // Converted from ticks and rounded by the ticker; 0 when there is no ticker.
    return t.round((float) (getRowPriceInt(row) * t.getTickSize()));
  }

  /** The row showing the price, or -1 when it is off screen. */
  public int getRow(float price) {
    Ticker t = ticker;
    if (t == null) return -1;
    // The inverse of getRowPriceInt: with 20 rows centred at 1000, tick 1003 is row 7.
    int row = centerPriceInt + getRowCount() / 2 - t.priceToInt(price);
    return row < 0 || row >= getRowCount() ? -1 : row;
  }

  private int rowAt(double y) {
    if (y < headerHeight) return -1;
    // Example: y = 57 with a 20 header and 18-pixel rows gives row (37/18) = 2. Clicks in the
    // header or below the last row give -1.
    int row = (int) ((y - headerHeight) / rowHeight);
    return row >= getRowCount() ? -1 : row;
  }

  private List<Column> columns() {
    List<Column> v = new ArrayList<>();
    for (Column c : Column.values()) {
      // The bid/ask volume columns appear only with the bid-ask history setting, and the volume
      // column only with the histogram setting.
      if ((c == Column.SOLD || c == Column.BOUGHT) && !settings.isShowBidAskHist()) continue;
      if (c == Column.VOLUME && !settings.isHistogram()) continue;
      v.add(c);
    }
    return v;
  }

  // The left edges of the columns shown, and the right edge last.
  private double[] columnEdges(List<Column> cols) {
    double total = 0;
    for (Column c : cols) total += WEIGHTS[c.ordinal()];
    double[] x = new double[cols.size() + 1];
    double w = canvas.getWidth();
    // x[0] is 0 and x[cols.size()] is the full width. Each column gets its weight's share of the
    // columns shown, so hiding columns widens the rest.
    for (int i = 0; i < cols.size(); i++) x[i + 1] = x[i] + w * WEIGHTS[cols.get(i).ordinal()] / total;
    return x;
  }

  private Column columnAt(double x) {
    List<Column> cols = columns();
    double[] e = columnEdges(cols);
    // The right edge is excluded, so a point at exactly the canvas width gives null.
    for (int i = 0; i < cols.size(); i++) if (x >= e[i] && x < e[i + 1]) return cols.get(i);
    return null;
  }

  /** The user's working orders on the side at the price (buys or sells), placeholders left out. */
  public List<MWOrder> getOrders(boolean buy, float price) {
    List<MWOrder> v = new ArrayList<>();
    Ticker t = ticker;
    if (t == null) return v;
    int p = t.priceToInt(price);
    for (MWOrder o : OrderCommands.getOrders(getInstrument(), getAccount(), false)) {
      // Market orders have no ladder price, so they are skipped.
      if (o.isBuy() != buy || o.isMarket()) continue;
      // Compared in ticks, so float prices that fall on the same row match.
      if (t.priceToInt(orderPrice(o)) == p) v.add(o);
    }
    return v;
  }

  private static float orderPrice(MWOrder o) {
    // Trailing orders sit at their trailing stop, limits at the limit price, and the others at the
    // aux (stop) price.
    if (o.isTrail()) return o.getTrailStopPrice();
    return o.isLimit() ? o.getAdjustedLimitPrice() : o.getAdjustedAuxPrice();
  }

  // ---- mouse

  private void mousePressed(MouseEvent e) {
    // Every press first clears any earlier drag.
    dragOrders = null;
    dragFromRow = dragToRow = -1;
    if (e.getButton() != MouseButton.PRIMARY) return;
    int row = rowAt(e.getY());
    Column c = columnAt(e.getX());
    // Only the BUY and SELL columns hold draggable orders.
    if (row < 0 || c == null || !(c == Column.BUY || c == Column.SELL)) return;
    List<MWOrder> v = getOrders(c == Column.BUY, getRowPrice(row));
    if (v.isEmpty()) return;
    dragOrders = v;
    dragFromRow = dragToRow = row;
    // The first order of the cell becomes the selected order.
    selectedOrderProperty.set(v.get(0));
  }

  private void mouseDragged(MouseEvent e) {
    if (dragOrders == null) return;
    int row = rowAt(e.getY());
    // Repaints only when the drag crosses into another row.
    if (row != dragToRow) {
      dragToRow = row;
      repaint();
    }
  }

  private void mouseReleased(MouseEvent e) {
    List<MWOrder> v = dragOrders;
    if (v == null) return;
    int to = rowAt(e.getY());
    // Dropping outside the ladder (row -1) or back on the start row moves nothing.
    if (to >= 0 && to != dragFromRow) {
      // Every order of the pressed cell goes to the drop row's price.
      moveOrders(v, getRowPrice(to));
      // The drop is no click on the orders.
      dragOrders = null;
    }
    dragToRow = -1;
    repaint();
  }

  private void mouseClicked(MouseEvent e) {
    // A press that moved, such as a drag, does not count as a click.
    if (e.getButton() != MouseButton.PRIMARY || !e.isStillSincePress()) return;
    int row = rowAt(e.getY());
    Column c = columnAt(e.getX());
    if (row < 0 || c == null) return;
    // Ctrl and the platform shortcut key both count as ctrl.
    clickCell(row, c, e.getClickCount(), e.isShiftDown(), e.isControlDown() || e.isShortcutDown());
    dragOrders = null;
  }

  private void scrolled(ScrollEvent e) {
    if (e.getDeltaY() == 0) return;
    // Each wheel event moves the ladder 3 ticks, and a positive delta raises the prices shown.
    // Unless the ladder is locked, paint pulls the centre back when the last price nears an edge.
    centerPriceInt += e.getDeltaY() > 0 ? 3 : -3;
    repaint();
    e.consume();
  }

  /**
   * A click on a cell of the ladder. On the user's orders (the buy or sell column) it cancels
   * them. Elsewhere on the bid side it buys at the row's price and on the ask side it sells, when
   * the click is the one the order-submission settings create orders with (one click or two; none
   * turns it off): the combo of the modifier keys held (none, shift, ctrl, both), with the
   * quantity, account and exit strategy chosen. With order tickets on, the ticket opens instead.
   */
  public void clickCell(int row, Column c, int clickCount, boolean shift, boolean ctrl) {
    float price = getRowPrice(row);
    if (c == Column.BUY || c == Column.SELL) {
      List<MWOrder> v = getOrders(c == Column.BUY, price);
      if (!v.isEmpty()) {
        // One click cancels every order in the cell. The second click of a double click does
        // nothing more, and no new order is placed on a cell that holds orders.
        if (clickCount == 1) cancelOrders(v);
        return;
      }
    }
    // PRICE, VOLUME and NOTES never trade.
    if (!c.isBuySide() && !c.isSellSide()) return;
    // The order-submission settings turn order entry off in the bid and ask columns (bid/ask order
    // entry) and in the rest of the ladder (price-axis order entry: the ladder is the DOM's axis).
    // (isShowTimeAxis and isShowPriceAxis are the two settings' accessors.)
    if (c == Column.BID || c == Column.ASK ? !AppSettings.isShowTimeAxis() : !AppSettings.isShowPriceAxis()) return;
    MouseClick create = AppSettings.getPrimaryMouseClick();
    if (create == null || create == MouseClick.NONE) return;
    // Example: with double-click entry, the first click (count 1) returns here and only the second
    // places the order.
    if (clickCount != (create == MouseClick.DOUBLE_CLICK ? 2 : 1)) return;
    OrderAction action = c.isBuySide() ? OrderAction.BUY : OrderAction.SELL;
    // With confirmation on, the order ticket opens at the row's price instead of placing the order
    // directly.
    if (AppSettings.isConfirmOrders()) {
      OrderCommands.showOrderTicket(getActiveTicker(), action, price, this);
      return;
    }
    placeAt(action, price, comboFor(shift, ctrl));
  }

  /** The combo the order-submission settings give for the modifier keys. */
  public static OrderCombo comboFor(boolean shift, boolean ctrl) {
    OrderCombo c;
    // Shift+ctrl gives the last combo, ctrl the stop combo, shift the alternate combo, and no
    // modifier the default combo.
    if (shift && ctrl) c = AppSettings.getLastOrderCombo();
    else if (ctrl) c = AppSettings.getStopOrderCombo();
    else if (shift) c = AppSettings.getAlternateOrderCombo();
    else c = AppSettings.getDefaultOrderCombo();
    // An unset combo falls back to a plain limit.
    return c == null ? OrderCombo.LIMIT : c;
  }

  /** The window's order actions take the quantity typed in the Qty field, as the ladder does. */
  @Override
  public void submitOrder(OrderTask task) {
    orderEntryBar.getQuantity();
    TradeContext.super.submitOrder(task);
  }

  /** Places the combo for the action at the price, on this panel's account and quantity. */
  public void placeAt(OrderAction action, float price, OrderCombo combo) {
    // Nothing is placed while trading is off or the panel is disabled.
    if (!FeatureAccess.isTradingEnabled() || !enabledProperty.get()) return;
    ServiceHome.placeComboOrder(combo, getActiveTicker(), getAccount(), action, orderEntryBar.getQuantity(), price, getExitStrategy(), this);
  }

  /** Cancels the orders (those of a ladder cell). */
  public void cancelOrders(List<MWOrder> orders) {
    // Each order is cancelled on its own.
    for (MWOrder o : orders) OrderCommands.cancelOrder(o);
  }

  /** Moves the orders to the price. */
  public void moveOrders(List<MWOrder> orders, float price) {
    for (MWOrder o : orders) OrderCommands.movePrice(o, price);
  }

  // ---- painting

  /** Draws the ladder again at the next pass. */
  public void repaint() {
    // Posts paint to UIUpdater instead of drawing here; nothing is posted after destroy.
    if (!destroyed) UIUpdater.post(paintTask);
  }

  private void paint() {
    if (destroyed) return;
    GraphicsContext g = canvas.getGraphicsContext2D();
    double w = canvas.getWidth(), h = canvas.getHeight();
    boolean dark = UIUtil.darkMode;
    // Colours follow the global dark-mode flag on each paint.
    Color bg = dark ? Color.rgb(30, 30, 30) : Color.WHITE;
    Color fg = dark ? Color.rgb(220, 220, 220) : Color.rgb(20, 20, 20);
    Color gridColor = dark ? Color.rgb(60, 60, 60) : Color.rgb(220, 220, 220);
    g.setFill(bg);
    g.fillRect(0, 0, w, h);
    Ticker t = ticker;
    List<Column> cols = columns();
    double[] x = columnEdges(cols);
    // The font scales with the rows: 18-pixel rows give 11.16, and it never drops below 9.
    g.setFont(Font.font(Math.max(9, rowHeight * 0.62)));
    g.setTextBaseline(VPos.CENTER);
    g.setTextAlign(TextAlignment.CENTER);
    // Header
    g.setFill(dark ? Color.rgb(50, 50, 50) : Color.rgb(235, 235, 235));
    g.fillRect(0, 0, w, headerHeight);
    g.setFill(fg);
    for (int i = 0; i < cols.size(); i++) g.fillText(Labels.get("DOM_COL_" + cols.get(i).name()), (x[i] + x[i + 1]) / 2, headerHeight / 2, x[i + 1] - x[i] - 2);
    // Without a ticker only the header is drawn.
    if (t == null) return;
    MWInstrument inst = t.getInstrument();
    int rows = getRowCount();
    // This auto-follow changes the centre during paint, so the ladder moves even without a
    // recenter call.
    if (!lockedProperty.get() && t.isValueValid(t.getLastPrice()) && rows > 4) {
      // The last price kept two rows inside the ladder.
      int r = centerPriceInt + rows / 2 - t.priceToInt(t.getLastPrice());
      // Example: 20 rows centred at 1000 with the last at 1009 give r = 1, so the centre jumps to
      // 1009.
      if (r < 2 || r >= rows - 2) centerPriceInt = t.priceToInt(t.getLastPrice());
    }
    // Without a valid quote the book's best levels are used. MIN_VALUE and MAX_VALUE then shade no
    // rows.
    int bestBid = t.isValueValid(t.getBidPrice()) ? t.priceToInt(t.getBidPrice()) : bidSizes.isEmpty() ? Integer.MIN_VALUE : Collections.max(bidSizes.keySet());
    int bestAsk = t.isValueValid(t.getAskPrice()) ? t.priceToInt(t.getAskPrice()) : askSizes.isEmpty() ? Integer.MAX_VALUE : Collections.min(askSizes.keySet());
    // MIN_VALUE marks a missing last price, so no row is highlighted.
    int last = t.isValueValid(t.getLastPrice()) ? t.priceToInt(t.getLastPrice()) : Integer.MIN_VALUE;
    float maxDepth = 0;
    // The depth bars on both sides share one scale: the largest size in the book.
    for (Float s : bidSizes.values()) maxDepth = Math.max(maxDepth, s);
    for (Float s : askSizes.values()) maxDepth = Math.max(maxDepth, s);
    float avg = avgPriceProperty.get();
    // The average-price row is marked only while a position is open.
    int avgInt = avg != 0 && positionProperty.get() != 0 ? t.priceToInt(avg) : Integer.MIN_VALUE;
    Map<Integer, float[]> vols;
    float maxVol;
    synchronized (volumes) {
      // Copied under the lock so the row loop runs without holding it.
      vols = new HashMap<>(volumes);
      maxVol = maxVolume;
    }
    // The orders by side and price.
    Map<Integer, Float> buys = new HashMap<>(), sells = new HashMap<>();
    for (MWOrder o : OrderCommands.getOrders(inst, getAccount(), false)) {
      if (o.isMarket()) continue;
      Map<Integer, Float> m = o.isBuy() ? buys : sells;
      // Remaining quantity, |quantity| - |filled|, summed per tick; two buys of 3 and 2 at one
      // price show 5.
      m.merge(t.priceToInt(orderPrice(o)), Math.abs(o.getAdjustedQuantity()) - Math.abs(o.getFilled()), Float::sum);
    }
    Color bidFill = dark ? Color.rgb(25, 60, 100) : Color.rgb(215, 230, 250);
    Color askFill = dark ? Color.rgb(100, 35, 35) : Color.rgb(250, 220, 220);
    Color bidBar = Color.rgb(40, 110, 210, 0.55), askBar = Color.rgb(210, 50, 40, 0.55);
    Color buyOrder = BaseCell.getPriceUpColor(dark), sellOrder = BaseCell.getPriceDownColor(dark);
    for (int r = 0; r < rows; r++) {
      int p = getRowPriceInt(r);
      double y = headerHeight + r * rowHeight, cy = y + rowHeight / 2;
      float price = t.round((float) (p * t.getTickSize()));
      for (int i = 0; i < cols.size(); i++) {
        Column c = cols.get(i);
        double x0 = x[i], cw = x[i + 1] - x[i];
        String text = null;
        Color cell = null, textColor = fg;
        switch (c) {
          case BUY: {
            Float q = buys.get(p);
            if (q != null) { cell = buyOrder; textColor = Color.WHITE; text = AllowedOptionRegistry.formatQuantity(q, inst); }
            break;
          }
          case SELL: {
            Float q = sells.get(p);
            if (q != null) { cell = sellOrder; textColor = Color.WHITE; text = AllowedOptionRegistry.formatQuantity(q, inst); }
            break;
          }
          case BID: {
            // Every row at or below the best bid is shaded, whether or not it has size.
            if (p <= bestBid) cell = bidFill;
            Float s = bidSizes.get(p);
            if (s != null) {
              text = AllowedOptionRegistry.formatQuantity(s, inst);
              // The bar is right-aligned and proportional: size 50 against a 200 maximum fills the
              // right quarter. The shade is drawn first and cell is nulled, so the fill after the
              // switch can't cover the bar.
              if (maxDepth > 0) { if (cell != null) { g.setFill(cell); g.fillRect(x0, y, cw, rowHeight); } cell = null; g.setFill(bidBar); g.fillRect(x0 + cw * (1 - s / maxDepth), y + 1, cw * s / maxDepth, rowHeight - 2); }
            }
            break;
          }
          case ASK: {
            if (p >= bestAsk) cell = askFill;
            Float s = askSizes.get(p);
            if (s != null) {
              text = AllowedOptionRegistry.formatQuantity(s, inst);
              // Same as the bid side, except the bar grows from the left edge.
              if (maxDepth > 0) { if (cell != null) { g.setFill(cell); g.fillRect(x0, y, cw, rowHeight); } cell = null; g.setFill(askBar); g.fillRect(x0, y + 1, cw * s / maxDepth, rowHeight - 2); }
            }
            break;
          }
          case PRICE:
            text = inst.formatValue(price);
            // When both match, the last-trade row takes precedence over the average-price row.
            if (p == last) { cell = dark ? Color.rgb(120, 110, 20) : Color.rgb(255, 235, 120); textColor = dark ? Color.WHITE : Color.BLACK; }
            else if (p == avgInt) cell = dark ? Color.rgb(70, 70, 110) : Color.rgb(220, 220, 250);
            break;
          case SOLD: {
            float[] v = vols.get(p);
            if (v != null && v[1] > 0) text = AllowedOptionRegistry.formatQuantity(v[1], inst);
            break;
          }
          case BOUGHT: {
            float[] v = vols.get(p);
            if (v != null && v[2] > 0) text = AllowedOptionRegistry.formatQuantity(v[2], inst);
            break;
          }
          case VOLUME: {
            float[] v = vols.get(p);
            if (v != null && v[0] > 0) {
              text = AllowedOptionRegistry.formatQuantity(v[0], inst);
              if (maxVol > 0) {
                g.setFill(dark ? Color.rgb(90, 90, 90) : Color.rgb(200, 200, 200));
                // The bar length is this price's total over the largest total, and the bar is
                // drawn before its text.
                g.fillRect(x0, y + 2, cw * v[0] / maxVol, rowHeight - 4);
              }
            }
            break;
          }
          case NOTES:
            text = notes.get(p);
            break;
        }
        // The cell fill is drawn under the text.
        if (cell != null) {
          g.setFill(cell);
          g.fillRect(x0, y, cw, rowHeight);
        }
        if (text != null) {
          g.setFill(textColor);
          // Text is limited to the column width less 2 pixels.
          g.fillText(text, x0 + cw / 2, cy, cw - 2);
        }
      }
      if (settings.isGrid()) {
        g.setStroke(gridColor);
        g.setLineWidth(1);
        g.strokeLine(0, y + rowHeight - 0.5, w, y + rowHeight - 0.5);
      }
      // The drop-target row is outlined only while a drag is over a row other than its start.
      if (r == dragToRow && dragOrders != null && r != dragFromRow) {
        g.setStroke(fg);
        g.setLineWidth(2);
        g.strokeRect(1, y + 1, w - 2, rowHeight - 2);
      }
    }
    if (settings.isGrid()) {
      g.setStroke(gridColor);
      // The vertical lines stop at the last full row.
      for (int i = 1; i < cols.size(); i++) g.strokeLine(x[i] - 0.5, 0, x[i] - 0.5, headerHeight + rows * rowHeight);
    }
    if (lockedProperty.get()) {
      // A small orange mark in the header's left corner shows the lock.
      g.setFill(Color.rgb(200, 120, 0));
      g.fillRect(0, 0, 4, headerHeight);
    }
  }

  // ---- position and P&L

  private void resubscribePL() {
    // Any earlier subscription is dropped first, so at most one instrument and account pair is
    // listened to.
    PositionDirectory.removePLListener(plListener);
    Account a = getAccount();
    MWInstrument i = getInstrument();
    if (a != null && i != null) PositionDirectory.addPLListener(i, a.getAccountID(), plListener);
  }

  private void refreshValues() {
    if (destroyed) return;
    MWInstrument i = getInstrument();
    Account a = getAccount();
    // Without an instrument or account, every value shows 0.
    if (i == null || a == null) {
      positionProperty.set(0);
      avgPriceProperty.set(0);
      plProperty.set(0);
      priceMoveProperty.set(0);
      return;
    }
    positionProperty.set(PositionDirectory.getPosition(i, a));
    avgPriceProperty.set(PositionDirectory.getAvgPrice(i, a));
    plProperty.set(PositionDirectory.getPL(i, a.getAccountID()));
    priceMoveProperty.set(PositionDirectory.getPriceMovement(getActiveTicker(), a));
    // Repaints because the average-price marker depends on these values.
    repaint();
  }

  private boolean isMine(Position p) {
    if (p == null || destroyed) return false;
    Account a = getAccount();
    // Only events for this panel's account and instrument count.
    return a != null && Util.compare(p.getAccountID(), a.getAccountID()) && p.getInstrument().equals(getInstrument());
  }

  private void positionChanged(Position p) {
    if (!isMine(p)) return;
    // Position events may arrive off the FX thread.
    UIUtil.runOnFxThread(() -> {
      refreshValues();
      enableFields();
    });
  }

  @Override public void onPositionOpened(Position p) { positionChanged(p); }
  @Override public void onPositionUpdated(Position p) { positionChanged(p); }
  @Override public void onPositionClosed(Position p) { positionChanged(p); }
  @Override public void onPositionRemoved(Position p) { positionChanged(p); }

  @Override
  public void enableFields() {
    // Nothing to enable until the buttons are made (account and instrument set while building).
    if (destroyed || cancelAllButton == null) return;
    // Trading needs both the global feature and this panel's enabled flag.
    boolean trade = FeatureAccess.isTradingEnabled() && enabledProperty.get();
    float pos = positionProperty.get();
    boolean orders = !OrderCommands.getOrders(getInstrument(), getAccount(), false).isEmpty();
    buyMktButton.setDisable(!trade);
    sellMktButton.setDisable(!trade);
    // Flatten needs an open position, and Cancel All needs a working order.
    flattenButton.setDisable(!trade || pos == 0);
    cancelAllButton.setDisable(!trade || !orders);
    // Nodes registered through addManagedNode follow the trade state.
    for (Node n : managedNodes) n.setDisable(!trade);
  }

  // ---- the trade context

  @Override public MWInstrument getInstrument() { return instrumentProperty.get(); }
  public void setInstrument(MWInstrument i) { instrumentProperty.set(i); }
  public ObjectProperty<MWInstrument> instrumentProperty() { return instrumentProperty; }
  @Override public FloatProperty quantityProperty() { return quantityProperty; }
  @Override public float getQuantity() { return quantityProperty.get(); }
  @Override public BooleanProperty getEnabledProperty() { return enabledProperty; }
  /**
   * Null after destroy, so late listeners see no account.
   */
  @Override public Account getAccount() { return destroyed ? null : accountProperty.get(); }
  @Override public ObjectProperty getAccountProperty() { return accountProperty; }
  @Override public Ticker getActiveTicker() { return ticker; }
  @Override public ObjectProperty getTickerProperty() { return tickerProperty; }
  @Override public ObjectProperty getInstrumentOverrideProperty() { return instrumentOverride; }
  @Override public ExitStrategy getExitStrategy() { return exitStrategyProperty.get(); }
  @Override public ObjectProperty getExitStrategyProperty() { return exitStrategyProperty; }
  @Override public ObjectProperty getTifProperty() { return tifProperty; }
  @Override public BooleanProperty getStrategyEnabledProperty() { return strategyEnabled; }
  @Override public ObjectProperty getSelectedOrderProperty() { return selectedOrderProperty; }
  @Override public FloatProperty getPositionProperty() { return positionProperty; }
  @Override public FloatProperty getAvgPriceProperty() { return avgPriceProperty; }
  @Override public DoubleProperty getPlProperty() { return plProperty; }
  @Override public FloatProperty getPriceMoveProperty() { return priceMoveProperty; }
  @Override public DOMSettings getSettings() { return settings; }

  @Override
  public TIF getTif() {
    TIF t = tifProperty.get();
    MWInstrument i = getInstrument();
    // The chosen TIF comes first, then the instrument's default, then GTC.
    return t != null ? t : i == null ? TIF.GTC : i.getDefaultTIF();
  }

  /** When orders placed here expire (the settings'), or null for the TIF alone. */
  public Enums.OrderExpiry getOrderExpiry() {
    return settings.getOrderExpiry();
  }

  @Override
  public void addManagedNode(Node node) {
    // A node added twice is kept once.
    if (!managedNodes.contains(node)) managedNodes.add(node);
  }

  // ---- saved state

  @Override
  public List getNVPs() {
    List v = new ArrayList();
    v.add(jsonNvp("dom", settings.toJSON()));
    Account a = accountProperty.get();
    // An account that was not connected at restore is saved under its kept id, so it survives the
    // session.
    if (a != null || keptAccountId != null) v.add(nvp("accountID", a != null ? a.getAccountID() : keptAccountId));
    v.add(nvp("quantity", quantityProperty.get()));
    if (exitStrategyProperty.get() != null) v.add(nvp("exitStrategy", exitStrategyProperty.get().getId()));
    // Saved with false as the default.
    v.add(nvp("locked", lockedProperty.get(), false));
    if (!notes.isEmpty()) {
      JSONObject n = new JSONObject();
      // Keys are tick prices as strings; fromJSON converts them back.
      for (Map.Entry<Integer, String> e : notes.entrySet()) n.put(Integer.toString(e.getKey()), e.getValue());
      v.add(jsonNvp("notes", n));
    }
    return v;
  }

  @Override
  public void fromJSON(JSONObject json) {
    if (json == null) return;
    // A saved "dom" block replaces the settings copy and rebuilds the bars, since it may turn
    // parts on or off.
    if (json.obj("dom") != null) {
      DOMSettings s = new DOMSettings();
      s.fromJSON(json.obj("dom"));
      settings = s;
      tifProperty.set(settings.getTif());
      layoutParts();
    }
    // A missing quantity passes 0, which restore ignores.
    restore(json.str("accountID"), json.has("quantity") ? json.getFloat("quantity") : 0, json.str("exitStrategy"), json.is("locked", false));
    JSONObject n = json.obj("notes");
    if (n != null) for (String k : n.keySet()) notes.put(Util.toInt(k), n.str(k));
    repaint();
  }

  /** Reads the state an older workspace kept as attributes of a "settings" element. */
  public void loadXml(Element e) {
    if (e == null) return;
    String q = e.getAttribute("quantity");
    // Empty attributes count as absent: an empty quantity gives 0.
    restore(e.getAttribute("accountID"), Util.isEmpty(q) ? 0 : (float) Util.toDouble(q), e.getAttribute("exitStrategy"),
        XmlUtil.readBoolean("locked", e));
  }

  private void restore(String accountId, float qty, String exitStrategyId, boolean locked) {
    // An account the services don't know is remembered, not chosen.
    if (!Util.isEmpty(accountId) && ServiceHome.findAccount(accountId) != null) accountSelector.setAccount(ServiceHome.findAccount(accountId));
    else if (!Util.isEmpty(accountId)) keptAccountId = accountId;
    if (qty > 0) quantityProperty.set(qty);
    // Only a quantity restored before any instrument is set needs protecting, because the first
    // instrument change would otherwise reset it.
    keepQuantity = qty > 0 && getInstrument() == null;
    if (!Util.isEmpty(exitStrategyId)) {
      ExitStrategy es = ExitStrategy.getById(exitStrategyId);
      exitStrategyProperty.set(es);
      // The strategy is turned on only when the saved id resolves.
      strategyEnabled.set(es != null);
    }
    lockedProperty.set(locked);
  }

  // ---- life

  @Override
  public void updated(Enums.ConfigOption option) {
    // Any settings change just redraws.
    repaint();
  }

  @Override
  public void destroy() {
    if (destroyed) return;
    // Called before destroyed is set, because setActive does nothing once destroyed is true.
    setActive(false);
    destroyed = true;
    refresh.stop();
    if (ticker != null) {
      ticker.removeDepthListener(this);
      ticker.removeTickListener(this);
    }
    PositionDirectory.removeListener(this);
    PositionDirectory.removePLListener(plListener);
    OrderDirectory.removeListener(ordersListener);
    AppSettings.removeListener(this);
    instrumentProperty.removeListener(instrumentListener);
    accountProperty.removeListener(accountListener);
    // Unbinding first keeps later selector changes from reaching accountProperty.
    accountSelector.getAccountProperty().unbindBidirectional(accountProperty);
    accountSelector.destroy();
    orderEntryBar.destroy();
    quickSizeBar.destroy();
    positionPane.destroy();
    plPane.destroy();
    spreadPane.destroy();
    settings.destroy();
  }
}
