/*
 * Shows one instrument's market depth as a bid table and an ask table side by side, with totals,
 * position and P&L readouts and order buttons around them, for one selected account. Depth books
 * reach bookUpdate, which throttles them, records per-side maxima and totals, and queues
 * layoutRows. layoutRows writes levels into row objects built ahead of time by rebuildRows, but
 * only up to the last row that updateVisibleRange found on screen. Changes to the instrument,
 * ticker, account and depth-enabled properties re-register the depth and P&L listeners and rebuild
 * the rows, mostly through deferred work on the FX thread. Layout choices are read from a private
 * settings copy, both through bound properties and through a property-change switch, and destroy
 * first sets the destroyed flag that many handlers return on.
 */
package app.orderbook;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorSource;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.ConfigAwareComponent;
import com.melsanex.platform.common.ConfigStore;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureAccess;
import com.melsanex.platform.common.OrderCommands;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.DepthBookTotals;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.RowFormat;
import com.melsanex.platform.databean.RowFormatSource;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.UpdateListener;
import com.melsanex.platform.databean.cell.OrderBookRow;
import com.melsanex.platform.databean.cell.UIUpdater;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.LevelOrder;
import com.melsanex.platform.service.RealTimeListener;
import com.melsanex.platform.service.ServiceHome;

import app.chartwindow.AccountPicker;
import app.chartwindow.OrderEntryBar;
import chartwindow.PopupOwner;

import app.chart.ChartView;
import chart.ExitStrategyPanel;
import depth.BookTotalsPane;
import listener.PLUpdateListener;
import listener.PositionListener;
import panel.BottomPanelConfig;
import panel.PanelWidget;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * Serves as the trade context for the order widgets it hosts and as the row-format source for its
 * table rows, and receives depth books and position events for its instrument and account.
 */
public class OrderBookPanel extends BorderPane implements ConfigAwareComponent, ConfigStore, RowFormatSource,
DepthListener, TradeContext, PositionListener {

  /**
   * Listens to the item lists of both tables. destroy removes it from each list before setting it
   * to null.
   */
  private ListChangeListener rowsListener = new RowsListener(this);
  private File gridStyleFile;

  /**
   * Largest level or order size and largest order count seen on each side of the last accepted
   * book. layoutRows scales the rows of both tables by the larger side, unless only the visible
   * rows are to be measured.
   */
  private float askMaxSize = 0;
  private float bidMaxSize = 0;
  private int askMaxCount = 0;
  private int bidMaxCount = 0;

  /**
   * Levels of the last accepted book, or empty lists while replay is on. They stay null until a
   * book is accepted, and layoutRows skips filling rows while either is null.
   */
  private List bidLevels, askLevels;

  /**
   * Caches the height that getHeaderHeight measures for the header background, once that height is
   * above 5. A value of -1 means nothing has been measured yet.
   */
  private double rowHeight = -1;

  /**
   * Kept package-visible and set to null at the end of destroy.
   */
  TableView bidTable;
  TableView askTable;

  private ScrollBar scrollBar;
  private Button columnsButton;

  /**
   * Holds every TableRow that each table's row factory creates, in creation order.
   * updateVisibleRange scans the larger of the two sets to find rows on screen. Rows leave these
   * sets only when destroy clears them.
   */
  private LinkedHashSet<TableRow> askTableRows = new LinkedHashSet<>();
  private LinkedHashSet<TableRow> bidTableRows = new LinkedHashSet<>();

  /**
   * Both lists hold settings.getMaxRows() OrderBookRow objects built together in rebuildRows, so
   * their sizes match. layoutRows overwrites those objects in place and never resizes the lists.
   */
  private List askRows;
  private List bidRows;

  private BookTotalsPane bidTotalsPane;
  private BookTotalsPane askTotalsPane;

  private BorderPane tablesPane;
  private BorderPane bidPane;
  private BorderPane askPane;
  private AccountSelector accountSelector;
  // A saved account not connected (working offline) is saved again, for the next login.
  private String keptAccountId;
  /**
   * Each key returned by getButtonByKey maps to one of these buttons. enableFields sets their
   * disabled state from trading access, the position and open orders.
   */
  private Button flattenButton, flattenAllButton, buyMktButton, sellMktButton, buyBidButton, sellAskButton;
  private Button cancelAllButton, reverseButton, preferencesButton, breakEvenButton;

  private SpreadPane spreadPane;
  private PlPane plPane;
  private PositionPane positionPane;
  private OrderEntryBar orderEntryBar;
  private QuickSizeBar quickTradePanel;
  private ToolBar toolBar = new ToolBar();
  private AccountPicker accountPicker;
  private ExitStrategyPanel exitStrategyPanel;

  /**
   * A clone, so changes made here stay with this panel until they are written out through getNVPs.
   * destroy calls its destroy.
   */
  private OrderBookSettings settings = (OrderBookSettings)AppSettings.getOrderBookSettings().clone();
  /**
   * Nodes registered through addManagedNode, without duplicates. enableFields sets their disabled
   * state, and the trade-panel layout disposes and clears them before it creates new widgets.
   */
  private List<Node> managedNodes = new ArrayList<>();

  /**
   * These two flags are bound to the "tb" and "qs" settings, and updateTop picks the top node from
   * them. Depth starts off, and turning it on through setDepthEnabled subscribes the ticker.
   */
  private BooleanProperty tbEnabled = new SimpleBooleanProperty(true);
  private BooleanProperty qsEnabled = new SimpleBooleanProperty(true);
  private BooleanProperty depthEnabled = new SimpleBooleanProperty(false);
  /**
   * Set first in destroy. Listeners, tasks and getAccount check it, so late events do nothing once
   * teardown has begun.
   */
  boolean destroyed = false;
  private RowFormat rowFormat;
  private ChartView owner = null;

  /**
   * Holds a CursorSource, and its cursor is applied to the ask table. A null value resets the
   * cursor.
   */
  private ObjectProperty cursorSource = new SimpleObjectProperty();
  /**
   * The panel's own instrument. instrumentOverride is bound either to the owner's override
   * property or to instrumentProperty, and a change to it resubscribes. Position events match
   * either of the two.
   */
  private ObjectProperty instrumentProperty = new SimpleObjectProperty();
  private ObjectProperty instrumentOverride = new SimpleObjectProperty();
  /**
   * Copy of instrumentProperty written at once in its listener. getInstrument reads it, so the new
   * instrument is visible before the deferred work of that listener runs.
   */
  private MWInstrument currentInstrument;
  private ObjectProperty accountProperty = new SimpleObjectProperty();
  private ObjectProperty tickerProperty = new SimpleObjectProperty();

  /**
   * Copy of tickerProperty's value, used by the row builders and by subscription.
   */
  private Ticker ticker;
  private ObjectProperty exitStrategyProperty = new SimpleObjectProperty();
  private ObjectProperty tifProperty = new SimpleObjectProperty();
  private BooleanProperty strategyEnabled = new SimpleBooleanProperty(false);
  private FloatProperty quantityProperty = new SimpleFloatProperty();
  private FloatProperty positionProperty = new SimpleFloatProperty();
  private FloatProperty avgPriceProperty = new SimpleFloatProperty();
  private DoubleProperty plProperty = new SimpleDoubleProperty();
  private FloatProperty priceMoveProperty = new SimpleFloatProperty();
  private ObjectProperty selectedOrderProperty = new SimpleObjectProperty();

  private BooleanProperty enabledProperty = new SimpleBooleanProperty(true);
  private DepthBookTotals depthTotals;
  /**
   * The last depth book received, kept so rows can be refilled after a rebuild, a theme change or
   * leaving replay. Subscribing also sets it to the live ticker's current book.
   */
  private DepthBook depthSnapshot;
  /**
   * Start of the update-interval bucket, in milliseconds, of the last accepted book. Resetting it
   * to 0 lets the next book through at once.
   */
  private long lastUpdateTime = 0;
  /**
   * Inclusive range of row indexes on screen, both -1 until measured. While the last index is
   * negative, layoutRows returns without filling anything.
   */
  private int firstVisibleRow = -1;
  private int lastVisibleRow = -1;

  /**
   * Runs when the position directory reports a new P&L for the registered instrument and account.
   * It also recomputes the price movement against the active ticker, so both readouts change
   * together.
   */
  private PLUpdateListener plListener = (instrument, accountId, pl) -> {
    plProperty.set(pl);
    priceMoveProperty.set(PositionDirectory.getPriceMovement(getActiveTicker(), getAccount()));
  };

  /**
   * A change of account moves the P&L listener to the new account and tells context listeners.
   * instrumentChangeListener below does the same for the instrument override.
   */
  private javafx.beans.value.ChangeListener accountChangeListener = (observable, oldValue, newValue) -> {
    resubscribe();
    notifyContextChanged();
  };

  private javafx.beans.value.ChangeListener instrumentChangeListener = (observable, oldValue, newValue) -> {
    resubscribe();
    notifyContextChanged();
  };

  /**
   * Entering replay empties both sides, rebuilds blank rows and clears the totals. Leaving replay
   * refills the rows from the last stored book, because bookUpdate only stores books while replay
   * is on.
   */
  private ChangeListener replayChangeListener = (observable, oldValue, newValue) -> {
    if ((boolean)newValue) {
      UIUtil.runLater(() -> {
        askLevels = Collections.EMPTY_LIST;
        bidLevels = Collections.EMPTY_LIST;
        rebuildRows();
        depthTotals.clear();
      });
    }
    else if (depthSnapshot != null) {
      UIUtil.runLater(() -> {
        depthTotals.clear();
        rebuildRows();
        bookUpdate(depthSnapshot);
      });
    }
  };

  /**
   * An exit-strategy list change is passed on as a context change.
   */
  private UpdateListener refreshListener = () -> {
    notifyContextChanged();
  };

  // Orders placed, filled or cancelled: the trade buttons (Cancel All) follow.
  private final Runnable ordersListener = () -> UIUtil.runOnFxThread(this::enableFields);

  /**
   * A connection event from the real-time service of this panel's instrument clears the totals and
   * rebuilds the rows. Events are ignored with no instrument, with depth off, after destroy or
   * during replay.
   */
  private RealTimeListener realTimeListener = (server) -> {
    MWInstrument t = getInstrument();
    if (t == null || !isDepthEnabled() || destroyed || isReplay2()) return;
    if (t.getRealTimeService() != server) return;

    UIUtil.runLater(() -> {
      depthTotals.clear();
      rebuildRows();
    });
  };

  /**
   * Asks every row object in both tables to update its highlight state.
   */
  UIUpdater.Task highlightTask = () -> {
    if (destroyed) return;
    for(Object row: bidTable.getItems()) {
      ((OrderBookRow)row).notifyHighlight();
    }
    for(Object row: askTable.getItems()) {
      ((OrderBookRow)row).notifyHighlight();
    }
  };

  /**
   * Posted through scheduleLayout, so repeated books and scrolls collapse into one layoutRows
   * pass.
   */
  private UIUpdater.Task layoutTask = () -> {
    layoutRows();
  };

  /**
   * Any scroll position change measures the visible range again on the FX thread.
   */
  private javafx.beans.value.ChangeListener sliderListener = (ov, oldValue, newValue) -> {
    UIUtil.runOnFxThread(() -> {
      updateVisibleRange();
    });
  };

  /**
   * Creates a panel with no owner chart: it gets its own account picker and instrument, and takes
   * no bindings from a chart.
   */
  public OrderBookPanel(MWInstrument instrument) {
    this(null, instrument);
  }

  /**
   * Builds the whole panel in one order. Tables and panes are built first, then the account
   * wiring, then the buttons and the toolbar. The property listeners are attached before the owner
   * bindings or setInstrument, so the first instrument and ticker values reach the subscription
   * code. instrumentChangeListener is attached only after instrumentOverride is bound, so that
   * first binding does not fire it.
   */
  public OrderBookPanel(ChartView owner, MWInstrument instrument) {
    setMinWidth(scale(300));
    if (owner != null) setPrefWidth(scale(400));
    this.owner = owner;

    // The totals object must exist before the totals panes built from it and before the instrument
    // listener, which updates it.
    depthTotals = new DepthBookTotals(instrument);

    scrollBar = new ScrollBar();
    scrollBar.setOrientation(Orientation.VERTICAL);
    scrollBar.valueProperty().addListener(sliderListener);
    // Measures again 20 ms after a mouse release on the scroll bar, once the tables have settled
    // at their final scroll position.
    scrollBar.setOnMouseReleased(e -> {
      UIUtil.runLater(() -> {
        updateVisibleRange();
      }, 20);
    });

    askTable = createTable(true);
    bidTable = createTable(false);

    columnsButton = new Button("", Icon.SMALL_PLUS.get(10));
    columnsButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    columnsButton.getStyleClass().add("flat-button");
    columnsButton.setStyle("-fx-padding: 4 2 4 2;");

    // The menu toggles column settings only. The settings change listener then calls
    // refreshColumns. The column item for market makers is offered only when hasMarketMakers is
    // true, because only then does the table have that column.
    columnsButton.setOnAction(e -> {
      final ContextMenu m = new ContextMenu();
      if (hasMarketMakers()) {
        final TableColumn column = TableColumnInfo.find(bidTable, Columns.OrderBook.MM_NAME);
        m.getItems().add(createMenuItem(column.getText(), column.isVisible(), e2 -> {
          settings.set("mmColumn", !column.isVisible());
        }));
      }
      final TableColumn column1 = TableColumnInfo.find(bidTable, Columns.OrderBook.VALUE);
      m.getItems().add(createMenuItem(column1.getText(), column1.isVisible(), e2 -> {
        settings.set("valueColumn", !column1.isVisible());
      }));
      final TableColumn column2 = TableColumnInfo.find(bidTable, Columns.OrderBook.SUM);
      m.getItems().add(createMenuItem(column2.getText(), column2.isVisible(), e2 -> {
        settings.set("sumColumn", !column2.isVisible());
      }));

      // Opens the menu just under the button's bottom-left corner.
      Point2D p = columnsButton.localToScreen(0, columnsButton.getHeight());
      m.show(columnsButton, p.getX(), p.getY());
    });
    columnsButton.setFocusTraversable(false);

    bidTotalsPane = new BookTotalsPane(bidTable, depthTotals, false);
    askTotalsPane = new BookTotalsPane(askTable, depthTotals, true);
    bidPane = new BorderPane(bidTable);
    bidPane.setBottom(bidTotalsPane);
    askPane = new BorderPane(askTable);
    askPane.setBottom(askTotalsPane);
    HBox.setHgrow(bidPane, Priority.ALWAYS);
    HBox.setHgrow(askPane, Priority.ALWAYS);
    HBox.setHgrow(bidTable, Priority.ALWAYS);
    HBox.setHgrow(askTable, Priority.ALWAYS);
    VBox.setVgrow(scrollBar, Priority.ALWAYS);
    VBox.setMargin(columnsButton, insets(2,1,0,1));
    VBox.setMargin(scrollBar, insets(0,0,0,0));
    tablesPane = new BorderPane();
    // The two tables, each with its totals pane, fill the center, and a column on the right holds
    // the columns button above the shared scroll bar.
    tablesPane.setCenter(new BorderPane(nodeRow(2, new Node[]{bidPane, askPane}), null, buttonColumn(0, columnsButton, scrollBar), null, null));

    accountSelector = new AccountSelector();
    accountSelector.getInstrumentProperty().bind(instrumentProperty);
    // An embedded panel shares its chart's account property. A standalone panel starts on the
    // first account the selector offers, if there is one.
    if (owner != null) accountProperty = owner.getAccountProperty();
    else {
      final ObservableList accounts = accountSelector.getItems();
      if (accounts.size() > 0) accountProperty.set((Account)accounts.get(0));
    }
    // The initial account is set before accountChangeListener is attached, so that first selection
    // does not resubscribe.
    accountSelector.getAccountProperty().bindBidirectional(accountProperty);
    if (accountProperty.get() != null) accountSelector.setAccount((Account)accountProperty.get());
    accountSelector.getAccountProperty().addListener(accountChangeListener);

    orderEntryBar = new OrderEntryBar(instrumentProperty, quantityProperty, strategyEnabled);
    quickTradePanel = new QuickSizeBar(instrumentProperty, quantityProperty, strategyEnabled);
    exitStrategyPanel = new ExitStrategyPanel(this);

    String bs = "-fx-padding: 0.333333em;";

    // Cancel All acts on this panel's instrument and account. Its disabled state follows the open
    // orders, and ordersListener keeps it current.
    cancelAllButton = createLabeledButton("BTN_CANCEL_ALL", e -> {
      OrderCommands.cancelAll(getInstrument(), getAccount(), this);
    });
    cancelAllButton.setMinWidth(scale(80));
    cancelAllButton.setStyle(bs);

    // The position commands pass the panel itself as context and go through submitOrder.
    flattenButton = createButton("BTN_FLATTEN", e -> {
      submitOrder(() -> ServiceHome.flattenPosition(getAccount(), getInstrument(), true, this));
    });
    flattenButton.setMinWidth(scale(65));
    flattenButton.setStyle(bs);

    flattenAllButton = createLabeledButton("BTN_FLATTEN_ALL", e -> {
      OrderCommands.flattenAll(getInstrument(), getAccount(), this);
    });
    flattenAllButton.setMinWidth(scale(75));
    flattenAllButton.setStyle(bs);

    reverseButton = createButton("BTN_REVERSE", e -> {
      submitOrder(() -> ServiceHome.reversePosition(getAccount(), getInstrument(), this));
    });
    reverseButton.setMinWidth(scale(70));
    reverseButton.setStyle(bs);

    // Market and limit buttons use the active ticker, which is the owner's ticker when embedded,
    // and the quantity in the order entry bar at the moment of the click.
    buyMktButton = createBuyButton("BTN_BUY_MKT", e -> {
      ServiceHome.buyMarket(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), getExitStrategy(), this);
    });
    buyMktButton.setMinWidth(scale(75));
    buyMktButton.setStyle(bs);

    sellMktButton = createSellButton("BTN_SELL_MKT", e -> {
      ServiceHome.sellMarket(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), getExitStrategy(), this);
    });
    sellMktButton.setMinWidth(scale(70));
    sellMktButton.setStyle(bs);

    // Limit at the best bid or ask, with 0 passed as the extra argument.
    buyBidButton = createBuyButton("BTN_BUY_BID", e -> {
      ServiceHome.buyLimitAtBid(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), 0, getExitStrategy(), this);
    });
    buyBidButton.setMinWidth(scale(75));
    buyBidButton.setStyle(bs);

    sellAskButton = createSellButton("BTN_SELL_ASK", e -> {
      ServiceHome.sellLimitAtAsk(getActiveTicker(), getAccount(), orderEntryBar.getQuantity(), getTif(), 0, getExitStrategy(), this);
    });
    sellAskButton.setMinWidth(scale(70));
    sellAskButton.setStyle(bs);

    breakEvenButton = createButton("BTN_BREAK_EVEN", e -> {
      submitOrder(() -> ServiceHome.breakEven(getAccount(), getInstrument(), 0, this));
    });
    breakEvenButton.setMinWidth(scale(65));
    breakEvenButton.setStyle(bs);

    // Used in the bottom area when the toolbar is off. The toolbar gets its own preferences
    // button, because a JavaFX node can have only one parent.
    preferencesButton = createIconButton(Icon.PREFERENCES, "ORDER_BOOK_PREFERENCES", (EventHandler)(e -> showPreferences()));

    List<Node> top = new ArrayList<>();
    top.add(createSpacer(2));

    // Only a standalone panel shows its own account picker. An embedded panel takes its account
    // from the chart.
    if (owner == null) {
      accountPicker = new AccountPicker(instrumentProperty);
      accountPicker.setMinWidth(scale(80));
      accountPicker.setPrefWidth(scale(100));
      top.add(accountPicker);
      top.add(createSpacer(2));
    }

    top.add(orderEntryBar);
    top.add(createFiller());
    top.add(createIconButton(Icon.PREFERENCES, "ORDER_BOOK_PREFERENCES", (EventHandler)(e -> showPreferences())));
    // The close button hides the order book in the owner chart, so it appears only when there is
    // an owner.
    if (owner != null) top.add(createIconButton(Icon.CLOSE, "CLOSE_PANEL", (EventHandler)(e -> owner.showOrderBook(false))));

    toolBar.getItems().setAll(top);

    // Each of these registrations is undone in destroy.
    PositionDirectory.addListener(this);
    ServiceHome.addConnectionListener(realTimeListener);
    OrderDirectory.addListener(ordersListener);

    // Turning the toolbar on or off changes both the top and the bottom, since the bottom adds a
    // preferences button when the toolbar is hidden.
    tbEnabled.addListener((observable, oldValue, newValue) -> {
      settings.set("tb", newValue);
      updateTop();
      rebuildBottom();
    });

    // The copy and the totals' instrument change at once, and the rest waits for the FX thread. A
    // standalone panel takes a new live ticker. Resetting lastUpdateTime lets the first book of
    // the new instrument through without waiting out the interval.
    instrumentProperty.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      final MWInstrument t = (MWInstrument) newValue;
      currentInstrument = t;
      if (depthTotals != null) depthTotals.setInstrument(t);
      UIUtil.runLater(() -> {
        if (owner == null) tickerProperty.set(LiveTicker.get(t));
        resubscribe();
        refreshValues();
        lastUpdateTime = 0;
        // A quantity restored before the panel's first instrument (a window's saved state) stays.
        if (oldValue != null || quantityProperty.get() == 0) quantityProperty.set(getDefaultQuantity());
        // Notifies only after the ticker, the values and the quantity have been updated.
        notifyContextChanged();
      });
    });

    // The ticker is copied first, even when depth is off, so enabling depth later can subscribe
    // it. The swap runs between refreshAll and resetAll, and the finally block calls resetAll even
    // if a subscription throws. Outside replay, the totals show loading while the live ticker is
    // still computing its profile.
    tickerProperty.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      Ticker oT = (Ticker)oldValue, t = (Ticker)newValue;
      ticker = t;
      if (!isDepthEnabled()) return;
      ServiceHome.refreshAll();
      try {
        if (oT != null) unsubscribeTicker(oT);
        if (t != null) subscribeTicker(t);
      }
      finally {
        ServiceHome.resetAll();
      }
      if (!isReplay2()) depthTotals.setLoading(LiveTicker.get(getInstrument()).isProfileCalcInProgress());
      UIUtil.runLater(() -> {
        depthTotals.clear();
        rebuildRows();
        refreshValues();
        lastUpdateTime = 0;
      });
    });

    // Returns early when the live ticker's depth listener state already matches the request, so
    // repeated sets do nothing. Rows and totals are rebuilt only when turning on, and turning off
    // only unsubscribes.
    depthEnabled.addListener((observable, oldValue, newValue) -> {
      Boolean enabled = (Boolean)newValue;
      if (getInstrument() == null) return;
      LiveTicker t = LiveTicker.get(getInstrument());
      if (enabled && t.hasDepthListener(this)) return;
      else if (!enabled && !t.hasDepthListener(this)) return;
      if (ticker != null) {
        ServiceHome.refreshAll();
        try {
          if (enabled) subscribeTicker(ticker);
          else unsubscribeTicker(ticker);
        }
        finally {
          ServiceHome.resetAll();
        }
      }
      if (!enabled) return;
      UIUtil.runLater(() -> {
        depthTotals.clear();
        rebuildRows();
        refreshValues();
      });
    });

    // Binding now fires the listeners above with the owner's current instrument and ticker. A
    // standalone panel sets its instrument directly and binds the override to it.
    if (owner != null) {
      instrumentProperty.bind(owner.getInstrumentProperty());
      tickerProperty.bind(owner.getTickerProperty());
      instrumentOverride.bind(owner.getInstrumentOverrideProperty());
    }
    else {
      setInstrument(instrument);
      instrumentOverride.bind(getInstrumentProperty());
    }

    qsEnabled.addListener((observable, oldValue, newValue) -> {
      settings.set("qs", newValue);
      UIUtil.runOnFxThread(() -> updateTop());
    });

    // Registers the first P&L listener. Later account or instrument changes move it through
    // resubscribe.
    if (getAccount() != null && getInstrument() != null) PositionDirectory.addPLListener(getInstrument(), getAccountId(), plListener);

    // The strategy is stored by id (null clears it) and pushed to the owner chart, so both stay in
    // step.
    exitStrategyProperty.addListener(((observable, oldValue, newValue) -> {
      ExitStrategy es = (ExitStrategy)newValue;
      settings.set("exitStrategy", es == null ? null : es.getId());
      if (owner != null) owner.getExitStrategyProperty().set(es);
      notifyContextChanged();
    }));

    // A null source clears the cursor, and any other value applies that source's cursor to the ask
    // table.
    cursorSource.addListener(((observable, oldValue, newValue) -> {
      if (newValue == null) askTable.setCursor(null);
      else askTable.setCursor(((CursorSource)newValue).getCursor());
    }));

    settings.bind("tb", tbEnabled);
    settings.bind("qs", qsEnabled);
    settings.bind("tif", tifProperty);

    // Settings changes may arrive off the FX thread, so node changes are pushed to it. Column and
    // font changes rebuild the columns or the row format straight away.
    settings.addPropertyChangeListener(evt -> {
      String name = evt.getPropertyName();
      switch(name) {
        case "totals":
          UIUtil.runOnFxThread(() -> {
            bidPane.setBottom(Util.toBoolean(evt.getNewValue()) ? bidTotalsPane : null);
            askPane.setBottom(Util.toBoolean(evt.getNewValue()) ? askTotalsPane : null);
          });
          break;
        case "showButtons":
          UIUtil.runOnFxThread(() -> rebuildBottom());
          break;
        case "loc":
          if (owner != null) UIUtil.runOnFxThread(() -> owner.updateLayout());
          break;
        case "mmColumn":
        case "valueColumn":
        case "sumColumn":
          refreshColumns();
          break;
        case "tableFont":
        case "stripe":
          updateRowFormat();
          break;
        // A new height is applied only while fixed height is enabled. Otherwise it is stored and
        // applied when fixed height is turned on.
        case "fixedRowHeight":
          if (settings.isFixedRowHeightEnabled()) {
            bidTable.setFixedCellSize(Util.toDouble(evt.getNewValue()));
            askTable.setFixedCellSize(Util.toDouble(evt.getNewValue()));
          }
          break;
        // -1 hands row height back to the tables' own sizing.
        case "fixedRowHeightEnabled":
          askTable.setFixedCellSize(Util.toBoolean(evt.getNewValue()) ? settings.getFixedRowHeight() : -1);
          bidTable.setFixedCellSize(Util.toBoolean(evt.getNewValue()) ? settings.getFixedRowHeight() : -1);
          break;
      }
    });

    // Uses the saved time in force, else the instrument's default, else GTC when there is no
    // instrument.
    tifProperty.set((Enums.TIF)settings.get("tif", (instrument == null ? Enums.TIF.GTC : instrument.getDefaultTIF())));
    quantityProperty.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
      settings.set("quantity", newValue);
    });
    tifProperty.addListener((ChangeListener) (observable, oldValue, newValue) -> {
      settings.set("tif", (Enums.TIF)newValue);
    });
    instrumentOverride.addListener(instrumentChangeListener);
    updateGridStyle();
    AppSettings.addListener(this);
    ExitStrategy.addListener(refreshListener);

    setCenter(tablesPane);
    // In the classic layout, every width change rebuilds the bottom, because the account selector
    // moves between rows at a width threshold. The trade-panel layout builds it once here.
    if(!FeatureAccess.isTradePanelLayout()) {
      widthProperty().addListener((ChangeListener)(observable, oldValue, newValue) -> {
        rebuildBottom();
      });
    }
    else
      rebuildBottom();

    updateTop();
    enableFields();

    // The context menu offers only the preferences entry, shown at the click point.
    setOnContextMenuRequested(e2 -> {
      ContextMenu m = new ContextMenu();
      addMenuItem(m, "ORDER_BOOK_PREFERENCES", Icon.PREFERENCES, (EventHandler)(e3 -> showPreferences()));
      m.show(((PopupOwner)this).getPopupOwner(), e2.getScreenX(), e2.getScreenY());
    });
    AsyncRunner.schedule(new RefreshTask(this), 2000);

    // Taller tables show more rows, so the visible range is measured again.
    bidTable.heightProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
      UIUtil.runOnFxThread(() -> updateVisibleRange());
    });
  }

  /**
   * Builds one side's table with no selection, no focus, an empty placeholder and columns sized to
   * fit. Every row the factory creates is recorded in that side's row set for updateVisibleRange.
   */
  private TableView createTable(boolean ask) {
    final TableView t = new TableView();
    t.getStyleClass().add("table-no-scroll");
    t.setSelectionModel(null);
    t.setFocusTraversable(false);
    t.setPlaceholder(new Label());
    t.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    disposeNode(t);
    t.setRowFactory(e -> {
      TableRow row = new TableRow();
      row.getStyleClass().add("dom");
      if (ask) askTableRows.add(row);
      else bidTableRows.add(row);
      return row;
    });
    t.getItems().addListener(rowsListener);
    // A filter, so zoom scrolls are caught and consumed before the table scrolls.
    t.addEventFilter(ScrollEvent.ANY, scrollHandler);

    // Runs once, on the first positive width, when the header and the internal scroll bar exist.
    // Both tables bind the same external scroll bar value in both directions, so scrolling moves
    // the two tables together.
    t.widthProperty().addListener((ChangeListener)(ChangeListener<Number>) (observable, oldValue, newValue) -> {
      UIUtil.runOnFxThread(() -> {
        if (oldValue != null && oldValue.intValue() > 0) return;
        for (Label node : (List<Label>)UIUtil.getHeaderLabels(t)) {
          node.setAlignment(Pos.CENTER);
        }
        ScrollBar bar = UIUtil.getVerticalScrollBar(t);
        scrollBar.valueProperty().bindBidirectional(bar.valueProperty());
        scrollBar.maxProperty().bind(bar.maxProperty());
      });
    });
    configureColumns(t, ask);
    return t;
  }

  private void refreshColumns() {
    configureColumns(bidTable, false);
    configureColumns(askTable, true);
  }

  /**
   * Starts from copies of the column definitions, all visible, and hides the market-maker, value
   * and sum columns whose settings are off. The columns are rebuilt and made unsortable, so the
   * price order of the rows stays fixed.
   */
  private void configureColumns(final TableView table, boolean ask) {
    List<TableColumnInfo> cols = new ArrayList<>();
    for(TableColumnInfo ci: columnInfos(ask)) {
      ci = ci.clone();
      ci.setVisible(true);
      if (!settings.is("mmColumn") && ci.hasProperty("mmName")) ci.setVisible(false);
      if (!settings.is("valueColumn") && ci.hasProperty("value")) ci.setVisible(false);
      if (!settings.is("sumColumn") && ci.hasProperty("sum")) ci.setVisible(false);
      cols.add(ci);
    }
    TableConfig config = new TableConfig(cols);
    config.configure(table, this);
    for(Object o: table.getColumns()) {
      ((TableColumn)o).setSortable(false);
    }
  }

  /**
   * Picks the column set with a market-maker name column when hasMarketMakers is true.
   */
  private TableColumnInfo[] columnInfos(boolean ask) {
    if (hasMarketMakers()) return ask ? Columns.OrderBook.ALL_ASK_MM : Columns.OrderBook.ALL_BID_MM;
    else return ask ? Columns.OrderBook.ALL_ASK : Columns.OrderBook.ALL_BID;
  }

  /**
   * Decides both which column set is used and whether bookUpdate and layoutRows may expand levels
   * into per-order rows.
   */
  private boolean hasMarketMakers() {
    return ServiceHome.hasVolumeData((MWInstrument)null);
  }

  /**
   * Applies saved column layout after restoring the row format and row height. Nothing happens for
   * missing or unreadable JSON. Widths are not bound, and each column's maximum is pinned to its
   * restored width.
   */
  private void restoreTable(TableView table, boolean ask, JSONObject json) {
    if (json == null) return;
    updateRowFormat();
    if (settings.isFixedRowHeightEnabled()) table.setFixedCellSize(settings.getFixedRowHeight());
    else table.setFixedCellSize(-1);
    TableConfig config = createTableConfig(json, columnInfos(ask));
    if (config == null) return;
    config.setBindWidth(false);
    config.configure(table, this);
    for(Object o: table.getColumns()) {
      TableColumn col = (TableColumn)o;
      col.setMaxWidth(col.getWidth());
      col.setSortable(false);
    }
  }

  /**
   * A null format is used when no font is set and striping is on. Any other combination gets a
   * RowFormat carrying the font and the stripe flag.
   */
  private void updateRowFormat() {
    final Font font = (Font)settings.get("tableFont");
    if (font == null && settings.isStripe()) rowFormat = null;
    else rowFormat = new RowFormat(font, settings.isStripe());
  }

  @Override
  public RowFormat getFormat(TableRow row) {
    return rowFormat;
  }

  @Override
  public boolean isStripe() {
    return settings.isStripe();
  }

  @Override
  public Ticker getTicker() {
    return ticker;
  }

  /**
   * Returns the selected account, else the first account the selector offers, else null. After
   * destroy it always returns null.
   */
  @Override
  public Account getAccount() {
    if (destroyed) return null;
    final Account a = accountSelector.getSelectedAccount();
    if (a != null) return a;
    final ObservableList accounts = accountSelector.getItems();
    if (accounts.size() > 0) return (Account)accounts.get(0);
    return null;
  }

  /**
   * Ignores a node that is already registered, so enableFields handles each node once.
   */
  @Override
  public void addManagedNode(Node node) {
    if (!managedNodes.contains(node)) managedNodes.add(node);
  }

  @Override
  public ChartView getOwner() {
    return owner;
  }

  @Override
  public float getQuantity() {
    return quantityProperty.get();
  }

  @Override
  public Enums.TIF getTif() {
    return (Enums.TIF)tifProperty.get();
  }

  @Override
  public ExitStrategy getExitStrategy() {
    return (ExitStrategy)exitStrategyProperty.getValue();
  }

  @Override
  public ObjectProperty getExitStrategyProperty() {
    return exitStrategyProperty;
  }

  @Override
  public FloatProperty quantityProperty() {
    return quantityProperty;
  }

  @Override
  public BooleanProperty getStrategyEnabledProperty() {
    return strategyEnabled;
  }

  @Override
  public ObjectProperty getTifProperty() {
    return tifProperty;
  }

  @Override
  public ObjectProperty getSelectedOrderProperty() {
    return selectedOrderProperty;
  }

  @Override
  public FloatProperty getPositionProperty() {
    return positionProperty;
  }

  @Override
  public BooleanProperty getEnabledProperty() {
    return enabledProperty;
  }

  @Override
  public FloatProperty getAvgPriceProperty() {
    return avgPriceProperty;
  }

  @Override
  public DoubleProperty getPlProperty() {
    return plProperty;
  }

  @Override
  public FloatProperty getPriceMoveProperty() {
    return priceMoveProperty;
  }

  @Override
  public ObjectProperty getTickerProperty() {
    return tickerProperty;
  }

  public ObjectProperty getInstrumentProperty() {
    return instrumentProperty;
  }

  @Override
  public ObjectProperty getInstrumentOverrideProperty() {
    return instrumentOverride;
  }

  /**
   * An embedded panel trades on whatever ticker the chart has active, and a standalone one uses
   * its own.
   */
  @Override
  public Ticker getActiveTicker() {
    if (owner != null) return owner.getActiveTicker();
    return getTicker();
  }

  @Override
  public ObjectProperty getAccountProperty() {
    return accountProperty;
  }

  public OrderBookSettings getOrderBookSettings() {
    return settings;
  }

  /**
   * Quantity used when nothing is saved: the instrument's default, or 0 with no instrument.
   */
  private float getDefaultQuantity() {
    final MWInstrument t = getInstrument();
    return t == null ? 0 : t.getDefaultQuantity();
  }

  void showPreferences() {
    app.dialog.SettingsDialog d = new app.dialog.SettingsDialog(this);
    d.show();
  }

  /**
   * True only when the ticker is an InstrumentImpl that is in replay.
   */
  private boolean isReplay2() {
    return ticker != null && ticker instanceof InstrumentImpl && ((InstrumentImpl) ticker).isReplay();
  }

  /**
   * Writes a temporary stylesheet that draws cell borders in CSS order top, right, bottom, left.
   * For example, gridV 1 and gridH 0 give "0 1 0 0", a right border only. The style class is
   * removed before it is added, so it is present exactly once. Write errors are printed and the
   * grid is left off.
   */
  void updateGridStyle() {
    if (settings.isGrid()) {
      try {
        gridStyleFile = File.createTempFile("TV_TmpGridStyle", ".css");
        gridStyleFile.deleteOnExit();
        PrintWriter w = new PrintWriter(gridStyleFile);
        String s = ".tmp-grid-style .table-cell {";
        s += " -fx-border-width: 0 " + settings.getGridV() + " " + settings.getGridH() + " 0;";
        s += " -fx-border-color: " + UIUtil.toCssColor(settings.getGridColor()) + ";";
        s += " }";
        w.println(s);
        w.flush();
        w.close();
        getStylesheets().add(gridStyleFile.toURI().toString());
        this.getStyleClass().remove("tmp-grid-style");
        this.getStyleClass().add("tmp-grid-style");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if (gridStyleFile != null) {
      getStylesheets().remove(gridStyleFile.toURI().toString());
      this.getStyleClass().remove("tmp-grid-style");
      gridStyleFile = null;
    }
  }

  /**
   * Tears down in one pass. Setting destroyed first makes concurrent listeners and tasks return
   * early while references are released. The global registrations from the constructor are
   * removed, and owned widgets are destroyed before their fields are set to null.
   */
  @Override
  public void destroy() {
    // A second call does nothing.
    if (destroyed) return;
    destroyed = true;
    for(Node n: managedNodes) UIUtil.dispose(n);
    settings.destroy();
    if (scrollBar != null) scrollBar.valueProperty().removeListener(sliderListener);
    AppSettings.removeListener(this);
    ExitStrategy.removeListener(refreshListener);
    disposeNode(askTable);
    disposeNode(bidTable);
    if (askTable != null && askTable.getItems() != null) askTable.getItems().removeListener(rowsListener);
    if (bidTable != null && bidTable.getItems() != null) bidTable.getItems().removeListener(rowsListener);
    rowsListener = null;
    askTableRows.clear();
    askTableRows = null;
    bidTableRows.clear();
    bidTableRows = null;
    disposeNode(this);
    disposeNode(tablesPane);
    instrumentProperty.unbind();
    instrumentOverride.removeListener(instrumentChangeListener);
    instrumentOverride.unbind();
    if (accountPicker != null) {
      accountPicker.getInstrumentProperty().unbindBidirectional(instrumentProperty);
      accountPicker.destroy();
    }
    // The depth listener is removed from the live ticker of the current ticker's instrument, along
    // with the replay listener.
    if (ticker != null) {
      if (ticker instanceof InstrumentImpl) ((InstrumentImpl)ticker).replayProperty().removeListener(replayChangeListener);
      final LiveTicker t = LiveTicker.get(ticker.getInstrument());
      if (t != null) t.removeDepthListener(this);
    }
    accountSelector.getAccountProperty().unbindBidirectional(accountProperty);
    accountSelector.getAccountProperty().removeListener(accountChangeListener);
    accountSelector.destroy();
    PositionDirectory.removePLListener(plListener);
    quickTradePanel.destroy();
    orderEntryBar.destroy();
    PositionDirectory.removeListener(this);
    ServiceHome.removeConnectionListener(realTimeListener);
    OrderDirectory.removeListener(ordersListener);
    if (depthTotals != null) depthTotals.destroy();
    if (bidTotalsPane != null) bidTotalsPane.destroy();
    if (askTotalsPane != null) askTotalsPane.destroy();
    cursorSource.unbind();
    qsEnabled.unbind();
    tickerProperty.unbind();
    tbEnabled.unbind();
    accountPicker = null;
    depthTotals = null;
    bidTotalsPane = null;
    askTotalsPane = null;
    owner = null;
    accountSelector = null;
    quickTradePanel = null;
    orderEntryBar = null;
    depthSnapshot = null;
    if (plPane != null) plPane.destroy();
    plPane = null;
    if (positionPane != null) positionPane.destroy();
    positionPane = null;
    if (spreadPane != null) spreadPane.destroy();
    spreadPane = null;
    bidTable = null;
    askTable = null;
  }

  public Enums.OrderExpiry getOrderExpiry() {
    return (Enums.OrderExpiry)settings.get("orderExpiry");
  }

  /**
   * Detaches the replay listener and the depth listener, and does nothing for null.
   */
  private void unsubscribeTicker(Ticker t) {
    if (t == null) return;
    if (t instanceof InstrumentImpl) ((InstrumentImpl)t).replayProperty().removeListener(replayChangeListener);
    LiveTicker.get(t.getInstrument()).removeDepthListener(this);
  }

  /**
   * Attaches the replay and depth listeners and stores the live ticker's current book as the
   * snapshot. When the instrument supports level 1 prices, the volume profile is computed on a
   * background thread.
   */
  private void subscribeTicker(Ticker t) {
    if (t == null) return;
    if (t instanceof InstrumentImpl) ((InstrumentImpl)t).replayProperty().addListener(replayChangeListener);
    final LiveTicker lt = LiveTicker.get(t.getInstrument());
    lt.addDepthListener(this);
    depthSnapshot = lt.getDepthBook();
    if (lt.getInstrument().isLevel1PriceSupported()) AsyncRunner.execute(() -> lt.calcVolumeProfile());
  }

  /**
   * Restores the settings first, because the tables, time in force, quantity and exit strategy
   * below are all read from them. The grid and layout are refreshed last so they reflect
   * everything restored.
   */
  @Override
  public void fromJSON(JSONObject json) {
    settings.fromJSON(json);
    restoreTable(bidTable, false, (JSONObject)settings.get("bidTable"));
    restoreTable(askTable, true, (JSONObject)settings.get("askTable"));
    // An account id that no longer resolves, such as one not connected right now, is kept rather
    // than dropped.
    String accountID = json.str("accountID");
    if (!Util.isEmpty(accountID) && ServiceHome.findAccount(accountID) != null) {
      accountSelector.setAccount(ServiceHome.findAccount(accountID));
    }
    else if (!Util.isEmpty(accountID)) keptAccountId = accountID;
    final MWInstrument t = getInstrument();
    if (settings.has("tif")) tifProperty.set((Enums.TIF)settings.get("tif", (t == null ? Enums.TIF.GTC : t.getDefaultTIF())));
    // A saved quantity of 0 means none was chosen, so the instrument default is used.
    float defaultQty = (Float)settings.get("quantity");
    if (defaultQty == 0) defaultQty = getDefaultQuantity();
    quantityProperty.set(defaultQty);
    if (settings.has("exitStrategy")) exitStrategyProperty.set(ExitStrategy.getById((String)settings.get("exitStrategy")));
    // The strategy switch follows whether a strategy was actually restored, so an unknown id
    // leaves it off.
    strategyEnabled.set(exitStrategyProperty.get() != null);
    updateGridStyle();
    refreshLayout();
  }

  /**
   * Stores each table's current column layout in settings, where restoreTable reads it back.
   * Errors are printed and nothing is stored.
   */
  public void saveTables() {
    try {
      settings.set("bidTable", new JSONObject(getTableJSON(bidTable)));
      settings.set("askTable", new JSONObject(getTableJSON(askTable)));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reapplies everything that depends on settings (top, totals panes, bottom and rows) in one
   * FX-thread pass.
   */
  void refreshLayout() {
    UIUtil.runOnFxThread(() -> {
      updateTop();
      bidPane.setBottom(settings.is("totals") ? bidTotalsPane : null);
      askPane.setBottom(settings.is("totals") ? askTotalsPane : null);
      rebuildBottom();
      rebuildRows();
    });
  }

  /**
   * Saves the tables first so the stored layout is current, then appends the account id. The kept
   * id is used when no account resolves.
   */
  @Override
  public List getNVPs() {
    saveTables();
    List nvps = settings.getNVPs();
    Util.add(nvps, new String[]{formatNVP("accountID", getAccountId() == null ? keptAccountId : getAccountId())});
    return nvps;
  }

  public MWInstrument getInstrument() {
    return currentInstrument;
  }

  public void setInstrument(MWInstrument instrument) {
    instrumentProperty.set(instrument);
  }

  /**
   * Without an account this falls back to the service's default account id for the instrument,
   * which may be empty.
   */
  public String getAccountId() {
    Account a = getAccount();
    if (a != null) return a.getAccountID();
    else return ServiceHome.getDefaultAccountId(getInstrument());
  }

  public BooleanProperty getTbEnabledProperty() {
    return tbEnabled;
  }

  public BooleanProperty getQsEnabledProperty() {
    return qsEnabled;
  }

  public boolean isDepthEnabled() {
    return depthEnabled.get();
  }

  public void setDepthEnabled(boolean on) {
    depthEnabled.set(on);
  }

  public BooleanProperty getDepthEnabledProperty() {
    return depthEnabled;
  }

  /** The size as written (0.01912, not the float's 0.0191199988...), to be summed. */
  private static double asWritten(float size) {
    return Double.parseDouble(Float.toString(size));
  }

  /**
   * Rejects books with no ticker or after destroy. In replay it only stores the book. Otherwise,
   * once per update interval, it records both sides' levels, maxima and totals, then queues a
   * layout instead of drawing at once.
   */
  @Override
  public void bookUpdate(final DepthBook book) {
    if (book == null || ticker == null || destroyed) return;
    if (ticker.isReplay()) {
      depthSnapshot = book;
      return;
    }
    // Throttle updates to the configured interval
    long ts = System.currentTimeMillis()/settings.getUpdateInterval()*settings.getUpdateInterval();
    // The time is rounded down to a bucket of the interval, which must be positive since it
    // divides. With an interval of 250 and a clock of 10130, the bucket is 10000: a book after one
    // accepted at 10000 is dropped, while one after 9750 passes. A dropped book is not kept as the
    // snapshot.
    if (lastUpdateTime > ts - settings.getUpdateInterval()) return;
    lastUpdateTime = ts;
    depthSnapshot = book;
    final List<DepthLevel> bids = book.getBids();
    final List<DepthLevel> asks = book.getAsks();
    // With market makers expanded, the size maximum comes from single orders, falling back to the
    // level size for levels with no order list.
    final boolean mm = settings.isExpandMMs() && hasMarketMakers();
    float maxBidSize = 0;
    float maxAskSize = 0;
    // Sizes summed as written, in double: a float sum of coin sizes writes its noise (3.2849288 for 3.28493).
    double sumBids = 0;
    // The order-count maximum and the totals still come from whole levels, even in expanded mode.
    double sumAsks = 0;
    int maxBidCount = 0;
    int maxAskCount = 0;
    int bidCount = 0;
    int askCount = 0;
    for (DepthLevel level : bids) {
      int count = level.getOrderCount();
      float size = level.getSize();
      if (mm) {
        List<LevelOrder> orders = level.getOrders();
        if (!orders.isEmpty()) {
          for (final LevelOrder o : orders) {
            if (o.getSize() > maxBidSize) maxBidSize = o.getSize();
          }
        }
        else if (size > maxBidSize) maxBidSize = size;
      }
      else if (size > maxBidSize) maxBidSize = size;
      sumBids += asWritten(size);
      if (count > maxBidCount) maxBidCount = count;
      bidCount += count;
    }
    for (final DepthLevel level : asks) {
      int count = level.getOrderCount();
      float size = level.getSize();
      if (mm) {
        List<LevelOrder> orders = level.getOrders();
        if (!orders.isEmpty()) {
          for (final LevelOrder o : orders) {
            if (o.getSize() > maxAskSize) maxAskSize = o.getSize();
          }
        }
        else if (size > maxAskSize) maxAskSize = size;
      }
      else if (size > maxAskSize) maxAskSize = size;
      sumAsks += asWritten(size);
      if (count > maxAskCount) maxAskCount = count;
      askCount += count;
    }

    bidLevels = bids;
    askLevels = asks;
    bidMaxSize = maxBidSize;
    askMaxSize = maxAskSize;
    askMaxCount = maxAskCount;
    bidMaxCount = maxBidCount;
    // The sums are narrowed to float only here, after adding in double.
    depthTotals.setTotals((float) sumAsks, askCount, (float) sumBids, bidCount);
    depthTotals.fireUpdate();
    scheduleLayout();
  }

  /**
   * Shared by bookUpdate and updateVisibleRange, so a new book or a new scroll position both cause
   * one redraw.
   */
  private void scheduleLayout() {
    // Replaces any pending layout pass so that only the latest one runs
    UIUpdater.postAndReplaceHighPriority(layoutTask);
  }

  /**
   * Fills rows 0 through the last visible index, from the top of each side, with a running total
   * of size. It then sets the scale and fires updates for the visible rows only. Rows past the
   * last visible index keep stale data until a later pass reaches them.
   */
  private void layoutRows() {
    final List rows = askRows;
    final List allRows = bidRows;
    final OrderBookSettings s = this.settings;
    int firstVisible = this.firstVisibleRow;
    int lastVisible = this.lastVisibleRow;
    // Needs a measured range that fits inside the rows built by rebuildRows. After a rebuild with
    // fewer rows, it waits for updateVisibleRange.
    if (rows == null || s == null || lastVisible < 0) return;
    if (ticker == null || lastVisible >= rows.size()) return;
    // The fill loops below write `asks` into allRows (the bid table) and `bids` into rows (the ask
    // table), so each side's levels are handed in under the other side's name.
    final List bids = askLevels, asks = bidLevels;
    // Starts from the whole-book maxima of bookUpdate, and both tables share one scale.
    float maxSize = Math.max(bidMaxSize, askMaxSize);
    int maxCount = Math.max(bidMaxCount, askMaxCount);
    // With the max-visible setting, the scale is rebuilt from rows at or after the first visible
    // index only.
    boolean maxVisible = settings.isMaxVisible();
    if (maxVisible) {
      maxSize = 0;
      maxCount = 0;
    }
    int[] bTs = null, aTs = null;
    List<Color> mm = null;
    boolean mmColors = false;
    // Records each row's price before overwriting, indexed by row, so the pass below can tell
    // which prices moved.
    if (settings.isHighlight()) {
      // Remember the prices shown before this pass
      bTs = new int[lastVisible + 1];
      aTs = new int[lastVisible + 1];
      for (int i = 0; i <= lastVisible; i++) {
        OrderBookRow or = (OrderBookRow)(allRows.get(i));
        OrderBookRow ask = (OrderBookRow)rows.get(i);
        bTs[i] = or.getPriceInt();
        aTs[i] = ask.getPriceInt();
      }
    }

    if (bids != null && asks != null) {
      // In expanded mode a level takes one row per order, so row and level indexes drift apart.
      // rowPos counts rows and index counts levels.
      if (settings.isExpandMMs() && hasMarketMakers()) {
        mm = settings.getMMColors();
        mmColors = settings.isShowMMColors() && !Util.isEmpty(mm);
        OrderBookRow row;
        double sum = 0;
        int rowPos = 0, index = 0, mmPos = 0;
        for (; rowPos <= lastVisible; ) {
          // Rows past the end of the book are cleared, and the loop ends only at the last visible
          // row.
          if (index >= asks.size()) {
            ((OrderBookRow)(allRows.get(rowPos++))).clear();
            continue;
          }
          DepthLevel level = (DepthLevel)asks.get(index);
          index++;
          List<LevelOrder> mmOrders = level.getOrders();
          // A level with no orders fills one row with no order and adds its whole size to the
          // running total.
          if (mmOrders.isEmpty()) {
            if (maxVisible) {
              if (rowPos >= firstVisible) {
                if (level.getSize() > maxSize) maxSize = level.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            ((OrderBookRow)(allRows.get(rowPos++))).setFrom(level, null, (float) (sum += asWritten(level.getSize())));
            continue;
          }
          // Each order gets a row and adds its own size to the running total. Orders past the last
          // visible row are not placed.
          for (LevelOrder o : mmOrders) {
            if (rowPos > lastVisible) break;
            if (maxVisible) {
              if (rowPos >= firstVisible) {
                if (o.getSize() > maxSize) maxSize = o.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            row = (OrderBookRow)(allRows.get(rowPos++));
            row.setFrom(level, o, (float) (sum += asWritten(o.getSize())));
            if (mmColors) row.setBgColor(mm.get(mmPos));
          }
          // The color index moves once per level that has orders and wraps around. With three
          // colors, the fourth such level reuses the first color.
          mmPos++;
          if (mmPos >= mm.size()) mmPos = 0;
        }
        // The counters start over for the other table, so its total and colors begin at its own
        // top row.
        rowPos = 0;
        index = 0;
        mmPos = 0;
        sum = 0;
        for (; rowPos <= lastVisible; ) {
          if (index >= bids.size()) {
            ((OrderBookRow)(rows.get(rowPos++))).clear();
            continue;
          }
          DepthLevel level = (DepthLevel)bids.get(index);
          index++;
          List<LevelOrder> mmOrders = level.getOrders();
          if (mmOrders.isEmpty()) {
            if (maxVisible) {
              if (rowPos >= firstVisible) {
                if (level.getSize() > maxSize) maxSize = level.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            ((OrderBookRow)(rows.get(rowPos++))).setFrom(level, null, (float) (sum += asWritten(level.getSize())));
            continue;
          }
          for (LevelOrder o : mmOrders) {
            if (rowPos > lastVisible) break;
            if (maxVisible) {
              if (rowPos >= firstVisible) {
                if (o.getSize() > maxSize) maxSize = o.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            row = (OrderBookRow)(rows.get(rowPos++));
            row.setFrom(level, o, (float) (sum += asWritten(o.getSize())));
            if (mmColors) row.setBgColor(mm.get(mmPos));
          }
          mmPos++;
          if (mmPos >= mm.size()) mmPos = 0;
        }
      }
      else {
        // One row per level on each side, filled in the same loop. For example, sizes 2, 3 and 5
        // give running totals of 2, 5 and 10.
        double sumA = 0, sumB = 0;
        for (int index = 0; index <= lastVisible; index++) {
          if (index >= asks.size())
            ((OrderBookRow)(allRows.get(index))).clear();
          else {
            DepthLevel level = (DepthLevel)asks.get(index);
            if (maxVisible) {
              if (index >= firstVisible) {
                if (level.getSize() > maxSize) maxSize = level.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            ((OrderBookRow)(allRows.get(index))).setFrom(level, null, (float) (sumA += asWritten(level.getSize())));
          }
          if (index >= bids.size())
            ((OrderBookRow)(rows.get(index))).clear();
          else {
            DepthLevel level = (DepthLevel)bids.get(index);
            if (maxVisible) {
              if (index >= firstVisible) {
                if (level.getSize() > maxSize) maxSize = level.getSize();
                if (level.getOrderCount() > maxCount) maxCount = level.getOrderCount();
              }
            }
            ((OrderBookRow)(rows.get(index))).setFrom(level, null, (float) (sumB += asWritten(level.getSize())));
          }
        }
      }
      // The configured maximum only lowers the scale. The fixed maximum, when enabled, replaces it
      // outright.
      if (settings.isMaxSizeEnabled() && settings.getMaxSize() < maxSize) {
        maxSize = settings.getMaxSize();
      }
      if (settings.isFixedMaxSizeEnabled()) {
        maxSize = settings.getFixedMaxSize();
      }
      if (settings.isHighlight()) {
        // Highlight rows whose price was not shown at the same place before this pass
        OrderBookRow row;
        int bT = 0, aT = 0;
        for (int index = 0; index <= lastVisible; index++) {
          row = (OrderBookRow)(allRows.get(index));
          int price = row.getPriceInt();
          // Walks the old prices with a cursor, for a side whose old prices fall down the rows. An
          // equal price clears the highlight and advances. A lower price scans ahead: an equal
          // match clears, and the first older price below it highlights. A price above the cursor,
          // or one met after the old list is used up, highlights.
          if (bT < bTs.length && price <= bTs[bT]) {
            if (price == bTs[bT]) {
              bT++;
              row.clearHighlight();
            }
            else {
              for (int j = bT + 1; j <= lastVisible; j++) {
                if (price == bTs[j]) {
                  bT = j;
                  row.clearHighlight();
                  break;
                }
                if (price > bTs[j]) {
                  bT = j;
                  row.highlight();
                  break;
                }
              }
            }
          }
          else row.highlight();
          // The ask table is checked the same way, with comparisons reversed, for prices that rise
          // down the rows.
          row = (OrderBookRow)(rows.get(index));
          price = row.getPriceInt();
          if (aT < aTs.length && price >= aTs[aT]) {
            if (price == aTs[aT]) {
              aT++;
              row.clearHighlight();
            }
            else {
              for (int j = aT + 1; j <= lastVisible; j++) {
                if (price == aTs[j]) {
                  aT = j;
                  row.clearHighlight();
                  break;
                }
                if (price < aTs[j]) {
                  aT = j;
                  row.highlight();
                  break;
                }
              }
            }
          }
          else row.highlight();
        }
      }
    }

    // Only visible rows receive the shared scale and fire updates, which keeps each pass to what
    // is on screen.
    for (int index = firstVisible; index <= lastVisible; index++) {
      OrderBookRow bid = (OrderBookRow)(allRows.get(index));
      OrderBookRow ask = (OrderBookRow)rows.get(index);
      bid.setMaxSize(maxSize);
      ask.setMaxSize(maxSize);
      bid.setMaxCount(maxCount);
      ask.setMaxCount(maxCount);
      bid.fireUpdates();
      ask.fireUpdates();
    }
  }

  /**
   * Each position event is ignored unless it concerns this panel's account and instrument (or
   * override). An opening already closed is ignored as well.
   */
  @Override
  public void onPositionOpened(Position p) {
    if (isForeignPosition(p) || p.isClosed()) return;
    scheduleRefresh();
  }

  @Override
  public void onPositionClosed(Position p) {
    if (isForeignPosition(p)) return;
    scheduleRefresh();
  }

  @Override
  public void onPositionUpdated(Position p) {
    if (isForeignPosition(p)) return;
    scheduleRefresh();
  }

  @Override
  public void onPositionRemoved(Position p) {
    if (isForeignPosition(p)) return;
    scheduleRefresh();
  }

  /**
   * Refreshes the readouts and the button states on the FX thread, since position events may come
   * from other threads.
   */
  private void scheduleRefresh() {
    UIUtil.runOnFxThread(() -> {
      refreshValues();
      enableFields();
    });
  }

  /**
   * Replaces both tables' items with maxRows new rows per side. It needs a ticker, and does
   * nothing without one. Outside replay it refills them at once from the last book, which must
   * pass bookUpdate's throttle.
   */
  private void rebuildRows() {
    if (ticker == null) return;
    int maxRows = settings.getMaxRows();
    final List<OrderBookRow> askRows = new ArrayList<>(), bidRows = new ArrayList<>();
    for(int i = 0; i < maxRows; i++) {
      askRows.add(new OrderBookRow(this, ticker, true));
      bidRows.add(new OrderBookRow(this, ticker, false));
    }
    this.bidRows = bidRows;
    bidTable.getItems().setAll(this.bidRows);
    this.askRows = askRows;
    askTable.getItems().setAll(this.askRows);
    if (depthSnapshot != null && !isReplay2()) bookUpdate(depthSnapshot);
  }

  private boolean canTrade() {
    if (!FeatureAccess.isTradingEnabled()) return false;
    return true;
  }

  /**
   * Maps the keys stored in the "buttons" setting to buttons. An unknown key gives null.
   */
  Button getButtonByKey(String key) {
    switch (key) {
      case "cancelAll": return cancelAllButton;
      case "flatten": return flattenButton;
      case "flattenAll": return flattenAllButton;
      case "reverse": return reverseButton;
      case "buyMkt": return buyMktButton;
      case "sellMkt": return sellMktButton;
      case "buyBid": return buyBidButton;
      case "sellAsk": return sellAskButton;
      case "breakEven": return breakEvenButton;
      default: return null;
    }
  }

  /**
   * Toolbar only, quick-size bar only, both stacked with the toolbar on top, or nothing.
   */
  private void updateTop() {
    final boolean tb = settings.is("tb");
    final boolean qs = settings.is("qs");
    if (tb && !qs) setTop(toolBar);
    else if (qs && !tb) setTop(quickTradePanel);
    else if (tb && qs) setTop(new VBox(toolBar, quickTradePanel));
    else setTop(null);
  }

  /**
   * Classic layout: an info row, then an optional flow of buttons, then optional exit strategies.
   * The trade-panel layout instead builds configured widgets and clears exit strategy and time in
   * force when no widget offers them.
   */
  private void rebuildBottom() {
    if(!FeatureAccess.isTradePanelLayout()) {
      double w = getWidth();
      HBox row;
      int minWidth = 400;
      if (positionPane == null) positionPane = new PositionPane(this);
      if (plPane == null) plPane = new PlPane(this);
      if (spreadPane == null) spreadPane = new SpreadPane(this);
      // The width threshold is 400, minus 50 without the spread and 100 without P&L. At 250 wide
      // with both hidden, the account selector stays in the info row. At 200 it moves to the front
      // of the button flow.
      if (!settings.is("showSpread")) minWidth -= 50;
      if (!settings.is("showPl")) minWidth -= 100;
      if (w < minWidth) row = createRow(new Node[]{positionPane, plPane, spreadPane});
      else row = createRow(new Node[]{accountSelector, positionPane, plPane, spreadPane});
      if (!settings.is("showSpread")) row.getChildren().remove(spreadPane);
      if (!settings.is("showPl")) row.getChildren().remove(plPane);
      row.setAlignment(Pos.CENTER);
      row.setPadding(insets(3, 0, 3, 0));
      List<Node> buttons = new ArrayList<>();
      if (w < minWidth) buttons.add(accountSelector);
      if (settings.is("showButtons")) {
        List<String> bs = (List<String>)settings.get("buttons");
        for (String b : bs) buttons.add(getButtonByKey(b));
      }
      // With the toolbar hidden, preferences stay reachable: the button goes in the flow, or into
      // the info row when the flow would be empty.
      if (!settings.is("tb")) {
        if (buttons.isEmpty()) row.getChildren().add(preferencesButton);
        else buttons.add(preferencesButton);
      }
      List bottom = Util.list(new Node[]{row});
      if (!Util.isEmpty(buttons)) {
        FlowPane bpane = new FlowPane(5, 5, buttons.toArray(new Node[0]));
        bpane.setPadding(insets(2, 5, 2, 5));
        bpane.setAlignment(Pos.CENTER);
        bottom.add(bpane);
      }
      if (settings.is("showExitStrategies")) bottom.add(exitStrategyPanel);
      setBottom(new VBox((Node[])bottom.toArray(new Node[0])));
    }
    else {
      // Existing managed nodes are disposed and cleared before new widgets are created, so
      // enableFields sees only the current ones.
      BottomPanelConfig config = (BottomPanelConfig)settings.get("bottomPanel");
      VBox bottom = new VBox();
      boolean hasES = false;
      boolean hasTIF = false;
      if (settings.is("bottomPanelEnabled")) {
        for (Node node : managedNodes) UIUtil.dispose(node);
        managedNodes.clear();
        for (PanelWidget w : (List<PanelWidget>)config.getWidgets()) {
          if (w.isType(Enums.TPWidget.EXIT_STRATEGY)) hasES = true;
          if (w.isType(Enums.TPWidget.TIF_CHOOSER)) hasTIF = true;
          Node n = w.createNode(this);
          if (n != null) bottom.getChildren().add(n);
        }
        BorderPane.setMargin(bottom, insets(0, 0, 2, 0));
      }
      // Without an exit-strategy widget, no strategy stays active that the user cannot see.
      if (!hasES) {
        settings.set("exitStrategy", null);
        exitStrategyProperty.set(null);
        strategyEnabled.set(false);
      }
      if (!hasTIF) {
        settings.set("tif", null);
      }
      setBottom(bottom);
      enableFields();
    }
  }

  /**
   * Reads average price, position, P&L and price movement from the position directory. It does
   * nothing with no instrument, with an empty account id, or after destroy.
   */
  private void refreshValues() {
    if (destroyed) return;
    MWInstrument t = getInstrument();
    String account = getAccountId();
    if (t == null || Util.isEmpty(account)) return;
    avgPriceProperty.set(PositionDirectory.getAvgPrice(t, getAccount()));
    positionProperty.set(PositionDirectory.getPosition(t, getAccount()));
    plProperty.set(PositionDirectory.getPL(t, account));
    priceMoveProperty.set(PositionDirectory.getPriceMovement(getActiveTicker(), getAccount()));
  }

  /**
   * True means the event is ignored: a null position, a destroyed panel, no account id, or a
   * different instrument or account.
   */
  private boolean isForeignPosition(Position p) {
    if (p == null || destroyed) return true;
    final String accountID = getAccountId();
    if (Util.isEmpty(accountID)) return true;
    if (isCurrentInstrument(p.getInstrument()) && Util.compare(p.getAccountID(), accountID)) return false;
    return true;
  }

  /**
   * Compares by identity against both the panel's instrument and the override.
   */
  private boolean isCurrentInstrument(MWInstrument t) {
    if (t == getInstrument()) return true;
    if (t == instrumentOverride.get()) return true;
    return false;
  }

  /**
   * Sets every order button from trading access, the position and this account's open orders. It
   * then updates managed widgets: all are disabled when the panel is, a node with a
   * "DISABLE_ACTION" handler decides for itself, and others are re-enabled.
   */
  @Override
  public void enableFields() {
    if (destroyed) return;
    buyMktButton.setDisable(!canTrade());
    breakEvenButton.setDisable(!canTrade());
    sellMktButton.setDisable(!canTrade());
    buyBidButton.setDisable(!canTrade());
    sellAskButton.setDisable(!canTrade());
    // Cancel All needs at least one order for this instrument and account, Flatten and Reverse
    // need a nonzero position, and Flatten All needs either one.
    cancelAllButton.setDisable(!canTrade() || Util.isEmpty(OrderCommands.getOrders(getInstrument(), getAccount(), false)));
    float pos = PositionDirectory.getPosition(getInstrument(), getAccount());
    flattenButton.setDisable(!canTrade() || pos == 0);
    flattenAllButton.setDisable(!canTrade() || (pos == 0 && Util.isEmpty(OrderCommands.getOrders(getInstrument(), getAccount(), false))));
    reverseButton.setDisable(!canTrade() || pos == 0);

    boolean disable = isDisable();
    MWOrder order = (MWOrder)selectedOrderProperty.get();
    boolean hasOrders = false;
    MWInstrument t = getInstrument();
    if (t != null) {
      List orders = OrderDirectory.getOpenOrders(t);
      Account a = getAccount();
      // For a replay account, only that account's open orders count. The loop runs over a copy, so
      // removing from the list does not disturb it.
      if (a != null && a.isReplay()) {
        for (MWOrder o : new ArrayList<MWOrder>(orders)) {
          if (o.getAccount() != a) orders.remove(o);
        }
      }
      hasOrders = !Util.isEmpty(orders);
    }
    // Entry-button widgets that are disabled follow the enabled property of the trade context
    // stored with them.
    for(Node node: managedNodes) {
      if (disable) {
        node.setDisable(true);
        continue;
      }
      ObservableMap map = node.getProperties();
      DisableHandler dh = (DisableHandler)map.get("DISABLE_ACTION");
      if (dh != null) {
        dh.onDisable(node, order, pos, hasOrders);
        continue;
      }
      try {
        if (node.isDisable()) {
          Enums.TPWidget wt = (Enums.TPWidget)map.get("WIDGET_TYPE");
          if (wt != null && wt.isEntryButton()) {
            node.setDisable(!((TradeContext)map.get("TRADE_CONTEXT")).getEnabledProperty().get());
          }
          else node.setDisable(false);
        }
      }
      catch(Exception ex) {
        // Exceptions whose message starts with "Spinner.disable" are ignored. Any others print the
        // node class and the stack trace, and the loop goes on.
        if (ex.getMessage() == null || !ex.getMessage().startsWith("Spinner.disable")) {
          System.err.println(node.getClass().getName());
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Moves the P&L listener to the current account and instrument, or leaves none when either is
   * missing. It then refreshes the readouts and buttons later on the FX thread.
   */
  private void resubscribe() {
    PositionDirectory.removePLListener(plListener);
    Account a1 = getAccount();
    MWInstrument i1 = getInstrument();
    if (a1 != null && i1 != null) PositionDirectory.addPLListener(i1, a1.getAccountID(), plListener);
    UIUtil.runLater(() -> {
      refreshValues();
      enableFields();
    });
  }

  /**
   * Only a theme change is handled: the tables are disposed, then values, layout and rows are
   * rebuilt and refilled from the last book.
   */
  @Override
  public void updated(Enums.ConfigOption option) {
    if (option == Enums.ConfigOption.THEMES)
      UIUtil.runLater(() -> {
        disposeNode(askTable);
        disposeNode(bidTable);
        refreshValues();
        refreshLayout();
        bookUpdate(depthSnapshot);
      });
  }

  /**
   * Only a standalone panel has a picker to focus.
   */
  public void focusAccount() {
    UIUtil.runLater(() -> {
      if (accountPicker != null) accountPicker.requestFocus();
    });
  }

  // Scrolling over the tables changes the fixed row height
  EventHandler scrollHandler = new EventHandler() {
    // Only zoom scrolls are handled. One notch changes the row height by one pixel, within 12 to
    // 99. With fixed height off and measured rows at 24, a notch up stores 25 and turns fixed
    // height on, and the settings listener then applies it to both tables.
    @Override
    public void handle(Event ev) {
      ScrollEvent e = (ScrollEvent)ev;
      if (!UIUtil.isZoomScroll(e)) return;
      e.consume();
      int dir = 0;
      if (e.getDeltaY() > 0) dir = 1;
      else if (e.getDeltaY() < 0) dir = -1;
      if (dir == 0) return;
      int rowHeight = settings.getFixedRowHeight();

      if (!settings.isFixedRowHeightEnabled()) rowHeight = UIUtil.getRowHeight(bidTable);
      rowHeight += dir;
      if (rowHeight < 12 || rowHeight >= 100) return;
      settings.set("fixedRowHeight", rowHeight);
      if (!settings.isFixedRowHeightEnabled()) settings.set("fixedRowHeightEnabled", true);
    }
  };

  // Determines the range of row indexes currently visible in the tables
  void updateVisibleRange() {
    // A row counts as visible when it has an item, a parent and visibility, and its bounds overlap
    // the area from 0 to the table height minus the header height. Nothing is measured until the
    // header height is positive.
    int first = Integer.MAX_VALUE;
    int last = -1;
    TableView table = askTable;
    if (table == null) return;
    double bottom;
    double headerHeight = getHeaderHeight();
    if (headerHeight <= 0) return;
    bottom = table.getHeight() - headerHeight;
    // Rows are recycled and several may hold the same index, so the larger set is scanned and only
    // the lowest and highest indexes are kept.
    for (TableRow row : bidTableRows.size() > askTableRows.size() ? bidTableRows : askTableRows) {
      if (row.getItem() == null || row.getParent() == null || !row.isVisible()) continue;
      Bounds b = row.getBoundsInParent();
      if (b.getMaxY() < 0) continue;
      if (b.getMinY() > bottom) continue;
      final int index = row.getIndex();
      if (index < first) first = index;
      if (index > last) last = index;
    }

    firstVisibleRow = first;
    lastVisibleRow = last;
    scheduleLayout();
  }

  /**
   * Returns the cached value once one is known. Otherwise it measures the header background, which
   * returns -1 before it exists. A height of 5 or less is returned without caching, so it is
   * measured again on the next call.
   */
  private double getHeaderHeight() {
    if (rowHeight > 0) return rowHeight;
    TableView t = askTable;
    if (t == null) return -1;
    Node info = t.lookup(".column-header-background");
    if (info == null) return -1;
    double h = info.getBoundsInLocal().getHeight();
    if (h <= 5) return h;
    rowHeight = h;
    return rowHeight;
  }

  @Override
  public Settings getSettings() {
    return getOrderBookSettings();
  }

}
