package com.melsanex.platform.common;

import chart.ChartLabel;
import chart.SettingsBundle;
import app.chartwindow.ColorHistory;
import drawing.LineStyle;
import fonts.FontRegistry;
import studies.StudyInfoRegistry;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.CustomBarTheme;
import com.melsanex.platform.common.themes.CustomChartTheme;
import com.melsanex.platform.databean.AlertSettings;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Columns$CallPut;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.DegreeDescriptor;
import com.melsanex.platform.databean.DockSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.databean.HarmonicSettings;
import com.melsanex.platform.databean.HistDataSettings;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.databean.IndicatorSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OptionChainSettings;
import com.melsanex.platform.databean.QuoteSettings;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.FontInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import org.w3c.dom.Element;

/**
 * Application-wide settings held in static fields. readConfig2 fills them from an XML
 * configuration element, and the field initialisers are the values used when a setting is absent.
 */
public class AppSettings implements ConfigStore
{
  public static final String CONNECTION_KEY = "connection";
  public static final String MID_KEY = "mid";
  public static final String TRIAL_EXPIRES_KEY = "trialExpires";
  public static final String TRIAL_EXPIRED_KEY = "trialExpired";
  public static final String LEASE_EXPIRES_KEY = "leaseExpires";

  private static String accountName, accountName2, accountId, lastPageImport;
  private static File exportDir;

  /**
   * Holds File entries. They are rebuilt from recent_sounds and keep only paths that existed at
   * read time.
   */
  private static List recentFiles=new ArrayList();
  private static boolean mouseEnabled=true, invertMouse=false, invertAltMouse=false;
  private static DockSettings dockSettings=new DockSettings();

  private static boolean orderTicket=false, orderImpact=true, emailOnFilled=false, emailOnRejected=false;
  private static boolean usePips=true, orderButtons=true;
  private static boolean confirmFlag=true, clockFlag=true;
  private static boolean autoSaveFlag=true;
  private static boolean oauthFlag=true;
  private static boolean forwardContractsFlag=true;
  private static QuoteSettings quoteSettings=new QuoteSettings();

  private static boolean autoSave=false;
  static boolean exportDirFlag=false;
  private static boolean confirmExit=true;
  private static boolean iqOddLotTicks=false, iqFilterNTRF=false;
  private static boolean ibGoogleExtData=false, ibTickDataEnabled=true;
  private static boolean linkStackedCharts=true;

  private static boolean changeUseSettle=true;  
  private static boolean useCommonMapping=false;  

  private static HistDataSettings histDataSettings=new HistDataSettings();
  private static ChartSettings chartSettings=new ChartSettings();
  private static AlertSettings alertSettings=new AlertSettings();
  private static boolean overwriteStudies=true, linkTemplates=true, confirmOverwriteStudies=true, templateUseDefault=false;
  private static String defaultTemplateName;
  private static Enums.TemplateTitle templateTitle=Enums.TemplateTitle.NAME_ONLY;
  private static boolean useDefaultScanner=false;
  private static boolean verticalResize=false;

  private static boolean toolShowSrcLine=true, toolShowRange=true;
  private static EWSettings elliottWaveSettings=new EWSettings();
  private static HarmonicSettings harmonicSettings=new HarmonicSettings();
  private static boolean deleteExistingFlag=false, bottomToolbarEnabled=false, bsSelectorEnabled=true, backupDeleteExisting=false;
  private static List tickerTapeInstruments=new ArrayList();
  private static Enums.Speed tickerTapeSpeed=Enums.Speed.MEDIUM;
  private static boolean tickerTapeChangePer=true, tickerTapeChange=false, tickerTapeEnabled=false;
  private static boolean quickSearchAll=true;  
  private static List quickSearchInstruments=new ArrayList();

  private static Enums.EmailMethod emailMethod=Enums.EmailMethod.NONE;
  private static String smtpServer, smtpUsername, smtpPassword, smtpFrom, smtpTo;
  /**
   * Default port, used when the smtp element has no port. The protocol defaults are chosen from
   * the port.
   */
  private static int smtpPort=25;
  /**
   * Stays null until a protocol attribute, or a port of 587, 465 or 995, sets it.
   */
  private static Enums.EmailProtocol emailProtocol=null;
  private static List recentEmails=new ArrayList();

  private static ReplaySettings replaySettings=new ReplaySettings();
  private static DOMSettings domSettings=new DOMSettings();
  private static TSSettings tsSettings=new TSSettings();
  private static Settings optionChainSettings=new OptionChainSettings();
  private static SettingsBundle guideSettings=new SettingsBundle();
  private static int logMaxEntries=4000;
  private static int logLevel=15;
  private static boolean clientOCO=true, clientAttach=true, clientMIT=true;

  private static boolean compactPagesFlag=false;
  private static boolean compactMenubarFlag=false;
  private static StrategyPanelSettings strategyPanelSettings=new StrategyPanelSettings();
  /**
   * Each list keeps a study at most once, ordered by its last mention in the configuration text.
   */
  private static List recentStudies=new ArrayList(), recentStrategies=new ArrayList();

  /**
   * barSizes is kept sorted after each read. barSizeSelector holds only allowed sizes.
   */
  private static List barSizes=new ArrayList(), barSizeSelector=new ArrayList();
  /**
   * Maps a chart link to how it is linked. It is cleared and reloaded when a link element is
   * present.
   */
  private static Map linkMap=new HashMap();
  private static Enums.LinkType linkType=Enums.LinkType.INSTRUMENT;
  private static boolean linkUseDefault=true;
  /**
   * Null until a default_columns element with at least one column child is read.
   */
  private static List customTableColumns;

  /**
   * Applies settings from a configuration root element. Each section is optional, and most
   * attributes change a value only when they are non-empty. Later sections can overwrite values
   * set by earlier ones, so the order of the blocks matters. simTrade lets a saved theme apply
   * even when themes are locked.
   */
  public static void readConfig2(Element root, boolean simTrade) {
    String str;
    Element el, el2;
    List l, l2;

    // Each group listed here is linked by bar size. A link element further down clears linkMap
    // before loading its own entries, so when both are present only the link element's mapping
    // survives.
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
      // Any bad enum name in this block jumps to the catch and skips the rest. If defaultType is
      // invalid, nothing is changed. If a later map entry is invalid, linkType, linkUseDefault and
      // the entries read so far are kept.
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

    // The level falls back to INFO when the element is missing or the level cannot be parsed. It
    // is then always applied, so every read resets the logger level.
    el2=XmlUtil.getChild("log",root);
    Level lvl=Level.INFO;
    if(el2!=null) {
      try {
        lvl=Level.parse(el2.getAttribute("level"));
      }
      catch(Exception exc) {}
    }
    Util.log.setLevel(lvl);

    // Custom bar and chart themes are registered before the theme element is read, so that element
    // can name a custom theme.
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
      // A saved theme is applied only in sim-trade mode or when themes are not locked. Otherwise
      // the looked-up themes are discarded.
      if(simTrade||!UIUtil.themeLocked) AllowedOptionRegistry.applyThemes(chartTheme, barTheme);
    }

    el2=XmlUtil.getChild("mouse", root);
    if(el2!=null) {
      str=el2.getAttribute("enabled");
      if(!Util.isEmpty(str)) mouseEnabled=Util.toBoolean(str);
      str=el2.getAttribute("invert");
      if(!Util.isEmpty(str)) invertMouse=Util.toBoolean(str);
      // When invertAlt is absent, the alternate wheel copies the main invert setting. This relies
      // on invert having been read just above.
      str=el2.getAttribute("invertAlt");
      if(!Util.isEmpty(str)) invertAltMouse=Util.toBoolean(str);
      else invertAltMouse=invertMouse;

      str=el2.getAttribute("wheelAction");
      // valueOf is not guarded here. An unknown action name throws out of readConfig2, and none of
      // the later sections are read. The same holds for the other unguarded valueOf calls in this
      // method.
      if(!Util.isEmpty(str)) setPrimaryWheelAction(Enums.WheelAction.valueOf(str));

      str=el2.getAttribute("altWheelAction");
      if(!Util.isEmpty(str)) setSecondaryWheelAction(Enums.WheelAction.valueOf(str));
    }

    el2=XmlUtil.getChild("order_submit", root);
    if(el2!=null) {
      str=el2.getAttribute("enabled");
      if(!Util.isEmpty(str)) setShowPriceAxis(Util.toBoolean(str));
      str=el2.getAttribute("showOrderTicket");
      if(!Util.isEmpty(str)) setConfirmOrders(Util.toBoolean(str));
      str=el2.getAttribute("createOrder");
      if(!Util.isEmpty(str)) {
        // The literal "none" clears the click action by passing null instead of an enum value.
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
      str=el2.getAttribute("FXCMUsePips");
      if(!Util.isEmpty(str)) setAnimate(Util.toBoolean(str));
      // Both attributes feed the same setter. usePips is read second, so it wins when both are
      // present.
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
      if(!Util.isEmpty(str)) setShowLegend3(Util.toBoolean(str));
      str=el2.getAttribute("showLines");
      if(!Util.isEmpty(str)) setShowStatusBar(Util.toBoolean(str));
      str=el2.getAttribute("showFilledLines");
      if(!Util.isEmpty(str)) setShowToolbar(Util.toBoolean(str));
      str=el2.getAttribute("filledOrders");
      if(!Util.isEmpty(str)) chartSettings.set("showFilledOrders", Util.toBoolean(str));
      str=el2.getAttribute("align");
      if(!Util.isEmpty(str)) setScaleAlign(Enums.Align.valueOf(str));
      str=el2.getAttribute("filledAlign");
      if(!Util.isEmpty(str)) setTitleAlign(Enums.Align.valueOf(str));
    }
    el2=XmlUtil.getChild("order_notification", root);
    if(el2!=null) {
      str=el2.getAttribute("emailOnFilled");
      if(!Util.isEmpty(str)) setUseLiveQuotes(Util.toBoolean(str));
      str=el2.getAttribute("emailOnRejected");
      if(!Util.isEmpty(str)) setAutoRefresh(Util.toBoolean(str));
    }
    el2=XmlUtil.getChild("trade_history", root);
    if(el2!=null) {
      str=el2.getAttribute("displayMode");
      if(!Util.isEmpty(str)) setTradeHistoryDisplay(Enums.TradeHistoryDisplay.valueOf(str));
      str=el2.getAttribute("showQuantity");
      if(!Util.isEmpty(str)) setShowHighLow(Util.toBoolean(str));
      str=el2.getAttribute("showPrice");
      if(!Util.isEmpty(str)) setShowSessionLabels(Util.toBoolean(str));
      str=el2.getAttribute("showPnl");
      if(!Util.isEmpty(str)) setShowGaps(Util.toBoolean(str));
      str=el2.getAttribute("showPips");
      if(!Util.isEmpty(str)) setEnableSounds(Util.toBoolean(str));
      str=el2.getAttribute("showHover");
      if(!Util.isEmpty(str)) setShowRuler(Util.toBoolean(str));
      str=el2.getAttribute("showLabels");
      if(!Util.isEmpty(str)) setShowNotes(Util.toBoolean(str));
      str=el2.getAttribute("showLines");
      if(!Util.isEmpty(str)) setShowAlerts(Util.toBoolean(str));
      str=el2.getAttribute("showIndicators");
      if(!Util.isEmpty(str)) setShowFills(Util.toBoolean(str));
    }

    el2=XmlUtil.getChild("misc", root);
    if(el2!=null) {
      str=el2.getAttribute("confirmExit");
      if(!Util.isEmpty(str)) setShowGridLines(Util.toBoolean(str));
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
      if(!Util.isEmpty(str)) setRefreshDelay(Util.toInt(str));
      str=el2.getAttribute("FXCMPollInterval");
      if(!Util.isEmpty(str)) setAutoSaveInterval(Util.toInt(str));
      str=el2.getAttribute("oauthBrowserLogin");
      if(!Util.isEmpty(str)) setShowMarkers2(Util.toBoolean(str));
      str=el2.getAttribute("useForwardContracts");
      if(!Util.isEmpty(str)) setShowEvents(Util.toBoolean(str));
      str=el2.getAttribute("tabPlacement");
      if(!Util.isEmpty(str)){ try{dockSettings.set("tabLoc", TabLocation.valueOf(str));}catch(Exception exc){} }
      str=el2.getAttribute("pagePlacement");
      if(!Util.isEmpty(str)){ try{dockSettings.set("pageLoc", TabLocation.valueOf(str));}catch(Exception exc){} }
      str=el2.getAttribute("dividerSize");
      if(!Util.isEmpty(str)) dockSettings.set("dividerSize", Util.toInt(str));
      str=el2.getAttribute("dockTabIcons");
      if(!Util.isEmpty(str)) dockSettings.set("tabIcons", Util.toBoolean(str));
      str=el2.getAttribute("dockConfirmClosePage");
      if(!Util.isEmpty(str)) dockSettings.set("confirmClosePage", Util.toBoolean(str));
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
      // The import_export element further down also calls setDefaultDataDir. When both are
      // present, its dir attribute is read later and wins.
      str=el2.getAttribute("importExportDir");
      if(!Util.isEmpty(str)) setDefaultDataDir(new File(str));
      str=el2.getAttribute("lastDir");
      // A remembered directory is only restored if it still exists and is a directory. Otherwise
      // the current value is kept.
      if(!Util.isEmpty(str)) {
        File dir=new File(str);
        if(dir.exists() && dir.isDirectory()) setDataDirectory(dir);
      }
      str=el2.getAttribute("backupDir");
      if(!Util.isEmpty(str)) setExportDir(new File(str));
      str=el2.getAttribute("soundDir");
      if(!Util.isEmpty(str)) setImportDir(new File(str));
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
      // Instrument entries that fail to parse are skipped, so one bad entry does not stop the
      // others.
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
      // The import directory is only taken if the path exists at read time.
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
    el2=XmlUtil.getChild("save_all_as_image", root);
    if(el2!=null) {
      str=el2.getAttribute("dir");
      if(!Util.isEmpty(str)) exportDir=new File(str);
    }
    el2=XmlUtil.getChild("price_indicators", root);
    if(el2!=null) {
      // The indicator list is rebuilt from scratch. An element with no indicator children leaves
      // an empty list in the chart settings.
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
          str=el.getAttribute("enabled");
          // Only labels marked enabled are kept. A label whose constructor throws is reported and
          // skipped, and the remaining labels are still read.
          if(!Util.isEmpty(str) && Util.toBoolean(str)) {
            ChartLabel label=new ChartLabel(el);
            // Make sure there is no duplicated chart label.
            boolean found=false;
            // Labels are unique by type. The first one in the file is kept, and later ones of the
            // same type are logged and dropped.
            for(Iterator iter2=l.iterator(); iter2.hasNext();) {
              ChartLabel label2=(ChartLabel)iter2.next();
              if(label2.getType()==label.getType()) {
                Util.log.warning("Config::read() ignoring duplicate chart label: "+label2.getType());
                found=true;
              }
            }
            if(!found) l.add(label);
          }
        }catch(Exception exc) { exc.printStackTrace(); }
      }
      // The label list replaces the previous one, even when it ends up empty.
      chartSettings.set("chartLabels", l);
    }

    el2=XmlUtil.getChild("chart", root);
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
      if(!Util.isEmpty(str)) chartSettings.set("chartSymbol", Util.toBoolean(str)? Enums.ChartSymbol.TITLE : Enums.ChartSymbol.SYMBOL );
      str=el2.getAttribute("defaultTool");
      // An unknown tool name, or a tool that is not allowed, falls back to the drag tool, so an
      // unusable default tool is never stored.
      if(!Util.isEmpty(str)) { Enums.Tool tool=Enums.Tool.find(str); if(tool==null || !tool.isAllowed()) tool=Enums.Tool.DRAG_TOOL; chartSettings.set("defaultTool", tool); }

      str=el2.getAttribute("revertTool");
      if(!Util.isEmpty(str)) chartSettings.set("revertTool", Util.toBoolean(str));
      str=el2.getAttribute("shadeHorizontal");
      // shadeHorizontal, shadeVertical and shade are applied in that order, and the last valid one
      // wins. An invalid shade name is ignored and keeps whatever the two flags set.
      if(!Util.isEmpty(str) && Util.toBoolean(str)) chartSettings.set("shade", Enums.ChartShade.HORIZONTAL);
      str=el2.getAttribute("shadeVertical");
      if(!Util.isEmpty(str) && Util.toBoolean(str)) chartSettings.set("shade", Enums.ChartShade.VERTICAL);
      str=el2.getAttribute("shade");
      if(!Util.isEmpty(str)) { try{ chartSettings.set("shade", Enums.ChartShade.valueOf(str)); } catch(Exception ex) { /*Ignore*/ } }
      str=el2.getAttribute("rangeUseBars");
      // rangeUseBars is preferred. useMinuteBarsForTickCharts is read only when rangeUseBars is
      // missing or empty.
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
        // A stored bar size that reads back as 0 is replaced with 15, so the chart never starts
        // with a zero bar size.
        if(getBarSize((MWInstrument)null)==0) chartSettings.set("barSize", 15);
      }

      str=el2.getAttribute("studyPrefHeight");
      if(!Util.isEmpty(str)) chartSettings.set("studyPrefHeight", Util.toInt(str));

      str=el2.getAttribute("showHighIndicator");
      // The indicator settings are fetched once, and every show flag below changes an indicator
      // inside them.
      IndicatorSettings ids=chartSettings.getIndicators();
      if(!Util.isEmpty(str)) { IndicatorHome.setEnabled(ids.getHigh(), Util.toBoolean(str)); }
      str=el2.getAttribute("showLowIndicator");
      if(!Util.isEmpty(str)) { IndicatorHome.setEnabled(ids.getLow(), Util.toBoolean(str)); }
      str=el2.getAttribute("showMidpointIndicator");
      if(!Util.isEmpty(str)) { IndicatorHome.setEnabled(ids.getMidpoint(), Util.toBoolean(str)); }
      str=el2.getAttribute("showPriceIndicator");
      if(!Util.isEmpty(str)) IndicatorHome.setEnabled(ids.getLast(), Util.toBoolean(str));
      str=el2.getAttribute("showBidIndicator");
      if(!Util.isEmpty(str)) IndicatorHome.setEnabled(ids.getBid(), Util.toBoolean(str));
      str=el2.getAttribute("showAskIndicator");
      if(!Util.isEmpty(str)) IndicatorHome.setEnabled(ids.getAsk(), Util.toBoolean(str));
      str=el2.getAttribute("showCloseIndicator");
      if(!Util.isEmpty(str)) { IndicatorHome.setEnabled(ids.getClose(), Util.toBoolean(str)); }
      str=el2.getAttribute("showOpenIndicator");
      if(!Util.isEmpty(str)) { IndicatorHome.setEnabled(ids.getOpen(), Util.toBoolean(str)); }
      str=el2.getAttribute("showHighLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getHigh(), Util.toBoolean(str)); }
      str=el2.getAttribute("showLowLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getLow(), Util.toBoolean(str)); }
      str=el2.getAttribute("showAskLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getAsk(), Util.toBoolean(str)); }
      str=el2.getAttribute("showBidLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getBid(), Util.toBoolean(str)); }
      str=el2.getAttribute("showPriceLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getLast(), Util.toBoolean(str)); }
      str=el2.getAttribute("showMidpointLine");
      if(!Util.isEmpty(str)) { IndicatorHome.setShowLine(ids.getMidpoint(), Util.toBoolean(str)); }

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

      Enums.ClickShortcut cs;
      // A click shortcut that does not parse to a value leaves the current one in place.
      cs=parseClickShortcut(el2.getAttribute("shiftClick"));
      if(cs!=null) chartSettings.set("shiftClick", cs);
      cs=parseClickShortcut(el2.getAttribute("ctrlClick"));
      if(cs!=null) chartSettings.set("ctrlClick", cs);
      cs=parseClickShortcut(el2.getAttribute("ctrlAltClick"));
      if(cs!=null) chartSettings.set("ctrlAltClick", cs);

      str=el2.getAttribute("timeZone");
      // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad value silently
      // becomes GMT rather than failing.
      if(!Util.isEmpty(str)) chartSettings.set("timeZone", TimeZone.getTimeZone(str));

      el=XmlUtil.getChild("guide", el2);
      if(el!=null) {
        // The guide attributes are read without emptiness checks, so each missing attribute is
        // still passed through the parse helpers.
        guideSettings.setLineWidth(Util.toFloat(el.getAttribute("lineWidth")));
        guideSettings.setUseLineColor(Util.toBoolean(el.getAttribute("useLineColor")));
        guideSettings.setDash(Util.readDash(el.getAttribute("dash")));
        guideSettings.setLineColor(Util.readColor(XmlUtil.getChild("lineColor",el)));
        guideSettings.setLabelColor(Util.readColor(XmlUtil.getChild("labelColor", el)));
        guideSettings.setTextColor(Util.readColor(XmlUtil.getChild("textColor",el)));
      }


      el=XmlUtil.getChild("templates", el2);
      if(el!=null) {
        // These template flags are assigned even when their attributes are absent. They are not
        // kept from earlier values.
        defaultTemplateName=el.getAttribute("default");
        templateUseDefault=Util.toBoolean(el.getAttribute("useDefault"));
        overwriteStudies=Util.toBoolean(el.getAttribute("overwriteStudies"));
        confirmOverwriteStudies=Util.toBoolean(el.getAttribute("confirmOverwriteStudies"));
        str=el.getAttribute("showTitle");
        // The boolean showTitle maps to NAME_ONLY or LABELS_ONLY. A valid title attribute read
        // next overrides it, and an invalid one is ignored.
        if(!Util.isEmpty(str)) templateTitle=Util.toBoolean(str)? Enums.TemplateTitle.NAME_ONLY : Enums.TemplateTitle.LABELS_ONLY;
        str=el.getAttribute("title");
        if(!Util.isEmpty(str)) try { templateTitle=Enums.TemplateTitle.valueOf(str); } catch(Exception exc) {}
        str=el.getAttribute("link");
        if(!Util.isEmpty(str)) linkTemplates=Util.toBoolean(str);
        str=el.getAttribute("order");
        if(!Util.isEmpty(str)) {
          l=Util.tokenize(str, ',');
          l2=new ArrayList();
          boolean missing=false;
          for(Iterator iter=l.iterator(); iter.hasNext(); ) {
            String name=(String)iter.next();
            ChartTemplate template=null;
            // A name made only of digits is looked up as a numeric id first. If that finds
            // nothing, it is retried as a plain template name.
            if(Util.isAllDigits(name)) template=ChartTemplate.find(Util.toInt(name));
            if(template==null) template=ChartTemplate.find(name);
            if(template==null) { Util.log.warning("Config::readConfig() unable to find template: "+name); missing=true; continue; }
            l2.add(template);
          }
          // When at least one listed template cannot be found, every known template missing from
          // the list is appended after the listed ones. This keeps a stale order string from
          // hiding templates. Found templates keep the order given in the attribute.
          if(missing) {
            for(Iterator iter = ChartTemplate.getAll().iterator(); iter.hasNext();) {
              ChartTemplate template=(ChartTemplate)iter.next();
              if(!l2.contains(template)) { Util.log.warning("Config::readConfig() adding missing template: "+template.getName()); l2.add(template); }
            }
          }
          // If no listed name resolves to a template, the current template order is left untouched
          // rather than cleared.
          if(!Util.isEmpty(l2)) ChartTemplate.setAll(l2);
        }
      }


      // Symbol watermark
      Element elSM=XmlUtil.getChild("symbol_watermark", el2);
      if(elSM!=null) {
        // Enabled, default colour, description and opacity are assigned without checks. Fonts,
        // colour and location only replace earlier values when present and valid.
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

    // The watermark section is ignored entirely unless the feature is allowed.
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
          // Insets are read as top, left, bottom, right, and missing trailing values stay 0. For
          // example, "5,10" gives top 5, left 10, bottom 0, right 0.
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
    if(el!=null) FontRegistry.setVerticalAxisFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("indicatorFont", chartEl);
    if(el!=null) FontRegistry.setIndicatorFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("ratioLabelFont", chartEl);
    if(el!=null) FontRegistry.setRatioLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("commentFont", chartEl);
    if(el!=null) FontRegistry.setCommentFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("infoLabelFont", chartEl);
    if(el!=null) FontRegistry.setInfoLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("timeAxisFont", chartEl);
    if(el!=null) FontRegistry.setTimeAxisFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("birdsEyeFont", chartEl);
    if(el!=null) FontRegistry.setBirdsEyeFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("chartTitleFont", chartEl);
    if(el!=null) FontRegistry.setChartTitleFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("chartLabel2Font", chartEl);
    if(el!=null) FontRegistry.setChartLabel2Font(UIUtil.readFont(el));
    el=XmlUtil.getChild("studyLabelFont", chartEl);
    if(el!=null) FontRegistry.setStudyLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("legendFont", chartEl);
    if(el!=null) FontRegistry.setLegendFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histLabelFont", chartEl);
    if(el!=null) FontRegistry.setHistLabelFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histInfoFont", chartEl);
    if(el!=null) FontRegistry.setHistInfoFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("histArrowFont", chartEl);
    if(el!=null) FontRegistry.setHistArrowFont(UIUtil.readFont(el));
    el=XmlUtil.getChild("tickerTapeFont", chartEl);
    if(el!=null) setChartFont(UIUtil.readFont(el));

    el2=XmlUtil.getChild("ratios", root);
    if(el2!=null) {
      str=el2.getAttribute("toolShowSrcLine");
      if(!Util.isEmpty(str)) setShowSplits(Util.toBoolean(str));
      str=el2.getAttribute("toolShowRange");
      if(!Util.isEmpty(str)) setShowBreakEvens(Util.toBoolean(str));
      // verticalResize and the ratio presets are both gated on the ratio-settings feature. The
      // line tool flags above are not.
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

      // The ratio line style held by the Elliott Wave settings is changed through setters. Width
      // is changed only when given, dash only when the attribute exists, and colour only when its
      // child exists.
      LineStyle ls=(LineStyle)elliottWaveSettings.get("ratioLine");
      str=el2.getAttribute("lineWidth");
      if(!Util.isEmpty(str)) ls.setWidth(Util.toFloat(str));
      if(el2.hasAttribute("lineDash")) ls.setDash(Util.readDash(el2.getAttribute("lineDash")));
      el=XmlUtil.getChild("ratioLineColor", el2);
      if(el!=null) ls.setColor(Util.readColor(el));

      l=XmlUtil.getChildren("degree", el2);
      if(!Util.isEmpty(l)) {
        // A LinkedHashMap keeps degrees in file order. A repeated degree name replaces the earlier
        // descriptor but keeps its original position.
        Map map=new LinkedHashMap();
        for(Iterator iter=l.iterator(); iter.hasNext(); ) {
          Element el3=(Element)iter.next();
          // The degree name is not guarded, so an unknown name throws out of readConfig2.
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
        LineStyle ls=(LineStyle)harmonicSettings.get("line");
        ls.setWidth(Util.toFloat(elLabel.getAttribute("lineWidth")));
        ls.setDash(Util.readDash(elLabel.getAttribute("lineDash")));
        el=XmlUtil.getChild("lineColor", elLabel);
        if(el!=null) ls.setColor(Util.readColor(el));

        Element elFont=XmlUtil.getChild("font",elLabel);
        Element elFontColor=XmlUtil.getChild("fontColor",elLabel);
        // A FontInfo is built when either the font or the font colour is present, so one of its
        // parts may come from a missing element.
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
          // Toolbars are matched by name: TOP, TOP2, BOTTOM, LEFT and RIGHT. Entries with no name
          // are skipped, and any other name is ignored. An empty action list keeps the existing
          // one, but the enabled flag is still applied.
          l2=parseActions(XmlUtil.getText(el));
          str=el.getAttribute("name");
          if(Util.isEmpty(str)) continue;
          if(str.equals("TOP")) {
            if(!Util.isEmpty(l2)) setSymbolList(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setShowWatermark(Util.toBoolean(str));
          }
          else if(str.equals("TOP2")) {
            if(!Util.isEmpty(l2)) setFavoriteStudies(l2);
            str=el.getAttribute("enabled");
            if(!Util.isEmpty(str)) setTop2ToolbarEnabled(Util.toBoolean(str));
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
      // An unknown speed name is ignored and the current speed kept.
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
        // Duplicate instruments are dropped and the first occurrence is kept.
        if(!l2.contains(instr)) l2.add(instr);
      }
      // The tape list is replaced only if at least one instrument parsed, so an empty or
      // unreadable list keeps the current instruments.
      if(!Util.isEmpty(l2)) tickerTapeInstruments=l2;
    }

    el2=XmlUtil.getChild("sounds",root);
    if(el2!=null) {
      SoundSettings.getInstance().setDisableAll(Util.toBoolean(el2.getAttribute("disableAll")));
      l=XmlUtil.getChildren("sound",el2);
      for(Iterator iter=l.iterator();iter.hasNext();){
        // el2 is reused as the loop variable. This is harmless because the next section fetches
        // el2 again from root.
        el2=(Element)iter.next();
        File f=null;
        // A sound naming a file that no longer exists is skipped, and the previous sound for that
        // event stays. A sound with no file attribute passes null and so clears that event's
        // sound.
        if(!Util.isEmpty(el2.getAttribute("file"))) {
          f=new File(el2.getAttribute("file"));
          if(!f.exists()) continue;
        }
        str=el2.getAttribute("event");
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
      // Instruments are appended to the existing quick-search list, which is not cleared first.
      // Duplicates are skipped.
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
            StudyInfo si=StudyInfoRegistry.findStudy(str);
            if(si==null) continue;
            // Removing before adding moves a repeated study to the end, so each study appears once
            // in the order of its last mention. Strategies and unsupported studies are left out of
            // this list.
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
            StudyInfo si=StudyInfoRegistry.findStudy(str);
            if(si==null) continue;
            // This mirrors the study list, but only supported strategies are kept.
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
        // The list is cleared only when the element has text. Paths that no longer exist are
        // dropped.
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
          // Empty, invalid and duplicate addresses are skipped, so the list holds each valid
          // address once.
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

      // An explicit protocol attribute takes priority over the port. If it names no known
      // protocol, the exception is swallowed and the previous protocol stays, with no fallback to
      // the port rule. Without the attribute, port 587 selects TLS and 465 or 995 selects SSL. Any
      // other port leaves the protocol unchanged, which may still be null.
      str=el2.getAttribute("protocol");
      if(!Util.isEmpty(str)) { try{emailProtocol=Enums.EmailProtocol.valueOf(str);}catch(Exception exc){} }
      else if(smtpPort==587) {  /* Set default otherwise */
        emailProtocol=Enums.EmailProtocol.TLS;
      }
      else if(Util.in(smtpPort,465,995)) emailProtocol=Enums.EmailProtocol.SSL;
      
      // When the enabled attribute is absent, SMTP counts as enabled whenever a server name is
      // known. That name may come from this element or an earlier read. The outcome is always
      // either SMTP or NONE.
      str=el2.getAttribute("enabled");
      boolean enabled=false;
      if(!Util.isEmpty(str)) enabled=Util.toBoolean(str);
      else enabled=!Util.isEmpty(smtpServer);
      emailMethod=enabled? Enums.EmailMethod.SMTP : Enums.EmailMethod.NONE;
    }

    el2=XmlUtil.getChild("alert", root);
    if(el2!=null) {
      // A fresh AlertSettings replaces the old one, so any alert value missing from this element
      // reverts to the AlertSettings default. The warnings section further down writes into this
      // new instance, so it must stay after this block.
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
        if(!Util.compare(el, FontDefaults.getTableCellFont())) FontRegistry.setTableCellFont(fd);
      }
      el=XmlUtil.getChild("tableNewsFont",el2);
      if(el!=null) {
        Font fd=UIUtil.readFont(el);
        if(!Util.compare(el, FontDefaults.getTableNewsFont())) FontRegistry.setTableNewsFont(fd);
      }
      el=XmlUtil.getChild("groupFont",el2);
      if(el!=null) {
        Font fd=UIUtil.readFont(el);
        if(!Util.compare(el, FontDefaults.getGroupFont())) FontRegistry.setGroupFont(fd);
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
      // el2 is reassigned to the font child. This works only because the next section looks up el2
      // from root again.
      el2=XmlUtil.getChild("font", el2);
      if(el2!=null) {
        Font font=UIUtil.readFont(el2);
        // The DOM font is registered only when it differs from the default font.
        if(!Util.compare(font, FontDefaults.getDomFont())) FontRegistry.setDomFont(font);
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
        // The time and sales font is registered only when it differs from the default font.
        if(!Util.compare(font, FontDefaults.getTimeSalesFont())) FontRegistry.setTimeSalesFont(font);
      }
    }

    el2=XmlUtil.getChild("option_chain", root);
    if(el2!=null) {
      str=el2.getAttribute("maxRows");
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
      if(el!=null) {
        List list=new ArrayList();
        l=Util.tokenize(XmlUtil.getText(el), ',');
        for(Iterator iter=l.iterator(); iter.hasNext();) {
          String colName=(String)iter.next();
          // Column names are matched against the known call columns, and each match adds a clone.
          // Unknown names are skipped, and the list keeps the file's order.
          for(TableColumnInfo col : Columns$CallPut.ALL_CALL_COLS) {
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
          for(TableColumnInfo col : Columns$CallPut.ALL_PUT_COLS) {
            if(Util.compare(colName, col.getProperty())) { list.add(col.clone()); break; }
          }
        }
        optionChainSettings.set("putColumns", list);
      }
    }    

    el2=XmlUtil.getChild("bar_sizes", root);
    if(el2!=null) {
      // These values go straight into linear bar sizes. The list is replaced only when values are
      // present, and it is sorted afterwards.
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

    // This element also clears barSizes, so when both elements are present it wins. Multiples of
    // 60 are stored divided by 60, for example 300 becomes 5. Other values are stored as seconds,
    // for example 90 stays 90 seconds.
    el2=XmlUtil.getChild("linear_bar_sizes", root);
    if(el2!=null) {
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
      // The selector list is cleared whenever the element exists, even if it has no barSize
      // children. Sizes that are not allowed are skipped.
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
      // These alert flags write into the AlertSettings created by the alert section, so this block
      // must run after it.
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
      if(!Util.isEmpty(l)) {
        // The custom column list is created only when column children exist. Unknown column ids
        // are skipped, so the list may end up empty.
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
      // All five compact flags are assigned unconditionally when the element exists, so absent
      // attributes are not kept from earlier values.
      setCompactShowTabs(Util.toBoolean(el2.getAttribute("showTabs")));
      setCompactShowPages(Util.toBoolean(el2.getAttribute("showPages")));
      setCompactShowToolbar(Util.toBoolean(el2.getAttribute("showToolbar")));
      setCompactShowMenubar(Util.toBoolean(el2.getAttribute("showMenubar")));
      setCompactShowStatusbar(Util.toBoolean(el2.getAttribute("showStatusbar")));
    }

    // The trial check is scheduled only after every section has been read.
    scheduleTrialCheck();
  }


}
