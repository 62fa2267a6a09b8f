/*
 * Holds the application's settings as static fields, so all code reads and writes one shared state
 * without creating an instance. Fields start at their declared defaults, and resetDefaults puts
 * them back to those values. It also rebuilds the bar size lists and the default toolbar lists,
 * whose contents depend on which features FeatureAccess reports as enabled. Reset then finishes by
 * rebuilding the default map through initDefaultMap. During reset, collections are cleared in
 * place, while settings beans such as DockSettings or QuoteSettings are replaced by new instances.
 */
package com.melsanex.platform.common;

import guide.SettingsBundle;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javafx.geometry.Dimension2D;

/**
 * Application level settings.
 */
public class AppSettings implements TickerCanvas
{
  /**
   * Public key string that other code can use to look up connection data; nothing in this class
   * reads it.
   */
  public static final String CONNECTION_KEY = "connection";
  /** Key used to indicate that the trial period has expired. */
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  /**
   * Name, label and file of the loaded settings; none has an initializer, and resetDefaults sets
   * all three back to null.
   */
  private static String settingsName;
  private static String settingsLabel;
  private static File settingsFile;
  /**
   * Raw, untyped maps and list shared by the whole application; resetDefaults empties them with
   * clear() rather than replacing them, so anyone holding a reference keeps the same object.
   */
  private static Map valueMap = new HashMap<>();
  private static Map objectMap = new HashMap<>();
  private static List itemList = new ArrayList<>();
  /**
   * The three delays start at 2000, and resetDefaults restores the same value; if you change a
   * default here, change it in resetDefaults too, or a reset will give a different value than a
   * fresh start.
   */
  private static int initialDelay = 2000;
  private static int dismissDelay = 2000;
  private static int reshowDelay = 2000;
  /**
   * Plain, Ctrl and Shift wheel actions are held separately, so each modifier can have its own
   * behaviour; their defaults are repeated in resetDefaults.
   */
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction ctrlWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  private static boolean scrollEnabled = true;
  private static boolean invertWheel = false;
  private static boolean wheelZoom = false;
  private static boolean wheelAcceleration = false;
  /**
   * Settings bean created at class load; resetDefaults discards it for a new DockSettings rather
   * than clearing it.
   */
  private static DockSettings dockSettings = new DockSettings();
  private static boolean dockShowIcons = true;
  private static boolean dockShowClose = true;
  private static boolean dockShowTitles = true;
  private static boolean dockShowMenu = true;
  private static Enums.MouseClick selectClick = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick editClick = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean clickToTrade = false;
  private static Enums.OrderCombo primaryOrderCombo = Enums.OrderCombo.LIMIT;
  private static Enums.OrderCombo secondaryOrderCombo = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo tertiaryOrderCombo = Enums.OrderCombo.STOP;
  /**
   * Null means no custom order combo is set, unlike the other three combos, which always start at
   * a value.
   */
  private static Enums.OrderCombo customOrderCombo = null;
  private static boolean confirmOrders = true;
  private static boolean confirmCancel = false;
  private static boolean confirmModify = false;
  /**
   * Base currency code; resetDefaults sets it back to "USD".
   */
  private static String baseCurrency = "USD";
  private static boolean usePips = true;
  private static Enums.Align priceAlign = Enums.Align.RIGHT;
  private static Enums.Align labelAlign = Enums.Align.LEFT;
  private static boolean showOrderLines = true;
  private static boolean showPositionLines = true;
  private static boolean showTradeHistory = true;
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeMarkerSize = Enums.Size.SMALL;
  private static boolean showTradeMarkers = true;
  private static boolean showTradeLabels = false;
  private static boolean showTradeLines = true;
  private static boolean showEntryPrice = true;
  private static boolean showExitPrice = true;
  private static boolean showPnl = true;
  private static boolean showQuantity = true;
  private static boolean showCommission = true;
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean flashQuotes = true;
  private static boolean showQuoteTime = false;
  private static int flashDuration = 300;
  /**
   * Package-private handle to the auto-save task; resetDefaults only drops the reference by
   * setting it to null.
   */
  static ScheduledFuture autoSaveTask = null;
  /**
   * Zero means no refresh time has been recorded; resetDefaults restores 0.
   */
  static long lastRefreshTime = 0L;
  static boolean exportDirFlag = false;
  private static boolean autoBackup = true;
  private static int backupInterval = 30;
  private static boolean backupOnExit = false;
  private static boolean backupDeleteExisting = false;
  private static int repaintDelay = 500;
  private static boolean debugMode = false;
  private static boolean antiAlias = true;
  private static boolean textAntiAlias = true;
  private static int connectTimeout = 2000;
  private static int readTimeout = 5000;
  private static int retryDelay = 500;
  /**
   * Caps of 15 for recent instruments and recent files; both are restored by resetDefaults.
   */
  private static int maxRecentInstruments = 15;
  private static int maxRecentFiles = 15;
  private static boolean showStatusBar = true;
  private static boolean showToolbar = true;
  private static boolean showSidebar = false;
  private static boolean showTabBar = true;
  private static boolean showMenuBar = true;
  private static int maxUndo = 200;
  private static boolean vaExtended = false;
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  /**
   * Settings beans for general, historical-data and alert settings; on reset each gets a fresh
   * instance, and only the back fill URL of the historical-data settings is carried over.
   */
  private static GeneralSettings generalSettings = new GeneralSettings();
  private static HistDataSettings histDataSettings = new HistDataSettings();
  private static AlertSettings alertSettings = new AlertSettings();
  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplateName;
  private static boolean tradeAlertsFlag = false;
  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  private static boolean useDefaultScanner = false;
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static EWSettings ewSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean fullScreen = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  private static boolean compactMode = false;
  private static boolean floatingToolbars = false;
  private static boolean showToolbarLabels = true;
  /**
   * The toolbar item lists have no initializer, so they are null until assigned; resetDefaults
   * points them at the default lists it builds.
   */
  private static List topToolbarItems;
  private static List leftToolbarItems;
  private static List popupToolbarItems;
  private static List floatToolbarItems;
  private static List sideToolbarItems;
  private static List extraToolbarItems;
  /**
   * Default action, tool and extra-action lists; resetDefaults creates them anew on each call, so
   * repeated resets do not pile up duplicate entries.
   */
  private static List defaultToolbarActions;
  private static List defaultToolbarTools;
  private static List defaultExtraActions;
  /**
   * Custom tools and tool groups start as empty lists and are cleared in place on reset.
   */
  private static List customTools = new ArrayList<>();
  private static List toolGroups = new ArrayList<>();
  private static boolean useCustomFont = false;
  private static Font defaultFont = null;
  /**
   * Ticker tape instrument list, cleared in place on reset; the separate instrumentFilter has no
   * initializer and is set to null on reset.
   */
  private static List tickerTapeInstruments = new ArrayList<>();
  private static List instrumentFilter;
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static boolean newsInBrowser = false;
  private static boolean showTooltip = true;
  private static boolean watermarkEnabled = false;
  /**
   * Watermark opacity as a float; 0.75F is restored on reset.
   */
  private static float watermarkAlpha = 0.75F;
  private static File watermarkFile;
  /**
   * Set back to false on reset, together with watermarkFile becoming null.
   */
  private static boolean watermarkLoadFailed = false;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Image backgroundImage = null;

  /**
   * Restores every setting this method touches to its default value. It rebuilds the bar type, bar
   * size and toolbar lists, using FeatureAccess and ServiceHome to decide which optional entries
   * are included, and ends with initDefaultMap. Since the lists are rebuilt from feature checks,
   * the results can differ between calls if those checks change.
   */
  public static void resetDefaults()
  {
    customTableColumns = null;
    initialDelay = 2000;
    dismissDelay = 2000;
    reshowDelay = 2000;
    maxUndo = 200;
    wheelAction = Enums.WheelAction.TIME_SHIFT;
    ctrlWheelAction = Enums.WheelAction.BAR_WIDTH;
    shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
    scrollEnabled = true;
    invertWheel = false;
    wheelZoom = false;
    wheelAcceleration = false;
    dockSettings = new DockSettings();
    dockShowIcons = true;
    dockShowClose = true;
    dockShowTitles = true;
    dockShowMenu = true;
    selectClick = Enums.MouseClick.SINGLE_CLICK;
    editClick = Enums.MouseClick.DOUBLE_CLICK;
    clickToTrade = false;
    primaryOrderCombo = Enums.OrderCombo.LIMIT;
    secondaryOrderCombo = Enums.OrderCombo.MARKET;
    tertiaryOrderCombo = Enums.OrderCombo.STOP;
    customOrderCombo = null;
    confirmOrders = true;
    confirmCancel = false;
    confirmModify = false;
    priceAlign = Enums.Align.RIGHT;
    labelAlign = Enums.Align.LEFT;
    showOrderLines = true;
    showPositionLines = true;
    showTradeHistory = true;
    alertSettings = new AlertSettings();
    tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    tradeMarkerSize = Enums.Size.SMALL;
    showTradeMarkers = true;
    showTradeLabels = false;
    showTradeLines = true;
    showEntryPrice = true;
    showExitPrice = true;
    showPnl = true;
    showQuantity = true;
    showCommission = true;
    quoteSettings = new QuoteSettings();
    flashQuotes = true;
    showQuoteTime = false;
    flashDuration = 300;
    autoSaveTask = null;
    lastRefreshTime = 0L;
    exportDirFlag = false;
    autoBackup = true;
    backupInterval = 30;
    backupOnExit = false;
    backupDeleteExisting = false;
    repaintDelay = 500;
    debugMode = false;
    antiAlias = true;
    textAntiAlias = true;
    connectTimeout = 2000;
    readTimeout = 5000;
    retryDelay = 500;
    maxRecentInstruments = 15;
    maxRecentFiles = 15;
    showStatusBar = true;
    overwriteStudies = true;
    linkTemplates = true;
    confirmOverwriteStudies = true;
    defaultTemplateName = null;
    tradeAlertsFlag = false;
    useDefaultScanner = false;
    templateTitle = Enums.TemplateTitle.NAME_ONLY;
    verticalResize = false;
    toolShowSrcLine = true;
    toolShowRange = true;
    alertSettings = new AlertSettings();
    ewSettings = new EWSettings();
    harmonicSettings = new HarmonicSettings();
    // the back fill URL survives a reset of the historical data settings
    String backFillUrl = (String) histDataSettings.get("backFillURL");
    histDataSettings = new HistDataSettings();
    // The URL is copied back only when Util.isEmpty says it is not empty; otherwise the fresh
    // settings keep their own value.
    if (!Util.isEmpty(backFillUrl)) {
      histDataSettings.set("backFillURL", backFillUrl);
    }
    generalSettings = new GeneralSettings();
    fullScreen = false;
    bottomToolbarEnabled = false;
    bsSelectorEnabled = true;
    compactMode = false;
    floatingToolbars = false;
    showToolbarLabels = true;
    baseCurrency = "USD";
    usePips = true;
    // Shared collections are cleared, not reassigned, so references held elsewhere still point at
    // the same, now empty, objects.
    valueMap.clear();
    objectMap.clear();
    itemList.clear();
    recentFiles.clear();
    useCustomFont = false;
    defaultFont = null;
    tickerTapeInstruments.clear();
    instrumentFilter = null;
    tickerTapeSpeed = Enums.Speed.MEDIUM;
    tickerTapeChangePer = true;
    tickerTapeChange = false;
    tickerTapeEnabled = false;
    newsInBrowser = false;
    showTooltip = true;
    watermarkEnabled = false;
    watermarkLoadFailed = false;
    watermarkAlpha = 0.75F;
    watermarkFile = null;
    watermarkLocation = Enums.Location.BOTTOM_LEFT;
    watermarkDisplay = Enums.WatermarkDisplay.ALL;
    backgroundImage = null;
    lastSaveTime = 0L;
    // Watermark insets become a new all-zero Insets object instead of changing the existing one.
    watermarkInsets = new Insets(0, 0, 0, 0);
    quickSearchAll = true;
    quickSearchAutoComplete = true;
    quickSearchInstruments.clear();
    emailMethod = Enums.EmailMethod.NONE;
    smtpServer = null;
    smtpPort = 25;
    smtpUsername = null;
    smtpPassword = null;
    smtpFrom = null;
    smtpTo = null;
    emailProtocol = null;
    replaySettings = new ReplaySettings();
    dockSettings = new DockSettings();
    showToolbar = true;
    showSidebar = false;
    showTabBar = true;
    showMenuBar = true;
    vaExtended = false;
    vaMethod = Enums.VAMethod.STANDARD;
    domSettings = new DOMSettings();
    orderBookSettings = new OrderBookSettings();
    tsSettings = new TSSettings();
    // Connection info is replaced with a fresh connection.ConnectionInfo2, so earlier connection
    // details do not survive a reset.
    connectionInfo = new connection.ConnectionInfo2();
    optionChainSettings = new OptionChainSettings();
    guideSettings = new SettingsBundle();
    defaultSettings = new defaults.DefaultSettings();
    logMaxEntries = 4000;
    logMaxDays = 15;
    clientAttach = true;
    clientOCO = true;
    autoConnect = true;
    // Clearing file, label and name together leaves no settings file linked to the state after a
    // reset.
    settingsFile = null;
    settingsLabel = null;
    settingsName = null;
    compactPagesFlag = false;
    compactMenubarFlag = false;
    compactToolbar = false;
    compactStatusBar = false;
    compactMenubar = false;
    strategyPanelSettings = new StrategyPanelSettings();
    recentStudies.clear();
    recentStrategies.clear();
    barSizes.clear();
    recentFlags.clear();
    linkMap.clear();
    linkType = Enums.LinkType.INSTRUMENT;
    linkUseDefault = true;
    // The default bar types are three entries, in this order: candlestick, OHLC, line.
    barTypes = Util.list(new Enums.BarType[]{Enums.BarType.CANDLESTICK, Enums.BarType.OHLC, Enums.BarType.LINE});
    // Thirty default bar sizes: 20 built from a single number (1 through 720) come first, followed
    // by 10 LINEAR sizes, which are 1, 2 and 3 DAY, 1 and 2 WEEK, and 1, 2, 3, 4 and 12 MONTH.
    defaultBarSizes = Util.list(new BarSize[]{BarSize.getBarSize(1), BarSize.getBarSize(2), BarSize.getBarSize(3),
        BarSize.getBarSize(4), BarSize.getBarSize(5), BarSize.getBarSize(10), BarSize.getBarSize(15),
        BarSize.getBarSize(20), BarSize.getBarSize(30), BarSize.getBarSize(45), BarSize.getBarSize(60),
        BarSize.getBarSize(90), BarSize.getBarSize(120), BarSize.getBarSize(180), BarSize.getBarSize(240),
        BarSize.getBarSize(300), BarSize.getBarSize(360), BarSize.getBarSize(480), BarSize.getBarSize(600),
        BarSize.getBarSize(720), BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 2),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 3),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 2),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 3),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 4),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 12)});
    // Fifteen selector sizes, all also found in defaultBarSizes: the single-number sizes 1, 5, 10,
    // 15, 20, 30, 45, 60, 120 and 360, plus LINEAR 1 DAY, 1 WEEK, 2 WEEK, 1 MONTH and 3 MONTH.
    barSizeSelector = Util.list(new BarSize[]{BarSize.getBarSize(1), BarSize.getBarSize(5), BarSize.getBarSize(10),
        BarSize.getBarSize(15), BarSize.getBarSize(20), BarSize.getBarSize(30), BarSize.getBarSize(45),
        BarSize.getBarSize(60), BarSize.getBarSize(120), BarSize.getBarSize(360),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 3)});
    // Entries are kept in the order they are added, and TB_SEPARATOR entries go between groups;
    // the first 36 entries, from TB_QUICK_SEARCH to LOCK_STUDIES, are added with no feature check.
    defaultToolbarActions = new ArrayList<>();
    defaultToolbarActions.add(Enums.Action.TB_QUICK_SEARCH);
    defaultToolbarActions.add(Enums.Action.SEARCH_INSTRUMENT);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.NEW_ANALYSIS);
    defaultToolbarActions.add(Enums.Action.SAVE);
    defaultToolbarActions.add(Enums.Action.SAVE_AS);
    defaultToolbarActions.add(Enums.Action.OPEN_ANALYSIS);
    defaultToolbarActions.add(Enums.Action.SAVE_AS_IMAGE);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.UNDO);
    defaultToolbarActions.add(Enums.Action.REDO);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.AUTO_ANALYZE);
    defaultToolbarActions.add(Enums.Action.CREATE_ALERT);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.TB_CHOOSE_TOOL);
    defaultToolbarActions.add(Enums.Action.ZOOM_OUT);
    defaultToolbarActions.add(Enums.Action.TB_CHOOSE_BAR_TYPE);
    defaultToolbarActions.add(Enums.Action.TB_BAR_DATA);
    defaultToolbarActions.add(Enums.Action.SHOW_CROSS_HAIR);
    defaultToolbarActions.add(Enums.Action.LOCK_SCROLL);
    defaultToolbarActions.add(Enums.Action.AUTO_SCALE);
    defaultToolbarActions.add(Enums.Action.TB_LINK_CHART);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.CHANGE_INTERVAL);
    defaultToolbarActions.add(Enums.Action.INCREASE_FONT);
    defaultToolbarActions.add(Enums.Action.DECREASE_FONT);
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.SET_LINE_WIDTH);
    defaultToolbarActions.add(Enums.Action.SET_LINE_DASH);
    defaultToolbarActions.add(Enums.Action.SET_TEXT_COLOR);
    defaultToolbarActions.add(Enums.Action.SET_LINE_COLOR);
    defaultToolbarActions.add(Enums.Action.SET_FILL_COLOR);
    defaultToolbarActions.add(Enums.Action.STUDY_EDITOR);
    defaultToolbarActions.add(Enums.Action.LOCK_COMPONENTS);
    defaultToolbarActions.add(Enums.Action.LOCK_STUDIES);
    // Orders and history entries are added only when trading is enabled; positions also need
    // ServiceHome.supportsPositions, so the nested check never runs while trading is off.
    if (FeatureAccess.isTradingEnabled()) {
      defaultToolbarActions.add(Enums.Action.SHOW_ORDERS);
      defaultToolbarActions.add(Enums.Action.SHOW_HISTORY);
      if (ServiceHome.supportsPositions()) {
        defaultToolbarActions.add(Enums.Action.SHOW_POSITIONS);
      }
    }
    // With trading and replay both off, this separator, SHOW_COMPONENT_PANEL and PREFERENCES
    // follow LOCK_STUDIES, which gives the smallest list of 39 entries.
    defaultToolbarActions.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarActions.add(Enums.Action.SHOW_COMPONENT_PANEL);
    // The replay entry depends only on the REPLAY feature, not on trading, so it can be present
    // even when trading is disabled.
    if (FeatureAccess.isEnabled(Enums.Feature.REPLAY)) {
      defaultToolbarActions.add(Enums.Action.SHOW_REPLAY_MODE);
    }
    // A second trading check, kept apart from the first so the replay entry sits between the two
    // trading groups; DOM adds two entries, time and sales adds one, and order flow adds one.
    if (FeatureAccess.isTradingEnabled()) {
      if (FeatureAccess.isDOMEnabled()) {
        defaultToolbarActions.add(Enums.Action.SHOW_DOM_PANEL);
        defaultToolbarActions.add(Enums.Action.SHOW_ORDER_BOOK);
      }
      if (FeatureAccess.isTimeAndSalesEnabled()) {
        defaultToolbarActions.add(Enums.Action.SHOW_TS_PANEL);
      }
      if (FeatureAccess.isOrderFlowEnabled()) {
        defaultToolbarActions.add(Enums.Action.SHOW_OFA_ALGOX);
      }
      // Added whenever trading is on, whatever the three checks above return; with every check
      // true the list reaches 48 entries.
      defaultToolbarActions.add(Enums.Action.SHOW_TRADE_PANEL);
    }
    // PREFERENCES is added outside every condition, so it is always the last action entry.
    defaultToolbarActions.add(Enums.Action.PREFERENCES);
    // Eight extra actions, added with no feature checks, so this list is the same on every reset.
    defaultExtraActions = new ArrayList<>();
    defaultExtraActions.add(Enums.Action.OFA_MODE);
    defaultExtraActions.add(Enums.Action.TB_CHOOSE_OFA_TOOL);
    defaultExtraActions.add(Enums.Action.TB_CHOOSE_OFA_ACTIVE_TOOL);
    defaultExtraActions.add(Enums.Action.SEMI_LOG);
    defaultExtraActions.add(Enums.Action.APPLY_TEMPLATE);
    defaultExtraActions.add(Enums.Action.SHOW_BIRDS_EYE_VIEW);
    defaultExtraActions.add(Enums.Action.TIME_SPAN);
    defaultExtraActions.add(Enums.Action.GOTO_DATE);
    // The list mixes Enums.Tool and Enums.Action values, separators included, so code reading it
    // has to handle both types.
    defaultToolbarTools = new ArrayList<>();
    defaultToolbarTools.add(Enums.Tool.DRAG_TOOL);
    defaultToolbarTools.add(Enums.Tool.ZOOM_TOOL);
    defaultToolbarTools.add(Enums.Tool.SELECT_TOOL);
    defaultToolbarTools.add(Enums.Tool.TEXT_TOOL);
    defaultToolbarTools.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarTools.add(Enums.Tool.RULER_TOOL);
    defaultToolbarTools.add(Enums.Tool.LINE_TOOL);
    defaultToolbarTools.add(Enums.Tool.CHANNEL_TOOL);
    defaultToolbarTools.add(Enums.Tool.FORK_TOOL);
    defaultToolbarTools.add(Enums.Action.TB_SEPARATOR);
    // Each chooser is added only when its feature is enabled; the marker check adds two entries,
    // the marker and commentary choosers.
    if (FeatureAccess.isElliottWaveEnabled()) {
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_EW_TOOL);
    }
    if (FeatureAccess.isHarmonicEnabled()) {
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_HARMONIC_TOOL);
    }
    if (FeatureAccess.isFibonacciEnabled()) {
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_FIB_TOOL);
    }
    if (FeatureAccess.isRegressionEnabled()) {
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_REGRESSION_TOOL);
    }
    if (FeatureAccess.isMarkerEnabled()) {
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_MARKER_TOOL);
      defaultToolbarTools.add(Enums.Action.TB_CHOOSE_COMMENTARY_TOOL);
    }
    // A spacer comes before the ordering, view and window entries; with all five feature checks
    // false the list has 21 entries, and with all true it has 27.
    defaultToolbarTools.add(Enums.Action.TB_SPACER);
    defaultToolbarTools.add(Enums.Action.MOVE_BACK);
    defaultToolbarTools.add(Enums.Action.MOVE_FRONT);
    defaultToolbarTools.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarTools.add(Enums.Action.SHOW_VOLUME);
    defaultToolbarTools.add(Enums.Action.ADD_STUDY);
    defaultToolbarTools.add(Enums.Action.SHOW_GRID);
    defaultToolbarTools.add(Enums.Action.SHOW_CURSOR_DATA);
    defaultToolbarTools.add(Enums.Action.TB_SEPARATOR);
    defaultToolbarTools.add(Enums.Action.ALERT_HISTORY_WINDOW);
    defaultToolbarTools.add(Enums.Action.SHOW_OBJECT_VIEWER);
    // The side, float and left lists are the same list object as defaultToolbarTools, and the top
    // and popup lists are the same object as defaultToolbarActions. Changing one of them in place
    // changes the others, so assign a new list if one needs to differ.
    sideToolbarItems = defaultToolbarTools;
    floatToolbarItems = defaultToolbarTools;
    topToolbarItems = defaultToolbarActions;
    extraToolbarItems = defaultExtraActions;
    leftToolbarItems = defaultToolbarTools;
    popupToolbarItems = defaultToolbarActions;
    customTools.clear();
    toolGroups.clear();
    // The values below reset startup, backup, colour and window defaults; a lastTabIndex of -1
    // means no tab index is recorded.
    showSplash = true;
    checkUpdates = true;
    lastTabIndex = -1;
    backupFolder = null;
    autoBackupMax = 20;
    bidColor = null;
    askColor = null;
    showHighlights = true;
    useDefaultHighlight = true;
    highlightColor = null;
    useDefaultSelection = true;
    selectionColor = null;
    // The default window size is a new 800 by 600 Dimension2D.
    defaultWindowSize = new Dimension2D(800.0, 600.0);
    // This comes after the lines just above so that, with an accent theme, it overrides their null
    // colours and true flags. Both highlight and selection then share one colour object built from
    // 253, 106, 2, and the two use-default flags become false.
    if (appearance.Theme.isAccentTheme()) {
      highlightColor = selectionColor = UIUtil.getColor(253, 106, 2);
      useDefaultSelection = false;
      useDefaultHighlight = false;
    }
    // The ratio presets are reset through RatioPreset's own initDefaults.
    RatioPreset.initDefaults();
    // Runs last, after every field set in this method has already been given its default value.
    initDefaultMap();
  }

  /**
   * Stores the result of buildDefaultMap in defaultMap, replacing any earlier map rather than
   * merging into it.
   */
  private static void initDefaultMap()
  {
    defaultMap = buildDefaultMap();
  }
}
