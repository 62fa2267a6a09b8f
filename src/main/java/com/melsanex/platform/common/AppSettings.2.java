package com.melsanex.platform.common;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.GeneralSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.ToolGroup;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.common.util.JsonBuilder;
import com.melsanex.common.util.XmlUtil;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Application-wide settings, all held in static fields, so every instance reads and writes the
 * same state. fromJSON overwrites these fields from a session object. The save methods build a
 * throwaway instance only to serialize that shared state.
 */
public class AppSettings implements ConfigStore
{
  /**
   * Filled from the "tickerTapeFont" entry when a session has a "fonts" object.
   */
  private static Font defaultFont = null;

//////////////////////////////////////////////////////////////////////////////////////
// Persisted Settings

  private static boolean confirmExit = true;
  private static File lastDir;
  private static File cacheDir;
  /**
   * Keys come from instrumentKey and values are directories. After fromJSON loads the map, it
   * holds no null key.
   */
  private static Map importDirsByInstrument = new HashMap();
  private static File saveImageDir;
  private static File backupDir;
  private static File soundDir;
  private static boolean backupDeleteExisting = false;

  /**
   * After a load, this list holds only files that existed when the session was read.
   */
  private static List recentFiles = new ArrayList();

  private static boolean oauthFlag = true;
  private static boolean forwardContractsFlag = true;
  private static boolean usePips = true;

  private static List tickerTapeInstruments = new ArrayList();
  private static boolean tickerTapeChangePer = true;
  private static boolean tickerTapeChange = false;
  private static boolean tickerTapeEnabled = false;
  private static Enums.Speed tickerTapeSpeed = Enums.Speed.MEDIUM;

  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static String accountName;
  private static String accountName2;
  private static String accountId;
  private static String lastPageImport;
  private static Map instrumentFiles = new HashMap();
  private static Map saveImageNames = new HashMap();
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
  private static QuoteSettings quoteSettings = new QuoteSettings();
  private static boolean clock24 = true;
  private static boolean autoSave = false;
  private static int autoSaveInterval = 300;
  static long timestamp = 0L;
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
  private static boolean oauthBrowserLogin = true;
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
   * Wrapped with Collections.synchronizedMap so individual calls from other threads are
   * serialized.
   */
  private static Map rollSettings = Collections.synchronizedMap(new HashMap());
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
  private static List alertSymbols;
  private static List disabledActions;
  private static List bsSelectorToolbarItems;
  private static List bottomToolbarItems;
  private static List customTools = new ArrayList();
  private static List toolGroups = new ArrayList();
  private static boolean newsInBrowser = false;
  private static boolean watermarkEnabled = false;
  private static File watermarkFile;
  private static List barSizeSelector = new ArrayList();

  @Override
  public void fromJSON(JSONObject session)
  {
    confirmExit = session.is("confirmExit");
    newsInBrowser = session.is("newsInBrowser", false);
    linkStackedCharts = session.is("linkStackedCharts");
    filterBadTicks = session.is("filterBadTicks");
    plLastPrice = session.is("plLastPrice");
    changeUseSettle = session.is("changeUseSettle");
    // An unrecognised vaMethod name is swallowed here and leaves the previous value in place.
    if (session.has("vaMethod"))
      { try { vaMethod = Enums.VAMethod.valueOf(session.str("vaMethod")); } catch (Exception e) { } }
    histDataSettings.set("backFillEnabled", session.is("backFillEnabled", true));

    clock24 = session.is("clock24");
    autoSave = session.is("autoSave", false);
    autoSaveInterval = session.getInt("autoSaveInterval", 300);

    // These top-level keys are written into chartSettings before the "chart" object is read
    // further down. Each one is applied only when present, so a missing key keeps the current
    // value.
    if (session.has("volume")) chartSettings.set("showVolume", session.is("volume"));
    if (session.has("overlayVolume")) chartSettings.set("overlayVolume", session.is("overlayVolume"));

    // Read only when the brand allows common mapping. Otherwise the field is left as it was.
    if (BrandInfo.AppIdentity.isCommonMappingAllowed())
      useCommonMapping = session.is("useCommonMapping", false);

    tickHistoryLimit = session.getInt("tickHistoryLimit", 2000);
    domHistoryLimit = session.getInt("domHistoryLimit", 5000);
    domSnapshotInterval = session.getInt("domSnapshotInterval", 500);

    soundDir = session.getFile("soundDir");
    backupDir = session.getFile("backupDir");
    lastDir = session.getFile("lastDir");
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

    autoBackup = session.is("autoBackup");
    backupOnShutdown = session.is("backupOnShutdown", true);
    backupInterval = session.getInt("backupInterval", -1);
    backupFolder = session.getFile("backupFolder");
    autoBackupMax = session.getInt("autoBackupMax", 10);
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

    if (session.has("pointSize"))
      defaultWindowSize = session.getDimension2D("dockSize");

    oauthBrowserLogin = session.is("oauthBrowserLogin");
    useForwardContracts = session.is("useForwardContracts");
    googlePollInterval = session.getInt("googlePollInterval", 5);
    iqOddLotTicks = session.is("iqOddLotTicks", false);
    iqFilterNTRF = session.is("iqFilterNTRF", false);
    fxcmPollInterval = session.getInt("FXCMPollInterval", 500);
    ibGoogleExtData = session.is("ibGoogleExtData");
    ibTickDataEnabled = session.is("ibTickDataEnabled");

    // When the "tickCharts" object is absent, none of these histDataSettings values are touched.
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

    JSONObject docks = session.obj("dock");
    if (docks != null) dockSettings = new DockSettings(docks);

    // A missing "backup" object leaves backupDeleteExisting unchanged.
    JSONObject backup = session.obj("backup");
    if (backup != null)
    {
      backupDeleteExisting = backup.is("deleteExisting", false);
    }
    JSONObject link = session.obj("link");
    if (link != null)
    {
      // Enum names read with valueOf in these blocks are not caught. An unknown name throws and
      // stops the rest of fromJSON.
      linkType = link.has("defaultType") ? Enums.LinkType.valueOf(link.str("defaultType")) : Enums.LinkType.INSTRUMENT;
      linkUseDefault = link.is("useDefault");
      // The map is emptied and rebuilt from the saved list. An entry that fails to parse is logged
      // and skipped, and the remaining entries still load.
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
      // The map is rebuilt from scratch. HashMap accepts a null key, so entries whose instrument
      // key came back null are collected there and removed once after the loop.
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

      histDataSettings.set("deBarData", deJson.has("barData") ? BarData.valueOf(deJson.str("barData")) : null);

      histDataSettings.set("deFormat", deJson.has("format") ? Enums.DataFormat.valueOf(deJson.str("format")) : Enums.DataFormat.CSV1);

      // This is the map owned by histDataSettings, cleared and refilled in place rather than
      // replaced.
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
    // A new map is filled and then swapped in, so an absent key keeps the old map and a present
    // key replaces it completely.
    if (session.has("saveImageName"))
    {
      Map newMap = new HashMap();
      JSONObject sin = session.obj("saveImageName");
      for (String key : (Set<String>)sin.keySet())
        newMap.put(key, sin.str(key));
      saveImageNames = newMap;
    }
    JSONObject fb = session.obj("fonts");
    if (fb != null)
    {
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
      // Unlike the fonts above, this one is assigned without a has() check, so it is set whenever
      // the "fonts" object exists.
      defaultFont = fb.getFont("tickerTapeFont");
    }
    JSONObject templates = session.obj("templates");
    if (templates != null)
    {
      defaultTemplateName = templates.str("default");
      useDefaultTemplates = templates.is("useDefault", false);
      useDefaultScanner = templates.is("useDefaultScanner", false);
      overwriteStudies = templates.is("overwriteStudies");
      linkTemplates = templates.is("link");
      confirmOverwriteStudies = templates.is("confirmOverwriteStudies");
      templateTitle = templates.has("title") ? Enums.TemplateTitle.valueOf(templates.str("title")) : Enums.TemplateTitle.NAME_ONLY;
    }
    JSONObject chartJson = session.obj("chart");
    if (chartJson != null)
    {
      chartSettings.fromJSON(chartJson);
      JSONObject guideJson = chartJson.obj("guide");
      if (guideJson != null)
      {
        guideSettings.fromJSON(guideJson);
        if (guideJson.has("lineColor")) guideSettings.setLineColor(guideJson.getColor("lineColor"));
        if (guideJson.has("width")) guideSettings.setWidth(guideJson.getFloat("width"));
        if (guideJson.has("dash")) guideSettings.setDash(guideJson.getDash("dash"));
      }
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
    if (session.has("priceIndicators"))
      chartSettings.fromJSON("priceIndicators", session);

    if (session.has("chartLabels"))
      chartSettings.fromJSON("chartLabels", session);

    // migrate runs only after the "chart" object and the top-level priceIndicators and chartLabels
    // sections have been applied, so it sees all of them. The sdk autoLoadStudies flag is set
    // later and is not covered.
    chartSettings.migrate();

    // This top-level "guide" is applied after the one nested in "chart". Where a session has both,
    // these values win.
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
      watermarkEnabled = watermark.is("enabled", false);
      watermarkFile = watermark.getFile("file");
      watermarkAlpha = watermark.getFloat("alpha", 0.75f);
      watermarkLocation = watermark.has("location") ? Enums.Location.valueOf(watermark.str("location")) : Enums.Location.BOTTOM_LEFT;
      watermarkInsets = watermark.getInsets("insets");
      watermarkDisplay = watermark.has("display") ? Enums.WatermarkDisplay.valueOf(watermark.str("display")) : Enums.WatermarkDisplay.ALL;
      // The failure flag is cleared so the newly configured watermark file is attempted again.
      watermarkLoadFailed = false;
    }

    JSONObject ratiosJson = session.obj("ratios");
    if (ratiosJson != null)
    {
      toolShowSrcLine = ratiosJson.is("toolShowSrcLine");
      toolShowRange = ratiosJson.is("toolShowRange");
      verticalResize = ratiosJson.is("verticalResize", false);

      // Saved defaults are written into the shared map returned by getDefaults, overriding its
      // entries per component.
      for (JSONObject pJson : (List<JSONObject>)ratiosJson.getObjList("defaultPresets"))
        RatioPreset.getDefaults().put(Enums.RatioComponent.valueOf(pJson.str("type")), pJson.str("preset"));

      for (JSONObject jObj : (List<JSONObject>)ratiosJson.getObjList("ratioPresets"))
      {
        RatioPreset p = new RatioPreset(jObj);
        // Presets with reserved names are skipped, so saved data cannot replace them.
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
    // The "gartley" key is read in preference to "harmonic" when both exist.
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
    // Replacing histDataSettings here discards every value written into the previous object
    // earlier in fromJSON: backFillEnabled, dataImportDir, the tickCharts intervals and the
    // dataExport entries. Only backFillURL is copied across, so those earlier writes last only
    // when the session has no "histData" object.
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
      // Saved roll settings are loaded first. Any id present in the built-in map but missing from
      // the session is then added, and saved entries are never overwritten.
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
      quoteSettings.set("bsSize", bsb.has("size") ? Enums.Size.valueOf(bsb.str("size")) : Enums.Size.TINY);
    }
    // The buySellBox values above go into the current quoteSettings. A "quote" object replaces
    // that object, so the buySellBox values survive only if QuoteSettings.fromJSON sets them
    // again.
    JSONObject quote = session.obj("quote");
    if (quote != null)
    {
      quoteSettings = new QuoteSettings();
      quoteSettings.fromJSON(quote);
    }
    // Both lists are emptied before loading, so the session's lists replace the in-memory ones
    // instead of adding to them. Custom tools that fail isAllowed are dropped.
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

    // Toolbar names not matched below are ignored. A toolbar absent from the session keeps its
    // current values.
    List<JSONObject> toolbars = session.getObjList("toolbars");
    for (JSONObject toolbar : toolbars)
    {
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
    if (session.has("sounds"))
      SoundSettings.getInstance().fromJSON(session.obj("sounds"));


    // Recent items
    ColorChooser.ColorHistory.load(session.getFXColors("recentColors"));
    recentStudies = parseStudyInfos(session.getStringList("recentStudies"));
    if (Util.isEmpty(recentFlags)) recentFlags = new ArrayList();
    recentStrategies = parseStudyInfos(session.getStringList("recentStrategies"));
    recentFiles = new ArrayList();
    // Only files that still exist on disk are kept. A missing file is dropped without notice.
    for (String sound : (List<String>)session.getStringList("recentSounds"))
    {
      File f = new File(sound);
      if (f.exists()) recentFiles.add(f);
    }
    recentEmails = new ArrayList(session.getStringList("recentEmails"));
    recentFlags = new ArrayList(session.getStringList("recentFlags"));

    JSONObject quickSearch = session.obj("quickSearch");
    if (quickSearch != null)
    {
      quickSearchAll = quickSearch.is("all");
      quickSearchAutoComplete = quickSearch.is("autoComplete");
      quickSearchInstruments = new ArrayList();
      // Symbols that findInstrument cannot resolve are dropped from the list.
      for (String symStr : (List<String>)quickSearch.getStringList("instruments"))
      {
        MWInstrument inst = findInstrument(symStr);
        if (inst != null) quickSearchInstruments.add(inst);
      }
    }

    JSONObject tickerTape = session.obj("tickerTape");
    if (tickerTape != null)
    {
      tickerTapeEnabled = tickerTape.is("enabled", false);
      tickerTapeChangePer = tickerTape.is("changePer");
      tickerTapeChange = tickerTape.is("change", false);
      tickerTapeSpeed = tickerTape.has("speed") ? Enums.Speed.valueOf(tickerTape.str("speed")) : Enums.Speed.MEDIUM;
      tickerTapeInstruments = new ArrayList();
      for (String symStr : (List<String>)tickerTape.getStringList("instruments"))
      {
        MWInstrument inst = findInstrument(symStr);
        if (inst != null) tickerTapeInstruments.add(inst);
      }
    }
    JSONObject smtp = session.obj("smtp");
    if (smtp != null)
    {
      // The boolean "enabled" key takes precedence over "method". An unknown method name leaves
      // emailMethod unchanged.
      if (smtp.has("enabled"))
        emailMethod = smtp.is("enabled", false) ? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
      else if (smtp.has("method"))
      {
        try { emailMethod = Enums.EmailMethod.valueOf(smtp.str("method")); } catch (Exception e) { }
      }

      smtpServer = smtp.str("server");
      emailProtocol = smtp.has("protocol") ? Enums.EmailProtocol.valueOf(smtp.str("protocol")) : null;

      // Port 25 is used when none is stored.
      smtpPort = smtp.getInt("port", 25);
      smtpUsername = smtp.str("username");
      // The stored password is passed through BrandInfo.PasswordCipher before being kept in
      // memory.
      smtpPassword = BrandInfo.PasswordCipher.decrypt(smtp.str("password"));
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
    // The trade panel options are read only when the feature is allowed. Otherwise connectionInfo
    // keeps its current value.
    if (tp != null && FeatureAccess.isTradePanelAllowed())
    {
      connectionInfo = new TradePanel.CustomOptions();
      connectionInfo.fromJSON(tp);
    }

    JSONObject ts1 = session.obj("timeSales");
    if (ts1 != null)
    {
      tsSettings = new TSSettings();
      tsSettings.fromJSON(ts1);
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
      defaultSettings = new AlertHistory.BaseSettings();
      defaultSettings.fromJSON(ah);
    }
    // Both bar-size lists are always replaced, and they become empty when the session has no
    // entries.
    barSizes = new ArrayList<BarSize>();
    for (String size : (List<String>)session.getStringList("linearBarSizes"))
      barSizes.add(ConfigStore.parseBarSize(size));

    barSizeSelector = new ArrayList<BarSize>();
    for (String size : (List<String>)session.getStringList("barSizeSelector"))
      barSizeSelector.add(ConfigStore.parseBarSize(size));

    JSONObject sdkJson = session.obj("sdk");
    if (sdkJson != null)
    {
      logMaxEntries = sdkJson.getInt("logMaxEntries", 4000);
      logLevel = sdkJson.getInt("logLevel", 15);
      if (sdkJson.has("autoLoadStudies"))
        chartSettings.set("autoLoadStudies", sdkJson.is("autoLoadStudies"));
    }

    // These alert flags must be set after the "alert" block, which may replace alertSettings with
    // a new object. Moving this block earlier would lose them.
    JSONObject warn2 = session.obj("warnings");
    if (warn2 != null)
    {
      if (warn2.has("alertOrder")) alertSettings.set("orderWarning", warn2.is("alertOrder"));
      if (warn2.has("alertClearHistory")) alertSettings.set("clearHistory", warn2.is("alertClearHistory"));
      if (warn2.has("alertDeactivate")) alertSettings.set("deactivateWarning", warn2.is("alertDeactivate"));
      clientOCO = warn2.is("clientOCO");
      clientAttach = warn2.is("clientAttach");
      clientMIT = warn2.is("clientMIT");
      autoConnect = warn2.is("cqgTrial");
    }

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
    JSONObject cc = session.obj("contContracts");
    if (cc != null)
    {
      // Each method is parsed in its own try, so a bad or missing rollMethod does not prevent
      // adjustMethod from loading. A missing key reaches valueOf as whatever str returns and is
      // caught here.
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

    // The trial check is scheduled only once every setting above has been applied.
    scheduleTrialCheck();
  }

  public static void saveConfigFile()
  {
    // A fresh instance is enough here because toJSON works on the static fields.
    Util.compareAndWrite(new File(Workspace.findDir("config"), "config.json"), new AppSettings().toJSON());
  }

  public static void saveTo(File to)
  {
    Util.writeFile(to, new AppSettings().toJSON());
  }

  /**
   * Defaults are reset and applied before any parsing, so keys missing from the stored config keep
   * their default values. The file found by Workspace wins; when there is none, the config text
   * held by Workspace is used.
   */
  public static void loadConfig()
  {
    File file = Workspace.findFile("config");
    resetDefaults();
    applyDefaults();

    String data = "", cfg = "";
    if (file != null && file.exists()) cfg = Util.readFile(file);
    else cfg = Workspace.get("config");
    // With no stored config, only the OFA bar size is added and the method returns early, so
    // applyFonts is not called on this path.
    if (Util.isEmpty(cfg))
    {
      addOfaBarSize();
      return;
    }
    if (JsonBuilder.isJson(cfg))
      new AppSettings().readJsonConfig(cfg);
    else
    {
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
      readConfig2(root, false);
    }
    BrandInfo.AppIdentity.applyFonts();
  }

  /**
   * The OFA bar size goes at the front of the selector, and only when the feature is allowed and
   * an equal entry is not already there. Calling this twice therefore adds it once.
   */
  private static void addOfaBarSize()
  {
    if (!FeatureAccess.isOfaAllowed()) return;
    // Whether the size is built with intervalPoints depends on histDataSettings, so this must run
    // after that setting is loaded.
    BarSize bs = BarSize.getBarSize(BarSizeType.OFA, 8, 3, histDataSettings.is("intervalPoints"));
    if (!barSizeSelector.contains(bs))
      barSizeSelector.add(0, bs);
  }
}
