package com.melsanex.platform.common;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import javafx.geometry.Dimension2D;

import org.json.JSONObject;

// Application wide preferences, written out as name-value pairs by getNVPs.
public class AppSettings implements ConfigStore {
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";
  public static boolean settingsDirty = false;
  private static String accountName;
  private static String accountName2;
  private static String accountId;
  private static String lastPageImport;
  private static File lastDir;
  private static File lastSaveDir;
  private static File cacheDir;
  /**
   * getNVPs reads the keys back as MWInstrument and the values as File. Entries of any other type
   * make it fail with a ClassCastException.
   */
  private static Map importDirsByInstrument = new HashMap<>();
  private static File saveImageDir;
  /**
   * Same key and value types as importDirsByInstrument, for the same reason.
   */
  private static Map instrumentFiles = new HashMap<>();
  private static Map saveImageNames = new HashMap<>();
  private static File backupDir;
  private static File soundDir;
  private static List recentFiles = new ArrayList<>();
  private static int maxJournalEntries = 2000;
  private static int maxTradeHistory = 2000;
  private static int maxAlertHistory = 2000;
  private static Enums.WheelAction wheelAction = Enums.WheelAction.TIME_SHIFT;
  private static Enums.WheelAction altWheelAction = Enums.WheelAction.BAR_WIDTH;
  private static Enums.WheelAction shiftWheelAction = Enums.WheelAction.VERTICAL_SPACE;
  private static boolean mouseEnabled = true;
  private static boolean invertMouse = false;
  private static boolean invertAltMouse = false;
  private static boolean invertShiftMouse = false;
  private static DockSettings dockSettings = new DockSettings();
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
  /**
   * Several three-argument nvp calls in getNVPs repeat these initial values as their defaults, for
   * example 300 here, 2000, 5000, 500 and 0.75. Change both places together.
   */
  private static int autoSaveInterval = 300;
  static ScheduledFuture scheduledTask = null;
  private static boolean confirmExit = true;
  private static int googlePollInterval = 30;
  private static boolean iqOddLotTicks = false;
  private static boolean iqFilterNTRF = false;
  private static int fxcmPollInterval = 500;
  private static boolean ibGoogleExtData = false;
  private static boolean ibTickDataEnabled = true;
  private static boolean useForwardContracts = true;
  private static int tickHistoryLimit = 2000;
  private static int domHistoryLimit = 5000;
  private static int domSnapshotInterval = 500;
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
   * Wrapped so that single get and put calls from different threads are serialized. getNVPs
   * compares it with createRollSettingsMap() and writes it only when it differs.
   */
  private static Map rollSettings = Collections.synchronizedMap(new HashMap<>());
  private static ChartSettings chartSettings = new ChartSettings();
  private static AlertSettings alertSettings = new AlertSettings();
  private static boolean overwriteStudies = true;
  private static boolean linkTemplates = true;
  private static boolean confirmOverwriteStudies = true;
  private static String defaultTemplateName;
  private static boolean useDefaultTemplates = false;
  private static Enums.TemplateTitle templateTitle = Enums.TemplateTitle.NAME_ONLY;
  private static boolean useDefaultScanner = false;
  private static boolean verticalResize = false;
  private static boolean toolShowSrcLine = true;
  private static boolean toolShowRange = true;
  private static EWSettings elliottWaveSettings = new EWSettings();
  private static HarmonicSettings harmonicSettings = new HarmonicSettings();
  private static boolean advancedMode = false;
  private static boolean showTooltips = true;
  private static boolean lockPages = false;
  private static boolean hideToolbarLabels = false;
  private static boolean showAnimations = true;
  private static List pinnedItems;
  private static List selectorItems;
  private static List savedItems;
  private static List customTools = new ArrayList<>();
  private static List toolGroups = new ArrayList<>();
  private static boolean backupDeleteExisting = false;
  private static Font defaultFont = null;
  private static List tickerTapeInstruments = new ArrayList<>();
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static boolean newsInBrowser = false;
  private static boolean watermarkEnabled = false;
  private static float watermarkAlpha = 0.75F;
  private static File watermarkFile;
  private static Enums.Location watermarkLocation = Enums.Location.BOTTOM_LEFT;
  private static Enums.WatermarkDisplay watermarkDisplay = Enums.WatermarkDisplay.ALL;
  private static Insets watermarkInsets = new Insets(0, 0, 0, 0);

  /**
   * First match wins. The edition checks run before the partner checks, so a build that matches
   * both gets the edition name, and anything else falls through to the last value.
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
   * Returns a resource key rather than display text. The alpha edition is tested first, and the
   * last key is the fallback.
   */
  public static String getCopyrightKey() {
    if(Edition.isAlphaEdition()) return "LBL_COPYRIGHT_ITG";
    else if(BrandInfo.Partner.isDeltaPartner()) return "LBL_COPYRIGHT_DOM";
    else if(BrandInfo.Partner.isEpsilonPartner()) return "LBL_COPYRIGHT_EDGEX";
    else if(BrandInfo.Partner.isZetaPartner()) return "LBL_COPYRIGHT_SIGMA";
    else return "LBL_COPYRIGHT";
  }

  /**
   * Builds the complete settings tree in a fixed order: flat pairs first, then grouped sections.
   * Names such as "lines" and "link" recur, but each sits under a different parent.
   */
  @Override
  public List getNVPs() {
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

    Util.add(list, nvp("googlePollInterval", googlePollInterval, 5),
               nvp("iqOddLotTicks", iqOddLotTicks, false),
               nvp("iqFilterNTRF", iqFilterNTRF, false),
               nvp("ibGoogleExtData", ibGoogleExtData),
               nvp("ibTickDataEnabled", ibTickDataEnabled),
               nvp("FXCMPollInterval", fxcmPollInterval,500),
               nvp("oathBrowserLogin", oathBrowserLogin),
               nvp("useForwardContracts", useForwardContracts)
               );

    list.add(nvp("general", generalSettings));
    list.add(nvp("histData", histDataSettings));
 // Only write out the roll seettings if not equal to defaults
    if (!Util.compare(rollSettings, createRollSettingsMap()))
    {
      // Copying into a JSONObject writes the roll settings as one nested object, keyed by the same
      // strings as the map.
      JSONObject object = new JSONObject();
      // The cast assumes every roll-settings key is a String. A key of any other type throws
      // ClassCastException here and stops the whole write.
      for (String s : (Set<String>) rollSettings.keySet())
      {
        object.put(s, rollSettings.get(s));
      }
      list.add(nvp("rollSettings", object));
    }
    list.add(nvp("dock", dockSettings));
    // entry(name, nvp(...)) nests the given pairs under one named section. Every grouped block
    // below follows this pattern.
    list.add(entry("backup", nvp(nvp("deleteExisting", backupDeleteExisting, false))));

    List list1 = Util.list();
    // Links whose type is null are left out, so a link with no type is absent from the "map" list
    // rather than written as null.
    for (Enums.ChartLink link : (Set<Enums.ChartLink>) linkMap.keySet())
      if (linkMap.get(link) != null)
        list1.add(nvp(nvp("link", link), nvp("type", linkMap.get(link))));
    // The "link" section carries the default link type (INSTRUMENT by default), the useDefault
    // flag and the per-link map built just above.
    list.add(entry("link", nvp(nvp("defaultType", linkType, Enums.LinkType.INSTRUMENT), nvp("useDefault", linkUseDefault), nvp("map", list1))));

    list.add(entry("mouse", nvp(nvp("enabled", mouseEnabled), nvp("invert", invertMouse, false), nvp("invertAlt", invertAltMouse, false),
        nvp("invertShift", invertShiftMouse, false),  nvp("wheelAction", wheelAction, Enums.WheelAction.TIME_SHIFT),
        nvp("altWheelAction", altWheelAction,Enums.WheelAction.BAR_WIDTH),
        nvp("shiftWheelAction", shiftWheelAction,Enums.WheelAction.VERTICAL_SPACE)
        )));
    list.add(entry("orderSubmit", nvp(nvp("priceAxisTrading", priceAxisTrading), nvp("createOrder", createOrderClick,Enums.MouseClick.SINGLE_CLICK),nvp("buySellTrading", buySellTrading),
        nvp("confirmClosePosition", confirmClosePosition), nvp("autoSubmitChartOrders", autoSubmitChartOrders), nvp("orderTicket", orderTicket, false),
        nvp("orderImpact", orderImpact), nvp("submitOrder", submitOrderClick,Enums.MouseClick.DOUBLE_CLICK),
        nvp("usePips", usePips),
        nvp("paNoModifier", defaultOrderCombo,Enums.OrderCombo.LIMIT),
        nvp("paShiftModifier", alternateOrderCombo,Enums.OrderCombo.MARKET),
        nvp("paCtrlModifier", stopOrderCombo,Enums.OrderCombo.STOP),
        nvp("paCtrlShiftModifier", customOrderCombo)
        )));
    list.add(entry("orderDisplay", nvp(nvp("align", align,Enums.Align.RIGHT), nvp("filledAlign", filledAlign,Enums.Align.LEFT),
        nvp("buttons", orderButtons), nvp("lines", confirmFlag), nvp("filledLines", clockFlag)
        )));
    list.add(entry("orderNotification", nvp(nvp("emailOnFilled", emailOnFilled, false), nvp("emailOnRejected", emailOnRejected, false))));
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

    if (cacheDir != null || !Util.isEmpty(importDirsByInstrument))
    {
      list1.clear();
      for (MWInstrument instrument : (Set<MWInstrument>) importDirsByInstrument.keySet())
      {
        // Entries with a null instrument or a null directory are skipped. The "importExport"
        // section is written only when a cache directory is set or the map is non-empty.
        if (instrument == null || importDirsByInstrument.get(instrument) == null) continue;
        list1.add(nvp(nvp("instr", instrument), nvp("dir", (File) importDirsByInstrument.get(instrument))));
      }
      list.add(entry("importExport", nvp(nvp("dir", cacheDir), nvp("map", list1))));
    }

    if (saveImageDir != null || !Util.isEmpty(instrumentFiles))
    {
    list1.clear();
    for (MWInstrument instrument : (Set<MWInstrument>) instrumentFiles.keySet())
    {
      // Same rule as the import/export map: null keys and null directories are dropped. The
      // section appears only when a directory or a mapping exists.
      if (instrument == null || instrumentFiles.get(instrument) == null) continue;
      list1.add(nvp(nvp("instr", instrument), nvp("dir", (File) instrumentFiles.get(instrument))));
    }
    list.add(entry("saveImage", nvp(nvp("dir", saveImageDir), nvp("map", list1))));
    }
    list.add(mapEntry("saveImageName", saveImageNames));
    list.add(entry("fonts", nvp(nvp("tickerTapeFont", defaultFont, FontDefaults.getDefaultFont()))));
    list.add(entry("templates", nvp(presetEntry("default", defaultTemplateName),
        nvp("useDefault", useDefaultTemplates, false), nvp("useDefaultScanner", useDefaultScanner, false), nvp("overwriteStudies", overwriteStudies),
        nvp("link", linkTemplates),
        nvp("confirmOverwriteStudies", confirmOverwriteStudies),
        nvp("title", templateTitle,Enums.TemplateTitle.NAME_ONLY)
        )));
    list.add(nvp("chart", chartSettings));
    list.add(nvp("guide", guideSettings));

    list.add(entry("watermark", nvp(nvp("enabled", watermarkEnabled, false),
        nvp("file", watermarkFile), nvp("alpha", watermarkAlpha,0.75f), nvp("location", watermarkLocation,Enums.Location.BOTTOM_LEFT),
        nvp("insets", watermarkInsets), nvp("display", watermarkDisplay,Enums.WatermarkDisplay.ALL)
        )));
    // Tool display flags, the default ratio presets and the user-defined presets are gathered into
    // one "ratios" section.
    List list2 = Util.list(nvp("toolShowSrcLine", toolShowSrcLine),
        nvp("toolShowRange", toolShowRange), nvp("verticalResize", verticalResize, false)
        );
    list1.clear();
    for (Enums.RatioComponent component : (Set<Enums.RatioComponent>) RatioPreset.getDefaults().keySet()) {
      String s = (String) RatioPreset.getDefaults().get(component);
      // Ratio components whose default preset name is null or empty are not written.
      if (Util.isEmpty(s)) continue;
      list1.add(nvp(nvp("type", component), presetEntry("preset", s)));
    }
    list2.add(nvp("defaultPresets", list1));
    list2.add(nvp("ratioPresets", RatioPreset.getUserDefined()));
    // The cast to Collection only changes which nvp overload the compiler picks. The list object
    // passed is the same one.
    list.add(entry("ratios", nvp((Collection) list2)));
    list.add(nvp("elliottWave", elliottWaveSettings));
    list.add(nvp("harmonic", harmonicSettings));

    list.add(nvp("quote", quoteSettings));

    List list3 = Util.list();
    // The name strings identify each toolbar entry in the output. Changing one changes the stored
    // key for that toolbar.
    list3.add(nvp(entry("name", "TOP"), nvp("enabled", isShowWatermark()), nvp("actions", getSymbolList(), getRecentStudyTemplates())));
    list3.add(nvp(entry("name", "TOP2"), nvp("enabled", isFullScreen()), nvp("actions", getFavoriteStudies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "BOTTOM"), nvp("enabled", isTradingEnabled()), nvp("actions", getFavoriteStrategies(), getRecentStudyTemplates())));
    list3.add(nvp(entry("name", "LEFT"), nvp("enabled", isSoundEnabled()), nvp("actions", getHiddenStudies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "RIGHT"), nvp("enabled", isNotifyOnFill()), nvp("actions", getHiddenStrategies(), getDefaultStudies())));
    list3.add(nvp(entry("name", "BS_SELECTOR"), nvp("enabled", isToolbarVisible()), nvp("actions", getFilterList(), getStudyPresets())));

    list.add(nvp("toolbars", list3));
    list.add(nvp("sounds", SoundSettings.getSounds()));
    list.add(nvp("recentColors", ColorTools.ColorHistory.getRecentColors()));
    list.add(nvp("recentStudies", recentStudies));
    list.add(nvp("recentStrategies", recentStrategies));
    list.add(nvp("recentSounds", recentFiles));
    list.add(nvp("recentEmails", recentEmails));
    list.add(nvp("recentFlags", recentFlags));
    list.add(entry("quickSearch", nvp(nvp("all", quickSearchAll), nvp("autoComplete", quickSearchAutoComplete), nvp("instruments", quickSearchInstruments))));
    list.add(entry("tickerTape", nvp(nvp("speed", tickerTapeSpeed,Enums.Speed.MEDIUM),
        nvp("enabled", tickerTapeEnabled, false),
        nvp("changePer", tickerTapeChangePer),
        nvp("change", tickerTapeChange, false),
        nvp("instruments", tickerTapeInstruments))));

    // The SMTP password is written only as the result of BrandInfo.PasswordCipher.encrypt, never
    // as typed. Whatever reads the "smtp" section back has to undo it with the same cipher before
    // use.
    list.add(entry("smtp", nvp(nvp("method", emailMethod), entry("server", smtpServer),
        nvp("protocol", emailProtocol), nvp("port", smtpPort,25), entry("username", smtpUsername),
        entry("password", BrandInfo.PasswordCipher.encrypt(smtpPassword)), entry("from", smtpFrom), entry("to", smtpTo))));
    list.add(nvp("alert", alertSettings));
    list.add(nvp("replay", replaySettings));
    list.add(nvp("strategyPanel", strategyPanelSettings));
    list.add(nvp("dom", domSettings));
    // The order-book and trade-panel sections depend on brand and edition, so a settings file
    // written by a different build may lack them.
    if (BrandInfo.Partner.hasOrderBook()) list.add(nvp("orderBook", orderBookSettings));
    if(Edition.hasTradePanel()) list.add(nvp("tradePanel", connectionInfo));

    list.add(nvp("timeSales", tsSettings));
    list.add(nvp("optionChain", optionChainSettings));
    list.add(nvp("alertHist", defaultSettings));
    // Bar sizes are written only when they differ from defaultBarSizes, so an unchanged set leaves
    // no "linearBarSizes" entry.
    if(!Util.compare(defaultBarSizes, barSizes)) list.add(nvp("linearBarSizes", barSizes));
    list.add(nvp("barSizeSelector", barSizeSelector));
    // SDK log settings, with defaults of 4000 entries and level 15.
    list.add(entry("sdk", nvp(nvp("logMaxEntries", logMaxEntries,4000), nvp("logLevel", logLevel,15))));
    list.add(entry("warnings", nvp(nvp("clientOCO", clientOCO), nvp("clientAttach", clientAttach), nvp("clientMIT", clientMIT), nvp("cqgTrial", autoConnect))));
    list.add(nvp("defaultWLColumns", customTableColumns));

    list.add(entry("compactMode", nvp(nvp("tabs", compactPagesFlag, false), nvp("pages", compactMenubarFlag, false),
        nvp("toolbar", compactToolbar, false), nvp("menubar", compactMenubar, false), nvp("statusBar", compactStatusBar, false))));

    // Custom tools and tool groups are written last, each as a list.
    list.add(listEntry("customTools", customTools));
    list.add(listEntry("toolGroups", toolGroups));

    return list;
  }

}
