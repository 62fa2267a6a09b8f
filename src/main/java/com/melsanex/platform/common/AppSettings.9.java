package com.melsanex.platform.common;

import app.AppIdentity;
import services.SettingsBundle;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.PageExportSchedule;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.ServiceHome;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import javafx.geometry.Dimension2D;

/** Main application configuration and user preference storage. */
public class AppSettings implements ConfigStore {

  /**
   * Builds a new list on every call, so callers may change it freely. Order: order flow, the Renko
   * types, range, point and figure, reversal, then tick-based sizes, then the linear sizes. Each
   * type is offered only when its feature is enabled; all but point and figure and reversal also
   * need intraday data.
   */
  public static List getBarSizes(MWInstrument instrument) {
    List barSizes = new ArrayList<>();
    // A null instrument counts as having intraday data, so every enabled type is offered. The
    // ServiceHome checks below then receive null.
    boolean hasIntraday = instrument == null || instrument.hasIntradayData();
    if (FeatureAccess.hasOrderFlow() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.OFA, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.RENKO, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.HYBRID_RENKO, -1, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.NT_RENKO, -1));
    if (FeatureAccess.hasRangeBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.RANGE, -1));
    // Point and figure and reversal are offered even for daily-only instruments, because this
    // check ignores hasIntraday.
    if (FeatureAccess.hasPointAndFigure()) {
      barSizes.add(BarSize.getBarSize(BarSizeType.POINT_AND_FIGURE, -1, -1));
      barSizes.add(BarSize.getBarSize(BarSizeType.REVERSAL, -1, -1));
    }
    if (FeatureAccess.hasTickBars() && hasIntraday) {
      if (ServiceHome.isPriceSupported(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, -1));
      // Bid/ask is always added with size 1, unlike the other types, which use -1.
      if (ServiceHome.hasHistoricalBidAsk(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
      if (ServiceHome.hasBarData(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.TICK, -1));
    }
    if (hasIntraday) {
      // A non-empty custom list replaces the defaults entirely; defaultBarSizes is used only when
      // the custom list is null or empty. The elements are shared with the stored list, but the
      // list itself is not.
      if (!Util.isEmpty(AppSettings.barSizes)) barSizes.addAll(AppSettings.barSizes);
      else barSizes.addAll(defaultBarSizes);
    } else {
      // Daily data only: offer the fixed daily/weekly/monthly sizes
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 1440));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 2880));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 4320));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 10080));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 20160));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 43200));
    }
    return barSizes;
  }

  /**
   * Unlike getBarSizes, this applies no FeatureAccess checks. Bid/ask is added whenever the
   * instrument has historical bid/ask, even when it has daily data only.
   */
  public static List getBarSizeChoices(MWInstrument instrument) {
    List barSizes = new ArrayList<>();
    boolean hasIntraday = instrument == null || instrument.hasIntradayData();
    if (ServiceHome.hasHistoricalBidAsk(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
    if (hasIntraday) {
      if (!Util.isEmpty(AppSettings.barSizes)) barSizes.addAll(AppSettings.barSizes);
      else barSizes.addAll(defaultBarSizes);
    } else {
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 1440));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 2880));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 4320));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 10080));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 20160));
      barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, 43200));
    }
    return barSizes;
  }

  /**
   * LINEAR is always first and always present, so the returned array is never empty. The order
   * here differs from the order of getBarSizes.
   */
  public static BarSizeType[] getBarSizeTypes(MWInstrument instrument) {
    boolean hasIntraday = instrument == null || instrument.hasIntradayData();
    List types = new ArrayList<>();
    types.add(BarSizeType.LINEAR);
    if (FeatureAccess.hasOrderFlow() && hasIntraday) {
      types.add(BarSizeType.OFA);
      types.add(BarSizeType.OFA_LINEAR);
    }
    if (FeatureAccess.hasTickBars() && hasIntraday) {
      if (ServiceHome.hasHistoricalBidAsk(instrument)) types.add(BarSizeType.BID_ASK);
      if (ServiceHome.hasBarData(instrument)) types.add(BarSizeType.TICK);
      if (ServiceHome.isPriceSupported(instrument)) types.add(BarSizeType.CONSTANT_VOLUME);
    }
    if (FeatureAccess.hasRenkoBars() && hasIntraday) {
      types.add(BarSizeType.RANGE);
      types.add(BarSizeType.RENKO);
      types.add(BarSizeType.HYBRID_RENKO);
      types.add(BarSizeType.NT_RENKO);
    }
    if (FeatureAccess.hasPointAndFigure()) {
      types.add(BarSizeType.POINT_AND_FIGURE);
      types.add(BarSizeType.REVERSAL);
    }
    // Passing a zero-length array lets toArray allocate one of the right size and type.
    return (BarSizeType[]) types.toArray(new BarSizeType[0]);
  }

  /**
   * The stored list is cleared and refilled in place rather than replaced. A null argument makes
   * addAll throw after the clear, leaving the custom sizes empty. An empty argument makes the
   * getters fall back to defaultBarSizes.
   */
  public static void setCustomBarSizes(List barSizes) {
    AppSettings.barSizes.clear();
    AppSettings.barSizes.addAll(barSizes);
  }

  /**
   * Once the list is cleared, getBarSizes and getBarSizeChoices fall back to defaultBarSizes.
   */
  public static void clearCustomBarSizes() {
    barSizes.clear();
  }

  /**
   * Returns the shared guideSettings bundle; callers change the stored instance.
   */
  public static SettingsBundle getServiceHelper() {
    return guideSettings;
  }

  /**
   * Reads and writes the logMaxEntries field, which defaults to 4000.
   */
  public static int getMaxBars() {
    return logMaxEntries;
  }

  public static void setMaxBars(int maxBars) {
    AppSettings.logMaxEntries = maxBars;
  }

  /**
   * Backed by the logLevel field, which defaults to 15.
   */
  public static int getRefreshInterval() {
    return logLevel;
  }

  public static void setRefreshInterval(int refreshInterval) {
    AppSettings.logLevel = refreshInterval;
  }

  /**
   * Backed by the clientOCO field, which defaults to true.
   */
  public static boolean isAutoReconnect() {
    return clientOCO;
  }

  public static void setAutoReconnect(boolean autoReconnect) {
    AppSettings.clientOCO = autoReconnect;
  }

  /**
   * Backed by the clientAttach field, which defaults to true.
   */
  public static boolean isShowLegend2() {
    return clientAttach;
  }

  public static void setShowLegend2(boolean showLegend2) {
    AppSettings.clientAttach = showLegend2;
  }

  /**
   * Backed by the clientMIT field, which defaults to true.
   */
  public static boolean isShowVolume2() {
    return clientMIT;
  }

  public static void setShowVolume2(boolean showVolume2) {
    AppSettings.clientMIT = showVolume2;
  }

  /**
   * Backed by the autoConnect field, which defaults to true.
   */
  public static boolean isShowRulers() {
    return autoConnect;
  }

  public static void setShowRulers(boolean showRulers) {
    AppSettings.autoConnect = showRulers;
  }

  /**
   * A null or empty custom list falls back to ServiceHome.getQuoteColumns(). Otherwise the stored
   * list itself is returned, so changes to it change the setting.
   */
  public static List getCustomTableColumns() {
    if (Util.isEmpty(customTableColumns)) return ServiceHome.getQuoteColumns();
    else return customTableColumns;
  }

  /**
   * Each column is cloned so callers can edit the result without touching the stored columns. A
   * null or empty result is returned as it is, not copied.
   */
  public static List getTableColumnsCopy() {
    List columns = getCustomTableColumns();
    if (Util.isEmpty(columns)) return columns;
    List result = new ArrayList<>();
    for (TableColumnInfo col : (List<TableColumnInfo>) columns) result.add(col.clone());
    return result;
  }

  /**
   * Stores a copy of the list, but the column objects are shared. Null or an empty list both make
   * getCustomTableColumns fall back to the quote columns.
   */
  public static void setCustomTableColumns(List columns) {
    if (columns == null) customTableColumns = null;
    else customTableColumns = new ArrayList<>(columns);
  }

  /**
   * Backed by the uiUpdateInterval field, which defaults to 200.
   */
  public static int getRecordCountLimit() {
    return uiUpdateInterval;
  }

  public static void setRecordCountLimit(int recordCountLimit) {
    AppSettings.uiUpdateInterval = recordCountLimit;
  }

  /**
   * Falls back to the home directory when no directory is set, or when the stored one no longer
   * exists on disk. Nothing is created here.
   */
  public static File getDataDirectory() {
    return (lastDir != null && lastDir.exists()) ? lastDir : Util.getHomeDirectory();
  }

  public static void setDataDirectory(File dataDirectory) {
    AppSettings.lastDir = dataDirectory;
  }

  // App Appearance Settings

  public static boolean isShowWatermark2() {
    // Backed by compactPagesFlag, which defaults to false.
    return compactPagesFlag;
  }

  public static void setShowWatermark2(boolean showWatermark2) {
    AppSettings.compactPagesFlag = showWatermark2;
  }

  public static boolean isShowCrosshair() {
    // Backed by compactMenubarFlag, which defaults to false.
    return compactMenubarFlag;
  }

  public static void setShowCrosshair(boolean showCrosshair) {
    AppSettings.compactMenubarFlag = showCrosshair;
  }

  public static boolean isShowTooltip2() {
    // Backed by compactToolbar, which defaults to false.
    return compactToolbar;
  }

  public static void setShowTooltip2(boolean showTooltip2) {
    AppSettings.compactToolbar = showTooltip2;
  }

  public static boolean isShowPriceLabels2() {
    // Backed by compactStatusBar, which defaults to false.
    return compactStatusBar;
  }

  public static void setShowPriceLabels2(boolean showPriceLabels2) {
    AppSettings.compactStatusBar = showPriceLabels2;
  }

  public static boolean isShowOrderLines() {
    // Backed by compactMenubar, a field separate from compactMenubarFlag.
    return compactMenubar;
  }

  public static void setShowOrderLines(boolean showOrderLines) {
    AppSettings.compactMenubar = showOrderLines;
  }

  /**
   * Returns the stored HashMap itself, not a copy.
   */
  public static Map getLinkedCharts() {
    return linkMap;
  }

  public static Enums.LinkType getLinkType() {
    return linkType;
  }

  public static void setLinkType(Enums.LinkType linkType) {
    AppSettings.linkType = linkType;
  }

  public static boolean isShowPriceLine() {
    // Backed by linkUseDefault, which defaults to true.
    return linkUseDefault;
  }

  public static void setShowPriceLine(boolean showPriceLine) {
    AppSettings.linkUseDefault = showPriceLine;
  }

  public static void addConfigListener(ConfigListener listener) {
    listeners.add(listener);
  }

  public static void removeConfigListener(ConfigListener listener) {
    listeners.remove(listener);
  }

  /**
   * SYSTEM_FONTS updates the fonts before any listener runs, so listeners already see the new
   * fonts.
   */
  public static void fireConfigUpdated(Enums.ConfigOption option) {
    // Font changes are applied before the listeners are notified
    if (option == Enums.ConfigOption.SYSTEM_FONTS) AppIdentity.updateSystemFonts();
    // Iterates the list returned by toList() rather than the collection itself.
    for (ConfigListener listener : (List<ConfigListener>) listeners.toList()) {
      try {
        listener.updated(option);
      } catch (Exception e) {
        // A failing listener is only printed; the remaining listeners are still notified.
        e.printStackTrace();
      }
    }
  }

  private static LockedCollection listeners = new LockedCollection();
  private static String accountName;
  private static String accountName2;
  private static String accountId;
  private static String lastPageImport;
  private static File lastDir;
  private static File exportDir;
  private static File cacheDir;
  private static Map importDirsByInstrument = new HashMap<>();
  private static File saveImageDir;
  private static Map instrumentFiles = new HashMap<>();
  private static Map saveImageNames = new HashMap<>();
  private static File backupDir;
  private static File soundDir;
  private static List recentFiles = new ArrayList<>();
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";
  // Journal Settings
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;
  // UI behavior
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  private static boolean mouseEnabled = true;
  private static boolean invertMouse = false;
  private static boolean invertAltMouse = false;
  private static boolean invertShiftMouse = false;
  private static DockSettings dockSettings = new DockSettings();
  // Chart Trading
  private static boolean priceAxisTrading = true;
  private static boolean buySellTrading = true;
  private static boolean confirmClosePosition = true;
  private static boolean autoSubmitChartOrders = true;
  private static Enums.MouseClick createOrderClick = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean orderTicket = false;
  private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT;
  private static Enums.OrderCombo alternateOrderCombo = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo stopOrderCombo = Enums.OrderCombo.STOP;
  private static Enums.OrderCombo customOrderCombo = null;
  private static boolean orderImpact = true;
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = false;
  private static String baseCurrency = "USD";
  private static boolean usePips = true;
  private static Enums.Align align = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  private static boolean confirmFlag = true;
  private static boolean clockFlag = true;
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  private static boolean autoSaveFlag = true;
  private static boolean initialized = false;
  private static boolean enableSounds = true;
  private static boolean showGaps = true;
  private static boolean showRuler = true;
  private static boolean showNotes = true;
  private static boolean oauthFlag = true;
  private static boolean forwardContractsFlag = true;
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean clock24 = true;
  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  static ScheduledFuture autoSaveTask = null;
  static long lastRefreshTime = 0;
  static boolean exportDirFlag = false;
  private static boolean confirmExit = true;
  private static int googlePollInterval = 30;
  private static boolean iqOddLotTicks = false;
  private static boolean iqFilterNTRF = false;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = false;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 5_000;
  private static int domSnapshotInterval = 500;
  private static int maxRecentStudies = 15;
  private static int hoverPopupDelay = 15;

  private static boolean oathBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static boolean plLastPrice = true;
  private static boolean changeUseSettle = true;
  private static int uiUpdateInterval = 200;
  private static boolean useCommonMapping = false;
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  private static GeneralSettings generalSettings = new GeneralSettings();
  private static HistDataSettings histDataSettings = new HistDataSettings();
  /**
   * The only map here wrapped for synchronized access; the other maps and lists are plain
   * collections.
   */
  private static Map rollSettings = Collections.synchronizedMap(new HashMap<>());
  private static ChartSettings chartSettings = new ChartSettings();
  private static AlertSettings alertSettings = new AlertSettings();
  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplateName;
  private static boolean legacyFlag = false;

  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  // Tool settings
  private static boolean useDefaultScanner = false;
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static EWSettings elliottWaveSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean deleteExistingFlag = false;
  private static boolean notifyOnFill = false;
  private static boolean showHiddenStudies = true;
  private static boolean fullScreen = false;

  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  private static List hiddenStudies;
  private static List favoriteStudies;
  private static List bottomToolbarActions;
  private static List hiddenStudies2;
  private static List hiddenStrategies;

  // Alerts
  private static List alertSymbols;
  private static List disabledActions;
  private static List bsSelectorToolbarItems;
  private static List bottomToolbarItems;
  private static List customTools = new ArrayList<>();
  private static List toolGroups = new ArrayList<>();
  private static boolean backupDeleteExisting = false;
  // Font Settings
  private static Font defaultFont = null;
  // Ticker Tape Settings
  private static List tickerTapeInstruments = new ArrayList<>();
  private static List instrumentFilter;
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static boolean newsInBrowser = false;
  private static boolean showTooltip = true;
  // Watermark Settings
  private static boolean watermarkEnabled = false;
  private static float watermarkAlpha = 0.75f;
  private static File watermarkFile;
  private static boolean watermarkLoadFailed = false;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  private static Image backgroundImage = null;
  private static long lastSaveTime = 0;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
  // Quick Search Settings
  private static boolean quickSearchAll = true;
  private static boolean quickSearchAutoComplete = true;
  private static List quickSearchInstruments = new ArrayList<>();
  // Email Settings
  private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  private static String smtpServer;
  private static int smtpPort = 25;
  private static String smtpUsername;
  private static String smtpPassword;
  private static String smtpFrom;
  private static String smtpTo;
  private static Enums.EmailProtocol emailProtocol = null;
  private static List recentEmails = new ArrayList<>();
  // Replay Settings
  private static ReplaySettings replaySettings = new ReplaySettings();
  private static DOMSettings domSettings = new DOMSettings();
  private static OrderBookSettings orderBookSettings = new OrderBookSettings();
  // Connection Settings
  private static connection.CustomOptions connectionInfo;
  private static TSSettings tsSettings = new TSSettings();
  private static Settings optionChainSettings = new OptionChainSettings();
  private static SettingsBundle guideSettings = new SettingsBundle();
  private static int logMaxEntries = 4000;
  private static int logLevel = 15;
  private static boolean autoConnect = true;
  private static boolean clientOCO = true;
  private static boolean clientAttach = true;
  private static boolean clientMIT = true;
  private static boolean compactPagesFlag = false;
  private static boolean compactMenubarFlag = false;
  private static boolean compactToolbar = false;
  private static boolean compactStatusBar = false;
  private static boolean compactMenubar = false;
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  // Misc
  private static List recentStudies = new ArrayList<>();
  private static List recentStrategies = new ArrayList<>();
  private static List barSizes = new ArrayList<>();
  private static List defaultBarSizes = new ArrayList<>();
  private static List barSizeSelector = new ArrayList<>();
  private static List allBarSizes = new ArrayList<>();
  private static List recentFlags = new ArrayList<>();
  private static Map linkMap = new HashMap<>();
  private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;
  private static boolean linkUseDefault = true;
  private static List customTableColumns;
  private static boolean autoBackup = true;
  private static boolean backupOnShutdown = true;
  /**
   * The default of -1 differs from the positive defaults of the other backup values.
   */
  private static int backupInterval = -1;
  private static File backupFolder;
  private static int autoBackupMax = 20;
  private static PageExportSchedule pageExportSchedule = new PageExportSchedule();
  private static Settings defaultSettings = new config.BaseSettings();
  // Colors
  private static Color backgroundColor;
  private static Color gridColor;
  private static Color textColor;
  private static Color accentColor;
  private static boolean useDefaultTableColors = true;
  private static boolean useDefaultDockColors = true;
  private static boolean useDefaultActiveColor = true;
  // Window
  private static Dimension2D defaultWindowSize = new Dimension2D(800, 600);
  private static boolean rithmicMBO = true;
  private static boolean cqgMBO = true;
  private static boolean showNewsIcons = false;

  public static boolean isShowMinorGrid() {
    // Backed by autoBackup, which defaults to true.
    return autoBackup;
  }

  public static void setShowMinorGrid(boolean showMinorGrid) {
    AppSettings.autoBackup = showMinorGrid;
  }

  public static boolean isShowMajorGrid() {
    // Backed by backupOnShutdown, which defaults to true.
    return backupOnShutdown;
  }

  public static void setShowMajorGrid(boolean showMajorGrid) {
    AppSettings.backupOnShutdown = showMajorGrid;
  }


  public static int getSelectedTabIndex() {
    // Backed by backupInterval, which defaults to -1.
    return backupInterval;
  }

  public static void setSelectedTabIndex(int selectedTabIndex) {
    AppSettings.backupInterval = selectedTabIndex;
  }

  /**
   * Nothing is cached: with no folder set, each call builds "<app name> Backup" under the home
   * directory. mkdir creates only that last level, and the folder is returned whether or not
   * creation succeeded.
   */
  public static File getBackupDirectory() {
    if (backupFolder == null) {
      File folder = new File(Util.getHomeDirectory(), AppIdentity.getAppName() + " Backup");
      if (!folder.exists()) {
        folder.mkdir();
      }
      return folder;
    } else {
      return backupFolder;
    }
  }

  public static void setBackupDirectory(File backupDirectory) {
    AppSettings.backupFolder = backupDirectory;
  }

  public static int getMaxUndoSteps() {
    // Backed by autoBackupMax, which defaults to 20.
    return autoBackupMax;
  }

  public static void setMaxUndoSteps(int maxUndoSteps) {
    AppSettings.autoBackupMax = maxUndoSteps;
  }

  public static String getAccountName() {
    return accountName;
  }

  public static void setAccountName(String accountName) {
    AppSettings.accountName = accountName;
  }

  public static String getAccountName2() {
    return accountName2;
  }

  public static void setAccountName2(String accountName2) {
    AppSettings.accountName2 = accountName2;
  }

  public static String getAccountId() {
    return accountId;
  }

  public static void setAccountId(String accountId) {
    AppSettings.accountId = accountId;
  }

  public static String getLastPageImport() {
    return lastPageImport;
  }

  public static void setLastPageImport(String lastPageImport) {
    AppSettings.lastPageImport = lastPageImport;
  }

  public static PageExportSchedule getPageExportSchedule() {
    return pageExportSchedule;
  }

  // Color Settings

  public static Color getBackgroundColor() {
    // When themed, fixed colours replace the stored one: RGB 245 for the light theme, RGB 40
    // otherwise. The stored value is used only when not themed, and may then be null.
    if (AppIdentity.isThemed()) {
      if (AppIdentity.getWindowTheme() == Enums.WindowTheme.LIGHT)
        return UIUtil.getColor(245, 245, 245);
      return UIUtil.getColor(40, 40, 40);
    } else {
      return backgroundColor;
    }
  }

  public static void setBackgroundColor(Color backgroundColor) {
    AppSettings.backgroundColor = backgroundColor;
  }

  /**
   * Themed grid colours are a step darker than the themed backgrounds: 235 against 245 for light,
   * 30 against 40 otherwise.
   */
  public static Color getGridColor() {
    if (AppIdentity.isThemed()) {
      if (AppIdentity.getWindowTheme() == Enums.WindowTheme.LIGHT)
        return UIUtil.getColor(235, 235, 235);
      return UIUtil.getColor(30, 30, 30);
    } else {
      return gridColor;
    }
  }

  public static void setGridColor(Color gridColor) {
    AppSettings.gridColor = gridColor;
  }

  public static Color getTextColor() {
    return textColor;
  }

  public static void setTextColor(Color textColor) {
    AppSettings.textColor = textColor;
  }

  public static boolean isShowSymbolLabel() {
    // Backed by useDefaultDockColors, which defaults to true.
    return useDefaultDockColors;
  }

  public static void setShowSymbolLabel(boolean showSymbolLabel) {
    AppSettings.useDefaultDockColors = showSymbolLabel;
  }

  public static Color getAccentColor() {
    return accentColor;
  }

  public static void setAccentColor(Color accentColor) {
    AppSettings.accentColor = accentColor;
  }

  public static boolean isShowLastPrice() {
    // Backed by useDefaultActiveColor, which defaults to true.
    return useDefaultActiveColor;
  }

  public static void setShowLastPrice(boolean showLastPrice) {
    AppSettings.useDefaultActiveColor = showLastPrice;
  }

  // Window Settings

  public static Dimension2D getDefaultWindowSize() {
    return defaultWindowSize;
  }

  public static void setDefaultWindowSize(Dimension2D defaultWindowSize) {
    AppSettings.defaultWindowSize = defaultWindowSize;
  }

  public static boolean isShowChangePercent() {
    // Backed by useDefaultTableColors, which defaults to true.
    return useDefaultTableColors;
  }

  public static void setShowChangePercent(boolean showChangePercent) {
    AppSettings.useDefaultTableColors = showChangePercent;
  }

  public static boolean isShowHoverLines() {
    // Backed by rithmicMBO, which defaults to true.
    return rithmicMBO;
  }

  public static void setShowHoverLines(boolean showHoverLines) {
    AppSettings.rithmicMBO = showHoverLines;
  }

  /**
   * True only when the stored flag is set and AppIdentity.isAvailable() also holds. After
   * setShowTimeMarkers(true) this can still return false.
   */
  public static boolean isShowTimeMarkers() {
    return cqgMBO && AppIdentity.isAvailable();
  }

  public static void setShowTimeMarkers(boolean showTimeMarkers) {
    AppSettings.cqgMBO = showTimeMarkers;
  }

  public static boolean isShowNewsIcons() {
    return showNewsIcons;
  }

  public static void setShowNewsIcons(boolean showNewsIcons) {
    AppSettings.showNewsIcons = showNewsIcons;
  }
}
