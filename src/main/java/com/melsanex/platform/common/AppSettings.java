/*
 * Keeps the application's preferences in static fields and moves them between memory and three
 * outside forms: the pair list built by getNVPs, a JSON session read by fromJSON, and an XML
 * element read by readConfig2. loadConfig is the entry point for reading. It runs resetDefaults,
 * then applyDefaults, then hands the stored text to readJsonConfig when JsonBuilder.isJson accepts
 * it and to readConfig2 otherwise, and applies fonts only after a read that got that far. Both
 * readers finish by calling scheduleTrialCheck, which re-arms a single timer task from autoSave
 * and autoSaveInterval, so that call has to stay after those fields are set. After resetDefaults
 * several toolbar fields point at the same default list objects, and filterAllowedOptions and the
 * reset methods hand those objects out again, so an in-place change to one toolbar list can show
 * up in another. Listeners added with addListener hear of changes only through fireConfigUpdated,
 * which the code here calls from setSelectorBarSizes.
 */
package com.melsanex.platform.common;

import app.chartwindow.ColorHistory;
import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.common.util.LockedCollection;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.BrandInfo.AppIdentity;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.common.Enums.ChartShade;
import com.melsanex.platform.common.Enums.ChartSymbol;
import com.melsanex.platform.common.Enums.ClickShortcut;
import com.melsanex.platform.common.Enums.Location;
import com.melsanex.platform.common.Enums.TemplateTitle;
import com.melsanex.platform.common.Enums.WatermarkDisplay;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.BorderInfo;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.PageExportSchedule;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import config.LineStyle;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.ConfigListener;
import com.melsanex.platform.service.ServiceHome;
import core.Crypto;
import model.ChartLabelItem;
import options.AllowedOption;
import settings.SettingsBundle;
import studies.StudyInfoRegistry;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Level;

import javafx.geometry.Dimension2D;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Application wide preferences, written out as name-value pairs by getNVPs.
/**
 * Main application configuration and user preference storage.
 *
 * Application-wide settings, all held in static fields, so every instance reads and writes the
 * same state. fromJSON overwrites these fields from a session object. The save methods build a
 * throwaway instance only to serialize that shared state.
 *
 * Holds application-wide settings in static fields, so every caller shares one copy. applyDefaults
 * changes that shared state in place and returns nothing.
 *
 * Application-wide settings held in static fields. readConfig2 fills them from an XML
 * configuration element, and the field initialisers are the values used when a setting is absent.
 *
 * All settings are static and shared by the whole process. Several accessor names differ from the
 * fields they read and write, so check the field before changing one.
 *
 * Holds application-wide preferences in static fields. The getters and setters read and write this
 * shared state directly, and lists are returned without copying unless a method makes a copy.
 */
public class AppSettings implements ConfigStore
{
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";
  public static boolean settingsDirty = false;

//////////////////////////////////////////////////////////////////////////////////////
// Persisted Settings

  private static LockedCollection listeners = new LockedCollection();
  /**
   * Saved and loaded under the key lastPackExport, not under its own name. getAccountName and
   * setAccountName read and write it, and resetDefaults clears it to null together with
   * accountName2 and lastDir.
   */
  private static String accountName;
  /**
   * Saved and loaded under the key lastPackImport and reached through getAccountName2 and
   * setAccountName2.
   */
  private static String accountName2;
  /**
   * Saved and loaded under the key lastPageExport and reached through getAccountId and
   * setAccountId. resetDefaults clears it in its last group of assignments rather than next to the
   * other export names.
   */
  private static String accountId;
  private static String lastPageImport;
  /**
   * Last directory used, saved as lastDir. getDataDirectory falls back to the user's home
   * directory when this is null or no longer exists, and readConfig2 takes a lastDir attribute
   * only when it names an existing directory.
   */
  private static File lastDir;
  /**
   * Filled only by readConfig2 from the save_all_as_image element and read through getStrategyDir.
   * getNVPs has no entry for it, so a value set during a session is not carried into the saved
   * settings.
   */
  private static File exportDir;
  /**
   * Default directory for import and export, reached through getDefaultDataDir.
   * getInstrumentDataDir returns it for any instrument without its own entry, and getNVPs writes
   * it as the dir of the importExport section.
   */
  private static File cacheDir;
  /**
   * getNVPs reads the keys back as MWInstrument and the values as File. Entries of any other type
   * make it fail with a ClassCastException.
   *
   * Keys come from instrumentKey and values are directories. After fromJSON loads the map, it
   * holds no null key.
   */
  private static Map importDirsByInstrument = new HashMap<>();
  /**
   * Default directory for saved images. getInstrumentFile returns it when an instrument has no
   * entry in instrumentFiles, and getNVPs writes it as the dir of the saveImage section.
   */
  private static File saveImageDir;
  /**
   * Per-instrument image directories, MWInstrument to File, written under saveImage.map. getNVPs
   * skips null keys and null values, and fromJSON clears the map in place, refills it and then
   * removes any null key.
   */
  private static Map instrumentFiles = new HashMap<>();
  /**
   * String overrides, key to string, reached through getStringOverride and setStringOverride.
   * fromJSON builds a new map and swaps it in, so a reference taken before a load keeps the old
   * entries, while resetDefaults clears the current map in place.
   */
  private static Map saveImageNames = new HashMap<>();
  /**
   * Saved as backupDir but read and written by getExportDir and setExportDir. readConfig2 fills it
   * from the backupDir attribute of the misc element.
   */
  private static File backupDir;
  /**
   * Saved as soundDir but reached through getImportDir and setImportDir. readConfig2 fills it from
   * the soundDir attribute of the misc element.
   */
  private static File soundDir;
  /**
   * After a load, this list holds only files that existed when the session was read.
   *
   * Holds File entries. They are rebuilt from recent_sounds and keep only paths that existed at
   * read time.
   */
  private static List recentFiles = new ArrayList<>();
  // Journal Settings
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;
  // UI behavior
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  /**
   * mouseEnabled and the three invert flags are reached through isShowTooltips,
   * isShowCrosshairLegend, isShowOrderLines2 and isShowPositionLabels and their setters, in that
   * order, and are saved under mouse as enabled, invert, invertAlt and invertShift.
   */
  private static boolean mouseEnabled = true;
  private static boolean invertMouse = false;
  private static boolean invertAltMouse = false;
  private static boolean invertShiftMouse = false;
  /**
   * Replaced, not edited, by fromJSON when a dock section is present and by resetDefaults, so an
   * object obtained from getDockSettings stops being the live one after either of those runs.
   */
  private static DockSettings dockSettings = new DockSettings();
  // Chart Trading
  private static boolean priceAxisTrading = true;
  private static boolean buySellTrading = true;
  private static boolean confirmClosePosition = true;
  private static boolean autoSubmitChartOrders = true;
  /**
   * Mouse gestures for creating and submitting orders, saved as createOrder and submitOrder and
   * reached through the primary and secondary mouse click accessors. readConfig2 turns the XML
   * value none into null.
   */
  private static Enums.MouseClick createOrderClick = Enums.MouseClick.SINGLE_CLICK;
  private static Enums.MouseClick submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
  private static boolean orderTicket = false;
  /**
   * Order types for price-axis clicks with no modifier, Shift, Ctrl and Ctrl+Shift, saved as
   * paNoModifier, paShiftModifier, paCtrlModifier and paCtrlShiftModifier. getDefaultOrderCombo
   * and getLastOrderCombo read null as LIMIT, getAlternateOrderCombo reads it as STOP, and
   * getStopOrderCombo returns the field unchanged.
   */
  private static Enums.OrderCombo defaultOrderCombo = Enums.OrderCombo.LIMIT;
  private static Enums.OrderCombo alternateOrderCombo = Enums.OrderCombo.MARKET;
  private static Enums.OrderCombo stopOrderCombo = Enums.OrderCombo.STOP;
  private static Enums.OrderCombo customOrderCombo = null;
  /**
   * Saved as orderImpact and reached through isShowAccountBar and setShowAccountBar; readConfig2
   * fills it from showOrderImpact.
   */
  private static boolean orderImpact = true;
  /**
   * Saved under orderNotification. emailOnFilled is reached through isUseLiveQuotes and
   * setUseLiveQuotes, emailOnRejected through isAutoRefresh and setAutoRefresh.
   */
  private static boolean emailOnFilled = false;
  private static boolean emailOnRejected = false;
  /**
   * Read and written only through getCurrency and setCurrency and reset to USD. getNVPs does not
   * write it, so a changed value lasts only for the session.
   */
  private static String baseCurrency = "USD";
  /**
   * Saved as orderSubmit.usePips and reached through isAnimate and setAnimate. readConfig2 sets it
   * from FXCMUsePips and then from usePips, so when both attributes are present the second one
   * decides.
   */
  private static boolean usePips = true;
  /**
   * Label alignment for working and filled orders, saved in orderDisplay as align and filledAlign
   * and reached through getOrderAlign and getFilledOrderAlign.
   */
  private static Enums.Align align = Enums.Align.RIGHT;
  private static Enums.Align filledAlign = Enums.Align.LEFT;
  private static boolean orderButtons = true;
  /**
   * Saved in orderDisplay as lines and filledLines; isShowOrderLines reads confirmFlag and
   * isShowFilledOrderLines reads clockFlag.
   */
  private static boolean confirmFlag = true;
  private static boolean clockFlag = true;
  /**
   * Trade history display mode and label size, reached through getTradeHistoryDisplay and
   * getLabelSize and saved as displayMode and size.
   */
  private static Enums.TradeHistoryDisplay tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
  private static Enums.Size tradeHistorySize = Enums.Size.SMALL;
  /**
   * These eight flags are the trade history switches. In the tradeHistory section they are saved
   * as quantity (autoSaveFlag), price (initialized), pl (showGaps), pips (enableSounds), hover
   * (showRuler), lines (oauthFlag), indicators (forwardContractsFlag) and labels (showNotes), and
   * readConfig2 fills them from the matching show attributes of trade_history.
   */
  private static boolean autoSaveFlag = true;
  private static boolean initialized = false;
  private static boolean enableSounds = true;
  private static boolean showGaps = true;
  private static boolean showRuler = true;
  private static boolean showNotes = true;
  private static boolean oauthFlag = true;
  private static boolean forwardContractsFlag = true;
  /**
   * Quote and buy/sell box settings. fromJSON first applies the older buySellBox keys to the
   * current object and then, if a quote section exists, replaces the whole object, so the older
   * keys only last when quote is absent.
   */
  private static QuoteSettings quoteSettings = new QuoteSettings();
  /**
   * clock24 is reached through isShowDataWindow, and autoSave through isAllowOffline; autoSave
   * together with autoSaveInterval decides whether scheduleTrialCheck arms a task.
   */
  private static boolean clock24 = true;
  private static boolean autoSave = false;
  /**
   * Several three-argument nvp calls in getNVPs repeat these initial values as their defaults, for
   * example 300 here, 2000, 5000, 500 and 0.75. Change both places together.
   *
   * Seconds, per getTimerInterval(); 300 gives a 300000 ms delay in scheduleTrialCheck().
   */
  private static int autoSaveInterval = 300;
  /**
   * Future of the pending TrialCheckTask, or null. scheduleTrialCheck cancels it before arming a
   * new one, so repeated calls replace the task instead of stacking them.
   */
  static ScheduledFuture autoSaveTask = null;
  static long lastRefreshTime = 0;
  static boolean exportDirFlag = false;
  private static boolean confirmExit = true;
  /**
   * Starts at 30, but resetDefaults, which loadConfig runs first, sets 5, and 5 is also the
   * default given in getNVPs and fromJSON. setGooglePollInterval raises anything below 2 to 2,
   * while fromJSON assigns the stored number directly.
   */
  private static int googlePollInterval = 30;
  private static boolean iqOddLotTicks = false;
  private static boolean iqFilterNTRF = false;
  /**
   * Saved and loaded under FXCMPollInterval, with 500 as the default on both sides.
   */
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = false;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  /**
   * These three limits are reached through getConnectTimeoutMillis, getReadTimeoutMillis and
   * getPollMillis and their setters. readConfig2 fills tickHistoryLimit from the tickHistoryLimit
   * attribute of misc.
   */
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 5_000;
  private static int domSnapshotInterval = 500;
  /**
   * Length cap for recentStudies in addRecentStudy; reset to 15 and not saved.
   */
  private static int maxRecentStudies = 15;
  /**
   * Used as the length cap for recentStrategies in addRecentStrategy, 15 after a reset.
   * getHoverPopupDelay does not read it; that method reads the hoverPopupDelay key of
   * chartSettings.
   */
  private static int hoverPopupDelay = 15;
  private static boolean oauthBrowserLogin = true;
  private static boolean linkStackedCharts = true;
  private static boolean filterBadTicks = false;
  private static boolean plLastPrice = true;
  private static boolean changeUseSettle = true;
  /**
   * Saved as uiUpdateInterval and reached through getRecordCountLimit and setRecordCountLimit.
   */
  private static int uiUpdateInterval = 200;
  /**
   * Written by getNVPs only when BrandInfo.Partner.hasOrderBook() and read by fromJSON only when
   * AppIdentity.isCommonMappingAllowed(). setAnalysisDirMapEnabled clears every instrument's
   * analysis directory map when the value actually changes.
   */
  private static boolean useCommonMapping = false;
  /**
   * Written only when it differs from STANDARD. fromJSON ignores a name that valueOf rejects and
   * keeps the current method.
   */
  private static Enums.VAMethod vaMethod = Enums.VAMethod.STANDARD;
  /**
   * Both replaced wholesale by fromJSON when their sections exist. histDataSettings also receives
   * several older top-level keys, and resetDefaults and fromJSON carry its backFillURL over to the
   * new object.
   */
  private static GeneralSettings generalSettings = new GeneralSettings();
  private static HistDataSettings histDataSettings = new HistDataSettings();
  /**
   * The only map here wrapped for synchronized access; the other maps and lists are plain
   * collections.
   *
   * Wrapped so that single get and put calls from different threads are serialized. getNVPs
   * compares it with createRollSettingsMap() and writes it only when it differs.
   *
   * Wrapped with Collections.synchronizedMap so individual calls from other threads are
   * serialized.
   */
  private static Map rollSettings = Collections.synchronizedMap(new HashMap<>());
  /**
   * Edited in place by fromJSON and readConfig2 and replaced by resetDefaults. Getters such as
   * getBarSize, getBarType and isCrossHairEnabled read their keys from it on every call, so they
   * follow whatever object is current.
   */
  private static ChartSettings chartSettings = new ChartSettings();
  /**
   * Replaced by fromJSON when an alert section exists and by readConfig2 when an alert element
   * exists. The warnings keys that both readers apply later land on the new object.
   */
  private static AlertSettings alertSettings = new AlertSettings();
  /**
   * Template switches saved in the templates section. overwriteStudies, linkTemplates and
   * confirmOverwriteStudies are reached through isShowPanelTitles, isShowPanelBorders and
   * isShowPanelShadows and their setters.
   */
  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  /**
   * Name of the default chart template. isTemplateInUse needs it non-empty together with
   * useTemplates.
   */
  private static String defaultTemplateName;
  private static boolean useTemplates = false;
  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  // Tool settings
  private static boolean useDefaultScanner = false;
  /**
   * Ratio tool switches saved in the ratios section. verticalResize, toolShowSrcLine and
   * toolShowRange are reached through isShowTimeLabels, isShowSplits and isShowBreakEvens.
   */
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static EWSettings elliottWaveSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  /**
   * Enabled flags of the toolbars, saved under toolbars by name: deleteExistingFlag is LEFT
   * (isSoundEnabled and also isDeleteExisting), notifyOnFill is RIGHT, showHiddenStudies is TOP
   * (isShowWatermark), fullScreen is TOP2, bottomToolbarEnabled is BOTTOM (isTradingEnabled) and
   * bsSelectorEnabled is BS_SELECTOR (isToolbarVisible).
   */
  private static boolean deleteExistingFlag = false;
  private static boolean notifyOnFill = false;
  private static boolean showHiddenStudies = true;
  private static boolean fullScreen = false;
  private static boolean bottomToolbarEnabled = false;
  private static boolean bsSelectorEnabled = true;
  /**
   * Action lists of the toolbars: hiddenStudies for TOP, favoriteStudies for TOP2,
   * bottomToolbarActions for BOTTOM, hiddenStudies2 for LEFT and hiddenStrategies for RIGHT, with
   * alertSymbols below for BS_SELECTOR. They start null and resetDefaults points them at the
   * shared default lists.
   */
  private static List hiddenStudies;
  private static List favoriteStudies;
  private static List bottomToolbarActions;
  private static List hiddenStudies2;
  private static List hiddenStrategies;
  // Alerts
  private static List alertSymbols;
  /**
   * Default action list for the TOP and BOTTOM toolbars, rebuilt by resetDefaults from the
   * features enabled at that moment and returned unchanged by getRecentStudyTemplates.
   */
  private static List disabledActions;
  /**
   * Default list for the TOP2, LEFT and RIGHT toolbars, mixing Enums.Tool and Enums.Action values;
   * getDefaultStudies returns this very object.
   */
  private static List bsSelectorToolbarItems;
  /**
   * Default list for the BS_SELECTOR toolbar; getStudyPresets returns this very object.
   */
  private static List bottomToolbarItems;
  /**
   * Custom tools and tool groups, returned unchanged by getWatchlist and getLayouts and saved with
   * listEntry. fromJSON clears both in place before loading and keeps only the CustomTool objects
   * whose isAllowed is true.
   */
  private static List customTools = new ArrayList<>();
  private static List toolGroups = new ArrayList<>();
  /**
   * Saved as backup.deleteExisting and reached through isShowLegend and setShowLegend; readConfig2
   * fills it from the deleteExisting attribute of misc.
   */
  private static boolean backupDeleteExisting = false;
  // Font Settings
  private static Font defaultFont = null;
  // Ticker Tape Settings
  private static List tickerTapeInstruments = new ArrayList<>();
  /**
   * Cache of the LiveTicker list built by getLiveTickers. setInstruments and resetDefaults set it
   * to null so the next call rebuilds it.
   */
  private static List instrumentFilter;
  /**
   * Ticker tape options reached through getAnimationSpeed, isShowBid (tickerTapeChangePer),
   * isShowAsk (tickerTapeChange) and isShowVolume (tickerTapeEnabled) and their setters.
   */
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  /**
   * Saved as newsInBrowser and reached through isShowOpenInterest; readConfig2 fills it from
   * showNewsInBrowser.
   */
  private static boolean newsInBrowser = false;
  /**
   * Not written by getNVPs; readConfig2 sets it from the newsEnabled attribute of misc.
   */
  private static boolean showTooltip = true;
  // Watermark Settings
  private static boolean watermarkEnabled = false;
  /**
   * Watermark opacity, 0.75 by default, reached through getWatermarkOpacity and
   * setWatermarkOpacity.
   */
  private static float watermarkAlpha = 0.75f;
  private static File watermarkFile;
  /**
   * Set when ImageIO could not read watermarkFile. loadWatermarkImage then returns null without
   * trying again until setWatermarkFile changes the file or fromJSON reads a watermark section.
   */
  private static boolean watermarkLoadFailed = false;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  /**
   * Image last read from watermarkFile by loadWatermarkImage, kept as a cache and dropped by
   * setWatermarkFile.
   */
  private static Image backgroundImage = null;
  /**
   * Modification time of watermarkFile when backgroundImage was read. A file whose lastModified is
   * at most this value is served from the cache, and 0 makes the next call read the file.
   */
  private static long lastSaveTime = 0;
  /**
   * Margins around the watermark; readConfig2 reads them as top,left,bottom,right.
   */
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);
  // Quick Search Settings
  private static boolean quickSearchAll = true;
  private static boolean quickSearchAutoComplete = true;
  /**
   * fromJSON replaces this list with a new one, while readConfig2 appends to the current one and
   * skips entries already in it.
   */
  private static List quickSearchInstruments = new ArrayList<>();
  // Email Settings
  /* E-mail */
  private static Enums.EmailMethod emailMethod = Enums.EmailMethod.NONE;
  /**
   * The SMTP fields are reached through accessors with other names: smtpServer through
   * getEmailUser, smtpUsername through getEmailHost, smtpFrom through getEmailUsername and smtpTo
   * through getEmailFrom.
   */
  private static String smtpServer;
  /**
   * SMTP port, 25 by default. In readConfig2, when no protocol attribute is given, 587 selects TLS
   * and 465 or 995 selects SSL.
   */
  private static int smtpPort = 25;
  private static String smtpUsername;
  private static String smtpPassword;
  private static String smtpFrom;
  private static String smtpTo;
  private static Enums.EmailProtocol emailProtocol = null;
  /**
   * Recent email addresses, newest first, at most 20 after addRecentEmail.
   */
  private static List recentEmails = new ArrayList<>();
  // Replay Settings
  private static ReplaySettings replaySettings = new ReplaySettings();
  // DOM Settings
  private static DOMSettings domSettings = new DOMSettings();
  private static OrderBookSettings orderBookSettings = new OrderBookSettings();
  // Connection Settings
  private static Options.CustomOptions connectionInfo;
  private static TSSettings tsSettings = new TSSettings();
  /**
   * Declared as the general Settings type. fromJSON and resetDefaults put an OptionChainSettings
   * here, while setOptionChainSettings accepts any Settings.
   */
  private static Settings optionChainSettings = new OptionChainSettings();
  /**
   * Guide line settings, returned by getServiceHelper. fromJSON applies a guide object nested in
   * chart first and the top-level guide afterwards, so the top-level one wins where both set the
   * same value.
   */
  private static SettingsBundle guideSettings = new SettingsBundle();
  /**
   * Saved in the sdk section; logMaxEntries is reached through getMaxBars and logLevel through
   * getRefreshInterval.
   */
  private static int logMaxEntries = 4000;
  private static int logLevel = 15;
  /**
   * Saved as warnings.cqgTrial and reached through isShowRulers and setShowRulers.
   */
  private static boolean autoConnect = true;
  /**
   * Warning switches saved in the warnings section; clientOCO, clientAttach and clientMIT are
   * reached through isAutoReconnect, isShowLegend2 and isShowVolume2.
   */
  private static boolean clientOCO = true;
  private static boolean clientAttach = true;
  private static boolean clientMIT = true;
  /**
   * Compact mode switches saved in compactMode as tabs (compactPagesFlag), pages
   * (compactMenubarFlag), toolbar, menubar and statusBar, and reached through isShowWatermark2,
   * isShowCrosshair, isShowTooltip2, isCompactShowMenubar and isShowPriceLabels2.
   */
  private static boolean compactPagesFlag = false;
  private static boolean compactMenubarFlag = false;
  private static boolean compactToolbar = false;
  private static boolean compactStatusBar = false;
  private static boolean compactMenubar = false;
  private static StrategyPanelSettings strategyPanelSettings = new StrategyPanelSettings();
  // Misc
  private static List recentStudies = new ArrayList<>();
  private static List recentStrategies = new ArrayList<>();
  /**
   * User-chosen linear bar sizes. Empty means defaultBarSizes apply, and getNVPs writes them only
   * when they differ from the defaults.
   */
  private static List barSizes = new ArrayList<>();
  /**
   * Default linear bar sizes, rebuilt by resetDefaults; getBarSizes and getDefaultBarSizes hand
   * out copies.
   */
  private static List defaultBarSizes = new ArrayList<>();
  /**
   * Bar sizes offered in the selector. setSelectorBarSizes stores a filtered copy and notifies
   * listeners, and getSelectorBarSizes filters it again for the given instrument.
   */
  private static List barSizeSelector = new ArrayList<>();
  private static List allBarSizes = new ArrayList<>();
  /**
   * Recent symbol strings, newest first and at most 14, saved as recentFlags.
   */
  private static List recentFlags = new ArrayList<>();
  /**
   * Chart link types keyed by Enums.ChartLink. getNVPs skips entries whose value is null, and
   * fromJSON and readConfig2 clear the map before loading a link section.
   */
  private static Map linkMap = new HashMap<>();
  /**
   * Default link type and the useDefault switch; linkUseDefault is reached through isShowPriceLine
   * and setShowPriceLine.
   */
  private static Enums.LinkType linkType = Enums.LinkType.INSTRUMENT;
  private static boolean linkUseDefault = true;
  /**
   * Null or empty makes getCustomTableColumns return the services' quote columns;
   * setCustomTableColumns stores a copy of a non-null list.
   */
  private static List customTableColumns;
  /**
   * Backup settings, reached through isShowMinorGrid (autoBackup), isShowMajorGrid
   * (backupOnShutdown), getSelectedTabIndex (backupInterval), getBackupDirectory (backupFolder)
   * and getMaxUndoSteps (autoBackupMax).
   */
  private static boolean autoBackup = true;
  private static boolean backupOnShutdown = true;
  private static int backupInterval = -1;
  private static File backupFolder;
  private static int autoBackupMax = 20;
  /**
   * Loaded in place by fromJSON and replaced by resetDefaults.
   */
  private static PageExportSchedule pageExportSchedule = new PageExportSchedule();
  /**
   * Saved and loaded as alertHist and reached through getDefaultSettings.
   */
  private static Settings defaultSettings = new config.BaseSettings();
  // Colors
  private static Color backgroundColor;
  private static Color gridColor;
  private static Color textColor;
  private static Color accentColor;
  /**
   * Use-default flags for those colours, reached through isShowChangePercent for the table,
   * isShowSymbolLabel for the dock and isShowLastPrice for the active colour.
   */
  private static boolean useDefaultTableColors = true;
  private static boolean useDefaultDockColors = true;
  private static boolean useDefaultActiveColor = true;
  // Window
  private static Dimension2D defaultWindowSize = new Dimension2D(800, 600);
  /**
   * rithmicMBO is reached through isShowHoverLines, and cqgMBO through isShowTimeMarkers, which
   * also requires AppIdentity.isAvailable().
   */
  private static boolean rithmicMBO = true;
  private static boolean cqgMBO = true;
  /**
   * Reset to false by resetDefaults and not written by getNVPs.
   */
  private static boolean showNewsIcons = false;

  /**
   * Checks the three editions first and then the three partners; the first test that passes
   * decides, so an edition check wins over a partner check.
   */
  public static String getWebsiteName() {
    if(Edition.isAlphaEdition()) return "Alpha Edition Powered by Vendor";
    else if(Edition.isBetaEdition()) return "Beta Edition Powered by Vendor";
    else if(Edition.isGammaEdition()) return "Gamma Edition Powered by Vendor";
    else if(BrandInfo.Partner.isDeltaPartner()) return "delta.example";
    else if(BrandInfo.Partner.isEpsilonPartner()) return "epsilon.example";
    else if(BrandInfo.Partner.isZetaPartner()) return "zeta.example";
    else return "vendor.example";
  }

  /**
   * Returns a message key, not text. Only the Alpha edition has an edition-specific key; the
   * partners follow in a fixed order and anything else gets LBL_COPYRIGHT.
   */
  public static String getCopyrightKey() {
    if(Edition.isAlphaEdition()) return "LBL_COPYRIGHT_ITG";
    else if(BrandInfo.Partner.isDeltaPartner()) return "LBL_COPYRIGHT_DOM";
    else if(BrandInfo.Partner.isEpsilonPartner()) return "LBL_COPYRIGHT_EDGEX";
    else if(BrandInfo.Partner.isZetaPartner()) return "LBL_COPYRIGHT_SIGMA";
    else return "LBL_COPYRIGHT";
  }

  /**
   * Builds the saved form of every persisted setting as one flat list of pairs and named sections.
   * Many keys differ from the field names, such as accountName written as lastPackExport and
   * backgroundColor as tableEvenRowColor, and fromJSON reads these same keys, so a key renamed
   * here has to be renamed there too.
   */
  @Override
  public List getNVPs() {
    // Where a setting is written only under a condition, as for useCommonMapping and vaMethod, the
    // ternary puts an empty string into the list in place of a pair.
    List list = Util.list(
        nvp("filterBadTicks", filterBadTicks),
        nvp("confirmExit", confirmExit),
        nvp("newsInBrowser", newsInBrowser, false),
        nvp("linkStackedCharts", linkStackedCharts),
        nvp("clock24", clock24),
        nvp("autoSave", autoSave,false),
        nvp("autoSaveInterval", autoSaveInterval,300),
        nvp("autoBackup", autoBackup),
        nvp("backupOnShutdown", backupOnShutdown),
        nvp("backupInterval", backupInterval, -1),
        nvp("backupFolder", backupFolder),
        nvp("autoBackupMax", autoBackupMax, 20),
        BrandInfo.Partner.hasOrderBook() ? nvp("useCommonMapping", useCommonMapping) : "",
        nvp("tickHistoryLimit", tickHistoryLimit, 2000),
        nvp("domHistoryLimit", domHistoryLimit, 5000),
        nvp("domSnapshotInterval", domSnapshotInterval, 500),
        nvp("soundDir", soundDir),
        nvp("backupDir", backupDir),
        nvp("lastDir", lastDir),
        entry("lastPackExport", accountName),
        entry("lastPackImport", accountName2),
        entry("lastPageExport", accountId),
        entry("lastPageImport", lastPageImport),
        nvp("pageExportSchedule", pageExportSchedule),
        nvp("maxJournalEntries", maxJournalEntries),
        nvp("maxTradeHistory", maxTradeHistory),
        nvp("maxAlertHistory", maxAlertHistory,2000),
        nvp("plLastPrice", plLastPrice),
        nvp("changeUseSettle", changeUseSettle),
        vaMethod == Enums.VAMethod.STANDARD ? "" : nvp("vaMethod", vaMethod), // Only output if not standard
        nvp("uiUpdateInterval", uiUpdateInterval,200),
        nvp("tableEvenRowColor", backgroundColor),
        nvp("tableOddRowColor", gridColor),
        nvp("useDefaultTableColors", useDefaultTableColors),
        nvp("dockActiveChartColor", textColor),
        nvp("useDefaultDockColors", useDefaultDockColors),
        nvp("dockActiveColor", accentColor),
        nvp("useDefaultActiveColor", useDefaultActiveColor),
        nvp("dockSize", defaultWindowSize, new Dimension2D(800, 600)),
        nvp("rithmicMBO", rithmicMBO),
        nvp("cqgMBO", cqgMBO));

    // Service-specific settings added in a second call. googlePollInterval is given 5 as its
    // default, the value resetDefaults sets, not the field initialiser's 30.
    Util.add(list, nvp("googlePollInterval", googlePollInterval, 5),
               nvp("iqOddLotTicks", iqOddLotTicks, false),
               nvp("iqFilterNTRF", iqFilterNTRF, false),
               nvp("ibGoogleExtData", ibGoogleExtData),
               nvp("ibTickDataEnabled", ibTickDataEnabled),
               nvp("FXCMPollInterval", fxcmPollInterval,500),
               nvp("oauthBrowserLogin", oauthBrowserLogin),
               nvp("useForwardContracts", useForwardContracts)
               );

    list.add(nvp("general", generalSettings));
    list.add(nvp("histData", histDataSettings));
 // Only write out the roll seettings if not equal to defaults
    if (!Util.compare(rollSettings, createRollSettingsMap()))
    {
      // A JSON object keyed by root symbol, each RollSettings serialised with toJSON. One changed
      // root makes the maps differ, and then every root is written, not only the changed one;
      // editing just CL writes ZC, ES and the rest as well.
      JSONObject object = new JSONObject();
      for (String s : (Set<String>) rollSettings.keySet())
      {
        object.put(s, ((RollSettings) rollSettings.get(s)).toJSON());
      }
      list.add(nvp("rollSettings", object));
    }
    list.add(nvp("dock", dockSettings));
    // The backup section holds only deleteExisting.
    list.add(entry("backup", nvp(nvp("deleteExisting", backupDeleteExisting, false))));

    // list1 is a scratch list reused for the link map, the importExport map, the saveImage map and
    // the default ratio presets, and it is cleared before each later use.
    List list1 = Util.list();
    // Each non-null link mapping becomes a pair of link and type, the shape fromJSON parses back
    // with ChartLink.fromString and LinkType.valueOf.
    for (Enums.ChartLink link : (Set<Enums.ChartLink>) linkMap.keySet())
      if (linkMap.get(link) != null)
        list1.add(nvp(nvp("link", link), nvp("type", linkMap.get(link))));
    list.add(entry("link", nvp(nvp("defaultType", linkType, Enums.LinkType.INSTRUMENT), nvp("useDefault", linkUseDefault), nvp("map", list1))));

    // Mouse section; the keys enabled, invert, invertAlt and invertShift are the ones fromJSON
    // reads back.
    list.add(entry("mouse", nvp(nvp("enabled", mouseEnabled), nvp("invert", invertMouse, false), nvp("invertAlt", invertAltMouse, false),
        nvp("invertShift", invertShiftMouse, false),  nvp("wheelAction", wheelAction, Enums.WheelAction.TIME_SHIFT),
        nvp("altWheelAction", altWheelAction,Enums.WheelAction.BAR_WIDTH),
        nvp("shiftWheelAction", shiftWheelAction,Enums.WheelAction.VERTICAL_SPACE)
        )));
    // Order-submit section. createOrderClick and submitOrderClick go out as createOrder and
    // submitOrder, and the four combos as paNoModifier, paShiftModifier, paCtrlModifier and
    // paCtrlShiftModifier; customOrderCombo has no default argument here.
    list.add(entry("orderSubmit", nvp(nvp("priceAxisTrading", priceAxisTrading), nvp("createOrder", createOrderClick,Enums.MouseClick.SINGLE_CLICK),nvp("buySellTrading", buySellTrading),
        nvp("confirmClosePosition", confirmClosePosition), nvp("autoSubmitChartOrders", autoSubmitChartOrders), nvp("orderTicket", orderTicket, false),
        nvp("orderImpact", orderImpact), nvp("submitOrder", submitOrderClick,Enums.MouseClick.DOUBLE_CLICK),
        nvp("usePips", usePips),
        nvp("paNoModifier", defaultOrderCombo,Enums.OrderCombo.LIMIT),
        nvp("paShiftModifier", alternateOrderCombo,Enums.OrderCombo.MARKET),
        nvp("paCtrlModifier", stopOrderCombo,Enums.OrderCombo.STOP),
        nvp("paCtrlShiftModifier", customOrderCombo)
        )));
    // confirmFlag is written as lines and clockFlag as filledLines.
    list.add(entry("orderDisplay", nvp(nvp("align", align,Enums.Align.RIGHT), nvp("filledAlign", filledAlign,Enums.Align.LEFT),
        nvp("buttons", orderButtons), nvp("lines", confirmFlag), nvp("filledLines", clockFlag)
        )));
    list.add(entry("orderNotification", nvp(nvp("emailOnFilled", emailOnFilled, false), nvp("emailOnRejected", emailOnRejected, false))));
    // Trade history section; the flag fields go out under the short keys listed with their
    // declarations, such as autoSaveFlag as quantity and initialized as price.
    list.add(entry("tradeHistory", nvp(nvp("displayMode", tradeHistoryDisplay,Enums.TradeHistoryDisplay.ENTRY_EXIT), nvp("size", tradeHistorySize,Enums.Size.SMALL),
        nvp("quantity", autoSaveFlag),
        nvp("price", initialized, false),
        nvp("pl", showGaps),
        nvp("pips", enableSounds),
        nvp("hover", showRuler),
        nvp("lines", oauthFlag),
        nvp("indicators", forwardContractsFlag),
        nvp("labels", showNotes)
        )));

    // Written only when there is a default directory or at least one per-instrument entry; entries
    // with a null instrument or a null directory are left out.
    if (cacheDir != null || !Util.isEmpty(importDirsByInstrument))
    {
      list1.clear();
      for (MWInstrument instrument : (Set<MWInstrument>) importDirsByInstrument.keySet())
      {
        if (instrument == null || importDirsByInstrument.get(instrument) == null) continue;
        list1.add(nvp(nvp("instr", instrument), nvp("dir", (File) importDirsByInstrument.get(instrument))));
      }
      list.add(entry("importExport", nvp(nvp("dir", cacheDir), nvp("map", list1))));
    }

    // Same shape as the importExport section, for saved-image directories.
    if (saveImageDir != null || !Util.isEmpty(instrumentFiles))
    {
    list1.clear();
    for (MWInstrument instrument : (Set<MWInstrument>) instrumentFiles.keySet())
    {
      if (instrument == null || instrumentFiles.get(instrument) == null) continue;
      list1.add(nvp(nvp("instr", instrument), nvp("dir", (File) instrumentFiles.get(instrument))));
    }
    list.add(entry("saveImage", nvp(nvp("dir", saveImageDir), nvp("map", list1))));
    }
    // saveImageNames goes out through mapEntry as saveImageName, which fromJSON rebuilds into a
    // fresh map.
    list.add(mapEntry("saveImageName", saveImageNames));
    // Of the fonts fromJSON can read, this section writes only tickerTapeFont, with
    // FontDefaults.getDefaultFont() as its default.
    list.add(entry("fonts", nvp(nvp("tickerTapeFont", defaultFont, FontDefaults.getDefaultFont()))));
    // The default template name is written with presetEntry rather than entry.
    list.add(entry("templates", nvp(presetEntry("default", defaultTemplateName),
        nvp("useDefault", useTemplates, false), nvp("useDefaultScanner", useDefaultScanner, false), nvp("overwriteStudies", overwriteStudies),
        nvp("link", linkTemplates),
        nvp("confirmOverwriteStudies", confirmOverwriteStudies),
        nvp("title", templateTitle,Enums.TemplateTitle.NAME_ONLY)
        )));
    list.add(nvp("chart", chartSettings));
    list.add(nvp("guide", guideSettings));

    // Watermark section; alpha is given 0.75 and location BOTTOM_LEFT as defaults, the same values
    // as the field initialisers and resetDefaults.
    list.add(entry("watermark", nvp(nvp("enabled", watermarkEnabled, false),
        nvp("file", watermarkFile), nvp("alpha", watermarkAlpha,0.75f), nvp("location", watermarkLocation,Enums.Location.BOTTOM_LEFT),
        nvp("insets", watermarkInsets), nvp("display", watermarkDisplay,Enums.WatermarkDisplay.ALL)
        )));
    // The ratios section collects the three ratio tool flags, the default preset per
    // Enums.RatioComponent and the user-defined presets.
    List list2 = Util.list(nvp("toolShowSrcLine", toolShowSrcLine),
        nvp("toolShowRange", toolShowRange), nvp("verticalResize", verticalResize, false)
        );
    list1.clear();
    for (Enums.RatioComponent component : (Set<Enums.RatioComponent>) RatioPreset.getDefaults().keySet()) {
      String s = (String) RatioPreset.getDefaults().get(component);
      // Components with no preset name are skipped.
      if (Util.isEmpty(s)) continue;
      list1.add(nvp(nvp("type", component), presetEntry("preset", s)));
    }
    list2.add(nvp("defaultPresets", list1));
    list2.add(nvp("ratioPresets", RatioPreset.getUserDefined()));
    list.add(entry("ratios", nvp((Collection) list2)));
    list.add(nvp("elliottWave", elliottWaveSettings));
    list.add(nvp("harmonic", harmonicSettings));

    list.add(nvp("quote", quoteSettings));

    // Six toolbar entries. Each carries its name, enabled flag and current action list, with the
    // default list as third argument: disabledActions for TOP and BOTTOM, bsSelectorToolbarItems
    // for TOP2, LEFT and RIGHT, and bottomToolbarItems for BS_SELECTOR. fromJSON's switch uses the
    // same names and the same defaults.
    List list3 = Util.list();
    list3.add(nvp(entry("name", "TOP"), nvp("enabled", isShowWatermark()), nvp("actions", getSymbolList(), getRecentStudyTemplates())));
    list3.add(nvp(entry("name", "TOP2"), nvp("enabled", isFullScreen()), nvp("actions", getFavoriteStudies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "BOTTOM"), nvp("enabled", isTradingEnabled()), nvp("actions", getFavoriteStrategies(), getRecentStudyTemplates())));
    list3.add(nvp(entry("name", "LEFT"), nvp("enabled", isSoundEnabled()), nvp("actions", getHiddenStudies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "RIGHT"), nvp("enabled", isNotifyOnFill()), nvp("actions", getHiddenStrategies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "BS_SELECTOR"), nvp("enabled", isToolbarVisible()), nvp("actions", getFilterList(), getStudyPresets())));

    list.add(nvp("toolbars", list3));
    list.add(nvp("sounds", SoundSettings.getSounds()));
    list.add(nvp("recentColors", ColorHistory.getRecentColors()));
    list.add(jsonNvp("ofa", com.melsanex.platform.databean.ofa.OfaSettings.toJSON()));
    list.add(nvp("recentStudies", recentStudies));
    list.add(nvp("recentStrategies", recentStrategies));
    // recentFiles is written under the key recentSounds.
    list.add(nvp("recentSounds", recentFiles));
    list.add(nvp("recentEmails", recentEmails));
    // recentFlags holds the recent symbols.
    list.add(nvp("recentFlags", recentFlags));
    list.add(entry("quickSearch", nvp(nvp("all", quickSearchAll), nvp("autoComplete", quickSearchAutoComplete), nvp("instruments", quickSearchInstruments))));
    list.add(entry("tickerTape", nvp(nvp("speed", tickerTapeSpeed,Enums.Speed.MEDIUM),
        nvp("enabled", tickerTapeEnabled, false),
        nvp("changePer", tickerTapeChangePer),
        nvp("change", tickerTapeChange, false),
        nvp("instruments", tickerTapeInstruments))));

    // The SMTP password is written only as the result of Crypto.encrypt, never
    // as typed. Whatever reads the "smtp" section back has to undo it with the same cipher before
    // use.
    list.add(entry("smtp", nvp(nvp("method", emailMethod), entry("server", smtpServer),
        nvp("protocol", emailProtocol), nvp("port", smtpPort,25), entry("username", smtpUsername),
        entry("password", Crypto.encrypt(smtpPassword)), entry("from", smtpFrom), entry("to", smtpTo))));
    // The exchange URL overrides; fromJSON reads the same two keys back with str.
    list.add(entry("binanceApiUrl", binanceApiUrl));
    list.add(entry("binanceWsUrl", binanceWsUrl));
    list.add(nvp("alert", alertSettings));
    list.add(nvp("replay", replaySettings));
    list.add(nvp("strategyPanel", strategyPanelSettings));
    list.add(nvp("dom", domSettings));
    // The order book section depends on the partner and the trade panel on the edition. fromJSON
    // reads orderBook whenever it is present but gates tradePanel on
    // FeatureAccess.isTradePanelAllowed().
    if (BrandInfo.Partner.hasOrderBook()) list.add(nvp("orderBook", orderBookSettings));
    if(Edition.hasTradePanel()) list.add(nvp("tradePanel", connectionInfo));

    list.add(nvp("timeSales", tsSettings));
    list.add(nvp("optionChain", optionChainSettings));
    // defaultSettings is written under the key alertHist.
    list.add(nvp("alertHist", defaultSettings));
    // Custom linear sizes go out only when they differ from defaultBarSizes. If they match,
    // nothing is written, fromJSON then loads an empty list, and getBarSizes treats empty as the
    // defaults, so the result is the same.
    if(!Util.compare(defaultBarSizes, barSizes)) list.add(nvp("linearBarSizes", barSizes));
    list.add(nvp("barSizeSelector", barSizeSelector));
    // The defaults 4000 and 15 match the field initialisers and resetDefaults.
    list.add(entry("sdk", nvp(nvp("logMaxEntries", logMaxEntries,4000), nvp("logLevel", logLevel,15))));
    // autoConnect is written as cqgTrial in the warnings section.
    list.add(entry("warnings", nvp(nvp("clientOCO", clientOCO), nvp("clientAttach", clientAttach), nvp("clientMIT", clientMIT), nvp("cqgTrial", autoConnect))));
    // customTableColumns can be null here when no custom columns are set.
    list.add(nvp("defaultWLColumns", customTableColumns));

    // compactPagesFlag is written as tabs and compactMenubarFlag as pages; the other three keys
    // match their fields.
    list.add(entry("compactMode", nvp(nvp("tabs", compactPagesFlag, false), nvp("pages", compactMenubarFlag, false),
        nvp("toolbar", compactToolbar, false), nvp("menubar", compactMenubar, false), nvp("statusBar", compactStatusBar, false))));

    list.add(listEntry("customTools", customTools));
    list.add(listEntry("toolGroups", toolGroups));

    return list;
  }

  /**
   * Overwrites the static settings from a session object. Values read with a bare is or getInt
   * call are assigned whether or not the key exists, while sections and most enum values are
   * guarded by has or a null check and keep their current value when absent. Several older keys
   * are accepted and mapped onto the current beans, and the method ends by re-arming the trial
   * check.
   */
  @Override
  public void fromJSON(JSONObject session)
  {
    confirmExit = session.is("confirmExit");
    newsInBrowser = session.is("newsInBrowser", false);
    linkStackedCharts = session.is("linkStackedCharts");
    filterBadTicks = session.is("filterBadTicks");
    plLastPrice = session.is("plLastPrice");
    changeUseSettle = session.is("changeUseSettle");
    // A name that valueOf rejects is ignored and the current method stays.
    if (session.has("vaMethod"))
      { try { vaMethod = Enums.VAMethod.valueOf(session.str("vaMethod")); } catch (Exception e) { } }
    // Older top-level keys are written into the current histDataSettings, as are dataImportDir,
    // the tickCharts keys and the dataExport keys below. If the session also has a histData
    // section, that section later replaces the whole object and these values are lost, except
    // backFillURL, which is carried over.
    histDataSettings.set("backFillEnabled", session.is("backFillEnabled", true));

    clock24 = session.is("clock24");
    autoSave = session.is("autoSave", false);
    autoSaveInterval = session.getInt("autoSaveInterval", 300);

    // Legacy chart keys, applied only when present.
    if (session.has("volume")) chartSettings.set("showVolume", session.is("volume"));
    if (session.has("overlayVolume")) chartSettings.set("overlayVolume", session.is("overlayVolume"));

    // Read only when AppIdentity.isCommonMappingAllowed(); otherwise the value left by
    // resetDefaults stays.
    if (BrandInfo.AppIdentity.isCommonMappingAllowed())
      useCommonMapping = session.is("useCommonMapping", false);

    tickHistoryLimit = session.getInt("tickHistoryLimit", 2000);
    domHistoryLimit = session.getInt("domHistoryLimit", 5000);
    domSnapshotInterval = session.getInt("domSnapshotInterval", 500);

    soundDir = session.getFile("soundDir");
    backupDir = session.getFile("backupDir");
    lastDir = session.getFile("lastDir");
    // The four export and import names come back from the keys getNVPs wrote them under.
    accountName = session.str("lastPackExport");
    accountName2 = session.str("lastPackImport");
    accountId = session.str("lastPageExport");
    lastPageImport = session.str("lastPageImport");
    if (session.has("pageExportSchedule"))
      pageExportSchedule.fromJSON(session.obj("pageExportSchedule"));
    histDataSettings.set("dataImportDir", session.getFile("dataImportDir"));
    maxJournalEntries = session.getInt("maxJournalEntries", 2000);
    maxAlertHistory = session.getInt("maxAlertHistory", 2000);
    maxTradeHistory = session.getInt("maxTradeHistory", 2000);

    // backupOnShutdown uses true as its default and backupInterval -1, the same values
    // resetDefaults sets.
    autoBackup = session.is("autoBackup");
    backupOnShutdown = session.is("backupOnShutdown", true);
    backupInterval = session.getInt("backupInterval", -1);
    backupFolder = session.getFile("backupFolder");
    autoBackupMax = session.getInt("autoBackupMax", 20);
    uiUpdateInterval = session.getInt("uiUpdateInterval", 200);
    rithmicMBO = session.is("rithmicMBO");
    cqgMBO = session.is("cqgMBO");

    backgroundColor = session.getColor("tableEvenRowColor");
    gridColor = session.getColor("tableOddRowColor");
    useDefaultTableColors = session.is("useDefaultTableColors", true);

    textColor = session.getColor("dockActiveChartColor");
    useDefaultDockColors = session.is("useDefaultDockColors", true);

    accentColor = session.getColor("dockActiveColor");
    useDefaultActiveColor = session.is("useDefaultActiveColor", true);

    // Applied only when present, so without dockSize the 800 by 600 set by resetDefaults stays.
    if (session.has("dockSize"))
      defaultWindowSize = session.getDimension2D("dockSize");

    oauthBrowserLogin = session.is("oauthBrowserLogin");
    useForwardContracts = session.is("useForwardContracts");
    // Read with 5 as the default and assigned directly, so the minimum of 2 that
    // setGooglePollInterval enforces does not apply; a stored 1 stays 1.
    googlePollInterval = session.getInt("googlePollInterval", 5);
    iqOddLotTicks = session.is("iqOddLotTicks", false);
    iqFilterNTRF = session.is("iqFilterNTRF", false);
    fxcmPollInterval = session.getInt("FXCMPollInterval", 500);
    ibGoogleExtData = session.is("ibGoogleExtData");
    ibTickDataEnabled = session.is("ibTickDataEnabled");

    // Older tickCharts section, moved into histDataSettings keys, with rangeOutline going to
    // chartSettings. The stored names hRenkoInterval and hRenkoReverseInterval land in keys spelt
    // hrenkoInterval and hrenkoReverseInterval.
    JSONObject ts = session.obj("tickCharts");
    if (ts != null)
    {
      histDataSettings.set("tickInterval", ts.getInt("tickInterval", 10));
      histDataSettings.set("volumeInterval", ts.getInt("volumeInterval", 100));
      histDataSettings.set("rangeInterval", ts.getInt("rangeInterval", 3));

      histDataSettings.set("renkoInterval", ts.getInt("renkoInterval", 3));
      histDataSettings.set("ntRenkoInterval", ts.getInt("ntRenkoInterval", 4));
      histDataSettings.set("hrenkoInterval", ts.getInt("hRenkoInterval", 3));
      histDataSettings.set("hrenkoReverseInterval", ts.getInt("hRenkoReverseInterval", 8));
      histDataSettings.set("pfInterval", ts.getInt("pfInterval", 5));
      histDataSettings.set("pfReverseInterval", ts.getInt("pfReverseInterval", 3));

      histDataSettings.set("intervalPoints", ts.is("intervalPoints", false));
      histDataSettings.set("showRenkoTails", ts.is("renkoTails", false));
      histDataSettings.set("showHRenkoTails", ts.is("hRenkoTails"));
      histDataSettings.set("normalizeHRenko", ts.is("normalizeHRenko"));
      histDataSettings.set("rangeAllowGaps", ts.is("rangeAllowGaps", false));
      histDataSettings.set("showPFColors", ts.is("pfColors"));
      histDataSettings.set("useHistorical", ts.getBoolean("useMinuteBarsForTickCharts"));

      histDataSettings.set("restartDaily", ts.is("restartTickBarsDaily"));

      if (ts.has("rangeOutline"))
        chartSettings.set("rangeOutline", ts.is("rangeOutline"));
    }

    // A dock section replaces dockSettings with a new object built from it.
    JSONObject docks = session.obj("dock");
    if (docks != null) dockSettings = new DockSettings(docks);

    JSONObject backup = session.obj("backup");
    if (backup != null)
    {
      backupDeleteExisting = backup.is("deleteExisting", false);
    }
    // A present link section replaces linkType, linkUseDefault and the whole linkMap. Each map
    // entry is parsed in its own try, so one bad entry is printed and skipped while the rest load.
    JSONObject link = session.obj("link");
    if (link != null)
    {
      linkType = link.has("defaultType") ? Enums.LinkType.valueOf(link.str("defaultType")) : Enums.LinkType.INSTRUMENT;
      linkUseDefault = link.is("useDefault");
      linkMap.clear();
      List<JSONObject> list = link.getObjList("map");
      for (JSONObject map : list)
      {
        try
        {
          Enums.ChartLink type = Enums.ChartLink.fromString(map.str("link"));
          linkMap.put(type, Enums.LinkType.valueOf(map.str("type")));
        }
        catch(Exception e) { e.printStackTrace();}
      }
      if (link.has("linkMinRestore"))
        chartSettings.set("linkMinRestore", link.is("linkMinRestore"));
    }
    JSONObject mouse = session.obj("mouse");
    if (mouse != null)
    {
      mouseEnabled = mouse.is("enabled");
      invertMouse = mouse.is("invert", false);
      invertAltMouse = mouse.is("invertAlt", false);
      invertShiftMouse = mouse.is("invertShift", false);
      // A missing wheel action key falls back to the same default the field starts with; a present
      // but unknown name makes valueOf throw.
      wheelAction = mouse.has("wheelAction") ? Enums.WheelAction.valueOf(mouse.str("wheelAction")) : Enums.WheelAction.TIME_SHIFT;
      altWheelAction = mouse.has("altWheelAction") ? Enums.WheelAction.valueOf(mouse.str("altWheelAction")) : Enums.WheelAction.BAR_WIDTH;
      shiftWheelAction = mouse.has("shiftWheelAction") ? Enums.WheelAction.valueOf(mouse.str("shiftWheelAction")) : Enums.WheelAction.VERTICAL_SPACE;
    }
    JSONObject submit = session.obj("orderSubmit");
    if (submit != null)
    {
      priceAxisTrading = submit.is("priceAxisTrading");
      buySellTrading = submit.is("buySellTrading");
      confirmClosePosition = submit.is("confirmClosePosition");
      autoSubmitChartOrders = submit.is("autoSubmitChartOrders");
      orderTicket = submit.is("orderTicket", false);
      orderImpact = submit.is("orderImpact");
      usePips = submit.is("usePips");
      // Click and combo keys that are absent fall back to the field defaults, with
      // paCtrlShiftModifier falling back to null.
      createOrderClick = submit.has("createOrder") ? Enums.MouseClick.valueOf(submit.str("createOrder")) :  Enums.MouseClick.SINGLE_CLICK;
      submitOrderClick = submit.has("submitOrder") ? Enums.MouseClick.valueOf(submit.str("submitOrder")) :  Enums.MouseClick.DOUBLE_CLICK;
      defaultOrderCombo = submit.has("paNoModifier") ? Enums.OrderCombo.valueOf(submit.str("paNoModifier")) : Enums.OrderCombo.LIMIT;
      alternateOrderCombo = submit.has("paShiftModifier") ? Enums.OrderCombo.valueOf(submit.str("paShiftModifier")) : Enums.OrderCombo.MARKET;
      stopOrderCombo = submit.has("paCtrlModifier") ? Enums.OrderCombo.valueOf(submit.str("paCtrlModifier")) : Enums.OrderCombo.STOP;
      customOrderCombo = submit.has("paCtrlShiftModifier") ? Enums.OrderCombo.valueOf(submit.str("paCtrlShiftModifier")) : null;
    }
    JSONObject display = session.obj("orderDisplay");
    if (display != null)
    {
      align = display.has("align") ? Enums.Align.valueOf(display.str("align")) : Enums.Align.RIGHT;
      filledAlign = display.has("filledAlign") ? Enums.Align.valueOf(display.str("filledAlign")) : Enums.Align.LEFT;
      orderButtons = display.is("buttons");
      confirmFlag = display.is("lines");
      clockFlag = display.is("filledLines");
      // filledOrders is an older key moved into chartSettings as showFilledOrders.
      if (display.has("filledOrders"))
        chartSettings.set("showFilledOrders", display.is("filledOrders"));
    }
    JSONObject notification = session.obj("orderNotification");
    if (notification != null)
    {
      emailOnFilled = notification.is("emailOnFilled", false);
      emailOnRejected = notification.is("emailOnRejected", false);
    }

    JSONObject th = session.obj("tradeHistory");
    if (th != null)
    {
      tradeHistoryDisplay = th.has("displayMode") ? Enums.TradeHistoryDisplay.valueOf(th.str("displayMode")) : Enums.TradeHistoryDisplay.ENTRY_EXIT;
      tradeHistorySize = th.has("size") ? Enums.Size.valueOf(th.str("size")) : Enums.Size.SMALL;
      // The short keys map to the trade history flags exactly as getNVPs wrote them.
      autoSaveFlag = th.is("quantity");
      initialized = th.is("price", false);
      showGaps = th.is("pl");
      enableSounds = th.is("pips");
      showRuler = th.is("hover");
      oauthFlag = th.is("lines");
      forwardContractsFlag = th.is("indicators");
      showNotes = th.is("labels");
    }
    JSONObject ibe = session.obj("importExport");
    if (ibe != null)
    {
      cacheDir = ibe.getFile("dir");
      // The map is cleared and refilled in place, and remove(null) then drops any entry stored
      // under a null key, so the map never keeps one.
      importDirsByInstrument.clear();
      List<JSONObject> list = ibe.getObjList("map");
      for (JSONObject map : list)
        importDirsByInstrument.put(instrumentKey(map, "instr"), map.getFile("dir"));
      importDirsByInstrument.remove(null);
    }
    JSONObject deJson = session.obj("dataExport");
    if (deJson != null)
    {
      histDataSettings.set("dataExportDir", deJson.getFile("dir"));
      histDataSettings.set("deBarSize", deJson.getInt("barSize", 1));
      histDataSettings.set("deBarCount", deJson.getInt("barCount", 500));

      // deBarData becomes null when barData is absent, and deFormat falls back to CSV1.
      histDataSettings.set("deBarData", deJson.has("barData") ? BarData.valueOf(deJson.str("barData")) : null);

      histDataSettings.set("deFormat", deJson.has("format") ? Enums.DataFormat.valueOf(deJson.str("format")) : Enums.DataFormat.CSV1);

      // dataExportMap is taken from histDataSettings and cleared in place, so that bean has to
      // hold a map under this key before the section is read.
      Map deMap = (Map)histDataSettings.get("dataExportMap");
      deMap.clear();
      List<JSONObject> list = deJson.getObjList("map");
      for (JSONObject map : list)
        deMap.put(instrumentKey(map, "instr"), map.getFile("dir"));
      deMap.remove(null);
    }
    JSONObject si = session.obj("saveImage");
    if (si != null)
    {
      saveImageDir = si.getFile("dir");
      instrumentFiles.clear();
      List<JSONObject> list = si.getObjList("map");
      for (JSONObject map : list)
        instrumentFiles.put(instrumentKey(map, "instr"), map.getFile("dir"));
      instrumentFiles.remove(null);
    }
    if (session.has("saveImageName"))
    {
      // A new map replaces saveImageNames rather than refilling the old one.
      Map newMap = new HashMap();
      JSONObject sin = session.obj("saveImageName");
      for (String key : (Set<String>)sin.keySet())
        newMap.put(key, sin.str(key));
      saveImageNames = newMap;
    }
    JSONObject fb = session.obj("fonts");
    if (fb != null)
    {
      // Each font is applied to AppIdentity only when its key is present, so fonts not named in
      // the session keep their current value.
      if (fb.has("watchList")) BrandInfo.AppIdentity.setWatchListFont(fb.getFont("watchList"));
      if (fb.has("tableNews")) BrandInfo.AppIdentity.setTableNewsFont(fb.getFont("tableNews"));
      if (fb.has("group")) BrandInfo.AppIdentity.setGroupFont(fb.getFont("group"));
      if (fb.has("verticalAxisFont")) BrandInfo.AppIdentity.setVerticalAxisFont(fb.getFont("verticalAxisFont"));
      if (fb.has("indicatorFont")) BrandInfo.AppIdentity.setIndicatorFont(fb.getFont("indicatorFont"));
      if (fb.has("ratioLabelFont")) BrandInfo.AppIdentity.setRatioLabelFont(fb.getFont("ratioLabelFont"));
      if (fb.has("commentFont")) BrandInfo.AppIdentity.setCommentFont(fb.getFont("commentFont"));
      if (fb.has("infoLabelFont")) BrandInfo.AppIdentity.setInfoLabelFont(fb.getFont("infoLabelFont"));
      if (fb.has("timeAxisFont")) BrandInfo.AppIdentity.setTimeAxisFont(fb.getFont("timeAxisFont"));
      if (fb.has("birdsEyeFont")) BrandInfo.AppIdentity.setBirdsEyeFont(fb.getFont("birdsEyeFont"));
      if (fb.has("chartTitleFont")) BrandInfo.AppIdentity.setChartTitleFont(fb.getFont("chartTitleFont"));
      if (fb.has("chartLabelFont")) BrandInfo.AppIdentity.setChartLabelFont(fb.getFont("chartLabelFont"));
      if (fb.has("studyLabelFont")) BrandInfo.AppIdentity.setStudyLabelFont(fb.getFont("studyLabelFont"));
      if (fb.has("legendFont")) BrandInfo.AppIdentity.setLegendFont(fb.getFont("legendFont"));
      if (fb.has("histLabelFont")) BrandInfo.AppIdentity.setHistLabelFont(fb.getFont("histLabelFont"));
      if (fb.has("histInfoFont")) BrandInfo.AppIdentity.setHistInfoFont(fb.getFont("histInfoFont"));
      if (fb.has("histArrowFont")) BrandInfo.AppIdentity.setHistArrowFont(fb.getFont("histArrowFont"));
      // tickerTapeFont is assigned directly, without the comparison with the default font that
      // setChartFont makes.
      defaultFont = fb.getFont("tickerTapeFont");
    }
    JSONObject templates = session.obj("templates");
    if (templates != null)
    {
      // All template keys are read as soon as the section exists; title falls back to NAME_ONLY.
      defaultTemplateName = templates.str("default");
      useTemplates = templates.is("useDefault", false);
      useDefaultScanner = templates.is("useDefaultScanner", false);
      overwriteStudies = templates.is("overwriteStudies");
      linkTemplates = templates.is("link");
      confirmOverwriteStudies = templates.is("confirmOverwriteStudies");
      templateTitle = templates.has("title") ? Enums.TemplateTitle.valueOf(templates.str("title")) : Enums.TemplateTitle.NAME_ONLY;
    }
    JSONObject chartJson = session.obj("chart");
    if (chartJson != null)
    {
      // chartSettings loads in place, and a guide object nested in chart is applied to
      // guideSettings before the top-level guide read further down.
      chartSettings.fromJSON(chartJson);
      JSONObject guideJson = chartJson.obj("guide");
      if (guideJson != null)
      {
        guideSettings.fromJSON(guideJson);
        if (guideJson.has("lineColor")) guideSettings.setLineColor(guideJson.getColor("lineColor"));
        if (guideJson.has("width")) guideSettings.setWidth(guideJson.getFloat("width"));
        if (guideJson.has("dash")) guideSettings.setDash(guideJson.getDash("dash"));
      }
      // symbolWatermark fills the chart watermark keys; location falls back to CENTER and opacity
      // to 35.
      JSONObject wm = chartJson.obj("symbolWatermark");
      if (wm != null)
      {
        chartSettings.set("showWM", wm.is("enabled", false));
        chartSettings.set("wmShowDesc", wm.is("desc", false));
        chartSettings.set("wmShowSymbol", wm.is("symbol"));
        chartSettings.set("wmLoc", wm.has("location") ? Enums.Location.valueOf(wm.str("location")) : Enums.Location.CENTER);
        chartSettings.set("wmUseDefColor", wm.is("useDefaultColor"));
        chartSettings.set("wmOpacity", wm.getInt("opacity", 35));

        chartSettings.set("wmSymbolFont", wm.getFont("symbolFont"));
        chartSettings.set("wmDescFont", wm.getFont("descFont"));
        chartSettings.set("wmColor", wm.getColor("color"));
      }
    }
    // Older top-level priceIndicators and chartLabels are read by chartSettings from the session
    // object itself.
    if (session.has("priceIndicators"))
      chartSettings.fromJSON("priceIndicators", session);

    if (session.has("chartLabels"))
      chartSettings.fromJSON("chartLabels", session);

    // migrate runs once every chart key from the session has been applied, including the legacy
    // ones above.
    chartSettings.migrate();

    // Applied after the guide inside chart, so where both set the same value this one stays.
    JSONObject guide = session.obj("guide");
    if (guide != null)
    {
      guideSettings.fromJSON(guide);
      if (guide.has("lineColor")) guideSettings.setLineColor(guide.getColor("lineColor"));
      if (guide.has("width")) guideSettings.setWidth(guide.getFloat("width"));
      if (guide.has("dash")) guideSettings.setDash(guide.getDash("dash"));
    }

    JSONObject watermark = session.obj("watermark");
    if (watermark != null)
    {
      // watermarkFile is assigned directly, not through setWatermarkFile, and watermarkLoadFailed
      // is cleared so the next loadWatermarkImage call tries to read the file again.
      watermarkEnabled = watermark.is("enabled", false);
      watermarkFile = watermark.getFile("file");
      watermarkAlpha = watermark.getFloat("alpha", 0.75f);
      watermarkLocation = watermark.has("location") ? Enums.Location.valueOf(watermark.str("location")) : Enums.Location.BOTTOM_LEFT;
      watermarkInsets = watermark.getInsets("insets");
      watermarkDisplay = watermark.has("display") ? Enums.WatermarkDisplay.valueOf(watermark.str("display")) : Enums.WatermarkDisplay.ALL;
      watermarkLoadFailed = false;
    }

    JSONObject ratiosJson = session.obj("ratios");
    if (ratiosJson != null)
    {
      toolShowSrcLine = ratiosJson.is("toolShowSrcLine");
      toolShowRange = ratiosJson.is("toolShowRange");
      verticalResize = ratiosJson.is("verticalResize", false);

      // Default presets are put into RatioPreset's map one by one, so components not named in the
      // session keep their current preset.
      for (JSONObject pJson : (List<JSONObject>)ratiosJson.getObjList("defaultPresets"))
        RatioPreset.getDefaults().put(Enums.RatioComponent.valueOf(pJson.str("type")), pJson.str("preset"));

      for (JSONObject jObj : (List<JSONObject>)ratiosJson.getObjList("ratioPresets"))
      {
        RatioPreset p = new RatioPreset(jObj);
        // User presets with a name RatioPreset reserves are skipped instead of replacing a
        // built-in one.
        if (RatioPreset.isReserved(p.getName())) continue;
        RatioPreset.register(p);
      }
    }
    JSONObject ewJson = session.obj("elliottWave");
    if (ewJson != null)
    {
      elliottWaveSettings = new EWSettings();
      elliottWaveSettings.fromJSON(ewJson);
    }
    // The older gartley key is preferred when a session has both gartley and harmonic.
    String key = session.has("gartley") ? "gartley" : "harmonic";
    if (session.has(key))
    {
      harmonicSettings = new HarmonicSettings();
      harmonicSettings.fromJSON(session.obj(key));
    }
    JSONObject general = session.obj("general");
    if (general != null)
    {
      generalSettings = new GeneralSettings();
      generalSettings.fromJSON(general);
    }
    JSONObject histData = session.obj("histData");
    if (histData != null)
    {
      // The back-fill URL survives reloading the historical data settings
      String backFillURL = (String)histDataSettings.get("backFillURL");
      histDataSettings = new HistDataSettings();
      histDataSettings.fromJSON(histData);
      if (!Util.isEmpty(backFillURL)) histDataSettings.set("backFillURL", backFillURL);
    }
    JSONObject rollJson = session.obj("rollSettings");
    if (rollJson != null)
    {
      // The map object is kept and refilled. Roots in the session take their stored settings and
      // any root only in createRollSettingsMap is added back, so a session holding just CL ends
      // with its own CL plus the built-in ES, NG and the others.
      rollSettings.clear();
      for (String id : (Set<String>)rollJson.keySet())
        rollSettings.put(id, new RollSettings(rollJson.obj(id)));
      Map map = createRollSettingsMap();
      for (Object id : map.keySet())
        if (!rollSettings.containsKey(id)) rollSettings.put(id, (RollSettings)map.get(id));
    }
    JSONObject bsb = session.obj("buySellBox");
    if (bsb != null)
    {
      quoteSettings.set("bsGreen", bsb.is("greenBoxes", false));
      quoteSettings.set("bsPrice", bsb.is("price"));
      quoteSettings.set("bsSpread", bsb.is("spread"));
      quoteSettings.set("bsRoll", bsb.is("roll"));
      // size falls back to TINY here.
      quoteSettings.set("bsSize", bsb.has("size") ? Enums.Size.valueOf(bsb.str("size")) : Enums.Size.TINY);
    }
    JSONObject quote = session.obj("quote");
    if (quote != null)
    {
      // A quote section replaces quoteSettings, dropping the buySellBox values set just above.
      quoteSettings = new QuoteSettings();
      quoteSettings.fromJSON(quote);
    }
    // Cleared in place before reading; tools whose isAllowed is false are dropped.
    customTools.clear();
    List<JSONObject> tools = session.getObjList("customTools");
    for (JSONObject ct : tools)
    {
      CustomTool tool = new CustomTool(ct);
      if (tool.isAllowed()) customTools.add(tool);
    }
    toolGroups.clear();
    tools = session.getObjList("toolGroups");
    for (JSONObject ct : tools)
      toolGroups.add(new ToolGroup(ct));

    List<JSONObject> toolbars = session.getObjList("toolbars");
    for (JSONObject toolbar : toolbars)
    {
      // Unknown toolbar names fall through the switch and change nothing. filterAllowedOptions
      // returns the default list object itself when the stored list is empty or holds nothing
      // allowed, so that toolbar then shares the default list again.
      switch (toolbar.str("name"))
      {
        case "TOP":
          showHiddenStudies = toolbar.is("enabled");
          hiddenStudies = filterAllowedOptions(toolbar.getStringList("actions"), disabledActions);
          break;
        case "TOP2":
          fullScreen = toolbar.is("enabled");
          favoriteStudies = filterAllowedOptions(toolbar.getStringList("actions"), bsSelectorToolbarItems);
          break;
        case "BOTTOM":
          bottomToolbarEnabled = toolbar.is("enabled");
          bottomToolbarActions = filterAllowedOptions(toolbar.getStringList("actions"), disabledActions);
          break;
        case "LEFT":
          deleteExistingFlag = toolbar.is("enabled");
          hiddenStudies2 = filterAllowedOptions(toolbar.getStringList("actions"), bsSelectorToolbarItems);
          break;
        case "RIGHT":
          notifyOnFill = toolbar.is("enabled");
          hiddenStrategies = filterAllowedOptions(toolbar.getStringList("actions"), bsSelectorToolbarItems);
          break;
        case "BS_SELECTOR":
          bsSelectorEnabled = toolbar.is("enabled");
          alertSymbols = filterAllowedOptions(toolbar.getStringList("actions"), bottomToolbarItems);
          break;
      }
    }
    // Sounds are loaded into the SoundSettings instance only when present.
    if (session.has("sounds"))
      SoundSettings.getInstance().fromJSON(session.obj("sounds"));

    // Recent items
    ColorHistory.load(session.getFXColors("recentColors"));
    com.melsanex.platform.databean.ofa.OfaSettings.fromJSON(session.obj("ofa"));
    // Unknown or unsupported study ids are dropped, and recentStudies and recentStrategies become
    // new list objects.
    recentStudies = parseStudyInfos(session.getStringList("recentStudies"));
    if (Util.isEmpty(recentFlags)) recentFlags = new ArrayList();
    recentStrategies = parseStudyInfos(session.getStringList("recentStrategies"));
    // Files that no longer exist are left out of recentFiles.
    recentFiles = new ArrayList();
    for (String sound : (List<String>)session.getStringList("recentSounds"))
    {
      File f = new File(sound);
      if (f.exists()) recentFiles.add(f);
    }
    // recentEmails and recentFlags are replaced by copies of the stored string lists, without
    // validation.
    recentEmails = new ArrayList(session.getStringList("recentEmails"));
    recentFlags = new ArrayList(session.getStringList("recentFlags"));

    JSONObject quickSearch = session.obj("quickSearch");
    if (quickSearch != null)
    {
      quickSearchAll = quickSearch.is("all");
      quickSearchAutoComplete = quickSearch.is("autoComplete");
      // The list as the Quick Search page keeps it: the symbols typed in, which the quick search
      // looks up when it is used (the services that know them log in after this).
      quickSearchInstruments = new ArrayList(quickSearch.getStringList("instruments"));
    }

    JSONObject tickerTape = session.obj("tickerTape");
    if (tickerTape != null)
    {
      tickerTapeEnabled = tickerTape.is("enabled", false);
      tickerTapeChangePer = tickerTape.is("changePer");
      tickerTapeChange = tickerTape.is("change", false);
      tickerTapeSpeed = tickerTape.has("speed") ? Enums.Speed.valueOf(tickerTape.str("speed")) : Enums.Speed.MEDIUM;
      // The ticker tape list is rebuilt from the stored symbols, leaving out any that
      // findInstrument cannot resolve.
      tickerTapeInstruments = new ArrayList();
      for (String symStr : (List<String>)tickerTape.getStringList("instruments"))
      {
        MWInstrument inst = findInstrument(symStr);
        if (inst != null) tickerTapeInstruments.add(inst);
      }
    }
    binanceApiUrl = session.str("binanceApiUrl");
    binanceWsUrl = session.str("binanceWsUrl");
    JSONObject smtp = session.obj("smtp");
    if (smtp != null)
    {
      // An older enabled boolean, when present, wins over method and maps true to SMTP and false
      // to NONE; an unknown method name leaves the current value.
      if (smtp.has("enabled"))
        emailMethod = smtp.is("enabled", false) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
      else if (smtp.has("method"))
      {
        try { emailMethod = Enums.EmailMethod.valueOf(smtp.str("method")); } catch (Exception e) { }
      }

      smtpServer = smtp.str("server");
      // protocol goes through valueOf without a guard; absent means null.
      emailProtocol = smtp.has("protocol") ? Enums.EmailProtocol.valueOf(smtp.str("protocol")) : null;

      smtpPort = smtp.getInt("port", 25);
      smtpUsername = smtp.str("username");
      // The stored password is passed through Crypto before being kept in
      // memory.
      smtpPassword = Crypto.decrypt(smtp.str("password"));
      smtpFrom = smtp.str("from");
      smtpTo = smtp.str("to");
    }
    JSONObject alert = session.obj("alert");
    if (alert != null)
    {
      alertSettings = new AlertSettings();
      alertSettings.fromJSON(alert);
    }
    if (session.has("replay"))
    {
      // Replay and strategy panel settings are rebuilt through their JSON constructors when
      // present.
      replaySettings = new ReplaySettings(session.obj("replay"));
    }
    if (session.has("strategyPanel"))
    {
      strategyPanelSettings = new StrategyPanelSettings(session.obj("strategyPanel"));
    }

    JSONObject dom = session.obj("dom");
    if (dom != null)
    {
      domSettings = new DOMSettings();
      domSettings.fromJSON(dom);
    }

    JSONObject orderBook = session.obj("orderBook");
    if (orderBook != null)
    {
      orderBookSettings = new OrderBookSettings();
      orderBookSettings.fromJSON(orderBook);
    }

    JSONObject tp = session.obj("tradePanel");
    // Loaded only when FeatureAccess.isTradePanelAllowed(); otherwise the object from
    // resetDefaults stays.
    if (tp != null && FeatureAccess.isTradePanelAllowed())
    {
      connectionInfo = new Options.CustomOptions();
      connectionInfo.fromJSON(tp);
    }

    JSONObject ts1 = session.obj("timeSales");
    if (ts1 != null)
    {
      tsSettings = new TSSettings();
      tsSettings.fromJSON(ts1);
      // The time and sales font is kept in AppIdentity, not in tsSettings.
      if (ts1.has("font"))
        BrandInfo.AppIdentity.setTimeSalesFont(ts1.getFont("font"));
    }

    JSONObject ochain = session.obj("optionChain");
    if (ochain != null)
    {
      optionChainSettings = new OptionChainSettings();
      optionChainSettings.fromJSON(ochain);
    }

    JSONObject ah = session.obj("alertHist");
    if (ah != null)
    {
      defaultSettings = new config.BaseSettings();
      defaultSettings.fromJSON(ah);
    }
    // Both bar size lists are rebuilt from strings with ConfigStore.parseBarSize. An empty
    // linearBarSizes list makes getBarSizes fall back to defaultBarSizes.
    barSizes = new ArrayList<BarSize>();
    for (String size : (List<String>)session.getStringList("linearBarSizes"))
      barSizes.add(ConfigStore.parseBarSize(size));

    // barSizeSelector becomes exactly what the session lists, unfiltered; filtering happens on
    // read in getSelectorBarSizes.
    barSizeSelector = new ArrayList<BarSize>();
    for (String size : (List<String>)session.getStringList("barSizeSelector"))
      barSizeSelector.add(ConfigStore.parseBarSize(size));

    JSONObject sdkJson = session.obj("sdk");
    if (sdkJson != null)
    {
      logMaxEntries = sdkJson.getInt("logMaxEntries", 4000);
      logLevel = sdkJson.getInt("logLevel", 15);
      // autoLoadStudies is an older key moved into chartSettings.
      if (sdkJson.has("autoLoadStudies"))
        chartSettings.set("autoLoadStudies", sdkJson.is("autoLoadStudies"));
    }

    JSONObject warn2 = session.obj("warnings");
    if (warn2 != null)
    {
      // Older alert warning keys go into alertSettings, which was already replaced above if the
      // session had an alert section.
      if (warn2.has("alertOrder")) alertSettings.set("orderWarning", warn2.is("alertOrder"));
      if (warn2.has("alertClearHistory")) alertSettings.set("clearHistory", warn2.is("alertClearHistory"));
      if (warn2.has("alertDeactivate")) alertSettings.set("deactivateWarning", warn2.is("alertDeactivate"));
      clientOCO = warn2.is("clientOCO");
      clientAttach = warn2.is("clientAttach");
      clientMIT = warn2.is("clientMIT");
      autoConnect = warn2.is("cqgTrial");
    }

    // Names that TableColumnInfo.getTickerColumn cannot resolve are dropped; an empty result makes
    // getCustomTableColumns use the service columns.
    customTableColumns = new ArrayList<TableColumnInfo>();
    for (String name : (List<String>)session.getStringList("defaultWLColumns"))
    {
      TableColumnInfo info = TableColumnInfo.getTickerColumn(name);
      if (info != null) customTableColumns.add(info);
    }

    JSONObject compact = session.obj("compactMode");
    if (compact != null)
    {
      compactPagesFlag = compact.is("tabs", false);
      compactMenubarFlag = compact.is("pages", false);
      compactToolbar = compact.is("toolbar", false);
      compactMenubar = compact.is("menubar", false);
      compactStatusBar = compact.is("statusBar", false);
    }
    // Older continuous-contract keys, each parsed in its own try so a bad rollMethod does not stop
    // adjustMethod.
    JSONObject cc = session.obj("contContracts");
    if (cc != null)
    {
      try
      {
        histDataSettings.set("rollMethod", Enums.RollMethod.valueOf(cc.str("rollMethod")));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      try
      {
        histDataSettings.set("adjustMethod", Enums.BackAdjustMethod.valueOf(cc.str("adjustMethod")));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Runs last, after autoSave and autoSaveInterval have their new values.
    scheduleTrialCheck();
  }

  /**
   * Writes the current settings to config.json in the workspace config directory through
   * Util.compareAndWrite.
   */
  public static void saveConfigFile()
  {
    Util.compareAndWrite(new File(Workspace.findDir("config"), "config.json"), new AppSettings().toJSON());
  }

  /**
   * Writes the current settings to the given file through Util.writeFile.
   */
  public static void saveTo(File to)
  {
    Util.writeFile(to, new AppSettings().toJSON());
  }

  /**
   * The file found under config is preferred; Workspace.get supplies the text when there is no
   * such file.
   */
  public static void loadConfig()
  {
    File file = Workspace.findFile("config");
    // Defaults come first so anything the stored text leaves out keeps its reset value, and
    // applyDefaults then lays the edition, service and feature choices on top before the text is
    // read.
    resetDefaults();
    applyDefaults();

    String data = "", cfg = "";
    if (file != null && file.exists()) cfg = Util.readFile(file);
    else cfg = Workspace.get("config");
    // With no stored text, the only extra step is the order-flow bar size, and fonts are not
    // applied.
    if (Util.isEmpty(cfg))
    {
      addOfaBarSize();
      return;
    }
    if (JsonBuilder.isJson(cfg))
      new AppSettings().readJsonConfig(cfg);
    else
    {
      // Text that is not JSON is parsed as XML. On a parse failure the whole text is logged at
      // severe level and loading stops, leaving the defaults in place.
      Document doc = null;
      try
      {
        doc = XmlUtil.parse(cfg);
      }
      catch (Exception e)
      {
        Util.log.severe(cfg);
        e.printStackTrace();
        return;
      }
      Element root = doc.getDocumentElement();
      // simTrade is false here, so a theme named in the XML is applied only when
      // UIUtil.themeLocked is false.
      readConfig2(root, false);
    }
    // Fonts are applied only after a read that reached this point.
    BrandInfo.AppIdentity.applyFonts();
  }

  /**
   * Puts a bar size built from BarSizeType.OFA, 8, 3 and the intervalPoints flag at the front of
   * the selector when order flow is allowed and it is not there yet. loadConfig calls this only
   * when no configuration text exists.
   */
  private static void addOfaBarSize()
  {
    if (!FeatureAccess.isOfaAllowed()) return;
    BarSize bs = BarSize.getBarSize(BarSizeType.OFA, 8, 3, histDataSettings.is("intervalPoints"));
    if (!barSizeSelector.contains(bs))
      barSizeSelector.add(0, bs);
  }

  /**
   * Restores every static setting to its default value. Settings beans are replaced with new
   * instances, so callers holding the old bean keep the old values. Maps and lists that are
   * cleared in place, such as importDirsByInstrument, saveImageNames and recentFiles, are emptied for every holder of
   * a reference. The toolbar defaults depend on FeatureAccess and ServiceHome at the moment of the
   * call, so a later change in enabled features needs another reset to show up here.
   */
  public static void resetDefaults()
  {
    // Null makes getCustomTableColumns fall back to the service's quote columns.
    customTableColumns = null;
    maxJournalEntries = 2000;
    maxTradeHistory = 2000;
    maxAlertHistory = 2000;
    uiUpdateInterval = 200;
    wheelAction = Enums.WheelAction.TIME_SHIFT;
    altWheelAction = Enums.WheelAction.BAR_WIDTH;
    shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
    mouseEnabled = true;
    invertMouse = false;
    invertAltMouse = false;
    invertShiftMouse = false;
    dockSettings = new DockSettings();
    priceAxisTrading = true;
    buySellTrading = true;
    confirmClosePosition = true;
    autoSubmitChartOrders = true;
    createOrderClick = Enums.MouseClick.SINGLE_CLICK;
    submitOrderClick = Enums.MouseClick.DOUBLE_CLICK;
    orderTicket = false;
    defaultOrderCombo = Enums.OrderCombo.LIMIT;
    alternateOrderCombo = Enums.OrderCombo.MARKET;
    stopOrderCombo = Enums.OrderCombo.STOP;
    customOrderCombo = null;
    orderImpact = true;
    emailOnFilled = false;
    emailOnRejected = false;
    align = Enums.Align.RIGHT;
    filledAlign = Enums.Align.LEFT;
    orderButtons = true;
    confirmFlag = true;
    clockFlag = true;
    alertSettings = new AlertSettings();
    tradeHistoryDisplay = Enums.TradeHistoryDisplay.ENTRY_EXIT;
    tradeHistorySize = Enums.Size.SMALL;
    autoSaveFlag = true;
    initialized = false;
    enableSounds = true;
    showGaps = true;
    showRuler = true;
    showNotes = true;
    oauthFlag = true;
    forwardContractsFlag = true;
    quoteSettings = new QuoteSettings();
    clock24 = true;
    autoSave = false;
    autoSaveInterval = 300;
    autoSaveTask = null;
    lastRefreshTime = 0L;
    exportDirFlag = false;
    confirmExit = true;
    // 5 here, while the field initialiser says 30; loadConfig runs this method before every read,
    // so 5 is the value a missing key leaves.
    googlePollInterval = 5;
    iqOddLotTicks = false;
    iqFilterNTRF = false;
    fxcmPollInterval = 500;
    ibGoogleExtData = false;
    ibTickDataEnabled = true;
    useForwardContracts = true;
    tickHistoryLimit = 2000;
    domHistoryLimit = 5000;
    domSnapshotInterval = 500;
    maxRecentStudies = 15;
    hoverPopupDelay = 15;
    oauthBrowserLogin = true;
    overwriteStudies = true;
    linkTemplates = true;
    confirmOverwriteStudies = true;
    defaultTemplateName = null;
    useTemplates = false;
    useDefaultScanner = false;
    templateTitle = Enums.TemplateTitle.NAME_ONLY;
    verticalResize = false;
    toolShowSrcLine = true;
    toolShowRange = true;
    alertSettings = new AlertSettings();
    elliottWaveSettings = new EWSettings();
    harmonicSettings = new HarmonicSettings();
    // the back fill URL survives a reset of the historical data settings
    String backFillUrl = (String) histDataSettings.get("backFillURL");
    histDataSettings = new HistDataSettings();
    if (!Util.isEmpty(backFillUrl)) {
      histDataSettings.set("backFillURL", backFillUrl);
    }
    generalSettings = new GeneralSettings();
    fullScreen = false;
    bottomToolbarEnabled = false;
    bsSelectorEnabled = true;
    deleteExistingFlag = false;
    notifyOnFill = false;
    showHiddenStudies = true;
    baseCurrency = "USD";
    usePips = true;
    importDirsByInstrument.clear();
    instrumentFiles.clear();
    saveImageNames.clear();
    recentFiles.clear();
    backupDeleteExisting = false;
    defaultFont = null;
    // Clearing the ticker tape list makes getInstruments fall back to the services' symbols, and
    // instrumentFilter is nulled below so getLiveTickers rebuilds.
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
    linkStackedCharts = true;
    filterBadTicks = false;
    plLastPrice = true;
    changeUseSettle = true;
    vaMethod = Enums.VAMethod.STANDARD;
    domSettings = new DOMSettings();
    orderBookSettings = new OrderBookSettings();
    tsSettings = new TSSettings();
    // A fresh empty object, so getCustomSettings does not have to create one after a reset.
    connectionInfo = new Options.CustomOptions();
    optionChainSettings = new OptionChainSettings();
    guideSettings = new SettingsBundle();
    defaultSettings = new config.BaseSettings();
    logMaxEntries = 4000;
    logLevel = 15;
    clientAttach = true;
    clientOCO = true;
    autoConnect = true;
    // After a reset no last export or import names, nor last directory, are remembered.
    lastDir = null;
    accountName2 = null;
    accountName = null;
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
    // Thirty default linear sizes: twenty built from a single number, 1 up to 720, then day 1 to
    // 3, week 1 and 2, and month 1, 2, 3, 4 and 12. getNVPs compares barSizes with this list to
    // decide whether to save them.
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
    // Fifteen selector entries: ten built from a single number, then day 1, week 1 and 2, and
    // month 1 and 3.
    barSizeSelector = Util.list(new BarSize[]{BarSize.getBarSize(1), BarSize.getBarSize(5), BarSize.getBarSize(10),
        BarSize.getBarSize(15), BarSize.getBarSize(20), BarSize.getBarSize(30), BarSize.getBarSize(45),
        BarSize.getBarSize(60), BarSize.getBarSize(120), BarSize.getBarSize(360),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 2),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 3)});
    // Default action list for TOP and BOTTOM. TB_SEPARATOR occurs several times, and
    // List.remove(Object) takes out only the first match, as with the TB_QUICK_SEARCH removal in
    // applyDefaults.
    disabledActions = new ArrayList<>();
    disabledActions.add(Enums.Action.TB_QUICK_SEARCH);
    disabledActions.add(Enums.Action.SEARCH_INSTRUMENT);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.NEW_ANALYSIS);
    disabledActions.add(Enums.Action.SAVE);
    disabledActions.add(Enums.Action.SAVE_AS);
    disabledActions.add(Enums.Action.OPEN_ANALYSIS);
    disabledActions.add(Enums.Action.SAVE_AS_IMAGE);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.UNDO);
    disabledActions.add(Enums.Action.REDO);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.AUTO_ANALYZE);
    disabledActions.add(Enums.Action.CREATE_ALERT);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.TB_CHOOSE_TOOL);
    disabledActions.add(Enums.Action.ZOOM_OUT);
    disabledActions.add(Enums.Action.TB_CHOOSE_BAR_TYPE);
    disabledActions.add(Enums.Action.TB_BAR_DATA);
    disabledActions.add(Enums.Action.SHOW_CROSS_HAIR);
    disabledActions.add(Enums.Action.LOCK_SCROLL);
    disabledActions.add(Enums.Action.AUTO_SCALE);
    disabledActions.add(Enums.Action.TB_LINK_CHART);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.CHANGE_INTERVAL);
    disabledActions.add(Enums.Action.INCREASE_FONT);
    disabledActions.add(Enums.Action.DECREASE_FONT);
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.SET_LINE_WIDTH);
    disabledActions.add(Enums.Action.SET_LINE_DASH);
    disabledActions.add(Enums.Action.SET_TEXT_COLOR);
    disabledActions.add(Enums.Action.SET_LINE_COLOR);
    disabledActions.add(Enums.Action.SET_FILL_COLOR);
    disabledActions.add(Enums.Action.STUDY_EDITOR);
    disabledActions.add(Enums.Action.LOCK_COMPONENTS);
    disabledActions.add(Enums.Action.LOCK_STUDIES);
    // Order, history and position buttons are added only when trading is enabled, positions also
    // needing ServiceHome.supportsPositions().
    if (FeatureAccess.isTradingEnabled()) {
      disabledActions.add(Enums.Action.SHOW_ORDERS);
      disabledActions.add(Enums.Action.SHOW_HISTORY);
      if (ServiceHome.supportsPositions()) {
        disabledActions.add(Enums.Action.SHOW_POSITIONS);
      }
    }
    disabledActions.add(Enums.Action.TB_SEPARATOR);
    disabledActions.add(Enums.Action.SHOW_COMPONENT_PANEL);
    // Replay mode appears only with the REPLAY feature.
    if (FeatureAccess.isEnabled(Enums.Feature.REPLAY)) {
      disabledActions.add(Enums.Action.SHOW_REPLAY_MODE);
    }
    // The trading panels are added only with trading enabled, each one also needing its own
    // feature.
    if (FeatureAccess.isTradingEnabled()) {
      if (FeatureAccess.isDOMEnabled()) {
        disabledActions.add(Enums.Action.SHOW_DOM_PANEL);
        disabledActions.add(Enums.Action.SHOW_ORDER_BOOK);
      }
      if (FeatureAccess.isTimeAndSalesEnabled()) {
        disabledActions.add(Enums.Action.SHOW_TS_PANEL);
      }
      if (FeatureAccess.isOrderFlowEnabled()) {
        disabledActions.add(Enums.Action.SHOW_OFA_ALGOX);
      }
      disabledActions.add(Enums.Action.SHOW_TRADE_PANEL);
    }
    disabledActions.add(Enums.Action.PREFERENCES);
    // Default list for the BS_SELECTOR toolbar.
    bottomToolbarItems = new ArrayList<>();
    bottomToolbarItems.add(Enums.Action.OFA_MODE);
    bottomToolbarItems.add(Enums.Action.TB_CHOOSE_OFA_TOOL);
    bottomToolbarItems.add(Enums.Action.TB_CHOOSE_OFA_ACTIVE_TOOL);
    bottomToolbarItems.add(Enums.Action.SEMI_LOG);
    bottomToolbarItems.add(Enums.Action.APPLY_TEMPLATE);
    bottomToolbarItems.add(Enums.Action.SHOW_BIRDS_EYE_VIEW);
    bottomToolbarItems.add(Enums.Action.TIME_SPAN);
    bottomToolbarItems.add(Enums.Action.GOTO_DATE);
    // Default list for TOP2, LEFT and RIGHT, mixing Enums.Tool drawing tools with actions. The
    // Elliott wave, harmonic, Fibonacci, regression and marker choosers are included only when
    // their features are on.
    bsSelectorToolbarItems = new ArrayList<>();
    bsSelectorToolbarItems.add(Enums.Tool.DRAG_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.ZOOM_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.SELECT_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.TEXT_TOOL);
    bsSelectorToolbarItems.add(Enums.Action.TB_SEPARATOR);
    bsSelectorToolbarItems.add(Enums.Tool.RULER_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.LINE_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.CHANNEL_TOOL);
    bsSelectorToolbarItems.add(Enums.Tool.FORK_TOOL);
    bsSelectorToolbarItems.add(Enums.Action.TB_SEPARATOR);
    if (FeatureAccess.isElliottWaveEnabled()) {
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_EW_TOOL);
    }
    if (FeatureAccess.isHarmonicEnabled()) {
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_HARMONIC_TOOL);
    }
    if (FeatureAccess.isFibonacciEnabled()) {
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_FIB_TOOL);
    }
    if (FeatureAccess.isRegressionEnabled()) {
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_REGRESSION_TOOL);
    }
    if (FeatureAccess.isMarkerEnabled()) {
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_MARKER_TOOL);
      bsSelectorToolbarItems.add(Enums.Action.TB_CHOOSE_COMMENTARY_TOOL);
    }
    bsSelectorToolbarItems.add(Enums.Action.TB_SPACER);
    bsSelectorToolbarItems.add(Enums.Action.MOVE_BACK);
    bsSelectorToolbarItems.add(Enums.Action.MOVE_FRONT);
    bsSelectorToolbarItems.add(Enums.Action.TB_SEPARATOR);
    bsSelectorToolbarItems.add(Enums.Action.SHOW_VOLUME);
    bsSelectorToolbarItems.add(Enums.Action.ADD_STUDY);
    bsSelectorToolbarItems.add(Enums.Action.SHOW_GRID);
    bsSelectorToolbarItems.add(Enums.Action.SHOW_CURSOR_DATA);
    bsSelectorToolbarItems.add(Enums.Action.TB_SEPARATOR);
    bsSelectorToolbarItems.add(Enums.Action.ALERT_HISTORY_WINDOW);
    bsSelectorToolbarItems.add(Enums.Action.SHOW_OBJECT_VIEWER);
    // The RIGHT, LEFT and TOP2 toolbars all point at the same bsSelectorToolbarItems list (their
    // default), and TOP and BOTTOM share disabledActions. An in-place add or remove on one of them
    // changes the others too, until one of the fields is given a list of its own.
    hiddenStrategies = bsSelectorToolbarItems;
    hiddenStudies2 = bsSelectorToolbarItems;
    hiddenStudies = disabledActions;
    alertSymbols = bottomToolbarItems;
    favoriteStudies = bsSelectorToolbarItems;
    bottomToolbarActions = disabledActions;
    // Cleared in place rather than replaced.
    customTools.clear();
    toolGroups.clear();
    autoBackup = true;
    backupOnShutdown = true;
    // -1: no automatic backup interval.
    backupInterval = -1;
    backupFolder = null;
    autoBackupMax = 20;
    backgroundColor = null;
    gridColor = null;
    useDefaultTableColors = true;
    useDefaultDockColors = true;
    textColor = null;
    useDefaultActiveColor = true;
    accentColor = null;
    defaultWindowSize = new Dimension2D(800.0, 600.0);
    // Accent themes get one shared colour, RGB (253, 106, 2), for both dock active colours.
    // Both use-default flags are cleared along with it, so the flags and colours stay consistent.
    if (AppIdentity.isAccentTheme()) {
      textColor = accentColor = UIUtil.getColor(253, 106, 2);
      useDefaultActiveColor = false;
      useDefaultDockColors = false;
    }
    // RatioPreset defaults are reset together with the ratio tool flags.
    RatioPreset.initDefaults();
    // Settings the repeat's field list had no name for.
    accountId = null;
    lastPageImport = null;
    exportDir = null;
    cacheDir = null;
    saveImageDir = null;
    backupDir = null;
    soundDir = null;
    chartSettings = new ChartSettings();
    pageExportSchedule = new PageExportSchedule();
    clientMIT = true;
    rithmicMBO = true;
    cqgMBO = true;
    showNewsIcons = false;
    // The per-root roll rules start as the built-in ones; the map object itself is kept.
    rollSettings.clear();
    // Refilled with fresh copies from createRollSettingsMap, so per-root edits made before the
    // reset are discarded.
    rollSettings.putAll(createRollSettingsMap());
  }

  /**
   * loadConfig runs this right after resetDefaults. The blocks are separate ifs, so several can
   * apply in one call and a later block overwrites keys an earlier one set: barType is set by the
   * simple-edition block and again by the OHLC block, and barSize is set to 5 by the first and to
   * 1440 by the bundled-templates block.
   */
  public static void applyDefaults()
  {
    if (BrandInfo.AppIdentity.isSimpleEdition())
    {
      // The simple edition turns off stacked chart linking, sets a plain chart style, swaps the
      // fifteen selector sizes from resetDefaults for nine and gives the DOM its own colours.
      linkStackedCharts = false;

      chartSettings.set("barType", BarType.FLATSTICK);
      chartSettings.set("barSize", 5);
      chartSettings.set("axisStyle", AxisStyle.SIMPLE);
      chartSettings.set("topSpace", 20);
      chartSettings.set("bottomSpace", 20);
      chartSettings.set("displayBars", 0.9);
      chartSettings.set("overlayVolume", false);
      chartSettings.set("showVolume", false);

      // Bar size selector
      barSizeSelector = Util.list(new BarSize[]
      {
        BarSize.getBarSize(1), BarSize.getBarSize(3), BarSize.getBarSize(5),
        BarSize.getBarSize(15), BarSize.getBarSize(30), BarSize.getBarSize(60),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.DAY, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.WEEK, 1),
        BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.MONTH, 1)
      });

      // Colours are given as RGB triples to UIUtil.getColor.
      domSettings.set("bidDivider", new BorderInfo(0.75F, UIUtil.getColor(255, 255, 0), true));
      domSettings.set("showSpread", false);
      domSettings.set("totals", false);

      // DOM Price Level Columns
      domSettings.set("priceSessionFill", new ColorInfo(UIUtil.getColor(128, 128, 128), true));
      domSettings.set("bidPrice", new ColorInfo(UIUtil.getColor(192, 192, 192), true));
      domSettings.set("askPrice", new ColorInfo(UIUtil.getColor(192, 192, 192), true));
      domSettings.set("lastPrice", new ColorInfo(UIUtil.getColor(255, 255, 255), true));
      domSettings.set("bidColFill", new ColorInfo(UIUtil.getColor(30, 90, 170), true));
      domSettings.set("askColFill", new ColorInfo(UIUtil.getColor(170, 30, 60), true));
      domSettings.set("showBidAskHist", false);
      domSettings.set("atAskHighlight", new ColorInfo(UIUtil.getColor(75, 255, 75), true));
      domSettings.set("atBidHighlight", new ColorInfo(UIUtil.getColor(255, 75, 75), true));

      domSettings.set("volumeAlign", Align.LEFT);
      domSettings.set("volBarColor", UIUtil.getColor(120, 120, 120));
      domSettings.set("showValueArea", true);
      domSettings.set("vaBarColor", UIUtil.getColor(0, 100, 100));

      domSettings.set("avgEntry", new ColorInfo(UIUtil.getColor(73, 86, 255), true));
      domSettings.set("avgEntryLong", UIUtil.getColor(240, 0, 0));

      domSettings.set("showLastSize", false);
    }
    else
    {
      if (ServiceHome.isBidAskService()) // show bid/ask instead of last
      {
        // IndicatorHome.setEnabled's result is set back into the IndicatorSettings, so each of
        // these lines replaces one indicator.
        IndicatorSettings is = getChartSettings().getIndicators();
        is.set("last", IndicatorHome.setEnabled(is.getLast(), false));
        is.set("bid", IndicatorHome.setEnabled(is.getBid(), true));
        is.set("ask", IndicatorHome.setEnabled(is.getAsk(), true));
      }
      else if (ServiceHome.isLastPriceService() || ServiceHome.isPrimaryConfigService() || ServiceHome.isSecondaryConfigService()) // show last instead of bid/ask
      {
        IndicatorSettings is = getChartSettings().getIndicators();
        is.set("last", IndicatorHome.setEnabled(is.getLast(), true));
        is.set("bid", IndicatorHome.setEnabled(is.getBid(), false));
        is.set("ask", IndicatorHome.setEnabled(is.getAsk(), false));
      }

      // For the two config services, extendedData also depends on whether a config file exists
      // when this runs.
      if (ServiceHome.isPrimaryConfigService() || ServiceHome.isSecondaryConfigService())
      {
        // Without a config file, extended data is turned off
        File file = Workspace.findFile("config");
        if (file == null || !file.exists())
          getChartSettings().set("extendedData", false);
      }
    }

    // OHLC defaults replace the bar type and the whole indicator set and add a bar countdown as
    // the default chart label.
    if (FeatureAccess.useOhlcChartDefaults())
    {
      chartSettings.set("barType", BarType.OHLC);
      IndicatorSettings is = chartSettings.getIndicators();
      is.set(
          IndicatorHome.of("bid", false, true),
          IndicatorHome.of("ask", false, true),
          IndicatorHome.of("last", true, true),
          IndicatorHome.of("midpoint", false),
          IndicatorHome.of("high", true),
          IndicatorHome.of("low", true),
          IndicatorHome.of("open", true),
          IndicatorHome.of("close", false),
          IndicatorHome.of("prevHigh", false),
          IndicatorHome.of("prevLow", false),
          IndicatorHome.of("settle", false));

      chartSettings.set("chartSymbol", ChartSymbol.TITLE);
      chartSettings.set("majorTimes", false);
      chartSettings.set("crossHair", true);
      chartSettings.set("autoScale", false);
      chartSettings.set("doubleCrossHair", false);
      chartSettings.set("barWidth", 70);
      chartSettings.set("defaultChartLabels", Util.list(new ChartLabelItem[]{new ChartLabelItem(ChartLabel.BAR_COUNT_DOWN)}));
    }

    // The branded theme goes through the setters, so setWatermarkFile also drops any cached
    // watermark image.
    if (FeatureAccess.useBrandedTheme())
    {
      quoteSettings.set("bsGreen", false);

      ChartTheme.setTheme(ChartTheme.getTheme("twilight"));
      BarTheme.setTheme(BarTheme.getTheme("light_blue"));

      setShowMarkers(true);

      // Watermark logo
      setWatermarkOpacity(0.75f);
      // The logo path is built under the install directory with forward slashes.
      setWatermarkFile(new File(Workspace.getInstallDir().getAbsolutePath() + "/images/logos/partner_logo.png"));
      setWatermarkLocation(Location.TOP_LEFT);
      setWatermarkDisplay(WatermarkDisplay.ALL);
      setWatermarkInsets(new Insets(40, 10, 0, 0));
    }

    // Everything in this block shares one try. If reading a template file throws, the steps after
    // it are skipped, so later templates, the template flags and the quick search change are not
    // applied, while settings made before it stay.
    if (FeatureAccess.useBundledTemplates())
    {
      try
      {
        quoteSettings.set("bsGreen", true);

        // Set default bar size to daily
        chartSettings.set("barSize", 1440);

        // Set default ctrl-click action on the chart
        chartSettings.set("ctrlClick", ClickShortcut.HORIZONTAL_LINE);

        // Disable the bid/ask/high/low indicators
        IndicatorSettings isIS = chartSettings.getIndicators();
        isIS.set(
            IndicatorHome.setEnabled(isIS.getBid(), false),
            IndicatorHome.setEnabled(isIS.getAsk(), false),
            IndicatorHome.setEnabled(isIS.getHigh(), false),
            IndicatorHome.setEnabled(isIS.getLow(), false));

        // Each template's data comes from a file under the install directory's templates folder
        // through readTemplate.
        ChartTemplate ct1 = new ChartTemplate("Default");
        ct1.setData(readTemplate("tsu/tpl1.xml"));
        ChartTemplate.register(ct1);

        ChartTemplate ct2 = new ChartTemplate("Short Term Moving Averages");
        ct2.setData(readTemplate("tsu/tpl2.xml"));
        ChartTemplate.register(ct2);

        ChartTemplate ct3 = new ChartTemplate("Long Term Moving Averages");
        ct3.setData(readTemplate("tsu/tpl3.xml"));
        ChartTemplate.register(ct3);

        ChartTemplate ct4 = new ChartTemplate("Oscillators");
        ct4.setData(readTemplate("tsu/tpl4.xml"));
        ChartTemplate.register(ct4);

        ChartTemplate ct5 = new ChartTemplate("Bollingers");
        ct5.setData(readTemplate("tsu/tpl5.xml"));
        ChartTemplate.register(ct5);

        ChartTemplate ct6 = new ChartTemplate("ADX Parabolic");
        ct6.setData(readTemplate("tsu/tpl6.xml"));
        ChartTemplate.register(ct6);

        // Use the default template
        setTemplateName("Default");
        setUseTemplates(true);

        // These setters write templateTitle, overwriteStudies, confirmOverwriteStudies and
        // linkTemplates.
        setTemplateTitle(TemplateTitle.NAME_AND_LABELS);
        setShowPanelTitles(true);
        setShowPanelShadows(false);
        setShowPanelBorders(true);

        chartSettings.set("showVolume", false); // don't display volume on main chart
        chartSettings.set("overlayVolume", false);
        chartSettings.set("shade", ChartShade.VERTICAL);
        chartSettings.set("showWM",true);
        chartSettings.set("wmShowDesc",true);
        chartSettings.set("wmShowSymbol",false);
        chartSettings.set("wmLoc",Location.BOTTOM_MIDDLE);

        // After resetDefaults, disabledActions is the list object that hiddenStudies and
        // bottomToolbarActions also point at, so this one removal takes quick search off the TOP
        // and BOTTOM defaults together.
        disabledActions.remove(Action.TB_QUICK_SEARCH);
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }

    // Four templates whose data is given inline as JSON strings and registered under their names;
    // an exception is printed and the templates after it in the block are skipped.
    if (FeatureAccess.useEmbeddedTemplates())
    {
      try
      {
        ChartTemplate ct1 = new ChartTemplate("DD Tpl 1");
        ct1.setData("[{\"type\":\"PRICE\",\"id\":\"price\"},{\"type\":\"STUDY\",\"id\":\"com.melsanex;CCI:14\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"CCI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":14}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"bars\":[{\"name\":\"bar\",\"enabled\":false,\"color\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-100,\"ind\":false,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"centerGuide\",\"value\":0,\"ind\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}},{\"type\":\"study\",\"id\":1,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"dataInput\":{\"key\":\"CCI:_STUDY_\"}}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"dash\":\"3,3\",\"c1\":\"62,62,255\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;TRIX:12:8\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"TRIX\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":8}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\",\"c2\":\"255,90,90\",\"c3\":\"255,70,70\",\"c4\":\"255,90,90\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;DSS_BRESSERT:10:5:10\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"DSS_BRESSERT\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 1\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":10},{\"name\":\"period2\",\"type\":\"int\",\"value\":5},{\"name\":\"period3\",\"type\":\"int\",\"value\":10}],\"paths\":[{\"name\":\"line\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"line2\",\"c1\":\"255,70,70\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"255,255,245\"},{\"name\":\"ind2\",\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true,\"lc\":\"255,70,70\"},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true,\"lc\":\"80,255,80\"}]}}]}]");
        ChartTemplate.register(ct1);

        ChartTemplate ct2 = new ChartTemplate("DD Tpl 2");
        ct2.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":4,\"ns\":\"com.melsanex\",\"sid\":\"ID_MA_RIBBON\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":20},{\"name\":\"step\",\"type\":\"int\",\"value\":5},{\"name\":\"count\",\"type\":\"int\",\"value\":12}],\"paths\":[{\"name\":\"line\",\"c1\":\"70,160,255\"},{\"name\":\"line2\",\"c1\":\"255,0,0\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"70,160,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;MACD:CLOSE:EMA:12:26:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"MACD\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"},{\"name\":\"signalMethod\",\"value\":\"SMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":12},{\"name\":\"period2\",\"type\":\"int\",\"value\":26},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"macdLine\",\"width\":1.5,\"c1\":\"0,255,0\"},{\"name\":\"signalLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"},{\"name\":\"bar\",\"bars\":true,\"c1\":\"135,206,235\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"macdInd\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"},{\"name\":\"histInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"135,206,235\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"enabled\":false,\"value\":0,\"key1\":\"macdLine\",\"key2\":\"signalLine\",\"color\":\"255,200,210,120\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;SMI:2:14:9:9\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"SMI\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 2\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"hlPeriod\",\"type\":\"int\",\"value\":2},{\"name\":\"maPeriod\",\"type\":\"int\",\"value\":14},{\"name\":\"smoothPeriod\",\"type\":\"int\",\"value\":9},{\"name\":\"signalPeriod\",\"type\":\"int\",\"value\":9}],\"paths\":[{\"name\":\"line\",\"width\":1.5,\"c1\":\"62,62,255\"},{\"name\":\"signalLine\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"},{\"name\":\"signalInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"middleGuide\",\"value\":0,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-40,\"enabled\":false,\"line\":true,\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"}]}}]}]");
        ChartTemplate.register(ct2);

        ChartTemplate ct3 = new ChartTemplate("DD Tpl 3");
        ct3.setData("[{\"type\":\"STUDY\",\"id\":\"com.melsanex;RMO\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"RMO\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"values\":[{\"name\":\"paintBars\",\"type\":\"boolean\",\"value\":true}],\"colors\":[{\"name\":\"upColor\",\"color\":\"80,255,80\"},{\"name\":\"downColor\",\"color\":\"255,70,70\"},{\"name\":\"neutralColor\",\"color\":\"70,160,255\"}],\"paths\":[{\"name\":\"line\",\"enabled\":false,\"c1\":\"80,255,80\"},{\"name\":\"line2\",\"enabled\":false,\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}}],\"top\":true},{\"type\":\"STUDY\",\"id\":\"com.melsanex;STO_FULL:9:3:3\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"STO_FULL\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 3\",\"settings\":{\"methods\":[{\"name\":\"method\",\"value\":\"EMA\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":9},{\"name\":\"period2\",\"type\":\"int\",\"value\":3},{\"name\":\"period3\",\"type\":\"int\",\"value\":3}],\"paths\":[{\"name\":\"kLine\",\"width\":2,\"c1\":\"62,62,255\"},{\"name\":\"dLine\",\"dash\":\"3,3\",\"c1\":\"255,70,70\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"size\":\"VERY_SMALL\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"kInd\",\"dash\":\"3,3\"},{\"name\":\"dInd\",\"enabled\":false,\"dash\":\"3,3\",\"bg\":\"255,70,70\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":80,\"line\":true},{\"name\":\"middleGuide\",\"value\":50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":20,\"line\":true}]}}],\"top\":true},{\"type\":\"PRICE\",\"id\":\"price\"}]");
        ChartTemplate.register(ct3);

        ChartTemplate ct4 = new ChartTemplate("DD Tpl 4");
        ct4.setData("[{\"type\":\"PRICE\",\"id\":\"price\",\"figures\":[{\"type\":\"study\",\"id\":17,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":21},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"255,0,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":18,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":55},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"0,255,0\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}]}},{\"type\":\"study\",\"id\":19,\"ns\":\"com.melsanex\",\"sid\":\"EMA\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"inputs\":[{\"name\":\"input\",\"barInput\":\"CLOSE\"}],\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":89},{\"name\":\"shift\",\"type\":\"int\",\"value\":0},{\"name\":\"fillForward\",\"type\":\"boolean\"},{\"name\":\"enableBarColor\",\"type\":\"boolean\",\"value\":false}],\"colors\":[{\"name\":\"upColor\",\"color\":\"120,255,120\"},{\"name\":\"neutralColor\",\"color\":\"255,255,245\"},{\"name\":\"downColor\",\"color\":\"255,90,90\"}],\"paths\":[{\"name\":\"line\",\"c1\":\"238,130,238\"}],\"markers\":[{\"name\":\"upMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"80,255,80\",\"outline\":\"255,255,245\"},{\"name\":\"downMarker\",\"type\":\"TRIANGLE\",\"enabled\":false,\"fill\":\"255,70,70\",\"outline\":\"255,255,245\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\",\"bg\":\"238,130,238\",\"text\":\"255,255,255\"}]}}]},{\"type\":\"STUDY\",\"id\":\"com.melsanex;WILL_R:11\",\"figures\":[{\"type\":\"study\",\"id\":\"_STUDY_\",\"ns\":\"com.melsanex\",\"sid\":\"WILL_R\",\"overlayPosition\":\"FULL\",\"tplName\":\"DD Tpl 4\",\"settings\":{\"values\":[{\"name\":\"period\",\"type\":\"int\",\"value\":11}],\"paths\":[{\"name\":\"line\",\"c1\":\"62,62,255\"}],\"indicators\":[{\"name\":\"ind\",\"dash\":\"3,3\"}],\"shades\":[{\"name\":\"topFill\",\"type\":\"ABOVE\",\"value\":0,\"key1\":\"topGuide\",\"key2\":\"line\",\"color\":\"200,230,255,120\"},{\"name\":\"bottomFill\",\"type\":\"BELOW\",\"value\":0,\"key1\":\"bottomGuide\",\"key2\":\"line\",\"color\":\"255,200,210,120\"}],\"guides\":[{\"name\":\"topGuide\",\"value\":-20,\"line\":true,\"lc\":\"0,255,0\",\"label\":\"0,255,0\",\"text\":\"255,255,255\"},{\"name\":\"middleGuide\",\"value\":-50,\"enabled\":false,\"line\":true,\"dash\":\"3,3\",\"lc\":\"255,255,255\",\"label\":\"255,255,255\",\"text\":\"0,0,0\"},{\"name\":\"bottomGuide\",\"value\":-80,\"line\":true,\"lc\":\"255,0,0\",\"label\":\"255,0,0\",\"text\":\"255,255,255\"}]}}]}]");
        ChartTemplate.register(ct4);
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }
  }

  // Default roll settings for futures, keyed by root symbol
  public static Map createRollSettingsMap() 
  {
    // Builds a fresh map on every call, so getNVPs' comparison and fromJSON's backfill each work
    // with their own copies.
    Map map = new HashMap();

    // Roots sharing a rule are listed in one call; putRollSettings clones the rule for each, so
    // those roots hold equal but separate objects.
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZC", "ZS", "ZM", "LE", "GF", "HE");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 6, true), "ZL");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "ZW", "ZO");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.DOW_BEFORE_SOM, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 0, true), "ZR");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOM, 26, 7, true), "CL", "QM");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 5, true), "NG");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 9, true), "RB");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.FRI, 8, false), "ES", "NQ", "YM", "RTY", "MES", "MNQ", "MYM", "M2K");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_DOW, Enums.RollWeekOfMonth.THIRD, DayOfWeek.WED,3, true), "6E", "6J", "6B", "6A", "6S", "6N", "6M", "6C");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "ZT");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 1, true), "ZF", "ZN", "ZB", "TN", "UB");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 0, true), "GE");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 2, true), "GC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "HG", "SI", "PL", "PA");
    
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 8, true), "CT");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 12, true), "CC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_BD_SOM, 14, true), "KC");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 3, true), "OJ");
    putRollSettings(map, RollSettings.of(Enums.RollMethod.BEFORE_SOM, 10, true), "SB");

    return map;
  }

  // Each symbol gets its own copy of the settings
  private static void putRollSettings(Map map, RollSettings rollSettings, String... symbols) 
  {
    for (String symbol : symbols) {
      map.put(symbol, rollSettings.clone());
    }
  }

  /**
   * Reads the older XML configuration into the static settings. Each child element is optional and
   * most attributes change a setting only when non-empty, so missing ones keep their current
   * values; many values go through accessors whose names differ from their fields. Some lists are
   * appended to rather than replaced, and the method ends by re-arming the trial check.
   */
  public static void readConfig2(Element root, boolean simTrade) {
    String str;
    Element el, el2;
    List l, l2;

    // Older linkTimeGroups: each comma-separated link becomes a BAR_SIZE link. A link element,
    // read next, clears linkMap, so it wins when both exist.
    el2=XmlUtil.getChild("linkTimeGroups", root);
    if(el2!=null) {
      str=XmlUtil.getText(el2);
      if(!Util.isEmpty(str)) {
        l=Util.tokenize(str,',');
        for(Iterator iter=l.iterator(); iter.hasNext();)
          linkMap.put(Enums.ChartLink.fromString((String)iter.next()), Enums.LinkType.BAR_SIZE);
      }
    }
    el2=XmlUtil.getChild("link", root);
    if(el2!=null) {
      // The whole link element shares one try, so an unknown defaultType leaves linkType,
      // linkUseDefault and linkMap unchanged, while a bad map entry stops the loop partway after
      // the map was cleared.
      try {
        linkType=Enums.LinkType.valueOf(el2.getAttribute("defaultType"));
        linkUseDefault=Util.toBoolean(el2.getAttribute("useDefault"));
        linkMap.clear();   // We don't want any previous record.
        l=XmlUtil.getChildren("map", el2);
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          el=(Element)iter.next();
          linkMap.put(Enums.ChartLink.fromString(el.getAttribute("link")), Enums.LinkType.valueOf(el.getAttribute("type")));
        }
      }
      catch(Exception exc) {}
    }

    el2=XmlUtil.getChild("log",root);
    // The level falls back to INFO both when the element is missing and when Level.parse rejects
    // the value, and it is always applied to Util.log.
    Level lvl=Level.INFO;
    if(el2!=null) {
      try {
        lvl=Level.parse(el2.getAttribute("level"));
      }
      catch(Exception exc) {}
    }
    Util.log.setLevel(lvl);

    // Custom bar and chart themes are registered before the theme element is read, so that element
    // can select them by name.
    el2=XmlUtil.getChild("bar_themes", root);
    if(el2!=null) {
      l=XmlUtil.getChildren("bar_theme",el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        CustomBarTheme theme=new CustomBarTheme();
        theme.readXML(el);
        BarTheme.register(theme);
      }
    }
    el2=XmlUtil.getChild("chart_themes", root);
    if(el2!=null) {
      l=XmlUtil.getChildren("chart_theme",el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        CustomChartTheme theme=new CustomChartTheme();
        theme.readXML(el);
        ChartTheme.register(theme);
      }
    }
    el2=XmlUtil.getChild("theme", root);
    if(el2!=null) {
      ChartTheme chartTheme=ChartTheme.getTheme(el2.getAttribute("chart"));
      BarTheme barTheme=BarTheme.getTheme(el2.getAttribute("bar"));
      // Applied when simTrade is true or the theme is not locked.
      if(simTrade||!UIUtil.themeLocked) AllowedOptionRegistry.applyThemes(chartTheme, barTheme);
    }

    el2=XmlUtil.getChild("mouse", root);
    if(el2!=null) {
      str=el2.getAttribute("enabled");
      if(!Util.isEmpty(str)) mouseEnabled=Util.toBoolean(str);
      str=el2.getAttribute("invert");
      if(!Util.isEmpty(str)) invertMouse=Util.toBoolean(str);
      // Without an invertAlt attribute, invertAltMouse copies invertMouse.
      str=el2.getAttribute("invertAlt");
      if(!Util.isEmpty(str)) invertAltMouse=Util.toBoolean(str);
      else invertAltMouse=invertMouse;

      str=el2.getAttribute("wheelAction");
      if(!Util.isEmpty(str)) setPrimaryWheelAction(Enums.WheelAction.valueOf(str));

      str=el2.getAttribute("altWheelAction");
      if(!Util.isEmpty(str)) setSecondaryWheelAction(Enums.WheelAction.valueOf(str));
    }

    el2=XmlUtil.getChild("order_submit", root);
    if(el2!=null) {
      // order_submit attributes reach fields through renamed setters: enabled sets
      // priceAxisTrading, showOrderTicket orderTicket, BATradingEnabled buySellTrading,
      // confirmClosePosition confirmClosePosition and showOrderImpact orderImpact.
      str=el2.getAttribute("enabled");
      if(!Util.isEmpty(str)) setShowPriceAxis(Util.toBoolean(str));
      str=el2.getAttribute("showOrderTicket");
      if(!Util.isEmpty(str)) setConfirmOrders(Util.toBoolean(str));
      str=el2.getAttribute("createOrder");
      // The value none stores a null mouse click.
      if(!Util.isEmpty(str)) {
        if(str.equals("none")) setPrimaryMouseClick((Enums.MouseClick)null);
        else setPrimaryMouseClick(Enums.MouseClick.valueOf(str));
      }
      str=el2.getAttribute("BATradingEnabled");
      if(!Util.isEmpty(str)) setShowTimeAxis(Util.toBoolean(str));
      str=el2.getAttribute("confirmClosePosition");
      if(!Util.isEmpty(str)) setShowVolumeBars(Util.toBoolean(str));
      str=el2.getAttribute("showOrderImpact");
      if(!Util.isEmpty(str)) setShowAccountBar(Util.toBoolean(str));
      str=el2.getAttribute("submitOrder");
      if(!Util.isEmpty(str)) {
        if(str.equals("none")) setSecondaryMouseClick((Enums.MouseClick)null);
        else setSecondaryMouseClick(Enums.MouseClick.valueOf(str));
      }
      // FXCMUsePips and usePips both set usePips; when both are present usePips, read second,
      // decides.
      str=el2.getAttribute("FXCMUsePips");
      if(!Util.isEmpty(str)) setAnimate(Util.toBoolean(str));
      str=el2.getAttribute("usePips");
      if(!Util.isEmpty(str)) setAnimate(Util.toBoolean(str));

      // Keyboard Shortcuts
      str=el2.getAttribute("PANoModifier");
      if(!Util.isEmpty(str)) setDefaultOrderCombo(Enums.OrderCombo.valueOf(str));
      str=el2.getAttribute("PAShiftModifier");
      if(!Util.isEmpty(str)) setAlternateOrderCombo(Enums.OrderCombo.valueOf(str));
      str=el2.getAttribute("PACtrlModifier");
      if(!Util.isEmpty(str)) setStopOrderCombo(Enums.OrderCombo.valueOf(str));
      str=el2.getAttribute("PACtrlShiftModifier");
      if(!Util.isEmpty(str)) setLastOrderCombo(Enums.OrderCombo.valueOf(str));
    }
    el2=XmlUtil.getChild("order_display", root);
    if(el2!=null) {
      str=el2.getAttribute("showButtons");
      if(!Util.isEmpty(str)) setShowOrderButtons(Util.toBoolean(str));
      str=el2.getAttribute("showLines");
      if(!Util.isEmpty(str)) setShowOrderLines(Util.toBoolean(str));
      str=el2.getAttribute("showFilledLines");
      if(!Util.isEmpty(str)) setShowFilledOrderLines(Util.toBoolean(str));
      str=el2.getAttribute("filledOrders");
      if(!Util.isEmpty(str)) chartSettings.set("showFilledOrders", Util.toBoolean(str));
      str=el2.getAttribute("align");
      if(!Util.isEmpty(str)) setOrderAlign(Enums.Align.valueOf(str));
      str=el2.getAttribute("filledAlign");
      if(!Util.isEmpty(str)) setFilledOrderAlign(Enums.Align.valueOf(str));
    }
    el2=XmlUtil.getChild("order_notification", root);
    if(el2!=null) {
      // emailOnFilled and emailOnRejected are set through setUseLiveQuotes and setAutoRefresh.
      str=el2.getAttribute("emailOnFilled");
      if(!Util.isEmpty(str)) setUseLiveQuotes(Util.toBoolean(str));
      str=el2.getAttribute("emailOnRejected");
      if(!Util.isEmpty(str)) setAutoRefresh(Util.toBoolean(str));
    }
    el2=XmlUtil.getChild("trade_history", root);
    if(el2!=null) {
      str=el2.getAttribute("displayMode");
      if(!Util.isEmpty(str)) setTradeHistoryDisplay(Enums.TradeHistoryDisplay.valueOf(str));
      // showQuantity, showPrice, showPnl, showPips, showHover, showLabels, showLines and
      // showIndicators set autoSaveFlag, initialized, showGaps, enableSounds, showRuler,
      // showNotes, oauthFlag and forwardContractsFlag, in that order.
      str=el2.getAttribute("showQuantity");
      if(!Util.isEmpty(str)) setAutoSaveFlag(Util.toBoolean(str));
      str=el2.getAttribute("showPrice");
      if(!Util.isEmpty(str)) setInitialized(Util.toBoolean(str));
      str=el2.getAttribute("showPnl");
      if(!Util.isEmpty(str)) setShowBarCount(Util.toBoolean(str));
      str=el2.getAttribute("showPips");
      if(!Util.isEmpty(str)) setShowEvents(Util.toBoolean(str));
      str=el2.getAttribute("showHover");
      if(!Util.isEmpty(str)) setShowVolume3(Util.toBoolean(str));
      str=el2.getAttribute("showLabels");
      if(!Util.isEmpty(str)) setShowNews(Util.toBoolean(str));
      str=el2.getAttribute("showLines");
      if(!Util.isEmpty(str)) setShowSpreads(Util.toBoolean(str));
      str=el2.getAttribute("showIndicators");
      if(!Util.isEmpty(str)) setShowMarkers2(Util.toBoolean(str));
    }

    el2=XmlUtil.getChild("misc", root);
    if(el2!=null) {
      // In misc, confirmExit goes through setShowGridLines, clock24 through setShowDataWindow,
      // autoSave through setAllowOffline, autoSaveInterval through setTimerInterval and
      // tickHistoryLimit through setConnectTimeoutMillis.
      str=el2.getAttribute("confirmExit");
      if(!Util.isEmpty(str)) setShowGridLines(Util.toBoolean(str));
      // The tick chart intervals go into histDataSettings, with the hRenko attributes stored under
      // the lower-case hrenko keys.
      str=el2.getAttribute("tickInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("tickInterval", Util.toInt(str));
      str=el2.getAttribute("volumeInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("volumeInterval", Util.toInt(str));
      str=el2.getAttribute("intervalPoints");
      if(!Util.isEmpty(str)) histDataSettings.set("intervalPoints", Util.toBoolean(str));
      str=el2.getAttribute("rangeInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("rangeInterval", Util.toInt(str));
      str=el2.getAttribute("renkoInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("renkoInterval", Util.toInt(str));
      str=el2.getAttribute("showRenkoTails");
      if(!Util.isEmpty(str)) histDataSettings.set("showRenkoTails", Util.toBoolean(str));
      str=el2.getAttribute("hRenkoInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("hrenkoInterval", Util.toInt(str));
      str=el2.getAttribute("hRenkoReverseInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("hrenkoReverseInterval", Util.toInt(str));
      str=el2.getAttribute("showHRenkoTails");
      if(!Util.isEmpty(str)) histDataSettings.set("showHRenkoTails", Util.toBoolean(str));
      str=el2.getAttribute("normalizeHRenko");
      if(!Util.isEmpty(str)) histDataSettings.set("normalizeHRenko", Util.toBoolean(str));
      str=el2.getAttribute("rangeAllowGaps");
      if(!Util.isEmpty(str)) histDataSettings.set("rangeAllowGaps", Util.toBoolean(str));
      str=el2.getAttribute("pfInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("pfInterval", Util.toInt(str));
      str=el2.getAttribute("pfReverseInterval");
      if(!Util.isEmpty(str)) histDataSettings.set("pfReverseInterval", Util.toInt(str));
      str=el2.getAttribute("showPFColors");
      if(!Util.isEmpty(str)) histDataSettings.set("showPFColors", Util.toBoolean(str));
      str=el2.getAttribute("clock24");
      if(!Util.isEmpty(str)) setShowDataWindow(Util.toBoolean(str));
      str=el2.getAttribute("autoSave");
      if(!Util.isEmpty(str)) setAllowOffline(Util.toBoolean(str));
      str=el2.getAttribute("minBars");
      if(!Util.isEmpty(str)) chartSettings.set("minBars", Util.toInt(str));
      str=el2.getAttribute("autoSaveInterval");
      if(!Util.isEmpty(str)) setTimerInterval(Util.toInt(str));
      str=el2.getAttribute("tickHistoryLimit");
      if(!Util.isEmpty(str)) setConnectTimeoutMillis(Util.toInt(str));
      str=el2.getAttribute("googlePollInterval");
      if(!Util.isEmpty(str)) setGooglePollInterval(Util.toInt(str));
      str=el2.getAttribute("FXCMPollInterval");
      if(!Util.isEmpty(str)) setFxcmPollInterval(Util.toInt(str));
      str=el2.getAttribute("oauthBrowserLogin");
      if(!Util.isEmpty(str)) setOauthBrowserLogin(Util.toBoolean(str));
      str=el2.getAttribute("useForwardContracts");
      if(!Util.isEmpty(str)) setUseForwardContracts(Util.toBoolean(str));
      str=el2.getAttribute("tabPlacement");
      // An unknown tab or page placement is ignored.
      if(!Util.isEmpty(str)){ try{dockSettings.set("tabLoc", TabLocation.valueOf(str));}catch(Exception exc){} }
      str=el2.getAttribute("pagePlacement");
      if(!Util.isEmpty(str)){ try{dockSettings.set("pageLoc", TabLocation.valueOf(str));}catch(Exception exc){} }
      str=el2.getAttribute("dividerSize");
      if(!Util.isEmpty(str)) dockSettings.set("dividerSize", Util.toInt(str));
      str=el2.getAttribute("dockTabIcons");
      if(!Util.isEmpty(str)) dockSettings.set("tabIcons", Util.toBoolean(str));
      str=el2.getAttribute("dockConfirmClosePage");
      if(!Util.isEmpty(str)) dockSettings.set("confirmClosePage", Util.toBoolean(str));
      // showNewsInBrowser sets newsInBrowser through setShowOpenInterest, and newsEnabled sets
      // showTooltip.
      str=el2.getAttribute("showNewsInBrowser");
      if(!Util.isEmpty(str)) setShowOpenInterest(Util.toBoolean(str));
      str=el2.getAttribute("newsEnabled");
      if(!Util.isEmpty(str)) setShowTooltip(Util.toBoolean(str));
      str=el2.getAttribute("linkStackedCharts");
      if(!Util.isEmpty(str)) linkStackedCharts=Util.toBoolean(str);
      str=el2.getAttribute("showTabBarSize");
      if(!Util.isEmpty(str)) dockSettings.set("tabBarSize", Util.toBoolean(str));
      str=el2.getAttribute("showTabWLCount");
      if(!Util.isEmpty(str)) dockSettings.set("tabWLCount", Util.toBoolean(str));
      // importExportDir sets cacheDir; an import_export element with its own dir, read later,
      // overrides it.
      str=el2.getAttribute("importExportDir");
      if(!Util.isEmpty(str)) setDefaultDataDir(new File(str));
      str=el2.getAttribute("lastDir");
      // lastDir is taken only when it names an existing directory.
      if(!Util.isEmpty(str)) {
        File dir=new File(str);
        if(dir.exists() && dir.isDirectory()) setDataDirectory(dir);
      }
      str=el2.getAttribute("backupDir");
      if(!Util.isEmpty(str)) setExportDir(new File(str));
      str=el2.getAttribute("soundDir");
      if(!Util.isEmpty(str)) setImportDir(new File(str));
      // deleteExisting sets backupDeleteExisting through setShowLegend.
      str=el2.getAttribute("deleteExisting");
      if(!Util.isEmpty(str)) setShowLegend(Util.toBoolean(str));
      str=el2.getAttribute("overlayVolume");
      if(!Util.isEmpty(str)) chartSettings.set("overlayVolume", Util.toBoolean(str));
      str=el2.getAttribute("showVolume");
      if(!Util.isEmpty(str)) chartSettings.set("showVolume", Util.toBoolean(str));
    }
    el2=XmlUtil.getChild("import_export", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      if(!Util.isEmpty(str)) setDefaultDataDir(new File(str));
      // Instruments that parseInstrument cannot resolve are skipped; the others get their
      // directory added to the existing map.
      l=XmlUtil.getChildren("instrument", el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        MWInstrument instr=parseInstrument(el);
        if(instr==null) continue;
        setInstrumentDataDir(instr, new File(el.getAttribute("dir")));
      }
    }
    el2=XmlUtil.getChild("data_import_export", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      if(!Util.isEmpty(str)) histDataSettings.set("dataExportDir", new File(str));
      l=XmlUtil.getChildren("instrument", el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        MWInstrument instr=parseInstrument(el);
        if(instr==null) continue;
        histDataSettings.setDataExportDir(instr, new File(el.getAttribute("dir")));
      }
      
      str=el2.getAttribute("barSize");
      if(!Util.isEmpty(str)) histDataSettings.set("deBarSize", Util.toInt(str));
      str=el2.getAttribute("barCount");
      if(!Util.isEmpty(str)) histDataSettings.set("deBarCount", Util.toInt(str));
      
      str=el2.getAttribute("barData");
      if(!Util.isEmpty(str)) histDataSettings.set("deBarData", BarData.valueOf(str));
      
      str=el2.getAttribute("format");
      if(!Util.isEmpty(str)) histDataSettings.set("deFormat", Enums.DataFormat.valueOf(str));
    }
    el2=XmlUtil.getChild("data_import", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      // The data import directory is taken only when it exists.
      if(!Util.isEmpty(str)) { File dir=new File(str); if(dir.exists()) histDataSettings.set("dataImportDir", dir); }
    }
    el2=XmlUtil.getChild("save_image", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      if(!Util.isEmpty(str)) setDefaultInstrumentDir(new File(str));
      l=XmlUtil.getChildren("instrument", el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        MWInstrument instr=parseInstrument(el);
        if(instr==null) continue;
        setInstrumentFile(instr, new File(el.getAttribute("dir")));
      }
    }    
    // save_all_as_image is the only source of exportDir.
    el2=XmlUtil.getChild("save_all_as_image", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      if(!Util.isEmpty(str)) exportDir=new File(str);
    }
    el2=XmlUtil.getChild("price_indicators", root);
    if(el2!=null) {
      // Price indicators are replaced by the list read here, in element order.
      l=new ArrayList();
      l2=XmlUtil.getChildren("indicator",el2);
      for(Iterator iter=l2.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        l.add(IndicatorHome.readXML(el));
      }
      chartSettings.set("priceIndicators", l);
    }
    el2=XmlUtil.getChild("chart_labels", root);
    if(el2!=null) {
      l=new ArrayList();
      l2=XmlUtil.getChildren("chart_label",el2);
      for(Iterator iter=l2.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        try {
          // Only labels marked enabled are kept. A label whose getLabel value is already in the
          // list is logged and skipped, and an exception on one label is printed without stopping
          // the rest.
          str=el.getAttribute("enabled");
          if(!Util.isEmpty(str) && Util.toBoolean(str)) {
            ChartLabelItem label=new ChartLabelItem(el);
            // Make sure there is no duplicated chart label.
            boolean found=false;
            for(Iterator iter2=l.iterator(); iter2.hasNext();) {
              ChartLabelItem label2=(ChartLabelItem)iter2.next();
              if(label2.getLabel()==label.getLabel()) {
                Util.log.warning("Config::read() ignoring duplicate chart label: "+label2.getLabel());
                found=true;
              }
            }
            if(!found) l.add(label);
          }
        }catch(Exception exc) { exc.printStackTrace(); }
      }
      chartSettings.set("chartLabels", l);
    }

    el2=XmlUtil.getChild("chart", root);
    // The chart element is kept in chartEl for the font lookups further down.
    Element chartEl=el2;
    if(el2!=null) {
      str=el2.getAttribute("grid");
      if(!Util.isEmpty(str)) chartSettings.set("grid", Util.toBoolean(str));
      str=el2.getAttribute("majorTimes");
      if(!Util.isEmpty(str)) chartSettings.set("majorTimes", Util.toBoolean(str));
      str=el2.getAttribute("tradeVisible");
      if(!Util.isEmpty(str)) chartSettings.set("tradeVisible", Util.toBoolean(str));
      str=el2.getAttribute("DOMVisible");
      if(!Util.isEmpty(str)) chartSettings.set("DOMVisible", Util.toBoolean(str));
      str=el2.getAttribute("calendarDays");
      if(!Util.isEmpty(str)) chartSettings.set("calendarDays", Util.toBoolean(str));
      str=el2.getAttribute("useTitle");
      // useTitle true selects TITLE and false selects SYMBOL.
      if(!Util.isEmpty(str)) chartSettings.set("chartSymbol", Util.toBoolean(str)? Enums.ChartSymbol.TITLE : Enums.ChartSymbol.SYMBOL );
      str=el2.getAttribute("defaultTool");
      // An unknown or disallowed default tool becomes DRAG_TOOL.
      if(!Util.isEmpty(str)) { Enums.Tool tool=Enums.Tool.find(str); if(tool==null || !tool.isAllowed()) tool=Enums.Tool.DRAG_TOOL; chartSettings.set("defaultTool", tool); }

      str=el2.getAttribute("revertTool");
      if(!Util.isEmpty(str)) chartSettings.set("revertTool", Util.toBoolean(str));
      str=el2.getAttribute("shadeHorizontal");
      // shadeHorizontal, shadeVertical and shade are applied in that order, so the last one
      // present wins; shadeHorizontal true with shade VERTICAL ends as VERTICAL.
      if(!Util.isEmpty(str) && Util.toBoolean(str)) chartSettings.set("shade", Enums.ChartShade.HORIZONTAL);
      str=el2.getAttribute("shadeVertical");
      if(!Util.isEmpty(str) && Util.toBoolean(str)) chartSettings.set("shade", Enums.ChartShade.VERTICAL);
      str=el2.getAttribute("shade");
      if(!Util.isEmpty(str)) { try{ chartSettings.set("shade", Enums.ChartShade.valueOf(str)); } catch(Exception ex) { /*Ignore*/ } }
      // rangeUseBars is preferred, with useMinuteBarsForTickCharts as the fallback for
      // useHistorical.
      str=el2.getAttribute("rangeUseBars");
      if(Util.isEmpty(str)) {
        str=el2.getAttribute("useMinuteBarsForTickCharts");
      }
      if(!Util.isEmpty(str)) histDataSettings.set("useHistorical", Util.toBoolean(str));
      str=el2.getAttribute("restartTickBarsDaily");
      if(!Util.isEmpty(str)) histDataSettings.set("restartDaily", Util.toBoolean(str));
      str=el2.getAttribute("snapOpenClose");
      if(!Util.isEmpty(str)) chartSettings.set("snapOpenClose", Util.toBoolean(str));

      str=el2.getAttribute("studyLabels");
      if(!Util.isEmpty(str)) chartSettings.set("studyLabels", Util.toBoolean(str));
      str=el2.getAttribute("studyTitleSimple");
      if(!Util.isEmpty(str)) chartSettings.set("studyTitleSimple", Util.toBoolean(str));
      str=el2.getAttribute("studyLayout");
      if(!Util.isEmpty(str)) { try { chartSettings.set("studyLayout", Enums.Layout.valueOf(str)); } catch(Exception ex) { /*Ignore*/ } }
      str=el2.getAttribute("groupStudies");
      if(!Util.isEmpty(str)) chartSettings.set("groupStudies", Util.toBoolean(str));
      str=el2.getAttribute("rangeOutline");
      if(!Util.isEmpty(str)) chartSettings.set("rangeOutline", Util.toBoolean(str));
      str=el2.getAttribute("crossHair");
      if(!Util.isEmpty(str)) chartSettings.set("crossHair", Util.toBoolean(str));
      str=el2.getAttribute("doubleCrossHair");
      if(!Util.isEmpty(str)) chartSettings.set("doubleCrossHair", Util.toBoolean(str));
      str=el2.getAttribute("globalCrossHair");
      if(!Util.isEmpty(str)) chartSettings.set("globalCrossHair", Util.toBoolean(str));
      str=el2.getAttribute("solidCrossHair");
      if(!Util.isEmpty(str)) chartSettings.set("solidCrossHair", Util.toBoolean(str));
      str=el2.getAttribute("lockScroll");
      if(!Util.isEmpty(str)) chartSettings.set("lockScroll", Util.toBoolean(str));
      str=el2.getAttribute("studyBarUpdates");
      if(!Util.isEmpty(str)) chartSettings.set("studyBarUpdates", Util.toBoolean(str));
      str=el2.getAttribute("studyDockLongNames");
      if(!Util.isEmpty(str)) chartSettings.set("studyDockLongNames", Util.toBoolean(str));
      str=el2.getAttribute("studyUseAccountPosition");
      if(!Util.isEmpty(str)) chartSettings.set("studyUseAccountPosition", Util.toBoolean(str));
      str=el2.getAttribute("studyLegendValues");
      if(!Util.isEmpty(str)) chartSettings.set("studyLegendValues", Util.toBoolean(str));
      str=el2.getAttribute("showButtons");
      if(!Util.isEmpty(str)) chartSettings.set("buttons", Util.toBoolean(str));
      str=el2.getAttribute("plLadder");
      if(!Util.isEmpty(str)) chartSettings.set("plLadder", Util.toBoolean(str));
      str=el2.getAttribute("showExchange");
      if(!Util.isEmpty(str)) chartSettings.set("showExchange", Util.toBoolean(str));
      str=el2.getAttribute("showSymbol");
      if(!Util.isEmpty(str)) chartSettings.set("showSymbol", Util.toBoolean(str));
      str=el2.getAttribute("showBarSize");
      if(!Util.isEmpty(str)) chartSettings.set("showBarSize", Util.toBoolean(str));
      str=el2.getAttribute("showAnalysisName");
      if(!Util.isEmpty(str)) chartSettings.set("showAnalysisName", Util.toBoolean(str));
      str=el2.getAttribute("autoScale");
      if(!Util.isEmpty(str)) chartSettings.set("autoScale", Util.toBoolean(str));
      str=el2.getAttribute("lockStudies");
      if(!Util.isEmpty(str)) chartSettings.set("lockStudies", Util.toBoolean(str));
      str=el2.getAttribute("autoScalePriceOnly");
      if(!Util.isEmpty(str)) chartSettings.set("autoScalePriceOnly", Util.toBoolean(str));
      str=el2.getAttribute("infoOnSelect");
      if(!Util.isEmpty(str)) chartSettings.set("infoOnSelect", Util.toBoolean(str));
      str=el2.getAttribute("wedgeUseAngle");
      if(!Util.isEmpty(str)) chartSettings.set("wedgeUseAngle", Util.toBoolean(str));
      str=el2.getAttribute("linkMinRestore");
      if(!Util.isEmpty(str)) chartSettings.set("linkMinRestore", Util.toBoolean(str));
      str=el2.getAttribute("confirmExit");
      if(!Util.isEmpty(str)) chartSettings.set("confirmExit", Util.toBoolean(str));
      str=el2.getAttribute("autoBidAskInd");
      if(!Util.isEmpty(str)) chartSettings.set("autoBidAskInd", Util.toBoolean(str));

      str=el2.getAttribute("barLineWidth");
      if(!Util.isEmpty(str)) chartSettings.set("barLineWidth", Util.toFloat(str));
      str=el2.getAttribute("barType");
      if(!Util.isEmpty(str)) chartSettings.set("barType", Enums.BarType.valueOf(str));
      str=el2.getAttribute("barData");
      if(!Util.isEmpty(str)) chartSettings.set("barData", BarData.valueOf(str));
      str=el2.getAttribute("barScheme");
      if(!Util.isEmpty(str)) chartSettings.set("barScheme", Enums.BarScheme.valueOf(str));
      str=el2.getAttribute("barSize");
      if(!Util.isEmpty(str)) {
        chartSettings.set("barSize", Util.toInt(str));
        // A bar size that reads back as 0 is replaced by 15; getBarSize with a null instrument
        // returns the chart setting itself.
        if(getBarSize((MWInstrument)null)==0) chartSettings.set("barSize", 15);
      }

      str=el2.getAttribute("studyPrefHeight");
      if(!Util.isEmpty(str)) chartSettings.set("studyPrefHeight", Util.toInt(str));

      str=el2.getAttribute("showHighIndicator");
      // The indicator settings are fetched once, and every show flag below replaces an indicator
      // inside them with a changed copy.
      IndicatorSettings ids=chartSettings.getIndicators();
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setEnabled(ids.getHigh(), Util.toBoolean(str))); }
      str=el2.getAttribute("showLowIndicator");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setEnabled(ids.getLow(), Util.toBoolean(str))); }
      str=el2.getAttribute("showMidpointIndicator");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setEnabled(ids.getMidpoint(), Util.toBoolean(str))); }
      str=el2.getAttribute("showPriceIndicator");
      if(!Util.isEmpty(str)) ids.set(IndicatorHome.setEnabled(ids.getLast(), Util.toBoolean(str)));
      str=el2.getAttribute("showBidIndicator");
      if(!Util.isEmpty(str)) ids.set(IndicatorHome.setEnabled(ids.getBid(), Util.toBoolean(str)));
      str=el2.getAttribute("showAskIndicator");
      if(!Util.isEmpty(str)) ids.set(IndicatorHome.setEnabled(ids.getAsk(), Util.toBoolean(str)));
      str=el2.getAttribute("showCloseIndicator");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setEnabled(ids.getClose(), Util.toBoolean(str))); }
      str=el2.getAttribute("showOpenIndicator");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setEnabled(ids.getOpen(), Util.toBoolean(str))); }
      str=el2.getAttribute("showHighLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getHigh(), Util.toBoolean(str))); }
      str=el2.getAttribute("showLowLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getLow(), Util.toBoolean(str))); }
      str=el2.getAttribute("showAskLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getAsk(), Util.toBoolean(str))); }
      str=el2.getAttribute("showBidLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getBid(), Util.toBoolean(str))); }
      str=el2.getAttribute("showPriceLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getLast(), Util.toBoolean(str))); }
      str=el2.getAttribute("showMidpointLine");
      if(!Util.isEmpty(str)) { ids.set(IndicatorHome.setShowLine(ids.getMidpoint(), Util.toBoolean(str))); }

      str=el2.getAttribute("showExtendedData");
      if(!Util.isEmpty(str)) chartSettings.set("extendedData", Util.toBoolean(str));
      str=el2.getAttribute("barSizeSelector");
      if(!Util.isEmpty(str)) chartSettings.set("barSizeSelector", Util.toBoolean(str));
      str=el2.getAttribute("birdsEyeView");
      if(!Util.isEmpty(str)) chartSettings.set("birdsEyeView", Util.toBoolean(str));
      str=el2.getAttribute("birdsEyeLines");
      if(!Util.isEmpty(str)) chartSettings.set("birdsEyeLines", Util.toBoolean(str));

      str=el2.getAttribute("hoverPopupEnabled");
      if(!Util.isEmpty(str)) chartSettings.set("hoverPopupEnabled", Util.toBoolean(str));
      str=el2.getAttribute("hoverPopupDelay");
      if(!Util.isEmpty(str)) chartSettings.set("hoverPopupDelay", Util.toInt(str));

      str=el2.getAttribute("drawCandleOutline");
      if(!Util.isEmpty(str)) chartSettings.set("drawCandleOutline", Util.toBoolean(str));

      str=el2.getAttribute("priceAxisSpacing");
      if(!Util.isEmpty(str)) chartSettings.set("priceAxisSpacing", Util.toInt(str));
      str=el2.getAttribute("timeAxisSpacing");
      if(!Util.isEmpty(str)) chartSettings.set("timeAxisSpacing", Util.toInt(str));
      str=el2.getAttribute("axisStyle");
      if(!Util.isEmpty(str)) chartSettings.set("axisStyle", Enums.AxisStyle.valueOf(str));

      str=el2.getAttribute("middleLine");
      if(!Util.isEmpty(str)) chartSettings.set("middleLine", Util.toBoolean(str));

      str=el2.getAttribute("info");
      if(!Util.isEmpty(str)) chartSettings.set("info", Util.toBoolean(str));

      str=el2.getAttribute("fillArea");
      if(!Util.isEmpty(str)) chartSettings.set("fillArea", Util.toBoolean(str));

      str=el2.getAttribute("barWidth");
      if(!Util.isEmpty(str)) chartSettings.set("barWidth", Util.toInt(str));
      str=el2.getAttribute("displayBars");
      if(!Util.isEmpty(str)) chartSettings.set("displayBars", Util.toDouble(str));

      str=el2.getAttribute("topSpace");
      if(!Util.isEmpty(str)) chartSettings.set("topSpace", Util.toInt(str));
      str=el2.getAttribute("bottomSpace");
      if(!Util.isEmpty(str)) chartSettings.set("bottomSpace", Util.toInt(str));

      str=el2.getAttribute("maxLinearBars");
      if(!Util.isEmpty(str)) chartSettings.set("maxLinearBars", Util.toInt(str));
      str=el2.getAttribute("maxNonLinearBars");
      if(!Util.isEmpty(str)) chartSettings.set("maxNonLinearBars", Util.toInt(str));

      str=el2.getAttribute("resolveTrendLines");
      if(!Util.isEmpty(str)) chartSettings.set("resolveTrendLines", Util.toBoolean(str));

      // parseClickShortcut returns null for empty, unknown or unsupported names, and null leaves
      // the current shortcut.
      Enums.ClickShortcut cs;
      cs=parseClickShortcut(el2.getAttribute("shiftClick"));
      if(cs!=null) chartSettings.set("shiftClick", cs);
      cs=parseClickShortcut(el2.getAttribute("ctrlClick"));
      if(cs!=null) chartSettings.set("ctrlClick", cs);
      cs=parseClickShortcut(el2.getAttribute("ctrlAltClick"));
      if(cs!=null) chartSettings.set("ctrlAltClick", cs);

      str=el2.getAttribute("timeZone");
      // TimeZone.getTimeZone gives GMT for an ID it does not know, so a mistyped zone becomes GMT
      // rather than failing.
      if(!Util.isEmpty(str)) chartSettings.set("timeZone", TimeZone.getTimeZone(str));

      el=XmlUtil.getChild("guide", el2);
      if(el!=null) {
        // Guide attributes are applied unconditionally once the guide element exists.
        guideSettings.setWidth(Util.toFloat(el.getAttribute("lineWidth")));
        guideSettings.setUseLineColor(Util.toBoolean(el.getAttribute("useLineColor")));
        guideSettings.setDash(Util.readDash(el.getAttribute("dash")));
        guideSettings.setLineColor(Util.readColor(XmlUtil.getChild("lineColor",el)));
        guideSettings.setLabelColor(Util.readColor(XmlUtil.getChild("labelColor", el)));
        guideSettings.setTextColor(Util.readColor(XmlUtil.getChild("textColor",el)));
      }

      el=XmlUtil.getChild("templates", el2);
      if(el!=null) {
        defaultTemplateName=el.getAttribute("default");
        useTemplates=Util.toBoolean(el.getAttribute("useDefault"));
        overwriteStudies=Util.toBoolean(el.getAttribute("overwriteStudies"));
        confirmOverwriteStudies=Util.toBoolean(el.getAttribute("confirmOverwriteStudies"));
        str=el.getAttribute("showTitle");
        // showTitle maps true to NAME_ONLY and false to LABELS_ONLY; a valid title attribute then
        // overrides it.
        if(!Util.isEmpty(str)) templateTitle=Util.toBoolean(str)? Enums.TemplateTitle.NAME_ONLY : Enums.TemplateTitle.LABELS_ONLY;
        str=el.getAttribute("title");
        if(!Util.isEmpty(str)) try { templateTitle=Enums.TemplateTitle.valueOf(str); } catch(Exception exc) {}
        str=el.getAttribute("link");
        if(!Util.isEmpty(str)) linkTemplates=Util.toBoolean(str);
        str=el.getAttribute("order");
        // An all-digit name is looked up first as an id, then as a name. If any entry is missing,
        // every registered template not yet listed is appended, so none is lost: an order of
        // 3,Oscillators,Foo with Foo unknown gives those two followed by the rest.
        if(!Util.isEmpty(str)) {
          l=Util.tokenize(str, ',');
          l2=new ArrayList();
          boolean missing=false;
          for(Iterator iter=l.iterator(); iter.hasNext(); ) {
            String name=(String)iter.next();
            ChartTemplate template=null;
            if(Util.isAllDigits(name)) template=ChartTemplate.find(Util.toInt(name));
            if(template==null) template=ChartTemplate.find(name);
            if(template==null) { Util.log.warning("Config::readConfig() unable to find template: "+name); missing=true; continue; }
            l2.add(template);
          }
          if(missing) {
            for(Iterator iter = ChartTemplate.getAll().iterator(); iter.hasNext();) {
              ChartTemplate template=(ChartTemplate)iter.next();
              if(!l2.contains(template)) { Util.log.warning("Config::readConfig() adding missing template: "+template.getName()); l2.add(template); }
            }
          }
          if(!Util.isEmpty(l2)) ChartTemplate.setAll(l2);
        }
      }

      // Symbol watermark
      Element elSM=XmlUtil.getChild("symbol_watermark", el2);
      if(elSM!=null) {
        // enabled, useDefaultColor, showDesc and opacity are applied unconditionally, while
        // showSymbol, the fonts, colour and location change only when present and valid.
        chartSettings.set("showWM", Util.toBoolean(elSM.getAttribute("enabled")));
        chartSettings.set("wmUseDefColor", Util.toBoolean(elSM.getAttribute("useDefaultColor")));
        chartSettings.set("wmShowDesc", Util.toBoolean(elSM.getAttribute("showDesc")));
        chartSettings.set("wmOpacity", Util.toInt(elSM.getAttribute("opacity")));
        str=elSM.getAttribute("showSymbol");
        if(!Util.isEmpty(str)) chartSettings.set("wmShowSymbol", Util.toBoolean(str));
        Font font = UIUtil.readFont(XmlUtil.getChild("symbolFont", elSM));
        if(font!=null) chartSettings.set("wmSymbolFont", font);
        font = UIUtil.readFont(XmlUtil.getChild("descFont", elSM));
        if(font!=null) chartSettings.set("wmDescFont", font);
        Color c=Util.readColor(XmlUtil.getChild("color", elSM));
        if(c!=null) chartSettings.set("wmColor", c);
        str=elSM.getAttribute("location");
        if(!Util.isEmpty(str)) try { chartSettings.set("wmLoc", Enums.Location.valueOf(str)); } catch(Exception exc) {}
      }
    }
    // Migrate settings
    chartSettings.migrate();

    // Read only when FeatureAccess.allowsWatermark(); enabled sets watermarkEnabled through
    // setShowMarkers.
    if(FeatureAccess.allowsWatermark()) {
      el2=XmlUtil.getChild("watermark", root);
      if(el2!=null) {
        str=el2.getAttribute("enabled");
        if(!Util.isEmpty(str)) setShowMarkers(Util.toBoolean(str));
        str=el2.getAttribute("file");
        if(!Util.isEmpty(str)) setWatermarkFile(new File(str));
        str=el2.getAttribute("alpha");
        if(!Util.isEmpty(str)) setWatermarkOpacity(Util.toFloat(str));
        str=el2.getAttribute("insets");
        if(!Util.isEmpty(str)) {
          // Insets are read as top,left,bottom,right and missing trailing values stay 0, so 10,20
          // gives top 10 and left 20.
          Insets insets=new Insets(0,0,0,0);
          l=Util.tokenize(str, ',');
          if(l.size()>0) insets.top=Util.toInt((String)l.get(0));
          if(l.size()>1) insets.left=Util.toInt((String)l.get(1));
          if(l.size()>2) insets.bottom=Util.toInt((String)l.get(2));
          if(l.size()>3) insets.right=Util.toInt((String)l.get(3));
          setWatermarkInsets(insets);
        }
        str=el2.getAttribute("location");
        if(!Util.isEmpty(str)) setWatermarkLocation(Enums.Location.valueOf(str));
        str=el2.getAttribute("display");
        if(!Util.isEmpty(str)) { try { setWatermarkDisplay(Enums.WatermarkDisplay.valueOf(str)); } catch(Exception exc) {} }
      }
    }

    // Chart fonts are children of the chart element
    el=XmlUtil.getChild("verticalAxisFont", chartEl);
    if(el!=null) AppIdentity.setVerticalAxisFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("indicatorFont", chartEl);
    if(el!=null) AppIdentity.setIndicatorFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("ratioLabelFont", chartEl);
    if(el!=null) AppIdentity.setRatioLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("commentFont", chartEl);
    if(el!=null) AppIdentity.setCommentFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("infoLabelFont", chartEl);
    if(el!=null) AppIdentity.setInfoLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("timeAxisFont", chartEl);
    if(el!=null) AppIdentity.setTimeAxisFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("birdsEyeFont", chartEl);
    if(el!=null) AppIdentity.setBirdsEyeFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("chartTitleFont", chartEl);
    if(el!=null) AppIdentity.setChartTitleFont(UIUtil.readFont(el));
    // chartLabel2Font sets the chart label font, and tickerTapeFont below goes through
    // setChartFont, which stores null for the default font.
    el=XmlUtil.getChild("chartLabel2Font", chartEl);
    if(el!=null) AppIdentity.setChartLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("studyLabelFont", chartEl);
    if(el!=null) AppIdentity.setStudyLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("legendFont", chartEl);
    if(el!=null) AppIdentity.setLegendFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histLabelFont", chartEl);
    if(el!=null) AppIdentity.setHistLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histInfoFont", chartEl);
    if(el!=null) AppIdentity.setHistInfoFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histArrowFont", chartEl);
    if(el!=null) AppIdentity.setHistArrowFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("tickerTapeFont", chartEl);
    if(el!=null) setChartFont(UIUtil.readFont(el));

    el2=XmlUtil.getChild("ratios", root);
    if(el2!=null) {
      // toolShowSrcLine and toolShowRange go through setShowSplits and setShowBreakEvens;
      // verticalResize and the presets are read only when FeatureAccess.allowsRatioSettings().
      str=el2.getAttribute("toolShowSrcLine");
      if(!Util.isEmpty(str)) setShowSplits(Util.toBoolean(str));
      str=el2.getAttribute("toolShowRange");
      if(!Util.isEmpty(str)) setShowBreakEvens(Util.toBoolean(str));
      if (FeatureAccess.allowsRatioSettings()) {
        str=el2.getAttribute("verticalResize");
        if(!Util.isEmpty(str)) setShowTimeLabels(Util.toBoolean(str));
      }
      if (FeatureAccess.allowsRatioSettings()) {
        l=XmlUtil.getChildren("ratio_preset", el2);
        if(!Util.isEmpty(l)) {
          for(Iterator iter=l.iterator(); iter.hasNext();) {
            el=(Element)iter.next();
            RatioPreset rp=new RatioPreset();
            rp.readXML(el);
            RatioPreset.register(rp);
          }
        }
      }
    }

    el2=XmlUtil.getChild("elliott_wave", root);
    if(el2!=null) {
      // showLines is read with XmlUtil.readBoolean unconditionally; the other attributes only when
      // present.
      elliottWaveSettings.set("lines", XmlUtil.readBoolean("showLines", el2));
      str=el2.getAttribute("rangeRight");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("rangeRight", Util.toBoolean(str));
      str=el2.getAttribute("showRatioLines");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("rangeLines", Util.toBoolean(str));
      str=el2.getAttribute("showRatioLabels");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("ratioLabels", Util.toBoolean(str));
      str=el2.getAttribute("waveLabelLocation");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("waveLabelLocation", Enums.WaveLabelLocation.valueOf(str));
      str=el2.getAttribute("showRatioRange");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("ratioRange", Util.toBoolean(str));
      str=el2.getAttribute("showRatioColors");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("ratioColors", Util.toBoolean(str));
      str=el2.getAttribute("showFuturePoints");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("futurePoints", Util.toBoolean(str));
      str=el2.getAttribute("showInfoPips");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("infoPips", Util.toBoolean(str));
      str=el2.getAttribute("showInfoBars");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("infoBars", Util.toBoolean(str));
      str=el2.getAttribute("showInfoRatio");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("infoRatio", Util.toBoolean(str));
      str=el2.getAttribute("showTimeLabels");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("timeLabels", Util.toBoolean(str));
      str=el2.getAttribute("showRatioSource");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("ratioSource", Util.toBoolean(str));
      str=el2.getAttribute("minPixelsPerWave");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("minPixelsPerWave", Util.toInt(str));
      str=el2.getAttribute("stackLabels");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("stackLabels", Util.toBoolean(str));
      str=el2.getAttribute("maxStackLevel");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("maxStackLevel", Util.toInt(str));
      str=el2.getAttribute("analyzeMinBars");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeMinBars", Util.toInt(str));
      str=el2.getAttribute("analyzeMaxBars");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeMaxBars", Util.toInt(str));
      str=el2.getAttribute("analyzeAllData");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeAllData", Util.toBoolean(str));
      str=el2.getAttribute("analyzeUseDate");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeUseDate", Util.toBoolean(str));
      str=el2.getAttribute("analyzeDecomposeLevels");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeDecomposeLevels", Util.toInt(str));
      str=el2.getAttribute("analyzeDecomposeAll");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeDecomposeAll", Util.toBoolean(str));
      str=el2.getAttribute("analyzeConfirmDeleteWaves");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("analyzeConfirmDeleteWaves", Util.toBoolean(str));
      str=el2.getAttribute("altColors");
      if(!Util.isEmpty(str)) elliottWaveSettings.set("altColors", Util.toBoolean(str));

      // The ratio line style is edited in place inside elliottWaveSettings.
      LineStyle ls=(LineStyle)elliottWaveSettings.get("ratioLine");
      str=el2.getAttribute("lineWidth");
      if(!Util.isEmpty(str)) ls.setWidth(Util.toFloat(str));
      // lineDash is applied whenever the attribute exists, even if empty.
      if(el2.hasAttribute("lineDash")) ls.setDash(Util.readDash(el2.getAttribute("lineDash")));
      el=XmlUtil.getChild("ratioLineColor", el2);
      if(el!=null) ls.setColor(Util.readColor(el));

      l=XmlUtil.getChildren("degree", el2);
      if(!Util.isEmpty(l)) {
        // A LinkedHashMap keeps the degrees in XML order, and the result replaces the whole degree
        // map.
        Map map=new LinkedHashMap();
        for(Iterator iter=l.iterator(); iter.hasNext(); ) {
          Element el3=(Element)iter.next();
          DegreeDescriptor dd=new DegreeDescriptor(Enums.WaveDegree.valueOf(el3.getAttribute("name")));
          dd.setLineUseFontColor(Util.toBoolean(el3.getAttribute("useFontColor")));
          str=el3.getAttribute("lineWidth");
          if(!Util.isEmpty(str)) dd.setLineWidth(Util.toFloat(str));
          dd.setLineDash(Util.readDash(el3.getAttribute("lineDash")));
          Element el4=XmlUtil.getChild("font", el3);
          if(el4!=null) dd.setFont(UIUtil.readFont(el4));
          el4=XmlUtil.getChild("fontColor", el3);
          if(el4!=null) dd.setFontColor(Util.readColor(el4));
          el4=XmlUtil.getChild("lineColor", el3);
          if(el4!=null) dd.setLineColor(Util.readColor(el4));
          map.put(dd.getDegree(), dd);
        }
        elliottWaveSettings.setDegrees(map);
      }
    }
    el2=XmlUtil.getChild("gartley", root);
    if(el2!=null) {
      // gartley is the older element name for the harmonic settings.
      harmonicSettings.set("lines", XmlUtil.readBoolean("showLines", el2));
      harmonicSettings.set("minPixelsPerLine", XmlUtil.readInt("minPixelsPerLine", el2));
      str=el2.getAttribute("showRanges");
      if(!Util.isEmpty(str)) harmonicSettings.set("ranges", Util.toBoolean(str));
      str=el2.getAttribute("showRegions");
      if(!Util.isEmpty(str)) harmonicSettings.set("regions", Util.toBoolean(str));
      str=el2.getAttribute("autoXABCD");
      if(!Util.isEmpty(str)) harmonicSettings.set("autoXABCD", Util.toBoolean(str));

      el=XmlUtil.getChild("ratio1Fill",el2);
      if(el!=null) harmonicSettings.set("ratio1Fill", Util.readColor(el));
      el=XmlUtil.getChild("ratio2Fill",el2);
      if(el!=null) harmonicSettings.set("ratio2Fill", Util.readColor(el));
      el=XmlUtil.getChild("ratio3Fill",el2);
      if(el!=null) harmonicSettings.set("ratio3Fill", Util.readColor(el));
      el=XmlUtil.getChild("regionFill", el2);
      if(el!=null) harmonicSettings.set("regionFill", Util.readColor(el));

      Element elLabel=XmlUtil.getChild("label",el2);
      if(elLabel!=null) {
        // Width and dash are applied unconditionally once the label element exists.
        LineStyle ls=(LineStyle)harmonicSettings.get("line");
        ls.setWidth(Util.toFloat(elLabel.getAttribute("lineWidth")));
        ls.setDash(Util.readDash(elLabel.getAttribute("lineDash")));
        el=XmlUtil.getChild("lineColor", elLabel);
        if(el!=null) ls.setColor(Util.readColor(el));

        Element elFont=XmlUtil.getChild("font",elLabel);
        Element elFontColor=XmlUtil.getChild("fontColor",elLabel);
        if(elFont!=null || elFontColor!=null) harmonicSettings.set("font", new FontInfo(UIUtil.readFont(elFont), Util.readColor(elFontColor)));
      }
      Element elRatio=XmlUtil.getChild("ratio", el2);
      if(elRatio!=null) {
        LineStyle ls=(LineStyle)harmonicSettings.get("ratioLine");
        ls.setWidth(Util.toFloat(elRatio.getAttribute("lineWidth")));
        ls.setDash(Util.readDash(elRatio.getAttribute("lineDash")));
        el=XmlUtil.getChild("lineColor",elRatio);
        if(el!=null) ls.setColor(Util.readColor(el));

        // The ratio font is taken from the label element
        Element elFont=XmlUtil.getChild("font", elLabel);
        Element elFontColor=XmlUtil.getChild("fontColor", elLabel);
        if(elFont!=null || elFontColor!=null) harmonicSettings.set("ratioFont", new FontInfo(UIUtil.readFont(elFont), Util.readColor(elFontColor)));
      }
    }

    el2=XmlUtil.getChild("toolbars", root);
    if(el2!=null) {
      l=XmlUtil.getChildren("toolbar", el2);
      if(!Util.isEmpty(l)) {
        for(Iterator iter=l.iterator(); iter.hasNext();){
          el=(Element)iter.next();
          // The action text is parsed before the name is checked. An empty parse leaves a
          // toolbar's list alone, and a BS_SELECTOR or other name changes nothing here.
          l2=parseActions(XmlUtil.getText(el));
          str=el.getAttribute("name");
          if(Util.isEmpty(str)) continue;
          if(str.equals("TOP")) {
            // TOP sets hiddenStudies and showHiddenStudies, TOP2 favoriteStudies and fullScreen,
            // BOTTOM bottomToolbarActions and bottomToolbarEnabled, LEFT hiddenStudies2 and
            // deleteExistingFlag, RIGHT hiddenStrategies and notifyOnFill.
            if(!Util.isEmpty(l2)) setSymbolList(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setShowWatermark(Util.toBoolean(str));
          }
          else if(str.equals("TOP2")) {
            if(!Util.isEmpty(l2)) setFavoriteStudies(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setFullScreen(Util.toBoolean(str));
          }
          else if(str.equals("BOTTOM")) {
            if(!Util.isEmpty(l2)) setFavoriteStrategies(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setTradingEnabled(Util.toBoolean(str));
          }
          else if(str.equals("LEFT")) {
            if(!Util.isEmpty(l2)) setHiddenStudies(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setSoundEnabled(Util.toBoolean(str));
          }
          else if(str.equals("RIGHT")) {
            if(!Util.isEmpty(l2)) setHiddenStrategies(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setNotifyOnFill(Util.toBoolean(str));
          }
        }
      }
    }

    el2=XmlUtil.getChild("ticker_tape", root);
    if(el2!=null) {
      str=el2.getAttribute("speed");
      // An unknown speed is ignored.
      if(!Util.isEmpty(str)){ try{ Enums.Speed speed=Enums.Speed.valueOf(str); tickerTapeSpeed=speed; }catch(Exception exc) {} }
      str=el2.getAttribute("show");
      if(!Util.isEmpty(str)) tickerTapeEnabled=Util.toBoolean(str);
      str=el2.getAttribute("showChangePer");
      if(!Util.isEmpty(str)) tickerTapeChangePer=Util.toBoolean(str);
      str=el2.getAttribute("showChange");
      if(!Util.isEmpty(str)) tickerTapeChange=Util.toBoolean(str);
      l2=new ArrayList();
      l=XmlUtil.getChildren("instrument",XmlUtil.getChild("instruments",el2));
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        MWInstrument instr=parseInstrument(el);
        if(instr==null) continue;
        // Duplicates are skipped, and the ticker tape list is replaced only when at least one
        // instrument was found.
        if(!l2.contains(instr)) l2.add(instr);
      }
      if(!Util.isEmpty(l2)) tickerTapeInstruments=l2;
    }

    el2=XmlUtil.getChild("sounds",root);
    if(el2!=null) {
      SoundSettings.getInstance().setDisableAll(Util.toBoolean(el2.getAttribute("disableAll")));
      l=XmlUtil.getChildren("sound",el2);
      for(Iterator iter=l.iterator();iter.hasNext();){
        el2=(Element)iter.next();
        File f=null;
        // A sound whose file is missing is skipped and the current sound stays; an empty file
        // attribute passes null to the setter.
        if(!Util.isEmpty(el2.getAttribute("file"))) {
          f=new File(el2.getAttribute("file"));
          if(!f.exists()) continue;
        }
        str=el2.getAttribute("event");
        // Events are matched by exact name; any other name is logged at severe level.
        if(str.equals("ORDER_CREATED"))             SoundSettings.getInstance().setOrderCreatedSound(f);
        else if(str.equals("ORDER_MODIFIED"))       SoundSettings.getInstance().setOrderModifiedSound(f);
        else if(str.equals("ORDER_REJECTED"))       SoundSettings.getInstance().setOrderRejectedSound(f);
        else if(str.equals("ORDER_CANCELLED"))      SoundSettings.getInstance().setOrderCancelledSound(f);
        else if(str.equals("ORDER_FILLED"))         SoundSettings.getInstance().setOrderFilledSound(f);
        else if(str.equals("ORDER_PARTIALLY_FILLED"))SoundSettings.getInstance().setOrderPartiallyFilledSound(f);
        else if(str.equals("CONNECTED"))            SoundSettings.getInstance().setConnectedSound(f);
        else if(str.equals("DISCONNECTED"))         SoundSettings.getInstance().setDisconnectedSound(f);
        else if(str.equals("ALERT_ACTIVATED"))      SoundSettings.getInstance().setAlertActivatedSound(f);
        else Util.log.severe("Unknown sound event: "+str);
      }
    }

    el2=XmlUtil.getChild("recent_colors",root);
    if(el2!=null) {
      l=XmlUtil.getChildren("color", el2);
      // Colours are normalised and added to what ColorHistory already holds.
      for(Iterator iter=l.iterator(); iter.hasNext();)
        ColorHistory.addColor(UIUtil.normalizeColor(Util.readColor((Element)iter.next())));
    }
    el2=XmlUtil.getChild("bid_ask", root);
    if(el2!=null) {
      str=el2.getAttribute("greenBoxes");
      if(!Util.isEmpty(str)) quoteSettings.set("bsGreen", Util.toBoolean(str));
      str=el2.getAttribute("showPrice");
      if(!Util.isEmpty(str)) quoteSettings.set("bsPrice", Util.toBoolean(str));
      str=el2.getAttribute("showSpread");
      if(!Util.isEmpty(str)) quoteSettings.set("bsSpread", Util.toBoolean(str));
      str=el2.getAttribute("showRoll");
      if(!Util.isEmpty(str)) quoteSettings.set("bsRoll", Util.toBoolean(str));
      str=el2.getAttribute("size");
      if(!Util.isEmpty(str)) quoteSettings.set("bsSize", Enums.Size.valueOf(str));
    }
    el2=XmlUtil.getChild("quick_search", root);
    if(el2!=null) {
      // all is applied unconditionally, and the instruments are appended unless already present.
      quickSearchAll=Util.toBoolean(el2.getAttribute("all"));
      l=XmlUtil.getChildren("instrument",XmlUtil.getChild("instruments",el2));
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        Element el3=(Element)iter.next();
        MWInstrument instr=parseInstrument(el3);
        if(instr==null) continue;
        if(!quickSearchInstruments.contains(instr)) quickSearchInstruments.add(instr);
      }
    }
    el2=XmlUtil.getChild("recent_studies", root);
    if(el2!=null) {
      str=XmlUtil.getText(el2);
      if(!Util.isEmpty(str)) {
        StringTokenizer st=new StringTokenizer(str, ",");
        while(st.hasMoreTokens()) {
          str=st.nextToken();
          try {
            StudyInfo si=StudyInfoRegistry.find(str);
            if(si==null) continue;
            // Each found study is removed and re-added at the end, so repeats keep their last
            // position and studies not named here stay ahead; strategies and unsupported studies
            // are dropped.
            recentStudies.remove(si);
            if(!si.isStrategy() && si.isSupported()) recentStudies.add(si);
          } catch(Exception exc) { exc.printStackTrace(); }
        }
      }
    }
    el2=XmlUtil.getChild("recent_strategies", root);
    if(el2!=null) {
      str=XmlUtil.getText(el2);
      if(!Util.isEmpty(str)) {
        StringTokenizer st=new StringTokenizer(str, ",");
        while(st.hasMoreTokens()) {
          str=st.nextToken();
          try {
            StudyInfo si=StudyInfoRegistry.find(str);
            if(si==null) continue;
            recentStrategies.remove(si);
            if(si.isStrategy() && si.isSupported()) recentStrategies.add(si);
          } catch(Exception exc) { exc.printStackTrace(); }
        }
      }
    }

    el2=XmlUtil.getChild("recent_sounds", root);
    if(el2!=null) {
      str=XmlUtil.getText(el2);
      if(!Util.isEmpty(str)) {
        // The list is cleared only when the element has text, and lines naming missing files are
        // skipped.
        recentFiles.clear();
        StringTokenizer st=new StringTokenizer(str, "\n");
        while(st.hasMoreTokens()) {
          File file=new File(st.nextToken());
          if(!file.exists()) continue;
          recentFiles.add(file);
        }
      }
    }
    el2=XmlUtil.getChild("recent_emails", root);
    if(el2!=null) {
      str=XmlUtil.getText(el2);
      if(!Util.isEmpty(str)) {
        recentEmails.clear();
        StringTokenizer st=new StringTokenizer(str, "\n");
        while(st.hasMoreTokens()) {
          String email=st.nextToken();
          // Addresses must pass Util.isValidEmail and are deduplicated with a case-sensitive
          // contains here, while addRecentEmail ignores case.
          if(!Util.isEmpty(email) && Util.isValidEmail(email) && !recentEmails.contains(email)) recentEmails.add(email);
        }
      }
    }

    el2=XmlUtil.getChild("smtp", root);
    if(el2!=null) {
      str=el2.getAttribute("server");
      if(!Util.isEmpty(str)) smtpServer=str;
      str=el2.getAttribute("port");
      if(!Util.isEmpty(str)) smtpPort=Util.toInt(str);
      str=el2.getAttribute("username");
      if(!Util.isEmpty(str)) smtpUsername=str;
      str=el2.getAttribute("password");
      if(!Util.isEmpty(str)) smtpPassword=str;
      str=el2.getAttribute("from");
      if(!Util.isEmpty(str)) smtpFrom=str;
      str=el2.getAttribute("to");
      if(!Util.isEmpty(str)) smtpTo=str;

      // An explicit protocol wins; otherwise port 587 selects TLS, 465 or 995 selects SSL, and
      // other ports leave the protocol as it was.
      str=el2.getAttribute("protocol");
      if(!Util.isEmpty(str)) { try{emailProtocol=Enums.EmailProtocol.valueOf(str);}catch(Exception exc){} }
      else if(smtpPort==587) {  /* Set default otherwise */
        emailProtocol=Enums.EmailProtocol.TLS;
      }
      else if(Util.in(smtpPort,465,995)) emailProtocol=Enums.EmailProtocol.SSL;
      
      // Without an enabled attribute, email is on when a server is set.
      str=el2.getAttribute("enabled");
      boolean enabled=false;
      if(!Util.isEmpty(str)) enabled=Util.toBoolean(str);
      else enabled=!Util.isEmpty(smtpServer);
      emailMethod=enabled? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
    }

    el2=XmlUtil.getChild("alert", root);
    if(el2!=null) {
      // A new object replaces alertSettings first, so attributes the element omits get that
      // object's defaults, not the previous values.
      alertSettings=new AlertSettings();
      str=el2.getAttribute("historyDays");
      if(!Util.isEmpty(str)) alertSettings.set("historyDays", Util.toInt(str));
      str=el2.getAttribute("showHistory");
      if(!Util.isEmpty(str)) alertSettings.set("showHistory", Util.toBoolean(str));
      str=el2.getAttribute("align");
      if(!Util.isEmpty(str)) alertSettings.set("align", Enums.Align.valueOf(str));
      str=el2.getAttribute("showButtons");
      if(!Util.isEmpty(str)) alertSettings.set("showBtns", Util.toBoolean(str));
      str=el2.getAttribute("showLabels");
      if(!Util.isEmpty(str)) alertSettings.set("showLbls", Util.toBoolean(str));
      str=el2.getAttribute("showLines");
      if(!Util.isEmpty(str)) alertSettings.set("showLines", Util.toBoolean(str));
      str=el2.getAttribute("showAlert");
      if(!Util.isEmpty(str)) alertSettings.set("showAlert", Util.toBoolean(str));
      str=el2.getAttribute("playSound");
      if(!Util.isEmpty(str)) alertSettings.set("playSound", Util.toBoolean(str));
      str=el2.getAttribute("usePresetSound");
      if(!Util.isEmpty(str)) alertSettings.set("presetSound", Util.toBoolean(str));
      str=el2.getAttribute("soundFile");
      if(!Util.isEmpty(str)) { File f=new File(str); if(f.exists()) alertSettings.set("soundFile", f); }
      str=el2.getAttribute("sendEmail");
      if(!Util.isEmpty(str)) alertSettings.set("sendEmail", Util.toBoolean(str));
      str=el2.getAttribute("attachImage");
      if(!Util.isEmpty(str)) alertSettings.set("attachImage", Util.toBoolean(str));
    }

    el2=XmlUtil.getChild("general_fonts",root);
    if(el2!=null) {
      el=XmlUtil.getChild("tableCellFont",el2);
      if(el!=null) {
        Font fd=UIUtil.readFont(el);
        // Each font is applied only when it differs from FontDefaults.
        if(!Util.compare(fd, FontDefaults.getTableCellFont())) AppIdentity.setTableCellFont(fd);
      }
      el=XmlUtil.getChild("tableNewsFont",el2);
      if(el!=null) {
        Font fd=UIUtil.readFont(el);
        if(!Util.compare(fd, FontDefaults.getTableNewsFont())) AppIdentity.setTableNewsFont(fd);
      }
      el=XmlUtil.getChild("groupFont",el2);
      if(el!=null) {
        Font fd=UIUtil.readFont(el);
        if(!Util.compare(fd, FontDefaults.getGroupFont())) AppIdentity.setGroupFont(fd);
      }
    }

    el2=XmlUtil.getChild("replay", root);
    if(el2!=null) replaySettings.read(el2);

    el2=XmlUtil.getChild("strategy_panel", root);
    if(el2!=null) strategyPanelSettings.read(el2);

    el2=XmlUtil.getChild("dom",root);
    if(el2!=null) {
      str=el2.getAttribute("rows");
      if(!Util.isEmpty(str)) domSettings.set("rows", Util.toInt(str));
      str=el2.getAttribute("tif");
      if(!Util.isEmpty(str)) { try { domSettings.set("tif", Enums.TIF.valueOf(str)); } catch(Exception exc) {} }
      str=el2.getAttribute("orderExpiry");
      if(!Util.isEmpty(str)) { try { domSettings.set("orderExpiry", Enums.OrderExpiry.valueOf(str)); } catch(Exception exc) {} }
      str=el2.getAttribute("showOrderTicket");
      if(!Util.isEmpty(str)) domSettings.set("orderTicket", Util.toBoolean(str));
      str=el2.getAttribute("doubleClickOrder");
      if(!Util.isEmpty(str)) domSettings.set("doubleClickOrder", Util.toBoolean(str));
      str=el2.getAttribute("usePips");
      if(!Util.isEmpty(str)) domSettings.set("usePips", Util.toBoolean(str));
      str=el2.getAttribute("grid");
      if(!Util.isEmpty(str)) domSettings.set("grid", Util.toBoolean(str));
      str=el2.getAttribute("showTotals");
      if(!Util.isEmpty(str)) domSettings.set("totals", Util.toBoolean(str));
      str=el2.getAttribute("showEntryExit");
      if(!Util.isEmpty(str)) domSettings.set("entryExit", Util.toBoolean(str));
      str=el2.getAttribute("showPL");
      if(!Util.isEmpty(str)) domSettings.set("pl", Util.toBoolean(str));
      str=el2.getAttribute("showQS");
      if(!Util.isEmpty(str)) domSettings.set("qs", Util.toBoolean(str));
      str=el2.getAttribute("showBidAsk");
      if(!Util.isEmpty(str)) domSettings.set("bidAsk", Util.toBoolean(str));
      str=el2.getAttribute("showHistogram");
      if(!Util.isEmpty(str)) domSettings.set("histogram", Util.toBoolean(str));
      // el2 is reassigned to the font child here; later sections fetch their own element again.
      el2=XmlUtil.getChild("font", el2);
      if(el2!=null) {
        Font font=UIUtil.readFont(el2);
        if(!Util.compare(font, FontDefaults.getDomFont())) AppIdentity.setDomFont(font);
      }
    }

    el2=XmlUtil.getChild("time_sales", root);
    if(el2!=null) {
      str=el2.getAttribute("rows");
      if(!Util.isEmpty(str)) tsSettings.set("rows", Util.toInt(str));
      str=el2.getAttribute("locked");
      if(!Util.isEmpty(str)) tsSettings.set("locked", Util.toBoolean(str));
      str=el2.getAttribute("grid");
      if(!Util.isEmpty(str)) tsSettings.set("grid", Util.toBoolean(str));
      el2=XmlUtil.getChild("font",el2);
      if(el2!=null) {
        Font font=UIUtil.readFont(el2);
        if(!Util.compare(font, FontDefaults.getTimeSalesFont())) AppIdentity.setTimeSalesFont(font);
      }
    }

    el2=XmlUtil.getChild("option_chain", root);
    if(el2!=null) {
      str=el2.getAttribute("maxRows");
      // maxRows is stored under rows.
      if(!Util.isEmpty(str)) optionChainSettings.set("rows", Util.toInt(str));
      str=el2.getAttribute("showAllOptions");
      if(!Util.isEmpty(str)) optionChainSettings.set("allOptions", Util.toBoolean(str));
      str=el2.getAttribute("viewType");
      if(!Util.isEmpty(str)) try { optionChainSettings.set("viewType", Enums.OptionChainView.valueOf(str)); } catch(Exception exc) {}
      str=el2.getAttribute("grid");
      if(!Util.isEmpty(str)) optionChainSettings.set("grid", Util.toBoolean(str));
      str=el2.getAttribute("showOrderTicket");
      if(!Util.isEmpty(str)) optionChainSettings.set("orderTicket", Util.toBoolean(str));
      str=el2.getAttribute("showOrderPanel");
      if(!Util.isEmpty(str)) optionChainSettings.set("orderPanel", Util.toBoolean(str));
      str=el2.getAttribute("showQuotePanel");
      if(!Util.isEmpty(str)) optionChainSettings.set("quotePanel", Util.toBoolean(str));
      str=el2.getAttribute("sortDescending");
      if(!Util.isEmpty(str)) optionChainSettings.set("desc", Util.toBoolean(str));
      el=XmlUtil.getChild("table_font", el2);
      if(el!=null) optionChainSettings.set("font", UIUtil.readFont(el));

      el=XmlUtil.getChild("call_columns", el2);
      // Names are matched against ALL_CALL_COLS by property, unknown names are dropped and matches
      // are cloned in the text's order; put columns below work the same way.
      if(el!=null) {
        List list=new ArrayList();
        l=Util.tokenize(XmlUtil.getText(el), ',');
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          String colName=(String)iter.next();
          for(TableColumnInfo col : Columns.CallPut.ALL_CALL_COLS) {
            if(Util.compare(colName, col.getProperty())) { list.add(col.clone()); break; }
          }
        }
        optionChainSettings.set("callColumns", list);
      }
      el=XmlUtil.getChild("put_columns", el2);
      if(el!=null) {
        List list=new ArrayList();
        l=Util.tokenize(XmlUtil.getText(el), ',');
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          String colName=(String)iter.next();
          for(TableColumnInfo col : Columns.CallPut.ALL_PUT_COLS) {
            if(Util.compare(colName, col.getProperty())) { list.add(col.clone()); break; }
          }
        }
        optionChainSettings.set("putColumns", list);
      }
    }    

    el2=XmlUtil.getChild("bar_sizes", root);
    if(el2!=null) {
      // bar_sizes values become linear sizes from single numbers and are sorted.
      l=Util.tokenize(el2.getAttribute("values"), ',');
      if(!Util.isEmpty(l)) {
        barSizes.clear();
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          int value=Util.toInt((String)iter.next());
          barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, value));
        }
        Util.sort(barSizes);
      }
    }

    el2=XmlUtil.getChild("linear_bar_sizes", root);
    if(el2!=null) {
      // Values here are in seconds: a multiple of 60 becomes a size of value/60, anything else a
      // SECOND interval, so 120 gives 2 and 45 gives 45 seconds. Read after bar_sizes, it replaces
      // that list when both exist.
      l=Util.tokenize(el2.getAttribute("values"), ',');
      if(!Util.isEmpty(l)) {
        barSizes.clear();
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          int value=Util.toInt((String)iter.next());
          if(value%60==0) barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, value/60));
          else barSizes.add(BarSize.getBarSize(BarSizeType.LINEAR, IntervalType.SECOND, value));
        }
        Util.sort(barSizes);
      }
    }

    el2=XmlUtil.getChild("bar_size_selector", root);
    if(el2!=null) {
      // The selector is cleared as soon as the element exists, even if no barSize child is
      // allowed.
      barSizeSelector.clear();
      l=XmlUtil.getChildren("barSize", el2);
      for(Iterator iter=l.iterator(); iter.hasNext();) {
        el=(Element)iter.next();
        BarSize bs=AllowedOptionRegistry.readBarSize(el);
        if(!AllowedOptionRegistry.isAllowedBarSize(bs)) continue;
        barSizeSelector.add(bs);
      }
    }

    el2=XmlUtil.getChild("sdk", root);
    if(el2!=null) {
      str=el2.getAttribute("logMaxEntries");
      if(!Util.isEmpty(str)) logMaxEntries=Util.toInt(str);
      str=el2.getAttribute("logLevel");
      if(!Util.isEmpty(str)) logLevel=Util.toInt(str);

      str=el2.getAttribute("autoLoadStudies");
      if(!Util.isEmpty(str)) chartSettings.set("autoLoadStudies", Util.toBoolean(str));
    }

    el2=XmlUtil.getChild("warnings", root);
    if(el2!=null) {
      str=el2.getAttribute("alertOrder");
      if(!Util.isEmpty(str)) alertSettings.set("orderWarning", Util.toBoolean(str));

      str=el2.getAttribute("alertClearHistory");
      if(!Util.isEmpty(str)) alertSettings.set("clearHistory", Util.toBoolean(str));

      str=el2.getAttribute("alertDeactivate");
      if(!Util.isEmpty(str)) alertSettings.set("deactivateWarning", Util.toBoolean(str));

      str=el2.getAttribute("clientOCO");
      if(!Util.isEmpty(str)) clientOCO=Util.toBoolean(str);

      str=el2.getAttribute("clientAttach");
      if(!Util.isEmpty(str)) clientAttach=Util.toBoolean(str);
    }

    el2=XmlUtil.getChild("default_columns", root);
    if(el2!=null) {
      l=XmlUtil.getChildren("column", el2);
      // customTableColumns is replaced only when column children exist; ids getTickerColumn cannot
      // resolve are dropped.
      if(!Util.isEmpty(l)) {
        customTableColumns=new ArrayList();
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          el=(Element)iter.next();
          String id=el.getAttribute("id");
          TableColumnInfo col=TableColumnInfo.getTickerColumn(id);
          if(col!=null) customTableColumns.add(col);
        }
      }
    }

    el2=XmlUtil.getChild("compact_mode", root);
    if(el2!=null) {
      // The five compact attributes are applied unconditionally once the element exists.
      setShowWatermark2(Util.toBoolean(el2.getAttribute("showTabs")));
      setShowCrosshair(Util.toBoolean(el2.getAttribute("showPages")));
      setShowTooltip2(Util.toBoolean(el2.getAttribute("showToolbar")));
      setCompactShowMenubar(Util.toBoolean(el2.getAttribute("showMenubar")));
      setShowPriceLabels2(Util.toBoolean(el2.getAttribute("showStatusbar")));
    }

    // Re-arms the trial check with the autoSave values just read.
    scheduleTrialCheck();
  }

    /**
     * Reads the file at templates/name under the install directory.
     */
    private static String readTemplate(String name) {
        return Util.readFile(new File(new File(Workspace.getInstallDir(), "templates").getPath() + "/" + name));
    }

    /**
     * Looks an instrument up by symbol and exchange when symbol is set, otherwise by the numeric
     * id attribute; a null element gives null.
     */
    private static MWInstrument parseInstrument(Element e) {
        if (e == null) return null;
        String symbol = e.getAttribute("symbol");
        String exch = e.getAttribute("exchange");
        if (!Util.isEmpty(symbol)) {
            return MWInstrument.get(symbol, exch);
        } else {
            return MWInstrument.get(Util.toInt(e.getAttribute("id")));
        }
    }

    private static Enums.ClickShortcut parseClickShortcut(String s) {
        if (Util.isEmpty(s)) return null;
        try {
            Enums.ClickShortcut m = Enums.ClickShortcut.valueOf(s);
            return m.isSupported() ? m : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Cancels the pending task, passing true so a running one is interrupted, then schedules a new
     * TrialCheckTask only for a positive interval with isAllowOffline() true. The cast to long
     * comes before the multiplication, so 3,000,000 seconds gives 3,000,000,000 ms instead of
     * overflowing int.
     */
    public static void scheduleTrialCheck() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel(true);
            autoSaveTask = null;
        }
        long ms = (long) getTimerInterval() * 1000;
        if (ms > 0 && isAllowOffline()) {
            autoSaveTask = AsyncRunner.schedule(new TrialCheckTask(), ms);
        }
    }

    /**
     * Returns a new list, never null: empty input gives an empty list, and ids that are unknown,
     * unsupported or throw are skipped with the order kept.
     */
    private static List parseStudyInfos(List<String> l) {
        List ids = new ArrayList();
        if (!Util.isEmpty(l)) {
            for (String s : l) {
                try {
                    StudyInfo si = StudyInfoRegistry.find(s);
                    if (si != null && si.isSupported()) {
                        ids.add(si);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return ids;
    }

    /**
     * Trims the text and returns null when nothing is left. Each comma token is looked up as an
     * Enums.Action first and an Enums.Tool second, and unknown tokens are logged and dropped.
     */
    private static List parseActions(String value) {
        value = value.trim();
        if (Util.isEmpty(value)) return null;
        List actions = new ArrayList();
        for (String tok : Util.tokenize(value, ',')) {
            Enum e = Enums.Action.find(tok);
            if (e == null) e = Enums.Tool.find(tok);
            if (e == null) Util.log.warning("Config::readActions() action/tool not found: " + tok);
            if (e != null) actions.add(e);
        }
        return actions;
    }

    /**
     * Returns the default list object itself, not a copy, when the stored list is null, empty or
     * holds nothing allowed, so A,B with neither allowed gives defVal. Otherwise the result holds
     * AllowedOption objects, not the strings.
     */
    private static List filterAllowedOptions(List<String> list, List defVal) {
        if (list == null || list.isEmpty()) return defVal;
        List allowed = new ArrayList();
        for (String s : list) {
            AllowedOption o = AllowedOptionRegistry.find(s);
            if (o != null && o.isAllowed())
                allowed.add(o);
        }
        if (allowed.isEmpty()) return defVal;
        return allowed;
    }

    /**
     * The three limit accessors read maxJournalEntries, maxTradeHistory and maxAlertHistory.
     */
    public static int getHistoryBarsLimit() {
        return maxJournalEntries;
    }

    public static void setHistoryBarsLimit(int v) {
        maxJournalEntries = v;
    }

    public static int getStudyBarsLimit() {
        return maxTradeHistory;
    }

    public static void setStudyBarsLimit(int v) {
        maxTradeHistory = v;
    }

    public static int getQuoteBarsLimit() {
        return maxAlertHistory;
    }

    public static void setQuoteBarsLimit(int v) {
        maxAlertHistory = v;
    }

    /**
     * Returns the customTools list object itself, and the setter replaces it with the caller's
     * list.
     */
    @SuppressWarnings("rawtypes")
    public static List getWatchlist() {
        return customTools;
    }

    @SuppressWarnings("rawtypes")
    public static void setWatchlist(List v) {
        customTools = v;
    }

    @SuppressWarnings("rawtypes")
    public static List getLayouts() {
        return toolGroups;
    }

    @SuppressWarnings("rawtypes")
    public static void setLayouts(List v) {
        toolGroups = v;
    }

    public static DockSettings getDockSettings() {
        return dockSettings;
    }

    public static Enums.WheelAction getPrimaryWheelAction() {
        return wheelAction;
    }

    public static void setPrimaryWheelAction(Enums.WheelAction v) {
        wheelAction = v;
    }

    public static boolean isShowTooltips() {
        return mouseEnabled;
    }

    public static void setShowTooltips(boolean v) {
        mouseEnabled = v;
    }

    public static boolean isShowCrosshairLegend() {
        return invertMouse;
    }

    public static void setShowCrosshairLegend(boolean v) {
        invertMouse = v;
    }

    public static boolean isShowOrderLines2() {
        return invertAltMouse;
    }

    public static void setShowOrderLines2(boolean v) {
        invertAltMouse = v;
    }

    public static boolean isShowPositionLabels() {
        return invertShiftMouse;
    }

    public static void setShowPositionLabels(boolean v) {
        invertShiftMouse = v;
    }

    public static Enums.WheelAction getSecondaryWheelAction() {
        return altWheelAction;
    }

    public static void setSecondaryWheelAction(Enums.WheelAction v) {
        altWheelAction = v;
    }

    public static Enums.WheelAction getTertiaryWheelAction() {
        return shiftWheelAction;
    }

    public static void setTertiaryWheelAction(Enums.WheelAction v) {
        shiftWheelAction = v;
    }

    public static Enums.MouseClick getPrimaryMouseClick() {
        return createOrderClick;
    }

    public static void setPrimaryMouseClick(Enums.MouseClick v) {
        createOrderClick = v;
    }

    public static Enums.MouseClick getSecondaryMouseClick() {
        return submitOrderClick;
    }

    public static void setSecondaryMouseClick(Enums.MouseClick v) {
        submitOrderClick = v;
    }

    public static boolean isShowPriceAxis() {
        return priceAxisTrading;
    }

    public static void setShowPriceAxis(boolean v) {
        priceAxisTrading = v;
    }

    public static boolean isShowTimeAxis() {
        return buySellTrading;
    }

    public static void setShowTimeAxis(boolean v) {
        buySellTrading = v;
    }

    public static boolean isShowVolumeBars() {
        return confirmClosePosition;
    }

    public static void setShowVolumeBars(boolean v) {
        confirmClosePosition = v;
    }

    public static boolean isAutoTransmit() {
        return autoSubmitChartOrders;
    }

    public static void setAutoTransmit(boolean v) {
        autoSubmitChartOrders = v;
    }

    public static boolean isShowAccountBar() {
        return orderImpact;
    }

    public static void setShowAccountBar(boolean v) {
        orderImpact = v;
    }

    /**
     * Null reads as LIMIT.
     */
    public static Enums.OrderCombo getDefaultOrderCombo() {
        return defaultOrderCombo == null ? Enums.OrderCombo.LIMIT : defaultOrderCombo;
    }

    public static void setDefaultOrderCombo(Enums.OrderCombo v) {
        defaultOrderCombo = v;
    }

    /**
     * Null reads as STOP, while the field starts as MARKET.
     */
    public static Enums.OrderCombo getAlternateOrderCombo() {
        return alternateOrderCombo == null ? Enums.OrderCombo.STOP : alternateOrderCombo;
    }

    public static void setAlternateOrderCombo(Enums.OrderCombo v) {
        alternateOrderCombo = v;
    }

    public static Enums.OrderCombo getStopOrderCombo() {
        return stopOrderCombo;
    }

    public static void setStopOrderCombo(Enums.OrderCombo v) {
        stopOrderCombo = v;
    }

    /**
     * The Ctrl+Shift combo: none chosen (the field starts null) reads as LIMIT, the combo such a
     * click places, so the settings page shows it.
     */
    public static Enums.OrderCombo getLastOrderCombo() {
        return customOrderCombo == null ? Enums.OrderCombo.LIMIT : customOrderCombo;
    }

    public static void setLastOrderCombo(Enums.OrderCombo v) {
        customOrderCombo = v;
    }

    public static boolean isConfirmOrders() {
        return orderTicket;
    }

    public static void setConfirmOrders(boolean v) {
        orderTicket = v;
    }

    public static Enums.Align getOrderAlign() {
        return align;
    }

    public static void setOrderAlign(Enums.Align v) {
        align = v;
    }

    public static Enums.Align getFilledOrderAlign() {
        return filledAlign;
    }

    public static void setFilledOrderAlign(Enums.Align v) {
        filledAlign = v;
    }

    public static boolean isShowOrderButtons() {
        return orderButtons;
    }

    public static void setShowOrderButtons(boolean v) {
        orderButtons = v;
    }

    public static boolean isShowOrderLines() {
        return confirmFlag;
    }

    public static void setShowOrderLines(boolean v) {
        confirmFlag = v;
    }

    public static boolean isShowFilledOrderLines() {
        return clockFlag;
    }

    public static void setShowFilledOrderLines(boolean v) {
        clockFlag = v;
    }

    public static boolean isUseLiveQuotes() {
        return emailOnFilled;
    }

    public static void setUseLiveQuotes(boolean v) {
        emailOnFilled = v;
    }

    public static boolean isAutoRefresh() {
        return emailOnRejected;
    }

    public static void setAutoRefresh(boolean v) {
        emailOnRejected = v;
    }

    public static AlertSettings getAlertSettings() {
        return alertSettings;
    }

    public static Enums.TradeHistoryDisplay getTradeHistoryDisplay() {
        return tradeHistoryDisplay;
    }

    public static void setTradeHistoryDisplay(Enums.TradeHistoryDisplay v) {
        tradeHistoryDisplay = v;
    }

    public static Enums.Size getLabelSize() {
        return tradeHistorySize;
    }

    public static void setLabelSize(Enums.Size v) {
        tradeHistorySize = v;
    }

    public static boolean isShowGridLines() {
        return confirmExit;
    }

    public static void setShowGridLines(boolean v) {
        confirmExit = v;
    }

    public static boolean isShowDataWindow() {
        return clock24;
    }

    public static void setShowDataWindow(boolean v) {
        clock24 = v;
    }

    public static boolean isAllowOffline() {
        return autoSave;
    }

    public static void setAllowOffline(boolean b) {
        autoSave = b;
    }

    /** Interval in seconds. */
    public static int getTimerInterval() {
        return autoSaveInterval;
    }

    public static void setTimerInterval(int v) {
        autoSaveInterval = v;
    }

    public static boolean isAnalysisDirMapEnabled() {
        return useCommonMapping;
    }

    /**
     * Does nothing when the value is unchanged; otherwise clears the analysis directory map of
     * every instrument MWInstrument.getAll returns.
     */
    public static void setAnalysisDirMapEnabled(boolean val) {
        if (val == useCommonMapping) return;
        useCommonMapping = val;
        for (MWInstrument i : MWInstrument.getAll()) i.clearAnalysisDirMap();
    }

    public static int getGooglePollInterval() {
        return googlePollInterval;
    }

    /** Values below 2 are raised to 2. */
    public static void setGooglePollInterval(int v) {
        if (v < 2) v = 2;
        googlePollInterval = v;
    }

    public static boolean isDeleteExisting() {
        return deleteExistingFlag;
    }

    public static void setDeleteExisting(boolean b) {
        deleteExistingFlag = b;
    }

    public static boolean isIqFilterNTRF() {
        return iqFilterNTRF;
    }

    public static void setIqFilterNTRF(boolean b) {
        iqFilterNTRF = b;
    }

    public static boolean isIbGoogleExtData() {
        return ibGoogleExtData;
    }

    public static void setIbGoogleExtData(boolean b) {
        ibGoogleExtData = b;
    }

    public static boolean isIbTickDataEnabled() {
        return ibTickDataEnabled;
    }

    public static void setIbTickDataEnabled(boolean b) {
        ibTickDataEnabled = b;
    }

    public static int getFxcmPollInterval() {
        return fxcmPollInterval;
    }

    public static void setFxcmPollInterval(int v) {
        fxcmPollInterval = v;
    }

    public static boolean isOauthBrowserLogin() {
        return oauthBrowserLogin;
    }

    public static void setOauthBrowserLogin(boolean b) {
        oauthBrowserLogin = b;
    }

    public static boolean isUseForwardContracts() {
        return useForwardContracts;
    }

    public static void setUseForwardContracts(boolean b) {
        useForwardContracts = b;
    }

    public static boolean isShowBarCount() {
        return showGaps;
    }

    public static void setShowBarCount(boolean v) {
        showGaps = v;
    }

    public static boolean isAutoSaveFlag() {
        return autoSaveFlag;
    }

    public static void setAutoSaveFlag(boolean v) {
        autoSaveFlag = v;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean v) {
        initialized = v;
    }

    public static boolean isShowVolume3() {
        return showRuler;
    }

    public static void setShowVolume3(boolean v) {
        showRuler = v;
    }

    public static boolean isShowNews() {
        return showNotes;
    }

    public static void setShowNews(boolean v) {
        showNotes = v;
    }

    public static boolean isShowSpreads() {
        return oauthFlag;
    }

    public static void setShowSpreads(boolean v) {
        oauthFlag = v;
    }

    public static boolean isShowMarkers2() {
        return forwardContractsFlag;
    }

    public static void setShowMarkers2(boolean b) {
        forwardContractsFlag = b;
    }

    public static boolean isShowEvents() {
        return enableSounds;
    }

    public static void setShowEvents(boolean b) {
        enableSounds = b;
    }

    public static QuoteSettings getQuoteSettings() {
        return quoteSettings;
    }

    public static boolean isBuySellGreen() {
        return quoteSettings.isBSGreen();
    }

    public static TimeZone getChartTimeZone() {
        return chartSettings.getTimeZone();
    }

    /**
     * True when the chart time zone equals the JVM default by TimeZone.equals.
     */
    public static boolean isUsingDefaultTimeZone() {
        return TimeZone.getDefault().equals(chartSettings.getTimeZone());
    }

    public static boolean isCrossHairEnabled() {
        return chartSettings.is("crossHair");
    }

    public static boolean isAutoScale() {
        return chartSettings.is("autoScale");
    }

    public static Enums.BarType getBarType() {
        return (Enums.BarType) chartSettings.get("barType");
    }

    public static boolean isStudyBarUpdates() {
        return chartSettings.is("studyBarUpdates");
    }

    public static boolean isStudyUseAccountPosition() {
        return chartSettings.is("studyUseAccountPosition");
    }

    public static int getMaxLinearBars() {
        return (Integer) chartSettings.get("maxLinearBars", 0);
    }

    public static int getMaxNonLinearBars() {
        return (Integer) chartSettings.get("maxNonLinearBars", 0);
    }

    public static Enums.Tool getDefaultTool() {
        return (Enums.Tool) chartSettings.get("defaultTool");
    }

    public static boolean isDoubleClickProperties() {
        return chartSettings.is("doubleClickProperties");
    }

    /**
     * An instrument without intraday data always gets 1440 (60 × 24); any other, including null,
     * gets the chart's barSize setting.
     */
    public static int getBarSize(MWInstrument instrument) {
        if (instrument != null && !instrument.hasIntradayData()) {
            return 60 * 24;
        }
        return (Integer) chartSettings.get("barSize", 0);
    }

    public static int getStudyMinHeight() {
        return (Integer) chartSettings.get("studyMinHeight", 0);
    }

    public static int getStudyPrefHeight() {
        return (Integer) chartSettings.get("studyPrefHeight", 0);
    }

    public static int getHoverPopupDelay() {
        return (Integer) chartSettings.get("hoverPopupDelay", 0);
    }

    public static BarData getBarData() {
        return (BarData) chartSettings.get("barData");
    }

    public static int getBottomSpace() {
        return (Integer) chartSettings.get("bottomSpace", 0);
    }

    public static int getTopSpace() {
        return (Integer) chartSettings.get("topSpace", 0);
    }

    public static int getBarWidth() {
        return chartSettings.getBarWidth();
    }

    public static Enums.TemplateTitle getTemplateTitle() {
        return templateTitle;
    }

    public static void setTemplateTitle(Enums.TemplateTitle v) {
        templateTitle = v;
    }

    public static boolean isShowPanelTitles() {
        return overwriteStudies;
    }

    public static void setShowPanelTitles(boolean v) {
        overwriteStudies = v;
    }

    public static boolean isShowPanelBorders() {
        return linkTemplates;
    }

    public static void setShowPanelBorders(boolean v) {
        linkTemplates = v;
    }

    public static boolean isShowPanelShadows() {
        return confirmOverwriteStudies;
    }

    public static void setShowPanelShadows(boolean v) {
        confirmOverwriteStudies = v;
    }

    public static String getTemplateName() {
        return defaultTemplateName;
    }

    public static void setTemplateName(String v) {
        defaultTemplateName = v;
    }

    public static boolean isUseTemplates() {
        return useTemplates;
    }

    public static void setUseTemplates(boolean v) {
        useTemplates = v;
    }

    public static boolean isShowIndicatorLabels() {
        return useDefaultScanner;
    }

    public static void setShowIndicatorLabels(boolean v) {
        useDefaultScanner = v;
    }

    /**
     * True only when templates are on, a template name is set and FeatureAccess.isAvailable()
     * holds.
     */
    public static boolean isTemplateInUse() {
        if (!useTemplates || Util.isEmpty(getTemplateName())) return false;
        if (!FeatureAccess.isAvailable()) return false;
        return true;
    }

    public static boolean isShowSplits() {
        return toolShowSrcLine;
    }

    public static void setShowSplits(boolean v) {
        toolShowSrcLine = v;
    }

    public static boolean isShowBreakEvens() {
        return toolShowRange;
    }

    public static void setShowBreakEvens(boolean v) {
        toolShowRange = v;
    }

    public static boolean isShowTimeLabels() {
        return verticalResize;
    }

    public static void setShowTimeLabels(boolean b) {
        verticalResize = b;
    }

    public static HarmonicSettings getHarmonicSettings() {
        return harmonicSettings;
    }

    public static EWSettings getEWSettings() {
        return elliottWaveSettings;
    }

    public static HistDataSettings getHistDataSettings() {
        return histDataSettings;
    }

    public static GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    /**
     * Per-root rules apply only for a non-null instrument when
     * histDataSettings.isContractDefaults() is true, looked up by instrument.getCommonBase(). A
     * root with no entry, and every other case, gets histDataSettings' own roll settings.
     */
    public static RollSettings getRollSettings(MWInstrument instrument) {
        HistDataSettings st = getHistDataSettings();
        if (instrument != null && st.isContractDefaults()) {
            RollSettings rs = (RollSettings) rollSettings.get(instrument.getCommonBase());
            if (rs != null) return rs;
            return st.getRollSettings();
        }
        return st.getRollSettings();
    }

    public static Map getRollSettingsMap() {
        return rollSettings;
    }

    /**
     * Replaces the map object, so resetDefaults and fromJSON then clear and refill the caller's
     * map.
     */
    public static void setRollSettingsMap(Map rollSettings) {
        AppSettings.rollSettings = rollSettings;
    }

    public static boolean isShowWatermark() {
        return showHiddenStudies;
    }

    public static void setShowWatermark(boolean b) {
        showHiddenStudies = b;
    }

    @SuppressWarnings("rawtypes")
    public static List getSymbolList() {
        return hiddenStudies;
    }

    @SuppressWarnings("rawtypes")
    public static void setSymbolList(List v) {
        hiddenStudies = v;
    }

    /**
     * Points the TOP list back at disabledActions itself, so in-place edits to either show in
     * both.
     */
    @SuppressWarnings("rawtypes")
    public static void resetSymbolList() {
        hiddenStudies = disabledActions;
    }

    @SuppressWarnings("rawtypes")
    public static List getFilterList() {
        return alertSymbols;
    }

    @SuppressWarnings("rawtypes")
    public static void setFilterList(List v) {
        alertSymbols = v;
    }

    /**
     * Points the BS_SELECTOR list back at bottomToolbarItems itself.
     */
    @SuppressWarnings("rawtypes")
    public static void resetFilterList() {
        alertSymbols = bottomToolbarItems;
    }

  public static void setToolbarVisible(boolean visible) {
    bsSelectorEnabled = visible;
  }

  public static boolean isToolbarVisible() {
    return bsSelectorEnabled;
  }

  public static boolean isFullScreen() {
    return fullScreen;
  }

  public static void setFullScreen(boolean b) {
    fullScreen = b;
  }

  public static List getFavoriteStudies() {
    return favoriteStudies;
  }

  public static void setFavoriteStudies(List favoriteStudies) {
    AppSettings.favoriteStudies = favoriteStudies;
  }

  public static boolean isTradingEnabled() {
    return bottomToolbarEnabled;
  }

  public static void setTradingEnabled(boolean b) {
    AppSettings.bottomToolbarEnabled = b;
  }

  public static List getFavoriteStrategies() {
    return bottomToolbarActions;
  }

  public static void setFavoriteStrategies(List favoriteStrategies) {
    AppSettings.bottomToolbarActions = favoriteStrategies;
  }

  public static boolean isSoundEnabled() {
    return deleteExistingFlag;
  }

  public static void setSoundEnabled(boolean b) {
    AppSettings.deleteExistingFlag = b;
  }

  public static List getHiddenStudies() {
    return hiddenStudies2;
  }

  public static void setHiddenStudies(List hiddenStudies) {
    AppSettings.hiddenStudies2 = hiddenStudies;
  }

  public static boolean isNotifyOnFill() {
    return notifyOnFill;
  }

  public static void setNotifyOnFill(boolean b) {
    AppSettings.notifyOnFill = b;
  }

  public static List getHiddenStrategies() {
    return hiddenStrategies;
  }

  public static void setHiddenStrategies(List hiddenStudies) {
    AppSettings.hiddenStrategies = hiddenStudies;
  }

  /**
   * getStudyPresets, getRecentStudyTemplates and getDefaultStudies return the default toolbar
   * lists themselves.
   */
  public static List getStudyPresets() {
    return bottomToolbarItems;
  }

  public static List getRecentStudyTemplates() {
    return disabledActions;
  }

  public static List getDefaultStudies() {
    return bsSelectorToolbarItems;
  }

  /**
   * Moves the symbol to the front and trims to 14. With 14 entries, a new symbol makes 15 and the
   * oldest is dropped; re-adding an existing one only moves it. Trimming swaps in a new list
   * object.
   */
  public static void addRecentSymbol(String symbol) {
    if (Util.isEmpty(symbol)) return;
    recentFlags.remove((Object) symbol);
    recentFlags.add(0, symbol);
    if (recentFlags.size() > 14) {
      List l = new ArrayList();
      for (int i = 0; i < 14; i++) {
        l.add(recentFlags.get(i));
      }
      recentFlags = l;
    }
  }

  public static List getRecentSymbols() {
    return recentFlags;
  }

  /**
   * Removes any earlier copy, then re-adds at the front only a supported non-strategy, so a
   * strategy passed in is only removed. The list is trimmed to maxRecentStudies.
   */
  public static void addRecentStudy(StudyInfo si) {
    if (si == null) return;
    recentStudies.remove(si);
    if (!si.isStrategy() && si.isSupported()) recentStudies.add(0, si);
    if (recentStudies.size() > maxRecentStudies) {
      List l = new ArrayList();
      for (int i = 0; i < maxRecentStudies; i++) {
        l.add(recentStudies.get(i));
      }
      recentStudies = l;
    }
  }

  public static List getRecentStudies() {
    return recentStudies;
  }

  /**
   * Same as addRecentStudy for strategies, but trimmed to hoverPopupDelay entries.
   */
  public static void addRecentStrategy(StudyInfo si) {
    if (si == null) return;
    recentStrategies.remove(si);
    if (si.isStrategy() && si.isSupported()) recentStrategies.add(0, si);
    if (recentStrategies.size() > hoverPopupDelay) {
      List l = new ArrayList();
      for (int i = 0; i < hoverPopupDelay; i++) {
        l.add(recentStrategies.get(i));
      }
      recentStrategies = l;
    }
  }

  public static List getRecentStrategies() {
    return recentStrategies;
  }

  public static List getRecentFiles() {
    return recentFiles;
  }

  /**
   * Ignores files that do not exist. Earlier entries are matched by canonical path while iterating
   * over a copy, so removing from recentFiles does not disturb the loop; entries whose canonical
   * path cannot be read are kept. The file goes to the front and Util.subList cuts the list to 20.
   */
  public static void addRecentFile(File file) {
    if (!file.exists()) return;
    List newList = new ArrayList(recentFiles);
    for (Iterator it = newList.iterator(); it.hasNext();) {
      File f = (File) it.next();
      try {
        if (Util.compare(f.getCanonicalPath(), file.getCanonicalPath())) recentFiles.remove(f);
      } catch (Exception ex) {

      }
    }

    recentFiles.add(0, file);
    if (recentFiles.size() > 20) {
      List l = Util.subList(recentFiles, 0, 20);
      recentFiles = l;
    }
  }

  public static List getRecentEmails() {
    return recentEmails;
  }

  /**
   * Trims, rejects invalid addresses, removes earlier entries equal ignoring case, puts the new
   * one first and keeps at most 20.
   */
  public static void addRecentEmail(String toAdd) {
    toAdd = Util.trim(toAdd);
    if (!Util.isValidEmail(toAdd)) return;
    List newList = new ArrayList(recentEmails);
    for (Iterator it = newList.iterator(); it.hasNext();) {
      String f = (String) it.next();
      try {
        if (Util.compareIgnoreCase(f, toAdd)) recentEmails.remove(f);
      } catch (Exception ex) {}
    }

    recentEmails.add(0, toAdd);
    if (recentEmails.size() > 20) {
      List l = Util.subList(recentEmails, 0, 20);
      recentEmails = l;
    }
  }

  public static String getCurrency() {
    return baseCurrency;
  }

  public static void setCurrency(String s) {
    baseCurrency = s;
  }

  public static void setAnimate(boolean b) {
    usePips = b;
  }

  public static boolean isAnimate() {
    return usePips;
  }

  public static File getDefaultDataDir() {
    return cacheDir;
  }

  public static void setDefaultDataDir(File file) {
    cacheDir = file;
  }

  /**
   * Falls back to cacheDir for an instrument with no entry.
   */
  public static File getInstrumentDataDir(MWInstrument i) {
    File f = (File) importDirsByInstrument.get(i);
    if (f == null) return cacheDir;
    else return f;
  }

  public static void setInstrumentDataDir(MWInstrument i, File file) {
    importDirsByInstrument.put(i, file);
  }

  public static File getDefaultInstrumentDir() {
    return saveImageDir;
  }

  public static void setDefaultInstrumentDir(File file) {
    saveImageDir = file;
  }

  public static File getStrategyDir() {
    return exportDir;
  }

  public static void setStrategyDir(File file) {
    exportDir = file;
  }

  public static File getImportDir() {
    return soundDir;
  }

  public static void setImportDir(File file) {
    soundDir = file;
  }

  public static File getInstrumentFile(MWInstrument i) {
    File f = (File) instrumentFiles.get(i);
    if (f == null) return saveImageDir;
    else return f;
  }

  public static void setInstrumentFile(MWInstrument i, File file) {
    instrumentFiles.put(i, file);
  }

  public static String getStringOverride(String key) {
    return (String) saveImageNames.get(key);
  }

  public static void setStringOverride(String key, String file) {
    saveImageNames.put(key, file);
  }

  public static File getExportDir() {
    return backupDir;
  }

  public static void setExportDir(File file) {
    backupDir = file;
  }

  public static boolean isShowLegend() {
    return backupDeleteExisting;
  }

  public static void setShowLegend(boolean showLegend) {
    AppSettings.backupDeleteExisting = showLegend;
  }

  /**
   * A list equal to defaultChartLabels is stored as null.
   */
  public static void setChartLabels(List labels) {
    if (Util.compare(labels, (List) chartSettings.get("defaultChartLabels"))) labels = null;
    chartSettings.set("chartLabels", labels);
  }

  /**
   * Returns defaultChartLabels when chartSettings has no chartLabels key.
   */
  public static List getChartLabels() {
    if (chartSettings.has("chartLabels")) return (List) chartSettings.get("chartLabels");
    else return (List) chartSettings.get("defaultChartLabels");
  }

  public static Font getChartFont() {
    return defaultFont == null ? FontDefaults.getDefaultFont() : defaultFont;
  }

  public static void setChartFont(Font f) {
    defaultFont = Util.compare(f, FontDefaults.getDefaultFont()) ? null : f;
  }

  /**
   * When no instruments are chosen, builds a new list on each call from
   * ServiceHome.getSupportedSymbols(), skipping symbols MWInstrument.get cannot resolve and
   * duplicates.
   */
  public static List getInstruments() {
    if (Util.isEmpty(tickerTapeInstruments)) {
      List result = new ArrayList();
      List<String> symbols = ServiceHome.getSupportedSymbols();
      for (String s : symbols) {
        MWInstrument mwi = MWInstrument.get(s);
        if (mwi != null && !result.contains(mwi)) result.add(mwi);
      }
      return result;
    } else if (tickerTapeInstruments == null) return new ArrayList();
    return tickerTapeInstruments;
  }

  /**
   * A list equal to what getInstruments returns changes nothing, so passing the derived list
   * leaves the field empty; otherwise the list is stored and the LiveTicker cache dropped.
   */
  public static void setInstruments(List tickerTapeInstruments) {
    if (Util.compare(tickerTapeInstruments, getInstruments())) return;
    AppSettings.tickerTapeInstruments = tickerTapeInstruments;
    instrumentFilter = null;
  }

  /**
   * Builds one LiveTicker per instrument and caches the list until setInstruments or resetDefaults
   * drops it.
   */
  public static List getLiveTickers() {
    if (instrumentFilter != null) return instrumentFilter;
    List result = new ArrayList();
    List instruments = AppSettings.getInstruments();
    if (!Util.isEmpty(instruments)) for (Iterator iter = instruments.iterator(); iter.hasNext();) {
      MWInstrument instrument = (MWInstrument) iter.next();
      result.add(LiveTicker.get(instrument));
    }
    instrumentFilter = result;
    return result;
  }

  public static Enums.Speed getAnimationSpeed() {
    return tickerTapeSpeed;
  }

  public static void setAnimationSpeed(Enums.Speed tickerTapeSpeed) {
    AppSettings.tickerTapeSpeed = tickerTapeSpeed;
  }

  public static boolean isShowBid() {
    return tickerTapeChangePer;
  }

  public static void setShowBid(boolean tickerTapeChangePer) {
    AppSettings.tickerTapeChangePer = tickerTapeChangePer;
  }

  public static boolean isShowAsk() {
    return tickerTapeChange;
  }

  public static void setShowAsk(boolean tickerTapeChange) {
    AppSettings.tickerTapeChange = tickerTapeChange;
  }

  public static boolean isShowVolume() {
    return tickerTapeEnabled;
  }

  public static void setShowVolume(boolean tickerTapeEnabled) {
    AppSettings.tickerTapeEnabled = tickerTapeEnabled;
  }

  public static boolean isShowOpenInterest() {
    return newsInBrowser;
  }

  public static void setShowOpenInterest(boolean b) {
    newsInBrowser = b;
  }

  public static boolean isShowTooltip() {
    return showTooltip;
  }

  public static void setShowTooltip(boolean b) {
    showTooltip = b;
  }

  public static boolean isShowMarkers() {
    return watermarkEnabled;
  }

  public static void setShowMarkers(boolean showMarkers) {
    AppSettings.watermarkEnabled = showMarkers;
  }

  public static File getWatermarkFile() {
    return watermarkFile;
  }

  /**
   * Setting the same file does nothing; a new file drops the cached image and its time and clears
   * the failure flag.
   */
  public static void setWatermarkFile(File f) {
    if (Util.compare(watermarkFile, f)) return;
    watermarkFile = f;
    backgroundImage = null;
    lastSaveTime = 0;
    watermarkLoadFailed = false;
  }

  /**
   * Returns null without a file, for a missing file or after a failed read. The cache is returned
   * while the file's lastModified is not after the cached time; otherwise the file is read under
   * the class lock and its time recorded. A read failure is logged and sets watermarkLoadFailed.
   */
  public static Image loadWatermarkImage() {
    if (watermarkFile == null || !watermarkFile.exists() || watermarkLoadFailed) return null;
    if (watermarkFile.lastModified() <= lastSaveTime) return backgroundImage;
    synchronized (AppSettings.class) {
      try {
        backgroundImage = ImageIO.read(watermarkFile);
        lastSaveTime = watermarkFile.lastModified();
      } catch (IOException e) {
        Util.log.severe("getWatermarkImage() Unable to read image: " + watermarkFile.getAbsolutePath());
        e.printStackTrace();
        watermarkLoadFailed = true;
      }
    }
    return backgroundImage;
  }

  public static float getWatermarkOpacity() {
    return watermarkAlpha;
  }

  public static void setWatermarkOpacity(float alpha) {
    watermarkAlpha = alpha;
  }

  public static Enums.Location getWatermarkLocation() {
    return watermarkLocation;
  }

  public static void setWatermarkLocation(Enums.Location loc) {
    watermarkLocation = loc;
  }

  public static Enums.WatermarkDisplay getWatermarkDisplay() {
    return watermarkDisplay;
  }

  public static void setWatermarkDisplay(Enums.WatermarkDisplay loc) {
    watermarkDisplay = loc;
  }

  public static Insets getWatermarkInsets() {
    return watermarkInsets;
  }

  public static void setWatermarkInsets(Insets insets) {
    watermarkInsets = insets;
  }

  public static boolean isShowHeader() {
    return quickSearchAll;
  }

  public static void setShowHeader(boolean quickSearchAll) {
    AppSettings.quickSearchAll = quickSearchAll;
  }

  public static boolean isShowFooter() {
    return quickSearchAutoComplete;
  }

  public static void setShowFooter(boolean quickSearchAutoComplete) {
    AppSettings.quickSearchAutoComplete = quickSearchAutoComplete;
  }

  public static List getLayoutNames() {
    return quickSearchInstruments;
  }

  public static void setLayoutNames(List quickSearchInstruments) {
    AppSettings.quickSearchInstruments = quickSearchInstruments;
  }

  public static Enums.EmailMethod getEmailMethod() {
    return emailMethod;
  }

  public static void setEmailMethod(Enums.EmailMethod emailMethod) {
    AppSettings.emailMethod = emailMethod;
  }

  public static String getEmailUser() {
    return smtpServer;
  }

  public static void setEmailUser(String emailUser) {
    AppSettings.smtpServer = emailUser;
  }

  public static Enums.EmailProtocol getEmailProtocol() {
    return emailProtocol;
  }

  public static void setEmailProtocol(Enums.EmailProtocol emailProtocol) {
    AppSettings.emailProtocol = emailProtocol;
  }

  public static int getSmtpPort() {
    return smtpPort;
  }

  public static void setSmtpPort(int port) {
    AppSettings.smtpPort = port;
  }

  public static String getEmailHost() {
    return smtpUsername;
  }

  public static void setEmailHost(String emailHost) {
    AppSettings.smtpUsername = emailHost;
  }

  /**
   * Returns Crypto.decrypt applied to the stored field.
   */
  public static String getEmailPassword() {
    return Crypto.decrypt(smtpPassword);
  }

  /**
   * Trims the input. Empty or null clears the stored password, anything else is stored as
   * Crypto.encrypt's result, and a Throwable from encryption is printed and leaves the previous
   * value.
   */
  public static void setEmailPassword(String emailPass) {
    emailPass = Util.trim(emailPass);
    if (Util.isEmpty(emailPass)) smtpPassword = null;
    else try {
      smtpPassword = Crypto.encrypt(emailPass);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  public static String getEmailUsername() {
    return smtpFrom;
  }

  public static void setEmailUsername(String emailUsername) {
    AppSettings.smtpFrom = emailUsername;
  }

  public static String getEmailFrom() {
    return smtpTo;
  }

  public static void setEmailFrom(String emailFrom) {
    AppSettings.smtpTo = emailFrom;
  }

  public static int getConnectTimeoutMillis() {
    return tickHistoryLimit;
  }

  public static void setConnectTimeoutMillis(int connectTimeout) {
    AppSettings.tickHistoryLimit = connectTimeout;
  }

  public static int getReadTimeoutMillis() {
    return domHistoryLimit;
  }

  public static void setReadTimeoutMillis(int readTimeout) {
    AppSettings.domHistoryLimit = readTimeout;
  }

  public static int getPollMillis() {
    return domSnapshotInterval;
  }

  public static void setPollMillis(int pollTimeout) {
    AppSettings.domSnapshotInterval = pollTimeout;
  }

  public static ReplaySettings getReplaySettings() {
    return replaySettings;
  }

  public void setReplaySettings(ReplaySettings replaySettings) {
    AppSettings.replaySettings = replaySettings;
  }

  public static StrategyPanelSettings getStrategyPanelSettings() {
    return strategyPanelSettings;
  }

  public void setStrategyPanelSettings(StrategyPanelSettings strategyPanelSettings) {
    AppSettings.strategyPanelSettings = strategyPanelSettings;
  }

  public static boolean isCompactLayout() {
    return filterBadTicks;
  }

  public static void setCompactLayout(boolean compactLayout) {
    AppSettings.filterBadTicks = compactLayout;
  }

  public static boolean isShowPriceLabels() {
    return plLastPrice;
  }

  public static void setShowPriceLabels(boolean b) {
    AppSettings.plLastPrice = b;
  }

  public static boolean isLiveChangeColoring() {
    return changeUseSettle;
  }

  /**
   * Refreshes every loaded LiveTicker's change value only when the setting actually changes.
   */
  public static void setLiveChangeColoring(boolean b) {
    boolean changed = b != changeUseSettle;
    changeUseSettle = b;
    if (changed) {
      List<LiveTicker> list = (List<LiveTicker>) LiveTicker.getAllLoaded();
      for (LiveTicker t : list)
        t.updateChange();
    }
  }

  public static Enums.VAMethod getVolumeAnalysisMethod() {
    return vaMethod;
  }

  public static void setVolumeAnalysisMethod(Enums.VAMethod vaMethod) {
    AppSettings.vaMethod = vaMethod;
  }

  public static boolean isVolumeAnalysisEnabled() {
    return linkStackedCharts;
  }

  public static void setVolumeAnalysisEnabled(boolean b) {
    AppSettings.linkStackedCharts = b;
  }

  public static DOMSettings getDomSettings() {
    return domSettings;
  }

  public static void setDomSettings(DOMSettings domSettings) {
    AppSettings.domSettings = domSettings;
  }

  public static OrderBookSettings getOrderBookSettings() {
    return orderBookSettings;
  }

  public static void setOrderBookSettings(OrderBookSettings orderBookSettings) {
    AppSettings.orderBookSettings = orderBookSettings;
  }

  public static Options.CustomOptions getCustomSettings() {
    if (connectionInfo == null) connectionInfo = new Options.CustomOptions();
    return connectionInfo;
  }

  public static void setCustomSettings(Options.CustomOptions connectionInfo) {
    AppSettings.connectionInfo = connectionInfo;
  }

  public static TSSettings getTsSettings() {
    return tsSettings;
  }

  public static void setTsSettings(TSSettings tsSettings) {
    AppSettings.tsSettings = tsSettings;
  }

  public static ChartSettings getChartSettings() {
    return chartSettings;
  }

  public static Settings getOptionChainSettings() {
    return optionChainSettings;
  }

  public static void setOptionChainSettings(Settings optionChainSettings) {
    AppSettings.optionChainSettings = optionChainSettings;
  }

  public static Settings getDefaultSettings() {
    return defaultSettings;
  }

  public static void setDefaultSettings(Settings settings) {
    defaultSettings = settings;
  }

  // Keeps only the bar sizes that the enabled features and the instrument's data can support
  private static List filterBarSizes(List list, MWInstrument instrument) {
    List result = new ArrayList();
    if (Util.isEmpty(list)) return result;
    // A null instrument counts as intraday. The first branch matching a size's kind decides
    // whether the feature allows it, and the last test drops linear sizes under 1440 minutes
    // without intraday data: a 60-minute size is dropped for a daily-only instrument, 1440 is
    // kept.
    boolean intraday = instrument == null || instrument.hasIntradayData();
    for (BarSize size : (List<BarSize>) list) {
      boolean supported;
      if (size.isPointAndFigure() || size.isReversal()) supported = intraday && FeatureAccess.hasPointAndFigure();
      else if (size.isRenko() || size.isHybridRenko() || size.getType() == BarSizeType.NT_RENKO) supported = intraday && FeatureAccess.hasRenkoBars();
      else if (size.isOFAProbe() || size.isOFALinear()) supported = intraday && FeatureAccess.hasOrderFlow();
      else if (size.isRange()) supported = intraday && FeatureAccess.hasRangeBars();
      else if (Util.in(size.getIntervalType(), IntervalType.SECOND, IntervalType.MILLISECOND)) supported = intraday && FeatureAccess.hasSecondBars();
      else if (size.isConstantVolume()) supported = intraday && FeatureAccess.hasTickBars() && ServiceHome.supportsConstantVolume(instrument);
      else supported = size.isLinear() || intraday && FeatureAccess.hasTickBars() && ServiceHome.supportsTickBars(instrument);
      // Without intraday data, linear bar sizes must be at least daily
      if (supported && (intraday || !size.isLinear() || size.getIntervalMinutes() >= 1440)) result.add(size);
    }
    return result;
  }

  public static List getSelectorBarSizes(MWInstrument instrument) {
    return filterBarSizes(barSizeSelector, instrument);
  }

  /**
   * Filters with a null instrument, so only feature checks apply, and notifies BAR_SELECTOR
   * listeners only when the filtered list differs from the current one.
   */
  public static void setSelectorBarSizes(List list) {
    List filtered = filterBarSizes(list, (MWInstrument) null);
    if (Util.compare(filtered, barSizeSelector)) return;
    barSizeSelector = filtered;
    fireConfigUpdated(Enums.ConfigOption.BAR_SELECTOR);
  }

  /**
   * Returns a copy, falling back to defaultBarSizes when no custom sizes are set.
   */
  public static List getBarSizes() {
    if (Util.isEmpty(barSizes)) return new ArrayList(defaultBarSizes);
    return new ArrayList(barSizes);
  }

  public static List getDefaultBarSizes() {
    return new ArrayList(defaultBarSizes);
  }

  public static List getAllBarSizes() {
    return new ArrayList(allBarSizes);
  }

  /**
   * Lists the feature-dependent bar size kinds first, in a fixed order, then the custom or default
   * linear sizes for intraday instruments or six fixed linear sizes otherwise. Point and figure
   * and reversal do not need intraday data.
   */
  public static List getBarSizes(MWInstrument instrument) {
    List barSizes = new ArrayList<>();
    boolean hasIntraday = instrument == null || instrument.hasIntradayData();
    if (FeatureAccess.hasOrderFlow() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.OFA, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.RENKO, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.HYBRID_RENKO, -1, -1));
    if (FeatureAccess.hasRenkoBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.NT_RENKO, -1));
    if (FeatureAccess.hasRangeBars() && hasIntraday) barSizes.add(BarSize.getBarSize(BarSizeType.RANGE, -1));
    if (FeatureAccess.hasPointAndFigure()) {
      barSizes.add(BarSize.getBarSize(BarSizeType.POINT_AND_FIGURE, -1, -1));
      barSizes.add(BarSize.getBarSize(BarSizeType.REVERSAL, -1, -1));
    }
    if (FeatureAccess.hasTickBars() && hasIntraday) {
      if (ServiceHome.isPriceSupported(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.CONSTANT_VOLUME, -1));
      if (ServiceHome.hasHistoricalBidAsk(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.BID_ASK, 1));
      if (ServiceHome.hasBarData(instrument)) barSizes.add(BarSize.getBarSize(BarSizeType.TICK, -1));
    }
    if (hasIntraday) {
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
   * Like getBarSizes(instrument) without the feature-dependent kinds, except BID_ASK, added
   * whenever the service has historical bid/ask data.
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
   * LINEAR is always first; the other types follow feature and service checks like those in
   * getBarSizes(instrument), with OFA_LINEAR added beside OFA.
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
    if (FeatureAccess.hasRangeBars() && hasIntraday) types.add(BarSizeType.RANGE);
    if (FeatureAccess.hasRenkoBars() && hasIntraday) {
      types.add(BarSizeType.RENKO);
      types.add(BarSizeType.HYBRID_RENKO);
      types.add(BarSizeType.NT_RENKO);
    }
    if (FeatureAccess.hasPointAndFigure()) {
      types.add(BarSizeType.POINT_AND_FIGURE);
      types.add(BarSizeType.REVERSAL);
    }
    return (BarSizeType[]) types.toArray(new BarSizeType[0]);
  }

  /**
   * Replaces the contents of barSizes in place, keeping the same list object.
   */
  public static void setCustomBarSizes(List barSizes) {
    AppSettings.barSizes.clear();
    AppSettings.barSizes.addAll(barSizes);
  }

  public static void clearCustomBarSizes() {
    barSizes.clear();
  }

  public static SettingsBundle getServiceHelper() {
    return guideSettings;
  }

  public static int getMaxBars() {
    return logMaxEntries;
  }

  public static void setMaxBars(int maxBars) {
    AppSettings.logMaxEntries = maxBars;
  }

  public static int getRefreshInterval() {
    return logLevel;
  }

  public static void setRefreshInterval(int refreshInterval) {
    AppSettings.logLevel = refreshInterval;
  }

  public static boolean isAutoReconnect() {
    return clientOCO;
  }

  public static void setAutoReconnect(boolean autoReconnect) {
    AppSettings.clientOCO = autoReconnect;
  }

  public static boolean isShowLegend2() {
    return clientAttach;
  }

  public static void setShowLegend2(boolean showLegend2) {
    AppSettings.clientAttach = showLegend2;
  }

  public static boolean isShowVolume2() {
    return clientMIT;
  }

  public static void setShowVolume2(boolean showVolume2) {
    AppSettings.clientMIT = showVolume2;
  }

  public static boolean isShowRulers() {
    return autoConnect;
  }

  public static void setShowRulers(boolean showRulers) {
    AppSettings.autoConnect = showRulers;
  }

  public static List getCustomTableColumns() {
    if (Util.isEmpty(customTableColumns)) return ServiceHome.getQuoteColumns();
    else return customTableColumns;
  }

  /**
   * Returns clones so callers can edit them; an empty or null result is returned unchanged.
   */
  public static List getTableColumnsCopy() {
    List columns = getCustomTableColumns();
    if (Util.isEmpty(columns)) return columns;
    List result = new ArrayList<>();
    for (TableColumnInfo col : (List<TableColumnInfo>) columns) result.add(col.clone());
    return result;
  }

  /**
   * Stores a copy, or null.
   */
  public static void setCustomTableColumns(List columns) {
    if (columns == null) customTableColumns = null;
    else customTableColumns = new ArrayList<>(columns);
  }

  public static int getRecordCountLimit() {
    return uiUpdateInterval;
  }

  public static void setRecordCountLimit(int recordCountLimit) {
    AppSettings.uiUpdateInterval = recordCountLimit;
  }

  public static File getDataDirectory() {
    return (lastDir != null && lastDir.exists()) ? lastDir : Util.getHomeDirectory();
  }

  public static void setDataDirectory(File dataDirectory) {
    AppSettings.lastDir = dataDirectory;
  }

  // App Appearance Settings
  public static boolean isShowWatermark2() {
    return compactPagesFlag;
  }

  public static void setShowWatermark2(boolean showWatermark2) {
    AppSettings.compactPagesFlag = showWatermark2;
  }

  public static boolean isShowCrosshair() {
    return compactMenubarFlag;
  }

  public static void setShowCrosshair(boolean showCrosshair) {
    AppSettings.compactMenubarFlag = showCrosshair;
  }

  public static boolean isShowTooltip2() {
    return compactToolbar;
  }

  public static void setShowTooltip2(boolean showTooltip2) {
    AppSettings.compactToolbar = showTooltip2;
  }

  public static boolean isShowPriceLabels2() {
    return compactStatusBar;
  }

  public static void setShowPriceLabels2(boolean showPriceLabels2) {
    AppSettings.compactStatusBar = showPriceLabels2;
  }

  public static boolean isCompactShowMenubar() {
    return compactMenubar;
  }

  public static void setCompactShowMenubar(boolean showOrderLines) {
    AppSettings.compactMenubar = showOrderLines;
  }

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
    return linkUseDefault;
  }

  public static void setShowPriceLine(boolean showPriceLine) {
    AppSettings.linkUseDefault = showPriceLine;
  }

  public static void addListener(ConfigListener listener) {
    listeners.add(listener);
  }

  public static void removeListener(ConfigListener listener) {
    listeners.remove(listener);
  }

  public static void fireConfigUpdated(Enums.ConfigOption option) {
    // Font changes are applied before the listeners are notified
    if (option == Enums.ConfigOption.SYSTEM_FONTS) AppIdentity.updateSystemFonts();
    // Iterates the list returned by getList() rather than the collection itself.
    for (ConfigListener listener : (List<ConfigListener>) listeners.getList()) {
      // Each listener runs in its own try, so one that throws has its exception printed and the
      // rest are still told.
      try {
        listener.updated(option);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static boolean isShowMinorGrid() {
    return autoBackup;
  }

  public static void setShowMinorGrid(boolean showMinorGrid) {
    AppSettings.autoBackup = showMinorGrid;
  }

  public static boolean isShowMajorGrid() {
    return backupOnShutdown;
  }

  public static void setShowMajorGrid(boolean showMajorGrid) {
    AppSettings.backupOnShutdown = showMajorGrid;
  }

  public static int getSelectedTabIndex() {
    return backupInterval;
  }

  public static void setSelectedTabIndex(int selectedTabIndex) {
    AppSettings.backupInterval = selectedTabIndex;
  }

  /**
   * Without a backupFolder, uses a folder named after the app plus Backup in the home directory,
   * creating it if missing and returning it whether or not mkdir succeeded.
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
    return useDefaultTableColors;
  }

  public static void setShowChangePercent(boolean showChangePercent) {
    AppSettings.useDefaultTableColors = showChangePercent;
  }

  public static boolean isShowHoverLines() {
    return rithmicMBO;
  }

  public static void setShowHoverLines(boolean showHoverLines) {
    AppSettings.rithmicMBO = showHoverLines;
  }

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

  /** Base URL of the Binance REST server; empty for the exchange's own. Saved as "binanceApiUrl". */
  public static String getBinanceApiUrl() { return binanceApiUrl; }
  public static void setBinanceApiUrl(String url) { binanceApiUrl = url; }

  /** Base URL of the Binance WebSocket server; empty for the exchange's own. Saved as "binanceWsUrl". */
  public static String getBinanceWsUrl() { return binanceWsUrl; }
  public static void setBinanceWsUrl(String url) { binanceWsUrl = url; }

  /**
   * Declared last but static, so they start null; getNVPs writes them with entry and fromJSON
   * reads them with str.
   */
  private static String binanceApiUrl, binanceWsUrl;
}
